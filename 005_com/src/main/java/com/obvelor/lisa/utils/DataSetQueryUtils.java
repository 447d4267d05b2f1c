package com.obvelor.lisa.utils;

import com.obvelor.util.StrUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Reads data set queries of the form "a=1&b=2", whose names and values are URL encoded.
 */
public class DataSetQueryUtils {

    /** One name=value pair of a query. */
    public static class QueryParam {
        private String name;
        private String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * @return the name=value pairs of the query; none for an empty query
     */
    public static String[] getQueryParamStrings(String query) {
        if (StrUtil.isEmpty(query))
            return new String[0];
        return query.split("&");
    }

    /**
     * @return the decoded name and value of the pair; a pair without "=" has an empty value
     */
    public static QueryParam parseQueryParam(String nameValuePair) throws UnsupportedEncodingException {
        int i = nameValuePair.indexOf('=');
        QueryParam param = new QueryParam();
        param.name = URLDecoder.decode((i < 0 ? nameValuePair : nameValuePair.substring(0, i)).trim(), "UTF-8");
        param.value = i < 0 ? "" : URLDecoder.decode(nameValuePair.substring(i + 1).trim(), "UTF-8");
        return param;
    }
}
