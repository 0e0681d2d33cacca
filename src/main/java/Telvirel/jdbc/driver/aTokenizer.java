package Telvirel.jdbc.driver;

import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The driver's URL, jdbc:Telvirel://host:port/database: parsed into the properties server, port
 * and database, and built back from them. The host may be an IPv6 address in brackets
 * ([::1]); the port and the database may be left out.
 */
class aTokenizer
{
    /**
     * Also the start of every URL getUrl builds; the pattern matches it case-sensitively.
     */
    static final String URL_PREFIX = "jdbc:Telvirel://";

    /** host ([IPv6] or a name), then optionally :port and /database */
    private static final Pattern URL =
        Pattern.compile("jdbc:Telvirel://(?:\\[([^\\]]+)\\]|([^:/\\[]+))(?::(\\d+))?(?:/(.*))?");

    /**
     * Returns a copy of aInfo (its defaults included, keys in lower case) with server, port and
     * database of the URL put in, or null when aUrl is not a URL of this driver.
     */
    static Properties parseUrl(String aUrl, Properties aInfo)
    {
        // A null URL is matched as the empty string, which never matches, so it yields null like
        // any URL of another driver.
        Matcher sMatch = URL.matcher(aUrl == null ? "" : aUrl);
        if (!sMatch.matches())
        {
            return null;
        }
        // Only one of the two host groups is ever set; group 1 holds a bracketed IPv6 address
        // without its brackets.
        String sHost     = (sMatch.group(1) != null) ? sMatch.group(1) : sMatch.group(2);
        String sPort     = sMatch.group(3);
        String sDatabase = sMatch.group(4);

        Properties sProps = new Properties();
        if (aInfo != null)
        {
            for (Enumeration e = aInfo.propertyNames(); e.hasMoreElements(); )
            {
                // propertyNames() also walks aInfo's defaults. Keys equal but for case end up as
                // one key, and the one enumerated last wins.
                String sKey = (String) e.nextElement();
                // the driver reads its properties under lower-case names
                sProps.setProperty(sKey.toLowerCase(), aInfo.getProperty(sKey));
            }
        }
        // Values from the URL override any server, port or database given in aInfo.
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
