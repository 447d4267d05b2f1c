/*
 * Adds an output-as-XML checkbox row to the passthrough step editor for live invocation steps and
 * installs separate operation map key specs on the send and receive operations. display sets both
 * specs before the base display runs and then shows the inverted outputAsObject flag. save runs
 * the base save first and writes back the negated box state.
 */
package com.obvelor.lisa.messaging.vse;

import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.ui.DefaultMutableGridManager;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.lisa.asset.util.AbstractSpecImpl;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.builder.AbstractPassthroughOperation;
import com.obvelor.lisa.messaging.builder.AbstractPassthroughStepEditor;
import com.obvelor.util.swing.MutableGrid;

import java.awt.Component;

import javax.swing.JCheckBox;

/**
 * GUI editor controller for the VSE passthrough node
 */
@SuppressWarnings("RefusedBequest")
public class AbstractVseLiveInvocationStepEditor<M, P extends AbstractPassthroughOperation<M, ?, ?, ?>> extends AbstractPassthroughStepEditor<P> {

    /**
     * Operation narrowing MapKey spec
     */
    private static final AbstractSpecImpl SEND_OP_MAP_KEY_SPEC = new AbstractSpecImpl(ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.15"), ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.16"), Spec.CATEGORY_BASIC);
    /**
     * Shares the send spec's first resource string but takes a different second one, so the
     * receive side gets its own spec.
     */
    private static final AbstractSpecImpl RECV_OP_MAP_KEY_SPEC = new AbstractSpecImpl(ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.15"), ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.17"), Spec.CATEGORY_BASIC);

    /**
     * Selected when the response is to be output as XML rather than as an object.
     */
    private JCheckBox outputAsXML;

    public AbstractVseLiveInvocationStepEditor() {
        super(false, true);
    }

    @Override
    protected MutableGridManager buildOperationMutableGridManager(DefaultMutableGridManager sendMapGrid, DefaultMutableGridManager recvMapGrid) {
        MutableGridManager man = super.buildOperationMutableGridManager(sendMapGrid, recvMapGrid);
        outputAsXML = new JCheckBox();
        MutableGrid<Component> grid = man.getGrid(null);
        // Appends the checkbox as a new last row with an empty first column, then returns the grid
        // cursor to row 0 for later writers.
        grid.setCurrentRow(grid.size());
        grid.add(ModuleMessaging.resources.get("autogen.messaging.vse.JmsVseListenStepEditor.str.0"), new Component[] { null, outputAsXML });
        // OK, go back out to the relative top
        grid.setCurrentRow(0);
        return man;
    }

    @Override
    public void display() {
        AbstractVseLiveInvocationStep<M, P> step = ((AbstractVseLiveInvocationStep<M, P>) getSpecificController().getStep());
        step.getOperation().getOperation().getSendOperation().setOperationMapKeySpec(SEND_OP_MAP_KEY_SPEC);
        // Both specs are set before super.display() so the base display sees them.
        step.getOperation().getOperation().getReceiveOperation().setOperationMapKeySpec(RECV_OP_MAP_KEY_SPEC);
        super.display();
        // A ticked box means XML output, the inverse of outputAsObject; for example,
        // outputAsObject false shows the box ticked.
        outputAsXML.setSelected(!step.isOutputAsObject());
    }

    @Override
    public void save() {
        super.save();
        AbstractVseLiveInvocationStep<M, P> step = ((AbstractVseLiveInvocationStep<M, P>) getSpecificController().getStep());
        step.setOutputAsObject(!outputAsXML.isSelected());
    }
}
