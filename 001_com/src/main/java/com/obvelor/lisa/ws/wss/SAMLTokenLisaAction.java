/*
 * Adds an unsigned SAML token to the outgoing security header, using a prebuilt assertion stored
 * in the handler options under lisa.samlassertion when one is set, and otherwise falling back to
 * the inherited unsigned action, which creates the assertion itself.
 */
package com.obvelor.lisa.ws.wss;

import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.action.SAMLTokenUnsignedAction;
import org.apache.ws.security.handler.RequestData;
import org.apache.ws.security.handler.WSHandler;
import org.apache.ws.security.message.WSSecSAMLToken;
import org.apache.ws.security.saml.AssertionWrapper;
import org.w3c.dom.Document;

/*
 * Unsigned SAML token action that inserts a prebuilt assertion from the
 * handler options when one is present.
 */
public class SAMLTokenLisaAction extends SAMLTokenUnsignedAction {

	@Override
	public void execute(WSHandler handler, int actionToDo, Document doc, RequestData reqData) throws WSSecurityException {
		AssertionWrapper assertion = (AssertionWrapper) handler.getOption("lisa.samlassertion");
		if (assertion == null) {
			super.execute(handler, actionToDo, doc, reqData);
		} else {
			WSSecSAMLToken wsSign = new WSSecSAMLToken();
			wsSign.setWsConfig(reqData.getWssConfig());
			// Builds the token from the wrapped assertion and inserts it into the request's
			// existing security header in the document.
			wsSign.build(doc, assertion.getSAMLAssertion(), reqData.getSecHeader());
		}
	}
}
