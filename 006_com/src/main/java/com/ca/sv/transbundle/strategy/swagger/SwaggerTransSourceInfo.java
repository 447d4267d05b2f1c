/*
 * Holds which operations and which request and response mime types of a Swagger endpoint are
 * selected, and converts that selection to and from a JSON string. The constructor builds a
 * default selection: one request mime type, a matching response mime type where the endpoint
 * offers it, and every operation cloned with its requests and responses filtered to those two
 * types. getInfo writes the selection as an "enabled" section plus a "disabled" section computed
 * from the endpoint's full lists. setInfo reads an "enabled" section of the same shape back and
 * validates it before replacing the selection. getSelectedSpecInfos exposes the enabled operations
 * as SwaggerSpecInfo objects.
 */
package com.ca.sv.transbundle.strategy.swagger;

import com.ca.sv.transbundle.strategy.SpecInfo;
import com.ca.sv.transbundle.strategy.SpecStrategyException;
import com.ca.sv.transbundle.strategy.SpecTransSourceInfo;
import com.ca.sv.transbundle.strategy.rrpair.AbstractTransSourceInfo;
import com.obvelor.lisa.vse.swagger.SwaggerEndpoint;
import com.obvelor.lisa.vse.swagger.SwaggerMethod;
import com.obvelor.lisa.vse.swagger.SwaggerMimeType;
import com.obvelor.lisa.vse.swagger.SwaggerRequest;
import com.obvelor.lisa.vse.swagger.SwaggerResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwaggerTransSourceInfo extends AbstractTransSourceInfo implements SpecTransSourceInfo {

	Logger log = LoggerFactory.getLogger(SwaggerTransSourceInfo.class);

	private static final String TYPE = "swagger";

	private static final String DISPLAY_URL = "displayURL";
	private static final String DISABLED = "disabled";
	private static final String ENABLED = "enabled";

	/**
	 * Plural keys hold arrays in the "disabled" section, and singular keys hold the one selected
	 * value in the "enabled" section, which is the only section setInfo reads.
	 */
	private static final String REQUEST_MIME_TYPES = "requestMimeTypes";
	private static final String RESPONSE_MIME_TYPES = "responseMimeTypes";
	private static final String REQUEST_MIME_TYPE = "requestMimeType";
	private static final String RESPONSE_MIME_TYPE = "responseMimeType";
	private static final String OPERATIONS = "operations";

	private SwaggerEndpoint swaggerEndpoint;
	/**
	 * Filtered clones of the selected operations; this list object is also the lock under which
	 * the constructor and setInfo set it together with the two selected mime types.
	 */
	private List<SwaggerMethod> enabledOperations = new ArrayList<SwaggerMethod>();

	/**
	 * One request and one response mime type are selected at a time, and requests and responses of
	 * any other type are stripped from the clones in enabledOperations.
	 */
	private SwaggerMimeType selectedRequestMimeTypes;
	private SwaggerMimeType selectedResponseMimeTypes;

	/**
	 * Unfiltered data straight from the endpoint: _allOperations is set in the constructor, and
	 * the two sets by getDefaultRequestMimeType and getDefaultResponseMimeType. All three are
	 * later used to validate setInfo input and to compute the disabled section.
	 */
	private List<SwaggerMethod> _allOperations;
	private Set<SwaggerMimeType> _allRequestMimeTypes;
	private Set<SwaggerMimeType> _allResponseMimeTypes;

	/**
	 * Throws SpecStrategyException if the endpoint is null, offers no request or no response mime
	 * types, offers none that is a known SwaggerMimeType, or returns a null operation list.
	 */
	public SwaggerTransSourceInfo(SwaggerEndpoint swaggerEndpoint) {
		super();
		if (swaggerEndpoint == null) {
			String msg = "SwaggerTransSourceInfo constructor argument swaggerEndpoint is null";
			log.error(msg);
			throw new SpecStrategyException(msg);
		}
		this.swaggerEndpoint = swaggerEndpoint;
		synchronized (enabledOperations) {
			// The request type is chosen first because it is passed in as the preferred response
			// type; both calls also cache the endpoint's mime type sets as a side effect.
			selectedRequestMimeTypes = getDefaultRequestMimeType();
			selectedResponseMimeTypes = getDefaultResponseMimeType(selectedRequestMimeTypes);
			_allOperations = this.swaggerEndpoint.getAllOperations();
			if (_allOperations == null) {
				throw new SpecStrategyException("SwaggerTransSourceInfo constructor argument allOperations is null");
			}
			for (SwaggerMethod swaggerMethod : _allOperations) {
				// Filtering a clone leaves the endpoint's operation intact, so a later setInfo can
				// filter the full data again with other mime types.
				SwaggerMethod cloneSwaggerMethod = swaggerMethod.clone();
				// Eliminate request elements, which mimeTypes don't match
				// selectedRequestMimeTypes
				Iterator<SwaggerRequest> iterReq = cloneSwaggerMethod.getRequests().iterator();
				while (iterReq.hasNext()) {
					SwaggerRequest request = iterReq.next();
					if (!request.getMimeType().equals(selectedRequestMimeTypes)) {
						iterReq.remove();
					}
				}
				// Eliminate response elements, which mimeTypes don't match
				// selectedResponseMimeTypes
				Iterator<SwaggerResponse> iterRes = cloneSwaggerMethod.getResponses().iterator();
				while (iterRes.hasNext()) {
					SwaggerResponse response = iterRes.next();
					if (!response.getMimeType().equals(selectedResponseMimeTypes)) {
						iterRes.remove();
					}
				}
				// Every operation starts enabled, even one left with no requests or responses
				// after filtering.
				enabledOperations.add(cloneSwaggerMethod);
			}
		}
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getInfo() {
		// The output is an object with "displayURL", an "enabled" section holding single mime type
		// strings plus operation display names, and a "disabled" section holding arrays; the
		// enabled section has the shape setInfo expects.
		return toJson().toString();
	}

	@Override
	public void setInfo(String info) {
		// Parses and validates the whole input into local variables first and only then swaps them
		// in under the lock, so any failure leaves the current selection unchanged; only the
		// "enabled" section is read.
		if (info == null) {
			String msg = "setInfo agrument info is null";
			log.error(msg);
			throw new SpecStrategyException(msg);
		}
		JSONObject infoJson;
		// Parse errors and the null check below both leave this method as SpecStrategyException.
		try {
			infoJson = new JSONObject(info);
			if (infoJson == null) {
				String msg = "setInfo agrument info parsed into a null JSON object";
				log.error(msg);
				throw new JSONException(msg);
			}
		} catch (JSONException ex) {
			String msg = "setInfo agrument info can't be parsed into a JSON object";
			log.error(msg, ex);
			throw new SpecStrategyException(msg, ex);
		}
		JSONObject enabledJson = infoJson.optJSONObject(ENABLED);
		if (enabledJson == null) {
			String msg = "JSON object doesn't have the property: '" + ENABLED + "'";
			log.error(msg);
			throw new SpecStrategyException(msg);
		}

		SwaggerMimeType parsedSelectedRequestMimeTypes = null;
		SwaggerMimeType parsedSelectedResponseMimeTypes = null;
		List<SwaggerMethod> parsedEnabledOperations = new ArrayList<SwaggerMethod>();

		// Map selectedRequestMimeTypes
		try {

			// optString yields an empty string for a missing key, which getMimeTypeFromString
			// rejects; any exception from the lookup or the membership check is rethrown as
			// SpecStrategyException with its cause.
			parsedSelectedRequestMimeTypes = getMimeTypeFromString(enabledJson.optString(REQUEST_MIME_TYPE));
			if (!_allRequestMimeTypes.contains(parsedSelectedRequestMimeTypes)) {
				throw new Exception("Indicated Request MimeType: '" + parsedSelectedRequestMimeTypes.getMimeType()
						+ "' wasn't found in '_allRequestMimeTypes'");
			}
		} catch (Exception ex) {
			String msg = "Exception while mapping RequestMimeType: " + ex.getMessage();
			log.error(msg, ex);
			throw new SpecStrategyException(msg, ex);
		}

		// Map selectedResponseMimeTypes
		try {

			// Checked against the endpoint's response types only, so it need not equal the
			// selected request type.
			parsedSelectedResponseMimeTypes = getMimeTypeFromString(enabledJson.optString(RESPONSE_MIME_TYPE));
			if (!_allResponseMimeTypes.contains(parsedSelectedResponseMimeTypes)) {
				throw new Exception("Indicated Response MimeType: '" + parsedSelectedResponseMimeTypes.getMimeType()
						+ "' wasn't found in '_allResponseMimeTypes'");
			}
		} catch (Exception ex) {
			String msg = "Exception while mapping ResponseMimeType: " + ex.getMessage();
			log.error(msg, ex);
			throw new SpecStrategyException(msg, ex);
		}

		JSONArray operationsArray = enabledJson.optJSONArray(OPERATIONS);
		if (operationsArray == null) {
			String msg = "JSON object doesn't have the property: '" + OPERATIONS + "'";
			log.error(msg);
			throw new SpecStrategyException(msg);
		}

		// Each name must match at least one operation's display name exactly, otherwise the whole
		// call fails and nothing is changed.
		for (int i = 0; i < operationsArray.length(); i++) {
			String displayName = operationsArray.getString(i);
			boolean found = false;
			for (SwaggerMethod method : _allOperations) {
				// The inner loop does not stop at the first match, so every operation sharing the
				// display name is enabled, and a name listed twice adds its operations twice.
				if (method.getDisplayName().contentEquals(displayName)) {
					found = true;
					// Found match on displayName
					SwaggerMethod cloneMethod = method.clone();
					// Filter out unselected mimeTypes from requests
					for (Iterator<SwaggerRequest> iterReq = cloneMethod.getRequests().iterator(); iterReq.hasNext();) {
						SwaggerRequest request = iterReq.next();
						if (!request.getMimeType().equals(parsedSelectedRequestMimeTypes)) {
							iterReq.remove();
						}
					}
					// Filter out unselected mimeTypes from responses
					for (Iterator<SwaggerResponse> iterRes = cloneMethod.getResponses().iterator(); iterRes.hasNext();) {
						SwaggerResponse response = iterRes.next();
						if (!response.getMimeType().equals(parsedSelectedResponseMimeTypes)) {
							iterRes.remove();
						}
					}

					parsedEnabledOperations.add(cloneMethod);
				}
			}
			if (!found) {
				String msg = "user selected operation displayName: '" + displayName + "' wasn't found";
				log.error(msg);
				throw new SpecStrategyException(msg);
			}
		}
		// Assigning the mime types and the list inside one synchronized block keeps the
		// constructor's and setInfo's updates of these three fields from interleaving.
		synchronized (enabledOperations) {
			selectedResponseMimeTypes = parsedSelectedResponseMimeTypes;
			selectedRequestMimeTypes = parsedSelectedRequestMimeTypes;
			enabledOperations.clear();
			enabledOperations.addAll(parsedEnabledOperations);
		}
	}

	@Override
	public Collection<SpecInfo> getSelectedSpecInfos() {
		return getEnabledAsSpecInfos();
	}

	/**
	 * Wraps each enabled clone in a new SwaggerSpecInfo; the returned collection is fresh, so
	 * changing it does not alter the selection.
	 */
	private Collection<SpecInfo> getEnabledAsSpecInfos() {
		Collection<SpecInfo> specInfos = new ArrayList<SpecInfo>();
		for (SwaggerMethod swaggerMethod : enabledOperations) {
			specInfos.add(new SwaggerSpecInfo(swaggerMethod));
		}
		return specInfos;
	}

	private Set<SwaggerMimeType> generateDisabledRequestMimeType() {
		return generateDisabledMimeType(_allRequestMimeTypes, selectedRequestMimeTypes);
	}

	private Set<SwaggerMimeType> generateDisabledResponseMimeType() {
		return generateDisabledMimeType(_allResponseMimeTypes, selectedResponseMimeTypes);
	}

	/**
	 * Returns every member of setOfMimeTypes except the target; for example, with three offered
	 * types and one selected, the result holds the other two.
	 */
	private Set<SwaggerMimeType> generateDisabledMimeType(Set<SwaggerMimeType> setOfMimeTypes,
			SwaggerMimeType targetMimeTypes) {
		Set<SwaggerMimeType> disabled = new HashSet<SwaggerMimeType>();
		for (SwaggerMimeType mimeType : setOfMimeTypes) {
			if (!mimeType.equals(targetMimeTypes)) {
				disabled.add(mimeType);
			}
		}
		return disabled;
	}

	/**
	 * Operations are matched by display name, so every operation sharing a display name
	 * with an enabled one is left out of the disabled list.
	 */
	private List<SwaggerMethod> generateDisabledSwaggerMethod() {
		// The clones added here are not filtered, but toJson only uses their display names.
		List<SwaggerMethod> disabledSwaggerMethod = new ArrayList<SwaggerMethod>();
		for (SwaggerMethod operFromAll : _allOperations) {
			SwaggerMethod cloneOperFromAll = operFromAll.clone();
			boolean wasFound = false;
			for (SwaggerMethod operFromEnabled : enabledOperations) {
				if (operFromEnabled.getDisplayName().equals(cloneOperFromAll.getDisplayName())) {
					wasFound = true;
					break;
				}
			}
			if (!wasFound) {
				disabledSwaggerMethod.add(cloneOperFromAll);
			}
		}
		return disabledSwaggerMethod;
	}

	/**
	 * The disabled section is recomputed from the cached full lists on each call rather than
	 * stored.
	 */
	private JSONObject toJson() {

		JSONObject sourceInfo = new JSONObject();

		sourceInfo.put(DISPLAY_URL, swaggerEndpoint.getDisplayUrl());
		sourceInfo.put(ENABLED,
				createJsonSection(selectedRequestMimeTypes.getMimeType(), selectedResponseMimeTypes.getMimeType(),
						createJsonOperationsArray(enabledOperations)));
		sourceInfo.put(DISABLED,
				createJsonSection(createJsonMimeTypesArray(generateDisabledRequestMimeType()),
						createJsonMimeTypesArray(generateDisabledResponseMimeType()),
						createJsonOperationsArray(generateDisabledSwaggerMethod())));
		return sourceInfo;
	}

	private JSONObject createJsonSection(JSONArray requestMimeTypes, JSONArray responseMimeTypes,
			JSONArray operations) {
		JSONObject sectionJson = new JSONObject();
		sectionJson.put(REQUEST_MIME_TYPES, requestMimeTypes);
		sectionJson.put(RESPONSE_MIME_TYPES, responseMimeTypes);
		sectionJson.put(OPERATIONS, operations);
		return sectionJson;
	}

	/**
	 * Overload for the enabled section, writing single strings under singular keys instead of
	 * arrays under plural keys.
	 */
	private JSONObject createJsonSection(String requestMimeTypes, String responseMimeTypes, JSONArray operations) {
		JSONObject sectionJson = new JSONObject();
		sectionJson.put(REQUEST_MIME_TYPE, requestMimeTypes);
		sectionJson.put(RESPONSE_MIME_TYPE, responseMimeTypes);
		sectionJson.put(OPERATIONS, operations);
		return sectionJson;
	}

	private JSONArray createJsonOperationsArray(List<SwaggerMethod> methods) {
		JSONArray anArray = new JSONArray();
		for (SwaggerMethod method : methods) {
			anArray.put(method.getDisplayName());
		}
		return anArray;
	}

	private JSONArray createJsonMimeTypesArray(Set<SwaggerMimeType> mimeTypes) {
		JSONArray anArray = new JSONArray();
		for (SwaggerMimeType mimeType : mimeTypes) {
			anArray.put(mimeType.getMimeType());
		}
		return anArray;
	}

	/**
	 * Checks if the default response Mime Type is in the list of found
	 * _allResponseMimeTypes, otherwise picks the first known one. Throws
	 * SpecStrategyException if none can be chosen.
	 */

	private SwaggerMimeType getDefaultResponseMimeType(SwaggerMimeType defaultMimeType) {
		_allResponseMimeTypes = swaggerEndpoint.getResponseMimeTypes();
		if (_allResponseMimeTypes == null || _allResponseMimeTypes.size() == 0) {
			String msg = "Response Mime Types are null or empty";
			log.error(msg);
			throw new SpecStrategyException(msg);
		}
		if (defaultMimeType != null && _allResponseMimeTypes.contains(defaultMimeType)) {
			return defaultMimeType;
		}
		// default is not in the list, picking new default
		for (SwaggerMimeType smt : SwaggerMimeType.values()) {
			if (_allResponseMimeTypes.contains(smt)) {
				return smt;
			}
		}
		String msg = "Response Mime Types are unknown";
		log.error(msg);
		throw new SpecStrategyException(msg);
	}

	/**
	 * Picks the first known Mime Type found in _allRequestMimeTypes. Throws
	 * SpecStrategyException if none can be chosen.
	 */

	private SwaggerMimeType getDefaultRequestMimeType() {
		_allRequestMimeTypes = swaggerEndpoint.getRequestMimeTypes();
		if (_allRequestMimeTypes == null || _allRequestMimeTypes.size() == 0) {
			String msg = "Request Mime Types are null or empty";
			log.error(msg);
			throw new SpecStrategyException(msg);
		}
		// The order of the endpoint's set plays no part; the first constant in declaration order
		// that the set contains is chosen.
		for (SwaggerMimeType smt : SwaggerMimeType.values()) {
			if (_allRequestMimeTypes.contains(smt)) {
				return smt;
			}
		}
		String msg = "Request Mime Types are unknown";
		log.error(msg);
		throw new SpecStrategyException(msg);
	}

	@SuppressWarnings("deprecation")
	private SwaggerMimeType getMimeTypeFromString(String mimeType) {
		if (mimeType == null || mimeType.trim().isEmpty()) {
			String msg = "MimeType is null or empty";
			log.error(msg);
			throw new SpecStrategyException(msg);
		}
		SwaggerMimeType foundMimeType = SwaggerMimeType.find(mimeType);
		return foundMimeType;
	}
}
