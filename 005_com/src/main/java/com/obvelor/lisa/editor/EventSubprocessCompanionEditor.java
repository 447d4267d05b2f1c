/*
 * Provides the Swing editor for an event-subprocess companion. It has three grouped panels: a
 * table of event types, a table of event properties, and an embedded subprocess execution editor,
 * all filled from the companion's custom parameters. setCompanionInfo (called by the two-argument
 * constructor) must run before display, and display lazily builds the panels once. isEditorValid
 * and save read the models and node that setup creates, so they need display to have run first.
 * The combo-box choice lists are static and are built once when the class loads.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.stats.I18nString;
import com.obvelor.lisa.test.EventSubprocessCompanion;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.lisa.utils.ExecSubProcessNode;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.ParametersTableModel;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.controls.ITKOJTable;
import com.obvelor.util.swing.controls.ITKOTextField;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.text.Document;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventSubprocessCompanionEditor extends CustomCompanionEditor {

    @NonNls
    public static final  String CLASS = "com.obvelor.lisa.editor.EventSubprocessCompanionEditor";
    /**
     * Shared by all instances and used only for the debug trace in the constructor.
     */
    protected static Log log = LogFactory.getLog(CLASS);

    /**
     * The companion whose custom parameters hold the EventSubprocessCompanion being edited;
     * display, save and toString all read through it.
     */
    private CompanionController ci;

    @SuppressWarnings ("hiding")
    private static final String NAME = ModuleLegacy.resources.get("com.obvelor.lisa.test.EventSubprocessCompanion.editor.title");

    /**
     * Choices for the event-type combo editor: every TestEvent name except those in
     * excludedEvents, sorted.
     */
    private static final Vector<I18nString> eventNames;
    /**
     * Choices for the property combo editor: the keys of TestEvent.I18nToAttrib, sorted.
     */
    private static final Vector<I18nString> attribNames;
    /**
     * Seeds the property table when the companion has no saved properties.
     */
    private static final Vector<I18nString> defaultAttribNames;

    /**
     * Removed from eventNames by index into TestEvent.eventNames; each index must exist in that
     * array, or class initialisation fails with an ArrayIndexOutOfBoundsException.
     */
    private static final I18nString[]               excludedEvents = {
            TestEvent.eventNames[0],  //
            TestEvent.eventNames[1],  //
            TestEvent.eventNames[2],  //
            TestEvent.eventNames[3],  //
            TestEvent.eventNames[4],  //
            TestEvent.eventNames[5],  //
            TestEvent.eventNames[6],  //
            TestEvent.eventNames[7],  //
            TestEvent.eventNames[8],  //
            TestEvent.eventNames[9],  //
            TestEvent.eventNames[10],  //
            TestEvent.eventNames[11],  //

            TestEvent.eventNames[29],  //
            TestEvent.eventNames[30],  //
            TestEvent.eventNames[31],  //
            TestEvent.eventNames[32],  //
            TestEvent.eventNames[33],  //
            TestEvent.eventNames[34],  //
            TestEvent.eventNames[35],  //
            TestEvent.eventNames[36],  //
            TestEvent.eventNames[42],  //
            TestEvent.eventNames[43],  //
            TestEvent.eventNames[44],  //
            TestEvent.eventNames[45],  //
            TestEvent.eventNames[46],  //
            TestEvent.eventNames[56],  //
            TestEvent.eventNames[57],  //
            TestEvent.eventNames[62],  //
            TestEvent.eventNames[64],  //
            TestEvent.eventNames[68],  //
            TestEvent.eventNames[69],  //
            TestEvent.eventNames[70],  //
            TestEvent.eventNames[71],  //
            TestEvent.eventNames[72],  //
            TestEvent.eventNames[75], //
    };
    
    static {
        // Copies the names into a new Vector so that removeAll and sort never touch
        // TestEvent.eventNames itself; removeAll matches by equals, so every equal entry is
        // dropped.
        eventNames = new Vector<I18nString>(Arrays.asList(TestEvent.eventNames));
        eventNames.removeAll(Arrays.asList(excludedEvents));
        Collections.sort(eventNames);
        // The key set is copied into an array before sorting, so the map itself is left unchanged
        // and the combo order does not depend on the map's iteration order.
        Collection<I18nString> evtNames = TestEvent.I18nToAttrib.keySet();
        I18nString[] evtNameArray = evtNames.toArray(new I18nString[evtNames.size()]);
        Arrays.sort(evtNameArray);
        attribNames = new Vector<I18nString>(Arrays.asList(evtNameArray));
        // Default attrib names
        I18nString[] defAttribArray = {                //
                new I18nString(ModuleCore.resources, "testevent.event.name.test.name"),  //
                new I18nString(ModuleCore.resources, "testevent.event.name.step.name"),  //
                new I18nString(ModuleCore.resources, "testevent.event.name.event.id"),  //
                new I18nString(ModuleCore.resources, "testevent.event.name.timestamp"),  //
                new I18nString(ModuleCore.resources, "testevent.event.name.short.desc"),  //
                new I18nString(ModuleCore.resources, "testevent.event.name.long.desc"), 
        };
        // Sorting fixes the order of the default rows built in setup.
        Arrays.sort(defAttribArray);
        defaultAttribNames = new Vector<I18nString>(Arrays.asList(defAttribArray));
    }

    /**
     * Set at the end of setup so that repeated display calls do not rebuild the tables or add the
     * panels a second time.
     */
    private boolean              initialized;
    private EventTableModel      model;
    private EventSubprocBrandedTable table;
    private EventPropTableModel  modelProp;
    private EventSubprocBrandedTable tableProp;
    private ExecSubProcessNode   node;
    private EventSubProcessExecEditor editor;
    /**
     * Combo-box editors that checkAndSetCellEditor installs on column 0 of each table after a
     * click on a row.
     */
    private DefaultCellEditor      cellEditorEvent;
    private DefaultCellEditor      cellEditrEventComp;

    /**
     * constructor
     */
    public EventSubprocessCompanionEditor() {
    }

    /**
     * constructor
     * 
     * @param tc
     *            the parent test case
     * @param ci
     *            the companion
     */
    public EventSubprocessCompanionEditor(TestCaseInfo tc, CompanionController ci) {
        // The guard skips the string concatenation when debug is off; a null ci throws a
        // NullPointerException here.
        if (log.isDebugEnabled()) {
            log.debug("constructing for " + ci.toString());
        }
        setCompanionInfo(tc, ci);
    }

    /**
     * Set me up with the target informations
     * 
     * @param tc
     *            the parent test case
     * @param ci
     *            the companion
     */
    public void setCompanionInfo(TestCaseInfo tc, CompanionController ci) {
        // If the companion has no custom parameters yet, a fresh EventSubprocessCompanion is
        // installed, so the casts in display and save get a non-null object; parameters of another
        // type would fail those casts with a ClassCastException.
        this.ci = ci;
        EventSubprocessCompanion evtSubproc = (EventSubprocessCompanion) ci.getCustomParameters();
        if (evtSubproc == null) {
            ci.setCustomParams(new EventSubprocessCompanion());
        }
    }

    /**
     * @see com.obvelor.lisa.editor.ObjectEditor#getHelpString()
     */
    public String getHelpString() {
        return ModuleLegacy.resources.get("com.obvelor.lisa.test.EventSubprocessCompanion.editor.help.string");
    }

    /**
     * Builds the whole UI from the companion's saved state; it returns at once after the first
     * successful run.
     */
    private void setup(EventSubprocessCompanion evtSubproc) {
        if (initialized) {
            return;
        }
        
        // setup event type table
        ParameterList eventList = evtSubproc.getEventsForView();
        // A null saved list gives an empty model, which isEditorValid then reports as having no
        // event.
        model = (eventList == null) ? new EventTableModel() : new EventTableModel(eventList);
        table = new EventSubprocBrandedTable(model, model, true, null);
        ITKOJTable jTable = table.getTable();
        // The header is removed because EventTableModel names all of its columns with empty
        // strings.
        jTable.setTableHeader(null);
        jTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jTable.setSurrendersFocusOnKeystroke(true);
        // Column 0 starts with a plain text editor; the first click on any row swaps in the combo
        // editor, which then stays for the whole column.
        jTable.getColumnModel().getColumn(0).setCellEditor(new DefaultTableCellEditor());
        // Add listener for singla click in drop down 
        cellEditorEvent = makeDefaultCellEditor(eventNames);
        jTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                checkAndSetCellEditor(e, table.getTable(), 0, cellEditorEvent);
            }
        });
        // The viewport is sized to three rows before a scrollbar appears.
        setVisibleRowCount(jTable, 3);
        
        // setup event attributes table 
        ParameterList compList = evtSubproc.getEventCompsForView();
        // With no saved properties, one row is created per default attribute, keyed by its view
        // string; the value is the model string in upper case with spaces turned into underscores,
        // so a model string "Short Desc" would become "SHORT_DESC".
        if (compList == null) {
            // Set up with default attributes
            compList = new ParameterList();
            for(I18nString attrib: defaultAttribNames) { 
                compList.put(attrib.getViewString(), attrib.getModelString().toUpperCase().replace(' ', '_'));         
            }        
        } 
        modelProp = new EventPropTableModel(compList);
        tableProp = new EventSubprocBrandedTable(modelProp, modelProp, true, null);
        ITKOJTable jTableProp = tableProp.getTable();
        jTableProp.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jTableProp.setSurrendersFocusOnKeystroke(true);
        jTableProp.getColumnModel().getColumn(0).setCellEditor(new DefaultTableCellEditor());
        cellEditrEventComp = makeDefaultCellEditor(attribNames);
        jTableProp.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                checkAndSetCellEditor(e, tableProp.getTable(), 0, cellEditrEventComp);
            }
        });
        // Six visible rows fit the six default attributes without scrolling.
        setVisibleRowCount(jTableProp, 6);
        
        // setup the sub-process editor
        node = evtSubproc.getSubproc();
        // A missing subprocess gets a new node, and save stores this same node back into the
        // companion.
        if (node == null) {
            node = new ExecSubProcessNode();
        }
        // Init the execution editor 
        editor = new EventSubProcessExecEditor(node, ci);
        // The execution editor is displayed before it is wrapped in its panel.
        editor.display();
        
        // bundling it up
        JPanel pnlEvents = new JPanel(new BorderLayout());
        pnlEvents.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("com.obvelor.lisa.test.EventSubprocessCompanion.editor.label.event.types")));
        pnlEvents.add(table, BorderLayout.CENTER);
        JPanel pnlEventComps = new JPanel(new BorderLayout());
        pnlEventComps.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("com.obvelor.lisa.test.EventSubprocessCompanion.editor.label.properties")));
        pnlEventComps.add(tableProp, BorderLayout.CENTER);
        JPanel pnlSubproc = new JPanel(new BorderLayout());
        pnlSubproc.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("com.obvelor.lisa.test.EventSubprocessCompanion.editor.label.subprocess")));
        pnlSubproc.add(editor, BorderLayout.CENTER);
        
        // Each panel is added under a string constraint that the ExpressionLayout places.
        setLayout(new ExpressionLayout("EventSubprocessCompanionEditor.layout"));
        add("table",        pnlEvents);
        add("event",        pnlEventComps);
        add("subprocess",   pnlSubproc);
        
        initialized = true;
    }

    /**
     * @see com.obvelor.lisa.editor.ObjectEditor#display()
     */
    public void display() {
        // Requires setCompanionInfo to have set ci first; a no-argument instance without it throws
        // a NullPointerException here.
        EventSubprocessCompanion evtSubproc = (EventSubprocessCompanion) ci.getCustomParameters();
        setup(evtSubproc);
    }

    /**
     * @see com.obvelor.lisa.editor.ObjectEditor#isEditorValid()
     */
    public String isEditorValid() {
        // Returns null when valid, or else a localized message. Only the first event row's key is
        // checked, so an empty table or a blank first row fails even if later rows are filled. The
        // subprocess must name a test case file.
        if (model.getParameters().size() == 0 || StrUtil.isEmpty(model.getParameters().get(0).getKey())) {
            return ModuleLegacy.resources.get("com.obvelor.lisa.test.EventSubprocessCompanion.editor.error.no.event");

        } else if (StrUtil.isEmpty(node.getTcFile())) {
            return ModuleLegacy.resources.get("com.obvelor.lisa.test.EventSubprocessCompanion.editor.error.no.subprocess");

        }
        return null;
    }

    /**
     * @see com.obvelor.lisa.editor.ObjectEditor#save()
     */
    public void save() {
        // Writes the two tables back into the companion. editor.save is called before the node is
        // stored, so the node holds the editor's changes when it is handed over.
        EventSubprocessCompanion evtSubproc = (EventSubprocessCompanion) ci.getCustomParameters();
        // save event types
        evtSubproc.setEvents(model.getParameters());
        // save event components
        evtSubproc.setEventComps(modelProp.getParameters());        
        // save exec
        editor.save();
        evtSubproc.setSubproc(node);
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Joins the localized title with the companion parameters' own string; only the title is
        // shown when ci is unset.
        StringBuilder sb = new StringBuilder();
        sb.append(NAME);
        if (ci != null) {
            sb.append(ci.getCustomParameters().toString());
        }
        return sb.toString();
    }

    // inner classes to handle the brandedtable details
    ////////////////////////////////////////////////////////////////////////////

    class EventSubprocBrandedTable extends BrandedTable {
        /**
         * The same object serves as both handler and model, so the table's add and delete buttons
         * call the model's addRow and delRow.
         */
        EventSubprocBrandedTable(BrandedTableHandler bth, TableModel model, boolean autoRender, String title) {
            super(bth, model, autoRender, title);
            // remove order buttons
            getButtonPanel().setOrderingVisible(false);
        }
        // remove autoenable on edit actions
        @Override
        protected void crossVerify() {
            // Runs after the base class has enabled or disabled the actions, so the up and down
            // actions always end up disabled, matching the empty move handlers in both models.
            super.crossVerify();
            if (upAction != null) upAction.setEnabled(false);
            if (downAction != null) downAction.setEnabled(false);
        }
    }

    /**
     * Builds a non-editable combo editor over the given shared Vector. Editing starts on the
     * second click, and on OS X the combo gets a gray line border.
     */
    private DefaultCellEditor makeDefaultCellEditor(Vector<I18nString> values) {
        JComboBox<I18nString> combo = new JComboBox<I18nString>(values);
        combo.setEditable(false);
        combo.setOpaque(true);
        DefaultCellEditor cellEditr = new DefaultCellEditor(combo);
        cellEditr.setClickCountToStart(2);
        if (OSUtils.isOSX()) {
            combo.setBorder(BorderFactory.createLineBorder(Color.GRAY)); 
        }
        return cellEditr;
    }

    /**
     * Change cellEditor of the cell at row position where mouse click is made  
     * 
     * @param e         The responsible MouseEvent
     * @param jTable    JTable where the click occurred
     * @param col       Index of column that should have the cell editor changed
     * @param cellEditor New cell editor
     */
    private void checkAndSetCellEditor(MouseEvent e, ITKOJTable jTable, int col, DefaultCellEditor cellEditor) {
        // rowAtPoint returns -1 for a click below the last row, which leaves the editor unchanged.
        // Otherwise the editor is set on the whole column, so it applies to every row, and the
        // identity check skips setting it again.
        int rowIndex = jTable.rowAtPoint(e.getPoint());
        if (rowIndex >= 0) {
            TableColumn column = jTable.getColumnModel().getColumn(col);
            if (column.getCellEditor() != cellEditor) {
                column.setCellEditor(cellEditor);
            }
        }
    }
    

    /**
     * Set number of rows to be seen before scrollbar appears
     * 
     * @param table
     * @param rows
     */
    private void setVisibleRowCount(JTable table, int rows ) {
        // Only the height is changed: with a row height of 16 and 3 rows the viewport is 48 pixels
        // high, and the width stays the table's preferred width.
        Dimension pref = table.getPreferredSize();
        pref.height = table.getRowHeight() * rows;
        table.setPreferredScrollableViewportSize(pref);            
    }
    
    /** 
     * Common custom add row, adds the row and selects it 
     * @param model current model
     * @param currentOfTable current JTable
     */
    private  static void addRow(ParametersTableModel model, JTable currentOfTable) {
        // Appends a blank parameter and selects it; with two existing rows the new row's index is
        // 2, and it is selected as a one-row interval.
        model.addRow(new Parameter("", "", "", null));
        int lastRow = model.getParameters().size() - 1;
        currentOfTable.setRowSelectionInterval(lastRow,lastRow);
    }

    /**
     * Common custom delete row, deletes current row 
     * @param model current model
     * @param currentOfTable current JTable
     */
    private static void delRow(ParametersTableModel model, JTable currentOfTable) {
        // Deletes the currently selected row; getSelectedRow returns -1 when nothing is selected,
        // and that value is passed to the model unchanged.
        int rowIndex = currentOfTable.getSelectedRow();
        model.delRow(rowIndex);
    }

    private class DefaultTableCellEditor extends DefaultCellEditor {
        DefaultTableCellEditor() {
            // A text field with a gray line border, used as the initial column 0 editor of both
            // tables.
            super(new ITKOTextField() {
                {
                    setBorder(BorderFactory.createLineBorder(Color.GRAY));
                }
                // Swing text fields set the document's filterNewlines property to true, which
                // strips newlines from inserted text; turning it off again on every document set
                // keeps newlines in the cell value.
                public void setDocument(Document doc) {
                    super.setDocument(doc);
                    if (doc != null) {
                        doc.putProperty("filterNewlines", Boolean.FALSE);
                    }
                }
            });
        }
    }

    /**
     * Table model for the event types
     */
    class EventTableModel extends ParametersTableModel implements BrandedTableHandler {

        /**
         * Four blank column names, so the event table has no visible header text.
         */
        public EventTableModel() {
            super(new ParameterList(), false, false, false, false, null);
            setColumnNames(new String[] { "", "", "", "" });
        }

        public EventTableModel(ParameterList eventSubproc) {
            super(eventSubproc, false, false, false, false, null);
            setColumnNames(new String[] { "", "", "", "" });
        }

        /**
         * Row adding and deleting are delegated to the shared static helpers; the move methods do
         * nothing because the ordering controls are hidden and disabled.
         */
        public void addRow(JTable currentOfTable) {
            EventSubprocessCompanionEditor.addRow(this, currentOfTable);
        }

        public void delRow(JTable currentOfTable) {
            EventSubprocessCompanionEditor.delRow(this, currentOfTable);
        }

        public void moveRowUp(JTable currentOfTable) {
            // do nothing
        }

        public void moveRowDown(JTable currentOfTable) {
            // do nothing
        }

        /**
         * Left empty because the combo cell editor opens itself on the second click.
         */
        public void dblClick(JTable onTable, int row, int col) {
            // Using cell editor on double click
        }
    }

    /**
     * Supports list of properties to be picked up as event component attributes
     */
    class EventPropTableModel extends ParametersTableModel implements BrandedTableHandler {

        public EventPropTableModel() {
            // Only the first and third columns get localized headers; the other two are blank.
            super(new ParameterList(), false, true, false, false, null);
            setColumnNames(new String[] { ModuleLegacy.resources.get("com.obvelor.lisa.test.EventSubprocessCompanion.editor.column.component.name")
                    , "", ModuleLegacy.resources.get("com.obvelor.lisa.test.EventSubprocessCompanion.editor.column.save.property"), "" });
        }

        public EventPropTableModel(ParameterList eventProc) {
            super(eventProc, false, true, false, false, null);
            setColumnNames(new String[] { ModuleLegacy.resources.get("com.obvelor.lisa.test.EventSubprocessCompanion.editor.column.component.name")
                    , "", ModuleLegacy.resources.get("com.obvelor.lisa.test.EventSubprocessCompanion.editor.column.save.property"), "" });
        }
        
        /**
         * Same delegation as in EventTableModel, so both tables add and delete rows the same way.
         */
        public void addRow(JTable currentOfTable) {
            EventSubprocessCompanionEditor.addRow(this, currentOfTable);
        }

        public void delRow(JTable currentOfTable) {
            EventSubprocessCompanionEditor.delRow(this, currentOfTable);
        }

        public void moveRowUp(JTable currentOfTable) {
        	//NOP
        }

        public void moveRowDown(JTable currentOfTable) {
        	//NOP
        }

        /**
         * Left empty, as in EventTableModel, because the combo editor handles the double click.
         */
        public void dblClick(JTable onTable, int row, int col) {
            // Using cell editor on double click
        }
    }
}
