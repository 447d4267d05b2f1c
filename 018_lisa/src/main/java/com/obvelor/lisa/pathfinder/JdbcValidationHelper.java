/*
 * Turns captured SQL statements linked to an HTTP or web-service transaction into parameterized
 * database validation steps. The constructor reads the name of the builder's last step and then
 * rewrites each literal column value in place as a "{{name}}" reference. A value can be replaced
 * when it matches a step parameter, a request or response field, a REST path segment or a query
 * value, and each match records filters and dataset entries. Callers then read the datasets and
 * filters, call addFilters to attach the filters to a step, and call addValidationStep to append
 * the fetch, parse and validation steps. The paramIndex counter is shared by every generated name
 * and gives each one a distinct numeric suffix.
 */
package com.obvelor.lisa.pathfinder;

import com.obvelor.lisa.asset.payload.generic.JSONPayload;
import com.obvelor.lisa.jdbc.JDBCNode;
import com.obvelor.lisa.pathfinder.builders.AbstractBaselineBuilder;
import com.obvelor.lisa.pathfinder.builders.IStatefulStepBuilder;
import com.obvelor.lisa.pathfinder.builders.JdbcFrameInfo;
import com.obvelor.lisa.pathfinder.builders.TestCaseBuilder;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.XMLUtils;
import com.obvelor.lisa.test.NoTransNode;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.xml.payload.XmlPayload;

import java.io.IOException;
import java.io.StringWriter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class JdbcValidationHelper {
	
	/**
	 * Suffix counter used by addFilter and by both URL branches. It only grows, so two names built
	 * from the same base never repeat within one helper.
	 */
	private int paramIndex = 0;

	//parameter prefix
	private static String paramPrefix = "cai_";
	private static String filterNameRsp = "rsp.Filter";
	private static String filterNameReq = "req.Filter";
	
	private static String jsonFilter = "jsonFilter";
	private static String xmlFilter = "xmlFilter";
	
	/**
	 * References are written as "{{name}}". Every matching method treats a value already wrapped
	 * this way as done and skips it.
	 */
	private static final String PARAM_PREFIX = "{{";
	private static final String PARAM_SUBFIX = "}}";
	
	/**
	 * Stays empty when the builder has no named last step. addFilters then builds its request
	 * property name with an empty step part.
	 */
	private String parentStepName = "";
	TransactionFrame frame = null;
	List<JdbcFrameInfo> sqlInfos = new ArrayList<>();
	
	/**
	 * Maps parameter name to literal value and keeps insertion order. It is filled from connection
	 * parameters and URL matches, then appended to datasets.
	 */
	LinkedHashMap<String, String> dataSetParam = new LinkedHashMap<>();
	/**
	 * Keyed by the XML or JSON path of a matched field. Each inner map holds one generated
	 * parameter name per filter type (xmlFilter or jsonFilter).
	 */
	LinkedHashMap<String, Map<String, String>> reqFilters = new LinkedHashMap<>();
	LinkedHashMap<String, Map<String, String>> rspFilters = new LinkedHashMap<>();
	List<Map.Entry<String, String>> stepParams = new ArrayList<>();
	List<Map.Entry<String, String>> datasets = new ArrayList<>();
	
	/**
	 * All matching runs here, so the getters return final results right after construction.
	 * sqlInfos is kept by reference and its value maps are rewritten in place.
	 */
	public JdbcValidationHelper(TestCaseBuilder testBuilder, TransactionFrame frame, List<JdbcFrameInfo> sqlInfos, List<Map.Entry<String, String>> stepParams){
		setStepName(testBuilder);
		this.frame = frame;
		this.sqlInfos = sqlInfos;
		this.stepParams.addAll(stepParams);
		calcJdbcParameters();
	}
	
	public String getStepName(){
		return parentStepName;
	}
	
	public void setStepName(TestCaseBuilder testBuilder){
		if(testBuilder != null && testBuilder.getLastStep() != null &&
				testBuilder.getLastStep().getStep() != null &&
						testBuilder.getLastStep().getStep().getName() != null){
			parentStepName = testBuilder.getLastStep().getStep().getName();
		}
	}
	
	public List<Map.Entry<String, String>> getDatasets(){
		return datasets;
	}
	
	public Map<String, Map<String, String>> getRspFilters(){
		return rspFilters;
	}
	
	public Map<String, Map<String, String>> getReqFilters(){
		return reqFilters;		
	}
	
	/**
	 * Step-parameter matches are applied to each statement first, so the later request, response
	 * and URL matching skips values that already became references. For example, with value map
	 * {id=42} and a step parameter (orderId, 42), id becomes "{{orderId}}". datasets is then
	 * filled in this order: step parameters, then dataSetParam, then each insert column with an
	 * empty value.
	 */
	private void calcJdbcParameters(){
		List<String> columnList = new ArrayList<>();
		if(sqlInfos != null && frame != null){
			for(int j = 0; j < sqlInfos.size(); j++){
				JdbcFrameInfo jdbcInfo = sqlInfos.get(j);
				columnList.addAll(jdbcInfo.getInsertColumnParameters());
				Map<String, String> jdbcValuesMap = sqlInfos.get(j).getValueMap();
				for(Entry<String, String> entry : jdbcValuesMap.entrySet()){
					for(Entry<String, String> inputEntry : stepParams){
						// A null column value never matches. The break makes the first step
						// parameter with an equal value win.
						if(entry.getValue() != null && entry.getValue().equals(inputEntry.getValue())){
							entry.setValue(PARAM_PREFIX + inputEntry.getKey() + PARAM_SUBFIX);
							break;
						}
					}
				}
				
				// Connection parameters are added before URL matching, so their names come earlier
				// in dataSetParam's insertion order.
				addconnectionurlParam(jdbcInfo, dataSetParam);
				parameterizeJDBCNode(frame, jdbcValuesMap, rspFilters, dataSetParam);
			}			
		}
		
		for(Entry<String, String> param : stepParams){
			datasets.add(param);
		}
		
		for(Entry<String, String> param : dataSetParam.entrySet()){
			datasets.add(param);
		}
		
		// Columns are collected across all statements, so a column name used by two statements is
		// added twice.
		for(String columnName : columnList){
			datasets.add(new AbstractMap.SimpleEntry<String, String>(columnName, ""));
		}
	}

	/**
	 * Column keys are sorted so they are tried in a stable alphabetical order. That order decides
	 * which column first creates a shared filter and which paramIndex each name receives. For each
	 * column the request body is tried, then the response, then the URL; the first success stops
	 * the chain.
	 */
	private void parameterizeJDBCNode(TransactionFrame frame, Map<String, String> valueMap, Map<String, Map<String, String>> respFilters, Map<String, String> dataSetParam){
		if(valueMap == null || valueMap.size() < 1 ){
			return;
		}
		
		if(respFilters == null){
			return;
		}
		
		List<String> sortedList = new ArrayList<String>(valueMap.keySet());
		Collections.sort(sortedList);
		for(String jdbcKey : sortedList){
			if(parameterizeRequestResponseValue(frame, jdbcKey, valueMap, true)){
				continue;	
			}else if(parameterizeRequestResponseValue(frame, jdbcKey, valueMap, false)){
				continue;
			}else if(parameterizeRestUrlValue(frame, jdbcKey, valueMap, dataSetParam)){
				continue;
			}
		}
	}
	
	/**
	 * Copies the connection parameters and then the DB parameters into dataSetParam. An identical
	 * existing value is left alone; a different one is overwritten, so a DB parameter replaces a
	 * same-named connection parameter. Overwriting keeps the key's original position in the
	 * LinkedHashMap.
	 */
	private void addconnectionurlParam(JdbcFrameInfo jdbcInfo, Map<String, String> dataSetParam){
		
		if(jdbcInfo == null || jdbcInfo.getParameters() == null){
			return;
		}
		
		for(String paramKey : jdbcInfo.getParameters().keySet()){
			String param = jdbcInfo.getParameters().get(paramKey);
			
			String existingParam = dataSetParam.get(paramKey);
			if(existingParam != null && existingParam.equals(param)){
				continue;
			}
			dataSetParam.put(paramKey, param);
		} 
		
		for(String paramKey : jdbcInfo.getDBParameters().keySet()){
			String param = jdbcInfo.getDBParameters().get(paramKey);

			String existingParam = dataSetParam.get(paramKey);
			if(existingParam != null && existingParam.equals(param)){
				continue;
			}
			dataSetParam.put(paramKey, param);
		} 
		 		
	} 

	/**
	 * XML is checked before JSON. The first field in the flattened map with a non-empty normalized
	 * key and a value equal to the column value wins, and the column is rewritten to point at that
	 * field's filter parameter. Example: request side, normalized key "id", paramIndex 3 gives
	 * "cai_req.Filter_id_3".
	 */
	public boolean parameterizeRequestResponseValue(TransactionFrame frame, String jdbcKey, Map<String, String> valueMap, boolean bRequest){
		if(frame == null || !verifyFrameCategory(frame)){
			return false;		
		}
		
		if(jdbcKey == null || jdbcKey.isEmpty()){
			return false;
		}
		
		String jdbcValue = valueMap.get(jdbcKey);
		if(jdbcValue == null || jdbcValue.isEmpty()){
			return false;
		}
		
		// The value is already a reference from an earlier match.
		if(jdbcValue.startsWith(PARAM_PREFIX) && jdbcValue.endsWith(PARAM_SUBFIX)){
			return false;
		}
		
		
		String reqRespContent = "";
		
		if(bRequest){
			reqRespContent = frame.getRequest();	
		}else{
			reqRespContent = frame.getResponse();
		}
		
		if(reqRespContent == null || reqRespContent.isEmpty()){
			return false;
		}
		
		String parameter = "";
		if(XmlPayload.looksLikeXML(reqRespContent)){
			Map<String, String> xmlMap = TestCaseBuilder.xmlToMap(reqRespContent);
			for(String xmlKey : xmlMap.keySet()){
				String normalizedKey = PathfinderAssetBuilder.CountMap.getNormalizedKey(xmlKey);
				String xmlValue = xmlMap.get(xmlKey);
				if(normalizedKey != null && !normalizedKey.isEmpty() && xmlValue.equals(jdbcValue)){
					
					// Reusing an existing filter for the same path means two columns holding that
					// field share one parameter name and one filter.
					parameter = getFilterParam(xmlFilter, xmlKey, bRequest);
					if(parameter == null || parameter.isEmpty()){
						String filterName = paramPrefix+ (bRequest? filterNameReq : filterNameRsp) + "_" + normalizedKey;
						parameter = addFilter(xmlFilter, xmlKey, filterName, bRequest);
					}
					valueMap.put(jdbcKey, PARAM_PREFIX + parameter + PARAM_SUBFIX);
					return true;					
					
			    }else{
			    	continue;
			    }
			}			
		}else if(PathfinderUtils.looksLikeJSON(reqRespContent)){
			Map<String, String> jsonMap = PathfinderUtils.toJSONMap(reqRespContent);
			for(String jsonKey : jsonMap.keySet()){
				String normalizedKey = PathfinderAssetBuilder.CountMap.getNormalizedKey(jsonKey);
				String jsonValue = jsonMap.get(jsonKey);
				
				if(normalizedKey != null && !normalizedKey.isEmpty() && jsonValue.equals(jdbcValue)){
					// Same logic as the XML branch, but keyed by the flattened JSON path and
					// stored under the jsonFilter type.
					parameter = getFilterParam(jsonFilter, jsonKey, bRequest);
					if(parameter == null || parameter.isEmpty()){
						String filterName = paramPrefix+ (bRequest? filterNameReq : filterNameRsp) + "_" + normalizedKey;
						parameter = addFilter(jsonFilter, jsonKey, filterName, bRequest);
					}
					valueMap.put(jdbcKey, PARAM_PREFIX + parameter + PARAM_SUBFIX);
					return true;
				}else{
			    	continue;
			    }
			}
			
		}
	
		return false;
	}
	
	private String getParameterByValue(String value){
		for(Entry<String, String> entry : dataSetParam.entrySet() ){
			if(entry.getValue() != null && entry.getValue().equals(value)){
				return entry.getKey();	
			}
		}
		return null;
	}
	
	
	private String addParameter(String paramKey, String value){
		String key = paramKey+"_"+paramIndex;
		dataSetParam.put(key, value);
		paramIndex++;
		return key;
	}
	
	
	/**
	 * Returns null when the path has no filter yet or has none of this type.
	 */
	private String getFilterParam(String filterType, String filterKey, boolean bRequest){
		Map<String, String> filter = bRequest ? reqFilters.get(filterKey) : rspFilters.get(filterKey);
		if(filter == null){
			return null;
		}
	return filter.get(filterType);
	}
	
	
	/**
	 * Creates the inner map for a path on first use. A name is generated only when the path has
	 * none for this type, so calling it again returns the same name without advancing paramIndex.
	 */
	private String addFilter(String filterType, String filterKey, String paramName, boolean bRequest){	
		String parameter = null;
		Map<String, String> filter = bRequest ? reqFilters.get(filterKey) : rspFilters.get(filterKey);
		 if(filter == null){
		    filter = new HashMap<String, String>();
		    if(bRequest){
		    	reqFilters.put(filterKey, filter);
		    }else{
		    	rspFilters.put(filterKey, filter);
		    }	    	
	     }else{
		    parameter = filter.get(filterType);
		 }
		 
		 if(parameter == null){			 
			 parameter = paramName+"_"+paramIndex;
			 paramIndex++;
			 filter.put(filterType, parameter); 			 
		 }					
		
		return parameter;
	   
   }
	
   /**
    * Tries a whole path segment first and then a query value. The frame's display, operation,
    * first argument and state are all rewritten, so they carry the same reference. The new name
    * and its literal value go into dataSetParam.
    */
   public boolean parameterizeRestUrlValue(TransactionFrame frame, String jdbcKey, Map<String, String> valueMap, Map<String, String> dataSetParam){

		if(!verifyFrameCategory(frame)){
			return false;
		}
		
		String display = frame.getDisplay();
		String url = display; 
		// A trailing slash is added so the last segment also matches the "/value/" search. For
		// example, "/orders/42" becomes "/orders/42/".
		if(url != null && !url.endsWith("/")){
			url += "/";
		}
		
		if(url == null || url.isEmpty()){
			return false;
		}
		
		String jdbcValue = valueMap.get(jdbcKey);
		if(jdbcValue == null || jdbcValue.isEmpty()){
			return false;
		}
		
		if(jdbcValue.startsWith(PARAM_PREFIX) && jdbcValue.endsWith(PARAM_SUBFIX)){
			return false;
		}
		
		//value is a resource name
		String urlParameter = "";
		// Because of the surrounding slashes, only a whole segment matches: a value of 4 does not
		// match "/42/".
		int index = url.indexOf("/"+jdbcValue+"/");
		if(index > -1){
			String[] args = frame.getArguments(); 
			// Without request arguments nothing is rewritten, even when the value appears in the
			// URL.
			if(args == null || args.length <= 0){
				return false;
			}
			// The name is built from the matched value itself. For example, value 42 with
			// paramIndex 0 gives "cai_42_0".
			urlParameter = paramPrefix+jdbcValue+"_"+paramIndex;			
			paramIndex++;
			dataSetParam.put(urlParameter, jdbcValue);		
			// The value is matched literally and only as a whole path segment.
			args[0] = AbstractBaselineBuilder.replacePathSegment(args[0], jdbcValue, PARAM_PREFIX+urlParameter+PARAM_SUBFIX);
			frame.setArguments(args);
			frame.setOperation(AbstractBaselineBuilder.replacePathSegment(url, jdbcValue, PARAM_PREFIX+urlParameter+PARAM_SUBFIX));
			frame.setDisplay(AbstractBaselineBuilder.replacePathSegment(url, jdbcValue, PARAM_PREFIX+urlParameter+PARAM_SUBFIX));
			
			// The state text is rewritten with the same segment rule so it stays consistent with
			// the URL.
			String state = frame.getState();
			frame.setState(AbstractBaselineBuilder.replacePathSegment(state, jdbcValue, PARAM_PREFIX+urlParameter+PARAM_SUBFIX));
			valueMap.put(jdbcKey, PARAM_PREFIX + urlParameter + PARAM_SUBFIX);
			
			return true;
		}
		
		//value is a query parameter
		index = display.indexOf("?");
		if(index > -1){
			String[] urlParams = display.substring(index+1).split("&");
			for(String param : urlParams){
				String[] paramValue = param.split("=");
				if(paramValue != null && paramValue.length == 2 && paramValue[1].equals(jdbcValue)){
					String[] args = frame.getArguments(); 
					if(args != null && args.length > 0){
							// Example: for "?id=42&x=1", value 42 and paramIndex 2, the name is
							// "id_2" and the pair becomes "id={{id_2}}". Only the first occurrence
							// is replaced.
							urlParameter = paramValue[0]+"_"+paramIndex;
							paramIndex++;
							// The pair is matched literally, not as a regex.
							String pattern = Pattern.quote(param);
							String replacement = Matcher.quoteReplacement(paramValue[0]+"="+PARAM_PREFIX+urlParameter+PARAM_SUBFIX);
							frame.setDisplay(display.replaceFirst(pattern, replacement));
							frame.setOperation(display.replaceFirst(pattern, replacement));
							args[0] = args[0].replaceFirst(pattern, replacement);
							frame.setArguments(args);	
							dataSetParam.put(urlParameter, jdbcValue);
							
							String state = frame.getState();
							frame.setState(state.replaceFirst(pattern, replacement));
							valueMap.put(jdbcKey, PARAM_PREFIX + urlParameter + PARAM_SUBFIX);
							return true;
					    }
						
					}				
			}
		}

		return false;
    }
	
	
	private String xmlReplace(String orignalStr, String xPath, String replacement){

		String defaultString = orignalStr;
		if(XmlPayload.looksLikeXML(defaultString)){
			Document doc;
			try {
				doc = XMLUtils.openXMLDocFromStrBuffer(orignalStr);
				String xmlPath = xPath.substring(1);
				if(xmlPath.endsWith("/text()")){
					xmlPath = xmlPath.substring(0, xmlPath.length() - 7);
				}
				String path[] = xmlPath.split("/");
				Node node = doc;
			    for (int i = 0; i < path.length; i++) {
				    NodeList kids = node.getChildNodes();
				    Node nfound = null;
				    for (int j = 0; j < kids.getLength(); j++) {
					    if (kids.item(j).getNodeName().equals(path[i])) {
						   nfound = kids.item(j);
						   break;
					   }
					}
					node = nfound;
					if (node == null){
					   break;
					}
			   }
			   
			   if (node != null) {
					NodeList kids = node.getChildNodes();
					for (int i = 0; i < kids.getLength(); i++) {
						if (kids.item(i).getNodeType() == Node.TEXT_NODE) {
							kids.item(i).setNodeValue(replacement);
							break;
						}
					}
				}
			   
			   TransformerFactory tf = TransformerFactory.newInstance();
				Transformer transformer = tf.newTransformer();
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				StringWriter writer = new StringWriter();
				transformer.transform(new DOMSource(doc), new StreamResult(writer));
				defaultString = writer.getBuffer().toString().replaceAll("\n|\r", "");
			    return defaultString;
					
			} catch (ParserConfigurationException e) {
				;
			} catch (SAXException e) {
				;
			} catch (IOException e) {
				;
			} catch (TransformerConfigurationException e) {
				;
			} catch (TransformerException e) {
				;
			}
			
		}
		
		return defaultString;
	}
	

    private String jsonReplace(String origStr, String xPath, String replacement){
	
	    String defaultStr = origStr;
	    if(origStr == null || origStr.isEmpty()){
		    return defaultStr;
	    }
	
	    if(xPath == null || xPath.isEmpty()){
		    return defaultStr;
	    }
	
	    if(JSONPayload.looksLikeJSON(origStr)){
		try{
			String[] parsedPaths = xPath.trim().split("\\.");
			Object json = null;
			if(origStr.trim().startsWith("[") && origStr.trim().endsWith("]")){
				json = new JSONArray(origStr);
			}else{
				json = new JSONObject(origStr);
			}
			
		    	Object targetObj = json;
		    	for(int i = 0; i < parsedPaths.length -1 ; i++){
		    		String itemPath = parsedPaths[i];
		    		if(itemPath.trim().equals("$")){
					    continue;
		    		}else{
		    			if(itemPath.trim().endsWith("]") && itemPath.lastIndexOf("[") > 0){
		    				int place = itemPath.lastIndexOf("[");
		    				String number = itemPath.substring(place +1, itemPath.length()-1);
		    				String jsonStr = itemPath.substring(0, place);	    			
		    				targetObj = ((JSONObject)targetObj).get(jsonStr);
		    				targetObj = ((JSONArray)targetObj).getJSONObject(Integer.parseInt(number));

		    			}else{
		    				targetObj = ((JSONObject)targetObj).get(itemPath);
		    			}		    		    			    			
		    		}		    		
		    	}
		    	
		    	if(targetObj != null && targetObj instanceof JSONObject){
		    		((JSONObject)targetObj).put(parsedPaths[parsedPaths.length-1], replacement);
		    		defaultStr = ((JSONObject)json).toString();
		    	}
		    
		    }catch(Exception e){
		    	return defaultStr;
		    }

	    }
    return defaultStr;
    }
	
	
	/**
	 * Only REST HTTP, WS HTTP and WS HTTPS frames are parameterized; any other category disables
	 * request, response and URL matching.
	 */
	private Boolean verifyFrameCategory(TransactionFrame frame){
		if(frame.getCategory() != TransactionFrame.CATEGORY_REST_HTTP
				&& frame.getCategory() != TransactionFrame.CATEGORY_WS_HTTP
				&&  frame.getCategory() != TransactionFrame.CATEGORY_WS_HTTPS){
			return false;
		} else {
			return true;
		}
	}

	/**
	 * For each path, the JSON filter is chosen over the XML filter when both exist. Request
	 * filters read from a property named after the step, and sourceFrame's request text is
	 * registered under that property. Both maps are cleared afterwards, so a second call adds
	 * nothing.
	 */
	public void addFilters(TestCaseBuilder testBuilder, TestNode step, TransactionFrame sourceFrame, 
			Map<String, Map<String, String>> respFilters, Map<String, Map<String, String>> reqFilters){
		
		if(step == null ){
			return;
		}
		
		if(respFilters == null || respFilters.size() < 1){
			//do nothing
		}else{
			//set all rsp filters   
			String filterName = "";
			for(String filterKey : respFilters.keySet()){				
				
				Map<String, String> filterItem = respFilters.get(filterKey);
				filterName = filterItem.get(jsonFilter);
				if(filterName != null && !filterName.isEmpty()){
					TestCaseBuilder.addJSONXPathFilter(step, filterKey, filterName);
					continue;
				}
				
				filterName = filterItem.get(xmlFilter);
				if(filterName != null && !filterName.isEmpty()){
					TestCaseBuilder.addXPathFilter(step, filterKey, filterName);
				}		
			}
			// Clears the caller's map. When the caller passes this helper's getters, the helper's
			// own filters are emptied.
			respFilters.clear();
			
		}
		
		if(reqFilters == null || reqFilters.size() < 1){
			//do nothing
		}else{
			//set all req filters   
			String filterName = "";
			for(String filterKey : reqFilters.keySet()){				
				
				Map<String, String> filterItem = reqFilters.get(filterKey);
				filterName = filterItem.get(jsonFilter);
				if(filterName != null && !filterName.isEmpty()){
					TestCaseBuilder.addJSONXPathFilter(step, filterKey, filterName, "lisa."+getStepName()+".req");
					continue;
				}
				
				filterName = filterItem.get(xmlFilter);
				if(filterName != null && !filterName.isEmpty()){
					TestCaseBuilder.addXPathFilter(step, filterKey, filterName, "lisa."+getStepName()+".req");
				}		
			}
			// The request property is registered only when at least one request filter exists, and
			// it needs a non-null sourceFrame.
			testBuilder.addParameter("lisa."+getStepName()+".req", new ParameterItem("lisa." + getStepName() + ".req", sourceFrame.getRequest(), true, sourceFrame));
			reqFilters.clear();
		}
	}
	
	/**
	 * First, each unsupported statement's source SQL is appended to the test documentation. The
	 * warning header is added only once, and only when the documentation starts out empty. Then,
	 * for each supported statement, the SQL is parameterized and the steps are added in order.
	 * When there are insert columns and a table name, a fetch step and a parse step come first,
	 * followed by the validation step.
	 */
	public void addValidationStep(TestCaseBuilder testBuilder, IStatefulStepBuilder builder){
		
		String documentation = testBuilder.getDocumentation();
		for(JdbcFrameInfo jdbcFrame : sqlInfos){
			if(!jdbcFrame.isSupportSql()){
				if(documentation.isEmpty()){
					documentation = ModulePathfinder.resources.get("pathfinder.baseline.jdbc.warning");
					documentation += "\r\n\r\n";
				}				
				documentation += jdbcFrame.getSourceSql();
				documentation += "\r\n\r\n";
			}
		}
		testBuilder.setDocumentation(documentation);
		
		for(int j = 0; j < sqlInfos.size(); j++){
			JdbcFrameInfo jdbcInfo = sqlInfos.get(j);
			if(jdbcInfo.isSupportSql()){
				jdbcInfo.parameterizeSQL();
				List<String> insertParameters = jdbcInfo.getInsertColumnParameters();
				//add Node is to get parameters from database
				TestNode JDBCParamNode = null;
				// The fetch and parse steps need both insert columns and a table name; otherwise
				// only the validation step is added.
				if(insertParameters != null && insertParameters.size() > 0){
					if(!jdbcInfo.getTableName().isEmpty()){
						String nodeName = testBuilder.addStepName("Get parameters for JDBC validation step");
						JDBCParamNode = AbstractBaselineBuilder.
						createJDBCParamStep(nodeName, jdbcInfo.getDriverClass(), jdbcInfo.getConnectUrl(), jdbcInfo.getUser(),jdbcInfo.getPassword(), jdbcInfo.getTableName());
						
						//add Node is to parse result set parameters
						nodeName = testBuilder.addStepName("Parse JDBC result set");
						NoTransNode node = AbstractBaselineBuilder.createParseParameStep(nodeName, insertParameters);
						if(JDBCParamNode != null){
							testBuilder.addStep(JDBCParamNode, builder.getSourceFrame(), "");
						}
						// The parse step is added right after the fetch step so the fetched result
						// set is read before validation.
						testBuilder.addStep(node, builder.getSourceFrame(), "");
					}
				}
				
				//add Node is used to valide 
				String validationNode = "";
				if(jdbcInfo.getValidtionSql().contains(PARAM_PREFIX) || jdbcInfo.getValidtionSql().contains(PARAM_SUBFIX)){
					validationNode = "Suggested JDBC validation" + " - " + jdbcInfo.getSqlType() +" - " + jdbcInfo.getTableName() + " - ";	
				}else{
					validationNode = "JDBC validation" + " - " + jdbcInfo.getSqlType() +" - " + jdbcInfo.getTableName();
				}
				validationNode = testBuilder.addStepName("JDBC validation" + " - " + jdbcInfo.getSqlType() +" - " + jdbcInfo.getTableName());
				// The validation step gets the parameterized validation SQL along with the
				// original source SQL and SQL type.
				TestNode JDBCNode1 = AbstractBaselineBuilder.createJDBCValidationStep(validationNode, jdbcInfo.getDriverClass(), jdbcInfo.getConnectUrl(), jdbcInfo.getUser(), jdbcInfo.getPassword(), jdbcInfo.getValidtionSql(), jdbcInfo.getSqlType(), jdbcInfo.getSourceSql());
				testBuilder.addStep(JDBCNode1, builder.getSourceFrame(), "");
				
				// Routes an SQL error in the fetch step to the validation step by name, so a
				// failed fetch still reaches validation.
				if(JDBCParamNode != null){
					JDBCNode jdbcStep = (JDBCNode)JDBCParamNode;
					jdbcStep.setOnSQLError(JDBCNode1.getName());
				}				
			}			
		}
	}

	/**
	 * Copies the step parameters into the test configuration, then each statement's connection and
	 * DB parameters. Statements whose parameter maps are null are skipped for that map.
	 */
	public static void addConfigProperty(TestCaseBuilder testBuilder, IStatefulStepBuilder builder, 
			List<JdbcFrameInfo> sqlInfos, Map<String, Map<String, String>> reqFilters){
		List<Map.Entry<String, String>> stepParams =  PathfinderAssetBuilder.getStepParams(testBuilder, builder);
		
		//add config properties 
		if(stepParams != null){
			for(Entry<String, String> stepParam : stepParams){
				testBuilder.getConfigBuilder().addParameter(stepParam.getKey(), stepParam.getValue());
			}			
		}

		//add config properties 
		if(sqlInfos != null){
			for(JdbcFrameInfo jdbc : sqlInfos){
				if(jdbc.getParameters() != null){
					for(String key :jdbc.getParameters().keySet()){
						testBuilder.getConfigBuilder().addParameter(key, jdbc.getParameters().get(key), true);
					}
				}
				
				if(jdbc.getDBParameters() != null){
					for(String key :jdbc.getDBParameters().keySet()){
						testBuilder.getConfigBuilder().addParameter(key, jdbc.getDBParameters().get(key), true);
					}
				}				
			}
		}
	}
	
}
