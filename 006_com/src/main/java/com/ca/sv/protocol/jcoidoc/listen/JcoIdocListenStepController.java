/*
 * Creates and describes the listen step for the editor. Each new step gets zero think time and has
 * itself as the next node, so the flow returns to this same step after each pass. The editor name
 * and help text are read from resources once, when the class loads.
 */
package com.ca.sv.protocol.jcoidoc.listen;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.ModuleVSE;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a controller for listen step for JCO - jco controls the interaction between sap and lisa
 */
public class JcoIdocListenStepController extends StepDelegateController<JcoIdocListenStep> {

    @Override
    protected JcoIdocListenStep createImpl () {
        JcoIdocListenStep step = new JcoIdocListenStep();
        // Both think-time values are zero, so no pause is added between executions of the step.
        setThinkTime(0, 0);
        // The next node is this controller itself, which makes the step a loop.
        setNextNode(this);
        return step;
    }

    public String getEditorName () {
        return EDITOR_NAME;
    }

    public String getHelpString () {
        return HELP_STRING;
    }

    @NonNls
    private static final String EDITOR_NAME = ModuleVSE.resources
        .get("vse.protocol.jcoidoc.listen.JcoIdocListenStepController.editorname", new String[0]);

    @NonNls
    private static final String HELP_STRING = ModuleVSE.resources.get(
        "vse.protocol.jcoidoc.listen.JcoIdocListenStepController.help", new String[0]);

    /**
     * Both property hooks only defer to the base class; the step reports no property names of its
     * own.
     */
    @Override
    public void subFillPropsReferenced(final Collection<String> propRefs) {
        super.subFillPropsReferenced(propRefs);
    }

    @Override
    public void subFillPropsSet(final Collection<String> propsSet) {
        super.subFillPropsSet(propsSet);
    }

    private static final Logger log = LoggerFactory.getLogger(JcoIdocListenStepController.class);

    @NonNls
    public static final String CLASS = "com.ca.sv.protocol.jcoidoc.listen.JcoIdocListenStepController";

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

}
