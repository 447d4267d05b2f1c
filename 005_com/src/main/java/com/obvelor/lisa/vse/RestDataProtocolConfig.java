/*
 * Holds a configuration made of URI rules, analyzer settings, an optional single match rule and
 * two lists of traffic URIs, and converts it to and from JSON. setConfig parses a JSON string,
 * replaces the current state with what it finds, and keeps the raw string in the inherited config
 * field. getConfigJson builds a new JSON object from the current fields, and getConfig returns
 * that object as text. Reading and writing use the same key names, so output from getConfigJson
 * can be fed back to setConfig.
 */
package com.obvelor.lisa.vse;

import com.obvelor.lisa.vse.dph.rest.AnalyzerProperties;
import com.obvelor.lisa.vse.dph.rest.Traffic;
import com.obvelor.lisa.vse.dph.rest.UriRule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestDataProtocolConfig extends DataProtocolConfig {

    private static final long serialVersionUID = 921422728193517575L;

    public static final String RULES = "rules";
    public static final String ANALYZER_PROPERTIES = "analyzerProperties";
    public static final String UNMATCHED_TRAFFIC = "unMatchedTraffic";
    public static final String MATCHING_TRAFFIC = "matchingTraffic";
    public static final String MATCH_RULE = "matchRule";

    /**
     * Filled by setConfig from the "rules" array and always written back by getConfigJson, even
     * when empty.
     */
    private List<UriRule> rules = new ArrayList<>();
    private AnalyzerProperties analyzerProperties = new AnalyzerProperties();
    private List<Traffic> unmatchedTraffic = new ArrayList<>();
    private List<Traffic> matchingTraffic = new ArrayList<>();
    /**
     * Null means there is no match rule, and getConfigJson then leaves the matchRule key out.
     */
    private UriRule matchRule = null;

    public List<UriRule> getRules() {
        return rules;
    }

    public void setRules(List<UriRule> rules) {
        this.rules = rules;
    }

    public AnalyzerProperties getAnalyzerProperties() {
        return analyzerProperties;
    }

    public void setAnalyzerProperties(AnalyzerProperties analyzerProperties) {
        this.analyzerProperties = analyzerProperties;
    }

    public List<Traffic> getUnmatchedTraffic() {
        return unmatchedTraffic;
    }

    public void setUnmatchedTraffic(List<Traffic> unmatchedTraffic) {
        this.unmatchedTraffic = unmatchedTraffic;
    }

    public List<Traffic> getMatchingTraffic() {
        return matchingTraffic;
    }

    public void setMatchingTraffic(List<Traffic> matchingTraffic) {
        this.matchingTraffic = matchingTraffic;
    }

    public UriRule getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(UriRule matchRule) {
        this.matchRule = matchRule;
    }

    @Override
    public void setConfig(String jsonString) throws JSONException {

        // A null or empty string returns before anything is cleared, so the earlier state and
        // stored config stay as they were.
        if (jsonString == null || jsonString.length() < 1)
            return;

        // The lists are emptied in place rather than replaced, so a list passed to a setter or
        // taken from a getter is emptied too; only keys present in the new JSON refill them.
        rules.clear();

        // A fresh object resets all four analyzer settings, so any setting the JSON omits falls
        // back to that object's defaults rather than keeping an old value.
        analyzerProperties = new AnalyzerProperties();
        matchRule = null;

        matchingTraffic.clear();
        unmatchedTraffic.clear();

        JSONObject json = new JSONObject(jsonString);

        // A key that is absent or JSON null is skipped; a value that is not an array makes
        // getJSONArray throw JSONException, leaving the object partly reset.
        if (json.has(RULES) && !json.isNull(RULES)) {
            JSONArray jsonRules = json.getJSONArray(RULES);

            for (int i = 0; i < jsonRules.length(); i++) {
                JSONObject jsonObj = jsonRules.getJSONObject(i);
                UriRule rule = new UriRule();
                rule.setUri(jsonObj.optString("uri"));
                // Valid defaults to true only when the key is missing; a present value that
                // optBoolean cannot read as a boolean gives false.
                rule.setValid(jsonObj.has("valid") ? jsonObj.optBoolean("valid") : true);
                rules.add(rule);
            }
        }

        if (json.has(ANALYZER_PROPERTIES) && !json.isNull(ANALYZER_PROPERTIES)) {

            JSONObject analyzerPropertiesJsonObject = json.getJSONObject(ANALYZER_PROPERTIES);

            // optInt and optString give 0 and an empty string for missing keys, so
            // {"maxChanges":5} yields startPosition 0 and an empty idRegex and urlParamPrefix.
            analyzerProperties.setMaxChanges(analyzerPropertiesJsonObject.optInt("maxChanges"));
            analyzerProperties.setStartPosition(analyzerPropertiesJsonObject.optInt("startPosition"));
            analyzerProperties.setIdRegex(analyzerPropertiesJsonObject.optString("idRegex"));
            analyzerProperties.setUrlParamPrefix(analyzerPropertiesJsonObject.optString("urlParamPrefix"));
        }

        if (json.has(MATCH_RULE) && !json.isNull(MATCH_RULE)) {

            JSONObject matchRuleObject = json.getJSONObject(MATCH_RULE);
            // This local shadows the field, and setMatchRule stores it; only the uri is read, so
            // the rule keeps whatever valid value a new UriRule starts with.
            UriRule matchRule = new UriRule();

            matchRule.setUri(matchRuleObject.optString("uri"));

            setMatchRule(matchRule);
        }

        if (json.has(MATCHING_TRAFFIC) && !json.isNull(MATCHING_TRAFFIC)) {
            JSONArray jsonTraffic = json.getJSONArray(MATCHING_TRAFFIC);

            for (int i = 0; i < jsonTraffic.length(); i++) {
                Traffic traffic = new Traffic();
                // Each element must be an object, otherwise getJSONObject throws; a missing uri
                // becomes an empty string.
                traffic.setUri(jsonTraffic.getJSONObject(i).optString("uri"));
                matchingTraffic.add(traffic);
            }
        }

        if (json.has(UNMATCHED_TRAFFIC) && !json.isNull(UNMATCHED_TRAFFIC)) {
            JSONArray jsonTraffic = json.getJSONArray(UNMATCHED_TRAFFIC);

            for (int i = 0; i < jsonTraffic.length(); i++) {
                Traffic traffic = new Traffic();
                traffic.setUri(jsonTraffic.getJSONObject(i).optString("uri"));
                unmatchedTraffic.add(traffic);
            }
        }

        // The raw input string is kept here, not a re-serialized form.
        this.config = jsonString;
    }

    @Override
    public JSONObject getConfigJson() {

        JSONObject config = new JSONObject();

        JSONArray jsonRules = new JSONArray();

        for (UriRule rule : rules) {
            JSONObject ruleObj = new JSONObject();
            ruleObj.put("uri", rule.getUri());
            ruleObj.put("valid", rule.getValid());
            jsonRules.put(ruleObj);
        }

        config.put(RULES, jsonRules);

        JSONObject analyzerPropertiesObject = new JSONObject();
        analyzerPropertiesObject.put("maxChanges", analyzerProperties.getMaxChanges());
        analyzerPropertiesObject.put("startPosition", analyzerProperties.getStartPosition());
        analyzerPropertiesObject.put("idRegex", analyzerProperties.getIdRegex());
        analyzerPropertiesObject.put("urlParamPrefix", analyzerProperties.getUrlParamPrefix());

        config.put(ANALYZER_PROPERTIES, analyzerPropertiesObject);

        if (matchRule != null) {
            JSONObject matchRuleObj = new JSONObject();
            matchRuleObj.put("uri", matchRule.getUri());

            config.put(MATCH_RULE, matchRuleObj);
        }

        // Empty traffic lists are left out of the output; setConfig reads an absent key as an
        // empty list, so a round trip keeps them empty.
        if (!matchingTraffic.isEmpty()) {

            JSONArray matchingTrafficArray = new JSONArray();

            for (Traffic traffic : matchingTraffic) {
                JSONObject trafficObj = new JSONObject();
                trafficObj.put("uri", traffic.getUri());

                matchingTrafficArray.put(trafficObj);
            }

            config.put(MATCHING_TRAFFIC, matchingTrafficArray);
        }

        if (!unmatchedTraffic.isEmpty()) {

            JSONArray unMatchedTrafficArray = new JSONArray();

            for (Traffic traffic : unmatchedTraffic) {
                JSONObject trafficObj = new JSONObject();
                trafficObj.put("uri", traffic.getUri());

                unMatchedTrafficArray.put(trafficObj);
            }

            config.put(UNMATCHED_TRAFFIC, unMatchedTrafficArray);
        }

        return config;
    }

    @Override
    public String getConfig() {
        // The text is rebuilt from the current fields on each call, so it can differ from the
        // string given to setConfig, for example by adding "valid": true to rules that had no
        // valid key.
        return getConfigJson().toString();
    }
}
