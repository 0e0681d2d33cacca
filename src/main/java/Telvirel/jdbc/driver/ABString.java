/*
 * Holds one character-string column value as a reusable CharBuffer and moves it between Java types
 * and a channel's byte blocks. The read methods reassemble pieces, each with an offset, a size and
 * a continuation flag, into one byte buffer. They then decode it into mCharBuffer and leave limit
 * equal to the text length with position 0. write encodes the buffer back out in the same piece
 * layout, or delegates to writeNliteralSQL, which encodes N'...' literal bodies with a second
 * encoder. Every conversion method goes through toString, so an empty buffer (limit 0) reads as
 * SQL NULL.
 */
package Telvirel.jdbc.driver;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Extends Number so the JDBC getters can ask for numeric views of the text; each conversion parses
 * the current string and returns 0 or null when the value is NULL.
 */
class ABString extends Number implements
    SQLStates,
    ABSerialize,
    ABTypes,
    Serializable
{
    static final long serialVersionUID = 13L;

    /**
     * Encoder that supplies the charset, byte/char conversion and date/time parsing for this
     * value; it can be replaced later through encoder().
     */
    private ABEncoder en;
    /**
     * Value storage: characters from index 0 up to limit are the value, and limit 0 means NULL.
     */
    private CharBuffer mCharBuffer;
    /**
     * Upper bound on the character capacity that allocCharBuffer will allocate, and the base size
     * of the byte buffers in read and readWarning; ensure may raise it.
     */
    int mMaxCapacity;
    
    /**
     * Shared zero-capacity starting buffer, so the first allocCharBuffer or ensure call always
     * allocates a buffer of its own.
     */
    private static final CharBuffer NULL_BUF = CharBuffer.allocate(0);

    // 생성자
    ABString(ABEncoder encoder, int capacity) throws SQLException
    {
        en = encoder;
        mMaxCapacity = capacity;
        mCharBuffer = NULL_BUF;
        setNull();
    }

    ABString(ABEncoder encoder, String x) throws SQLException
    {
        // Capacity is the string length plus 16 spare chars; x must be non-null here because its
        // length is read before set runs.
        this(encoder, x.length() + 16);
        set(x);
    }

    final CharBuffer allocCharBuffer(int aByteSize)
    {
        // Grows only when the request exceeds the current capacity: it doubles the request, then
        // caps it at mMaxCapacity. For example, capacity 0, request 10 and max 100 give 20 chars,
        // while a request of 80 gives 160, capped to 100.
        if (aByteSize > mCharBuffer.capacity()) {
            int sAllocSize = aByteSize * 2;
            sAllocSize = sAllocSize > mMaxCapacity ? mMaxCapacity: sAllocSize;
            mCharBuffer = CharBuffer.allocate(sAllocSize).put(mCharBuffer);
            // clear resets position to 0 after the copy, so the decode that follows writes from
            // the start.
            mCharBuffer.clear();
        }
        return mCharBuffer;
    }

    public byte byteValue()
    {
        byte ret = 0;
        String sStr = toString();

        if (sStr != null) {
            // Surrounding blanks are trimmed before parsing; non-numeric text makes Byte.parseByte
            // throw NumberFormatException.
            ret = Byte.parseByte(sStr.trim());
        }

        return ret;
    }

    public final Date dateValue() throws SQLException
    {
        Date ret = null;
        String sStr = toString();

        if (sStr != null) {
            // Date parsing is delegated to the encoder, so the accepted text format is whatever it
            // implements.
            ret = en.parseDate(sStr.trim());
        }

        return ret;
    }

    public double doubleValue()
    {
        double ret = 0.0;
        String sStr = toString();

        if (sStr != null) {
            ret = Double.parseDouble(sStr.trim());
        }

        return ret;
    }

    public float floatValue()
    {
        float ret = 0.0f;
        String sStr = toString();

        if (sStr != null) {
            ret = Float.parseFloat(sStr.trim());
        }

        return ret;
    }

    /**
     * 버퍼의 내용을 encoder 의 charset 으로 변환한 byte[] 를 리턴한다<br>
     * 버퍼가 비어 있으면 null 을 리턴한다
     */
    public byte[] getBytes() throws SQLException {
        byte[] v = null;
        // A NULL value yields null rather than an empty array.
        if (mCharBuffer.limit() > 0)
        {
            try
            {
                v = toString().getBytes(en.getCharset());
            }
            catch (UnsupportedEncodingException e)
            {
                // If the charset is rejected, the trace is printed and null is returned, just as
                // for NULL.
                e.printStackTrace();
            }
        }
        return v;
    }

    public BigDecimal getNumeric()
    {
        BigDecimal ret = null;
        String sStr = toString();

        if (sStr != null) {
            // Unlike the other numeric getters this does not trim, so leading or trailing blanks
            // make the BigDecimal constructor throw.
            ret = new BigDecimal(sStr);
        }

        return ret;
    }

    public int intValue()
    {
        int ret = 0;
        String sStr = toString();

        if (sStr != null) {
            ret = Integer.parseInt(sStr.trim());
        }

        return ret;
    }

    public boolean isNull()
    {
        // NULL is represented purely by a zero limit, as setNull sets it.
        return (0 == mCharBuffer.limit());
    }

    public long longValue()
    {
        long ret = 0;
        String sStr = toString();

        if (sStr != null) {
            ret = Long.parseLong(sStr.trim());
        }

        return ret;
    }

    /**
     * 채널버퍼(cmb)의 내용을 CharBuffer 로 만든다<br>
     * 채널버퍼(cmb)로부터 읽은 byte 를 CharBuffer 로 변환한다
     *
     * @param channel the channel
     *
     * @throws SQLException the sQL exception
     */
    public void read(cmp channel) throws SQLException
    {
        boolean next = false;

        mCharBuffer.clear();
        int sAllocSizeBytes = 0;
        // NCHAR data can take several bytes per char, so the byte buffer is sized at mMaxCapacity
        // times the encoder's maximum bytes per char; for example, 10 chars at 3 bytes each gives
        // 30 bytes.
        if ( en.isForNChar())
        {
            sAllocSizeBytes = mMaxCapacity * en.maxBytesPerChar();
        }
        else
        {
            sAllocSizeBytes = mMaxCapacity;
        }

        ByteBuffer appendBuffer = ByteBuffer.allocate(sAllocSizeBytes);

        do {
            cmb cmBuf = channel.remain();
            // Each piece starts with an offset that is read only to advance past it.
            cmBuf.intValue();  // offset
            cmBuf = channel.remain();
            int size = cmBuf.shortValue();  // size
            cmBuf = channel.remain();
            // The flag byte is 0 while more pieces follow, matching write, which puts !isOverflow
            // there.
            next = (cmBuf.get() == 0);
            int rem = cmBuf.remaining();
            if (rem > 0) {
                rem = cmBuf.limit();
                // The limit is narrowed temporarily so that put copies exactly size bytes. It is
                // restored on the next line so the channel buffer's later contents stay readable.
                ByteBuffer bb = cmBuf.limit(cmBuf.position() + size);
                appendBuffer.put(bb);
                cmBuf.limit(rem);
            }
        }
        while (next);

        int sAllocSize = appendBuffer.position();
        // The assembled byte count is used as the character count requested, and decode then
        // writes from position 0.
        allocCharBuffer(sAllocSize);    // mCharBuffer 에 할당
        appendBuffer.limit(sAllocSize);
        appendBuffer.rewind();
        en.decode(appendBuffer, mCharBuffer);

        // Flips the decoded text so that limit marks its length, which is what isNull and toString
        // rely on.
        mCharBuffer.limit(mCharBuffer.position());
        mCharBuffer.position(0);
    }

    /**
     * 채널버퍼(cmb)의 내용을 CharBuffer 로 만든다<br>
     * byte[] 만큼 순차적으로 Read 한 뒤, CharBuffer 로 변환한다
     *
     * @param channel the channel
     *
     * @throws SQLException the sQL exception
     */
    public void readBig(cmp channel) throws SQLException
    {
        boolean next          = false;
        int     sTotalSize = 0;
        int     i             = 0;

        mCharBuffer.clear();

        // Each piece is copied into its own buffer, so the total size need not be known in advance
        // and no mMaxCapacity cap applies here.
        ArrayList<ByteBuffer> sPieceList = new ArrayList<ByteBuffer>();
        do {
            cmb cmBuf = channel.remain();
            cmBuf.intValue();   // offset
            
            cmBuf  = channel.remain();
            int       size = cmBuf.shortValue();  // size
            cmBuf  = channel.remain();
            
            next = (cmBuf.get() == 0);
            int rem = cmBuf.remaining();
            
            if (rem > 0)
            {
                int sLimitSave = cmBuf.limit();
                ByteBuffer bb  = cmBuf.limit(cmBuf.position() + size);
                ByteBuffer sPiece = ByteBuffer.allocate(size);
                
                sPiece.put(bb);
                sPiece.rewind();
                sPieceList.add(sPiece);
                
                sTotalSize += size;
                
                cmBuf.limit(sLimitSave);
            }
        } while (next);

        // Pieces are concatenated in arrival order into one buffer of the exact summed size.
        ByteBuffer sBigBuf = ByteBuffer.allocate(sTotalSize);
        
        for (i = 0; i < sPieceList.size(); ++i)
        {
            sBigBuf.put(sPieceList.get(i));
        }
        
        int sAllocSize = sBigBuf.position();
        // ensure grows the char buffer to at least the byte count and raises mMaxCapacity if
        // needed, so large values are not capped.
        ensure(sAllocSize);

        mCharBuffer.clear();
        sBigBuf.limit(sAllocSize);
        sBigBuf.rewind();
        
        en.decode(sBigBuf, mCharBuffer);

        mCharBuffer.limit(mCharBuffer.position());
        mCharBuffer.position(0);
    }

    /**
     * Reads like <code>read</code>, but each piece larger than MaxCapacity
     * is cut to MaxCapacity and the rest of the piece is skipped.

     * @param channel the channel
     * @throws SQLException the sQL exception
     */
    public void readWarning(cmp channel) throws SQLException
    {
        boolean next = false;

        mCharBuffer.clear();
        
        // Total assembled bytes are bounded by mMaxCapacity.
        ByteBuffer appendBuffer = ByteBuffer.allocate(mMaxCapacity);

        do {
            cmb cmBuf = channel.remain();
            cmBuf.intValue();  // offset
            cmBuf = channel.remain();
            int size = cmBuf.shortValue();  // size
            int sSkipSize = 0 ;
            // An oversized piece is truncated; for example, a max of 100 and a size of 130 copy
            // 100 bytes and skip 30.
            if(size > mMaxCapacity)
            {
                sSkipSize = size - mMaxCapacity;
                size = mMaxCapacity;
            }
            cmBuf = channel.remain();
            next = (cmBuf.get() == 0);
            int rem = cmBuf.remaining();
            
            if (rem > 0)
            {
                rem = cmBuf.limit();
                ByteBuffer bb = cmBuf.limit(cmBuf.position() + size);
                appendBuffer.put(bb);
                cmBuf.limit(rem);
                if(sSkipSize > 0)
                {
                    // Skipping the cut-off bytes after restoring the limit leaves the channel
                    // buffer positioned at the next piece.
                    cmBuf.position(cmBuf.position() + sSkipSize) ;
                }
            }
        }
        while (next);

        int sAllocSize = appendBuffer.position();
        allocCharBuffer(sAllocSize);    // mCharBuffer 에 할당
        appendBuffer.limit(sAllocSize);
        appendBuffer.rewind();
        
        en.decode(appendBuffer, mCharBuffer);
        
        mCharBuffer.limit(mCharBuffer.position());
        mCharBuffer.position(0);
    }


    
    /**
     * Reads the data pieces from the channel and discards them.

     * @param channel the channel
     * @throws SQLException the sQL exception
     */
    public void readAndSkip(cmp channel) throws SQLException
    {
        boolean next = false;

        do {
            cmb cmBuf = channel.remain();
            cmBuf.intValue();  // offset
            cmBuf = channel.remain();
            int size = cmBuf.shortValue();  // size
           
            cmBuf = channel.remain();
            next = (cmBuf.get() == 0);
            int rem = cmBuf.remaining();
            
            if (rem > 0)
            {
                // Bytes are consumed by moving the position past them; mCharBuffer is not touched,
                // so the previous value remains.
                cmBuf.position(cmBuf.position() + size) ;
            }
        }
        while (next);
        
    }

    public void in_read(cmp channel) throws SQLException
    {

        mCharBuffer.clear();

        cmb cmBuf = channel.remain();
        // This layout is a single block: an int byte length followed directly by that many bytes,
        // with no continuation flag.
        int size = cmBuf.intValue();

        allocCharBuffer(size);

        cmBuf = channel.remain();
        int rem = cmBuf.limit();
        // Only size bytes are exposed to decode, and the old limit is restored afterwards.
        ByteBuffer bb = cmBuf.limit(cmBuf.position() + size);
        en.decode(bb, mCharBuffer);
        cmBuf.limit(rem);

        mCharBuffer.limit(mCharBuffer.position());
        mCharBuffer.position(0);
    }

    /**
     * str 값을 버퍼(mCharBuffer)에 입력하고, 편의를 위해 CharBuffer를 리턴한다
     *
     * @param str the str
     *
     * @return the char buffer
     *
     * @throws SQLException the sQL exception
     */
    public CharBuffer set(String str) throws SQLException
    {
        // Clearing first means a null argument leaves the value as NULL.
        setNull();

        if (str != null) {
            int length = str.length();

            ensure(length);
            // Characters are copied straight into the backing array from index 0, so the result
            // does not depend on the buffer's previous position. For example, "abc" sets limit 3.
            str.getChars(0, length, mCharBuffer.array(), 0);
            mCharBuffer.limit(length);
        }
        return mCharBuffer;
    }

    public final void setNull()
    {
        // clear resets the position and limit 0 marks the value as NULL; capacity is kept for
        // reuse.
        mCharBuffer.clear();
        mCharBuffer.limit(0);
    }

    public short shortValue()
    {
        short ret = 0;
        String sStr = toString();

        if (sStr != null) {
            ret = Short.parseShort(sStr.trim());
        }

        return ret;
    }

    public final Timestamp timestampValue() throws SQLException
    {
        Timestamp ret = null;
        String sStr = toString();

        if (sStr != null) {
            ret = en.parseTimestamp(sStr.trim());
        }

        return ret;
    }

    public final Time timeValue() throws SQLException
    {
        Time ret = null;
        String sStr = toString();

        if (sStr != null) {
            ret = en.parseTime(sStr.trim());
        }

        return ret;
    }

    /**
     * 버퍼(mCharBuffer)의 내용을 String 객체로 변환하여 리턴한다<br>
     * @see ABString#set(String)
     */
    public String toString()
    {
        String str = null;

        if (mCharBuffer.limit() > 0) {
            // Builds the string from the backing array between 0 and limit and ignores the current
            // position.
            str = new String(mCharBuffer.array(), 0, mCharBuffer.limit());
        }

        return str;
    }

    /**
     * 버퍼(mCharBuffer)의 내용을 채널(cmp)로 보낸다<br>
     * CmBuffer에 다 담기지 않을 경우<br>
     * isOverflow 를 이용해서 나누어 보낸다<br>
     * 이때 채널버퍼 morePos에는 데이타의 위치(offset)가<br>
     * 채널버퍼 isOverFlow에는 isOverflow 여부가<br>
     * 채널버퍼 nDataSize에는 데이타크기(size)가 각각 저장된다<br>
     *
     * <pre>
     * 채널버퍼 morePos           : 4byte(offset)
     * 채널버퍼 nDataSize         : 2byte(size)
     * 채널버퍼 isOverflow        : 1byte(partial/last)
     * how many time : repeat
     * </pre>
     *
     * @param channel the channel
     *
     * @throws SQLException the sQL exception
     */
    public void write(cmp channel) throws SQLException
    {
        // When the channel asks for N-literal replacement, the whole text is sent through
        // writeNliteralSQL instead of the piece layout below.
        if( channel.getNliteralReplace() )
        {
            writeNliteralSQL(channel);
        }
        else
        {
            boolean isOverflow = true;
            int offset = 0;

            while (isOverflow)
            {
                cmb cmBuf = channel.next();    

                // The value returned by mark(7) is taken as the start of the data, after a 7-byte
                // header: 4 bytes offset, 2 bytes size and 1 byte flag.
                int pos = cmBuf.mark(7);

                // - CODE LOGIC -
                // isOverflow == false : the data are less than a System Buffer.
                // isOverflow == true  : the data are larger than the System
                // Buffer.
                // At this time, the data is stored in the System Buffer.
                isOverflow = en.encode(mCharBuffer, cmBuf.buffer());
               
                // Size counts only the encoded data bytes written after the header.
                int size = cmBuf.position() - pos;              

                pos = cmBuf.position(); // save cmbuf position
                // Goes back to fill in the header now that size and overflow are known, then
                // restores the position so later writes follow the data. For example, if 10000
                // bytes need two blocks and the first holds 8000, the headers are (0, 8000, false)
                // and (8000, 2000, true).
                cmBuf.reset();
                cmBuf.putInt(offset);    // offset
                // Size is cast to short, so one block's data must fit in that range.
                cmBuf.putShort((short)size);  // size
                cmBuf.putBool(!isOverflow);   // isEndBlock ...   
                cmBuf.position(pos);

                offset += size;                         
            }
        }
        
        // mCharBuffer 는 재사용하므로 position을 0으로 초기화해야 데이타가 누적되지 않고 매번 깨끗하게 사용할 수 있다.
        mCharBuffer.position(0);
    }

    public void writeNliteralSQL(cmp channel) throws SQLException
    {
        // Nliteral Replace (Both Sides)
        boolean       sNeedNext = true;
        // Four bytes per remaining char are reserved as the largest encoded size.
        ByteBuffer    sBigBuf   = channel.getBigBuf(mCharBuffer.remaining() * 4);
        cmb      sDstCmBuf = null;
        
        replaceNliterals( mCharBuffer,
                          sBigBuf,
                          en,
                          channel.getEncoderNliteral() );

        // flip exposes the written bytes for copying into channel buffers.
        sBigBuf.flip();
        
        while( sNeedNext )
        {
            sDstCmBuf = channel.next();
            // Channel buffers are taken one after another until put reports that nothing is left.
            sNeedNext = sDstCmBuf.put(sBigBuf);
        }
    }
    
    // Nliteral Replace (Both Sides)
    public void replaceNliterals( CharBuffer  aSrcCharBuf,
                                  ByteBuffer  aDstByteBuf,
                                  ABEncoder   aEncoder,
                                  ABEncoder   aNCharEncoder )
                                  throws SQLException
    {
        // Indices below are relative to the source buffer's position, as get(int) and subSequence
        // use them.
        int sCharBufLen     = aSrcCharBuf.remaining();
        
        /* 
           Example. 'abcdef'
           ^       ^
           |       - NliteralStart
           - NormalStart
        */
        int         sNormalStart  = 0;        
        int         sNliteralStart  = 0;
        
        int         sCurrCharIdx    = 0;
        boolean     sNliteralFound  = false;
        boolean     sSkipQuote      = false;
        CharBuffer  sCharBuf        = null;        
        ByteBuffer  sTempByteBuf1   = null;
        ByteBuffer  sTempByteBuf2   = null;      
        char        sCurrChar;
        
        sNormalStart = 0;
        
        for ( sCurrCharIdx = 0 ; sCurrCharIdx < sCharBufLen ; sCurrCharIdx ++ )
        {
            sCurrChar = aSrcCharBuf.get(sCurrCharIdx);

            if ( sNliteralFound == false )
            {
                // Outside a literal, the last three chars are not scanned, because a literal needs
                // at least N, a quote, a body char and a closing quote.
                if (sCurrCharIdx >= sCharBufLen -3)
                {
                    // N'a'로 최소한 길이가 3이 넘어야 하므로
                    break;
                }
                if( sCurrChar == '\'' )
                {
                    // Toggles on every quote so that an N inside a quoted string is not taken as a
                    // literal start.
                    sSkipQuote = !sSkipQuote; 
                }
                else if( ( sSkipQuote == false )
                        && (  ( sCurrChar == 'N' ) 
                                || ( sCurrChar == 'n' )
                            )
                        && ( aSrcCharBuf.get(sCurrCharIdx + 1) == '\'' ) )
                {
                    sNliteralFound = true;
                    // The body starts after N and the quote, and the extra increment skips the
                    // opening quote so it does not toggle sSkipQuote.
                    sNliteralStart = sCurrCharIdx + 2;
                    sCurrCharIdx ++;
                }
            }
            else if ( ( sNliteralFound == true )
                    && (sCurrChar == '\'') )
            {
                // An empty body (N'') drops the match without moving sNormalStart, so those chars
                // are encoded with the normal text.
                if ( sCurrCharIdx == sNliteralStart )                                        
                {
                    // Empty String = NQUOTE + QUOTE
                    // Empty String 인 경우는 그냥 없는 것처럼 처리한다.
                    sNliteralFound = false;
                    sNliteralStart = 0;
                }
                else
                {
                    // Normal Local Field String
                    sCharBuf = CharBuffer.wrap(aSrcCharBuf.subSequence(sNormalStart, sNliteralStart));
                    sTempByteBuf1 = ByteBuffer.allocate(sCharBuf.length() * 4);
                    aEncoder.encode(sCharBuf, sTempByteBuf1);
                    sTempByteBuf1.flip();
                    aDstByteBuf.put(sTempByteBuf1);
                
                    // NLigteral Field to use NCHAR Encoder
                    sCharBuf = CharBuffer.wrap(aSrcCharBuf.subSequence(sNliteralStart, sCurrCharIdx));
                    sTempByteBuf2 = ByteBuffer.allocate(sCharBuf.length() * 4);
                    aNCharEncoder.encode(sCharBuf, sTempByteBuf2);
                    sTempByteBuf2.flip();
                    aDstByteBuf.put(sTempByteBuf2);

                    // Next Field
                    sNliteralFound = false;
                    // The next normal segment starts at the closing quote, which is therefore
                    // encoded by aEncoder.
                    sNormalStart   = sCurrCharIdx;
                    sNliteralStart = 0;
                }
            } 
        }
        
        // Normal Local Field String for remained
        sCharBuf = CharBuffer.wrap(aSrcCharBuf.subSequence(sNormalStart, sCharBufLen));
        sTempByteBuf1 = ByteBuffer.allocate(sCharBuf.length() * 4);
        aEncoder.encode(sCharBuf, sTempByteBuf1);
        sTempByteBuf1.flip();
        aDstByteBuf.put(sTempByteBuf1);        
    }//replaceNliterals

    final void encoder(ABEncoder coder)
    {
        en = coder;
    }

    final CharBuffer ensure(int aCapacity)
    {
        if (aCapacity > mCharBuffer.capacity())
        {
            // Allocates exactly the requested capacity. After setNull the old buffer has limit 0,
            // so put copies nothing.
            mCharBuffer = CharBuffer.allocate(aCapacity).put(mCharBuffer);
        
            // 최대 길이보다 크면 최대 길이를 늘린다
            if (aCapacity > mMaxCapacity)
            {
                mMaxCapacity = aCapacity;
            }
        }
        
        return mCharBuffer;
    }

    final String trim()
    {
        // Scans back from the end for the last non-blank char; for example, "ab  " with limit 4
        // stops at index 1 and returns "ab". A value that is all blanks or NULL returns null.
        for (int i = mCharBuffer.limit() - 1; i >= 0; i--) {
            if (mCharBuffer.get(i) != ' ') return
                new String(mCharBuffer.array(), 0, ++i);
        }
        return null;
    }

    public static char[] getValue( StringBuffer sb) throws Exception
    {
          // StringBuffer's own getChars copies the chars out; its internal array is not reachable.
          char[] result = new char[sb.length()];
          // An empty StringBuffer yields a zero-length array.
          sb.getChars(0, sb.length(), result, 0);
          return result;
    }
}
