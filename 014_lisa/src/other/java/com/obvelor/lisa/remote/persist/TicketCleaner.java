/*
 * Runs a daemon thread in the broker process that deletes tickets older than a set age. It is off
 * by default and wakes once a day unless Rules say otherwise. init starts the thread once after
 * configure, and each pass checks the volatile enabled flag, so setEnabled applies at the next
 * wake-up.
 */
package com.obvelor.lisa.remote.persist;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.utils.Log;

public class TicketCleaner { 
  private static final Log s_logger = Log.getLogger(TicketCleaner.class.getName());
  
  private static final String STRATEGY_AGE = "age";
  
  private static final String KEY_STRATEGY = "lisa.pathfinder.ticket.cleaner.strategy";
  private static final String KEY_FREQUENCY = "lisa.pathfinder.ticket.cleaner.frequency";
  private static final String KEY_ENABLED = "lisa.pathfinder.ticket.cleaner.enabled";
  private static final String KEY_AGE = "lisa.pathfinder.ticket.cleaner.age";
  
  private static boolean s_inited = false;
  /**
   * Unlike the transaction cleaner, this one starts disabled, so the thread only sleeps and
   * rechecks until enabled.
   */
  private static volatile boolean enabled = false;
  /**
   * The default is 1440 minutes, so when disabled a later enable may wait up to a day to take
   * effect.
   */
  private static long frequency = 1440; //minutes (1 Day)
  private static long age = (60 * 24 * 7); //in minutes (7 days)
  private static String strategy = STRATEGY_AGE;
  
  /**
   * The loop cleans first, then sleeps. An enabled cleaner therefore deletes as soon as init
   * starts it.
   */
  private static Thread cleaner = new Thread() {
    public void run() {
      while (true) {
        if(enabled) {
          executeCleanup();
        }
        safeSleep();
      }
    }
  };
  
  private static void executeCleanup() {
    if(strategy.equals(STRATEGY_AGE)) {
      cleanUpBasedOnAge();
    } else {
      Log.getLogger().warn("TicketCleaner: unknown strategy..." + strategy);
    }
  }
  
  private static void safeSleep() {
    try {
				//minutes to milliseconds
        Thread.sleep(frequency * 60L * 1000L);
    } catch (InterruptedException e) {
        // ignore
    }    
  }
  
  public synchronized static void init() {
    // Returning early keeps the single Thread instance from being started twice.
    if (s_inited)
      return;
    s_inited = true;

    if (!JMSConnectionConstants.isBrokerProcess()) {
      return;
    }

    configure();
    cleaner.setDaemon(true);
    cleaner.start();
  }

  private static void configure() {
    frequency = Rules.getLong(KEY_FREQUENCY, frequency);
    // The value is lowercased so that a value such as "Age" still picks the age strategy.
    strategy = Rules.getString(KEY_STRATEGY, strategy).toLowerCase();
    age = Rules.getLong(KEY_AGE, age);
    enabled = Rules.getBoolean(KEY_ENABLED, enabled);
    s_logger.dev("TicketCleaner: enabled=" + enabled + " strategy=" + strategy + " frequency=" + frequency + " age=" + age);
  }
   
  private static void cleanUpBasedOnAge() {
		//minutes to milliseconds
    long millis = (age * 60L * 1000L);
    int rows = TicketPersister.clearTicketsOlderThan(millis);
    s_logger.dev("TicketCleaner: removed " + rows + " rows.");
  }
  
  public static boolean isEnabled() {
    return enabled;
  }
  
  public static void setEnabled(boolean enabled) {
    TicketCleaner.enabled = enabled;
    s_logger.warn("TicketCleaner: enabled = " + enabled);
  }
}
