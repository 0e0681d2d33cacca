// This is a stand-in for the Telvirel database server, for tests and the README example;
// it hands SQL to in-memory HSQLDB.
package telvirel.standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Listens on a TCP port and serves each socket with a {@link Session}. */
public final class StandInServer {
    static final String VERSION = "Telvirel stand-in 1.0 (HSQLDB 2.7.4)";

    private final int requestedPort;
    private Charset dbCharset = StandardCharsets.UTF_8;
    private Charset nCharset = StandardCharsets.UTF_8;
    private boolean nLiteral;
    private String password = "manager";

    private ServerSocket listener;
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private final Map<Integer, Session> bySessionId = new ConcurrentHashMap<>();
    private final Map<String, Connection> bootstraps = new ConcurrentHashMap<>();
    private final AtomicInteger sessionIds = new AtomicInteger();
    final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in worker");
        t.setDaemon(true);
        return t;
    });

    /** @param port the TCP port, 0 for a free one */
    public StandInServer(int port) { requestedPort = port; }

    public void setDbCharset(String name) { dbCharset = Charset.forName(name); }
    public void setNCharset(String name) { nCharset = Charset.forName(name); }
    public void setNLiteral(boolean on) { nLiteral = on; }
    /** The password of the admin user SYS of each database this server creates. */
    public void setPassword(String p) { password = p; }

    Charset dbCharset() { return dbCharset; }
    Charset nCharset() { return nCharset; }
    boolean nLiteral() { return nLiteral; }

    public synchronized void start() throws IOException {
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(requestedPort));
        Thread t = new Thread(this::acceptLoop, "stand-in listener " + getPort());
        t.setDaemon(true);
        t.start();
    }

    public int getPort() { return listener.getLocalPort(); }

    /** Closes the listening socket and every client socket; running statements are cancelled. */
    public synchronized void stop() {
        try { listener.close(); } catch (IOException e) { /* closing anyway */ }
        for (Session s : sessions) s.kill();
        workers.shutdownNow();
        for (Connection c : bootstraps.values()) {
            try { c.close(); } catch (SQLException e) { /* closing anyway */ }
        }
        bootstraps.clear();
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket s = listener.accept();
                Session session = new Session(this, s);
                sessions.add(session);
                Thread t = new Thread(session, "stand-in session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (listener.isClosed()) return;
            }
        }
    }

    void ended(Session s) { sessions.remove(s); }

    int register(Session s) {
        int id = sessionIds.incrementAndGet();
        bySessionId.put(id, s);
        return id;
    }

    void unregister(int id) { bySessionId.remove(id); }

    Session session(int id) { return bySessionId.get(id); }

    /** Opens a login connection; the first one for a database creates it with admin SYS. */
    Connection login(String db, String user, String pass) throws SQLException {
        String url = "jdbc:hsqldb:mem:" + db;
        synchronized (bootstraps) {
            if (!bootstraps.containsKey(db)) {
                Connection boot = DriverManager.getConnection(url, "SYS", password);
                // the catalog carries the database's name, as the driver's getCatalog() reports it
                if (!db.equals(boot.getCatalog()))
                    boot.createStatement().execute("ALTER CATALOG PUBLIC RENAME TO \"" + db.replace("\"", "\"\"") + "\"");
                bootstraps.put(db, Charsets.bootstrap(boot));
            }
        }
        return DriverManager.getConnection(url, user, pass);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) usage();
        StandInServer s = new StandInServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String a = args[i];
            String v = a.substring(a.indexOf('=') + 1);
            if (a.startsWith("--dbcharset=")) s.setDbCharset(v);
            else if (a.startsWith("--ncharset=")) s.setNCharset(v);
            else if (a.equals("--nliteral=on") || a.equals("--nliteral=off")) s.setNLiteral(v.equals("on"));
            else if (a.startsWith("--password=")) s.setPassword(v);
            else usage();
        }
        s.start();
        System.out.println("Telvirel stand-in listening on port " + s.getPort());
        Thread.currentThread().join();
    }

    private static void usage() {
        System.err.println("usage: StandInServer PORT [--dbcharset=NAME] [--ncharset=NAME] [--nliteral=on|off] [--password=P]");
        System.exit(2);
    }
}
