/*
 * Controller for the send-receive step: createImpl makes a new IbmMqSendReceiveStep, and the
 * editor name and help text come from a constant and the module resources.
 */
package com.obvelor.lisa.messaging.providers.ibmmq;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.messaging.builder.AbstractSendReceiveStepController;

public class IbmMqSendReceiveStepController
    extends AbstractSendReceiveStepController<IbmMqSendReceiveStep>
{
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.messaging.providers.ibmmq.IbmMqSendReceiveStepController";

    /**
     * The editor's simple class name, which getEditorName returns.
     */
    @NonNls
    public static final String NAME = "IbmMqSendReceiveStepEditor";

    /**
     * constructor
     */
    public IbmMqSendReceiveStepController()
    {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected IbmMqSendReceiveStep createImpl()
    {
        return new IbmMqSendReceiveStep();
    }

    /**
     * {@inheritDoc}
     */
    public String getEditorName()
    {
        return NAME;
    }
    
    public String getHelpString()
    {
        // Same resource key as the Step annotation's descriptionKey.
        return ModuleIbmMq.resources.get("gui.help.editor.nodes.ibmmq.sendreceive"); 
    }
}
