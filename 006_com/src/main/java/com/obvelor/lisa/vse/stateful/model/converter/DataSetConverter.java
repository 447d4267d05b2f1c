/*
 * Converts DataSet objects by going through the DataSet's own XML form. On marshal the DataSet
 * writes its XML to a string, which is parsed into a DOM and replayed node by node onto the
 * XStream writer. On unmarshal the reader's current element and everything below it are copied
 * into a fresh DOM document, whose root element is handed to DataSetImpl.createDataSet. The
 * element named DataSet is not re-opened on marshal, so its attributes and children land on the
 * element the caller already opened.
 */
package com.obvelor.lisa.vse.stateful.model.converter;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.DataSetImpl;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.xstream.converters.ConversionException;
import com.obvelor.util.XMLUtils;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Converter for DataSet objects
 */
public class DataSetConverter implements Converter {
    private static Logger logger = LoggerFactory.getLogger(DataSetConverter.class);
    public static final String CREATE_DATASET_NODE = "CREATE_DATASET_NODE";

    /**
     * Defines the mandatory copyright notice to the class internally.
     */
    @NonNls
    public static final String copyrightNotice = "Copyright 2015 Sample Vendor Inc.  All rights reserved";

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        DataSet dataSet = (DataSet) source;
        StringWriter dataSetString = new StringWriter();
        try {
            // A RemoteException is only logged; whatever text was written by then is still passed
            // on to parsing below.
            dataSet.writeXML(new PrintWriter(dataSetString));
        } catch (RemoteException e) {
            logger.error("Error writing DataSet XML", e);
        }

        translateStringXMLToXStreamNode(writer, dataSetString.toString());
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        Document dataSetDocument = null;
        try {
            // The new document's root takes the current reader element's name, for example DataSet
            // when called from RequestConverter, with its attributes copied over.
            dataSetDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element dataSetNode = dataSetDocument.createElement(reader.getNodeName());
            processAttributes(reader, dataSetNode);
            dataSetDocument.appendChild(dataSetNode);
            processNode(reader, context, dataSetNode, dataSetDocument);
            return DataSetImpl.createDataSet(dataSetDocument.getDocumentElement());
        } catch (ParserConfigurationException e) {
            logger.error("Error unmarshalling DataSet XML", e);
            throw new RuntimeException(e.getMessage(), e);
        } catch (TestDefException e) {
            logger.error("Error creating DataSet", e);
            throw new ConversionException(e.getMessage(), e);
        }
    }

    private void processAttributes(HierarchicalStreamReader reader, Element node) {
        for (Iterator<String> it = reader.getAttributeNames(); it.hasNext();) {
            String attrName = it.next();
            node.setAttribute(attrName, reader.getAttribute(attrName));
        }
    }

    private void processNode(HierarchicalStreamReader reader, UnmarshallingContext context, Element node,
            Document dataSetDocument) {
        // Depth-first copy: each child element gets its attributes and text first, then its own
        // children, and the reader is moved back up after each one.
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            Element childNode = dataSetDocument.createElement(reader.getNodeName());
            processAttributes(reader, childNode);
            // Text is set before any children are appended, because setTextContent replaces all
            // existing children of the element.
            childNode.setTextContent(reader.getValue());
            node.appendChild(childNode);

            if (reader.hasMoreChildren()) {
                processNode(reader, context, childNode, dataSetDocument);
            }

            reader.moveUp();
        }
    }

    @Override
    public boolean canConvert(Class type) {
        // Matches any DataSet implementation, unlike the exact-class checks of the other
        // converters.
        return DataSet.class.isAssignableFrom(type);
    }

    private void translateStringXMLToXStreamNode(HierarchicalStreamWriter writer, String xml) {
        Document xmlDocument;
        try {
            xmlDocument = XMLUtils.openXMLDoc(new StringReader(xml), false);
            Element rootNode = xmlDocument.getDocumentElement();
            addDomNode(writer, rootNode);
        } catch (SAXException | IOException e) {
            logger.error("Error in parsing dataset XML", e);
            throw new RuntimeException(e.getMessage(), e);
        }

    }

    private void addDomNode(HierarchicalStreamWriter writer, Node node) {
        // The DataSet element is treated as a wrapper: its attributes and children go onto the
        // writer's current node, which the caller has already opened, so no second DataSet element
        // is nested inside it.
        if (!node.getNodeName().equals(ConverterConstants.DATASET_ALIAS)) {
            writer.startNode(node.getNodeName());
        }

        // Attributes are added before processChildNodes opens child elements, since the writer
        // attaches attributes to the node that is currently open.
        addAttributes(writer, node);
        processChildNodes(writer, node);

        if (!node.getNodeName().equals(ConverterConstants.DATASET_ALIAS)) {
            writer.endNode();
        }
    }

    private void processChildNodes(HierarchicalStreamWriter writer, Node node) {
        // recurse for child nodes
        if (node.hasChildNodes()) {
            NodeList childNodes = node.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); ++i) {
                Node childNode = childNodes.item(i);

                // Text nodes are trimmed and whitespace-only ones dropped, so formatting between
                // elements is not written as values; every other node type is written as a nested
                // node.
                if (childNode.getNodeType() == Node.TEXT_NODE) {
                    String value = childNode.getNodeValue().trim();
                    if (value.length() > 0) {
                        writer.setValue(value);
                    }
                } else {
                    addDomNode(writer, childNode);
                }
            }
        }
    }

    private void addAttributes(HierarchicalStreamWriter writer, Node node) {
        if (node.hasAttributes()) {
            NamedNodeMap attributes = node.getAttributes();
            for (int i = 0; i < attributes.getLength(); ++i) {
                Node attribute = attributes.item(i);
                writer.addAttribute(attribute.getNodeName(), attribute.getNodeValue());
            }
        }
    }

    @SuppressWarnings("unused")
    private void printDataSetDocument(Document dataSetDocument) {
        OutputFormat format = new OutputFormat(dataSetDocument);
        format.setIndenting(true);

        XMLSerializer serializer;
        try {
            serializer = new XMLSerializer(System.out, format);
            serializer.serialize(dataSetDocument);
        } catch (IOException e) {
            logger.error("Error printing dataSetDocument");
        }
    }
}
