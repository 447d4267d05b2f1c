/*
 * Editor panel for a Swing test action that calls methods on one component of a running test
 * program. A SelectComponentPanel picks the component, and a ComplexObjEditor shows a
 * RemoteProxyDynObject wrapping a proxy for it; when no proxy exists, a "No component is selected"
 * panel is shown instead. setTestAction rebuilds the whole panel from an action, and getTestAction
 * builds a new action from the current selection and proxy. Choosing a non-null component drops
 * the current proxy, and updateObjectEditor then builds a new one through SwingTestProgramManager.
 */
package com.obvelor.lisa.swing.server.ui;

import com.obvelor.lisa.dynexec.ComplexObjEditor;
import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.lisa.dynexec.RemoteProxyDynObject;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.remoteproxy.client.GenerateRemoteProxyClassesCallback;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectInvocationHandler;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.swing.SwingTestNodeController;
import com.obvelor.lisa.swing.SwingTestNodeEditor;
import com.obvelor.lisa.swing.common.id.ComponentId;
import com.obvelor.lisa.swing.common.testactions.SwingTestAction;
import com.obvelor.lisa.swing.server.SwingTestProgramManager;
import com.obvelor.lisa.swing.server.testactions.InvokeComponentMethodsSwingTestAction;
import com.obvelor.lisa.swing.server.utils.SwingWorker;
import com.obvelor.lisa.test.TestExec;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InvokeComponentMethodsSwingTestActionEditor extends ComponentSwingTestActionEditor {
	private static final Log logger = LogFactory.getLog(InvokeComponentMethodsSwingTestActionEditor.class);
	private SelectComponentPanel selectComponentPanel;
	private ComplexObjEditor objectEditor;
	/**
	 * Shared by initialize, the component listener, updateObjectEditor and getTestAction; null
	 * means no proxy has been built or none could be, and updateObjectEditor then tries to build
	 * one.
	 */
	private RemoteProxyDynObject remoteProxyDynObject;
	private JPanel bottomPanel;
	private JPanel noComponentSelectedPanel;
	public InvokeComponentMethodsSwingTestActionEditor(Window owner, TestExec testExec) {
		super(owner, testExec);
	}

	public InvokeComponentMethodsSwingTestActionEditor(Window owner, SwingTestAction testAction
			, TestExec testExec) {
		super(owner, testAction, testExec);
	}

	@Override
	public SwingTestAction getTestAction() {
		InvokeComponentMethodsSwingTestAction invokeTestAction = new InvokeComponentMethodsSwingTestAction();
		invokeTestAction.setComponentId(this.selectComponentPanel.getComponentId());
		invokeTestAction.setRemoteProxyDynObject(remoteProxyDynObject);
		if ( remoteProxyDynObject != null ) {
			invokeTestAction.setInvocationHandler(remoteProxyDynObject.getInvocationHandler());
		} else {
			invokeTestAction.setInvocationHandler(null);
		}
		
		return invokeTestAction;
	}

	@Override
	public String isEditorValid() {
		return null;
	}

	@Override
	public void setTestAction(SwingTestAction testAction) {
		InvokeComponentMethodsSwingTestAction invokeTestAction;
		if (testAction instanceof InvokeComponentMethodsSwingTestAction) {
			invokeTestAction = (InvokeComponentMethodsSwingTestAction) testAction;
		} else {
			invokeTestAction = new InvokeComponentMethodsSwingTestAction();
		}
		reinitialize(invokeTestAction);
	}

	@Override
	public void setComponentId(ComponentId componentId) {
		selectComponentPanel.setComponentId(componentId);
	}

	@Override
	public ComponentId getComponentId() {
		return selectComponentPanel.getComponentId();
	}

	private void uninitialize() {
		// Drops every child, including the old selectComponentPanel; initialize creates new panels
		// but keeps objectEditor once it exists.
		this.removeAll();
	}

	private void reinitialize(InvokeComponentMethodsSwingTestAction testAction) {
		uninitialize();
		initialize(testAction);
		// Children were swapped, so layout and painting must be redone for the new panels to
		// appear.
		revalidate();
		repaint();
	}

	private void initialize(InvokeComponentMethodsSwingTestAction testAction) {
		setLayout(new GridBagLayout());

		bottomPanel = new JPanel(new BorderLayout());
		noComponentSelectedPanel = new NoComponentSelectedPanel();

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridwidth = GridBagConstraints.REMAINDER; //end row
		constraints.anchor = GridBagConstraints.NORTHWEST;

		selectComponentPanel = new SelectComponentPanel(this);
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		add(selectComponentPanel, constraints);
		add(Box.createVerticalStrut(7), constraints);
		
		remoteProxyDynObject = testAction.getRemoteProxyDynObject();
		// The handler ends up on both objects: if the dyn object carries one, it is copied to the
		// action; otherwise it is taken from the action. The dyn object's value is then reset to
		// the handler's proxy object.
		if (remoteProxyDynObject != null) {
			RemoteObjectInvocationHandler invocationHandler;
			if (remoteProxyDynObject.getInvocationHandler() != null) {
				invocationHandler = remoteProxyDynObject.getInvocationHandler();
				testAction.setInvocationHandler(invocationHandler);
				remoteProxyDynObject.setInvocationHandler(null);
			} else {
				invocationHandler = testAction.getInvocationHandler();
			}
			if (invocationHandler != null) {
				Object javaProxyObject = invocationHandler.getJavaProxyObject();
				remoteProxyDynObject.setValue(javaProxyObject);
				// The dyn object carries the handler while it is edited, since getTestAction reads
				// it back from there.
				remoteProxyDynObject.setInvocationHandler(invocationHandler);
			}
		}
		ComponentId componentId = testAction.getComponentId();
		// Set before the listener is added, so restoring the saved id does not clear the proxy
		// loaded just above.
		selectComponentPanel.setComponentId(componentId);
		selectComponentPanel.addPropertyChangeListener("ComponentId", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				// A null id is ignored, which also stops updateObjectEditor's own reset to null
				// from causing another update.
				if ( selectComponentPanel.getComponentId() == null ) {
					return;
				}
				// Clearing the proxy makes updateObjectEditor build one for the newly chosen
				// component.
				remoteProxyDynObject = null;
				updateObjectEditor();
			}
		});

		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.fill = GridBagConstraints.BOTH;
		// Created only once, so the same editor instance is reused across reinitialize calls.
		if (objectEditor == null) {
			objectEditor = new ComplexObjEditor();
		}
		bottomPanel.add(objectEditor, BorderLayout.CENTER);
		add(bottomPanel, constraints);
		updateObjectEditor();
	}
	
    private void updateObjectEditor() {
		// A proxy is built only when none exists and a component is selected; otherwise the
		// existing one is shown as is.
		if (remoteProxyDynObject == null) {
			ComponentId componentId = selectComponentPanel.getComponentId();
			if ( componentId != null ) {
				remoteProxyDynObject = createRemoteProxyDynObject(componentId);
			}
		}
		
		SwingWorker swingWorker = new SwingWorker() {
			@Override
			public Object construct() {
				try {
					// The UI changes go through invokeAndWait, so they run on the event dispatch
					// thread; the wait cursor shows throughout and the finally block restores it.
					EventQueue.invokeAndWait(new Runnable () {
						@Override
						public void run() {
							try {
								LisaFrame.getMe().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								SwingTestNodeEditor editor = getSwingTestNodeEditor();
								SwingTestNodeController controller = (SwingTestNodeController) editor.getController();
								TestExec testExec = editor.getTestExec();
								boolean bottomPanelComponentChanged = false;
								if ( remoteProxyDynObject != null ) {
									try {
										// Stores the proxied component's value as this node's
										// response in the test exec, under the controller's name.
										testExec.saveNodeResponse(controller.getName(), remoteProxyDynObject.getValue());
									} catch (DynExecEx dynExecEx) {
										logger.error("Unable to save node response.", dynExecEx);
									}
				
									objectEditor.setObject(editor.getController().getTestNode(), remoteProxyDynObject);
				
									// A null parent means the object editor is not in bottomPanel,
									// so the contents are swapped only then, avoiding needless
									// relayout.
									if ( objectEditor.getParent() == null ) {
										bottomPanel.removeAll();
										bottomPanel.add(objectEditor, BorderLayout.CENTER);
										bottomPanelComponentChanged = true;
									}
								} else {
									// With no proxy, the saved response and the selected id are
									// both cleared; the listener ignores the null id.
									testExec.saveNodeResponse(controller.getName(), null);
									selectComponentPanel.setComponentId(null);
									if ( noComponentSelectedPanel.getParent() == null ) {
										bottomPanel.removeAll();
										bottomPanel.add(noComponentSelectedPanel, BorderLayout.CENTER);
										bottomPanelComponentChanged = true;
									}
								}
								if ( bottomPanelComponentChanged ) {
									revalidate();
									repaint();
								}
							} finally {
								LisaFrame.getMe().setCursor(Cursor.getDefaultCursor());
							}
						}
					});
				} catch (Exception e) {
					logger.error("An unexpected exception occurred updating object editor.", e);
				}
				return null;
			}
		};
		swingWorker.start();
    }
    
	private RemoteProxyDynObject createRemoteProxyDynObject(ComponentId componentId) {
		// Returns null when no id is given, the test program is not running, or the remote lookup
		// throws RemoteException. The dyn object is typed by the proxy's runtime class.
		RemoteProxyDynObject remoteProxyDynObject = null;
		if ( componentId != null ) {
			SwingTestProgramManager swingTestProgramManager = SwingTestProgramManager.getInstance();
			if ( swingTestProgramManager.isTestProgramRunning() ) {
				try {
					RemoteObjectInvocationHandler invocationHandler = swingTestProgramManager.createTestProgramRemoteComponentProxy(componentId);
					Object javaProxyObject = GenerateRemoteProxyClassesCallback.getJavaProxyObjectFromUI(invocationHandler, "Swing Test Step Editor", getSwingTestNodeEditor().getTestCaseInfo());
					remoteProxyDynObject = new RemoteProxyDynObject(javaProxyObject.getClass(), javaProxyObject);
				} catch (RemoteException re) {
					logger.error("An unexpected exception occurred finding the component, componentId=" + componentId.toDebugString(), re);
				}
			}
		}
		return remoteProxyDynObject;
	}
	
	/**
	 * Placeholder shown in bottomPanel when there is no proxy: a centered icon with the message
	 * text beneath it.
	 */
	private static class NoComponentSelectedPanel extends JPanel {
		public NoComponentSelectedPanel() {
			setLayout(new BorderLayout());
			ImageIcon lisaImageIcon = ResourceLoader.loadIcon("logo5-40x40.png");
			JLabel messageLabel = new JLabel("No component is selected.", lisaImageIcon, SwingConstants.CENTER);
			messageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
			messageLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
			add(messageLabel, BorderLayout.CENTER);
		}
	}
}
