/*
 * Runs an embedded Jetty server on a daemon thread, configured from system and environment
 * properties whose names start with a key chosen by application id. Static fields are read once
 * when the class loads, so those properties must be set before first use, and setLocal must come
 * before launch. launch starts the thread. Its run builds one HTTP or HTTPS connector, sizes the
 * thread pool, mounts the static image and report directories, then adds a web application context
 * for each directory or extracted war in the webapps folder, preferring the highest-versioned
 * match from a patches folder. shutdown stops the server; getWebAppURL only builds URLs from
 * properties.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.util.JarBreaker;
import com.obvelor.util.StrUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.jar.JarInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.deploy.DeploymentManager;
import org.eclipse.jetty.server.AbstractConnector;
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
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * All state is static and shared through a single JettyThread instance.
 */
public class EmbeddedWebServer {
	
	/**
	 * Chooses the prefix for every property name below: application id 15 gives "dradis", 16 gives
	 * "broker", and any other id gives "lisa". For example, id 16 reads the port from
	 * broker.webserver.port.
	 */
	private static String getEnvKey() {
		if (Environment.getAppId() == 15) {
			return "dradis";
		} else if (Environment.getAppId() == 16) {
			return "broker";
		} else {
			return "lisa";
		}
	}

	private static Log log = LogFactory.getLog(EmbeddedWebServer.class);

	@NonNls
	private static String jetty_home = Environment.getLisaHomeFile("webserver");
	@NonNls
	private static String jetty_lib = jetty_home + File.separator + "lib";
	@NonNls
	private static String jetty_webapps = jetty_home + File.separator + StrUtil.safeString(System.getProperty(getEnvKey()+".webapps.directory"), "webapps");

	/**
	 * The access log file name comes from a localized resource pattern, filled with the temp
	 * directory path and the file separator.
	 */
	private static String jetty_log = ModuleCore.resources.get("autogen.coordinator.EmbeddedWebServer.str.4", new String[]{Environment.getTempDir().getAbsolutePath() , File.separator});

	@NonNls
	private static File jetty_work = new File(Environment.getTempDir(), "websrv."+getEnvKey());

	/**
	 * Number of days of access log files to keep, default 90.
	 */
	private static int jetty_log_retain = StrUtil.safeIntValue(System.getProperty(getEnvKey()+".webserver.accesslog.retain"), 90);
	/**
	 * Idle timeout in milliseconds for the HTTP connector, default 90000; the HTTPS connector adds
	 * 10000 to it.
	 */
	private static int jetty_socket_timeout = StrUtil.safeIntValue(System.getProperty(getEnvKey()+".webserver.socket.timeout"), 90000);

	/**
	 * Access logging is off unless this property is true; when it is off, the request log handler
	 * is still installed but has no log.
	 */
	private static boolean jetty_log_enabled = StrUtil.safeBooleanValue(System.getProperty(getEnvKey()+".webserver.accesslog.enabled"), false);

	@NonNls
	private static String jetty_log_timezone = StrUtil.safeString(System.getProperty(getEnvKey()+".webserver.accesslog.timezone"), "CST");

	@NonNls
	private static int jetty_max_threads = StrUtil.safeIntValue(System.getProperty(getEnvKey()+".webserver.max.threads"), 100);
	
	// Properties for reporting console invoking reports from the web server
    @NonNls
	public static final String LISA_REPORT_CONSOLE_BASE_URL="lisa.portal.reporting.console.base.url";
    
	@NonNls
	private static final String lisa_invoke_reports = Environment.getTempDir().getAbsolutePath() + "" + File.separator + "reports";
	/**
	 * Directory served at lisa_invoke_reports_url, by default a reports folder in the temp
	 * directory.
	 */
	private static final String lisa_invoke_reports_dir = StrUtil.safeString(Environment.getProperty("lisa.portal.invoke.server.report.directory"),lisa_invoke_reports) ;       
    @NonNls
	private static final String lisa_invoke_reports_url = StrUtil.safeString(Environment.getProperty("lisa.portal.invoke.report.url"),"/reports");
	   
    // directory and context path for static images
    @NonNls
	private static final String static_img_dir = StrUtil.safeString(Environment.getProperty("lisa.portal.static.image.directory"),(jetty_home + "" + File.separator + "img"));
    @NonNls
	private static final String static_img_context = StrUtil.safeString(Environment.getProperty("lisa.portal.static.image.context"),"/img");

	private static String PROP_SSL_KEYSTORE = getEnvKey()+".webserver.ssl.keystore.password";
	/**
	 * Each password has a plain and an _enc property name, and loadEncryptedProp receives both
	 * along with a built-in default.
	 */
	private static String PROP_SSL_KEYSTORE_ENC = getEnvKey()+".webserver.ssl.keystore.password_enc";
	private static String PROP_SSL_KEYMANAGER = getEnvKey()+".webserver.ssl.keymanager.password";
	private static String PROP_SSL_KEYMANAGER_ENC = getEnvKey()+".webserver.ssl.keymanager.password_enc";
	private static String PROP_SSL_KEYSTORE_LOC = getEnvKey()+".webserver.ssl.keystore.location";
	
	/**
	 * HTTPS replaces HTTP rather than adding to it: only one connector is created, on this same
	 * port.
	 */
	private static boolean httpsEnabled = StrUtil.safeBooleanValue( Environment.getProperty(getEnvKey()+".webserver.https.enabled"), false);
	/**
	 * Default port 1505, used for both schemes.
	 */
	private static int port = StrUtil.safeIntValue( Environment.getProperty(getEnvKey()+".webserver.port"), 1505);
	/**
	 * The keystore path defaults to webserver.ks under the {{LISA_HOME}} placeholder and is passed
	 * through parseInState with the JVM system properties.
	 */
	private static String keyStore = TestExec.parseInState(StrUtil.safeString( Environment.getProperty(PROP_SSL_KEYSTORE_LOC, "{{LISA_HOME}}/webserver.ks"),""), System.getProperties());
	private static String keyStorePassword = StrUtil.safeString( Environment.loadEncryptedProp(PROP_SSL_KEYSTORE,PROP_SSL_KEYSTORE_ENC,"changeit"),"");
	
	private static String keyManagerPassword = StrUtil.safeString( Environment.loadEncryptedProp(PROP_SSL_KEYMANAGER,PROP_SSL_KEYMANAGER_ENC,"changeit"),"");
	private static String host = Environment.getProperty(getEnvKey()+".webserver.host","0.0.0.0");

	@NonNls
	private static final String localhost = "localhost";
	/**
	 * When set through setLocal before launch, the HTTP or HTTPS connector binds to "localhost"
	 * instead of host.
	 */
	private static boolean local = false;

	/**
	 * Created at class load and never replaced; a Java Thread can be started only once, so this
	 * server can be launched once per JVM.
	 */
	private static JettyThread jettyThread = new JettyThread();

	static {
		// Runs after every static field above has been set, because static initializers run in
		// textual order, so jetty_home and jetty_work are already resolved here.
		System.setProperty("jetty.home", jetty_home);
		System.setProperty("jetty_work_path", jetty_work.getPath());
	}

	/**
	 * Daemon thread that builds and starts the Jetty server, then blocks on it. jettyServer is
	 * created inside run, so it stays null until the thread has started.
	 */
	private static class JettyThread extends Thread {
        private boolean isRunning = false;
        private Server jettyServer;

        public JettyThread() {
            setDaemon(true);
        }

        /**
         * Stops the server if run has already created it and does nothing otherwise; any exception
         * from stop is printed and swallowed.
         */
        public void shutdown() {
            try {
                if (jettyServer != null) {
                    jettyServer.stop();
                }
            }
            // Can safely ignore this, we are shutting down
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * True from just before start in run onward. It is never reset, so it stays true after a
         * failed start or a shutdown.
         */
        public boolean isRunning() {
            return isRunning;
        }

        @Override
        public void run() {
        	// The pool is passed to the Server constructor, so the later setMaxThreads call
        	// applies to the server's own pool.
        	QueuedThreadPool threadPool = new QueuedThreadPool();

        	jettyServer = new Server(threadPool);

        	// Resource caching is a static Jetty default, so it must be switched off before any
        	// context loads resources; this happens only on Windows with a 32-bit JVM.
        	if (OSUtils.isWindows() && System.getProperty("sun.arch.data.model").equals("32")) {
        		Resource.setDefaultUseCaches(false);
        		log.info("In 32 bit Windows mode, default caches disabled.");
        	}

            // Connectors must exist before getNeededThreadCount runs, because it counts their
            // acceptors and selectors.
            configureJettyConnector();

            // With the default of 100 and, say, 6 needed threads, the pool keeps 100; only a
            // configured value below the need is raised.
            threadPool.setMaxThreads(Math.max(jetty_max_threads, getNeededThreadCount()));

            log.info("The max threads in Server Connector thread pool is " + threadPool.getMaxThreads());

            RequestLogHandler requestLogHandler = new RequestLogHandler();

	    // serves the invoke reports directory
            ContextHandler lisaInvokeReportsContextHandler = new ContextHandler();
            lisaInvokeReportsContextHandler.setResourceBase(lisa_invoke_reports_dir);
            lisaInvokeReportsContextHandler.setContextPath(lisa_invoke_reports_url);
            lisaInvokeReportsContextHandler.setHandler(new ResourceHandler());	

            // need this ContextHandler for the images coming from  static images dir
            
            ContextHandler staticImgHandler = new ContextHandler();
            staticImgHandler.setResourceBase(static_img_dir);
            staticImgHandler.setContextPath(static_img_context);
            staticImgHandler.setHandler(new ResourceHandler());
	    
	    
            ContextHandlerCollection contexts = new ContextHandlerCollection();
            // The static image and report contexts are registered first, and
            // explodeWarsAddToContext then appends one context per web application to the same
            // collection.
            contexts.setHandlers(new Handler[] { staticImgHandler,lisaInvokeReportsContextHandler,requestLogHandler });

            // Also installs the annotation configuration list on jettyServer, which has to happen
            // before start.
            explodeWarsAddToContext(contexts);

            jettyServer.setHandler(contexts);

            // The deployment manager shares the same context collection and, as a server bean,
            // starts and stops together with the server.
            DeploymentManager deployer = new DeploymentManager();
            deployer.setContexts(contexts);
            jettyServer.addBean(deployer);

            // Runs after the handler is already in the collection; setting its log now still takes
            // effect because nothing has started yet.
            configureJettyRequestLog(requestLogHandler);

            try {
                // Registers a JVM shutdown hook so the server stops when the process exits.
                jettyServer.setStopAtShutdown(true);

                // Set before start so that a second launch call sees the flag even while start is
                // still running.
                isRunning = true;
                jettyServer.start();
                // join blocks this thread until the server stops, which keeps the thread alive for
                // as long as the server serves.
                jettyServer.join();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void explodeWarsAddToContext(ContextHandlerCollection contexts) {
            // A missing webapps folder ends the whole JVM with exit code -1, not just this thread.
            File webapps_folder = new File(jetty_webapps);

            // make sure the webapps folder exists...
            if (!webapps_folder.exists()) {
                System.out.println("");
                System.out.println("ERROR: web application folder not found: " + webapps_folder.getAbsolutePath());
                System.out.println("");
                System.exit(-1);
            }
            // delete previous jetty work folder
            if (!createCleanWorkDir()) {
                // A failed cleanup is only logged, and loading continues with whatever work
                // directory remains.
                log.warn("Failed to remove old Jetty 'work' directory: " + jetty_work.getAbsolutePath());
            }
            // get a list of webapps (either .war files or directories)
            System.setProperty("devtest_webapps_rootpath", jetty_webapps);
            // The listing is taken once, so a directory extracted from a war during this loop is
            // not visited again as a directory entry.
            for (File item : webapps_folder.listFiles()) {
            	String contextPath = null, resourceBasePath = null;
            	if (item.isDirectory()) {
            		contextPath = item.getName();
            		// A directory named root, in any case, maps to the empty path, which
            		// createContext turns into "/".
            		if (contextPath.equalsIgnoreCase("root")) contextPath = "";
                    // A matching entry in the patches folder, if there is one, replaces this
                    // directory as the served resource base.
                    resourceBasePath = getPatchToUse(jetty_home, item.getName(), item.getAbsolutePath());
                } else if (item.getAbsolutePath().toLowerCase().endsWith(".war")) {
                	// Strips the extension, so webapps/portal.war gives webapps/portal as both the
                	// context name and the extraction target.
                	File explodedDir = new File(item.getAbsolutePath().substring(0, item.getAbsolutePath().lastIndexOf(".")));
                    contextPath = explodedDir.getName();
                    if (contextPath.equalsIgnoreCase("root")) contextPath = "";
                    // A directory with that name that already existed is in the listing and is
                    // served by the directory branch, so the war is skipped to avoid two contexts
                    // for one path.
                    if (!explodedDir.exists()) {
                        if (extractWar(item.getAbsolutePath(), explodedDir.getAbsolutePath())) {
                            resourceBasePath = getPatchToUse(jetty_home, explodedDir.getName(), explodedDir.getAbsolutePath());
                        } else {
                        	log.info("cannot deploy " + item.getAbsolutePath() + " to "  +explodedDir.getAbsolutePath());
                        	continue; //not extracted
                        }
                    } else {
                    	log.info(item.getAbsolutePath() + " has already been deployed to "  +explodedDir.getAbsolutePath() + ", to override it move the war file to the patches directory.");
                    	continue; //already deployed
                    }
                } else {
                	//neither a directory nor a .war file
                	continue;
                }
                //the context handler is added only for a directory or an extracted war
                log.info("loading "+resourceBasePath);
                // A war that could not be extracted has already been skipped above.
                contexts.addHandler(createContext(contextPath, resourceBasePath));
            }
            // Setup annotation processing for the webapps.
            Configuration.ClassList classlist = Configuration.ClassList.setServerDefault(jettyServer);
            // Adds the JNDI environment and plus configurations after fragment processing, and
            // annotation scanning before jetty-web.xml, so web applications get annotation and
            // JNDI support; this must happen before the server starts.
            classlist.addAfter("org.eclipse.jetty.webapp.FragmentConfiguration", new String[] { "org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration" });
            classlist.addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration", new String[] { "org.eclipse.jetty.annotations.AnnotationConfiguration" });
            jettyServer.setHandler(contexts);
        }
        
        private WebAppContext createContext(String contextPath, String resourceBasePath) {
        	WebAppContext context = new WebAppContext();
        	// The descriptor is set only when WEB-INF/web.xml exists, so annotation-only
        	// applications still load.
        	if (new File(resourceBasePath + "/WEB-INF/web.xml").exists()) {
        		context.setDescriptor(resourceBasePath + "/WEB-INF/web.xml");
        	}
                // contextPath has no leading slash at this point; root was mapped to the empty
                // string, which gives "/".
                context.setContextPath("/" + contextPath);
                context.setResourceBase(resourceBasePath);
                // Only servlet API jars on the container classpath, named javax.servlet-*.jar or
                // servlet-api-*.jar, are scanned for annotations and fragments.
                context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/javax.servlet-[^/]*\\.jar$|.*/servlet-api-[^/]*\\.jar$");
            return context;
        }

        /**
         * Starts with one thread of headroom, then adds each connector's acceptors and selector
         * threads. A ServerConnector is also an AbstractConnector, so both counts apply to it: one
         * connector with 1 acceptor and 4 selectors gives 6.
         */
        private int getNeededThreadCount() {
            int needed = 1;

            for (Connector connector : jettyServer.getConnectors()) {
                if (connector instanceof AbstractConnector) {
                    needed += ((AbstractConnector) connector).getAcceptors();
                }
                if (connector instanceof ServerConnector) {
                	needed += ((ServerConnector) connector).getSelectorManager().getSelectorCount();
                }
            }

            return needed;
        }

        private void configureJettyConnector() {
            HttpConfiguration http_config = new HttpConfiguration();
            // Output buffer of 32768 bytes per response; the HTTPS configuration copies this value
            // along with the server version header setting.
            http_config.setOutputBufferSize(32768);
            http_config.setSendServerVersion(true);
            if (httpsEnabled) {
                SslContextFactory sslContextFactory = new SslContextFactory();
                sslContextFactory.setKeyStorePath(keyStore);
                sslContextFactory.setKeyStorePassword(keyStorePassword);
                sslContextFactory.setKeyManagerPassword(keyManagerPassword);
                // SSLv3 is excluded in addition to whatever the factory excludes by default.
                sslContextFactory.addExcludeProtocols("SSLv3");
                // The HTTPS configuration copies the plain one, marks requests as secure through
                // SecureRequestCustomizer and reports this port as the secure port.
                HttpConfiguration https_config = new HttpConfiguration(http_config);
                https_config.setSecureScheme("https");
                https_config.setSecurePort(port);
                https_config.addCustomizer(new SecureRequestCustomizer());
                ServerConnector https = new ServerConnector(jettyServer,
                    new SslConnectionFactory(sslContextFactory, "http/1.1"),
                    new HttpConnectionFactory(https_config));
                // setLocal(true) before launch binds to localhost; otherwise the connector binds
                // to the configured host.
                https.setHost(local? localhost: host);
                https.setPort(port);
                // With the default 90000, the HTTPS idle timeout is 100000 ms.
                https.setIdleTimeout(jetty_socket_timeout + 10000); //10 sec longer than the http timeout
                // setConnectors replaces the connector list, so only this one connector listens.
                jettyServer.setConnectors(new Connector[]{https});
            } else {
                //start HTTP
                ServerConnector http = new ServerConnector(jettyServer,
                    new HttpConnectionFactory(http_config));
                http.setHost(local? localhost: host);
                http.setPort(port);
                http.setIdleTimeout(jetty_socket_timeout);
                jettyServer.setConnectors(new Connector[]{http});
            }
        }

        private void configureJettyRequestLog(RequestLogHandler requestLogHandler) {
	    if (jetty_log_enabled) {
		// jetty_log is the file name pattern. Logs are appended in the short NCSA format, with
		// timestamps in the configured zone (default CST), and old files are kept for
		// jetty_log_retain days.
		NCSARequestLog requestLog = new NCSARequestLog(jetty_log);
		requestLog.setRetainDays(jetty_log_retain);
		requestLog.setAppend(true);
		requestLog.setExtended(false);
		requestLog.setLogTimeZone(jetty_log_timezone);
		requestLogHandler.setRequestLog(requestLog);
	    }
        }

        /**
         * Returns the path to serve for a web application: the highest-versioned entry in
         * <webServerDirectory>/patches whose name starts with prefix, ignoring case, or
         * defaultDirectory when there is none. A patch war is extracted next to itself on first
         * use; if extraction fails, defaultDirectory is used.
         */
        public String getPatchToUse(String webServerDirectory, final String prefix, String defaultDirectory) {
        	//apply any "patches" that may have been added to the webserver's patches directory
        	File webServerDir = new File(webServerDirectory);
        	File patchesDir = new File(webServerDir, "patches");
        	File defaultDir = new File(defaultDirectory);
        	File useThisDir = defaultDir;

        	if (patchesDir.exists()) {
        		File[] dirList = patchesDir.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						// prefix is lowercased too, so a prefix with capital letters still matches
						// here.
						return name.toLowerCase().startsWith(prefix.toLowerCase());
					}
				});

        		//find the greatest version file or directory that matches 'file'.war or 'file'/
        		if (dirList.length > 0) {
        			// Each inner pass keeps a running maximum starting from the first entry. An
        			// entry replaces it only when compareVersion reports it strictly newer, so on
        			// a tie the earlier entry stays.
        			File highestVersion = dirList[0]; //just do something to get going
        			//now loop through each file or directory to find one greater than highestVersion.  If equal, just take the first.
        			for (File file : dirList) {
        				//get the highest version at this point in the loop
        				for (int i = 1; i < dirList.length; i++) {
        					if (compareVersion(highestVersion.getName(), dirList[i].getName(), prefix) == 1) {
        						highestVersion = dirList[i];
        					}
        				}
        			}

        			if (highestVersion.exists() && highestVersion.isFile() && highestVersion.getName().toLowerCase().endsWith(".war")) {
        				File explodedDir = new File(highestVersion.getAbsolutePath().substring(0, highestVersion.getAbsolutePath().lastIndexOf(".")));
        				//explode if this is a new .war file
        				if (!explodedDir.exists()) {
        					if (extractWar(highestVersion.getAbsolutePath(), explodedDir.getAbsolutePath())) {
        						//use the exploded file
        						useThisDir = explodedDir;
        					} else {
        						log.error("Could not extract war file " + highestVersion.getAbsolutePath() + " to " + explodedDir.getAbsolutePath());
        					}
        				} else {
        					//use the exploded file
        					useThisDir = explodedDir;
        				}
        				log.info("found patch " + useThisDir.getAbsolutePath());
        			} else if (highestVersion.exists() && highestVersion.isDirectory()) {
        				// A patch directory is served directly; any other kind of entry leaves the
        				// default in place.
        				useThisDir = highestVersion;
        			}
        		}
        	}

        	return useThisDir.getAbsolutePath();
        }

        /**
         * Returns 1 when b is newer than a, -1 when older, and 0 when equal. Example:
         * "app-1.10.war" against "app-1.9.war" compares 1 to 1, then 10 to 9, and gives -1.
         * Missing parts count as 0. A non-numeric part also counts as 0.
         */
        private int compareVersion(String a, String b, String prefix) {
        	int versionLength = 0;

        	//massage 'a' & 'b' into comparable strings
        	a = a.replaceFirst("(?i)" + prefix + "-", "").replace(".war", "");
        	// The prefix and the hyphen after it are removed ignoring case, but ".war" is removed
        	// only in lower case; with prefix "app", "App-2.1.war" becomes "2.1".
        	b = b.replaceFirst("(?i)" + prefix + "-", "").replace(".war", "");

        	//split off anything coming after underscore or hyphen (ignore these values)
        	if (a.indexOf("_") > 0) a = a.substring(0, a.indexOf("_"));
        	// Text from the first underscore or hyphen onward is dropped, but only when that
        	// character is not at the start: "2.1_hotfix" becomes "2.1".
        	if (a.indexOf("-") > 0) a = a.substring(0, a.indexOf("-"));
        	if (b.indexOf("_") > 0) b = b.substring(0, b.indexOf("_"));
        	if (b.indexOf("-") > 0) b = b.substring(0, b.indexOf("-"));

        	//split by period
        	String[] partsA = a.split("\\.");
        	String[] partsB = b.split("\\.");

        	//compare each part
        	versionLength = partsA.length > partsB.length? partsA.length: partsB.length;
        	// Parts are compared left to right and the first difference decides. For example, "2"
        	// against "2.0.1" compares 2 to 2, 0 to 0, then 0 to 1, and returns 1.
        	for (int i = 0; i < versionLength; i++) {
        		int valueA = partsA.length > i? StrUtil.safeIntValue(partsA[i], 0): 0;
        		int valueB = partsB.length > i? StrUtil.safeIntValue(partsB[i], 0): 0;
        		// The arguments are reversed so that a larger value in b gives 1, which
        		// getPatchToUse reads as b being newer.
        		int cmp = Integer.compare(valueB, valueA);
        		if (cmp != 0) return cmp;
        	}

        	return 0; //they match
        }

        /**
         *
         * @param warFileName name of the war file
         * @param resourceBasePath path to the dir where the war is to be extracted
         * @return true if the war was extracted
         */
        private boolean extractWar(String warFileName, String resourceBasePath) {
            // The stream is closed here, on success and on failure.
            try (JarInputStream jarIn = new JarInputStream(new FileInputStream(warFileName))) {
                // Any I/O failure, including a missing war file, is printed and turned into a
                // false return.
                JarBreaker.extractEntries(jarIn, resourceBasePath);
                log.info("extracted .war: '" + warFileName + "' to " + resourceBasePath);
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

	public static void setLocal (boolean local) {
		EmbeddedWebServer.local = local;
	}

	/**
	 *
	 * @return true if the web server thread was started
	 */
	public static boolean launch() {
		// The flag is set inside run, so it only reflects a launch whose thread has already
		// reached start.
		if (jettyThread.isRunning()) {
			log.warn("It appears our web server is already running");
			return false;
		}

		log.info("Starting embedded webserver...");
		System.out.println(ModuleLegacy.resources.get("treg.webserverwaitMsg", new String[0]));
		// The daemon thread does not keep the JVM alive, so callers such as main must block on
		// their own.
		jettyThread.start();

		// Jetty starts asynchronously, so the port may not be open yet when this returns.
		return true;
	}

	private static boolean createCleanWorkDir() {
		boolean success = false;

		if (jetty_work.exists()) {
			// After the first attempt there are up to 10 retries, one second apart, so cleanup can
			// take about ten seconds before giving up.
			int retry = 10;
			success = deleteDir(jetty_work);
			while (retry-- > 0 && success == false) {
				log.warn("Failed to delete old jetty work directory. " + jetty_work);
				// give Jetty a second to release file system references
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// Just means that we slept for less than a second.
				}
				success = deleteDir(jetty_work);
			}
		}

		// Also reached after a failed delete; in that case the directory still exists, no mkdir is
		// tried and false is returned.
		if (!jetty_work.exists()) {
			try {
				// When the directory did not exist to begin with, the result is whatever mkdir
				// returns.
				success = jetty_work.mkdir();
			} catch (Exception e) {
				log.error("Unable to create the " + jetty_work +
						" dir for embedded server.  This may not be critical, but makes it easier to configure. ", e);
			}
		}

		return success;
	}

	/**
	 * Deletes depth first and stops at the first child that cannot be removed, leaving the rest in
	 * place; a plain file is deleted directly.
	 */
	private static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i=0; i<children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		return dir.delete();
	}

	public static void shutdown() {
		if (jettyThread == null) {
			log.info("Web server is not running so attempt to shut down ignored.");
			return;
		}

		// Delegates to the thread, which does nothing if run has not yet created the server.
		jettyThread.shutdown();
	}

    /*
     Launches the web server and waits for input on stdin.
     */

	public static void main(String[] args) throws Throwable {
		// launch returns at once and leaves only a daemon thread, so reading one byte from stdin
		// keeps the process alive; any input or end of stream ends main.
		launch();
		System.in.read();
	}

	/**
	 * Builds the URL for the web application location named by the given
	 * property.
	 *
	 * @param property name of the property holding the URL path
	 * @return the full URL
	 * @throws Exception
	 */
	public static String getWebAppURL(String property) throws Exception{
		String preFix = Environment.getProperty("lisa.portal.url.prefix","http://");
		String port = com.obvelor.lisa.test.Environment.getProperty("lisa.webserver.port");
		String baseUrl = Environment.getProperty(property);
		String host;
		// && binds tighter than ||, so the portal branch is taken when the property is unset and
		// is the homepage path, or when its value starts with the portal base path.
		if (baseUrl == null && property.equals("devtest.portal.homepage.url.path") ||
		   (baseUrl != null && baseUrl.startsWith(Environment.getProperty("devtest.portal.base.url.path","/devtest/#/main")))) {
			if (baseUrl == null)
				baseUrl = "/devtest/#/main/dashboard";
			host = Environment.getPortalHostname();
			port = Environment.getProperty("devtest.port","1507");
		} else {
			if (baseUrl == null && property.equals(LISA_REPORT_CONSOLE_BASE_URL))
				baseUrl =  "/index.html?lisaPortal=reporting";
			host = Environment.getTestRegistry().getServiceName().getHost();
			port = Environment.getProperty("lisa.webserver.port","1505");
		}

		StringBuilder buffer = new StringBuilder(80);
		buffer.append(preFix);
		buffer.append(host);
		// An empty port leaves out the colon as well, giving prefix, host and path only.
		if (!StrUtil.isEmpty(port)) {
			buffer.append(":");
			buffer.append(port);
		}
		if (!StrUtil.isEmpty(baseUrl))
			buffer.append(baseUrl);
		return buffer.toString();
	}
}
