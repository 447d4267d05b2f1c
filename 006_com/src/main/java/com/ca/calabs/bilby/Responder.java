package com.ca.calabs.bilby;

import java.util.List;

/**
 * Stand-in (CA Labs clustering library not served): answers a request from the nearest
 * interaction of the nearest matching node.
 */
public class Responder {

	private final List<MatchingNode> nodes;
	private final Transformation trans;

	public Responder(List<MatchingNode> nodes, Transformation trans) {
		this.nodes = nodes;
		this.trans = trans;
	}

	/**
	 * @return the responses, or null when there is nothing to match against
	 */
	public List<Message> generateResponse(Message aRequest) {
		MatchingNode node = null;
		if (nodes.size() == 1) {
			node = nodes.get(0);
		} else {
			double min = Double.MAX_VALUE;
			for (MatchingNode n : nodes) {
				double d = n.distance(aRequest);
				if (node == null || d < min) {
					min = d;
					node = n;
				}
			}
		}
		Interaction match = node == null ? null : node.select(aRequest);
		return match == null ? null : trans.translate(match, aRequest);
	}
}
