package com.ca.calabs.bilby.cluster;

import com.ca.calabs.bilby.Interaction;

import java.util.List;

/**
 * Stand-in (CA Labs clustering library not served): one cluster of a recording. The first
 * interaction is the one that stands for the cluster.
 */
public class ClusterDescription {

	private final String desc;
	private final List<Interaction> interactions;

	public ClusterDescription(String desc, List<Interaction> interactions) {
		this.desc = desc;
		this.interactions = interactions;
	}

	public String getDesc() {
		return desc;
	}

	public List<Interaction> getInteractions() {
		return interactions;
	}
}
