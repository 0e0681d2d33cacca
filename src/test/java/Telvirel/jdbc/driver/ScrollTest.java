package Telvirel.jdbc.driver;

import static org.junit.Assert.*;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

public class ScrollTest extends StandInTestBase
{
    /** a table of 25 rows, i = 1..25 */
    private Connection table() throws SQLException
    {
        Connection sCon = connect();
        // Unnesting sequence_array(1, 25, 1) gives the rows 1 to 25 in steps of 1; the caller owns
        // the returned connection and closes it.
        run(sCon, "create table t (i int)",
            "insert into t select * from unnest(sequence_array(1, 25, 1))");
        return sCon;
    }

    private static Statement scrollable(Connection aCon) throws SQLException
    {
        Statement sStmt = aCon.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        // Fetch size 10 splits the 25 rows into blocks of 10, 10 and 5, so absolute(12) lands in
        // the second block and relative(20) from row 1 lands on row 21 in the third.
        sStmt.setFetchSize(10);
        return sStmt;
    }

    @Test
    public void scrollInsensitiveMovesOverSeveralFetchBlocks() throws Exception
    {
        Connection sCon = table();
        ResultSet sRs = scrollable(sCon).executeQuery("select i from t order by i");
        assertTrue(sRs.isBeforeFirst());
        // Row 12 sits in the second fetch block, and getRow must still give 12, its position in
        // the whole result.
        assertTrue(sRs.absolute(12));
        assertEquals(12, sRs.getInt(1));
        assertEquals(12, sRs.getRow());
        // Negative positions count from the end: -1 is row 25 and -25 is row 1.
        assertTrue(sRs.absolute(-1));
        assertEquals(25, sRs.getInt(1));
        assertTrue(sRs.isLast());
        assertTrue(sRs.absolute(-25));
        assertEquals(1, sRs.getInt(1));
        assertTrue(sRs.isFirst());
        // From row 1, relative(20) moves to row 21 in the third block; previous then steps back
        // across the border to row 20 in the second block.
        assertTrue(sRs.relative(20));
        assertEquals(21, sRs.getInt(1));
        assertTrue(sRs.previous());
        assertEquals(20, sRs.getInt(1));
        assertTrue(sRs.last());
        assertEquals(25, sRs.getInt(1));
        assertTrue(sRs.first());
        assertEquals(1, sRs.getInt(1));
        assertTrue(sRs.next());
        assertEquals(2, sRs.getInt(1));
        sRs.afterLast();
        assertTrue(sRs.isAfterLast());
        assertTrue(sRs.previous());
        assertEquals(25, sRs.getInt(1));
        sRs.beforeFirst();
        assertTrue(sRs.isBeforeFirst());
        // Past the end, absolute returns false rather than throwing; in
        // scrollableSetHoldsAtMostMaxRows a position past a max-rows limit raises code 100
        // instead.
        assertFalse(sRs.absolute(26));
        int sCount = 0;
        // absolute(26) left the cursor after the last row, so beforeFirst is needed before the
        // full pass that checks each value in order.
        sRs.beforeFirst();
        while (sRs.next())
        {
            assertEquals(++sCount, sRs.getInt(1));
        }
        assertEquals(25, sCount);
        sCon.close();
    }

    @Test
    public void forwardOnlyRefusesMoves() throws Exception
    {
        Connection sCon = table();
        // A plain createStatement gives a forward-only result set; one next() puts the cursor on
        // row 1 before the moves are tried.
        ResultSet sRs = sCon.createStatement().executeQuery("select i from t");
        sRs.next();
        // The names serve only as fail messages; index i picks the move in the switch, so the
        // array and the cases must keep the same order.
        String[] sMoves = { "absolute", "relative", "first", "last", "previous", "beforeFirst", "afterLast" };
        for (int i = 0; i < sMoves.length; i++)
        {
            try
            {
                switch (i)
                {
                    case 0: sRs.absolute(1); break;
                    case 1: sRs.relative(1); break;
                    case 2: sRs.first(); break;
                    case 3: sRs.last(); break;
                    case 4: sRs.previous(); break;
                    case 5: sRs.beforeFirst(); break;
                    default: sRs.afterLast(); break;
                }
                fail(sMoves[i]);
            }
            catch (SQLException e)
            {
                // Each refused move must raise the driver's code 103; a move that returns normally
                // reaches fail with its name.
                assertCode(103, e);
            }
        }
        try
        {
            // Reverse fetching is refused on a forward-only result set with the same code.
            sRs.setFetchDirection(ResultSet.FETCH_REVERSE);
            fail();
        }
        catch (SQLException e)
        {
            assertCode(103, e);
        }
        sCon.close();
    }

    @Test
    public void scrollableSetHoldsAtMostMaxRows() throws Exception
    {
        Connection sCon = table();
        Statement sScroll = scrollable(sCon);
        // With max rows 7 the scrollable set holds rows 1 to 7 only, so last, afterLast plus
        // previous, and absolute(-1) all land on 7.
        sScroll.setMaxRows(7);
        ResultSet sRs = sScroll.executeQuery("select i from t order by i");
        assertTrue(sRs.last());
        assertEquals(7, sRs.getInt(1));
        sRs.afterLast();
        assertTrue(sRs.previous());
        assertEquals(7, sRs.getInt(1));
        assertTrue(sRs.absolute(-1));
        assertEquals(7, sRs.getInt(1));
        try
        {
            // Row 8 exists in the table but not in the limited set, and here absolute throws code
            // 100 rather than returning false.
            sRs.absolute(8);
            fail();
        }
        catch (SQLException e)
        {
            assertCode(100, e);
        }
        sCon.close();
    }

    @Test
    public void maxRowsFetchSizeAndDirection() throws Exception
    {
        Connection sCon = table();
        Statement sStmt = sCon.createStatement();
        // Max rows 5 with fetch size 2 means blocks of 2, 2 and 1; the loop must stop at 5 rows,
        // and the result set takes the statement's fetch size.
        sStmt.setMaxRows(5);
        sStmt.setFetchSize(2);
        assertEquals(2, sStmt.getFetchSize());
        ResultSet sRs = sStmt.executeQuery("select i from t order by i");
        assertEquals(2, sRs.getFetchSize());
        int sCount = 0;
        while (sRs.next())
        {
            sCount++;
        }
        assertEquals(5, sCount);
        try
        {
            // Reverse fetch direction is refused on the statement itself too, with code 103.
            sStmt.setFetchDirection(ResultSet.FETCH_REVERSE);
            fail();
        }
        catch (SQLException e)
        {
            assertCode(103, e);
        }
        // A fetch size of 0 falls back to cmp.DEFAULT_FETCH_SIZE rather than staying 0.
        sStmt.setFetchSize(0);
        assertEquals(cmp.DEFAULT_FETCH_SIZE, sStmt.getFetchSize());
        sCon.close();
    }

    @Test
    public void statementBatchGivesEachCount() throws Exception
    {
        Connection sCon = table();
        Statement sStmt = sCon.createStatement();
        sStmt.addBatch("create table b (i int)");
        sStmt.addBatch("insert into b select i from t where i <= 3");
        sStmt.addBatch("update t set i = i + 100 where i > 20");
        // Counts come in batch order: the create gives 0, the insert copies rows 1 to 3 (3), and
        // the update touches rows 21 to 25 (5).
        assertArrayEquals(new int[] {0, 3, 5}, sStmt.executeBatch());
        sStmt.addBatch("insert into b values (9)");
        // clearBatch drops the queued insert, so the next executeBatch runs nothing and returns an
        // empty array.
        sStmt.clearBatch();
        assertEquals(0, sStmt.executeBatch().length);

        sStmt.addBatch("insert into b values (10)");
        sStmt.addBatch("insert into no_such_table values (1)");
        sStmt.addBatch("insert into b values (11)");
        try
        {
            // The second command fails; the exception's counts hold just the 1 of the first
            // insert, with no entry for the failing command or the one after it.
            sStmt.executeBatch();
            fail();
        }
        catch (BatchUpdateException e)
        {
            assertArrayEquals(new int[] {1}, e.getUpdateCounts());
        }
        // A batch holding a query is refused with code 5.
        sStmt.addBatch("select * from b");
        try
        {
            sStmt.executeBatch();
            fail();
        }
        catch (SQLException e)
        {
            assertCode(5, e);
        }
        sCon.close();
    }

    @Test
    public void explainPlanOnAndOnly() throws Exception
    {
        Connection sCon = table();
        ABConnection sAB = (ABConnection)sCon;
        // With explain plan on, the query still runs, and its plan text, naming PUBLIC.T, is kept
        // on the statement and equals the one on its result set.
        sAB.setExplainPlan(true);
        ABStatement sStmt = (ABStatement)sCon.createStatement();
        ResultSet sRs = sStmt.executeQuery("select i from t where i = 3");
        assertTrue(sRs.next());
        assertTrue(sStmt.getExplainPlan(), sStmt.getExplainPlan().contains("PUBLIC.T"));
        assertEquals(sStmt.getExplainPlan(), ((ABResultSet)sRs).getExplainPlan());

        // EXPLAIN_PLAN_ONLY yields a plan without running the statement: the insert of 99 gives a
        // plan mentioning INSERT, and once plans are off the count shows no row 99 was added.
        sAB.setExplainPlan(ABConnection.EXPLAIN_PLAN_ONLY);
        sStmt.executeUpdate("insert into t values (99)");
        assertTrue(sStmt.getExplainPlan().toUpperCase().contains("INSERT"));
        sAB.setExplainPlan(ABConnection.EXPLAIN_PLAN_OFF);
        sRs = sStmt.executeQuery("select count(*) from t where i = 99");
        sRs.next();
        assertEquals(0, sRs.getInt(1));
        try
        {
            // A level outside the known constants throws IllegalArgumentException, not
            // SQLException.
            sAB.setExplainPlan(3);
            fail();
        }
        catch (IllegalArgumentException e)
        {
            // out of range
        }
        sCon.close();
    }

    /** a join long enough to run until something stops it */
    private static final String LONG_QUERY = "select count(*) from big a, big b, big c";

    private Connection bigTable() throws SQLException
    {
        Connection sCon = connect();
        // With 3000 rows, the three-way cross join in LONG_QUERY covers 3000^3 = 27 billion
        // combinations.
        run(sCon, "create table big (i int)",
            "insert into big select * from unnest(sequence_array(1, 3000, 1))");
        return sCon;
    }

    @Test
    public void queryTimeoutEndsALongStatement() throws Exception
    {
        Connection sCon = bigTable();
        Statement sStmt = sCon.createStatement();
        // The timeout is one second, and the elapsed time must be at least 900 ms and under 5 s,
        // so the statement is stopped near the limit: not at once, and not after running to the
        // end.
        sStmt.setQueryTimeout(1);
        long sStart = System.currentTimeMillis();
        try
        {
            sStmt.executeQuery(LONG_QUERY);
            fail();
        }
        catch (SQLException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("timed out"));
        }
        long sTook = System.currentTimeMillis() - sStart;
        assertTrue("took " + sTook, sTook >= 900 && sTook < 5000);
        // the session goes on
        sStmt.setQueryTimeout(0);
        assertEquals(0, sStmt.executeUpdate("create table after_timeout (i int)"));
        sCon.close();
    }

    @Test
    public void cancelFromAnotherThreadEndsTheStatement() throws Exception
    {
        Connection sCon = bigTable();
        final Statement sStmt = sCon.createStatement();
        // A cancel while nothing is running must not throw.
        sStmt.cancel();
        final SQLException[] sError = new SQLException[1];
        Thread sRunner = new Thread(() -> {
            try
            {
                sStmt.executeQuery(LONG_QUERY);
            }
            catch (SQLException e)
            {
                sError[0] = e;
            }
        });
        sRunner.start();
        // The pause gives the runner time to start the query before this thread cancels it.
        Thread.sleep(500);
        sStmt.cancel();
        // The runner must end within 5 s of the cancel, holding an SQLException whose message says
        // cancelled; the statement then still runs an update.
        sRunner.join(5000);
        assertFalse(sRunner.isAlive());
        assertNotNull(sError[0]);
        assertTrue(sError[0].getMessage(), sError[0].getMessage().contains("cancelled"));
        assertEquals(0, sStmt.executeUpdate("create table after_cancel (i int)"));
        sCon.close();
    }
}
