/*
 * Exercises the driver's PreparedStatement parameters: every column type of
 * ResultSetTest.TYPES_TABLE bound and executed twice on one statement, setNull, timestamp
 * precision, metadata before execution, and clearParameters. Each value is read back through the
 * driver's own result sets.
 */
package Telvirel.jdbc.driver;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.Test;

public class PreparedStatementTest extends StandInTestBase
{
    /**
     * Binds all 13 parameters in TYPES_TABLE column order from one key. For key 1 that gives 1, 2,
     * 4000000001, 2.25, 1.5f, 1.25, "c1", aText, 2021-02-01, 2021-02-03 04:05:06.71, false, {1, 2,
     * 3} and {9, 1}. The date is built as "2021-02-0" + key, so only keys 1 to 9 give valid dates.
     */
    private static void bind(PreparedStatement aPs, int aKey, String aText) throws SQLException
    {
        aPs.setInt(1, aKey);
        aPs.setShort(2, (short)(aKey + 1));
        aPs.setLong(3, 4000000000L + aKey);
        aPs.setBigDecimal(4, new BigDecimal("1.25").add(BigDecimal.valueOf(aKey)));
        aPs.setFloat(5, 0.5f + aKey);
        aPs.setDouble(6, 0.25 + aKey);
        aPs.setString(7, "c" + aKey);
        aPs.setString(8, aText);
        aPs.setDate(9, java.sql.Date.valueOf("2021-02-0" + aKey));
        aPs.setTimestamp(10, Timestamp.valueOf("2021-02-03 04:05:06.7" + aKey));
        aPs.setBoolean(11, aKey % 2 == 0);
        aPs.setBytes(12, new byte[] {(byte)aKey, 2, 3});
        aPs.setObject(13, new byte[] {9, (byte)aKey});
    }

    @Test
    public void inParametersOfEveryTypeExecutedTwice() throws Exception
    {
        Connection sCon = connect();
        run(sCon, ResultSetTest.TYPES_TABLE);
        PreparedStatement sPs = sCon.prepareStatement("insert into ty values (?,?,?,?,?,?,?,?,?,?,?,?,?)");
        bind(sPs, 1, "first");
        assertEquals(1, sPs.executeUpdate());
        // Every parameter is rebound and the statement runs again, so the second row must carry
        // the new values and not the first ones.
        bind(sPs, 2, "second");
        assertEquals(1, sPs.executeUpdate());

        PreparedStatement sSel = sCon.prepareStatement("select * from ty where i = ? and vc = ?");
        for (int sKey = 1; sKey <= 2; sKey++)
        {
            sSel.setInt(1, sKey);
            sSel.setString(2, sKey == 1 ? "first" : "second");
            ResultSet sRs = sSel.executeQuery();
            assertTrue(sRs.next());
            assertEquals(sKey + 1, sRs.getShort(2));
            assertEquals(4000000000L + sKey, sRs.getLong(3));
            // BigDecimal.equals also compares scale, so the numeric(10,2) value must come back
            // with scale 2, as 2.25 has.
            assertEquals(new BigDecimal("1.25").add(BigDecimal.valueOf(sKey)), sRs.getBigDecimal(4));
            assertEquals(0.5f + sKey, sRs.getFloat(5), 0);
            assertEquals(0.25 + sKey, sRs.getDouble(6), 0);
            // char(4) pads "c1" with two spaces.
            assertEquals("c" + sKey + "  ", sRs.getString(7));
            assertEquals(java.sql.Date.valueOf("2021-02-0" + sKey), sRs.getDate(9));
            assertEquals(Timestamp.valueOf("2021-02-03 04:05:06.7" + sKey), sRs.getTimestamp(10));
            assertEquals(sKey % 2 == 0, sRs.getBoolean(11));
            assertArrayEquals(new byte[] {(byte)sKey, 2, 3}, sRs.getBytes(12));
            assertArrayEquals(new byte[] {9, (byte)sKey}, sRs.getBytes(13));
            assertFalse(sRs.next());
        }
        sCon.close();
    }

    @Test
    public void setNullBindsNull() throws Exception
    {
        Connection sCon = connect();
        run(sCon, "create table n (i int, s varchar(5), d double, t timestamp)");
        PreparedStatement sPs = sCon.prepareStatement("insert into n values (?, ?, ?, ?)");
        sPs.setInt(1, 1);
        sPs.setString(2, "x");
        sPs.setDouble(3, 1.0);
        sPs.setTimestamp(4, new Timestamp(0));
        sPs.executeUpdate();
        sPs.setNull(1, Types.INTEGER);
        sPs.setNull(2, Types.VARCHAR);
        sPs.setNull(3, Types.DOUBLE);
        sPs.setNull(4, Types.TIMESTAMP);
        sPs.executeUpdate();
        // count(column) skips NULLs, so there are 2 rows in total and 1 non-null value in each
        // column.
        ResultSet sRs = sCon.createStatement().executeQuery("select count(*), count(i), count(s), count(d), count(t) from n");
        sRs.next();
        assertEquals(2, sRs.getInt(1));
        for (int i = 2; i <= 5; i++)
        {
            assertEquals(1, sRs.getInt(i));
        }
        sCon.close();
    }

    @Test
    public void timestampKeepsItsMicroseconds() throws Exception
    {
        Connection sCon = connect();
        run(sCon, "create table ts (t timestamp(6))");
        PreparedStatement sPs = sCon.prepareStatement("insert into ts values (?)");
        // Timestamp.equals compares nanoseconds, so all six fractional digits must survive the
        // round trip.
        Timestamp sValue = Timestamp.valueOf("2024-03-15 10:20:30.123456");
        sPs.setTimestamp(1, sValue);
        sPs.executeUpdate();
        ResultSet sRs = sCon.createStatement().executeQuery("select t from ts");
        assertTrue(sRs.next());
        assertEquals(sValue, sRs.getTimestamp(1));
        sCon.close();
    }

    @Test
    public void metaDataBeforeExecute() throws Exception
    {
        Connection sCon = connect();
        run(sCon, "create table m (i int, s varchar(7))");
        PreparedStatement sPs = sCon.prepareStatement("select s, i from m where i = ?");
        ResultSetMetaData sMeta = sPs.getMetaData();
        assertEquals(2, sMeta.getColumnCount());
        // The column order follows the select list, s before i, and the unquoted name comes back
        // in upper case.
        assertEquals("S", sMeta.getColumnName(1));
        assertEquals(Types.VARCHAR, sMeta.getColumnType(1));
        assertEquals(Types.INTEGER, sMeta.getColumnType(2));
        sCon.close();
    }

    @Test
    public void clearParametersForgetsTheValues() throws Exception
    {
        Connection sCon = connect();
        run(sCon, "create table m (i int)");
        PreparedStatement sPs = sCon.prepareStatement("insert into m values (?)");
        sPs.setInt(1, 5);
        sPs.executeUpdate();
        sPs.clearParameters();
        try
        {
            sPs.executeUpdate();
            fail();
        }
        catch (SQLException e)
        {
            // Once cleared, the unset parameter makes the execute fail with code 97 and insert
            // nothing.
            assertCode(97, e);
        }
        sPs.setInt(1, 6);
        assertEquals(1, sPs.executeUpdate());
        ResultSet sRs = sCon.createStatement().executeQuery("select sum(i) from m");
        sRs.next();
        // 5 + 6 = 11, so only the first and last executes inserted a row.
        assertEquals(11, sRs.getInt(1));
        sCon.close();
    }
}
