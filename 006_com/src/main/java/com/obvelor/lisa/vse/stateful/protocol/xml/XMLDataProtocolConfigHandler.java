/*
 * Configuration handler for the XML data protocol that changes nothing: validate, update and init
 * each return the given config as passed and ignore the recorded transactions. The XML protocol
 * has no settings to derive or check.
 */
package com.obvelor.lisa.vse.stateful.protocol.xml;

import com.obvelor.lisa.vse.DataProtocolConfig;
import com.obvelor.lisa.vse.VSRecordedTransaction;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocolConfigHandler;

import java.util.List;

public class XMLDataProtocolConfigHandler implements DataProtocolConfigHandler {

    @Override public DataProtocolConfig validate(final List<VSRecordedTransaction> recordedTransactions, final DataProtocolConfig config) {
        return config;
    }

    @Override public DataProtocolConfig update(final List<VSRecordedTransaction> recordedTransactions, final DataProtocolConfig config) {
        return config;
    }

    @Override public DataProtocolConfig init(final List<VSRecordedTransaction> recordedTransactions, final DataProtocolConfig config) {
        return config;
    }
}
