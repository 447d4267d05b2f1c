package com.obvelor.lisa.vse.stateful.protocol.json;

import com.ca.lisa.core.json.JSONSerializer;
import com.ca.lisa.core.json.LisaJSON;
import com.ca.sv.vsbuilder.VSBuilderDataProtocol;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.vse.DPH;
import com.obvelor.lisa.annotations.vse.DPHDetector;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.util.ParameterList;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This class takes a very simple path to taking JSON data passed into the VS and converting it into Arguments.  Each
 * leaf node has a path of node names.  Each of these will be put into an argument name unique to that node, where
 * characters that are not valid in a Java identifier are replaced with _.  For instance:
 *
 * If the following JSON is passed in:
 *
 * { "node1" : { "node2" : { "node3" : 5 } } }
 *
 * The following arguments will be in the argument list
 * node1_node2_node3=5
 *
 * If more than one identical name is identified, then 0, 1,. . . will be added to the end of the name
 *
 * Arguments can not be used to update any JSON.
 *
 */
@DPH(
        moduleKey = "com.obvelor.lisa.vse.ModuleVSE",
        nameKey = "JSONDataProtocol2.name",
        descriptionKey = "JSONDataProtocol2.description",
        id = JSONDataProtocolHandler2.PROTOCOL_ID,
        forRequests = true,
        forResponses = false,
        forTransientResponses = false,
        detectors = @DPHDetector(
                "com.obvelor.lisa.vse.stateful.detection.detectors.json.JSONContentDetector"
        ),
        detectedWeight = 20
)
public class JSONDataProtocolHandler2  extends DataProtocol implements VSBuilderDataProtocol {
    /**
     * Protocol id used by the DPH annotation for this handler.
     */
    public static final String PROTOCOL_ID = "JSONDPH";


    @NonNls
    public static final String copyrightNotice = "Copyright 2015 Example Corp. All rights reserved";

    private static final Logger log = LoggerFactory.getLogger(JSONDataProtocolHandler2.class);

    @Override
    public void updateRequest(Request request) {
        processRequestData(request);
    }

    @Override
    public void updateRequest(TestExec testExec, Request request) {
        // The test execution is ignored; requests are processed the same way in both cases.
        processRequestData(request);
    }


    private String getBodyText(BodyCarrier bodyCarrier) {
        String bodyText = (bodyCarrier.isBinary()) ? "" :  bodyCarrier.getBodyAsString();
        if(bodyText != null) {
            bodyText = bodyText.trim();
        }
        return bodyText;
    }

    private void processRequestData(Request request)  {

        JSONHandler handler = JSONHandlerFactory.getHandler();

        String requestBody = getBodyText(request);
        if(StringUtils.isBlank(requestBody)) {
            return;
        }

        if(!handler.isJSON(requestBody)) {
            // A body that is not JSON leaves the request arguments unchanged.
            return;
        } else {
            // Each leaf of the JSON becomes one argument, in the generator's sorted-key order.
            LinkedHashMap<List<String>, Object> pathElementsAndValue = JsonPathGenerator.generateJsonPathElementsForAllLeafNodes(requestBody);
            ParameterList argumentList = request.getArguments();

            for (Iterator<List<String>> it = pathElementsAndValue.keySet().iterator(); it.hasNext();) {
                List<String> key = it.next();
                Object value = pathElementsAndValue.get(key);
                String argumentName = generateArgumentName(key, argumentList);
                // A JSON null leaf is stored as an empty string.
                String stringValue = value == null ? "" : value.toString();
                argumentList.put(argumentName, stringValue);
            }
        }
    }

    /**
     * Joins the path elements with spaces, then replaces every character that is not valid in an
     * identifier with '_'. For example, ["a","b c","0"] gives "a b c 0", which becomes "a_b_c_0".
     */
    String generateArgumentName(List<String> pathElements, ParameterList currentArgumentList){
        StringBuilder buffer = new StringBuilder();
        boolean first = true;
        for (Iterator<String> it = pathElements.iterator(); it.hasNext();)
        {
            if (!first){
                buffer.append(" ");
            }
            first = false;
            String pathElement = it.next();
            // A null element adds a single space, which later becomes '_'.
            buffer.append(pathElement == null ? " " : pathElement);
        }
        // An empty path gives the argument name "".
        if (buffer.length() > 0){
            if (!Character.isJavaIdentifierStart(buffer.charAt(0))){
                buffer.setCharAt(0, '_');
            }
            for (int loop = 1; loop < buffer.length(); loop++){
                if (!Character.isJavaIdentifierPart(buffer.charAt(loop))){
                    buffer.setCharAt(loop, '_');
                }
            }
        }
        String argumentName = buffer.toString();
        // On a clash, appends the first free counter: if "x" is taken, try "x0", then "x1", and so
        // on.
        if (currentArgumentList.containsKey(argumentName)){
            int i = 0;
            while (true){
                if (!currentArgumentList.containsKey(argumentName + i)){
                    argumentName = argumentName + i;
                    break;
                }
                i++;
            }
        }
        return argumentName;
    }

    @Override
    public void initFromJSON(LisaJSON config) throws IOException {
            // do NOTHING, as there's nothing here
    }

    @Override
    public LisaJSON getJSONConfig() {
        // There is no configuration, so the config is an empty JSON object.
        return LisaJSON.builder().build();
    }

    @Override
    public LisaJSON getJSONSchema() throws IOException {
        return JSONSerializer.getEmptySchema();
    }
}
