package com.obvelor.lisa.vse.http;

/**
 * HTTP's CONNECT method has the unique structure in that it has no protocol (eg http) but has a port number.
 * <p>
 * Usually the decision whether to use SSL on a connection is made from the protocol (http vs https)
 * but we don't have anything like that, so HTTPS is always assumed; the port is omitted
 * when it is 443, the HTTPS port.
 */
public class HttpsProxyUtils {

    public static String getProtocolAndHostFromUri(String theUri) {
        String result;
        int colon = theUri.indexOf(":");
        if(colon > -1) {
            String thePort = theUri.substring(colon+1);
            if(thePort.equals("443")) {
                theUri = theUri.substring(0, colon);
            }
        }
        result = "https://" + theUri + "";
        return result;
    }
}
