package com.obvelor.lisa.remote.transactions.dispatchers;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.StackView;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * a class that will more or less "super stack" an exception - the current stack, the initial throw or the rethrow of the exception all will be recorded and also availble in this class for lookup
 */
public class ExceptionDispatcher {

  /**
   * Read once when the class loads from the SUPERSTACK_ENABLED rule, defaulting to true;
   * enableSuperStack can overwrite it later.
   */
  private static boolean s_doSuperStack = Rules.getBoolean("SUPERSTACK_ENABLED", true);

  /**
   * Per-thread reentrancy flag that holds Boolean.TRUE while onExceptionThrown runs on this thread
   * and is otherwise unset.
   */
  private static final ThreadLocal s_guard = new ThreadLocal();

  private static final ThreadLocal s_lastException = new ThreadLocal();

  /**
   * tracks the number of exceptions that were thrown
   */
  private static volatile long    s_cntThrown  = 0;
  /**
   * tracks the number of exceptions that were caught
   */
  private static volatile long    s_cntCaught  = 0;

  /**
   * keys (class.method.line.exceptionname) of the top stack frames of exceptions that were printed.
   */
  private static final Set        s_printed    = Collections.synchronizedSet(new HashSet());
  /**
   * a WeakHashMap of exceptions and the StackView of the throw points (initial throw of ie. new Exception() and rethrows
   */
  private static final Map        s_exceptionStackMap = new WeakHashMap();

  /**
   * flips the boolean for the SuperStack dispatcher to trace and recreate Exceptions on demand.
   * 
   * @param enable
   *          the desired state of Superstack.
   */
  public static void enableSuperStack(boolean enable) {
    s_doSuperStack = enable;
  }

  /**
   * gets the number of exceptions thrown
   * 
   * @return the count of thrown exceptions
   */
  public static long getCntThrown() {
    return s_cntThrown;
  }

  /**
   * gets the number of exceptions caught
   * 
   * @return the count of caught exceptions
   */
  public static long getCntCaught() {
    return s_cntCaught;
  }

  /**
   * records the top two stack frames of the Throwable and each of its causes as printed
   * 
   * @param t
   *          Throwable to place in hash of printed exceptions
   */
  public static void setPrinted(Throwable t) {
    // Walks the cause chain, so the top frames of every cause are also recorded and later throws
    // of a cause can be matched.
    for (Throwable tt = t; tt != null; tt = tt.getCause()) {
      // A Throwable whose cause is itself stops the walk here rather than looping forever.
      if (tt.getCause() == tt) {
        break; // safety
      }

      StackTraceElement[] st = tt.getStackTrace();

      if (st.length > 0) {
        // Negative line numbers (such as -2 for native frames) are clamped to -1, so they all form
        // the same key.
        s_printed.add(getKey(st[0].getClassName(), st[0].getMethodName(), Math.max(st[0].getLineNumber(), -1), tt));
      }

      // The second frame is also recorded because the throw point reported to onExceptionThrown
      // may be the caller of the top frame.
      if (st.length > 1) {
        s_printed.add(getKey(st[1].getClassName(), st[1].getMethodName(), Math.max(st[1].getLineNumber(), -1), tt));
      }
    }
  }

  /**
   * removes and returns the StackView recorded for the incoming Throwable.
   * 
   * @param t
   *          the Throwable
   * @return the recorded StackView, or null if there is none
   */
  public static StackView getExceptionStack(Throwable t) {
    // The entry is removed on read, so a second call for the same Throwable returns null.
    synchronized (s_exceptionStackMap) {
      return (StackView) s_exceptionStackMap.remove(t);
    }
  }

  /**
   * invoked by instrumentation rules for the Exception class enabling capturing exceptions
   * 
   * @param t
   *          the Throwable exception
   * @param clazz
   *          the class the throw happened in
   * @param method
   *          the method the throw happened on
   * @param line
   *          the line the throw happened on
   */
  public static void onExceptionThrown(Throwable t, Class clazz, String method, int line) {
    // Counts every throw, including nested and filtered ones, before any guard or filter; the ++
    // on a volatile is not atomic, so concurrent throws can lose counts.
    s_cntThrown++;

    // Building a super stack may itself throw and re-enter this method on the same thread; the
    // guard makes that nested call return at once.
    if (isInException()) {
      return;
    }

    setInException(true);
    s_lastException.set(t);

    // The finally block always clears the guard, even on the early returns in the filters below.
    try {
      if (s_doSuperStack && TransactionDispatcher.isDispatchingStarted() && !TransactionDispatcher.isDispatchingSuspended() && !TransactionDispatcher.isNonDispatchingThread()) {
        // Throws from inside the bsh and com.obvelor.javassist packages, and of those exception
        // types, are never recorded.
        if (clazz.getName().startsWith("bsh.") || clazz.getName().startsWith("com.obvelor.javassist.")) {
          return;
        }
        if (t.getClass().getName().startsWith("bsh.") || t.getClass().getName().startsWith("com.obvelor.javassist.")) {
          return;
        }
        // Class-loading, reflection and similar probing exceptions are skipped by name prefix or
        // exact name.
        if (t.getClass().getName().startsWith("java.lang.ClassNotFound")) {
          return;
        }
        if (t.getClass().getName().startsWith("java.lang.NoSuch")) {
          return;
        }
        if (t.getClass().getName().equals("javax.naming.NamingException")) {
          return;
        }
        if (t.getClass().getName().equals("java.net.SocketTimeoutException")) {
          return;
        }
        if (t.getClass().getName().equals("sun.misc.CEStreamExhausted")) {
          return;
        }
        if (t.getClass().getName().equals("java.util.MissingResourceException")) {
          return;
        }
        // A super stack is only built for throw points already registered through setPrinted,
        // matched by class.method.line.exceptionname.
        if (s_printed.contains(getKey(clazz.getName(), method, line, t))) {
          // The map is a plain WeakHashMap, so every get and put must hold its lock.
          synchronized (s_exceptionStackMap) {
            // only build the super stack if no StackView with an exception is associated yet
            StackView view = ((StackView) s_exceptionStackMap.get(t));
            if (view == null || view.getException() == null) {
              // Keys are weak, so the entry goes away once the Throwable is unreachable and
              // getExceptionStack is never called.
              s_exceptionStackMap.put(t, Agent.getInstance().getSuperStack(t, clazz.getName(), method, line));
            }
          }
        }
      }
    } finally {
      setInException(false);
    }
  }

  public static Throwable getLastException() {
    return (Throwable) s_lastException.get();
  }

  public static void setLastException(Throwable t) {
    s_lastException.set(t);
  }

  /**
   * up the caught count every time an exceptino is caught
   * 
   * @param t
   *          the caught Throwable
   * @param clazz
   *          the class the catch was in
   * @param method
   *          the method the catch was in
   * @param line
   *          the line the catch was in
   */
  public static void onExceptionCaught(Throwable t, Class clazz, String method, int line) {
    // Only counted; caught exceptions are not recorded otherwise. The increment is not atomic.
    s_cntCaught++;
  }

  /**
   * indicates whether or not we're in the middle of an exception
   * 
   * @return boolean yes or no
   */
  private static boolean isInException() {
    return s_guard.get() == Boolean.TRUE;
  }

  /**
   * flip the switch for exception state
   * 
   * @param on
   *          the new state
   */
  private static void setInException(boolean on) {
    // The flag is cleared with null instead of FALSE, so an idle thread keeps no value in this
    // ThreadLocal.
    s_guard.set(on ? Boolean.TRUE : null);
  }

  /**
   * creates the map key from the class.method.line combo plus the exception name
   * 
   * @param clazz
   *          the class name
   * @param method
   *          the method
   * @param line
   *          the line
   * @param t
   *          the exception that happened
   * @return the key from class.method.line.exceptionname
   */
  private static String getKey(String clazz, String method, int line, Throwable t) {
    // Example: class a.B, method run, line 42, IOException gives "a.B.run.42.java.io.IOException".
    return clazz + "." + method + "." + line + "." + t.getClass().getName();
  }

}
