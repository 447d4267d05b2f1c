/*
 * Adds toBeanEx, which fills a new MetricBeanEx through the base toBean(bean, metric) copy.
 */
package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.client.MetricBeanEx;
import com.obvelor.lisa.dradis.object.Metric;

public class MetricMapperEx extends MetricMapper {

	public static MetricBeanEx toBeanEx(Metric metric) {
		MetricBeanEx bean=new MetricBeanEx();
		MetricMapper.toBean(bean, metric);
		return bean;
	}
}
