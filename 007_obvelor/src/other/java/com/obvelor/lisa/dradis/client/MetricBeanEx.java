/*
 * Metric bean that adds the registry URL, lab name and component URL. The inherited checkLength
 * checks only the metric class and does not check these fields.
 */
package com.obvelor.lisa.dradis.client;

import java.io.Serializable;

public class MetricBeanEx extends MetricBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private String registryUrl;
	private String labName;
	private String componentUrl;

	public MetricBeanEx() {
	}

	public String getRegistryUrl() {
		return registryUrl;
	}

	public void setRegistryUrl(String registryUrl) {
		this.registryUrl = registryUrl;
	}

	public String getLabName() {
		return labName;
	}

	public void setLabName(String labName) {
		this.labName = labName;
	}

	public String getComponentUrl() {
		return componentUrl;
	}

	public void setComponentUrl(String componentUrl) {
		this.componentUrl = componentUrl;
	}
}
