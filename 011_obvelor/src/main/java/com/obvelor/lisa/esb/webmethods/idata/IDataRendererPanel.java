package com.obvelor.lisa.esb.webmethods.idata;

import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.util.swing.StripedTableCellRenderer;
import com.obvelor.util.swing.SwingMisc;
import com.garvarix.asc.treetable.JTreeTable;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * shows an IData instance in a JTreeTable
 */
public class IDataRendererPanel extends JPanel {

	/**
	 * for logging
	 */
	protected static Log log = LogFactory.getLog("com.obvelor.lisa.esb.webmethods.idata.BrokerEventRendererPanel");

	/**
	 * the tree
	 */
	private JTreeTable tree;

	/**
	 * the model
	 */
	IDataTreeTableModel model;

	/**
	 * title
	 */
	public String title = "";

	/**
	 * the button bar
	 */
	private IDataRendererButtonBar bb;

	/**
	 * can we edit ?
	 */
	private boolean editable = true;

	/**
	 * last row selected
	 */
	private int lastRow;

	/**
	 * last column selected
	 */
	private int lastCol;

	/**
	 * constructor
	 *
	 * @param _title    title
	 * @param _editable can edit
	 */
	public IDataRendererPanel(String _title, boolean _editable) {
		// Any exception from building the panel is only logged, so the panel can come back half
		// built and with model still null; setIDataObject would then throw.
		try {
			editable = _editable;
			title = _title;
			setUp();
		} catch (Exception e) {
			log.error("Failed to render IData object view. ", e);
		}
	}

	/**
	 * set the IData instance
	 *
	 * @param _pipeline IData instance
	 */
	public void setIDataObject(IData _pipeline) {
		model.setIDataObject(_pipeline);
	}

	/**
	 * sets up the panel
	 */
	private void setUp() throws Exception {
		setLayout(new BorderLayout());

		add(ClientUtils.makeTitleLabel(title), BorderLayout.NORTH);

		// The model starts out empty and the data arrives later through setIDataObject.
		model = new IDataTreeTableModel(null);
		tree = new JTreeTable(model);

		JPanel holder = new JPanel(new BorderLayout(0, 0));

		setupTreeTable(tree);

		JScrollPane jsp = new JScrollPane(tree);
		holder.add(jsp, BorderLayout.CENTER);

		bb = new IDataRendererButtonBar(this, title, editable);
		holder.add(bb, BorderLayout.SOUTH);

		add(holder, BorderLayout.CENTER);

		// Both press and release first move the selection to the clicked row, so the checks below
		// see the row under the mouse rather than the one selected before.
		tree.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				doPop(e, false);
				if (killEditingForSomeRows(e)) {
					e.consume();
					return;
				}
			}

			public void mouseReleased(MouseEvent e) {
				doPop(e, true);

				if (killEditingForSomeRows(e)) {
					e.consume();
					return;
				}
				// Only a double click on a value cell may open the array editor; a single click
				// falls through to normal editing.
				if (e.getClickCount() > 1) {
					if (editArrayValue()) {
						e.consume();
						return;
					}
				}
			}

			private void doPop(MouseEvent e, boolean released) {
				Point point = e.getPoint();
				int row = tree.rowAtPoint(point);
				int col = tree.columnAtPoint(point);

				// A click outside any cell leaves lastRow, lastCol and the selection unchanged.
				if (row == -1 || col == -1) {
					return;
				}

				lastRow = row;
				lastCol = col;
				tree.getTree().setSelectionRow(row);
			}

		});

		StripedTableCellRenderer.installInTable(tree);
		JTree jTree = tree.getTree();

		jTree.setCellRenderer(new IDataTreeTableCellRenderer());
		tree.setDefaultRenderer(Object.class, new IDataTreeTableValueColCellRenderer());

		jTree.setShowsRootHandles(true);

		// The tree holds only the empty top node at this point, so this pass expands very little.
		expandAll();
	}

	/**
	 * called by both mouse 'click' emthods above and determines
	 * if we are currently editing the wrong way and interrupts it
	 * if needed
	 *
	 * @param e the mouse event
	 * @return true if cancelled editing
	 */
	protected boolean killEditingForSomeRows(MouseEvent e) {
		// This works on the selected row, which doPop has just set to the clicked row, and it uses
		// the column actually clicked.
		TreePath path = tree.getTree().getSelectionPath();
		Point point = e.getPoint();
		int col = tree.columnAtPoint(point);

		if (path != null) {
			IDataTreeNode selected = (IDataTreeNode) path.getLastPathComponent();
			if (selected != null
					&& (selected instanceof IDataArrayTreeNode ||
					selected instanceof IDataObjectTreeNode)) {
				// interfere with editing
				String name = (String) selected.getValueAt(0);

				// Array and object nodes cannot be edited in place in the value column, nor on
				// rows named "item[n]", so any open editor is closed and the click is consumed.
				if ((name != null && name.equals("item[n]"))
						|| col > 0) {
					SwingMisc.endTableCellEditing(tree);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * when edit mode activated on IData array
	 *
	 * @return true if done
	 */
	protected boolean editArrayValue() {
		IDataTreeNode selected = null;
		Object value = null;
		boolean b = false;
		try {
			TreePath path = getTree().getSelectionPath();
			int[] rows = getTree().getSelectionRows();
			IDataTreeNode parent = null;

			// lastCol is the column of the last press or release inside a cell; the key column,
			// and a value column never clicked, do not open the editor.
			if (path == null || lastCol <= 0) {
				return b;
			}

			selected = (IDataTreeNode) path.getLastPathComponent();

			value = selected.getValueAt(1);

			// Only values that are Java arrays go to the dialog; any other value keeps the normal
			// cell editor.
			if (value == null ||
					!value.getClass().isArray()) {
				return b;
			}

			// kill it
			SwingMisc.endTableCellEditing(tree);

			List list = buildList4ArEditor(value);

			// open the dialog
			com.obvelor.lisa.esb.webmethods.ArrayTypeEditorDialog jd =
					new com.obvelor.lisa.esb.webmethods.ArrayTypeEditorDialog(list);
			SwingMisc.showDialogBox(this, jd, true);
			List out = jd.getData();

			if (!jd.isCanceled()) {
				// update the tree
				IDataArrayValueTreeNode iavt = (IDataArrayValueTreeNode) selected;
				Object data = getArrayFromArEditorList(out, value instanceof Object[][] ? 2 : 1,
						iavt.getType());
				selected.setValueAt(data, 1);
				b = true;

				// Object nodes and the root refresh themselves, and any other node refreshes its
				// parent, so the changed row and its siblings are rebuilt.
				parent = getCurrentParent(selected, false);

				((IDataTreeTableModel) getTree().getModel()).
						refresh(parent);
				getTree().setSelectionPath(path);
			} else {
				// put the array back in place (incase the dialog changed it!)
				selected.setValueAt(value, 1);
			}

		} catch (Exception ex) {
			// Put the original array back on any failure, so an aborted edit never leaves a
			// partial value in the node.
			if (selected != null) {
				selected.setValueAt(value, 1);
			}
			LisaGuiPanel.errorMsg(tree, title,
					ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventRendererPanel.str.1",
							new String[]{ex.getMessage()}),
					ex);
		}

		return b;
	}

	/**
	 * builds a List that the array editor needs from the eventual array
	 *
	 * @param ar the current array
	 * @return a List object
	 */
	public static List buildList4ArEditor(Object ar) {
		ArrayList out = new ArrayList();
		// arrays of objects
		ArrayList row = null;

		if (ar == null) {
			return out;
		}

		// Arrays of primitives are not Object[], so they give an empty list. For example,
		// {{"a","b"},{"c"}} becomes [[a,b],[c]] and {"x","y"} becomes [[x],[y]].
		if (ar instanceof Object[]) {
			for (Object o : (Object[]) ar) {
				row = new ArrayList();
				if (o instanceof Object[]) {
					for (Object o2 : (Object[]) o) {
						row.add(o2);
					}
				} else {
					row.add(o); // single dim
				}
				out.add(row);
			}
		}

		return out;
	}

	/**
	 * converts back to a generic object array (or 2D array)
	 *
	 * @param in   List from ArrayEditor
	 * @param dim  dimention
	 * @param type the type of the array!
	 * @return a generic array object
	 */
	public static Object getArrayFromArEditorList(List in, int dim, int type) {
		Object out = null;

		// An empty result still keeps the element class for types 0x2 to 0x6, so the value does
		// not turn into a String array. Other types become String[0], or String[0][dim] when dim >
		// 1.
		if (in == null || in.size() == 0) {
			if (dim <= 1 && type != 0x1) {
				if (type == 0x2) {
					out = new Integer[0];
				} else if (type == 0x3) {
					out = new Short[0];
				} else if (type == 0x4) {
					out = new Long[0];
				} else if (type == 0x5) {
					out = new Double[0];
				} else if (type == 0x6) {
					out = new Float[0];
				} else {
					if (dim > 1) {
						out = new String[0][dim];
					} else {
						out = new String[0];
					}
				}
			} else {
				if (dim > 1) {
					out = new String[0][dim];
				} else {
					out = new String[0];
				}
			}
		} else {
			int rows = in.size();
			// The widest row sets the width of the whole result; cells missing from a shorter row
			// stay null.
			int cols = 0;
			for (Object rl : in) {
				if (rl != null && ((List) rl).size() > cols) {
					cols = ((List) rl).size();
				}
			}
			Iterator inner = in.iterator();
			List rowList = null;
			Object value = null;

			// create holder
			if (dim <= 1 && type != 0x1) {
				if (type == 0x2) {
					out = new Integer[rows];
				} else if (type == 0x3) {
					out = new Short[rows];
				} else if (type == 0x4) {
					out = new Long[rows];
				} else if (type == 0x5) {
					out = new Double[rows];
				} else if (type == 0x6) {
					out = new Float[rows];
				} else {
					if (cols > 1) {
						out = new String[rows][cols];
					} else {
						out = new String[rows];
					}
				}
			} else {
				if (cols > 1 || dim > 1) {
					out = new String[rows][cols];
				} else {
					out = new String[rows];
				}
			}

			// write values (as Objects)
			int r = 0;
			int c = 0;
			while (r < rows) {
				rowList = (List) in.get(r);

				// A null row is skipped and its slot stays null.
				if (rowList == null) {
					r++;
					continue;
				}

				for (c = 0; c < rowList.size(); c++) {
					value = rowList.get(c);

					// Values are stored without conversion, so a value of the wrong class for a
					// typed array throws ArrayStoreException.
					if (cols > 1 || dim > 1) {
						((Object[][]) out)[r][c] = value;
					} else {
						((Object[]) out)[r] = value;
					}
				}

				r++;
			}

		}

		return out;
	}

	/**
	 * returns parent node to refresh when editing
	 *
	 * @param current
	 * @param forceNextParent
	 * @return the node that is the parent we refresh intelligently
	 */
	private IDataTreeNode getCurrentParent(IDataTreeNode current,
										   boolean forceNextParent) {
		IDataTreeNode node = null;
		if (current == null) {
			return node;
		}
		try {
			if (current.isRoot() ||
					(current instanceof IDataObjectTreeNode) && !forceNextParent) {
				node = current; // we cannot refresh parental
			} else {
				node = (IDataTreeNode) current.getParent();
			}
		} catch (Exception ex) {
			LisaGuiPanel.errorMsg(tree, title,
					ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventRendererPanel.str.2",
							new String[]{ex.getMessage()}),
					ex);
		}

		return node;
	}

	/**
	 * returns underlying tree
	 *
	 * @return the JTree based on our truncated JTree
	 */
	public JTree getTree() {
		return tree.getTree();
	}

	/**
	 * expands all nodes in the tree
	 */
	public void expandAll() {
		JTree realTree = tree.getTree();

		// getRowCount is read again on every pass, so rows shown by expanding a node are reached
		// later in the same loop, and every level of nesting gets opened.
		for (int i = 0; i < realTree.getRowCount(); i++) {
			realTree.expandRow(i);
		}

	}

	/**
	 * configures the look and behaviour of the tree table
	 *
	 * @param tree
	 */
	private void setupTreeTable(JTreeTable tree) {
		// The "top" node is hidden, so the pipeline's keys show as the top-level rows.
		tree.getTree().setRootVisible(false);
		tree.setWideSelectionBackground(true);

		SwingMisc.setAsResizable(tree);

		tree.setDragEnabled(true);

		tree.setSelectionBackground(ClientUtils.DARK_BLUE);
		tree.setSelectionForeground(ClientUtils.WHITE);
	}

	public static IData getDummyTestIDataObject() {
		IData out = IDataFactory.create();
		IDataCursor idc = out.getCursor();

		idc.insertAfter(ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventRendererPanel.str.4"),
				ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventRendererPanel.str.5"));
		idc.insertAfter(ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventRendererPanel.str.6"),
				ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventRendererPanel.str.7"));
		idc.insertAfter(ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventRendererPanel.str.8"),
				ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventRendererPanel.str.9"));
		idc.insertAfter(ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventRendererPanel.str.10"),
				ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventRendererPanel.str.11"));
		idc.insertAfter(ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventRendererPanel.str.12"),
				ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventRendererPanel.str.13"));
		idc.insertAfter(ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventRendererPanel.str.14"), "78777");

		IData env = IDataFactory.create();
		IDataCursor idc2 = env.getCursor();

		idc2.insertAfter("activation", "activation");
		idc2.insertAfter("appPassword", "appPassword");
		idc2.insertAfter("appUserName", "appUserName");
		idc2.insertAfter("businessContext", "businessContext");
		idc2.insertAfter("errorsTo", "errorsTo");
		idc2.insertAfter("errorRequestsTo", "errorRequestsTo");
		idc2.insertAfter("locale", "locale");
		idc2.insertAfter("replyTo", "replyTo");
		idc2.insertAfter("signatureType", "signatureType");
		idc2.insertAfter("trackId", "trackId");
		idc2.insertAfter("transactionId", "transactionId");
		idc2.insertAfter("transformState", "transformState");

		idc2.insertAfter("connectionIntegrity", "connectionIntegrity");
		idc2.insertAfter("destId", "destId");
		idc2.insertAfter("logBroker", "logBroker");
		idc2.insertAfter("logHost", "logHost");
		idc2.insertAfter("pubDistinguishedName", "pubDistinguishedName");
		idc2.insertAfter("pubId", "pubId");

		IData rt = IDataFactory.create();
		IDataCursor idc3 = rt.getCursor();

		idc3.insertAfter("broker", "broker");

		idc3.destroy();

		IData[] route = new IData[1];
		route[0] = rt;

		idc2.insertAfter("route", route);

		idc2.insertAfter("uuid", "uuid");
		idc2.destroy();

		idc.insertAfter("_env", env);
		idc.destroy();

		return out;
	}

}
