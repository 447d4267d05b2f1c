package com.obvelor.lisa.vse.companion;

import com.obvelor.lisa.annotations.NonNls;

import java.util.List;

import org.joda.time.ReadablePeriod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory class for creating a Schedule. It accepts the required params
 * and provides the appropriate instance of the schedule based on those parameters.
 *
 */
public class DefaultScheduleFactory implements ScheduleFactory {
  
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
	
  public enum ScheduleType {
    WALL_CLOCK, RECURRING_PERIOD, RECURRING_SPREAD_SCHEDULE
  };

  private static final Logger log = LoggerFactory.getLogger(DefaultScheduleFactory.class);
  private final ScheduleType scheduleType;
  private DateTimeProvider provider = null;
  /**
   * Only the wall-clock constructor sets these three fields; the recurring constructor leaves them
   * null or false.
   */
  private final List<ScheduleEntry> scheduleEntries;   // used in case of WallClockSchedule
  private final boolean sendAllAtOnce;                 // used in case of WallClockSchedule
  private final String endTime;                        // used in case of WallClockSchedule
  
  
  private final boolean repeatDaily;
  private final BaseRecurringSchedule.StartTimeBoundary startTimeBoundary;
  private final ReadablePeriod period; // used in case of Recurring Period and
                                       // Recurring Spread Schedule
  private final long quantity; // used in case of Recurring Period and
                               // Recurring Spread Schedule

  /**
   * Used to set the DateTimeProvider implementation to be used. 
   * 
   * @param provider
   */
  public void setDateTimeProvider(DateTimeProvider provider) {
    this.provider = provider;
  }

  // Schedule Constructor
  public DefaultScheduleFactory(ScheduleType scheduleType,
      List<ScheduleEntry> scheduleEntries, boolean repeatDaily, boolean sendAllAtOnce, String endTime) {
    this.scheduleType = scheduleType;
    this.scheduleEntries = scheduleEntries;
    this.repeatDaily = repeatDaily;
    this.sendAllAtOnce = sendAllAtOnce;
    this.endTime = endTime;
    // RecurringPeriod Scheduler, RecurringSpreadSchedule;
    startTimeBoundary = null;
    period = null;
    // Long.MIN_VALUE marks the quantity as unset for a wall-clock factory.
    quantity = Long.MIN_VALUE;
  }

  /**
   * Creates a schedule of the configured type; without a provider it falls back to the system
   * clock and keeps that provider for later builds.
   */
  @Override
  public BatchResponseSchedule build() {
    provider = provider == null ? new DefaultDateTimeProvider() : provider;
    switch (scheduleType) {
      case WALL_CLOCK:
        log.debug("Building WallClockSchedule with repeatDaily " + repeatDaily + ":" + endTime);
        return new WallClockSchedule(scheduleEntries, repeatDaily, sendAllAtOnce, endTime, provider);
      case RECURRING_PERIOD:
        log.debug("Creating RecurringSchedule");
        return new RecurringSchedule(startTimeBoundary, period, quantity, repeatDaily, provider);
      case RECURRING_SPREAD_SCHEDULE:
        log.debug("Creating RecurringSpreadSchedule");
        return new RecurringSpreadSchedule(startTimeBoundary, repeatDaily, period, quantity, provider);
      // Only reached for a type not handled above; a NullSchedule is returned instead of throwing.
      default:
        log.error("Incorrect Schedule configuration");
        return new NullSchedule();
    }
  }

  // RecurringPeriod Scheduler, RecurringSpreadSchedule;
  public DefaultScheduleFactory(ScheduleType scheduleType, boolean repeatDaily,
      BaseRecurringSchedule.StartTimeBoundary startTimeBoundary, ReadablePeriod period, long quantity) {
    this.scheduleType = scheduleType;
    this.repeatDaily = repeatDaily;
    this.startTimeBoundary = startTimeBoundary;
    this.period = period;
    this.quantity = quantity;
    // Schedule
    scheduleEntries = null;
    sendAllAtOnce = false;
    endTime = null;
  }

  // RecurringPeriod Scheduler, RecurringSpreadSchedule;
  public DefaultScheduleFactory(ScheduleType scheduleType, boolean looped,
      BaseRecurringSchedule.StartTimeBoundary startTimeBoundary, ReadablePeriod period, long quantity,
      DateTimeProvider provider) {
    this(scheduleType, looped, startTimeBoundary, period, quantity);
    this.provider = provider;
  }
}
