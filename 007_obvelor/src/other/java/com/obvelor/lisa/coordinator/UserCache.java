package com.obvelor.lisa.coordinator;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.obvelor.lisa.acl.User;
import com.obvelor.util.GUID;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;

import java.util.concurrent.TimeUnit;

/**
 * Represents a cache of security sessions.
 */
public final class UserCache {
  /**
   * Cache of any user sessions
   */
  private Cache<String, User> cache = null;

  /**
   * Creates a new instance of this cache.
   * 
   * @param maxIdleTimeMillis The max inactivity before invalidating a user session.
   * 
   */
  public UserCache(long maxIdleTimeMillis) {
    // Sessions expire after maxIdleTimeMillis without access. At most 100 are kept, so creating a
    // 101st can evict a live session before it has gone idle.
    cache = CacheBuilder.newBuilder().concurrencyLevel(10).maximumSize(100).
      expireAfterAccess(maxIdleTimeMillis, TimeUnit.MILLISECONDS).build();
    // Guava only removes expired entries while the cache is in use, so this timer forces cleanUp
    // on an idle cache; the interval 3600 is in the units Pulse.addOneTimer takes.
    Pulse.addOneTimer(3600, new PulseCallback() {
      public void pulse() {
        cache.cleanUp();
      }
    });
  }

  /**
   * Create and establish a new session for the specified user
   * 
   * @param user The user
   * @return The unique identifier for this session
   */
  public String createUserSession(User user) {
    // The random GUID token is both the session id and the cache key.
    String securityToken = GUID.newGUID();
    establishUserSession(user, securityToken);
    return securityToken;
  }

  /**
   * Record a new session for the specified user
   * 
   * @param user The user info
   * @param securityToken Their session ID
   */
  public void establishUserSession(User user, String securityToken) {
    // Putting under an existing token replaces that session's user and restarts its idle timer.
    cache.put(securityToken, user);
  }

  /**
   * Obtain the user data for the specified session.
   * 
   * @param securityToken The session ID
   * 
   * @return If the session is present, the user's data
   *         will be returned, otherwise, the result is null.
   */
  public User getUser(String securityToken) {
    // Returns null once the session is expired, evicted or destroyed; any read also counts as
    // access and extends the session.
    return (User)cache.getIfPresent(securityToken);
  }

  /**
   * Mark the session as accessed, resetting its idle expiry
   * 
   * @param securityToken The user session
   * 
   */
  public void userSessionReferenced(String securityToken) {
    // The lookup result is thrown away. Reading the entry is enough, because with
    // expireAfterAccess any read restarts the idle timer.
    cache.getIfPresent(securityToken);
  }

  /**
   * Invalidate the session for a user
   * 
   * @param securityToken The session ID
   */
  public void destroyUserSession(String securityToken) {
    // Destroying an unknown or already expired token does nothing.
    removeUserSession(securityToken, true);
  }

  /**
   * Remove the session for a user
   * 
   * @param securityToken The session ID
   * @param cancelReaper not used
   */
  private void removeUserSession(String securityToken,
    boolean cancelReaper) {
    cache.invalidate(securityToken);
  }

  /**
   * Drops every session; the cleanup timer started in the constructor is left running.
   */
  public void destroy() {
    cache.invalidateAll();
  }
}
