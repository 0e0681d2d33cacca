package Telvirel.jdbc.driver;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * A pooled connection over one physical ABConnection. getConnection hands that connection out as
 * the handle: its close() then only rolls back and calls fireConnectionClosed, and close() of
 * this object ends the physical session.
 */
public class ABPooledConnection implements PooledConnection
{
    private ABConnection mPhysical;
    private ArrayList    mConnectionListeners = new ArrayList();
    private ArrayList    mStatementListeners  = new ArrayList();

    public ABPooledConnection(ABConnection aPhysical)
    {
        mPhysical = aPhysical;
    }

    public Connection getConnection() throws SQLException
    {
        // Links the connection to this object, so its close() only rolls back and notifies instead
        // of ending the session.
        mPhysical.setPooledConnection(this);
        mPhysical.resetCallClose();
        // Every handle is the same physical connection; a second getConnection returns that object
        // again.
        return mPhysical;
    }

    public void close() throws SQLException
    {
        // Unlinked first, so the close below ends the physical session rather than only notifying
        // listeners.
        mPhysical.setPooledConnection(null);
        mPhysical.close();
    }

    public synchronized void addConnectionEventListener(ConnectionEventListener aListener)
    {
        mConnectionListeners.add(aListener);
    }

    public synchronized void removeConnectionEventListener(ConnectionEventListener aListener)
    {
        mConnectionListeners.remove(aListener);
    }

    public synchronized void addStatementEventListener(StatementEventListener aListener)
    {
        mStatementListeners.add(aListener);
    }

    public synchronized void removeStatementEventListener(StatementEventListener aListener)
    {
        mStatementListeners.remove(aListener);
    }

    /**
     * Tells every connection listener that the handle was closed. A listener may remove itself
     * while told, so the listeners are taken from a copy of the list.
     */
    void fireConnectionClosed()
    {
        Object[] sListeners;
        synchronized (this)
        {
            // Copied under the lock that add and remove take; the listeners then run with no lock
            // held.
            sListeners = mConnectionListeners.toArray();
        }
        ConnectionEvent sEvent = new ConnectionEvent(this);
        for (int i = 0; i < sListeners.length; i++)
        {
            ((ConnectionEventListener) sListeners[i]).connectionClosed(sEvent);
        }
    }
}
