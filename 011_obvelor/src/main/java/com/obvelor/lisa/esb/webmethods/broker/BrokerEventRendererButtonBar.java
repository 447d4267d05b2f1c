/*
 * Builds a toolbar of icon buttons (delete, add, add group, clone and expand all) that edits the
 * JTree held by a BrokerEventRendererPanel. The same Action objects are bound both to the buttons
 * and, through an ActionManager on that tree, to keyboard shortcuts. Each editing action reads the
 * tree's selection and picks a target parent with getCurrentParent. It then changes BETreeNode
 * children directly, refreshes the BrokerEventTableModel and resets the selection. Exceptions
 * inside an action are caught and shown in an error dialog titled with the bar's title. destroy
 * unregisters the shortcuts.
 */
package com.obvelor.lisa.esb.webmethods.broker;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.util.swing.ActionManager;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Button bar for BrokerEventRendererPanel.
 */
public class BrokerEventRendererButtonBar extends LisaGradientPanel {
	

	/**
	 * Logger
	 */
	protected static Log cat = LogFactory
			.getLog("com.obvelor.lisa.esb.webmethods.broker.BrokerEventRendererButtonBar");

	// tree
	private BrokerEventRendererPanel tree = null;

	// accelerators
	private ActionManager am;

	// GUI handles
	private JButton addButton;
	private JButton deleteButton;
	private JButton addGroup;
	private JButton expandAll;
	private JButton clone;
	
	/**
	 * Each Action is both a button listener and a shortcut in am, so a click and its key
	 * combination run the same code.
	 */
	private AbstractAction addAction;
	private AbstractAction delAction;
	private AbstractAction addGroupAction;
	private AbstractAction expandAllAction;
	private AbstractAction cloneAction;


	/**
	 * Used as the title of every error dialog this bar shows.
	 */
	private String title = "";

	/**
	 * When false, the add, add-group, delete and clone buttons are disabled; expand all stays
	 * enabled.
	 */
	private boolean editable = true;

	/**
	 * Default Constructor. Have to register our tree with us to get the
	 * JButtons to work.
	 * 
	 * @param tree
	 *            to be managed.
	 */
	public BrokerEventRendererButtonBar(BrokerEventRendererPanel tree,
			String title, boolean editable) {
		// Fields are set before setup because setup reads tree and editable.
		this.tree = tree;
		this.title = title;
		this.editable = editable;
		setup();
	}

	/**
	 * Set the JButtons up. Smarts are all in this class, gui work is done by
	 * component itself.
	 */
	private void setup() {

		this.am = new ActionManager(tree.getTree(), true);

		// Adding 1 sets the Shift bit (InputEvent.SHIFT_MASK is 1), so where the menu mask is Ctrl
		// (2), mods is 3, meaning Ctrl+Shift.
		int mods = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + 1;

		// Delete
		this.delAction = new AbstractAction(ModuleLegacy.resources.get(
				"common.del.b")) {
			public void actionPerformed(ActionEvent event) {
				delElement();
			}
		};

		// Make the delete button
		deleteButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get(
				"common.del.b"), ModuleLegacy.resources.getIcon(
				"icon.trash"), "");

		deleteButton.addActionListener(delAction);
		add(deleteButton);
		deleteButton.setEnabled(editable);

		// Delete and Backspace are bound with no modifiers, and D with mods; all three run
		// delAction.
		am.registerAction(false, delAction, KeyStroke.getKeyStroke(
				KeyEvent.VK_DELETE, 0));
		am.registerAction(false, delAction, KeyStroke.getKeyStroke(
				KeyEvent.VK_BACK_SPACE, 0));
		am.registerAction(delAction, KeyStroke.getKeyStroke(KeyEvent.VK_D,
				mods));

		// Add
		this.addAction = new AbstractAction(ModuleLegacy.resources
				.get("common.add.b")) {
			public void actionPerformed(ActionEvent event) {
				addElement(false);
			}
		};

		// Make the add button
		addButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get(
				"common.add.b.tt"), ModuleLegacy.resources.getIcon(
				"icon.plus-light"), "");
		addButton.addActionListener(addAction);
		add(addButton);
		addButton.setEnabled(editable);

		am.registerAction(addAction, KeyStroke.getKeyStroke(KeyEvent.VK_A,
				mods));

		// Add Group
		this.addGroupAction = new AbstractAction("addGroup") {
			public void actionPerformed(ActionEvent event) {
				addElement(true);
			}
		};

		addGroup = ButtonManager.makeIconButton(ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventRendererButtonBar.str.1"), ModuleLegacy.resources.getIcon("icon.add-group"), "");
		addGroup.addActionListener(addGroupAction);
		add(addGroup);
		addGroup.setEnabled(editable);

		// Plus with mods runs addGroupAction.
		am.registerAction(addGroupAction, KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, mods));

		// Clone
		this.cloneAction = new AbstractAction("clone") {
			public void actionPerformed(ActionEvent event) {
				cloneElement();
			}
		};

		clone = ButtonManager.makeIconButton(ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventRendererButtonBar.str.3"),
				ModuleESB.resources.getIcon("autogen.esb.webmethods.broker.BrokerEventRendererButtonBar.str.4"), "");
		clone.addActionListener(cloneAction);
		add(clone);
		clone.setEnabled(editable);

		am.registerAction(cloneAction, KeyStroke.getKeyStroke(KeyEvent.VK_K,
				mods));

		// ExpandAll
		this.expandAllAction = new AbstractAction("expandAll") {
			public void actionPerformed(ActionEvent event) {
				expandAll();
			}
		};

		// Make the expand all button
		expandAll = ButtonManager.makeIconButton(ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventRendererButtonBar.str.6"), ModuleLegacy.resources.getIcon("icon.expand-all"), "");
		expandAll.addActionListener(expandAllAction);
		add(expandAll);

		// Expand-all never edits the tree, which is why its button is not tied to editable.
		am.registerAction(expandAllAction, KeyStroke.getKeyStroke(KeyEvent.VK_E, mods));

	}

	private void prepActions() {

	}

	private void handleClick(MouseEvent e) {

		// Only popup-trigger events go on, and only when they land on a row; a click on empty
		// space gives a null path and shows nothing.
		if (!e.isPopupTrigger())
			return;

		JTree jTree = tree.getTree();
		Point point = e.getPoint();

		TreePath tp = jTree.getPathForLocation((int) point.getX(), (int) point
				.getY());

		if (tp == null)
			return;

		prepActions();
		// The popup is opened after the current mouse event has finished processing.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				am.doPopup(e);
			}
		});

	}

	public Action getAddAction() {
		return addAction;
	}

	public Action getDelAction() {
		return delAction;
	}

	/**
	 * Callers that bind this getter get addGroupAction, the one bound to the plus shortcut.
	 */
	public Action getUpAction() {
		return addGroupAction;
	}

	/**
	 * Callers that bind this getter get expandAllAction.
	 */
	public Action getDownAction() {
		return expandAllAction;
	}

	public void expandAll() {
		tree.expandAll();
	}

	// Handle adds
	protected void addElement(boolean group) {
		
		try {
			TreePath tp = tree.getTree().getSelectionPath();
			BETreeNode otn = null;
			BETreeNode newOne = null;
			
			boolean structList = false;
			
			
			// A group asks yes or no. Yes builds a struct-array node holding one struct child
			// named item[n], and that child holds one value node. No builds a plain struct.
			if (group) {
				structList = LisaGuiPanel.askYesNo(tree, 
						ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventRendererButtonBar.str.7"),
							ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventRendererButtonBar.str.8"));
				
				if (structList) {
					
					// make the root
					newOne = new BEStructArrayTreeNode(
							ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventRendererButtonBar.str.9"),
							130);
					
					// make a single child
					otn = new BEStructTreeNode("item[n]");
					
					otn.add(new BEValueTreeNode(
							ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventRendererButtonBar.str.10"), "",
							66));
					
					newOne.add(otn);
				} else {				
					newOne = new BEStructTreeNode(ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventRendererButtonBar.str.11"));
				}		
			} else {				
				newOne = new BEValueTreeNode(
						ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventRendererButtonBar.str.10"), "",
							66);
			}
			
			if (tp != null) {				
				
				BETreeNode node = (BETreeNode) tp
						.getLastPathComponent();
				// With forceNextParent false, a selected struct or the root becomes the parent, so
				// the new node goes inside it. Any other selected node passes its own parent, so
				// the new node becomes a sibling. Example: selecting struct S adds into S;
				// selecting a value under S also adds into S.
				otn = getCurrentParent(node, false);
				
			} else { // Null, add to the root
				otn = (BETreeNode) tree.getTree().getModel().getRoot();
			}
			
			// Make sure we got a parent
			if (otn != null) {
				// The model is refreshed at the parent, and then the new node is selected.
				otn.add(newOne);
				
				BrokerEventTableModel model = (BrokerEventTableModel) tree.getTree().getModel();
				model.refresh(otn);
				tree.getTree().setSelectionPath(new TreePath(newOne.getPath()));
			} else {
				// Reached only when getCurrentParent returned null, either because it caught an
				// exception or because the node had no parent.
				cat
				.debug("Something is really wrong with the brokerEventEditor as we are not getting a Tree root");
			}
			
		} catch (Exception ex) {
			// The exception's message is inserted into the localized error text.
			LisaGuiPanel
					.errorMsg(
							tree,
							title,
							ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventRendererButtonBar.str.12", new String[] {ex.getMessage()}),
							ex);
		}
		
	}

	// Handle delete
	protected void delElement() {
		
		try {
			
			final TreePath [] tps = tree.getTree()
				.getSelectionPaths();
			final int [] rows = tree.getTree().getSelectionRows();
						
			// Nothing is selected, so there is nothing to delete.
			if (tps == null && rows == null) {
				return;
			}		
		
			BETreeNode current = null;
			TreePath currentTP = null;
			BETreeNode parent = null;
			if (tps != null && tps.length > 0) {
				
				for (int i=0; i< tps.length; i++) {
				
					currentTP = tps[i];
					
					current = (BETreeNode) currentTP
						.getLastPathComponent();
					
					// forceNextParent=true means a selected struct is removed from its own parent
					// rather than being treated as a container. The root is never removed, so it
					// is skipped.
					if (current.isRoot()) {
						continue;
					}
					parent = getCurrentParent(current, true);
					
					// A null parent returns at once. Any nodes already removed by earlier
					// iterations stay removed, without the refresh or reselection below.
					if (parent == null) {
						return;	
					}
						
					parent.remove(current);
				}				
			}
			
			((BrokerEventTableModel) tree.getTree().getModel())
					.refresh();
						
			// parent holds the parent from the last removal. If only the root was selected,
			// nothing was removed, parent stays null and the whole tree is expanded.
			if (parent != null) {				
				tree.getTree().expandPath(new TreePath(parent.getPath()));
			} else {
				tree.expandAll();
			}
		
			// set the selection to the row above the row we just deleted
			SwingUtilities.invokeLater(new Runnable() {				
				// rows were captured before the removal and are deferred so the refresh and
				// expansion settle first. Example: a first selected row of 5 selects row 4. Rows 1
				// and 0 both select row 0.
				public void run() {
					int setRow = 0;
					if (rows != null && rows[0] - 1 > 0){
						setRow = rows[0] - 1;
					}				
					tree.getTree().setSelectionRow(setRow);
				}
			});
			
		} catch (Exception ex) {
			LisaGuiPanel
					.errorMsg(
							tree,
							title,
							ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventRendererButtonBar.str.13", new String[] {ex.getMessage()}),
							ex);
		}
	}

	// Move up or down in tree; not implemented
	private void moveElementUp(boolean up) {

	}

	protected void cloneElement() {
		
		try {

			TreePath path = tree.getTree().getSelectionPath();
			BETreeNode otn = null;
			BETreeNode clone = null;
			BETreeNode selected = null;

			// Parent will be the parent of the selected node, or the root.
			if (path != null) {
				selected = (BETreeNode) path.getLastPathComponent();
				// forceNextParent true places the clone beside the selected node, even when that
				// node is a struct. A selected root is its own parent, so its clone goes inside
				// it.
				otn = getCurrentParent(selected, true);
				
			} else { // Null, add to the root
				otn = (BETreeNode) tree.getTree().getModel().getRoot();
			}
			
			// Make sure we got a parent
			if (otn != null) {			
				
				// When nothing is selected there is nothing to clone.
				if (selected == null) { return; }
				// A deep copy, so the clone shares no tree nodes with the original.
				clone = copyNode(selected);			
				
				otn.add(clone);
				
				BrokerEventTableModel model = (BrokerEventTableModel) tree.getTree().getModel();
				model.refresh(otn);
				tree.getTree().setSelectionPath(new TreePath(clone.getPath()));
			} else {
				cat
				.debug("Something is really wrong with the BrokerEventEditor as we are not getting a Tree root");
			}
			
		} catch (Exception ex) {
			LisaGuiPanel
					.errorMsg(
							tree,
							title,
							ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventRendererButtonBar.str.14", new String[] {ex.getMessage()}),
							ex);
		}
	}
	
	
	
	/**
	 * Create a new version of this node and its children
	 */
	protected BETreeNode copyNode(BETreeNode in) {
				
		// Column 0 must hold a String name, or the cast throws and the calling action shows an
		// error dialog.
		String name = (String) in.getValueAt(0);
		Object data = in.getValueAt(1);
		
		
		BETreeNode node = null;
		int type = in.getType();
				
		// The first matching test wins. Struct nodes are rebuilt from the name only. Any class
		// other than these three is rebuilt as a BEValueTreeNode with the same data and type.
		if (in instanceof BEStructTreeNode) {
			node = new BEStructTreeNode(name);		
		} else if (in instanceof BEArrayValueTreeNode) {
			node = new BEArrayValueTreeNode(name, data, type);
		} else if (in instanceof BEStructArrayTreeNode) {
			node = new BEStructArrayTreeNode(name, type);
		} else {			
			node = new BEValueTreeNode(name, data, type);
		}
		
		int children = in.getChildCount();
		
		if (children > 0) {
		
			BETreeNode itn = null;
			BETreeNode cld = null;
			// Add all children of this node
			for (int i=0; i<children; i++) {			
				// Recursion copies the whole subtree depth-first, keeping child order.
				itn = (BETreeNode) in.getChildAt(i);
				cld = copyNode(itn);
				node.add(cld);			
			}		
		}
		
		return node;
	}

	
	/**
	 * Return the parent for this node
	 * 
	 * @param current BETreeNode
	 * */
	private BETreeNode getCurrentParent(BETreeNode current, boolean forceNextParent) {
		
		BETreeNode node = null;
		
		// Doing Nothing just exit
		if (current == null) {
			// A null node yields null, and callers then skip the edit.
			return node;
		}		
		
		try {			
			// It was a root so it is its own parent i.e. the selected node
			if (current.isRoot() || ((current instanceof BEStructTreeNode) && (!forceNextParent))){
				node = current;
				return node;
			}						
			
			node = (BETreeNode) current.getParent();
						
		} catch (Exception ex) {
			// On failure node stays null after the dialog, and callers treat that null as having
			// no parent.
			LisaGuiPanel
					.errorMsg(
							tree,
							title,
							ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventRendererButtonBar.str.15", new String[] {ex.getMessage()}),
							ex);
		}
		
		return node;
	}
	
	/**
	 * Make sure we destroy the accelerator manager.
	 */
	public void destroy() {
		// Removes every shortcut registered in setup from the tree.
		if (am != null)
			am.unregisterAll();
	}

}
