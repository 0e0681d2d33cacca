package Telvirel.jdbc.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.logging.Logger;

/**
 * The JDBC driver for URLs jdbc:Telvirel://host:port/database. It registers itself with
 * DriverManager when the class is loaded.
 */
public class ABDriver implements Driver
{
    /**
     * Runs once at class load, so loading the class by name is enough for DriverManager to offer
     * it.
     */
    static
    {
        try
        {
            DriverManager.registerDriver(new ABDriver());
        }
        catch (SQLException e)
        {
            // Only logged: an exception out of a static initializer would stop the class from
            // loading at all.
            ABLogFile.getInstance().log(java.util.logging.Level.SEVERE,
                                        "Cannot register the driver: " + e.getMessage());
        }
    }

    /**
     * Returns null when the URL is not one of this driver, as DriverManager expects.
     */
    public Connection connect(String aUrl, Properties aInfo) throws SQLException
    {
        Properties sProps = aTokenizer.parseUrl(aUrl, aInfo);
        if (sProps == null)
        {
            return null;
        }
        return new ABConnection(sProps);
    }

    public boolean acceptsURL(String aUrl) throws SQLException
    {
        // No properties are passed; only whether the URL parses counts.
        return aTokenizer.parseUrl(aUrl, null) != null;
    }

    public DriverPropertyInfo[] getPropertyInfo(String aUrl, Properties aInfo) throws SQLException
    {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        return versionPart(version.pkgVersion, 0);
    }

    public int getMinorVersion()
    {
        return versionPart(version.pkgVersion, 1);
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException(SQLStates.msg[103], SQLStates.status[103]);
    }

    /**
     * The aPart-th number (0 major, 1 minor) of the first "n.n" in aVersion, 0 if there is none.
     */
    static int versionPart(String aVersion, int aPart)
    {
        // For "3.12.5" the first match is "3.12", so major is 3 and minor is 12.
        Matcher sMatch = Pattern.compile("(\\d+)\\.(\\d+)").matcher(aVersion);
        return sMatch.find() ? Integer.parseInt(sMatch.group(aPart + 1)) : 0;
    }
}
