package Telvirel.jdbc.driver;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.Test;

public class CallableTest extends StandInTestBase
{
    @Test
    public void preparedBatchGoesInOneArrayExecute() throws Exception
    {
        Connection sCon = connect();
        run(sCon, "create table t (i int primary key, s varchar(5))");
        PreparedStatement sPs = sCon.prepareStatement("insert into t values (?, ?)");
        for (int i = 1; i <= 3; i++)
        {
            sPs.setInt(1, i);
            sPs.setString(2, "r" + i);
            sPs.addBatch();
        }
        // Each of the three inserts adds one row, so every count is 1. Executing the batch empties
        // it, so running it again returns an empty array.
        assertArrayEquals(new int[] {1, 1, 1}, sPs.executeBatch());
        assertEquals(0, sPs.executeBatch().length);

        sPs.setInt(1, 9);
        sPs.setString(2, "x");
        sPs.addBatch();
        // clearBatch drops the row added just above, so nothing is sent and the result is again
        // empty.
        sPs.clearBatch();
        assertEquals(0, sPs.executeBatch().length);

        PreparedStatement sUpd = sCon.prepareStatement("update t set s = ? where i >= ?");
        sUpd.setString(1, "u");
        sUpd.setInt(2, 2);
        sUpd.addBatch();
        sUpd.setString(1, "v");
        sUpd.setInt(2, 9);
        sUpd.addBatch();
        // The first update matches keys 2 and 3 from the inserts above, giving 2; the second, with
        // i >= 9, matches none, giving 0.
        assertArrayEquals(new int[] {2, 0}, sUpd.executeBatch());
        sCon.close();
    }

    @Test
    public void aRejectedRowEndsTheBatch() throws Exception
    {
        Connection sCon = connect();
        run(sCon, "create table t (i int primary key)");
        PreparedStatement sPs = sCon.prepareStatement("insert into t values (?)");
        // The third key repeats 1 and so breaks the primary key.
        int[] sKeys = {1, 2, 1, 3};
        for (int i = 0; i < sKeys.length; i++)
        {
            sPs.setInt(1, sKeys[i]);
            sPs.addBatch();
        }
        try
        {
            sPs.executeBatch();
            fail();
        }
        catch (BatchUpdateException e)
        {
            // The two rows before the duplicate count 1 each. The duplicate and the row after it
            // are both EXECUTE_FAILED, so the array still has one entry per batched row.
            assertArrayEquals(new int[] {1, 1, Statement.EXECUTE_FAILED, Statement.EXECUTE_FAILED},
                              e.getUpdateCounts());
        }
        // a parameter may not change its type once the batch holds rows
        sPs.setInt(1, 10);
        sPs.addBatch();
        sPs.setInt(1, 11);
        sPs.addBatch();
        try
        {
            // Parameter 1 already holds int values in two batched rows, so binding a string to it
            // must fail with code 89.
            sPs.setString(1, "12");
            fail();
        }
        catch (SQLException e)
        {
            assertCode(89, e);
        }
        sCon.close();
    }

    /**
     * Creates procedure p on a new connection and returns that connection; the caller closes it.
     */
    private Connection procedure() throws SQLException
    {
        Connection sCon = connect();
        run(sCon, "create procedure p(in a int, out b varchar(20), inout c bigint, out d numeric(10,2), "
            + "out e double, out f timestamp, out g int) "
            + "begin atomic set b = 'x' || a; set c = c * 2; set d = a + 0.25; set e = a / 2e0; "
            + "set f = timestamp '2020-01-02 03:04:05'; set g = a + 1; end");
        return sCon;
    }

    @Test
    public void callableWithOutAndInOutParameters() throws Exception
    {
        Connection sCon = procedure();
        CallableStatement sCall = sCon.prepareCall("{call p(?, ?, ?, ?, ?, ?, ?)}");
        sCall.setInt(1, 5);
        sCall.registerOutParameter(2, Types.VARCHAR);
        // Parameter 3 is INOUT: it gets an input value here and is also registered for output just
        // below.
        sCall.setLong(3, 21);
        sCall.registerOutParameter(3, Types.BIGINT);
        // Scale 2 matches the numeric(10,2) declaration of d.
        sCall.registerOutParameter(4, Types.NUMERIC, 2);
        sCall.registerOutParameter(5, Types.DOUBLE);
        sCall.registerOutParameter(6, Types.TIMESTAMP);
        sCall.registerOutParameter(7, Types.INTEGER);
        // no value yet: a date reads as null
        assertNull(sCall.getDate(6));
        sCall.execute();
        assertEquals("x5", sCall.getString(2));
        // c went in as 21 and the procedure doubles it, giving 42.
        assertEquals(42, sCall.getLong(3));
        // d = a + 0.25 = 5.25; asking for scale 3 on the next line rescales it to 5.250.
        assertEquals(new BigDecimal("5.25"), sCall.getBigDecimal(4));
        assertEquals(new BigDecimal("5.250"), sCall.getBigDecimal(4, 3));
        // a / 2e0 is floating-point division, so 5 gives 2.5 rather than 2.
        assertEquals(2.5, sCall.getDouble(5), 0);
        assertEquals(Timestamp.valueOf("2020-01-02 03:04:05"), sCall.getTimestamp(6));
        // An INTEGER out parameter comes back from getObject as an Integer.
        assertEquals(Integer.valueOf(6), sCall.getObject(7));
        assertEquals(6, sCall.getInt(7));

        // by the names the server gives
        sCall.setInt("A", 7);
        sCall.setLong("C", 1);
        // The new inputs replace the earlier ones: a = 7 gives 'x7', 7.25 and 8, and c = 1 doubles
        // to 2.
        sCall.execute();
        assertEquals("x7", sCall.getString("B"));
        assertEquals(2, sCall.getLong("C"));
        assertEquals(new BigDecimal("7.25"), sCall.getBigDecimal("D"));
        assertEquals(8, sCall.getInt("G"));
        sCon.close();
    }

    @Test
    public void parameterMetaDataAsTheServerDescribesIt() throws Exception
    {
        Connection sCon = procedure();
        // The metadata is read from the prepared call without executing it.
        ParameterMetaData sMeta = sCon.prepareCall("{call p(?, ?, ?, ?, ?, ?, ?)}").getParameterMetaData();
        assertEquals(7, sMeta.getParameterCount());
        assertEquals(ParameterMetaData.parameterModeIn, sMeta.getParameterMode(1));
        assertEquals(ParameterMetaData.parameterModeOut, sMeta.getParameterMode(2));
        assertEquals(ParameterMetaData.parameterModeInOut, sMeta.getParameterMode(3));
        assertEquals(Types.INTEGER, sMeta.getParameterType(1));
        assertEquals("VARCHAR", sMeta.getParameterTypeName(2));
        assertEquals(Types.NUMERIC, sMeta.getParameterType(4));
        // bigint maps to java.lang.Long and timestamp to java.sql.Timestamp.
        assertEquals("java.lang.Long", sMeta.getParameterClassName(3));
        assertEquals("java.sql.Timestamp", sMeta.getParameterClassName(6));
        sCon.close();
    }

    @Test
    public void setObjectWithTargetTypes() throws Exception
    {
        Connection sCon = connect();
        run(sCon, "create table o (k int, bits bit varying(16), bin varbinary(4), i int)");
        PreparedStatement sPs = sCon.prepareStatement("insert into o values (?, ?, ?, ?)");
        // Bits 0 and 3 are set; this reads back below as the string 1001, bit 0 first.
        java.util.BitSet sBits = new java.util.BitSet();
        sBits.set(0);
        sBits.set(3);
        // The first row leaves the key and the BitSet to the driver's own type choice; the second
        // row gives a target type for every column.
        sPs.setObject(1, 1);
        sPs.setObject(2, sBits);
        sPs.setObject(3, new byte[] {1, 2}, 20001);
        // The string 42 is bound as an INTEGER and reads back below as the number 42.
        sPs.setObject(4, "42", Types.INTEGER);
        sPs.executeUpdate();
        sPs.setObject(1, 2, Types.INTEGER);
        sPs.setObject(2, "0110", Types.BIT);
        sPs.setObject(3, new byte[] {(byte)0xAB}, 20002);
        // A null with a target type stores SQL NULL, which shows up at the end through wasNull.
        sPs.setObject(4, null, Types.INTEGER);
        sPs.executeUpdate();
        try
        {
            // Types.ARRAY is not accepted as a target type and gives code 103.
            sPs.setObject(4, "x", Types.ARRAY);
            fail();
        }
        catch (SQLException e)
        {
            assertCode(103, e);
        }

        ResultSet sRs = sCon.createStatement().executeQuery("select bits, bin, i from o order by k");
        assertTrue(sRs.next());
        Object sRead = sRs.getObject(1);
        assertFalse(sRs.wasNull());
        // The value read must be a BitSet equal to the one that was written.
        assertTrue(sRead instanceof BitSet);
        assertEquals(sBits, sRead);
        assertEquals("1001", sRead.toString());
        assertArrayEquals(new byte[] {1, 2}, sRs.getBytes(2));
        assertEquals(42, sRs.getInt(3));
        assertTrue(sRs.next());
        assertEquals("0110", sRs.getObject(1).toString());
        assertArrayEquals(new byte[] {(byte)0xAB}, sRs.getBytes(2));
        // getInt returns 0 for SQL NULL under JDBC, so only wasNull shows the value was NULL.
        sRs.getInt(3);
        assertTrue(sRs.wasNull());
        sCon.close();
    }
}
