/*
 * Holds the driver, URL, user name and password of a database target and converts them to and from
 * a single "::"-joined string. getProperties builds the user and password entries to use when
 * connecting.
 */
package com.obvelor.lisa.remote.persist;

import java.io.Serializable;
import java.util.Properties;

public class Sink implements Serializable {
    private String m_driver;
    private String m_url;
    private String m_username;
    private String m_password;

    /**
     * The defaults are empty strings, not null, so toString on a fresh instance gives "::::::".
     */
    public Sink()                {this("", "");}
    public Sink(String driver, String url) {this(driver, url, "", "");}

    public Sink(String driver, String url, String username, String password) 
    {
        m_driver = driver;
        m_url = url;
        m_username = username;
        m_password = password;
    }

    public String getDriver()            {return m_driver;}
    public void   setDriver(String driver)    {m_driver = driver;}
    public String getUrl()            {return m_url;}
    public void   setUrl(String url)        {m_url = url;}
    public String getUsername()        {return m_username;}
    public void   setUsername(String user)    {m_username = user;}
    public String getPassword()        {return m_password;}
    public void   setPassword(String pass)    {m_password = pass;}
    
    public String toString() {
        return getDriver() + "::" + getUrl() + "::" + getUsername() + "::" + getPassword();
    }
    
    /**
     * Uses the same layout as toString, but the password is replaced by a fixed eight-asterisk
     * mask, so the mask length says nothing about the password.
     */
    public String toSafeString() {
        return getDriver() + "::" + getUrl() + "::" + getUsername() + "::********";
    }
    
    /**
     * Overwrites this instance and returns it. String.split drops trailing empty fields, so
     * "d::u::::" yields driver d, URL u and an empty user and password. Fields past the fourth are
     * ignored, and input without "::" throws ArrayIndexOutOfBoundsException at params[1].
     */
    public Sink fromString(String sink) {
        String[] params = sink.split("::");
        setDriver(params[0]);
        setUrl(params[1]);
        setUsername(params.length > 2 ? params[2] : "");
        setPassword(params.length > 3 ? params[3] : "");
        return this;
    }
    
    /**
     * Only non-null, non-empty values are added, so a sink with no credentials yields an empty
     * Properties.
     */
    public Properties getProperties() {
        Properties p = new Properties();
        if(getUsername() != null && getUsername().length() > 0)
            p.put("user", getUsername());
        if(getPassword() != null && getPassword().length() > 0)
            p.put("password", getPassword());
        return p;
    }
}
