/*
 * A design-time controller for the JCo RFC respond step: it creates the step, gives it no think
 * time and declares which execution properties the step reads. The editor name and help texts are
 * localized strings loaded once, when the class loads.
 */
package com.ca.sv.protocol.jcorfc.respond;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.ModuleVSE;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JcoRfcRespondStepController extends StepDelegateController<JcoRfcRespondStep> {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

    @NonNls
    public static final String CLASS = "com.ca.sv.protocol.jcorfc.respond.JcoRfcRespondStepController";

    private static final Logger log = LoggerFactory.getLogger(JcoRfcRespondStepController.class);
    @NonNls
    private static final String EDITOR_NAME = ModuleVSE.resources.get("vse.protocol.jcorfc.respond.JcoRfcRespondStepController.editorname");

    @NonNls
    private static final String HELP_STRING = ModuleVSE.resources.get("vse.protocol.jcorfc.respond.JcoRfcRespondStepController.help");

    /**
     * The new step gets zero think time, with both arguments set to 0, and its next node is set to
     * this same node.
     */
    @Override
    protected JcoRfcRespondStep createImpl() {
        JcoRfcRespondStep step = new JcoRfcRespondStep();
        setThinkTime(0L, 0L);
        setNextNode(this);
        return step;
    }

    /**
     * Adds the two state keys the respond path needs: the JCo function, and the response queue
     * that JcoRfcRespondStep reads. The step sets no extra properties, so subFillPropsSet adds
     * nothing beyond the base set.
     */
    @Override
    public void subFillPropsReferenced(Collection<String> c) {
        super.subFillPropsReferenced(c);
        c.add("lisa.vse.jcorfc.jcofunction");
        c.add("lisa.vse.jcorfc.response.queue");
    }

    @Override
    public void subFillPropsSet(Collection<String> c) {
        super.subFillPropsSet(c);
    }

    public String getEditorName() {
        return EDITOR_NAME;
    }

    public String getHelpString() {
        return HELP_STRING;
    }
}
