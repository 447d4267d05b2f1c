package com.obvelor.lisa.vse;

/**
 * The periodic-metric DTO under the name the VSE interface and its clients use; the fields and
 * their accessors are those of the metrics package's DTO.
 */
public class PeriodicMetricDTO extends com.obvelor.lisa.vse.metrics.PeriodicMetricDTO {
    private static final long serialVersionUID = 1L;
}
