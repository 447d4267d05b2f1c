/*
 * Builds a sample raw HTTP response text for one Swagger response definition, status code and MIME
 * type. The constructor validates its arguments, turns any example keyed by the MIME string into
 * text and stores the response schema. getHttpPayload then joins a status line, the headers
 * (defaults, Date, Server and samples for declared response headers) and a body taken from the
 * example or generated from the schema by a ModelParser. Content-Length is added only once the
 * body is known, and each header value is passed through TestExec.parseInState as it is written.
 */
package com.obvelor.lisa.vse.swagger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.swagger.helper.generators.ModelParser;
import com.obvelor.lisa.vse.swagger.helper.generators.ModelParserFactory;
import com.obvelor.lisa.vse.swagger.helper.generators.ModelParserFactoryImpl;

import io.swagger.models.Response;
import io.swagger.models.Swagger;
import io.swagger.models.properties.Property;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.apache.commons.httpclient.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generate a Swagger Response Payload
 */
public class SwaggerResponseImpl implements SwaggerResponse {

	private static final Logger log = LoggerFactory.getLogger(SwaggerResponseImpl.class);
	
	public final static String HTTP_VERSION = "HTTP/1.1";
	public final static String HOST_HEADER = "Host";
	public final static String USER_AGENT_HEADER = "User-Agent";
	public final static String ACCESS_CONTROL_HEADER = "Access-Control-Allow-Origin";
	public final static String CACHE_CONTROL_HEADER = "Cache-Control";
	public final static String STATUS_HEADER = "Status";
	public final static String CONNECTION_HEADER = "Connection";
	public final static String DATE_HEADER = "Date";
	public final static String SERVER_HEADER = "Server";
	public final static String CONTENT_LENGTH_HEADER = "Content-Length";
	public final static String CONTENT_TYPE_HEADER = "Content-Type";
	
	/**
	 * Per-instance defaults copied into each payload; Content-Type carries the chosen MIME type,
	 * and declared response headers with the same names replace these.
	 */
	private Map<String, String> DEFAULT_RESPONSE_HEADERS = new HashMap<String, String>();
	
	private SwaggerMimeType mimeType;
	private Response response;
	private Swagger mSwagger;
	private int httpStatus;
	
	private ModelParserFactory modelParserFactory;
	private Property schema;
	private String bodyExample;
	
	/**
	 * Instantiate a Swagger Response Payload
	 * 
	 * @param response
	 * @param mimeType
	 * @param httpStatus
	 * @param mSwagger
	 */
	public SwaggerResponseImpl(Response response, SwaggerMimeType mimeType, int httpStatus, Swagger mSwagger) {
		super();
		
		// httpStatus is a primitive and is not checked, so any int is accepted.
		if (response == null || mimeType == null || mSwagger == null) {
			String msg = "Arguments must be available. response:[" + response
					+ "] and/or mimeType:[" + mimeType 
					+ "] and/or httpStatus:[" + httpStatus 
					+ "] and/or mSwagger:[" + mSwagger 
					+ "] aren't available.";
			log.error(msg);
			throw new SwaggerException(msg);
		}
		
		this.mimeType = mimeType;
		this.response = response;
		this.mSwagger = mSwagger;
		this.httpStatus = httpStatus;
		modelParserFactory = new ModelParserFactoryImpl();
		
		// initialise the content of ths response payload
		if (this.response.getExamples() != null && this.response.getExamples().containsKey(this.mimeType.getMimeType())) {
			Object example = this.response.getExamples().get(this.mimeType.getMimeType());
			this.bodyExample = parseExample(example, this.mimeType);
		}
		this.schema = this.response.getSchema();

		DEFAULT_RESPONSE_HEADERS.put(ACCESS_CONTROL_HEADER, "*");
		DEFAULT_RESPONSE_HEADERS.put(CACHE_CONTROL_HEADER, "public, max-age=36000");
		DEFAULT_RESPONSE_HEADERS.put(CONNECTION_HEADER, "keep-alive");
		DEFAULT_RESPONSE_HEADERS.put(CONTENT_TYPE_HEADER, mimeType.getMimeType());
	}

	@Override
	public String getHttpPayload() {
		String statusLine = generateStatusLine();
		Map<String, String> headers = generateResponseMetaData();
		String body = generateBody();

		// update content-length
		if (body != null) {
			// The value is String.length(), a count of chars. No header is added for a null body,
			// while an all-whitespace body still sets it even though that body is not appended
			// below.
			headers.put(CONTENT_LENGTH_HEADER, String.valueOf(body.length()));	
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append(statusLine);

		// Only header values go through parseInState; the status line and body are written as
		// produced.
		TestExec testExec = TestExec.makeSimpleTestExec();
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			String name = entry.getKey();
			String value = entry.getValue();
			String parsedInStateValue = testExec.parseInState(value);
			sb.append("\n");
			sb.append(name);
			sb.append(":");
			sb.append(parsedInStateValue);
		}
		sb.append("\n");
		sb.append("\n");

		if (body != null && ! body.trim().isEmpty()) {
			sb.append(body);	
		}

		return sb.toString();
	}

	@Override
	public SwaggerMimeType getMimeType() {
		return mimeType;
	}
	
	@Override
	public int getHttpStatus() {
		return httpStatus;
	}

	private String generateStatusLine() {
		final StringBuilder sb = new StringBuilder();

		// status line is separated into the Version, Status Code and Reason Phrase
		sb.append(HTTP_VERSION);
		sb.append(" ");
		// For example, 200 gives HTTP/1.1 200 OK.
		sb.append(httpStatus);
		sb.append(" ");
		// getStatusText returns null for an unknown code; the reason phrase is then left empty.
		String statusText = HttpStatus.getStatusText(httpStatus);
		if (statusText != null) {
			sb.append(statusText);
		}

		return sb.toString();
	}

	private Map<String, String> generateResponseMetaData() {
		Map<String, String> metadata = new HashMap<String, String>();

		// Defaults first, then samples for the declared header properties, so a declared header
		// replaces a default of the same name; headers whose sample is null are dropped.
		updateResponseHeaders(metadata);

		Map<String, Property> headers = this.response.getHeaders();
		if (headers != null) {
			for (Map.Entry<String, Property> entry : headers.entrySet()) {
				String name = entry.getKey();
				Property property = entry.getValue();
				ModelParser modelParser = modelParserFactory.getParser(property);
				String value = Objects.toString(modelParser.generate(), null);
				if (value != null) {
					metadata.put(name, value);	
				}
			}
		}

		return metadata;
	}
	
	private void updateResponseHeaders(Map<String, String> metadata) {
		if (metadata != null) {
			for (Map.Entry<String, String> entry : DEFAULT_RESPONSE_HEADERS.entrySet()) {
				String name = entry.getKey();
				String value = entry.getValue();
				metadata.put(name, value);
			}
	
			// RFC 1123 form used by HTTP dates, in English and GMT, for example
			// "Fri, 05 Jan 2024 03:04:05 GMT".
			String pattern = "EEE, dd MMM yyyy HH:mm:ss zzz";
			// A new formatter is made on each call, and Locale.US keeps day and month names in
			// English whatever the default locale.
			SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date today = new Date();
			String dateValue = formatter.format(today);
			metadata.put(DATE_HEADER, dateValue);

			String host = this.mSwagger.getHost();
			if (host == null) {
				host = "localhost"; 
			}
			metadata.put(SERVER_HEADER, host);
		}
	}

	/**
	 * An example counts only if it is not blank; otherwise the schema is used. A failure,
	 * including a null generate() result, is logged and leaves the body null, so the payload ends
	 * at the blank line with no Content-Length.
	 */
	private String generateBody() {
		String body = null;
		
		try {
			//verify first if there's an example available
			if (this.bodyExample != null && ! this.bodyExample.trim().isEmpty()) {
				body = this.bodyExample;	
			}
		
			// if there's no example payload then use the schema to auto generate
			if (body == null && this.schema != null) {
				ModelParser modelParser = modelParserFactory.getParser(this.schema, this.mimeType.getMimeType());
				body = modelParser.generate().toString();
			}
		}
		catch (Exception ex) {
			log.info("Exception: " + ex.getMessage() + ". Generating a Response Body for:[" + this.mimeType.getMimeType() + "] Response Description:["+ this.response.getDescription() + "] Http Status:["+ getHttpStatus() + "]", ex);
		}
		
		return body;
	}
	
	/**
	 * Strings are used as given, other objects are serialised with Gson only for the JSON MIME
	 * type, and anything else yields null so that generateBody falls back to the schema.
	 */
	private String parseExample(Object example, SwaggerMimeType mimeType) {
		String sample = null;
		if (example instanceof String) {
			sample = (String) example;
		}
		else if (SwaggerMimeType.APPLICATION_JSON.equals(mimeType)) {
			Gson GSON = new GsonBuilder().create();
			sample = GSON.toJson(example);
		}
		else {
			log.debug("Response example of '" + example.getClass().getName() +"' is not supported.");
		}
		
		return sample;
	}
	
}
