/*
 * Records one HTTP request's performance numbers as a JPA entity in HST_HTTP_PERF, tied to a
 * step's execution history. A caller runs setupForNewTrans before the request, which resets the
 * agent's network client and picks a HEAD baseline, then captureStats after the response, which
 * reads times and byte counts from that client and splits total time into network and server time.
 * HEAD baselines are shared per host:port in a static map of auto-refreshing holders, and this
 * class is their factory: makeObject sends the HEAD request. Instances can be written as XML
 * attributes, JSON or XStream XML, rebuilt from a JDBC row or SAX attributes, summed across a
 * list, and raised as test events. Persistent fields are read and written through _persistence_
 * accessors that check fetch groups and notify a change listener.
 */
package com.obvelor.lisa.history;

import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.NetworkClient;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.util.AutoRefreshObject;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.thoughtworks.xstream.XStream;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import com.obvelor.lisa.test.TestEvent;

/**
 * Implementing AutoRefreshObject.Factory lets an instance build the cached HEAD baseline. The
 * EclipseLink interfaces let the persistence layer get and set attributes by name, track changes,
 * keep its cache key and lazily load fetch groups through the methods further down.
 */
@Entity
@Table(name = "HST_HTTP_PERF")
public class CommTransStats implements AutoRefreshObject.Factory, Serializable, Cloneable, PersistenceWeaved,
		PersistenceEntity, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker,
		PersistenceWeavedChangeTracking {
	private static Log LOG = LogFactory.getLog(CommTransStats.class);

	/**
	 * Element name written by exportAsXML.
	 */
	public static final String HTTP_PERF_TAG = "HTTP_PERF";

	/**
	 * These keys are used when writing XML and JSON and when reading SAX attributes, so renaming
	 * one changes the exported and imported format together.
	 */
	public static final String HOST_TAG = "host";
	public static final String PORT_TAG = "port";
	public static final String FILE_TAG = "urlFile";
	public static final String METHOD_TAG = "method";
	public static final String RESULT_TAG = "rc";
	public static final String TOTAL_TIME_TAG = "total";
	public static final String SERVER_TIME_TAG = "server";
	public static final String NETWORK_TIME_TAG = "network";
	public static final String THROUGHPUT_TAG = "throughput";
	public static final String BYTES_SENT_TAG = "bytesSent";
	public static final String BYTES_READ_TAG = "bytesRead";
	public static final String TEST_RUN_TAG = "TestRunId";

	/**
	 * The table generator keeps its counter in HST_SEQUENCE under HST_HTTP_PERF_SEQ, and
	 * allocationSize 200 means each trip to that table reserves a block of 200 ids.
	 */
	@Id
	@GeneratedValue(generator = "HttpPerfSeq")
	@TableGenerator(name = "HttpPerfSeq", table = "HST_SEQUENCE", pkColumnName = "ID_NAME", valueColumnName = "ID_VAL", pkColumnValue = "HST_HTTP_PERF_SEQ", allocationSize = 200)
	@Column(name = "HTTP_PERF_ID")
	private Long id;

	/**
	 * Its many-to-one mapping is declared on getStep rather than here, and setStep also copies the
	 * step's test run id.
	 */
	private NodeExecHistory step;
	@Column(name = "URL_HOST")
	private String host;
	@Column(name = "URL_PORT")
	private int port;
	@Column(name = "URL_FILE")
	private String file;

	/**
	 * Integer request method code; setupForNewTrans treats 2 as HEAD.
	 */
	@Column(name = "HTTP_METHOD")
	private int method;
	/**
	 * Zero means no result has been captured yet; captureStats relies on this to refuse a second
	 * capture.
	 */
	@Column(name = "RESULT_CODE")
	private int resultCode;
	/**
	 * Milliseconds reported by the network client as network plus server time.
	 */
	@Column(name = "TOTAL_MILLIS")
	private long totalTime;
	/**
	 * Bytes sent plus received per millisecond of write and read time; in an aggregate it is the
	 * mean over non-failed entries.
	 */
	@Column(name = "THROUGHPUT")
	private long throughput;
	/**
	 * Always total time minus network time when computed by captureStats.
	 */
	@Column(name = "SERVER_MILLIS")
	private long serverTime;
	/**
	 * Write time plus read time plus the HEAD baseline's total time, capped at totalTime.
	 */
	@Column(name = "NETWORK_MILLIS")
	private long networkTime;
	@Column(name = "BYTES_SENT")
	private long bytesSent;
	@Column(name = "BYTES_READ")
	private long bytesReceived;
	/**
	 * Non-null and at most 50 characters in the column; setStep fills it from the step.
	 */
	@Column(name = "TEST_RUN_ID", nullable = false, length = 50)
	private String testRunId;

	/**
	 * Test execution used by makeObject to build the HEAD request and to report warnings; only
	 * setupForNewTrans sets it, so makeObject depends on that call having happened first.
	 */
	private transient TestExec ts;
	/**
	 * Baseline whose total time is folded into network time; for a HEAD request it is this
	 * instance itself.
	 */
	private transient CommTransStats headTransStats;
	/**
	 * When true, captureStats and both event methods return at once, and makeAggregate skips the
	 * entry; it is not persisted.
	 */
	private transient boolean ioFailed;

	/**
	 * Keyed by "host:port" and shared by all threads; each holder supplies the HEAD stats for that
	 * endpoint.
	 */
	private static transient Map<String, AutoRefreshObject> headTransStatsCache = new ConcurrentHashMap<String, AutoRefreshObject>();

	/**
	 * XStream starts with its default security and may only build types under com.obvelor, so fromXML
	 * rejects documents that name any other class.
	 */
	private static XStream XSTREAM = new XStream();

	static {
		XStream.setupDefaultSecurity(XSTREAM);
		XSTREAM.allowTypesByWildcard(new String[] { "com.obvelor.**" });
	}

	/**
	 * Make this refresh every 30 seconds, by default
	 */
	private static final int HEAD_REFRESH_INTERVAL = StrUtil.safeIntValue(
			System.getProperty("lisa.commtrans.stat.refresh.millis"), 30000);

	// EclipseLink weaving state
	protected transient Object _persistence_primaryKey;
	/**
	 * Receives PropertyChangeEvents from _persistence_propertyChange; while null no change events
	 * are sent.
	 */
	protected transient PropertyChangeListener _persistence_listener;
	/**
	 * Null means every attribute counts as fetched.
	 */
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;
	protected transient boolean _persistence_shouldRefreshFetchGroup;
	protected transient Session _persistence_session;

	/**
	 * Used by JPA, _persistence_new, the makeObject fallback and makeAggregate, so all numbers
	 * start at zero and all references at null.
	 */
	public CommTransStats() {
		super();
	}

	/**
	 * Returns the id.
	 * 
	 * @return Long
	 */
	public Long getId() {
		// Getters go through the _persistence_get_ accessors so an attribute that is not yet
		// fetched is loaded before its value is returned.
		return _persistence_get_id();
	}

	/**
	 * Returns the step.
	 * 
	 * @return NodeExecHistory
	 */
	@ManyToOne(optional = false)
	@javax.persistence.JoinColumn(name = "STEP_RUN_ID", nullable = false)
	public NodeExecHistory getStep() {
		return _persistence_get_step();
	}

	/**
	 * Sets the step.
	 * 
	 * @param step
	 *            The step to set
	 */
	public void setStep(NodeExecHistory step) {
		// A null step throws NullPointerException on the next line, after the step itself has been
		// set.
		_persistence_set_step(step);
		_persistence_set_testRunId(step.getTestRunId());
	}

	/**
	 * Returns the host.
	 * 
	 * @return String
	 */
	public String getHost() {
		return _persistence_get_host();
	}

	/**
	 * Sets the host.
	 * 
	 * @param h
	 *            The host to set
	 */
	public void setHost(String h) {
		_persistence_set_host(h);
	}

	/**
	 * Returns the port.
	 * 
	 * @return int
	 */
	public int getPort() {
		return _persistence_get_port();
	}

	/**
	 * Sets the port.
	 * 
	 * @param p
	 *            The port to set
	 */
	public void setPort(int p) {
		_persistence_set_port(p);
	}

	/**
	 * Returns the file.
	 * 
	 * @return String
	 */
	public String getFile() {
		return _persistence_get_file();
	}

	/**
	 * Sets the file.
	 * 
	 * @param f
	 *            The file to set
	 */
	public void setFile(String f) {
		_persistence_set_file(f);
	}

	/**
	 * Returns the method.
	 * 
	 * @return int
	 */
	public int getMethod() {
		return _persistence_get_method();
	}

	/**
	 * Sets the method.
	 * 
	 * @param m
	 *            The method to set
	 */
	public void setMethod(int m) {
		_persistence_set_method(m);
	}

	/**
	 * Returns the resultCode.
	 * 
	 * @return int
	 */
	public int getResultCode() {
		return _persistence_get_resultCode();
	}

	/**
	 * Sets the resultCode.
	 * 
	 * @param rc
	 *            The resultCode to set
	 */
	public void setResultCode(int rc) {
		_persistence_set_resultCode(rc);
	}

	/**
	 * Returns the totalTime.
	 * 
	 * @return long
	 */
	public long getTotalTime() {
		return _persistence_get_totalTime();
	}

	/**
	 * Sets the totalTime.
	 * 
	 * @param t
	 *            The totalTime to set
	 */
	public void setTotalTime(long t) {
		_persistence_set_totalTime(t);
	}

	/**
	 * Returns the throughput.
	 * 
	 * @return long
	 */
	public long getThroughput() {
		return _persistence_get_throughput();
	}

	/**
	 * Sets the throughput.
	 * 
	 * @param t
	 *            The throughput to set
	 */
	public void setThroughput(long t) {
		_persistence_set_throughput(t);
	}

	/**
	 * Returns the serverTime.
	 * 
	 * @return long
	 */
	public long getServerTime() {
		return _persistence_get_serverTime();
	}

	/**
	 * Sets the serverTime.
	 * 
	 * @param t
	 *            The serverTime to set
	 */
	public void setServerTime(long t) {
		_persistence_set_serverTime(t);
	}

	/**
	 * Returns the networkTime.
	 * 
	 * @return long
	 */
	public long getNetworkTime() {
		return _persistence_get_networkTime();
	}

	/**
	 * Sets the networkTime.
	 * 
	 * @param t
	 *            The networkTime to set
	 */
	public void setNetworkTime(long t) {
		_persistence_set_networkTime(t);
	}

	/**
	 * Returns the bytesSent.
	 * 
	 * @return long
	 */
	public long getBytesSent() {
		return _persistence_get_bytesSent();
	}

	/**
	 * Sets the bytesSent.
	 * 
	 * @param b
	 *            The bytesSent to set
	 */
	public void setBytesSent(long b) {
		_persistence_set_bytesSent(b);
	}

	/**
	 * Returns the bytesReceived.
	 * 
	 * @return long
	 */
	public long getBytesReceived() {
		return _persistence_get_bytesReceived();
	}

	/**
	 * Sets the bytesReceived.
	 * 
	 * @param b
	 *            The bytesReceived to set
	 */
	public void setBytesReceived(long b) {
		_persistence_set_bytesReceived(b);
	}

	/**
	 * Returns the ioFailed flag.
	 * 
	 * @return boolean
	 */
	public boolean isIoFailed() {
		// Read directly because the flag is transient and not tracked by the persistence layer.
		return ioFailed;
	}

	/**
	 * Sets the ioFailed.
	 * 
	 * @param ioFailed
	 *            The ioFailed to set
	 */
	public void setIoFailed(boolean ioFailed) {
		this.ioFailed = ioFailed;
	}

	/**
	 * Returns the testRunId.
	 * 
	 * @return String
	 */
	public String getTestRunId() {
		return _persistence_get_testRunId();
	}

	/**
	 * Sets the testRunId.
	 * 
	 * @param testRunId
	 *            The testRunId to set
	 */
	public void setTestRunId(String testRunId) {
		_persistence_set_testRunId(testRunId);
	}

	/**
	 * Prepares capture for a new request: it records the endpoint, chooses the HEAD baseline and,
	 * unless recursive, resets the network client so its counters cover only this request. Host
	 * and port must be set before getStatsForHead, because the cache key is built from them.
	 */
	public void setupForNewTrans(TestExec ts, URL url, int method, boolean recursive) {
		this.ts = ts;
		_persistence_set_host(url.getHost());
		_persistence_set_port(url.getPort() < 1 ? url.getDefaultPort() : url.getPort());
		_persistence_set_method(method);
		_persistence_set_file(url.getFile());

		if (!recursive) {
			// method 2 is HEAD
			if (method == 2) {
				// HEAD is both the result trans and the head trans
				headTransStats = this;
			} else {
				// Keeps this transaction's baseline in headTransStats, taken from the shared cache
				// for this host and port.
				headTransStats = getStatsForHead();
			}

			// get the network client and setup for capture, dont reset for
			// recursive calls
			NetworkClient nc = AgentClient.getInstance().getNetworkClient();
			nc.installSocketTracker(false);

			LOG.debug("About to reset() from setupForNewTrans()");
			// Clears the client's counters and timestamps so the times captureStats reads begin
			// with this request.
			nc.reset();

			// The default -1 means no throttling; any value of 0 or more is passed to the network
			// client as bytes per second.
			int throttle = ts.getStateInt("lisa.http.simBandwidth.bytesPerSec", -1);
			if (throttle > -1) {
				nc.throttle(throttle);
			}
		}
		// recursive calls keep the capture set up by the initial call
	}

	/**
	 * Takes the status code from the response's status line and hands it to the int overload.
	 */
	public void captureStats(HttpResponse response, boolean resetSocketLayer) {
		if (ioFailed) {
			return;
		}

		int resultCode = response.getStatusLine().getStatusCode();

		captureStats(resultCode, resetSocketLayer);
	}

	/**
	 * Fills the result code, times, byte counts and throughput from the network client, using the
	 * HEAD baseline to split network from server time. It must follow setupForNewTrans, because
	 * the client's counters were reset there.
	 */
	public void captureStats(int resultCode, boolean resetSocketLayer) {
		if (ioFailed) {
			return;
		}

		// A repeated call keeps the numbers from the first capture.
		if (_persistence_get_resultCode() != 0) {
			LOG.info("Dupe call to captureStats() probably not a good idea...");
			return;
		}
		_persistence_set_resultCode(resultCode);

		// get the times as they stand
		NetworkClient nc = AgentClient.getInstance().getNetworkClient();

		// total time is from send start to receive end
		_persistence_set_totalTime(nc.getNetworkPlusServerTime());
		_persistence_set_bytesSent(nc.getBytesSent());
		_persistence_set_bytesReceived(nc.getBytesReceived());

		// Happens when setupForNewTrans was only called recursively or not at all; the request
		// then serves as its own baseline.
		if (headTransStats == null) {
			// unlikely to happen but be careful...
			LOG.info("We appear to be getting prepareStats() when we don't think anyone would care...");
			headTransStats = this;
		}

		// A baseline from a failed HEAD has total time 0, so this return also covers that case;
		// network, server and throughput keep their earlier values, and the socket layer is not
		// reset even when resetSocketLayer is true.
		if ((headTransStats.getTotalTime() == 0) || _persistence_get_totalTime() == 0) {
			LOG.info("We have 0(s) for important stats we will have to bail.");
			return;
		}

		// determine the individual times
		long writeTime = nc.getLastSendTime().getTime() - nc.getFirstSendTime().getTime();
		long readTime = nc.getLastReceiveTime().getTime() - nc.getFirstReceiveTime().getTime();

		// network time is the write and read times plus the head trans time,
		// capped at the total time.
		_persistence_set_networkTime(Math.min(_persistence_get_totalTime(), writeTime + readTime
				+ headTransStats.getTotalTime()));
		// set server time (processing wait time on server) as the total time
		// minus the network time.
		_persistence_set_serverTime(_persistence_get_totalTime() - _persistence_get_networkTime());
		// try not to divide by zero
		_persistence_set_throughput((_persistence_get_bytesSent() + _persistence_get_bytesReceived())
				/ Math.max(1, (writeTime + readTime)));

		// Resetting and uninstalling here pairs with the install in setupForNewTrans; callers that
		// pass false leave capture running for a later call.
		if (resetSocketLayer) {
			// and reset the recorder to listen next time.
			LOG.debug("About to reset() from captureStats()");
			nc.reset();
			nc.uninstallSocketTracker(false);
		}
	}

	/**
	 * Returns the cached HEAD stats for this host and port.
	 * 
	 * @return CommTransStats
	 */
	private CommTransStats getStatsForHead() {
		// For host h and port 8080 the key is "h:8080".
		String hostport = makeKey();
		// ConcurrentHashMap runs computeIfAbsent atomically, so only the first caller for a key
		// becomes the holder's factory; later instances reuse it, and the holder keeps that first
		// instance and its TestExec reachable.
		AutoRefreshObject ce = headTransStatsCache.computeIfAbsent(hostport,
				k -> new AutoRefreshObject(HEAD_REFRESH_INTERVAL, this));
		CommTransStats cs = (CommTransStats) ce.getObject();

		return cs;
	}

	/**
	 * Builds the HEAD baseline: it sends a HEAD request over plain http to this host and port,
	 * whatever scheme the original URL used, for the path in lisa.commtrans.overheadFile or
	 * /lisacheckfile, and returns that request's stats.
	 */
	@Override
	public Object makeObject() {
		CommTrans cs = new CommTrans(ts);
		// if no trans for head yet exists, send a HEAD
		CommTransStats stats = null;

		try {
			String file = System.getProperty("lisa.commtrans.overheadFile", "/lisacheckfile");
			URL url = new URL("http", _persistence_get_host(), _persistence_get_port(), file);
			cs.sendHEAD(url, null);
			cs.getResult();
			stats = cs.getStats();
		} catch (Exception e) {
			// On any failure it warns through ts and returns empty stats; their zero total time
			// then makes captureStats return early for requests using this baseline.
			String hostPort = makeKey();
			ts.warn("Problem calculating performance", "Attempted connect to " + hostPort, e);
			stats = new CommTransStats();
		}
		return stats;
	}

	/**
	 * Runs before every insert and update; JPA's default String column length is 255, which
	 * matches the limit passed for host and file.
	 */
	@PrePersist
	@PreUpdate
	private void prePersist() {
		_persistence_set_host(JpaUtil.MakeSafeLength(_persistence_get_host(), 255));
		_persistence_set_file(JpaUtil.MakeSafeLength(_persistence_get_file(), 255));
	}

	/**
	 * Constructs and returns the host:port key.
	 * 
	 * @return String
	 */
	private String makeKey() {
		String hostport = _persistence_get_host() + ":" + _persistence_get_port();
		return hostport;
	}

	/**
	 * XStream skips transient fields, so ts, headTransStats and ioFailed are not written.
	 */
	public static String toXML(CommTransStats stats) {
		String xml = XSTREAM.toXML(stats);
		return xml;
	}

	/**
	 * Only types allowed by the XSTREAM setup can be built. A root object of another type raises
	 * ClassCastException, and transient fields come back as null or false.
	 */
	public static CommTransStats fromXML(String xml) {
		CommTransStats cts = (CommTransStats) XSTREAM.fromXML(xml);
		return cts;
	}

	/**
	 * Raises one HistoryEvent carrying this object through the given test execution, unless the
	 * request failed.
	 */
	public void raisePerfStatEvent(TestExec ts, boolean quiet) {
		if (ioFailed) {
			return;
		}
		HistoryEvent he = new HistoryEvent(ts, 60, this);
		ts.raiseEvent(he, quiet);
	}

	/**
	 * Raises the total time, bytes sent, bytes received and total bytes events.
	 * 
	 * @param ts
	 * @param stepName
	 * @param quiet
	 */
	public void raiseOtherEvents(TestExec ts, String stepName, boolean quiet) {
		// Four events are raised with values as decimal strings: total time, bytes sent, bytes
		// received, and their sum as total bandwidth.
		if (ioFailed) {
			return;
		}
		ts.raiseEvent(TestEvent.EVENT_EXECTIME, stepName, String.valueOf(getTotalTime()), false, quiet);
		ts.raiseEvent(TestEvent.EVENT_REQUEST_BANDWIDTH, stepName, String.valueOf(getBytesSent()), false, quiet);
		ts.raiseEvent(TestEvent.EVENT_RESPONSE_BANDWIDTH, stepName, String.valueOf(getBytesReceived()), false, quiet);
		ts.raiseEvent(TestEvent.EVENT_BANDWIDTH, stepName, String.valueOf(getBytesSent() + getBytesReceived()), false,
				quiet);
	}

	/**
	 * The aggregate is a new object with ioFailed false, so its events are always raised, and its
	 * total time is the wall-clock time given.
	 */
	public static void raiseOtherEvents(TestExec ts, List<CommTransStats> list, String stepName, boolean quiet,
			int nThreads, long wallClockMillis) {
		CommTransStats cts = makeAggregate(list, nThreads, wallClockMillis);
		cts.raiseOtherEvents(ts, stepName, quiet);
	}

	/**
	 * Constructs and returns a new aggregate.
	 * 
	 * @param list
	 * @param nThreads
	 * @param wallClockMillis
	 * @return CommTransStats
	 */
	private static CommTransStats makeAggregate(List<CommTransStats> list, int nThreads, long wallClockMillis) {
		int failedCount = 0;
		CommTransStats cts = new CommTransStats();

		cts._persistence_set_totalTime(wallClockMillis);
		for (CommTransStats i : list) {
			if (i.ioFailed) {
				++failedCount;
				continue;
			}

			cts._persistence_set_bytesReceived(cts._persistence_get_bytesReceived()
					+ i._persistence_get_bytesReceived());
			cts._persistence_set_bytesSent(cts._persistence_get_bytesSent() + i._persistence_get_bytesSent());

			cts._persistence_set_networkTime(cts._persistence_get_networkTime() + i._persistence_get_networkTime());
			cts._persistence_set_serverTime(cts._persistence_get_serverTime() + i._persistence_get_serverTime());

			cts._persistence_set_throughput(cts._persistence_get_throughput() + i._persistence_get_throughput());
		}

		int count = list.size();

		// An empty list, or one where every entry failed, leaves throughput at 0 instead of
		// dividing by zero.
		if ((count - failedCount) > 0) {
			cts._persistence_set_throughput(cts._persistence_get_throughput() / (count - failedCount));
		}

		return cts;
	}

	/**
	 * Creates a new CommTransStats object.
	 * 
	 * @param rs
	 * @throws SQLException
	 */
	public CommTransStats(ResultSet rs) throws SQLException {
		id = rs.getLong("HTTP_PERF_ID");
		step = new NodeExecHistory();
		step.setId(rs.getLong("STEP_STEP_RUN_ID"));
		host = rs.getString("URL_HOST");
		port = rs.getInt("URL_PORT");
		file = rs.getString("URL_FILE");
		method = rs.getInt("HTTP_METHOD");
		resultCode = rs.getInt("RESULT_CODE");
		totalTime = rs.getLong("TOTAL_MILLIS");
		throughput = rs.getLong("THROUGHPUT");
		serverTime = rs.getLong("SERVER_MILLIS");
		networkTime = rs.getLong("NETWORK_MILLIS");
		bytesSent = rs.getLong("BYTES_SENT");
		bytesReceived = rs.getLong("BYTES_READ");
		testRunId = rs.getString("TEST_RUN_ID");
	}

	/**
	 * Rebuilds from attributes written in the exportAsXML format. A missing numeric attribute
	 * gives parseInt or parseLong a null and throws NumberFormatException; id and step stay null.
	 */
	public CommTransStats(Attributes attr) {
		host = attr.getValue(HOST_TAG);
		port = Integer.parseInt(attr.getValue(PORT_TAG));
		file = attr.getValue(FILE_TAG);
		method = Integer.parseInt(attr.getValue(METHOD_TAG));
		resultCode = Integer.parseInt(attr.getValue(RESULT_TAG));
		totalTime = Long.parseLong(attr.getValue(TOTAL_TIME_TAG));
		serverTime = Long.parseLong(attr.getValue(SERVER_TIME_TAG));
		networkTime = Long.parseLong(attr.getValue(NETWORK_TIME_TAG));
		bytesSent = Long.parseLong(attr.getValue(BYTES_SENT_TAG));
		bytesReceived = Long.parseLong(attr.getValue(BYTES_READ_TAG));
		testRunId = attr.getValue(TEST_RUN_TAG);
	}

	/**
	 * Numbers are written as decimal strings, and because a HashMap holds them, attribute order in
	 * the tag is not fixed.
	 */
	public void exportAsXML(PrintWriter w) {
		HashMap<String, String> attrs = new HashMap<String, String>();
		attrs.put(HOST_TAG, _persistence_get_host());
		attrs.put(PORT_TAG, Integer.toString(_persistence_get_port()));
		attrs.put(FILE_TAG, _persistence_get_file());
		attrs.put(METHOD_TAG, Integer.toString(_persistence_get_method()));
		attrs.put(RESULT_TAG, Integer.toString(_persistence_get_resultCode()));
		attrs.put(TOTAL_TIME_TAG, Long.toString(_persistence_get_totalTime()));
		attrs.put(THROUGHPUT_TAG, Long.toString(_persistence_get_throughput()));
		attrs.put(SERVER_TIME_TAG, Long.toString(_persistence_get_serverTime()));
		attrs.put(NETWORK_TIME_TAG, Long.toString(_persistence_get_networkTime()));
		attrs.put(BYTES_SENT_TAG, Long.toString(_persistence_get_bytesSent()));
		attrs.put(BYTES_READ_TAG, Long.toString(_persistence_get_bytesReceived()));
		attrs.put(TEST_RUN_TAG, _persistence_get_testRunId());
		XMLUtils.streamOpenTag(w, HTTP_PERF_TAG, attrs, false);
	}

	/**
	 * Values go in as strings rather than JSON numbers; in org.json, putting a null host, file or
	 * testRunId removes that key instead of storing null.
	 */
	public void exportAsJson(JSONObject attrs) throws JSONException {
		attrs.put(HOST_TAG, _persistence_get_host());
		attrs.put(PORT_TAG, Integer.toString(_persistence_get_port()));
		attrs.put(FILE_TAG, _persistence_get_file());
		attrs.put(METHOD_TAG, Integer.toString(_persistence_get_method()));
		attrs.put(RESULT_TAG, Integer.toString(_persistence_get_resultCode()));
		attrs.put(TOTAL_TIME_TAG, Long.toString(_persistence_get_totalTime()));
		attrs.put(THROUGHPUT_TAG, Long.toString(_persistence_get_throughput()));
		attrs.put(SERVER_TIME_TAG, Long.toString(_persistence_get_serverTime()));
		attrs.put(NETWORK_TIME_TAG, Long.toString(_persistence_get_networkTime()));
		attrs.put(BYTES_SENT_TAG, Long.toString(_persistence_get_bytesSent()));
		attrs.put(BYTES_READ_TAG, Long.toString(_persistence_get_bytesReceived()));
		attrs.put(TEST_RUN_TAG, _persistence_get_testRunId());
	}

	/**
	 * Clears the listener, fetch group, session and primary key so a copy does not share
	 * persistence state with its source.
	 */
	public Object _persistence_post_clone() {
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	/**
	 * Object.clone works because the class implements Cloneable; any throwable is rethrown
	 * unchanged through sneakyThrow rather than wrapped.
	 */
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	protected transient org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;
	public org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_getCacheKey() { return _persistence_cacheKey; }
	public void _persistence_setCacheKey(org.eclipse.persistence.internal.identitymaps.CacheKey cacheKey) { _persistence_cacheKey = cacheKey; }
	/**
	 * Returns the primary key object held for the persistence layer, which is separate from the id
	 * field.
	 */
	public Object _persistence_getId() {
		return _persistence_primaryKey;
	}

	public void _persistence_setId(Object o) {
		_persistence_primaryKey = o;
	}

	/**
	 * The argument is ignored; each call returns a fresh empty instance.
	 */
	public Object _persistence_new(PersistenceObject object) {
		return new CommTransStats();
	}

	// attribute names are interned, so identity comparison is used
	public Object _persistence_get(String s) {
		// Primitive fields come back boxed; an unknown name, or an equal string that is not the
		// same instance, returns null.
		if (s == "method") {
			return method;
		}
		if (s == "totalTime") {
			return totalTime;
		}
		if (s == "testRunId") {
			return testRunId;
		}
		if (s == "resultCode") {
			return resultCode;
		}
		if (s == "bytesSent") {
			return bytesSent;
		}
		if (s == "networkTime") {
			return networkTime;
		}
		if (s == "bytesReceived") {
			return bytesReceived;
		}
		if (s == "file") {
			return file;
		}
		if (s == "port") {
			return port;
		}
		if (s == "host") {
			return host;
		}
		if (s == "serverTime") {
			return serverTime;
		}
		if (s == "step") {
			return step;
		}
		if (s == "id") {
			return id;
		}
		if (s == "throughput") {
			return throughput;
		}
		return null;
	}

	/**
	 * Assigns directly, without fetch checks or change events. A value of the wrong type throws
	 * ClassCastException, null for a primitive field throws NullPointerException on unboxing, and
	 * an unknown name is ignored.
	 */
	public void _persistence_set(String s, Object o) {
		if (s == "method") {
			method = (Integer) o;
			return;
		}
		if (s == "totalTime") {
			totalTime = (Long) o;
			return;
		}
		if (s == "testRunId") {
			testRunId = (String) o;
			return;
		}
		if (s == "resultCode") {
			resultCode = (Integer) o;
			return;
		}
		if (s == "bytesSent") {
			bytesSent = (Long) o;
			return;
		}
		if (s == "networkTime") {
			networkTime = (Long) o;
			return;
		}
		if (s == "bytesReceived") {
			bytesReceived = (Long) o;
			return;
		}
		if (s == "file") {
			file = (String) o;
			return;
		}
		if (s == "port") {
			port = (Integer) o;
			return;
		}
		if (s == "host") {
			host = (String) o;
			return;
		}
		if (s == "serverTime") {
			serverTime = (Long) o;
			return;
		}
		if (s == "step") {
			step = (NodeExecHistory) o;
			return;
		}
		if (s == "id") {
			id = (Long) o;
			return;
		}
		if (s == "throughput") {
			throughput = (Long) o;
			return;
		}
	}

	/**
	 * Each accessor pair follows the same order: a read first makes sure the attribute is fetched,
	 * and a write checks fetching, reports old and new values to the listener, then assigns.
	 */
	public int _persistence_get_method() {
		_persistence_checkFetched("method");
		return method;
	}

	public void _persistence_set_method(int method) {
		_persistence_checkFetchedForSet("method");
		_persistence_propertyChange("method", new Integer(this.method), new Integer(method));
		this.method = method;
	}

	public long _persistence_get_totalTime() {
		_persistence_checkFetched("totalTime");
		return totalTime;
	}

	public void _persistence_set_totalTime(long totalTime) {
		_persistence_checkFetchedForSet("totalTime");
		_persistence_propertyChange("totalTime", new Long(this.totalTime), new Long(totalTime));
		this.totalTime = totalTime;
	}

	public String _persistence_get_testRunId() {
		_persistence_checkFetched("testRunId");
		return testRunId;
	}

	public void _persistence_set_testRunId(String testRunId) {
		_persistence_checkFetchedForSet("testRunId");
		_persistence_propertyChange("testRunId", this.testRunId, testRunId);
		this.testRunId = testRunId;
	}

	public int _persistence_get_resultCode() {
		_persistence_checkFetched("resultCode");
		return resultCode;
	}

	public void _persistence_set_resultCode(int resultCode) {
		_persistence_checkFetchedForSet("resultCode");
		_persistence_propertyChange("resultCode", new Integer(this.resultCode), new Integer(resultCode));
		this.resultCode = resultCode;
	}

	public long _persistence_get_bytesSent() {
		_persistence_checkFetched("bytesSent");
		return bytesSent;
	}

	public void _persistence_set_bytesSent(long bytesSent) {
		_persistence_checkFetchedForSet("bytesSent");
		_persistence_propertyChange("bytesSent", new Long(this.bytesSent), new Long(bytesSent));
		this.bytesSent = bytesSent;
	}

	public long _persistence_get_networkTime() {
		_persistence_checkFetched("networkTime");
		return networkTime;
	}

	public void _persistence_set_networkTime(long networkTime) {
		_persistence_checkFetchedForSet("networkTime");
		_persistence_propertyChange("networkTime", new Long(this.networkTime), new Long(networkTime));
		this.networkTime = networkTime;
	}

	public long _persistence_get_bytesReceived() {
		_persistence_checkFetched("bytesReceived");
		return bytesReceived;
	}

	public void _persistence_set_bytesReceived(long bytesReceived) {
		_persistence_checkFetchedForSet("bytesReceived");
		_persistence_propertyChange("bytesReceived", new Long(this.bytesReceived), new Long(bytesReceived));
		this.bytesReceived = bytesReceived;
	}

	public String _persistence_get_file() {
		_persistence_checkFetched("file");
		return file;
	}

	public void _persistence_set_file(String file) {
		_persistence_checkFetchedForSet("file");
		_persistence_propertyChange("file", this.file, file);
		this.file = file;
	}

	public int _persistence_get_port() {
		_persistence_checkFetched("port");
		return port;
	}

	public void _persistence_set_port(int port) {
		_persistence_checkFetchedForSet("port");
		_persistence_propertyChange("port", new Integer(this.port), new Integer(port));
		this.port = port;
	}

	public String _persistence_get_host() {
		_persistence_checkFetched("host");
		return host;
	}

	public void _persistence_set_host(String host) {
		_persistence_checkFetchedForSet("host");
		_persistence_propertyChange("host", this.host, host);
		this.host = host;
	}

	public long _persistence_get_serverTime() {
		_persistence_checkFetched("serverTime");
		return serverTime;
	}

	public void _persistence_set_serverTime(long serverTime) {
		_persistence_checkFetchedForSet("serverTime");
		_persistence_propertyChange("serverTime", new Long(this.serverTime), new Long(serverTime));
		this.serverTime = serverTime;
	}

	public NodeExecHistory _persistence_get_step() {
		_persistence_checkFetched("step");
		return step;
	}

	public void _persistence_set_step(NodeExecHistory step) {
		_persistence_checkFetchedForSet("step");
		_persistence_propertyChange("step", this.step, step);
		this.step = step;
	}

	public Long _persistence_get_id() {
		_persistence_checkFetched("id");
		return id;
	}

	public void _persistence_set_id(Long id) {
		_persistence_checkFetchedForSet("id");
		_persistence_propertyChange("id", this.id, id);
		this.id = id;
	}

	public long _persistence_get_throughput() {
		_persistence_checkFetched("throughput");
		return throughput;
	}

	public void _persistence_set_throughput(long throughput) {
		_persistence_checkFetchedForSet("throughput");
		_persistence_propertyChange("throughput", new Long(this.throughput), new Long(throughput));
		this.throughput = throughput;
	}

	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		_persistence_listener = listener;
	}

	/**
	 * The test compares references. Boxed values built with new are always distinct objects, so
	 * every primitive set fires an event, even with an equal value, while setting a String to the
	 * same instance fires none.
	 */
	public void _persistence_propertyChange(String s, Object o, Object o1) {
		if (_persistence_listener != null && o != o1) {
			_persistence_listener.propertyChange(new PropertyChangeEvent(this, s, o, o1));
		}
	}

	public Session _persistence_getSession() {
		return _persistence_session;
	}

	public void _persistence_setSession(Session session) {
		_persistence_session = session;
	}

	public FetchGroup _persistence_getFetchGroup() {
		return _persistence_fetchGroup;
	}

	public void _persistence_setFetchGroup(FetchGroup group) {
		_persistence_fetchGroup = group;
	}

	public boolean _persistence_shouldRefreshFetchGroup() {
		return _persistence_shouldRefreshFetchGroup;
	}

	public void _persistence_setShouldRefreshFetchGroup(boolean z) {
		_persistence_shouldRefreshFetchGroup = z;
	}

	public void _persistence_resetFetchGroup() {
	}

	/**
	 * Without a fetch group every attribute counts as fetched.
	 */
	public boolean _persistence_isAttributeFetched(String s) {
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(s);
	}

	/**
	 * An unfetched attribute goes to EntityManagerImpl before its value is read; the ForSet
	 * variant below does the same before a write.
	 */
	public void _persistence_checkFetched(String s) {
		if (!_persistence_isAttributeFetched(s)) {
			EntityManagerImpl.processUnfetchedAttribute((FetchGroupTracker) this, s);
		}
	}

	public void _persistence_checkFetchedForSet(String s) {
		if (!_persistence_isAttributeFetched(s)) {
			EntityManagerImpl.processUnfetchedAttributeForSet((FetchGroupTracker) this, s);
		}
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static final long serialVersionUID = 1L;

}
