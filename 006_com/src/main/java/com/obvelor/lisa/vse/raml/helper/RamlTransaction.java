/*
 * Pairs one request with one response and turns every template, query and header parameter into a
 * RamlParam with its generated value. The request-side parameters decide whether the transaction
 * is fixed: it is fixed only if each of them resolved to a fixed literal. In that case
 * RamlHelper.getTransactions stops adding responses for that parameter set. Response headers are
 * converted too, but they do not affect the flag.
 */
package com.obvelor.lisa.vse.raml.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.raml.model.parameter.AbstractParam;

/**
 * RAML Transaction.
 */
public class RamlTransaction {
	public RamlTransaction(
					Map<String, AbstractParam> templateParams,
					Map<String, AbstractParam> queryParams,
					RamlRequest request,
					RamlResponse response,
					int                 reqIndex,
					int                 rspIndex
	) {
		mRequest = request;
		mResponse = response;
		
		// Starts fixed and turns false as soon as any request parameter is a placeholder; with no
		// request parameters at all, the transaction stays fixed.
		mFixedRequest = true;
		
        // Parameters are added in map order: template parameters in URI order, and query
        // parameters with the mandatory ones first, then the chosen optional ones.
        for (Map.Entry<String, AbstractParam> entry : templateParams.entrySet()) {
            String name = entry.getKey();
            AbstractParam paramDef = entry.getValue();
            // The response media type goes to every parameter so that enumeration entries such as
            // json or xml can match the response format.
            RamlParam param = new RamlParam(name, paramDef, reqIndex, rspIndex, response.getMediaType());
            mRequestTemplateParams.add(param);
            if (!param.isFixedValue()) {
            	mFixedRequest = false;
            }
        }

		for (Map.Entry<String, AbstractParam> entry : queryParams.entrySet()) {
            String name = entry.getKey();
            AbstractParam paramDef = entry.getValue();
            RamlParam param = new RamlParam(name, paramDef, reqIndex, rspIndex, response.getMediaType());
            mRequestQueryParams.add(param);
            if (!param.isFixedValue()) {
            	mFixedRequest = false;
            }
        }

		for (Map.Entry<String, AbstractParam> entry : request.getHeaderParams().entrySet()) {
            String name = entry.getKey();
            AbstractParam paramDef = entry.getValue();
            RamlParam param = new RamlParam(name, paramDef, reqIndex, rspIndex, response.getMediaType());
            mRequestHeaderParams.add(param);
            if (!param.isFixedValue()) {
            	mFixedRequest = false;
            }
        }

		// Response headers get the same request and response indexes, so their placeholders carry
		// the same suffix as this transaction's request parameters.
		for (Map.Entry<String, AbstractParam> entry : response.getHeaderParams().entrySet()) {
            String name = entry.getKey();
            AbstractParam paramDef = entry.getValue();
            RamlParam param = new RamlParam(name, paramDef, reqIndex, rspIndex, response.getMediaType());
            mResponseHeaderParams.add(param);
        }
	}
	
	public List<RamlParam> getRequestTemplateParams() {
		return mRequestTemplateParams;
	}

	public List<RamlParam> getRequestQueryParams() {
		return mRequestQueryParams;
	}

	public List<RamlParam> getRequestHeaderParams() {
		return mRequestHeaderParams;
	}

	public List<RamlParam> getResponseHeaderParams() {
		return mResponseHeaderParams;
	}

	public RamlRequest getRequest() {
		return mRequest;
	}

	public RamlResponse getResponse() {
		return mResponse;
	}

	public boolean isFixedRequest() {
		return mFixedRequest;
	}

	private List<RamlParam>		mRequestTemplateParams	= new ArrayList<RamlParam>();
	private List<RamlParam>		mRequestQueryParams		= new ArrayList<RamlParam>();
	private List<RamlParam>		mRequestHeaderParams	= new ArrayList<RamlParam>();
	private List<RamlParam>		mResponseHeaderParams	= new ArrayList<RamlParam>();
	private RamlRequest			mRequest				= null;
	private RamlResponse		mResponse				= null;
	/**
	 * Read by getTransactions to stop pairing further responses with the same parameter set.
	 */
	private boolean				mFixedRequest;
}
