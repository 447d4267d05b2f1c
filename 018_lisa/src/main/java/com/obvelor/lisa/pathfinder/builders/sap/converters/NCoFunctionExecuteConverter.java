/*
 * Converts recorded calls named Execute into VSEFrames whose arguments are the destination element
 * followed by the request, adding no configuration of its own.
 */
package com.obvelor.lisa.pathfinder.builders.sap.converters;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.trackers.SAPInfo;
import com.obvelor.lisa.remote.vse.VSEFrame;

import java.util.Collections;
import java.util.Map;

class NCoFunctionExecuteConverter extends AbstractSAPFrameConverter {

	public boolean canConvert(TransactionFrame frame) {
		// Exact, case-sensitive match on Execute, which differs from the EXECUTE constant name the
		// JCo converter compares against; the class is not checked.
		return "Execute".equals(frame.getMethod());
	}
	
	@Override
	protected VSEFrame getVSEFrame(TransactionFrame frame, SAPInfo info) {
		VSEFrame vseFrame = new VSEFrame(frame);
		String dnArg = getDestinationNameArgFromInfo(info);
		vseFrame.setOperation(frame.getDisplay());
		vseFrame.setArgumentsXML(new String[]{dnArg, frame.getRequest()});
		vseFrame.setArgumentsXML2(new String[]{dnArg, frame.getRequest2()});
		vseFrame.setResultXML(frame.getResponse());
		return vseFrame;
	}

	@Override
	protected Map<String, String> getFrameSpecificConfigInfo(TransactionFrame frame, SAPInfo info) {
		return Collections.emptyMap();
	}

}
