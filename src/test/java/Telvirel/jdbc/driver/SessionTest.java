/*
 * Checks the session-level behaviour of the driver's connections: savepoints, transaction
 * isolation, the isolation_level login property, user switching with setConnect, and pooled
 * connection handles. Tests build a table t and read it back through values(), which joins the
 * ordered values of i into one string. So "12" means rows 1 and 2, and an empty string means no
 * rows.
 */
package Telvirel.jdbc.driver;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;

import org.junit.Test;

public class SessionTest extends StandInTestBase
{
    private static String values(Connection aCon) throws SQLException
    {
        ResultSet sRs = aCon.createStatement().executeQuery("select i from t order by i");
        StringBuilder sOut = new StringBuilder();
        while (sRs.next())
        {
            sOut.append(sRs.getInt(1));
        }
        return sOut.toString();
    }

    @Test
    public void rollbackToASavepointUndoesOnlyTheWorkAfterIt() throws Exception
    {
        Connection sCon = connect();
        run(sCon, "create table t (i int)");
        sCon.setAutoCommit(false);
        run(sCon, "insert into t values (1)");
        // The unnamed savepoint follows row 1 and the named one follows row 2; rolling back to the
        // named one removes row 3 only, and rolling back to the first then removes row 2.
        Savepoint sFirst = sCon.setSavepoint();
        run(sCon, "insert into t values (2)");
        Savepoint sNamed = sCon.setSavepoint("after_two");
        run(sCon, "insert into t values (3)");
        sCon.rollback(sNamed);
        assertEquals("12", values(sCon));
        sCon.rollback(sFirst);
        assertEquals("1", values(sCon));
        // Releasing sFirst and committing keeps row 1; a later rollback to sFirst must then fail
        // on the server with a nonzero error code.
        sCon.releaseSavepoint(sFirst);
        sCon.commit();

        assertEquals("after_two", sNamed.getSavepointName());
        assertTrue(sFirst.getSavepointId() > 0);
        try
        {
            // A named savepoint has no id (code 7) and an unnamed one has no name (code 8); the
            // Savepoint objects still answer after the commit.
            sNamed.getSavepointId();
            fail();
        }
        catch (SQLException e)
        {
            assertCode(7, e);
        }
        try
        {
            sFirst.getSavepointName();
            fail();
        }
        catch (SQLException e)
        {
            assertCode(8, e);
        }
        // a released savepoint is gone on the server
        try
        {
            sCon.rollback(sFirst);
            fail();
        }
        catch (SQLException e)
        {
            assertTrue(e.getErrorCode() != 0);
        }
        sCon.close();
    }

    @Test
    public void isolationLevels() throws Exception
    {
        Connection sCon = connect();
        // A new connection starts at READ_COMMITTED; the server function confirms that
        // SERIALIZABLE reached the session, not just the driver's own field.
        assertEquals(Connection.TRANSACTION_READ_COMMITTED, sCon.getTransactionIsolation());
        sCon.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        assertEquals(Connection.TRANSACTION_SERIALIZABLE, sCon.getTransactionIsolation());
        ResultSet sRs = sCon.createStatement().executeQuery(
            "select session_isolation_level() from (values (0))");
        assertTrue(sRs.next());
        assertEquals("SERIALIZABLE", sRs.getString(1));
        // REPEATABLE_READ and READ_COMMITTED are accepted, and changing the isolation leaves
        // autocommit on.
        sCon.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
        sCon.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        assertTrue(sCon.getAutoCommit());
        try
        {
            // 99 is no JDBC isolation constant and is refused with code 107.
            sCon.setTransactionIsolation(99);
            fail();
        }
        catch (SQLException e)
        {
            assertCode(107, e);
        }
        sCon.close();
    }

    @Test
    public void refusedIsolationLeavesTheCommitMode() throws Exception
    {
        Connection sCon = connect();
        run(sCon, "create table t (i int)");
        try
        {
            // READ_UNCOMMITTED is refused with code 103, and autocommit must still be on. The
            // reconnect checks this: connect() reuses this test's database, so row 1 is there only
            // if the insert was committed.
            sCon.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            fail();
        }
        catch (SQLException e)
        {
            assertCode(103, e);
        }
        assertTrue(sCon.getAutoCommit());
        run(sCon, "insert into t values (1)");
        sCon.close();
        sCon = connect();
        assertEquals("1", values(sCon));
        sCon.close();
    }

    @Test
    public void isolationLevelProperty() throws Exception
    {
        // The property takes the numeric JDBC constant: 4 (REPEATABLE_READ) connects, a non-number
        // fails with code 10, and 1 (READ_UNCOMMITTED) fails with code 103, the same code the
        // setter gives.
        connect(props("user", "SYS", "password", "manager", "isolation_level", "4")).close();
        try
        {
            connect(props("user", "SYS", "password", "manager", "isolation_level", "abc"));
            fail();
        }
        catch (SQLException e)
        {
            assertCode(10, e);
        }
        try
        {
            connect(props("user", "SYS", "password", "manager", "isolation_level", "1"));
            fail();
        }
        catch (SQLException e)
        {
            assertCode(103, e);
        }
    }

    @Test
    public void setConnectGoesOnAsAnotherUser() throws Exception
    {
        Connection sCon = connect();
        run(sCon, "create user BOB password 'pw' admin", "create table t (i int)", "insert into t values (5)");
        ((ABConnection)sCon).setConnect("BOB", "pw");
        ResultSet sRs = sCon.createStatement().executeQuery("select current_user, i from t");
        assertTrue(sRs.next());
        assertEquals("BOB", sRs.getString(1));
        assertEquals(5, sRs.getInt(2));
        ((ABConnection)sCon).setConnect("SYS", "manager");
        sRs = sCon.createStatement().executeQuery("select current_user from t");
        assertTrue(sRs.next());
        assertEquals("SYS", sRs.getString(1));
        try
        {
            ((ABConnection)sCon).setConnect("BOB", "wrong");
            fail();
        }
        catch (SQLException e)
        {
            assertTrue(e.getMessage(), e.getMessage().toLowerCase().contains("invalid authorization"));
        }
        sCon.close();
    }

    @Test
    public void newLoginKeepsTheCommitMode() throws Exception
    {
        Connection sCon = connect();
        run(sCon, "create user BOB password 'pw' admin", "create table t (i int)");
        sCon.setAutoCommit(false);
        ((ABConnection)sCon).setConnect("BOB", "pw");
        run(sCon, "insert into t values (1)");
        sCon.rollback();
        assertEquals("", values(sCon));
        sCon.close();
    }

    @Test
    public void pooledConnectionHandsOutHandlesOfOneSession() throws Exception
    {
        ABConnection sPhysical = (ABConnection)connect();
        run(sPhysical, "create table t (i int)");
        // The pooled connection wraps one physical session; each getConnection hands out a handle,
        // and closing a handle fires connectionClosed, which sClosed counts.
        ABPooledConnection sPooled = new ABPooledConnection(sPhysical);
        final int[] sClosed = new int[1];
        sPooled.addConnectionEventListener(new ConnectionEventListener()
        {
            public void connectionClosed(ConnectionEvent aEvent)
            {
                sClosed[0]++;
            }

            public void connectionErrorOccurred(ConnectionEvent aEvent)
            {
            }
        });

        Connection sHandle = sPooled.getConnection();
        sHandle.setAutoCommit(false);
        run(sHandle, "insert into t values (1)");
        // The first handle is closed with its insert uncommitted, and the listener fires once; the
        // next handle on the same session sees no rows, so that insert did not outlast the
        // handle's close.
        sHandle.close();
        assertTrue(sHandle.isClosed());
        assertEquals(1, sClosed[0]);

        Connection sNext = sPooled.getConnection();
        assertFalse(sNext.isClosed());
        assertEquals("", values(sNext));
        run(sNext, "insert into t values (2)");
        sNext.commit();
        sNext.close();
        assertEquals(2, sClosed[0]);

        // Closing the pooled connection closes the physical one too, which is then refused with
        // code 2; a fresh connection sees the committed row 2.
        sPooled.close();
        try
        {
            sPhysical.createStatement().execute("select * from t");
            fail();
        }
        catch (SQLException e)
        {
            assertCode(2, e);
        }
        Connection sOther = connect();
        assertEquals("2", values(sOther));
        sOther.close();
    }
}
