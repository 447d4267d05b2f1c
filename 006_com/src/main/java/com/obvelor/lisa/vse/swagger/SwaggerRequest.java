/*
 * A request variant: its HTTP payload and the MIME type it is for.
 */
package com.obvelor.lisa.vse.swagger;

public interface SwaggerRequest {

	String getHttpPayload();

	SwaggerMimeType getMimeType();
}
