/*
 * Filters and labels logging calls: java.util.logging Logger.log(LogRecord) and the log4j Category
 * fatal, error, warn and info methods are registered for interception. A static threshold read
 * from the JAVA_LOGGING_LEVEL rule setting drives block, which returns true for records or log4j
 * levels below it. preProcess tags logger calls with the logging category and stores their
 * serialized arguments as the request.
 */
package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.Log;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Intercepts calls to logging
 *
 */
public class LogInterceptor extends AbstractInterceptor {
    
    private static final String LOG4J_NAME = "org.apache.log4j.Category";

    private static final String JAVA_LOGGING_LEVEL = Rules.getString("JAVA_LOGGING_LEVEL", Level.WARNING.getName()); //Defaulting to WARNING level
    private static int s_loggingLevel = Level.WARNING.intValue();
    
    static {
    	// Level.parse accepts a level name or an integer string; on a bad value the catch leaves
    	// s_loggingLevel at the WARNING value 900 set above.
    	try {
    		s_loggingLevel = Level.parse(JAVA_LOGGING_LEVEL).intValue();
    	} catch(IllegalArgumentException e) {
    		Log.getLogger().warn("Property JAVA_LOGGING_LEVEL value (" + JAVA_LOGGING_LEVEL + ") is invalid. Defaulting to WARNING level.");
    	}
    }
    
    protected void loadRules() {
    	Rules.addIntercept("java.util.logging.Logger", "log", "(Ljava/util/logging/LogRecord;)V", true);
    	Rules.addIntercept(LOG4J_NAME, "fatal", "*", false);
    	Rules.addIntercept(LOG4J_NAME, "error", "*", false);
    	Rules.addIntercept(LOG4J_NAME, "warn", "*", false);
    	Rules.addIntercept(LOG4J_NAME, "info", "*", false);
    }

	public boolean block(boolean wayIn, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
		//check if the LogRecord level is under a specified threshold (JAVA_LOGGING_LEVEL)
		if ((src instanceof Logger) && args.length == 1 && args[0] instanceof LogRecord) {
			LogRecord record = ((LogRecord)args[0]);
			// A record without a level counts as OFF (Integer.MAX_VALUE), so it is never below the
			// threshold.
			int level = ((record.getLevel() != null) ? record.getLevel().intValue() : Level.OFF.intValue());
			if (level<s_loggingLevel) {
				return true;
			}
		}
		
		// log4j levels are judged by method name: with the default threshold 900, info (800) is
		// blocked and warn is kept; only a threshold above 900, such as SEVERE, also blocks warn,
		// and fatal and error are never blocked here.
		if (LOG4J_NAME.equals(spec)) {
			if ("warn".equals(method) && s_loggingLevel>Level.WARNING.intValue()) {
				return true;
			} else if ("info".equals(method) && s_loggingLevel>Level.INFO.intValue()) {
				return true;
			}
		}
		
		return false;
	}

    public boolean preProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
        if ((src instanceof Logger) || (LOG4J_NAME.equals(spec))) {
            frame.setCategory(TransactionFrame.CATEGORY_LOGGING);
            frame.setRequest(serialize(args));
        }
        return false;
    }

}
