/*
 * One node of a messaging transaction model. A node wraps a send or receive operation, or has a
 * null message when it is an abstract node such as a builder's root. Nodes are linked in four
 * ways: as a tree (parent/children), as a pre-order chain (prev/next), as producer and consumers,
 * and as requests and responses. The builder links children with addChild, then calls order on the
 * root to fill the chain. It then matches producers with consumers, and finally walks the chain,
 * calling addResponse on chosen pairs, which sets the response-side link fields.
 */
package com.obvelor.lisa.pathfinder.builders.messaging;

import com.obvelor.lisa.messaging.builder.MessagingOperation;
import com.obvelor.lisa.messaging.builder.Selector;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.vse.stateful.protocol.messaging.DestinationProperties;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class FrameInfo<M, D> {
    // message is null for abstract node
    private MessagingOperation<M, D> message;

    /**
     * These values are null or 0 for abstract nodes and for nodes made from a null frame.
     * isDuplicate compares agentId.
     */
    private final Long agentId;
    private final long timestampInMillis;
    private final long durationInNanos;

    /*************************************************************************************************************
                                TRANSACTION TREE (full transaction tree for the selected frame)
     *************************************************************************************************************/

    // hierarchical, multiple sub-children allowed
    private FrameInfo<M, D> parent;
    /**
     * getChildren returns this live list itself, not a copy.
     */
    private List<FrameInfo<M, D>> children = new LinkedList<>();

    // ordered by pre-order traversal
    private FrameInfo<M, D> prev;
    private FrameInfo<M, D> next;


    /*************************************************************************************************************
                                PRODUCER-CONSUMER
     *************************************************************************************************************/

    // producer <--> consumer for send and receive messages
    private final Set<FrameInfo<M, D>> consumers = new LinkedHashSet<>();
    // an enclosing send message that carries the same message instance
    private FrameInfo<M, D> duplicateProducer;
    private FrameInfo<M, D> producer;
    // a nested receive message that carries the same message instance
    private FrameInfo<M, D> duplicateConsumer;
    private Selector selector;

	/*************************************************************************************************************
                                REQUEST-RESPONSE (not set for abstract parent frames, otherwise filled only for send or receive message, never both)
	 *************************************************************************************************************/

    private final List<FrameInfo<M, D>> responses = new LinkedList<>();
    private FrameInfo<M, D> request;

    /**
     * This stays SEQUENTIAL unless addResponse receives a match result with non-null header
     * matches.
     */
    private DestinationProperties.TransactionTracking transactionTracking = DestinationProperties.TransactionTracking.SEQUENTIAL;
    /**
     * Set only by addResponse on the response node.
     */
    private boolean disregardReplyTo;

    public FrameInfo() {
        agentId = null;
        timestampInMillis = 0;
        durationInNanos = 0;
    }

    /**
     * A null frame gives the same empty values as the no-argument constructor.
     */
    public FrameInfo(TransactionFrame frame) {
        agentId = frame == null ? null : frame.getAgentGuid();
        timestampInMillis = frame == null ? 0 : frame.getTime();
        durationInNanos = frame == null ? 0 : frame.getClockDuration();
    }

    public MessagingOperation<M, D> getMessage() {
        return message;
    }

    public void setMessage(MessagingOperation<M, D> message) {
        this.message = message;
    }

    public Long getAgentId() {
        return agentId;
    }

    public long getTimestampInMillis() {
        return timestampInMillis;
    }

    public long getDurationInNanos() {
        return durationInNanos;
    }

    public FrameInfo<M, D> getParent() {
        return parent;
    }

    public void setParent(FrameInfo<M, D> parent) {
        this.parent = parent;
    }

    public List<FrameInfo<M, D>> getChildren() {
        return children;
    }

    public Set<FrameInfo<M, D>> getConsumers() {
        return consumers;
    }

    public FrameInfo<M, D> getProducer() {
        return producer;
    }

    public void setProducer(FrameInfo<M, D> producer) {
        this.producer = producer;
    }

    public Selector getSelector() {
        return selector;
    }

    public void setSelector(Selector selector) {
        this.selector = selector;
    }

    public void setRequest(FrameInfo<M, D> request) {
        this.request = request;
    }

    public DestinationProperties.TransactionTracking getTransactionTracking() {
        return transactionTracking;
    }

    public void setTransactionTracking(DestinationProperties.TransactionTracking transactionTracking) {
        this.transactionTracking = transactionTracking;
    }

    public boolean isDisregardReplyTo() {
        return disregardReplyTo;
    }

    public void setDisregardReplyTo(boolean disregardReplyTo) {
        this.disregardReplyTo = disregardReplyTo;
    }

    public FrameInfo<M, D> getDuplicateProducer() {
        return duplicateProducer;
    }

    public void setDuplicateProducer(FrameInfo<M, D> duplicateProducer) {
        this.duplicateProducer = duplicateProducer;
    }

    public FrameInfo<M, D> getDuplicateConsumer() {
        return duplicateConsumer;
    }

    public void setDuplicateConsumer(FrameInfo<M, D> duplicateConsumer) {
        this.duplicateConsumer = duplicateConsumer;
    }

    /**
     * This sets the child's parent but does not update the prev/next links, so order must be rerun
     * after the tree changes.
     */
    public void addChild(FrameInfo<M, D> child) {
        children.add(child);
        child.parent = this;
    }

    /*
     * Assumes tree is built from left to right
     */
    public FrameInfo<M, D> order(FrameInfo<M, D> prev) {
        this.prev = prev;
        if(prev != null)
            prev.next = this;

        // Example: a root with children A (which has child A1) and B. root.order(null) gives the
        // chain root→A→A1→B and returns B, the last node in pre-order.
        FrameInfo<M, D> last = this;
        for(FrameInfo<M, D> child : children)
            last = child.order(last);
        return last;
    }

    public FrameInfo<M, D> next() {
        return next;
    }

    public FrameInfo<M, D> prev() {
        return prev;
    }

    /**
     * A send matches a receive with an equal payload. An abstract producer never matches, while
     * the consumer must carry a message.
     */
    public boolean isProducerForConsumer(FrameInfo<M, D> con) {
        if(message == null) return false;
        if(!message.isSend()) return false;
        if(!con.message.isReceive()) return false;
        if(!message.equalsPayload(con.message)) return false;
        return true;
    }

    /**
     * Both nodes must carry the same message instance and the same agent id, where two null agent
     * ids count as equal.
     */
    public boolean isDuplicate(FrameInfo<M, D> that) {
        if(this.message == null || that.message == null) return false;
        if(!this.message.equalsInstance(that.message)) return false;
        return this.agentId != null
                ? this.agentId.equals(that.agentId)
                : that.agentId == null;
    }

    /**
     * This links the response back to this request. Both nodes must carry messages.
     */
    public void addResponse(ResponseMatchResult rmr) {
        FrameInfo<M, D> response = rmr.getResponse();

        // Duplicates are detected by reference, so adding the same response node twice changes
        // nothing.
        for(FrameInfo<M, D> existingResponse : responses)
            if(existingResponse == response)
                return;

        responses.add(response);
        response.request = this;

        if (rmr.getHeaderMatches() != null) {
        	response.transactionTracking = rmr.getHeaderMatches();
        }
        // This is true only when both the reply-to and the response's destination are set and
        // differ. For example, reply-to Q1 with a response on Q2 gives true, while a missing value
        // on either side gives false.
        response.disregardReplyTo = message.getReplyToAsset() != null && response.message.getDestinationAsset() != null && !message.getReplyToAsset().equals(response.message.getDestinationAsset());
    }

    public List<FrameInfo<M, D>> getResponses() {
        return responses;
    }

    public FrameInfo<M, D> getRequest() {
        return request;
    }

    public void markAsRequest() {
        message.setName("request");
    }

    /**
     * For example, index 2 renames the message to "response.2"; the message must not be null.
     */
    public void markAsResponse(int index) {
        message.setName("response." + index);
    }
}
