package Telvirel.jdbc.driver;

/**
 * Registered with ABConnection.registerFailOverCallback. During session failover the driver calls
 * failOverCallback with an event and the callback answers whether failover goes on.
 */
public interface ABFailOverCallback
{
    /** Event: failover begins. */
    int FO_BEGIN     = 0;
    /** Event: failover completed, the connection works on another server. */
    int FO_COMPLETED = 1;
    /** Event: failover failed. */
    int FO_ABORT     = 2;

    /** Answer: go on with failover. */
    int FO_GO        = 3;
    /** Answer: quit failover. */
    int FO_QUIT      = 4;

    /**
     * Gets one of FO_BEGIN, FO_COMPLETED or FO_ABORT as aEvent and answers FO_GO or FO_QUIT.
     */
    int failOverCallback(ABConnection aConnection, Object aAppContext, int aEvent);
}
