/*
 * Shows the attachments of a web-service call as a table of content ID and content type in the top
 * of a vertical split, with a viewer for the selected attachment below. Selecting a row picks one
 * of two reused viewers: a read-only plain-text editor when the attachment value is a String, and
 * otherwise a byte table that can switch to showing characters. setAttachments replaces the rows.
 * Each settled selection change rebuilds the lower pane, which is left empty when no row is
 * selected.
 */
package com.obvelor.lisa.ws.nx.ui;

import com.obvelor.lisa.dynexec.axis.CallWrapper;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.nx.ui.AttachmentsViewerBase;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.lisa.ws.nx.NxWSStep;
import com.obvelor.util.ByteArrayTableModel;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.controls.ITKOJTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AttachmentsViewer extends AttachmentsViewerBase {
  private static final Log log = LogFactory.getLog(AttachmentsViewer.class);

  /**
   * One instance of each viewer is created up front and refilled on every selection, so switching
   * rows reuses the same components.
   */
  private final TextAttachmentViewer textViewer = new TextAttachmentViewer();
  private final BinaryAttachmentViewer binaryViewer = new BinaryAttachmentViewer();

  protected JTable table = new ITKOJTable() {
    public void setValueAt(Object aValue, int row, int column) {
      boolean changeEditor = column == 2 && aValue != model.getValueAt(row, column);
      super.setValueAt(aValue, row, column);
      if (changeEditor) {
        updateAttachmentEditor(); // refresh the viewer when the type column changes
      }
    }
  };

  protected JScrollPane scroll = new JScrollPane(table);
  private Model model;

  private JSplitPane splitPane;

  public AttachmentsViewer() {
    setup();
  }

  private void setup() {
    setLayout(new BorderLayout());
    table.setRowSelectionAllowed(true);

    model = new Model();
    table.setModel(model);
    // Only settled selections update the viewer, so dragging across rows does not reload every
    // attachment on the way.
    table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
          updateAttachmentEditor();
        }
      }
    });

    splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    splitPane.setLeftComponent(scroll);
    // Gives the attachment table 85 percent of any extra height when the split pane is resized.
    splitPane.setResizeWeight(0.85);

    add(splitPane, BorderLayout.CENTER);
  }

  /**
   * getSelectedRow returns -1 when nothing is selected, which getObject maps to null, and that
   * clears the lower pane. The viewer is chosen by the value's runtime type: a String value goes
   * to the text viewer and anything else goes to the binary viewer.
   */
  private void updateAttachmentEditor() {
    CallWrapper.AttachmentData attachment = model.getObject(table.getSelectedRow());
    if (attachment != null) {
      AttachmentViewer ae = attachment.getValue() instanceof String ? textViewer : binaryViewer;

      if (ae != null) {
        ae.setAttachment(attachment);
        splitPane.setRightComponent(ae.getComponent());
      } else {
        splitPane.setRightComponent(null);
      }
    } else {
      splitPane.setRightComponent(null);
    }
  }

  public void setAttachments(List<CallWrapper.AttachmentData> attachments) {
    model.setResults(attachments);
  }

  private interface AttachmentViewer {
    JComponent getComponent();

    void setAttachment(CallWrapper.AttachmentData attachmentdata);
  }

  private class Model extends DefaultTableModel {
    private final String[] COLUMN_IDENTIFIERS = new String[]{
            ModuleWS.resources.get("autogen.ws.nx.ui.AttachmentsViewer.Model.str.0"),
            ModuleWS.resources.get("autogen.ws.nx.ui.AttachmentsViewer.Model.str.1")
    };

    /**
     * Backing list for the rows; rows and cells are read from it directly rather than from
     * DefaultTableModel's own data vector.
     */
    private List<CallWrapper.AttachmentData> componentProperties;

    public Model() {
      setColumnIdentifiers(new Vector<>(Arrays.asList(COLUMN_IDENTIFIERS)));
    }

    @Override
    public int getRowCount() {
      // The list is null until setResults is first called, and in that case the table has no rows.
      return componentProperties != null ? componentProperties.size() : 0;
    }

    @Override
    public int getColumnCount() {
      return COLUMN_IDENTIFIERS.length;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
      return false;
    }

    @Override
    public String getColumnName(int column) {
      return COLUMN_IDENTIFIERS[column];
    }

    @Override
    public Object getValueAt(int row, int column) {
      CallWrapper.AttachmentData componentProperty = getObject(row);

      switch (column) {
        case 0:
          return componentProperty.getCid();
        case 1:
          return componentProperty.getContentType();
        default:
          return "";
      }
    }

    @Override
    public Class<?> getColumnClass(int column) {
      switch (column) {
        case 0:
        case 1:
          return String.class;
        case 2:
          return NxWSStep.AttachmentType.class;
        default:
          return super.getColumnClass(column);
      }
    }

    CallWrapper.AttachmentData getObject(int row) {
      // Out-of-range rows, including -1, give null instead of throwing.
      return row >= 0 && row < componentProperties.size() ? componentProperties.get(row) : null;
    }

    public void setResults(List<CallWrapper.AttachmentData> componentProperties) {
      // A null list becomes an empty one, so the row count and getObject see a list. A non-null
      // list is kept as given, not copied.
      this.componentProperties = (componentProperties == null ? new ArrayList<>() : componentProperties);

      fireTableDataChanged();
    }

  }

  private static class BinaryAttachmentViewer extends JPanel implements AttachmentViewer {
    private JTable table;
    private ByteArrayTableModel model = new ByteArrayTableModel(16);
    private JScrollPane pane;
    private JCheckBox displayAsChars;
    private CallWrapper.AttachmentData currentAttachment;

    private BinaryAttachmentViewer() {
      setup();
    }

    protected void setup() {
      setLayout(new BorderLayout());

      table = new JTable(model);
      table.setFont(new Font("Monospaced", Font.PLAIN, 14));
      table.getTableHeader().setReorderingAllowed(false);

      pane = new JScrollPane(table);
      pane.setPreferredSize(new Dimension(300, 75));

      displayAsChars = new JCheckBox(ModuleWS.resources.get("autogen.ws.nx.ui.AttachmentsViewer.BinaryAttachmentViewer.str.1"));
      // Toggling the check box changes how the model renders bytes and refires updates for all
      // rows, so the visible cells repaint.
      displayAsChars.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          model.setAsChar(displayAsChars.isSelected());
          model.fireTableRowsUpdated(0, model.getRowCount());
        }
      });
      // Starts the check box in step with the model's current display mode.
      displayAsChars.setSelected(model.isAsChar());

      add(displayAsChars, BorderLayout.NORTH);
      add(pane, BorderLayout.CENTER);

      setBackground(ClientUtils.generalThemeBackground);
    }

    @Override
    public JComponent getComponent() {
      return this;
    }

    @Override
    public void setAttachment(CallWrapper.AttachmentData attachmentdata) {
      currentAttachment = attachmentdata;
      // The byte table is filled from the attachment's bytes, while the text viewer uses getStr
      // instead.
      model.setData(attachmentdata.getBytes());

    }

  }

  private static class TextAttachmentViewer extends JPanel implements AttachmentViewer {
    private NetBeansEditorPanel data;
    private CallWrapper.AttachmentData currentAttachment;
    private Runnable updater;

    private TextAttachmentViewer() {
      setup();
    }

    protected void setup() {
      setLayout(new BorderLayout());

      // The plain-text editor is made read-only, so this viewer only displays attachment text.
      data = new NetBeansEditorPanel(EditorType.PLAIN);
      data.setEditable(false);
      data.setPreferredSize(new Dimension(300, 75));

      add(data, BorderLayout.CENTER);
    }

    @Override
    public JComponent getComponent() {
      return this;
    }

    @Override
    public void setAttachment(CallWrapper.AttachmentData attachmentdata) {
      currentAttachment = attachmentdata;

      data.setText(attachmentdata.getStr());
    }

  }
}
