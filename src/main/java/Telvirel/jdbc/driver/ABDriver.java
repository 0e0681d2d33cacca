package Telvirel.jdbc.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver for URLs jdbc:Telvirel://host:port/database. It registers itself with
 * DriverManager when the class is loaded.
 */
public class ABDriver implements Driver
{
    static
    {
        try
        {
            DriverManager.registerDriver(new ABDriver());
        }
        catch (SQLException e)
        {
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
        return aTokenizer.parseUrl(aUrl, null) != null;
    }

    public DriverPropertyInfo[] getPropertyInfo(String aUrl, Properties aInfo) throws SQLException
    {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        return Integer.parseInt(versionPart(0));
    }

    public int getMinorVersion()
    {
        return Integer.parseInt(versionPart(1));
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
     * The aIndex-th dot-separated number of version.pkgVersion ("5.3.3.7").
     */
    private static String versionPart(int aIndex)
    {
        return version.pkgVersion.split("\\.")[aIndex];
    }
}
