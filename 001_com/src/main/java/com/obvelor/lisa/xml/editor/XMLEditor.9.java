package com.obvelor.lisa.xml.editor;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.xml.ModuleXML;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.StripedTableCellRenderer;
import com.obvelor.util.swing.controls.ITKOJTable;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.garvarix.asc.sliderpanel.JSliderPanel;
import com.garvarix.asc.sliderpanel.JSliderPanelContainer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.io.StringWriter;
import java.util.List;
import java.util.Vector;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;
import javax.xml.namespace.QName;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaType;

public class XMLEditor extends JPanel implements PropertyChangeListener,
		ValidationResultsPanel.ValidationResultsNodeSelectedEventListener,
		TreeModelListener {
	/**
	 * renderers and editors for xml tree table
	 */
	private static class SchemaTypeComboBoxRenderer extends TooltipComboBoxRenderer {
		public SchemaTypeComboBoxRenderer() {
			super(null);
		}

		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index,
					isSelected, cellHasFocus);
			
			QName xmlSchemaType = (QName) value;
			
			if (xmlSchemaType != null) {
				String text = xmlSchemaType.getLocalPart();
				
				label.setText(text);
			}
			
			return label;
		}
	}
	
	/**
	 * Ignores the value the table passes in; text and enabled state come from the tree node in the
	 * same row, column 1.
	 */
	private class TypeTableCellRenderer extends ITKOJTable.DefaultTableCellRenderer {
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			JLabel label = (JLabel) super.getTableCellRendererComponent(table,
					value, isSelected, hasFocus, row, column);

			JTree tree = xmlTreeTable.getTree();

			// get xml tree table node
			TreePath treePath = tree.getPathForRow(row);
			XMLTreeTableNode xmlTreeTableNode = (XMLTreeTableNode) treePath
					.getLastPathComponent();

			// set label enabled
			boolean enabled = xmlTreeTableNode.isEnabled(1);
			// set label text
			String text = xmlTreeTableNode.getDisplayValueAt(1);

			// configure label
			label.setText(text);
			label.setEnabled(enabled);

			return label;
		}
	}

	public class TypeTableCellEditor extends DefaultCellEditor {
		public TypeTableCellEditor() {
			super(new JComboBox());

			// A double click is needed to open the type combo box, so a single click still only
			// selects the row.
			setClickCountToStart(2);
		}

		/**
		 * Rebuilds the choices for every edit: for an element node with a schema type, the base
		 * type of its schema element first, then every type derived from it, with the node's
		 * current type selected. Other nodes get an empty list.
		 */
		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int column) {
			JTree tree = xmlTreeTable.getTree();

			// get xml tree table node
			TreePath treePath = tree.getPathForRow(row);
			XMLTreeTableNode xmlTreeTableNode = (XMLTreeTableNode) treePath
					.getLastPathComponent();

			JComboBox comboBox = (JComboBox) editorComponent;
			
			// remove all items
			comboBox.removeAllItems();
			
			// set border
			comboBox.setBorder(new LineBorder(Color.black));
			
			// add xml tree table node's type if available
			if (xmlTreeTableNode instanceof ElementTreeTableNode) {
				ElementTreeTableNode elementTreeTableNode = (ElementTreeTableNode) xmlTreeTableNode;
				
				if(elementTreeTableNode.getXmlSchemaType() != null) {
					// get xml schema type
					XmlSchemaType xmlSchemaType = elementTreeTableNode.getXmlSchemaType();
					
					// get base xml schema type
					XmlSchemaType baseSchemaType = SchemaUtils.getSchemaType(getXMLSchemas(), elementTreeTableNode.getXmlSchemaElement());
					
					// add base type to combo box
					comboBox.addItem(baseSchemaType.getQName());
					
					// fetch types in XML schemas derived from base type
					List<XmlSchemaType> derivedSchemaTypes = SchemaUtils.getDerivedSchemaTypes(getXMLSchemas(), baseSchemaType);
					
					// add derived types to combo box
					for (XmlSchemaType derivedSchemaType : derivedSchemaTypes) {
						comboBox.addItem(derivedSchemaType.getQName());
					}
					
					// select item 
					comboBox.setSelectedItem(xmlSchemaType.getQName());
				}
			}

			// set list cell renderer
			comboBox.setRenderer(new SchemaTypeComboBoxRenderer());
			
			// request focus
			comboBox.requestFocusInWindow();

			return comboBox;
		}

		/**
		 * Maps the chosen QName back to a schema type, so the table receives an XmlSchemaType
		 * rather than the QName shown in the list.
		 */
		public Object getCellEditorValue() {
			JComboBox comboBox = (JComboBox) editorComponent;
			
			QName qName = (QName) comboBox.getSelectedItem();
			
			XmlSchemaType xmlSchemaType = SchemaUtils.getSchemaType(getXMLSchemas(), qName);
			
			return xmlSchemaType;
		}
	}

	/**
	 * A new check box is built on every paint. It is enabled from column 3 of the row's node and
	 * checked only when the cell value is a Boolean.
	 */
	private class NilTableCellRenderer extends ITKOJTable.DefaultTableCellRenderer {
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			JTree tree = xmlTreeTable.getTree();

			// get xml tree table node
			TreePath treePath = tree.getPathForRow(row);
			XMLTreeTableNode xmlTreeTableNode = (XMLTreeTableNode) treePath
					.getLastPathComponent();

			// set check box enabled
			boolean enabled = xmlTreeTableNode.isEnabled(3);

			// configure check box
			JCheckBox checkBox = new JCheckBox();
			checkBox.setHorizontalAlignment(SwingConstants.CENTER);
			checkBox.setBorderPainted(true);
			checkBox.setEnabled(enabled);

			if (value instanceof Boolean) {
				Boolean b = (Boolean) value;
				checkBox.setSelected(b.booleanValue());
			}

			if (hasFocus) {
				checkBox
						.setBorder(UIManager
								.getBorder("Table.focusCellHighlightBorder"));
			} else {
				checkBox.setBorder(noFocusBorder);
			}

			return checkBox;
		}
	}

	/**
	 * custom action listeners
	 */

	private class ToggleBottomSliderPanelActionListener implements ActionListener {
		private JPanel contentPanel;
		private String title;
		
		public ToggleBottomSliderPanelActionListener(JPanel contentPanel, String title) {
			this.contentPanel = contentPanel;
			this.title = title;
		}
		
		public void actionPerformed(ActionEvent actionEvent) {
			JSliderPanel bottomSliderPanel = sliderPanelContainer.getBottomSlider();

			// refresh title panel
			JPanel panel = (JPanel) bottomSliderPanel.getComponent(0);
			panel.remove(0);
			panel.add(ClientUtils.getTitlePanel(title), 0);
			
			// Reaching this branch means a different panel (or none) occupies the slider, so the
			// old content is swapped out before the requested panel is shown.
			if (getBottomSliderPanelContent() != contentPanel) {
				bottomSliderPanel.removeSliderContent();
				sliderPanelContainer.showPanelBottom(contentPanel, 2);
			} else if (!bottomSliderPanel.isVisible()) {
				bottomSliderPanel.removeSliderContent();
				sliderPanelContainer.showPanelBottom(contentPanel, 2);
			} else if (!bottomSliderPanel.isSliderHiding()) {
				sliderPanelContainer.hidePanelBottom(2);
			}
		}
		
		private Component getBottomSliderPanelContent() {
			JSliderPanel bottomSliderPanel = sliderPanelContainer.getBottomSlider();

			// The slider holds the title panel at index 0 and, only while content is shown, that
			// content at index 1; any other child count is treated as no content.
			if (bottomSliderPanel.getComponentCount() == 2) {
				return bottomSliderPanel.getComponent(1);
			} else {
				return null;
			}
		}
	}
	
	/**
	 * NO_AND_NIL lies between NO and YES; the order matters if ordinal values are compared.
	 */
	private enum Nillable {
		NO,
		NO_AND_NIL,
		YES
	}
	
	/**
	 * inner classes
	 */
	private static class SchemaSourcePanel extends JPanel {
		private JLabel selectSchemaLabel;
		private JComboBox selectSchemaComboBox;
		private NetBeansEditorPanel schemaSourcePanel;
		private List<XmlSchema> xmlSchemas;
		
		public SchemaSourcePanel() {
			initComponents();
		}
		
		private void initComponents() {
			// set layout
			setLayout(new BorderLayout());
			// create schema source panel
			schemaSourcePanel = new NetBeansEditorPanel(EditorType.XML);
			schemaSourcePanel.setEditable(false);
			// and add to parent panel
			add(schemaSourcePanel, BorderLayout.CENTER);
			// add panel to select schema
			add(initSelectSchemaPanel(), BorderLayout.NORTH);
			// update components
			updateComponents();
		}

		private JPanel initSelectSchemaPanel() {
			// create panel with layout
			JPanel selectSchemaPanel = new JPanel(new FormLayout("right:41px, 1dlu, left:default", "default"));
			selectSchemaPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			
			// create constraints for use with selectSchemaPanel
			CellConstraints cellConstraints = new CellConstraints();			
			
			// add label			
			selectSchemaLabel = new JLabel(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.SchemaSourcePanel.str.0", new String[0]));
			selectSchemaPanel.add(selectSchemaLabel, cellConstraints.xy(1, 1));
			// add combo box to parent panel
			selectSchemaComboBox = new JComboBox();
			selectSchemaPanel.add(selectSchemaComboBox, cellConstraints.xy(3, 1));
			// set renderer for combo box
			selectSchemaComboBox.setRenderer(new XmlSchemaListCellRenderer());
			// add action listener for combo box			
			selectSchemaComboBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					// Only reached while the model holds XmlSchema items, because the placeholder
					// model's combo box is disabled.
					XmlSchema selectedSchema = (XmlSchema) selectSchemaComboBox.getSelectedItem();
					StringWriter stringWriter = new StringWriter();
					selectedSchema.write(stringWriter);
					schemaSourcePanel.setText(stringWriter.toString());
				}
			});			
			
			return selectSchemaPanel;
		}
		
		public List<XmlSchema> getXMLSchemas() {
			return xmlSchemas;
		}
		
		public void setXMLSchemas(List<XmlSchema> xmlSchemas) {
			this.xmlSchemas = xmlSchemas;
		}
		
		/**
		 * With schemas present the last schema in the list is preselected; with a null or empty
		 * list a single placeholder entry is shown and both the label and the combo box are
		 * disabled.
		 */
		public void updateComponents() {
			if (getXMLSchemas() != null && getXMLSchemas().size() > 0) {
				selectSchemaComboBox.setModel(new DefaultComboBoxModel(new Vector(getXMLSchemas())));
				// Selecting an index fires the action listener, which writes that schema's source
				// into the read-only editor.
				selectSchemaComboBox.setSelectedIndex(getXMLSchemas().size() - 1);
				selectSchemaComboBox.setEnabled(true);
				selectSchemaLabel.setEnabled(true);				
			} else {
				selectSchemaComboBox.setModel(new DefaultComboBoxModel(new Object[] { ModuleXML.resources.get("autogen.xml.editor.XMLEditor.SchemaSourcePanel.str.1", new String[0]) }));
				selectSchemaComboBox.setEnabled(false);
				selectSchemaLabel.setEnabled(false);
			}
		}
	}
	
	private static class XmlSchemaListCellRenderer extends DefaultListCellRenderer {
		/**
		 * Schemas are shown as the target namespace followed by the source URI, each after its
		 * resource-bundle prefix; any other value, such as the placeholder text, is rendered
		 * unchanged.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			if (value instanceof XmlSchema) {
				XmlSchema xmlSchema = (XmlSchema) value;
				
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.XmlSchemaListCellRenderer.str.0", new String[0])).append(xmlSchema.getTargetNamespace());
				stringBuilder.append(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.XmlSchemaListCellRenderer.str.1", new String[0])).append(xmlSchema.getSourceURI());
				
				value = stringBuilder.toString();
			}
			
			return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		}		
	}	
	
	/**
	 * custom listeners
	 */
	private class XMLTreeTableColumnModelListener implements TableColumnModelListener {
		public void columnAdded(TableColumnModelEvent e) {
			StripedTableCellRenderer.installInTable(xmlTreeTable);
		}
		
		public void columnRemoved(TableColumnModelEvent e) {
			StripedTableCellRenderer.installInTable(xmlTreeTable);
		}
		
		public void columnMoved(TableColumnModelEvent e) {
		}
		
		public void columnMarginChanged(ChangeEvent e) {
		}
		
		public void columnSelectionChanged(ListSelectionEvent e) {
		}		
	}
	
	/**
	 * members to hold components
	 */
	protected XMLTreeTable xmlTreeTable;
	private JSliderPanelContainer sliderPanelContainer;
	
	/**
	 * members to hold state and/or objects required for interaction across components
	 */
	private SchemaSourcePanel schemaSourcePanel;
}
