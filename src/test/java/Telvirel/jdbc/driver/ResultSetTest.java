/*
 * Reads result sets through the driver: rows spread over fetch blocks, getters by index and by
 * case-insensitive name, conversions with range checks, NULL handling, metadata, and unknown
 * column names. TYPES_TABLE is the 13-column table this class shares with PreparedStatementTest.
 */
package Telvirel.jdbc.driver;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.Test;

public class ResultSetTest extends StandInTestBase
{
    /**
     * Columns 1 to 13 are i, sm, bi, nu, re, db, ch, vc, da, ts, bo, bn, vb. i is the primary key,
     * which is why its metadata reports columnNoNulls.
     */
    static final String TYPES_TABLE = "create table ty (i integer primary key, sm smallint, "
        + "bi bigint, nu numeric(10,2), re real, db double, ch char(4), vc varchar(20), "
        + "da date, ts timestamp, bo boolean, bn binary(3), vb varbinary(8))";

    @Test
    public void forwardOnlyReadsSeveralFetchBlocks() throws Exception
    {
        Connection sCon = connect();
        run(sCon, "create table t (i int)");
        PreparedStatement sIns = sCon.prepareStatement("insert into t values (?)");
        for (int i = 1; i <= 25; i++)
        {
            sIns.setInt(1, i);
            sIns.executeUpdate();
        }
        Statement sStmt = sCon.createStatement();
        // 25 rows with a fetch size of 10 need at least three fetches, so the rows must carry on
        // in order across block boundaries.
        sStmt.setFetchSize(10);
        ResultSet sRs = sStmt.executeQuery("select i from t order by i");
        int sExpected = 1;
        while (sRs.next())
        {
            assertEquals(sExpected++, sRs.getInt(1));
        }
        // sExpected ends one past the last value read, so 26 means all 25 rows came in order.
        assertEquals(26, sExpected);
        assertFalse(sRs.next());
        // a block that more rows follow ends its reply with the NULL of its last row
        sStmt.setFetchSize(5);
        // With blocks of 5, each of the 5 blocks ends on a row whose second column is NULL.
        sRs = sStmt.executeQuery("select i, cast(null as int) from t");
        for (int i = 0; i < 25; i++)
        {
            assertTrue(sRs.next());
        }
        assertFalse(sRs.next());
        sCon.close();
    }

    @Test
    public void gettersByIndexAndByName() throws Exception
    {
        Connection sCon = connect();
        run(sCon, TYPES_TABLE, "insert into ty values (1, 2, 3000000000, 12.34, 1.5, 2.25, "
            + "'ab', 'text', DATE '2020-01-31', TIMESTAMP '2020-01-31 10:20:30.123456', true, "
            + "X'0102FF', X'0A0B')");
        ResultSet sRs = sCon.createStatement().executeQuery("select * from ty");
        assertTrue(sRs.next());
        assertEquals(1, sRs.getInt(1));
        assertEquals(2, sRs.getShort("SM"));
        // Names match regardless of case, so "bi" finds column BI.
        assertEquals(3000000000L, sRs.getLong("bi"));
        assertEquals(new BigDecimal("12.34"), sRs.getBigDecimal("NU"));
        assertEquals(1.5f, sRs.getFloat("RE"), 0);
        assertEquals(2.25, sRs.getDouble(6), 0);
        // char(4) pads 'ab' to four characters.
        assertEquals("ab  ", sRs.getString("CH"));
        assertEquals("text", sRs.getString(8));
        assertEquals(java.sql.Date.valueOf("2020-01-31"), sRs.getDate("DA"));
        assertEquals(Timestamp.valueOf("2020-01-31 10:20:30.123456"), sRs.getTimestamp("TS"));
        assertTrue(sRs.getBoolean("BO"));
        assertArrayEquals(new byte[] {1, 2, (byte)0xFF}, sRs.getBytes("BN"));
        assertArrayEquals(new byte[] {10, 11}, sRs.getBytes("VB"));
        // getString on a binary column gives hex, and the non-null value leaves wasNull false.
        assertEquals("0102FF", sRs.getString("BN"));
        assertFalse(sRs.wasNull());
        assertFalse(sRs.next());
        sCon.close();
    }

    @Test
    public void conversionsAndNarrowing() throws Exception
    {
        Connection sCon = connect();
        run(sCon, "create table c (bi bigint, i int, s varchar(10))",
            "insert into c values (3000000000, 70000, ' 42 ')");
        ResultSet sRs = sCon.createStatement().executeQuery("select * from c");
        sRs.next();
        assertEquals("3000000000", sRs.getString(1));
        // The text " 42 " is trimmed before it is parsed as a number, for both getInt and
        // getBigDecimal.
        assertEquals(42, sRs.getInt(3));
        assertEquals(new BigDecimal("42"), sRs.getBigDecimal(3));
        try
        {
            // 3000000000 is above the int maximum 2147483647, so getInt raises code 35 instead of
            // wrapping.
            sRs.getInt(1);
            fail();
        }
        catch (SQLException e)
        {
            assertCode(35, e);
        }
        try
        {
            // 70000 is above the short maximum 32767, so getShort raises code 37.
            sRs.getShort(2);
            fail();
        }
        catch (SQLException e)
        {
            assertCode(37, e);
        }
        sCon.close();
    }

    @Test
    public void nullsAndWasNull() throws Exception
    {
        Connection sCon = connect();
        run(sCon, TYPES_TABLE, "insert into ty (i) values (1)");
        ResultSet sRs = sCon.createStatement().executeQuery("select * from ty");
        sRs.next();
        // Only i was inserted, so columns 2 to 13 are all NULL and wasNull is set after each
        // getObject.
        for (int i = 2; i <= 13; i++)
        {
            // a NULL BOOLEAN reads as FALSE
            assertEquals("column " + i, i == 11 ? Boolean.FALSE : null, sRs.getObject(i));
            assertTrue("column " + i, sRs.wasNull());
        }
        // getInt of a NULL returns 0, and only wasNull tells it apart from a stored 0.
        assertEquals(0, sRs.getInt(2));
        assertTrue(sRs.wasNull());
        assertNull(sRs.getString(8));
        sCon.close();
    }

    @Test
    public void metaDataDescribesTheColumns() throws Exception
    {
        Connection sCon = connect();
        run(sCon, TYPES_TABLE);
        ResultSet sRs = sCon.createStatement().executeQuery("select i, vc as label, nu, ts from ty");
        ResultSetMetaData sMeta = sRs.getMetaData();
        assertEquals(4, sMeta.getColumnCount());
        assertEquals("I", sMeta.getColumnName(1));
        assertEquals("LABEL", sMeta.getColumnLabel(2));
        assertEquals(Types.INTEGER, sMeta.getColumnType(1));
        assertEquals("VARCHAR", sMeta.getColumnTypeName(2));
        // Precision comes from the declarations: 20 for varchar(20), and 10 with scale 2 for
        // numeric(10,2).
        assertEquals(20, sMeta.getPrecision(2));
        assertEquals(Types.NUMERIC, sMeta.getColumnType(3));
        assertEquals(10, sMeta.getPrecision(3));
        assertEquals(2, sMeta.getScale(3));
        assertEquals(Types.TIMESTAMP, sMeta.getColumnType(4));
        assertEquals(ResultSetMetaData.columnNoNulls, sMeta.isNullable(1));
        assertEquals(ResultSetMetaData.columnNullable, sMeta.isNullable(2));
        assertEquals("TY", sMeta.getTableName(1));
        sCon.close();
    }

    @Test
    public void anUnknownColumnNameIsRefused() throws Exception
    {
        Connection sCon = connect();
        // A system table is queried, so no table has to be created, and the alias names the column
        // ONE.
        ResultSet sRs = sCon.createStatement().executeQuery("select 1 as one from information_schema.system_users");
        sRs.next();
        assertEquals(1, sRs.getInt("ONE"));
        try
        {
            sRs.getInt("two");
            fail();
        }
        catch (SQLException e)
        {
            // Code 21 is raised for a name the result set does not have.
            assertCode(21, e);
        }
        sCon.close();
    }
}
