/*
 * Dialog that creates or edits a data set file. A combo lists every data set type, and choosing
 * one swaps in that type's custom editor, backed by a single cached controller. With an existing
 * file, its root "type" attribute picks the initial entry and its contents are migrated into the
 * controller. Without one, the first text field in the editor is treated as the name and gates the
 * OK button. On OK the controller's XML is written, and the written file becomes the selection.
 */
package com.obvelor.lisa.mobile.crawler.ui;

import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.DataSetController;
import com.obvelor.lisa.editor.FullTypeExplain;
import com.obvelor.lisa.editor.Intersections;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.mobile.ui.Messages;
import com.obvelor.lisa.mobile.ui.dialogs.AbstractSelectionDialog;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.DataSetImpl;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.MutableGridPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * An editor to create data sets.
 */
public class DataSetEditor extends AbstractSelectionDialog<File> {

    private static final long serialVersionUID = 1L;

    private static final Messages I18N = Messages.forClass(DataSetEditor.class);

    private static Log logger = LogFactory.getLog(DataSetEditor.class);

    public static final String DATASET_FILE_EXTENSION = ".dataset";

    /**
     * Loaded once when the class initializes and shared by every editor; each list entry becomes
     * one combo item.
     */
    private static final Map<String, List<FullTypeExplain>> DATASET_TYPE_MAP = DataSetController.getDataSetDetails();

    private static final Intersections dsIntersections = new Intersections("datasets");

    private DefaultComboBoxModel<FullTypeExplain> datasetTypeComboModel = new DefaultComboBoxModel<>();

    private JComboBox<FullTypeExplain> datasetTypeCombo = new JComboBox<>(datasetTypeComboModel);

    /**
     * Stays null when editing an existing data set, and also when the chosen editor has no text
     * field.
     */
    private JTextField nameField = null;

    private JPanel editorPanel = new JPanel();

    /**
     * Null until doOk writes a file; reset to null if writing fails.
     */
    private File newDataSetFile = null;

    private DataSetController dsController;

    private final File projectRoot, existingDataSet;

    /**
     * Constructor.
     *
     * @param owner
     */
    public DataSetEditor(JFrame owner, File projectRoot, File existingDataSet) {
        super(owner);
        this.projectRoot = projectRoot;
        this.existingDataSet = existingDataSet;
        // Filling the empty combo model selects its first item, which fires the combo's action
        // listener and builds that type's editor.
        create();
        populate();
    }

    @Override
    public File getSelection() {
        return newDataSetFile;
    }

    @Override
    public boolean setSelection(Object selection) {
        return false;
    }

    @Override
    protected JPanel createContentPane() {
        JPanel panel = new JPanel(new BorderLayout());

        MutableGridPanel topPanel = new MutableGridPanel();
        panel.add(topPanel.getPanel(), BorderLayout.NORTH);

        panel.add(editorPanel, BorderLayout.CENTER);

        topPanel.add(I18N.get("dataSetType"), datasetTypeCombo);

        datasetTypeCombo.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                FullTypeExplain fte;
                fte = (FullTypeExplain) datasetTypeCombo.getSelectedItem();

                // Reuses the cached controller when the type is unchanged; another type creates a
                // fresh controller and drops the old one's unsaved edits.
                CustomEditor editor = getController(fte.getType()).getEditor();

                editorPanel.removeAll();
                editorPanel.add(editor, BorderLayout.CENTER);
                editor.display();

                // Only new data sets need a name, since doOk rewrites an existing file at its own
                // path.
                if (existingDataSet == null) {
                    nameField = findNameField(editor);
                    if (nameField != null) {
                        // A listener is added to each newly found name field; OK is enabled only
                        // while the field is non-empty, rechecked on both typed and released keys.
                        nameField.addKeyListener(new KeyAdapter() {

                            @Override
                            public void keyReleased(KeyEvent e) {
                                boolean empty = nameField.getText().isEmpty();
                                getOkButton().setEnabled(!empty);
                            }

                            @Override
                            public void keyTyped(KeyEvent e) {
                                boolean empty = nameField.getText().isEmpty();
                                getOkButton().setEnabled(!empty);
                            }
                        });
                    }
                }

                pack();
            }
        });

        return panel;
    }

    private void populate() {
        // Stays null when no file is given or it cannot be parsed, so no entry matches and the
        // combo keeps its first item.
        String dsClass = null;
        if (existingDataSet != null) {
            try {
                Document doc = XMLUtils.openXMLDoc(existingDataSet.getAbsolutePath(), false);
                dsClass = doc.getDocumentElement().getAttribute("type");
            } catch (IOException | SAXException e) {
                logger.error(e.getMessage(), e);
            }
        }
        FullTypeExplain selectedFTE = null;
        for (Map.Entry<String, List<FullTypeExplain>> entry : DATASET_TYPE_MAP.entrySet()) {
            for (FullTypeExplain fte : entry.getValue()) {
                datasetTypeComboModel.addElement(fte);
                // Compares each type with the file's type attribute; if several entries match, the
                // last one wins.
                if (fte.getType().equals(dsClass)) {
                    selectedFTE = fte;
                }
            }
        }
        if (selectedFTE != null) {
            datasetTypeCombo.setSelectedItem(selectedFTE);
        }
    }

    @Override
    public void doOk() {
        super.doOk();
        newDataSetFile = existingDataSet;
        // An existing data set is always rewritten in place; a new one is written only when a
        // non-empty name was entered.
        if (newDataSetFile == null && !nameField.getText().isEmpty()) {
            // For example, the name "logins" gives Data/Voyager/Datasets/logins.dataset under the
            // project root.
            File datasetDir = new File(projectRoot, "Data/Voyager/Datasets");
            // If the folder cannot be made, opening the file below throws and the selection is
            // cleared.
            datasetDir.mkdirs();
            newDataSetFile = new File(datasetDir, nameField.getText() + DATASET_FILE_EXTENSION);
        }
        if (newDataSetFile != null) {
            try (PrintWriter pw = new PrintWriter(new FileOutputStream(newDataSetFile))) {
                // save() is called before writeXML, so whatever it commits is in the written XML.
                dsController.save();
                dsController.writeXML(pw);
            } catch (IOException ioe) {
                newDataSetFile = null;
            }
        }
    }

    /**
     * Low-effort cache lookup.
     */
    private DataSetController getController(String type) {
        // One-entry cache keyed by type: a controller is built only when none exists or the
        // requested type differs.
        if (dsController == null || !dsController.getType().equals(type)) {
            dsController = (DataSetController) dsIntersections.makeControllerForTcClass(type);

            TestCaseInfo tci = new TestCaseInfo(true);
            tci.setProjectRoot(projectRoot.getAbsolutePath());
            dsController.setEditorTarget(tci, null);

            boolean loaded = false;
            if (existingDataSet != null) {
                try {
                    Document doc = XMLUtils.openXMLDoc(existingDataSet.getAbsolutePath(), false);
                    // The existing file is re-read for every new controller, so switching type
                    // migrates the same stored data set into the new type's controller.
                    DataSet ds = DataSetImpl.dataSetFactory(true, doc.getDocumentElement(), new HashMap<>());
                    dsController.migrate(ds);
                    loaded = true;
                } catch (Throwable t) {
                    logger.error(t.getMessage(), t);
                }
            }
            if (!loaded) {
                dsController.setName("");
            }

        }
        return dsController;
    }

    /**
     * Finds the first {@link JTextField} in the container, which is taken as the data set name field.
     *
     * @param from
     *
     * @return The name {@link JTextField} if found in the {@link Container} {@code from}, or {@code
     * null} if not found.
     */
    private JTextField findNameField(Container from) {
        // Depth-first search in component order; JTextField is tested before Container because
        // every Swing component is itself a Container.
        JTextField result = null;
        for (Component component : from.getComponents()) {
            if (component instanceof JTextField) {
                result = (JTextField) component;
                break;
            } else if (component instanceof Container) {
                if ((result = findNameField((Container) component)) != null) {
                    break;
                }
            }
        }
        return result;
    }
}
