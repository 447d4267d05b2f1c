package com.obvelor.lisa.net;

import com.obvelor.jms.JMSException;
import com.obvelor.jms.Message;
import com.obvelor.jms.MessageProducer;
import com.obvelor.jms.Topic;
import com.obvelor.jms.TopicConnection;
import com.obvelor.jms.TopicSession;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestEventMgr;
import com.obvelor.util.StrUtil;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This implementation deals with network routing of remote test events.
 * Server side.
 *
 */
public class RemoteEventDeliverySupport extends TestEventMgr {
  /** The global logger for all RedS stuff */
  private static final Logger            LOG                           = LoggerFactory.getLogger(RemoteEventDeliverySupport.class.getName());

  private final String                   stagingUniqueId;

  /**
   * If set to true then only send a subset of events, those used for computing
   * load test stats.
   */
  private AtomicBoolean                  isLoadTesting                 = new AtomicBoolean(false);

  /** The current aggregate filter */
  private int[]                        aggregateFilter                = TestEvent.terseFilter;
  /** GUID to remotes, each with their own filter */
  private final Map<String, int[]>         remoteEventListeners   = new ConcurrentHashMap<String, int[]>();

  /** All the events that we should routinely publish over the wire */
  private Set<Integer>             sendTheseRemoteEvents         = new HashSet<Integer>();

  /** Total number of events published over the wire */
  private final AtomicInteger                        eventCount              = new AtomicInteger();

  private TopicSession                session;
  private MessageProducer             producer;

  /**
   * Multiple threads call {@link #pushEvent(TestEvent, boolean)}, and the
   * Topic-related infra (producer and session) are not thread-safe. Using
   * a non-fair lock to reduce overhead. Note that events can arrive out of
   * order.
   */
  private final ReentrantLock oneSendAtATime = new ReentrantLock();

  // stats
  private static ConcurrentHashMap<String, AtomicLong>remoteEventSendNCalls = new ConcurrentHashMap<String, AtomicLong>();
  private static ConcurrentHashMap<String, AtomicLong>remoteEventTotalTime = new ConcurrentHashMap<String, AtomicLong>();
  private static ConcurrentHashMap<String, Long>remoteEventAvgTime = new ConcurrentHashMap<String, Long>();

  private static long TOPIC_WAITERS_THRESHOLD = StrUtil.safeIntValue(System.getProperty("lisa.net.topic.waiters.warn.threshold"), 10);

  /**
   * Number of seconds that remote events are alive for, once we've surpassed
   * this threshold the broker will give up trying to deliver the message and
   * trash it.
   */
  private static long TIME_TO_LIVE_SECONDS = StrUtil.safeLongValue(System.getProperty("lisa.net.topic.ttl.seconds"), NetConstants.RPC_TIMEOUT / 1000);

  static boolean                         STUB_OUT                      = StrUtil.safeBooleanValue(System.getProperty("lisa.net.reds.stubout"), false);

  /**
   * @param c Coordinator that delegates to us for events
   * @throws RemoteException on error
   */
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS", justification = "Findbugs doesn't grok our synch strategy around oneSendAtATime")
  public RemoteEventDeliverySupport(Coordinator c) throws RemoteException {
    super(c.getName());

    try {
      stagingUniqueId = c.getUniqueId();
    }
    catch(RemoteException rex) {
      throw new RemoteException(ModuleCore.resources.get("autogen.net.RemoteEventDeliverySupport.str.0", new String[] { rex.getMessage() }), rex);
    }
  }

  @Override
  public void addListener(TestEventListener cl, int[] filter) {
    super.addListener(cl, filter);
    // filter may have changed
    buildRemoteEventFilter();
  }

  @Override
  public void addListener(TestEventListener cl, int[] filter, boolean quietToo) {
    super.addListener(cl, filter, quietToo);
    // filter may have changed
    buildRemoteEventFilter();
  }

  @Override
  public void removeListener(TestEventListener cl) {
    super.removeListener(cl);
    // filter may have changed
    buildRemoteEventFilter();
  }

  @Override
  public void updateListenerFilter(TestEventListener cl, int[] filter) {
    super.updateListenerFilter(cl, filter);
    // filter may have changed
    buildRemoteEventFilter();
  }

  @Override
  public synchronized boolean isEventFiltered(int evId) {
    return isInArray(evId, aggregateFilter);
  }

  @Override
  public void pushEvent(TestEvent ev, boolean quiet) {

    if ( LOG.isTraceEnabled() )
      LOG.trace(getOwner() + "(pushEvent) " + ev.getEvent() + " event.hashCode=" + ev.hashCode());

    // local delivery first
    super.pushEvent(ev, quiet);

    // no more messages if this is a quiet event
    if ( quiet )
      return;

    if ( isLoadTesting.get() && TestEventMgr.isEventFiltered(ev, TestEvent.loadTestFilter) ) {
      if ( LOG.isTraceEnabled() )
        LOG.trace("{} Not remotely delivering event {} b/c we are load testing", getOwner(), ev);
      return;
    }

    pushOverRemote(ev);
  }

  public void destroy() {
    oneSendAtATime.lock();
    try {
      try {
        if ( this.producer != null )
          this.producer.close();
      }
      catch(JMSException jex) {
        LOG.error("Shutdown of Topic " + stagingUniqueId + " failed: " + jex.getMessage(), jex);
      }
      if ( this.session != null )
        this.session.close();
    }
    catch(JMSException jex) {
      LOG.error("Shutdown of Topic " + stagingUniqueId + " failed: " + jex.getMessage(), jex);
    }
    finally {
      producer = null;
      session = null;

      oneSendAtATime.unlock();

      if ( LOG.isDebugEnabled() ) {
        LOG.debug("Event delivery shut down, total events: " + eventCount);
      }
    }
  }

  /**
   * Update the list of remote listeners that want <B>remote</B> events. A null
   * filter is replaced by the default filter.
   * 
   * @param listenerId the guid of the remote
   * @param filter event filter of the remote
   */
  public void notifyOfRemoteEventListener(String listenerId, int[] filter) {
    updateRemoteEventListener(listenerId, filter);
  }

  /**
   * Update the filter for the given listener. A null filter is replaced by
   * the default filter.
   * 
   * @param listenerId the guid of the remote
   * @param filter event filter of the remote
   */
  public synchronized void updateRemoteEventListener(String listenerId, int[] filter) {
    remoteEventListeners.put(listenerId, (filter == null) ? TestEvent.defaultFilter : filter);
    buildRemoteEventFilter();
  }

  /**
   * Remove the given remote listener (removes their filter) and maintains
   * aggregate filter info
   * 
   * @param listenerId the GUID of the remote
   */
  public synchronized void removeRemoteEventListener(String listenerId) {
    remoteEventListeners.remove(listenerId);
    buildRemoteEventFilter();
  }

  public synchronized int[] getAggregateFilter() {
    return this.aggregateFilter;
  }

  private synchronized void buildRemoteEventFilter() {
    // generate the aggregate filter, and our 'true remote delivery' filter

    if ( isLoadTesting.get() )
      aggregateFilter = TestEvent.loadTestFilter;
    else
      aggregateFilter = TestEvent.terseFilter;

    sendTheseRemoteEvents.clear();

    int aind;
    int[]afilter;
    for ( int[] element : remoteEventListeners.values() ) {
      afilter = element;

      // distill those this mgr. is interested in delivering to others
      int[] eventsWeSend = TestEvent.makeFilterGetOnly(afilter);
      for(aind=0; aind<eventsWeSend.length; aind++) {
        sendTheseRemoteEvents.add(eventsWeSend[aind]);
      }

      // merge event interest
      aggregateFilter = mergeFilterInfoExisting(aggregateFilter, afilter);
    }

    // since we include our own internal listeners too
    TestEventMgr.TestListener atl;
    for ( TestEventMgr.TestListener listener : this.listeners ) {
      atl = listener;
      // merge event interest
      aggregateFilter = mergeFilterInfoExisting(aggregateFilter, atl.filter);
    }

    if ( LOG.isDebugEnabled() ) {
      LOG.debug("Aggregate filter is " + Arrays.toString(aggregateFilter));
    }

    if ( LOG.isTraceEnabled() ) {
      LOG.trace("(buildRemoteEventFilter) Remote event listeners are :");
      for ( Map.Entry<String, int[]> entry : remoteEventListeners.entrySet() ) {
        final int[] fil = entry.getValue();
        if ( LOG.isTraceEnabled() )
          LOG.trace("Listener: {} gets these events: {}"
                                 , entry.getKey(), TestEventMgr.filterToStringList(TestEvent.makeFilterGetOnly(fil)));
      }

      Integer[] integers = sendTheseRemoteEvents.toArray(new Integer[] {});
      int[] ints = new int[integers.length];
      for(int i=0;i<integers.length;i++) {
        ints[i] = integers[i].intValue();
      }
      if ( LOG.isTraceEnabled() )
        LOG.trace("(buildRemoteEventFilter) We publish these events: {}", filterToStringList(ints));
    }

  }


  private void initializeEventTopic() throws RemoteException {
    oneSendAtATime.lock();
    try {
      if ( this.producer != null )
        return;
      if ( STUB_OUT )
        return;
      TopicConnection connection = NetConstants.getConnectionFactory().getBrokerServerTopicConnection();
      this.session = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
      Topic destination = session.createTopic("RMI.remoteEvent");
      this.producer = session.createProducer(destination);
      this.producer.setDeliveryMode(1); // non-persistent
      this.producer.setTimeToLive(TIME_TO_LIVE_SECONDS * 1000L);
    }
    catch(NullPointerException npex) {
      // ignored, probably just an error at shutdown
    }
    catch(RemoteException rex) {
      throw rex;
    }
    catch(Exception ex) {
      throw new RemoteException(ModuleCore.resources.get("autogen.net.RemoteEventConsumerSupport.str.0", new String[] { stagingUniqueId, ex.getMessage() }), ex);
    }
    finally {
      oneSendAtATime.unlock();
    }
  }

  /**
   * Push event and record any errors. At most a second try is attempted (one
   * failure followed by one success).
   * 
   * @param event event to send
   */
  private void pushOverRemote(TestEvent event) {
    try {
      synchronized (this) {
        if ( LOG.isTraceEnabled() )
          LOG.trace(getOwner() + "(pushOverRemote) handling " + event.getEvent() + " for Test " + event.getTestName());

        // shortcut; no remote listeners, nothing to publish
        if ( this.remoteEventListeners.size() == 0 ) {
          if ( LOG.isTraceEnabled() )
            LOG.trace(getOwner() + "(pushOverRemote) We went to publish an event and there are no listeners so don't bother, for event:" + TestEvent.getNameFromID(event.getEventId()));
          return;
        }

        // super shortcut
        if ( STUB_OUT )
          return;

        if ( !sendTheseRemoteEvents.contains(event.getEventId()) ) {
          if ( LOG.isTraceEnabled() )
            LOG.trace(getOwner() + "(pushOverRemote) There are no remote listeners interested in " + event.getEvent());
          return;
        }

        if ( isLoadTesting.get() ) {
          int eid = event.getEventId();
          if ( !isInArray(eid, TestEvent.loadTestFilter) ) {
            if ( LOG.isTraceEnabled() )
              LOG.trace(getOwner() + "(pushOverRemote) We are load testing so we won't publish event " + event.getEvent());
            return;
          }
        }
      }


      initializeEventTopic();

      Message msg = null;
      oneSendAtATime.lock();
      try {
        msg = this.session.createObjectMessage(event);
      }
      catch(JMSException e) {
        // retry
        LOG.warn("Failed to deliver remote event (JMS Error). retrying once only", e);
        destroy();
        initializeEventTopic();
        msg = this.session.createObjectMessage(event);
      }
      finally {
        oneSendAtATime.unlock();
      }

      // properties used by the consumers' message selectors
      msg.setStringProperty("StagingId", this.stagingUniqueId);
      msg.setStringProperty("EventId",   String.valueOf(event.getEventId()));

      long t0 = System.currentTimeMillis();
      long lockWaitMs = 0;

      // warn if many threads are already waiting to send
      int waiters = oneSendAtATime.getQueueLength();
      if ( waiters > TOPIC_WAITERS_THRESHOLD ) {
        LOG.warn("Current remote event send backlog is {}", waiters);
        LOG.warn("This is usually indicative of a load test with default reporting options");
        LOG.warn("Consider switching to a load report, sending this many reporting events is just slowing down your load test.");
        if ( LOG.isWarnEnabled() )
          LOG.warn("Remote Event: {}", event.toString(true));
      }
      if ( LOG.isDebugEnabled() ) {
        if ( waiters > 1 ) {
          LOG.debug("Current send backlog is {}", waiters);
        }
      }

      // JMS producer is not thread safe
      oneSendAtATime.lock();
      try {
        lockWaitMs = System.currentTimeMillis() - t0;
        this.producer.send(msg);
        eventCount.incrementAndGet();
        if ( LOG.isTraceEnabled() )
          LOG.trace(getOwner() + "Send msg with suid " + msg.getStringProperty("StagingId")
                                   + " eid " + msg.getStringProperty("EventId")
                                   + " content " + event);
      }
      finally {
        oneSendAtATime.unlock();
      }

      long sendMs = System.currentTimeMillis() - t0;
      if ( Transactor.STATS_LOGGER.isDebugEnabled() ) {
        updateStats(lockWaitMs, sendMs, event);
      }
    }
    catch(NullPointerException npex) {
      // ignored, probably just an error at shutdown
    }
    catch(JMSException jex) {
      LOG.error("Publish of event for " + stagingUniqueId + " failed: " + jex.getMessage(), jex);
    }
    catch(RemoteException e) {
      LOG.error("Publish of event for " + stagingUniqueId + " failed: " + e.getMessage(), e);
    }
  }

  /**
   * Update the state information
   * 
   * @param lockWaitMs time spent waiting for the send lock in milliseconds
   * @param sendMs time to send in milliseconds
   * @param event event that was sent out
   */
  private static void updateStats(long lockWaitMs, long sendMs, TestEvent event) {
    try {
      String eventName = TestEvent.getNameFromID(event.getEventId());
      if ( eventName == null )
        return;

      AtomicLong nai = remoteEventSendNCalls.get(eventName);
      if ( nai == null ) {
        AtomicLong value = new AtomicLong(0);
        nai = remoteEventSendNCalls.putIfAbsent(eventName, value);
        if ( nai == null )
          nai = value;
      }

      Long n = nai.incrementAndGet();

      AtomicLong totalTimeAi = remoteEventTotalTime.get(eventName);
      if ( totalTimeAi == null ) {
        AtomicLong value = new AtomicLong(0);
        totalTimeAi = remoteEventTotalTime.putIfAbsent(eventName, value);
        if ( totalTimeAi == null )
          totalTimeAi = value;
      }

      Long totalTime = totalTimeAi.addAndGet(sendMs);

      remoteEventAvgTime.put(eventName, totalTime/n);
    }
    catch(Exception e) {
      // just in case
      LOG.error("Error updating stats:", e);
    }
  }

  /**
   * for debugging, write out stats
   */
  protected static void dumpStats(Log logger) {
    logger.debug("remoteEventSendNCalls: " + remoteEventSendNCalls);
    logger.debug("remoteEventAvgTime: " + remoteEventAvgTime);
  }

  /**
   * for debugging, write out stats
   */
  protected static void dumpStats(Logger logger) {
    logger.debug("remoteEventSendNCalls: " + remoteEventSendNCalls);
    logger.debug("remoteEventAvgTime: " + remoteEventAvgTime);
  }

  public synchronized void configureForLoadTest() {
    LOG.info(getOwner() + "configuring for load test");
    isLoadTesting.set(true);
    aggregateFilter = TestEvent.loadTestFilter;
    buildRemoteEventFilter();
  }
}
