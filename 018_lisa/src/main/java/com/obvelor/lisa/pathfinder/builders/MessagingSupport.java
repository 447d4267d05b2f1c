/*
 * Shared helpers for messaging builders: removing duplicate response frames, converting
 * request/response info into a transaction model, and deriving each response's think time from
 * recorded durations or timestamps.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.pathfinder.ModulePathfinder;
import com.obvelor.lisa.pathfinder.builders.messaging.FrameInfo;
import com.obvelor.lisa.pathfinder.builders.messaging.FrameInfoUtils;
import com.obvelor.lisa.pathfinder.builders.messaging.RequestResponseFrameInfo;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.util.ParameterList;

import java.util.LinkedList;
import java.util.List;

public class MessagingSupport {

	/**
	 * The consolidated MQ builder passes this as false when merging frames into its template.
	 */
	static final boolean ALLOW_MULTIPLE_REQUESTS = false;
	
    /**
     * Keeps the first frame of each duplicate group in list order. A frame is dropped when an
     * already kept frame has the same non-null root duplicate consumer, or the same non-null root
     * duplicate producer, compared by identity. For [A, B, C] where B shares A's root consumer,
     * the result is [A, C]. Lists of zero or one element are returned as the same object.
     */
    static <M,D> List<FrameInfo<M,D>> removeDuplicateResponseFrames(List<FrameInfo<M,D>> list) {
        if (list.size() <= 1) {
            return list;
        }
        List<FrameInfo<M,D>> newList = new LinkedList<FrameInfo<M,D>>();
        for (FrameInfo<M,D> fi : list) {
            boolean duplicate = false;
            for (FrameInfo<M,D> nfi : newList) {
                FrameInfo<M,D> dupe = FrameInfoUtils.getRootDuplicateConsumer(nfi);
                if (dupe != null && dupe == FrameInfoUtils.getRootDuplicateConsumer(fi)) {
                    duplicate = true;
                    break;
                }
            }
            for (FrameInfo<M,D> nfi : newList) {
                FrameInfo<M,D> dupe = FrameInfoUtils.getRootDuplicateProducer(nfi);
                if (dupe != null && dupe == FrameInfoUtils.getRootDuplicateProducer(fi)) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                newList.add(fi);
            }
        }
        return newList;
    }

    /**
     * Requires at least one request and one response. Only the first request is written, and it
     * also records the tracking mode of the first response. Each response then becomes one
     * Response with its own tracking mode, reply-to flag and think time.
     */
    static <M,D> Transaction toTransaction(AssetContext context, RequestResponseFrameInfo<M,D> rri, ParameterList config) throws LisaException {
        if (rri.getRequestOrder().isEmpty()) {
            throw new LisaException(ModulePathfinder.resources.get("pathfinder.server.console.MessagingSupport.no.requests", new String[0]), null);
        }
        if (rri.getResponseOrder().isEmpty()) {
            throw new LisaException(ModulePathfinder.resources.get("pathfinder.server.console.MessagingSupport.no.responses", new String[0]), null);
        }
        Transaction transaction = new Transaction();
        Request request = transaction.getRequest();
        FrameInfo<M,D> requestFi = rri.getRequestOrder().get(0);
        requestFi.getMessage().writeToVseCarrier(context, request, config);
        request.getMetaData().setParameterValue("transactionTracking", rri.getResponseOrder().get(0).getTransactionTracking().name());
        for (FrameInfo<M,D> responseFi : rri.getResponseOrder()) {
            Response response = new Response();
            responseFi.getMessage().writeToVseCarrier(context, response, config);
            response.getMetaData().setParameterValue("transactionTracking", responseFi.getTransactionTracking().name());
            response.getMetaData().setParameterValue("disregardReplyTo", Boolean.toString(responseFi.isDisregardReplyTo()));
            long thinkTime = determineThinkTime(requestFi, responseFi);
            // A think time of zero leaves the response's think-time spec unset.
            if (thinkTime > 0L) {
                response.setThinkTimeSpec(Long.toString(thinkTime));
            }
            transaction.addResponse(response);
        }
        return transaction;
    }

    /**
     * Assumes the request can be reached from the response through prev(). Recorded durations are
     * in nanoseconds and become milliseconds by integer division, so durations of 3,500,000 ns and
     * 1,200,000 ns give 3. Below one millisecond it falls back to the timestamp gap, used only
     * when both frames come from the same agent and the response is later: a request at 1000 ms
     * and a response at 1250 ms give 250. Otherwise it returns 0.
     */
    private static <M,D> long determineThinkTime(FrameInfo<M,D> requestFi, FrameInfo<M,D> responseFi) {
        long maxDuration = 0L;
        FrameInfo<M,D> f = responseFi;
        // walk back from the response to the request, keeping the longest duration seen
        while (true) {
            maxDuration = Math.max(maxDuration, f.getDurationInNanos());
            if (f == requestFi) {
                break;
            }
            f = f.prev();
        }
        maxDuration /= 1000000L;
        if (maxDuration > 0L) {
            return maxDuration;
        }
        if (requestFi.getTimestampInMillis() > 0L
                && responseFi.getTimestampInMillis() > requestFi.getTimestampInMillis()
                && requestFi.getAgentId() != null
                && requestFi.getAgentId().equals(responseFi.getAgentId())) {
            return responseFi.getTimestampInMillis() - requestFi.getTimestampInMillis();
        }
        return 0L;
    }

}
