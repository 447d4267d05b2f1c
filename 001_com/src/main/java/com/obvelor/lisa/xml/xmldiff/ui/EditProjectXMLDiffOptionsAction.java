package com.obvelor.lisa.xml.xmldiff.ui;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.xml.ModuleXML;
import com.obvelor.lisa.xml.xmldiff.XMLDiffOptions;
import com.thoughtworks.xstream.XStream;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTable;

/**
 * Action that opens the xml diff options editor dialog for the serialized options stored in a
 * row of a table, and writes the edited options back into that row.
 */


public class EditProjectXMLDiffOptionsAction extends AbstractAction {

    /**
     * A single modal dialog is shared by all instances, so its state is replaced each time the
     * action runs.
     */
    private static final EditXMLDiffOptionsDialog editorDialog = new EditXMLDiffOptionsDialog(LisaFrame.getMe(),
                                                                                                  true);
    private static XStream xStream;

    @NonNls
    private static final String                   xmlDiffOptionsAlias = "XMLDiffOptions";

    private JTable                                table;

    private int                                   editRowIndex;

    static {
        editorDialog.setTitle(ModuleXML.resources.get("autogen.xml.xmldiff.ui.EditProjectXMLDiffOptionsAction.str.0",new String[] {}));
        xStream = new XStream();
        // Aliasing keeps the serialized element name short and independent of the options class's
        // package.
        xStream.aliasType(xmlDiffOptionsAlias, XMLDiffOptions.class);
    }

    public EditProjectXMLDiffOptionsAction(String name, JTable table,
                                           int editRowIndex) {
        super(name);
        this.table = table;
        this.editRowIndex = editRowIndex;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // Obtain the serialized xml diff options object from the interface table
        String serializedXMLDiffOptions = (String) table.getModel()
                .getValueAt(editRowIndex, 1);

        // Initialize the editor dialog with the deserialized xml diff options

        editorDialog.setXMLDiffOptions(XMLDiffOptions.fromXML(serializedXMLDiffOptions));

        // Display the modal editor dialog; this returns on dispose, after which
        // we can check whether the user cancelled the dialog
        editorDialog.setVisible(true);

        // If the dialog wasn't cancelled, serialize the edited object and
        // update the table location indicated by editRowIndex
        if (!editorDialog.isCancelled()) {
            // Load the xml diff options into the table
            String xml = XMLDiffOptions.toXML(editorDialog.getXMLDiffOptions()).replace("\n", "");
            // Column 1 holds the serialized options string; newlines are stripped so the value
            // stays on one line.
            table.getModel().setValueAt(xml, editRowIndex, 1);
        }
    }
}
