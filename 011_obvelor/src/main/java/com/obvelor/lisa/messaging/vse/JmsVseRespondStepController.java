/*
 * Controller for the JMS VSE respond step. The inherited controller supplies the on-live-invoking
 * connection handling, and this class adds step creation, the editor name and help text.
 */
package com.obvelor.lisa.messaging.vse;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.messaging.ModuleMessaging;

public class JmsVseRespondStepController
        extends
        AbstractVseRespondStepController<JmsVseRespondStep>
{
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.messaging.vse.JmsVseRespondStepController";
    @NonNls
    public static final String NAME = "JmsVseRespondStepController";

    /**
     * Read from the same resource key as the inherited constant of the same name, and hides that
     * constant inside this class.
     */
    public static final String ONLIVEINVOKING_DISPLAY_NAME = ModuleAsset.resources.get("asset.ui.step.onliveinvoking2.label");

    @Override
    protected JmsVseRespondStep createImpl()
    {
        return new JmsVseRespondStep();
    }

    public String getEditorName()
    {
        // Returns NAME as declared above.
        return NAME;
    }

    public String getHelpString()
    {
        return ModuleMessaging.resources.get("gui.help.editor.nodes.jms.vse.respond");
    }
}
