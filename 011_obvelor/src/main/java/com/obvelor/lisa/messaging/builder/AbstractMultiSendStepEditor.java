/*
 * Editor for multi-send steps. By default it shows the request panel and hides the response panel.
 * Its grid manager sends the "Messages" parameter to the request payload grid and hands every
 * other parameter to the main grid manager's delegate.
 */
package com.obvelor.lisa.messaging.builder;

import com.obvelor.lisa.asset.operation.AbstractOperationStepEditor;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.ui.DefaultMutableGridManager;
import com.obvelor.lisa.asset.ui.DelegateMutableGridManager;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.util.swing.MutableGrid;

import java.awt.Component;

public class AbstractMultiSendStepEditor<MS extends AbstractMultiSendOperation<?, ?, ?>> extends AbstractOperationStepEditor<MS> {

    public AbstractMultiSendStepEditor() {
        // Defaults are request panel shown and response panel hidden.
        this(true, false);
    }

    public AbstractMultiSendStepEditor(boolean showRequestPanel, boolean showResponsePanel) {
        super(showRequestPanel, showResponsePanel);
    }

    protected MutableGridManager buildOperationMutableGridManager(final DefaultMutableGridManager mainGridMan, final DefaultMutableGridManager requestPayloadGrid) {
        // route the messages parameter to the request payload grid
        return new DelegateMutableGridManager(mainGridMan) {

            @Override
            public MutableGrid<Component> getGrid(SpecParameter parameter) {
                // The parameter must be non-null here, because its tag is read before any check.
                if ("Messages".equals(parameter.getTag())) return requestPayloadGrid.getGrid();
                else return super.getGrid(parameter);
            }
        };
    }

}
