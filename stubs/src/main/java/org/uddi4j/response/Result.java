/*
 * Stand-in for org.uddi4j.response.Result of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). One result of a disposition report: its errno and error info.
 */
package org.uddi4j.response;

import org.uddi4j.UDDIElement;
import org.w3c.dom.Element;

public class Result extends UDDIElement {
    private final String errno;
    private final ErrInfo errInfo;

    public Result(Element e) {
        errno = attr(e, "errno");
        Element i = child(e, "errInfo");
        errInfo = i == null ? null : new ErrInfo(i);
    }

    public String getErrno() {
        return errno;
    }

    public ErrInfo getErrInfo() {
        return errInfo;
    }
}
