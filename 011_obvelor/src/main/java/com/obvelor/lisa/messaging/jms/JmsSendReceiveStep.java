/*
 * Test step that runs one JMS send/receive operation. The @Step annotation registers it among the
 * messaging nodes, together with its controller, editor, icons and localized name and help keys.
 * The constructor passes the static send/receive spec to the shared step superclass.
 */
package com.obvelor.lisa.messaging.jms;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.builder.AbstractSendReceiveStep;

import javax.jms.Message;

/**
 * The controller and editor are named by plain strings. They equal the CLASS constants of
 * JmsSendReceiveStepController and JmsSendReceiveStepEditor, so renaming either class means
 * updating them here.
 */
@Step(
        moduleKey="com.obvelor.lisa.messaging.ModuleMessaging",
        nameKey="jms.sendreceive.node.name",
        descriptionKey="gui.help.editor.nodes.jms.sendreceive",
        category="msgingNodes",
        controller="com.obvelor.lisa.messaging.jms.JmsSendReceiveStepController",
        editor="com.obvelor.lisa.messaging.jms.JmsSendReceiveStepEditor",
        iconSmall="com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms",
        iconLarge="com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms.lg",
        status= TestObjectStatus.ACTIVE)
public class JmsSendReceiveStep extends AbstractSendReceiveStep<JmsSendReceiveOperation> {

    /**
     * Spec Operation definition for SendReceive Operation.
     */
    public static final SpecOperation<Message, JmsSendReceiveOperation> SPEC_OPERATION_SENDRECEIVE = new SpecOperation<Message, JmsSendReceiveOperation>("JmsSendReceiveOperation", "javax.jms.Message", ModuleMessaging.resources.get("jms.operation.sendreceive.name"), ModuleMessaging.resources.get("autogen.messaging.jms.JmsSendReceiveStep.str.0"), Spec.CATEGORY_BASIC, JmsSendReceiveOperation.class);


    /**
     * Empty constructor just passes the operation to the super-implementation.
     */
    public JmsSendReceiveStep() {
        // All steps share this static spec. Its display name uses the same resource key as
        // getTypeName, so both show the same text.
        super(SPEC_OPERATION_SENDRECEIVE);
    }



    /** {@inheritDoc} */
    @Override public String getTypeName() throws Exception { return ModuleMessaging.resources.get("jms.operation.sendreceive.name"); }


}
