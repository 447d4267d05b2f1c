package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.HotDeployClassLoader;
import com.obvelor.util.JarBreaker;
import com.obvelor.util.StrUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.jar.JarInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.deploy.DeploymentManager;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/**
 * Embedded Jetty web server.
 * 
 */
public class EmbeddedWebServer {

	private static Log log = LogFactory.getLog(EmbeddedWebServer.class);

	@NonNls
	private static String jetty_home = Environment.getLisaHomeFile("webserver");

	@NonNls
	private static String jetty_lib = jetty_home + File.separator + "lib";

	@NonNls
	private static String jetty_lib_ext = jetty_lib + File.separator + "ext";

	@NonNls
	private static String jetty_webapps = StrUtil.safeString(
	        System.getProperty("lisa.webapps.directory"),	// make the webapps directory configurable
	        jetty_home + "/webapps");						// webapps at the location of jetty app server

	
    /**
     * Resource template filled with the temp dir path and the file separator.
     */
    private static String jetty_log = ModuleCore.resources.get("autogen.coordinator.EmbeddedWebServer.str.4", new String[] { Environment.getTempDir().getAbsolutePath(), File.separator });

	@NonNls
	private static File jetty_work = new File(Environment.getTempDir(), "websrv"); // work directory in the system temp dir

	private static int jetty_log_retain = StrUtil.safeIntValue(System.getProperty("lisa.webserver.accesslog.retain"), 90);
	
	private static int jetty_socket_timeout = StrUtil.safeIntValue(System.getProperty("lisa.webserver.socket.timeout"), 90000);
	
	/**
	 * If false then the webserver does not write an access log
	 */
	private static boolean jetty_log_enabled = StrUtil.safeBooleanValue(System.getProperty("lisa.webserver.accesslog.enabled"),
			false);

	@NonNls
	private static String jetty_log_timezone = StrUtil.safeString(
			System.getProperty("lisa.webserver.accesslog.timezone"),
			"CST");
	
	/**
	 * Number of threads for Jetty to use when handling requests
	 */
	@NonNls
	private static int jetty_max_threads = StrUtil.safeIntValue(System.getProperty("lisa.webserver.max.threads"), 100);

    @NonNls
    private static final String lisa_invoke_reports = "" + Environment.getTempDir().getAbsolutePath() + "" + File.separator + "reports";
	private static final String lisa_invoke_reports_dir = StrUtil.safeString(Environment.getProperty(
					"lisa.portal.invoke.server.report.directory"), lisa_invoke_reports);
	@NonNls
	private static final String lisa_invoke_reports_url = 
				StrUtil.safeString(Environment.getProperty("lisa.portal.invoke.report.url"), "/reports");
	
	/*
	 * Static images directory and context path are configurable
	 */
	@NonNls
	private static final String static_img_dir = 
				StrUtil.safeString(Environment.getProperty("lisa.portal.static.image.directory"), jetty_home + "" + File.separator + "img");
	@NonNls
	private static final String static_img_context = 
			StrUtil.safeString(Environment.getProperty("lisa.portal.static.image.context"), "/img");

	private static String PROP_SSL_KEYSTORE = "lisa.webserver.ssl.keystore.password";
	private static String PROP_SSL_KEYSTORE_ENC = "lisa.webserver.ssl.keystore.password_enc";

	private static String PROP_SSL_KEYMANAGER = "lisa.webserver.ssl.keymanager.password";
	private static String PROP_SSL_KEYMANAGER_ENC = "lisa.webserver.ssl.keymanager.password_enc";

	// SSL parms
	private static boolean httpsEnabled = StrUtil.safeBooleanValue(Environment
			.getProperty("lisa.webserver.https.enabled"), false);

	private static int port = StrUtil.safeIntValue(Environment
			.getProperty("lisa.webserver.port"), 1505);

	// this is the path to the keystore file
	private static String keyStore = TestExec.parseInState(StrUtil
	        .safeString(Environment.getProperty("lisa.webserver.ssl.keystore.location"), ""),
	        System.getProperties());

	private static String keyStorePassword = StrUtil.safeString(Environment
			.loadEncryptedProp(PROP_SSL_KEYSTORE, PROP_SSL_KEYSTORE_ENC), "");

	private static String keyManagerPassword = StrUtil.safeString(Environment
			.loadEncryptedProp(PROP_SSL_KEYMANAGER, PROP_SSL_KEYMANAGER_ENC), "");

	// this determines where the web server will listen for requests
	// 0.0.0.0 means all interfaces, for example external and localhost would
	// be on each interface in the same host.
	// Local host only would be set as lisa.webserver.host=127.0.0.1
	private static String host = Environment.getProperty("lisa.webserver.host", "0.0.0.0");

	@NonNls
	private static final String localhost = "localhost";

	private static boolean local = false;

	private static JettyThread jettyThread;
	static {
		// set up the hot deploy class loader so we can place new plugin code in
		// a configured lib/ext directory
		HotDeployClassLoader cl = AccessController.doPrivileged(
			    new PrivilegedAction<HotDeployClassLoader>() {
			        public HotDeployClassLoader run() {
						// Plugin classes in lib/ext are loaded through this loader, which becomes
						// the Jetty thread's context class loader.
						return new HotDeployClassLoader(EmbeddedWebServer.class.getClassLoader(), jetty_lib_ext);
			        }
				});

		// Wrap in a thread so we can resume processing early. 
		jettyThread = new JettyThread(cl);

		// This has to happen before we launch the thread since we use it for initialization.
		System.setProperty("jetty.home", jetty_home);
		System.setProperty("jetty_work_path", jetty_work.getPath());
	}

	// Jetty server runs in its own thread so that startup can resume
	private static class JettyThread extends Thread {
		/**
		 * Set just before start() in run(), so launch() treats the server as running even if
		 * start() then throws; a second launch() is refused and the thread object cannot be
		 * started twice anyway.
		 */
		private boolean isRunning = false;

		private Server jettyServer;

		public JettyThread(ClassLoader cl) {
			super();
			// Daemon so the JVM can exit without an explicit shutdown(); setStopAtShutdown in
			// run() still stops Jetty on exit.
			this.setDaemon(true);
			this.setContextClassLoader(cl);
		}

		/** 
		 * Shutdown web server. 
		 */
		public void shutdown() {
			try {
				if (jettyServer != null) {
					jettyServer.stop();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
		
		/**
		 * It helps to know that the web server is actually running when someone is trying to access it.
		 * @return true if the web server thread is running, else false.
		 */
		public boolean isRunning() {
			return this.isRunning;
		}

		/**
		 * Start the Jetty server. Dispatched from the launch() method of the EmbeddedWebServer.
		 */
		@Override
		public void run() {
			QueuedThreadPool threadPool = new QueuedThreadPool();
			threadPool.setMaxThreads(jetty_max_threads);
			jettyServer = new Server(threadPool);

			// Must run after the Server is built, because the connectors are created against
			// jettyServer.
			configureJettyConnector();

			RequestLogHandler requestLogHandler = new RequestLogHandler();

			ContextHandler lisaInvokeReportsContextHandler = new ContextHandler();
			lisaInvokeReportsContextHandler.setResourceBase(lisa_invoke_reports_dir);
			lisaInvokeReportsContextHandler.setContextPath(lisa_invoke_reports_url);
			lisaInvokeReportsContextHandler.setHandler(new ResourceHandler());
			
			ContextHandler staticImgHandler = new ContextHandler();
			staticImgHandler.setResourceBase(static_img_dir);
			staticImgHandler.setContextPath(static_img_context);
			staticImgHandler.setHandler(new ResourceHandler());

			ContextHandlerCollection contexts = new ContextHandlerCollection();
			// The request log handler sits in the same collection as the contexts and gets its log
			// only later from configureJettyRequestLog, and only when the access log is enabled.
			contexts.setHandlers(new Handler[] { staticImgHandler, lisaInvokeReportsContextHandler, requestLogHandler });
			explodeWarsAddToContext(contexts);
			jettyServer.setHandler(contexts);
			
			// Set the deployment manager
			DeploymentManager deployer = new DeploymentManager();
			deployer.setContexts(contexts);
			jettyServer.addBean(deployer);

			configureJettyRequestLog(requestLogHandler);
			try {
				jettyServer.setStopAtShutdown(true);
				isRunning = true;
				jettyServer.start();
				jettyServer.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Deploys the WAR files and directories located in the webapps directory.
		 * WAR files are extracted into the work directory; for each entry a web app
		 * context is built and added to the given collection.
		 * 
		 * @param contexts
		 */
		private void explodeWarsAddToContext(ContextHandlerCollection contexts) {
			File webapps_folder = new File(jetty_webapps);
	        // listFiles() returns null when the webapps directory is missing or unreadable; then
	        // no web apps are deployed and the other handlers are still set.
	        File[] items = webapps_folder.listFiles();
	        if (items == null) {
	        	log.warn("Unable to list webapps directory: " + webapps_folder.getAbsolutePath());
	        	items = new File[0];
	        }
	        for (File item : items) {
	        	String contextPath = null;
	        	String resourceBasePath = null;
                if (item.getPath().toLowerCase().endsWith(".war")) {
	        		try {
	        			// Write the WEB-INF directory
						String fileName = item.getName();
						// The context path is the file name minus its last extension, e.g.
						// "portal.war" gives "portal" and is extracted under the work dir at
						// "portal".
						contextPath = fileName.substring(0, fileName.lastIndexOf('.'));
						resourceBasePath = jetty_work.getPath() + "/" + contextPath;
						// "ROOT.war" (any case) maps to the empty path, so the context path set
						// below becomes "/".
						if (contextPath.equalsIgnoreCase("root")) {
							contextPath =""; //so it works with localhost:1505/ and not ...../root
						}
		        		JarInputStream jarIn = new JarInputStream(new FileInputStream(item.getPath()));
	        			JarBreaker.extractEntries(jarIn, resourceBasePath);
	        			log.info("extracted WAR: " + item.getPath());
	        		} catch (FileNotFoundException e) {
	        			e.printStackTrace();
	        			continue;
	        		} catch (IOException e) {
	        			e.printStackTrace();
	        			continue;
	        		}
                } else if (item.isDirectory()) {
                //support "exploded warfile" as well; just create the context, but skip JarBreaker
                	String folderName = item.getName();
                	File contextDir = new File(jetty_work.getPath() + "/" + folderName);
                	// mkdir() fails if the directory already exists, so a folder with the same
                	// name as an extracted WAR only logs an error here.
                	if (!contextDir.mkdir()) {
                		log.error("Failed to create directory: " + contextDir);
                	}
                	contextPath = folderName;
                	// The context resource base is the folder in webapps itself, since nothing is
                	// copied across.
                	resourceBasePath = item.getPath();
                } else {
                	continue;
                }
                
                //Common context setup regardless of packaging
                WebAppContext context = new WebAppContext();
                context.setDescriptor(resourceBasePath + "/WEB-INF/web.xml");
                context.setContextPath( "/" + contextPath);
                context.setResourceBase(resourceBasePath);
                // This replaces Jetty's default configuration list for each web app, adding
                // annotation, JNDI and environment processing; each class must be on the hot
                // deploy class loader path.
                context.setConfigurations(new Configuration[]{
                              new AnnotationConfiguration(),
                              new WebXmlConfiguration(),
                              new WebInfConfiguration(),
                              new PlusConfiguration(),
                              new MetaInfConfiguration(),
                              new FragmentConfiguration(),
                              new EnvConfiguration()
                              });
                contexts.addHandler(context);
	        }
	        // Also set by run() after this returns; the second call uses the same collection, so
	        // the result is unchanged.
	        jettyServer.setHandler(contexts);
		}

		private void configureJettyConnector() {
			HttpConfiguration http_config = new HttpConfiguration();
			http_config.setOutputBufferSize(32768);
			http_config.setSendServerVersion(true);
			
			if (httpsEnabled) {
		        SslContextFactory sslContextFactory = new SslContextFactory();
		        sslContextFactory.setKeyStorePath(keyStore);
		        sslContextFactory.setKeyStorePassword(keyStorePassword);
		        sslContextFactory.setKeyManagerPassword(keyManagerPassword);
		        
				HttpConfiguration https_config = new HttpConfiguration(http_config);
				https_config.setSecureScheme("https");
				// HTTPS replaces plain HTTP on the same port; only one connector is ever
				// installed.
				https_config.setSecurePort(port);
				https_config.addCustomizer(new SecureRequestCustomizer());
		        // The host honours both setLocal() and lisa.webserver.host, as for plain HTTP.
		        ServerConnector https = new ServerConnector(jettyServer,
		                new ConnectionFactory[] { new SslConnectionFactory(sslContextFactory,"http/1.1"),
		                new HttpConnectionFactory(https_config) });
		        https.setHost(local?localhost:host);
		        https.setPort(port);
		        // HTTPS idle timeout is the socket timeout plus 10 seconds, e.g. the 90000 ms
		        // default gives 100000 ms.
		        https.setIdleTimeout(jetty_socket_timeout + 10000);
		        jettyServer.setConnectors(new Connector[] {https});							
			} else {
				ServerConnector http = new ServerConnector(jettyServer, new ConnectionFactory[] { new HttpConnectionFactory(http_config) });
				// setLocal(true) must be called before launch() to take effect, since this is read
				// only when the thread runs.
				http.setHost(local?localhost:host);
				http.setPort(port);
				http.setIdleTimeout(jetty_socket_timeout);
				jettyServer.setConnectors(new Connector[] {http});
			}
		}

		private void configureJettyRequestLog(RequestLogHandler requestLogHandler) {
			if (jetty_log_enabled) {
				// jetty_log is a resource template filled with the temp dir and file separator, so
				// the access log lands under the temp directory.
				NCSARequestLog requestLog = new NCSARequestLog(jetty_log);
				requestLog.setRetainDays(jetty_log_retain);
				requestLog.setAppend(true);
				requestLog.setExtended(false);
				requestLog.setLogTimeZone(jetty_log_timezone);
				requestLogHandler.setRequestLog(requestLog);
			}
		}

	}

	/**
	 * @param local a boolean indicating localhost or server bind
	 */
	public static void setLocal(boolean local) {
		EmbeddedWebServer.local = local;
	}

	/**
	 * launches web server
	 * 
	 * @return true if started, false if not
	 */
	public static boolean launch() {
		// True once the Jetty thread has begun starting, not only after Jetty reports it started.
		if (jettyThread.isRunning()) {
			log.warn("It appears our web server is already running");
			return false;
		}

		// Delete the old work area and re-create it.
		if (!createCleanWorkDir()) {
			log.warn("Failed to remove old Jetty 'work' directory: " + jetty_work.getAbsolutePath());
		}
		
		log.info("Starting embedded webserver...");
		System.out.println(ModuleLegacy.resources.get("treg.webserverwaitMsg", new String[0]));
		jettyThread.start();

		return true;
	}
	
	/**
	 * Removes the old jetty work directory and re-creates it.
	 * 
	 * Return true if a fresh jetty work directory was created, else false.
	 */
	private static boolean createCleanWorkDir() {
		boolean success = false;
		if (jetty_work.exists()) {
			// Up to 11 delete attempts one second apart, so a locked work directory can delay
			// launch by about 10 seconds.
			int retry = 10;
			success = deleteDir(jetty_work);
			while (retry-- > 0 && ! success) {
				log.warn("Failed to delete old jetty work directory. " + jetty_work);
				// The Jetty thread might still have the old files locked and can clear before the next
				// instance if we wait briefly.
				try { Thread.sleep(1000); } catch (InterruptedException ex) {}
				success = deleteDir(jetty_work);
			}
		}
		// A directory that could not be deleted still exists, so false is returned and the stale
		// contents stay in place.
		if (! jetty_work.exists()) {
			try {
				// A failed mkdir() only returns false; the catch covers a SecurityException from
				// the file system check.
				success = jetty_work.mkdir();
			} catch (Exception e) {
				log.error("Unable to create the " + jetty_work
						+ " dir for embedded server.  This may not be critical, but makes it easier to configure. ", e);
			}
		}
		return success;
	}
	
	/**
	 * Deletes all files and subdirectories under dir.
	 * Returns true if all deletions were successful.
	 * If a deletion fails, the method stops attempting to delete and returns false.
	 */
	private static boolean deleteDir(File dir) {
	    // Stops at the first failure, so a partial delete can leave some files removed and others
	    // kept.
	    if (dir.isDirectory()) {
	        String[] children = dir.list();
	        // list() returns null on an I/O error, which would throw here.
	        for (int i=0; i<children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }
	    // The directory is now empty so delete it
	    return dir.delete();
	}

	/**
	 * This needs to be called when the system is shutting down so that web
	 * server connections and threads can be closed.
	 */
	public static void shutdown() {
		// jettyThread is set in the static initializer, so this is never null once the class has
		// loaded; shutdown before launch does nothing because jettyServer is still null.
		if (jettyThread == null) {
			log.info("Web server is not running so attempt to shut down ignored.");
			return;
		}
		jettyThread.shutdown();
		
	}

	/**
	 * Launches the web server and waits for console input.
	 * 
	 * @throws Throwable
	 *             any exception that occurs
	 */
	public static void main(String[] args) throws Throwable {
		launch();
		// Blocks on console input; the daemon Jetty thread keeps serving until main returns.
		System.in.read();
	}

	public static String getWebAppURL(String property) throws Exception {
		TestRegistry tr = Environment.getTestRegistry();
		String host = tr.getServiceName().getHost();
		String preFix = Environment.getProperty("lisa.portal.url.prefix");
		String port = Environment.getProperty("lisa.webserver.port");
		String baseUrl = Environment.getProperty(property);
		StringBuilder buffer = new StringBuilder(80);
		// A missing prefix or property is appended as the text "null".
		buffer.append(preFix);
		buffer.append(host);
		if (!StrUtil.isEmpty(port)) {
			buffer.append(":");
			buffer.append(port);
		}
		buffer.append(baseUrl);
		return buffer.toString();
	}
}
