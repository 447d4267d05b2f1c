package com.obvelor.lisa.vse.stateful.protocol.appc;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocolConfiguration;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * APPCProtocolConfiguration is a data transfer object for holding protocol configurations (endpoint details). It is
 * used during the installation of APPC VSE and to persist this information to file.
 */
public class APPCProtocolConfiguration extends TransportProtocolConfiguration {

    /**
     * This key is used in the configuration map; it differs from the preference key of the same
     * name in the wizard classes.
     */
    static final String ENDPOINT_KEY = "endPoint";

    public APPCProtocolConfiguration() {
        // Registers the key with a null value so it exists before any endpoint is entered.
        putUnparsed(ENDPOINT_KEY, null);
    }

    public String getEndpointUnparsed() {
        return getUnparsed(ENDPOINT_KEY);
    }

    public void setEndpointUnparsed(String endpointUnparsed) {
        putUnparsed(ENDPOINT_KEY, endpointUnparsed);
    }

    /**
     * Resolves any property references against the running test, whereas the unparsed form keeps
     * the raw text.
     */
    public String getEndpointParsed(TestExec testExec) {
        return getParsed(ENDPOINT_KEY, testExec);
    }

    @Override
    public void initialize(Element element) {
        super.initialize(element);
    }

    @Override
    public void writeSubXML(PrintWriter out) {
        super.writeSubXML(out);
    }
}
