/*
 * Serializable holder for a REST data protocol, bundling URI rules, analyzer properties and
 * unmatched traffic. Getters return the stored objects themselves, and setters replace the
 * references without copying.
 */
package com.obvelor.lisa.vse.dph.rest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The object model for the Data Protocol for REST
 */
public class RestDataProtocol implements Serializable {

	/**
	 * Fixed so that serialized instances stay readable; changing it makes older streams fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 6835765766413901537L;

	public static final String copyrightNotice = "Copyright 2015 Acme Software Ltd. All rights reserved";
	
	/**
	 * Starts empty, not null, so callers can add to it directly, unless a setter passes null.
	 */
	private List<UriRule> rules = new ArrayList<UriRule>();

	private AnalyzerProperties analyzerProperties = new AnalyzerProperties();

	private List<Traffic> unmatchedTraffic = new ArrayList<Traffic>();

	public List<UriRule> getRules() {
		// Changes the caller makes to this list change this object.
		return rules;
	}

	public void setRules(List<UriRule> rules) {
		this.rules = rules;
	}

	public AnalyzerProperties getAnalyzerProperties() {
		return analyzerProperties;
	}

	public void setAnalyzerProperties(AnalyzerProperties analyzerProperties) {
		this.analyzerProperties = analyzerProperties;
	}

	public List<Traffic> getUnmatchedTraffic() {
		return unmatchedTraffic;
	}

	public void setUnmatchedTraffic(List<Traffic> unmatchedTraffic) {
		this.unmatchedTraffic = unmatchedTraffic;
	}

}
