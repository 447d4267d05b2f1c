/*
 * Satisfies validate, update and init of DataProtocolConfigHandler for the JSON protocol by
 * returning the given config unchanged; none of the three reads the recorded transactions.
 */
package com.obvelor.lisa.vse.stateful.protocol.json;

import com.obvelor.lisa.vse.DataProtocolConfig;
import com.obvelor.lisa.vse.VSRecordedTransaction;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocolConfigHandler;

import java.util.List;

public class JSONDataProtocolConfigHandler implements DataProtocolConfigHandler {

    @Override
    public DataProtocolConfig validate(List<VSRecordedTransaction> recordedTransactions,
                                       DataProtocolConfig protocolConfig) {
        // there's no specific config for JSON protocol handler
        return protocolConfig;
    }

    @Override
    public DataProtocolConfig update(List<VSRecordedTransaction> recordedTransactions,
                                     DataProtocolConfig protocolConfig) {
        // there's no specific config for JSON protocol handler
        return protocolConfig;
    }

    /**
     * Like validate and update, init has nothing to derive from the recordings, so the caller's
     * config object is passed straight through.
     */
    @Override
    public DataProtocolConfig init(List<VSRecordedTransaction> recordedTransactions,
                                   DataProtocolConfig protocolConfig) {
        return protocolConfig;
    }

}
