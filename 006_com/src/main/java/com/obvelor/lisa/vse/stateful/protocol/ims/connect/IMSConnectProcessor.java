/*
 * Adapts IMS Connect message bodies between their raw bytes and the request and response models of
 * a virtual service. Each update method first forces the copybook passthrough state value to
 * "true". The request and response readers then mark the message binary, decode the body from
 * Base64 when its bytes fit that alphabet, and hand it to a format built from the configured
 * format file and character set. Request parsing failures are only logged, while response failures
 * are rethrown as RuntimeException. The transient-response path runs the other way, writing body
 * bytes only when payload segments are recorded in metadata.
 */
package com.obvelor.lisa.vse.stateful.protocol.ims.connect;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.jdbc.driver.StrUtil;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.util.ByteUtils;
import com.obvelor.util.Parameter;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.ssl.Base64;

public class IMSConnectProcessor extends BaseIMSConnectProcessor
{
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

    private static final Log log = LogFactory.getLog(IMSConnectProcessor.class);
    
	@NonNls
	private static final String PASSTHROUGH_UNKNOWN_COPYBOOK = "true";

    /**
     * Default format file path, kept unless the String constructor or a non-empty setter value
     * replaces it; every update method passes it to the format factory.
     */
    private String imsFormatFileName = "{{LISA_HOME}}/ims.format";
    /**
     * Stays null until setImsCharacterSet is called, and is passed unchanged to the format
     * factory.
     */
    private IMSCharacterSet imsCharacterSet;
    
    public IMSConnectProcessor() {
    }

    public IMSConnectProcessor(String formatFileName) {
        this.imsFormatFileName = formatFileName;
    }

    /**
     * Sets the imsFormatFileName attribute of the IMSConnectProcessor object
     * unless the given name is empty.
     */
    public void setImsFormatFileName(String ims) {
        if (!StrUtil.isEmpty(ims)) {
            this.imsFormatFileName = ims;
        }
    }
    
    public String getImsFormatFileName() {
    	return imsFormatFileName;
    }
    
    public void setImsCharacterSet(IMSCharacterSet characterSet) {
    	imsCharacterSet = characterSet;
    }
    
    public IMSCharacterSet getImsCharacterSet() {
    	return imsCharacterSet;
    }
    
    public void updateRequest(TestExec testExec, Request request) {
        try {
        	
        	// This is the same passthrough override the response paths apply, set before the
        	// format is created and reads the state.
        	testExec.setStateValue("lisa.vse.copybook.unknown.passthrough", PASSTHROUGH_UNKNOWN_COPYBOOK);

            request.setBinary(true);
            byte[] requestBytes = request.getBodyAsByteArray();

            if (log.isDebugEnabled()) {
                log.debug("updateRequest(TestExec testExec, Request request) entry");
                log.debug("Request bytes:\n" + ByteUtils.getPrettyPrintBytesToHexString(requestBytes, "cp1252"));
                IMSConnectDataUtils.logRawData(requestBytes);
            }
            
            // If the data is Base64 encoded, decode it to binary format.
            byte[] dataBytes = requestBytes;
            // The check looks only at which bytes occur, so a plain body made solely of
            // Base64-alphabet characters is decoded too; the WasBase64Encoded parameter records in
            // the metadata that decoding took place.
            if (Base64.isArrayByteBase64(dataBytes))
            {
            	dataBytes = Base64.decodeBase64(dataBytes);
            	request.getMetaData().addParameter(new Parameter("WasBase64Encoded", "true"));
            	
                if (log.isDebugEnabled()) {
                    log.debug("Base64 decoded data bytes");                    
                    IMSConnectDataUtils.logRawData(dataBytes);
                }
            }            
            
            // A new format is built on every call, so a changed file name or character set takes
            // effect on the next message.
            IMSConnectFormat format = BaseIMSConnectFormat.createIMSConnectFormat(testExec, imsFormatFileName, imsCharacterSet);
            format.readRequest(request, dataBytes);


        } catch (Exception e) {
            // Failures are logged at warn level and swallowed, so the caller continues with the
            // request as it stands.
            log.warn("updateRequest", e);
        }
    }
    
    public void updateResponse(TestExec testExec, Response response) {
        try {
            // override the current value of the state so that any client copybook can be used. 
            testExec.setStateValue("lisa.vse.copybook.unknown.passthrough", PASSTHROUGH_UNKNOWN_COPYBOOK);
            
            response.setBinary(true);
            byte[] responseBytes = response.getBodyAsByteArray();

            if (log.isDebugEnabled()) {
                log.debug("updateResponse(TestExec testExec, Request request) entry");
                log.debug("Response bytes:\n" + ByteUtils.getPrettyPrintBytesToHexString(responseBytes, "cp1252"));
                IMSConnectDataUtils.logRawData(responseBytes);
            }
            
            // If the data is Base64 encoded, decode it to binary format.
            byte[] dataBytes = responseBytes;
            if (Base64.isArrayByteBase64(dataBytes))
            {
            	dataBytes = Base64.decodeBase64(dataBytes);
            	response.getMetaData().addParameter(new Parameter("WasBase64Encoded", "true"));
                if (log.isDebugEnabled()) {
                    log.debug("Base64 decoded data bytes");
                    IMSConnectDataUtils.logRawData(dataBytes);
                }
                
            }
            
            IMSConnectFormat format = BaseIMSConnectFormat.createIMSConnectFormat(testExec, imsFormatFileName, imsCharacterSet);
            format.readResponse(response, dataBytes);

        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.getMessage(), e);
            // Unlike updateRequest, a response that cannot be parsed is rethrown, wrapped so
            // callers need not handle checked exceptions.
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            if (log.isTraceEnabled()) {
                log.trace("updateResponse(TestExec testExec, Response response) exit");
            }
        }
    }

	public void updateResponse(TestExec testExec, TransientResponse response) {
		String numberOfSegments;
		try {
			// override the current value of the state so that any client copybook can be used
			testExec.setStateValue("lisa.vse.copybook.unknown.passthrough", PASSTHROUGH_UNKNOWN_COPYBOOK);
			
			if (log.isTraceEnabled()) {
				log.trace("updateResponse(TestExec testExec, TransientResponse response) entry");
			}
			
			// Only metadata already set on this response decides whether its body is rewritten; a
			// missing entry leaves the response untouched.
			numberOfSegments = response.getMetaData().get(
					"NumberOfPayloadSegments");
			
			//Proceed to update payload in transient response if and only if the number of
			//payload segments is present and non-zero.
			if (numberOfSegments == null) {
				return;
			}
			// A value such as "2" goes on to writeResponse, while a non-numeric value raises
			// NumberFormatException, which the IOException handler below does not catch.
			int numOfSegs = Integer.parseInt(numberOfSegments);
			if (numOfSegs == 0) {
				return;
			}
	        IMSConnectFormat format = BaseIMSConnectFormat.createIMSConnectFormat(testExec,
	                imsFormatFileName, imsCharacterSet);
			// The format builds the body bytes from the transient response itself; only its I/O
			// failures are wrapped into RuntimeException below.
			format.writeResponse(response);
			if (log.isDebugEnabled()) {
				log.debug("Transient response bytes:\n"
						+ ByteUtils.getPrettyPrintBytesToHexString(
								response.getBodyAsByteArray(), "cp1252"));
			}
		} catch (IOException e) {
			log.error(e.getMessage(),e);
            throw new RuntimeException(e.getMessage(),e);
		} finally {
			if (log.isTraceEnabled()) {
				log.trace("updateResponse(TestExec testExec, TransientResponse response) exit");
			}
		}
	}

}
