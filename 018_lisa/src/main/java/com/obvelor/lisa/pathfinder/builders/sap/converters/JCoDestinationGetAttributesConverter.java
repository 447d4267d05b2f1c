/*
 * Converts destination getAttributes calls into VSEFrames whose only argument is the destination
 * element, and records which class supplied the attributes.
 */
package com.obvelor.lisa.pathfinder.builders.sap.converters;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.trackers.SAPInfo;
import com.obvelor.lisa.remote.transactions.wrappers.sap.JCoDestination;
import com.obvelor.lisa.remote.vse.VSEFrame;

import java.util.HashMap;
import java.util.Map;

class JCoDestinationGetAttributesConverter extends AbstractSAPFrameConverter {

	public boolean canConvert(TransactionFrame frame) {
		// Matches on method name alone, compared case-sensitively to the enum constant's name, so
		// the frame's class is not checked.
		return JCoDestination.Method.GET_ATTRIBUTES.name().equals(frame.getMethod());
	}
	
	@Override
	protected VSEFrame getVSEFrame(TransactionFrame frame, SAPInfo info) {
		VSEFrame vseFrame = new VSEFrame(frame);
		String dnArg = getDestinationNameArgFromInfo(info);
		vseFrame.setOperation(frame.getDisplay());
		vseFrame.setArgumentsXML(new String[]{dnArg});
		vseFrame.setArgumentsXML2(new String[]{dnArg});
		vseFrame.setResultXML(frame.getResponse());
		return vseFrame;
	}

	@Override
	protected Map<String, String> getFrameSpecificConfigInfo(TransactionFrame frame, SAPInfo info) {
		Map<String, String> configInfo = new HashMap<String, String>();
		// Only added when a destination name is known; the key joins the destination class and
		// GET_ATTRIBUTES, so destination class X gives X.GET_ATTRIBUTES.
		if (info.getDestinationName() != null) {
			configInfo.put(info.getDestinationClass() + "." + 
					JCoDestination.Method.GET_ATTRIBUTES.name(), info.getDestinationAttributesClass());
		}
		return configInfo;
	}

}
