/*
 * Turns each TestRegistry call into a named remote call: a method name, an array of parameter type
 * names that selects the overload on the far side, and a matching array of Serializable arguments
 * go to invokeMethod or invokeMethodAsync, both inherited from ServiceManagerSupportClient.
 * Results come back as plain Objects and are cast to the interface's return types. Several calls
 * first pass the result to a helper that rethrows it when the server returned an exception object
 * in place of a value. License calls also unwrap a LicenseException carried as the cause of a
 * RemoteException, and some lookups log a failure and rethrow it with a localized message. Held
 * state is a lazily cached registry name and a static flag that stops thread dumps from
 * overlapping; expandLab also changes the inherited timeout for a while.
 */
package com.obvelor.lisa.net;

import com.obvelor.lisa.acl.AuditLog;
import com.obvelor.lisa.acl.AuthenticationException;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;
import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.acl.standards.shared.IResourceGroup;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.ContinuousValidationService;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.CoordinatorBridge;
import com.obvelor.lisa.coordinator.CoordinatorServer;
import com.obvelor.lisa.coordinator.IScheduleTask;
import com.obvelor.lisa.coordinator.Lab;
import com.obvelor.lisa.coordinator.LabKey;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.SimulatorServer;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.coordinator.VirtualServiceEnvironment;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dcm.integration.CloudUtils;
import com.obvelor.lisa.dradis.client.ComponentBeanEx;
import com.obvelor.lisa.dradis.client.ComponentEventsBean;
import com.obvelor.lisa.dradis.client.ComponentMetricsBean;
import com.obvelor.lisa.dradis.client.RegistryBean;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.remote.VSERemoteMessageClient;
import com.obvelor.lisa.vse.remote.VSERemoteMessageServer;
import com.obvelor.lisa.vse.remote.model.VSERemotePayload;
import com.obvelor.util.StringGeneratorPattern;
import com.obvelor.util.license.ILicense;
import com.obvelor.util.license.LicenseException;

import java.io.Serializable;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Client side stub for the Registry. It implements the TestRegistry interface by
 * delegating each call to a remote method invocation on the registry service.
 */
public class RegistryClient extends ServiceManagerSupportClient implements TestRegistry {

    /**
     * Shared by every instance; the catch blocks that replace a failure with a localized
     * RemoteException log the original exception here first, because some of them do not chain it
     * as a cause.
     */
    protected static Log cat = LogFactory.getLog(RegistryClient.class.getName());
    
    /**
     * Fixes the serialization version identifier, so that a serialized client stays readable as
     * long as this value is kept.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Static, so one flag covers all RegistryClient instances in the JVM. It is set only under the
     * RegistryClient.class lock in dumpAllServerThreads and cleared there in a finally block.
     * Volatile makes that unlocked clear visible to the next caller.
     */
    static volatile boolean dumpingThreads = false; 
    
    @NonNls public static final String copyrightNotice = "Copyright 2013 Sample Software Ltd.  All rights reserved";

    /**
     * Holds "java.lang.String", the same value String.class.getName() gives in the other signature
     * arrays. The license calls use this constant for their string parameters.
     */
    private static final String STRING_CLASS_NAME = String.class.getName();
    
    /**
     * Makes one connection attempt and no retries. It builds a client for the given URL and
     * returns it only if pingServer succeeds; otherwise it returns null, so callers must check for
     * null rather than catch an exception.
     */
    public static TestRegistry confirmConnect1Try(String url) {
        RegistryClient testRegistry = new RegistryClient(new ServiceName(url));
        if (testRegistry.pingServer()) return testRegistry;
        return null;
    }
 
    public RegistryClient(ServiceName sn) {
        super(sn);    
    }

    /**
     * The stub acts as its own client, so a caller that asks this TestRegistry for its client gets
     * this object back and makes no remote call.
     */
    @Override
    public RegistryClient getClient() throws RemoteException {
        return this;
    }

    /**
     * Cache for getName. It is transient, so a deserialized copy starts at null and fetches the
     * name again on its first use.
     */
    private transient volatile String name = null;
    
    /**
     * Only the first successful call goes to the server; later calls return the cached value. If
     * the server returns null, nothing is cached and the next call asks again. Synchronized, so
     * concurrent first calls make only one remote call.
     */
    public synchronized String getName() throws RemoteException {
        if (name == null) name = (String) invokeMethod("getName");
        return name;
    }
    
    /**
     * The result goes through throwRemoteException before the cast, so a RemoteException returned
     * as a value is thrown to the caller rather than failing the cast with a ClassCastException.
     */
    public ILicense getLicense() throws RemoteException {
        Object o = invokeMethod("getLicense");
        throwRemoteException(o);
        return (ILicense) o;
    }
    
    /**
     * A LicenseException can reach the caller in two ways: as the returned object, which
     * throwLicenseException rethrows, or as the cause of a thrown RemoteException, which the catch
     * block unwraps. In both cases the caller sees the LicenseException itself.
     */
    public ILicense checkoutLicense(int appId, String productAppName, String productVersion, String productBuildNumber) throws RemoteException, LicenseException {
        try {
            // int.class.getName() is "int", so the overload that takes a primitive is selected,
            // while appId is autoboxed to Integer to fit the Serializable array.
            Object o = invokeMethod("checkoutLicense", new String[] { int.class.getName(), STRING_CLASS_NAME, STRING_CLASS_NAME, STRING_CLASS_NAME }, new Serializable[] { appId, productAppName, productVersion, productBuildNumber });
            throwLicenseException(o);
            return (ILicense) o;            
        } catch (RemoteException re) {
            // Only a direct cause is checked; a LicenseException nested deeper stays inside the
            // RemoteException that is thrown on.
            Throwable cause = re.getCause();
            if (cause instanceof LicenseException) throw (LicenseException)cause;
            throw re;  
        }
    }
    
    /**
     * Nothing is returned, so the result is used only for its checks. A LicenseException value is
     * tested first, then a RemoteException value; anything else is ignored.
     */
    public void checkinLicense(int appId, ILicense license, String productAppName, String productVersion, String productBuildNumber) throws RemoteException, LicenseException {
    	Object o = invokeMethod("checkinLicense", new String[] { int.class.getName(), ILicense.class.getName(), STRING_CLASS_NAME, STRING_CLASS_NAME, STRING_CLASS_NAME }, new Serializable[] { appId, license, productAppName, productVersion, productBuildNumber});
    	throwLicenseException(o);
    	throwRemoteException(o);
    }
    
    /**
     * Same flow as checkoutLicense: the current license goes to the server and the object it
     * returns is the refreshed license, unless it is a LicenseException, which is thrown.
     */
    public ILicense refreshLicense(int appId, ILicense currentLicense, String productAppName, String productVersion, String productBuildNumber) throws RemoteException, LicenseException {
        try {
	    	Object o = invokeMethod("refreshLicense", new String[] { int.class.getName(), ILicense.class.getName(), STRING_CLASS_NAME, STRING_CLASS_NAME, STRING_CLASS_NAME }, new Serializable[] { appId, currentLicense, productAppName, productVersion, productBuildNumber});
	    	throwLicenseException(o);
	        return (ILicense) o;
        } catch (RemoteException re) {
            Throwable cause = re.getCause();
            if (cause instanceof LicenseException) throw (LicenseException)cause;
            throw re;  
        }
    }
    
    /**
     * isAssignableFrom on the runtime class also matches subclasses of LicenseException. A null or
     * non-exception result returns normally, so the caller goes on to cast it.
     */
    protected void throwLicenseException(Object result) throws LicenseException {
    	if (result != null && LicenseException.class.isAssignableFrom(result.getClass())) {
    		throw (LicenseException)result;
    	}	
    }
       
    /**
     * Works like throwLicenseException but for RemoteException values; null passes through.
     */
    protected void throwRemoteException(Object result) throws RemoteException {
    	if (result != null && RemoteException.class.isAssignableFrom(result.getClass())) {
    		throw (RemoteException)result;
    	}	
	}

	/**
	 * After the LicenseException checks the result is unboxed from Boolean, so a null reply throws
	 * NullPointerException, and any type other than Boolean throws ClassCastException.
	 */
	public boolean isLicenseStillValid(int appId, ILicense license, String productAppName, String productVersion, String productBuildNumber) throws RemoteException, LicenseException {
	    try {
            Object o = invokeMethod("isLicenseStillValid", new String[] { int.class.getName(), ILicense.class.getName(), STRING_CLASS_NAME, STRING_CLASS_NAME, STRING_CLASS_NAME }, new Serializable[] { appId, license, productAppName, productVersion, productBuildNumber });
            throwLicenseException(o);
            return (Boolean) o;
        } catch (RemoteException re) {
            Throwable cause = re.getCause();
            if (cause instanceof LicenseException) throw (LicenseException)cause;
            throw re;  
        }
    }

    /**
     * The cast is unchecked: the map's key and value types are not verified here, so a wrong
     * element type shows up only when an element is used.
     */
    @SuppressWarnings("unchecked")
    public Map<String, CoordinatorServer> getCoordinatorServers(String labName) throws RemoteException {
        try {
            return (Map<String, CoordinatorServer>) invokeMethod("getCoordinatorServers", new String[] { String.class.getName() }, new Serializable[] { labName });
        } catch (RemoteException e) {
            // Logs the full original exception, then throws a new RemoteException that carries
            // only the localized message and no cause, so the detail of the failure survives only
            // in the log.
            cat.error(e.toString(), e);
            throw new RemoteException(ModuleLegacy.resources.get("regclient.remoteexception.coordinatorUnavailable"));
        }
    }

    /**
     * The cast checks only that the result is a List; Lab elements are not checked until they are
     * read.
     */
    @SuppressWarnings("unchecked")
    public List<Lab> getLabs() throws RemoteException {
        return (List<Lab>) invokeMethod("getLabs");
    }

    @SuppressWarnings("unchecked")
    public List<String> getLabNames() throws RemoteException {
        return (List<String>) invokeMethod("getLabNames");
    }

    @SuppressWarnings("unchecked")
    public Collection<Lab> getRunnableLabList() throws RemoteException {
        return (Collection<Lab>) invokeMethod("getRunnableLabList");
    }
    
    /**
     * Sends the LabKey and returns the Lab the server reports as started. killRunnableLab below
     * takes the same key type.
     */
    public Lab startRunnableLab(LabKey labKey) throws RemoteException {
        return (Lab) invokeMethod("startRunnableLab", new String[]{ LabKey.class.getName() }, new Serializable[] { labKey });
    }
    
    public void killRunnableLab(LabKey labKey) throws RemoteException {
        invokeMethod("killRunnableLab", new String[]{ LabKey.class.getName() }, new Serializable[] { labKey });
    }

    /**
     * Two getLab overloads share one remote method name; the type-name array, LabKey here and
     * String below, decides which server overload runs.
     */
    public Lab getLab(LabKey labKey) throws RemoteException {
        return (Lab) invokeMethod("getLab", new String[]{ LabKey.class.getName() }, new Serializable[] { labKey });
    }

    /**
     * Unboxes the reply, so a null result throws NullPointerException.
     */
    public boolean isCloudEnabled() throws RemoteException {
        return (Boolean) invokeMethod("isCloudEnabled");
    }

    public Lab getLab(String fqLabName) throws RemoteException {
        return (Lab) invokeMethod("getLab", new String[]{ String.class.getName() }, new Serializable[] { fqLabName });
    }

    public void putLab(Lab labToPut) throws RemoteException {
        invokeMethod("putLab", new String[]{ Lab.class.getName() }, new Serializable[] { labToPut });
    }

    /**
     * The removeLab overloads are told apart the same way as getLab, by String or LabKey in the
     * signature.
     */
    public void removeLab(String fqLabName) throws RemoteException {
        invokeMethod("removeLab", new String[]{ String.class.getName() }, new Serializable[] { fqLabName });
    }

    public void removeLab(LabKey labKey) throws RemoteException {
        invokeMethod("removeLab", new String[]{ LabKey.class.getName() }, new Serializable[] { labKey });
    }

    /**
     * Unlike the coordinator lookups, this keeps the original failure as the cause of the new
     * RemoteException, so callers can inspect it.
     */
    public CoordinatorBridge registerLocalRun(String uniqueId) throws RemoteException {
        try {
            return (CoordinatorBridge) invokeMethod("registerLocalRun", new String[] { String.class.getName() }, new Serializable[] { uniqueId });
        } catch (RemoteException e) {
            throw new RemoteException(ModuleLegacy.resources.get("regclient.remoteexception.registryUnavailable"), e);
        }
    }

    /**
     * A failure here propagates as is, with no logging and no localized message.
     */
    public void unregisterLocalRun(String uniqueId) throws RemoteException {
        invokeMethod("unregisterLocalRun", new String[] { String.class.getName() }, new Serializable[] { uniqueId });
    }

    /**
     * Logs the failure and rethrows it with the localized coordinator message, keeping the
     * original as the cause.
     */
    public Coordinator findCoordinator(String locator) throws RemoteException {
        try {
            return (Coordinator) invokeMethod("findCoordinator", new String[] { String.class.getName() }, new Serializable[] { locator});
        } catch (RemoteException e) {
            cat.error(e.toString(), e);
            throw new RemoteException(ModuleLegacy.resources.get("regclient.remoteexception.coordinatorUnavailable"), e);
        }
    }

    /**
     * Logs with a fixed prefix rather than e.toString(), then rethrows with the localized message
     * and the original as cause.
     */
    @SuppressWarnings("unchecked")
    public List<String> getCoordinatorServersAvailableToStage(String labName) throws RemoteException {
        try {
            return (List<String>) invokeMethod("getCoordinatorServersAvailableToStage", new String[] { String.class.getName() }, new Serializable[] { labName });
        } catch (RemoteException e) {
            cat.error("in getCoordinatorServersAvailableToStage(), this error was encountered: ", e);
            throw new RemoteException(ModuleLegacy.resources.get("regclient.remoteexception.coordinatorUnavailable"), e);
        }
    }
    
    /**
     * The result goes through the inherited throwException, which is why this method declares
     * throws Exception rather than only RemoteException.
     */
    public CoordinatorServer getCoordinatorServer(String name) throws Exception {
        Object o = invokeMethod("getCoordinatorServer", new String[] {String.class.getName()}, new Serializable[]{name});
        throwException(o);
        return (CoordinatorServer)o;
    }

    /**
     * Same remote name as the overload above; adding ModelArchiveInfo to the type array selects
     * the two-argument server method.
     */
    public CoordinatorServer getCoordinatorServer(String name, ModelArchiveInfo marInfo) throws Exception {
        Object o = invokeMethod("getCoordinatorServer", new String[]{String.class.getName(), ModelArchiveInfo.class.getName()}, new Serializable[] { name, marInfo });
        throwException(o);
        return (CoordinatorServer)o;
    }

    /**
     * The signature names the concrete CoordinatorServerClient class, so the server must expose
     * that exact parameter type. The result is used only to rethrow a TestRunException value.
     */
    public void putCoordinatorServer(String labName, CoordinatorServerClient fUrl) throws RemoteException, com.obvelor.lisa.test.TestRunException {
        Object o = invokeMethod("putCoordinatorServer", new String[]{String.class.getName(), CoordinatorServerClient.class.getName()}, new Serializable[] {labName, fUrl });
        throwTestRunException(o);
    }

    /**
     * Goes through invokeMethodAsync, and any reply is discarded; no result object is checked for
     * exceptions, unlike the matching put call.
     */
    public void removeCoordinatorServer(String labName, ServiceName name) throws RemoteException {
        invokeMethodAsync("removeCoordinatorServer", new String[]{String.class.getName(), ServiceName.class.getName()}, new Serializable[] {labName, name });
    }

    /**
     * Adds a ComponentMetricsBean to the arguments; it is otherwise the same as the two-argument
     * overload.
     */
    public void removeCoordinatorServer(String labName, ServiceName name, ComponentMetricsBean cmb) throws RemoteException {
        invokeMethodAsync("removeCoordinatorServer", new String[]{String.class.getName(), ServiceName.class.getName(), ComponentMetricsBean.class.getName()}, new Serializable[] {labName, name, cmb });
    }

    /**
     * Sends the requested instance count autoboxed; a TestRunException returned by the server is
     * rethrown, and any other result is ignored.
     */
    public void confirmLicenseRoom(int instances) throws RemoteException, com.obvelor.lisa.test.TestRunException {
        Object o = invokeMethod("confirmLicenseRoom", new String[]{int.class.getName()}, new Serializable[] {instances});
        throwTestRunException(o);
    }

    /**
     * An unchecked map cast, as with getCoordinatorServers, but with no catch, so failures reach
     * the caller unchanged.
     */
    @SuppressWarnings("unchecked")
    public Map<String, SimulatorServer> getSimulators(String labName) throws RemoteException {
        return (Map<String, SimulatorServer>) invokeMethod("getSimulators", new String[] { String.class.getName() }, new Serializable[] { labName });
    }

    /**
     * Casts to the concrete SimulatorServerClient class; a reply of any other SimulatorServer type
     * would fail with ClassCastException.
     */
    public SimulatorServerClient getSimulator(String name) throws RemoteException {
        return (SimulatorServerClient) invokeMethod("getSimulator", new String[] { String.class.getName() }, new Serializable[] { name });
    }

    /**
     * Follows the putCoordinatorServer pattern, with the simulator client type in the signature.
     */
    public void putSimulator(String labName, SimulatorServerClient sUrl) throws RemoteException, com.obvelor.lisa.test.TestRunException {
        Object o = invokeMethod("putSimulator", new String[] { String.class.getName(), SimulatorServerClient.class.getName() }, new Serializable[] { labName, sUrl });
        throwTestRunException(o);
    }

    /**
     * Removal uses invokeMethodAsync, and any reply is discarded, as with coordinator removal.
     */
    public void removeSimulator(String labName, ServiceName name) throws RemoteException {
        invokeMethodAsync("removeSimulator", new String[] { String.class.getName(), ServiceName.class.getName() }, new Serializable[] { labName, name });
    }

    public void removeSimulator(String labName, ServiceName name, ComponentMetricsBean cmb) throws RemoteException {
        invokeMethodAsync("removeSimulator", new String[] { String.class.getName(), ServiceName.class.getName(), ComponentMetricsBean.class.getName() }, new Serializable[] { labName, name, cmb });
    }

    public Properties getSiteProperties() throws RemoteException {
        return (Properties) invokeMethod("getSiteProperties");
    }

    /**
     * instances is typed Integer, so the signature names java.lang.Integer rather than int. The
     * result is checked for a TestRunException before the unchecked cast to a map from simulator
     * name to count.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Integer> findSimulatorsForLoad(Integer instances, String coordServerName, Configuration config) throws RemoteException, TestRunException {
        Object o = invokeMethod("findSimulatorsForLoad", new String[] { Integer.class.getName(), String.class.getName(), Configuration.class.getName() }, new Serializable[] { instances, coordServerName, config });
        throwTestRunException(o);
        return (Map<String, Integer>) o;
    }

    /**
     * A plain cast with no exception-value check, so a returned exception object would fail the
     * cast.
     */
    public ContinuousValidationService getContinuousValidationService() throws RemoteException {
    	Object o = invokeMethod("getContinuousValidationService");
    	return (ContinuousValidationService)o;    	
    }
    
    /**
     * Takes no lab name, unlike the overload below, which narrows the lookup by labName.
     */
    @SuppressWarnings("unchecked")
    public Map<String, VirtualServiceEnvironment> getVirtualServiceEnvironmentsWithLab() throws RemoteException {
    	Object o = invokeMethod("getVirtualServiceEnvironmentsWithLab");
    	return (Map<String, VirtualServiceEnvironment>)o;
    }
    
    @SuppressWarnings("unchecked")
    public Map<String, VirtualServiceEnvironment> getVirtualServiceEnvironments(String labName) throws RemoteException {
    	Object o = invokeMethod("getVirtualServiceEnvironments", new String[]{String.class.getName()}, new Serializable[] {labName});
    	return (Map<String, VirtualServiceEnvironment>)o;
    }

    public VirtualServiceEnvironment getVirtualServiceEnvironment(String name) throws RemoteException {
        return (VirtualServiceEnvironment) invokeMethod("getVirtualServiceEnvironment", new String[] { String.class.getName() }, new Serializable[] { name });
    }

    /**
     * The VSEClient class name in the signature selects the server method; a TestRunException
     * value is rethrown.
     */
    public void putVirtualServiceEnvironment(String labName, VSEClient vseUrl) throws RemoteException, com.obvelor.lisa.test.TestRunException {
        Object o = invokeMethod("putVirtualServiceEnvironment", new String[] { String.class.getName(), VSEClient.class.getName() }, new Serializable[] { labName, vseUrl });
        throwTestRunException(o);
    }

    /**
     * invokeMethodAsync; the reply, if any, is not inspected.
     */
    public void removeVirtualServiceEnvironment(String labName, ServiceName name) throws RemoteException {
        invokeMethodAsync("removeVirtualServiceEnvironment", new String[] { String.class.getName(), ServiceName.class.getName() }, new Serializable[] { labName, name });
    }

    public void removeVirtualServiceEnvironment(String labName, ServiceName name, ComponentMetricsBean cmb) throws RemoteException {
        invokeMethodAsync("removeVirtualServiceEnvironment", new String[] { String.class.getName(), ServiceName.class.getName(), ComponentMetricsBean.class.getName() }, new Serializable[] { labName, name, cmb });
    }

    /**
     * Unboxes a Boolean, so a null reply throws NullPointerException.
     */
    public boolean isLocal() throws RemoteException {
        return (Boolean) invokeMethod("isLocal");
    }

    /**
     * Sent through invokeMethodAsync, and no result is read.
     */
    public void shutdown() throws RemoteException {
        invokeMethodAsync("shutdown");
    }

    /**
     * The method declares only RemoteException, so AuthenticationException must be unchecked or a
     * RemoteException subtype for this throw to compile.
     */
    @Deprecated
    public User authenticateUser(String username, String hashedPassword) throws RemoteException {
        Object returnValue = invokeMethod("authenticateUser", new String[] { String.class.getName(), String.class.getName() }, new Serializable[] { username, hashedPassword });
        // A failed login comes back as a returned AuthenticationException object and is thrown
        // here. A null reply is returned as null, and any other non-User value throws
        // ClassCastException.
        if (returnValue instanceof AuthenticationException) throw (AuthenticationException) returnValue;
        return (returnValue != null ? (User) returnValue : null);
    }

    /**
     * Same result handling as authenticateUser, but against the authenticateAndAuthorizeUser
     * server method.
     */
    public User authenticateAndAuthorizeUser(String username, String hashedPassword) throws RemoteException {
        Object returnValue = invokeMethod("authenticateAndAuthorizeUser", new String[] { String.class.getName(), String.class.getName() }, new Serializable[] { username, hashedPassword });
        if (returnValue instanceof AuthenticationException) throw (AuthenticationException) returnValue;
        return (returnValue != null ? (User) returnValue : null);
    }

    /**
     * With no roles, varargs passes an empty array, not null; a caller that passes null explicitly
     * makes roles.getClass() throw NullPointerException before any call is made.
     */
    public User getAuthorizations(String username, String password, boolean autoAddUser, String... roles) throws RemoteException {
        // roles.getClass().getName() is "[Ljava.lang.String;", the String-array type name, and
        // autoAddUser is boxed while its signature entry stays "boolean".
        Object returnValue = invokeMethod("getAuthorizations", new String[] { String.class.getName(), String.class.getName(), boolean.class.getName(), roles.getClass().getName() }, new Serializable[] { username, password, autoAddUser, roles });
        if (returnValue instanceof AuthenticationException) throw (AuthenticationException) returnValue;
        return (returnValue != null ? (User) returnValue : null);
    }

    /**
     * The reply is ignored, so no server result is checked here.
     */
    public void createAuditLogEntry(String username, String roleName, IActivity permission, boolean allowed) throws RemoteException {
        invokeMethod("createAuditLogEntry", new String[] { String.class.getName(), String.class.getName(), IActivity.class.getName(), boolean.class.getName() }, new Serializable[] { username, roleName, permission, allowed });
    }

    /**
     * An overload told apart by the single AuditLog parameter type.
     */
    public void createAuditLogEntry(AuditLog auditLog) throws RemoteException {
        invokeMethod("createAuditLogEntry", new String[] { AuditLog.class.getName() }, new Serializable[] { auditLog });
    }

    /**
     * Returns the server's String reply; the four-argument overload also sends host and
     * application names.
     */
    public String createUserSession(User user) throws RemoteException {
        return (String) invokeMethod("createUserSession", new String[] { User.class.getName() }, new Serializable[] { user });
    }

    public String createUserSession(User user, String userHostName, String appName, String appHost) throws RemoteException {
        return (String) invokeMethod("createUserSession", new String[] { User.class.getName(), String.class.getName(), String.class.getName(), String.class.getName() }, new Serializable[] { user, userHostName, appName, appHost });
    }

    public User getSessionUser(String securityToken) throws RemoteException {
        return (User) invokeMethod("getSessionUser", new String[] { String.class.getName() }, new Serializable[] { securityToken });
    }

    /**
     * invokeMethodAsync, so no reply is inspected.
     */
    public void destroyUserSession(String securityToken) throws RemoteException {
        invokeMethodAsync("destroyUserSession", new String[] { String.class.getName() }, new Serializable[] { securityToken });
    }

    /**
     * Only one dump runs at a time across all instances. If thread A has set the flag, a call from
     * thread B sees it set, skips the remote call and returns at once, so a caller cannot tell
     * that its dump was skipped.
     */
    public void dumpAllServerThreads(String tag) throws RemoteException {
        boolean startDump;
        // The test and the set happen under one lock, so two callers cannot both see false and
        // both start a dump.
        synchronized (RegistryClient.class) {
            startDump = !dumpingThreads;
            if (startDump) dumpingThreads = true;
        }
        if (startDump) {
            try {
                invokeMethod("dumpAllServerThreads", new String[] { String.class.getName() }, new Serializable[] { tag });
            } finally {
                dumpingThreads = false;
            }
        }
    }

    /**
     * Passes null for both arrays for a call without parameters; the Boolean reply is unboxed, so
     * null would throw NullPointerException.
     */
    public boolean isSecurityEnabled() throws RemoteException {
        return (Boolean) invokeMethod("isSecurityEnabled", null, null);
    }

    public String getAuthenticationModuleClassName() throws RemoteException {
        return (String) invokeMethod("getAuthenticationModuleClassName", null, null);
    }

    public URL[] getAuthenticationModuleURLs() throws RemoteException {
        return (URL[]) invokeMethod("getAuthenticationModuleURLs", null, null);
    }

    public Properties getAuthenticationConfigProperties() throws RemoteException {
        return (Properties) invokeMethod("getAuthenticationConfigProperties", null, null);
    }

    /**
     * Uses the synchronous invokeMethod; the reply is discarded.
     */
    public void bringDownCloudLabs(String fqLabName, String stagingUniqueId) throws RemoteException {
        invokeMethod("bringDownCloudLabs", new String[] { String.class.getName(), String.class.getName() }, new Serializable[] { fqLabName, stagingUniqueId });
    }

	/**
	 * Saves the current timeout, switches to CloudUtils.SECS_TO_WAIT converted to milliseconds for
	 * this call, and restores it afterwards.
	 */
	public void expandLab(String uniqueId, String dcmLabName, int appId, int simsToMake, int capPerSim, Lab lab, String coordinatorServerName) throws RemoteException {
		long origTimeout = getTimeout();
		// The 1000L literal makes the product a long, so a large seconds value cannot overflow
		// int; for example, 300 seconds becomes 300000 ms.
		setTimeout(CloudUtils.SECS_TO_WAIT * 1000L);
		try {
			invokeMethod("expandLab", new String[] { String.class.getName(), String.class.getName(), int.class.getName(), int.class.getName(), int.class.getName(), Lab.class.getName(), String.class.getName() }, new Serializable[] { uniqueId, dcmLabName, appId, simsToMake, capPerSim, lab, coordinatorServerName });
		} finally {
			setTimeout(origTimeout);
		}
	}

    /**
     * invokeMethodAsync; no reply is read.
     */
    public void logMessage(ServiceName sn, String message) throws RemoteException {
        invokeMethodAsync("logMessage", new String[] { ServiceName.class.getName(), String.class.getName() }, new Serializable[] { sn, message });
    }

    /**
     * Sends the concrete RemoteInitServerClient type name; the reply is ignored.
     */
    public void remoteInitThisServer(RemoteInitServerClient ris) throws RemoteException {
        invokeMethod("remoteInitThisServer", new String[] { RemoteInitServerClient.class.getName() }, new Serializable[] { ris });
    }

    /**
     * Returns the boxed Integer without unboxing, so a null reply reaches the caller as null
     * rather than throwing here.
     */
    public Integer getBrokerPort() throws RemoteException {
        return (Integer) invokeMethod("getBrokerPort", null, null);
    }
    
    /**
     * Returns the String array as sent, with no check on its length.
     */
    public String[] getPathfinderDbInfo() throws RemoteException {
        return (String[]) invokeMethod("getPathfinderDbInfo", null, null);
    }
    
    /**
     * The task must be Serializable to fit the argument array.
     */
    public void scheduleTask(IScheduleTask task) throws RemoteException {
    	invokeMethod("scheduleTask", new String[] { IScheduleTask.class.getName() }, new Serializable[] { task });    	
    }

    /**
     * The caller picks T, and the cast is unchecked, so a payload type mismatch appears only when
     * the server object is used.
     */
    @SuppressWarnings("unchecked")
    public <T extends VSERemotePayload> VSERemoteMessageServer<T> getVSERemoteMessageServer(String name) throws RemoteException {
        Object o = invokeMethod("getVSERemoteMessageServer", new String[] { String.class.getName() }, new Serializable[] { name });
        return (VSERemoteMessageServer<T>) o;
    }

    /**
     * Generics are erased, so the signature names only the raw VSERemoteMessageClient class.
     */
    public void putVSERemoteMessageServer(String labName, VSERemoteMessageClient<? extends VSERemotePayload> vseRemoteMessageServer) throws RemoteException {
        invokeMethod("putVSERemoteMessageServer", new String[] { String.class.getName(), VSERemoteMessageClient.class.getName() }, new Serializable[] { labName, vseRemoteMessageServer });
    }

    /**
     * invokeMethodAsync, matching the other removals.
     */
    public void removeVSERemoteMessageServer(String labName, ServiceName name) throws RemoteException {
        invokeMethodAsync("removeVSERemoteMessageServer", new String[] { String.class.getName(), ServiceName.class.getName() }, new Serializable[] { labName, name });
    }
    
    /**
     * Like getCoordinatorServer, the reply goes through the inherited throwException, hence throws
     * Exception.
     */
    public ComponentBeanEx getLiveWorkstation(String workstationName) throws Exception {
    	Object o = invokeMethod("getLiveWorkstation", new String[] { String.class.getName() }, new Serializable[] { workstationName });
        throwException(o);
    	return (ComponentBeanEx)o;
    }
    
    /**
     * A TestRunException returned by the server is rethrown; any other result is ignored.
     */
    public void putLiveWorkstation(ComponentBeanEx cb) throws RemoteException, com.obvelor.lisa.test.TestRunException {
        Object o = invokeMethod("putLiveWorkstation", new String[]{ComponentBeanEx.class.getName()}, new Serializable[] {cb});
        throwTestRunException(o);
    }
        
    /**
     * invokeMethodAsync; the reply is not inspected.
     */
    public void removeLiveWorkstation(ComponentBeanEx cb) throws RemoteException {
    	invokeMethodAsync("removeLiveWorkstation", new String[]{ComponentBeanEx.class.getName()}, new Serializable[]{cb});    	
    }

	/**
	 * An unchecked list cast; element types are not verified.
	 */
	public List<StringGeneratorPattern> getBuiltInPatterns() throws RemoteException {
		return (List<StringGeneratorPattern>) invokeMethod("getBuiltInPatterns", null, null);
	}

	/**
	 * Only a NoSuchMethodException cause triggers the second call. Any other failure, and any
	 * failure of the fallback call itself, reaches the caller as a RemoteException.
	 */
	public String getLisaVersion() throws RemoteException {
		String version = "";
		try {
			version = (String) invokeMethod("getLisaVersion");			
		} catch (RemoteException re) {
			// fall back to the older method name when the registry has no getLisaVersion
			if (re.getCause() instanceof NoSuchMethodException) 
				version = (String) invokeMethod("getRegistryVersion", null, null);
			else
				throw re;
		}
		return version;
	}
	
	public String getLisaConsoleUrl() throws RemoteException {
		return (String) invokeMethod("getLisaConsoleUrl");
	}
	
	public String getOsName() throws RemoteException {
		return (String) invokeMethod("getOsName");
	}

	public String getIPAddress() throws RemoteException {
		return (String) invokeMethod("getIPAddress");
	}

	public String getRegistryPort() throws RemoteException {
		return (String) invokeMethod("getRegistryPort");
	}
	
	public String getJavaVersion() throws RemoteException {
		return (String) invokeMethod("getJavaVersion");
	}

	/**
	 * Unboxes a Long, so a null reply throws NullPointerException; getStartTime below behaves the
	 * same way.
	 */
	public long getRegistryUptime() throws RemoteException {
		return (Long) invokeMethod("getRegistryUptime");
	}

	public long getStartTime() throws RemoteException {
		return (Long) invokeMethod("getStartTime");
	}
	
	/**
	 * A plain cast of the reply to RegistryBean.
	 */
	public RegistryBean getMetaData() throws RemoteException {
		return (RegistryBean) invokeMethod("getMetaData");
	}

	/**
	 * The nested map cast is unchecked; none of the three levels is verified here.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Map<ServiceName, Map<String, Number>>> getAllMetrics() throws RemoteException {
		return (Map<String, Map<ServiceName, Map<String, Number>>>) invokeMethod("getAllMetrics");
	}

	/**
	 * The minute count is autoboxed but declared as "int", which selects the primitive overload on
	 * the server.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Map<ServiceName, Map<String, Number>>> getAllMetrics(int lastx_minutes) throws RemoteException {
		return (Map<String, Map<ServiceName, Map<String, Number>>>) invokeMethod("getAllMetrics", new String[] { int.class.getName() }, new Serializable[] { lastx_minutes });
	}

	public String getKeyName() throws RemoteException {
		return (String) invokeMethod("getKeyName");
	}

	/**
	 * The parameter is declared Object but must be Serializable: any other value throws
	 * ClassCastException before the call. The signature names java.lang.Object, not the
	 * component's own class.
	 */
	public void sendComponentToDradis(Object component) throws RemoteException {
		invokeMethodAsync("sendComponentToDradis", new String[] { Object.class.getName() }, new Serializable[] { (Serializable) component });
	}

	/**
	 * The reply is returned as the server sends it, including null.
	 */
	public String getMapValue(String namespace, String key) throws RemoteException {
		return (String) invokeMethod("getMapValue", new String[] { String.class.getName(), String.class.getName() }, new Serializable[] { namespace, key });
	}
	
	/**
	 * Returns the server's String reply; this method does not read or change it.
	 */
	public String putMapValue(String namespace, String key, String value) throws RemoteException {
		return (String) invokeMethod("putMapValue", new String[] { String.class.getName(), String.class.getName(), String.class.getName() }, new Serializable[] { namespace, key, value });
	}
	
	public String removeMapValue(String namespace, String key) throws RemoteException {
		return (String) invokeMethod("removeMapValue", new String[] { String.class.getName(), String.class.getName() }, new Serializable[] { namespace, key });
	}

	/**
	 * Unchecked map cast with no exception-value check.
	 */
	public Map<String, String> getAllMapValues(String namespace) throws RemoteException {
		return (Map<String, String>) invokeMethod("getAllMapValues", new String[] { String.class.getName() }, new Serializable[] { namespace });
	}

	public List<IResourceGroup> getAvailableResourceGroups() throws RemoteException {
		return (List<IResourceGroup>) invokeMethod("getAvailableResourceGroups", null, null);		
	}

	/**
	 * The list must be a Serializable implementation such as ArrayList, or the cast throws
	 * ClassCastException; the signature names the List interface, not the concrete class.
	 */
	public List<IResource> getResourcesForGroups(List<String> resourceGroups, IResource.ResourceTypes type) throws RemoteException {
		return (List<IResource>) invokeMethod("getResourcesForGroups",  new String[] { List.class.getName(), IResource.ResourceTypes.class.getName() }, new Serializable[] { (Serializable)resourceGroups, type });		
	}

	/**
	 * Logs the failure, then throws a new RemoteException with the broker message and no cause.
	 */
	public List<ComponentBeanEx> getLiveWorkstations() throws RemoteException {
		try {
			return (List<ComponentBeanEx>) invokeMethod("getLiveWorkstations");
		} catch (RemoteException e) {
			cat.error(e.toString(), e);
			throw new RemoteException(ModuleLegacy.resources.get("regclient.remoteexception.brokerOnRegistryUnavailable"));
		}
	}

	/**
	 * Same logging and rethrow as getLiveWorkstations, for agents.
	 */
	public List<ComponentBeanEx> getLiveAgents() throws RemoteException {
		try {
			return (List<ComponentBeanEx>) invokeMethod("getLiveAgents");
		} catch (RemoteException e) {
			cat.error(e.toString(), e);
			throw new RemoteException(ModuleLegacy.resources.get("regclient.remoteexception.brokerOnRegistryUnavailable"));
		}
	}

	/**
	 * Same handling; the map cast to IAgentInfo values is unchecked.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, IAgentInfo> getWorkstations() throws RemoteException {
		try {
			return (Map<String, IAgentInfo>)invokeMethod("getWorkstations");
		} catch (RemoteException e) {
			cat.error(e.toString(), e);
			throw new RemoteException(ModuleLegacy.resources.get("regclient.remoteexception.brokerOnRegistryUnavailable"));
		}
	}

	/**
	 * Same broker-unavailable handling as getWorkstations.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, IAgentInfo> getAgents() throws RemoteException {
		try {
			return (Map<String, IAgentInfo>)invokeMethod("getAgents");
		} catch (RemoteException e) {
			cat.error(e.toString(), e);
			throw new RemoteException(ModuleLegacy.resources.get("regclient.remoteexception.brokerOnRegistryUnavailable"));
		}
	}

	/**
	 * The list is cast to Serializable, so it must be a serializable List implementation; the
	 * reply is ignored.
	 */
	public void sendRelationshipEventsToDradis(List<ComponentEventsBean> cebeans) throws RemoteException {
		invokeMethod("sendRelationshipEventsToDradis", new String[] { List.class.getName() }, new Serializable[] { (Serializable) cebeans });
	}

	/**
	 * Unchecked list cast; any failure propagates unchanged.
	 */
	@SuppressWarnings("unchecked")
	public List<String> getAvailableSeBrowserTypes() throws RemoteException {
		return (List<String>) invokeMethod("getAvailableSeBrowserTypes");
	}

	/**
	 * Same requirement and signature as sendRelationshipEventsToDradis, sent under the
	 * sendEventsToDradis server method name.
	 */
	public void sendEventsToDradis(List<ComponentEventsBean> cebeans) throws RemoteException {
		invokeMethod("sendEventsToDradis", new String[] { List.class.getName() }, new Serializable[] { (Serializable) cebeans });
	}

	/**
	 * licenseTypes is cast to Serializable, and When's class name completes the seven-entry
	 * signature; the call is synchronous and its reply is ignored.
	 */
	public void sendAccessEventToDradis(String securityToken, String compName, String compHostName, String userid, String hostName, List<String> licenseTypes, When when) throws RemoteException {
		invokeMethod("sendAccessEventToDradis", new String[] { String.class.getName(), String.class.getName(), String.class.getName(), String.class.getName(), String.class.getName(), List.class.getName(), When.class.getName() },
				new Serializable[] { securityToken, compName, compHostName, userid, hostName, (Serializable) licenseTypes, when });
	}

	/**
	 * The metrics list must be serializable; the reply is discarded.
	 */
	public void sendMetricsToDradis(List<ComponentMetricsBean> cmbeans) throws RemoteException {
		invokeMethod("sendMetricsToDradis", new String[] { List.class.getName() }, new Serializable[] { (Serializable) cmbeans });
	}
}
