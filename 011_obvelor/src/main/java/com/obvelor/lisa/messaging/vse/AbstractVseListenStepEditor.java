/*
 * Extends the multi-receive step editor for VSE listen steps. It hides the CorrelationScheme
 * parameter, adds an output-as-XML checkbox row to the operation grid, and binds that box to the
 * step's outputAsObject flag in inverted form. display installs a fixed operation map key spec on
 * the step's operation before the base display runs, then sets the box. save lets the base editor
 * save first and then stores the negated box state.
 */
package com.obvelor.lisa.messaging.vse;

import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.ui.DefaultMutableGridManager;
import com.obvelor.lisa.asset.ui.DelegateMutableGridManager;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.util.AbstractSpecImpl;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.builder.AbstractMultiReceiveOperation;
import com.obvelor.lisa.messaging.builder.AbstractMultiReceiveStepEditor;
import com.obvelor.util.swing.MutableGrid;

import java.awt.Component;

import javax.swing.JCheckBox;

/**
 * GUI editor controller for the VSE listen step
 */
@SuppressWarnings("RefusedBequest")
public class AbstractVseListenStepEditor<MR extends AbstractMultiReceiveOperation<?, ?, ?>> extends AbstractMultiReceiveStepEditor<MR> {

    /**
     * Operation narrowing MapKey spec
     */
    private static final AbstractSpecImpl OP_MAP_KEY_SPEC = new AbstractSpecImpl(ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.15"), ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.16"), Spec.CATEGORY_BASIC);

    /**
     * Selected when the request is to be output as XML rather than as an object.
     */
    private JCheckBox outputAsXML;

    @Override
    protected MutableGridManager buildOperationMutableGridManager(DefaultMutableGridManager mainGridMan, DefaultMutableGridManager payloadStorageRequestGridMan) {
// the main grid is responsible for everything operation related (map data, operation list).  
// The payload storage grid is a sub display of a map key
        MutableGridManager operationMutableGridMan = super.buildOperationMutableGridManager(mainGridMan, payloadStorageRequestGridMan);

        // Wrapping the built manager lets every parameter except CorrelationScheme keep the
        // inherited display mode; that one tag gets NONE and is not shown.
        operationMutableGridMan = new DelegateMutableGridManager(operationMutableGridMan) {
            @Override
            public GridDisplayMode getDisplayMode(SpecParameter param, SpecParameterContainer data, GridDisplayMode defaultDisplayResult) {
                if ("CorrelationScheme".equals(param.getTag())) {
                    return GridDisplayMode.NONE;
                } else {
                    return super.getDisplayMode(param, data, defaultDisplayResult);
                }
            }
        };
        outputAsXML = new JCheckBox();
        MutableGrid<Component> grid = operationMutableGridMan.getGrid(null);
        // Moving the cursor to grid.size() appends the checkbox as a new last row; resetting it to
        // 0 afterwards makes later grid writers start at the top.
        grid.setCurrentRow(grid.size());
        // The null fills the first component column, so the checkbox sits in the second.
        grid.add(ModuleMessaging.resources.get("autogen.messaging.vse.JmsVseListenStepEditor.str.0"), new Component[] { null, outputAsXML });
// OK, go back out to the relative top
        grid.setCurrentRow(0);
        return operationMutableGridMan;
    }

    @Override
    public void display() {
        AbstractVseListenStep<MR> step = ((AbstractVseListenStep<MR>) getSpecificController().getStep());
        // Set before super.display() so the base display already sees this spec.
        step.getOperation().getOperation().setOperationMapKeySpec(OP_MAP_KEY_SPEC);
        super.display();
        // A ticked box means XML output, so it shows the inverse of outputAsObject; save applies
        // the same inversion, so an unticked box saves outputAsObject as true.
        outputAsXML.setSelected(!step.isOutputAsObject());
    }

    @Override
    public void save() {
        super.save();
        AbstractVseListenStep<MR> step = ((AbstractVseListenStep<MR>) getSpecificController().getStep());
        step.setOutputAsObject(!outputAsXML.isSelected());
    }
}
