/*
 * Test step that runs one IbmMqSendReceiveOperation. The Step annotation ties it to its controller
 * and editor classes and to its resource keys. The constructor passes the operation spec to
 * AbstractSendReceiveStep.
 */
package com.obvelor.lisa.messaging.providers.ibmmq;

import com.ibm.mq.MQMessage;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.messaging.builder.AbstractSendReceiveStep;

/**
 * Node that will send and receive a message from a destination
 */
@Step(
        moduleKey = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq",
        nameKey = "ibmmq.sendreceive.node.name",
        descriptionKey = "gui.help.editor.nodes.ibmmq.sendreceive",
        category = "msgingNodes",
        controller = "com.obvelor.lisa.messaging.providers.ibmmq.IbmMqSendReceiveStepController",
        editor = "com.obvelor.lisa.messaging.providers.ibmmq.IbmMqSendReceiveStepEditor",
        iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms",
        iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms.lg",
        status = TestObjectStatus.ACTIVE)
public class IbmMqSendReceiveStep
    extends AbstractSendReceiveStep<IbmMqSendReceiveOperation>
{
	
	/**
	 * Binds the step's operation slot to IbmMqSendReceiveOperation under the basic category.
	 */
	public static final SpecOperation<MQMessage, IbmMqSendReceiveOperation> SPEC_OPERATION_SENDRECEIVE =
		new SpecOperation<MQMessage, IbmMqSendReceiveOperation>("IbmMqSendReceiveOperation", 
					"com.ibm.mq.MQMessage", 
					ModuleIbmMq.resources.get("operation.class.sendreceive"), 
					ModuleIbmMq.resources.get("operation.desc.sendreceive"),
					Spec.CATEGORY_BASIC,
					IbmMqSendReceiveOperation.class);
	
    /**
     * Constructor 
     */
    public IbmMqSendReceiveStep() 
    {
        super(SPEC_OPERATION_SENDRECEIVE);
    }

	@Override
	public String getTypeName() throws Exception
	{
		// Uses the same resource key as the spec's class label, so the step's type name and
		// operation label match.
		return ModuleIbmMq.resources.get("operation.class.sendreceive");
	}
}
