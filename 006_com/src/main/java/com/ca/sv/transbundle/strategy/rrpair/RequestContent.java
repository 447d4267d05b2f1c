package com.ca.sv.transbundle.strategy.rrpair;

import com.ca.sv.transbundle.inputcontainer.ContentObject;
import com.obvelor.lisa.vse.stateful.model.Request;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to store and update all information for the Request of RRPair
 */
class RequestContent extends BodyAndMetaDataContent {

    Logger log = LoggerFactory.getLogger(RequestContent.class);

    public static final String NAME_SUFFIX = "-req.";
    public static final Pattern NAME_PATTERN = Pattern.compile(".*-req\\..*");

    public static final String META_SUFFIX = "-req-meta.properties";
    public static final String META_DEFAULT_NAME = "meta-req.properties";
    public static final String REQ_NAME_SUFFIX = "-req";

    private final String requestMetaName;

    /**
     * The default is per thread, so it stays set across runs on the same thread until replaced.
     */
    private static ThreadLocal<ContentObject> defaultMetaDataContentObject = new ThreadLocal<ContentObject>() {
        @Override 
        protected ContentObject  initialValue() {
            return null;
        }
    };

    private RequestContent(String transactionName, ContentObject requestContentObj) {
        super(transactionName, requestContentObj);

        // Derived name, e.g. "GetZip" gives "GetZip-req-meta.properties".
        requestMetaName = transactionName + RequestContent.META_SUFFIX;

    }

    /**
     * Convenience method
     * 
     * @return
     */
    public String getRequestMetaName() {
        return requestMetaName;
    }

    @Override
    protected ContentObject getDefaultMetaDataContentObj() {
        return defaultMetaDataContentObject.get();
    }



    public final Request createRequest() throws RRPairContentException {
        Request request = new Request();
        updateBodyAndMetaData(request);
        request.setOperation(getTransactionName());
        return request;

    }

    /**
     * This static method acts as a factory, enforcing naming structure for
     * requests
     * 
     * @param requestContentObj
     * @return
     */
    public static final RequestContent createFromRequestContentObject(ContentObject requestContentObj) {
        String contentName = requestContentObj.getName();
        // Guards the split below; without "-req." the whole name would become the transaction
        // name.
        if (!contentName.contains(NAME_SUFFIX)) {
            throw new RuntimeException("Content name is invalid for being a request " + contentName);
        }

        // The suffix is matched literally; e.g. "GetZip-req.xml"
        // gives "GetZip".
        String transactionName = contentName.split(Pattern.quote(NAME_SUFFIX))[0];
        return new RequestContent(transactionName, requestContentObj);
    }

    @Override
    public void setMetaDataContent(ContentObject metaDataContentObj) {
        String metaDataContentName = metaDataContentObj.getName();
        // Rejects meta data from any other transaction with an unchecked exception.
        if (!isMetaDataForThisRequest(metaDataContentName)) {
            throw new RuntimeException("MetaDataContentObject name " + metaDataContentName
                + " does not match expected meta-data name for transaction" + getTransactionName());
        }
        super.setMetaDataContent(metaDataContentObj);
    }

    /**
     * Sets the defaultMetaDataContentObject unless one is already set
     * 
     * @param defaultMetaDataContentObj
     */
    public static void setDefaultMetaData(ContentObject defaultMetaDataContentObj) {
        String metaDataContentName = defaultMetaDataContentObj.getName();
        if (!isDefaultRequestMetaData(metaDataContentName)) {
            throw new RuntimeException("MetaDataContentObject name " + metaDataContentName + " does not match expected meta-data name "
                + META_DEFAULT_NAME);
        }
        // The first default set on this thread is kept, and later ones are ignored.
        if(defaultMetaDataContentObject.get() == null) {
        	defaultMetaDataContentObject.set(defaultMetaDataContentObj);
        }
    }

    /**
     * Convenience method to test if metaDataContentName is valid for this
     * Request
     * 
     * @param metaDataContentName
     * @return
     */
    public boolean isMetaDataForThisRequest(String metaDataContentName) {
        return metaDataContentName.equals(getTransactionName() + RequestContent.META_SUFFIX);
    }

    /**
     * Convenience method to test if string is the file name for default request
     * meta data file
     * 
     * @param metaDataContentName
     * @return
     */
    public static boolean isDefaultRequestMetaData(String metaDataContentName) {
        return metaDataContentName.equals(META_DEFAULT_NAME);
    }


}
