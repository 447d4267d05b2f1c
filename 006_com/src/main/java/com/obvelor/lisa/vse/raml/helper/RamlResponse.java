/*
 * Holds one response variant: a status code, its headers and, when a media type is given, the body
 * for that media type. RamlTransaction passes the media type to RamlParam to pick format-specific
 * values.
 */
package com.obvelor.lisa.vse.raml.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.raml.model.MimeType;
import org.raml.model.parameter.AbstractParam;
import org.raml.model.parameter.Header;

/**
 * RAML Response.
 */
public class RamlResponse {
	public RamlResponse(int status, Map<String, Header> headerParams, String mediaType, MimeType body) {
		mStatus = status;
		// Copying into a new map lets headers be handled as AbstractParam, the same way as query
		// parameters.
		mHeaderParams = new LinkedHashMap<String, AbstractParam>(headerParams);
		if (mediaType != null) {
			mMediaType = mediaType;
			mBody = new RamlBody(mediaType, body);
		}
	}
	
	public int getStatus() {
		return mStatus;
	}

	public Map<String, AbstractParam> getHeaderParams() {
		return mHeaderParams;
	}

	public String getMediaType() {
		return mMediaType;
	}
	
	public RamlBody getBody() {
		return mBody;
	}
	
	private int					mStatus;
	private Map<String, AbstractParam>	mHeaderParams;
	private String				mMediaType	= null;
	private RamlBody			mBody		= null;
}
