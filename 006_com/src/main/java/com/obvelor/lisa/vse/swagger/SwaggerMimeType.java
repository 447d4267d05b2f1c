/*
 * Lists the supported MIME types and maps strings to them case-insensitively; find throws
 * SwaggerException for anything else, including null or a type carrying parameters.
 */
package com.obvelor.lisa.vse.swagger;

public enum SwaggerMimeType {
	APPLICATION_XML("application/xml"), APPLICATION_JSON("application/json");

	// The actual mime type string:
	private String mimeType;

	SwaggerMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public static SwaggerMimeType find(String mimeType) {
		for (SwaggerMimeType anMimeType : SwaggerMimeType.values()) {
			if (anMimeType.mimeType.equalsIgnoreCase(mimeType)) {
				return anMimeType;
			}
		}
		throw new SwaggerException("No matching Enum for [" + mimeType + "]");
	}

	public String getMimeType() {
		return mimeType;
	}
}
