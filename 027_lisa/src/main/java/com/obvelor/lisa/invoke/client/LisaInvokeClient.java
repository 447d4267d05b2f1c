package com.obvelor.lisa.invoke.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Client of the server's invoke REST API (v2), with basic authentication when a user is given.
 */
public class LisaInvokeClient {

    public static final String API_PATH = "/lisa-virtualize-invoke/api/v2";

    private final String protocol;
    private final String username;
    private final String password;
    private final String hostname;
    private final int port;

    public LisaInvokeClient(String protocol, String username, String password, String hostname, int port) {
        this.protocol = protocol;
        this.username = username;
        this.password = password;
        this.hostname = hostname;
        this.port = port;
    }

    public String getBaseURL() {
        return protocol + "://" + hostname + ":" + port + API_PATH;
    }

    /**
     * Posts the body to the resource path under the API and returns the response body.
     */
    public byte[] post(String path, byte[] body, String contentType) throws LisaInvokeException {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(getBaseURL() + path).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", contentType);
            con.setRequestProperty("Accept", "application/xml");
            if (username != null) {
                String auth = username + ":" + (password == null ? "" : password);
                con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
            }
            try (OutputStream out = con.getOutputStream()) {
                out.write(body);
            }
            int code = con.getResponseCode();
            InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
            ByteArrayOutputStream res = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream i = in) {
                    i.transferTo(res);
                }
            }
            if (code >= 400) {
                throw new LisaInvokeException("HTTP " + code + " " + con.getResponseMessage() + ": " + res.toString(StandardCharsets.UTF_8.name()));
            }
            return res.toByteArray();
        } catch (IOException e) {
            throw new LisaInvokeException(e.toString(), e);
        }
    }
}
