/*
 * J2EEAgent is a singleton that reports the J2EE applications found in the agent JVM. getApps
 * scans each class loader the agent knows for web.xml and application.xml descriptors. getWebApps
 * instead finds live javax.servlet.ServletContext instances and keeps one WebApplication per
 * web.xml URL in m_appCache. getServerInfo asks one such context for its server string. Contexts
 * come from InstanceTracker.walk first, and from the agent's instance list only when the walk
 * finds none and the minor-version check passes.
 */
package com.obvelor.lisa.remote.application;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.IAgent;
import com.obvelor.lisa.remote.instrument.InstanceTracker;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.ServletContext;
import com.obvelor.lisa.remote.utils.VersionUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <code>J2EEAgent</code> implements the <code>IJ2EEAgent</code> interface to manipulate
 * J2EE applications.
 * <p>
 */
public final class J2EEAgent implements IJ2EEAgent {

    /**
     * Field initialisers run before the constructor body, so the prefetch check there sees
     * m_preFetch as false.
     */
    private static J2EEAgent s_instance = new J2EEAgent();

    private static Agent s_agent = Agent.getInstance();

    private boolean m_preFetch      = false;
    private Thread  m_appFetcher    = null;
    /**
     * Entries are only ever added, so a web app found once keeps appearing in getWebApps with the
     * classpath it was first given.
     */
    private Map     m_appCache      = new HashMap(); //url->app

    private J2EEAgent() {
        if (m_preFetch) {
            m_appFetcher = new Thread(IAgent.AGENT_GROUP, "LISA J2EE AppFetcher") {
                public void run() {
                    J2EEAgent.this.snapshotWebApps();
                }
            };
            // Minimum priority and daemon status keep the background fetch from competing with
            // application threads or holding the JVM open at exit.
            m_appFetcher.setPriority(Thread.MIN_PRIORITY);
            m_appFetcher.setDaemon(true);
            m_appFetcher.start();
        }
    }

    /**
     * Singleton instance
     * @return J2EEAgent
     */
    public static J2EEAgent getInstance() {
        return s_instance;
    }

    /**
     * @see IJ2EEAgent#getServerInfo()
     */
    public String getServerInfo() {
        if (s_agent.isDynamicMode()) {
            throw new UnsupportedOperationException("getServerInfo is not available in dynamic mode");
        }


        ServletContext aContext = getAServletContext();
        // With no servlet context found, the result is "java", the same label J2EEApplication uses
        // as the display name of a config-less application.
        return (aContext != null ? aContext.getServerInfo() : "java");
    }

    /**
     * @see IJ2EEAgent#getApps()
     */
    public J2EEApplication[] getApps() {

        ClassLoader[] loaders = s_agent.getClassLoaders();
        Set apps = new HashSet();
        for (int i = 0; i < loaders.length; i++) {
            ClassLoader cl = loaders[i];
            boolean found = false;
            // The resource path has no leading slash, as ClassLoader.getResource expects, whereas
            // snapshotWebApps passes "/WEB-INF/web.xml" to a servlet context.
            URL url = cl.getResource("WEB-INF/web.xml");

            //
            // Each descriptor is looked up both through the loader and
            // through the agent.
            //
            if (url != null) {
                found = true;
                J2EEApplication app;
                // Applications are equal when their config file paths are equal, so finding the
                // same web.xml through both lookups leaves only the first entry in the set.
                apps.add(app = new WebApplication(url));
                app.getClasspath().addAll(s_agent.getClasspath(cl));
            }

            url = s_agent.getResource(cl, "WEB-INF/web.xml");
            if (url != null) {
                found = true;
                J2EEApplication app;
                apps.add(app = new WebApplication(url));
                app.getClasspath().addAll(s_agent.getClasspath(cl));
            }

            url = cl.getResource("META-INF/application.xml");
            if (url != null) {
                found = true;
                J2EEApplication app;
                apps.add(app = new EJBApplication(url));
                app.getClasspath().addAll(s_agent.getClasspath(cl));
            }
            url = s_agent.getResource(cl, "META-INF/application.xml");
            if (url != null) {
                found = true;
                J2EEApplication app;
                apps.add(app = new EJBApplication(url));
                app.getClasspath().addAll(s_agent.getClasspath(cl));
            }
            // A loader for which none of the lookups found a descriptor gets a config-less
            // J2EEApplication. All such entries are equal to each other, so at most one survives
            // in the set.
            if (!found) {
                J2EEApplication app;
                apps.add(app = new J2EEApplication());
                app.getClasspath().addAll(s_agent.getClasspath(cl));
            }
        }

        return (J2EEApplication[]) apps.toArray(new J2EEApplication[apps.size()]);
    }


    /**
     * @see IJ2EEAgent#getWebApps()
     */
    public WebApplication[] getWebApps() {

        if (s_agent.isDynamicMode()) {
            throw new UnsupportedOperationException("getWebApps is not available in dynamic mode");
        }


        if (m_preFetch) {
            // The wait is capped at 30 seconds, and an interrupt is ignored; snapshotWebApps runs
            // afterwards either way.
            try { m_appFetcher.join(30000); }
            catch (InterruptedException ignore) { }
        }

        snapshotWebApps();
        return (WebApplication[]) m_appCache.values().toArray(new WebApplication[m_appCache.values().size()]);
    }

    //
    // Fetch Webapp Contexts
    //
    private void snapshotWebApps() {

        // Every newly cached web app gets the agent-wide classpath, not the classpath of the
        // loader that owns it.
        Set classpath = s_agent.getClasspath();
        Iterator i = getServletContexts().iterator();
        while (i.hasNext()) {
            ServletContext servletContext = (ServletContext) i.next();
            URL url = servletContext.getResource("/WEB-INF/web.xml");
            if (url == null) {
                continue;
            }

            // A second context that reports a web.xml URL already in the cache adds nothing.
            if (!m_appCache.containsKey(url)) {
                WebApplication app;
                m_appCache.put(url, app = new WebApplication(url));
                app.getClasspath().addAll(classpath);
            }
        }
    }


    //
    // Fetch ServletContexts
    //
    private Set getServletContexts() {
        Set ret = new HashSet();
        String klass = "javax.servlet.ServletContext";
        // Only the map's keys are used; each key is wrapped as a context.
        Map contexts = InstanceTracker.walk(klass);
        if (contexts.size() > 0) {
            Iterator i = contexts.keySet().iterator();
            while (i.hasNext()) {
                ret.add(new ServletContext(i.next()));
            }
        }
        else if (VersionUtils.getMinorVersion() > 4) {
            Iterator i = s_agent.getInstances(klass).iterator();
            while (i.hasNext()) {
                ret.add(new ServletContext(i.next()));
            }
        }
        return ret;
    }



    private ServletContext getAServletContext() {
        Iterator i = getServletContexts().iterator();
        // The set is a HashSet, so which context is returned when several exist is not defined.
        return (ServletContext) (i.hasNext() ? i.next() : null);
    }

}
