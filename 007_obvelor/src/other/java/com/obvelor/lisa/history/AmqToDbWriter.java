/*
 * Takes serialized DbWriteable objects off an in-VM ActiveMQ queue and writes them to the database
 * through JPA in batches. run calls sink over and over. sink waits up to a second for a first
 * message, then takes whatever else is already queued, up to MAX_SIZE in total, and passes the
 * batch to drain, which uses one transaction. If that transaction fails, each object is written on
 * its own by writeOne. The loop ends when finishUp sets the flag or when no events arrive for
 * NUM_IDLE_MINUTES. run then empties the queue, destroys it and closes the connection. Meanwhile
 * Pulse calls pulse to log the enqueued and dequeued counts.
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dispatches messages coming from the queue to the Database via Hibernate/JPA
 * 
 *
 */
class AmqToDbWriter implements Runnable, PulseCallback {
    private static final VSEHelper VSE_HELPER = (VSEHelper)ModuleUtils.getModuleHelper(VSEHelper.class);
    //wait how many minutes before assuming that there is nothing left to report and destroying the queue
    private static final int NUM_IDLE_MINUTES = Integer.valueOf(System.getProperty("lisa.DbWriter.idle.minutes", "3")); //$NON-NLS-1$ //$NON-NLS-2$
    private static Log logger = LogFactory.getLog("com.obvelor.lisa.history.AmqDbWriter");//$NON-NLS-1$
    /**
     * Batch cap, 2048 by default. sink reads the first message plus up to MAX_SIZE-1 more.
     */
    private static int MAX_SIZE = Integer.valueOf(System.getProperty("lisa.DbWriter.buffer.size", "2048")); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * This setting affects only writeOne's error logging. drain always logs batch failures.
     */
    private static boolean logExceptions = Boolean.parseBoolean(Environment.lisaProps.getProperty( "rpt.log.write.exceptions", "false" ));
    /**
     * Volatile because finishUp runs on a different thread from run, and run must see the change.
     */
    private volatile boolean testRunHasFinished = false;
    private QueueConnection amqConnection;
    private QueueSession consumerSession;
    private MessageConsumer messageConsumer;
    private Queue queue;
    /**
     * Incremented by producer threads. dequeueCount is changed only by the thread running run.
     */
    private volatile AtomicInteger enqueueCount = new AtomicInteger(0);
    private int dequeueCount = 0;
    private String queueName;
    /**
     * Starts at construction time, so the idle timeout also applies when no message ever arrives.
     */
    private long lastEventSeen = System.currentTimeMillis();
    
    AmqToDbWriter(String receiverQueueName) {
        // With a null name nothing is opened and the object is not registered with Pulse.
        if (receiverQueueName != null) {
            try {
                queueName = receiverQueueName;
                ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://localhost"); //$NON-NLS-1$
                amqConnection = factory.createQueueConnection();
                amqConnection.start();
                // A non-transacted, auto-acknowledge session removes each message once it is
                // received. A later database failure therefore does not redeliver it.
                consumerSession = amqConnection.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
                queue = consumerSession.createQueue(receiverQueueName);
                messageConsumer = consumerSession.createConsumer(queue);
                // Registers pulse() for periodic stats logging. run removes the registration
                // during cleanup.
                Pulse.addObject(this, 30);
            } catch (JMSException e) {
                logger.fatal(e, e);
                // Rethrown unchecked, so a failed JMS setup makes the constructor itself fail.
                throw new RuntimeException(e);
            }
        }
    }

    public void finishUp() {
        // Only sets the flag. run sees it after the current sink returns, which can take up to a
        // second of waiting plus any write time.
        testRunHasFinished = true;
        logger.info("DBWriter thread for "+queueName+" was notified that the test/suite has finished");
    }

    private void classify(Map<String, AtomicInteger> counts, Object obj) {
        // Counts are keyed by simple class name, so classes with the same simple name in different
        // packages share one count.
        String simpleClassName = obj.getClass().getSimpleName();
        if (counts.containsKey(simpleClassName))
            counts.get(simpleClassName).incrementAndGet();
        else
            counts.put(simpleClassName, new AtomicInteger(1));
    }
    
    /**
     * Called once for each message a producer enqueues. At the end of run this total is compared
     * with dequeueCount.
     */
    protected synchronized void incrementEnqueueCount() {
        enqueueCount.incrementAndGet();
    }

    /*
     * Consumes reporting events until the run has finished, drains what is left on the queue
     * and then releases the JMS resources.
     */
    public void run() {
        try {
            while (!testRunHasFinished) {
                if (sink()) {
                    lastEventSeen = System.currentTimeMillis();
                }
                // has the idle time elapsed without seeing reporting events?
                if (System.currentTimeMillis() - lastEventSeen > (1000L * 60 * NUM_IDLE_MINUTES)) {
                    logger.info("We haven't seen any reporting events for " + NUM_IDLE_MINUTES
                                          + " minutes so we assume the test run has finished and can clean up resources");
                    // With the default of 3 minutes the limit is 1000*60*3 = 180000 ms without a
                    // batch. After that the run is treated as finished, as if finishUp had been
                    // called.
                    testRunHasFinished = true;
                }
            }
            // done with test or we believe so
            logger.info("The test has finished so now we are going to drain the remaining events");
            // The suffix makes the draining phase visible in thread dumps.
            Thread.currentThread().setName(Thread.currentThread().getName() + " draining");
            // Keeps draining until a one-second receive comes back empty.
            while (sink()) {
                logger.debug("drained");
            }
            logger.info("It looks like there are no more events to drain but we will make sure");
            /* 
             * Retry a few times to make sure the queue really is empty
             */
            final int MAX_TRIES = 10;
            // Any message found sets i to 1, and the loop's i++ makes it 2, so up to 9 more empty
            // polls must follow. Each empty poll costs about 2 seconds: a 1-second receive plus a
            // 1-second sleep.
            for (int i = 1; i <= MAX_TRIES; i++) {
                if (sink()) {
                    // draining the queue
                    i = 1;
                } else {
                    // queue may be empty
                    logger.info("didn't find anything, still waiting though (" + i + " of " + MAX_TRIES + ")");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged and does not end the retry loop.
                        logger.warn("Interrupted", e);
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure here, including sink's unchecked exceptions, ends consumption and still
            // leads to the cleanup below.
            logger.error("dbwriter thread failed", t);
        }
        
        logger.info("DBWriter thread has finished");
        if (enqueueCount.get() != dequeueCount) {
            logger.warn("We think we finished but the dequeue count " + dequeueCount
                                          + " does not equal the enqueue count " + enqueueCount.get());
            logger.warn("This is an error, please contact support@vendor.example");
        }
        // clean up and kill the queue
        try {
            // Stats logging stops first. The consumer and session are closed before the queue is
            // destroyed, and the connection is closed last. destroyDestination needs the
            // ActiveMQ-specific types.
            Pulse.removeObject(this);
            messageConsumer.close();
            consumerSession.close();
            ((ActiveMQConnection) amqConnection).destroyDestination((ActiveMQDestination) queue);
            amqConnection.stop();
            amqConnection.close();
        } catch (JMSException e) {
            logger.warn(e,e);
        }
    }

    private void queueStats() {
        if (logger.isInfoEnabled()) {
            // For example, 512 dequeued out of 2048 enqueued gives 25.0, logged as 25%. If nothing
            // was enqueued, the double division gives NaN or Infinity, which the int cast turns
            // into 0 or Integer.MAX_VALUE.
            double percent = ((1.0d * dequeueCount) / (1.0d * enqueueCount.get())) * 100;
            int roundedPercent = (int)percent;
            logger.info("queue name " + queueName + " queued: " + enqueueCount.get() + " dequeued: " + dequeueCount
                                  + " (" + roundedPercent + "%)");
        }
    }

    private boolean sink() {
        List<DbWriteable> toDb = new ArrayList<DbWriteable>();
        DbWriteable first = null;
        try {
            // wait for 1 second for a message
            Message msg = messageConsumer.receive(1000);
            // A null after the one-second timeout means the queue was empty, so the method returns
            // false and does no database work.
            if (msg == null) {
                logger.debug("Nothing on the queue");
                return false;
            }
            // Counted before conversion, so a message that fails to convert is still counted as
            // dequeued.
            dequeueCount++;
            // otherwise we have a message
            first = toDbWriteable(msg);
            toDb.add(first);
            logger.trace("Got a message");
            /* 
             * Now we have at least one message, we attempt to read more up to MAX_SIZE
             */
            for (int i = 0; i < MAX_SIZE - 1; i++) {
                // receiveNoWait takes only messages that are already there, so the batch ends at
                // the first gap. With MAX_SIZE 2048 the batch holds at most 1 + 2047 messages.
                msg = messageConsumer.receiveNoWait();
                if (msg == null)
                    break;
                logger.trace("Got a message in loop");
                toDb.add(toDbWriteable(msg));
                dequeueCount++;
            }
            // persisting batch to database
            drain(toDb);
            // True means messages left the queue. drain catches its own failures, so this result
            // does not mean they were stored.
            return true;
        } catch (JMSException e) {
            logger.error(e, e);
            // In run this lands in the Throwable handler, which stops consumption and goes to
            // cleanup.
            throw new RuntimeException(e);
        }
    }

    private DbWriteable toDbWriteable(Message msg) throws JMSException {
        // Only ObjectMessage is accepted. Other types raise a RuntimeException, which is not a
        // JMSException, so it passes through sink into run's handler.
        if (msg instanceof ObjectMessage) {
            ObjectMessage objectMessage = (ObjectMessage)msg;
            // The payload must be a DbWriteable, otherwise the cast throws ClassCastException.
            return (DbWriteable)objectMessage.getObject();
        } else {
            throw new RuntimeException(ModuleCore.resources.get("autogen.history.AmqToDbWriter.str.2",msg.getClass().toString()));
        }
    }
    
    /**
     * Writes one object in its own isolated EntityManager and transaction. isNew selects persist,
     * and otherwise merge is used.
     */
    public void writeOne(Object obj, boolean isNew) {
        EntityManager em = null;
        try {
            em = JpaUtil.getReportUtil().getIsolatedEm();
            em.getTransaction().begin();
            if (isNew) {
                em.persist(obj);
            } else {
                em.merge(obj);
            }
            em.getTransaction().commit();
        } catch (Throwable t) {
            // Rolls back only when a transaction is still active. The failure is swallowed, so the
            // object is skipped and logged only when logExceptions is set.
            if (em != null && em.isOpen() && em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            if (logExceptions) {
                String objStr = "null";
                if (obj != null) objStr = obj.toString();
                logger.error("error writing single object: " + objStr, t);
            }
        } finally {
            // The EntityManager is closed on every path.
            if (em != null) em.close();
        }
    }
    
    /*
     * The objects to persist are now all packaged up. Here we write them to the database
     */
    private void drain(List<DbWriteable> toDb) {
        if (toDb.size() > 0 && logger.isDebugEnabled()) {
            logger.debug("There are " + toDb.size() + " objects to flush");
        }
        // An empty list does nothing. sink never passes one, since it always adds the first
        // message.
        if (toDb.size() > 0) {
            EntityManager em = null;
            Map<String,AtomicInteger> mapOfObjectTypeCounts = new TreeMap<String, AtomicInteger>();
            // The thread name is saved so the finally block can restore it after the temporary
            // "writing" label.
            String saveName = Thread.currentThread().getName();
            try {
                long startTime = System.currentTimeMillis();
                Thread.currentThread().setName(saveName + " writing " + toDb.size() + " objects");
                em = JpaUtil.getReportUtil().getIsolatedEm(); 
                em.getTransaction().begin();
                for (DbWriteable w : toDb) {
                    if (logger.isDebugEnabled()) {
                        // Per-type counts are collected only when debug logging is on, because
                        // they are used only in the debug output.
                        classify(mapOfObjectTypeCounts, w.dbObject);
                        if (logger.isTraceEnabled()) {
                            logger.trace(w.dbObject);
                        }
                    }
                    if (w.isNew) {
                        em.persist(w.dbObject);
                    } else {
                        em.merge(w.dbObject);
                    }
                }
                // A single commit covers the whole batch, so either every object in it is stored
                // or none is.
                em.getTransaction().commit();
                if (logger.isDebugEnabled()) {
                    long t = System.currentTimeMillis() - startTime;
                    logger.debug("Committed " + toDb.size() + " objects in " + t + " ms");
                    logger.debug("Reporting objects we just persisted: " + mapOfObjectTypeCounts);
                    logger.debug("Total system-issued sqls to date: " +VSE_HELPER.getSQLStats() );
                }
            } catch (Throwable t) {
                logger.error("error writing batch to database", t);
                if (em != null && em.isOpen() && em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                    // Closing here is safe with the finally block, because that block closes only
                    // an EntityManager that is still open.
                    em.close();
                }
                // assume that there is something bad in this batch that is causing the exception
                for (DbWriteable w : toDb) {
                    // Each object is retried in its own transaction, so one bad object fails alone
                    // and the others are committed.
                    writeOne(w.dbObject, w.isNew);
                }
            } finally {
                if (em != null && em.isOpen())
                    em.close();
                // Restores the name saved before the write, including after a failed batch.
                Thread.currentThread().setName(saveName);
            }
        }
    }

    public void pulse() {
        // Called by Pulse at the interval set in the constructor, and it only logs the queue
        // counts.
        queueStats();
    }
}
