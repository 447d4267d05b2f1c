/*
 * Supplies JDBC connections by building a "jdbc:lisasim:" URL around a real driver or data source
 * class and the real connection URL, then passing it to the simulator Driver with user, password
 * and custom properties. The setters only store configuration; string values are trimmed, and
 * blank ones become null, so later null checks treat blank input as unset. getConnection reads
 * that state on every call. It needs url and either datasource or driver to be set first, parses
 * customProperties into a Properties object, adds the credentials, and picks which Driver instance
 * connects.
 */
package com.obvelor.lisa.vse.jdbc.driver;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Implements a JDBC data source object for obtaining connections to a database.
 * The purpose of this is to add in the LISA simulator driver wrapper around the
 * JDBC driver to use for the "real" connections.  This class is used if you
 * are not using a driver manager for LISA's connections.
 */
public class VSEDataSource implements DataSource {

  private static Log log = Log.getLogger(VSEDataSource.class.getName());

  private String driver;
  private String url;
  private String user;
  private String password;
  private String customProperties;
  private PrintWriter logWriter;
  private int loginTimeout;
  private String datasource;
  /**
   * Zero or below, including this default, leaves the port out of the wrapped URL and makes
   * getConnection use Driver.getInstance().
   */
  private int jdbcSimPort = -1;
  /**
   * Appended to the URL only when above zero; unlike jdbcSimPort it has no effect on which Driver
   * is chosen.
   */
  private int jdbcSimPortMax = -1;
  
  /**
   * Returns null for null, "" or all-whitespace input, e.g. "  " gives null and " x " gives "x".
   */
  private static final String normalize(String in) {
    if (in == null) {
      return null;
    }
    in = in.trim();
    return in.length() == 0 ? null : in;
  }

  public String getDriver() {
    return driver;
  }

  public void setDriver(String _driver) {
    log.debug("VSEDataSource.setDriver - " + _driver);
    this.driver = normalize(_driver);
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String _url) {
    log.debug("VSEDataSource.setUrl - " + _url);
    this.url = normalize(_url);
  }

  public String getUser() {
    return user;
  }

  public void setUser(String _user) {
    log.debug("VSEDataSource.setUser - " + _user);
    this.user = normalize(_user);
  }

  public String getPassword() {
    return password;
  }
  
  public void setPassword(String _password) {
    // Logs asterisks for any non-null value, including an empty one that normalize then stores as
    // null.
    log.debug("VSEDataSource.setPassword - " + (_password == null ? "null" : "********"));
    this.password = normalize(_password);
  }
  
  public void setDatasource(String _datasource) {
    log.debug("VSEDataSource.setDatasource - " + _datasource);
    this.datasource = normalize(_datasource);
  }

  public String getDatasource() {
    return datasource;
  }

  public int getJdbcSimPort() {
    return this.jdbcSimPort;
  }

  public void setJdbcSimPort(int port) {
    this.jdbcSimPort = port;
  }

  public int getJdbcSimPortMax() {
    return this.jdbcSimPortMax;
  }

  public void setJdbcSimPortMax(int portMax) {
    this.jdbcSimPortMax = portMax;
  }

  public String getCustomProperties() {
    return customProperties;
  }

  public void setCustomProperties(String _props) {
    log.debug("VSEDataSource.setCustomProperties - " + _props);
    this.customProperties = normalize(_props);
  }

  public PrintWriter getLogWriter() {
    return logWriter;
  }

  public void setLogWriter(PrintWriter _logWriter) {
    this.logWriter = _logWriter;
  }

  public int getLoginTimeout() {
    return loginTimeout;
  }

  public void setLoginTimeout(int _loginTimeout) {
    this.loginTimeout = _loginTimeout;
  }

  public java.sql.Connection getConnection() throws SQLException {
    // Stored credentials may be null, and then no "user" or "password" property is set.
    return getConnection(getUser(),getPassword());
  }

  public java.sql.Connection getConnection(String _user, String _password) throws SQLException {
    log.debug("VSEDataSource.getConnection");
    if ( datasource == null && driver == null ) {
      throw new SQLException("No driver specified for LISA data source.");
    }
    Properties props = new Properties();
    if ( this.url == null ) {
      throw new SQLException("No connection URL specified for LISA data source.");
    }
    if ( customProperties != null ) {
      // Parsed before the credentials are added, so a user or password given here is replaced by a
      // non-null argument.
      parseCustomProperties(props);
    }
    if ( _user != null ) {
      props.put("user", _user);
    }
    if ( _password != null ) {
      props.put("password", _password);
    }

    // build up the URL
    StringBuffer wrappedUrl = new StringBuffer();
    // Both the datasource form and the driver form end with a ';' before the next part.
    if ( datasource != null ) {
      // When both datasource and driver are set, datasource wins and driver is ignored.
      wrappedUrl.append("jdbc:lisasim:datasource=").append(datasource).append(";");
    } else {
      wrappedUrl.append("jdbc:lisasim:driver=").append(driver).append(";");
    }

    if ( jdbcSimPort > 0 ) {
      wrappedUrl.append("jdbcSimPort=").append(jdbcSimPort).append(";");      
    }
    
    if ( jdbcSimPortMax > 0 ) {
      wrappedUrl.append("jdbcSimPortMax=").append(jdbcSimPortMax).append(";");      
    }
    
    // The real URL always comes last, e.g. driver "a.B", port 5000 and url "jdbc:x:db" give
    // "jdbc:lisasim:driver=a.B;jdbcSimPort=5000;url=jdbc:x:db".
    wrappedUrl.append("url=").append(url);
    log.info("VSEDataSource.getConnection - wrappedURL = " + wrappedUrl);

    Driver simDriver = null;
    // A set port gets a new Driver per connection; otherwise the instance from
    // Driver.getInstance() is used.
    if ( jdbcSimPort > 0 ) {
      simDriver = new Driver();
    } else {
      simDriver = Driver.getInstance();
    }
    java.sql.Connection conn = simDriver.connect(wrappedUrl.toString(), props);
    return conn;
  }
  
  private void parseCustomProperties(Properties props) {
    // first, see if we have a different startDelim
    char startDelim=';';
    int cur = 0;
    int next = -1;
    // Safe to read index 0 because normalize never stores an empty string and the caller checks
    // for null.
    char testChar = customProperties.charAt(0);
    // A leading character such as '|' in "|a=1|b=2" becomes the delimiter and is skipped.
    if ( !Character.isJavaIdentifierStart(testChar)) {
      startDelim = testChar;
      cur=1;
    }
    // OK, at this point, cur is the index within the props of
    // the property string, and startDelim is the delimiter
    next = findNextEnd(cur,startDelim);
    String key = null;
    String value = null;
    int eq;

    do {
      key = null;
      value = null;
      // look for the '=' between cur and next
      eq = customProperties.indexOf('=',cur);
      // An '=' found past next belongs to a later entry, so this entry has no value: "flag;a=1"
      // gives flag="" and a="1".
      if ( eq < 0 || eq > next) {
        key = customProperties.substring(cur,next).trim();
        value = "";
      } else {
        key = customProperties.substring(cur,eq).trim();
        value = customProperties.substring(eq+1,next).trim();
      }
      // Empty entries, as from ";;" or a trailing delimiter, are dropped.
      if ( key.length() > 0 ) {
        log.debug("Adding property " + key + "=" + value);
        props.setProperty(key,value);
      }
      // For "a=1;b=2" the first pass uses cur 0 and next 3, the second cur 4 and next 7; 7 equals
      // the length, so the loop ends.
      if ( next == customProperties.length()) {
        // no more start delimiters to look for
        next = -1;
      } else {
        cur = next+1;
        next = findNextEnd(cur, startDelim);
      }
    } while ( next >= 0 );
  }

  // Finds the next unescaped delimiter, or the end of the string if none is left.
  private int findNextEnd(int cur, char startDelim) {
    int next = customProperties.indexOf(startDelim,cur);
    // A delimiter preceded by a backslash is skipped, but the backslash stays in the key or value
    // text.
    while ( next > 0 && customProperties.charAt(next-1) == '\\' ) {
      next = customProperties.indexOf(startDelim,next+1);
    }
    if ( next < 0 ) {
      next = customProperties.length();
    }
    return next;
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    // True for this class or any supertype, such as DataSource, so unwrap returns this object
    // itself.
    if ( iface != null && iface.isAssignableFrom(getClass())) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    if ( isWrapperFor(iface)) {
      return (T)this;
    } else {
      throw new SQLException(this.getClass().getCanonicalName() + " does not wrap "  + iface.getCanonicalName());
    }
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException("Not supported yet.");
  }

}
