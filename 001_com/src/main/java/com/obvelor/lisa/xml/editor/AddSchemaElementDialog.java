/*
 * A modal dialog that shows an AddSchemaElementPanel above Add and Cancel buttons and reports
 * which schema element the user chose. A caller sets the schema list and the parent type, calls
 * rebuildModel, shows the dialog, then checks isCancelled before reading getAddedSchemaElement.
 * The cancelled flag starts true and only the Add button clears it, so closing with Cancel or
 * Escape counts as cancelling. The Add button is enabled only while a table row is selected.
 */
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
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaType;

public class AddSchemaElementDialog extends AutoSizeJDialog {
  /**
   * Serves as both the minimum and the initial size; the constructor applies it after
   * initComponents, replacing the size that pack chose.
   */
  private static final Dimension minimumSize = new Dimension(500, 300);
  private AddSchemaElementPanel addSchemaElementPanel;
  private boolean cancelled = true;

  private JPanel buttonPanel;
  private JButton addSchemaElementButton;
  private JButton cancelButton;

  public AddSchemaElementDialog(Frame owner) {
    super(owner);

    initComponents();

    setMinimumSize(minimumSize);
    setSize(minimumSize);
    setLocationRelativeTo(owner);
  }

  private void initComponents() {
    buttonPanel = new JPanel();
    addSchemaElementButton = new JButton();
    cancelButton = new JButton();

    Container contentPane = getContentPane();
    contentPane.setLayout(new BorderLayout());
    buttonPanel.setLayout(new FlowLayout());

    addSchemaElementButton.setText(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.23"));
    buttonPanel.add(addSchemaElementButton);

    cancelButton.setText(ModuleXML.resources.get("autogen.xml.editor.AddSchemaAttributeDialog.str.0"));
    buttonPanel.add(cancelButton);

    contentPane.add(buttonPanel, BorderLayout.SOUTH);
    // pack runs before the panel is added, so the size it computes covers only the button row.
    pack();

    setLocationRelativeTo(getOwner());

    setModal(true);

    addSchemaElementPanel = new AddSchemaElementPanel();
    // JDialog.add forwards to the content pane, so the panel fills the BorderLayout center above
    // the buttons.
    add(addSchemaElementPanel, BorderLayout.CENTER);

    JTable schemaElementTable = addSchemaElementPanel.getSchemaElementTable();
    // Every selection change re-evaluates whether the Add button is enabled.
    schemaElementTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        updateComponents();
      }
    });

    addSchemaElementButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        // The flag is cleared before dispose so that the caller, after the modal dialog returns,
        // sees the choice as accepted.
        cancelled = false;
        dispose();
      }
    });

    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        // Cancel leaves the flag at its initial true.
        dispose();
      }
    });

    Utils.registerEscapeKeyAction(this, "closeAddSchemaElementDialog", new AbstractAction() {
      public void actionPerformed(ActionEvent actionEvent) {
        cancelled = true;
        dispose();
      }
    });
  }

  public XmlSchemaElement getAddedSchemaElement() {
    return addSchemaElementPanel.getSelectedSchemaElement();
  }

  public boolean isCancelled() {
    return cancelled;
  }

  public List<XmlSchema> getXMLSchemaList() {
    return addSchemaElementPanel.getXMLSchemas();
  }

  public void setXMLSchemaList(List<XmlSchema> xmlSchemaList) {
    addSchemaElementPanel.setXMLSchemas(xmlSchemaList);
  }

  public XmlSchemaType getParentSchemaType() {
    return addSchemaElementPanel.getParentSchemaType();
  }

  public void setParentSchemaType(XmlSchemaType parentSchemaType) {
    addSchemaElementPanel.setParentSchemaType(parentSchemaType);
  }

  /**
   * Refreshes the panel's rows, then updates the Add button so it reflects the selection in the
   * refilled table.
   */
  public void rebuildModel() {
    addSchemaElementPanel.rebuildModel();
    updateComponents();
  }

  /**
   * Counts the rows of whichever model is currently installed on the panel's table.
   */
  public int getSchemaElementCount() {
    JTable schemaElementTable = addSchemaElementPanel.getSchemaElementTable();
    return schemaElementTable.getModel().getRowCount();
  }

  /**
   * Add is enabled only when at least one row is selected.
   */
  private void updateComponents() {
    addSchemaElementButton.setEnabled(addSchemaElementPanel.getSchemaElementTable().getSelectedRowCount() > 0);
  }
}
