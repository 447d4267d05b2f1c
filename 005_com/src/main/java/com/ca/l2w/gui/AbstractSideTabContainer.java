package com.ca.l2w.gui;

import com.ca.l2w.LAFUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

/**
 * Helper class to used displays a JTable that is used as a tab container.
 * Selecting the items in the table causes a component to be displayed.
 *
 * @param <S> the type that implements the SideTab interface.
 */
public abstract class AbstractSideTabContainer<S extends AbstractSideTabContainer.SideTab> {
    /**
     * Upper bound on rows that may be dropped when a new tab is added; rows whose entry is marked
     * keep are counted separately through keepDisplays and never trimmed.
     */
    private static final int maxSteps = 100;
    private JPanel panel;
    private JPanel contentPanel;
    private JTable table;
    private DefaultTableModel tableModel;
    private JScrollPane tableScroll;
    private boolean atBottom;
    private SideTabEntry<S> visibleEntry;
    private Component visibleContent;
    /**
     * Number of rows whose entry has keep set; it raises the trim threshold so kept rows do not
     * use up the maxSteps budget.
     */
    private int keepDisplays;

    /**
     * Override this to return if we should always auto switch the display
     * of a new entry.
     *
     * @return true if we automatically switch the display to the latest.
     */
    protected boolean isAutoSwitchTabs() {
        return false;
    }

    /**
     * Builds the table and content panel and places them into panel. clear() calls this again
     * after panel.removeAll(), so every field except panel is rebuilt from scratch.
     */
    protected void init() {
        tableModel = new DefaultTableModel(0, 1) {

            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }

        };

        atBottom = true;
        keepDisplays = 0;
        table = new JTable(tableModel, null, new DefaultListSelectionModel());
        table.setBorder(null);
        table.setPreferredScrollableViewportSize(new Dimension(100, 100));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0, 0));
        table.setTableHeader(null);
        table.setBorder(BorderFactory.createEmptyBorder());
        TableColumnModel tcm = table.getColumnModel();
        tcm.getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                           boolean hasFocus, int row, int column) {
                // hasFocus is passed as false so that no focus border is drawn around a cell.
                JLabel lbl = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
                @SuppressWarnings("unchecked")
                SideTabEntry<S> entry = (SideTabEntry<S>) value;
                if (entry != null && entry.getSideTab() != null) lbl.setIcon(entry.getSideTab().getIcon());
                else lbl.setIcon(null);
                return lbl;
            }
        });

        Color unselectedColor = table.getBackground();
        Color selectedColor = unselectedColor.brighter();
        table.setSelectionBackground(selectedColor);
        // Swaps the content panel to the selected entry. atBottom records whether the last row is
        // selected, and addSideTab uses it to decide whether to follow new rows.
        table.getSelectionModel().addListSelectionListener(e -> {
            // Skips the intermediate events that fire while a selection is still changing.
            if (e.getValueIsAdjusting()) return;
            int selectedRow = table.getSelectedRow();
            atBottom = selectedRow == tableModel.getRowCount() - 1;
            @SuppressWarnings("unchecked")
            SideTabEntry<S> entry = selectedRow < 0 ? null : (SideTabEntry<S>) tableModel.getValueAt(selectedRow, 0);
            // The old content is removed before the new content is added, because
            // BorderLayout.CENTER holds only one component.
            if (visibleContent != null) {
                contentPanel.remove(visibleContent);
                visibleContent.setVisible(false);
            }

            if (visibleEntry != null && visibleEntry.getSideTab() != null)
                visibleEntry.getSideTab().setVisible(false);

            visibleEntry = entry;
            visibleContent = entry != null ? entry.getContent() : null;
            if (visibleContent != null) {
                visibleContent.setVisible(true);
                contentPanel.add(visibleContent, BorderLayout.CENTER);
            }

            if (visibleEntry != null && visibleEntry.getSideTab() != null)
                visibleEntry.getSideTab().setVisible(true);

            Component content = visibleContent;
            if (content != null) {
                content.revalidate();
                content.repaint();
                contentPanel.revalidate();
                contentPanel.repaint();
            }
        });

        tableScroll = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        tableScroll.getVerticalScrollBar().setLocation(0, 0);
        tableScroll.setBorder(BorderFactory.createEmptyBorder());
        // Right-to-left orientation moves the vertical scrollbar to the left side of the table.
        tableScroll.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        contentPanel = new JPanel(new BorderLayout());
        contentPanel.setBackground(selectedColor);
        contentPanel.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, LAFUtil.getSeparatorColor()));
        // panel already exists when init is reached from getComponent() or clear(), so it is
        // reused here and not replaced.
        if (panel == null) panel = new JPanel(new BorderLayout());
        panel.add(tableScroll, BorderLayout.WEST);
        panel.add(contentPanel, BorderLayout.CENTER);
        panel.setBorder(BorderFactory.createEmptyBorder());
    }

    /**
     * Calls setVisible on the displayed component and the SideTab if it
     * exists.
     *
     * @param visible true if visible.
     */
    public void setVisible(boolean visible) {
        if (visibleEntry != null && visibleEntry.getSideTab() != null) visibleEntry.getSideTab().setVisible(visible);
        if (visibleContent != null) visibleContent.setVisible(visible);
    }

    /**
     * Gets the main component to display this tab container.
     *
     * @return the Component to display.
     */
    public Component getComponent() {
        // The UI is built lazily on the first call; table-dependent methods need this call to have
        // happened first.
        if (panel == null) {
            panel = new JPanel(new BorderLayout());
            init();
        }

        return panel;
    }

    /**
     * Removes all tabs.
     */
    public void clear() {
        if (panel != null) {
            panel.removeAll();
            init();
            panel.revalidate();
            panel.repaint();
        }
    }

    /**
     * Gets all SideTabs displayed by this container.
     *
     * @return collection of SideTabs.
     */
    protected List<S> getSideTabs() {
        if (tableModel == null) return Collections.emptyList();
        List<S> list = new ArrayList<>(tableModel.getRowCount());

        for (int i = 0; i < tableModel.getRowCount(); i++) {
            @SuppressWarnings("unchecked")
            SideTabEntry<S> entry = (SideTabEntry<S>) tableModel.getValueAt(i, 0);
            list.add(entry.getSideTab());
        }

        return list;
    }

    /**
     * Adds a new tab by showing the given content when
     * selected.
     *
     * @param name      the name of the tab.
     * @param component the component to show when the tab is selected.
     * @return the entry for this tab.
     */
    protected SideTabEntry<S> addSideTab(String name, Component component) {
        return addSideTab(new SideTabEntry<>(name, true, component));
    }

    /**
     * Adds a new SideTab.
     *
     * @param sideTab the side tab to add.
     * @return the entry for this tab.
     */
    protected SideTabEntry<S> addSideTab(S sideTab) {
        return addSideTab(new SideTabEntry<>(false, sideTab));
    }

    /**
     * Adds a new tab by showing the given content when
     * selected inserted at the given entry.
     *
     * @param index     the index to insert at.
     * @param name      the name of the tab.
     * @param component the component to show when the tab is selected.
     * @return the entry for this tab.
     */
    @SuppressWarnings("unused")
    protected SideTabEntry<S> insertSideTab(int index, String name, Component component) {
        return addSideTab(index, new SideTabEntry<>(name, true, component));
    }

    /**
     * Adds a new SideTab at the given index.
     *
     * @param index   the index to insert at.
     * @param sideTab the side tab to add.
     * @return the entry for this tab.
     */
    @SuppressWarnings("unused")
    protected SideTabEntry<S> insertSideTab(int index, S sideTab) {
        return addSideTab(index, new SideTabEntry<>(false, sideTab));
    }

    /**
     * Removes the given side tab.
     *
     * @param sideTab the side tab to remove.
     */
    @SuppressWarnings("unchecked")
    protected void removeSideTab(S sideTab) {
        // If the removed row is selected, the selection moves first, to the next row or, when the
        // last row is removed, to the one before it, so the listener swaps content before the row
        // disappears.
        int selectedRow = table.getSelectedRow();
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            SideTabEntry<S> entry = (SideTabEntry<S>) tableModel.getValueAt(i, 0);
            if (entry.sideTab != sideTab) continue;
            if (selectedRow == i)
                table.changeSelection(i == tableModel.getRowCount() - 1 ? tableModel.getRowCount() - 2 : i + 1, 0, false, false);

            tableModel.removeRow(i);
            if (entry.keep) keepDisplays--;
            // Rows after the removed one shift up by one, so their cached index values are
            // renumbered to keep sideTabChanged correct.
            for (int j = i; j < tableModel.getRowCount(); j++) {
                @SuppressWarnings("unchecked")
                SideTabEntry<S> e = (SideTabEntry<S>) tableModel.getValueAt(j, 0);
                e.index = j;
            }
            break;
        }
    }

    private SideTabEntry<S> addSideTab(SideTabEntry<S> entry) {
        return addSideTab(-1, entry);
    }

    /**
     * index below zero appends the row; otherwise the row is inserted and every later entry is
     * renumbered. atTop is read before any row is trimmed.
     */
    private SideTabEntry<S> addSideTab(int index, SideTabEntry<S> entry) {
        boolean atTop = table.getSelectedRow() == 0;
        // Once the limit is reached, the oldest non-kept rows are removed from the top until the
        // count is below maxSteps plus keepDisplays. For example, with 3 kept rows, trimming stops
        // at 102 rows.
        if (tableModel.getRowCount() >= (maxSteps + keepDisplays)) {
            for (int i = 0; i < tableModel.getRowCount() && tableModel.getRowCount() >= (maxSteps + keepDisplays); ) {
                @SuppressWarnings("unchecked")
                SideTabEntry<S> deleteEntry = (SideTabEntry<S>) tableModel.getValueAt(i, 0);
                // i advances only past kept rows; after a removal the next row has moved into slot
                // i.
                if (deleteEntry.keep) i++;
                else {
                    tableModel.removeRow(i);
                    for (int j = i; j < tableModel.getRowCount(); j++) {
                        @SuppressWarnings("unchecked")
                        SideTabEntry<S> e = (SideTabEntry<S>) tableModel.getValueAt(j, 0);
                        e.index = j;
                    }
                }
            }
        }
        if (entry.keep) keepDisplays++;
        JScrollBar sb = tableScroll.getVerticalScrollBar();
        // -1 marks a hidden scrollbar; the comparisons below with the maximum or 0 only apply
        // when the scrollbar is visible.
        int scrollValue = sb.isVisible() ? sb.getValue() : -1;
        if (index < 0) {

            tableModel.addRow(new Object[]{entry});
            entry.index = tableModel.getRowCount() - 1;
        } else {
            tableModel.insertRow(index, new Object[]{entry});
            for (int j = index; j < tableModel.getRowCount(); j++) {
                @SuppressWarnings("unchecked")
                SideTabEntry<S> e = (SideTabEntry<S>) tableModel.getValueAt(j, 0);
                e.index = j;
            }
        }

        // With auto switch on, the selection follows a new row only when it was already on the
        // last row, or on the first row.
        if (isAutoSwitchTabs()) {
            if (atBottom) {
                table.changeSelection(tableModel.getRowCount() - 1, 0, false, false);
                if (sb.isVisible() && scrollValue == sb.getMaximum()) sb.setValue(sb.getMaximum());
            } else if (atTop) {
                table.changeSelection(0, 0, false, false);
                if (sb.isVisible() && scrollValue == 0) sb.setValue(0);
            }
        } else if (tableModel.getRowCount() == 1) table.changeSelection(0, 0, false, false);
        table.revalidate();
        table.repaint();
        contentPanel.revalidate();
        contentPanel.repaint();
        return entry;
    }

    /**
     * Table cell value for one row. It wraps either a SideTab, whose component is fetched lazily,
     * or a fixed name and component. index caches the row position.
     */
    protected static class SideTabEntry<S extends SideTab> {
        private final String name;
        private final boolean keep;
        private final S sideTab;
        private Component content;
        private int index;

        public SideTabEntry(boolean keep, S sideTab) {
            this.name = sideTab.getName();
            this.keep = keep;
            this.sideTab = sideTab;
        }

        public SideTabEntry(String name, boolean keep, Component content) {
            this.name = name;
            this.keep = keep;
            this.sideTab = null;
            this.content = content;
        }

        @SuppressWarnings("unused")
        public String getName() {
            return getSideTab() != null ? getSideTab().getName() : name;
        }

        public S getSideTab() {
            return sideTab;
        }

        @Override
        public String toString() {
            // The table renders this text, so a SideTab rename shows once sideTabChanged is
            // called.
            return getName();
        }

        public Component getContent() {
            // The SideTab component is requested once, on first use, and then cached.
            if (content == null && sideTab != null) content = sideTab.getComponent();
            return content;
        }
    }

    /**
     * Interface to use for side tabs.
     */
    public interface SideTab {
        /**
         * Gets the name to display for this tab.
         *
         * @return the tab name to display.
         */
        String getName();

        /**
         * Gets the icon to display for this tab.
         *
         * @return the tab icon.
         */
        Icon getIcon();

        /**
         * Helper method to get the main component to display for this
         * tab.
         *
         * @return Component to display in the main panel.
         */
        Component getComponent();

        /**
         * Sets the visibility of this tab to the given value.
         *
         * @param visible true if the tab is being shown.
         */
        default void setVisible(boolean visible) {
        }
    }

    /**
     * Fire a row changed event sending entry.index, entry.index.
     * To be called after a name is changed.
     *
     * @param entry the entry to fire for.
     */
    protected void sideTabChanged(SideTabEntry<S> entry) {
        // Relies on entry.index, which is kept current by the add, insert and remove paths.
        int index = entry.index;
        tableModel.fireTableRowsUpdated(index, index);
    }
}
