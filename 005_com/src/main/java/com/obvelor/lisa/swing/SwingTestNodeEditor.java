/*
 * Editor panel for a Swing test step, made of a name field with undo, an optional exception-target
 * dropdown, and a combo box choosing among six action types, each tied to an editor class that is
 * built by reflection. A static registry, filled once when the class loads, gives the combo order
 * and maps each action class to its info. display rebuilds the whole panel from the controller's
 * SwingTestNode, and picking another action swaps only the embedded action editor. save writes the
 * name, action and exception target back to the node, and isEditorValid checks name uniqueness and
 * the exception target first.
 */
package com.obvelor.lisa.swing;

import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.swing.applet.server.testactions.LaunchAppletTestAction;
import com.obvelor.lisa.swing.applet.server.ui.LaunchAppletTestActionEditor;
import com.obvelor.lisa.swing.common.testactions.InputTextSwingTestAction;
import com.obvelor.lisa.swing.common.testactions.KeySwingTestAction;
import com.obvelor.lisa.swing.common.testactions.MouseSwingTestAction;
import com.obvelor.lisa.swing.common.testactions.SwingTestAction;
import com.obvelor.lisa.swing.server.testactions.InvokeComponentMethodsSwingTestAction;
import com.obvelor.lisa.swing.server.testactions.LaunchProgramSwingTestAction;
import com.obvelor.lisa.swing.server.ui.InputTextSwingActionEditor;
import com.obvelor.lisa.swing.server.ui.InvokeComponentMethodsSwingTestActionEditor;
import com.obvelor.lisa.swing.server.ui.KeySwingTestActionEditor;
import com.obvelor.lisa.swing.server.ui.LaunchProgramSwingTestActionEditor;
import com.obvelor.lisa.swing.server.ui.MouseSwingTestActionEditor;
import com.obvelor.lisa.swing.server.ui.SwingTestActionEditor;
import com.obvelor.lisa.swing.server.utils.ServerUtils;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.swing.Borders;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SwingTestNodeEditor extends CustomEditor implements ActionListener {

	/**
	 * Holds information for all the test action types.
	 */
	private static List testActionInfoList;
	
	/**
	 * Maps each action class to its registry entry; initialize uses it to find the combo item for
	 * the node's current action, matching on the exact runtime class.
	 */
	private static Map testActionClassToInfoMap;
	
	static {
		// Runs once at class load: the list is built first and every entry is then indexed by its
		// action class, so both static structures hold the same info objects.
		testActionClassToInfoMap = new HashMap();
		testActionInfoList = createTestActionInfoList();
		Iterator iter = testActionInfoList.iterator();
		while (iter.hasNext()) {
			SwingTestActionInfo testActionInfo = (SwingTestActionInfo) iter.next();
			testActionClassToInfoMap.put(testActionInfo.getTestActionClass(), testActionInfo);
		}
	}


	/**
	 * Builds the six action entries; list order decides the combo box order, because the combo
	 * model adds entries as it iterates, and each listIndex matches its position 0 to 5.
	 */
	private static List createTestActionInfoList() {
		
		List testActionInfoList = new ArrayList();	
		SwingTestActionInfo testActionInfo;
		
		testActionInfo = new SwingTestActionInfo();
		testActionInfo.setName("Launch Test Program");
		testActionInfo.setListIndex(0);
		testActionInfo.setTestActionClass(LaunchProgramSwingTestAction.class);
		testActionInfo.setTestActionEditorClass(LaunchProgramSwingTestActionEditor.class);
		testActionInfo.setElementName("launchprogram");
		testActionInfoList.add(testActionInfo);

		testActionInfo = new SwingTestActionInfo();
		testActionInfo.setName("Launch Test Applet");
		testActionInfo.setListIndex(1);
		testActionInfo.setTestActionClass(LaunchAppletTestAction.class);
		testActionInfo.setTestActionEditorClass(LaunchAppletTestActionEditor.class);
		testActionInfo.setElementName("launchapplet");
		testActionInfoList.add(testActionInfo);

		testActionInfo = new SwingTestActionInfo();
		testActionInfo.setName("Mouse Input");
		testActionInfo.setListIndex(2);
		testActionInfo.setTestActionClass(MouseSwingTestAction.class);
		testActionInfo.setTestActionEditorClass(MouseSwingTestActionEditor.class);
		testActionInfo.setElementName("mouseinput");
		testActionInfoList.add(testActionInfo);
		
		testActionInfo = new SwingTestActionInfo();
		testActionInfo.setName("Input Text");
		testActionInfo.setListIndex(3);
		testActionInfo.setTestActionClass(InputTextSwingTestAction.class);
		testActionInfo.setTestActionEditorClass(InputTextSwingActionEditor.class);
		testActionInfo.setElementName("textinput");
		testActionInfoList.add(testActionInfo);

		testActionInfo = new SwingTestActionInfo();
		testActionInfo.setName("Key Input");
		testActionInfo.setListIndex(4);
		testActionInfo.setTestActionClass(KeySwingTestAction.class);
		testActionInfo.setTestActionEditorClass(KeySwingTestActionEditor.class);
		testActionInfo.setElementName("keyinput");
		testActionInfoList.add(testActionInfo);

		testActionInfo = new SwingTestActionInfo();
		testActionInfo.setName("Invoke Component Methods");
		testActionInfo.setListIndex(5);
		testActionInfo.setTestActionClass(InvokeComponentMethodsSwingTestAction.class);
		testActionInfo.setTestActionEditorClass(InvokeComponentMethodsSwingTestActionEditor.class);
		testActionInfo.setElementName("invokecomponentmethods");
		testActionInfoList.add(testActionInfo);

		
		return testActionInfoList;
	}
	
		
	/**
	 * Returns a fresh array on each call, so callers cannot reorder the registry, but the info
	 * objects in it are the shared static instances.
	 */
	public static SwingTestActionInfo[] getSwingTestActionInfos() {
		SwingTestActionInfo[] testActionInfoArray = 
			new SwingTestActionInfo[testActionInfoList.size()];
		return (SwingTestActionInfo[]) 
			testActionInfoList.toArray(testActionInfoArray);
	}
	

	
	
	
	private Window owner;
	
	private JComboBox actionComboBox;

	/**
	 * The action editor now shown; actionPerformed replaces it and save reads the action from it.
	 */
	private SwingTestActionEditor testActionEditor;
	private JPanel actionEditorPanel;
	
	private JTextField nameTextField;


	/**
	 * Names of steps not yet saved; together with savedTestNodeNames it is used by isEditorValid,
	 * and either array may be null.
	 */
	private String[] unsavedTestNodeNames;

	private String[] savedTestNodeNames;

	/**
	 * Records text edits in the name field; it is recreated on every initialize, so history never
	 * survives a redisplay.
	 */
	private UndoManager undoManager;


	/**
	 * Copied to the name field's editable state when the panel is built, so it must be set before
	 * display; save writes the name back only when the field is editable.
	 */
	private boolean isNodeNameEditable;
	
	/**
	 * Stays null when initialize finds no test case; validation and save then skip the exception
	 * target.
	 */
	private NodeListDropdown ifExceptionNodeListDropdown;

	
	
	/**
	 * Create a SwingTestNodeEditor.
	 */
	public SwingTestNodeEditor() {
		// Uses the application's main frame as the owner window handed to action editors.
		this(LisaFrame.getMe());
	}
	
	/**
	 * Create a SwingTestNodeEditor.
	 * @param owner the owner window
	 */
	public SwingTestNodeEditor(Window owner) {
		this.owner = owner;
	}
	
	
	
	/**
	 * Override {@link CustomEditor#isEditorValid()}.
	 */
	public String isEditorValid() {
				
		// Create the list of test node names to use for checking uniqueness.
		List testNodeNamesList = new ArrayList();
		// Saved and unsaved names are merged into one list, and duplicates between them are kept.
		if (null != unsavedTestNodeNames) {
			testNodeNamesList.addAll(Arrays.asList(unsavedTestNodeNames));
		}
		if (null != savedTestNodeNames) {
			testNodeNamesList.addAll(Arrays.asList(savedTestNodeNames));
		}
		// List.remove drops one occurrence of the step's current name so the step does not clash
		// with itself; e.g. saved {"A","B"}, current "A", field "A" leaves {"B"}, which passes.
		testNodeNamesList.remove(getSwingTestNode().getName());
		String[] testNodeNames = new String[testNodeNamesList.size()];
		testNodeNames = (String[]) testNodeNamesList.toArray(testNodeNames);
		
		// Check the name is unique.
		if (!ServerUtils.isUniqueNodeName(nameTextField.getText(), testNodeNames)) {
			// A non-null message reports the failure to the caller; the null returned at the end
			// means the editor is valid.
			return "The step name isn't unique.";
		}
		
		// Check if exception node selected.
		if (ifExceptionNodeListDropdown != null) {
			if (!ifExceptionNodeListDropdown.isNodeValid()) {
				return "Please provide a step to execute if this step throws an exception by "
					+ "selecting one from the drop-down list.";
			}
		}
		
		return null;
	}

	/**
	 * Override {@link CustomEditor#display()}.
	 */
	public void display() {
		// Every display discards the previous widgets and rebuilds them from the node, so edits
		// that were not saved are lost.
		reinitialize();
	}




	/**
	 * Get the swing test node.
	 * @return the swing test node
	 */
	public SwingTestNode getSwingTestNode() {
		SwingTestNodeController controller = 
			(SwingTestNodeController) getController().getTestNode();
		return controller.getSwingTestNode();
	}
	
	/**
	 * Set the swing test node.
	 * @param swingTestNode the swing test node
	 */
	public void setSwingTestNode(SwingTestNode swingTestNode) {
		
		SwingTestNodeController controller = 
			(SwingTestNodeController) getController();
		
		// Creates and installs a controller when none is set, so a node can be assigned before the
		// editor is attached to a step.
		if (null == controller) {
			controller = new SwingTestNodeController();
			setController(controller);
		}
		
		controller.setSwingTestNode(swingTestNode);
	}
	
	
	public TestExec getTestExec() {
		SwingTestNodeController controller = 
			(SwingTestNodeController) getController();
		
		// Looks for the TestExec first through the controller's test case, then through the
		// showing TestCaseEditor, and returns null when neither is available.
		if (null != controller) {
			TestCaseInfo testCaseInfo = controller.getTestCaseInfo();
			if (null != testCaseInfo) {
				return testCaseInfo.getTestExec();
			}
		}
		
		TestCaseEditor testCaseEditor = TestCaseEditor.getShowingInstance();
		if (null != testCaseEditor) {
			return testCaseEditor.getTestCaseInfo().getTestExec();
		}
		
		return null;
	}
	
	

	/**
	 * Initialize the SwingTestNodeEditor GUI.
	 */
	private void initialize() {

		SwingTestNode swingTestNode = getSwingTestNode();

		SwingTestAction testAction = swingTestNode.getSwingTestAction();
		// The lookup uses the exact runtime class, so the node's action must be one of the six
		// registered classes for the combo selection and the editor creation to work.
		SwingTestActionInfo testActionInfo = 
			(SwingTestActionInfo) testActionClassToInfoMap.get(testAction.getClass());
		
		setLayout(new BorderLayout());
		
		JPanel contentPanel = new JPanel(new BorderLayout());
		Border groupBorder = Borders.createGroupBox("", 4, 6, 0, 6);
		contentPanel.setBorder(groupBorder);
		
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.HORIZONTAL;

		
		// Add the test action name components.
		JPanel actionPanel = new JPanel(new GridBagLayout());
		
		JLabel nameLabel = new JLabel("Name:", JLabel.RIGHT);
		constraints.fill = GridBagConstraints.HORIZONTAL;
		actionPanel.add(nameLabel, constraints);
		actionPanel.add(Box.createHorizontalStrut(5), constraints);

	    // Undo restores the name stored on the node, not the previous keystroke, then clears the
	    // edit history and disables itself until the next edit.
	    final AbstractAction undoNameChangeAction 
	    	= new AbstractAction("Undo Name Change") {
	    	
	    	public void actionPerformed(ActionEvent e) {
	    		undoManager.discardAllEdits();
	    		nameTextField.setText(getSwingTestNode().getName());
	    		setEnabled(false);
	    	}
	    };

		undoNameChangeAction.setEnabled(false);
	    
	    // Add the undo support to the document of the name field.
		undoManager = new UndoManager() {
			public void undoableEditHappened(UndoableEditEvent e) {
				super.undoableEditHappened(e);
				undoNameChangeAction.setEnabled(undoManager.canUndo());
			}
		};

	    // Add the name field.
		nameTextField = new JTextField(10);
		nameTextField.setText(swingTestNode.getName());
		nameTextField.getDocument().addUndoableEditListener(undoManager);
		nameTextField.setEditable(isNodeNameEditable());
	    constraints.weightx = 1.0d;
	    constraints.weighty = 1.0d;
		actionPanel.add(nameTextField, constraints);

		// Add separator.
	    constraints.weightx = 0.0d;
	    constraints.weighty = 0.0d;
	    actionPanel.add(Box.createHorizontalStrut(5), constraints);

		// REMAINDER ends the grid row after the undo button, so the next components start on a new
		// row.
		constraints.gridwidth = GridBagConstraints.REMAINDER;

		
		// Add the undo action.
		JButton undoNameChangeButton = new JButton(undoNameChangeAction);
		actionPanel.add(undoNameChangeButton, constraints);

	    // Add separator.
	    constraints.weightx = 0.0d;
	    constraints.weighty = 0.0d;
	    actionPanel.add(Box.createVerticalStrut(14), constraints);
		
		// Add the 'if environment error' components.
		TestCaseInfo testCaseInfo = getController().getTestNode().getTestCaseInfo();
	    if (testCaseInfo == null) {
	        testCaseInfo = getTestCaseInfo();
	    }
	    
	    if (testCaseInfo != null) {
		    JLabel ifExceptionLabel = new JLabel("If environment error:", JLabel.RIGHT);
		    constraints.gridwidth = 1;
			constraints.fill = GridBagConstraints.HORIZONTAL;
		    actionPanel.add(ifExceptionLabel, constraints);
		    actionPanel.add(Box.createHorizontalStrut(5), constraints);
	
		    ifExceptionNodeListDropdown = new NodeListDropdown(false, true);
		    
		    
		    ifExceptionNodeListDropdown.setList(testCaseInfo.getNodes());
		    ifExceptionNodeListDropdown.setCurrentNodeName(swingTestNode.getIfExceptionNodeName());
		    
		    constraints.gridwidth = GridBagConstraints.REMAINDER;
		    constraints.weightx = 1.0d;
		    constraints.weighty = 1.0d;
		    actionPanel.add(ifExceptionNodeListDropdown, constraints);
		    
		    // Add separator.
		    constraints.weightx = 0.0d;
		    constraints.weighty = 0.0d;
		    actionPanel.add(Box.createVerticalStrut(14), constraints);
	    }

	    
	    
	    
	    
	    
		// Add the test action components.
		JLabel actionLabel = new JLabel("Action:", JLabel.RIGHT);
		constraints.gridwidth = 1;
		actionPanel.add(actionLabel, constraints);
	    actionPanel.add(Box.createHorizontalStrut(5), constraints);

		actionComboBox = new JComboBox(new SwingTestActionComboBoxModel());
		// The current action is selected before the listener is added, so this first selection
		// does not trigger actionPerformed and rebuild the action editor.
		actionComboBox.setSelectedItem(testActionInfo);
		actionComboBox.addActionListener(this);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
	    constraints.weightx = 1.0d;
	    constraints.weighty = 1.0d;
	    actionPanel.add(actionComboBox, constraints);

	    // Add some space based on edit box.
	    actionPanel.add(Box.createVerticalStrut(7), constraints);
	    
	    contentPanel.add(actionPanel, BorderLayout.NORTH);
	    
	    // Add the swing test action editor.
		actionEditorPanel = new JPanel(new GridBagLayout());

	    // The editor is built for the node's current action type and loaded with that action.
	    testActionEditor = createTestActionEditor(testActionInfo);
	    
	    constraints.fill = GridBagConstraints.BOTH;
	    constraints.weightx = 1.0d;
	    constraints.weighty = 1.0d;
	    actionEditorPanel.add(testActionEditor, constraints);
	    
	    contentPanel.add(actionEditorPanel, BorderLayout.CENTER);
	    
	    // Add some space based on edit box.
	    actionPanel.add(Box.createVerticalStrut(7), constraints);

	    
	    add(contentPanel, BorderLayout.CENTER);
	}
	
	/**
	 * Uninitialize and reinitialize the UI.
	 */
	private void reinitialize() {
		// Uninitialize the GUI.
		uninitialize();
		// Initialize the GUI.
		initialize();
		// Update the UI.
		revalidate();
		repaint();
	}
	
	/**
	 * Uninitialize the SwingTestNodeEditor GUI.
	 */
	private void uninitialize() {
		// Detaches this editor from the old combo box before removeAll drops it, so the old combo
		// can no longer call actionPerformed.
		if (null != actionComboBox) {
			actionComboBox.removeActionListener(this);
		}
		removeAll();
	}


	private SwingTestActionEditor createTestActionEditor(
		SwingTestActionInfo testActionInfo) {
		
		// The TestExec is stored on the shared static info object before construction, because
		// createTestActionEditor passes it to the editor's constructor; the last value set stays
		// on that entry.
		testActionInfo.setTestExec(getTestExec());
		
		SwingTestActionEditor testActionEditor = testActionInfo.createTestActionEditor();
		// The constructor is called with a null owner, so the real owner window is set here
		// afterwards.
		testActionEditor.setOwner(owner);
		testActionEditor.setSwingTestNodeEditor(this);
		
		SwingTestNode swingTestNode = getSwingTestNode();
		// The new editor always gets the node's stored action, even after another type was picked
		// in the combo; the node's action changes only when save reads it from the editor.
		testActionEditor.setTestAction(swingTestNode.getSwingTestAction());		
		
		return testActionEditor;
	}
	

	/**
	 * @see com.obvelor.lisa.editor.CustomEditor#save()
	 */
	public void save() {
		SwingTestNode swingTestNode = getSwingTestNode();
		// The name is saved only while the field is editable; otherwise the node keeps its old
		// name.
		if (nameTextField.isEditable()) {
			swingTestNode.setName(nameTextField.getText());
		}
		// The action is taken from whichever editor is showing, so a type switch made in the combo
		// takes effect only at this point.
		SwingTestAction testAction = testActionEditor.getTestAction();
		swingTestNode.setSwingTestAction(testAction);
		if (ifExceptionNodeListDropdown != null) {
			swingTestNode.setIfExceptionNodeName(ifExceptionNodeListDropdown.getCurrentNodeName());
		}
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent actionEvent) {
		
		// Remove the previous action editor if exists.
		if (null != testActionEditor) {
			// Only the previous action editor is removed; the rest of the panel and the combo box
			// stay in place.
			actionEditorPanel.remove(testActionEditor);			
		}
		
		// Create the new action editor.
		SwingTestActionInfo testActionInfo = 
			(SwingTestActionInfo) actionComboBox.getSelectedItem();
		testActionEditor = createTestActionEditor(testActionInfo);
		
		// Add the new action editor.
	    GridBagConstraints constraints = new GridBagConstraints();
		// New constraints give the editor a full row that fills both directions, matching how
		// initialize placed the first editor.
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.fill = GridBagConstraints.BOTH;
	    constraints.weightx = 1.0d;
	    constraints.weighty = 1.0d;
	    actionEditorPanel.add(testActionEditor, constraints);
	    
	    // Update the UI.
		revalidate();
		repaint();
	}
	

	/**
	 * Get the owner.
	 * @return the owner
	 */
	public Window getOwner() {
		return owner;
	}
	
	/**
	 * Set the owner.
	 * @param owner the owner
	 */
	public void setOwner(Window owner) {
		this.owner = owner;
	}

	
	/**
	 * Set the unsaved test node names.
	 * @param unsavedTestNodeNames the unsaved test node names
	 */
	public void setUnsavedTestNodeNames(String[] unsavedTestNodeNames) {
		this.unsavedTestNodeNames = unsavedTestNodeNames;
	}

	
	/**
	 * Set the saved test node names.
	 * @param savedTestNodeNames the saved test node names
	 */
	public void setSavedTestNodeNames(String[] savedTestNodeNames) {
		this.savedTestNodeNames = savedTestNodeNames;
	}

	
	/**
	 * Is the node name editable.
	 * @return whether the node name is editable
	 */
	public boolean isNodeNameEditable() {
		return isNodeNameEditable;
	}

	
	/**
	 * Set whether the node name is editable.
	 * @param nodeNameEditable true if the node name is editable, false otherwise
	 */
	public void setNodeNameEditable(boolean nodeNameEditable) {
		this.isNodeNameEditable = nodeNameEditable;
	}

	
	/**
	 * SwingTestActionComboBoxModel provides the options available for 
	 * the swing test action combo box and defines the order of the 
	 * options provided.
	 */
	private static class SwingTestActionComboBoxModel extends DefaultComboBoxModel {
		
		/**
		 * Adds the shared registry entries in list order; the combo box shows each entry through
		 * its toString, which returns the name.
		 */
		public SwingTestActionComboBoxModel() {
			// Add the available swing test actions.
			Iterator iter = testActionInfoList.iterator();
			while (iter.hasNext()) {
				SwingTestActionInfo testActionInfo = 
					(SwingTestActionInfo) iter.next();
				addElement(testActionInfo);
			}
		}
	}

	
	
	public TestCaseInfo getTestCaseInfo() {
		SwingTestNodeController controller = 
			(SwingTestNodeController) getController();
		if (controller != null) {
			return controller.getTestCaseInfo();
		}
		return null;
	}
	
	
	

	/**
	 * Registry entry for one action type: its display name, action class, editor class and element
	 * name, plus the TestExec later passed to new editors.
	 */
	private static class SwingTestActionInfo {

		private static final Log logger = LogFactory.getLog(
			"com.obvelor.lisa.swing.SwingTestActionInfo");
		
		private String name;
		private Class testActionClass;
		private Class testActionEditorClass;
		private int listIndex;
		private String elementName;
		private TestExec testExec;
		
		public String toString() {
			return name;
		}
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		
		public int getListIndex() {
			return listIndex;
		}
		public void setListIndex(int listIndex) {
			this.listIndex = listIndex;
		}
		
		public Class getTestActionClass() {
			return testActionClass;
		}
		public void setTestActionClass(Class testActionClass) {
			this.testActionClass = testActionClass;
		}

		public Class getTestActionEditorClass() {
			return testActionEditorClass;
		}
		public void setTestActionEditorClass(Class testActionEditorClass) {
			this.testActionEditorClass = testActionEditorClass;
		}
		
		public String getElementName() {
			return elementName;
		}
		public void setElementName(String elementName) {
			this.elementName = elementName;
		}
		

		public TestExec getTestExec() {
			return testExec;
		}
		public void setTestExec(TestExec testExec) {
			this.testExec = testExec;
		}
		
		public SwingTestActionEditor createTestActionEditor() {
			try {
				// The editor class must have a public constructor taking a Window and a TestExec,
				// since getConstructor looks only for public constructors.
				Constructor constructor = testActionEditorClass
					.getConstructor(new Class[] {Window.class, TestExec.class});
				return (SwingTestActionEditor) constructor.newInstance(
					new Object[] { null, testExec });
			} catch (Exception e) {
				// Any failure in the reflective call is logged with its cause and then rethrown as
				// a RuntimeException that names only the action type, so the cause is found in the
				// log.
				logger.error("An unexpected exception occurred instantiating an editor.", e);
				throw new RuntimeException("Couldn't instantiate test action editor: " + getName());
			}
		}
	}
	

}
