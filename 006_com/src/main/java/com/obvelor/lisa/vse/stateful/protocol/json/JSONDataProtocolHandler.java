/*
 * Turns JSON request bodies into XML and parses that XML into the request through the default XML
 * request parser, keeping the trimmed original body in a request attribute. Recorded JSON
 * responses are stored as XML and tagged with a WAS_JSON metadata flag. At playback, the
 * transient-response updateResponse converts the body back to JSON when that flag or the
 * Content-Type points to JSON. Special-character encoding depends on the test case's creation
 * version, checked with isFromDevEnvironment and versionCompare.
 */
package com.obvelor.lisa.vse.stateful.protocol.json;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.vse.DPH;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.xml.XMLParserUtils;
import com.obvelor.lisa.vse.stateful.protocol.xml.XMLRequestParser;
import com.obvelor.util.Parameter;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

@DPH(
        moduleKey = "com.obvelor.lisa.vse.ModuleVSE",
        nameKey = "JSONDataProtocol.name",
        descriptionKey = "JSONDataProtocol.description",
        id = "",
        forRequests = false,
        forResponses = false,
        forTransientResponses = false
)
public class JSONDataProtocolHandler extends DataProtocol {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";

    private static final Logger log = LoggerFactory.getLogger(JSONDataProtocolHandler.class);

    /**
     * Version threshold: test cases created at or after it, or on a development build, get
     * special-character encoding.
     */
    private String doubleUnderscoreVersion = "7.5.1";

    @Override
    public void updateRequest(Request request) {
        processRequestData(request, true);
    }

    @Override
    public void updateRequest(TestExec testExec, Request request) {
        // Without a TestExec there is no creation version to check, so encoding stays on.
        boolean encodeSpecialChars = true;
        if (testExec != null) {
            String createdVersion = testExec.getTestCase().getMeta().getCreateVersion().getVersionNumber();
            // versionCompare(threshold, created) <= 0 means created is at least the threshold;
            // e.g. created 8.0 compares 7 with 8, giving -1 and encoding on, while 7.5 gives 3 - 2
            // = 1 and turns it off.
            encodeSpecialChars = isFromDevEnvironment(createdVersion) ||
                    versionCompare(doubleUnderscoreVersion, createdVersion) <= 0;
        }
        processRequestData(request, encodeSpecialChars);
    }

    @Override
    public void updateResponse(Response response) {

        JSONHandler handler = JSONHandlerFactory.getHandler();

        String responseBody = getBodyText(response);
        // A binary, empty or null body is left untouched.
        if(StringUtils.isBlank(responseBody)) {
            return;
        }

        if(handler.isJSON(responseBody)) {
            response.setBody(handler.convertJSONToXML(responseBody, true));
            // The transient-response updateResponse reads this flag back to know the body must
            // become JSON again.
            response.getMetaData().setParameterValue("WAS_JSON", "true");
        } else {
            // Non-JSON bodies get the base DataProtocol handling.
            super.updateResponse(response);
        }

    }

    @Override
    public void updateResponse(TestExec testExec, TransientResponse response) {

        JSONHandler handler = JSONHandlerFactory.getHandler();

        String responseBody = getBodyText(response);
        if(StringUtils.isBlank(responseBody)) {
            return;
        }

        // A missing Content-Type counts as empty; lowercasing makes the substring checks below
        // case-insensitive.
        Parameter contentTypeParam = response.getMetaData().getParameter("Content-Type");
        String contentType = contentTypeParam != null
                ? StringUtils.trimToEmpty(contentTypeParam.getValue()).toLowerCase() : "";

        boolean wasJson = Boolean.parseBoolean(response.getMetaData().get("WAS_JSON"));

        if(wasJson
                || contentType.contains("json")
                || contentType.contains("javascript")
                || contentType.contains("text/html")) {

            // testExec is dereferenced here without a null check, so callers of this overload must
            // supply one.
            String parseContent = testExec.parseInState(responseBody);
            String createdVersion = testExec.getTestCase().getMeta().getCreateVersion().getVersionNumber();

            boolean encodeSpecialChars = isFromDevEnvironment(createdVersion) ||
                    versionCompare(doubleUnderscoreVersion, createdVersion) <= 0;
            response.setBody(handler.convertXMLToJSON(parseContent, encodeSpecialChars));
            // The header is overwritten to match the JSON body now sent.
            response.getMetaData().setParameterValue("Content-Type", "application/json");
        }

    }

    private String getBodyText(BodyCarrier bodyCarrier) {
        // Binary bodies become an empty string; a null string body stays null and is caught by the
        // callers' isBlank checks.
        String bodyText = (bodyCarrier.isBinary()) ? "" :  bodyCarrier.getBodyAsString();
        if(bodyText != null) {
            bodyText = bodyText.trim();
        }
        return bodyText;
    }

    private void processRequestData(Request request, boolean encodeSpecialChars) {

        JSONHandler handler = JSONHandlerFactory.getHandler();

        String requestBody = getBodyText(request);
        if(StringUtils.isBlank(requestBody)) {
            return;
        }

        // Non-JSON text still replaces the body, which then holds the trimmed version.
        if(!handler.isJSON(requestBody)) {
            request.setBody(requestBody);
        } else {

            // replace the body with its XML version and parse that into the request
            request.setBody(handler.convertJSONToXML(requestBody, encodeSpecialChars));

            try {
                XMLRequestParser defaultParser = XMLParserUtils.getDefaultXMLRequestParser(request);

                // The parser reads the XML body just set, so this must follow setBody; parse
                // failures are logged and rethrown unchecked, leaving the XML body in place.
                defaultParser.parseXml().saveResultsToRequest();
            } catch(IOException | SAXException e) {
                log.error("An error occurred parsing the XML payload after it was " +
                        "converted from JSON.", e);
                throw new RuntimeException(e.getMessage(), e);
            }

        }

        String attrName = "recorded_raw_request";
        // Any earlier raw-request value is removed before the trimmed original body, JSON or not,
        // is stored.
        request.getAttributes().removeParameter(attrName);
        request.getAttributes().put(attrName, requestBody); // store a copy of the request json

    }

    /**
     * Compares dotted version strings part by part.
     *
     * @param compareTo    version to compare
     * @param createdVersion version to compare with
     * @return <code>0</code> if both versions are equal; a value less than
     *         <code>0</code> if <code>compareTo</code> is lower than
     *         <code>createdVersion</code>; a value greater than <code>0</code>
     *         if it is higher.
     */
    public int versionCompare(String compareTo, String createdVersion) {
        String[] vals1 = compareTo.split("\\.");
        String[] vals2 = createdVersion.split("\\.");
        int i=0;

        while( i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i]) ) {
            i++;
        }

        // compare the first differing part numerically
        if(i<vals1.length&&i<vals2.length) {
            // Parts are compared as integers, so 10 ranks above 9; a differing non-numeric part
            // makes Integer.valueOf throw NumberFormatException.
            return Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
        } else {
            // One version is a prefix of the other, so the one with more parts is greater;
            // identical strings give 0.
            return vals1.length - vals2.length;
        }
    }

    /**
     * Versions 0.0 and 0.0.0 denote a development build.
     *
     * @param createdVersion version the test case was created with
     * @return true for 0.0/0.0.0 versions.
     */
    private boolean isFromDevEnvironment(String createdVersion) {
        return (createdVersion.equals("0.0.0")) || (createdVersion.equals("0.0"));
    }

}
