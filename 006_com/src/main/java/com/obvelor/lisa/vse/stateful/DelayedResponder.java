/*
 * Runs a response action after a delay, either on an in-memory scheduled thread pool or, when the
 * persistent system property is set, by offering it to a bounded internal queue that a producer
 * thread drains onto a persistent message queue for consumer threads to deliver. invokeLater is
 * the entry point. It takes the time already spent on the request out of the requested delay and
 * runs the action at once when nothing remains; otherwise it schedules the action, tracking queued
 * memory and peaks in shared static atomics. The pool is shared by all instances and built lazily
 * on first scheduled use, and removeInterest shuts it down once no registered test exec id
 * remains. Gauges and a periodic pulse report queue size and memory.
 */
package com.obvelor.lisa.vse.stateful;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.obvelor.jms.DeliveryMode;
import com.obvelor.jms.Message;
import com.obvelor.jms.MessageConsumer;
import com.obvelor.jms.MessageProducer;
import com.obvelor.jms.ObjectMessage;
import com.obvelor.jms.Queue;
import com.obvelor.jms.QueueConnection;
import com.obvelor.jms.Session;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.metrics.RequestMetricInfo;
import com.obvelor.lisa.vse.metrics.VSEMetrics;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;
import com.obvelor.util.test.TestNode;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Executes a runnable at some time in the future.
 */
public final class DelayedResponder implements PulseCallback
{
    @NonNls
    @SuppressWarnings("unused")
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

    /**
     * Size of <code>ScheduledThreadPoolExecutor</code> for delayed response: <code>lisa.vse.delayed.responder.thread.pool.size</code>
     * <p>
     * Defaults to <code>2</code>.
     */
    public static final int THREAD_POOL_SIZE = StrUtil.safeIntValue(Environment.getProperty("lisa.vse.delayed.responder.thread.pool.size"), 2);

    /**
     * Force a delay to be added to all delayed responses. Set lisa.vse.force.delayed.response.ms to specify the length of the forced delay. When the forced
     * delay is positive it is used instead of the specific response delay.
     */
    public static final long FORCE_DELAY = StrUtil.safeLongValue(Environment.getProperty("lisa.vse.force.delayed.response.ms"), -1);

    /**
     * One consumer thread per configured pool thread, so with the default pool size of 2, two
     * consumers read the persistent queue.
     */
    private static final int AMQ_CONSUMER_THREADS = THREAD_POOL_SIZE;

    /**
     * logger for this class
     */
    protected static Log logger = LogFactory.getLog(DelayedResponder.class.getName());

    /** test exec ids that are interested in the DelayedResponder */
    private static Set<String> testExecIds = new HashSet<String>();

    /**
     * Guards testExecIds and the service reference; startAmqThreads uses the class monitor
     * instead.
     */
    private static Lock lock = new ReentrantLock();

    /**
     * Numbers thread names across all pools; it is never reset, so numbers keep rising after the
     * pool is re-created.
     */
    private static AtomicInteger serviceThreadCount = new AtomicInteger();

    /**
     * Null until the first in-memory delayed call and again after the last removeInterest, after
     * which the next delayed call builds a fresh pool. It is written under lock, but pulse and the
     * queue-size gauge read it without the lock.
     */
    private static ScheduledExecutorService service;

    // the TestCase and TestStep node
    private final transient TestNode step;

    /**
     * By default, LISA delayed responses only live in memory. If this is set, delayed responses are
     * also stored in AMQ so that they live beyond agent bounces.
     */
    private static final boolean USE_AMQ = StrUtil.safeBooleanValue(System.getProperty("lisa.vse.delayed.response.persistent"), false);

    /**
     * The size of the internal queue of delayed responses waiting to be persisted in AMQ. When the
     * queue is full, further delayed responses are not queued and an error is logged.
     */
    public static final int INTERNAL_QUEUE_MAX = StrUtil.safeIntValue(Environment.getProperty("lisa.vse.delayed.response.persistent.internal.queue.size"), 1000);

    /**
     * The name of the queue used to persist delayed responses
     */
    public static final String DELAYED_RESPONSE_QUEUE_NAME = "DelayedResponse";

    /**
     * The queue where pending delayed responses are temporarily queued up until they can be
     * posted on the AMQ queue.
     */
    public static final BlockingQueue<PersistableDelayedResponse> internalMessageQueue = new LinkedBlockingQueue<PersistableDelayedResponse>(INTERNAL_QUEUE_MAX);

    /**
     * Becomes non-null on the first persistent-mode construction and then serves as the
     * once-per-JVM flag for starting the persistent threads.
     */
    private static AmqProducer producer = null;

    /**
     * Running sum of memoryUsed for actions handed to invokeLater whose worker has not finished;
     * each worker subtracts its own share in a finally block, even when the action throws.
     */
    static AtomicLong totalQueuedResponseSize = new AtomicLong();
    /**
     * Highest scheduled-queue length seen right after a schedule call; it is only ever raised.
     */
    static AtomicLong peakQueueItems = new AtomicLong();
    /**
     * Peak of the total in whole megabytes after integer division, so anything under 1,048,576
     * counts as 0.
     */
    static AtomicLong peakQueueSizeMb = new AtomicLong();
    /**
     * Peak of the raw total in the same units as memoryUsed; raised by a check then set in
     * invokeLater and never lowered.
     */
    static AtomicLong peakQueueSize = new AtomicLong();

    /**
     * The default is 40 * 1024 * 1024 = 41,943,040; shouldCompressResponses compares the running
     * total against this.
     */
    private static final int QUEUE_SIZE_COMPRESSION_THRESHOLD = StrUtil.safeIntValue(Environment
            .getProperty("lisa.vse.delayed.response.persistent.internal.queue.compression.threshold"), 40 * 1024 * 1024);

    /**
     * Constructor for this class.
     * 
     * @param step
     *            - The TestCase and TestStep node
     */
    public DelayedResponder(TestNode step)
    {
        this.step = step;
        // Every persistent-mode construction calls startAmqThreads, which starts the threads only
        // on the first call.
        if (USE_AMQ)
            startAmqThreads();
    }

    /*
     * add the current TestExec to the set of TestExec ids that are interested in the DelayedResponder
     */
    public void addInterest(String testExecId)
    {
        lock.lock();
        try
        {
            // The set ignores duplicates, so adding the same id twice needs only one
            // removeInterest to drop it.
            testExecIds.add(testExecId);
        } finally
        {
            lock.unlock();
        }
    }

    /*
     * remove the current TestExec from the set of TestExec ids that are interested in the DelayedResponder if the set of test exec ids is empty then shutdown
     * the service
     */
    public void removeInterest(String testExecId)
    {
        lock.lock();
        try
        {
            testExecIds.remove(testExecId);
            // Shutdown happens only when the set is empty, so removing an id that was never added
            // still shuts the pool down if no ids remain. By the executor's default policy, tasks
            // already scheduled still run after shutdown.
            if (testExecIds.isEmpty() && service != null)
            {
                service.shutdown();
                service = null;
            }
        } finally
        {
            lock.unlock();
        }
    }

    @Deprecated
    public void invokeLater(final TestExec testExec, final Runnable action, final long delay)
    {
        // Passes memoryUsed 0, so this call changes none of the queued-memory counters.
        invokeLater(testExec, action, delay, 0);
    }

    public void invokeLater(final TestExec testExec, final Runnable action, final long delay, final long memoryUsed)
    {
        // memoryUsed is added now and taken back when the worker runs, so the total covers only
        // responses still waiting or running.
        long memUsed = totalQueuedResponseSize.addAndGet(memoryUsed);
        if (memUsed > peakQueueSize.get())
        {
            peakQueueSize.set(memUsed);
        }
        // Integer division truncates, for example 3,000,000 / 1024 / 1024 gives 2.
        memUsed = memUsed / 1024 / 1024;
        if (memUsed > peakQueueSizeMb.get())
        {
            peakQueueSizeMb.set(memUsed);
        }
        final RequestMetricInfo metricInfo = (RequestMetricInfo) testExec.getStateObject("lisa.vse.request.metric.info");
        // The time already spent since the request's start is taken out of the delay. For example,
        // a delay of 500 with the request started 200 ms ago gives 300, while a start 600 ms ago
        // gives -100, which runs at once below.
        final long adjustedDelay = metricInfo != null ? delay - (System.currentTimeMillis() - metricInfo.getStartTime()) : delay;

        if (logger.isDebugEnabled())
        {
            DelayedResponder.logger.debug("invokeLater, action=" + action + " requested delay=" + delay + ", adjustedDelay=" + adjustedDelay);
        }
        // The memory share is released in finally even if the action throws, but an exception
        // skips the metrics step after it, so metrics are recorded only when the action returns
        // normally.
        Runnable worker = new Runnable()
        {
            @Override
            public void run()
            {
                if (logger.isDebugEnabled())
                    DelayedResponder.logger.debug("invoked Later, action=" + action);
                try
                {
                    action.run();
                } finally
                {
                    totalQueuedResponseSize.addAndGet(-1 * memoryUsed);
                }
                
                if (metricInfo != null)
                {
                    // Records the adjusted delay, not FORCE_DELAY, even when a forced delay was
                    // used.
                    metricInfo.requestComplete(adjustedDelay);
                    VSEMetrics.recordMetric(metricInfo);
                }
            }        
        };
        // The worker already holds metricInfo, so clearing the state here does not stop the worker
        // from recording its metrics.
        testExec.removeState("lisa.vse.request.metric.info");

        // Runs inline only when no forced delay is set and under 1 ms remains; a positive
        // FORCE_DELAY always schedules, even for a zero or negative adjusted delay. In persistent
        // mode this inline path runs the action directly as well.
        if (FORCE_DELAY <= 0 && adjustedDelay < 1)
        {
            // if we don't have a delay then just do the action now
            worker.run();
        } else
        {
            ScheduledExecutorService svc;
            lock.lock();
            try
            {
                // Only in-memory mode needs the pool; in persistent mode svc may stay null, and
                // the short-circuit below never dereferences it.
                if (!USE_AMQ && service == null)
                {
                    // Created under lock, so concurrent callers build only one pool.
                    createThreadPool();
                }
                svc = service;
            } finally
            {
                lock.unlock();
            }

            // Uses the copy taken under the lock, so a later removeInterest cannot null it here;
            // the inline run covers the shut-down case.
            if (!USE_AMQ && svc.isShutdown())
            {
                // we are shutting down (probably) just do the work now
                worker.run();
            } else
            {
                if (FORCE_DELAY > 0)
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("forcing delay set by lisa.vse.force.delayed.response.ms=" + FORCE_DELAY);
                    }
                }
                if (logger.isDebugEnabled())
                {
                    Date scheduledDate = new Date(System.currentTimeMillis() + adjustedDelay);
                    logger.debug("Schedule delayed response for " + scheduledDate);
                }
                
                // A positive FORCE_DELAY replaces the computed delay outright; for example,
                // FORCE_DELAY 2000 with adjustedDelay 300 waits 2000 ms.
                long actualDelay = FORCE_DELAY > 0 ? FORCE_DELAY : adjustedDelay;
                if (USE_AMQ)
                {
                    // Persistent mode hands over the action itself, not the worker wrapper, so the
                    // action must be a PersistableDelayedResponse that the producer can send as an
                    // object message.
                    if (action instanceof PersistableDelayedResponse)
                    {
                        schedulePersistentDelayedResponse((PersistableDelayedResponse) action, actualDelay);
                    } else
                        throw new IllegalArgumentException("Expecting a PersistableDelayedResponse, got " + action.getClass().getName());
                } else
                {
                    svc.schedule(worker, actualDelay, TimeUnit.MILLISECONDS);
                    // The cast holds because Executors.newScheduledThreadPool returns a
                    // ScheduledThreadPoolExecutor; the size read right after scheduling feeds
                    // peakQueueItems.
                    int queueSize = ((ScheduledThreadPoolExecutor) svc).getQueue().size();
                    if (queueSize > peakQueueItems.get())
                    {
                        peakQueueItems.set(queueSize);
                    }

                }
            }
        }
        
    }

    /**
     * Starts one producer thread and AMQ_CONSUMER_THREADS consumer threads, all daemons, so they
     * do not keep the JVM running.
     */
    private void startAmqThreads()
    {
        // The threads start once per JVM, on the first instance; the null check is under the
        // class lock, so concurrent constructors start only one set.
        synchronized (DelayedResponder.class)
        {
            if (producer == null)
            {
                producer = new AmqProducer();
                Thread producerThread = new Thread(producer);
                producerThread.setName("PersistentDelayedResponse producer");
                producerThread.setDaemon(true);
                producerThread.start();

                for (int i = 0; i < AMQ_CONSUMER_THREADS; ++i)
                {
                    Thread consumerThread = new Thread(new AmqConsumer());
                    consumerThread.setName("PersistentDelayedResponse consumer " + (i + 1));
                    consumerThread.setDaemon(true);
                    consumerThread.start();
                }
            }
        }
    }

    /**
     * Accepts null so that finally blocks can call it when no connection was obtained; a failure
     * to close is logged rather than thrown.
     */
    private static void closeConnection(QueueConnection qc)
    {
        if (qc == null)
            return;
        try
        {
            qc.close();
        } catch (Exception e)
        {
            logger.error(e, e);
        }
    }

    /**
     * Stores the delay on the response for the producer to read, then offers it without blocking.
     * When the internal queue already holds INTERNAL_QUEUE_MAX items, the response is not queued
     * and only an error is logged.
     */
    private void schedulePersistentDelayedResponse(final PersistableDelayedResponse delayedResponse, final long actualDelay)
    {
        delayedResponse.setDelay(actualDelay);
        boolean queued = internalMessageQueue.offer(delayedResponse);
        if (!queued)
        {
            // The new exception is created only so that the log shows the caller's stack.
            logger.error("Could not enqueue persistent delayed response", new Exception());
        }
    }

    /**
     * Called only from invokeLater under lock. Each time the pool is built, gauges are registered
     * under this instance's test case and step name unless that name already has them, and this
     * instance is added to the pulse.
     */
    private void createThreadPool()
    {
        service = Executors.newScheduledThreadPool(THREAD_POOL_SIZE, new ThreadFactory()
        {
            public Thread newThread(Runnable r)
            {
                Thread t = Executors.defaultThreadFactory().newThread(r);
                // Threads come from the default factory and are renamed from a resource template
                // with the running count and the pool size.
                t.setName(ModuleVSE.resources.get("autogen.vse.stateful.DelayedResponder.str.0", Integer.valueOf(DelayedResponder.serviceThreadCount
                        .incrementAndGet()), DelayedResponder.THREAD_POOL_SIZE));
                return t;
            }
        });

        String name = step.getTestCaseName() + ":" + step.getName();
        registerMetrics(name);

        // The interval property is read in seconds and defaults to 10.
        Pulse.addObject(this, StrUtil.safeIntValue(System.getProperty("lisa.vse.delayed.responder.pulse.seconds"), 10));

    }

    /**
     * Looks for the base gauge name in the shared registry and registers all six gauges only when
     * it is absent, because the registry rejects a name that is already registered.
     */
    private void registerMetrics(String name)
    {
        // MetricRegistry.name joins the parts with dots; for test case "Case" and step "Step" this
        // gives com.obvelor.lisa.vse.stateful.DelayedResponder.Case:Step.responseQueueSize.
        final String metricName = MetricRegistry.name(getClass(), new String[] { name, "responseQueueSize" });
        SortedMap<String, Gauge> map = Environment.getMetricsRegistry().getGauges(new MetricFilter()
        {
            @Override
            public boolean matches(String name, Metric metric)
            {
                if (name.equals(metricName))
                {
                    return true;
                }
                return false;
            }
        });

        // Only the base name is checked; the five suffixed gauges are assumed to have been
        // registered together with it.
        if (map.size() == 0)
        {
            // not registered
            Environment.getMetricsRegistry().register(metricName, new Gauge<Integer>()
            {
                @Override
                public Integer getValue()
                {
                    // Reads the static field on each call, so it reports whichever pool is current
                    // and 0 while none exists.
                    return service == null ? 0 : (service instanceof ScheduledThreadPoolExecutor) ? ((ScheduledThreadPoolExecutor) service).getQueue().size() : 0;
                }
            });
            
            Environment.getMetricsRegistry().register(metricName+"_peak", new Gauge<Integer>()
            {
                @Override
                public Integer getValue()
                {
                    return peakQueueItems.intValue();
                }
            });
            
            Environment.getMetricsRegistry().register(metricName+"_queueMemory", new Gauge<Long>()
            {
                @Override
                public Long getValue()
                {
                    return totalQueuedResponseSize.longValue();
                }
            });
            
            Environment.getMetricsRegistry().register(metricName+"_queueMemory_peak", new Gauge<Long>()
            {
                @Override
                public Long getValue()
                {
                    return peakQueueSize.get();
                }
            });
            
            Environment.getMetricsRegistry().register(metricName+"_queueMemoryMB_peak", new Gauge<Long>()
            {
                @Override
                public Long getValue()
                {
                    return peakQueueSizeMb.get();
                }
            });
            
            Environment.getMetricsRegistry().register(metricName+"_queueMemoryMB", new Gauge<Long>()
            {
                @Override
                public Long getValue()
                {
                    // Truncated to whole megabytes, like peakQueueSizeMb.
                    return totalQueuedResponseSize.longValue() / 1024 / 1024;
                }
            });
        }
    }

    @Override
    public void pulse()
    {
        // Logs only while delayed tasks are waiting; nothing is logged when no pool exists or its
        // queue is empty.
        if (service != null)
        {
            int queueSize = ((ScheduledThreadPoolExecutor)service).getQueue().size();
            if (queueSize > 0)
            {
                logger.info("Responder queue size: " + queueSize);
            }
        }
    }
    
    /**
     * Always true in persistent mode. Otherwise it is true only while the queued total is under
     * the threshold: with the default, 10 MiB queued gives true and 50 MiB gives false.
     */
    public boolean shouldCompressResponses()
    {
    	if (USE_AMQ)
    		return true;
    	
    	return totalQueuedResponseSize.get() < QUEUE_SIZE_COMPRESSION_THRESHOLD;
    }

    /**
     * The only reader of internalMessageQueue. It opens a local queue connection and then, in an
     * endless loop, takes the next response, lets it prepare itself and sends it as a persistent
     * object message. An exception or an interrupt during take ends the loop and this thread, and
     * the connection is then closed.
     */
    private class AmqProducer implements Runnable
    {
        
        public void run()
        {
            QueueConnection qc = null;
            try
            {
                qc = NetConstants.getConnectionFactory().getLocalQueueConnection();
                qc.start();
                Session session = qc.createSession(false, Session.AUTO_ACKNOWLEDGE);            
                Queue queue = session.createQueue(DELAYED_RESPONSE_QUEUE_NAME);
                MessageProducer producer = session.createProducer(queue);
                producer.setDeliveryMode(DeliveryMode.PERSISTENT);

                logger.info("Persistent queue ready for put");
                
                while (true)
                {
                    // Blocks until the internal queue holds a response.
                    PersistableDelayedResponse pdr = internalMessageQueue.take();
                    pdr.prepareForPersistence();
                    ObjectMessage message = session.createObjectMessage(pdr);
                    // Carries the millisecond delay that schedulePersistentDelayedResponse stored
                    // on the response.
                    message.setLongProperty("AMQ_SCHEDULED_DELAY", pdr.getDelay());
                    producer.send(message);                
                    logger.debug("Put a delayed response on the persistent queue");
                }
            }
            catch (Exception e)
            {
                DelayedResponder.logger.error(e,e);
            }
            finally
            {
                closeConnection(qc);
            }
        }
        
    }
    
    /**
     * Blocks on receive and lets each PersistableDelayedResponse deliver itself. Exceptions thrown
     * by receive or getObject fall to the outer catch, which ends this consumer thread.
     */
    private class AmqConsumer implements Runnable
    {
        
        public void run()
        {
            QueueConnection qc = null;
            try
            {
                qc = NetConstants.getConnectionFactory().getLocalQueueConnection();
                qc.start();
                Session session = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
                
                Queue queue = session.createQueue(DELAYED_RESPONSE_QUEUE_NAME);
                MessageConsumer receiver = session.createConsumer(queue);
                
                // A non-matching message or a failed delivery is logged and skipped, so this
                // consumer keeps running.
                while (true)
                {
                    Message m = receiver.receive();
                    logger.debug("Received a delayed response from persistent queue");
                    if (m instanceof ObjectMessage)
                    {
                        Object pdr = ((ObjectMessage) m).getObject();
                        if (pdr instanceof PersistableDelayedResponse)
                        {
                            try
                            {
                                ((PersistableDelayedResponse) pdr).deliver();
                            } catch (Exception e)
                            {
                                DelayedResponder.logger.error(e,e);
                            }
                        } else
                        {
                            logger.error("Expecting PersistableDelayedResponse, got "
                                    + (pdr == null ? "null" : pdr.getClass().getName()));
                        }
                    } else
                    {
                        logger.error("Expecting ObjectMessage, got " + m.getClass().getName());
                    }
                }
            }
            catch (Exception e)
            {
                DelayedResponder.logger.error(e,e);
            }
            finally
            {
                closeConnection(qc);
            }
        }
        
    }
    
}
