/*
 * Pairs a converted VSEFrame with the configuration entries its conversion produced.
 */
package com.obvelor.lisa.pathfinder.builders.sap.converters;

import com.obvelor.lisa.remote.vse.VSEFrame;

import java.util.Map;

public interface ConvertedFrame {

	public VSEFrame getVSEFrame();

	public Map<String, String> getConfigInfo();

}
