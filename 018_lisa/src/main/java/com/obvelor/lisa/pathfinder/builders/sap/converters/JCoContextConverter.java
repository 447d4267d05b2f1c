/*
 * Converts JCoContext begin, end and isStateful calls into VSEFrames keyed by the destination,
 * adding no configuration beyond the common destination entries.
 */
package com.obvelor.lisa.pathfinder.builders.sap.converters;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.trackers.SAPInfo;
import com.obvelor.lisa.remote.vse.VSEFrame;

import java.util.Collections;
import java.util.Map;

public class JCoContextConverter extends AbstractSAPFrameConverter {

	public boolean canConvert(TransactionFrame frame) {
		// Class name and method name must both match, and the method names are compared
		// case-sensitively.
		return "com.sap.conn.jco.JCoContext".equals(frame.getClassName()) && 
		("begin".equals(frame.getMethod()) ||  "end".equals(frame.getMethod()) || 
				"isStateful".equals(frame.getMethod()));
	}
	
	@Override
	protected VSEFrame getVSEFrame(TransactionFrame frame, SAPInfo info) {
		VSEFrame vseFrame = new VSEFrame(frame);
		String dnArg = getDestinationNameArgFromInfo(info);
		vseFrame.setOperation(frame.getDisplay());
		// Both argument sets start with the same destination element; the first pairs it with the
		// request, the second with the alternate request.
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
