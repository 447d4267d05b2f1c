/*
 * Keeps the REST data protocol settings (max changes, start position, id regex and URL parameter
 * prefix) as unparsed string properties, with class-level defaults, and resolves them against a
 * TestExec when they are needed. Alongside these it holds a RestUrlAnalyser whose URL rules are
 * loaded from and saved to XML as rules/rule/operation elements. populateConfiguration and
 * updatePortalConfiguration move rules between the analyser and a RestDataProtocolConfig.
 * overlayConfig fills an analyser that has no rules with another configuration's resolved settings
 * and URLs, then generates rules.
 */
package com.obvelor.lisa.vse.stateful.protocol.rest;

import com.google.common.collect.ImmutableMap;
import com.obvelor.lisa.common.LisaComponentConfig;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.DataProtocolConfig;
import com.obvelor.lisa.vse.RestDataProtocolConfig;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.dph.rest.AnalyzerProperties;
import com.obvelor.lisa.vse.dph.rest.UriRule;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocolConfiguration;
import com.obvelor.lisa.vse.stateful.protocol.rest.urianalyser.RestUrl;
import com.obvelor.lisa.vse.stateful.protocol.rest.urianalyser.RestUrlAnalyser;
import com.obvelor.lisa.vse.stateful.protocol.rest.urianalyser.RestUrls;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class RestDataProtocolConfiguration extends DataProtocolConfiguration {
    private static final String RULES_TAG = "rules";
    private static final String RULE_TAG = "rule";
    private static final String OPERATION_TAG = "operation";
    public static final String MAX_CHANGES = "maxChanges";
    public static final String START_POSITION = "startPosition";
    public static final String ID_REGEX = "idRegex";
    public static final String URL_PARAM_PREFIX = "urlParamPrefix";
    
    private RestUrlAnalyser restAnalyser;
    /**
     * Built once when the class is initialised, so later changes to the values held by Rules do
     * not reach this map.
     */
    private static final ImmutableMap<String, String> defaults = ImmutableMap.<String, String>builder()
                .put(MAX_CHANGES, String.valueOf(Rules.getRestRuleMaxChanges()))
                .put(START_POSITION, String.valueOf(Rules.getRestRuleStartPosition()))
                .put(ID_REGEX, Rules.getRestRuleIdPattern(true))
                .put(URL_PARAM_PREFIX, Rules.getRestRuleParameterBaseName(true))
                .build();

    public RestDataProtocolConfiguration() {
        super(defaults);
        // Every new instance starts with its own empty analyser.
        resetConfig();
    }
    
    public RestDataProtocolConfiguration(Map<String, String> addlDefaults) {
        // Guava's builder rejects duplicate keys at build(), so addlDefaults must not repeat any
        // of the four keys above, or construction throws IllegalArgumentException.
        super(ImmutableMap.<String, String>builder().putAll(defaults).putAll(addlDefaults).build());
        resetConfig();
    }
    
    @Override
    public void copyUnparsedValuesFrom(LisaComponentConfig config, boolean overwrite) {
        super.copyUnparsedValuesFrom(config, overwrite);
        if (null != config && config instanceof RestDataProtocolConfiguration) {
            // The other configuration's analyser is shared by reference, not copied, so later rule
            // changes through either configuration affect both; this assignment happens whatever
            // the overwrite flag says.
            restAnalyser = ((RestDataProtocolConfiguration) config).getRestAnalyser();
        }
    }
    
    /**
     * Replacing the analyser discards all rules; the constructors and initialize rely on this.
     */
    public void resetConfig() {
        restAnalyser = new RestUrlAnalyser();
    }

    public void resetMaxChanges() {
        setDefault(MAX_CHANGES);
    }
    
    public void resetStartPosition() {
        setDefault(START_POSITION);
    }
    
    public void resetIdRegex() {
        setDefault(ID_REGEX);
    }
    
    public void resetUrlParamPrefix() {
        setDefault(URL_PARAM_PREFIX);
    }

    public String getMaxChangesUnparsed() {
        return getUnparsed(MAX_CHANGES);
    }
    public void setMaxChangesUnparsed(String maxChanges) {
        putUnparsed(MAX_CHANGES, maxChanges);
    }
    
    public String getStartPositionUnparsed() {
        return getUnparsed(START_POSITION);
    }
    public void setStartPositionUnparsed(String startPosition) {
        putUnparsed(START_POSITION, startPosition);
    }
    
    public String getIdRegexUnparsed() {
        return getUnparsed(ID_REGEX);
    }
    public void setIdRegexUnparsed(String idRegex) {
        putUnparsed(ID_REGEX, idRegex);
    }
    
    public String getUrlParamPrefixUnparsed() {
        return getUnparsed(URL_PARAM_PREFIX);
    }
    public void setUrlParamPrefixUnparsed(String urlParamPrefix) {
        putUnparsed(URL_PARAM_PREFIX, urlParamPrefix);
    }
    
    public void setRestAnalyser(RestUrlAnalyser restanalyser){
        this.restAnalyser = restanalyser;
    }
    public RestUrlAnalyser getRestAnalyser() {
        return restAnalyser;
    }


    
    /**
     * Integer.parseInt throws NumberFormatException when the resolved value is not an integer, for
     * example "abc" or an empty string; getStartPositionParsed behaves the same way.
     */
    public int getMaxChangesParsed(TestExec testExec) {
        return Integer.parseInt(getParsed(MAX_CHANGES, testExec));
    }
    
    public int getStartPositionParsed(TestExec testExec) {
        return Integer.parseInt(getParsed(START_POSITION, testExec));
    }
    
    public String getIdRegexParsed(TestExec testExec) {
        return getParsed(ID_REGEX, testExec);
    }
    
    public String getUrlParamPrefixParsed(TestExec testExec) {
        return getParsed(URL_PARAM_PREFIX, testExec);
    }

    @Override
    public void initialize(Element element) {
        super.initialize(element);
        // Resetting before reading means a second initialize call replaces the rules instead of
        // appending to those already loaded.
        resetConfig();
        
        Element sourceElement = XMLUtils.findChildElement(element, RULES_TAG);

        // If the <rules> tag is present, iterate through its <rule> subelements to find operations.
        if (null != sourceElement) {
            Element[] elements = XMLUtils.findChildElements(sourceElement, RULE_TAG);

            for (Element child : elements) {
                String operation = XMLUtils.findChildGetItsText(child, OPERATION_TAG);
                // Each rule's operation text is handed to the analyser in document order.
                restAnalyser.addRule(operation);
            }
        }
        
    }

    @Override
    public void writeSubXML(PrintWriter out) {
        super.writeSubXML(out);
        // A null analyser, possible through setRestAnalyser or copyUnparsedValuesFrom, writes no
        // rules element at all.
        if (restAnalyser != null) {
            XMLUtils.streamOpenTag(out, RULES_TAG);
            ArrayList<RestUrl> uRules = restAnalyser.getRules().getUrls();
            // Writes one rule/operation pair per analyser URL, the same shape initialize reads
            // back.
            for(RestUrl rule : uRules)
            {
                XMLUtils.streamOpenTag(out, RULE_TAG);
                XMLUtils.streamTagAndChild(out, OPERATION_TAG, rule.getUrl());
                XMLUtils.streamCloseTag(out, RULE_TAG);
            }
            XMLUtils.streamCloseTag(out, RULES_TAG);            
        }
    }

        
    @Override
    public void populateConfiguration(DataProtocolConfig dpConfig)
    {
        // Any other config type is ignored without error.
        if(dpConfig instanceof RestDataProtocolConfig) {
            RestDataProtocolConfig restConfig = (RestDataProtocolConfig) dpConfig; 
            
            for( UriRule rule : restConfig.getRules()) {
                RestUrl rawRule = RestUrl.createRule(rule.getUri());
                // Rules are appended to the analyser's existing rules; nothing is cleared first.
                restAnalyser.getRules().add(rawRule );
            }
        }
    }

    public void updatePortalConfiguration(DataProtocolConfig dpConfig) {
        // Null or non-REST configs leave the target untouched.
        if(dpConfig == null ||  !(dpConfig instanceof RestDataProtocolConfig)) return;
        
        RestDataProtocolConfig config = (RestDataProtocolConfig) dpConfig;
        RestUrls restUrls = restAnalyser.getRules();   
        
        List<UriRule> rules = new ArrayList<UriRule>();
        // The list is rebuilt from the analyser's URLs and then replaces the config's whole rule
        // list.
        for(int i = 0; i < restUrls.size(); i++) {
            String restUrl = restUrls.get(i).getUrl();
            UriRule rule = new UriRule();
            rule.setUri(restUrl);
            rules.add(rule);
        }
        config.setRules(rules);
        AnalyzerProperties analyzerProperties = config.getAnalyzerProperties();
        
        // These values come from static getters on RestUrlAnalyser, not from this configuration's
        // properties or its analyser instance.
        analyzerProperties.setIdRegex( RestUrlAnalyser.getIdPattern() );
        analyzerProperties.setStartPosition( RestUrlAnalyser.getStartPosition() );
        analyzerProperties.setMaxChanges( RestUrlAnalyser.getMaxChanges() );
        analyzerProperties.setUrlParamPrefix( RestUrlAnalyser.getParameterBaseName() ); 
    }
    
    @Override
    public void overlayConfig(DataProtocolConfiguration dpConfig, TestExec testExec) {
        // Runs only when this analyser has no rules; otherwise existing rules and settings are
        // kept unchanged. The other configuration's values are resolved with testExec, so a
        // non-integer max changes or start position throws here.
        if( getRestAnalyser().getRules().size() == 0  && dpConfig instanceof RestDataProtocolConfiguration ) {
            RestDataProtocolConfiguration restDp = (RestDataProtocolConfiguration) dpConfig;
            getRestAnalyser().setIdPattern(restDp.getIdRegexParsed(testExec));
            getRestAnalyser().setMaxChanges(restDp.getMaxChangesParsed(testExec));
            getRestAnalyser().setStartPosition(restDp.getStartPositionParsed(testExec));
            getRestAnalyser().setParameterBaseName(restDp.getUrlParamPrefixParsed(testExec));
            
            // The URLs are copied and rules generated only after the id pattern, limits and prefix
            // have been set on the analyser.
            getRestAnalyser().updateRawUrlsFromAnalyzer(restDp.getRestAnalyser());
            getRestAnalyser().generateRules();
        }
    }
}
