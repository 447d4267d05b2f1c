/*
 * Shows a dialog for browsing JMX domains and objects as a tree and picking attributes to monitor.
 * Selecting a leaf reads that object's attributes into the upper table, and the add action copies
 * a row into the lower table, whose backing list is what doDialog returns. The constructor builds
 * the tree and tables in setup inside a processing dialog, so setup's failures reach the caller as
 * LisaException. Divider positions are recorded whenever either table resizes and are put back
 * each time the right-hand side is swapped.
 */
package com.obvelor.lisa.stats.jmx;

import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.editor.tree.DocoPanel;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOTree;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Walker extends JPanel
{
	private static Log log = LogFactory.getLog("com.obvelor.lisa.stats.jmx");

	private static final String title = "JMX Object Attribute Viewer";

 	/**
 	 * Returns the walker's own selection list of ObjectAttributeInfo entries, emptied unless OK
 	 * closed the dialog. The Walker is built before the selection dialog is shown, so JMX setup
 	 * errors are thrown from here first.
 	 */
 	public static List doDialog(final Component owner, JMXConnection jmx, final String domainMatch) throws LisaException
 	{
		final JDialog dlg = ITKODialog.makeDialog(owner);
		dlg.setTitle(title);

		final Walker w = new Walker(owner, jmx, domainMatch);
		// A one-element array lets the anonymous OK listener record confirmation, since locals
		// captured by inner classes must be final.
		final boolean[] confirmed = { false };

		OkCancelPanel okc = new OkCancelPanel();

		JPanel p = new JPanel(new BorderLayout(0, 0));
		p.add(w, BorderLayout.CENTER);
		p.add(okc, BorderLayout.SOUTH);
		ITKODialog.assignEnterEscButtons(p, okc.getOk(), okc.getCancel());

		dlg.setContentPane(p);
		
		okc.getOk().addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				List l = w.getSelectedObjectAttributeInfos();
				// An empty selection needs an explicit yes; answering no returns without
				// disposing, so the dialog stays open.
				if (l.size() == 0)
				{
					if (!LisaGuiPanel.askYesNo(dlg, title, "You selected no attributes.  Do you want to continue anyway?"))
						return;
				}
					
				// The flag is set before dispose, so the check after showDialogBox sees it.
				confirmed[0] = true;
				dlg.dispose();
			}
		});

		okc.getCancel().addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				dlg.dispose();
			}
		});

		// The dialog is sized against the main frame, not against the owner passed in.
		Component dad = LisaFrame.getMe();
		Dimension d = SwingMisc.getAlmostAsBigAs(dad);
		SwingMisc.showDialogBox(dad, dlg, true, d);
		// Cancel, Escape or closing the window discards the selection.
		if (!confirmed[0])
			w.getSelectedObjectAttributeInfos().clear();
		return w.getSelectedObjectAttributeInfos();
	}

	/**
	 * The JMX tree and tables are built inside a processing dialog. Errors thrown by setup are
	 * logged and passed on to the caller.
	 */
	public Walker(Component owner, JMXConnection jmx, String domainMatch) throws LisaException
	{
		// Both fields must be set before setup runs, because setup reads them.
		this.jmx = jmx;
		this.domainMatch = domainMatch;
		
		try
		{
            // setup runs as the processing dialog's callback; its Throwable is logged and rethrown
            // so the catches below pass a LisaException on unchanged and wrap anything else.
            LisaGuiPanel.doProcessingDialog(title, owner, "Fetching JMX Objects...", new ProcessingCallback()
            {
                public void doCallback(Object o_) throws Throwable
                {
                    try
                    {
                        setup();
                    }
                    catch (Throwable t)
                    {
                        log.error("JMX Walker Error :: ", t);
                        throw t;
                    }
                }
            });
        }
 		catch (LisaException le) { throw le; }
		catch (Throwable tw) { throw new LisaException(tw.getMessage(), tw); }
	}
	
	/**
	 * Returns the same list that the selection table model was built on, so clearing it in
	 * doDialog also clears what that model was given.
	 */
	public List getSelectedObjectAttributeInfos()
	{
		return selectedAttribList;
	}
	
	private JMXConnection jmx;		
	private String domainMatch;
	private JSplitPane main, tables;
	/**
	 * -1 means nothing has been recorded yet; resetDividers treats any main value under 10 as
	 * unset.
	 */
	private int mainDivLoc = -1, tablesDivLoc = -1;
	private JTree tree;
	private Component rhs;
	private DocoPanel docRHS;
	private JPanel selectPanel;

	/**
	 * Replaced on each leaf selection by doSelectChange; addSelectedAttrib indexes it by the upper
	 * table's selected row.
	 */
	private List objAttribList = new LinkedList();
	private AttributeListTableModel objtm;
	private BrandedTable objAttribs;
	
	/**
	 * The attributes chosen for monitoring; addSelectedAttrib refuses an entry the list already
	 * contains.
	 */
	private List selectedAttribList = new LinkedList();
	private AttributeListTableModel seltm;
	private BrandedTable selectedAttribs;
	
	private void setup() throws LisaException
	{
		// The tree model comes from the connection filtered by domainMatch; a failure here aborts
		// construction.
		TreeModel tm = this.jmx.hashTreeOfDomainsAndObjects(domainMatch);
		tree = new ITKOTree(tm);
	
		JScrollPane treej = new JScrollPane(tree);

		// Each tree selection change rereads the chosen object's attributes under a processing
		// dialog.
		tree.addTreeSelectionListener(new TreeSelectionListener()
		{
			public void valueChanged(TreeSelectionEvent event)
			{
                try {
                    LisaGuiPanel.doProcessingDialog(title, tree, "Reading Object Attributes...", new ProcessingCallback()
                    {
                        public void doCallback(Object o_) throws Throwable
                        {
                            doSelectChange();
                        }
                    });
                }
                catch (Throwable tw_) {
                    // errors while reading the attributes are ignored here
                }
			}
		});

		// One handler serves both tables: add always copies from the object table into the
		// selection and delete always removes from the selection, whichever table raised it, while
		// moves and double-clicks do nothing.
		BrandedTableHandler bth = new BrandedTableHandler()
		{
			public void addRow(JTable table) { addSelectedAttrib(); }
			public void delRow(JTable table) { delSelectedAttrib(); }
			public void moveRowUp(JTable table) { }
			public void moveRowDown(JTable table) { }
            public void dblClick(JTable onTable, int row, int col) { }
		};

		objtm = new AttributeListTableModel(jmx, objAttribList);
		objAttribs = new BrandedTable(bth, objtm, true, "Object's Attributes");
		// The object table offers only add and the selection table only delete, matching what the
		// shared handler does.
		objAttribs.getDelAction().setEnabled(false);
		objAttribs.getUpAction().setEnabled(false);
		objAttribs.getDownAction().setEnabled(false);

		seltm = new AttributeListTableModel(jmx, selectedAttribList);
		selectedAttribs = new BrandedTable(bth, seltm, true, "Selected Attributes to Monitor");
		selectedAttribs.getAddAction().setEnabled(false);
		selectedAttribs.getUpAction().setEnabled(false);
		selectedAttribs.getDownAction().setEnabled(false);
		
		main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treej, tables);
		// The object's attributes sit above the chosen ones; this split is shown only when
		// doSelectChange puts selectPanel on the right.
		tables = new JSplitPane(JSplitPane.VERTICAL_SPLIT, objAttribs, selectedAttribs);
		
		// Resizing either table records both divider positions, so later swaps of the right side
		// restore them.
		objAttribs.addComponentListener(new ComponentListener()
		{
			public void componentResized(ComponentEvent e) { harvestDivLocs(); }
			public void componentMoved(ComponentEvent e) { }
			public void componentShown(ComponentEvent e) { }
			public void componentHidden(ComponentEvent e) { }
		});
		
		selectedAttribs.addComponentListener(new ComponentListener()
		{
			public void componentResized(ComponentEvent e) { harvestDivLocs(); }
			public void componentMoved(ComponentEvent e) { }
			public void componentShown(ComponentEvent e) { }
			public void componentHidden(ComponentEvent e) { }
		});

		selectPanel = new JPanel(new BorderLayout(0, 0));
		selectPanel.add(tables, BorderLayout.CENTER);
	
 		docRHS = new DocoPanel("Object Attribute Viewer", "Please select a Domain and Object in the tree to the left.");
		
		this.setLayout(new BorderLayout());
 		this.add(main, BorderLayout.CENTER);
		resetDividers();

 		// Run once so the right side starts as the help panel, or as an attribute view if the tree
 		// already has a selection.
 		doSelectChange();
	}

	/**
	 * Shows the help panel when there is no selection, the node has no user object, or it has
	 * children; only a leaf's user object string is used as the MBean name whose attributes are
	 * loaded.
	 */
	private void doSelectChange()
	{
		TreePath tp = tree.getSelectionPath();
		if (tp == null)
			rhs = docRHS;
		else
		{
			DefaultMutableTreeNode d = (DefaultMutableTreeNode) tp.getLastPathComponent();
			if ( (d.getUserObject() == null) || (d.getChildCount() > 0) )
				rhs = docRHS;
			else
			{
				try
				{
					int lastLoc = tables.getDividerLocation();
					// The new list goes both into the field and into objtm, keeping the table rows
					// and addSelectedAttrib's index lookup on the same list.
					objAttribList = jmx.getObjectAttributeInfoList(d.getUserObject().toString());
					objtm.setAttributes(jmx, objAttribList);
					rhs = selectPanel;
					// jam back the corrected dividing - otherwise
					// it grows bigger after the first addition of a row.
					tables.setDividerLocation(lastLoc);
				}
				catch (Exception ex)
				{
					// A read failure shows its message in place of the tables, and objAttribList
					// keeps the previous object's attributes.
					rhs = new DocoPanel("Object Attribute Viewer", "Error reading Object Attributes: " + ex.getMessage());
				}
			}
		}
		
		// After every swap the dividers are reapplied and the whole panel is repainted.
		main.setRightComponent(rhs);
		resetDividers();
		SwingMisc.repaintContainer(Walker.this);
	}

	private void addSelectedAttrib()
	{
		// The selected row is used directly as an index into objAttribList, so table row order
		// must match list order.
		int row = objAttribs.getTable().getSelectedRow();
		if (row == -1)
		{
			LisaGuiPanel.infoMsg(this, title, "Please select an attribute to add.");
			return;
		}
		
		ObjectAttributeInfo oai = (ObjectAttributeInfo) objAttribList.get(row);
		// contains depends on how ObjectAttributeInfo defines equality; a repeat is only logged,
		// with no message to the user.
		if (selectedAttribList.contains(oai))
		{
			log.info("That attribute is already selected.");
			return;
		}
		selectedAttribList.add(oai);
		seltm.refresh();
	}

	private void delSelectedAttrib()
	{
		int row = selectedAttribs.getTable().getSelectedRow();
		if (row == -1)
		{
			LisaGuiPanel.infoMsg(this, title, "Please select an attribute to remove.");
			return;
		}
		// Removal by row likewise depends on the selection table showing selectedAttribList in
		// list order; refresh then updates the table.
		selectedAttribList.remove(row);
		seltm.refresh();
	}

	/* resets the divider positions to defaults, or to the last harvested positions if there are any */
	private void resetDividers()
	{
		// Only mainDivLoc is tested: before any resize it is -1, so main goes to 200 pixels and
		// tables to 300.
		if (mainDivLoc < 10)
		{
			main.setDividerLocation(200);
			tables.setDividerLocation(300);
		}
		else
		{
			main.setDividerLocation(mainDivLoc);
			tables.setDividerLocation(tablesDivLoc);
		}
	}

	/**
	 * Each split pane is null-checked before its divider is read; these values are what
	 * resetDividers restores.
	 */
	private void harvestDivLocs()
	{
		log.debug("Harvesting DivLocs...");
		if (main != null)
			mainDivLoc = main.getDividerLocation();
		if (tables != null)
			tablesDivLoc = tables.getDividerLocation();
	}
}
