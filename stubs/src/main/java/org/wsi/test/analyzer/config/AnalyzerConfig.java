/*
 * Stand-in for org.wsi.test.analyzer.config.AnalyzerConfig of the WS-I Test Tools (the WS-I Basic Profile analyzer and monitor, not served by any
 * registry). The analyzer's configuration.
 */
package org.wsi.test.analyzer.config;

public interface AnalyzerConfig {
    boolean getVerboseOption();
}
