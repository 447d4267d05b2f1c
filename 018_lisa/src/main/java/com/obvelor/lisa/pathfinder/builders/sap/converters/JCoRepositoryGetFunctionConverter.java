/*
 * Converts repository getFunction and getFunctionTemplate calls into VSEFrames identified by the
 * destination element, and records which class served as the destination's repository.
 */
package com.obvelor.lisa.pathfinder.builders.sap.converters;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.trackers.SAPInfo;
import com.obvelor.lisa.remote.transactions.wrappers.sap.JCoDestination;
import com.obvelor.lisa.remote.transactions.wrappers.sap.JCoRepository;
import com.obvelor.lisa.remote.vse.VSEFrame;

import java.util.HashMap;
import java.util.Map;

class JCoRepositoryGetFunctionConverter extends AbstractSAPFrameConverter {

	public boolean canConvert(TransactionFrame frame) {
		// Either method name matches, compared case-sensitively to the enum constants' names; the
		// class is not checked.
		return JCoRepository.Method.GET_FUNCTION.name().equals(frame.getMethod()) ||
			   JCoRepository.Method.GET_FUNCTION_TEMPLATE.name().equals(frame.getMethod());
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
		// Only added when a destination name is known; destination class D and frame class R give
		// the entry D.GET_REPOSITORY mapped to R.
		if (info.getDestinationName() != null) {
			configInfo.put(info.getDestinationClass() + "." + 
					JCoDestination.Method.GET_REPOSITORY.name(), frame.getClassName());
		}
		return configInfo;
	}

}
