/*
 * A static registry that maps generated GUID strings to build sessions. The create methods build
 * the matching session subclass, register it and return its key. getBuildSession looks a session
 * up and renews its lifetime, closeBuildSession removes it, and a daemon timer reaps expired
 * sessions every minute. Every access to the map goes through one lock.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.util.GUID;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class BuildSessionManager {

  /**
   * Used as both the first delay and the period of the reaper, in milliseconds (60 s).
   */
  private static final long REAPER_WAIT       = 60 * 1000;
  /**
   * Twenty minutes in milliseconds (1,200,000).
   */
  static final long         SESSION_LIFE_SPAN = (long) (20 * 60 * 1000);

  /**
   * HashMap is not thread-safe, so registration, lookup, removal and reaping all hold
   * BUILD_SESSION_LOCK.
   */
  private static final Map<String, BuildSession> BUILD_SESSIONS    = new HashMap<String, BuildSession>();
  private static final Lock                      BUILD_SESSION_LOCK = new ReentrantLock();

  static {
    // Runs as a daemon thread, so it does not keep the JVM alive; it starts when this class is
    // first initialized.
    Timer t = new Timer("PF-Build-Session-Reaper", true);
    TimerTask reaper = new TimerTask() {
      @Override
      public void run() {
        reapOldSessions();
      }
    };
    // Because sweeps run every 60 s, an idle session can outlive its 20-minute span by up to about
    // a minute before it is removed.
    t.schedule(reaper, REAPER_WAIT, REAPER_WAIT);
  }

  public static String createBaselineSession(String pfiPath, TransactionFrame selectionFrame,
      LinkedHashMap<String, String> testSteps, Map<String, String> customHeaders, String testTemplate,
      boolean applyMagicDates, String httpAuthorizationEnc, long operationFlag) {

    return register(new BaselineBuildSession(pfiPath, selectionFrame, testSteps, customHeaders, testTemplate, applyMagicDates, httpAuthorizationEnc, operationFlag));
  }

  public static String createBaselineSession(String pfiPath, LinkedHashMap<String, String> testSteps,
      Map<String, String> customHeaders, String testTemplate, boolean applyMagicDates, String httpAuthorizationEnc, long operationFlag) {

    return register(new BaselineBuildSession(pfiPath, testSteps, customHeaders, testTemplate, applyMagicDates, httpAuthorizationEnc, operationFlag));
  }

  public static String createEJBBaselineSession(String pfiPath, TransactionFrame selectionFrame,
      LinkedHashMap<String, String> testSteps, Map<String, String> customHeaders, String testTemplate,
      boolean applyMagicDates, String ejbJndiContextFactory, String ejbJndiContextProviderUrl,
      String ejbJndiContextPackagePrefixes, String ejbJndiLoginUsername, String ejbJndiLoginPassword, boolean isEjb3) {

    return register(new EjbBaselineBuildSession(pfiPath, selectionFrame, testSteps, customHeaders, testTemplate, applyMagicDates, ejbJndiContextFactory, ejbJndiContextProviderUrl, ejbJndiContextPackagePrefixes, ejbJndiLoginUsername, ejbJndiLoginPassword, isEjb3));
  }

  /**
   * The selection frame must be non-null; a JDBC-category frame selects the JDBC session subclass.
   */
  public static String createVSAssetSession(String pfiPath, TransactionFrame selectionFrame, boolean consolidateByName, String unknownRequestAction) {

    BuildSession b = null;
    if (selectionFrame.getCategory() == TransactionFrame.CATEGORY_JDBC) {
      b = new JDBCVSAssetBuildSession(pfiPath, selectionFrame, consolidateByName, unknownRequestAction);
    } else {
      b = new VSAssetBuildSession(pfiPath, selectionFrame, consolidateByName, unknownRequestAction);
    }

    return register(b);
  }

  public static String createVSAssetSession(String pfiPath, TransactionFrame selectionFrame, boolean consolidateByName, String unknownRequestAction, String vrsFileContent) {
    // Empty or missing VRS content falls back to the four-argument form, so the session is built
    // without VRS content.
    if (StringUtils.isEmpty(vrsFileContent)) {
      return createVSAssetSession(pfiPath, selectionFrame, consolidateByName, unknownRequestAction);
    }else {
      BuildSession b = null;
      if (selectionFrame.getCategory() == TransactionFrame.CATEGORY_JDBC) {
        b = new JDBCVSAssetBuildSession(pfiPath, selectionFrame, consolidateByName, unknownRequestAction, vrsFileContent);
      } else {
        b = new VSAssetBuildSession(pfiPath, selectionFrame, consolidateByName, unknownRequestAction, vrsFileContent);
      }
      return register(b);
    }
  }
  
  public static String createExtractDataSession(String pfiPath, TransactionFrame selectionFrame, List<ExtractDataEntry> entries) {
    return register(new ExtractDataBuildSession(pfiPath, selectionFrame, entries));

  }

  /**
   * The GUID is generated outside the lock; only the map insert needs it.
   */
  private static String register(BuildSession b) {
    String uuid = GUID.newGUID();

    BUILD_SESSION_LOCK.lock();
    try {
      BUILD_SESSIONS.put(uuid, b);
    } finally {
      BUILD_SESSION_LOCK.unlock();
    }

    return uuid;
  }

  /**
   * Each successful lookup resets the 20-minute expiry; unknown or already reaped ids return null.
   */
  public static BuildSession getBuildSession(String uuid) {

    BUILD_SESSION_LOCK.lock();
    try {
      BuildSession b = BUILD_SESSIONS.get(uuid);
      if (b != null)
        b.extendLife();
      return b;
    } finally {
      BUILD_SESSION_LOCK.unlock();
    }
  }

  /**
   * Removing an id that is not registered has no effect.
   */
  public static void closeBuildSession(String uuid) {

    BUILD_SESSION_LOCK.lock();
    try {
      BUILD_SESSIONS.remove(uuid);
    } finally {
      BUILD_SESSION_LOCK.unlock();
    }
  }

  private static void reapOldSessions() {

    BUILD_SESSION_LOCK.lock();
    try {

      // Entries are dropped through the iterator, so the map is changed during the sweep without a
      // ConcurrentModificationException.
      Iterator<BuildSession> sessions = BUILD_SESSIONS.values().iterator();
      while (sessions.hasNext()) {
        BuildSession e = sessions.next();
        if (e.isTimeToDie())
          sessions.remove();
      }
    } finally {
      BUILD_SESSION_LOCK.unlock();
    }
  }

  /**
   * Private constructor: the class is used only through its static methods.
   */
  private BuildSessionManager() {
    // nothing
  }
}
