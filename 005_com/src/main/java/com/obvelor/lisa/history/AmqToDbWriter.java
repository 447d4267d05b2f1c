/*
 * Takes DbWriteable objects off a named in-JVM ActiveMQ queue and persists them through JPA in
 * batched transactions. run calls sink in a loop. sink blocks up to a second for one message,
 * collects more without waiting up to the buffer size, and hands the batch to drain. If a batch
 * fails, drain rolls it back and writes each object separately through writeOne. The loop ends
 * when finishUp sets the shared volatile flag or when events stop for the idle period; run then
 * drains what is left and tears down the consumer, session, queue, connection and attached
 * HistoryWriteSupport. pulse logs progress, using an enqueue count that callers raise through
 * incrementEnqueueCount.
 */
package com.obvelor.lisa.history;

import com.obvelor.activemq.ActiveMQConnection;
import com.obvelor.activemq.ActiveMQConnectionFactory;
import com.obvelor.activemq.command.ActiveMQDestination;
import com.obvelor.jms.JMSException;
import com.obvelor.jms.Message;
import com.obvelor.jms.MessageConsumer;
import com.obvelor.jms.ObjectMessage;
import com.obvelor.jms.Queue;
import com.obvelor.jms.QueueConnection;
import com.obvelor.jms.QueueSession;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads reporting objects from a queue and writes them to the database
 * in batches.
 */
class AmqToDbWriter implements Runnable, PulseCallback {
   private static final VSEHelper VSE_HELPER = ModuleUtils.getModuleHelper(VSEHelper.class);
    /**
     * run multiplies this by 60000, so the default of 3 gives an idle cutoff of 180000 ms.
     */
    private static final int NUM_IDLE_MINUTES = Integer.valueOf(System.getProperty("lisa.DbWriter.idle.minutes", "3"));
    private static final Logger logger = LoggerFactory.getLogger(AmqToDbWriter.class.getName());
    /**
     * Caps one batch, and so one transaction. With the default 2048, a sink call takes one
     * blocking message plus at most 2047 non-blocking ones.
     */
    private static int MAX_SIZE = Integer.valueOf(System.getProperty("lisa.DbWriter.buffer.size", "2048"));
    /**
     * Affects only writeOne's per-object error log; drain always logs a failed batch.
     */
    private static boolean logExceptions = Boolean
	    .parseBoolean(Environment.lisaProps.getProperty("rpt.log.write.exceptions", "false"));
    /**
     * Volatile because finishUp sets it from another thread while run's loop reads it.
     */
    private volatile boolean testRunHasFinished = false;
    private QueueConnection amqConnection;
    private QueueSession consumerSession;
    private MessageConsumer messageConsumer;
    private Queue queue;
    /**
     * enqueueCount is raised only through incrementEnqueueCount and dequeueCount only in sink; run
     * compares the two at shutdown and queueStats reports their ratio.
     */
    private AtomicInteger enqueueCount = new AtomicInteger(0);
    private AtomicInteger dequeueCount = new AtomicInteger(0);

    private String queueName;
    /**
     * Initialised at construction, so the idle timer counts from when the writer was created, not
     * from when run starts.
     */
    private long lastEventSeen = System.currentTimeMillis();

    //cleaned up once this writer has finished draining its queue
    private HistoryWriteSupport hws = null;

    /**
     * A null queue name skips all JMS setup and leaves the connection, session, consumer and queue
     * null.
     */
    AmqToDbWriter(final String receiverQueueName) {

	if (receiverQueueName != null) {
	    try {
		queueName = receiverQueueName;
		final ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://localhost");
		amqConnection = factory.createQueueConnection();
		amqConnection.start();
		// With AUTO_ACKNOWLEDGE the broker treats each message as consumed once receive returns
		// it, so a message whose database write later fails is not redelivered.
		consumerSession = amqConnection.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
		queue = consumerSession.createQueue(receiverQueueName);
		messageConsumer = consumerSession.createConsumer(queue);
		//the pulse is removed again in run() once the queue has been drained
		Pulse.addObject(this, 30);

	    } catch (JMSException e) {
		logger.error(e.toString(), e);
		// Wrapping the JMSException means callers of the constructor do not have to handle a
		// checked exception.
		throw new RuntimeException(e); // shouldn't happen
	    }
	}

    }

    AmqToDbWriter(final String receiverQueueName, final HistoryWriteSupport historyWriteSupport) {
	this(receiverQueueName);
	if (historyWriteSupport != null) {
	    // hws is used only once, for cleanup after the queue has been drained and closed.
	    hws = historyWriteSupport;
	}
    }

    public void finishUp() {
	testRunHasFinished = true;
	logger.info("DBWriter thread for " + queueName + " was notified that the test/suite has finished");
    }

    /**
     * Counts objects per simple class name. The TreeMap keeps the names sorted in drain's trace
     * output.
     */
    private void classify(final Map<String, AtomicInteger> m, final Object o) {
	final String simpleClassName = o.getClass().getSimpleName();
	if (m.containsKey(simpleClassName)) {
	    m.get(simpleClassName).incrementAndGet();
	} else {
	    m.put(simpleClassName, new AtomicInteger(1));
	}
    }

    protected synchronized void incrementEnqueueCount() {
	enqueueCount.incrementAndGet();
    }

    @Override
    public void run() {

	try {    //overall try-catch, can't let this thread die at all
	    //runs until finishUp is called or no events arrive for NUM_IDLE_MINUTES
	    while (!testRunHasFinished) {
		//received an event from this queue
		if (sink()) {
		    lastEventSeen = System.currentTimeMillis();
		}
		// Example: with the default of 3 minutes, if the last batch arrived at t and the clock now
		// reads t + 180001 ms, the loop ends even though finishUp was never called.
		if (System.currentTimeMillis() - lastEventSeen > 60000 * NUM_IDLE_MINUTES) {
		    logger.info(
			    "We haven't seen any reporting events for {} minutes so we assume the test run has finished and can clean up resources",
			    NUM_IDLE_MINUTES);
		    testRunHasFinished = true;
		}
	    }
	    logger.info("The test has finished so now we are going to drain the remaining events");
	    Thread.currentThread().setName(Thread.currentThread().getName() + " draining");
	    // Each call drains one batch, and this loop stops at the first one-second receive that
	    // comes back empty.
	    while (sink()) {
		logger.debug("(run) draining the queue...");
	    }
	    logger.info("It looks like there are no more events to drain but we will make sure");
	    // Each empty try spends up to 1 s in receive(1000) plus a 1 s sleep, so ten empty tries in
	    // a row take about 20 s before teardown. A found batch sets i to 1, which the loop's
	    // increment turns into 2, so the quiet countdown starts over.
	    int MAX_TRIES = 10;
	    for (int i = 1; i <= MAX_TRIES; i++) {
		if (sink()) {
		    i = 1;
		} else {
		    logger.debug("(run) Didn't find anything, still waiting though ({} of {})", i, MAX_TRIES);
		    try {
			Thread.sleep(1000);
		    } catch (final InterruptedException e) {
			logger.warn("Interrupted", e);
		    }
		}
	    }
	} catch (final Throwable t) {
	    logger.error("DBWriter thread failed", t);
	}
	logger.info("DBWriter thread has finished");

	if (enqueueCount.get() != dequeueCount.get()) {
	    logger.warn("We think we finished but the dequeue count " + dequeueCount + " does not equal the enqueue count " + enqueueCount.get());
	    logger.warn("This is an error! Please contact the DevTest Support team.");
	}

	//would be nicer to be in a finally

	try {
	    //remove and destroy once the test run has finished
	    Pulse.removeObject(this);
	    messageConsumer.close();
	    consumerSession.close();
	    final ActiveMQDestination destination = (ActiveMQDestination) queue;
	    ((ActiveMQConnection) amqConnection).destroyDestination(destination);
	    amqConnection.stop();
	    amqConnection.close();
	    if (hws != null) {
		hws.cleanup();
	    }
	} catch (final JMSException e) {
	    logger.warn(e.toString(), e);
	}

    }

    private void queueStats() {

	if (logger.isInfoEnabled()) {
	    // Example: 150 dequeued of 200 enqueued gives 75.0, logged as 75; the int cast truncates,
	    // so 99.9 shows as 99.
	    final double percent = (((dequeueCount.get() * 1.0) / (enqueueCount.get() * 1.0)) * 100);
	    final int roundedPercent = (int) percent;
	    logger.info("queue name " +
		    queueName + " queued: " + enqueueCount.get() + " dequeued: " + dequeueCount + " (" + roundedPercent + "%)");
	}

    }

    private boolean sink() {
	final List<DbWriteable> toDb = new ArrayList<DbWriteable>();
	DbWriteable first = null;
	try {
	    // Blocks up to 1000 ms. A null result returns false, which is what run's idle timer and
	    // drain loops read as a quiet queue.
	    Message msg = messageConsumer.receive(1000);
	    if (msg == null) {
		logger.debug("(sink) Nothing on the queue");
		return false;
	    }
	    // Counted on receipt, before the database write, so dequeueCount measures consumption, not
	    // successful persistence.
	    dequeueCount.incrementAndGet();
	    first = toDbWriteable(msg);
	    toDb.add(first);
	    for (int i = 0; i < MAX_SIZE - 1; i++) {
		msg = messageConsumer.receiveNoWait();
		if (msg == null) { // no message to come, write out now.
		    break;
		}
		logger.trace("(sink) Got a message in loop");
		toDb.add(toDbWriteable(msg));
		dequeueCount.incrementAndGet();
	    }
	    drain(toDb);
	    return true;
	} catch (final JMSException e) {
	    logger.error(e.toString(), e);
	    // This RuntimeException leaves sink and is caught by run's catch-all, which ends the loops
	    // and goes straight to teardown.
	    throw new RuntimeException(e); // shouldn't happen
	}
    }

    private DbWriteable toDbWriteable(final Message msg) throws JMSException {
	// Only ObjectMessage payloads are accepted, and the payload is cast to DbWriteable. Any other
	// message type throws a RuntimeException whose text is looked up from the module's resource
	// bundle.
	if (msg instanceof ObjectMessage) {
	    final ObjectMessage m = (ObjectMessage) msg;
	    return (DbWriteable) m.getObject();
	} else {
	    throw new RuntimeException(ModuleCore.resources.get("autogen.history.AmqToDbWriter.str.2", new String[]{msg.getClass().toString()}));
	}
    }

    //when a batch fails, persist one object
    public void writeOne(final Object obj, final boolean isNew) {
	if (obj == null) {
	    return;
	}
	EntityManager em = null;
	logger.debug("(writeOne) persisting an instance of {}", obj.getClass().getName());
	try {
	    em = JpaUtil.getReportUtil().getIsolatedEm();
	    em.getTransaction().begin();
	    if (isNew) {
		em.persist(obj);
	    } else {
		em.merge(obj);
	    }
	    em.getTransaction().commit();
	} catch (final Throwable t) {
	    if (em != null && em.isOpen() && em.getTransaction().isActive()) {
		em.getTransaction().rollback();
	    }
	    if (logExceptions) {
		logger.error("Error writing single object: {}", obj, t);
	    }
	} finally {
	    if (em != null) {
		em.close();
	    }
	}
    }

    /**
     * Writes the whole batch in one transaction, so the commit stores either every object or none.
     * On any failure the batch is rolled back and each object is retried through writeOne, which
     * lets the good objects of a bad batch still reach the database.
     */
    private void drain(final List<DbWriteable> toDb) {
	if (toDb.size() > 0 && logger.isDebugEnabled()) {
	    logger.debug("(drain) There are {} objects to flush", toDb.size());
	}

	if (toDb.size() > 0) {
	    final Map<String, AtomicInteger> mapOfObjectTypeCounts = new TreeMap<String, AtomicInteger>();
	    final String saveName = Thread.currentThread().getName();
	    EntityManager em = null;
	    try {
		final long startTime = System.currentTimeMillis();
		Thread.currentThread().setName(saveName);
		em = JpaUtil.getReportUtil().getIsolatedEm();
		em.getTransaction().begin();
		for (final DbWriteable w : toDb) {
		    // The type counts are gathered only at trace level, so the map printed below stays
		    // empty otherwise.
		    if (logger.isTraceEnabled()) {
			classify(mapOfObjectTypeCounts, w.dbObject);
			logger.trace(w.dbObject.toString());
		    }
		    if (w.isNew) {
			em.persist(w.dbObject);
		    } else {
			em.merge(w.dbObject);
		    }
		}
		em.getTransaction().commit();

	if (logger.isDebugEnabled()) {
	    long t = System.currentTimeMillis() - startTime;
			logger.debug("(drain) Committed {} objects in {} ms", toDb.size(), t);
			logger.trace("(drain) Reporting objects we just persisted: " + mapOfObjectTypeCounts);
			logger.debug("(drain) Total number of system-issued VSE SQL statements to date: {}", VSE_HELPER.getSQLStats());
	}
	    } catch (final Throwable th) {
		logger.error("An error occurred writing a batch of records to the database", th);
		if (em != null && em.isOpen() && em.getTransaction().isActive()) {
		    em.getTransaction().rollback();
		    em.close();
		}
		for (final DbWriteable w : toDb) {
		    writeOne(w.dbObject, w.isNew);
		}
	    } finally {
		if (em != null) {
		    em.close();
		}
		Thread.currentThread().setName(saveName);
	    }
	}
    }

    /**
     * Pulse callback
     */
    @Override
    public void pulse() {
	// Called back by Pulse at the interval given at registration; it only logs queue progress.
	queueStats();
    }

}
