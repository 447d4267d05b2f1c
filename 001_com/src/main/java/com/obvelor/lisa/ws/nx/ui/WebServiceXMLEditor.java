package com.obvelor.lisa.ws.nx.ui;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.DataSetBaseInfoEditor;
import com.obvelor.lisa.editor.DataSetController;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaMainPanel;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.lisa.xml.dataset.XMLDataSet;
import com.obvelor.lisa.xml.dataset.XMLDataSetController;
import com.obvelor.lisa.xml.dataset.XMLDataSetModel;
import com.obvelor.lisa.xml.dataset.XMLDataSetRecord;
import com.obvelor.lisa.xml.editor.XMLEditor;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.apache.axis.utils.SessionUtils;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The purpose of this class is to provide a place to override functionality in
 * either the base XMLEditor and/or the XMLTreeTable classes to support
 * web service specific features.
 */
public class WebServiceXMLEditor extends XMLEditor {

    /**
     * Namespace URI for XML Infoset XOP unit
     */
    @NonNls
    public static final String HTTP_WWW_W3_ORG_2004_08_XOP_INCLUDE = "http://www.w3.org/2004/08/xop/include";

    /**
     * Local Name of XML Infoset xop:Include child
     */
    @NonNls
    private static final String INCLUDE = "Include";

    /**
     * List of attachment listeners.
     */
    private List<AttachmentListener> attachmentListeners = new ArrayList<AttachmentListener>();

    /**
     * {@inheritDoc}
     */
    @Override
	protected void buildPopupMenu(ElementTreeTableNode elementTreeTableNode, JPopupMenu popupMenu, MouseEvent mouseEvent) {
        // Build the base popup-menu
        super.buildPopupMenu(elementTreeTableNode, popupMenu, mouseEvent);

        // Attachment actions are offered only on enabled, non-nil elements and only when some
        // listener will receive the attachment data.
        boolean fEnabled = elementTreeTableNode.isEnabled(0);
        boolean fIsNil = elementTreeTableNode.isNil();
        if (!fIsNil && fEnabled && attachmentListeners.size() > 0) {
            boolean fEnable;
            popupMenu.addSeparator();
            AddHrefAttributeNodeAction addHrefAttributeNodeAction = new AddHrefAttributeNodeAction(ModuleWS.resources.get("autogen.ws.nx.ui.WebServiceXMLEditor.str.0"), elementTreeTableNode);
            // href can be added only to a node that has an attribute map and no href yet, which
            // keeps repeated clicks from stacking references.
            fEnable = (elementTreeTableNode.getDOMNode().getAttributes() != null) && (elementTreeTableNode.getDOMNode().getAttributes().getNamedItem("href") == null);
            addHrefAttributeNodeAction.setEnabled(fEnable);
            popupMenu.add(new JMenuItem(addHrefAttributeNodeAction));

            AddXOPIncludeNodeAction addXOPIncludeNodeAction = new AddXOPIncludeNodeAction(ModuleWS.resources.get("autogen.ws.nx.ui.WebServiceXMLEditor.str.2"), elementTreeTableNode);
            // Disabled only when the first child is already an xop:Include in the XOP namespace;
            // any other first child, or none, still allows an include.
            fEnable = (elementTreeTableNode.getDOMNode().getFirstChild() == null)
                || !HTTP_WWW_W3_ORG_2004_08_XOP_INCLUDE.equals(elementTreeTableNode.getDOMNode().getFirstChild().getNamespaceURI())
                || !INCLUDE.equals(elementTreeTableNode.getDOMNode().getFirstChild().getLocalName());
            addXOPIncludeNodeAction.setEnabled(fEnable);
            popupMenu.add(new JMenuItem(addXOPIncludeNodeAction));
        }

        // Data set creation does not depend on listeners or nil state, only on the element being
        // enabled.
        if (fEnabled) {
            popupMenu.addSeparator();
            popupMenu.add(new JMenuItem(new CreateXMLDataSetAction(ModuleWS.resources.get("autogen.ws.nx.ui.WebServiceXMLEditor.str.5"), elementTreeTableNode)));
        }
    }

    /**
     * Add an attachment listener.
     * @param attachmentListener {@link com.obvelor.lisa.ws.nx.ui.WebServiceXMLEditor.AttachmentListener}.
     */
    public void addAttachmentListener(AttachmentListener attachmentListener) {
        attachmentListeners.add(attachmentListener);
    }

    /** Fire an add attachment event.
     * @param strCid "Content ID".
     * @param strData Binary data as a string.
     * @param type Type of binary data.
     */
    private void fireAddAttachment(String strCid, String strData, AttachmentListener.Type type) {
        for (AttachmentListener attachmentListener : attachmentListeners) {
            attachmentListener.addAttachment(strCid, strData, type);
        }
    }

    /**
     * Create an XML data set that will allow the
     * data associated with this <code>Element</code> to be modified later.
     */
    private class CreateXMLDataSetAction extends AbstractAction {

        /**
         * The <code>ElementTreeTableNode</code> to create a record for.
         */
        private ElementTreeTableNode elementTreeTableNode;

        /**
         * Whether the last data set record was written successfully.
         */
        private boolean recordWritten;

        /**
         * Constructor.
         *
         * @param strName The name of this action, not <code>null</code>.
         * @param elementTreeTableNode The <code>ElementTreeTableNode</code> to
         *        create a record for, not <code>null</code>.
         */
        public CreateXMLDataSetAction(String strName, ElementTreeTableNode elementTreeTableNode) {
            super(strName);
            this.elementTreeTableNode = elementTreeTableNode;
        }

        /**
         * {@inheritDoc}
         */
        public void actionPerformed(ActionEvent actionEvent) {

            LisaMainPanel lisaMainPanel = LisaFrame.getLisaMainPanel();

            // Get the test case editor
            TestCaseEditor testCaseEditor = (TestCaseEditor)lisaMainPanel.getCurrentActiveAppPanel();

            // Get the selected test step
            TestNodeInfo testNodeInfo = testCaseEditor.getModelEditor().getSelectedStep();
            // Both guards stop before anything is created, so an early return leaves the test case
            // and XML untouched.
            if (testNodeInfo == null) {
                logger.info("No test step, XML data set cannot be created.");
                return;
            }

            // Get the test case
            TestCaseInfo testCaseInfo  = testCaseEditor.getTestCaseInfo();
            if (testCaseInfo == null) {
                logger.info("No test case, XML data set cannot be created.");
                return;
            }

            // Create the XML data set controller
            XMLDataSetController xmlDataSetController = (XMLDataSetController)DataSetController.factory(testCaseInfo, XMLDataSet.class.getName());
            xmlDataSetController.setEditorTarget(testCaseInfo, testNodeInfo);

            // Create the record
            createDataSetRecord(xmlDataSetController);
            if (!recordWritten) {
                return;
            }

            // Change the XML with the property
            updateXMLWithProperty(xmlDataSetController);

            // Add the data set to the test step and test case
            testNodeInfo.dataSets.add(xmlDataSetController);
            // The controller is registered on both the step and the test case before the graph is
            // rebuilt, so the rebuilt graph and the selection can find it.
            testCaseInfo.dataSets.add(xmlDataSetController);

            testCaseEditor.getModelEditor().rebuildGraph();
            testCaseEditor.getModelEditor().dataModelChanged();
            testCaseEditor.getModelEditor().selectController(xmlDataSetController);

            // Edit the data set
            final DataSetBaseInfoEditor dataSetBaseInfoEditor = new DataSetBaseInfoEditor(xmlDataSetController);
            try {

                // Failures while running the data set editor are only logged; the data set and the
                // XML replacement already applied stay in place.
                dataSetBaseInfoEditor.executeDataSet(true);

            } catch (Exception exception) {
                logger.error("An unexpected exception occurred.", exception);
            }
        }

        /**
         * Create a new data set record.
         *
         * @param xmlDataSetController The controller for the new
         *        <code>DataSet</code> object, not <code>null</code>.
         */
        private void createDataSetRecord(XMLDataSetController xmlDataSetController) {

            Element element = elementTreeTableNode.getDOMElement();

            // Create a string writer and use the XMLSerializer to
            // serialize the DOM node to string (XML).
            StringWriter stringWriter = new StringWriter();
            OutputFormat outputFormat = new OutputFormat();
            outputFormat.setOmitXMLDeclaration(true);
            XMLSerializer xmlSerializer = new XMLSerializer(stringWriter, outputFormat);
            // If serialization fails, data stays null and a record is still added with null XML.
            String data = null;
            try {
                xmlSerializer.serialize(element);
                data = stringWriter.toString();
            } catch (IOException IOException) {
                logger.info("Couldn't serialize selected element.", IOException);
            }

            // Create a data set record to hold this XML
            XMLDataSetModel xmlDataSetModel = xmlDataSetController.createXMLDataSetModel();
            XMLDataSetRecord xmlDataSetRecord;
            recordWritten = false;
            try {
                xmlDataSetRecord = xmlDataSetModel.add();
                xmlDataSetRecord.setXML(data);
                xmlDataSetModel.write();
                recordWritten = true;
            } catch (IOException IOException) {
                logger.info("Couldn't create XML data set record.", IOException);
            }
        }

        /**
         * Replace the selected XML node with the data set property.
         *
         * @param xmlDataSetController The controller for the new
         *        <code>DataSet</code> object, not <code>null</code>.
         */
        private void updateXMLWithProperty(XMLDataSetController xmlDataSetController) {

            // Get parent node for the selected element
            XMLTreeTableNode xmlTreeTableNodeParent = (XMLTreeTableNode)elementTreeTableNode.getParent();
            // Create the replacement text node
            TextTreeTableNode textTreeTableNode = new TextTreeTableNode(xmlTreeTableNodeParent.getDocumentTreeTableNode().getDOMDocument());

            // Create the replacement text
            String text = "{{" + xmlDataSetController.getName() + "}}";
            // Column 5 carries the node value; the text becomes the data set name in double
            // braces, e.g. a set named Orders gives {{Orders}}.
            textTreeTableNode.setValueAt(text, 5);

            // Replace the child
            Node xmlDomNodeParent = xmlTreeTableNodeParent.getDOMNode();
            // The original element is removed from the DOM here and replaced by the property text,
            // so its content survives only in the data set record.
            xmlDomNodeParent.replaceChild(textTreeTableNode.getDOMNode(), elementTreeTableNode.getDOMNode());

            // Update the tree table
            setDocument(xmlTreeTableNodeParent.getDocumentTreeTableNode().getDOMDocument());

            // Reset the selection
            JTree jTree = xmlTreeTable.getTree();
            TreePath treePath = new TreePath(xmlTreeTableNodeParent.getPath());
            jTree.setSelectionPath(treePath);
        }
    }

    /**
     * This <code>Action</code> class is used to adding a HREF attribute to a incoming node.
     */
    private class AddHrefAttributeNodeAction extends XMLEditor.AddNodeAction {

        /** Binary data as a string. */
        private String strData;
        /** "Content ID". */
        private String strCid;

        /**
         * Constructor.
         *
         * @param strName The name of this action, not <code>null</code>.
         * @param elementTreeTableNode The <code>ElementTreeTableNode</code> to
         *        add the <code>AttributeNode</code> to, not <code>null</code>.
         */
        public AddHrefAttributeNodeAction(String strName, ElementTreeTableNode elementTreeTableNode) {
            super(strName, elementTreeTableNode);
        }

        /**
         * {@inheritDoc}
         */
        public void actionPerformed(ActionEvent actionEvent) {
            // Fields are reset before the base action runs, since createChildNode fills them
            // during that call and the event must not reuse stale values.
            strCid = "";
            strData = "";
            super.actionPerformed(actionEvent);
            WebServiceXMLEditor.this.fireAddAttachment(strCid, strData, AttachmentListener.Type.TEXT);
        }

        /**
         * {@inheritDoc}
         */
        @Override
		protected XMLTreeTableNode createChildNode() {

            // Index 5 is the value column and index 0 the name column, as used throughout these
            // actions.
            AttributeTreeTableNode attributeTreeTableNode = new AttributeTreeTableNode(getParentNode().getDocumentTreeTableNode().getDOMDocument());

            // Accumulate attachment data and cid
            strData = getParentNode().getDOMNode().getTextContent();
            getParentNode().setValueAt("", 5);
            // The content ID is the element's local name, an equals sign and a generated session
            // id, e.g. image=<id>, which gives each attachment a distinct reference.
            strCid = getParentNode().getDOMNode().getLocalName() + "=" + SessionUtils.generateSessionId();

            // The href value uses the cid: scheme so it points at the attachment carrying the same
            // content ID.
            attributeTreeTableNode.setValueAt("cid:" + strCid + "", 5);
            attributeTreeTableNode.setValueAt("href", 0);

            return attributeTreeTableNode;
        }
    }

    /**
     * This <code>Action</code> class is used to adding a xop:Include as a first child of a incoming node.
     * Also, you'll have a href attribute and xmlns:xop attribute.
     */
    private class AddXOPIncludeNodeAction extends XMLEditor.AddNodeAction {

        /** Binary data as a string. */
        private String strData;
        /** "Content ID". */
        private String strCid;

        /**
         * Constructor.
         *
         * @param strName The name of this action, not <code>null</code>.
         * @param elementTreeTableNode The <code>ElementTreeTableNode</code> to
         *        add the xop:Include <code>ElementNode</code> to, not <code>null</code>.
         */
        public AddXOPIncludeNodeAction(String strName, ElementTreeTableNode elementTreeTableNode) {
            super(strName, elementTreeTableNode);
        }

        /**
         * {@inheritDoc}
         */
        public void actionPerformed(ActionEvent actionEvent) {
            // Same reset as the href action; the payload is announced as BASE64 instead of TEXT.
            strCid = "";
            strData = "";
            super.actionPerformed(actionEvent);
            WebServiceXMLEditor.this.fireAddAttachment(strCid, strData, AttachmentListener.Type.BASE64);
        }

        /**
         * {@inheritDoc}
         */
        @Override
		protected XMLTreeTableNode createChildNode() {

            ElementTreeTableNode elementTreeTableNode = new ElementTreeTableNode(getParentNode().getDocumentTreeTableNode().getDOMDocument());

            // Accumulate attachment data and cid
            strData = getParentNode().getDOMNode().getTextContent();
            getParentNode().setValueAt("", 5);
            strCid = getParentNode().getDOMNode().getLocalName() + "=" + SessionUtils.generateSessionId();

            // Create <xop:Include> element tree table node
            elementTreeTableNode.setValueAt("xop:Include", 0);

            // Create href attribute tree table node
            AttributeTreeTableNode attributeTreeTableNodeHref = new AttributeTreeTableNode(getParentNode().getDocumentTreeTableNode().getDOMDocument());
            // Each attribute is attached to the new element before its value and name are set.
            elementTreeTableNode.add(attributeTreeTableNodeHref, true);
            attributeTreeTableNodeHref.setValueAt("cid:" + strCid + "", 5);
            attributeTreeTableNodeHref.setValueAt("href", 0);

            // Create xmlns:xop attribute tree table node
            AttributeTreeTableNode attributeTreeTableNodeXMLNSXOP = new AttributeTreeTableNode(getParentNode().getDocumentTreeTableNode().getDOMDocument());
            elementTreeTableNode.add(attributeTreeTableNodeXMLNSXOP, true);
            // The xmlns:xop declaration is added explicitly so the xop prefix used in the element
            // name is bound in the edited document.
            attributeTreeTableNodeXMLNSXOP.setValueAt(HTTP_WWW_W3_ORG_2004_08_XOP_INCLUDE, 5);
            attributeTreeTableNodeXMLNSXOP.setValueAt("xmlns:xop", 0);

            return elementTreeTableNode;
        }
    }

    /**
     * Attachment listener interface.
     */
    public interface AttachmentListener {

        /** Encoding type. */
        public enum Type {
            /** Base64. */
            BASE64, 
            /** Hex. */
            HEX, 
            /** Text. */
            TEXT;
        }

        /** Add an attachment to the model.
         * @param strCid "Content ID".
         * @param strData String of binary data.
         * @param type Encoding type.
         */
        void addAttachment(String strCid, String strData, Type type);
    }
}
