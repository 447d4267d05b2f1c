/*
 * Holds the working list of virtualization directives that other providers add to, and hands the
 * whole list back as its own directives. Entries flagged mandatory survive both the delete and the
 * clear action. Rows show an icon by kind. Protocol rows also show an ellipsis, and a left
 * double-click on one opens an editor for its configuration, which writes the edited copy back
 * only if the dialog reports success. Adding a directive equal to one already listed does nothing.
 */
package com.obvelor.lisa.vse.stateful.protocol.java.wizardpanels;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.model.StripedListRenderer;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.ParameterList;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/** A panel to contain a list of currently selected virtualization directives.
 * The virtualization directive providers can use this to add a new
 * virtualization directive to the list of currently selected directives.
 */
public class SelectedVirtualizationDirectivesPanel extends JPanel implements VirtualizationDirectiveProvider {
    private static final Icon CLASS_ICON = ModuleVSE.resources.getIcon("java.vse.directive.class.icon");
    private static final Icon PROTOCOL_ICON = ModuleVSE.resources.getIcon("java.vse.directive.protocol.icon");

    private static final String DELETE_CAPTION = ModuleLegacy.resources.get("vse.recorder.java.selected.directives.remove");
    private static final String CLEAR_CAPTION = ModuleLegacy.resources.get("vse.recorder.java.selected.directives.clear");
    private static final String PROTOCOL_TITLE = ModuleVSE.resources.get("java.vse.directive.protocol.title");
    /**
     * A single label instance shared by every protocol row the renderer paints; its colour is
     * reset on each render to match the row being drawn.
     */
    private static final JLabel ELLIPSIS = new JLabel(ModuleVSE.resources.get("java.vse.directive.ellipsis"));

    private JList<VirtualizationDirective> selectedList;
    /**
     * The list model is the panel's only record of chosen directives; getVirtualizationDirectives
     * reads it, while the buttons and addVirtualizationDirective change it.
     */
    private DefaultListModel<VirtualizationDirective> selected;
    private JButton deleteButton = new JButton(DELETE_CAPTION);
    private JButton clearButton = new JButton(CLEAR_CAPTION);

    public SelectedVirtualizationDirectivesPanel() {
        super(new ExpressionLayout());

        selected = new DefaultListModel<VirtualizationDirective>();
        selectedList = new JList<VirtualizationDirective>(selected);
        // Multiple-interval selection lets the delete button remove several non-adjacent rows at
        // once.
        selectedList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        selectedList.setCellRenderer(new Renderer());
        selectedList.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent event) {
                // Only a left-button double-click edits; single clicks just change the selection.
                if (SwingUtilities.isLeftMouseButton(event) && event.getClickCount() == 2) {
                    handleDoubleClick(event.getPoint());
                }
            }
        });

        JScrollPane scrollPane = new JScrollPane(selectedList);
        add(scrollPane,
                "name = 'scroller'; x = 0; y = 0; " +
                "place: w = parent.w; h = parent.h - clearbtn.h - 10");

        // The delete and clear buttons are centred as a pair below the scroller: x is half the
        // width left over after both buttons and their 5-pixel gap.
        add(deleteButton,
                "name = 'delbtn'; " +
                "place: y = scroller.by + 5; " +
                    "x = (parent.w - clearbtn.w - delbtn.w - 5) / 2");
        add(clearButton,
                "name = 'clearbtn'; " +
                "place: y = delbtn.y; " +
                    "x = delbtn.rx + 5");

        clearButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                clearVirtualizationDirectives();
            }
        });

        deleteButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // With a selection of [1, 3], row 3 goes first, so index 1 still names the same
                // entry when it is removed; mandatory rows among the selection are left in place.
                int[] selectedRows = selectedList.getSelectedIndices();

                // Start at the last index (highest selected index), in order
                // to avoid that the selected indices change while we're
                // already busy deleting a selected item.
                for (int i = selectedRows.length - 1; i >= 0; --i) {
                    VirtualizationDirective directive = selected.elementAt(selectedRows[i]);
                    if (!directive.isMandatory()) {
                        selected.remove(selectedRows[i]);
                    }
                }

                // The list model already notifies the JList of removals; revalidating and
                // repainting the panel refreshes the surrounding layout as well.
                SelectedVirtualizationDirectivesPanel.this.revalidate();
                SelectedVirtualizationDirectivesPanel.this.repaint();
            }
        });
    }

    private void handleDoubleClick(Point point) {
        // locationToIndex returns the nearest row even for a click below the last row, so the
        // bounds check confirms the click actually landed on that cell; -1 means the list is
        // empty.
        int index = selectedList.locationToIndex(point);
        if (index < 0) {
            return;
        }

        Rectangle bounds = selectedList.getCellBounds(index, index);
        if (!bounds.contains(point)) {
            return;
        }

        VirtualizationDirective vd = selected.get(index);

        // Only protocol directives are editable; double-clicks on other kinds do nothing.
        if (vd instanceof ProtocolDirective) {
            ProtocolDirective directive = (ProtocolDirective) vd;
            ParameterList configuration = directive.getConfiguration();
            // Editing a clone, or a fresh empty list when none is set, keeps the directive's
            // configuration unchanged if the dialog is cancelled; only a true result replaces it.
            configuration = (configuration == null) ? new ParameterList(false) : (ParameterList)configuration.clone();
            if (ParametersJTablePanel.doEditDialog(LisaFrame.getInstance(), PROTOCOL_TITLE, configuration, false, false, null)) {
                directive.setConfiguration(configuration);
            }
        }
    }

    @Override
    public Collection<VirtualizationDirective> getVirtualizationDirectives() {
        // Copies the model into a new list in display order, mandatory entries included, so
        // callers can change the result without touching the panel.
        ArrayList<VirtualizationDirective> result = new ArrayList<VirtualizationDirective>();
        Enumeration<VirtualizationDirective> e = selected.elements();
        while (e.hasMoreElements()) {
            result.add(e.nextElement());
        }
        return result;
    }

    public void addVirtualizationDirective(VirtualizationDirective directive) {
        // contains compares with equals, so a directive equal to one already listed is not added a
        // second time.
        if (!selected.contains(directive)) {
            selected.addElement(directive);
        }
    }

    public void clearVirtualizationDirectives() {
        // Same reverse walk as the delete button, so removing index i never shifts an index still
        // to be visited; mandatory entries are kept.
        for (int i = selected.size() - 1; i >= 0; --i) {
            VirtualizationDirective directive = selected.elementAt(i);
            if (!directive.isMandatory()) {
                selected.remove(i);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Passes the enabled state on to both buttons, so delete and clear follow the panel.
        super.setEnabled(enabled);
        deleteButton.setEnabled(enabled);
        clearButton.setEnabled(enabled);
    }

    /** List cell renderer for the virtualization directive list.
     */
    private static final class Renderer extends StripedListRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focused) {
            // The striped base renderer supplies the text and row colours; the cast relies on it
            // returning a JLabel.
            JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, selected, focused);
            Component result = label;

            if (value instanceof ClassDirective) {
                label.setIcon(CLASS_ICON);
            } else if (value instanceof ProtocolDirective) {
                // Protocol rows are wrapped in a new panel so the shared ellipsis sits to the
                // right of the label; protocol directives are the only kind the double-click
                // handler edits.
                JPanel panel = new JPanel(new BorderLayout(4, 4));
                label.setIcon(PROTOCOL_ICON);

                ELLIPSIS.setForeground(label.getForeground());
                panel.add(label, BorderLayout.CENTER);
                panel.add(ELLIPSIS, BorderLayout.EAST);

                panel.setBackground(label.getBackground());
                // Moving the label's border onto the panel makes the selection or focus border
                // surround both the label and the ellipsis rather than the label alone.
                panel.setBorder(label.getBorder());
                label.setBorder(null);

                result = panel;
            } else {
                // Clearing the icon matters when the base renderer hands back the same label for
                // every cell, since an icon set for one row would otherwise carry over to later
                // rows.
                label.setIcon(null);
            }

            return result;
        }
    };
}
