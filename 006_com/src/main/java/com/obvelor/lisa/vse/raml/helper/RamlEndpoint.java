/*
 * Derives an endpoint view from a parsed RAML document. It holds the base URI with {version}
 * filled in, the path-only form of that URI used as a prefix for resource URIs, and the
 * documentation as text; the other getters read straight through to the document.
 */
package com.obvelor.lisa.vse.raml.helper;

import java.util.Map;

import org.raml.model.Raml;
import org.raml.model.Resource;
import org.raml.model.parameter.UriParameter;

/**
 * RAML Endpoint.
 */
public class RamlEndpoint {
	public RamlEndpoint(Raml raml) {
		mRaml = raml;
		
		mName = mRaml.getBaseUri();
		if (mName == null || mName.isEmpty()) {
			mName = "http://";
		}

		String version = raml.getVersion();
		if (version != null) {
			mName = mName.replace("{version}", version);
		}

		// Keep only the path of the base URI: strip scheme, host and port if present,
		// and make sure it starts and ends with "/"
		int idx = mName.indexOf("//");
		if (idx == -1) {
			if (mName.startsWith("/")) {
				mBase = mName;
			} else {
				mBase = "/" + mName;
			}
		} else {
			idx = mName.indexOf('/', idx + 2);
			if (idx == -1) {
				mBase = "/";
			} else {
				mBase = mName.substring(idx);
			}
		}
		if (!mBase.endsWith("/")) {
			mBase += "/";
		}
		
		mDocs = RamlHelper.docsToString(mRaml.getDocumentation());
	}
	
	public String getName() {
		return mName;
	}
	
	public String getBase() {
		return mBase;
	}

	public String getDocs() {
		return mDocs;
	}

	public String getDefaultMediaType() {
		return mRaml.getMediaType();
	}

	public Map<String, UriParameter> getBaseTemplateParams() {
		return mRaml.getBaseUriParameters();
	}

	public Map<String, Resource> getResources() {
		return mRaml.getResources();
	}
	
	private String		mName;
	private String		mBase;
	private String		mDocs;
	private Raml		mRaml;
}
