package com.ca.calabs.bilby.cluster;

import java.util.List;

/**
 * Stand-in (CA Labs clustering library not served): the clusters found in a recording.
 */
public class ClusterList {

	private final List<ClusterDescription> clusters;

	public ClusterList(List<ClusterDescription> clusters) {
		this.clusters = clusters;
	}

	public List<ClusterDescription> getClusters() {
		return clusters;
	}
}
