/*
 * Keeps one shared state object per SNAEEPortType, created lazily by getInstance and reused
 * afterwards. Each holder bundles the queues between receiving, sequencing and sending, the
 * request and response part buckets, the response-to-request bindings and the transaction counter.
 * All of these are ConcurrentLinkedQueue, ConcurrentHashMap or AtomicInteger instances.
 */
package com.obvelor.lisa.vse.stateful.protocol.appc.packet;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * SNA-EE state holder class.
 * <p>
 * SNA-EE state holder class, storing the information about the internal SNA-EE model state.
 * </p>
 */
public class SNAEEStateHolder {

    /**
     * SNAEESequencer drains the received queues and moves each message to the matching to-send
     * queue after processing.
     */
    private Queue<byte[]> forwardReceived;
    private Queue<byte[]> forwardToSend;
    private Queue<byte[]> backwardReceived;
    private Queue<byte[]> backwardToSend;
    /**
     * Keyed by rtp_byteSequenceNumber, each list holding parsed field maps in arrival order;
     * ConcurrentHashMap rejects null keys, so every stored message needs that field.
     */
    private Map<String,List<Map<String, Object>>> requestBuckets;
    private Map<String,List<Map<String, Object>>> responseBuckets;
    /**
     * Maps a response bucket key to the request bucket key it is paired with; both sequencer paths
     * write it in that orientation.
     */
    private Map<String, String> bindings;
    /**
     * Starts at 1, so the first transaction's operation is REQUEST1.
     */
    private AtomicInteger transactionCount;
    private SNAEEPortType portType;
    /**
     * Created on the first getInstance call; only getInstance, which is synchronized, writes it.
     */
    private static Map<SNAEEPortType, SNAEEStateHolder> instances;

    private SNAEEStateHolder(SNAEEPortType portType) {
        this.portType = portType;
        forwardReceived = new ConcurrentLinkedQueue<>();
        forwardToSend = new ConcurrentLinkedQueue<>();
        backwardReceived = new ConcurrentLinkedQueue<>();
        backwardToSend = new ConcurrentLinkedQueue<>();
        requestBuckets = new ConcurrentHashMap<>();
        responseBuckets = new ConcurrentHashMap<>();
        bindings = new ConcurrentHashMap<>();
        transactionCount = new AtomicInteger(1);
    }

    /**
     * The null check and the contains-then-put run under the class lock, so threads calling this at
     * the same time for the first time get the same holder.
     */
    public static synchronized SNAEEStateHolder getInstance(SNAEEPortType portType) {
        if (null == instances)
            instances = new ConcurrentHashMap<>();
        if (!instances.containsKey(portType))
            instances.put(portType, new SNAEEStateHolder(portType));
        return instances.get(portType);
    }

    public Queue<byte[]> getForwardReceived() {
        return forwardReceived;
    }

    /**
     * Setters replace the collection object itself, not its contents; code holding a reference
     * from an earlier getter call keeps using the old one.
     */
    public void setForwardReceived(Queue<byte[]> forwardReceived) {
        this.forwardReceived = forwardReceived;
    }

    public Queue<byte[]> getForwardToSend() {
        return forwardToSend;
    }

    public void setForwardToSend(Queue<byte[]> forwardToSend) {
        this.forwardToSend = forwardToSend;
    }

    public Queue<byte[]> getBackwardReceived() {
        return backwardReceived;
    }

    public void setBackwardReceived(Queue<byte[]> backwardReceived) {
        this.backwardReceived = backwardReceived;
    }

    public Queue<byte[]> getBackwardToSend() {
        return backwardToSend;
    }

    public void setBackwardToSend(Queue<byte[]> backwardToSend) {
        this.backwardToSend = backwardToSend;
    }

    public Map<String, List<Map<String, Object>>> getRequestBuckets() {
        return requestBuckets;
    }

    public void setRequestBuckets(Map<String, List<Map<String, Object>>> requestBuckets) {
        this.requestBuckets = requestBuckets;
    }

    public Map<String, List<Map<String, Object>>> getResponseBuckets() {
        return responseBuckets;
    }

    public void setResponseBuckets(Map<String, List<Map<String, Object>>> responseBuckets) {
        this.responseBuckets = responseBuckets;
    }

    public Map<String, String> getBindings() {
        return bindings;
    }

    public void setBindings(Map<String, String> bindings) {
        this.bindings = bindings;
    }

    public AtomicInteger getTransactionCount() {
        return transactionCount;
    }

    public void setTransactionCount(AtomicInteger transactionCount) {
        this.transactionCount = transactionCount;
    }

    public SNAEEPortType getPortType() {
        return portType;
    }

    public void setPortType(SNAEEPortType portType) {
        this.portType = portType;
    }
}
