package com.ca.sv.transbundle.strategy.swagger;

/**
 * A Swagger request or response given as raw HTTP text.
 */
public interface SwaggerContentInfo {

    String getHttpPayload();
}
