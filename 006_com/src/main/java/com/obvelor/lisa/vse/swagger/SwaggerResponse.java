package com.obvelor.lisa.vse.swagger;

/**
 * Generate a Swagger Response Payload
 */
public interface SwaggerResponse {

	/**
	 * Get a Swagger Response Payload dependent on the response and mime type provided
	 * 
	 * @return Swagger Response Payload
	 */
	public String getHttpPayload();
	
	/**
	 * Get the MIME TYPE
	 * 
	 * @return the MIME TYPE
	 */
	public SwaggerMimeType getMimeType();

	/**
	 * Get the HTTP Status
	 * 
	 * @return the HTTP Status
	 */
	public int getHttpStatus();
	
}
