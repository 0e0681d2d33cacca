package Telvirel.jdbc.driver;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * A BLOB value behind a server locator.
 */
public class Blob implements java.sql.Blob, LobUpdater
{
    private long    mLocator = 0;
    private cmp     mChannel = null;
    private boolean mNull    = true;
    private InputStream mLink = null;
    private int     mLinkLength = 0;

    Blob()
    {
    }

    void init(long aLocator, cmp aChannel)
    {
        mLocator = aLocator;
        mChannel = aChannel;
        mNull    = false;
    }

    long locator()
    {
        return mLocator;
    }

    boolean isNull()
    {
        return mNull;
    }

    void setNull()
    {
        mNull = true;
        mLink = null;
    }

    InputStream link()
    {
        return mLink;
    }

    void open() throws SQLException
    {
        throw new UnsupportedOperationException("LOB locators: issue 5");
    }

    void put(InputStream aIn, long aOffset, int aLength) throws SQLException
    {
        throw new UnsupportedOperationException("LOB locators: issue 5");
    }

    public void doExecute() throws SQLException
    {
        throw new UnsupportedOperationException("LOB locators: issue 5");
    }

    public long length() throws SQLException
    {
        throw new UnsupportedOperationException("LOB locators: issue 5");
    }

    public byte[] getBytes(long aPos, int aLength) throws SQLException
    {
        throw new UnsupportedOperationException("LOB locators: issue 5");
    }

    public InputStream getBinaryStream() throws SQLException
    {
        throw new UnsupportedOperationException("LOB locators: issue 5");
    }

    public long position(byte[] aPattern, long aStart) throws SQLException
    {
        ex.exception((short) 103);
        return 0;
    }

    public long position(java.sql.Blob aPattern, long aStart) throws SQLException
    {
        ex.exception((short) 103);
        return 0;
    }

    public int setBytes(long aPos, byte[] aBytes) throws SQLException
    {
        ex.exception((short) 103);
        return 0;
    }

    public int setBytes(long aPos, byte[] aBytes, int aOffset, int aLength) throws SQLException
    {
        ex.exception((short) 103);
        return 0;
    }

    public OutputStream setBinaryStream(long aPos) throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }

    public void truncate(long aLength) throws SQLException
    {
        ex.exception((short) 103);
    }

    public void free() throws SQLException
    {
        ex.exception((short) 103);
    }

    public InputStream getBinaryStream(long aPos, long aLength) throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }
}
