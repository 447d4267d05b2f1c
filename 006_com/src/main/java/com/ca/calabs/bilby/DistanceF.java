/*
 * Distance between a request and a stored interaction or another message, with adjustable
 * weightings and a copy operation.
 */
package com.ca.calabs.bilby;

import com.ca.calabs.bilby.weightings.WeightingsCalc;

public interface DistanceF {

	double calculate(Interaction aCandidate, Message aRequest);

	double calculate(Message aTestCandidate, Message aRequest);

	void setWeightings(int[] weightings, byte alignType);

	void setWeightingsCalc(WeightingsCalc newwc);

	int[] getWeightings();

	WeightingsCalc getWeightingsCalc();
	DistanceF copy();
	byte getWAlignMethod();
	
}
