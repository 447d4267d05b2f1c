/*
 * Stand-in for org.wsi.test.analyzer.config.impl.AnalyzerConfigImpl of the WS-I Test Tools (the WS-I Basic Profile analyzer and monitor, not served by any
 * registry). The analyzer's configuration; only the verbose option is kept.
 */
package org.wsi.test.analyzer.config.impl;

import org.wsi.test.analyzer.config.AnalyzerConfig;

public class AnalyzerConfigImpl implements AnalyzerConfig {
    private boolean verbose;

    public boolean getVerboseOption() {
        return verbose;
    }

    public void setVerboseOption(boolean verbose) {
        this.verbose = verbose;
    }
}
