package com.obvelor.lisa.gui.console;

import org.apache.log4j.spi.LoggingEvent;

/**
 * Where the system messages of the workstation are shown.
 */
public interface IConsoleWriter {

    void write(LoggingEvent event);
}
