/*
 * Sends a virtual-service response back over a TCP connection. respond takes the current
 * TCPTransaction from the test state and gets a response, using an empty text response if there is
 * none. It lets subclasses adjust that response, converts it to bytes and appends it to the
 * transaction. It then schedules the actual send through respondLater. A transaction must already
 * be stored under "lisa.vse.tcp.current.transaction" before this step runs, or the step throws.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp.respond;

import com.obvelor.lisa.VSE;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.BaseRespondStep;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.lisa.vse.stateful.protocol.tcp.playback.TCPTransaction;
import com.obvelor.util.ByteUtils;
import com.obvelor.util.StrUtil;

import java.io.UnsupportedEncodingException;

@Step(
		nameKey="com.obvelor.lisa.vse.stateful.protocol.tcp.respond.TCPRespondStep.name",
		descriptionKey="com.obvelor.lisa.vse.stateful.protocol.tcp.respond.TCPRespondStep.description",
		moduleKey="com.obvelor.lisa.vse.ModuleVSE", 
		category="virtServEnvNodes",
		controller="com.obvelor.lisa.vse.stateful.protocol.tcp.respond.TCPRespondStepController",
		editor="com.obvelor.lisa.vse.stateful.protocol.tcp.respond.TCPRespondStepEditor",
		iconSmall="com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse", 
		iconLarge="com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse.lg"
)
public class TCPRespondStep extends BaseRespondStep {

    private static final String TYPE_NAME =     ModuleLegacy.resources.get("vse.tcp.respond.node.name");
    /**
     * Returned to the base class as the property key under which the list of responses is kept.
     */
    private static final String RESPONSE_LIST_PREF_KEY = "lisa.vse.tcp.response.list";
    
    public TCPRespondStep() {
        super(true);
    }

    public String getTypeName() throws Exception {
        return TYPE_NAME;
    }

    @Override
    protected String getResponsePropertyKey() {
        return RESPONSE_LIST_PREF_KEY;
    }

    @Override
    protected void respond(final TestExec test) throws Exception {
        // Fetched first so that a missing transaction fails the step before any response is built
        // or queued.
        final TCPTransaction transaction = getTransaction(test);
        final TransientResponse response = getTransientResponse(test);
        updateTransientResponse(test, response);
        // The bytes must be appended before the send is scheduled, because the deferred task only
        // calls transaction.send() and passes no data of its own.
        addResponseToTransaction(test, transaction, response);
        sendResponseOnTheWire(test, transaction, response);
    }

    /**
     * Subclasses may do some work on the transient response here.
     * 
     * @param test
     * @param response
     */
    protected void updateTransientResponse(final TestExec test, TransientResponse response) {
    }

    private void sendResponseOnTheWire(final TestExec test, final TCPTransaction transaction, final TransientResponse response) {
        // The send is not done here; respondLater is given a task, and the transaction is written
        // only when that task runs.
        respondLater(test, response, new Runnable() {

            public void run() {
                transaction.send();
            }

            @Override
            public String toString() {
                // The task's label is built from the response's text, so whatever lists pending
                // tasks shows which response is queued.
                return ModuleVSE.resources.get("autogen.vse.stateful.protocol.cics.CICSRespondStep.str.2",
                        response.toString());
            }
        });
    }

    protected void addResponseToTransaction(final TestExec test, final TCPTransaction transaction, final TransientResponse response) {
        byte[] responseBytes;
        // Binary bodies are sent unchanged; text bodies first have test-state references resolved,
        // then are encoded.
        if (response.isBinary()) {
            responseBytes = response.getBodyAsByteArray();
            // Guarded because building the hex dump costs work even when the debug output would be
            // discarded.
            if (VSE.isDebugEnabled())
                VSE.debug(test, "TCP Response: ", ByteUtils.getPrettyPrintBytesToHexString(responseBytes, "cp1252"));
        } else {
            // safeString is applied before state parsing, so the call works on a text body that
            // was never set.
            String bodyAsString = test.parseInState(StrUtil.safeString(response.getBodyAsString()));
            VSE.debug(test, "TCP Response: ", bodyAsString);
            try {
                // Encoded in the response's own charset; if the JVM does not support that charset,
                // the platform default encoding is used instead.
                responseBytes = bodyAsString.getBytes(response.getCharset());
            } catch (UnsupportedEncodingException e) {
                responseBytes = bodyAsString.getBytes();
            }
        }
        transaction.addResponse(responseBytes);
        // The metadata flag marks the transaction complete after this response; a missing flag
        // counts as false, which leaves the transaction open.
        transaction.setComplete(StrUtil.safeBooleanValue(response.getMetaData().get("lisa.vse.close_socket_after_response"), false));
    }

    /**
     * @param test
     * @return a transient response
     * @throws Exception
     */
    private TransientResponse getTransientResponse(final TestExec test) throws Exception {
        TransientResponse response = getResponse(test);
        // With no configured response, an empty non-binary body is used, so a zero-length byte
        // array is appended and the send still happens.
        if (response == null) {
            response = new Response().createTransientCopy();
            response.setBody("");
            response.setBinary(false);
        }
        return response;
    }

    /**
     * @param test
     * @return current transaction
     */
    private TCPTransaction getTransaction(final TestExec test) {
        TCPTransaction transaction = (TCPTransaction) test.getStateObject("lisa.vse.tcp.current.transaction");
        // The transaction is placed in the test state before this step runs; without it there is
        // nothing to reply on, so the step fails with a localized message.
        if (transaction == null)
            throw new RuntimeException(
                    ModuleVSE.resources.get("autogen.vse.stateful.protocol.tcp.respond.TCPRespondStep.str.0"));
        return transaction;
    }

    @Override
    public String generateName() {
        return ModuleVSE.resources.get("autogen.vse.stateful.protocol.tcp.respond.TCPRespondStep.str.1");
    }
}
