/*
 * Abstract selection dialog that shows a combo box of items of type T, a checkbox, and a details
 * table that describes the selected item, plus an optional row of action buttons from the
 * subclass. create runs the inherited setup, applies the details visibility and then asks the
 * subclass to load items through doRefresh. Each time an item is selected, the item listener
 * rebuilds the details table from createTableModelForDetails and refreshes the buttons. Items
 * equal to getSeparatorMarker are drawn by the renderer as separators and can never stay selected,
 * because BlockComboListener restores the last accepted item.
 */
package com.obvelor.lisa.mobile.ui.dialogs;

import com.obvelor.lisa.mobile.ui.Messages;
import com.obvelor.lisa.mobile.ui.combo.ComboBoxRendererWithLabelProvider;
import com.obvelor.lisa.mobile.ui.labels.LabelProvider;
import com.obvelor.lisa.mobile.ui.table.LisaTableCellRenderer;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableModel;

/**
 * ComboBox selection dialog with details
 */
public abstract class ComboWithDetailsSelectionDialog<T> extends AbstractSelectionDialog<T> {
    /**
     * BlockComboListener is a listener that blocks the selection of an item considered
     * as markup separator.
     */
    private class BlockComboListener implements ActionListener {
        /**
         * The combo this listener guards; the listener only reads and resets its selection.
         */
        private JComboBox<T> combo;
        /**
         * Last selection that was not the separator. It starts as the combo's selection when the
         * listener is created, which is null for the empty combo made in createComboBox.
         */
        private T currentItem;

        /**
         * Create a listener
         * 
         * @param combo
         *            The associated combo
         */
        public BlockComboListener(JComboBox<T> combo) {
            this.combo = combo;
            // Unchecked cast: the combo is assumed to hold only T items.
            this.currentItem = (T) combo.getSelectedItem();
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            T tempItem = (T) combo.getSelectedItem();
            // The marker is read on every event, so a subclass override takes effect without
            // rebuilding the listener. With the default null marker, every selection is accepted.
            Object separator = getSeparatorMarker();
            if (separator != null && separator.equals(tempItem)) {
                // Restoring the previous item fires another action event, but that item is not the
                // separator, so the second pass just stores it again and the recursion stops.
                combo.setSelectedItem(currentItem);
            } else {
                // Keeps this item as the one to fall back to if the separator is picked later.
                currentItem = tempItem;
            }
        }
    }

    /**
     * Default column headers for the details table, visible to subclasses that build their own
     * table model.
     */
    protected static final String MSG_COLUMN_KEY = Messages.getString("ComboWithDetailsSelectionDialog.Key"); //$NON-NLS-1$
    protected static final String MSG_COLUMN_VALUE = Messages.getString("ComboWithDetailsSelectionDialog.Value"); //$NON-NLS-1$

    private static final String MSG_DESCRIPTION = Messages.getString("ComboWithDetailsSelectionDialog.Description"); //$NON-NLS-1$
    private static final String MSG_SELECTION = Messages.getString("ComboWithDetailsSelectionDialog.Selection"); //$NON-NLS-1$
    private static final String MSG_SHOW_DETAILS = Messages.getString("ComboWithDetailsSelectionDialog.ShowDetails"); //$NON-NLS-1$
    private static final String MSG_TITLE_DETAILS = Messages.getString("ComboWithDetailsSelectionDialog.Details"); //$NON-NLS-1$

    private static final long serialVersionUID = -2704259996372738256L;
    /**
     * Preferred size of the details scroll pane. Its width also sets the value column width in
     * refreshDetails: 420 - 100 = 320 pixels.
     */
    private static final Dimension SIZE_DETAILS = new Dimension(420, 80);
    /**
     * Fixed width in pixels of the key column, which cannot be resized.
     */
    private static final int WIDTH_COLUMN_KEY = 100;

    private JCheckBox checkboxForShowDetails;
    private JComboBox<T> comboBox;
    private JLabel labelForDescription;
    private JLabel labelForSelection;

    private LabelProvider<T> labelProvider;

    private JPanel panelForDetails;

    private JTable tableForDetails;

    /**
     * Create a ComboWithDetailsSelectionDialog dialog
     * 
     * @param owner
     *            The owner
     * @param labelProvider
     *            the object that will help to build displayed elements
     */
    public ComboWithDetailsSelectionDialog(Window owner, LabelProvider<T> labelProvider) {
        super(owner);
        this.labelProvider = labelProvider;
    }

    @Override
    public void create() {
        super.create();
        // The window is placed at 100,100 with a 450x400 size. The pack call in
        // onShowDetailsChanged then replaces that size with the preferred size whenever the
        // details panel exists.
        setBounds(100, 100, 450, 400);
        // Applies the checkbox's initial state (selected, so details are shown) before the first
        // load.
        onShowDetailsChanged();
        // Items are only loaded once the widgets exist, so the subclass can fill the combo here.
        doRefresh();
    }

    /**
     * Create the combo box
     * 
     * @return the new combo box
     */
    protected JComboBox<T> createComboBox() {
        JComboBox<T> comboBox = new JComboBox<>();
        // Added first, so a separator pick is undone as it happens.
        comboBox.addActionListener(new BlockComboListener(comboBox));
        comboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Only SELECTED is handled. The DESELECTED event that comes with every change
                // would otherwise refresh the details twice.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    refreshDetails();
                    refreshButtons();
                }
            }
        });
        // The separator marker is read once here and passed to the renderer, so the marker must
        // already be available when the combo is built.
        comboBox.setRenderer(new ComboBoxRendererWithLabelProvider<>(labelProvider, getSeparatorMarker()));
        // The same preferred and minimum width keeps the combo at least 400 pixels wide when
        // GridBagLayout has less room.
        comboBox.setPreferredSize(new Dimension(400, 27));
        comboBox.setMinimumSize(new Dimension(400, 27));
        return comboBox;
    }

    @Override
    protected JPanel createContentPane() {
        JPanel contentPane = new JPanel();
        contentPane.setBorder(new EmptyBorder(10, 10, 0, 10));
        GridBagLayout gbl_contentPane = new GridBagLayout();
        // Only column 1 (the combo column) takes extra width. Only row 3 (details) takes extra
        // height. Rows: 0 description, 1 label and combo, 2 checkbox, 3 details, 4 actions.
        gbl_contentPane.columnWeights = new double[] { 0.0, 1.0 };
        gbl_contentPane.rowWeights = new double[] { 0.0, 0.0, 0.0, 1.0, 0.0 };
        contentPane.setLayout(gbl_contentPane);

        // description label
        labelForDescription = new JLabel();
        labelForDescription.setText(MSG_DESCRIPTION);
        GridBagConstraints gbc_labelForDescription = new GridBagConstraints();
        gbc_labelForDescription.gridwidth = 2;
        gbc_labelForDescription.insets = new Insets(0, 0, 10, 0);
        gbc_labelForDescription.fill = GridBagConstraints.BOTH;
        gbc_labelForDescription.gridx = 0;
        gbc_labelForDescription.gridy = 0;
        contentPane.add(labelForDescription, gbc_labelForDescription);

        // combo box
        labelForSelection = new JLabel(MSG_SELECTION);
        GridBagConstraints gbc_lblDevice = new GridBagConstraints();
        gbc_lblDevice.insets = new Insets(0, 0, 5, 5);
        gbc_lblDevice.anchor = GridBagConstraints.EAST;
        gbc_lblDevice.gridx = 0;
        gbc_lblDevice.gridy = 1;
        contentPane.add(labelForSelection, gbc_lblDevice);
        comboBox = createComboBox();
        GridBagConstraints gbc_comboBoxForDevice = new GridBagConstraints();
        gbc_comboBoxForDevice.insets = new Insets(0, 0, 5, 0);
        gbc_comboBoxForDevice.fill = GridBagConstraints.HORIZONTAL;
        gbc_comboBoxForDevice.gridx = 1;
        gbc_comboBoxForDevice.gridy = 1;
        contentPane.add(comboBox, gbc_comboBoxForDevice);

        // Show details checkbox
        checkboxForShowDetails = new JCheckBox(MSG_SHOW_DETAILS);
        // Details start visible. This matches isShowDetails, which treats a checkbox that does not
        // exist yet as selected.
        checkboxForShowDetails.setSelected(true);
        checkboxForShowDetails.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onShowDetailsChanged();
            }
        });
        GridBagConstraints gbc_checkboxForShowDetails = new GridBagConstraints();
        gbc_checkboxForShowDetails.anchor = GridBagConstraints.WEST;
        gbc_checkboxForShowDetails.gridwidth = 2;
        gbc_checkboxForShowDetails.insets = new Insets(15, 0, 5, 5);
        gbc_checkboxForShowDetails.gridx = 0;
        gbc_checkboxForShowDetails.gridy = 2;
        contentPane.add(checkboxForShowDetails, gbc_checkboxForShowDetails);

        // details panel
        panelForDetails = new JPanel();
        // Makes the details panel a focus cycle root, so focus traversal cycles within its
        // components.
        panelForDetails.setFocusCycleRoot(true);
        panelForDetails.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), MSG_TITLE_DETAILS,
                TitledBorder.LEADING, TitledBorder.TOP, null, null));
        GridBagConstraints gbc_panelForDetails = new GridBagConstraints();
        gbc_panelForDetails.gridwidth = 2;
        gbc_panelForDetails.fill = GridBagConstraints.BOTH;
        gbc_panelForDetails.gridx = 0;
        gbc_panelForDetails.gridy = 3;
        contentPane.add(panelForDetails, gbc_panelForDetails);
        GridBagLayout gbl_panelForDetails = new GridBagLayout();
        // One cell whose weights let the scroll pane fill all of the panel's space.
        gbl_panelForDetails.columnWidths = new int[] { 0 };
        gbl_panelForDetails.rowHeights = new int[] { 0 };
        gbl_panelForDetails.columnWeights = new double[] { 1.0 };
        gbl_panelForDetails.rowWeights = new double[] { 1.0 };
        panelForDetails.setLayout(gbl_panelForDetails);
        JScrollPane scrollPaneForDetails = new JScrollPane();
        // The scroll pane's preferred size comes from getSizeForDetails, so a subclass can change
        // the details area size by overriding it.
        scrollPaneForDetails.setPreferredSize(getSizeForDetails());
        GridBagConstraints gbc_scrollPaneForDetails = new GridBagConstraints();
        gbc_scrollPaneForDetails.fill = GridBagConstraints.BOTH;
        gbc_scrollPaneForDetails.gridx = 0;
        gbc_scrollPaneForDetails.gridy = 0;
        panelForDetails.add(scrollPaneForDetails, gbc_scrollPaneForDetails);
        tableForDetails = createTableForDetails();
        GridBagConstraints gbc_table = new GridBagConstraints();
        gbc_table.insets = new Insets(0, 0, 5, 0);
        gbc_table.fill = GridBagConstraints.BOTH;
        gbc_table.gridx = 0;
        gbc_table.gridy = 1;
        // The table sits in the scroll pane's viewport, so header and scrolling come from the
        // scroll pane.
        scrollPaneForDetails.setViewportView(tableForDetails);

        // panel for actions
        JPanel panelForActions = createPanelForActions();
        // A null panel from the subclass leaves row 4 empty.
        if (panelForActions != null) {
            panelForActions.setBorder(new EmptyBorder(0, 0, 10, 0));
            // Assumes the panel keeps JPanel's default FlowLayout. A panel with any other layout
            // manager makes this cast throw ClassCastException.
            FlowLayout flowLayout = (FlowLayout) panelForActions.getLayout();
            flowLayout.setAlignment(FlowLayout.RIGHT);
            GridBagConstraints gbc_panelForActions = new GridBagConstraints();
            gbc_panelForActions.anchor = GridBagConstraints.SOUTH;
            gbc_panelForActions.gridwidth = 2;
            gbc_panelForActions.fill = GridBagConstraints.HORIZONTAL;
            gbc_panelForActions.gridx = 0;
            gbc_panelForActions.gridy = 4;
            contentPane.add(panelForActions, gbc_panelForActions);
        }

        return contentPane;
    }

    /**
     * Create the panel containing buttons
     * 
     * @return the panel containing buttons
     */
    protected abstract JPanel createPanelForActions();

    /**
     * Create the table for details
     * 
     * @return the new table for details
     */
    protected JTable createTableForDetails() {
        JTable table = new JTable();
        TableModel model = createTableModelForDetails();
        // With a null model the table keeps its default empty model until refreshDetails installs
        // one.
        if (model != null) {
            table.setModel(model);
        }
        table.setDefaultRenderer(Object.class, new LisaTableCellRenderer());
        // The table fills the viewport height, so an empty table still covers the whole details
        // area.
        table.setFillsViewportHeight(true);
        table.setShowGrid(false);
        return table;
    }

    /**
     * Create the table model for details
     * 
     * @return the new table model for details
     */
    protected abstract TableModel createTableModelForDetails();

    /**
     * Refresh the UI
     */
    protected abstract void doRefresh();

    /**
     * Get the checkbox for show details
     * 
     * @return the checkbox for show details
     */
    protected JCheckBox getCheckboxForShowDetails() {
        return checkboxForShowDetails;
    }

    /**
     * Get the combo box
     * 
     * @return the combo box
     */
    protected JComboBox<T> getComboBox() {
        return comboBox;
    }

    public String getDescription() {
        JLabel labelForDescription = getLabelForDescription();
        // Returns an empty string before the widgets are built, instead of null.
        return labelForDescription == null ? "" : labelForDescription.getText(); //$NON-NLS-1$
    }

    /**
     * Get the label for description
     * 
     * @return the label for description
     */
    protected JLabel getLabelForDescription() {
        return labelForDescription;
    }

    /**
     * Get the label for selection
     * 
     * @return the label for selection
     */
    protected JLabel getLabelForSelection() {
        return labelForSelection;
    }

    /**
     * Get the panel for details
     * 
     * @return the panel for details
     */
    protected JPanel getPanelForDetails() {
        return panelForDetails;
    }

    @Override
    public T getSelection() {
        JComboBox<T> comboBox = getComboBox();
        if (comboBox == null) {
            return null;
        }
        // Returns null while the combo is not built yet. Otherwise returns the current item, which
        // is cast unchecked to T.
        return (T) comboBox.getSelectedItem();
    }

    /**
     * getSeparatorMarker is used by the combo renderer and the combo listener to
     * recognize the item that stands for a separator.
     * 
     * @return the object that represents a separator
     */
    protected T getSeparatorMarker() {
        // Returns null by default, so no item counts as a separator and every selection is
        // accepted.
        return null;
    }

    /**
     * Get the size of the panel containing details
     * 
     * @return the size of the panel containing details
     */
    public Dimension getSizeForDetails() {
        return SIZE_DETAILS;
    }

    /**
     * Get the table for details
     * 
     * @return the table for details
     */
    protected JTable getTableForDetails() {
        return tableForDetails;
    }

    protected boolean isShowDetails() {
        JCheckBox checkboxForShowDetails = getCheckboxForShowDetails();
        if (checkboxForShowDetails == null) {
            // True before the widgets are built, matching the checkbox's initial selected state.
            return true;
        }
        return checkboxForShowDetails.isSelected();
    }

    /**
     * onShowDetailsChanged is called when the show details checkbox is toggled
     */
    protected void onShowDetailsChanged() {
        JPanel panelForDetails = getPanelForDetails();
        if (panelForDetails == null) {
            return;
        }
        boolean visible = isShowDetails();
        panelForDetails.setVisible(visible);
        // Resizes the window to its preferred size, so hiding the details shrinks the dialog and
        // showing them grows it again.
        pack();
    }

    /**
     * Refresh details area
     */
    public void refreshDetails() {
        JTable table = getTableForDetails();
        // A new model is built on each call, so the table always shows the current selection. This
        // call is outside the try, so its exceptions reach the caller.
        TableModel model = createTableModelForDetails();

        // Caught failures: NullPointerException when the table does not exist yet,
        // IllegalArgumentException when the model is null, and ArrayIndexOutOfBoundsException when
        // the model has fewer than two columns.
        try {
            table.setModel(model);
            // The key column is fixed at 100 pixels. The value column gets the rest of the details
            // width.
            table.getColumnModel().getColumn(0).setResizable(false);
            table.getColumnModel().getColumn(0).setPreferredWidth(WIDTH_COLUMN_KEY);
            table.getColumnModel().getColumn(1).setPreferredWidth(getSizeForDetails().width - WIDTH_COLUMN_KEY);
        } catch (NullPointerException | ArrayIndexOutOfBoundsException | IllegalArgumentException ex) {
            // This occurs if the UI is not built yet.
            // ignore the exception.
        }
    }

    @Override
    public void setDescription(String text) {
        JLabel label = getLabelForDescription();
        if (label != null) {
            label.setText(text);
        }
    }

    @Override
    public void setLabel(String text) {
        JLabel label = getLabelForSelection();
        if (label != null) {
            label.setText(text);
        }
    }

    @Override
    public boolean setSelection(Object selection) {
        JComboBox<T> comboBox = getComboBox();
        if (comboBox == null) {
            return false;
        }

        // Linear search with the inherited equal helper. The argument itself is then selected, not
        // the matching model element. Returns false when the combo is not built yet or nothing
        // matches.
        for (int i = 0; i < comboBox.getModel().getSize(); i++) {
            if (equal(comboBox.getModel().getElementAt(i), selection)) {
                comboBox.setSelectedItem(selection);
                return true;
            }
        }

        return false;
    }
}
