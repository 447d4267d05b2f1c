package com.ca.calabs.bilby.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class StringUtil {
	
    /**
     * Print separator for non-printable characters
     */
    private static final char START_NOPRINT = ':';
    
	/** Separator used for replacing unprintable chars for entropy measurements */
	public static final char UNPRINTABLE_CHAR = 64; // @

    /**
     * 
     * @param str survey this string
     * @return this string in hex-digit:separated format
     */
    public static String toHexString(String str) {
    	// Each char is cut to its low byte, so chars above 0xFF lose their high bits; an empty
    	// string gives "".
    	StringBuffer sb = new StringBuffer();
    	boolean first = true;
    	for (char c : str.toCharArray()) {
			if (!first) {
				sb.append(START_NOPRINT);
			}
			else {
				first = false;
			}
    		sb.append(String.format("%02X", (byte)c));
    	}
    	return sb.toString();
    }

    /**
     * Printable ASCII only: space through DEL, and DEL itself (0x7F) passes as well.
     */
    public static final boolean isAscii(char c) {
		return (c >= 0x20) && (c < 0x80); 
    }
    
    public static String toPrintableString(String str) {
    	StringBuffer sb = new StringBuffer();
    	char[] cs = str.toCharArray();
    	boolean lasthex = false;
    	for (int i=0; i<cs.length; i++) {
    		// The separator itself is hex-coded too, so ':' in the output always marks a hex run.
    		if (isAscii(cs[i]) && cs[i] != START_NOPRINT) {
    			sb.append(cs[i]);
    			lasthex = false;
    		}
    		else {
    			if (!lasthex)
    				sb.append(START_NOPRINT);
    			sb.append(String.format("%02X", (byte)cs[i]));
    			sb.append(START_NOPRINT);
    			lasthex = true;
    		}
    	}
    	return sb.toString();
    }

    /**
     * Produces a string of the ASCII characters.
     * 
     * @param str convert this string
     * @return the string with all non-ASCII characters replaced.
     */
    public static String toPrintableString2(String str) {

    	if (str == null)
    		return "(null)";
    	
    	StringBuffer sb = new StringBuffer();
    	char[] cs = str.toCharArray();
    	for (int i=0; i<cs.length; i++) {
    		if (isAscii(cs[i])) {
    			sb.append(cs[i]);
    		}
    		else {
    			// This one code point becomes '?', every other non-ASCII char becomes
    			// UNPRINTABLE_CHAR.
    			if (cs[i] == 0xeeef) {
    				sb.append("?");
    			}
    			else {
    				sb.append(UNPRINTABLE_CHAR);
    			}
    		}
    	}
    	return sb.toString();
    }
    
    /**
     * Produces a string with the printable chars with a space in front of each.
     * Non-printable characters become hex digit pairs; all entries are
     * separated by START_NOPRINT.
     * 
     * @param str convert this string
     * @return a string of separated characters and hex digit pairs
     */
    public static String toPrintableString3(String str) {
    	StringBuffer sb = new StringBuffer();
    	char[] cs = str.toCharArray();
    	for (int i=0; i<cs.length; i++) {
    		if (i != 0)
    			sb.append(START_NOPRINT);
    		if (isAscii(cs[i])) {
    			sb.append(' ');
    			sb.append(cs[i]);
    		}
    		else
    			sb.append(String.format("%02X", (byte)cs[i]));
    	}
    	return sb.toString();
    }
    
    /**
     * Each char is cut to one byte and decoded in the given charset; a decode that yields nothing
     * counts as char 0 and is hex-coded.
     */
    public static String toPrintableString3(char[] cs, Charset charset) {
    	StringBuffer sb = new StringBuffer();
    	for (int i=0; i<cs.length; i++) {
    		byte[] bs = new byte[1];
    		bs[0] = (byte)cs[i];
    		String decs = new String(bs, charset);
    		char decc;
    		if (decs.length() > 0)
    			decc = decs.charAt(0);
    		else
    			decc = 0;
    		if (i != 0)
    			sb.append(START_NOPRINT);
    		if (isAscii(decc)) {
    			sb.append(' ');
    			sb.append(decc);
    		}
    		else
    			sb.append(String.format("%02X", (byte)cs[i]));
    	}
    	return sb.toString();
    }
    
    public static String toPrintableChar3(char c, Charset charset) {
    	StringBuffer sb = new StringBuffer();
		byte[] bs = new byte[1];
		bs[0] = (byte)c;
		String decs = new String(bs, charset);
		char decc;
		if (decs.length() > 0)
			decc = decs.charAt(0);
		else
			decc = 0;
		if (isAscii(decc))
			sb.append(decc);
		else
			sb.append(String.format("%02X", (byte)c));
    	return sb.toString();
    }

	/**
	 * Escapes non-printable characters in C style.
	 * 
	 * @param str convert this string to unicode
	 * @return the escaped string
	 */
	public static String toEscapedUnicode(String str) {
		StringBuffer sb = new StringBuffer();
		char[] cs = str.toCharArray();
		for (int i=0; i<cs.length; i++) {
			// Quote is inside the ASCII range and newline/CR are below it, so only the newline and
			// CR branches can match; quotes pass through unescaped.
			if (isAscii(cs[i])) {
				sb.append(cs[i]);
			}
			else if (cs[i] == '\"') {
				sb.append("\\\"");
			}
			else if (cs[i] == '\n') {
				sb.append("\\n");
			}
			else if (cs[i] == '\r') {
				sb.append("\\r");
			}
			else {
				// The full char value is formatted as four hex digits.
				sb.append("\\u" + String.format("%04X", (int)cs[i]));
			}
		}
		return sb.toString();
	}

	public static char[] fromHexCodes(String hex_str) {
		// An odd trailing digit is ignored; each pair must be valid hex or parseInt throws.
		int size = hex_str.length()/2;
		char[] pl_chars = new char[size];
		for (int j=0; j<size; j++) {
			String hex = hex_str.substring(j*2, (j+1)*2);
			int bytevalue = Integer.parseInt(hex, 16);
			pl_chars[j] = (char)bytevalue;
		}
		return pl_chars;
	}
	
	public static final char[] bytesToChars(byte[] bpayload) {
	    char[] cpayload = new char[bpayload.length];
	    for (int i=0; i<bpayload.length; i++) {
	    	// Bytes are sign-extended, so 0x80 to 0xFF become chars 0xFF80 to 0xFFFF; charsToBytes
	    	// truncates them back.
	    	cpayload[i] = (char) bpayload[i];
	    }
	    return cpayload;
	}
	
	public static final byte[] charsToBytes(char[] cpayload) {
	    byte[] bpayload = new byte[cpayload.length];
	    for (int i=0; i<cpayload.length; i++) {
	    	bpayload[i] = (byte) cpayload[i];
	    }
	    return bpayload;
	}
	
	public static final char[] bytesToCharset(byte[] bpayload, Charset charset) {
		ByteBuffer bb = ByteBuffer.allocate(bpayload.length);
		bb.put(bpayload);
		// decode reads from the buffer's position, so the buffer is flipped back to the start.
		bb.flip();
		CharBuffer cb = charset.decode(bb);
		return cb.array();
	}
	
	public static final String decodeAsCharset(String payload, Charset charset) {
		byte[] bs = charsToBytes(payload.toCharArray());
		return new String(bs, charset);
	}
}
