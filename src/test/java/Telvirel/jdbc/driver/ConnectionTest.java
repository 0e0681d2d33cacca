package Telvirel.jdbc.driver;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

public class ConnectionTest extends StandInTestBase
{
    @Test
    public void connectsWithUrlAndPropertiesAndCloses() throws Exception
    {
        // User and password come from properties instead of getConnection arguments.
        Connection sCon = connect(props("user", "SYS", "password", "manager"));
        assertFalse(sCon.isClosed());
        assertEquals(db, sCon.getCatalog());
        // getUser belongs to the driver's own connection class, hence the cast.
        assertEquals("SYS", ((ABConnection)sCon).getUser());
        sCon.close();
        assertTrue(sCon.isClosed());
        // the session is gone: the channel was closed with it
        try
        {
            sCon.createStatement();
            fail();
        }
        catch (SQLException e)
        {
            assertCode(2, e);
        }
    }

    @Test
    public void wrongPasswordGivesTheServersError()
    {
        try
        {
            DriverManager.getConnection(url(), "SYS", "wrong");
            fail();
        }
        catch (SQLException e)
        {
            // The message is passed as the assertion message, so a failure shows what the server
            // said.
            assertTrue(e.getMessage(), e.getMessage().toLowerCase().contains("invalid authorization"));
            assertTrue(e.getErrorCode() != 0);
        }
    }

    @Test
    public void portBelow1024IsRefused()
    {
        try
        {
            // Port 1000 is below 1024 and must be rejected with code 84.
            DriverManager.getConnection("jdbc:Telvirel://localhost:1000/" + db, "SYS", "manager");
            fail();
        }
        catch (SQLException e)
        {
            assertCode(84, e);
        }
    }

    @Test
    public void portAndDatabasePropertiesAreHonoured() throws Exception
    {
        // The URL names neither port nor database; both come from the port and database
        // properties.
        Connection sCon = DriverManager.getConnection("jdbc:Telvirel://localhost",
            props("port", "" + server.getPort(), "database", "propdb",
                  "user", "SYS", "password", "manager"));
        assertEquals("propdb", sCon.getCatalog());
        run(sCon, "create table p (i int)");
        sCon.close();
        // the same in-memory database is found again through the URL
        db = "propdb";
        // The insert into p succeeds only if the table created through the first connection is
        // still there.
        Connection sAgain = connect();
        run(sAgain, "insert into p values (1)");
        sAgain.close();
    }

    @Test
    public void autoCommitOffRollsBackOnClose() throws Exception
    {
        Connection sSetup = connect();
        run(sSetup, "create table t (i int)");
        // With auto_commit off, the insert below is left uncommitted. Closing discards it, so the
        // setup connection counts 0 rows.
        Connection sCon = connect(props("user", "SYS", "password", "manager", "auto_commit", "off"));
        assertFalse(sCon.getAutoCommit());
        run(sCon, "insert into t values (1)");
        sCon.close();
        ResultSet sRs = sSetup.createStatement().executeQuery("select count(*) from t");
        assertTrue(sRs.next());
        assertEquals(0, sRs.getInt(1));
        sSetup.close();
    }

    @Test
    public void loginTimeoutEndsAConnectThatGetsNoAnswer() throws Exception
    {
        // Port 0 lets the system choose a free port. The thread accepts one connection but never
        // answers, sleeping 10 seconds.
        ServerSocket sSilent = new ServerSocket(0);
        Thread sAcceptor = new Thread(() -> {
            try (Socket sPeer = sSilent.accept())
            {
                Thread.sleep(10000);
            }
            catch (Exception e)
            {
                // the test is over
            }
        });
        sAcceptor.start();
        long sStart = System.currentTimeMillis();
        try
        {
            // logintimeout is 1, so the connect must fail with code 25 well within the 5000 ms
            // bound and long before the 10-second sleep ends.
            DriverManager.getConnection("jdbc:Telvirel://localhost:" + sSilent.getLocalPort() + "/x",
                props("user", "SYS", "password", "manager", "logintimeout", "1"));
            fail();
        }
        catch (SQLException e)
        {
            assertCode(25, e);
            assertTrue(System.currentTimeMillis() - sStart < 5000);
        }
        finally
        {
            // Closing the socket and interrupting the thread ends the acceptor whether or not it
            // has accepted a connection.
            sSilent.close();
            sAcceptor.interrupt();
        }
    }

    @Test
    public void optionsOfTheConnection() throws Exception
    {
        Connection sCon = connect();
        // nativeSQL turns the call escape into execute p(?) and strips the braces from the
        // function form.
        assertEquals("execute p(?)", sCon.nativeSQL("{call p(?)}"));
        assertEquals("? = call f(?)", sCon.nativeSQL("{? = call f(?)}"));
        sCon.setCatalog("other");
        assertEquals("other", sCon.getCatalog());
        try
        {
            // Read-only true is refused with code 107, while false is accepted below.
            sCon.setReadOnly(true);
            fail();
        }
        catch (SQLException e)
        {
            assertCode(107, e);
        }
        sCon.setReadOnly(false);
        try
        {
            // CLOSE_CURSORS_AT_COMMIT holdability is refused with code 30.
            sCon.setHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT);
            fail();
        }
        catch (SQLException e)
        {
            assertCode(30, e);
        }
        assertNull(sCon.getWarnings());
        sCon.clearWarnings();
        sCon.close();
    }

    @Test
    public void toggleAddsThePrefixToErrors() throws Exception
    {
        Connection sCon = connect();
        try
        {
            ex.toggle();
            sCon.setReadOnly(true);
            fail();
        }
        catch (SQLException e)
        {
            assertTrue(e.getMessage().startsWith(ex.errPrefix));
        }
        finally
        {
            ex.toggle();
            sCon.close();
        }
    }

    @Test
    public void versionPrintsTheDriverIdentification() throws Exception
    {
        java.io.ByteArrayOutputStream sOut = new java.io.ByteArrayOutputStream();
        java.io.PrintStream sOld = System.out;
        // System.out goes to a buffer so the text printed by main can be checked. The finally
        // block restores it even if main throws.
        System.setOut(new java.io.PrintStream(sOut));
        try
        {
            version.main(new String[0]);
        }
        finally
        {
            System.setOut(sOld);
        }
        assertTrue(sOut.toString().contains("Telvirel Ver = " + version.pkgVersion));
    }
}
