/*
 * Stand-in for org.wsi.test.document.DocumentFactory of the WS-I Test Tools (the WS-I Basic Profile analyzer and monitor, not served by any
 * registry). Makes the tools' documents. newInstance() makes the factory class named by the system property
 * "wsi.document.factory".
 */
package org.wsi.test.document;

import org.wsi.WSIException;
import org.wsi.test.analyzer.config.AnalyzerConfig;
import org.wsi.test.analyzer.config.AnalyzerConfigReader;
import org.wsi.test.log.Log;
import org.wsi.test.log.LogReader;
import org.wsi.test.log.LogWriter;
import org.wsi.test.monitor.config.MonitorConfig;
import org.wsi.test.monitor.config.MonitorConfigReader;
import org.wsi.test.profile.ProfileAssertions;
import org.wsi.test.profile.ProfileAssertionsReader;
import org.wsi.test.report.Report;
import org.wsi.test.report.ReportWriter;

public abstract class DocumentFactory {
    public static final String PROPERTY_NAME = "wsi.document.factory";

    public static DocumentFactory newInstance() throws WSIException {
        String name = System.getProperty(PROPERTY_NAME);
        if (name == null || name.isEmpty()) {
            throw new WSIException("No document factory: the system property " + PROPERTY_NAME + " is not set");
        }
        try {
            return (DocumentFactory) Class.forName(name, true, Thread.currentThread().getContextClassLoader() != null
                    ? Thread.currentThread().getContextClassLoader() : DocumentFactory.class.getClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new WSIException("Cannot make the document factory " + name, e);
        }
    }

    public abstract Log newLog();

    public abstract MonitorConfig newMonitorConfig();

    public abstract AnalyzerConfig newAnalyzerConfig();

    public abstract ProfileAssertions newProfileAssertions();

    public abstract Report newReport();

    public abstract MonitorConfigReader newMonitorConfigReader();

    public abstract AnalyzerConfigReader newAnalyzerConfigReader();

    public abstract ProfileAssertionsReader newProfileAssertionsReader();

    public abstract LogReader newLogReader();

    public abstract LogWriter newLogWriter();

    public abstract ReportWriter newReportWriter();
}
