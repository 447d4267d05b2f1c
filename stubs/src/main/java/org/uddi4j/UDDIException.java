/*
 * Stand-in for org.uddi4j.UDDIException of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). A SOAP fault returned by the registry, with its dispositionReport when it has one.
 */
package org.uddi4j;

import org.uddi4j.response.DispositionReport;

public class UDDIException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String faultCode;
    private final transient DispositionReport dispositionReport;

    public UDDIException(String faultCode, String faultString, DispositionReport dispositionReport) {
        super(faultString);
        this.faultCode = faultCode;
        this.dispositionReport = dispositionReport;
    }

    public String getFaultCode() {
        return faultCode;
    }

    public String getFaultString() {
        return getMessage();
    }

    public DispositionReport getDispositionReport() {
        return dispositionReport;
    }
}
