package Telvirel.jdbc.driver;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import org.junit.Test;

public class DatabaseMetaDataTest extends StandInTestBase
{
    /**
     * Joins every column label of the result set with single spaces and compares the result with
     * the expected string, so both the order and the number of columns are checked.
     */
    private static void assertLabels(ResultSet aRs, String aLabels) throws SQLException
    {
        ResultSetMetaData sMeta = aRs.getMetaData();
        StringBuilder sGot = new StringBuilder();
        for (int i = 1; i <= sMeta.getColumnCount(); i++)
        {
            sGot.append(i > 1 ? " " : "").append(sMeta.getColumnLabel(i));
        }
        assertEquals(aLabels, sGot.toString());
    }

    @Test
    public void factsComeFromTheDriverAndTheServer() throws Exception
    {
        Connection sCon = connect();
        DatabaseMetaData sMeta = sCon.getMetaData();
        // getConnection must return the very object the metadata came from.
        assertSame(sCon, sMeta.getConnection());
        assertEquals(version.pkgVersion, sMeta.getDriverVersion());
        assertEquals(5, sMeta.getDriverMajorVersion());
        assertEquals(3, sMeta.getDriverMinorVersion());
        assertEquals("Telvirel JDBC driver", sMeta.getDriverName());
        assertEquals("Telvirel", sMeta.getDatabaseProductName());
        assertEquals("Telvirel stand-in 1.0 (HSQLDB 2.7.4)", sMeta.getDatabaseProductVersion());
        assertEquals(1, sMeta.getDatabaseMajorVersion());
        assertEquals(0, sMeta.getDatabaseMinorVersion());
        assertEquals(url(), sMeta.getURL());
        assertEquals("SYS", sMeta.getUserName());
        assertFalse(sMeta.isReadOnly());

        // A fresh connection's isolation and holdability must be what the metadata reports as
        // defaults.
        assertEquals(sCon.getTransactionIsolation(), sMeta.getDefaultTransactionIsolation());
        assertFalse(sMeta.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED));
        assertTrue(sMeta.supportsTransactionIsolationLevel(Connection.TRANSACTION_SERIALIZABLE));
        assertEquals(sCon.getHoldability(), sMeta.getResultSetHoldability());
        // Matches the refusal of this holdability by setHoldability in the connection tests.
        assertFalse(sMeta.supportsResultSetHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT));
        // Scroll-insensitive read-only cursors are supported; scroll-sensitive and updatable
        // cursors are not.
        assertTrue(sMeta.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                      ResultSet.CONCUR_READ_ONLY));
        assertFalse(sMeta.supportsResultSetType(ResultSet.TYPE_SCROLL_SENSITIVE));
        assertFalse(sMeta.supportsResultSetConcurrency(ResultSet.TYPE_FORWARD_ONLY,
                                                       ResultSet.CONCUR_UPDATABLE));
        assertTrue(sMeta.supportsTransactions());
        assertTrue(sMeta.supportsSavepoints());
        assertTrue(sMeta.supportsBatchUpdates());
        sCon.close();
    }

    @Test
    public void tablesAndColumnsFollowThePatterns() throws Exception
    {
        Connection sCon = connect();
        // The tables are created with unquoted lower-case names, yet the patterns and expected
        // names below are upper case.
        run(sCon, "create table emp (id int not null, name varchar(20) default 'x')",
            "create table dept (id int)");
        DatabaseMetaData sMeta = sCon.getMetaData();
        // E% matches EMP but not DEPT, so exactly one row comes back.
        ResultSet sRs = sMeta.getTables(sCon.getCatalog(), "PUBLIC", "E%", new String[] { "TABLE" });
        assertLabels(sRs, "TABLE_CAT TABLE_SCHEM TABLE_NAME TABLE_TYPE REMARKS TYPE_CAT TYPE_SCHEM"
            + " TYPE_NAME SELF_REFERENCING_COL_NAME REF_GENERATION");
        assertTrue(sRs.next());
        assertEquals(sCon.getCatalog(), sRs.getString("TABLE_CAT"));
        assertEquals("PUBLIC", sRs.getString("TABLE_SCHEM"));
        assertEquals("EMP", sRs.getString("TABLE_NAME"));
        assertEquals("TABLE", sRs.getString("TABLE_TYPE"));
        assertFalse(sRs.next());
        // Null catalog, schema and types put no limit on those parts, and the name pattern alone
        // finds nothing.
        assertFalse(sMeta.getTables(null, null, "NOPE%", null).next());

        // All columns of EMP come back in ordinal order, ID first.
        sRs = sMeta.getColumns(null, "PUBLIC", "EMP", "%");
        assertLabels(sRs, "TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME DATA_TYPE TYPE_NAME"
            + " COLUMN_SIZE BUFFER_LENGTH DECIMAL_DIGITS NUM_PREC_RADIX NULLABLE REMARKS COLUMN_DEF"
            + " SQL_DATA_TYPE SQL_DATETIME_SUB CHAR_OCTET_LENGTH ORDINAL_POSITION IS_NULLABLE"
            + " SCOPE_CATALOG SCOPE_SCHEMA SCOPE_TABLE SOURCE_DATA_TYPE IS_AUTOINCREMENT"
            + " IS_GENERATEDCOLUMN");
        assertTrue(sRs.next());
        assertEquals("ID", sRs.getString("COLUMN_NAME"));
        assertEquals(Types.INTEGER, sRs.getInt("DATA_TYPE"));
        // not null makes ID columnNoNulls, with IS_NULLABLE NO.
        assertEquals(DatabaseMetaData.columnNoNulls, sRs.getInt("NULLABLE"));
        assertEquals("NO", sRs.getString("IS_NULLABLE"));
        assertEquals(1, sRs.getInt("ORDINAL_POSITION"));
        assertTrue(sRs.next());
        // Columns can also be read by index: 4 is COLUMN_NAME and 5 is DATA_TYPE, matching the
        // label order checked above.
        assertEquals("NAME", sRs.getString(4));
        assertEquals(Types.VARCHAR, sRs.getInt(5));
        assertEquals(20, sRs.getInt("COLUMN_SIZE"));
        // COLUMN_DEF holds the default as SQL text, quotes included.
        assertEquals("'x'", sRs.getString("COLUMN_DEF"));
        assertEquals(DatabaseMetaData.columnNullable, sRs.getInt("NULLABLE"));
        assertEquals(2, sRs.getInt("ORDINAL_POSITION"));
        assertFalse(sRs.next());
        // No column name of EMP starts with X, so the result is empty.
        assertFalse(sMeta.getColumns(null, null, "EMP", "X%").next());
        sCon.close();
    }

    @Test
    public void primaryKeysInKeyOrder() throws Exception
    {
        Connection sCon = connect();
        // The key is declared as (b, a), so B is key column 1 and A is key column 2.
        run(sCon, "create table k (b int, a int, c int, constraint pk_k primary key (b, a))");
        ResultSet sRs = sCon.getMetaData().getPrimaryKeys(null, null, "K");
        assertLabels(sRs, "TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME KEY_SEQ PK_NAME");
        // Rows come ordered by column name, A before B, while KEY_SEQ keeps the declared key
        // position.
        assertTrue(sRs.next());
        assertEquals("A", sRs.getString("COLUMN_NAME"));
        assertEquals(2, sRs.getShort("KEY_SEQ"));
        assertEquals("PK_K", sRs.getString("PK_NAME"));
        assertTrue(sRs.next());
        assertEquals("B", sRs.getString("COLUMN_NAME"));
        assertEquals(1, sRs.getShort("KEY_SEQ"));
        assertFalse(sRs.next());
        sCon.close();
    }

    @Test
    public void proceduresAndTheirParameters() throws Exception
    {
        Connection sCon = connect();
        run(sCon, "create procedure p_sum (in a int, out b int, inout c varchar(10))"
            + " modifies sql data begin atomic set b = a; set c = c; end");
        DatabaseMetaData sMeta = sCon.getMetaData();
        // The underscore is preceded by a backslash in this pattern; the only row returned is
        // P_SUM.
        ResultSet sRs = sMeta.getProcedures(null, null, "P\\_SUM");
        assertLabels(sRs, "PROCEDURE_CAT PROCEDURE_SCHEM PROCEDURE_NAME RESERVED1 RESERVED2"
            + " RESERVED3 REMARKS PROCEDURE_TYPE SPECIFIC_NAME");
        assertTrue(sRs.next());
        assertEquals("P_SUM", sRs.getString("PROCEDURE_NAME"));
        // The procedure returns no result set, so PROCEDURE_TYPE is procedureNoResult.
        assertEquals(DatabaseMetaData.procedureNoResult, sRs.getShort("PROCEDURE_TYPE"));
        assertFalse(sRs.next());

        // A null column pattern returns every parameter of the procedure.
        sRs = sMeta.getProcedureColumns(null, null, "P_SUM", null);
        assertLabels(sRs, "PROCEDURE_CAT PROCEDURE_SCHEM PROCEDURE_NAME COLUMN_NAME COLUMN_TYPE"
            + " DATA_TYPE TYPE_NAME PRECISION LENGTH SCALE RADIX NULLABLE REMARKS COLUMN_DEF"
            + " SQL_DATA_TYPE SQL_DATETIME_SUB CHAR_OCTET_LENGTH ORDINAL_POSITION IS_NULLABLE"
            + " SPECIFIC_NAME");
        // Expected name, mode and type of each parameter, in declaration order.
        String[] sNames = { "A", "B", "C" };
        int[] sModes = { DatabaseMetaData.procedureColumnIn, DatabaseMetaData.procedureColumnOut,
                         DatabaseMetaData.procedureColumnInOut };
        int[] sTypes = { Types.INTEGER, Types.INTEGER, Types.VARCHAR };
        for (int i = 0; i < 3; i++)
        {
            assertTrue(sRs.next());
            assertEquals(sNames[i], sRs.getString("COLUMN_NAME"));
            assertEquals(sModes[i], sRs.getShort("COLUMN_TYPE"));
            assertEquals(sTypes[i], sRs.getInt("DATA_TYPE"));
            assertEquals(i + 1, sRs.getInt("ORDINAL_POSITION"));
        }
        // After the loop the cursor is on C, declared varchar(10), so PRECISION is 10.
        assertEquals(10, sRs.getInt("PRECISION"));
        assertFalse(sRs.next());
        sCon.close();
    }

    @Test
    public void unsupportedMethodRaises103() throws Exception
    {
        Connection sCon = connect();
        try
        {
            // getIndexInfo is not supported and gives code 103.
            sCon.getMetaData().getIndexInfo(null, null, "T", false, false);
            fail();
        }
        catch (SQLException e)
        {
            assertCode(103, e);
        }
        sCon.close();
    }
}
