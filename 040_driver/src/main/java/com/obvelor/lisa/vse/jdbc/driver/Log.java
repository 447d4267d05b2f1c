/*
 * Provides a leveled text logger in which levels are ordered integers and a message is printed
 * only when the logger's level is at least the message's level. One root logger named "lisa" is
 * built during class initialization. Its constructor asks Rules for a level string, parsed by
 * convertStringToLevel, and for a target, opened by openPrintStream as stdout, stderr or a file
 * path, with a fallback to stderr if the file cannot be opened. Both getLogger methods hand out
 * that same shared instance, so every caller writes to one stream at one level.
 */
package com.obvelor.lisa.vse.jdbc.driver;

import java.io.FileNotFoundException;
import java.io.PrintStream;

public class Log
{
	public static final int OFF = 0;
	public static final int FATAL = 1;
	public static final int ERROR = 2;
	public static final int WARN = 3;
	public static final int INFO = 4;
	public static final int DEBUG = 5;
	public static final int DEV = 6;

	public static String convertLevelToString(int logLevel) {
		switch (logLevel) {
			case OFF:
				return "OFF";
			case ERROR:
				return "ERROR";
			case WARN:
				return "WARN";
			case INFO:
				return "INFO";
			case DEBUG:
				return "DEBUG";
			case DEV:
				return "DEV";
			default:
				return "";
		}
	}
	
	/**
	 * Matching ignores case. Any other string, including null (equalsIgnoreCase returns false for
	 * it), gives OFF and so silences the logger.
	 */
	public static int convertStringToLevel(String logLevel) {
		if ("dev".equalsIgnoreCase(logLevel)) {
			return DEV;
		} else if ("debug".equalsIgnoreCase(logLevel)) {
			return DEBUG;
		} else if ("info".equalsIgnoreCase(logLevel)) {
			return INFO;
		} else if ("warn".equalsIgnoreCase(logLevel)) {
			return WARN;
		} else if ("error".equalsIgnoreCase(logLevel)) {
			return ERROR;
		} else if ("off".equalsIgnoreCase(logLevel)) {
			return OFF;
		} else {
			return OFF;
		}
	}

	private static Log rootLogger = new Log("lisa");

	public static Log getLogger()
	{
		return rootLogger;
	}

	/**
	 * The name is ignored; every caller gets the shared root logger.
	 */
	public static synchronized Log getLogger(String logName)
	{
		return rootLogger;
	}

	private static PrintStream openPrintStream(String logTarget)
	{
		PrintStream stream;
		if ("stdout".equalsIgnoreCase(logTarget)) {
			stream = System.out;
		} else if ("stderr".equalsIgnoreCase(logTarget)) {
			stream = System.err;
		} else {
			try {
				// Opening a PrintStream on a file name creates the file or truncates an existing
				// one.
				stream = new PrintStream(logTarget);
			} catch (FileNotFoundException e) {
				System.err.println("Could not open " + logTarget + " for logging; defaulting to stderr");
				stream = System.err;
			}
		}
		return stream;
	}

	private String name;
	private int level;

	private PrintStream target;

	private String logTargetName;

	public Log(String name)
	{
		this.name = name;
		this.level = convertStringToLevel(Rules.getLogLevel(name));
		this.logTargetName = Rules.getLogTarget(name);
		target = openPrintStream(logTargetName);
	}

	public String toString()
	{
		return "Name: " + name + ", Level: " + convertLevelToString(level) + ", Target: " + logTargetName;
	}

	public void dev(String text)
	{
		if (isDevEnabled()) {
			log("[DEV] "+text);
		}
	}

	public boolean isDevEnabled()
	{
		// Each check compares with >=, so a level enables itself and every lower level: INFO (4)
		// enables info, warn, error and fatal but not debug (5). OFF (0) enables none because
		// FATAL is 1.
		return level >= DEV;
	}

	public void debug(String text)
	{
		if (isDebugEnabled()) {
			log("[DEBUG] "+text);
		}
	}

	public boolean isDebugEnabled()
	{
		return level >= DEBUG;
	}

	public void info(String text)
	{
		if (isInfoEnabled()) {
			log("[INFO] "+text);
		}
	}

	public boolean isInfoEnabled()
	{
		return level >= INFO;
	}

	public void warn(String text)
	{
		if (isWarnEnabled()) {
			log("[WARN] "+text);
		}
	}

	public boolean isWarnEnabled()
	{
		return level >= WARN;
	}

	public void error(String text)
	{
		if (isErrorEnabled()) {
			log("[ERROR] "+text);
		}
	}

	public boolean isErrorEnabled()
	{
		return level >= ERROR;
	}

	public void fatal(String text)
	{
		if (isFatalEnabled()) {
			log("[FATAL] "+text);
		}
	}

	public boolean isFatalEnabled()
	{
		return level >= FATAL;
	}

	/**
	 * Writes unconditionally; the level test is done by the public callers before they add the
	 * tag.
	 */
	protected void log(String text)
	{
		target.println(text);
	}

	public PrintStream getPrintStream()
	{
		return target;
	}
	
}
