package com.obvelor.lisa.xml.editor;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.util.TableColumnChooser;
import com.obvelor.lisa.xml.ModuleXML;
import com.obvelor.lisa.xml.editor.dom.CustomDocument;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.StripedTableCellRenderer;
import com.obvelor.util.swing.controls.ITKOJTable;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.garvarix.asc.sliderpanel.JSliderPanel;
import com.garvarix.asc.sliderpanel.JSliderPanelContainer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TreeModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreePath;
import javax.wsdl.Part;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.w3c.dom.Attr;

public class XMLEditor extends JPanel
    implements PropertyChangeListener, ValidationResultsPanel.ValidationResultsNodeSelectedEventListener, TreeModelListener {

  protected static final Logger logger = Logger.getLogger(XMLEditor.class);

  private JPanel baseComponentPanel;
  private XMLTreeTableModel xmlTreeTableModel;
  protected XMLTreeTable xmlTreeTable;
  private JSliderPanelContainer sliderPanelContainer;
  private JPanel bottomButtonPanel;
  private ValidationResultsPanel validationResultsPanel = new ValidationResultsPanel();
  private JButton showValidationErrorsButton;
  private SchemaSourcePanel schemaSourcePanel;
  private JButton showSchemaSourceButton;
  private JPanel errorsPanel = new JPanel();
  private JButton showErrorsButton;
  private JTextArea errorsTextArea;
  private JScrollPane treeTableScrollPane;
  private JPanel noDocumentPanel;

  private List<XmlSchema> xmlSchemaList;

  private boolean hasErrors = false;

  private class NewDocumentAction extends AbstractAction {
    public NewDocumentAction(String name) {
      super(name);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      // A new empty document replaces the root and clears old errors before the view switches from
      // the no-document panel to the tree table.
      xmlTreeTableModel.setRoot(new DocumentTreeTableNode(new CustomDocument()));
      errorsTextArea.setText(null);
      updateComponents();
    }
  }

  /**
   * Table cell editor which shows a combo box list for the node name.
   */
  private class NodeTableCellEditor extends DefaultCellEditor {
    /**
     * Two clicks are needed to start editing, so a single click only selects the row.
     */
    public NodeTableCellEditor() {
      super(new JComboBox());
      setClickCountToStart(2);
    }

    public Component getTableCellEditorComponent(
      JTable table, Object value, boolean isSelected, int row, int column) {
      // The combo box is wrapped in a CustomPanel that records the row being edited.
      CustomPanel customPanel = new CustomPanel();
      customPanel.setEditingRow(row);

      // reset list of items
      JComboBox comboBox = (JComboBox) editorComponent;
      // The item list is rebuilt on each edit because the editor instance is shared by every row
      // of the column.
      comboBox.removeAllItems();
      initComboBox(comboBox, getTestExec(), value);

      customPanel.setEditorComponent(comboBox);
      return customPanel;
    }

    public Object getCellEditorValue() {
      JComboBox comboBox = (JComboBox) editorComponent;
      return comboBox.getSelectedItem();
    }
  }

  /**
   * Renders the display value of the node in the value column.
   */
  private class ValueTableCellRenderer extends ITKOJTable.DefaultTableCellRenderer {

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      JTree tree = xmlTreeTable.getTree();
      TreePath treePath = tree.getPathForRow(row);
    
      // The node is looked up through the tree's row, not taken from value, so the label text and
      // enabled state come from the node itself.
      XMLTreeTableNode xmlTreeTableNode = (XMLTreeTableNode) treePath.getLastPathComponent();
      boolean enabled = xmlTreeTableNode.isEnabled(5);
      String text = xmlTreeTableNode.getDisplayValueAt(5);
      label.setText(text);
      label.setEnabled(enabled);

      return label;
    }
  }

  /**
   * Table cell editor which shows a combo box list for the node value.
   */
  private class ValueTableCellEditor extends DefaultCellEditor {
    public ValueTableCellEditor() {
      super(new JComboBox());
      setClickCountToStart(2);
    }

    public Component getTableCellEditorComponent(
      JTable table, Object value, boolean isSelected, int row, int column) {

      // reset list of items
      JComboBox comboBox = (JComboBox) editorComponent;
      comboBox.removeAllItems();
      initComboBox(comboBox, getTestExec(), value);

      return comboBox;
    }
  }

  /**
   * Listens for table column changes so that striped table cell renderer can be reset after
   * a column is added/removed.
   */
  private class XMLTreeTableColumnModelListener implements TableColumnModelListener {
    /**
     * Adding or removing a column resets the striped renderer, which must be reinstalled to cover
     * the new column set.
     */
    public void columnAdded(TableColumnModelEvent e) {
      StripedTableCellRenderer.installInTable(xmlTreeTable);
    }

    public void columnRemoved(TableColumnModelEvent e) {
      StripedTableCellRenderer.installInTable(xmlTreeTable);
    }

    public void columnMoved(TableColumnModelEvent e) {
      //ignore
    }

    public void columnMarginChanged(ChangeEvent e) {
      //ignore
    }

    public void columnSelectionChanged(ListSelectionEvent e) {
      //ignore
    }
  }

  /**
   * Initialization of tree table.
   */
  private void initTreeTable() {
    xmlTreeTableModel = new XMLTreeTableModel();
    xmlTreeTable = new XMLTreeTable(xmlTreeTableModel);
    xmlTreeTable.setRowHeight(20);
    xmlTreeTable.addMouseListener(new TreeTablePopupMenuMouseAdapter());

    xmlTreeTable.setWideSelectionBackground(true);
    xmlTreeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    xmlTreeTable.setSurrendersFocusOnKeystroke(true);

    TableColumnModel tableColumnModel = xmlTreeTable.getColumnModel();
    TableColumn tableColumn;

    // Columns are addressed by fixed index: 0 name, 1 type, 2 to 4 narrow flag columns, 5 value.
    // The chooser's FixedColumns list below leaves only column 1 hideable.
    tableColumn = tableColumnModel.getColumn(0);
    tableColumn.setPreferredWidth(200);
    tableColumn.setCellEditor(new NodeTableCellEditor());

    tableColumn = tableColumnModel.getColumn(2);
    tableColumn.setMaxWidth(50);

    tableColumn = tableColumnModel.getColumn(3);
    tableColumn.setCellRenderer(new NilTableCellRenderer());
    tableColumn.setMaxWidth(30);

    tableColumn = tableColumnModel.getColumn(4);
    tableColumn.setMaxWidth(50);
    tableColumn.setCellRenderer(new NillableTableCellRenderer());

    tableColumn = tableColumnModel.getColumn(5);
    tableColumn.setCellRenderer(new ValueTableCellRenderer());
    tableColumn.setCellEditor(new ValueTableCellEditor());

    xmlTreeTable.setSelectionBackground(ClientUtils.DARK_BLUE);
    xmlTreeTable.setSelectionForeground(ClientUtils.WHITE);

    xmlTreeTable.getColumnModel().addColumnModelListener(new XMLTreeTableColumnModelListener());

    JTree tree = xmlTreeTable.getTree();
    tree.setRootVisible(false);
    tree.setShowsRootHandles(true);
    tree.setCellRenderer(new NodeTreeCellRenderer());
    tree.setRowHeight(20);

    treeTableScrollPane = new JScrollPane(xmlTreeTable);
    treeTableScrollPane.addMouseListener(new ScrollPanePopupMenuMouseAdapter());

    xmlTreeTable.addMouseMotionListener(new TooltipMouseAdapter());

    // The type column's visibility is stored under vxe.showtype and applied at startup; the
    // listener below writes it back whenever that column is shown or hidden.
    if (!LisaPrefs.getBool("vxe.showtype", true))
      TableColumnChooser.hideColumns(xmlTreeTable.getColumnModel(), new int[] {1});

    xmlTreeTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
      public void columnAdded(TableColumnModelEvent e) {
        int index = e.getToIndex();
        TableColumn column = xmlTreeTable.getColumnModel().getColumn(index);
        if (column != null && column.getModelIndex() == 1)
          LisaPrefs.setPersistentPref("vxe.showtype", TableColumnChooser.isVisibleColumn(xmlTreeTable.getColumnModel(), 1));
      }
      public void columnRemoved(TableColumnModelEvent e) {
        // On removal the event gives no usable column, so the column is taken from the chooser's
        // last handled column.
        TableColumn column = TableColumnChooser.getLastColumn();
        if (column != null && column.getModelIndex() == 1)
          LisaPrefs.setPersistentPref("vxe.showtype", TableColumnChooser.isVisibleColumn(xmlTreeTable.getColumnModel(), 1));
      }
      public void columnMoved(TableColumnModelEvent e){}
      public void columnMarginChanged(ChangeEvent e){}
      public void columnSelectionChanged(ListSelectionEvent e){}
    });

    xmlTreeTable.putClientProperty("FixedColumns", new int[] {0, 2, 3, 4, 5});
    TableColumnChooser.install(xmlTreeTable);
    xmlTreeTableModel.addTreeModelListener(this);

    // Delete removes the selected row's node through RemoveNodeAction; with no selection the node
    // is null and nothing happens.
    xmlTreeTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "deleteRow");
    xmlTreeTable.getActionMap().put("deleteRow", new AbstractAction() {
      public void actionPerformed(ActionEvent actionEvent) {
        XMLTreeTableNode xmlTreeTableNode = xmlTreeTable.getNodeForRow(xmlTreeTable.getSelectedRow());
        if (xmlTreeTableNode != null) {
          RemoveNodeAction removeNodeAction = new RemoveNodeAction(xmlTreeTableNode);
          removeNodeAction.actionPerformed(actionEvent);
        }
      }
    });
  }

  private JPanel initNoDocumentPanel() {
    JPanel noDocumentPanel = new JPanel(new FormLayout("center:default:grow", "bottom:default:grow, 10dlu, top:default:grow"));

    CellConstraints cellConstraints = new CellConstraints();
    JLabel instructionsLabel = new JLabel(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.9"));
    noDocumentPanel.add(instructionsLabel, cellConstraints.xy(1, 1));

    JButton newDocumentButton = new JButton(
      new NewDocumentAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.10")));
    noDocumentPanel.add(newDocumentButton, cellConstraints.xy(1, 3));

    return noDocumentPanel;
  }

  private JPanel initErrorPanel() {
    JPanel errorPanel = new JPanel(new BorderLayout());
    errorPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    errorsTextArea = new JTextArea();
    errorsTextArea.setEditable(false);
    JScrollPane scrollPane = new JScrollPane(errorsTextArea);
    errorPanel.add(scrollPane, BorderLayout.CENTER);
    return errorPanel;
  }

  /**
   * Puts the stack trace, followed by the XML that failed when it is given, into the errors panel.
   * A null throwable clears the panel instead.
   */
  private void logError(Throwable throwable, String originalXML) {
    if (throwable != null) {
      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(stringWriter);
      throwable.printStackTrace(printWriter);
      if (originalXML != null) {
        printWriter.print("\n");
        printWriter.print(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.12"));
        printWriter.print(originalXML);
        printWriter.print("\n");
      }
      printWriter.flush();
      errorsTextArea.setText(stringWriter.toString());
    }
    else {
      errorsTextArea.setText(null);
    }
  }

  private void initBottomSliderPanel() {
    bottomButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    showValidationErrorsButton = createSliderPanelButton(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.13"));
    bottomButtonPanel.add(showValidationErrorsButton);

    schemaSourcePanel = new SchemaSourcePanel();
    showSchemaSourceButton = createSliderPanelButton(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.14"));
    bottomButtonPanel.add(showSchemaSourceButton);

    showErrorsButton = createSliderPanelButton(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.15"));
    bottomButtonPanel.add(showErrorsButton);

    JSliderPanel bottomSliderPanel = sliderPanelContainer.getBottomSlider();
    bottomSliderPanel.setBlockEvents(false);
    bottomSliderPanel.setMenuBarVisible(true);
    bottomSliderPanel.setDock(true);
    bottomSliderPanel.setPin(true);

    // Only the height is fixed at 175 for each slider panel; the width is left at its preferred
    // value.
    validationResultsPanel.setPreferredSize(
      new Dimension(validationResultsPanel.getPreferredSize().width, 175));
    schemaSourcePanel.setPreferredSize(
      new Dimension(schemaSourcePanel.getPreferredSize().width, 175));
    errorsPanel.setPreferredSize(
      new Dimension(errorsPanel.getPreferredSize().width, 175));

    validationResultsPanel.addValidationResultsNodeSelectedEventListener(this);

    showValidationErrorsButton.addActionListener(
      new ToggleBottomSliderPanelActionListener(validationResultsPanel, ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.13")));
    showSchemaSourceButton.addActionListener(
      new ToggleBottomSliderPanelActionListener(schemaSourcePanel, ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.16")));
    showErrorsButton.addActionListener(
      new ToggleBottomSliderPanelActionListener(errorsPanel, ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.15")));
  }

  private static JButton createSliderPanelButton(String text) {
    JButton button = new JButton();
    button.setText(text);
    button.setFont(button.getFont().deriveFont(10f));
    button.setMargin(new Insets(0, 11, 0, 11));
    return button;
  }

  /**
   * Swaps the center of baseComponentPanel between the tree table and the no-document panel, and
   * refreshes the bottom buttons. The work is run directly on the event dispatch thread and posted
   * to it from any other thread, because it changes Swing components.
   */
  private void updateComponents() {
    Runnable runnable = new Runnable() {
      public void run() {
        // Both candidates are removed first so that exactly one ends up in the center, whichever
        // was there before.
        baseComponentPanel.remove(treeTableScrollPane);
        baseComponentPanel.remove(noDocumentPanel);

        DocumentTreeTableNode documentNode = (DocumentTreeTableNode) xmlTreeTableModel.getRoot();
        if (documentNode.getDOMDocument() != null)
          baseComponentPanel.add(treeTableScrollPane, BorderLayout.CENTER);
        else
          baseComponentPanel.add(noDocumentPanel, BorderLayout.CENTER);

        List<XmlSchema> xmlSchemas = getXMLSchemas();
        // Validation and schema source views need schemas, so their buttons are disabled when
        // getXMLSchemas returns null.
        showValidationErrorsButton.setEnabled(xmlSchemas != null);
        showSchemaSourceButton.setEnabled(xmlSchemas != null);
        schemaSourcePanel.updateComponents();

        // The error button label tells whether errorsTextArea currently holds text; logError sets
        // or clears that text.
        hasErrors = !StrUtil.isEmpty(errorsTextArea.getText());
        showErrorsButton.setText(hasErrors ? ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.18")
                                           : ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.15"));
        baseComponentPanel.revalidate();
        baseComponentPanel.repaint();
      }
    };
    if (EventQueue.isDispatchThread()) {
      runnable.run();
    }
    else {
      EventQueue.invokeLater(runnable);
    }
  }

  /**
   * Creates an element node based on the given schema.
   * Descendants are only created if createAllDescendants is true.
   * @param parentNode the node the new element node is added to
   * @param xmlSchemaList <code>List</code> of available XmlSchemas
   * @param xmlSchemaElement the <code>XmlSchemaElement</code> to create the node from
   * @param createAllDescendants whether complex element descendants should be created
   * @return the created element node
   */
  private ElementTreeTableNode createFromSchema(XMLTreeTableNode parentNode, List<XmlSchema> xmlSchemaList,
    XmlSchemaElement xmlSchemaElement, boolean createAllDescendants) {
    Set<QName> visitedElementSet = new HashSet<QName>();
    return createFromSchema(parentNode, xmlSchemaList, xmlSchemaElement, visitedElementSet, createAllDescendants);
  }

  /**
   * Walks one schema element into a new element node under parentNode and, when
   * createAllDescendants is set, into its child elements too. visitedElementSet is shared across
   * the whole walk, so an element name reached once is never expanded again; this is what stops a
   * recursive schema such as an element that contains itself from recursing forever.
   */
  private ElementTreeTableNode createFromSchema(XMLTreeTableNode parentNode, List<XmlSchema> xmlSchemaList,
    XmlSchemaElement xmlSchemaElement, Set<QName> visitedElementSet, boolean createAllDescendants) {
    DocumentTreeTableNode documentNode = parentNode.getDocumentTreeTableNode();
    ElementTreeTableNode elementNode = new ElementTreeTableNode(documentNode.getDOMDocument());
    parentNode.add(elementNode, true);

    elementNode.setXmlSchemaElement(xmlSchemaElement);

    // set initial value of element
    XmlSchemaElement referencedElement = elementNode.getReferencedElement();
    QName qualifiedName = SchemaUtils.getQName(xmlSchemaElement);
    // The name is recorded before the children are walked, so a child with the same QName as any
    // ancestor, or as an element already created on another branch, is skipped.
    visitedElementSet.add(qualifiedName);
    // The fixed value takes priority over the default value; only when neither is declared is a
    // value generated from the schema type.
    String defaultValue = xmlSchemaElement.getFixedValue();
    if (defaultValue == null)
      defaultValue = xmlSchemaElement.getDefaultValue();
    if (defaultValue == null) {
      // For an element declared by reference, the type name comes from the referenced declaration,
      // since the referring element carries none of its own.
      QName schemaTypeName =
        referencedElement != null ? referencedElement.getSchemaTypeName() : xmlSchemaElement.getSchemaTypeName();
      try {
        defaultValue = SchemaUtils.createDefaultValueForSchemaType(schemaTypeName);
      }
      catch (Exception e) {
        // A failure here is only logged, and defaultValue stays null, so the element is still
        // created with an empty value.
        logger.error("Couldn't create default value.", e);
      }
    }
    // Column 5 is the value column, the one given ValueTableCellRenderer and ValueTableCellEditor
    // in initTreeTable.
    elementNode.setValueAt(defaultValue, 5);

    // add descendant nodes
    if(elementNode.getXmlSchemaType() != null){
      // add attributes
      List<XmlSchemaAttribute> xmlSchemaAttributeList =
        SchemaUtils.getAvailableAttributes(xmlSchemaList, elementNode.getXmlSchemaType());
      for (XmlSchemaAttribute xmlSchemaAttribute : xmlSchemaAttributeList) {
        createFromSchema(elementNode, xmlSchemaAttribute);
      }

      // add child elements (for its type), skipping already visited ones
      List<XmlSchemaElement> xmlSchemaElementList =
        SchemaUtils.getAvailableChildElements(xmlSchemaList, elementNode.getXmlSchemaType(), false);
      // Children are only created when createAllDescendants is true; with false, the loop still
      // runs but adds nothing, leaving only the attributes.
      for (XmlSchemaElement childXmlSchemaElement : xmlSchemaElementList) {
        QName childQualifiedName = SchemaUtils.getQName(childXmlSchemaElement);
        if (!visitedElementSet.contains(childQualifiedName) && createAllDescendants) {
          createFromSchema(elementNode, xmlSchemaList, childXmlSchemaElement, visitedElementSet, createAllDescendants);
        }
      }
    }
    return elementNode;
  }

  /**
   * Builds an element node for a WSDL message part. The part name becomes the element name, and an
   * xsi:type attribute is added when the part is declared by type.
   */
  private ElementTreeTableNode createFromWSDLPart(XMLTreeTableNode parentNode, List<XmlSchema> xmlSchemaList, Part part) {
    DocumentTreeTableNode documentNode = parentNode.getDocumentTreeTableNode();
    ElementTreeTableNode elementNode = new ElementTreeTableNode(documentNode.getDOMDocument());
    parentNode.add(elementNode, true);

    // Column 0 is the node name column.
    elementNode.setValueAt(part.getName(), 0);

    // get (and create if needed) the xsi namespace prefix
    String xmlSchemaInstanceNamespacePrefix = elementNode.getXmlSchemaInstanceNamespacePrefix(true);

    // resolve a namespace prefix for the part type and add an xsi:type attribute for it
    if (part.getTypeName() != null) {
      String namespaceURI = part.getTypeName().getNamespaceURI();
      if (namespaceURI != null) {
        String typeName = part.getTypeName().getLocalPart();
        String namespacePrefix;
        // An existing declaration of the type's namespace is reused; a fresh unique prefix is made
        // only when none is found.
        Attr namespaceAttribute = DOMUtils.findNamespaceAttribute(elementNode.getDOMElement(), null, namespaceURI, true);
        if (namespaceAttribute != null) {
          namespacePrefix = namespaceAttribute.getLocalName();
        }
        else {
          namespacePrefix = elementNode.createUniqueNamespacePrefix();
        }
        elementNode.addAttributeNode(
          getQualifiedName(xmlSchemaInstanceNamespacePrefix, "type"), getQualifiedName(namespacePrefix, typeName));
      }
    }

    // set schema type and default value
    QName qName = part.getElementName() != null ? part.getElementName() : part.getTypeName();
    XmlSchemaType xmlSchemaType = SchemaUtils.getSchemaType(xmlSchemaList, qName);
    elementNode.setXmlSchemaType(xmlSchemaType);
    try {
      // xmlSchemaType is dereferenced without a null check, so a QName that does not resolve in
      // xmlSchemaList ends here with a NullPointerException rather than the logged error below.
      elementNode.setValueAt(
        SchemaUtils.createDefaultValueForSchemaType(xmlSchemaType.getQName()), 5);
    }
    catch (DatatypeConfigurationException e) {
      logger.error("Couldn't set default value for element.", e);
    }

    // add attributes (for its type)
    List<XmlSchemaAttribute> xmlSchemaAttributeList = SchemaUtils.getAvailableAttributes(xmlSchemaList, xmlSchemaType);
    for (XmlSchemaAttribute xmlSchemaAttribute : xmlSchemaAttributeList) {
      createFromSchema(elementNode, xmlSchemaAttribute);
    }

    // add child elements (for its type)
    List<XmlSchemaElement> xmlSchemaElementList = SchemaUtils.getAvailableChildElements(xmlSchemaList, xmlSchemaType, false);
    for (XmlSchemaElement childXmlSchemaElement : xmlSchemaElementList) {
      // Called with createAllDescendants false, so only the direct children of the part's type are
      // created, each with its attributes but no deeper elements.
      createFromSchema(elementNode, xmlSchemaList, childXmlSchemaElement, false);
    }
    return elementNode;
  }

}
