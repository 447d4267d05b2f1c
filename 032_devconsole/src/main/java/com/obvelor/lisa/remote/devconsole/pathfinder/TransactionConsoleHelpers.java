/*
 * Supplies the Swing renderers and sort state for the transaction tree and tree-table views. The
 * three row renderers each keep a selectedFrame from construction. They paint a frame equal to it
 * with the ROW_SEL background unless the row itself is selected, in which case the selection
 * colour wins. The row renderers cast each value to TransactionFrame and skip frame styling on
 * null. SortInfo holds the column and direction that the header renderer reads to place an
 * ascending or descending arrow.
 */
package com.obvelor.lisa.remote.devconsole.pathfinder;

import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.devconsole.ui.AgentBar;
import com.obvelor.lisa.remote.devconsole.ui.JTreeTable;
import com.obvelor.lisa.remote.devconsole.ui.TimeBar;
import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * TransactionConsole helpers.
 * 
 */
public class TransactionConsoleHelpers {
	/**
	 * Taken from a fresh JLabel when the class loads, so it reflects the look-and-feel in force at
	 * that moment.
	 */
	private static final Color DEFAULT_BG = new JLabel().getBackground();
	private static final Color ROW_SEL = new Color(200, 220, 255);
	private static final Icon VSE_ENABLED = AgentConsole.getIcon("vse_tiny.png");
    private static final Icon EXPANDED_ICON = AgentConsole.getIcon("expanded.png");
	private static final Icon ASCENDING_ICON = AgentConsole.getIcon("ascending.png");
	private static final Icon DESCENDING_ICON = AgentConsole.getIcon("descending.png");
	
	/**
	 * Sort info.
	 */
	public static class SortInfo {
		/**
		 * -1 matches no column index, so no header shows an arrow until a column is set.
		 */
		private int m_sortColumn = -1;
		private boolean m_ascending = true;
		public int getSortColumn() {
			return m_sortColumn;
		}
		public void setSortColumn(int sortColumn) {
			m_sortColumn = sortColumn;
		}
		public boolean isAscending() {
			return m_ascending;
		}
		public void setAscending(boolean ascending) {
			m_ascending = ascending;
		}
	}
	
	/**
	 * Transaction tree cell renderer.
	 */
	public static class TransactionTreeCellRenderer extends DefaultTreeCellRenderer {
		/**
		 * Used as the foreground for frames whose root is incomplete or which are truncated.
		 */
		private final Color s_incompleteColor = new Color(150, 140, 130);
		private Map<Integer, Integer> m_options;
		private TransactionFrame m_selectedFrame;
		public TransactionTreeCellRenderer(Map<Integer, Integer> options, TransactionFrame selectedFrame) {
			m_options = options;
			m_selectedFrame = selectedFrame;
		}
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			TransactionFrame frame = (TransactionFrame) value;
			if (frame != null) {
				setOpaque(true);
				// A selected row always uses the selection colours; the marked frame and the
				// incomplete colour apply only to unselected rows.
				if (sel) {
					setForeground(getTextSelectionColor());
					setBackground(getBackgroundSelectionColor());
				} else {
					if (frame.equals(m_selectedFrame)) {
						setBackground(ROW_SEL);
					} else {
						setBackground(getBackgroundNonSelectionColor());
					}
					setForeground(frame.getRoot().isIncomplete() || frame.isTruncated() ? s_incompleteColor : getTextNonSelectionColor());
				}
				// Later setIcon calls win: VSE playback beats category -1, which beats the
				// category icon. For example, a category -1 frame in VSE playback shows
				// VSE_ENABLED.
				setIcon(TransactionResources.getCategoryIcon(frame.getCategory()));
				if (frame.getCategory() == -1) {
					setIcon(EXPANDED_ICON);
				}
				if (frame.isVSEPlayback()) {
					setIcon(VSE_ENABLED);
				}
				// A positive value under option -10 shows getDisplay, otherwise toString. The map
				// must hold key -10, since unboxing a missing entry throws. The tooltip is always
				// toString.
				setText(m_options.get(-10) > 0 ? frame.getDisplay() : frame.toString());
				setToolTipText(frame.toString());
			}
			return this;
		}
	}
	
	/**
	 * Tree table cell renderer drawing agent and time bars.
	 */
	public static class GraphicalTransactionTreeCellRenderer extends JTreeTable.TreeTableTableCellRenderer {
		private TransactionFrame m_selectedFrame;
		public GraphicalTransactionTreeCellRenderer(TransactionFrame selectedFrame) {
			m_selectedFrame = selectedFrame;
		}
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// The renderer is reused across rows and columns, so an icon left over from an earlier
			// cell is cleared first.
			setIcon(null);
			TransactionFrame frame = (TransactionFrame) value;
			if (frame == null) return this;

			if (frame.equals(m_selectedFrame)) {
				setBackground(isSelected ? table.getSelectionBackground() : ROW_SEL);
			} else {
				setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			}

			// Columns 0 and 2 are drawn by a new AgentBar or TimeBar, sized to the column's
			// current width and given the same background; every other column returns this label.
			switch (column) {
			case 0: {
		    	int width = table.getColumnModel().getColumn(0).getWidth();
		    	Color bg = isSelected ? table.getSelectionBackground() : frame.equals(m_selectedFrame) ? ROW_SEL : table.getBackground();
	    		return new AgentBar(frame, width, bg);
			}
			case 2: {
		    	int width = table.getColumnModel().getColumn(2).getWidth();
		    	Color bg = isSelected ? table.getSelectionBackground() : frame.equals(m_selectedFrame) ? ROW_SEL : table.getBackground();
	    		return new TimeBar(frame, width, bg);
			}
			default:
				return this;
			}
		}
	}
	/**
	 * Transaction table cell renderer.
	 */
	public static class TransactionTableCellRenderer implements TableCellRenderer {
		private TransactionFrame m_selectedFrame;
		private JTree m_tree;
		public TransactionTableCellRenderer(JTree tree, TransactionFrame selectedFrame) {
			m_tree = tree;
			m_selectedFrame = selectedFrame;
		}
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
			TransactionFrame frame = (TransactionFrame) value;
			if (frame != null && frame.equals(m_selectedFrame)) {
				m_tree.setBackground(isSelected ? table.getSelectionBackground() : ROW_SEL);
			} else {
				m_tree.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			}
			if (frame != null) m_tree.setToolTipText(frame.toString());
			return m_tree;
		}
	}
	
	/**
	 * Header renderer for path tables, showing the sort direction.
	 */
	public static class TransactionTreeHeaderRenderer extends DefaultTableCellRenderer {
		/**
		 * Built once per renderer from the main console's font name at size 10, so
		 * AgentConsole.getInstance must already return a console.
		 */
		private Font m_bold = new Font(AgentConsole.getInstance().getFont().getName(), Font.BOLD, 10);
		private SortInfo m_sortInfo;
		public TransactionTreeHeaderRenderer(SortInfo sortInfo) {
			m_sortInfo = sortInfo;
		}
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Applet mode draws headers white, borderless and bold; otherwise they get the label
			// default background and an etched border.
			if (AgentConsole.isApplet()) {
				setBackground(Color.white);
				setBorder(null);
				setFont(m_bold);
			} else {
				setBackground(DEFAULT_BG);
				setBorder(BorderFactory.createEtchedBorder());
			}
			// LEADING places the text before the icon, so the sort arrow trails the column name.
			setHorizontalTextPosition(SwingConstants.LEADING);
			if (column == m_sortInfo.getSortColumn()) {
				setIcon(m_sortInfo.isAscending() ? ASCENDING_ICON : DESCENDING_ICON);
			} else {
				setIcon(null);
			}
			return this;
		}
	}
}
