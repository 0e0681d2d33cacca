package Telvirel.jdbc.driver;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

import org.junit.Test;

public class StatementTest extends StandInTestBase
{
    @Test
    public void executeUpdateReturnsTheRowCounts() throws Exception
    {
        Connection sCon = connect();
        Statement sStmt = sCon.createStatement();
        assertEquals(0, sStmt.executeUpdate("create table t (i int, s varchar(10))"));
        // Counts are rows affected: three inserted, two updated (i = 2 and 3), one deleted, then 0
        // because row 1 is already gone.
        assertEquals(3, sStmt.executeUpdate("insert into t values (1, 'a'), (2, 'b'), (3, 'c')"));
        assertEquals(2, sStmt.executeUpdate("update t set s = 'x' where i > 1"));
        assertEquals(1, sStmt.executeUpdate("delete from t where i = 1"));
        assertEquals(0, sStmt.executeUpdate("delete from t where i = 1"));
        sCon.close();
    }

    @Test
    public void executeGivesAResultOrACount() throws Exception
    {
        Connection sCon = connect();
        Statement sStmt = sCon.createStatement();
        // execute returns false for anything without a result set; after the insert the update
        // count is 1 and there is no result set.
        assertFalse(sStmt.execute("create table t (i int)"));
        assertFalse(sStmt.execute("insert into t values (7)"));
        assertNull(sStmt.getResultSet());
        assertEquals(1, sStmt.getUpdateCount());

        // For a query, execute returns true and the update count is -1; getMoreResults then
        // reports no further result, leaving a null result set and -1.
        assertTrue(sStmt.execute("select i from t"));
        assertEquals(-1, sStmt.getUpdateCount());
        ResultSet sRs = sStmt.getResultSet();
        assertTrue(sRs.next());
        assertEquals(7, sRs.getInt(1));
        assertFalse(sStmt.getMoreResults());
        assertNull(sStmt.getResultSet());
        assertEquals(-1, sStmt.getUpdateCount());
        sCon.close();
    }

    @Test
    public void executeQueryAndExecuteUpdateRefuseTheOtherKind() throws Exception
    {
        Connection sCon = connect();
        Statement sStmt = sCon.createStatement();
        sStmt.execute("create table t (i int)");
        try
        {
            // An insert through executeQuery is refused with code 3 and a select through
            // executeUpdate with code 4, but the later count of 1 shows the insert was run all the
            // same.
            sStmt.executeQuery("insert into t values (1)");
            fail();
        }
        catch (SQLException e)
        {
            assertCode(3, e);
        }
        try
        {
            sStmt.executeUpdate("select i from t");
            fail();
        }
        catch (SQLException e)
        {
            assertCode(4, e);
        }
        // the insert of the refused executeQuery ran all the same
        ResultSet sRs = sStmt.executeQuery("select count(*) from t");
        sRs.next();
        assertEquals(1, sRs.getInt(1));
        sCon.close();
    }

    @Test
    public void serverMessagesBecomeTheStatementsWarnings() throws Exception
    {
        Connection sCon = connect();
        run(sCon, "create table t (name varchar(10))", "insert into t values ('apple')");
        Statement sStmt = sCon.createStatement();
        // Casting 'apple' to varchar(1) gives 'a', plus a right-truncation message that the
        // statement reports as a warning with SQLState 01000.
        ResultSet sRs = sStmt.executeQuery("select cast(name as varchar(1)) from t");
        assertTrue(sRs.next());
        assertEquals("a", sRs.getString(1));
        SQLWarning sWarning = sStmt.getWarnings();
        assertNotNull(sWarning);
        assertTrue(sWarning.getMessage(), sWarning.getMessage().contains("string data, right truncation"));
        assertEquals("01000", sWarning.getSQLState());
        sStmt.clearWarnings();
        assertNull(sStmt.getWarnings());
        // The truncating query is followed by a clean one and no warning is left, so each
        // execution resets the warnings.
        sStmt.executeQuery("select cast(name as varchar(1)) from t");
        sStmt.executeQuery("select name from t");
        assertNull(sStmt.getWarnings());
        sCon.close();
    }

    @Test
    public void aClosedStatementIsRefused() throws Exception
    {
        Connection sCon = connect();
        Statement sStmt = sCon.createStatement();
        ResultSet sRs = sStmt.executeQuery("select 1 from information_schema.system_users");
        // Closing the statement closes its result set; a second close is allowed, while executing
        // again fails with code 1.
        sStmt.close();
        assertTrue(sStmt.isClosed());
        assertTrue(sRs.isClosed());
        sStmt.close();
        try
        {
            sStmt.executeQuery("select 1 from information_schema.system_users");
            fail();
        }
        catch (SQLException e)
        {
            assertCode(1, e);
        }
        // a statement outliving its connection closes without the server
        Statement sLeft = sCon.createStatement();
        sLeft.executeQuery("select 1 from information_schema.system_users");
        // The connection is closed first; closing the statement afterwards must still succeed and
        // mark it closed.
        sCon.close();
        sLeft.close();
        assertTrue(sLeft.isClosed());
    }

    @Test
    public void aStatementTheServerRejectsGivesItsError() throws Exception
    {
        Connection sCon = connect();
        Statement sStmt = sCon.createStatement();
        try
        {
            // The server's error reaches the caller with the table name in its message and a
            // nonzero vendor code, and the statement stays usable.
            sStmt.executeQuery("select * from no_such_table");
            fail();
        }
        catch (SQLException e)
        {
            assertTrue(e.getMessage(), e.getMessage().toUpperCase().contains("NO_SUCH_TABLE"));
            assertTrue(e.getErrorCode() != 0);
        }
        // the session goes on
        assertEquals(0, sStmt.executeUpdate("create table t (i int)"));
        sCon.close();
    }
}
