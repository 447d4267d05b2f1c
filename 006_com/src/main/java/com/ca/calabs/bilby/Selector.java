/*
 * Picks a matching interaction for a request from a library, using weightings.
 */
package com.ca.calabs.bilby;

public interface Selector {

	Interaction select(Message aRequest, InteractionLibrary translib);

	void setWeightings(int[] ws);

	int [] getWeightings();
	DistanceF getDistanceF();
	
}
