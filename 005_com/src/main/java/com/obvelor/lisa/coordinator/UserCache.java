/*
 * Keeps logged-in User objects keyed by a security token in a Guava cache holding at most 100000
 * entries, each dropped once it goes unread and unwritten for longer than the configured idle
 * time. A session starts with a fresh GUID token or a token the caller supplies. It is then looked
 * up or touched to reset its idle clock, and finally removed one by one or all at once. Only
 * sessions that expire from idleness send a DESTROY access event to the test registry. A callback
 * registered with Pulse calls cleanUp, because Guava evicts lazily and would otherwise report an
 * expiry only during later cache activity.
 */
package com.obvelor.lisa.coordinator;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.GUID;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;

import java.rmi.RemoteException;
import java.util.concurrent.TimeUnit;

public final class UserCache {

  private Cache<String, User> cache;
  private long maxIdleTimeMillis;
  private PulseCallback cleanupPulseCallback;

  public UserCache(long maxIdleTimeMillis) {
    this.maxIdleTimeMillis = maxIdleTimeMillis;

    /*
     * Sessions that expire from idleness are reported to the test registry as destroyed.
     */
    cache = CacheBuilder.newBuilder().concurrencyLevel(10).maximumSize(100000L)
        .expireAfterAccess(maxIdleTimeMillis, TimeUnit.MILLISECONDS)
        .removalListener(new RemovalListener<String, User>() {
          @Override
          public void onRemoval(RemovalNotification<String, User> notification) {
            // Explicit invalidation, replacement by put and size eviction have other causes, so
            // they send no event.
            if (notification.getCause() == RemovalCause.EXPIRED) {
              try {
                String securityToken = notification.getKey();
                TestRegistry testRegistry = Environment.getTestRegistry();
                // The environment may have no registry yet, and then the expiry is dropped without
                // notice.
                if (testRegistry != null) {
                  testRegistry.sendAccessEventToDradis(securityToken, null, null, null,
                      null, null, TestRegistry.When.DESTROY);
                }
              } catch (RemoteException ignored) {
              }
            }
          }
        }).build();

    cleanupPulseCallback = new PulseCallback() {
      @Override
      public void pulse() {
        cache.cleanUp();
      }
    };
    Pulse.addObject(cleanupPulseCallback, 60);
  }

  public long getMaxIdleTimeMillis() {
    return this.maxIdleTimeMillis;
  }

  public String createUserSession(User user) {
    String securityToken = GUID.newGUID();
    establishUserSession(user, securityToken);
    return securityToken;
  }

  public void establishUserSession(User user, String securityToken) {
    // Putting an existing token replaces its user and restarts its idle clock.
    cache.put(securityToken, user);
  }

  public User getUser(String securityToken) {
    // Returns null when the token is unknown or has expired, and also counts as an access that
    // resets idle time.
    return cache.getIfPresent(securityToken);
  }

  /**
   * Notification that a user session is referenced. Should be used in order to reset the idle time
   * of the session.
   */
  public void userSessionReferenced(String securityToken) {
    // getIfPresent updates the access time
    cache.getIfPresent(securityToken);
  }

  /**
   * This goes through invalidate, whose removal cause is explicit, so the registry gets no DESTROY
   * event.
   */
  public void destroyUserSession(String securityToken) {
    removeUserSession(securityToken, true);
  }

  private void removeUserSession(String securityToken, boolean cancelReaper) {
    cache.invalidate(securityToken);
  }

  /**
   * Every session is removed explicitly, so none of them send expiry events.
   */
  public void destroy() {
    cache.invalidateAll();
  }

  /**
   * Guava's size may still count expired entries that no cleanup has removed yet.
   */
  public long size() {
    return cache.size();
  }
}
