/*
 * Callback that receives one fully built Metric for each row returned by a select.
 */
package com.obvelor.lisa.dradis.object;

public interface MetricObjectReceiver
{
	public boolean receive(Metric obj);
}
