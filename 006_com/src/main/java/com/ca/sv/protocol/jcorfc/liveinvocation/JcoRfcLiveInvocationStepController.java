package com.ca.sv.protocol.jcorfc.liveinvocation;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.BaseLiveInvocationStepController;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The controller implements methods to work with the Live Invocation Step type in the GUI.
 */
public class JcoRfcLiveInvocationStepController extends BaseLiveInvocationStepController<JcoRfcLiveInvocationStep> {

    @NonNls
    public static final String copyrightNotice = "Copyright 2014 Acme Software Ltd.  All rights reserved";

    private static final Logger log = LoggerFactory.getLogger(JcoRfcLiveInvocationStepController.class);

    @NonNls
    public static final String CLASS = "com.ca.sv.protocol.jcorfc.liveinvocation.JcoRfcLiveInvocationStepController";

    @NonNls
    public static final String EDITOR_NAME
    = ModuleVSE.resources.get("vse.protocol.jcorfc.liveinvocation.JcoRfcLiveInvocationStepController.editorname");

    @NonNls
    private static final String HELP_STRING
    = ModuleVSE.resources.get("vse.protocol.jcorfc.liveinvocation.JcoRfcLiveInvocationStepController.help");


    /**
     * Creates a new step with no think time that continues to this node.
     *
     * @return the new step
     */
    @Override
    protected JcoRfcLiveInvocationStep createImpl() {
        // Think time is set to zero so the call is not delayed, and the next node points back to
        // this step.
        JcoRfcLiveInvocationStep step = new JcoRfcLiveInvocationStep();
        setThinkTime(0, 0);
        setNextNode(this);
        return step;
    }

    /**
     * Returns the editor name.
     *
     * @return the editor name
     */
    public String getEditorName() {
        return EDITOR_NAME;
    }

    /**
     * Returns the help string.
     *
     * @return the help string
     */
    public String getHelpString() {
        return HELP_STRING;
    }

    /**
     * Fills the set of properties contributed by this <code>Node</code>.
     *
     * @param c - Collection to fill
     */
    @Override
    public void subFillPropsSet(Collection<String> c) {
        super.subFillPropsSet(c);
    }

    /**
     * Fills the set of properties referenced by this <code>Node</code>.
     *
     * @param c - Collection to fill
     */
    @Override
    public void subFillPropsReferenced(Collection<String> c) {
        super.subFillPropsReferenced(c);
        // Declares that the step reads the JCo function from this property, which execute takes
        // from the test state.
        c.add("lisa.vse.jcorfc.jcofunction");
    }

}
