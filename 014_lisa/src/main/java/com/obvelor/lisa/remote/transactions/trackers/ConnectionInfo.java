/*
 * Records how a JDBC connection was made: driver, URL and a Properties object that holds the user
 * and password. It can also record the driver class, the method that made the connection, the
 * connection class and extra entries. It converts itself to and from XML through XStreamFactory's
 * JDBC stream, and it can open a new connection through DriverManager. Equality and hashing depend
 * only on URL, user and password.
 */
package com.obvelor.lisa.remote.transactions.trackers;

import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.XStreamFactory;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * this is a simple tracker for key connection information
 */
public class ConnectionInfo implements Serializable
{

  private static final long serialVersionUID = 1L;

  private String m_driver;
  private String m_url;
  private Properties m_properties;
  private String m_driverClass;
  private String m_driverMethod;
  private String m_connectionClass;
  private Properties m_extra;
  /**
   * Transient, so Java serialization does not keep it and it reads as false after deserialization.
   */
  private transient boolean m_closed;
  
  
  public ConnectionInfo()
  {
    // Starting with empty Properties lets the user and password accessors work on an instance
    // built with no arguments.
    m_properties = new Properties();
  }
  
  /**
   * The connection the given driver method (connect) made, of the given class.
   */
  public ConnectionInfo(String driverClass, String driverMethod, String connectionClass, String url, Properties props)
  {
    // Delegates to the three-argument constructor, so m_driver also holds the driver class name.
    this(driverClass, url, props);
    m_driverClass = driverClass;
    m_driverMethod = driverMethod;
    m_connectionClass = connectionClass;
  }
  
  public String getDriverClass()
  {
    // Falls back to m_driver when no driver class was recorded; for example, new
    // ConnectionInfo("org.Drv", url, null) returns "org.Drv".
    return m_driverClass != null ? m_driverClass : m_driver;
  }
  
  public String getDriverMethod()
  {
    return m_driverMethod;
  }
  
  public String getConnectionClass()
  {
    return m_connectionClass;
  }
  
  public void setConnectionClass(String connectionClass)
  {
    m_connectionClass = connectionClass;
  }
  
  /** Extra configuration entries recorded with the connection; null when none. */
  public Properties getExtra()
  {
    return m_extra;
  }
  
  public boolean isClosed()
  {
    return m_closed;
  }
  
  public void setClosed(boolean closed)
  {
    m_closed = closed;
  }
  
  public String toXML()
  {
    return XStreamFactory.newJDBCStream().toXML(this);
  }
  
  /**
   * Ignores the current instance and returns the newly decoded object.
   */
  public ConnectionInfo fromXML(String xml)
  {
    return (ConnectionInfo) XStreamFactory.newJDBCStream().fromXML(xml);
  }
  
  public ConnectionInfo(String driver, String url, Properties props)
  {
    m_driver = driver;
    m_url = url;
    m_properties = props != null ? props : new Properties();
  }
  
  public String getDriver()
  {
    return m_driver;
  }
  
  public String getUrl()
  {
    return m_url;
  }
  
  public String getUsername()
  {
    return m_properties.getProperty("user");
  }
  
  public void setUsername(String username)
  {
    // A null user name is stored as "" because Properties, being a Hashtable, rejects null values.
    m_properties.put("user", username != null ? username : "");
  }
  
  public String getPassword()
  {
    return m_properties.getProperty("password");
  }
  
  public void setPassword(String password)
  {
    // A null password is stored as "" for the same reason as in setUsername.
    m_properties.put("password", password != null ? password : "");
  }

  public Properties getProperties()
  {
    return m_properties;
  }

  public void setProperties(Properties properties)
  {
    // The user and password accessors, equals and hashCode all read from this object, so it must
    // not be null.
    m_properties = properties;
  }
  
  public String getEncryptedPassword()
  {
    // Always returns the same mask, never the password or anything derived from it.
    return "********";
  }
  
  public Connection getConnection() throws SQLException
  {
    // Opens a new connection on every call and passes only URL, user and password; any other
    // properties are not passed.
    return DriverManager.getConnection(m_url, getUsername(), getPassword());
  }
  
  @Override
  public boolean equals(Object o)
  {
    if (o instanceof ConnectionInfo) {
      if (o == this) return true;
      ConnectionInfo cp = (ConnectionInfo)o;
      // The driver, the other properties and the class or method details are not compared, so two
      // records that differ only in those are equal.
      return StringUtils.safeEquals(getUsername(), cp.getUsername()) &&
             StringUtils.safeEquals(getPassword(), cp.getPassword()) &&
             StringUtils.safeEquals(m_url, cp.m_url);
    }
    return false;
  }
  
  @Override
  public int hashCode()
  {
    // Computed as url hash + 29*user hash + 29*password hash, with an absent url, user or password
    // adding 0.
    int hc = m_url != null ? m_url.hashCode() : 0;
    hc += getUsername() != null ? 29 * getUsername().hashCode() : 0;
    hc += getPassword() != null ? 29 * getPassword().hashCode() : 0;
    return hc;
  }
  
  @Override
  public String toString()
  {
    // The URL alone, which is null when none was given.
    return m_url;
  }
  
}
