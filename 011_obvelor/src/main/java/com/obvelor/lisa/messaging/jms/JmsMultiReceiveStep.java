/*
 * Defines the test step that wraps a JmsMultiReceiveOperation. The @Step annotation links the step
 * to its controller and editor classes and marks it experimental. The constructor passes the
 * step's operation spec to AbstractMultiReceiveStep, which holds the operation. getTypeName
 * returns the localized operation name.
 */
package com.obvelor.lisa.messaging.jms;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.builder.AbstractMultiReceiveStep;

import javax.jms.Message;

/**
 * The controller is named by a literal class name, while the editor is named through the editor's
 * CLASS constant. Both strings must stay in step with those classes' real names.
 */
@Step(moduleKey = "com.obvelor.lisa.messaging.ModuleMessaging",
       nameKey = "jms.multireceive.node.name",
       descriptionKey = "gui.help.editor.nodes.jms.multireceive",
       category = "msgingNodes",
       controller = "com.obvelor.lisa.messaging.jms.JmsMultiReceiveStepController",
       editor = JmsMultiReceiveStepEditor.CLASS,
       iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms",
       iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms.lg",
       status = TestObjectStatus.EXPERIMENTAL)
public class JmsMultiReceiveStep
    extends AbstractMultiReceiveStep<JmsMultiReceiveOperation> {

    /**
    * Operation specification for the multi-receive operation.
    */
    public static final SpecOperation<Message, JmsMultiReceiveOperation> SPEC_OPERATION_LISTEN =
        new SpecOperation<Message, JmsMultiReceiveOperation>(
            "JmsMultiReceiveOperation",
            "javax.jms.Message",
            ModuleMessaging.resources.get("jms.operation.multireceive.name"),
            ModuleMessaging.resources.get("autogen.messaging.jms.JmsMultiReceiveStep.str.0"),
            Spec.CATEGORY_BASIC,
            JmsMultiReceiveOperation.class);

    /**
     * Default constructor.
     */
    public JmsMultiReceiveStep() {
        // The spec's implementation class is JmsMultiReceiveOperation, which matches the step's
        // generic parameter.
        super(SPEC_OPERATION_LISTEN);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public String getTypeName() throws Exception {
        // Uses the same resource key as the spec's display name, so the step and its operation
        // show the same text.
        return ModuleMessaging.resources.get("jms.operation.multireceive.name");
    }
}
