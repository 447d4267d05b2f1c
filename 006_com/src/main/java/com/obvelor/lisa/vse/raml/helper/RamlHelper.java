/*
 * Loads a RAML document from a URL or file path and turns it into the flat objects the rest of the
 * package uses. Calls run in order: parse stores the document, getEndpoint wraps it, and
 * getMethods walks the nested resources into one RamlMethod per action with a full URI.
 * getTransactions then pairs each request variant of a method, under each combination of optional
 * query parameters, with each response. Failures set a message readable through getLastError
 * instead of throwing, and the method and transaction lists live in fields that each call
 * replaces.
 */
package com.obvelor.lisa.vse.raml.helper;

import com.obvelor.lisa.annotations.NonNls;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.raml.model.Action;
import org.raml.model.ActionType;
import org.raml.model.DocumentationItem;
import org.raml.model.MimeType;
import org.raml.model.Raml;
import org.raml.model.Resource;
import org.raml.model.Response;
import org.raml.model.parameter.AbstractParam;
import org.raml.model.parameter.Header;
import org.raml.model.parameter.QueryParameter;
import org.raml.model.parameter.UriParameter;
import org.raml.parser.visitor.RamlDocumentBuilder;

/**
 * Provides wrapper functions around the RAML parser to present the data in a more
 * ready form to VSE.
 */
public class RamlHelper {
    /**
     * Outcome of parse; on anything but SUCCESS, getLastError gives the reason.
     */
    public enum RAML_Status {
        SUCCESS,
        OPEN_FAIL,
        RAML_PARSE_FAIL
    };

    /**
     * Non-null only after a successful parse, because parse resets it first; getEndpoint depends
     * on it.
     */
    private Raml              mRaml        = null;
    private String            mLastError   = null;
    /**
     * Filled by recurseResources through addMethods during getMethods.
     */
    private List<RamlMethod>	mMethods;
    private List<RamlTransaction>	mTransactions;

    public String getLastError() {
        return mLastError;
    }

    public RamlHelper.RAML_Status parse(String resourceName) {
        // Reset first so a failed parse leaves no document from an earlier call.
        mRaml = null;
        mLastError = null;

        InputStream inputStream;

        // Anything with a scheme, including file: URLs, goes through java.net.URL; everything else
        // is opened as a local path.
        if (resourceName.contains("://") || resourceName.startsWith("file:/")) {
            try {
                URL url = new URL(resourceName);
                inputStream = url.openStream();
            } catch (IOException e) {
                mLastError = "Failed to open URL: " + resourceName;
                return RAML_Status.OPEN_FAIL;
            }
        } else {
            try {
                inputStream = new FileInputStream(resourceName);
            } catch (FileNotFoundException e) {
                mLastError = "Failed to open file: " + resourceName;
                return RAML_Status.OPEN_FAIL;
            }
        }

        try {
            RamlDocumentBuilder builder = new RamlDocumentBuilder();
            // The resource location is passed with forward slashes only
            mRaml = builder.build(inputStream, resourceName.replace('\\', '/'));
            if (mRaml == null) {
                mLastError = "Failed to parse RAML";
                return RAML_Status.RAML_PARSE_FAIL;
            }
        } catch (RuntimeException e) {
            mLastError = "Failed to parse RAML: " + e.getMessage();
            return RAML_Status.RAML_PARSE_FAIL;
        }

        return RAML_Status.SUCCESS;
    }

	/**
	 * Returns null, with an error message set, if parse has not succeeded.
	 */
	public RamlEndpoint getEndpoint() {
		if (mRaml == null) {
			mLastError = "RAML has not been parsed";
			return null;
		}

		RamlEndpoint endpoint = new RamlEndpoint(mRaml); 
        return endpoint;
	}
	
	public List<RamlMethod> getMethods(RamlEndpoint endpoint) {
		// A fresh list per call; the recursion appends into this field, starting at the endpoint's
		// base path with the base URI parameters as the first template parameters.
		mMethods = new ArrayList<RamlMethod>();
		recurseResources(
							endpoint.getBase(),
							endpoint.getResources(),
							endpoint.getBaseTemplateParams()
		);
		return mMethods;
	}

	public List<RamlTransaction> getTransactions(RamlMethod method, int maxOptionalQueryParams) {
		// Each optional query parameter doubles the number of combinations, so cap their count
		if (maxOptionalQueryParams > 12) {
			maxOptionalQueryParams = 12;
		}

		mTransactions = new ArrayList<RamlTransaction>();
		
        int reqIndex = 0;
        // Each request variant (one per body media type, or a single one without a body) gets its
        // own combination loop, and reqIndex counts them from 0.
        for (RamlRequest request : getRequests(method)) {
            Map<String, AbstractParam> mandatoryParams = request.getMandatoryQueryParams();
            Map<String, AbstractParam> optionalParams = request.getOptionalQueryParams();
            List<String> optionalKeys = new ArrayList<String>(request.getOptionalQueryParams().keySet());
            // Responses do not depend on the request, so the same list is paired with every
            // request and every combination.
            List<RamlResponse> responses = getResponses(method);
            
            // Optional keys beyond the cap are dropped and never combined; only the first
            // optionalCount keys in declared order take part.
            int optionalCount = optionalParams.size();
            if (optionalCount > maxOptionalQueryParams) {
            	optionalCount = maxOptionalQueryParams;
            }
            // Example: three optional parameters give 2^3 = 8 sets. Set i includes the optional
            // key at index b when bit b of i is 1, so i = 5 (binary 101) adds the first and third
            // keys; with the cap of 12, one request yields at most 4096 sets.
            int combinations = (int)Math.pow(2, optionalCount);
            // For n optional query params, there are 2^n combinations of them
            for (int i = 0; i < combinations; ++i) {
                // Each combination starts from a fresh copy of the mandatory parameters so that
                // additions never leak between combinations.
                Map<String, AbstractParam> params = new LinkedHashMap<String, AbstractParam>(mandatoryParams);

                for (int bit = 0; bit < optionalCount; ++bit) {
                    if ((i & (1 << bit)) != 0) {
                        String key = optionalKeys.get(bit);
                        params.put(key, optionalParams.get(key));
                    }
                }
                
                int rspIndex = 0;
    			for (RamlResponse response : responses) {
			        RamlTransaction transaction = new RamlTransaction(
			        												method.getTemplateParams(),
			        												params,
			        												request,
			        												response,
			        												reqIndex,
			        												rspIndex);
					mTransactions.add(transaction);
					if (transaction.isFixedRequest()) {
						// A fixed request cannot vary, so only the first response is used
						break;
					}
					++rspIndex;
    			}
            }

            // reqIndex and rspIndex go on to RamlParam, which uses them to keep placeholder names
            // distinct across transactions.
            ++reqIndex;
        }
        
        return mTransactions;
	}
	
	/**
	 * Prefers the body's example, then its schema, and returns a placeholder text when neither is
	 * given; null means there is no body at all.
	 */
	public String getBodyContent(RamlBody ramlBody) {
		MimeType body = ramlBody.getBody();
		if (body == null) {
			return null;
		}
		if (body.getExample() != null) {
			return body.getExample();
		}
		if (body.getSchema() != null) {
			return body.getSchema();
		}
		return "UNDEFINED\n";
	}
	
    /**
     * Depth first: each resource's URI is the parent URI plus its relative URI with any leading
     * "/" dropped. So base "/api/" and "/users" give "/api/users", and that resource's children
     * are walked with "/api/users/" as their base.
     */
    private void recurseResources(String baseUri, Map<String, Resource> resources, Map<String, UriParameter> baseTemplateParams) {
        for (Resource resource : resources.values()) {
        	String uri = resource.getRelativeUri();
        	if (uri.startsWith("/")) {
        		uri = baseUri + uri.substring(1);
        	} else {
        		uri = baseUri + uri;
        	}

            // Template parameters accumulate down the tree. A copy is made per resource so
            // siblings never see each other's parameters, and a child's definition replaces a
            // parent's definition of the same name.
            Map<String, UriParameter> templateParams = new LinkedHashMap<String, UriParameter>(baseTemplateParams);
        	templateParams.putAll(resource.getUriParameters());
        	
            addMethods(uri, resource.getActions(), templateParams);
            recurseResources(uri + "/", resource.getResources(), templateParams);
        }
    }

    private void addMethods(String uri, Map<ActionType, Action> actions, Map<String, UriParameter> templateParams) {
        for (Action action : actions.values()) {
            RamlMethod method = new RamlMethod(verbToString(action.getType()), uri, templateParams, action);
            mMethods.add(method);
        }
    }

    /**
     * Splits the action's query parameters by their required flag and makes one request per body
     * media type, all sharing the same two parameter maps. An action without bodies still yields
     * one request that has no body.
     */
    public List<RamlRequest> getRequests(RamlMethod method) {
    	List<RamlRequest> requests = new ArrayList<RamlRequest>();
    	
        Action action = method.getAction();

        Map<String, AbstractParam> mandatoryQueryParams = new LinkedHashMap<String, AbstractParam>();
        Map<String, AbstractParam> optionalQueryParams = new LinkedHashMap<String, AbstractParam>();
 
        Map<String, QueryParameter> queryParams = action.getQueryParameters();
        if (queryParams != null) {
            for (Map.Entry<String, QueryParameter> entry : queryParams.entrySet()) {
	            String name = entry.getKey();
	            AbstractParam param = entry.getValue();
                if (param.isRequired()) {
                    mandatoryQueryParams.put(name, param);
                } else {
                    optionalQueryParams.put(name, param);
		        }
			}
        }

        if (action.hasBody()) {
            Map<String, MimeType> bodies = action.getBody();
        	for (Map.Entry<String, MimeType> entry : bodies.entrySet()) {
                String mediaType = entry.getKey();
                MimeType body = entry.getValue();
        		requests.add(new RamlRequest(mandatoryQueryParams, optionalQueryParams, action.getHeaders(), mediaType, body));
        	}
        }
    	
    	if (requests.size() == 0) {
            requests.add(new RamlRequest(mandatoryQueryParams, optionalQueryParams, action.getHeaders(), null, null));
    	}
    	
    	return requests;
    }

    public static final int HTTP_STATUS_OK = 200;
    
    /**
     * Expands each declared status code into one response per body media type, or one bodiless
     * response if it has none. Status keys that are not numbers, or are 0, become 200, and an
     * action with no responses gets a single 200 response with no headers and no body.
     */
    public List<RamlResponse> getResponses(RamlMethod method) {
    	List<RamlResponse> allResponses = new ArrayList<RamlResponse>();
    	
        Action action = method.getAction();
        
        Map<String, Response> responseNodes = action.getResponses();
        if (responseNodes != null) {
            for (Map.Entry<String, Response> entry : responseNodes.entrySet()) {
                String statusStr = entry.getKey();
                Response responseNode = entry.getValue();

                int status;
                try {
                	status = Integer.valueOf(statusStr);
                } catch (NumberFormatException e) {
                	status = HTTP_STATUS_OK;
                }
                if (status == 0) {
                    status = HTTP_STATUS_OK;
                }

                List<RamlResponse> responses = new ArrayList<RamlResponse>();
                
                if (responseNode.hasBody()) {
	                Map<String, MimeType> bodies = responseNode.getBody();
	                for (Map.Entry<String, MimeType> bodyEntry : bodies.entrySet()) {
	                    String mediaType = bodyEntry.getKey();
	                    MimeType body = bodyEntry.getValue();
	                    responses.add(new RamlResponse(status, responseNode.getHeaders(), mediaType, body));
	                }
                }

                if (responses.size() == 0) {
                	allResponses.add(new RamlResponse(status, responseNode.getHeaders(), null, null));
                } else {
		            allResponses.addAll(responses);
                }
            }
        }
        
        if (allResponses.size() == 0) {
        	allResponses.add(new RamlResponse(HTTP_STATUS_OK, new LinkedHashMap<String, Header>(), null, null));
        }
       
    	return allResponses;
    }
    
	/**
	 * Joins the documentation items into "Title: ..." and "Text: ..." lines and makes sure each
	 * text ends in a newline; null input gives an empty string.
	 */
	public static String docsToString(List<DocumentationItem> docs) {
		if (docs == null) {
			return "";
		}

		StringBuilder docsStr = new StringBuilder();
		for (DocumentationItem doc : docs) {
			String title = doc.getTitle();
			if (title != null) {
				docsStr.append("Title: " + title + "\n");
			}
			String text = doc.getContent();
			if (text != null) {
				docsStr.append("Text: " + text);
				if (!text.endsWith("\n")) {
					docsStr.append("\n");
				}
			}
		}
		
		return docsStr.toString();
	}

    /**
     * Any action type not matched below falls to the default and is reported as "TRACE".
     */
    private static String verbToString(ActionType actionType) {
        String verb;

        switch (actionType) {
            case GET:
                verb = "GET";
                break;
            case POST:
                verb = "POST";
                break;
            case PUT:
                verb = "PUT";
                break;
            case DELETE:
                verb = "DELETE";
                break;
            case HEAD:
                verb = "HEAD";
                break;
            case PATCH:
                verb = "PATCH";
                break;
            case OPTIONS:
                verb = "OPTIONS";
                break;
            default:
                verb = "TRACE";
        }

        return verb;
    }
    
	@NonNls
	public static final String	copyrightNotice	= "Copyright 2014 Example Corp.  All rights reserved";

}
