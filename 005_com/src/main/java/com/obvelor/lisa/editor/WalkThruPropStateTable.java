package com.obvelor.lisa.editor;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The properties of a step of an interactive run: each property with its value after the step and
 * before it; properties the step set or changed are shown in bold.
 */
public class WalkThruPropStateTable extends JTable {

	private static final long serialVersionUID = 1L;

	private final StateModel model = new StateModel();

	public WalkThruPropStateTable(WalkThruPanel owner) {
		setModel(model);
		setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				int r = convertRowIndexToModel(row);
				c.setFont(c.getFont().deriveFont(model.isChanged(r) ? Font.BOLD : Font.PLAIN));
				return c;
			}
		});
	}

	/**
	 * Shows the properties after and before a step (none for nulls).
	 *
	 * @param onlyChanged whether only the properties the step set or changed are shown
	 */
	public void refresh(Map<String, Object> postState, Map<String, Object> initState, boolean onlyChanged) {
		model.set(postState, initState, onlyChanged);
	}

	/** The rows shown: each the property's name, its value after and its value before the step. */
	public List<String[]> getOurData() {
		List<String[]> result = new ArrayList<String[]>();
		for (int i = 0; i < model.getRowCount(); i++) {
			result.add(new String[] { str(model.getValueAt(i, 0)), str(model.getValueAt(i, 1)), str(model.getValueAt(i, 2)) });
		}
		return result;
	}

	private static String str(Object o) {
		return o == null ? "" : o.toString();
	}

	private static class StateModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		private final List<String> keys = new ArrayList<String>();
		private final List<Object> after = new ArrayList<Object>();
		private final List<Object> before = new ArrayList<Object>();

		void set(Map<String, Object> postState, Map<String, Object> initState, boolean onlyChanged) {
			keys.clear();
			after.clear();
			before.clear();
			Map<String, Object> post = postState == null ? new TreeMap<String, Object>() : new TreeMap<String, Object>(postState);
			Map<String, Object> init = initState == null ? new TreeMap<String, Object>() : new TreeMap<String, Object>(initState);
			TreeMap<String, Object> all = new TreeMap<String, Object>(init);
			all.putAll(post);
			for (String k : all.keySet()) {
				Object a = post.get(k);
				Object b = init.get(k);
				if (onlyChanged && Objects.equals(str(a), str(b))) {
					continue;
				}
				keys.add(k);
				after.add(a);
				before.add(b);
			}
			fireTableDataChanged();
		}

		boolean isChanged(int row) {
			return row >= 0 && row < keys.size() && !Objects.equals(str(after.get(row)), str(before.get(row)));
		}

		public int getRowCount() {
			return keys.size();
		}

		public int getColumnCount() {
			return 3;
		}

		@Override
		public String getColumnName(int column) {
			return column == 0 ? com.obvelor.lisa.core.ModuleLegacy.resources.get("itr.state.col.key")
					: column == 1 ? com.obvelor.lisa.core.ModuleLegacy.resources.get("itr.state.col.value")
							: com.obvelor.lisa.core.ModuleLegacy.resources.get("itr.state.col.before");
		}

		public Object getValueAt(int row, int column) {
			return column == 0 ? keys.get(row) : column == 1 ? after.get(row) : before.get(row);
		}
	}
}
