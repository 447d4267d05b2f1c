package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Simple logging utility.
 */
public class Log {

    /**
     * Log level constants.
     */
    public static final int ERROR = 1;
    public static final int WARNING = 2;
    public static final int INFO = 3;
    public static final int DEBUG = 4;
    public static final int DEV = 5;
    private static boolean s_initialized;
    private static final Log s_rootLogger = new Log();
    private static final Map s_loggers = new HashMap();
    private static final String LABEL = "LISA AGENT";
    private static BufferedWriter s_writer;
    private static String s_pid = "";
    /**
     * Defaults to true; initialize() forces it to false when TIBCO_HOME is set, so console echo is
     * then off whatever this property says.
     */
    private static boolean s_systemOut = Boolean.valueOf(System.getProperty("lisa.system.out", "true")).booleanValue();
    private static String CR = System.getProperty("line.separator");
    private static String s_logPath;
    /**
     * Captured once at class load, so later redirection of System.out or System.err does not
     * change where log lines are echoed.
     */
    private static PrintStream s_out = System.out;
    private static PrintStream s_err = System.err;
    private static Object s_formatter = null;
    private static final String AGENT_PREFIX = "lisa_agent";
    private static final String AGENT_SUFFIX = ".log";
    /**
     * Every logger starts at INFO (3) until setLogLevel maps a configured name to a level.
     */
    private int m_logLevel = 3;
    private String m_name = "root";

    /**
     * Runs lazily from log, error, readLog and getLoggers; the flag makes every call after the
     * first a no-op.
     */
    private static synchronized void initialize() {
        if (s_initialized) {
            return;
        }
        if (System.getProperty("TIBCO_HOME") != null) {
            s_systemOut = false;
        }
        setLogLevel(s_rootLogger, Rules.getString("lisa.log.level", "info").toLowerCase());
        // Set before anything below logs, so the final log call does not reenter initialize, and
        // setLevel's debug message is skipped during startup.
        s_initialized = true;
        // This just shows up as process ID in the log file
        if (VersionUtils.getMinorVersion() > 4) {
            // Only works 1.5+
            Agent agent = Agent.getInstance();
            s_pid = "" + agent.getVMPid();
        }

        String agentLogName = "";
        if (System.getProperty("LISA.BROKER") != null) {
            agentLogName += "_broker";
        }
        if (System.getProperty("LISA.CONSOLE") != null) {
            agentLogName += "_console";
        }

        // A pid of "-1" or an empty pid leaves the file name without a pid suffix, for example
        // lisa_agent_broker.log instead of lisa_agent_broker_1234.log.
        if ((s_pid != null) && (s_pid.length() > 0) && !"-1".equals(s_pid)) {
            agentLogName += "_" + s_pid;
        }

        FileWriter fw = null;
        try {
            s_logPath = Rules.getString("AGENT_LOG", "");
            if (s_logPath.length() == 0) {
                s_logPath = System.getProperty("lisa.tmpdir", FileUtils.getAgentDir());
            }

            File lp = new File(s_logPath);
            // A missing or read-only log directory ends the whole VM with status 1 rather than
            // falling back to user.dir.
            if (!lp.exists() || !lp.canWrite()) {
                System.err.println("Agent log directory (" + s_logPath + ") is invalid or read-only. Exiting...");
                System.exit(1);
            }
            s_logPath += File.separator + Rules.getString("AGENT_LOG_NAME", AGENT_PREFIX + agentLogName + AGENT_SUFFIX);
            // FileWriter opened without append, so each start truncates an existing log of the
            // same name.
            fw = new FileWriter(s_logPath);
            s_writer = new BufferedWriter(fw);
        } catch (IOException e) {
            e.printStackTrace();
            try {
                // Second attempt writes to the working directory under the same file name; if this
                // also fails, s_writer stays null and file output is skipped.
                s_logPath = System.getProperty("user.dir") + File.separator
                        + Rules.getString("AGENT_LOG_NAME", AGENT_PREFIX + agentLogName + AGENT_SUFFIX);
                fw = new FileWriter(s_logPath);
                s_writer = new BufferedWriter(fw);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        try {
            if (s_writer != null) {
                s_writer.flush();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        s_rootLogger.log("INFO", "Agent Log Path: " + s_logPath);
    }

    /**
     * Returns the root logger.
     *
     * @return Logger
     */
    public static Log getLogger() {
        return s_rootLogger;
    }

    /**
     * Returns a logger for the specified name. Logger is "named" according to
     * the first parameter. Separate debug levels can be set for each named
     * logger by setting key "lisa.log.level.<name>" to debug | info | warn |
     * error
     *
     * @param name
     * @return Logger
     */
    public static synchronized Log getLogger(String name) {
        // Loggers are cached by name, so the level property for a name is read only on the first
        // request for that name.
        Log log = (Log) s_loggers.get(name);
        if (log == null) {
            s_loggers.put(name, (log = new Log()));
            log.m_name = name;
            setLogLevel(log, Rules.getString("lisa.log.level." + name, "info").toLowerCase());
        }
        return log;
    }

    /**
     * Returns the real System.out that was captured by Log.
     *
     * @return PrintStream
     */
    public static PrintStream getNativeOut() {
        return s_out;
    }

    /**
     * Returns the real System.err that was captured by Log.
     *
     * @return PrintStream
     */
    public static PrintStream getNativeErr() {
        return s_err;
    }

    /**
     * Get all loggers with their log levels.
     *
     * @return Map key is String contextName and value is Integer log level
     */
    public static synchronized Map getLoggers() {
        // Initializes first so the root level reflects the configured lisa.log.level before it is
        // reported.
        Log.initialize();
        Map loggers = new HashMap();
        // The key "root" can be overwritten by a named logger that is also called "root".
        loggers.put("root", new Integer(Log.getLogger().getLevel()));
        for (Iterator i = s_loggers.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String name = (String) e.getKey();
            Log value = (Log) e.getValue();
            loggers.put(name, new Integer(value.getLevel()));
        }
        return loggers;
    }

    /**
     * Return log level.
     *
     * @return int
     */
    public int getLevel() {
        return m_logLevel;
    }

    /**
     * Set the log level.
     *
     * @param level
     */
    public void setLevel(int level) {
        m_logLevel = level;
        if (s_initialized) {
            // Skipped before initialization, since debug would call log, which calls initialize,
            // which calls setLevel again.
            debug("Logger " + m_name + " set to " + getLogLevel(this));
        }
    }

    /**
     * Set the log level.
     *
     * @param level
     */
    public void setLevel(String level) {
        setLogLevel(this, level);
    }

    /*
     * Dev Level Log.
     */
    public void dev(String args) {
        if (isDevEnabled()) {
            log("DEV", args);
        }
    }

    /**
     * @return True if DEV is enabled.
     */
    public boolean isDevEnabled() {
        // A level check passes if either this logger or the root logger allows it, so a named
        // logger can raise but never lower the output below the root level.
        return (m_logLevel > Log.DEBUG) || (s_rootLogger.getLevel() > Log.DEBUG);
    }

    /*
     * Debug Level Log.
     */
    public void debug(String args) {
        if (isDebugEnabled()) {
            log("DEBUG", args);
        }
    }

    /**
     * @return True if Debug is enabled.
     */
    public boolean isDebugEnabled() {
        return (m_logLevel > Log.INFO) || (s_rootLogger.getLevel() > Log.INFO);
    }

    /*
     * Info Level Log.
     */
    public void info(String args) {
        if (isInfoEnabled()) {
            log("INFO", args);
        }
    }

    public boolean isInfoEnabled() {
        return (m_logLevel > Log.WARNING) || (s_rootLogger.getLevel() > Log.WARNING);
    }

    /*
     * Warn Level Log.
     */
    public void warn(String args) {
        if (isWarnEnabled()) {
            log("WARN", args);
        }
    }

    public boolean isWarnEnabled() {
        return (m_logLevel > Log.ERROR) || (s_rootLogger.getLevel() > Log.ERROR);
    }

    /*
     * Various Levels of Logging.
     */
    public void log(String type, String args) {
        // check if we're initialized
        Log.initialize();
        // The prior suspension state is saved and restored in finally, so nested log calls leave
        // an outer suspension in place.
        boolean suspended = TransactionDispatcher.isDispatchingSuspended();
        try {
            // don't instrument output
            TransactionDispatcher.suspendDispatching(true);

            String pname = "[" + s_pid + "]";
            String tname = "[" + Thread.currentThread().getName() + "]";
            String time = "[" + getFormattedTime() + "] ";
            String cat = "[" + type + "]";
            if (s_systemOut) {
                s_out.println(getLabel() + cat + pname + tname + time + args);
            }
            // Always written to the file, when one is open, regardless of level or s_systemOut;
            // level filtering happens only in the level methods.
            if (s_writer == null) {
                return;
            }
            s_writer.write(getLabel() + cat + pname + tname + time + args + CR);
            s_writer.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            TransactionDispatcher.suspendDispatching(suspended);
        }
    }

    // log level ERROR
    public void error(String msg) {
        error(msg, null);
    }

    /**
     * Error output is not gated by any level check; it reaches the file when one is open, and stderr
     * when s_systemOut is set.
     */
    public void error(String msg, Throwable t) {
        Log.initialize();
        boolean suspended = TransactionDispatcher.isDispatchingSuspended();
        try {
            // don't instrument output
            TransactionDispatcher.suspendDispatching(true);

            String pname = "[" + s_pid + "]";
            String tname = "[" + Thread.currentThread().getName() + "]";
            String time = "[" + getFormattedTime() + "] ";
            String cat = "[ERROR]";
            if (s_systemOut) {
                s_err.println(getLabel() + cat + pname + tname + time + msg);
            }

            if (t != null) {
                if (s_systemOut) {
                    s_err.print(getLabel() + cat + pname + tname + time);
                }
                if (s_systemOut) {
                    t.printStackTrace(s_err);
                }
                if (s_systemOut) {
                    s_err.println();
                }
            }
            // The message line in the file omits the pid field, while the stack-trace header line
            // below includes it.
            if (s_writer == null) {
                return;
            }
            s_writer.write(getLabel() + cat + tname + time + msg + CR);
            // write exception
            if (t != null) {
                s_writer.write(getLabel() + cat + pname + tname + time);
                // The PrintWriter wraps s_writer unbuffered and is not flushed itself; the flush
                // below pushes the trace to disk.
                t.printStackTrace(new PrintWriter(s_writer));
                s_writer.write(CR);
            }
            s_writer.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            TransactionDispatcher.suspendDispatching(suspended);
        }
    }

    /*
     * Read Agent Log.
     */
    public static String readLog() {
        // check if we're initialized
        Log.initialize();
        StringBuffer sb = new StringBuffer();
        String line;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(s_logPath));
            line = br.readLine();
            while (line != null) {
                // Lines are rejoined with \r\n regardless of platform separator.
                sb.append(line).append("\r\n");
                line = br.readLine();
            }
        } catch (IOException ex) {
            sb.append(ex.toString());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /*
     * Read Agent Log.
     */
    public static String readLog(int lineCount) {
        // check if we're initialized
        Log.initialize();
        StringBuffer sb = new StringBuffer();
        try {
            ReverseReader reader = new ReverseReader(s_logPath);
            int current = 1;
            List al = new ArrayList(lineCount);
            String line = reader.readLine();
            while (line != null) {
                al.add(line);
                // Stops after collecting lineCount + 1 lines, read newest first; for example,
                // lineCount 2 yields the last three lines.
                if (current++ > lineCount) {
                    break;
                }
                line = reader.readLine();
            }
            // Reversed back into file order, oldest line first.
            for (int i = al.size() - 1; i > -1; i--) {
                sb.append(al.get(i)).append("\r\n");
            }
        } catch (IOException ex) {
            sb.append(ex.toString());
        }
        return sb.toString();
    }

    /**
     * Builds tags such as "[LISA AGENT:AB]" from the process roles; with no role set the result is
     * "[LISA AGENT:]".
     */
    private static String getLabel() {
        String type = "";
        if (JMSConnectionConstants.isAgentProcess()) {
            type += "A";
        }
        if (JMSConnectionConstants.isBrokerProcess()) {
            type += "B";
        }
        if (JMSConnectionConstants.isConsoleProcess()) {
            type += "C";
        }
        if (JMSConnectionConstants.isDevProcess()) {
            type += "D";
        }
        return "[" + LABEL + ":" + type + "]";
    }

    /**
     * Unrecognized names, including uppercase ones, leave the level unchanged.
     */
    private static void setLogLevel(Log logger, String logLevel) {
        if ("dev".equals(logLevel)) {
            logger.setLevel(Log.DEV);
        }
        if ("debug".equals(logLevel)) {
            logger.setLevel(Log.DEBUG);
        }
        if ("info".equals(logLevel)) {
            logger.setLevel(Log.INFO);
        }
        if ("warn".equals(logLevel)) {
            logger.setLevel(Log.WARNING);
        }
        if ("error".equals(logLevel)) {
            logger.setLevel(Log.ERROR);
        }
    }

    private static String getLogLevel(Log logger) {
        if (logger.getLevel() == Log.DEV) {
            return "dev";
        }
        if (logger.getLevel() == Log.DEBUG) {
            return "debug";
        }
        if (logger.getLevel() == Log.INFO) {
            return "info";
        }
        if (logger.getLevel() == Log.WARNING) {
            return "warn";
        }
        if (logger.getLevel() == Log.ERROR) {
            return "error";
        }
        // Returned for any level outside 1 to 5 set through setLevel(int).
        return "?";
    }

    private static String getFormattedTime() {
        // Before the agent is initialized, Date.toString() is used, so early lines have a
        // different time format.
        if (Agent.getInstance().isInitialized()) {
            // Sync up on the root logger. SimpleDateFormat is not thread safe.
            synchronized (s_rootLogger) {
                if (s_formatter == null) {
                    s_formatter = new SimpleDateFormat("MM/dd HH:mm:ss (SSS)");
                }
                // Formatting runs inside the synchronized block, so threads never share the
                // SimpleDateFormat concurrently.
                return (((SimpleDateFormat) s_formatter).format(new Date()));
            }
        } else {
            return (new Date().toString());
        }
    }
}
