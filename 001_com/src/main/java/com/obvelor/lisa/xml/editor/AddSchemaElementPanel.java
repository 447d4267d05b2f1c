/*
 * Shows the child elements that a schema type allows, in a read-only, single-selection table that
 * a search field narrows. rebuildModel asks SchemaUtils for the elements of the stored schema list
 * and parent type, and puts them into a base model in which every cell of a row holds the whole
 * XmlSchemaElement. A filter model and then a sort model wrap that base model, and the table is
 * built on the sort model. The renderer, row filter, comparator and tooltip listener each turn the
 * element into name, type or namespace text, using a referenced element where SchemaUtils finds
 * one. rebuildModel reads whatever setXMLSchemas and setParentSchemaType last stored, so set both
 * before calling it.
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
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaType;

public class AddSchemaElementPanel extends JPanel {
    private List<XmlSchema> xmlSchemas;
    private XmlSchemaType parentSchemaType;

    private FilteredTableModel filteredTableModel;
    private SortedTableModel sortedTableModel;
    private SchemaElementTableModel schemaElementTableModel;
    private ITKOJTable schemaElementTable;
    private JTextField searchListTextField;

    public AddSchemaElementPanel() {
	initComponents();
    }

    private void initComponents() {
	searchListTextField = new JTextField();
	JPanel brandedTablePanel = new JPanel();

	CellConstraints cc = new CellConstraints();

	// There is one column that grows with the width, and three rows: the search field, a line gap,
	// and a table row that fills and has grow weight 1, so the table takes all leftover height.
	setLayout(new FormLayout(ColumnSpec.decodeSpecs("default:grow"), new RowSpec[] {
	    FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC, new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 1) }));

	add(searchListTextField, cc.xy(1, 1));

	brandedTablePanel.setLayout(new FormLayout("default:grow", "fill:default:grow"));
	add(brandedTablePanel, cc.xy(1, 3));

	TextPrompt searchListTextPrompt = new TextPrompt(ModuleXML.resources.get("autogen.xml.editor.AddSchemaAttributePanel.str.0", new String[] {}),
		searchListTextField);
	searchListTextPrompt.changeAlpha(0.50f);
	searchListTextPrompt.changeStyle(Font.ITALIC);

	schemaElementTableModel = new SchemaElementTableModel();
	filteredTableModel = new FilteredTableModel(schemaElementTableModel);
	filteredTableModel.setRowFilter(new SchemaElementRowFilter());
	sortedTableModel = new SortedTableModel(filteredTableModel);
	sortedTableModel.setRowComparator(new SchemaElementRowComparator());

	// The placeholder panel added to cell (1, 3) is taken out so that the BrandedTable can take
	// that cell; the panel is not used after this.
	remove(brandedTablePanel);
	// The anonymous subclass supplies an action manager whose doPopup does nothing, so a
	// right-click on the table opens no popup menu.
	BrandedTable brandedTable = new BrandedTable(sortedTableModel, true, ModuleXML.resources.get("autogen.xml.editor.AddSchemaElementPanel.str.0", new String[] {}), false) {
	    protected ActionManager createActionManager(JTable table) {
		return new ActionManager(table, true) {
		    public void doPopup(MouseEvent mouseEvent) {
			// disable default popup
		    }
		};
	    }
	};
	brandedTable.setEditable(false);
	add(brandedTable, cc.xy(1, 3));

	schemaElementTable = brandedTable.getTable();
	// With single selection, getSelectedSchemaElement has only one row to read, and the table's
	// own quick search is turned off because the text field above does the searching.
	schemaElementTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	schemaElementTable.getQuickSearch().setEnabled(false);

	// One renderer serves all three columns, since every cell holds the same element object and
	// the renderer chooses the text by column index.
	ElementTupleTableCellRenderer cellRenderer = new ElementTupleTableCellRenderer();
	schemaElementTable.getColumnModel().getColumn(0).setCellRenderer(cellRenderer);
	schemaElementTable.getColumnModel().getColumn(1).setCellRenderer(cellRenderer);
	schemaElementTable.getColumnModel().getColumn(2).setCellRenderer(cellRenderer);
	
	schemaElementTable.addMouseMotionListener(new TooltipMouseAdapter());

	// Any edit to the search text reruns the filter, and the filter reads the field's current text
	// each time it runs.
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

    /**
     * The new list replaces the old one and the change is fired on the base model only; the filter
     * and sort models sit on top of it.
     */
    public void rebuildModel() {
	schemaElementTableModel.setElementList(SchemaUtils.getAvailableChildElements(getXMLSchemas(), getParentSchemaType(), true, false));
	schemaElementTableModel.fireTableDataChanged();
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

    /**
     * The selected row index is looked up in sortedTableModel, the model the table was built on.
     * Column 0 is used, but any column returns the same element. It returns null when nothing is
     * selected (row -1).
     */
    public XmlSchemaElement getSelectedSchemaElement() {
	int row = schemaElementTable.getSelectedRow();
	if (row >= 0) {
	    return (XmlSchemaElement) sortedTableModel.getValueAt(row, 0);
	}
	return null;
    }

    /**
     * Gets the associated table.
     */
    JTable getSchemaElementTable() {
	return schemaElementTable;
    }

    /**
     * A row holds one element repeated across three columns, so the column index decides only how
     * that element is shown. There are 0 rows while the list is null.
     */
    private static class SchemaElementTableModel extends DefaultTableModel {
	private static final int elementNameColumnIndex = 0;
	private static final int elementTypeColumnIndex = 1;
	private static final int namespaceUriColumnIndex = 2;

	private List<XmlSchemaElement> elementList;

	public int getColumnCount() {
	    return 3;
	}

	public String getColumnName(int column) {
	    switch (column) {
	    case elementNameColumnIndex:
		return ModuleXML.resources.get("autogen.xml.editor.AddSchemaElementPanel.SchemaElementTableModel.str.0", new String[] {});
	    case elementTypeColumnIndex:
		return ModuleXML.resources.get("autogen.xml.editor.AddSchemaElementPanel.SchemaElementTableModel.str.1", new String[] {});
	    case namespaceUriColumnIndex:
		// The namespace column header reuses a resource key from the attribute panel's table
		// model.
		return ModuleXML.resources.get("autogen.xml.editor.AddSchemaAttributePanel.SchemaAttributeTableModel.str.2", new String[] {});
	    }
	    return null;
	}

	public int getRowCount() {
	    return elementList != null ? elementList.size() : 0;
	}

	public Object getValueAt(int row, int column) {
	    // The column is ignored. The row must lie within the list; while the list is null,
	    // getRowCount is 0, so no row is asked for.
	    return elementList.get(row);
	}

	public boolean isCellEditable(int row, int column) {
	    return false;
	}

	public void setElementList(List<XmlSchemaElement> elementList) {
	    this.elementList = elementList;
	}
    }

    /**
     * Swaps in the referenced element when SchemaUtils finds one, then picks text by column. The
     * string, not the element, goes to the superclass. The text stays null for an unknown column
     * or a missing type.
     */
    private class ElementTupleTableCellRenderer extends ITKOJTable.DefaultTableCellRenderer {
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
	    String text = null;

	    XmlSchemaElement xmlSchemaElement = (XmlSchemaElement) value;
	    // Unlike the filter and comparator, which take the name from the row's own element, this
	    // renderer also shows the referenced element's name.
	    XmlSchemaElement referencedElement = SchemaUtils.getReferencedElement(getXMLSchemas(), xmlSchemaElement);
	    if (referencedElement != null) {
		xmlSchemaElement = referencedElement;
	    }

	    switch (column) {
	    case SchemaElementTableModel.elementNameColumnIndex:
		text = xmlSchemaElement.getName();
		break;
	    case SchemaElementTableModel.elementTypeColumnIndex: {
		// Type text comes from SchemaUtils.getSchemaType and getSchemaTypeName here. The filter
		// and comparator instead use the element's own getSchemaType and that type's plain name.
		XmlSchemaType xmlSchemaType = SchemaUtils.getSchemaType(getXMLSchemas(), xmlSchemaElement);
		if (xmlSchemaType != null) {
		    text = SchemaUtils.getSchemaTypeName(xmlSchemaType);
		}
		break;
	    }
	    case SchemaElementTableModel.namespaceUriColumnIndex: {
		QName qName = xmlSchemaElement.getQName();
		// Namespace comes from the element's QName, as in the filter and comparator; an element
		// with no QName leaves the cell blank.
		if (qName != null) {
		    text = qName.getNamespaceURI();
		}
		break;
	    }
	    }

	    return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
	}
    }
    
    /**
     * On every mouse move, renders the cell under the pointer with its own renderer and uses the
     * label's text as the table tooltip. The tooltip is cleared when the pointer is off the cells
     * or the text is empty.
     */
    private class TooltipMouseAdapter extends MouseMotionAdapter {
	public void mouseMoved(MouseEvent mouseEvent) {
	    int row = schemaElementTable.rowAtPoint(mouseEvent.getPoint());
	    int column = schemaElementTable.columnAtPoint(mouseEvent.getPoint());
	    if (row >= 0 && column >= 0) {
		XmlSchemaElement xmlSchemaElement = (XmlSchemaElement) schemaElementTable.getValueAt(row, column);
		TableCellRenderer tableCellRenderer = schemaElementTable.getCellRenderer(row, column);
		// The raw element is passed with selection and focus false, so the tooltip repeats exactly
		// what the cell shows. For example, a long namespace cut off in its column appears in
		// full. The cast assumes the renderer returns a JLabel.
		JLabel label = (JLabel) tableCellRenderer.getTableCellRendererComponent(schemaElementTable, xmlSchemaElement, false, false, row, column);
		if (!StrUtil.isEmpty(label.getText())) {
		    schemaElementTable.setToolTipText(label.getText());
		    return;
		}
	    }
	    schemaElementTable.setToolTipText(null);
	}
    }

    /**
     * Hides a row only when the lowercased search text appears in none of the three values: name,
     * type name and namespace. For example, "Addr" becomes "addr", and an element named
     * "shippingAddress" stays even if its type and namespace don't match. An empty search keeps
     * every row.
     */
    private class SchemaElementRowFilter implements RowFilter {
	public boolean exclude(int row, TableModel tableModel) {
	    final String compare = searchListTextField.getText().toLowerCase();
	    if (StrUtil.isEmpty(compare)) {
		return false;
	    }

	    // The element is read from column 0 of the base model. The name comes from the element
	    // itself, while the type and namespace come from the referenced element when there is one.
	    XmlSchemaElement xmlSchemaElement = (XmlSchemaElement) tableModel.getValueAt(row, 0);
	    XmlSchemaElement referencedElement = SchemaUtils.getReferencedElement(getXMLSchemas(), xmlSchemaElement);

	    String name = StrUtil.safeString((xmlSchemaElement != null) ? xmlSchemaElement.getName() : "");
	    boolean excludeName = name.toLowerCase().indexOf(compare) == -1;

	    XmlSchemaType xmlSchemaType = (referencedElement != null) ? referencedElement.getSchemaType() : xmlSchemaElement.getSchemaType();
	    String type = StrUtil.safeString((xmlSchemaType != null) ? xmlSchemaType.getName() : "");
	    boolean excludeType = type.toLowerCase().indexOf(compare) == -1;

	    QName qName = (referencedElement != null) ? referencedElement.getQName() : xmlSchemaElement.getQName();
	    String namespaceUri = StrUtil.safeString((qName != null) ? qName.getNamespaceURI() : "");
	    boolean excludeNamespaceUri = namespaceUri.toLowerCase().indexOf(compare) == -1;

	    return excludeName && excludeType && excludeNamespaceUri;
	}
    }

    private class SchemaElementRowComparator implements RowComparator {
	/**
	 * Sorts on the same text the filter matches, ignoring case. A missing value becomes an empty
	 * string and so sorts first. For example, names "b" and "A" compare as positive, so "A" is
	 * listed before "b".
	 */
	public int compare(int row1, int row2, int column, TableModel tableModel) {
	    XmlSchemaElement xmlSchemaElement1 = (XmlSchemaElement) tableModel.getValueAt(row1, column);
	    XmlSchemaElement referencedElement1 = SchemaUtils.getReferencedElement(getXMLSchemas(), xmlSchemaElement1);
	    XmlSchemaElement xmlSchemaElement2 = (XmlSchemaElement) tableModel.getValueAt(row2, column);
	    XmlSchemaElement referencedElement2 = SchemaUtils.getReferencedElement(getXMLSchemas(), xmlSchemaElement2);

	    switch (column) {
	    case SchemaElementTableModel.elementNameColumnIndex: {
		String text1 = StrUtil.safeString((xmlSchemaElement1 != null) ? xmlSchemaElement1.getName() : "");
		String text2 = StrUtil.safeString((xmlSchemaElement2 != null) ? xmlSchemaElement2.getName() : "");
		return text1.compareToIgnoreCase(text2);
	    }
	    case SchemaElementTableModel.elementTypeColumnIndex: {
		XmlSchemaType xmlSchemaType1 = (referencedElement1 != null) ? referencedElement1.getSchemaType() : xmlSchemaElement1.getSchemaType();
		XmlSchemaType xmlSchemaType2 = (referencedElement2 != null) ? referencedElement2.getSchemaType() : xmlSchemaElement2.getSchemaType();

		String text1 = StrUtil.safeString((xmlSchemaType1 != null) ? xmlSchemaType1.getName() : "");
		String text2 = StrUtil.safeString((xmlSchemaType2 != null) ? xmlSchemaType2.getName() : "");
		return text1.compareToIgnoreCase(text2);
	    }
	    case SchemaElementTableModel.namespaceUriColumnIndex: {
		QName qName1 = (referencedElement1 != null) ? referencedElement1.getQName() : xmlSchemaElement1.getQName();
		QName qName2 = (referencedElement2 != null) ? referencedElement2.getQName() : xmlSchemaElement2.getQName();

		String text1 = StrUtil.safeString((qName1 != null) ? qName1.getNamespaceURI() : "");
		String text2 = StrUtil.safeString((qName2 != null) ? qName2.getNamespaceURI() : "");
		return text1.compareToIgnoreCase(text2);
	    }
	    }

	    // Any other column index leaves the two rows equal.
	    return 0;
	}
    }

}
