/*
 * Holds the string constants this HTTP code uses for header names, content types, encodings, the
 * request line and the default user agent, plus two checks on a Content-Encoding style header
 * value. Both checks trim and lowercase the value, turning null into an empty string, and then
 * look for a known token anywhere inside it by substring search, so a list such as "gzip, deflate"
 * makes both of them return true.
 */
package com.obvelor.lisa.http;

import com.obvelor.lisa.annotations.NonNls;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class HttpClientConstants {
	
	@NonNls
	public static final String DEF_CHARSET = "UTF-8";
	@NonNls
	public static final String URLENCODED = "urlencoded";
	@NonNls
	public static final String HTTP_1_1 = "HTTP/1.1";
	@NonNls
	public static final String HTTP_GET_REQUEST = "GET {0} HTTP/1.1";
	@NonNls
	public static final String TRANSFER_ENCODING_HEADER = "Transfer-Encoding";
	@NonNls
	public static final String TRANSFER_ENCODING_CHUNKED = "chunked";
	@NonNls
	public static final String LOCATION_HEADER ="Location";
	@NonNls
	public static final String REFRESH_META_TAG = "refresh";
	@NonNls
	public static final String CONTENT_TYPE_HEADER = "Content-Type";
	@NonNls
	public static final String CONTENT_ENCODING_HEADER = "Content-Encoding";
	@NonNls
	public static final String CONTENT_TYPE_FORM_URLENCODED = "application/x-www-form-urlencoded";
	@NonNls
	public static final String CONTENT_TYPE_FORM_MULTIPART = "multipart/form-data";
	@NonNls
	public static final String CONTENT_TYPE_CHARSET = "charset";
	@NonNls
	public static final String KEEP_ALIVE_HEADER = "Keep-Alive";
	@NonNls
	public static final String CONNECTION_HEADER = "Connection";
	@NonNls
	public static final String CONTENT_LENGTH_HEADER = "Content-Length";
	@NonNls
	public static final String AUTHORIZATION_HEADER = "Authorization";
	@NonNls
	public static final String DEF_USER_AGENT = "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; WOW64; Trident/5.0)";
	@NonNls
	public static final String VS_WASGZIP_RESPONSE_HEADER = "WasGzip";
	//Gzip encoding industry standard values
	public static final String GZIP_ENCODING = "gzip";
	@NonNls
	public static final String XGZIP_ENCODING = "x-gzip";
	//Deflate encoding industry standard value
	@NonNls
	public static final String DEFLATE_ENCODING = "deflate";
	
	/**
	 * Tokens that count as gzip for hasGzip, filled once by the static block below before any call
	 * can read it.
	 */
	private static final List<String> GZIP_VALUES = new ArrayList<String>(2);
	static {
		 GZIP_VALUES.add(GZIP_ENCODING);
		 GZIP_VALUES.add(XGZIP_ENCODING);
	}
	
	/**
	 * Returns true as soon as any gzip token occurs as a substring; for example "X-GZIP" becomes
	 * "x-gzip", which contains "gzip" on the first pass of the loop. A null or blank value becomes
	 * "" and matches nothing, so it returns false.
	 */
	public static boolean hasGzip(final String headerValue) {
		final String encodingValue = StringUtils.trimToEmpty(headerValue).toLowerCase();
		for (final String gzipEncodingValue : GZIP_VALUES) {
			if (encodingValue.indexOf(gzipEncodingValue) >= 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same substring test as hasGzip with the single token "deflate"; null or blank input gives
	 * false.
	 */
	public static boolean hasDeflate(final String headerValue) {
		final String encodingValue = StringUtils.trimToEmpty(headerValue).toLowerCase();
		return (encodingValue.indexOf(HttpClientConstants.DEFLATE_ENCODING) >= 0);
	}

}
