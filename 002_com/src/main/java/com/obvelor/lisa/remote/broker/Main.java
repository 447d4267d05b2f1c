package com.obvelor.lisa.remote.broker;

import com.ca.ad.common.solr.LisaEmbeddedSolrServer;
import com.obvelor.lisa.coordinator.EmbeddedWebServer;
import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.AgentSM;
import com.obvelor.lisa.remote.AgentVersion;
import com.obvelor.lisa.remote.BrokerMarker;
import com.obvelor.lisa.remote.broker.resources.BrokerModule;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.persist.PersistManager;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.transactions.Desensitizer;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.FileUtils;
import com.obvelor.lisa.remote.utils.LisaUtils;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.VersionUtils;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.SiteProperties;
import com.obvelor.lisa.utils.db.ConnectionPoolManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import javax.sql.DataSource;

/**
 * Provides the entry point for launching a <i>Pathfinder</i> Broker.
 * @see BrokerMarker
 */
public class Main {
  
  private static final String BROKER_POOL    = "broker";
  private static final String DEFAULT_PROTOCOL = "tcp";
  private static final String DEFAULT_HOST     = "0.0.0.0";
  private static final String DEFAULT_PORT     = "2009";
  private static final String APP_NAME_BROKER = "Pathfinder Broker";
  private static boolean needshutdown = false;
  
  /**
   * Launch a <i>Pathfinder</i> Broker
   * @param args The command line arguments
   */
  public static void main(String[] args) throws InterruptedException
  {
    Main main = new Main();
    if (main.parseCommandLine(args)) {
      // Must run before Environment is built, so site and local values are already system
      // properties.
      mergeProperties();   // so site and local properties will be picked up
      new Environment(APP_NAME_BROKER, 16);
      Environment.getTempDir();   // init the tmpdir
      main.startBroker();
      // Only reached after startBroker returns, and only if the web server was launched.
      if(needshutdown) {
    	  EmbeddedWebServer.shutdown();
      }
    }
  }

  /**
   * User-specified settings from the command line.
   */
  private boolean m_standalone = false;
  private String m_protocol = null;
  private String m_host = null;
  private String m_port = null;

  // What to do with transaction data
  private String m_sink = null;

  // The desensitizer for phi
  private Desensitizer m_desensitizer = new DesensitizerImpl();

  /**
   * Parse the command line arguments
   *
   * @param args
   * @return true if the broker should be started
   */
  private boolean parseCommandLine(String[] args)
  {
    try {
      List<String> argList = Arrays.asList(args);
      // Reversed so that pop() returns the arguments in their given order.
      Collections.reverse(argList);

      Stack<String> argz = new Stack<String>();
      argz.addAll(argList);

      while (!argz.isEmpty()) {
        String arg = argz.pop();
        if (isArg(arg, "--ssl")) {
          m_protocol = "ssl";
        } else if (isArg(arg, "-h", "--host")) {
          // A value option given last makes pop() throw; the catch then prints usage and returns
          // false.
          m_host = argz.pop();
        } else if (isArg(arg, "-p", "--port")) {
          m_port = argz.pop();
        } else if (isArg(arg, "--sink")) {
          m_sink = argz.pop();
        } else if (isArg(arg, "-s", "--standalone")) {
          m_standalone = true;
        } else if (isArg(arg, "-v", "--version")) {
          // Version and unknown options return false, so the broker does not start.
          return printVersion();
        } else {
          // Not a valid command-line argument
          return printUsage();
        }
      }
    } catch (Throwable t) {
      printUsage();
      return false;
    }
    return true;
  }

  /**
   * Start an embedded Pathfinder broker with the user-specified settings
   */
  private synchronized void startBroker() throws InterruptedException
  {
    // Pull our configuration settings from the command line, system properties,
    // and site/local properties as appropriate.
    JMSConnectionConstants.setBrokerProcess();
    // Set logging configuration
    if (Rules.agent_log_name.get() == null) {
      String pid = "";
      // The pid suffix keeps log files of separate broker processes apart.
      if (VersionUtils.getMinorVersion() > 4) {	  
        Agent a = Agent.getInstance();
        pid = "_" + a.getVMPid();
      }
      Rules.agent_log_name.set("devtest_" + BROKER_POOL + pid + ".log");
    }
    // Point logging at the tmp directory
    String logPath = System.getProperty("lisa.tmpdir", FileUtils.getAgentDir());
    // The tmpdir property may hold a {{LISA_HOME}} placeholder that has to be expanded first.
    logPath = logPath.replace("{{LISA_HOME}}", LisaUtils.getLisaHome().getAbsolutePath());
    Rules.agent_log.set(logPath);

    // Provide the data source to Pathfinder classes that will use it
    DataSource ds = ConnectionPoolManager.getInstance().getBrokerDataSource();
    String[] dbinfo = ConnectionPoolManager.getInstance().getDbConnectInfo(BROKER_POOL);
    BrokerMarker.setDataSource(ds,dbinfo);
    AgentInfo2.setInBrokerProcess();
    // Set before the broker starts, so every frame is desensitized from the first one.
    TransactionFrame.setDesensitizer(m_desensitizer);

    // Obtain the db connection info from the command line or the properties file
    if (!m_standalone && m_sink == null) {
    	
      String driver = LisaUtils.getDBPoolProperty(BROKER_POOL, "driverClass", null);
      String dbUrl = LisaUtils.getDBPoolProperty(BROKER_POOL, "url", null);
      String user = LisaUtils.getDBPoolProperty(BROKER_POOL, "user", null);
      String password = LisaUtils.getDBPoolProperty(BROKER_POOL, "password_enc", null);

      // Properly handle null values in any of the fields, and don't spill secrets
      // into the log statements.
      try {
        // All four pool values are needed; if any is missing the sink stays null unless the
        // property below supplies it.
        if (driver != null && dbUrl != null && user != null && password != null) {
          // The decrypted password sits only in m_sink; it is never logged here.
          m_sink = driver + "::" + dbUrl + "::" + user + "::" + AgentSM.lisaDecrypt(password);
        }
      } catch (Throwable t) {
        Log.getLogger().error(BrokerModule.get("PathfinderBroker.failed.db.sink"), t);
      }

      // Allow site and local properties to override settings in the pool
      m_sink = LisaUtils.getProperty("lisa.pathfinder.broker.db", m_sink);
    }

    // Grab each of the other command line args or constant value if no
    // value was found on the command line
    m_protocol = getSetting(m_protocol, "lisa.net.default.protocol", DEFAULT_PROTOCOL);
    m_host = getSetting(m_host, "lisa.pathfinder.broker.host", DEFAULT_HOST);
    m_port = getSetting(m_port, "lisa.pathfinder.broker.port", DEFAULT_PORT);

    // Start the broker
    String url = m_protocol + "://" + m_host + ":" + m_port;
    Log.getLogger().info(BrokerModule.get("PathfinderBroker.starting",url));

    try {
      BrokerMarker.startBroker(url, m_sink);

      // Gives the broker ten seconds to come up before the persistence connection is asked for.
      Thread.sleep(10000);
      PersistManager.getSafeConnection();
      // A Solr or web server failure is printed and does not stop the broker.
      try {
          LisaEmbeddedSolrServer lesvr = new LisaEmbeddedSolrServer();

          EmbeddedWebServer.launch();
          needshutdown = true;

      } catch (Exception ex) {
    	  System.out.println("Error: " + ex.getMessage());          	  
      }    

      // Now that everything is configured and started, wait.
      wait();
    } catch (Throwable t) {
      Log.getLogger().error(BrokerModule.get("PathfinderBroker.failed.start"), t);
    }
  }

  /**
   * Print usage information, equivalent to a help-like command line argument.
   * @return false
   */
  private boolean printUsage()
  {
    System.out.println(BrokerModule.get("PathfinderBroker.help.1"));
    System.out.println("\t" + BrokerModule.get("PathfinderBroker.help.2"));
    System.out.println("\t" + BrokerModule.get("PathfinderBroker.help.3"));
    System.out.println("\t" + BrokerModule.get("PathfinderBroker.help.4", DEFAULT_PROTOCOL));
    System.out.println("\t" + BrokerModule.get("PathfinderBroker.help.5", DEFAULT_HOST));
    System.out.println("\t" + BrokerModule.get("PathfinderBroker.help.6", DEFAULT_PORT));
    System.out.println("\t" + BrokerModule.get("PathfinderBroker.help.7"));
    System.out.println("\t" + BrokerModule.get("PathfinderBroker.help.8"));
    System.out.println(BrokerModule.get("PathfinderBroker.help.see.doc", getDocURL()));
    return false;
  }

  /**
   * Print version information, equivalent to a version-like command line argument.
   * @return false
   */
  private static boolean printVersion()
  {
    // The bracketed build string is fixed and separate from the agent version.
    System.out.println(BrokerModule.get("PathfinderBroker.version", AgentVersion.getAgentVersion())
        + " [" + "5.3.1.2" + "]");
    return false;
  }

  /**
   * Helper method used to hold the value of a command-line setting, or the system default value for it
   * @param current
   * @param key    key used for system propertie lookup
   * @param defaultValue the default value for the particular property
   * @return the relevant setting
   */
  private String getSetting(String current, String key, String defaultValue)
  {
    // Order of precedence is command line, then property (skipped when standalone), then the
    // default.
    String result = current;
    if (current == null) {
      result = defaultValue;
      if (!m_standalone) {
        result = LisaUtils.getProperty(key, defaultValue);
      }
    }
    return result;
  }

  /**
   * Helper method to translate a command line long-option and short-option into an arg
   * @param arg the argument to test
   * @param matches the various matches to compare the param to
   * @return true if arg matches one of the given options
   */
  private boolean isArg(String arg, String ... matches)
  {
    for (String matchArg : matches) {
	  if (arg.equals(matchArg)) {
	    return true;
      }
	}
    return false;
  }

 /**
   * Build the documentation URL for this agent version.
   * @return the documentation URL
   */
  private String getDocURL() {
      String urlFormat =
          "https://docs.vendor.example/docs/%s/Guide%%20%s%%20%s-ENU/Bookshelf.html";

      // The version must contain at least one dot, or version[1] throws.
      String[] version = AgentVersion.getAgentVersion().split("\\.");

      // %% in the format gives a literal %, so the spaces come out as %20.
      String docURL = String.format(urlFormat, "7", version[0], version[1]);

      return docURL;
    }

  /**
   * Merge the loaded properties into the system properties,
   */
  private static void mergeProperties() {
      Properties systemProps = System.getProperties();

      // See if there is a local properties file
      Properties local = SiteProperties.loadPropertiesFile("LISA_LOCAL_PROPERTIES","local.properties");
      // Local is merged before site, and existing keys are never overwritten, so local wins over
      // site and both lose to real system properties.
      processPropertiesIntoSystem(systemProps, local);
      // See if there is a site properties file
      Properties site = SiteProperties.loadPropertiesFile("LISA_SITE_PROPERTIES","site.properties");
      processPropertiesIntoSystem(systemProps, site);
  }

  /**
   * for one of site or local properties
   */
  private static void processPropertiesIntoSystem(Properties systemProps, Properties props) {
      if (props == null || props.size() == 0) {
        return;
      }

      // processing into system properties

      Iterator<?> li = props.entrySet().iterator();
      while (li.hasNext()) {
        Map.Entry<?, ?> me = (Map.Entry<?, ?>) li.next();
        // A key or value that is not a String causes a ClassCastException that is not caught here.
        String k = (String) me.getKey();
        String v = (String) me.getValue();
        if (k == null || k.length() == 0) {
          Log.getLogger().info("Encountered a property with an empty name; ignoring it.");
          continue;
        }
        String existing = systemProps.getProperty(k);
        if (existing == null) {
          // These XML factory keys are never copied, so the JVM's parser choice stays in force.
          if (!k.equals("javax.xml.parsers.DocumentBuilderFactory")
              && !k.equals("javax.xml.parsers.SAXParserFactory")
              && !k.equals("javax.xml.transform.TransformerFactory")) {
            systemProps.setProperty(k, v);
          }
        }
      }
  }
}
