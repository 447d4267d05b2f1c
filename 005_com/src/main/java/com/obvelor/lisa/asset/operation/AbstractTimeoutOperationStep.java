/*
 * Adds an on-timeout setting to operation steps. The setting is stored in an onTimeoutNode child
 * element next to the parent's XML and applied when the operation returns a null response. The
 * configured value chooses whether an error event, a warning event or no event is raised, and it
 * is mapped to the next step to run.
 */
package com.obvelor.lisa.asset.operation;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import com.obvelor.lisa.test.TestEvent;

public abstract class AbstractTimeoutOperationStep<O extends RuntimeOperation<?>> extends AbstractOperationStep<O> {
    private static final String ONTIMEOUT_NODE = "onTimeoutNode";
    /**
     * Stays "abort" unless initialize finds an onTimeoutNode element or setOnTimeout is called.
     */
    private String onTimeout = "abort";

    public String getOnTimeout() {
        return onTimeout;
    }

    public void setOnTimeout(String onTimeout) {
        this.onTimeout = onTimeout;
    }

    public void initialize(TestCase test, Element element) throws TestDefException {
        super.initialize(test, element);
        // When the element is absent, the current value, "abort" by default, is kept.
        String s = XMLUtils.findChildGetItsText(element, ONTIMEOUT_NODE);
        if (s != null) {
            setOnTimeout(s);
        }
    }

    public void writeSubXML(PrintWriter pw) {
        super.writeSubXML(pw);
        if (getOnTimeout() != null) {
            XMLUtils.streamTagAndChild(pw, ONTIMEOUT_NODE, getOnTimeout());
        }
    }

    @Override
    protected void handleResponse(AssetContext context, TestExec testExec, O operation, Object response,
            ProgressCallback progress) throws LisaException {
        // A null response means the operation timed out
        if (response == null && getOnTimeout() != null && !testExec.isStopSoon()) {
            // "continue" raises an error event and "continue (quiet)" a warning event, both with
            // the same message naming the current node. Any other value, such as "abort", raises
            // no event here. Nothing happens when the test is stopping.
            if (getOnTimeout().equals("continue")) {
                String msg = ModuleAsset.resources
                        .get("autogen.asset.operation.AbstractTimeoutOperationStep.str.0",
                             new String[]{testExec.getCurrentNodeName()});
                testExec.raiseEvent(TestEvent.EVENT_ERROR, msg, msg);
            } else if (getOnTimeout().equals("continue (quiet)")) {
                String msg = ModuleAsset.resources
                        .get("autogen.asset.operation.AbstractTimeoutOperationStep.str.0",
                             new String[]{testExec.getCurrentNodeName()});
                testExec.raiseEvent(TestEvent.EVENT_WARNING, msg, msg);
            }
            // Runs for every non-null value, including "abort": the value is treated as a display
            // label and resolved to the name of the step to run next.
            testExec.setNextNode(TestNodeInfo.getStepNameForDisplayLabel(getOnTimeout()));
        }
    }

}
