/*
 * Edits the column metadata of a DataSet in a modal dialog: each table row is one ResultSetColumn
 * and each table column is one metadata property. MDModel holds the working list of columns and
 * serves as both the table model and the button handler of the branded table. When rows are added,
 * deleted or moved, the list is written back to the dataset through updateCMD, and every row of
 * the shared JDBCRSEditor.Model is reshaped so its data columns stay aligned with the metadata
 * rows. Type and nullability edits also rewrite the CellValue entries of the matching data column.
 * The close button requires a result set class name and stores it on the dataset before disposing.
 */
package com.obvelor.lisa.agent.payload;

import com.obvelor.lisa.agent.pfcorebridge.ModulePFCoreBridge;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.remote.transactions.trackers.DataSet;
import com.obvelor.lisa.remote.transactions.trackers.ResultSetColumn;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.components.BandedTable;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

final class CMDEditorDialog extends JDialog
{
	/**
	 * Four pixels of left padding, added to the rendered cells of every column except the first.
	 */
	private static final Border SPACER = BorderFactory.createEmptyBorder(0, 4, 0, 0);
	/**
	 * One entry for each public int field of java.sql.Types, in reflection order. It supplies the
	 * type combo's choices and is used to map a stored int code back to a named entry.
	 */
	private static final SQLType[] SQL_TYPES;
	
	private DataSet dataSet;
	private JDBCRSEditor.Model model;
	private MDModel mdModel;
	private BandedTable table;
	private JTextField rsClassName;
	
	static {
		Field[] constants = Types.class.getFields();
		List<SQLType> work = new ArrayList<SQLType>(constants.length);
		for (Field field: constants) {
			// getFields returns only public members, and the int test keeps only the type code
			// constants.
			if (int.class.equals(field.getType()) && Modifier.isPublic(field.getModifiers())) {
				work.add(new SQLType(field));
			}
		}
		SQL_TYPES = new SQLType[work.size()];
		work.toArray(SQL_TYPES);
	}
	
	/**
	 * The dialog is built as modal with the main frame as its owner, so the caller only needs the
	 * data and the model.
	 */
	static void showDialog(DataSet dataSet, JDBCRSEditor.Model model)
	{
		CMDEditorDialog dialog = new CMDEditorDialog(dataSet, model);
		SwingMisc.showDialogBox(dialog);
	}

	/**
	 * A JTable registers itself as a listener of its model, so scanning the listeners finds every
	 * table showing the data model without holding a reference to it.
	 */
	private static void autoResizeTable(AbstractTableModel model)
	{
		TableModelListener[] listeners = model.getTableModelListeners();
		for (TableModelListener listener : listeners) {
			if (listener instanceof JTable) {
				SwingMisc.autoResize((JTable) listener);
			}
		}
	}
	
	
	private CMDEditorDialog(DataSet dataSet, JDBCRSEditor.Model model) 
	{
		super(LisaFrame.getInstance(), 
				ModulePFCoreBridge.resources.get("agent.editor.CMDEditorDialog.title"), true);
		this.dataSet = dataSet;
		this.model = model;
		mdModel = new MDModel(dataSet);
		// Renderers are prepared per cell, so the spacer is added each time a cell is drawn rather
		// than stored on the renderer.
		table = new BandedTable(mdModel) {
			public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
				Component component = super.prepareRenderer(renderer, row, column);
				if (component instanceof JComponent && column > 0) {
					JComponent jc = (JComponent) component;
					// With no existing border the spacer is set alone; otherwise it is wrapped in
					// a compound border so the original border is kept.
					if (jc.getBorder() == null) {
						jc.setBorder(SPACER);
					} else {
						jc.setBorder(BorderFactory.createCompoundBorder(jc.getBorder(), SPACER));
					}
				}
				return component;
			}
		};
		rsClassName = new JTextField(dataSet.getRsClass(), 16);
		
		JComponent content = (JComponent) getContentPane();
		
		// mdModel is passed twice: as the table data and as the handler that the add, delete and
		// move buttons call back into.
		BrandedTable brandedTable = new BrandedTable(mdModel, mdModel, false, null);
		JButton close = new JButton(ModulePFCoreBridge.resources.get("agent.editor.CMDEditorDialog.close"));
		
		JComboBox<SQLType> typeCombo = new JComboBox<SQLType>(SQL_TYPES);
		DefaultCellEditor typeEditor = new DefaultCellEditor(typeCombo);
		JComboBox<Nullable> nullableCombo = new JComboBox<Nullable>(Nullable.values());
		DefaultCellEditor nullableEditor = new DefaultCellEditor(nullableCombo);
		// Editors are chosen by column class: COLUMN_TYPES marks only the type column as SQLType
		// and only the nullable column as Nullable, so each combo applies to exactly one column.
		table.setDefaultEditor(SQLType.class, typeEditor);
		table.setDefaultEditor(Nullable.class, nullableEditor);
		// Auto-resize is turned off so the widths set by SwingMisc.autoResize are kept and the
		// table scrolls horizontally instead of squeezing its columns.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		brandedTable.setTable(table);
		brandedTable.render(true);
		brandedTable.getButtonPanel().removeFind();
		
		content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		content.setLayout(new ExpressionLayout());
		
		// The returned fragment places the table below the last instruction label, or adds no
		// vertical constraint when there are no instructions.
		String topConstraint = addInstructions(content);
		
		// The width is read after the instruction labels are added, so the viewport is as wide as
		// the widest instruction line; the height is twelve rows.
		int prefWidth = content.getPreferredSize().width;
		int prefHeight = table.getRowHeight() * 12;
		table.setPreferredScrollableViewportSize(new Dimension(prefWidth, prefHeight));
		
		// The layout is chained bottom-up: the close button sits at the parent's bottom, the class
		// name label sits 6 pixels above it, and the table's bottom ends 4 pixels above that
		// label.
		content.add(brandedTable, "name = 'bt'"						+ topConstraint	+ "; place: rx = parent.rx; by = rscnL.y - 4");

		content.add(new LisaLabel(ModulePFCoreBridge.resources.get("agent.editor.CMDEditorDialog.rs.class.name")), 
				"name = 'rscnL'; h = max(h, rscn.h); size: y = bt.by + 4; place: y = close.y - h - 6");
		// The text field shares the label's y and height and stretches to the parent's right edge.
		content.add(rsClassName, 	 						   "name = 'rscn'; x = rscnL.rx + 4; y = rscnL.y; h = rscnL.h; place: rx = parent.rx");

		content.add(close,			 						   "name = 'close'; size: y = rscn.by + 6; place: x = (parent.w - w) / 2; y = parent.by - h");
		
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		ITKODialog.assignEnterEscButtons(content, null, close);		
		SwingMisc.autoResize(table);
		
		// A blank or whitespace-only name shows an error and leaves the dialog open. Closing the
		// window directly disposes it without running this check and without storing the text.
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event)
			{
				String text = rsClassName.getText().trim();
				if (StrUtil.isEmpty(text)) {
					LisaGuiPanel.errorMsg(LisaFrame.getInstance(), 
						ModulePFCoreBridge.resources.get("agent.editor.CMDEditorDialog.title"), 
						ModulePFCoreBridge.resources.get("agent.editor.CMDEditorDialog.rs.class.name.missing"));
				} else {
					CMDEditorDialog.this.dataSet.setRsClass(text);
					CMDEditorDialog.this.dispose();
				}
			}
		});		
		
	}


	/**
	 * Adds one JLabel for each resource string under the info prefix, named l0, l1 and so on, each
	 * placed 1 pixel below the one before. For two strings, l0 gets no y constraint, l1 gets "; y
	 * = l0.by + 1", and the method returns "; y = l1.by + 1".
	 */
	private String addInstructions(JComponent content)
	{
		String[] info = ModulePFCoreBridge.resources.getAll("agent.editor.CMDEditorDialog.info.");
		String topConstraint = "";
		if (info != null && info.length > 0) {
			for (int loop = 0; loop < info.length; loop++) {
				JLabel label = new JLabel(info[loop]);
				String name = "l" + loop;
				content.add(label, 			"name = '" + name + "'" 	+ topConstraint + "; place: rx = parent.rx"	);
				topConstraint = "; y = " + name + ".by + 1";
			}
		}
		return topConstraint;
	}

	/**
	 * retypeColumn and noNullsColumn read the dataset's column array by index, so each structural
	 * change first copies the working list into a new array on the dataset.
	 */
	private void updateCMD()
	{
		ResultSetColumn[] cmd = new ResultSetColumn[mdModel.data.size()];
		mdModel.data.toArray(cmd);
		dataSet.setColumns(cmd);
	}
	
	/**
	 * Inserts an empty cell at the given index in every data row. For example, with row [a, b] and
	 * index 1, a is copied first, then b shifts to slot 2, giving [a, new, b]. At index 0 the
	 * first copy is skipped, and when appending at index 2 the second copy is skipped.
	 */
	private void addColumn(int index)
	{
		updateCMD();
		
		List<Object[]> rows = model.getRows();
		for (int loop = 0; loop < rows.size(); loop++) {
			Object[] current = rows.get(loop);
			Object[] replacement = new Object[current.length + 1];
			if (index > 0) {
				System.arraycopy(current, 0, replacement, 0, index);
			}
			if (index < replacement.length - 1) {
				System.arraycopy(current, index, replacement, index + 1, current.length - index);					
			}
			// Each row gets its own CellValue instance, so a later edit to one cell does not
			// change the others.
			replacement[index] = new CellValue("null", null);
			rows.set(loop, replacement);
		}
		// The number of columns has changed, so a full structure event is needed rather than a
		// cell update.
		model.fireTableStructureChanged();
		autoResizeTable(model);
	}
	
	/**
	 * Removes the cell at the given index from every data row. For example, [a, b, c] with index 1
	 * copies a, then shifts c into slot 1, giving [a, c]. When the last index is removed, only the
	 * first copy runs.
	 */
	private void deleteColumn(int index)
	{
		updateCMD();
		
		List<Object[]> rows = model.getRows();
		for (int loop = 0; loop < rows.size(); loop++) {
			Object[] current = rows.get(loop);
			Object[] replacement = new Object[current.length - 1];
			if (index > 0) {
				System.arraycopy(current, 0, replacement, 0, index);
			}
			if (index < replacement.length) {
				System.arraycopy(current, index + 1, replacement, index, replacement.length - index);					
			}
			rows.set(loop, replacement);
		}
		model.fireTableStructureChanged();
		autoResizeTable(model);
	}
	
	/**
	 * Swaps the two cells in place inside each row array, so no new arrays are created; both
	 * indices must be valid for every row.
	 */
	private void swapColumns(int min, int max)
	{
		updateCMD();

		for (Object[] row : model.getRows()) {
			Object object = row[min];
			row[min] = row[max];
			row[max] = object;
		}

		model.fireTableStructureChanged();
		autoResizeTable(model);
	}
	
	/**
	 * Applies the metadata column's normalized class name to every non-null cell of that data
	 * column; cells holding null keep their type. The class name is read from the dataset's array,
	 * not from the working list.
	 */
	private void retypeColumn(int index)
	{
		String type = JDBCRSEditor.fixType(dataSet.getColumns()[index].getClassName());
		for (Object[] row : model.getRows()) {
			CellValue value = (CellValue) row[index];
			if (value.getValue() != null) {
				value.setType(type);
			}
		}
	}
	
	/**
	 * Fills every null cell in the data column with a placeholder of the fixed type, numbered from
	 * 1. For example, index 2 gives "value-3".
	 */
	private void noNullsColumn(int index)
	{
		String type = JDBCRSEditor.fixType(dataSet.getColumns()[index].getClassName());
		String text = "value-" + (index + 1);
		for (Object[] row : model.getRows()) {
			CellValue value = (CellValue) row[index];
			if (value.getValue() == null) {
				value.setType(type);
				value.setValue(text);
			}
		}
	}
	
	/**
	 * Pairs a localized label with the matching ResultSetMetaData nullability constant; toString
	 * supplies the text shown in the combo.
	 */
	private enum Nullable 
	{
		YES(ModulePFCoreBridge.resources.get("agent.editor.CMDEditorDialog.nullable.yes"), ResultSetMetaData.columnNullable),
		NO(ModulePFCoreBridge.resources.get("agent.editor.CMDEditorDialog.nullable.no"), ResultSetMetaData.columnNoNulls),
		UNKNOWN(ModulePFCoreBridge.resources.get("agent.editor.CMDEditorDialog.nullable.unknown"), ResultSetMetaData.columnNullableUnknown);

		private String text;
		private int type;
		
		Nullable(String text, int type)
		{
			this.text = text;
			this.type = type;
		}
		
		int getType()
		{
			return type;
		}
		
		public String toString()
		{
			return text;
		}
		
	}
	
	/**
	 * Holds the name and value of one Types constant; if the value cannot be read, type stays 0.
	 */
	private static final class SQLType 
	{
		private String name;
		private int type;
		
		SQLType(Field field)
		{
			this.name = field.getName();
			try {
				// The field is static, so no instance is passed.
				this.type = field.getInt(null);
			} catch (IllegalAccessException iae) {
				// ignore
			}
		}
		
		int getType()
		{
			return type;
		}
		
		public String toString()
		{
			return name;
		}
		
	}
	
	/**
	 * Column headers, one for each metadata property. The order must match COLUMN_TYPES and the
	 * index constants below.
	 */
	private static final String[] COLUMN_NAMES = { 
		ModulePFCoreBridge.resources.get("agent.editor.CMDEditorDialog.name"),
		ModulePFCoreBridge.resources.get("agent.editor.CMDEditorDialog.label"),
		ModulePFCoreBridge.resources.get("agent.editor.CMDEditorDialog.type"),
		ModulePFCoreBridge.resources.get("agent.editor.CMDEditorDialog.display.size"),
		ModulePFCoreBridge.resources.get("agent.editor.CMDEditorDialog.precision"),
		ModulePFCoreBridge.resources.get("agent.editor.CMDEditorDialog.scale"),
		ModulePFCoreBridge.resources.get("agent.editor.CMDEditorDialog.signed"),
		ModulePFCoreBridge.resources.get("agent.editor.CMDEditorDialog.class.name"),
		ModulePFCoreBridge.resources.get("agent.editor.CMDEditorDialog.nullable"),
		ModulePFCoreBridge.resources.get("agent.editor.CMDEditorDialog.auto.increment"),
		ModulePFCoreBridge.resources.get("agent.editor.CMDEditorDialog.case.sensitive"),
		ModulePFCoreBridge.resources.get("agent.editor.CMDEditorDialog.currency"),
		ModulePFCoreBridge.resources.get("agent.editor.CMDEditorDialog.searchable"),
		ModulePFCoreBridge.resources.get("agent.editor.CMDEditorDialog.read.only"),
		ModulePFCoreBridge.resources.get("agent.editor.CMDEditorDialog.writable"),
		ModulePFCoreBridge.resources.get("agent.editor.CMDEditorDialog.def.writable"),
		ModulePFCoreBridge.resources.get("agent.editor.CMDEditorDialog.catalog"),
		ModulePFCoreBridge.resources.get("agent.editor.CMDEditorDialog.schema"),
		ModulePFCoreBridge.resources.get("agent.editor.CMDEditorDialog.table")
	};
	/**
	 * Column classes. JTable uses them to pick renderers and editors: check boxes for Boolean,
	 * numeric editing for Integer, and the combos registered in the constructor for SQLType and
	 * Nullable.
	 */
	private static final Class<?>[] COLUMN_TYPES = { 
		String.class,		
		String.class,		
		SQLType.class,		
			Integer.class,		
			Integer.class,				
			Integer.class,				
			Boolean.class,			
		String.class,		
		Nullable.class,			
			Boolean.class,				
			Boolean.class,	
			Boolean.class,				
			Boolean.class,			
			Boolean.class,				
			Boolean.class,				
			Boolean.class,				
		String.class, 
		String.class, 	
		String.class
	};
	
	

	/**
	 * Indexes into COLUMN_NAMES and COLUMN_TYPES, used by getValueAt and setValueAt.
	 */
	private static final int NAME            =  0;
	private static final int LABEL           =  1;
	private static final int TYPE            =  2;
	private static final int DISPLAY_SIZE    =  3;
	private static final int PRECISION       =  4;
	private static final int SCALE           =  5;
	private static final int SIGNED          =  6;
	private static final int CLASS_NAME      =  7;
	private static final int NULLABLE        =  8;
	private static final int AUTO_INCREMENT  =  9;
	private static final int CASE_SENSITIVE  = 10;
	private static final int CURRENCY        = 11;
	private static final int SEARCHABLE      = 12;
	private static final int READ_ONLY       = 13;
	private static final int WRITABLE        = 14;
	private static final int DEFINITELY_WRITABLE = 15;
	private static final int CATALOG     	 = 16;
	private static final int SCHEMA     	 = 17;
	private static final int TABLE     		 = 18;
	
	/**
	 * Row i of this model describes column i of the data model, and every add, delete and move
	 * keeps that pairing.
	 */
	private final class MDModel extends AbstractTableModel implements BrandedTableHandler 
	{
		private List<ResultSetColumn> data;

		MDModel(DataSet dataSet)
		{
			ResultSetColumn[] columns = dataSet.getColumns();
			// The array is copied into an ArrayList because a list from Arrays.asList has a fixed
			// size and would reject add and remove.
			data = (columns == null) ? new ArrayList<ResultSetColumn>() : new ArrayList<ResultSetColumn>(Arrays.asList(columns));
		}
		
		/**
		 * Appends a column named from the new count, so with three existing rows it is named
		 * column_4. The data column is then inserted at the same index.
		 */
		public void addRow(JTable table)
		{
			int index = data.size();
			String name = "column_" + (index + 1);
			data.add(new ResultSetColumn(name));
			// The new entry is added to the list before this call, so updateCMD writes it to the
			// dataset too.
			addColumn(index);
			fireTableRowsInserted(index, index);
			table.setRowSelectionInterval(index, index);
			SwingMisc.autoResize(table);
		}

		public void dblClick(JTable table, int row, int column)
		{
		}

		/**
		 * Walks the selection from last to first so that removing a higher index does not shift
		 * the lower ones still waiting. For example, with rows 1 and 3 selected, row 3 goes first
		 * and row 1 keeps its position.
		 */
		public void delRow(JTable table) 
		{
			int[] selected = table.getSelectedRows();
			if (selected != null && selected.length > 0) {
				for (int loop = selected.length - 1; loop >= 0; loop--) {
					data.remove(selected[loop]);
					deleteColumn(selected[loop]);
					fireTableRowsDeleted(selected[loop], selected[loop]);
				}
				SwingMisc.autoResize(table);
			}
		}

		public void moveRowUp(JTable table)
		{
			moveRow(table, -1);
		}

		public void moveRowDown(JTable table)
		{
			moveRow(table, 1);
		}

		/**
		 * Swaps the selected row with its neighbour, delta -1 for up and 1 for down, in both
		 * models, and moves the selection along with it.
		 */
		private void moveRow(JTable table, int delta)
		{
			int current = table.getSelectedRow();
			if (current >= 0) {
				int next = current + delta;
				int min = Math.min(current, next);
				int max = Math.max(current, next);
				
				// Swap in model
				Collections.swap(data, min, max);
				// Swap in table model
				swapColumns(min, max);
				
				// Both rows changed content, so the update covers the whole min..max range.
				fireTableRowsUpdated(min, max);
				table.setRowSelectionInterval(next, next);
			}
		}
		
		// table model
		public int getRowCount()
		{
			return data.size();
		}

		/**
		 * The column count is fixed at the number of metadata properties.
		 */
		public int getColumnCount()
		{
			return COLUMN_NAMES.length;
		}

		public Class<?> getColumnClass(int column)
		{
			return COLUMN_TYPES[column];
		}

		public String getColumnName(int column)
		{
			return COLUMN_NAMES[column];
		}

		public Object getValueAt(int row, int column)
		{
			ResultSetColumn cmd = data.get(row);
			switch (column) {
				case NAME:              return cmd.getName();
				case LABEL:             return cmd.getLabel();
				case TYPE: 			    return getType(cmd);
				case DISPLAY_SIZE:      return cmd.getDisplaySize();
				case PRECISION:         return cmd.getPrecision();
				case SCALE: 			return cmd.getScale();
				case SIGNED: 			return cmd.isSigned();
				case CLASS_NAME: 		return cmd.getClassName();
				case NULLABLE: 			return getNullable(cmd);
				case AUTO_INCREMENT:    return cmd.isAutoIncrement();
				case CASE_SENSITIVE: 	return cmd.isCaseSensitive();
				case CURRENCY: 			return cmd.isCurrency();
				case SEARCHABLE:    	return cmd.isSearchable();
				case READ_ONLY: 		return cmd.isReadOnly();
				case WRITABLE: 			return cmd.isWritable();
				case DEFINITELY_WRITABLE: return cmd.isDefinitelyWritable();
				case CATALOG:			return cmd.getCatalog();
				case SCHEMA:			return cmd.getSchema();
				case TABLE:				return cmd.getTable();
		default: return null;
			}
		}
		
		/**
		 * Linear search over SQL_TYPES; a code that matches no Types constant returns null.
		 */
		private SQLType getType(ResultSetColumn cmd) 
		{
			int code = cmd.getType();
			for (SQLType type : SQL_TYPES) {
				if (code == type.getType()) {
					return type;
				}
			}
			return null;
		}

		/**
		 * A code that matches none of the three constants is shown as NO.
		 */
		private Nullable getNullable(ResultSetColumn cmd)
		{
			int code = cmd.getNullable();
			for (Nullable nullable : Nullable.values()) {
				if (code == nullable.getType()) {
					return nullable;
				}
			}
			return Nullable.NO;
		}
		
		public boolean isCellEditable(int row, int column)
		{
			return true;
		}
		
		/**
		 * message stays null on success; a non-empty message is shown as an error and the cell is
		 * not refreshed, while the empty string from the default case is dropped silently. cascade
		 * marks edits that also need the data table's structure refreshed.
		 */
		public void setValueAt(Object value, int row, int column)
		{
			ResultSetColumn cmd = data.get(row);
			String message = null;
			boolean cascade = false;
			switch (column) {
				case NAME:              message = setName(cmd, row, clean(value));
										cascade = true;
				                        break;
					                    
				case LABEL:             cmd.setLabel(clean(value));
										cascade = true;
										break;
					
				case TYPE: 			    message = setType(cmd, row, (SQLType) value);
										cascade = true;
										break;
					                   
				// The Integer column class means the editor delivers a Number here.
				case DISPLAY_SIZE:      cmd.setDisplaySize(((Number) value).intValue());
				                        break;
					                    
				case PRECISION:         cmd.setPrecision(((Number) value).intValue());
				                        break;
					
				case SCALE: 			cmd.setScale(((Number) value).intValue());
				                        break;
					
				case SIGNED: 			cmd.setSigned((Boolean) value);
				                        break;
					
				case CLASS_NAME: 		message = setClassName(cmd, clean(value));
				                        break;
					
				// Only switching to NO cascades, because that is the only choice that rewrites
				// cells in noNullsColumn.
				case NULLABLE: 			cmd.setNullable(((Nullable) value).getType());
										if (cmd.getNullable() == ResultSetMetaData.columnNoNulls) {
											noNullsColumn(row);
											cascade = true;
										}
				                        break;
					
				case AUTO_INCREMENT:    cmd.setAutoIncrement((Boolean) value);
				                        break;
					
				case CASE_SENSITIVE: 	cmd.setCaseSensitive((Boolean) value);
				                        break;
					
				case CURRENCY: 			cmd.setCurrency((Boolean) value);
				                        break;
					
				case SEARCHABLE:    	cmd.setSearchable((Boolean) value);
				                        break;
					
				case READ_ONLY: 		cmd.setReadOnly((Boolean) value);
				                        break;
					
				case WRITABLE: 			cmd.setWritable((Boolean) value);
				                        break;
					
				case DEFINITELY_WRITABLE: cmd.setDefinitelyWritable((Boolean) value);
				                        break;
					                    
				case CATALOG:			cmd.setCatalog(clean(value));
                        				break;
				case SCHEMA:			cmd.setSchema(clean(value));
                        				break;
				case TABLE:				cmd.setTable(clean(value));
                        				break;
					                    
				default:                message = "";
			}
			if (message == null) {
				this.fireTableCellUpdated(row, column);
				SwingMisc.autoResize(table);
				if (cascade) {
					model.fireTableStructureChanged();
					autoResizeTable(model);
				}
			} else if(message.length() > 0) {
				LisaGuiPanel.errorMsg(LisaFrame.getInstance(), 
					ModulePFCoreBridge.resources.get("agent.editor.CMDEditorDialog.title"), message);			}
		}

		/**
		 * Trims the value and turns a blank string into null, so whitespace-only names and class
		 * names count as missing.
		 */
		private String clean(Object value)
		{
			String text = (String) value;
			if (text != null) {
				text = text.trim();
				if (text.length() == 0) {
					text = null;
				}
			
			}
			return text; 
		}
		
		/**
		 * Rejects a missing name and a name already used by another row. The edited row is
		 * skipped, so entering its current name again succeeds.
		 */
		private String setName(ResultSetColumn cmd, int row, String name)
		{
			if (name == null) {
				return ModulePFCoreBridge.resources.get("agent.editor.CMDEditorDialog.no.name");
			} else {
				for (int r = 0; r < data.size(); r++) {
					if (r != row && name.equals(data.get(r).getName())) {
						return ModulePFCoreBridge.resources.get("agent.editor.CMDEditorDialog.dupe.name");
					}
				}
				cmd.setName(name);
			}
			return null;
		}
		
		/**
		 * A null selection changes nothing but still reports success. Otherwise both the code and
		 * the constant name are stored, and the existing non-null cells are given the column's
		 * class type.
		 */
		private String setType(ResultSetColumn cmd, int row, SQLType type)
		{
			if (type != null) {
				cmd.setType(type.getType());
				cmd.setTypeName(type.toString());
				retypeColumn(row);
			}
			return null;
		}
		
		/**
		 * A blank class name is rejected with an error, and the old value is kept.
		 */
		private String setClassName(ResultSetColumn cmd, String className)
		{
			if (className == null) {
				return ModulePFCoreBridge.resources.get("agent.editor.CMDEditorDialog.no.class.name");
			}
			cmd.setClassName(className);
			return null;
		}
		
	}
	
}
