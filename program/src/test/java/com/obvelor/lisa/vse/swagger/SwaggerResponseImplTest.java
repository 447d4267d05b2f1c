package com.obvelor.lisa.vse.swagger;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import io.swagger.models.Response;
import io.swagger.models.Swagger;
import io.swagger.models.properties.UUIDProperty;

import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

/**
 * The generated Date header is an HTTP date.
 */
public class SwaggerResponseImplTest {

    @Test
    public void dateHeaderIsRfc1123() {
        String payload = new SwaggerResponseImpl(new Response(), SwaggerMimeType.APPLICATION_JSON, 200, new Swagger()).getHttpPayload();
        String date = payload.split("\n" + SwaggerResponseImpl.DATE_HEADER + ":")[1].split("\n")[0];

        assertDoesNotThrow(() -> DateTimeFormatter.RFC_1123_DATE_TIME.parse(date), date);
    }

    @Test
    public void headerWithoutPrimitiveSampleDoesNotThrow() {
        Response response = new Response().header("X-Id", new UUIDProperty());

        assertDoesNotThrow(() -> new SwaggerResponseImpl(response, SwaggerMimeType.APPLICATION_JSON, 200, new Swagger()).getHttpPayload());
    }
}
