/*
 * Holds one request variant of a method: its mandatory and optional query parameters, its headers
 * and at most one body. RamlHelper.getRequests creates these, and getTransactions reads the query
 * maps to build parameter combinations.
 */
package com.obvelor.lisa.vse.raml.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.raml.model.MimeType;
import org.raml.model.parameter.AbstractParam;
import org.raml.model.parameter.Header;

/**
 * RAML Request.
 */
public class RamlRequest {
	public RamlRequest(
					Map<String, AbstractParam> mandatoryQueryParams,
					Map<String, AbstractParam> optionalQueryParams,
					Map<String, Header> headerParams,
					String mediaType,
					MimeType body
	) {
		// The query maps are stored as given, so every request built for one action holds the same
		// map instances; the headers are copied into a new map.
		mMandatoryQueryParams = mandatoryQueryParams;
		mOptionalQueryParams = optionalQueryParams;
		mHeaderParams = new LinkedHashMap<String, AbstractParam>(headerParams);

		// A null media type means the request has no body, and getBody then returns null.
		if (mediaType != null) {
			mBody = new RamlBody(mediaType, body);
		}
	}
	
	public Map<String, AbstractParam> getMandatoryQueryParams() {
		return mMandatoryQueryParams;
	}

	public Map<String, AbstractParam> getOptionalQueryParams() {
		return mOptionalQueryParams;
	}

	public Map<String, AbstractParam> getHeaderParams() {
		return mHeaderParams;
	}

	public RamlBody getBody() {
		return mBody;
	}
	
	private Map<String, AbstractParam> mMandatoryQueryParams;
	private Map<String, AbstractParam> mOptionalQueryParams;
	private Map<String, AbstractParam> mHeaderParams;
	private RamlBody mBody = null;
}
