// This is a stand-in for the Telvirel database server, for tests and the README example;
// it hands SQL to in-memory HSQLDB.
package telvirel.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The LOB locators of one session, as the driver's LOB operations use them. A locator holds a
 * copy of its value and belongs to a statement (CMO_FREE of it drops them). One from a fetched
 * row knows the row by its primary key, so writing it updates that row. One of a LOB parameter
 * belongs to a statement run that waits for the LOB data.
 */
final class Lobs {
    /** One more run of the statement (the session runs it with its timeout). */
    interface Exec { long run() throws SQLException; }

    private static final class Lob {
        final int owner;
        final boolean clob;
        Object value;                 // byte[] or String; null: a parameter not written (NULL)
        String update;                // fetched: UPDATE of its column in its row; null if unknown
        Object[] keys;                // the primary key values of that row
        Run run;                      // a parameter: the run waiting for it
        int param;
        ByteArrayOutputStream put;    // the bytes of the LOBPUTs since LOBPUTBEGIN
        int cut;                      // the offset of LOBPUTBEGIN
        Lob(int owner, boolean clob, Object value) { this.owner = owner; this.clob = clob; this.value = value; }
        String text() { return value == null ? "" : (String) value; }
        byte[] bytes() { return value == null ? new byte[0] : (byte[]) value; }
        long length() { return clob ? text().length() : bytes().length; }
    }

    /** A statement run whose LOB parameters arrive after its EXECUTE. */
    private record Run(Connection conn, PreparedStatement ps, Exec exec, boolean autoCommit, List<Lob> params) {}

    private final Charset cs;
    private final Map<Long, Lob> lobs = new HashMap<>();
    private long last;
    private Run waiting;
    /** the statement whose rows or OUT parameters are being written */
    int owner;
    private ResultSet keyRs;          // the result set the UPDATEs below are for
    private String[] keySql;
    private int[][] keyCols;

    Lobs(Charset cs) { this.cs = cs; }

    private long add(Lob l) { lobs.put(++last, l); return last; }

    /** The value of a locator the driver sent as a parameter (tag 9). */
    Object value(long id) throws SQLException { return lob(id).value; }

    private Lob lob(long id) throws SQLException {
        Lob l = lobs.get(id);
        if (l == null) throw new SQLException("LOB locator " + id + " is not known (freed or never given)", "0F001");
        return l;
    }

    /** Drops the locators of a statement. */
    void free(int stmt) { lobs.values().removeIf(l -> l.owner == stmt); }

    /** Ends the session: every locator goes, a waiting run is dropped. */
    void clear() { lobs.clear(); waiting = null; keyRs = null; }

    /** A locator for LOB column (or OUT parameter) i of s, owned by {@link #owner}; 0 for NULL. */
    long fetched(Values.Src s, int i, boolean clob) throws SQLException {
        Object v = clob ? s.getString(i) : s.getBytes(i);
        if (v == null) return 0;
        Lob l = new Lob(owner, clob, v);
        if (s.rs() != null && where(s.rs(), i)) {
            l.update = keySql[i];
            l.keys = new Object[keyCols[i].length];
            for (int k = 0; k < l.keys.length; k++) l.keys[k] = s.rs().getObject(keyCols[i][k]);
        }
        return add(l);
    }

    /** Finds (once per result set and column) the UPDATE of column i by the primary key of its table. */
    private boolean where(ResultSet rs, int i) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        if (rs != keyRs) {
            keyRs = rs;
            keySql = new String[md.getColumnCount() + 1];
            keyCols = new int[md.getColumnCount() + 1][];
        }
        if (keyCols[i] != null) return keySql[i] != null;
        keyCols[i] = new int[0];
        String schema = md.getSchemaName(i), table = md.getTableName(i);
        if (table == null || table.isEmpty()) return false;
        List<Integer> cols = new ArrayList<>();
        StringBuilder sql = new StringBuilder("UPDATE " + quote(schema) + "." + quote(table) + " SET "
                + quote(md.getColumnName(i)) + " = ? WHERE ");
        try (ResultSet pk = rs.getStatement().getConnection().getMetaData().getPrimaryKeys(null, schema, table)) {
            while (pk.next()) {
                String key = pk.getString("COLUMN_NAME");
                int j = 1;
                while (j <= md.getColumnCount() && !(key.equals(md.getColumnName(j)) && table.equals(md.getTableName(j))
                        && Objects.equals(schema, md.getSchemaName(j)))) j++;
                if (j > md.getColumnCount()) return false;
                sql.append(cols.isEmpty() ? "" : " AND ").append(quote(key)).append(" = ?");
                cols.add(j);
            }
        }
        if (cols.isEmpty()) return false;
        keyCols[i] = cols.stream().mapToInt(Integer::intValue).toArray();
        keySql[i] = sql.toString();
        return true;
    }

    private static String quote(String name) { return "\"" + name.replace("\"", "\"\"") + "\""; }

    /**
     * EXECUTE of a statement with LOB parameters (PRM_SET type 31/41, mode 4): runs it with empty
     * LOBs inside a savepoint for its count and rolls that back; the real run comes when every LOB
     * parameter is written, or else when a request group starts with something other than a write
     * of them ({@link #settle}). Writes EXECUTERESULT and a DATA_OUT (tag 23) per LOB parameter.
     * Returns false, doing nothing, for a statement without LOB parameters.
     */
    boolean begin(Connection c, int stmt, PreparedStatement ps, Map<Integer, int[]> prm, Exec exec, ReplyWriter w)
            throws SQLException, IOException {
        List<Lob> params = new ArrayList<>();
        for (Map.Entry<Integer, int[]> e : prm.entrySet()) {
            int t = e.getValue()[0];
            if (e.getValue()[1] != 4 || t != 31 && t != 41) continue;
            Lob l = new Lob(stmt, t == 41, null);
            l.param = e.getKey();
            params.add(l);
        }
        if (params.isEmpty()) return false;
        finish();
        Run r = new Run(c, ps, exec, c.getAutoCommit(), params);
        for (Lob l : params) bind(ps, l.param, l.clob ? "" : new byte[0]);
        if (r.autoCommit) c.setAutoCommit(false);
        Savepoint sp = c.setSavepoint();
        long count;
        try {
            count = exec.run();
            c.rollback(sp);
        } catch (SQLException | RuntimeException e) {
            c.rollback(sp);
            if (r.autoCommit) c.setAutoCommit(true);
            throw e;
        }
        waiting = r;
        w.op(33).u4(stmt).u8(count).u2(0);
        for (Lob l : params) {
            l.run = r;
            w.op(28).u4(stmt).u2(l.param).u1(23).u8(add(l)).u4(0);
        }
        return true;
    }

    /** At the start of a request group: the waiting run goes ahead unless the group writes one of its LOBs. */
    void settle(ByteBuffer in) throws SQLException {
        if (waiting == null) return;
        if (in.remaining() >= 9 && in.get(in.position()) == 51) {
            Lob l = lobs.get(in.getLong(in.position() + 1));
            if (l != null && l.run == waiting) return;
        }
        finish();
    }

    /** The real run of the waiting statement: each LOB parameter with its data, NULL if never written. */
    private void finish() throws SQLException {
        Run r = waiting;
        if (r == null) return;
        waiting = null;
        try {
            for (Lob l : r.params) bind(r.ps, l.param, l.value);
            r.exec.run();
            if (r.autoCommit) r.conn.setAutoCommit(true);
        } catch (SQLException | RuntimeException e) {
            if (r.autoCommit) {
                r.conn.rollback();
                r.conn.setAutoCommit(true);
            }
            throw e;
        }
    }

    /** Text or bytes as the parameter's HSQLDB type takes them (binary or not), converted in the database charset. */
    private void bind(PreparedStatement ps, int no, Object v) throws SQLException {
        int t = ps.getParameterMetaData().getParameterType(no);
        boolean binary = t == Types.BLOB || t == Types.BINARY || t == Types.VARBINARY || t == Types.LONGVARBINARY;
        if (v == null) ps.setNull(no, t);
        else if (binary) ps.setBytes(no, v instanceof String s ? s.getBytes(cs) : (byte[]) v);
        else ps.setString(no, v instanceof String s ? s : new String((byte[]) v, cs));
    }

    /** LOBGETSIZE, LOBGET, LOBPUTBEGIN, LOBPUT, LOBPUTEND, LOBFREE. */
    void operation(int op, ByteBuffer in, ReplyWriter w, Connection c) throws SQLException, IOException {
        long id = in.getLong();
        Lob l = lob(id);
        switch (op) {
            case 47 -> w.op(48).u8(id).u8(l.length());
            case 49 -> {
                long off = in.getLong();
                int len = in.getInt();
                if (off < 0 || len < 0) throw new SQLException("LOB offset " + off + " or length " + len + " is negative", "22011");
                int from = (int) Math.min(off, l.length()), to = (int) Math.min(l.length(), from + (long) len);
                byte[] b = l.clob ? l.text().substring(from, to).getBytes(cs) : Arrays.copyOfRange(l.bytes(), from, to);
                w.op(50).u8(id).u4(b.length).pieces(b);
            }
            case 51 -> {
                long off = in.getLong();
                if (off < 0 || off > l.length()) throw new SQLException("LOB offset " + off + " is outside the value", "22011");
                l.cut = (int) off;
                l.put = new ByteArrayOutputStream();
                w.op(52).u8(id);
            }
            case 53 -> {
                if (l.put == null) throw new SQLException("LOBPUT without LOBPUTBEGIN", "HY010");
                l.put.writeBytes(Values.pieces(in));
            }
            case 54 -> {
                if (l.put == null) throw new SQLException("LOBPUTEND without LOBPUTBEGIN", "HY010");
                byte[] data = l.put.toByteArray();
                l.put = null;
                Object v;
                if (l.clob) v = l.text().substring(0, l.cut) + new String(data, cs);
                else {
                    byte[] b = Arrays.copyOf(l.bytes(), l.cut + data.length);
                    System.arraycopy(data, 0, b, l.cut, data.length);
                    v = b;
                }
                store(l, v, c);
                w.op(55).u8(id).u8(l.length());
            }
            case 56 -> { lobs.remove(id); w.op(57); }
            default -> throw new SQLException("unknown operation " + op, "08P01");
        }
    }

    /** A written value: a parameter waits for its run (which goes once all are written); a fetched one updates its row. */
    private void store(Lob l, Object v, Connection c) throws SQLException {
        if (l.run != null) {
            if (l.run != waiting) throw new SQLException("the statement of this LOB parameter has already run", "0F001");
            l.value = v;
            if (l.run.params.stream().allMatch(p -> p.value != null)) finish();
            return;
        }
        if (l.update == null) throw new SQLException("this LOB cannot be written: its row is not known by a primary key in the select list", "0A000");
        try (PreparedStatement u = c.prepareStatement(l.update)) {
            bind(u, 1, v);
            for (int k = 0; k < l.keys.length; k++) u.setObject(k + 2, l.keys[k]);
            if (u.executeUpdate() != 1) throw new SQLException("the row of this LOB no longer exists", "0F001");
        }
        l.value = v;
    }
}
