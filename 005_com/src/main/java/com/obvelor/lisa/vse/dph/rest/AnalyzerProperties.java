/*
 * Serializable holder of four analyzer settings with plain getters and setters, in which the two
 * string getters treat a blank value as unset.
 */
package com.obvelor.lisa.vse.dph.rest;

import java.io.Serializable;

public class AnalyzerProperties implements Serializable {

	private static final long serialVersionUID = -8219989504994278976L;
	public static final String copyrightNotice = "Copyright 2015 Example Corp. All rights reserved";
	
	private int maxChanges;
	private int startPosition;
	private String idRegex;
	private String urlParamPrefix;
	
	/**
	 * The strings start empty, so getIdRegex and getUrlParamPrefix return null until a non-blank
	 * value is set.
	 */
	public AnalyzerProperties(){
		maxChanges = 0;
		startPosition = 0;
		idRegex = "";
		urlParamPrefix = "";
	}
	
	public int getMaxChanges() {
		return maxChanges;
	}
	public void setMaxChanges(int maxChanges) {
		this.maxChanges = maxChanges;
	}
	public int getStartPosition() {
		return startPosition;
	}
	public void setStartPosition(int startPosition) {
		this.startPosition = startPosition;
	}
	public String getIdRegex() {
		// A null or whitespace-only value, such as "  ", comes back as null, so callers need only
		// one null check.
		if(idRegex != null){
			if(idRegex.trim().length()<1)
				return null;
		}
		return idRegex;
	}
	public void setIdRegex(String idRegex) {
		this.idRegex = idRegex;
	}
	public String getUrlParamPrefix() {
		if(urlParamPrefix != null){
			if(urlParamPrefix.trim().length()<1)
				return null;
		}
		return urlParamPrefix;
	}
	public void setUrlParamPrefix(String urlParamPrefix) {
		this.urlParamPrefix = urlParamPrefix;
	}
}
