/*
 * Shared base for the SAP frame converters, built as a template. convert parses the frame's state
 * XML into an SAPInfo once, then passes the frame and that info to the subclass hooks that build
 * the VSEFrame and the frame-specific settings. The configuration is the common destination
 * entries overlaid with the subclass entries. Both results are computed eagerly and returned in an
 * anonymous ConvertedFrame.
 */
package com.obvelor.lisa.pathfinder.builders.sap.converters;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.trackers.SAPInfo;
import com.obvelor.lisa.remote.transactions.wrappers.sap.JCoDestinationManager;
import com.obvelor.lisa.remote.vse.VSEFrame;

import java.util.HashMap;
import java.util.Map;

abstract class AbstractSAPFrameConverter implements FrameConverter {

	public ConvertedFrame convert(TransactionFrame frame) {
		final SAPInfo info = new SAPInfo().fromXML(frame.getState());
		final VSEFrame vFrame = getVSEFrame(frame, info);
		final Map<String, String> configInfo = getConfigInfo(frame, info);
		return new ConvertedFrame() {
			public VSEFrame getVSEFrame() {
				return vFrame;
			}
			public Map<String, String> getConfigInfo() {
				return configInfo;
			}
		};
	}

	private Map<String, String> getConfigInfo(TransactionFrame frame, SAPInfo info) {
		Map<String, String> configInfo = new HashMap<String, String>();
		configInfo.putAll(getCommonConfigInfo(info));
		// Applied second, so a subclass entry replaces a common entry with the same key.
		configInfo.putAll(getFrameSpecificConfigInfo(frame, info));
		return configInfo;
	}

	private Map<String, String> getCommonConfigInfo(SAPInfo info) {
		Map<String, String> configInfo = new HashMap<String, String>();
		if (info.getDestinationName() != null) {
			// The key uses the name's String hash; for example "ABC" gives destination.64578, and
			// a negative hash keeps its minus sign.
			configInfo.put("destination." + info.getDestinationName().hashCode(), 
					info.getDestinationName());
			configInfo.put("com.sap.conn.jco.JCoDestinationManager." + 
					JCoDestinationManager.Method.GET_DESTINATION.name(), info.getDestinationClass());
		}
		return configInfo;
	}
	

	protected abstract VSEFrame getVSEFrame(TransactionFrame frame, SAPInfo info);
	protected abstract Map<String, String> getFrameSpecificConfigInfo(
			TransactionFrame frame, SAPInfo info);

	/**
	 * Falls back from destination name to connection string to host, treating null and empty
	 * alike; if all three are missing, the text null is embedded.
	 */
	protected String getDestinationNameArgFromInfo(SAPInfo info) {
		String dn = info.getDestinationName();
		if (dn == null || dn.length() == 0) {
			dn = info.getConnectionString();
		}
		if (dn == null || dn.length() == 0) {
			dn = info.getHost();
		}
		return "<destinationName>" + dn + "</destinationName>";
	}

}
