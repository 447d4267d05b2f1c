/*
 * Builds a row of icon buttons that delete, add a value, add a group, clone and expand nodes in an
 * IDataRendererPanel's tree, and binds the same actions to keyboard shortcuts on that tree through
 * an ActionManager. Each button or shortcut calls addElement, delElement, cloneElement or
 * expandAll. Those methods read the tree's selection, pick a target parent through
 * getCurrentParent, change the node tree, then refresh the IDataTreeTableModel and reselect a
 * node. The editable flag disables every button except expand-all, while the shortcuts are
 * registered either way. destroy releases the shortcut bindings.
 */
package com.obvelor.lisa.esb.webmethods.idata;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.util.swing.ActionManager;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A button bar for the IDataRendererPanel
 *
 */
public class IDataRendererButtonBar extends LisaGradientPanel {
	protected static Log cat = LogFactory.getLog(IDataRendererButtonBar.class);

	/**
	 * Supplies the tree whose selection and model every action reads and changes.
	 */
	private IDataRendererPanel tree = null;

	/**
	 * Holds the shortcut bindings placed on the tree; destroy unregisters them.
	 */
	private ActionManager am;

	private JButton addButton;
	private JButton deleteButton;
	private JButton addGroup;
	private JButton expandAll;
	private JButton clone;
	private AbstractAction addAction;
	private AbstractAction delAction;
	private AbstractAction addGroupAction;
	private AbstractAction expandAllAction;
	private AbstractAction cloneAction;
	private String title = "";
	private boolean editable = true;
	
	/**
	 * Constructs this Panel
	 * @param tree
	 * @param title
	 * @param editable
	 */
	public IDataRendererButtonBar(IDataRendererPanel tree, String title, boolean editable)  {
		super();
		this.tree = tree;
		this.title = title;
		this.editable = editable;
		setup();
	}
	
	/**
	 * Routine to do the setup procedure
	 */
	private void setup() {
		this.am = new ActionManager(tree.getTree(),true);
		// Adding 1 sets the Shift bit (InputEvent.SHIFT_MASK), so where the menu key is Ctrl the
		// shortcuts become Ctrl+Shift+letter.
		int mods = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + 1;
		
		this.delAction = new AbstractAction(ModuleLegacy.resources.get("common.del.b", new String[0])) {
			public void actionPerformed(ActionEvent event) {
                delElement();
            }
		};
		this.deleteButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("common.del.b", new String[0]), ModuleLegacy.resources.getIcon("icon.trash", new Object[0]), "");
        this.deleteButton.addActionListener(this.delAction);
        this.add(this.deleteButton);
        this.deleteButton.setEnabled(editable);
        
        // Plain Delete, plain Backspace and the modified D key all run the same delete action.
        this.am.registerAction(false, this.delAction, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        this.am.registerAction(false, this.delAction, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0));
        this.am.registerAction(this.delAction, KeyStroke.getKeyStroke(KeyEvent.VK_D, mods));
        
		this.addAction = new AbstractAction(ModuleLegacy.resources.get("common.add.b", new String[0])) {
            public void actionPerformed(ActionEvent event) {
                addElement(false);
            }
        };
        this.addButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("common.add.b.tt", new String[0]), ModuleLegacy.resources.getIcon("icon.plus-light", new Object[0]), "");
        this.addButton.addActionListener(this.addAction);
        this.add(this.addButton);
        this.addButton.setEnabled(editable);
        this.am.registerAction(this.addAction, KeyStroke.getKeyStroke(KeyEvent.VK_A, mods));
        
        // The group action asks the user whether to create a document list or a plain group before
        // building the node.
        this.addGroupAction = new AbstractAction("addGroup") {
            public void actionPerformed(ActionEvent event) {
            	addElement(true);
            }
        };
        this.addGroup = ButtonManager.makeIconButton(ModuleESB.resources.get("autogen.esb.webmethods.idata.IDataRendererButtonBar.str.0"), ModuleLegacy.resources.getIcon("icon.add-group", new Object[0]), "");
        this.addGroup.addActionListener(this.addGroupAction);
        this.add(this.addGroup);
        this.addGroup.setEnabled(editable);
        this.am.registerAction(this.addGroupAction, KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, mods));
        
        this.cloneAction = new AbstractAction("clone") {
            public void actionPerformed(ActionEvent event) {
            	cloneElement();
            }
        };
        this.clone = ButtonManager.makeIconButton(ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventRendererButtonBar.str.3"), ModuleESB.resources.getIcon("autogen.esb.webmethods.broker.BrokerEventRendererButtonBar.str.4"), "");
        this.clone.addActionListener(this.cloneAction);
        this.add(this.clone);
        this.clone.setEnabled(editable);
        this.am.registerAction(this.cloneAction, KeyStroke.getKeyStroke(KeyEvent.VK_K, mods));

        
        this.expandAllAction = new AbstractAction("expandAll") {
        	public void actionPerformed(ActionEvent event) {
        		expandAll();
            }
        };
        // Expand-all is not tied to the editable flag, so it stays usable when editing is off.
        this.expandAll = ButtonManager.makeIconButton(ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventRendererButtonBar.str.6"), ModuleLegacy.resources.getIcon("icon.expand-all", new Object[0]), "");
        this.expandAll.addActionListener(this.expandAllAction);
        this.add(this.expandAll);
        this.am.registerAction(this.expandAllAction, KeyStroke.getKeyStroke(KeyEvent.VK_E, mods));
	}
	
	/**
	 * Hook for preparing the registered actions; currently does nothing
	 */
	private void prepActions() {
		
	}
	
	
	public Action getAddAction() {
		return this.addAction;
	}
	
	public Action getDelAction() {
		return this.delAction;
	}
	
	public Action getUpAction() {
		return this.addGroupAction;
	}
	
	public Action getDownAction() {
		return this.expandAllAction;
	}
	
	/**
	 * Method to expand all nodes in the Tree... for convenience
	 */
	public void expandAll() {
		this.tree.expandAll();
	}
	
	/**
	 * Routine to add a new element to the tree
	 * @param group is it a group or not
	 */
	protected void addElement(boolean group) {
	    try {
			TreePath path = tree.getTree().getSelectionPath();
			IDataTreeNode parent = null;
			IDataTreeNode newOne = null;
			boolean docList = false;
			
			if (group) {
				docList = LisaGuiPanel.askYesNo(this.tree, 
						ModuleESB.resources.get("autogen.esb.webmethods.idata.IDataRendererButtonBar.str.1"), 
						ModuleESB.resources.get("autogen.esb.webmethods.idata.IDataRendererButtonBar.str.2"));
				
				if (docList) {
					newOne = new IDataArrayTreeNode(ModuleESB.resources.get("autogen.esb.webmethods.idata.IDataRendererButtonBar.str.3"));
					IDataObjectTreeNode otn = new IDataObjectTreeNode("item[n]");
					otn.add(new IDataValueTreeNode(ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventRendererButtonBar.str.10"), ""));
					newOne.add(otn);
				} else {
					newOne = new IDataObjectTreeNode(ModuleESB.resources.get("autogen.esb.webmethods.idata.IDataRendererButtonBar.str.4"));
				}
			} else {
				newOne = new IDataValueTreeNode(ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventRendererButtonBar.str.10"), "");
			}
			
			
			if (path != null) {
				IDataTreeNode selected = ((IDataTreeNode) path.getLastPathComponent());
				parent = getCurrentParent(selected, false);
				
			} else {
				//Nothing is selected select the root
				parent = (IDataTreeNode)tree.getTree().getModel().getRoot();				
			}
			
			
			if (parent != null) {
				
				parent.add(newOne);
				((IDataTreeTableModel) tree.getTree().getModel()).refresh(parent);
				// Selecting the new node's full path makes it the current selection for the next
				// action.
				tree.getTree().setSelectionPath(new TreePath(newOne.getPath()));
				
			} else {
				cat.debug("Something is really wrong with the IDataEditor as we are not getting a Tree root");
			}
			
		} catch(Exception ex) {
			LisaGuiPanel.errorMsg(tree, title, ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventRendererPanel.str.1", ex.getMessage()), ex);
		}
	}
	
	/**
	 * Routine that will allow the removal of the selected tree element
	 */
	protected void delElement() {
		// Each selected non-root node is removed from its real parent, since a node cannot remove
		// itself. After the loop, parent holds the parent of the last node removed. If a non-root
		// node has no parent, the model is refreshed and the method stops at once.
		try {
			TreePath[] selections = tree.getTree().getSelectionPaths();
			int[] rows = tree.getTree().getSelectionRows();
			
			if (selections == null && rows == null) { return; }
			
			IDataTreeNode current = null;
			TreePath currentTP = null;
			IDataTreeNode parent = null;
			
			if (selections != null && selections.length > 0) {
				for (int i=0; i<selections.length; i++) {
					currentTP = selections[i];
					current = (IDataTreeNode) currentTP.getLastPathComponent();
					// Forced to the real parent, since a node cannot remove itself; a selected
					// root has no parent and is skipped.
					if (current.isRoot()) { continue; }
					parent = getCurrentParent(current, true);
					if (parent != null) {
					    parent.remove(current);
					} else {
						((IDataTreeTableModel)tree.getTree().getModel()).refresh();
						return;
					}
					
				}
			}
			// A null parent here means nothing was removed, for example when only the root was
			// selected, so no refresh or reselection happens.
			if (parent == null) { return; }
			
			((IDataTreeTableModel)tree.getTree().getModel()).refresh();
			// Only the parent of the last removed node is expanded, which keeps the surviving
			// siblings visible.
			tree.getTree().expandPath(new TreePath(parent.getPath()));

			
			// Deferring the selection lets the refreshed tree settle first. The row above the
			// first selected row is chosen: rows[0]=5 selects row 4, while rows[0]=1 gives 0,
			// which fails the "> 0" test and falls back to row 0, as does a null rows.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					int setRow = 0;
					if (rows != null && rows[0] - 1 > 0) {
						 setRow = rows[0] - 1;
					}
					tree.getTree().setSelectionRow(setRow);
				}
			});
			
			
		} catch(Exception ex) {
			LisaGuiPanel.errorMsg(tree, title, ModuleESB.resources.get("autogen.esb.webmethods.idata.IDataRendererButtonBar.str.5", ex.getMessage()), ex);
		}
	}
	
	/**
	 * Routine to clone the selected Node and all its children if any
	 */
	protected void cloneElement() {
	    try {
			TreePath path = tree.getTree().getSelectionPath();
			IDataTreeNode parent = null;
			IDataTreeNode clone = null;
			IDataTreeNode selected = null;
			
			if (path != null) {
				selected = ((IDataTreeNode) path.getLastPathComponent());
				parent = getCurrentParent(selected, true);
				
			} else {
				//Nothing is selected select the root
				parent = (IDataTreeNode)tree.getTree().getModel().getRoot();				
			}
			
			
			if (parent != null) {
				
				if (selected == null) { return; }
				clone = this.copyNode(selected);
				parent.add(clone);
				((IDataTreeTableModel) tree.getTree().getModel()).refresh(parent);
				tree.getTree().setSelectionPath(new TreePath(clone.getPath()));
				
			} else {
				cat.debug("Something is really wrong with the IDataEditor as we are not getting a Tree root");
			}
			
		} catch(Exception ex) {
			LisaGuiPanel.errorMsg(tree, title, ModuleESB.resources.get("autogen.esb.webmethods.idata.IDataRendererButtonBar.str.6", ex.getMessage()), ex);
		}
	}
	
	/**
	 * Does a deep copy of the Node and all its children
	 * @param in node to start on and clone
	 * @return the new clone of the input node
	 */
	protected IDataTreeNode copyNode(IDataTreeNode in) {
		String name = (String) in.getValueAt(0);
		Object data = in.getValueAt(1);
		IDataTreeNode node = null;
		
		if (in instanceof IDataObjectTreeNode) {
			node = new IDataObjectTreeNode(name);
		} else if (in instanceof IDataArrayValueTreeNode) {
			node = new IDataArrayValueTreeNode(name, data, ((IDataArrayValueTreeNode) in).getType());
		} else if (in instanceof IDataArrayTreeNode) {
			node = new IDataArrayTreeNode(name);
		} else {
			node = new IDataValueTreeNode(name, data);
		}
		
		// Children are copied recursively in index order, so the copy keeps the original's shape
		// and ordering at every depth.
		int children = in.getChildCount();
		if (children > 0) {
			IDataTreeNode itn = null;
			IDataTreeNode cld = null;
			for (int i=0; i<children; i++) {
				itn = (IDataTreeNode) in.getChildAt(i);
				cld = copyNode(itn);
				node.add(cld);
			}
		}
		return node;
	}
	
	/**
	 * Routine to return the parent of this node
	 * @param current
	 * @param forceNextParent
	 * @return
	 */
	private IDataTreeNode getCurrentParent(IDataTreeNode current, boolean forceNextParent) {
		IDataTreeNode node = null;
		if (current == null) { return node; }
		
		try {
			if (current.isRoot() || current instanceof IDataObjectTreeNode && !forceNextParent) {
				node = current;
			} else {
				node = (IDataTreeNode) current.getParent();
			}
		} catch(Exception ex) {
			LisaGuiPanel.errorMsg(tree, title, ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventRendererPanel.str.2", ex.getMessage()), ex);
		}
		return node;
	}
	
	/**
	 * MUST BE CALLED
	 * Do cleanup
	 */
	public void destroy() {
		if (this.am != null) {
			this.am.unregisterAll();
		}
	}
}
