/*
 * Drives the driver's failover over real sockets, using three kinds of endpoint: started
 * StandInServer instances that accept logins, Dropper threads that accept a connection and close
 * it at once, and ports from freePort with nothing listening. Most tests log in through open,
 * passing properties such as alternateservers (built by alternates), retry counts, loadbalance or
 * sessionfailover. They then use portOf to see which server the ABConnection ended up on. The
 * connect-time tests check the warning, log record, accept counts and error codes of one login.
 * The session tests stop the primary under an open Statement and check the callback events and the
 * code raised by the next execute.
 */
package Telvirel.jdbc.driver;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import telvirel.standin.StandInServer;

/** Failover across stand-in servers; the servers of one JVM share a database of the same name. */
public class FailOverTest extends StandInTestBase
{
    /**
     * Binds a socket to port 0 so the system picks an unused port, closes it and returns that
     * number. getLocalPort still reports the port after close, and nothing listens there
     * afterwards, so the tests use it as an address where a login finds no server.
     */
    static int freePort() throws IOException
    {
        ServerSocket sSocket = new ServerSocket(0);
        sSocket.close();
        return sSocket.getLocalPort();
    }

    /**
     * Builds a StandInServer with 0 and starts it. Callers read its port through getPort() and
     * stop it in a finally block.
     */
    static StandInServer started() throws IOException
    {
        StandInServer sServer = new StandInServer(0);
        sServer.start();
        return sServer;
    }

    /**
     * Formats the ports as the alternateservers value, e.g. alternates(5001, 5002) gives
     * "(localhost:5001, localhost:5002)".
     */
    static String alternates(int... aPorts)
    {
        List<String> sList = new ArrayList<>();
        for (int sPort : aPorts)
        {
            sList.add("localhost:" + sPort);
        }
        return "(" + String.join(", ", sList) + ")";
    }

    /**
     * The connection properties come from the key/value pairs through props. user and password are
     * set afterwards, so they replace any pair of those names.
     */
    Connection open(int aPort, String... aKeyValues) throws SQLException
    {
        Properties sProps = props(aKeyValues);
        sProps.setProperty("user", "SYS");
        sProps.setProperty("password", "manager");
        return DriverManager.getConnection("jdbc:Telvirel://localhost:" + aPort + "/" + db, sProps);
    }

    /**
     * Returns the SQLException of a login that must fail. If open succeeds, fail() throws an
     * AssertionError, so the return null is never reached.
     */
    SQLException openFails(int aPort, String... aKeyValues)
    {
        try
        {
            open(aPort, aKeyValues);
            fail();
            return null;
        }
        catch (SQLException e)
        {
            return e;
        }
    }

    /**
     * Works only for this driver's connections, because the cast throws ClassCastException for any
     * other Connection. The port is that of the server the connection uses now, which the failover
     * tests show changing.
     */
    static int portOf(Connection aCon)
    {
        return ((ABConnection) aCon).getCurrentServer().getPortNo();
    }

    /** Accepts sockets and closes them at once, so every login there loses its connection. */
    static class Dropper extends Thread
    {
        /**
         * The socket is bound in the field initializer, before the constructor body calls start(),
         * so the test can read getLocalPort() as soon as construction returns.
         */
        final ServerSocket mSocket = new ServerSocket(0);
        /**
         * Written by this thread and read or reset by the test thread, hence an AtomicInteger.
         */
        final AtomicInteger mAccepted = new AtomicInteger();

        Dropper() throws IOException
        {
            // As a daemon, the thread does not keep the JVM alive if a test ends without closing
            // the socket.
            setDaemon(true);
            start();
        }

        public void run()
        {
            try
            {
                // The loop ends only when accept throws, which happens once the test closes
                // mSocket in its finally block.
                while (true)
                {
                    Socket sSocket = mSocket.accept();
                    mAccepted.incrementAndGet();
                    sSocket.close();
                }
            }
            catch (IOException e)
            {
                // closed by the test
            }
        }
    }

    @Test
    public void connectTimeFailoverComesUpOnAnAlternate() throws Exception
    {
        StandInServer sThird = started();
        List<String> sLog = new ArrayList<>();
        // Collects the raw message of each record published to the driver's logger, so the test
        // can look for the failover notice.
        Handler sHandler = new Handler()
        {
            public void publish(LogRecord aRecord) { sLog.add(aRecord.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        Logger sLogger = Logger.getLogger("Telvirel.jdbc.driver");
        sLogger.addHandler(sHandler);
        try
        {
            // The primary port has no listener, so the login must move to one of the two
            // alternates and return a connection carrying a warning instead of throwing.
            Connection sCon = open(freePort(), "alternateservers", alternates(server.getPort(), sThird.getPort()));
            // The warning's SQLState is entry 123 of SQLStates.status, the same number the session
            // tests pass to assertCode.
            assertEquals(SQLStates.status[123], sCon.getWarnings().getSQLState());
            assertTrue(sLog.toString(), sLog.contains("Fail-Over Completed"));
            // Either alternate is accepted because the one chosen is not fixed. The create table
            // then shows the session works.
            assertTrue(Arrays.asList(server.getPort(), sThird.getPort()).contains(portOf(sCon)));
            run(sCon, "create table t (a int)");
            sCon.close();
        }
        finally
        {
            // Logger.getLogger returns the same logger for the whole JVM, so the handler is
            // removed to keep later tests' messages out of this list.
            sLogger.removeHandler(sHandler);
            sThird.stop();
        }
    }

    @Test
    public void retryCountDelayHealthCheckAndTheOriginalError() throws Exception
    {
        Dropper sPrimary = new Dropper();
        Dropper sAlternate = new Dropper();
        try
        {
            // Every login attempt reaches a socket there and is counted, and every one fails.
            String sAlt = alternates(sAlternate.mSocket.getLocalPort());
            int sPort = sPrimary.mSocket.getLocalPort();
            // count 2: each server of the available list is tried 2 + 2 times (the primary after
            // its own failed login); the failed servers are inside the 30 s health check window
            assertCode(24, openFails(sPort, "alternateservers", sAlt, "connectionretrycount", "2"));
            // getAndSet(0) reads the count and zeroes it, so the second open below is counted on
            // its own from zero.
            assertEquals(1 + 4, sPrimary.mAccepted.getAndSet(0));
            assertEquals(4, sAlternate.mAccepted.getAndSet(0));
            // count 0 and a delay of 1 s before each retry; health check 0: each is tried once more
            long sStart = System.currentTimeMillis();
            openFails(sPort, "alternateservers", sAlt, "connectionretrydelay", "1", "healthcheckduration", "0");
            // With a one-second delay before each retry, the 2000 ms bound expects at least two
            // delays to have passed.
            assertTrue(System.currentTimeMillis() - sStart >= 2000);
            assertEquals(1 + 2 + 1, sPrimary.mAccepted.get());
            assertEquals(2 + 1, sAlternate.mAccepted.get());
        }
        finally
        {
            // Closing the sockets makes accept throw, which ends both Dropper threads.
            sPrimary.mSocket.close();
            sAlternate.mSocket.close();
        }
        // every server refuses: the primary's error is raised
        int sDown = freePort();
        // Neither port has a listener, so every login is refused. The message must name the
        // primary's address as "localhost:<port>:", not the alternate's.
        SQLException sError = openFails(sDown, "alternateservers", alternates(freePort()));
        assertCode(23, sError);
        assertTrue(sError.getMessage(), sError.getMessage().contains("localhost:" + sDown + ":"));
    }

    @Test
    public void loadBalanceGoesToAnyListedServerPrimaryIncluded() throws Exception
    {
        StandInServer sPrimary = started();
        StandInServer sThird = started();
        try
        {
            // The primary belongs in the expected set: load balancing may pick it as well as
            // either alternate.
            Set<Integer> sAll = new HashSet<>(Arrays.asList(sPrimary.getPort(), server.getPort(), sThird.getPort()));
            Set<Integer> sSeen = new HashSet<>();
            // At most 100 logins are made, and the loop stops once all three ports are seen. If
            // one is never picked, the assertEquals below shows which is missing.
            for (int i = 0; i < 100 && sSeen.size() < 3; i++)
            {
                Connection sCon = open(sPrimary.getPort(), "loadbalance", "on",
                                       "alternateservers", alternates(server.getPort(), sThird.getPort()));
                sSeen.add(portOf(sCon));
                sCon.close();
                Thread.sleep(1);
            }
            assertEquals(sAll, sSeen);
        }
        finally
        {
            sPrimary.stop();
            sThird.stop();
        }
    }

    @Test
    public void sessionFailoverRaises123AndGoesOnAtTheAlternate() throws Exception
    {
        StandInServer sPrimary = started();
        try
        {
            // The upper-case key is honoured like the lower-case one in the other tests. The only
            // alternate is the inherited server, so after failover portOf must equal
            // server.getPort().
            Connection sCon = open(sPrimary.getPort(), "SESSIONFAILOVER", "on", "alternateservers", alternates(server.getPort()));
            List<Integer> sEvents = new ArrayList<>();
            Object sContext = new Object();
            ((ABConnection) sCon).registerFailOverCallback(new ABFailOverCallback()
            {
                // Checks that the driver passes back the same connection and the context given at
                // registration, records each event in order, and answers FO_GO so the failover
                // goes on.
                public int failOverCallback(ABConnection aCon, Object aContext, int aEvent)
                {
                    assertSame(sCon, aCon);
                    assertSame(sContext, aContext);
                    sEvents.add(aEvent);
                    return FO_GO;
                }
            }, sContext);
            Statement sStmt = sCon.createStatement();
            run(sCon, "create table t (a int)", "insert into t values (7)");
            sPrimary.stop();
            try
            {
                // The first execute after the stop fails with code 123 even though the failover
                // completes, as the events below show.
                sStmt.executeQuery("select a from t");
                fail();
            }
            catch (SQLException e)
            {
                assertCode(123, e);
            }
            assertEquals(Arrays.asList(ABFailOverCallback.FO_BEGIN, ABFailOverCallback.FO_COMPLETED), sEvents);
            assertEquals(server.getPort(), portOf(sCon));
            // The same Statement, created before the stop, runs again at the alternate and reads
            // the row inserted there through the primary.
            ResultSet sRs = sStmt.executeQuery("select a from t");
            assertTrue(sRs.next());
            assertEquals(7, sRs.getInt(1));
            sCon.close();
        }
        finally
        {
            // Also reached when an assertion fails before the stop inside the try.
            sPrimary.stop();
        }
    }

    @Test
    public void unregisteredCallbackFailsOverAsWithNone() throws Exception
    {
        StandInServer sPrimary = started();
        try
        {
            Connection sCon = open(sPrimary.getPort(), "sessionfailover", "on", "alternateservers", alternates(server.getPort()));
            // a callback still in force would quit the failover
            ((ABConnection) sCon).registerFailOverCallback((aCon, aContext, aEvent) -> ABFailOverCallback.FO_QUIT, null);
            ((ABConnection) sCon).unRegisterFailOverCallback();
            Statement sStmt = sCon.createStatement();
            sPrimary.stop();
            try
            {
                sStmt.execute("values 1");
                fail();
            }
            catch (SQLException e)
            {
                // Same code and target port as with a callback answering FO_GO, which shows that
                // unRegisterFailOverCallback removed the FO_QUIT callback.
                assertCode(123, e);
            }
            assertEquals(server.getPort(), portOf(sCon));
            sCon.close();
        }
        finally
        {
            sPrimary.stop();
        }
    }

    @Test
    public void sessionFailoverQuitOrOffLeavesTheCommunicationError() throws Exception
    {
        // Each round starts its own primary. In "quit" session failover is on, but the callback
        // answers FO_QUIT; in "off" it is off, so the callback is never called.
        for (String sMode : new String[] { "quit", "off" })
        {
            StandInServer sPrimary = started();
            try
            {
                Connection sCon = open(sPrimary.getPort(), "sessionfailover", sMode.equals("quit") ? "on" : "off",
                                       "alternateservers", alternates(server.getPort()));
                List<Integer> sEvents = new ArrayList<>();
                ((ABConnection) sCon).registerFailOverCallback(new ABFailOverCallback()
                {
                    public int failOverCallback(ABConnection aCon, Object aContext, int aEvent)
                    {
                        sEvents.add(aEvent);
                        return FO_QUIT;
                    }
                }, null);
                Statement sStmt = sCon.createStatement();
                sPrimary.stop();
                try
                {
                    sStmt.execute("values 1");
                    fail();
                }
                catch (SQLException e)
                {
                    // In both modes the execute raises code 24, not 123, and the connection stays
                    // on the primary's port.
                    assertCode(24, e);
                }
                // Quit mode sees exactly one callback, with event 0, before the failover stops;
                // off mode sees none.
                assertEquals(sMode.equals("quit") ? Arrays.asList(0) : Arrays.asList(), sEvents);
                assertEquals(sPrimary.getPort(), portOf(sCon));
            }
            finally
            {
                sPrimary.stop();
            }
        }
    }

    /** Run in a child JVM whose environment holds TELVIREL_PORT_NO. */
    public static class EnvClient
    {
        public static void main(String[] aArgs) throws Exception
        {
            // aArgs[0] is the database name and aArgs[1] a port with no listener. This URL has no
            // port, so the login reaches the port that TELVIREL_PORT_NO gives in the child's
            // environment.
            Connection sCon = DriverManager.getConnection("jdbc:Telvirel://localhost/" + aArgs[0], "SYS", "manager");
            System.out.println("port " + portOf(sCon));
            sCon.close();
            try
            {
                // This URL names its port, which must win over the environment and so fails. If it
                // succeeded, nothing would be printed and the parent's last assertion would fail.
                DriverManager.getConnection("jdbc:Telvirel://localhost:" + aArgs[1] + "/" + aArgs[0], "SYS", "manager");
            }
            catch (SQLException e)
            {
                System.out.println("explicit port " + e.getSQLState());
            }
        }
    }

    @Test
    public void portFromTheEnvironmentWhenNoPortIsGiven() throws Exception
    {
        // Runs EnvClient with the same Java and class path as the test. Only a new process can get
        // its own environment variable, because a running JVM cannot change its environment.
        ProcessBuilder sBuilder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), EnvClient.class.getName(), db, "" + freePort());
        sBuilder.environment().put("TELVIREL_PORT_NO", "" + server.getPort());
        // Merging stderr lets a stack trace from the child show up in the assertion messages.
        sBuilder.redirectErrorStream(true);
        Process sChild = sBuilder.start();
        // The output is read to its end before waitFor, so the child cannot block on a full pipe.
        String sOut = new String(sChild.getInputStream().readAllBytes());
        assertEquals(sOut, 0, sChild.waitFor());
        assertTrue(sOut, sOut.contains("port " + server.getPort()));
        // an explicit port property goes before the environment
        assertTrue(sOut, sOut.contains("explicit port " + SQLStates.status[23]));
    }
}
