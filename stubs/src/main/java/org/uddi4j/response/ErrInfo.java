/*
 * Stand-in for org.uddi4j.response.ErrInfo of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). The error code and text of a result.
 */
package org.uddi4j.response;

import org.uddi4j.UDDIElement;
import org.w3c.dom.Element;

public class ErrInfo extends UDDIElement {
    private final String errCode;
    private final String text;

    public ErrInfo(Element e) {
        errCode = attr(e, "errCode");
        text = text(e);
    }

    public String getErrCode() {
        return errCode;
    }

    public String getText() {
        return text;
    }
}
