/*
 * Converts recorded IDoc XML parse calls into VSEFrames that carry the raw request as their only
 * argument, and adds no configuration beyond the common destination entries.
 */
package com.obvelor.lisa.pathfinder.builders.sap.converters;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.trackers.SAPInfo;
import com.obvelor.lisa.remote.vse.VSEFrame;

import java.util.Collections;
import java.util.Map;

public class IDocXMLProcessorParseConverter extends AbstractSAPFrameConverter {

	private static final String IDOC_XMLPROCESSOR = "com.sap.conn.idoc.IDocXMLProcessor";
	/**
	 * JVM method descriptor: takes an IDocRepository and a String, returns an IDocDocumentList.
	 */
	private static final String IDOC_XMLPROCESSOR_PARSE_SIGNATURE = 
	"(Lcom/sap/conn/idoc/IDocRepository;Ljava/lang/String;)Lcom/sap/conn/idoc/IDocDocumentList;";
	private static final String IDOC_XMLPROCESSOR_DEFAULT_IMPL = 
	"com.sap.conn.idoc.rt.xml.DefaultIDocXMLProcessor";


	/**
	 * Matches the default processor implementation class, not the interface, and only the parse
	 * overload with the descriptor above.
	 */
	public boolean canConvert(TransactionFrame frame) {
		return IDOC_XMLPROCESSOR_DEFAULT_IMPL.equals(frame.getClassName()) && 
		IDOC_XMLPROCESSOR_PARSE_SIGNATURE.equals(frame.getSignature());
	}
	
	@Override
	protected VSEFrame getVSEFrame(TransactionFrame frame, SAPInfo info) {
		VSEFrame vseFrame = new VSEFrame(frame);
		vseFrame.setOperation(frame.getDisplay());
		// No destination-name element is prepended and no second argument set is filled, unlike
		// the RFC converters.
		vseFrame.setArgumentsXML(new String[]{frame.getRequest()});
		vseFrame.setResultXML(frame.getResponse());
		return vseFrame;
	}

	@Override
	protected Map<String, String> getFrameSpecificConfigInfo(TransactionFrame frame, SAPInfo info) {
		return Collections.emptyMap();
	}

}
