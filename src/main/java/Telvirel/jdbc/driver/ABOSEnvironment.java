package Telvirel.jdbc.driver;

import java.util.Properties;

/**
 * The environment of the process as Properties (ABConnection reads TELVIREL_PORT_NO from it).
 */
class ABOSEnvironment
{
    static Properties get()
    {
        // A new copy on each call; changing it does not change the environment.
        Properties sProps = new Properties();
        sProps.putAll(System.getenv());
        return sProps;
    }
}
