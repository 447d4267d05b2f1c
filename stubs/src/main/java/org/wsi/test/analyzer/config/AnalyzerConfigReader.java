/*
 * Stand-in for org.wsi.test.analyzer.config.AnalyzerConfigReader of the WS-I Test Tools (the WS-I Basic Profile analyzer and monitor, not served by any
 * registry). Reads an analyzer configuration file.
 */
package org.wsi.test.analyzer.config;

public interface AnalyzerConfigReader {
}
