/*
 * Builds OpaqueListenStep instances and supplies the step's help text and editor name from
 * ModuleVSE resources.
 */
package com.ca.sv.opaque;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.protocol.tcp.listen.TCPListenStepController;

public final class OpaqueListenStepController extends TCPListenStepController {

    @Override
    protected OpaqueListenStep createImpl() {
        final OpaqueListenStep step = new OpaqueListenStep();
        // Both calls act on the controller, not on the new step. The think time is set to zero and
        // the next node is set to the controller itself.
        setThinkTime(0L, 0L);

        setNextNode(this);
        return step;
    }

    @Override
    public String getHelpString() {
        return ModuleVSE.resources.get("OpaqueListenStep.description");
    }

    @Override
    public String getEditorName() {
        return ModuleVSE.resources.get("OpaqueListenStep.editor.name");
    }
}
