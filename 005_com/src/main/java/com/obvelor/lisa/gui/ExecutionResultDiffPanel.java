package com.obvelor.lisa.gui;

import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.xml.XMLDiffOptions;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shows how an execution result differs from its expected result, compared with its XML diff
 * options.
 */
public class ExecutionResultDiffPanel extends JPanel {

    private static final Log log = LogFactory.getLog(ExecutionResultDiffPanel.class);

    /** Configuration property holding the serialized XML diff options of generated baselines. */
    public static final String XML_DIFF_CONFIG_PROPERTY = "lisa.baseline.xmldiff.config";

    private XMLDiffOptions xmlDiffOptions = new com.obvelor.lisa.xml.xmldiff.XMLDiffOptions();

    public XMLDiffOptions getXmlDiffOptions() {
        return xmlDiffOptions;
    }

    /**
     * Puts the XML diff options (the defaults when null) into the configuration, unless it holds
     * them already.
     */
    public static void addDefaultValuesToConfig(Configuration configuration, XMLDiffOptions options) {
        try {
            ParameterList props = configuration.getProps(null);
            if (!props.containsKey(XML_DIFF_CONFIG_PROPERTY)) {
                String val = com.obvelor.lisa.xml.xmldiff.XMLDiffOptions.toXML(
                        options != null ? options : new com.obvelor.lisa.xml.xmldiff.XMLDiffOptions()).replace("\n", "");
                props.addParameter(new Parameter(XML_DIFF_CONFIG_PROPERTY, val));
            }
        } catch (TestDefException e) {
            log.warn("Cannot add the XML diff options to the configuration", e);
        }
    }
}
