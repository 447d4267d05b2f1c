/*
 * Builds a StatelessResponseGenerator from a BilbyParams. It turns the configured distance
 * function into an instance and wraps it in a BasicSelector with the threshold. It then creates a
 * WeightingsCalc from the measure code and builds the transformation, which is either
 * NullTransform or a Substitution with its own alignment. Any unrecognised class choice falls back
 * to the default implementation with a warning instead of failing.
 */
package com.ca.calabs.bilby;

import com.ca.calabs.bilby.nw.FixedAlignment;
import com.ca.calabs.bilby.nw.NWAlignment;
import com.ca.calabs.bilby.nw.SimpleDistance;
import com.ca.calabs.bilby.nw.WeightedNWDist;
import com.ca.calabs.bilby.substitution.NullTransform;
import com.ca.calabs.bilby.substitution.Substitution;
import com.ca.calabs.bilby.weightings.WeightingsCalc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseGeneratorFactory {
	/**
	 * Warnings from this factory are logged under the Substitution class's logger name.
	 */
	private static final Logger log = LoggerFactory.getLogger(Substitution.class);
	
	public static ResponseGenerator create(BilbyParams params) {
		DistanceF distf;
		// Any class other than the two known ones falls back to WeightedNWDist with the same three
		// scores.
		if (params.distancef.equals(WeightedNWDist.class)) {
			distf = new WeightedNWDist(params.nwDistIdentical, params.nwDistDifferent, params.nwDistGap);
		} else if (params.distancef.equals(SimpleDistance.class)) {
			distf = new SimpleDistance();
		} else {
			log.warn("Invalid distance function, defaulting to WeightedNWDist");
			distf = new WeightedNWDist(params.nwDistIdentical, params.nwDistDifferent, params.nwDistGap);
		}
		WeightingsCalc wc = new WeightingsCalc(params.weightingsMethod);
		
		Selector sel = new BasicSelector(distf, params.threshold);
		
		Transformation transform;
		// Only NullTransform skips alignment; every other transform class, recognised or not, ends
		// up as a Substitution.
		if (params.transformClass.equals(NullTransform.class)) {
			transform = new NullTransform();
		} else {
			if (!params.transformClass.equals(Substitution.class)) {
				log.warn("Invalid transform class defaulting to Substitution");
			}
			Alignment nwalign;
			// Any alignment class other than FixedAlignment is built as an NWAlignment using the
			// nwalign scores.
			if (params.substAlignmentClass.equals(FixedAlignment.class)) {
				nwalign = new FixedAlignment();				
			} else {
				if (!params.substAlignmentClass.equals(NWAlignment.class)) {
					log.warn("Invalid substitution alignment function, defaulting to NWAlignment");					
				}
				nwalign = new NWAlignment(params.nwalignIdentical, params.nwalignDifferent, params.nwalignGap);
			}
			transform = new Substitution(params.substMinLen, params.substExclude, nwalign);
		}
		// The selector, transformation and weightings calculator are passed into the generator
		// together.
		ResponseGenerator rg = new StatelessResponseGenerator(sel, transform, wc);
		
		return rg;
	}

}
