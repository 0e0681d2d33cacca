/*
 * Splits a comma-separated server list, with optional surrounding parentheses, into
 * ABAlternateServer objects in the order given.
 */
package Telvirel.jdbc.driver;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Reads the alternateservers property, "(host:port, host:port)", into ABAlternateServer objects.
 */
class ABFailOverServersBuilder
{
    static ArrayList build(String aServers)
    {
        ArrayList sList = new ArrayList();
        String sServers = aServers.trim();

        // Each parenthesis is stripped on its own, so "(a:1" and "a:1)" both parse as "a:1".
        if (sServers.startsWith("("))
        {
            sServers = sServers.substring(1);
        }
        if (sServers.endsWith(")"))
        {
            sServers = sServers.substring(0, sServers.length() - 1);
        }

        StringTokenizer sTokens = new StringTokenizer(sServers, ",");
        while (sTokens.hasMoreTokens())
        {
            String sEntry = sTokens.nextToken().trim();
            // Empty entries, as in "a:1,,b:2", are skipped.
            if (sEntry.length() == 0)
            {
                continue;
            }
            // The port follows the last colon, so an IPv6 host ("[::1]:20300") keeps its colons.
            int sColon = sEntry.lastIndexOf(':');
            String sHost = sEntry.substring(0, sColon).trim();
            // A port that is not an integer makes parseInt throw NumberFormatException.
            int sPort = Integer.parseInt(sEntry.substring(sColon + 1).trim());
            // Brackets come off only after the port split, so "[::1]:20300" gives host "::1".
            if (sHost.startsWith("[") && sHost.endsWith("]"))
            {
                sHost = sHost.substring(1, sHost.length() - 1);
            }
            sList.add(new ABAlternateServer(sHost, sPort));
        }
        return sList;
    }
}
