package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.swing.ActionManager;
import com.obvelor.util.swing.controls.ITKOJTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * A table with a title above it and a bar of add, delete, move up and move down buttons below it.
 * The buttons (and the same actions in the table's popup menu) call the table's
 * {@link BrandedTableHandler}; a double click on a cell is passed to it too. The actions are
 * enabled only when the table is editable, has a handler and (for delete and move) a row is
 * selected.
 */
public class BrandedTable extends JPanel {
	private static final long serialVersionUID = 1L;

	protected BrandedTableHandler bth;
	protected TableModel model;
	protected ITKOJTable table;
	protected String title;
	protected boolean editable = true;
	private boolean popupEnabled = true;
	private boolean rendered;

	protected Action addAction;
	protected Action delAction;
	protected Action upAction;
	protected Action downAction;

	protected TableButtonBar buttonPanel;
	private ActionManager actionManager;
	private JScrollPane scroller;

	/**
	 * @param bth the handler of the row actions (may be null: the actions stay disabled)
	 * @param model the model of the table
	 * @param autoRender build the panel now, with the button bar; otherwise call
	 *            {@link #render(boolean)} (after {@link #setTable(ITKOJTable)} if wanted)
	 * @param title the title shown above the table, or null for none
	 */
	public BrandedTable(BrandedTableHandler bth, TableModel model, boolean autoRender, String title) {
		super(new BorderLayout());
		this.bth = bth;
		this.model = model;
		this.title = title;
		makeActions();
		if (autoRender) {
			render(true);
		}
	}

	/**
	 * @param withButtons whether the panel built now shows the button bar
	 */
	public BrandedTable(BrandedTableHandler bth, TableModel model, boolean autoRender, String title, boolean withButtons) {
		this(bth, model, false, title);
		if (autoRender) {
			render(withButtons);
		}
	}

	/**
	 * A table whose model is its own handler when it implements {@link BrandedTableHandler}.
	 *
	 * @param autoRender build the panel now
	 * @param title the title shown above the table, or null for none
	 * @param withButtons whether the panel built now shows the button bar
	 */
	public BrandedTable(TableModel model, boolean autoRender, String title, boolean withButtons) {
		super(new BorderLayout());
		this.bth = model instanceof BrandedTableHandler ? (BrandedTableHandler) model : null;
		this.model = model;
		this.title = title;
		makeActions();
		if (autoRender) {
			render(withButtons);
		}
	}

	private void makeActions() {
		addAction = new AbstractAction(ModuleLegacy.resources.get("brandedtable.add")) {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				stopEditing();
				if (bth != null)
					bth.addRow(table);
				crossVerify();
			}
		};
		delAction = new AbstractAction(ModuleLegacy.resources.get("brandedtable.del")) {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				stopEditing();
				if (bth != null)
					bth.delRow(table);
				crossVerify();
			}
		};
		upAction = new AbstractAction(ModuleLegacy.resources.get("brandedtable.up")) {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				stopEditing();
				if (bth != null)
					bth.moveRowUp(table);
				crossVerify();
			}
		};
		downAction = new AbstractAction(ModuleLegacy.resources.get("brandedtable.down")) {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				stopEditing();
				if (bth != null)
					bth.moveRowDown(table);
				crossVerify();
			}
		};
		buttonPanel = new TableButtonBar(addAction, delAction, upAction, downAction, true);
	}

	/**
	 * Builds the panel: the title, the table (a new one over the model unless one was set) and,
	 * when asked, the button bar.
	 */
	public void render(boolean withButtons) {
		removeAll();
		if (table == null) {
			table = new ITKOJTable(model);
		} else if (model == null) {
			model = table.getModel();
		}
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		if (title != null) {
			JLabel l = new JLabel(title);
			l.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			add(l, BorderLayout.NORTH);
		}
		scroller = new JScrollPane(table);
		add(scroller, BorderLayout.CENTER);
		if (withButtons) {
			buttonPanel.setFindTarget(table);
			add(buttonPanel, BorderLayout.SOUTH);
		}
		if (!rendered) {
			table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					if (!e.getValueIsAdjusting())
						crossVerify();
				}
			});
			if (table.getModel() != null) {
				table.getModel().addTableModelListener(new TableModelListener() {
					public void tableChanged(TableModelEvent e) {
						crossVerify();
					}
				});
			}
			table.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() == 2 && bth != null) {
						int row = table.rowAtPoint(e.getPoint());
						int col = table.columnAtPoint(e.getPoint());
						bth.dblClick(table, row, col);
					}
				}
			});
			actionManager = createActionManager(table);
			if (popupEnabled) {
				actionManager.registerAction(true, addAction, null);
				actionManager.registerAction(true, delAction, null);
				actionManager.registerAction(true, upAction, null);
				actionManager.registerAction(true, downAction, null);
			}
			rendered = true;
		}
		crossVerify();
		revalidate();
	}

	/**
	 * Makes the manager of the table's key bindings and popup menu; override to change the popup.
	 */
	protected ActionManager createActionManager(JTable table) {
		return new ActionManager(table, true);
	}

	/**
	 * Enables the actions for the current state: add when editable with a handler, delete and move
	 * when also a row is selected.
	 */
	protected void crossVerify() {
		boolean can = editable && bth != null && isEnabled();
		boolean selected = table != null && table.getSelectedRow() >= 0;
		addAction.setEnabled(can);
		delAction.setEnabled(can && selected);
		upAction.setEnabled(can && selected);
		downAction.setEnabled(can && selected);
	}

	private void stopEditing() {
		if (table != null && table.isEditing() && table.getCellEditor() != null) {
			table.getCellEditor().stopCellEditing();
		}
	}

	/** Cancels the edit in progress in a table, dropping the value being typed. */
	public static void cancelEditMode(JTable table) {
		if (table != null && table.isEditing() && table.getCellEditor() != null) {
			table.getCellEditor().cancelCellEditing();
		}
	}

	/** Removes the actions from the table's popup menu. */
	public void disablePopupMenu() {
		popupEnabled = false;
		if (actionManager != null) {
			actionManager.unregisterAll();
		}
	}

	public ActionManager getActionManager() {
		return actionManager;
	}

	public ITKOJTable getTable() {
		return table;
	}

	public JScrollPane getScrollPane() {
		return scroller;
	}

	/** Uses the given table instead of a new one; call before {@link #render(boolean)}. */
	public void setTable(ITKOJTable table) {
		this.table = table;
		if (table != null && model == null) {
			model = table.getModel();
		}
	}

	public TableModel getModel() {
		return table != null ? table.getModel() : model;
	}

	public BrandedTableHandler getBth() {
		return bth;
	}

	public void setBth(BrandedTableHandler bth) {
		this.bth = bth;
		crossVerify();
	}

	public TableButtonBar getButtonPanel() {
		return buttonPanel;
	}

	public Action getAddAction() {
		return addAction;
	}

	public Action getDelAction() {
		return delAction;
	}

	public Action getUpAction() {
		return upAction;
	}

	public Action getDownAction() {
		return downAction;
	}

	public boolean isEditable() {
		return editable;
	}

	/** A table that is not editable keeps all its row actions disabled. */
	public void setEditable(boolean editable) {
		this.editable = editable;
		crossVerify();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (table != null)
			table.setEnabled(enabled);
		if (buttonPanel != null)
			buttonPanel.setEnabled(enabled);
		if (addAction != null)
			crossVerify();
	}

	public int getSelectedRow() {
		return table == null ? -1 : table.getSelectedRow();
	}

	public int getRowCount() {
		return table == null ? 0 : table.getRowCount();
	}

	public int getRowHeight() {
		return table == null ? 0 : table.getRowHeight();
	}

	public void setPreferredScrollableViewportSize(Dimension size) {
		if (table != null)
			table.setPreferredScrollableViewportSize(size);
	}
}
