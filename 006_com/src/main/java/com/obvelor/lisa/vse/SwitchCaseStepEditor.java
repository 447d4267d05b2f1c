/*
 * Provides an abstract Swing editor for a switch-case step. The top panel holds a match text
 * combo, region start and end fields, and no-match and on-exception step dropdowns, placed by
 * ExpressionLayout constraints. Below it sits a subclass-supplied EntriesEditor that shows the
 * step's case entries in a table. The selected row's criteria are edited in a separate XML pane
 * kept in sync by ColumnEditorSynchronizer. display() builds the controls on its first call and
 * then copies the step's values in, isEditorValid() checks the required fields, and save() writes
 * the fields back to the step.
 */
package com.obvelor.lisa.vse;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.dynexec.ListListTableModel;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.util.StrUtil;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.DividerSetter;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.controls.ComboUtils;
import com.obvelor.util.swing.controls.ITKOJTable;
import com.obvelor.util.swing.controls.ITKOTextField;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * K is the step type that the controller is parameterised with; display() and save() cast the
 * controller to SwitchCaseStepController<K>.
 */
public abstract class SwitchCaseStepEditor<K extends SwitchCaseStep> extends CustomEditor {
    /**
     * ExpressionLayout constraint strings, one for each component of the top panel. Each
     * constraint names its component so that later constraints can refer to that component's
     * position and size by name.
     */
    private static final String TTML = "name = 'ttml'; w = max(w, rtml.w); h = max(h, matchText.h)";
    private static final String TTM = "name = 'matchText'; x = ttml.rx + 4; h = ttml.h; place: rx = parent.rx";
    private static final String RTML = "name = 'rtml'; w = ttml.w; y = ttml.by + 3; h = max(h, sl.h, start.h, nmsl.h, nms.h)";
    private static final String SL = "name = 'sl'; x = matchText.x; y = rtml.y; w = max(w, el.w); h = rtml.h";
    private static final String START = "name = 'start'; x = sl.rx + 4; y = sl.y; w = max(w, end.w); h = sl.h";
    private static final String NMSL = "name = 'nmsl'; y = sl.y; w = max(w, oesl.w); h = start.h; size: x = start.rx + 12; place: x = nms.x - w - 4";
    private static final String NMS = "name = 'nms'; y = sl.y; w = max(w, oes.w); h = start.h; size: x = nmsl.rx + 4; place: x = parent.rx - w";
    private static final String EL = "name = 'el'; x = sl.x; y = sl.by + 3; w = sl.w; h = max(h, end.h, oesl.h, oes.h)";
    private static final String END = "name = 'end'; x = start.x; y = el.y; w = start.w; h = el.h";
    private static final String OESL = "name = 'oesl'; x = nmsl.x; y = el.y; w = nmsl.w; h = end.h";
    private static final String OES = "name = 'oes'; x = nms.x; y = el.y; w = nms.w; h = oesl.h";
    /**
     * Stays null until setup() runs, so display() uses it as the "already built" flag.
     */
    private PrefillCombo matchText;
    private JTextField start;
    private JTextField end;
    private NodeListDropdown noMatchStep;
    private NodeListDropdown onExceptionStep;
    protected EntriesEditor entriesEditor;

    /**
     * Rebuilds nothing after the first call; each later call only refreshes control contents from
     * the controller's current step.
     */
    public void display() {
        if (this.matchText == null) {
            setup();
        }

        SwitchCaseStepController<K> controller = (SwitchCaseStepController<K>) getController();
        SwitchCaseStep step = (SwitchCaseStep) controller.getStep();
        this.matchText.setText(step.getControlContent());
        this.start.setText(step.getRegionStart());
        this.end.setText(step.getRegionEnd());
        // The node lists are reloaded on every display, before the current name is applied, so
        // both dropdowns offer the test case's present nodes.
        this.noMatchStep.setList(controller.getTestCaseInfo().getNodes());
        this.noMatchStep.setCurrentNodeName(step.getNoMatchStep());
        this.onExceptionStep.setList(controller.getTestCaseInfo().getNodes());
        this.onExceptionStep.setCurrentNodeName(step.getOnError());
        this.entriesEditor.display(step.getEntries());
    }

    /**
     * Creates every control and adds it to the top panel with a named constraint. Constraints may
     * refer only to components named in strings added alongside them, so a change to a name must
     * be made in every constraint that mentions it.
     */
    private void setup() {
        JPanel top = new JPanel(new ExpressionLayout());
        setLayout(new ExpressionLayout());

        // The combo is backed by system properties and the LISA preferences object under this key;
        // save() calls saveCurrentEntry() on it.
        this.matchText = new PrefillCombo("lisa.prefill.CCRE", System.getProperties(), LisaPrefs.getLisaPrefsObj(),
                true, null);
        this.start = new ITKOTextField(12);
        this.end = new ITKOTextField(12);
        this.noMatchStep = new NodeListDropdown(true, true);
        this.onExceptionStep = new NodeListDropdown(true, true);
        // createEntriesEditor() is the subclass hook that supplies the lower panel. It runs here,
        // on the first display() call, not in a constructor.
        this.entriesEditor = createEntriesEditor();
        ComboUtils.setupCombo(this.matchText.getCombo());
        // The second JLabel argument, 4, is SwingConstants.RIGHT, so each label's text is
        // right-aligned against the control it labels.
        top.add(new JLabel(ModuleVSE.resources.get("autogen.vse.SwitchCaseStepEditor.str.0", new String[0]), 4),
                "name = 'ttml'; w = max(w, rtml.w); h = max(h, matchText.h)");
        top.add(this.matchText.getComponent(),
                "name = 'matchText'; x = ttml.rx + 4; h = ttml.h; place: rx = parent.rx");
        top.add(new JLabel(ModuleVSE.resources.get("autogen.vse.SwitchCaseStepEditor.str.1", new String[0]), 4),
                "name = 'rtml'; w = ttml.w; y = ttml.by + 3; h = max(h, sl.h, start.h, nmsl.h, nms.h)");
        top.add(new JLabel(ModuleVSE.resources.get("autogen.vse.SwitchCaseStepEditor.str.2", new String[0]), 4),
                "name = 'sl'; x = matchText.x; y = rtml.y; w = max(w, el.w); h = rtml.h");
        top.add(this.start, "name = 'start'; x = sl.rx + 4; y = sl.y; w = max(w, end.w); h = sl.h");
        // This label and the noMatchStep dropdown use separate size: and place: expressions. They
        // are sized from start's right edge and then placed so the dropdown ends at the parent's
        // right edge with the label just left of it.
        top.add(new JLabel(ModuleVSE.resources.get("autogen.vse.SwitchCaseStepEditor.str.3", new String[0]), 4),
                "name = 'nmsl'; y = sl.y; w = max(w, oesl.w); h = start.h; size: x = start.rx + 12; place: x = nms.x - w - 4");
        top.add(this.noMatchStep,
                "name = 'nms'; y = sl.y; w = max(w, oes.w); h = start.h; size: x = nmsl.rx + 4; place: x = parent.rx - w");
        top.add(new JLabel(ModuleVSE.resources.get("autogen.vse.SwitchCaseStepEditor.str.4", new String[0]), 4),
                "name = 'el'; x = sl.x; y = sl.by + 3; w = sl.w; h = max(h, end.h, oesl.h, oes.h)");
        top.add(this.end, "name = 'end'; x = start.x; y = el.y; w = start.w; h = el.h");
        top.add(new JLabel(ModuleVSE.resources.get("autogen.vse.SwitchCaseStepEditor.str.5", new String[0]), 4),
                "name = 'oesl'; x = nmsl.x; y = el.y; w = nmsl.w; h = end.h");
        top.add(this.onExceptionStep, "name = 'oes'; x = nms.x; y = el.y; w = nms.w; h = oesl.h");
        top.setBorder(Borders.createGroupBox(null));
        // Called after all standard fields are added but before top is added to this editor. Extra
        // components can therefore use constraints that reference the named fields above.
        addAnyExtraComponents(top);
        add(top, "name = 'top'; place: rx = parent.rx");
        // The entries editor sits one unit below the top panel and stretches to the parent's right
        // and bottom edges, taking all remaining space.
        add(this.entriesEditor, "name = 'editor'; y = top.by + 1; place: rx = parent.rx; by = parent.by");
    }

    protected abstract EntriesEditor createEntriesEditor();

    protected void addAnyExtraComponents(JPanel panel) {
    }

    /**
     * Returns the message for the first required field that is empty, checking in the order match
     * text, no-match step, on-exception step, or null when all three are set. Region start and end
     * may be empty. The controls must already exist, so display() must have run first.
     */
    public String isEditorValid() {
        if (StrUtil.isEmpty(this.matchText.getText()))
            return ModuleVSE.resources.get("autogen.vse.SwitchCaseStepEditor.str.6", new String[0]);
        if (StrUtil.isEmpty(this.noMatchStep.getCurrentNodeName()))
            return ModuleVSE.resources.get("autogen.vse.SwitchCaseStepEditor.str.7", new String[0]);
        if (StrUtil.isEmpty(this.onExceptionStep.getCurrentNodeName()))
            return ModuleVSE.resources.get("autogen.vse.SwitchCaseStepEditor.str.8", new String[0]);
        return null;
    }

    /**
     * Writes the field values back into the step. Case entries are not copied here; the entries
     * model's setValueAt changes the CaseEntry objects it was given, while the user edits them.
     */
    public void save() {
        SwitchCaseStepController<K> controller = (SwitchCaseStepController<K>) getController();
        SwitchCaseStep step = (SwitchCaseStep) controller.getStep();
        controller.getTestCaseInfo().getTestExec().saveNodeResponse(controller.getName(), controller.getRet());
        // Stores the current text in the combo's prefill history before the text is read into the
        // step.
        this.matchText.saveCurrentEntry();
        step.setControlContent(this.matchText.getText());
        step.setRegionStart(this.start.getText());
        step.setRegionEnd(this.end.getText());
        step.setNoMatchStep(this.noMatchStep.getCurrentNodeName());
        step.setOnError(this.onExceptionStep.getCurrentNodeName());
    }

    /**
     * Mirrors one table column into an editor pane and back. The constructor registers the object
     * as a listener on both sides, so creating it is enough and the caller need not keep a
     * reference.
     */
    static final class ColumnEditorSynchronizer implements ListSelectionListener, DocumentListener {
        private JTable table;

        private int column;

        private NetBeansEditorPanel editor;
        /**
         * Cleared while valueChanged pushes text into the editor. Without it, the document events
         * fired by setText would write the same text straight back into the model.
         */
        private boolean editorChangesMatter;

        ColumnEditorSynchronizer(JTable table, int column, NetBeansEditorPanel editorComponent) {
            this.table = table;
            this.column = column;
            this.editor = editorComponent;
            this.editorChangesMatter = true;
            table.getSelectionModel().addListSelectionListener(this);
            editorComponent.getDocument().addDocumentListener(this);
        }

        public void valueChanged(ListSelectionEvent e) {
            this.editorChangesMatter = false;
            int rownum = this.table.getSelectedRow();
            this.editor.setEditable(rownum >= 0);
            // With no row selected, the editor is cleared and made read-only.
            this.editor.setText((rownum < 0) ? "" : StrUtil
                    .safeString(this.table.getModel().getValueAt(rownum, this.column)));
            this.editorChangesMatter = true;
        }

        public void changedUpdate(DocumentEvent e) {
            documentChanged();
        }

        public void insertUpdate(DocumentEvent e) {
            documentChanged();
        }

        public void removeUpdate(DocumentEvent e) {
            documentChanged();
        }

        /**
         * Copies the editor text into the selected row's cell only for edits made by the user and
         * only while a row is selected. For example, typing in the pane with row 2 selected calls
         * setValueAt(text, 2, column).
         */
        private void documentChanged() {
            if (this.editorChangesMatter) {
                int rownum = this.table.getSelectedRow();
                if (rownum >= 0)
                    this.table.getModel().setValueAt(this.editor.getText(), rownum, this.column);
            }
        }
    }

    /**
     * Table model over a list of CaseEntry rows. It has five fixed columns (indexes 0 to 4) plus
     * one subclass-named column at LAST_COLUMN (5). This class returns null for column 5 and
     * ignores writes to it, apart from the update event.
     */
    protected static abstract class EntriesModel extends ListListTableModel implements BrandedTableHandler {
        /**
         * Header order must match the column index constants below, because the constructor copies
         * these names in array order.
         */
        @NonNls
        private static final String[] COLUMN_NAMES = new String[]{ModuleVSE.resources.get(
                "autogen.vse.SwitchCaseStepEditor.EntriesModel.str.2", new String[0]),
                ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.GXPPMapDialog.str.3", new String[0]),
                ModuleVSE.resources.get("autogen.vse.SwitchCaseStepEditor.EntriesModel.str.0", new String[0]),
                ModuleVSE.resources.get("autogen.vse.SwitchCaseStepEditor.EntriesEditor.str.0", new String[0]),
                ModuleVSE.resources.get("autogen.vse.SwitchCaseStepEditor.EntriesModel.str.1", new String[0])};
        static final int ENABLED_COLUMN = 0;
        static final int NAME_COLUMN = 1;
        static final int DELAY_COLUMN = 2;
        static final int CRITERIA_COLUMN = 3;
        static final int TYPE_COLUMN = 4;
        static final int LAST_COLUMN = 5;

        /**
         * Builds the header list as the five fixed names followed by lastColumnName, giving six
         * columns.
         */
        protected EntriesModel(String lastColumnName) {
            LinkedList<String> columns = new LinkedList<String>();
            for (String name : COLUMN_NAMES)
                columns.add(name);
            columns.add(lastColumnName);
            setColumnHeaders(columns);
        }

        public abstract String getTitle();

        /**
         * Replaces all rows and fires a full data-changed event so the table redraws every row.
         */
        protected void setEntryList(List<? extends CaseEntry> list) {
            setRowData(list);
            fireTableDataChanged();
        }

        /**
         * Boolean makes the enabled column show as a check box. CompareType selects the combo-box
         * cell editor that EntriesEditor registers for that class.
         */
        public Class getColumnClass(int column) {
            switch (column) {
            case ENABLED_COLUMN:
                return Boolean.class;
            case TYPE_COLUMN:
                return CaseEntry.CompareType.class;
            }
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            CaseEntry entry = (CaseEntry) this.getRowData().get(row);
            switch (column) {
            case ENABLED_COLUMN:
                return entry.isEnabled() ? Boolean.TRUE : Boolean.FALSE;
            case NAME_COLUMN:
                return entry.getName();
            case DELAY_COLUMN:
                return entry.getDelaySpec();
            case CRITERIA_COLUMN:
                return entry.getCriteria();
            case TYPE_COLUMN:
                return entry.getCompareType();
            }
            return null;
        }

        /**
         * Criteria cannot be edited in the cell. They change only through the XML pane, whose
         * synchronizer calls setValueAt directly and so bypasses this check.
         */
        public boolean isCellEditable(int row, int column) {
            return (column != CRITERIA_COLUMN);
        }

        /**
         * Expects a Boolean for the enabled column, a CompareType for the type column and a
         * non-null value for the string columns, since those call toString(). Any other column
         * leaves the entry unchanged.
         */
        public void setValueAt(Object value, int row, int column) {
            CaseEntry entry = (CaseEntry) this.getRowData().get(row);
            switch (column) {
            case ENABLED_COLUMN:
                entry.setEnabled(((Boolean) value).booleanValue());
                break;
            case NAME_COLUMN:
                entry.setName(value.toString());
                break;
            case DELAY_COLUMN:
                entry.setDelaySpec(value.toString());
                break;
            case CRITERIA_COLUMN:
                entry.setCriteria(value.toString());
                break;
            case TYPE_COLUMN:
                entry.setCompareType((CaseEntry.CompareType) value);
                break;
            }
            // Fires a single-row update even when the column matched no case.
            fireTableRowsUpdated(row, row);
        }

        /**
         * Double-clicks on the branded table are deliberately ignored.
         */
        public void dblClick(JTable table, int row, int col) {
        }
    }

    /**
     * Panel holding a vertical split pane, with the entries table on top and the criteria XML pane
     * below.
     */
    protected static abstract class EntriesEditor extends JPanel {
        private SwitchCaseStepEditor.EntriesModel entriesModel;
        protected ITKOJTable entriesTable;

        protected EntriesEditor() {
            setLayout(new GridLayout(1, 1));
            // createEntriesModel() is called from this constructor, so an override runs before the
            // subclass's own field initialisers. It must not depend on them.
            this.entriesTable = new ITKOJTable(this.entriesModel = createEntriesModel());
            // The pane starts read-only and becomes editable only when the synchronizer sees a
            // selected row.
            NetBeansEditorPanel criteria = createEditorPane();
            // A tiny preferred viewport keeps the table from forcing a large preferred size on the
            // split pane.
            this.entriesTable.setPreferredScrollableViewportSize(new Dimension(10, 10));
            // Type cells are edited with a combo box that lists every CompareType value.
            this.entriesTable.setDefaultEditor(CaseEntry.CompareType.class,
                    new DefaultCellEditor(new JComboBox<CaseEntry.CompareType>(CaseEntry.CompareType.values())));
            // No reference is kept; the table-selection and document listeners registered by the
            // constructor hold the synchronizer.
            new SwitchCaseStepEditor.ColumnEditorSynchronizer(this.entriesTable, EntriesModel.CRITERIA_COLUMN, criteria);
            // The model serves as both the table model and the BrandedTableHandler, which
            // EntriesModel implements.
            BrandedTable bt = new BrandedTable(this.entriesModel, this.entriesModel,
                    false, this.entriesModel.getTitle());
            JScrollPane scroller = new JScrollPane(bt);
            bt.setTable(this.entriesTable);
            bt.render(false);
            JSplitPane center = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scroller, createBottom(
                    createTitledPanel(criteria, ModuleVSE.resources
                            .get("autogen.vse.SwitchCaseStepEditor.EntriesEditor.str.0", new String[0]))));
            center.addComponentListener(new DividerSetter(0.5D));
            add(center);
        }

        protected abstract SwitchCaseStepEditor.EntriesModel createEntriesModel();

        /**
         * Hook for wrapping the titled criteria panel; by default it is returned unchanged as the
         * split pane's bottom component.
         */
        protected JComponent createBottom(JComponent criteria) {
            return criteria;
        }

        /**
         * Called from SwitchCaseStepEditor.display() with the step's entry list.
         */
        void display(List<? extends CaseEntry> list) {
            this.entriesModel.setEntryList(list);
        }

        /**
         * Creates the XML editor used for criteria, read-only until a row is selected.
         */
        protected static NetBeansEditorPanel createEditorPane() {
            NetBeansEditorPanel pane = new NetBeansEditorPanel(EditorType.XML);
            pane.setEditable(false);
            return pane;
        }

        /**
         * Puts a title label in the north and the given component in the centre of a BorderLayout
         * panel.
         */
        protected static JComponent createTitledPanel(JComponent component, String title) {
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(ClientUtils.makeTitleLabel(title), "North");
            panel.add(component, "Center");
            return panel;
        }
    }
}
