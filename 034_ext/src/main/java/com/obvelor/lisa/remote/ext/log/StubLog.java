package com.obvelor.lisa.remote.ext.log;

import com.obvelor.lisa.remote.utils.Log;

/**
 * The log of the request/response pairs of one stubbed service.
 */
public class StubLog {

    private final Log m_log;

    public StubLog(String name) {
        m_log = Log.getLogger(name);
    }

    public void debug(String msg) {
        m_log.debug(msg);
    }
}
