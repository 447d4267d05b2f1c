/*
 * Wraps one virtual service described by a catalog entry. It builds a VirtualServiceCoordinator
 * that runs the service model on a local simulator, works out from the model's steps whether the
 * service can run, and applies the entry's stored overrides for execution mode, capacity and think
 * scale before registering itself and three metric gauges. Public setters first check the current
 * user's permission, then private "setThe..." methods apply the value to the coordinator and write
 * it back into the catalog entry, notifying the environment that the entry changed. Status
 * combines the coordinator's numeric status with the startRequested and stopRequested flags that
 * start() and stop() set. After stop(), start() destroys and rebuilds the coordinator before
 * running again, and destroy() removes the gauges, the coordinator and the registration.
 */
package com.obvelor.lisa.coordinator;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.model.mar.ModelArchiveAuditInfo;
import com.obvelor.lisa.net.CoordinatorClient;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.net.MetricControllerClient;
import com.obvelor.lisa.net.TestCoordinatorClient;
import com.obvelor.lisa.net.VSEClient;
import com.obvelor.lisa.net.VirtualServiceCoordClient;
import com.obvelor.lisa.simulator.Simulator;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.IVSNode;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.ExecutionMode;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.VirtualServiceStatus;
import com.obvelor.lisa.vse.stateful.BaseLiveInvocationStep;
import com.obvelor.lisa.vse.stateful.ConversationalStep;
import com.obvelor.lisa.vse.stateful.VSRouterStep;
import com.obvelor.lisa.vse.stateful.VSTrackingStep;
import com.obvelor.lisa.vse.stateful.tracking.TrackingStorage;
import com.obvelor.util.DateUtils;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.tagging.TaggingUtils;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registered as an ErrorExceedListener on each coordinator it creates, so the coordinator can call
 * onErrorExceed when its error limit is passed.
 */
public class VirtualServiceImpl extends LisaServerObjectImpl
  implements VirtualService, ErrorExceedListener, LisaServerObject {
  @NonNls
  public static final String copyrightNotice = "Copyright 2014 Sample Vendor.  All rights reserved";

  private final static Log log = LogFactory.getLog(VirtualServiceImpl.class.getName());

  /**
   * Hosting environment; supplies the names used for clients, permission labels and service names,
   * and receives catalogEntryChanged notifications.
   */
  private final VirtualServiceEnvironment environment;
  /**
   * Persistent record for this service: holds the capacity, think scale, execution mode and group
   * tag overrides, the auto restart flag, the model archive and the tracking storage.
   */
  private final VSCatalogEntry entry;

  /**
   * Always "VS_" followed by baseName, e.g. "orders" gives "VS_orders"; getServiceInfo relies on
   * this three-character prefix when it strips it.
   */
  private final String name;
  private final String baseName;
  /**
   * Computed once in the constructor; getResourceName falls back to it only when the coordinator
   * has no test case.
   */
  private final String resourceName;
  /**
   * Names of the gauges added by registerMetrics, kept so destroy can remove exactly those from
   * the shared registry.
   */
  private final Set<String> metricsToDeregister = new HashSet<>();

  /**
   * Class name of the first IVSNode met while scanning the model's nodes; stays null if the model
   * has none.
   */
  private String driverClassName;
  /**
   * Replaced when start() rebuilds after a stop; the gauges and all getters read this field on
   * each call, so they follow the new coordinator.
   */
  private VirtualServiceCoordinator coordinator;
  /**
   * Set by start(); cleared by stop() or by getStatus once the coordinator reports status 2 or 3.
   */
  private boolean startRequested;
  /**
   * Set by stop(); cleared by start() or by getStatus once the coordinator reports status 3.
   */
  private boolean stopRequested;
  /**
   * True between stop() and the next start(), telling start() it must rebuild the coordinator.
   */
  private boolean stopped;
  /**
   * Any non-empty value makes getStatus report STATUS_NOT_RUNNABLE no matter what the coordinator
   * says.
   */
  private String notRunnableReason;

  public VirtualServiceImpl(String baseName, VirtualServiceEnvironment environment, VSCatalogEntry entry) throws LisaException, RemoteException {
    this.environment = environment;
    this.entry = entry;

    name = "VS_" + baseName + "";
    this.baseName = baseName;
    driverClassName = null;
    notRunnableReason = null;

    // Must come before everything below, since the resource name, the runnability check and the
    // driver class all read the coordinator's test case; it also applies the mode and capacity
    // overrides.
    createVSCoordinator();

    // The raw resource name is expanded against the test's launch state; a null raw name stays
    // null.
    resourceName = coordinator.getTestCase().getVSResourceName() == null ? null
                                                                         : TestExec.parseInState(coordinator.getTestCase().getVSResourceName(), coordinator.getTestCase().getLaunchState());

    // A deploy refusal is recorded first, so node messages are appended after it.
    if (!coordinator.getTestCase().canDeployToVSE()) {
      notRunnableReason = ModuleVSE.resources.get("autogen.coordinator.VirtualServiceImpl.str.1");
    }

    // Node order comes from the test case's node map, so "first driver step" depends on that map's
    // iteration order.
    for (TestNode node : coordinator.getTestCase().getNodes().values()) {
      if (node instanceof IVSNode) {
        IVSNode step = (IVSNode) node;
        String message = step.getNotRunnableReason();
        if (driverClassName == null) {
          // remember the class of the first driver step
          driverClassName = step.getClass().getName();
        }

        // Messages are joined with newlines: a deploy refusal plus two steps reporting "A" and "B"
        // gives the deploy message, then "A", then "B" on separate lines; empty messages are
        // skipped.
        if (!StrUtil.isEmpty(message)) {
          if (notRunnableReason == null) {
            notRunnableReason = message;
          }
          else {
            notRunnableReason = notRunnableReason + "\n" + message + "";
          }
        }
      }
    }

    // Any reason marks the catalog entry DEAD; the service object is still registered below so it
    // can report that state.
    if (notRunnableReason != null) {
      entry.setState(VSCatalogEntry.State.DEAD);
    }

    // Think scale is applied after the coordinator exists because it writes into the coordinator's
    // RunInfo.
    applyThinkScaleOverride();

    //Our VirtualService is now ready to be exposed to the coordinator
    register();

    registerMetrics();
  }

  /**
   * Each gauge is an anonymous class reading the coordinator field at sample time, so values
   * reflect whichever coordinator is current; Dropwizard's register throws
   * IllegalArgumentException if a gauge of that name already exists.
   */
  protected void registerMetrics() throws RemoteException {
    final MetricRegistry mr = Environment.getMetricsRegistry();

    // MetricRegistry.name joins the class name and parts with dots, e.g.
    // "com.obvelor.lisa.coordinator.VirtualServiceImpl.VS_orders.currentTransactionsPerSecond".
    String name = MetricRegistry.name(VirtualServiceImpl.class, getName(), "currentTransactionsPerSecond");
    metricsToDeregister.add(name);
    mr.register(name, new Gauge<Long>() {
      @Override
      public Long getValue() {
        return coordinator.getCurrentTransactionsPerSecond();
      }
    });

    name = MetricRegistry.name(VirtualServiceImpl.class, getName(), "peakTransactionsPerSecond");
    metricsToDeregister.add(name);
    mr.register(name, new Gauge<Long>() {
      @Override
      public Long getValue() {
        return coordinator.getPeakTransactionsPerSecond();
      }
    });

    name = MetricRegistry.name(VirtualServiceImpl.class, getName(), "errorCount");
    metricsToDeregister.add(name);
    mr.register(name, new Gauge<Integer>() {
      @Override
      public Integer getValue() {
        return coordinator.getRequestErrorCount();
      }
    });
  }

  /**
   * Integer.MIN_VALUE serves as the "no override" result: "" or null gives MIN_VALUE, "50" gives
   * 50, and "abc" logs the parse error and gives MIN_VALUE so construction carries on.
   */
  private int getOverride(String override, String vsServiceName, String overrideName) {
    if (StrUtil.isEmpty(override)) {
      return Integer.MIN_VALUE;
    }

    try {
      return Integer.parseInt(override);
    }
    catch (NumberFormatException e) {
      log.error("Error converting the override value of '" + override +
                " for " + overrideName + " for the service named='" + name + "'. Skipping the override value for now.", e);

      return Integer.MIN_VALUE;
    }
  }

  /**
   * Goes through setTheThinkTimeScaleFactor, so the parsed value is also written back into the
   * entry and the environment is notified even at construction.
   */
  private void applyThinkScaleOverride() throws RemoteException {
    int thinkScaleOverride = getOverride(entry.getThinkScaleOverride(), name, "thinkScale");

    if (thinkScaleOverride != Integer.MIN_VALUE) {
      setTheThinkTimeScaleFactor(thinkScaleOverride);
    }
  }

  /**
   * Builds a fresh coordinator and reapplies the stored overrides; called from the constructor and
   * again from start() after a stop.
   */
  private void createVSCoordinator() throws RemoteException, LisaException {
    coordinator = new VirtualServiceCoordinator(environment.getName(), baseName, getName(), entry);
    coordinator.addErrorExceedListener(this);
    // The local simulator is stopped straight after being added so nothing is served before
    // start() runs.
    coordinator.addSimulator("local", 0, 0);

    // Keep the local simulator stopped until the service is started
    coordinator.getSimulators().get("local").stopTest(true);

    // Tell the virtual service test which virtual service it is running on
    coordinator.getTestCase().getLaunchState().put("LISA_VIRTUAL_SERVICE", this);

    String mode = entry.getExecutionModeOverride();
    // ExecutionMode.valueOf throws IllegalArgumentException for a stored name that matches no
    // constant; setTheExecutionMode then validates it against the model's supported modes.
    if (mode != null) {
      setTheExecutionMode(ExecutionMode.valueOf(mode));
    }

    int capacityOverride = getOverride(entry.getCapacityOverride(), name, "capacity");

    // Applied through setTheConcurrentCapacity, which reads getStatus; a capacity is pushed to a
    // live run only when that status is 1 or 2.
    if (capacityOverride != Integer.MIN_VALUE) {
      setTheConcurrentCapacity(capacityOverride);
    }
  }

  /**
   * A new client object is built on every call from the environment's name.
   */
  public VSEClient getVirtualEnvironment() throws RemoteException {
    return new VSEClient(new ServiceName(environment.getName()));
  }

  public VirtualServiceEnvironment getLocalVSE() {
    return environment;
  }

  @Override
  public String getName() throws RemoteException {
    return name;
  }

  public File getModelArchiveFile() {
    return entry.getArchiveFile();
  }


  public String getModelName() throws RemoteException {
    return coordinator.getTestCase().getName();
  }

  public String getConfigurationName() throws RemoteException {
    String projectRoot = coordinator.getTestCase().getProjectRoot();
    String cfgName = coordinator.getTestCase().getRealTimeConfig().getName();
    // Turns an absolute config name into one relative to the project: root "/p" and name
    // "/p/configs/x.config" with "/" as separator gives "configs/x.config".
    if (cfgName.startsWith(projectRoot)) {
      cfgName = cfgName.substring(projectRoot.length() + File.separator.length());
    }
    return cfgName;
  }

  public RunInfo getRunInfo() throws RemoteException {
    return coordinator.getRunInfo();
  }

  @Override
  public VirtualServiceStatus getServiceInfo() throws RemoteException {
    // strip the "VS_" prefix
    return new VirtualServiceStatus(name.substring(3), getClient());
  }

  @Override
  public int getConcurrentCapacity() throws RemoteException {
    return coordinator.getConcurrentCapacity();
  }

  @Override
  public int setConcurrentCapacity(int concurrentCapacity)
  throws RemoteException, TestDefException, IllegalArgumentException {
    // The permission target is the base name plus a label built from the environment's full URL
    // and lab name; a refusal throws the unchecked SecurityException before any state changes.
    if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.UPDATE_VS_CAPACITY,
                                                           baseName, ModuleCore.resources
                                                             .get("autogen.gui.ProjectTreePanel.str.31", new String[]{environment.getServiceName()
                                                                                                                               .getFullURL() + "@" + environment.getLabName()}))) {
      throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.UPDATE_VS_CAPACITY));
    }
    return setTheConcurrentCapacity(concurrentCapacity);
  }

  private int setTheConcurrentCapacity(int concurrentCapacity)
  throws RemoteException, TestDefException, IllegalArgumentException {
    // Without the load feature only capacities of 1 or less pass; 0 or negative values are not
    // rejected here.
    if (!FeatureMatrix.canVseDoLoad() && concurrentCapacity > 1) {
      throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.coordinator.VirtualServiceImpl.str.5"));
    }

    // getStatus may also clear the start and stop flags as a side effect.
    int status = getStatus();
    // apply immediately when starting (1) or running (2)
    concurrentCapacity = coordinator.setConcurrentCapacity(concurrentCapacity, status == 1 || status == 2);
    // The value persisted is the one the coordinator returned, which may differ from the value
    // requested.
    entry.setCapacityOverride(Integer.toString(concurrentCapacity));
    catalogEntryChanged();
    return concurrentCapacity;
  }

  /**
   * Only the VirtualServiceEnvironmentImpl environment is notified; with any other environment the
   * entry change goes unreported.
   */
  private void catalogEntryChanged() {
    if (environment instanceof VirtualServiceEnvironmentImpl) {
      ((VirtualServiceEnvironmentImpl) environment).catalogEntryChanged();
    }
  }

  /**
   * Reads the value held in the coordinator's RunInfo, which setRunningThinkScale updates.
   */
  public int getThinkTimeScaleFactor() throws RemoteException {
    return coordinator.getRunInfo().getThinking();
  }

  @Override
  public void setThinkTimeScaleFactor(int percent) throws RemoteException {
    if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.UPDATE_VS_THINK_SCALE,
                                                           baseName, ModuleCore.resources
                                                             .get("autogen.gui.ProjectTreePanel.str.31", new String[]{environment.getServiceName()
                                                                                                                               .getFullURL() + "@" + environment.getLabName()}))) {
      throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.UPDATE_VS_THINK_SCALE));
    }

    setTheThinkTimeScaleFactor(percent);
  }

  /**
   * The running value is set first; because setRunningThinkScale swallows RemoteException, the
   * entry is still updated even if applying to the run failed.
   */
  private void setTheThinkTimeScaleFactor(int percent) throws RemoteException {
    setRunningThinkScale(percent);
    entry.setThinkScaleOverride(Integer.toString(percent));
    catalogEntryChanged();
  }

  /**
   * Unlike setThinkTimeScaleFactor this has no permission check and does not persist the value;
   * both the RunInfo and the coordinator get the new percentage.
   */
  public void setRunningThinkScale(int percent) {
    try {
      RunInfo runInfo = coordinator.getRunInfo();
      runInfo.setThinking(percent);
      coordinator.setThinking(percent);
      if (log.isTraceEnabled()) {
        log.trace("Running think scale set to " + percent);
      }
    }
    catch (RemoteException re) {
      log.error("Internal error updating think scale for VS: " + name, re);
    }
  }

  public boolean isAutoRestartEnabled() throws RemoteException {
    return entry.isAutoRestart();
  }

  public boolean isLearnedSomething() throws RemoteException {
    return entry.isWeLearnedSomething();
  }

  @Override
  public void setAutoRestartEnabled(boolean autoRestart) throws RemoteException {
    if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.UPDATE_VS_AUTO_RESTART,
                                                           baseName, ModuleCore.resources
                                                             .get("autogen.gui.ProjectTreePanel.str.31", new String[]{environment.getServiceName()
                                                                                                                               .getFullURL() + "@" + environment.getLabName()}))) {
      throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.UPDATE_VS_AUTO_RESTART));
    }

    // Only the catalog entry changes; nothing is applied to the coordinator here.
    entry.setAutoRestartEnabled(autoRestart);
    catalogEntryChanged();
  }

  public String getGroupTag() throws RemoteException {
    return entry.getGroupTagOverride();
  }

  @Override
  public void setGroupTag(String tagName) throws IllegalArgumentException, RemoteException {
    if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.UPDATE_VS_GROUP_TAG,
                                                           baseName, ModuleCore.resources
                                                             .get("autogen.gui.ProjectTreePanel.str.31", new String[]{environment.getServiceName()
                                                                                                                               .getFullURL() + "@" + environment.getLabName()}))) {
      throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.UPDATE_VS_GROUP_TAG));
    }
    // Null clears the override without validation; any other tag must pass TaggingUtils.isValid.
    if (tagName != null && !TaggingUtils.isValid(tagName)) {
      throw new IllegalArgumentException(ModuleVSE.resources.get("VirtualServiceImpl.grouptag.invalid"));
    }
    // Tags are stored lower-cased, e.g. "Payments" becomes "payments".
    entry.setGroupTagOverride(tagName == null ? null : StringUtils.lowerCase(tagName));
    catalogEntryChanged();
  }

  public CoordinatorClient getCoordinator() throws RemoteException {
    // Each call builds a new client from the environment name and the coordinator's unique id and
    // locator.
    return new TestCoordinatorClient(new ServiceName(environment.getName()), coordinator.getUniqueId(), coordinator.getLocator(), true);
  }

  public VirtualServiceCoordinator getRawCoordinator() {
    return coordinator;
  }

  public MetricControllerClient getMetricController() throws RemoteException {
    return coordinator.getMetricController();
  }

  @Override
  public int getStatus() throws RemoteException {
    // An empty reason counts as runnable, the same as null.
    if (StrUtil.isEmpty(notRunnableReason)) {
      switch (coordinator.getStatus()) {
        // Trace of a cycle: start() sets startRequested, so status 1 reads STARTING; status 2
        // clears it and reads RUNNING; stop() sets stopRequested, so status 2 reads STOPPING;
        // status 3 clears both and reads ENDED.
        case 1:
          //If restart initiated but not happened yet, report starting
          return startRequested ? STATUS_STARTING : STATUS_LOADED;
        case 2:
          //If start was initiated then start has ended so it's running
          startRequested = false;
          //If stop initiated but not finished yet then set stopping state
          return stopRequested ? STATUS_STOPPING : STATUS_RUNNING;
        case 3:
          //Stop actioned
          startRequested = false;
          stopRequested = false;
          return STATUS_ENDED;
        // Any other coordinator status, including before the first start, is reported as loaded.
        default:
          return STATUS_LOADED;
      }
    }
    else {
      return STATUS_NOT_RUNNABLE;
    }
  }

  public String getNotRunnableReason() throws RemoteException {
    return notRunnableReason;
  }

  public long getStartTime() throws RemoteException {
    return coordinator.getStartTime();
  }

  /**
   * Start time plus elapsed run time, e.g. start 1000 and actual 500 gives 1500; 0 when never
   * started or when actual time is negative.
   */
  public long getStopTime() throws RemoteException {
    long start = getStartTime();
    long actual = coordinator.getActualTestTime();
    if (start != 0 && actual >= 0) {
      return start + actual;
    }
    return 0;
  }

  /**
   * A negative actual time makes uptime wall-clock time since start; 0 if never started; otherwise
   * the coordinator's actual run time is returned.
   */
  public long getUpTime() throws RemoteException {
    long start = getStartTime();
    long upTime = coordinator.getActualTestTime();
    return upTime < 0 ? (start == 0 ? 0 : System.currentTimeMillis() - start) : upTime;
  }

  public String getUpTimeAsString() throws RemoteException {
    long upTime = getUpTime();
    return DateUtils.upTimeString(upTime);
  }

  public long getTransactionCount() throws RemoteException {
    return coordinator.getTransactionCount();
  }

  public long getPeakTransactionsPerSecond() throws RemoteException {
    return coordinator.getPeakTransactionsPerSecond();
  }

  public long getCurrentTransactionsPerSecond() throws RemoteException {
    return coordinator.getCurrentTransactionsPerSecond();
  }

  public void resetTransactionCounts() throws RemoteException {
    // Same permission pattern as the setters; only the coordinator's counters are reset, nothing
    // is persisted.
    if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.RESET_VS_TRANSACTION_COUNTS,
                                                           baseName, ModuleCore.resources
                                                             .get("autogen.gui.ProjectTreePanel.str.31", new String[]{environment.getServiceName()
                                                                                                                               .getFullURL() + "@" + environment.getLabName()}))) {
      throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.RESET_VS_TRANSACTION_COUNTS));
    }
    coordinator.resetTransactionCounts();
  }

  public String getResourceName() throws RemoteException {
    TestCase testCase = coordinator.getTestCase();

    try {
      // Reads the live raw resource name from the test case, unexpanded, unlike the constructor's
      // value; LisaException is rethrown as RemoteException for remote callers.
      return testCase == null ? resourceName : testCase.getVSResourceName();
    }
    catch (LisaException le) {
      throw new RemoteException(le.getMessage(), le);
    }
  }

  public String getDriverClassName() throws RemoteException {
    return driverClassName;
  }

  public ExecutionMode[] getSupportedExecutionModes() throws RemoteException {
    // Modes published by the first router step take precedence; the list is derived from the steps
    // only when none are published.
    ExecutionMode[] result = getPublishedSupportedExecutionModes();
    if (result == null) {
      final List<ExecutionMode> supported = deriveSupportedExecutionModes();
      result = supported.toArray(new ExecutionMode[supported.size()]);
    }
    return result;
  }

  private List<ExecutionMode> deriveSupportedExecutionModes() throws RemoteException {
    // Loop through the steps in the model to see which features they have

    TestCase testCase = coordinator.getTestCase();
    List<ExecutionMode> modes = new ArrayList<>();
    boolean hasRouterStep = false;
    boolean hasLiveCallStep = false;
    boolean hasTrackingStep = false;
    boolean hasStandIn = false;
    boolean hasFailover = false;
    // Each later step of the same kind overwrites its flag, so the last router, conversational or
    // live invocation step met decides; the else-if chain sends a node only to its first matching
    // branch.
    for (TestNode step : testCase.getNodes().values()) {
      if (step instanceof VSRouterStep) {
        hasRouterStep = true;

        VSRouterStep spt = (VSRouterStep) step;

        // only count a live step for pass-through if it's actually configured
        hasLiveCallStep = !StrUtil.isEmpty(spt.getLiveInvocationStep());
      }
      else if (step instanceof ConversationalStep) {
        hasStandIn = !StrUtil.isEmpty(((ConversationalStep) step).getLiveInvocationStep());
      }
      else if (step instanceof BaseLiveInvocationStep) {
        hasFailover = !StrUtil.isEmpty(((BaseLiveInvocationStep) step).getLookupStep());
      }
      else if (step instanceof VSTrackingStep) {
        hasTrackingStep = true;
      }
    }

    // Efficient mode is always supported

    modes.add(ExecutionMode.EFFICIENT);

    if (hasRouterStep) {
      // All other modes need a router step

      if (hasTrackingStep) {
        // Tracking mode needs a tracking step
        modes.add(ExecutionMode.TRACK);
      }
      // Example: a router step with a live step, a tracking step and no conversational or failover
      // steps yields EFFICIENT, TRACK, LIVE, VALIDATION, LEARNING, DYNAMIC.
      if (hasLiveCallStep) {
          if (hasStandIn) {
            modes.add(ExecutionMode.STAND_IN);
          }
          modes.add(ExecutionMode.LIVE);

          if (hasFailover) {
            modes.add(ExecutionMode.FAILOVER);
          }
      }

      if (hasTrackingStep && hasLiveCallStep) {
        // Validation and learning need both tracking and a live call
        modes.add(ExecutionMode.VALIDATION);
        modes.add(ExecutionMode.LEARNING);
      }

      // Dynamic is added for every model with a router step, whatever else it has.
      modes.add(ExecutionMode.DYNAMIC);
    }

    return modes;
  }

  private ExecutionMode[] getPublishedSupportedExecutionModes()
  throws RemoteException {
    TestCase testCase = coordinator.getTestCase();
    // Returns from the first router step in node-map order, even if its published modes are null.
    for (TestNode step : testCase.getNodes().values()) {
      if (step instanceof VSRouterStep) {
        VSRouterStep spt = (VSRouterStep) step;
        return spt.getSupportedModes();
      }
    }

    // No router step
    return null;
  }

  public ExecutionMode getExecutionMode() throws IllegalArgumentException, TestDefException, RemoteException {
    TestCase testCase = coordinator.getTestCase();
    Configuration configuration = testCase.getRealTimeConfig();
    ParameterList parameters = configuration.getProps(testCase.getLaunchState());
    // The mode lives as a property of the real-time configuration evaluated against the launch
    // state, not on the coordinator.
    String value = parameters.get("lisa.vse.execution.mode");
    ExecutionMode executionMode = ExecutionMode.parseExecutionMode(value);
    // A missing or unparseable value falls back to EFFICIENT and is logged at info level rather
    // than failing.
    if (executionMode == null) {
      log.info("Execution Mode '" + value + "' cannot be found. Using " + ExecutionMode.EFFICIENT.name() + " instead. Name: '" + baseName + "'");
      executionMode = ExecutionMode.EFFICIENT;
    }
    return executionMode;
  }

  @Override
  public void setExecutionMode(ExecutionMode executionMode) throws TestDefException, RemoteException {
    if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.SET_VS_EXECUTION_MODE,
                                                           baseName, ModuleCore.resources
                                                             .get("autogen.gui.ProjectTreePanel.str.31", new String[]{environment.getServiceName()
                                                                                                                               .getFullURL() + "@" + environment.getLabName()}))) {
      throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.SET_VS_EXECUTION_MODE));
    }
    setTheExecutionMode(executionMode);
  }

  private void setTheExecutionMode(ExecutionMode executionMode)
  throws TestDefException, RemoteException {
    // Null means EFFICIENT; a mode outside getSupportedExecutionModes throws
    // IllegalArgumentException before anything is written.
    if (executionMode == null) {
      executionMode = ExecutionMode.EFFICIENT;
    }
    ExecutionMode[] supported = getSupportedExecutionModes();
    boolean found = false;
    for (ExecutionMode mode : supported) {
      if (mode == executionMode) {
        found = true;
        break;
      }
    }
    if (!found) {
      throw new IllegalArgumentException(ModuleVSE.resources.get("VirtualServiceImpl.unsupported.execution.mode", executionMode));
    }
    TestCase testCase = coordinator.getTestCase();
    Configuration configuration = testCase.getRealTimeConfig();
    ParameterList parameters = configuration.getProps(testCase.getLaunchState());
    Parameter parameter = parameters.getParameter("lisa.vse.execution.mode");
    // An existing parameter is updated in place; otherwise a new one is added to the list.
    if (parameter == null) {
      parameters.put("lisa.vse.execution.mode", executionMode.name());
    }
    else {
      parameter.setValue(executionMode.name());
    }
    // Remember the value until next time
    entry.setExecutionModeOverride(executionMode.name());
    catalogEntryChanged();
  }

  public ModelArchiveAuditInfo getAuditInfo() throws RemoteException {
    return entry.getModelArchive().getAuditInfo();
  }

  public ParameterList getExtraInfo() throws RemoteException {
    return coordinator.getTestCase().getExtraInfo();
  }

  public List<TestEvent> getMatchingEvents() throws RemoteException {
    return coordinator.getVSEMatchEvents();
  }

  public LinkedList<LinkedList<TestEvent>> getRequestEventSets() throws RemoteException {
    return coordinator.getRequestEventSets();
  }

  public int getErrorCount() throws RemoteException {
    return coordinator.getRequestErrorCount();
  }

  public LinkedList<LinkedList<TestEvent>> getErrorEventSets() throws RemoteException {
    return coordinator.getErrorEventSets();
  }

  public boolean monitorAlert() throws Exception {
    // Returns true unconditionally; no check is made.
    return true;
  }

  //Package-level lifecycle methods, not part of the remote interface

  void start() throws Exception {
    //Set flags to notify external calls
    startRequested = true;
    // Cleared so a stop still pending from the previous run does not make a running service read
    // STOPPING.
    stopRequested = false;

    //If service was stopped, we need to rebuild the coordinator
    if (stopped) {
      // The old coordinator ended its test in stop(), so a new one is built and the entry's mode,
      // capacity and think scale overrides are reapplied to it.
      coordinator.destroy();
      createVSCoordinator();
      applyThinkScaleOverride();
      // Cleared only after the rebuild, so a start that throws before here leaves the service
      // marked for rebuilding next time; after this the project tree is checked, simulators reset
      // and the test started, in that order.
      stopped = false;
    }

    //Ensure the project model is good
    coordinator.ensureProjectTree();

    //Reset the simulators
    prepareToRunAgain();

    //Finally start the test
    coordinator.startTest();
  }

  public void prepareToRunAgain() throws RemoteException, LisaException {
    // Every simulator is reset with the coordinator's current capacity; start() calls this after
    // ensureProjectTree and before startTest.
    for (Object object : coordinator.getSimulators().values()) {
      ((Simulator) object).prepareToRunAgain(coordinator.getConcurrentCapacity());
    }
  }

  /**
   * Return the storage to record tracking information.
   * @return The tracking storage of the catalog entry
   */
  public TrackingStorage getTrackingStorage() {
    return entry.getTrackingStorage();
  }

  void stop() throws Exception {
    //Set flags to notify external calls
    stopRequested = true;
    // Flags are set before ending the test so getStatus reports STOPPING while the coordinator
    // still says running.
    startRequested = false;
    coordinator.endTest(true);
    // Tracking storage belongs to the catalog entry and is closed on each stop.
    getTrackingStorage().close();
    // Tells the next start() to rebuild the coordinator instead of reusing this ended one.
    stopped = true;
  }

  public void destroy() throws Exception {
    // Removes only the gauges this instance registered from the shared registry before tearing
    // down the coordinator and the registration.
    for(String name: metricsToDeregister) {
      Environment.getMetricsRegistry().remove(name);
    }
    coordinator.destroy();
    deregister(true);
  }

  @Override
  public void onErrorExceed() throws Exception {
    //Pass through to the environment
    if (environment instanceof VirtualServiceEnvironmentImpl) {
      try {
        //Stop the service quietly
        ((VirtualServiceEnvironmentImpl) environment).stopServiceQuietly(baseName);
      }
      catch (IllegalStateException ise) {
        //Log any errors
        log.error("Attempt to stop virtual service due to too many errors failed because the service is in the wrong state: " + this);
      }
    }
  }

  public String getStatusDescription() throws RemoteException {
    // getStatus can clear the start and stop flags; STATUS_NOT_RUNNABLE and any unknown status
    // fall to the default text.
    switch (getStatus()) {
      case STATUS_LOADED:
        return ModuleVSE.resources.get("autogen.coordinator.VirtualServiceImpl.str.7");
      case STATUS_STARTING:
        return ModuleVSE.resources.get("autogen.coordinator.VirtualServiceImpl.str.8");
      case STATUS_RUNNING:
        return ModuleVSE.resources.get("autogen.coordinator.VirtualServiceImpl.str.9");
      case STATUS_STOPPING:
        return ModuleVSE.resources.get("autogen.coordinator.VirtualServiceImpl.str.10");
      case STATUS_ENDED:
        return ModuleVSE.resources.get("autogen.coordinator.VirtualServiceImpl.str.11");
      default:
        return ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.OEMDriverInfo.str.5");
    }
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // Parts are appended in order, so a RemoteException partway leaves the text built so far and
    // returns it.
    try {
      builder.append(baseName).append(ModuleVSE.resources.get("autogen.coordinator.VirtualServiceImpl.str.6"));
      builder.append(getStatusDescription());
      builder.append(ModuleVSE.resources.get("autogen.coordinator.VirtualServiceImpl.str.13")).append(getConcurrentCapacity());
      builder.append(ModuleVSE.resources.get("autogen.coordinator.VirtualServiceImpl.str.14", getCurrentTransactionsPerSecond()));
      builder.append(ModuleVSE.resources.get("autogen.coordinator.VirtualServiceImpl.str.15", getPeakTransactionsPerSecond()));
      builder.append(ModuleVSE.resources.get("autogen.coordinator.VirtualServiceImpl.str.16", getErrorCount()));
    }
    catch (RemoteException e) {
      //Ignored so this can be called anywhere for logging
    }
    return builder.toString();
  }

  public ServiceName getServiceName() throws RemoteException {
    // Built as a child of the environment's service name using the prefixed name.
    return environment.getServiceName().makeServiceNameFromParent(name);
  }

  @Override
  public VirtualServiceCoordClient getClient() throws RemoteException {
    // A new client is built on each call from the environment's service name and the prefixed
    // name.
    return new VirtualServiceCoordClient(environment.getServiceName(), name);
  }

  public String getPublicName() {
    // Returns the name without the "VS_" prefix.
    return baseName;
  }
}
