/*
 * Document factory for the WS-I test library that returns the library's standard implementations.
 * It keeps the most recently created report, log writer and report writer so callers can fetch
 * them after a run. It also holds an optional log text: when that text is non-empty, log readers
 * parse it from memory instead of reading a log by name. The getters return null until the
 * matching new* method has been called.
 */
package com.obvelor.lisa.ws.wsi;

import java.io.StringReader;

import org.wsi.WSIException;
import org.wsi.test.analyzer.config.AnalyzerConfig;
import org.wsi.test.analyzer.config.AnalyzerConfigReader;
import org.wsi.test.analyzer.config.impl.AnalyzerConfigImpl;
import org.wsi.test.analyzer.config.impl.AnalyzerConfigReaderImpl;
import org.wsi.test.document.DocumentFactory;
import org.wsi.test.log.Log;
import org.wsi.test.log.LogReader;
import org.wsi.test.log.LogWriter;
import org.wsi.test.log.MessageEntryHandler;
import org.wsi.test.log.impl.LogImpl;
import org.wsi.test.log.impl.LogReaderImpl;
import org.wsi.test.monitor.config.MonitorConfig;
import org.wsi.test.monitor.config.MonitorConfigReader;
import org.wsi.test.monitor.config.impl.MonitorConfigImpl;
import org.wsi.test.monitor.config.impl.MonitorConfigReaderImpl;
import org.wsi.test.profile.ProfileAssertions;
import org.wsi.test.profile.ProfileAssertionsReader;
import org.wsi.test.profile.impl.ProfileAssertionsImpl;
import org.wsi.test.profile.impl.ProfileAssertionsReaderImpl;
import org.wsi.test.report.Report;
import org.wsi.test.report.ReportWriter;
import org.wsi.test.report.impl.ReportImpl;

public class WSIDocumentFactoryImpl extends DocumentFactory {

    private WSIReportWriterImpl wsiReportWriter;
    private ReportImpl report;
    private WSILogWriterImpl wsiLogWriter;
    /**
     * Starts empty, so by default log readers fall back to reading by name. A null value behaves
     * the same way.
     */
    private String currentLog = "";

    public Log newLog() {
        return new LogImpl();
    }

    public MonitorConfig newMonitorConfig() {
        return new MonitorConfigImpl();
    }

    public AnalyzerConfig newAnalyzerConfig() {
        return new AnalyzerConfigImpl();
    }

    public ProfileAssertions newProfileAssertions() {
        return new ProfileAssertionsImpl();
    }

    /**
     * Each call replaces the kept report, so getReport() returns the last one created.
     */
    public Report newReport() {
        report = new ReportImpl();
        return report;
    }

    public MonitorConfigReader newMonitorConfigReader() {
        return new MonitorConfigReaderImpl();
    }

    public AnalyzerConfigReader newAnalyzerConfigReader() {
        return new AnalyzerConfigReaderImpl();
    }

    public ProfileAssertionsReader newProfileAssertionsReader() {
        return new ProfileAssertionsReaderImpl();
    }

    public LogReader newLogReader() {
        return new LogReaderImpl() {

            // Uses the in-memory log when one is set. Otherwise it defers to the library's reader
            // with the given log name.
            public void readLog(String logName,
                    MessageEntryHandler messageEntryHandler)
                    throws WSIException {
                if (currentLog == null || currentLog.length() <= 0)
                    super.readLog(logName, messageEntryHandler);
                else
                    readLog(new StringReader(currentLog), messageEntryHandler);
            }
        };
    }

    /**
     * Each call replaces the kept writer, and getWsiLogWriter() returns the latest.
     */
    public LogWriter newLogWriter() {
        wsiLogWriter = new WSILogWriterImpl();
        return wsiLogWriter;
    }

    public WSILogWriterImpl getWsiLogWriter() {
        return wsiLogWriter;
    }

    /**
     * Same pattern as the log writer: only the most recent report writer is retrievable.
     */
    public ReportWriter newReportWriter() {
        wsiReportWriter = new WSIReportWriterImpl();
        return wsiReportWriter;
    }

    public WSIReportWriterImpl getWsiReportWriter() {
        return wsiReportWriter;
    }

    public ReportImpl getReport() {
        return report;
    }

    public String getCurrentLog() {
        return currentLog;
    }

    public void setCurrentLog(String currentLog) {
        this.currentLog = currentLog;
    }
}
