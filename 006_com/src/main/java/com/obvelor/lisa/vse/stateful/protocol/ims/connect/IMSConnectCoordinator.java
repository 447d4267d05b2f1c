/*
 * Acts as the recording-proxy coordinator for IMS Connect traffic by building a DefaultCoordinator
 * and forwarding every Coordinator call to it. The constructor sets up the delegate to publish
 * transactions to the given processor and to split both streams with IMS Connect delimiting.
 * Connection events and data for both directions pass straight through, so all behaviour and state
 * live in the delegate.
 */
package com.obvelor.lisa.vse.stateful.protocol.ims.connect;

import com.obvelor.lisa.vse.stateful.model.TransactionProcessor;
import com.obvelor.lisa.vse.stateful.protocol.tcp.recordingproxy.Coordinator;
import com.obvelor.lisa.vse.stateful.protocol.tcp.recordingproxy.DefaultCoordinator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IMSConnectCoordinator implements Coordinator {
	
	private static final Logger log = LoggerFactory.getLogger(IMSConnectCoordinator.class);
	
	private final DefaultCoordinator delegate;
	
    public IMSConnectCoordinator(TransactionProcessor processor, String endpoint) {
        // Both directions are marked as non-text so IMS Connect bytes are handled as binary. Each
        // direction gets its own IMSConnectDelimiter, so no delimiter object is shared between the
        // request and response streams.
        this.delegate = DefaultCoordinator.Builder
                .instance(endpoint)
                .publishTransactionsTo(processor)
                .treatRequestsAsText(false)
                .treatResponsesAsText(false)
                .delimitRequestsWith(new IMSConnectDelimiter())
                .delimitResponsesWith(new IMSConnectDelimiter())
                .build();

    }

    
    @Override
    public void cleanup() {
        delegate.cleanup();
    }

    @Override
    public byte[] handleResponseData(byte[] data, int length) {
        // Returns whatever the delegate returns for these bytes; nothing is added or changed here.
        return delegate.handleResponseData(data, length);
    }

    @Override
    public void responseConnectionOpened() {
        delegate.responseConnectionOpened();
    }

    @Override
    public void responseConnectionClosed() {
        delegate.responseConnectionClosed();
    }

    @Override
    public byte[] handleRequestData(byte[] data, int length) {
        return delegate.handleRequestData(data, length);
    }

    @Override
    public void requestConnectionOpened() {
        delegate.requestConnectionOpened();
    }

    @Override
    public void requestConnectionClosed() {
        delegate.requestConnectionClosed();
    }


	/**
	 * Gives callers the built delegate so they can use DefaultCoordinator methods that the
	 * Coordinator interface doesn't expose.
	 */
	public DefaultCoordinator getDelegate() {
		return delegate;
	}

}
