/*
 * Serializable holder for one metric row: ids, class, time, value and type, all kept as nullable
 * strings. It can also check the class against its column limit before the row is stored.
 */
package com.obvelor.lisa.dradis.client;

import java.io.Serializable;
import java.util.ArrayList;

public class MetricBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private String metricUuid = null;
	private String registryUuid = null;
	private String labUuid = null;
	private String componentUuid = null;
	private String metricClass = null;
	private String metricTime = null;
	private String metricValue = null;
	private String metricType = null;

	public MetricBean() {
	}

	public String getMetricUuid() {
		return metricUuid;
	}

	public void setMetricUuid(String metricUuid) {
		this.metricUuid = metricUuid;
	}

	public String getRegistryUuid() {
		return registryUuid;
	}

	public void setRegistryUuid(String registryUuid) {
		this.registryUuid = registryUuid;
	}

	public String getLabUuid() {
		return labUuid;
	}

	public void setLabUuid(String labUuid) {
		this.labUuid = labUuid;
	}

	public String getComponentUuid() {
		return componentUuid;
	}

	public void setComponentUuid(String componentUuid) {
		this.componentUuid = componentUuid;
	}

	public String getMetricClass() {
		return metricClass;
	}

	public void setMetricClass(String metricClass) {
		this.metricClass = metricClass;
	}

	public String getMetricTime() {
		return metricTime;
	}

	public void setMetricTime(String metricTime) {
		this.metricTime = metricTime;
	}

	public String getMetricValue() {
		return metricValue;
	}

	public void setMetricValue(String metricValue) {
		this.metricValue = metricValue;
	}

	public String getMetricType() {
		return metricType;
	}

	public void setMetricType(String metricType) {
		this.metricType = metricType;
	}

	/**
	 * Checks only metricClass and shortens it in place when it exceeds the limit. Example: a
	 * 130-character class gives one result, with data length "130" and schema length "100", and
	 * the field is cut to its first 100 characters. A second call then returns an empty list. A
	 * null or short class also returns an empty list.
	 */
	public ArrayList<BeanCheckLengthBean> checkLength() {
		ArrayList<BeanCheckLengthBean> results = new ArrayList<BeanCheckLengthBean>();

		// check metric class
		if (metricClass != null && metricClass.length() > ColumnLength.METRIC_METRIC_CLASS_LENGTH) {
			BeanCheckLengthBean result = new BeanCheckLengthBean();
			result.setTableName("Metric");
			result.setColumnName("Metric Class");
			result.setDataLength(String.valueOf(metricClass.length()));
			result.setSchemaLength(String.valueOf(ColumnLength.METRIC_METRIC_CLASS_LENGTH));
			results.add(result);

			// truncate anyway
			metricClass = metricClass.substring(0, ColumnLength.METRIC_METRIC_CLASS_LENGTH);
		}

		return results;
	}
}
