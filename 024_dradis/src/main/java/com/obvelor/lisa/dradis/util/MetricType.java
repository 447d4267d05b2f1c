package com.obvelor.lisa.dradis.util;

import com.obvelor.lisa.dradis.client.MetricTypeEnum;

public class MetricType {

	/**
	 * Derives the metric type from the metric name: names containing "min"
	 * map to MIN, names containing "max" map to MAX, everything else to COUNT.
	 * 
	 * @param metricName
	 * @return MetricTypeEnum
	 */
	public static MetricTypeEnum getMetricType(String metricName) {

		// The "min" check runs first, so a name containing both "min" and "max" maps to MIN.
		if (metricName.toLowerCase().contains("min")) {
			return MetricTypeEnum.MIN;
		} else {
			if (metricName.toLowerCase().contains("max")) {
				return MetricTypeEnum.MAX;
			}
		}
		// A null name throws before reaching here; any other name without either substring is
		// COUNT.
		return MetricTypeEnum.COUNT;
	}

}
