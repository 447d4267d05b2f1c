/*
 * Binds one Request to one Response under an id that is unique within the process, and writes both
 * as nested XML. The assembled and discard flags are plain state that callers set and read.
 * getRoundTripTime needs both sides set.
 */
package com.obvelor.lisa.web.recorder3;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The RequestResponsePair pairs a request with a response.
 */

public class RequestResponsePair {

    public static final String PAIR_TAG = "RequestResponsePair";
    public static final @NonNls String ID_ATTR = "id";
    public static final @NonNls String REQ_ID_ATTR = "reqId";
    public static final @NonNls String RESP_ID_ATTR = "respId";

    /**
     * Starts at 100 and is incremented before use, so the first pair gets id 101; being atomic,
     * concurrent constructions never share an id.
     */
    private static AtomicInteger ID_GEN = new AtomicInteger(100);

    private Request req;
    private Response resp;
    private int id = 0;
    private boolean discard = false;

    private boolean assembled = false;

    public RequestResponsePair() {
        id = ID_GEN.incrementAndGet();
    }

    public int getId() {
        return id;
    }

    public Request getReq() {
        return req;
    }

    public Response getResp() {
        return resp;
    }

    public void setReq(Request req) {
        this.req = req;
    }

    public void setResp(Response resp) {
        this.resp = resp;
    }

    public void toXML(PrintWriter pw) {
        toXML(pw, true, true);
    }

    public boolean isAssembled() {
        return assembled;
    }

    public void setAssembled(boolean assembled) {
        this.assembled = assembled;
    }

    public boolean isDiscard() {
        return discard;
    }

    public void setDiscard(boolean discard) {
        this.discard = discard;
    }

    /**
     * reqId and respId attributes appear only for sides that are set, and the request is always
     * written before the response inside the pair element.
     */
    public void toXML(PrintWriter pw, boolean logHeaders, boolean logPayload) {
        Map attrs = new HashMap();
        attrs.put(ID_ATTR, id);
        if (req != null) {
            attrs.put(REQ_ID_ATTR, req.getId());
        }
        if (resp != null) {
            attrs.put(RESP_ID_ATTR, resp.getId());
        }

        XMLUtils.streamOpenTag(pw, PAIR_TAG, attrs);
        pw.println();

        // callback for request serialization
        if (req != null) {
            req.toXML(pw, logHeaders, logPayload);
        }

        // callback for response serialization
        if (resp != null) {
            resp.toXML(pw, logHeaders, logPayload);
        }

        XMLUtils.streamCloseTag(pw, PAIR_TAG);
    }

    /**
     * Response end minus request start, in milliseconds; for example a start of 1000 and an end of
     * 1250 gives 250. Either side being null causes a NullPointerException.
     */
    public long getRoundTripTime() {
        return resp.getEndTime() - req.getStartTime();
    }
}
