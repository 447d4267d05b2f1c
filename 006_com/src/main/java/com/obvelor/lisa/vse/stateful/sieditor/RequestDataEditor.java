/*
 * A tabbed Swing panel shows and edits the arguments, attributes and metadata of one transaction's
 * request. setRequestFrom loads the request: the arguments tab works on a cloned ParameterList
 * held by ArgumentsModel, so hasChanged can compare the edited copy with the request's list, and
 * save copies the edits back. The column widths and order of the arguments table are kept in
 * persistent preferences. They are restored when the table is built and written again on a
 * background thread whenever a column is moved or resized. stopEditing commits an open table cell
 * edit, so it belongs before save.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.vse.stateful.model.ArgumentType;
import com.obvelor.lisa.vse.stateful.model.ArgumentType.Operator;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.ParameterListUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.SwingMisc;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Implements ActionListener only to receive clicks from the mass change button.
 */
final class RequestDataEditor extends JPanel implements ActionListener {
	/**
	 * Passed to the mass change dialog together with the current request.
	 */
	private ServiceImage serviceImage;
	// the request being edited
	private Request request;
	// a node request has some different semantics
	private boolean node;
	// data model for arguments table
	private ArgumentsModel argumentsModel;
	// the tables
	private BrandedTable argumentsTable;
	// plain parameter list editors for rest
	private ParameterListEditor attributes, metaData;
	// mass change button
	private JButton massChangeArguments;
	
	/**
	 * Preference key for the saved column layout; a different key would ignore layouts saved under
	 * this one.
	 */
	private static final String tablePropertiesStoreKey = "itko.lisa.vse.stateful.sieditor.requestdataeditor.01";
	/**
	 * Set once the column listeners are attached, so they are never attached twice.
	 */
	private Boolean isTableListenerInitialized = false;
	/**
	 * True only when no saved layout exists; the columns are then auto-sized after every data
	 * change.
	 */
	private Boolean enableAutoResize = false;

	/**
	 * Editor for request data.
	 * 
	 * @param serviceImage image
	 */
	RequestDataEditor(ServiceImage serviceImage) {
		// A one-cell grid lets the tab pane fill the whole panel.
		super(new GridLayout(1, 1));
		this.serviceImage = serviceImage;

		// The models must exist before createArgumentsTable, because the table is built on
		// argumentsModel.
		argumentsModel = new ArgumentsModel();
		attributes = new ParameterListEditor();
		metaData = new ParameterListEditor();
		
		createArgumentsTable();

		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab(ModuleLegacy.resources.get("vse.trafficeditor.request.arguments", new String[0]),argumentsTable);
		tabs.addTab(ModuleLegacy.resources.get("vse.trafficeditor.request.attributes", new String[0]),attributes);
		tabs.addTab(ModuleLegacy.resources.get("vse.trafficeditor.request.meta.data", new String[0]), metaData);

		add(tabs);
	}
	
	private void createArgumentsTable() {
		// argumentsModel serves both as the table model and as the handler for the add, delete and
		// move buttons.
		argumentsTable = new BrandedTable(argumentsModel, argumentsModel, true, null, true);
		setTableColumnProperties();
		// Listeners are attached after the saved layout is restored, so the restore itself is not
		// written back to the preferences.
		initTableColumnPropertiesListener();
		massChangeArguments = ButtonManager.makeIconButton(ModuleLegacy.resources.get("vse.trafficeditor.request.arguments.mass.change.tip", new String[0]),ModuleLegacy.resources.getIcon("vse.trafficeditor.request.arguments.mass.change.icon", new Object[0]),"massChangeArgs");

		JTable table = argumentsTable.getTable();
		//Remove Find button from arguments tab
		argumentsTable.getButtonPanel().removeFind();
		argumentsTable.getButtonPanel().add(massChangeArguments);
		// Single selection, because delRow, the move methods and the mass change dialog all use
		// only getSelectedRow.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		// Matches getColumnClass, which reports Operator for the operator column, so that column
		// is edited with a combo box of every Operator value.
		table.setDefaultEditor(Operator.class, new DefaultCellEditor(new JComboBox(Operator.values())));
		
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		Dimension size = argumentsTable.getPreferredSize();
		int rows = 10;
		// The preferred height is ten text lines; for example, a font height of 16 pixels gives
		// 160 pixels.
		size.height = argumentsTable.getFontMetrics(argumentsTable.getFont()).getHeight() * rows;
		argumentsTable.setPreferredSize(size);

		massChangeArguments.addActionListener(this);
	}

	/**
	 * Update the UI to the specified transaction.
	 * 
	 * @param transaction trans
	 */
	void setRequestFrom(Transaction transaction) {
		// A null transaction clears every tab.
		this.request = transaction == null ? null : transaction.getRequest();
		// node is true only for a TransactionNode. It hides and locks the operator column and
		// enables the table's row buttons.
		this.node = transaction == null ? false : transaction instanceof TransactionNode;
		refreshFromRequest();
	}

	private void refreshFromRequest() {
		// A null argument list shows as an empty table.
		argumentsModel.setArguments(request == null ? null : request.getArguments());
		// Adding, deleting and moving rows is offered only for node requests.
		argumentsTable.getButtonPanel().setEnabled(node);

		attributes.setParameterList(request == null ? null : request.getAttributes());
		metaData.setParameterList(request == null ? null : request.getMetaData());
		if (enableAutoResize == true) {
			SwingMisc.autoResize(argumentsTable.getTable());
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object sn = e.getSource();
		if (sn == massChangeArguments) {
			showMassUpdateDialog();
		}
	}

	private void showMassUpdateDialog() {
		int selectedRow = argumentsTable.getTable().getSelectedRow();
		// With no row selected, getSelectedRow returns -1 and the dialog opens with no preselected
		// argument.
		Parameter initial = selectedRow < 0 ? null : argumentsModel.arguments.get(selectedRow);

		// Only when the dialog reports a change are the enclosing transaction editor's state and
		// both editors' displays refreshed.
		if (MassArgumentChangeDialog.showDialog(serviceImage, request, initial)) {
			TransactionEditor.getEditor(this).setChangedState(hasChanged());
			TransactionEditor.getEditor(this).refreshUI();
			ServiceImageEditor.getEditor(this).refreshMeta();
		}
	}

	/**
	 * Test if this request data editor has been changed (based on changes in
	 * underlying tabs).
	 * 
	 * @return boolean true if changed.
	 */
	boolean hasChanged() {
		// With no request loaded this returns false, even if the models differ.
		return request != null
				&& (argumentsModel.hasChanged() || attributes.hasChanged() || metaData.hasChanged());
	}

	/**
	 * Ensure that the last editing operation is concluded in any of the
	 * contained tabs
	 */
	void stopEditing() {
		SwingMisc.endTableCellEditing(argumentsTable.getTable());
		attributes.stopEditing();
		metaData.stopEditing();
	}

	/**
	 * Save this request data into the request, if there is one.
	 */
	void save() {
		// Without a request there is nothing to write to, so pending edits stay only in the
		// models.
		if (request != null) {
			request.setArguments(argumentsModel.save());
			request.setAttributes(attributes.save());
			request.setMetaData(metaData.save());
		}
	}

	/**
	 * The order of these headers must match the index constants below, since getColumnName,
	 * getValueAt and setValueAt all index by them.
	 */
	private static final String[] ARG_COLUMN_NAMES = {
		ModuleLegacy.resources.get("vse.trafficeditor.request.arguments.name", new String[0]),
		ModuleLegacy.resources.get("vse.trafficeditor.request.arguments.session", new String[0]),
		ModuleLegacy.resources.get("vse.trafficeditor.request.arguments.operator", new String[0]),
		ModuleLegacy.resources.get("vse.trafficeditor.request.arguments.value", new String[0]),
		ModuleLegacy.resources.get("vse.trafficeditor.request.arguments.magic.string", new String[0]),
		ModuleLegacy.resources.get("vse.trafficeditor.request.arguments.date.pattern", new String[0]),
		ModuleLegacy.resources.get("vse.trafficeditor.request.arguments.case.sensitive", new String[0]),
		ModuleLegacy.resources.get("vse.trafficeditor.request.arguments.is.numeric", new String[0])};
	/**
	 * These are model indexes. Saved layouts record model indexes, so renumbering them would
	 * misplace restored columns.
	 */
	private static final int NAME = 0;
	private static final int NAME_IN_SESSION = 1;
	private static final int OPERATOR = 2;
	private static final int VALUE = 3;
	private static final int MAGIC_STRING = 4;
	private static final int DATE_PATTERN = 5;
	private static final int CASE_SENSITIVE = 6;
	private static final int IS_NUMERIC = 7;

	/**
	 * When a saved layout exists, auto-resize is turned off. If its entry count equals the column
	 * count, each column gets its saved width and the columns are rebuilt in saved order. For
	 * example, an entry with order 0 and model id 3 puts the value column first.
	 */
	private void setTableColumnProperties() {
		ArrayList<TableColumnProperty> propList = (ArrayList<TableColumnProperty>)LisaPrefs.getPersistentPref(tablePropertiesStoreKey);
		if (propList != null) {
			enableAutoResize = false;
			JTable table = argumentsTable.getTable();
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			TableColumnModel tcm = table.getColumnModel();
			int columnCount = tcm.getColumnCount();
			// A layout with a different column count is skipped, but auto-resize stays off.
			if (columnCount != propList.size()) {
				return;
			}
			// Maps each saved view position to the column whose model index was stored for it.
			Map<Integer, TableColumn> cMap = new HashMap<Integer, TableColumn>();
			for (TableColumnProperty tcp : propList) {
				int modelID = tcp.getColumnModelId();
				int pos = tcp.getColumnOrder();
				int width = tcp.getColumnWidth();
				
				
				for (int i = 0; i < columnCount; i++) {
					TableColumn tc = tcm.getColumn(i);
					if (tc.getModelIndex() == modelID) {
						tc.setPreferredWidth(width);
						cMap.put(pos, tc);
						break;
					}
				}
				
			}
			// Remove all columns
		    while (table.getColumnCount() != 0) {
		        table.removeColumn(table.getColumnModel().getColumn(0));
		    }
		    // Readd them in correct order
			for (int i = 0; i < columnCount; i++) {
				TableColumn tc = cMap.get(i);
				if (tc != null) {
					table.addColumn(tc);
				}
			}
		}
		else {
			// No saved layout: columns are auto-sized on each refresh and row change instead.
			enableAutoResize = true;
		}

	}

	/**
	 * This function add listener to track size changes
	 * and column order changes in the arguments table.
	 */
	private void initTableColumnPropertiesListener() {
		if (isTableListenerInitialized == true) {
			return;
		}
		if (argumentsTable == null) {
			return;
		}
		JTable table = argumentsTable.getTable();
		if (table == null) {
			return;
		}
		TableColumnModel tcm = table.getColumnModel();
		// DefaultTableColumnModel also fires moves where both indices are equal, for example while
		// a dragged column has not yet passed a neighbour; those moves do not trigger a store.
		tcm.addColumnModelListener(new TableColumnModelListener() {
			public void columnAdded(TableColumnModelEvent arg0) {
			}

			public void columnMarginChanged(ChangeEvent arg0) {
			}

			public void columnMoved(TableColumnModelEvent tcme) {
				if (tcme.getFromIndex() != tcme.getToIndex()) {
					StoreColumnProperties.storeProperties(table);
				}

			}

			public void columnRemoved(TableColumnModelEvent arg0) {
			}

			public void columnSelectionChanged(ListSelectionEvent arg0) {
			}

		});
		int columnCount = tcm.getColumnCount();
		// Listeners go onto the TableColumn objects present now; setTableColumnProperties re-adds
		// the same objects, so a restored layout keeps them covered.
		for (int i = 0; i < columnCount; i++) {
			TableColumn tc = tcm.getColumn(i);
			tc.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					// Any change to a column's width, whether by user drag or by layout, stores
					// the whole layout again.
					if (evt.getPropertyName() == "width") {
						StoreColumnProperties.storeProperties(table);
					}
				}
			});
		}
		isTableListenerInitialized = true;
	}

	/**
	 * State is static and shared by every editor. storeProperties records the table in m_table and
	 * starts a thread running r, which calls the synchronized storeColumnProperties. A call
	 * arriving while isReady is false returns without storing.
	 */
	private static class StoreColumnProperties {
		private static Boolean isReady = true;
		private static JTable m_table;

		public static void storeProperties(JTable table) {
			if (isReady == false) {
				return;
			}
			m_table = table;
			Thread t = new Thread(r);
			t.start();
		}

		/**
		 * isReady stays false while the preferences are written, which turns away new store
		 * requests during that time.
		 */
		private static synchronized void storeColumnProperties(JTable table) {
			isReady = false;
			ArrayList<TableColumnProperty> propList = getTableColumnProperties(table);
			LisaPrefs.setPersistentPref(tablePropertiesStoreKey, (Object)propList);
			LisaPrefs.savePersistentPrefs(false);
			isReady = true;
		}
		
		/**
		 * Entries follow the current view order: the order is the view position, the id is the
		 * column's model index, and the width is its current width. For example, after the value
		 * column is dragged to the front, the first entry has order 0 and id 3.
		 */
		private static ArrayList<TableColumnProperty> getTableColumnProperties(JTable table) {
			if (table == null) {
				return null;
			}
			TableColumnModel tcm = table.getColumnModel();
			int columnCount = tcm.getColumnCount();
			ArrayList<TableColumnProperty> propList = new ArrayList<TableColumnProperty>();
			for (int i = 0; i < columnCount; i++) {
				TableColumn tc = tcm.getColumn(i);
				TableColumnProperty p = new TableColumnProperty();
				p.setColumnOrder(i);
				p.setColumnModelId(tc.getModelIndex());
				p.setColumnWidth(tc.getWidth());
				propList.add(p);
			}
			return propList;
		}
		
		/**
		 * m_table is read when the thread runs, so the table from the most recent call is used.
		 */
		private static Runnable r = new Runnable() {
			public void run() {
				storeColumnProperties(m_table);
			}
		};
	}


	// model for table showing arguments in ParameterList (all transactions)
	private final class ArgumentsModel extends AbstractTableModel implements BrandedTableHandler {
		// original argument parameters
		private ParameterList original;

		// current argument parameters (cloned of original)
		private ParameterList arguments;

		/**
		 * New model
		 */
		ArgumentsModel() {
			// Starts with an empty list, so row counting works before setArguments is called.
			arguments = new ParameterList();
		}

		void setArguments(ParameterList arguments) {
			this.original = arguments;
			// Edits go to a clone, so the request's list stays untouched until save, and
			// hasChanged compares the two.
			this.arguments = original == null ? new ParameterList() : (ParameterList) original.clone();
			fireTableDataChanged();
		}

		@Override
		public void addRow(JTable jtable) {
			int row = arguments.size();
			// The default name is the new 1-based position: with two rows, this adds "arg3" with
			// value "<value>". After renames, it can repeat an existing name.
			arguments.addParameter(new Parameter("arg"+(row+1)+"", "<value>"));
			fireTableRowsInserted(row, row);
			if (enableAutoResize == true) {
				SwingMisc.autoResize(argumentsTable.getTable());
			}
			TransactionEditor.fireRequestDataChangedEvent(new RequestDataChangedEvent(
					argumentsTable, RequestDataChangedEvent.Type.ARGUMENT_ADDED, row));
		}

		@Override
		public void delRow(JTable jtable) {
			int row = jtable.getSelectedRow();
			// With no selection the row is -1, and nothing is removed or reported.
			if (row >= 0) {
				arguments.remove(row);
				fireTableRowsDeleted(row, row);
				if (enableAutoResize == true) {
					SwingMisc.autoResize(argumentsTable.getTable());
				}
				TransactionEditor.fireRequestDataChangedEvent(new RequestDataChangedEvent(
						argumentsTable, RequestDataChangedEvent.Type.ARGUMENT_DELETED, row));
			}
		}

		@Override
		public void moveRowUp(JTable jtable) {
			int row = jtable.getSelectedRow();
			if (row > 0) {
				// Row 0 has no row above it, so it is left where it is.
				int newRow = row - 1;
				arguments.moveUp(row);
				// Both swapped rows are repainted, and the selection then follows the moved
				// argument; for example, row 3 goes to 2 and row 2 stays selected.
				fireTableRowsUpdated(newRow, row);
				TransactionEditor.fireRequestDataChangedEvent(new RequestDataChangedEvent(
						argumentsTable, row, newRow));
				jtable.setRowSelectionInterval(newRow, newRow);
			}
		}

		@Override
		public void moveRowDown(JTable jtable) {
			int row = jtable.getSelectedRow();
			// For example, with five rows only rows 0 to 3 can move down.
			if (row >= 0 && row < arguments.size() - 1) {
				// The last row has no row below it, so it is left where it is.
				int newRow = row + 1;
				arguments.moveDown(row);
				fireTableRowsUpdated(row, newRow);
				TransactionEditor.fireRequestDataChangedEvent(new RequestDataChangedEvent(
						argumentsTable, row, newRow));
				jtable.setRowSelectionInterval(newRow, newRow);
			}
		}

		@Override
		public void dblClick(JTable jtable, int row, int column) {
		}

		boolean hasChanged() {
			return ParameterListUtils.areDifferent(original, arguments);
		}

		ParameterList save() {
			// Refills the same list object the request holds, using clones, so later table edits
			// stay separate from what was saved.
			original.clear();
			for (Parameter arg: arguments) {
				original.addParameter((Parameter)arg.clone());
			}
			return original;
		}

		@Override
		public int getRowCount() {
			return arguments.size();
		}

		@Override
		public int getColumnCount() {
			return ARG_COLUMN_NAMES.length;
		}

		@Override
		public String getColumnName(int column) {
			return ARG_COLUMN_NAMES[column];
		}

		@Override
		public Class<?> getColumnClass(int column) {
			// Boolean columns are shown by JTable's default check box renderer and editor.
			switch (column) {
			case OPERATOR: return Operator.class;
			case IS_NUMERIC: return Boolean.class;
			case MAGIC_STRING: return Boolean.class;
			case CASE_SENSITIVE: return Boolean.class;
			default: return String.class;
			}
		}
		
		private String replaceOSSpecificCR(String s) {
			String osSeparator = System.getProperty("line.separator");
			// Turns each \r\n, \n or \r into the platform separator for display. For example, on a
			// "\n" platform "a\r\nb" shows as "a\nb". An edited value is stored as displayed,
			// trimmed.
			String tmp = s.replaceAll("(\r\n|\n|\r)", osSeparator);
			return tmp;
		}
		
		@Override
		public Object getValueAt(int row, int column) {
			Parameter arg = arguments.get(row);
			ArgumentType type = ArgumentType.getType(arg);
			switch (column) {
			case NAME: return arg.getKey();
			case NAME_IN_SESSION: return type.getNameInSession();
			// Node requests show no operator.
			case OPERATOR: return node? null: type.getOperator();
			case VALUE: return replaceOSSpecificCR(arg.getValue());
			case MAGIC_STRING: return type.isMagicString();
			case DATE_PATTERN: return type.getDatePattern();
			case CASE_SENSITIVE: return type.isCaseSensitive();
			case IS_NUMERIC: return type.isNumeric();
			default: return null;
			}
		}
		
		@Override
		public boolean isCellEditable(int row, int column) {
			// name not editable (for request), operator not editable for node.
			return node ? column != OPERATOR : column != NAME ;
		}
		
		@Override
		public void setValueAt(Object value, int row, int column) {
			Parameter arg = arguments.get(row);
			ArgumentType type = ArgumentType.getType(arg);
			// Non-String values leave s null; strings are trimmed, so " x " is stored as "x".
			String s = value instanceof String ? ((String)value).trim() : null; 

			// when something actually changed, we need to perform some other tasks
			boolean changed = true;

			switch (column) {
			case NAME:
				if (StrUtil.isEmpty(s)) {
					// an empty name is ignored
					changed = false;
				} else {
					arg.setKey(s);
				}
				break;
			// An empty session name or date pattern is stored as null rather than as an empty
			// string.
			case NAME_IN_SESSION: type.setNameInSession(StrUtil.isEmpty(s) ? null : s); break;
			case OPERATOR:
				// For example, choosing REGEX clears the case-sensitive and numeric flags and
				// repaints the whole row, so both check boxes update.
				type.setOperator((Operator)value);
				// ANY, PROPERTY_EXPRESSION or REGEX overrules any case sensitivity or numeric settings
				if (type.getOperator() == Operator.ANY ||
					type.getOperator() == Operator.PROPERTY_EXPRESSION ||
					type.getOperator() == Operator.REGEX) {
					type.setCaseSensitive(false);
					type.setNumeric(false);
					// force cell update for CS and Numeric cells
					fireTableRowsUpdated(row, row);
				}
				break;
			case VALUE: arg.setValue(s); break;	
			case MAGIC_STRING: type.setMagicString((Boolean)value); break;
			case DATE_PATTERN: type.setDatePattern(StrUtil.isEmpty(s) ? null : s); break;
			case CASE_SENSITIVE:
				// While the operator is ANY, PROPERTY_EXPRESSION or REGEX, toggles are ignored.
				// changed stays true, so the cell repaints its unchanged value.
				if (type.getOperator() != Operator.ANY &&
					type.getOperator() != Operator.PROPERTY_EXPRESSION &&
					type.getOperator() != Operator.REGEX) {
					type.setCaseSensitive((Boolean)value);
				}
				break;
			case IS_NUMERIC:
				if (type.getOperator() != Operator.ANY &&
					type.getOperator() != Operator.PROPERTY_EXPRESSION &&
					type.getOperator() != Operator.REGEX) {
					type.setNumeric((Boolean)value);
				}
				break;
			default: break;
			}

			// changed is false only for a rejected empty name.
			if (changed) {
				fireTableCellUpdated(row, column);
				if (enableAutoResize == true) {
					SwingMisc.autoResize(argumentsTable.getTable());
				}
				if (column == NAME || column == VALUE || column == MAGIC_STRING) {
					// only name, value or magic string changes are reported as request changes
					TransactionEditor.fireRequestDataChangedEvent(new RequestDataChangedEvent(
							argumentsTable, row, column == MAGIC_STRING));
				}
			}
		}
	}
}
