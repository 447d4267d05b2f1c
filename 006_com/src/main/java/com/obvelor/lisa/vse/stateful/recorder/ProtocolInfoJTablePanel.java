package com.obvelor.lisa.vse.stateful.recorder;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOJTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;

/**
 * Presents the user with a table to edit a list of {@link ProtocolInfo} objects.
 */
final class ProtocolInfoJTablePanel extends JPanel {
    /**
     * Refers to the table model.
     */
    private ProtocolInfoTableModel model;
    
    /**
     * Refers to the {@link BrandedTable}.
     */
    private BrandedTable table;

    /**
     * Creates a new panel.
     * @param titleKey used to retrieve a localized message for the panel
     * name.
     * @param infoFlag identifies the flag that will be
     * used to filter the list of available server definitions, which needs
     * to be made available to the user for selection.
     */
    public ProtocolInfoJTablePanel(@NonNls final String titleKey, @NonNls final String infoFlag) {
        // The combo's first item is always null, so an unselected row can be chosen or cleared
        // explicitly; it also sets the minimum width of column 0.
        final JComboBox combo = new JComboBox(getAvailableInfos(infoFlag));
        final DefaultCellEditor editor = new DefaultCellEditor(combo);

        // create and assign the table model
        model = new ProtocolInfoTableModel();
        // The model serves as both data model and handler for the add, delete and move buttons.
        table = new BrandedTable(model, model, true, null);
        // The model needs the inner JTable to auto-resize columns after a cell edit.
        model.setOwner(table.getTable());
        
        // configure the table's display
        table.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Auto-resize is off, so column 0 must be at least as wide as the combo or the editor gets
        // clipped.
        table.getTable().getColumnModel().getColumn(0).setMinWidth(combo.getPreferredSize().width);
        // Column 1 shows the description or the select message; this renderer adds the arrow on
        // rows with no info.
        table.getTable().getColumnModel().getColumn(1).setCellRenderer(new Renderer());
        // Column 0 reports ProtocolInfo as its class, so this editor applies to that column only.
        table.getTable().setDefaultEditor(ProtocolInfo.class, editor);
        table.getButtonPanel().removeFind();
        // The combo always holds the leading null entry, so a count of 1 means no definition
        // matches the flag and adding rows is pointless.
        table.getAddAction().setEnabled(combo.getItemCount() > 1);
                
        setLayout(new BorderLayout());
        
        add(ClientUtils.makeTitleLabel(ModuleVSE.resources.get(titleKey)), BorderLayout.NORTH);
        add(table, BorderLayout.CENTER);
    }
    
    /**
     * Retrieves the complete set of {@link ProtocolInfo} objects that have
     * the supplied flag set and will be presented to the user for selection.
     * It also adds a {@code null} entry in order to facilitate the case
     * where no server definitions are selected.
     * @param infoFlag identifies the flag that will be
     * used to filter the list of available server definitions, which needs
     * to be made available to the user for selection.
     * @return the list whose first entry is {@code null} and the rest of
     * the entries represent the available {@link ProtocolInfo} objects
     * associated with the supplied flag
     */
    private ProtocolInfo[] getAvailableInfos(final String infoFlag) {
        // The null entry takes one extra slot, hence the capacity of length + 1.
        final ProtocolInfo[] infos = ProtocolInfo.getProtocolInfos(false, ProtocolInfo.Type.DATA);
        final List<ProtocolInfo> work = new ArrayList<ProtocolInfo>(infos.length + 1);
        
        // Must come first: the constructor relies on index 0 being the "none selected" choice when
        // it counts items.
        work.add(null);
        
        for (ProtocolInfo info : infos) {
            if (info.isSet(infoFlag)) {
                work.add(info);
            }
        }
        
        return work.toArray(new ProtocolInfo[work.size()]);
    }
    
    /**
     * Indicates whether the referenced {@link ProtocolInfo} is complete or not.
     * In order for it to be valid, the server definition has to be selected.
     * This is intended to determine if it's reasonable for the user to dismiss
     * this dialog.
     * @return {@code true} if it is valid
     */
    boolean areInfosValid() {
        return model.areInfosValid();
    }
    
    /**
     * Retrieves the data selected by the user for server definitions.
     * @return the data
     */
    List<ProtocolInfo> getData() {
        return model.getProtocolInfos();
    }
    
    /**
     * Configures the server definitions for editing.
     * @param infos the data
     */
    void setData(List<ProtocolInfo> infos) {
        model.setProtocolInfos(infos);
        // Columns are sized to the new content because the table does not auto-resize by itself.
        SwingMisc.autoResize(table.getTable());
    }
    
    /**
     * Outline of an 11x10 arrow pointing left, with its tip at (0,5) and a thin shaft to the
     * right.
     */
    private static final int[] Xs = { 0, 5, 4, 11, 11,  4,  5, 0 };
    private static final int[] Ys = { 5, 0, 4,  4,  6,  6, 10, 5 };
    private static final Polygon ARROW = new Polygon(Xs, Ys, Xs.length);

    /**
     * Implements a simple renderer for the table that provides visual context
     * for cells whose {@link ProtocolInfo} has not been selected, which is a
     * small left-pointing arrow.  In this way,
     * the table can be explicitly marked as not having selection for that row.
     */
    private static final class Renderer extends ITKOJTable.DefaultTableCellRenderer implements Icon {
        /**
         * {@inheritDoc}
         */
        @Override
        public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean selected, final boolean focused, final int row, final int column) {
            // The superclass returns this renderer, so the cast holds and the icon set below is
            // this same object.
            final Renderer renderer = (Renderer) super.getTableCellRendererComponent(table, value, selected, focused, row, column);
            // The info is read from column 0 of the model, not from the cell value, so it works
            // for every column.
            final Object info = table.getModel().getValueAt(row, 0);
            
            // Renderers are reused across cells, so the icon must be cleared on rows that have an
            // info.
            renderer.setIcon(info == null ? this : null);
            
            return renderer;
        }
        
        /**
         * {@inheritDoc}
         */
        public int getIconWidth() {
            return ARROW.getBounds().width;
        }
        
        /**
         * {@inheritDoc}
         */
        public int getIconHeight() {
            return ARROW.getBounds().height;
        }
        
        /**
         * {@inheritDoc}
         */
        public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
            final Graphics2D g2 = (Graphics2D) g;
            
            // The polygon uses fixed coordinates starting at 0, so it is moved to (x, y) before
            // filling.
            g2.translate(x, y);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(getForeground());
            g2.fill(ARROW);
            // Undoes the translation so the shared Graphics stays as the caller left it.
            g2.translate(-x, -y);
        }
    }
}
