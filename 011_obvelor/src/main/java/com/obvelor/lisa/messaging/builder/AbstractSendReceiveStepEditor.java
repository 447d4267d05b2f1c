package com.obvelor.lisa.messaging.builder;

import com.obvelor.lisa.asset.operation.AbstractOperationStepEditor;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.ui.AbstractMutableGridManager;
import com.obvelor.lisa.asset.ui.DefaultMutableGridManager;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.util.swing.MutableGrid;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class AbstractSendReceiveStepEditor<SR extends AbstractSendReceiveOperation<?,?,?,?>>
	extends AbstractOperationStepEditor<SR>
{
	public AbstractSendReceiveStepEditor() {
		// Shows both the request and the response panels.
		super(true,true);
	}

	/**
	 * Provides a horizontal split layout for the SendReceiveOperation.
	 * 
	 * @see com.obvelor.lisa.asset.operation.AbstractOperationStepEditor#buildOperationMutableGridManager(com.obvelor.lisa.asset.ui.DefaultMutableGridManager, com.obvelor.lisa.asset.ui.DefaultMutableGridManager)
	 */
	protected MutableGridManager buildOperationMutableGridManager(final DefaultMutableGridManager mainGridMan, final DefaultMutableGridManager requestPayloadGrid) {
		MutableGrid<Component> mainGrid = mainGridMan.getGrid();
		final DefaultMutableGridManager leftGridMan = new DefaultMutableGridManager();
		final DefaultMutableGridManager rightGridMan = new DefaultMutableGridManager();
		final Box twoColumns = Box.createHorizontalBox();
		twoColumns.add(leftGridMan.getPanel());
		twoColumns.add(new JSeparator(SwingConstants.VERTICAL));
		twoColumns.add(rightGridMan.getPanel());
		mainGrid.addFullWidthComponent(twoColumns);
		// now get a sub-grid for small components that we need to handle specially
		final MutableGrid<Component> topGrid = mainGrid.subGrid(0, 0);
		return new AbstractMutableGridManager(mainGridMan) {
			private SpecParameter bodyParam;

			@Override
			public MutableGrid<Component> getGrid() {
				return topGrid;
			}

			@Override
			public MutableGrid<Component> getGrid(SpecParameter parameter) {
				// Send goes in the left column; receive and the correlation scheme share the right
				// one.
				if (AbstractSendReceiveOperation.TAG_SEND_OPERATION.equals(parameter.getTag()))
					return leftGridMan.getGrid();
				if (AbstractSendReceiveOperation.TAG_RECEIVE_OPERATION.equals(parameter.getTag()))
					return rightGridMan.getGrid();
				if (AbstractSendReceiveOperation.TAG_CLIENT_CORRELATION_SCHEME.equals(parameter.getTag()))
					return rightGridMan.getGrid();

				// render the body payload disconnected from the imbedded send operation
				// 	payload, which we divert to the left where it likely makes more
				// 	visual sense; we only do this the first time we see the payload
				// 	and after that we should let the default render it.
				if ("Payload".equals(parameter.getTag()) && //$NON-NLS-1$
					((this.bodyParam == null) || (bodyParam == parameter) || !containsChild(this.bodyParam, parameter)
				)) {
					this.bodyParam = parameter;
					return requestPayloadGrid.getGrid();
				}

				// otherwise rendered by default
				return null;
			}

			public JPanel getPanel() {
				return mainGridMan.getPanel();
			}

			public void clear() {
				topGrid.clear();
			}

			public void setEnabled(boolean enabled) {
				topGrid.setEnabled(enabled);
			}
		};
	}

	
	/**
	 * Depth-first search through container children and spec values; parent is an Object because
	 * values need not be spec parameters. A cycle among values would recurse without end.
	 */
	private static boolean containsChild(Object parent, SpecParameter child) {
		if (parent == child)
			return true;
		if (parent instanceof SpecParameterContainer) {
			for (SpecParameter<?,?> parentChild : ((SpecParameterContainer)parent).getSpecParameters()) {
				if (containsChild(parentChild, child))
					return true;
			}
		}
		if (parent instanceof SpecParameter) {
			Object value = ((SpecParameter)parent).getValue();
			if ((value != null) && containsChild(value, child))
				return true;
		}
		return false;
	}

}
