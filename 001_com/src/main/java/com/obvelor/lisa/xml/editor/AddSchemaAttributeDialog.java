package com.obvelor.lisa.xml.editor;

import com.obvelor.lisa.swing.common.Utils;
import com.obvelor.lisa.swing.server.utils.AutoSizeJDialog;
import com.obvelor.lisa.xml.ModuleXML;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaType;

/**
 * A modal dialog for picking a schema attribute. Callers read isCancelled and
 * getAddedSchemaAttribute after it closes.
 */
public class AddSchemaAttributeDialog extends AutoSizeJDialog {
    private static final Dimension minimumSize = new Dimension(500, 300);
    private AddSchemaAttributePanel addSchemaAttributePanel;
    /**
     * Starts out true, so closing the window any other way than the add button reads as cancelled.
     */
    private boolean cancelled = true;

    private JPanel buttonPanel;
    private JButton addSchemaAttributeButton;
    private JButton cancelButton;

    public AddSchemaAttributeDialog(Frame owner) {
        super(owner);
        initComponents();
        // The size is set after initComponents, so it overrides the size that pack chose.
        setMinimumSize(minimumSize);
        setSize(minimumSize);
        setLocationRelativeTo(owner);
    }

    private void initComponents() {
        // Initialize components
        buttonPanel = new JPanel();
        addSchemaAttributeButton = new JButton();
        cancelButton = new JButton();

        // General dialog settings:
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        // Button panel
        buttonPanel.setLayout(new FlowLayout());
        addSchemaAttributeButton.setText(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.25"));
        buttonPanel.add(addSchemaAttributeButton);
        cancelButton.setText(ModuleXML.resources.get("autogen.xml.editor.AddSchemaAttributeDialog.str.0"));
        buttonPanel.add(cancelButton);
        contentPane.add(buttonPanel, BorderLayout.SOUTH);

        // pack runs before the centre panel is added, so it sizes the dialog for the buttons only.
        // The explicit size set in the constructor covers the rest.
        pack();

        setLocationRelativeTo(getOwner());
        // Being modal, setVisible blocks the caller until one of the actions below calls dispose.
        setModal(true);

        // Add the add schema attribute panel.
        addSchemaAttributePanel = new AddSchemaAttributePanel();
        add(addSchemaAttributePanel, BorderLayout.CENTER);

        // Add listeners
        JTable attributeTable = addSchemaAttributePanel.getSchemaAttributeTable();
        // The add button stays enabled only while a row is selected.
        attributeTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateComponents();
            }
        });
        // Add Schema Attribute button listener
        addSchemaAttributeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only this path clears cancelled, and it is set before dispose so the result is
                // in place by the time the modal call returns.
                cancelled = false;
                dispose();
            }
        });
        // Cancel button listener
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        // Register Escape key listener.
        Utils.registerEscapeKeyAction(this, "closeAddSchemaAttributeDialog", new AbstractAction() {
            public void actionPerformed(ActionEvent actionEvent) {
                // Reset explicitly, so Escape always counts as a cancel.
                cancelled = true;
                dispose();
            }
        });
    }

    /**
     * <p>Return the {@link XmlSchemaAttribute} selected by the user.</p>
     */
    public XmlSchemaAttribute getAddedSchemaAttribute() {
        return addSchemaAttributePanel.getSelectedSchemaAttribute();
    }

    /**
     * <p>Returns true if the dialog was closed or canceled and false otherwise.</p>
     *
     * @return a <code>boolean</code> containing the state of the dialog.
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * <p>Returns the list of {@link XmlSchema} objects whose {@link XmlSchemaAttribute} items
     * are displayed in the add schema attribute panel.</p>
     *
     * @return The list of XML Schemas.
     */
    public List<XmlSchema> getXMLSchemaList() {
        return addSchemaAttributePanel.getXMLSchemas();
    }

    /**
     * <p>Sets the {@link XmlSchema}-based {@link XmlSchemaAttribute} items to be displayed
     * in the add schema attribute panel.</p>
     *
     * @param xmlSchemaList The list of XML Schemas.
     */
    public void setXMLSchemaList(List<XmlSchema> xmlSchemaList) {
        addSchemaAttributePanel.setXMLSchemas(xmlSchemaList);
    }

    public XmlSchemaType getParentSchemaType() {
        return addSchemaAttributePanel.getParentSchemaType();
    }

    public void setParentSchemaType(XmlSchemaType parentSchemaType) {
        addSchemaAttributePanel.setParentSchemaType(parentSchemaType);
    }

    /**
     * <p>Updates the model to reflect any modifications made to the list of {@link XmlSchema}-based
     * {@link XmlSchemaAttribute} items.</p>
     */
    public void rebuildModel() {
        addSchemaAttributePanel.rebuildModel();
        // The rebuilt model may drop the selection, so the button state is refreshed.
        updateComponents();
    }

    /**
     * <p>Returns the number of {@link XmlSchemaAttribute} items which can be added.</p>
     */
    public int getSchemaElementCount() {
        JTable table = addSchemaAttributePanel.getSchemaAttributeTable();
        return table.getModel().getRowCount();
    }

    /**
     * <p>Updates the state of various components to reflect the current model.</p>
     */
    private void updateComponents() {
        addSchemaAttributeButton.setEnabled(addSchemaAttributePanel.getSchemaAttributeTable().getSelectedRowCount() > 0);
    }
}
