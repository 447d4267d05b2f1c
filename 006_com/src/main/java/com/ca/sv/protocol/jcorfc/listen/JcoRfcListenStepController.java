/*
 * Controller that creates JcoRfcListenStep instances and tells the framework which state
 * properties the step reads and which it sets, with the editor name and help text taken from the
 * module resources.
 */
package com.ca.sv.protocol.jcorfc.listen;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.ModuleVSE;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class
    JcoRfcListenStepController
extends
    StepDelegateController<JcoRfcListenStep>
{
    @NonNls
    public static final String copyrightNotice =
        "Copyright 2013 Example Vendor.  All rights reserved";

    private static final Logger log =
        LoggerFactory.getLogger(JcoRfcListenStepController.class);

    @NonNls
    public static final String CLASS =
        "com.ca.sv.protocol.jcorfc.listen.JcoRfcListenStepController";

    @NonNls
    private static final String EDITOR_NAME = ModuleVSE.resources.get
        ("vse.protocol.jcorfc.listen.JcoRfcListenStepController.editorname");

    @NonNls
    private static final String HELP_STRING = ModuleVSE.resources.get
        ("vse.protocol.jcorfc.listen.JcoRfcListenStepController.help");

    public
        JcoRfcListenStepController
        ()
    { }

    protected
        JcoRfcListenStep
        createImpl
        ()
    {
        JcoRfcListenStep step = new JcoRfcListenStep();
        // A new step gets zero think time, and the controller's next node is set to itself.
        setThinkTime(0L, 0L);
        setNextNode(this);
        return step;
    }

    public
        String
        getEditorName
        ()
    { return EDITOR_NAME; }

    public
        String
        getHelpString
        ()
    { return HELP_STRING; }

    public
        void
        subFillPropsReferenced
        (Collection<String> c)
    {
        super.subFillPropsReferenced(c);
        // The wildcard covers every per-client interest key, since the client suffix is known only
        // at run time.
        c.add(JcoRfcListenStep.REGISTERED_INTEREST_PROPERTY + ".*");
    }

    public
        void
        subFillPropsSet
        (Collection<String> c)
    {
        super.subFillPropsSet(c);
        // Declared as set: the function key, RESPONSE_QUEUE and the per-client interest markers,
        // matching the values the step stores during execute and registerInterest.
        c.add("lisa.vse.jcorfc.jcofunction");
        c.add(JcoRfcListenStep.RESPONSE_QUEUE);
        c.add(JcoRfcListenStep.REGISTERED_INTEREST_PROPERTY + ".*");
    }
}
