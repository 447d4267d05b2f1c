/*
 * Defines the test step that wraps a JmsMultiSendOperation. The @Step annotation links the step to
 * its controller and editor and marks it experimental. The constructor passes the multi-send
 * operation spec to AbstractMultiSendStep. getTypeName returns the localized operation name.
 */
package com.obvelor.lisa.messaging.jms;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.builder.AbstractMultiSendStep;

import javax.jms.Message;

/**
 * The controller is named by a literal string and the editor through JmsMultiSendStepEditor.CLASS.
 * Both must match the real class names.
 */
@Step(moduleKey = "com.obvelor.lisa.messaging.ModuleMessaging",
       nameKey = "jms.multisend.node.name",
       descriptionKey = "gui.help.editor.nodes.jms.multisend",
       category = "msgingNodes",
       controller = "com.obvelor.lisa.messaging.jms.JmsMultiSendStepController",
       editor = JmsMultiSendStepEditor.CLASS,
       iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms",
       iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms.lg",
       status = TestObjectStatus.EXPERIMENTAL)
public class JmsMultiSendStep
    extends AbstractMultiSendStep<JmsMultiSendOperation> {

    /**
    * Operation specification for the send operation.
    */
    public static final SpecOperation<Message, JmsMultiSendOperation> SPEC_OPERATION_MULTISEND =
        new SpecOperation<Message, JmsMultiSendOperation>(
            "JmsMultiSendOperation",
            "javax.jms.Message",
            ModuleMessaging.resources.get("jms.operation.multisend.name"),
            ModuleMessaging.resources.get("jms.operation.multisend.desc"),
            Spec.CATEGORY_BASIC,
            JmsMultiSendOperation.class
        );

    /**
     * Default constructor.
     */
    public JmsMultiSendStep() {
        // The spec's implementation class is JmsMultiSendOperation, which matches this step's
        // generic parameter.
        super(SPEC_OPERATION_MULTISEND);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public String getTypeName() throws Exception {
        // Reuses the key the spec uses for its display name, so the step and its operation show
        // the same text.
        return ModuleMessaging.resources.get("jms.operation.multisend.name");
    }
}
