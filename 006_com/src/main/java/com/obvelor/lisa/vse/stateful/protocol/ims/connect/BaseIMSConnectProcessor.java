/*
 * Abstract holder of shared string constants for IMS Connect processing, used as request metadata
 * parameter names and payload segment name parts; it declares no methods and its logger is unused.
 */
package com.obvelor.lisa.vse.stateful.protocol.ims.connect;

import com.obvelor.lisa.annotations.NonNls;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseIMSConnectProcessor {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";
    @SuppressWarnings("unused")
    private final static Log log = LogFactory.getLog(BaseIMSConnectProcessor.class);

    public static final String WAS_BASE64_ENCODED = "WasBase64Encoded";

    /**
     * readRequest stores the chosen request structure name under this parameter,
     * "RequestUserHeader" unless the system property overrides it.
     */
    public static final String MESSAGE_STRUCTURE = "MessageStructureName";
    public static final String FULL_MESSAGE_LENGTH = "FullMessageLength";
    public static final String NUMBER_OF_PAYLOAD_SEGMENTS = "NumberOfPayloadSegments";

    public static final String IS_COPYBOOK = "IsCopybook";          //Indicates Parser type
    /**
     * setRequestBody adds this parameter with value "true" when the payload text contains "<?xml".
     */
    public static final String XML_PRESENT = "XML_PRESENT";             //Indicates payload is XML or not.
    public static final String RANDOM_BYTES = "RandomBytes";            //Used for COBOL to indicate location of random bytes in 8 bytes header.

    public static final String PAYLOAD_SEGMENT_PREFIX = "PayloadSegment_";
    public static final String LL_SUFFIX = "_LL";
    public static final String ZZ_SUFFIX = "_ZZ";
    public static final String DATA_SUFFIX = "_Data";
    public static final String ENC_SUFFIX = "_enc";
}
