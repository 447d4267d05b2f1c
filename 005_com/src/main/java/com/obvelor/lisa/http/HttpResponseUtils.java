package com.obvelor.lisa.http;

import com.ca.devtest.util.compression.GzipUtils;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.helpers.HttpWebHelper;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;

public class HttpResponseUtils {

	/**
	 * handle to the HTTP web helper module
	 */
	private static final HttpWebHelper HTTP_WEB_HELPER = ModuleUtils.getModuleHelper(HttpWebHelper.class);

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Software Ltd. All rights reserved";

	private static final Log LOGGER = LogFactory.getLog(HttpResponseUtils.class.getName());

	@Nonnull
	public static byte[] getCurrentPageRawContent(final HttpResponse response) throws IOException {
		byte[] rawData = null;

		final HttpEntity entity = response.getEntity();
		if (null != entity) {
			final String ce = getContentEncoding(response);
			rawData = retrieveRowDataFromEntity(entity, ce);
		}

		if (null == rawData) {
			rawData = new byte[0]; // return empty byte array
		}

		return rawData;
	}

	private static byte[] retrieveRowDataFromEntity(HttpEntity entity, String ce) throws IOException {
		byte[] rawData;
		try {
			if("gzip".equalsIgnoreCase(ce) || "x-gzip".equalsIgnoreCase(ce)){
				final byte[] compressed = EntityUtils.toByteArray(entity);
				try {
					rawData = GzipUtils.decompress(compressed);
				} catch (IOException e) {
					LOGGER.warn("Found Content-Encoding: gzip in response header, but an error occurred processing the response content as GZIP.  Going to try processing response content as if it were not GZIP.", e);
					rawData = compressed;
				}
			} else {
				rawData = EntityUtils.toByteArray(entity);
			}
			
		} finally {
			// Releases the entity's underlying stream
			EntityUtils.consume(entity);
		}
		return rawData;
	}

	/**
	 * Convert the raw content to a string representation.
	 * 
	 * @param response
	 *            Raw response to convert the content.
	 * @param rawData
	 *            Response raw content.
	 * @param charset
	 *            Character set that will be used to convert the raw content.
	 * @return Response content as string
	 */
	public static String convertRawContent(final HttpResponse response, byte[] rawData, String charset) {
		String content = "";
		if (null != rawData && rawData.length > 0) {
			if (null == charset || charset.length() == 0) {
				charset = HttpClientConstants.DEF_CHARSET;
			}

			// Remove the leading UTF-8 byte order mark in front of an XML declaration
			if (rawData.length > 8 && rawData[0] == 0xffffffef && rawData[1] == 0xffffffbb && rawData[2] == 0xffffffbf && rawData[3] == '<'
					&& rawData[4] == '?' && rawData[5] == 'x' && rawData[6] == 'm' && rawData[7] == 'l') {
				charset = HttpClientConstants.DEF_CHARSET;
				byte[] dest = new byte[rawData.length - 3];
				System.arraycopy(rawData, 3, dest, 0, rawData.length - 3);
				rawData = dest;
			}

			content = EncodingUtils.getString(rawData, charset);
		}

		return content;
	}

	/**
	 * Get the value from the passed response for the first header whose name
	 * matches the passed header name using a case insensitive match. If there
	 * are multiple headers with the same name, only the first header found with
	 * the passed name is returned. This means that, if the response containing
	 * multiple headers with the same name, the content of the first header found
	 * with the specified name would be returned.
	 * 
	 * @param response
	 *            The response from which to get the value of the first header
	 *            with the passed name
	 * @param header
	 *            The name (case-insensitive) of the first header to get the
	 *            value from
	 * @return The value from the first header with the specified name in the
	 *         passed response. Returns an empty string if the passed response
	 *         is null or if there is no header with the specified name (please
	 *         note an exception is not thrown in either case). Otherwise, the
	 *         value of the first header with the passed name is returned.
	 */
	public static String getResponseHeader(final HttpResponse response, final String header) {
		if (response == null) {
			return "";
		}
		final Header h = response.getFirstHeader(header);
		if (h == null) {
			return "";
		}
		return StrUtil.safeString(h.getValue());
	}

	public static ParameterList getResponseHeaders(final HttpResponse response) {
		final ParameterList pl = new ParameterList();
		if (response == null) {
			return pl;
		}

		for (final Header hdr : response.getAllHeaders()) {
			pl.addParameter(new Parameter(hdr.getName(), hdr.getValue()));
		}

		return pl;

	}

	public static String getResponseContentType(HttpResponse response) {

		return getResponseHeader(response, HttpClientConstants.CONTENT_TYPE_HEADER);

	}

	public static String getContentEncoding(HttpResponse response) {

		return getResponseHeader(response, HttpClientConstants.CONTENT_ENCODING_HEADER);

	}

	/**
	 * Will return at least two elements in String [] which are usually
	 * [content_type, charset]. It is possible that the content type and/or
	 * charset can be empty as it strongly depends on the response header
	 * and the content returned on the page.
	 * 
	 * <br/>
	 * <br/>
	 * 
	 * The content type and charset are first taken from the http response
	 * header. If the meta tags defined within the html page (using
	 * http-equiv="Content-Type" and content="text/html; charset=UTF-8")
	 * specify a charset, the last of those takes precedence over the header.
	 * 
	 * <br/>
	 * <br/>
	 * Will assume UTF-8 by default
	 * 
	 * @param response
	 * @param rawBytes
	 * @return
	 */
	public static String[] getContentTypeAndCharset(HttpResponse response, byte[] rawBytes) {
		String[] headerCharset = new String[] { "", "" };
		if (null != response) {
			final String ct = getResponseContentType(response);
			if (null != ct && ct.length() > 0) {
				headerCharset = parseOutContentTypeAndCharset(ct);
			}
		}
		return getContentTypeAndCharsetFromContent(rawBytes, headerCharset);
	}

	public static String[] getContentTypeAndCharsetFromContent(byte[] rawBytes, String[] headerCharset) {
		String[] contentCharset = new String[] { "", "" };
		if (null != rawBytes) {
			// Use the charset from header if not empty
			String charset = (null != headerCharset && headerCharset.length >= 2 && !headerCharset[1].equals("")) ? headerCharset[1]
					: HttpClientConstants.DEF_CHARSET;

			String defaultContent = null;
			try {
				defaultContent = new String(rawBytes, charset);
			} catch (UnsupportedEncodingException e) { // wrong charset
														// get platform
														// default
				LOGGER.info("getContentTypeAndCharsetFromContent() - Could not get content using charset " + charset
						+ " !  Using platform default charset of " + Charset.defaultCharset().displayName());
				defaultContent = new String(rawBytes);

			}
			if (null != defaultContent && defaultContent.length() > 0) {
				Map<String, List<String>> metaTags = HTTP_WEB_HELPER.parseMetaTags(defaultContent);
				String[] metaContentType = getMetaTagValue(metaTags, "content-type");
				// Use the last content type
				int i = metaContentType.length;
				if (i > 0 && !StrUtil.isEmpty(metaContentType[i - 1])) {
					contentCharset = parseOutContentTypeAndCharset(metaContentType[i - 1]);
				}

				if (null != contentCharset && contentCharset.length == 2 && !contentCharset[1].equals("")) {
					return contentCharset;
				}
				return headerCharset;
			}
			return headerCharset;
		}
		return headerCharset;
	}

	/**
	 * Get the values for a specified meta tag (if any).
	 * 
	 * @param metaTags
	 * @param key
	 * @return
	 */
	private static String[] getMetaTagValue(Map<String, List<String>> metaTags, String key) {
		List<String> list = metaTags.get(StrUtil.safeString(key).toLowerCase());
		String[] found = new String[0];
		if (null != list && !list.isEmpty())
			found = list.toArray(found);
		return found;
	}

	/**
	 * Parses out content type and charset. Will assume UTF-8 by default.
	 * 
	 * @param fullPostContentType
	 * @return
	 */
	public static String[] parseOutContentTypeAndCharset(String fullPostContentType) {
		return parseOutContentTypeAndCharset(fullPostContentType, HttpClientConstants.DEF_CHARSET);
	}

	/**
	 * Parses out a content type and charset from a full post content type value, passing a default charset if one is not provided.
	 * May return empty strings, but never null. 
	 * 
	 * @param fullPostContentType Full post Content-Type value.
	 * @param defaultCharset Default charset value in case post Content-Type does not provide one.
	 * @return String array of content type and charset.  Both may have the empty string, but never null.
	 */
	public static String[] parseOutContentTypeAndCharset(String fullPostContentType, String defaultCharset) {
		if (StrUtil.isEmpty(fullPostContentType)) {
			return new String[] { "", "" };
		}
		String contentTypeValue = StrUtil.safeString(fullPostContentType);

		StringTokenizer st = new StringTokenizer(contentTypeValue, ";", false);
		String cType = StrUtil.trimBoth(st.nextToken());
		String cSet = null;
		while (st.hasMoreTokens()) {
			String token = StrUtil.trimBoth(st.nextToken());
			if (StrUtil.startsWithIgnoreCase(token, HttpClientConstants.CONTENT_TYPE_CHARSET)) {
				int idx = token.indexOf('=');
				if (idx > 0) {
					cSet = StrUtil.trimBoth(token.substring(idx + 1));

					// remove the leading and trailing quotes, single or double
					if (cSet.startsWith("'") || cSet.startsWith("\"")) {
						cSet = cSet.substring(1);
					}

					if (cSet.endsWith("'") || cSet.endsWith("\"")) {
						cSet = cSet.substring(0, cSet.length() - 1);
					}
				}
			}
		}

		if (null == cSet || cSet.length() == 0) {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Got Content-Type but no charset, assuming " + defaultCharset);
			cSet = defaultCharset;
		}

		return new String[] { cType, cSet };
	}

}
