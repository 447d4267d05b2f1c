/*
 * Draws cells of the destination feedback table after the base renderer has done its work, then
 * adjusts the text, icon and tooltip of the cell. A count of -1 is shown as localized text, and
 * connection-info cells get their value as a tooltip. Name cells show the destination name with a
 * red icon for an error and a grey icon with a tooltip for a request destination; otherwise no
 * icon is shown.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging;

import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.util.swing.controls.ITKOJTable;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTable;

public class DestinationFeedbackExtendedTableCellRenderer extends ITKOJTable.DefaultTableCellRenderer {

    /**
     * The icons are loaded once when the class is initialized and are shared by all instances.
     */
    public static ImageIcon GREYBALL_ICON = ModuleESB.resources.getIcon("autogen.vse.stateful.protocol.messaging.DestinationFeedbackExtendedTableCellRenderer.str.0");
    public static ImageIcon GREENBALL_ICON = ModuleESB.resources.getIcon("autogen.vse.stateful.protocol.messaging.DestinationFeedbackExtendedTableCellRenderer.str.1");
    public static ImageIcon REDBALL_ICON = ModuleESB.resources.getIcon("autogen.vse.stateful.protocol.messaging.DestinationFeedbackExtendedTableCellRenderer.str.2");

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                   int row, int column) {

        Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        if (value != null) {
            if (value instanceof String) {
                // Count values come from the model as int-to-string text, so parseInt succeeds on
                // them. -1 is replaced with a localized label.
                if ((column == DestinationFeedBackTableModel.COUNT_COL) &&
                        (Integer.parseInt((String)value) == -1)) {
                    setText(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.DestinationFeedbackExtendedTableCellRenderer.str.3"));
                }
                // Clears the tooltip for other string columns, so that a reused renderer does not
                // show an earlier cell's tooltip.
                if (column == DestinationFeedBackTableModel.CONNINFO_COL) {
                    setToolTipText((String)value);
                } else {
                    setToolTipText(null);
                }
            } else if (value instanceof DestinationProperties) {
                DestinationProperties dp = (DestinationProperties)value;
                setText(dp.getDestination());
                // Each branch below sets both the icon and the tooltip, so a reused renderer never
                // carries them over from a previous name cell. An error takes precedence over the
                // request flag.
                if (column == DestinationFeedBackTableModel.NAME_COL) {
                    if (dp.isError()) {
                        setIcon(REDBALL_ICON);
                        setToolTipText(null);
                    } else {
                        if (dp.isRequestDestination()) {
                            // request destination without error: grey icon plus tooltip
                            setIcon(GREYBALL_ICON);
                            setToolTipText(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.DestinationFeedbackExtendedTableCellRenderer.str.4"));
                        } else {
                            setIcon(null);
                            setToolTipText(null);
                        }
                    }
                }
            }
        }

        return comp;
    }
}
