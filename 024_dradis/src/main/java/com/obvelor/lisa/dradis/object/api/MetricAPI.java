/*
 * Declares two metric lookups, each taking the caller's security context and able to raise
 * SecurityViolation or SQLException.
 */
package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.client.ComponentTypeEnum;
import com.obvelor.lisa.dradis.client.MetricBeanEx;
import com.obvelor.lisa.dradis.object.Metric;
import com.obvelor.lisa.dradis.security.SecurityContext;
import com.obvelor.lisa.dradis.security.SecurityViolation;

import java.sql.SQLException;
import java.util.List;

public interface MetricAPI extends ObjectAPI
{
	/**
	 * beginTS and endTS bound the metric time; the default implementation treats a zero in either
	 * as no time limit.
	 */
	public List<MetricBeanEx> getComponentMetricsByRegistryUuid(SecurityContext context, String regUuid, ComponentTypeEnum compType, long beginTS, long endTS) throws SecurityViolation, SQLException;
	public Metric getComponentMetricByName(SecurityContext context, String compUuid, String metric_class, String eventTime) throws SecurityViolation, SQLException;
}
