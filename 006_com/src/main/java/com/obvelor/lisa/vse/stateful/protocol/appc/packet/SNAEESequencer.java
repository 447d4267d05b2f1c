/*
 * Pairs the MEDIUM port's forward and backward messages into request/response transactions and
 * passes the same byte arrays on for sending. run polls both received queues of the shared
 * SNAEEStateHolder and parses each message with SNAEEParseUtil. It appends the parsed map to a
 * request bucket (forward) or a response bucket (backward), keyed by rtp_byteSequenceNumber. A
 * message carrying rtp_status_receivedSeqNum binds a response key to a request key. When a part
 * with the end-of-message flag arrives and a binding links two existing buckets, both are
 * flattened into a Request and a Response and handed to the TransactionProcessor as one
 * Transaction.
 */
package com.obvelor.lisa.vse.stateful.protocol.appc.packet;

import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.util.ParameterList;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SNA-EE sequencer.
 * <p>
 * SNA-EE sequencer, processes the messages taken from SNA-EE message nodes reconstructing the pseudo-stateful protocol session.
 * </p>
 */
public class SNAEESequencer implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(SNAEESequencer.class);

    /**
     * Receives each transaction built by either path, called on the sequencer's own thread inside
     * the polling loop.
     */
    private TransactionProcessor transactionProcessor;

    /**
     * Volatile so that setStopFlag from another thread is seen by run; the flag is checked only at
     * the top of each pass, so a pass already begun still moves its messages on.
     */
    private volatile boolean stopFlag;

    /**
     * Constructs the sequencer instance.
     * <p>
     * Constructs the sequencer instance.
     * </p>
     *
     * @param transactionProcessor
     *            The transaction processor the reconstructed transactions are passed to.
     */
    public SNAEESequencer(TransactionProcessor transactionProcessor) {
        this.transactionProcessor = transactionProcessor;
    }

    /**
     * Session reconstruction method.
     * <p>
     * Continuous operation method, processing messages and reconstructing the session.
     * </p>
     */
    @Override
    public void run() {
        while(!stopFlag) {
            // Looked up on every pass; after the first call getInstance returns the same MEDIUM
            // holder, and only MEDIUM queues are served here.
            SNAEEStateHolder snaeeStateHolderMed = SNAEEStateHolder.getInstance(SNAEEPortType.MEDIUM);
            if (snaeeStateHolderMed.getForwardReceived().size() > 0) {
                byte[] forwardMsg = snaeeStateHolderMed.getForwardReceived().poll();
                processForwardMessage(snaeeStateHolderMed, forwardMsg);
                log.debug("[Forwarder] transferring message from [forward received] -> [forward to send]");
                // The message is queued for sending after processing even when parsing failed,
                // because processForwardMessage catches the IOException itself.
                snaeeStateHolderMed.getForwardToSend().add(forwardMsg);
            }
            if (snaeeStateHolderMed.getBackwardReceived().size() > 0) {
                byte[] backwardMsg = snaeeStateHolderMed.getBackwardReceived().poll();
                processBackwardMessage(snaeeStateHolderMed, backwardMsg);
                log.debug("[Forwarder] transferring message from [backward received] -> [backward to send]");
                snaeeStateHolderMed.getBackwardToSend().add(backwardMsg);
            }
        }

    }

    /**
     * Stores a response part, records any acknowledgement binding, and on the final part emits a
     * transaction only if the bound request bucket exists and already holds its final part.
     */
    private void processBackwardMessage(SNAEEStateHolder snaeeStateHolderMed, byte[] backwardMsg) {
        try {
            //put the message into the bucket
            Map<String, Object> ctx = SNAEEParseUtil.parsePackage(backwardMsg);
            String byteSequenceNumber = (String) ctx.get("rtp_byteSequenceNumber");
            addResponsePartToBucket(snaeeStateHolderMed, ctx, byteSequenceNumber);
            //check acknowledgments
            if (hasAcknowledgementSeqNumber(ctx)) {
                // A backward message acknowledging a forward number binds this response key to
                // that request key, the same key -> value orientation the forward path uses.
                addReverseAcknowledgementBinding(snaeeStateHolderMed, ctx, byteSequenceNumber);
            }
            //if there is already a binding for the message and its the last part of it, than create and process transaction
            if (isLastMessageInChain(ctx)) {
                // Without a binding the final response part is only stored; the pair can still be
                // built by processForwardMessage when the request's final part arrives.
                if (snaeeStateHolderMed.getBindings().containsKey(byteSequenceNumber)) {
                    String reqBucketSeqNum = snaeeStateHolderMed.getBindings().get(byteSequenceNumber);
                    if (bindingHasBothBucketsAvailable(snaeeStateHolderMed, reqBucketSeqNum, byteSequenceNumber)) {
                        // Only the request bucket is checked; the response side counts as complete
                        // because the current part carries the end-of-message flag.
                        boolean reqComplete = areBothBucketsComplete(snaeeStateHolderMed, reqBucketSeqNum);
                        if (reqComplete) {
                            Transaction transaction = prepareTransaction(snaeeStateHolderMed, byteSequenceNumber, reqBucketSeqNum);
                            transactionProcessor.processTransaction(transaction);
                        }
                    }
                }
            }
        }
        catch (IOException e) {
            log.warn("exception during processing of backward message", e);
        }
    }

    /**
     * Mirror of processBackwardMessage for requests; here the response bucket only has to exist,
     * not contain its final part.
     */
    private void processForwardMessage(SNAEEStateHolder snaeeStateHolderMed, byte[] forwardMsg) {
        try {
            //put the message into the bucket
            Map<String, Object> ctx = SNAEEParseUtil.parsePackage(forwardMsg);
            String byteSequenceNumber = (String) ctx.get("rtp_byteSequenceNumber");
            addRequestPartToBucket(snaeeStateHolderMed, ctx, byteSequenceNumber);
            //check acknowledgments
            if (hasAcknowledgementSeqNumber(ctx)) {
                // The forward message's received number becomes the binding key (a response key)
                // and this request's number the value.
                addAcknowledgementBinding(snaeeStateHolderMed, ctx, byteSequenceNumber);
            }
            //if we see last part of message - just request has been completed
            if (isLastMessageInChain(ctx)) {
                // Null means no binding names this request key yet.
                String receivedSeqNum = getReceivedSeqNumBySeqNum(snaeeStateHolderMed, byteSequenceNumber);
                if (receivedSeqNum != null) {
                    //if there is a binding with non-empty response bucket - we have complete transaction
                    if (bindingHasBothBucketsAvailable(snaeeStateHolderMed, byteSequenceNumber, receivedSeqNum)) {
                        Transaction transaction = prepareTransactionFromReverseConversation(snaeeStateHolderMed, byteSequenceNumber, receivedSeqNum);
                        transactionProcessor.processTransaction(transaction);
                    }
                }
            }
        }
        catch (IOException e) {
            log.warn("exception during processing of forward message", e);
        }

    }

    /**
     * Backward-path roles: reqBucketSeqNum is the request key taken from the binding,
     * byteSequenceNumber the response key.
     */
    private Transaction prepareTransaction(SNAEEStateHolder snaeeStateHolderMed, String byteSequenceNumber, String reqBucketSeqNum) {
        Request request = new Request();
        Response response = new Response();
        //collect bucket for request
        List<Map<String, Object>> reqBucket = snaeeStateHolderMed.getRequestBuckets().get(reqBucketSeqNum);
        prepareBodyCarrier(reqBucket, request);
        log.debug("[Forwarder] preparing the body carrier for Request");
        // The counter starts at 1 and is shared by both paths, so operations run REQUEST1,
        // REQUEST2 and so on, in build order.
        request.setOperation("REQUEST" + snaeeStateHolderMed.getTransactionCount().getAndIncrement());
        //collect bucket for response
        List<Map<String, Object>> respBucket = snaeeStateHolderMed.getResponseBuckets().get(byteSequenceNumber);
        log.debug("[Forwarder] preparing the body carrier for Response");
        prepareBodyCarrier(respBucket, response);
        Transaction transaction = Transaction.promote(request, response);
        return transaction;
    }

    /**
     * Returns true if any stored request part carries the end-of-message flag; parts are not
     * checked for gaps or order.
     */
    private boolean areBothBucketsComplete(SNAEEStateHolder snaeeStateHolderMed, String reqBucketSeqNum) {
        boolean reqComplete = false;
        //collect bucket for request
        List<Map<String, Object>> reqBucket = snaeeStateHolderMed.getRequestBuckets().get(reqBucketSeqNum);
        for (Map<String, Object> bucketItem : reqBucket) {
            if (isLastMessageInChain(bucketItem))
                reqComplete = true;
        }
        return reqComplete;
    }

    private void addReverseAcknowledgementBinding(SNAEEStateHolder snaeeStateHolderMed, Map<String, Object> ctx, String byteSequenceNumber) {
        String receivedSeqNum = (String) ctx.get("rtp_status_receivedSeqNum");
        snaeeStateHolderMed.getBindings().put(byteSequenceNumber, receivedSeqNum);
    }

    /**
     * Parts with the same sequence number accumulate in arrival order, which is the order
     * prepareBodyCarrier numbers them.
     */
    private void addResponsePartToBucket(SNAEEStateHolder snaeeStateHolderMed, Map<String, Object> ctx, String byteSequenceNumber) {
        if (!snaeeStateHolderMed.getResponseBuckets().containsKey(byteSequenceNumber))
            snaeeStateHolderMed.getResponseBuckets().put(byteSequenceNumber, new LinkedList<>());
        snaeeStateHolderMed.getResponseBuckets().get(byteSequenceNumber).add(ctx);
    }

    /**
     * Forward-path roles: byteSequenceNumber is the request key and receivedSeqNum the response
     * key found in bindings.
     */
    private Transaction prepareTransactionFromReverseConversation(SNAEEStateHolder snaeeStateHolderMed, String byteSequenceNumber, String receivedSeqNum) {
        Request request = new Request();
        Response response = new Response();
        //collect buckets for response and request
        List<Map<String, Object>> respBucket = snaeeStateHolderMed.getResponseBuckets().get(receivedSeqNum);
        List<Map<String, Object>> reqBucket = snaeeStateHolderMed.getRequestBuckets().get(byteSequenceNumber);
        prepareBodyCarrier(reqBucket, request);
        request.setOperation("REQUEST" + snaeeStateHolderMed.getTransactionCount().getAndIncrement());
        prepareBodyCarrier(respBucket, response);
        Transaction transaction = Transaction.promote(request, response);
        return transaction;
    }

    /**
     * Argument order matters: the first key is looked up in request buckets, the second in
     * response buckets.
     */
    private boolean bindingHasBothBucketsAvailable(SNAEEStateHolder snaeeStateHolderMed, String byteSequenceNumber, String receivedSeqNum) {
        return (snaeeStateHolderMed.getRequestBuckets().containsKey(byteSequenceNumber) && snaeeStateHolderMed.getResponseBuckets().containsKey(receivedSeqNum));
    }

    /**
     * Reverse search over all bindings, comparing values case-insensitively; if several keys map
     * to this request key, the one iterated last is returned, and ConcurrentHashMap gives no
     * iteration order.
     */
    private String getReceivedSeqNumBySeqNum(SNAEEStateHolder snaeeStateHolderMed, String byteSequenceNumber) {
        String receivedSeqNum = null;
        for (String key : snaeeStateHolderMed.getBindings().keySet()) {
            if (snaeeStateHolderMed.getBindings().get(key).equalsIgnoreCase(byteSequenceNumber))
                receivedSeqNum = key;
        }
        return receivedSeqNum;
    }

    private boolean isLastMessageInChain(Map<String, Object> ctx) {
        // Unboxed directly, so every parsed message must carry this flag as a Boolean.
        return (Boolean) ctx.get("rtp_endOfMessageIndicator");
    }

    private void addRequestPartToBucket(SNAEEStateHolder snaeeStateHolderMed, Map<String, Object> ctx, String byteSequenceNumber) {
        if (!snaeeStateHolderMed.getRequestBuckets().containsKey(byteSequenceNumber))
            snaeeStateHolderMed.getRequestBuckets().put(byteSequenceNumber, new LinkedList<>());
        snaeeStateHolderMed.getRequestBuckets().get(byteSequenceNumber).add(ctx);
    }

    private void addAcknowledgementBinding(SNAEEStateHolder snaeeStateHolderMed, Map<String, Object> ctx, String byteSequenceNumber) {
        String receivedSeqNum = (String) ctx.get("rtp_status_receivedSeqNum");
        snaeeStateHolderMed.getBindings().put(receivedSeqNum, byteSequenceNumber);
    }

    private boolean hasAcknowledgementSeqNumber(Map<String, Object> ctx) {
        return ctx.containsKey("rtp_status_receivedSeqNum");
    }

    /**
     * Each field of part n is stored as part<n>_<field>, so the first part's
     * rtp_byteSequenceNumber becomes part1_rtp_byteSequenceNumber and parts never overwrite one
     * another.
     */
    private void prepareBodyCarrier(List<Map<String, Object>> bucket,
                                           BodyCarrier bodyCarrier) {
        Map<String, Object> cumulativeMap = new HashMap<>();
        int partInd = 1;
        String bodyText = "";
        boolean isBinary = true;
        for (Map<String, Object> bucketCtx : bucket) {
            log.debug("[Forwarder] bucket #" + partInd + " item has next blocks:" + bucketCtx.get("meta_blocks"));
            // The last part with data_utfBody wins: for parts with no body, with "A", then with
            // "B", the body is "B" and the carrier is non-binary.
            if (bucketCtx.containsKey("data_utfBody")) {
                bodyText = (String) bucketCtx.get("data_utfBody");
                isBinary = false;
            }
            for (String key : bucketCtx.keySet()) {
                cumulativeMap.put("part" + partInd + "_" + key, bucketCtx.get(key));
            }
            partInd++;
        }
        ParameterList metaData = new ParameterList();
        metaData.addAll(cumulativeMap);
        bodyCarrier.setMetaData(metaData);
        if (!isBinary) {
            bodyCarrier.setBinary(false);
            // getBytes() uses the platform default charset.
            bodyCarrier.setBody(bodyText.getBytes());
        }
        else {
            bodyCarrier.setBinary(true);
            // With no UTF body in any part the body is empty; the parsed parts remain only in the
            // metadata.
            bodyCarrier.setBody(new byte[0]);
        }
    }

    public boolean isStopFlag() {
        return stopFlag;
    }

    public void setStopFlag(boolean stopFlag) {
        this.stopFlag = stopFlag;
    }
}
