package com.ca.calabs.bilby.cluster;

import com.ca.calabs.bilby.DistanceF;
import com.ca.calabs.bilby.Interaction;
import com.ca.calabs.bilby.Message;

/**
 * Stand-in (CA Labs clustering library not served): how interactions are grouped. The distance
 * method "Request Matching" compares requests only; a method naming responses also compares the
 * joined responses and takes the mean of both distances.
 */
public class ClusterMethod {

	private final int numberOfClusters;
	private final String distanceMethod;
	private final DistanceF distf;

	public ClusterMethod(int numberOfClusters, String distanceMethod, DistanceF distf) {
		this.numberOfClusters = numberOfClusters;
		this.distanceMethod = distanceMethod;
		this.distf = distf;
	}

	public int getNumberOfClusters() {
		return numberOfClusters;
	}

	public DistanceF getDistanceF() {
		return distf;
	}

	public double distance(Interaction a, Interaction b) {
		double d = distf.calculate(a.getRequest(), b.getRequest());
		if (distanceMethod != null && distanceMethod.contains("Response")) {
			d = (d + distf.calculate(new Message(Interaction.concatRsps(a.getResponses())),
					new Message(Interaction.concatRsps(b.getResponses())))) / 2;
		}
		return d;
	}
}
