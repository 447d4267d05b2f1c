/*
 * Turns one recorded virtual service request and its responses into a TransactionFrame.
 * toTransactionFrame first fills generic fields through createBasicFrame. It then hands the frame
 * to HTTPVSToPFConverter only when the request looks like HTTP, and otherwise discards it and
 * returns null. getValue and getBody are package-level helpers for reading parameter values and
 * request bodies.
 */
package com.obvelor.lisa.pathfinder;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.SocketUtils;
import com.obvelor.lisa.remote.utils.ThreadUtils;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.util.List;
import java.util.Map;

/**
 * this class transforms previous captured data (session) into tranaction frames for execution/analysis
 */
public class VSToPFConverter {
    /**
     * Attribute key under which the raw recorded request text may be kept; getBody reads it first.
     */
    @NonNls
    private static final String RECORDED_RAW_REQUEST = "recorded_raw_request";
    /**
     * Request metadata key whose value createBasicFrame splits into remote host and port.
     */
    @NonNls
    private static final String VSE_CLIENT_ID = "lisa.vse.request.client.id";

    /**
     * convert a session's data for a conversation into a transactionFrame for use elsewhere in pathfinder
     * 
     * @param name
     *            of session
     * @param metaData
     *            session data
     * @param firstRequest
     *            request
     * @param responses
     *            responses
     * @param serviceTimeDelta
     *            service time in milliseconds
     * @return transactionFrame representing session, or null if the request does not look like HTTP
     */
    public static TransactionFrame toTransactionFrame(final String name, final Map<String, Object> metaData, final Request firstRequest,
            final List<TransientResponse> responses, long serviceTimeDelta) {

        // The basic frame is built before the HTTP test, so it is created even when it is later
        // dropped.
        TransactionFrame frame = createBasicFrame(name, firstRequest, responses, serviceTimeDelta);

        if (HTTPVSToPFConverter.looksLikeHTTP(firstRequest)) {
            HTTPVSToPFConverter.handleHTTP(frame, metaData, firstRequest, responses);
        } else {
            frame = null;

        }

        return frame;
    }

    protected static TransactionFrame createBasicFrame(final String name, Request realRequest, List<TransientResponse> responses,
            long serviceTimeDelta) {
        TransactionFrame frame = new TransactionFrame();
        String cl = realRequest.getMetaData().get(VSE_CLIENT_ID);
        // lastIndexOf takes the last colon, so only the part after it is treated as the port.
        int pos = cl == null ? -1 : cl.lastIndexOf(':');
        TransientResponse tr = HTTPVSToPFConverter.getFirst(responses);

        // When the first response has a think time, it is parsed as a whole number. A missing or
        // non-numeric spec leaves the clock duration at 0.
        String ts = tr == null ? null : tr.getThinkTimeSpec();
        long clkDur = 0;
        if (ts != null) {
            try {
                clkDur = Long.parseLong(ts);
            } catch (NumberFormatException nfe) {
                // ignore, give up
            }
        }
        frame.setAgentGuid(new AgentInfo2().getGuid());
        frame.setThreadName(ThreadUtils.toString(Thread.currentThread()));
        frame.setTime(System.currentTimeMillis());
        frame.setIncoming(true);
        frame.setOutgoing(false);
        // Service time is scaled by 1,000,000, so 25 ms gives 25,000,000; the think time on the
        // next line gets the same scaling.
        frame.setCpuDuration(serviceTimeDelta * 1000000);
        frame.setClockDuration(clkDur * 1000000);
        frame.setSource(name);
        frame.setMethod("virtualized");
        frame.setLocalAddress(SocketUtils.getHostName());
        frame.setLocalIP(SocketUtils.getLocalIP());
        if (pos > 0) { // client id has the form host:port
            try {
                frame.setRemotePort(Integer.parseInt(cl.substring(pos + 1)));
                frame.setRemoteIP(cl.substring(0, pos));
                frame.setRemoteAddress(cl.substring(0, pos));
            } catch (NumberFormatException nfe) {
                // ignore
            }
        }
        return frame;
    }

    /**
     * Linear scan where the first key equal to the given key, ignoring case, wins; it returns null
     * when none matches. key must not be null, because equalsIgnoreCase is called on it.
     */
    static String getValue(ParameterList parameters, String key) {
        for (Parameter param : parameters) {
            if (key.equalsIgnoreCase(param.getKey())) {
                return param.getValue();
            }
        }
        return null;
    }

    /**
     * Prefers the raw recorded attribute and falls back to the body string only for non-binary
     * requests. A binary request without the attribute yields null.
     */
    static String getBody(Request request) {
        String postBody = request.getAttributes().get(RECORDED_RAW_REQUEST);
        if ((postBody == null) && !request.isBinary()) {
            postBody = request.getBodyAsString();
        }
        return postBody;
    }

}
