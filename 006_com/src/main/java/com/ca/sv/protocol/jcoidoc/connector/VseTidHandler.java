/*
 * Answers the JCo server's transaction-ID callbacks without keeping any state. Every callback is
 * only logged at debug level, and checkTID always returns true, so every incoming TID is accepted.
 */
package com.ca.sv.protocol.jcoidoc.connector;

import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerTIDHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class VseTidHandler implements JCoServerTIDHandler {
    private static final Logger log = LoggerFactory.getLogger(VseTidHandler.class);

    @Override
    public boolean checkTID(JCoServerContext conetxt, String TID) {
        log.debug("checkTID called for TID={}", TID);

        // No TID is remembered, so true comes back even for a TID seen before, and JCo is told to
        // process that transaction again.
        return true;
    }

    @Override
    public void commit(JCoServerContext conetxt, String TID) {
        log.debug("commit called for TID={}", TID);
    }

    @Override
    public void confirmTID(JCoServerContext conetxt, String TID) {
        log.debug("confirmTID called for TID={}", TID);
    }

    @Override
    public void rollback(JCoServerContext conetxt, String TID) {
        log.debug("rollback called for TID={}", TID);
    }

}
