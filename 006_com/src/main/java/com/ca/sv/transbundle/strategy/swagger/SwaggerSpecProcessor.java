package com.ca.sv.transbundle.strategy.swagger;

import com.ca.sv.transbundle.strategy.SpecInfo;
import com.ca.sv.transbundle.strategy.SpecProcessor;
import com.ca.sv.transbundle.strategy.SpecStrategyException;
import com.ca.sv.transbundle.strategy.SpecTransContent;
import com.ca.sv.transbundle.strategy.SpecTransContents;
import com.ca.sv.transbundle.strategy.wsdl.WsdlSpecProcessor;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.swagger.SwaggerMethod;
import com.obvelor.lisa.vse.swagger.SwaggerRequest;
import com.obvelor.lisa.vse.swagger.SwaggerResponse;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the sample raw HTTP requests and responses of a Swagger operation into transaction
 * contents: the first line goes into the HTTP meta data (method, URI and version of a request; code
 * and text of a response), the header lines into meta data entries, and the rest into the body.
 */
public class SwaggerSpecProcessor implements SpecProcessor {

	@NonNls
	static final String URI_HEADER = "HTTP-URI";
	@NonNls
	static final String METHOD_HEADER = "HTTP-Method";
	@NonNls
	static final String VERSION_HEADER = "HTTP-Version";

	private final URL url;

	public SwaggerSpecProcessor(URL url) {
		this.url = url;
	}

	@Override
	public URL getSpecReference() {
		return url;
	}

	@Override
	public SpecTransContent getRequestContent(SpecInfo specInfo) {
		SwaggerMethod method = ((SwaggerSpecInfo) specInfo).getSwaggerMethod();
		List<SwaggerRequest> requests = method.getRequests();
		if (requests == null || requests.isEmpty()) {
			throw new SpecStrategyException("No request found for operation: " + method.getDisplayName());
		}
		return parse(requests.get(0).getHttpPayload(), true);
	}

	@Override
	public SpecTransContents getResponseContents(SpecInfo specInfo) {
		List<SpecTransContent> contents = new ArrayList<>();
		for (SwaggerResponse response : ((SwaggerSpecInfo) specInfo).getSwaggerMethod().getResponses()) {
			contents.add(parse(response.getHttpPayload(), false));
		}
		return () -> contents;
	}

	private static SpecTransContent parse(String payload, boolean isRequest) {
		Map<String, String> metaData = new LinkedHashMap<>();
		String text = payload.replace("\r\n", "\n");
		int end = text.indexOf("\n\n");
		String head = end < 0 ? text : text.substring(0, end);
		String body = end < 0 ? "" : text.substring(end + 2);
		String[] lines = head.split("\n");
		String[] first = lines[0].trim().split(" ", 3);
		if (isRequest) {
			metaData.put(METHOD_HEADER, first[0]);
			metaData.put(URI_HEADER, first.length > 1 ? first[1] : "/");
			metaData.put(VERSION_HEADER, first.length > 2 ? first[2] : "HTTP/1.1");
		} else {
			metaData.put(WsdlSpecProcessor.RESPONSE_CODE_HEADER, first.length > 1 ? first[1] : "200");
			metaData.put(WsdlSpecProcessor.RESPONSE_TEXT_HEADER, first.length > 2 ? first[2] : "");
		}
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0) {
				metaData.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
			}
		}
		return new SpecTransContent() {
			public String getBody() { return body; }
			public Map<String, String> getMetaData() { return metaData; }
			public Map<String, String> getArguments() { return null; }
			public Map<String, String> getAttributes() { return null; }
		};
	}
}
