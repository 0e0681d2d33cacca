package Telvirel.jdbc.driver;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.SQLException;

/**
 * A CLOB value behind a server locator.
 */
public class Clob implements java.sql.Clob, LobUpdater
{
    private long    mLocator = 0;
    private cmp     mChannel = null;
    private boolean mNull    = true;

    Clob()
    {
    }

    void setLocator(long aLocator, cmp aChannel)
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
    }

    void setAsciiStream(InputStream aIn, int aLength) throws SQLException
    {
        throw new UnsupportedOperationException("LOB locators: issue 5");
    }

    void setCharacterStream(Reader aIn, int aLength) throws SQLException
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

    public String getSubString(long aPos, int aLength) throws SQLException
    {
        throw new UnsupportedOperationException("LOB locators: issue 5");
    }

    public Reader getCharacterStream() throws SQLException
    {
        throw new UnsupportedOperationException("LOB locators: issue 5");
    }

    public InputStream getAsciiStream() throws SQLException
    {
        throw new UnsupportedOperationException("LOB locators: issue 5");
    }

    public long position(String aPattern, long aStart) throws SQLException
    {
        ex.exception((short) 103);
        return 0;
    }

    public long position(java.sql.Clob aPattern, long aStart) throws SQLException
    {
        ex.exception((short) 103);
        return 0;
    }

    public int setString(long aPos, String aStr) throws SQLException
    {
        ex.exception((short) 103);
        return 0;
    }

    public int setString(long aPos, String aStr, int aOffset, int aLength) throws SQLException
    {
        ex.exception((short) 103);
        return 0;
    }

    public OutputStream setAsciiStream(long aPos) throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }

    public Writer setCharacterStream(long aPos) throws SQLException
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

    public Reader getCharacterStream(long aPos, long aLength) throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }
}
