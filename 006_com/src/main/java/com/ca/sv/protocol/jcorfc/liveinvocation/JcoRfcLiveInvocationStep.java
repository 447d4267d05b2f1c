package com.ca.sv.protocol.jcorfc.liveinvocation;

import com.ca.sv.protocol.jcorfc.JcoRfcProtocol;
import com.ca.sv.protocol.jcorfc.connector.JcoOutboundConnector;
import com.ca.sv.protocol.jcorfc.connector.JcoRfcToResponse;
import com.ca.sv.protocol.jcorfc.respond.JcoOutboundConnectorCache;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.BaseLiveInvocationStep;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.util.XMLUtils;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;

import java.io.PrintWriter;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Implements the Live Invocation Step.
 */
@Step(nameKey                = "vse.protocol.jcorfc.liveinvocation.JcoRfcLiveInvocationStep.name",
descriptionKey       = "vse.protocol.jcorfc.liveinvocation.JcoRfcLiveInvocationStep.description",
moduleKey            = "com.obvelor.lisa.vse.ModuleVSE",
category             = "virtServEnvNodes",
controller           = "com.ca.sv.protocol.jcorfc.liveinvocation.JcoRfcLiveInvocationStepController",
editor               = "com.ca.sv.protocol.jcorfc.liveinvocation.JcoRfcLiveInvocationStepEditor",
iconSmall            = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse",
iconLarge            = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse.lg")
public class JcoRfcLiveInvocationStep extends BaseLiveInvocationStep {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Acme Software Ltd.  All rights reserved";

    private static final Logger log = LoggerFactory.getLogger(JcoRfcLiveInvocationStep.class);

    /** The type name from the module resources. */
    @NonNls private static final String TYPE_NAME
    = ModuleVSE.resources.get("vse.protocol.jcorfc.liveinvocation.JcoRfcLiveInvocationStep.type");

    /** The error message used when no JCo function is available, from the module resources. */
    @NonNls private static final String NO_RESPONSE_ERR_MSG
    = ModuleVSE.resources.get("vse.protocol.jcorfc.liveinvocation.JcoRfcLiveInvocationStep.noresponse");

    private String propertyFile;

    private String systemName;


    /**
     * Sends the current JCo function to the configured destination and stores the result as the response.
     *
     * @param testExec the test exec
     *
     * @throws TestRunException if there is no function or the call fails
     */
    protected void execute(TestExec testExec) throws TestRunException {
        // The function comes from the test state; without one there is nothing to send, so the
        // step fails.
        JCoFunction function = JcoRfcProtocol.getFunctionFromTestExec(testExec);
        if (function == null) {
            throw new TestRunException(NO_RESPONSE_ERR_MSG, null);
        }

        // Both values may hold property references, which are resolved against the current state
        // on every run.
        String destination = testExec.parseInState(getSystemName());
        String propFile = testExec.parseInState(getPropertyFile());
        try {
            // Connectors are reused by destination and property file, so runs with the same pair
            // share one connector.
            JcoOutboundConnector outboundConnector = JcoOutboundConnectorCache.get(destination, propFile);

            // The function object is sent and its result fields are filled in place, so it is read
            // again afterwards.
            outboundConnector.execute(function);
        } catch (JCoException | ExecutionException e) {
            log.error("Error executing JCo function " + function.getName() + " on " + destination, e);
            throw new TestRunException("Error executing JCo function " + function.getName() + " on " + destination, e);
        }

        // The response is built only after a successful call, from the function as it now stands.
        Response response = JcoRfcToResponse.format(null, function);
        setResponse(testExec, response);

    }

    /**
     * Prepares the step.
     *
     * @param test the test
     *
     * @throws LisaException the lisa exception
     */
    @Override
    public void prepare(TestCase test) throws LisaException {
        super.prepare(test);
    }

    /**
     * Destroys the step.
     *
     * @param ts the test exec
     */
    @Override
    public void destroy(TestExec ts) {
        super.destroy(ts);
    }

    /**
     * Returns the generated name.
     *
     * @return the generated name
     */
    @Override
    public String generateName() {
        return super.generateName();
    }

    /**
     * Returns the type name.
     *
     * @return the type name
     *
     * @throws Exception the exception
     */
    public String getTypeName() throws Exception {
        return TYPE_NAME;
    }

    /**
     * Reads the step configuration from XML.
     *
     * @param testCase the test case
     * @param element  the element
     */
    @Override
    public void initialize(TestCase testCase, Element element) {
        super.initialize(testCase, element);
        // The element names must match writeSubXML, or saved values are lost on reload.
        setSystemName(XMLUtils.findChildGetItsText(element, "serverRFCDestinationName"));
        setPropertyFile(XMLUtils.findChildGetItsText(element, "serverRFCDestinationPropsFile"));
    }

    /**
     * Writes the step configuration as XML.
     *
     * @param out the out
     */
    @Override
    public void writeSubXML(PrintWriter out) {
        super.writeSubXML(out);
        // Null values are written as they stand; the editor only rejects blanks when saving
        // through the GUI.
        XMLUtils.streamTagAndChild(out, "serverRFCDestinationName", getSystemName());
        XMLUtils.streamTagAndChild(out, "serverRFCDestinationPropsFile", getPropertyFile());
    }

    public String getPropertyFile() {
        return propertyFile;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setPropertyFile(String propertyFile) {
        this.propertyFile = propertyFile;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }
}
