package com.ca.sv.protocol.jcoidoc;

import com.sap.conn.idoc.IDocDocumentList;

/**
 * Wrapper class carrying the XML representation of an SAP iDoc Idoc response.
 */
public class IdocResponseMessage extends IdocMessage {

	/**
	 * 
	 * @param commaSeparatedIdentifierXpaths String of comma separated xPath expressions used to extract the conversation identifier.
	 * @param idocDocumentList	The {@link IDocDocumentList} carried by this object
	 */
	public IdocResponseMessage(String commaSeparatedIdentifierXpaths, IDocDocumentList idocDocumentList) {
		// Renders the list to XML and derives the conversation id from it.
		super(commaSeparatedIdentifierXpaths, idocDocumentList);
	}

	/**
	 * 
	 * @param commaSeparatedIdentifierXpaths String of comma separated xPath expressions used to extract the conversation identifier.
	 * @param idocXML	The xml representation of the SAP iDoc carried by this object.
	 */
	public IdocResponseMessage(String commaSeparatedIdentifierXpaths, String idocXML) {
		// The XML is taken as is and only used for xpath extraction; no document list is set.
		super(commaSeparatedIdentifierXpaths, idocXML);
	}

	/**
	 * Instantiates {@link IdocMessage} without computing its conversation identifier value.
	 * 
	 * @param idocDocumentList	the {@link IDocDocumentList} carried by this object.
	 */
	public IdocResponseMessage(IDocDocumentList idocDocumentList) {
		// Neither XML nor conversation id is computed.
		super(idocDocumentList);
	}

}
