package Telvirel.jdbc.driver;

/**
 * The callback a connection starts with: it always lets failover go on.
 */
public class ABDummyFailOverCallback implements ABFailOverCallback
{
    /**
     * Ignores all arguments; every event, even FO_ABORT, gets FO_GO.
     */
    public int failOverCallback(ABConnection aConnection, Object aAppContext, int aEvent)
    {
        return FO_GO;
    }
}
