/*
 * Opens a socket to every port of each configured host and port range, wraps each one as an
 * Endpoint, and sends requests to all connected endpoints while tracking each slot's state in its
 * spec's Status. connect starts one daemon Connector thread per port. Each Connector retries until
 * it connects, fails or is cancelled, then reports through connectionAttemptComplete, which
 * registers the endpoint and replays messages broadcast while attempts were pending. Active
 * endpoints, their Status objects and their slot indexes sit in three parallel lists guarded by
 * aeLock. Queries call each open endpoint outside that lock and merge the results.
 */
package com.obvelor.lisa.vse.stateful.protocol.jdbc;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.jdbc.driver.Call;
import com.obvelor.lisa.vse.jdbc.driver.Endpoint;
import com.obvelor.lisa.vse.jdbc.driver.Entity;

import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Connect to one or more JDBC VSE simulation driver versions.
 */

final class EndpointManager {

  private static final Log log = LogFactory.getLog(EndpointManager.class.getName());

  // Thread name logic
  private static final AtomicLong ID_GEN = new AtomicLong(0);

  /**
   * Every thread gets a unique suffix from the shared ID_GEN counter, so two connect threads are
   * named "JDBC-Connect-Thread-1" and "JDBC-Connect-Thread-2"; the dash is added only when the
   * name lacks one. Threads are daemons, so open endpoints and pending attempts do not keep the
   * JVM alive.
   */
  static final void startThread(String name, Runnable runner) {
    final Thread java7ThreadFix = new Thread(runner);
    if (!name.endsWith("-")) {
      name += "-";
    }
    java7ThreadFix.setName(name + ID_GEN.incrementAndGet());
    java7ThreadFix.setDaemon(true);
    java7ThreadFix.start();
  }
  // END: Thread name logic
  
  private static Map<Endpoint,String[]> endpointAndHostPort = Collections.synchronizedMap(new HashMap<Endpoint,String[]>());

  private List<EndpointSpec> endpointSpecs;
  private Endpoint.CallHandler callHandler;
  /**
   * Connectors whose attempt has not completed yet. A Connector removes itself in
   * connectionAttemptComplete, and while this list is non-empty, broadcasts are also queued in
   * pendingMessages.
   */
  private List<Connector> connectors;
  /**
   * activeEndpoints, activeStatuses and endpointIndexes are appended together and cleared
   * together, so one position names one endpoint, its Status and its slot within that Status.
   */
  private List<Endpoint> activeEndpoints;
  private List<EndpointSpec.Status> activeStatuses;
  private List<Integer> endpointIndexes;
  /**
   * Messages broadcast while any connector was pending, replayed in order to each endpoint that
   * connects afterwards.
   */
  private List<Object> pendingMessages;
  /**
   * Guards connectors, the three active lists and pendingMessages.
   */
  private Lock aeLock;
  private List<StatusListener> statusListeners;
  /**
   * Guards statusListeners only; each method here that notifies does so after releasing aeLock.
   */
  private Lock slLock;

  /*
   * Create a socket then wrap it as an Endpoint.
   */
  static final Endpoint createEndpoint(String host, int port, Endpoint.CallHandler callHandler, final AtomicBoolean keepTrying)
      throws Throwable {

    // Sleeps 250 ms between attempts while keepTrying holds, but only for a ConnectException whose
    // lower-cased message contains the resource text; any other connect failure is rethrown.
    // Returns null when cancelled or interrupted, which the Connector reports as neither endpoint
    // nor cause.
    while (keepTrying.get()) {
      try {
        Endpoint endpoint = new Endpoint(new Socket(host, port), callHandler);
        // Records host and port so reconnect can rebuild the connection from the Endpoint alone;
        // the port is stored as text and parsed back there.
        endpointAndHostPort.put(endpoint, new String[]{host, "" + port});
        return endpoint;
      } catch (UnknownHostException uhe) {
        // An unresolvable host is not retried.
        throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.protocol.cics.EndpointManager.str.0", new String[0]));
      } catch (IllegalArgumentException iae) {
        // Socket rejects a port outside 0 to 65535 with IllegalArgumentException; it is rethrown
        // with a localized message and not retried.
        throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.EndpointManager.str.0", new String[0]));
      } catch (ConnectException ce) {
        if (ce.getMessage().toLowerCase().indexOf(
            ModuleVSE.resources.get("autogen.vse.stateful.protocol.cics.EndpointManager.str.2", new String[0])) < 0) {
          throw ce;
        }

        try {
          // The flag is rechecked only after this pause, so a cancel takes effect once the current
          // socket call returns.
          Thread.sleep(250);
        } catch (InterruptedException ignore) {
          return null;
        }
      }
    }

    return null;
  }

  // Contructor
  EndpointManager(final List<EndpointSpec> specs, final Endpoint.CallHandler ch) {
    ((this).endpointSpecs) = specs;
    ((this).callHandler) = ch;
    ((this).connectors) = new ArrayList<Connector>();
    ((this).activeEndpoints) = new ArrayList<Endpoint>();
    ((this).activeStatuses) = new ArrayList<EndpointSpec.Status>();
    ((this).endpointIndexes) = new ArrayList<Integer>();
    ((this).pendingMessages) = new ArrayList<Object>();
    ((this).aeLock) = new ReentrantLock();

    ((this).statusListeners) = new ArrayList<StatusListener>();
    ((this).slLock) = new ReentrantLock();
  }
  // END: Contructor

  // Status listener
  interface StatusListener {
    void statusChanged(final EndpointSpec.Status status);
  }

  /**
   * Null and already-registered listeners are ignored, so each listener is notified once per
   * change.
   */
  void addStatusListener(final StatusListener statusListener) {
    (slLock).lock();
    try {
      if ((statusListener != null) && !(statusListeners).contains(statusListener)) {
        (statusListeners).add(statusListener);
      }
    } finally {
      (slLock).unlock();
    }
  }

  void removeStatusListener(final StatusListener statusListener) {
    (slLock).lock();
    try {
      if (statusListener != null) {
        (statusListeners).remove(statusListener);
      }
    } finally {
      (slLock).unlock();
    }
  }

  /**
   * Fires once per entry, so a Status that failed on two endpoints is announced twice.
   */
  private void fireStatusChanged(final List<EndpointSpec.Status> changedList) {
    for (final EndpointSpec.Status status : changedList) {
      fireStatusChanged(status);
    }
  }

  /**
   * Listeners run on the caller's thread while slLock is held, so add or remove calls from other
   * threads wait until every listener has returned.
   */
  private void fireStatusChanged(final EndpointSpec.Status status) {
    (slLock).lock();
    try {
      for (final StatusListener statusListener : (this).statusListeners) {
        statusListener.statusChanged(status);
      }
    } finally {
      (slLock).unlock();
    }
  }
  // END: Status listener

  // Connection: connect to all endpoints
  void connect(final TestExec ctx) {
    // Validation runs before any thread starts, so a bad spec throws IllegalArgumentException with
    // nothing connected.
    verifyEndpoints(ctx);
    (aeLock).lock();
    try {
      for (final EndpointSpec spec : (endpointSpecs)) {
        final String host = spec.resolveHost(ctx);
        final int basePort = spec.resolveBasePort(ctx);
        final int endPort = spec.resolveMaxPort(ctx);
        // Ports are inclusive at both ends: base 3000 and max 3002 give three connectors with slot
        // indexes 0, 1 and 2, and the Status is reset to that count.
        final int numEndpoints = (endPort - basePort) + 1;
        spec.getStatus().reset(numEndpoints);
        spec.getStatus().setMessage(
            ModuleVSE.resources.get("autogen.vse.stateful.protocol.cics.EndpointManager.str.3", new String[0]));
        // Connectors start while aeLock is held, so one that finishes quickly waits in
        // connectionAttemptComplete until every connector of every spec has been added.
        for (int loop = basePort; loop <= endPort; loop++) {
          final Connector connector = new Connector(host, loop, spec.getStatus(), loop - basePort);
          (connectors).add(connector);
          connector.start();
        }
      }
    } finally {
      (aeLock).unlock();
    }
  }

  /**
   * Rebuilds one connection from the host and port recorded when it was created, using the first
   * spec whose resolved host matches and whose range contains that port.
   */
  void reconnect(final Endpoint endPoint, final Endpoint.CallHandler callHandler, final TestExec ctx) {
    try {
      final String[] hostPortArray = endpointAndHostPort.get(endPoint);
      final String endPointHost = hostPortArray[0];
      final int endPointPort    = Integer.parseInt(hostPortArray[1]);
      endpointAndHostPort.remove(endPoint);

      EndpointSpec endPointSpec = null;
      for (final EndpointSpec spec : (endpointSpecs)) {
        final String host       = spec.resolveHost(ctx);
        final int basePort      = spec.resolveBasePort(ctx);
        final int endPort       = spec.resolveMaxPort(ctx);

        // StringUtils.equals treats two null hosts as equal.
        if (StringUtils.equals(host, endPointHost) &&
            (endPointPort >= basePort) &&
            (endPointPort <= endPort)) {
          endPointSpec = spec;
          break;
        }
      }

      // An endpoint matching no current spec is not reconnected; the finally block still drops its
      // mapping.
      if (endPointSpec == null) {
        return;
      }
      // Marks the old slot unconnected and notifies listeners. The old endpoint stays in the
      // active lists, and the new one is appended when its attempt succeeds.
      endpointClosed(endPoint);
      
      // The slot is the port's offset from the resolved base; for example, port 3002 with base
      // 3000 is slot 2, the slot connect gave it while the range is unchanged.
      final Connector connector = new Connector(endPointHost, endPointPort, endPointSpec.getStatus(), endPointPort - endPointSpec.resolveBasePort(ctx));
      (aeLock).lock();
      try {
        (connectors).add(connector);
      } finally {
        (aeLock).unlock();
      }
      // Started after aeLock is released, so the new attempt can complete without waiting on this
      // method.
      connector.start();
      
    } catch (NumberFormatException nfe) {
      throw new IllegalArgumentException("The port was incorrectly stored as a non-number: " + nfe);
    } finally {
      endpointAndHostPort.remove(endPoint);
    }
  }
  

  
  // Connection: connect to all endpoints - define endpoints before connecting
  private void verifyEndpoints(final TestExec ctx) {
    // Builds fresh specs from the values resolved against ctx, so EndpointPanel.validate checks
    // the host and ports that will actually be used.
    final List<EndpointSpec> cleanSpecs = new ArrayList<EndpointSpec>(endpointSpecs.size());
    for (final EndpointSpec spec : endpointSpecs) {
      final String host = spec.resolveHost(ctx);
      final int basePort = spec.resolveBasePort(ctx);
      final int endPort = spec.resolveMaxPort(ctx);
      cleanSpecs.add(new EndpointSpec(host, Integer.toString(basePort), Integer.toString(endPort)));
    }

    // A non-null result is the validation error text; null means every spec passed.
    final String message = EndpointPanel.validate(cleanSpecs);
    if (message != null) {
      throw new IllegalArgumentException(message);
    }
  }

  // Connection: connect to all endpoints - listen for insufficient or re-established endpoints
  void connectionAttemptComplete(final Connector connector, final Endpoint endpoint, final int index, final Throwable cause) {
    // Each Connector calls this once with an endpoint, a cause, or neither when its attempt was
    // cancelled or interrupted.
    final EndpointSpec.Status status = connector.status;
    (aeLock).lock();
    try {
      (connectors).remove(connector);

      if ((endpoint != null) && !(connector.keepTrying).get()) {
        // Cancelled while connecting: the late endpoint is closed rather than registered.
        endpointAndHostPort.remove(endpoint);
        endpoint.close();
      } else if (endpoint != null) {
        (activeEndpoints).add(endpoint);
        (activeStatuses).add(status);
        (endpointIndexes).add(Integer.valueOf(index));
        // The registered Endpoint runs on its own daemon thread.
        startThread("JDBC-Endpoint-Thread", endpoint);
        // The completed message is set only once every slot of this spec is connected.
        status.connected(index);
        if (status.isAllConnected()) {
          status.setMessage(ModuleVSE.resources.get("autogen.vse.stateful.protocol.cics.EndpointManager.str.5", new String[0]));
        }

        // Replays queued broadcasts in their original order, so a late endpoint sees the same
        // sequence as earlier ones. The first failed send stops the replay and marks this slot
        // unconnected.
        try {
          for (final Object message : (pendingMessages)) {
            endpoint.send(message);
          }
        } catch (Throwable e) {
          status.unconnected(index);
          status.setError(e.toString());
          log.error("An error occurred writing a pended message to a JDBC driver.", e);
        }
      } else if (cause != null) {
        // An IllegalArgumentException carries a localized message from createEndpoint and is shown
        // without logging. Other failures show their toString and are logged.
        status.setError(cause instanceof IllegalArgumentException ? cause.getMessage() : cause.toString());
        if (!(cause instanceof IllegalArgumentException)) {
          log.error("An error occurred trying to connect to a JDBC driver.", cause);
        }
      }

      // With no attempts left, every endpoint that connected has had the replay, so the queue is
      // dropped.
      if ((connectors).size() == 0) {
        (pendingMessages).clear();
      }
    } finally {
      (aeLock).unlock();
    }
    // Fired after aeLock is released, and also when the attempt was cancelled or produced nothing.
    fireStatusChanged(status);
  }

  /**
   * Sends to each open active endpoint in list order and skips closed ones. A failed send marks
   * that slot unconnected without stopping the loop.
   */
  void broadcast(final Object message) {
    final List<EndpointSpec.Status> changedList = new ArrayList<EndpointSpec.Status>();
    (aeLock).lock();
    try {
      for (int loop = 0; loop < (activeEndpoints).size(); loop++) {
        final Endpoint endpoint = (activeEndpoints).get(loop);
        try {
          if (endpoint.isOpen()) {
            endpoint.send(message);
          }
        } catch (Throwable e) {
          final EndpointSpec.Status status = (activeStatuses).get(loop);
          final int index = (endpointIndexes).get(loop).intValue();
          status.unconnected(index);
          status.setError(e.toString());
          changedList.add(status);
          log.error("An error occurred broadcasting a message to a JDBC driver.", e);
        }
      }

      // Queued only while attempts are pending, so endpoints that connect later still receive it.
      if ((connectors).size() > 0) {
        (pendingMessages).add(message);
      }
    } finally {
      (aeLock).unlock();
    }

    fireStatusChanged(changedList);
  }

  // Message: recording entities
  List<Entity> getRecordingEntities() {
    final List<EndpointSpec.Status> changedList = new ArrayList<EndpointSpec.Status>();
    // LinkedHashSet merges entities reported by several drivers and keeps them in first-seen
    // order.
    final Set<Entity> toReturn = new LinkedHashSet<Entity>();
    // The count is read under its own lock on each pass, and each endpoint is fetched under a
    // separate short lock. The remote call itself runs without aeLock, so a slow driver does not
    // block broadcast or connection completion. The slot index is read under the same short lock.
    for (int loop = 0; loop < getEndpointCount(); loop++) {
      Endpoint endpoint = null;
      EndpointSpec.Status status = null;
      int endpointIndex = 0;
      (aeLock).lock();
      try {
        // The lists can shrink between the count check and this lock, for example when close
        // clears them, so the loop ends instead of indexing past the end.
        if (loop >= (activeEndpoints).size()) {
          break;
        }
        endpoint = (activeEndpoints).get(loop);
        status = (activeStatuses).get(loop);
        endpointIndex = (endpointIndexes).get(loop).intValue();
      } finally {
        (aeLock).unlock();
      }
      // Closed endpoints are skipped without changing their status.
      if (endpoint.isOpen()) {
        try {
          final Call.GetRecordingEntities call = new Call.GetRecordingEntities(endpoint);
          toReturn.addAll(call.getEntities());
        } catch (Throwable e) {
          // If the endpoint recorded a cause for its read side ending, that cause is shown instead
          // of the call's own exception.
          Throwable actualCause = endpoint.getReadEndCause();
          if (actualCause == null) {
            actualCause = e;
          }
          status.unconnected(endpointIndex);
          status.setError(actualCause.toString());
          changedList.add(status);
          log.error("An error occurred retrieving a list of entities for recording from a JDBC VSE simulation driver.", e);
        }
      }
    }

    fireStatusChanged(changedList);

    return new ArrayList<Entity>(toReturn);
  }

  // Message: simulated driver classnames
  List<String> getDriverClassNames() {
    // Uses the same per-endpoint pattern as getRecordingEntities; class names from all drivers are
    // merged without duplicates in first-seen order.
    final List<EndpointSpec.Status> changedList = new ArrayList<EndpointSpec.Status>();
    final Set<String> toReturn = new LinkedHashSet<String>();
    for (int loop = 0; loop < getEndpointCount(); loop++) {
      Endpoint endpoint = null;
      EndpointSpec.Status status = null;
      int endpointIndex = 0;
      (aeLock).lock();
      try {
        if (loop >= (activeEndpoints).size()) {
          break;
        }
        endpoint = (activeEndpoints).get(loop);
        status = (activeStatuses).get(loop);
        endpointIndex = (endpointIndexes).get(loop).intValue();
      } finally {
        (aeLock).unlock();
      }
      if (endpoint.isOpen()) {
        try {
          final Call.GetLoadedDrivers call = new Call.GetLoadedDrivers(endpoint);
          toReturn.addAll(call.getClassNames());
        } catch (Throwable e) {
          Throwable actualCause = endpoint.getReadEndCause();
          if (actualCause == null) {
            actualCause = e;
          }
          status.unconnected(endpointIndex);
          status.setError(actualCause.toString());
          changedList.add(status);
          log.error("An error occurred retrieving a list of drivers from a JDBC VSE simulation driver.", e);
        }
      }
    }

    fireStatusChanged(changedList);

    return new ArrayList<String>(toReturn);
  }

  // Message: sql statistics
  Map<Entity, Map<String, Integer>> getSQLStatistics() {
    // Merges per-entity counts from all endpoints by summing field by field; the LinkedHashMap
    // keeps entities in first-seen order.
    final List<EndpointSpec.Status> changedList = new ArrayList<EndpointSpec.Status>();
    final Map<Entity, Map<String, Integer>> toReturn = new LinkedHashMap<Entity, Map<String, Integer>>();
    for (int loop = 0; loop < getEndpointCount(); loop++) {
      Endpoint endpoint = null;
      EndpointSpec.Status status = null;
      int endpointIndex = 0;
      (aeLock).lock();
      try {
        if (loop >= (activeEndpoints).size()) {
          break;
        }
        endpoint = (activeEndpoints).get(loop);
        status = (activeStatuses).get(loop);
        endpointIndex = (endpointIndexes).get(loop).intValue();
      } finally {
        (aeLock).unlock();
      }
      if (endpoint.isOpen()) {
        try {
          final Call.GetExecutionStatistics call = new Call.GetExecutionStatistics(endpoint);
          final Map<Entity, Map<String, Integer>> map = call.getStatistics();

          // Since we have N endpoints we have to add them all
          for (Map.Entry<Entity, Map<String, Integer>> currentEntity : map.entrySet()) {
            // For example, if endpoint 1 reports E -> {select=2} and endpoint 2 reports E ->
            // {select=3, update=1}, the result is E -> {select=5, update=1}.
            if (toReturn.containsKey(currentEntity.getKey())) {
              final Map<String, Integer> innerMap = toReturn.get(currentEntity.getKey());
              final Map<String, Integer> originalMap = map.get(currentEntity.getKey());
              for (final String field : originalMap.keySet()) {
                final Integer currentValue = innerMap.get(field);
                if (currentValue == null) {
                  innerMap.put(field, originalMap.get(field));
                } else {
                  // The sum is plain int addition, so it wraps on overflow.
                  innerMap.put(field, new Integer(currentValue.intValue() + originalMap.get(field).intValue()));
                }
              }
            } else {
              // The first endpoint's inner map is stored as it is, so later sums are written into
              // that same map object.
              final Map<String, Integer> currentMap = currentEntity.getValue();
              toReturn.put(currentEntity.getKey(), currentMap);
            }
          }
        } catch (Throwable e) {
          Throwable actualCause = endpoint.getReadEndCause();
          if (actualCause == null) {
            actualCause = e;
          }
          status.unconnected(endpointIndex);
          status.setError(actualCause.toString());
          changedList.add(status);
          log.error("An error occurred retrieving SQL statistics from a JDBC VSE simulation driver.", e);
        }
      }
    }

    fireStatusChanged(changedList);

    return toReturn;
  }

  // Retrieve endpoint count
  int getEndpointCount() {
    (aeLock).lock();
    try {
      return (activeEndpoints).size();
    } finally {
      (aeLock).unlock();
    }
  }

  /**
   * Finds the endpoint with indexOf, which compares with equals; an endpoint not in the active
   * lists changes nothing and fires nothing. A found endpoint stays listed, and the query methods
   * skip it once isOpen reports it closed.
   */
  void endpointClosed(final Endpoint endpoint) {
    EndpointSpec.Status status = null;
    (aeLock).lock();
    try {
      final int offset = (activeEndpoints).indexOf(endpoint);
      if (offset >= 0) {
        final int index = (endpointIndexes).get(offset).intValue();
        status = (activeStatuses).get(offset);
        status.unconnected(index);
      }
    } finally {
      (aeLock).unlock();
    }

    if (status != null) {
      fireStatusChanged(status);
    }
  }

  // Tidy up
  void suspendConnectionAttempts() {
    (aeLock).lock();
    try {
      for (final Connector connector : (connectors)) {
        // cancel only clears the connector's flag. A connector still inside a socket call finishes
        // it, and connectionAttemptComplete then closes the endpoint instead of registering it.
        connector.cancel();
      }
      (connectors).clear();
      (pendingMessages).clear();

    } finally {
      (aeLock).unlock();
    }
  }

  /**
   * Cancels attempts first, so no connector registers an endpoint after the lists are cleared.
   * Listeners are not notified of the slots marked unconnected here.
   */
  void close() {
    suspendConnectionAttempts();
    (aeLock).lock();
    try {
      for (int loop = 0; loop < (activeEndpoints).size(); loop++) {
        // Only open endpoints are closed and marked unconnected; ones already closed are just
        // dropped from the lists.
        if ((activeEndpoints).get(loop).isOpen()) {
          (activeEndpoints).get(loop).close();
          (activeStatuses).get(loop).unconnected((endpointIndexes).get(loop).intValue());
        }
      }
      (activeEndpoints).clear();
      (activeStatuses).clear();
      (endpointIndexes).clear();
    } finally {
      (aeLock).unlock();
    }
  }
  // END: Tidy up

  // Worker
  private final class Connector implements Runnable {
    private String host;
    private int port;
    /**
     * Per-connector cancel flag, read by createEndpoint's retry loop and by
     * connectionAttemptComplete.
     */
    private AtomicBoolean keepTrying;
    private EndpointSpec.Status status;
    /**
     * Slot position within status: the port minus the spec's base port.
     */
    private int index;

    Connector(final String host, final int port, final EndpointSpec.Status status, final int index) {
      ((this).host) = host;
      ((this).port) = port;
      ((this).status) = status;
      ((this).index) = index;
      ((this).keepTrying) = new AtomicBoolean(true);
    }

    void start() {
      startThread("JDBC-Connect-Thread", this);
    }

    public void run() {
      Endpoint endpoint = null;
      Throwable cause = null;
      // Any failure from createEndpoint becomes the cause, so every attempt ends in exactly one
      // connectionAttemptComplete call.
      try {
        endpoint = createEndpoint(host, port, callHandler, keepTrying);
      } catch (Throwable t) {
        cause = t;
      }

      connectionAttemptComplete(this, endpoint, index, cause);
    }

    // Technique to tell thread to close
    void cancel() {
      (keepTrying).set(false);
    }
  }
  
}
