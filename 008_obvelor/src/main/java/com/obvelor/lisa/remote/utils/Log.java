/*
 * Writes leveled log lines for the agent, broker or console process to one shared file, and
 * optionally echoes them to standard out or error. The log, error and read methods call
 * initialize, which runs once: it builds the file name from system properties and the process id,
 * opens the writer and wires the root level to a configuration rule. Named loggers are cached in a
 * static map, and each checks its own level or the root's before formatting a line. Writes and
 * size counting share one monitor. When the running size passes the configured maximum, the file
 * is renamed to a numbered archive and a fresh file is opened.
 */
package com.obvelor.lisa.remote.utils;

import com.obvelor.jms.JMSException;
import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.JMSAgentClient;
import com.obvelor.lisa.remote.plumbing.JMSBrokerClient;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.plumbing.Notification;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class will output logs for the agent or broker process. This logging
 * framework provides error, warning, info, debug and dev level. All logs go
 * into 1 file, which is rolled over when it grows past the configured size.
 */
public class Log {
	/**
	 * Levels are ordered so that a higher number means more output; the isXEnabled checks compare
	 * against these values with strict greater-than.
	 */
	public static final int ERROR = 1;
	public static final int WARNING = 2;
	public static final int INFO = 3;
	public static final int DEBUG = 4;
	public static final int DEV = 5;

	private static boolean s_initialized = false;
	/**
	 * Its level also acts as a floor for every named logger: a message is emitted if either the
	 * named logger's level or the root's allows it.
	 */
	private static final Log s_rootLogger = new Log();
	private static final Map s_loggers = new HashMap();
	private static final String LABEL = "LISA AGENT";
	private static BufferedWriter s_writer;
	private static String s_pid = "";
	/**
	 * Echo defaults to on and can be turned off by the lisa.system.out property, or by TIBCO_HOME
	 * being set when initialize runs.
	 */
	private static boolean s_systemOut = Boolean.valueOf(System.getProperty("lisa.system.out", "true")).booleanValue();
	/**
	 * Thread ids are added to each line only when the minor version exceeds 4.
	 */
	private static boolean s_logId = VersionUtils.getMinorVersion() > 4;
	private static String CR = System.getProperty("line.separator");
	private static String s_logPath;
	/**
	 * These are captured at class load, so later output reaches the streams that were current
	 * then, even if System.out or System.err are reassigned.
	 */
	private static PrintStream s_out = System.out;
	private static PrintStream s_err = System.err;
	private static Object s_formatter = null;
	private int m_logLevel = INFO;
	private String m_name = "root";

	private static final String AGENT_PREFIX = "lisa_agent";

	private static final String AGENT_SUFFIX = ".log";

	/**
	 * Level wiring runs before s_initialized is set, so setLevel does not try to log the change
	 * during startup. The flag is then set before the file work, so the log calls at the end
	 * re-enter initialize and return at once instead of recursing.
	 */
	private static synchronized void initialize() {
		if (s_initialized)
			return;
		
		if (System.getProperty("TIBCO_HOME")!=null) {
			s_systemOut = false;
		}

		Rules.wireLogLevel("lisa.log.level", "info", 1, "", "Agent logging level (error, warning, info, debug, dev). You can also specify subloggers with property key=lisa.log.level.<logger name> value=...", s_rootLogger);

		s_initialized = true;

		if (VersionUtils.getMinorVersion() > 4) {
			Agent agent = Agent.getInstance();
			s_pid = "" + agent.getVMPid();
			s_commandLine = agent.getCommandLine();
		}

		// Example: with LISA.BROKER set, a VM pid of 1234 and no other properties, the name
		// becomes lisa_agent_broker_1234.log. LISA.REMOTE.PID overrides the VM pid, and an empty
		// pid or -1 adds nothing.
		String agentLogName = "";

		if (System.getProperty("LISA.REMOTE.LOGNAME") != null) {
			agentLogName = agentLogName + "_" + System.getProperty("LISA.REMOTE.LOGNAME");
		}

		if (System.getProperty("LISA.BROKER") != null) {
			agentLogName = agentLogName + "_broker";
		}

		if (System.getProperty("LISA.CONSOLE") != null) {
			agentLogName = agentLogName + "_console";
		}

		if (System.getProperty("LISA.REMOTE.PID") != null) {
			agentLogName = agentLogName + "_" + System.getProperty("LISA.REMOTE.PID");
		} else if ((s_pid != null) && (s_pid.length() > 0) && (!"-1".equals(s_pid))) {
			agentLogName = agentLogName + "_" + s_pid;
		}

		// A name already set in the rule is kept, so the computed name is only a default.
		if (Rules.agent_log_name.get() == null) {
			Rules.agent_log_name.set("lisa_agent" + agentLogName + ".log");
		}

		try {
			s_logPath = Rules.agent_log.get();

			// An empty configured directory falls back to lisa.tmpdir, then to the agent
			// directory.
			if (s_logPath.length() == 0) {
				s_logPath = System.getProperty("lisa.tmpdir", FileUtils.getAgentDir());
			}

			File lp = new File(s_logPath);
			// If the directory is missing or not writable, the process exits with status 1 instead
			// of logging elsewhere.
			boolean lpExists = (lp.exists()) && (lp.canWrite());

			if (lpExists) {
				s_logPath = s_logPath + File.separator + Rules.agent_log_name.get();
				// Rules.agent_log_append decides whether an existing file is appended to or
				// truncated.
				s_writer = new BufferedWriter(new FileWriter(s_logPath, Rules.agent_log_append.get()));
			} else {
				System.err.println("Agent log directory (" + s_logPath + ") is invalid or read-only. Exiting...");
				System.exit(1);
			}
		} catch (IOException e) {
			e.printStackTrace();

			// On an open failure the log goes to user.dir; if that also fails s_writer stays null
			// and file output is skipped.
			try {
				s_logPath = System.getProperty("user.dir") + File.separator + Rules.agent_log_name.get();
				s_writer = new BufferedWriter(new FileWriter(s_logPath, Rules.agent_log_append.get()));
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		try {
			if (s_writer != null) {
				s_writer.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		s_rootLogger.log("INFO", "Command line: " + s_commandLine);
		s_rootLogger.log("INFO", "Agent Log Path: " + s_logPath);
		s_rootLogger.log("INFO", "Logging to system out: " + s_systemOut);
	}

	public static Log getLogger() {
		return s_rootLogger;
	}

	public static Log getLogger(Class clazz) {
		return getLogger(clazz.getName());
	}

	/**
	 * Creates a logger on the first request for a name and wires its level to the rule
	 * lisa.log.level.<name>, defaulting to info; later calls return the cached instance.
	 * Synchronization makes concurrent callers share one instance per name.
	 */
	public static synchronized Log getLogger(String name) {
		Log log = (Log)s_loggers.get(name);

		if (log == null) {
			s_loggers.put(name, log = new Log());
			log.m_name = name;

			Rules.wireLogLevel("lisa.log.level." + name, "info", 1, "", "Agent logging level (error, warning, info, debug, dev). You can also specify subloggers with property key=lisa.log.level.<logger name> value=...", log);
		}

		return log;
	}

	public static PrintStream getNativeOut() {
		return s_out;
	}

	public static PrintStream getNativeErr() {
		return s_err;
	}

	/**
	 * Returns a new map from name to numeric level, with the root logger under root. A named
	 * logger called root would overwrite that entry, since it is put afterwards.
	 */
	public static synchronized Map getLoggers() {
		initialize();

		Map loggers = new HashMap();
		loggers.put("root", new Integer(getLogger().getLevel()));

		Iterator i = s_loggers.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry e = (Map.Entry)i.next();
			String name = (String)e.getKey();
			Log value = (Log)e.getValue();
			loggers.put(name, new Integer(value.getLevel()));
		}

		return loggers;
	}

	public int getLevel() {
		return m_logLevel;
	}

	/**
	 * After startup each change is reported at debug level, which appears only if this logger or
	 * the root is at debug or above.
	 */
	public void setLevel(int level) {
		m_logLevel = level;
		if (s_initialized) {
			debug("Logger " + m_name + " set to " + getLogLevel(this));
		}
	}

	public void setLevel(String level) {
		setLogLevel(this, level);
	}

	public void dev(String msg) {
		if (isDevEnabled()) {
			log("DEV", msg);
		}
	}

	/**
	 * Either this logger or the root being at DEV enables output, so raising the root raises every
	 * named logger, and a named logger can't be quieter than the root. The three checks below
	 * follow the same rule.
	 */
	public boolean isDevEnabled() {
		return m_logLevel > 4 || s_rootLogger.getLevel() > 4;
	}

	public void debug(String msg) {
		if (isDebugEnabled()) {
			log("DEBUG", msg);
		}
	}

	public boolean isDebugEnabled() {
		return m_logLevel > 3 || s_rootLogger.getLevel() > 3;
	}

	public void info(String msg) {
		if (isInfoEnabled()) {
			log("INFO", msg);
		}
	}

	public boolean isInfoEnabled() {
		return m_logLevel > 2 || s_rootLogger.getLevel() > 2;
	}

	public void warn(String msg) {
		if (isWarnEnabled()) {
			log("WARN", msg);
		}
	}

	public boolean isWarnEnabled() {
		return m_logLevel > 1 || s_rootLogger.getLevel() > 1;
	}

	/**
	 * Builds one line from label, category, pid, optional thread id, thread name and time, then
	 * writes it to standard out if echo is on and to the file. Nothing is written before the file
	 * is open or while in the bootstrap script.
	 */
	public void log(String type, String msg) {
		initialize();
		if (s_writer == null) {
			return;
		}

		// Don't log anything when we're in the bootstrap script
		if (JMSConnectionConstants.isInBootstrapScript()) {
			return;
		}

		// Disable tx dispatcher
		boolean suspended = TransactionDispatcher.isDispatchingSuspended();
		try {
			TransactionDispatcher.suspendDispatching(true);

			String pname = "[" + s_pid + "]";
			String tid = s_logId ? "[" + Thread.currentThread().getId() + "]" : "";
			String tname = "[" + Thread.currentThread().getName() + "]";
			String time = "[" + getFormattedTime() + "] ";
			String cat = "[" + type + "]";
			// Include the process id in each line
			String line = getLabel() + cat + pname + tid + tname + time + msg;

			if (s_systemOut) {
				s_out.println(line);
			}

			synchronized (s_rolloverMonitor) {
				s_writer.write(line + CR);
				s_writer.flush();

				// The running size counts characters, and that count is what log_max_size is
				// compared against; a 120-character line with a two-character separator adds 122.
				s_currentSize += line.length() + CR.length();

				// Rollover runs under the same monitor as the write, so no other thread writes
				// while the writer is swapped; the count then starts again from zero.
				if (s_currentSize > Rules.log_max_size.get()) {
					rollover();
					s_currentSize = 0L;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {

			// Restore tx dispatcher state
			TransactionDispatcher.suspendDispatching(suspended);
		}
	}

	public void error(String msg) {
		error(msg, (Throwable)null);
	}

	/**
	 * Unlike log, this method is not filtered by level and echoes to standard error when echo is
	 * on, even before the file is open or in the bootstrap script. After writing, it sends a
	 * notification through the JMS client for the process role, carrying the message, the
	 * throwable's summary and its text.
	 */
	public void error(String msg, Throwable t) {
		initialize();

		// Disable tx dispatcher
		boolean suspended = TransactionDispatcher.isDispatchingSuspended();
		try {
			TransactionDispatcher.suspendDispatching(true);

			String pname = "[" + s_pid + "]";
			String tid = s_logId ? "[" + Thread.currentThread().getId() + "]" : "";
			String tname = "[" + Thread.currentThread().getName() + "]";
			String time = "[" + getFormattedTime() + "] ";
			String cat = "[ERROR]";
			String prefix = getLabel() + cat + pname + tid + tname + time;

			if (s_systemOut) {
				s_err.println(prefix + msg);
			}
			if (t != null) {
				if (s_systemOut) {
					s_err.print(prefix);
				}
				if (s_systemOut) {
					t.printStackTrace(s_err);
				}
				if (s_systemOut) {
					s_err.println();
				}
			}

			synchronized (s_rolloverMonitor) {
				if (s_writer != null) {
					s_writer.write(prefix + msg + CR);
					s_currentSize += prefix.length() + msg.length() + CR.length();
					if (t != null) {
						s_writer.write(prefix);
						CountingWriter cw = new CountingWriter(s_writer);
						t.printStackTrace(cw);
						s_writer.write(CR);
						s_currentSize += prefix.length();
						// Example: a 100-character prefix plus trace lines totalling 800
						// characters adds 900, on top of the message line counted above.
						s_currentSize += cw.written();
					}
					s_writer.flush();
					if (s_currentSize > Rules.log_max_size.get()) {
						rollover();
						s_currentSize = 0L;
					}
				}
			}

			if ((JMSConnectionConstants.isAgentProcess()) && (Agent.getInstance().isInitialized())) {
				JMSAgentClient.sendNotification(new Notification(3, msg + ": " + (t == null ? "" : t.toString()), t == null ? "" : StringUtils.toString(t)));
			}
			if (JMSConnectionConstants.isBrokerProcess()) {
				try {
					// Broker notification failures are dropped, so reporting an error does not
					// throw out of this method.
					JMSBrokerClient.sendNotification(new Notification(2, msg + ": " + (t == null ? "" : t.toString()), t == null ? "" : StringUtils.toString(t)));
				}
				catch (JMSException ignored) {}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {

			// Restore tx dispatcher state
			TransactionDispatcher.suspendDispatching(suspended);
		}
	}

	/**
	 * This class is used by the error(String, Throwable) method to determine how much text was
	 * written to the print stream.
	 */
	private static class CountingWriter extends PrintWriter {
		/**
		 * This holds the sum of the lengths of strings passed to println(String); line separators
		 * and other write paths are not added.
		 */
		private int m_written;

		/**
		 * Constructor. Our superclass is a delegator, so this Writer is the delegate. We
		 * just keep track of sizes.
		 *
		 * @param out The target Writer, who will do the real work; we delegate to the superclass.
		 */
		public CountingWriter(Writer out) {
			super(out);
		}

		/**
		 * We just invoke the superclass and then add the length of the String to our
		 * current count.
		 *
		 * @param s The String to write.
		 */
		@Override
		public void println(String s) {
			super.println(s);
			m_written += s.length();
		}

		/**
		 * We report the aggregate String lengths of everything written so far.
		 *
		 * @return Amount written so far.
		 */
		public int written() {
			return m_written;
		}
	}

	/**
	 * Returns the current file only, not archives, with each line ending in CR LF whatever the
	 * platform separator. On a read failure the exception text is appended instead, so the caller
	 * always gets a string.
	 */
	public static String readLog() {
		initialize();

		StringBuffer sb = new StringBuffer();

		try {
			BufferedReader br = new BufferedReader(new FileReader(s_logPath));
			try {
				for (String line = br.readLine(); line != null; line = br.readLine())
					sb.append(line).append("\r\n");
			}
			finally {
				br.close();
			}
		}
		catch (IOException e) {
			sb.append(e.toString());
		}
		return sb.toString();
	}

	/**
	 * Requests above 10000 lines are capped at 10000. The collected lines are appended in the
	 * reverse of the order ReverseReader returned them, each ending in CR LF, and a read failure
	 * appends the exception text.
	 */
	public static String readLog(int lineCount) {
  	initialize();

  	// Cap the number of lines read
    if (lineCount > 10000) {
      lineCount = 10000;
    }

		StringBuffer sb = new StringBuffer();

		try {
			ReverseReader reader = new ReverseReader(s_logPath);
			try {
				int current = 1;
				List al = new ArrayList(lineCount);
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					al.add(line);

					if (current++ > lineCount)
						break;
				}
				for (int i = al.size() - 1; i > -1; i--)
					sb.append(al.get(i)).append("\r\n");
			}
			finally {
				reader.close();
			}
		}
		catch (IOException e) {
			sb.append(e.toString());
		}
		return sb.toString();
	}

	/**
	 * Guards the writer swap in rollover and the write-and-count steps in log and error.
	 */
	private static final Object s_rolloverMonitor = new Object();

	/**
	 * Suffix of the next archive. It starts at 0 in each process and only grows, so archives are
	 * numbered .0, .1, .2 and upward.
	 */
	private static int s_rolloverNumber = 0;

	private static long s_currentSize = 0L;

	/**
	 * Closes the current file, renames it to path.N, opens a new empty file at the same path (no
	 * append) and advances N. Once N exceeds log_max_archives the oldest archive is deleted.
	 * Example with a maximum of 2: the third rollover creates .2, N becomes 3, and .0 is deleted,
	 * leaving .1 and .2. A failed rename or delete is only printed.
	 */
	public static void rollover() {
		synchronized (s_rolloverMonitor) {
			try {
				s_writer.close();
				File olp = new File(s_logPath);
				File nlp = new File(s_logPath + "." + s_rolloverNumber);
				boolean rename_ok = olp.renameTo(nlp);
				if (!rename_ok) {
					System.err.println("Can't rename " + olp.getAbsolutePath());
				}
				s_writer = new BufferedWriter(new FileWriter(s_logPath));
				s_rolloverNumber += 1;
				if (s_rolloverNumber > Rules.log_max_archives.get()) {
					File delete = new File(s_logPath + "." + (s_rolloverNumber - Rules.log_max_archives.get() - 1));
					boolean delete_ok = delete.delete();
					if (!delete_ok) {
						System.err.println("Can't delete " + delete.getAbsolutePath());
					}
				}
			} catch (IOException ioe) {
				ioe.printStackTrace(System.err);
			}
		}
	}

	/**
	 * Zero or negative means no limit, stored as Long.MAX_VALUE.
	 */
	public static void setMaxSize(long maxSize) {
		Rules.log_max_size.set(maxSize > 0L ? maxSize : 9223372036854775807L);
	}

	/**
	 * Zero or negative means no limit, stored as Integer.MAX_VALUE.
	 */
	public static void setMaxArchives(int maxArchives) {
		Rules.log_max_archives.set(maxArchives > 0 ? maxArchives : 2147483647);
	}

	/**
	 * Each role the process reports adds a letter, so a process with several roles gets several
	 * letters, such as AB. With none, the result is [LISA AGENT:] with nothing after the colon.
	 */
	private static String getLabel() {
		String type = "";
		if (JMSConnectionConstants.isAgentProcess())
			type = type + "A";
		if (JMSConnectionConstants.isBrokerProcess())
			type = type + "B";
		if (JMSConnectionConstants.isConsoleProcess())
			type = type + "C";
		if (JMSConnectionConstants.isDevProcess())
			type = type + "D";

		return "[LISA AGENT:" + type + "]";
	}

	/**
	 * Unknown strings, including null and other casings such as INFO, leave the level unchanged.
	 */
	private static void setLogLevel(Log logger, String logLevel) {
		if ("dev".equals(logLevel))
			logger.setLevel(DEV);
		if ("debug".equals(logLevel))
			logger.setLevel(DEBUG);
		if ("info".equals(logLevel))
			logger.setLevel(INFO);
		if ("warn".equals(logLevel))
			logger.setLevel(WARNING);
		if ("error".equals(logLevel))
			logger.setLevel(ERROR);
	}

	/**
	 * Any level outside 1 to 5 gives ?.
	 */
	public static String getLogLevel(Log logger) {
		String value = "?";
		if (logger.getLevel() == DEV)
			value = "dev";
		if (logger.getLevel() == DEBUG)
			value = "debug";
		if (logger.getLevel() == INFO)
			value = "info";
		if (logger.getLevel() == WARNING)
			value = "warn";
		if (logger.getLevel() == ERROR)
			value = "error";

		return value;
	}

	private static String s_commandLine = "";

	/**
	 * Once the agent is initialized, one shared SimpleDateFormat is used under the root logger's
	 * lock, since that class is not thread-safe. Before that, non-agent processes whose default
	 * locale is not the Locale.ENGLISH instance use a medium date-time format, and all others use
	 * Date.toString.
	 */
	private static String getFormattedTime() {
		if (Agent.getInstance().isInitialized()) {
			synchronized (s_rootLogger) {
				if (s_formatter == null) {
					s_formatter = new SimpleDateFormat("MM/dd HH:mm:ss (SSS)");
				}
				return ((SimpleDateFormat)s_formatter).format(new Date());
			}
		}
		if (!JMSConnectionConstants.isAgentProcess()) {
			Locale currentLocale = Locale.getDefault();
			if (currentLocale != Locale.ENGLISH) {
				DateFormat df = DateFormat.getDateTimeInstance(2, 2, currentLocale);
				return df.format(new Date());
			}
		}
		return new Date().toString();
	}

	/**
	 * Writes contents to name.ext in the temporary directory and returns that file name. It
	 * returns null when the directory is missing or read-only, or when the write fails. A null
	 * name is replaced by a generated id, and the file is marked for deletion when the JVM exits.
	 */
	public static String writeOneOff(String contents, String name, String ext) {
		File lp = new File(System.getProperty("lisa.tmpdir", FileUtils.getAgentDir()));
		if ((lp.exists()) && (lp.canWrite())) {
			if (name == null) {
				name = UUID.newUUID();
			}
			lp = new File(lp, name + "." + ext);
			lp.deleteOnExit();
			try {
				BufferedWriter bw = new BufferedWriter(new FileWriter(lp));
				bw.write(contents);
				bw.close();

				return name + "." + ext;
			}
			catch (IOException e) {
				getLogger().error("writeOneOff", e);
			}
		}

		return null;
	}
}
