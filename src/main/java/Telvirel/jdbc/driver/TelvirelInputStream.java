/*
 * Reads framed packets from a wrapped stream into its own byte buffer and decodes typed values
 * from that buffer by moving a cursor. readFromSock fills the buffer with one packet: a 16-byte
 * header gives the protocol, type, packet id, sequence number and body length, and then the body
 * is read over the header starting at offset 0. The read methods then consume the body at pos.
 * Most readSQL_ methods first align pos to the width of their value and map a reserved value to
 * null. The E variants follow isBigEndian, while readInt, readLong and readShort are always
 * big-endian. readNext steps to the next 8-byte-aligned element inside the same packet.
 */
package Telvirel.jdbc.driver;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;

public class TelvirelInputStream extends FilterInputStream implements Constants
{
    /**
     * Set only by the first constructor, and no method here reads it.
     */
    protected cmProtocol mCm;

    public final String readString() throws SQLException
    {
        // The length is an 8-byte big-endian value cut to int, and the bytes are decoded with the
        // platform default charset. A length running past the buffer ends as an SQLException with
        // state 08S01, with pos left at the text.
        int size = (int) this.readLong();

        try
        {
            String ret = new String(buf, pos, size);

            pos += size;

            return ret;
        }
        catch(Exception e)
        {
            throw new SQLException("Telvirel JDBC $Revision: 24725 $ ERROR:" + e.getMessage(), "08S01", 0);
        }
    }

    public final String readStringWithNTS() throws SQLException
    {
        // Decodes only up to the first zero byte inside the field but still advances pos by the
        // whole field. For a length of 8 holding abc followed by zeros, it returns abc and moves
        // pos by 8.
        int size = (int) this.readLong();
        int i = 0;

        try
        {
            while(i < size)
            {
                if(buf[pos + i] == 0 )
                {
                    break;
                }

                i++;
            }

            String ret = new String(buf, pos, i);

            pos += size;

            return ret;
        }
        catch(Exception e)
        {
            throw new SQLException("Telvirel JDBC $Revision: 24725 $ ERROR:" + e.getMessage(), "08S01", 0);
        }
    }

    /**
     * Leaves buf null. readFromSock reads the 16-byte header into buf before it can grow it, so
     * the buffer must be non-null and at least 16 bytes long before the first packet.
     */
    TelvirelInputStream(cmProtocol aCm,InputStream in)
    {
        super(in);
        mCm = aCm;
    }

    /**
     * The caller's array itself becomes the packet buffer.
     */
    TelvirelInputStream(InputStream in, byte[] n_buf)
    {
        super(in);
        buf = n_buf;
    }
 
    TelvirelInputStream(InputStream in, int size)
    {
        super(in);
        buf = new byte[size];
    }

    public final void allign2()
    {
        // Rounds pos up to an even offset: 5 becomes 6, and 6 stays 6.
        pos += pos & 1;
    }

    public final void allign4()
    {
        // Adding 3 and clearing the low two bits rounds up to a multiple of 4: 5 becomes 8, and 8
        // stays 8.
        pos = (pos + 3) & ~3;
    }

    public final void allign8()
    {
        pos = (pos + 7) & ~7;
    }

    public int available() throws IOException
    {
        // Unread bytes of the current packet plus whatever the wrapped stream reports.
        return count - pos + in.available();
    }

    public void close() throws IOException
    {
        // After the first call in is null, so later calls return at once. buf is dropped too, so
        // any later decode fails.
        if (in == null)
        {
            return;
        }

        in.close();
        in = null;
        buf = null;
    }

    public int getCurrPos()
    {
        return pos;
    }

    final int getProtocol()
    {
        return protocol;
    }

    final int getType()
    {
        return type;
    }

    public boolean hasMoreElements()
    {
        // At least 16 bytes must remain for another element, or else pos and count are zeroed to
        // mark the packet as used up. Unlike readNext, this neither aligns pos nor reads an
        // element header.
        if ((moreElements = pos + 16 <= count))
        {}
        else
        {
             pos = count = 0;
        }

        return moreElements;
    }

    final static int RADIX10BYTE = 100;
    final static BigInteger DIV = new BigInteger("10");

    // Decodes a length-prefixed base-100 number with a sign/exponent byte.
    BigDecimal readBigDecimal() throws SQLException
    {
        // The length byte is signed, so lengths above 127 read as negative and, like 0, give null.
        int size = buf[pos++];
        int sign, exp;

        if (size <= 0)
        {
                return null;
        }

        byte sExp = buf[pos++];

        // 0x80 encodes zero, and the remaining size-1 bytes are skipped so the cursor lands after
        // the field.
        if (sExp == (byte) 0x80)
        { // zero
            pos += size - 1;
            return new BigDecimal(0);
        }
        else
        {
            // A set high bit means positive. The low seven bits hold a base-100 exponent offset by
            // 0x40, negated for negatives. exp is the count of decimal places: for size 3, sExp
            // 0xC1 and digits 12 and 34, it is (3 - 1 - 1) * 2 = 2.
            sign = (sExp & 0x80) == 0 ? -1 : 1;
        }

        exp = (size - ((sExp & 0x7F) - 0x40) * sign - 1) * 2;

        // The big-endian magnitude in digits is built by Horner's scheme. For each of the size-1
        // base-100 digits, it is multiplied by 100 and the digit is added, using one more byte per
        // step because each digit is below 256. The digits 12 then 34 give 12, then 1200 + 34 =
        // 1234, stored as bytes 0, 4, 210.
        byte[] digits = new byte[size];
        int digit = 0;
        // Negative numbers store each digit as 99 minus its value, so the digit is complemented
        // back before it is added.
        for (int digitIdx = size - 1; digitIdx > 0; --digitIdx)
        {
            // mod
            digit = (sign == -1) ? (RADIX10BYTE - 1) - buf[pos++] : 
                                    buf[pos++];

            int product = 0;
            int carry = 0;
            // mul
            for (int i = size - 1; i >= digitIdx; --i)
            {
                product = RADIX10BYTE * (digits[i] & 0xff) + carry;
                digits[i] = (byte) product;
                carry = product >>> 8;
            }
            // add mod
            int sum = (digits[size - 1] & 0xff) + digit;
            digits[size - 1] = (byte) sum;
            carry = sum >>> 8;
            // add carry
            for (int i = size - 2; i >= digitIdx; --i)
            {
                sum = (digits[i] & 0xff) + carry;
                digits[i] = (byte) sum;
                carry = sum >>> 8;
            }
        }

        // digits[0] stays zero, so the magnitude is never read as negative, and the sign comes
        // only from sign.
        BigInteger temp = new BigInteger(sign, digits);
        // A last base-100 digit ending in 0 carries a trailing decimal zero, which is dropped. The
        // digits 12 and 30 give 1230, which becomes 123 with exp 1, so the result is 12.3 rather
        // than 12.30.
        if ((digit % 10) == 0)
        { // end zero
            temp = temp.divide(DIV);
            --exp;
        }
        // Moving the point left by exp gives the value, so 1234 with exp 2 becomes 12.34.
        return new BigDecimal(temp).movePointLeft(exp);
    }

    public final byte readByte() throws SQLException
    {
        return buf[pos++];
    }

    public byte[] readBytes(int size)
    {
        byte[] val = new byte[size];
        System.arraycopy(buf, pos, val, 0, size);
        pos += size;
        return val;
    }

    final double readDouble()
    {
        return Double.longBitsToDouble(readLongE());
    }

    public float readFloat() throws SQLException
    {
        return Float.intBitsToFloat(readIntE());
    }

    // Reads the 16-byte packet header and then the packet body.
    public int readFromSock() throws IOException, SQLException
    {
        // timeStamp stays at Long.MAX_VALUE until a whole packet has arrived, and stays there if
        // reading throws.
        timeStamp = Long.MAX_VALUE;
        pos = 0;

        readFully(0, 16); 
        // Header fields are read big-endian whatever isBigEndian says.
        protocol = readInt();
        type = readInt();
        
        id_pack = ( (buf[pos++] << 8) | (buf[pos++] & 0xFF) );
 
        sq_no = ( (buf[pos++] << 8) | (buf[pos++] & 0xFF) );
 
        count = readInt();
        // pos is rewound because the body is read over the header at offset 0, and count now holds
        // the body length.
        pos = 0;
        if (count < 0)
        {
            int len = count;
            count = 0;
            throw new IOException("Invalid packet length:" + len);
        }
        if (count > buf.length)
        {
            // The buffer only grows, with a quarter extra for later packets, so 1000 bytes gives
            // 1250. If count plus a quarter overflows int, the size falls back to exactly count.
            int newSize = count + (count >>> 2);
            if (newSize < count)
            {
                newSize = count;
            }
            buf = new byte[newSize];
        }

        readFully(pos, count);
        moreElements = pos < count;

        // error packet
        if(protocol == 1163022162)
        {
            // A packet whose protocol equals this constant carries an error. The body holds an
            // element header, 4 skipped bytes, the error number, a second element header and a
            // length-prefixed message. The number appears in upper-case hex in the text and as the
            // vendor code.
            this.readNext();
            this.skip(4);

            int errorNo = this.readInt();
            this.readNext();

            throw new SQLException(
                    "Telvirel JDBC $Revision: 24725 $ ERROR:Telvirel ERR-"+Long.toHexString(errorNo).toUpperCase()+" : "+this.readString(),
                    "HY000", errorNo);
         }

        timeStamp = System.currentTimeMillis();
        return id_pack;
    }

    public int readFromSock(int id) throws IOException, SQLException
    {
        // The whole packet is consumed before the id check, so after a mismatch the stream has
        // still moved one packet on.
        int idPack = readFromSock();

        if(id != id_pack)
        {
            throw new IOException("Broke sequence protocol:"
                                   +id + "/" + id_pack );
        }
 
        return idPack;
    }

    private int id_pack = 0;
    private int sq_no = 0;

    private void readFully(int off, int len) throws IOException
    {
        // Loops because read may return fewer bytes than asked. A pending interrupt aborts between
        // reads and is cleared by Thread.interrupted, and end of stream becomes EOFException.
        while (len > 0)
        {
            if (Thread.interrupted())
            {
                throw new InterruptedIOException("interrupt IO tansaction can Broke connection readFully:" 
                                                       + len + ':' + count);
            }


            int n = read(buf, off, len);
            if (n < 0)
            {
                throw new EOFException("read time out");
            }

            off += n;
            len -= n;
        }
    }

    public int readInt()
    {
        int val;
              
        // The top byte needs no mask because the shift by 24 pushes its sign bits out. The lower
        // bytes are masked to undo sign extension of negative bytes.
        val = (buf[pos++] << 24);
         
        val |= (buf[pos++] << 16) & 0xff0000;
 
        val |= (buf[pos++] << 8) & 0xff00;
 
        val |= buf[pos++] & 0x000000ff;
 
        return val;
    }

    public int readIntE()
    {
        int val;

        // While isBigEndian is false, its default, the least significant byte comes first.
        if(isBigEndian)
        {
            val = (buf[pos++] << 24) & 0xff000000;

            val |= (buf[pos++] << 16) & 0xff0000;

            val |= (buf[pos++] << 8) & 0xff00;

            val |= buf[pos++] & 0x000000ff;
        }
        else
        {
            val = buf[pos++] & 0x000000ff;

            val |= (buf[pos++] << 8) & 0xff00;

            val |= (buf[pos++] << 16) & 0xff0000;

            val |= (buf[pos++] << 24) & 0xff000000;
        }

        return val;
    }

    public long readLong()
    {
        long val;
              
        // Always big-endian, and it supplies the length prefixes of readString, readStringWithNTS
        // and readSTRG.
        val = ((long) buf[pos++]) << 56;

        val |= (((long) buf[pos++]) << 48) & 0xff000000000000L;

        val |= (((long) buf[pos++]) << 40) & 0xff0000000000L;

        val |= (((long) buf[pos++]) << 32) & 0xff00000000L;

        val |= (((long) buf[pos++]) << 24) & 0xff000000L;

        val |= (((long) buf[pos++]) << 16) & 0xff0000L;

        val |= (((long) buf[pos++]) << 8) & 0xff00L;
 
        val |= (((long) buf[pos++])) & 0xffL;

        return val;
    }

    public long readLongE()
    {
        long val;

        if (isBigEndian)
        {
            val = ((long) buf[pos++]) << 56 & 0xff00000000000000L;

            val |= (((long) buf[pos++]) << 48) & 0xff000000000000L;

            val |= (((long) buf[pos++]) << 40) & 0xff0000000000L;

            val |= (((long) buf[pos++]) << 32) & 0xff00000000L;

            val |= (((long) buf[pos++]) << 24) & 0xff000000L;

            val |= (((long) buf[pos++]) << 16) & 0xff0000L;

            val |= (((long) buf[pos++]) << 8) & 0xff00L;
 
            val |= (((long) buf[pos++])) & 0x000000ffL;
        }
        else
        {
            val = ((long) buf[pos++]) & 0xffL;

            val |= (((long) buf[pos++]) << 8) & 0xff00L;

            val |= (((long) buf[pos++]) << 16) & 0xff0000L;

            val |= (((long) buf[pos++]) << 24) & 0xff000000L;

            val |= (((long) buf[pos++]) << 32) & 0xff00000000L;

            val |= (((long) buf[pos++]) << 40) & 0xff0000000000L;

            val |= (((long) buf[pos++]) << 48) & 0xff000000000000L;

            val |= (((long) buf[pos++]) << 56) & 0xff00000000000000L;
        }

        return val;
    }

    public boolean readNext() throws SQLException
    {
        // Aligns to 8 and, if at least 16 bytes remain, reads the protocol and type of the next
        // element, leaving pos 8 bytes into it. Otherwise the packet counts as used up, and pos
        // and count are zeroed.
        pos = (pos + 7) & ~7;
        if ((moreElements = pos + 16 <= count))
        {
            protocol = readInt();
            type = readInt();
        }
        else
        {
            pos = count = 0;
        }

        return moreElements;
    }

    public short readShort()
    {
        return (short) ((buf[pos++] << 8) | (buf[pos++] & 0xff));
    }


    public short readShortE()
    {
        if (isBigEndian)
        {
            return (short) ((buf[pos++] << 8) | (buf[pos++] & 0xff));
        }
        else
        {
            return (short) ((buf[pos++] & 0xff) | (buf[pos++] << 8));
        }
    }

    public Long readSQL_BIGINT() throws SQLException
    {
        pos = (pos + 7) & ~7;
        long val = readLongE();

        // the smallest value marks SQL NULL
        if (val == Long.MIN_VALUE)
        {
            return null;
        }
        else
        {
            return new Long(val);
        }
    }

    public byte[] readSQL_BINARY() throws SQLException
    {
        pos = (pos + 3) & ~3;
        int size = readIntE();
        byte[] val = null;

        // A length of zero or less gives null, so an empty binary value cannot be told apart from
        // SQL NULL.
        if (size <= 0)
        {
            return null;
        }
        else
        {
            val = new byte[size];
        }

        System.arraycopy(buf, pos, val, 0, size);
        pos += size;
        return val;
    }

    public byte[] readSQL_BYTES(int size) throws SQLException
    {
        // Aligned to 2 bytes, with a 2-byte length in stream byte order, and a length of 0 gives
        // null.
        pos += pos & 1;
        size = readShortE();

        if (size == 0)
        {
            return null;
        }

        byte[] val = new byte[size];

        System.arraycopy(buf, pos, val, 0, size);
        pos += size;
        return val;
    }

    public final String readSQL_CHAR(String CHARSET_CODE) throws SQLException
    {
        return readSQL_VARCHAR(CHARSET_CODE);
    }

    public Number readSQL_DECIMAL() throws SQLException
    {
        // DECIMAL, NUMERIC and FLOAT all go through readBigDecimal, which reads at the current pos
        // with no alignment.
        return this.readSQL_FLOAT();
    }

    public Double readSQL_DOUBLE() throws SQLException
    {
        pos = (pos + 7) & ~7;
        double dv =  readDouble();

        // NaN marks SQL NULL
        return (dv != dv) ? null : new Double(dv);
    }

    public Number readSQL_FLOAT() throws SQLException
    {
        return readBigDecimal();
    }

    public Integer readSQL_INTEGER() throws SQLException
    {
        pos = (pos + 3) & ~3;

        int val = readIntE();

        // the smallest value marks SQL NULL
        if (val == Integer.MIN_VALUE)
        {
            return null;
        }
        else
        {
            return new Integer(val);
        }
    }

    /**
     * <pre>
     * readSQL_NIBBLE
     * </pre>
     */
    public byte[] readSQL_NIBBLE() throws SQLException
    {
        // length in nibbles; 0xff marks SQL NULL
        int size = buf[pos++] & 0xff;
        if(size == 0xff)
        {
            return null;
        }

        // Two nibbles per byte, rounded up, so 5 nibbles take 3 bytes.
        size = (size + 1) >> 1;

        byte[] val = new byte[size];

        System.arraycopy(buf, pos, val, 0, size);
        pos += size;

        return val;
    }

    public Object readSQL_NULL() throws SQLException
    {
        // No bytes are consumed; only the 8-byte alignment is applied.
        pos = (pos + 7) & ~7;

        return null;
    }

    public Number readSQL_NUMERIC() throws SQLException
    {
        return readSQL_FLOAT();
    }

    public Float readSQL_REAL() throws SQLException
    {
        pos = (pos + 3) & ~3;
        float fv = readFloat();

        // NaN marks SQL NULL
        return (fv != fv) ? null : new Float(fv);
    }

    public Short readSQL_SMALLINT() throws SQLException
    {
        pos += pos & 1;

        short val;

        if (isBigEndian)
        {
            val = (short) ((buf[pos++] << 8) | (buf[pos++] & 0xff));
        }
        else
        {
            val = (short) ((buf[pos++] & 0xff) | (buf[pos++] << 8));
        }

        // the smallest value marks SQL NULL
        if (val == Short.MIN_VALUE)
        {
            return null;
        }
        else
        {
            return new Short(val);
        }
    }

    // Returns the interval in days.
    public double readSQL_TIMEINTERVAL() throws SQLException
    {
        pos = (pos + 7) & ~7;

        // The first long counts seconds and the second counts units of 1e-5 seconds, and both are
        // turned into days. 43200 and 50000 give 0.5 + 0.5 / 86400. No value is reserved for SQL
        // NULL.
        double val = ((double) readLongE()) / 86400;

        val += ((double) readLongE()) * 1e-5 / 86400;

        return val;
    }

    public final String readSQL_VARCHAR(String charSetStr) throws SQLException
    {
        int size;

        pos += pos & 1;

        if(isBigEndian)
        {
            size = ((buf[pos++] << 8) | (buf[pos++] & 0xff));
        }
        else
        {
            size = ((buf[pos++] & 0xff) | (buf[pos++] << 8));
        }

        // A length of 0 means SQL NULL, while a field whose first byte is zero is the empty
        // string, and that case still skips the whole field.
        if ( size == 0)
        {
            return null;
        }

        if ( buf[pos] == 0)
        {
            pos += size;

            return "";
        }

        try
        {
            // An unknown charset name or a length past the buffer becomes an SQLException with
            // state 08S01, with pos left at the start of the text.
            String val = new String(buf, pos, size, charSetStr);
            pos += size;

            return val;
        }
        catch(Exception e)
        {
            throw new SQLException("Telvirel JDBC $Revision: 24725 $ ERROR:" + e.getMessage(), "08S01", 0);
        }
    }

    public byte[] readSTRG() throws SQLException
    {
        int size;

        // Raw bytes with an 8-byte big-endian length; unlike readString, nothing is decoded.
        size = (int) readLong();

        byte[] str = new byte[size];

        try
        {
            System.arraycopy(buf, pos, str, 0, size);

            pos += size;

            return str;
        }
        catch(Exception e)
        {
            throw new SQLException("Telvirel JDBC $Revision: 24725 $ ERROR:" + e.getMessage(), "08S01", 0);
        }
    }

    public synchronized void reset() throws IOException
    {
        // Only the cursor is rewound. count and the buffer contents stay, so the current packet
        // can be decoded again from its start.
        pos = 0;
    }

    public void skip(int skips)
    {
        // Moves the cursor by any amount without checking it against count.
        pos += skips;
    }

    //////////////////////////////////////////////////////////////////////
    // Protocol Information
    protected int      protocol;
    protected int      type;
    protected byte[]   buf;
    /**
     * Number of valid body bytes in buf, zeroed when readNext or hasMoreElements finds the packet
     * used up.
     */
    protected int      count;
    /**
     * Cursor into buf for the next read, and each decode method advances it.
     */
    protected int      pos;
    protected boolean  moreElements;
    /**
     * Byte order for the E reads and the SQL value reads. Nothing in this class sets it, so it
     * stays false, meaning little-endian, unless it is set from outside.
     */
    boolean         isBigEndian;

    //////////////////////////////////////////////////////////////////////
    Thread          thread; 
    long            atibasePingTime;
    /**
     * Long.MAX_VALUE until readFromSock finishes a packet, then the time of that finish in
     * milliseconds.
     */
    long            timeStamp;
    {
        thread  = null; 
        atibasePingTime = 5L; 
        timeStamp = Long.MAX_VALUE;
    }
}
