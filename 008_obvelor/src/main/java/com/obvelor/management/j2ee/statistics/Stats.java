package com.obvelor.management.j2ee.statistics;

/**
 * Simple Stats interface stripped of all j2ee dependencies.
 */
public interface Stats {
    /**
     * Looks up one statistic by a name from getStatisticNames().
     */
    Statistic getStatistic(String statisticName);

    String[] getStatisticNames();

    Statistic[] getStatistics();
}
