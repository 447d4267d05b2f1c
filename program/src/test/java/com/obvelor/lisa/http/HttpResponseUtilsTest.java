package com.obvelor.lisa.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.Test;

class HttpResponseUtilsTest {

    private static HttpResponse response(String encoding) {
        HttpResponse r = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        r.setHeader("Content-Encoding", encoding);
        return r;
    }

    @Test
    void xGzipBodyIsDecompressed() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
            gz.write("hello".getBytes(StandardCharsets.UTF_8));
        }
        HttpResponse r = response("x-gzip");
        r.setEntity(new ByteArrayEntity(bos.toByteArray()));
        assertEquals("hello", new String(HttpResponseUtils.getCurrentPageRawContent(r), StandardCharsets.UTF_8));
    }

    @Test
    void streamedBodyWronglyLabelledGzipIsKept() throws Exception {
        HttpResponse r = response("gzip");
        r.setEntity(new InputStreamEntity(new ByteArrayInputStream("plain body".getBytes(StandardCharsets.UTF_8))));
        assertEquals("plain body", new String(HttpResponseUtils.getCurrentPageRawContent(r), StandardCharsets.UTF_8));
    }
}
