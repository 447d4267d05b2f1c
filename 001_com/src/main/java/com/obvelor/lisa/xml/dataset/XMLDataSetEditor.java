/*
 * Swing editor that shows the model's records in a center panel, with a tabbed pane above for base
 * info and advanced settings. display takes the model from the controller, asking it to create one
 * if absent, and fills the panels. save writes the base info and then the model to disk. display
 * has to run before isEditorValid or save, because both use the fields it sets.
 */
package com.obvelor.lisa.xml.dataset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.BaseDataSetEditor;
import com.obvelor.lisa.editor.DataSetBaseInfoEditor;
import com.obvelor.lisa.xml.ModuleXML;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.JTabbedPane;

import org.apache.log4j.Logger;

public class XMLDataSetEditor extends BaseDataSetEditor
{

    @NonNls
    public static final String CLASS = "com.obvelor.lisa.xml.dataset.XMLDataSetEditor";

    private static final Logger logger = Logger.getLogger(XMLDataSetEditor.class);

    private XMLDataSetModel xmlDataSetModel;

    private JTabbedPane settingsTabbedPane;

    private DataSetBaseInfoEditor dataSetBaseInfoEditor;

    private AdvancedSettingsPanel advancedSettingsPanel;

    private XMLDataSetEditorPanel editorPanel;

    public XMLDataSetEditor()
    {
        initComponents();
    }

    private void initComponents()
    {
        setLayout(new BorderLayout());

        editorPanel = new XMLDataSetEditorPanel();
        add(editorPanel, BorderLayout.CENTER);

        advancedSettingsPanel = new AdvancedSettingsPanel();

        settingsTabbedPane = new JTabbedPane(JTabbedPane.TOP);
        settingsTabbedPane.add(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetEditor.str.0"), advancedSettingsPanel);
        add(settingsTabbedPane, BorderLayout.NORTH);
    }

    public boolean isEditorCompact()
    {
        return false;
    }

    public void display()
    {
        XMLDataSetController controller = (XMLDataSetController) getController();

        xmlDataSetModel = controller.getXMLDataSetModel();

        // With no model yet, the controller also assigns a new directory path, which the advanced
        // settings panel shows below.
        if (xmlDataSetModel == null) {
            xmlDataSetModel = controller.createXMLDataSetModel();
        }

        editorPanel.setDataSetModel(xmlDataSetModel);
        // The panel gets the test case's TestExec so it can work with state properties.
        editorPanel.setTestExec(controller.getTestCase().getTestExec());

        // The base info tab is created once and kept as the first tab.
        if (dataSetBaseInfoEditor == null) {
            dataSetBaseInfoEditor = getBaseInfoEditor(controller);
            settingsTabbedPane.add(dataSetBaseInfoEditor, 0);
            settingsTabbedPane.setTitleAt(0, ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetEditor.str.1"));
            settingsTabbedPane.setSelectedIndex(0);
        }

        // Runs on every display, so the base info tab shows the controller's current values.
        dataSetBaseInfoEditor.display();

        advancedSettingsPanel.setDirectoryPath(controller.getDirectoryPath());
    }

    public String isEditorValid()
    {
        return dataSetBaseInfoEditor.isEditorValid();
    }

    public void save()
    {
        dataSetBaseInfoEditor.save();

        try {
            // A write failure is only logged, so the caller is not told that saving failed.
            xmlDataSetModel.write();
        } catch (IOException e) {
            logger.error("Error saving XML data set.", e);
        }

    }
}
