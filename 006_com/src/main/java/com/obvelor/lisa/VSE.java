package com.obvelor.lisa;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.VirtualService;
import com.obvelor.lisa.coordinator.VirtualServiceImpl;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.ConcurrentReferenceHashMap;
import com.obvelor.util.StrUtil;
import com.obvelor.util.log4j.TimedRollingFileAppender;

import java.io.File;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import com.obvelor.lisa.test.TestEvent;

/**
 * Virtual Service Environment specific logging utility.
 */
public final class VSE {
  /**
   * Our copyright statement.
   */
  @NonNls
  public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";

  /**
   * Name to use to lookup the log4j system that handles VSE debug 
   * level logging messages. This logger must be the "VSE" category.
   */
  public static final String loggerName = "VSE";
  
  /**
   * The single service debug logger instance to use for all VSE activity.
   */
  private static final Logger serviceDebugLogger = LogManager.getLogger(loggerName);

  /**
   * Maps each Virtual Service name to the service specific logger.
   */
  private static final Map<String,Logger> perServiceLoggers = new ConcurrentReferenceHashMap<String,Logger>();

  /**
   * Lock used when lazily adding a new per-service logger.
   */
  private static ReentrantLock mapLock = new ReentrantLock();
  
  /**
   * Property enabling per-service logs. Default is: true.
   */
  private final static String SEPARATE_LOGS_PROPERTY = "lisa.vse.log.per.service";
  
  /**
   * Whether per-service logging is enabled. Only computed (once) when required.
   */
  private static Boolean SEPARATE_LOGS = null;

  
  
  /**
   * Figure out if this test is running inside the VSE server. 
   * 
   * @param testExec <t>the</t> test.
   * @return <code>true</code> if the test is running as part of the VSE engine.
   */
  public static boolean isInVSEServer(TestExec testExec) {
    // Any non-null state object under this key counts; its type is not checked here, unlike
    // loggerForService, which also requires a VirtualService.
    return testExec.getStateObject("LISA_VIRTUAL_SERVICE") != null;
  }

  /**
   * Check that the VSE diagnostic logging is enabled for the FATAL level.
   * @return are current logging settings FATAL enabled for the VSE logger.
   */
  public static boolean isFatalEnabled() {
    // Every level check reads the shared "VSE" logger, never the per-service logger, so
    // per-service loggers inherit its level only when they are first created.
    return serviceDebugLogger.isEnabledFor(Level.FATAL);
  }
  
  /**
   * Default behavior for VSE and other engine-specific logging 
   * methods that require a shortened name
   * for use in the events tab and having the short and long descriptions 
   * for the log entry.
   * 
   * <ul>
   *  <li>printing the message to the VSE log files specific to this test's service</li>
   *  <li>raises an event that can be tracked in the UI Events tab</li>
   * </ul>
   * 
   * <p>The short message is used for the log entry tag and for the preamble
   * of the event log text.</p>
   *  
   * @param testExec <t>the</t> test.
   * @param shortMsg used for the entry tag and also as the preamble of the 
   *    event log text. 
   * @param longMsg used in both the log file and event panel. In the log file
   *    it follows the shortMsg after a space.
   */
  public static void fatal(TestExec testExec, String shortMsg, String longMsg) {
    // The check runs before the logger lookup, so a disabled level costs no lazy logger or
    // appender creation and raises no event.
    if (isFatalEnabled()) {
      Logger logger = loggerForService(testExec);
      // A null shortMsg or longMsg is concatenated as the text "null" rather than failing.
      logger.fatal(shortMsg + " " + longMsg);
      // The event is raised even when the message went to the root logger or the shared logger
      // instead of a per-service file.
      raiseEvent(testExec, "FATAL", shortMsg, longMsg);
    }
  }

  /**
   * Check that the VSE diagnostic logging is enabled for the ERROR level.
   * @return are current logging settings ERROR enabled for the VSE logger?
   */
  public static boolean isErrorEnabled() {
    return serviceDebugLogger.isEnabledFor(Level.ERROR);
  }
  
  /**
   * Default behavior for VSE and other engine-specific logging 
   * methods that require a shortened name
   * for use in the events tab and having the short and long descriptions 
   * for the log entry.
   * 
   * <ul>
   *  <li>printing the message to the VSE log files specific to this test's service</li>
   *  <li>raises an event that can be tracked in the UI Events tab</li>
   * </ul>
   * 
   * <p>The short message is used for the log entry tag and for the preamble
   * of the event log text.</p>
   *  
   * @param testExec <t>the</t> test.
   * @param shortMsg used for the entry tag and also as the preamble of the 
   *    event log text. 
   * @param longMsg used in both the log file and event panel. In the log file
   *    it follows the shortMsg after a space.
   */
  public static void error(TestExec testExec, String shortMsg, String longMsg) {
    if (isErrorEnabled()) {
      Logger logger = loggerForService(testExec);
      logger.error(shortMsg + " " + longMsg);
      raiseEvent(testExec, "ERROR", shortMsg, longMsg);
    }
  }

  /**
   * Check that the VSE diagnostic logging is enabled for the WARN level.
   * @return are current logging settings WARN enabled for the VSE logger?
   */
  public static boolean isWarnEnabled() {
    return serviceDebugLogger.isEnabledFor(Level.WARN);
  }
  
  /**
   * Default behavior for VSE and other engine-specific logging 
   * methods that require a shortened name
   * for use in the events tab and having the short and long descriptions 
   * for the log entry.
   * 
   * <ul>
   *  <li>printing the message to the VSE log files specific to this test's service</li>
   *  <li>raises an event that can be tracked in the UI Events tab</li>
   * </ul>
   * 
   * <p>The short message is used for the log entry tag and for the preamble
   * of the event log text.</p>
   *  
   * @param testExec <t>the</t> test.
   * @param shortMsg used for the entry tag and also as the preamble of the 
   *    event log text. 
   * @param longMsg used in both the log file and event panel. In the log file
   *    it follows the shortMsg after a space.
   */
  public static void warn(TestExec testExec, String shortMsg, String longMsg) {
    if (isWarnEnabled()) {
      Logger logger = loggerForService(testExec);
      logger.warn(shortMsg + " " + longMsg);
      raiseEvent(testExec, "WARN", shortMsg, longMsg);
    }
  }

  /**
   * Check that the VSE diagnostic logging is enabled for the INFO level.
   * @return are current logging settings INFO enabled for the VSE logger?
   */
  public static boolean isInfoEnabled() {
    // Same pattern as the other levels; unlike FATAL, ERROR and WARN, this uses the logger's own
    // convenience check.
    return serviceDebugLogger.isInfoEnabled();
  }
  
  /**
   * Default behavior for VSE and other engine-specific logging 
   * methods that require a shortened name
   * for use in the events tab and having the short and long descriptions 
   * for the log entry.
   * 
   * <ul>
   *  <li>printing the message to the VSE log files specific to this test's service.</li>
   *  <li>raises an event that can be tracked in the UI Events tab</li>
   * </ul>
   * 
   * <p>The short message is used for the log entry tag and for the preamble
   * of the event log text.</p>
   *  
   * @param testExec <t>the</t> test.
   * @param shortMsg used for the entry tag and also as the preamble of the 
   *    event log text. 
   * @param longMsg used in both the log file and event panel. In the log file
   *    it follows the shortMsg after a space.
   */
  public static void info(TestExec testExec, String shortMsg, String longMsg) {
    if (isInfoEnabled()) {
      Logger logger = loggerForService(testExec);
      logger.info(shortMsg + " " + longMsg);
      raiseEvent(testExec, "INFO", shortMsg, longMsg);
    }
  }

  /**
   * Check that the VSE diagnostic logging is enabled for the DEBUG level.
   * @return are current logging settings DEBUG enabled for the VSE logger?
   */
  public static boolean isDebugEnabled() {
    return serviceDebugLogger.isDebugEnabled();
  }
  
  /**
   * Default behavior for VSE and other engine-specific logging 
   * methods that require a shortened name
   * for use in the events tab and having the short and long descriptions 
   * for the log entry.
   * 
   * <ul>
   *  <li>printing the message to the VSE log files specific to this test's service</li>
   *  <li>raises an event that can be tracked in the UI Events tab</li>
   * </ul>
   * 
   * <p>The short message is used for the log entry tag and for the preamble
   * of the event log text.</p>
   *  
   * @param testExec <t>the</t> test.
   * @param shortMsg used for the entry tag and also as the preamble of the 
   *    event log text. 
   * @param longMsg used in both the log file and event panel. In the log file
   *    it follows the shortMsg after a space.
   */
  public static void debug(TestExec testExec, String shortMsg, String longMsg) {
    if (isDebugEnabled()) {
      Logger logger = loggerForService(testExec);
      logger.debug(shortMsg + " " + longMsg);
      raiseEvent(testExec, "DEBUG", shortMsg, longMsg);
    }
  }


  /**
   * Check that the VSE diagnostic logging is enabled for the TRACE level.
   * @return are current logging settings TRACE enabled for the VSE logger?
   */
  public static boolean isTraceEnabled() {
    return serviceDebugLogger.isTraceEnabled();
  }
  
  /**
   * Default behavior for VSE and other engine-specific logging 
   * methods that require a shortened name
   * for use in the events tab and having the short and long descriptions 
   * for the log entry.
   * 
   * <ul>
   *  <li>printing the message to the VSE log files specific to this test's service</li>
   *  <li>raises an event that can be tracked in the UI Events tab</li>
   * </ul>
   * 
   * <p>The short message is used for the log entry tag and for the preamble
   * of the event log text.</p>
   *  
   * @param testExec <t>the</t> test.
   * @param shortMsg used for the entry tag and also as the preamble of the 
   *    event log text. 
   * @param longMsg used in both the log file and event panel. In the log file
   *    it follows the shortMsg after a space.
   */
  public static void trace(TestExec testExec, String shortMsg, String longMsg) {
    if (isTraceEnabled()) {
      Logger logger = loggerForService(testExec);
      logger.trace(shortMsg + " " + longMsg);
      raiseEvent(testExec, "TRACE", shortMsg, longMsg);
    }
  }

  /**
   * Raises a VSE log event on the test, if there is one. The event text is
   * the level name, a colon and the short message.
   * 
   * @param testExec <t>the</t> test, may be <code>null</code>.
   * @param level is the {@link org.apache.log4j.Level#getName()}.
   * @param shortMsg used as the preamble of the event log text. 
   * @param longMsg used as the long event text.
   */
  private static void raiseEvent(TestExec testExec, String level, String shortMsg, String longMsg) {
    if (testExec != null) {
      // Event id 49 is the generic log event; the text is, for example, "WARN: Timeout" with the
      // long message as detail, and the final false is passed on unchanged.
      testExec.raiseEvent(TestEvent.EVENT_VSE_LOG, level + ": " + shortMsg, longMsg, false);
    }
  }


  /**
   * Raises a transaction match or no-match event on the test, if there is one.
   * 
   * <p>The short message is used for the preamble of the event log text.</p>
   * 
   * @param testExec <t>the</t> test.
   * @param matched are the transaction and result match?
   * @param shortMsg used as the preamble of the event log text. 
   * @param longMsg used as the long event text.
   */
  public static void raiseMatchEvent(TestExec testExec, boolean matched, String shortMsg, String longMsg) {
    if (testExec != null) {
      // A match raises event 47 and a no-match raises 48; both use the INFO prefix whatever the
      // outcome.
      int eventId = matched ? 47 : 48;
      String prefix = "INFO: ";
      testExec.raiseEvent(eventId, prefix + shortMsg + "", longMsg, false);
    }
  }
  
  /**
   * Figure out which log4j Logger to use for debug message output.
   * @param testExec the current test.
   * @return the Logger to use.
   */
  private static Logger loggerForService(TestExec testExec) {
    // Read once and cached; later changes to the property are ignored. The check-then-set is
    // unsynchronized, so two threads may both compute it, which gives the same value.
    if (SEPARATE_LOGS == null) {
      SEPARATE_LOGS = StrUtil.safeBooleanValue(Environment.getProperty(SEPARATE_LOGS_PROPERTY), true);
    }
    // Only application id 8 gets VSE loggers; every other application logs through the root logger
    // regardless of the property.
    if (Environment.getAppId() != 8) {
      return Logger.getRootLogger();
    }
    if (testExec == null || !SEPARATE_LOGS) {
      return serviceDebugLogger;
    }

    Object serviceObject = testExec.getStateObject("LISA_VIRTUAL_SERVICE");
    // The instanceof check already rejects null, and it accepts only VirtualServiceImpl, which the
    // next line casts to.
    if (serviceObject == null || !(serviceObject instanceof VirtualServiceImpl)) {
      return serviceDebugLogger;
    }
    
    VirtualServiceImpl virtualServiceImpl = (VirtualServiceImpl)serviceObject;
    
    Logger logger = null;
    try {
      // The lock-free fast path serves the common case of an already cached logger; getName is a
      // remote call and may throw.
      logger = perServiceLoggers.get(virtualServiceImpl.getName());
      if (logger != null) {
        return logger;
      }
    } catch (RemoteException re) {
      return serviceDebugLogger;      
    }
    
    // The lookup is repeated under the lock because another thread may have created the logger
    // between the fast path and here. This prevents two appenders from being attached to the same
    // log file.
    mapLock.lock();
    try {
      logger = perServiceLoggers.get(virtualServiceImpl.getName());
      if (logger != null) {
        return logger;
      }
      String name = virtualServiceImpl.getName();
      // Dots are replaced because log4j treats them as hierarchy separators; for example, service
      // "a.b" becomes logger "VSE_a_b" instead of a child of "VSE_a".
      name = name.replace('.', '_');
      name = loggerName + "_" + name;
      logger = Logger.getLogger(name);
      
			// Grab the VSE logging configuration before trying lazy creation:
			// a) make sure that the infrastructure is setup on the server.
			// b) enable/disable per-Virtual Service logging.
      Appender abstractAppender = serviceDebugLogger.getAppender("VSEAPP");
      // Without the configured "VSEAPP" rolling file appender there is no template to copy, so
      // every message falls back to the shared logger. Nothing is cached, so the check repeats on
      // each call.
      if (abstractAppender == null || !(abstractAppender instanceof TimedRollingFileAppender)) {
        return serviceDebugLogger;
      }
      
			Appender appender = cloneAppender(abstractAppender, virtualServiceImpl);
      
      // cloneAppender may return null when the template's file is missing, and may return the
      // shared template itself when the name cannot be read.
      logger.addAppender(appender);
      // Additivity and level are copied from the shared logger at creation time only, so later
      // changes to the "VSE" logger do not reach cached loggers.
      logger.setAdditivity(serviceDebugLogger.getAdditivity());
      logger.setLevel(serviceDebugLogger.getLevel());
      
      // The cache is keyed by the raw service name, whereas the logger name uses the dot-replaced
      // form.
      perServiceLoggers.put(virtualServiceImpl.getName(), logger);
      return logger;
    } catch (RemoteException re) {
      return serviceDebugLogger; 
    } finally {
      // The lock is released on every exit path, including the early returns inside the try.
      mapLock.unlock();
    }
  }

  /**
   * Make a clone of a timed rolling file appender, with changes to allow it to also
   * include the Service name in the file name.
   * 
   * @param abstractAppender the template appender to use.
   * @param virtualServiceImpl the Virtual Service to log information about
   * @return a cloned appender, the template appender if the service name cannot be read,
   *    or <code>null</code> if the template's log file does not exist.
   */
	private static Appender cloneAppender(Appender abstractAppender, VirtualServiceImpl virtualServiceImpl) {
		TimedRollingFileAppender vseAppender = (TimedRollingFileAppender)abstractAppender;

		String name = null;
		try {
		  name = virtualServiceImpl.getName();
		} catch (RemoteException re) {
		  // Fall back to the template appender
		  return vseAppender;
		}
		
    TimedRollingFileAppender appender = new TimedRollingFileAppender();
    // Size limit, backup count and layout are copied from the template, so per-service files roll
    // the same way as the main VSE log.
    appender.setMaxFileSize(String.valueOf(vseAppender.getMaximumFileSize()));
    appender.setMaxBackupIndex(vseAppender.getMaxBackupIndex());
    appender.setLayout(vseAppender.getLayout());
    appender.setName("AppenderFor" + name);
      
    String logFilePath = vseAppender.getFile();
    File logFile = new File(logFilePath);
    // The new file is placed next to the template's file; if that file does not exist yet, no
    // per-service appender is made.
    if (!logFile.exists()) {
      return null;
    }
    
    // Whitespace and path or drive separators are replaced so the service name yields a single
    // file name; for example, "My Svc/v1:x" becomes "My_Svc_v1_x.log" in the template's directory.
    name = name.replaceAll("\\s", "_");
    name = name.replace("/", "_");
    name = name.replace(":", "_");
    name = name.replace("\\", "_");
    appender.setFile(logFile.getParent() + "/" + name + ".log");
    
    // log4j appenders open their file only when activateOptions is called, so this must come after
    // setFile.
    appender.activateOptions();
    return appender;
	}

  /**
   * Private constructor to hamper instantiation.
   */
  private VSE() {
    // Intentional NO OP
  }
}
