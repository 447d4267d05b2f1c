package com.obvelor.lisa.vse.stateful.model.xml;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.DataSetImpl;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.util.DocumentParser;

import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.RemoteException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Context to deal with the data set XML element of a request.
 *
 */
public class DataSetContext extends DocumentParser.Context {

	@NonNls
	public static final String copyrightNotice = "Copyright 2015 Example Vendor.  All rights reserved";

	/* the data set tag */
	public static final Tag DATASET_TAG = new Tag("DataSet", "DataSet");

	private Request request;
	private static Logger logger = LoggerFactory.getLogger(DataSetContext.class);
	private Document dataSetDocument;
	/**
	 * This flag belongs to this context, so each parse has its own. It stays true from the
	 * constructor until the DataSet element closes.
	 */
	private boolean inDataSetNode = false;
	/* make a context to read in request */
	public DataSetContext(String tag, Attributes attributes, Request request) {
			this.request = request;
			inDataSetNode = true;
	    try {
				createDataSetNode(tag, attributes);
			} catch (ParserConfigurationException e) {
				logger.error("Error in creating dataSetNode" , e);
			}
	}

	private void createDataSetNode(String tag, Attributes attributes)
			throws ParserConfigurationException {
		dataSetDocument = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().newDocument();
		dataSetDocument.appendChild(createNode(tag, attributes));
	}

	/* let the caller check if this tag should be processed by this context */
	static boolean canProcess(String tagName) {
		// Tags nested inside the data set are handed to this context's children, not asked here.
		return DATASET_TAG.isUs(tagName);
	}
	
	/* print the data set */
	static final void writeXML(PrintWriter out, Request request) {
		// don't do anything when empty
		if(request.getDataSet() != null){
			DataSet dataSet = request.getDataSet();
			try {
				dataSet.writeXML(out);
			} catch (RemoteException e) {
				logger.error("Error in serializing dataSet ", e);
				// A RemoteException is wrapped so that writeXML needs no checked exception.
				throw new RuntimeException(e.getMessage(), e);
			}	
		}
	}

	/* the engine will call this for each child element of the data set */
	protected DocumentParser.Context getNextContext(String tag, Attributes attributes)
			throws Exception {
		if (inDataSetNode) {
			return new DataSetChildNodeContext(tag, attributes,
					dataSetDocument.getDocumentElement());
		} else {
		throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.ParameterListContext.str.8", new String[] {tag}));
	}
	}

	/* create the final data set */
	protected void elementComplete(String tag) {

		if (DATASET_TAG.isUs(tag)) {

			try {
				// A TestDefException is logged and rethrown unchecked so that loading fails,
				// and the flag is still cleared.
				request.setDataSet(DataSetImpl.createDataSet(dataSetDocument
						.getDocumentElement()));
			} catch (TestDefException e) {
				logger.error("Error creating DataSet", e);
				throw new RuntimeException(e.getMessage(), e);
			} finally {
				inDataSetNode = false;
			}
		}
	}

	private Element createNode(String tag, Attributes attributes) {
		Element node = dataSetDocument.createElement(tag);
		for (int loop = 0; loop < attributes.getLength(); loop++) {
			node.setAttribute(attributes.getQName(loop),
					attributes.getValue(loop));
		}
		return node;
	}

	private void printDataSetDocument() {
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

	private class DataSetChildNodeContext extends DocumentParser.Context {
		Element parentNode;
		Element currentNode;

		DataSetChildNodeContext(String tag, Attributes attributes,
				Element parentNode) {
			this.parentNode = parentNode;
			// The node is attached to its parent only when text arrives or a child element starts.
			currentNode = createNode(tag, attributes);
		}

		protected void setElementValue(String text) {
			currentNode.setTextContent(text);
			parentNode.appendChild(currentNode);
		}

		protected DocumentParser.Context getNextContext(String tag, Attributes attributes)
				throws Exception {
			if (inDataSetNode) {
				// A node with child elements is attached here, since it may never receive
				// setElementValue.
				parentNode.appendChild(currentNode);
				return new DataSetChildNodeContext(tag, attributes, currentNode);
			} else {
				throw new IllegalArgumentException(
						ModuleVSE.resources
								.get("autogen.vse.stateful.jpamodel.xml.ParameterListContext.str.8",
										new String[] { tag }));
			}
		}
	}

}
