/*
 * Converts recorded CreateFunction calls into VSEFrames identified by the destination element
 * alone, and records the frame's class against the destination class.
 */
package com.obvelor.lisa.pathfinder.builders.sap.converters;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.trackers.SAPInfo;
import com.obvelor.lisa.remote.vse.VSEFrame;

import java.util.HashMap;
import java.util.Map;

class NCoR3ConnectionCreateConverter extends AbstractSAPFrameConverter {

	public boolean canConvert(TransactionFrame frame) {
		// Only the method name is checked, case-sensitively.
		return "CreateFunction".equals(frame.getMethod());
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
		if (info.getDestinationName() != null) {
			// Only added when a destination name is known; here the key is the destination class
			// itself with no method suffix, mapped to the frame's class name.
			configInfo.put(info.getDestinationClass(), frame.getClassName());
		}
		return configInfo;
	}

}
