/*
 * Pairs one or more filter controllers with an explanation message, so a caller can keep a
 * suggested filter setup together with the text describing it.
 */
package com.obvelor.lisa.web.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.FilterController;

class FilterDiscoveryInfo {
	@NonNls
	public static final String copyrightNotice =
		"Copyright 2013 Example Corp. All rights reserved";
	private FilterController[] filters;
	private String explainMsg;
	public FilterDiscoveryInfo(FilterController filter, String explainMsg){
		// A single filter is wrapped in a one-element array so both constructors feed the same
		// array getter.
		this.filters=new FilterController[]{filter};
		this.explainMsg=explainMsg;
	}
	public FilterDiscoveryInfo(FilterController[] filters, String explainMsg){
		this.filters=filters;
		this.explainMsg=explainMsg;
	}

	public FilterController[] getFilters() {
		return filters;
	}

	public void setFilters(FilterController[] filters) {
		this.filters = filters;
	}

	public String getExplainMsg() {
		return explainMsg;
	}

	public void setExplainMsg(String explainMsg) {
		this.explainMsg = explainMsg;
	}

}
