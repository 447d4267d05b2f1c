/*
 * JMS listen step for virtual services, registered through the @Step annotation with its
 * controller, editor, icons and resource keys. It passes the JMS multi-receive listen operation
 * spec to the generic VSE listen step. Its type name comes from the same resource key as the
 * annotation's nameKey.
 */
package com.obvelor.lisa.messaging.vse;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.jms.JmsMultiReceiveOperation;
import com.obvelor.lisa.messaging.jms.JmsMultiReceiveStep;

@Step(
        moduleKey = "com.obvelor.lisa.messaging.ModuleMessaging",
        nameKey = "jms.vse.listen.node.name",
        descriptionKey = "gui.help.editor.nodes.jms.vse.listen",
        category = "virtServEnvNodes",
        controller = "com.obvelor.lisa.messaging.vse.JmsVseListenStepController",
        editor = "com.obvelor.lisa.messaging.vse.JmsVseListenStepEditor",
        iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse",
        iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse.lg",
        status = TestObjectStatus.ACTIVE)
public class
        JmsVseListenStep
        extends
        AbstractVseListenStep<JmsMultiReceiveOperation>
{
    public JmsVseListenStep()
    {
        // The listen spec from the JMS multi-receive step fixes which operation this step runs.
        super(JmsMultiReceiveStep.SPEC_OPERATION_LISTEN);
    }

    @Override
    public String getTypeName() throws Exception
    {
        return ModuleMessaging.resources.get("jms.vse.listen.node.name");
    }
}
