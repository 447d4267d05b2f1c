/*
 * Passes every coordinator event to a DefaultCoordinator that splits requests with the DRDA
 * delimiter and treats both directions as binary. Responses are inspected first: their first n
 * bytes are hex-encoded. If that text contains the hex form of the first or second configured DB2
 * address, each match is replaced by the hex of the LISA address and the bytes are rebuilt before
 * delegation. Every method is synchronized on this instance, so request and response callbacks
 * never run at the same time.
 */
package com.obvelor.lisa.vse.stateful.protocol.drda;

import com.obvelor.lisa.vse.stateful.model.TransactionProcessor;
import com.obvelor.lisa.vse.stateful.protocol.tcp.recordingproxy.Coordinator;
import com.obvelor.lisa.vse.stateful.protocol.tcp.recordingproxy.DefaultCoordinator;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class DrdaCoordinator implements Coordinator {

    private final DefaultCoordinator delegate;

    /**
     * Only the first two entries are consulted; any further addresses are ignored.
     */
    private final List<String> db2IpAddresses;

    private final String lisaIpAddress;

    public DrdaCoordinator(TransactionProcessor transactionProcessor, String sourceTransactionName,
            DrdaDelimiter requestDelimiter, List<String> db2IpAddresses, String lisaIpAddress) {

        // Transactions are published to the given processor, named by sourceTransactionName.
        delegate = DefaultCoordinator.Builder.instance(sourceTransactionName)
                .publishTransactionsTo(transactionProcessor)
                .delimitRequestsWith(requestDelimiter)
                .treatRequestsAsText(false)
                .treatResponsesAsText(false)
                .build();

        this.db2IpAddresses = db2IpAddresses;

        this.lisaIpAddress = lisaIpAddress;
    }

    @Override
    public synchronized byte[] handleRequestData(byte[] request, int n) {
        return(delegate.handleRequestData(request, n));
    }

    @Override
    public synchronized byte[] handleResponseData(byte[] response, int n) {
        // The buffer may be longer than n, so only the first n bytes are copied for inspection.
        byte[] payload = new byte[n];

        for (int i = 0; i < n; i++) {
            payload[i] = response[i];
        }

        String db2DatabaseServerIPAddress = null;
        String db2DatabaseServerIPAddress1 = null;

        // With a null or empty list, both addresses stay null; with one entry, only the second
        // stays null.
        if ((db2IpAddresses != null) && (db2IpAddresses.size() > 0)) {
            db2DatabaseServerIPAddress = db2IpAddresses.get(0).trim();
        }

        if ((db2IpAddresses != null) && (db2IpAddresses.size() > 1)) {
            db2DatabaseServerIPAddress1 = db2IpAddresses.get(1).trim();
        }

        String db2DatabaseServerIPHex = DrdaHelper.ipAddressToHex(db2DatabaseServerIPAddress);
        String db2DatabaseServerIPHex1 = DrdaHelper.ipAddressToHex(db2DatabaseServerIPAddress1);
        String lisaVseRecorderAddressHex = DrdaHelper.ipAddressToHex(lisaIpAddress);

        /* Analyze the response for any DB2 Database Server IP address
           and substitute in the LISA VSE Recorder IP address: */
        String payloadHex = DrdaHelper.hexBytes2String(payload);
        
        // When neither address appears, the original buffer and count go to the delegate
        // untouched.
        if (!StringUtils.containsIgnoreCase(payloadHex, db2DatabaseServerIPHex) && !StringUtils.containsIgnoreCase(payloadHex, db2DatabaseServerIPHex1)) {
            return(delegate.handleResponseData(response, n));
        }

        // Both substitutions run in turn on the same hex text, so a response containing both
        // addresses has both rewritten.
        payloadHex = DrdaHelper.replaceHexIp(payloadHex, db2DatabaseServerIPHex, lisaVseRecorderAddressHex);
        payloadHex = DrdaHelper.replaceHexIp(payloadHex, db2DatabaseServerIPHex1, lisaVseRecorderAddressHex);

        // The length is taken from the rebuilt array, because the substitution can change the byte
        // count when the address lengths differ.
        byte[] response_update = DrdaHelper.hexStringToByteArray(payloadHex);
        int n_update = response_update.length;

        return(delegate.handleResponseData(response_update, n_update));
    }

    @Override
    public synchronized void cleanup() {
        delegate.cleanup();
    }

    @Override
    public synchronized void responseConnectionOpened() {
        delegate.responseConnectionOpened();
    }

    @Override
    public synchronized void responseConnectionClosed() {
        delegate.responseConnectionClosed();
    }

    @Override
    public synchronized void requestConnectionOpened() {
        delegate.requestConnectionOpened();
    }

    @Override
    public synchronized void requestConnectionClosed() {
        delegate.requestConnectionClosed();
    }

}
