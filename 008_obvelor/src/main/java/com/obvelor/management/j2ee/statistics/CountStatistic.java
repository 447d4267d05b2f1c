package com.obvelor.management.j2ee.statistics;

/**
 * Simple CountStatistic interface stripped of all j2ee dependencies 
 */
public interface CountStatistic extends Statistic {
    /**
     * The current value counted by this statistic.
     */
    long getCount();
}
