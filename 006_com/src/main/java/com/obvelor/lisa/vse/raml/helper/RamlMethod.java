/*
 * Represents one HTTP verb on one full resource URI and finds the {name} templates in that URI,
 * making each one a required parameter. A template's definition comes from the inherited URI
 * parameters when present; otherwise a bare UriParameter carrying only the name is created.
 */
package com.obvelor.lisa.vse.raml.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.raml.model.Action;
import org.raml.model.parameter.AbstractParam;
import org.raml.model.parameter.UriParameter;

/**
 * Method referenced from RAML endpoint.
 */
public class RamlMethod {
    public RamlMethod(String verb, String URI, Map<String, UriParameter> templateParams, Action action) {
        mVerb = verb;
        mURI = URI.replace(": .+", "");
        mTemplateParams = new LinkedHashMap<String, AbstractParam>();
        mAction = action;

        // Collect every {name} template in the URI as a required parameter
        for (int idx = 0; (idx = mURI.indexOf('{', idx)) != -1;) {
            int endIdx;
        	if ((endIdx = mURI.indexOf('}', idx + 1)) == -1) {
        		break;
        	}
        	
        	String name = mURI.substring(idx + 1, endIdx);
        	if (!name.isEmpty()) {
	            UriParameter param = templateParams.get(name);
	            if (param == null) {
	            	param = new UriParameter(name);
	            }
	            // This marks the definition object taken from templateParams itself, so any other
	            // holder of that same object sees it as required too.
	            param.setRequired(true);
	            mTemplateParams.put(name, param);
        	}
        	
        	idx = endIdx + 1;
        }
    }

    public String getVerb() {
        return mVerb;
    }

    public String getURI() {
        return mURI;
    }

    public Map<String, AbstractParam> getTemplateParams() {
        return mTemplateParams;
    }

    public Action getAction() {
        return mAction;
    }

    private String                      mVerb;
    private String                      mURI;
    private Map<String, AbstractParam>  mTemplateParams;
    private Action						mAction;
}
