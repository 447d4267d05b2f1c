package com.ca.sv.protocol.jcoidoc;

import com.ca.sv.protocol.jcoidoc.connector.JcoIdocConnector;
import com.sap.conn.idoc.IDocDocumentList;

/**
 * Wrapper class carrying the XML representation of a SAP iDoc Idoc request (or response).<br>
 * Its representation as a simulation operation request is their conversation identifier 
 * value concatenation while the operation is whatever other data extracted by using 
 * an xPath expression out of the XML representation.    
 */
public class IdocRequestMessage extends IdocMessage {

	/**
	 * Kept only for the getter and setter; the operation name is computed once from the value
	 * passed at construction.
	 */
	private String commaSeparatedOperationXpaths;

	private String operationName;

	/**
	 * 
	 * @param commaSeparatedOperationXpaths String of comma separated xPath expressions used to extract the Iocd operation name.
	 * @param commaSeparatedIdentifierXpaths String of comma separated xPath expressions used to extract the conversation identifier.
	 * @param idocDocumentList	The {@link IDocDocumentList} carried by this object
	 */
	public IdocRequestMessage(String commaSeparatedOperationXpaths, String commaSeparatedIdentifierXpaths, IDocDocumentList idocDocumentList) {
		//populate base fields
		super(commaSeparatedIdentifierXpaths, idocDocumentList);
		//populate specialized fields
		setupOperationName(commaSeparatedOperationXpaths);
	}

	/**
	 * Instantiates {@link IdocMessage} without computing its conversation identifier value.
	 * 
	 * @param idocDocumentList	the {@link IDocDocumentList} carried by this object.
	 */
	public IdocRequestMessage(IDocDocumentList idocDocumentList) {
		//populate base fields
		super(idocDocumentList);
	}

	/**
	 * 
	 * @param commaSeparatedOperationXpaths String of comma separated xPath expressions used to extract the Iocd operation name.
	 * @param commaSeparatedIdentifierXpaths String of comma separated xPath expressions used to extract the conversation identifier.
	 * @param idocXML	The xml representation of the SAP iDoc carried by this object.
	 */
	public IdocRequestMessage(String commaSeparatedOperationXpaths, String commaSeparatedIdentifierXpaths, String idocXML) {
		//populate base fields
		super(commaSeparatedIdentifierXpaths, idocXML);
		//populate specialized fields
		setupOperationName(commaSeparatedOperationXpaths);
	}

	//operation identification business logic
	private void setupOperationName(String commaSeparatedOperationXpaths) {
		//configure expressions 
		this.commaSeparatedOperationXpaths = commaSeparatedOperationXpaths;
		//use it
		this.operationName = JcoIdocConnector.getConcatenatedXpathValues(commaSeparatedOperationXpaths, DASH, super.getIdocXML());
	}

	/**
	 * @return The Iocd operation name.
	 */
	public String getOperationName() {
		// Null when the instance was built from a document list alone, since setupOperationName is
		// then never called.
		return operationName;
	}

	/**
	 * @return A String of comma separated xPath expressions used to extract<br>
	 * the Iocd operation name of the SAP iDoc carried by this object from its xml representation.
	 */
	public String getCommaSeparatedOperationXpaths() {
		return commaSeparatedOperationXpaths;
	}

	/**
	 * Sets the xPath expressions used to extract the Iocd<br> 
	 * operation name of the SAP iDoc carried by this object from its xml representation.
	 *  
	 * @param commaSeparatedOperationXpaths string of comma separated xPath expressions
	 */
	public void setCommaSeparatedOperationXpaths(String commaSeparatedOperationXpaths) {
		// Does not recompute the operation name.
		this.commaSeparatedOperationXpaths = commaSeparatedOperationXpaths;
	}

}
