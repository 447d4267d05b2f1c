package com.obvelor.lisa.vse.stateful.protocol.jdbc;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.jdbc.driver.Datum;
import com.obvelor.lisa.vse.jdbc.driver.Endpoint;
import com.obvelor.lisa.vse.jdbc.driver.Entity;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// Wraps the connection of distributed endpoints for our JDBC implementation
// via the handlers we export with the Endpoint class.  To use the handler, it
// must be connected.  This allocates all our underlying resources, which must
// be later cleaned up once no one is interested in us anymore.  Handlers are
// cached by key; the private constructor ensures only a single instance per
// key is created.
// We need to be careful not to block the input thread here.  We'll collect
// all the requests on an incoming queue, and another thread takes them off
// the queue to do the work, to allow the input thread to immediately return.

final class CallHandler extends Endpoint.CallHandler {

    private static final Log log = LogFactory.getLog(CallHandler.class.getName());
    private static final Map<String, CallHandler> cache = new HashMap<String, CallHandler>();
    private String key;
    private EndpointManager manager;
    private TestExec testExec;
    private boolean connected;
    private List<Entity> players;
    private AtomicInteger interestedParties;
    private LinkedBlockingQueue<Endpoint.AsynchronousCall> queue;

    // I only allow one handler per key.
    // 
    static final synchronized CallHandler getHandler(final String key,
            List<EndpointSpec> l, List<Entity> players,
            EndpointManager.StatusListener listener) throws IOException {
        CallHandler handler = cache.get(key);
        // Creation happens only when a spec list is given, so a null list turns this into a pure
        // lookup; synchronization keeps two callers from both building a handler for one key.
        if (handler == null && l != null) {
            handler = new CallHandler(key, l, players, listener);
            cache.put(key, handler);
        }
        return handler;
    }

    /**
     * Unsynchronized read of the shared map; returns null once stop() has removed the key or if no
     * handler was ever created.
     */
    static final CallHandler getHandler(final String key) {
        return cache.get(key);
    }

    private CallHandler(final String key, List<EndpointSpec> l, List<Entity> players, EndpointManager.StatusListener listener) {
        this.key = key;
        this.players = players;
        // The manager receives this handler, so the endpoints it opens deliver their calls back
        // here.
        manager = new EndpointManager(l, this);
        manager.addStatusListener(listener);
        interestedParties = new AtomicInteger(0);
        connected = false;
        queue = new LinkedBlockingQueue<Endpoint.AsynchronousCall>();
    }

    boolean isConnected() {
        return connected;
    }

    //
    // The manager calls can throw anything, so everything is caught here.
    final boolean connect(TestExec te) {
        testExec = te;
        // Cleared first so a failed reconnect attempt never leaves a stale true behind.
        connected = false;
        try {
            // First, acquire all the connections.
            //
            manager.connect(te);

            // Next, change the state on all those endpoints.
            //
            // we will also need to persist the state with a broadcast, telling
            // all players what to do when we change state.
            manager.broadcast(new Datum.ChangeState(players, 3));
            connected = true;
        } catch (final Throwable e) {
            log.error("Unable to initiate connections to our endpoints.", e);
            connected = false;
        }
        return connected;
    }

    @Override
    public boolean areCallsSynchronous() {
        // Returning false routes every call through handleAsynchronousCall, so the input thread
        // only enqueues.
        return false;
    }

    @Override
    public void handleAsynchronousCall(
            Endpoint.AsynchronousCall asynchronousCall) {
        // The queue is unbounded, so offer() never rejects and never blocks the input thread.
        queue.offer(asynchronousCall);
    }

    @Override
    public void readThreadEnded(Endpoint ep) {
        // Before connect() has run, or after stop() has nulled the manager, a dead read thread is
        // ignored.
        final EndpointManager m = manager;
        if (null == m || null == testExec) {
            // Not much we can do here...
        } else {
            // Reconnect the endpoint and broadcast the state change to all
            // the players again.
            //
            m.reconnect(ep, this, testExec);
            m.broadcast(new Datum.ChangeState(players, 3));
        }
    }

    // This call blocks, and should only be called by the handler in the
    // endpoint specific thread.  Note, this can return a null if the queue
    // has been stopped.  That means the endpoint thread that asked for this
    // should die!
    // 
    Endpoint.AsynchronousCall getNextCall() {
        Endpoint.AsynchronousCall call = null;
        try {
            // Note, if I get the marker back, I must put it back on the queue
            // for any other threads just in case.  I, however, will not return
            // it since it will signal I need to shut down!
            //
            call = queue.take();
            // The marker is identified by reference, not by equals().
            if (call == Endpoint.MARKER_ASYNC_CALL) {
                queue.offer(Endpoint.MARKER_ASYNC_CALL);
                call = null;
            }
        } catch (final InterruptedException ie) {
            // An interrupted waiter shuts the whole handler down and returns null, not just its
            // own thread.
            stop();
        }
        return call;
    }

    // I will keep count of the number of endpoints which are currently
    // interested in me.  When I hit zero, I will cleanup and destroy
    // my cached state.
    // 
    synchronized void registerInterest() {
        // The counter can climb again after stop() reset it, but the handler is already gone from
        // the cache by then.
        interestedParties.incrementAndGet();

    }

    synchronized void deregisterInterest() {
        // Stops at the first drop to zero or below; a deregister with no matching register also
        // triggers stop().
        if (interestedParties.decrementAndGet() < 1) {
            stop();
        }
    }

    private synchronized void stop() {
        // The null manager marks a handler that is already stopped, so repeated calls do nothing.
        if (null == manager) {
            return;
        }

        // 
        // It's possible and likely that someone may be sitting on
        // the take() above waiting on a call at this very moment.
        // If so, I will send the marker which will be propagated
        // around and everyone should end up shutting down, if 
        // they are sitting on the take().
        //
        // I need to get everything waiting on the queue notified.
        //
        // Collect what's already on the queue.
        //
        final List<Endpoint.AsynchronousCall> leftovers = new LinkedList<Endpoint.AsynchronousCall>();
        // Reset so any later deregister sees a fresh count and does not call stop() again on an
        // already stopped handler.
        interestedParties.set(0);
        // Suspended before draining so a reconnect cannot feed new calls in while the queue is
        // emptied.
        manager.suspendConnectionAttempts();
        queue.drainTo(leftovers);
        // Offered only after the drain, so the marker is not swept into the leftovers.
        queue.offer(Endpoint.MARKER_ASYNC_CALL);

        //
        // I need to flush those out so something doesn't get stuck below.
        //
        for (final Endpoint.AsynchronousCall call : leftovers) {
            if (call != Endpoint.MARKER_ASYNC_CALL) {
                try {
                    // A null reply releases each caller still waiting on a pending request; IO
                    // failures are ignored so every leftover gets a reply.
                    call.respondWith(null);
                } catch (final IOException e) {
                    // NOOP
                }
            }
        }
        // Broadcast the state change, then close out all the connections.
        //
        manager.broadcast(new Datum.ChangeState(players, 1));
        final EndpointManager hold = manager;
        // Cleared before close() so readThreadEnded, fired as connections drop, skips its
        // reconnect.
        manager = null;
        hold.close();
        // Removed last; getHandler(key) with specs then builds a fresh handler.
        synchronized (CallHandler.class) {
            cache.remove(key);
        }
    }
}
