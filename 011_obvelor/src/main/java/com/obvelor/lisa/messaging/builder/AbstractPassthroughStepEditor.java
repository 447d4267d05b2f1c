/*
 * Builds the editor for passthrough-style operation steps: it adds a node dropdown for the
 * on-live-invoking target and lays out the operation's parameters across tabs.
 * getConnectionDropDowns creates that dropdown and puts it first in the connection list. save and
 * setOnLiveInvoking use it only once it exists, so they do nothing if called earlier.
 * buildOperationMutableGridManager puts a tabbed pane into the main grid, with live-request,
 * live-response and a pro-only reply-to-map tab. It then returns a grid manager that routes each
 * spec parameter to a tab or sub-grid by its tag, and returns null for any other tag so default
 * handling places it.
 */
package com.obvelor.lisa.messaging.builder;

import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.operation.AbstractOperationStep;
import com.obvelor.lisa.asset.operation.AbstractOperationStepEditor;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.ui.AbstractMutableGridManager;
import com.obvelor.lisa.asset.ui.DefaultMutableGridManager;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.lisa.asset.util.AbstractSpecImpl;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.util.KeyValuePair;
import com.obvelor.util.swing.MutableGrid;
import com.obvelor.util.swing.components.AnimatedJTabbedPane;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * All switchback/passthrough-style steps will edit the same kind of operation, so we use
 * the same kind of editor.
 */
public class AbstractPassthroughStepEditor<P extends AbstractPassthroughOperation<?,?,?,?>>
	extends AbstractOperationStepEditor<P>
{
    /**
     * Both icons are loaded once, when the class is initialised, and shared by every editor
     * instance; the response icon is reused for the reply-to-map tab.
     */
    private static final ImageIcon requestIcon = ModuleAsset.resources.getIcon("asset.ui.step.request.sent.icon"); //$NON-NLS-1$
    private static final ImageIcon responseIcon = ModuleAsset.resources.getIcon("asset.ui.step.request.received.icon"); //$NON-NLS-1$
    
	/**
	 * The default editor shows both the request panels and the response panel.
	 */
	public AbstractPassthroughStepEditor() {
		this(true, true);
	}

	public AbstractPassthroughStepEditor(boolean showRequestPanels, boolean showResponsePanel) {
		super(showRequestPanels, showResponsePanel);
	}

	
	
	/**
	 * Stays null until getConnectionDropDowns runs, and is replaced by a fresh dropdown on every
	 * call, so save always reads the most recently built one.
	 */
	private NodeListDropdown onLiveInvokingDropdown;
	
    /**
     * Does nothing when the dropdown has not been built yet; the target is not stored anywhere
     * else.
     */
    public void setOnLiveInvoking(String target) {
        if (onLiveInvokingDropdown != null)
            onLiveInvokingDropdown.setCurrElement(target);
    }

	
	@Override
	public void save() {
		// The base save runs first. After it, the dropdown's current node name is written to the
		// step, and the cast assumes the edited node is an AbstractPassthroughStep.
		super.save();
		
        // save any extra user selections here
		if (onLiveInvokingDropdown != null)
		  ((AbstractPassthroughStep) getNode()).setOnLiveInvoking(onLiveInvokingDropdown.getCurrentNodeName());
	}
	
	@Override
	protected List<KeyValuePair<Spec, NodeListDropdown>> getConnectionDropDowns(AbstractOperationStep<P> node) {
		List<KeyValuePair<Spec, NodeListDropdown>> list = super.getConnectionDropDowns(node);
        // Raw cast; it fails at runtime if the node is not a passthrough step.
        AbstractPassthroughStep<P> psNode = (AbstractPassthroughStep) node;
		// add the user selected on-live-invoking target
		onLiveInvokingDropdown = new NodeListDropdown(false,true);
		// The choices are every node of the current test case, taken from the controller at the
		// moment the dropdowns are built.
		onLiveInvokingDropdown.setList(getController().getTestNode().getTestCaseInfo().getNodes());
		// A stored target wins; a step with no stored target (null) starts on "end".
		if (psNode.getOnLiveInvoking() != null) {
			onLiveInvokingDropdown.setCurrElement(psNode.getOnLiveInvoking());
		} else {
			onLiveInvokingDropdown.setCurrElement("end"); //$NON-NLS-1$
		}
		
		// Inserted at index 0, so the on-live-invoking choice appears ahead of every connection
		// dropdown the base class supplied.
		list.add(0, new KeyValuePair<Spec,NodeListDropdown>(
			new AbstractSpecImpl(
				ModuleAsset.resources.get("asset.ui.step.onliveinvoking1.label"), //$NON-NLS-1$
				ModuleAsset.resources.get("asset.ui.step.onliveinvoking1.desc"), //$NON-NLS-1$
				Spec.CATEGORY_BASIC),
			onLiveInvokingDropdown)
		);
		
		return list;
	}
	
	protected MutableGridManager buildOperationMutableGridManager(final DefaultMutableGridManager mainGridMan, final DefaultMutableGridManager requestPayloadGrid) {
		MutableGrid<Component> mainGrid = mainGridMan.getGrid();
		final DefaultMutableGridManager liveRequestGridMan = new DefaultMutableGridManager();
		final DefaultMutableGridManager liveResponseGridMan = new DefaultMutableGridManager();
		final DefaultMutableGridManager replyToMapGridMan = new DefaultMutableGridManager();
		// Tab indices 0 and 1 refer to the two tabs added next, so setIconAt must follow each add
		// in this order.
		final AnimatedJTabbedPane tabPane = new AnimatedJTabbedPane(SwingConstants.TOP);
		tabPane.add(ModuleMessaging.resources.get("autogen.messaging.jms.JmsPassthroughStepEditor.str.0"), liveRequestGridMan.getPanel()); //$NON-NLS-1$
		tabPane.setIconAt(0, requestIcon);
		tabPane.add(ModuleMessaging.resources.get("autogen.messaging.jms.JmsPassthroughStepEditor.str.1"), liveResponseGridMan.getPanel()); //$NON-NLS-1$
		tabPane.setIconAt(1, responseIcon);
		// add the reply-to-map tab if we are pro
		tabPane.addProTab(ModuleMessaging.resources.get("autogen.messaging.jms.JmsPassthroughStepEditor.str.2"), replyToMapGridMan.getPanel()).getLabel().setIcon(responseIcon); //$NON-NLS-1$
		// The whole tab pane spans the full width of the main grid, below anything already added
		// to it.
		mainGrid.addFullWidthComponent(tabPane);
		// add watcher for the lisa.pro property
		mainGridMan.getPanel().addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Only lisa.pro events matter. Old and new values are unboxed as Boolean, and the
				// tab changes only when the flag actually flips: true adds the reply-to-map tab
				// again, false removes its panel.
				if ("lisa.pro".equals(evt.getPropertyName())) { //$NON-NLS-1$
					boolean before = ((Boolean) evt.getOldValue()).booleanValue();
					boolean isPro = ((Boolean) evt.getNewValue()).booleanValue();
					if (before != isPro) {
						if (isPro) {
							tabPane.addProTab(ModuleMessaging.resources.get("autogen.messaging.jms.JmsPassthroughStepEditor.str.2"), replyToMapGridMan.getPanel()).getLabel().setIcon(responseIcon); //$NON-NLS-1$
						} else {
							tabPane.remove(replyToMapGridMan.getPanel());
						}
					}
				}
			}
		});
		// now get a couple of sub-grids for small components that we need to handle specially
		final MutableGrid<Component> topGrid = mainGrid.subGrid(0, 0);
		// The bottom sub-grid takes the parameters this manager wants out of the tabs, namely the
		// parent parameter (null) and the response-count limits.
		final MutableGrid<Component> bottomGrid = mainGrid.subGrid();
		// getGrid() hands callers the top sub-grid. clear and setEnabled act on that top sub-grid
		// alone, not on the tab grids, while getPanel exposes the main panel.
		return new AbstractMutableGridManager(mainGridMan) {
			@Override
			public MutableGrid<Component> getGrid() {
				return topGrid;
			}

			// Routing is by tag, for example a parameter tagged "SendOp" lands in the live-request
			// tab and "ReceiveOp" in the live-response tab. "Messages" goes to the request payload
			// grid supplied by the caller.
			@Override
			public MutableGrid<Component> getGrid(SpecParameter parameter) {
				// special handling if we are setting the parent spec parameter
				if (null == parameter)
					return bottomGrid;
				if ("SendOp".equals(parameter.getTag())) //$NON-NLS-1$
					return liveRequestGridMan.getGrid();
				if ("ReceiveOp".equals(parameter.getTag())) //$NON-NLS-1$
					return liveResponseGridMan.getGrid();
				if ("ServiceReplyToMap".equals(parameter.getTag())) //$NON-NLS-1$
					return replyToMapGridMan.getGrid();
				if ("Messages".equals(parameter.getTag())) //$NON-NLS-1$
					return requestPayloadGrid.getGrid();
				// we know that we want to hide these guys from the grid manager,
				// so we use the bottomGrid to add components that we don't want to see
				if ("MaxResponses".equals(parameter.getTag())) //$NON-NLS-1$
					return bottomGrid;
				// MinResponses, like MaxResponses, is parked in the bottom grid; any tag not
				// matched here returns null and is left to the default layout.
				if ("MinResponses".equals(parameter.getTag())) //$NON-NLS-1$
					return bottomGrid;
				// nothing to do for any other parameters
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

}
