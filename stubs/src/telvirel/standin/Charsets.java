// This is a stand-in for the Telvirel database server, for tests and the README example;
// it hands SQL to in-memory HSQLDB.
package telvirel.standin;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The database and national character sets the driver asks for at login. HSQLDB has no national
 * types and drops a CHARACTER SET clause, but it keeps a column's collation. So NCHAR/NVARCHAR
 * become CHAR/VARCHAR with the collation {@link #COLLATION} (SQL_TEXT under another name, made in
 * each database), found through JDBC in INFORMATION_SCHEMA.COLUMNS: a result column of such a base
 * column, or a parameter that the SQL text puts to one, is described as -8/-9.
 */
final class Charsets {
    static final String COLLATION = "PUBLIC.NATIONAL_TEXT";
    /** Literals, quoted names and comments (group 1, kept) or a national type (group 2 set if varying). */
    private static final Pattern TYPES = Pattern.compile("(?is)('(?:[^']|'')*'|\"(?:[^\"]|\"\")*\"|--[^\\n]*|/\\*.*?\\*/)"
            + "|\\b(?:(NVARCHAR|(?:NCHAR|NATIONAL\\s+CHAR(?:ACTER)?)\\s+VARYING)|NCHAR|NATIONAL\\s+CHAR(?:ACTER)?)\\b"
            + "(\\s*\\(\\s*\\d+\\s*\\))?");
    /** Tokens of SQL text (group 1): literals, quoted names, words, operators, other characters; comments and spaces skipped. */
    private static final Pattern TOKEN = Pattern.compile("(?sU)--[^\\n]*|/\\*.*?\\*/|('(?:[^']|'')*'|\"(?:[^\"]|\"\")*\"|[\\w$]+|<>|<=|>=|!=|\\S)");
    private static final String OPERATOR = "(?i)=|<>|<=|>=|!=|<|>|LIKE";

    private Charsets() {}

    /** Makes the collation that marks national columns in a new database (if it is not there yet). */
    static Connection bootstrap(Connection c) throws SQLException {
        PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLLATIONS"
                + " WHERE COLLATION_SCHEMA = ? AND COLLATION_NAME = ?");
        ps.setString(1, COLLATION.substring(0, COLLATION.indexOf('.')));
        ps.setString(2, COLLATION.substring(COLLATION.indexOf('.') + 1));
        try (ps; ResultSet rs = ps.executeQuery()) {
            rs.next();
            if (rs.getInt(1) == 0) c.createStatement().execute("CREATE COLLATION " + COLLATION + " FOR SQL_TEXT FROM SQL_TEXT PAD SPACE");
        }
        return c;
    }

    /**
     * The SQL text of a PREPARE: with N-literal replacement on, the text inside N'...' is in the
     * national character set and the rest in the database character set (the driver's
     * ABString.replaceNliterals, scanned the same way); else all of it is in the database character
     * set. National types are then rewritten for HSQLDB.
     */
    static String sql(byte[] b, StandInServer s) {
        Charset db = s.dbCharset();
        StringBuilder sb = new StringBuilder();
        int start = 0;
        boolean quoted = false;
        for (int i = 0; s.nLiteral() && i < b.length; i++) {
            if (b[i] == '\'') {
                quoted = !quoted;
            } else if (!quoted && (b[i] == 'N' || b[i] == 'n') && i + 1 < b.length && b[i + 1] == '\'') {
                int end = i + 2;
                while (end < b.length && b[end] != '\'') end++;
                if (end == b.length) break;     // not closed: the driver sent all of it in the database charset
                sb.append(new String(b, start, i + 2 - start, db)).append(new String(b, i + 2, end - i - 2, s.nCharset()));
                start = i = end;
            }
        }
        sb.append(new String(b, start, b.length - start, db));
        return nationalTypes(sb.toString());
    }

    /** NCHAR [VARYING], NVARCHAR, NATIONAL CHAR[ACTER] [VARYING] to CHAR/VARCHAR COLLATE {@link #COLLATION}. */
    static String nationalTypes(String sql) {
        Matcher m = TYPES.matcher(sql);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String type = m.group(1) != null ? m.group(1)
                    : (m.group(2) != null ? "VARCHAR" : "CHAR") + (m.group(3) != null ? m.group(3) : "") + " COLLATE " + COLLATION;
            m.appendReplacement(sb, Matcher.quoteReplacement(type));
        }
        return m.appendTail(sb).toString();
    }

    /** The driver types of the parameters of sql: {@link Values#driverType}, -8/-9 for a national one. */
    static int[] paramTypes(Connection c, String sql, ParameterMetaData pm) throws SQLException {
        int[] t = new int[pm.getParameterCount()];
        List<Boolean> n = null;
        for (int i = 0; i < t.length; i++) {
            t[i] = Values.driverType(pm.getParameterType(i + 1), pm.getParameterTypeName(i + 1));
            if (t[i] != 1 && t[i] != 12) continue;
            if (n == null) n = nationalParams(c, sql);
            t[i] = national(t[i], i < n.size() && n.get(i));
        }
        return t;
    }

    /** The driver types of the columns: {@link Values#driverType}, -8/-9 for a base column of a national type. */
    static int[] columnTypes(Connection c, ResultSetMetaData md) throws SQLException {
        int[] t = new int[md == null ? 0 : md.getColumnCount()];
        Set<String> n = null;
        for (int i = 0; i < t.length; i++) {
            t[i] = Values.driverType(md.getColumnType(i + 1), md.getColumnTypeName(i + 1));
            if (t[i] != 1 && t[i] != 12 || md.getTableName(i + 1).isEmpty()) continue;   // not text or not a base column
            if (n == null) n = nationalColumns(c);
            t[i] = national(t[i], n.contains(key(md.getSchemaName(i + 1), md.getTableName(i + 1)) + md.getColumnName(i + 1)));
        }
        return t;
    }

    private static int national(int t, boolean n) {
        return !n ? t : t == 1 ? -8 : -9;
    }

    private static String key(String schema, String table) {
        return schema + '\0' + table + '\0';
    }

    /** The columns of collation {@link #COLLATION}: {@link #key} + name, and {@link #key} + '\0' + ordinal position. */
    private static Set<String> nationalColumns(Connection c) throws SQLException {
        Set<String> n = new HashSet<>();
        PreparedStatement ps = c.prepareStatement("SELECT TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME, ORDINAL_POSITION"
                + " FROM INFORMATION_SCHEMA.COLUMNS WHERE COLLATION_SCHEMA = ? AND COLLATION_NAME = ?");
        ps.setString(1, COLLATION.substring(0, COLLATION.indexOf('.')));
        ps.setString(2, COLLATION.substring(COLLATION.indexOf('.') + 1));
        try (ps; ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                n.add(key(rs.getString(1), rs.getString(2)) + rs.getString(3));
                n.add(key(rs.getString(1), rs.getString(2)) + '\0' + rs.getInt(4));
            }
        }
        return n;
    }

    /**
     * For each parameter marker of sql, whether it goes to a national column, as the text tells: its
     * position in INSERT INTO t [(c1, ...)] VALUES (...), else a column name beside a comparison
     * (c = ?, ? < c, c LIKE ?, SET c = ?) that names a column of a table named after FROM, UPDATE,
     * INTO or JOIN. Anything else is not national.
     */
    private static List<Boolean> nationalParams(Connection c, String sql) throws SQLException {
        Set<String> n = nationalColumns(c);
        List<String> tk = new ArrayList<>(), tables = new ArrayList<>(), insert = null;
        List<Boolean> r = new ArrayList<>();
        for (Matcher m = TOKEN.matcher(sql); m.find(); ) if (m.group(1) != null) tk.add(m.group(1));
        for (int i = 0; i + 1 < tk.size(); i++) {
            if (tk.get(i).matches("(?i)FROM|UPDATE|INTO|JOIN") && isName(tk.get(i + 1))) tables.add(table(c, tk, i + 1));
        }
        int v = 3;                                              // INSERT INTO t [(c1, ...)] VALUES: v at VALUES
        while (v + 1 < tk.size() && tk.get(v).equals(".")) v += 2;
        if (v < tk.size() && tk.get(0).equalsIgnoreCase("INSERT") && tk.get(1).equalsIgnoreCase("INTO")) {
            insert = new ArrayList<>();
            if (tk.get(v).equals("(")) {
                for (v++; v < tk.size() && !tk.get(v).equals(")"); v++) if (!tk.get(v).equals(",")) insert.add(name(tk.get(v)));
                v++;
            }
            if (v >= tk.size() || !tk.get(v).equalsIgnoreCase("VALUES")) insert = null;
        }
        for (int j = 0, depth = 0, pos = 0; j < tk.size(); j++) {
            String s = tk.get(j);
            if (insert != null && j > v) {                      // a row of VALUES: the column at the position
                if (s.equals("(") && ++depth == 1) pos = 0;
                else if (s.equals(")")) depth--;
                else if (s.equals(",") && depth == 1) pos++;
                else if (s.equals("?")) r.add(depth == 1 && n.contains(tables.get(0)
                        + (insert.isEmpty() ? "\0" + (pos + 1) : pos < insert.size() ? insert.get(pos) : "")));
            } else if (s.equals("?")) {
                String col = null;
                if (j > 1 && tk.get(j - 1).matches(OPERATOR) && isName(tk.get(j - 2))) {
                    col = name(tk.get(j - 2));
                } else if (j + 2 < tk.size() && tk.get(j + 1).matches(OPERATOR) && isName(tk.get(j + 2))) {
                    int k = j + 2;
                    while (k + 2 < tk.size() && tk.get(k + 1).equals(".")) k += 2;
                    col = name(tk.get(k));
                }
                boolean b = false;
                for (String t : tables) b |= col != null && n.contains(t + col);
                r.add(b);
            }
        }
        return r;
    }

    /** The {@link #key} of the table named at tk[i] ([schema.]table; unqualified: the current schema). */
    private static String table(Connection c, List<String> tk, int i) throws SQLException {
        String schema = c.getSchema(), table = name(tk.get(i));
        for (; i + 2 < tk.size() && tk.get(i + 1).equals(".") && isName(tk.get(i + 2)); i += 2) {
            schema = table;
            table = name(tk.get(i + 2));
        }
        return key(schema, table);
    }

    private static boolean isName(String s) {
        return s.charAt(0) == '"' || Character.isLetter(s.charAt(0));
    }

    /** An identifier as HSQLDB keeps it: a quoted one unquoted, else in upper case. */
    private static String name(String s) {
        return s.charAt(0) == '"' ? s.substring(1, s.length() - 1).replace("\"\"", "\"") : s.toUpperCase(Locale.ROOT);
    }
}
