/*
 * Stand-in for org.snmp4j.log.Log4jLogFactory (SNMP4J's log4j binding, dropped from the snmp4j versions
 * served here): SNMP4J log adapters that write through log4j 1.2 loggers of the same name.
 * Needs org.snmp4j:snmp4j and log4j:log4j on the stubs module's class path.
 */
package org.snmp4j.log;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Log4jLogFactory extends LogFactory {
    public Log4jLogFactory() {
    }

    protected LogAdapter createLogger(Class c) {
        return new Adapter(Logger.getLogger(c));
    }

    protected LogAdapter createLogger(String className) {
        return new Adapter(Logger.getLogger(className));
    }

    public LogAdapter getRootLogger() {
        return new Adapter(Logger.getRootLogger());
    }

    private static final class Adapter implements LogAdapter {
        private final Logger logger;

        Adapter(Logger logger) {
            this.logger = logger;
        }

        public boolean isDebugEnabled() {
            return logger.isDebugEnabled();
        }

        public boolean isInfoEnabled() {
            return logger.isInfoEnabled();
        }

        public boolean isWarnEnabled() {
            return logger.isEnabledFor(Level.WARN);
        }

        public void debug(Serializable message) {
            logger.debug(message);
        }

        public void info(CharSequence message) {
            logger.info(message);
        }

        public void warn(Serializable message) {
            logger.warn(message);
        }

        public void error(Serializable message) {
            logger.error(message);
        }

        public void error(CharSequence message, Throwable t) {
            logger.error(message, t);
        }

        public void fatal(Object message) {
            logger.fatal(message);
        }

        public void fatal(CharSequence message, Throwable t) {
            logger.fatal(message, t);
        }

        public void setLogLevel(LogLevel level) {
            logger.setLevel(toLog4j(level));
        }

        public LogLevel getLogLevel() {
            return fromLog4j(logger.getLevel());
        }

        public LogLevel getEffectiveLogLevel() {
            return fromLog4j(logger.getEffectiveLevel());
        }

        public String getName() {
            return logger.getName();
        }

        public Iterator getLogHandler() {
            return Collections.list(logger.getAllAppenders()).iterator();
        }

        private static Level toLog4j(LogLevel level) {
            if (level == null) {
                return null;
            }
            switch (level.getLevel()) {
            case LogLevel.LEVEL_OFF:
                return Level.OFF;
            case LogLevel.LEVEL_ALL:
                return Level.ALL;
            case LogLevel.LEVEL_TRACE:
                return Level.TRACE;
            case LogLevel.LEVEL_DEBUG:
                return Level.DEBUG;
            case LogLevel.LEVEL_INFO:
                return Level.INFO;
            case LogLevel.LEVEL_WARN:
                return Level.WARN;
            case LogLevel.LEVEL_ERROR:
                return Level.ERROR;
            case LogLevel.LEVEL_FATAL:
                return Level.FATAL;
            default:
                return null;
            }
        }

        private static LogLevel fromLog4j(Level level) {
            if (level == null) {
                return LogLevel.NONE;
            }
            switch (level.toInt()) {
            case Level.OFF_INT:
                return LogLevel.OFF;
            case Level.ALL_INT:
                return LogLevel.ALL;
            case Level.TRACE_INT:
                return LogLevel.TRACE;
            case Level.DEBUG_INT:
                return LogLevel.DEBUG;
            case Level.INFO_INT:
                return LogLevel.INFO;
            case Level.WARN_INT:
                return LogLevel.WARN;
            case Level.ERROR_INT:
                return LogLevel.ERROR;
            case Level.FATAL_INT:
                return LogLevel.FATAL;
            default:
                return LogLevel.NONE;
            }
        }
    }
}
