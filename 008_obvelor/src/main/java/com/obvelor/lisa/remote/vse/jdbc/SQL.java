/*
 * Breaks a JDBC SQL string into a normalised operation string plus a list of argument strings, and
 * for a SELECT also collects its columns and tables as name/alias pairs. The constructor runs the
 * whole pipeline once. First, mask strips comments and builds an upper-cased copy in which quoted
 * and parenthesised text is hidden, so keyword searches only see top-level SQL. Next, merge
 * rebuilds the statement from both copies, and the text is split on top-level semicolons and
 * passed to the call, SELECT or INSERT/UPDATE/DELETE parser. Each parser appends to the shared
 * text list, rebuildSQLStatement then replaces the sql field with those pieces joined again, and
 * the accessors, read-only and system-query checks and label fixing read that state afterwards.
 */
package com.obvelor.lisa.remote.vse.jdbc;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.trackers.DataSet;
import com.obvelor.lisa.remote.transactions.trackers.MultiDataSet;
import com.obvelor.lisa.remote.transactions.trackers.ResultSetColumn;
import com.obvelor.lisa.remote.utils.StringUtils;

import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SQL
{
    /**
     * Stands in the masked copy for each character inside a quoted string, doubled quotes
     * included; merge takes these characters back from the original text with their case kept.
     */
    private static final char QUOTED_MASK_CHAR = '\001';
    /**
     * Stands in the masked copy for each character nested inside parentheses, but not the
     * outermost parentheses themselves; merge restores these upper-cased, so keyword and comma
     * searches never match inside sub-expressions.
     */
    private static final char PAREN_MASK_CHAR = '\002';
    /**
     * Each pair is a comment start and its end; a null end means the comment runs to the next line
     * break. A '{' counts as a comment start only under the check in checkForCommentStart.
     */
    private static final StringPair[] COMMENT_MARKERS = {
        new StringPair("--", null), new StringPair("{", "}"), new StringPair("/*", "*/")
    };
    private static final String SELECT = "SELECT";
    private static final String INSERT = "INSERT";
    private static final String UPDATE = "UPDATE";
    private static final String DELETE = "DELETE";
    private static final String CALL = "CALL";
    private static final String FROM = " FROM ";
    private static final String LEFT = "LEFT";
    private static final String RIGHT = "RIGHT";
    private static final String OUTER = "OUTER";
    private static final String INNER = "INNER";
    private static final String FULL = "FULL";
    private static final String JOIN = "JOIN";
    private static final String ON = "ON";
    private static final String WHERE = " WHERE ";
    private static final String GROUP = " GROUP ";
    private static final String HAVING = " HAVING ";
    private static final String UNION = " UNION ";
    private static final String INTERSECT = " INTERSECT ";
    private static final String EXCEPT = " EXCEPT ";
    private static final String ORDER = " ORDER ";
    private static final String LIMIT = " LIMIT ";
    private static final String PROCEDURE = " PROCEDURE ";
    private static final String INTO = " INTO ";
    private static final String FOR = " FOR ";
    private static final String INCLUDE = "INCLUDE";
    private static final String VALUES = "VALUES";
    private static final String WITH = "WITH";
    private static final String SET = "SET";
    private static final String AS = " AS ";
    private static final String TRUNCATE = "TRUNCATE";
    private static final String ONLY = "ONLY";
    /**
     * Searched in the upper-cased masked text, and the surrounding spaces stop words such as FROM
     * from matching inside identifiers. Order matters: parseClauses keeps only starters that
     * appear in this order, each clause ends where the next kept one begins, and index 0 (FROM) is
     * handled specially by parseSelect.
     */
    private static final String[] SELECT_CLAUSE_STARTERS = { 
        " FROM ", " WHERE ", " GROUP ", " HAVING ", " UNION ", " INTERSECT ", " EXCEPT ", " ORDER ", " LIMIT ", " PROCEDURE ", "INSERT", " FOR "
    };
    private static final String[] INSERT_CLAUSE_STARTERS = { "INCLUDE", "VALUES", "WITH", "SELECT" };
    private static final String[] UPDATE_CLAUSE_STARTERS = { "INCLUDE", "SET", " WHERE ", "WITH" };
    private static final String[] DELETE_CLAUSE_STARTERS = { "INCLUDE", " WHERE ", "WITH" };
    /**
     * Space-padded so isJoinWord can match whole words by searching for the word with a space on
     * each side.
     */
    private static final String JOIN_WORDS = " LEFT RIGHT OUTER INNER FULL JOIN ";
    /**
     * Holds the constructor argument until parsing, then the normalised statement from
     * rebuildSQLStatement, or for several statements their normalised texts joined with "; ".
     */
    private String sql;
    /**
     * Element 0 is the operation returned by getVSEOperation; later elements are the arguments, in
     * the order the parsers add them.
     */
    private List text;
    /**
     * Pairs of (column expression, alias) from a SELECT list; a column without an alias gets its
     * text after the first dot as the second element, so EMP.NAME gets NAME. Stays null unless a
     * SELECT was parsed.
     */
    private List columns;
    /**
     * Pairs of (table name, alias or null) from a FROM clause, used to turn alias-qualified names
     * back into table-qualified ones; null when no table word was found.
     */
    private List tables;

    /**
     * Returns the text before the first space, or the whole string when there is none;
     * parseStatement relies on that whole-string result to spot a single-word statement.
     */
    private static String getSQLVerb(String sql)
    {
        int spaceIndex = sql.indexOf(' ');
        return spaceIndex < 0 ? sql : sql.substring(0, spaceIndex);
    }

    /**
     * Splits on commas of the masked copy, so commas inside quotes or parentheses never split, and
     * cuts both strings at the same offsets since they have equal length. Example: ' A, COUNT(X)
     * C' gives pieces ' A' and ' COUNT(X) C', which parseAlias turns into (A, A) and (COUNT(X),
     * C).
     */
    private static List parseAliasList(String sql, String masked)
    {
        List list = new ArrayList();

        int comma = masked.indexOf(',');
        while (comma > 0)
        {
            parseAlias(sql.substring(0, comma), masked.substring(0, comma), list);
            sql = sql.substring(comma + 1);
            masked = masked.substring(comma + 1);
            comma = masked.indexOf(',');
        }
        // The text after the last comma, or the whole text when there is no comma, is parsed here.
        parseAlias(sql, masked, list);

        return list;
    }

    /**
     * Adds one pair to list, finding the split point in the masked piece and taking the text from
     * the original piece. An explicit AS wins; otherwise the word after the last space is an alias
     * if looksLikeAlias accepts it. A space at offset 0, the leading space left by the SELECT or
     * comma cut, is ignored, and then text directly after the last closing parenthesis is tried
     * instead.
     */
    private static void parseAlias(String sql, String masked, List list)
    {
        int splitIndex = masked.lastIndexOf(" AS ");
        String alias = null;
        if (splitIndex < 0)
        {
            splitIndex = masked.lastIndexOf(' ');
            if (splitIndex > 0)
            {
                alias = sql.substring(splitIndex + 1);
                if (!looksLikeAlias(alias)) alias = null;
            }
            else
            {
                splitIndex = masked.lastIndexOf(')');
                if (splitIndex > 0)
                {
                    ++splitIndex;
                    alias = sql.substring(splitIndex);
                    if (!looksLikeAlias(alias)) alias = null;
                }
            }
        }
        else
        {
            alias = sql.substring(splitIndex + " AS ".length());
        }
        // No alias: the second element becomes the trimmed text after its first dot, so 'S.T.C'
        // gives 'T.C' and 'NAME' stays 'NAME'.
        if (StringUtils.isEmpty(alias))
        {
            String label = sql.trim();
            if (label.indexOf('.') != -1) label = label.substring(label.indexOf('.') + 1);
            list.add(new StringPair(sql.trim(), label));
        }
        else
        {
            // Quotes around an alias are stripped, so AS "Full Name" stores Full Name.
            if (alias.startsWith("\"") && alias.endsWith("\"") || alias.startsWith("'") && alias.endsWith("'"))
                alias = alias.substring(1, alias.length() - 1);
            list.add(new StringPair(sql.substring(0, splitIndex).trim(), alias.trim()));
        }
    }

    /**
     * Accepts a quoted word, or a word made only of Java identifier characters that starts with a
     * valid identifier start, so '*' or '(X)' is rejected.
     */
    private static boolean looksLikeAlias(String alias)
    {
        if (alias.length() == 0) return false;
        if (alias.startsWith("\"") && alias.endsWith("\"") || alias.startsWith("'") && alias.endsWith("'")) return true;
        if (!Character.isJavaIdentifierStart(alias.charAt(0))) return false;
        for (int loop = 1; loop < alias.length(); ++loop)
            if (!Character.isJavaIdentifierPart(alias.charAt(loop))) return false;
        return true;
    }

    /**
     * Applies each (actual, alias) pair in list order, skipping pairs whose alias is null; returns
     * the input when the list is null or empty.
     */
    private static String replaceAliases(String sql, List list)
    {
        if (list == null || list.size() == 0) return sql;
        for (int loop = 0; loop < list.size(); ++loop)
        {
            StringPair pair = (StringPair) list.get(loop);
            String actual = pair.getFirst();
            String alias = pair.getSecond();
            if (alias != null) sql = replaceAlias(sql, alias, actual);
        }
        return sql;
    }

    /**
     * Replaces alias only where it stands as a whole word directly before a dot: with alias E and
     * actual EMP, 'E.ID = XE.ID' becomes 'EMP.ID = XE.ID'. The alias is quoted so regex characters
     * in it match literally.
     */
    private static String replaceAlias(String sql, String alias, String actual)
    {
        Matcher matcher = Pattern.compile("\\b(" + Pattern.quote(alias) + ")\\.").matcher(sql);
        StringBuffer buffer = new StringBuffer(sql.length());
        int start = 0;
        while (matcher.find())
        {
            int s = matcher.start();
            int e = matcher.end() - 1;
            buffer.append(sql.substring(start, s)).append(actual);
            // Copying resumes at the dot, which end minus one points to, so the dot is kept.
            start = e;
        }
        return buffer.append(sql.substring(start)).toString();
    }

    /**
     * Drops each alias and each ' AS ', working on a copy with one extra trailing space so an
     * alias at the very end still meets the '[ ,]' that removeAlias needs; that space is cut off
     * again before returning. Example with alias N: ' EMP.NAME AS N, EMP.AGE' becomes ' EMP.NAME,
     * EMP.AGE'.
     */
    private static String removeAliases(String sql, List list)
    {
        if (list == null || list.size() == 0) return sql;
        sql = StringUtils.replace(sql, " AS ", " ") + " ";
        for (int loop = 0; loop < list.size(); ++loop)
        {
            StringPair pair = (StringPair) list.get(loop);
            String alias = pair.getSecond();
            if (alias != null) sql = removeAlias(sql, alias);
        }
        return sql.substring(0, sql.length() - 1);
    }

    // An alias is removed only where it follows a name, a closing parenthesis or a quote, so a
    // column without one ("NAME, AGE", "A + B", "DISTINCT NAME") keeps its own text.
    private static String removeAlias(String sql, String alias)
    {
        Matcher matcher = Pattern.compile("(?<=[\\w)\"'])(?<!\\bDISTINCT) (" + Pattern.quote(alias) + ")[ ,]").matcher(sql);
        StringBuffer buffer = new StringBuffer(sql.length());
        int start = 0;
        while (matcher.find())
        {
            int s = matcher.start();
            int e = matcher.end() - 1;
            buffer.append(sql.substring(start, s));
            // Resuming at end minus one keeps the space or comma that closed the match.
            start = e;
        }
        return buffer.append(sql.substring(start)).toString();
    }

    // Produces text[0] with comments and extra whitespace removed, and text[1] as an upper-cased copy
    // in which quoted text and parenthesised text are replaced by mask characters.
    private static void mask(String[] text)
    {
        // Both buffers start as copies of the input and keep equal length through the scan, and
        // comment text is later deleted from both at the same offsets, so a character has the same
        // offset in both results, which merge relies on.
        StringBuffer sql = new StringBuffer(text[0]);
        StringBuffer maskedSql = new StringBuffer(text[0]);
        char marker = ' ';
        boolean inString = false;
        List commentRanges = new ArrayList();
        StringPair commentMarker = null;
        Range commentRange = null;
        int parenDepth = 0;
        for (int loop = 0; loop < maskedSql.length(); ++loop)
        {
            char ch = maskedSql.charAt(loop);
            char original = ch;
            // An opening quote is read while inString is still false, and a closing quote clears
            // masked below, so both quote characters stay visible and only the string content is
            // masked.
            boolean masked = inString;
            if (ch == '\'' || ch == '"')
            {
                if (inString)
                {
                    // Inside a string, the current marker directly followed by itself is treated
                    // as a doubled quote. The first character is masked and the loop skips the
                    // second, so the string stays open.
                    if (ch == marker && loop < maskedSql.length() - 1 && maskedSql.charAt(loop + 1) == marker) maskedSql.setCharAt(loop++, '\001');
                    else if (ch == marker)
                    {
                        inString = false;
                        masked = false;
                        marker = ' ';
                    }
                }
                else if (commentMarker == null)
                {
                    marker = ch;
                    inString = true;
                }
            }
            // Comment markers are looked for only outside strings, and a quote inside a comment
            // opens no string because commentMarker is set then. Comment characters are still
            // masked below; they are deleted after the scan.
            if (!inString)
                if (commentMarker == null)
                {
                    commentMarker = checkForCommentStart(maskedSql, loop);
                    if (commentMarker != null) commentRanges.add(commentRange = new Range(loop));
                }
                else
                {
                    commentMarker = checkForCommentEnd(commentMarker, commentRange, maskedSql, loop);
                    if (commentMarker == null) commentRange = null;
                }
            // A closing parenthesis lowers the depth before its own masking and an opening one
            // raises it afterwards, so the outermost pair stays visible while everything nested,
            // inner parentheses included, is masked. Example: 'IN (A,(B))' keeps 'IN (' and the
            // last ')' and masks the five characters between.
            if (!masked && ch == ')') --parenDepth;
            if (masked) ch = QUOTED_MASK_CHAR;
            else if (parenDepth > 0) ch = PAREN_MASK_CHAR;
            else if (Character.isWhitespace(ch) && ch != ' ')
            {
                ch = ' ';
                sql.setCharAt(loop, ch);
            }
            else ch = Character.toUpperCase(ch);
            if (!masked && original == '(') ++parenDepth;
            maskedSql.setCharAt(loop, ch);
        }
        // Deleting from the last range backwards keeps the offsets of earlier ranges valid. An end
        // of 0 means the comment was never closed, so it runs to the end of the text.
        for (int loop = commentRanges.size() - 1; loop >= 0; loop--)
        {
            Range range = (Range) commentRanges.get(loop);
            if (range.end == 0) range.end = sql.length();
            sql.delete(range.start, range.end);
            maskedSql.delete(range.start, range.end);
        }
        // Walking backwards removes each space that follows another space, and a space at offset
        // 0, so runs of spaces left by comments or line breaks shrink to one.
        for (int loop = maskedSql.length() - 1; loop >= 0; loop--)
        {
            char ch = maskedSql.charAt(loop);
            char prev = loop == 0 ? ' ' : maskedSql.charAt(loop - 1);
            if (ch == ' ' && prev == ' ')
            {
                sql.deleteCharAt(loop);
                maskedSql.deleteCharAt(loop);
            }
        }
        text[0] = sql.toString();
        text[1] = maskedSql.toString();
    }

    /**
     * Returns the COMMENT_MARKERS pair whose start text begins at index, or null. A '{' that is
     * first in the text, or first after a ';' when whitespace is ignored, is not a comment, which
     * keeps a JDBC escape such as '{call P}' intact.
     */
    private static StringPair checkForCommentStart(StringBuffer buffer, int index)
    {
        if (buffer.charAt(index) == '{')
        {
            int i;
            for (i = index - 1; i >= 0 && Character.isWhitespace(buffer.charAt(i)); i--);
            if (i < 0 || buffer.charAt(i) == ';') return null;
        }
        for (int loop = 0; loop < COMMENT_MARKERS.length; ++loop)
        {
            String starter = COMMENT_MARKERS[loop].getFirst();
            int end = index + starter.length();
            if (end <= buffer.length() && starter.equals(buffer.substring(index, end))) return COMMENT_MARKERS[loop];
        }
        return null;
    }

    /**
     * Returns null once the comment ends at index, after storing the offset just past its end in
     * range.end; otherwise returns marker unchanged. A line comment ends at a line feed, a
     * carriage return, or a carriage return followed by a line feed, and that break is included in
     * the deleted range.
     */
    private static StringPair checkForCommentEnd(StringPair marker, Range range, StringBuffer buffer, int index)
    {
        String ender = marker.getSecond();
        int count = 0;
        if (ender == null)
        {
            char ch = buffer.charAt(index);
            if (ch == '\n') count = 1;
            else if (ch == '\r')
                if (index < buffer.length() - 1) count = buffer.charAt(index + 1) == '\n' ? 2 : 1;
                else count = 1;
        }
        else
        {
            int end = index + ender.length();
            if (end <= buffer.length() && ender.equals(buffer.substring(index, end))) count = ender.length();
        }
        if (count > 0)
        {
            range.end = index + count;
            return null;
        }
        return marker;
    }

    /**
     * Builds the statement all parsers use: the masked text, with quoted characters taken back
     * from sql as they were and parenthesised characters taken back upper-cased. Example: "where b
     * = 'Xy' and c in (d)" becomes "WHERE B = 'Xy' AND C IN (D)".
     */
    private static String merge(String sql, String masked)
    {
        StringBuffer buffer = new StringBuffer(masked);
        for (int loop = 0; loop < buffer.length(); ++loop)
        {
            char ch = buffer.charAt(loop);
            if (ch == QUOTED_MASK_CHAR) buffer.setCharAt(loop, sql.charAt(loop));
            else if (ch == PAREN_MASK_CHAR) buffer.setCharAt(loop, Character.toUpperCase(sql.charAt(loop)));
            else if (Character.isWhitespace(ch) && ch != ' ') buffer.setCharAt(loop, ' ');
        }
        return buffer.toString();
    }

    private static String subString(String text, Range range)
    {
        return text.substring(range.start, range.end);
    }

    public SQL(String sql)
    {
        this.sql = sql;
        text = new ArrayList();
        columns = null;
        tables = null;
        parse();
    }

    private void parse()
    {
        if (StringUtils.isEmpty(sql)) return;
        sql = sql.trim();
        // The trimmed text goes through mask and merge, and ';' is searched in the masked copy so
        // semicolons inside strings or parentheses do not split the statement.
        String[] work = { sql, null };
        mask(work);
        String masked = work[1];
        sql = merge(work[0], masked);
        int semicolon = masked.indexOf(';');
        if (semicolon < 0) parse(sql, masked);
        else parseMultiple(sql, masked, semicolon);
    }

    /**
     * Parses each ';'-separated piece with its own SQL instance and combines the results:
     * statements and operations are joined with '; ', each piece's arguments are appended in
     * order, and column and table lists are concatenated when present. Example: 'DELETE FROM A;
     * SELECT X FROM B' gives operation 'DELETE FROM A; SELECT FROM B' and arguments ['X'].
     */
    private void parseMultiple(String sql, String masked, int semicolon)
    {
        StringBuffer fullText = new StringBuffer();
        StringBuffer operation = new StringBuffer();
        int start = 0;
        int length = masked.length();
        while (start < length)
        {
            // A piece of zero length, as from ';;' or a leading ';', is skipped.
            if (start < semicolon)
            {
                String s = sql.substring(start, semicolon).trim();
                String m = masked.substring(start, semicolon).trim();
                SQL subSQL = new SQL(null);
                subSQL.parse(s, m);
                if (fullText.length() > 0) fullText.append("; ");
                fullText.append(subSQL.getSQL());
                if (operation.length() > 0) operation.append("; ");
                operation.append(subSQL.getVSEOperation());
                text.addAll(subSQL.getVSEArguments());
                if (subSQL.getColumns() != null)
                {
                    if (columns == null) columns = new ArrayList();
                    columns.addAll(subSQL.getColumns());
                }
                if (subSQL.getTables() != null)
                {
                    if (tables == null) tables = new ArrayList();
                    tables.addAll(subSQL.getTables());
                }
            }
            start = semicolon + 1;
            // The last piece runs to the end of the text when no further ';' follows.
            semicolon = start < length ? masked.indexOf(';', start) : length;
            if (semicolon < 0) semicolon = length;
        }
        this.sql = fullText.toString();
        // The joined operation goes first so getVSEOperation returns it and getVSEArguments
        // returns the pieces' arguments.
        text.add(0, operation.toString());
    }

    private void parse(String sql, String masked)
    {
        // A statement wrapped in braces is handled as a JDBC call escape; others are split by
        // their leading verb, and either way sql is rebuilt from text afterwards.
        if (masked.startsWith("{") && masked.endsWith("}")) parseCall(sql, masked);
        else parseStatement(sql, masked);
        rebuildSQLStatement();
    }

    /**
     * Adds 'CALL' plus the procedure name, then '?' if a '? =' return placeholder precedes CALL,
     * then the argument list from the first '(' after CALL to the last ')'. Example: '{? = CALL
     * GETNAME(?, 1)}' gives ['CALL GETNAME', '?', '(?, 1)'], which rebuildSQLStatement turns into
     * '? = CALL GETNAME (?, 1)'.
     */
    private void parseCall(String sql, String masked)
    {
        int callEnd = masked.indexOf("CALL") + "CALL".length();
        int argsStart = masked.indexOf('(', callEnd);
        int argsEnd = masked.lastIndexOf(")");
        if (argsStart < 0) argsStart = masked.length();
        if (argsEnd < 0) argsEnd = masked.length();
        text.add("CALL " + sql.substring(callEnd, argsStart).trim());
        if (callEnd > "CALL".length())
        {
            String prefix = masked.substring(1, callEnd - "CALL".length()).trim();
            if (prefix.startsWith("?") && prefix.endsWith("=")) text.add(prefix.substring(0, prefix.length() - 1).trim());
        }
        if (argsStart < argsEnd)
        {
            String args = sql.substring(argsStart, argsEnd + 1).trim();
            if (args.length() > 0) text.add(args);
        }
    }

    private void parseStatement(String sql, String masked)
    {
        String verb = getSQLVerb(masked);
        // A statement with no space, a single word, is added to text whole.
        if (verb.equals(masked))
        {
            text.add(sql);
            return;
        }
        // Statements with other verbs, DDL included, are kept whole as the operation with no
        // arguments.
        if ("SELECT".equals(verb)) parseSelect(sql, masked);
        else if ("INSERT".equals(verb)) parseInsert(sql, masked);
        else if ("UPDATE".equals(verb)) parseUpdate(sql, masked);
        else if ("DELETE".equals(verb)) parseDelete(sql, masked);
        else text.add(sql);
    }

    /**
     * Produces the operation 'SELECT' plus the FROM clause without table aliases, then the column
     * list, then each later clause in order, with alias-qualified names rewritten to table names.
     * Example: 'SELECT E.NAME AS N, E.AGE FROM EMP E WHERE E.AGE > 3' gives ['SELECT FROM EMP',
     * 'EMP.NAME, EMP.AGE', 'WHERE EMP.AGE > 3'], with columns (E.NAME, N), (E.AGE, AGE) and tables
     * (EMP, E).
     */
    private void parseSelect(String sql, String masked)
    {
        Range[] clauses = parseClauses(SELECT_CLAUSE_STARTERS, masked);
        Range[] onRanges = null;
        int selectEnd = masked.length();
        boolean sortColumns = Rules.virtualize_jdbc_sort_query_cols.get();
        // Without a FROM, the column list ends at the first other clause found, or at the end of
        // the text.
        if (clauses[0] == null)
        {
            for (int loop = 0; loop < clauses.length; ++loop)
                if (clauses[loop] != null)
                {
                    selectEnd = clauses[loop].start;
                    break;
                }
        }
        else
        {
            Range from = clauses[0];
            // Offsets in fromMasked start after ' FROM '; parseFrom adds that length back so its
            // ON ranges fit the clause text that still begins with ' FROM '.
            String fromMasked = masked.substring(from.start + " FROM ".length(), from.end);
            onRanges = parseFrom(fromMasked);
            selectEnd = from.start;
        }
        String columnText = sql.substring("SELECT".length(), selectEnd);
        // columns is built before any rewriting, so its pairs keep the original qualifiers such as
        // E.NAME.
        columns = parseAliasList(columnText, masked.substring("SELECT".length(), selectEnd));
        
        columnText = replaceAliases(columnText, tables);
        columnText = removeAliases(columnText, columns);
        // With the sort rule on, the column text is rebuilt from the pairs' expressions in
        // StringPair order, which drops column aliases and makes the argument independent of
        // column order: 'B, A' and 'A, B' both give 'A, B'.
        if (sortColumns)
        {
            List list = new ArrayList(columns);
            StringBuffer buffer = new StringBuffer();
            Collections.sort(list);
            for (int loop = 0; loop < list.size(); ++loop)
            {
                StringPair pair = (StringPair) list.get(loop);
                String name = pair.getFirst();
                buffer.append(", ").append(replaceAliases(name, tables));
            }
            // The leading ', ' is cut; with no columns the unsorted text is kept.
            if (buffer.length() > 0) columnText = buffer.substring(2);
        }
        String selectText = SELECT;
        String fromText = clauses[0] == null ? null : fixUpFromClause(subString(sql, clauses[0]), onRanges);
        if (!StringUtils.isEmpty(fromText)) selectText = selectText + fromText;
        text.add(selectText.trim());
        text.add(columnText.trim());
        // Index 0 is the FROM clause, already part of the operation.
        for (int loop = 1; loop < clauses.length; ++loop)
            if (clauses[loop] != null)
            {
                String clause = replaceAliases(subString(sql, clauses[loop]), tables).trim();
                if (!StringUtils.isEmpty(clause)) text.add(clause);
            }
    }

    /**
     * Finds the first occurrence of each starter at an offset above 0 and gives each kept clause a
     * range ending where the next kept clause starts, or at the text's end. Example: masked
     * 'SELECT A FROM T WHERE X = 1 ORDER BY A' with the SELECT starters gives FROM [8, 15), WHERE
     * [15, 27) and ORDER [27, 38).
     */
    private static Range[] parseClauses(String[] starters, String masked)
    {
        Range[] result = new Range[starters.length];
        for (int loop = 0; loop < starters.length; ++loop)
        {
            int index = masked.indexOf(starters[loop]);
            if (index > 0) result[loop] = new Range(index);
        }
        // Drop clauses that appear after a later starter, so the remaining ones are in order.
        for (int outer = 0; outer < result.length; ++outer)
            if (result[outer] != null) for (int inner = outer + 1; inner < result.length; ++inner)
                if (result[inner] != null && result[outer].start > result[inner].start)
                {
                    result[outer] = null;
                    break;
                }
        for (int outer = 0; outer < result.length; ++outer)
            if (result[outer] == null) continue;
            else
            {
                for (int inner = outer + 1; inner < result.length; ++inner)
                    if (result[inner] != null)
                    {
                        result[outer].end = result[inner].start;
                        break;
                    }
                if (result[outer].end == 0) result[outer].end = masked.length();
            }
        return result;
    }

    // Collects the table names and aliases of a FROM clause and returns the ranges of its ON conditions.
    private Range[] parseFrom(String masked)
    {
        // Commas become spaces so 'EMP E, DEPT D' reads as a plain run of words; the length stays
        // the same, so offsets still match the clause text.
        masked = StringUtils.replace(masked, ",", " ");
        List list = new ArrayList();
        ParsePosition pos = new ParsePosition(0);
        String word = getNextWord(masked, pos);
        Range[] onRanges = null;
        // Each table word may be followed by an alias, optionally after AS; a following join word,
        // ON or the end means no alias. Example: 'EMP E JOIN DEPT AS D ON E.ID = D.ID' yields
        // (EMP, E), (DEPT, D) and one ON range covering 'E.ID = D.ID'.
        while (word != null)
            if (isJoinWord(word)) word = getNextWord(masked, pos);
            else if (ON.equals(word))
            {
                int next = onRanges == null ? 0 : onRanges.length;
                Range[] temp = new Range[next + 1];
                if (onRanges != null) System.arraycopy(onRanges, 0, temp, 0, next);
                onRanges = temp;
                onRanges[next] = new Range(pos.getIndex() + " FROM ".length());
                // Words of the ON condition are consumed up to the next join word, which then lies
                // inside the range too and becomes the current word of the outer loop.
                while ((word = getNextWord(masked, pos)) != null)
                    if (isJoinWord(word)) break;
                    else continue;
                onRanges[next].end = pos.getIndex() + " FROM ".length();
            }
            else
            {
                String alias = getNextWord(masked, pos);
                if (alias == null || ON.equals(alias) || isJoinWord(alias))
                {
                    list.add(new StringPair(word, null));
                    word = alias;
                }
                else
                {
                    if (" AS ".trim().equals(alias)) alias = getNextWord(masked, pos);
                    list.add(new StringPair(word, alias));
                    word = getNextWord(masked, pos);
                }
            }
        if (list.size() > 0) tables = list;
        return onRanges;
    }

    /**
     * Rewrites alias-qualified names inside each ON range, from the last range back so length
     * changes do not shift earlier offsets, then drops the table aliases after the table names: '
     * FROM EMP E JOIN DEPT D ON E.ID = D.ID' becomes ' FROM EMP JOIN DEPT ON EMP.ID = DEPT.ID'.
     */
    private String fixUpFromClause(String text, Range[] onRanges)
    {
        if (onRanges != null) for (int loop = onRanges.length - 1; loop >= 0; loop--)
        {
            int start = onRanges[loop].start;
            int end = onRanges[loop].end;
            text = text.substring(0, start) + replaceAliases(text.substring(start, end), tables) + text.substring(end);
        }
        return removeAliases(text, tables);
    }

    /**
     * Reads one word from pos, ending at whitespace or '(', and leaves pos after any whitespace
     * that follows; returns null when pos is at '(' or at the end, leaving pos there.
     */
    private String getNextWord(String text, ParsePosition pos)
    {
        eatWhiteSpace(text, pos);
        int start = pos.getIndex();
        int index;
        for (index = start; index < text.length() && !Character.isWhitespace(text.charAt(index)) && text.charAt(index) != '('; index++);
        String word = start < index ? text.substring(start, index) : null;
        pos.setIndex(index);
        eatWhiteSpace(text, pos);
        return word;
    }

    private void eatWhiteSpace(String text, ParsePosition pos)
    {
        int index;
        for (index = pos.getIndex(); index < text.length() && Character.isWhitespace(text.charAt(index)); index++);
        pos.setIndex(index);
    }

    private boolean isJoinWord(String word)
    {
        return " LEFT RIGHT OUTER INNER FULL JOIN ".indexOf(" " + word + " ") >= 0;
    }

    private int findEnd(int start, int candidate1, int candidate2, int candidate3, int defaultEnd)
    {
        int end = defaultEnd;
        if (candidate1 > start && candidate1 < end) end = candidate1;
        if (candidate2 > start && candidate2 < end) end = candidate2;
        if (candidate3 > start && candidate3 < end) end = candidate3;
        return end;
    }

    private void parseInsert(String sql, String masked)
    {
        // Two words, 'INSERT INTO', come before the target name.
        parseIUD(INSERT_CLAUSE_STARTERS, sql, masked, 2);
    }

    private void parseUpdate(String sql, String masked)
    {
        // Only 'UPDATE' comes before the target name.
        parseIUD(UPDATE_CLAUSE_STARTERS, sql, masked, 1);
    }

    private void parseDelete(String sql, String masked)
    {
        // Two words, 'DELETE FROM', come before the target name.
        parseIUD(DELETE_CLAUSE_STARTERS, sql, masked, 2);
    }

    /**
     * Adds the operation (verb words plus target), then any text between the target and the first
     * clause, then each clause in order. Example: 'UPDATE EMP E SET A = 1 WHERE E.ID = 2' gives
     * ['UPDATE EMP', 'E', 'SET A = 1', 'WHERE E.ID = 2'], and 'INSERT INTO EMP (A, B) VALUES (1)'
     * gives ['INSERT INTO EMP', '(A, B)', 'VALUES (1)'].
     */
    private void parseIUD(String[] starters, String sql, String masked, int leadingTokens)
    {
        ParsePosition pos = new ParsePosition(0);
        boolean insert = starters == INSERT_CLAUSE_STARTERS;
        // For INSERT the first two starters (INCLUDE, VALUES) get a space forced before their
        // first '(', for UPDATE and DELETE only INCLUDE: 'VALUES(1)' becomes 'VALUES (1)'.
        int spaceCheck = insert ? 2 : 1;
        for (int loop = 0; loop < leadingTokens; ++loop)
            getNextWord(masked, pos);
        parseIUDOperation(sql, masked, pos, insert);
        int index = pos.getIndex();
        sql = sql.substring(index);
        masked = masked.substring(index);
        // Clause offsets are relative to the text after the target.
        Range[] clauses = parseClauses(starters, masked);
        parseCorrelationClause(sql, masked, clauses);
        for (int loop = 0; loop < clauses.length; ++loop)
            if (clauses[loop] != null)
            {
                String clause = subString(sql, clauses[loop]);
                if (!StringUtils.isEmpty(clause))
                {
                    if (loop < spaceCheck)
                    {
                        int paren = clause.indexOf('(');
                        if (paren > 0 && clause.charAt(paren - 1) != ' ') clause = clause.substring(0, paren) + " " + clause.substring(paren);
                    }
                    text.add(clause.trim());
                }
            }
    }

    /**
     * Takes the next word as the target, adds all text up to the end of that word as the
     * operation, and leaves pos there. If the target begins with '(', or for UPDATE and DELETE
     * with '(' after ONLY, the operation runs up to, not including, the first ')' after it, which
     * masking makes the one closing that parenthesis.
     */
    private void parseIUDOperation(String sql, String masked, ParsePosition pos, boolean insert)
    {
        int index = pos.getIndex();
        String word = getNextWord(masked, pos);
        int wordEnd = pos.getIndex();
        if (!insert && ONLY.equals(word) && wordEnd < masked.length() && masked.charAt(wordEnd) == '(') index = wordEnd;
        index = masked.charAt(index) == '(' ? masked.indexOf(')', index) : wordEnd;
        text.add(sql.substring(0, index).trim());
        pos.setIndex(index);
    }

    /**
     * Adds the trimmed text before the first found clause, such as an INSERT column list or an
     * UPDATE correlation name, when it is not empty.
     */
    private void parseCorrelationClause(String sql, String masked, Range[] clauses)
    {
        int firstClause = masked.length();
        for (int loop = 0; loop < clauses.length; ++loop)
            if (clauses[loop] != null)
            {
                firstClause = clauses[loop].start;
                break;
            }
        if (firstClause > 0)
        {
            String clause = sql.substring(0, firstClause).trim();
            if (!StringUtils.isEmpty(clause)) text.add(clause);
        }
    }

    /**
     * Joins text into one statement with single spaces. For a SELECT the column list in text[1]
     * goes between 'SELECT' and the rest of the operation; for a call with more than two elements,
     * text[1] comes first followed by ' = ' and the operation; other statements are their elements
     * in order.
     */
    private void rebuildSQLStatement()
    {
        StringBuffer buffer = new StringBuffer();
        String first = getVSEOperation();
        int start = 0;
        if (first.startsWith("SELECT"))
        {
            buffer.append("SELECT").append(' ').append(text.get(1));
            buffer.append(first.substring("SELECT".length()));
            start = 2;
        }
        else if (first.startsWith("CALL") && text.size() > 2)
        {
            buffer.append(text.get(1)).append(" = ").append(first);
            start = 2;
        }
        for (int loop = start; loop < text.size(); ++loop)
            buffer.append(' ').append(text.get(loop));
        sql = buffer.toString().trim();
    }

    public String getSQL()
    {
        return sql;
    }

    public String getVSEOperation()
    {
        return (String) text.get(0);
    }

    /**
     * Returns a view of text from index 1 on, so it follows later changes to text; parseMultiple
     * copies it with addAll.
     */
    public List getVSEArguments()
    {
        return text.subList(1, text.size());
    }

    public List getColumns()
    {
        return columns;
    }

    public List getTables()
    {
        return tables;
    }

    /**
     * A statement counts as a system query when its operation is DDL or equals one of the
     * configured test queries. The comparison uses the operation form, so 'SELECT 1 FROM DUAL' is
     * compared as 'SELECT FROM DUAL'.
     */
    public boolean isSystemQuery()
    {
    	String operation = getVSEOperation();
    	if (operation == null)
    	{
    		return false;
    	}
    	
    	operation = operation.toUpperCase();
    	if (isDdlOperation(operation))
    	{
    		return true;
    	}
    	if (isConnectivityTestOperation(operation))
    	{
    		return true;
    	}
    	return false;
    }

    private boolean isDdlOperation(String operation)
    {
		if ((operation.startsWith("CREATE")) ||
				(operation.startsWith("ALTER")) ||
				(operation.startsWith("DROP")))
		{
			return true;
		}
		return false;
    }
    
    private boolean isConnectivityTestOperation(String operation)
    {
    	// The rule value is a comma-separated list; each entry is trimmed and compared without
    	// regard to case.
    	String connectivityTestTemplatesStr = Rules.sql_test_queries.get();
    	String[] connectivityTestTemplates = connectivityTestTemplatesStr.split(",");
    	
    	for (int i = 0; i < connectivityTestTemplates.length; i++)
    	{
			String connectivityTestTemplate = connectivityTestTemplates[i];
    		if (operation.equalsIgnoreCase(connectivityTestTemplate.trim()))
			{
				return true;
			}
    	}
		return false;
    }
    
    /**
     * Decides from the first word of the normalised sql, so for several statements the first one's
     * verb decides. A SELECT is read-only unless ' INTO ' appears anywhere in it; INSERT, UPDATE
     * and DELETE are read-only only when updateCount is 0; CALL and other verbs count as not
     * read-only.
     */
    public boolean isReadOnly(int updateCount)
    {
        String verb = getSQLVerb(sql).toUpperCase();
        if (SELECT.equals(verb)) return sql.toUpperCase().indexOf(" INTO ") == -1;
        if ("INSERT".equals(verb) || UPDATE.equals(verb) || DELETE.equals(verb)) return updateCount == 0;
        if (CALL.equals(verb))
        {
            return false;
        }
        return false;
    }

    /**
     * Relabels the columns of each result set in mds and of each output parameter that is itself a
     * DataSet, using the names parsed from this statement.
     */
    public void fixUpColumnLabels(MultiDataSet mds)
    {
        ResultSetColumn cmd[];
        for (Iterator iterator = mds.getDataSets().iterator(); iterator.hasNext(); )
        {
            DataSet ds = (DataSet) iterator.next();
            cmd = ds.getColumns();
            if (cmd != null)
            {
                for (int loop = 0; loop < cmd.length; ++loop)
                    fixUpColumnLabel(cmd[loop]);

            }
        }

        for (Iterator iterator = mds.getOutParams().values().iterator(); iterator.hasNext(); )
        {
            Object value = iterator.next();
            if (value instanceof DataSet)
            {
                DataSet ds = (DataSet) value;
                cmd = ds.getColumns();
                if (cmd != null)
                {
                    for (int loop2 = 0; loop2 < cmd.length; ++loop2)
                        fixUpColumnLabel(cmd[loop2]);

                }
            }
        }

    }

    /**
     * Leaves a label alone when it already equals a parsed alias; otherwise picks the alias with
     * the largest StringUtils.getCommonLength score against it, the first one on ties, and uses it
     * only when the score is at least the label's length minus 3. Example: a 10-character label
     * needs a score of 7 or more. The candidates include the derived names of columns without
     * aliases.
     */
    private void fixUpColumnLabel(ResultSetColumn column)
    {
        if (columns == null)
        {
            return;
        }
        String label = column.getLabel();
        if (!StringUtils.isEmpty(label) && findColumnAlias(label) == null)
        {
            String bestAlias = null;
            int bestLength = 0;
            for (int loop = 0; loop < columns.size(); ++loop)
            {
                StringPair pair = (StringPair) columns.get(loop);
                String test = pair.getSecond();
                if (test != null)
                {
                    int commonLength = StringUtils.getCommonLength(label, test);
                    if (commonLength > bestLength)
                    {
                        bestLength = commonLength;
                        bestAlias = test;
                    }
                }
            }

            if (bestAlias != null && bestLength >= label.length() - 3) column.setLabel(bestAlias);
        }
    }

    /**
     * Returns the first column pair whose second element equals the given text exactly, case
     * included.
     */
    private StringPair findColumnAlias(String alias)
    {
        if (columns == null)
        {
            return null;
        }
        for (int loop = 0; loop < columns.size(); ++loop)
        {
            StringPair pair = (StringPair) columns.get(loop);
            if (alias.equals(pair.getSecond())) return pair;
        }
        return null;
    }

    public String toString()
    {
        return getSQL();
    }

    /**
     * end stays 0 until set; mask reads 0 as an unclosed comment and parseClauses as a clause with
     * no later clause.
     */
    private static final class Range
    {
        int start;
        int end;

        Range(int start)
        {
            this.start = start;
            end = 0;
        }

        public String toString()
        {
            return "[Range: start=" + start + ", end=" + end + "]";
        }
    }

    /**
     * Holds (expression, alias) for columns and (table, alias) for tables, with a null second
     * element meaning no alias.
     */
    public static final class StringPair
        implements Comparable
    {
        private String first;
        private String second;

        public StringPair(String first, String second)
        {
            this.first = first;
            this.second = second;
        }

        public String getFirst()
        {
            return first;
        }

        public String getSecond()
        {
            return second;
        }

        /**
         * Orders by the first string, with a null first string placed after all others; the second
         * string is ignored.
         */
        public int compareTo(Object object)
        {
            StringPair theOther = (StringPair) object;
            if (first == null && theOther.first == null) return 0;
            if (first == null) return 1;
            if (theOther.first == null) return -1;
            else return first.compareTo(theOther.first);
        }
    }
}
