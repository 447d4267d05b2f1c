/*
 * Supplies the Java listen step to the tool: it creates new step instances and names the icons,
 * editor and help text that go with it.
 */
package com.obvelor.lisa.vse.stateful.protocol.java.listen;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;

import javax.swing.Icon;

public class JavaListenStepController extends StepDelegateController<JavaListenStep> {
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.java.listen.JavaListenStepController";

    private static final String HELP_STRING = ModuleLegacy.resources.get("gui.help.editor.nodes.javalistenstep");

    @NonNls
    private static final String EDITOR_NAME = "JavaListenStepEditor";

    @Override
    protected JavaListenStep createImpl() {
        final JavaListenStep javaListenStep = new JavaListenStep();

        // A new step gets zero think time, and its next node is set to this controller itself, so
        // the step points back to itself.
        setThinkTime(0, 0);
        setNextNode(this);
        return javaListenStep;
    }

    @Override
    public Icon getLargeIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.vse.lg");
    }

    @Override
    public Icon getSmallIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.vse");
    }

    @Override
    public String getEditorName() {
        return EDITOR_NAME;
    }

    @Override
    public String getHelpString() {
        return HELP_STRING;
    }

}
