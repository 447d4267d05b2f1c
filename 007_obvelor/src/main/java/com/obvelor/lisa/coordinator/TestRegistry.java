package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.acl.AuditLog;
import com.obvelor.lisa.acl.AuthenticationException;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;
import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.acl.standards.shared.IResourceGroup;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.dradis.client.ComponentBeanEx;
import com.obvelor.lisa.dradis.client.ComponentEventsBean;
import com.obvelor.lisa.dradis.client.ComponentMetricsBean;
import com.obvelor.lisa.dradis.client.RegistryBean;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.net.CoordinatorServerClient;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.net.RegistryClient;
import com.obvelor.lisa.net.RemoteInitServerClient;
import com.obvelor.lisa.net.SimulatorServerClient;
import com.obvelor.lisa.net.VSEClient;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.remote.VSERemoteMessageClient;
import com.obvelor.lisa.vse.remote.VSERemoteMessageServer;
import com.obvelor.lisa.vse.remote.model.VSERemotePayload;
import com.obvelor.util.StringGeneratorPattern;
import com.obvelor.util.license.ILicense;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Remote registry contract; every method declares RemoteException because callers may reach the
 * registry over RMI, so any call can fail on the network even when the registry itself is fine.
 */
public interface TestRegistry
  extends
    ServiceManagerSupport, LisaServerObject, PersistentMap
{
  @NonNls
  static String copyrightNotice = "Copyright 2013 Example Software Corp.  All rights reserved";
  /**
   * Read once when the interface is initialised, so setting lisa.registryName after that has no
   * effect on this value; without the property the name is "Registry".
   */
  public static final String DEF_REGISTRY_TARGET = System.getProperty(
    "lisa.registryName", "Registry");

  /** Stage of a user's access reported to the enterprise dashboard. */
  enum When { CREATE, UPDATE, DESTROY }

  String getName()
    throws RemoteException;

  /** The registry's key for the enterprise dashboard: <code>name@host:port</code>. */
  String getKeyName()
    throws RemoteException;

  /** Sends a component (a ComponentBeanEx or RegistryBean) to the enterprise dashboard. */
  void sendComponentToDradis(Object component)
    throws RemoteException;

  RegistryClient getClient()
    throws RemoteException;

  ILicense getLicense()
    throws RemoteException;

  /**
   * Leases capacity from the registry's license; roomForThreads is the thread count the caller
   * wants covered, and the requestor, host and user are passed for accounting. Declared to throw
   * Exception, so callers must handle any failure, not only remote ones.
   */
  ILicense checkoutLicense(int roomForThreads, String requestor,
    String requestorHost, String username)
    throws Exception;

  /**
   * Returns a lease taken by checkoutLicense; leaseID and lic should be the values from that
   * checkout.
   */
  void checkinLicense(int leaseID, ILicense lic, String reason, String requestorHost,
    String username)
    throws Exception;

  /**
   * Renews a lease using the license last handed out, passing the same requestor details as at
   * checkout.
   */
  ILicense refreshLicense(int roomForThreads, ILicense lastLicense,
    String requestor, String requestorHost, String username)
    throws Exception;

  /**
   * Asks whether the license a caller holds still covers roomForThreads threads for that
   * requestor.
   */
  boolean isLicenseStillValid(int roomForThreads, ILicense informantLic,
    String requestor, String requestorHost, String username)
    throws Exception;

  //
  // types may be Lisa.SIMMGR or Lisa.COORDINATOR
  //
  // returns a map of names to Remote things
  Map<String, CoordinatorServer> getCoordinatorServers( String role )
    throws RemoteException;

  /**
   * Returns every lab known to the registry, including those that are not runnable.
   */
  List<Lab> getLabs()
    throws RemoteException;

  /**
   * Get List of Lab Names Note that the name returned may not be unique,
   * registry guarantees uniqueness using name:resource tuple.
   *
   * @return a List<String> of current Lab names
   * @throws RemoteException
   */
  List<String> getLabNames()
    throws RemoteException;

  /**
   * Labs that can be started through startRunnableLab.
   */
  Collection<Lab> getRunnableLabList()
    throws RemoteException;

  /**
   * Start a RunnableLab, as most labs can be run multiple times simultaneously.
   * Runnable labs will use a jitPoolingService to grab threads to run. This
   * service should be used in most cases to instantiate and start a lab for
   * running, if multiple instances of the same lab will be run.
   *
   * @param key lab to run
   * @return the lab to use.
   * @throws RemoteException general Remote exception.
   */
  Lab startRunnableLab(LabKey key)
    throws RemoteException;

  /**
   * Remove the Specified RunnableLab instance from the list of currently
   * running labs.
   *
   * @param key The lab that is ready to disposed
   * @throws RemoteException general Remote exception.
   */
  void killRunnableLab(LabKey key)
    throws RemoteException;
  
  /**
   * Get Lab by name This should NEVER EVER be used for a Lab that will be
   * EXECUTED!!! Use startRunnableLab() instead. It is here for the purposes of
   * editing and creating Labs.
   *
   * @param key
   * @return - the returned Lab should merely be used for editing, not for
   * executing! If you need an executable lab, see startRunnableLab.
   * @throws RemoteException
   */
  Lab getLab(LabKey key)
    throws RemoteException;
    
  /**
   * Returns <code>true</code> if this environment supports cloud deployment.
   *
   * @return the value of <code>true</code> if this environment supports cloud
   * deployment.
   * @throws RemoteException
   */
  boolean isCloudEnabled()
    throws RemoteException;

  /**
   * This should only be called by the Labs web service before the lab is
   * executed. It can also be called from the LabSelector. However, most EDIT
   * TIME operations should use the ModelArchive class.
   *
   * @param lab The Lab to save
   * @throws RemoteException
   */
  void putLab(Lab lab)
    throws RemoteException;

  /**
   * Lookup by a single string instead of a LabKey; lab names alone are not unique, so this form
   * can be ambiguous where getLab(LabKey) is not.
   */
  Lab getLab(String restringable)
    throws RemoteException;

  /**
   * Removes by name; like getLab(String) it cannot tell apart labs that share a name, which
   * removeLab(LabKey) can.
   */
  void removeLab(String labName)
    throws RemoteException;

  void removeLab(LabKey labKey)
    throws RemoteException;

  /**
   * Registers a run made in this process under the given name and returns the bridge used to reach
   * it; pair with unregisterLocalRun using the same name.
   */
  CoordinatorBridge registerLocalRun(String name)
    throws RemoteException;

  void unregisterLocalRun(String name)
    throws RemoteException;

  Coordinator findCoordinator(String name)
    throws RemoteException;

  /**
   * Names of coordinator servers that may run the given stage.
   */
  List<String> getCoordinatorServersAvailableToStage(String stage)
    throws RemoteException;

  //
  // find the least loaded coord server for this component capable
  // of running on this environment
  //
  CoordinatorServer getCoordinatorServer( String name )
    throws Exception;

  /**
   * Chooses a coordinator server for a model archive in the given environment; declared to throw
   * Exception, so a failure to find one can arrive as any exception type.
   */
  CoordinatorServer getCoordinatorServer(String env,
    ModelArchiveInfo archive)
    throws Exception;

  /**
   * Adds a coordinator server under a name; TestRunException lets the registry refuse it.
   */
  void putCoordinatorServer(String name, CoordinatorServerClient czc)
    throws RemoteException, TestRunException;

  /**
   * Pairs with putCoordinatorServer. The overload that takes metrics also passes the server's last
   * metrics along with the removal.
   */
  void removeCoordinatorServer(String name, ServiceName sn)
    throws RemoteException;

  /**
   * Same as the two-argument form, with the component's final metrics attached.
   */
  void removeCoordinatorServer(String name, ServiceName sn, ComponentMetricsBean metrics)
    throws RemoteException;

  //
  // requestor (CoordinatorServerObj, being disconnected), will
  // set its testCapacity to 0, but if there is a queue of pending
  // runs capable of running on this simmgr, but not currently
  // connected to the Registry, then we need to deny this one
  //
  void confirmLicenseRoom(int roomRequired)
    throws RemoteException, TestRunException;

  //
  // types may be Lisa.SIMMGR or Lisa.COORDINATOR
  //
  // returns a map of names to Remote things
  Map<String, SimulatorServer> getSimulators( String role )
    throws RemoteException;

  /**
   * Looks up a single simulator by name, unlike getSimulators, which filters by role.
   */
  SimulatorServer getSimulator( String name )
    throws RemoteException;

  /**
   * Adds a simulator under a name; may be refused with TestRunException, as with coordinator
   * servers.
   */
  void putSimulator(String name, SimulatorServerClient czc)
    throws RemoteException, TestRunException;

  void removeSimulator(String name, ServiceName sn)
    throws RemoteException;

  /**
   * Same as the two-argument form, with the simulator's final metrics attached.
   */
  void removeSimulator(String name, ServiceName sn, ComponentMetricsBean metrics)
    throws RemoteException;

  //
  // get the site-wide, policy-branded props
  Properties getSiteProperties()
    throws RemoteException;

  // returns as hint:count
  Map<String, Integer> findSimulatorsForLoad(Integer tpsNeeded, String branch, Configuration testConfig)
    throws RemoteException, TestRunException;

  /**
   * The registry's continuous validation service.
   */
  ContinuousValidationService getContinuousValidationService()
    throws RemoteException;

  // returns a map of names to Remote things
  Map<String, VirtualServiceEnvironment> getVirtualServiceEnvironments(String description)
    throws RemoteException;

  /**
   * Only VSEs that have a lab associated with them.
   */
  Map<String, VirtualServiceEnvironment> getVirtualServiceEnvironmentsWithLab()
    throws RemoteException;

  // get the VSE by name
  VirtualServiceEnvironment getVirtualServiceEnvironment(String name)
    throws RemoteException;

  /**
   * Adds a VSE under a name; the registry may refuse it with TestRunException.
   */
  void putVirtualServiceEnvironment(String name, VSEClient czc)
    throws RemoteException, TestRunException;

  void removeVirtualServiceEnvironment(String name, ServiceName sn)
    throws RemoteException;

  /**
   * Same as the two-argument form, with the VSE's final metrics attached.
   */
  void removeVirtualServiceEnvironment(String name, ServiceName sn, ComponentMetricsBean metrics)
    throws RemoteException;

  // this may be a Local or Remote Registry
  boolean isLocal()
    throws RemoteException;

  void shutdown()
    throws RemoteException;

  /**
   * Deprecated in favour of authenticateAndAuthorizeUser, which also authorises the user.
   */
  @Deprecated
  User authenticateUser(String username, String password)
    throws RemoteException, AuthenticationException;
  
  User authenticateAndAuthorizeUser(String username, String password)
    throws RemoteException, AuthenticationException;

  /**
   * userAndResource is varargs, so callers may pass the user and resource values in any number;
   * useCache lets the result come from cached authorizations.
   */
  User getAuthorizations(String securityToken, String clientTag,
      boolean useCache, String... userAndResource) 
    throws RemoteException, AuthenticationException;

  void createAuditLogEntry(String username, String hostName,
    IActivity activity, boolean success)
    throws RemoteException;

  void createAuditLogEntry(AuditLog logObject)
    throws RemoteException;

  /**
   * Session calls are used in this order: create returns the token, getSessionUser resolves it,
   * and destroy ends it.
   */
  public String createUserSession(User user)
    throws RemoteException;
  /**
   * Like createUserSession(User), and also records the access of the application (name and host)
   * from the user's host.
   */
  public String createUserSession(User user, String userHostName, String appName, String appHost)
    throws RemoteException;
  public User getSessionUser(String securityToken)
    throws RemoteException;
  public void destroyUserSession(String securityToken)
    throws RemoteException;

  /**
   * Asks the servers to dump their threads; threadAlien is passed through unchanged.
   */
  void dumpAllServerThreads(String threadAlien)
    throws RemoteException;

  /**
   * @return true if the security is enabled on the server. Note that if not
   *         authenticated it can either mean that it's running in non-hosted
   *         mode or that it could not be authenticated.
   * @throws RemoteException
   */
  boolean isSecurityEnabled()
    throws RemoteException;

  public String getAuthenticationModuleClassName()
    throws RemoteException;
  public URL[] getAuthenticationModuleURLs()
    throws RemoteException;
  public Properties getAuthenticationConfigProperties()
    throws RemoteException;
  // bring Down the Cloud Labs added by user
  public void bringDownCloudLabs(String tenant, String labName)
    throws LabException, RemoteException;
  // expand the cloud Labs added by user
  public void expandLab(String tenant, String labName, int capacity,
    int vcGroupSize, int maxCoords, Lab lab, String uid)
    throws RemoteException;
  public void logMessage( ServiceName sn, String msg )
    throws RemoteException;
  public void remoteInitThisServer( RemoteInitServerClient client )
    throws RemoteException;
  public Integer getBrokerPort()
    throws RemoteException;
  public String[] getPathfinderDbInfo()
    throws RemoteException;
  /**
   * Hands a task to the registry's scheduler.
   */
  public void scheduleTask(IScheduleTask task)
    throws RemoteException;
  /**
   * Generic in the payload type, so the caller chooses T; whether it matches the registered server
   * is not checked at compile time.
   */
  public <T extends VSERemotePayload> VSERemoteMessageServer<T>
    getVSERemoteMessageServer(String name)
  throws RemoteException;
  public void putVSERemoteMessageServer(String name,
    VSERemoteMessageClient<? extends VSERemotePayload> client )
    throws RemoteException;
  public void removeVSERemoteMessageServer(String name, ServiceName sn)
    throws RemoteException;
  public ComponentBeanEx getLiveWorkstation(String name) throws Exception;
  public void putLiveWorkstation(ComponentBeanEx payload) throws RemoteException, TestRunException;
  public void removeLiveWorkstation(ComponentBeanEx bean) throws RemoteException;
  public List<StringGeneratorPattern> getBuiltInPatterns() throws RemoteException;

  public String getLisaVersion() throws RemoteException;
  public String getLisaConsoleUrl() throws RemoteException;
  public String getOsName() throws RemoteException;
  public String getIPAddress() throws RemoteException;
  public String getRegistryPort() throws RemoteException;
  public String getJavaVersion() throws RemoteException;
  /**
   * Uptime is reported separately from getStartTime and is not derived from it here.
   */
  public long getRegistryUptime() throws RemoteException;
  public long getStartTime() throws RemoteException;

  public RegistryBean getMetaData() throws RemoteException;
  public Map<String, Map<ServiceName, Map<String, Number>>> getAllMetrics()
    throws RemoteException;
  /**
   * Same data as getAllMetrics(), limited to a window of the given number of seconds.
   */
  public Map<String, Map<ServiceName, Map<String, Number>>> getAllMetrics(int seconds)
    throws RemoteException;

  public List<IResourceGroup> getAvailableResourceGroups() throws RemoteException;
  /**
   * paths names the resource groups to search; resType limits the kind of resource returned.
   */
  public List<IResource> getResourcesForGroups(List<String> paths, IResource.ResourceTypes resType) throws RemoteException;

  public List<ComponentBeanEx> getLiveWorkstations()
    throws RemoteException;

  public List<ComponentBeanEx> getLiveAgents()
    throws RemoteException;

  public Map<String, IAgentInfo> getWorkstations()
    throws RemoteException;

  public Map<String, IAgentInfo> getAgents()
    throws RemoteException;

  void sendRelationshipEventsToDradis(List<ComponentEventsBean> relationships)
    throws RemoteException;

  void sendEventsToDradis(List<ComponentEventsBean> eventBeans)
    throws RemoteException;

  /**
   * Reports a user session event (created, updated or destroyed) to the enterprise dashboard.
   */
  void sendAccessEventToDradis(String securityToken, String compName, String compHostName,
    String userid, String hostName, List<String> licenseTypes, When when)
    throws RemoteException;

  /**
   * @return the names of the Selenium browser types the registry offers
   */
  List<String> getAvailableSeBrowserTypes()
    throws RemoteException, com.obvelor.lisa.test.LisaException;

  void sendMetricsToDradis(List<ComponentMetricsBean> metricBeans)
    throws RemoteException;
}
