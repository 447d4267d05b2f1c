/*
 * Supplies a WS-Security configuration that returns LISA-specific SAML token actions and a binary
 * security token processor, and defers to the WSSConfig defaults for every other action code or
 * element. The constructor takes the BSP-compliance setting from WebServiceNode and accepts custom
 * password types.
 */
package com.obvelor.lisa.ws.wss;

import com.obvelor.lisa.dynexec.axis.WebServiceNode;

import javax.xml.namespace.QName;

import org.apache.ws.security.WSSConfig;
import org.apache.ws.security.WSSecurityEngine;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.action.Action;
import org.apache.ws.security.processor.Processor;

/*
 * Swaps in the LISA-specific SAML token actions and binary security token processor.
 */
public class WSSConfigOverride extends WSSConfig {
	public WSSConfigOverride() {
		super();
		setWsiBSPCompliant(WebServiceNode.isWsiBSPCompliant0());
		setHandleCustomPasswordTypes(true);
	}

	@Override
	public Action getAction(int action) throws WSSecurityException {
		// unsigned SAML token action
		if (8 == action)
			return new SAMLTokenLisaAction();
		// sender-vouches SAML token action
		if (16 == action)
			return new SAMLTokenSenderVouchesLisaAction();
		return super.getAction(action);
	}

	@Override
	public Processor getProcessor(QName el) throws WSSecurityException {
		// Each lookup creates a new processor rather than sharing one instance.
		if (WSSecurityEngine.binaryToken.equals(el)) {
			return new LisaBinarySecurityTokenProcessor();
		} else {
			return super.getProcessor(el);
		}
	}

}
