/*
 * Parses a plain-text table message into an in-memory result set whose columns are all VARCHAR.
 * The constructor does all the work. It takes the column names from the first line, drops the
 * second line, turns each later line into one TelvirelRow for the parent's addRow, and marks the
 * fetch complete, so the set is fully loaded once construction returns. close only clears those
 * rows.
 */
package Telvirel.jdbc.driver;

import java.sql.SQLException;
import java.util.StringTokenizer;

/**
 * ABCheckResultSet Overview:
 *
 * Result set built from a text message. The first line holds the column
 * names, the second line is skipped and every further line holds the
 * whitespace-separated values of one row. A quoted value may span lines.
 */
public class ABCheckResultSet extends TelvirelResultSet
{
    private String text;

    ABCheckResultSet(String msg) throws SQLException
    {
        int i     = 0;
        int count;

        StringTokenizer lines;
        StringTokenizer tokens;
        
        msg = msg.trim();
        lines = new StringTokenizer(msg,"\n");
        // A message with a single line is turned into an SQLException whose text is that line.
        // StringTokenizer skips empty lines, so blank lines never count.
        text  = lines.nextToken();
        if(!lines.hasMoreTokens())
        {
            throw new SQLException("Telvirel JDBC $Revision: 24725 $ ERROR:" + text, "HY000", 0);
        }
        lines.nextToken();

        tokens = new StringTokenizer(text.trim());
        TableMetaData tMetaData = new TableMetaData();

        while(tokens.hasMoreTokens())
        {
            ColumnMetaData columnMetaData = 
                new ColumnMetaData(tokens.nextToken());
            columnMetaData.setTYPE_ID(java.sql.Types.VARCHAR);
            // Columns are numbered from 0 in header order, so count ends as the number of header
            // names.
            tMetaData.add(i++, columnMetaData);
        }
        super.setTableMetaData(tMetaData);
        count = i;

        while (lines.hasMoreTokens()) 
        {
            tokens = new StringTokenizer(lines.nextToken(), " \t");
            // The row is sized by the header's column count, but values are added in line order
            // without checking them against that count.
            TelvirelRow row = new TelvirelRow(count);

            while (tokens.hasMoreTokens()) 
            {
                text = tokens.nextToken(" \t");

                // A token starting with a quote opens a quoted value, and a bare "" token stands
                // for SQL NULL.
                if (text.indexOf('"') == 0) 
                {
                    if (text.equals("\"\"")) 
                    {
                        text = null;
                    } else 
                    {
                        if (tokens.hasMoreTokens()) 
                        {
                            text = text.substring(1) + tokens.nextToken("\n");
                        } else 
                        {
                            text = text.substring(1);
                        }

                        // If the value did not close on its own line, whole following lines are
                        // appended with newlines between them until one ends in a quote, which is
                        // removed. If no such line comes, the value takes every remaining line.
                        if (!text.endsWith("\"")) 
                        {
                            // the quoted value continues on the following lines
                            while (lines.hasMoreTokens()) 
                            {
                                String tmp;

                                tmp = lines.nextToken();
                                text = text + tmp;
                                if (tmp.endsWith("\"")) 
                                {
                                    text = text.substring(0, 
                                               text.length() - 1);
                                    break;
                                } else 
                                {
                                    text = text + "\n";
                                }
                            }
                        } else 
                        {
                            text = text.substring(0, text.length() - 1);
                        }
                    }
                }

                row.add(text);
            }
            super.addRow(row);
        }
        super.setFetchComplete(true);
    }

    public void close() throws SQLException
    {
        super.cleanRowSet();
    }
}
