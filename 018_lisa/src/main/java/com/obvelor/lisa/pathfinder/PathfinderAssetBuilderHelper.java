package com.obvelor.lisa.pathfinder;

import com.obvelor.lisa.pathfinder.PathfinderAssetBuilder.CountMap;
import com.obvelor.lisa.pathfinder.builders.IStatefulStepBuilder;
import com.obvelor.lisa.pathfinder.builders.StatefulRESTStepBuilder;
import com.obvelor.lisa.pathfinder.builders.StatefulTestCaseBuilder;
import com.obvelor.lisa.pathfinder.builders.StatefulWSStepBuilder;
import com.obvelor.lisa.pathfinder.builders.TestCaseBuilder;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.xml.AssertXMLDiff;
import com.obvelor.lisa.xml.payload.XmlPayload;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.custommonkey.xmlunit.DetailedDiff;
import org.custommonkey.xmlunit.XMLUnit;
import org.xml.sax.SAXException;

/**
 * Holds only static methods; besides the maps they are handed, the state they touch is the static
 * operation flags and the XMLUnit whitespace setting.
 */
public class PathfinderAssetBuilderHelper {

	/**
	 * Batch pass over all step types: any non-empty input value or XML leaf value seen in the
	 * first step and seen again, later or twice in the first step, becomes a parameter. The first
	 * loop counts and records candidates, the middle block names them, and the last loop rewrites
	 * the inputs, which relies on the naming happening between the two loops. Example: the first
	 * step sends leaf 12345 and the third step sends it again, so its count reaches 2 and both
	 * inputs get a {{cai_param_N}} placeholder.
	 */
	@SuppressWarnings("unused")
	static public void parameterizeCommonRequestValue(StatefulTestCaseBuilder testBuilder, List<IStatefulStepBuilder> stepBuilders) {
    	// Parameters named below, keyed by their cai_param_ name; the final loop substitutes every
    	// one of them into every non-ignored input.
    	Map<String, ParameterItem> newParameters = new HashMap<String, ParameterItem>();

        // Clears operation flags 2 and 4 in the static flag set before any XML is flattened or
        // replaced; they are not set back by this method.
        TestCaseBuilder.removeOperationFlags(2L);
        TestCaseBuilder.removeOperationFlags(4L);
        
		boolean firstStep=true;
		// Occurrence count per candidate value; later steps only count values the first step
		// already counted, so only first-step values can pass the greater-than-one test below.
		CountMap commonInputs = new CountMap();
    	// One ParameterItem per counted value, keyed by the raw value, collecting the source frame
    	// of each step it appears in.
    	Map<String, ParameterItem> paramMap = new HashMap<String, ParameterItem>(); // Promoted Parameters
    	// Entries of the form fieldName-stepIndex, such as TransactionFrame.request-2, naming
    	// inputs that repeat an earlier response; the rewrite loop skips them, and the index keeps
    	// one field name in different steps apart.
    	Set<String> ignoreKeys = new HashSet<String>();
        // Non-empty response texts of the steps already walked, so a step is only matched against
        // responses that came before it.
        Set<String> priorResponses = new HashSet<String>();
        // 1-based position of the current builder; the rewrite loop recounts it the same way so
        // the ignoreKeys suffixes line up.
        int builderIndex=0;
        
        for (IStatefulStepBuilder builder : stepBuilders) {
        	builderIndex++;
            Map<String, String> inputs = builder.getStatefulInputFields();
            for (Map.Entry<String,String> entry : inputs.entrySet()) {
                String value = entry.getValue();
                // An input that is literally an earlier response is carried-over state, so it is
                // neither counted nor rewritten.
                if (priorResponses.contains(value)) {
                	ignoreKeys.add(entry.getKey() + "-" + builderIndex);
                	continue;
                }
                
                // XML inputs are first compared structurally with earlier XML responses, then
                // broken into leaf values counted one by one.
                if (XmlPayload.looksLikeXML(value)) {
                	boolean priorMatch = false;
                    // XMLUnit keeps the whitespace switch globally; the old setting is saved here
                    // and restored in the finally block so comparisons elsewhere see it unchanged.
                    boolean ignoreWhiteSpace = XMLUnit.getIgnoreWhitespace();
                    
                    try {
                        XMLUnit.setIgnoreWhitespace(true);
                    	for (String priorResponse : priorResponses) {
                        	if(XmlPayload.looksLikeXML(priorResponse)) {
	                    		try {
	                    			// Any difference in structure or text makes identical() false;
	                    			// a SAXException from compareXML is dropped and the loop moves
	                    			// on to the next prior response.
	                    			DetailedDiff xmlDiff = AssertXMLDiff.compareXML(value, priorResponse);
	                    			if (xmlDiff.identical()) {
	                    				priorMatch=true;
	                    				// Writes the prior response's exact text into the input
	                    				// through the entry, so formatting differences vanish, and
	                    				// marks the input to be skipped by the rewrite.
	                    				entry.setValue(priorResponse);
	                    				ignoreKeys.add(entry.getKey() + "-" + builderIndex);
	                    				break;
	                    			}
	                    		} catch (SAXException e) {
	                                //SAXException does not make sense, just ignore.
	                            }
                        	}
                        }
                    } catch (Throwable e) {
                        // Any other failure is printed, and the input then counts as unmatched and
                        // is flattened below.
                        e.printStackTrace();
                    } finally {
                        XMLUnit.setIgnoreWhitespace(ignoreWhiteSpace);
                    }
                    
                    if (priorMatch) continue;

                    // Only the leaf values of the flattened map are used and their paths are
                    // ignored, so one value under two different elements counts twice.
                    Map<String, String> xmlMap = TestCaseBuilder.xmlToMap(value);
                    
                    for (String xmlValue: xmlMap.values()) {
                    	if (!xmlValue.isEmpty()) {
                    		// In the first step every non-empty value is counted; afterwards only
                    		// values the first step introduced, so a value repeated inside the
                    		// first step also reaches 2.
                    		if (firstStep || commonInputs.getCount(xmlValue)>0) {
                    			commonInputs.addKey(xmlValue);
                    			ParameterItem param = paramMap.get(xmlValue);
                    			if (param==null) {
                    				// Key and value both start as the value itself; the key
                    				// becomes cai_param_N only if the item is promoted.
                    				param = new ParameterItem(xmlValue, xmlValue, true, builder.getSourceFrame());
                    				paramMap.put(xmlValue, param);
                    			} else {
                    				// A step's source frame is added at most once, however often
                    				// the value occurs in that step.
                    				if (!param.getSourceList().contains(builder.getSourceFrame()))
                    					param.getSourceList().add(builder.getSourceFrame());
                    			}
                    		}
                    	}
                    }
                } else {
                	// Non-XML inputs are treated as one whole value and counted by the same rules
                	// as XML leaves.
                	if (!value.isEmpty()) {
                		if (firstStep || commonInputs.getCount(value)>0) {
            				commonInputs.addKey(value);
            				ParameterItem param = paramMap.get(value);
                			if (param==null) {
                				param = new ParameterItem(value, value, true, builder.getSourceFrame());
                    			paramMap.put(value, param);
                			} else {
                				if (!param.getSourceList().contains(builder.getSourceFrame()))
                					param.getSourceList().add(builder.getSourceFrame());
                			}
                		}
                	}
                }
                
            }
            
            // The response is added only after the step's inputs are handled, so a step never
            // matches its own response.
            String response = builder.getStatefulOutputFields().get("TransactionFrame.response");
            if (response!=null && response.length()>0)
            	priorResponses.add(response);
            firstStep = false;
        }
        
        // One item per promoted value, since paramMap holds exactly one item per counted value.
        Set<ParameterItem> commonValues = new HashSet<ParameterItem>(); 
        for (Map.Entry<String, Integer> entry : commonInputs.entrySet()) {
        	if (entry.getValue()>1) {
        		commonValues.add(paramMap.get(entry.getKey()));
        	}
        }
        
        int paramIndex=0;
        // Names follow HashSet iteration order, so which value gets cai_param_0 is not fixed; each
        // item is renamed in place and registered on the test builder.
        for(ParameterItem value : commonValues) {
        	String paramName= "cai_param_" + paramIndex++;
			value.setKey(paramName);
			newParameters.put(value.getKey(), value);
			testBuilder.addParameter(value.getKey(),value);
        }
        
        builderIndex=0;
        for (IStatefulStepBuilder builder : stepBuilders) {
        	builderIndex++;
            Map<String, String> inputs = builder.getStatefulInputFields();
            for (String key : inputs.keySet()) {
            	// Inputs that reproduce an earlier response keep their text so they still equal
            	// it.
            	if (ignoreKeys.contains(key + "-" + builderIndex)) continue;
                String value = inputs.get(key);
                if (value.length()>0) {
                    for (Map.Entry<String, ParameterItem> paramEntry : newParameters.entrySet()) {
                    	// Each call receives the text produced by the previous one, together with
                    	// one parameter's value and its {{name}} placeholder.
                    	value = PathfinderUtils.xmlReplace(value, paramEntry.getValue().getValue(), "{{"+paramEntry.getKey()+"}}");
                    }
                    // Writes the rewritten text back through the map returned by
                    // getStatefulInputFields.
                    inputs.put(key,value);
                }
            }
        }
    }

	
	/**
	 * REST and web-service variant of the batch pass; other builders are skipped and do not
	 * advance the step index. Candidates are keyed by normalized field key or normalized XML/JSON
	 * leaf path, not by value, and a later step counts a key only when its value equals, ignoring
	 * case, the first-step value. Example: normalized key K holds 42 in the first step and 42 in
	 * the second, so the count is 2 and both inputs get {{cai_param_K}}.
	 */
	static public void parameterizeCommonRequestValue4RestWS(StatefulTestCaseBuilder testBuilder, List<IStatefulStepBuilder> stepBuilders, long baselineOperationFlag) {
    	    	
		boolean firstStep=true;
		CountMap commonInputs = new CountMap();
    	Map<String, ParameterItem> paramMap = new HashMap<String, ParameterItem>(); // Promoted Parameters
    	Set<String> ignoreKeys = new HashSet<String>();
        Set<String> priorResponses = new HashSet<String>();
        int builderIndex=0;
        
        for (IStatefulStepBuilder builder : stepBuilders) {
        	
        	// Only REST and web-service builders take part, the same set
        	// getWASRESTStatefulBuilderCount counts.
        	if (!(builder instanceof StatefulRESTStepBuilder) && !(builder instanceof StatefulWSStepBuilder))
        		continue;
        	
        	builderIndex++;
        	// The first matching builder, not necessarily the first in the list, is told it is the
        	// first step.
        	builder.setIsFirstStep(firstStep);
            
        	Map<String, String> inputs = builder.getStatefulInputFields();
            for (Map.Entry<String,String> entry : inputs.entrySet()) {
                String value = entry.getValue();
                String key  = entry.getKey();
                // Empty values are skipped before any type test, so they never count.
                if (value.isEmpty()) continue;
                
                if (XmlPayload.looksLikeXML(value)) {
                	boolean priorMatch = false;
                    boolean ignoreWhiteSpace = XMLUnit.getIgnoreWhitespace();
                    
                    try {
                        XMLUnit.setIgnoreWhitespace(true);
                    	for (String priorResponse : priorResponses) {
                        	if(XmlPayload.looksLikeXML(priorResponse)) {
	                    		try {
	                    			DetailedDiff xmlDiff = AssertXMLDiff.compareXML(value, priorResponse);
	                    			if (xmlDiff.identical()) {
	                    				priorMatch=true;
	                    				entry.setValue(priorResponse);
	                    				ignoreKeys.add(entry.getKey() + "-" + builderIndex);
	                    				break;
	                    			}
	                    		} catch (SAXException e) {
	                                //SAXException does not make sense.
	                            }
                        	}
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        XMLUnit.setIgnoreWhitespace(ignoreWhiteSpace);
                    }
                    
                    if (priorMatch) continue;

                    Map<String, String> xmlMap = TestCaseBuilder.xmlToMap(value);
                    
                    for (String xmlKey: xmlMap.keySet()) {
                    	// Leaves are keyed by their normalized path, so the same element in
                    	// different steps shares one counter.
                    	String normalizedKey = CountMap.getNormalizedKey(xmlKey);
                    	String xmlValue = xmlMap.get(xmlKey);
                    	boolean bCandidate = true;
                    	
                    	// Only first-step values are screened by isCandidateParameter; later steps
                    	// can only match keys the first step already registered.
                    	if (firstStep)
                    		bCandidate = PathfinderUtils.isCandidateParameter(xmlValue);
                    	
                    	if (bCandidate && normalizedKey!=null && !normalizedKey.isEmpty()) {
                			ParameterItem param = paramMap.get(normalizedKey);
            				// A later occurrence counts only when the key exists and its value
            				// equals the first-step value ignoring case; in the first step a
            				// repeated key keeps its first value while its count still rises.
            				if (firstStep || (commonInputs.getCount(normalizedKey)>0 && param!=null && param.getValue().equalsIgnoreCase(xmlValue))) {
                    			if (param==null) {
                    				param = new ParameterItem(normalizedKey, xmlValue, true, builder.getSourceFrame());
                    				paramMap.put(param.getKey(), param);
                    			} else {
                    				if (!param.getSourceList().contains(builder.getSourceFrame()))
                    					param.getSourceList().add(builder.getSourceFrame());
                    			}
                    			// The count rises only once the item exists, so every counted key
                    			// has an entry in paramMap for the naming loop.
                    			commonInputs.addKey(normalizedKey);
            				}	
                    	}
                    }
                } else if (PathfinderUtils.looksLikeJSON(value)) {
                	
                	boolean priorMatch = false;
                	
                	// JSON inputs are checked with jsonEqual against earlier JSON responses, the
                	// counterpart of the XML diff above.
                	for (String priorResponse : priorResponses) {
                		if (!PathfinderUtils.looksLikeJSON(priorResponse))
                			continue;
                		
                		boolean jsonEqual = PathfinderUtils.jsonEqual(value, priorResponse);
                		if (jsonEqual) {
		        			priorMatch=true;
		        			entry.setValue(priorResponse);
		        			ignoreKeys.add(entry.getKey() + "-" + builderIndex);
		        			break;
                		}
                	}
                	
                	if (priorMatch) continue;
                	
                	// Flattened JSON leaves follow the same first-step and equal-value rules as
                	// XML leaves.
                	Map<String, String> jsonMap = PathfinderUtils.toJSONMap(value);            	
                	for (String jsonKey:jsonMap.keySet()) {
                    	String normalizedKey = CountMap.getNormalizedKey(jsonKey);
                    	
                    	String jsonValue = jsonMap.get(jsonKey);
                    	boolean bCandidate = true;
                    	
                    	if (firstStep)
                    		bCandidate = PathfinderUtils.isCandidateParameter(jsonValue);
                    	
                    	if (bCandidate && normalizedKey!=null && !normalizedKey.isEmpty()) {
                			ParameterItem param = paramMap.get(normalizedKey);
                			if (firstStep || (commonInputs.getCount(normalizedKey)>0 && param!=null && param.getValue().equalsIgnoreCase(jsonValue))) {
                				if (param==null) {
                    				param = new ParameterItem(normalizedKey, jsonValue, true, builder.getSourceFrame());
                    				paramMap.put(param.getKey(), param);
                    			} else {
                    				if (!param.getSourceList().contains(builder.getSourceFrame()))
                    					param.getSourceList().add(builder.getSourceFrame());
                    			}
                    			commonInputs.addKey(normalizedKey);
                			}
                    	}
                	}
                } else if (StatefulRESTStepBuilder.isIndexInputField(key)) {
                	// index fields are not parameterized
                } else {
                	// Plain fields use the same key normalization that buildInputKeyValueCountMap
                	// applies to plain fields.
                	String normalizedKey = StatefulRESTStepBuilder.getNomalizedInputFieldKey(key);
                	boolean bCandidate = true;
                	
                	if (firstStep)
                		bCandidate = PathfinderUtils.isCandidateParameter(value);
                	
                	if (bCandidate && normalizedKey!=null && !normalizedKey.isEmpty()) {
                			ParameterItem param = paramMap.get(normalizedKey);
                			if (firstStep || (commonInputs.getCount(normalizedKey)>0 && param!=null && param.getValue().equalsIgnoreCase(value))) {
            				
                			if (param==null) {
                				param = new ParameterItem(normalizedKey, value, true, builder.getSourceFrame());
                    			paramMap.put(param.getKey(), param);
                			} else {
                				if (!param.getSourceList().contains(builder.getSourceFrame()))
                					param.getSourceList().add(builder.getSourceFrame());
                				}
                			commonInputs.addKey(normalizedKey);
                			}
                	}
                }
            }
            
            String response = builder.getStatefulOutputFields().get("TransactionFrame.response");
            if (response!=null && response.length()>0)
            	priorResponses.add(response);
            firstStep = false;
        }
        
        // Keys counted more than once, across steps or within the first step, become parameters.
        Set<String> commonKeys = new HashSet<String>(); 
        for (Map.Entry<String, Integer> entry : commonInputs.entrySet()) {
        	if (entry.getValue()>1) {
        		commonKeys.add(entry.getKey());
        	}
        }
        
        Map<String, String> newParameters = new HashMap<String, String>();
        
        for (String key: commonKeys) {
        	// Named from the normalized key itself; newParameters maps that name to the first-step
        	// value for the replacement pass.
        	String paramName = "cai_param_" + key;
        	ParameterItem value = paramMap.get(key);
        	newParameters.put(paramName, value.getValue());
			testBuilder.addParameter(paramName, value);
        }
        
        // With no common key, the flags and the inputs are left untouched.
        if (newParameters.size()>0) {
        	boolean applyKeyValueFlag = false;
            // Flag 4 is set for the replacement only when the baseline flags do not report
            // key-value level, and cleared afterwards only in that case.
            if (!TestCaseBuilder.isParameterizedOnKeyValueLevel(baselineOperationFlag)) {
            	TestCaseBuilder.setOperationFlags(4L);
            	applyKeyValueFlag=true;
            }
        
	        // Recounts REST/WS builders with the same filter as the first loop so the ignoreKeys
	        // suffixes match.
	        builderIndex=0;
	        for (IStatefulStepBuilder builder : stepBuilders) {
	        	
	        	if (!(builder instanceof StatefulRESTStepBuilder) && !(builder instanceof StatefulWSStepBuilder))
	        		continue;
	
	        	builderIndex++;
	            Map<String, String> inputs = builder.getStatefulInputFields();
	            for (String key : inputs.keySet()) {
	            	if (ignoreKeys.contains(key + "-" + builderIndex)) continue;
	                String value = inputs.get(key);
	                if (value.length()>0) {
	                	// All new parameters go in one xmlJSONReplace call with the name-to-value
	                	// map, made while the flag set above is in force.
	                	value = PathfinderUtils.xmlJSONReplace(value, newParameters);
	                    inputs.put(key,value);
	                }
	            }
	        }
	        
	        if (applyKeyValueFlag)
            	TestCaseBuilder.removeOperationFlags(4L);
        }
	}
	
	/**
	 * Counts how often each entry occurs among one step's input fields, in the form
	 * checkDuplicatedKeyValueInput queries. At value level the bare value is counted; otherwise
	 * normalizedKey_value, so key id with value 42 gives id_42, and index fields count as
	 * null_value. Only the field named TransactionFrame.request, compared ignoring case, is opened
	 * into XML or JSON leaves; that field is never counted whole.
	 */
	static public CountMap buildInputKeyValueCountMap(Map<String, String> fields,  long parameterizedLevel) {
		CountMap inputCountMap = new CountMap();

		for (String fieldName: fields.keySet()) {
			String fieldValue = fields.get(fieldName);
			String fieldNormalizedKey = StatefulRESTStepBuilder.getNomalizedInputFieldKey(fieldName);
            if (fieldName.equalsIgnoreCase("TransactionFrame.request")) {
            	if (XmlPayload.looksLikeXML(fieldValue)) {
            		
            		Map<String, String> fieldValueXMLMap = TestCaseBuilder.xmlToMap(fieldValue);
	            	for ( Map.Entry<String, String> fieldValueEntry: fieldValueXMLMap.entrySet()) {
	            		if (TestCaseBuilder.isParameterizedOnValueLevel(parameterizedLevel)) {
	            			// At value level the XML branch counts the value, like the JSON
	            			// branch and the plain-field branch.
	            			inputCountMap.addKey(fieldValueEntry.getValue());
	            		}
	            		else {
	            			String normalizedKey = CountMap.getNormalizedKey(fieldValueEntry.getKey());
	            			inputCountMap.addKey(normalizedKey+"_" + fieldValueEntry.getValue());
	            		}
	            	}
	        	} else if (PathfinderUtils.looksLikeJSON(fieldValue)) {
	        		Map<String, String> fieldValueJSONMap = PathfinderUtils.toJSONMap(fieldValue);
	        		for (Map.Entry<String, String> fieldValueEntry: fieldValueJSONMap.entrySet()) {
	        			if (TestCaseBuilder.isParameterizedOnValueLevel(parameterizedLevel)) {
	        				inputCountMap.addKey(fieldValueEntry.getValue());
	        			} else {
	        				String normalizedKey = CountMap.getNormalizedKey(fieldValueEntry.getKey());
	        				inputCountMap.addKey(normalizedKey+"_"+ fieldValueEntry.getValue());
	        			}
	        		}
	        	} else {
	        		// A request body that is neither XML nor JSON adds nothing to the counts.
	        		Log.getLogger().debug("Invalid Request_Field found. Value=" + fieldValue);
	        	}
            } 
            else {
            	if (TestCaseBuilder.isParameterizedOnValueLevel(parameterizedLevel)) {
    				inputCountMap.addKey(fieldValue);
            	} else {
            		if (StatefulRESTStepBuilder.isIndexInputField(fieldName)) {
            			inputCountMap.addKey("null_"+fieldValue);
            		} else {
            			inputCountMap.addKey(fieldNormalizedKey+"_"+fieldValue);
            		}
            	}
            }
		}		
		
		return inputCountMap;
	}
	
	/**
	 * True when the entry occurs more than once in a map from buildInputKeyValueCountMap; the key
	 * must be normalized as that method did it, or the string null for index fields. A count of
	 * one or a missing entry gives false.
	 */
	static public boolean checkDuplicatedKeyValueInput(CountMap countMap, String key, String value, long parameterizedLevel) {
		if (TestCaseBuilder.isParameterizedOnValueLevel(parameterizedLevel)) {
			if (countMap.getCount(value)>1)
				return true;
		} else {
			if (countMap.getCount(key+"_"+value)>1)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Per-step REST/WS pass: each non-empty field is first matched whole against parameters the
	 * test builder holds. Failing that, XML and JSON bodies are split into leaves, each offered as
	 * a request-filter or response-derived parameter, and URI fields are offered whole. Matches
	 * become {{name}} placeholders and are reported to the parameter control under the current
	 * step name, which ends up stored as the last step name.
	 */
	static public void parameterizeState4RestWS(StatefulTestCaseBuilder testBuilder, IStatefulStepBuilder stepBuilder) {
		
		Map<String, String> fields = stepBuilder.getStatefulInputFields();
		// The level comes from the shared static flags, so whatever other code left set there
		// decides how lookups are keyed.
		long parameterizedLevel = StatefulTestCaseBuilder.getOperationFlags();
		
		String stepName = testBuilder.getParameterControl().getCurrentStepName();
		
		if ( fields != null ) {
			// Built once before any field is rewritten, so the counts reflect the recorded values.
			CountMap inputKeyValueCountMap = buildInputKeyValueCountMap(fields, parameterizedLevel);
			for ( String fieldName : fields.keySet() ) {
              
				String fieldValue = StringUtils.safeString(fields.get(fieldName));
				if (fieldValue==null || fieldValue.length()==0) continue;
				
				//Key Value requires key information, which is not included in the param Map. We cannot change
				//The index value either. Skip index in both cases is the best option.
				if (TestCaseBuilder.isParameterizedOnKeyValueLevel(parameterizedLevel) && 
					StatefulRESTStepBuilder.isIndexInputField(fieldName))
					continue;

				String fieldNormalizedKey = StatefulRESTStepBuilder.getNomalizedInputFieldKey(fieldName);
				
				// The whole-field lookup is skipped when the same entry occurs more than once in
				// the step.
				if (!checkDuplicatedKeyValueInput(inputKeyValueCountMap, fieldNormalizedKey, fieldValue, parameterizedLevel)) {
	            	String paramKey;
	            	if(TestCaseBuilder.isParameterizedOnValueLevel(parameterizedLevel)) {
	                	// Value level matches on the value alone; key-value level also needs the
	                	// normalized field key.
	                	paramKey = testBuilder.findParameterByValue(fieldValue);
	                } else {
	                	paramKey = testBuilder.findParameterByValue(fieldNormalizedKey,fieldValue);
	                }
					  
	                if (paramKey!=null) {
	                    // A whole-field match replaces the entire field and skips leaf processing
	                    // for it.
	                    fields.put(fieldName,"{{"+paramKey+"}}");
	                    continue;
	                }
				}
	                
	            // Reached when the whole-field lookup found nothing or was skipped because the
	            // entry repeats in this step.
	            if (XmlPayload.looksLikeXML(fieldValue)) {
                	testBuilder.getParameterControl().setIsXMLContent(stepName, true);
                    Map<String, String> valueMap = TestCaseBuilder.xmlToMap(fieldValue);
                    Map<String, String> paramMap = new HashMap<String, String>();
                    Map<String, String> reqParamMap = new HashMap<String, String>();
                    Map<String, String> reqFilterMap = new HashMap<String, String>();
                    for (Map.Entry<String,String> valueEntry : valueMap.entrySet()) {
                    	String value = StringUtils.safeString(valueEntry.getValue());
                    	// The path key drives the duplicate check and the lookups, while the raw
                    	// leaf path is what reqFilterMap keeps.
                    	String key = PathfinderUtils.getXMLPathKey(valueEntry.getKey());
                    	String rspFilterPropertyName = null; 
                        String reqFilterPropertyName = null;
                        
	                    if (PathfinderUtils.isCandidateParameter(value)) {
	                    	if (!checkDuplicatedKeyValueInput(inputKeyValueCountMap,key,value, parameterizedLevel)) {
	                    		// At value level the key is blanked so the lookups below match on
	                    		// value only.
	                    		if (TestCaseBuilder.isParameterizedOnValueLevel(parameterizedLevel))
	                    			key="";
	                    	    // A request filter is tried first and a response-derived parameter
	                    	    // only when none is found, so a leaf lands in at most one of the
	                    	    // maps; the boolean is true here and false in the JSON branch.
	                    	    reqFilterPropertyName = testBuilder.getReqFilter(stepBuilder, stepName, parameterizedLevel, true, key, value);
	                        	if (reqFilterPropertyName!=null) {
	                        		reqParamMap.put(reqFilterPropertyName, value);
	                        		reqFilterMap.put(reqFilterPropertyName, valueEntry.getKey());
	                        	}
	                        	else {
	                        		rspFilterPropertyName = testBuilder.getParameter4XMLString(key, value);
	                        		if (rspFilterPropertyName!=null)
	                        			paramMap.put(rspFilterPropertyName, value);
	                        	}
	                        }
	                    }
                    }
                    
                    // Only response-derived values are substituted into the field text;
                    // request-filter values stay literal.
                    if (paramMap.size()>0) {
                        fieldValue = PathfinderUtils.xmlJSONReplace(fieldValue, paramMap);
                    	fields.put(fieldName,fieldValue);
                    }

                    // The merge follows the replacement, so whatever it brings into paramMap is
                    // reported below but not substituted into the field.
                    PathfinderUtils.mergeParameterMap(paramMap, reqParamMap, parameterizedLevel);
                    
                    testBuilder.getParameterControl().addRspParameterItems(stepName, paramMap);
                    if (reqFilterMap.size()>0)
                    	testBuilder.getParameterControl().addReqParameterItems(stepName, reqFilterMap);
                }
                else if (PathfinderUtils.looksLikeJSON(fieldValue)) {
                	// Marks the step as JSON; when a step has both an XML and a JSON field, the
                	// one processed last decides the flag.
                	testBuilder.getParameterControl().setIsXMLContent(stepName, false);
                	
            		Map<String, String> fieldValueJSONMap = PathfinderUtils.toJSONMap(fieldValue);
                    Map<String, String> paramMap = new HashMap<String, String>();
                    Map<String, String> reqParamMap = new HashMap<String, String>();
                    Map<String, String> reqFilterMap = new HashMap<String, String>();
            		
                    for ( Map.Entry<String, String> fieldValueEntry : fieldValueJSONMap.entrySet() ) {
                		String key = PathfinderUtils.getJSONPathKey(fieldValueEntry.getKey());
                		String value = null;
                    	String rspFilterPropertyName = null; 
                        String reqFilterPropertyName = null;
                		if (PathfinderUtils.isCandidateParameter(fieldValueEntry.getValue())) {
	                    	// Same candidate and duplicate rules as the XML branch, with the key
	                    	// from getJSONPathKey.
	                    	if (!checkDuplicatedKeyValueInput(inputKeyValueCountMap,key,fieldValueEntry.getValue(), parameterizedLevel)) {
	                    		if (TestCaseBuilder.isParameterizedOnValueLevel(parameterizedLevel))
	                    			key="";
	                    		
	                    		value = StringUtils.safeString(fieldValueEntry.getValue());
	                    		reqFilterPropertyName = testBuilder.getReqFilter(stepBuilder, stepName, parameterizedLevel, false, key, value);
	                    		if (reqFilterPropertyName!=null) {
	                    			reqParamMap.put(reqFilterPropertyName, value);
	                    			reqFilterMap.put(reqFilterPropertyName, fieldValueEntry.getKey());
	                    		}
	                    		else {
	                        		rspFilterPropertyName = testBuilder.getParameter4JSONString(key, value);
	                        		if (rspFilterPropertyName!=null)
	                        			paramMap.put(rspFilterPropertyName, value);
	                    		}
	                    	}
	                    }
                	}
                    
                    // As with XML, only response-derived values are substituted, and the merge
                    // comes afterwards.
                    if (paramMap.size()>0) {
                        fieldValue = PathfinderUtils.xmlJSONReplace(fieldValue, paramMap);
                    	fields.put(fieldName,fieldValue);
                    }

                    PathfinderUtils.mergeParameterMap(paramMap, reqParamMap, parameterizedLevel);
                    
                    testBuilder.getParameterControl().addRspParameterItems(stepName, paramMap);
                    if (reqFilterMap.size()>0)
                    	testBuilder.getParameterControl().addReqParameterItems(stepName, reqFilterMap);                	
                }
		        else if (fieldName.startsWith("TransactionFrame.URI.")) {
		        	// URI fields are not split; the whole value is offered as one parameter.
		        	Map<String, String> rspParamMap = new HashMap<String, String>();
		                        
		        	if (PathfinderUtils.isCandidateParameter(fieldValue)) {
		            	// Index fields are checked under the string null, matching the null_value
		            	// entries counted for them.
		            	if (!checkDuplicatedKeyValueInput(inputKeyValueCountMap,StatefulRESTStepBuilder.isIndexInputField(fieldName)?"null":fieldNormalizedKey,fieldValue, parameterizedLevel)) {
		            		String paramKey=null;
		            		
		            		// At value level the key is passed as null so the lookup matches on
		            		// value alone.
		            		if (TestCaseBuilder.isParameterizedOnValueLevel(parameterizedLevel))
		            			fieldNormalizedKey = null;
		            		
	                    	// The baseline type, not the field's own text, picks the JSON or XML
	                    	// lookup and the step's content flag.
	                    	boolean isJSON = PathfinderAssetBuilder.getIsJSONStatefulBaseline();
	                    	if (isJSON)
		            			paramKey = testBuilder.getParameter4JSONString(fieldNormalizedKey, fieldValue);
	                    	else
	                    		paramKey = testBuilder.getParameter4XMLString(fieldNormalizedKey, fieldValue);
		            					            			
		            		testBuilder.getParameterControl().setIsXMLContent(stepName, !isJSON);
		            			
		            		if (paramKey!=null) {
		                		// A found parameter replaces the whole URI field; when none is
		                		// found an empty map is reported below.
		                		fields.put(fieldName,"{{"+paramKey+"}}");
		                		rspParamMap.put(paramKey, fieldValue);
		            		}
		            		
		            		testBuilder.getParameterControl().addRspParameterItems(stepName, rspParamMap);
		            	}
		            }
		        }
			}
		}
			
		// Recorded even when the step has no input fields.
		testBuilder.getParameterControl().setLastStepName(stepName);
	}
	
	/**
	 * Simpler per-step pass with no key levels or request filters: it acts only once the test
	 * builder has a first step, matching each non-empty field whole by value, or for XML fields
	 * each leaf value, against parameters the builder holds.
	 */
	static public void parameterizeState(StatefulTestCaseBuilder testBuilder, IStatefulStepBuilder stepBuilder) {
		Map<String, String> fields = stepBuilder.getStatefulInputFields();

		if ( (testBuilder.getFirstStep()!=null) && (fields != null) ) {
			for ( String fieldName : fields.keySet() ) {
              
				String fieldValue = StringUtils.safeString(fields.get(fieldName));
				if (fieldValue==null || fieldValue.length()==0) continue;
				
				// A whole-field match replaces the field with one placeholder and skips leaf
				// matching.
				String paramKey = testBuilder.findParameterByValue(fieldValue);  
                if (paramKey!=null) {
                    fields.put(fieldName,"{{"+paramKey+"}}");
                }
                else if (XmlPayload.looksLikeXML(fieldValue)) {
                    // Leaf values are neither screened by isCandidateParameter nor checked for
                    // repeats here, unlike in parameterizeState4RestWS.
                    Map<String, String> valueMap = TestCaseBuilder.xmlToMap(fieldValue);
                    for (Map.Entry<String,String> valueEntry : valueMap.entrySet()) {
                        String value = StringUtils.safeString(valueEntry.getValue());
                        String key = testBuilder.getParameterForValue(value);
                        if (null!=key) {
                            // Each replacement starts from the text produced by the previous one,
                            // so every matching leaf is kept.
                            fieldValue = PathfinderUtils.xmlReplace(fieldValue, value, "{{"+key+"}}");
                            fields.put(fieldName, fieldValue);
                        }
                    }
                }
			}
		}
	}

	/**
	 * Counts the builders the REST/WS batch pass processes, REST and web-service ones; a null list
	 * counts as zero.
	 */
	static public int getWASRESTStatefulBuilderCount(List<IStatefulStepBuilder> stepBuilders) {
		int count=0;
		
		if (stepBuilders==null) return 0;
		
		for (IStatefulStepBuilder builder : stepBuilders) {
			if (builder instanceof StatefulRESTStepBuilder || builder instanceof StatefulWSStepBuilder )
				count++;
		}
		
		return count;
	}
	
	/**
	 * Counts only web-service builders; a null list counts as zero.
	 */
	static public int getWSStatefulBuilderCount(List<IStatefulStepBuilder> stepBuilders) {
		int count=0;
		
		if (stepBuilders==null) return 0;
		
		for (IStatefulStepBuilder builder : stepBuilders) {
			if (builder instanceof StatefulWSStepBuilder )
				count++;
		}
		
		return count;
	}

}
