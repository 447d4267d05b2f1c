/*
 * Sends IDoc lists to SAP systems over JCo and manages inbound IDoc servers and handlers, all
 * through one process-wide instance. Start methods first rebuild the cached destination and
 * repository for a system, then either create a server for an RFC destination name or add to its
 * use count; stopServer lowers that count and tears the server and its handler down when it
 * reaches zero. Outbound lists go to sendToSapSystem, which sends each list at once or, when
 * batching is on, queues lists per calling thread and merges them into one transactional send once
 * the queue fills or a scheduled flush fires. Destinations, repositories, servers and handlers sit
 * in concurrent maps keyed by system or destination name, and pulse() logs per-destination
 * throughput from those maps.
 */
package com.ca.sv.protocol.jcoidoc.connector;

import com.ca.sv.protocol.jcoidoc.IdocMessage;
import com.ca.sv.protocol.jcoidoc.LisaDestinationAndServerDataProvider;
import com.ca.sv.protocol.jcoidoc.ServiceMode;
import com.ca.sv.protocol.jcoidoc.server.IdocHandler;
import com.ca.sv.protocol.jcoidoc.server.JcoIdocHandler;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.utils.Profiler;
import com.obvelor.lisa.xml.XMLXPathUtils;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.sap.conn.idoc.IDocConversionException;
import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocDocumentIterator;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.IDocFactory;
import com.sap.conn.idoc.IDocIllegalTypeException;
import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.idoc.IDocSyntaxException;
import com.sap.conn.idoc.jco.JCoIDoc;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.rt.DefaultThroughput;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Handles connection to SAP, including outbound idocs and inbound server for callbacks, responses, requests, etc.
 */
public class JcoIdocConnector implements IdocConnector, PulseCallback, VseIDocSender
{
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

	private static final Logger log = LoggerFactory.getLogger(JcoIdocConnector.class);

	/**
	 * Batch limit for the per-thread queue: with the default of 10, adds one to nine only schedule
	 * a flush, and the tenth add drains the queue at once.
	 */
	private static final int PENDING_DOC_QUEUE_SIZE = StrUtil.safeIntValue(System.getProperty("lisa.vse.jdoc.response.queue"), 10);

	/**
	 * The number of milliseconds to wait before flushing the pending docs queue if it
	 * doesn't hit the batch limit ({@link #PENDING_DOC_QUEUE_SIZE})
	 */
	public static final int QUEUE_FLUSH_DELAY_MS = StrUtil.safeIntValue(System.getProperty("lisa.vse.jdoc.response.queue.flush.delay.ms"), 2500);

	public static final NumberFormat NUMBER_FORMATTER = NumberFormat.getIntegerInstance();

	/**
	 * Number of threads in the flush scheduler, taken from the provider's write pool capacity.
	 */
	private static final int PENDING_DOC_THREADS = LisaDestinationAndServerDataProvider.WRITE_POOL_CAPACITY;

	/**
	 * Batching is off unless the system property is set, so by default every list takes the
	 * single-send path in drainOne.
	 */
	private static final boolean BATCH_SEND = StrUtil.safeBooleanValue(System.getProperty("lisa.vse.jdoc.response.queue.batch"), false);

	private static final boolean CHANGE_THREAD_NAME = true;

	/**
	 * Assigned to each IDoc merged into a batch, so the documents carry a blank number in the
	 * combined send.
	 */
	private static final String BLANK_IDOC_NUM = "";

	public static final String DASH = "-";

	/**
	 * Created eagerly when the class loads; the private constructor keeps this the only instance,
	 * shared by every server, handler and sender.
	 */
	private static final JcoIdocConnector jcoIdocConnector = new JcoIdocConnector();

	/**
	 * This ThreadLocal wrapper will have a copy of the pending doc list per sending thread (-> the thread that handled
	 * the original web service).
	 */
	private static final ThreadLocal<List<IDocDocumentList>> docListsRef = new ThreadLocal<List<IDocDocumentList>>()
	{
		@Override
		protected List<IDocDocumentList> initialValue()
		{
			// concurrent copy on write will handle thread visibility
			return new CopyOnWriteArrayList<>();
		}
	};

	/**
	 * This ThreadLocal wrapper will keep a reference to the ScheduledFuture for time based flush of the queue
	 */
	private static final ThreadLocal<ScheduledFuture> timeoutRef = new ThreadLocal<>();

	/**
	 * This ThreadLocal wrapper will keep the SAP system name that the queued docs belong to
	 */
	private static final ThreadLocal<String> pendingSystemRef = new ThreadLocal<>();

	/**
	 * Shared across all scheduler threads so each one gets a distinct numbered name.
	 */
	private static AtomicLong threadCounter = new AtomicLong();

	/**
	 * For periodic flushing of SAP send queues, if even they haven't passed the vm minimum PENDING_DOC_QUEUE_SIZE
	 */
	private static final ScheduledExecutorService scheduledExecutorService = Executors.
		newScheduledThreadPool(PENDING_DOC_THREADS, r -> {
			// Wraps the default factory only to rename threads, so flush threads can be told apart
			// in thread dumps and logs.
			Thread th = Executors.defaultThreadFactory().newThread(r);
			th.setName("Batch SAP sender " + threadCounter.incrementAndGet());
			return th;
		});



	/**
	 * Keyed by RFC destination name; each value pairs a running server with the number of start
	 * calls still using it.
	 */
	private final ConcurrentMap<String, VseIDocServerCounter> vseIDocServers = new ConcurrentHashMap<>();

	/**
	 * Keyed by client RFC destination name; notifyListeners routes incoming IDocs through this
	 * map.
	 */
	private final ConcurrentMap<String, IdocHandler> iDocHandlers = new ConcurrentHashMap<>();

	/**
	 * Keyed by SAP system name and filled together with the destinations map by
	 * initializeSapSystemConnection.
	 */
	private final ConcurrentMap<String, IDocRepository> iDocRepositories = new ConcurrentHashMap<>();

	/**
	 * Keyed by SAP system name; updateDestination clears entries so the next initialization
	 * fetches a new destination.
	 */
	private final ConcurrentMap<String, VseIDocDestination> jcoDestinations = new ConcurrentHashMap<>();

	/**
	 * Created on the first successful initialization and kept for the life of the instance.
	 */
	private IDocFactory idocFactory;

	static
	{
		log.info("Change thread names on write: "+CHANGE_THREAD_NAME);
	}

	/**
	 * Registering with Pulse makes pulse() run periodically to log sender statistics.
	 */
	private JcoIdocConnector()
	{
		// register with Pulse
		Pulse.addObject(this, 60);
	}

	public static JcoIdocConnector getInstance()
	{
		return jcoIdocConnector;
	}

	/**
	 * Builds the name as type, sender partner and recipient partner joined by dashes, using the
	 * first IDoc of the list; type T, sender S and recipient R give "T-S-R". The list must hold at
	 * least one IDoc.
	 */
	public static String computeOperationName(IDocDocumentList idocList)
	{
		IDocDocument firstIdoc = idocList.first();
		return new StringBuffer().append(idocList.getIDocType()).append(DASH).append(firstIdoc.getSenderPartnerNumber())
				.append(DASH).append(firstIdoc.getRecipientPartnerNumber()).toString();
	}

	/**
	 * Evaluates each expression against the parsed XML and joins the results with the separator;
	 * for "a, b", separator "|" and values x and y, the builder holds "x|y|" and the trailing
	 * separator is cut off, giving "x|y". Returns null when no expression produced a value,
	 * including when parsing fails before the first one.
	 */
	public static String getConcatenatedXpathValues(String commaSeparatedXpathExpressions, String separator,
													String idocXML)
	{
		StringBuilder identifier = null;

		Profiler profiler = Profiler.start(JcoIdocConnector.class, "getConcatenatedXpathValues");
		try {
			Document document = XMLUtils.openXMLDocFromStrBuffer(idocXML, false);
			List<String> xpathExpressions = createListFromCommaSeparatedString(commaSeparatedXpathExpressions);
			for (String xpathExpression : xpathExpressions)
			{
				// A fresh, empty namespace map for each expression, so the XPath calls resolve no
				// prefixes.
				Map<String, String> namespaceMappings = new HashMap<>();
				String value = XMLXPathUtils.makeStringResponse(XMLXPathUtils.executeXPath(xpathExpression, document, namespaceMappings));
				log.debug("Got value {} for xpath {} ", value, xpathExpression);
				if (identifier == null)
				{
					identifier = new StringBuilder(value).append(separator);
				} else
				{
					identifier.append(value).append(separator);
				}
			}

		} catch (Exception e)
		{
			// A failure part way through is only logged, so values gathered before it are still
			// joined and returned.
			log.error("Error parsing xml", e);
		}
		finally
		{
			if(profiler != null) {
				profiler.finish(null);
			}
		}

		// remove the last separator
		if (identifier != null)
		{
			return identifier.substring(0, identifier.length() - separator.length());
		}
		log.error("Error computing xpath expressions for {}", commaSeparatedXpathExpressions);

		return null;
	}

	private static List<String> createListFromCommaSeparatedString(String commaSeparatedList)
	{
		// Splits on commas, trims each part and drops empty parts, so " a,,b " yields the two
		// entries a and b.
		Iterable<String> split = Splitter.on(",").omitEmptyStrings().trimResults().split(commaSeparatedList);
		return Lists.newArrayList(split);
	}

	@Override
	public IDocRepository getRepository(String sapSystemName)
	{
		// Initializes the system on first request; if that throws, the error is logged and the
		// lookup below returns null.
		if (!iDocRepositories.containsKey(sapSystemName))
		{
			try
			{
				initializeSapSystemConnection(sapSystemName);
			} catch (JCoException e)
			{
				log.error("Error initializing SAP system connection for " + sapSystemName, e);
			}
		}
		return iDocRepositories.get(sapSystemName);
	}

	@Override
	public void startServerForResponses(ServiceMode serviceMode, String clientRfcDestinationName,
										String serverRfcDestinationName, String sapSystemName)
	{
		try
		{
			// The lock makes the refresh of the destination and the check-then-create of the
			// server a single step, so two concurrent starts for one name cannot each create a
			// server.
			synchronized (this)
			{
				// Drops any cached destination and repository for the system and fetches them
				// again before the server is used.
				updateDestination(sapSystemName);
				if (!vseIDocServers.containsKey(serverRfcDestinationName))
				{
					// A new entry starts its counter at the value set by the counter type; later
					// calls for the same name only add to it.
					createAndStoreServer(serviceMode, clientRfcDestinationName, serverRfcDestinationName, sapSystemName);
				} else
				{
					fetchAndIncrementServerCount(serverRfcDestinationName);
				}
			}
		} catch (JCoException e)
		{
			log.error("Error initializing SAP system connection", e);
			throw new VseIDocConnectorException(e.getMessage());
		}
	}

	private void createAndStoreServer(ServiceMode serviceMode, String clientRfcDestinationName,
									  String serverRfcDestinationName, String sapSystemName)
					throws JCoException
	{
		VseIDocServer vseIDocServer = initializeServerForResponses(serviceMode, clientRfcDestinationName,
						serverRfcDestinationName, sapSystemName);
		log.info("Start server for responses rfcDestName : sapSysName " + serverRfcDestinationName + " : " + sapSystemName);
		// The counter is stored before start(), so concurrent lookups by name can find the server
		// while it is still starting.
		vseIDocServers.put(serverRfcDestinationName, new VseIDocServerCounter(vseIDocServer));
		vseIDocServer.start();
	}

	private void fetchAndIncrementServerCount(String serverRfcDestinationName)
	{
		VseIDocServerCounter serverCounter = vseIDocServers.get(serverRfcDestinationName);
		if (serverCounter == null)
		{
			log.warn("Cannot find JCo IDoc server for '" + serverRfcDestinationName + "'");
			return;
		}
		serverCounter.increment();
	}

	@Override
	public void startServerForRequests(ServiceMode serviceMode, String operationNameXpaths,
									   String requestIdentifierXpaths, String responseIdentifierXpaths,
									   String clientRfcDestName, String sapSystemName)
	{
		try
		{
			synchronized (this)
			{
				// Turns off the JCo trace settings in both the middleware and the JCo properties
				// before the request server starts.
				setAllTracesToZero();
				updateDestination(sapSystemName);
				if (!vseIDocServers.containsKey(clientRfcDestName))
				{
					createAndStoreServerForRequests(serviceMode, operationNameXpaths, requestIdentifierXpaths,
									responseIdentifierXpaths, clientRfcDestName, sapSystemName);
				} else
				{
					fetchAndIncrementServerCount(clientRfcDestName);
				}
			}
		} catch (JCoException e)
		{
			log.error("Error initializing SAP system connection", e);
			throw new VseIDocConnectorException(e.getMessage());
		}
	}

	private void setAllTracesToZero()
	{
		JCo.setMiddlewareProperty("jco.client.trace", "0");
		JCo.setProperty("jco.client.trace", "0");

		JCo.setMiddlewareProperty("jco.client.cpic_trace", "0");
		JCo.setProperty("jco.client.cpic_trace", "0");

		JCo.setMiddlewareProperty("jco.server.trace", "0");
		JCo.setProperty("jco.server.trace", "0");

		JCo.setMiddlewareProperty("cpic.trace", "0");
		JCo.setProperty("cpic.trace", "0");

		JCo.setMiddlewareProperty("jrfc.trace", "0");
		JCo.setProperty("jrfc.trace", "0");

		JCo.setTrace(0, ".");
	}

	private void createAndStoreServerForRequests(ServiceMode serviceMode, String operationNameXpaths,
												 String requestIdentifierXpaths, String responseIdentifierXpaths,
												 String clientRfcDestName, String sapSystemName) throws JCoException
	{
		VseIDocServer vseIDocServer = initializeServerAndHandlerForRequests(serviceMode, operationNameXpaths,
						requestIdentifierXpaths, responseIdentifierXpaths, clientRfcDestName, sapSystemName);
		log.info("Start server for requests rfcDestName : sapSysName " + clientRfcDestName + " : " + sapSystemName);
		vseIDocServers.put(clientRfcDestName, new VseIDocServerCounter(vseIDocServer));
		vseIDocServer.start();
	}

	/**
	 * The max time we'll wait, per server, for it to start listening.
	 */
	public static final long SERVER_STATE_CHANGE_WAIT_TIME_MILLIS = StrUtil.safeLongValue(System.getProperty("lisa.vse.idoc.server.state.timeout.ms"), 30 * 1000L);

	/**
	 * Polls every 2000 ms until the server for the name is listening or the wait exceeds the
	 * limit; with the default 30000 ms the loop stops once the total reaches 32000 ms, after 16
	 * sleeps. It returns either way and only logs the final state.
	 */
	public void ensureServerIsListening(String clientRFCDestinationName)
	{
		int totalWaitTimeMillis = 0;
		while(!jcoIdocConnector.isListening(clientRFCDestinationName)) {
			log.info("Waiting for server to start listening for {}", clientRFCDestinationName);
			try
			{
				Thread.sleep(2000);
			} catch (InterruptedException e)
			{
				log.warn("Interrupt received", e);
				// Restores the interrupt flag so callers further up the stack can still see that
				// the thread was interrupted.
				Thread.currentThread().interrupt(); // in case multiple layers up, this is important
			}
			totalWaitTimeMillis += 2000;
			if(totalWaitTimeMillis > SERVER_STATE_CHANGE_WAIT_TIME_MILLIS) {
				break;
			}
		}
		log.info("Server state for {} is {}", clientRFCDestinationName, getInstance().getServerState(clientRFCDestinationName));
	}

	private VseIDocServer initializeServerForResponses(ServiceMode serviceMode, String clientRfcDestName,
													   String serverRfcDestName, String sapSystemName)
					throws JCoException
	{
		// The final flag differs from the request path's constructor call, and here the server
		// gets both the client and the server destination names.
		VseIDocServer vseIDocServer = new VseIDocServer(this, serviceMode, clientRfcDestName, serverRfcDestName,
						sapSystemName, false);
		initializeSapSystemConnection(sapSystemName);
		return vseIDocServer;
	}

	private VseIDocServer initializeServerAndHandlerForRequests(ServiceMode serviceMode, String operationNameXpaths,
																String requestIdentifierXpaths,
								      		 													String responseIdentifierXpaths,
								      		 													String clientRfcDestName,
								      		 													String sapSystemName)
					throws JCoException
	{
		Profiler p = Profiler.start(this, "initializeServerAndHandlerForRequests");
		try {
			VseIDocServer vseIDocServer = new VseIDocServer(this, serviceMode, clientRfcDestName, sapSystemName, true);
			initializeSapSystemConnection(sapSystemName);
			// An existing handler for the name is kept, but its service mode is always replaced
			// with the one passed in.
			if (!iDocHandlers.containsKey(clientRfcDestName))
			{
				JcoIdocHandler idocHandler = JcoIdocHandler.createIdocHandler(operationNameXpaths, requestIdentifierXpaths,
								responseIdentifierXpaths, clientRfcDestName, serviceMode);
				iDocHandlers.put(clientRfcDestName, idocHandler);
			}
			iDocHandlers.get(clientRfcDestName).setServiceMode(serviceMode);
			return vseIDocServer;
		} finally {
			if(p != null) {
				p.finish(null);
			}
		}
	}

	@Override
	public boolean isListening(String rfcDestName)
	{
		// Reports false, and logs an error, when no server is stored under the name.
		boolean listening = false;
		VseIDocServerCounter serverCounter = vseIDocServers.get(rfcDestName);
		if (serverCounter != null)
		{
			listening = serverCounter.getServer().isListening();
		} else
		{
			log.error("Could not locate server for {}", rfcDestName);
		}
		return listening;
	}

	@Override
	public boolean isStopped(String rfcDestName)
	{
		boolean stopped = false;
		VseIDocServerCounter serverCounter = vseIDocServers.get(rfcDestName);
		if (serverCounter != null)
		{
			stopped = serverCounter.getServer().isStopped();
		} else
		{
			log.error("Could not locate server for {}", rfcDestName);
		}
		return stopped;
	}

	@Override
	public String getServerState(String rfcDestName)
	{
		// Falls back to "UNKNOWN" when no server is stored under the name.
		String state = "UNKNOWN";
		VseIDocServerCounter serverCounter = vseIDocServers.get(rfcDestName);
		if (serverCounter != null)
		{
			state = serverCounter.getServer().getState();
		} else
		{
			log.error("Could not locate server for {}", rfcDestName);
		}
		return state;
	}

	public void shutdown()
	{
		// Stops every server but leaves the map entries and counts as they are, unlike
		// stopAllServers, which clears the map.
		Collection<VseIDocServerCounter> serverCounters = vseIDocServers.values();
		for (VseIDocServerCounter serverCounter : serverCounters)
		{
			serverCounter.getServer().stop();
		}
	}

	private void updateDestination(String sapSystemName) throws JCoException
	{
		// Removing both cache entries forces initializeSapSystemConnection to request a new
		// destination and repository for the system.
		jcoDestinations.remove(sapSystemName);
		iDocRepositories.remove(sapSystemName);
		initializeSapSystemConnection(sapSystemName);
	}

	@Override
	public void registerIdocListener(String rfcDestName, IdocHandler idocListener)
	{
		iDocHandlers.put(rfcDestName, idocListener);
	}

	@Override
	public void notifyListeners(String clientRfcDestinationName, IDocDocumentList idocDocumentList,
							 	boolean isRequest)
	{
		// Dispatches to the handler registered under the client destination name; IDocs with no
		// handler are only logged and dropped.
		IdocHandler idocHandler = iDocHandlers.get(clientRfcDestinationName);
		if (idocHandler != null)
		{
			idocHandler.onIdocReceived(idocDocumentList, isRequest);
		} else
		{
			log.error("No idoc listener found for : {} ", clientRfcDestinationName);
		}
	}

	@Override
	public void sendIdocMessage(String sapSystemName, IdocMessage idocMessage)
	{
		try
		{
			// Any JCo failure is wrapped in the connector's runtime exception, so callers see no
			// checked exception.
			sendToSapSystem(sapSystemName, idocMessage.getIdocDocumentList());
		} catch (JCoException e)
		{
			log.error("Error in sending Idoc for {}", sapSystemName, e);
			throw new VseIDocConnectorException("Error in sending Idoc for " + sapSystemName, e);
		}
	}

	@Override
	public void stopServer(String rfcDestinationName)
	{
		// Each start call adds one to the counter, so the server stops only after the matching
		// number of stop calls; a name with no server is ignored.
		synchronized (this)
		{
			VseIDocServerCounter serverCounter = vseIDocServers.get(rfcDestinationName);
			if (serverCounter != null)
			{
				int serverCount = serverCounter.decrementAndGet();
				if (serverCount == 0)
				{
					try {
						serverCounter.getServer().stop();
					} catch (JCoRuntimeException e) {
						// could occur when no listener
					}

					vseIDocServers.remove(rfcDestinationName);
					// The handler is removed together with the server and asked to stop, so a
					// later start builds a new handler.
					if (iDocHandlers.containsKey(rfcDestinationName))
					{
						iDocHandlers.remove(rfcDestinationName).requestStop();
					}
				}
			}
		}
	}

	/**
	 * Unlike stopServer, this asks only the handler to stop and keeps the server running; it
	 * throws when no handler is registered.
	 */
	public void stopHandlerFor(String clientRfcDestName) {
		IdocHandler handler = iDocHandlers.get(clientRfcDestName);
		if(handler == null) {
			throw new VseIDocConnectorException("Failed to find IDoc handler for: " + clientRfcDestName);
		}
		handler.requestStop();
	}

	@Override
	public void stopAllServers()
	{
		synchronized (this)
		{
			// Stops and forgets every server regardless of its count; registered handlers stay in
			// their map.
			for (VseIDocServerCounter serverCounter : vseIDocServers.values())
			{
				serverCounter.getServer().stop();
			}
			vseIDocServers.clear();
		}
	}

	@Override
	public void pulse()
	{
		// log throughput stats for each of the jcoDestinations, including how many idocs we've sent
		if (log.isInfoEnabled())
		{
			for (Map.Entry<String, VseIDocDestination> entry : jcoDestinations.entrySet())
			{
				VseIDocDestination vseIDocDestination = entry.getValue();
				JCoThroughput t = vseIDocDestination.getJCoDestination().getThroughput();
				StringBuilder sb = new StringBuilder("JCoIDoc sender '").append(entry.getKey()).append("' stats: ");
				VseIDocConnectorUtils.addPulseKeyValue(sb, "handleRequestTime", t.getHandleRequestTime());
				VseIDocConnectorUtils.addPulseKeyValue(sb, "getNumCalls", t.getNumCalls());
				// Byte counts go through the shared integer formatter to get grouping separators.
				VseIDocConnectorUtils.addPulseKeyValue(sb, "getNumSentBytes", NUMBER_FORMATTER.format(t.getNumSentBytes()));
				VseIDocConnectorUtils.addPulseKeyValue(sb, "getTotalTime", t.getTotalTime());
				VseIDocConnectorUtils.addPulseKeyValue(sb, "poolCapacity", (long) vseIDocDestination.getJCoDestination().getPoolCapacity());
				sb.append(" #docs sent: ").append(vseIDocDestination.getIDocStatistics().getIDocs());
				log.info(sb.toString());
			}
		}
	}

	@Override
	public boolean isRemoved(String rfcDestName)
	{
		// True once the name has no server entry, that is after the last stopServer or
		// stopAllServers.
		return !vseIDocServers.containsKey(rfcDestName);
	}

	@Override
	public void setServiceMode(String clientRfcDestName, ServiceMode serviceMode)
	{
		// Requires a handler already registered under the name.
		iDocHandlers.get(clientRfcDestName).setServiceMode(serviceMode);
	}

	private void initializeSapSystemConnection(String sapSystemName) throws JCoException
	{
		Profiler p = Profiler.start(this, "initializeSapSystemConnection");
		try {
			// A cached destination is reused, and the repository is fetched only when the
			// destination is new; updateDestination clears both to force a reload.
			if (!jcoDestinations.containsKey(sapSystemName))
			{
				log.debug("Initializing SAP connection for " + sapSystemName);
				JCoDestination jcoDestination = JCoDestinationManager.getDestination(sapSystemName);
				// The destination is cached before its throughput is set and before the repository
				// is fetched, so a failure fetching the repository leaves the destination cached
				// without one.
				jcoDestinations.put(sapSystemName, new VseIDocDestination(jcoDestination));
				if (jcoDestination.getThroughput() == null)
				{
					// Attaches a throughput recorder when the destination has none, so pulse()
					// always has statistics to read.
					jcoDestination.setThroughput(new DefaultThroughput());
				}
				log.info("Got JCO Destination");
				if (!iDocRepositories.containsKey(sapSystemName))
				{
					IDocRepository idocRepository = JCoIDoc.getIDocRepository(jcoDestination);
					log.info("Got IDoc repository");
					iDocRepositories.put(sapSystemName, idocRepository);
				}
			} else
			{
				if (log.isDebugEnabled()) {
					log.debug("Re-using existing SAP connection to " + sapSystemName);
				}
			}
			if (idocFactory == null)
			{
				idocFactory = JCoIDoc.getIDocFactory();
				log.info("Created IDoc Factory");
			}
		} finally {
			if(p != null) {
				p.finish(null);
			}
		}
	}

	/**
	 * Send the idoc to the sap system, either directly or through the per thread batch queue.
	 * @param sapSystemName
	 * @param idocList
	 * @throws JCoException
	 */
	@Override
	public void sendToSapSystem(String sapSystemName, IDocDocumentList idocList) throws JCoException
	{
		// touch the segments of each document before sending
		IDocDocumentIterator iter = idocList.iterator();
		while(iter.hasNext()){
			IDocDocument doc = iter.next();
			doc.getNumSegments();
		}

		if (!BATCH_SEND)
		{
			// Wraps the list so the same list-based drain helper serves the unbatched path.
			List<IDocDocumentList> listOfOne = new ArrayList<>();
			listOfOne.add(idocList);
			drainOne(sapSystemName, listOfOne);
			return;
		}

		// lets add it to our queue
		List<IDocDocumentList> pending = docListsRef.get();
		// Locks the calling thread's queue, which the scheduled flush also locks before draining,
		// so the two never change it at the same time.
		synchronized (pending)
		{
			String pendingSystem = pendingSystemRef.get();
			// A batch may only target one system, so a queue built for another system is sent
			// before this list joins it.
			if (!pending.isEmpty() && pendingSystem != null && !pendingSystem.equals(sapSystemName))
			{
				drain(pendingSystem, pending);
			}
			pendingSystemRef.set(sapSystemName);
			pending.add(idocList);

			int size = pending.size();
			if (log.isDebugEnabled())
			{
				log.debug("Pending docs to send size now " + size);
			}

			// cancel the scheduled flush
			ScheduledFuture sf = timeoutRef.get();
			if (sf != null)
			{
				sf.cancel(false);
				log.debug("added doc to pending batch, cancelled queue flush");
			}

			if (size < PENDING_DOC_QUEUE_SIZE)
			{
				scheduleQueueFlush(sapSystemName, pending);
				return;
			}

			// if we got here it's time to drain and send it
			drain(sapSystemName, pending);
		}
	}

	/**
	 * The task captures this thread's queue and system name and runs on a scheduler thread, where
	 * the thread-local references do not apply.
	 */
	private void scheduleQueueFlush(String sapSystemName, List<IDocDocumentList> pending) {
		log.debug("Scheduling queue flush in {} ms", QUEUE_FLUSH_DELAY_MS);
		AtomicReference<ScheduledFuture> self = new AtomicReference<>();
		// schedule the queue flush
		ScheduledFuture sf = scheduledExecutorService.
				schedule(() -> {
					try {
						synchronized (pending) {
							log.debug("queue timeout flush");
							// Skips the drain if the timer was cancelled or another drain already
							// emptied the queue.
							if (!pending.isEmpty() && !self.get().isCancelled()) {
								drain(sapSystemName, pending);
							}
						}
					} catch (JCoException e) {
						log.error("Error draining queue!", e);
					}
				}, QUEUE_FLUSH_DELAY_MS, TimeUnit.MILLISECONDS);
		// save the flush so another doc add can cancel it
		timeoutRef.set(sf);
		self.set(sf);
	}

	private void drainOne(String sapSystemName, List<IDocDocumentList> pending ) throws JCoException {
		// Sends exactly one list under a fresh TID and counts it as one IDoc in the statistics,
		// whatever number of documents it holds.
		if (pending.size() != 1)
		{
			throw new IllegalStateException("Expecting 1 trans in list, something's not right");
		}

		Profiler p = Profiler.start(this, "sendToSapSystem");
		try
		{
			initializeSapSystemConnection(sapSystemName);

			VseIDocDestination iDocDestination = jcoDestinations.get(sapSystemName);
			if (iDocDestination == null)
			{
				throw new VseIDocConnectorException("Failed to find SAP system name: " + sapSystemName);
			}

			JCoDestination jcoDestination = iDocDestination.getJCoDestination();
			String tid = jcoDestination.createTID();
			if(log.isDebugEnabled()) {
				log.debug("Sending a single IDoc to {}", sapSystemName);
			}
			JCoIDoc.send(pending.get(0), '0', jcoDestination, tid);
			iDocDestination.getIDocStatistics().incrementIDocs();
			// The list is cleared after a successful send and before the TID is confirmed, so a
			// failed confirm does not leave the list queued.
			pending.clear();
			jcoDestination.confirmTID(tid);
			if(log.isDebugEnabled()) {
				log.debug("Confirmed TID {}", tid);
			}


		} finally
		{
			if(p != null) {
				p.finish(null);
			}

		}

	}

	private void drain(String sapSystemName, List<IDocDocumentList> pending) throws JCoException {
		Profiler p = Profiler.start(this, "batchSendToSapSystem");
		String savedThreadName = "";
		// The thread name is changed to show the batch size during the send and restored in the
		// finally block.
		if(CHANGE_THREAD_NAME) {
			savedThreadName = Thread.currentThread().getName();
		}
		try
		{
			if(CHANGE_THREAD_NAME) {
				Thread.currentThread().setName("<Sending "+pending.size()+" docs>" + savedThreadName);
			}

			initializeSapSystemConnection(sapSystemName);
			if (log.isDebugEnabled()) {
				log.debug("Initialized connection to {}, draining {}", sapSystemName, pending.size());
			}
			VseIDocDestination iDocDestination = jcoDestinations.get(sapSystemName);
			if (iDocDestination == null)
			{
				throw new VseIDocConnectorException("Failed to find SAP system name: " + sapSystemName);
			}

			JCoDestination jcoDestination = iDocDestination.getJCoDestination();
			long startTime = System.currentTimeMillis();
			// A single transaction ID covers the whole merged batch, and it is confirmed only
			// after the send succeeds.
			String tid = jcoDestination.createTID();
			if (log.isDebugEnabled()) {
				long t = (System.currentTimeMillis()-startTime);
				log.debug("Creating TID took {} ms", t);
			}

			// send it out
			IDocDocumentList master = pending.remove(0);

			if (log.isTraceEnabled())
			{
				log.trace("Adding doc to batch");
			}
			// now add the rest of the docs
			for (IDocDocumentList docList : pending)
			{
				for (int i = 0; i < docList.size(); i++)
				{
					IDocDocument doc = docList.get(i);
					// Blanks the number of each copied document before it joins the first list;
					// the first list's own documents keep theirs.
					doc.setIDocNumber(BLANK_IDOC_NUM);

					master.add(doc);
					if (log.isTraceEnabled())
					{
						log.trace("Adding doc to batch");
					}
				}
			}

			int size = master.size();
			if (log.isDebugEnabled()) {
				log.debug("Sending {} idocs to {}", size, sapSystemName);
			}
			startTime = System.currentTimeMillis();
			// send em out
			try
			{
				JCoIDoc.send(master, '0', jcoDestination, tid);
			} catch (JCoException e)
			{
				// On failure the queue is left holding only the merged list, so a retry sends the
				// same combined documents in one list.
				pending.clear();
				pending.add(master);
				throw e;
			}


			if (log.isDebugEnabled()) {
				long t = (System.currentTimeMillis()-startTime);
				log.debug("Sending {} docs took {} ms", size, t);
			}

			iDocDestination.getIDocStatistics().addIDocs(size);

			// The list is cleared only after a successful send. If send throws, the list is
			// left holding only the merged master, which the next drain sends again.
			pending.clear();

			startTime = System.currentTimeMillis();
			jcoDestination.confirmTID(tid);
			if (log.isDebugEnabled()) {
				long t = System.currentTimeMillis()-startTime;
				log.debug("Confirmed TID {} took {}", tid, t);
			}
		} catch (IDocIllegalTypeException | IDocConversionException | IDocSyntaxException e)
		{
			log.error("Error adding doc to master list", e);
			throw new VseIDocConnectorException("Error adding doc to master list", e);
		} finally
		{
			if(p != null) {
				p.finish(null);
			}
			if(CHANGE_THREAD_NAME) {
				Thread.currentThread().setName(savedThreadName);
			}
		}
	}

	@Override
	public IdocHandler getIdocHandler(String clientRfcDestName)
	{
		return iDocHandlers.get(clientRfcDestName);
	}

	@Override
	public void resumePlayback(String clientRfcDestName)
	{
		// Requires a handler already registered under the name.
		iDocHandlers.get(clientRfcDestName).resumePlayback();
	}
}
