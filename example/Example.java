/*
 * Exercises the driver end to end from the command line: it opens one connection, keeps one plain
 * statement for the DDL and the query, reuses one prepared insert for every row, and removes the
 * table before closing.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Connects through DriverManager, creates a table, inserts with a PreparedStatement and prints
 * the rows of a query. Arguments: host port (default localhost 20300).
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        // Missing arguments fall back one at a time, so passing only a host keeps port 20300.
        String sHost = args.length > 0 ? args[0] : "localhost";
        String sPort = args.length > 1 ? args[1] : "20300";
        Connection sCon = DriverManager.getConnection(
            "jdbc:Telvirel://" + sHost + ":" + sPort + "/example", "SYS", "manager");

        Statement sStmt = sCon.createStatement();
        sStmt.executeUpdate("create table fruit (id integer, name varchar(20), price numeric(6,2))");

        PreparedStatement sInsert = sCon.prepareStatement("insert into fruit values (?, ?, ?)");
        String[] sNames = { "apple", "banana", "cherry" };
        for (int i = 0; i < sNames.length; i++)
        {
            sInsert.setInt(1, i + 1);
            sInsert.setString(2, sNames[i]);
            // Prices step by 1.25: loop index 0, 1 and 2 give 1.25, 2.50 and 3.75, each with scale
            // 2 to fit numeric(6,2).
            sInsert.setBigDecimal(3, new java.math.BigDecimal("1.25").multiply(new java.math.BigDecimal(i + 1)));
            sInsert.executeUpdate();
        }

        ResultSet sRs = sStmt.executeQuery("select id, name, price from fruit order by id");
        while (sRs.next())
        {
            System.out.println(sRs.getInt(1) + " " + sRs.getString(2) + " " + sRs.getBigDecimal(3));
        }
        sStmt.executeUpdate("drop table fruit");
        sCon.close();
    }
}
