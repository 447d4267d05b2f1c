package com.ca.sv.protocol.jcoidoc;

import com.ca.sv.protocol.jcoidoc.connector.JcoIdocConnector;
import com.obvelor.lisa.remote.utils.XMLUtils;
import com.obvelor.lisa.utils.Profiler;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.IDocXMLProcessor;
import com.sap.conn.idoc.jco.JCoIDoc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper class carrying the XML representation of an SAP iDoc document (list)
 * as well as an identifier for the message (request or response) it represents.<br>
 * The identifier has to be the same for the message which corresponds to it - being either a response for the request
 * or a request for response.<br>
 * The identifier is extracted by means of XPath expressions provided during instantiation.  
 */
public class IdocMessage {

	private static final Logger log = LoggerFactory.getLogger(IdocMessage.class);
	
	protected static final String DASH = "-";
	
	private String commaSeparatedIdentifierXpaths;

	private IDocDocumentList idocDocumentList;
	//these are the added bits by the wrapper
	private String idocXML = null;
	/**
	 * Left null by the constructor that takes only a document list, until setConversationId is
	 * called.
	 */
	private String conversationId = null;

	protected IdocMessage(String commaSeparatedIdentifierXpaths, String idocXML) {
		this.commaSeparatedIdentifierXpaths = commaSeparatedIdentifierXpaths;
		this.idocXML = idocXML;
		// The conversation id is derived at construction; changing the xpaths afterwards through
		// the setter does not recompute it.
		conversationId = JcoIdocConnector.getConcatenatedXpathValues(commaSeparatedIdentifierXpaths, DASH, idocXML);
	}

	protected IdocMessage(IDocDocumentList idocDocumentList) {
		// Neither the XML nor the conversation id is computed here, so both getters return null
		// until set.
		this.idocDocumentList = idocDocumentList;
	}

	protected IdocMessage(String commaSeparatedIdentifierXpaths, IDocDocumentList idocDocumentList) {
		//populate base fields
		this.idocDocumentList = idocDocumentList;

		//additional anci fields
		Profiler renderProfiler = Profiler.start(this, "IDocMessage render to xml");
		try {
			IDocXMLProcessor iDocXMLProcessor = null;
			Profiler processorProfiler = Profiler.start(this, "IDocMessage get processor");
			try {
				// The processor is obtained before rendering; if this throws, rendering is skipped
				// and every started profiler is still finished by the finally blocks.
				iDocXMLProcessor = JCoIDoc.getIDocFactory().getIDocXMLProcessor();
			} finally {
				if (processorProfiler != null) {
					processorProfiler.finish(null);
				}
			}
			// Profiler.start may return null, so each finish is guarded.
			Profiler renderingProfiler = Profiler.start(this, "IDocMessage get processor");
			try {
				idocXML = iDocXMLProcessor.render(idocDocumentList);
			} finally {
				if (renderingProfiler != null) {
					renderingProfiler.finish(null);
				}
			}
		} finally {
			if (renderProfiler != null) {
				renderProfiler.finish(null);
			}
		}
		if (log.isTraceEnabled()) {
			// Prettifying the whole document is costly, so it only runs when trace logging is on.
			log.trace(XMLUtils.prettify(idocXML));
		}
		// Runs only after idocXML has been rendered, since the xpaths are evaluated against that
		// XML.
		conversationId = JcoIdocConnector.getConcatenatedXpathValues(commaSeparatedIdentifierXpaths, DASH, idocXML);
	}

	/**
	 * @return The SAP iDoc document list carried by this object.
	 */
	public IDocDocumentList getIdocDocumentList() {
		return idocDocumentList;
	}

	/**
	 * @return The conversation/correlation identifier for the SAP iDoc<br>
	 * carried by this object.
	 */
	public String getConversationId() {
		return conversationId;
	}

	/**
	 * Lets subclasses or the package set an id for messages built without xpaths.
	 */
	protected void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	/**
	 * @return The XML string representation of the SAP iDoc carried by this object.
	 */
	public String getIdocXML() {
		return idocXML;
	}

	/**
	 * @return A String of comma separated xPath expressions used to extract the conversation identifier<br> 
	 * of the SAP iDoc carried by this object from its xml representation.
	 */
	public String getCommaSeparatedIdentifierXpaths() {
		return commaSeparatedIdentifierXpaths;
	}

	/**
	 * Sets the xPath expressions used to extract the conversation identifier<br> 
	 * of the SAP iDoc carried by this object from its xml representation.
	 *  
	 * @param commaSeparatedIdentifierXpaths string of comma separated xPath expressions
	 */
	public void setCommaSeparatedIdentifierXpaths(String commaSeparatedIdentifierXpaths) {
		// Only stores the expressions; the conversation id computed at construction is not
		// updated.
		this.commaSeparatedIdentifierXpaths = commaSeparatedIdentifierXpaths;
	}

}
