package com.obvelor.lisa.coordinator;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * A task the registry runs again and again (see TestRegistry.scheduleTask): first after the
 * initial delay, then with the frequency as the delay between runs.
 */
public interface IScheduleTask extends Runnable, Serializable {

    long getInitialDelay();

    long getFrequency();

    TimeUnit getTimeUnit();
}
