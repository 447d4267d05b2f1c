/*
 * Runs one shared playback session per key: the static cache gives each caller for a key the same
 * handler, whose EndpointManager connects to the endpoints and announces the programs to replay.
 * Incoming CICS link requests are queued for getNextMessage, and error reports are logged. Callers
 * bracket their use with registerInterest and deregisterInterest; when the last party leaves, or a
 * consumer is interrupted, stop answers the queued requests, ends playback, closes the endpoints
 * and removes the handler from the cache.
 */
package com.obvelor.lisa.vse.stateful.protocol.cics;

import com.obvelor.lisa.test.TestExec;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final class PlaybackMessageHandler implements MessageHandler {

    private static final Log log = LogFactory.getLog(PlaybackMessageHandler.class.getName());

    private static final Map<String, PlaybackMessageHandler> cache = new HashMap<String, PlaybackMessageHandler>();

    /**
     * Creates and caches a handler only when specs are given; with null specs this is a plain
     * lookup that may return null.
     */
    static final synchronized PlaybackMessageHandler getHandler(String key, List<EndpointSpec> specs, Map<CICSRegion, List<String>> programs, EndpointManager.StatusListener listener) {
        PlaybackMessageHandler handler = cache.get(key);
        if (handler == null && specs != null) {
            handler = new PlaybackMessageHandler(key, specs, programs, listener);
            cache.put(key, handler);
        }
        return handler;
    }

    static final synchronized PlaybackMessageHandler getHandler(String key) {
        return cache.get(key);
    }

    private String key;
    private EndpointManager manager;
    private TestExec testExec;
    private boolean connected;
    private Map<CICSRegion, List<String>> programs;
    private AtomicInteger interestedParties;
    private LinkedBlockingQueue<Message> queue;

    private PlaybackMessageHandler(String key, List<EndpointSpec> specs, Map<CICSRegion, List<String>> programs, EndpointManager.StatusListener listener) {
        this.key = key;
        this.programs = programs;
        this.manager = new EndpointManager(specs, this);
        manager.addStatusListener(listener);
        this.interestedParties = new AtomicInteger(0);
        this.connected = false;
        this.queue = new LinkedBlockingQueue<Message>();
    }

    boolean isConnected() {
        return connected;
    }

    /**
     * Returns true only if connecting and broadcasting the begin-playback message both finish
     * without throwing; any failure is logged.
     */
    boolean connect(TestExec testExec) {
        this.testExec = testExec;
        connected = false;
        try {
            manager.connect(testExec);
            manager.broadcast(Utils.createBeginPlaybackMessage(programs));
            connected = true;
        } catch (Throwable th) {
            log.error("Unable to initiate connections to our endpoints.", th);
            connected = false;
        }
        return connected;
    }

    /**
     * Always returns null, so nothing is answered right away; link requests wait in the queue for
     * a consumer.
     */
    public Message processMessage(Message message) {
        MessageReader reader = new MessageReader(message);
        String type = reader.readString();

        if (Utils.CICS_LINK.equals(type)) {
            queue.offer(message);
        } else if (Utils.ERROR_MESSAGE.equals(type)) {
            // The leading boolean picks the log level: true logs the text as an error, false as a
            // warning.
            if (reader.readBoolean()) {
                log.error(reader.readString());
            } else {
                log.warn(reader.readString());
            }
        } else {
            log.warn("Received a message that we don't know what to do with of type: " + type);
        }

        return null;
    }

    public void readThreadEnded(Endpoint endpoint) {
        if (manager != null) {
            manager.endpointClosed(endpoint);
            // Once every endpoint has closed, and only after connect has run at least once, the
            // manager is closed and the connections are rebuilt.
            if (manager.getEndpointCount() == 0 && testExec != null) {
                manager.close();
                connect(testExec);
            }
        }
    }

    Message getNextMessage() {
        Message message = null;
        try {
            message = queue.take();
            // The sentinel is put back so that every other blocked consumer also wakes up and gets
            // null.
            if (message == Endpoint.DEATH) {
                queue.offer(Endpoint.DEATH);
                message = null;
            }
        } catch (InterruptedException ie) {
            // An interrupt shuts the whole session down, then restores the interrupt flag for the
            // caller.
            stop();
            Thread.currentThread().interrupt();
        }
        return message;
    }

    synchronized void registerInterest() {
        interestedParties.incrementAndGet();
    }

    synchronized void deregisterInterest() {
        if (interestedParties.decrementAndGet() < 1) {
            stop();
        }
    }

    private void stop() {
        if (manager != null) {
            List<Message> leftovers = new LinkedList<Message>();
            interestedParties.set(0);
            manager.suspendConnectionAttempts();
            queue.drainTo(leftovers);
            queue.offer(Endpoint.DEATH);
            for (Message message : leftovers) {
                // Each leftover link request gets a reply that holds only the CICSLink type and
                // carries the request's correlation id.
                MessageBuilder builder = Utils.startMessage(Utils.CICS_LINK);
                try {
                    builder.createMessage(message).reply();
                } catch (IOException ioe) {
                    log.error("An error occurred trying to send a cleanup reply.", ioe);
                }
            }
            manager.broadcast(Utils.createEndPlaybackMessage(programs));
            EndpointManager hold = manager;
            // Clearing the field before close makes stop run only once, and makes readThreadEnded
            // ignore endpoints that close now, so no reconnect starts.
            manager = null;
            hold.close();
            // Takes the same class lock the static getHandler methods hold, so the cache is not
            // changed concurrently.
            synchronized (PlaybackMessageHandler.class) {
                cache.remove(key);
            }
        }
    }

}
