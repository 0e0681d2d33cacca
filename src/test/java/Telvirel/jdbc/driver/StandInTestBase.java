package Telvirel.jdbc.driver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import telvirel.standin.StandInServer;

/**
 * Starts the stand-in server on a free port for the tests of one class; each test gets a
 * database of its own.
 */
public abstract class StandInTestBase
{
    /**
     * Set by startServer before any test of the class runs; url() reads its port.
     */
    static StandInServer server;
    private static int dbCounter = 0;
    /**
     * JUnit 4 makes a new instance for each test method, so each test takes the next counter value
     * (db1, db2 and so on), and all its connect() calls share that database.
     */
    String db = "db" + (++dbCounter);

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Port 0 asks for a free port, and getPort gives the one chosen.
        server = new StandInServer(0);
        server.start();
    }

    @AfterClass
    public static void stopServer()
    {
        server.stop();
    }

    String url()
    {
        return "jdbc:Telvirel://localhost:" + server.getPort() + "/" + db;
    }

    Connection connect() throws SQLException
    {
        return DriverManager.getConnection(url(), "SYS", "manager");
    }

    Connection connect(Properties aProps) throws SQLException
    {
        return DriverManager.getConnection(url(), aProps);
    }

    /**
     * Arguments are key, value pairs in order: ("user", "SYS") sets user to SYS.
     */
    static Properties props(String... aKeyValues)
    {
        Properties sProps = new Properties();
        for (int i = 0; i < aKeyValues.length; i += 2)
        {
            sProps.setProperty(aKeyValues[i], aKeyValues[i + 1]);
        }
        return sProps;
    }

    static void run(Connection aCon, String... aSqls) throws SQLException
    {
        // Runs each statement in order on one Statement; a failing statement throws and the rest
        // do not run.
        Statement sStmt = aCon.createStatement();
        for (String sSql : aSqls)
        {
            sStmt.execute(sSql);
        }
        sStmt.close();
    }

    /** the driver raised its own error of that code */
    static void assertCode(int aCode, SQLException aError)
    {
        // The driver's SQLState for a code is SQLStates.status[aCode]; the error's message becomes
        // the failure text, so a wrong error shows what it was.
        org.junit.Assert.assertEquals(aError.getMessage(), SQLStates.status[aCode], aError.getSQLState());
    }
}
