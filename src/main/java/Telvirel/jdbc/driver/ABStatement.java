/*
 * Runs SQL text through the owning ABConnection and keeps only the result of the latest execute.
 * Each execute first calls newResult, which closes the previous result set, clears warnings, makes
 * a fresh ABResultSet and resets the counts. It then stores the SQL in mSql and passes the
 * statement itself to the connection. Afterwards mResultSetCount above 0 marks the result as a
 * result set; otherwise mUpdateCount holds the update count. The constructor registers the
 * statement with the connection and close frees it there, so the two calls pair up. Batches are
 * plain SQL strings, run one by one through the connection's exec.
 */
package Telvirel.jdbc.driver;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * A JDBC Statement. The server numbers the statement on its first execute; the SQL goes out with
 * the execute and the first block of rows comes back with it.
 */
public class ABStatement implements Statement, SQLStates
{
    ABConnection mConnection;
    /**
     * 0 while the server has not numbered this statement; close4STF sets it back to 0.
     */
    int          mID = 0;
    String       mSql;
    ABResultSet  mResultSet;
    /**
     * -1 means no update count is current. It is held as a long and narrowed to int wherever it is
     * returned.
     */
    long         mUpdateCount = -1;
    /**
     * Above 0 when the current result is a result set; getResultSet, getUpdateCount and execute
     * all decide by this.
     */
    short        mResultSetCount = 0;
    String       mBaseTableName = "";
    int          mQueryTimeout = 0;
    ex           mWarnings = new ex();

    private int       mResultSetType;
    private int       mResultSetConcurrency;
    private int       mResultSetHoldability;
    /**
     * setFetchSize turns a 0 back into this default, so the value never stays 0.
     */
    private int       mFetchSize = cmp.DEFAULT_FETCH_SIZE;
    private int       mMaxRows = 0;
    private boolean   mClosed = false;
    /**
     * Holds only SQL strings added by addBatch.
     */
    private ArrayList mBatch = new ArrayList();

    ABStatement(ABConnection aConnection, int aType, int aConcurrency, int aHoldability) throws SQLException
    {
        // Checked before addStatement, so a closed connection never gets the statement registered
        // (code 2 is "The connection is closed").
        ex.test(aConnection.isClosed(), (short) 2);
        mConnection           = aConnection;
        mResultSetType        = aType;
        mResultSetConcurrency = aConcurrency;
        mResultSetHoldability = aHoldability;
        mConnection.addStatement(this);
    }

    final int getID()
    {
        return mID;
    }

    final ABEncoder getEncoder()
    {
        return mConnection.getEncoder();
    }

    final ABEncoder getEncoderNChar()
    {
        return mConnection.getEncoderNChar();
    }

    final String getBaseTableName()
    {
        return mBaseTableName;
    }

    public String getExplainPlan() throws SQLException
    {
        return mConnection.getExplainPlan(this);
    }

    /**
     * The session this statement lived in is gone (session failover): it forgets its result and
     * its server number, and is prepared again on its next execute.
     */
    void close4STF()
    {
        mResultSet = null;
        mResultSetCount = 0;
        mID = 0;
    }

    final void checkClosed() throws SQLException
    {
        ex.test(mClosed, (short) 1);
    }

    /**
     * Closes the result of the last execute and starts a new one.
     */
    final void newResult() throws SQLException
    {
        checkClosed();
        closeResultSet();
        mWarnings.clearWarnings();
        // A result set object exists even before the execute, but getResultSet returns it only
        // once mResultSetCount is above 0.
        mResultSet      = new ABResultSet(this, (short)0);
        mUpdateCount    = -1;
        mResultSetCount = 0;
    }

    private void closeResultSet() throws SQLException
    {
        if (mResultSet != null)
        {
            mResultSet.close();
        }
    }

    public boolean execute(String aSql) throws SQLException
    {
        newResult();
        mSql = aSql;
        mConnection.writeDirectExecuteFetchReq(this);
        // Read after the request returns, so the count reflects this execute and not the one
        // before it.
        return mResultSetCount > 0;
    }

    public ResultSet executeQuery(String aSql) throws SQLException
    {
        ex.test(!execute(aSql), (short) 3);
        return mResultSet;
    }

    public int executeUpdate(String aSql) throws SQLException
    {
        if (execute(aSql))
        {
            // The rows are closed before code 4 is raised, so no open result set is left on the
            // statement.
            closeResultSet();
            ex.exception((short) 4);
        }
        return (int)mUpdateCount;
    }

    public ResultSet getResultSet() throws SQLException
    {
        checkClosed();
        return (mResultSetCount > 0) ? mResultSet : null;
    }

    public int getUpdateCount() throws SQLException
    {
        checkClosed();
        // While a result set is current this reports -1, even if mUpdateCount holds another value.
        return (mResultSetCount > 0) ? -1 : (int)mUpdateCount;
    }

    /**
     * A statement gives one result only, so this closes it and reports that no other follows.
     */
    public boolean getMoreResults() throws SQLException
    {
        checkClosed();
        closeResultSet();
        mResultSetCount = 0;
        mUpdateCount = -1;
        return false;
    }

    public boolean getMoreResults(int aCurrent) throws SQLException
    {
        return getMoreResults();
    }

    public void close() throws SQLException
    {
        // A second close does nothing, so close may be called more than once.
        if (!mClosed)
        {
            // a closed connection has taken the server's statements with it
            if (!mConnection.isClosed())
            {
                closeResultSet();
                mConnection.free(this);
            }
            // Set even when the connection was already closed, so later calls fail with code 1.
            mClosed = true;
        }
    }

    public boolean isClosed() throws SQLException
    {
        return mClosed;
    }

    public void addBatch(String aSql) throws SQLException
    {
        checkClosed();
        mBatch.add(aSql);
    }

    public void clearBatch() throws SQLException
    {
        checkClosed();
        mBatch.clear();
    }

    /**
     * Runs the batched statements one after the other. A failing one stops the batch with the
     * update counts of those before it.
     */
    public int[] executeBatch() throws SQLException
    {
        // Sized up front; a batch that runs to the end returns one count per SQL string, in the
        // order they were added.
        int[] sCounts = new int[mBatch.size()];
        try
        {
            for (int i = 0; i < sCounts.length; i++)
            {
                newResult();
                mSql = (String)mBatch.get(i);
                try
                {
                    // Batch members go through exec rather than writeDirectExecuteFetchReq.
                    mConnection.exec(this);
                }
                catch (SQLException e)
                {
                    // Only the finished counts are kept: a failure at i = 2 reports the counts of
                    // entries 0 and 1 in an array of length 2.
                    int[] sDone = new int[i];
                    System.arraycopy(sCounts, 0, sDone, 0, i);
                    throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), sDone);
                }
                if (mResultSetCount > 0)
                {
                    // This failure raises code 5 rather than a BatchUpdateException, so the caller
                    // gets no partial counts here.
                    closeResultSet();
                    ex.exception((short) 5);
                }
                sCounts[i] = (int)mUpdateCount;
            }
        }
        finally
        {
            // Runs on success and on failure alike, so a failed batch cannot be run again without
            // being added anew.
            mBatch.clear();
        }
        return sCounts;
    }

    public void cancel() throws SQLException
    {
        checkClosed();
        mConnection.cancel(this);
    }

    public Connection getConnection() throws SQLException
    {
        return mConnection;
    }

    public int getFetchSize()
    {
        return mFetchSize;
    }

    /**
     * 0 gives back the driver's default, as scrollable results divide by the fetch size.
     */
    public void setFetchSize(int aRows) throws SQLException
    {
        // Accepts 0 to 32766: Short.MAX_VALUE, 32767, is itself refused, and any negative value is
        // refused too.
        ex.test(aRows < 0 || aRows >= Short.MAX_VALUE, (short) 84);
        mFetchSize = (aRows == 0) ? cmp.DEFAULT_FETCH_SIZE : aRows;
    }

    public int getMaxRows()
    {
        return mMaxRows;
    }

    public void setMaxRows(int aMax) throws SQLException
    {
        ex.test(aMax < 0, (short) 84);
        mMaxRows = aMax;
    }

    public int getFetchDirection() throws SQLException
    {
        return ResultSet.FETCH_FORWARD;
    }

    public void setFetchDirection(int aDirection) throws SQLException
    {
        // FETCH_FORWARD is the only direction accepted; any other raises code 103, and
        // getFetchDirection reports only this direction.
        ex.test(aDirection != ResultSet.FETCH_FORWARD, (short) 103);
    }

    public int getQueryTimeout() throws SQLException
    {
        return mQueryTimeout;
    }

    public void setQueryTimeout(int aSeconds) throws SQLException
    {
        ex.test(aSeconds < 0, (short) 84);
        mQueryTimeout = aSeconds;
        // Before the first execute mID is 0, so the value is only kept in mQueryTimeout. After
        // that it is also sent to the connection under the statement's number.
        if (mID != 0)
        {
            mConnection.setQueryTimeout(mID, aSeconds);
        }
    }

    public int getResultSetType()
    {
        return mResultSetType;
    }

    public int getResultSetConcurrency() throws SQLException
    {
        return mResultSetConcurrency;
    }

    public int getResultSetHoldability() throws SQLException
    {
        return mResultSetHoldability;
    }

    public SQLWarning getWarnings() throws SQLException
    {
        return mWarnings.getWarnings();
    }

    public void clearWarnings() throws SQLException
    {
        mWarnings.clearWarnings();
    }

    public int getMaxFieldSize() throws SQLException
    {
        // 0 means no limit in JDBC; setMaxFieldSize refuses every value with code 103.
        return 0;
    }

    public void setMaxFieldSize(int aMax) throws SQLException
    {
        ex.exception((short) 103);
    }

    public void setEscapeProcessing(boolean aEnable) throws SQLException
    {
        ex.exception((short) 103);
    }

    public void setCursorName(String aName) throws SQLException
    {
        ex.exception((short) 103);
    }

    public ResultSet getGeneratedKeys() throws SQLException
    {
        ex.exception((short) 103);
        return null;
    }

    public int executeUpdate(String aSql, int aAutoGeneratedKeys) throws SQLException
    {
        ex.exception((short) 103);
        return 0;
    }

    public int executeUpdate(String aSql, int[] aColumnIndexes) throws SQLException
    {
        ex.exception((short) 103);
        return 0;
    }

    public int executeUpdate(String aSql, String[] aColumnNames) throws SQLException
    {
        ex.exception((short) 103);
        return 0;
    }

    public boolean execute(String aSql, int aAutoGeneratedKeys) throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean execute(String aSql, int[] aColumnIndexes) throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public boolean execute(String aSql, String[] aColumnNames) throws SQLException
    {
        ex.exception((short) 103);
        return false;
    }

    public void setPoolable(boolean aPoolable) throws SQLException
    {
        ex.exception((short) 103);
    }

    public boolean isPoolable() throws SQLException
    {
        return false;
    }

    public void closeOnCompletion() throws SQLException
    {
        ex.exception((short) 103);
    }

    public boolean isCloseOnCompletion() throws SQLException
    {
        return false;
    }

    public boolean isWrapperFor(Class aIface) throws SQLException
    {
        // Only the statement's own types match; there is no wrapped object to look into.
        return aIface.isInstance(this);
    }

    public Object unwrap(Class aIface) throws SQLException
    {
        // Gives back this very object once the class check passes; a type it does not implement
        // raises code 103.
        ex.test(!aIface.isInstance(this), (short) 103);
        return this;
    }
}
