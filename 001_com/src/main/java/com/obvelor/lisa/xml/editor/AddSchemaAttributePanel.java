/*
 * Lets the user pick one schema attribute from a searchable, sortable three-column table of the
 * attributes available under a parent schema type. A caller sets the schema list and the parent
 * type, then calls rebuildModel, which loads the attribute list into the base model. A filtering
 * model and then a sorting model wrap that base model, and the table shows the sorted layer. Every
 * cell in a row holds the same attribute object, and one renderer turns it into name, type or
 * namespace text according to the column. Each edit of the search field re-runs the filter, and
 * getSelectedSchemaAttribute reads the chosen row back from the sorted model.
 */
package com.obvelor.lisa.xml.editor;

import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.util.TextPrompt;
import com.obvelor.lisa.xml.ModuleXML;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.ActionManager;
import com.obvelor.util.swing.controls.ITKOJTable;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;
import com.garvarix.asc.table.FilteredTableModel;
import com.garvarix.asc.table.RowComparator;
import com.garvarix.asc.table.RowFilter;
import com.garvarix.asc.table.SortedTableModel;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaType;

public class AddSchemaAttributePanel extends JPanel {
  private JTextField searchListTextField;
  /**
   * The filtered model wraps the base model and drops rows that do not match the search text; the
   * sorted model wraps the filtered one, and the table is built on the sorted layer.
   */
  private FilteredTableModel filteredTableModel;
  private SortedTableModel sortedTableModel;
  private SchemaAttributeTableModel schemaAttributeTableModel;
  private ITKOJTable schemaAttributeTable;

  /**
   * Read by rebuildModel, and by the filter, comparator and renderer to resolve referenced
   * attributes, so it must be set before rebuildModel is called.
   */
  private List<XmlSchema> xmlSchemas;
  /**
   * Passed to SchemaUtils.getAvailableAttributes to decide which attributes are listed.
   */
  private XmlSchemaType parentSchemaType;

  public AddSchemaAttributePanel() {
    initComponents();
  }

  private void initComponents() {
    searchListTextField = new JTextField();
    JPanel brandedTablePanel = new JPanel();

    CellConstraints cc = new CellConstraints();

    // One column and three rows: the search field, a line gap, and a row with weight 1.0 that
    // takes all extra height for the table.
    setLayout(new FormLayout(ColumnSpec.decodeSpecs("default:grow"),
        new RowSpec[] {FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC, new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 1.0)}));
    add(searchListTextField, cc.xy(1, 1));

    brandedTablePanel.setLayout(new FormLayout("default:grow", "fill:default:grow"));
    add(brandedTablePanel, cc.xy(1, 3));

    // The prompt text is drawn inside the search field at half alpha and in italics.
    TextPrompt searchListTextPrompt = new TextPrompt(ModuleXML.resources.get("autogen.xml.editor.AddSchemaAttributePanel.str.0"), 
        searchListTextField);
    searchListTextPrompt.changeAlpha(0.5f);
    searchListTextPrompt.changeStyle(Font.ITALIC);
    schemaAttributeTableModel = new SchemaAttributeTableModel();
    filteredTableModel = new FilteredTableModel(schemaAttributeTableModel);
    filteredTableModel.setRowFilter(new SchemaElementRowFilter());
    sortedTableModel = new SortedTableModel(filteredTableModel);
    sortedTableModel.setRowComparator(new SchemaElementRowComparator());

    // The placeholder panel is taken out so the branded table alone occupies cell (1,3).
    remove(brandedTablePanel);
    BrandedTable brandedTable = new BrandedTable(sortedTableModel, true, ModuleXML.resources.get("autogen.xml.editor.AddSchemaAttributePanel.str.1"), false) {
      // The empty doPopup override replaces the action manager's popup handling with a method that
      // does nothing.
      protected ActionManager createActionManager(final JTable table) {
        return new ActionManager(table, true) {
          public void doPopup(MouseEvent me) {
          }
        };
      }
    };
    brandedTable.setEditable(false);
    add(brandedTable, cc.xy(1, 3));

    schemaAttributeTable = brandedTable.getTable();
    // Single selection matches getSelectedSchemaAttribute, which returns just one attribute.
    schemaAttributeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // The table's own quick search is turned off because the search field above does the
    // filtering.
    schemaAttributeTable.getQuickSearch().setEnabled(false);

    // All three columns share one renderer because the base model returns the whole attribute for
    // every column, and the renderer chooses the text by column index.
    TableCellRenderer cellRenderer = new AttributeTupleTableCellRenderer();
    schemaAttributeTable.getColumnModel().getColumn(0).setCellRenderer(cellRenderer);
    schemaAttributeTable.getColumnModel().getColumn(1).setCellRenderer(cellRenderer);
    schemaAttributeTable.getColumnModel().getColumn(2).setCellRenderer(cellRenderer);

    schemaAttributeTable.addMouseMotionListener(new TooltipMouseAdapter());

    // Any insert, remove or change in the field's document re-runs the filter, which consults
    // SchemaElementRowFilter, so the table narrows as the user types.
    searchListTextField.getDocument().addDocumentListener(new DocumentListener() {
      public void changedUpdate(DocumentEvent e) {
        filteredTableModel.filter();
      }

      public void insertUpdate(DocumentEvent e) {
        filteredTableModel.filter();
      }

      public void removeUpdate(DocumentEvent e) {
        filteredTableModel.filter();
      }
    });
  }

  public void rebuildModel() {
    // Replaces the whole row list with the attributes SchemaUtils finds for the current schemas
    // and parent type, then tells the base model's listeners that all data changed so views built
    // on it can refresh.
    schemaAttributeTableModel.setAttributeList(SchemaUtils.getAvailableAttributes(getXMLSchemas(), getParentSchemaType(), false));
    schemaAttributeTableModel.fireTableDataChanged();
  }

  public List<XmlSchema> getXMLSchemas() {
    return xmlSchemas;
  }

  public void setXMLSchemas(List<XmlSchema> xmlSchemas) {
    this.xmlSchemas = xmlSchemas;
  }

  public XmlSchemaType getParentSchemaType() {
    return parentSchemaType;
  }

  public void setParentSchemaType(XmlSchemaType parentSchemaType) {
    this.parentSchemaType = parentSchemaType;
  }

  public XmlSchemaAttribute getSelectedSchemaAttribute() {
    XmlSchemaAttribute schemaAttribute = null;
    // This is -1 when no row is selected, and the method then returns null. The index goes
    // straight to the sorted model, the layer the table displays, and column 0 is enough because
    // every column yields the same attribute.
    int selectedRow = schemaAttributeTable.getSelectedRow();
    if(selectedRow >= 0) {
      schemaAttribute = (XmlSchemaAttribute)sortedTableModel.getValueAt(selectedRow, 0);
    }
    return schemaAttribute;
  }

  /**
   * Package-private accessor for callers in this package that need the table itself.
   */
  JTable getSchemaAttributeTable() {
    return schemaAttributeTable;
  }

  /**
   * Sets the table tooltip to the text that the hovered cell displays.
   */
  private class TooltipMouseAdapter extends MouseMotionAdapter {
    public void mouseMoved(final MouseEvent e) {
      int rowIndex = schemaAttributeTable.rowAtPoint(e.getPoint());
      int colIndex = schemaAttributeTable.columnAtPoint(e.getPoint());

      // rowAtPoint and columnAtPoint return -1 outside any row or column; in that case the tooltip
      // is cleared.
      if(rowIndex >= 0 && colIndex >= 0) {
        XmlSchemaAttribute schemaAttribute = (XmlSchemaAttribute)schemaAttributeTable.getValueAt(rowIndex, colIndex);
        TableCellRenderer cellRenderer = schemaAttributeTable.getCellRenderer(rowIndex, colIndex);
        // Rendering the cell again, unselected and unfocused, gives the same text the cell shows.
        // The cast works only because the renderer's component is a JLabel.
        JLabel renderer = (JLabel)cellRenderer.getTableCellRendererComponent(schemaAttributeTable, schemaAttribute, false, false, rowIndex, colIndex);
        String text = renderer.getText();

        // Empty text sets the tooltip to null so that no blank tooltip appears.
        if(!StrUtil.isEmpty(text)) {
          schemaAttributeTable.setToolTipText(renderer.getText());
        }
        else {
          schemaAttributeTable.setToolTipText(null);
        }
      }
      else {
        schemaAttributeTable.setToolTipText(null);
      }
    }
  }

  /**
   * A row is hidden only when the search text is found in none of the name, the type name or the
   * namespace URI, ignoring case. For example, searching "Str" keeps an attribute named "code"
   * whose type is "string".
   */
  private class SchemaElementRowFilter implements RowFilter {

    public boolean exclude(int row, TableModel model) {
      // Empty search text keeps every row; otherwise the text is lower-cased to match the
      // lower-cased fields below.
      String compare = searchListTextField.getText().toLowerCase();
      if(StrUtil.isEmpty(compare)) {
        return false;
      }

      XmlSchemaAttribute schemaAttribute = ((XmlSchemaAttribute)model.getValueAt(row, 0));
      // When a referenced attribute is found, it supplies the type and the namespace, while the
      // name test uses the row's own attribute.
      XmlSchemaAttribute refSchemaAttribute = SchemaUtils.getReferencedAttribute(getXMLSchemas(), schemaAttribute);

      String attributeName = StrUtil.safeString(schemaAttribute != null ? schemaAttribute.getName() : "");
      boolean excludeAttributeName = attributeName.toLowerCase().indexOf(compare) == -1;

      XmlSchemaType schemaType = refSchemaAttribute != null ? refSchemaAttribute.getSchemaType() : schemaAttribute.getSchemaType(); 
      String typeName = StrUtil.safeString(schemaType != null ? schemaType.getName() : "");
      boolean excludeTypeName = typeName.toLowerCase().indexOf(compare) == -1;

      QName qName = refSchemaAttribute != null ? refSchemaAttribute.getQName() : schemaAttribute.getQName(); 
      String namespaceUri = StrUtil.safeString(qName != null ? qName.getNamespaceURI() : "");
      boolean excludeNamespaceUri = namespaceUri.toLowerCase().indexOf(compare) == -1;

      return excludeAttributeName && excludeTypeName && excludeNamespaceUri;
    }
  }

  /**
   * Orders two rows by the text of the sorted column, ignoring case, and takes name, type and
   * namespace from the same sources as the filter. For example, "Zip" against "address" gives a
   * positive result, so "address" sorts first.
   */
  private class SchemaElementRowComparator implements RowComparator {
    public int compare(int row1, int row2, int col, TableModel tableModel) {
      XmlSchemaAttribute schemaAttribute1 = (XmlSchemaAttribute)tableModel.getValueAt(row1, col);
      XmlSchemaAttribute refSchemaAttribute1 = SchemaUtils.getReferencedAttribute(getXMLSchemas(), schemaAttribute1);

      XmlSchemaAttribute schemaAttribute2 = (XmlSchemaAttribute)tableModel.getValueAt(row2, col);
      XmlSchemaAttribute refSchemaAttribute2 = SchemaUtils.getReferencedAttribute(getXMLSchemas(), schemaAttribute2);

      switch(col) {
        case SchemaAttributeTableModel.attributeNameColumnIndex: {
          String text1 = StrUtil.safeString(schemaAttribute1 != null ? schemaAttribute1.getName() : "");
          String text2 = StrUtil.safeString(schemaAttribute2 != null ? schemaAttribute2.getName() : "");

          return text1.compareToIgnoreCase(text2);
        }
        case SchemaAttributeTableModel.attributeTypeColumnIndex: {
          XmlSchemaType schemaType1 = refSchemaAttribute1 != null ? refSchemaAttribute1.getSchemaType() : schemaAttribute1.getSchemaType(); 
          XmlSchemaType schemaType2 = refSchemaAttribute2 != null ? refSchemaAttribute2.getSchemaType() : schemaAttribute2.getSchemaType(); 

          String text1 = StrUtil.safeString(schemaType1 != null ? schemaType1.getName() : "");
          String text2 = StrUtil.safeString(schemaType2 != null ? schemaType2.getName() : "");

          return text1.compareToIgnoreCase(text2);
        }
        case SchemaAttributeTableModel.namespaceUriColumnIndex: {
          QName qName1 = refSchemaAttribute1 != null ? refSchemaAttribute1.getQName() : schemaAttribute1.getQName(); 
          QName qName2 = refSchemaAttribute2 != null ? refSchemaAttribute2.getQName() : schemaAttribute2.getQName(); 

          String text1 = StrUtil.safeString(qName1 != null ? qName1.getNamespaceURI() : "");
          String text2 = StrUtil.safeString(qName2 != null ? qName2.getNamespaceURI() : "");

          return text1.compareToIgnoreCase(text2);
        }
        // Columns other than the three known ones treat all rows as equal.
        default: {
          return 0;
        }
      }
    }
  }

  /**
   * Holds the attribute list and presents it as three read-only columns whose cells all return the
   * row's attribute object; the renderer supplies the text for each column.
   */
  private static class SchemaAttributeTableModel extends DefaultTableModel {
    private static final int attributeNameColumnIndex = 0;
    private static final int attributeTypeColumnIndex = 1;
    private static final int namespaceUriColumnIndex = 2;

    private List<XmlSchemaAttribute> attributeList;

    /**
     * Three columns, matching the index constants above.
     */
    public int getColumnCount() {
      return 3;
    }

    public String getColumnName(int columnIndex) {
      switch(columnIndex) {
        case SchemaAttributeTableModel.attributeNameColumnIndex: {
          return ModuleXML.resources.get("autogen.xml.editor.AddSchemaAttributePanel.SchemaAttributeTableModel.str.0");
        }
        case SchemaAttributeTableModel.attributeTypeColumnIndex: {
          return ModuleXML.resources.get("autogen.xml.editor.AddSchemaAttributePanel.SchemaAttributeTableModel.str.1");
        }
        case SchemaAttributeTableModel.namespaceUriColumnIndex: {
          return ModuleXML.resources.get("autogen.xml.editor.AddSchemaAttributePanel.SchemaAttributeTableModel.str.2");
        }
        default: {
          return null;
        }
      }
    }

    public int getRowCount() {
      // Zero rows until setAttributeList supplies a list, so a table shown before rebuildModel is
      // empty.
      return attributeList != null ? attributeList.size() : 0;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
      // The column is ignored, so the whole attribute is returned for every cell in the row.
      return attributeList.get(rowIndex);
    }

    public boolean isCellEditable(int row, int col) {
      return false;
    }

    public void setAttributeList(List<XmlSchemaAttribute> attributeList) {
      // Stores the list without notifying listeners; rebuildModel fires the change right after.
      this.attributeList = attributeList;
    }
  }

  /**
   * Turns an attribute into text for one column: column 0 shows the name, column 1 the type name,
   * and column 2 the namespace URI of the attribute's QName, as in the filter and comparator.
   * Referenced attributes are resolved first. A type that cannot be found leaves the cell empty.
   */
  private class AttributeTupleTableCellRenderer extends ITKOJTable.DefaultTableCellRenderer {
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      String toolTipText = null;
      XmlSchemaAttribute schemaAttribute = (XmlSchemaAttribute)value;
      // When the attribute refers to another one, all three columns describe the referenced
      // attribute.
      XmlSchemaAttribute refSchemaAttribute = SchemaUtils.getReferencedAttribute(getXMLSchemas(), schemaAttribute);
      if(refSchemaAttribute != null) {
        schemaAttribute = refSchemaAttribute;
      }

      switch(column) {
        case 0: {
          toolTipText = schemaAttribute.getName();
          break;
        }
        case 1: {
          XmlSchemaType schemaType = SchemaUtils.getSchemaType(getXMLSchemas(), schemaAttribute);
          if(schemaType != null) {
            toolTipText = SchemaUtils.getSchemaTypeName(schemaType);
          }
          break;
        }
        case 2: {
          QName qName = schemaAttribute.getQName();
          if(qName != null) {
            toolTipText = qName.getNamespaceURI();
          }
          break;
        }
      }
      // The computed string, not the attribute, goes to the base renderer, so it becomes the label
      // text that TooltipMouseAdapter reads back.
      return super.getTableCellRendererComponent(table, toolTipText, isSelected, hasFocus, row, column);
    }
  }
}
