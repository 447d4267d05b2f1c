/*
 * Cleans connection strings for logging, fetches a query plan text for a JDBC URL, and reads CLOB
 * columns as strings whether or not the store is Derby. Each static method works alone and opens
 * and closes any connection it needs, so there is no shared state.
 */
package com.obvelor.lisa.remote.persist;

import com.obvelor.lisa.remote.utils.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;

public class PersistUtils {
  /**
   * Without DOTALL, ".*" runs only to the end of the line, so everything after "password=" on that
   * line is masked.
   */
  private static final Pattern s_scrub = Pattern.compile("password=.*", Pattern.CASE_INSENSITIVE);

  /**
   * Input must be non-null. When splitting on ';' gives more than two parts, everything from the
   * last ';' on is dropped before masking. For example, "url;user=u;password=p" becomes
   * "url;user=u", while "url;password=p" keeps both parts and becomes "url;password=*****".
   */
  public static String scrub(String input) {
    if (input.split(";").length > 2) {
      input = input.substring(0, input.lastIndexOf(';'));
    }
    return s_scrub.matcher(input).replaceAll("password=*****");
  }

  public static String explainPlan(String connection, String query) {
    try {
      // The driver class is picked by URL prefix; a missing class is only logged, and any later
      // connection failure is caught below.
      if (connection.startsWith("jdbc:hsqldb")) {
        Class.forName("org.hsqldb.jdbcDriver");
      } else if (connection.startsWith("jdbc:oracle")) {
        Class.forName("oracle.jdbc.driver.OracleDriver");
      } else if (connection.startsWith("jdbc:postgresql")) {
        Class.forName("org.postgresql.Driver");
      } else if (connection.startsWith("jdbc:sqlserver")) {
        Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
      }
    } catch (ClassNotFoundException e) {
      Log.getLogger().error("Driver is missing for " + connection, e);
    }

    StringBuffer sb = new StringBuffer();
    try {
      Connection c = DriverManager.getConnection(connection);
      try {
        ResultSet rs = null;
        try {
          // For jdbc:sqlserver URLs, showplan_text is switched on in its own statement, so the
          // query returns plan text instead of running. getMoreResults then moves to the next
          // result before it is read.
          if (connection.startsWith("jdbc:sqlserver")) {
            Statement s0 = c.createStatement();
            s0.execute("set showplan_text on");
            Statement s = c.createStatement();
            s.executeQuery(query);
            s.getMoreResults();
            rs = s.getResultSet();
            s0.close();
            s.close();
          } else {
            rs = c.createStatement().executeQuery("explain plan for " + query);
          }
          // Only the first column of each row is kept, with one line per row. On any exception the
          // text collected so far, possibly empty, is returned.
          while (rs.next()) {
            sb.append(rs.getString(1)).append("\n");
          }
          if (connection.startsWith("jdbc:sqlserver")) {
            c.createStatement().execute("set showplan_text off");
          }
        } finally {
          if (rs != null) {
            rs.close();
          }
        }
      } finally {
        c.close();
      }
    } catch (Exception e) {
      Log.getLogger().error("explain plan", e);
    }
    return sb.toString();
  }
  
  public static String getClobContent(ResultSet rs, String columnName) throws SQLException {
      // Only Derby goes through the stream path; every other store reads the column with
      // getString, which may return null.
      if (!PersistManager.isDerby()) {
          return rs.getString(columnName);
      }
      
      Clob derbyClob = rs.getClob(columnName);
      // A null Derby CLOB gives "" rather than null.
      if (derbyClob == null) {
          return "";
      }
      BufferedInputStream in = new BufferedInputStream(derbyClob.getAsciiStream());
      ByteArrayOutputStream bs = new ByteArrayOutputStream();
      BufferedOutputStream out = new BufferedOutputStream(bs);
      int bytesRead;
      byte[] ioBuf = new byte[4096];
      try {
          while((bytesRead = in.read(ioBuf)) != -1) {
              out.write(ioBuf, 0, bytesRead);
          }
      } catch (IOException e) {
          e.printStackTrace();
          throw new SQLException("Failed to read CLOB.");
      } finally {
          try {
              // Closing the buffered stream flushes it into bs, and it must happen before
              // bs.toString(), or the last partial buffer would be lost.
              out.close();
          } catch (IOException e) {
              
          }
          try {
              in.close();
          } catch (IOException e) {
              
          }
      }
      
      // The bytes are decoded with the platform default charset.
      return bs.toString();                        
  }
}
