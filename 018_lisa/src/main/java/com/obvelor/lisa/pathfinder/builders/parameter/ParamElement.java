/*
 * Holds one step's parameterization data: the recorded response, response replacement pairs,
 * request filters, the resulting parameterized texts and an XML flag. The constructor stores only
 * the response; the other strings start empty and the maps are created on first access.
 */
package com.obvelor.lisa.pathfinder.builders.parameter;

import java.util.HashMap;
import java.util.Map;

public class ParamElement {
	Map<String,String> m_rspParamMap = null;
	Map<String,String> m_reqFilterMap = null;
	private String m_response = "";		
	private String m_paramRsp = "";
	private String m_paramReq = "";
	private boolean m_isXML = false;
	
	public ParamElement(String paramRsp) {
		this.m_response = paramRsp;
	}
	
	public Map<String, String> getRspParamMap() {
		// Created on first get, so callers can add to the returned map without a null check. A map
		// given to the setter replaces the reference as is.
		if(m_rspParamMap == null) {
			m_rspParamMap = new HashMap<String, String>();
		}
		return m_rspParamMap;
	}
	
	public void setRspParamMap(Map<String, String> paramMap) {
		this.m_rspParamMap = paramMap;
	}
	
	public Map<String, String> getReqFilterMap() {
		if(m_reqFilterMap == null) {
			m_reqFilterMap = new HashMap<String, String>();
		}
		return m_reqFilterMap;
	}
	
	public void setRreqFilterMap(Map<String, String> reqFilterMap) {
		this.m_reqFilterMap = reqFilterMap;
	}
	
	public String getResponse() {
		return m_response;
	}
	public void setResponse(String response) {
		this.m_response = response;
	}
	public String getParamRsp() {
		return m_paramRsp;
	}
	public void setParamRsp(String paramRsp) {
		this.m_paramRsp = paramRsp;
	}
	public String getParamReq() {
		return m_paramReq;
	}
	public void setParamReq(String paramReq) {
		this.m_paramReq = paramReq;
	}
	public boolean getIsXML() {
		return m_isXML;
	}
	public void setIsXML(boolean isXML) {
		this.m_isXML = isXML;
	}
	
}
