/*
 * Builds a sample raw HTTP request text for one Swagger operation, path and method in a chosen
 * MIME type. The constructor checks its arguments, picks the body source once (an example keyed by
 * the MIME string, else the body schema, and only for non-GET methods) and fills the default
 * headers. getHttpPayload then builds the request line through generateSampleUri, the headers
 * through generateRequestMetaData and the body through generateBody, in that order, because
 * generateBody may overwrite Content-Type in the header map. Sample values for path, query, header
 * and form parameters and for schema bodies all come from parsers made by the shared
 * ModelParserFactory.
 */
package com.obvelor.lisa.vse.swagger;

import com.obvelor.lisa.vse.swagger.helper.generators.ModelParser;
import com.obvelor.lisa.vse.swagger.helper.generators.ModelParserFactory;
import com.obvelor.lisa.vse.swagger.helper.generators.ModelParserFactoryImpl;

import io.swagger.models.HttpMethod;
import io.swagger.models.Model;
import io.swagger.models.Operation;
import io.swagger.models.Swagger;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.FormParameter;
import io.swagger.models.parameters.HeaderParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.parameters.PathParameter;
import io.swagger.models.parameters.QueryParameter;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SwaggerRequestImpl implements SwaggerRequest {

	private static final Logger log = LoggerFactory.getLogger(SwaggerRequestImpl.class);
	
	public final static String HTTP_VERSION = "HTTP/1.1";
	public final static String HOST_HEADER = "Host";
	public final static String USER_AGENT_HEADER = "User-Agent";
	public final static String CACHE_CONTROL_HEADER = "Cache-Control";
	public final static String CONTENT_LENGTH_HEADER = "Content-Length";
	public final static String ACCEPT_HEADER = "Accept";
	public final static String CONTENT_TYPE_HEADER = "Content-Type";
	public final static String FORM_DATA_CONTENT_TYPE_VALUE = "application/x-www-form-urlencoded";
	/**
	 * Per-instance defaults copied into every payload; Accept and Content-Type both carry the
	 * chosen MIME type, and the Host entry here is always overwritten by updateRequestHeaders.
	 */
	private Map<String, String> DEFAULT_REQUEST_HEADERS = new HashMap<String, String>();
	
	private Operation operation;
	private String pathName;
	private HttpMethod httpMethod;
	private Swagger mSwagger;
	private SwaggerMimeType mimeType;
	
	private Model schema;
	private String bodyExample;
	
	/**
	 * No code in this class changes it after it is set to true, so the optional-parameter skips in
	 * generateSampleUri and generateFormData never fire and every parameter gets a sample value.
	 */
	private boolean allIsRequired = true;
	
	private ModelParserFactory modelParserFactory;
	
	public SwaggerRequestImpl(String pathName, HttpMethod httpMethod, SwaggerMimeType mimeType, Operation operation, Swagger mSwagger) {
		super();
		
		// All five arguments are required; any null is logged and raises SwaggerException, so
		// later methods dereference these fields without checks.
		if (operation == null || pathName == null || httpMethod == null || mimeType == null || mSwagger == null) {
			String msg = "Arguments must be available. operation:[" + operation
					+ "] and/or pathName:[" + pathName + "] and/or httpMethod:["+ httpMethod
					+ "] and/or mimeType:[" + mimeType
					+ "] and/or mSwagger:[" + mSwagger
					+ "] aren't available.";
			log.error(msg);
			throw new SwaggerException(msg);
		}
		this.operation = operation;
		this.pathName = pathName;
		this.httpMethod = httpMethod;
		this.mSwagger = mSwagger;
		this.mimeType = mimeType;
		modelParserFactory = new ModelParserFactoryImpl();
		
		// initialise the content of ths request payload
		if (!(HttpMethod.GET.equals(httpMethod))) {
			BodyParameter bodyParameter = getBodyParameter(this.operation);
			if (bodyParameter != null) {
				if (bodyParameter.getExamples() != null && bodyParameter.getExamples().containsKey(this.mimeType.getMimeType())) {
					this.bodyExample = bodyParameter.getExamples().get(this.mimeType.getMimeType());
				}
				else if (bodyParameter.getSchema() != null ) {
					this.schema = bodyParameter.getSchema();	
				}
			}
		}

		DEFAULT_REQUEST_HEADERS.put(CACHE_CONTROL_HEADER, "no-cache");
		DEFAULT_REQUEST_HEADERS.put(HOST_HEADER, "localhost");
		DEFAULT_REQUEST_HEADERS.put(USER_AGENT_HEADER, "DevTest");
		DEFAULT_REQUEST_HEADERS.put(ACCEPT_HEADER, mimeType.getMimeType());
		DEFAULT_REQUEST_HEADERS.put(CONTENT_TYPE_HEADER, mimeType.getMimeType());
	}

	@Override
	public String getHttpPayload() {
		// generateBody receives the header map and may replace Content-Type, so it must run after
		// generateRequestMetaData has built that map.
		String requestLine = generateRequestLine();
		Map<String, String> headers = generateRequestMetaData();
		String body = generateBody(headers);

		StringBuilder sb = new StringBuilder();
		sb.append(requestLine);

		// Headers come out in HashMap order as name:value with no space, each after a bare \n; the
		// two \n below add the blank line before the body.
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			String name = entry.getKey();
			String value = entry.getValue();
			sb.append("\n");
			sb.append(name);
			sb.append(":");
			sb.append(value);
		}
		sb.append("\n");
		sb.append("\n");

		// A null or all-whitespace body leaves the payload ending at the blank line.
		if (body != null && ! body.trim().isEmpty()) {
			sb.append(body);	
		}
		
		return sb.toString();
	}

	@Override
	public SwaggerMimeType getMimeType() {
		return mimeType;
	}

	private String generateRequestLine() {
		final StringBuilder sb = new StringBuilder();

		sb.append(httpMethod);
		sb.append(" ");
		sb.append(generateSampleUri());
		sb.append(" ");
		sb.append(HTTP_VERSION);

		return sb.toString();
	}

	/**
	 * Fills {name} placeholders, appends a query string, then prefixes the Swagger base path.
	 * Example: path /pets/{id}, base path /v1 and parsers yielding 5 for id and 10 for limit give
	 * /v1/pets/5?limit=10.
	 */
	private String generateSampleUri() {
		String mURI = pathName.replace(": .+", "");
		{
			Map<String, PathParameter> pathParameters = getPathParameter(this.operation);
			for (Map.Entry<String, PathParameter> entry : pathParameters.entrySet()) {
				String name = entry.getKey();
				PathParameter parameter = entry.getValue();
				
				// apply path parameter if it is required or allIsRequired flag is enabled
				if (!parameter.getRequired() && !allIsRequired) {
					continue;
				}
				
				ModelParser modelParser = modelParserFactory.getParser(parameter);
				// A null sample stays null here, so its {name} placeholder is left in the URI
				// unchanged.
				String actual = Objects.toString(modelParser.generate(), null);
				if (actual != null) {
					mURI = mURI.replaceAll("\\{" + name + "\\}", actual);
				}
			}
		}
		{
			Map<String, QueryParameter> queryParameters = getQueryParameter(this.operation);
			StringBuilder queryParametersSb = new StringBuilder(); 
			for (Map.Entry<String, QueryParameter> entry : queryParameters.entrySet()) {
				String name = entry.getKey();
				QueryParameter param = entry.getValue();
				if (!param.getRequired() && !allIsRequired) {
					continue;
				}

				ModelParser modelParser = modelParserFactory.getParser(param);
				String value = Objects.toString(modelParser.generate(), null);
				// generate() returns null when it can make no sample (e.g. an array of arrays); the
				// parameter is then left out.
				if (value != null) {
					// The first kept parameter opens the query with ?, and later ones are joined
					// with &, in HashMap order.
					if (queryParametersSb.length() == 0) {
						queryParametersSb.append("?");
					}
					else {
						queryParametersSb.append("&");
					}
					queryParametersSb.append(name);
					queryParametersSb.append("=");
					queryParametersSb.append(value);
				}
			} // for
			
			if (queryParametersSb.length() != 0) {
				mURI += queryParametersSb.toString();
			}
		}
		
		if (this.mSwagger.getBasePath() != null) {
			mURI = this.mSwagger.getBasePath() + mURI;
		}

		return mURI;
	}

	private Map<String, String> generateRequestMetaData() {
		Map<String, String> metadata = new HashMap<String, String>();

		// Defaults go in first so that operation header parameters with the same name replace
		// them.
		updateRequestHeaders(metadata);
		
		Map<String, HeaderParameter> headers = getHeaders(this.operation);
		for (Map.Entry<String, HeaderParameter> entry : headers.entrySet()) {
			String name = entry.getKey();
			HeaderParameter header = entry.getValue();
			ModelParser modelParser = modelParserFactory.getParser(header);
			String value = Objects.toString(modelParser.generate(), null);
			if (value != null) {
				metadata.put(name, value);	
			}
		}
		
		return metadata;
	}
	
	/**
	 * Does nothing for a null map; Host ends up as the Swagger host, or localhost when none is
	 * set.
	 */
	private void updateRequestHeaders(Map<String, String> metadata) {
		if (metadata != null) {
			for (Map.Entry<String, String> entry : DEFAULT_REQUEST_HEADERS.entrySet()) {
				String name = entry.getKey();
				String value = entry.getValue();
				metadata.put(name, value);
			}
			String host = this.mSwagger.getHost();
			if (host == null) {
				host = "localhost"; 
			}
			metadata.put(HOST_HEADER, host);
		}
	}

	/**
	 * Priority is the stored example, then a schema sample, then form data. The form branch can
	 * also run for GET, because only the constructor's setup skips GET. Any exception, such as a
	 * null generate() result hitting toString, is logged at info level and null is returned.
	 */
	private String generateBody(Map<String, String> headers) {
		String body = null;
		
		try {
			// default body is assigned before hand
			if (this.bodyExample != null) {
				body = this.bodyExample;
			}
			else {
				// if there's no request payload then use the schema to auto generate
				if (this.schema != null) {
					ModelParser modelParser = modelParserFactory.getParser(this.schema, getMimeType().getMimeType());
					body = modelParser.generate().toString();
				}
				else {
					Map<String, FormParameter> formDataParameters = getFormDataParameter(this.operation);
					if (!formDataParameters.isEmpty()) {
						body = generateFormData(formDataParameters);
						// Form bodies advertise the URL-encoded type in the caller's map in place
						// of the chosen MIME type, even when the built string is empty.
						headers.put(CONTENT_TYPE_HEADER, FORM_DATA_CONTENT_TYPE_VALUE);
					}
				}
			}
		}
		catch (Exception ex) {
			log.info("Exception: " + ex.getMessage() + ". Generating a Request Body for:[" + this.mimeType.getMimeType() + "] Request path:["+ this.pathName + "] Http Method:[" + this.httpMethod + "]", ex);
		}

		return body;
	}

	/**
	 * Returns the first parameter located in the body, cast to BodyParameter, or null if there is
	 * none.
	 */
	private BodyParameter getBodyParameter(Operation anOperation) {
		for (Parameter parameter : anOperation.getParameters()) {
			if (parameter.getIn().equals("body")) {
				return (BodyParameter) parameter;
			}
		}
		return null;
	}

	/**
	 * This lookup and the three after it key parameters by name, so a later duplicate name
	 * replaces an earlier one; they return an empty map when nothing matches.
	 */
	private Map<String, HeaderParameter> getHeaders(Operation anOperation) {
		Map<String, HeaderParameter> parameters = new HashMap<String, HeaderParameter>();
		for (Parameter parameter : anOperation.getParameters()) {
			if (parameter.getIn().equals("header")) {
				parameters.put(parameter.getName(), (HeaderParameter) parameter);
			}
		}
		return parameters;
	}

	private Map<String, PathParameter> getPathParameter(Operation anOperation) {
		Map<String, PathParameter> parameters = new HashMap<String, PathParameter>();
		for (Parameter parameter : anOperation.getParameters()) {
			if (parameter.getIn().equals("path")) {
				parameters.put(parameter.getName(), (PathParameter) parameter);
			}
		}
		return parameters;
	}

	private Map<String, QueryParameter> getQueryParameter(Operation anOperation) {
		Map<String, QueryParameter> parameters = new HashMap<String, QueryParameter>();
		for (Parameter parameter : anOperation.getParameters()) {
			if (parameter.getIn().equals("query")) {
				parameters.put(parameter.getName(), (QueryParameter) parameter);
			}
		}
		return parameters;
	}
	
	private Map<String, FormParameter> getFormDataParameter(Operation anOperation) {
		Map<String, FormParameter> parameters = new HashMap<String, FormParameter>();
		for (Parameter parameter : anOperation.getParameters()) {
			if (parameter.getIn().equals("formData")) {
				parameters.put(parameter.getName(), (FormParameter) parameter);
			}
		}
		return parameters;
	}
	
	/**
	 * Builds name=value pairs joined by & without a leading ?; parameters with a null sample are
	 * left out, so the result can be empty.
	 */
	private String generateFormData(Map<String, FormParameter> formDataParameters) {
		StringBuilder formDataParametersSb = new StringBuilder(); 
		for (Map.Entry<String, FormParameter> entry : formDataParameters.entrySet()) {
			String name = entry.getKey();
			FormParameter param = entry.getValue();
			if (!param.getRequired() && !allIsRequired) {
				continue;
			}
				
			ModelParser modelParser = modelParserFactory.getParser(param);
			String value = Objects.toString(modelParser.generate(), null);
			if (value != null) {
				if (formDataParametersSb.length() != 0) {
					formDataParametersSb.append("&");	
				}
				formDataParametersSb.append(name);
				formDataParametersSb.append("=");
				formDataParametersSb.append(value);
			}
		} // for
		
		return formDataParametersSb.toString();
	}

}
