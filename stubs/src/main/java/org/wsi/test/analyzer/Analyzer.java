/*
 * Stand-in for org.wsi.test.analyzer.Analyzer of the WS-I Test Tools (the WS-I Basic Profile analyzer and monitor, not served by any
 * registry). Base of the analyzers; prints the tools' messages.
 */
package org.wsi.test.analyzer;

import org.wsi.WSIException;
import org.wsi.test.analyzer.config.AnalyzerConfig;
import org.wsi.test.document.DocumentFactory;

public abstract class Analyzer {
    protected DocumentFactory documentFactory;
    protected AnalyzerConfig analyzerConfig;

    public AnalyzerConfig getAnalyzerConfig() {
        return analyzerConfig;
    }

    public abstract void validateConformance() throws WSIException;

    /** Prints "messageId: defaultMessage [messageData]" to standard error. */
    public void printMessage(String messageId, String messageData, String defaultMessage) {
        staticPrintMessage(messageId, messageData, defaultMessage);
    }

    public static void staticPrintMessage(String messageId, String messageData, String defaultMessage) {
        StringBuilder b = new StringBuilder();
        b.append(messageId).append(": ").append(defaultMessage == null ? "" : defaultMessage);
        if (messageData != null) {
            b.append(' ').append(messageData);
        }
        System.err.println(b);
    }
}
