/*
 * Parses a Swagger resource and expands it into methods, requests, responses and transactions.
 * parse must succeed first, because it stores the model that getEndpoint wraps. Failures come back
 * as a Status value, with a message readable through getLastError. getMethods walks the endpoint's
 * paths into SwaggerMethod objects. getTransactions crosses each method's requests, subsets of
 * optional query parameters and responses. Both lists live in fields that each call rebuilds and
 * returns.
 */
package com.obvelor.lisa.vse.swagger.helper;

import com.google.gson.GsonBuilder;
import com.obvelor.lisa.annotations.NonNls;

import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.Response;
import io.swagger.models.Swagger;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.properties.Property;
import io.swagger.parser.SwaggerParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class SwaggerHelper {
	@NonNls
	public static final String copyrightNotice = "Copyright 2015 Example Vendor Ltd.  All rights reserved";
	public static final int HTTP_STATUS_OK = 200;

	public enum Status {SUCCESS, OPEN_FAIL, PARSE_FAIL};

	private Swagger mSwagger = null;
	private String mLastError = null;
	private List<SwaggerMethod> mMethods;
	private List<SwaggerTransaction> mTransactions;

	public SwaggerHelper() {
	}

	public String getLastError() {
		return mLastError;
	}

	/**
	 * Resets the model and error, then resolves the name. file: URLs become local paths. Other
	 * names containing "://" are opened once only to confirm they are reachable. Plain names are
	 * checked as readable files, with relative names taken from the file-system root. The resolved
	 * name then goes to the parser.
	 */
	public Status parse(String resourceName) {
		mSwagger = null;
		mLastError = null;
	    InputStream inputStream = null;

		if (resourceName.toLowerCase().startsWith("file:/")) {
			resourceName = resourceName.substring(6);
			try {
				// Plus signs are escaped first so that URLDecoder keeps them as literal plus signs
				// instead of turning them into spaces.
				resourceName = URLDecoder.decode(resourceName.replace("+", "%2B"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				mLastError = "Not able to read from: " + resourceName;
		        return Status.OPEN_FAIL;
			}
		}
		if (resourceName.contains("://")) {
		try {
				inputStream = new URL(resourceName).openStream();
			} catch (IOException e) {
				mLastError = "Failed to open URL: " + resourceName;
		        return Status.OPEN_FAIL;
			}
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
				mLastError = "Not able to close file: " + resourceName;
		        return Status.OPEN_FAIL;
			}
		} else {
	        File resourceFile = new File(resourceName);
			// If the file name is not absolute, then try root file system
	        if (!resourceFile.isAbsolute()) {
	        	resourceFile = new File("/" + resourceName);
	        }
	        if (!resourceFile.exists()) {
	        	mLastError = "Failed to open file: " + resourceName;
	        	return Status.OPEN_FAIL;
	        } else if (!resourceFile.isFile()) {
	        	mLastError = "Not able to read file: " + resourceName;
	        	return Status.OPEN_FAIL;
	        } else if (!resourceFile.canRead()) {
	        	mLastError = "Not allowed to read file: " + resourceName;
	        	return Status.OPEN_FAIL;
	        } else {
	        	try {
		        	if (inputStream != null) {
		        		inputStream.close();
		        	}
		        } catch (Exception e) {
					mLastError = "Not able to close file: " + resourceName;
		        	return Status.OPEN_FAIL;
		        }
		        resourceName = resourceFile.getAbsolutePath();
	        }
		}
        SwaggerParser parser = new SwaggerParser();
        mSwagger = parser.read(resourceName);
        if (mSwagger == null) {
			mLastError = "Failed to parse Swagger resource";
	        return Status.PARSE_FAIL;
        }
        return Status.SUCCESS;
	}

	/**
	 * Returns null and sets the last error when no model has been parsed; otherwise builds a new
	 * endpoint on each call.
	 */
	public SwaggerEndpoint getEndpoint() {
		if (mSwagger == null) {
			mLastError = "Swagger resource has not been parsed";
	        return null;
		}
		SwaggerEndpoint endpoint = new SwaggerEndpoint(mSwagger);
		return endpoint;
	}

	public List<SwaggerMethod> getMethods(SwaggerEndpoint endpoint) {
		// recursePaths and addMethod append to this field, so it must be reset here before the
		// walk starts.
		mMethods = new ArrayList<SwaggerMethod>();
		recursePaths(endpoint.getBase(), endpoint.getPaths(), endpoint.getDefaultRequestMimeTypes(), endpoint.getDefaultResponseMimeTypes());
		return mMethods;
	}

	public List<SwaggerTransaction> getTransactions(SwaggerMethod method, int maxOptionalQueryParams) {
		// The cap keeps the number of subsets at or below 2^12 = 4096 for each request.
		if (maxOptionalQueryParams > 12) {
			maxOptionalQueryParams = 12;
		}
		mTransactions = new ArrayList<SwaggerTransaction>();
		int reqIndex = 0;
		for (SwaggerRequest request : getRequests(method)) {
			Map<String, Parameter> mandatoryParams = request.getMandatoryQueryParams();
			Map<String, Parameter> optionalParams = request.getOptionalQueryParams();
			// Only the first optionalCount keys in the map's iteration order are ever combined;
			// keys beyond the cap never appear.
			List<String> optionalKeys = new ArrayList<String>(request.getOptionalQueryParams().keySet());
			List<SwaggerResponse> responses = getResponses(method);
			int optionalCount = optionalParams.size();
			if (optionalCount > maxOptionalQueryParams) {
				optionalCount = maxOptionalQueryParams;
			}
			// Each i from 0 to 2^n - 1 is a bit mask over the optional keys: with keys a and b, i
			// = 0 adds none, 1 adds a, 2 adds b and 3 adds both.
			int combinations = (int)Math.pow(2, optionalCount);
			for(int i=0; i<combinations; i++) {
				// Each subset starts from a fresh copy of the mandatory parameters so that
				// optional ones added for one mask do not carry into the next.
				Map<String, Parameter> params = new LinkedHashMap<String, Parameter>(mandatoryParams);
				for (int bit=0; bit<optionalCount; bit++) {
					if ((i & (1<<bit)) != 0) {
						final String key = optionalKeys.get(bit);
						params.put(key, optionalParams.get(key));
					}
				}
				int rspIndex = 0;
				for (SwaggerResponse response : responses) {
					SwaggerTransaction transaction = new SwaggerTransaction(method.getTemplateParams(), params, request, response, reqIndex, rspIndex);
					mTransactions.add(transaction);
					// A fixed request is paired only with the first response, so its rspIndex
					// stays 0 and the remaining responses are skipped for this mask.
					if (transaction.isFixedRequest()) {
						break;
					}
					rspIndex++;
				}
			}
			reqIndex++;
		}
		return mTransactions;
	}

	/**
	 * Picks body text by precedence: example, then schema text, then description. A body with only
	 * a media type yields "UNDEFINED" plus a newline, and an empty body yields null.
	 */
	public String getBodyContent(SwaggerBody swaggerBody) {
		if (swaggerBody.getExample() != null) {
			return swaggerBody.getExample();
		} else if (swaggerBody.getSchema() != null) {
			return swaggerBody.getSchema();
		} else if (swaggerBody.getDescription() != null){
			return swaggerBody.getDescription();
		} else if(swaggerBody.getMediaType() != null) {
			return "UNDEFINED\n";
		}
		return null;
	}

	/**
	 * Joins each path key to the base URI, dropping the key's leading slash because the endpoint
	 * base ends with one: base "/v1/" and key "/pets" give "/v1/pets". Only GET, PUT, POST and
	 * DELETE operations are collected.
	 */
	private void recursePaths(String baseUri, Map<String, Path> paths,  List<String> defaultRequestMimeTypes, List<String> defaultResponseMimeTypes)
	{
		if (paths == null) return;
		for (Entry<String, Path> pathEntry: paths.entrySet()) {
			String uri = pathEntry.getKey();
			if (uri.startsWith("/")) {
				uri = baseUri + uri.substring(1);
			} else {
				uri = baseUri + uri;
			}
			Path path = pathEntry.getValue();
			addMethod("GET", uri, path.getGet(), defaultRequestMimeTypes, defaultResponseMimeTypes);
			addMethod("PUT", uri, path.getPut(), defaultRequestMimeTypes, defaultResponseMimeTypes);
			addMethod("POST", uri, path.getPost(), defaultRequestMimeTypes, defaultResponseMimeTypes);
			addMethod("DELETE", uri, path.getDelete(), defaultRequestMimeTypes, defaultResponseMimeTypes);
		}
	}

	private void addMethod(String verb, String uri, Operation op, List<String> defaultRequestMimeTypes, List<String> defaultResponseMimeTypes)
	{
		if (op == null) return;
		SwaggerMethod method = new SwaggerMethod(verb, uri, op, defaultRequestMimeTypes, defaultResponseMimeTypes);
		mMethods.add(method);
	}

	/**
	 * Splits query parameters into required and optional maps, then builds one request per request
	 * MIME type. All of these requests share those maps, the method's header parameters and its
	 * body text.
	 */
	public List<SwaggerRequest> getRequests(SwaggerMethod method)
	{
		List<SwaggerRequest> requests = new ArrayList<SwaggerRequest>();
		Map<String, Parameter> mandatoryQueryParams = new LinkedHashMap<String, Parameter>();
		Map<String, Parameter> optionalQueryParams = new LinkedHashMap<String, Parameter>();
		Map<String, Parameter> queryParams = method.getQueryParams();
		if (queryParams != null) {
			for (java.util.Map.Entry<String, Parameter> entry : queryParams.entrySet()) {
				String name = entry.getKey();
				Parameter param = entry.getValue();
				if (param.getRequired()) {
					mandatoryQueryParams.put(name, param);
				} else {
					optionalQueryParams.put(name, param);
				}
			}
		}
		if (method.getRequestMimeTypes() != null) {
			for (String mimeType : method.getRequestMimeTypes()) {
				requests.add(new SwaggerRequest(mandatoryQueryParams, optionalQueryParams, method.getRequestHeaderParams(), mimeType, method.getRequestBody()));
			}
		}
		// GET methods, and methods without request MIME types, still get one request with a null
		// MIME type, so the list is never empty.
		if (requests.size() == 0) {
			requests.add(new SwaggerRequest(mandatoryQueryParams, optionalQueryParams, method.getRequestHeaderParams(), null, method.getRequestBody()));
		}
		return requests;
	}

	/**
	 * Expands each declared status into one response per MIME type and always returns at least one
	 * response.
	 */
	public List<SwaggerResponse> getResponses(SwaggerMethod method)
	{
		List<SwaggerResponse> allResponses = new ArrayList<SwaggerResponse>();
		Map<String, Response> responseNodes = method.getResponses();
		List<String> responseMimeTypes = method.getResponseMimeTypes();
		if (responseNodes != null) {
			for (Entry<String, Response> entry : responseNodes.entrySet()) {
				String statusStr = entry.getKey();
				Response responseNode = entry.getValue();
				int status;
				try {
					status = Integer.valueOf(statusStr);
				} catch(NumberFormatException e) {
					// Keys that are not integers, such as "default", and the value 0 both map to
					// status 200.
					status = HTTP_STATUS_OK;
				}
				if (status == 0) {
					status = HTTP_STATUS_OK;
				}
				List<SwaggerResponse> responses = new ArrayList<SwaggerResponse>();
				Property schema = responseNode.getSchema();
				Map<String, Object> examples = responseNode.getExamples();
				// Without declared response MIME types, the example keys supply them, giving one
				// response per example.
				if (responseMimeTypes == null) {
					if (examples != null) {
						for (Entry<String, Object> exampleEntry : examples.entrySet()) {
							final String mimeType = exampleEntry.getKey();
							final String example = exampleText(exampleEntry.getValue());
							responses.add(new SwaggerResponse(status, responseNode.getHeaders(), mimeType, example, schema, responseNode.getDescription()));
						}
					}
				} else {
					for (String mimeType : responseMimeTypes) {
						String example = null;
						if (examples != null) {
							// A MIME type with no matching example gets a null example, since
							// exampleText passes null through.
							example = exampleText(examples.get(mimeType));
						}
						responses.add(new SwaggerResponse(status, responseNode.getHeaders(), mimeType, example, schema, responseNode.getDescription()));
					}
				}
				// A status that produced no MIME-specific responses still yields one response with
				// no MIME type or example.
				if (responses.size() == 0) {
					allResponses.add(new SwaggerResponse(status, responseNode.getHeaders(), null, null, schema, responseNode.getDescription()));
				} else {
					allResponses.addAll(responses);
				}
			}
		}
		if (allResponses.size() == 0) {
			// With no response nodes at all, a single 200 response with empty headers is added, so
			// each request always has a response to pair with.
			allResponses.add(new SwaggerResponse(SwaggerHelper.HTTP_STATUS_OK, new LinkedHashMap<String, Property>(), null, null, null, null));
		}
		return allResponses;
	}

	private static String exampleText(Object example) {
		if (example == null || example instanceof String) {
			return (String)example;
		}
		// The parser gives an object example as a Map, so it is written back as JSON text.
		return new GsonBuilder().create().toJson(example);
	}

}
