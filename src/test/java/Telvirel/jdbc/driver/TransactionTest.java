/*
 * Checks commit, rollback and the autocommit switch by counting the rows of t both from the
 * changing connection and from a second connection on the same database.
 */
package Telvirel.jdbc.driver;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

public class TransactionTest extends StandInTestBase
{
    private static int count(Connection aCon) throws Exception
    {
        ResultSet sRs = aCon.createStatement().executeQuery("select count(*) from t");
        sRs.next();
        return sRs.getInt(1);
    }

    @Test
    public void commitKeepsAndRollbackUndoes() throws Exception
    {
        Connection sCon = connect();
        Connection sOther = connect();
        run(sCon, "create table t (i int)");
        sCon.setAutoCommit(false);
        assertFalse(sCon.getAutoCommit());
        run(sCon, "insert into t values (1)");
        sCon.commit();
        // Row 1 was committed and row 2 rolled back, so both connections count 1.
        run(sCon, "insert into t values (2)");
        sCon.rollback();
        assertEquals(1, count(sCon));
        assertEquals(1, count(sOther));
        // With autocommit back on, row 3 commits at once and the rollback has nothing to undo, so
        // the other connection counts 2.
        sCon.setAutoCommit(true);
        run(sCon, "insert into t values (3)");
        sCon.rollback();
        assertEquals(2, count(sOther));
        sCon.close();
        sOther.close();
    }
}
