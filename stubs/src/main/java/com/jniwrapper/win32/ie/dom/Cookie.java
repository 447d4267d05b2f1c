// Stand-in for TeamDev JExplorer (the Internet Explorer control on JNIWrapper), which no registry serves: a
// Windows-only native browser; creating one reports that it is not present. Only the members the program calls.
package com.jniwrapper.win32.ie.dom;

import java.util.Date;

public class Cookie {
    private final String name;
    private final String value;
    private String domain;
    private String path;
    private boolean secure;
    private Date expireDate;

    public Cookie(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public String toString() {
        return name + "=" + value;
    }
}
