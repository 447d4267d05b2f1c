package com.obvelor.lisa.vse.stateful.protocol.ims.connect;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.vse.TCPDelim;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.TCPDelimiter;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * This implementation of TCPDelimiter uses the length prefix of IMS Connect
 * requests in order to know where the end of one request message is.
 */
@TCPDelim(moduleKey = "com.obvelor.lisa.vse.ModuleVSE", descriptionKey = "IMSConnectDelimiter.description", id = "IMSDelim", forRequests = true, forResponses = false)
public class IMSConnectDelimiter implements TCPDelimiter {

	/** Copyright statement. */
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";

	/**
	 * These instance fields are never read; the per-thread limits live in requestLimits.
	 */
	private transient int endOfRequest = -1;
	private transient int startOfNextRequest = -1;

	private class RequestLimits {
		transient int endOfRequest = -1;
		transient int startOfNextRequest = -1;
	}

	/**
	 * Gives each thread its own limits, so getEndOfRequest returns the value set by that same
	 * thread's last successful locateRequest.
	 */
	private final transient ThreadLocal<RequestLimits> requestLimits = new ThreadLocal<RequestLimits>() {
		@Override
		protected RequestLimits initialValue() {
			return new RequestLimits();
		}
	};

	/**
	 * This method is called "often" to see if there is a new request available.
	 * In this case, it takes the first 4 bytes, converts to an int, and tests
	 * that there's enough data available. If the length is out of range, the
	 * bytes are checked for known control segments instead.
	 * 
	 * @param bytes
	 *            a List<Byte> of the bytes for this request
	 * @return true if enough bytes for a request were seen
	 */
	@Override
	public synchronized boolean locateRequest(java.util.List<Byte> bytes) {
		if (bytes == null || bytes.size() < 4) {
			return false;
		}
		// The first 4 bytes read as a big-endian int give the full request length, including the 4
		// length bytes.
		Byte[] hexLenBytes = bytes.subList(0,4).toArray(new Byte[4]);
		byte[] hexBytes = new byte[hexLenBytes.length];

		for(int i=0; i<hexLenBytes.length;i++){
			hexBytes[i] = hexLenBytes[i];
		}
	    // hexBytes is now the byte array corresponding to hexBytes list.
		ByteBuffer buffer = ByteBuffer.wrap(hexBytes);
		int msgLen = buffer.getInt();

		// A value outside 0..65535 is not read as a length prefix; the data is scanned for
		// LL-prefixed control segments instead.
		if (msgLen < 0 || msgLen > 65535) {
			return checkSegments(bytes);
		} else if (msgLen > 0 && msgLen <= bytes.size()) {
				// The request always starts at index 0, and msgLen is the index just past its last
				// byte.
				requestLimits.get().startOfNextRequest = 0;
				requestLimits.get().endOfRequest = msgLen;
				return true;
			} 
		return false;
	}

	/**
	 * This method is a helper method to validate segments that are requests like
	 * *CSMOKY* which is 12 bytes long or *REQSTS* which is 20 bytes long
	 * 
	 * @param bytes
	 * @return true if request is valid, false otherwise
	 */
	private boolean checkSegments(java.util.List<Byte> bytes) {
		int CSM_LEN = 12;
		String CSM_TOKEN = "*CSMOKY*";
		int RSM_LEN = 20;
		String RSM_TOKEN = "*REQSTS*";
		int TOKEN_LEN = 8;
		int TOKEN_OFFSET = 4;
		String tokenA = null;
		String tokenE = null;
		int totBytes = 0;
		
		// Walks consecutive LL segments: each 2-byte big-endian LL counts its own two bytes, so
		// the next segment starts at oldOffset + LL.
		while (totBytes < bytes.size()) {
			int oldOffset = totBytes;

			// incomplete LL field
			if (totBytes + 2 > bytes.size()) {
				return false;
			}

			// check LL first

			Byte[] hexLenBytes = bytes.subList(totBytes, totBytes+2).toArray(new Byte[2]);
			byte[] hexBytes = new byte[hexLenBytes.length];
			for(int i=0; i<hexLenBytes.length;i++){
				hexBytes[i] = hexLenBytes[i];
			}
			
			ByteBuffer buffer = ByteBuffer.wrap(hexBytes);
			int msgLen = buffer.getShort();
			
			// A segment that runs past the received data, or has LL at or below zero, stops the
			// scan with false; a zero LL would otherwise loop forever.
			totBytes += msgLen;

			// invalid or incomplete segment
			if (msgLen <= 0 || totBytes > bytes.size()) {
				return false;
			}

			// Only segments of exactly 12 or 20 bytes can hold a control token; any other length
			// is skipped.
			if (msgLen != CSM_LEN && msgLen != RSM_LEN) {
				continue;
			}

			if (msgLen == CSM_LEN) {
				// The 8-byte token sits 4 bytes into the segment, after LL and the 2 bytes that
				// follow it.
				Byte[] tokenBytes = bytes.subList(oldOffset+TOKEN_OFFSET, oldOffset+TOKEN_OFFSET+TOKEN_LEN).toArray(new Byte[CSM_LEN]);
				byte[] tBytes = new byte[TOKEN_LEN];
				for(int i=0; i<TOKEN_LEN;i++){
					tBytes[i] = tokenBytes[i];
				}

				// The token is compared both in the platform charset and in IBM037, so an ASCII or
				// EBCDIC client is matched.
				tokenA = new String(tBytes);
				tokenE = null;
				
				try {
					tokenE = new String(tBytes,"IBM037");
				} catch (UnsupportedEncodingException e) {
				}

				if (tokenA.equalsIgnoreCase(CSM_TOKEN) || tokenE.equalsIgnoreCase(CSM_TOKEN)) {
					requestLimits.get().startOfNextRequest = 0;
					// The request ends just after the matching segment, so any segments before it
					// are part of the same request.
					requestLimits.get().endOfRequest = totBytes;
					return true;
				}
			} 
			
			if (msgLen == RSM_LEN) {
				Byte[] tokenBytes = bytes.subList(oldOffset+TOKEN_OFFSET, oldOffset+TOKEN_OFFSET+TOKEN_LEN).toArray(new Byte[RSM_LEN]);
				byte[] tBytes = new byte[TOKEN_LEN];
				for(int i=0; i<TOKEN_LEN;i++){
					tBytes[i] = tokenBytes[i];
				}
				tokenA = new String(tBytes);
				tokenE = null;
				try {
					tokenE = new String(tBytes,"IBM037");
				} catch (UnsupportedEncodingException e) {
				}
				if (tokenA.equalsIgnoreCase(RSM_TOKEN) || tokenE.equalsIgnoreCase(RSM_TOKEN)) {
					requestLimits.get().startOfNextRequest = 0;
					requestLimits.get().endOfRequest = totBytes;
					return true;
				}
				
			} 		
		}
		return false;
	}

	/**
	 * if locateRequest returned true, this method must return the index of the
	 * first byte beyond the end of the first request bytes. Bytes after that
	 * point are assumed to be subsequent request bytes
	 * 
	 * @return the index of the first byte beyond the end of the first request
	 *         bytes
	 */
	@Override
	public int getEndOfRequest() {
		// Returns -1 if this thread has never located a request.
		return requestLimits.get().endOfRequest;

	}

	/**
	 * if locateRequest returned true, this method should return the index of
	 * the first byte that is available for the next request of this connection
	 * 
	 * @return the index of the first byte that is available for the next request
	 *         of this connection
	 */
	@Override
	public int getStartOfNextRequest() {
		return requestLimits.get().startOfNextRequest;

	}

	/**
	 * Configures this using the properties string.
	 * 
	 * @param propertiesString
	 *            the properties string
	 */
	@Override
	public void configure(String propertiesString) {
	}

	/**
	 * Validates the configuration.
	 * 
	 * @return null if OK, something else if the validation fails
	 */
	@Override
	public String validate() {
		return null;
	}

}
