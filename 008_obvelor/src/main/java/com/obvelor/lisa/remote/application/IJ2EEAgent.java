package com.obvelor.lisa.remote.application;

/**
 * <code>IJ2EEAgent</code>. A remote interface to query information about an J2EE container in an
 * agent JVM.
 * <p>
 */
public interface IJ2EEAgent {

    /**
     * Returns a <code>String</code> that is the name & version of the appserver, usually from the
     * ServerInfo object.
     * @return the info string
     */
    public String getServerInfo();

    /**
     * Returns an array of info objects, each of which hold some info about a particular app server
     * context.
     * @return array of info objects representing applications
     */
    public J2EEApplication[] getApps();

    /**
     * Returns an array of info objects, each of which hold some info about a particular app server
     * context. This is optimized to only return web apps.
     * @return array of <code>WebApplication</code>s
     */
    public WebApplication[] getWebApps();

}
