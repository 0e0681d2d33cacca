package Telvirel.jdbc.driver;

import java.util.Enumeration;
import java.util.Properties;

/**
 * The driver's URL, jdbc:Telvirel://host:port/database: parsed into the properties server, port
 * and database, and built back from them. The host may be an IPv6 address in brackets
 * ([::1]); the port and the database may be left out.
 */
class aTokenizer
{
    static final String URL_PREFIX = "jdbc:Telvirel://";

    /**
     * Returns a copy of aInfo (its defaults included, keys in lower case) with server, port and
     * database of the URL put in, or null when aUrl is not a URL of this driver.
     */
    static Properties parseUrl(String aUrl, Properties aInfo)
    {
        if (aUrl == null || !aUrl.startsWith(URL_PREFIX))
        {
            return null;
        }

        String sRest = aUrl.substring(URL_PREFIX.length());
        String sHost;
        String sPort = null;
        String sDatabase = null;
        int sEnd;

        if (sRest.startsWith("["))
        {
            sEnd = sRest.indexOf(']');
            if (sEnd < 0)
            {
                return null;
            }
            sHost = sRest.substring(1, sEnd);
            sRest = sRest.substring(sEnd + 1);
        }
        else
        {
            sEnd = 0;
            while (sEnd < sRest.length() && sRest.charAt(sEnd) != ':' && sRest.charAt(sEnd) != '/')
            {
                sEnd++;
            }
            sHost = sRest.substring(0, sEnd);
            sRest = sRest.substring(sEnd);
        }

        if (sRest.startsWith(":"))
        {
            sEnd = sRest.indexOf('/');
            if (sEnd < 0)
            {
                sEnd = sRest.length();
            }
            sPort = sRest.substring(1, sEnd);
            sRest = sRest.substring(sEnd);
            if (sPort.length() == 0)
            {
                return null;
            }
            for (int i = 0; i < sPort.length(); i++)
            {
                if (!Character.isDigit(sPort.charAt(i)))
                {
                    return null;
                }
            }
        }

        if (sRest.startsWith("/"))
        {
            sDatabase = sRest.substring(1);
        }
        else if (sRest.length() > 0)
        {
            return null;
        }

        if (sHost.length() == 0)
        {
            return null;
        }

        Properties sProps = new Properties();
        if (aInfo != null)
        {
            for (Enumeration e = aInfo.propertyNames(); e.hasMoreElements(); )
            {
                String sKey = (String) e.nextElement();
                // the driver reads its properties under lower-case names
                sProps.setProperty(sKey.toLowerCase(), aInfo.getProperty(sKey));
            }
        }
        sProps.setProperty("server", sHost);
        if (sPort != null)
        {
            sProps.setProperty("port", sPort);
        }
        if (sDatabase != null && sDatabase.length() > 0)
        {
            sProps.setProperty("database", sDatabase);
        }
        return sProps;
    }

    /**
     * Builds the URL back from server, port and database; an IPv6 host gets its brackets back.
     */
    static String getUrl(Properties aProp)
    {
        String sHost = aProp.getProperty("server", "localhost");
        String sPort = aProp.getProperty("port");
        String sDatabase = aProp.getProperty("database");
        StringBuffer sUrl = new StringBuffer(URL_PREFIX);

        if (sHost.indexOf(':') >= 0)
        {
            sUrl.append('[').append(sHost).append(']');
        }
        else
        {
            sUrl.append(sHost);
        }
        if (sPort != null)
        {
            sUrl.append(':').append(sPort);
        }
        if (sDatabase != null)
        {
            sUrl.append('/').append(sDatabase);
        }
        return sUrl.toString();
    }
}
