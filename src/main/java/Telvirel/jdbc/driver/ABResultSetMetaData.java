/*
 * Holds a statement's column or parameter descriptions as a list of BindMeta entries, where list
 * index equals column number and slot 0 carries a separate row value. ResultSetMetaData queries
 * look up the column through getMetaColumn and delegate to its BindMeta, while catalog, schema and
 * table names come from the statement and its connection. For parameters, setModeOut marks output
 * columns, and sendBindInfo then writes every column's bind protocol once and clears that ready
 * flag. Fetch buffers in a caller's list capture what each column's reAlloc returns, and
 * readBufferIntoMetaData hands those back to the columns by buffer number.
 */
package Telvirel.jdbc.driver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ABResultSetMetaData extends java.util.ArrayList implements java.sql.ResultSetMetaData, SQLStates
{
    static final long serialVersionUID = 1;

    ABResultSetMetaData(ABStatement aStatement) throws SQLException
    {
        // Keeping slot 0 occupied lets column numbers 1..n be used directly as list indexes;
        // getColumnCount subtracts this slot.
        super.add(null); // offset ZERO position reserved.
        mStatement = aStatement;
        mLastGetterColPos = 0;
        mCurrentPos = 0;
        mCurrentSize = 0;
        mExecuteReady = false;
        mChangedBindInfo = false;
        mLobUpdater = new HashMap();
        // The catalog is read once here, and getCatalogName returns it for every column number.
        mCatalog = aStatement.getConnection().getCatalog();
    }

    final void allocAndAddMetaColumn(BindMeta bm) throws SQLException
    {
        bm.reAlloc();
        bm.setEncoder(mStatement.getEncoder());
        addMetaColumn(bm);
    }

    final void addMetaColumn(BindMeta aBindMeta) throws SQLException
    {
        // ArrayList insertion shifts later entries and rejects an index above size, so columns
        // must arrive in ascending order without gaps; after construction size is 1, so the first
        // column must be number 1.
        super.add(aBindMeta.mColumnNo, aBindMeta);
    }
    
    public Object clone()
    {
        return super.clone();
    }
    
    // 인터페이스 함수들 구현.
    public String getCatalogName(int c) throws SQLException
    {
        return mCatalog;
    }

    public String getColumnClassName(int c) throws SQLException
    {
        return getMetaColumn(c).getClassName();
    }

    public int getColumnCount()
    {
        // For example, a list of size 4 (slot 0 plus three entries) reports 3 columns.
        return size() - 1; //size에는 0을 제외하고 컬럼수이다.
    }

    public int getColumnDisplaySize(int c) throws SQLException
    {
        return getMetaColumn(c).getDisplaySize();
    }

    public String getColumnLabel(int c) throws SQLException
    {
        return getMetaColumn(c).getLabel();
    }

    public String getColumnName(int c) throws SQLException
    {
        return getMetaColumn(c).getName();
    }

    public int getColumnType(int c) throws SQLException
    {
        return getMetaColumn(c).getType();
    }

    public String getColumnTypeName(int c) throws SQLException
    {
        return getMetaColumn(c).getTypeName();
    }

    public int getPrecision(int c) throws SQLException
    {
        return getMetaColumn(c).getPrecision();
    }

    public int getScale(int c) throws SQLException
    {
        return getMetaColumn(c).getScale();
    }

    public String getSchemaName(int column) throws SQLException
    {
        // The schema is the connection's user, the same for every column.
        return ((ABConnection)mStatement.getConnection()).getUser();
    }

    public String getTableName(int c) throws SQLException
    {
        // Every column reports the statement's base table name.
        return mStatement.getBaseTableName();
    }

    /**
     * not-supported in current version.
     */
    public boolean isAutoIncrement(int c) throws SQLException
    {
        return false;
    }

    public boolean isCaseSensitive(int c) throws SQLException
    {
        return true;
    }

    /**
     * not-supported in current version.
     */
    public boolean isCurrency(int c) throws SQLException
    {
        return false;
    }

    public boolean isDefinitelyWritable(int c) throws SQLException
    {
        return getMetaColumn(c).isWritable();
    }

    public int isNullable(int c) throws SQLException
    {
        return getMetaColumn(c).isNullable();
    }

    /**
     * not-supported in current version.
     */
    public boolean isReadOnly(int column) throws SQLException
    {
        return false;
    }

    public boolean isSearchable(int c) throws SQLException
    {
        return true;
    }

    public boolean isSigned(int column) throws SQLException
    {
        // Only the numeric types listed count as signed; every other type, including character and
        // date types, reports false.
        switch(getColumnType(column))
        {
        case java.sql.Types.BIGINT:
        case java.sql.Types.DECIMAL:
        case java.sql.Types.DOUBLE:
        case java.sql.Types.FLOAT:
        case java.sql.Types.INTEGER:
        case java.sql.Types.NUMERIC:
        case java.sql.Types.REAL:
        case java.sql.Types.SMALLINT:
            return true;
        default:
            return false;
        }
    }

    public boolean isWritable(int c) throws SQLException
    {
        return getMetaColumn(c).isWritable();
    }
    
    void executeLobUpdate() throws SQLException
    {
        // Runs each registered LobUpdater in the map's iteration order, then rewinds the row
        // position.
        for(Iterator e = mLobUpdater.values().iterator(); e.hasNext();)
        {
            LobUpdater updater = (LobUpdater)e.next();
            updater.doExecute();
        }
        mCurrentPos = 0;
    }
    
    // allocate new fetch buffer 
    final void allocNewFetchBuffer(ArrayList list) throws SQLException
    {
        // One slot per column plus slot 0.
        Object[] sNewBuffer = new Object[getColumnCount() + 1];

        // ArrayList.set returns the previous element, so slot 0 of the buffer receives the current
        // row value while the list's slot 0 becomes null.
        sNewBuffer[0] = super.set(0, null);

        for(int i = 1; i < sNewBuffer.length; i++)
        {
            sNewBuffer[i] = ((BindMeta)super.get(i)).reAlloc();
        }
        list.add(sNewBuffer);
        // Records the list's size after the add, so the first buffer added gives 1.
        mCurrentBufferNo = list.size();
    }

    // read data from fetch buffer into MetaData Object
    final void readBufferIntoMetaData(ArrayList list, int aBufferNo) 
    	throws SQLException
    {
        // Column data is replaced only when aBufferNo differs from mCurrentBufferNo; this method
        // does not update mCurrentBufferNo.
        if(mCurrentBufferNo != aBufferNo)
        {
            Object[] row = (Object[])list.get(aBufferNo);
            super.set(0, row[0]); // rowtype

            for(int i = 1; i < row.length; i++)
            {
            	((BindMeta)super.get(i)).replaceData((ArrayList)row[i]);
            }
        }
    }  

    boolean sendBindInfo(cmp aChn) throws SQLException
    {
        // The return value tells the caller whether any bind information was written.
        boolean sUpdate = mExecuteReady;

        if(mExecuteReady)
        {
            //전에 실행된 명령 결과로 인해 바인드 칼럼의 사양이 변경된 경우이다.
            if(mChangedBindInfo)
            {
                // After a bind layout change, every column is flagged so its bind info is written
                // again.
                for(int i = 1; i <= getColumnCount(); i++)
                {
                    getMetaColumn(i).mIsBindInfoParam = true;
                }
            }

            for(int i = 1; i <= getColumnCount(); i++)
            {
                // Each column's in/out mode is checked with ex.test (code 97) before its protocol
                // is written with this statement's ID.
                ex.test(getMetaColumn(i).getInOutType() == java.sql.ParameterMetaData.parameterModeUnknown, (short)97);
                getMetaColumn(i).writeBindProtocol(aChn, getStmtID());
            }
            
            // Cleared so that nothing is sent again until setModeOut sets the flag.
            mExecuteReady = false;
        }

        return sUpdate;
    }

    void setModeOut(int c) throws SQLException
    {
        // The OR keeps the flag set once any column's modeOut has returned true, until
        // sendBindInfo clears it.
        mExecuteReady |= getMetaColumn(c).modeOut();
    }
    
    final short reset()
    {
        mCurrentPos = 0;
        return mCurrentSize;
    }

    void clearArray() throws SQLException
    {
        mCurrentPos = 0;
        mCurrentSize = 0;
        
        // Walks from the last column down to 1, nulling position 0, since mCurrentPos was just
        // reset.
        for(int i = getColumnCount(); i > 0; i--) 
        {
           getMetaColumn(i).setNull(mCurrentPos);
        }    
    }

    final short getCurrentSize()
    {
        return mCurrentSize;
    }

    final short getNextPos()
    {
        // Pre-increments, then wraps: with size 3, position 2 becomes 0. mCurrentSize must be
        // above zero, or the modulo throws ArithmeticException.
        return mCurrentPos = (short)(++mCurrentPos % mCurrentSize);
    }

    final ABEncoder getEncoder()
    {
        return mStatement.getEncoder();
    }

    void registerOutParameter(int i, int type) throws SQLException
    {
        BindMeta bm = getMetaColumn(i);
        bm.setSQLType(type);
        bm.modeOut();
        // The size becomes the current position plus one, so position 0 gives size 1.
        mCurrentSize = mCurrentPos;
        mCurrentSize++;
        bm.setEncoder(mStatement.getEncoder()); // set own charset ( CHAR / VARCHAR )
    }

    final short getCurrentPos()
    {
        return mCurrentPos;
    }

    void setColumnName(int c, String name) throws SQLException
    {
        getMetaColumn(c).setColumnName(name);
    }

    final int getStmtID()
    {
        return mStatement.getID();
    }

    BindMeta getMetaColumn(int aColNo) throws SQLException
    {
        try
        {
            // mLastGetterColPos changes only after a successful lookup; any failure, such as an
            // out-of-range index, is reported through ex.exception with code 21.
            BindMeta ret = (BindMeta)super.get(aColNo);
            mLastGetterColPos = (short)aColNo;
            return ret;
        }
        catch(Exception e)
        {
            ex.exception((short)21);
            return null;
        }
    }

    // get column # by name
    int getColumnNo(String name) throws SQLException
    {
        // Case-insensitive linear scan from column 1; with duplicate names the lowest column
        // number wins.
        for(int i = 1; i < size(); i++)
        {
            if(name.equalsIgnoreCase(getMetaColumn(i).getName()))
            {
                return i;
            }
        }
        // No match is reported with code 21 and a message built around the requested name.
        ex.exception((short)21,
                     Telvirel.jdbc.driver.SQLStates.mFixmsg[22] + name + 
                     Telvirel.jdbc.driver.SQLStates.mFixmsg[23]);
        return -1; // never
    }

    final void initLastGetterColPos()
    {
       mLastGetterColPos = 0;
    }

    final short getLastGetterColPos()
    {
        return mLastGetterColPos;
    }

    /**
     * Set by setModeOut and by no other method here, and cleared by sendBindInfo once bind info is
     * written.
     */
    protected boolean mExecuteReady;
    protected ABStatement mStatement;
    
    /**
     * Size of the fetch-buffer list recorded by allocNewFetchBuffer, compared against the buffer
     * number in readBufferIntoMetaData.
     */
    protected int mCurrentBufferNo;
    protected short mLastGetterColPos;
    protected short mCurrentPos;
    protected short mCurrentSize;
    protected HashMap mLobUpdater;
    protected boolean mChangedBindInfo;
    protected String mCatalog;

    public boolean isWrapperFor(Class iface) throws SQLException
    {
        // True whenever this object is an instance of iface, including ArrayList and
        // ResultSetMetaData.
        return iface.isInstance(this);
    }

    public Object unwrap(Class iface) throws SQLException
    {
        // Code 103 is signalled through ex.test when this object is not an instance of iface;
        // otherwise the object itself is returned.
        ex.test(!iface.isInstance(this), (short) 103);
        return this;
    }
}
