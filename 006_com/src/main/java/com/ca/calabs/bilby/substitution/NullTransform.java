/*
 * Returns the interaction's recorded responses unchanged; the new request plays no part in the
 * result.
 */
package com.ca.calabs.bilby.substitution;

import com.ca.calabs.bilby.Interaction;
import com.ca.calabs.bilby.Message;
import com.ca.calabs.bilby.Transformation;

import java.util.List;

public class NullTransform implements Transformation {
	@Override
	public List<Message> translate(Interaction anInteraction,
			Message aRequest) {
		List<Message> rsps = anInteraction.getResponses();
		return rsps;
	}
}
