/*
 * Provides a Swing panel for choosing and editing the DataSet behind a DataSetDataProvider.
 * display wraps the provider's current data set in a controller. The Set button opens a popup of
 * data set types, and choosing one creates a new controller through the same setDataSet path.
 * setDataSet swaps the embedded controller editor in and out of the layout slot named 'e', and it
 * hides the base info part of that editor. save only acts on valid input: it writes the
 * controller's XML inside a wrapper root, parses it back, and hands it to provider.initialize.
 * display must run before save because it is the only place that sets the provider.
 */
package com.obvelor.lisa.vse.observed;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.DataSetBaseInfoEditor;
import com.obvelor.lisa.editor.DataSetController;
import com.obvelor.lisa.editor.DataSheetController;
import com.obvelor.lisa.editor.FullTypeExplain;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.model.EditorUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

import org.w3c.dom.Element;

/**
 * An editor panel for modifying DataSet data providers.
 *
 */
@SuppressWarnings("serial")
public final class DataSetDataProviderEditor extends DataProviderEditor implements ActionListener {

    /**
     * Built once and shared by all instances; the popup menu and the controller factory at 693
     * both read it.
     */
    private static final Map<String, List<FullTypeExplain>> TYPE_MAP = DataSetController.getDataSetDetails();
    
    /**
     * The current data provider
     */
    private DataSetDataProvider provider;
    
    /**
     * The current data set controller
     */
    private DataSetController controller;
    
    /**
     * Info about the current test case
     */
    private TestCaseInfo tci = new TestCaseInfo("bogus");

    /**
     * The type of data set
     */
    private JLabel dataSetType = new JLabel();
    
    /**
     * The <b>Set</b> button
     */
    private JButton set = new JButton(ModuleLegacy.resources.get("vse.ds.data.provider.set"));
    
    /**
     * The set popup menu
     */
    private JPopupMenu setMenu = new JPopupMenu();
    
    /**
     * Label to display when there is no dataset
     */
    private JLabel noEditor = new JLabel();
    
    /**
     * The current editor
     */
    private CustomEditor editor = null;
 
    /**
     * Creates a new editor.
     */
    DataSetDataProviderEditor() {
        // ExpressionLayout constraints name each component: the type label 'l' ends 4 pixels left
        // of the button 's', the button sits at the right edge, and the editor slot 'e' fills the
        // space below the label.
        setLayout(new ExpressionLayout());
        add(dataSetType, "name = 'l'; h = max(h, s.h); place: rx = s.x - 4");
        add(set, "name = 's'; h = max(h, l.h); size: x = l.rx + 4; place: x = parent.rx - w");
        add(noEditor, "name = 'e'; y = l.by + 2; place: rx = parent.rx; by = parent.by");
        // This panel is also passed as the listener to the menus built at 681, so actionPerformed
        // handles both the button and the menu choices.
        set.addActionListener(this);
    }
    
    /**
     * Set the test case info.
     * 
     * @param tci the test case info
     */
    public void setTestCaseInfo(TestCaseInfo tci) {
        this.tci = tci;
    }   
    
    /**
     * {@inheritDoc}
     */
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == set) {
            showSetMenu();
        } else if (EditorUtils.isCreateControllerCmd(event.getActionCommand())) {
            setDataSet(event.getActionCommand());
        }
    }

    /**
     * Display the set menu
     */
    private void showSetMenu() {
        // The popup is built lazily on first use and then reused.
        if (setMenu.getComponentCount() == 0) {
            buildSetPopup();
        }
        Dimension pref = setMenu.getPreferredSize();
        Dimension size = getSize();
        int sbX = set.getX();
        int available = size.width - sbX;
        // The menu opens under the button unless it would run past the panel's right edge. For
        // example, with a panel width of 300, a button at x 220 and a menu width of 150, only 80
        // pixels are free, so x becomes 150 and the menu's right edge lines up with the panel's.
        int x = (available >= pref.width) ? sbX : size.width - pref.width;
        setMenu.show(this, x, set.getHeight());
    }
    
    /**
     * Build the set popup menu
     */
    private void buildSetPopup() {
        for (JMenu menu : EditorUtils.createAddMenus(TYPE_MAP, this, null)) {
            setMenu.add(menu);
        }        
        setMenu.pack();
    }
    
    /**
     * Sets the data set
     * 
     * @param command indicates which data set is set
     */
    private void setDataSet(String command) {
        setDataSet((DataSetController) EditorUtils.createController("datasets", TYPE_MAP, command, tci, null)); 
    }
    
    /**
     * Sets the data set
     * 
     * @param controller the new data set to set
     */
    private void setDataSet(DataSetController controller) {
        this.controller = controller;
        dataSetType.setText((controller == null) ? "" : controller.getTypeName());
        // Exactly one of noEditor and editor occupies slot 'e' at any time, so the one shown now
        // is removed before the replacement is added.
        remove(editor == null ? noEditor : editor);
        if (controller == null) {
            add(noEditor, "name = 'e'; y = l.by + 2; place: rx = parent.rx; by = parent.by");
            editor = null;
        } else {
            controller.renameElement("ObservedSystemDataSet");
            controller.local = true;
            // Runs before getEditor so that a new data sheet already shows the seeded columns.
            handleSpecialCases(controller);
            editor = controller.getEditor();
            add(editor, "name = 'e'; y = l.by + 2; place: rx = parent.rx; by = parent.by");
            editor.display();
            // Runs after display, once the editor's child components are in place to be searched.
            mungeTheEditor();
        }
    }
    
    /**
     * Handle any special cases related to specific data sets
     * 
     * @param controller the current DataSet
     */
    private void handleSpecialCases(DataSetController controller) {
        if (controller instanceof DataSheetController) {
            DataSheetController dsController = (DataSheetController) controller;
            // Only a sheet with no columns is seeded, with the four provider columns and one blank
            // row. Sheets that already have columns are left as they are.
            if (dsController.getTable().getColumnNames().size() == 0) {
                List<String> columns = new ArrayList<String>(4);
                List<List<String>> rows = new ArrayList<List<String>>(1);
                List<String> row = new ArrayList<String>(4);
                columns.add(DataSetDataProvider.ID_COLUMN);
                columns.add(DataSetDataProvider.TS_COLUMN);
                columns.add(DataSetDataProvider.RESP_COLUMN);
                columns.add(DataSetDataProvider.STD_DEV_COLUMN);
                row.add("");
                row.add("");
                row.add("");
                row.add("");
                rows.add(row);
                dsController.getTable().setColumnNames(columns);
                dsController.getTable().setRowData(rows);
            }
        }
    }
    
    /**
     * Hide stuff we don't need
     */
    private void mungeTheEditor() {
        DataSetBaseInfoEditor baseEditor = findBaseEditor(editor);
        if (baseEditor != null) {
            baseEditor.setEditorVisible(false);
        }
    }
    
    /**
     * Finds the data set base info editor within the given container.
     * 
     * @param container the container to search
     * @return the found base info editor, <code>null</code> if it is not found
     */
    private DataSetBaseInfoEditor findBaseEditor(Container container) {
        // The search is depth-first and returns the first match, which may be the container
        // itself.
        if (container instanceof DataSetBaseInfoEditor) {
            return (DataSetBaseInfoEditor) container;
        }
        
        for (Component child : container.getComponents()) {
            if (child instanceof Container) {
                DataSetBaseInfoEditor result = findBaseEditor((Container) child);
                if (result != null) {
                    return result;
                }
            }
        }
        
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public void display(ObservedSystemDataProvider observedSystemDataProvider) {
        // Any provider type other than DataSetDataProvider fails this cast with a
        // ClassCastException.
        provider = (DataSetDataProvider) observedSystemDataProvider;
        DataSet dataSet = provider.getDataSet();
        // A provider without a data set shows the empty noEditor label.
        setDataSet((dataSet != null) ? DataSetController.factory(tci, dataSet) : null);
    }
    
    /**
     * {@inheritDoc}
     */
    public String isEditorValid() {
        // Having no data set chosen counts as invalid input and produces a message, so save does
        // nothing in that case.
        return editor == null ? ModuleLegacy.resources.get("vse.ds.data.provider.no.dataset") : editor.isEditorValid();
    }
    
    /**
     * {@inheritDoc}
     */
    public void save() {
        if (isEditorValid() == null) {
            editor.save();
            
            // Write the data set as XML and re-initialize the provider from it
            StringWriter writer = new StringWriter();
            PrintWriter out = new PrintWriter(writer);
            XMLUtils.streamXMLHeader(out);
            // The wrapper root makes the controller's XML a child element, which is where
            // initialize looks for it.
            out.println("<Bogus>");
            controller.writeXML(out);
            out.println("</Bogus>");
            out.close();
            String xml = writer.toString();
            try {
                Element element = (XMLUtils.openXMLDocFromStrBuffer(xml).getDocumentElement());
                // If parsing or initialization fails, an error dialog is shown instead of the
                // exception being passed to the caller.
                provider.initialize(element);
            } catch (Throwable th) {
                LisaGuiPanel.errorMsg(
                    LisaFrame.getInstance(), 
                    ModuleVSE.resources.get("autogen.vse.observed.DataSetDataProviderEditor.str.4"), 
                    ModuleVSE.resources.get("autogen.vse.observed.DataSetDataProviderEditor.str.5"), 
                    th
                );
            }
        }
    }
}
