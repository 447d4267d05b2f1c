/*
 * Receives remote test events for one coordinator's staging id from a shared JMS topic and hands
 * each one to a single TestEventListener. The constructor opens a local or remote topic
 * connection, builds a message selector from the event filter, subscribes with this object as the
 * message listener, and then registers its GUID and filter with the coordinator. updateFilter
 * replaces the subscriber and re-registers, and destroy deregisters and closes the consumer and
 * session. onMessage turns XML text or serialized object messages into TestEvents. Receive-time
 * statistics live in static maps shared by every instance.
 */
package com.obvelor.lisa.net;

import com.obvelor.activemq.command.ActiveMQObjectMessage;
import com.obvelor.jms.JMSException;
import com.obvelor.jms.Message;
import com.obvelor.jms.MessageConsumer;
import com.obvelor.jms.MessageListener;
import com.obvelor.jms.ObjectMessage;
import com.obvelor.jms.TextMessage;
import com.obvelor.jms.Topic;
import com.obvelor.jms.TopicConnection;
import com.obvelor.jms.TopicSession;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestEventMgr;
import com.obvelor.util.GUID;
import com.obvelor.util.StrUtil;
import com.thoughtworks.xstream.XStream;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This implementation deals with network routing of remote test events.
 * Client side.
 *
 */
public class RemoteEventConsumerSupport implements MessageListener {
  private static Logger LOG = LoggerFactory.getLogger(RemoteEventConsumerSupport.class.getName());

  /**
   * Per-instance id that the coordinator uses to track this consumer's filter across notify,
   * update and remove calls.
   */
  private String              guid           = GUID.newGUID();
  private Coordinator         c;

  private String              stagingUniqueId;
  private TestEventListener   listener;

  private TopicConnection     connection     = null;
  private Topic               destination;
  private TopicSession        session;
  private MessageConsumer     consumer       = null;

  // event receive stats;
  private static ConcurrentHashMap<String,AtomicLong>remoteEventRcvNCalls = new ConcurrentHashMap<String,AtomicLong>();
  /**
   * Keyed by event name and static, so counts and times add up across all consumers in the JVM.
   */
  private static ConcurrentHashMap<String,AtomicLong>remoteEventRcvTotalTime   = new ConcurrentHashMap<String,AtomicLong>();
  private static ConcurrentHashMap<String,Long>remoteEventRcvAvgTime  = new ConcurrentHashMap<String,Long>();

  /*
   * For parsing remotely received XML events
   */
  private static XStream privateXstream = new XStream();
  static {
    // Starts from XStream's default security and then permits only TestEvent and its subtypes, so
    // text messages can only become events.
    XStream.setupDefaultSecurity(privateXstream);
    privateXstream.allowTypeHierarchy(TestEvent.class);
  }

  /*
   * Packages of the classes a remote event received as an object message may hold: the program's and the JDK's
   */
  private static final List<String> EVENT_PACKAGES = Arrays.asList("com.obvelor", "com.ca", "java", "javax");

  /**
   * Defaults to true when the property is absent. When false, the selector matches on staging id
   * alone and every event for this staging id is received.
   */
  private static final boolean USE_EVENT_ID_SELECTORS = StrUtil.safeBooleanValue(Environment.lisaProps.getProperty("lisa.remote.event.id.selectors"), true);

  public RemoteEventConsumerSupport(Coordinator c, int[] filter, TestEventListener listener) throws RemoteException {
    try {

      if ( LOG.isDebugEnabled() ) {
        LOG.debug("Creating a remote consumer for " + c + " tel " + listener + " wants " + TestEventMgr.filterToStringList(TestEvent.makeFilterGetOnly(filter)));
      }
      if ( LOG.isTraceEnabled() ) {
        LOG.trace("This is not an exception, it's to show who called ", new Exception("Who called me?"));
      }

      this.c = c;
      this.stagingUniqueId = c.getUniqueId();
      this.listener = listener;

      // subscribe to the events we want

      if ( RemoteEventDeliverySupport.STUB_OUT )
        return;

      boolean forVSE = false;
      if ( c instanceof TestCoordinatorClient ) {
        forVSE = ((TestCoordinatorClient)c).isForVSE();
      }

      // With no coordinator server and not for VSE, the in-process topic connection is used.
      // Otherwise the connection goes to the service name's base URI.
      if ( c.getCoordinatorServer() == null && ! forVSE ) {
        connection = NetConstants.getConnectionFactory().getLocalTopicConnection();
      }
      else {
        if ( LOG.isTraceEnabled() )
          LOG.trace("<ctor> serviceName.baseURI: " + c.getServiceName().getBaseURI());
        connection = NetConstants.getConnectionFactory().getRemoteTopicConnection(c.getServiceName().getBaseURI());
      }
      session     = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
      destination = session.createTopic("RMI.remoteEvent");

      makeSubscriber(filter);
      // Registration comes after the subscriber exists, so the publishing side starts sending
      // these event ids only once something can receive them.
      c.notifyOfRemoteEventListener(guid, filter);
    }
    catch(Exception ex) {
      // A RemoteException passes through unchanged. Any other failure is wrapped with the staging
      // id and the cause's message.
      if ( ex instanceof RemoteException )
        throw (RemoteException)ex;

      throw new RemoteException(ModuleCore.resources.get("autogen.net.RemoteEventConsumerSupport.str.0", new String[] { stagingUniqueId, ex.getMessage() }), ex);
    }
  }

  public void updateFilter(int[] newfilter)  throws RemoteException {
    try {
      // The old consumer is closed first, otherwise it would keep delivering under the old
      // selector alongside the new one.
      if ( consumer != null)
        consumer.close();
      makeSubscriber(newfilter);
      c.updateRemoteEventListener(guid, newfilter);
    }
    catch(Exception ex) {
      throw new RemoteException(ModuleCore.resources.get("autogen.net.RemoteEventConsumerSupport.str.1", new String[] { stagingUniqueId, ex.getMessage() }), ex);
    }
  }

  /**
   * Basically close whatever resources this implementation needs and make no
   * more events flow down this way. Does <B>not</B> affect the JMS topic.
   */
  public void destroy() {
    if ( c != null ) {
      try {
        c.removeRemoteEventListener(guid);
      }
      catch(Exception ex) {
        // A failed deregistration is only logged, and the consumer and session below are still
        // closed.
        LOG.info("Could not remove from Coordinator, likely not a serious issue: " + ex.getMessage(), ex);
      }
    }

    try {
      if ( this.consumer != null )
        this.consumer.close();
      LOG.debug("Closed remote consumer for " + this);
      if ( this.session != null )
        this.session.close();
      LOG.debug("Closed session for remote consumer " + this);
    }
    catch(NullPointerException npex) {
      // ignored, probably just an error at shutdown
    }
    catch(Exception jex) {
      LOG.error("Shutdown of event consumer for " + stagingUniqueId + " failed: " + jex.getMessage(), jex);
    }
  }

  /**
   * (re)Create a JMS Subscriber that matches the given filter. Can be called
   * more than once so filter can be updated.
   */
  private void makeSubscriber(int[]filter) throws JMSException {
    if ( RemoteEventDeliverySupport.STUB_OUT )
      return;
    String selector = buildSelector(filter);
    if ( selector != null ) {
      // noLocal set to true means messages published on this same connection are not delivered to
      // this subscriber.
      this.consumer = this.session.createSubscriber(destination, selector, true); // noLocal
      LOG.debug("Created a new remote event consumer: " + this, new Exception("Who called me?"));
      this.consumer.setMessageListener(this);
    }
    else {
      // A null selector means the filter excludes every event, so no consumer is created and
      // nothing is received until the filter changes.
      this.consumer = null;
    }

    if ( LOG.isTraceEnabled() ) {
      LOG.trace("makeSubscriber we receive these events:" + TestEventMgr.filterToStringList(TestEvent.makeFilterGetOnly(filter)));
      LOG.trace("makeSubscriber and NOT these events:"    + TestEventMgr.filterToStringList(filter));
    }
  }

  /**
   * Build a topic selector that matches messages to the given filter
   */
  private String buildSelector(int[] filter) {
    // Every selector starts with the staging id, so only events published for this coordinator
    // match.
    String stagingIdSelector = "StagingId = '" + stagingUniqueId + "'";

    if (! USE_EVENT_ID_SELECTORS ) {
      return stagingIdSelector;
    }

    // no filter, means we want everything
    if ( filter == null || filter.length == 0 )
      return stagingIdSelector;

    // The filter lists excluded ids and the result lists the wanted ones, as the trace lines below
    // show.
    int[] inverse = TestEvent.makeFilterGetOnly(filter);

    // Nothing is wanted, and makeSubscriber reads null as a request not to subscribe.
    if ( inverse == null || inverse.length == 0 )
      return null;

    int i;
    StringBuffer sb;
    boolean useInverse = false;
    // Example: filter {1,2,3} with wanted {4} gives "StagingId = 'X' AND EventId IN ('4')". Filter
    // {1} with wanted {2,3} gives "... EventId NOT IN ('1')".
    if ( inverse.length < filter.length ) { // inverse less verbose
      useInverse = true;
    }

    String inverter = (useInverse) ? " IN " : " NOT IN ";
    sb = new StringBuffer(128);
    int[] arrayToUse = (useInverse) ? inverse : filter;

    sb.append(stagingIdSelector).append(" AND ");
    sb.append("EventId").append(inverter).append("(");
    for(i=0; i<arrayToUse.length; i++) {
      if ( i > 0 )
        sb.append(", ");

      // Ids are quoted because the publisher sets EventId as a string property.
      sb.append("'");
      sb.append(String.valueOf(arrayToUse[i]));
      sb.append("'");
    }
    sb.append(")");

    if ( LOG.isDebugEnabled() )
      LOG.debug("Created message selector " + sb);

    return sb.toString();
  }

  /**
   * Implement the Session Consumer Support (message listener). Deliver any
   * incoming messages up to the listener.
   */
  public void onMessage(Message message) {
    try {
      // Times both the decoding of the message and the listener's handling of the event.
      long t0 = System.currentTimeMillis();
      TestEvent event = null;

      if ( message instanceof TextMessage ) {
        TextMessage tmsg = (TextMessage)message;
        String xml = tmsg.getText();

        event = (TestEvent)privateXstream.fromXML(xml);
      }
      else if ( message instanceof ObjectMessage ) {
        ObjectMessage om = (ObjectMessage)message;
        // The trusted packages must be set before getObject, which performs the deserialization.
        if ( om instanceof ActiveMQObjectMessage ) { // the connection is shared with remote calls and trusts all packages
          ((ActiveMQObjectMessage)om).setTrustAllPackages(false);
          ((ActiveMQObjectMessage)om).setTrustedPackages(EVENT_PACKAGES);
        }
        event = (TestEvent)om.getObject();
      }
      else {
        LOG.warn("RemoveEventConsumer received an unknown message type: " + message.getClass().getName());
      }
      if ( LOG.isTraceEnabled() )
        LOG.trace("(onMessage) Received {} from Test: {}", TestEvent.getNameFromID(event.getEventId()), event.getTestName());
      // Runs on the JMS delivery thread. Any exception from decoding or from the listener is
      // logged below and not rethrown.
      this.listener.testEvent(event);
      // Stats are gathered only when the stats logger is at debug level, so there is no map work
      // otherwise.
      if ( Transactor.STATS_LOGGER.isDebugEnabled() ) {
        long sendMs = System.currentTimeMillis() - t0;
        updateStats(sendMs, event);
      }
    }
    catch(Exception ex) {
      LOG.error("Trouble on receipt of remote message: " + ex.getMessage(), ex);
    }
  }

  private static void updateStats(long sendMs, TestEvent event) {
    try {
      String eventName = TestEvent.getNameFromID(event.getEventId());

      // Events whose id has no name are not counted.
      if ( eventName == null )
        return;

      AtomicLong nai = remoteEventRcvNCalls.get(eventName);
      if ( nai == null ) {
        AtomicLong value = new AtomicLong(0);
        // putIfAbsent makes threads racing on a new event name all share one counter. The loser
        // takes the winner's instance instead of its own.
        nai = remoteEventRcvNCalls.putIfAbsent(eventName, value);
        if ( nai == null )
          nai = value;
      }

      Long n = nai.incrementAndGet();

      AtomicLong totalTimeAi = remoteEventRcvTotalTime.get(eventName);
      if ( totalTimeAi == null ) {
        AtomicLong value = new AtomicLong(0);
        totalTimeAi = remoteEventRcvTotalTime.putIfAbsent(eventName, value);
        if ( totalTimeAi == null )
          totalTimeAi = value;
      }

      Long totalTime = totalTimeAi.addAndGet(sendMs);

      // Integer average. For example, 3 receipts totalling 10 ms store 3. The count and the total
      // are updated separately, so a concurrent reader may see them briefly out of step.
      remoteEventRcvAvgTime.put(eventName, totalTime/n);
    }
    catch(Exception e) {
      // just in case
      LOG.error("Error updating stats:", e);
    }
  }

  /** For debugging, serves up performance stats */
  protected static void dumpStats(Log logger) {
    // Both maps are printed through their toString, one entry per event name.
    logger.debug("remoteEventRcvNCalls: " + remoteEventRcvNCalls);
    logger.debug("remoteEventRcvAvgProcessTime: " + remoteEventRcvAvgTime);
  }

  /**
   * @return debug string
   */
  @Override
  public String toString() {
    // The debug text comes from a resource string filled with the GUID, coordinator, staging id
    // and listener.
    return ModuleCore.resources.get("autogen.net.RemoteEventConsumerSupport.str.7", new Object[] { this.guid, this.c, this.stagingUniqueId, this.listener });
  }
}
