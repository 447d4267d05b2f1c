/*
 * Editor for TCP respond steps. display and save each fetch the step from the controller and pass
 * it to the shared BaseRespondStepEditor logic. The editor title comes from a resource key.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp.respond;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.BaseRespondStepEditor;

public class TCPRespondStepEditor extends BaseRespondStepEditor {

	@NonNls 
	public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.tcp.respond.TCPRespondStepEditor";
	
    @Override
    protected String getTitleResourceName() {
        return "vse.tcp.respond.editor.title";
    }

    @Override
    public void display() {
        // The cast requires that the editor is attached to a TCPRespondStepController; any other
        // controller type throws ClassCastException here and in save.
        final TCPRespondStepController controller = (TCPRespondStepController) getController();
        final TCPRespondStep baseRespondStep = controller.getStep();
        super.display(baseRespondStep);
    }

    @Override
    public void save() {
        final TCPRespondStepController controller = (TCPRespondStepController) getController();
        final TCPRespondStep baseRespondStep = controller.getStep();
        super.save(baseRespondStep);
    }
}
