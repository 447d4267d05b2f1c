/*
 * Stand-in for org.wsi.test.analyzer.config.impl.AnalyzerConfigReaderImpl of the WS-I Test Tools (the WS-I Basic Profile analyzer and monitor, not served by any
 * registry). Reads an analyzer configuration file (never asked here: the analyzer is not present).
 */
package org.wsi.test.analyzer.config.impl;

import org.wsi.test.analyzer.config.AnalyzerConfigReader;

public class AnalyzerConfigReaderImpl implements AnalyzerConfigReader {
}
