/*
 * Controller named by the step's annotation. It builds a new step with zero think time and this
 * controller as next node, reports that failover is unsupported, and supplies the editor name and
 * help text from module resources. The property-collection overrides only pass through to the base
 * class.
 */
package com.ca.sv.protocol.jcoidoc.liveinvocation;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.BaseLiveInvocationStepController;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JcoIdocLiveInvocationStepController extends BaseLiveInvocationStepController<JcoIdocLiveInvocationStep> {
    @NonNls
    public static final String copyrightNotice = "Copyright 2014 Example Vendor Corp.  All rights reserved";
    private static final Logger log = LoggerFactory.getLogger(JcoIdocLiveInvocationStepController.class);
    @NonNls
    public static final String CLASS = "com.ca.sv.protocol.jcoidoc.liveinvocation.JcoIdocLiveInvocationStepController";

    @NonNls
    public static final String EDITOR_NAME = ModuleVSE.resources.get("vse.protocol.jcoidoc.liveinvocation.JcoIdocLiveInvocationStepController.editorname");
    @NonNls
    private static final String HELP_STRING = ModuleVSE.resources.get("vse.protocol.jcoidoc.liveinvocation.JcoIdocLiveInvocationStepController.help");

    /**
     * Return a new JCo IDoc live invocation step.
     *
     * @return a new JCo IDoc live invocation step
     */
    @Override
    protected JcoIdocLiveInvocationStep createImpl() {
        JcoIdocLiveInvocationStep step = new JcoIdocLiveInvocationStep();
        // Think time is set on the controller, not the step, with both bounds 0, so no delay is
        // added around the step.
        super.setThinkTime(0, 0);
        super.setNextNode(this);
        return step;
    }

    /**
     * Failover is not supported by this step.
     *
     * @return false
     */
    @Override
    protected boolean supportsFailover() {
        return false;
    }

    public String getEditorName() {
        return EDITOR_NAME;
    }

    public String getHelpString() {
        return HELP_STRING;
    }

    @Override
    public void subFillPropsSet(Collection<String> c) {
        super.subFillPropsSet(c);
    }

    @Override
    public void subFillPropsReferenced(Collection<String> c) {
        super.subFillPropsReferenced(c);
    }
}
