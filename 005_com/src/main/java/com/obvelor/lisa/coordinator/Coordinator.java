package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.net.CoordinatorClient;
import com.obvelor.lisa.net.CoordinatorServerClient;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.stats.MetricController;
import com.obvelor.lisa.stats.StatKeeper;
import com.obvelor.lisa.stats.TestRunInfo;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.IDataSetManager;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.MonitoredObject;
import com.obvelor.util.ParameterList;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * The master synchronization point for a test. It holds information on the
 * test and coordinates communication between the simulator(s).
 */
public interface Coordinator extends
		MonitoredObject,
		SyncPointSupport,
		LisaServerObject {
	/**
	 * String indicator of a local simulator.
	 */
	@NonNls
	public static final String LOCAL_SIMULATOR = "local";

	/**
	 * String indicator of an automatically assigned simulator.
	 */
	@NonNls
	public static final String AUTO_SIMULATOR = "auto";

	/**
	 * Run status for no init.
	 */
	public static final int STATUS_NOINIT = 0;

	/**
	 * Run status for inited.
	 */
	public static final int STATUS_INIT = 1;

	/**
	 * Run status for running.
	 */
	public static final int STATUS_RUNNING = 2;

	/**
	 * Run status for test has ended.
	 */
	public static final int STATUS_ENDED = 3;

	/**
	 * @return the coordinator's name
	 * @throws RemoteException failed to get name due to communication problem
	 */
	public String getName() throws RemoteException;

	/**
	 * @return the coordinator client
	 * @throws RemoteException failed to get client due to communication problem
	 */
	public CoordinatorClient getClient() throws RemoteException;

	/**
	 * @return the coordinator locator
	 * @throws RemoteException if failed to get locator due to communication problem
	 */
	public String getLocator() throws RemoteException;

	/**
	 * @return coordinator client
	 * @throws RemoteException failed to get parent coord client due to communication problem
	 */
	public CoordinatorClient getParent() throws RemoteException;

	/**
	 * @param client set coordinator client
	 * @throws RemoteException failed to set parent coord client due to communication problem
	 */
	public void setParent(CoordinatorClient client) throws RemoteException;

	/**
	 * Stages a model archive for this coordinator. This prepares the coordinator for running and
	 * prevents anyone from adding or removing staged content. This method also resets the current
	 * name of the run to be this archive's name so that multiple runs of the same test would have
	 * the same test run name. Also, only one archive can be staged on a coordinator at a time.
	 *
	 * @param staged staged model archive
	 * @throws RemoteException failed to stage MAR due to communication problem
	 * @throws LisaException if repository operation fails
	 */
	public void stageModelArchive(ModelArchive staged)
			throws RemoteException, LisaException;

	/**
	 * @return the current staged model archive
	 * @throws RemoteException failed to get MAR due to communication problem
	 */
	public ModelArchive getModelArchive() throws RemoteException;

	/**
	 * @return the test run name for this coordinator
	 * @throws RemoteException failed to get run name due to communication problem
	 */
	public String getRunName() throws RemoteException;

	/**
	 * Returns a unique id representing this run name/instance
	 *
	 * @return a unique id representing this run name/instance
	 * @throws RemoteException failed to retrieve ID due to communication problem
	 */
	public String getUniqueId() throws RemoteException;

	/**
	 * @return the current status of this test
	 * @throws RemoteException failed to get status due to communication problem
	 */
	public int getStatus() throws RemoteException;

	/**
	 * @return the run info object associated with this execution
	 * @throws RemoteException failed to get run info due to communication problem
	 */
	public RunInfo getRunInfo() throws RemoteException;

	/**
	 * @return get the coordinator server
	 * @throws RemoteException failed to get coord server due to communication problem
	 */
	public CoordinatorServerClient getCoordinatorServer() throws RemoteException;

	/**
	 * Adds an event listener to be notified of a test event.
	 *
	 * @param listener the event listener
	 * @param eventIds event ids to be notified
	 * @throws RemoteException failed to add listener due to communication problem
	 */
	public void addTestEventListener(TestEventListener listener, int[] eventIds) throws RemoteException;

	/**
	 * Removes the listener from consideration.
	 *
	 * @param listener the listener to remove
	 * @throws RemoteException failed to remove listener due to communication problem
	 */
	public void removeTestEventListener(TestEventListener listener) throws RemoteException;

	/**
	 * @return get the default parameters for a report history request
	 * @throws RemoteException failed to get params due to communication problem
	 */
	public ParameterList getDefaultReportHistoryParameters()
			throws RemoteException;

	/**
	 * Adds a remote notification listener.
	 *
	 * @param remoteId remote ID
	 * @param eventIds array of ints
	 * @return the token
	 * @throws RemoteException      failed to notify remote listener due to communication problem
	 * @throws TestRunException if test run failed
	 */
	public String notifyOfRemoteEventListener(String remoteId, int[] eventIds)
			throws RemoteException, TestRunException;

	/**
	 * Updates a remote notification listener.
	 *
	 * @param token     the token
	 * @param eventIds array of ints
	 * @throws RemoteException failed to update remote listener due to communication problem
	 */
	public void updateRemoteEventListener(String token, int[] eventIds)
			throws RemoteException;

	/**
	 * Removes a remote notification listener.
	 *
	 * @param token the token
	 * @throws RemoteException failed to remove remote listener due to communication problem
	 */
	public void removeRemoteEventListener(String token) throws RemoteException;

	/**
	 * Returns the metric controller.
	 *
	 * @return the metric controller
	 * @throws RemoteException failed to get metric controller due to communication problem
	 */
	public MetricController getMetricController() throws RemoteException;

	/**
	 * This fires the test and does not return until the test is finished.
	 *
	 * @throws RemoteException  failed to start test due to communication problem
	 * @throws TestRunException for any problem while running test
	 */
	public void startTest() throws RemoteException, TestRunException;

	/**
	 * Returns the start time in ms since the epoch.
	 *
	 * @return the start time in ms since the epoch
	 * @throws RemoteException if getting start time failed
	 */
	public long getStartTime() throws RemoteException;

	/**
	 * Returns the estimated end time.
	 *
	 * @return the estimated end time
	 * @throws RemoteException if getting end time failed
	 */
	public long getEstimatedEndTime() throws RemoteException;

	/**
	 * Returns the actual time the test took to run.
	 *
	 * @return the actual time the test took to run
	 * @throws RemoteException if getting test time failed
	 */
	public long getActualTestTime() throws RemoteException;

	/**
	 * Returns the test stats object for this run.
	 *
	 * @return the test stats object for this run
	 * @throws RemoteException if getting test stats failed
	 */
	public TestRunInfo getTestStats() throws RemoteException;

	/**
	 * Returns the stat keeper for this run.
	 *
	 * @return the stat keeper for this run
	 * @throws RemoteException if getting the stat keeper failed
	 */
	public StatKeeper getStats() throws RemoteException;

	/**
	 * Returns the stat keeper for a given test run.
	 *
	 * @param runName the test run name to return stats
	 * @return the stat keeper for a given test run
	 * @throws RemoteException if getting the stat keeper failed
	 */
	public StatKeeper getFinalStats(String runName)
			throws RemoteException;

	/**
	 * Returns true if a test error has been fired, false otherwise.
	 *
	 * @return true if a test error has been fired, false otherwise
	 * @throws RemoteException if getting the error state failed
	 */
	public boolean hasTestErrorFired() throws RemoteException;

	/**
	 * Returns a list of error events that have occurred.
	 *
	 * @return a list of error events that have occurred
	 * @throws RemoteException if getting the error events failed
	 */
	public List<TestEvent> getErrorEvents() throws RemoteException;

	/**
	 * Returns the number of error events that have occurred.
	 *
	 * @return the number of error events that have occurred
	 * @throws RemoteException if getting the number of error events failed
	 */
	public int getErrorEventListSize() throws RemoteException;

	/**
	 * Returns a synopsis of the error messages.
	 *
	 * @return a synopsis of the error messages
	 * @throws RemoteException if getting the error synopsis failed
	 */
	public String makeMessageFromErrorEvents() throws RemoteException;

	/**
	 * Ends the test.
	 *
	 * @param force force the test to stop
	 * @throws RemoteException if ending the test failed
	 */
	public void endTest(boolean force) throws RemoteException;

	/**
	 * Ends the test.
	 *
	 * @param force       force the test to stop
	 * @param waitForData wait for the complete test data before stopping (if
	 *                    false, it means only recording of data will stop
	 * @throws RemoteException if ending the test failed
	 */
	public void endTest(boolean force, boolean waitForData)
			throws RemoteException;

	/**
	 * Sets a name for the test run (displayed in reporting).
	 *
	 * @param run a name for the test run (displayed in reporting)
	 * @throws RemoteException if setting the run name failed
	 */
	public void setRunName(String run)
			throws RemoteException;

	/**
	 * Fires a test event to all listeners.
	 *
	 * @param event the event to fire
	 * @throws RemoteException if firing the test event failed
	 */
	public void fireTestEvent(TestEvent event) throws RemoteException;

	/**
	 * Fires test events to a all listeners.
	 *
	 * @param events the events to fire
	 * @throws RemoteException if firing the test events failed
	 */
	public void fireTestEvents(TestEvent[] events) throws RemoteException;

	/**
	 * Raises an exception on the coordinator.
	 *
	 * @param exception the exception to raise
	 * @throws RemoteException if raising the exception failed
	 */
	public void raiseException(TestRunException exception) throws RemoteException;

	/**
	 * Make the coordinator clean up its data and kill all sub-coordinators and
	 * simulators.
	 *
	 * @throws RemoteException if destroying the coordinator failed
	 */
	public void destroy() throws RemoteException;

	/**
	 * Returns the list of all current running tests on the system.
	 *
	 * @return the list of all current running tests on the system
	 * @throws RemoteException if gathering the tests failed
	 */
	public List<?> getCurrentTests()
			throws RemoteException;

	/**
	 * Returns the list of all tests that have been run by a specific system.
	 *
	 * @return the list of all tests that have been run by a specific system
	 * @throws RemoteException if gathering the tests failed
	 */
	public List<?> getAllTests()
			throws RemoteException;

	/**
	 * @return the data set manager
	 * @throws RemoteException if gathering the data set manager failed
	 */
	public IDataSetManager getDataSetManager()
			throws RemoteException;

	/**
	 * @return the data sets
	 * @throws RemoteException if gathering the data sets failed
	 */
	public Map<String, DataSet> getDataSets()
			throws RemoteException;

	/**
	 * Configures this coordinator and any sub coordinators for load testing.
	 *
	 * @throws RemoteException if configuring for a load test failed
	 */
	public void configureForLoadTest()
			throws RemoteException;

	/**
	 * @return true if this coordinator and any sub coordinators are running a
	 * load test
	 * @throws RemoteException if checking load testing failed
	 */
	public boolean isLoadTesting()
			throws RemoteException;
}
