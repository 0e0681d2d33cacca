package Telvirel.jdbc.driver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.sql.SQLException;

/**
 * A BLOB value behind a server locator. Data bound to a parameter (put) go to its locator once
 * the statement has run (doExecute); a value fetched in a row is overwritten at once.
 */
public class Blob implements java.sql.Blob, LobUpdater
{
    private long    mLocator = 0;
    private cmp     mChannel = null;
    private boolean mNull    = false;
    /** the locator came from an execute and doExecute has not written it yet */
    private boolean mUnwritten = false;
    private InputStream mLink = null;
    private int     mLinkLength = 0;
    private long    mLinkOffset = 0;
    /** the length learnt by open() or the last write, -1 while unknown */
    private long    mLength  = -1;

    Blob()
    {
    }

    void init(long aLocator, cmp aChannel)
    {
        mLocator = aLocator;
        mChannel = aChannel;
        mNull    = false;
        mLength  = -1;
        // A locator set here is marked unwritten, so doExecute writes the bound data to it at most
        // once.
        mUnwritten = true;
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

    /**
     * Learns the length of the value behind the locator.
     */
    void open() throws SQLException
    {
        if (mChannel != null && !mNull)
        {
            mLength = mChannel.lobSize(mLocator);
        }
    }

    /**
     * aLength bytes of aIn replace the value from aOffset on: for a parameter when the statement
     * has run, for a fetched value (it has a locator) now. A NULL value has no locator to write.
     */
    void put(InputStream aIn, long aOffset, int aLength) throws SQLException
    {
        ex.test(mNull, (short) 103);
        // Without a channel there is no locator yet, so the stream is only kept until doExecute. A
        // later put replaces the earlier one.
        if (mChannel == null)
        {
            mLink       = aIn;
            mLinkOffset = aOffset;
            mLinkLength = aLength;
        }
        else
        {
            // lobPut's result becomes the known length, so length() then needs no round trip.
            mLength = mChannel.lobPut(mLocator, aOffset, aIn, aLength);
        }
    }

    public void doExecute() throws SQLException
    {
        if (mUnwritten && mLink != null && !mNull)
        {
            // The flag is cleared before the write, so a failing lobPut is not tried again by a
            // later doExecute.
            mUnwritten = false;
            mLength = mChannel.lobPut(mLocator, mLinkOffset, mLink, mLinkLength);
        }
    }

    public long length() throws SQLException
    {
        if (mLength < 0)
        {
            open();
        }
        // A length still unknown (no channel, or a NULL value) is reported as 0.
        return mLength < 0 ? 0 : mLength;
    }

    /**
     * At most aLength bytes from aPos (1-based); null for a NULL value.
     */
    public byte[] getBytes(long aPos, int aLength) throws SQLException
    {
        if (mNull)
        {
            return null;
        }
        // JDBC positions start at 1 and the server's offsets at 0, so aPos 1 reads from offset 0.
        ByteBuffer sBuf = mChannel.lobGet(mLocator, aPos - 1, aLength);
        byte[] sBytes = new byte[sBuf.remaining()];
        sBuf.get(sBytes);
        return sBytes;
    }

    public InputStream getBinaryStream() throws SQLException
    {
        // The whole value is read into memory before the stream is returned.
        byte[] sBytes = getBytes(1, Integer.MAX_VALUE);
        return sBytes == null ? null : new ByteArrayInputStream(sBytes);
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

    /**
     * Lets the server drop the locator; later use of this value is refused by the server.
     */
    public void free() throws SQLException
    {
        if (mLocator != 0)
        {
            mChannel.lobFree(mLocator);
            // Locator 0 marks the value as freed, so a second free does nothing.
            mLocator = 0;
            mLength  = -1;
        }
    }

    public InputStream getBinaryStream(long aPos, long aLength) throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }
}
