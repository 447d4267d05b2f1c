/*
 * Builds SAP virtual service assets from recorded transaction frames. A frame is kept when it is
 * an RFC-style call that SAPVSFrameProcessor will convert against the session's selected frame, or
 * an IDoc call on an SAP-category frame. Each kept frame becomes a VSEFrame through its matching
 * FrameConverter. The configuration entries from each conversion are gathered into one list, and
 * that same list object is handed to the recording facade when the recording session is set up.
 */
package com.obvelor.lisa.pathfinder.builders.sap;

import com.obvelor.lisa.pathfinder.builders.AbstractJavaVSAssetBuilder;
import com.obvelor.lisa.pathfinder.builders.VSAssetBuildSession;
import com.obvelor.lisa.pathfinder.builders.sap.converters.ConvertedFrame;
import com.obvelor.lisa.pathfinder.builders.sap.converters.FrameConverter;
import com.obvelor.lisa.pathfinder.builders.sap.converters.SAPVSFrameProcessor;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.vse.VSEFrame;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.util.ParameterList;

public class SAPVSAssetBuilder extends AbstractJavaVSAssetBuilder<VSAssetBuildSession> {
	
	/**
	 * Filled by convertToVSEFrame from each conversion and passed to virtualizeProtocol in
	 * createRecordingSession.
	 */
	private ParameterList m_configuration = new ParameterList(false);

	private static final String JCO_IDOC = "com.sap.conn.idoc.jco.JCoIDoc";
	private static final String JCO_IDOC_GET_IDOC_REPOSITORY = "getIDocRepository";
	private static final String JCO_IDOC_SEND = "send";
	private static final String IDOC_XMLPROCESSOR = "com.sap.conn.idoc.IDocXMLProcessor";
	private static final String IDOC_XMLPROCESSOR_PARSE = "parse";

	@Override
	protected boolean isRelevant(TransactionFrame frame) {
		return isRelevantForRFC(frame) || isRelevantForIDoc(frame);
	}

	private boolean isRelevantForIDoc(TransactionFrame frame) {
		// 130 is the SAP backend category
		boolean isSapCategory = frame.getCategory() == TransactionFrame.CATEGORY_SAP;
		
		String spec = frame.getClassName();
		String method = frame.getMethod();
		// Matches simple method names only, so any overload of these methods qualifies; the SAP
		// category is still required on top.
		boolean isIDocClassAndMethod =
				(spec.equals(JCO_IDOC) && method.equals(JCO_IDOC_GET_IDOC_REPOSITORY)) ||
				(spec.equals(JCO_IDOC) && method.equals(JCO_IDOC_SEND)) ||
				(spec.equals(IDOC_XMLPROCESSOR) && method.equals(IDOC_XMLPROCESSOR_PARSE));
		return isSapCategory && isIDocClassAndMethod;
	}

	private boolean isRelevantForRFC(TransactionFrame frame){
		return SAPVSFrameProcessor.willConvert(frame, session.getSelectedFrame());
	}

	@Override
	protected RecordingSession createRecordingSession(TransactionFrame frame) throws LisaException {
		RecordingSession session = super.createRecordingSession(frame);
		// Done after the base class has built the session; the local variable shadows the
		// inherited session field used elsewhere.
		handler.setTreatAllAsStateless(true);
		handler.getRecordingFacade().virtualizeProtocol("SAP", m_configuration);
		return session;
	}

	@Override
	protected VSEFrame convertToVSEFrame(TransactionFrame frame) throws Exception {
		FrameConverter converter = SAPVSFrameProcessor.findConverterFor(frame);
		// A frame that passed isRelevant but finds no converter stops the conversion with an
		// unchecked exception naming the frame.
		if (converter == null) {
			throw new RuntimeException("Failed to find converter for frame: " + frame);
		}
		ConvertedFrame cFrame = converter.convert(frame);
		m_configuration.addAll(cFrame.getConfigInfo());
		return cFrame.getVSEFrame();
	}

	@Override
	protected String getConversationName(TransactionFrame frame) {
		return frame.getDisplay();
	}
}
