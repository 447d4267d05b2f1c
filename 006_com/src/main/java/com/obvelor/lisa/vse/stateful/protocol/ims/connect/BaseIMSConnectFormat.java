package com.obvelor.lisa.vse.stateful.protocol.ims.connect;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.util.Parameter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.versioneddata.DataItem;
import com.obvelor.util.versioneddata.DataItems;
import com.obvelor.util.versioneddata.FieldParser;
import com.obvelor.util.versioneddata.FixedField;
import com.obvelor.util.versioneddata.OrdinalField;
import com.obvelor.util.versioneddata.PicXField;
import com.obvelor.util.versioneddata.Structure;
import com.obvelor.util.versioneddata.VariableField;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.ByteBuffer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.ssl.Base64;

/**
 * <p>
 * Abstract superclass for default and custom IMS Connect format classes. In actual execution
 * mode we have two separate classes called DefaultIMSConnectFormat which maps IMS Connect
 * message using the default message layout and CustomIMSConnectFormat which has mechanism
 * to dynamically parse the user supplied ims format file. These two classes abstract out
 * various parsing mechanisms and externalize using this common interface. 
 * </p>
 * 
 * <p>
 * Internally both classes share some common methods. Despite having somewhat similar
 * requirements, the CustomIMSConnectFormat internal implementation differs significantly 
 * from DefaultIMSConnectFormat. This is because user ims format files can be arbitrarily complex which
 * can have any combination of datatypes and some of them can be recursively nested.
 * </p>
 * 
 * <p>
 * Structurally for a multiline request and response, DefaultIMSConnectFormat maps exactly one segment for request and response
 * body each where as in CustomIMSConnectFormat we parse each segment separately and create multiple
 * request/response body data parts with each part representing a separate segment. Also in CustomIMSConnectFormat
 * the segments are allowed to be nested and nesting has it's own overhead because that data structure is being
 * parsed and represented dynamically.
 * </p>
 * 
 * @see com.obvelor.lisa.vse.stateful.protocol.ims.connect.DefaultIMSConnectFormat
 * @see com.obvelor.lisa.vse.stateful.protocol.ims.connect.CustomIMSConnectFormat
 * @see com.obvelor.lisa.vse.stateful.protocol.ims.connect.IMSConnectFormat
 *
 */
public abstract class BaseIMSConnectFormat implements IMSConnectFormat {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

    private static final Log log = LogFactory.getLog(BaseIMSConnectFormat.class);

    public static final String IMS_FORMAT_FILE_DEFAULT = "{{LISA_HOME}}/ims.format";

    public static final String IMS_FORMAT_FILE_PROP = "lisa.vse.protocol.ims.format.file";

    public static final String IMS_RESPONSE_HAS_LLLL_PROP = "lisa.vse.protocol.ims.response.includes.llll";

    public static final String TRANSACTION_CODE = "TransactionCode";

    public static final String DESTINATION_ID = "DestinationId";

    public static final String MFS_MOD_NAME = "MFSModName";

    public static final String MESSAGE_STRUCTURE = "MessageStructureName";

    public static final String FULL_MESSAGE_LENGTH = "FullMessageLength";

    public static final String NUMBER_OF_PAYLOAD_SEGMENTS = "NumberOfPayloadSegments";

    public static final String IS_COPYBOOK = "IsCopybook";

    public static final String XML_PRESENT = "XML_PRESENT";

    public static final String RANDOM_BYTES = "RandomBytes";

    public static final String RESPONSE_INCLUDES_LLLL = "ResponseIncludesLLLL";

    public static final String XML_IDENTIFIER = "<?xml";

    public static final String REQUEST_HEADER_COMMON = "RequestHeaderCommon";

    public static final String LLLL_FIELD = "LLLL";

    public static final String IRM_FIXED_HEADER = "IRMFixedHeader";

    public static final String LL_FIELD = "LL";

    public static final String ZZ_FIELD = "ZZ";

    public static final String DATA_FIELD = "Data";

    public static final String FLAG0 = "Flag0";

    public static final String USER_EXIT_ID = "UserExitId";

    public static final String NAK_REASON_CODE = "NakReasonCode";

    public static final String RESERVED1 = "Reserved1";

    public static final String MESSAGE_TYPE = "MessageType";

    public static final String WAIT_TIME = "WaitTime";

    public static final String SOCKET_CONNECTION_TYPE = "SocketConnectionType";

    public static final String ENCODING_SCHEMA = "EncodingSchema";

    public static final String CLIENT_ID = "ClientId";

    public static final String IRM_HDR_PREFIX = "IRMHdr_";

    public static final String USER_HDR_PREFIX = "UserHdr_";

    public static final String PAYLOAD_SEGMENT_PREFIX = "PayloadSegment_";

    public static final String LL_SUFFIX = "_LL";

    public static final String ZZ_SUFFIX = "_ZZ";

    public static final String DATA_SUFFIX = "_Data";

    public static final String ENC_SUFFIX = "_enc";

    public static final String CLIENT_ACK_REQUEST = "CLIENT_ACK_REQUEST";

    public static final String REQUEST_PAYLOAD_SEGMENT = "RequestPayloadSegment";

    public static final String REQUEST_LL_FIELD = LL_FIELD;

    public static final String REQUEST_ZZ_FIELD = ZZ_FIELD;

    public static final String REQUEST_DATA_FIELD = DATA_FIELD;

    public static final String RESPONSE_PAYLOAD_SEGMENT = "ResponsePayloadSegment";

    public static final String RESPONSE_LL_FIELD = LL_FIELD;

    public static final String RESPONSE_ZZ_FIELD = ZZ_FIELD;

    public static final String RESPONSE_DATA_FIELD = DATA_FIELD;

    public static final String RESPONSE_MESSAGE_HEADER = "ResponseMessageHeader";

    public static final String RESPONSE_LLLL_FIELD = LL_FIELD;

    public static final String EBCDIC = "EBCDIC";

    private String imsFormatFileNameUnparsed = IMS_FORMAT_FILE_DEFAULT;

    private IMSCharacterSet imsCharacterSet = IMSCharacterSet.NOT_SET;

    private boolean includeLLZZResponse = Rules.getIMSConnectLLZZResponse();

    public void setImsFormatFileNameUnparsed(String imsFormatFileNamePassed) {
        this.imsFormatFileNameUnparsed = imsFormatFileNamePassed;
    }

    public void setImsCharacterSet(IMSCharacterSet imsCharacterSet) {
        this.imsCharacterSet = imsCharacterSet;
    }

    public IMSCharacterSet getImsCharacterSet() {
        return imsCharacterSet;
    }

    public boolean isEbcdic() {
        return imsCharacterSet == IMSCharacterSet.EBCDIC;
    }

    /**
     * Gets resolved ims.format file from step parameter or local.properties
     * 
     * @param testExec
     * @param imsFormatFileNamePassed
     * @return the ims.format file name with state properties resolved
     */
    public static String getImsFormatFile(TestExec testExec, String imsFormatFileNamePassed) {
        String imsFormatFileName_ = (imsFormatFileNamePassed == null) ? IMS_FORMAT_FILE_DEFAULT : imsFormatFileNamePassed;
        return testExec.parseInState(imsFormatFileName_);
    }

    public static boolean isIMSFormatDefault(TestExec testExec, String imsFormatFilePassed) {
        String imsFormatFile = getImsFormatFile(testExec, imsFormatFilePassed);

        String defaultFormatFile = testExec.parseInState(IMS_FORMAT_FILE_DEFAULT);
        // An empty resolved name or one equal to the resolved default path both select the default
        // layout.
        if (StrUtil.isEmpty(imsFormatFile) || imsFormatFile.equals(defaultFormatFile)) {
            return true;
        } else {
            return false;
        }
    }

    public static IMSConnectFormat createIMSConnectFormat(TestExec testExec, String imsFormatFilePassed,
            IMSCharacterSet imsCharacterSet) {
        // An explicit character set wins; otherwise the state property decides, where only EBCDIC
        // or CP037 select EBCDIC and any other value gives ASCII.
        if (imsCharacterSet == IMSCharacterSet.NOT_SET) {
            String charsetFromProperties = (String)testExec.getStateValue("lisa.vse.protocol.ims.encoding");
            if (charsetFromProperties != null) {
                if (charsetFromProperties.equalsIgnoreCase(EBCDIC)
                        || charsetFromProperties.equalsIgnoreCase("CP037")) {
                    imsCharacterSet = IMSCharacterSet.EBCDIC;
                } else {
                    imsCharacterSet = IMSCharacterSet.ASCII;
                }
            } else {
                log.info("IMS character set was not specified in VSM steps nor in local.properties.  Setting to ASCII");
                imsCharacterSet = IMSCharacterSet.ASCII;
            }
        }

        if (isIMSFormatDefault(testExec, imsFormatFilePassed)) {
            return new DefaultIMSConnectFormat(testExec, imsFormatFilePassed, imsCharacterSet);
        } else {
            return new CustomIMSConnectFormat(testExec, imsFormatFilePassed, imsCharacterSet);
        }
    }

    /**
     * Need to call this for creating the data items. Because this could be invoked from outside, standalone methods
     * @param testExec
     * @return the data items parsed from the ims.format file
     */
    @Override
    public DataItems getDataItemsFromPath(TestExec testExec) {
        // The file name is resolved against the test state on every call, so properties in the
        // path are expanded at load time.
        String imsFormatFileNameParsed = getImsFormatFile(testExec, imsFormatFileNameUnparsed);
        InputStream in = null;
        try {
            in = new FileInputStream(imsFormatFileNameParsed);
        } catch (FileNotFoundException e) {
            log.error(
                    "Error reading ims.format file" + e);
            throw new RuntimeException("Unable to create DataItems for format file: " + imsFormatFileNameParsed + "\n"
                    + e.getMessage(), e);
        }
        if (in != null) {
            try {
                return new DataItems(new InputStreamReader(in), new FieldParser[0]);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    log.warn("Error closing ims.format file" + e);
                }
            }
        } else {
            throw new RuntimeException("Unable to create DataItems for format file: " + imsFormatFileNameParsed);
        }
    }

    public boolean isXMLPresent(BodyCarrier response) {
        // Only the exact text "true" counts; a missing entry or any other value is false.
        return (response.getMetaData().get(XML_PRESENT) != null && response.getMetaData().get(XML_PRESENT)
                .equals("true")) ? true : false;
    }

    private TestExec testExec;
    public TestExec getTestExec() {
		return testExec;
	}
    
    public void setTestExec(TestExec testExec) {
		this.testExec = testExec;
	}
    
    private DataItems dataItems;	
	public DataItems getDataItems() {
		return dataItems;
	}
	
	public void setDataItems(DataItems dataItems) {
		this.dataItems = dataItems;
	}


	/**
     * Reads a default IMS request common header section
     * 
     * @param inputMessageStruct
     * @throws IOException
     */
    void processCommonHeader(Request request, Structure inputMessageStruct) throws IOException {
        // Read common structure header
        OrdinalField llll = (OrdinalField)inputMessageStruct.getItem(LLLL_FIELD);
        request.getAttributes().addParameter(new Parameter(FULL_MESSAGE_LENGTH, String.valueOf(llll.getInt())));

        // Read IMS Header
        Structure irmHeaderStruct = (Structure)inputMessageStruct.getItem(IRM_FIXED_HEADER);
        OrdinalField length = (OrdinalField)irmHeaderStruct.getItem(LL_FIELD);
        OrdinalField archLevel = (OrdinalField)irmHeaderStruct.getItem(ZZ_FIELD);
        request.getAttributes().addParameter(new Parameter(IRM_HDR_PREFIX + LL_FIELD, String.valueOf(length.getShort())));
        request.getAttributes().addParameter(
                new Parameter(IRM_HDR_PREFIX + ZZ_FIELD, String.valueOf(archLevel.getByte())));

        // The IRM header lengths above are read before conversion; the structure is then re-read
        // from ASCII bytes so the text fields below come out readable.
        if (isEbcdic()) {
            byte[] headerData = IMSConnectDataUtils.convertStrToASCII(dataItems.toByteArray(inputMessageStruct));
            ByteArrayInputStream inputHeaderStream = new ByteArrayInputStream(headerData);
            inputMessageStruct.read(inputHeaderStream);
            request.getMetaData().addParameter(new Parameter(EBCDIC, "true"));
        }

        // Add IRMFixedHeader
        OrdinalField flag0 = (OrdinalField)irmHeaderStruct.getItem(FLAG0);
        PicXField userExitId = (PicXField)irmHeaderStruct.getItem(USER_EXIT_ID);
        FixedField nakReasonCode = (FixedField)irmHeaderStruct.getItem(NAK_REASON_CODE);
        FixedField reserved1 = (FixedField)irmHeaderStruct.getItem(RESERVED1);
        OrdinalField messageType = (OrdinalField)irmHeaderStruct.getItem(MESSAGE_TYPE);
        OrdinalField waitTime = (OrdinalField)irmHeaderStruct.getItem(WAIT_TIME);
        OrdinalField socketConnectionType = (OrdinalField)irmHeaderStruct.getItem(SOCKET_CONNECTION_TYPE);
        OrdinalField encodingSchema = (OrdinalField)irmHeaderStruct.getItem(ENCODING_SCHEMA);
        FixedField clientId = (FixedField)irmHeaderStruct.getItem(CLIENT_ID);

        request.getAttributes().addParameter(new Parameter(IRM_HDR_PREFIX + FLAG0, String.valueOf(flag0.getByte())));
        request.getAttributes().addParameter(new Parameter(IRM_HDR_PREFIX + USER_EXIT_ID, userExitId.getString()));
        request.getAttributes().addParameter(
                new Parameter(IRM_HDR_PREFIX + NAK_REASON_CODE + ENC_SUFFIX,
                        new String(Base64.encodeBase64(nakReasonCode.getData()))));
        request.getAttributes().addParameter(
                new Parameter(IRM_HDR_PREFIX + RESERVED1 + ENC_SUFFIX, new String(Base64.encodeBase64(reserved1
                        .getData()))));
        request.getAttributes().addParameter(
                new Parameter(IRM_HDR_PREFIX + MESSAGE_TYPE, String.valueOf(messageType.getByte())));
        request.getAttributes().addParameter(
                new Parameter(IRM_HDR_PREFIX + WAIT_TIME, String.valueOf(waitTime.getByte())));
        request.getAttributes().addParameter(
                new Parameter(IRM_HDR_PREFIX + SOCKET_CONNECTION_TYPE, String.valueOf(socketConnectionType.getByte())));
        request.getAttributes().addParameter(
                new Parameter(IRM_HDR_PREFIX + ENCODING_SCHEMA, String.valueOf(encodingSchema.getByte())));
        request.getAttributes().addParameter(new Parameter(IRM_HDR_PREFIX + CLIENT_ID, new String(clientId.getData())));

        // The client id is also exposed as an argument so it can take part in request matching,
        // unlike the attributes above.
        request.getArguments().addParameter(new Parameter(CLIENT_ID, new String(clientId.getData())));
    }

    /**
     * Reads payload segments if they exist in request message.
     * 
     * @param request
     * @param dataStream
     * @throws IOException
     */
    void processPayloadSegments(Request request, ByteArrayInputStream dataStream) throws IOException {

        // If there are no more payload segments to process, then there is nothing more to accomplish
        if (dataStream.available() <= 4) {
            request.getAttributes().addParameter(new Parameter(NUMBER_OF_PAYLOAD_SEGMENTS, "0"));
            return;
        }
        Structure payloadSegmentStruct = (Structure)getDataItems().createDataItem(REQUEST_PAYLOAD_SEGMENT);

        OrdinalField ll = (OrdinalField)payloadSegmentStruct.getItem(REQUEST_LL_FIELD);
        FixedField zz = (FixedField)payloadSegmentStruct.getItem(REQUEST_ZZ_FIELD);
        VariableField data = (VariableField)payloadSegmentStruct.getItem(REQUEST_DATA_FIELD);

        int i = 0;
        // Segments are read back to back until no more than 4 bytes remain; the segment index
        // advances even for segments whose LL is 4 or less, so indexes follow position in the
        // stream.
        while (dataStream.available() > 4) {
            payloadSegmentStruct.read(dataStream);
            short payloadLL = ll.getShort();
            byte[] payloadZZ = zz.getData();
            byte[] payloadData = data.getData();
            // Payload data is converted to ASCII in place so that later reads of the structure see
            // the converted text.
            if (isEbcdic()) {
                payloadData = IMSConnectDataUtils.convertStrToASCII(payloadData);
                data.setData(payloadData);
            }

            // An LL of 4 or less means the segment carries no data, so nothing is recorded for it.
            if (payloadLL > 4) {
                request.getAttributes().addParameter(new Parameter(PAYLOAD_SEGMENT_PREFIX + i + LL_SUFFIX,
                        String.valueOf(payloadLL)));
                request.getAttributes().addParameter(
                        new Parameter(PAYLOAD_SEGMENT_PREFIX + i + ZZ_SUFFIX + ENC_SUFFIX, new String(Base64
                                .encodeBase64(payloadZZ))));
                request.getAttributes().addParameter(
                        new Parameter(PAYLOAD_SEGMENT_PREFIX + i + DATA_SUFFIX + ENC_SUFFIX, new String(Base64
                                .encodeBase64(payloadData))));

                String inMessageStructureName = request.getMetaData().get(MESSAGE_STRUCTURE);

                setRequestBody(request, payloadSegmentStruct, payloadData, inMessageStructureName);
            }
            i++;
        }
    }

    /**
     * Read the bytes in response for both default and non-default IMS formats file, detecting the presence of
     * the LLLL field
     */
    @Override
    public void
            readResponse(Response response, byte[] dataBytes) throws IOException {
        ByteArrayInputStream dataStream = new ByteArrayInputStream(dataBytes);

        // LLLL detection runs on the whole byte array before any bytes are consumed from the
        // stream.
        boolean includesLlll = isResponseIncludesLLLL(dataBytes);
        response.getMetaData().addParameter(new Parameter(RESPONSE_INCLUDES_LLLL, Boolean.toString(includesLlll)));

        // If there are no more payload segments to process, then there is nothing more to accomplish
        if (dataStream.available() <= 0) {
            response.getMetaData().addParameter(new Parameter(NUMBER_OF_PAYLOAD_SEGMENTS, "0"));
            return;
        }

        if (includesLlll) {

            // Parse the 4 byte message length
            DataItems items = new DataItems(new StringReader("ResponseMessageHeader{LLLL int;}"), new FieldParser[] {});
            Structure respStruct = (Structure)items.createDataItem(RESPONSE_MESSAGE_HEADER);
            respStruct.read(dataStream);
            OrdinalField llll = (OrdinalField)respStruct.getItem(LLLL_FIELD);

            response.getMetaData()
                    .addParameter(new Parameter(FULL_MESSAGE_LENGTH, String.valueOf(llll)));
        }

        processPayloadSegments(response, dataStream);

    }
    
   
    /**
     * Processes out response bytes. This will handle both default and non-default format files.
     * 
     * @throws IOException
     */
    @Override
    public void writeResponse(TransientResponse response) throws IOException {
        // If length exists in message, use it
        boolean requireLLLL = response.getMetaData().get(FULL_MESSAGE_LENGTH) != null ? true : false;
        
        log.info("saves message length: " + response.getMetaData().get(FULL_MESSAGE_LENGTH));

        // We are assuming the attributes that are saved as part of the request are present as other attributes
        // But these are still in bytes and ready to be written directly to out response stream

        int messageLength = 0;
        String numSegs = response.getMetaData().get(NUMBER_OF_PAYLOAD_SEGMENTS);
        // NUMBER_OF_PAYLOAD_SEGMENTS must be present and numeric in the metadata, or parseInt
        // throws; a value of 0 writes no segments.
        int numberOfSegments = Integer.parseInt(numSegs);

        // STEP 1: Loop through the segments that need serialized up
        ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
        for (int i = 0; i < numberOfSegments; i++) {
            // Segment 0 is rebuilt from the (possibly edited) response body; later segments are
            // rebuilt from the per-segment metadata saved by readResponse.
            if (i == 0) {
                messageLength = processResponseBody(response, responseBuffer, messageLength, requireLLLL);
            } else {
                messageLength = processOtherResponseSegments(response, responseBuffer, messageLength, i);
            }
        }

        ByteArrayOutputStream newStream = new ByteArrayOutputStream();
        if (requireLLLL) {
            // LLLL counts its own 4 bytes plus all segment bytes; for example segments totalling
            // 96 bytes give an LLLL of 100.
            int _llll = messageLength + 4;
            newStream.write(ByteBuffer.allocate(4).putInt(_llll).array());
        }
        
        // The LL and ZZ of the first segment are kept in the response body when so configured or
        // when the response holds no XML
        if(includeLLZZResponse || !isXMLPresent(response)) {
        	newStream.write(responseBuffer.toByteArray());	
        } else {
        	//Strip the first 4 bytes which have LL and ZZ
        	newStream.write(responseBuffer.toByteArray(), 4, (messageLength - 4));
        }
        
        // STEP 2: Write the requisite number of bytes to out stream
        response.setBody(newStream.toByteArray());
        response.setBinary(true);

        log.info("*****Played back response******");

        IMSConnectDataUtils.logRawData(response.getBodyAsByteArray());
    }

    boolean isResponseIncludesLLLL(byte[] dataBytes) {
    	 // The property is checked first and wins when true; a false or unparsable value falls
    	 // through to inference from the bytes rather than forcing false.
    	 String responseHasLlll = Environment.getProperty(IMS_RESPONSE_HAS_LLLL_PROP);
        if (StrUtil.safeBooleanValue(responseHasLlll, false)) {
            log.info(IMS_RESPONSE_HAS_LLLL_PROP + " = " + responseHasLlll + ", from custom system property");
            return true;
        }

        if (inferedLlllPresentFromResponseBytes(dataBytes)) {
            log
                    .info("We inferred that LLLL was present in response bytes, because the numeric difference between first four bytes and the next two bytes is either 4 or 16 (including *CSMOKY* segment).");
            return true;
        }

        return false;
    }

    /**
     * As a fallback measure, try to infer that LLLL field is present or not from response. Return true, if the numeric
     * difference between first four bytes and the next two bytes is either 4 or 16.
     * 
     * @param dataBytes
     * @return whether the LLLL field is assumed to be present
     */
    boolean inferedLlllPresentFromResponseBytes(byte[] dataBytes) {
        // A response shorter than 6 bytes cannot hold both a 4-byte LLLL and a 2-byte LL, so
        // presence is never inferred for it.
        if (dataBytes.length >= 6) {
            byte[] llllBytes = new byte[4];
            byte[] llBytes = new byte[2];

            System.arraycopy(dataBytes, 0, llllBytes, 0, 4);
            System.arraycopy(dataBytes, 4, llBytes, 0, 2);

            int llll = IMSConnectDataUtils.byteArrayToInt(llllBytes);
            int ll = IMSConnectDataUtils.byteArrayToShort(llBytes);
            // A difference of 4 means LLLL counts itself plus the first segment; for example LLLL
            // 104 and LL 100 gives 4. A difference of 16 is accepted too, so one extra 12-byte
            // segment ahead of the first LL still counts as a match.
            if (((llll - ll) == 16) || ((llll - ll) == 4)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads payload segments if they exist in response message. This is used for reading both out and ack segments if
     * they can stay in data request.
     * 
     * @param response
     * @param dataStream
     * @throws IOException
     */
    void processPayloadSegments(Response response, ByteArrayInputStream dataStream) throws IOException {

        Structure ouputMsgStruct = (Structure)getDataItems().createDataItem(RESPONSE_PAYLOAD_SEGMENT);

        OrdinalField ll = (OrdinalField)ouputMsgStruct.getItem(RESPONSE_LL_FIELD);
        FixedField zz = (FixedField)ouputMsgStruct.getItem(RESPONSE_ZZ_FIELD);
        VariableField data = (VariableField)ouputMsgStruct.getItem(RESPONSE_DATA_FIELD);

        int i = 0;
        boolean bodySet = false;
        // Unlike the request loop, this reads until the stream is empty, so a response with LLLL
        // already stripped is parsed from its first LL.
        while (dataStream.available() > 0) {
            ouputMsgStruct.read(dataStream);
            short payloadLL = ll.getShort();
            byte[] payloadZZ = zz.getData();
            byte[] payloadData = data.getData();

            if (isEbcdic()) {
                payloadData = IMSConnectDataUtils.convertStrToASCII(payloadData);
                data.setData(payloadData);
                response.getMetaData().addParameter(new Parameter(EBCDIC, "true"));
            }

            // Only segments with data are counted, so i becomes the number of non-empty segments,
            // and the indexes in the metadata names skip empty segments.
            if (payloadLL > 4) {
                response.getMetaData().addParameter(new Parameter(PAYLOAD_SEGMENT_PREFIX + i + LL_SUFFIX,
                        String.valueOf(payloadLL)));
                response.getMetaData().addParameter(
                        new Parameter(PAYLOAD_SEGMENT_PREFIX + i + ZZ_SUFFIX + ENC_SUFFIX, new String(Base64
                                .encodeBase64(payloadZZ))));

                // Only the first non-empty segment becomes the body; every later one is kept
                // Base64-encoded in metadata so writeResponse can rebuild it.
                if (bodySet) {
                    response.getMetaData().addParameter(
                            new Parameter(PAYLOAD_SEGMENT_PREFIX + i + DATA_SUFFIX + ENC_SUFFIX, new String(Base64
                                    .encodeBase64(payloadData))));
                } else {

                    // The first segment becomes the body, as XML text if it holds XML

                    boolean isXml = processXmlPayload(payloadData, response);

                    if (!isXml) {
                        // When LL and ZZ are kept, the body holds the whole re-serialized segment,
                        // which matches the 4-byte strip in writeResponse.
                        if(includeLLZZResponse) {
			            	response.setBody(getDataItems().toByteArray(ouputMsgStruct));
			            } else {
			            	response.setBody(payloadData);
			            }
                        
    					response.setBinary(true);
                    }
                }
                i++;
                bodySet = true;
            }
        }

        response.getMetaData().addParameter(new Parameter(NUMBER_OF_PAYLOAD_SEGMENTS, String.valueOf(i)));
    }

    private boolean processXmlPayload(byte[] payloadData, Response response) {

        // Process XML starting from XML_IDENTIFIER till the last >
        // Any bytes preceding XML_IDENTIFIER are random bytes

        String bodyTxt = new String(payloadData);
        // The payload is decoded with the platform default charset, after any EBCDIC-to-ASCII
        // conversion.
        if (bodyTxt.contains(XML_IDENTIFIER)) {
            // set the response to be string
            response.setBinary(false);
            response.getMetaData().addParameter(new Parameter(XML_PRESENT, "true"));

            int beginIndex = bodyTxt.indexOf(XML_IDENTIFIER);
            int lastIdx = bodyTxt.lastIndexOf(">");

            // The body keeps text from the first XML declaration through the last '>'; anything
            // after that last '>' is dropped.
            if (beginIndex >= 0 && lastIdx > beginIndex) {
                // Text ahead of the declaration is stored as RANDOM_BYTES so addXMLSegment can put
                // it back in front of the XML on playback.
                String randomBytes = bodyTxt.substring(0, beginIndex);
                bodyTxt = bodyTxt.substring(beginIndex, lastIdx + 1);

                response.setBinary(false);
                response.setBody(bodyTxt);
                log.debug("processed XML DATA");

                // Any random bytes that are part of the payload should stay as separate metadata

                if (beginIndex > 0) {
                    response.getMetaData().addParameter(new Parameter(RANDOM_BYTES, randomBytes));
                }
                return true;
            }
        }

        return false;
    }

    /**
     * The first segment's body is expected to start with its 4 LL/ZZ bytes; in EBCDIC mode those 4
     * bytes are copied as is and only the data after them is converted, so a body shorter than 4
     * bytes fails here.
     */
    private int processResponseBody(TransientResponse response, ByteArrayOutputStream responseBuffer, int messageLength, boolean includesLlll) throws IOException {
        if (includesLlll) {

            // Account for XML present here
            if (isXMLPresent(response)) {
                // XML bodies are re-framed with a freshly computed LL because the text may have
                // changed after state properties are parsed in.
                int ll = addXMLSegment(getTestExec(), response, responseBuffer, 0);

                messageLength = messageLength + ll;
            } else {
                byte[] responseDataBytes = response.getBodyAsByteArray();
                if (isEbcdic()) {
                    byte[] llzz = new byte[4];
                    System.arraycopy(responseDataBytes, 0, llzz, 0, 4);
                    responseBuffer.write(llzz);

                    byte[] dataBytes = new byte[responseDataBytes.length - 4];
                    System.arraycopy(responseDataBytes, 4, dataBytes, 0, dataBytes.length);
                    dataBytes = IMSConnectDataUtils.convertStrToEBCDIC(dataBytes);

                    responseBuffer.write(dataBytes);
                } else {
                    responseBuffer.write(responseDataBytes);
                }
                // The length added is that of the unconverted body; it matches the bytes written
                // only when EBCDIC conversion keeps the byte count.
                messageLength = messageLength + response.getBodyAsByteArray().length;
            }
        } else {

            // Always include llzz for first segment
            byte[] responseDataBytes = response.getBodyAsByteArray();
            if (isEbcdic()) {
                byte[] llzz = new byte[4];
                System.arraycopy(responseDataBytes, 0, llzz, 0, 4);
                responseBuffer.write(llzz);

                byte[] dataBytes = new byte[responseDataBytes.length - 4];
                System.arraycopy(responseDataBytes, 4, dataBytes, 0, dataBytes.length);
                dataBytes = IMSConnectDataUtils.convertStrToEBCDIC(dataBytes);

                responseBuffer.write(dataBytes);
            } else {
                responseBuffer.write(responseDataBytes);
            }
            messageLength = messageLength + response.getBodyAsByteArray().length;
        }
        return messageLength;
    }

    private int processOtherResponseSegments(TransientResponse response, ByteArrayOutputStream responseBuffer, int messageLength, int i) throws IOException {
            String ll = response.getMetaData().get(PAYLOAD_SEGMENT_PREFIX + i + LL_SUFFIX);
            int _ll = Integer.parseInt(ll);
            // The saved LL is written back as is, so it must agree with the decoded ZZ and data
            // lengths for the framing to stay consistent.
            responseBuffer.write(ByteBuffer.allocate(2).putShort((short)_ll).array());

            String zz_enc = response.getMetaData().get(PAYLOAD_SEGMENT_PREFIX + i + ZZ_SUFFIX + ENC_SUFFIX);
            responseBuffer.write(Base64.decodeBase64(zz_enc));

            String data_enc = response.getMetaData().get(PAYLOAD_SEGMENT_PREFIX + i + DATA_SUFFIX + ENC_SUFFIX);
            byte[] data = Base64.decodeBase64(data_enc);
            if (isEbcdic()) {
                data = IMSConnectDataUtils.convertStrToEBCDIC(data);
            }
            responseBuffer.write(data);
            // messageLength grows by the saved LL, not by the count of bytes actually written to
            // the buffer.
            messageLength = messageLength + _ll;
            return messageLength;
    }

    /**
     * This adds the XML as a segment
     * 
     * @param testExec
     * @param response
     * @param responseBuffer
     * @param i
     * @return the LL of the written segment
     * @throws IOException
     */
    private int addXMLSegment(TestExec testExec, TransientResponse response, ByteArrayOutputStream responseBuffer, int i) throws IOException {
        String responseText = response.getBodyAsString();
        responseText = testExec.parseInState(responseText);
        String random = response.getMetaData().get(RANDOM_BYTES);
        int ll;
        if (random != null) {
            // LL counts the 2 LL bytes, 2 ZZ bytes, any leading random text and the XML text; for
            // example 10 random characters and 200 XML characters give 214. Character counts equal
            // byte counts only for single-byte text.
            ll = 4 + random.length() + responseText.length();
        } else {
            ll = 4 + responseText.length();
        }

        responseBuffer.write(ByteBuffer.allocate(2).putShort((short)ll).array());
        // ZZ is looked up for segment i, which the only caller passes as 0; it must have been
        // stored by readResponse or decoding yields nothing useful.
        String zz_enc = response.getMetaData().get(PAYLOAD_SEGMENT_PREFIX + i + ZZ_SUFFIX + ENC_SUFFIX);

        responseBuffer.write(Base64.decodeBase64(zz_enc));
        if (random != null) {
            responseBuffer.write(random.getBytes());
        }

        byte[] responseDataBytes = responseText.getBytes();
        if (isEbcdic()) {
            responseDataBytes = IMSConnectDataUtils.convertStrToEBCDIC(responseDataBytes);
        }
        responseBuffer.write(responseDataBytes);
        return ll;
    }

    protected
            void
            calculateAndSetOperationName(Request request, Structure inputMessageStruct) {
        if (isRequestClientAck(request)) {
            // for a client ack request, we do not send a INP/INC segment
            // so set the operation name to CLIENT_ACK_REQUEST

            request.setOperation(CLIENT_ACK_REQUEST);

        } else {
            PicXField transCode = (PicXField)inputMessageStruct.getItem(TRANSACTION_CODE);
            request.setOperation(transCode.getString());
        }
    }

    protected
            boolean
            isRequestClientAck(Request request) {
        String fullMsgLength = request.getAttributes().get(FULL_MESSAGE_LENGTH);
        String irmHeaderLength = request.getAttributes().get(IRM_HDR_PREFIX + LL_FIELD);
        if (fullMsgLength != null && irmHeaderLength != null) {
            // A client ack carries only the IRM header, so the full length equals the IRM LL plus
            // 8; this relies on processCommonHeader having stored both attributes first.
            if (Integer.valueOf(fullMsgLength) == (Integer.valueOf(irmHeaderLength) + 8))
                return true;
        }
        return false;
    }

    abstract
            String
            getRequestStructureName(byte[] dataBytes);

    abstract
            void
            setRequestBody(Request request, Structure payloadSegmentStruct, byte[] payloadData, String messageStructureName);
}
