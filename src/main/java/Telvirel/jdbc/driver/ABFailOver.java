/*
 * Reconnects a driver connection to another server after a failure. doCTF walks the connection's
 * available-server list, retrying each server a set number of times with an optional delay, and
 * moves servers that keep failing to the unavailable list. If none succeeds it falls back to
 * tryToGetServerFromUnAvailableServerList, which tries servers whose health-check time has passed.
 * doSTF wraps doCTF in failover-callback notifications and an XA reopen, and isNeedToFailOver
 * decides from an SQLException whether failover applies. Each attempt writes a FAILOVER_SOURCE
 * property into the shared Properties before logging in, and only a successful channel is handed
 * to the connection through setChannel.
 */
package Telvirel.jdbc.driver;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

public class ABFailOver 
{
	/**
	 * Failover types passed to doCTF; they choose whether FAILOVER_SOURCE names the primary server
	 * (CTF) or the previously connected server (STF).
	 */
	public static final int FO_TYPE_CTF = 0;
	public static final int FO_TYPE_STF = 1;
	/**
	 * Error code that makes isNeedToFailOver return true even when the SQLState matches none of
	 * the listed states.
	 */
	private static final int mAdminModeErrorCode = 266350;
	/**
	 * Returns true once some server accepts login, after which the connection holds that server's
	 * channel. Returns false when neither the available servers nor the health-check-due
	 * unavailable servers accept.
	 */
	static boolean doCTF(ABConnection aConnection, 
			             String       aDBName, 
			             String       aUser, 
			             String       aPassword, 
			             Properties   aProp, 
			             int          aFailOverType)
	{
	    ArrayList            sAvailableServerLst =  null;
	    boolean              sCTFSuccess         =  false;
	    String               sConnectionRetryStr =  null;
	    String               sConnectionRetryDelayStr = null;
	    
	    /*
	     * The setting values of the connection retry count and the connection retry delay.
	     * You can configure these properties when connecting.
	     */
        int                  sMaxConnectionRetry =  0;
        int                  sConnectionRetryDelay = 0;
    
	    /*
	     * The server currently being tried
	     */
	    ABAlternateServer    sServer             =  null;
	    cmp             sChannel            =  null;
	    
	    /*
	     * sPrimaryServerInfo  : The primary server of the connection<br>
	     * sPreviousServerInfo : The server that was connected before this failover
	     */
	    ABAlternateServer    sPrimaryServerInfo  =  null;
	    String               sPrimaryServer      =  null;
	    int                  sPrimaryPort        =  0;
	    ABAlternateServer    sPreviousServerInfo =  null;
	    String               sPreviousServer     =  null;
	    int                  sPreviousPort       =  0;
	    
	    String                  sPropValue;
	    boolean                 sPreferIPv6 = false;
	    
	    sPrimaryServerInfo  =  aConnection.getPrimaryServer();
	    sPrimaryServer      =  sPrimaryServerInfo.getServer();
	    sPrimaryPort        =  sPrimaryServerInfo.getPortNo();
	    sPreviousServerInfo =  aConnection.getCurrentServer();
	    sPreviousServer     =  sPreviousServerInfo.getServer();
	    sPreviousPort       =  sPreviousServerInfo.getPortNo();
	    
	    // Done before the list is read, so the server that just failed is not among the
	    // candidates.
	    aConnection.moveFromAvlToUnAvl(aConnection.getCurrentServer());
	    sAvailableServerLst = aConnection.getAvailableServerList();
        // Both properties are optional: absent keys mean zero retries and no delay. A non-numeric
        // value makes Integer.parseInt throw NumberFormatException out of this method.
        sConnectionRetryStr = aProp.getProperty("connectionretrycount");
        sConnectionRetryDelayStr = aProp.getProperty("connectionretrydelay");
        
        if(sConnectionRetryStr != null)
        {
            sMaxConnectionRetry = Integer.parseInt(sConnectionRetryStr);
        }

        if(sConnectionRetryDelayStr != null)
        {
            // The delay is given in seconds and converted to milliseconds for Thread.sleep, e.g.
            // "3" becomes 3000.
            sConnectionRetryDelay = Integer.parseInt(sConnectionRetryDelayStr)*1000;
        }
        sPropValue = aProp.getProperty("prefer_ipv6", "FALSE");
        // "TRUE" in any case, or any value starting with "1", turns IPv6 preference on; anything
        // else, including the default "FALSE", leaves it off.
        if ( (sPropValue.toUpperCase()).equals( "TRUE" ) || sPropValue.startsWith( "1" ) )
        {
            sPreferIPv6 = true;
        }
       
        // the same server is retried until the retry count is exceeded
        for(int i = (sAvailableServerLst.size()-1), sRetryCnt = 0; i >= 0; )
        {
            // The scan starts at the last list entry and moves toward index 0. i only decreases
            // when a server is given up, so a failing server is retried in place. With
            // connectionretrycount 0 a server is tried twice: the first failure raises sRetryCnt
            // to 1, and the second finds 1 > 0 and moves the server to the unavailable list.
            sServer = (ABAlternateServer)sAvailableServerLst.get(i);
            try
            {
                if(aFailOverType == FO_TYPE_STF)
                {
                    // The source is rewritten on every attempt: it names the previous server for
                    // STF and the primary server for CTF.
                    aProp.setProperty("FAILOVER_SOURCE", "STF " + sPreviousServer + ":" + sPreviousPort);
                }
                else
                {
                    aProp.setProperty("FAILOVER_SOURCE", "CTF " + sPrimaryServer + ":" + sPrimaryPort);
                }
                // Cleared so that a refused socket leaves no earlier channel to close.
                sChannel = null;
                sChannel = cmp.connect(sServer.getServer(), sServer.getPortNo(), sPreferIPv6);
                // Login uses the DriverManager login timeout and the same Properties, so the
                // FAILOVER_SOURCE set above goes along with it.
                sChannel.connect(aDBName,
                                 aUser,
                                 aPassword,
                                 DriverManager.getLoginTimeout(),
                                 aProp);
                sCTFSuccess = true;
                // The connection's channel is replaced only after login succeeds, so a failed
                // attempt never touches it.
                aConnection.setChannel(sServer, sChannel);
                break;
            }
            catch (SQLException sqlEx)
            {
                // A channel whose login failed is closed, not dropped.
                disconnect(sChannel);
                if (sRetryCnt > sMaxConnectionRetry)
                {
                    // The retry counter is reset so the next server, at i - 1, starts its own
                    // count from zero.
                    aConnection.moveFromAvlToUnAvl(sServer, i);
                    sRetryCnt = 0;
                    i--;
                }
                else
                {
                    sRetryCnt++;

                    if(sConnectionRetryDelay > 0)
                    {
                        try
                        {
                            // The delay applies only between attempts on the same server; giving a
                            // server up moves on without waiting.
                            Thread.sleep(sConnectionRetryDelay);
                        }
                        catch(InterruptedException exSleep)
                        {
                            // keeps the interrupt for the caller to see
                            Thread.currentThread().interrupt();
                        }
                    }
                }                   
            }
        }
        if (sCTFSuccess == false)
        {
            // Reached only after every available server has been given up.
            sCTFSuccess = tryToGetServerFromUnAvailableServerList(aConnection, aDBName, aUser, aPassword, aProp, aFailOverType);
        }
        return sCTFSuccess;
    }

    /**
     * Tries to connect to the servers of the unavailable server list
     * whose health check duration has elapsed.
     */
	private static boolean tryToGetServerFromUnAvailableServerList(ABConnection       aConnection, 
			                                            String    aDBName, 
			                                            String    aUser, 
			                                            String    aPassword, 
			                                            Properties aProp,
			                                            int aFailOverType)
	{
	    ArrayList sUnAvailableServerLst = null;
	    long sHealthCheckDurationProp;
	    String               sHealthCheckDurationStr = null;
	    ABAlternateServer    sServer          = null;
	    cmp                  sChannel         = null;
	    boolean              sCTFSuccess      = false;
	    ABAlternateServer    sPrimaryServerInfo  =  null;
        String               sPrimaryServer      =  null;
        int                  sPrimaryPort        =  0;
        ABAlternateServer    sPreviousServerInfo =  null;
        String               sPreviousServer     =  null;
        int                  sPreviousPort       =  0;
        long                 sHealthCheckDuration;
        String               sPropValue;
        boolean              sPreferIPv6 = false;
        
        sPrimaryServerInfo  =  aConnection.getPrimaryServer();
        sPrimaryServer      =  sPrimaryServerInfo.getServer();
        sPrimaryPort        =  sPrimaryServerInfo.getPortNo();
        sPreviousServerInfo =  aConnection.getCurrentServer();
        sPreviousServer     =  sPreviousServerInfo.getServer();
        sPreviousPort       =  sPreviousServerInfo.getPortNo();
        // Unlike doCTF, this scan neither retries nor waits: each due entry gets a single login
        // attempt.
        sUnAvailableServerLst = aConnection.getUnAvailableServerList();
        sHealthCheckDurationStr = aProp.getProperty("healthcheckduration");
        if (sHealthCheckDurationStr != null)
        {
            // healthcheckduration is in seconds. Without it, a server must have been failing for
            // 30 seconds before it is tried again.
            sHealthCheckDurationProp = Integer.parseInt(sHealthCheckDurationStr);
        }
        else
        {
            sHealthCheckDurationProp = 30L;
        }

        sPropValue = aProp.getProperty("prefer_ipv6", "FALSE");
        if ( (sPropValue.toUpperCase()).equals( "TRUE" ) || sPropValue.startsWith( "1" ) )
        {
            sPreferIPv6 = true;
        }
        
        for(int i = sUnAvailableServerLst.size()-1; i >= 0; i--)
        {
            sServer = (ABAlternateServer)sUnAvailableServerLst.get(i);
            // healthcheck/ status check timer default 30 sec
            sHealthCheckDuration = (System.currentTimeMillis() / 1000 + 1) - sServer.getFailStartTime() ;
            // Elapsed seconds since the server's fail start time, counted one second ahead. For
            // example, a fail start of 100 and a current time of 125.4 s give 126 - 100 = 26,
            // which is below the default 30. The scan then stops here, and entries at lower
            // indexes are not tried in this call.
            if (sHealthCheckDuration < sHealthCheckDurationProp)
            {
                break;
            }
            try
            {
                if(aFailOverType == FO_TYPE_STF)
                {
                    aProp.setProperty("FAILOVER_SOURCE", "STF " + sPreviousServer + ":" + sPreviousPort);
                }
                else
                {
                    aProp.setProperty("FAILOVER_SOURCE", "CTF " + sPrimaryServer + ":" + sPrimaryPort);
                }
                // Cleared so that a refused socket leaves no earlier channel to close.
                sChannel = null;
                sChannel = cmp.connect(sServer.getServer(), sServer.getPortNo(), sPreferIPv6);
                sChannel.connect(aDBName,
                                 aUser,
                                 aPassword,
                                 DriverManager.getLoginTimeout(), 
                                 aProp);
                // Any server that accepts login goes back to the available list, even after
                // another server has already been chosen.
                aConnection.moveFromUnAvltoAvl(sServer, i);
                // Only the first success becomes the connection's channel, and later successful
                // channels are closed. The scan therefore keeps going so that every recovered
                // server returns to the available list.
                if( sCTFSuccess == false)
                {
                    sCTFSuccess = true;
                    aConnection.setChannel(sServer, sChannel);
                }
                else
                {
                    disconnect(sChannel);
                }                   
            }
            catch (SQLException e)
            {
                // A server that still fails stays in the unavailable list with its fail start time
                // unchanged; a channel whose login failed is closed.
                disconnect(sChannel);
                continue;
            }
        }
        return sCTFSuccess;
    }
    
    
    /**
     * STF failover: notifies the failover callback, reconnects and reopens XA.
     */
    static boolean doSTF(ABConnection aConnection, Properties aProp)
    {
        
        boolean               sFailOverSuccess = false;
        int                   sFailOverIntention      = ABFailOverCallback.FO_GO;
        
        // notify the callback that failover begins
        ABFailOverCallback    sFailOverCallback = aConnection.getFailOverCallback();
        // Statements are closed before the callback runs. Around each callback call, the callback
        // state is set to 11 and then back to 10.
        aConnection.closeStatements4STF();
        aConnection.setFailOverCallbackState(11);
        sFailOverIntention = sFailOverCallback.failOverCallback(aConnection, aConnection.getAppContext(), ABFailOverCallback.FO_BEGIN);
        aConnection.setFailOverCallbackState(10);

        // FO_QUIT from the callback skips the reconnect entirely.
        if (sFailOverIntention == ABFailOverCallback.FO_QUIT)
        {
            sFailOverSuccess = false;
            
        }
        else
        {
            // Database, user and password are read from the same Properties that doCTF marks with
            // FAILOVER_SOURCE.
            sFailOverSuccess = doCTF(aConnection, 
                                     aProp.getProperty("database"), 
                                     aProp.getProperty("user"), 
                                     aProp.getProperty("password"), 
                                     aProp, ABFailOver.FO_TYPE_STF);
            if (sFailOverSuccess)
            {
                int sFailOverEvent = ABFailOverCallback.FO_COMPLETED;
                aConnection.setFailOverCallbackState(11);
                // to do the xa reopen
                try
                {
                    aConnection.tryXaReOpen();
                }
                catch( SQLException aException )
                {
                    // An XA reopen failure is reported to the callback as FO_ABORT instead of
                    // FO_COMPLETED, and the failover then counts as failed.
                    sFailOverEvent = ABFailOverCallback.FO_ABORT;
                }
                sFailOverIntention = sFailOverCallback.failOverCallback(aConnection,
                                                                        aConnection.getAppContext(),
                                                                        sFailOverEvent);
                aConnection.setFailOverCallbackState(10);
                // Either an XA reopen failure or FO_QUIT from the completion callback turns
                // success into failure and closes the connection. An SQLException from close is
                // swallowed, so the return value still reports the failure.
                if ((sFailOverEvent == ABFailOverCallback.FO_ABORT) ||
                     (sFailOverIntention == ABFailOverCallback.FO_QUIT))
                {
                    sFailOverSuccess = false;
                    try
                    {
                        aConnection.close();                
                    }catch(SQLException ex){
                        // do nothing
                    }
                }
            }
            else
            {
                aConnection.setFailOverCallbackState(11);
                // On reconnect failure the callback is still told, with FO_ABORT, and its answer is
                // ignored.
                sFailOverIntention = sFailOverCallback.failOverCallback(aConnection, aConnection.getAppContext(), ABFailOverCallback.FO_ABORT);
                aConnection.setFailOverCallbackState(10);
            }
        }
        
        return sFailOverSuccess;
    }
    

    /**
     * Check if there is a connection error due to node failure
     * or the server being in admin mode
     */
    static boolean isNeedToFailOver(SQLException aException)
    {
        String sSQLState = aException.getSQLState();

        // Returns false only when the SQLState matches none of the entries at indexes 23 through
        // 29 of SQLStates.status and the error code differs from mAdminModeErrorCode. A match on
        // either side means failover is needed.
        if ( sSQLState != SQLStates.status[23] && 
             sSQLState != SQLStates.status[24] && 
             sSQLState != SQLStates.status[25] && 
             sSQLState != SQLStates.status[26] && 
             sSQLState != SQLStates.status[27] &&
             sSQLState != SQLStates.status[28] &&
             sSQLState != SQLStates.status[29] &&
             aException.getErrorCode() != mAdminModeErrorCode)
        {
            return false;
        }
        
        return true;
    }

    /**
     * Closes a channel whose session is given up, whatever the server answers; null when the
     * socket never opened.
     */
    static void disconnect(cmp aChannel)
    {
        // A null channel means cmp.connect threw before returning, so there is nothing to close.
        if (aChannel != null)
        {
            try
            {
                aChannel.disconnect((byte)0);
            }
            catch (SQLException e)
            {
                // the socket is closed either way
            }
        }
    }
}
