/*
 * Renders the rows of a Swing tree of broker event nodes. It picks each row's icon from the node's
 * kind and, for typed nodes, from the integer that getType() returns. An array-value node whose
 * value at column 1 is a Java array gets a list icon for its type code; the same node holding a
 * non-array value or null gets the record icon. Plain typed nodes get the matching single-value
 * icon. Each call also sets the row background: alternating stripes by row index when unselected,
 * dark blue when selected.
 */
package com.obvelor.lisa.esb.webmethods.broker;

import com.obvelor.lisa.editor.model.StripedListRenderer;
import com.obvelor.lisa.esb.webmethods.WmConstants;
import com.obvelor.lisa.gui.ClientUtils;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class BrokerEventTreeTableCellRenderer extends DefaultTreeCellRenderer {

    /**
     * Each icon is read once from WmConstants when the class loads and is shared by every renderer
     * instance.
     */
    private static ImageIcon FIELD_OBJECT_ICON = WmConstants.FIELD_OBJECT_ICON;
    private static ImageIcon FIELD_OBJECTLIST_ICON = WmConstants.FIELD_OBJECTLIST_ICON;
    private static ImageIcon FIELD_RECORD_ICON = WmConstants.FIELD_RECORD_ICON;
    private static ImageIcon FIELD_RECORDLIST_ICON = WmConstants.FIELD_RECORDLIST_ICON;
    private static ImageIcon FIELD_STRING_ICON = WmConstants.FIELD_STRING_ICON;
    private static ImageIcon FIELD_STRINGLIST_ICON = WmConstants.FIELD_STRINGLIST_ICON;
    private static ImageIcon FIELD_BYTE_ICON  = WmConstants.FIELD_BYTE_ICON;
    private static ImageIcon FIELD_DOUBLE_ICON = WmConstants.FIELD_DOUBLE_ICON;
    private static ImageIcon FIELD_FLOAT_ICON = WmConstants.FIELD_FLOAT_ICON;
    private static ImageIcon FIELD_INTLONG_ICON = WmConstants.FIELD_INTLONG_ICON;
    private static ImageIcon FIELD_INTSHORT_ICON = WmConstants.FIELD_INTSHORT_ICON;
    private static ImageIcon FIELD_INT_ICON = WmConstants.FIELD_INT_ICON;
    private static ImageIcon FIELD_LIST_BYTE_ICON = WmConstants.FIELD_LIST_BYTE_ICON;
    private static ImageIcon FIELD_LIST_DOUBLE_ICON = WmConstants.FIELD_LIST_DOUBLE_ICON;
    private static ImageIcon FIELD_LIST_FLOAT_ICON = WmConstants.FIELD_LIST_FLOAT_ICON;
    private static ImageIcon FIELD_LIST_INTLONG_ICON = WmConstants.FIELD_LIST_INTLONG_ICON;
    private static ImageIcon FIELD_LIST_INTSHORT_ICON = WmConstants.FIELD_LIST_INTSHORT_ICON;
    private static ImageIcon FIELD_LIST_INT_ICON = WmConstants.FIELD_LIST_INT_ICON;
    private static ImageIcon FIELD_LIST_UNKNOWN_ICON = WmConstants.FIELD_LIST_UNKNOWN_ICON;
    private static ImageIcon FIELD_UNKNOWN_ICON = WmConstants.FIELD_UNKNOWN_ICON;

    /**
     * The superclass uses these selection colors for selected text and its selection highlight;
     * the dark blue matches the background forced in getTreeCellRendererComponent.
     */
    public BrokerEventTreeTableCellRenderer() {
        this.setBackgroundSelectionColor(ClientUtils.DARK_BLUE);
        this.setTextSelectionColor(ClientUtils.WHITE);
    }


    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The superclass sets the text, colors and a default leaf, open or closed icon, and
        // returns this renderer itself; a node that matches none of the branches below keeps that
        // default icon.
        Component comp = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

        int type = -1;
        // Branches are tried in order and only the first matching node kind sets an icon, so
        // struct, array-value and struct-array nodes are handled before the general BETreeNode
        // branch.
        if (value instanceof BEStructTreeNode) {
            this.setIcon(FIELD_RECORDLIST_ICON);
        }
        else if (value instanceof BEArrayValueTreeNode){
            // Only the value at column 1 decides between list and single: an array there selects a
            // list icon by type code, and anything else, including null, gives the record icon.
            Object rVal = ((BEArrayValueTreeNode) value).getValueAt(1);
            type = ((BETreeNode)value).getType();
            if (rVal != null) {
                if (rVal.getClass().isArray()) {
                    // For example, type 4 with an array value gives the int-list icon, while 66
                    // and 65 both give the string-list icon; a code not listed falls through to
                    // the unknown-list icon.
                    switch (type) {
                        case 66:
                        case 65:
                            this.setIcon(FIELD_STRINGLIST_ICON);   
                            break;
                        case 1:
                            this.setIcon(FIELD_LIST_BYTE_ICON);    
                            break;
                        case 2:
                            this.setIcon(FIELD_LIST_INTSHORT_ICON);   
                            break;
                        case 8:
                            this.setIcon(FIELD_LIST_INTLONG_ICON);   
                            break;
                        case 24:
                            this.setIcon(FIELD_LIST_DOUBLE_ICON);   
                            break;
                        case 20:
                            this.setIcon(FIELD_LIST_FLOAT_ICON);   
                            break;
                        case 4:
                            this.setIcon(FIELD_LIST_INT_ICON);   
                            break;
                        case 33:
                            this.setIcon(FIELD_OBJECTLIST_ICON);
                            break;
                        default:
                            this.setIcon(FIELD_LIST_UNKNOWN_ICON);   
                    }
                }
                else {
                    this.setIcon(FIELD_RECORD_ICON);
                }
            }
            else {
                this.setIcon(FIELD_RECORD_ICON);
            }
        }
        else if (value instanceof BEStructArrayTreeNode){
            this.setIcon(FIELD_RECORD_ICON);
        }
        else if (value instanceof BETreeNode){

            // Scalar nodes use the same type codes as the list switch above but map them to
            // single-value icons; for example, type 8 gives the long icon and any unlisted code
            // gives the unknown icon.
            type = ((BETreeNode)value).getType();
            if ((type == 66)||(type == 65)){
                this.setIcon(FIELD_STRING_ICON);   
            }
            else if (type == 4) {
                this.setIcon(FIELD_INT_ICON);   
            }
            else if (type == 2) {
                this.setIcon(FIELD_INTSHORT_ICON);   
            }
            else if (type == 8) {
                this.setIcon(FIELD_INTLONG_ICON);   
            }
            else if (type == 24) {
                this.setIcon(FIELD_DOUBLE_ICON);   
            }
            else if (type == 20) {
                this.setIcon(FIELD_FLOAT_ICON);   
            }
            else if (type == 1) {
                this.setIcon(FIELD_BYTE_ICON);   
            }
            else if (type == 33) {
                this.setIcon(FIELD_OBJECT_ICON);   
            }
            else {
                this.setIcon(FIELD_UNKNOWN_ICON);   
            }
        }
        // Unselected rows get the alternating background that StripedListRenderer returns for the
        // "Table" key and this row index. The label is made opaque afterwards because a JLabel
        // that is not opaque does not fill its background, and these colors would not show.
        if (!sel)
            comp.setBackground(StripedListRenderer.getBackground("Table", row));
        else
            comp.setBackground(ClientUtils.DARK_BLUE);

        ((JLabel) comp).setOpaque(true);
        return comp;
    }
}
