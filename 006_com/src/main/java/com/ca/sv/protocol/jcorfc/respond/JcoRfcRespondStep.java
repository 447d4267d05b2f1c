/*
 * A respond step for virtual JCo RFC services: it answers an intercepted RFC call by filling the
 * call's JCoFunction from the selected virtual response. It then hands that function back through
 * a queue stored in the test execution state. The function and the queue come from the execution,
 * while the response comes from the base class through getResponse. The hand-over is wrapped in a
 * runnable given to respondLater, so it happens when the base class runs that runnable rather than
 * within respond itself.
 */
package com.ca.sv.protocol.jcorfc.respond;

import com.ca.sv.protocol.jcorfc.JcoRfcProtocol;
import com.ca.sv.protocol.jcorfc.connector.JcoRfcToResponse;
import com.obvelor.lisa.VSE;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.BaseRespondStep;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.sap.conn.jco.JCoFunction;

import java.io.PrintWriter;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

@Step(
        nameKey = "vse.protocol.jcorfc.respond.JcoRfcRespondStep.name",
        descriptionKey = "vse.protocol.jcorfc.respond.JcoRfcRespondStep.description",
        moduleKey = "com.obvelor.lisa.vse.ModuleVSE",
        category = "virtServEnvNodes",
        controller = "com.ca.sv.protocol.jcorfc.respond.JcoRfcRespondStepController",
        editor = "com.ca.sv.protocol.jcorfc.respond.JcoRfcRespondStepEditor",
        iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse",
        iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse.lg")
public class JcoRfcRespondStep extends BaseRespondStep {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
    private static final Logger log = LoggerFactory.getLogger(JcoRfcRespondStep.class);
    @NonNls
    private static final String TYPE_NAME = ModuleVSE.resources.get("vse.protocol.jcorfc.respond.JcoRfcRespondStep.type");
    /**
     * Preference key the base class uses for this step's response list, returned by
     * getResponsePropertyKey.
     */
    private static final String RESPONSE_LIST_PREF_KEY = "lisa.vse.jcorfc.response.list";

    @NonNls
    private static final String NO_RESPONSE_ERR_MSG = ModuleVSE.resources.get("vse.protocol.jcorfc.respond.JcoRfcRespondStep.noresponse");
    @NonNls
    private static final String NO_FUNCTION_ERR_MSG = ModuleVSE.resources.get("vse.protocol.jcorfc.respond.JcoRfcRespondStep.nofunction");
    @NonNls
    private static final String NO_QUEUE_ERR_MSG = ModuleVSE.resources.get("vse.protocol.jcorfc.respond.JcoRfcRespondStep.noqueue");

    public JcoRfcRespondStep() {
        super(true);
    }

    @Override
    protected String getResponsePropertyKey() {
        return RESPONSE_LIST_PREF_KEY;
    }

    @Override
    public void initialize(TestCase testCase, Element element) throws TestDefException {
        super.initialize(testCase, element);
    }

    /**
     * Missing inputs are checked in the order response, function, queue, and the first one missing
     * ends the step with a RuntimeException carrying its localized message. The function is filled
     * from the response before the hand-over is scheduled, so the queued function already carries
     * the response data.
     */
    @Override
    protected void respond(TestExec testExec) throws Exception {
        TransientResponse response = getResponse(testExec);
        JCoFunction function = JcoRfcProtocol.getFunctionFromTestExec(testExec);
        // The queue is read from the state key lisa.vse.jcorfc.response.queue, the same key the
        // controller lists as referenced.
        BlockingQueue<JCoFunction> responseQueue = (BlockingQueue<JCoFunction>) testExec.getStateValue("lisa.vse.jcorfc.response.queue");
        if (response == null) {
            throw new RuntimeException(NO_RESPONSE_ERR_MSG);
        }
        if (function == null)
            throw new RuntimeException(NO_FUNCTION_ERR_MSG);
        if (responseQueue == null) {
            throw new RuntimeException(NO_QUEUE_ERR_MSG);
        }
        JcoRfcToResponse.updateFunctionFromResponse(function, response, testExec);
        respondLater(testExec, response, new Runnable() {
            @Override
            public void run() {
                // The outgoing function's XML is built and logged only when VSE debug output is
                // on.
                if (VSE.isDebugEnabled()) {
                    VSE.debug(testExec, "Response on the Wire", function.toXML());
                }
                // Keep retrying until the function has been handed to the waiting queue
                while (true) {
                    try {
                        // put blocks while the queue has no room, and an interrupt simply starts
                        // another put, so the runnable ends only once the function is in the
                        // queue.
                        responseQueue.put(function);
                        break;
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        });
    }

    @Override
    public void writeSubXML(PrintWriter out) {
        super.writeSubXML(out);
    }

    public String getTypeName() throws Exception {
        return TYPE_NAME;
    }

    @Override
    public String generateName() {
        return super.generateName();
    }
}
