/*
 * Edits the body of a REST request (an NxContent): a top row with a data-type combo and an
 * editable content-type combo, and a central panel showing the AttachmentEditor that editorMap
 * holds for the selected data type. display stores the content and selects its type, and that
 * selection swaps in the matching editor bound to the content. Changes the editor reports are
 * passed on to the registered ChangeListeners, with this panel as the source. getNxContent returns
 * a clone of the stored content with the two combos' current values applied.
 */
package com.obvelor.lisa.ws.nx.ui;

import com.ca.l2w.ComboBoxUtils;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.lisa.ws.nx.NxContent;
import com.obvelor.lisa.ws.nx.NxWSStep.AttachmentType;
import com.obvelor.lisa.ws.rest.RESTNodeController;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NxRestPostContentEditor extends NxExternalDataEditor {
  @NonNls
  public static final String copyrightNotice = "Copyright 2013 Acme Widgets.  All rights reserved";
  private static final Log log = LogFactory.getLog(NxRestPostContentEditor.class);

  private JComboBox<AttachmentType> dataTypeComboBox;

  private JComboBox<String> contentTypeComboBox;

  private NxContent nxContent;

  /**
   * Holds only the current attachment editor's component; updateAttachmentEditor replaces its
   * contents.
   */
  JPanel contentPanel;

  public NxRestPostContentEditor(TestCaseInfo testCaseInfo) {
    super(testCaseInfo);
  }
  
  /**
   * Listeners are kept in the inherited listenerList and are called each time the bound attachment
   * editor reports a change.
   */
  public void addChangeListener(ChangeListener changeListener) {
    listenerList.add(ChangeListener.class, changeListener);
  }

  public void removeChangeListener(ChangeListener changeListener) {
    listenerList.remove(ChangeListener.class, changeListener);
  }

  protected void setup() {
    setLayout(new BorderLayout());
    loadEditorMap();
    dataTypeComboBox = new JComboBox<AttachmentType>();
    dataTypeComboBox.setEditable(false);
    // The listener is added before the items, so the first addItem already selects an item and
    // calls updateAttachmentEditor while nxContent and contentPanel are still null.
    dataTypeComboBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent arg0) {
        updateAttachmentEditor();
      }
    });
    for (AttachmentType type:AttachmentType.TYPES) {
      dataTypeComboBox.addItem(type);
    }
    // TEXT is the default data type until display selects another one.
    dataTypeComboBox.setSelectedItem(AttachmentType.TEXT);
    JPanel topPanel = new JPanel(new GridBagLayout());
    topPanel.add(new LisaLabel(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.PartsDialog.str.13")), 
        new GridBagConstraints(0, 0, 1, 1, 0.0d, 1.0d, GridBagConstraints.BASELINE_LEADING, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
    topPanel.add(dataTypeComboBox, 
        new GridBagConstraints(1, 0, 1, 1, 0.0d, 1.0d, GridBagConstraints.BASELINE_LEADING, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
    topPanel.add(new LisaLabel(ModuleWS.resources.get("autogen.ws.nx.ui.NxRestPostContentEditor.str.0")), 
        new GridBagConstraints(2, 0, 1, 1, 0.0d, 1.0d, GridBagConstraints.BASELINE_LEADING, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
    contentTypeComboBox = ComboBoxUtils.loadContentTypeComboBox();
    contentTypeComboBox.setEditable(true);
    // Only this cell has weightx 1.0, so the content-type combo takes all the extra width.
    topPanel.add(contentTypeComboBox, new GridBagConstraints(3, 0, 1, 1, 1.0d, 1.0d, GridBagConstraints.BASELINE_LEADING, GridBagConstraints.HORIZONTAL,
    		new Insets(5, 5, 5, 0), 0, 0));
    add(topPanel, BorderLayout.NORTH);
    contentPanel = new JPanel(new BorderLayout());
    add(contentPanel, BorderLayout.CENTER);
  }

  public JComboBox<AttachmentType> getDataTypeComboBox() {
    return dataTypeComboBox;
  }

  public JComboBox<String> getContentTypeComboBox() {
    return contentTypeComboBox;
  }

  protected void updateAttachmentEditor() {
    // With no selection the index is -1, getItemAt returns null, and the method does nothing.
    Object o = dataTypeComboBox.getItemAt(dataTypeComboBox.getSelectedIndex());
    if (o instanceof AttachmentType) {
      AttachmentType attachment = (AttachmentType)o;
      AttachmentEditor ae = editorMap.get(attachment);
      // The editor is bound to the content only after display has stored one; its callback gives
      // every listener a fresh ChangeEvent sourced from this panel.
      if (this.nxContent != null) {
        ae.setAttachment(this.nxContent, new Runnable() {
          public void run() {
            ChangeListener[] listeners = listenerList.getListeners(ChangeListener.class); 
            if ((listeners != null) && (listeners.length > 0)) {
              Arrays.stream(listeners).forEach(listener -> {
                ChangeEvent changeEvent = new ChangeEvent(NxRestPostContentEditor.this);
                listener.stateChanged(changeEvent);
              });
            }
          }
        });
      }
      // Skipped during setup, where this runs before contentPanel exists; revalidate lays out the
      // new component, and the repaint is queued to run after that.
      if (contentPanel != null) {
        contentPanel.removeAll();
        contentPanel.add(ae.getComponent());
        contentPanel.revalidate();
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            contentPanel.repaint();
          }
        });
      }
    }
  }
  
  /**
   * setSelectedItem notifies the action listeners, so updateAttachmentEditor rebinds the editor to
   * the new content even when the type stays the same. Without a content or a type, it is called
   * directly.
   */
  public void display(NxContent nxContent) {
    this.nxContent = nxContent;
    if ((nxContent != null) && (nxContent.getType() != null)) {
      dataTypeComboBox.setSelectedItem(nxContent.getType());
    } else {
      updateAttachmentEditor();
    }
    if ((nxContent != null) && (nxContent.getContentType() != null)) {
      contentTypeComboBox.setSelectedItem(nxContent.getContentType());
    }
  }

  /**
   * Returns null when nothing has been displayed or cloning fails. Otherwise the combos' values go
   * only into the clone, not into the stored content.
   */
  public NxContent getNxContent() {
    NxContent cloneContent = null;
    if (this.nxContent != null) {
      try {
        cloneContent = (NxContent)this.nxContent.clone();
        
        JComboBox<AttachmentType> dataTypeComboBox = this.getDataTypeComboBox();
        if ((dataTypeComboBox != null) && (dataTypeComboBox.getItemCount() > 0)) {
           cloneContent.setType((AttachmentType)dataTypeComboBox.getSelectedItem());
        }
        
        JComboBox<String> contentTypeComboBox = this.getContentTypeComboBox();
        if ((contentTypeComboBox != null) && (contentTypeComboBox.getItemCount() > 0)) {
           cloneContent.setContentType((String)contentTypeComboBox.getSelectedItem());
        }
      } catch (Exception ex) {
        // The failure is shown to the user in an error dialog titled with the REST controller's
        // name, and the method then returns null.
        String msg = ModuleLegacy.resources.get("editor.urltransed.baddisplay") + " ";
        LisaGuiPanel.errorMsg(this, RESTNodeController.NAME, msg + ex.toString(), ex);
      }
    }
    return cloneContent;
  }
}
