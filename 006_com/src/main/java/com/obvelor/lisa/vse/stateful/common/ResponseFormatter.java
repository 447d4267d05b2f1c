package com.obvelor.lisa.vse.stateful.common;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;

import org.apache.log4j.Logger;

/**
 * Response formatting class; it no longer performs any formatting.
 */
@Deprecated
public class ResponseFormatter {

    /**
     * This is kept for compatibility, because the class no longer formats anything.
     */
    public static Logger cat = Logger.getLogger(ResponseFormatter.class.getName());

    /**
     * Does nothing.
     *
     * @param response TransientResponse to format
     * @param request Request from the test tool
     * @param testExec TestExec instance
     */
    @Deprecated
    public static void formatResponse(final TransientResponse response,
                                      final Request request,
                                      final TestExec testExec) {
    }

}
