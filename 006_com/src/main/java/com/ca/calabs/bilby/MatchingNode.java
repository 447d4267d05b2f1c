package com.ca.calabs.bilby;

/**
 * Stand-in (CA Labs clustering library not served): a set of interactions a request is matched
 * against. A node built for a cluster has a centre: requests are first measured against it to
 * choose the cluster.
 */
public class MatchingNode {

	private final InteractionLibrary ilib;
	private final DistanceF distf;
	private final Interaction centre;

	public MatchingNode(InteractionLibrary ilib, DistanceF distf, Interaction centre) {
		this.ilib = ilib;
		this.distf = distf;
		this.centre = centre;
	}

	public double distance(Message aRequest) {
		if (centre != null) {
			return distf.calculate(centre, aRequest);
		}
		Interaction best = select(aRequest);
		return best == null ? Double.MAX_VALUE : distf.calculate(best, aRequest);
	}

	/**
	 * @return the interaction whose request is nearest to the given one, or null for an empty node
	 */
	public Interaction select(Message aRequest) {
		Interaction result = null;
		double min = Double.MAX_VALUE;
		for (Interaction trans : ilib.getInteractions()) {
			double dist = distf.calculate(trans, aRequest);
			if (result == null || dist < min) {
				min = dist;
				result = trans;
			}
		}
		return result;
	}
}
