/*
 * Stand-in for com.att.soap.client.CSIMessage, a class of the customer application that the CEF VSE
 * interceptor watches (the customer's own code, not in any registry). A SOAP request: its text and endpoint.
 */
package com.att.soap.client;

public class CSIMessage {
    private final String soapStr;
    private final String endPoint;

    public CSIMessage(String soapStr, String endPoint) {
        this.soapStr = soapStr;
        this.endPoint = endPoint;
    }

    public String getSOAPStr() {
        return soapStr;
    }

    public String getEndPoint() {
        return endPoint;
    }
}
