/*
 * Runs SQL that the server prepares once, binding values into pmeta between executions.
 * Construction sets mSql, passes the statement to mConnection.prepare and only then builds pmeta
 * from mServerParams, so each setter writes into a slot the server described. execute picks a
 * request by mID and then runs pmeta's LOB update; executeQuery and executeUpdate wrap execute and
 * check whether a result set came back. Rows queued by addBatch stay in pmeta until executeBatch
 * sends them in one array execute, and setObject picks a setter from the value's class or from the
 * driver type for a target SQL type.
 */
package Telvirel.jdbc.driver;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.ByteBuffer;
import java.sql.Array;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * A JDBC PreparedStatement. The server prepares the SQL when the statement is made and describes
 * its parameters; the values go out with each execute.
 */
public class ABPreparedStatement extends ABStatement implements PreparedStatement
{
    /** the values bound by the application */
    ABParameterMetaData pmeta;
    /** the parameters as the server describes them */
    ABParameterMetaData mServerParams;

    ABPreparedStatement(ABConnection aConnection, String aSql) throws SQLException
    {
        // Defaults: forward-only, read-only cursors held over commit.
        this(aConnection, aSql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
             ResultSet.HOLD_CURSORS_OVER_COMMIT);
    }

    ABPreparedStatement(ABConnection aConnection, String aSql, int aType, int aConcurrency,
                        int aHoldability) throws SQLException
    {
        super(aConnection, aType, aConcurrency, aHoldability);
        mSql = aSql;
        // mSql is set before prepare receives this statement, and newParams comes last because it
        // reads the parameter count and names from mServerParams.
        mConnection.prepare(this);
        newParams();
    }

    /**
     * Starts a fresh set of parameter values, named as the server names the parameters.
     */
    private void newParams() throws SQLException
    {
        // pmeta gets exactly as many slots as the server described, indexed from 1; with 3
        // parameters, names are copied for indexes 1 to 3 so bound values line up with the
        // server's order.
        int sCount = mServerParams.getParameterCount();
        pmeta = new ABParameterMetaData(this, sCount);
        for (int i = 1; i <= sCount; i++)
        {
            pmeta.setColumnName(i, mServerParams.getMetaColumn(i).getName());
        }
    }

    public boolean execute() throws SQLException
    {
        newResult();
        // newResult runs first in both cases; when mID is 0 one combined prepare-execute-fetch
        // request is written, and any other mID goes through exec.
        if (mID == 0)
        {
            mConnection.writePrepareExecuteFetchReq(this);
        }
        else
        {
            mConnection.exec(this);
        }
        // pmeta's LOB update runs only after the statement itself has run.
        pmeta.executeLobUpdate();
        return mResultSetCount > 0;
    }

    public ResultSet executeQuery() throws SQLException
    {
        // execute's false result, meaning no result set was counted, goes to ex.test with code 3
        // before mResultSet is returned.
        ex.test(!execute(), (short) 3);
        return mResultSet;
    }

    public int executeUpdate() throws SQLException
    {
        if (execute())
        {
            // A statement that produced rows has its result set closed before code 4 is passed on.
            mResultSet.close();
            ex.exception((short) 4);
        }
        return (int)mUpdateCount;
    }

    public boolean execute(String aSql) throws SQLException
    {
        // On a prepared statement the SQL-text forms of execute, executeQuery, executeUpdate and
        // addBatch all pass code 103 and never run aSql.
        ex.exception((short) 103);
        return false;
    }

    public ResultSet executeQuery(String aSql) throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }

    public int executeUpdate(String aSql) throws SQLException
    {
        ex.exception((short) 103);
        return 0;
    }

    public void addBatch(String aSql) throws SQLException
    {
        ex.exception((short) 103);
    }

    public void addBatch() throws SQLException
    {
        checkClosed();
        // getCurrentSize is the same count executeBatch tests against 0, and it is what
        // pmeta.addBatch receives for the row being queued.
        pmeta.addBatch(pmeta.getCurrentSize());
    }

    public void clearBatch() throws SQLException
    {
        checkClosed();
        pmeta.clearArray();
    }

    /**
     * Sends all batched rows in one array execute.
     */
    public int[] executeBatch() throws SQLException
    {
        checkClosed();
        // An empty batch returns a zero-length array without any call to the connection.
        if (pmeta.getCurrentSize() == 0)
        {
            return new int[0];
        }
        try
        {
            // Result slots are allocated before execArray, whose returned count sDone tells
            // getResultArray how many rows were done.
            pmeta.allocBatchResult();
            int sDone = mConnection.execArray(this);
            return pmeta.getResultArray(sDone);
        }
        finally
        {
            // The batch is cleared in finally, so it is emptied whether the array execute returns
            // or throws; a retry must queue its rows again.
            pmeta.clearArray();
        }
    }

    public void clearParameters() throws SQLException
    {
        checkClosed();
        // A fresh pmeta replaces the old one, so both bound values and any rows queued by addBatch
        // on the old pmeta are no longer reachable.
        newParams();
    }

    public ResultSetMetaData getMetaData() throws SQLException
    {
        checkClosed();
        if (mResultSetCount > 0)
        {
            return mResultSet.getMetaData();
        }
        // Before any execute has produced a result, the metadata comes from a new ABResultSet made
        // on this statement with a short 0.
        return new ABResultSet(this, (short)0).getMetaData();
    }

    public ParameterMetaData getParameterMetaData() throws SQLException
    {
        checkClosed();
        // This is the server's description of the parameters, not pmeta, so it does not reflect
        // values the application has bound.
        return mServerParams;
    }

    public void setNull(int aIndex, int aSqlType) throws SQLException
    {
        pmeta.setNull(aIndex, aSqlType);
    }

    public void setNull(int aIndex, int aSqlType, String aTypeName) throws SQLException
    {
        // aTypeName is not used; the null is bound by aSqlType alone.
        setNull(aIndex, aSqlType);
    }

    public void setBoolean(int aIndex, boolean aValue) throws SQLException
    {
        pmeta.set(aIndex, aValue);
    }

    public void setByte(int aIndex, byte aValue) throws SQLException
    {
        // A byte is widened and bound as a short, so -5 stays -5.
        pmeta.set(aIndex, (short)aValue);
    }

    public void setShort(int aIndex, short aValue) throws SQLException
    {
        pmeta.set(aIndex, aValue);
    }

    public void setInt(int aIndex, int aValue) throws SQLException
    {
        pmeta.set(aIndex, aValue);
    }

    public void setLong(int aIndex, long aValue) throws SQLException
    {
        pmeta.set(aIndex, aValue);
    }

    public void setFloat(int aIndex, float aValue) throws SQLException
    {
        pmeta.set(aIndex, aValue);
    }

    public void setDouble(int aIndex, double aValue) throws SQLException
    {
        pmeta.set(aIndex, aValue);
    }

    public void setBigDecimal(int aIndex, BigDecimal aValue) throws SQLException
    {
        // The extra 2 goes to pmeta as given; it is not taken from the value's own scale.
        pmeta.set(aIndex, aValue, 2);
    }

    public void setString(int aIndex, String aValue) throws SQLException
    {
        // Strings are bound together with mServerParams, unlike the other typed setters.
        pmeta.set(aIndex, aValue, mServerParams);
    }

    public void setBytes(int aIndex, byte[] aValue) throws SQLException
    {
        if (aValue == null)
        {
            setNull(aIndex, Types.BINARY);
        }
        else
        {
            // ByteBuffer.wrap shares aValue instead of copying it.
            pmeta.set(aIndex, ByteBuffer.wrap(aValue));
        }
    }

    public void setDate(int aIndex, Date aValue) throws SQLException
    {
        pmeta.set(aIndex, aValue);
    }

    public void setTime(int aIndex, Time aValue) throws SQLException
    {
        pmeta.set(aIndex, aValue);
    }

    public void setTimestamp(int aIndex, Timestamp aValue) throws SQLException
    {
        pmeta.set(aIndex, aValue);
    }

    public void setDate(int aIndex, Date aValue, Calendar aCal) throws SQLException
    {
        // aCal is not used, here and in the two overloads below; the value is bound exactly as
        // without a calendar.
        setDate(aIndex, aValue);
    }

    public void setTime(int aIndex, Time aValue, Calendar aCal) throws SQLException
    {
        setTime(aIndex, aValue);
    }

    public void setTimestamp(int aIndex, Timestamp aValue, Calendar aCal) throws SQLException
    {
        setTimestamp(aIndex, aValue);
    }

    public void setBlob(int aIndex, java.sql.Blob aValue) throws SQLException
    {
        if (aValue == null)
        {
            setNull(aIndex, Types.BLOB);
        }
        else
        {
            // The whole Blob is read through setBinaryStream, with its long length narrowed to
            // int.
            setBinaryStream(aIndex, aValue.getBinaryStream(), (int)aValue.length());
        }
    }

    public void setClob(int aIndex, java.sql.Clob aValue) throws SQLException
    {
        if (aValue == null)
        {
            setNull(aIndex, Types.CLOB);
        }
        else
        {
            setCharacterStream(aIndex, aValue.getCharacterStream(), (int)aValue.length());
        }
    }

    public void setBinaryStream(int aIndex, InputStream aValue, int aLength) throws SQLException
    {
        // These three int-length stream setters wrap the stream in the driver's own Blob or Clob
        // and bind that object; the long-length and length-less forms further down are refused.
        Blob sBlob = new Blob();
        sBlob.put(aValue, 0, aLength);
        pmeta.set(aIndex, sBlob);
    }

    public void setAsciiStream(int aIndex, InputStream aValue, int aLength) throws SQLException
    {
        Clob sClob = new Clob();
        sClob.setAsciiStream(aValue, aLength);
        pmeta.set(aIndex, sClob);
    }

    public void setCharacterStream(int aIndex, Reader aValue, int aLength) throws SQLException
    {
        Clob sClob = new Clob();
        sClob.setCharacterStream(aValue, aLength);
        pmeta.set(aIndex, sClob);
    }

    public void setObject(int aIndex, Object aValue) throws SQLException
    {
        // Dispatch is by the value's runtime class, tested in the order shown; null binds
        // Types.NULL, a BitSet goes to pmeta with scale 0, and any class not listed is rejected
        // with code 103 and mFixmsg[30].
        if (aValue == null)
        {
            setNull(aIndex, Types.NULL);
        }
        else if (aValue instanceof String)     setString(aIndex, (String)aValue);
        else if (aValue instanceof BigDecimal) setBigDecimal(aIndex, (BigDecimal)aValue);
        else if (aValue instanceof Integer)    setInt(aIndex, ((Integer)aValue).intValue());
        else if (aValue instanceof Long)       setLong(aIndex, ((Long)aValue).longValue());
        else if (aValue instanceof Short)      setShort(aIndex, ((Short)aValue).shortValue());
        else if (aValue instanceof Byte)       setByte(aIndex, ((Byte)aValue).byteValue());
        else if (aValue instanceof Float)      setFloat(aIndex, ((Float)aValue).floatValue());
        else if (aValue instanceof Double)     setDouble(aIndex, ((Double)aValue).doubleValue());
        else if (aValue instanceof Boolean)    setBoolean(aIndex, ((Boolean)aValue).booleanValue());
        else if (aValue instanceof byte[])     setBytes(aIndex, (byte[])aValue);
        else if (aValue instanceof Timestamp)  setTimestamp(aIndex, (Timestamp)aValue);
        else if (aValue instanceof Time)       setTime(aIndex, (Time)aValue);
        else if (aValue instanceof Date)       setDate(aIndex, (Date)aValue);
        else if (aValue instanceof java.util.BitSet) pmeta.set(aIndex, (java.util.BitSet)aValue, 0);
        else if (aValue instanceof java.sql.Blob) setBlob(aIndex, (java.sql.Blob)aValue);
        else if (aValue instanceof java.sql.Clob) setClob(aIndex, (java.sql.Clob)aValue);
        else ex.exception((short) 103, SQLStates.mFixmsg[30]);
    }

    public void setObject(int aIndex, Object aValue, int aTargetSqlType) throws SQLException
    {
        setObject(aIndex, aValue, aTargetSqlType, 0);
    }

    /**
     * Binds the value as the driver type that BindMeta.getMTType gives for the target type.
     */
    public void setObject(int aIndex, Object aValue, int aTargetSqlType, int aScale) throws SQLException
    {
        // getMTType, on this parameter's metadata, turns the JDBC target type into the driver type
        // code that the switch below tests.
        int sType = pmeta.getMetaColumn(aIndex).getMTType(aTargetSqlType);
        // A null value and a type code of 0 both bind NULL with aTargetSqlType, so setObject(i,
        // "x", t) with a t for which getMTType gives 0 stores NULL rather than "x".
        if (aValue == null || sType == 0)
        {
            setNull(aIndex, aTargetSqlType);
            return;
        }
        switch (sType)
        {
            // These four codes bind the value's toString text, so an Integer 42 binds the string
            // "42".
            case 1 :
            case 12 :
            case -8 :
            case -9 :
                setString(aIndex, aValue.toString());
                break;
            case 2 :
                setBigDecimal(aIndex, (aValue instanceof BigDecimal) ? (BigDecimal)aValue : new BigDecimal(aValue.toString()));
                break;
            // Numbers are narrowed with the Number accessors, so a Double 3.9 becomes int 3; other
            // values are parsed from trimmed toString text, so " 42 " becomes 42 and "abc" throws
            // NumberFormatException.
            case 4 :
                setInt(aIndex, (aValue instanceof Number) ? ((Number)aValue).intValue() : Integer.parseInt(aValue.toString().trim()));
                break;
            case 5 :
                setShort(aIndex, (aValue instanceof Number) ? ((Number)aValue).shortValue() : Short.parseShort(aValue.toString().trim()));
                break;
            case -5 :
                setLong(aIndex, (aValue instanceof Number) ? ((Number)aValue).longValue() : Long.parseLong(aValue.toString().trim()));
                break;
            case 6 :
            case 8 :
                setDouble(aIndex, (aValue instanceof Number) ? ((Number)aValue).doubleValue() : Double.parseDouble(aValue.toString().trim()));
                break;
            case 7 :
                setFloat(aIndex, (aValue instanceof Number) ? ((Number)aValue).floatValue() : Float.parseFloat(aValue.toString().trim()));
                break;
            // Boolean.valueOf is true only for "true" in any letter case, so "1" or "yes" binds
            // false.
            case 16 :
                setBoolean(aIndex, (aValue instanceof Boolean) ? ((Boolean)aValue).booleanValue() : Boolean.valueOf(aValue.toString().trim()).booleanValue());
                break;
            case 9 :
                // Any java.util.Date, including java.sql Date, Time and Timestamp, is converted
                // through its millisecond time; other values must be text in Timestamp.valueOf
                // form, or valueOf throws IllegalArgumentException.
                if (aValue instanceof java.util.Date)
                {
                    setTimestamp(aIndex, new Timestamp(((java.util.Date)aValue).getTime()));
                }
                else
                {
                    setTimestamp(aIndex, Timestamp.valueOf(aValue.toString().trim()));
                }
                break;
            // Only here is aScale used, and only for a BitSet; byte arrays and text go to the
            // setBitSet overloads instead.
            case -100 :
                if (aValue instanceof java.util.BitSet) pmeta.set(aIndex, (java.util.BitSet)aValue, aScale);
                else if (aValue instanceof byte[])      pmeta.setBitSet(aIndex, (byte[])aValue);
                else                                     pmeta.setBitSet(aIndex, aValue.toString());
                break;
            // Both byte codes take a byte[] as it is, or a Number as a single byte, through
            // toBytes.
            case 20001 :
                pmeta.setTelvirelBytes(aIndex, ByteBuffer.wrap(toBytes(aValue)));
                break;
            case 20002 :
                pmeta.setNibble(aIndex, ByteBuffer.wrap(toBytes(aValue)));
                break;
            // Codes not listed fall back to the class-based setObject, which ignores
            // aTargetSqlType and aScale.
            default :
                setObject(aIndex, aValue);
                break;
        }
    }

    private static byte[] toBytes(Object aValue) throws SQLException
    {
        if (aValue instanceof byte[])
        {
            return (byte[])aValue;
        }
        // A Number keeps only its low 8 bits through byteValue, so 300 becomes 44; values that are
        // neither byte[] nor Number go to ex.test with code 103.
        ex.test(!(aValue instanceof Number), (short) 103, SQLStates.mFixmsg[30]);
        return new byte[] { ((Number)aValue).byteValue() };
    }

    /* == not offered == */

    public void setUnicodeStream(int aIndex, InputStream aValue, int aLength) throws SQLException
    {
        // Each setter from here to the end passes code 103 to ex.exception and binds nothing; this
        // includes setNString, the N-character forms and the long-length and length-less stream
        // overloads, whose int-length forms above do bind.
        ex.exception((short) 103);
    }

    public void setRef(int aIndex, Ref aValue) throws SQLException
    {
        ex.exception((short) 103);
    }

    public void setArray(int aIndex, Array aValue) throws SQLException
    {
        ex.exception((short) 103);
    }

    public void setURL(int aIndex, URL aValue) throws SQLException
    {
        ex.exception((short) 103);
    }

    public void setRowId(int aIndex, RowId aValue) throws SQLException
    {
        ex.exception((short) 103);
    }

    public void setNString(int aIndex, String aValue) throws SQLException
    {
        ex.exception((short) 103);
    }

    public void setNCharacterStream(int aIndex, Reader aValue, long aLength) throws SQLException
    {
        ex.exception((short) 103);
    }

    public void setNCharacterStream(int aIndex, Reader aValue) throws SQLException
    {
        ex.exception((short) 103);
    }

    public void setNClob(int aIndex, NClob aValue) throws SQLException
    {
        ex.exception((short) 103);
    }

    public void setNClob(int aIndex, Reader aValue, long aLength) throws SQLException
    {
        ex.exception((short) 103);
    }

    public void setNClob(int aIndex, Reader aValue) throws SQLException
    {
        ex.exception((short) 103);
    }

    public void setClob(int aIndex, Reader aValue, long aLength) throws SQLException
    {
        ex.exception((short) 103);
    }

    public void setClob(int aIndex, Reader aValue) throws SQLException
    {
        ex.exception((short) 103);
    }

    public void setBlob(int aIndex, InputStream aValue, long aLength) throws SQLException
    {
        ex.exception((short) 103);
    }

    public void setBlob(int aIndex, InputStream aValue) throws SQLException
    {
        ex.exception((short) 103);
    }

    public void setSQLXML(int aIndex, SQLXML aValue) throws SQLException
    {
        ex.exception((short) 103);
    }

    public void setAsciiStream(int aIndex, InputStream aValue, long aLength) throws SQLException
    {
        ex.exception((short) 103);
    }

    public void setBinaryStream(int aIndex, InputStream aValue, long aLength) throws SQLException
    {
        ex.exception((short) 103);
    }

    public void setCharacterStream(int aIndex, Reader aValue, long aLength) throws SQLException
    {
        ex.exception((short) 103);
    }

    public void setAsciiStream(int aIndex, InputStream aValue) throws SQLException
    {
        ex.exception((short) 103);
    }

    public void setBinaryStream(int aIndex, InputStream aValue) throws SQLException
    {
        ex.exception((short) 103);
    }

    public void setCharacterStream(int aIndex, Reader aValue) throws SQLException
    {
        ex.exception((short) 103);
    }
}
