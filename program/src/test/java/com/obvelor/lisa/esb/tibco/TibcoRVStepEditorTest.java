package com.obvelor.lisa.esb.tibco;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;

import org.junit.jupiter.api.Test;

import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.jms.JMSNode;

/**
 * The Rendezvous step's editor as the user drives it: the async key of a step that had one is
 * cleared and the step saved.
 */
class TibcoRVStepEditorTest {

    @Test
    void clearingTheAsyncKeyMakesTheStepReceiveAgain() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        TibcoRVStepController controller = new TibcoRVStepController();
        controller.setTestCaseInfo(new TestCaseInfo("t"));
        TibcoRVStep step = controller.getStep();
        step.setAsyncPropKey("orders");
        step.setSubscribeType(JMSNode.ASYNC_DESTINATION_TYPE_Q);

        EventQueue.invokeAndWait(() -> {
            var editor = new TibcoRVStepEditor() {
                void clearAsyncKey() {
                    asyncQueuesDropDown.setText("");
                }
            };
            editor.setController(controller);
            editor.display();
            editor.clearAsyncKey();
            editor.save();
        });

        assertFalse(step.isAsyncReceiver());
    }
}
