package com.obvelor.lisa.remote.vframe.logging;

import com.obvelor.lisa.remote.utils.Log;

/**
 * The log of the virtualized frames.
 */
public final class VFrameLog {

    private static final Log s_log = Log.getLogger("VFrameLog");

    private VFrameLog() {
    }

    public static void debug(String msg) {
        s_log.debug(msg);
    }
}
