package com.obvelor.lisa.vse.stateful.protocol.http;

import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.util.ParameterList;

import java.util.List;

public final class HttpResponseMetaDataUtil {

    public static final String SERVER_VALUE = "LISA/Virtual-Environment-Server";
    public static final String DATE_VALUE = "{{=httpNow()}}";
    public static final String POWERED_BY_VALUE = "LISA/{{=lisaVersionString()}}";

    /**
     * Passed to ParameterList, so adding a key that already exists does not create a second entry.
     */
    private static final boolean NO_DUPLICATES = false;

    private HttpResponseMetaDataUtil() {}

    /**
     * put replaces existing values of these three keys; the Date and X-Powered-By values are
     * property expressions resolved when the response is sent.
     */
    public static void addMandatoryMetaData(final ParameterList metaData) {
        metaData.put("Server", SERVER_VALUE);
        metaData.put("Date", DATE_VALUE);
        metaData.put("X-Powered-By", POWERED_BY_VALUE);
    }

    public static void setResponseCode(final ParameterList metaData, final int responseCode) {
        metaData.setParameterValue("HTTP-Response-Code", String.valueOf(responseCode));
        // Response text is always reset from the code, so any custom text is overwritten.
        metaData.setParameterValue("HTTP-Response-Code-Text", CommTrans.getResponseText(responseCode));
    }

    /**
     * Validate the responses' meta data.
     *
     * @param responses The responses.
     */
    public static void validateResponsesMetaData(final List<Response> responses) {
        for (Response response : responses) {
            validateResponseMetaData(response);
        }
    }

    /**
     * Validate a responses' meta data.
     *
     * @param response The response.
     */
    private static void validateResponseMetaData(final Response response) {
        // First, get the headers that would get injected automatically.
        final ParameterList mandatoryMetaData = new ParameterList(NO_DUPLICATES);

        addMandatoryMetaData(mandatoryMetaData);

        // Merge the headers into the response's meta data
        final ParameterList responseMetadata = response.getMetaData();

        // Adding without duplicates keeps the response's own Server, Date or X-Powered-By values
        // where they already exist; only missing ones get the defaults.
        responseMetadata.addAll(mandatoryMetaData, NO_DUPLICATES);

        // Validate the response code.
        validateResponseCode(responseMetadata);
    }

    /**
     * Validate the code, update if necessary.
     *
     * @param metaData The parameter list
     */
    private static void validateResponseCode(final ParameterList metaData) {
        final Integer responseCode = parseResponseCode(metaData);

        setResponseCode(metaData, responseCode);
    }

    /**
     * Parse the response code.
     *
     * @param metaData Parameter list that has the response code
     * @return The response code or the default response code (200)
     */
    private static Integer parseResponseCode(final ParameterList metaData) {
        final String responseCode = metaData.get("HTTP-Response-Code");

        if (responseCode == null) {
            return 200;
        }

        try {
            return Integer.parseInt(responseCode);
        } catch (NumberFormatException e) {
            return 200;
        }
    }

}
