/*
 * Stand-in for org.uddi4j.response.DispositionReport of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). The registry's report of why a call failed.
 */
package org.uddi4j.response;

import java.util.Vector;

import org.uddi4j.UDDIElement;
import org.w3c.dom.Element;

public class DispositionReport extends UDDIElement {
    private final String generic;
    private final String operator;
    private final Vector<Result> results;

    public DispositionReport(Element e) {
        generic = attr(e, "generic");
        operator = attr(e, "operator");
        results = vector(e, "result", Result::new);
    }

    public String getGeneric() {
        return generic;
    }

    public String getOperator() {
        return operator;
    }

    public Vector getResultVector() {
        return results;
    }
}
