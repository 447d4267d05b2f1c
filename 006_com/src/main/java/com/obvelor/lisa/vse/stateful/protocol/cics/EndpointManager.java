package com.obvelor.lisa.vse.stateful.protocol.cics;

import com.obvelor.lisa.test.TestExec;

import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//Wrapper object for CICS endpoints.  This is the main point of interaction
//between the Exchange Manager and the user interface.
//
final class EndpointManager {
  private static final Log log = LogFactory.getLog(EndpointManager.class);

  ////////////////////////////////////////////////////////////
  // Class methods
  //////////////////////////

  // The thread ID generator.
  private static final AtomicLong ID_GEN = new AtomicLong(0);

  // Starts the specified runnable in a daemon thread with a name
  // similar to the supplied name.
  //
  static final void startThread(String name, Runnable task) {
    Thread t = new Thread(task);
    // The trailing dash separates the name from the sequence number, so "CICS-Connect-Thread" and
    // "CICS-Connect-Thread-" both yield names such as "CICS-Connect-Thread-3".
    if (!name.endsWith("-")) {
      name = name + "-";
    }
    t.setName(name + ID_GEN.incrementAndGet());
    // Daemon threads do not keep the JVM alive, so a connector still retrying never blocks
    // shutdown.
    t.setDaemon(true);
    t.start();
  } // startThread

  // Attempts to create a connection to the specified CICS broker,
  // waiting until it becomes available if it is not running when
  // first called.
  //
  static final Endpoint createEndpoint(String hostname, int port, MessageHandler messageHandler, AtomicBoolean keepTrying)
                                                                                                                        throws Throwable {
    // The flag is checked only between attempts; a cancel takes effect after the current connect
    // or sleep ends, at most about 250 ms later on a refused connection.
    while (keepTrying.get()) {
      try {
        return new Endpoint(new Socket(hostname, port), messageHandler);
      } catch (UnknownHostException uhe) {
        // An unresolvable host is treated as a configuration error, so retrying stops at once
        // instead of looping forever.
        throw new IllegalArgumentException("Cannot resolve the specified host.");
      } catch (IllegalArgumentException iae) {
        // An IllegalArgumentException from the Endpoint constructor is reported as a non-broker
        // server; this catch also rewrites any IllegalArgumentException raised by the Socket
        // constructor, such as an out-of-range port.
        throw new IllegalArgumentException("The server at the host/port specified is not a LISA CICS broker.");
      } catch (ConnectException ce) {
        // Only a refused connection means the broker may still come up; any other connect failure
        // is rethrown. A ConnectException with a null message would throw NullPointerException
        // here.
        if (ce.getMessage().toLowerCase().indexOf("refused") >= 0) {
          // Keep trying.
          // Throttle the connect attempts to avoid
          // killing the CPU.
          try {
            Thread.sleep(250);
          } catch (InterruptedException ie) {
            // An interrupt ends the attempt quietly with null, which the caller treats as a
            // cancelled attempt rather than a failure.
            return null;
          }
        } else {
          throw ce;
        }
      } // catch
    } // while
    // Reached only when keepTrying was cleared; the null endpoint tells connectionAttemptComplete
    // the attempt was cancelled.
    return null;
  } // createEndpoint

  ////////////////////////////////////////////////////////////
  // Instance data
  //////////////////////////

  // The specification of endpoints to connect to when a connection is requested.
  private List<EndpointSpec> endpointSpecs;

  // The handler of new messages from the CICS broker.
  private MessageHandler messageHandler;

  // The list of threads trying to make connections to CICS brokers.
  private List<Connector> connectors;

  // The list of constructed endpoint objects.
  private List<Endpoint> activeEndpoints;

  // The list of constructed endpoint statuses.
  private List<EndpointSpec.Status> activeStatuses;

  // The list of messages that have been sent since the connection attempt
  // began.
  private List<Message> pendingMessages;

  // The sync lock for the active endpoint members.
  private Lock aeLock;

  ////////////////////////////////////////////////////////////
  // Constructor
  //////////////////////////

  // Creates a new endpoint manager with the specified endpoints
  // and message handler.
  //
  EndpointManager(List<EndpointSpec> endpointSpecs, MessageHandler messageHandler) {
    // The list is kept by reference, not copied, so later edits to it change what connect and
    // verifyEndpoints see.
    this.endpointSpecs = endpointSpecs;
    this.messageHandler = messageHandler;
    connectors = new ArrayList<Connector>();
    activeEndpoints = new ArrayList<Endpoint>();
    activeStatuses = new ArrayList<EndpointSpec.Status>();
    pendingMessages = new ArrayList<Message>();
    aeLock = new ReentrantLock();
    statusListeners = new ArrayList<StatusListener>();
    slLock = new ReentrantLock();
  } // EndpointManager constructor

  ////////////////////////////////////////////////////////////
  // Endpoint status listening methods
  //////////////////////////

  // A listener of status changes on endpoints.
  //
  interface StatusListener {

    // Notifies the listener that one of its endpoint status changed.
    //
    public void statusChanged(EndpointSpec.Status status);
  } // StatusListener

  // The list of status listeners.
  private List<StatusListener> statusListeners;

  // The sync lock for the status listener list.
  private Lock slLock;

  // Adds the specified object to the status listener list, if it is
  // not null and not already present in the list.
  //
  void addStatusListener(StatusListener listener) {
    slLock.lock();
    try {
      if (listener != null && !statusListeners.contains(listener)) {
        statusListeners.add(listener);
      }
    } finally {
      slLock.unlock();
    }
  } // addStatusListener

  // Removes the specified object from the status listener list.
  //
  void removeStatusListener(StatusListener listener) {
    slLock.lock();
    try {
      if (listener != null) {
        statusListeners.remove(listener);
      }
    } finally {
      slLock.unlock();
    }
  } // removeStatusListener

  // Notifies the status listeners of a change to the specified statuses.
  //
  private void fireStatusChanged(List<EndpointSpec.Status> statuses) {
    for (EndpointSpec.Status status : statuses) {
      fireStatusChanged(status);
    }
  } // fireStatusChanged

  // Notifies the status listeners of a change to the specified status.
  //
  private void fireStatusChanged(EndpointSpec.Status status) {
    // Listeners are called while slLock is held, so a listener that adds or removes listeners on
    // another thread would block until notification ends.
    slLock.lock();
    try {
      for (StatusListener listener : statusListeners) {
        listener.statusChanged(status);
      }
    } finally {
      slLock.unlock();
    }
  } // fireStatusChanged

  ////////////////////////////////////////////////////////////
  // Connection methods
  //////////////////////////

  // Verifies the endpoint specifications, then starts a connector for
  // each of them.
  //
  void connect(TestExec testExec) {
    // Validation runs before the lock is taken and before any connector starts, so one bad row
    // aborts the whole connect with nothing started.
    verifyEndpoints(testExec);
    aeLock.lock();
    try {
      String host;
      int port;
      for (EndpointSpec spec : endpointSpecs) {
        host = spec.resolveHost(testExec);
        port = spec.resolvePort(testExec);
        // Each spec's status object is shared with its connector and later with activeStatuses, so
        // resetting it here clears any previous error or connection state.
        spec.getStatus().reset();
        spec.getStatus().setMessage("Connecting...");
        Connector connector = new Connector(host, port, spec.getStatus());
        connectors.add(connector);
        connector.start();
      }
    } finally {
      aeLock.unlock();
    }
  } // connect

  // Checks the endpoint specifications to ensure that their host and port
  // information is correct.
  //
  private void verifyEndpoints(TestExec testExec) {
    // Specs are rebuilt from resolved host and port so validation checks the values after macro
    // resolution, not the raw editor text.
    List<EndpointSpec> aside = new ArrayList<EndpointSpec>(endpointSpecs.size());
    for (EndpointSpec spec : endpointSpecs) {
      String host = spec.resolveHost(testExec);
      int port = spec.resolvePort(testExec);
      aside.add(new EndpointSpec(host, Integer.toString(port)));
    }
    String message = EndpointPanel.validate(aside);
    if (message != null) {
      throw new IllegalArgumentException(message);
    }
  } // verifyEndpoints

  // Thread that attempts to create an endpoint connection to the
  // specified host/port until either one of our endpoint
  // objects is created or it is cancelled.
  //
  private final class Connector implements Runnable {
    private String host;
    private int port;
    private AtomicBoolean keepTrying;
    private EndpointSpec.Status status;

    // Creates a new connector thread for the specified host/port.
    //
    Connector(String host, int port, EndpointSpec.Status status) {
      this.host = host;
      this.port = port;
      this.status = status;
      keepTrying = new AtomicBoolean(true);
    } // Connector constructor

    // Executes this connector as a daemon thread.
    //
    void start() {
      startThread("CICS-Connect-Thread", this);
    } // start

    // Tries to create an endpoint to the cics broker, never giving up
    // as long as the keepTrying flag is true.
    //
    public void run() {
      Endpoint endpoint = null;
      Throwable failureCause = null;
      try {
        // Any Throwable, including errors, is captured so that connectionAttemptComplete always
        // runs and the connector is always removed from the list.
        endpoint = createEndpoint(host, port, messageHandler, keepTrying);
      } catch (Throwable t) {
        failureCause = t;
      }
      connectionAttemptComplete(this, endpoint, failureCause);
    } // run

    // Ends the connection attempt loop and lets this thread finish
    // execution.
    //
    void cancel() {
      keepTrying.set(false);
    } // cancel
  } // Connector

  // Called by the connector thread when its job is done.  If the connection
  // succeeded, the specified endpoint will be non-null.  Otherwise, it can be
  // assumed that the connection has been cancelled or has failed for some other
  // reason, and the attempt dropped.
  //
  void connectionAttemptComplete(Connector connector, Endpoint endpoint, Throwable failureCause) {
    EndpointSpec.Status status = connector.status;
    aeLock.lock();
    try {
      // Removal happens before the pending-message check below, so the last finishing connector
      // sees an empty list and clears the backlog.
      boolean wanted = connectors.remove(connector);
      if (endpoint != null && !wanted) {
        // The attempt was cancelled while connecting, so the new connection is not kept.
        endpoint.close();
      } else if (endpoint != null) {
        // activeEndpoints and activeStatuses are parallel lists; an endpoint and its status must
        // always be added and removed at the same index.
        activeEndpoints.add(endpoint);
        activeStatuses.add(status);
        startThread("CICS-Endpoint-Thread", endpoint);
        status.setConnected(true);
        status.setMessage("Connected");
        // Send each pending message to the new endpoint, one at a time.
        try {
          // Pending messages are replayed under aeLock so no broadcast can interleave, keeping the
          // new endpoint's message order the same as for endpoints already connected.
          for (Message message : pendingMessages) {
            endpoint.send(message);
          }
        } catch (Throwable t) {
          status.setConnected(false);
          status.setError(t.toString());
          log.error("An error occurred writing a pended message to a CICS broker.", t);
        }
      } else if (failureCause != null) {
        // IllegalArgumentException messages are already user-facing text from createEndpoint, so
        // they are shown as is and not logged as unexpected errors.
        status.setError(failureCause instanceof IllegalArgumentException ? failureCause.getMessage() : failureCause.toString());
        if (!(failureCause instanceof IllegalArgumentException)) {
          log.error("An error occurred trying to connect to a CICS broker.", failureCause);
        }
      }
      // Toss the pendingMessages if we've got nothing else
      // interested in them.
      if (connectors.size() == 0) {
        pendingMessages.clear();
      }
    } finally {
      aeLock.unlock();
    }
    // Listeners are notified after aeLock is released, so a listener may call back into this
    // manager without holding both locks at once.
    fireStatusChanged(status);
  } // connectionAttemptComplete

  ////////////////////////////////////////////////////////////
  // Broadcast methods
  //////////////////////////

  // Sends the specified message out to every connected endpoint.
  //
  void broadcast(Message message) {
    List<EndpointSpec.Status> updated = new ArrayList<EndpointSpec.Status>();
    aeLock.lock();
    try {
      Endpoint endpoint;
      int loop = 0;
      // The size is reread on each pass; the list cannot change meanwhile because aeLock is held
      // for the whole loop.
      while (loop < activeEndpoints.size()) {
        endpoint = activeEndpoints.get(loop);
        try {
          if (endpoint.isOpen()) {
            endpoint.send(message);
          }
        } catch (Throwable t) {
          handleException(t, endpoint, activeStatuses.get(loop), updated, "An error occurred broadcasting a message to a CICS broker.");
        }
        loop++;
      }
      // Store up the message in case we have a connection that's
      // not quite up yet.
      if (connectors.size() > 0) {
        pendingMessages.add(message);
      }
    } finally {
      aeLock.unlock();
    }
    fireStatusChanged(updated);
  } // broadcast

  ////////////////////////////////////////////////////////////
  // getCICSRegions
  //////////////////////////

  // Retrieves a list of CICS regions from all connections.
  //
  List<CICSRegion> getCICSRegions() {
    List<EndpointSpec.Status> updated = new ArrayList<EndpointSpec.Status>();
    Set<CICSRegion> result = new LinkedHashSet<CICSRegion>();
    Message request = Utils.createListCICSRegionsMessage();
    Endpoint endpoint;
    EndpointSpec.Status status;
    // The lock is released between iterations so a slow sendAndWait does not block other users of
    // the manager. The index is rechecked under the lock because close may clear the lists
    // meanwhile.
    for (int loop = 0; loop < getEndpointCount(); loop++) {
      endpoint = null;
      status = null;
      aeLock.lock();
      try {
        if (loop >= activeEndpoints.size()) {
          break;
        }
        endpoint = activeEndpoints.get(loop);
        status = activeStatuses.get(loop);
      } finally {
        aeLock.unlock();
      }
      // Closed endpoints keep their slot in the list and are skipped, so the indexes still match
      // activeStatuses.
      if (endpoint.isOpen()) {
        try {
          Message reply = endpoint.sendAndWait(request);
          try {
            // A LinkedHashSet drops regions reported by more than one broker while keeping the
            // order of first appearance.
            result.addAll(Utils.getCICSRegions(reply));
          } catch (IllegalArgumentException iae) {
            log.error("We got a reply from the List CICS Regions message that was not the right reply.", iae);
          }
        } catch (Throwable t) {
          handleException(t, endpoint, status, updated, "An error occurred retrieving a list of CICS regions from a CICS broker.");
        }
      }
    } // for
    fireStatusChanged(updated);
    return new ArrayList<CICSRegion>(result);
  } // getCICSRegions

  ////////////////////////////////////////////////////////////
  // getLoadedPrograms
  //////////////////////////

  // Retrieves a list of loaded programs for each region in the
  // provided list that matches the specified program name mask.
  //
  Map<CICSRegion, List<String>> getLoadedPrograms(List<CICSRegion> regions, String programNameMask) {
    List<EndpointSpec.Status> updated = new ArrayList<EndpointSpec.Status>();
    Map<CICSRegion, List<String>> result = new LinkedHashMap<CICSRegion, List<String>>();
    Message request = Utils.createListProgramsMessage(regions, programNameMask);
    Endpoint endpoint;
    EndpointSpec.Status status;
    for (int loop = 0; loop < getEndpointCount(); loop++) {
      endpoint = null;
      status = null;
      aeLock.lock();
      try {
        if (loop >= activeEndpoints.size()) {
          break;
        }
        endpoint = activeEndpoints.get(loop);
        status = activeStatuses.get(loop);
      } finally {
        aeLock.unlock();
      }
      if (endpoint.isOpen()) {
        try {
          Message reply = endpoint.sendAndWait(request);
          try {
            Map<String, List<String>> map = Utils.getProgramList(reply);
            CICSRegion region;
            List<String> list, programs;
            for (String sysId : map.keySet()) {
              region = null;
              for (CICSRegion test : regions) {
                if (sysId.equals(test.getSysId())) {
                  region = test;
                  break;
                }
              }
              // A sysId not among the requested regions gets a placeholder region using the sysId
              // for all three fields.
              if (region == null) {
                region = new CICSRegion(sysId, sysId, sysId);
              }
              list = map.get(sysId);
              programs = result.get(region);
              if (programs == null) {
                // The list from the reply is stored directly, so later merges from other brokers
                // append to that same list.
                result.put(region, list);
              } else {
                // Programs from several brokers for one region are merged without duplicates,
                // keeping first-seen order.
                for (String program : list) {
                  if (!programs.contains(program)) {
                    programs.add(program);
                  }
                }
              }
            } // for
          } catch (IllegalArgumentException iae) {
            log.error("We got a reply from the List Programs message that was not the right reply.", iae);
          }
        } catch (Throwable t) {
          handleException(t, endpoint, status, updated, "An error occurred retrieving a list of programs by region from a CICS broker.");
        }
      }
    } // for
    fireStatusChanged(updated);
    return result;
  } // getLoadedPrograms

  ////////////////////////////////////////////////////////////
  // Utility methods
  //////////////////////////

  // Helper method to deal with close exceptions.
  //
  private void handleException(Throwable t, Endpoint endpoint, EndpointSpec.Status status, List<EndpointSpec.Status> updated, String msg) {
    // When the endpoint's reader has already failed, that earlier cause is reported instead of the
    // send error it led to.
    Throwable cause = endpoint.getReadEndCause();
    if (cause == null) {
      cause = t;
    }
    status.setConnected(false);
    status.setError(cause.toString());
    updated.add(status);
    log.error(msg, t);
  } // handleException

  // Returns the number of active endpoints.
  //
  int getEndpointCount() {
    aeLock.lock();
    try {
      return activeEndpoints.size();
    } finally {
      aeLock.unlock();
    }
  } // getEndpointCount

  // Called by a closing endpoint.
  //
  void endpointClosed(Endpoint endpoint) {
    EndpointSpec.Status status = null;
    aeLock.lock();
    try {
      // An endpoint not in the list, such as one removed by close, is ignored, and no event is
      // fired.
      int offset = activeEndpoints.indexOf(endpoint);
      if (offset >= 0) {
        status = activeStatuses.get(offset);
        status.setConnected(false);
      }
    } finally {
      aeLock.unlock();
    }
    if (status != null) {
      fireStatusChanged(status);
    }
  } // endpointClosed

  // Cancels any active connection attempts.
  //
  void suspendConnectionAttempts() {
    aeLock.lock();
    try {
      for (Connector connector : connectors) {
        connector.cancel();
      }
      // Connectors are only flagged to stop; a connector that finishes later still calls
      // connectionAttemptComplete, which closes its endpoint instead of adding it.
      connectors.clear();
      pendingMessages.clear();
    } finally {
      aeLock.unlock();
    }
  } // suspendConnectionAttempts

  // Closes the connections to the endpoint brokers, suspending any connect
  // attempts.
  //
  void close() {
    // Connection attempts are stopped first so no new endpoint is added while the existing ones
    // are being closed.
    suspendConnectionAttempts();
    aeLock.lock();
    try {
      for (int loop = 0; loop < activeEndpoints.size(); loop++) {
        if (activeEndpoints.get(loop).isOpen()) {
          activeEndpoints.get(loop).close();
          activeStatuses.get(loop).setConnected(false);
        }
      }
      activeEndpoints.clear();
      activeStatuses.clear();
    } finally {
      aeLock.unlock();
    }
  } // close
} // EndpointManager
