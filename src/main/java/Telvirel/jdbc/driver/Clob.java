package Telvirel.jdbc.driver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.sql.SQLException;

/**
 * A CLOB value behind a server locator. Its text travels in the database character set. Text
 * bound to a parameter goes to its locator once the statement has run (doExecute); a value
 * fetched in a row is overwritten at once.
 */
public class Clob implements java.sql.Clob, LobUpdater
{
    /** ASCII streams are read and written one byte per character */
    private static final Charset ASCII = Charset.forName("ISO-8859-1");

    private long    mLocator = 0;
    private cmp     mChannel = null;
    private boolean mNull    = false;
    /** the locator came from an execute and doExecute has not written it yet */
    private boolean mUnwritten = false;
    private Reader  mLink    = null;
    private int     mLinkLength = 0;

    Clob()
    {
    }

    void setLocator(long aLocator, cmp aChannel)
    {
        mLocator = aLocator;
        mChannel = aChannel;
        mNull    = false;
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

    void setAsciiStream(InputStream aIn, int aLength) throws SQLException
    {
        // ISO-8859-1 maps each byte to one character, so aLength bytes become aLength characters.
        setCharacterStream(new InputStreamReader(aIn, ASCII), aLength);
    }

    /**
     * aLength characters of aIn become the value: for a parameter when the statement has run,
     * for a fetched value (it has a locator) now. A NULL value has no locator to write.
     */
    void setCharacterStream(Reader aIn, int aLength) throws SQLException
    {
        ex.test(mNull, (short) 103);
        // Without a channel there is no locator yet, so the reader is only kept until doExecute. A
        // later call replaces the earlier reader.
        if (mChannel == null)
        {
            mLink       = aIn;
            mLinkLength = aLength;
        }
        else
        {
            write(aIn, aLength);
        }
    }

    public void doExecute() throws SQLException
    {
        if (mUnwritten && mLink != null && !mNull)
        {
            // The flag is cleared before the write, so a failing write is not tried again by a
            // later doExecute.
            mUnwritten = false;
            write(mLink, mLinkLength);
        }
    }

    private void write(Reader aIn, int aLength) throws SQLException
    {
        // The buffer is sized up front, so a negative aLength throws NegativeArraySizeException.
        char[] sChars = new char[aLength];
        int sDone = 0;
        int sRead;
        try
        {
            // Reading stops at aLength characters or at the end of the stream. A shorter stream
            // writes only what it gave.
            while (sDone < aLength && (sRead = aIn.read(sChars, sDone, aLength - sDone)) > 0)
            {
                sDone += sRead;
            }
        }
        catch (IOException e)
        {
            // A read failure becomes code 19, and the IOException text goes into the message.
            throw ex.exception((short) 19, e.toString(), 0);
        }
        // The text is encoded in the database character set, so the byte count can differ from
        // aLength: 3 characters of 2 bytes each make 6 bytes.
        ByteBuffer sBytes = charset().encode(CharBuffer.wrap(sChars, 0, sDone));
        // The write always starts at offset 0. encode's array can be longer than its content, so
        // only limit() bytes are sent.
        mChannel.lobPut(mLocator, 0, new ByteArrayInputStream(sBytes.array(), 0, sBytes.limit()), sBytes.limit());
    }

    private Charset charset()
    {
        return Charset.forName(mChannel.getEncoder().getCharset());
    }

    /**
     * The length in characters (0 for a NULL value).
     */
    public long length() throws SQLException
    {
        return mNull ? 0 : mChannel.lobSize(mLocator);
    }

    /**
     * At most aLength characters from aPos (1-based); null for a NULL value.
     */
    public String getSubString(long aPos, int aLength) throws SQLException
    {
        if (mNull)
        {
            return null;
        }
        // 1-based aPos becomes the server's 0-based offset; the bytes that come back are decoded
        // in the database character set.
        return charset().decode(mChannel.lobGet(mLocator, aPos - 1, aLength)).toString();
    }

    public Reader getCharacterStream() throws SQLException
    {
        String sText = getSubString(1, Integer.MAX_VALUE);
        return sText == null ? null : new StringReader(sText);
    }

    public InputStream getAsciiStream() throws SQLException
    {
        String sText = getSubString(1, Integer.MAX_VALUE);
        if (sText == null)
        {
            return null;
        }
        // Characters outside ISO-8859-1 become encode's replacement byte '?'.
        ByteBuffer sBytes = ASCII.encode(sText);
        return new ByteArrayInputStream(sBytes.array(), 0, sBytes.limit());
    }

    /**
     * The text read from the server (ResultSet.getString of a CLOB comes here); null for NULL.
     */
    public String toString()
    {
        try
        {
            return getSubString(1, Integer.MAX_VALUE);
        }
        catch (SQLException e)
        {
            // toString cannot throw SQLException, so a failure comes out as a RuntimeException
            // that keeps the cause.
            throw new RuntimeException(e.getMessage(), e);
        }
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
        }
    }

    public Reader getCharacterStream(long aPos, long aLength) throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }
}
