package com.obvelor.lisa.stats;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.EventHandler;
import com.obvelor.lisa.coordinator.LisaServerObjectImpl;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.history.HistoryEvent;
import com.obvelor.lisa.history.MetricHistoryStart;
import com.obvelor.lisa.history.MetricHistoryValue;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.net.MetricControllerClient;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.ThreadedEventListener;
import com.obvelor.util.ThreadedEventSink;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
* Controls the firing of the metric collector events -- the main engine.
* It is handled as follows: a command exists (accessed though getMetricData();
* see MetricData) to set and retrieve information from the collection
* mechanism.  A collector is added to the list of known collectors, and is
* turned off or on via the setCollecting() command. Accounting of timeouts,
* etc is handled here.
*/
public final class MetricControllerImpl extends LisaServerObjectImpl
    implements MetricController, ThreadedEventListener,
    Runnable, LisaServerObject
{
	private static Log cat = LogFactory.getLog("com.obvelor.lisa.stats.MetricController");

	/**
	 * Threads in the event sink. Each collection runs on one of them, so a hung collector ties up
	 * a thread until it is interrupted.
	 */
	private static final int INIT_THREADS = 2; // seems like enough
	private static final int MAXDELAYAGE = 500; // in ms
	/**
	 * Default collection timeout in milliseconds (5 * 1000 = 5000).
	 */
	private static final int COLLECT_TIMEOUT = 5*1000; // 5 sec

	private Coordinator c = null;

	/*
	* the sample rate, in seconds.
	*/
	private int sampleRate;
	
	/*
	* when collection paused. Used to pause all data collection.
	*/
	private boolean pause = true;
	
	/*
	* as long as we're running, refreshes data points
	*/
	private boolean runningMode = true;

	/*
	* how long we wait before we start interrupting the thread
	*/
	private int timeoutMs = COLLECT_TIMEOUT;

	// stores all data
	private MetricData md = new MetricData();
	
	/*
	* this is our list with the per-collector wrapped data.
	*/
	private List<MetricStatusInfo> metricInfo = new ArrayList<MetricStatusInfo>(8); // small, hash set won't make any difference
	
	/*
	* event deliverer -- we thread so we can time out the collector
	*/
	private transient ThreadedEventSink tes;
	private EventHandler eventHandler;

	private static final long serialVersionUID = -7516312086662877742L;

	/*
	* Not very interesting, just starting up the master timer and threads.
	*/
	public MetricControllerImpl(Coordinator c, int sampleRate, int intervalRate)  throws RemoteException
	{
		this.c = c;
		this.sampleRate = sampleRate;
		// Order matters. The sink must exist before the collector thread raises events. Collectors
		// get the coordinator, are added, then initialized and switched on. Only then is the
		// thread started, so its first pass sees the full list.
		register();
		md.setIntervalSize(intervalRate);
		tes = new ThreadedEventSink(INIT_THREADS, MAXDELAYAGE);
		tes.addListener(this);
		setupCollectors();
		addKnownMetrics();
		initializeCollectors();
		turnOnThings();
		// runs infinitely - or until stop command is issued
		runningMode = true;
		// A daemon thread, so a collector loop still running never keeps the JVM alive.
		Thread collector = new Thread(this, "MetricDataCollector");
		collector.setDaemon(true);
		collector.start();
	}

	private void initializeCollectors()
	{
		Iterator<MetricStatusInfo> i = metricInfo.iterator();
		while (i.hasNext())
		{
			MetricStatusInfo msi = i.next();
			msi.getMetricCollector().initialize();
		}
	}

	public ServiceName getServiceName() throws RemoteException
	{
		return c.getServiceName().makeServiceNameFromParent(MetricController.TARGET_NAME + c.getUniqueId());
	}

	@Override
	public MetricControllerClient getClient() throws RemoteException
	{
		return new MetricControllerClient(getServiceName());
	}

	public void setIntervalSize(int intervalSize)  throws RemoteException
	{
		// Guards against md being absent, for example on a deserialized copy; setting is then a
		// no-op.
		if (md == null)
			return;
		md.setIntervalSize(intervalSize);
	}

	public int getIntervalSize() throws RemoteException
	{
		// -1 signals that no metric data exists.
		if (md == null)
			return  -1;
		return md.getIntervalSize();
	}

	/*
	* Misc accessor.
	*/
	public synchronized void setSampleRate(int newSamp) throws RemoteException
	{
		sampleRate = newSamp;
	}

	public synchronized int getSampleRate()
	{
		return sampleRate;
	}

	/*
	* Sets the collection timeout period, after which the collection thread
	* is terminated.
	*
	* @param timeoutSeconds The timeout in seconds.
	* @exception RemoteException
	*/
	public void setCollectTimeout(int timeoutSeconds)  throws RemoteException
	{
		timeoutMs = timeoutSeconds * 1000;
	}

	/*
	* Getter for the underlying MetricData. Note that the result is not a
	* live object. It serves as a storage device -- you must set properties
	* here and then use set to activate those properties.
	*
	* @return Underlying MetricData.
	* @exception RemoteException
	*/
	public MetricData getMetricData()  throws RemoteException
	{
		// Callers get a copy, so changing it has no effect until it is passed back through a
		// setter.
		MetricData defensiveCopy = new MetricData(md);
		return defensiveCopy;
	}

	/*
	* Return a list of all collectors, along with their settings. Note
	* that each element in this list is a live object: changing display
	* settings there is reflected in the view.
	*
	* @return List of all collectors, along with their settings.
	* @exception RemoteException
	*/
	public List<MetricStatusInfo> getMSIList()  throws RemoteException
	{	
		List<MetricStatusInfo> listCopy = new ArrayList<MetricStatusInfo>(metricInfo.size());
		listCopy.addAll(metricInfo);
		for(int i=0; i<listCopy.size(); i++) {
			// Elements are copied as well as the list, so callers get MetricStatusInfo objects
			// independent of those held here.
			listCopy.set(i, new MetricStatusInfo(listCopy.get(i)));
		}

		return listCopy;
	}

	/*
	* Add this collector to the list of collectors and the underlying
	* set of collectors. Note that this collector will not have started
	* and no default set info will be passed in. The caller is responsible
	* for setting the status (to turn on) and also setting up the same
	* in the MetricData
	*
	* @return MetricStatusInfo corresponding to this new collector.
	* @param mc
	* @exception RemoteException
	*/
	public synchronized MetricStatusInfo addCollector(MetricCollector mc)  throws RemoteException
	{
		mc.setCoordinator(c);
		// addMetric returns the handle under which this collector's values are stored in md.
		MetricStatusInfo mci = new MetricStatusInfo(mc, md.addMetric(mc.getShortName()), md);
		metricInfo.add(mci);
		// Announces the new collector to the history system before returning.
		fireMetricStartEvent(c, mc);
		return mci;
	}

	/*
	* Searches the list of metrics for an exact match on the given
	* short name.
	*
	* @param shortName The collector name to find.
	* @exception RemoteException
	* @return MetricStatusInfo corresponding to the collector or null, if not
	* found.
	*/
	public MetricStatusInfo getMetric(String shortName)  throws RemoteException
	{
		Iterator<MetricStatusInfo> i = metricInfo.iterator();
		while (i.hasNext())
		{
			MetricStatusInfo msi = i.next();
			// The match is exact and case-sensitive. A null shortName throws here unless the list
			// is empty.
			if (shortName.equals(msi.getMetricCollector().getShortName()))
				return msi;
		}
		return null;
	}

	/*
	* Removes this collector from the list of collectors.
	*
	* @param shortName The short name of the collector to remove.
	* @exception RemoteException
	*/
	public synchronized void removeCollector(String shortName)  throws RemoteException
	{
		Iterator<MetricStatusInfo> i = metricInfo.iterator();
		while (i.hasNext())
		{
			MetricStatusInfo msi = i.next();
			if (shortName.equals(msi.getMetricCollector().getShortName()))
			{
				// Every collector with this name is removed, not only the first.
				i.remove();
			}
		}
	}

	/*
	*
	* Modifies the scale of a running collector, which modifies the scale factor.
	*
	* @param shortName The name of the collector to modify.
	* @param scale The scale factor.
	* @exception RemoteException
	*/
	public synchronized void modifyScaleLive(String shortName, double scale)  throws RemoteException
	{
		Iterator<MetricStatusInfo> i = metricInfo.iterator();
		while (i.hasNext())
		{
			MetricStatusInfo msi = i.next();
			if (shortName.equals(msi.getMetricCollector().getShortName()))
			{
				// Changes every collector with this name.
				msi.getMetricCollector().setScale(scale);
			}
		}
	}

	/*
	* Turns on collection, affects all active collectors.
	*
	* @exception RemoteException
	*/
	public void startCollecting()  throws RemoteException
	{
		pause = false;
	}
	
	/*
	* Pauses (but doesn't kill) collection of data, affects all active collectors.
	*
	* @exception RemoteException
	*/
	public void pauseCollecting()  throws RemoteException
	{
		pause = true;
	}
	
	/*
	* Returns true if paused, and false if not.
	*
	* @exception RemoteException
	*/
	public boolean isPaused()  throws RemoteException
	{
		return pause;
	}
	
	/*
	* Stops collection of data completely, shuts down all threads,
	* affects all active collectors.
	*
	* @exception RemoteException
	*/
	public void stopCollecting()  throws RemoteException
	{
		// Pause is set first, so the collection loop stops raising events before the sink is
		// destroyed below.
		pause = true;
		runningMode = false;
		md.finishDataCollection();
		stopCollectors();
		if (tes != null)
		{
			tes.destroy();
			tes = null;
		}
		if (eventHandler != null)
		{
			eventHandler.destroy();
			eventHandler = null;
		}
		deregister();
	}

	/*
	* for the collection thread
	*/
	@Override
	public void run()
	{
		while (runningMode)
		{
			// The sample rate is read fresh each cycle, so a new rate applies from the next sleep.
			// Example: rate 5 gives 5 * 1000 = 5000 ms.
			try { Thread.sleep(getSampleRate()*1000); }
			catch (InterruptedException e) { } // no biggie

			try
			{
				// A paused loop keeps sleeping and waking but raises nothing.
				if (pause)
					continue;
				synchronized (this)
				{
					Iterator<MetricStatusInfo> i = metricInfo.iterator();
					while (i.hasNext())
					{
						MetricStatusInfo msi = i.next();
						if (msi.isCollecting())
							tes.raiseEvent(msi);
					}
				}
				
				
				// status 3: the run is done
				if(c.getStatus() == 3) {
					stopCollecting();
				}
			}
			catch (Throwable tw)  // no entrails out the floor
			{
				cat.error(Strings.get("stats.mtrcctrl.runprob"), tw);
			}
		}

		try
		{
			// Runs after the loop ends, even when stopCollecting already deregistered.
			deregister();
		}
		catch (RemoteException e)
		{
			cat.error("Error deregistering:", e);
		}
	}

	/*
	* This receives events and processes them.
	*/
	@Override
	public void eventReceipt(Object o)
	{
		MetricStatusInfo mci = (MetricStatusInfo)o;
		Thread runningThread = mci.getRunningThread();
		if (runningThread != null)
		{
			// ok, something wrong in here. We hit it before it's done!
			long currentTIme = System.currentTimeMillis();
			long lastCollectorStart = mci.getLastCollectStart(runningThread);
			// The previous collection is still running. Example: it started at 1000 ms with a 5000
			// ms timeout, so it is skipped until 6000 ms.
			if (lastCollectorStart+timeoutMs > currentTIme)
			{
				// this has not yet hit the timeout, so skip it!
				cat.debug("Still trying to collect data on thread ("+runningThread.getName()+") - (haven't hit timeout yet) after "+(currentTIme - lastCollectorStart)+" ms - timeout is set to "+timeoutMs+" ms");
				return;
			}
			else
			{
				// try to stop that hung thread
				try
				{
					// first let the operator know it's not here anymore, then interrupt
					mci.setInterrupted(runningThread, true);
					runningThread.interrupt();
					long lcs = System.currentTimeMillis();
					// The hung thread's time is set 1 ms in the past.
					mci.setLastCollectionTime(runningThread, lcs-1); // just set it a little back
				}
				catch (Throwable tw)
				{
					// oh well. This didn't work, just toss a message and move along.
					// this is probably a bad kind of exception here.
					cat.info(Strings.get("stats.mtrcctrl.toex") , tw);
				}
				finally
				{
					if (cat.isDebugEnabled())
						cat.debug("Had to timeout a Metric Collector on thread ("+runningThread.getName()+") after "+(currentTIme - lastCollectorStart)+" ms - timeout is set to "+timeoutMs+" ms");
				}
			}
		}
	
		// set the new coordinate, reset the old - should have timed out or
		// interrupted by this point
		// probably need a lock here someone, but I'm trying for speed here
		Thread t = Thread.currentThread();
		try
		{
			// Marks this thread as busy, so the next event for the same collector takes the
			// timeout path above.
			mci.setRunningThread(t);
			long lcs = System.currentTimeMillis(); // must be current time, or else many cleanup issues abound, particularly in timeouts
			mci.setLastCollectionTime(t, lcs);

			// get the value
			Object v;
			// An uninitialized collector still gets a null value recorded, keeping the series
			// aligned in time.
			if (!mci.getMetricCollector().isInitialized())
			{
				v = null;
				cat.debug("Metric collector was not initialzied, look for error message earlier in log");
			}
			else
				v = mci.getMetricCollector().getCurrentValue();
			
			// check if we were interrupted - if we were, set to null (void)
			if (mci.isInterrupted(t))
			{
				cat.debug("Was interrupted so setting value to null vs "+v);
				v = null;
			}
			else // otherwise, our time is now
			{
				// The time is refreshed after a successful fetch, so the recorded time is when the
				// value arrived.
				lcs = System.currentTimeMillis(); // must be current time, or else many cleanup issues abound, particularly in timeouts
				mci.setLastCollectionTime(t, lcs);
			}
			// tell it about it
			md.addValue(mci.getMetricHandle(), v);
			mci.setLastValue(v);
			cat.debug("firing event for value "+v+" at "+lcs);
			fireTestEvent(mci, v, t);
		}
		catch (Throwable tw)
		{
			// oh well. Similar to above, but the getCurrentValue hit us here,
			// instead of code executed outside of getCurrentValue(). The difference
			// is that this should be a runtime exception.
			cat.info(Strings.get("stats.mtrcctrl.badget"), tw);
			// we finally leave
		}
		finally
		{
			// clean up and make the GC's job easier.
			if (mci.getRunningThread() == t)
				mci.setRunningThread(null);
			mci.clearLastCollectStart(t);
			mci.clearInterrupted(t);
		}
	}

	/*
	* We tell the historian that something new has happened
	*/
	private void fireMetricStartEvent(Coordinator c, MetricCollector mc) throws RemoteException
	{
		StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(256);
		LinkedList<MetricCollector> ll = new LinkedList<MetricCollector>();
		ll.add(mc);
		// The new collector is written as a one-element list with the current rate and interval
		// size.
		MetricsEditorSupport.writeXML(bw.getPW(), ll, getSampleRate(), getIntervalSize());
		String xml = bw.close();
		MetricHistoryStart mhs = new MetricHistoryStart(c.getUniqueId(),
			mc.getShortName(), mc.getMetricHelpString(), xml);
		TestEvent te = new HistoryEvent("Metric", null, 56, c.getUniqueId(), mhs);
		getEventHandler().testEvent(te);
	}

	/*
	* Tie the value of the collector to an event and sends that event to
	* the history system.
	*/
	private void fireTestEvent(MetricStatusInfo mci, Object v, Thread t) throws RemoteException
	{
 		Double d;
		// Only Number values go to history as a Double. Strings, Booleans and the other kinds are
		// sent as null.
		if (v instanceof Number)
			d = ((Number)v).doubleValue();
		else
			d = null;
		MetricHistoryValue mhv = new MetricHistoryValue(c.getUniqueId(),
			mci.getMetricCollector().getMetricHelpString(), mci.getLastCollectStart(t), d);
		TestEvent te = new HistoryEvent("Metric", null, 57, c.getUniqueId(), mhv);
		getEventHandler().testEvent(te);
	}

	private EventHandler getEventHandler()  throws RemoteException
	{
		// Created lazily on first use. stopCollecting destroys it, and the next call makes a new
		// one.
		if (eventHandler == null)
			eventHandler = new EventHandler(c, false);
		return eventHandler;
	}

	/*
	* Hands the coordinator to each of the run's collectors.
	*/
	private void setupCollectors()  throws RemoteException
	{
		RunInfo ri = c.getRunInfo();
		// Without run info there are no collectors to set up.
		if (ri == null)
			return;
		Iterator<?> metrics = ri.getMetrics().iterator();
		while (metrics.hasNext())
		{
			MetricCollector mc = (MetricCollector)metrics.next();
			mc.setCoordinator(c);
		}
	}

	/*
	* Closes each of the run's collectors.
	*
	* @throws RemoteException on remote errors.
	*
	*/
	private void stopCollectors()   throws RemoteException
	{
		RunInfo ri = c.getRunInfo();
		if (ri == null)
			return;

		Iterator<?> metrics = ri.getMetrics().iterator();
		while (metrics.hasNext())
		{
			MetricCollector mc = (MetricCollector)metrics.next();
			// Only the run's own collectors are closed here; default collectors from integrators
			// are not.
			mc.close();
		}
	}

	/*
	* Add all metrics defined for the run. If the run defines none (or an
	* empty set), the default metrics of the integrators are added instead.
	*/
	private void addKnownMetrics()
	{
		List<?> l = null;
		try
		{
			RunInfo ri = c.getRunInfo();
			if (ri != null)
			{
				l = ri.getMetrics();
				Iterator<?> i = l.iterator();
				while (i.hasNext())
				{
					MetricCollector mc = (MetricCollector)i.next();
					mc.setCoordinator(c);
					addCollector(mc);
				}
			}
		}
		catch (Exception ex)
		{
			cat.error(Strings.get("stats.mtrcctrl.badinit"), ex);
		}
		// l stays null when there is no run info, or when the exception happens before getMetrics
		// returns. Defaults are then added. A failure partway through a non-empty list adds no
		// defaults.
		if (l == null || l.size() == 0)
		{
			addDefaultMetrics();
		}
	}

	/*
	* ask each integrator (if they have one) for the default metrics
	* and add those metrics to the list of metrics.
	*/
	private void addDefaultMetrics()
	{
		Map<String, MetricIntegration> metricIntegrators = MetricsEditorSupport.getIntegratorList();
		Iterator<?> mets = metricIntegrators.keySet().iterator();
		while (mets.hasNext())
		{
			MetricIntegration mi = metricIntegrators.get(mets.next());
			List<?> metrics = mi.getDefaultMetrics();
			// Integrators without default metrics are skipped.
			if (metrics == null)
				continue;
			Iterator<?> i = metrics.iterator();
			while (i.hasNext())
			{
				MetricCollector coll = (MetricCollector)i.next();
				coll.setCoordinator(c);
				try
				{
					addCollector(coll);
				}
				catch (Exception ex)
				{
					cat.error(Strings.get("stats.mtrcctrl.badadd"), ex);
				}
			}
		}
	}

	/*
	* after the user add's all metrics he (maybe) want's, go script through all
	* metrics and enable all monitors, as specified per the metric collector itself.
	*/
	private void turnOnThings()
	{
		try
		{
			// Reads the stored entries and updates them one by one.
			List<?> msiList = metricInfo;
			Iterator<?> i = msiList.iterator();
			while (i.hasNext())
			{
				MetricStatusInfo msi = (MetricStatusInfo)i.next();
				// Every collector is switched on. Graph and summary are only enabled where the
				// collector asks for it by default.
				msi.setCollecting(true);
				if (msi.getMetricCollector().defaultOnGraph())
					msi.setGraphing(true);
				if (msi.getMetricCollector().defaultOnSummary())
					msi.setInSummary(true);
			}
		}
		catch (Exception ex)
		{
			cat.error(Strings.get("stats.mtrcctrl.badenable"), ex);
		}
	}
}
