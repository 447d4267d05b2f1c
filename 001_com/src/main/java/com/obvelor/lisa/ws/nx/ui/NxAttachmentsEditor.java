/*
 * Edits the attachment list of a web-service step: a table of attachments on top, the selected
 * row's data editor below, and a row of buttons choosing how the attachments are packaged. The
 * inner Model keeps the NxAttachment objects themselves and edits them in place. Row selection
 * changes and data-type edits call updateAttachmentEditor, which looks up an AttachmentEditor in
 * editorMap by the row's type and puts its component in the lower pane. display loads an
 * NxAttachments into the buttons and model, and save writes the chosen format and the rows back.
 * setup must have run before display, save or addAttachment, since they use the fields it creates.
 */
package com.obvelor.lisa.ws.nx.ui;

import com.ca.l2w.ComboBoxUtils;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.lisa.ws.nx.NxWSStep;
import com.obvelor.lisa.ws.nx.NxWSStep.AttachmentType;
import com.obvelor.lisa.ws.nx.NxWSStep.AttachmentsType;
import com.obvelor.lisa.ws.nx.NxWSStep.NxAttachment;
import com.obvelor.lisa.ws.nx.NxWSStep.NxAttachments;
import com.obvelor.lisa.ws.nx.ui.WebServiceXMLEditor.AttachmentListener.Type;
import com.obvelor.util.swing.controls.ITKOJTable;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.apache.axis.utils.SessionUtils;

public class NxAttachmentsEditor extends NxExternalDataEditor {

  @NonNls
  public static final String copyrightNotice = "Copyright 2013 Acme Widgets.  All rights reserved";


  /**
   * mime, dime, xop and mtom share one ButtonGroup built in setup, so at most one of them is
   * selected at a time.
   */
  private JRadioButton mime;

  private JRadioButton dime;

  private JRadioButton xop;

  private JRadioButton mtom;

  /**
   * Turns MTOM into MTOM_FORCED; it is enabled only while mtom is selected, and save reads it only
   * when mime, dime and xop are all unselected.
   */
  private JCheckBox forcemtom;

  /**
   * Backs the table; it holds the attachment objects themselves, so cell edits change those
   * objects directly.
   */
  private Model model;

  private JTable table;

  /**
   * Vertical split: the table is the left (top) component and the selected attachment's editor is
   * the right (bottom) one.
   */
  protected JSplitPane splitPane;

  public NxAttachmentsEditor(TestCaseInfo testCaseInfo) {
    super(testCaseInfo);
  }

  protected void setup() {
    setLayout(new BorderLayout());
    table = new ITKOJTable() {
      public void setValueAt(Object aValue, int row, int column) {
        // a changed data type needs a different attachment editor
        boolean changeEditor = (column == 2 && aValue != model.getValueAt(row, column));
        super.setValueAt(aValue, row, column);
        if (changeEditor) {
          updateAttachmentEditor();
        }
      }

    };
    table.setRowSelectionAllowed(true);
    model = new Model();
    table.setModel(model);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

      public void valueChanged(ListSelectionEvent e) {
        // Adjusting events are skipped so the lower editor is rebuilt once per finished selection.
        if (!e.getValueIsAdjusting()) {
          updateAttachmentEditor();
        }
      }

    });
    // Called before any row can be selected, because updateAttachmentEditor reads editorMap.
    loadEditorMap();
    JComboBox cb = new JComboBox();
    for (NxWSStep.AttachmentType type : NxWSStep.AttachmentType.TYPES) {
      cb.addItem(type);
    }
    cb.setEditable(false);
    // Applies to column 2 only, because Model.getColumnClass reports AttachmentType for that
    // column alone.
    table.setDefaultEditor(NxWSStep.AttachmentType.class, new DefaultCellEditor(cb));
    JComboBox ct = ComboBoxUtils.loadContentTypeComboBox();
    ct.setEditable(true);
    // The content-type combo is editable, so values outside its loaded list can be typed.
    table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(ct));
    splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    splitPane.setLeftComponent(new JScrollPane(table));
    splitPane.setResizeWeight(0.55d);
    add(splitPane, BorderLayout.CENTER);
    JPanel buttonPanel = new LisaGradientPanel(new FlowLayout());
    buttonPanel.setOpaque(false);
    JButton add = ButtonManager
        .makeIconButton(ModuleLegacy.resources.get("common.add.b.tt"), ModuleLegacy.resources.getIcon("icon.plus-light"), "");
    add.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        model.appendRow();
      }

    });
    buttonPanel.add(add);
    JButton up = ButtonManager
        .makeIconButton(ModuleLegacy.resources.get("common.up.b.tt"), ModuleLegacy.resources.getIcon("icon.move-up"), "");
    up.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        // moveRow returns the row's new index, or -1 at the top edge; the selection then follows
        // the row, e.g. moving row 2 up selects row 1.
        int i = -1;
        if (table.getSelectedRow() > -1) {
          i = model.moveRow(table.getSelectedRow(), true);
          if (i > -1) {
            table.getSelectionModel().setSelectionInterval(i, i);
          }
        }
      }

    });
    buttonPanel.add(up);
    JButton down = ButtonManager.makeIconButton(ModuleLegacy.resources.get("common.down.b.tt"),
        ModuleLegacy.resources.getIcon("icon.move-down"), "");
    down.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        int i = -1;
        if (table.getSelectedRow() > -1) {
          i = model.moveRow(table.getSelectedRow(), false);
          if (i > -1) {
            table.getSelectionModel().setSelectionInterval(i, i);
          }
        }
      }

    });
    buttonPanel.add(down);
    JButton del = ButtonManager.makeIconButton(ModuleLegacy.resources.get("common.del.b"),
        ModuleLegacy.resources.getIcon("icon.trash"), "");
    del.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        // Keeps a selection near the deleted row: with 3 rows, deleting row 1 leaves 2 rows and
        // selects row 1 again; deleting row 2 selects row 1; deleting the only row selects
        // nothing.
        int i = table.getSelectedRow();
        if (i > -1) {
          model.deleteRow(i);
        }
        if (model.getRowCount() > i) {
          table.getSelectionModel().setSelectionInterval(i, i);
        } else if (model.getRowCount() > (i - 1) && (i - 1) > -1) {
          table.getSelectionModel().setSelectionInterval((i - 1), (i - 1));
        }
      }

    });
    buttonPanel.add(del);

    ButtonGroup bg = new ButtonGroup();
    mime = new JRadioButton(NxWSStep.AttachmentsType.MIME.toString());
    mime.setMargin(new Insets(0, 0, 0, 0));
    mime.setOpaque(false);
    bg.add(mime);
    buttonPanel.add(mime);
    dime = new JRadioButton(NxWSStep.AttachmentsType.DIME.toString());
    dime.setMargin(new Insets(0, 0, 0, 0));
    dime.setOpaque(false);
    bg.add(dime);
    buttonPanel.add(dime);
    xop = new JRadioButton(NxWSStep.AttachmentsType.XOP.toString());
    xop.setMargin(new Insets(0, 0, 0, 0));
    xop.setOpaque(false);
    bg.add(xop);
    buttonPanel.add(xop);
    mtom = new JRadioButton(NxWSStep.AttachmentsType.MTOM.toString());
    mtom.setMargin(new Insets(0, 0, 0, 0));
    mtom.setOpaque(false);
    bg.add(mtom);
    buttonPanel.add(mtom);
    forcemtom = new JCheckBox(NxWSStep.AttachmentsType.MTOM_FORCED.toString());
    forcemtom.setMargin(new Insets(0, 0, 0, 0));
    forcemtom.setOpaque(false);
    // Starts disabled; the listener below enables it only while mtom is selected.
    forcemtom.setEnabled(false);
    buttonPanel.add(forcemtom);

    mtom.addChangeListener(new ChangeListener() {

      public void stateChanged(ChangeEvent e) {
        forcemtom.setEnabled(mtom.isSelected());
      }

    });
    add(buttonPanel, BorderLayout.NORTH);
  }

  /**
   * Appends a row built from cid, data and type, then selects it; the selection listener then
   * shows that row's editor.
   */
  public void addAttachment(String cid, String data, Type type) {
    int i = model.appendRow(cid, data, type);
    table.getSelectionModel().setSelectionInterval(i, i);
  }

  /**
   * The lower pane is cleared when no row is selected (getObject returns null for -1) or editorMap
   * has no editor for the row's type. The callback refreshes column 3 so the table shows data the
   * editor has changed.
   */
  protected void updateAttachmentEditor() {
    NxAttachment result = model.getObject(table.getSelectedRow());
    if (result != null) {
      AttachmentEditor ae = editorMap.get(result.getType());
      if (ae != null) {
        NxAttachment attachment = model.getObject(table.getSelectedRow());
        if (attachment != null) {
          ae.setAttachment(attachment, new Runnable() {

            public void run() {
              model.fireTableCellUpdated(table.getSelectedRow(), 3);
            }

          });
          splitPane.setRightComponent(ae.getComponent());
        } else {
          splitPane.setRightComponent(null);
        }
      } else {
        splitPane.setRightComponent(null);
      }
    } else {
      splitPane.setRightComponent(null);
    }
  }

  /**
   * MTOM_FORCED is shown as mtom selected plus forcemtom checked; selecting mtom also fires its
   * change listener, which enables the checkbox.
   */
  public void display(NxAttachments attachments) {
    mime.setSelected(attachments.getType() == AttachmentsType.MIME);
    dime.setSelected(attachments.getType() == AttachmentsType.DIME);
    xop.setSelected(attachments.getType() == AttachmentsType.XOP);
    mtom.setSelected(attachments.getType() == AttachmentsType.MTOM
        || attachments.getType() == AttachmentsType.MTOM_FORCED);
    forcemtom.setSelected(attachments.getType() == AttachmentsType.MTOM_FORCED);
    model.setResults(attachments.getAttachmentsArray());
  }

  /**
   * The checks run in order MIME, DIME, XOP; if none of those is selected, the result is
   * MTOM_FORCED when the checkbox is set and MTOM otherwise.
   */
  public void save(NxAttachments attachments) {
    attachments.setType((mime.isSelected()) ? AttachmentsType.MIME
        : (dime.isSelected()) ? AttachmentsType.DIME : ((xop.isSelected()) ? AttachmentsType.XOP
            : (forcemtom.isSelected()) ? AttachmentsType.MTOM_FORCED : AttachmentsType.MTOM));
    attachments.setAttachmentsArray(model.getAttachments());
  }

  protected class Model extends DefaultTableModel {

    /**
     * Four columns, in the order getValueAt reads them: content ID, content type, data type and
     * data.
     */
    private final String[] COLUMN_IDENTIFIERS = new String[] {
        ModuleWS.resources.get("autogen.ws.nx.ui.AttachmentsViewer.Model.str.0"),
        ModuleWS.resources.get("autogen.ws.nx.ui.AttachmentsViewer.Model.str.1"),
        ModuleWS.resources.get("autogen.ws.nx.ui.NxAttachmentsEditor.Model.str.0"),
        ModuleWS.resources.get("autogen.ws.nx.ui.NxAttachmentsEditor.Model.str.1") };

    /**
     * An own ArrayList of the attachments; the row index is the list index.
     */
    private List<NxAttachment> componentProperties;

    public Model() {
      this(null);
    }

    /**
     * setResults runs first so the list exists before setColumnIdentifiers makes the base class
     * query the row count.
     */
    public Model(NxAttachment[] componentProperties) {
      setResults(componentProperties);
      setColumnIdentifiers(new Vector(Arrays.asList(COLUMN_IDENTIFIERS)));
    }

    public int getRowCount() {
      // Returns 0 while the list is still unset.
      return componentProperties != null ? componentProperties.size() : 0;
    }

    public int getColumnCount() {
      return COLUMN_IDENTIFIERS.length;
    }

    /**
     * The data column (3) can't be edited in the table; the data is changed through the lower
     * attachment editor.
     */
    public boolean isCellEditable(int row, int column) {
      return column < 3;
    }

    public String getColumnName(int column) {
      return COLUMN_IDENTIFIERS[column];
    }

    /**
     * Expects a valid row, because getObject returns null outside 0..size-1.
     */
    public Object getValueAt(int row, int column) {
      NxAttachment componentProperty = getObject(row);
      switch (column) {
        case 0: {
          return componentProperty.getContentId();
        }
        case 1: {
          return componentProperty.getContentType();
        }
        case 2: {
          return componentProperty.getType();
        }
        case 3: {
          return componentProperty.getData();
        }
        default: {
          return "";
        }
      }
    }

    /**
     * Column 3 has no case here, so writes to it are ignored.
     */
    public void setValueAt(Object aValue, int row, int column) {
      NxAttachment componentProperty = getObject(row);
      switch (column) {
        case 0: {
          componentProperty.setContentId((String) aValue);
          break;
        }
        case 1: {
          componentProperty.setContentType((String) aValue);
          break;
        }
        case 2: {
          componentProperty.setType((AttachmentType) aValue);
          break;
        }
      }
    }

    /**
     * The class returned here picks the table's default editor, which gives column 2 the data-type
     * combo.
     */
    public Class<?> getColumnClass(int column) {
      switch (column) {
        case 0:
        case 1:
          return String.class;
        case 2:
          return AttachmentType.class;
        default:
          return super.getColumnClass(column);
      }
    }

    /**
     * Returns null instead of throwing for any out-of-range row, including -1 when nothing is
     * selected.
     */
    NxAttachment getObject(int row) {
      if (row >= 0 && row < componentProperties.size()) {
        return componentProperties.get(row);
      }
      return null;
    }

    /**
     * A null array becomes an empty list; the values are copied into an ArrayList because
     * Arrays.asList is fixed-size and rows must be added and removed.
     */
    public void setResults(NxAttachment[] componentProperties) {
      if (componentProperties == null) {
        componentProperties = new NxAttachment[0];
      }
      this.componentProperties = new ArrayList<NxAttachment>(Arrays.asList(componentProperties));
      fireTableDataChanged();
    }

    public void deleteRow(int i) {
      if (componentProperties.size() > i) {
        componentProperties.remove(i);
      }
      fireTableRowsDeleted(i, i);
    }

    /**
     * Refuses moving the first row up or the last row down and returns -1. Example with 5 rows:
     * moving row 3 down removes it and reinserts it at 4, then returns 4.
     */
    public int moveRow(int i, boolean up) {
      if ((up && i > 0) || (!up && i < (componentProperties.size() - 1))) {
        if (up) {
          componentProperties.add(i - 1, componentProperties.remove(i));
        } else {
          componentProperties.add(i + 1, componentProperties.remove(i));
        }
        fireTableRowsUpdated(i, (up ? i - 1 : i + 1));
        return up ? i - 1 : i + 1;
      }
      return -1;
    }

    /**
     * A new row gets a generated session ID as its content ID, the TEXT data type and text/plain.
     */
    public int appendRow() {
      NxAttachment newAttachment = new NxAttachment();
      newAttachment.setContentId(SessionUtils.generateSessionId());
      newAttachment.setType(AttachmentType.TEXT);
      newAttachment.setContentType("text/plain");
      return appendRow(newAttachment);
    }

    /**
     * Type TEXT maps to TEXT, BASE64 to BASE64, and any other value to HEX; only TEXT gets
     * text/plain, while the others get application/octet-stream.
     */
    public int appendRow(String cid, String data, Type type) {
      NxAttachment newAttachment = new NxAttachment();
      newAttachment.setContentId(cid);
      newAttachment
          .setType(type == Type.TEXT ? AttachmentType.TEXT : (type == Type.BASE64 ? AttachmentType.BASE64 : AttachmentType.HEX));
      newAttachment.setContentType(type == Type.TEXT ? "text/plain" : "application/octet-stream");
      newAttachment.setData(data);
      return appendRow(newAttachment);
    }

    /**
     * Returns the new row's index, which is the list size before the add.
     */
    public int appendRow(NxAttachment newAttachment) {
      componentProperties.add(newAttachment);
      int row = componentProperties.size() - 1;
      fireTableRowsInserted(row, row);
      return row;
    }

    /**
     * Returns a new array, so changing the array later does not change the table.
     */
    public NxAttachment[] getAttachments() {
      return componentProperties.toArray(new NxAttachment[0]);
    }
  }
}
