package com.obvelor.lisa.test;

import com.ca.l2w.L2WRegistryHeartBeat;
import com.ca.l2w.ModuleL2W;
import com.ca.l2w.gui.VSEClient;
import com.ca.l2w.security.L2WCredentialsProvider;
import com.obvelor.lisa.acl.AuditLog;
import com.obvelor.lisa.acl.AuthenticationException;
import com.obvelor.lisa.acl.ICredentialsProvider;
import com.obvelor.lisa.acl.ISecurityHelper;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.internal.api.ACLHelper;
import com.obvelor.lisa.acl.standards.permissions.shared.ActivityListItem;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivityNumericLimit;
import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.acl.standards.shared.IResourceGroup;
import com.obvelor.lisa.acl.standards.shared.ITKORole;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.coordinator.Lab;
import com.obvelor.lisa.coordinator.LabMember;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.coordinator.UserCache;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.net.RegistryClient;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.env.EnvProperties;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;
import javax.swing.event.EventListenerList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;

import retrofit.RetrofitError;

/**
 * Helper methods to create threads and perform permission checks.
 */
public final class LisaSecurityManager {

  private static final String AUTHENTICATION_MANAGER = "authenticationManager";

  private static final String AUTHENTICATION_MANAGER_L2W = "authenticationManagerL2W";

  private static final String CLIENT_PROFILE = "client";

  private static final String SERVER_PROFILE = "server";

  private static final ACLHelper ACL_HELPER = ModuleUtils.getModuleHelper(ACLHelper.class);

  private String defaultRole = ITKORole.GUEST.getName();

  private static Log log = LogFactory.getLog(LisaSecurityManager.class);
  
  /** 
   * store the current token for this thread
   */
  private static final ThreadLocal<String> securityTokenOverride = new ThreadLocal<String>();

  /**
   * A keyed cache of the users logged in to the enclosing LISA instance.
   */
  private static volatile UserCache userCache;

  /**
   * A user created locally in the event that there is no user cache.
   */
  private static User localUser;

  /**
   * A security token set if the user logged in locally in the event that there
   * is no user cache.
   */
  private static String localSecurityToken;

  /**
   * Holds a reference to the event listener list.
   */
  private static EventListenerList eventListenerList = new EventListenerList();

  /** Credentials provider interface */
  private static ICredentialsProvider credentialsProvider;

  /** The reference to the current ITKOSecurityHelper or null for none */
  private static volatile ISecurityHelper secHelper;

  /** flag for indicating if security is turned on */
  private static boolean securityEnabled;
  
  /** Securtiy enabled cache */
  private static Map<ServiceName, Boolean> secEnabledCache =
    new ConcurrentHashMap<ServiceName, Boolean>();

  /** Spring Security Authentication Manager access */
  private static GenericXmlApplicationContext context;
  
  /**
   * Initializes the user cache for the current run.
   * 
   * @param maxIdleTime
   *          the maximum idle time of a user session.
   */
  public static void initializeUserCache(long maxIdleTime) {
    // The previous cache is destroyed before being replaced, so a second initialization does not
    // leave two caches alive.
    if (userCache != null) {
      userCache.destroy();
    }
    userCache = new UserCache(maxIdleTime);
  }

  /**
   * Gets the user cache.
   * 
   * @return the user cache.
   */
  public static UserCache getUserCache() {
    return userCache;
  }

  /**
   * Gets the current security token.
   * 
   * @return the security token.
   */
  public static String getCurrentSecurityToken() {
    // get the thread specific token if it exists
    String securityToken = securityTokenOverride.get();
    // A thread-local override wins. Otherwise every thread falls back to the process-wide token
    // set by the last local login.
    return (securityToken == null) ? localSecurityToken : securityToken;
  }

  /**
   * Sets the current security token.
   * 
   * @param securityToken
   *          the security token
   */
  public static void setCurrentSecurityToken(String securityToken) {
    // check for valid security token
    if (securityToken == null) {
      // this reverts back to default inherited by subthreads
      securityTokenOverride.remove();
    } else {
      // this is to update for this thread only
      securityTokenOverride.set(securityToken);
      // typically this should get overridden by subthreads
      if (userCache != null) {
        // Referencing the session keeps it from expiring under the cache's maximum idle time.
        userCache.userSessionReferenced(securityToken);
      }
    }
  }

  /**
   * Validates the specified security token.
   * 
   * @param token
   *          the security token.
   * 
   * @return true if the token is valid.
   */
  public static boolean isSecurityTokenValid(String token) {
    // Without a user cache, every token, including null, is treated as valid.
    if (userCache == null) {
      return true;
    }

    TestRegistry testRegistry = Environment.getTestRegistry();
    // With a cache but no registry reference, no token can be validated.
    if (testRegistry == null) {
      return false;
    }

    try {
      if (!isSecurityEnabled(testRegistry)) {
        return true;
      }
      // Once security is enabled, a null token belongs to no user and is not valid.
      if (token == null) {
        return false;
      }

      User user = userCache.getUser(token);
      if (user == null) {
        try {
          // This falls back to the registry for tokens not yet cached. Unlike getCurrentUser, a
          // found user is not added to the cache here.
          user = testRegistry.getSessionUser(token);
        } catch (Throwable t) {
          log.error("An error occurred trying to retrieve a user from its security token.", t);
        }
      }
      if (user == null) {
        return false;
      }
    } catch (RemoteException e) {
      log.error("An error occurred determining if security is enabled in the registry.", e);
      return false;
    }
    return true;
  }

  /**
   * Gets the current user logged in locally or to the registry. This has the
   * side effect of retrieving the user from the registry if it is not in the
   * user cache.
   * 
   * @return the user or null if there is no user.
   */
  public static User getCurrentUser() {
    String token = getCurrentSecurityToken();

    User user = null;
    if (userCache != null) {
      TestRegistry testRegistry = Environment.getTestRegistry();
      if (testRegistry == null) {
        if (log.isWarnEnabled()) {
          log.warn("Couldn't obtain a registry reference.");
        }
        return user;
      }
      try {
        if (isSecurityEnabled(testRegistry)) {
          if (Environment.isL2w() && localUser != null) {
            // The light workstation's login stores its user locally, with no security token.
            user = localUser;
          } else if (token != null) {
            user = userCache.getUser(token);
            if (user == null) {
              try {
                user = testRegistry.getSessionUser(token);
                if (user != null) {
                  // A user fetched from the registry is cached so the next lookup for this token
                  // stays local.
                  userCache.establishUserSession(user, token);
                }
              } catch (Throwable t) {
                log.error("An error occurred trying to retrieve a user from its security token.", t);
              }
            }
          }
        } else {
          // if the security is not on, return a default user
          user = ACL_HELPER.createDefaultUser();
        }
      } catch (RemoteException e) {
        log.error("An error occurred determining if security is enabled in the registry.", e);
      }
    } else {
      // With no user cache, the user from the last local login is returned, whatever the token.
      user = getCurrentLocalUser();
    }

    return user;
  }

  /**
   * Gets the current user logged in locally. This does not have the side effect
   * of retrieving the user from the registry.
   * 
   * @return the locally logged in user or null if there is no user.
   */
  public static User getCurrentLocalUser() {
    return localUser;
  }

  /**
   * Creates a thread wrapping the argument with a <code>PermissionedThread</code>
   * that uses the current security token and is detatched (doesn't hold the JVM
   * open).
   * 
   * @param runnable
   *          the runnable to wrap
   * 
   * @return the new thread
   */
  public static Thread createThread(Runnable runnable) {
    return createThread(runnable, null, true);
  }

  /**
   * Creates a thread wrapping the argument with a <code>PermissionedThread</code>
   * that uses the current security token and is detatched (doesn't hold the JVM
   * open).
   * 
   * @param runnable
   *          the runnable to wrap
   * @param name
   *          the name of the thread
   * 
   * @return the new thread
   */
  public static Thread createThread(Runnable runnable, String name) {
    return createThread(runnable, name, true);
  }

  /**
   * Creates a thread wrapping the argument with a <code>PermissionedThread</code>
   * that uses the current security token.
   * 
   * @param runnable
   *          the runnable to wrap
   * @param name
   *          the name of the thread
   * @param daemon
   *          the flag to make this thread a daemon thread
   * 
   * @return the new thread
   */
  public static Thread createThread(Runnable runnable, String name, boolean daemon) {
    // The token is captured now, on the creating thread, not when the new thread starts.
    Thread thread = new PermissionedThread(runnable, getCurrentSecurityToken());
    if (name != null) {
      thread.setName(name);
    }
    // Threads default to daemon through the shorter overloads, so they do not keep the JVM alive.
    thread.setDaemon(daemon);
    return thread;
  }

  /**
   * Performs a permission check using the current user.
   * 
   * @param permission
   *          the permission to look for
   * 
   * @return true if the current user can perform the specified activity.
   */
  public static boolean canCurrentUserPerformActivity(IActivity permission) {
    return canCurrentUserPerformActivity(permission, true);
  }

  /**
   * Performs a permission check using the current user.
   * 
   * @param permission
   *          the permission to look for
   * @param createAuditLogEntry
   *          true if an audit log entry should be created
   * 
   * @return true if the current user can perform the specified activity.
   */
  public static boolean canCurrentUserPerformActivity(IActivity permission, boolean createAuditLogEntry) {
    User user = getCurrentUser();
    // With no current user the check fails closed and no audit entry is written.
    return (user != null && user.canPerformActivity(permission, createAuditLogEntry));
  }

  /**
   * Performs a permission check using the current user.
   * 
   * @param permission
   *          the permission to look for
   * @param objectId
   *          what the operation acts on, for the audit log
   * @param objectType
   *          other details for the audit log
   * 
   * @return true if the current user can perform the specified activity.
   */
  public static boolean canCurrentUserPerformActivity(IActivity permission, String objectId, String objectType) {
    User user = getCurrentUser();
    return (user != null && user.canPerformActivity(permission, AuditLog.getAuditLog(user,
                                                                                permission,
                                                                                objectId,
                                                                                objectType)));
  }

  /**
   * Creates an audit log entry.
   * 
   * @param userId
   *          the user id to be used
   * @param role
   *          the role of the user to be used
   * @param activityName
   *          the name of the activity performed
   * @param result
   *          the result of the activity performed
   */
  public static void createAuditLogEntry(String userId, String role, String activityName, boolean result) {
    AuditLog auditLog = AuditLog.getAuditLog(userId, role, activityName, null, result);

    TestRegistry testRegistry = Environment.getTestRegistry();
    if (testRegistry != null) {
      try {
        testRegistry.createAuditLogEntry(auditLog);
      } catch (RemoteException e) {
        log.error("Couldn't create audit log entry.", e);
      }
    } else {
      log.error("Couldn't create audit log entry: no connection to registry.");
    }
  }

  /**
   * Performs a permission check using the current user.
   * 
   * @param permission
   *          the permission to look for
   * @param auditLog
   *          the object to be used for the audit log
   * 
   * @return true if the user can perform the specified activity.
   */
  public static boolean canCurrentUserPerformActivity(IActivity permission, AuditLog auditLog) {
    User user = getCurrentUser();
    return (user != null && user.canPerformActivity(permission, auditLog));
  }

  /**
   * Performs a numeric limit permission check using the current user.
   * 
   * @param permission
   *          the associated activity for the limit
   * @param limitType
   *          the numeric limit type to be included in the check
   * 
   * @return true if the current user may perform the specified numeric limit
   *         activity.
   */
  public static boolean canCurrentUserPerformActivity(IActivity permission, IActivityNumericLimit limitType) {
    return canCurrentUserPerformActivity(permission, limitType, true);
  }

  /**
   * Performs a numeric limit permission check using the current user.
   * 
   * @param permission
   *          the associated activity for the limit
   * @param limitType
   *          the numeric limit type to be included in the check
   * @param createAuditLogEntry
   *          true if an audit log entry should be created
   * 
   * @return true if the current user may perform the specified numeric limit
   *         activity.
   */
  public static boolean canCurrentUserPerformActivity(IActivity permission, IActivityNumericLimit limitType,
                                                      boolean createAuditLogEntry) {
    User user = getCurrentUser();
    if (user != null) {
      int value = user.getNumericLimit(limitType, permission, createAuditLogEntry);
      // A limit of -1 means unlimited. A limit of 0 denies, and any positive count allows. For
      // example, a limit of 3 returns true and 0 returns false.
      return (value == -1 || value > 0);
    }
    return false;
  }

  /**
   * Performs a numeric limit permission check using the current user.
   * 
   * @param permission
   *          the associated activity for the limit
   * @param limitType
   *          the numeric limit type to be included in the check
   * @param objectId
   *          what the operation acts on, for the audit log
   * @param objectType
   *          other details for the audit log
   * 
   * @return true if the current user may perform the specified numeric limit
   *         activity.
   */
  public static boolean canCurrentUserPerformActivity(IActivity permission, IActivityNumericLimit limitType,
                                                      String objectId, String objectType) {
    User user = getCurrentUser();
    if (user != null) {
      int value = user.getNumericLimit(limitType, permission, AuditLog.getAuditLog(
                                                                               user,
                                                                               permission,
                                                                               objectId,
                                                                               objectType));
      // This uses the same rule as above: -1 or a positive limit allows, and 0 or any other
      // negative value denies.
      return (value == -1 || value > 0);
    }
    return false;
  }

  /**
   * Gets the numeric limit of the specified activity for the current user.
   * 
   * @param limitType
   *          the activity number limit type used to defined the limit.
   * @param permission
   *          the activity corresponding to the number limit
   * @param createAuditLogEntry
   *          true if an audit log entry should be created
   * 
   * @return the number for the activity or -1 if unlimited.
   */
  public static int getActivityNumericLimitForCurrentUser(IActivityNumericLimit limitType, IActivity permission,
                                                          boolean createAuditLogEntry) {
    User user = getCurrentUser();
    return (user == null) ? 0 : user.getNumericLimit(limitType, permission, createAuditLogEntry);
  }

  /**
   * Gets the list items of the specified activity for the current user.
   * 
   * @param activity
   *          the activity
   * 
   * @return the list items for the activity.
   */
  public static List<ActivityListItem> getActivityListItemsForCurrentUser(IActivity activity) {
    User user = getCurrentUser();
    return (user == null) ? new ArrayList<ActivityListItem>() : user.getListItemsForActivity(activity);
  }

  /**
   * Gets an access denied message for the specified user and activity.
   * 
   * @param user
   *          the current user
   * @param permission
   *          the desired permission
   * 
   * @return an access denied message.
   */
  public static String getAccessDeniedMessage(User user, IActivity permission) {
    if (user != null) {
      return ModuleLegacy.resources.get("lisa.acl.denied.message", new String[] {
          user.getUniqueId(), permission.getName()
      });
    }
    return ModuleLegacy.resources.get("lisa.acl.no.authenticated.user");
  }

  /**
   * Gets an access denied message for the current user.
   * 
   * @param permission
   *          the desired permission
   * 
   * @return an access denied message.
   */
  public static String getAccessDeniedMessageForCurrentUser(IActivity permission) {
    User user = getCurrentUser();
    if (user != null) {
      return ModuleLegacy.resources.get("lisa.acl.denied.message", new String[] {
          user.getUniqueId(), permission.getName()
      });
    }
    return ModuleLegacy.resources.get("lisa.acl.no.authenticated.user");
  }

  // ############################################
  // Security Helper usage methods
  // ############################################

  /**
   * Creates a custom activity in the registry database for use by active roles.
   * 
   * @param name
   *          the name of the activity
   * @param description
   *          the description of the activity
   * @param defaultValue
   *          a default value to assign, or null for do not assign
   * @param isPassword
   *          true if the value should be managed as a password, false if it
   *          should be plain text
   * @param roleName
   *          the parent item of the activity
   */
  public static void createCustomActivityItem(String name, String description, String defaultValue, boolean isPassword,
      String roleName) {
    // only create it if security is enabled
    if (isSecurityEnabled()) {
      // only if there is a helper library
      if (secHelper == null) {
        // The helper is loaded lazily and kept once created. If loading fails it stays null and is
        // retried on the next call.
        secHelper = loadSecurityHelper();
      }
      if (secHelper != null) {
        secHelper.createCustomPermission(name, description, defaultValue, isPassword, roleName);
      }
    }
  }

  /**
   * Checks to be sure a custom activity in the registry database exists for use
   * by active roles.
   * 
   * @param name
   *          the name of the activity
   * 
   * @return true if the activity exists.
   */
  public static boolean hasCustomActivityItem(String name) {
    // only check it if security is enabled
    if (isSecurityEnabled()) {
      // only if there is a helper library
      if (secHelper == null) {
        secHelper = loadSecurityHelper();
      }
      if (secHelper != null) {
        return secHelper.hasCustomPermission(name);
      }
    }
    return false;
  }

  /**
   * Removes a custom activity in the registry database for use by active roles.
   * 
   * @param name
   *          the name of the activity to remove
   */
  public static void removeCustomActivityItem(String name) {
    // only remove it if security is enabled
    if (isSecurityEnabled()) {
      // only if there is a helper library
      if (secHelper == null) {
        secHelper = loadSecurityHelper();
      }
      if (secHelper != null) {
        secHelper.removeCustomPermission(name);
      }
    }
  }

  /**
   * Get the value of the specified custom activity for the current user
   * 
   * @param uid
   *          the uniqueid of the activity
   * @param isPassword
   *          return true if the value should be returned as a password,
   *          false for plain text
   * 
   * @return the value for the required activity or null if no value set
   */
  public static String getCustomActivityValueForCurrentUser(String uid, boolean isPassword) {
    User user = getCurrentUser();
    return (user == null) ? null : user.getCustomActivityValue(uid, isPassword);
  }

  // ##############################################
  // Security enabled and loading methods
  // ##############################################
  
  /**
   * Checks to see if security is enabled.
   * 
   * @return true if security is enabled.
   */
  public static boolean isSecurityEnabled() {
    TestRegistry testRegistry = Environment.getTestRegistry();
    try {
      // This refreshes the shared flag. If the registry call fails, the flag stays false because
      // the per-registry method sets it before rethrowing, and that false is returned.
      securityEnabled = testRegistry != null && isSecurityEnabled(testRegistry);
    } catch (RemoteException e) {
      log.error("An error occurred determining if security is enabled in the registry.", e);
    }
    return securityEnabled;
  }

  /**
   * Checks to see if security is enabled for a given registry. The result is
   * cached per registry service name. If the registry call fails, the error is
   * logged, nothing is cached and the exception is rethrown.
   * 
   * @param testRegistry the registry to check
   * @return true if security is enabled for the registry
   * @throws RemoteException if the underlying registry call throws 
   * an exception
   */
  private static boolean isSecurityEnabled(TestRegistry testRegistry) throws RemoteException {
    // A null registry is rejected here, so callers that may have no registry check for null before
    // calling.
    if (testRegistry == null) {
      throw new NullPointerException("null test registry not allowed");
    }
    Boolean cachedResult = secEnabledCache.get(testRegistry.getServiceName());
    if (cachedResult == null) {
      try {
        // The lookup runs only on a cache miss. Both the shared flag and the per-registry cache
        // are updated from one result, so later calls for the same service name skip the remote
        // call.
        securityEnabled = cachedResult = testRegistry.isSecurityEnabled();
      }
      catch(RemoteException e) {
        log.error("An error occurred determining if security is enabled in the registry.", e);
        securityEnabled = false;
        throw e;
      }
      // Only a successful lookup gets here and is cached. A failed lookup leaves the service name
      // uncached, so it is queried again.
      secEnabledCache.put(testRegistry.getServiceName(), cachedResult);
    }
    // This returns the cached entry for this registry's service name.
    return cachedResult;
  }
  
  /**
   * Loads the security helper class provided by the ACL helper.
   * 
   * @return the security helper or null
   */
  private static ISecurityHelper loadSecurityHelper() {
    ISecurityHelper secHelper = null;
    try {
      Class<?> secHelperClass = ACL_HELPER.getSecurityHelperClass();
      if (secHelperClass != null) {
        // The helper class must have a public no-argument constructor. Any failure is logged at
        // debug level only and yields null.
        secHelper = (ISecurityHelper) secHelperClass.newInstance();
      }
    } catch (Exception e) {
      log.debug("Couldn't create instance of ISecurityHelper", e);
    }
    return secHelper;
  }

  /**
   * Gets the credentials for authentication.
   * 
   * @return A map of credentials to use to authenticate.
   */
  public static Map<String, String> getCredentials() throws RemoteException {
    ICredentialsProvider credentialsProvider = getCredentialsProvider();
    return credentialsProvider.getCredentials();
  }

  /**
   * Gets the credentials for authentication from the command line arguments or from
   * system properties.
   * 
   * @param commandLineArgs the command line arguments
   * @return A map of credentials to use to authenticate.
   */
  public static Map<String, String> getCredentials(String[] commandLineArgs)
      throws RemoteException {
    ICredentialsProvider credentialsProvider = getCredentialsProvider();
    return credentialsProvider.getCredentials(commandLineArgs);
  }

  /**
   * Gets the saved credentials for authentication.
   * 
   * @return A map of credentials to use to authenticate.
   */
  public static Map<String, String> getSavedCredentials()
      throws RemoteException {
    ICredentialsProvider credentialsProvider = getCredentialsProvider();
    return credentialsProvider.getSavedCredentials();
  }

  /**
   * Gets and loads the credential provider based on the lisa.acl.auth.module.impl
   * system property.
   * 
   * @return the credentials provider
   */
  static ICredentialsProvider getCredentialsProvider() {
    final String MODULE_IMPL = "lisa.acl.auth.module.impl";
    final String ITKO_AUTHENTICATION_MODULE ="com.obvelor.lisa.acl.standards.ITKOAuthenticationModule";
    final String BASE_LDAP_AUTHENTICATION_MODULE ="com.obvelor.lisa.acl.custom.BaseLDAPAuthenticationModule";
    if(Environment.isL2w())
    {
      // In L2W mode a new provider is created on every call and replaces the stored one. Other
      // modes reuse the first provider built.
      credentialsProvider = new L2WCredentialsProvider();
    }
    else
    {
      if (null == credentialsProvider) {
        String moduleClassName = EnvProperties.getProperty(MODULE_IMPL);
        // An unset property, or either built-in module name, uses the local CredentialsProvider
        // with no registry call.
        if (moduleClassName == null
            || ITKO_AUTHENTICATION_MODULE.equals(moduleClassName)
            || BASE_LDAP_AUTHENTICATION_MODULE.equals(moduleClassName)
        ) {
          credentialsProvider = new CredentialsProvider();
        } else {
          TestRegistry registry = Environment.getTestRegistry();
          // A custom module needs the registry, because the class name and class path come from
          // there.
          if (registry == null) {
            throw new AuthenticationException(ModuleCore.resources.get("autogen.test.LisaSecurityManager.str.0"));
          }
          String authenticationModuleClassName = null;
          URL[] authenticationModuleClassUrls = null;
          try {
            // get class name of authentication module
            authenticationModuleClassName = registry.getAuthenticationModuleClassName();
            // get the class URL
            authenticationModuleClassUrls = registry.getAuthenticationModuleURLs();
          } catch (RemoteException e) {
            log.error("Couldn't get authentication module class name or class path URL.", e);
            throw new AuthenticationException(e);
          }
          log.info("Authentication module class name=" + authenticationModuleClassName);
          // The class name reported by the registry is used, not the value of the property.
          credentialsProvider = loadCredentialProvider(authenticationModuleClassName, authenticationModuleClassUrls);
        }
      }
    }
    return credentialsProvider;
  }

  /**
   * Loads the module specified in a credentials helper module.
   * 
   * @return the credentials module that was loaded
   * @throws AuthenticationException if the module can't be instantiated
   */
  static ICredentialsProvider loadCredentialProvider(String moduleClassName, URL[] moduleClassUrls) {
    ICredentialsProvider credentialProvider = null;
    try {
      if (moduleClassUrls != null) {
        // The module loader delegates to this class's loader, so shared interfaces such as
        // ICredentialsProvider resolve to the same class.
        ClassLoader moduleClsLoader = new URLClassLoader(moduleClassUrls, LisaSecurityManager.class.getClassLoader());
        credentialProvider = (ICredentialsProvider) Class.forName(moduleClassName, true, moduleClsLoader).newInstance();
      } else {
        // With no URLs, the class must already be on the current class path.
        credentialProvider = (ICredentialsProvider) Class.forName(moduleClassName).newInstance();
      }
    } catch (Exception e) {
      log.debug("Couldn't create instance of authentication module class: " + moduleClassName, e);
      // Every loading failure, including a class that is not an ICredentialsProvider, surfaces as
      // AuthenticationException.
      throw new AuthenticationException(e);
    }
    log.info("Authentication module class = " + credentialProvider.getClass());
    
    return credentialProvider;
  }
  /*
   * Used to initialize the heart beat thread in case of L2W successful login
   */
  public static void initiateHeartBeat(Map<String,String> MapCreds )
  {
    L2WRegistryHeartBeat l2wHeartBeat=L2WRegistryHeartBeat.retrieveInstance();
    // The heartbeat targets the registry_url entry of the credentials map.
    l2wHeartBeat.start(MapCreds.get("registry_url")); 
  }
  
  /*
   * Method used to check if user is trying to connect to an older version v1 with new client 
   * returns true if proper version consists of API v2
   */
  private static boolean checkforValidVersion() throws Exception{
    try{
      VSEClient vseClient = new VSEClient((String)LisaPrefs.getPersistentPref("ITKOAuthenticationModule.registryUrl"));
      vseClient.getVSEs();
      
    }
    catch(Exception ex){
      // Only an HTTP 404 from the VSE listing is treated as a registry without the v2 API. That
      // case shows an error dialog and skips the heartbeat. Any other failure is swallowed and
      // counts as valid.
      if(ex instanceof RetrofitError && ((RetrofitError)ex).getResponse() != null
          && ((RetrofitError)ex).getResponse().getStatus() == 404)
      {
        log.error("User might be trying to connect to the version which does not support V2 API", ex);
        LisaGuiPanel.errorMsg(LisaFrame.getInstance(),ModuleL2W.resources.get("gui.error.title"),
            ModuleL2W.resources.get("gui.error.version.msg"));
        return false;
      }
    }
    return true;
  }
  /*
   * Used for specifying user's identity to the application or registry.
   * Returns the authenticated user
   */
  public static User authenticateUser(Map<String, String> credentials) throws RemoteException {

    User authUser = null;
    if(Environment.isL2w())
    {
      // In L2W mode the user is stored locally without creating a registry session or security
      // token.
      authUser = authenticate(credentials);
      setUser(authUser);
      try
      {
        if(checkforValidVersion())
        {
          initiateHeartBeat(credentials);
        }
      }
      catch(Exception e)
      {
        log.error("Authentication Error", e);
        // A version-check or heartbeat failure is reported as an authentication error even though
        // the user is already set.
        throw new AuthenticationException(ModuleCore.resources.get("autogen.test.LisaSecurityManager.str.0"));
      }
    }
    else
    {
      TestRegistry registry = Environment.getTestRegistry();
      if (registry == null) {
        throw new AuthenticationException(ModuleCore.resources.get("autogen.test.LisaSecurityManager.str.0"));
      }
      String principal = credentials.get("username");
      String credential = credentials.get("password");
      authUser = authenticate(principal, credential);
      // This creates the registry session and stores the token. A null user or a user without a
      // unique id throws AuthenticationException here.
      setupUserSession(registry, authUser);
    }
    
    return authUser;
  }
  
  /*
   * Used for specifying user's identity to the application or registry.
   * Returns the authenticated user
   */
  public static User authenticate(Map<String, String> credentials) throws RemoteException {

    User authUser = null;
    try {
      // get authentication manager
      AuthenticationManager authenticationManager = getAuthenticationManager();
      authUser = authenticate(authenticationManager, credentials);
    } catch (Exception e) {
      log.error("Authentication Error", e);
      throw e;
    }
    return authUser;
  }
  
  /**
   * Used for specifying user's identity to the application or registry.
   * Returns the authenticated user
   */
  public static User authenticate(String principal, String credential) throws RemoteException {

    User authUser = null;

    try {
      // get authentication manager
      AuthenticationManager authenticationManager = getAuthenticationManager();
      authUser = authenticate(authenticationManager, principal, credential);
    } catch (Exception e) {
      log.error("Authentication Error", e);
      throw e;
    }

    return authUser;
  }

  /**
   * Gets a spring security authentication manager.
   * 
   * @return the authentication manager.
   */
  protected static AuthenticationManager getAuthenticationManager() {
    // The Spring context is built once, on first use, with a profile chosen from the registry type
    // at that moment.
    if (context == null) {
      initializeSpringSecurity(Environment.getTestRegistry());
    }
    
    AuthenticationManager authenticationManager = null;
    if (Environment.isL2w()) {
      // L2W and standard logins use different bean names from the same context.
      authenticationManager = (AuthenticationManager) context.getBean(AUTHENTICATION_MANAGER_L2W);
    } else {
      authenticationManager = (AuthenticationManager) context.getBean(AUTHENTICATION_MANAGER);
    }
    return authenticationManager;
  }

   /**
    * Creates the Spring Security application context, using the client profile
    * for a registry client and the server profile otherwise.
    * 
    * @see org.springframework.context.ApplicationContext
    */
   public static void initializeSpringSecurity(TestRegistry registry) {
     // A RegistryClient means this process talks to a remote registry, so the client profile is
     // used. Anything else, including a null registry, gets the server profile.
     String profile = (registry instanceof RegistryClient) ? CLIENT_PROFILE : SERVER_PROFILE;

     context = new GenericXmlApplicationContext();
     context.getEnvironment().setActiveProfiles(profile);
     context.load("classpath:applicationContext-security.xml");
     context.refresh();
   }
   
   private static User authenticate(AuthenticationManager authenticationManager, String principal,
       String credential) {
     User user = null;
     // request auth for user
     UsernamePasswordAuthenticationToken authRequest = new UsernamePasswordAuthenticationToken(principal,
       credential);
     // authenticate user
     Authentication authResult = authenticationManager.authenticate(authRequest);
     // get results from authentication
     Object authDetails = authResult.getPrincipal();
     // Authentication providers may return the User either as principal or as details. The
     // principal is preferred, and null results if neither is a User.
     if (authDetails instanceof User) {
       user = (User) authDetails;
     } else {
       authDetails = authResult.getDetails();
       if (authDetails instanceof User) {
         user = (User) authDetails;
       }
     }

     return user;

   }
   
   private static User authenticate(AuthenticationManager authenticationManager, Map<String,String> loginData) {
     User user = null;
     // request auth for user
     String principal = loginData.get("username");
     // The whole login map is passed as credentials, so the L2W manager can read entries other
     // than the password.
     UsernamePasswordAuthenticationToken authRequest = new UsernamePasswordAuthenticationToken(principal,
       loginData);
     // authenticate user
     Authentication authResult = authenticationManager.authenticate(authRequest);
     // get results from authentication
     Object authDetails = authResult.getPrincipal();
     if (authDetails instanceof User) {
       user = (User) authDetails;
     } else {
       authDetails = authResult.getDetails();
       if (authDetails instanceof User) {
         user = (User) authDetails;
       }
     }
     return user;
   }
   
   public static class UserSessionInfo {
     User user;
     String securityToken;
    public UserSessionInfo(User user, String securityToken) {
      super();
      this.user = user;
      this.securityToken = securityToken;
    }
    
    public User getUser() {
      return user;
    }
    public String getSecurityToken() {
      return securityToken;
    }
     
   }
  public static UserSessionInfo authenticateUser(String username, String password) throws RemoteException {
    return authenticateUser(username,password,Environment.getAppName());
  }

  public static UserSessionInfo authenticateUser(String username, String password, String appName) throws RemoteException {
    // The canonical host name serves as both app host and client host unless a caller gives them
    // separately.
    return authenticateUser(username,password, appName, OSUtils.getCanonicalHostName());
  }

  public static UserSessionInfo authenticateUser(String username, String password, String appName, String appHost) throws RemoteException {
    return authenticateUser(username,password, appName, appHost, appHost);
  }
  /*
   * Used for specifying user's identity to the application or registry.
   * Raise exception on failed login.
   * Returns the authenticated user
   */
  public static UserSessionInfo authenticateUser(String username, String password, String appName, String appHost, String appClientHost) throws RemoteException {
    TestRegistry registry = Environment.getTestRegistry();
    if (registry == null) {
      throw new AuthenticationException(ModuleCore.resources.get("autogen.test.LisaSecurityManager.str.0"));
    }
    
    
    AuthenticationManager authenticationManager = getAuthenticationManager();
    
    User authUser = null;
    try {
      authUser = authenticate(authenticationManager, username,password);
    } catch (Exception e) {
      log.error("Authentication Error", e);
      throw e;
    }

    // The returned info carries the token that was created. The same token is also stored as the
    // process-wide local token.
    return new UserSessionInfo(authUser, setupUserSession2(registry, authUser, appName, appHost, appClientHost));
    
  }

  /**
   * Checks if a default user should be used and returns it, or null if isn't.
   *
   * @return a user or null if none is specified.
   *
   * @throws RemoteException if the registry gave up.
   */
  @Nullable
  public static User authenticateDefaultRuntimeUser() throws RemoteException {
    if (useDefaultRuntimeUser()) {
      TestRegistry registry = Environment.getTestRegistry();
      if (registry == null) {
        throw new AuthenticationException(ModuleCore.resources.get("autogen.test.LisaSecurityManager.str.0"));
      }
      // Returns null when the property is off, so callers must fall back to an explicit login.
      return setupUserSession(registry, ACL_HELPER.createDefaultRuntimeUser());
    }
    return null;
  }

  private static boolean useDefaultRuntimeUser() {
    // The default runtime user is used only when lisa.acl.use.runtime parses as true. The default
    // is false.
    return Boolean.parseBoolean(Environment.getProperty("lisa.acl.use.runtime",
                                                        Boolean.toString(false)));
  }

  /**
   * Checks if a default user should be used and returns it, or null if isn't.
   *
   * @return a user or null if none is specified.
   *
   * @throws RemoteException if the registry gave up.
   */
  public static User authenticateDefaultRuntimeUser(String userId) throws RemoteException {
    if (useDefaultRuntimeUser()) {
      TestRegistry registry = Environment.getTestRegistry();
      if (registry == null) {
        throw new AuthenticationException(ModuleCore.resources.get("autogen.test.LisaSecurityManager.str.0"));
      }
      return setupUserSession(registry, ACL_HELPER.createDefaultRuntimeUser(userId));
    }
    return null;
  }
  
  /**
   * Helper used for unit tests to set up the localSecurityToken
   */
  public static void setupUserSessionForUnitTests(String userId, String localSecurityToken) throws RemoteException {
    User defaultRuntimeUser = ACL_HELPER.createDefaultRuntimeUser(userId);
    if (defaultRuntimeUser == null || defaultRuntimeUser.getUniqueId() == null) {
      throw new AuthenticationException(ModuleCore.resources.get("autogen.test.LisaSecurityManager.str.1"));
    }
    setUser(defaultRuntimeUser);
    // The token is set directly without a registry session, so only local lookups see it.
    LisaSecurityManager.localSecurityToken = localSecurityToken;    
  }

  /**
   * Checks if a default user should be used and returns it, or null if isn't.
   *
   * @return a user or null if none is specified.
   *
   * @throws RemoteException if the registry gave up.
   */
  public static UserSessionInfo authenticateDefaultRuntimeUser2(String userId) throws RemoteException {
    return authenticateDefaultRuntimeUser2(userId, Environment.getAppName());
  }

  public static UserSessionInfo authenticateDefaultRuntimeUser2(String userId, String appName) throws RemoteException {
    return authenticateDefaultRuntimeUser2(userId, appName, OSUtils.getCanonicalHostName());
  }
  
  public static UserSessionInfo authenticateDefaultRuntimeUser2(String userId, String appName, String appHost) throws RemoteException {
    return authenticateDefaultRuntimeUser2(userId, appName, appHost, appHost);
  }
  /**
   * Checks if a default user should be used and returns it, or null if isn't.
   *
   * @return a user or null if none is specified.
   *
   * @throws RemoteException if the registry gave up.
   */
  public static UserSessionInfo authenticateDefaultRuntimeUser2(String userId, String appName, String appHost, String appClientHost) throws RemoteException {
    if (useDefaultRuntimeUser()) {
      TestRegistry registry = Environment.getTestRegistry();
      if (registry == null) {
        throw new AuthenticationException(ModuleCore.resources.get("autogen.test.LisaSecurityManager.str.0"));
      }
      User defaultRuntimeUser = ACL_HELPER.createDefaultRuntimeUser(userId);
      return new UserSessionInfo(defaultRuntimeUser, setupUserSession2(registry, defaultRuntimeUser, appName, appHost, appClientHost));
    }
    return null;
  }

  /**
   * Establishes the specified user as the current user.
   * This has the side effect of retrieving the current security token.
   *
   * @param registry the registry to which to connect.
   * @param user the user to set.
   * @return the user passed.
   *
   * @throws RemoteException if the registry gave up.
   * @throws AuthenticationException if the user is null or has no unique id.
   */
  private static User setupUserSession(TestRegistry registry, User user) throws RemoteException {
    if (user != null && user.getUniqueId() != null) {
      String localSecurityToken;
      try {
        localSecurityToken = registry.createUserSession(user, OSUtils.getCanonicalHostName(),
                                                        Environment.getAppName(), OSUtils.getCanonicalHostName());
      }
      catch(RemoteException re) {
        if (re.getCause() instanceof NoSuchMethodException) {
          localSecurityToken = registry.createUserSession(user);
        }
        else {
          // Any other remote failure propagates, and the local user and token are left unchanged.
          throw re;
        }
      }
      // The user and token are stored only after the session call succeeds, so a failed login
      // keeps the previous identity.
      setUser(user);
      LisaSecurityManager.localSecurityToken = localSecurityToken;
      return user;
    }
    throw new AuthenticationException(ModuleCore.resources.get("autogen.test.LisaSecurityManager.str.1"));
  }
  
  private static String setupUserSession2(TestRegistry registry, User user, String appName, String appHost, String appClientHost) 
  throws RemoteException {
    if (user != null && user.getUniqueId() != null) {
      String localSecurityToken;
      try {
        localSecurityToken = registry.createUserSession(user, appClientHost, appName, appHost);
      }
      catch(RemoteException re) {
        if (re.getCause() instanceof NoSuchMethodException) {
          // This is the same fallback as in setupUserSession. Registries without the four-argument
          // call still get a session, just without app and host details.
          localSecurityToken = registry.createUserSession(user);
        }
        else {
          throw re;
        }
      }
      setUser(user);
      LisaSecurityManager.localSecurityToken = localSecurityToken;
      return localSecurityToken;
    }
    throw new AuthenticationException(ModuleCore.resources.get("autogen.test.LisaSecurityManager.str.1"));
  }

  /**
   * Gets the current user logged in locally or to the registry. This has a side
   * effect of retrieving the current security token.
   * 
   * @param commandLineArgs
   *          the command line arguments
   * @return the current user or null if there isn't one.
   */
  public static User authenticateUserFromCommandLine(String[] commandLineArgs) throws Exception {
    Map<String, String> creds = getCredentials(commandLineArgs);
    return authenticateUser(creds);
  }

  /**
   * Gets the current user logged in locally or to the registry. This has a side
   * effect of retrieving the current security token.
   * 
   * @param useSavedCredentials
   *          not used
   */
  public static User authenticateUserFromGUI(boolean useSavedCredentials) throws Exception {
    User user = null;
    Map<String, String> creds = getCredentials();
    if (creds != null) {
      user = authenticateUser(creds);
    }
    return user;
  }

  /**
   * Assigns a user to be the current.
   * 
   * @param user
   *          the user to set as the current.
   */
  private static void setUser(User user) {
    User oldUser = localUser;
    localUser = user;
    // The event fires only when the reference actually changes. In L2W mode no listener is ever
    // notified of user changes.
    if (user != oldUser && !Environment.isL2w()) {
      firePropertyChange(LisaSecurityManager.class, "user", oldUser, user);
    }
  }

  public static void logout() {
    // Logout acts only when no user cache exists. With a cache, sessions are handled by the cache
    // and this call does nothing.
    if (userCache == null) {
      String securityToken = localSecurityToken;
      // The token is cleared before the remote call, so a failed destroy still logs the local user
      // out.
      localSecurityToken = null;
      if (securityToken != null) {
        try {
          // Any failure here, including a missing registry, is logged and does not stop the user
          // being cleared.
          Environment.getTestRegistry().destroyUserSession(securityToken);
        } catch (Throwable t) {
          log.error("An error occurred logging the current user out.", t);
        }
      }
      setUser(null);
    }
  }

  /**
   * Helper class used to wrap a runnable in with a <code>PermissionedThread</code>.
   */
  private static final class PermissionedThread extends Thread {
    private String securityToken;

    /**
     * Creates a new instance of
     * <code>PermissionedThread</code>.
     *
     * @param runnable
     *          the runnable to wrap
     * @param securityToken
     *          the security token to bind to before calling run.
     */
    PermissionedThread(Runnable runnable, String securityToken) {
      super(runnable);
      this.securityToken = securityToken;
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
      // The captured token is bound before the wrapped runnable runs, so permission checks inside
      // it see the creator's identity. A null token clears any override instead.
      setCurrentSecurityToken(securityToken);
      super.run();
    }
  }

  /**
   * Adds a <code>PropertyChangeListener</code> to the list of
   * <code>PropertyChangeListeners</code>.
   * 
   * @param propertyChangeListener
   *          the <code>PropertyChangeListener</code> to add
   */
  public static void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
    eventListenerList.add(PropertyChangeListener.class, propertyChangeListener);
  }

  /**
   * Removes a <code>PropertyChangeListener</code> from the list of
   * <code>PropertyChangeListeners</code>.
   * 
   * @param propertyChangeListener
   *          the <code>PropertyChangeListener</code> to remove
   */
  public static void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) {
    eventListenerList.remove(PropertyChangeListener.class, propertyChangeListener);
  }

  /**
   * Fires a property change event.
   * 
   * @param source
   *          the source of the event
   * @param propertyName
   *          the name of the property that changed
   * @param oldValue
   *          the value of the property before the change
   * @param newValue
   *          the value of the property following the change
   */
  private static void firePropertyChange(Object source, String propertyName, Object oldValue, Object newValue) {
    PropertyChangeEvent propertyChangeEvent = null;
    // process the listeners last to first, notify those that are interested in
    // this event
    Object[] listenerList = eventListenerList.getListenerList();
    // EventListenerList stores pairs laid out as class then listener. Stepping by 2 from length-2
    // visits each pair, last added first. For example, a length of 6 visits indices 4, 2 and 0,
    // and calls the listeners at 5, 3 and 1.
    for (int i = listenerList.length - 2; i >= 0; i -= 2) {
      if (listenerList[i] == PropertyChangeListener.class) {
        // The event is built lazily, so nothing is allocated when no PropertyChangeListener is
        // registered.
        if (propertyChangeEvent == null) {
          propertyChangeEvent = new PropertyChangeEvent(source, propertyName, oldValue, newValue);
        }
        ((PropertyChangeListener) listenerList[i + 1]).propertyChange(propertyChangeEvent);
      }
    }
  }

  private static IResource.ResourceTypes getResourceTypeFromAppId(int applicationId) {
    // Application ids other than 1, 2 and 8 all map to the DCM type.
    switch (applicationId) {
      case 1:
        return IResource.ResourceTypes.RESOURCE_TYPE_SIMULATOR;
      case 2:
        return IResource.ResourceTypes.RESOURCE_TYPE_COORDINATOR;
      case 8:
        return IResource.ResourceTypes.RESOURCE_TYPE_VSE;
      default:
        return IResource.ResourceTypes.RESOURCE_TYPE_DCM;
    }
  }

  /**
   * Get the list of VSE resource for current user
   *
   * @param checkActive Mark VSE as active if true
   * @return List of IResource
   * @throws RemoteException the remote exception
   */
  public static List<IResource> getCurrentUserVSEResources(boolean checkActive) throws RemoteException {
    return getCurrentUserResourcesByType(IResource.ResourceTypes.RESOURCE_TYPE_VSE, checkActive);
  }

  /**
   * Get the list of Coordinator resource for current user
   *
   * @param checkActive Mark the Coordinators as active if true
   * @return List of Iresource
   * @throws RemoteException the remote exception
   */
  public static List<IResource> getCurrentUserCoordinatorResources(boolean checkActive) throws RemoteException {
    return getCurrentUserResourcesByType(IResource.ResourceTypes.RESOURCE_TYPE_COORDINATOR, checkActive);
  }

  /**
   * Get the list of Simulator resource for current usee
   *
   * @param checkActive Mark the Simulators active if true
   * @return List of IResource
   * @throws RemoteException the remote exception
   */
  public static List<IResource> getCurrentUserSimulatorResources(boolean checkActive) throws RemoteException {
    return getCurrentUserResourcesByType(IResource.ResourceTypes.RESOURCE_TYPE_SIMULATOR, checkActive);
  }

  /**
   * Gets a list of the current user's resources of some specific type.
   *
   * @param type        the type of resource to get
   * @param checkActive mark active flag on the resources if true
   * @return the list of resources for the specified type
   * @throws RemoteException the remote exception
   */
  public static List<IResource> getCurrentUserResourcesByType(IResource.ResourceTypes type, boolean checkActive) throws RemoteException {
    // check to see if security is disabled, if so run as if you have full
    // access to anything
    TestRegistry testRegistry = Environment.getTestRegistry();
    if (!isSecurityEnabled(testRegistry)) {
      // Null means security is off and every resource is allowed. isResourceAuthorized treats a
      // null list as authorized.
      return null;
    }

    // otherwise get the users granted values
    User user = getCurrentUser();
    // With security on but no current user, this returns an empty list, which denies every resource.
    List<IResource> resources = user == null ? new ArrayList<IResource>() : user.getGrantedResourcesByType(type);
    // in Environment, if there are coordinator resources present, mark the ones active
    // which are actually deployed.
    if (checkActive && resources != null && !resources.isEmpty()) {
      // A resource is marked active when any lab, or any nested child lab, holds a matching
      // member. Resources that never match keep their existing active flag.
      List<Lab> labs = testRegistry.getLabs();
      for (IResource iRes : resources) {
        for (Lab lab : labs) {
          checkResourceActive(iRes, type, lab);
        }
      }
      return resources;
    } else {
      return resources;
    }
  }

  /**
   * Gets the list of available ResourceGroups from the registry.
   *
   * @return the list of ResourceGroups
   */
  public static List<IResourceGroup> getAvailableResourceGroups() throws RemoteException {
    // check for security being turned on
	  TestRegistry testRegistry = Environment.getTestRegistry();
	    if (!isSecurityEnabled(testRegistry)) {
	      // With security off, every registry group is returned.
	      return testRegistry.getAvailableResourceGroups();
	    }

    User user = getCurrentUser();

    // check if granted resource groups defined
    List<IResourceGroup> resourceGroups = user == null ? null : user.getGrantedResourceGroups();
    // if none defined, then return all available
    if (resourceGroups == null) {
      // get the available resource groups from the registry
      resourceGroups = testRegistry.getAvailableResourceGroups();
    }

    return resourceGroups;
  }

  /**
   * Gets the list of available SE browser types from the registry.
   *
   * @return the list of SE browser types
   */
  public static List<String> getAvailableSeBrowserTypes() throws RemoteException, LisaException {
    TestRegistry testRegistry = Environment.getTestRegistry();
    return testRegistry.getAvailableSeBrowserTypes();
  }
  
  /**
   * Gets the list of available VSE resources.
   *
   * @param resourceGroups  list of the resource groups
   * @param checkActive     check active
   * @return the list of VSE resources
   */
  public static List<IResource> getVSEResourcesForGroups(List<String> resourceGroups, boolean checkActive) throws RemoteException {
    return getResourcesForGroupsByType(resourceGroups, IResource.ResourceTypes.RESOURCE_TYPE_VSE, checkActive);
  }

  public static List<IResource> getCoordinatorResourcesForGroups(List<String>  resourceGroups, boolean checkActive) throws RemoteException {
    return getResourcesForGroupsByType(resourceGroups, IResource.ResourceTypes.RESOURCE_TYPE_COORDINATOR, checkActive);
  }


  public static List<IResource> getSimulatorResourcesForGroups(List<String>  resourceGroups, boolean checkActive) throws RemoteException {
    return getResourcesForGroupsByType(resourceGroups, IResource.ResourceTypes.RESOURCE_TYPE_SIMULATOR, checkActive);
  }

  
  public static List<IResource> getResourcesForGroupsByType(List<String>  resourceGroups, IResource.ResourceTypes resourceType, boolean checkActive) throws RemoteException {

    TestRegistry testRegistry = Environment.getTestRegistry();
    // get the list of resources for the current resource groups
    List<IResource> resources = testRegistry.getResourcesForGroups(resourceGroups, resourceType);
    // in Environment, if there are coordinator resources present, mark the ones active
    // which are actually deployed.
    if (checkActive && resources != null && !resources.isEmpty()) {
      List<Lab> labs = testRegistry.getLabs();
      for (IResource iRes : resources) {
        for (Lab lab : labs) {
          checkResourceActive(iRes, resourceType, lab);
        }
      }
      return resources;
    } else {
      return resources;
    }
  }

  private static void checkResourceActive(IResource iRes, IResource.ResourceTypes resType, Lab lab) {
    String labId = lab.getLabKey().toString();
    for (LabMember labMember : lab.getLabMembers()) {
      // check if resource types also match. e.g. a resource can reference same ID as a lab, so
      // type check is necessary
      if (getResourceTypeFromAppId(labMember.getAppId()) == resType) {
        if (labId.equals(iRes.getLabId())) {
          String fullname = labMember.getName() + "@" + lab.getFullyQualifiedName();
          if (fullname.equals(iRes.getFullName())) {
            iRes.setActive(true);
          }
        }
      }
    }
    // This recurses into child labs, so members at any depth can activate the resource.
    List<Lab> chLabsList = lab.getChildLabs();
    if (chLabsList != null && !chLabsList.isEmpty()) {
      for (Lab ch : chLabsList) {
        checkResourceActive(iRes, resType, ch);
      }
    }
  }

  /**
   * Checks to see if a resource is authorized from the specified list
   *
   * @param appName   application name from connection options
   * @param resources list of resources
   * @return true if authorized, false otherwise
   */
  public static boolean isResourceAuthorized(String appName, List<IResource> resources) {
    // A null list means no restriction, so every app is authorized.
    if (resources == null) {
      return true;
    }

    for (IResource r : resources) {
      // The first resource whose service name matches decides the result. Later matches are never
      // looked at.
      if (r.getServiceName().equals(appName)) {
        // if a resource exists in the list for the appname, check to make
        // sure the lab is deployed
        if (r.isActive()) {
          return true;
        } else {
          return false;
        }
      }
    }
    // A non-null list with no matching entry denies, and so does an empty list.
    return false;
  }

  /**
   * Checks to see if a resource is authorized from the specified list
   *
   * @param appName   application name from connection options
   * @param vseLabName VSE Lab name from connection options
   * @param resources list of resources
   * @return true if authorized, false otherwise
   */
  public static boolean isResourceAuthorized(String appName, String vseLabName, List<IResource> resources) {

    if (resources == null) {
      return true;
    }

    for (IResource r : resources) {
      // support existing legacy case where VSE lab is empty
      if (r.getName().equals(appName) && (r.getLabName() == null || r.getLabName().equals(vseLabName))) {
        // if a resource exists in the list for the appname, check to make
        // sure the lab is deployed
        if (r.isActive()) {
          return true;
        } else {
          return false;
        }
      }
    }
    return false;
  }

  /**
   * Get list of available resources from a resource group associated to the specified logged-in user, or to the runtime configuration
   *
   * @param type the type of resource to get
   * @return list of resource
   */
  public static List<IResource> getResourcesFromGrantedResourceGroups(IResource.ResourceTypes type, Configuration configuration)
    throws RemoteException, TestDefException {
    return getResourcesFromGrantedResourceGroups(type, configuration, true);
  }
  
  /**
   * Get list of available resources from a resource group associated to the specified logged-in user, or to the runtime configuration
   *
   * @param type the type of resource to get
   * @return list of resource
   */
  public static List<IResource> getResourcesFromGrantedResourceGroups(IResource.ResourceTypes type, Configuration configuration, boolean checkResourceGroups)
      throws RemoteException, TestDefException {
    List<IResource> csResources = null;
    //Get list of resources from current user resource group
    if (checkResourceGroups) {
      // When security is off this returns null, so the configuration's groups are used instead.
      csResources = LisaSecurityManager.getCurrentUserResourcesByType(type, true);
    }

    // if list of resources construct from the current user resource group  is null, use the list of resident resource group in the configuration
    if (csResources == null && configuration != null) {
      ParameterList parameterListFromConfig = configuration.getProps(null);

      // RESOURCE_GROUP holds a comma-separated list. Each entry may be a property reference that
      // is resolved before the lookup. For example, "${PROP_RESOURCE_GROUP},G2" becomes the
      // resolved value plus G2.
      String resourceGroupParam = parameterListFromConfig.getParameterValue("RESOURCE_GROUP");
      //Get list of resources from the resident resource group in the configuration
      if (resourceGroupParam != null && !resourceGroupParam.isEmpty()) {
        List<String> propertyResourceGroupList = new ArrayList<String>(Arrays.asList(StrUtil.makeArrayFromCommas(resourceGroupParam)));
        List<String> confResourceGroupList = new ArrayList<String>();
        //Resolve property field e.g ${PROP_RESOURCE_GROUP}
        for (String resGroup : propertyResourceGroupList) {
          confResourceGroupList.add(TestExec.lookupLisaPropsValue(resGroup));
        }
        // Active flags are always checked for configuration groups, whatever the caller passed.
        csResources = LisaSecurityManager.getResourcesForGroupsByType(confResourceGroupList, type, true);
      }
    }
    return csResources;
  }
}
