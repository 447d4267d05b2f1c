/*
 * Controller for the JMS VSE listen step: it creates new step instances, names its editor and
 * supplies help text.
 */
package com.obvelor.lisa.messaging.vse;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.messaging.ModuleMessaging;

public class JmsVseListenStepController
        extends
        AbstractVseListenStepController<JmsVseListenStep>
{
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.messaging.vse.JmsVseListenStepController";
    @NonNls
    public static final String NAME = "JmsVseListenStepEditor";

    @Override
    protected JmsVseListenStep createImpl()
    {
        // Returns a new, unconfigured step each time it is called.
        return new JmsVseListenStep();
    }

    public String getEditorName()
    {
        return NAME;
    }

    public String getHelpString()
    {
        // Same resource key as the step annotation's descriptionKey.
        return ModuleMessaging.resources.get("gui.help.editor.nodes.jms.vse.listen");
    }
}
