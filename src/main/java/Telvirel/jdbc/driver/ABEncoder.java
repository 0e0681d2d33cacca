/*
 * Ties one Charset to an encoder and a decoder that put the charset's replacement in place of
 * malformed or unmappable input instead of failing, and turns server text into Date, Time and
 * Timestamp values. Both coders keep state between calls, so encode and decode reset them first
 * and are synchronized on this object.
 */
package Telvirel.jdbc.driver;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Converts text to and from one of the server's character sets.
 */
class ABEncoder
{
    private Charset        mCharset;
    private CharsetEncoder mEncoder;
    private CharsetDecoder mDecoder;
    private boolean        mForNChar;

    ABEncoder(String aCharsetName, boolean aForNChar)
    {
        mCharset  = Charset.forName(aCharsetName);
        mEncoder  = mCharset.newEncoder()
                            .onMalformedInput(CodingErrorAction.REPLACE)
                            .onUnmappableCharacter(CodingErrorAction.REPLACE);
        mDecoder  = mCharset.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPLACE)
                            .onUnmappableCharacter(CodingErrorAction.REPLACE);
        mForNChar = aForNChar;
    }

    /**
     * Encodes as much of aSrc as fits in aDst. Returns true when aDst filled up before aSrc was
     * used up.
     */
    synchronized boolean encode(CharBuffer aSrc, ByteBuffer aDst)
    {
        mEncoder.reset();
        // endOfInput is true, so aSrc is treated as complete; on overflow aSrc keeps its position
        // at the first char not yet encoded and flush is skipped.
        CoderResult sResult = mEncoder.encode(aSrc, aDst, true);
        if (sResult.isOverflow())
        {
            return true;
        }
        mEncoder.flush(aDst);
        return false;
    }

    synchronized void decode(ByteBuffer aSrc, CharBuffer aDst)
    {
        mDecoder.reset();
        // The decode result is not looked at: bytes that do not fit in aDst stay in aSrc from its
        // new position on.
        mDecoder.decode(aSrc, aDst, true);
        mDecoder.flush(aDst);
    }

    int maxBytesPerChar()
    {
        // The encoder reports a float, rounded up here; a UTF-8 encoder reports 3.0, giving 3.
        return (int)Math.ceil(mEncoder.maxBytesPerChar());
    }

    boolean isForNChar()
    {
        return mForNChar;
    }

    String getCharset()
    {
        return mCharset.name();
    }

    Date parseDate(String aValue) throws SQLException
    {
        try
        {
            // Only the first 10 chars, the yyyy-mm-dd part of a timestamp's text, reach
            // Date.valueOf; a parse failure is passed on with code 42 and its message.
            return Date.valueOf(aValue.length() > 10 ? aValue.substring(0, 10) : aValue);
        }
        catch (IllegalArgumentException e)
        {
            ex.exception((short) 42, e.getMessage());
            return null;
        }
    }

    Time parseTime(String aValue) throws SQLException
    {
        try
        {
            // a timestamp's text gives its time of day
            int sSpace = aValue.indexOf(' ');
            String sTime = (sSpace < 0) ? aValue : aValue.substring(sSpace + 1);
            // Text after the first space is taken, then cut to 8 chars, so "10:20:30.5" becomes
            // "10:20:30".
            return Time.valueOf(sTime.length() > 8 ? sTime.substring(0, 8) : sTime);
        }
        catch (IllegalArgumentException e)
        {
            ex.exception((short) 42, e.getMessage());
            return null;
        }
    }

    Timestamp parseTimestamp(String aValue) throws SQLException
    {
        try
        {
            // A 10-char value is read as date-only text and gets midnight, " 00:00:00", before
            // Timestamp.valueOf.
            return Timestamp.valueOf(aValue.length() == 10 ? aValue + " 00:00:00" : aValue);
        }
        catch (IllegalArgumentException e)
        {
            ex.exception((short) 42, e.getMessage());
            return null;
        }
    }
}
