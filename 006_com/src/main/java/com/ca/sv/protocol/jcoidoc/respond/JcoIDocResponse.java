/*
 * Wraps one virtual-service response so it can be sent later as an IDoc to a named destination
 * system. When it runs, the response body is turned into an IDoc message by IdocMessageConverter
 * and handed to the JcoIdocConnector singleton for that destination. Before persisting,
 * prepareForPersistence must be called. It keeps only the body text and drops the response object.
 * Later, deliver rebuilds a response from that text and runs the send. The delay is only stored
 * and returned here; the sending itself never reads it.
 */
package com.ca.sv.protocol.jcoidoc.respond;

import com.ca.sv.protocol.jcoidoc.IdocMessage;
import com.ca.sv.protocol.jcoidoc.connector.JcoIdocConnector;
import com.ca.sv.protocol.jcoidoc.server.IdocMessageConverter;
import com.obvelor.lisa.utils.Profiler;
import com.obvelor.lisa.vse.stateful.PersistableDelayedResponse;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delayed response that converts a VSE response into an IDoc and sends it to the destination system.
 */
class JcoIDocResponse implements Runnable, PersistableDelayedResponse, Serializable {

    private static final Logger log = LoggerFactory.getLogger(JcoIDocResponse.class);
	private static final long serialVersionUID = 1L;
	/**
	 * Null from prepareForPersistence until deliver builds a new one from the saved body text.
	 */
	private transient TransientResponse response; // can't serialize TransientResponse
    private String persistedBodyText;
    private String responseDestination;
    private long delay;

    JcoIDocResponse(String responseDestination, TransientResponse response) {
        this.responseDestination = responseDestination;
        this.response = response;
        if (log.isTraceEnabled()) {
            log.trace("JcoIdocResponse {} created {}", super.toString(), response.toString());
        }
    }

    @Override
    public void run() {
        // Profiling covers conversion and send. finish runs in finally so the timing closes even
        // when conversion throws because the body is not parsable IDoc XML.
        Profiler p = Profiler.start(this, "doRespondLater");
        try {
            IdocMessage idocMessage = IdocMessageConverter.convertBodyCarrier(responseDestination, response);
            JcoIdocConnector connector = JcoIdocConnector.getInstance();
            if (log.isTraceEnabled()) {
                log.trace("Sending response {} {}", super.toString(), idocMessage.getIdocXML());
            }
            connector.sendIdocMessage(responseDestination, idocMessage);
        } finally {
            if (p != null) {
                p.finish();
            }
        }
    }

    @Override
    public void prepareForPersistence() {
        // Only the body text is kept. Metadata on the response is not saved, so deliver rebuilds a
        // response from the body alone.
        persistedBodyText = response.getBodyAsString();
        response = null;
    }

    @Override
    public void deliver() {
        log.debug("woke up for delayed persistent message");
        Response r = new Response();
        r.setBody(persistedBodyText);
        persistedBodyText = null; // allow immediate GC
        response = new TransientResponse(r);
        run();
    }

    @Override
    public void setDelay(long delay) {
        this.delay = delay;
    }

    @Override
    public long getDelay() {
        return delay;
    }

}
