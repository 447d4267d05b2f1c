package com.obvelor.lisa.ws.rest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Splitting of REST URLs.
 */
public class RESTUtils {

    private RESTUtils() {
    }

    /**
     * The query parameters of a URL, in their order, with their text as it stands in the URL.
     */
    public static class URLParts {
        private final Map<String, String> parameters = new LinkedHashMap<String, String>();

        public Map<String, String> getParameters() {
            return parameters;
        }
    }

    /**
     * @param url a URL such as http://host/path?a=1&b=2 (a fragment is left out)
     * @return its parts
     */
    public static URLParts parseURL(String url) {
        URLParts parts = new URLParts();
        int q = url == null ? -1 : url.indexOf('?');
        if (q >= 0) {
            String query = url.substring(q + 1);
            int hash = query.indexOf('#');
            if (hash >= 0) {
                query = query.substring(0, hash);
            }
            for (String pair : query.split("&")) {
                if (pair.length() > 0) {
                    int eq = pair.indexOf('=');
                    parts.parameters.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
                }
            }
        }
        return parts;
    }
}
