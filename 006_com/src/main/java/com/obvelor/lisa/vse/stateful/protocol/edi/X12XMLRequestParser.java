/*
 * Turns X12 EDI that has been rendered as XML into request data. doParseXml reads the XML into a
 * DOM root and lets XMLParserUtils turn nodes with attributes into arguments. saveResultsToRequest
 * then copies those arguments and attributes into the request and sets its operation from the
 * group and transaction elements. doParseXml must run before the other methods, because they use
 * the parser and root it sets.
 */
package com.obvelor.lisa.vse.stateful.protocol.edi;

import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.protocol.xml.XMLParserUtils;
import com.obvelor.lisa.vse.stateful.protocol.xml.XMLRequestParser;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

final class X12XMLRequestParser extends XMLRequestParser
{
    XMLParserUtils parser;
    private Element parseRoot;

    public X12XMLRequestParser(Request request)
    {
        super(request);
    }

    private Element getParseRootFromXML() throws IOException, SAXException
    {
        final Element root = XMLUtils.openXMLDocFromStrBuffer(getXmlForParsing(), false).getDocumentElement();
        return root;
    }

    @Override
    protected void doParseXml() throws IOException, SAXException
    {
        parseRoot = getParseRootFromXML();
        parser = new XMLParserUtils(parseRoot);
        parser.parseNodesWithAttributesIntoArguments();
    }

    @Override
    public String getOperationNameFromXML()
    {
        return parser.getOperationNameFromParsedElement();
    }

    @Override
    public void saveResultsToRequest()
    {
        getRequest().getArguments().addAll(parser.getArgumentWithAttrsParameterList());
        getRequest().getAttributes().addAll(parser.getAttributeParameterList());
        /*
        *   <interchange Standard="ANSI X.12">
        *     <group StandardVersion="00408A">
        *       <transaction DocType="HC">
        */
        String groupVersion = null, transactionDocType = null;
        // All descendants of the root are scanned in document order.
        List<Node> nodes = XMLUtils.getChildNodeList(parseRoot, false);
        for (Node node : nodes)
        {
            // The scan stops at the first transaction, so the version comes from the last group
            // element seen before it.
            if ("group".equals(node.getNodeName()))
            {
                groupVersion = getAttrValueFromNode(node, "StandardVersion");
            }
            else if ("transaction".equals(node.getNodeName()))
            {
                transactionDocType = getAttrValueFromNode(node, "DocType");
            }
            // The version is cut to six characters: DocType "HC" with version "004010X098" gives
            // "HC-004010", while "00408A" gives "HC-00408A".
            if (groupVersion != null && transactionDocType != null)
            {
                //use only first six char for group version
                getRequest().setOperation(groupVersion.length() <= 6 ? (transactionDocType + "-" + groupVersion) : (transactionDocType + "-" + groupVersion.substring(0, 6)));
                break;
            }
            else if (transactionDocType != null)
            {
                // A transaction found before any group sets the operation to the DocType alone. If
                // no transaction exists, the operation is left unchanged.
                getRequest().setOperation(transactionDocType);
                break;
            }
        }

    }

    private String getAttrValueFromNode(Node node, String attrName)
    {
        NamedNodeMap nnm = node.getAttributes();
        // Returns the value of the first attribute with the given name, or null if none matches.
        for (int loop = 0; loop < nnm.getLength(); loop++)
        {
            Attr attr = (Attr) nnm.item(loop);
            if (attrName.equals(attr.getName()))
            {
                return attr.getValue();
            }
        }
        return null;
    }
}
