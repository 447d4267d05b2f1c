package com.obvelor.lisa.ws.wss;

import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.action.SAMLTokenSignedAction;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.handler.RequestData;
import org.apache.ws.security.handler.WSHandler;
import org.apache.ws.security.saml.AssertionWrapper;
import org.apache.ws.security.saml.WSSecSignatureSAML;
import org.w3c.dom.Document;

/*
 * Signed (sender-vouches) SAML token action that inserts a prebuilt assertion from the handler
 * options when one is present, signed with the sender-vouches key the handler options name
 * (set by WSS4JInfo.SAML1AssertionToken).
 */
public class SAMLTokenSenderVouchesLisaAction extends SAMLTokenSignedAction {

	/** Handler option keys, as WSS4JInfo.SAML1AssertionToken sets them. */
	private static final String LISA_SAML_ASSERTION = "lisa.samlassertion";
	private static final String LISA_SAML_SENDERVOUCHES_CRYPTO = "lisa.saml.sendervouches.crypto";
	private static final String LISA_SAML_SENDERVOUCHES_KEY = "lisa.saml.sendervouches.key";
	private static final String LISA_SAML_SENDERVOUCHES_KEYPWD = "lisa.saml.sendervouches.keypwd";

	@Override
	public void execute(WSHandler handler, int actionToDo, Document doc, RequestData reqData) throws WSSecurityException {
		AssertionWrapper assertion = (AssertionWrapper) handler.getOption(LISA_SAML_ASSERTION);
		if (assertion == null) {
			// With no prebuilt assertion, the stock signed SAML behaviour applies unchanged.
			super.execute(handler, actionToDo, doc, reqData);
			return;
		}
		Crypto issuerCrypto = (Crypto) handler.getOption(LISA_SAML_SENDERVOUCHES_CRYPTO);
		String issuerKeyName = (String) handler.getOption(LISA_SAML_SENDERVOUCHES_KEY);
		String issuerKeyPassword = (String) handler.getOption(LISA_SAML_SENDERVOUCHES_KEYPWD);

		WSSecSignatureSAML wsSign = new WSSecSignatureSAML();
		wsSign.setWsConfig(reqData.getWssConfig());
		if (reqData.getSigKeyId() != 0) {
			wsSign.setKeyIdentifierType(reqData.getSigKeyId());
		}
		if (reqData.getSigAlgorithm() != null) {
			wsSign.setSignatureAlgorithm(reqData.getSigAlgorithm());
		}
		if (reqData.getSigDigestAlgorithm() != null) {
			wsSign.setDigestAlgo(reqData.getSigDigestAlgorithm());
		}
		if (reqData.getSignatureParts() != null && reqData.getSignatureParts().size() > 0) {
			wsSign.setParts(reqData.getSignatureParts());
		}
		// Sender-vouches: the sender signs with its own (issuer) key, there is no user key.
		wsSign.build(doc, null, assertion.getSAMLAssertion(), issuerCrypto, issuerKeyName, issuerKeyPassword, reqData.getSecHeader());
		reqData.getSignatureValues().add(wsSign.getSignatureValue());
	}
}
