/*
 * Singleton view of the J2EE applications in the host JVM, built on the shared Agent. getApps
 * probes every class loader for web.xml and application.xml descriptors. getWebApps and
 * getServerInfo instead find live ServletContext objects through InstanceTracker or the Agent, and
 * both throw in dynamic mode. snapshotWebApps caches one WebApplication per web.xml URL in
 * m_appCache, which is only ever added to. With m_preFetch false, the background fetch thread is
 * never created.
 */
package com.obvelor.lisa.remote.application;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.instrument.InstanceTracker;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.ServletContext;
import com.obvelor.lisa.remote.utils.VersionUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class J2EEAgent implements IJ2EEAgent {
	/**
	 * s_instance is built before s_agent is assigned, so the constructor must not use s_agent
	 * directly; with m_preFetch false it never does.
	 */
	private static J2EEAgent s_instance = new J2EEAgent();
	private static Agent s_agent = Agent.getInstance();
	private boolean  m_preFetch = false; // hard coded
	private Thread m_appFetcher = null;
	
	// keyed by a URL pointing to the location of the web.xml
	private Map      m_appCache = new HashMap();
	
	private J2EEAgent() {
		super();
		
		// Since m_preFetch is fixed at false, this block and m_appFetcher stay unused, and
		// getWebApps does its snapshot on the calling thread.
		if (m_preFetch) {
			m_appFetcher = new Thread("LISA J2EE AppFetcher") {
				public void run() {
					snapshotWebApps();
				}
			};
			m_appFetcher.setPriority(Thread.MIN_PRIORITY);
			m_appFetcher.setDaemon(true);
			m_appFetcher.start();
		}
	}

	public static J2EEAgent getInstance() {
		return s_instance;
	}
	
	public String getServerInfo() {
		if (s_agent.isDynamicMode()) {
			throw new UnsupportedOperationException("getServerInfo is not available in dynamic mode");
		}
		ServletContext aContext = getAServletContext();
		// "java" is returned when no ServletContext can be found.
		return aContext!=null?aContext.getServerInfo():"java";
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.remote.application.IJ2EEAgent#getApps()
	 */
	public J2EEApplication[] getApps() {
		// A loader can add up to four entries, one for each web.xml or application.xml lookup that
		// succeeds. If none of the lookups finds a descriptor, a plain J2EEApplication is added
		// instead. How duplicates collapse depends on the equals() of those application
		// classes.
		ClassLoader[] loaders = s_agent.getClassLoaders();
		Set apps = new HashSet();
		
		for (int i = 0; i < loaders.length; i++) {
			J2EEApplication app = null;
			ClassLoader cl = loaders[i];
			// The same descriptor name is looked up twice, once through the loader itself and once
			// through the Agent, and each hit adds its own application object.
			URL url = cl.getResource("WEB-INF/web.xml");
			
			if (url != null) {
				apps.add(app = new WebApplication(url));
				// Applications found through a loader receive that loader's classpath from the
				// Agent, not the global one used by snapshotWebApps.
				app.getClasspath().addAll(s_agent.getClasspath(cl));
			}
			
			url = s_agent.getResource(cl, "WEB-INF/web.xml");
			
			if (url != null) {
				apps.add(app = new WebApplication(url));
				app.getClasspath().addAll(s_agent.getClasspath(cl));
			}
			
			url = cl.getResource("META-INF/application.xml");
			
			if (url != null) {
				apps.add(app = new EJBApplication(url));
				app.getClasspath().addAll(s_agent.getClasspath(cl));
			}
			
			url = s_agent.getResource(cl, "META-INF/application.xml");
			
			if (url != null) {
				apps.add(app = new EJBApplication(url));
				app.getClasspath().addAll(s_agent.getClasspath(cl));
			}
			
			// Only a loader for which no lookup found a descriptor gets a plain J2EEApplication.
			if (app == null) {
				apps.add(app = new J2EEApplication());
				app.getClasspath().addAll(s_agent.getClasspath(cl));
			}
		}

		// The array follows HashSet iteration order, not the order of the loaders.
		return(J2EEApplication[]) apps.toArray(new J2EEApplication[apps.size()]);
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.remote.application.IJ2EEAgent#getWebApps()
	 */
	public WebApplication[] getWebApps() {
		if (s_agent.isDynamicMode()) {
			throw new UnsupportedOperationException("getWebApps is not available in dynamic mode"); 
		}
		if (m_preFetch) {
			try {
				// This waits at most 30 seconds for the prefetch thread, and an interruption is
				// swallowed so the snapshot still runs.
				m_appFetcher.join(30 * 1000L);
			} catch (InterruptedException e) {
			}
		}
		// A fresh snapshot runs on every call so that newly found contexts are added; applications
		// already cached keep their existing objects.
		snapshotWebApps();
		// The result holds every application cached so far, since entries are never removed.
		return(WebApplication[]) (m_appCache.values().toArray(new WebApplication[m_appCache.values().size()]));
	}
	
	private void snapshotWebApps() {
		// Every web application here gets the Agent's global classpath, read once per snapshot.
		Set classpath = s_agent.getClasspath();
		Iterator i = getServletContexts().iterator();
		
		while (i.hasNext()) {
			ServletContext servletContext = (ServletContext) i.next();
			URL url = servletContext.getResource("/WEB-INF/web.xml");
			
			// Contexts without a web.xml are skipped, and a URL already cached is not rebuilt.
			if (url != null && !m_appCache.containsKey(url)) {
				WebApplication app;
				m_appCache.put(url, app = new WebApplication(url));
				app.getClasspath().addAll(classpath);
			}
		}
	}
	
	private Set getServletContexts() {
		Set ret = new HashSet();
		// The keys of the returned map are the context objects, and each one is wrapped in a
		// ServletContext.
		Map contexts = InstanceTracker.walk("javax.servlet.ServletContext");
		
		if (contexts.size() > 0) {
			Iterator i = contexts.keySet().iterator();
			
			while (i.hasNext()) {
				ret.add(new ServletContext(i.next()));
			}
		} else if (VersionUtils.getMinorVersion() > 4) {
			Iterator i = s_agent.getInstances("javax.servlet.ServletContext").iterator();
			
			while (i.hasNext()) {
				ret.add(new ServletContext(i.next()));
			}
		}
		
		return(ret);
	}

	private ServletContext getAServletContext() {
		Iterator i = getServletContexts().iterator();
		// This returns whichever context the HashSet yields first, so which one is picked is not
		// defined, or null if there are none.
		return(ServletContext) ((i.hasNext()) ? i.next() : null);
	}
}
