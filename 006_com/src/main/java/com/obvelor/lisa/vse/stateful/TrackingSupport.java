/*
 * Holds tracking storages: virtual services register theirs by name, and test cases get one
 * created on first use in the temp directory. writeTrackingInfo sends each tracked record to the
 * current virtual service's storage, or to the test case's storage when no service is set. After
 * initialize, a daemon Timer runs a sweep that deletes sessions older than DELETE_DATA_AGE from
 * the registered service storages and then schedules the next sweep. The applyTracked methods load
 * service images from an archive file or a directory, keep only the wanted tracked responses, and
 * merge them into those images through TrafficMerger.
 */
package com.obvelor.lisa.vse.stateful;

import com.obvelor.lisa.coordinator.VirtualServiceImpl;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveUtils;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.NavigationTolerance;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.TrackedResponse;
import com.obvelor.lisa.vse.stateful.model.TrackedSession;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.ValidationResult;
import com.obvelor.lisa.vse.stateful.model.xml.ServiceImageContext;
import com.obvelor.lisa.vse.stateful.recorder.TrafficMerger;
import com.obvelor.lisa.vse.stateful.tracking.TrackingStorage;
import com.obvelor.util.StrDateUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class TrackingSupport {

	private static final Log log = LogFactory.getLog(TrackingSupport.class);

	private static final Map<String, TrackingStorage> VS_STORAGE  = new HashMap<String, TrackingStorage>(); // Registered by VS
	private static final Map<String, TrackingStorage> ITR_STORAGE = new HashMap<String, TrackingStorage>(); // Registered by Test Case

	private static Timer TIMER = null;
	private static long DELETE_CYCLE_PERIOD;
	private static long DELETE_DATA_AGE;


	static {

		// Durations are parsed by stringToMillis; a null result falls back to 1 hour and 8 hours
		// below.
		Long deleteCyclePeriod = StrDateUtils.stringToMillis(System.getProperty("lisa.vse.tracking.delete.cycle.period", "1h"));
		Long deleteDataAge = StrDateUtils.stringToMillis(System.getProperty("lisa.vse.tracking.delete.data.age", "8h"));

		DELETE_CYCLE_PERIOD = deleteCyclePeriod == null ? (1000 * 60 * 60) /* 1 hour */    : deleteCyclePeriod.longValue();
		DELETE_DATA_AGE     = deleteDataAge     == null ? (1000 * 60 * 60 * 8) /* 8 hours */ : deleteDataAge    .longValue();
	}


	/**
	 * Creates the timer as a daemon (second argument true) under the class lock, then schedules
	 * the first sweep three minutes later.
	 */
	public static void initialize() {
		synchronized (TrackingSupport.class) {
			TIMER = new Timer(ModuleVSE.resources.get("autogen.vse.stateful.TrackingSupport.str.0"), true);
		}
		scheduleNextDeleteSweep(true);
	}

	/**
	 * A storage registered under an existing name replaces the earlier one.
	 */
	public static void register(String name, TrackingStorage storage) {
		synchronized (VS_STORAGE) {
			if (log.isTraceEnabled()) log.trace("Registering tracking support for: " + name);
			VS_STORAGE.put(name, storage);
		}
	}
	public static void unregister(String name) {
		synchronized (VS_STORAGE) {
			if (log.isTraceEnabled()) log.trace("Unregistering tracking support for: " + name);
			VS_STORAGE.remove(name);
		}
	}


	public static long getDeleteCyclePeriod() {
		return DELETE_CYCLE_PERIOD;
	}
	public static long getDeleteDataAge() {
		return DELETE_DATA_AGE;
	}

	/**
	 * The new period is used the next time a sweep is scheduled, and the new age at the next
	 * sweep's cutoff, since both values are read only at those points.
	 */
	public static void configureDeleteSweepThread(long deleteCyclePeriod, long deleteDataAge) {
		DELETE_CYCLE_PERIOD = deleteCyclePeriod;
		DELETE_DATA_AGE = deleteDataAge;
	}

	public static List<TrackedSession> getSessionInformation(TrackingStorage storage) {
		return storage.getSessionInformation();
	}

	public static List<TrackedResponse> getResponseInformation(TrackingStorage storage, TrackedSession session) {
		return storage.getResponseInformation(session);
	}

	/**
	 * Shares one image cache across all sessions so each image is loaded once and every merge for
	 * it edits the same object. Returns one entry per distinct image that gained at least one
	 * response, ordered by HashSet iteration rather than input order.
	 */
	public static List<UpdatedSI> applyTrackedSessionData(File imageSource, TrackingStorage storage, List<TrackedSession> sessions) {

		List<UpdatedSI> result = new LinkedList<UpdatedSI>();
		Map<String, ServiceImage> cache = new HashMap<String, ServiceImage>();
		Set<String> updated = new HashSet<String>();

		for (TrackedSession session: sessions) {
			if (applyTrackedSessionData(imageSource, storage, session, null, cache))
				updated.add(session.getImageName());
		}

		for (String imageName: updated) {
			result.add(new UpdatedSI(imageName, cache.get(imageName)));
		}

		return result;
	}

	/**
	 * Only for a session named "Stateless"; any other name gives null. includedIds limits which
	 * responses are merged.
	 */
	public static UpdatedSI applyTrackedStatelessData(File imageSource, TrackingStorage storage, TrackedSession stateless, List<Long> includedIds) {
		Map<String, ServiceImage> cache = new HashMap<String, ServiceImage>();

		String imageName = stateless.getImageName();

		if (!"Stateless".equals(stateless.getSessionName())) return null;

		return applyTrackedSessionData(imageSource, storage, stateless, includedIds, cache) ?
				new UpdatedSI(imageName, cache.get(imageName)) : null;
	}


	/**
	 * Keeps a response only when its validation result is not NONE and, if includedIds is given,
	 * its id is listed. With includedIds [5], a NONE response with id 5 and a validated one with
	 * id 7 are both removed. Returns false when nothing is left, otherwise merges into the cached
	 * image and returns true.
	 */
	private static boolean applyTrackedSessionData(File imageSource, TrackingStorage storage,
			TrackedSession session, List<Long> includedIds, Map<String, ServiceImage> cache) {

		ServiceImage serviceImage = getServiceImage(imageSource, session.getImageName(), cache);
		List<TrackedResponse> responses = getResponseInformation(storage, session);

	    for (Iterator<TrackedResponse> i = responses.iterator(); i.hasNext();) {
	    	TrackedResponse tr = i.next();
	    	if (tr.getValidationResult() != ValidationResult.NONE &&
	    		(includedIds == null || includedIds.contains(tr.getId()))) continue;
	    	// Removes from the list returned by the storage, so later steps see only kept
	    	// responses.
	    	i.remove();
	    }

    	if (responses.size() == 0) return false;

    	TrafficMerger merger = new TrafficMerger(null, null, null,
    			NavigationTolerance.WIDE, NavigationTolerance.LOOSE);
    	LiveConversation conversation = null;
    	LiveTransactions stateless = null;

    	// Stateless responses go to the merger as loose transactions; any other session goes in as
    	// a single conversation.
    	if ("Stateless".equals(session.getSessionName())) {
    		stateless = new LiveTransactions(responses, null);
    	}
    	else {
    		conversation = new LiveConversation(new LiveTransactions(responses, null));
    	}

		merger.populateTraffic(conversation, stateless, serviceImage, true);

		return true;
	}

	/**
	 * A regular file is opened as a model archive and the image read from its entry. Any other
	 * path is treated as a directory and joined with the image path. Each result is cached by the
	 * image path.
	 */
	private static ServiceImage getServiceImage(File marFile, String serviceImagePath, Map<String, ServiceImage> cache) {
		ServiceImage image = cache.get(serviceImagePath);

		if (image == null) {
			if (marFile.isFile()) {
				ModelArchive mar = new ModelArchive(marFile);
				String serviceImagePathEntry = computeServiceImagePathEntry(serviceImagePath, mar);
				image = ServiceImageContext.readServiceImage(mar.openEntry(serviceImagePathEntry));
			}
			else {
				String imageFileName = ModelArchiveUtils.asFileName(marFile.getAbsolutePath(), serviceImagePath);
				image = ServiceImageContext.readServiceImage(imageFileName);
			}

			cache.put(serviceImagePath, image);
		}

		return image;
	}


	/**
	 * Without a project root, the first path segment is dropped, so "Proj/VServices/a.vsi" becomes
	 * "VServices/a.vsi". A path with no slash gives indexOf -1, so substring(0) keeps it whole.
	 */
	private static String computeServiceImagePathEntry(String serviceImagePath, ModelArchive mar) {
		String serviceImagePathEntry = serviceImagePath;
		if (mar.getMARInfo().getProjectRoot() == null) {
			serviceImagePathEntry = serviceImagePath.substring(serviceImagePath.indexOf("/") + 1);
		}
		return serviceImagePathEntry;
	}


	/**
	 * Clearing TIMER stops any further sweep from being scheduled. Every test-case storage is
	 * destroyed and forgotten, while service storages stay registered.
	 */
	public static void shutdown() {

		synchronized (TrackingSupport.class) {
			if (TIMER != null) {
		        TIMER.cancel();
		        TIMER = null;
			}
		}

		synchronized (ITR_STORAGE) {
			for (TrackingStorage storage : ITR_STORAGE.values()) {
				storage.destroy();
			}
			ITR_STORAGE.clear();
		}
	}

	/**
	 * Uses the storage of the virtual service held under "LISA_VIRTUAL_SERVICE", or the test
	 * case's storage when the exec holds none.
	 */
	static void writeTrackingInfo(
			TestExec testExec, TrackedSession trackedSession, TrackedResponse trackedResponse)
	{
		VirtualServiceImpl service =
				(VirtualServiceImpl)testExec.getStateObject("LISA_VIRTUAL_SERVICE");

		TrackingStorage storage = (service == null) ? getITRStorage(testExec) : service.getTrackingStorage();
		storage.store(trackedSession, trackedResponse);
	}


	private static TrackingStorage getITRStorage(TestExec testExec) {
		return  getITRStorage(testExec.getTestCase().getName());
	}

	/**
	 * Keyed as name plus ".tracking", which is also the temp file name, and marked for deletion at
	 * JVM exit. The lookup and creation happen under the map's lock, so each key gets only one
	 * storage.
	 */
	public static TrackingStorage getITRStorage(String name) {

		String key = "" + name + ".tracking";
		synchronized (ITR_STORAGE) {
			TrackingStorage storage = ITR_STORAGE.get(key);

			if (storage == null) {
				File file = new File(Environment.getTempDir(), key);
				file.deleteOnExit();

				ITR_STORAGE.put(key, storage = new TrackingStorage(file));
			}
			return storage;
		}
	}


	/**
	 * The first sweep waits 180000 ms (3 minutes), later ones wait the current cycle period.
	 * Nothing is scheduled before initialize or after shutdown, when TIMER is null.
	 */
	static void scheduleNextDeleteSweep(boolean firstTime) {
		synchronized (TrackingSupport.class) {
			if (TIMER != null) {
				TIMER.schedule(new DeleteSweeper(), firstTime ? 1000 * 60 * 3 : DELETE_CYCLE_PERIOD);
			}
		}
	}

	static void doDeleteSweep() {

		// With the default 8-hour age, a sweep deletes sessions tracked more than 8 hours before
		// it runs.
		long cutoff = System.currentTimeMillis() - DELETE_DATA_AGE;

		try {
			synchronized (VS_STORAGE) {
				for (TrackingStorage storage: VS_STORAGE.values()) {
					storage.deleteSessionsOlderThan(cutoff);
				}
			}
		}
		catch (Throwable th) {
			// Because this thread dies on an exception, catching all catchables for this purpose.
			log.error("An error occurred performing a tracking support delete sweep.", th);
		}
	}


	/**
	 * A new task is created for each sweep because a TimerTask can be scheduled only once.
	 * Scheduling after the sweep finishes means the period counts from the end of the previous
	 * sweep.
	 */
	private static final class DeleteSweeper extends TimerTask {

		@Override
		public void run() {
			TrackingSupport.doDeleteSweep();
			TrackingSupport.scheduleNextDeleteSweep(false);
		}
	}


	/**
	 * Yields its one transaction iterator on the first next, after which hasNext is false.
	 */
	private static final class LiveConversation implements TrafficMerger.ConversationIterator {

		private LiveTransactions transactions;

		LiveConversation(LiveTransactions transactions) {
			this.transactions = transactions;
		}

		@Override
		public boolean hasNext() {
			return transactions != null;
		}

		@Override
		public TrafficMerger.TransactionIterator next() {
			LiveTransactions hold = transactions;
			transactions = null;
			return hold;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException(ModuleVSE.resources.get("autogen.vse.stateful.TrackingSupport.LiveConversation.str.0"));
		}
	}


	/**
	 * Converts each tracked response to a live transaction as the merger reads it. The token
	 * pattern is null in both uses here.
	 */
	private static final class LiveTransactions implements TrafficMerger.TransactionIterator {

		private Iterator<TrackedResponse> responses;
		private String tokenPattern;


		LiveTransactions(List<TrackedResponse> responses, String tokenPattern) {
			this.responses = responses.iterator();
			this.tokenPattern = tokenPattern;
		}


		@Override
		public String getTokenPattern() {
			return tokenPattern;
		}

		@Override
		public boolean hasNext() {
			return responses.hasNext();
		}

		@Override
		public Transaction next() {
			return responses.next().createLiveTransaction();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException(
					ModuleVSE.resources.get("autogen.vse.stateful.TrackingSupport.LiveConversation.str.0"));
		}

	}
}
