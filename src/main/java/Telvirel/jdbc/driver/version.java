/*
 * Holds the driver's package version text and, when run as a program, prints one line that
 * combines it with ex's revision string and build time.
 */
package Telvirel.jdbc.driver;

public class version
{
    static String pkgVersion = "5.3.3.7";

    static String version = " Telvirel Ver = " + pkgVersion + " for JavaVM v1.4";
    
    static String productTime   = "Mar 18 2010 12:57:25";
    static String vs = ex.svnVersion + " " + productTime.trim();

    public static void main( String[] args )
    {
        System.out.println(" JDBC Driver Info : " + version + ", CMP:" + 5 + '.' + 6 + '.' + 2 + ", " + vs);
    }

}
