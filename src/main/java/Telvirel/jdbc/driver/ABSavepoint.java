package Telvirel.jdbc.driver;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

/**
 * A savepoint of a connection, made with SAVEPOINT when constructed. An unnamed savepoint gets an
 * id from a counter and a name built from the connection's id and that id.
 */
class ABSavepoint implements Savepoint
{
    private static int cSavepointId = 0;

    private ABConnection mConnection;
    private String       mName;
    private int          mId;
    private boolean      mIsNamed;

    ABSavepoint(ABConnection aConnection, String aName) throws SQLException
    {
        mConnection = aConnection;
        mIsNamed = (aName != null);
        if (mIsNamed)
        {
            mName = aName;
        }
        else
        {
            // The counter is shared by every connection, so the increment is locked on the class.
            // Ids keep rising across connections and none is handed out twice while the class
            // stays loaded.
            synchronized (ABSavepoint.class)
            {
                mId = ++cSavepointId;
            }
            // The connection's id and the counter value together make the name, for example ABSVP_
            // followed by the id, an underscore and 3.
            mName = "ABSVP_" + aConnection.getUID() + "_" + mId;
        }
        // A savepoint name is an identifier, not a value, so it is part of the SQL text.
        execute("SAVEPOINT " + mName);
    }

    public int getSavepointId() throws SQLException
    {
        // A named savepoint never sets mId, so asking for its id fails with code 7.
        ex.test(mIsNamed, (short) 7);
        return mId;
    }

    public String getSavepointName() throws SQLException
    {
        ex.test(!mIsNamed, (short) 8);
        return mName;
    }

    /**
     * Releases the savepoint on the server.
     */
    void close() throws SQLException
    {
        execute("RELEASE SAVEPOINT " + mName);
    }

    /**
     * Rolls the transaction back to this savepoint.
     */
    void rollback() throws SQLException
    {
        execute("ROLLBACK TO SAVEPOINT " + mName);
    }

    private void execute(String aSql) throws SQLException
    {
        Statement sStmt = mConnection.createStatement();
        try
        {
            sStmt.execute(aSql);
        }
        finally
        {
            sStmt.close();
        }
    }
}
