// This is a stand-in for the Telvirel database server, for tests and the README example;
// it hands SQL to in-memory HSQLDB.
package telvirel.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Duration;
import java.time.LocalDateTime;

/** Type codes and values (tag byte + payload) of the driver's wire protocol, both directions. */
final class Values {
    private Values() {}

    /** The precision sent for a column or parameter: at most 38 digits, at most 64K for text and binary. */
    static int precision(int type, int precision) {
        return switch (type) {
            case 2 -> Math.min(38, precision);
            case 1, 12, -8, -9, -2, 30 -> Math.min(65534, precision);
            default -> precision;
        };
    }

    /** The driver's type code for an HSQLDB (java.sql.Types) type. */
    static int driverType(int t, String name) {
        return switch (t) {
            case Types.CHAR -> 1;
            case Types.VARCHAR, Types.LONGVARCHAR -> 12;
            case Types.NCHAR -> -8;
            case Types.NVARCHAR, Types.LONGNVARCHAR -> -9;
            case Types.NUMERIC, Types.DECIMAL -> 2;
            case Types.INTEGER -> 4;
            case Types.SMALLINT, Types.TINYINT -> 5;
            case Types.BIGINT -> -5;
            case Types.REAL -> 7;
            case Types.FLOAT, Types.DOUBLE -> 8;
            case Types.DATE, Types.TIME, Types.TIMESTAMP, Types.TIME_WITH_TIMEZONE,
                 Types.TIMESTAMP_WITH_TIMEZONE -> 9;
            case Types.BOOLEAN -> 16;
            case Types.BINARY -> -2;
            case Types.VARBINARY, Types.LONGVARBINARY -> 30;
            case Types.BLOB -> 31;
            case Types.CLOB -> 41;
            case Types.BIT -> "BOOLEAN".equalsIgnoreCase(name) ? 16
                    : name != null && name.toUpperCase().contains("VARYING") ? -100 : -7;
            default -> 12;
        };
    }

    /** The JDBC type for a driver type code (setNull, registerOutParameter). */
    static int jdbcType(int t) {
        return switch (t) {
            case 0 -> Types.NULL;
            case 1 -> Types.CHAR;
            case 12 -> Types.VARCHAR;
            case -8 -> Types.NCHAR;
            case -9 -> Types.NVARCHAR;
            case 2 -> Types.NUMERIC;
            case 6 -> Types.FLOAT;
            case 4 -> Types.INTEGER;
            case 5 -> Types.SMALLINT;
            case -5 -> Types.BIGINT;
            case 7 -> Types.REAL;
            case 8 -> Types.DOUBLE;
            case 9 -> Types.TIMESTAMP;
            case 16 -> Types.BOOLEAN;
            case -2, 20001 -> Types.BINARY;
            case 30, 20002 -> Types.VARBINARY;
            case 31 -> Types.BLOB;
            case 41 -> Types.CLOB;
            case -7, -100 -> Types.BIT;
            default -> Types.OTHER;
        };
    }

    /** Where a value is read from: a result set row or a callable statement's OUT parameter. */
    record Src(ResultSet rs, CallableStatement cs) {
        int getInt(int i) throws SQLException { return rs != null ? rs.getInt(i) : cs.getInt(i); }
        short getShort(int i) throws SQLException { return rs != null ? rs.getShort(i) : cs.getShort(i); }
        long getLong(int i) throws SQLException { return rs != null ? rs.getLong(i) : cs.getLong(i); }
        float getFloat(int i) throws SQLException { return rs != null ? rs.getFloat(i) : cs.getFloat(i); }
        double getDouble(int i) throws SQLException { return rs != null ? rs.getDouble(i) : cs.getDouble(i); }
        boolean getBoolean(int i) throws SQLException { return rs != null ? rs.getBoolean(i) : cs.getBoolean(i); }
        String getString(int i) throws SQLException { return rs != null ? rs.getString(i) : cs.getString(i); }
        byte[] getBytes(int i) throws SQLException { return rs != null ? rs.getBytes(i) : cs.getBytes(i); }
        BigDecimal getBigDecimal(int i) throws SQLException { return rs != null ? rs.getBigDecimal(i) : cs.getBigDecimal(i); }
        Timestamp getTimestamp(int i) throws SQLException { return rs != null ? rs.getTimestamp(i) : cs.getTimestamp(i); }
        Object getObject(int i) throws SQLException { return rs != null ? rs.getObject(i) : cs.getObject(i); }
        boolean wasNull() throws SQLException { return rs != null ? rs.wasNull() : cs.wasNull(); }
    }

    /** Writes value i of src as driver type t (tag + payload); a LOB gets a locator kept in lobs. */
    static void write(ReplyWriter w, Src s, int i, int t, Lobs lobs) throws IOException, SQLException {
        switch (t) {
            case 4 -> { int v = s.getInt(i); if (s.wasNull()) w.u1(1); else w.u1(6).u4(v); }
            case 5 -> { short v = s.getShort(i); if (s.wasNull()) w.u1(1); else w.u1(4).u2(v); }
            case -5 -> { long v = s.getLong(i); if (s.wasNull()) w.u1(1); else w.u1(8).u8(v); }
            case 7 -> { float v = s.getFloat(i); if (s.wasNull()) w.u1(1); else w.u1(10).f4(v); }
            case 6, 8 -> { double v = s.getDouble(i); if (s.wasNull()) w.u1(1); else w.u1(11).f8(v); }
            case 16 -> { boolean v = s.getBoolean(i); if (s.wasNull()) w.u1(1); else w.u1(3).u1(v ? 1 : 0); }
            case 2 -> numeric(w, s.getBigDecimal(i));
            case 9 -> timestamp(w, s.getTimestamp(i));
            case -2, 30, 20001 -> { byte[] v = s.getBytes(i); if (v == null) w.u1(1); else w.u1(17).pieces(v); }
            case 20002 -> { byte[] v = s.getBytes(i); if (v == null) w.u1(1); else w.u1(21).u4(2 * v.length).pieces(v); }
            case -7, -100 -> bits(w, s.getString(i));
            case 31, 41 -> {
                long loc = lobs.fetched(s, i, t == 41);
                if (loc == 0) w.u1(1); else w.ensure(13).u1(23).u8(loc).u4(0);
            }
            case -8, -9 -> { String v = s.getString(i); if (v == null) w.u1(1); else w.u1(15).nstr(v); }
            default -> { String v = s.getString(i); if (v == null) w.u1(1); else w.u1(15).str(v); }
        }
    }

    private static void numeric(ReplyWriter w, BigDecimal v) throws IOException {
        if (v == null) { w.u1(1); return; }
        if (v.precision() > 38) v = v.round(new MathContext(38));
        BigInteger u = v.unscaledValue();
        byte[] mag = u.abs().toByteArray();
        w.ensure(6 + mag.length).u1(14).u1(mag.length).u1(v.precision()).u2(v.scale())
                .u1(u.signum() < 0 ? 0 : 1).raw(mag);
    }

    private static void timestamp(ReplyWriter w, Timestamp v) throws IOException {
        if (v == null) { w.u1(1); return; }
        LocalDateTime l = v.toLocalDateTime();
        w.ensure(14).u1(12).u2(l.getYear()).u1(l.getMonthValue()).u1(l.getDayOfMonth()).u1(l.getHour())
                .u1(l.getMinute()).u1(l.getSecond()).u4(l.getNano() / 1000).u2(0x8000);
    }

    /** HSQLDB gives BIT values as text of '0'/'1'; bit i goes to bit (7 - i%8) of byte i/8. */
    private static void bits(ReplyWriter w, String v) throws IOException {
        if (v == null) { w.u1(1); return; }
        byte[] b = new byte[(v.length() + 7) / 8];
        for (int i = 0; i < v.length(); i++) if (v.charAt(i) == '1') b[i / 8] |= (byte) (0x80 >> (i % 8));
        w.u1(19).u4(v.length()).pieces(b);
    }

    /** A BIT value from the driver, as the '0'/'1' text HSQLDB takes for BIT and BIT VARYING. */
    record Bits(String text) {}

    /** A LOB locator from the driver (tag 9). */
    record Locator(long id) {}

    /** Reads the pieces of one string or binary value. */
    static byte[] pieces(ByteBuffer in) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        while (true) {
            in.getInt();
            int size = in.getShort() & 0xFFFF;
            byte flag = in.get();
            byte[] p = new byte[size];
            in.get(p);
            b.writeBytes(p);
            if (flag == 1) return b.toByteArray();
        }
    }

    /** Reads one value (tag + payload) from the driver; null for NULL and the NULL sentinels. */
    static Object read(ByteBuffer in, Charset cs) throws SQLException {
        int tag = in.get();
        switch (tag) {
            case 0, 1: return null;
            case 2, 3: { byte v = in.get(); return v == Byte.MIN_VALUE ? null : (Object) (v != 0); }
            case 4, 5: { short v = in.getShort(); return v == Short.MIN_VALUE ? null : (Object) v; }
            case 6, 7: { int v = in.getInt(); return v == Integer.MIN_VALUE ? null : (Object) v; }
            case 8: { long v = in.getLong(); return v == Long.MIN_VALUE ? null : (Object) v; }
            case 9: return new Locator(in.getLong());
            case 10: { float v = in.getFloat(); return Float.isNaN(v) ? null : (Object) v; }
            case 11: { double v = in.getDouble(); return Double.isNaN(v) ? null : (Object) v; }
            case 12: {
                LocalDateTime l = LocalDateTime.of(in.getShort(), in.get(), in.get(), in.get(), in.get(), in.get(),
                        in.getInt() * 1000);
                in.getShort();
                return l;
            }
            case 13: return Duration.ofSeconds(in.getLong(), in.getLong() * 1000);
            case 14: {
                int size = in.get();
                in.get();
                short scale = in.getShort();
                byte sign = in.get();
                if (size < 0) return null;
                byte[] mag = new byte[size];
                in.get(mag);
                return new BigDecimal(new BigInteger(sign == 1 ? 1 : -1, mag), scale);
            }
            case 15: return new String(pieces(in), cs);
            case 17: return pieces(in);
            case 19: {
                int n = in.getInt();
                byte[] b = pieces(in);
                StringBuilder sb = new StringBuilder(n);
                for (int i = 0; i < n; i++) sb.append((b[i / 8] & (0x80 >> (i % 8))) != 0 ? '1' : '0');
                return new Bits(sb.toString());
            }
            case 21: in.getInt(); return pieces(in);
            default: throw new SQLException("unknown value tag " + tag, "HY000");
        }
    }

    /**
     * Binds a value read by {@link #read}: NULL with the JDBC type of the PRM_SET type (0: no type),
     * a date/time by the type HSQLDB gives the parameter.
     */
    static void bind(PreparedStatement ps, int i, Object v, int prmType, Lobs lobs) throws SQLException {
        if (v == null) {
            if (prmType == 0) ps.setObject(i, null); else ps.setNull(i, jdbcType(prmType));
        } else if (v instanceof String s) ps.setString(i, s);
        else if (v instanceof byte[] b) ps.setBytes(i, b);
        else if (v instanceof BigDecimal d) ps.setBigDecimal(i, d);
        else if (v instanceof Integer n) ps.setInt(i, n);
        else if (v instanceof Short n) ps.setShort(i, n);
        else if (v instanceof Long n) ps.setLong(i, n);
        else if (v instanceof Float n) ps.setFloat(i, n);
        else if (v instanceof Double n) ps.setDouble(i, n);
        else if (v instanceof Boolean b) ps.setBoolean(i, b);
        else if (v instanceof Bits b) ps.setString(i, b.text());
        else if (v instanceof Duration d) ps.setObject(i, d);
        else if (v instanceof LocalDateTime l) {
            int t = ps.getParameterMetaData().getParameterType(i);
            if (t == Types.DATE) ps.setDate(i, Date.valueOf(l.toLocalDate()));
            else if (t == Types.TIME || t == Types.TIME_WITH_TIMEZONE) ps.setTime(i, Time.valueOf(l.toLocalTime()));
            else ps.setTimestamp(i, Timestamp.valueOf(l));
        } else if (v instanceof Locator l) ps.setObject(i, lobs.value(l.id()));
    }
}
