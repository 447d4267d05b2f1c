/*
 * Event log bean that adds the registry URL, lab name and component URL to its parent's fields.
 * Each added field stays null until it is set.
 */
package com.obvelor.lisa.dradis.client;

public class EventLogBeanEx extends EventLogBean {
	private static final long serialVersionUID = 1L;

	private String registryUrl = null;
	private String labName = null;
	private String componentUrl = null;

	public EventLogBeanEx() {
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
