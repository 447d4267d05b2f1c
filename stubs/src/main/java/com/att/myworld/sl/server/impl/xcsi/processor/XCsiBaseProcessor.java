/*
 * Stand-in for com.att.myworld.sl.server.impl.xcsi.processor.XCsiBaseProcessor, a class of the customer
 * application that the CEF VSE interceptor watches (the customer's own code, not in any registry). The
 * interceptor only tests objects against this type.
 */
package com.att.myworld.sl.server.impl.xcsi.processor;

public abstract class XCsiBaseProcessor {
    protected XCsiBaseProcessor() {
    }
}
