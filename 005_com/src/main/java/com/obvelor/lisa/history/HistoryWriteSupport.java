/*
 * Collects run history from coordinator and event-handler events and hands each history object to
 * a database writer. The two push methods filter events by id and by whether this instance serves
 * a suite or a test, throttle repeated writes with 5- and 10-second windows, and send every object
 * through writeObject. writeObject drops the object when reporting is stubbed out. Otherwise it
 * either puts the object on a bounded in-memory queue drained by an InternalQueueToDb thread, or,
 * in async mode, sends it over a JMS queue read by an AmqToDbWriter thread once the write rate is
 * high enough. sinkLock guards all of that queue state, and finished and then destroy wind it
 * down.
 */
package com.obvelor.lisa.history;

import com.obvelor.jms.JMSException;
import com.obvelor.jms.MessageProducer;
import com.obvelor.jms.ObjectMessage;
import com.obvelor.jms.Queue;
import com.obvelor.jms.QueueConnection;
import com.obvelor.jms.Session;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.SuiteCoordinator;
import com.obvelor.lisa.coordinator.TestCoordinator;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.net.JMSConnectionFactory;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.report.DefaultReportToDataModel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.EventDeliveryException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Instances serve either one test or one suite, chosen by the coordinator passed in; the
 * coordinator is later cast to TestCoordinator or SuiteCoordinator to match that role.
 */
public class HistoryWriteSupport extends AbstractHistoryWriteSupport implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Log cat = LogFactory.getLog(HistoryWriteSupport.class);

    /**
     * Lock wait in milliseconds, read from a property given in seconds; the default 45 becomes
     * 45000.
     */
    public static final int EVENT_WAIT_TIMEOUT = Integer.parseInt(Environment.getProperty("lisa.event.wait.timeout.seconds", "45")) * 1000;

	private final static long FIVE_SECONDS = 5 * 1000;

	private final static long TEN_SECONDS = 10 * 1000;

    /**
     * Capacity of the in-memory sink; once this many objects are waiting, offers block for up to
     * timeout seconds.
     */
    private static int MAX_SIZE = Integer.valueOf(System.getProperty("lisa.HistoryWriteSupport.buffer.size", "1024"));

    /**
     * Seconds batchWriteToDb waits for room in the sink before it gives up with
     * EventDeliveryException; the default is 30.
     */
    private static int timeout = StrUtil.safeIntValue(System.getProperty("lisa.HistoryWriteSupport.buffer.timeout.seconds"),
                                                                         30);

    /**
     * Guards sink, internalQueueToDb, dbwriter and the JMS fields; it is reentrant, so the nested
     * tryLock calls made by enqueue, maybeStartAsyncQueue and makeQueueAndConsumerThread on one
     * thread succeed.
     */
    private final transient Lock sinkLock = new ReentrantLock();

    /**
     * Bounded buffer shared with the InternalQueueToDb consumer created on the first synchronous
     * write.
     */
    private transient BlockingQueue<DbWriteable> sink = new LinkedBlockingQueue<DbWriteable>(MAX_SIZE);

    /**
     * Created lazily by batchWriteToDb and kept after finished, so later writes can see that its
     * run has finished.
     */
    private transient InternalQueueToDb internalQueueToDb = null;

    /**
     * Consumer of the JMS queue; when this is null, enqueue reports failure and the object is
     * written directly instead.
     */
    private transient AmqToDbWriter dbwriter = null;

    /**
     * Name used in thread names and log text; starts as a resource string and becomes the
     * coordinator's run name when the constructor can read it.
     */
    private String cName = ModuleCore.resources.get("autogen.history.HistoryWriteSupport.str.0", new String[0]);

    /**
     * Read once from a system property at class load; when true, writeObject discards every
     * object.
     */
    public static boolean stubbedOut = Boolean.getBoolean("lisa.reporting.stubbedOut");

    /**
     * Static, so when queue setup fails and sets it to false, async mode stops for every instance
     * in this JVM.
     */
    private static boolean useAsync = Boolean.getBoolean("lisa.reporting.useAsync");

    private transient Coordinator c = null;

    /**
     * True only when the coordinator could supply report parameters and the caller asked to write
     * suite history.
     */
    private final boolean writingForSuite;

    private final boolean writeMetrics;

    private final boolean on;
    private final boolean watchProps;

    private final boolean watchMetrics;

    private final boolean watchAllEvents;

    private final boolean watchReqResp;

    /**
     * Time of the last history write in milliseconds; the 5-second checks in
     * pushEventFromCoordinator compare against it.
     */
    private long updateTimestamp = 0;

    /**
     * Time of the last write from writeOccasionalTestRunHistory, used to space those writes at
     * least 10 seconds apart.
     */
    private long testEventHistoryTS = 0;

    private AtomicInteger threadCount = new AtomicInteger(0);

    /**
     * Sequence number of this instance, starting at 1; it names the JMS queue, so instance 3 uses
     * the queue "reporting_3".
     */
    final int instanceNumber = instanceCount.incrementAndGet();
    private transient QueueConnection amqConnection;

    private transient String queueName = null;

    /**
     * Set only once the JMS machinery is built; maybeStartAsyncQueue uses a non-null value to skip
     * setup.
     */
    private transient volatile Queue queue = null;

    private transient Session session = null;

    private transient MessageProducer producer = null;

    /**
     * Set by destroy even when closing fails, so the producer and session are closed at most once.
     */
    private transient boolean closedQueueResources = false;

    private transient long startTime = System.currentTimeMillis();

    /**
     * Counts every object passed to writeObject past the stub check; maybeStartAsyncQueue turns it
     * into a rate.
     */
    private transient AtomicLong numEventsToDb = new AtomicLong(0L);

    private static AtomicInteger instanceCount = new AtomicInteger(0);

    /**
     * Shared by all instances and fetched on first use from NetConstants.
     */
    private static volatile JMSConnectionFactory CONNECTION_FACTORY = null;

    /**
     * Report parameters decide everything: if the coordinator cannot supply them, or throws
     * RemoteException, the instance is built turned off with every flag false and no coordinator
     * stored, and both push methods then return at once. If getRunName throws after the parameters
     * were read, the instance still turns on but keeps the default cName.
     */
    public HistoryWriteSupport(Coordinator c, boolean writingForSuite, boolean writeMetrics, int maxErrors, boolean includeWarnings) {
        super(c, maxErrors, includeWarnings);

        ParameterList reportParams = null;
        try {
            if (cat.isDebugEnabled()) {
                cat.debug("HistoryWriteSupport for " + c.getName()
                          + " forSuite: " + writingForSuite + " metrics: " + writeMetrics);
            }
            reportParams = c.getDefaultReportHistoryParameters();
            cName = c.getRunName();
        } catch (RemoteException e) {
            if (cat.isInfoEnabled()) {
                cat.info("Trouble finding report generator: " + e.getMessage(), e);
            }
        }
        // Final fields must all be assigned on this early-return path as well, which is why each
        // flag is set to false here.
        if (reportParams == null) {
            on = false;
            this.writingForSuite = false;
            this.writeMetrics = false;
            this.watchProps = false;
            this.watchMetrics = false;
            this.watchAllEvents = false;
            this.watchReqResp = false;
            return;
        }
        this.on = true;
        this.c = c;
        this.writingForSuite = writingForSuite;
        this.writeMetrics = writeMetrics;
        this.watchProps = DefaultReportToDataModel.isWatchProps(reportParams);
        this.watchMetrics = DefaultReportToDataModel.isWatchMetrics(reportParams);
        this.watchAllEvents = DefaultReportToDataModel.isWatchAllEvents(reportParams);
        this.watchReqResp = DefaultReportToDataModel.isWatchReqResp(reportParams);

    }

    private synchronized boolean isOn() {
        return on;
    }

    /**
     * Routes a coordinator event by id to a suite or test history write. Several cases fall
     * through to the next one once 5 seconds have passed since the last update, so that frequent
     * events produce at most about one extra write per window. Any exception, including
     * EventDeliveryException from a full sink, is logged and not rethrown to the coordinator.
     */
    public void pushEventFromCoordinator(TestEvent ev) {
        if (!isOn()) {
            return;
        }

        int id = ev.getEventId();

        TestRunHistory testRunHistory = null;

        try {
            switch (id) {
            // For a test, writes the current run history and restarts the 5-second window; a suite
            // instance ignores this id.
            case 4:
                if (!writingForSuite) {
                    if (testRunHistory == null) {
                        testRunHistory = getTestRunHistory();
                    }
                    writeTestRunHistory(testRunHistory);
                    setUpdateTimestamp(System.currentTimeMillis());
                }
                return;
            case 5:
                // handled by the common write after the switch
                break;
            case 13:
            case 50:
                // abort/abend events
                if (!writingForSuite) {
                    if (testRunHistory == null) {
                        testRunHistory = getTestRunHistory();
                    }
                    writeTestRunHistory(testRunHistory);
                }
                // A count above maxErrors stops the test, but only when maxErrors is positive; a
                // zero or negative maxErrors means no limit.
                if (processErrorsAndWarnings(ev, includeWarnings) > maxErrors && maxErrors > 0) {
                    errorOverloadStopTest();
                } else {
                    cat.warn("Got abort/abend event : " + ev.toString(true));
                }

                // Example: if the last update was at 100000 ms and this event arrives at 103000
                // ms, it is before 105000, so no further write happens; at 106000 ms control falls
                // into the next case.
                if (System.currentTimeMillis() < (getUpdateTimestamp() + FIVE_SECONDS)) {
                    return;
                }
                // fall thru if window elapsed
			case 12:

				if (!writingForSuite) {
					// Throttled separately by the 10-second window; the returned history is reused
					// so that later steps do not fetch it again.
					testRunHistory = writeOccasionalTestRunHistory(testRunHistory, false);
				}

				if (System.currentTimeMillis() < (getUpdateTimestamp() + FIVE_SECONDS)) {
					return;
				}
				// fall thru if window elapsed
            case 34:
            case 35:
            case 54:
                // Suite instances write the history object the event carries when there is one,
                // and otherwise the coordinator's current suite history; test instances write
                // nothing here.
                if (writingForSuite) {
                    if (ev instanceof HistoryEvent) {
                        HistoryEvent he = (HistoryEvent) ev;

                        if (cat.isDebugEnabled() && he.getHistoryObject() instanceof SuiteExecHistory) {
                            SuiteExecHistory seh = (SuiteExecHistory) he.getHistoryObject();
                            cat.debug("(pushEvent) historyEvent.historyObject. stagingUniqueId: "
                                      + seh.getStagingUnique() + " done: " + seh.isDone()
                                      + " name: " + seh.getName() + " GUID: " + seh.getGUID());
                        }
                        writeSuiteExecHistory(he.getHistoryObject());
                    } else {
                        writeSuiteExecHistory();
                    }
                    setUpdateTimestamp(System.currentTimeMillis());
                }
                return;
            case 20:
            case 41:
                // warning events
                if (!writingForSuite) {
                    if (testRunHistory == null) {
                        testRunHistory = getTestRunHistory();
                    }
                    writeTestRunHistory(testRunHistory);
                }
                // Same error-limit rule as the abort case; when the 5-second window has passed,
                // the break leads to the common write after the switch.
                if (processErrorsAndWarnings(ev, includeWarnings) > maxErrors && maxErrors > 0) {
                    errorOverloadStopTest();
                } else {
                    cat.warn("Got warning event : " + ev.toString(true));
                }
                if (System.currentTimeMillis() < (getUpdateTimestamp() + FIVE_SECONDS)) {
                    return;
                }
                break;
            case 29:
                if (writingForSuite) {
                    writeSuiteExecHistory();
                    setUpdateTimestamp(System.currentTimeMillis());
                }
                return;
			case 36:
			case 56:
			case 57:
				// The metric object is only reachable through HistoryEvent, so plain events are
				// skipped; writeMetricEvent also requires watchMetrics.
				if (writeMetrics && ev instanceof HistoryEvent) {
					writeMetricEvent(ev);
				}
				return;
			// These ids always write the coordinator's suite history, whatever writingForSuite
			// says.
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
				writeSuiteExecHistory();
				return;
			// Marks the fetched run history as a load test before writing it.
			case 75:
				if (!writingForSuite) {
					testRunHistory = getTestRunHistory();
					testRunHistory.setLoadTest(true);

					writeTestEventHistory(testRunHistory);
				}
				return;
			default:
				return;
			}

            // Common write for id 5 and for warnings once the window has passed: prefers the
            // history carried by the event, and then restarts the 5-second window.
            if (writingForSuite) {
                writeSuiteExecHistory();
            } else if (ev instanceof HistoryEvent) {
                HistoryEvent he = (HistoryEvent) ev;
                writeTestRunHistory(he.getHistoryObject());
            } else {
                if (testRunHistory == null) {
                    testRunHistory = getTestRunHistory();
                }
                writeTestRunHistory(testRunHistory);
            }
            setUpdateTimestamp(System.currentTimeMillis());
        } catch (Throwable t) {
            cat.error("Error capturing report data for Database: " + t.getMessage(), t);
        }
    }

    /**
     * Handles events raised during execution; only HistoryEvent instances are used, and exceptions
     * are logged rather than passed on.
     */
    public void pushEventFromEventHandler(TestEvent ev) {
        if (!isOn()) {
            return;
        }
        if (!(ev instanceof HistoryEvent)) {
            return;
        }

        int id = ev.getEventId();

        try {
            switch (id) {
			case 36:
			case 56:
			case 57:
				if (writeMetrics) {
					writeMetricEvent(ev);
				}
				break;
            // Node and cycle histories are test-level data, so suite instances skip them.
            case 52:
                if (!writingForSuite) {
                    writeNodeHistory(ev);
                }
                break;
            case 53:
                if (!writingForSuite) {
                    writeModelHistory(ev, false);
                }
                break;
            default:
            }
        } catch (Throwable t) {
            cat.error("Error capturing report data for Database: " + t.getMessage(), t);
        }
    }

    /**
     * Writes a copy made by makeShallowCopy rather than the coordinator's own object; the trace
     * passes a new Exception only to log the caller's stack.
     */
    private void writeSuiteExecHistory() throws RemoteException {
        if(cat.isTraceEnabled())
            cat.trace("(writeSuiteExecHistory.0) no-args version of this method entered");

        SuiteCoordinator sc = (SuiteCoordinator) c;
        SuiteExecHistory seh = sc.getSuiteExecHistory().makeShallowCopy();
        if(cat.isTraceEnabled())
            cat.trace("(writeSuiteExecHistory.0) Writing suiteExecHistory with done=" + seh.isDone() + " suiteRunId:" + seh.getStagingUnique() + " name:" + seh.getName() + " GUID:" + seh.getGUID(), new Exception("Who called me?"));
        writeObject(seh, false);
    }

    private void writeSuiteExecHistory(Object obj) {
        if(cat.isTraceEnabled())
            cat.trace("(writeSuiteExecHistory.1) single-arg version of this method entered");

        // A null or non-suite object is ignored without a log.
        if (obj != null && obj instanceof SuiteExecHistory) {
            SuiteExecHistory seh = (SuiteExecHistory) obj;
            if(cat.isTraceEnabled())
                cat.trace("(writeSuiteExecHistory.1) Writing suiteExecHistory with done=" + seh.isDone() + " suiteRunId:" + seh.getStagingUnique() + " name:" + seh.getName() + " GUID:" + seh.getGUID(), new Exception("Who called me?"));
            writeObject(seh, false);
        }

    }

    /**
     * Writes at most once every 10 seconds across threads; the timestamp is claimed inside the
     * monitor before the write, so a concurrent caller in the same window returns without writing.
     * The first call always writes, because the stored time starts at 0.
     */
    private TestRunHistory writeOccasionalTestRunHistory(
                                                         TestRunHistory testRunHistory, boolean isNew)
        throws RemoteException {
        synchronized (this) {
            long curTime = System.currentTimeMillis();
            if (curTime <= testEventHistoryTS + TEN_SECONDS) {
                return testRunHistory;
            }
            testEventHistoryTS = curTime;
        }
        // Fetches the run history only when a write will happen, and returns it so the caller can
        // reuse it.
        if (testRunHistory == null) {
            testRunHistory = getTestRunHistory();
        }
        writeTestRunHistory(testRunHistory);
        return testRunHistory;
    }

    /**
     * Public entry that fetches and writes the coordinator's current run history, marked as not
     * new.
     */
    public void writeTestRunHistory() throws RemoteException {
        TestRunHistory trh = getTestRunHistory();
        writeTestEventHistory(trh);
    }

    private void writeTestEventHistory(TestRunHistory trh) {
        writeObject(trh, false);
    }

    private TestRunHistory getTestRunHistory() throws RemoteException {
        TestCoordinator tc = (TestCoordinator) c;
        TestRunHistory trh = tc.getTestRunHistory();
        return trh;
    }

    private void writeTestRunHistory(Object obj) {
        if (obj != null) {
            writeObject(obj, false);
        }
    }

    /**
     * The event's history object must be a CycleExecHistory, otherwise the cast throws and the
     * push method logs it.
     */
    private void writeModelHistory(TestEvent ev, boolean isNew) throws IOException {
        HistoryEvent he = (HistoryEvent) ev;
        CycleExecHistory n = (CycleExecHistory) he.getHistoryObject();

        writeObject(n, isNew);
    }

    /**
     * Trims the node history to what the report parameters watch before writing it as new. The
     * clearing changes the object taken from the event, so the event sees the trimmed data as
     * well.
     */
    private void writeNodeHistory(TestEvent ev) throws IOException {
        HistoryEvent he = (HistoryEvent) ev;
        NodeExecHistory n = (NodeExecHistory) he.getHistoryObject();

        if (!watchProps) {
            n.clearProps();
        }
        if (!watchAllEvents) {
            n.clearEventsButRetainMonitoredEvents();
        }
        if (!watchReqResp) {
            n.clearReqResp();
        }

        writeObject(n, true);
    }

    /**
     * Metrics are written only when the report parameters watch them; the constructor's
     * writeMetrics flag is checked by the callers.
     */
    private void writeMetricEvent(TestEvent ev) throws IOException {
        if (!watchMetrics) {
            return;
        }
        HistoryEvent he = (HistoryEvent) ev;

        Object s = he.getHistoryObject();
        writeObject(s, true);
    }

    /**
     * Single exit point for all history objects. The count is raised before the route is chosen,
     * so even direct writes add to the rate that decides when the JMS queue starts.
     */
    private void writeObject(Object object, boolean isNew) {
        if (stubbedOut) {
            if (cat.isDebugEnabled()) {
                cat.debug("Stubbing out");
            }
            return;
        }
        this.numEventsToDb.incrementAndGet();
        if (!useAsync) {
            batchWriteToDb(object, isNew);
            return;
        }
        // A false return means no JMS queue exists yet (fewer than 10 writes, under 5 seconds of
        // runtime, or a rate below 10 per second), the consumer has finished, or the lock wait
        // timed out; the object then goes
        // straight to the database on the caller's thread.
        if (!enqueue(object, isNew)) {
            writeDirectlyToDb(object, isNew);
        }
    }

    /**
     * Starts the JMS queue once enough writes show a steady rate. Example: 60 writes after 5
     * seconds give 12 per second, so the queue starts; 40 writes give 8, so it does not. Runtime
     * is truncated to whole seconds, so 5.9 seconds counts as 5. A failed lock wait or an
     * interrupt is only logged and leaves the queue unstarted.
     */
    private void maybeStartAsyncQueue() {
        try {
            if (!this.sinkLock.tryLock(EVENT_WAIT_TIMEOUT, TimeUnit.MILLISECONDS)) {
                cat.error("Waiting to start the async queue timed out");
                return;
            }
            try {
                if (!useAsync) {
                    return;
                }
                if (this.queue != null) {
                    return;
                }
                // Too few writes to judge a rate; this also keeps the division below from using a
                // tiny sample.
                if (numEventsToDb.get() < 10) {
                    return;
                }


                long runtime = System.currentTimeMillis() - startTime;
                long runTimeInSeconds = runtime/1000;

                // Below 5 seconds the check stops here, which also rules out dividing by zero
                // seconds.
                if (runTimeInSeconds < 5) {
                    return;
                }

                long dbwritesPerSecond = numEventsToDb.get() / runTimeInSeconds;

                boolean isLowRunRate = dbwritesPerSecond < 10;
                if (!isLowRunRate) {
                    if (cat.isInfoEnabled()) {
                        cat.info("The event rate has crossed 10 per second so we are starting a queue to maximize test throughput");
                    }
                    // Any failure while building the queue turns async mode off for good, so later
                    // writes go to writeDirectlyToDb without trying again.
                    if (this.queue == null) {
                        try {
                            makeQueueAndConsumerThread(instanceNumber);
                        } catch (Throwable e) {
                            cat.error("Could not start queue machinery", e);
                            useAsync = false;
                        }
                    }
                }
            } finally {
                this.sinkLock.unlock();
            }
        } catch (InterruptedException e) {
            cat.error("Waiting to start the async queue interrupted", e);
        }
    }

    /**
     * Uses a new writer with no queue name for each call and writes on the caller's thread.
     */
    private void writeDirectlyToDb(Object object, boolean isNew) {
        AmqToDbWriter dbw = new AmqToDbWriter(null);
        dbw.writeOne(object, isNew);
    }

    /**
     * Synchronous path: objects go to the bounded sink for the InternalQueueToDb thread. The first
     * call creates that consumer and its non-daemon thread and then queues its object as well. A
     * lock timeout or an interrupt logs and drops the object.
     */
    private void batchWriteToDb(Object object, boolean isNew) {
        try {
            if (!this.sinkLock.tryLock(EVENT_WAIT_TIMEOUT, TimeUnit.MILLISECONDS)) {
                cat.error("Waiting to enqueue a database object timed out");
                return;
            }
            try {
                if (internalQueueToDb == null) {
                    internalQueueToDb = new InternalQueueToDb(sink);
                    if (cat.isDebugEnabled()) {
                        cat.debug("(startThread) starting thread number " + threadCount.incrementAndGet());
                    }
                    Thread dbWriter = new Thread(internalQueueToDb, "dbwriter for " + cName);
                    dbWriter.setDaemon(false);
                    dbWriter.start();
                } else if (internalQueueToDb.isTestRunHasFinished()) {
                	// after the run has finished, write directly instead of queueing
                	if (object instanceof SuiteExecHistory) {
                		// Once the run has finished, a suite history not marked done is dropped,
                		// and a done one is written at once on this thread.
                		if (!((SuiteExecHistory) object).isDone()) {
                			cat.error("Suite history written out of order after test ended, ignoring");
                			return;
                		}
                		
                		cat.error("Suite history written after test ended");
                		internalQueueToDb.writeOne(object, isNew);
                		return;
                	}
                	
                	internalQueueToDb.writeOne(object, isNew);
                    return;
                }

                // Waits up to timeout seconds for space; the unchecked EventDeliveryException
                // leaves through the finally, which still releases the lock.
                boolean worked = this.sink.offer(new DbWriteable(object, isNew), timeout, TimeUnit.SECONDS);
                if (!worked) {
                    throw new EventDeliveryException("The database writer cannot keep up with the number of events being generated");
                }
            } finally {
                this.sinkLock.unlock();
            }
        } catch (InterruptedException e) {
            cat.error("Waiting to enqueue a database object interrupted", e);
        }
    }

    /**
     * Returns true only when the object was sent on the JMS queue. A JMSException is logged as
     * fatal and rethrown unchecked, so it reaches the push method's catch instead of falling back
     * to a direct write.
     */
    private boolean enqueue(Object object, boolean isNew) {
        try {

            if (!this.sinkLock.tryLock(EVENT_WAIT_TIMEOUT, TimeUnit.MILLISECONDS)) {
                cat.error("Waiting to enqueue a database object timed out");
                return false;
            }
            try {
                maybeStartAsyncQueue();
                // The queue is assigned before dbwriter during setup, so a failure between those
                // steps leaves the queue set with no consumer; maybeStartAsyncQueue then never
                // retries, and every write goes direct.
                if (this.queue == null || this.dbwriter == null) {
                    return false;
                }

                DbWriteable dbWriteable = new DbWriteable(object, isNew);

                ObjectMessage message = session.createObjectMessage(dbWriteable);
                producer.send(message);
                this.dbwriter.incrementEnqueueCount();
                if (cat.isTraceEnabled()) {
                    this.traceSerializedSize(dbWriteable);
                }
                return true;
            } finally {
                this.sinkLock.unlock();
            }
        } catch (JMSException e) {
            cat.fatal(e, e);
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            cat.error("Waiting to enqueue a database object interrupted", e);
            return false;
        }
    }

    /**
     * Serializes the object into memory only to log its size in bytes; a failure is logged at
     * trace level and otherwise ignored.
     */
    private void traceSerializedSize(Object object) {
        if (cat.isTraceEnabled()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                ObjectOutputStream out = new ObjectOutputStream(bos);
                out.writeObject(object);
                out.close();
                byte[] buf = bos.toByteArray();
                if (cat.isTraceEnabled()) {
                    cat.trace("Just queued an object, size " + buf.length);
                }
            } catch (IOException e) {
                if (cat.isTraceEnabled()) {
                    cat.trace("Can't serialize a sent message???", e);
                }
            }
        }
    }

    /**
     * Tells both consumers to finish. The JMS writer is cleared, so later enqueue calls return
     * false and write directly; the internal consumer is kept so batchWriteToDb can check whether
     * its run has finished.
     */
    public void finished() {
        this.sinkLock.lock();
        try {
            if (this.dbwriter != null) {
                this.dbwriter.finishUp();
                this.dbwriter = null;
            }
        	if (this.internalQueueToDb != null) {
        		this.internalQueueToDb.finishUp();
        	}
        } finally {
            this.sinkLock.unlock();
        }
        if (cat.isDebugEnabled()) {
            cat.debug("Report Capture Finished for " + this.cName);
        }
    }

    /**
     * Runs finished and then closes the producer and session while holding the lock; a
     * JMSException is rethrown unchecked, but the resources still count as closed.
     */
    public void destroy() {
        this.sinkLock.lock();
        try {
            this.finished();
            if (!this.closedQueueResources && this.producer != null) {
                if (cat.isInfoEnabled()) {
                    cat.info("Destroying queue producer for " + this.queueName);
                }
                this.producer.close();
                this.session.close();
            }
        } catch (JMSException e) {
            throw new RuntimeException(e);
        } finally {
            this.closedQueueResources = true;
            this.sinkLock.unlock();
        }

    }

    /**
     * Builds the connection, session, producer and consumer thread under the lock, and does
     * nothing if a queue already exists. A lock timeout throws, which maybeStartAsyncQueue catches
     * and uses to turn async mode off; an interrupt is only logged and leaves no queue.
     */
    private void makeQueueAndConsumerThread(int instance) throws RemoteException {
        try {
            if (!this.sinkLock.tryLock(EVENT_WAIT_TIMEOUT, TimeUnit.MILLISECONDS)) {
                cat.error("Checking the event JMS connection timed out");
                throw new RuntimeException("Checking the event JMS connection timed out");
            }
            try {
                if (this.queue != null) {
                    return;
                }
                if (CONNECTION_FACTORY == null) {
                    CONNECTION_FACTORY = NetConstants.getConnectionFactory();
                }
                this.amqConnection = CONNECTION_FACTORY.getLocalQueueConnection();
                this.amqConnection.start();
                this.session = this.amqConnection.createSession(false, 1);
                // The instance number makes the queue name unique among instances in this JVM.
                this.queueName = "reporting_" + instance + "";
                this.queue = this.session.createQueue(this.queueName);

                this.producer = session.createProducer(this.queue);
                this.producer.setDeliveryMode(1);

                // The writer gets the same queue name as the producer and runs on its own
                // non-daemon thread.
                this.dbwriter = new AmqToDbWriter(this.queueName);

                final String threadName = ModuleCore.resources.get("autogen.history.HistoryWriteSupport.str.2", 
                		new Object[]{Integer.valueOf(instance), queueName, cName});
                Thread writeThread = new Thread(this.dbwriter, threadName);

                writeThread.setDaemon(false);
                writeThread.start();

            } finally {
                this.sinkLock.unlock();
            }
        } catch (JMSException e) {
            cat.fatal(e, e);
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            cat.error("Checking the event JMS connection interrupted", e);
        }
	}

	/**
	 * Drops the JMS writer without calling finishUp, so later writes fall back to direct writes.
	 */
	public void cleanup() {
		this.sinkLock.lock();
		try {
			this.dbwriter = null;
		} finally {
			this.sinkLock.unlock();
		}
	}

    /**
     * The timestamp is read and written under the instance monitor, so checks and updates from
     * different threads see the latest value.
     */
    private synchronized long getUpdateTimestamp() {
		return updateTimestamp;
	}
	private synchronized void setUpdateTimestamp(long updateTimestamp) {
		this.updateTimestamp = updateTimestamp;
	}
}
