/*
 * Adapts a SwaggerResponse to the SwaggerContentInfo interface by passing getHttpPayload through
 * to the response given to the constructor.
 */
package com.ca.sv.transbundle.strategy.swagger;

import com.obvelor.lisa.vse.swagger.SwaggerResponse;

/**
 * SwaggerResponseContentInfo wraps a SwaggerResponse
 */
public class SwaggerResponseContentInfo implements SwaggerContentInfo {

    private SwaggerResponse swaggerResponse;

    public SwaggerResponseContentInfo(SwaggerResponse swaggerResponse) {
        this.swaggerResponse = swaggerResponse;
    }

    @Override
    public String getHttpPayload() {
        return swaggerResponse.getHttpPayload();
    }

}
