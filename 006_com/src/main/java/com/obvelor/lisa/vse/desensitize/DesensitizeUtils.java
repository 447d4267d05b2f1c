package com.obvelor.lisa.vse.desensitize;

import com.obvelor.lisa.desensitize.DesensitizationProvider;
import com.obvelor.lisa.desensitize.DesensitizationScope;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.util.ParameterList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesensitizeUtils {

	private static final Logger log = LoggerFactory.getLogger(DesensitizeUtils.class);
	/**
	 * Each scope only supplies a name; the provider uses it to decide which desensitizers apply to
	 * bodies, arguments, attributes or metadata.
	 */
	private static final DesensitizationScope BODY_TEXT = new DesensitizationScope() {
		@Override
		public String getName() {
			return "BODY";
		}
	};
	private static final DesensitizationScope ARGUMENTS = new DesensitizationScope() {
		@Override
		public String getName() {
			return "ARGS";
		}
	};
	private static final DesensitizationScope ATTRIBUTES = new DesensitizationScope() {
		@Override
		public String getName() {
			return "ATTRS";
		}
	};
	private static final DesensitizationScope META_DATA = new DesensitizationScope() {
		@Override
		public String getName() {
			return "MD";
		}
	};

	/**
	 * Run all desensitizers against the Transaction's request and all of its responses 
	 * to desensitize the data.
	 * @value transaction Transaction whose bodies are adjusted to desensitize data
	 * @return boolean true if any desensitization occurred; otherwise false
	 */
	public static boolean volatileSubstitution(DesensitizationProvider desensitizer, Transaction transaction) {
		if (log.isDebugEnabled()) {
			log.debug("de-identifying");
		}

		// The request is processed first and every response is still processed afterwards; the |=
		// keeps one earlier true from skipping later substitutions.
		boolean didReplace = volatileSubstitution(desensitizer, transaction.getRequest());
			
		for (Response response : transaction.getResponses()) {
			didReplace |= volatileSubstitution(desensitizer, response);
		}
		
		if (log.isDebugEnabled()) {
			log.debug(didReplace 
					? ModuleVSE.resources.get("autogen.vse.desensitize.BaseVolatileDesensitizer.str.4", new String[0]) 
					: ModuleVSE.resources.get("autogen.vse.desensitize.BaseVolatileDesensitizer.str.5", new String[0]));
		}
		
		return didReplace;
	}

	/**
	 * Run all desensitizers against the Request to desensitize its request data 
	 * (arguments, attributes, and optionally its body)
	 * @value request Request whose body is adjusted to desensitize data
	 * @return boolean true if any desensitization occurred; otherwise false
	 */
	public static boolean volatileSubstitution(DesensitizationProvider desensitizers, Request request) {
		boolean result = doSubstitution(desensitizers, request);

		// Arguments and attributes are written back only when the provider reports a change, so
		// unchanged lists are never reset on the request.
		if (desensitizers.anyApplies(ARGUMENTS)) {
			ParameterList arguments = request.getArguments();
			if (desensitizers.volatileSubstitution(arguments, ARGUMENTS)) {
				request.setArguments(arguments);
				result = true;
			}
		}

		if (desensitizers.anyApplies(ATTRIBUTES)) {
			ParameterList attributes = request.getAttributes();
			if (desensitizers.volatileSubstitution(attributes, ATTRIBUTES)) {
				request.setAttributes(attributes);
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * Run all desensitizers against the Response to desensitize its text data
	 * @value response Response whose data is adjusted to desensitize data
	 * @return boolean true if any desensitization occurred; otherwise false
	 */
	public static boolean volatileSubstitution(DesensitizationProvider desensitizers, Response response) {
		return doSubstitution(desensitizers, response);
	}

	/**
	 * Body and metadata are handled separately; either one changing makes the result true.
	 */
	private static boolean doSubstitution(DesensitizationProvider desensitizers, BodyCarrier bodyCarrier) {
		boolean result = false;

		if (desensitizers.anyApplies(BODY_TEXT)) {
			// only text bodies are desensitized
			if (bodyCarrier != null && !bodyCarrier.isBinary()) {
				String original;
				String body = bodyCarrier.getBodyAsString();
				if (body != null) {
					original = body;
					body = desensitizers.volatileSubstitution(body, BODY_TEXT);
					// The body is written back only if the substituted text differs, so an
					// unchanged body is never reassigned.
					if (!original.equals(body)) {
						bodyCarrier.setBody(body);
						result = true;
					}
				}
			}
		}

		if (desensitizers.anyApplies(META_DATA)) {
			ParameterList metaData = bodyCarrier.getMetaData();
			if (desensitizers.volatileSubstitution(metaData, META_DATA)) {
				bodyCarrier.setMetaData(metaData);
				result = true;
			}
		}

		return result;
	}
}
