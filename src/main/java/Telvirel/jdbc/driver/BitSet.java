package Telvirel.jdbc.driver;

import java.nio.ByteBuffer;
import java.sql.SQLException;

/**
 * A BIT / VARBIT value: the bits of java.util.BitSet plus the number of bits (the precision) and
 * a NULL flag. On the wire (tag 19) bit i is bit (7 - i%8) of byte i/8, so the first bit is the
 * most significant bit of the first byte. A new instance is NULL until read or set fills it.
 */
public class BitSet extends java.util.BitSet
{
    static final long serialVersionUID = 1L;

    private int     mPrecision;
    private boolean mIsNull;

    BitSet(int aPrecision)
    {
        super();
        mPrecision = aPrecision;
        mIsNull    = true;
    }

    /**
     * Tag 19 payload: int precision, then (precision+7)/8 bytes as pieces.
     */
    void read(cmp aChn) throws SQLException
    {
        int sPrecision = aChn.remain().intValue();
        // (precision + 7) / 8 rounds up to whole bytes: 10 bits take 2 bytes, 16 take 2, and 0
        // take none.
        ByteBuffer sBuf = ByteBuffer.allocate((sPrecision + 7) / 8);
        aChn.get(sBuf);
        byte[] sBytes = new byte[sBuf.remaining()];
        sBuf.get(sBytes);
        fill(sBytes, sPrecision);
    }

    /**
     * Tag 20 payload: int precision, int byte count, then the bytes in one buffer.
     */
    void in_read(cmp aChn) throws SQLException
    {
        int sPrecision = aChn.remain().intValue();
        int sCount = aChn.remain().intValue();
        byte[] sBytes = new byte[sCount];
        aChn.remain().getBytes(sBytes, 0, sCount);
        fill(sBytes, sPrecision);
    }

    /**
     * Writes the (precision+7)/8 bytes as pieces; the caller has written the tag and the precision.
     */
    void write(cmp aChn) throws SQLException
    {
        byte[] sBytes = new byte[(mPrecision + 7) / 8];
        // Set bits at or above the precision are left out, so they never reach the server.
        for (int i = nextSetBit(0); i >= 0 && i < mPrecision; i = nextSetBit(i + 1))
        {
            // Bit 9 sets mask 0x80 >>> 1 = 0x40 in byte 1.
            sBytes[i / 8] |= (byte)(0x80 >>> (i % 8));
        }
        aChn.putBuffer(ByteBuffer.wrap(sBytes));
    }

    /**
     * aBits is a string of '0' and '1', the first character being bit 0.
     */
    void set(String aBits)
    {
        clear();
        mPrecision = aBits.length();
        for (int i = 0; i < mPrecision; i++)
        {
            if (aBits.charAt(i) == '1')
            {
                set(i);
            }
        }
        mIsNull = false;
    }

    void set(byte[] aBytes)
    {
        // The precision is always whole bytes: 3 bytes give 24 bits.
        fill(aBytes, aBytes.length * 8);
    }

    /**
     * aScale is the number of bits when it is above 0, else the bits up to the highest set bit.
     */
    void set(java.util.BitSet aBits, int aScale)
    {
        clear();
        // aBits.length() is one past the highest set bit, so trailing zero bits are lost when
        // aScale is 0 or less. An empty set gives precision 0.
        mPrecision = (aScale > 0) ? aScale : aBits.length();
        for (int i = aBits.nextSetBit(0); i >= 0 && i < mPrecision; i = aBits.nextSetBit(i + 1))
        {
            set(i);
        }
        mIsNull = false;
    }

    void setNull()
    {
        clear();
        mIsNull = true;
    }

    public boolean isNull()
    {
        return mIsNull;
    }

    public int getPrecision()
    {
        return mPrecision;
    }

    /**
     * The bits as '0' and '1', bit 0 first; null when the value is NULL.
     */
    public String toString()
    {
        if (mIsNull)
        {
            return null;
        }
        StringBuffer sBuf = new StringBuffer(mPrecision);
        for (int i = 0; i < mPrecision; i++)
        {
            sBuf.append(get(i) ? '1' : '0');
        }
        return sBuf.toString();
    }

    private void fill(byte[] aBytes, int aPrecision)
    {
        clear();
        mPrecision = aPrecision;
        for (int i = 0; i < aPrecision; i++)
        {
            // aBytes must hold at least (aPrecision + 7) / 8 bytes, or the indexing throws
            // ArrayIndexOutOfBoundsException.
            if ((aBytes[i / 8] & (0x80 >>> (i % 8))) != 0)
            {
                set(i);
            }
        }
        mIsNull = false;
    }
}
