package Telvirel.jdbc.driver;

import java.nio.ByteBuffer;

/**
 * The channel's buffer: one packet of the wire, read or written in the server's byte order.
 */
final class cmb
{
    private ByteBuffer mBuf;
    private int        mMark;

    /**
     * A heap buffer, so its backing array can be reached through buffer().array(). ByteBuffer
     * starts in big-endian order.
     */
    cmb(int aSize)
    {
        mBuf = ByteBuffer.allocate(aSize);
    }

    final byte   get()          { return mBuf.get(); }
    final byte   getByte()      { return mBuf.get(); }
    final short  shortValue()   { return mBuf.getShort(); }
    final int    intValue()     { return mBuf.getInt(); }
    final long   longValue()    { return mBuf.getLong(); }
    final float  floatValue()   { return mBuf.getFloat(); }
    final double doubleValue()  { return mBuf.getDouble(); }

    final void getBytes(byte[] aDst, int aOffset, int aLength)
    {
        mBuf.get(aDst, aOffset, aLength);
    }

    final void putByte(byte aValue)     { mBuf.put(aValue); }
    final void putShort(short aValue)   { mBuf.putShort(aValue); }
    final void putInt(int aValue)       { mBuf.putInt(aValue); }
    final void putLong(long aValue)     { mBuf.putLong(aValue); }
    final void putFloat(float aValue)   { mBuf.putFloat(aValue); }
    final void putDouble(double aValue) { mBuf.putDouble(aValue); }
    final void putBool(boolean aValue)  { mBuf.put(aValue ? (byte)1 : (byte)0); }

    final void putBytes(byte[] aSrc, int aOffset, int aLength)
    {
        mBuf.put(aSrc, aOffset, aLength);
    }

    /**
     * Writes one piece (offset, size, last flag, bytes) of what is left in aSrc and fits here.
     * Returns true while aSrc still holds bytes for another piece.
     */
    final boolean put(ByteBuffer aSrc)
    {
        int sOffset = aSrc.position();
        // Seven bytes go to the header (4 offset, 2 size, 1 flag), so mBuf needs at least 7 free.
        // Example: with 100 free and 500 left in aSrc, 93 bytes go and the flag is 0.
        int sSize   = Math.min(aSrc.remaining(), mBuf.remaining() - 7);
        int sLimit  = aSrc.limit();

        mBuf.putInt(sOffset);
        mBuf.putShort((short)sSize);
        // An empty aSrc still yields one piece of size 0 marked last.
        mBuf.put(sSize == aSrc.remaining() ? (byte)1 : (byte)0);
        // The limit is narrowed so put copies only sSize bytes, then restored.
        aSrc.limit(sOffset + sSize);
        mBuf.put(aSrc);
        aSrc.limit(sLimit);
        return aSrc.hasRemaining();
    }

    /**
     * Marks the current position and skips aLength bytes, which reset() comes back to fill.
     */
    final int mark(int aLength)
    {
        // Only one mark is held; a second mark() forgets the first.
        mMark = mBuf.position();
        mBuf.position(mMark + aLength);
        return mBuf.position();
    }

    final void reset()
    {
        // After filling the gap the caller must move the position forward again itself.
        mBuf.position(mMark);
    }

    final ByteBuffer buffer()          { return mBuf; }
    final int position()               { return mBuf.position(); }
    final void position(int aPosition) { mBuf.position(aPosition); }
    final int limit()                  { return mBuf.limit(); }
    final int remaining()              { return mBuf.remaining(); }

    final ByteBuffer limit(int aLimit)
    {
        mBuf.limit(aLimit);
        return mBuf;
    }
}
