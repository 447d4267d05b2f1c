/*
 * Shows a modal dialog, kept as one shared instance, for viewing and editing a chain of
 * ComponentId objects as a tree above a property form. A caller passes an ID to setComponentId,
 * which stores a clone, rebuilds the tree model from it, expands the path and selects the deepest
 * row. Selection changes go through valueChanged into updateContainer, which sets which actions
 * are enabled, rebuilds the properties panel and swaps placeholder labels in or out. Form edits
 * are written into the selected ID on each keystroke or spinner change, and again before the
 * selection moves. Save stores a clone of the working copy, and getComponentId hands out a further
 * clone of it until the dialog is next shown.
 */
package com.obvelor.lisa.swing.server.ui;

import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.swing.common.Utils;
import com.obvelor.lisa.swing.common.id.ComponentId;
import com.obvelor.lisa.swing.server.ui.componentid.ComponentIdTree;
import com.obvelor.lisa.swing.server.ui.componentid.ComponentIdTreeModel;
import com.obvelor.lisa.swing.server.ui.componentid.ComponentIdTreeNode;
import com.obvelor.lisa.swing.server.utils.AutoSizeJDialog;
import com.obvelor.lisa.swing.server.utils.EditableTitlePanel;
import com.obvelor.lisa.swing.server.utils.WindowCloseAction;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Displays and edits the Swing component ID hierarchy.
 * 
 */
public class ComponentEditorDialog extends AutoSizeJDialog implements TreeSelectionListener {

    /**
     * The minimum size for the component ID dialog.
     */
    private static final Dimension MINIMUM_SIZE = new Dimension(425, 600);

    /**
     * The initial divider location for the component ID dialog.
     */
    private static final int INITIAL_DIVIDER_LOCATION = 200;

    /**
     * The split pane resize weight for the component ID dialog.
     */
    private static final double SPLIT_PANE_RESIZE_WEIGHT = 0.5;

    /**
     * The logo for the component ID dialog.
     */
    private static final ImageIcon lisaImageIcon = ResourceLoader.loadIcon("logo5-40x40.png");

    /**
     * Holds the singleton instance of this class.
     */
    private static ComponentEditorDialog singleton;

    /**
     * Root content pane; updateContainer revalidates it only when a placeholder label was swapped
     * in or out.
     */
    private JPanel contentPane;

    private ComponentIdPropertiesPanel componentIdPropertiesPanel;

    private ComponentIdTree componentIdTree;

    /**
     * Replaced on each selection by a title that includes the selected ID's name; kept in a field
     * so the old panel can be removed from bottomPanel first.
     */
    private JPanel propertiesTitlePanel;

    private JPanel bottomPanel;

    private ComponentIdTreeModel componentIdTreeModel;

    /**
     * Holds the tree title at the top, the Save and Cancel buttons at the bottom, and in its
     * center either treeScrollPane or noComponentsLabel.
     */
    private JPanel topPanel;

    private JScrollPane treeScrollPane;

    /**
     * Shown in place of the tree while the model root has no children.
     */
    private JLabel noComponentsLabel;

    /**
     * Shown in place of bottomCenterPanel when nothing is selected or the hidden root is selected.
     */
    private JLabel noComponentSelectedLabel;

    /**
     * Wraps the scrollable property form so it can be swapped with noComponentSelectedLabel as one
     * unit.
     */
    private JPanel bottomCenterPanel;

    /**
     * updateContainer pushes this flag to the properties panel and disables Save, New and the edit
     * actions while it is true.
     */
    private boolean readOnly;

    /**
     * Clone made by the last Save during the current showing; null right after the dialog is shown
     * or when it was closed without saving, so getComponentId returns null after Cancel.
     */
    private ComponentId savedComponentId;

    /**
     * Working clone of the ID given to setComponentId; Save clones it into savedComponentId.
     */
    private ComponentId componentId;

    private AddParentComponentIdAction addParentComponentIdAction;

    private AddChildComponentIdAction addChildComponentIdAction;

    private DeleteChildComponentIdAction deleteComponentIdAction;

    private SaveAction saveAction;

    private WindowCloseAction cancelAction;

    private NewComponentIdAction newComponentIdAction;
    static{
    	// The instance is built when the class is first loaded, with whatever LisaFrame.getMe()
    	// returns at that moment as owner; being modal, setVisible(true) blocks the caller until
    	// the dialog is hidden.
    	singleton = new ComponentEditorDialog(LisaFrame.getMe(), true);
    }
    /**
     * Returns the singleton component ID dialog.
     * 
     * @return The singleton component ID dialog.
     */
    public static ComponentEditorDialog getInstance() {
    	return singleton;
    }

    /**
     * Creates a new ComponentEditorDialog object.
     * 
     * @param owner
     *                The parent frame.
     * @param modal
     *                True if the dialog should be modal, or false otherwise.
     */
    private ComponentEditorDialog(Frame owner, boolean modal) {
        super(owner, modal);
        this.setTitle("Swing Component ID Details");
        // Hiding rather than disposing on the window close button keeps the single instance usable
        // for later showings.
        this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        // The actions are created before updateContainer runs at the end of the constructor, which
        // calls setEnabled on them.
        saveAction = new SaveAction();
        JButton saveButton = new JButton(saveAction);
        buttonPanel.add(saveButton);
        // Making Save the default button lets Enter in the dialog trigger it.
        this.getRootPane().setDefaultButton(saveButton);
        cancelAction = new WindowCloseAction("Cancel", this);
        JButton cancelButton = new JButton(cancelAction);
        // Escape runs the same cancel action as the button and the menu item.
        Utils.registerEscapeKeyAction(this, "CloseComponentEditorDialog", cancelAction);
        buttonPanel.add(cancelButton);

        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic(KeyEvent.VK_F);
        newComponentIdAction = new NewComponentIdAction();
        // Menu items share Action instances with the buttons, so each setEnabled call in
        // updateContainer greys out every control bound to that action.
        JMenuItem newMenuItem = new JMenuItem(newComponentIdAction);
        JMenuItem cancelMenuItem = new JMenuItem(cancelAction);
        JMenuItem saveMenuItem = new JMenuItem(saveAction);
        fileMenu.add(newMenuItem);
        fileMenu.add(saveMenuItem);
        fileMenu.add(cancelMenuItem);
        menuBar.add(fileMenu);

        JMenu editMenu = new JMenu("Edit");
        editMenu.setMnemonic(KeyEvent.VK_E);
        addParentComponentIdAction = new AddParentComponentIdAction();
        JMenuItem newParentComponentIdMenuItem = new JMenuItem(addParentComponentIdAction);
        addChildComponentIdAction = new AddChildComponentIdAction();
        JMenuItem newChildComponentIdMenuItem = new JMenuItem(addChildComponentIdAction);
        deleteComponentIdAction = new DeleteChildComponentIdAction();
        JMenuItem deleteComponentIdMenuItem = new JMenuItem(deleteComponentIdAction);
        editMenu.add(newParentComponentIdMenuItem);
        editMenu.add(newChildComponentIdMenuItem);
        editMenu.add(deleteComponentIdMenuItem);
        menuBar.add(editMenu);
        this.setJMenuBar(menuBar);

        contentPane = new JPanel(new BorderLayout());
        setContentPane(contentPane);

        componentIdTreeModel = new ComponentIdTreeModel();
        componentIdTree = new ComponentIdTree(componentIdTreeModel);
        // The model root is hidden, so the visible top rows are its children and the row indices
        // used in setComponentId count from the first of them; root handles keep those top rows
        // expandable.
        componentIdTree.setRootVisible(false);
        componentIdTree.setShowsRootHandles(true);
        componentIdTree.addTreeSelectionListener(this);
        // WHEN_IN_FOCUSED_WINDOW lets the Delete key reach the delete action wherever focus sits
        // in the dialog, unless the focused component handles the key first.
        InputMap inputMap = componentIdTree.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = componentIdTree.getActionMap();
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), deleteComponentIdAction);
        // The action object itself is the key that links the input map entry to the action map
        // entry.
        actionMap.put(deleteComponentIdAction, deleteComponentIdAction);
        // The panel holds the tree so its live edits can find the selected node and refresh its
        // label.
        componentIdPropertiesPanel = new ComponentIdPropertiesPanel(componentIdTree);

        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitPane.setOneTouchExpandable(true);
        // A resize weight of 0.5 splits extra height evenly between the tree half and the
        // properties half.
        splitPane.setResizeWeight(SPLIT_PANE_RESIZE_WEIGHT);

        // Not added to topPanel here; updateContainer places either this scroll pane or
        // noComponentsLabel in the center.
        treeScrollPane = new JScrollPane(componentIdTree);

        topPanel = new JPanel(new BorderLayout());
        EditableTitlePanel componentTreeTitlePanel = new EditableTitlePanel("Component ID Tree");
        topPanel.add(componentTreeTitlePanel, BorderLayout.NORTH);
        topPanel.add(buttonPanel, BorderLayout.SOUTH);

        noComponentsLabel = new JLabel("No components available.  Launch a test application to add components.",
                lisaImageIcon, SwingConstants.CENTER);
        noComponentsLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        noComponentsLabel.setVerticalTextPosition(SwingConstants.BOTTOM);

        splitPane.setTopComponent(topPanel);
        bottomPanel = new JPanel(new BorderLayout());
        // Placeholder title; updateContainer replaces it with one naming the selected ID.
        propertiesTitlePanel = ClientUtils.getTitlePanel("Component ID Properties");
        bottomPanel.add(propertiesTitlePanel, BorderLayout.NORTH);
        noComponentSelectedLabel = new JLabel("No selected component ID.  Select a component ID from the tree above.",
                lisaImageIcon, SwingConstants.CENTER);
        noComponentSelectedLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        noComponentSelectedLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
        bottomCenterPanel = new JPanel(new BorderLayout());

        JScrollPane componentIdPropertiesScrollPane = new JScrollPane(componentIdPropertiesPanel);
        bottomCenterPanel.add(componentIdPropertiesScrollPane, BorderLayout.CENTER);
        bottomPanel.add(bottomCenterPanel, BorderLayout.CENTER);
        JPanel statusPanel = new JPanel(new BorderLayout());
        // Draws a one-pixel line along the top of the status strip in a darker shade of its own
        // background, with 2, 2, 1, 1 pixels of padding inside it.
        Border outerBorder = BorderFactory.createMatteBorder(1, 0, 0, 0, statusPanel.getBackground().darker());
        Border innerBorder = BorderFactory.createEmptyBorder(2, 2, 1, 1);
        statusPanel.setBorder(BorderFactory.createCompoundBorder(outerBorder, innerBorder));
        // A single space gives the label text height so the status strip does not collapse to
        // zero.
        JLabel statusLabel = new JLabel(" ");
        statusPanel.add(statusLabel, BorderLayout.WEST);
        bottomPanel.add(statusPanel, BorderLayout.SOUTH);
        splitPane.setBottomComponent(bottomPanel);

        contentPane.add(splitPane, BorderLayout.CENTER);
        // With nothing selected yet, this disables the edit actions and installs whichever
        // placeholders fit the model's current state.
        updateContainer();

        this.setSize(MINIMUM_SIZE);
        this.setMinimumSize(MINIMUM_SIZE);
        // Places the divider 200 pixels from the top, leaving the rest of the 425 by 600 starting
        // size for the properties half.
        splitPane.setDividerLocation(INITIAL_DIVIDER_LOCATION);
        Utils.centerWindow(owner, this);
    }
    /**
     * Shows or hides the component ID dialog, clearing the saved component ID when it is shown.
     */
    public void setVisible(boolean visible) {
    	// Only a hidden-to-visible transition clears the saved ID, so a result from an earlier
    	// showing never carries into the next one; calling setVisible(true) on an already visible
    	// dialog keeps it.
    	if (!isVisible() && visible) {
    		savedComponentId = null;
    	}
    	// Since the dialog is modal, super.setVisible(true) returns only once it is hidden again,
    	// so a caller can read getComponentId right after.
    	super.setVisible(visible);
    }
    
    /**
     * Returns the selected component ID.
     *
     * @return the selected component ID.
     */
    public ComponentId getComponentId() {
    	// Each call clones savedComponentId afresh, so callers get their own copy object; null
    	// when nothing was saved or cloning fails.
    	ComponentId clone = null;
    	if (savedComponentId != null) {
    		try {
    			clone = (ComponentId) savedComponentId.clone();
    		} catch (CloneNotSupportedException ignore) {
    		}
    	}
    
    	return clone;
    }
   
    /**
     * Sets the selected component ID and hierarchy.
     *
     * @param componentId the selected component ID.
     */
    public void setComponentId(ComponentId componentId) {
    	if (componentId != null) {
    		try {
    			// If clone throws, the exception is ignored and this.componentId keeps its
    			// previous value rather than becoming null.
    			this.componentId = (ComponentId) componentId.clone();
    		} catch (CloneNotSupportedException ignore) {
    		}
    	} else {
    		this.componentId = null;
    	}
    
    	// Rebuilds the tree model from the working copy; null is passed through as well.
    	componentIdTreeModel.setComponentId(this.componentId);
    	if (this.componentId != null) {
    	    // Expanding rows 0 to n-1 in ascending order works because expanding row i shows its
    	    // children from row i+1; when the model holds one node per level and the path has
    	    // length 3, rows 0, 1 and 2 are expanded and row 2, the deepest, is selected.
    	    int pathToRootLength = this.componentId.getPathToRoot().length;
    	    for (int i = 0; i < pathToRootLength; ++i) {
    			componentIdTree.expandRow(i);
    		}
    
    	    // Changing the selection fires valueChanged, which saves the form into the previously
    	    // shown ID and runs updateContainer.
    	    componentIdTree.setSelectionRow(pathToRootLength - 1);
    	}
    
    	// Sets the panel directly, which also covers a null ID, where no row is selected and no
    	// selection event fires.
    	componentIdPropertiesPanel.setComponentId(this.componentId);
    
    	updateContainer();
    }
    
    /**
     * Indicates whether this dialog will be accessed in read-only mode.
     *
     * @return true if this dialog will be accessed read-only, or false otherwise.
     */
    public boolean isReadOnly() {
    	return readOnly;
    }

	/**
     * Sets whether this dialog will be accessed in read-only mode.
     *
     * @param readOnly true if this dialog will be accessed read-only, or false otherwise.
     */
    public void setReadOnly(boolean readOnly) {
    	this.readOnly = readOnly;
    	// Applies the flag at once; when a node is selected, updateContainer also rebuilds the
    	// form from that node's ID.
    	updateContainer();
    }

	/**
     * Called when the tree selection has changed.
     *
     * @param event The tree selection event describing the selection change.
     */
    public void valueChanged(TreeSelectionEvent event) {
    	// The panel still holds the previously selected ID here, so saving first writes pending
    	// edits, such as checkbox states that have no listener, into that ID before
    	// updateContainer switches the panel to the new node.
    	componentIdPropertiesPanel.save();
    
    	TreePath oldSelectionPath = event.getOldLeadSelectionPath();
    	if (oldSelectionPath != null) {
    		TreeNode treeNode = (TreeNode) oldSelectionPath.getLastPathComponent();
    		// Tells the model the old node changed so its label repaints with the values just
    		// saved.
    		componentIdTreeModel.nodeChanged(treeNode);
    	}
    	updateContainer();
    }

	/**
     * Updates this dialog's contents.
     */
    private void updateContainer() {
    	// setComponentId, setReadOnly and valueChanged all end here, so this is where the
    	// read-only flag, the selection and the model's contents are turned into visible state.
    	componentIdPropertiesPanel.setReadOnly(isReadOnly());
    	saveAction.setEnabled(!isReadOnly());
    	newComponentIdAction.setEnabled(!isReadOnly());
    	TreePath selectionPath = componentIdTree.getSelectionPath();
    	if (selectionPath != null) {
    		// Tree nodes are ComponentIdTreeNode objects whose user object is the ComponentId they
    		// show.
    		ComponentIdTreeNode treeNode = (ComponentIdTreeNode) selectionPath.getLastPathComponent();
    		ComponentId componentId = (ComponentId) treeNode.getUserObject();
    		addParentComponentIdAction.setEnabled(!isReadOnly());
    		// Add Child is enabled only on a leaf, so a new ID is always added below the deepest
    		// node of its branch.
    		addChildComponentIdAction.setEnabled(treeNode.getChildCount() == 0 && !isReadOnly());
    		// Delete needs something to reconnect: a child or a parent ID; a single ID with
    		// neither stays disabled, while a leaf with a parent or a top node with children can
    		// be deleted.
    		deleteComponentIdAction.setEnabled((treeNode.getChildCount() > 0 || componentId.getParentId() != null)
    				&& !isReadOnly());
    		// Rebuilds the form for the selected ID on every call, replacing whatever form was
    		// shown before.
    		componentIdPropertiesPanel.setComponentId(componentId);
    		// Removing the old title panel before adding the new one keeps bottomPanel from
    		// collecting stale title panels.
    		bottomPanel.remove(propertiesTitlePanel);
    		String componentName = componentId.toString();
    		propertiesTitlePanel = ClientUtils.getTitlePanel("Component ID Properties - " + componentName);
    		bottomPanel.add(propertiesTitlePanel, BorderLayout.NORTH);
    		bottomPanel.revalidate();
    		bottomPanel.repaint();
    	} else if (addChildComponentIdAction != null) {
    		addParentComponentIdAction.setEnabled(false);
    		addChildComponentIdAction.setEnabled(false);
    		deleteComponentIdAction.setEnabled(false);
    	}
    
    	ComponentIdTreeNode rootNode = (ComponentIdTreeNode) componentIdTreeModel.getRoot();
    	boolean componentHierarchyChanged = false;
    	// The getParent checks make each swap happen once; repeated calls move nothing and leave
    	// componentHierarchyChanged false.
    	if (rootNode.getChildCount() == 0) {
    		if (noComponentsLabel.getParent() == null) {
    			topPanel.remove(treeScrollPane);
    			topPanel.add(noComponentsLabel, BorderLayout.CENTER);
    			componentHierarchyChanged = true;
    		}
    	} else {
    		if (treeScrollPane.getParent() == null) {
    			topPanel.remove(noComponentsLabel);
    			topPanel.add(treeScrollPane, BorderLayout.CENTER);
    			componentHierarchyChanged = true;
    		}
    	}
    
    	boolean rootNodeSelected = false;
    	if (selectionPath != null) {
    		ComponentIdTreeNode treeNode = (ComponentIdTreeNode) selectionPath.getLastPathComponent();
    		// Selecting the hidden root counts the same as having no selection.
    		if (treeNode.equals(componentIdTreeModel.getRoot())) {
    			rootNodeSelected = true;
    		}
    	}
    
    	if (selectionPath == null || rootNodeSelected) {
    		if (noComponentSelectedLabel.getParent() == null) {
    			bottomPanel.remove(bottomCenterPanel);
    			bottomPanel.add(noComponentSelectedLabel, BorderLayout.CENTER);
    			componentHierarchyChanged = true;
    		}
    	} else {
    		if (bottomCenterPanel.getParent() == null) {
    			bottomPanel.remove(noComponentSelectedLabel);
    			bottomPanel.add(bottomCenterPanel, BorderLayout.CENTER);
    			componentHierarchyChanged = true;
    		}
    	}
    
    	// Revalidation and repaint run only when a placeholder was swapped in or out.
    	if (componentHierarchyChanged) {
    		contentPane.revalidate();
    		contentPane.repaint();
    	}
    }

	/**
     * Adds a parent component ID to the selected component ID.
     */
    private class AddParentComponentIdAction extends AbstractAction {


		/**
         * Creates a new AddParentComponentIdAction object.
         */
        public AddParentComponentIdAction() {
            super("Add Parent Component ID");
            putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_P));
        }

		/**
         * Performs the action.
         *
         * @param event The event caused by the action.
         */
        public void actionPerformed(ActionEvent event) {
        	// There is no null check on the node; this action is enabled only while
        	// updateContainer sees a selection.
        	ComponentIdTreeNode componentIdTreeNode = componentIdTree.getSelectedComponentId();
        	ComponentId componentId = (ComponentId) componentIdTreeNode.getUserObject();
        	if (componentId != null) {
        		// Splices a blank ID between the selected ID and its old parent: a chain P → C,
        		// where C's parent is P, becomes P → N → C, with N new and empty.
        		ComponentId oldParentId = componentId.getParentId();
        		ComponentId userDefinedComponentId = new ComponentId();
        		userDefinedComponentId.setParentId(oldParentId);
        		componentId.setParentId(userDefinedComponentId);
        		// Rebuilds the tree from the first leaf under the selected node, so the whole
        		// chain, now including N, is reloaded and that leaf is selected.
        		setComponentId(((ComponentIdTreeNode) componentIdTreeNode.getFirstLeaf()).getComponentId());
        	}
        }
    }

	/**
     * Adds a child component ID to the selected component ID.
     */
    private class AddChildComponentIdAction extends AbstractAction {


		/**
         * Creates a new AddChildComponentIdAction object.
         */
        public AddChildComponentIdAction() {
            super("Add Child Component ID");
            putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_C));
        }

		/**
         * Performs the action.
         *
         * @param event The event caused by the action.
         */
        public void actionPerformed(ActionEvent event) {
        	ComponentIdTreeNode componentIdTreeNode = componentIdTree.getSelectedComponentId();
        	ComponentId componentId = (ComponentId) componentIdTreeNode.getUserObject();
        	if (componentId != null) {
        		// The new ID's parent is the selected leaf, so it becomes the deepest link, and
        		// setComponentId rebuilds the tree from it and selects it.
        		ComponentId userDefinedComponentId = new ComponentId();
        		userDefinedComponentId.setParentId(componentId);
        		setComponentId(userDefinedComponentId);
        	}
        }
    }

	/**
     * Deletes the selected component ID and stitches together its child and parent component IDs.
     */
    private class DeleteChildComponentIdAction extends AbstractAction {


		/**
         * Creates a new DeleteChildComponentIdAction object.
         */
        public DeleteChildComponentIdAction() {
            super("Delete Component ID");
            putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_D));
        }

		/**
         * Performs the action.
         *
         * @param event The event caused by the action.
         */
        public void actionPerformed(ActionEvent event) {
        	// Reconnects the chain around the selected node: its first child takes the parent
        	// node's ID as its parent, or null when there is no parent node.
        	ComponentIdTreeNode componentIdTreeNode = componentIdTree.getSelectedComponentId();
        	if (componentIdTreeNode != null) {
        		ComponentIdTreeNode parentTreeNode = (ComponentIdTreeNode) componentIdTreeNode.getParent();
        		ComponentIdTreeNode childTreeNode = null;
        		if (componentIdTreeNode.getChildCount() > 0) {
        			childTreeNode = (ComponentIdTreeNode) componentIdTreeNode.getFirstChild();
        		}
            
        		// For a chain A → B → C with B selected, C's parent becomes A and the tree is
        		// rebuilt from the first leaf under C; with C selected, there is no child, so the
        		// tree is rebuilt from B and C drops out.
        		ComponentId newComponentId = null;
        		if (parentTreeNode != null) {
        			newComponentId = parentTreeNode.getComponentId();
        		}
            
        		if (childTreeNode != null) {
        			ComponentId childComponentId = childTreeNode.getComponentId();
        			if (newComponentId != null) {
        				childComponentId.setParentId(newComponentId);
        			} else {
        				childComponentId.setParentId(null);
        			}
            
        			newComponentId = ((ComponentIdTreeNode) childTreeNode.getFirstLeaf()).getComponentId();
        		}
            
        		// If neither a parent ID nor a child was found, the tree is left as it is.
        		if (newComponentId != null) {
        			setComponentId(newComponentId);
        		}
        	}
        }
    }

	/**
     * Saves the component ID property changes.
     */
    private class SaveAction extends AbstractAction {


		/**
         * Creates a new SaveAction object.
         */
        public SaveAction() {
            super("Save");
            putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_S));
        }

		/**
         * Performs the action.
         *
         * @param event The event caused by the action.
         */
        public void actionPerformed(ActionEvent event) {
        	// Writes the form's pending edits into the working copy before it is cloned.
        	componentIdPropertiesPanel.save();
        	ComponentId clone = null;
        	if (componentId != null) {
        		try {
        			clone = (ComponentId) componentId.clone();
        		} catch (CloneNotSupportedException ignore) {
        		}
        	}
        	// If cloning fails, savedComponentId becomes null, so getComponentId returns null just
        	// as after Cancel.
        	savedComponentId = clone;
        	// Runs the cancel action with the same event, so Save ends the same way Cancel does,
        	// but only after savedComponentId has been set.
        	cancelAction.actionPerformed(event);
        }
    }

	/**
     * Creates a new component ID.
     */
    private class NewComponentIdAction extends AbstractAction {


        /**
         * Creates a new NewComponentIdAction object.
         */
        public NewComponentIdAction() {
            super("New Component ID");
            putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_N));
        }

		/**
         * Performs the action.
         *
         * @param event The event caused by the action.
         */
        public void actionPerformed(ActionEvent event) {
        	// Replaces the current hierarchy with a blank ID built by the no-argument constructor.
        	ComponentId userDefinedComponentId = new ComponentId();
        	setComponentId(userDefinedComponentId);
        }
    }

	/**
     * A panel which displays component ID properties.
     */
    private static class ComponentIdPropertiesPanel extends JPanel implements DocumentListener, ChangeListener {
        /**
         * Keys derive from the nested class name, which uses a dollar sign; the name key is
         * com.obvelor.lisa.swing.server.ui.ComponentEditorDialog$ComponentIdPropertiesPanel.name.
         */
        private static final String COMPONENT_ID_PROPERTIES_PANEL_KEY = ComponentIdPropertiesPanel.class.getName();

        private static final String NAME_PREFERENCES_KEY = COMPONENT_ID_PROPERTIES_PANEL_KEY + ".name";

        private static final String CLASS_NAME_PREFERENCES_KEY = COMPONENT_ID_PROPERTIES_PANEL_KEY + ".className";

        private static final String TEXT_PREFERENCES_KEY = COMPONENT_ID_PROPERTIES_PANEL_KEY + ".text";

        private static final String TITLE_PREFERENCES_KEY = COMPONENT_ID_PROPERTIES_PANEL_KEY + ".title";

        /**
         * The ID this form reads from and writes to; null leaves the panel empty.
         */
        private ComponentId componentId;

        /**
         * The widget fields stay null until the first initialize, which is why setReadOnly and
         * save check for null.
         */
        private JLabel nameLabel;

        private PrefillCombo namePrefillCombo;

        private JLabel classNameLabel;

        private PrefillCombo classNamePrefillCombo;

        private JLabel indexLabel;

        private JSpinner indexSpinner;

        private JCheckBox showingCheckBox;

        private JLabel textLabel;

        private PrefillCombo textPrefillCombo;

        private JLabel titleLabel;

        private PrefillCombo titlePrefillCombo;

        /**
         * Kept separately so widgets built later by initialize take on the current read-only
         * state.
         */
        private boolean readOnly;

        private ComponentIdTree componentIdTree;

        private JCheckBox useStrictMatchingCheckBox;

		/**
         * Creates a new ComponentIdPropertiesPanel object.
         *
         * @param componentIdTree The component ID tree.
         */
        public ComponentIdPropertiesPanel(ComponentIdTree componentIdTree) {
        	// Builds no widgets here; they are created only once setComponentId supplies a
        	// non-null ID.
        	this.componentIdTree = componentIdTree;
        }

		/**
         * Returns the selected component ID.
         *
         * @return the selected component ID.
         */
        public ComponentId getComponentId() {
        	return componentId;
        }

		/**
         * Sets the selected component ID.
         *
         * @param componentId the selected component ID.
         */
        public void setComponentId(ComponentId componentId) {
        	this.componentId = componentId;
        	reinitialize();
        }

		/**
         * Indicates whether this panel will be accessed in read-only mode.
         *
         * @return true if this panel will be accessed read-only, or false otherwise.
         */
        public boolean isReadOnly() {
        	return readOnly;
        }

		/**
         * Sets whether this panel will be accessed in read-only mode.
         *
         * @param readOnly true if this panel will be accessed read-only, or false otherwise.
         */
        public void setReadOnly(boolean readOnly) {
        	// Before the first initialize only the flag is stored; initialize applies it to the
        	// new widgets at its end.
        	if (namePrefillCombo != null) {
        		nameLabel.setEnabled(!readOnly);
        		namePrefillCombo.setEditable(!readOnly);
        		classNameLabel.setEnabled(!readOnly);
        		classNamePrefillCombo.setEditable(!readOnly);
        		indexLabel.setEnabled(!readOnly);
        		indexSpinner.setEnabled(!readOnly);
        		showingCheckBox.setEnabled(!readOnly);
        		textLabel.setEnabled(!readOnly);
        		textPrefillCombo.setEditable(!readOnly);
        		titleLabel.setEnabled(!readOnly);
        		titlePrefillCombo.setEditable(!readOnly);
        		useStrictMatchingCheckBox.setEnabled(!readOnly);
        	}
        	this.readOnly = readOnly;
        }

		/**
         * Saves all changes to the component ID properties.
         */
        public void save() {
        	// Copies every widget's current value into the ID, not only the one that changed; the
        	// null checks cover the time before the first initialize.
        	if (componentId != null) {
        		if (namePrefillCombo != null) {
        			componentId.setName(namePrefillCombo.getText());
        		}
        
        		if (classNamePrefillCombo != null) {
        			componentId.setClassName(classNamePrefillCombo.getText());
        		}
        
        		if (indexSpinner != null) {
        			// The spinner model was built from int values, so its value is an Integer.
        			componentId.setIndex(((Integer) indexSpinner.getValue()).intValue());
        		}
        
        		if (showingCheckBox != null) {
        			componentId.setShowing(showingCheckBox.isSelected());
        		}
        
        		if (textPrefillCombo != null) {
        			componentId.setText(textPrefillCombo.getText());
        		}
        
        		if (titlePrefillCombo != null) {
        			componentId.setTitle(titlePrefillCombo.getText());
        		}

				if (useStrictMatchingCheckBox != null) {
        			componentId.setUseStrictMatching(useStrictMatchingCheckBox.isSelected());
        		}
        	}
        }

		/**
         * Reinitializes this panel's contents based on the selected component ID.
         */
        private void reinitialize() {
        	// Detaches this panel from the old widgets before they are dropped, so they no longer
        	// call back into it, then builds new widgets only when there is an ID to show.
        	uninitialize();
        	if (componentId != null) {
        		initialize();
        	}
        	revalidate();
        	repaint();
        }

		/**
         * Uninitializes this panel's contents.
         */
        private void uninitialize() {
        	if (namePrefillCombo != null) {
        		namePrefillCombo.removeDocumentListener(this);
        	}
        
        	if (classNamePrefillCombo != null) {
        		classNamePrefillCombo.removeDocumentListener(this);
        	}
        
        	if (indexSpinner != null) {
        		indexSpinner.removeChangeListener(this);
        	}
        
        	if (textPrefillCombo != null) {
        		textPrefillCombo.removeDocumentListener(this);
        	}
        
        	if (titlePrefillCombo != null) {
        		titlePrefillCombo.removeDocumentListener(this);
        	}
        
        	this.removeAll();
        }

		/**
         * Initializes this panel's contents.
         */
        private void initialize() {
        	// The form is a GridBag grid of rows, each a label, a 5-pixel strut and a field, with
        	// 14-pixel strut rows between them.
        	setLayout(new GridBagLayout());
        	setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
        	GridBagConstraints constraints = new GridBagConstraints();
        	// NORTHWEST keeps cells at their top-left when they are smaller than the space given
        	// to them.
        	constraints.anchor = GridBagConstraints.NORTHWEST;
        
        	nameLabel = new JLabel("Name:");
        	namePrefillCombo = new PrefillCombo(NAME_PREFERENCES_KEY, System.getProperties(), null, LisaPrefs
        			.getLisaPrefsObj(), true, null);
        	// The text is set before the document listener is added, so filling in the current
        	// value does not trigger a save; each text field follows this same order.
        	namePrefillCombo.setText(componentId.getName());
        
        	namePrefillCombo.addDocumentListener(this);
        	add(nameLabel, constraints);
        	add(Box.createHorizontalStrut(5), constraints);
        	// REMAINDER ends the row after the field, and HORIZONTAL stretches the field across
        	// the remaining width.
        	constraints.gridwidth = GridBagConstraints.REMAINDER;
        	constraints.fill = GridBagConstraints.HORIZONTAL;
        	add(namePrefillCombo.getComponent(), constraints);
        
        	constraints.fill = GridBagConstraints.NONE;
        
        	// This strut sits on a row of its own to add vertical space; gridwidth goes back to 1
        	// so the next label starts a new row.
        	add(Box.createVerticalStrut(14), constraints);
        	constraints.gridwidth = 1;
        
        	classNameLabel = new JLabel("Class name:");
        
        	classNamePrefillCombo = new PrefillCombo(CLASS_NAME_PREFERENCES_KEY, System.getProperties(), null,
        			LisaPrefs.getLisaPrefsObj(), true, null);
        	classNamePrefillCombo.setText(componentId.getClassName());
        
        	classNamePrefillCombo.addDocumentListener(this);
        	add(classNameLabel, constraints);
        	add(Box.createHorizontalStrut(5), constraints);
        	constraints.gridwidth = GridBagConstraints.REMAINDER;
        	constraints.fill = GridBagConstraints.HORIZONTAL;
        	add(classNamePrefillCombo.getComponent(), constraints);
        
        	constraints.fill = GridBagConstraints.NONE;
        
        	add(Box.createVerticalStrut(14), constraints);
        	constraints.gridwidth = 1;
        
        	indexLabel = new JLabel("Index:");
        	// Allows values from -1 to 1000 in steps of 1; SpinnerNumberModel throws
        	// IllegalArgumentException if the ID's index lies outside that range.
        	indexSpinner = new JSpinner(new SpinnerNumberModel(componentId.getIndex(), -1, 1000, 1));
        	indexSpinner.addChangeListener(this);
        	add(indexLabel, constraints);
        	add(Box.createHorizontalStrut(5), constraints);
        	constraints.gridwidth = GridBagConstraints.REMAINDER;
        	add(indexSpinner, constraints);
        	add(Box.createVerticalStrut(14), constraints);
        
        	// The checkboxes have no listener, so their values reach the ID only when save runs on
        	// a selection change, on Save, or on an edit to another field.
        	showingCheckBox = new JCheckBox("Is showing");
        	showingCheckBox.setSelected(componentId.isShowing());
        	constraints.gridwidth = GridBagConstraints.REMAINDER;
        	add(showingCheckBox, constraints);
        
        	textLabel = new JLabel("Text:");
        	textPrefillCombo = new PrefillCombo(TEXT_PREFERENCES_KEY, System.getProperties(), null, LisaPrefs
        			.getLisaPrefsObj(), true, null);
        	textPrefillCombo.setText(componentId.getText());
        	textPrefillCombo.addDocumentListener(this);
        
        	constraints.gridwidth = GridBagConstraints.REMAINDER;
        	constraints.fill = GridBagConstraints.NONE;
        	add(Box.createVerticalStrut(14), constraints);
        	constraints.gridwidth = 1;
        	add(textLabel, constraints);
        	add(Box.createHorizontalStrut(5), constraints);
        	constraints.gridwidth = GridBagConstraints.REMAINDER;
        	constraints.fill = GridBagConstraints.HORIZONTAL;
        	add(textPrefillCombo.getComponent(), constraints);
        
        	titleLabel = new JLabel("Title:");
        	titlePrefillCombo = new PrefillCombo(TITLE_PREFERENCES_KEY, System.getProperties(), null, LisaPrefs
        			.getLisaPrefsObj(), true, null);
        	titlePrefillCombo.setText(componentId.getTitle());
        	titlePrefillCombo.addDocumentListener(this);
        
        	constraints.gridwidth = GridBagConstraints.REMAINDER;
        	constraints.fill = GridBagConstraints.NONE;
        	add(Box.createVerticalStrut(14), constraints);
        	constraints.gridwidth = 1;
        	add(titleLabel, constraints);
        	add(Box.createHorizontalStrut(5), constraints);
        	constraints.gridwidth = GridBagConstraints.REMAINDER;
        	constraints.fill = GridBagConstraints.HORIZONTAL;
        	add(titlePrefillCombo.getComponent(), constraints);

			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.fill = GridBagConstraints.NONE;
			add(Box.createVerticalStrut(11), constraints);

			useStrictMatchingCheckBox = new JCheckBox("Use strict matching");
			useStrictMatchingCheckBox.setSelected(componentId.isUseStrictMatching());
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			add(useStrictMatchingCheckBox, constraints);

			constraints.gridwidth = GridBagConstraints.REMAINDER;
			// The last strut takes all leftover width and height, which keeps the real rows packed
			// at the top-left.
			constraints.weightx = 1;
			constraints.weighty = 1;
			constraints.fill = GridBagConstraints.BOTH;
			add(Box.createVerticalStrut(14), constraints);
        
        	// Applies the read-only state recorded before these widgets existed.
        	setReadOnly(readOnly);
        }

		/**
         * Called when an attribute of one of the text fields changes.
         *
         * @param event The document event describing the change.
         */
        public void changedUpdate(DocumentEvent event) {
        	// All three document callbacks and stateChanged lead to the same update, so any text
        	// or index change is pushed through at once.
        	updateSelectedTreeNode();
        }

		/**
         * Called when text is inserted into one of the text fields.
         *
         * @param event The document event describing the change.
         */
        public void insertUpdate(DocumentEvent event) {
        	updateSelectedTreeNode();
        }

		/**
         * Called when text is removed from one of the text fields.
         *
         * @param event The document event describing the change.
         */
        public void removeUpdate(DocumentEvent event) {
        	updateSelectedTreeNode();
        }

		/**
         * Called when the index value changes.
         *
         * @param event The value change event describing the change.
         */
        public void stateChanged(ChangeEvent event) {
        	updateSelectedTreeNode();
        }

		/**
         * Updates the currently-selected tree node's value.
         */
        private void updateSelectedTreeNode() {
        	// Each edit saves the whole form into the ID and calls nodeChanged, so the selected
        	// tree label follows typing; with no selection nothing is written.
        	TreePath selectionPath = componentIdTree.getSelectionPath();
            if (selectionPath != null) {
        		TreeNode treeNode = (TreeNode) selectionPath.getLastPathComponent();
        		ComponentIdTreeModel treeModel = (ComponentIdTreeModel) componentIdTree.getModel();
        		save();
        		treeModel.nodeChanged(treeNode);
        	}
        }
    }
       
}
