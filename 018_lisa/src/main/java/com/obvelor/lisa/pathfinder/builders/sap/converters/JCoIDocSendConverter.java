/*
 * Converts JCoIDoc send calls into VSEFrames that carry the raw request as their single argument,
 * with no configuration of their own.
 */
package com.obvelor.lisa.pathfinder.builders.sap.converters;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.trackers.SAPInfo;
import com.obvelor.lisa.remote.vse.VSEFrame;

import java.util.Collections;
import java.util.Map;

public class JCoIDocSendConverter extends AbstractSAPFrameConverter {

	private static final String JCO_IDOC = "com.sap.conn.idoc.jco.JCoIDoc";
	/**
	 * JVM descriptor: an IDocDocumentList, a char, a JCoDestination and a String, returning void.
	 */
	private static final String JCO_IDOC_SEND_SIGNATURE =
	"(Lcom/sap/conn/idoc/IDocDocumentList;CLcom/sap/conn/jco/JCoDestination;Ljava/lang/String;)V";

	
	public boolean canConvert(TransactionFrame frame) {
		return JCO_IDOC.equals(frame.getClassName()) && 
		JCO_IDOC_SEND_SIGNATURE.equals(frame.getSignature());
	}
	
	@Override
	protected VSEFrame getVSEFrame(TransactionFrame frame, SAPInfo info) {
		VSEFrame vseFrame = new VSEFrame(frame);
		vseFrame.setOperation(frame.getDisplay());
		// No destination element is prepended even though the call takes a destination, and no
		// second argument set is filled.
		vseFrame.setArgumentsXML(new String[]{frame.getRequest()});
		vseFrame.setResultXML(frame.getResponse());
		return vseFrame;
	}

	@Override
	protected Map<String, String> getFrameSpecificConfigInfo(TransactionFrame frame, SAPInfo info) {
		return Collections.emptyMap();
	}

}
