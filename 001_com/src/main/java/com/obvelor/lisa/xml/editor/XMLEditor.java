/*
 * Edits an XML DOM as a Swing tree table whose rows are tree nodes bound both ways to DOM nodes:
 * the node keeps a field and the DOM node carries it as user data. setXML parses text on a
 * processing dialog and hands the DOM to setDocument, which builds the rows. getXML serializes the
 * live DOM, which the node classes update as cells are edited and as rows are added, moved or
 * removed. An optional XmlSchema list, matched by QName path, supplies types, occurrences,
 * defaults, datatype editors, add menus and validation. Failing XPaths mark rows invalid, and any
 * model event clears those marks except while they are being set.
 */
package com.obvelor.lisa.xml.editor;

import com.garvarix.asc.sliderpanel.JSliderPanel;
import com.garvarix.asc.sliderpanel.JSliderPanelContainer;
import com.garvarix.asc.treetable.DefaultTreeTableModel;
import com.garvarix.asc.treetable.JTreeTable;
import com.garvarix.asc.treetable.TreeTableModel;
import com.garvarix.asc.treetable.TreeTableNode;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.model.StripedListRenderer;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.util.IOUtils;
import com.obvelor.lisa.util.MapNamespaceContext;
import com.obvelor.lisa.util.NoOpErrorHandler;
import com.obvelor.lisa.util.TableColumnChooser;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.lisa.ws.nx.ui.AdvancedWSInfoEditor;
import com.obvelor.lisa.xml.ModuleXML;
import com.obvelor.lisa.xml.editor.dom.CustomDocument;
import com.obvelor.lisa.xml.editor.parser.XMLParser;
import com.obvelor.lisa.xml.xpath.XPathUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.StripedTableCellRenderer;
import com.obvelor.util.swing.controls.ITKOJSliderPanelContainer;
import com.obvelor.util.swing.controls.ITKOJTable;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.wsdl.BindingOperation;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaContent;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaSimpleContent;
import org.apache.ws.commons.schema.XmlSchemaSimpleContentExtension;
import org.apache.ws.commons.schema.XmlSchemaSimpleContentRestriction;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeContent;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.apache.ws.commons.schema.constants.Constants;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/**
 * A graphical XML editor, which uses {@link XMLTreeTable} to render the tree of Document, Elements, Attributes, and
 * Text nodes of an XML document.
 *
 * Swing panel that edits an XML document as a tree table, with schema type and occurrence data
 * shown beside each element.
 *
 * Swing panel that edits an XML DOM through a tree table whose rows wrap DOM nodes and can be
 * matched against the XML schemas in xmlSchemaList.
 */
public class XMLEditor extends JPanel implements PropertyChangeListener,
                                                 ValidationResultsPanel.ValidationResultsNodeSelectedEventListener,
                                                 TreeModelListener {

    // class data

    protected static final Logger logger = Logger.getLogger(XMLEditor.class);

    /**
     * Unicode infinity character.
     */
    private static final char infinity = '\u221E';

    /**
     * Separator placed between a namespace prefix and a local part by getQualifiedName, for
     * example between 'ns1' and 'item' in 'ns1:item'.
     */
    private static final String COLON = ":";

    private static final String NIL = "nil";

    @NonNls
    private static final String TYPE = "type";

    private static final String EMPTY_STRING = "";

    /**
     * Limit on how many schema child elements or attributes are listed one by one in a popup
     * submenu. With 20 candidates each gets its own item; with 21 a single item is offered
     * instead, and its action opens the matching picker dialog because it holds no schema object
     * yet.
     */
    private static final int MAX_SCHEMA_OBJECTS_MENU_ITEMS = 20;

    /**
     * Stripe color for unselected even view rows; prepareRenderer picks it for rows 0, 2, 4 and so
     * on.
     */
    private static final Color BG_EVEN = StripedListRenderer.getBackground("Table", 0);

    /**
     * Stripe color for unselected odd view rows; prepareRenderer picks it for rows 1, 3, 5 and so
     * on.
     */
    private static final Color BG_ODD = StripedListRenderer.getBackground("Table", 1);

    /**
     * This group of colors is read only where isMacOS() holds: by prepareRenderer for the
     * unfocused selected background, and by fixMacOsCellRendererBorder for the bottom and right
     * cell edges, chosen by focus and selection.
     */
    private static final Color MAC_FOCUSED_UNSELECTED_VERTICAL_LINE_COLOR = new Color(14277081);

    private static final Color MAC_FOCUSED_SELECTED_VERTICAL_LINE_COLOR = new Color(3435966);

    private static final Color MAC_UNFOCUSED_UNSELECTED_VERTICAL_LINE_COLOR = new Color(14277081);

    private static final Color MAC_UNFOCUSED_SELECTED_VERTICAL_LINE_COLOR = new Color(11316396);

    private static final Color MAC_FOCUSED_SELECTED_CELL_HORIZONTAL_LINE_COLOR = new Color(8235754);

    private static final Color MAC_UNFOCUSED_SELECTED_CELL_HORIZONTAL_LINE_COLOR = new Color(14737632);

    private static final Color MAC_UNFOCUSED_SELECTED_CELL_BACKGROUND_COLOR = new Color(12632256);

    // data

    private JPanel baseComponentPanel;

    /**
     * Model of the XMLTreeTable
     */
    private XMLTreeTableModel xmlTreeTableModel;

    /**
     * The tree table view
     */
    protected XMLTreeTable xmlTreeTable;

    /**
     * Holds baseComponentPanel as its base component and slides the validation, schema source and
     * error panels up from the bottom. It must exist before initBottomSliderPanel runs, because
     * that method configures its bottom slider.
     */
    private JSliderPanelContainer sliderPanelContainer;

    /**
     * Row of toggle buttons filled by initBottomSliderPanel. It is added to the editor only when
     * Environment.isL2w() is false, but the buttons are created and updated either way.
     */
    private JPanel bottomButtonPanel;

    /**
     * Validation results panel
     */
    private ValidationResultsPanel validationResultsPanel = new ValidationResultsPanel();

    /**
     * Show validation results button on toolbar
     */
    private JButton showValidationErrorsButton;

    /**
     * Shows the source of one selected schema. setXMLSchemas hands it the new list, and
     * updateComponents refreshes its combo box.
     */
    private SchemaSourcePanel schemaSourcePanel;

    private JButton showSchemaSourceButton;

    /**
     * The panel created here is replaced in initComponents by the one initErrorPanel returns,
     * which wraps errorsTextArea in a scroll pane.
     */
    private JPanel errorsPanel = new JPanel();

    private JButton showErrorsButton;

    /**
     * Holds the stack trace and source text of the last failed parse. updateComponents derives
     * hasErrors from whether it is empty, and logError(null, null) empties it after a good parse.
     */
    private JTextArea errorsTextArea;

    /**
     * When false, text children stay in the DOM but ElementTreeTableNode.insert gives them no row.
     * Changing the flag rebuilds every row through setDocument.
     */
    private boolean showTextNodes;

    /**
     * When false, xmlns declaration attributes stay in the DOM but get no row. Changing the flag
     * rebuilds every row through setDocument.
     */
    private boolean showNamespaceNodes;

    /**
     * Swapped by updateComponents with noDocumentPanel, depending on whether the root node holds a
     * Document.
     */
    private JScrollPane treeTableScrollPane;

    /**
     * Shown in the center instead of the tree table while no Document is loaded; its button
     * installs an empty document.
     */
    private JPanel noDocumentPanel;

    /**
     * Null means no schemas. updateSchemaElement then clears every element's match, the validation
     * and schema source buttons are disabled, and the popup menu leaves out the validate item. An
     * empty but non-null list still enables the buttons.
     */
    private List<XmlSchema> xmlSchemaList;

    /**
     * TestExec instance used for in-state values (may be null)
     */
    private TestExec testExec = TestExec.makeSimpleTestExec();

    /**
     * Last normalized source given to setXML. New input is compared with it so identical text is
     * not parsed again, and parseXML reads the text from this field rather than from a parameter.
     * clearXML sets it to null.
     */
    private String xml;

    /**
     * Created on the first parse and reused afterwards. createOutputFormat asks it whether the
     * last parsed text carried an XML declaration.
     */
    private XMLParser xmlParser;

    /**
     * Cleared at the start of setXML and recomputed by updateComponents from the error text, so it
     * reflects the last failure written by logError.
     */
    private boolean hasErrors = false;

    /**
     * Picker dialogs created once in initComponents with the owner frame found then. The schema
     * add actions reuse them whenever they have no schema object chosen in advance.
     */
    private AddSchemaElementDialog addSchemaElementDialog;

    private AddSchemaAttributeDialog addSchemaAttributeDialog;

    /**
     * Preference key that remembers whether the Type column (model index 1) is shown.
     * initTreeTable reads and writes the same key, written there as a literal.
     */
    @NonNls
    private static final String VXE_SHOWTYPE = "vxe.showtype";

    // constructor

    public XMLEditor() {
        // Every child component and the empty model are built here, so the other methods can rely
        // on xmlTreeTable, xmlTreeTableModel and the panels existing.
        initComponents();
    }

    // PropertyChangeListener interface

    /**
     * @see PropertyChangeListener#propertyChange(PropertyChangeEvent)
     */
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        // A null event is dropped before its source is inspected.
        if ((propertyChangeEvent == null)) {
            return;
        }

        // Only events from an AdvancedWSInfoEditor matter: its isDocument() value becomes
        // documentStyle. That value is read the next time createFromWSDLOperation or
        // createChildNodes builds SOAP content; rows already built are not changed.
        if (propertyChangeEvent.getSource() instanceof AdvancedWSInfoEditor) {
            setDocumentStyle(((AdvancedWSInfoEditor)propertyChangeEvent.getSource()).isDocument());
        }
    }

    // methods

    /**
     * Returns the XML schema list used by this editor.
     *
     * @return List The XML schema list used by this editor.
     */
    public List<XmlSchema> getXMLSchemas() {
        // The field itself is returned, not a copy; it may be null.
        return xmlSchemaList;
    }

    /**
     * Sets the XML schema list used by this editor.
     *
     * @param xmlSchemaList
     *            The XML schema list used by this editor.
     */
    public void setXMLSchemas(List<XmlSchema> xmlSchemaList) {
        // The three checks decide whether the list really changed. Null to non-null, or non-null
        // to null, counts as a change. Two non-null lists are compared with equals. Two nulls
        // leave the flag false, so the method returns without touching the tree.
        boolean schemaListChanged = false;

        if ((this.xmlSchemaList == null) && (xmlSchemaList != null)) {
            schemaListChanged = true;
        }
        if ((this.xmlSchemaList != null) && (xmlSchemaList == null)) {
            schemaListChanged = true;
        }
        if ((this.xmlSchemaList != null) && (xmlSchemaList != null)) {
            schemaListChanged = !this.xmlSchemaList.equals(xmlSchemaList);
        }

        if (!schemaListChanged) {
            return;
        }

        // The new list is stored before rematching, because updateSchemaElement and the schema
        // lookups in the nodes read it through getXMLSchemas.
        this.xmlSchemaList = xmlSchemaList;

        // The schema source panel only stores the list here; updateComponents below refills its
        // combo box.
        schemaSourcePanel.setXMLSchemas(xmlSchemaList);

        // Only the first child of the document node is rematched. updateSchemaElement recurses
        // through its element and attribute descendants, so this one call covers the whole tree.
        DocumentTreeTableNode documentNode = (DocumentTreeTableNode)xmlTreeTableModel.getRoot();

        if (documentNode != null) {
            if (documentNode.getChildCount() > 0) {
                ElementTreeTableNode elementNode = (ElementTreeTableNode)documentNode.getChildAt(0);
                elementNode.updateSchemaElement();
            }
        }

        // A structure change on the root makes the table reread every row, picking up new type,
        // occurs and nillable values. The event also reaches this editor's own listener, which
        // resets validation.
        xmlTreeTableModel.nodeStructureChanged(documentNode);

        updateComponents();

        // Rows are expanded again after the rebuild so the whole document stays visible.
        expandAllRows();

        // Results computed against the old schemas no longer apply, so the validation status and
        // the invalid marks are cleared.
        resetValidationStatus();
    }

    /**
     * WSDL binding operation read by createFromWSDLOperation and createChildNodes. While it is
     * null, createChildNodes builds nothing from WSDL.
     */
    private BindingOperation selectedOperation;

    /**
     * Passed as the request flag to every WSDLUtils lookup in this class: element name, parts,
     * encoding style and namespace. It stays true until setRequest changes it.
     */
    private boolean request = true;

    /**
     * When false (RPC style), createFromWSDLOperation adds encodingStyle and namespace attributes
     * and one child per WSDL part. When true, only the operation element and its schema type are
     * set.
     */
    private boolean documentStyle = true;

    public void setSelectedOperation(BindingOperation selectedOperation) {
        this.selectedOperation = selectedOperation;
    }

    public void setRequest(boolean request) {
        this.request = request;
    }

    public void setDocumentStyle(boolean documentStyle) {
        this.documentStyle = documentStyle;
    }

    /**
     * Returns the TestExec this editor is currently associated with.
     *
     * @return TestExec The TestExec this editor is currently associated with.
     */
    public TestExec getTestExec() {
        return testExec;
    }

    /**
     * Sets the TestExec this editor is currently associated with.
     *
     * @param testExec
     *            The TestExec this editor is currently associated with.
     */
    public void setTestExec(TestExec testExec) {
        // Null is rejected at once because initComboBox calls getAllState on this instance without
        // a null check.
        if (testExec == null) {
            throw new NullPointerException("testExec"); //$NON-NLS-1$
        }

        boolean testExecChanged = false;

        // Identity, not equals, decides whether the instance changed; passing the current instance
        // again does nothing.
        if (this.testExec != testExec) {
            testExecChanged = true;
        }

        if (!testExecChanged) {
            return;
        }

        this.testExec = testExec;

        // When a document came from text, it is serialized and set again. setXML skips text equal
        // to the stored source, so a reparse happens only when the serialized text differs from
        // what was loaded.
        if (xml != null) {
            setXML(getXML());
        }
    }

    /**
     * Returns the DOM Document <code>Node</code> that this editor represents.
     *
     * @return Document The DOM Document <code>Node</code> that this editor represents.
     */
    public Document getDocument() {
        // The model root is a DocumentTreeTableNode from construction on, and each setRoot call in
        // this class installs another one. Its Document is null while nothing is loaded, so this
        // getter returns null then.
        DocumentTreeTableNode documentNode = (DocumentTreeTableNode)xmlTreeTableModel.getRoot();
        return documentNode.getDOMDocument();
    }

    /**
     * Sets the DOM Document <code>Node</code> that this editor should represent.
     *
     * @param document
     *            The DOM Document <code>Node</code> that this editor should represent.
     */
    public void setDocument(Document document) {
        // The schema list is read before the root is replaced, so it can be handed back to
        // setXMLSchemas once the new root is installed.
        List<XmlSchema> xmlSchemas = getXMLSchemas();

        // A root node is built even for a null document, so the model root is never null and
        // updateComponents can show the no-document panel.
        DocumentTreeTableNode documentTreeTableNode = new DocumentTreeTableNode(document);
        documentTreeTableNode.setDOMDocument(document);

        xmlTreeTableModel.setRoot(documentTreeTableNode);

        setXMLSchemas(xmlSchemas);

        if (document != null) {
            // When DOMUtils.containsOnlyTextChildren reports the document, text rows are switched
            // on so its content has rows. setShowTextNodes calls setDocument again only when the
            // flag actually changes.
            if (DOMUtils.containsOnlyTextChildren(document)) {
                setShowTextNodes(true);
            }

            // Only element children, and text children while text rows are shown, become rows.
            // Comments, processing instructions and doctype nodes stay in the DOM but get no row.
            NodeList nodeList = document.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node child = nodeList.item(i);

                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    // createFromDocument wraps the whole existing element subtree. It is added
                    // with updateDOM false because the DOM element is already in the Document.
                    ElementTreeTableNode elementTreeTableNode = createFromDocument(documentTreeTableNode,
                                                                                   (Element)child);
                    documentTreeTableNode.add(elementTreeTableNode, false);
                    // Schema matching runs after the node is attached, because updateSchemaElement
                    // builds its QName path from the node's ancestors.
                    elementTreeTableNode.updateSchemaElement();
                } else if ((child.getNodeType() == Node.TEXT_NODE) && isShowTextNodes()) {
                    // The constructor creates an empty text node, which setDOMNode then replaces
                    // with the parsed node. The created node is never inserted into the DOM.
                    TextTreeTableNode textTreeTableNode = new TextTreeTableNode(documentTreeTableNode.getDOMDocument());
                    textTreeTableNode.setDOMNode(child);
                    documentTreeTableNode.add(textTreeTableNode, false);
                }
            }
        }

        // A single structure event after all children are added refreshes the table once instead
        // of once per child.
        xmlTreeTableModel.nodeStructureChanged(documentTreeTableNode);

        updateComponents();

        // Expansion needs the JTree to know the new rows, so it runs on the event dispatch thread:
        // directly when already there, queued otherwise.
        Runnable runnable = new Runnable() {
            public void run() {
                expandAllRows();
            }
        };

        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }

        // A new document invalidates any earlier validation result.
        resetValidationStatus();
    }

    /**
     * Sets the source for the DOM Document <code>Node</code> that this editor should represent.
     *
     * @param xml
     *            The source for the DOM Document <code>Node</code> that this editor should represent.
     */
    public void setXML(String xml) {
        // hasErrors is cleared up front. A failed parse writes errorsTextArea, and the next
        // updateComponents sets the flag again from that text.
        hasErrors = false;

        // Null or empty text clears the editor instead of being parsed.
        if (StrUtil.isEmpty(xml)) {
            clearXML();
            return;
        }

        // Line breaks are normalized before the comparison below, so the same text with different
        // line endings does not trigger a reparse.
        xml = IOUtils.normalizeLineBreaks(xml);

        // Parsing runs only when the normalized text differs from the stored source.
        if (!(StrUtil.safeString(this.xml).equals(xml))) {
            // The source is stored before parsing because parseXML reads this field, not a
            // parameter.
            this.xml = xml;

            try {
                // The parse runs as a processing-dialog callback. The callback's own catch logs
                // the failure, writes it to the errors panel and clears the editor. The outer
                // catch handles failures thrown by the dialog call itself and shows an error
                // message.
                LisaGuiPanel.doProcessingDialog(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.5", new String[0]), this, ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.6", new String[0]), new ProcessingCallback() {
                    public void doCallback(Object o) throws Throwable {
                        try {
                            parseXML(o);
                        } catch (Exception e) {
                            logger.error("An unexpected error occurred.", e);
                            // The text that failed is shown after the stack trace, since this is
                            // the source just stored in the field.
                            logError(e, XMLEditor.this.xml);

                            clearXML();
                        }
                    }
                }, false);// end doProcessingDialog();
            } catch (Throwable throwable) {
                logger.error("Unable to load XML.", throwable);

                LisaGuiPanel.errorMsg(this, ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.7", new String[0]), throwable.getMessage(), throwable);
            }
        }
    }

    /**
     * Synchronized so two parses never share xmlParser at the same time. The text is parsed as a
     * full document first; if that throws, it is retried as a fragment. Only when both attempts
     * fail is the first exception reported and the editor cleared.
     */
    private synchronized void parseXML(Object o) {
        if (xmlParser == null) {
            xmlParser = new XMLParser();
            xmlParser.setErrorHandler(new NoOpErrorHandler());
        }

        boolean parseSuccess = false;

        try {
            // InputSource over a StringReader hands the parser characters, so the encoding named
            // in any declaration does not affect how the text is read.
            xmlParser.parse(new InputSource(new StringReader(xml)));
            parseSuccess = true;

        } catch (Exception e) {
            try {
                // Fragment parsing lets input without a single root element, such as two sibling
                // elements or plain text, still produce a document.
                xmlParser.parseFragment(xml);
                parseSuccess = true;

            } catch (Exception e2) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Couldn't parse document fragment.", e2);
                }

                // The error from the full-document attempt is the one logged and shown; the
                // fragment error goes only to the debug log.
                logger.error("Couldn't parse XML.", e);
                logError(e, xml);

                clearXML();
            }
        }

        if (parseSuccess) {
            // The cast relies on the parser building a CustomDocument.
            CustomDocument document = (CustomDocument)xmlParser.getDocument();

            // logError(null, null) empties the error text, so a good parse clears an earlier
            // failure message before the tree is built.
            logError(null, null);
            setDocument(document);
        }
    }

    /**
     * Returns the source for the DOM Document <code>Node</code> that this editor represents.
     *
     * @return String The source for the DOM Document <code>Node</code> that this editor represents.
     */
    public String getXML() {
        // Serializes the live DOM, so edits made in the tree are included. Returns null when no
        // document is loaded or when serialization throws IOException.
        Document document = getDocument();

        if (document != null) {
            StringWriter stringWriter = new StringWriter();

            // The format keeps whitespace and empty attributes and copies version, encoding and
            // standalone from the document, so text round-tripped through setXML and getXML stays
            // close to the input.
            OutputFormat outputFormat = createOutputFormat(document);
            XMLSerializer serializer = new XMLSerializer(stringWriter, outputFormat);

            try {
                serializer.serialize(document);

                return stringWriter.toString();
            } catch (IOException e) {
                logger.error("Couldn't serialize DOM document.", e);
            }
        }

        return null;
    }

    /**
     * Delegates to the model's walk, which reports each leaf element whose schema type leads to
     * xs:base64Binary, as a path of element QNames.
     */
    public List<QName[]> getBase64BinaryPaths() {
        return xmlTreeTableModel.getBase64BinaryPaths();
    }

    public synchronized OutputFormat createOutputFormat(Document document) {
        // Null input gives null rather than a format.
        if (document == null) {
            return null;
        }

        OutputFormat outputFormat = new OutputFormat();
        outputFormat.setPreserveSpace(true);
        outputFormat.setPreserveEmptyAttributes(true);
        outputFormat.setVersion(document.getXmlVersion());
        outputFormat.setEncoding(document.getXmlEncoding());
        outputFormat.setStandalone(document.getXmlStandalone());

        // The declaration is left out only when the last parse found none; before any parse
        // (xmlParser still null) it is written. For example, text loaded without a declaration
        // serializes back without one.
        outputFormat.setOmitXMLDeclaration((xmlParser == null) ? false : !xmlParser.isXMLDeclarationExists());
        return outputFormat;
    }

    /**
     * setDocument(null) runs first, so updateComponents sees an empty root and shows the
     * no-document panel. The stored source is dropped afterwards, so the next setXML with any text
     * parses it.
     */
    private void clearXML() {
        setDocument(null);

        xml = null;
    }

    /**
     * Returns whether there were errors in the XML when it was parsed.
     *
     * @return boolean Whether there were errors in the XML when it was parsed.
     */
    public boolean doesXMLHaveErrors() {
        return hasErrors;
    }

    /**
     * Whether text nodes are visible in the editor.
     *
     * @return boolean Whether text nodes are visible in the editor.
     */
    public boolean isShowTextNodes() {
        return showTextNodes;
    }

    /**
     * Sets whether text nodes are visible in the editor.
     *
     * @param showTextNodes
     *            Whether text nodes are visible in the editor.
     */
    public void setShowTextNodes(boolean showTextNodes) {

        // Text rows are only included or skipped while the tree is built, so a change rebuilds
        // every row from the current DOM; an unchanged flag does nothing.
        if (this.showTextNodes != showTextNodes) {
            this.showTextNodes = showTextNodes;
            setDocument(getDocument());
        }
    }

    /**
     * Whether namespace nodes are visible in the editor.
     *
     * @return boolean Whether namespace nodes are visible in the editor.
     */
    public boolean isShowNamespaceNodes() {
        return showNamespaceNodes;
    }

    /**
     * Sets whether namespace nodes are visible in the editor.
     *
     * @param showNamespaceNodes
     *            Whether namespace nodes are visible in the editor.
     */
    public void setShowNamespaceNodes(boolean showNamespaceNodes) {
        // xmlns rows are only included or skipped in ElementTreeTableNode.insert while the tree is
        // built, so a change rebuilds every row from the current DOM.
        if (this.showNamespaceNodes != showNamespaceNodes) {
            this.showNamespaceNodes = showNamespaceNodes;
            setDocument(getDocument());
        }
    }

    /**
     * If any {@link XMLTreeTableNode} is in the process of being edited, this method will cause that editing to stop.
     */
    public void stopEditing() {
        // The current edit is committed first. If the editor refuses its value (stopCellEditing
        // returns false), the edit is cancelled, so the table leaves editing mode in both cases.
        if (xmlTreeTable.isEditing()) {
            if (!xmlTreeTable.getCellEditor().stopCellEditing()) {
                xmlTreeTable.getCellEditor().cancelCellEditing();
            }
        }
    }

    /**
     * Returns the prefix from the specified qualified name, if it exists.
     *
     * @param qualifiedName
     *            The name to search for a namespace prefix.
     * @return String The prefix from the specified qualified name, if it exists.
     */
    private static String getPrefix(String qualifiedName) {
        // Splits at the first colon: 'xsi:type' gives 'xsi'. A name without a colon, or a null or
        // empty name, gives null.
        if (!(StrUtil.isEmpty(qualifiedName)) && qualifiedName.indexOf(':') > -1) {
            return qualifiedName.substring(0, qualifiedName.indexOf(':'));
        } else {
            return null;
        }
    }

    /**
     * Returns the local part from the specified qualified name, if it exists.
     *
     * @param qualifiedName
     *            The name to search for a local part.
     * @return String the local part from the specified qualified name, if it exists.
     */
    private static String getLocalPart(String qualifiedName) {
        // 'xsi:type' gives 'type', and a name without a colon comes back unchanged. A trailing
        // colon, as in 'a:', gives an empty string, because the index then equals the length.
        if (!(StrUtil.isEmpty(qualifiedName)) && qualifiedName.indexOf(':') > -1) {
            int index = qualifiedName.indexOf(':') + 1;

            if (index <= qualifiedName.length()) {
                return qualifiedName.substring(index);
            }
        }
        return qualifiedName;
    }

    /**
     * Returns a qualified name from the specified namespace prefix and local part. If the prefix is <code>null</code>
     * or empty, the qualified name will be just the local part.
     *
     * @param namespacePrefix
     *            The namespace prefix.
     * @param localPart
     *            The local part.
     * @return String The qualified name
     */
    private static String getQualifiedName(String namespacePrefix, String localPart) {
        // (null, 'a') and ('', 'a') give 'a'; ('ns1', 'a') gives 'ns1:a'. Callers also pass
        // 'xmlns' as the prefix to build declaration names such as 'xmlns:ns1'.
        return StrUtil.isEmpty(namespacePrefix) ? localPart : (namespacePrefix + COLON + localPart);
    }

    /**
     * Finds an Attribute Node with the specified qualified name and value from the specified parent element.
     *
     * @param element
     *            The parent Element Node.
     * @param qualifiedName
     *            The qualified name of the Attribute Node to find.
     * @param value
     *            The value of the Attribute Node to find.
     * @return Attr The Attribute Node or <code>null</code> if it couldn't be found.
     */
    private static Attr findAttribute(Element element, String qualifiedName, String value) {
        // A null name or a null value acts as a wildcard, so (e, null, null) returns the first
        // attribute. Names are compared as written, prefix included, not by namespace URI: 'a:x'
        // does not match 'b:x' even when both prefixes are bound to the same URI.
        NamedNodeMap attributes = element.getAttributes();

        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attr = (Attr)attributes.item(i);

            boolean equals = true;
            if (qualifiedName != null && !qualifiedName.equals(attr.getName())) {
                equals = false;
            }
            if (value != null && !value.equals(attr.getValue())) {
                equals = false;
            }
            if (equals) {
                return attr;
            }
        }

        return null;
    }

    // methods

    protected void expandAllRows() {
        // getRowCount is read on each pass and grows as rows expand, so one forward pass opens
        // every level: expanding row 0 exposes its children as rows 1 to n, and those are expanded
        // next.
        JTree tree = xmlTreeTable.getTree();
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
    }

    // methods

    private void initComponents() {
        setLayout(new BorderLayout());

        // The dialogs take whatever owner frame is found now. When none is found at construction
        // they get a null owner.
        addSchemaElementDialog = new AddSchemaElementDialog(getOwnerFrame());
        addSchemaAttributeDialog = new AddSchemaAttributeDialog(getOwnerFrame());

        baseComponentPanel = new JPanel(new BorderLayout());

        // The tree table must exist before the panels and updateComponents, which read
        // xmlTreeTableModel and treeTableScrollPane.
        initTreeTable();

        noDocumentPanel = initNoDocumentPanel();
        errorsPanel = initErrorPanel();

        // The slider container is created before initBottomSliderPanel, which configures its
        // bottom slider.
        sliderPanelContainer = new ITKOJSliderPanelContainer();
        initBottomSliderPanel();

        // Where Environment.isL2w() is true, the toggle buttons are left out of the layout.
        if (!Environment.isL2w()) {
            add(bottomButtonPanel, BorderLayout.SOUTH);
        }
        sliderPanelContainer.addBaseComponent(baseComponentPanel);
        add(sliderPanelContainer, BorderLayout.CENTER);

        // The first update shows the no-document panel, because the initial root holds no
        // Document.
        updateComponents();
    }

  private class NewDocumentAction extends AbstractAction {
    public NewDocumentAction(String name) {
      super(name);
    }

    public void actionPerformed(ActionEvent actionEvent) {
      // The new root holds an empty CustomDocument, so updateComponents swaps the no-document
      // panel for an empty tree table. The error text is cleared so the error button stops
      // reporting an old failure.
      xmlTreeTableModel.setRoot(new DocumentTreeTableNode(new CustomDocument()));
      errorsTextArea.setText(null);
      updateComponents();
    }
  }

    /**
     * Custom DefaultCellEditor to inject TestExec data, etc. into the combo box
     */
    private class NodeTableCellEditor extends DefaultCellEditor {
        /**
         * Editing starts on a double click. The combo box is emptied and refilled each time an
         * edit starts.
         */
        public NodeTableCellEditor() {
            super(new JComboBox());
            setClickCountToStart(2);
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            /*
             * NOTE: We use the following custom panel which draws the default first column cell renderer on its left-side.
             */
            CustomPanel customPanel = new CustomPanel();
            // The panel paints the column-0 renderer for this row on its left and places the combo
            // box after the tree indent, so handles and icon stay visible while the name is
            // edited.
            customPanel.setEditingRow(row);

            JComboBox comboBox = (JComboBox) editorComponent;
            // Items from the previous edit are removed before initComboBox adds the current value
            // and one reference entry for each TestExec state key.
            comboBox.removeAllItems();
            initComboBox(comboBox, getTestExec(), value);
            customPanel.setEditorComponent(comboBox);

            return customPanel;
        }

        @Override
        public Object getCellEditorValue() {
            JComboBox comboBox = (JComboBox) editorComponent;
            // initComboBox makes the combo box editable, so the selected item may be typed text;
            // it is handed to the model as it is.
            return comboBox.getSelectedItem();
        }
    }

    /**
     * Renders the value column using the display value and enabled state of the row's node
     */
    private class ValueTableCellRenderer extends ITKOJTable.DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int column) {
            // Text and enabled state come from the row's node, not from the value argument. An
            // element shows its concatenated direct text and is greyed out while nil, because its
            // isEnabled(5) returns isCellEditable(5), which is false for nil elements.
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // Get the XMLTreeTableNode on the tree by determining first what row is displayed
            JTree tree = xmlTreeTable.getTree();
            TreePath treePath = tree.getPathForRow(row);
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
    /**
     * XMLTreeTable.getCellEditor uses this column editor only when no datatype editor is created
     * for the row's schema type. Unlike NodeTableCellEditor, the combo box is returned bare, with
     * no tree column painted beside it.
     */
    public ValueTableCellEditor() {
      super(new JComboBox());
      setClickCountToStart(2);
    }

    public Component getTableCellEditorComponent(
      JTable table, Object value, boolean isSelected, int row, int column) {

      // reset list of items
      JComboBox comboBox = (JComboBox) editorComponent;
      // Items from the previous edit are cleared before the current value and the state references
      // are added.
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
     * Striped renderers are installed on the whole table again whenever a column is added or
     * removed. Moves, margin changes and selection changes need no action.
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
    // Columns are configured by position right after construction, before any are hidden, so
    // getColumn(i) here is model column i: 0 node, 1 type, 2 occurs, 3 nil, 4 nillable, 5 value.
    xmlTreeTableModel = new XMLTreeTableModel();
    xmlTreeTable = new XMLTreeTable(xmlTreeTableModel);
    // Matches the tree row height set below, so tree rows and table rows line up.
    xmlTreeTable.setRowHeight(20);
    xmlTreeTable.addMouseListener(new TreeTablePopupMenuMouseAdapter());

    xmlTreeTable.setWideSelectionBackground(true);
    xmlTreeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Typing into a focused cell passes focus to the editor that the keystroke starts.
    xmlTreeTable.setSurrendersFocusOnKeystroke(true);

    TableColumnModel tableColumnModel = xmlTreeTable.getColumnModel();
    TableColumn tableColumn;

    tableColumn = tableColumnModel.getColumn(0);
    tableColumn.setPreferredWidth(200);
    // No renderer is set for column 0: the tree draws that column with NodeTreeCellRenderer.
    tableColumn.setCellEditor(new NodeTableCellEditor());

    // Occurs text such as '0..1' is short, so its width is capped.
    tableColumn = tableColumnModel.getColumn(2);
    tableColumn.setMaxWidth(50);

    tableColumn = tableColumnModel.getColumn(3);
    // Column 3 has a renderer but no editor. With the model reporting Boolean for it, JTable's
    // default Boolean editor, a check box, edits it.
    tableColumn.setCellRenderer(new NilTableCellRenderer());
    tableColumn.setMaxWidth(30);

    // The nillable column shows only an icon, so it is kept narrow.
    tableColumn = tableColumnModel.getColumn(4);
    tableColumn.setMaxWidth(50);
    tableColumn.setCellRenderer(new NillableTableCellRenderer());

    tableColumn = tableColumnModel.getColumn(5);
    // These are the fallback renderer and editor for the value column; XMLTreeTable prefers a
    // datatype-specific one when the row's schema type yields one.
    tableColumn.setCellRenderer(new ValueTableCellRenderer());
    tableColumn.setCellEditor(new ValueTableCellEditor());

    xmlTreeTable.setSelectionBackground(ClientUtils.DARK_BLUE);
    xmlTreeTable.setSelectionForeground(ClientUtils.WHITE);

    xmlTreeTable.getColumnModel().addColumnModelListener(new XMLTreeTableColumnModelListener());

    JTree tree = xmlTreeTable.getTree();
    tree.setRootVisible(false);
    tree.setShowsRootHandles(true);
    // The tree draws column 0 with the custom icon renderer. The root row is hidden, so top-level
    // elements appear as first-level rows.
    tree.setCellRenderer(new NodeTreeCellRenderer());
    tree.setRowHeight(20);

    treeTableScrollPane = new JScrollPane(xmlTreeTable);
    // Clicks in the empty area below the rows reach the scroll pane. Its adapter offers top-level
    // add items while the document has no children.
    treeTableScrollPane.addMouseListener(new ScrollPanePopupMenuMouseAdapter());

    xmlTreeTable.addMouseMotionListener(new TooltipMouseAdapter());

    // A stored false hides the Type column (model index 1) at start; with nothing stored the
    // column is shown.
    if (!LisaPrefs.getBool("vxe.showtype", true))
      TableColumnChooser.hideColumns(xmlTreeTable.getColumnModel(), new int[] {1});

    // Keeps the stored preference in step with the Type column's visibility whenever
    // TableColumnChooser adds or removes it. Only model index 1 is tracked.
    xmlTreeTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
      public void columnAdded(TableColumnModelEvent e) {
        int index = e.getToIndex();
        TableColumn column = xmlTreeTable.getColumnModel().getColumn(index);
        if (column != null && column.getModelIndex() == 1)
          LisaPrefs.setPersistentPref("vxe.showtype", TableColumnChooser.isVisibleColumn(xmlTreeTable.getColumnModel(), 1));
      }
      // The removed column is no longer in the column model, so the chooser's last handled column
      // is checked instead of an index from the event.
      public void columnRemoved(TableColumnModelEvent e) {
        TableColumn column = TableColumnChooser.getLastColumn();
        if (column != null && column.getModelIndex() == 1)
          LisaPrefs.setPersistentPref("vxe.showtype", TableColumnChooser.isVisibleColumn(xmlTreeTable.getColumnModel(), 1));
      }
      public void columnMoved(TableColumnModelEvent e){}
      public void columnMarginChanged(ChangeEvent e){}
      public void columnSelectionChanged(ListSelectionEvent e){}
    });

    // Client property read by TableColumnChooser. It lists every model column except 1, the Type
    // column.
    xmlTreeTable.putClientProperty("FixedColumns", new int[] {0, 2, 3, 4, 5});
    TableColumnChooser.install(xmlTreeTable);
    // The editor listens to its own model so that any node change resets validation.
    // updateInvalidNodes detaches this listener while it marks nodes.
    xmlTreeTableModel.addTreeModelListener(this);

    // The ancestor input map makes Delete work while a child component of the table has focus.
    // With no selection, getSelectedRow is -1, getNodeForRow returns null and nothing is removed.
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
    // FormLayout centers both items horizontally. The instructions sit at the bottom of a growing
    // top row and the button at the top of a growing bottom row, 10dlu apart, so the pair ends up
    // in the middle.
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
    // The text area is created here and kept in a field, so logError and updateComponents can read
    // and write it later.
    JPanel errorPanel = new JPanel(new BorderLayout());
    errorPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    errorsTextArea = new JTextArea();
    errorsTextArea.setEditable(false);
    JScrollPane scrollPane = new JScrollPane(errorsTextArea);
    errorPanel.add(scrollPane, BorderLayout.CENTER);
    return errorPanel;
  }

  private void logError(Throwable throwable, String originalXML) {
    // With a throwable, the area gets its stack trace, followed, when source is given, by a
    // localized label and the source. A null throwable clears the area. updateComponents later
    // turns non-empty text into hasErrors = true.
    if (throwable != null) {
      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(stringWriter);
      throwable.printStackTrace(printWriter);
      // The source is framed by newlines so it starts on its own line below the trace.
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
      // Clearing sets the text to null, which the next updateComponents reads as no errors.
      errorsTextArea.setText(null);
    }
  }

  private void initBottomSliderPanel() {
    // FlowLayout with zero gaps packs the toggle buttons edge to edge at the left.
    bottomButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    showValidationErrorsButton = createSliderPanelButton(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.13"));
    bottomButtonPanel.add(showValidationErrorsButton);

    // The schema source panel is created here, before setXMLSchemas can hand it a list.
    schemaSourcePanel = new SchemaSourcePanel();
    showSchemaSourceButton = createSliderPanelButton(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.14"));
    bottomButtonPanel.add(showSchemaSourceButton);

    showErrorsButton = createSliderPanelButton(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.15"));
    bottomButtonPanel.add(showErrorsButton);

    JSliderPanel bottomSliderPanel = sliderPanelContainer.getBottomSlider();
    // The bottom slider is docked, pinned and shows its menu bar; each button's listener decides
    // what content it holds.
    bottomSliderPanel.setBlockEvents(false);
    bottomSliderPanel.setMenuBarVisible(true);
    bottomSliderPanel.setDock(true);
    bottomSliderPanel.setPin(true);

    // Each slide-up panel asks for a height of 175 pixels while keeping its own preferred width.
    validationResultsPanel.setPreferredSize(
      new Dimension(validationResultsPanel.getPreferredSize().width, 175));
    schemaSourcePanel.setPreferredSize(
      new Dimension(schemaSourcePanel.getPreferredSize().width, 175));
    errorsPanel.setPreferredSize(
      new Dimension(errorsPanel.getPreferredSize().width, 175));

    // Selecting a row in the validation results calls validationResultsNodeSelected, which selects
    // the matching tree row.
    validationResultsPanel.addValidationResultsNodeSelectedEventListener(this);

    // Each button toggles its own panel. The validation and error buttons pass their own label
    // resource as the title; the schema button passes a different resource string.
    showValidationErrorsButton.addActionListener(
      new ToggleBottomSliderPanelActionListener(validationResultsPanel, ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.13")));
    showSchemaSourceButton.addActionListener(
      new ToggleBottomSliderPanelActionListener(schemaSourcePanel, ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.16")));
    showErrorsButton.addActionListener(
      new ToggleBottomSliderPanelActionListener(errorsPanel, ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.15")));
  }

  private static JButton createSliderPanelButton(String text) {
    // 10-point text, 11-pixel side margins and no top or bottom margin keep the toggle buttons
    // compact.
    JButton button = new JButton();
    button.setText(text);
    button.setFont(button.getFont().deriveFont(10f));
    button.setMargin(new Insets(0, 11, 0, 11));
    return button;
  }

  private void updateComponents() {
    // All Swing changes run on the event dispatch thread, at once when already there and queued
    // otherwise, so this method can be called from any thread.
    Runnable runnable = new Runnable() {
      public void run() {
        // Both candidates are removed first, so exactly one ends up in the center whichever was
        // shown before. Removing a component that is not a child has no effect.
        baseComponentPanel.remove(treeTableScrollPane);
        baseComponentPanel.remove(noDocumentPanel);

        DocumentTreeTableNode documentNode = (DocumentTreeTableNode) xmlTreeTableModel.getRoot();
        if (documentNode.getDOMDocument() != null)
          baseComponentPanel.add(treeTableScrollPane, BorderLayout.CENTER);
        else
          baseComponentPanel.add(noDocumentPanel, BorderLayout.CENTER);

        // The schema buttons depend only on whether a list is set; an empty list still enables
        // them.
        List<XmlSchema> xmlSchemas = getXMLSchemas();
        showValidationErrorsButton.setEnabled(xmlSchemas != null);
        showSchemaSourceButton.setEnabled(xmlSchemas != null);
        schemaSourcePanel.updateComponents();

        // The flag is derived from the error text. For example, a failed parse writes the trace,
        // clearXML calls setDocument, setDocument calls this method, and the flag becomes true.
        hasErrors = !StrUtil.isEmpty(errorsTextArea.getText());
        showErrorsButton.setText(hasErrors ? ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.18")
                                           : ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.15"));
        baseComponentPanel.revalidate();
        baseComponentPanel.repaint();
      }
    };
    // EventQueue.isDispatchThread and invokeLater behave like their SwingUtilities counterparts
    // used in setDocument.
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
    // A fresh visited set is shared by the whole build, not kept per path. If elements a and b
    // both declare a child c and descendants are requested, c is built under a but not again under
    // b.
    Set<QName> visitedElementSet = new HashSet<QName>();
    return createFromSchema(parentNode, xmlSchemaList, xmlSchemaElement, visitedElementSet, createAllDescendants);
  }

  private ElementTreeTableNode createFromSchema(XMLTreeTableNode parentNode, List<XmlSchema> xmlSchemaList,
    XmlSchemaElement xmlSchemaElement, Set<QName> visitedElementSet, boolean createAllDescendants) {
    // The new element gets a placeholder DOM element from the owning document and is attached with
    // updateDOM true before setXmlSchemaElement renames it, so prefix lookups run from its final
    // position.
    DocumentTreeTableNode documentNode = parentNode.getDocumentTreeTableNode();
    ElementTreeTableNode elementNode = new ElementTreeTableNode(documentNode.getDOMDocument());
    parentNode.add(elementNode, true);

    // Setting the declaration renames the DOM element to its qualified name and may declare a
    // namespace prefix on the document element.
    elementNode.setXmlSchemaElement(xmlSchemaElement);

    // set initial value of element
    XmlSchemaElement referencedElement = elementNode.getReferencedElement();
    QName qualifiedName = SchemaUtils.getQName(xmlSchemaElement);
    // The QName is recorded before children are built, so a declaration that contains itself,
    // directly or further down, is created only once.
    visitedElementSet.add(qualifiedName);
    // Value precedence: fixed value, then default value, then a value generated from the type. An
    // element with default '5' gets '5'. With neither, the type name of the referenced element is
    // used for a ref declaration, otherwise the declaration's own type name.
    String defaultValue = xmlSchemaElement.getFixedValue();
    if (defaultValue == null)
      defaultValue = xmlSchemaElement.getDefaultValue();
    if (defaultValue == null) {
      QName schemaTypeName =
        referencedElement != null ? referencedElement.getSchemaTypeName() : xmlSchemaElement.getSchemaTypeName();
      try {
        defaultValue = SchemaUtils.createDefaultValueForSchemaType(schemaTypeName);
      }
      catch (Exception e) {
        logger.error("Couldn't create default value.", e);
      }
    }
    // Column 5 goes through setText. It adds a text row while text rows are shown and writes the
    // DOM text directly otherwise; a null value leaves the element without text.
    elementNode.setValueAt(defaultValue, 5);

    // add descendant nodes
    if(elementNode.getXmlSchemaType() != null){
      // add attributes
      List<XmlSchemaAttribute> xmlSchemaAttributeList =
        SchemaUtils.getAvailableAttributes(xmlSchemaList, elementNode.getXmlSchemaType());
      // Each attribute of the resolved type is added. createFromSchema skips any whose qualified
      // name already exists on the element.
      for (XmlSchemaAttribute xmlSchemaAttribute : xmlSchemaAttributeList) {
        createFromSchema(elementNode, xmlSchemaAttribute);
      }

      // add child elements (for its type), skipping already visited ones
      List<XmlSchemaElement> xmlSchemaElementList =
        SchemaUtils.getAvailableChildElements(xmlSchemaList, elementNode.getXmlSchemaType(), false);
      // Children come from the resolved type, so a type with no child elements yields only
      // attributes.
      for (XmlSchemaElement childXmlSchemaElement : xmlSchemaElementList) {
        QName childQualifiedName = SchemaUtils.getQName(childXmlSchemaElement);
        // Without createAllDescendants no child elements are built at all, only attributes. The
        // visited check matters only when descendants are requested.
        if (!visitedElementSet.contains(childQualifiedName) && createAllDescendants) {
          createFromSchema(elementNode, xmlSchemaList, childXmlSchemaElement, visitedElementSet, createAllDescendants);
        }
      }
    }
    return elementNode;
  }

  private ElementTreeTableNode createFromWSDLPart(XMLTreeTableNode parentNode, List<XmlSchema> xmlSchemaList, Part part) {
    // Builds one element for a WSDL part under parentNode, named by the part name and typed from
    // the schemas when the part's QName resolves.
    DocumentTreeTableNode documentNode = parentNode.getDocumentTreeTableNode();
    ElementTreeTableNode elementNode = new ElementTreeTableNode(documentNode.getDOMDocument());
    parentNode.add(elementNode, true);

    // Setting column 0 renames the DOM element to the part name and rematches its schema
    // declaration by path.
    elementNode.setValueAt(part.getName(), 0);

    // get (and create if needed) the xsi namespace prefix
    String xmlSchemaInstanceNamespacePrefix = elementNode.getXmlSchemaInstanceNamespacePrefix(true);

    // resolve a namespace prefix for the part type and add an xsi:type attribute for it
    if (part.getTypeName() != null) {
      // For a type-based part with a namespace, an xsi:type attribute names the type. An existing
      // declaration of that namespace supplies the prefix, otherwise a new nsN name is chosen,
      // giving values such as 'ns1:MyType'.
      String namespaceURI = part.getTypeName().getNamespaceURI();
      if (namespaceURI != null) {
        String typeName = part.getTypeName().getLocalPart();
        String namespacePrefix;
        // The final true is passed as given to DOMUtils.findNamespaceAttribute; a match's local
        // name is its prefix, for example 'ns1' from xmlns:ns1.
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
    // The part's element name is used when set, otherwise its type name.
    XmlSchemaType xmlSchemaType = SchemaUtils.getSchemaType(xmlSchemaList, qName);
    elementNode.setXmlSchemaType(xmlSchemaType);
    // A QName that resolves to no type stops the build here; see the comment below.
    if (xmlSchemaType == null) {
      return elementNode;
    }
    try {
      // A QName that does not resolve in xmlSchemaList returns above, with no value, attributes
      // or child elements.
      elementNode.setValueAt(
        SchemaUtils.createDefaultValueForSchemaType(xmlSchemaType.getQName()), 5);
    }
    catch (DatatypeConfigurationException e) {
      logger.error("Couldn't set default value for element.", e);
    }

    // add attributes (for its type)
    List<XmlSchemaAttribute> xmlSchemaAttributeList = SchemaUtils.getAvailableAttributes(xmlSchemaList, xmlSchemaType);
    // Attributes and child elements come from the resolved type. Children are built without their
    // own descendants (createAllDescendants false).
    for (XmlSchemaAttribute xmlSchemaAttribute : xmlSchemaAttributeList) {
      createFromSchema(elementNode, xmlSchemaAttribute);
    }

    // add child elements (for its type)
    List<XmlSchemaElement> xmlSchemaElementList = SchemaUtils.getAvailableChildElements(xmlSchemaList, xmlSchemaType, false);
    for (XmlSchemaElement childXmlSchemaElement : xmlSchemaElementList) {
      createFromSchema(elementNode, xmlSchemaList, childXmlSchemaElement, false);
    }
    return elementNode;
  }

    /**
     * The use case of an action to add a new element node
     */
    private class AddElementNodeAction extends AddNodeAction {
        /**
         * The plain add action creates a placeholder-named element with no schema match; renaming
         * it through column 0 triggers matching.
         */
        public AddElementNodeAction(String name, DocumentTreeTableNode parentNode) {
            super(name, parentNode);
        }

        public AddElementNodeAction(String name, ElementTreeTableNode parentNode) {
            super(name, parentNode);
        }

        @Override
        protected XMLTreeTableNode createChildNode() {
            // The element gets a placeholder DOM element from the document that owns the parent's
            // tree.
            return new ElementTreeTableNode(getParentNode().getDocumentTreeTableNode().getDOMDocument());
        }
    }

    private class AddAttributeNodeAction extends AddNodeAction {
        public AddAttributeNodeAction(String name, ElementTreeTableNode parentNode) {
            super(name, parentNode);
        }

        @Override
        protected XMLTreeTableNode createChildNode() {
            // The attribute starts with a placeholder name and no value; ElementTreeTableNode.add
            // places it among the leading attribute rows.
            return new AttributeTreeTableNode(getParentNode().getDocumentTreeTableNode().getDOMDocument());
        }
    }

    private class AddTextNodeAction extends AddNodeAction {
        public AddTextNodeAction(String name, ElementTreeTableNode parentNode) {
            super(name, parentNode);
        }

        @Override
        protected XMLTreeTableNode createChildNode() {
            // The text node starts empty. While text rows are hidden, insert writes it to the DOM
            // but adds no row.
            return new TextTreeTableNode(getParentNode().getDocumentTreeTableNode().getDOMDocument());
        }
    }

    /**
     * The use case of an action to toggle between whether text nodes are displayed
     */
    private static class ToggleShowTextNodesAction extends AbstractAction {
        /**
         * Editor whose flag this action flips; the action holds no state of its own.
         */
        private XMLEditor xmlEditor;

        public ToggleShowTextNodesAction(String name, XMLEditor xmlEditor) {
            super(name);
            this.xmlEditor = xmlEditor;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Flipping the flag rebuilds every row from the DOM.
            xmlEditor.setShowTextNodes(!xmlEditor.isShowTextNodes());
        }

        @Override
        public boolean isEnabled() {
            // Disabled while the document has only text children, because setDocument would switch
            // text rows straight back on.
            return !DOMUtils.containsOnlyTextChildren(xmlEditor.getDocument());
        }
    }

    private static class ToggleShowNamespaceNodesAction extends AbstractAction {
        private XMLEditor xmlEditor;

        public ToggleShowNamespaceNodesAction(String name, XMLEditor xmlEditor) {
            super(name);

            this.xmlEditor = xmlEditor;
        }

        public void actionPerformed(ActionEvent actionEvent) {
            // Flipping the flag rebuilds every row from the DOM, adding or dropping xmlns rows.
            xmlEditor.setShowNamespaceNodes(!xmlEditor.isShowNamespaceNodes());
        }
    }

    /**
     * The use case of an action to validate the Document node
     */
    private class ValidateDocumentAction extends AbstractAction {
        /**
         * Offered in the popup only while schemas are set.
         */
        public ValidateDocumentAction(String name) {
            super(name);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Validates the live DOM. The panel returns the XPaths of failing nodes, and
            // updateInvalidNodes marks those rows so elements among them show the error icon.
            try {
                // Validate the document
                DocumentTreeTableNode documentNode = (DocumentTreeTableNode) xmlTreeTableModel.getRoot();
                Document document = documentNode.getDOMDocument();

                // A missing TestExec is only logged; validation goes ahead without it.
                if (testExec == null) {
                    logger.warn("No testExec instance is available.");
                }

                // The DOM is wrapped in a DOMSource, so the tree's current state is validated, not
                // the last parsed text.
                List<String> invalidNodeXPaths = validationResultsPanel.validate(getXMLSchemas(), new DOMSource(document));
                // The results panel is opened by clicking its toggle button, so the same title and
                // slide logic apply as for a manual click.
                if (!validationResultsPanel.isShowing()) {
                    showValidationErrorsButton.doClick();
                }

                // updateInvalidNodes detaches this editor's listener while marking, so its
                // nodeChanged events do not clear the results straight away.
                updateInvalidNodes(invalidNodeXPaths);
            } catch (Exception ex) {
                logger.error("Couldn't validate document.", ex);
                // On failure the marks and status are cleared, so no result from an earlier run
                // stays visible.
                resetValidationStatus();
                LisaGuiPanel.errorMsg(XMLEditor.this, (String) getValue(Action.NAME), ex.getMessage(), ex);
            }
        }
    }

    private ElementTreeTableNode createFromWSDLOperation(XMLTreeTableNode parentNode, List<XmlSchema> xmlSchemaList, Operation wsdlOperation) {
        // Builds the operation wrapper element under parentNode from the element QName WSDLUtils
        // gives for the operation.
        DocumentTreeTableNode documentNode = parentNode.getDocumentTreeTableNode();
        ElementTreeTableNode elementNode = new ElementTreeTableNode(documentNode.getDOMDocument());
        parentNode.add(elementNode, true);

        // Create the operation element
        QName elementName = WSDLUtils.getElementNameForOperation(wsdlOperation, request);
        // The element is named by the local part. A non-empty namespace is declared as the default
        // namespace through a plain xmlns attribute, so the unprefixed name lies in it.
        elementNode.setValueAt(elementName.getLocalPart(), 0);
        if (!StrUtil.isEmpty(elementName.getNamespaceURI())) {
            elementNode.addAttributeNode("xmlns", elementName.getNamespaceURI());
        }

        // When the schemas declare that element, its type, or the type of the element it
        // references, becomes the node's type override. The Type column and the datatype editors
        // then use it.
        XmlSchemaElement xmlSchemaElement = SchemaUtils.getSchemaElement(xmlSchemaList, elementName);
        if (xmlSchemaElement != null) {
            XmlSchemaElement referencedElement = SchemaUtils.getReferencedElement(xmlSchemaList, xmlSchemaElement);
            // A ref declaration carries no type of its own, so the referenced element supplies it
            // when present.
            XmlSchemaType xmlSchemaType = referencedElement != null ? referencedElement.getSchemaType() : xmlSchemaElement.getSchemaType();

            elementNode.setXmlSchemaType(xmlSchemaType);
        }

        // Create sub-elements for encoded (i.e. RPC style, non-Literal) operations
        if (!documentStyle) {
            // If an encodingStyle is referenced then add an attribute for it.
            String encodingStyle = WSDLUtils.getEncodingStyle(selectedOperation, request);
            // The encoding style attribute is added without a prefix.
            if (encodingStyle != null) {
                elementNode.addAttributeNode("encodingStyle", encodingStyle);
            }

            // If a namespace is specified then add an attribute for it, but also make all the elements for the parts be qualified with the appropriate namespace prefix
            String namespaceURI = WSDLUtils.getNamespaceURI(selectedOperation, request);
            if (namespaceURI != null) {
                // Try to reuse the same namespace prefix if that namespace URI is already declared
                String namespacePrefix;
                Attr attr = DOMUtils.findNamespaceAttribute(elementNode.getDOMElement(), null, namespaceURI, true);
                if (attr != null) {
                    namespacePrefix = attr.getLocalName();
                } else {
                    namespacePrefix = elementNode.createUniqueNamespacePrefix();
                }
                // With a fresh prefix this adds xmlns:ns1, and the next statement renames the
                // wrapper to 'ns1:' plus its local part.
                elementNode.addAttributeNode(getQualifiedName("xmlns", namespacePrefix), namespaceURI);

                // Qualify the root element of all encoded operations
                elementNode.setValueAt(getQualifiedName(namespacePrefix, elementName.getLocalPart()), 0);
            }

            // Each part becomes a child built by createFromWSDLPart, typed from the schemas and
            // filled with defaults.
            List<Part> partList = WSDLUtils.getPartsForOperation(wsdlOperation, request);
            for (Part part : partList) {
                createFromWSDLPart(elementNode, xmlSchemaList, part);
            }
        }

        return elementNode;
    }

    private AttributeTreeTableNode createFromSchema(ElementTreeTableNode elementTreeTableNode, XmlSchemaAttribute xmlSchemaAttribute) {
        // Builds one attribute row from a schema attribute, prefixed with whatever prefix this
        // element already has for the attribute's namespace.
        QName qName = SchemaUtils.getQName(xmlSchemaAttribute);
        String namespacePrefix = elementTreeTableNode.lookupNamespacePrefix(qName.getNamespaceURI(), false);
        String qualifiedName = getQualifiedName(namespacePrefix, qName.getLocalPart());

        // Check if an attribute with this name already exists
        if (DOMUtils.findAttribute(elementTreeTableNode.getDOMElement(), qualifiedName, null) != null) {
            // Null means nothing was added because an attribute with that qualified name already
            // exists. The schema loops that call this method ignore the result.
            return null;
        }

        // The attribute's DOM node is created from the same Document as the element, so it can be
        // attached to it.
        DocumentTreeTableNode documentTreeTableNode = elementTreeTableNode.getDocumentTreeTableNode();

        AttributeTreeTableNode attributeTreeTableNode = new AttributeTreeTableNode(documentTreeTableNode.getDOMDocument());
        // The attribute is attached before setXmlSchemaAttribute runs, because that method
        // resolves its prefix through getParent(), which must already be the element.
        elementTreeTableNode.add(attributeTreeTableNode, true);
        // Setting the declaration renames the DOM attribute so its prefix matches the declared
        // namespace and keeps its value.
        attributeTreeTableNode.setXmlSchemaAttribute(xmlSchemaAttribute);

        // A ref declaration takes its type from the referenced attribute, as for elements.
        XmlSchemaAttribute referencedAttribute = SchemaUtils.getReferencedAttribute(getXMLSchemas(), attributeTreeTableNode.getXmlSchemaAttribute());

        // Value precedence is fixed, then default, then a value generated from the type, the same
        // order used for elements.
        String defaultValue = xmlSchemaAttribute.getFixedValue();
        if (defaultValue == null) {
            defaultValue = xmlSchemaAttribute.getDefaultValue();
        }
        if (defaultValue == null) {
            QName schemaTypeName = referencedAttribute != null ? referencedAttribute.getSchemaTypeName() : xmlSchemaAttribute.getSchemaTypeName();

            try {
                defaultValue = SchemaUtils.createDefaultValueForSchemaType(schemaTypeName);
            } catch (Exception ex) {
                logger.error("Couldn't create default value.", ex);
            }
        }
        // Column 5 writes the DOM value and asks the parent element to rematch its schema
        // declaration.
        attributeTreeTableNode.setValueAt(defaultValue, 5);

        return attributeTreeTableNode;
    }

    private ElementTreeTableNode createFromDocument(DocumentTreeTableNode documentTreeTableNode, Element domElement) {
        // Mirrors an existing DOM element: attributes first, then text and element children in
        // document order. Each row is bound to the existing DOM node and added with updateDOM
        // false, so the DOM is left unchanged.
        ElementTreeTableNode elementTreeTableNode = new ElementTreeTableNode(documentTreeTableNode.getDOMDocument());
        elementTreeTableNode.setDOMElement(domElement);

        // Create attribute nodes for each attribute
        NamedNodeMap attributes = domElement.getAttributes();
        // ElementTreeTableNode.add keeps attribute rows in name order and skips rows for xsi:nil,
        // for xsi:type, and for xmlns while hidden; all of them stay in the DOM.
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);

            AttributeTreeTableNode attributeTreeTableNode = new AttributeTreeTableNode(documentTreeTableNode.getDOMDocument());
            attributeTreeTableNode.setDOMAttr(attribute);
            elementTreeTableNode.add(attributeTreeTableNode, false);
        }

        // Children are read from the live NodeList, and the DOM is not changed while the loop
        // runs, so indices stay valid.
        NodeList childNodes = domElement.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node childNode = childNodes.item(i);

            // CDATA sections are Text too, so they get text rows. Comments and processing
            // instructions get none.
            if (childNode instanceof Text) {
                TextTreeTableNode textNode = new TextTreeTableNode(documentTreeTableNode.getDOMDocument());
                textNode.setDOMNode(childNode);
                elementTreeTableNode.add(textNode, false);
            } else if (childNode instanceof Element) {
                // Recursive call to handle nested objects
                ElementTreeTableNode childElementTreeTableNode = createFromDocument(documentTreeTableNode, (Element) childNode);
                elementTreeTableNode.add(childElementTreeTableNode, false);
            }
        }

        return elementTreeTableNode;
    }

    private Frame getOwnerFrame() {
        // A frame from LisaFrame.getMe() is preferred; otherwise the nearest Frame ancestor of
        // this panel is used, which is null before the editor is placed in a window.
        Frame ownerFrame = LisaFrame.getMe();
        if (ownerFrame == null) {
            ownerFrame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, this);
        }
        return ownerFrame;
    }

    // This is invoked in response to an invalid node being selected in the validation results table.
    public void validationResultsNodeSelected(String xPathExpression) {
        // The XPath is evaluated with the prefix-to-URI map of the current document, so
        // expressions using the document's own prefixes resolve.
        XPathFactory xPathFactory = XPathFactory.newInstance();
        XPath xPath = xPathFactory.newXPath();

        try {
            xPath.setNamespaceContext(new MapNamespaceContext(XMLUtils.getPrefixToNamespaceUriMap(getDocument())));
            Node node = (Node) xPath.evaluate(xPathExpression, getDocument(), XPathConstants.NODE);
            if (node != null) {
                // The tree node is found through the user data that setDOMNode stored on the DOM
                // node when it was bound.
                XMLTreeTableNode xmlTreeTableNode = (XMLTreeTableNode) node.getUserData("XMLTreeTableNode");
                JTree tree = xmlTreeTable.getTree();
                // Selecting the path in the JTree also selects the table row. The first cell of
                // that row is then scrolled into view.
                TreePath selectionPath = new TreePath(xmlTreeTableNode.getPath());
                tree.setSelectionPath(selectionPath);
                if (xmlTreeTable.getSelectedRow() > -1) {
                    Rectangle cellRect = xmlTreeTable.getCellRect(xmlTreeTable.getSelectedRow(), 0, false);
                    if (cellRect != null) {
                        xmlTreeTable.scrollRectToVisible(cellRect);
                    }
                }
            }
        } catch (XPathExpressionException e) {
            // An unusable expression is only logged at debug level, and the selection stays as it
            // was.
            logger.debug("Couldn't select tree table node for XPath: " + xPathExpression, e);
        }
    }

    private void updateInvalidNodes(List<String> invalidNodeXPaths) {
        // Marks rows from a list of XPaths: every row is first reset to valid, then each node the
        // XPaths select is set invalid. An empty list only clears.
        try {
            // Stop listening to the model so that marking nodes doesn't reset the validation status
            xmlTreeTableModel.removeTreeModelListener(this);

            // Mark all nodes as valid and redraw them
            XMLTreeTableNode root = (XMLTreeTableNode) xmlTreeTableModel.getRoot();
            // Every row is visited breadth-first, but only rows currently marked invalid are reset
            // and repainted, so a clean tree fires no events.
            for (Enumeration breadthFirstEnumeration = root.breadthFirstEnumeration(); breadthFirstEnumeration.hasMoreElements(); ) {
                XMLTreeTableNode xmlTreeTableNode = (XMLTreeTableNode) breadthFirstEnumeration.nextElement();
                if (!xmlTreeTableNode.isValid()) {
                    xmlTreeTableNode.setValid(true);
                    xmlTreeTableModel.nodeChanged(xmlTreeTableNode);
                }
            }

            // An empty list, as passed by resetValidationStatus, runs only the clearing pass
            // above.
            if (!invalidNodeXPaths.isEmpty()) {
                XPathFactory xPathFactory = XPathFactory.newInstance();
                XPath xPath = xPathFactory.newXPath();

                try {
                    xPath.setNamespaceContext(new MapNamespaceContext(XMLUtils.getPrefixToNamespaceUriMap(getDocument())));
                    // Mark the nodes referenced by the XPaths as invalid
                    for (String xPathExpression : invalidNodeXPaths) {
                        try {
                            // An expression that selects nothing is skipped. One failing
                            // expression is logged and the rest are still processed.
                            Node node = (Node) xPath.evaluate(xPathExpression, getDocument(), XPathConstants.NODE);
                            if (node != null) {
                                // Retrieve the XMLTreeTableNode from the org.w3c.dom.Node's user data
                                XMLTreeTableNode xmlTreeTableNode = (XMLTreeTableNode) node.getUserData("XMLTreeTableNode");
                                xmlTreeTableNode.setValid(false);
                                xmlTreeTableModel.nodeChanged(xmlTreeTableNode);
                            }
                        } catch (XPathExpressionException e) {
                            logger.error("Error evaluating XPath: " + xPathExpression, e);
                        }
                    }
                } catch (XPathExpressionException e) {
                    logger.error("Error setting namespace context.", e);
                }
            }
        } finally {
            // The listener is attached again in finally, so an exception while marking cannot
            // leave validation resets switched off.
            xmlTreeTableModel.addTreeModelListener(this);
        }
    }

    /**
     * Each of these four callbacks clears the validation status, so any insert, removal, change or
     * restructure of the model makes the last results stale.
     */
    public void treeNodesChanged(TreeModelEvent treeModelEvent) {
        resetValidationStatus();
    }

    public void treeNodesInserted(TreeModelEvent treeModelEvent) {
        resetValidationStatus();
    }

    public void treeNodesRemoved(TreeModelEvent treeModelEvent) {
        resetValidationStatus();
    }

    public void treeStructureChanged(TreeModelEvent treeModelEvent) {
        resetValidationStatus();
    }

    /**
     * Lets outside code observe the same model events this editor uses for its own validation
     * reset.
     */
    public void addTreeModelListener(TreeModelListener treeModelListener) {
        xmlTreeTableModel.addTreeModelListener(treeModelListener);
    }

    public void removeTreeModelListener(TreeModelListener treeModelListener) {
        xmlTreeTableModel.removeTreeModelListener(treeModelListener);
    }

    private void resetValidationStatus() {
        // The panel is told that no validation has been performed, then every invalid mark is
        // cleared.
        validationResultsPanel.setValidationPerformed(false);
        updateInvalidNodes(Collections.<String>emptyList());
    }

    protected JPopupMenu buildPopupMenu(XMLTreeTableNode xmlTreeTableNode, MouseEvent mouseEvent) {
        // Node-specific items come first, then a separator if any were added, then the two show or
        // hide toggles, and the validate item only while schemas are set.
        JPopupMenu popupMenu = new JPopupMenu();

        if (xmlTreeTableNode instanceof ElementTreeTableNode) {
            ElementTreeTableNode elementTreeTableNode = (ElementTreeTableNode) xmlTreeTableNode;
            buildPopupMenu(elementTreeTableNode, popupMenu, mouseEvent);
        } else if (xmlTreeTableNode instanceof AttributeTreeTableNode) {
            AttributeTreeTableNode attributeTreeTableNode = (AttributeTreeTableNode) xmlTreeTableNode;
            buildPopupMenu(attributeTreeTableNode, popupMenu, mouseEvent);
        } else if (xmlTreeTableNode instanceof TextTreeTableNode) {
            TextTreeTableNode textTreeTableNode = (TextTreeTableNode) xmlTreeTableNode;
            buildPopupMenu(textTreeTableNode, popupMenu, mouseEvent);
        }

        // The separator only divides node items from the toggles; a node that added nothing gets
        // none.
        if (popupMenu.getComponentCount() > 0) {
            popupMenu.addSeparator();
        }

        // The check box means hidden, so it shows the inverse of the show flag.
        JCheckBoxMenuItem hideTextNodesMenuItem = new JCheckBoxMenuItem(new ToggleShowTextNodesAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.20",new String[]{}), this));
        hideTextNodesMenuItem.setSelected(!isShowTextNodes());
        popupMenu.add(hideTextNodesMenuItem);

        JCheckBoxMenuItem hideNamespaceNodesMenuItem = new JCheckBoxMenuItem(new ToggleShowNamespaceNodesAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.21",new String[]{}), this));
        hideNamespaceNodesMenuItem.setSelected(!isShowNamespaceNodes());
        popupMenu.add(hideNamespaceNodesMenuItem);

        // Validation needs a schema list, so without one the item is omitted.
        if (getXMLSchemas() != null) {
            popupMenu.addSeparator();
            popupMenu.add(new JMenuItem(new ValidateDocumentAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.22",new String[]{}))));
        }

        return popupMenu;
    }

    protected void buildPopupMenu(ElementTreeTableNode elementTreeTableNode, JPopupMenu popupMenu, MouseEvent mouseEvent) {

        // isEnabled(0) on an element returns isCellEditable(0), which is true for every element,
        // so the enabled checks here hide nothing. Only nil removes the plain add-element and
        // add-text items.
        boolean enabled = elementTreeTableNode.isEnabled(0);
        boolean nil = elementTreeTableNode.isNil();
        boolean addSchemaElementMenuAdded = false;
        boolean addSchemaAttributeMenuAdded = false;
        // If the node is enabled and its schema type allows child elements, offer adding them
        if (enabled) {
            // Candidate child elements come from the element's resolved type.
            List<XmlSchemaElement> childSchemaElements = SchemaUtils.getAvailableChildElements(getXMLSchemas(), elementTreeTableNode.getXmlSchemaType(), true, false);
            if (!childSchemaElements.isEmpty()) {
                // Up to the limit, each candidate is its own item carrying its schema element.
                // Above it, one item without a schema element opens AddSchemaElementDialog.
                if (childSchemaElements.size() <= MAX_SCHEMA_OBJECTS_MENU_ITEMS) {
                    JMenu addSchemaElementMenu = new JMenu(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.23",new String[]{}));
                    for (XmlSchemaElement childSchemaElement : childSchemaElements) {
                        addSchemaElementMenu.add(new JMenuItem(new AddElementFromSchemaNodeAction(childSchemaElement.getName(), elementTreeTableNode, childSchemaElement)));
                    }
                    popupMenu.add(addSchemaElementMenu);
                } else {
                    popupMenu.add(new JMenuItem(new AddElementFromSchemaNodeAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.24",new String[]{}), elementTreeTableNode)));
                }
                addSchemaElementMenuAdded = true;
            }
        }
        if (enabled) {
            // Attributes follow the same rule: a named item per candidate up to the limit,
            // otherwise one item that opens AddSchemaAttributeDialog.
            List<XmlSchemaAttribute> schemaAttributes = SchemaUtils.getAvailableAttributes(getXMLSchemas(), elementTreeTableNode.getXmlSchemaType(), false);
            if (!schemaAttributes.isEmpty()) {
                if (schemaAttributes.size() <= MAX_SCHEMA_OBJECTS_MENU_ITEMS) {
                    JMenu addSchemaAttributeMenu = new JMenu(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.25",new String[]{}));
                    for (XmlSchemaAttribute schemaAttribute : schemaAttributes) {
                        addSchemaAttributeMenu.add(new AddAttributeFromSchemaNodeAction(schemaAttribute.getName(), elementTreeTableNode, schemaAttribute));
                    }
                    popupMenu.add(addSchemaAttributeMenu);
                } else {
                    popupMenu.add(new JMenuItem(new AddAttributeFromSchemaNodeAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.26",new String[]{}), elementTreeTableNode)));
                }
                addSchemaAttributeMenuAdded = true;
            }
        }
        // A separator divides the schema-driven items from the plain add items only when at least
        // one schema menu was added.
        if (addSchemaElementMenuAdded || addSchemaAttributeMenuAdded) {
            popupMenu.addSeparator();
        }

        // A nil element cannot get plain child elements or text from this menu, but attributes can
        // still be added.
        if (!nil && enabled) {
            popupMenu.add(new JMenuItem(new AddElementNodeAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.27",new String[]{}), elementTreeTableNode)));
        }

        if (enabled) {
            popupMenu.add(new JMenuItem(new AddAttributeNodeAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.28",new String[]{}), elementTreeTableNode)));
        }

        if (!nil && enabled) {
            popupMenu.add(new JMenuItem(new AddTextNodeAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.29",new String[]{}), elementTreeTableNode)));
        }

        // Remove and move items follow a separator when anything precedes them.
        if (enabled) {
            if (popupMenu.getComponentCount() > 0) {
                popupMenu.addSeparator();
            }

            popupMenu.add(new JMenuItem(new RemoveNodeAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.30",new String[]{}), elementTreeTableNode)));

            // Move items are offered only when canMoveUp or canMoveDown allows it.
            addMoveUpMoveDownMenuItems(elementTreeTableNode, popupMenu, mouseEvent);
        }
    }

    protected void buildPopupMenu(AttributeTreeTableNode attributeTreeTableNode, JPopupMenu popupMenu, MouseEvent mouseEvent) {
        // An attribute's name column is editable, so isEnabled(0) is true and the remove item is
        // offered for every attribute row.
        boolean enabled = attributeTreeTableNode.isEnabled(0);

        if (enabled) {
            popupMenu.add(new JMenuItem(new RemoveNodeAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.31",new String[]{}), attributeTreeTableNode)));
        }
    }

    /**
     * Renderer for JComboBoxes that is state-aware
     */
    public static class TooltipComboBoxRenderer extends BasicComboBoxRenderer {
        /**
         * May be null; the tooltip lookup below is then skipped.
         */
        private TestExec testExec;

        /**
         * Constructor
         * 
         * @param testExec
         *            The TestExec instance used to resolve in-state values (may be null)
         */
        public TooltipComboBoxRenderer(TestExec testExec) {
            this.testExec = testExec;
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            // The label is reused across list cells, so its tooltip is set or cleared on every
            // call.
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            // For a string that TestExec.hasState reports as holding a state reference, such as an
            // entry built by initComboBox, the tooltip shows the value resolved through
            // parseInState.
            if (getTestExec() != null && value instanceof String) {
                String stringValue = (String) value;
                if (TestExec.hasState(stringValue)) {
                    label.setToolTipText(getTestExec().parseInState(stringValue));
                    return label;
                }
            }

            // Any other value clears the tooltip, so a reused label never keeps one from another
            // entry.
            label.setToolTipText(null);
            return label;
        }

        public TestExec getTestExec() {
            return testExec;
        }
    }

    
    
    /**
     * A special JTreeTable subclass that performs specialized editing
     * for the Type and Value columns
     */
    public class XMLTreeTable extends JTreeTable {

    	/**
    	 * The model's TreeTableModel column makes JTreeTable draw the tree in column 0.
    	 */
    	public XMLTreeTable(XMLTreeTableModel xmlTreeTableModel) {
    		super(xmlTreeTableModel);
    		
    		// Swing's terminateEditOnFocusLost property stops editing when focus leaves the table,
    		// committing the value when the editor accepts it and cancelling otherwise.
    		putClientProperty("terminateEditOnFocusLost",
                    Boolean.TRUE);
    		
    		// Keyboard shortcuts for moving and removing the selected node.
    		addKeyListener(new KeyAdapter() {

				@Override
				public void keyPressed(KeyEvent e) {
					// special handling for OSX
					boolean mac = OSUtils.isOSX();
					// On macOS, Command (Meta) takes the place of Control for the shortcuts below.
					boolean isCtrlPressed = (mac && e.isMetaDown() || (!mac && e.isControlDown()));
					if (e.getKeyCode() == KeyEvent.VK_META || e.getKeyCode() == KeyEvent.VK_CONTROL) {
						// A modifier key pressed on its own is consumed
						e.consume();
						return;
					}
	            	
					// Check for move or delete action
					if ((e.getKeyCode() == KeyEvent.VK_UP ||
						 e.getKeyCode() == KeyEvent.VK_DOWN ||
						 e.getKeyCode() == KeyEvent.VK_BACK_SPACE) &&
						 isCtrlPressed) {
	                    
	                    // Control or Command with Up or Down moves the selected node among its
	                    // siblings when allowed; with Backspace it removes the node.
	                    int row = getSelectedRow();
	                    if (row != -1) {
	                    	XMLTreeTableNode node = getNodeForRow(row);

	                    	// Both checks are computed up front; a move key without room to move
	                    	// leaves action null and nothing happens.
	                    	boolean canMoveUp = canMoveUp(node); 
   	                    	boolean canMoveDown = canMoveDown(node);
	                    	
                    		Action action = null;
	                    	
		                    if (canMoveUp && e.getKeyCode() == KeyEvent.VK_UP) {
		                        action = new MoveNodeAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.33"), node, true, row);
	                    		// The row to select afterwards: on macOS a move follows the node
	                    		// one row up or down, elsewhere the row index stays the same. A
	                    		// removal selects the row above; removing row 0 gives -1, and
	                    		// nothing is selected.
	                    		row = mac ? row -1 : row;
	                    		
		                    } else if (canMoveDown && e.getKeyCode() == KeyEvent.VK_DOWN) {
		                        action = new MoveNodeAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.34"), node, false, row);
	                    		row = mac ? row + 1 : row;

		                    } else if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
		                        action = new RemoveNodeAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.30"), node);
	                            row--;
		                    }
		                    
		                    // Perform the action, then restore the row selection
		                    if (action != null) {
		                    	// Actions run with a null event; neither MoveNodeAction nor
		                    	// RemoveNodeAction reads it.
		                    	action.actionPerformed(null);
		                    	requestFocusInWindow();
		                    	// A row below 0 is skipped because setRowSelectionInterval would
		                    	// reject it.
		                    	if (row >= 0) {
		                    		setRowSelectionInterval(row, row);
		                    	}
		                    	
		                    }
	                    }
	                    
					}
					
				}
    			
    		});
    		
    	}

    	/**
    	 * Return the XMLTreeTableNode for the given row, null if none.
    	 * We can do this because the TreeTableNodes and JTable rows have a 1-1 
    	 * relationship (v. true JTree)
    	 */
    	public XMLTreeTableNode getNodeForRow(int row) {
    		// the row is resolved through the tree, which knows the current
    		// expansion state of its nodes
            JTree tree = getTree();
            // JTree.getPathForRow returns null for -1 and for any row at or past the row count, so
            // this method returns null for them.
            TreePath selPath = tree.getPathForRow(row);
            
            XMLTreeTableNode node = null;
            // Rows map one to one onto visible tree paths, so the path's last component is the
            // row's node.
            if (selPath != null) {
            	node = (XMLTreeTableNode)selPath.getLastPathComponent();
            }
            return node;
    	}
    	
    	/**
    	 * Returns the editor for the given cell.
    	 * @param row the view row
    	 * @param column the view column
    	 */
    	@Override
    	public TableCellEditor getCellEditor(int row, int column) {
    		// Are we editing the Value or Type column?
    		int modelColumn = this.convertColumnIndexToModel(column);
    		// For the value column the editor follows the row's schema type: elements and
    		// attributes use their resolved type, while text rows and untyped nodes fall back to
    		// the column's combo editor. A new editor is created on every call.
    		if (modelColumn == 5) {
    			XMLTreeTableNode node = getNodeForRow(row);
    			if (node != null) {
    				// depending on the datatype
    				XmlSchemaType schemaType = null;
	    			if (node instanceof ElementTreeTableNode) {
	    				ElementTreeTableNode elemNode = (ElementTreeTableNode)node;
	    				schemaType = elemNode.getXmlSchemaType();
	    				
	    			} else if (node instanceof AttributeTreeTableNode) {
	    				AttributeTreeTableNode attrNode = (AttributeTreeTableNode)node;
	    				schemaType = attrNode.getXmlSchemaType();
	    			}
	    			
	    			// A null result means no primitive type was found, and the default path below
	    			// is used.
	    			TableCellEditor cellEditor = createCellRendererEditor(schemaType); 
	    			if (cellEditor != null) {
	    				return cellEditor;
	    			}
    			}
    		} else if (modelColumn == 1) {
    			// Type column
    			return new TypeTableCellEditor();
    		}
    		// none of the special cases applied, so use the default editor
    		return super.getCellEditor(row, column);
    	}
    	
    	private XMLSchemaDatatypeEditors.XMLSchemaDatatypeEditor createCellRendererEditor(XmlSchemaType schemaType) {
			XMLSchemaDatatypeEditors.XMLSchemaDatatypeEditor datatypeEditor = null;
			// The type is mapped to a built-in type through getPrimitiveDatatype, and that QName
			// picks the editor: xs:boolean a boolean editor, the date and time types and the two
			// binary types their own editors, any other primitive a string editor. The returned
			// object serves as both renderer and editor.
			XmlSchemaType primitiveSchemaType = 
				SchemaUtils.getPrimitiveDatatype(getXMLSchemas(), schemaType);
			// No primitive type means no datatype editor, and the caller falls back to the
			// column's own editor or renderer.
			if (primitiveSchemaType != null) {
				QName name = primitiveSchemaType.getQName();
				if (Constants.XSD_BOOLEAN.equals(name)) {
					datatypeEditor = new XMLSchemaDatatypeEditors.BooleanEditor(schemaType);
				} else if (Constants.XSD_DATETIME.equals(name)) {
					datatypeEditor = new XMLSchemaDatatypeEditors.DateTimeTableCellEditor(schemaType);
				} else if (Constants.XSD_DATE.equals(name)) {
					datatypeEditor = new XMLSchemaDatatypeEditors.DateTableCellEditor(schemaType);
				} else if (Constants.XSD_TIME.equals(name)) {
					datatypeEditor = new XMLSchemaDatatypeEditors.TimeTableCellEditor(schemaType);
				} else if (Constants.XSD_BASE64.equals(name)) {
					datatypeEditor = new XMLSchemaDatatypeEditors.Base64TableCellEditor(schemaType);
				} else if (Constants.XSD_HEXBIN.equals(name)) {
					datatypeEditor = new XMLSchemaDatatypeEditors.HexBinaryTableCellEditor(schemaType);
				} else {
					// default cell editor
					datatypeEditor = new XMLSchemaDatatypeEditors.StringEditor(schemaType);
				}
			}
			// if created, enable state lookups
			if (datatypeEditor != null) {
				// Each new editor gets the TestExec current at the time it is created.
				datatypeEditor.setTestExec(getTestExec());
			}
    		return datatypeEditor;
    	}
    	
    	/**
    	 * Render the cell according to the following <ul>
    	 * <li>the Value column is rendered according to the node's simple datatype
    	 * <li>the Type column is rendered as the node's display value
    	 * </ul>
    	 *
    	 * @param row the view row
    	 * @param column the view column
    	 */
    	@Override
    	public TableCellRenderer getCellRenderer(int row, int column) {
    		// Renderers follow the same choice as getCellEditor, so a value cell is drawn by the
    		// object that would edit it.
    		int modelColumn = this.convertColumnIndexToModel(column);
    		if (modelColumn == 5) {
    			XMLTreeTableNode node = getNodeForRow(row);
    			if (node != null) {
    				XmlSchemaType schemaType = null;
    				if (node instanceof ElementTreeTableNode) {
    					ElementTreeTableNode elemNode = (ElementTreeTableNode)node;
    					schemaType = elemNode.getXmlSchemaType();
    					
    				} else if (node instanceof AttributeTreeTableNode) {
    					AttributeTreeTableNode attrNode = (AttributeTreeTableNode)node;
    					schemaType = attrNode.getXmlSchemaType();
    				}
	    			
	    			// The renderer comes from the same factory as the editor, so it is created
	    			// again on every paint of the cell.
	    			TableCellRenderer cellRenderer = createCellRendererEditor(schemaType); 
	    			if (cellRenderer != null) {
	    				return cellRenderer;
	    			}
    			}
    		} else if (modelColumn == 1) {
    			// The Type column shows the node's display type name through a fresh renderer.
    			return new TypeTableCellRenderer();
    		}
    		
    		return super.getCellRenderer(row, column);
    	}
    	
    	
    	/**
    	 * Overridden to restore the selection after the editor is removed.
    	 */
	    @Override
	    public void removeEditor() {
	        // The editing row and column are read before super.removeEditor sets them to -1; the
	        // selection is then put back on that cell.
	        int selRow = getEditingRow();
	        int selColumn = getEditingColumn();
	
	        // After this call the editor component has left the table and editing has ended.
	        super.removeEditor();
	        restoreSelection(selRow, selColumn);
	    }
	
	    /**
	     * Method restoring selection in the table after editing.
	     * @param selRow new selected row
	     * @param selColumn new selected column
	     */
	    public void restoreSelection(int selRow, int selColumn) {
	        if (selRow > -1) {
	        	setRowSelectionInterval(selRow,selRow);
	        }
	
	        if (selColumn > -1) {
	        	setColumnSelectionInterval(selColumn,selColumn);
	        }
	    }
	    
    	/**
    	 * Overridden to provide proper rendering of rows selected using alternate background colors.
    	 */
    	@Override
	    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
	        // Get the Component from the superclass and set the row's selection
	        // and background colours.
	        Component comp = super.prepareRenderer(renderer, row, column);
	        // Selection colors come from the look and feel. On macOS, when the table lacks focus,
	        // a fixed background color is used instead.
	        boolean focused = hasFocus();
	        boolean selected = isCellSelected(row, column);
	        // Selection is tested per cell; with row selection every cell of a selected row counts
	        // as selected.
	        if (selected) {
	        	if (isMacOS() && !focused) {
	        		comp.setBackground(MAC_UNFOCUSED_SELECTED_CELL_BACKGROUND_COLOR);
	        		comp.setForeground(UIManager.getColor("Table.foreground"));
	        	} else {
	        		comp.setBackground(UIManager.getColor("Table.selectionBackground"));
	        		comp.setForeground(UIManager.getColor("Table.selectionForeground"));
	        	}
	        } else {
	        	// Unselected view row 4 gets BG_EVEN and row 5 gets BG_ODD.
	        	comp.setBackground(row % 2 == 0 ? BG_EVEN : BG_ODD);
	        	comp.setForeground(UIManager.getColor("Table.foreground"));
	        }
	
	        // If the rendering component is a JComponent then remove its border
	        // when rendering (ie, when not editing) table cells without cell selection.
	        // On MacOS a border with row and column lines is set instead.
	        if (comp instanceof JComponent) {
	        	JComponent jc = (JComponent) comp;
	        	
	            // Under GTK L&F, checkboxes are non-opaque by default
	        	// Because we're changing their background color, we must set them to opaque.
	        	if (isGTK() && comp instanceof JCheckBox) {
	        		jc.setOpaque(true);
	        	}
	            
	            // Renderer borders are replaced only in row-selection mode while no cell is being
	            // edited: removed elsewhere, and replaced by edge lines on macOS.
	            if (!getCellSelectionEnabled() && !isEditing()) {
		            if (isMacOS()) {
			            fixMacOsCellRendererBorder(jc, selected, focused);
			            
		            } else {
		            	jc.setBorder(null);
		            }
	            }
	        }
	        
	        return comp;
	    }
    	
    	protected boolean isGTK() {
    		// The look-and-feel class name is matched on 'GTK'.
    		return UIManager.getLookAndFeel().getClass().getName().contains("GTK");
    	}
    	
    	private void fixMacOsCellRendererBorder(JComponent jc, boolean selected, boolean focused) { 

    		// The bottom edge is a colored line for selected cells and a transparent one-pixel
    		// line otherwise, so every cell keeps the same height.
    		Border border;
    		if (selected) {
	    		// Add horizontal line for selected cells' rows
    			border = BorderFactory.createMatteBorder(0, 0, 1, 0, 
    					focused ? MAC_FOCUSED_SELECTED_CELL_HORIZONTAL_LINE_COLOR
    							: MAC_UNFOCUSED_SELECTED_CELL_HORIZONTAL_LINE_COLOR);
    		} else {
    			// Add transparent line so unselected cells keep the same height
    			border = BorderFactory.createEmptyBorder(0, 0, 1, 0);
    		}

    		// When vertical grid lines are on, a one-pixel right edge is added to the bottom edge,
    		// its color chosen by focus and selection.
    		if (getShowVerticalLines()) {
        		// Add vertical line element of the bounding rectangle
    			Color verticalLineColor;
    			if (focused) {
					verticalLineColor = selected ? MAC_FOCUSED_SELECTED_VERTICAL_LINE_COLOR
							: MAC_FOCUSED_UNSELECTED_VERTICAL_LINE_COLOR;
    			} else {
					verticalLineColor = selected ? MAC_UNFOCUSED_SELECTED_VERTICAL_LINE_COLOR
							: MAC_UNFOCUSED_UNSELECTED_VERTICAL_LINE_COLOR;
    			}
    			// The right edge is compounded inside the bottom edge, so both lines are painted.
    			Border verticalBorder = BorderFactory.createMatteBorder(0, 0, 0, 1, verticalLineColor); 
    			border = BorderFactory.createCompoundBorder(border, verticalBorder);
    		}
    		jc.setBorder(border);
    		
	    }
    }

	
	private class TypeTableCellRenderer extends ITKOJTable.DefaultTableCellRenderer {
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			// The label comes from the shared default renderer, so text and enabled state are set
			// on every call.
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
			// For elements, isEnabled(1) is true only when derived types exist to switch to, so a
			// fixed type is greyed out.
			label.setEnabled(enabled);

			return label;
		}
	}


	protected void buildPopupMenu(TextTreeTableNode node, JPopupMenu popup, MouseEvent e) {
		
		// isEnabled(0) is true for text rows, so the remove item is offered for every text row,
		// and move items when possible.
		boolean enabled = node.isEnabled(0);
		if (enabled) {
			popup.add(new JMenuItem(new RemoveNodeAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.32"), node)));

			addMoveUpMoveDownMenuItems(node, popup, e);
		}
		
	}
	
	protected void addMoveUpMoveDownMenuItems(XMLTreeTableNode node, JPopupMenu popup, MouseEvent e) {
		// Both checks use the node's position among its parent's children, not the table row.
		boolean canMoveUp = canMoveUp(node);
		boolean canMoveDown = canMoveDown(node);
		
		if (canMoveUp || canMoveDown) {
			// The clicked row goes to MoveNodeAction, which uses it to select again after the
			// move.
			int row = xmlTreeTable.rowAtPoint(e.getPoint());
			
			popup.addSeparator();
			if (canMoveUp) {
			    popup.add(new JMenuItem(new MoveNodeAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.33"), node, true, row)));
			}
			if (canMoveDown) {
			    popup.add(new JMenuItem(new MoveNodeAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.34"), node, false, row)));
			}
		}
	}
	
    
    private static boolean canMoveUp(XMLTreeTableNode node) {
        // Only children of an element can move, so children of the document node never move. With
        // children [attr a, attr b, elem x, text t], the last attribute index is 1: a at 0 cannot
        // move up, x at 2 cannot (2 > 2 is false), and t at 3 can.
        boolean canMoveUp = false;
        if (node.getParent() instanceof ElementTreeTableNode) {
            ElementTreeTableNode parentNode = (ElementTreeTableNode)node.getParent();
            int index = parentNode.getIndex(node);
            
            if (node instanceof AttributeTreeTableNode) {
                canMoveUp = index > 0;
            } else {
                canMoveUp = index > (lastAttributeNodeIndex(parentNode) + 1);
            }
        }
        return canMoveUp;
    }

    private static boolean canMoveDown(XMLTreeTableNode node) {
        // With the same children [a, b, x, t], a can move down (0 < 1) but b cannot; x can (2 < 3)
        // but t, the last child, cannot. Non-attributes stay after the attribute block because
        // neither check lets them cross it.
        boolean canMoveDown = false;
        if (node.getParent() instanceof ElementTreeTableNode) {
            ElementTreeTableNode parentNode = (ElementTreeTableNode)node.getParent();
            int index = parentNode.getIndex(node);
            
            if (node instanceof AttributeTreeTableNode) {
                // attributes only move within the leading block of attributes
                canMoveDown = index < lastAttributeNodeIndex(parentNode);
            } else {
                canMoveDown = index < (parentNode.getChildCount() - 1);
            }
        }
        return canMoveDown;
    }

    private static int lastAttributeNodeIndex(ElementTreeTableNode parentNode) {
        // Counts only the leading run of attributes and returns -1 when the first child is not an
        // attribute. ElementTreeTableNode.add keeps attributes at the front, so this run is the
        // whole attribute block.
        int lastAttributeNodeIndex = -1;
        for (int i = 0; i < parentNode.getChildCount(); i++) {
            if (parentNode.getChildAt(i) instanceof AttributeTreeTableNode) {
                lastAttributeNodeIndex = i;
            } else {
                break;
            }
        }
        return lastAttributeNodeIndex;
    }
    
    private static int firstElementNodeIndex(ElementTreeTableNode parentNode) {
        // Scans from the end and returns the index where the trailing run of element children
        // begins, or -1 when the last child is not an element. [attr, text, elem, elem] gives 2.
        int firstElementNodeIndex = -1;
        for (int i = parentNode.getChildCount() - 1; i >= 0; i--) {
            if (parentNode.getChildAt(i) instanceof ElementTreeTableNode) {
                firstElementNodeIndex = i;
            } else {
                break;
            }
        }
        return firstElementNodeIndex;
    }
    

   /**
     * Code common to both value and type column combo boxes
     */
    static void initComboBox(JComboBox comboBox, TestExec testExec, Object value) {
    	
        // The cast assumes the default model that new JComboBox() installs.
        DefaultComboBoxModel dcbModel = (DefaultComboBoxModel)comboBox.getModel();

        // Each entry gets a tooltip showing its resolved state value when it holds a state
        // reference.
        comboBox.setRenderer(new TooltipComboBoxRenderer(testExec));
        comboBox.setBorder(new LineBorder(Color.black));
        // Editable, so free text can be typed as well as picked from the list.
        comboBox.setEditable(true);
        
        // if the value isnt in the current list and not null and not blank, add
        if ((value != null) && 
            (!StrUtil.isEmpty(value.toString().trim())) && 
            (dcbModel.getIndexOf(value) == -1)) {
            
            // The current value goes first, unless it is null, blank after trimming, or already
            // listed; a value of three spaces, for example, is not added.
            comboBox.addItem(value);
        }
        
        // get the list of props
        Map<String, Object> props = testExec.getAllState();
        // Every state key is offered as a '{{key}}' reference in sorted order, so keys b and a
        // give {{a}} then {{b}}. An entry equal to one already listed is not added again.
        List<String> propertyNames = new ArrayList<String>(props.keySet());
        Collections.sort(propertyNames);
        for (String propertyName : propertyNames) {
        	String stateReference = "{{" + propertyName + "}}";
        	// add as an option anything that isn't already there
            if (dcbModel.getIndexOf(stateReference) == -1) {
                comboBox.addItem(stateReference);
            }
        }

        // Selecting the value last puts it in the editable field even when it was null or blank
        // and so was not added as an item.
        comboBox.setSelectedItem(value);
    }

  
    private static boolean isMacOS() {
    	// The substring sought in the os.name system property is read from the module resources.
    	return System.getProperty("os.name").contains(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.35"));
    }

    /**
     * Values of the nillable column: YES for a nillable declaration, NO for a non-nillable one,
     * NO_AND_NIL for a non-nillable declaration whose element still carries xsi:nil='true'. The
     * renderer shows icons for NO and NO_AND_NIL only.
     */
    private enum Nillable {
        NO,
        NO_AND_NIL,
        YES
    }

	// TreeTableModel

    public class XMLTreeTableModel extends DefaultTreeTableModel {
        /**
         * One resource-based name per column, in the order of the index constants below.
         */
        private final String[] columnNames = {
            ModuleXML.resources.get("autogen.xml.editor.XMLEditor.XMLTreeTableModel.str.0", new String[0]),
            ModuleXML.resources.get("autogen.xml.editor.XMLEditor.XMLTreeTableModel.str.1", new String[0]),
            ModuleXML.resources.get("autogen.xml.editor.XMLEditor.XMLTreeTableModel.str.2", new String[0]),
            ModuleXML.resources.get("autogen.xml.editor.XMLEditor.XMLTreeTableModel.str.3", new String[0]),
            ModuleXML.resources.get("autogen.xml.editor.XMLEditor.XMLTreeTableModel.str.4", new String[0]),
            ModuleXML.resources.get("autogen.xml.editor.XMLEditor.XMLTreeTableModel.str.5", new String[0])
        };
        /**
         * Model column indices that node getValueAt, isCellEditable and the renderers switch on;
         * the plain literals 0 to 5 used elsewhere in this class mean the same columns.
         */
        public static final int NODE_COLUMN = 0;
        public static final int TYPE_COLUMN = 1;
        public static final int OCCURS_COLUMN = 2;
        public static final int NIL_COLUMN = 3;
        public static final int NILLABLE_COLUMN = 4;
        public static final int VALUE_COLUMN = 5;

        public XMLTreeTableModel() {
            // The model starts with a document node holding no Document, so the root is never null
            // and getDocument returns null.
            super(new DocumentTreeTableNode(null));
        }

        public Class getColumnClass(int columnIndex) {
            Class cls;
            switch (columnIndex) {
                case NODE_COLUMN:
                    cls = TreeTableModel.class;//NODE_COLUMN column uses a tree cell renderer
                    break;
              // Nil reports Boolean and Nillable its enum; every column without a case, including
              // Type and Value, reports String.
              case NIL_COLUMN:
                    cls = Boolean.class;
                    break;
                case NILLABLE_COLUMN:
                    cls = Nillable.class;
                    break;
                default:
                    cls = String.class;// All other columns use a text cell renderer
            }
            return cls;
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public String getColumnName(int i) {
            return columnNames[i];
        }

        /**
         * Each node answers for itself, so the same column means different things on element,
         * attribute and text rows.
         */
        public Object getValueAt(Object treeNode, int columnIndex) {
            return ((XMLTreeTableNode)treeNode).getValueAt(columnIndex);
        }

        public boolean isCellEditable(Object treeNode, int columnIndex) {
            XMLTreeTableNode xmlSchemaTreeNode = (XMLTreeTableNode)treeNode;
            return xmlSchemaTreeNode.isCellEditable(columnIndex);
        }

        public void setValueAt(Object value, Object treeNode, int columnIndex) {
            // An equal value is dropped before it reaches the node, so committing an unchanged
            // cell fires no event and leaves validation alone.
            Object oldValue = getValueAt(treeNode, columnIndex);
            boolean valueChanged = false;

            if (value == null && oldValue != null) {
                valueChanged = true;
            }

            if (value != null && oldValue == null) {
                valueChanged = true;
            }

            if (value != null && oldValue != null) {
                if (!value.equals(oldValue)) {
                    valueChanged = true;
                }
            }

            // A real change updates the node through the inherited setValueAt, fires nodeChanged,
            // then a structure change from the root, because one edit can add or remove rows
            // elsewhere; checking Nil, for example, removes children. Rows are expanded again
            // last.
            if (valueChanged) {
                super.setValueAt(value, treeNode, columnIndex);
                nodeChanged((XMLTreeTableNode)treeNode);
                nodeStructureChanged((TreeNode)getRoot());
                XMLEditor.this.expandAllRows();
            }
        }

        public List<QName[]> getBase64BinaryPaths() {
            // Paths are collected in the order the walk finds them, children before the parents
            // that contain them.
            ArrayList<QName[]> paths = new ArrayList<QName[]>();
            walk(getRoot(), paths);
            return paths;
        }

        private boolean walk(Object o, List<QName[]> paths) {
            // Returns true when o has no element children. A child element is tested only when its
            // own walk returned true, so only leaf elements are reported. For
            // <a><b/><c><d/></c></a>, b and d are tested; a and c are not.
            boolean shouldCheckElement = true;

            // Children are read through the model, so hidden text and xmlns rows are not visited.
            int cc = getChildCount(o);
            for (int i = 0; i < cc; i++) {
                Object child = getChild(o, i);
                if (child instanceof ElementTreeTableNode) {
                    shouldCheckElement = false;

                    if (walk(child, paths)) {
                        ElementTreeTableNode elementTreeTableNode = (ElementTreeTableNode)child;
                        XmlSchemaType xmlSchemaType = elementTreeTableNode.getXmlSchemaType();
                        if (isBase64Binary(xmlSchemaType)) {
                            paths.add(getQNamePath(elementTreeTableNode));
                        }
                    }
                }
            }

            return shouldCheckElement;
        }

        private boolean isBase64Binary(XmlSchemaType xmlSchemaType) {
            // A null type is never binary.
            if (xmlSchemaType == null) {
                return false;
            }

            // A simple type in the XML Schema namespace matches only by the local name
            // base64Binary. Any other simple type follows its restriction base, either an inline
            // base type or one looked up by name, so a type restricting xs:base64Binary returns
            // true after one recursive step.
            if (xmlSchemaType instanceof XmlSchemaSimpleType) {
                XmlSchemaSimpleType xmlSchemaSimpleType = (XmlSchemaSimpleType)xmlSchemaType;

                QName simpleTypeQName = xmlSchemaSimpleType.getQName();
                String ns = (simpleTypeQName != null) ? simpleTypeQName.getNamespaceURI() : null;
                if ("http://www.w3.org/2001/XMLSchema".equals(ns)) {
                    String localPart = xmlSchemaSimpleType.getQName().getLocalPart();
                    if ("base64Binary".equals(localPart)) {
                        return true;
                    }
                } else {
                    // Simple types with no restriction, such as lists and unions, fall through to
                    // false.
                    XmlSchemaSimpleTypeContent schemaSimpleTypeContent = ((XmlSchemaSimpleType)xmlSchemaType).getContent();
                    if (schemaSimpleTypeContent instanceof XmlSchemaSimpleTypeRestriction) {
                        XmlSchemaSimpleTypeRestriction xmlSchemaSimpleTypeRestriction = (XmlSchemaSimpleTypeRestriction)schemaSimpleTypeContent;
                        XmlSchemaSimpleType baseType = xmlSchemaSimpleTypeRestriction.getBaseType();
                        if (baseType != null) {
                            return isBase64Binary(baseType);
                        } else {
                            QName baseTypeName = xmlSchemaSimpleTypeRestriction.getBaseTypeName();
                            if (baseTypeName != null) {
                                return isBase64Binary(SchemaUtils.getSchemaType(xmlSchemaList, baseTypeName));
                            }
                        }
                    }
                }
            } else if (xmlSchemaType instanceof XmlSchemaComplexType) {
                // A complex type qualifies only with simple content, no particle and no mixed
                // content. Its extension or restriction base is then resolved and tested, so an
                // element with attributes over base64Binary text counts too.
                XmlSchemaComplexType xmlSchemaComplexType = (XmlSchemaComplexType)xmlSchemaType;
                if (null == xmlSchemaComplexType.getParticle() &&
                     null != xmlSchemaComplexType.getContentModel() &&
                     !xmlSchemaComplexType.isMixed() && 
                     xmlSchemaComplexType.getContentModel() instanceof XmlSchemaSimpleContent) 
                {
                    // Any other kind of content falls through to false.
                    XmlSchemaContent schemaContent = xmlSchemaComplexType.getContentModel().getContent();
                    if (schemaContent instanceof XmlSchemaSimpleContentExtension) {
                        return isBase64Binary(SchemaUtils.getSchemaType(xmlSchemaList, ((XmlSchemaSimpleContentExtension)schemaContent).getBaseTypeName()));
                    } else if (schemaContent instanceof XmlSchemaSimpleContentRestriction) {
                        return isBase64Binary(SchemaUtils.getSchemaType(xmlSchemaList, ((XmlSchemaSimpleContentRestriction)schemaContent).getBaseTypeName()));
                    }
                }
            }

            return false;
        }

        private QName[] getQNamePath(XMLTreeTableNode node) {
            // Collects the namespace and local name of every element from the top down to node,
            // leaving out a SOAP 1.1 or 1.2 Envelope. Envelope, Body, upload, data gives {Body,
            // upload, data}.
            List<QName> qNames = new ArrayList<QName>();

            TreeNode[] path = node.getPath();
            for (TreeNode treeNode : path) {
                if (treeNode instanceof ElementTreeTableNode) {
                    ElementTreeTableNode elementTreeTableNode = (ElementTreeTableNode)treeNode;
                    Node domNode = elementTreeTableNode.getDOMNode();

                    String ns = domNode.getNamespaceURI();
                    String local = domNode.getLocalName();

                    // Only an Envelope in one of the two SOAP envelope namespaces is skipped;
                    // another element named Envelope stays in the path.
                    if ("Envelope".equals(local)) {
                        if ("http://schemas.xmlsoap.org/soap/envelope/".equals(ns) ||
                            "http://www.w3.org/2003/05/soap-envelope".equals(ns)) {
                            continue;
                        }
                    }

                    qNames.add(new QName(ns, local));
                }
            }

            return qNames.toArray(new QName[qNames.size()]);
        }
    }

	// TreeTableNodes
    
    public abstract class XMLTreeTableNode extends TreeTableNode {
        /**
         * Key under which each bound DOM node stores its tree node. validationResultsNodeSelected
         * and updateInvalidNodes read the same literal to turn XPath results into rows.
         */
        @NonNls
        public static final String domUserDataKey = "XMLTreeTableNode";
        /**
         * DOM node this row stands for. Change it only through setDOMNode, which keeps the
         * user-data link and the XPath cache in step.
         */
        private Node domNode;
        /**
         * Set false by updateInvalidNodes for nodes that failed validation; NodeTreeCellRenderer
         * then shows the error icon for elements.
         */
        private boolean valid = true;
        /**
         * Cached XPath used by equals and hashCode. It is cleared when the DOM node is replaced
         * and whenever a column value is set.
         */
        private String xPath;

        public XMLTreeTableNode() {
            // The node starts with an empty list of column values; subclasses answer getValueAt
            // from the DOM instead.
            super(Collections.emptyList());
        }

        public Node getDOMNode() {
            return domNode;
        }

        public void setDOMNode(Node domNode) {
            // Keeps the DOM-to-tree link one to one: the old node's user data is cleared before
            // switching, the new node gets a reference to this tree node, and the cached XPath is
            // dropped. Setting the same node again changes nothing.
            boolean domNodeChanged = false;

            if (domNode != this.domNode) {
                domNodeChanged = true;

                if (this.domNode != null) {
                    removeDOMUserData();
                }
            }

            // The field is assigned even when unchanged; only a change touches user data and the
            // cache.
            this.domNode = domNode;
            if (domNodeChanged) {
                if (this.domNode != null) {
                    setDOMUserData();
                }

                setXPath(null);
            }
        }

        public DocumentTreeTableNode getDocumentTreeTableNode() {
            // Null while the node is not under a DocumentTreeTableNode, for example before it is
            // added.
            return (getRoot() instanceof DocumentTreeTableNode) ? (DocumentTreeTableNode)getRoot() : null;
        }

        public boolean isCellEditable(int columnIndex) {
            return false;
        }

        /**
         * This base version ignores updateDOM and only adds the tree child; DocumentTreeTableNode
         * and ElementTreeTableNode override it to write the DOM too.
         */
        public void add(MutableTreeNode newChild, boolean updateDOM) {
            super.add(newChild);
        }

        /**
         * Fires nodesWereInserted for the new index, so callers do not have to.
         */
        public void insert(MutableTreeNode newChild, int childIndex) {
            super.insert(newChild, childIndex);

            int[] childIndices = new int[1];
            childIndices[0] = childIndex;
            xmlTreeTableModel.nodesWereInserted(this, childIndices);
        }

        /**
         * This base version ignores updateDOM and expands rows after inserting;
         * ElementTreeTableNode overrides it to place the DOM node as well.
         */
        public void insert(MutableTreeNode newChild, int childIndex, boolean updateDOM) {
            insert(newChild, childIndex);
            XMLEditor.this.expandAllRows();
        }

        /**
         * The child is read before removal so the removed-event can carry it; rows are expanded
         * before the event is fired.
         */
        public void remove(int childIndex) {
            MutableTreeNode child = (MutableTreeNode)getChildAt(childIndex);

            super.remove(childIndex);
            XMLEditor.this.expandAllRows();

            int[] childIndices = new int[1];
            childIndices[0] = childIndex;
            Object[] removedChildren = new Object[1];
            removedChildren[0] = child;
            xmlTreeTableModel.nodesWereRemoved(this, childIndices, removedChildren);
        }

        /**
         * After the tree child is removed, its DOM node's user-data reference to this tree node is
         * cleared.
         */
        public void remove(MutableTreeNode aChild) {
            super.remove(aChild);

            XMLTreeTableNode treeTableNode = (XMLTreeTableNode)aChild;
            treeTableNode.removeDOMUserData();
        }

        public boolean isValid() {
            return valid;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }

        /**
         * Shows column 0, the node name; DocumentTreeTableNode overrides it to return null.
         */
        public String toString() {
            return getValueAt(0).toString();
        }

        /**
         * Stored without a data handler, so the reference is not carried over to clones or imports
         * of the DOM node.
         */
        private void setDOMUserData() {
            getDOMNode().setUserData(domUserDataKey, this, null);
        }

        private void removeDOMUserData() {
            getDOMNode().setUserData(domUserDataKey, null, null);
        }

        protected String addNamespaceToDocumentElement(String namespaceURI) {
            // Declares namespaceURI on the document's root element under a new nsN prefix and
            // returns that prefix. A null or empty URI declares nothing and returns ''. Callers
            // look for an existing prefix before calling this.
            String namespacePrefix = "";

            if (!StrUtil.isEmpty(namespaceURI)) {
                ElementTreeTableNode documentElementTreeTableNode = getDocumentTreeTableNode().getDocumentElementTreeTableNode();

                namespacePrefix = documentElementTreeTableNode.createUniqueNamespacePrefix();
                documentElementTreeTableNode.addAttributeNode(getQualifiedName("xmlns", namespacePrefix), namespaceURI);
            }

            return namespacePrefix;
        }

        String getDisplayValueAt(int columnIndex) {
            return null;
        }

        public boolean isEnabled(int columnIndex) {
            return true;
        }

        /**
         * Avoids the inherited lookup while no column values are stored.
         */
        public Object getValueAt(int columnIndex) {
            return (columnValues == null || columnValues.isEmpty()) ? null : super.getValueAt(columnIndex);
        }

        /**
         * The base version only drops the cached XPath, since a rename or value change can alter
         * it. Subclasses call it first, then apply the value.
         */
        public void setValueAt(Object value, int columnIndex) {
          setXPath(null);
        }

        public boolean equals(Object o) {
            // Two bound nodes are equal when their DOM nodes have the same computed XPath, so a
            // rebuilt row for the same DOM position equals the old one. Two unbound nodes are
            // equal when they are of the same class. A bound and an unbound node never match.
            if (this == o) {
                return true;
            }

            if (!(o instanceof XMLTreeTableNode)) {
                return false;
            }

            XMLTreeTableNode that = (XMLTreeTableNode)o;

            Node node = getDOMNode();
            Node thatNode = that.getDOMNode();
            if (node == null && thatNode != null) {
              return false;
            }

            if (node != null && thatNode == null) {
              return false;
            }

            if (node != null) {
                return getXPath().equals(that.getXPath());
            }

            return getClass() == that.getClass();
        }

        public int hashCode() {
            // Matches equals: bound nodes hash their XPath, unbound ones hash to 0.
            return (getDOMNode() != null) ? getXPath().hashCode() : 0;
        }

        protected String getTypeName(XmlSchemaType xmlSchemaType) {
            return SchemaUtils.getSchemaTypeName(xmlSchemaType);
        }

        private String getXPath() {
            // Computed by XPathUtils on first use and cached until setXPath(null).
            if (xPath == null) {
                xPath = XPathUtils.computeXPath(getDOMNode(), false, true);
            }

            return xPath;
        }

        private void setXPath(String xPath) {
            this.xPath = xPath;
        }
    }

    public class DocumentTreeTableNode extends XMLTreeTableNode {
        /**
         * Per DOM, false lets the implementation skip some error checks on later operations on
         * this Document.
         */
        public DocumentTreeTableNode(Document document) {//Document may be null
            super();
            setDOMDocument(document);
            // A null document is allowed; the root then marks an empty editor.
            if (document != null) document.setStrictErrorChecking(false);
            setAllowsChildren(true);
        }

        public Document getDOMDocument() {
            return (Document)getDOMNode();
        }

        public void setDOMDocument(Document document) {
            setDOMNode(document);
        }

        /**
         * The document element row is the first child when that child is an element.
         */
        public ElementTreeTableNode getDocumentElementTreeTableNode() {
            // Returns null if the model does not contain a DOM Document or if the
            // the Document node does not have an associated DOM Element node.
            return ((getChildCount() > 0) && (getChildAt(0) instanceof ElementTreeTableNode)) ? (ElementTreeTableNode)getChildAt(0) :
                                                                                                null;
        }

        /**
         * With updateDOM true, newChild must be an ElementTreeTableNode. Its DOM element is
         * appended to the Document unless it already is the Document's first child.
         */
        public void add(MutableTreeNode newChild, boolean updateDOM) {
            super.add(newChild);

            // With updateDOM false, as in setDocument, the DOM node is assumed to be in place
            // already.
            if (updateDOM) {
                Document document = (Document)getDOMNode();
                ElementTreeTableNode elementNode = (ElementTreeTableNode)newChild;
                if (document.getFirstChild() != elementNode.getDOMElement()) {
                  document.appendChild(elementNode.getDOMNode());
                }
            }
        }

        /**
         * Removes both the row and its DOM node, so a removed top-level element disappears from
         * getXML output.
         */
        public void remove(MutableTreeNode aChild) {
          super.remove(aChild);
          Document document = (Document)getDOMNode();
          XMLTreeTableNode xmlTreeTableNode = (XMLTreeTableNode)aChild;
          document.removeChild(xmlTreeTableNode.getDOMNode());
        }

        @edu.umd.cs.findbugs.annotations.SuppressWarnings(value="NP",justification="It's OK to return null here.")
        public String toString() {
            // Returns null for the root, which initTreeTable hides.
            return null;
        }
    }

    public class ElementTreeTableNode extends XMLTreeTableNode {
        /**
         * Tag of the placeholder element made for new rows; a schema declaration or a name edit
         * renames it.
         */
        @NonNls
        private static final String NEW_ELEMENT = "newElement";
        @NonNls
        private static final String DEFAULT_NAMESPACE_PREFIX_PREFIX = "ns";
        @NonNls
        private static final String TRUE = "true";
        @NonNls
        private static final String XSI = "xsi";
        /**
         * Declaration matched to this element's QName path by updateSchemaElement, or set directly
         * when built from a schema; null when nothing matched.
         */
        private XmlSchemaElement xmlSchemaElement;
        /**
         * Explicit type override, from the Type column or a WSDL source. While it is null,
         * getXmlSchemaType derives the type.
         */
        private XmlSchemaType xmlSchemaType;

        /**
         * With a document, a new unqualified placeholder element is created. With null the node
         * wraps nothing until setDOMElement is called.
         */
        public ElementTreeTableNode(Document document) {//Document may be null
            super();
            if (document != null) {
                setDOMElement(document.createElementNS(null, NEW_ELEMENT));
            }
            setAllowsChildren(true);
        }

        public Element getDOMElement() {
            return (Element)getDOMNode();
        }

        public void setDOMElement(Element domElement) {
            setDOMNode(domElement);
        }

        public XmlSchemaElement getXmlSchemaElement() {
            return xmlSchemaElement;
        }

        public void setXmlSchemaElement(XmlSchemaElement xmlSchemaElement) {
            // Besides storing the declaration, renames the DOM element so its qualified name fits
            // the declaration's namespace.
            this.xmlSchemaElement = xmlSchemaElement;

            if (xmlSchemaElement != null) {
                QName qName = SchemaUtils.getQName(xmlSchemaElement);

                String namespacePrefix = "";

                // An unqualified declaration under an in-scope default namespace gets xmlns='' to
                // undo it. A qualified one reuses a prefix found from this element or declares a
                // new nsN on the document element; with its namespace bound as ns1 at the root,
                // the element becomes 'ns1:local'.
                if (StrUtil.isEmpty(qName.getNamespaceURI())) {
                    if (!StrUtil.isEmpty(lookupDefaultNamespace())) {
                        addAttributeNode(getQualifiedName(null, "xmlns"), "");
                    }
                } else {
                    namespacePrefix = lookupNamespacePrefix(qName.getNamespaceURI(), true);

                    if (namespacePrefix == null) {
                        namespacePrefix = addNamespaceToDocumentElement(qName.getNamespaceURI());
                    }
                }

                // An empty prefix yields the bare local name.
                renameDOMNode(getQualifiedName(namespacePrefix, qName.getLocalPart()));
            }
        }

        private String lookupNamespacePrefix(String namespaceURI, boolean useDefaultPrefixes) {
            return DOMUtils.lookupNamespacePrefix(getDOMElement(), namespaceURI, useDefaultPrefixes);
        }

        private String lookupDefaultNamespace() {
            return DOMUtils.lookupDefaultNamespaceURI(getDOMElement());
        }

        public XmlSchemaElement getReferencedElement() {
            return SchemaUtils.getReferencedElement(getXMLSchemas(), getXmlSchemaElement());
        }

        public XmlSchemaType getXmlSchemaType() {
            // Resolution order: explicit override, then an xsi:type attribute on the element, then
            // the type of the referenced element for a ref, else the declaration's own type. An
            // element declared as Animal but carrying xsi:type='ns1:Dog' reports Dog.
            if (xmlSchemaType != null) {
                return xmlSchemaType;
            } else {
              // Only the DOM's xsi:type is read here; the override field is left unchanged.
              XmlSchemaType xmlSchemaType = getTypeFromTypeAttribute();
              if (xmlSchemaType != null) return xmlSchemaType;

              // With neither a referenced nor a declared element, null is passed to
              // SchemaUtils.getSchemaType.
              XmlSchemaElement xmlSchemaElement = null;
              if (getReferencedElement() != null) {
                xmlSchemaElement = getReferencedElement();
              } else if (getXmlSchemaElement() != null) {
                xmlSchemaElement = getXmlSchemaElement();
              }

              return SchemaUtils.getSchemaType(getXMLSchemas(), xmlSchemaElement);
          }
        }

        public void setXmlSchemaType(XmlSchemaType xmlSchemaType) {
            this.xmlSchemaType = xmlSchemaType;
        }

        public Object getValueAt(int columnIndex) {
            // Each column reads the DOM or the schema data on every call; nothing is cached here.
            switch (columnIndex) {
                case XMLTreeTableModel.NODE_COLUMN:
                    return getDOMElement().getTagName();

                case XMLTreeTableModel.TYPE_COLUMN: {
                  XmlSchemaType xmlSchemaType = getXmlSchemaType();
                  return (xmlSchemaType != null) ? getTypeName(xmlSchemaType) : null;
              }
              case XMLTreeTableModel.OCCURS_COLUMN: {
                String minOccurs;
                String maxOccurs;

                // Occurs shows minOccurs..maxOccurs, with Long.MAX_VALUE (unbounded) shown as the
                // infinity sign, for example '1..1'. Without a declaration the cell is empty.
                if (xmlSchemaElement != null) {
                    minOccurs = String.valueOf(xmlSchemaElement.getMinOccurs());
                    // The infinity sign is written as a character literal here; the class constant
                    // of the same value is not used.
                    maxOccurs = (xmlSchemaElement.getMaxOccurs() == Long.MAX_VALUE) ? String.valueOf('\u221e') :
                                String.valueOf(xmlSchemaElement.getMaxOccurs());

                    return new StringBuilder("").append(minOccurs).append("..").append(maxOccurs).
                        append("").toString();
                }

                return "";
            }
            case XMLTreeTableModel.NIL_COLUMN:
                return isNil();
            // A nillable declaration gives YES even while the element is nil; no declaration gives
            // null, so no icon is drawn.
            case XMLTreeTableModel.NILLABLE_COLUMN: {
                if (xmlSchemaElement != null) {
                    if (xmlSchemaElement.isNillable()) {
                        return Nillable.YES;
                    } else {
                        if (isNil()) {
                            return Nillable.NO_AND_NIL;
                        }

                        return Nillable.NO;
                    }
                }

                return null;
            }
            case XMLTreeTableModel.VALUE_COLUMN:
                return getText();

            // An unknown column index throws, so callers must stay within 0 to 5.
            default:
                throw new RuntimeException(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.ElementTreeTableNode.str.4", new Object[]{Integer.valueOf(columnIndex)}));
            }
        }

        String getDisplayValueAt(int columnIndex) {
            // Only name, type and value have display text; the other columns render from
            // getValueAt.
            switch (columnIndex) {
                case XMLTreeTableModel.NODE_COLUMN:
                    return getDOMElement().getTagName();

                case XMLTreeTableModel.TYPE_COLUMN:
                    return (String)getValueAt(XMLTreeTableModel.TYPE_COLUMN);

                case XMLTreeTableModel.VALUE_COLUMN:
                    return getText();

                default:
                    return null;
            }
        }

        public boolean isCellEditable(int columnIndex) {
            // Name and Nil are editable for every element; Type only when the declared type has
            // derived types to choose from; Value only while not nil; Occurs and Nillable never.
            // isEnabled returns the same, so uneditable cells are greyed out.
            switch (columnIndex) {
                case XMLTreeTableModel.NODE_COLUMN:
                    return true;

                case XMLTreeTableModel.TYPE_COLUMN: {
                  XmlSchemaType xmlSchemaType = getXmlSchemaType();
                  if (xmlSchemaType != null) {
                    XmlSchemaElement xmlSchemaElement = getXmlSchemaElement();
                    if (xmlSchemaElement != null) {
                      // Candidates come from the declared type, not the current one, which may
                      // come from xsi:type, so switching back to the base type stays possible.
                      XmlSchemaType baseSchemaType = SchemaUtils.getSchemaType(getXMLSchemas(), xmlSchemaElement);
                      return !SchemaUtils.getDerivedSchemaTypes(getXMLSchemas(), baseSchemaType).isEmpty();
                    }
                  } 

                  return false;
              }
            case XMLTreeTableModel.NIL_COLUMN:
                return true;
            case XMLTreeTableModel.VALUE_COLUMN:
                return !isNil();
            default:
                return false;
          }
        }

        @Override
        public void setValueAt(Object value, int columnIndex) {
            // The base call runs first to drop the cached XPath; then the column decides what
            // changes in the DOM.
            super.setValueAt(value, columnIndex);
            switch (columnIndex) {
                case 0: // Name
                    // Names that are not strings, or are empty, are ignored.
                    if (!(value instanceof String)) {
                        return;
                    }
                    String stringValue = (String) value;
                    if (StrUtil.isEmpty(stringValue)) {
                        return;
                    }
                    // A rename rematches this subtree's declarations, since matching uses the
                    // QName path.
                    renameDOMNode(stringValue);
                    // update schema element for this and all descendant elements
                    updateSchemaElement();
                    break;
                case 1: // Type
                    // Only a different XmlSchemaType instance counts as a change; the comparison
                    // is by identity.
                    XmlSchemaType currentType = getXmlSchemaType();
                    boolean typeChanged = false;
                    if (value instanceof XmlSchemaType) {
                        XmlSchemaType newType = (XmlSchemaType) value;
                        // Non-type values, including null, leave the type as it is.
                        if (newType != currentType) {
                            setXmlSchemaType((XmlSchemaType) value);
                            typeChanged = true;
                        }
                    }
                    // A type change removes every child and attribute row, including xsi:type in
                    // the DOM. The element is then marked nil, and xsi:type is written when the
                    // new type differs from the declared one.
                    if (typeChanged) {
                        // remove nodes of previous schema type
                        removeNodes(true);
                        // add nodes for new schema type
                        addNilAttribute();
                        addTypeAttribute();
                    }
                    break;
                case 3: // Nil
                    // Nil needs a Boolean, and setting the current state again does nothing.
                    if (!(value instanceof Boolean)) {
                        return;
                    }
                    boolean nil = ((Boolean) value).booleanValue();
                    if (nil == isNil()) {
                        return;
                    }
                    // Setting nil removes text and child elements but keeps other attributes, then
                    // adds xsi:nil='true'. Clearing it removes the same children plus xsi:nil,
                    // then rebuilds children from the schema through createChildNodes.
                    if (nil) {
                        // remove non-attribute nodes
                        removeNodes(false);
                        // add nil attribute
                        addNilAttribute();
                    } else {
                        // remove non-attribute nodes
                        removeNodes(false);
                        // create child nodes
                        createChildNodes();
                    }
                    break;
                case 5: // Text
                    // A value that is not a String, including null, removes the element's text.
                    stringValue = null;
                    if (value instanceof String) {
                        stringValue = (String) value;
                    }
                    setText(stringValue);
                    break;
                default:
                    break;
            }
        }

        private void removeNodes(boolean removeAllAttributeNodes) {
            // Asking for the xsi prefix with true may declare the instance namespace on the
            // document element as a side effect.
            String xmlSchemaInstanceNamespacePrefix = getXmlSchemaInstanceNamespacePrefix(true);
            // Children are walked from the end so indices stay valid while removing. With true
            // every row goes; with false attribute rows stay, except xsi:nil.
            for (int i = getChildCount() - 1; i >= 0; i--) {
                XMLTreeTableNode childNode = (XMLTreeTableNode) getChildAt(i);
                if (childNode instanceof AttributeTreeTableNode) {
                    if (removeAllAttributeNodes) {
                        remove(childNode);
                    } else {
                        AttributeTreeTableNode attributeTreeTableNode = (AttributeTreeTableNode) childNode;
                        Attr attr = attributeTreeTableNode.getDOMAttr();
                        if (xmlSchemaInstanceNamespacePrefix.equals(attr.getPrefix()) && "nil".equals(attr.getLocalName())) {
                            remove(childNode);
                        }
                    }
                } else {
                    remove(childNode);
                }
            }

            // remove any DOM child nodes that have no node in the tree
            NodeList childNodes = getDOMElement().getChildNodes();
            // DOM children are removed from the end because the NodeList is live and shrinks with
            // each removal.
            for (int i = childNodes.getLength() - 1; i >= 0; i--) {
                getDOMElement().removeChild(childNodes.item(i));
            }

            // xsi:nil never has a row, so it is removed from the DOM attributes directly, and
            // xsi:type as well when all attributes go.
            removeNilAttributeDOMNode();
            if (removeAllAttributeNodes) {
                removeTypeAttributeDOMNode();
            }
        }

        public void removeNilAttribute() {
            // Removes xsi:nil both as a row, when one exists, and from the DOM.
            // AddElementFromSchemaNodeAction calls this before adding a child to a nil parent.
            String xmlSchemaInstanceNamespacePrefix = getXmlSchemaInstanceNamespacePrefix(true);
            for (int i = getChildCount() - 1; i >= 0; i--) {
                XMLTreeTableNode childNode = (XMLTreeTableNode) getChildAt(i);
                if (childNode instanceof AttributeTreeTableNode) {
                    AttributeTreeTableNode attributeTreeTableNode = (AttributeTreeTableNode) childNode;
                    Attr attr = attributeTreeTableNode.getDOMAttr();
                    if (xmlSchemaInstanceNamespacePrefix.equals(attr.getPrefix()) && "nil".equals(attr.getLocalName())) {
                        remove(childNode);
                    }
                }
            }

            removeNilAttributeDOMNode();
        }

        private void removeNilAttributeDOMNode() {
            String xmlSchemaInstanceNamespacePrefix = getXmlSchemaInstanceNamespacePrefix(true);
            NamedNodeMap namedNodeMap = getDOMElement().getAttributes();
            // Attributes are scanned from the end because removing one shifts the live
            // NamedNodeMap.
            for (int i = namedNodeMap.getLength() - 1; i >= 0; i--) {
                Attr attr = (Attr) namedNodeMap.item(i);
                if (xmlSchemaInstanceNamespacePrefix.equals(attr.getPrefix()) && "nil".equals(attr.getLocalName())) {
                    getDOMElement().removeAttributeNode(attr);
                }
            }
        }

        private void removeTypeAttributeDOMNode() {
            // Same scan as for nil, matching local name type under the instance-namespace prefix.
            String xmlSchemaInstanceNamespacePrefix = getXmlSchemaInstanceNamespacePrefix(true);
            NamedNodeMap namedNodeMap = getDOMElement().getAttributes();
            for (int i = namedNodeMap.getLength() - 1; i >= 0; i--) {
                Attr attr = (Attr) namedNodeMap.item(i);
                if (xmlSchemaInstanceNamespacePrefix.equals(attr.getPrefix()) && "type".equals(attr.getLocalName())) {
                    getDOMElement().removeAttributeNode(attr);
                }
            }
        }

        public void addNilAttribute() {
            // Adds xsi:nil='true' through addAttributeNode, which writes the DOM. insert keeps nil
            // attributes out of the rows, so the state shows only in the Nil column.
            String xmlSchemaInstanceNamespacePrefix = getXmlSchemaInstanceNamespacePrefix(true);
            addAttributeNode(getQualifiedName(xmlSchemaInstanceNamespacePrefix, "nil"), "true");
        }

        public void addTypeAttribute() {
            // Add xsi:type attribute if the element schema type is different from
            // the element type
            XmlSchemaType elementType = SchemaUtils.getSchemaType(getXMLSchemas(), getXmlSchemaElement());
            XmlSchemaType xmlSchemaType = getXmlSchemaType();
            // Identity check: xsi:type is written, as prefix:local, only when the current type
            // object differs from the declared one. With Animal declared and Dog current in a
            // namespace bound as ns1, the result is xsi:type='ns1:Dog'.
            if (elementType != null && xmlSchemaType != null && elementType != xmlSchemaType) {
                String xmlSchemaInstanceNamespacePrefix = getXmlSchemaInstanceNamespacePrefix(true);
                QName qName = xmlSchemaType.getQName();
                addAttributeNode(getQualifiedName(xmlSchemaInstanceNamespacePrefix, "type"), getQualifiedName(getNamespacePrefix(qName.getNamespaceURI(), true), qName.getLocalPart()));
            }
        }

        private XmlSchemaType getTypeFromTypeAttribute() {
            // Return the schema type from the xsi:type attribute if it exists, null otherwise
            String xmlSchemaInstanceNamespacePrefix = getXmlSchemaInstanceNamespacePrefix(false);
            // Passing false above never declares the instance namespace; without a declaration in
            // scope no xsi:type can be recognised.
            if (xmlSchemaInstanceNamespacePrefix == null) {
                return null;
            }

            NamedNodeMap namedNodeMap = getDOMElement().getAttributes();
            for (int i = namedNodeMap.getLength() - 1; i >= 0; i--) {
                Attr attr = (Attr) namedNodeMap.item(i);
                if (xmlSchemaInstanceNamespacePrefix.equals(attr.getPrefix()) && "type".equals(attr.getLocalName())) {
                    // Parse out the namespace uri and name from the qualified name
                    String qualifiedName = attr.getValue();
                    // For the value 'ns1:Dog' the prefix is 'ns1' and the local part 'Dog'.
                    String prefix = getPrefix(qualifiedName);
                    String localPart = getLocalPart(qualifiedName);
                    // The prefix is resolved in the attribute's DOM scope; a null prefix asks for
                    // the default namespace.
                    String namespaceURI = attr.lookupNamespaceURI(prefix);
                    QName typeName = new QName(namespaceURI, localPart);
                    // With ns1 bound to urn:x, this looks up the type {urn:x}Dog.
                    return SchemaUtils.getSchemaType(getXMLSchemas(), typeName);
                }
            }
            return null;
        }

        private String getXmlSchemaInstanceNamespacePrefix(boolean createXMLNSAttribute) {
            // Return the namespace prefix for the 1st element towards the root of the tree
            // where the xmlns attribute exists which uses the XML schema instance namespace,
            // if necessary, adding the needed xmlns attribute
            return getNamespacePrefix("http://www.w3.org/2001/XMLSchema-instance", "xsi", createXMLNSAttribute);
        }

        private String getNamespacePrefix(String namespaceURI, boolean createXMLNSAttribute) {
            // No preferred prefix here, so a new declaration always gets an nsN name.
            return getNamespacePrefix(namespaceURI, null, createXMLNSAttribute);
        }

        private String getNamespacePrefix(String namespaceURI, String defaultNamespacePrefix, boolean createXMLNSAttribute) {
            // Return the namespace prefix for the 1st element towards the root of the tree
            // where the xmlns attribute is that uses the given namespaceURI,
            // if necessary, adding the needed xmlns attribute
            String namespacePrefix = null;
            // The final true is passed as given to DOMUtils.findNamespaceAttribute; a found
            // declaration's local name is used as the prefix.
            Attr namespaceAttribute = DOMUtils.findNamespaceAttribute(getDOMElement(), null, namespaceURI, true);
            if (namespaceAttribute == null) {
                // Namespace prefix not found in tree, create new one if requested
                if (createXMLNSAttribute) {
                    // New declarations go on the document element, not on this one, so they are in
                    // scope for the whole document. The nsN name comes from the root node's
                    // createUniqueNamespacePrefix.
                    ElementTreeTableNode documentElementNode = getDocumentTreeTableNode().getDocumentElementTreeTableNode();
                    // The preferred prefix is used only when no xmlns:<prefix> declaration is
                    // found from this element; 'xsi' already bound to another URI forces an nsN
                    // name.
                    if (defaultNamespacePrefix != null) {
                        Attr namespacePrefixAttribute = DOMUtils.findNamespaceAttribute(getDOMElement(), getQualifiedName("xmlns", defaultNamespacePrefix), null, true);
                        if (namespacePrefixAttribute == null) {
                            namespacePrefix = defaultNamespacePrefix;
                        }
                    }

                    if (namespacePrefix == null) {
                        namespacePrefix = documentElementNode.createUniqueNamespacePrefix();
                    }

                    documentElementNode.addAttributeNode(getQualifiedName("xmlns", namespacePrefix), namespaceURI);
                }
            } else {
                // A declaration's local name is its prefix: xmlns:xsi gives 'xsi'.
                namespacePrefix = namespaceAttribute.getLocalName();
            }

            return namespacePrefix;
        }

        private void createChildNodes() {
            // create nodes for the available attributes and child elements in the schema,
            // and for the WSDL operation or its parts below a SOAP body
            if (getXmlSchemaType() != null) {
                // The list is read once and passed to every schema lookup in this block.
                List<XmlSchema> xmlSchemaList = getXMLSchemas();
                List<XmlSchemaAttribute> xmlSchemaAttributeList = SchemaUtils.getAvailableAttributes(xmlSchemaList, getXmlSchemaType());
                for (XmlSchemaAttribute xmlSchemaAttribute : xmlSchemaAttributeList) {
                    createFromSchema(this, xmlSchemaAttribute);
                }
                List<XmlSchemaElement> childElements = SchemaUtils.getAvailableChildElements(xmlSchemaList, getXmlSchemaType(), false);
                if (!childElements.isEmpty()) {
                    for (XmlSchemaElement xmlSchemaElement : childElements) {
                        // Each child element is built without descendants and created as nil, so
                        // clearing Nil on one level shows the next level as nil placeholders
                        // instead of the full schema depth.
                        ElementTreeTableNode childNode = createFromSchema(this, xmlSchemaList, xmlSchemaElement, false);
                        // Setting column 3 to true removes the child's generated text and children
                        // and adds xsi:nil.
                        childNode.setValueAt(true, 3);
                    }
                }
            }
            // With an operation selected, a SOAP Body element gets the operation wrapper, created
            // nil. In RPC style an element directly under a Body gets one nil child per WSDL part.
            if (selectedOperation != null) {
                // DOMUtils.isSOAPBodyElement decides which branch applies.
                if (DOMUtils.isSOAPBodyElement(getDOMElement())) {
                    ElementTreeTableNode childNode = XMLEditor.this.createFromWSDLOperation(this, xmlSchemaList, selectedOperation.getOperation());
                    childNode.setValueAt(true, 3);
                } else if (!documentStyle && getParent() instanceof ElementTreeTableNode && DOMUtils.isSOAPBodyElement(((ElementTreeTableNode) getParent()).getDOMElement())) {
                    // Parts come from the operation on the side selected by the request flag.
                    List<Part> partList = WSDLUtils.getPartsForOperation(selectedOperation.getOperation(), request);
                    for (Part part : partList) {
                        ElementTreeTableNode childNode = XMLEditor.this.createFromWSDLPart(this, xmlSchemaList, part);
                        childNode.setValueAt(true, 3);
                    }
                }
            }
        }

        private String createUniqueNamespacePrefix() {
            // Find a namespace prefix that is not in use
            Set<String> namespacePrefixSet = new HashSet<String>();
            // Prefixes already taken are read from the declarations
            // DOMUtils.findNamespaceAttributes returns for this element.
            List<Attr> namespaceAttributeList = DOMUtils.findNamespaceAttributes(getDOMElement());
            for (Attr namespaceAttr : namespaceAttributeList) {
                namespacePrefixSet.add(namespaceAttr.getLocalName());
            }

            // Counts up from 1: with ns1 and ns2 taken the result is ns3, and with none taken it
            // is ns1. Gaps are filled, so ns1 and ns3 taken gives ns2.
            int counter = 0;
            do {
                counter++;
            } while (namespacePrefixSet.contains("ns" + counter));

            return "ns" + counter;
        }

        private AttributeTreeTableNode addAttributeNode(String qualifiedName, String value) {
            // add an attribute
            AttributeTreeTableNode attributeTreeTableNode = new AttributeTreeTableNode(getDOMElement().getOwnerDocument());
            // Name and value are set while the attribute is detached, so add sorts it by its final
            // name and setAttributeNodeNS attaches it already named. ('xmlns:ns1', 'urn:a') adds a
            // namespace declaration that gets a row only while namespace rows are shown.
            attributeTreeTableNode.setValueAt(qualifiedName, 0);
            attributeTreeTableNode.setValueAt(value, 5);
            add(attributeTreeTableNode, true);
            return attributeTreeTableNode;
        }

        public boolean isNil() {
            // True only with an attribute named <instance prefix>:nil whose value is exactly
            // 'true'. When no instance-namespace declaration is found, the element is not nil.
            Attr xsiNamespaceAttr = DOMUtils.findNamespaceAttribute(getDOMElement(), null, "http://www.w3.org/2001/XMLSchema-instance", true);
            if (xsiNamespaceAttr == null) {
                return false;
            }

            String xsiNamespacePrefix = xsiNamespaceAttr.getLocalName();
            String qualifiedName = getQualifiedName(xsiNamespacePrefix, "nil");
            // The attribute name is matched as written, using the prefix found for the instance
            // namespace.
            return (findAttribute(getDOMElement(), qualifiedName, "true") != null);
        }

        private void setText(String text) {
            // While text rows are shown, existing text rows are removed and a new text row
            // carrying the value is added. Otherwise the DOM text children are replaced directly.
            // In both cases null leaves the element with no text.
            if (isShowTextNodes()) {
                // Remove all text nodes
                for (int i = getChildCount() - 1; i >= 0; i--) {
                    XMLTreeTableNode childNode = (XMLTreeTableNode) getChildAt(i);
                    if (childNode instanceof TextTreeTableNode) {
                        remove(childNode);
                    }
                }

                // Null stops here, after the removal, so the element ends up without text.
                if (text == null) { // Remove text node
                    return;
                }

                // Add a new text node with the given text
                Element element = getDOMElement();
                TextTreeTableNode textNode = new TextTreeTableNode(element.getOwnerDocument());
                add(textNode, true);
                textNode.setValueAt(text, 5);
            } else {
                // With text rows hidden: setting 'abc' on <a>x<b/>y</a> gives <a><b/>abc</a>,
                // because every direct text node is removed and the new one is appended at the
                // end.
                Element element = getDOMElement();
                NodeList nodeList = element.getChildNodes();
                for (int i = nodeList.getLength() - 1; i >= 0; i--) {
                    Node childNode = nodeList.item(i);
                    if (childNode instanceof Text) {
                        element.removeChild(childNode);
                    }
                }

                if (text != null) {
                    // The text node is appended empty and its data set afterwards.
                    Text textNode = element.getOwnerDocument().createTextNode("");
                    element.appendChild(textNode);
                    textNode.setData(text);
                }
            }
        }

        String getText() {
            // Returns the combined text from all text child nodes
            StringBuilder stringBuilder = new StringBuilder();
            // Only direct Text children count, CDATA included; text inside child elements is left
            // out. <a>x<b>y</b>z</a> gives 'xz'.
            Element element = getDOMElement();
            NodeList nodeList = element.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node childNode = nodeList.item(i);
                // CDATASection is a Text, so CDATA content is included.
                if (childNode instanceof Text) {
                    Text textNode = (Text) childNode;
                    stringBuilder.append(textNode.getData());
                }
            }
            return stringBuilder.toString();
        }

        /**
         * renameNode may return a different node than it was given, so the result is bound again
         * through setDOMNode, which moves the user data.
         */
        private void renameDOMNode(String qualifiedName) {
            // Rename the DOM Element using the given qualified name
            setDOMNode(getDOMNode().getOwnerDocument().renameNode(getDOMElement(), null, qualifiedName));
        }

        public void updateSchemaElement() {
            // Update the schemaElement for this and all descendant elements
            if (getXMLSchemas() != null) {
                // With schemas, the declaration is looked up by this element's QName path.
                xmlSchemaElement = findXmlSchemaElement();
            } else {
                xmlSchemaElement = null;
            }

            // Attribute children rematch against this element's new path, and element children
            // recurse.
            for (int i = 0; i < getChildCount(); i++) {
                XMLTreeTableNode childNode = (XMLTreeTableNode) getChildAt(i);
                if (childNode instanceof ElementTreeTableNode) {
                    ElementTreeTableNode childElementNode = (ElementTreeTableNode) childNode;
                    childElementNode.updateSchemaElement();
                } else if (childNode instanceof AttributeTreeTableNode) {
                    AttributeTreeTableNode attributeChildNode = (AttributeTreeTableNode) childNode;
                    attributeChildNode.updateSchemaAttribute();
                }
            }
        }

        private XmlSchemaElement findXmlSchemaElement() {
            // Returns a schema element which matches the path of this element
            List<XmlSchema> xmlSchemaList = XMLEditor.this.getXMLSchemas();
            // The key is the full QName path from the top element down, such as {order, item,
            // price}, so one local name can match different declarations in different places.
            QName[] elementPath = getQNamePath();
            // SchemaUtils.findSchemaElement does the lookup; a null result is logged at debug
            // level and stored.
            XmlSchemaElement foundElement = SchemaUtils.findSchemaElement(xmlSchemaList, elementPath);
            if (foundElement != null) {
                XMLEditor.logger.debug("XMLEditor#findXmlSchemaElement(): found element=" + foundElement + ", elementPath=" + Arrays.toString(elementPath));
            } else {
                XMLEditor.logger.debug("XMLEditor#findXmlSchemaElement(): couldn't find element, elementPath=" + Arrays.toString(elementPath));
            }
            return foundElement;
        }

        public QName[] getQNamePath() {
            // Returns a path of QNames from the root to this element
            List<QName> qNameList = new ArrayList<QName>();
            // getPath runs from the root, so the QNames come out from the top element down.
            TreeNode[] pathToRoot = getPath();
            for (TreeNode treeNode : pathToRoot) {
                if (treeNode instanceof ElementTreeTableNode) {
                    ElementTreeTableNode elementNode = (ElementTreeTableNode) treeNode;
                    Element domElement = elementNode.getDOMElement();
                    // The prefix is kept in the QName, as an empty string when absent; QName
                    // equality ignores prefixes.
                    QName qName = new QName(domElement.getNamespaceURI(), domElement.getLocalName(), StrUtil.safeString(domElement.getPrefix()));
                    qNameList.add(qName);
                }
            }
            return qNameList.toArray(new QName[qNameList.size()]);
        }

        @Override
        public void add(MutableTreeNode newChild, boolean updateDOM) {
            // Attribute rows are inserted in name order within the leading attribute block: with
            // existing [a, c], a new 'b' goes to index 1. Elements and text are appended at the
            // end.
            if (newChild instanceof AttributeTreeTableNode) {
                // Add attribute node sorted by attribute name
                AttributeTreeTableNode newChildAttribute = (AttributeTreeTableNode) newChild;
                // Names are compared with String.compareTo, so the order is by character code:
                // uppercase names sort before lowercase ones.
                int insertIndex = 0;
                for (int i = 0; i < getChildCount(); i++) {
                    XMLTreeTableNode childNode = (XMLTreeTableNode) getChildAt(i);
                    if (!(childNode instanceof AttributeTreeTableNode)) {
                        break;
                    }

                    AttributeTreeTableNode existingChildAttribute = (AttributeTreeTableNode) childNode;
                    if (newChildAttribute.getDOMAttr().getName().compareTo(existingChildAttribute.getDOMAttr().getName()) < 0) {
                        break;
                    }

                    insertIndex++;
                }

                insert(newChild, insertIndex, updateDOM);
            } else {
                // Non-attribute children are always appended after every existing child.
                insert(newChild, getChildCount(), updateDOM);
            }
        }

        @Override
        public void insert(MutableTreeNode newChild, int childIndex, boolean updateDOM) {
            // True when the node is moved within its own parent rather than added.
            boolean existingChild = (newChild.getParent() == this);

            // With updateDOM false, as when mirroring an existing DOM, only the row is inserted.
            if (updateDOM) {
                // Find the child which follows the childIndex position (null if one does not exist)
                XMLTreeTableNode beforeNode = null;
                // beforeNode is the sibling that will follow the new position. When that sibling
                // is the moving node itself, the one before it is used instead: moving child 3 up
                // to index 2 inserts it before child 2 in the DOM.
                if (childIndex + 1 <= getChildCount() - 1) {
                    beforeNode = (XMLTreeTableNode) getChildAt(childIndex + 1);
                    if (beforeNode == newChild) {
                        beforeNode = (XMLTreeTableNode) getChildBefore(beforeNode);
                    }
                }

                XMLTreeTableNode treeTableNode = (XMLTreeTableNode) newChild;
                if (newChild instanceof AttributeTreeTableNode) {
                    // setAttributeNodeNS replaces any attribute with the same namespace and local
                    // name on this element.
                    getDOMElement().setAttributeNodeNS((Attr) treeTableNode.getDOMNode());
                } else {
                    // A null reference node makes insertBefore append at the end.
                    getDOMElement().insertBefore(treeTableNode.getDOMNode(), beforeNode != null ? beforeNode.getDOMNode() : null);

                    // If the newChild was already a child of this node, then re-bind the treemodel
                    if (existingChild) {
                        // A move within this parent rebuilds the whole tree from the DOM, which
                        // already holds the new order; the row itself is not repositioned.
                        setDocument(getDocument());
                        return;
                    }
                }
            }

            // No row is added, though the DOM keeps the node, for xmlns attributes while namespace
            // rows are hidden, for xsi:nil and xsi:type always, and for text while text rows are
            // hidden. The Nil and Type columns reflect the two xsi attributes instead.
            boolean updateUI = true;
            if (newChild instanceof AttributeTreeTableNode) {
                AttributeTreeTableNode attributeTreeTableNode = (AttributeTreeTableNode) newChild;
                if (attributeTreeTableNode.isNamespaceAttribute() && !isShowNamespaceNodes()) {
                    updateUI = false;
                }
                if (attributeTreeTableNode.isNilAttribute() || attributeTreeTableNode.isTypeAttribute()) {
                    updateUI = false;
                }
            }
            if (newChild instanceof TextTreeTableNode && !isShowTextNodes()) {
                updateUI = false;
            }

            // Only visible children become rows, so tree indices can differ from DOM child
            // positions.
            if (updateUI) {
                super.insert(newChild, childIndex);
            }
        }

        @Override
        public void remove(MutableTreeNode aChild) {
            // Removes the row, then the matching DOM attribute or child.
            super.remove(aChild);
            XMLTreeTableNode treeTableNode = (XMLTreeTableNode) aChild;
            // Attributes are removed from the element's attribute map; any other child is removed
            // from its child list.
            if (aChild instanceof AttributeTreeTableNode) {
                getDOMElement().removeAttributeNode((Attr) treeTableNode.getDOMNode());
            } else {
                getDOMElement().removeChild(treeTableNode.getDOMNode());
            }
        }

        @Override
        public boolean isEnabled(int columnIndex) {
            // A cell is enabled exactly when it is editable, so uneditable columns render greyed
            // out.
            return isCellEditable(columnIndex);
        }

    }

    /**
     * AttributeTreeTableNode is the tree-table node representation of an xml DOM attribute.
     */
    public class AttributeTreeTableNode extends XMLTreeTableNode {
        /**
         * Name of the placeholder attribute created for new attribute rows.
         */
        @NonNls private static final String NEW_ATTRIBUTE = "newAttribute";
        /**
         * Declaration matched by updateSchemaAttribute or set when built from a schema; null when
         * nothing matched.
         */
        private XmlSchemaAttribute xmlSchemaAttribute;
        /**
         * Explicit type override set through column 1; while null, getXmlSchemaType derives the
         * type.
         */
        private XmlSchemaType xmlSchemaType;

        public AttributeTreeTableNode(Document document) {
            super();

            // With a null document the node stays unbound until setDOMAttr.
            if(document != null) {
                setDOMAttr(document.createAttributeNS(null, NEW_ATTRIBUTE));
            }

            setAllowsChildren(false);
        }

        public Attr getDOMAttr() {
            return (Attr)getDOMNode();
        }

        public void setDOMAttr(Attr attr) {
            setDOMNode(attr);
        }

        public XmlSchemaAttribute getXmlSchemaAttribute() {
            return xmlSchemaAttribute;
        }

        public void setXmlSchemaAttribute(XmlSchemaAttribute xmlSchemaAttribute) {
            this.xmlSchemaAttribute = xmlSchemaAttribute;

            // If the schema attribute changes, update the name of the DOM attr so the prefix lines up with the correct namespace
            if(xmlSchemaAttribute != null) {
                QName qName = SchemaUtils.getQName(xmlSchemaAttribute);
                String namespacePrefix = "";
                // An unqualified attribute gets no prefix, since default namespaces do not apply
                // to attributes. A qualified one uses the parent's prefix for its namespace or
                // declares nsN on the document element.
                if(!StrUtil.isEmpty(qName.getNamespaceURI())) {
                    namespacePrefix = lookupNamespacePrefix(qName.getNamespaceURI());

                    if(namespacePrefix == null) {
                        // If the namespace prefix could not be found, define it at the document element and use it
                        namespacePrefix = addNamespaceToDocumentElement(qName.getNamespaceURI());
                    }
                }
                // The current value is passed along because renameDOMNode sets it again.
                renameDOMNode(XMLEditor.getQualifiedName(namespacePrefix, qName.getLocalPart()), getDOMAttr().getValue());
            }
        }

        private String lookupNamespacePrefix(String namespaceURI) {
            // Check the xml namespace first, it wont be present in the document
            if("http://www.w3.org/XML/1998/namespace".equals(namespaceURI)) {
                return "xml";
            } else {
                // Requires an element parent: getParent() is cast without a check, and the DOM
                // lookup runs from that element.
                return ((ElementTreeTableNode)getParent()).getDOMElement().lookupPrefix(namespaceURI);
            }
        }

        public XmlSchemaType getXmlSchemaType() {
            // Override first; otherwise the type of the referenced attribute for a ref, else the
            // declaration's own type.
            if(xmlSchemaType != null) {
                return xmlSchemaType;
            }

            // With no declaration, null is passed on to both lookups.
            XmlSchemaAttribute referencedAttribute = SchemaUtils.getReferencedAttribute(getXMLSchemas(), getXmlSchemaAttribute());
            XmlSchemaAttribute xmlSchemaAttribute = referencedAttribute != null ? referencedAttribute : getXmlSchemaAttribute();
            return SchemaUtils.getSchemaType(getXMLSchemas(), xmlSchemaAttribute);
        }

        public void setXmlSchemaType(XmlSchemaType xmlSchemaType) {
            this.xmlSchemaType = xmlSchemaType;
        }

        @Override
        public Object getValueAt(int columnIndex) {
            // Name and value come from the DOM attribute; occurs from the declaration's use.
            switch(columnIndex) {
                case 0:
                    return getDOMAttr().getName();
                case 1:
                    // Type
                    XmlSchemaType xmlSchemaType = getXmlSchemaType();
                    if(xmlSchemaType != null) {
                        return getTypeName(xmlSchemaType);
                    } else {
                        return null;
                    }
                // Occurs follows use: none or optional gives 0..1, prohibited gives 0..0, any
                // other value gives 1..1. Without a declaration the cell is null.
                case 2:
                    // Occurs
                    if(xmlSchemaAttribute != null) {
                        String use = xmlSchemaAttribute.getUse().getValue();
                        if("none".equals(use) || "optional".equals(use)) {
                            return "0..1";
                        } else if("prohibited".equals(use)) {
                            return "0..0";
                        } else {
                            return "1..1";
                        }
                    } else {
                        return null;
                    }
                // Attributes have no nil state, so the Nil check box renders unchecked and
                // disabled.
                case 3:
                    // Form
                    return null;
                // No nillable icon is drawn for attributes.
                case 4:
                    // Nullable
                    return null;
                case 5:
                    return getDOMAttr().getValue();
                default:
                    throw new RuntimeException(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.ElementTreeTableNode.str.4", new Object[] {Integer.valueOf(columnIndex)}));
            }
        }

        @Override
        String getDisplayValueAt(int columnIndex) {
            switch(columnIndex) {
                case 0:
                    return getDOMAttr().getName();
                case 1:
                    // Type
                    return (String)getValueAt(1);
                case 5:
                    return getDOMAttr().getValue();
                default:
                    return null;
            }
        }

        @Override
        public boolean isCellEditable(int columnIndex) {
            // Name and value are editable; type never is, though setValueAt accepts a type.
            switch(columnIndex) {
                case 0:
                    return true;
                case 1:
                    // Type
                    return false;
                case 5:
                    return true;
            }
            return false;
        }

        @Override
        public void setValueAt(Object value, int columnIndex) {
            // The base call drops the cached XPath before the DOM changes.
            super.setValueAt(value, columnIndex);
            switch(columnIndex) {
                case 0:
                    if(!(value instanceof String)) {
                        return;
                    }
                    String stringValue = (String)value;
                    if(StrUtil.isEmpty(stringValue)) {
                        return;
                    }

                    // Rename the DOM node
                    String attributeValue = getDOMAttr().getValue();
                    // The rename keeps the value. The parent's subtree then rematches, which
                    // rematches this attribute as well.
                    renameDOMNode(stringValue, attributeValue);

                    // A detached attribute, as during addAttributeNode, has no parent, and the
                    // rematch is skipped.
                    ElementTreeTableNode parentNode = (ElementTreeTableNode)getParent();
                    if(parentNode != null) {
                        // Update the parent's xml schema element
                        parentNode.updateSchemaElement();
                    }
                    break;
                // An XmlSchemaType becomes the override and null clears it; any other value is
                // ignored.
                case 1:
                    if(value instanceof XmlSchemaType) {
                        setXmlSchemaType((XmlSchemaType)value);
                    } else if(value == null) {
                        setXmlSchemaType(null);
                    }
                    break;
                // Values that are not strings are ignored. After the DOM is written the parent
                // rematches, as for a rename.
                case 5:
                    if(!(value instanceof String)) {
                        return;
                    }
                    stringValue = (String)value;
                    getDOMAttr().setNodeValue(stringValue);

                    parentNode = (ElementTreeTableNode)getParent();
                    if(parentNode != null) {
                        parentNode.updateSchemaElement();
                    }
                    break;
            }
        }

        private void renameDOMNode(String qualifiedName, String attributeValue) {
            // The attribute is renamed with no namespace URI under the new qualified name.
            Attr attr = (Attr)getDOMNode().getOwnerDocument().renameNode(getDOMAttr(), null, qualifiedName);
            // The value has to be set again after renaming the node
            attr.setValue(attributeValue);

            // setDOMNode moves the user data in case renameNode returned a different Attr.
            setDOMNode(attr);
        }

        public void updateSchemaAttribute() {
            // The declaration is cleared when the node is not under a document root or no schemas
            // are set.
            if(getDocumentTreeTableNode() != null && getXMLSchemas() != null) {
                xmlSchemaAttribute = findXmlSchemaAttribute();
            } else {
                xmlSchemaAttribute = null;
            }
        }

        private XmlSchemaAttribute findXmlSchemaAttribute() {
            // Looks the attribute up by the parent's QName path plus its own QName; requires an
            // element parent.
            List<XmlSchema> xmlSchemaList = getXMLSchemas();
            ElementTreeTableNode elementNode = (ElementTreeTableNode)getParent();
            QName[] elementQNamePath = elementNode.getQNamePath();
            Attr attr = getDOMAttr();
            // The prefix is kept in the QName, as an empty string when absent.
            QName attributeQName = new QName(attr.getNamespaceURI(), attr.getLocalName(), StrUtil.safeString(attr.getPrefix()));
            return SchemaUtils.findSchemaAttribute(xmlSchemaList, elementQNamePath, attributeQName);
        }

        public boolean isNamespaceAttribute() {
            // DOMUtils decides what counts as an xmlns declaration; NodeTreeCellRenderer uses the
            // result to pick the icon.
            return DOMUtils.isNamespaceAttribute(getDOMAttr());
        }

        // Determine if this is the xsi:nil attribute
        public boolean isNilAttribute() {
            // The prefix is resolved through the attribute's own DOM scope, so any prefix bound to
            // the instance namespace matches, for example 'i:nil' with xmlns:i bound to that
            // namespace.
            String qualifiedName = getDOMAttr().getName();
            String prefix = XMLEditor.getPrefix(qualifiedName);
            String namespaceUri = getDOMAttr().lookupNamespaceURI(prefix);
            String localName = getDOMAttr().getLocalName();
            return "http://www.w3.org/2001/XMLSchema-instance".equals(namespaceUri) && "nil".equals(localName);
        }

        // Determine if this is the xsi:type attribute
        public boolean isTypeAttribute() {
            // Same resolution as isNilAttribute, matching the local name type.
            String qualifiedName = getDOMAttr().getName();
            String prefix = XMLEditor.getPrefix(qualifiedName);
            String namespaceUri = getDOMAttr().lookupNamespaceURI(prefix);
            String localName = getDOMAttr().getLocalName();
            return "http://www.w3.org/2001/XMLSchema-instance".equals(namespaceUri) && "type".equals(localName);
        }

        @Override
        public boolean isEnabled(int columnIndex) {
            // Enabled exactly when editable, so the type column of an attribute row renders greyed
            // out.
            return isCellEditable(columnIndex);
        }
    }

    public class TextTreeTableNode extends XMLTreeTableNode {
        public TextTreeTableNode(Document document) {
            super();

            // With a document, the node starts with an empty DOM text node whose data is later set
            // through column 5.
            if(document != null) {
                setDOMNode(document.createTextNode(null));
            }

            setAllowsChildren(false);
        }

        public Text getDOMText() {
            return (Text)getDOMNode();
        }

        @Override
        public boolean isCellEditable(int columnIndex) {
            // Only the text itself is editable.
            switch(columnIndex) {
                case 5:
                    return true;
            }
            return false;
        }

        @Override
        public Object getValueAt(int columnIndex) {
            // The name column shows the DOM node name of a text node, '#text'. The Nil column
            // reports false, so the renderer draws an unchecked box, disabled because column 3 is
            // not editable.
            switch(columnIndex) {
                case 0:
                    return getDOMText().getNodeName();
                case 1:
                    // Type
                    return null;
                case 2:
                    // Occurs
                    return "";
                // Returning false rather than null makes the Nil renderer draw an unchecked box
                // for text rows.
                case 3:
                    // Form
                    return false;
                case 4:
                    // Nullable
                    return null;
                case 5:
                    return getDOMText().getData();
                default:
                    throw new RuntimeException(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.ElementTreeTableNode.str.4", new Object[] {Integer.valueOf(columnIndex)}));
            }
        }

        @Override
        public void setValueAt(Object value, int columnIndex) {
            // Writes the text data directly; values that are not strings are ignored.
            super.setValueAt(value, columnIndex);
            switch(columnIndex) {
                case 5:
                    if(!(value instanceof String)) {
                        return;
                    }
                    String stringValue = (String)value;
                    getDOMText().setData(stringValue);
                    break;
            }
        }

        @Override
        public boolean isEnabled(int columnIndex) {
            // The name column reports enabled so the label is not greyed, though it cannot be
            // edited.
            switch(columnIndex) {
                case 0:
                    return true;
                default:
                    return isCellEditable(columnIndex);
            }
        }

        @Override
        String getDisplayValueAt(int columnIndex) {
            switch(columnIndex) {
                case 0:
                    // Name
                    return getDOMText().getNodeName();
                case 5:
                    // Value
                    return getDOMText().getData();
                default:
                    return null;
            }
        }
    }

    protected abstract class AddNodeAction extends AbstractAction {
        /**
         * Node that receives the new child, fixed when the action is built from a menu.
         */
        private XMLTreeTableNode parentNode;

        public AddNodeAction(String name, XMLTreeTableNode parentNode) {
            super(name);

            this.parentNode = parentNode;
        }

        public void actionPerformed(ActionEvent actionEvent) {
            // The child comes from the subclass and is attached with updateDOM true; then the
            // whole table refreshes from the document root, rows are expanded and the new row is
            // selected.
            XMLTreeTableNode childNode = createChildNode();

            // The parent's add decides where the child goes and whether it gets a row.
            parentNode.add(childNode, true);

            JTree tree = xmlTreeTable.getTree();
            DefaultTreeModel treeModel = ((DefaultTreeModel)tree.getModel());
            // The structure change starts at the document root, so every row is reread.
            treeModel.nodeStructureChanged(parentNode.getDocumentTreeTableNode());
            expandAllRows();
            // Selecting the new child's path scrolls nothing by itself; it only moves the
            // selection.
            tree.setSelectionPath(new TreePath(childNode.getPath()));
        }

        protected abstract XMLTreeTableNode createChildNode();

        protected XMLTreeTableNode getParentNode() {
            return parentNode;
        }
    }

    private class AddElementFromSchemaNodeAction extends AddNodeAction {
        /**
         * Null until chosen; actionPerformed then asks the picker dialog.
         */
        private XmlSchemaElement xmlSchemaElement;

        public AddElementFromSchemaNodeAction(String name, DocumentTreeTableNode parentNode,  XmlSchemaElement xmlSchemaElement) {
            super(name, parentNode);

            this.xmlSchemaElement = xmlSchemaElement;
        }

        public AddElementFromSchemaNodeAction(String name, DocumentTreeTableNode parentNode) {
            this(name, parentNode, null);
        }

        public AddElementFromSchemaNodeAction(String name, ElementTreeTableNode parentNode,  XmlSchemaElement xmlSchemaElement) {
            super(name, parentNode);

            this.xmlSchemaElement = xmlSchemaElement;
        }

        public AddElementFromSchemaNodeAction(String name, ElementTreeTableNode parentNode) {
            this(name, parentNode, null);
        }

        @Override
        protected XMLTreeTableNode createChildNode() {
            // If the parent element has a nil=true attribute remove it
            if(getParentNode() instanceof  ElementTreeTableNode) {
                // A nil element may not hold children, so the parent's xsi:nil is removed before
                // the child is built.
                ElementTreeTableNode parentNode = (ElementTreeTableNode)getParentNode();
                // Removes the nil row, when present, and the DOM attribute.
                parentNode.removeNilAttribute();
            }

            // Create the new element
            ElementTreeTableNode elementTreeTableNode = createFromSchema(getParentNode(), getXMLSchemas(), xmlSchemaElement, false);

            // Add the nil attribute to the new element
            elementTreeTableNode.addNilAttribute();

            // The element is already attached by createFromSchema, and it was marked nil just
            // above so it appears as an empty placeholder that the Nil check box can expand.
            return elementTreeTableNode;
        }

        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            // The parent's type is handed to the dialog; for the document node it stays null.
            XmlSchemaType parentSchemaType = null;
            if(getParentNode() instanceof  ElementTreeTableNode) {
                ElementTreeTableNode parentNode = (ElementTreeTableNode)getParentNode();
                parentSchemaType = parentNode.getXmlSchemaType();
            }

            // Let the user select an element from a list
            if(xmlSchemaElement == null) {
                // The modal dialog blocks until the user closes it.
                addSchemaElementDialog.setModal(true);
                addSchemaElementDialog.setTitle(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.23", new String[0]));
                addSchemaElementDialog.setXMLSchemaList(getXMLSchemas());
                addSchemaElementDialog.setParentSchemaType(parentSchemaType);
                addSchemaElementDialog.rebuildModel();
                addSchemaElementDialog.setVisible(true);
                // A cancelled dialog leaves the element null, and nothing is added.
                if(!addSchemaElementDialog.isCancelled()) {
                    xmlSchemaElement = addSchemaElementDialog.getAddedSchemaElement();
                }
            }

            // Unlike AddNodeAction.actionPerformed, the child is not added here, because
            // createChildNode already attached it.
            if(xmlSchemaElement != null) {
                XMLTreeTableNode childNode = createChildNode();

                JTree tree = xmlTreeTable.getTree();
                DefaultTreeModel treeModel = ((DefaultTreeModel)tree.getModel());
                treeModel.nodeStructureChanged(getParentNode().getDocumentTreeTableNode());
                expandAllRows();
                tree.setSelectionPath(new TreePath(childNode.getPath()));
            }
        }
    }

    private class AddAttributeFromSchemaNodeAction extends AddNodeAction {
        /**
         * Null until chosen; actionPerformed then asks the picker dialog.
         */
        private XmlSchemaAttribute xmlSchemaAttribute;

        public AddAttributeFromSchemaNodeAction(String name, ElementTreeTableNode parentNode, XmlSchemaAttribute xmlSchemaAttribute) {
            super(name, parentNode);

            this.xmlSchemaAttribute = xmlSchemaAttribute;
        }

        public AddAttributeFromSchemaNodeAction(String name, ElementTreeTableNode parentNode) {
            this(name, parentNode, null);
        }

        @Override
        protected XMLTreeTableNode createChildNode() {
            // Delegates to the outer createFromSchema, which attaches the attribute itself; null
            // means it already existed.
            return createFromSchema((ElementTreeTableNode)getParentNode(), xmlSchemaAttribute);
        }

        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            // The parent node must be an element, since attributes are offered only for elements.
            ElementTreeTableNode parentNode = (ElementTreeTableNode)getParentNode();

            // Let the user select an attribute from a list
            if(xmlSchemaAttribute == null) {
                addSchemaAttributeDialog.setModal(true);
                addSchemaAttributeDialog.setTitle(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.25", new String[0]));
                addSchemaAttributeDialog.setXMLSchemaList(getXMLSchemas());
                addSchemaAttributeDialog.setParentSchemaType(parentNode.getXmlSchemaType());
                addSchemaAttributeDialog.rebuildModel();
                addSchemaAttributeDialog.setVisible(true);
                // The chosen attribute is kept in the action, so running the same instance again
                // adds that attribute without asking. The element action behaves the same way.
                if(!addSchemaAttributeDialog.isCancelled()) {
                    xmlSchemaAttribute = addSchemaAttributeDialog.getAddedSchemaAttribute();
                }
            }

            // The tree refreshes from the document root once the attribute is attached.
            if(xmlSchemaAttribute != null) {
                XMLTreeTableNode childNode = createChildNode();

                JTree tree = xmlTreeTable.getTree();
                DefaultTreeModel treeModel = ((DefaultTreeModel)tree.getModel());
                treeModel.nodeStructureChanged(getParentNode().getDocumentTreeTableNode());
                expandAllRows();
                tree.setSelectionPath(new TreePath(childNode.getPath()));
            }
        }
    }

    private class RemoveNodeAction extends AbstractAction {
        /**
         * Node removed by this action, fixed when the action is built.
         */
        private XMLTreeTableNode targetNode;

        public RemoveNodeAction(XMLTreeTableNode targetNode) {
            // The default name comes from the module resources.
            this(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.RemoveNodeAction.str.0", new String[0]), targetNode);
        }

        public RemoveNodeAction(String name, XMLTreeTableNode targetNode) {
            super(name);

            this.targetNode = targetNode;
        }

        public void actionPerformed(ActionEvent actionEvent) {
            // The selected row index is remembered and selected again after removal while still in
            // range, so the selection lands on whatever row now holds that index; removing the
            // last row leaves no selection.
            int selectedRow = xmlTreeTable.getSelectedRow();

            // The parent is read first, because once detached the node's getParent returns null.
            TreeNode parentNode = targetNode.getParent();
            // Detaching goes through the parent's remove method.
            targetNode.removeFromParent();

            JTree tree = xmlTreeTable.getTree();
            DefaultTreeModel treeModel = ((DefaultTreeModel)tree.getModel());
            treeModel.nodeStructureChanged(parentNode);
            expandAllRows();
            // The upper bound guards against the row count having shrunk.
            if(selectedRow < xmlTreeTable.getRowCount() && selectedRow > -1) {
                xmlTreeTable.setRowSelectionInterval(selectedRow, selectedRow);
            }
        }
    }

    private class MoveNodeAction extends AbstractAction {
        /**
         * Node being moved; canMoveUp or canMoveDown was checked before the action was built.
         */
        private XMLTreeTableNode targetNode;
        /**
         * True moves toward index 0, false toward the end.
         */
        private boolean moveUp;
        /**
         * Table row used to select again afterwards; -1 until set by the constructor.
         */
        private int selectedRow = -1;

        public MoveNodeAction(String name, XMLTreeTableNode targetNode, boolean moveUp, int selectedRow) {
            super(name);

            this.targetNode = targetNode;
            this.moveUp = moveUp;
            this.selectedRow = selectedRow;
        }

        public void actionPerformed(ActionEvent actionEvent) {
            // The path at the remembered row is read before the move and selected again
            // afterwards.
            JTree tree = xmlTreeTable.getTree();
            TreePath treePath = tree.getPathForRow(selectedRow);

            XMLTreeTableNode parentNode = (XMLTreeTableNode)targetNode.getParent();

            // The index is among the parent's rows, so hidden text or xmlns nodes are not counted.
            int currentChildIndex = parentNode.getIndex(targetNode);
            // The callers' canMoveUp and canMoveDown checks keep this inside the sibling range:
            // moving child 3 up inserts it at 2.
            int newChildIndex = moveUp ? currentChildIndex - 1 : currentChildIndex + 1;
            // For element and text children of an element this reorders the DOM and rebuilds the
            // tree through setDocument. An attribute is only reordered as a row, since DOM
            // attribute order is not kept.
            parentNode.insert(targetNode, newChildIndex, true);

            DefaultTreeModel treeModel = ((DefaultTreeModel)tree.getModel());
            treeModel.nodeStructureChanged(parentNode);
            expandAllRows();

            // The selection goes back to the path read before the move.
            tree.setSelectionPath(treePath);
        }
    }

    /**
     * Custom mouse adapter to handle the logic of how users launch popup menus
     */
    private class TreeTablePopupMenuMouseAdapter extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            // The popup trigger is checked on both press and release because platforms differ in
            // which event carries it.
            if (e.isPopupTrigger()) {
                showPopupMenu(e);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // On release the row under the mouse is selected first, so the menu applies to that
            // row.
            if (e.isPopupTrigger()) {
                int rowIndex = xmlTreeTable.rowAtPoint(e.getPoint());
                xmlTreeTable.setRowSelectionInterval(rowIndex, rowIndex);
                showPopupMenu(e);
            }
        }

        private void showPopupMenu(MouseEvent e) {
            // No menu when the point is below the last row, and an empty menu is not shown.
            int rowIndex = xmlTreeTable.rowAtPoint(e.getPoint());
            JTree tree = xmlTreeTable.getTree();
            TreePath treePath = tree.getPathForRow(rowIndex);
            XMLTreeTableNode xmlTreeTableNode = treePath != null ? (XMLTreeTableNode) treePath.getLastPathComponent() : null;
            // A null path means the click missed every row.
            if (xmlTreeTableNode == null) {
                return;
            }
            JPopupMenu popupMenu = buildPopupMenu(xmlTreeTableNode, e);
            if (popupMenu == null) {
                return;
            }

            // A menu with no items is never shown.
            if (popupMenu.getComponentCount() > 0) {
                popupMenu.show(xmlTreeTable, e.getX(), e.getY());
            }
        }
    }

    /**
     * Mouse adapter for the component under the tree table to handle basic popup menu logic for adding children
     * elements based on the schema
     */
    private class ScrollPanePopupMenuMouseAdapter extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            if (e.isPopupTrigger()) {
                showPopupMenu(e);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                showPopupMenu(e);
            }
        }

        private void showPopupMenu(MouseEvent e) {
            DocumentTreeTableNode documentTreeTableNode = (DocumentTreeTableNode) xmlTreeTableModel.getRoot();
            // Only offer this menu while the document has no children
            if (documentTreeTableNode.getChildCount() > 0) {
                // Returning early keeps this menu to the empty-document case; once a top-level
                // element exists, right-clicks on rows handle editing.
                return;
            }

            JPopupMenu popupMenu = new JPopupMenu();
            boolean addSchemaElementMenuAdded = false;

            // Create list of schema top-level elements to add to the document
            List<XmlSchemaElement> childSchemaElements = SchemaUtils.getAvailableChildElements(getXMLSchemas(),
                    (XmlSchemaElement) null, true, false);
            // Schema-dependent menu items are only added when the schemas offer elements
            if (!childSchemaElements.isEmpty()) {
                // The same limit of 20 as MAX_SCHEMA_OBJECTS_MENU_ITEMS, written as a literal
                // here.
                if (childSchemaElements.size() <= 20) {
                    JMenu addSchemaElementMenu = new JMenu(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.23"));
                    for (XmlSchemaElement childSchemaElement : childSchemaElements) {
                        addSchemaElementMenu.add(new JMenuItem(new AddElementFromSchemaNodeAction(childSchemaElement.getName(),
                                documentTreeTableNode, childSchemaElement)));
                    }
                    popupMenu.add(addSchemaElementMenu);
                } else {
                    // Above the limit, one item opens AddSchemaElementDialog, with no parent type
                    // since the parent is the document.
                    popupMenu.add(new JMenuItem(new AddElementFromSchemaNodeAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.24"), documentTreeTableNode)));
                }

                addSchemaElementMenuAdded = true;
            }

            if (addSchemaElementMenuAdded) {
                popupMenu.addSeparator();
            }

            // Add top-level element node, parent=documentNode
            popupMenu.add(new JMenuItem(new AddElementNodeAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.27"), documentTreeTableNode)));
            popupMenu.addSeparator();
            // Only the text toggle is offered here, not the namespace toggle.
            JCheckBoxMenuItem hideTextNodesMenuItem = new JCheckBoxMenuItem(new ToggleShowTextNodesAction(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.20"), XMLEditor.this));
            hideTextNodesMenuItem.setSelected(!isShowTextNodes());
            popupMenu.add(hideTextNodesMenuItem);

            if (popupMenu.getComponentCount() > 0) {
                // The menu opens on the component that received the click, the scroll pane.
                popupMenu.show((Component) e.getSource(), e.getX(), e.getY());
            }
        }
    }

    /**
     * Custom mouse adapter to display tooltips for relevant columns
     */
    private class TooltipMouseAdapter extends MouseMotionAdapter {
        @Override
        public void mouseMoved(MouseEvent e) {
            // Sets the table's tooltip from the cell under the mouse. Column 0 uses the tree
            // renderer's label text, column 1 the full QName of the schema type, and column 5 the
            // value renderer's text, trimmed; any other case clears it.
            int row = xmlTreeTable.rowAtPoint(e.getPoint());
            if (row < 0) {
                return;
            }
            // The view column is converted to a model column so moved or hidden columns still
            // match.
            int viewColumn = xmlTreeTable.columnAtPoint(e.getPoint());
            int modelColumn = xmlTreeTable.convertColumnIndexToModel(viewColumn);
            // Each case returns after setting a tooltip; falling out of the switch clears it.
            switch (modelColumn) {
                case 0: {
                    JTree tree = xmlTreeTable.getTree();
                    TreeCellRenderer treeCellRenderer = tree.getCellRenderer();
                    TreePath treePath = tree.getPathForRow(row);
                    if (treePath != null) {
                        XMLTreeTableNode xmlTreeTableNode = (XMLTreeTableNode) treePath.getLastPathComponent();
                        // The tree renderer is asked for an unselected, unfocused label so only
                        // its text is used.
                        JLabel label = (JLabel) treeCellRenderer.getTreeCellRendererComponent(tree, xmlTreeTableNode, false, false, false, row, false);
                        if (!StrUtil.isEmpty(label.getText())) {
                            xmlTreeTable.setToolTipText(label.getText());
                            return;
                        }
                    }
                    break;
                }
                case 1: {
                    JTree tree = xmlTreeTable.getTree();
                    TreePath treePath = tree.getPathForRow(row);
                    if (treePath != null) {
                        XMLTreeTableNode xmlTreeTableNode = (XMLTreeTableNode) treePath.getLastPathComponent();
                        if (xmlTreeTableNode instanceof ElementTreeTableNode) {
                            ElementTreeTableNode elementTreeTableNode = (ElementTreeTableNode) xmlTreeTableNode;
                            XmlSchemaType xmlSchemaType = elementTreeTableNode.getXmlSchemaType();
                            // When getXmlSchemaType finds nothing, the declaration's type name is
                            // looked up directly.
                            if (xmlSchemaType == null && elementTreeTableNode.getXmlSchemaElement() != null
                                    && elementTreeTableNode.getXmlSchemaElement().getSchemaTypeName() != null) {
                                xmlSchemaType = SchemaUtils.getSchemaType(getXMLSchemas(), elementTreeTableNode
                                        .getXmlSchemaElement().getSchemaTypeName());
                            }
                            if (xmlSchemaType != null && xmlSchemaType.getQName() != null) {
                                xmlTreeTable.setToolTipText(xmlSchemaType.getQName().toString());
                                return;
                            }
                        } else if (xmlTreeTableNode instanceof AttributeTreeTableNode) {
                            AttributeTreeTableNode attributeTreeTableNode = (AttributeTreeTableNode) xmlTreeTableNode;
                            XmlSchemaType xmlSchemaType = attributeTreeTableNode.getXmlSchemaType();
                            if (xmlSchemaType == null && attributeTreeTableNode.getXmlSchemaAttribute() != null
                                    && attributeTreeTableNode.getXmlSchemaAttribute().getSchemaTypeName() != null) {
                                xmlSchemaType = SchemaUtils.getSchemaType(getXMLSchemas(), attributeTreeTableNode
                                        .getXmlSchemaAttribute().getSchemaTypeName());
                            }
                            if (xmlSchemaType != null && xmlSchemaType.getQName() != null) {
                                xmlTreeTable.setToolTipText(xmlSchemaType.getQName().toString());
                                return;
                            }
                        }
                    }
                    break;
                }
                case 5: {
                    // The renderer is fetched the same way the table paints the cell, so the
                    // tooltip shows the text drawn there.
                    TableCellRenderer tableCellRenderer = xmlTreeTable.getCellRenderer(row, viewColumn);

                    Component component = tableCellRenderer.getTableCellRendererComponent(xmlTreeTable, xmlTreeTable.getValueAt(row,
                            viewColumn), false, false, row, viewColumn);
                    // A renderer may wrap its label in a panel as the second component
                    if (component instanceof JPanel) {
                        JPanel panel = (JPanel) component;
                        // Exactly two components are required before the second is taken as the
                        // label.
                        if (panel.getComponentCount() == 2) {
                            component = panel.getComponent(1);
                        }
                    }
                    if (component instanceof JLabel) {
                        JLabel label = (JLabel) component;
                        String tooltip = label.getText();
                        if (!StrUtil.isEmpty(tooltip)) {
                            xmlTreeTable.setToolTipText(tooltip.trim());
                            return;
                        }
                    }
                    break;
                }
                default: {
                    xmlTreeTable.setToolTipText(null);
                    break;
                }
            }
            // Reached when no case set a tooltip, so one left from another cell is cleared.
            xmlTreeTable.setToolTipText(null);
        }
    }

    /**
     * Custom icon TreeCellRenderer which is used to render just the NODE column of the tree table
     */
    private class NodeTreeCellRenderer extends DefaultTreeCellRenderer {
        // TODO: Pick or make better icons.
        private final Icon elementIcon = ModuleXML.resources.getIcon("autogen.xml.editor.XMLEditor.NodeTreeCellRenderer.str.0");
        /**
         * Icons are loaded once per renderer instance from the module resources.
         */
        private final Icon elementErrorIcon = ModuleXML.resources.getIcon("autogen.xml.editor.XMLEditor.NodeTreeCellRenderer.str.1");
        private final Icon attributeIcon = ModuleXML.resources.getIcon("autogen.xml.editor.XMLEditor.NodeTreeCellRenderer.str.2");
        private final Icon namespaceIcon = ModuleXML.resources.getIcon("autogen.xml.editor.XMLEditor.NodeTreeCellRenderer.str.3");
        private final Icon textIcon = ModuleXML.resources.getIcon("autogen.xml.editor.XMLEditor.NodeTreeCellRenderer.str.4");

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
                int row, boolean hasFocus) {
            // Elements show the error icon after failed validation; xmlns attributes get their own
            // icon apart from other attributes; text rows get the text icon. Label text and
            // enabled state come from column 0.
            JLabel label = (JLabel) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            if (!(value instanceof XMLTreeTableNode)) {
                return label;
            }

            XMLTreeTableNode xmlTreeTableNode = (XMLTreeTableNode) value;
            // Display text comes from the node, not from toString of the value.
            String text = xmlTreeTableNode.getDisplayValueAt(0);
            boolean enabled = xmlTreeTableNode.isEnabled(0);

            if (xmlTreeTableNode instanceof ElementTreeTableNode) {
                ElementTreeTableNode elementTreeTableNode = (ElementTreeTableNode) xmlTreeTableNode;
                label.setIcon(elementTreeTableNode.isValid() ? elementIcon : elementErrorIcon);
            } else if (xmlTreeTableNode instanceof AttributeTreeTableNode) {
                AttributeTreeTableNode attributeTreeTableNode = (AttributeTreeTableNode) xmlTreeTableNode;
                // Namespace declarations are told apart from ordinary attributes only by icon.
                label.setIcon(!attributeTreeTableNode.isNamespaceAttribute() ? attributeIcon : namespaceIcon);
            } else if (xmlTreeTableNode instanceof TextTreeTableNode) {
                label.setIcon(textIcon);
            }

            label.setText(text);
            label.setEnabled(enabled);

            // Background and foreground are reset to the tree's colors and the label made opaque,
            // replacing the selection colors the default renderer applied.
            label.setBackground(tree.getBackground());
            label.setForeground(tree.getForeground());
            label.setOpaque(true);

            return label;
        }
    }

    /**
     * Convenience custom renderer for JComboBoxes that display types
     */
    private static class SchemaTypeComboBoxRenderer extends TooltipComboBoxRenderer {
        /**
         * No TestExec is passed, so the state-reference tooltip lookup is skipped.
         */
        public SchemaTypeComboBoxRenderer() {
            super(null);
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            // The parent sets the tooltip; only the text is changed below.
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            // Items are QNames added by TypeTableCellEditor, and only the local part is shown:
            // {urn:x}Dog reads 'Dog'.
            QName xmlSchemaType = (QName) value;
            if (xmlSchemaType != null) {
                String text = xmlSchemaType.getLocalPart();
                label.setText(text);
            }
            return label;
        }
    }

    /**
     * Custom panel implemented as a component which has the editor component as a child (so that user input goes to the
     * correct component) and which paints the first column's cell renderer on its left side.
     */
    private class CustomPanel extends JPanel {
        /**
         * Width added after the tree indent for the node icon; the editor starts at rowBounds.x +
         * 20.
         */
        private static final int ICON_OFFSET = 20;

        /**
         * Table row being edited; it locates the tree row bounds and the renderer to paint.
         */
        private int editingRow;
        /**
         * Combo box placed inside this panel by validate.
         */
        private Component editorComponent;

        public CustomPanel() {
            setBorder(null);
            setLayout(null);
        }

        public void setEditorComponent(Component editorComponent) {
            this.editorComponent = editorComponent;
        }

        public void setEditingRow(int editingRow) {
            this.editingRow = editingRow;
        }

        @Override
        public void paint(Graphics g) {
            // After normal painting, the column-0 renderer for the edited row is drawn in the
            // strip left of the editor, as wide as the indent plus the icon offset.
            super.paint(g);

            // Row bounds come from the tree, so the strip follows the node's nesting depth.
            Rectangle rowBounds = xmlTreeTable.getTree().getRowBounds(xmlTreeTable.getEditingRow());
            TableCellRenderer tableCellRenderer = xmlTreeTable.getCellRenderer(editingRow, 0);
            // NOTE: This takes care of the selection highlight, too
            Component rendererComponent = xmlTreeTable.prepareRenderer(tableCellRenderer, editingRow, 0);
            // paintComponent draws the renderer into this panel without adding it as a child.
            SwingUtilities.paintComponent(g, rendererComponent, this, 0, 0, rowBounds.x + ICON_OFFSET, rowBounds.height);
        }

        @Override
        public void validate() {
            // The editor component is added on the first layout pass
            if (getComponentCount() == 0) {
                add(editorComponent, 0);
            }

            // The tree row bounds give the indent of the row being edited.
            Rectangle rowBounds = xmlTreeTable.getTree().getRowBounds(editingRow);
            Rectangle editorBounds = getBounds();
            // The editor fills the rest of the cell: with a 40-pixel indent in a 300-pixel-wide
            // cell it starts at x=60 and is 240 wide.
            editorComponent.setBounds(rowBounds.x + ICON_OFFSET, 0, editorBounds.width - (rowBounds.x + ICON_OFFSET),
                    rowBounds.height);

            // The null layout means only the bounds set above position the editor.
            super.validate();
        }
    }

    /**
     * Renders the nillable state as a centered icon
     */
    private static class NillableTableCellRenderer extends ITKOJTable.DefaultTableCellRenderer {
        // TODO: Ultimately we may need other icons if nillability can vary
        private static final Icon notNillableIcon = ModuleXML.resources.getIcon("autogen.xml.editor.XMLEditor.NillableTableCellRenderer.str.0");
        /**
         * The icons are static, shared by every renderer instance.
         */
        private static final Icon notNillableAndNilIcon = ModuleXML.resources.getIcon("autogen.xml.editor.XMLEditor.NillableTableCellRenderer.str.1");

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Text and icon are reset on every call because one label is reused for every cell.
            label.setHorizontalAlignment(SwingConstants.CENTER);
            label.setText(null);
            label.setIcon(null);

            // A null value, as for attributes and text rows, draws an empty cell.
            if (value != null) {
                Nillable nillable = (Nillable) value;

                switch (nillable) {
                    case NO:
                        label.setIcon(notNillableIcon);
                        break;
                    case NO_AND_NIL:
                        label.setIcon(notNillableAndNilIcon);
                        break;
                    default:
                        break;
                }
            }

            return label;
        }
    }

	public class TypeTableCellEditor extends DefaultCellEditor {
		/**
		 * The type combo box is refilled for each edit.
		 */
		public TypeTableCellEditor() {
			super(new JComboBox());

			// Editing starts on a double click.
			setClickCountToStart(2);
		}

		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int column) {
			// Lists the declared type's QName first, then every derived type, and selects the
			// current type. Rows that are not elements, and elements without a type, get an empty
			// list.
			JTree tree = xmlTreeTable.getTree();

			// get xml tree table node
			TreePath treePath = tree.getPathForRow(row);
			XMLTreeTableNode xmlTreeTableNode = (XMLTreeTableNode) treePath
					.getLastPathComponent();

			// The same combo box is reused for every edit, so it is cleared first.
			JComboBox comboBox = (JComboBox) editorComponent;
			
			// remove all items
			comboBox.removeAllItems();
			
			// set border
			comboBox.setBorder(new LineBorder(Color.black));
			
			// add xml tree table node's type if available
			if (xmlTreeTableNode instanceof ElementTreeTableNode) {
				// Types are offered only for elements; attribute rows are never edited here.
				ElementTreeTableNode elementTreeTableNode = (ElementTreeTableNode) xmlTreeTableNode;
				
				// The element's current type, possibly from xsi:type, is what gets selected in the
				// list.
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
						// Each derived type is listed by its QName.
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

		public Object getCellEditorValue() {
			JComboBox comboBox = (JComboBox) editorComponent;
			
			// The chosen QName is turned back into an XmlSchemaType.
			// ElementTreeTableNode.setValueAt compares it by identity to decide whether to
			// rebuild.
			QName qName = (QName) comboBox.getSelectedItem();
			
			// A name the schemas cannot resolve yields null, which setValueAt treats as no type
			// change.
			XmlSchemaType xmlSchemaType = SchemaUtils.getSchemaType(getXMLSchemas(), qName);
			
			return xmlSchemaType;
		}
	}

	private class NilTableCellRenderer extends ITKOJTable.DefaultTableCellRenderer {
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			// A new check box per call shows the Boolean value. It is disabled when the row's Nil
			// column is not editable, as for attributes and text rows, and gets the table's focus
			// border when the cell has focus.
			JTree tree = xmlTreeTable.getTree();

			// get xml tree table node
			TreePath treePath = tree.getPathForRow(row);
			XMLTreeTableNode xmlTreeTableNode = (XMLTreeTableNode) treePath
					.getLastPathComponent();

			// set check box enabled
			boolean enabled = xmlTreeTableNode.isEnabled(3);

			// configure check box
			JCheckBox checkBox = new JCheckBox();
			// The box is centered like the nillable icon.
			checkBox.setHorizontalAlignment(SwingConstants.CENTER);
			checkBox.setBorderPainted(true);
			checkBox.setEnabled(enabled);

			// Values that are not Boolean, such as null for attribute rows, leave the box
			// unchecked.
			if (value instanceof Boolean) {
				Boolean b = (Boolean) value;
				checkBox.setSelected(b.booleanValue());
			}

			// The focus border comes from the look and feel; otherwise the inherited no-focus
			// border is used.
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
		/**
		 * Panel this button shows in the bottom slider.
		 */
		private JPanel contentPanel;
		private String title;
		
		public ToggleBottomSliderPanelActionListener(JPanel contentPanel, String title) {
			this.contentPanel = contentPanel;
			this.title = title;
		}
		
		public void actionPerformed(ActionEvent actionEvent) {
			// The title strip, the slider's first child, is replaced on every click. Then a
			// different panel is swapped in; the same panel is shown again when the slider is
			// hidden; a visible, settled slider is hidden. A click while it is sliding away does
			// nothing.
			JSliderPanel bottomSliderPanel = sliderPanelContainer.getBottomSlider();

			// refresh title panel
			JPanel panel = (JPanel) bottomSliderPanel.getComponent(0);
			// The old title is removed before the new one is inserted at the same place.
			panel.remove(0);
			panel.add(ClientUtils.getTitlePanel(title), 0);
			
			// Identity comparison: the same panel instance means the click toggles rather than
			// swaps.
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
			// The content is the slider's second child when there is one; with only the title
			// strip there is none.
			JSliderPanel bottomSliderPanel = sliderPanelContainer.getBottomSlider();

			// Exactly two children, title and content, means content is present.
			if (bottomSliderPanel.getComponentCount() == 2) {
				return bottomSliderPanel.getComponent(1);
			} else {
				return null;
			}
		}
	}
	
	/**
	 * inner classes
	 */
	private static class SchemaSourcePanel extends JPanel {
		/**
		 * Label next to the schema combo box, enabled together with it.
		 */
		private JLabel selectSchemaLabel;
		private JComboBox selectSchemaComboBox;
		/**
		 * Read-only XML text view of the selected schema.
		 */
		private NetBeansEditorPanel schemaSourcePanel;
		private List<XmlSchema> xmlSchemas;
		
		public SchemaSourcePanel() {
			// Components are built once here; the schema list arrives later through setXMLSchemas.
			initComponents();
		}
		
		private void initComponents() {
			// set layout
			setLayout(new BorderLayout());
			// create schema source panel
			schemaSourcePanel = new NetBeansEditorPanel(EditorType.XML);
			// The source is for viewing only.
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
			// A 5-pixel empty border keeps the selector away from the panel edges.
			selectSchemaPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			
			// create constraints for use with selectSchemaPanel
			CellConstraints cellConstraints = new CellConstraints();			
			
			// add label			
			selectSchemaLabel = new JLabel(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.SchemaSourcePanel.str.0", new String[0]));
			// Label and combo box sit in columns 1 and 3 with a 1dlu gap column between them.
			selectSchemaPanel.add(selectSchemaLabel, cellConstraints.xy(1, 1));
			// add combo box to parent panel
			selectSchemaComboBox = new JComboBox();
			selectSchemaPanel.add(selectSchemaComboBox, cellConstraints.xy(3, 1));
			// set renderer for combo box
			selectSchemaComboBox.setRenderer(new XmlSchemaListCellRenderer());
			// add action listener for combo box			
			selectSchemaComboBox.addActionListener(new ActionListener() {
				// The selected schema is written out with XmlSchema.write and shown as text.
				public void actionPerformed(ActionEvent actionEvent) {
					XmlSchema selectedSchema = (XmlSchema) selectSchemaComboBox.getSelectedItem();
					StringWriter stringWriter = new StringWriter();
					// write sends the schema to the StringWriter, whose text replaces the view's
					// content.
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
			// Only stores the list; the combo box changes on the next updateComponents, which
			// XMLEditor.updateComponents calls.
			this.xmlSchemas = xmlSchemas;
		}
		
		public void updateComponents() {
			// With at least one schema, the combo box lists them all and selects the last one;
			// otherwise it holds a single disabled placeholder entry.
			if (getXMLSchemas() != null && getXMLSchemas().size() > 0) {
				selectSchemaComboBox.setModel(new DefaultComboBoxModel(new Vector(getXMLSchemas())));
				// The last schema in the list is the one selected.
				selectSchemaComboBox.setSelectedIndex(getXMLSchemas().size() - 1);
				selectSchemaComboBox.setEnabled(true);
				selectSchemaLabel.setEnabled(true);				
			} else {
				// The placeholder is a localized string and not a schema, and selection is turned
				// off while it is shown.
				selectSchemaComboBox.setModel(new DefaultComboBoxModel(new Object[] { ModuleXML.resources.get("autogen.xml.editor.XMLEditor.SchemaSourcePanel.str.1", new String[0]) }));
				selectSchemaComboBox.setEnabled(false);
				selectSchemaLabel.setEnabled(false);
			}
		}
	}
	
	private static class XmlSchemaListCellRenderer extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// Schemas are shown as label text plus target namespace and source URI. Any other
			// value, such as the placeholder string, renders unchanged.
			if (value instanceof XmlSchema) {
				XmlSchema xmlSchema = (XmlSchema) value;
				
				StringBuilder stringBuilder = new StringBuilder();
				// Target namespace and source URI each follow a localized label.
				stringBuilder.append(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.XmlSchemaListCellRenderer.str.0", new String[0])).append(xmlSchema.getTargetNamespace());
				stringBuilder.append(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.XmlSchemaListCellRenderer.str.1", new String[0])).append(xmlSchema.getSourceURI());
				
				value = stringBuilder.toString();
			}
			
			return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		}		
	}	

}
