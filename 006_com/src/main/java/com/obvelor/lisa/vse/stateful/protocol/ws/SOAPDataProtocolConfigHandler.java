/*
 * Protocol configuration handler for SOAP that makes no changes. validate, update and init each
 * ignore the recorded transactions and return the given configuration object as it is.
 */
package com.obvelor.lisa.vse.stateful.protocol.ws;

import com.obvelor.lisa.vse.DataProtocolConfig;
import com.obvelor.lisa.vse.VSRecordedTransaction;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocolConfigHandler;

import java.util.List;

/**
 * Simple implementation with no additional responsibilities
 */
public class SOAPDataProtocolConfigHandler implements DataProtocolConfigHandler {
    
    @Override
    public DataProtocolConfig validate(final List<VSRecordedTransaction> txn, final DataProtocolConfig protocolConfig) {
        // The same instance is handed back, so callers see no change to it at any stage.
        return protocolConfig;
    }

    @Override
    @SuppressWarnings("nls")
    public DataProtocolConfig update(final List<VSRecordedTransaction> txn, final DataProtocolConfig protocolConfig) {
        return protocolConfig;
    }
    
    @Override
    public DataProtocolConfig init(final List<VSRecordedTransaction> txn, final DataProtocolConfig protocolConfig) {
        return protocolConfig;
    }
}
