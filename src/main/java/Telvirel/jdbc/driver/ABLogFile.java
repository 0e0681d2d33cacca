package Telvirel.jdbc.driver;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The driver's log, written through java.util.logging under the logger "Telvirel.jdbc.driver".
 */
class ABLogFile
{
    /**
     * Made once at class load and shared; every message goes to the same logger.
     */
    private static ABLogFile cInstance = new ABLogFile();

    private Logger mLogger = Logger.getLogger("Telvirel.jdbc.driver");

    static ABLogFile getInstance()
    {
        return cInstance;
    }

    void log(Level aLevel, String aMessage)
    {
        mLogger.log(aLevel, aMessage);
    }
}
