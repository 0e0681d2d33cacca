// This is a stand-in for the Telvirel database server, for tests and the README example;
// it hands SQL to in-memory HSQLDB.
package telvirel.standin;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Writes one reply group as packets (int payloadLength, byte last, payload). No field, unit or
 * string piece crosses a packet: {@link #ensure} closes the packet (last=0) when it lacks room.
 */
final class ReplyWriter {
    static final int MAX = 32000;

    private final DataOutputStream out;
    private final Charset charset, nCharset;
    private final byte[] buf = new byte[MAX];
    private int used;

    ReplyWriter(OutputStream os, Charset charset, Charset nCharset) {
        out = new DataOutputStream(new BufferedOutputStream(os, MAX + 5));
        this.charset = charset;
        this.nCharset = nCharset;
    }

    /** Starts a new packet unless the current one has room for n more bytes. */
    ReplyWriter ensure(int n) throws IOException {
        if (MAX - used < n) send(false);
        return this;
    }

    private void send(boolean last) throws IOException {
        out.writeInt(used);
        out.writeByte(last ? 1 : 0);
        out.write(buf, 0, used);
        used = 0;
        if (last) out.flush();
    }

    /** Ends the reply group: the last packet, possibly empty, with last=1. */
    void end() throws IOException { send(true); }

    /** An operation code; it and the fixed fields that follow it share one packet. */
    ReplyWriter op(int code) throws IOException {
        ensure(64);
        return u1(code);
    }

    ReplyWriter u1(int v) throws IOException {
        ensure(1);
        buf[used++] = (byte) v;
        return this;
    }

    ReplyWriter u2(int v) throws IOException {
        ensure(2);
        buf[used++] = (byte) (v >> 8);
        buf[used++] = (byte) v;
        return this;
    }

    ReplyWriter u4(int v) throws IOException {
        ensure(4);
        for (int s = 24; s >= 0; s -= 8) buf[used++] = (byte) (v >> s);
        return this;
    }

    ReplyWriter u8(long v) throws IOException {
        ensure(8);
        for (int s = 56; s >= 0; s -= 8) buf[used++] = (byte) (v >> s);
        return this;
    }

    ReplyWriter f4(float v) throws IOException { return u4(Float.floatToIntBits(v)); }

    ReplyWriter f8(double v) throws IOException { return u8(Double.doubleToLongBits(v)); }

    /** Raw bytes of a unit the caller has already ensured room for. */
    ReplyWriter raw(byte[] b) throws IOException {
        System.arraycopy(b, 0, buf, used, b.length);
        used += b.length;
        return this;
    }

    /** A value as pieces: int offset, short size, byte flag (1 = last piece), size bytes. */
    ReplyWriter pieces(byte[] v) throws IOException {
        int off = 0;
        while (true) {
            if (MAX - used < 8) send(false);
            int size = Math.min(v.length - off, MAX - used - 7);
            boolean last = off + size == v.length;
            u4(off).u2(size).u1(last ? 1 : 0);
            System.arraycopy(v, off, buf, used, size);
            used += size;
            off += size;
            if (last) return this;
        }
    }

    /** A string as pieces, encoded in the database character set. */
    ReplyWriter str(String s) throws IOException { return pieces(s == null ? new byte[0] : s.getBytes(charset)); }

    /** NCHAR/NVARCHAR text as pieces, encoded in the national character set. */
    ReplyWriter nstr(String s) throws IOException { return pieces(s.getBytes(nCharset)); }
}
