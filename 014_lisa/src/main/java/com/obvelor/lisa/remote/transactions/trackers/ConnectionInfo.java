package com.obvelor.lisa.remote.transactions.trackers;

import com.obvelor.lisa.remote.utils.StringUtils;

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
  
  
  /**
   * A null props becomes an empty Properties so the user and password accessors work.
   * setProperties(null) can still leave it null.
   */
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
    // Properties, being a Hashtable, rejects null values, so a null username is stored as "".
    m_properties.put("user", username != null ? username : "");
  }
  
  public String getPassword()
  {
    return m_properties.getProperty("password");
  }
  
  public void setPassword(String password)
  {
    m_properties.put("password", password != null ? password : "");
  }

  public Properties getProperties()
  {
    return m_properties;
  }

  public void setProperties(Properties properties)
  {
    m_properties = properties;
  }
  
  public String getEncryptedPassword()
  {
    // Returns a fixed mask and never the real password.
    return "********";
  }
  
  /**
   * Passes only the url, user and password. m_driver and any other properties are not used here.
   */
  public Connection getConnection() throws SQLException
  {
    return DriverManager.getConnection(m_url, getUsername(), getPassword());
  }
  
  @Override
  public boolean equals(Object o)
  {
    if (o instanceof ConnectionInfo) {
      if (o == this) return true;
      ConnectionInfo cp = (ConnectionInfo)o;
      return StringUtils.safeEquals(getUsername(), cp.getUsername()) &&
             StringUtils.safeEquals(getPassword(), cp.getPassword()) &&
             StringUtils.safeEquals(m_url, cp.m_url);
    }
    return false;
  }
  
  @Override
  public int hashCode()
  {
    // Computed as url hash + 29*user hash + 29*password hash, with an absent user or password
    // adding 0.
    int hc = m_url.hashCode();
    hc += getUsername() != null ? 29 * getUsername().hashCode() : 0;
    hc += getPassword() != null ? 29 * getPassword().hashCode() : 0;
    return hc;
  }
  
  @Override
  public String toString()
  {
    return m_url;
  }
  
}
