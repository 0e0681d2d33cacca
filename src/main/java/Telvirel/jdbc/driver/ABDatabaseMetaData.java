/*
 * Answers JDBC metadata requests for one ABConnection in three ways: fixed facts and values read
 * from that connection, catalog result sets produced by SQL over INFORMATION_SCHEMA, and, for
 * every other request, a call to ex.exception with code 103. Every catalog method hands its SQL
 * and an argument array to query, which prepares the text on the wrapped connection and binds the
 * arguments in order, so the connection set at construction is the only state. The SQL is
 * assembled once into static constants from shared fragments (TYPE_CASE, SIZE, TABLE_TYPE, toInt),
 * so a type or size maps the same way in every result. Only getTables changes its SQL per call.
 */
package Telvirel.jdbc.driver;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;

/**
 * DatabaseMetaData of an ABConnection. The facts come from the driver itself; the catalog lists
 * are queries on the server's standard INFORMATION_SCHEMA views, run through the connection's own
 * statements with the caller's names and patterns bound as parameters. A null pattern or name
 * means "all"; patterns use '\' as escape (getSearchStringEscape).
 */
public class ABDatabaseMetaData implements DatabaseMetaData
{
    /**
     * Set only by the constructor and never replaced; query prepares every catalog statement on
     * it, and getConnection, getURL, getUserName, the server version methods and isReadOnly all
     * read through it, so the metadata describes the connection passed in.
     */
    private ABConnection mConnection;

    // INFORMATION_SCHEMA type names to java.sql.Types (the short forms are those the server
    // shows for routine results and some columns).
    private static final String TYPE_CASE = "CASE DATA_TYPE"
        + " WHEN 'CHARACTER' THEN " + Types.CHAR + " WHEN 'CHAR' THEN " + Types.CHAR
        + " WHEN 'CHARACTER VARYING' THEN " + Types.VARCHAR + " WHEN 'VARCHAR' THEN " + Types.VARCHAR
        + " WHEN 'CHARACTER LARGE OBJECT' THEN " + Types.CLOB + " WHEN 'CLOB' THEN " + Types.CLOB
        + " WHEN 'NATIONAL CHARACTER' THEN " + Types.NCHAR
        + " WHEN 'NATIONAL CHARACTER VARYING' THEN " + Types.NVARCHAR
        + " WHEN 'NATIONAL CHARACTER LARGE OBJECT' THEN " + Types.NCLOB
        + " WHEN 'BINARY' THEN " + Types.BINARY
        + " WHEN 'BINARY VARYING' THEN " + Types.VARBINARY + " WHEN 'VARBINARY' THEN " + Types.VARBINARY
        + " WHEN 'BINARY LARGE OBJECT' THEN " + Types.BLOB + " WHEN 'BLOB' THEN " + Types.BLOB
        + " WHEN 'NUMERIC' THEN " + Types.NUMERIC + " WHEN 'DECIMAL' THEN " + Types.DECIMAL
        + " WHEN 'TINYINT' THEN " + Types.TINYINT + " WHEN 'SMALLINT' THEN " + Types.SMALLINT
        + " WHEN 'INTEGER' THEN " + Types.INTEGER + " WHEN 'BIGINT' THEN " + Types.BIGINT
        + " WHEN 'REAL' THEN " + Types.REAL + " WHEN 'FLOAT' THEN " + Types.FLOAT
        + " WHEN 'DOUBLE PRECISION' THEN " + Types.DOUBLE + " WHEN 'DOUBLE' THEN " + Types.DOUBLE
        + " WHEN 'BOOLEAN' THEN " + Types.BOOLEAN + " WHEN 'BIT' THEN " + Types.BIT
        + " WHEN 'DATE' THEN " + Types.DATE + " WHEN 'TIME' THEN " + Types.TIME
        + " WHEN 'TIMESTAMP' THEN " + Types.TIMESTAMP
        + " WHEN 'TIME WITH TIME ZONE' THEN " + Types.TIME_WITH_TIMEZONE
        + " WHEN 'TIMESTAMP WITH TIME ZONE' THEN " + Types.TIMESTAMP_WITH_TIMEZONE
        + " WHEN 'ARRAY' THEN " + Types.ARRAY
        + " ELSE " + Types.OTHER + " END";

    // Length in characters, precision of numbers, and length of the text of a date/time value.
    private static final String SIZE = toInt("COALESCE(CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION,"
        + " CASE WHEN DATA_TYPE = 'DATE' THEN 10"
        + " WHEN DATA_TYPE LIKE 'TIME%' THEN"
        + " CASE WHEN DATA_TYPE LIKE 'TIMESTAMP%' THEN 19 ELSE 8 END"
        + " + CASE WHEN DATETIME_PRECISION > 0 THEN DATETIME_PRECISION + 1 ELSE 0 END"
        + " + CASE WHEN DATA_TYPE LIKE '%TIME ZONE' THEN 6 ELSE 0 END END)");

    /**
     * JDBC names the ordinary table type TABLE where INFORMATION_SCHEMA says BASE TABLE; every
     * other type, such as VIEW, passes through unchanged. The same expression feeds the TABLE_TYPE
     * column, getTableTypes and the filter getTables adds, so a caller filters with the very names
     * it reads back.
     */
    private static final String TABLE_TYPE =
        "CASE TABLE_TYPE WHEN 'BASE TABLE' THEN 'TABLE' ELSE TABLE_TYPE END";

    /**
     * Typed NULLs fill the JDBC columns the server has no source for; the cast gives each such
     * column a definite SQL type, VARCHAR(254) here and INTEGER below, which a bare NULL in a
     * select list would not carry.
     */
    private static final String NO_TEXT = "CAST(NULL AS VARCHAR(254))";
    private static final String NO_INT  = "CAST(NULL AS INTEGER)";

    /**
     * Catalog is compared with '=', so it is an exact name, while schema and table are LIKE
     * patterns; a placeholder left NULL falls back through COALESCE to the column itself or '%',
     * which lets every row pass. ESCAPE is given one backslash, so a pattern such as MY\_T matches
     * the name MY_T only, not MYXT. An empty string is bound as it is and compared like any other
     * name.
     */
    private static final String SQL_TABLES = "SELECT TABLE_CATALOG AS \"TABLE_CAT\","
        + " TABLE_SCHEMA AS \"TABLE_SCHEM\", TABLE_NAME AS \"TABLE_NAME\","
        + " " + TABLE_TYPE + " AS \"TABLE_TYPE\", " + NO_TEXT + " AS \"REMARKS\","
        + " USER_DEFINED_TYPE_CATALOG AS \"TYPE_CAT\", USER_DEFINED_TYPE_SCHEMA AS \"TYPE_SCHEM\","
        + " USER_DEFINED_TYPE_NAME AS \"TYPE_NAME\","
        + " SELF_REFERENCING_COLUMN_NAME AS \"SELF_REFERENCING_COL_NAME\","
        + " CASE REFERENCE_GENERATION WHEN 'SYSTEM GENERATED' THEN 'SYSTEM'"
        + " WHEN 'USER GENERATED' THEN 'USER' ELSE REFERENCE_GENERATION END AS \"REF_GENERATION\""
        + " FROM INFORMATION_SCHEMA.TABLES"
        + " WHERE TABLE_CATALOG = COALESCE(?, TABLE_CATALOG)"
        + " AND TABLE_SCHEMA LIKE COALESCE(?, '%') ESCAPE '\\'"
        + " AND TABLE_NAME LIKE COALESCE(?, '%') ESCAPE '\\'";

    /**
     * Kept apart from SQL_TABLES because getTables may insert a type filter between the WHERE
     * clause and this ordering; the sort keys follow the JDBC order for getTables.
     */
    private static final String SQL_TABLES_ORDER =
        " ORDER BY \"TABLE_TYPE\", \"TABLE_CAT\", \"TABLE_SCHEM\", \"TABLE_NAME\"";

    /**
     * DATA_TYPE maps the server's type name through TYPE_CASE, e.g. 'CHARACTER VARYING' gives 12
     * (Types.VARCHAR) and an unlisted name gives 1111 (Types.OTHER); TYPE_NAME keeps the name
     * itself. COLUMN_SIZE takes the first non-null of character length, numeric precision and a
     * date/time text width: DATE is 10, TIMESTAMP(3) WITH TIME ZONE is 19 + 4 + 6 = 29, TIME WITH
     * TIME ZONE with no fractional digits is 8 + 0 + 6 = 14, and a null DATETIME_PRECISION adds 0.
     * Types with none of these, such as BOOLEAN, get NULL.
     */
    private static final String SQL_COLUMNS = "SELECT TABLE_CATALOG AS \"TABLE_CAT\","
        + " TABLE_SCHEMA AS \"TABLE_SCHEM\", TABLE_NAME AS \"TABLE_NAME\","
        + " COLUMN_NAME AS \"COLUMN_NAME\", " + TYPE_CASE + " AS \"DATA_TYPE\","
        + " DATA_TYPE AS \"TYPE_NAME\", " + SIZE + " AS \"COLUMN_SIZE\","
        + " " + NO_INT + " AS \"BUFFER_LENGTH\","
        + " CAST(COALESCE(NUMERIC_SCALE, DATETIME_PRECISION) AS INTEGER) AS \"DECIMAL_DIGITS\","
        + " CAST(NUMERIC_PRECISION_RADIX AS INTEGER) AS \"NUM_PREC_RADIX\","
        + " CASE IS_NULLABLE WHEN 'NO' THEN " + columnNoNulls + " ELSE " + columnNullable
        + " END AS \"NULLABLE\", " + NO_TEXT + " AS \"REMARKS\", COLUMN_DEFAULT AS \"COLUMN_DEF\","
        + " " + NO_INT + " AS \"SQL_DATA_TYPE\", " + NO_INT + " AS \"SQL_DATETIME_SUB\","
        + " " + toInt("CHARACTER_OCTET_LENGTH") + " AS \"CHAR_OCTET_LENGTH\","
        + " CAST(ORDINAL_POSITION AS INTEGER) AS \"ORDINAL_POSITION\", IS_NULLABLE AS \"IS_NULLABLE\","
        + " SCOPE_CATALOG AS \"SCOPE_CATALOG\", SCOPE_SCHEMA AS \"SCOPE_SCHEMA\","
        + " SCOPE_NAME AS \"SCOPE_TABLE\", CAST(NULL AS SMALLINT) AS \"SOURCE_DATA_TYPE\","
        + " IS_IDENTITY AS \"IS_AUTOINCREMENT\","
        + " CASE IS_GENERATED WHEN 'ALWAYS' THEN 'YES' ELSE CAST('NO' AS VARCHAR(3)) END"
        + " AS \"IS_GENERATEDCOLUMN\""
        + " FROM INFORMATION_SCHEMA.COLUMNS"
        + " WHERE TABLE_CATALOG = COALESCE(?, TABLE_CATALOG)"
        + " AND TABLE_SCHEMA LIKE COALESCE(?, '%') ESCAPE '\\'"
        + " AND TABLE_NAME LIKE COALESCE(?, '%') ESCAPE '\\'"
        + " AND COLUMN_NAME LIKE COALESCE(?, '%') ESCAPE '\\'"
        + " ORDER BY \"TABLE_CAT\", \"TABLE_SCHEM\", \"TABLE_NAME\", \"ORDINAL_POSITION\"";

    /**
     * The table name is compared with '=' and has no COALESCE, so a null table matches no row;
     * schema and catalog are exact names too, not patterns. KEY_SEQ is the column's position
     * inside the key, so a key on (b, a) gives b 1 and a 2 even though rows sort by COLUMN_NAME
     * and put a first.
     */
    private static final String SQL_PRIMARY_KEYS = "SELECT K.TABLE_CATALOG AS \"TABLE_CAT\","
        + " K.TABLE_SCHEMA AS \"TABLE_SCHEM\", K.TABLE_NAME AS \"TABLE_NAME\","
        + " K.COLUMN_NAME AS \"COLUMN_NAME\", CAST(K.ORDINAL_POSITION AS SMALLINT) AS \"KEY_SEQ\","
        + " K.CONSTRAINT_NAME AS \"PK_NAME\""
        + " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS T JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE K"
        + " ON K.CONSTRAINT_CATALOG = T.CONSTRAINT_CATALOG"
        + " AND K.CONSTRAINT_SCHEMA = T.CONSTRAINT_SCHEMA AND K.CONSTRAINT_NAME = T.CONSTRAINT_NAME"
        + " WHERE T.CONSTRAINT_TYPE = 'PRIMARY KEY'"
        + " AND T.TABLE_CATALOG = COALESCE(?, T.TABLE_CATALOG)"
        + " AND T.TABLE_SCHEMA = COALESCE(?, T.TABLE_SCHEMA) AND T.TABLE_NAME = ?"
        + " ORDER BY \"COLUMN_NAME\"";

    /**
     * Schema is a LIKE pattern and catalog an exact name; the two-argument getSchemas binds them
     * in that order, and the no-argument form passes two nulls to list every schema.
     */
    private static final String SQL_SCHEMAS = "SELECT SCHEMA_NAME AS \"TABLE_SCHEM\","
        + " CATALOG_NAME AS \"TABLE_CATALOG\" FROM INFORMATION_SCHEMA.SCHEMATA"
        + " WHERE CATALOG_NAME = COALESCE(?, CATALOG_NAME)"
        + " AND SCHEMA_NAME LIKE COALESCE(?, '%') ESCAPE '\\'"
        + " ORDER BY \"TABLE_CATALOG\", \"TABLE_SCHEM\"";

    /**
     * SCHEMATA has one row per schema, so DISTINCT leaves each catalog once however many schemas
     * it holds.
     */
    private static final String SQL_CATALOGS = "SELECT DISTINCT CATALOG_NAME AS \"TABLE_CAT\""
        + " FROM INFORMATION_SCHEMA.SCHEMATA ORDER BY \"TABLE_CAT\"";

    /**
     * Lists only the types some existing table or view has, after the BASE TABLE to TABLE mapping;
     * a type with no object in INFORMATION_SCHEMA.TABLES does not appear.
     */
    private static final String SQL_TABLE_TYPES = "SELECT DISTINCT " + TABLE_TYPE
        + " AS \"TABLE_TYPE\" FROM INFORMATION_SCHEMA.TABLES ORDER BY \"TABLE_TYPE\"";

    /**
     * PROCEDURE_TYPE is procedureReturnsResult (2) for a FUNCTION routine and procedureNoResult
     * (1) for any other routine type, never procedureResultUnknown. Routines that share a name are
     * told apart by SPECIFIC_NAME, the last sort key.
     */
    private static final String SQL_PROCEDURES = "SELECT ROUTINE_CATALOG AS \"PROCEDURE_CAT\","
        + " ROUTINE_SCHEMA AS \"PROCEDURE_SCHEM\", ROUTINE_NAME AS \"PROCEDURE_NAME\","
        + " " + NO_INT + " AS \"RESERVED1\", " + NO_INT + " AS \"RESERVED2\","
        + " " + NO_INT + " AS \"RESERVED3\", " + NO_TEXT + " AS \"REMARKS\","
        + " CAST(CASE ROUTINE_TYPE WHEN 'FUNCTION' THEN " + procedureReturnsResult
        + " ELSE " + procedureNoResult + " END AS SMALLINT) AS \"PROCEDURE_TYPE\","
        + " SPECIFIC_NAME AS \"SPECIFIC_NAME\" FROM INFORMATION_SCHEMA.ROUTINES"
        + " WHERE ROUTINE_CATALOG = COALESCE(?, ROUTINE_CATALOG)"
        + " AND ROUTINE_SCHEMA LIKE COALESCE(?, '%') ESCAPE '\\'"
        + " AND ROUTINE_NAME LIKE COALESCE(?, '%') ESCAPE '\\'"
        + " ORDER BY \"PROCEDURE_CAT\", \"PROCEDURE_SCHEM\", \"PROCEDURE_NAME\", \"SPECIFIC_NAME\"";

    // The parameters of every routine, and a function's result as a 'RETURN' row at position 0.
    private static final String SQL_PROCEDURE_COLUMNS = "SELECT ROUTINE_CATALOG AS \"PROCEDURE_CAT\","
        + " ROUTINE_SCHEMA AS \"PROCEDURE_SCHEM\", ROUTINE_NAME AS \"PROCEDURE_NAME\","
        + " COLUMN_NAME AS \"COLUMN_NAME\", CAST(CASE PARAMETER_MODE"
        + " WHEN 'IN' THEN " + procedureColumnIn + " WHEN 'INOUT' THEN " + procedureColumnInOut
        + " WHEN 'OUT' THEN " + procedureColumnOut + " WHEN 'RETURN' THEN " + procedureColumnReturn
        + " ELSE " + procedureColumnUnknown + " END AS SMALLINT) AS \"COLUMN_TYPE\","
        + " " + TYPE_CASE + " AS \"DATA_TYPE\", DATA_TYPE AS \"TYPE_NAME\","
        + " " + SIZE + " AS \"PRECISION\", " + toInt("CHARACTER_OCTET_LENGTH") + " AS \"LENGTH\","
        + " CAST(NUMERIC_SCALE AS SMALLINT) AS \"SCALE\","
        + " CAST(NUMERIC_PRECISION_RADIX AS SMALLINT) AS \"RADIX\","
        + " CAST(" + procedureNullableUnknown + " AS SMALLINT) AS \"NULLABLE\","
        + " " + NO_TEXT + " AS \"REMARKS\", " + NO_TEXT + " AS \"COLUMN_DEF\","
        + " " + NO_INT + " AS \"SQL_DATA_TYPE\", " + NO_INT + " AS \"SQL_DATETIME_SUB\","
        + " " + toInt("CHARACTER_OCTET_LENGTH") + " AS \"CHAR_OCTET_LENGTH\","
        + " CAST(ORDINAL_POSITION AS INTEGER) AS \"ORDINAL_POSITION\","
        + " CAST('' AS VARCHAR(3)) AS \"IS_NULLABLE\","
        + " SPECIFIC_NAME AS \"SPECIFIC_NAME\" FROM ("
        + "SELECT R.ROUTINE_CATALOG, R.ROUTINE_SCHEMA, R.ROUTINE_NAME, R.SPECIFIC_NAME,"
        + " COALESCE(P.PARAMETER_NAME, '') AS COLUMN_NAME, P.PARAMETER_MODE, P.ORDINAL_POSITION,"
        + " P.DATA_TYPE, P.CHARACTER_MAXIMUM_LENGTH, P.CHARACTER_OCTET_LENGTH, P.NUMERIC_PRECISION,"
        + " P.NUMERIC_PRECISION_RADIX, P.NUMERIC_SCALE, P.DATETIME_PRECISION"
        + " FROM INFORMATION_SCHEMA.ROUTINES R JOIN INFORMATION_SCHEMA.PARAMETERS P"
        + " ON P.SPECIFIC_CATALOG = R.SPECIFIC_CATALOG AND P.SPECIFIC_SCHEMA = R.SPECIFIC_SCHEMA"
        + " AND P.SPECIFIC_NAME = R.SPECIFIC_NAME"
        + " UNION ALL SELECT ROUTINE_CATALOG, ROUTINE_SCHEMA, ROUTINE_NAME, SPECIFIC_NAME, '',"
        + " 'RETURN', 0, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, CHARACTER_OCTET_LENGTH,"
        + " NUMERIC_PRECISION, NUMERIC_PRECISION_RADIX, NUMERIC_SCALE, DATETIME_PRECISION"
        + " FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_TYPE = 'FUNCTION') X"
        + " WHERE ROUTINE_CATALOG = COALESCE(?, ROUTINE_CATALOG)"
        + " AND ROUTINE_SCHEMA LIKE COALESCE(?, '%') ESCAPE '\\'"
        + " AND ROUTINE_NAME LIKE COALESCE(?, '%') ESCAPE '\\'"
        + " AND COLUMN_NAME LIKE COALESCE(?, '%') ESCAPE '\\'"
        + " ORDER BY \"PROCEDURE_CAT\", \"PROCEDURE_SCHEM\", \"PROCEDURE_NAME\", \"SPECIFIC_NAME\","
        + " \"ORDINAL_POSITION\"";

    /**
     * Package-private; it only keeps the connection and sends nothing to the server.
     */
    ABDatabaseMetaData(ABConnection aConnection)
    {
        mConnection = aConnection;
    }

    // A count of the server may exceed an int: it is capped at Integer.MAX_VALUE.
    private static String toInt(String aExpr)
    {
        // The expression text appears twice, once in the test and once in the ELSE branch.
        // Example: 4294967295 becomes 2147483647, 100 stays 100, and NULL makes the test unknown,
        // so the ELSE branch yields NULL cast to INTEGER and the JDBC column stays null rather
        // than 0.
        return "CAST(CASE WHEN " + aExpr + " > 2147483647 THEN 2147483647 ELSE " + aExpr
            + " END AS INTEGER)";
    }

    private ResultSet query(String aSql, String[] aArgs) throws SQLException
    {
        // Prepared anew on each call, so separate metadata calls never share a statement.
        PreparedStatement sStmt = mConnection.prepareStatement(aSql);
        // aArgs must list values in the order of the placeholders in aSql; JDBC numbers parameters
        // from 1, hence i + 1. An empty array, as from getCatalogs, binds nothing.
        for (int i = 0; i < aArgs.length; i++)
        {
            if (aArgs[i] == null)
            {
                // A null argument goes out as a VARCHAR NULL, so the COALESCE around its
                // placeholder switches to its match-all default; the VARCHAR type matches the
                // character columns it is compared with.
                sStmt.setNull(i + 1, Types.VARCHAR);
            }
            else
            {
                sStmt.setString(i + 1, aArgs[i]);
            }
        }
        // The statement is not closed here: under JDBC, closing it would also close the result set
        // handed back to the caller.
        return sStmt.executeQuery();
    }

    //-------------------------------------
    // What the driver knows
    //-------------------------------------

    public Connection getConnection() throws SQLException
    {
        // The same connection object this metadata was built with, not a new one.
        return mConnection;
    }

    public String getURL() throws SQLException
    {
        return mConnection.getURL();
    }

    public String getUserName() throws SQLException
    {
        return mConnection.getUser();
    }

    public String getDatabaseProductName() throws SQLException
    {
        return "Telvirel";
    }

    public String getDatabaseProductVersion() throws SQLException
    {
        // The server version text comes from the connection; the major and minor numbers below are
        // parts 0 and 1 of this same text as taken by ABDriver.versionPart.
        return mConnection.getServerVersion();
    }

    public int getDatabaseMajorVersion() throws SQLException
    {
        return ABDriver.versionPart(mConnection.getServerVersion(), 0);
    }

    public int getDatabaseMinorVersion() throws SQLException
    {
        return ABDriver.versionPart(mConnection.getServerVersion(), 1);
    }

    public String getDriverName() throws SQLException
    {
        return "Telvirel JDBC driver";
    }

    public String getDriverVersion() throws SQLException
    {
        // The driver's own version, from version.pkgVersion; the two methods after this take parts
        // 0 and 1 of that same text.
        return version.pkgVersion;
    }

    public int getDriverMajorVersion()
    {
        return ABDriver.versionPart(version.pkgVersion, 0);
    }

    public int getDriverMinorVersion()
    {
        return ABDriver.versionPart(version.pkgVersion, 1);
    }

    public int getJDBCMajorVersion() throws SQLException
    {
        // Fixed at JDBC 4.2, whatever the server is.
        return 4;
    }

    public int getJDBCMinorVersion() throws SQLException
    {
        return 2;
    }

    public int getSQLStateType() throws SQLException
    {
        // sqlStateSQL is the DatabaseMetaData constant for SQLSTATE codes in SQL standard form, as
        // opposed to sqlStateXOpen.
        return sqlStateSQL;
    }

    public boolean isReadOnly() throws SQLException
    {
        // Asked of the connection at each call, so it follows any later change to the read-only
        // setting.
        return mConnection.isReadOnly();
    }

    public String getSearchStringEscape() throws SQLException
    {
        // One backslash, the same escape character every LIKE in the catalog queries declares, so
        // an escaped pattern from a caller means the same on the server.
        return "\\";
    }

    public boolean supportsTransactions() throws SQLException
    {
        return true;
    }

    public int getDefaultTransactionIsolation() throws SQLException
    {
        return ABConnection.DEFAULT_TRANSACTION_ISOLATION;
    }

    // The levels ABConnection.setTransactionIsolation sends to the server.
    public boolean supportsTransactionIsolationLevel(int aLevel) throws SQLException
    {
        // TRANSACTION_READ_UNCOMMITTED and TRANSACTION_NONE fall through to false.
        return aLevel == Connection.TRANSACTION_READ_COMMITTED
            || aLevel == Connection.TRANSACTION_REPEATABLE_READ
            || aLevel == Connection.TRANSACTION_SERIALIZABLE;
    }

    public boolean supportsSavepoints() throws SQLException
    {
        return true;
    }

    public boolean supportsBatchUpdates() throws SQLException
    {
        return true;
    }

    public int getResultSetHoldability() throws SQLException
    {
        // The default is the single holdability supportsResultSetHoldability accepts;
        // CLOSE_CURSORS_AT_COMMIT is reported as unsupported.
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    public boolean supportsResultSetHoldability(int aHoldability) throws SQLException
    {
        return aHoldability == ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    public boolean supportsOpenCursorsAcrossCommit() throws SQLException
    {
        return true;
    }

    public boolean supportsResultSetType(int aType) throws SQLException
    {
        // TYPE_SCROLL_SENSITIVE is the one standard type left out.
        return aType == ResultSet.TYPE_FORWARD_ONLY || aType == ResultSet.TYPE_SCROLL_INSENSITIVE;
    }

    public boolean supportsResultSetConcurrency(int aType, int aConcurrency) throws SQLException
    {
        // Both parts must pass: (TYPE_SCROLL_INSENSITIVE, CONCUR_READ_ONLY) gives true, while
        // CONCUR_UPDATABLE or TYPE_SCROLL_SENSITIVE gives false whatever the other argument is.
        return supportsResultSetType(aType) && aConcurrency == ResultSet.CONCUR_READ_ONLY;
    }

    // Result sets are read-only and insensitive: no change made through or beside them shows.
    public boolean ownUpdatesAreVisible(int aType) throws SQLException
    {
        return false;
    }

    public boolean ownDeletesAreVisible(int aType) throws SQLException
    {
        return false;
    }

    public boolean ownInsertsAreVisible(int aType) throws SQLException
    {
        return false;
    }

    public boolean othersUpdatesAreVisible(int aType) throws SQLException
    {
        return false;
    }

    public boolean othersDeletesAreVisible(int aType) throws SQLException
    {
        return false;
    }

    public boolean othersInsertsAreVisible(int aType) throws SQLException
    {
        return false;
    }

    public boolean updatesAreDetected(int aType) throws SQLException
    {
        return false;
    }

    public boolean deletesAreDetected(int aType) throws SQLException
    {
        return false;
    }

    public boolean insertsAreDetected(int aType) throws SQLException
    {
        return false;
    }

    // A statement yields at most one result set.
    public boolean supportsMultipleResultSets() throws SQLException
    {
        return false;
    }

    public boolean supportsMultipleOpenResults() throws SQLException
    {
        return false;
    }

    // ABConnection refuses the prepareStatement forms that ask for generated keys.
    public boolean supportsGetGeneratedKeys() throws SQLException
    {
        return false;
    }

    public boolean generatedKeyAlwaysReturned() throws SQLException
    {
        return false;
    }

    // ABCallableStatement finds parameters by the names the server describes.
    public boolean supportsNamedParameters() throws SQLException
    {
        return true;
    }

    public boolean supportsStoredProcedures() throws SQLException
    {
        return true;
    }

    // nativeSQL turns only "{call ...}" into "execute ...", not "{? = call ...}".
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException
    {
        return false;
    }

    public boolean supportsStatementPooling() throws SQLException
    {
        return false;
    }

    public RowIdLifetime getRowIdLifetime() throws SQLException
    {
        // Row ids are not offered at all, so the lifetime is reported as unsupported rather than
        // as any duration.
        return RowIdLifetime.ROWID_UNSUPPORTED;
    }

    public boolean isWrapperFor(Class aIface) throws SQLException
    {
        // True for any interface or class this object is an instance of, e.g.
        // DatabaseMetaData.class or Object.class; the connection is never consulted.
        return aIface.isInstance(this);
    }

    public Object unwrap(Class aIface) throws SQLException
    {
        // The check is passed true exactly when this object is not an instance of aIface, with the
        // same code 103 the unoffered methods use; the object returned is always this, never the
        // connection.
        ex.test(!aIface.isInstance(this), (short) 103);
        return this;
    }

    //-------------------------------------
    // The catalog, from INFORMATION_SCHEMA
    //-------------------------------------

    public ResultSet getTables(String aCatalog, String aSchemaPattern, String aTableNamePattern,
                               String[] aTypes) throws SQLException
    {
        // A StringBuffer lets the type filter go between the base query and SQL_TABLES_ORDER.
        StringBuffer sSql = new StringBuffer(SQL_TABLES);
        String[] sArgs;
        // A null or empty types array adds no filter, so every table type is listed and sArgs
        // holds just catalog, schema and table.
        if (aTypes == null || aTypes.length == 0)
        {
            sArgs = new String[3];
        }
        else
        {
            // One parameter for each type asked for.
            sArgs = new String[3 + aTypes.length];
            // The first placeholder is written with the opening parenthesis and one ", ?" is added
            // for each further type. With aTypes {"TABLE", "VIEW"} the SQL gains AND <TABLE_TYPE
            // expression> IN (?, ?) and sArgs becomes catalog, schema, table, TABLE, VIEW. A null
            // entry in aTypes is bound as NULL and matches no type.
            sSql.append(" AND ").append(TABLE_TYPE).append(" IN (?");
            for (int i = 0; i < aTypes.length; i++)
            {
                if (i > 0)
                {
                    sSql.append(", ?");
                }
                sArgs[3 + i] = aTypes[i];
            }
            sSql.append(')');
        }
        // The ORDER BY has to come last, after any type filter.
        sSql.append(SQL_TABLES_ORDER);
        // These three slots follow the placeholder order of SQL_TABLES; the types were already put
        // at index 3 and on, after them.
        sArgs[0] = aCatalog;
        sArgs[1] = aSchemaPattern;
        sArgs[2] = aTableNamePattern;
        return query(sSql.toString(), sArgs);
    }

    public ResultSet getColumns(String aCatalog, String aSchemaPattern, String aTableNamePattern,
                                String aColumnNamePattern) throws SQLException
    {
        // Four arguments in placeholder order: exact catalog, then schema, table and column
        // patterns. NULLABLE comes out 0 (columnNoNulls) only when IS_NULLABLE is 'NO' and 1
        // (columnNullable) otherwise; DECIMAL_DIGITS is the numeric scale or, for date/time types,
        // the fractional second digits; IS_GENERATEDCOLUMN is 'YES' only for columns generated
        // ALWAYS. Within a table, rows follow ORDINAL_POSITION.
        return query(SQL_COLUMNS, new String[] { aCatalog, aSchemaPattern, aTableNamePattern,
                                                 aColumnNamePattern });
    }

    public ResultSet getPrimaryKeys(String aCatalog, String aSchema, String aTable)
        throws SQLException
    {
        // aTable is bound as it is; a null binds NULL and, with no COALESCE around it in
        // SQL_PRIMARY_KEYS, yields an empty result.
        return query(SQL_PRIMARY_KEYS, new String[] { aCatalog, aSchema, aTable });
    }

    public ResultSet getSchemas() throws SQLException
    {
        return getSchemas(null, null);
    }

    public ResultSet getSchemas(String aCatalog, String aSchemaPattern) throws SQLException
    {
        return query(SQL_SCHEMAS, new String[] { aCatalog, aSchemaPattern });
    }

    public ResultSet getCatalogs() throws SQLException
    {
        // The query has no placeholders, so the argument array is empty.
        return query(SQL_CATALOGS, new String[0]);
    }

    public ResultSet getTableTypes() throws SQLException
    {
        return query(SQL_TABLE_TYPES, new String[0]);
    }

    public ResultSet getProcedures(String aCatalog, String aSchemaPattern,
                                   String aProcedureNamePattern) throws SQLException
    {
        // Procedures and functions both appear here, told apart by PROCEDURE_TYPE.
        return query(SQL_PROCEDURES, new String[] { aCatalog, aSchemaPattern,
                                                    aProcedureNamePattern });
    }

    /**
     * The query's inner UNION ALL joins each routine to its PARAMETERS rows and adds, for each
     * FUNCTION, one 'RETURN' row with an empty name and ORDINAL_POSITION 0, built from the
     * routine's own type columns; the filters sit on the outer select, so they apply to both
     * halves. A missing parameter name becomes '' because NULL LIKE '%' would drop the row. A
     * routine with neither parameters nor a result yields no rows. COLUMN_TYPE maps IN, INOUT, OUT
     * and RETURN to 1, 2, 4 and 5, anything else to 0; NULLABLE is 2 (unknown).
     */
    public ResultSet getProcedureColumns(String aCatalog, String aSchemaPattern,
                                         String aProcedureNamePattern, String aColumnNamePattern)
        throws SQLException
    {
        // Argument order matches the four placeholders of the outer WHERE: catalog, schema
        // pattern, procedure pattern, column pattern. A column pattern of '' matches only unnamed
        // parameters and the RETURN rows.
        return query(SQL_PROCEDURE_COLUMNS, new String[] { aCatalog, aSchemaPattern,
                                                           aProcedureNamePattern,
                                                           aColumnNamePattern });
    }

    //-------------------------------------
    // Not offered: code 103
    //-------------------------------------

    public boolean allProceduresAreCallable() throws SQLException
    {
        // Every method from here on passes code 103 to ex.exception and then returns false, 0 or
        // null according to its type, which a caller sees only if that call returns normally.
        ex.exception((short) 103);
        return false;
    }

    public boolean allTablesAreSelectable() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean nullsAreSortedHigh() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean nullsAreSortedLow() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean nullsAreSortedAtStart() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean nullsAreSortedAtEnd() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean usesLocalFiles() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean usesLocalFilePerTable() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsMixedCaseIdentifiers() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean storesUpperCaseIdentifiers() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean storesLowerCaseIdentifiers() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean storesMixedCaseIdentifiers() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public String getIdentifierQuoteString() throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }

    public String getSQLKeywords() throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }

    public String getNumericFunctions() throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }

    public String getStringFunctions() throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }

    public String getSystemFunctions() throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }

    public String getTimeDateFunctions() throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }

    public String getExtraNameCharacters() throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }

    public boolean supportsAlterTableWithAddColumn() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsAlterTableWithDropColumn() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsColumnAliasing() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean nullPlusNonNullIsNull() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsConvert() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    /**
     * The overload with types acts the same way whatever aFromType and aToType are.
     */
    public boolean supportsConvert(int aFromType, int aToType) throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsTableCorrelationNames() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsDifferentTableCorrelationNames() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsExpressionsInOrderBy() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsOrderByUnrelated() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsGroupBy() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsGroupByUnrelated() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsGroupByBeyondSelect() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsLikeEscapeClause() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsMultipleTransactions() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsNonNullableColumns() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsMinimumSQLGrammar() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsCoreSQLGrammar() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsExtendedSQLGrammar() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsANSI92EntryLevelSQL() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsANSI92IntermediateSQL() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsANSI92FullSQL() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsIntegrityEnhancementFacility() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsOuterJoins() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsFullOuterJoins() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsLimitedOuterJoins() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public String getSchemaTerm() throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }

    public String getProcedureTerm() throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }

    public String getCatalogTerm() throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }

    public boolean isCatalogAtStart() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public String getCatalogSeparator() throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }

    public boolean supportsSchemasInDataManipulation() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsSchemasInProcedureCalls() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsSchemasInTableDefinitions() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsSchemasInIndexDefinitions() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsCatalogsInDataManipulation() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsCatalogsInProcedureCalls() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsCatalogsInTableDefinitions() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsCatalogsInIndexDefinitions() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsPositionedDelete() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsPositionedUpdate() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsSelectForUpdate() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsSubqueriesInComparisons() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsSubqueriesInExists() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsSubqueriesInIns() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsSubqueriesInQuantifieds() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsCorrelatedSubqueries() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsUnion() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsUnionAll() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsOpenCursorsAcrossRollback() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsOpenStatementsAcrossCommit() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsOpenStatementsAcrossRollback() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    /**
     * Under DatabaseMetaData, 0 from a getMax method means no limit or unknown; that value is
     * reached here only after the code 103 call returns.
     */
    public int getMaxBinaryLiteralLength() throws SQLException
    {
        ex.exception((short) 103);
        return 0;
    }

    public int getMaxCharLiteralLength() throws SQLException
    {
        ex.exception((short) 103);
        return 0;
    }

    public int getMaxColumnNameLength() throws SQLException
    {
        ex.exception((short) 103);
        return 0;
    }

    public int getMaxColumnsInGroupBy() throws SQLException
    {
        ex.exception((short) 103);
        return 0;
    }

    public int getMaxColumnsInIndex() throws SQLException
    {
        ex.exception((short) 103);
        return 0;
    }

    public int getMaxColumnsInOrderBy() throws SQLException
    {
        ex.exception((short) 103);
        return 0;
    }

    public int getMaxColumnsInSelect() throws SQLException
    {
        ex.exception((short) 103);
        return 0;
    }

    public int getMaxColumnsInTable() throws SQLException
    {
        ex.exception((short) 103);
        return 0;
    }

    public int getMaxConnections() throws SQLException
    {
        ex.exception((short) 103);
        return 0;
    }

    public int getMaxCursorNameLength() throws SQLException
    {
        ex.exception((short) 103);
        return 0;
    }

    public int getMaxIndexLength() throws SQLException
    {
        ex.exception((short) 103);
        return 0;
    }

    public int getMaxSchemaNameLength() throws SQLException
    {
        ex.exception((short) 103);
        return 0;
    }

    public int getMaxProcedureNameLength() throws SQLException
    {
        ex.exception((short) 103);
        return 0;
    }

    public int getMaxCatalogNameLength() throws SQLException
    {
        ex.exception((short) 103);
        return 0;
    }

    public int getMaxRowSize() throws SQLException
    {
        ex.exception((short) 103);
        return 0;
    }

    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public int getMaxStatementLength() throws SQLException
    {
        ex.exception((short) 103);
        return 0;
    }

    public int getMaxStatements() throws SQLException
    {
        ex.exception((short) 103);
        return 0;
    }

    public int getMaxTableNameLength() throws SQLException
    {
        ex.exception((short) 103);
        return 0;
    }

    public int getMaxTablesInSelect() throws SQLException
    {
        ex.exception((short) 103);
        return 0;
    }

    public int getMaxUserNameLength() throws SQLException
    {
        ex.exception((short) 103);
        return 0;
    }

    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean supportsDataManipulationTransactionsOnly() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean dataDefinitionCausesTransactionCommit() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean dataDefinitionIgnoredInTransactions() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    /**
     * Catalog methods in this part return null, not an empty result set, once the code 103 call
     * returns, unlike getTables and the other query-backed methods, which return what query
     * yields.
     */
    public ResultSet getColumnPrivileges(String aCatalog, String aSchema, String aTable,
                                         String aColumnNamePattern) throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }

    public ResultSet getTablePrivileges(String aCatalog, String aSchemaPattern,
                                        String aTableNamePattern) throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }

    public ResultSet getBestRowIdentifier(String aCatalog, String aSchema, String aTable,
                                          int aScope, boolean aNullable) throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }

    public ResultSet getVersionColumns(String aCatalog, String aSchema, String aTable)
        throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }

    public ResultSet getImportedKeys(String aCatalog, String aSchema, String aTable)
        throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }

    public ResultSet getExportedKeys(String aCatalog, String aSchema, String aTable)
        throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }

    public ResultSet getCrossReference(String aParentCatalog, String aParentSchema,
                                       String aParentTable, String aForeignCatalog,
                                       String aForeignSchema, String aForeignTable)
        throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }

    /**
     * No type list is offered, although TYPE_CASE above knows the server's type names; DATA_TYPE
     * codes reach callers only through getColumns and getProcedureColumns.
     */
    public ResultSet getTypeInfo() throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }

    public ResultSet getIndexInfo(String aCatalog, String aSchema, String aTable,
                                  boolean aUnique, boolean aApproximate) throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }

    public ResultSet getUDTs(String aCatalog, String aSchemaPattern, String aTypeNamePattern,
                             int[] aTypes) throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }

    public ResultSet getSuperTypes(String aCatalog, String aSchemaPattern,
                                   String aTypeNamePattern) throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }

    public ResultSet getSuperTables(String aCatalog, String aSchemaPattern,
                                    String aTableNamePattern) throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }

    public ResultSet getAttributes(String aCatalog, String aSchemaPattern,
                                   String aTypeNamePattern, String aAttributeNamePattern)
        throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }

    public boolean locatorsUpdateCopy() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean autoCommitFailureClosesAllResultSets() throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public ResultSet getClientInfoProperties() throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }

    /**
     * Functions are still listed by getProcedures with PROCEDURE_TYPE 2, and their results by
     * getProcedureColumns as RETURN rows; only this form passes code 103.
     */
    public ResultSet getFunctions(String aCatalog, String aSchemaPattern,
                                  String aFunctionNamePattern) throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }

    public ResultSet getFunctionColumns(String aCatalog, String aSchemaPattern,
                                        String aFunctionNamePattern, String aColumnNamePattern)
        throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }

    public ResultSet getPseudoColumns(String aCatalog, String aSchemaPattern,
                                      String aTableNamePattern, String aColumnNamePattern)
        throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }
}
