/*
 * Implements JSONHandler with json-lib. Before JSON becomes XML, translateJsonToXml rewrites
 * problem characters into underscore markers so keys can serve as element names. LISAXmlSerializer
 * then writes the result under a root element, with array items named element. The reverse path
 * reads the XML into a json-lib JSON value, and translateXmlToJson removes the markers from its
 * string form. Each escape has a matching unescape, so a marker changed on one side only breaks
 * round trips.
 */
package com.obvelor.lisa.vse.stateful.protocol.json;

import com.obvelor.lisa.annotations.NonNls;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSON;
import net.sf.json.JSONSerializer;
import net.sf.json.util.JSONUtils;

import org.apache.commons.lang.StringUtils;

public class JSONHandlerJSONLibImpl implements JSONHandler {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";

    /**
     * Every marker starts with this underscore, and the unescape patterns are built from the same
     * constants, so a change here affects both directions.
     */
    private static final String PREFIX = "_";
    private static final String MINUS_PREFIX = PREFIX + "-";
    private static final String PLUS_PREFIX = PREFIX + "plus_";
    private static final String DOLLAR_SIGN = PREFIX + "dollar_";
    private static final String APOSTROPHE_SIGN = PREFIX + "apostrophe_";

    /**
     * mayBeJSON checks the shape of the text rather than fully parsing it, so convertJSONToXML can
     * still fail on text it accepts.
     */
    public boolean isJSON(String json) {
        return JSONUtils.mayBeJSON(json);
    }

    public String convertJSONToXML(String json, boolean encodeSpecialChars) {

        if(StringUtils.isBlank(json)) {
            return json;
        }

        // here is where we modify the JSON so that it doesn't breaks the XPath logic
        json = translateJsonToXml(json);

        JSON jsonObject = JSONSerializer.toJSON( json );

        LISAXmlSerializer serializer = new LISAXmlSerializer(encodeSpecialChars);
        serializer.setRootName("root");
        serializer.setElementName("element");
        serializer.setTypeHintsEnabled(true);
        String xmlResult = serializer.write(jsonObject);

        return xmlResult;
    }

    public String convertXMLToJSON(String xml, boolean encodeSpecialChars) {

        if(StringUtils.isBlank(xml)) {
            return xml;
        }

        LISAXmlSerializer serializer = new LISAXmlSerializer(encodeSpecialChars);
        JSON json = serializer.read(xml);
        // Markers are removed from the JSON text, not the XML, so they are matched against keys in
        // their quoted JSON form.
        String jsonStringRepresentation = json.toString();

        String jsonResult = translateXmlToJson(jsonStringRepresentation);
        return jsonResult;
    }

    /**
     * Example: {"1a":2,"x:y":"$"} becomes {"_1a":2,"x_003A_y":"_dollar_"}; the dollar and
     * apostrophe steps act on values too.
     */
    private String translateJsonToXml(String json) {

        // If keys have a colon in them, replace it with _003A_
        // this is important for XPath
        String pass1 = escapeKeysThatContainColons(json);

        // If keys start with a numeral, prefix with _
        String pass2 = escapeKeysThatStartWithNumbers(pass1);
        // If keys have problem chars, fix that
        String pass3 = escapeKeysWithProblemCharacters(pass2);
        // If keys have dollar sign, change to _dollar_
        String pass4 = escapeKeysWithDollarSigns(pass3);
        // If keys have apostrophe, change to _apostrophe_
        String pass5 = escapeKeysWithApostrophe(pass4);
        return pass5;
    }

    /**
     * Mostly the reverse of translateJsonToXml, except that number prefixes are removed after the
     * plus and minus markers, and slash unescaping has no escape counterpart.
     */
    private String translateXmlToJson(String tagName) {
        // If the tag was mangled for XPath, un-mangle it
        String pass1 = unescapeKeysThatContainColons(tagName);
        String pass2 = unescapeKeysWithProblemCharacters(pass1);
        String pass3 = unescapeKeysThatStartWithNumbers(pass2);
        // turn escaped slashes back into plain ones
        String pass4 = unescapeForwardSlashes(pass3);
        String pass5 = unescapeKeysWithDollarSigns(pass4);
        String pass6 = unescapeKeysWithApostrophe(pass5);
        return pass6;
    }


    private String escapeKeysThatContainColons(String json) {
        // Matches a quoted run of letters, digits, hyphens and colons followed by a colon; the
        // trailing colon is cut off before replacing, so only colons inside the key change, e.g.
        // "a:b": becomes "a_003A_b":.
        Pattern p = Pattern.compile("(\"[a-zA-Z0-9\\-:]*\"\\s*:)");
        Matcher m = p.matcher(json);

        StringBuffer jsonTemp = new StringBuffer(json.length() + 55);
        while(m.find())  {
            String jsonKey = m.group(1);

            jsonKey = jsonKey.substring(0,jsonKey.length()-1).replace(":", "_003A_") + ":";

            m.appendReplacement(jsonTemp, Matcher.quoteReplacement(jsonKey));
        }
        m.appendTail(jsonTemp);
        return jsonTemp.toString();
    }

    private String unescapeKeysThatContainColons(String json) {
        // first do unencode key colons
        Pattern p = Pattern.compile("(\"[a-zA-Z0-9\\-_]*\"\\s*:)");
        Matcher m = p.matcher(json);
        StringBuffer jsonTemp = new StringBuffer(json.length());
        while(m.find()) {
            String jsonKey = m.group(1);
            // Underscore is allowed in the key pattern so escaped keys such as "a_003A_b" match
            // and get their colons back.
            jsonKey = jsonKey.substring(0,jsonKey.length()-1).replace("_003A_", ":") + ":";
            m.appendReplacement(jsonTemp, Matcher.quoteReplacement(jsonKey));
        }
        m.appendTail(jsonTemp);
        return jsonTemp.toString();
    }

    private String escapeKeysThatStartWithNumbers(String json) {
        final Pattern p = Pattern.compile("\"[0-9][a-zA-Z0-9]*\"\\s*:");
        final Matcher m = p.matcher(json);
        int prefixOffset = 1;
        while(m.find()) {
            // m still scans the unmodified text, so each inserted prefix shifts later positions;
            // the offset starts at 1 to step past the opening quote and grows by one per
            // insertion, e.g. keys at 1 and 10 get _ at 2 and 12.
            json = json.substring(0, m.start() + prefixOffset)
                    + PREFIX + json.substring(m.start() + prefixOffset, json.length());
            prefixOffset += PREFIX.length();
        }
        return json;
    }

    private String unescapeKeysThatStartWithNumbers(String json) {
        final Pattern p = Pattern.compile("\"" + PREFIX + "[0-9][a-zA-Z0-9]*\"\\s*:");
        final Matcher m = p.matcher(json);
        // Each removed underscore shifts later text left by one, so the offset starts at 2 and
        // shrinks per match, and start + prefixOffset - 1 always lands on the underscore after the
        // quote.
        int prefixOffset = 1 + PREFIX.length();
        while(m.find()) {
            json = json.substring(0, m.start() + prefixOffset - 1)
                    + json.substring(m.start() + prefixOffset, json.length());
            prefixOffset -= PREFIX.length();
        }
        return json;
    }

    private String unescapeForwardSlashes(String json) {
        // Replaces every backslash-slash pair with a plain slash, in keys and values alike.
        return json.replace("\\/", "/");
    }

    private String escapeKeysWithProblemCharacters(String json) {
        // if json starts with -, prefix it with _
        Pattern pMinus = Pattern.compile("^-");
        Matcher m = pMinus.matcher(json);
        // Only a leading - of the whole text is escaped, and then + characters are left as they
        // are.
        if(m.find()) {
            json = m.replaceFirst(MINUS_PREFIX);
        } else {
            // otherwise replace every +
            Pattern pPlus = Pattern.compile("[+]");
            Matcher mPlus = pPlus.matcher(json);
            // Every + anywhere in the text, values included, becomes _plus_.
            json = mPlus.replaceAll(PLUS_PREFIX);
        }
        return json;
    }

    private String unescapeKeysWithProblemCharacters(String json) {
        // if json starts with the escaped -, drop the prefix
        final Pattern p = Pattern.compile("^" + MINUS_PREFIX);
        final Matcher m = p.matcher(json);
        if(m.find()) {
            // Dropping the first character of the leading _- leaves the -, e.g. _-5 becomes -5;
            // returning here skips the plus step, as the escape side does.
            int prefixOffset = MINUS_PREFIX.length() - 1;
            json = json.substring(m.start() + prefixOffset);
            return json;
        }

        final Pattern plusPattern = Pattern.compile(PLUS_PREFIX);
        final Matcher plusMatcher = plusPattern.matcher(json);
        if(plusMatcher.find()) {
            json = plusMatcher.replaceAll("+");
            return json;
        }

        return json;
    }

    private String escapeKeysWithDollarSigns(String json) {
        Pattern pDollar = Pattern.compile("[$]");
        Matcher mDollar = pDollar.matcher(json);
        String jsonStr = json;
        if(mDollar.find()) {
            jsonStr = mDollar.replaceAll(DOLLAR_SIGN);
        }
        return jsonStr;
    }

    private String unescapeKeysWithDollarSigns(String json) {
        final Pattern dollarPattern = Pattern.compile(DOLLAR_SIGN);
        final Matcher dollarMatcher = dollarPattern.matcher(json);
        String jsonStr = json;
        if(dollarMatcher.find()) {
            // The replacement string is \$ because a bare $ in replaceAll names a group; this
            // yields a literal $.
            jsonStr = dollarMatcher.replaceAll("\\$");
        }
        return jsonStr;
    }

    private String escapeKeysWithApostrophe(String json) {
        Pattern pApostrophe = Pattern.compile("[']");
        Matcher mApostrophe = pApostrophe.matcher(json);
        String jsonStr = json;
        if(mApostrophe.find()) {
            jsonStr = mApostrophe.replaceAll(APOSTROPHE_SIGN);
        }
        return jsonStr;
    }

    private String unescapeKeysWithApostrophe(String json) {
        final Pattern apostrophePattern = Pattern.compile(APOSTROPHE_SIGN);
        final Matcher apostropheMatcher = apostrophePattern.matcher(json);
        String jsonStr = json;
        if(apostropheMatcher.find()) {
            jsonStr = apostropheMatcher.replaceAll("'");
        }
        return jsonStr;
    }


}
