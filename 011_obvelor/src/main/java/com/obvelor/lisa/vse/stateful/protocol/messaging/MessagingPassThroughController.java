/*
 * Keeps one pass-through step object as an attribute under the subclass's key and lets the
 * test-case editor see and update its on-error link. initNewOne creates the step only when no such
 * attribute exists yet, while migrate stores a given object in its place. The connection, rename
 * and XML methods all read the step back from that same attribute.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging;

import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;
import com.obvelor.lisa.test.StepNameChangeListener;
import com.obvelor.util.StrUtil;

import java.io.PrintWriter;
import java.util.Collection;

/**
 * Concrete implementation should extend this class
 */
public abstract class MessagingPassThroughController extends TestNodeInfo implements StepNameChangeListener {

    /**
     * Key for editor and controller attributes
     *
     * @return key
     */
    protected abstract String getStepInstanceKey();

    public String loadSmallIcon() {
        return Strings.get("icon.tctree.vse", "doc.gif");
    }

    public String loadLargeIcon() {
        return Strings.get("icon.tctree.vse.lg", "doc.gif");
    }

    @Override
    public void initNewOne() {
        // The check keeps an existing step when the node is initialised again; the zero-to-zero
        // think time and the self-pointing next node are set only together with a new step.
        if (getAttribute(getStepInstanceKey()) == null) {
            MessagingPassThroughStep step = createStepInstance();
            setThinkTime(0L, 0L);
            setNextNode(this);
            putAttribute(getStepInstanceKey(), step);
        }
    }

    /**
     * @return what we expect the step instance to be
     */
    protected abstract MessagingPassThroughStep createStepInstance();

    @Override
    public void migrate(Object o) {
        MessagingPassThroughStep step = (MessagingPassThroughStep) o;
        putAttribute(getStepInstanceKey(), step);
    }

    @Override
    public void gatherOtherConnections(Collection<StepConnection> connections) {
        MessagingPassThroughStep step = (MessagingPassThroughStep) getAttribute(getStepInstanceKey());
        // A missing step is passed on as a null on-error name instead of failing.
        String s = step == null ? null : step.getOnError();
        StepConnection.onError(getName(), s, this, connections);
    }

    @Override
    public void secondaryStepReferenceChanged(StepConnection gatherFrom, String name) {
        MessagingPassThroughStep step = (MessagingPassThroughStep) getAttribute(getStepInstanceKey());
        // Only an on-error connection whose source is this node retargets the step; other
        // connection types or source steps leave it unchanged.
        if (step != null && gatherFrom.getType() == StepConnectionType.ON_ERROR
                && gatherFrom.getSourceStep().equals(getName())) {
            step.setOnError(name);
        }
    }

    @Override
    public void stepNameChanged(String oldName, String newName) {
        MessagingPassThroughStep step = (MessagingPassThroughStep) getAttribute(getStepInstanceKey());
        // The on-error name is replaced only when it matches the old step name exactly.
        if (step != null && StrUtil.safeString(step.getOnError()).equals(oldName)) {
            step.setOnError(newName);
        }
    }

    @Override
    public void writeSubXML(PrintWriter out) {
        // Unlike the other methods this one does not check for a missing step, so initNewOne or
        // migrate must have stored one first.
        MessagingPassThroughStep step = (MessagingPassThroughStep) getAttribute(getStepInstanceKey());
        step.writeSubXML(out);
    }
}
