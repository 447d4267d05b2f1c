package com.ca.sv.protocol.jcoidoc;

import com.sap.conn.idoc.IDocDocumentList;

/**
 * Defines the interface to be implemented in order to provide a way to   
 * identify SAP iDoc XML messages from the same conversation.
 */
public interface IdocIdentifier {

	/**
	 * Identifies request message from the same conversation.
	 *  
	 * @param idocDocuments The request iDoc document list for which a conversation identifier value will be computed.
	 * @return The identifier for the request contained in the {@link IDocDocumentList}<br> 
	 * parameter in string form.
	 */
	public String getRequestIdentifier(IDocDocumentList idocDocuments);
	
	/**
	 * Identifies response message from the same conversation.
	 *  
	 * @param idocDocuments The response iDoc document list for which a conversation identifier value will be computed.
	 * @return The identifier for the response contained in the {@link IDocDocumentList}<br> 
	 * parameter in string form.
	 */
	public String getResponseIdentifier(IDocDocumentList idocDocuments);

}
