package Telvirel.jdbc.driver;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import telvirel.standin.StandInServer;

/**
 * Two stand-ins with the database character set ISO-8859-1 (national UTF-8): N-literal replacement
 * on and off. Their databases have names of their own.
 */
public class CharsetTest
{
    private static StandInServer sOn, sOff;
    /**
     * Counter for database names. It is incremented before use, so the first name is charset1, and
     * both servers draw from it.
     */
    private static int sDbNo = 0;

    @BeforeClass
    public static void startServers() throws Exception
    {
        sOn = server(true);
        sOff = server(false);
    }

    private static StandInServer server(boolean aNliteral) throws Exception
    {
        // Port 0 is passed here; connect builds its URL from getPort rather than from a fixed
        // number.
        StandInServer sServer = new StandInServer(0);
        sServer.setDbCharset("ISO-8859-1");
        sServer.setNLiteral(aNliteral);
        sServer.start();
        return sServer;
    }

    @AfterClass
    public static void stopServers()
    {
        sOn.stop();
        sOff.stop();
    }

    private static Connection connect(StandInServer aServer) throws SQLException
    {
        return DriverManager.getConnection("jdbc:Telvirel://localhost:" + aServer.getPort() + "/charset" + (++sDbNo),
                                           "SYS", "manager");
    }

    /**
     * Runs a query and returns its first row as strings, failing if there is no row; any later
     * rows are ignored.
     */
    private static String[] select(Connection aCon, String aSql) throws SQLException
    {
        ResultSet sRs = aCon.createStatement().executeQuery(aSql);
        String[] sRow = new String[sRs.getMetaData().getColumnCount()];
        assertTrue(sRs.next());
        for (int i = 0; i < sRow.length; i++)
        {
            sRow[i] = sRs.getString(i + 1);
        }
        return sRow;
    }

    @Test
    public void nationalTypesCarryTextOutsideTheDatabaseCharset() throws Exception
    {
        Connection sCon = connect(sOff);
        StandInTestBase.run(sCon, "create table t (k int, c char(4), v varchar(10), n nchar(4), nv national character varying(10))");
        PreparedStatement sPs = sCon.prepareStatement("insert into t values (1, ?, ?, ?, ?)");
        assertEquals("NCHAR", sPs.getParameterMetaData().getParameterTypeName(3));
        assertEquals("NVARCHAR", sPs.getParameterMetaData().getParameterTypeName(4));
        for (int i = 1; i <= 4; i++)
        {
            // The same text goes to all four columns: é is in ISO-8859-1, the two Hangul
            // characters are not.
            sPs.setString(i, "é한글");
        }
        sPs.executeUpdate();

        PreparedStatement sSel = sCon.prepareStatement("select c, v, n, nv from t where nv = ? and v = ?");
        sSel.setString(1, "é한글");
        sSel.setString(2, "é한글");
        ResultSet sRs = sSel.executeQuery();
        ResultSetMetaData sMeta = sRs.getMetaData();
        assertEquals("CHAR", sMeta.getColumnTypeName(1));
        assertEquals("VARCHAR", sMeta.getColumnTypeName(2));
        assertEquals("NCHAR", sMeta.getColumnTypeName(3));
        assertEquals("NVARCHAR", sMeta.getColumnTypeName(4));
        assertTrue(sRs.next());
        // CHAR and VARCHAR turn the Hangul into ?, and CHAR(4) pads the three characters with one
        // space. The national columns keep the full text.
        assertEquals("é?? ", sRs.getString(1));
        assertEquals("é??", sRs.getString(2));
        assertEquals("é한글 ", sRs.getString(3));
        assertEquals("é한글", sRs.getString(4));
        sCon.close();
    }

    @Test
    public void nliteralsReachTheServerInTheNationalCharsetOnlyWithReplacementOn() throws Exception
    {
        Connection sCon = connect(sOn);
        StandInTestBase.run(sCon, "create table t (nv nvarchar(20), v varchar(20))",
                            "insert into t values (N'한글', '한글')");
        // With replacement on, the N-literal keeps its Hangul in nv, while the ordinary literal in
        // v loses it.
        assertArrayEquals(new String[] {"한글", "??"}, select(sCon, "select nv, v from t"));
        sCon.close();

        sCon = connect(sOff);
        StandInTestBase.run(sCon, "create table t (nv nvarchar(20))", "insert into t values (N'한글')");
        // With replacement off, the same N-literal arrives in the database charset and also reads
        // back as ??.
        assertArrayEquals(new String[] {"??"}, select(sCon, "select nv from t"));
        sCon.close();
    }

    @Test
    public void nliteralsAreFoundOutsideOrdinaryLiteralsInEitherCase() throws Exception
    {
        Connection sCon = connect(sOn);
        StandInTestBase.run(sCon, "create table t (a nvarchar(20), b nvarchar(20), c nvarchar(20), d nvarchar(20))",
                            "insert into t values (n'가', 'x N''나'' y', N'', N'다''s')");
        // A lowercase n prefix counts too. The N inside the ordinary literal is plain text, so its
        // Hangul becomes ?. A doubled quote inside an N-literal reads back as one quote.
        assertArrayEquals(new String[] {"가", "x N'?' y", null, "다's"}, select(sCon, "select * from t"));
        sCon.close();
    }
}
