/*
 * Produces response messages for a request from an interaction library, with a default response, a
 * preprocessing step and weightings.
 */
package com.ca.calabs.bilby;

import com.ca.calabs.bilby.weightings.Weightings;

import java.util.List;

public interface ResponseGenerator {

	List<Message> generateResponse(Message aRequest);

	void setInteractionLibrary(InteractionLibrary tl);

	void setDefaultResponse(double threshold, List<Message> dflt_rsps);
	
	public void preprocess();

	public Weightings getWeightings();
	public void setWeightings(Weightings ws);

}
