package com.obvelor.lisa.xml.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.model.StripedListRenderer;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.util.IOUtils;
import com.obvelor.lisa.util.NoOpErrorHandler;
import com.obvelor.lisa.ws.nx.ui.AdvancedWSInfoEditor;
import com.obvelor.lisa.xml.ModuleXML;
import com.obvelor.lisa.xml.editor.dom.CustomDocument;
import com.obvelor.lisa.xml.editor.parser.XMLParser;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.ITKOJSliderPanelContainer;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.garvarix.asc.sliderpanel.JSliderPanelContainer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelListener;
import javax.wsdl.BindingOperation;
import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLEditor extends JPanel implements PropertyChangeListener,
                                                 ValidationResultsPanel.ValidationResultsNodeSelectedEventListener,
                                                 TreeModelListener {

    // class data

    protected static final Logger logger = Logger.getLogger(XMLEditor.class);

    /**
     * Unicode infinity character.
     */
    private static final char infinity = '\u221E';

    private static final String COLON = ":";

    private static final String NIL = "nil";

    @NonNls
    private static final String TYPE = "type";

    private static final String EMPTY_STRING = "";

    private static final int MAX_SCHEMA_OBJECTS_MENU_ITEMS = 20;

    private static final Color BG_EVEN = StripedListRenderer.getBackground("Table", 0);

    private static final Color BG_ODD = StripedListRenderer.getBackground("Table", 1);

    private static final Color MAC_FOCUSED_UNSELECTED_VERTICAL_LINE_COLOR = new Color(14277081);

    private static final Color MAC_FOCUSED_SELECTED_VERTICAL_LINE_COLOR = new Color(3435966);

    private static final Color MAC_UNFOCUSED_UNSELECTED_VERTICAL_LINE_COLOR = new Color(14277081);

    private static final Color MAC_UNFOCUSED_SELECTED_VERTICAL_LINE_COLOR = new Color(11316396);

    private static final Color MAC_FOCUSED_SELECTED_CELL_HORIZONTAL_LINE_COLOR = new Color(8235754);

    private static final Color MAC_UNFOCUSED_SELECTED_CELL_HORIZONTAL_LINE_COLOR = new Color(14737632);

    private static final Color MAC_UNFOCUSED_SELECTED_CELL_BACKGROUND_COLOR = new Color(12632256);

    // data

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

    private boolean showTextNodes;

    private boolean showNamespaceNodes;

    private JScrollPane treeTableScrollPane;

    private JPanel noDocumentPanel;

    private List<XmlSchema> xmlSchemaList;

    private TestExec testExec = TestExec.makeSimpleTestExec();

    private String xml;

    private XMLParser xmlParser;

    private boolean hasErrors = false;

    private AddSchemaElementDialog addSchemaElementDialog;

    private AddSchemaAttributeDialog addSchemaAttributeDialog;

    @NonNls
    private static final String VXE_SHOWTYPE = "vxe.showtype";

    // constructor

    public XMLEditor() {
        initComponents();
    }

    // PropertyChangeListener interface

    /**
     * @see PropertyChangeListener#propertyChange(PropertyChangeEvent)
     */
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        if ((propertyChangeEvent == null)) {
            return;
        }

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
        return xmlSchemaList;
    }

    /**
     * Sets the XML schema list used by this editor.
     *
     * @param xmlSchemaList
     *            The XML schema list used by this editor.
     */
    public void setXMLSchemas(List<XmlSchema> xmlSchemaList) {
        boolean schemaListChanged = false;

        // Null and non-null lists differ; two non-null lists are compared with equals, so an equal
        // list with different identity is ignored.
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

        this.xmlSchemaList = xmlSchemaList;

        schemaSourcePanel.setXMLSchemas(xmlSchemaList);

        DocumentTreeTableNode documentNode = (DocumentTreeTableNode)xmlTreeTableModel.getRoot();

        if (documentNode != null) {
            // Only the first child is treated as the root element, and it is cast to
            // ElementTreeTableNode, so the root must hold an element node first whenever it has
            // children.
            if (documentNode.getChildCount() > 0) {
                ElementTreeTableNode elementNode = (ElementTreeTableNode)documentNode.getChildAt(0);
                elementNode.updateSchemaElement();
            }
        }

        // Fired even when the root is null or empty, so the table always refreshes after a schema
        // change.
        xmlTreeTableModel.nodeStructureChanged(documentNode);

        updateComponents();

        expandAllRows();

        resetValidationStatus();
    }

    private BindingOperation selectedOperation;

    private boolean request = true;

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
        if (testExec == null) {
            throw new NullPointerException("testExec"); //$NON-NLS-1$
        }

        boolean testExecChanged = false;

        // Reference comparison: an equal but distinct TestExec still counts as a change and
        // triggers a reparse.
        if (this.testExec != testExec) {
            testExecChanged = true;
        }

        if (!testExecChanged) {
            return;
        }

        this.testExec = testExec;

        // The current XML is reserialized from the DOM and parsed again so the tree reflects the
        // new TestExec; nothing happens when no XML is loaded.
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
        List<XmlSchema> xmlSchemas = getXMLSchemas();

        DocumentTreeTableNode documentTreeTableNode = new DocumentTreeTableNode(document);
        documentTreeTableNode.setDOMDocument(document);

        xmlTreeTableModel.setRoot(documentTreeTableNode);

        // Resetting the schemas after replacing the root re-links the new root element to its
        // schema; since the list is usually unchanged, setXMLSchemas may return early here and the
        // per-element updateSchemaElement call below does that work instead.
        setXMLSchemas(xmlSchemas);

        if (document != null) {
            // A document holding only text children would show nothing with text nodes hidden, so
            // text display is switched on. Note that setShowTextNodes calls setDocument again,
            // rebuilding the tree recursively before this loop continues.
            if (DOMUtils.containsOnlyTextChildren(document)) {
                setShowTextNodes(true);
            }

            NodeList nodeList = document.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node child = nodeList.item(i);

                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    ElementTreeTableNode elementTreeTableNode = createFromDocument(documentTreeTableNode,
                                                                                   (Element)child);
                    documentTreeTableNode.add(elementTreeTableNode, false);
                    elementTreeTableNode.updateSchemaElement();
                } else if ((child.getNodeType() == Node.TEXT_NODE) && isShowTextNodes()) {
                    TextTreeTableNode textTreeTableNode = new TextTreeTableNode(documentTreeTableNode.getDOMDocument());
                    textTreeTableNode.setDOMNode(child);
                    documentTreeTableNode.add(textTreeTableNode, false);
                }
            }
        }

        xmlTreeTableModel.nodeStructureChanged(documentTreeTableNode);

        updateComponents();

        Runnable runnable = new Runnable() {
            public void run() {
                expandAllRows();
            }
        };

        // Row expansion touches Swing tree state, so it runs directly on the event dispatch thread
        // and is otherwise queued onto it.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }

        resetValidationStatus();
    }

    /**
     * Sets the source for the DOM Document <code>Node</code> that this editor should represent.
     *
     * @param xml
     *            The source for the DOM Document <code>Node</code> that this editor should represent.
     */
    public void setXML(String xml) {
        hasErrors = false;

        if (StrUtil.isEmpty(xml)) {
            clearXML();
            return;
        }

        // Line breaks are normalized before comparing, so text that differs only in line endings
        // counts as unchanged.
        xml = IOUtils.normalizeLineBreaks(xml);

        // Reparsing is skipped when the normalized text equals the current source, so setting the
        // same XML twice does not rebuild the tree or clear the error display.
        if (!(StrUtil.safeString(this.xml).equals(xml))) {
            this.xml = xml;

            try {
                // Parsing runs inside a processing dialog; errors thrown from parseXML inside the
                // callback are caught there and clear the editor, while this outer catch only
                // reports failures of the dialog itself.
                LisaGuiPanel.doProcessingDialog(ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.5", new String[0]), this, ModuleXML.resources.get("autogen.xml.editor.XMLEditor.str.6", new String[0]), new ProcessingCallback() {
                    public void doCallback(Object o) throws Throwable {
                        try {
                            parseXML(o);
                        } catch (Exception e) {
                            logger.error("An unexpected error occurred.", e);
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
     * Synchronized because the parser instance is created lazily and reused across calls, and its
     * document and declaration flag are read after parsing.
     */
    private synchronized void parseXML(Object o) {
        if (xmlParser == null) {
            xmlParser = new XMLParser();
            xmlParser.setErrorHandler(new NoOpErrorHandler());
        }

        boolean parseSuccess = false;

        try {
            // A full-document parse is tried first; on any exception the same text is retried as a
            // fragment, and only if both fail is the error logged and the editor cleared. The
            // first exception is the one reported, the fragment failure is logged only at debug
            // level.
            xmlParser.parse(new InputSource(new StringReader(xml)));
            parseSuccess = true;

        } catch (Exception e) {
            try {
                xmlParser.parseFragment(xml);
                parseSuccess = true;

            } catch (Exception e2) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Couldn't parse document fragment.", e2);
                }

                logger.error("Couldn't parse XML.", e);
                logError(e, xml);

                clearXML();
            }
        }

        if (parseSuccess) {
            CustomDocument document = (CustomDocument)xmlParser.getDocument();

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
        Document document = getDocument();

        if (document != null) {
            StringWriter stringWriter = new StringWriter();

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

    public List<QName[]> getBase64BinaryPaths() {
        return xmlTreeTableModel.getBase64BinaryPaths();
    }

    /**
     * Returns null for a null document; otherwise the version, encoding and standalone flag are
     * copied from the document and whitespace and empty attributes are preserved.
     */
    public synchronized OutputFormat createOutputFormat(Document document) {
        if (document == null) {
            return null;
        }

        OutputFormat outputFormat = new OutputFormat();
        outputFormat.setPreserveSpace(true);
        outputFormat.setPreserveEmptyAttributes(true);
        outputFormat.setVersion(document.getXmlVersion());
        outputFormat.setEncoding(document.getXmlEncoding());
        outputFormat.setStandalone(document.getXmlStandalone());

        // The XML declaration is written only when the last parse saw one, so round-tripping keeps
        // its presence or absence; before any parse the declaration is always written.
        outputFormat.setOmitXMLDeclaration((xmlParser == null) ? false : !xmlParser.isXMLDeclarationExists());
        return outputFormat;
    }

    /**
     * The document is cleared before the source so the stored text stays null afterwards, letting
     * the next setXML with any text reparse.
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

        // Changing either visibility flag rebuilds the whole tree from the current DOM document;
        // setting the same value is a no-op.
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
        if (this.showNamespaceNodes != showNamespaceNodes) {
            this.showNamespaceNodes = showNamespaceNodes;
            setDocument(getDocument());
        }
    }

    /**
     * If any {@link XMLTreeTableNode} is in the process of being edited, this method will cause that editing to stop.
     */
    public void stopEditing() {
        if (xmlTreeTable.isEditing()) {
            // A cell editor may refuse to stop when its value is invalid; in that case the edit is
            // cancelled so editing always ends.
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
        // Returns the text before the first colon; for "ns:item" that is "ns", and for a name
        // without a colon or an empty name it is null.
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
        if (!(StrUtil.isEmpty(qualifiedName)) && qualifiedName.indexOf(':') > -1) {
            // For "ns:item" the index is 3 and the result is "item"; for "ns:" the index equals
            // the length and the result is the empty string. Names without a colon are returned
            // unchanged.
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
        // An empty or null prefix yields just the local part, so ("", "item") gives "item" and
        // ("ns", "item") gives "ns:item".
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
        NamedNodeMap attributes = element.getAttributes();

        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attr = (Attr)attributes.item(i);

            boolean equals = true;
            // A null name or value acts as a wildcard; with both null the first attribute, if any,
            // is returned.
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
        JTree tree = xmlTreeTable.getTree();
        // getRowCount grows as rows expand, so re-reading it each pass also expands newly revealed
        // descendants.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
    }

    // methods

    private void initComponents() {
        setLayout(new BorderLayout());

        addSchemaElementDialog = new AddSchemaElementDialog(getOwnerFrame());
        addSchemaAttributeDialog = new AddSchemaAttributeDialog(getOwnerFrame());

        baseComponentPanel = new JPanel(new BorderLayout());

        initTreeTable();

        noDocumentPanel = initNoDocumentPanel();
        errorsPanel = initErrorPanel();

        sliderPanelContainer = new ITKOJSliderPanelContainer();
        // The slider panels depend on the errors and validation panels created just above, so this
        // order must be kept.
        initBottomSliderPanel();

        // The bottom button bar is left out when Environment.isL2w() is true.
        if (!Environment.isL2w()) {
            add(bottomButtonPanel, BorderLayout.SOUTH);
        }
        sliderPanelContainer.addBaseComponent(baseComponentPanel);
        add(sliderPanelContainer, BorderLayout.CENTER);

        updateComponents();
    }

}
