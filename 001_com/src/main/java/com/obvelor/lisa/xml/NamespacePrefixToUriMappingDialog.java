/*
 * Provides a modal or modeless dialog where the user picks one namespace URI for each XML prefix
 * that maps to several candidate URIs. The caller hands in a map from prefix to candidate URI sets
 * through setData, which fills a two-column table (prefix, chosen URI) and resets the selections
 * to the first URI of each set. Optionally setSelections then overrides those choices. Rows with
 * more than one candidate show a combo box for picking among them, while single-candidate rows are
 * read-only. OK copies the table's choices into the selections returned by getSelections, and
 * Cancel closes the dialog leaving them as they were.
 */
package com.obvelor.lisa.xml;

import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.swing.common.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class NamespacePrefixToUriMappingDialog extends JDialog {

    /**
     * Holds the table and button row; setData and setSelections revalidate and repaint it after
     * changing the table.
     */
    private JPanel mainPanel;
    private PrefixToNamespaceUriTable table;
    /**
     * The map last passed to setData, kept by reference and also shared with the table as its
     * source of combo-box candidates.
     */
    private Map<String, Set<String>> data;
    /**
     * Result read by callers: defaults after setData, the caller's map after setSelections, and
     * the table's choices only after OK is pressed.
     */
    private Map<String, String> selections;
    private static final Dimension DEFAULT_SIZE = new Dimension(450, 250);
    private static final String DEFAULT_TITLE =
        ModuleXML.resources
            .get("autogen.xml.NamespacePrefixToUriMappingDialog.str.0");

    /**
     * Stores the table as three parallel lists indexed by row, so index i in each list always
     * describes the same prefix.
     */
    private static class PrefixToNamespaceUriTableModel
                        extends DefaultTableModel {

        private List<String> prefixList = new ArrayList<String>();
        private List<String> namespaceUriList = new ArrayList<String>();
        /**
         * True for rows whose prefix has more than one candidate URI; only those rows accept
         * edits.
         */
        private List<Boolean> rowIsEditable = new ArrayList<Boolean>();
        private static final String[] COLUMN_NAMES = {
            ModuleXML.resources
                .get("autogen.xml.NamespacePrefixToUriMappingDialog.PrefixToNamespaceUriTableModel.str.0"),
            ModuleXML.resources
                .get("autogen.xml.NamespacePrefixToUriMappingDialog.PrefixToNamespaceUriTableModel.str.1")
        };

        public PrefixToNamespaceUriTableModel() {
            super();
        }

        /**
         * Rebuilds all three lists from scratch in the map's iteration order, taking the first
         * element of each set as the initial URI. An empty set would make iterator().next() throw
         * NoSuchElementException. Callers must fire a table change event afterwards, as
         * PrefixToNamespaceUriTable.setData does.
         */
        public void setData(
                        Map<String, Set<String>> prefixToNamespaceUriListMap) {
            this.prefixList.clear();
            this.namespaceUriList.clear();
            this.rowIsEditable.clear();
            for (Map.Entry<String, Set<String>> entry :
                            prefixToNamespaceUriListMap.entrySet()) {
                this.prefixList.add(entry.getKey());
                this.namespaceUriList.add(entry.getValue().iterator().next());
                this.rowIsEditable.add(entry.getValue().size() > 1);
            }
        }

        /**
         * Applies only prefixes already present as rows; a prefix not in the table gives indexOf
         * -1 and is skipped. URIs are written without checking that they belong to the prefix's
         * candidate set.
         */
        public void setSelections(Map<String, String> prefixToNamespaceUriMap) {
            for (Map.Entry<String, String> entry :
                        prefixToNamespaceUriMap.entrySet()) {
                int row = this.prefixList.indexOf(entry.getKey());
                if (row >= 0) {
                    setValueAt(entry.getValue(), row, 1);
                }
            }
        }

        /**
         * Returns a new map in row order, so changes to it do not reach the model. Example: rows
         * (a, urn:x) and (b, urn:y) give {a=urn:x, b=urn:y}.
         */
        public Map<String, String> getSelections() {

            Map<String, String> selectedPrefixToNamespaceUriMap =
                new LinkedHashMap<String, String>();
            for (int i = 0; i < this.prefixList.size(); i++) {
                selectedPrefixToNamespaceUriMap.put(this.prefixList.get(i),
                                                this.namespaceUriList.get(i));
            }
            return selectedPrefixToNamespaceUriMap;
        }

        /**
         * Field initializers run only after the DefaultTableModel constructor returns, so a call
         * made during that constructor sees a null list and gets zero rows.
         */
        @Override
        public int getRowCount() {
            return this.prefixList != null ? this.prefixList.size() : 0;
        }

        @Override
        public int getColumnCount() {
            return COLUMN_NAMES.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMN_NAMES[column];
        }

        /**
         * Column 1 is the URI column; column 0, the prefix, is never editable.
         */
        @Override
        public boolean isCellEditable(int row, int column) {
            return column == 1 &&
                           this.rowIsEditable.get(row).booleanValue() ;
        }

        @Override
        public Object getValueAt(int row, int column) {
            if (column == 0) {
                return this.prefixList.get(row);
            } else {
                return this.namespaceUriList.get(row);
            }
        }

        /**
         * The column argument is ignored: every write replaces the URI of the row, which is safe
         * only because column 0 is never editable.
         */
        @Override
        public void setValueAt(Object aValue, int row, int column) {
            this.namespaceUriList.set(row, (String) aValue);
        }
    }

    /**
     * Keeps the candidate map so it can build per-row combo boxes for editing and rendering, and
     * so it can reset the URI column to its defaults.
     */
    private static class PrefixToNamespaceUriTable extends JTable {

        private Map<String, Set<String>> defaults;

        public PrefixToNamespaceUriTable() {
            super(new PrefixToNamespaceUriTableModel());
            setAutoResizeMode(AUTO_RESIZE_ALL_COLUMNS);
            addMouseMotionListener();
        }

        private void addMouseMotionListener() {
            // Sets the table tooltip to the full text of whichever cell the pointer is over, so
            // long URIs cut off by the column width can still be read.
            addMouseMotionListener(new MouseMotionAdapter() {
                @Override
                public void mouseMoved(final MouseEvent mouseEvent) {

                    Object object = mouseEvent.getSource();
                    if (! (object instanceof JTable)) {
                        return;
                    }
                    JTable table = (JTable) object;
                    Point point = mouseEvent.getPoint();
                    int column = table.columnAtPoint(point);
                    int row = table.rowAtPoint(point);
                    TableModel tableModel = table.getModel();
                    Object value = tableModel.getValueAt(row, column);
                    String valueString = value != null ?
                        value.toString() : "null";
                    table.setToolTipText(valueString);
                }
            });

        }

        /**
         * The map is kept by reference, so later changes to it by the caller affect the combo
         * boxes built from it.
         */
        public void setData(
                        Map<String, Set<String>> prefixToNamespaceUriListMap) {
            this.defaults = prefixToNamespaceUriListMap;
            PrefixToNamespaceUriTableModel tableModel =
                (PrefixToNamespaceUriTableModel) getModel();
            tableModel.setData(prefixToNamespaceUriListMap);
            tableModel.fireTableDataChanged();
        }

        public void setSelections(Map<String, String> prefixToNamespaceUriMap) {

            PrefixToNamespaceUriTableModel tableModel =
                (PrefixToNamespaceUriTableModel) getModel();
            tableModel.setSelections(prefixToNamespaceUriMap);
            tableModel.fireTableDataChanged();
        }

        /**
         * Recomputes the first candidate of each prefix and writes it back into the model. The
         * dialog's selections field is left unchanged until OK is pressed.
         */
        public void restoreDefaults() {
            PrefixToNamespaceUriTableModel tableModel =
                (PrefixToNamespaceUriTableModel) getModel();
            tableModel.setSelections(
                getDefaultSelections(this.defaults));
            tableModel.fireTableDataChanged();
        }

        /**
         * Before setData is called, or for the prefix column, falls back to the default editor.
         * Otherwise a fresh combo box is built on each call, holding the candidates of the row's
         * prefix, and is wrapped in a DefaultCellEditor whose chosen item is written back through
         * setValueAt.
         */
        @Override
        public TableCellEditor getCellEditor(int row, int column) {

            if (this.defaults == null ||
                            convertColumnIndexToModel(column) != 1 ) {
                return super.getCellEditor(row, column);
            }

            PrefixToNamespaceUriTableModel tableModel =
                (PrefixToNamespaceUriTableModel) getModel();

            // create namespace uri list combo box
            String prefix = (String) tableModel.getValueAt(row, 0);
            // Looked up by the prefix in column 0 of the model, so the row index is used directly
            // on the model.
            Set<String> namespaceUriList = this.defaults.get(prefix);
            JComboBox comboBox = new JComboBox(namespaceUriList.toArray(
                new String[namespaceUriList.size()]));
            ComboBoxTooltipRenderer renderer = new ComboBoxTooltipRenderer();
            renderer.setComboBox(comboBox);
            comboBox.setRenderer(renderer);
            return new DefaultCellEditor(comboBox);
        }

        /**
         * A combo box is shown only for URI cells in rows that can be edited; single-candidate
         * rows and the prefix column keep the plain text renderer, so the user can see which rows
         * offer a choice.
         */
        @Override
        public TableCellRenderer getCellRenderer(final int row,
                                                 final int  column) {

                PrefixToNamespaceUriTableModel tableModel =
                    (PrefixToNamespaceUriTableModel) getModel();

                if (this.defaults == null ||
                        convertColumnIndexToModel(column) != 1   ||
                                !tableModel.isCellEditable(row,
                                        convertColumnIndexToModel(column)) ) {

                    return super.getCellRenderer(row, column);
                }

                // create namespace uri list combo box
                String prefix = (String) tableModel.getValueAt(row, 0);
                Set<String> namespaceUriList = this.defaults.get(prefix);
                return new ComboBoxTableCellRenderer(
                  namespaceUriList.toArray(
                    new String[namespaceUriList.size()]));
        }
    }

    /**
     * Renders combo-box list items and keeps two tooltips up to date: the popup list shows the
     * item being painted, and the combo box shows its current selection.
     */
    private static class ComboBoxTooltipRenderer
                        extends DefaultListCellRenderer {

        private JComboBox comboBox;

        @Override
        public Component getListCellRendererComponent(JList list,
                                       Object value,
                                       int index,
                                       boolean isSelected,
                                       boolean cellHasFocus) {

            // setComboBox must be called before the first render; both callers in this class do so
            // right after construction.
            if (this.comboBox == null) {
               throw new NullPointerException("comboBox");
            }

            // set the tool tip
            String valueString = value != null ? value.toString() : "null";
            list.setToolTipText(valueString);

            // Refreshed on every item render, so the combo box tooltip follows the current
            // selection whenever the list repaints.
            Object selectedItem = this.comboBox.getSelectedItem();
            valueString = selectedItem != null ?
                selectedItem.toString() : "null";
            this.comboBox.setToolTipText(valueString);

            return super.getListCellRendererComponent(
              list, value, index, isSelected, cellHasFocus);
        }

        public JComboBox getComboBox() {
            return this.comboBox;
        }

        public void setComboBox(JComboBox comboBox) {
            this.comboBox = comboBox;
        }

    }

    /**
     * A single combo box reused for every cell it renders: each call selects the cell's value and
     * returns the same instance for painting.
     */
    private static class ComboBoxTableCellRenderer
                    extends JComboBox
                           implements TableCellRenderer {

        /**
         * The raw JComboBox constructor is used with a String array, which causes the unchecked
         * warning suppressed here.
         */
        @SuppressWarnings("unchecked")
        public ComboBoxTableCellRenderer(final String[] items) {
            super(items);
            ComboBoxTooltipRenderer renderer = new ComboBoxTooltipRenderer();
            renderer.setComboBox(this);
            setRenderer(renderer);
        }

        @Override
        public Component getTableCellRendererComponent(final JTable table,
                                                        Object value,
                                                        boolean isSelected,
                                                        boolean hasFocus,
                                                        int row,
                                                        int column) {
            // Selecting the cell value makes the painted box show that row's URI rather than the
            // one left over from the last cell rendered.
            setSelectedItem(value);
            return this;
        }
    }

    /**
     * Creates a new instance of NamespacePrefixToUriMappingDialog.
     * @param owner the parent dialog
     * @param modal modal or modeless dialog
     * @throws java.awt.HeadlessException if headless mode
     */
    public NamespacePrefixToUriMappingDialog(Dialog owner,
                                             boolean modal)
        throws HeadlessException {
        super(owner, modal);
        initComponents();
    }

    /**
     * Creates a new instance of NamespacePrefixToUriMappingDialog.
     * @param owner the parent frame
     * @param modal modal or modeless dialog
     * @throws java.awt.HeadlessException if headless mode
     */
    public NamespacePrefixToUriMappingDialog(Frame owner,
                                             boolean modal)
        throws HeadlessException {
        super(owner, modal);
        initComponents();
    }

    /**
     * Replaces any earlier selections with the defaults, so setSelections must be called after
     * this method for its choices to survive. Example: {p={urn:a, urn:b}} with a set that iterates
     * urn:a first gives the selection p=urn:a and an editable row.
     */
    public void setData(
        Map<String, Set<String>> prefixToNamespaceUriListMap) {
        this.data = prefixToNamespaceUriListMap;
        this.table.setData(this.data);
        this.selections = getDefaultSelections(this.data);
        this.mainPanel.revalidate();
        this.mainPanel.repaint();
    }

    public Map<String, Set<String>> getData() {
        return this.data;
    }

    /**
     * Returns the live map held by the dialog; before OK this may be the caller's own map from
     * setSelections.
     */
    public Map<String, String> getSelections() {
        return this.selections;
    }

    /**
     * A null argument is turned into an empty immutable map, so the table keeps its current values
     * and getSelections never returns null after this call.
     */
    public void setSelections(Map<String, String> prefixToNamespaceUriMap) {

        if (prefixToNamespaceUriMap == null) {
            prefixToNamespaceUriMap = Collections.emptyMap();
        }
        this.selections = prefixToNamespaceUriMap;

        // we don't want the dialog to change the original list
        Map<String, String> workingCopy = new LinkedHashMap<String, String>(
            this.selections);
        this.table.setSelections(workingCopy);
        this.mainPanel.revalidate();
        this.mainPanel.repaint();
    }

    /**
     * Returns an empty map for null input. For each prefix it picks whatever its set yields first,
     * so the default depends on the set's iteration order; an empty set would make next() throw.
     */
    public static Map<String, String> getDefaultSelections(
                           Map<String, Set<String>> prefixToNamespaceUriListMap) {
        Map<String, String> defaultSelections =
            new LinkedHashMap<String, String>();
        if (prefixToNamespaceUriListMap != null) {
            for (Map.Entry<String, Set<String>> entry :
                        prefixToNamespaceUriListMap.entrySet()) {
                defaultSelections.put(entry.getKey(),
                                                entry.getValue().iterator().next());
            }
        }
        return defaultSelections;
    }

    /**
     * Lets callers decide whether the dialog is worth showing: true as soon as any prefix has two
     * or more candidates, false for null, empty, or all single-candidate maps.
     */
    public static boolean prefixHasMultipleNamespaceUris(
            Map<String, Set<String>> prefixToNamespaceUriListMap) {
        if (prefixToNamespaceUriListMap == null) {
            return false;
        }
        boolean prefixHasMultipleNamespaceUris = false;
        for (Map.Entry<String, Set<String>> entry :
            prefixToNamespaceUriListMap.entrySet()) {
            if (entry.getValue().size() > 1) {
                prefixHasMultipleNamespaceUris = true;
                break;
            }
        }
        return prefixHasMultipleNamespaceUris;
    }

    private void initComponents() {

        // Closing with the window decoration disposes the dialog without going through OK, so the
        // selections stay as they were.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(DEFAULT_SIZE);
        setTitle(DEFAULT_TITLE);

        this.mainPanel = new JPanel(new GridBagLayout());
        this.mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        this.table = new PrefixToNamespaceUriTable();
        this.table.getColumnModel().getColumn(0).setPreferredWidth(50);
        // setSize has already set the width to 450, so the URI column asks for 400 pixels against
        // 50 for the prefix; AUTO_RESIZE_ALL_COLUMNS then scales both to the visible width.
        this.table.getColumnModel().getColumn(1).setPreferredWidth(
                                                        getWidth() - 50);
        JScrollPane scrollPane = new JScrollPane(this.table);
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.gridheight = 1;
        // The scroll pane spans the whole row and, with weights of 1.0, takes all spare space when
        // the dialog is resized.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        this.mainPanel.add(scrollPane, gridBagConstraints);

        // ok button
        JButton okButton =
            new JButton(
                ModuleXML.resources
                    .get("autogen.xml.editor.XMLSchemaDatatypeEditors.TextEditorDialog.str.0") );
        okButton.setMnemonic('O');
        // Reads the choices from the table model only here, so edits replace the dialog's
        // selections only when OK is pressed.
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                PrefixToNamespaceUriTableModel tableModel =
                    (PrefixToNamespaceUriTableModel)
                        NamespacePrefixToUriMappingDialog.this
                            .table.getModel();
                NamespacePrefixToUriMappingDialog.this.selections =
                    tableModel.getSelections();
                setVisible(false);
                // The dialog is disposed, so callers read getSelections after it closes rather
                // than showing it again.
                dispose();
            }
        });

        // cancel button
        CancelAction cancelAction = new CancelAction();
        JButton cancelButton = new JButton(cancelAction);
        cancelButton.setMnemonic('C');
        // Cancel, not OK, is the default button, so pressing Enter closes the dialog without
        // applying the table's choices.
        getRootPane().setDefaultButton(cancelButton);

        // The same cancel action is handed to Utils.registerEscapeKeyAction with the dialog, under
        // the key CloseNamespacePrefixToUriMappingDialog.
        Utils.registerEscapeKeyAction(this,
                "CloseNamespacePrefixToUriMappingDialog",
                cancelAction);

        JButton restoreDefaultsButton =
                new JButton(ModuleXML.resources
                        .get("autogen.xml.NamespacePrefixToUriMappingDialog.str.1"));
        restoreDefaultsButton.setMnemonic('R');
        // Resets only the table; the selections field still holds its earlier value until OK
        // copies the table into it.
        restoreDefaultsButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent event) {
                NamespacePrefixToUriMappingDialog
                    .this.table.restoreDefaults();
            }
        });

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(restoreDefaultsButton);

        // Reuses the same constraints object, moving to the next grid row with zero weight so the
        // buttons keep their preferred height while the table grows.
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.weighty = 0.0;
        this.mainPanel.add(buttonPanel, gridBagConstraints);

        // The title panel sits at the top of the content pane's BorderLayout, above the table and
        // buttons.
        add(ClientUtils.getTitlePanel(
                ModuleXML.resources.get(
                    "autogen.xml.NamespacePrefixToUriMappingDialog.str.2")),
                    BorderLayout.NORTH);
        add(this.mainPanel, BorderLayout.CENTER);
    }

    /**
     * An inner class rather than static, so actionPerformed hides and disposes the enclosing
     * dialog.
     */
    private class CancelAction extends AbstractAction {

        public CancelAction() {
            super(
                ModuleXML.resources
                    .get("autogen.xml.editor.AddSchemaAttributeDialog.str.0") );
        }

        /**
         * Leaves the selections field unchanged, so after Cancel getSelections returns what was
         * there before the dialog was shown.
         */
        public void actionPerformed(ActionEvent e) {
            setVisible(false);
            dispose();
        }
    }
}
