/*
 * Reads a body ContentObject and optional metadata ContentObjects, then copies them into a
 * BodyCarrier. updateBodyAndMetaData sets the binary flag and charset, reads the whole body into
 * bytes, and merges default metadata with transaction-specific metadata into carrier parameters.
 * Both metadata sources are parsed as java.util.Properties. Subclasses supply the default metadata
 * object. setMetaDataContent must be called before updateBodyAndMetaData for specific metadata to
 * be included. Any read failure becomes an RRPairContentException that names the content object
 * involved.
 */
package com.ca.sv.transbundle.strategy.rrpair;

import com.ca.sv.transbundle.TransBundleException;
import com.ca.sv.transbundle.inputcontainer.ContentObject;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for storing RequestContent and ResponseContent since they have
 * bodyContent and metaDataContent ContentObjects
 */
abstract class BodyAndMetaDataContent {

    private static final Logger log = LoggerFactory.getLogger(BodyAndMetaDataContent.class);

    private String transactionName;
    private ContentObject bodyContent;
    private ContentObject metaDataContent;
    /**
     * Neither flag nor charset is reassigned in this class, so every carrier gets binary false and
     * the Rules default charset.
     */
    private boolean bodyBinary = false;
    private Charset encoding = Rules.getDefaultCharset();


    public BodyAndMetaDataContent(String transactionName, ContentObject bodyContent) {
        this.transactionName = transactionName;
        this.bodyContent = bodyContent;
    }


    public final String getTransactionName() {
        return this.transactionName;
    }

    /**
     * Reads the whole stream into a new array on every call. The stream is closed in finally even
     * when reading fails. An IOException or TransBundleException is rewrapped with the body
     * object's name.
     */
    public final byte[] getBodyBytes() throws RRPairContentException {
        byte[] bodyBytes = null;
        InputStream inputStream = null;
        try {
            inputStream = bodyContent.getInputStream();
            bodyBytes = IOUtils.toByteArray(inputStream);
        } catch (IOException | TransBundleException e) {
            throw new RRPairContentException(e, bodyContent);
        } finally {
            if (inputStream != null) {
                IOUtils.closeQuietly(inputStream);
            }
        }
        return bodyBytes;
    }

    /**
     * Returns an empty mutable map when no specific metadata was set, so callers can merge it
     * without a null check.
     */
    public final Map<String, String> getMetaDataMap() throws RRPairContentException {
        Map<String, String> metaDataMap = new HashMap<>();
        if (metaDataContent != null) {
            InputStream inputStream = null;
            try {
                inputStream = metaDataContent.getInputStream();
                metaDataMap.putAll(getMapForPropertiesStream(inputStream));
            } catch (IOException | TransBundleException e) {
                throw new RRPairContentException(e, metaDataContent);
            } finally {
                if (inputStream != null) {
                    IOUtils.closeQuietly(inputStream);
                }
            }
        }

        return metaDataMap;
    }

    /**
     * Loads a properties stream into a map of property names to values
     */
    protected final Map<String, String> getMapForPropertiesStream(InputStream propertiesStream) throws IOException {
        // Properties.load keeps the last value for a repeated key. stringPropertyNames then yields
        // each loaded key once.
        Map<String, String> map = new HashMap<String, String>();
        Properties metaDataProperties = new Properties();

        metaDataProperties.load(propertiesStream);
        for (String key : metaDataProperties.stringPropertyNames()) {
            map.put(key, metaDataProperties.getProperty(key));
        }

        return map;
    }


    /**
     * Order is flags and charset, then body, then metadata. If the body read throws, the carrier
     * already has its binary flag and charset set but gets no body or metadata.
     */
    protected void updateBodyAndMetaData(BodyCarrier bodyCarrier) throws RRPairContentException {

        bodyCarrier.setBinary(bodyBinary);
        bodyCarrier.setCharset(encoding.toString());
        bodyCarrier.setBody(getBodyBytes());
        updateMetaData(bodyCarrier);
    }

    /**
     * Return null if no default meta data
     */
    protected abstract ContentObject getDefaultMetaDataContentObj();


    /**
     * Defaults are loaded first and the specific map is put over them, so a key present in both
     * takes the specific value. For example, default Content-Type=text/xml plus specific
     * Content-Type=application/json gives application/json.
     */
    private void updateMetaData(BodyCarrier bodyCarrier) throws RRPairContentException {

        Map<String, String> combinedMetaDataMap = new HashMap<>();
        if (getDefaultMetaDataContentObj() != null) {
            InputStream inputStream = null;
            try {
                inputStream = getDefaultMetaDataContentObj().getInputStream();
                combinedMetaDataMap.putAll(getMapForPropertiesStream(inputStream));
            } catch (IOException | TransBundleException e) {
                throw new RRPairContentException(e, getDefaultMetaDataContentObj());
            } finally {
                if (inputStream != null) {
                    IOUtils.closeQuietly(inputStream);
                }
            }
        }
        //Use default meta data as base and then add/overwrite with data
        //from specific metadata

        combinedMetaDataMap.putAll(getMetaDataMap());
        // Only keys present in the combined map are written. Parameters already on the carrier
        // under other keys are not touched by this loop.
        for (Map.Entry<String, String> entry : combinedMetaDataMap.entrySet()) {
            bodyCarrier.getMetaData().setParameterValue(entry.getKey(), entry.getValue());
        }

    }

    /**
     * Replaces any earlier metadata object. Passing null makes getMetaDataMap return an empty map.
     */
    protected void setMetaDataContent(ContentObject metaDataContentObject) {
        this.metaDataContent = metaDataContentObject;

    }

}
