// This is a stand-in for the Telvirel database server, for tests and the README example;
// it hands SQL to in-memory HSQLDB.
package telvirel.standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One client socket: reads request groups, runs their operations on HSQLDB, writes one reply group each. */
final class Session implements Runnable {
    private static final Pattern CALL = Pattern.compile("(?is)\\s*execute\\s+(.*)");
    private static final Pattern ISOLATION = Pattern.compile(
            "(?is)\\s*set\\s+transaction\\s+isolation\\s+level\\s+(read\\s+committed|repeatable\\s+read|serializable)\\s*;?\\s*");
    private static final int SELECT = 0x10000, INSERT = 0x10002, UPDATE = 0x10003, DELETE = 0x10004;

    /** A prepared statement of this session. */
    private static final class Stmt {
        final int id;
        PreparedStatement ps;
        boolean call;
        int isolation = -1;           // >= 0: an isolation statement, run with setTransactionIsolation
        int type, params, timeout;
        boolean rows;
        String plan = "";
        final Map<Integer, int[]> prm = new TreeMap<>();   // paramNo -> {type, inOutMode} of PRM_SET
        ResultSet rs;                 // the open cursor
        int[] prmTypes, colTypes;
        boolean begun, hasRow;
        Stmt(int id) { this.id = id; }
    }

    private final StandInServer server;
    private final Socket socket;
    private final ReplyWriter w;
    private Connection conn;
    private int sessionId, nextStmtId = 1, explain, defaultTimeout;
    private final Map<Integer, Stmt> stmts = new HashMap<>();
    private final Lobs lobs;
    private int groupStmt;                // the statement this group's PREPARE made (for stmtId 0)
    private boolean closeAfterReply;
    private Future<?> running;            // guarded by this: the work a cancel may stop
    private Stmt runningStmt;
    private boolean cancelled;

    Session(StandInServer server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        w = new ReplyWriter(socket.getOutputStream(), server.dbCharset(), server.nCharset());
        lobs = new Lobs(server.dbCharset());
    }

    @Override
    public void run() {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
            for (ByteBuffer group = readGroup(in); group != null; group = readGroup(in)) {
                serveGroup(group);
                w.end();
                if (closeAfterReply) break;
            }
        } catch (IOException e) {
            // the client went away or the server stopped
        } finally {
            endSession();
            try { socket.close(); } catch (IOException e) { /* closing anyway */ }
            server.ended(this);
        }
    }

    /** Closes the socket (server stop) and stops running work. */
    void kill() {
        cancel(0);
        try { socket.close(); } catch (IOException e) { /* closing anyway */ }
    }

    /** Concatenates the payloads of one request group; null at end of stream. */
    private static ByteBuffer readGroup(DataInputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte last;
        do {
            int len;
            try { len = in.readInt(); } catch (EOFException e) { return null; }
            last = in.readByte();
            byte[] p = new byte[len];
            in.readFully(p);
            all.writeBytes(p);
        } while (last != 1);
        return ByteBuffer.wrap(all.toByteArray());
    }

    private void serveGroup(ByteBuffer in) throws IOException {
        groupStmt = 0;
        int op = 0;
        try {
            lobs.settle(in);
            while (in.hasRemaining() && !closeAfterReply) {
                op = in.get();
                operation(op, in);
            }
        } catch (SQLException e) {
            error(op, e.getErrorCode(), e.getSQLState(), e.getMessage());
        } catch (RuntimeException e) {
            error(op, 0, "HY000", e.toString());
        }
    }

    private void error(int op, int code, String state, String msg) throws IOException {
        w.op(1).u1(op).u4(code).str(state).str(msg);
    }

    private String str(ByteBuffer in) { return new String(Values.pieces(in), server.dbCharset()); }

    private void operation(int op, ByteBuffer in) throws SQLException, IOException {
        switch (op) {
            case 4 -> connect(str(in), str(in), str(in));
            case 6 -> {
                byte mode = in.get();
                endSession();
                w.op(7);
                closeAfterReply = mode == 0;
            }
            case 8 -> propertyGet(in.getShort());
            case 10 -> propertySet(in.getShort(), in.getInt(), in.getInt());
            case 12 -> prepare(in.getInt(), in.get(), Charsets.sql(Values.pieces(in), server));
            case 14 -> { Stmt st = stmt(in.getInt()); w.op(15).u4(st.id).str(st.plan); }
            case 16 -> {
                Stmt st = stmt(in.getInt());
                in.getShort();
                columns(st, st.rs != null ? st.rs.getMetaData() : st.ps == null ? null : st.ps.getMetaData());
            }
            case 23 -> {
                Stmt st = stmt(in.getInt());
                int no = in.getShort(), type = in.getInt();
                in.getInt(); in.get(); in.getInt(); in.getInt();
                int mode = in.get();
                if (no < 1 || no > st.params) throw new SQLException("parameter " + no + " out of range", "07009");
                st.prm.put(no, new int[] {type, mode});
            }
            case 27 -> {
                Stmt st = stmt(in.getInt());
                int no = in.getShort();
                int[] p = st.prm.getOrDefault(no, new int[] {0, 1});
                Object v = Values.read(in, p[0] == -8 || p[0] == -9 ? server.nCharset() : server.dbCharset());
                if (p[1] != 4 && st.ps != null) Values.bind(st.ps, no, v, p[0], lobs);
            }
            case 32 -> execute(stmt(in.getInt()), in.get());
            case 36 -> fetch(stmt(in.getInt()), in.getShort(), in.getInt());
            case 41 -> {
                int id = resolve(in.getInt());
                byte mode = in.get();
                Stmt st = stmts.get(id);
                if (st != null && mode == 1) drop(st); else if (st != null) closeCursor(st);
                lobs.free(id);
                w.op(42);
            }
            case 43 -> {
                Session target = server.session(in.getInt());
                int id = in.getInt();
                if (target != null) target.cancel(id);
                w.op(44);
            }
            case 45 -> {
                byte what = in.get();
                if (what == 1) conn().commit(); else conn().rollback();
                w.op(46);
            }
            case 47, 49, 51, 53, 54, 56 -> lobs.operation(op, in, w, conn());
            case 60, 61, 63 -> throw new SQLException("XA is not supported", "0A000");
            default -> {
                if (op >= 47 && op <= 59 || op >= 64 && op <= 70) throw new SQLException("not supported yet", "0A000");
                throw new SQLException("unknown operation " + op, "08P01");
            }
        }
    }

    private Connection conn() throws SQLException {
        if (conn == null) throw new SQLException("not connected", "08003");
        return conn;
    }

    private int resolve(int id) { return id == 0 ? groupStmt : id; }

    private Stmt stmt(int id) throws SQLException {
        Stmt st = stmts.get(resolve(id));
        if (st == null) throw new SQLException("statement " + resolve(id) + " does not exist", "HY000");
        return st;
    }

    private void connect(String db, String user, String password) throws SQLException, IOException {
        endSession();
        conn = server.login(db, user, password);
        sessionId = server.register(this);
        w.op(5).u4(sessionId);
    }

    /** Ends the HSQLDB session (if any): its statements, its connection, its id. */
    private void endSession() {
        for (Stmt st : new ArrayList<>(stmts.values())) drop(st);
        lobs.clear();
        explain = defaultTimeout = 0;
        if (conn != null) {
            try { conn.close(); } catch (SQLException e) { /* closing anyway */ }
            conn = null;
            server.unregister(sessionId);
        }
    }

    private void propertyGet(short id) throws SQLException, IOException {
        String v = switch (id) {
            case 6 -> conn().getAutoCommit() ? "1" : "0";
            case 7 -> String.valueOf(explain);
            case 8 -> String.valueOf(conn().getTransactionIsolation());
            case 13 -> String.valueOf(defaultTimeout);
            case 18 -> StandInServer.VERSION;
            case 19 -> server.nLiteral() ? "1" : "0";
            case 20 -> server.dbCharset().name();
            case 21 -> server.nCharset().name();
            default -> "";
        };
        w.op(9).u2(id).str(v);
    }

    private void propertySet(short id, int stmtId, int value) throws SQLException, IOException {
        switch (id) {
            case 6 -> conn().setAutoCommit(value != 0);
            case 7 -> explain = value;
            case 8 -> conn().setTransactionIsolation(value);
            case 13 -> { if (resolve(stmtId) == 0) defaultTimeout = value; else stmt(stmtId).timeout = value; }
            default -> { }
        }
        w.op(11);
    }

    private void prepare(int id, byte mode, String sql) throws SQLException, IOException {
        Connection c = conn();
        Stmt st = new Stmt(id != 0 ? id : nextStmtId);
        st.timeout = defaultTimeout;
        Matcher call = CALL.matcher(sql), iso = ISOLATION.matcher(sql);
        String hsql = call.matches() ? "CALL " + call.group(1) : sql;
        if (iso.matches()) {
            String level = iso.group(1).toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
            st.isolation = level.equals("READ COMMITTED") ? Connection.TRANSACTION_READ_COMMITTED
                    : level.equals("REPEATABLE READ") ? Connection.TRANSACTION_REPEATABLE_READ
                    : Connection.TRANSACTION_SERIALIZABLE;
        } else {
            st.call = call.matches();
            st.ps = st.call
                    ? c.prepareCall(hsql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT)
                    : c.prepareStatement(hsql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT);
            st.params = st.ps.getParameterMetaData().getParameterCount();
            st.prmTypes = Charsets.paramTypes(c, hsql, st.ps.getParameterMetaData());
            ResultSetMetaData md = st.ps.getMetaData();
            st.rows = md != null && md.getColumnCount() > 0;
            String first = sql.replaceFirst("^[\\s(]+", "").split("[\\s(]", 2)[0].toUpperCase(Locale.ROOT);
            st.type = switch (first) {
                case "SELECT", "WITH", "VALUES" -> SELECT;
                case "INSERT" -> INSERT;
                case "UPDATE" -> UPDATE;
                case "DELETE" -> DELETE;
                default -> 0;
            };
            if (explain != 0) st.plan = plan(c, hsql);
        }
        Stmt old = stmts.put(st.id, st);
        if (old != null) close(old);
        if (id == 0) nextStmtId++; else nextStmtId = Math.max(nextStmtId, id + 1);
        groupStmt = st.id;
        w.op(13).u4(st.id).u4(st.type).u2(st.params).u2(st.rows ? 1 : 0);
        if (mode == 0 && st.ps != null) {
            ParameterMetaData pm = st.ps.getParameterMetaData();
            List<String> names = st.call ? procedureColumns(c, call.group(1)) : List.of();
            for (int i = 1; i <= st.params; i++) {
                int t = st.prmTypes[i - 1];
                int m = pm.getParameterMode(i);
                w.op(22).u4(st.id).u2(i).u4(t).u4(Values.precision(t, pm.getPrecision(i)))
                        .u4(pm.getScale(i)).u1(m == ParameterMetaData.parameterModeInOut ? 2 : m == ParameterMetaData.parameterModeOut ? 4 : 1)
                        .u1(pm.isNullable(i) == ParameterMetaData.parameterNoNulls ? 0 : 1)
                        .str(i <= names.size() ? names.get(i - 1) : "");
            }
        }
    }

    /** HSQLDB's EXPLAIN PLAN FOR, rows joined with '\n'; "" for a statement HSQLDB cannot explain. */
    private static String plan(Connection c, String sql) {
        try (PreparedStatement ps = c.prepareStatement("EXPLAIN PLAN FOR " + sql); ResultSet rs = ps.executeQuery()) {
            StringBuilder sb = new StringBuilder();
            while (rs.next()) sb.append(sb.length() > 0 ? "\n" : "").append(rs.getString(1));
            return sb.toString();
        } catch (SQLException e) {
            return "";
        }
    }

    /** Names of the parameters of the procedure called by "name(...)", in order. */
    private static List<String> procedureColumns(Connection c, String call) throws SQLException {
        String[] parts = call.trim().split("[\\s(]", 2)[0].split("\\.");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].startsWith("\"") ? parts[i].replace("\"", "") : parts[i].toUpperCase(Locale.ROOT);
        }
        List<String> names = new ArrayList<>();
        try (ResultSet rs = c.getMetaData().getProcedureColumns(null, parts.length > 1 ? parts[parts.length - 2] : null,
                parts[parts.length - 1], null)) {
            while (rs.next()) {
                int t = rs.getInt("COLUMN_TYPE");
                if (t == DatabaseMetaData.procedureColumnIn || t == DatabaseMetaData.procedureColumnInOut
                        || t == DatabaseMetaData.procedureColumnOut) names.add(rs.getString("COLUMN_NAME"));
            }
        }
        return names;
    }

    /** One COL_GETRESULT per column, then COL_GETRESULTLIST. */
    private void columns(Stmt st, ResultSetMetaData md) throws SQLException, IOException {
        int n = md == null ? 0 : md.getColumnCount();
        int[] types = st.rs != null ? st.colTypes : Charsets.columnTypes(conn(), md);
        for (int i = 1; i <= n; i++) {
            int t = types[i - 1];
            w.op(17).u4(st.id).u2(i).u4(t).u4(Values.precision(t, md.getPrecision(i)))
                    .u4(md.getScale(i)).u1(md.isNullable(i) == ResultSetMetaData.columnNoNulls ? 0 : 1)
                    .str(md.getColumnLabel(i)).str(md.getTableName(i));
        }
        w.op(18).u4(st.id).u2(n);
    }

    private void execute(Stmt st, byte mode) throws SQLException, IOException {
        if (mode == 3 || mode == 4) return;
        if (st.isolation >= 0) {
            conn().setTransactionIsolation(st.isolation);
            w.op(33).u4(st.id).u8(0).u2(0);
            return;
        }
        closeCursor(st);
        lobs.free(st.id);
        lobs.owner = st.id;
        if (explain == 2) {
            w.op(33).u4(st.id).u8(0).u2(0);
            return;
        }
        CallableStatement cs = st.call ? (CallableStatement) st.ps : null;
        if (cs == null && !st.rows && mode == 1
                && lobs.begin(conn(), st.id, st.ps, st.prm, () -> (Long) run(st, () -> (long) st.ps.executeUpdate()), w)) return;
        List<Integer> outs = new ArrayList<>();
        for (Map.Entry<Integer, int[]> e : st.prm.entrySet()) {
            if (cs != null && (e.getValue()[1] == 2 || e.getValue()[1] == 4)) {
                outs.add(e.getKey());
                cs.registerOutParameter(e.getKey(), Values.jdbcType(e.getValue()[0]));
            }
        }
        Object result = run(st, () -> st.ps.execute() ? st.ps.getResultSet() : (Object) (long) st.ps.getUpdateCount());
        for (SQLWarning wn = st.ps.getWarnings(); wn != null; wn = wn.getNextWarning()) w.op(0).str(wn.getMessage());
        if (result instanceof ResultSet rs) {
            st.rs = rs;
            ResultSetMetaData md = rs.getMetaData();
            st.colTypes = Charsets.columnTypes(conn(), md);
            w.op(33).u4(st.id).u8(-1).u2(1);
            columns(st, md);
        } else {
            w.op(33).u4(st.id).u8((Long) result).u2(0);
        }
        Values.Src src = new Values.Src(null, cs);
        for (int no : outs) {
            int t = st.prm.get(no)[0];
            if (t == 0) t = st.prmTypes[no - 1];
            w.op(28).u4(st.id).u2(no);
            Values.write(w, src, no, t, lobs);
        }
    }

    /** Runs HSQLDB work in a worker thread, waiting at most the statement's query timeout. */
    private Object run(Stmt st, Callable<Object> work) throws SQLException {
        Future<Object> f = server.workers.submit(work);
        synchronized (this) { running = f; runningStmt = st; cancelled = false; }
        try {
            return st.timeout > 0 ? f.get(st.timeout, TimeUnit.SECONDS) : f.get();
        } catch (TimeoutException e) {
            stop(st, f);
            throw new SQLException("query timed out after " + st.timeout + " seconds", "HYT00", -1);
        } catch (CancellationException | InterruptedException e) {
            throw cancelledError();
        } catch (ExecutionException e) {
            if (isCancelled()) throw cancelledError();
            if (e.getCause() instanceof SQLException s) throw s;
            throw new SQLException(e.getCause().toString(), "HY000", e.getCause());
        } finally {
            synchronized (this) { running = null; runningStmt = null; }
        }
    }

    private synchronized boolean isCancelled() { return cancelled; }

    private static SQLException cancelledError() { return new SQLException("statement cancelled", "HY008", -2); }

    /** CMO_CANCEL from another socket: stops stmtId (0: any) if it is running. */
    synchronized void cancel(int stmtId) {
        if (running != null && (stmtId == 0 || runningStmt.id == stmtId)) {
            cancelled = true;
            stop(runningStmt, running);
        }
    }

    private static void stop(Stmt st, Future<?> f) {
        try { st.ps.cancel(); } catch (SQLException e) { /* the interrupt below still applies */ }
        f.cancel(true);
    }

    private void fetch(Stmt st, short rsId, int max) throws SQLException, IOException {
        if (st.rs == null) return;
        if (!st.begun) {
            st.begun = true;
            w.op(37).u4(st.id).u2(rsId);
            st.hasRow = st.rs.next();
        }
        Values.Src src = new Values.Src(st.rs, null);
        lobs.owner = st.id;
        for (int n = 0; n < max && st.hasRow; n++) {
            w.op(38);
            for (int i = 0; i < st.colTypes.length; i++) Values.write(w, src, i + 1, st.colTypes[i], lobs);
            st.hasRow = st.rs.next();
        }
        if (!st.hasRow) {
            w.op(40).u4(st.id).u2(rsId);
            closeCursor(st);
        }
    }

    private static void closeCursor(Stmt st) {
        if (st.rs == null) return;
        try { st.rs.close(); } catch (SQLException e) { /* closing anyway */ }
        st.rs = null;
        st.begun = st.hasRow = false;
    }

    private static void close(Stmt st) {
        closeCursor(st);
        if (st.ps == null) return;
        try { st.ps.close(); } catch (SQLException e) { /* closing anyway */ }
    }

    private void drop(Stmt st) {
        close(st);
        stmts.remove(st.id);
    }
}
