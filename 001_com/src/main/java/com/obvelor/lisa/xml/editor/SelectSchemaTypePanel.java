/*
 * Lets a user pick one XML schema type from a two-column table of type name and namespace. The
 * table sits on one tab, next to a search field, and a second tab holds namespace and constraint
 * checkboxes. A caller sets the schemas, the parent type and the attribute-or-element mode, then
 * calls rebuildModel. rebuildModel gathers every type from the schemas, drops types according to
 * the checkboxes and can narrow the list to types used by the parent's available attributes or
 * child elements. The list feeds a base model, wrapped by a filtering model driven by the search
 * text and then by a sorting model that backs the table.
 */
package com.obvelor.lisa.xml.editor;

import com.obvelor.lisa.annotations.NonNls;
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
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
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaType;

/**
 * A panel for selecting types from schemas and XML namespaces.
 */
public class SelectSchemaTypePanel extends JPanel {

	/**
	 * Set by the caller before rebuildModel; rebuildModel reads these schemas to list every type
	 * and to find the parent's available attributes or child elements.
	 */
	private List<XmlSchema> xmlSchemas; // used to determine which types are appropriate for the parent schema type
	/**
	 * Type whose available attributes or child elements decide which types survive when the
	 * constrain checkbox is selected.
	 */
	private XmlSchemaType parentSchemaType; // the parent schema type
	/**
	 * Chooses whether rebuildModel collects attribute types or child element types for the
	 * constrained set.
	 */
	private boolean forAttribute; // true if the caller is selecting attributes for the parent schema type, otherwise this caller is selecting element content types
	/**
	 * Wraps schemaTypeTableModel and hides rows rejected by SchemaElementRowFilter, which reads
	 * the search field.
	 */
	private FilteredTableModel filteredTableModel;
	/**
	 * Outermost model: orders the filtered rows with SchemaElementRowComparator and is the model
	 * the table is built on, so table row indexes refer to it.
	 */
	private SortedTableModel sortedTableModel;
	private SchemaTypeTableModel schemaTypeTableModel;
    
    /**
     * Namespace URIs compared against each type's QName namespace in postFilterSchemaTypes; each
     * one matches one checkbox on the second tab.
     */
    @NonNls public static final String URI_2001_SCHEMA_XSD = "http://www.w3.org/2001/XMLSchema";
    @NonNls public static final String URI_2001_SCHEMA_DATATYPES_XSD = "http://www.w3.org/2001/XMLSchema-datatypes";
    @NonNls public static final String URI_2003_W3C_SOAP_ENCODING = "http://www.w3.org/2003/05/soap-encoding";
    @NonNls public static final String URI_2003_W3C_SOAP_ENVELOPE = "http://www.w3.org/2003/05/soap-envelope";
    @NonNls public static final String URI_XMLSOAP_SOAP_ENCODING = "http://schemas.xmlsoap.org/soap/encoding/";
    @NonNls public static final String URI_XMLSOAP_SOAP_ENVELOPE = "http://schemas.xmlsoap.org/soap/envelope/";
    /**
     * QNames that isCommonDatatype accepts directly.
     */
    private static final List<QName> xsdPrimitiveTypes = SchemaUtils.getPrimitiveDatatypes();
    /**
     * Copies of the primitive QNames moved into the XMLSchema-datatypes namespace, built once in
     * the static block below.
     */
    private static final Set<QName> xsdDatatypesPrimitiveTypes;
    static {
    	// For a primitive with local part L, this adds QName(datatypes URI, L), so a type is
    	// treated as common under either namespace. The wrapper returned below stops later changes
    	// to the set.
    	Set<QName> temp = new LinkedHashSet<>();
        for (QName qname : SchemaUtils.getPrimitiveDatatypes()) {
            temp.add(new QName(URI_2001_SCHEMA_DATATYPES_XSD, qname.getLocalPart()));
        }
        xsdDatatypesPrimitiveTypes = Collections.unmodifiableSet(temp);
    }

    public SelectSchemaTypePanel() {
        super();
        // All widgets and models are built here; the type list stays empty until rebuildModel
        // runs.
        initComponents();
    }
    
    private void initComponents() {
        JTabbedPane tabbedPane = new JTabbedPane();
        JPanel selectSchemaTypePanel = new JPanel();
        searchListTextField = new JTextField();
        JPanel brandedTablePanel = new JPanel();
        JPanel showTypesPanel = new JPanel();
        constrainTypesCheckBox = new JCheckBox();
        www_w3_org_2001_XMLSchema_CheckBox = new JCheckBox();
        www_w3_org_2001_XMLSchema_datatypes_CheckBox = new JCheckBox();
        www_w3_org_2003_05_soap_envelope_CheckBox = new JCheckBox();
        www_w3_org_2003_05_soap_encoding_CheckBox = new JCheckBox();
        schemas_xmlsoap_org_soap_envelope_CheckBox = new JCheckBox();
        schemas_xmlsoap_org_soap_encoding_CheckBox = new JCheckBox();
        // The XMLSchema, constrain and most-common boxes start selected; the datatypes and SOAP
        // boxes start cleared, so those namespaces are hidden at first.
        showOnlyMostCommonXSDTypes = new JCheckBox();

        CellConstraints cc = new CellConstraints();

        // One grow column and one fill row let the tabbed pane take the whole panel.
        setLayout(new FormLayout(
            "default:grow", "fill:default:grow"));

        //======== selectSchemaTypePanel ========
        {
            // Row 1 holds the search field, row 2 is a gap, and row 3 grows to hold the table.
            selectSchemaTypePanel.setLayout(new FormLayout(
                ColumnSpec.decodeSpecs("default:grow"),
                new RowSpec[] {
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 1.0)
                }));
            selectSchemaTypePanel.add(searchListTextField, cc.xy(1, 1));

            //======== brandedTablePanel ========
            {
                // Placeholder in row 3; it is removed and replaced by the branded table further
                // down.
                brandedTablePanel.setLayout(new FormLayout(
                    "default:grow",
                    "fill:default:grow"));
            }
            selectSchemaTypePanel.add(brandedTablePanel, cc.xy(1, 3));
        }
        tabbedPane.addTab(ModuleXML.resources.get("autogen.xml.editor.SelectSchemaTypePanel.str.0"), selectSchemaTypePanel);

        //======== showTypesPanel ========
        {
            // Eight checkbox rows separated by line gaps, so the boxes go in odd rows 1 to 15.
            showTypesPanel.setLayout(new FormLayout(
                ColumnSpec.decodeSpecs("default:grow"),
                new RowSpec[] {
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC,
                    FormFactory.LINE_GAP_ROWSPEC,
                    FormFactory.DEFAULT_ROWSPEC
                }));

            //---- constrainTypesCheckBox ----
            constrainTypesCheckBox.setText(ModuleXML.resources.get("autogen.xml.editor.SelectSchemaTypePanel.str.1"));
            constrainTypesCheckBox.setSelected(true);
            showTypesPanel.add(constrainTypesCheckBox, cc.xy(1, 1));

            //---- www_w3_org_2001_XMLSchema_CheckBox ----
            www_w3_org_2001_XMLSchema_CheckBox.setText("http://www.w3.org/2001/XMLSchema");
            www_w3_org_2001_XMLSchema_CheckBox.setSelected(true);
            showTypesPanel.add(www_w3_org_2001_XMLSchema_CheckBox, cc.xy(1, 3));

            //---- www_w3_org_2001_XMLSchema_datatypes_CheckBox ----
            www_w3_org_2001_XMLSchema_datatypes_CheckBox.setText("http://www.w3.org/2001/XMLSchema-datatypes");
            showTypesPanel.add(www_w3_org_2001_XMLSchema_datatypes_CheckBox, cc.xy(1, 5));

            //---- www_w3_org_2003_05_soap_envelope_CheckBox ----
            www_w3_org_2003_05_soap_envelope_CheckBox.setText("http://www.w3.org/2003/05/soap-envelope");
            showTypesPanel.add(www_w3_org_2003_05_soap_envelope_CheckBox, cc.xy(1, 7));

            //---- www_w3_org_2003_05_soap_encoding_CheckBox ----
            www_w3_org_2003_05_soap_encoding_CheckBox.setText("http://www.w3.org/2003/05/soap-encoding");
            showTypesPanel.add(www_w3_org_2003_05_soap_encoding_CheckBox, cc.xy(1, 9));

            //---- schemas_xmlsoap_org_soap_envelope_CheckBox ----
            schemas_xmlsoap_org_soap_envelope_CheckBox.setText("http://schemas.xmlsoap.org/soap/envelope/");
            showTypesPanel.add(schemas_xmlsoap_org_soap_envelope_CheckBox, cc.xy(1, 11));

            //---- schemas_xmlsoap_org_soap_encoding_CheckBox ----
            schemas_xmlsoap_org_soap_encoding_CheckBox.setText("http://schemas.xmlsoap.org/soap/encoding/");
            showTypesPanel.add(schemas_xmlsoap_org_soap_encoding_CheckBox, cc.xy(1, 13));

            //---- showOnlyMostCommonXSDTypes ----
            showOnlyMostCommonXSDTypes.setText(ModuleXML.resources.get("autogen.xml.editor.SelectSchemaTypePanel.str.8"));
            showOnlyMostCommonXSDTypes.setSelected(true);
            showTypesPanel.add(showOnlyMostCommonXSDTypes, cc.xy(1, 15));
        }
        tabbedPane.addTab(ModuleXML.resources.get("autogen.xml.editor.SelectSchemaTypePanel.str.9"), showTypesPanel);

        add(tabbedPane, cc.xy(1, 1));
        // The labels are set again from the constants, so each label shows the same URI that
        // postFilterSchemaTypes compares against.
        www_w3_org_2001_XMLSchema_CheckBox.setText(URI_2001_SCHEMA_XSD);
        www_w3_org_2001_XMLSchema_datatypes_CheckBox.setText(URI_2001_SCHEMA_DATATYPES_XSD);
        
		// Shows dimmed italic hint text in the search field.
		TextPrompt searchListTextPrompt = new TextPrompt(ModuleXML.resources.get("autogen.xml.editor.AddSchemaAttributePanel.str.0"), searchListTextField);
		searchListTextPrompt.changeAlpha(0.5f);
		searchListTextPrompt.changeStyle(Font.ITALIC);
		
        // Wraps the models in order base, filtered, sorted. Filtering runs before sorting, and the
        // table sees only the sorted model.
        schemaTypeTableModel = new SchemaTypeTableModel();			
		filteredTableModel = new FilteredTableModel(schemaTypeTableModel);
		filteredTableModel.setRowFilter(new SchemaElementRowFilter());
		sortedTableModel = new SortedTableModel(filteredTableModel);
		sortedTableModel.setRowComparator(new SchemaElementRowComparator());
		// The placeholder leaves cell (1, 3) so the branded table can take the same cell.
		selectSchemaTypePanel.remove(brandedTablePanel);
		BrandedTable brandedTable = new BrandedTable(sortedTableModel, true, ModuleXML.resources.get("autogen.xml.editor.SelectSchemaTypePanel.str.0"), false) {
			@Override
			protected ActionManager createActionManager(JTable table) {
				// The table's action manager is overridden only to make right-click do nothing.
				return new ActionManager(table, true) {
					@Override
					public void doPopup(MouseEvent e) {
						// NOTE: Don't use a popup menu.
					}				
				};
			}
		};
		brandedTable.setEditable(false);
		selectSchemaTypePanel.add(brandedTable, cc.xy(1, 3));
        // Table settings from here on depend on the branded table already having created its inner
        // table.
        schemaTypeTable = brandedTable.getTable();
		schemaTypeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Built-in quick search is switched off; the search field above does the filtering.
		schemaTypeTable.getQuickSearch().setEnabled(false);
		TypeTupleTableCellRenderer cellRenderer = new TypeTupleTableCellRenderer();
		// Each cell holds the whole XmlSchemaType, so one renderer serves both columns and picks
		// name or namespace by column index.
		schemaTypeTable.getColumnModel().getColumn(0).setCellRenderer(cellRenderer);
		schemaTypeTable.getColumnModel().getColumn(1).setCellRenderer(cellRenderer);
		schemaTypeTable.addMouseMotionListener(new TooltipMouseAdapter());

	    // Insert, remove and attribute changes all re-run the row filter. The filter reads the
	    // field text itself, so the event contents are not needed.
	    searchListTextField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				filteredTableModel.filter();
			}
	
			@Override
			public void insertUpdate(DocumentEvent e) {
				filteredTableModel.filter();
			}
	
			@Override
			public void removeUpdate(DocumentEvent e) {
				filteredTableModel.filter();
			}
	    });

		// One listener serves all eight checkboxes. Any toggle, including the constrain box,
		// rebuilds the full type list rather than only re-filtering rows.
		ShowTypesCheckBoxActionListener showTypesCheckBoxActionListener = new ShowTypesCheckBoxActionListener();
        www_w3_org_2001_XMLSchema_CheckBox.addActionListener(showTypesCheckBoxActionListener);
        www_w3_org_2001_XMLSchema_datatypes_CheckBox.addActionListener(showTypesCheckBoxActionListener);
        www_w3_org_2003_05_soap_envelope_CheckBox.addActionListener(showTypesCheckBoxActionListener);
        www_w3_org_2003_05_soap_encoding_CheckBox.addActionListener(showTypesCheckBoxActionListener);
        schemas_xmlsoap_org_soap_envelope_CheckBox.addActionListener(showTypesCheckBoxActionListener);
        schemas_xmlsoap_org_soap_encoding_CheckBox.addActionListener(showTypesCheckBoxActionListener);
        showOnlyMostCommonXSDTypes.addActionListener(showTypesCheckBoxActionListener);
        constrainTypesCheckBox.addActionListener(showTypesCheckBoxActionListener);
    }
    
    private class ShowTypesCheckBoxActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			rebuildModel();
		}    	
    }

    private void updateComponents() {
        // The most-common box is enabled only while the XMLSchema or datatypes namespace box is
        // selected. When both are cleared, those namespaces are dropped anyway, so its setting
        // would change nothing.
        showOnlyMostCommonXSDTypes.setEnabled(www_w3_org_2001_XMLSchema_CheckBox.isSelected() || www_w3_org_2001_XMLSchema_datatypes_CheckBox.isSelected());
    }
    
    /**
     * Requires setXMLSchemas, setParentSchemaType and setForAttribute to have been called, because
     * the setters only store values and never rebuild by themselves. Callers must call this again
     * after changing any of them.
     */
    public void rebuildModel() {
    	updateComponents();
        // The insertion-ordered set holds each QName once even when several attributes or elements
        // share a type.
        Set<QName> constrainedTypeSet = new LinkedHashSet<>(); // using a Set to ensure uniqueness of entries
        if (isForAttribute()) {
            // Only attributes available to the parent count toward the set. Each attribute is
            // resolved to its type, and the type's QName is kept.
            List<XmlSchemaAttribute> xmlSchemaAttributes = SchemaUtils.getAvailableAttributes(getXMLSchemas(), getParentSchemaType(), true);
            for (XmlSchemaAttribute xmlSchemaAttribute : xmlSchemaAttributes) {
                XmlSchemaType attributeType = SchemaUtils.getSchemaType(getXMLSchemas(), xmlSchemaAttribute);
                constrainedTypeSet.add(attributeType.getQName());
            }
        } else {
            // Same collection as for attributes, done over the parent's available child elements.
            List<XmlSchemaElement> xmlSchemaElements = SchemaUtils.getAvailableChildElements(getXMLSchemas(), getParentSchemaType(), true, true);
            for (XmlSchemaElement xmlSchemaElement : xmlSchemaElements) {
                XmlSchemaType elementType = SchemaUtils.getSchemaType(getXMLSchemas(), xmlSchemaElement);
                constrainedTypeSet.add(elementType.getQName());
            }
        }
        // The full type list is built fresh on every rebuild and then narrowed by the checkboxes.
        List<XmlSchemaType> allTypesList = SchemaUtils.getSchemaTypes(getXMLSchemas(), true);
        List<XmlSchemaType> filteredList = postFilterSchemaTypes(allTypesList, new ArrayList<QName>(constrainedTypeSet));
        // The base model is replaced wholesale; firing data-changed on it tells the listeners of
        // the base model that every row may differ.
        schemaTypeTableModel.setTypeList(filteredList);
        schemaTypeTableModel.fireTableDataChanged();
    }

    /**
     * Keeps a type only if it passes every check in turn. The checks are: namespace boxes, then
     * the most-common rule for the two XSD namespaces, then the constrained set.
     */
    private List<XmlSchemaType> postFilterSchemaTypes(List<XmlSchemaType> unfilteredList,
                                                      List<QName> constrainedTypeList) {
        List<XmlSchemaType> filteredList = new ArrayList<>();
        for (XmlSchemaType xmlSchemaType : unfilteredList) {
            // filtering based on namespace, used to eliminate XSD, namespaces when requested
            String namespaceURI = xmlSchemaType.getQName().getNamespaceURI();
            // Because && binds tighter than ||, a type is skipped if its namespace is XMLSchema
            // and either that box is cleared, or most-common is selected and the type is not
            // common. Example: XMLSchema selected, most-common selected, a type outside the
            // primitive list is skipped.
            if (!www_w3_org_2001_XMLSchema_CheckBox.isSelected() && namespaceURI.equals(URI_2001_SCHEMA_XSD) ||
            	 showOnlyMostCommonXSDTypes.isSelected() && URI_2001_SCHEMA_XSD.equals(namespaceURI) && !isCommonDatatype(xmlSchemaType)) {
                continue;
            }
            // The same two-part rule applies to the XMLSchema-datatypes namespace. Common here
            // means the local part appears among the primitives, through
            // xsdDatatypesPrimitiveTypes.
            if (!www_w3_org_2001_XMLSchema_datatypes_CheckBox.isSelected() && namespaceURI.equals(URI_2001_SCHEMA_DATATYPES_XSD) ||
                 showOnlyMostCommonXSDTypes.isSelected() && URI_2001_SCHEMA_DATATYPES_XSD.equals(namespaceURI) && !isCommonDatatype(xmlSchemaType)) {
                	continue;
            }
            // Each of the four SOAP namespaces is dropped only while its own box is cleared; the
            // most-common rule does not apply to them.
            if (!www_w3_org_2003_05_soap_envelope_CheckBox.isSelected() &&
                namespaceURI.equals(URI_2003_W3C_SOAP_ENVELOPE)) {
                continue;
            }
            if (!www_w3_org_2003_05_soap_encoding_CheckBox.isSelected() &&
                namespaceURI.equals(URI_2003_W3C_SOAP_ENCODING)) {
                continue;
            }
            if (!schemas_xmlsoap_org_soap_envelope_CheckBox.isSelected() &&
                namespaceURI.equals(URI_XMLSOAP_SOAP_ENVELOPE)) {
                continue;
            }
            if (!schemas_xmlsoap_org_soap_encoding_CheckBox.isSelected() &&
                namespaceURI.equals(URI_XMLSOAP_SOAP_ENCODING)) {
                continue;
            }
            // With constraining on, only QNames collected in rebuildModel survive. With it off,
            // every type that passed the namespace checks is kept.
            if (constrainTypesCheckBox.isSelected() && !constrainedTypeList.contains(xmlSchemaType.getQName())) {
                continue;
            }
            filteredList.add(xmlSchemaType);
        }
        return filteredList;
    }

    public List<XmlSchema> getXMLSchemas() {
        return xmlSchemas;
    }

    /**
     * Stores the list as given with no copy. Changes take effect only at the next rebuildModel.
     */
    public void setXMLSchemas(List<XmlSchema> xmlSchemas) {
        this.xmlSchemas = xmlSchemas;
    }

    public XmlSchemaType getParentSchemaType() {
        return parentSchemaType;
    }

    public void setParentSchemaType(XmlSchemaType parentSchemaType) {
        this.parentSchemaType = parentSchemaType;
    }

    public boolean isForAttribute() {
        return forAttribute;
    }

    public void setForAttribute(boolean forAttribute) {
        this.forAttribute = forAttribute;
    }

    /**
     * Returns null when no row is selected. The selected row index comes from the table, which is
     * built on sortedTableModel, so it is looked up in that same model. Any column returns the
     * whole type, so column 0 is enough.
     */
    public XmlSchemaType getSelectedSchemaType() {
        XmlSchemaType xmlSchemaType = null;
        int row = schemaTypeTable.getSelectedRow();
        if (row >= 0) {
            xmlSchemaType = (XmlSchemaType)sortedTableModel.getValueAt(row, 0);
        }
        return xmlSchemaType;
    }

    JTable getSchemaTypeTable() {
        return schemaTypeTable;
    }

	/**
	 * Sets the tooltip to the text the cell renderer would show under the mouse. Long names or
	 * URIs cut off in the column can therefore be read in full.
	 */
	private class TooltipMouseAdapter extends MouseMotionAdapter {
		@Override
		public void mouseMoved(MouseEvent e) {
			int row = schemaTypeTable.rowAtPoint(e.getPoint());
			int column = schemaTypeTable.columnAtPoint(e.getPoint());
			if (row >= 0 && column >= 0) {
				XmlSchemaType xmlSchemaType = (XmlSchemaType) schemaTypeTable.getValueAt(row, column);
				TableCellRenderer tableCellRenderer = schemaTypeTable.getCellRenderer(row, column);
				// Builds the renderer component as an unselected, unfocused cell. The cast assumes
				// the renderer returns a JLabel.
				JLabel label = (JLabel) tableCellRenderer.getTableCellRendererComponent(schemaTypeTable, xmlSchemaType, false, false, row, column);
				if (!StrUtil.isEmpty(label.getText())) {
					schemaTypeTable.setToolTipText(label.getText());
					return;
				}
			}
			// Clears the tooltip when the pointer is outside any cell or the cell's rendered text
			// is empty.
			schemaTypeTable.setToolTipText(null);
		}    	
    }
	
	/**
	 * Returning true hides a row. An empty search shows every row. Otherwise a row stays if the
	 * lowercase search text is a substring of the type's lowercase name or namespace. Example:
	 * searching "Date" keeps a type named "dateTime" and also any type whose namespace contains
	 * "date".
	 */
	private class SchemaElementRowFilter implements RowFilter {
		@Override
		public boolean exclude(int row, TableModel tableModel) {
			String compare = searchListTextField.getText().toLowerCase();
			if (StrUtil.isEmpty(compare)) {
				return false;
			}
			// Every column holds the same type, so column 0 is enough. A row with a null type is
			// always hidden while a search is active.
			XmlSchemaType xmlSchemaType = (XmlSchemaType)tableModel.getValueAt(row, 0);
			if (xmlSchemaType != null) {
				String name = StrUtil.safeString(xmlSchemaType.getName());
				boolean excludeName = (name.toLowerCase().indexOf(compare) == -1);
				QName qName = xmlSchemaType.getQName();
				String namespaceUri = StrUtil.safeString((qName != null)?qName.getNamespaceURI():"");
				boolean excludeNamespaceUri = (namespaceUri.toLowerCase().indexOf(compare) == -1);
				return (excludeName && excludeNamespaceUri);
			}
			return true;
		}
	}

	private class SchemaElementRowComparator implements RowComparator {
		@Override
		public int compare(int row1, int row2, int column, TableModel tableModel) {
			XmlSchemaType xmlSchemaType1 = (XmlSchemaType) tableModel.getValueAt(row1, column);
			XmlSchemaType xmlSchemaType2 = (XmlSchemaType) tableModel.getValueAt(row2, column);
			// Any other column index treats the rows as equal.
			switch (column) {
				case 0: {
					String text1 = StrUtil.safeString((xmlSchemaType1 != null)?xmlSchemaType1.getName():"");
					String text2 = StrUtil.safeString((xmlSchemaType2 != null)?xmlSchemaType2.getName():"");
					return (text1.compareToIgnoreCase(text2));
				}
				case 1: {
					QName qName1 = xmlSchemaType1.getQName();
					QName qName2 = xmlSchemaType2.getQName();
					String text1 = StrUtil.safeString((qName1 != null)?qName1.getNamespaceURI():"");
					String text2 = StrUtil.safeString((qName2 != null)?qName2.getNamespaceURI():"");
					return (text1.compareToIgnoreCase(text2));
				}
				default:
					return 0;
			}
		}
	}
    
	/**
	 * Read-only two-column model where every cell of a row returns that row's XmlSchemaType. The
	 * renderers and the comparator pick the name or namespace from it by column.
	 */
	private static class SchemaTypeTableModel extends DefaultTableModel	{
		private static final int typeNameColumnIndex = 0;
		private static final int namespaceUriColumnIndex = 1;
		private List<XmlSchemaType> typeList;

		@Override
		public int getColumnCount() {
			return 2;
		}
		
		@Override
		public String getColumnName(int column) {
			switch (column) {
				case typeNameColumnIndex:
					return ModuleXML.resources.get("autogen.xml.editor.SelectSchemaTypePanel.SchemaTypeTableModel.str.0");
				case namespaceUriColumnIndex:
					return ModuleXML.resources.get("autogen.xml.editor.AddSchemaAttributePanel.SchemaAttributeTableModel.str.2");
				default:
					return null;
			}
		}

		@Override
		public int getRowCount()	{
			// With no list set yet, the model reports zero rows, so getValueAt is never reached
			// with a null list.
			return ((typeList != null)?typeList.size():0);
		}

		@Override
		public Object getValueAt(int row, int column) {
			// The column is ignored on purpose; the renderer and the comparator read the column
			// they need from the returned type.
			return typeList.get(row);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}

        /**
         * Replaces the list without firing an event; rebuildModel fires fireTableDataChanged right
         * after calling this.
         */
        public void setTypeList(List<XmlSchemaType> typeList) {
            this.typeList = typeList;
        }
    }


    /**
     * Renders the type name or its namespace URI, depending on the column.
     */
    private class TypeTupleTableCellRenderer extends ITKOJTable.DefaultTableCellRenderer {
        @Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Text stays null for a column other than 0 or 1, and for column 1 when the type has
            // no QName. The cell then renders empty.
            String text = null;
            XmlSchemaType xmlSchemaType = (XmlSchemaType)value;
            switch (column) {
				case 0:
					text = xmlSchemaType.getName();
					break;
				case 1:
					if (xmlSchemaType.getQName() != null) {
						text = xmlSchemaType.getQName().getNamespaceURI();
					}
					break;
			}
            // The chosen string, not the type object, goes to the parent renderer, so the cell
            // shows plain text.
            return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
        }
    }


    /**
     * True when the type's QName is one of the primitive datatypes, or the same local part under
     * the XMLSchema-datatypes namespace.
     */
    public static boolean isCommonDatatype(XmlSchemaType xmlSchemaType) {
        QName qName = xmlSchemaType.getQName();
        return xsdPrimitiveTypes.contains(qName)
               || xsdDatatypesPrimitiveTypes.contains(qName);
    }

    /**
     * Inner table of the branded table, used by selection lookup, the tooltip adapter and
     * getSchemaTypeTable.
     */
    private ITKOJTable schemaTypeTable;
    private JTextField searchListTextField;
    private JCheckBox constrainTypesCheckBox;
    private JCheckBox www_w3_org_2001_XMLSchema_CheckBox;
    private JCheckBox www_w3_org_2001_XMLSchema_datatypes_CheckBox;
    private JCheckBox www_w3_org_2003_05_soap_envelope_CheckBox;
    private JCheckBox www_w3_org_2003_05_soap_encoding_CheckBox;
    private JCheckBox schemas_xmlsoap_org_soap_envelope_CheckBox;
    private JCheckBox schemas_xmlsoap_org_soap_encoding_CheckBox;
    private JCheckBox showOnlyMostCommonXSDTypes;
}
