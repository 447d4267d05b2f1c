/*
 * Editor-side controller for the IDoc respond step. It creates new step instances and supplies the
 * editor name and help text, both read from the module resource bundle when the class loads.
 * Reporting of referenced and set properties is passed to the base controller unchanged.
 */
package com.ca.sv.protocol.jcoidoc.respond;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.ModuleVSE;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JcoIdocRespondStepController responsible to support visualization and editing of this step in the parent test
 * 
 */
public class JcoIdocRespondStepController extends StepDelegateController<JcoIdocRespondStep> {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

    private static final Logger log = LoggerFactory.getLogger(JcoIdocRespondStepController.class);

    @NonNls
    public static final String CLASS = "com.ca.sv.protocol.jcoidoc.respond.JcoIdocRespondStepController";

    @NonNls
    private static final String EDITOR_NAME = ModuleVSE.resources.get(
            "vse.protocol.jcoidoc.respond.JcoIdocRespondStepController.editorname", new String[0]);

    @NonNls
    private static final String HELP_STRING = ModuleVSE.resources.get("vse.protocol.jcoidoc.respond.JcoIdocRespondStepController.help",
            new String[0]);

    @Override
    protected JcoIdocRespondStep createImpl() {
        // Before the new step is returned, think time is set to zero for both bounds and the next
        // node is set to this controller; the step constructor itself takes no arguments.
        JcoIdocRespondStep step = new JcoIdocRespondStep();
        setThinkTime(0L, 0L);
        setNextNode(this);
        return step;
    }
    
    public String getEditorName() {
        return EDITOR_NAME;
    }

    public String getHelpString() {
        return HELP_STRING;
    }

    @Override
    public void subFillPropsReferenced(Collection<String> c) {
        super.subFillPropsReferenced(c);
    }

    @Override
    public void subFillPropsSet(Collection<String> c) {
        super.subFillPropsSet(c);
    }

}
