/*
 * Controller for the JMS VSE live-invocation step: it creates step instances, returns the editor
 * name constant and looks up help text under the annotation's description key.
 */
package com.obvelor.lisa.messaging.vse;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.jms.JmsPassthroughOperation;

public class JmsVseLiveInvocationStepController
        extends
        AbstractVseLiveInvocationStepController<JmsPassthroughOperation, JmsVseLiveInvocationStep>
{
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.messaging.vse.JmsVseLiveInvocationStepController";
    @NonNls
    public static final String NAME = "JmsVseLiveInvocationStepEditor";

    @Override
    protected JmsVseLiveInvocationStep createImpl()
    {
        // Returns a new step on each call.
        return new JmsVseLiveInvocationStep();
    }

    public String getEditorName()
    {
        return NAME;
    }

    public String getHelpString()
    {
        return ModuleMessaging.resources.get("gui.help.editor.nodes.jms.vse.passthrough");
    }
}
