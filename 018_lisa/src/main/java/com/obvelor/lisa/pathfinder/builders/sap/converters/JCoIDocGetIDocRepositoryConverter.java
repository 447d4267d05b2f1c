/*
 * Converts JCoIDoc getIDocRepository calls into VSEFrames identified only by the destination
 * element, adding no configuration of its own.
 */
package com.obvelor.lisa.pathfinder.builders.sap.converters;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.trackers.SAPInfo;
import com.obvelor.lisa.remote.vse.VSEFrame;

import java.util.Collections;
import java.util.Map;

public class JCoIDocGetIDocRepositoryConverter extends AbstractSAPFrameConverter {

	private static final String JCO_IDOC = "com.sap.conn.idoc.jco.JCoIDoc";
	/**
	 * JVM descriptor: takes a JCoDestination and returns an IDocRepository.
	 */
	private static final String JCO_IDOC_GET_IDOC_REPOSITORY_SIGNATURE =
	"(Lcom/sap/conn/jco/JCoDestination;)Lcom/sap/conn/idoc/IDocRepository;";

	public boolean canConvert(TransactionFrame frame) {
		// Requires the exact class name and this descriptor, so only the one-argument overload
		// matches.
		return JCO_IDOC.equals(frame.getClassName()) && 
		JCO_IDOC_GET_IDOC_REPOSITORY_SIGNATURE.equals(frame.getSignature());
	}
	
	@Override
	protected VSEFrame getVSEFrame(TransactionFrame frame, SAPInfo info) {
		VSEFrame vseFrame = new VSEFrame(frame);
		String dnArg = getDestinationNameArgFromInfo(info);
		vseFrame.setOperation(frame.getDisplay());
		// The request body is left out; both argument sets hold just the destination element.
		vseFrame.setArgumentsXML(new String[]{dnArg});
		vseFrame.setArgumentsXML2(new String[]{dnArg});
		vseFrame.setResultXML(frame.getResponse());
		return vseFrame;
	}

	@Override
	protected Map<String, String> getFrameSpecificConfigInfo(TransactionFrame frame, SAPInfo info) {
		return Collections.emptyMap();
	}

}
