/*
 * Collects parameterization data for HTTP-based steps and moves through them in registration
 * order. initParameterControl must run first: it names each qualifying step builder and gives it a
 * ParamElement holding the recorded response. Callers then attach request filters to a single step
 * and spread response replacement pairs from one step to every later one.
 * parameterExpectedRestponse then applies a step's pairs to its response. m_lastStepName records
 * progress, and getCurrentStepName derives the next step from it.
 */
package com.obvelor.lisa.pathfinder.builders.parameter;

import com.obvelor.lisa.pathfinder.PathfinderUtils;
import com.obvelor.lisa.pathfinder.builders.AbstractStatefulStepBuilder;
import com.obvelor.lisa.pathfinder.builders.IStatefulStepBuilder;
import com.obvelor.lisa.pathfinder.builders.TestCaseBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import com.obvelor.lisa.remote.transactions.TransactionFrame;

public class ParameterControl {
	private long m_parameterizationLevel = 1;
	
	/**
	 * Keyed by the same names held in m_stepNames, which keeps the registration order that later
	 * lookups depend on.
	 */
	private Map<String, ParamElement> m_pList = null;//Map<stepname, parameter items>
	private String m_lastStepName = "";
	private Vector<String> m_stepNames = null;
	private boolean m_initialized = false;
	
	private static final Logger  log = Logger.getLogger(ParameterControl.class);
	
	public ParameterControl() {
		m_pList = new HashMap<String, ParamElement>();
		m_stepNames = new Vector<String>();
	}
	
	public boolean isInitialized() {
		return m_initialized ;
	}
	
	public void initParameterControl(List<IStatefulStepBuilder> stepBuilders) {
		for(IStatefulStepBuilder builder : stepBuilders) {
			
			// Only REST-over-HTTP and web-service HTTP or HTTPS frames get a ParamElement; other
			// builders are skipped and get no name here.
			if (builder.getSourceFrame().getCategory() == TransactionFrame.CATEGORY_REST_HTTP || builder.getSourceFrame().getCategory() == TransactionFrame.CATEGORY_WS_HTTP
						   || builder.getSourceFrame().getCategory() == TransactionFrame.CATEGORY_WS_HTTPS) {
				// The names registered so far are passed in before this one is added. Matching
				// builders must be AbstractStatefulStepBuilder instances, or the cast throws.
				String stepName = TestCaseBuilder.getStepName(m_stepNames, ((AbstractStatefulStepBuilder)builder).getSourceFrame());
				m_stepNames.add(stepName);
				ParamElement pElement = new ParamElement(((AbstractStatefulStepBuilder)builder).getSourceFrame().getResponse());
				m_pList.put(stepName, pElement);
			}
		}
		// Set even when no builder matched. A second call appends to the existing names rather
		// than replacing them.
		m_initialized = true;
	}
	
	public void setIsXMLContent(String stepName, boolean bIsXML) {
		int index = m_stepNames.indexOf(stepName);
		// Unknown names are logged and ignored rather than thrown.
		if(index == -1) {
			log.error("Not able to find the startStep: " + stepName + ". Do not need apply parameter items");
			return ;
		}
		ParamElement pElement = m_pList.get(m_stepNames.get(index));
		pElement.setIsXML(bIsXML);
	}
	
	public void addReqParameterItems(String stepName, Map<String,String> filterItems) {
		int index = m_stepNames.indexOf(stepName);
		if(index == -1) {
			log.error("Not able to find the startStep: " + stepName + ". Do not need apply parameter items");
			return ;
		}
		
		ParamElement pElement = m_pList.get(m_stepNames.get(index));
		
		// Merges into the step's existing filters, with new values replacing old ones for the same
		// key; only this step is affected.
		if (filterItems != null && filterItems.size() > 0 ) {
			
			Map<String, String> reqFilterMap = pElement.getReqFilterMap();
			for (Map.Entry<String, String> entry : filterItems.entrySet()) {
				reqFilterMap.put(entry.getKey(), entry.getValue());
			}
			pElement.setRreqFilterMap(reqFilterMap);
		}
	}
	
	/*
	 * k,v store the change relationship between new value and oringinal value
	 * Ex. try to add the parameter for following settings 
	 * Original: "qweqwe asdasd zxc123 asd"
	 * Changed to: "test test newValue test"
	 * we need to pass on the pair K, V = "newValue", "zxc123"
	 */
	public void addRspParameterItems(String startStepName, Map<String,String> items) {
		// Null or empty input returns before the name lookup, so no error is logged.
		if (items == null || items.size() == 0) {
			return;
		}
		
		int index = m_stepNames.indexOf(startStepName);
		if(index == -1) {
			log.error("Not able to find the startStep: " + startStepName + ". Do not need apply parameter items");
			return ;
		}

		// Applies the pairs to the start step and every step registered after it: with steps A, B,
		// C and start B, both B and C receive them.
		for (int i =index ; i < m_stepNames.size(); i++) {
			ParamElement pElement = m_pList.get(m_stepNames.get(i));
			Map<String, String> rspParamMap = pElement.getRspParamMap();
			for (Map.Entry<String, String> entry : items.entrySet()) {
				rspParamMap.put(entry.getKey(), entry.getValue());			
			}
			pElement.setRspParamMap(rspParamMap);
		}
	}
	
	public void addRspParameterItems(String startStepName, String key, String value) {
		Map<String,String> newRspItems = new HashMap<String,String> ();
		newRspItems.put(key, value);
		addRspParameterItems(startStepName, newRspItems);
	}
	
	public ParamElement parameterExpectedRestponse(String stepName) {

		// The step name must be registered; otherwise the lookup returns null and the next line
		// throws.
		ParamElement paramRsp = m_pList.get(stepName);
		Map<String,String> paramMap = paramRsp.getRspParamMap();
		String paramRspString = PathfinderUtils.xmlJSONReplace(paramRsp.getResponse(), paramMap);

		// The parameterized text is stored only when the replacement produced a {{ marker.
		// Otherwise paramRsp keeps its earlier value, which starts empty.
		if (paramRspString != null && paramRspString.contains("{{")) {
			paramRsp.setParamRsp(paramRspString);
		}
		return paramRsp;
	}
	
	public Map<String, ParamElement> getParamList() {
		// Returns the live map, so changes made by callers alter this control's state.
		return m_pList;
	}
	
	public void setLastStepName(String lastStepName) {
		m_lastStepName = lastStepName;
	}
	public String getLastStepName() {
		return m_lastStepName;
	}
	
	public String getCurrentStepName() {
		// With no last step recorded, the first registered step is current.
		if (StringUtils.isEmpty(m_lastStepName)) {
			
			if (m_stepNames.size() > 0 ) {
				return m_stepNames.get(0);
			} 
			else {
				log.error("No new step avaiable");
			}
		} 
		else {
			int lastStepIndex = m_stepNames.indexOf(m_lastStepName);
			// A last step that is unknown or already final leaves no next step and returns null:
			// with A, B, C, last B gives C and last C gives null.
			if(lastStepIndex == -1 || lastStepIndex == (m_stepNames.size()-1) ) {
				log.error("No new step avaiable");
			}
			else {
				return m_stepNames.get(lastStepIndex+1);
			}
		}
		return null;
	}
}
