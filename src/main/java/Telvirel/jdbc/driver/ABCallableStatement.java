/*
 * Maps the JDBC CallableStatement contract onto the prepared-statement machinery this class
 * inherits, and the inherited pmeta object holds every output value read here. Each constructor
 * first passes the SQL text through the connection's nativeSQL, so the parent only sees the
 * rewritten text. Positional getters read straight from pmeta. Name-taking getters and setters
 * turn the name into a position with pmeta.getColumnNo and then reuse the positional overload, so
 * both paths share one code route per type. Calendar, Map and type-name arguments are accepted and
 * dropped. Features the class does not handle call ex.exception with code 103 and, if that call
 * returns, yield null or nothing.
 */
package Telvirel.jdbc.driver;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

public class ABCallableStatement
        extends ABPreparedStatement
        implements CallableStatement
{
    /**
     * Serialization version field. Changing it changes the identity that Java serialization
     * checks, if the inherited hierarchy is serializable.
     */
    static final long serialVersionUID = 5L;
        
    /**
     * The connection's nativeSQL rewrites the caller's SQL before super runs, so the parent never
     * sees the raw string.
     */
    ABCallableStatement(ABConnection c, String sql) throws SQLException
    {
        super(c, c.nativeSQL(sql));
    }
    
    /**
     * Result set type, concurrency and holdability pass through unchanged to the parent. Only the
     * SQL text is rewritten by nativeSQL first.
     */
    ABCallableStatement(ABConnection aConnection, String sql, 
            int aResultSetType, int aResultSetConcurrency, int aResultSetHoldability)
    throws SQLException
    {
        super(aConnection, aConnection.nativeSQL(sql), 
                aResultSetType, aResultSetConcurrency, aResultSetHoldability);
    }

    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getArray(int)
     */
    public Array getArray(int parameterIndex) throws SQLException
    {
        // Array output is rejected through ex.exception with code 103, the same code every
        // rejected member in this class uses.
        ex.exception((short) 103);
        
        // Reached only if ex.exception returns instead of throwing, so callers would see null.
        return null;
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getArray(java.lang.String)
     */
    public Array getArray(String parameterName) throws SQLException
    {
        // The name overload is rejected the same way and does not look the name up first.
        ex.exception((short) 103);
        
        return null;
    }   
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getBigDecimal(int)
     */
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException
    {
        // Unlike the other positional getters, this reads through the parameter's metadata column
        // at pmeta.getCurrentPos(). The scale stored by registerOutParameter(int, int, int) lives
        // on that same column.
        return pmeta.getMetaColumn(parameterIndex).getBigDecimal(pmeta.getCurrentPos());
    }   
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getBigDecimal(int, int)
     */
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException
    {
        // Fetches the unscaled value through the positional getter above, then rescales it.
        BigDecimal bd = getBigDecimal(parameterIndex);
        
        // A NULL output stays null, because setScale cannot be called on it.
        if( bd != null )
        {
            // Half-even rounding sends ties to the even neighbour. At scale 2, 2.345 becomes 2.34
            // and 2.355 becomes 2.36, and 2.3461 becomes 2.35 as a plain round-up.
            bd = bd.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
        }
        
        return bd;
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getBigDecimal(java.lang.String)
     */
    public BigDecimal getBigDecimal(String parameterName) throws SQLException
    {
        // pmeta.getColumnNo maps the parameter name to the position the positional getter expects.
        // Every name overload below uses this same lookup.
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        return getBigDecimal(columnIndex);
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getBlob(int)
     */
    public java.sql.Blob getBlob(int parameterIndex) throws SQLException
    {
        // Blob retrieval is left wholly to pmeta for the given position.
        return pmeta.getBlob(parameterIndex);
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getBlob(java.lang.String)
     */
    public java.sql.Blob getBlob(String parameterName) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        return getBlob(columnIndex);
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getBoolean(int)
     */
    public boolean getBoolean(int parameterIndex) throws SQLException
    {
        // The value is read as text and parsed with Boolean.valueOf. Only "true" in any letter
        // case gives true, while "1", "T", "yes" and null all give false.
        return Boolean.valueOf(getString(parameterIndex)).booleanValue();
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getBoolean(java.lang.String)
     */
    public boolean getBoolean(String parameterName) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        return getBoolean(columnIndex);
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getByte(int)
     */
    public byte getByte(int parameterIndex) throws SQLException
    {
        // Byte conversion happens inside pmeta, not here.
        return pmeta.getByte(parameterIndex);
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getByte(java.lang.String)
     */
    public byte getByte(String parameterName) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        return getByte(columnIndex);
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getBytes(int)
     */
    public byte[] getBytes(int parameterIndex) throws SQLException
    {
        // Returns whatever pmeta yields for the position; no copy is made in this method.
        return pmeta.getBytes(parameterIndex);
    }

    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getBytes(java.lang.String)
     */
    public byte[] getBytes(String parameterName) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        return getBytes(columnIndex);
    }    
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getClob(int)
     */
    public java.sql.Clob getClob(int parameterIndex) throws SQLException
    {
        // Clob retrieval is left to pmeta.
        return pmeta.getClob(parameterIndex);
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getClob(java.lang.String)
     */
    public java.sql.Clob getClob(String parameterName) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        return getClob(columnIndex);
    }  
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getDate(int)
     */
    public Date getDate(int parameterIndex) throws SQLException
    {
        return  pmeta.getDate(parameterIndex);
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getDate(int, java.util.Calendar)
     */
    public Date getDate(int parameterIndex, Calendar cal) throws SQLException
    {
        // The Calendar is ignored, so the result equals getDate(parameterIndex) with no time-zone
        // adjustment.
        return getDate(parameterIndex);
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getDate(java.lang.String)
     */
    public Date getDate(String parameterName) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        return getDate(columnIndex);
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getDate(java.lang.String, java.util.Calendar)
     */
    public Date getDate(String parameterName, Calendar cal) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        // This forwards the Calendar, but the positional overload drops it anyway.
        return getDate(columnIndex, cal);
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getDouble(int)
     */
    public double getDouble(int parameterIndex) throws SQLException
    {
        // Numeric conversion for double happens inside pmeta.
        return  pmeta.getDouble(parameterIndex);
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getDouble(java.lang.String)
     */
    public double getDouble(String parameterName) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        return getDouble(columnIndex);
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getFloat(int)
     */
    public float getFloat(int parameterIndex) throws SQLException
    {
        return  pmeta.getFloat(parameterIndex);
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getFloat(java.lang.String)
     */
    public float getFloat(String parameterName) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        return getFloat(columnIndex);
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getInt(int)
     */
    public int getInt(int parameterIndex) throws SQLException
    {
        // Integer conversion happens inside pmeta. Whether a NULL output gives 0 depends on pmeta,
        // since wasNull below never reports it.
        return  pmeta.getInt(parameterIndex);
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getInt(java.lang.String)
     */
    public int getInt(String parameterName) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        return getInt(columnIndex);
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getLong(int)
     */
    public long getLong(int parameterIndex) throws SQLException
    {
        return  pmeta.getLong(parameterIndex);
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getLong(java.lang.String)
     */
    public long getLong(String parameterName) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        return getLong(columnIndex);
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getObject(int)
     */
    public Object getObject(int parameterIndex) throws SQLException
    {
        // The Java type of the returned object is chosen by pmeta for this position.
        return  pmeta.getObject(parameterIndex);
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getObject(int, java.util.Map)
     */
    public Object getObject(int parameterIndex, Map map) throws SQLException
    {
        // The type map is ignored, so custom type mappings have no effect here.
        return getObject(parameterIndex);
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getObject(java.lang.String)
     */
    public Object getObject(String parameterName) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        return getObject(columnIndex);
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getObject(java.lang.String, java.util.Map)
     */
    public Object getObject(String parameterName, Map map) throws SQLException
    {
        // Drops the map and reuses the name-only overload, which resolves the name itself.
        return getObject(parameterName);
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getRef(int)
     */
    public Ref getRef(int parameterIndex) throws SQLException
    {
        // REF output is rejected with code 103.
        ex.exception((short) 103);
        
        return null;
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getRef(java.lang.String)
     */
    public Ref getRef(String parameterName) throws SQLException
    {
        ex.exception((short) 103);
        
        return null;
    }

    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getShort(int)
     */
    public short getShort(int parameterIndex) throws SQLException
    {
        return  pmeta.getShort(parameterIndex);
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getShort(java.lang.String)
     */
    public short getShort(String parameterName) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        return getShort(columnIndex);
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getString(int)
     */
    public String getString(int parameterIndex) throws SQLException
    {
        // Text form comes from pmeta. getBoolean and getCharacterStream both build on this method.
        return  pmeta.getString(parameterIndex);
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getString(java.lang.String)
     */
    public String getString(String parameterName) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        return getString(columnIndex);
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getTime(int)
     */
    public Time getTime(int parameterIndex) throws SQLException
    {
        return  pmeta.getTime(parameterIndex);
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getTime(int, java.util.Calendar)
     */
    public Time getTime(int parameterIndex, Calendar cal) throws SQLException
    {
        // The Calendar is ignored, the same as in getDate(int, Calendar).
        return getTime(parameterIndex);
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getTime(java.lang.String)
     */
    public Time getTime(String parameterName) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        return getTime(columnIndex);
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getTime(java.lang.String, java.util.Calendar)
     */
    public Time getTime(String parameterName, Calendar cal) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        return getTime(columnIndex, cal);
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getTimestamp(int)
     */
    public Timestamp getTimestamp(int parameterIndex) throws SQLException
    {
        return  pmeta.getTimestamp(parameterIndex);
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getTimestamp(int, java.util.Calendar)
     */
    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException
    {
        // The Calendar is ignored here too, so a timestamp is returned as pmeta produces it.
        return getTimestamp(parameterIndex);
    }   
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getTimestamp(java.lang.String)
     */
    public Timestamp getTimestamp(String parameterName) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        return getTimestamp(columnIndex);
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getTimestamp(java.lang.String, java.util.Calendar)
     */
    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        return getTimestamp(columnIndex, cal);
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getURL(int)
     */
    public URL getURL(int parameterIndex) throws SQLException
    {
        // URL output is rejected with code 103 for both the positional and the name overloads.
        ex.exception((short) 103);
        
        return null;
    }
    
    /* (non-Javadoc)
     * @see java.sql.CallableStatement#getURL(java.lang.String)
     */
    public URL getURL(String parameterName) throws SQLException
    {
        ex.exception((short) 103);
        
        return null;
    }

    public void registerOutParameter(int parameterIndex, int jdbcType) throws SQLException
    {
        // Registration is handed straight to pmeta, which the getters above read from.
        pmeta.registerOutParameter(parameterIndex, jdbcType);
    }

    public void registerOutParameter(int parameterIndex, int type, int scale) throws SQLException
    {
        // The type is registered first. The scale is then stored on that parameter's metadata
        // column, the same column getBigDecimal(int) reads.
        pmeta.registerOutParameter(parameterIndex, type);
        // If the column lookup fails, the type has already been registered, because registration
        // ran first.
        pmeta.getMetaColumn(parameterIndex).setScale(scale);
    }

    public void registerOutParameter(int parameterIndex, int jdbcType, String typeName) throws SQLException
    {
        // typeName is dropped, so this behaves exactly like the two-argument form.
        pmeta.registerOutParameter(parameterIndex, jdbcType);
    }
    
    public void registerOutParameter(String parameterName, int type) throws SQLException
    { 
        // Resolves the name once and reuses the positional registration.
        registerOutParameter(pmeta.getColumnNo(parameterName), type);
    }
    
    public void registerOutParameter(String parameterName, int type, int scale) throws SQLException
    {
        // Going through the positional three-argument overload means the scale is also stored on
        // the metadata column.
        registerOutParameter(pmeta.getColumnNo(parameterName), type, scale);
    }
    
    public void registerOutParameter(String parameterName, int type, String typeName) throws SQLException
    {
        // typeName is dropped here, the same as in the positional overload.
        registerOutParameter(pmeta.getColumnNo(parameterName), type);
    }
    
    public void setAsciiStream(String parameterName, InputStream inputStream, int length) throws SQLException
    {
        // ASCII stream input is bound through setBinaryStream. The bytes reach the parameter
        // exactly as a binary stream of the same length would.
        setBinaryStream(parameterName, inputStream, length);
    }
    
    public void setBigDecimal(String parameterName, BigDecimal value) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        // The positional setter is inherited from the parent prepared statement.
        setBigDecimal(columnIndex, value);
    }
    
    public void setBinaryStream(String parameterName, InputStream inputStream, int length) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        // Only this int-length form works by name. The no-length and long-length overloads further
        // down are rejected.
        setBinaryStream(columnIndex,inputStream, length);
    }
    
    public void setBoolean(String parameterName, boolean value) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        setBoolean(columnIndex, value);
    }

    public void setByte(String parameterName, byte value) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        setByte(columnIndex, value);
    }

    public void setBytes(String parameterName, byte[] value) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        setBytes(columnIndex, value);
    }

    public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        setCharacterStream(columnIndex, reader, length);
    }
    
    public void setDate(String parameterName, Date value) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        setDate(columnIndex, value);
    }
    
    public void setDate(String parameterName, Date value, Calendar cal) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        // cal is not passed on, unlike setTime and setTimestamp with a Calendar, which forward it.
        setDate(columnIndex, value);
    }    
    
    public void setDouble(String parameterName, double value) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        setDouble(columnIndex, value);
    }

    public void setFloat(String parameterName, float value) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        setFloat(columnIndex, value);
    }
    
    public void setInt(String parameterName, int value) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        setInt(columnIndex, value);
    }
 
    public void setLong(String parameterName, long value) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        setLong(columnIndex, value);
    }

    public void setNull(String parameterName, int type) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        // The SQL type is forwarded to the positional setNull.
        setNull(columnIndex, type);
    }

    public void setNull(String parameterName, int type, String typeName) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        // typeName is dropped, so this matches setNull(String, int).
        setNull(columnIndex, type);
    }
    
    public void setObject(String parameterName, Object value) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        setObject(columnIndex, value);
    }
    
    public void setObject(String parameterName, Object value, int targetSqlType) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        setObject(columnIndex, value, targetSqlType);
    }
    
    public void setObject(String parameterName, Object value, int targetSqlType, int scale) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        // targetSqlType and scale both reach the positional setObject unchanged.
        setObject(columnIndex, value, targetSqlType, scale);
    }
    
    public void setShort(String parameterName, short value) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        setShort(columnIndex, value);
    }
    
    public void setString(String parameterName, String value) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        setString(columnIndex, value);
    }
    
    public void setTime(String parameterName, Time value) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        setTime(columnIndex, value);
    }
    
    public void setTime(String parameterName, Time value, Calendar cal) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        // Here the Calendar does reach the positional setter.
        setTime(columnIndex, value, cal);
    }

    public void setTimestamp(String parameterName, Timestamp value) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        setTimestamp(columnIndex, value);
    }
    
    public void setTimestamp(String parameterName, Timestamp value, Calendar cal) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        // The Calendar is forwarded, the same as for setTime.
        setTimestamp(columnIndex, value, cal);
    }

    public void setURL(String parameterName, URL url) throws SQLException
    {
        int columnIndex = pmeta.getColumnNo(parameterName);
        
        // The URL is handed to the positional setURL of the parent.
        setURL(columnIndex, url);
    }

    public boolean wasNull() throws SQLException
    {
        // Always false, whatever was last read. A NULL read through a primitive getter such as
        // getInt is not signalled here; only object getters that return null show it.
        return false;
    }
    
	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#getNClob(int)
	 */
	public NClob getNClob(int parameterIndex) throws SQLException {
		
		// NClob output is rejected with code 103.
		ex.exception((short) 103);
		return null;
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#getNClob(java.lang.String)
	 */
	public NClob getNClob(String parameterName) throws SQLException {
		
		ex.exception((short) 103);
		return null;
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#getNString(int)
	 */
	public String getNString(int parameterIndex) throws SQLException {
		
		// National-character strings are rejected, while getString(int) is available.
		ex.exception((short) 103);
		return null;
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#getNString(java.lang.String)
	 */
	public String getNString(String parameterName) throws SQLException {
		
		ex.exception((short) 103);
		return null;
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#getRowId(int)
	 */
	public RowId getRowId(int parameterIndex) throws SQLException {

		// RowId output is rejected for both overloads.
		ex.exception((short) 103);
		return null;
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#getRowId(java.lang.String)
	 */
	public RowId getRowId(String parameterName) throws SQLException {

		ex.exception((short) 103);
		return null;
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#getSQLXML(int)
	 */
	public SQLXML getSQLXML(int parameterIndex) throws SQLException {

		// SQLXML output is rejected.
		ex.exception((short) 103);
		return null;
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#getSQLXML(java.lang.String)
	 */
	public SQLXML getSQLXML(String parameterName) throws SQLException {

		ex.exception((short) 103);
		return null;
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#setNClob(java.lang.String, java.sql.NClob)
	 */
	public void setNClob(String parameterName, NClob value) throws SQLException {
		
		// Setting an NClob by name is rejected. The parameter is not looked up, so an unknown name
		// gives the same result.
		ex.exception((short) 103);

	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#setNClob(java.lang.String, java.io.Reader, long)
	 */
	public void setNClob(String parameterName, Reader reader, long length) throws SQLException {

		ex.exception((short) 103);

	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#setNClob(java.lang.String, java.io.Reader)
	 */
	public void setNClob(String parameterName, Reader reader) throws SQLException {

		ex.exception((short) 103);

	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#setNString(java.lang.String, java.lang.String)
	 */
	public void setNString(String parameterName, String value) throws SQLException {

		// setNString by name is rejected, while setString(String, String) works.
		ex.exception((short) 103);

	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#setRowId(java.lang.String, java.sql.RowId)
	 */
	public void setRowId(String parameterName, RowId value) throws SQLException {

		// setRowId by name is rejected.
		ex.exception((short) 103);

	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#setSQLXML(java.lang.String, java.sql.SQLXML)
	 */
	public void setSQLXML(String parameterName, SQLXML value) throws SQLException {

		// setSQLXML by name is rejected.
		ex.exception((short) 103);

	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#getCharacterStream(int)
	 */
	public Reader getCharacterStream(int parameterIndex) throws SQLException {

		// Read through getString, as ABResultSet.getCharacterStream does; NULL gives null.
		String sValue = getString(parameterIndex);
		if (sValue == null) return null;
		// The whole value is copied to a char array before the reader is built. For "abc" the
		// reader yields 'a', 'b', 'c' and then -1, with no further calls into pmeta.
		return new java.io.CharArrayReader(sValue.toCharArray());
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#getCharacterStream(java.lang.String)
	 */
	public Reader getCharacterStream(String parameterName) throws SQLException {

		int columnIndex = pmeta.getColumnNo(parameterName);
		// Resolves the name and reuses the positional reader above, so NULL also gives null here.
		return getCharacterStream(columnIndex);
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#getNCharacterStream(int)
	 */
	public Reader getNCharacterStream(int parameterIndex) throws SQLException {

		// National-character streams are rejected, while getCharacterStream works.
		ex.exception((short) 103);
		return null;
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#getNCharacterStream(java.lang.String)
	 */
	public Reader getNCharacterStream(String parameterName) throws SQLException {

		ex.exception((short) 103);
		return null;
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#getObject(int, java.lang.Class)
	 */
	public Object getObject(int parameterIndex, Class type) throws SQLException {

		// The Class-typed getObject is rejected, unlike the Map overload, which simply ignores its
		// map.
		ex.exception((short) 103);
		return null;
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#getObject(java.lang.String, java.lang.Class)
	 */
	public Object getObject(String parameterName, Class type) throws SQLException {

		// The name form of the Class-typed getObject is rejected the same way.
		ex.exception((short) 103);
		return null;
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#setAsciiStream(java.lang.String, java.io.InputStream)
	 */
	public void setAsciiStream(String parameterName, InputStream inputStream) throws SQLException {

		// The no-length ASCII stream form is rejected, while the int-length overload forwards to
		// setBinaryStream.
		ex.exception((short) 103);
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#setAsciiStream(java.lang.String, java.io.InputStream, long)
	 */
	public void setAsciiStream(String parameterName, InputStream inputStream, long length) throws SQLException {

		// The long-length form is rejected too, so callers need an int length to bind an ASCII
		// stream by name.
		ex.exception((short) 103);
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#setBinaryStream(java.lang.String, java.io.InputStream)
	 */
	public void setBinaryStream(String parameterName, InputStream inputStream) throws SQLException {

		// The no-length binary stream by name is rejected.
		ex.exception((short) 103);
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#setBinaryStream(java.lang.String, java.io.InputStream, long)
	 */
	public void setBinaryStream(String parameterName, InputStream inputStream, long length) throws SQLException {

		// The long-length binary stream is rejected, although the int-length name overload
		// resolves the name and binds it.
		ex.exception((short) 103);
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#setCharacterStream(java.lang.String, java.io.Reader)
	 */
	public void setCharacterStream(String parameterName, Reader reader) throws SQLException {

		// The no-length character stream by name is rejected.
		ex.exception((short) 103);
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#setCharacterStream(java.lang.String, java.io.Reader, long)
	 */
	public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {

		// Only the int-length setCharacterStream by name is delegated; this long-length form is
		// rejected.
		ex.exception((short) 103);
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#setNCharacterStream(java.lang.String, java.io.Reader)
	 */
	public void setNCharacterStream(String parameterName, Reader reader) throws SQLException {

		// National-character streams by name are rejected in both forms.
		ex.exception((short) 103);
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#setNCharacterStream(java.lang.String, java.io.Reader, long)
	 */
	public void setNCharacterStream(String parameterName, Reader reader, long length) throws SQLException {

		ex.exception((short) 103);
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#setBlob(java.lang.String, java.sql.Blob)
	 */
	public void setBlob(String parameterName, java.sql.Blob value) throws SQLException {

		// Setting a Blob by name is rejected, while getBlob by name reads through pmeta.
		ex.exception((short) 103);
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#setBlob(java.lang.String, java.io.InputStream)
	 */
	public void setBlob(String parameterName, InputStream inputStream) throws SQLException {

		// Binding a Blob from a stream by name is rejected.
		ex.exception((short) 103);
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#setBlob(java.lang.String, java.io.InputStream, long)
	 */
	public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {

		// The length-given Blob stream form is rejected as well.
		ex.exception((short) 103);
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#setClob(java.lang.String, java.sql.Clob)
	 */
	public void setClob(String parameterName, java.sql.Clob value) throws SQLException {

		// Setting a Clob by name is rejected, while getClob by name works.
		ex.exception((short) 103);
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#setClob(java.lang.String, java.io.Reader)
	 */
	public void setClob(String parameterName, Reader reader) throws SQLException {

		// Binding a Clob from a Reader by name is rejected.
		ex.exception((short) 103);
	}

	/* (non-Javadoc)
	 * @see java.sql.CallableStatement#setClob(java.lang.String, java.io.Reader, long)
	 */
	public void setClob(String parameterName, Reader reader, long length) throws SQLException {

		// The length-given Clob Reader form is rejected with the same code 103, like every other
		// rejected member in this class.
		ex.exception((short) 103);
	}
}
