/*
 * Wraps one media type and its RAML body, and flattens the body's form parameters into one
 * name-to-parameter map. RamlRequest and RamlResponse build one of these for each body they carry.
 */
package com.obvelor.lisa.vse.raml.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.raml.model.MimeType;
import org.raml.model.parameter.AbstractParam;
import org.raml.model.parameter.FormParameter;

/**
 * RAML Body.
 */
public class RamlBody {
	private String				mMediaType	= null;
	private MimeType			mBody		= null;
    /**
     * Insertion order is kept so callers see form parameters in the order the RAML lists them.
     */
    private Map<String, AbstractParam>  mParams = new LinkedHashMap<String, AbstractParam>();

	public RamlBody(String mediaType, MimeType body) {
		mMediaType = mediaType;
		mBody = body;
		
		Map<String, List<FormParameter>> formParams = body.getFormParameters();
		if (formParams != null) {
			for (Map.Entry<String, List<FormParameter>> entry : formParams.entrySet()) {
				String name = entry.getKey();
				List<FormParameter> attribs = entry.getValue();
				int idx = 0;
				// A name may list several definitions: the first keeps the plain name and later
				// ones get an index suffix, so a name "id" with three entries becomes id, id_1 and
				// id_2.
				for (FormParameter attrib : attribs) {
					String paramName;
					if (idx == 0) {
						paramName = name;
					} else {
						paramName = name + "_" + idx;
					}
					mParams.put(paramName, attrib);
					++idx;
				}
			}
		}
	}

	public String getMediaType() {
		return mMediaType;
	}

	public MimeType getBody() {
		return mBody;
	}

    public Map<String, AbstractParam> getParams() {
        return mParams;
    }
}
