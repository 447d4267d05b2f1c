package com.ca.sv.protocol.jcoidoc;

import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocDocumentList;

/**
 * Default implementation of the {@link IdocIdentifier} interface.<br>
 * Uses Sender/Recipient Partner Type and Partner Number details from the 
 * IDoc message to identify the conversation. 
 */
public class DefaultIdentifier implements IdocIdentifier {

	private static final String DASH = "-";

	@Override
	public String getRequestIdentifier(IDocDocumentList idocDocuments) {
		// Only the first IDoc in the list is used; an empty list, or a null result from first(),
		// is not guarded here.
		IDocDocument firstIdoc = idocDocuments.first();		
		return new StringBuffer().append(firstIdoc.getSenderPartnerType()).append(DASH).append(firstIdoc.getSenderPartnerNumber()).append(DASH).append(firstIdoc.getRecipientPartnerType()).append(DASH).append(firstIdoc.getRecipientPartnerNumber()).toString();             
	}

	@Override
	public String getResponseIdentifier(IDocDocumentList idocDocuments) {
		IDocDocument firstIdoc = idocDocuments.first();
		// Same four fields as the request identifier in reverse partner order, so a response from
		// B to A yields the same key as a request from A to B, e.g. request "LS-A-LS-B" and reply
		// "LS-A-LS-B".
		return new StringBuffer().append(firstIdoc.getRecipientPartnerType()).append(DASH).append(firstIdoc.getRecipientPartnerNumber()).append(DASH).append(firstIdoc.getSenderPartnerType()).append(DASH).append(firstIdoc.getSenderPartnerNumber()).toString();             
	}

}
