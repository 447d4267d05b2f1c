package com.obvelor.lisa.gui;

import java.io.Serializable;

/**
 * Holds a JSON result string and optional headers; toString returns only the JSON.
 */
public class JSONResultsCache implements Serializable {

	public String json;
	
	/**
	 * Stays null when the single-argument constructor is used.
	 */
	public String headers=null;
	
	public JSONResultsCache(String json) {
		this.json=json;
	}
	/**
	 * Constructor with headers
	 * 
	 * @param json
	 * @param headers
	 */
	public JSONResultsCache(String json,String headers) {
		this.json=json;
		this.headers=headers;
	}
	

	public String getJSONString() {
		return json;
	}
	
	/**
	 * getHeaders
	 * 
	 * @return (String) the headers
	 */
	public String getHeaders() {
		return headers;
	}
	
	@Override
	public String toString() {
	
		return this.getJSONString();
	}

}
