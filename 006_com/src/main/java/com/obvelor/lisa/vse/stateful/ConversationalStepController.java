/*
 * Controls a ConversationalStep in the editor: it supplies the step's icons, editor name and help
 * text, and builds a new step with zero think time whose next node is this controller. After
 * migration, a step that reports a not-runnable reason has its VSI source cleared. The step's
 * live-invocation step name is published as an alternate connection. That name is kept in sync
 * when the connection target or a step name changes, and four VSE state property names are added
 * to the property set.
 */
package com.obvelor.lisa.vse.stateful;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.StrUtil;

import java.util.Collection;

import javax.swing.Icon;

public final class ConversationalStepController extends StepDelegateController<ConversationalStep> {
    @NonNls
    public static final String copyrightNotice = "Copyright 2014 Example Vendor Inc.  All rights reserved";
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.vse.stateful.ConversationalStepController";

    /**
     * Label that both names the live-invocation alternate connection and identifies it again in
     * secondaryStepReferenceChanged, where it is compared with the connection's text.
     */
    private static final String LIVE_INVOCATION_NAME = ModuleVSE.resources.get("com.obvelor.lisa.vse.stateful.protocol.DefaultVSMFactory.standing.in");

    private static final String EDITOR_NAME = ModuleVSE.resources.get("autogen.vse.stateful.ConversationalStepController.str.0");

    public Icon getSmallIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.vse");
    }

    public Icon getLargeIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.vse.lg");
    }

    public String getEditorName() {
        return EDITOR_NAME;
    }

    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.editor.nodes.conversationalstep");
    }

    @Override
    protected ConversationalStep createImpl() {
        ConversationalStep c = new ConversationalStep();
        // Think time and next node are set on the controller itself, so a new step waits zero and
        // leads back to this same node.
        setThinkTime(0L, 0L);
        setNextNode(this);
        return c;
    }

    @Override
    public void migrate(Object incompleteElement) {
        super.migrate(incompleteElement);
        ConversationalStep step = getStep();
        String msg = step.getNotRunnableReason();
        // A non-null reason means the migrated step cannot run, so the message is shown and the
        // VSI source reference is dropped.
        if (msg != null) {
            setLastErrorMessage(msg);
            step.setVSISource(null);
        }
    }

    @Override
    public void gatherOtherConnections(Collection<StepConnection> connections) {
        super.gatherOtherConnections(connections);

        ConversationalStep step = getStep();
        // A missing step yields a null target rather than failing.
        String liveInv = step == null ? null : step.getLiveInvocationStep();
        StepConnection.alternate(getName(), liveInv, LIVE_INVOCATION_NAME, this, connections);
    }

    @Override
    public void secondaryStepReferenceChanged(StepConnection sc, String newName) {
        super.secondaryStepReferenceChanged(sc, newName);
        ConversationalStep step = getStep();
        if (step != null) {
            // Only an alternate connection from this step whose text matches LIVE_INVOCATION_NAME
            // is rewritten; other connections are left to the superclass.
            if (sc.getSourceStep().equals(getName()) && sc.getType() == StepConnectionType.ALTERNATE) {
                if (sc.toString().equals(LIVE_INVOCATION_NAME)) {
                    step.setLiveInvocationStep(newName);
                }
            }
        }
    }

    @Override
    public void stepNameChanged(String oldname, String newname) {
        super.stepNameChanged(oldname, newname);
        ConversationalStep step = getStep();
        if (step != null) {
            // Compared through StrUtil.safeString so a step with no live-invocation name set can
            // still be checked against the old name.
            if (StrUtil.safeString(step.getLiveInvocationStep()).equals(oldname)) {
                step.setLiveInvocationStep(newname);
            }
        }
    }

    @Override
    public void subFillPropsSet(Collection<String> props) {
        super.subFillPropsSet(props);
        // Added after the superclass entries so the VSE response and tracking properties join the
        // inherited set.
        props.add("lisa.vse.image.response");
        props.add("lisa.vse.response");
        props.add("lisa.vse.tracked.stateless.info");
        props.add("lisa.vse.tracked.response.info");
    }
}
