package com.ca.sv.transbundle.strategy.rrpair;

import com.ca.sv.transbundle.inputcontainer.ContentObject;
import com.obvelor.lisa.vse.stateful.model.Response;

import java.util.regex.Pattern;

/**
 * Class to store and update all information for one Response of an RRPair. Responses are named
 * <transaction_name>-rsp<response_num>.<file_suffix>, their meta data
 * <transaction_name>-rsp<response_num>-meta.properties.
 */
class ResponseContent extends BodyAndMetaDataContent {

    public static final String NAME_SUFFIX = "-rsp";
    public static final Pattern NAME_PATTERN = Pattern.compile(".*-rsp\\d*\\..*");

    public static final String META_SUFFIX = "-meta.properties";
    public static final Pattern META_PATTERN = Pattern.compile(".*-rsp\\d*-meta\\.properties");
    public static final String META_DEFAULT_NAME = "meta-rsp.properties";

    /**
     * As for requests, the default is per thread and the first one set on a thread is kept.
     */
    private static ThreadLocal<ContentObject> defaultMetaDataContentObject = new ThreadLocal<ContentObject>();

    private final String responseName;
    private final String responseMetaName;

    private ResponseContent(String transactionName, String responseName, ContentObject responseContentObj) {
        super(transactionName, responseContentObj);
        this.responseName = responseName;
        // e.g. "GetZip-rsp0" gives "GetZip-rsp0-meta.properties"
        this.responseMetaName = responseName + META_SUFFIX;
    }

    /**
     * The content name without its file suffix, e.g. "GetZip-rsp0".
     */
    public String getResponseName() {
        return responseName;
    }

    public String getResponseMetaName() {
        return responseMetaName;
    }

    @Override
    protected ContentObject getDefaultMetaDataContentObj() {
        return defaultMetaDataContentObject.get();
    }

    public final Response createResponse() throws RRPairContentException {
        Response response = new Response();
        updateBodyAndMetaData(response);
        return response;
    }

    /**
     * Factory that enforces the naming of responses, e.g. "GetZip-rsp1.xml" gives the transaction
     * "GetZip" and the response "GetZip-rsp1".
     */
    public static final ResponseContent createFromResponseContentObject(ContentObject responseContentObj) {
        String contentName = responseContentObj.getName();
        if (!NAME_PATTERN.matcher(contentName).matches()) {
            throw new RuntimeException("Content name is invalid for being a response " + contentName);
        }
        int idx = contentName.lastIndexOf(NAME_SUFFIX);
        String transactionName = contentName.substring(0, idx);
        String responseName = contentName.substring(0, contentName.indexOf('.', idx));
        return new ResponseContent(transactionName, responseName, responseContentObj);
    }

    @Override
    public void setMetaDataContent(ContentObject metaDataContentObj) {
        String metaDataContentName = metaDataContentObj.getName();
        if (!metaDataContentName.equals(responseMetaName)) {
            throw new RuntimeException("MetaDataContentObject name " + metaDataContentName
                + " does not match expected meta-data name " + responseMetaName);
        }
        super.setMetaDataContent(metaDataContentObj);
    }

    /**
     * Sets the default response meta data unless one is already set on this thread.
     */
    public static void setDefaultMetaData(ContentObject defaultMetaDataContentObj) {
        String metaDataContentName = defaultMetaDataContentObj.getName();
        if (!META_DEFAULT_NAME.equals(metaDataContentName)) {
            throw new RuntimeException("MetaDataContentObject name " + metaDataContentName + " does not match expected meta-data name "
                + META_DEFAULT_NAME);
        }
        if (defaultMetaDataContentObject.get() == null) {
            defaultMetaDataContentObject.set(defaultMetaDataContentObj);
        }
    }
}
