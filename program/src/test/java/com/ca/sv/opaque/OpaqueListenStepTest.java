package com.ca.sv.opaque;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.editor.TestNodeInfo;

import org.junit.jupiter.api.Test;

/** Adding an opaque listen step, as the step list of the editor does. */
class OpaqueListenStepTest {

    @Test
    void newStepFromItsControllerIsAnOpaqueListenStep() {
        TestNodeInfo controller = TestNodeInfo.factory(OpaqueListenStep.class);

        assertEquals(OpaqueListenStep.class, ((StepDelegateController<?>) controller).getStep().getClass());
    }
}
