/*
 * Shows the remote properties of one component as a sortable, filterable three-column table, or a
 * placeholder message when there are none. Property arrays go into a Glazed Lists source list,
 * which feeds a list sorted by property name, then a list filtered by the text in the Filter
 * field, then the table model. Every change to the source or the filter text flows down that chain
 * to the table. The panel's center holds either the table panel or the placeholder, and
 * setComponentProperties picks which on each call.
 */
package com.obvelor.lisa.swing.server.ui.componentinfo;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.TextFilterator;
import ca.odell.glazedlists.gui.TableFormat;
import ca.odell.glazedlists.swing.EventTableModel;
import ca.odell.glazedlists.swing.TableComparatorChooser;
import ca.odell.glazedlists.swing.TextComponentMatcherEditor;

import com.obvelor.lisa.remoteproxy.common.RemoteObjectProperty;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.util.swing.StripedTableCellRenderer;
import com.obvelor.util.swing.controls.ITKOJTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class ComponentInfoPropertiesPanel extends JPanel {
    private static final int PREFERRED_COLUMN_WIDTH = 200;

    /**
     * Source list of RemoteObjectProperty items at the head of the sort and filter chain; only
     * setComponentProperties writes to it.
     */
    private EventList eventList;
    /**
     * Holds the filter row and the table; it and the placeholder take turns in the center.
     */
    private JPanel contentPanel;
    private NoPropertiesPanel noPropertiesPanel;


    /**
     * Create a new ComponentInfoPropertiesPanel.
     *
     */
    public ComponentInfoPropertiesPanel() {
        initialize();
    }

    /**
     * Builds the filter row, the list chain and the table into contentPanel, but adds neither
     * contentPanel nor the placeholder to this panel, so the center stays empty until
     * setComponentProperties runs.
     */
    public void initialize() {
        setLayout(new BorderLayout());

        Border innerBorder = BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder("Component properties"),
            BorderFactory.createEmptyBorder(10, 10, 10, 10));
        setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(10, 10, 10, 10),
            innerBorder));

        contentPanel = new JPanel(new GridBagLayout());

        noPropertiesPanel = new NoPropertiesPanel();

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;

        JLabel filterLabel = new JLabel("Filter:");
        JTextField filterTextField = new JTextField(10);
        // Filter row: the label, a 5-pixel gap, then the text field ending the row; the 7-pixel
        // strut on its own row separates it from the table.
        constraints.gridwidth = 1;
        contentPanel.add(filterLabel, constraints);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        contentPanel.add(Box.createHorizontalStrut(5), constraints);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        contentPanel.add(filterTextField, constraints);
        contentPanel.add(Box.createVerticalStrut(7), constraints);

        eventList = new BasicEventList();
        SortedList sortedList = new SortedList(eventList, new RemoteObjectPropertyComparator());
        // The matcher editor listens to the text field and re-filters on each edit, matching the
        // typed text against the strings ComponentPropertyTextFilterator returns for each
        // property.
        FilterList filterList = new FilterList(sortedList, new TextComponentMatcherEditor(filterTextField, new ComponentPropertyTextFilterator()));
        EventTableModel tableModel = new EventTableModel(filterList, new ComponentPropertiesTableFormat());

        JTable componentPropertiesTable = new ITKOJTable(tableModel) {
            @Override
            public boolean getScrollableTracksViewportHeight() {
                // When the rows are shorter than the viewport, the table stretches to the viewport
                // height so its white background fills the space below the last row.
                return getPreferredSize().height < getParent().getHeight();
            }

            @Override
            protected void configureEnclosingScrollPane() {
                super.configureEnclosingScrollPane();

                // After the default scroll pane setup, paints the viewport in the table's own
                // background when this table is the viewport's view, so no other color shows
                // around the rows.
                Container p = getParent();
                if (p instanceof JViewport) {
                    Container gp = p.getParent();
                    if (gp instanceof JScrollPane) {
                        JScrollPane scrollPane = (JScrollPane)gp;
                        JViewport viewport = scrollPane.getViewport();
                        if (viewport == null || viewport.getView() != this) {
                            return;
                        }
                        viewport.setBackground(getBackground());
                    }
                }
            }

            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                // Sets each cell's tooltip to its full text, since fixed 200-pixel columns can cut
                // long values off; a null value clears a tooltip left on the reused renderer.
                Component component = super.prepareRenderer(renderer, row, column);
                if (component instanceof JComponent) {
                    JComponent toolTopComponent = (JComponent) component;
                    Object value = getValueAt(row, column);
                    toolTopComponent.setToolTipText((value != null) ? value.toString() : null);
                }
                return component;
            }
        };

        // Each column starts at 200 pixels, so the three columns need 600; with auto-resize off, a
        // narrower viewport shows a horizontal scroll bar instead of shrinking them.
        int columnCount = componentPropertiesTable.getColumnCount();
        for (int i = 0; i < columnCount; i++) {
            TableColumn column = componentPropertiesTable.getColumnModel().getColumn(i);
            column.setPreferredWidth(PREFERRED_COLUMN_WIDTH);
        }

        // Header clicks change the comparator of sortedList, so the table re-sorts by the clicked
        // column.
        new TableComparatorChooser(componentPropertiesTable, sortedList, true);
        StripedTableCellRenderer.installInTable(componentPropertiesTable);
        componentPropertiesTable.setBackground(Color.white);
        componentPropertiesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        JScrollPane scrollPane = new JScrollPane(componentPropertiesTable);
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.BOTH;
        contentPanel.add(scrollPane, constraints);
    }

    /**
     * Set the properties for the selected component.
     *
     * @param componentProperties the properties for the selected component,
     *   or a zero-length array if there are no properties for the selected
     *   component.
     */
    public void setComponentProperties(RemoteObjectProperty[] componentProperties) {
        // A null array is treated as an empty one, which shows the placeholder.
        if (componentProperties == null) {
            componentProperties = new RemoteObjectProperty[0];
        }
        // Clearing then adding all replaces the previous component's properties; the chain
        // re-sorts and re-filters the new items, and the Filter text is kept.
        eventList.clear();
        eventList.addAll(Arrays.asList(componentProperties));

        boolean componentHierarchyChanged = false;
        // The choice uses the unfiltered count, so if the filter hides all of, say, 5 properties,
        // the empty table stays instead of the placeholder. getParent is null only for the
        // detached panel, so each swap happens once per change between empty and non-empty.
        if (eventList.size() > 0) {
            if (contentPanel.getParent() == null) {
                remove(noPropertiesPanel);
                add(contentPanel, BorderLayout.CENTER);
                componentHierarchyChanged = true;
            }
        } else {
            if (noPropertiesPanel.getParent() == null) {
                remove(contentPanel);
                add(noPropertiesPanel, BorderLayout.CENTER);
                componentHierarchyChanged = true;
            }
        }

        // Layout is redone only when the child panels swapped; otherwise the list events alone
        // update the table.
        if (componentHierarchyChanged) {
            revalidate();
            repaint();
        }
    }

    private static class ComponentPropertiesTableFormat implements TableFormat {
        private static final String[] COLUMN_IDENTIFIERS = {"Name", "Value", "Type"};

        public int getColumnCount() {
            return COLUMN_IDENTIFIERS.length;
        }

        public String getColumnName(int i) {
            return COLUMN_IDENTIFIERS[i];
        }

        /**
         * Columns map in order to name, value and class name; any other index throws.
         */
        public Object getColumnValue(Object object, int column) {
            RemoteObjectProperty componentProperty = (RemoteObjectProperty)object;
            switch(column) {
                case 0:
                    return componentProperty.getPropertyName();
                case 1:
                    return componentProperty.getPropertyValue();
                case 2:
                    return componentProperty.getPropertyClassName();
                default:
                    throw new IllegalStateException("Unexpected column index: " + column);
            }
        }
    }

    private static class RemoteObjectPropertyComparator implements Comparator, Serializable {
        private static final long serialVersionUID = 5549545343555770486L;

        public int compare(Object o1, Object o2) {
            RemoteObjectProperty property1 = (RemoteObjectProperty)o1;
            RemoteObjectProperty property2 = (RemoteObjectProperty)o2;
            // Orders by name with String.compareTo, which is case-sensitive: "Zeta" comes before
            // "alpha" because upper-case letters sort first.
            return property1.getPropertyName().compareTo(property2.getPropertyName());
        }
    }

    private static class ComponentPropertyTextFilterator implements TextFilterator {
        /**
         * All three column strings are offered, so typed text can match a property's name, value
         * or type.
         */
        public void getFilterStrings(List list, Object object) {
            RemoteObjectProperty componentProperty = (RemoteObjectProperty)object;
            list.add(componentProperty.getPropertyName());
            list.add(componentProperty.getPropertyValue());
            list.add(componentProperty.getPropertyClassName());
        }
    }

    private static class NoPropertiesPanel extends JPanel {
        public NoPropertiesPanel() {
            setLayout(new BorderLayout());

            ImageIcon lisaImageIcon = ResourceLoader.loadIcon("logo5-40x40.png");
            // Centered icon with the message below it.
            JLabel messageLabel = new JLabel("There are no properties to display.", lisaImageIcon, SwingConstants.CENTER);
            messageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
            messageLabel.setVerticalTextPosition(SwingConstants.BOTTOM);

            add(messageLabel, BorderLayout.CENTER);
        }
    }

}
