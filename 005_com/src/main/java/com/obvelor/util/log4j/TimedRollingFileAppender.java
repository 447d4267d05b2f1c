package com.obvelor.util.log4j;

import org.apache.log4j.RollingFileAppender;

/**
 * The rolling file appender of the servers' logs, named in their log4j settings.
 */
public class TimedRollingFileAppender extends RollingFileAppender {
}
