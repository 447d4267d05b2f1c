package com.obvelor.lisa.vse.jdbc.driver;

import java.util.StringTokenizer;

/**
 * A simple SQL language utility.
 */
final class SQLLanguage {

    private static final char MASK_CHAR = (char) 1;

    /**
     * Easy SQL string splitting in a 3-element string array. ([0]:CLAUSE, [1]:DELIMETER, [2]:ARG).
     */
    static final String[] split(String sql) {
      if (sql == null) {
        sql = "";
      }
      sql = sql.trim();

      String masked = mask(sql);
      String[] result = new String[3];

      if (masked.startsWith("{") && masked.endsWith("}")) {
        doCallSplit(sql, masked, result);
      } else {
        String[] first = grabFirst2Words(masked);
        if ("INSERT".equals(first[0]) && "INTO".equals(first[1])) {
          result[1] = "VALUES";
        } else if ("DELETE".equals(first[0]) && "FROM".equals(first[1]) || "UPDATE".equals(first[0])
            || "SELECT".equals(first[0])) {
          result[1] = "WHERE";
        }
        doSplit(sql, masked, result);
      }

      return result;
    }

    /**
     * Do split assuming callable syntax.
     */
    private static final void doCallSplit(String rawCall, String masked, String[] result) {
      int p = masked.indexOf("CALL") + 4;
      int q = masked.indexOf('(', p);
      if (q < 0) {
        // no argument list: the name ends at the closing brace
        q = masked.length() - 1;
      }
      masked = merge(rawCall, masked);

      result[0] = "CALL " + rawCall.substring(p, q).trim();
      result[1] = "argList";
      result[2] = masked.substring(q, masked.length() - 1).trim();
    }

    /**
     * Utility for retrieving the first 2 words of SQL.
     */
    private static String[] grabFirst2Words(String sql) {
      String[] result = new String[2];
      StringTokenizer tokenizer = new StringTokenizer(sql);

      result[0] = tokenizer.hasMoreTokens() ? tokenizer.nextToken().toUpperCase() : null;
      result[1] = tokenizer.hasMoreTokens() ? tokenizer.nextToken().toUpperCase() : null;

      return result;
    }

    /**
     * Utility for performing split of masked SQL.
     */
    private static final void doSplit(String sql, String masked, String[] result) {
      int p = result[1] == null ? -1 : indexOfWord(masked, result[1]);
      masked = merge(sql, masked);
      if (p < 0) {
        result[0] = masked;
      } else {
        result[0] = masked.substring(0, p).trim();
        result[2] = masked.substring(p + result[1].length()).trim();
      }
    }

    /**
     * Finds a keyword that stands as a whole word.
     */
    private static int indexOfWord(String s, String word) {
      int p = s.indexOf(word);
      while (p >= 0) {
        int e = p + word.length();
        boolean startOk = p == 0 || !(Character.isLetterOrDigit(s.charAt(p - 1)) || s.charAt(p - 1) == '_');
        boolean endOk = e >= s.length() || !(Character.isLetterOrDigit(s.charAt(e)) || s.charAt(e) == '_');
        if (startOk && endOk) {
          return p;
        }
        p = s.indexOf(word, p + 1);
      }
      return -1;
    }

    /**
     * We mask out all non-string content for easy splitting. This method allows us to
     * restore the string content.
     */
    private static final String merge(String sql, String masked) {
      StringBuffer buffer = new StringBuffer(masked);
      for (int loop = 0; loop < buffer.length(); loop++) {
        if (buffer.charAt(loop) == MASK_CHAR) {
          buffer.setCharAt(loop, sql.charAt(loop));
        }
      }
      return buffer.toString();
    }

    /**
     * Applies a mask to non-string content of SQL.
     */
    private static final String mask(String sql) {
      StringBuffer buffer = new StringBuffer(sql);
      char marker = ' ';
      boolean inString = false;
      for (int loop = 0; loop < buffer.length(); loop++) {
        char ch = buffer.charAt(loop);
        boolean mask = inString;

        if (ch == '\'' || ch == '"') {
          if (inString) {
            if (ch == marker && loop < buffer.length() - 1 && buffer.charAt(loop + 1) == marker) {
              buffer.setCharAt(loop++, MASK_CHAR);
            } else if (ch == marker) {
              inString = false;
              mask = false;
              marker = ' ';
            }
          } else {
            marker = ch;
            inString = true;
          }
        }
        buffer.setCharAt(loop, mask ? MASK_CHAR : Character.toUpperCase(ch));
      }
      return buffer.toString();
    }

    private SQLLanguage() {
    }
}
