/*
 * Swing editor for a dataset step whose rows live in a large-data table file (.lds). The first
 * call to display builds the components through setup, then reads the controller's "fileName"
 * parameter and either proposes a default name or opens that file through openTableFile. The inner
 * DataModel adapts the open LargeDataTableFile to the table and puts a Boolean enabled column at
 * model index 0, so every file column index is its model index minus one. Toolbar clicks reach
 * actionPerformed, which creates, opens, adds or deletes columns, or saves. Saving maps the
 * visible column order to file columns and commits edits, on a worker thread behind a modal
 * progress dialog when the file is large.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.editor.converter.LDSToCSVConverterPanel;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.LargeDataTableFile;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.util.Parameter;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PopoutTextView;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.components.BandedTable;
import com.obvelor.util.swing.controls.ITKOJTable;
import com.obvelor.util.swing.controls.Label;
import com.obvelor.util.swing.controls.ProgressBar;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * A basic editor to edit datasets.
 */

public final class LargeDataDataSetEditor
        extends DataSetConverterEditor
        implements ActionListener {
    
    /** className */
    public final static @NonNls String CLASS = "com.obvelor.lisa.editor.LargeDataDataSetEditor";
    /**
     * Used only where no dialog is shown: a non-interactive open with unresolved properties and a
     * failed background commit.
     */
    private static Log LOG = LogFactory.getLog(LargeDataDataSetEditor.class.getName());
    /**
     * ".lds".substring(1) gives "lds", the extension without its dot, which is what the filter
     * receives.
     */
    private static SimpleFileFilter FILE_FILTER1 = new SimpleFileFilter(new String[] {".lds".substring(1)}, ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.1"));
    /**
     * Row count from which commitEdits runs on a worker thread with a progress dialog; 9999 rows
     * commit inline, 10000 rows show the dialog.
     */
    private final static int SHOW_PROGRESS_CUTOFF = 10000;

    /**
     * Stays null until setup runs, so display uses it to tell whether the components still have to
     * be built.
     */
    private DataSetController    controller;
    private JTextField           fileName;
    private JButton              create;
    private JButton              open;
    private DataModel            dataModel;
    private BrandedTable dataTable;
    private JButton              addColumn;
    private JButton              deleteColumn;
    private JButton              saveData;
    private JPanel               createPanel;
    private JTextField           rowCount;
    private JTextField           columnNames;
    /**
     * The file currently open; openTableFile gives the same object to dataModel, closes the
     * previous file before opening another, and destroy closes it.
     */
    private LargeDataTableFile   tableFile;

    /**
     * Fill in the contents on the tabs.
     */
    
    public void display() {
        // Builds the components only on the first display; later calls just refresh them.
        if (controller==null) {
            setup();
        }
        getBaseInfoEditor(controller).display();
        fillInComponents();
        // Must follow fillInComponents, because the enabled state depends on the column count,
        // which changes once a file is opened.
        setTableEnabled();
        SwingMisc.repaintContainer(this);
    }

    /**
     * setup()
     */
    private void setup() {
        controller    = (DataSetController)getController();
        fileName      = new JTextField(25);
        create        = new JButton(ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.2"));
        open          = new JButton(ModuleCore.resources.get("autogen.util.swing.controls.BrowseForStreamButton.str.1"));
        dataModel     = new DataModel();
        // This BandedTable is installed into the BrandedTable wrapper below, so both work over the
        // one dataModel; the wrapper gets dataModel twice, as table model and as the handler for
        // its row actions.
        ITKOJTable table         = new BandedTable(dataModel);
        dataTable     = new BrandedTable(dataModel, dataModel, false, null);
        addColumn     = ButtonManager.makeIconButton(ModuleLegacy.resources.get("common.addcol.b.tt"), ModuleLegacy.resources.getIcon("icon.list.colinsert"), "addcol");
        deleteColumn  = ButtonManager.makeIconButton(ModuleLegacy.resources.get("common.delcol.b.tt"), ModuleLegacy.resources.getIcon("icon.list.coldelete"), "delcol");
        saveData      = ButtonManager.makeIconButton(ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.5"), ModuleLegacy.resources.getIcon("icon.disk"), "saveData");
        // The create dialog proposes one row by default.
        rowCount      = new JTextField("1", 6);
        columnNames   = new JTextField(40);
        // createPanel is never added to this editor; it is only the message content of the confirm
        // dialog in createADataSetFile.
        createPanel   = new JPanel(new ExpressionLayout());

        // The column and save buttons sit in the wrapper's own button bar, next to its row
        // actions.
        dataTable.getButtonPanel().add(addColumn);
        dataTable.getButtonPanel().add(deleteColumn);
        dataTable.getButtonPanel().add(saveData);
        
        dataTable.setTable(table);
        dataTable.render(true);
        // With auto-resize off, a wide file scrolls horizontally instead of squeezing every column
        // into the visible width.
        dataTable.getTable().setAutoResizeMode(BandedTable.AUTO_RESIZE_OFF);
        
        create.setToolTipText(ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.7"));
        open.setToolTipText(ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.8"));
        rowCount.setToolTipText(ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.9"));
        columnNames.setToolTipText(ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.9"));

        //
        // Get the browse button ready for use.
        //
        LisaBrowseForStreamButton browse = new LisaBrowseForStreamButton(true,
                                                                        FILE_FILTER1,
                                                                        fileName,
                                                                        false);
        

        JPanel convertPanel = getDataSheetTablePanel();
        
        // Each constraint string names its component so that other constraints can place relative
        // to it, for example 'y = base.by + 2' puts the file-name row just under the base info
        // editor.
        setLayout(new ExpressionLayout());
        add(getBaseInfoEditor(controller),  "name = 'base'; place: rx = parent.rx");
        add(new JLabel(ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.10"), SwingConstants.RIGHT),
                                            "name = 'bfnL'; x += 4; y = base.by + 2; h = max(h, bfn.h, brws.h)");
        add(fileName,                       "name = 'bfn'; x = bfnL.rx + 4; y = bfnL.y; h = bfnL.h; place: rx = brws.x - 4");
        add(browse.getComponent(),          "name = 'brws'; y = bfnL.y; h = bfnL.h; size: x = bfn.rx + 4; place: x = parent.rx - w");
        add(create,                         "name = 'create'; x = bfn.x; y = bfnL.by + 4");
        add(open,                           "name = 'open'; x = create.rx + 4; y = create.y");
        // The table stops 50 pixels above the bottom of the panel, leaving the strip that
        // convertPanel fills starting 4 pixels below the table.
        add(dataTable,                        "name = 'dataTable'; y = create.by + 4; place: rx = parent.rx; by = parent.by - 50");
        add(convertPanel,                   "name = 'convertPanel'; y = dataTable.by + 4; place: rx = parent.rx; by = parent.by");
        
        // inrL takes the larger of its own width and cnL's, and cnL copies inrL's width, so both
        // labels match and both fields start at the same x.
        createPanel.add(new JLabel(ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.11"), SwingConstants.RIGHT),
                                          "name = 'inrL'; w = max(w, cnL.w); h = max(h, inr.h)");
        createPanel.add(rowCount,         "name = 'inr'; x = inrL.rx + 4; h = inrL.h; place: rx = parent.rx");
        createPanel.add(new JLabel(ModuleCore.resources.get("autogen.editor.DataSheetEditor.str.3"), SwingConstants.RIGHT),
                                          "name = 'cnL'; y = inrL.by + 4; w = inrL.w; h = max(h, cn.h)");
        createPanel.add(columnNames,      "name = 'cn'; x = cnL.rx + 4; y = cnL.y; h = cnL.h; place: rx = parent.rx");
        createPanel.add(new JLabel(ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.12")),
                                          "name = 'l'; x = cn.x; y = cnL.by + 1");

        //
        // Make sure we hear about button clicks
        //
        create.addActionListener(this);
        // All five buttons share this listener; actionPerformed tells them apart by source
        // identity.
        open.addActionListener(this);
        addColumn.addActionListener(this);
        deleteColumn.addActionListener(this);
        saveData.addActionListener(this);
    }

    /**
     * Create within Dataset Editor, bottom panel which will provide data sheet convertor button.
     * 
     */
    private JPanel getDataSheetTablePanel() {
        
        // The converter button's panel goes in the SOUTH slot so it sits at the bottom of
        // convertPanel.
        JPanel pnlDS = new JPanel(new BorderLayout());
        
        JPanel pnlBtn = new JPanel();
        JButton btnDatasheetConvertor = createDataSheetConverterButton(
                ModuleCore.resources.get("autogen.editor.DataSheetEditor.str.0")
                , ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.34"));
        
        pnlBtn.add(btnDatasheetConvertor);
        pnlDS.add(pnlBtn, BorderLayout.SOUTH);
        
        return pnlDS;
    }

    /**
     * fillInComponents()
     */
    private void fillInComponents() {
        //
        // See if we can tell if we should read in the file.
        //
        String currentFileName = controller.getParameters().getParameter("fileName").getValue();
        // Without a stored name nothing is opened; a default is proposed instead, so element
        // "Users" gives "Users.lds", prefixed with "{{LISA_RELATIVE_PROJ_ROOT}}/Data/" when the
        // test case has a project root, with "{{LISA_TC_PATH}}/" when it has none, and left bare
        // when there is no test case.
        if (StrUtil.isEmpty(currentFileName)) {
            //
            // Create a new file.
            //
            TestCaseInfo tci = controller.getTestCase();
            //
            currentFileName = ""+controller.getElementName()+".lds";
            if (tci != null) {
                if (tci.getProjectRoot() == null) {
                    currentFileName = "{{LISA_TC_PATH}}/"+currentFileName+"";
                } else {
                    currentFileName = "{{LISA_RELATIVE_PROJ_ROOT}}/Data/" + currentFileName+"";
                }
            }
            // Empties the table so it shows no columns and no rows until the user creates or opens
            // a file.
            dataModel.setTableFile(null);
        } else {
            //
            // Opening a new file.
            //
            openTableFile(controller.getTestCase().getTestExec().parseInState(currentFileName), true);
        }

        fileName.setText(currentFileName);
    }

    /**
     * Open up a new file.
     * 
     * @param fullName the expanded name of the file we're trying to open.
     * @param isInteractive true if interaction with the user is OK.
     * @return false if we barfed.
     */
    boolean openTableFile(String fullName, boolean isInteractive) {
        // The old file is closed and dropped before the new open is tried, so a failed open leaves
        // no file open and an empty table.
        if (tableFile!=null) {
            tableFile.close();
            tableFile = null;
            dataModel.setTableFile(null);
        }
        
        try {
            // Any {{...}} left after expansion means a property did not resolve, so no file is
            // opened. The data model is left empty in this case.
            if (fullName.matches(".*\\{\\{.+\\}\\}.*")) {
                // The pattern needs at least one character between the braces, so
                // "{{LISA_TC_PATH}}/a.lds" is refused while "{{}}" alone is not; interactive
                // callers see a message, others only a log entry.
                if (isInteractive) {
                    LisaGuiPanel.infoMsg(this, ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.32", fullName), ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.33"));
                } else {
                    LOG.error(ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.33"));
                }
                return false;
            }
            // Construction or setEditMode may throw; the catch below reports any Throwable in a
            // dialog, whatever isInteractive says.
            tableFile = new LargeDataTableFile(fullName);
            tableFile.setEditMode();
            // The model gets the same object as the field, so cell edits made in the table are
            // what saveFileData later commits.
            dataModel.setTableFile(tableFile);
            return true;
        } catch (Throwable th) {
            LisaGuiPanel.errorMsg(this, ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.16"), ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.17"), th);
            dataModel.setTableFile(null);
        }
        return false;
    }

    /**
     * Set the table buttons enabled and disabled properly.
     */
    private void setTableEnabled() {
        // The model reports zero columns whenever no file is set and at least one (the enabled
        // column) when a file is set, so this is true exactly when a file is open.
        boolean state = dataModel.getColumnCount() > 0;
        dataTable.getAddAction().setEnabled(state);
        addColumn.setEnabled(state);
        deleteColumn.setEnabled(state);
        saveData.setEnabled(state);
    }
    
    /**
     * actionPerformed().
     */
    
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();

        if (source == create) {
            createADataSetFile();
        } else if (source == open) {
            openTheSpecifiedFile();
        } else if (source == addColumn) {
            addNewColumn();
        } else if (source == deleteColumn) {
            deleteSelectedColumn();
        } else if (source == saveData) {
            saveFileData();
        }        
    }

    /**
     * Create a new datafile.
     */
    private void createADataSetFile() {
        // name keeps the user's text with any {{...}} properties and is what gets stored in the
        // parameter; realName is its expansion, used on the file system.
        String name = fileName.getText().trim();
        String realName = name;
        File   file = null;
        int    rows = -1;
        String[] columnNames = null;
        String message = null;
        
        // Each check sets one message and skips the rest, so only the first problem found is
        // reported.
        if (StrUtil.isEmpty(name)) {
            message = ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.18");
        } else {
            realName = controller.getTestCase().getTestExec().parseInState(name);
            file = new File(realName);
            File parent = file.getParentFile();
            // The parent directory must already exist; a bare name such as "x.lds" has a null
            // parent and is rejected.
            if ((parent==null) || !parent.isDirectory()) {
                message = ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.19");
            } else if (file.isFile()) {
                if (!LisaGuiPanel.askYesNo(this, ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.20"), ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.21"))) {
                    return;
                }
            }
        }

        if (message==null) {
            //
            // First show them a little dialog that will let them get the number of columns and the number of rows.
            //
            if (JOptionPane.showConfirmDialog(LisaFrame.getInstance(), createPanel, ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.22"), JOptionPane.OK_CANCEL_OPTION)!=JOptionPane.OK_OPTION) {
                return;
            }
            String colSpec = this.columnNames.getText().trim();
            // Text that is not a number becomes -1, so it is rejected in the same way as 0 or a
            // negative count.
            rows = StrUtil.safeIntValue(rowCount.getText(), -1);
            if (rows < 1) {
                message = ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.23");
            } else if (StrUtil.isEmpty(colSpec)) {
                message = ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.24");
            } else {
                // The comma-separated text becomes the column names, one per entry, and its length
                // sets the file's column count.
                columnNames = StrUtil.makeArrayFromCommas(colSpec);
            }
        }
        
        if (message==null) {
            try {
                // The project panel is refreshed only when the test case has a project root.
                createEmptyFile(file, rows, columnNames, controller.getTestCase().getProjectRoot() != null);
                // The parameter changes only when the new file actually opens, and it stores the
                // unexpanded name.
                if (openTableFile(realName, true)) {
                    controller.getParameters().getParameter("fileName").setValue(name);
                }
                // Button state is recomputed whether or not the open succeeded, since a failed
                // open leaves the table empty.
                setTableEnabled();
            } catch (Throwable th) {
                LisaGuiPanel.errorMsg(this, ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.16"), ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.25"), th);
            }
        } else {
            LisaGuiPanel.errorMsg(this, ModuleCore.resources.get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.29"), message);
        }
    }

    /**
     * Create the file.
     * 
     * @param file is the file.
     * @param rows is the number of rows.
     * @param columnNames are the column names
     * @param inProject true if the project panel should be refreshed afterwards.
     * @throws Exception
     */
    private void createEmptyFile(File file, int rows, String[] columnNames, boolean inProject) throws Exception {
        // The creator is sized to the number of names; each requested row is then added with
        // addRow(true), as DataModel.addRow does for a new row.
        LargeDataTableFile creator = new LargeDataTableFile(columnNames.length);
        for (int loop=0; loop<columnNames.length; loop++) {
            creator.setColumnName(loop, columnNames[loop]);
        }
        for (int loop=0; loop<rows; loop++) {
            creator.addRow(true);
        }
        // If the stream cannot be opened the exception leaves before the try, and there is no
        // stream to close.
        FileOutputStream out = new FileOutputStream(file);
        // The stream is closed whether or not finalizeContent succeeds.
        try {
            creator.finalizeContent(out);
        } finally {
            out.close();
        }
        // The refresh happens only after the file has been fully written and closed.
        if (inProject) {
            LisaFrame.getLisaMainPanel().refreshProjectPanel();
        }
    }

    /**
     * Opens the file that is specified in the file name text box.
     */
    private void openTheSpecifiedFile() {
        // Same name handling as createADataSetFile, but the expanded path must already name an
        // existing file.
        String name = fileName.getText().trim();
        String realName = name;
        File   file = null;
        String message = null;
        
        if (StrUtil.isEmpty(name)) {
            message = ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.18");
        } else {
            realName = controller.getTestCase().getTestExec().parseInState(name);
            file = new File(realName);
            // isFile is false for directories as well as missing paths, so both give the same
            // error.
            if (!file.isFile()) {
                message = ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.26");
            }
        }

        if (message==null) {
            if (openTableFile(realName, true)) {
                controller.getParameters().getParameter("fileName").setValue(name);
            }
            setTableEnabled();
        } else {
            // This error dialog is parented to the main frame rather than this editor.
            LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleCore.resources.get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.29"), message);
        }
    }

    /**
     * Add a column.
     */
    
    private void addNewColumn() {
        // An empty answer adds nothing.
        String newName = LisaGuiPanel.getTextField(this, ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.27"), ModuleCore.resources.get("autogen.editor.DataSetBaseInfoEditor.str.8"));
        if (!StrUtil.isEmpty(newName)) {
            // The new column is appended after the last file column.
            dataModel.addColumn(newName);
        }
    }

    /**
     * deleteSelectedColumn()
     */
    private void deleteSelectedColumn() {
        // The selection is a view index; the user may have dragged columns, so it is converted to
        // a model index before use.
        int column = dataTable.getTable().getSelectedColumn();
        if (column >= 0) {
            column = dataTable.getTable().convertColumnIndexToModel(column);
            // Model column 0 is the enabled flag and cannot be deleted; any other column is
            // deleted only after the user confirms for that column's name.
            if ((column > 0) && LisaGuiPanel.askYesNo(this, ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.28"), ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.29", dataModel.getColumnName(column)))) {
                dataModel.deleteColumn(column);
            }
        }
    }

    
    /**
     * Are we valid?
     * 
     * @return the validation result of the base info editor.
     */
    
    public String isEditorValid() {
        // dataTable is null until setup runs; ending cell editing first pushes a half-typed value
        // into the model.
        if (dataTable != null) {
            SwingMisc.endTableCellEditing(dataTable.getTable());
        }
        return getBaseInfoEditor(controller).isEditorValid();
    }

    /**
     * Save parameters back.
     */
    
    public void save() {
        // Base info is saved first, then the file's own edits are committed.
        getBaseInfoEditor(controller).save();
        saveFileData();
    }

    /**
     * Save the current outstanding data.
     */
    private void saveFileData() {
        // The parameter takes the text field's current content even when no file is open.
        Parameter backingFile = controller.getParameters().getParameter("fileName");
        backingFile.setValue(fileName.getText());
        if (dataTable != null) {
            // Finishes any open cell editor so its value is part of the commit.
            SwingMisc.endTableCellEditing(dataTable.getTable());
        }
        if (this.tableFile != null) {
            //
            // Make sure that we've correctly mapped in all of the columns.
            //
            try {
                // Example: file columns A and B are model columns 1 and 2; if B is dragged before
                // A the view order is model 0, 2, 1, which gives the mapping [1, 0].
                int[] mapping = new int[tableFile.getColumnCount()];
                
                int index = 0;
                for (int loop=0; loop<dataModel.getColumnCount(); loop++) {
                    int column = dataTable.getTable().convertColumnIndexToModel(loop);
                    // Model column 0 is the enabled flag, not a file column, so it is skipped
                    // rather than mapped; every other model index drops by one to become a file index.
                    if (column!=0) {
                        mapping[index++] = column-1;
                    }
                }
                
                //
                // Write out our edits.
                //
                if (this.tableFile.hasOutstandingEdits(mapping)) {
                    commitEdits(mapping);
                }
                //
                // Make sure that our table still looks good.
                //
                dataTable.getTable().createDefaultColumnsFromModel();
            } catch (Throwable th) {
                // A failure from the worker thread is rethrown by commitEdits and lands here too.
                LisaGuiPanel.errorMsg(this, ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.16"), ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.30"), th);
            }
        }
    }

    /**
     * Commit the edits to the file.
     * 
     * @param mapping is the column mapping.
     * @throws Exception on error.
     */
    private void commitEdits(final int[] mapping) throws Exception {
        // Smaller files commit on the calling thread with no label or progress bar.
        if (this.tableFile.getRowCount() < SHOW_PROGRESS_CUTOFF) {
            this.tableFile.commitEdits(mapping, null, null);
        } else {
            //
            // A monster update.
            //
            final Label       label    = new Label();
            final ProgressBar    progress = new ProgressBar();
            // A one-element array lets the anonymous worker hand an exception back, because
            // captured locals must be final.
            final Exception[] exception = new Exception[1];
            // The dialog is modal, so setVisible(true) below blocks the caller until the worker
            // disposes it.
            final JDialog    dialog   = new JDialog(LisaFrame.getInstance(), ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.31"), true);
            Runnable         worker   = new Runnable() { 
                                            public void run() {
                                                try {
                                                    // Runs off the event thread and reports through the
                                                    // label and progress bar it is given.
                                                    tableFile.commitEdits(mapping, label, progress);
                                                } catch (Exception e) {
                                                    LOG.error("An error occurred committing our edits.", e);
                                                    exception[0] = e;
                                                }
                                                // The dispose comes after the catch, so the dialog
                                                // closes on the event thread whether the commit
                                                // worked or failed.
                                                SwingUtilities.invokeLater(new Runnable() {
                                                    public void run() {
                                                        dialog.dispose();
                                                    }});
                                            }};
            JComponent contents = (JComponent)dialog.getContentPane();
            label.setHorizontalAlignment(SwingConstants.LEFT);
            progress.setUpdateThreshhold(1000);
            contents.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
            contents.setLayout(new BorderLayout(4,4));
            contents.add(label, BorderLayout.NORTH);
            contents.add(progress, BorderLayout.SOUTH);
            dialog.pack();
            // Keeps the height from pack but fixes the width at 300 pixels.
            dialog.setSize(300, dialog.getHeight());
            dialog.setResizable(false);
            dialog.setLocationRelativeTo(null);
            //
            // Start up our thread.
            //
            new Thread(worker).start();
            //
            // And hang until the update is completed.
            //
            dialog.setVisible(true);
            // A failure recorded by the worker is rethrown on the caller's thread, so saveFileData
            // reports it as it would for the inline path.
            if (exception[0]!=null) {
                throw exception[0];
            }
        }
    }

    //
    // Datamodel
    //

    /**
     * DataModel for the data table.
     */
    private final class DataModel
            extends AbstractTableModel
            implements BrandedTableHandler {
        /**
         * Set only through setTableFile; when it is null the model shows no rows or columns.
         */
        private LargeDataTableFile tableFile = null;

        DataModel() {
            
        }

        /**
         * Set the tablefile for this viewer.
         */
        void setTableFile(LargeDataTableFile tableFile) {
            this.tableFile = tableFile;
            // A structure change is fired because the column count and names depend on which file
            // is set.
            fireTableStructureChanged();
        }

        
        /**
         * Get row count.
         */
        public int getRowCount() {
            return (this.tableFile==null) ? 0 : this.tableFile.getRowCount();
        }

        
        /**
         * Get column count.
         */
        public int getColumnCount() {
            // One extra for the enabled column, so a file with 3 columns gives 4 model columns.
            return (this.tableFile==null) ? 0 : this.tableFile.getColumnCount()+1;
        }

        
        /**
         * Get column name.
         */
        public String getColumnName(int column) {
            // Column 0 takes its header from resources; any other index is shifted down one to
            // name the file column.
            return (column==0) ? ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.DataModel.str.0") :this.tableFile.getColumnName(column-1);
        }

        
        /**
         * Get the column class.
         */
        public Class<?> getColumnClass(int column) {
            // Boolean for column 0 lets JTable render and edit it as a check box; every file
            // column is text.
            return (column==0) ? Boolean.class : String.class;
        }

        /**
         * Add a row.
         */
        
        public void addRow(JTable table) {
            try {
                // The index is read before adding, so it names the new last row: with 5 rows the
                // insert is reported at index 5.
                int row = getRowCount();
                this.tableFile.addRow(true);
                fireTableRowsInserted(row, row);
            }catch (Throwable exp) {
                // Failures are only printed, with no dialog.
                exp.printStackTrace();
            }
        }

        
        /**
         * Delete a row.
         */
        public void delRow(JTable table) {
            // Walks the selection from the end so deleting a higher row does not shift the indices
            // of rows still to be deleted; getSelectedRows returns them in ascending order.
            int[] rows = table.getSelectedRows();
            
            //
            // Delete the rows.
            //
            for (int loop=rows.length-1; loop>=0; loop--) {
                int row = rows[loop];
                // Each index is checked against the current count before it is deleted.
                if (row >= 0 && row < getRowCount()) {
                    this.tableFile.deleteRow(row);
                    fireTableRowsDeleted(row, row);
                }
            }
        }

        
        /**
         * Move a row up.
         * @param table
         */
        public void moveRowUp(JTable table) {
            int row = table.getSelectedRow();
            // The top row cannot move up; selecting row 3 swaps it with row 2 and moves the
            // selection to row 2.
            if ((row > 0) && (row<getRowCount())) {
                int other = row - 1;
                this.tableFile.swapRows(other, row);
                fireTableRowsUpdated(other, row);
                table.setRowSelectionInterval(other, other);
            }
        }

        
        /**
         * Move row down.
         * @param table
         */
        public void moveRowDown(JTable table) {
            int row = table.getSelectedRow();
            // The last row cannot move down, hence row < count - 1; selecting row 2 swaps it with
            // row 3 and the selection follows.
            if ((row >= 0) && (row<getRowCount()-1)) {
                int other = row + 1;
                this.tableFile.swapRows(row, other);
                fireTableRowsUpdated(row, other);
                table.setRowSelectionInterval(other, other);
            }
        }

        
        /**
         * Double click action.
         */
        public void dblClick(JTable table, int tableRow, int tableColumn) {
            
            // Converts to a model index and subtracts one for the enabled column, which gives -1
            // and is ignored.
            final int column = table.convertColumnIndexToModel(tableColumn)-1;
            if (column >= 0) {
                try {
                    PopoutTextView.launchExtendedView(LisaFrame.getMe(), ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.DataModel.str.1"), this.tableFile.getCellValue(tableRow, column), true, true, null, false, 80);
                    PopoutTextView popout = PopoutTextView.getCurrentViewer();
                    // The cell is written back only when the viewer returned by getCurrentViewer
                    // reports a change.
                    if (popout.isChanged()) {
                        this.tableFile.setCellValue(popout.getEditor().getText(), tableRow, column);
                        fireTableRowsUpdated(tableRow, tableRow);
                    }
                } catch (Throwable exp) {
                    // Read or write failures are logged and the cell is left unchanged.
                    LOG.error("An exception occurred accessing a cell value.", exp);
                }
            }        
        }

        
        /**
         * Add a column.
         */
        void addColumn(String name) {
            // Inserting at the current column count places the new column after the last one.
            this.tableFile.addColumn(this.tableFile.getColumnCount(), name);
            fireTableStructureChanged();
        }

        /**
         * Delete a column.
         */
        void deleteColumn(int column) {
            // Takes a model index and converts it to the file index.
            this.tableFile.deleteColumn(column-1);
            fireTableStructureChanged();
        }

        /**
         * getValueAt()
         */
        
        public Object getValueAt(int rowIndex, int columnIndex) {
            try {
                // Any failure while reading, including having no file, shows an empty cell.
                return (columnIndex==0) ? Boolean.valueOf(this.tableFile.isEnabled(rowIndex)) : this.tableFile.getCellValue(rowIndex, columnIndex-1);
            } catch (Throwable th) {
                return null;
            }
        }

        
        /**
         * All cells are editable.
         */
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Editing is allowed in the enabled column too, which is why setValueAt handles column
            // 0.
            return true;
        }

        
        /**
         * Set a value.
         */
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Values follow getColumnClass: a Boolean for column 0 and a String for every file
            // column.
            if (columnIndex == 0) {
                this.tableFile.setEnabled(rowIndex, ((Boolean)aValue).booleanValue());
            } else {
                this.tableFile.setCellValue((String)aValue, rowIndex, columnIndex-1);
            }
            // The whole row is reported as updated so every cell in it is redrawn.
            fireTableRowsUpdated(rowIndex, rowIndex);
        }
    }

	@Override
	public void destroy(){
		// The field is cleared after closing, so a later openTableFile does not close the same
		// file again.
		if (tableFile != null){
			tableFile.close();
			tableFile = null;
		}
	}

    /**
     * @see com.obvelor.lisa.editor.DataSetConverterEditor#runConversion()
     */
    
	@Override
	protected void runConversion() {
        // Passes the current tableFile, which is null when no file is open.
        DataSetController ds = (DataSetController)getController();
        LDSToCSVConverterPanel.showLDSConverterDialog(LisaFrame.getMe(), ds, tableFile);
	}
}
