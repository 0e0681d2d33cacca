/*
 * Implements a read-only JDBC result set that takes rows from the server through ABConnection and
 * reads column values from per-column buffers held in ABResultSetMetaData. Forward-only sets fetch
 * one batch at a time in fetchPosition whenever next() reaches the last received row.
 * Scroll-insensitive sets pull every batch in fetchAll before moving, then map a 0-based cursor
 * onto a buffer number and an index inside that buffer. Each column getter reads its column's
 * BindMeta at mBufferIndex, so next(), absolute() or a wrapper of them must position the set
 * first, and the metadata must already exist through getMetaData or addMetaColumn. Most update,
 * insert and delete calls raise error 103 or 30; the int-length stream updates are the exception,
 * since they write into the driver's Clob or Blob values.
 */
package Telvirel.jdbc.driver;

import java.io.CharArrayReader;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * Extends ArrayList so the set itself is the list passed to the metadata's fetch-buffer methods;
 * clear() and close() empty it.
 */
public class ABResultSet extends ArrayList implements ResultSet, SQLStates {

	static final long serialVersionUID = 1L;

	/**
	 * Lifecycle states kept in mState: close() acts only after INIT and notifies the connection
	 * only from BEGIN, fetchAll keeps requesting batches while BEGIN holds, and fetchPosition
	 * stops requesting in END or CLOSED.
	 */
	static final int RESULT_SET_INIT_STATE	 = 0;
	static final int RESULT_SET_BEGIN_STATE = 1;
	static final int RESULT_SET_END_STATE	 = 2;
	static final int RESULT_SET_CLOSED_STATE= 3;

	private ABConnection		mConnection;
	private ABResultSetMetaData mMetaData;
	private short				mResultSetID;
	private int					mFetchSize;  // jdbc: fetch size
	private int					mMaxRows;	 // jdbc: max rows
	/**
	 * Set once no more rows will be requested, either after fetchAll or when a forward-only batch
	 * comes back short or empty; clear() resets it.
	 */
	private boolean				mLastFetched;
	/**
	 * 0-based index of the current row; -1 means before the first row, and getRow() reports this
	 * plus one.
	 */
	private int					mCurrentCursorPosition;
	/**
	 * Number of rows received so far, capped at max rows by fetchAll, so valid cursor values run
	 * from 0 to this minus one.
	 */
	private int					mCurrentFetchPosition; // jdbc: fetch position
	/**
	 * Row index inside the loaded fetch buffer, passed to every column getter; the constructor
	 * does not set it, so it starts at 0.
	 */
	private int					mBufferIndex;

	private	int				  mMoveDirection;

	private ABStatement			mStatement;
	private int					mResultSetType;

	private int			mState;

	/**
	 * Counters handled through the init, inc, get and set methods below; the constructor zeroes
	 * them.
	 */
	private int					   mFetchedRowNum;
	private short				   mFetchedColNum;

	/**
	 * Holds the warnings returned by getWarnings; clearWarnings and close empty it.
	 */
	private ex mWarnings = new ex();

	/**
	 * Copies fetch size, max rows, type and connection from the statement and starts before the
	 * first row, with nothing fetched and no metadata. The list gets an initial capacity of 16
	 * only for scroll-insensitive sets, the type whose fetchAll and next pass this list to the
	 * metadata buffer methods.
	 */
	ABResultSet(ABStatement	aStatement, short aResultSetNo) throws SQLException
	{
		super(aStatement.getResultSetType() == ResultSet.TYPE_SCROLL_INSENSITIVE ? 16 : 0);

		mStatement           = aStatement;
		mMetaData            = null;
		mFetchSize           = aStatement.getFetchSize();
		mMaxRows             = aStatement.getMaxRows();
		mCurrentCursorPosition = -1;
		mCurrentFetchPosition  = 0;
		mLastFetched           = false;
		mConnection          = (ABConnection)aStatement.getConnection();
		mResultSetType       = aStatement.getResultSetType();
		mResultSetID         = aResultSetNo;
		mMoveDirection       = 0;

		mState               = RESULT_SET_INIT_STATE;
		initFetchedRowAndColNumber();
	} // ABResultSet

	/**
	 * Works only for scroll-insensitive sets; every other type raises 103. After fetchAll, the
	 * 1-based argument becomes a 0-based index, and it is accepted only below the fetched count.
	 * The buffer holding that row is loaded, and the index inside it becomes mBufferIndex. With 25
	 * rows and fetch size 10, absolute(-3) gives 22, buffer 22/10 = 2, index 22%10 = 2.
	 */
	public boolean absolute (int aRowNo) throws SQLException
	{
		// Resets the metadata's record of the last column read, which wasNull() consults.
		if (mMetaData != null) mMetaData.initLastGetterColPos();
		switch (mResultSetType) {
			case ResultSet.TYPE_SCROLL_INSENSITIVE :
				// With max rows set, row numbers beyond the limit are refused.
				ex.test(mMaxRows != 0 && aRowNo > mMaxRows, (short) 100);
				// All rows are fetched first, so a negative row counts back from the last one.
				boolean sHasRows = fetchAll();
				// convert to a 0-based row index; negative values count back from the fetch position
				if( mMaxRows == 0 ) aRowNo = (aRowNo<0)?mCurrentFetchPosition+aRowNo:aRowNo-1;
				else aRowNo = (aRowNo<0)?mCurrentFetchPosition+aRowNo%mMaxRows:aRowNo-1;
				// A negative row under max rows was first reduced modulo max rows, keeping its
				// sign: with max rows 5 and 5 rows fetched, absolute(-7) gives 5 + (-7 % 5) = 3.
				// An empty set, or an index at or past the fetched count, returns false.
				if (sHasRows && aRowNo < mCurrentFetchPosition) {
					int idx = aRowNo / mFetchSize;
					mMetaData.readBufferIntoMetaData(this, idx);

					mCurrentCursorPosition = aRowNo;
					mBufferIndex   = mCurrentCursorPosition % mFetchSize;
					// A negative index such as the -1 from absolute(0) still loads buffer 0,
					// because integer division truncates toward zero, but it returns false and
					// leaves the cursor before the first row.
					if( mBufferIndex  >= 0 )
						return true;
				}
				break;
			case ResultSet.TYPE_FORWARD_ONLY :
			default :
				ex.exception((short) 103);
		}
		return false;
	} // absolute

	/**
	 * Loads every row, then parks the cursor at the fetched count, one past the last 0-based
	 * index; on an empty set the cursor is left as it was.
	 */
	public void afterLast() throws SQLException	{
		ex.test(mResultSetType == ResultSet.TYPE_FORWARD_ONLY, (short) 103);
		if (fetchAll())
			mCurrentCursorPosition = mCurrentFetchPosition;
	} // afterLast

	/**
	 * absolute(0) converts to index -1, which puts the cursor before the first row; its false
	 * result is ignored here.
	 */
	public void beforeFirst() throws SQLException {
		ex.test(mResultSetType == ResultSet.TYPE_FORWARD_ONLY, (short) 103);
		absolute(0);
	} // beforeFirst

	public void cancelRowUpdates() throws SQLException {
		ex.exception((short) 30);
	} // cancelRowUpdates

	/**
	 * Also puts the cursor before the first row, forgets fetched rows, re-reads max rows from the
	 * statement and allows fetching again, then empties the list.
	 */
	public void clear() {
		mCurrentCursorPosition = -1;
		mBufferIndex     = -1;
		mCurrentFetchPosition = 0;
		mMaxRows	     = mStatement.getMaxRows();
		mLastFetched     = false;
		super.clear();
	} // clear

	public void clearWarnings() throws SQLException {
		mWarnings.clearWarnings();
	} // clearWarnings

	/**
	 * Acts only once the set has left INIT, and tells the connection to close it only from BEGIN.
	 * Afterwards the list is emptied, positions and warnings are cleared, and isClosed() reports
	 * true. A second call in CLOSED repeats the local reset without contacting the connection.
	 */
	public void close() throws SQLException {
		if (mState != RESULT_SET_INIT_STATE)
		{
			if( mState == RESULT_SET_BEGIN_STATE ) mConnection.close(this);
			mState = RESULT_SET_CLOSED_STATE;
			super.clear();
			mCurrentFetchPosition   = 0;
			mCurrentCursorPosition  = 0;
			mWarnings.clearWarnings();
		}
	} // close

	public void deleteRow() throws SQLException {
		ex.exception((short) 103);
	} // deleteRow

	/**
	 * Column numbers are 1-based; a result of 0 or below means no such column and raises error 19.
	 */
	public int findColumn(String columnName) throws SQLException {
		int		ret = mMetaData.getColumnNo(columnName);
		ex.test(ret <= 0, (short) 19);
		return ret;
	} // findColumn

	public boolean first() throws SQLException {
		return absolute(1);
	} // first

	public Array getArray(int columnIndex) throws SQLException {
		ex.exception((short) 103);
		return null;
	} // getArray

	public Array getArray(String columnName) throws SQLException {
		ex.exception((short) 103);
		return null;
	} // getArray

	/**
	 * Only a value of the driver's own Clob type (java.sql.Clob is not imported here) gives a
	 * stream. A null value yields null, and any other value raises 103.
	 */
	public InputStream getAsciiStream(int columnIndex) throws SQLException {

		Object obj = getObject (columnIndex);
		if (obj != null) {
			if (obj instanceof Clob) {
				return ((Clob)obj).getAsciiStream ();
			} else {
				ex.exception((short) 103);
			}
		}
		return null;

	} // getAsciiStream

	public InputStream getAsciiStream(String cname) throws SQLException {
		return getAsciiStream(getColumnNo(cname));
	} // getAsciiStream

	/**
	 * Like the other typed getters, reads the column's BindMeta at mBufferIndex, so the value
	 * belongs to whichever row was last positioned on.
	 */
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		BindMeta metaColumn = mMetaData.getMetaColumn(columnIndex);
		return metaColumn.getBigDecimal(mBufferIndex);
	} // getBigDecimal

	public BigDecimal getBigDecimal(int column, int scale) throws SQLException {

		BigDecimal ret = getBigDecimal(column);
		// Half-even rounding sends ties to the even digit: 2.345 at scale 2 becomes 2.34, while
		// 2.355 becomes 2.36.
		ret = ret.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
		return ret;
	} // getBigDecimal

	public BigDecimal getBigDecimal(String cname) throws SQLException {
		return getBigDecimal(findColumn(cname));
	} // getBigDecimal

	public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {

		BigDecimal ret = getBigDecimal(findColumn(columnName));
		ret = ret.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
		return ret;
	} // getBigDecimal

	/**
	 * A null Blob from getBlob gives a null stream rather than an error.
	 */
	public InputStream getBinaryStream(int columnIndex) throws SQLException {

		java.sql.Blob b = getBlob(columnIndex);
		if (b != null) {
			return b.getBinaryStream();
		}
		return null;

	} // getBinaryStream

	public InputStream getBinaryStream(String cname) throws SQLException {
		return getBinaryStream(findColumn(cname));
	} // getBinaryStream

	public java.sql.Blob getBlob(int columnIndex) throws SQLException {
		return mMetaData.getMetaColumn(columnIndex).blobValue (mBufferIndex);
    } // getBlob

	public java.sql.Blob getBlob(String cname) throws SQLException {
		return getBlob(findColumn(cname));
    } // getBlob

	public boolean getBoolean(int columnIndex) throws SQLException {
		BindMeta metaColumn = mMetaData.getMetaColumn(columnIndex);
		return metaColumn.boolValue(mBufferIndex);
	} // getBoolean

	public boolean getBoolean(String cname) throws SQLException {
		return getBoolean(findColumn(cname));
	} // getBoolean

	public byte getByte(int columnIndex) throws SQLException {
		BindMeta metaColumn = mMetaData.getMetaColumn(columnIndex);
		return metaColumn.byteValue(mBufferIndex);
	} // getByte

	public byte getByte(String cname) throws SQLException {
		return getByte(findColumn(cname));
	} // getByte

	public byte[] getBytes(int columnIndex) throws SQLException {
		BindMeta metaColumn = mMetaData.getMetaColumn(columnIndex);
		return metaColumn.bytesValue(mBufferIndex);
	} // getBytes

	public byte[] getBytes(String cname) throws SQLException {
		return getBytes(findColumn(cname));
	} // getBytes

    /**
     * Wraps a char copy of the string value in a CharArrayReader; a null string gives a null
     * reader.
     */
    public Reader getCharacterStream(int column) throws SQLException {
    	String tmp = getString(column);
    	if( tmp == null )return null;
    	return  new CharArrayReader(getString(column).toCharArray());
    } // getCharacterStream

    public Reader getCharacterStream(String cname) throws SQLException {
    	return getCharacterStream(findColumn(cname));
    } // getCharacterStream

	public java.sql.Clob getClob(int columnIndex) throws SQLException {
		return mMetaData.getMetaColumn(columnIndex).clobValue (mBufferIndex);
	} // getClob

	public java.sql.Clob getClob(String columnName) throws SQLException {
		return getClob(findColumn(columnName));
    } // getClob

	public int getConcurrency() throws SQLException {
		return ResultSet.CONCUR_READ_ONLY;
	} // getConcurrency

	public String getCursorName() throws SQLException {
		return "";
	} // getCursorName

	public Date getDate(int columnIndex) throws SQLException {

		BindMeta metaColumn = mMetaData.getMetaColumn(columnIndex);
		return metaColumn.getDate(mBufferIndex);
	} // getDate

	/**
	 * The Calendar is ignored; the result equals getDate(column).
	 */
	public Date getDate(int column, Calendar cal) throws SQLException {

		return getDate(column);
	} // getDate

	public Date getDate(String cname) throws SQLException {
		return getDate(getColumnNo(cname));
	} // getDate

	public Date getDate(String cname, Calendar cal) throws SQLException {

		return getDate(getColumnNo(cname), cal);
	} // getDate

	public double getDouble(int columnIndex) throws SQLException {
		BindMeta metaColumn = mMetaData.getMetaColumn(columnIndex);
		return metaColumn.getDouble(mBufferIndex);
	} // getDouble

	public double getDouble(String cname) throws SQLException {
		return getDouble(getColumnNo(cname));
	} // getDouble

	public String getExplainPlan() throws SQLException {
		return mConnection.getExplainPlan(this);
	} // getExplainPlan

	/**
	 * Reports forward fetching only, matching setFetchDirection, which rejects any other
	 * direction.
	 */
	public int getFetchDirection() throws SQLException {
		return ResultSet.FETCH_FORWARD;
	} // getFetchDirection

	public int getFetchSize() throws SQLException {
		return mFetchSize;
	} // getFetchSize

	public float getFloat(int columnIndex) throws SQLException {

		BindMeta metaColumn = mMetaData.getMetaColumn(columnIndex);
		return metaColumn.getFloat(mBufferIndex);
	} // getFloat

	public float getFloat(String cname) throws SQLException {
		return getFloat(findColumn(cname));
	} // getFloat

	public int getInt(int columnIndex) throws SQLException {

		BindMeta metaColumn = mMetaData.getMetaColumn(columnIndex);
		return metaColumn.getInt(mBufferIndex);
	} // getInt

	public int getInt(String cname) throws SQLException {
		return getInt(findColumn(cname));
	} // getInt

	public long getLong(int columnIndex) throws SQLException {
		BindMeta metaColumn = mMetaData.getMetaColumn(columnIndex);
		return metaColumn.getLong(mBufferIndex);
	} // getLong

	public long getLong(String cname) throws SQLException {
		return getLong(findColumn(cname));
	} // getLong

	/**
	 * The first call allocates the metadata and has the connection fill it through meta(this);
	 * later calls return the same object without calling meta again.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {

		if (checkAndAllocateMeta()) { // initialize metadata
			mConnection.meta(this);
		}
		return mMetaData;
	} // getMetaData

	/**
	 * Returns whatever object the column's BindMeta produces at mBufferIndex; the int-length
	 * stream updates use it to reach the driver's Clob and Blob objects.
	 */
	public Object getObject(int columnIndex) throws SQLException {
		BindMeta metaColumn = mMetaData.getMetaColumn(columnIndex);
		return metaColumn.getObject(mBufferIndex);
	} // getObject

	/**
	 * Type maps are not supported; both map-taking getObject overloads raise 103.
	 */
	public Object getObject(int columnIndex, Map map) throws SQLException {

		ex.exception((short) 103);
		return null;
	} // getObject

	public Object getObject(String cname) throws SQLException {
		return getObject(findColumn(cname));
	} // getObject

	public Object getObject(String columnName, Map map) throws SQLException {

		ex.exception((short) 103);
		return null;
	} // getObject

	/**
	 * Returns null without raising an error, unlike the other unsupported getters.
	 */
	public Ref getRef(int columnIndex) throws SQLException {
		return null;
	} // getRef

	public Ref getRef(String columnName) throws SQLException {
		return null;
	} // getRef

	/**
	 * Converts the 0-based cursor into JDBC's 1-based row number, so it is 0 before the first row.
	 */
	public int getRow() throws SQLException {
		return mCurrentCursorPosition + 1;
	} // getRow

	public short getShort(int columnIndex) throws SQLException {

		BindMeta metaColumn = mMetaData.getMetaColumn(columnIndex);
		return metaColumn.getShort(mBufferIndex);
	} // getShort

	public short getShort(String cname) throws SQLException {
		return getShort(findColumn(cname));
	} // getShort

	public Statement getStatement() throws SQLException {
		return mStatement;
	} // getStatement

	public String getString(int columnIndex) throws SQLException {
		BindMeta metaColumn = mMetaData.getMetaColumn(columnIndex);
		return metaColumn.getString(mBufferIndex);
	} // getString

	public String getString(String cname) throws SQLException {
		return getString(findColumn(cname));
	} // getString

	public Time getTime(int columnIndex) throws SQLException {

		BindMeta metaColumn = mMetaData.getMetaColumn(columnIndex);
		return metaColumn.getTime(mBufferIndex);
	} // getTime

	/**
	 * The Calendar is ignored, as in getDate.
	 */
	public Time getTime(int column, Calendar cal) throws SQLException {

		return getTime(column);
	} // getTime

	public Time getTime(String cname) throws SQLException {

		return getTime(findColumn(cname));
	} // getTime

	public Time getTime(String cname, Calendar cal) throws SQLException {

		return getTime(findColumn(cname), cal);
	} // getTime

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		BindMeta metaColumn = mMetaData.getMetaColumn(columnIndex);
		return metaColumn.getTimestamp(mBufferIndex);
	} // getTimestamp

	/**
	 * The Calendar is ignored, as in getDate.
	 */
	public Timestamp getTimestamp(int column, Calendar cal) throws SQLException {

		return getTimestamp(column);
	} // getTimestamp

	public Timestamp getTimestamp(String cname) throws SQLException {

		return getTimestamp(findColumn(cname));
	} // getTimestamp

	public Timestamp getTimestamp(String cname, Calendar cal) throws SQLException {

		return getTimestamp(findColumn(cname), cal);
	} // getTimestamp

	public int getType() throws SQLException {
		return mResultSetType;
	} // getType

	/**
	 * Unicode streams and URLs are not supported and raise 103.
	 */
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		ex.exception((short) 103);
		return null;
	} // getUnicodeStream

	public InputStream getUnicodeStream(String column) throws SQLException {
		ex.exception((short) 103);
		return null;
	} // getUnicodeStream

	public URL getURL(int columnIndex) throws SQLException {
		ex.exception((short) 103);
		return null;
	} // getURL

	public URL getURL(String columnName) throws SQLException {
		ex.exception((short) 103);
		return null;
	} // getURL

	public SQLWarning getWarnings() throws SQLException {
		return mWarnings.getWarnings();
	} // getWarnings

	public void insertRow() throws SQLException {
		ex.exception((short) 103);
	} // insertRow

	/**
	 * Holds only once fetching is finished and the cursor sits at or beyond the fetched count;
	 * after afterLast() on 25 rows the cursor is 25, so this is true.
	 */
	public boolean isAfterLast() throws SQLException {
		return mLastFetched && mCurrentCursorPosition >= mCurrentFetchPosition;
	} // isAfterLast

	/**
	 * Any negative cursor counts as before first, including a negative index left by absolute().
	 */
	public boolean isBeforeFirst() throws SQLException {
		return mCurrentCursorPosition < 0;
	} // isBeforeFirst

	public boolean isFirst() throws SQLException {
		return mCurrentCursorPosition == 0;
	} // isFirst

	/**
	 * Needs mLastFetched because a forward-only set cannot know its last received row is final
	 * until a short or empty batch arrives.
	 */
	public boolean isLast() throws SQLException {
		return mLastFetched && mCurrentCursorPosition == mCurrentFetchPosition - 1;
	} // isLast

	/**
	 * afterLast() puts the cursor at the fetched count N, and absolute(N) converts that 1-based
	 * number back to index N-1; with 25 rows it lands on index 24.
	 */
	public boolean last() throws SQLException {
		afterLast();
		return absolute(mCurrentCursorPosition);
	} // last


	/**
	 * Insert-row navigation is not supported and raises error 30.
	 */
	public void moveToCurrentRow() throws SQLException {
		ex.exception((short) 30);
	} // moveToCurrentRow

	public void moveToInsertRow() throws SQLException {
		ex.exception((short) 30);
	} // moveToInsertRow

	/**
	 * Max rows is checked before any fetch: with max rows 5, the call made at cursor 4 returns
	 * false. Forward-only sets advance through fetchPosition. Scroll-insensitive sets fetch
	 * everything on first use, then step the cursor, load buffer cursor / fetchSize and read index
	 * cursor % fetchSize inside it.
	 */
	public boolean next() throws SQLException {
		if (mMetaData != null) mMetaData.initLastGetterColPos();
		boolean ret = true;
		// cursor < maxRows-1 means one more row still fits under the limit.
		if (mMaxRows > 0) ret = mCurrentCursorPosition < mMaxRows-1; // jdbc : max rows.
		if (ret) {
			switch (mResultSetType) {
				case ResultSet.TYPE_FORWARD_ONLY :
					ret = fetchPosition();
					break;

				case ResultSet.TYPE_SCROLL_INSENSITIVE :
					// On the first call every batch is fetched; fetchAll leaves the cursor after
					// the last row, so it is reset to -1 and the increment below lands on row 0.
					if (!mLastFetched) {
						fetchAll();
						mCurrentCursorPosition = -1;
					}
					ret = ++mCurrentCursorPosition < mCurrentFetchPosition;

					if (ret) {
						// With fetch size 10, cursor 23 loads buffer 2 and reads index 3 within
						// it.
						int idx = mCurrentCursorPosition / mFetchSize;
						mMetaData.readBufferIntoMetaData(this, idx);
						mBufferIndex = mCurrentCursorPosition % mFetchSize;
					}

					break;
				default :
					ex.exception((short) 103);
			}
		}
		return ret;
	} // next

	/**
	 * absolute() is 1-based, so passing the 0-based cursor moves back one row: from index 5,
	 * absolute(5) lands on index 4, and from index 0 the cursor goes before the first row and
	 * false is returned.
	 */
	public boolean previous() throws SQLException {

		return absolute(mCurrentCursorPosition);

	} // previous

	public void refreshRow() throws SQLException {
		ex.exception((short) 103);
	} // refreshRow

	/**
	 * Adds the offset to the 1-based current row: at index 4 (row 5), relative(2) calls
	 * absolute(7) and reaches index 6, while relative(0) stays on index 4.
	 */
	public boolean relative(int row) throws SQLException {

		row += mCurrentCursorPosition + 1;
		return absolute(row);

	} // relative

	/**
	 * Row changes are never tracked, so these three report false.
	 */
	public boolean rowDeleted() throws SQLException {
		return false;
	} // rowDeleted

	public boolean rowInserted() throws SQLException {
		return false;
	} // rowInserted

	public boolean rowUpdated() throws SQLException {
		return false;
	} // rowUpdated

	/**
	 * Forward is the only accepted direction; any other raises 103.
	 */
	public void setFetchDirection(int direction) throws SQLException {

		ex.test(direction != ResultSet.FETCH_FORWARD, (short) 103);
	} // setFetchDirection

	/**
	 * Accepts 0 through 32766 and raises 84 for anything else. Only a forward-only set takes the
	 * new size; a scroll-insensitive set keeps the size its buffer arithmetic (cursor /
	 * mFetchSize) uses.
	 */
	public void setFetchSize(int rows) throws SQLException {

		ex.test(rows < 0 || rows >= Short.MAX_VALUE, (short) 84);

		// The short cast loses nothing, because the check above keeps rows below Short.MAX_VALUE.
		if (mResultSetType == ResultSet.TYPE_FORWARD_ONLY)
			mFetchSize = (short)rows;
	} // setFetchSize

	/**
	 * Package-level setter; a later clear() replaces the value with the statement's max rows.
	 */
	void setMaxRows(int newMaxRows) {
		mMaxRows = newMaxRows;
	}

	/**
	 * Builds "[bufferIndex] " followed by each column's string at that index plus a '|', for
	 * example "[2] abc|17|"; a getter error writes its message in place of the value and
	 * separator. Metadata slot 0 is skipped, as getColumnCount also treats it as no column.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(1024);

		sb.append ("[");
		sb.append (mBufferIndex);
		sb.append ("] ");

		// A negative buffer index means no current row, so only the prefix is written.
		if (mBufferIndex > -1) {
			for (short i = 1; i < mMetaData.size (); i ++) {
				try {
					sb.append (getMetaColumn (i).getString (mBufferIndex));
					sb.append ('|');
				} catch (SQLException e) {
					sb.append (e.getMessage ());
				}
			}
		}
		return sb.toString ();
	} // toString

	public void updateArray(int columnIndex, Array value) throws SQLException {

		ex.exception((short) 103);
	} // updateArray

	public void updateArray(String columnName, Array value) throws SQLException {

		ex.exception((short) 103);
	} // updateArray

	/**
	 * Writes only when the current value is the driver's Clob, passing the stream and length to
	 * its setAsciiStream; any other value, including null, raises 103.
	 */
	public void updateAsciiStream(int columnIndex, InputStream value, int length) throws SQLException {
		Object obj = getObject (columnIndex);

		if (obj instanceof Clob) {
			((Clob)obj).setAsciiStream (value, length);
		} else {
			ex.exception((short) 103);
		}
	} // updateAsciiStream

	public void updateAsciiStream(String column, InputStream value, int length)	throws SQLException {
		int columnIndex = getColumnNo (column);
		updateAsciiStream (columnIndex, value, length);
	} // updateAsciiStream

	/**
	 * Scalar and object updates all raise 103; only the int-length stream updates and updateBlob
	 * and updateClob have a write path.
	 */
	public void updateBigDecimal(int columnIndex, BigDecimal value) throws SQLException {

		ex.exception((short) 103);
	} // updateBigDecimal

	public void updateBigDecimal(String columnName, BigDecimal value) throws SQLException {

		ex.exception((short) 103);
	} // updateBigDecimal

	/**
	 * Same pattern for the driver's Blob: the stream and length go to its put method, and any
	 * other value, including null, raises 103.
	 */
	public void updateBinaryStream(int columnIndex, InputStream in, int length) throws SQLException {
		Object obj = getObject (columnIndex);

		if (obj instanceof Blob) {
			((Blob)obj).put (in, 0, length);
		} else {
			ex.exception((short) 103);
		}
	} // updateBinaryStream

	public void updateBinaryStream(String column, InputStream value, int length) throws SQLException {
		int columnIndex = getColumnNo (column);
		updateBinaryStream (columnIndex, value, length);

	} // updateBinaryStream

	/**
	 * The Blob length must fit in an int: 3,000,000,000 casts to a negative int, no longer equals
	 * the long and raises 35. Otherwise its stream is passed on to updateBinaryStream.
	 */
	public void updateBlob(int columnIndex, java.sql.Blob value) throws SQLException {
		int length = (int)value.length ();
		ex.test(length != value.length (), (short) 35);
		updateBinaryStream (columnIndex, value.getBinaryStream (), length);
	} // updateBlob

	public void updateBlob(String column, java.sql.Blob value) throws SQLException {
		int columnIndex = getColumnNo (column);
		updateBlob (columnIndex, value);
	}

	public void updateBoolean(int columnIndex, boolean value) throws SQLException {

		ex.exception((short) 103);
	} // updateBoolean

	public void updateBoolean(String columnName, boolean value) throws SQLException {

		ex.exception((short) 103);
	} // updateBoolean

	public void updateByte(int columnIndex, byte value) throws SQLException {

		ex.exception((short) 103);
	} // updateByte

	public void updateByte(String columnName, byte value) throws SQLException {

		ex.exception((short) 103);
	} // updateByte

	public void updateBytes(int columnIndex, byte[] value) throws SQLException {

		ex.exception((short) 103);
	} // updateBytes

	public void updateBytes(String columnName, byte[] value) throws SQLException {

		ex.exception((short) 103);
	} // updateBytes

	public void updateCharacterStream(int columnIndex, Reader value, int length) throws SQLException {
		Object obj = getObject (columnIndex);

		if (obj instanceof Clob) {
			((Clob)obj).setCharacterStream (value, length);
		} else {
			ex.exception((short) 103);
		}
	} // updateCharacterStream

	public void updateCharacterStream(String column, Reader value, int length) throws SQLException {
		int columnIndex = getColumnNo (column);
		updateCharacterStream (columnIndex, value, length);
	} // updateCharacterStream

	/**
	 * Same int-length check as updateBlob, then the Clob's character stream goes to
	 * updateCharacterStream.
	 */
	public void updateClob (int columnIndex, java.sql.Clob value) throws SQLException {
		int length = (int)value.length ();
		ex.test(length != value.length (), (short) 35);
		updateCharacterStream (columnIndex, value.getCharacterStream (), length);
	} // updateClob

	public void updateClob(String column, java.sql.Clob value) throws SQLException {
		int columnIndex = getColumnNo (column);
		updateClob (columnIndex, value);
	}

	public void updateDate(int columnIndex, Date value) throws SQLException {

		ex.exception((short) 103);
	} // updateDate

	public void updateDate(String columnName, Date value) throws SQLException {

		ex.exception((short) 103);
	} // updateDate

	public void updateDouble(int columnIndex, double value) throws SQLException {

		ex.exception((short) 103);
	} // updateDouble

	public void updateDouble(String columnName, double value) throws SQLException {

		ex.exception((short) 103);
	} // updateDouble

	public void updateFloat(int columnIndex, float value) throws SQLException {

		ex.exception((short) 103);
	} // updateFloat

	public void updateFloat(String columnName, float value) throws SQLException {

		ex.exception((short) 103);
	} // updateFloat

	public void updateInt(int columnIndex, int value) throws SQLException {

		ex.exception((short) 103);
	} // updateInt

	public void updateInt(String columnName, int value) throws SQLException {

		ex.exception((short) 103);
	} // updateInt

	public void updateLong(int columnIndex, long value) throws SQLException {

		ex.exception((short) 103);
	} // updateLong

	public void updateLong(String columnName, long value) throws SQLException {

		ex.exception((short) 103);
	} // updateLong

	public void updateNull(int columnIndex) throws SQLException {

		ex.exception((short) 103);
	} // updateNull

	public void updateNull(String columnName) throws SQLException {

		ex.exception((short) 103);
	} // updateNull

	public void updateObject(int columnIndex, Object value) throws SQLException {

		ex.exception((short) 103);
	} // updateObject

	public void updateObject(int columnIndex, Object value, int scale) throws SQLException {

		ex.exception((short) 103);
	} // updateObject

	public void updateObject(String columnName, Object value) throws SQLException {

		ex.exception((short) 103);
	} // updateObject

	public void updateObject(String columnName, Object value, int scale) throws SQLException {

		ex.exception((short) 103);
	} // updateObject


	public void updateRef(int columnIndex, Ref value) throws SQLException {

		ex.exception((short) 103);
	} // updateRef

	public void updateRef(String columnName, Ref value) throws SQLException {

		ex.exception((short) 103);
	} // updateRef

	public void updateRow() throws SQLException {

		ex.exception((short) 103);
	} // updateRow

	public void updateShort(int columnIndex, short value) throws SQLException {

		ex.exception((short) 103);
	} // updateShort

	public void updateShort(String columnName, short value) throws SQLException {

		ex.exception((short) 103);
	} // updateShort

	public void updateString(int columnIndex, String value) throws SQLException {

		ex.exception((short) 103);
	} // updateString

	public void updateString(String columnName, String value) throws SQLException {

		ex.exception((short) 103);
	} // updateString

	public void updateTime(int columnIndex, Time value) throws SQLException {

		ex.exception((short) 103);
	} // updateTime

	public void updateTime(String columnName, Time value) throws SQLException {

		ex.exception((short) 103);
	} // updateTime

	public void updateTimestamp(int columnIndex, Timestamp value) throws SQLException {

		ex.exception((short) 103);
	} // updateTimestamp

	public void updateTimestamp(String columnName, Timestamp value) throws SQLException {

		ex.exception((short) 103);
	} // updateTimestamp


	/**
	 * Needs a current row and a recorded last-read column: a negative cursor, or a recorded
	 * position of 0 or below, raises fixed message 46. Otherwise the column at the recorded
	 * position reports whether its value at mBufferIndex is null.
	 */
	public boolean wasNull() throws SQLException {
		boolean sIsNull = false;
		short sLastGetterColPos = 0;

		if (mCurrentCursorPosition < 0)
			throw new SQLException (SQLStates.mFixmsg [46]);

		sLastGetterColPos = mMetaData.getLastGetterColPos();
		if(sLastGetterColPos > 0)
			{
				// The metadata list is indexed by column number, the same 1-based positions the
				// getters use.
				Object obj = mMetaData.get(sLastGetterColPos);
				sIsNull = ((BindMeta)obj).isNull(mBufferIndex);
			}
		else
			throw new SQLException (SQLStates.mFixmsg [46]);

		return sIsNull;
	} // wasNull

	/**
	 * Zeroes the fetched row and column counters; the constructor calls it as well.
	 */
	public void initFetchedRowAndColNumber(){
		mFetchedRowNum = 0;
		mFetchedColNum = 0;
	}

	public void incFetchedRowNumber(){
		mFetchedRowNum ++;
	}

	public void incFetchedColNumber(){
		mFetchedColNum ++;
	}

	public int getFetchedRowNumber(){
		return mFetchedRowNum;
	}

	public short getFetchedColNumber(){
		return mFetchedColNum;
	}

	public void setFetchedRowNumber(int aFetchedRowNum){
		mFetchedRowNum = aFetchedRowNum;
	}

	public void setFetchedColNumber(short aFetchedColNum){
		mFetchedColNum = aFetchedColNum;
	}

	/**
	 * Returns the metadata's number unchanged; unlike findColumn, it raises no error for a number
	 * of 0 or below.
	 */
	private final int getColumnNo(String cname) throws SQLException {
		return mMetaData.getColumnNo(cname);
	} // getColumnNo

	/**
	 * Declares aRowNo rows as already received and puts the cursor before the first of them. The
	 * next fetchPosition call then steps the buffer index from -1 to 0 without fetching, until the
	 * last of those rows is passed.
	 */
	public void initFetchPosition(int aRowNo) throws SQLException {
		mBufferIndex   = -1;
		mCurrentCursorPosition = -1;
		mCurrentFetchPosition = aRowNo;
	}

	/**
	 * Forward-only step. At the last received row it asks the connection for the next batch,
	 * unless the set has reached END or CLOSED, adds the count to the fetched total and restarts
	 * the buffer at 0; a batch shorter than a nonzero fetch size, or an empty one, marks fetching
	 * finished. Inside a batch it only advances mBufferIndex. With fetch size 10, a batch of 10
	 * from cursor -1 gives cursor 0, nine calls reach index 9, and the next call fetches again.
	 */
	private final boolean fetchPosition() throws SQLException {
		boolean	v = true; // return value

		if (mCurrentCursorPosition == mCurrentFetchPosition - 1) {
			if (mState == RESULT_SET_END_STATE || mState == RESULT_SET_CLOSED_STATE) {
				v = false;
			} else {
				int sFetchedRowCount = mConnection.writeFetchRequest(this);
				mCurrentFetchPosition += sFetchedRowCount;
				v = sFetchedRowCount>0;
				mBufferIndex = 0;  // client side: always 0
				if (mFetchSize != 0 && mFetchSize != sFetchedRowCount) {
					mLastFetched = true;
				} else if (!v) {
					mLastFetched = true;
				}
			}
		} else if (mCurrentCursorPosition > mCurrentFetchPosition - 1) {
			// Already past the end: return without moving, so repeated calls keep returning false.
			return false;
		} else {
			mBufferIndex ++;
		}
		// The cursor advances even when an empty batch returns false, so it equals the fetched
		// count and the branch above answers later calls.
		mCurrentCursorPosition++;
		return v;
	} // fetchPosition

	/**
	 * Closes the set when it is garbage-collected; close errors are ignored so the superclass
	 * finalizer still runs.
	 */
	protected void finalize() throws Throwable {
		try {
			close();
		} catch (Exception e) {

		}
		super.finalize();
	} // finalize


	/**
	 * Allocates the metadata on first use, so columns can be added before getMetaData() is called.
	 */
	final void addMetaColumn(BindMeta bm) throws SQLException  {
		checkAndAllocateMeta();
		mMetaData.addMetaColumn(bm);
	}

	final BindMeta getMetaColumn(int aColNo) throws SQLException {
		return mMetaData.getMetaColumn(aColNo);
	}

	/**
	 * Once mLastFetched is set, this only reports whether rows exist. A scroll-insensitive set in
	 * BEGIN allocates a buffer and keeps requesting batches until its state changes, adding a new
	 * buffer after each non-empty batch. The count is then capped at max rows, and the cursor is
	 * placed after the last row. Batches of 10, 10 and 5 give 25, or 20 under max rows 20.
	 */
	final boolean fetchAll() throws SQLException {
		if (mLastFetched) return mCurrentFetchPosition > 0;
		switch (mResultSetType) {
			case ResultSet.TYPE_SCROLL_INSENSITIVE:
				if( mState == RESULT_SET_BEGIN_STATE ){
					mMetaData.allocNewFetchBuffer(this);
					do {
						// resultset의 mState는 write에서 END_STATE로 변경될 수 있음,
						int rows = mConnection.writeFetchRequest(this);

						if (rows > 0) {
							mMetaData.allocNewFetchBuffer(this);
							mCurrentFetchPosition += rows;
						}
					} while (mState == RESULT_SET_BEGIN_STATE);
				}
				break;
		}
		// A set under max rows holds at most that many rows.
		if (mMaxRows > 0 && mCurrentFetchPosition > mMaxRows) mCurrentFetchPosition = mMaxRows;
		// Leaves the cursor after the last row; next() resets it to -1 when it triggered the
		// fetch, and absolute() overwrites it.
		if (mCurrentFetchPosition > 0) mCurrentCursorPosition = mCurrentFetchPosition;
		mLastFetched = true;
		return mCurrentFetchPosition > 0;
	}

	/**
	 * Metadata slot 0 is not a column, so the count is one less than its size: size 4 means 3
	 * columns.
	 */
	final int getColumnCount() throws SQLException {
		return mMetaData.size() - 1;
	}

	final int getDataType(int aColumnNo) throws SQLException {
		return mMetaData.getMetaColumn(aColumnNo).getDataType();
	}

	/**
	 * Returns the metadata without allocating it, so the result is null before getMetaData or
	 * addMetaColumn.
	 */
	ABResultSetMetaData getTableMetaData() {
		return mMetaData;
	}

	final short getResultSetID() {
		return mResultSetID;
	} // getResultSetID

	/**
	 * Returns true only on the call that creates the metadata, which tells getMetaData to fill it;
	 * the fetch size is also re-read from the statement at that moment.
	 */
	final boolean checkAndAllocateMeta() throws SQLException {
		if (mMetaData == null) {
			mFetchSize = mStatement.getFetchSize();
			mMetaData = new ABResultSetMetaData(mStatement);
			return true;
		}
		return false;
	}

	/**
	 * mMoveDirection is only ever assigned 0, in the constructor, so this returns 1.
	 */
	final int moveFrom() {
		return mMoveDirection + 1;
	}

	/**
	 * Rejects a transition to the state already held with error 23, so each call must change the
	 * state.
	 */
	final void setState(int aState) throws SQLException {
		ex.test(aState == mState, (short) 23);
		mState = aState;
	}

	final int getStatementID() {
		return mStatement.getID();
	}

	/**
	 * Counts rows received, not rows read; after fetchAll the value is capped at max rows.
	 */
	public final int getFetchedRowCount() {
		return mCurrentFetchPosition;
	}

	/**
	 * Holdability comes from the connection; the set does not track its own.
	 */
	public int getHoldability() throws SQLException {
		return mConnection.getHoldability();
	} // getHoldability

	/**
	 * True once close() has moved the set to its closed state.
	 */
	public boolean isClosed() throws SQLException {
		return mState == RESULT_SET_CLOSED_STATE;
	} // isClosed

	/**
	 * True when this object itself is an instance of iface, since no other object is wrapped.
	 */
	public boolean isWrapperFor(Class iface) throws SQLException {
		return iface.isInstance(this);
	} // isWrapperFor

	/**
	 * Returns this set for any interface it implements; any other interface raises 103.
	 */
	public Object unwrap(Class iface) throws SQLException {
		ex.test(!iface.isInstance(this), (short) 103);
		return this;
	} // unwrap

	/**
	 * National-character, RowId and SQLXML access is not supported; all of these getters raise
	 * 103.
	 */
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		ex.exception((short) 103);
		return null;
	} // getNCharacterStream

	public Reader getNCharacterStream(String columnName) throws SQLException {
		ex.exception((short) 103);
		return null;
	} // getNCharacterStream

	public java.sql.NClob getNClob(int columnIndex) throws SQLException {
		ex.exception((short) 103);
		return null;
	} // getNClob

	public java.sql.NClob getNClob(String columnName) throws SQLException {
		ex.exception((short) 103);
		return null;
	} // getNClob

	public String getNString(int columnIndex) throws SQLException {
		ex.exception((short) 103);
		return null;
	} // getNString

	public String getNString(String columnName) throws SQLException {
		ex.exception((short) 103);
		return null;
	} // getNString

	public java.sql.RowId getRowId(int columnIndex) throws SQLException {
		ex.exception((short) 103);
		return null;
	} // getRowId

	public java.sql.RowId getRowId(String columnName) throws SQLException {
		ex.exception((short) 103);
		return null;
	} // getRowId

	public java.sql.SQLXML getSQLXML(int columnIndex) throws SQLException {
		ex.exception((short) 103);
		return null;
	} // getSQLXML

	public java.sql.SQLXML getSQLXML(String columnName) throws SQLException {
		ex.exception((short) 103);
		return null;
	} // getSQLXML

	/**
	 * Typed getObject variants raise 103, like the map-based ones.
	 */
	public Object getObject(int columnIndex, Class type) throws SQLException {
		ex.exception((short) 103);
		return null;
	} // getObject

	public Object getObject(String columnName, Class type) throws SQLException {
		ex.exception((short) 103);
		return null;
	} // getObject

	/**
	 * Stream and LOB updates that take no length or a long length all raise 103, unlike the
	 * int-length stream updates that write into Clob or Blob values.
	 */
	public void updateAsciiStream(int columnIndex, InputStream value) throws SQLException {
		ex.exception((short) 103);
	} // updateAsciiStream

	public void updateAsciiStream(int columnIndex, InputStream value, long length) throws SQLException {
		ex.exception((short) 103);
	} // updateAsciiStream

	public void updateAsciiStream(String columnName, InputStream value) throws SQLException {
		ex.exception((short) 103);
	} // updateAsciiStream

	public void updateAsciiStream(String columnName, InputStream value, long length) throws SQLException {
		ex.exception((short) 103);
	} // updateAsciiStream

	public void updateBinaryStream(int columnIndex, InputStream value) throws SQLException {
		ex.exception((short) 103);
	} // updateBinaryStream

	public void updateBinaryStream(int columnIndex, InputStream value, long length) throws SQLException {
		ex.exception((short) 103);
	} // updateBinaryStream

	public void updateBinaryStream(String columnName, InputStream value) throws SQLException {
		ex.exception((short) 103);
	} // updateBinaryStream

	public void updateBinaryStream(String columnName, InputStream value, long length) throws SQLException {
		ex.exception((short) 103);
	} // updateBinaryStream

	public void updateBlob(int columnIndex, InputStream value) throws SQLException {
		ex.exception((short) 103);
	} // updateBlob

	public void updateBlob(int columnIndex, InputStream value, long length) throws SQLException {
		ex.exception((short) 103);
	} // updateBlob

	public void updateBlob(String columnName, InputStream value) throws SQLException {
		ex.exception((short) 103);
	} // updateBlob

	public void updateBlob(String columnName, InputStream value, long length) throws SQLException {
		ex.exception((short) 103);
	} // updateBlob

	public void updateCharacterStream(int columnIndex, Reader value) throws SQLException {
		ex.exception((short) 103);
	} // updateCharacterStream

	public void updateCharacterStream(int columnIndex, Reader value, long length) throws SQLException {
		ex.exception((short) 103);
	} // updateCharacterStream

	public void updateCharacterStream(String columnName, Reader value) throws SQLException {
		ex.exception((short) 103);
	} // updateCharacterStream

	public void updateCharacterStream(String columnName, Reader value, long length) throws SQLException {
		ex.exception((short) 103);
	} // updateCharacterStream

	public void updateClob(int columnIndex, Reader value) throws SQLException {
		ex.exception((short) 103);
	} // updateClob

	public void updateClob(int columnIndex, Reader value, long length) throws SQLException {
		ex.exception((short) 103);
	} // updateClob

	public void updateClob(String columnName, Reader value) throws SQLException {
		ex.exception((short) 103);
	} // updateClob

	public void updateClob(String columnName, Reader value, long length) throws SQLException {
		ex.exception((short) 103);
	} // updateClob

	/**
	 * National-character, RowId and SQLXML updates also raise 103.
	 */
	public void updateNCharacterStream(int columnIndex, Reader value) throws SQLException {
		ex.exception((short) 103);
	} // updateNCharacterStream

	public void updateNCharacterStream(int columnIndex, Reader value, long length) throws SQLException {
		ex.exception((short) 103);
	} // updateNCharacterStream

	public void updateNCharacterStream(String columnName, Reader value) throws SQLException {
		ex.exception((short) 103);
	} // updateNCharacterStream

	public void updateNCharacterStream(String columnName, Reader value, long length) throws SQLException {
		ex.exception((short) 103);
	} // updateNCharacterStream

	public void updateNClob(int columnIndex, Reader value) throws SQLException {
		ex.exception((short) 103);
	} // updateNClob

	public void updateNClob(int columnIndex, Reader value, long length) throws SQLException {
		ex.exception((short) 103);
	} // updateNClob

	public void updateNClob(String columnName, Reader value) throws SQLException {
		ex.exception((short) 103);
	} // updateNClob

	public void updateNClob(String columnName, Reader value, long length) throws SQLException {
		ex.exception((short) 103);
	} // updateNClob

	public void updateNClob(int columnIndex, java.sql.NClob value) throws SQLException {
		ex.exception((short) 103);
	} // updateNClob

	public void updateNClob(String columnName, java.sql.NClob value) throws SQLException {
		ex.exception((short) 103);
	} // updateNClob

	public void updateNString(int columnIndex, String value) throws SQLException {
		ex.exception((short) 103);
	} // updateNString

	public void updateNString(String columnName, String value) throws SQLException {
		ex.exception((short) 103);
	} // updateNString

	public void updateRowId(int columnIndex, java.sql.RowId value) throws SQLException {
		ex.exception((short) 103);
	} // updateRowId

	public void updateRowId(String columnName, java.sql.RowId value) throws SQLException {
		ex.exception((short) 103);
	} // updateRowId

	public void updateSQLXML(int columnIndex, java.sql.SQLXML value) throws SQLException {
		ex.exception((short) 103);
	} // updateSQLXML

	public void updateSQLXML(String columnName, java.sql.SQLXML value) throws SQLException {
		ex.exception((short) 103);
	} // updateSQLXML
}
