/*
 * Defines the test step that sends virtual-service responses back to the SAP system as IDocs. When
 * the step runs, respond reads the response list kept under this step's property key and reads the
 * pending destination system from test state. It resolves properties in every non-binary body,
 * then schedules each response with a non-empty body through the base class's respondLater, with a
 * JcoIDocResponse as the deferred sender. Responses with an empty or null body are logged and
 * skipped. An empty or missing list only logs a warning. Initialization, XML writing and naming
 * are passed to BaseRespondStep unchanged.
 */
package com.ca.sv.protocol.jcoidoc.respond;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.BaseRespondStep;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;

import java.io.PrintWriter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * JcoIdocRespondStep provides a means to respond from the virtual service environment back to the SAP system
 * for a particular test response step.
 * 
 */
@Step(
        nameKey = "vse.protocol.jcoidoc.respond.JcoIdocRespondStep.name",
        descriptionKey = "vse.protocol.jcoidoc.respond.JcoIdocRespondStep.description",
        moduleKey = "com.obvelor.lisa.vse.ModuleVSE", 
        category = "virtServEnvNodes",
        controller = "com.ca.sv.protocol.jcoidoc.respond.JcoIdocRespondStepController",
        editor = "com.ca.sv.protocol.jcoidoc.respond.JcoIdocRespondStepEditor",
        iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse",
        iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse.lg" 
)
public class JcoIdocRespondStep extends BaseRespondStep {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

    private static final Logger log = LoggerFactory.getLogger(JcoIdocRespondStep.class);

    /**
     * Display name of the step type, read once from the module's resource bundle when the class
     * loads.
     */
    @NonNls
    private static final String TYPE_NAME = ModuleVSE.resources.get(
            "vse.protocol.jcoidoc.respond.JcoIdocRespondStep.type", new String[0]);

    /**
     * Key under which the base class keeps the list of responses for this step.
     */
    private static final String RESPONSE_LIST_PREF_KEY = "lisa.vse.jcoidoc.response.list";

    public JcoIdocRespondStep() {
        super(true);
    }

    @Override
    protected String getResponsePropertyKey() {
        return RESPONSE_LIST_PREF_KEY;
    }

    public String getTypeName() throws Exception {
        return TYPE_NAME;
    }

    @Override
    public String generateName() {
        return super.generateName();
    }

    @Override
    public void initialize(TestCase testCase, Element element) throws TestDefException {
        super.initialize(testCase, element);
    }

    @Override
    public void writeSubXML(PrintWriter out) {
        super.writeSubXML(out);
    }

    @Override
    protected void respond(TestExec testExec) throws Exception {
        List<TransientResponse> responses = getResponseList(testExec);
        // Destination comes from test state and may be null; here it is only used in log text and
        // passed on as is to each deferred sender.
        String responseDestinationSystem = (String) testExec.getStateValue("lisa.vse.jcoidoc.current.pending.response.destination");
        if (responses != null && responses.size() > 0) {
            if (log.isDebugEnabled()) {
                log.debug("Got {} responses from VSE to send to {}", responses.size(), responseDestinationSystem);
            }
            // Properties are resolved before the empty-body check, so a body that resolves to an
            // empty string is skipped as well.
            prepareResponses(responses, testExec);
            for (TransientResponse response : responses) {
                // Each response gets its own deferred sender. An empty body is logged and does not
                // stop the remaining responses from being scheduled.
                if (response.getBodyAsString() != null && response.getBodyAsString().length() > 0) {
                    doRespondLater(testExec, responseDestinationSystem, response);
                } else {
                    log.error("No response found for destination {}", responseDestinationSystem);
                }
            }
        } else {
            log.warn("Did not find any response to respond with for {}", responseDestinationSystem);
        }
    }

    private void doRespondLater(TestExec testExec, String responseDestinationSystem, TransientResponse response) {
        // The same response object goes to the sender and to the base class, so the body resolved
        // in prepareResponses is the one that gets converted and sent.
        JcoIDocResponse later = new JcoIDocResponse(responseDestinationSystem, response);
        respondLater(testExec, response, later);
    }

    /**
     * Resolves properties in the bodies of all non-binary responses.
     * @param responses
     * @param testExec
     */
    private void prepareResponses(List<TransientResponse> responses, TestExec testExec) {
        for (TransientResponse response : responses) {
            // Binary bodies are left as they are; only text bodies go through parseInState, whose
            // resolved string replaces the body.
            if (!response.isBinary())
                response.setBody(testExec.parseInState(response.getBodyAsString(), true));
        }
    }

}
