/*
 * Converts a RestDataProtocolConfiguration to and from LisaJSON, reading and writing the
 * configuration held in cfg. getJSONConfig writes a "rules" array of objects that each carry one
 * "uri", plus an "analyzerProperties" object of four unparsed strings. initFromJSON calls
 * validateJSON, then replaces the rules, then reads the same four properties back. getJSONSchema
 * loads the schema from a resource next to the class.
 */
package com.obvelor.lisa.vse.stateful.protocol.rest;

import com.ca.lisa.core.json.JSONSerializer;
import com.ca.lisa.core.json.LisaJSON;
import com.github.fge.jackson.JsonLoader;
import com.obvelor.lisa.vse.stateful.protocol.rest.urianalyser.RestUrl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RestDataProtocolJsonSerializer serializer a RestDataProtocolConfiguration into a JSON
 * and initializes a RestDataProtocolConfiguration from a JSON
 */
final class RestDataProtocolJsonSerializer implements JSONSerializer {
	private static final Logger log = LoggerFactory.getLogger(RestDataProtocolJsonSerializer.class);
	/**
	 * Passed to Class.getResource without a leading slash, so the file is resolved in this class's
	 * package.
	 */
	private static final String REST_DATA_PROTOCOL_SCHEMA = "RestDataProtocolSchema.json";

	/**
	 * Only the constructor assigns this; getJSONConfig reads from it and initFromJSON writes into
	 * it.
	 */
	private RestDataProtocolConfiguration cfg;

	/**
	 * Each of the four keys goes to consumeString with a setter and a reset callback. When
	 * "analyzerProperties" is missing, nothing here touches the configuration.
	 */
	private void getAnalyzerPropertiesFromJson(LisaJSON json) throws IOException {
		if (json.has("analyzerProperties")) {
			LisaJSON analyserProperties = json.optLisaJSON("analyzerProperties");

			LisaJSON.consumeString(analyserProperties, "maxChanges", cfg::setMaxChangesUnparsed,
					cfg::resetMaxChanges);
			LisaJSON.consumeString(analyserProperties, "startPosition", cfg::setStartPositionUnparsed,
					cfg::resetStartPosition);
			LisaJSON.consumeString(analyserProperties, "idRegex", cfg::setIdRegexUnparsed, cfg::resetIdRegex);
			LisaJSON.consumeString(analyserProperties, "urlParamPrefix", cfg::setUrlParamPrefixUnparsed,
					cfg::resetUrlParamPrefix);
		}
	}

	private JSONArray getRulesFromConfig() {
		JSONObject ruleJson;
		RestUrl rule;
		JSONArray ruleArray = new JSONArray();

		// The rules from getRulesNoGen are written when that list has any entries; only when it is
		// empty are the rules from getRules used. Only each rule's URL is written, under "uri".
		ArrayList<RestUrl> rules = (cfg.getRestAnalyser().getRulesNoGen().getUrls().size() == 0)
				? cfg.getRestAnalyser().getRules().getUrls()
				: cfg.getRestAnalyser().getRulesNoGen().getUrls();

		for (RestUrl u : rules) {
			ruleJson = new JSONObject();
			rule = u;
			ruleJson.put("uri", rule.getUrl());
			ruleArray.put(ruleJson);
		}
		return ruleArray;
	}

	private LisaJSON getAnalyzerPropertiesFromConfig() {
		LisaJSON analyzerProperties = LisaJSON.builder().build();
		analyzerProperties.put("maxChanges", cfg.getMaxChangesUnparsed());
		analyzerProperties.put("startPosition", cfg.getStartPositionUnparsed());
		analyzerProperties.put("idRegex", cfg.getIdRegexUnparsed());
		analyzerProperties.put("urlParamPrefix", cfg.getUrlParamPrefixUnparsed());
		return analyzerProperties;
	}

	private void setRulesFromJson(LisaJSON json) {
		// The old rules are reset before any are added, so the result reflects only the incoming
		// array.
		cfg.getRestAnalyser().resetRules();

		if (json.has("rules")) {
			RestUrl rule;
			JSONArray rules = json.getJSONArray("rules");
			JSONObject r;

			for (int i = 0; i < rules.length(); i++) {
				r = rules.optJSONObject(i);
				rule = RestUrl.createRule(r.optString("uri"));
				// Skips a rule that find already matches, so duplicate URIs in the array are added
				// once.
				if (cfg.getRestAnalyser().getRulesNoGen().find(rule) == null) {
					cfg.getRestAnalyser().getRulesNoGen().add(rule);
				}
			}
		}
	}

	/**
	 * Constructor
	 *
	 * @param cfg the source
	 */
	RestDataProtocolJsonSerializer(RestDataProtocolConfiguration cfg) {
		super();
		this.cfg = cfg;
	}

	@Override
	public void initFromJSON(LisaJSON json) throws IOException {
		try {
			// Validation runs before any setter, so the rules are reset only after validateJSON
			// returns.
			validateJSON(json);
			setRulesFromJson(json);
			getAnalyzerPropertiesFromJson(json);

		} catch (IOException e) {
			// Logs the message, then rethrows the same exception to the caller.
			log.error(e.getMessage());
			throw e;
		}

	}

	@Override
	public LisaJSON getJSONConfig() {
		LisaJSON json = LisaJSON.builder().build();
		json.put("rules", getRulesFromConfig());
		json.put("analyzerProperties", getAnalyzerPropertiesFromConfig());
		return json;
	}

	@Override
	public LisaJSON getJSONSchema() throws IOException {
		URL schemaURL = this.getClass().getResource(REST_DATA_PROTOCOL_SCHEMA);
		// The try-with-resources closes the reader and its stream once the schema is parsed.
		try (Reader reader = new BufferedReader(new InputStreamReader(schemaURL.openStream()))) {
			return LisaJSON.builder().fromJSON(JsonLoader.fromReader(reader)).build();
		}
	}

}
