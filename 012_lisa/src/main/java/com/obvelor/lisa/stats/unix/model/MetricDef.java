/*
 * Holds the parsing settings for one named metric: whether it is a gauge, a start and end offset,
 * a number of decimal places, a description, and an optional tokenizer setup made of a delimiter
 * and a token index. Values come either from the full constructor or from an XML element, where
 * each setting may be given as an attribute or as a child of that name. The class only stores
 * these values and does no parsing of command output itself.
 */
package com.obvelor.lisa.stats.unix.model;

import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import org.w3c.dom.Element;

public class MetricDef {

    private boolean gauge;
    private String name;
    private int startOffset;
    private int endOffset;
    private int decimalPlaces;
    private String description;

    // allow tokenizer to parse the line
    private boolean useTokenizer;
    private String tokenDelimeter;
    private int tokenIndex;

    /**
     * This is public so that other code can match the element name; MetricCollectorSet looks up
     * children with the same literal "Metric".
     */
    public static final String PARENT_TAG   = "Metric";
    private static final String NAME_TAG 	= "name";
    private static final String START_TAG 	= "start";
    private static final String END_TAG  	= "end";
    private static final String GAUGE_TAG   = "gauge";
    private static final String DECIMALS_TAG   = "decimalPlaces";
    private static final String TOKENIZE_TAG   = "useTokenizer";
    private static final String TOKENIZER_DELIMETER_TAG = "tokenDelimeter";
    private static final String TOKEN_INDEX = "tokenIndex";




    public MetricDef(){}
    public MetricDef(boolean isGauge, String name, int startOffset, int endOffset, int decimalPlaces, String description, boolean useTokenizer, String tokenDelimeter, int tokenIdx){
        this.gauge = isGauge;
        this.name = name;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.decimalPlaces = decimalPlaces;
        this.description = description;
        this.useTokenizer = useTokenizer;
        this.tokenDelimeter = tokenDelimeter;
        this.tokenIndex = tokenIdx;
    }

    public MetricDef(Element e) {
        name = XMLUtils.getAttributeOrChildText(e, NAME_TAG);
        // Read with safeBooleanValue, unlike useTokenizer below, which is set only when its value
        // parses as the integer 1.
        gauge = StrUtil.safeBooleanValue(XMLUtils.getAttributeOrChildText(e, GAUGE_TAG), false);
        startOffset = StrUtil.safeIntValue(XMLUtils.getAttributeOrChildText(e, START_TAG), 0);
        endOffset   = StrUtil.safeIntValue(XMLUtils.getAttributeOrChildText(e, END_TAG), 0);
        decimalPlaces = StrUtil.safeIntValue(XMLUtils.getAttributeOrChildText(e, DECIMALS_TAG), 0);
        // Unlike the other settings, the description is taken from the element's own child text
        // through getChildText, not from a named attribute or child.
        description = XMLUtils.getChildText(e);
        useTokenizer = StrUtil.safeIntValue(XMLUtils.getAttributeOrChildText(e, TOKENIZE_TAG), 0) == 1;
        // An empty string is passed as the fallback, so a missing delimiter is stored as "" rather
        // than null.
        tokenDelimeter = StrUtil.safeString(XMLUtils.getAttributeOrChildText(e, TOKENIZER_DELIMETER_TAG), "");
        // A missing tokenIndex falls back to 0, the same value given to a missing start or end
        // offset.
        tokenIndex = StrUtil.safeIntValue(XMLUtils.getAttributeOrChildText(e, TOKEN_INDEX), 0);
    }

    public boolean isGauge() {
        return gauge;
    }
    public void setGauge(boolean gauge) {
        this.gauge = gauge;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public int getStartOffset() {
        return startOffset;
    }
    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }
    public int getEndOffset() {
        return endOffset;
    }
    public void setEndOffset(int endOffset) {
        this.endOffset = endOffset;
    }

    public int getDecimalPlaces() {
        return decimalPlaces;
    }

    public void setDecimalPlaces(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    @Override
    public String toString() {
        return StrUtil.safeString(name);
    }

    public String getTokenDelimeter() {
        return tokenDelimeter;
    }

    public void setTokenDelimeter(String tokenDelimeter) {
        this.tokenDelimeter = tokenDelimeter;
    }

    public int getTokenIndex() {
        return tokenIndex;
    }

    public void setTokenIndex(int tokenIndex) {
        this.tokenIndex = tokenIndex;
    }

    public boolean isUseTokenizer() {
        return useTokenizer;
    }

    public void setUseTokenizer(boolean useTokenizer) {
        this.useTokenizer = useTokenizer;
    }
}
