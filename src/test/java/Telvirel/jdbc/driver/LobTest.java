/*
 * Checks the driver's BLOB and CLOB handling against the rows HSQLDB itself stores. Tests create
 * the lb table through table() and write rows with insert or their own PreparedStatement. They
 * then compare what the driver reads back with what stored() fetches over a direct HSQLDB
 * connection. bytes and text make deterministic data of a chosen size, and checkRows holds the
 * read checks shared by a forward-only and a scrollable result set. Further tests cover writing
 * through fetched locators, freeing locators with free() or by closing their statement, and LOB
 * data the table rejects.
 */
package Telvirel.jdbc.driver;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import org.junit.Test;

public class LobTest extends StandInTestBase
{
    static byte[] bytes(int aSize, int aSeed)
    {
        byte[] sBytes = new byte[aSize];
        // Byte i is i * 7 + aSeed cut to 8 bits, e.g. bytes(3, 1) is {1, 8, 15}; another seed
        // gives other contents of the same size.
        for (int i = 0; i < aSize; i++) sBytes[i] = (byte)(i * 7 + aSeed);
        return sBytes;
    }

    /** more than one wire buffer, with characters of 2 and 3 bytes in UTF-8 */
    static String text(int aSize, char aFirst)
    {
        StringBuilder sText = new StringBuilder();
        // Index 0 and every multiple of 50 hold the first escaped character, other multiples of 77
        // the second, and the rest cycle through 26 letters from aFirst. For example, text(3, 'a')
        // is the first escaped character followed by "bc", and index 10 is 'k'.
        for (int i = 0; i < aSize; i++) sText.append(i % 50 == 0 ? '\u00e4' : i % 77 == 0 ? '\ud55c' : (char)(aFirst + i % 26));
        return sText.toString();
    }

    static String read(Reader aIn) throws Exception
    {
        StringBuilder sText = new StringBuilder();
        // Reads one char at a time until read returns -1, so the whole stream ends up in the
        // String.
        for (int c; (c = aIn.read()) >= 0;) sText.append((char)c);
        return sText.toString();
    }

    Connection table() throws SQLException
    {
        Connection sCon = connect();
        run(sCon, "create table lb (id int primary key, b blob, c clob)");
        return sCon;
    }

    /** what HSQLDB itself holds for the row: {b, c} */
    Object[] stored(int aId) throws SQLException
    {
        // Uses HSQLDB's own driver instead of the driver under test, so the values show what
        // reached the database. The row must exist, or the assertTrue fails.
        Connection sCon = DriverManager.getConnection("jdbc:hsqldb:mem:" + db, "SYS", "manager");
        try
        {
            PreparedStatement sPs = sCon.prepareStatement("select b, c from lb where id = ?");
            sPs.setInt(1, aId);
            ResultSet sRs = sPs.executeQuery();
            assertTrue(sRs.next());
            return new Object[] {sRs.getBytes(1), sRs.getString(2)};
        }
        finally
        {
            sCon.close();
        }
    }

    void insert(Connection aCon, int aId, byte[] aBytes, String aText) throws SQLException
    {
        PreparedStatement sPs = aCon.prepareStatement("insert into lb values (?, ?, ?)");
        sPs.setInt(1, aId);
        // A null array binds a null stream of length 0, and a null text binds SQL NULL. The
        // character stream length is counted in chars, not UTF-8 bytes.
        sPs.setBinaryStream(2, aBytes == null ? null : new ByteArrayInputStream(aBytes), aBytes == null ? 0 : aBytes.length);
        if (aText == null) sPs.setNull(3, Types.CLOB);
        else sPs.setCharacterStream(3, new StringReader(aText), aText.length());
        assertEquals(1, sPs.executeUpdate());
        sPs.close();
    }

    @Test
    public void lobParametersReachHsqldbAfterTheExecute() throws Exception
    {
        Connection sCon = table();
        byte[] sBig = bytes(100000, 1);
        String sText = text(70000, 'a');
        // Both values are read back through HSQLDB right after the single execute.
        insert(sCon, 1, sBig, sText);
        assertArrayEquals(sBig, (byte[])stored(1)[0]);
        assertEquals(sText, stored(1)[1]);

        // The statement runs twice. The second time the same LOB columns are rebound through
        // setBytes and setAsciiStream, which are not LOB setters.
        PreparedStatement sPs = sCon.prepareStatement("insert into lb values (?, ?, ?)");
        sPs.setInt(1, 2);
        sPs.setBlob(2, new SerialBlob(bytes(40000, 2)));
        sPs.setClob(3, new SerialClob("clob".toCharArray()));
        assertEquals(1, sPs.executeUpdate());
        sPs.setInt(1, 3);
        sPs.setBytes(2, bytes(5, 3));
        sPs.setAsciiStream(3, new ByteArrayInputStream("ascii".getBytes("US-ASCII")), 5);
        assertEquals(1, sPs.executeUpdate());
        assertArrayEquals(bytes(40000, 2), (byte[])stored(2)[0]);
        assertEquals("clob", stored(2)[1]);
        assertArrayEquals(bytes(5, 3), (byte[])stored(3)[0]);
        assertEquals("ascii", stored(3)[1]);

        // the true count of a statement that writes a LOB into several rows
        PreparedStatement sUpd = sCon.prepareStatement("update lb set c = ? where id >= ?");
        sUpd.setCharacterStream(1, new StringReader("same"), 4);
        sUpd.setInt(2, 2);
        // "id >= 2" matches rows 2 and 3, so the count is 2 and row 1 keeps its long text.
        assertEquals(2, sUpd.executeUpdate());
        assertEquals("same", stored(2)[1]);
        assertEquals("same", stored(3)[1]);
        assertEquals(sText, stored(1)[1]);
        sCon.close();
    }

    @Test
    public void setNullOnLobParametersStoresNull() throws Exception
    {
        Connection sCon = table();
        // Row 1 becomes NULL through insert's null path and row 3 through setNull after LOB binds.
        // Both count toward the 2 rows with both columns NULL.
        insert(sCon, 1, null, null);
        PreparedStatement sPs = sCon.prepareStatement("insert into lb values (?, ?, ?)");
        sPs.setInt(1, 2);
        sPs.setBinaryStream(2, new ByteArrayInputStream(bytes(10, 0)), 10);
        sPs.setCharacterStream(3, new StringReader("x"), 1);
        sPs.executeUpdate();
        // bound as LOBs before: their locators are never written
        sPs.setInt(1, 3);
        sPs.setNull(2, Types.BLOB);
        sPs.setNull(3, Types.CLOB);
        assertEquals(1, sPs.executeUpdate());
        ResultSet sRs = sCon.createStatement().executeQuery("select count(*) from lb where b is null and c is null");
        sRs.next();
        assertEquals(2, sRs.getInt(1));
        assertNull(stored(3)[0]);
        assertNull(stored(3)[1]);
        assertEquals("x", stored(2)[1]);
        sCon.close();
    }

    /**
     * Expects two rows: the first holding aBytes and aText, the second all NULL. Positions are
     * 1-based, so getBytes(40001, 2) is elements 40000 and 40001 and getSubString(50000, 4) is
     * substring(49999, 50003). This needs more than 40001 bytes and at least 50003 chars.
     */
    void checkRows(ResultSet aRs, byte[] aBytes, String aText) throws Exception
    {
        assertTrue(aRs.next());
        Blob sBlob = aRs.getBlob(2);
        assertEquals(aBytes.length, sBlob.length());
        assertArrayEquals(new byte[] {aBytes[40000], aBytes[40001]}, sBlob.getBytes(40001, 2));
        assertArrayEquals(aBytes, sBlob.getBinaryStream().readAllBytes());
        assertArrayEquals(aBytes, aRs.getBytes(2));
        assertArrayEquals(aBytes, aRs.getBinaryStream(2).readAllBytes());
        Clob sClob = aRs.getClob(3);
        assertEquals(aText.length(), sClob.length());
        assertEquals(aText.substring(49999, 50003), sClob.getSubString(50000, 4));
        assertEquals(aText, read(sClob.getCharacterStream()));
        assertEquals(aText, aRs.getString(3));
        assertEquals(aText, read(aRs.getCharacterStream(3)));
        // Chars 10 and 11 are 'k' and 'l' only for text made from 'a', and chars 1 to 8 are plain
        // letters. That is why the ASCII stream decoded as ISO-8859-1 matches them.
        assertEquals("kl", new String(aRs.getClob("c").getAsciiStream().readAllBytes(), "ISO-8859-1").substring(10, 12));
        assertEquals(aText.substring(1, 9), new String(aRs.getAsciiStream(3).readAllBytes(), "ISO-8859-1").substring(1, 9));
        assertFalse(aRs.wasNull());
        assertTrue(aRs.next());
        assertNull(aRs.getBytes(2));
        assertTrue(aRs.wasNull());
        assertNull(aRs.getBinaryStream(2));
        assertTrue(aRs.wasNull());
        assertNull(aRs.getString(3));
        assertTrue(aRs.wasNull());
        assertNull(aRs.getCharacterStream(3));
        assertNull(aRs.getAsciiStream(3));
        // For a NULL CLOB, either a null return or wasNull() is accepted.
        assertTrue(aRs.getClob(3) == null || aRs.wasNull());
        assertFalse(aRs.next());
    }

    @Test
    public void lobColumnsReadInForwardAndScrollableSets() throws Exception
    {
        Connection sCon = table();
        // 90000 bytes and 60000 chars reach every position checkRows reads.
        byte[] sBytes = bytes(90000, 5);
        String sText = text(60000, 'a');
        insert(sCon, 1, sBytes, sText);
        insert(sCon, 2, null, null);
        String sSql = "select id, b, c from lb order by id";
        checkRows(sCon.createStatement().executeQuery(sSql), sBytes, sText);
        ResultSet sRs = sCon.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).executeQuery(sSql);
        // The set is moved to its last row and back to the first before beforeFirst, so checkRows
        // reads it after repositioning.
        assertTrue(sRs.last());
        assertTrue(sRs.absolute(1));
        assertArrayEquals(sBytes, sRs.getBytes(2));
        sRs.beforeFirst();
        checkRows(sRs, sBytes, sText);
        sCon.close();
    }

    @Test
    public void getStringOfABlobGivesItsBytesInHex() throws Exception
    {
        Connection sCon = table();
        insert(sCon, 1, new byte[] {1, 2, (byte)0xFF}, "c");
        insert(sCon, 2, null, null);
        ResultSet sRs = sCon.createStatement().executeQuery("select b from lb order by id");
        assertTrue(sRs.next());
        // Two upper-case hex digits per byte: 1, 2, 0xFF give "0102FF".
        assertEquals("0102FF", sRs.getString(1));
        assertTrue(sRs.next());
        assertNull(sRs.getString(1));
        sCon.close();
    }

    @Test
    public void updatesThroughFetchedLocatorsChangeTheRow() throws Exception
    {
        Connection sCon = table();
        insert(sCon, 1, bytes(10, 0), "one");
        insert(sCon, 2, bytes(10, 1), "two");
        ResultSet sRs = sCon.createStatement().executeQuery("select id, b, c from lb order by id");
        assertTrue(sRs.next());
        // No updateRow is called: stored() below shows that each update call writes the row by
        // itself.
        sRs.updateBinaryStream(2, new ByteArrayInputStream(bytes(50000, 9)), 50000);
        sRs.updateCharacterStream(3, new StringReader("uno"), 3);
        assertArrayEquals(bytes(50000, 9), sRs.getBytes(2));
        assertTrue(sRs.next());
        sRs.updateBlob("b", new SerialBlob(bytes(3, 4)));
        sRs.updateClob(3, new SerialClob("dos".toCharArray()));
        assertEquals("dos", sRs.getString(3));
        assertArrayEquals(bytes(50000, 9), (byte[])stored(1)[0]);
        assertEquals("uno", stored(1)[1]);
        assertArrayEquals(bytes(3, 4), (byte[])stored(2)[0]);
        assertEquals("dos", stored(2)[1]);
        // Written at once, with the cursor still on row 2.
        sRs.updateAsciiStream(3, new ByteArrayInputStream("ascii".getBytes("US-ASCII")), 5);
        assertEquals("ascii", stored(2)[1]);

        // a row the server cannot name (no key in the select list) is not written
        sRs = sCon.createStatement().executeQuery("select c from lb where id = 1");
        assertTrue(sRs.next());
        try
        {
            sRs.updateCharacterStream(1, new StringReader("x"), 1);
            fail();
        }
        catch (SQLException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("primary key"));
        }
        // The refused update left row 1 as written earlier.
        assertEquals("uno", stored(1)[1]);
        sCon.close();
    }

    @Test
    public void locatorsAreFreedWithTheirStatement() throws Exception
    {
        Connection sCon = table();
        insert(sCon, 1, bytes(10, 0), "one");
        Statement sStmt = sCon.createStatement();
        ResultSet sRs = sStmt.executeQuery("select id, b, c from lb");
        assertTrue(sRs.next());
        Blob sBlob = sRs.getBlob(2);
        Clob sClob = sRs.getClob(3);
        // Freeing the CLOB drops only its own locator; the BLOB of the same row still reads below.
        sClob.free();
        try
        {
            sClob.length();
            fail();
        }
        catch (SQLException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("not known"));
        }
        assertArrayEquals(bytes(10, 0), sBlob.getBytes(1, 10));
        // Closing the statement frees the BLOB's locator as well, so the same call now fails.
        sStmt.close();
        try
        {
            sBlob.getBytes(1, 10);
            fail();
        }
        catch (SQLException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("not known"));
        }
        sCon.close();
    }

    @Test
    public void lobDataTheTableRefusesFailTheExecuteAndStoreNothing() throws Exception
    {
        Connection sCon = connect();
        // clob(10) holds at most 10 chars, so the 20 chars bound below must fail the execute.
        run(sCon, "create table sm (id int primary key, c clob(10))");
        PreparedStatement sPs = sCon.prepareStatement("insert into sm values (?, ?)");
        sPs.setInt(1, 1);
        sPs.setCharacterStream(2, new StringReader(text(20, 'a')), 20);
        try
        {
            sPs.executeUpdate();
            fail();
        }
        catch (SQLException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("truncation"));
        }
        ResultSet sRs = sCon.createStatement().executeQuery("select count(*) from sm");
        sRs.next();
        // The failed execute left no row behind.
        assertEquals(0, sRs.getInt(1));
        // With autocommit off, a LOB insert that fits is undone by rollback, so the count drops to
        // 0 again. Parameter 1 is still bound to 1 from before.
        sCon.setAutoCommit(false);
        sPs.setCharacterStream(2, new StringReader("fits"), 4);
        assertEquals(1, sPs.executeUpdate());
        sCon.rollback();
        sRs = sCon.createStatement().executeQuery("select count(*) from sm");
        sRs.next();
        assertEquals(0, sRs.getInt(1));
        sCon.close();
    }
}
