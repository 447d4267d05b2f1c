/*
 * Collects the settings used to build a response generator: the selector and its distance
 * threshold, the distance-function scores, the weightings measure, and the transformation with its
 * substitution and alignment settings. Each field starts at its default. The Properties
 * constructor replaces a field only when its key is present and the value is accepted; a rejected
 * value is logged and the default is kept. Fields are package-private, and
 * ResponseGeneratorFactory.create reads them directly to turn the chosen classes into instances.
 */
package com.ca.calabs.bilby;

import com.ca.calabs.bilby.nw.FixedAlignment;
import com.ca.calabs.bilby.nw.NWAlignment;
import com.ca.calabs.bilby.nw.SimpleDistance;
import com.ca.calabs.bilby.nw.WeightedNWDist;
import com.ca.calabs.bilby.substitution.NullTransform;
import com.ca.calabs.bilby.substitution.Substitution;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BilbyParams {
	/**
	 * Property keys read by the Properties constructor, each one mapped to a single field below.
	 */
	public static final String S_SELECTOR = "com.ca.sv.opaque.selector.class";
	public static final String S_DISTTHRESHOLD = "com.ca.sv.opaque.basicselector.threshold";
	public static final String S_DISTANCEF = "com.ca.sv.opaque.basicselector.distancef";
	public static final String S_NWDIST_IDENTICAL="com.ca.sv.opaque.weightednwdistance.identical";
	public static final String S_NWDIST_DIFFERENT="com.ca.sv.opaque.weightednwdistance.different";
	public static final String S_NWDIST_GAP="com.ca.sv.opaque.weightednwdistance.gap";

	public static final String S_WEIGHTINGS_MEASURE = "com.ca.sv.opaque.weightingscalc.measure";
	public static final String S_WEIGHTINGS_MINVAL="com.ca.sv.opaque.weightingscalc.minval";
	public static final String S_WEIGHTINGS_SCALEFACTOR="com.ca.sv.opaque.weightingscalc.scalefactor";
	public static final String S_WEIGHTINGS_INVERT="com.ca.sv.opaque.weightingscalc.invert";

	public static final String S_TRANSFORMATION = "com.ca.sv.opaque.transformation.class";
	public static final String S_MINLEN = "com.ca.sv.opaque.substitution.minlen";
	public static final String S_EXCLUDECHARS = "com.ca.sv.opaque.substitution.excludechars";
	public static final String S_ALIGNMENT = "com.ca.sv.opaque.substitution.alignment.class";
	public static final String S_ALIGNIDENTICAL = "com.ca.sv.opaque.nwalign.identical";
	public static final String S_ALIGNDIFFERENT = "com.ca.sv.opaque.nwalign.different";
	public static final String S_ALIGNGAP = "com.ca.sv.opaque.nwalign.gap";

	private static final Logger log = LoggerFactory.getLogger(BilbyParams.class);
	
	//SVO Selector configuration
	Class<? extends Selector> selectorClass = BasicSelector.class;
	/**
	 * ResponseGeneratorFactory passes this unchanged to the BasicSelector constructor, together
	 * with the distance function built from distancef.
	 */
	double threshold = 1.0;
	Class<? extends DistanceF> distancef = WeightedNWDist.class;

	//Distance function (to nearest cluster)
	//Current options: SimpleDistance (hamming distance), WeightedNWDist (weighted needleman-wunsch distance)
	int nwDistIdentical = 1;
	/**
	 * These scores go to the WeightedNWDist constructor in the order identical, different, gap;
	 * when SimpleDistance is chosen they are not used.
	 */
	int nwDistDifferent = -1;
	int nwDistGap = -1;

	//Probability distribution (weightings) calculator
	int weightingsMethod = 2;		// 2 = Diversity, 1 = Shannon
	/**
	 * From properties the measure can only be set to 1 or 2, and the factory passes it to the
	 * WeightingsCalc constructor.
	 */
	int weightingsMinVal = 1;
	double weightingsScaleFactor = 2.0;
	boolean weightingsInvert = true;

	//Diff (transformation) Function
	Class<? extends Transformation> transformClass = Substitution.class;
	int substMinLen = 4;			// minimum number of equal characters in order to substitute
	/**
	 * A property value replaces the whole array, one excluded character per character of the
	 * string: "@#" gives {'@', '#'}, and an empty value gives an empty array.
	 */
	char[] substExclude = {' ', '@'};		// characters that will never be substituted
	Class<? extends Alignment> substAlignmentClass = NWAlignment.class;
	//alignment function values
	int nwalignIdentical = 1;
	/**
	 * These scores go to the NWAlignment constructor in the order identical, different, gap;
	 * FixedAlignment is built without them.
	 */
	int nwalignDifferent = -1;
	int nwalignGap = -1;
	

	public BilbyParams() {
		// default empty constructor
	}

	/**
	 * Keys are applied independently, so an absent key leaves its default and one bad value does
	 * not stop later keys from loading. Class choices are matched exactly and case-sensitively
	 * against simple class names.
	 */
	public BilbyParams(Properties props) {
		// configuration from loaded property list
		String p;

		if ((p = props.getProperty(S_SELECTOR)) != null) {
			// "BasicSelector" is the only accepted name; any other value is logged and the current
			// class is kept.
			if (p.equals("BasicSelector")) {
				selectorClass = BasicSelector.class;	
			} else {
				log.info(S_SELECTOR + " not a valid Selector: " + p);
			}
		}

		if ((p = props.getProperty(S_DISTTHRESHOLD)) != null) {
			try {
				// For example "0.5" sets the threshold to 0.5, while "abc" is logged and the
				// threshold stays at 1.0.
				threshold = Double.parseDouble(p);
			} catch (NumberFormatException e) {
				log.info(S_DISTTHRESHOLD + " not a valid double: " + p);
			}
		}
		if ((p = props.getProperty(S_DISTANCEF)) != null) {
			if (p.equals("WeightedNWDist")) {
				distancef = WeightedNWDist.class;	
			} else if (p.equals("SimpleDistance")) {
				distancef = SimpleDistance.class;			
			} else {
				log.info(S_DISTANCEF + " invalid distance function: " + p);			
			}	
		}

		if ((p=props.getProperty(S_NWDIST_IDENTICAL))!=null) {
			try {
				nwDistIdentical = Integer.parseInt(p);
			} catch (NumberFormatException e) {
				log.info(S_NWDIST_IDENTICAL + " not a valid integer: " + p);
			}
		}
		if ((p=props.getProperty(S_NWDIST_DIFFERENT))!=null) {
			try {
				nwDistDifferent = Integer.parseInt(p);
			} catch (NumberFormatException e) {
				log.info(S_NWDIST_DIFFERENT + " not a valid integer: " + p);
			}
		}
		if ((p=props.getProperty(S_NWDIST_GAP))!=null) {
			try {
				nwDistGap = Integer.parseInt(p);
			} catch (NumberFormatException e) {
				log.info(S_NWDIST_GAP + " not a valid integer: " + p);
			}
		}
		
		
		if ((p = props.getProperty(S_WEIGHTINGS_MEASURE)) != null) {
			// The words are mapped onto the numeric codes held in weightingsMethod: "Diversity"
			// gives 2 and "Shannon" gives 1.
			if (p.equals("Diversity")) {
				weightingsMethod = 2;
			} else if (p.equals("Shannon")) {
				weightingsMethod = 1;
			} else {
				log.info(S_WEIGHTINGS_MEASURE + " is an invalid weighting method: " + p);
			}
		}
		if ((p = props.getProperty(S_WEIGHTINGS_MINVAL)) != null) {
			try {
				weightingsMinVal = Integer.parseInt(p);
			} catch (NumberFormatException e) {
				log.info(S_WEIGHTINGS_MINVAL + " is not a valid integer: " + p);
			}
		}
		if ((p = props.getProperty(S_WEIGHTINGS_SCALEFACTOR)) != null) {
			try {
				weightingsScaleFactor = Double.parseDouble(p);
			} catch (NumberFormatException e) {
				log.info(S_WEIGHTINGS_SCALEFACTOR + " is not a valid double: " + p);
			}
		}
		if ((p = props.getProperty(S_WEIGHTINGS_INVERT)) != null) {
			try {
				// Boolean.parseBoolean does not throw; it yields true only for "true" ignoring
				// case, so a value such as "yes" or "1" sets the flag to false.
				weightingsInvert = Boolean.parseBoolean(p);
			} catch (NumberFormatException e) {
				log.info(S_WEIGHTINGS_INVERT + " is not a boolean value: " + p);
			}
		}

		if ((p = props.getProperty(S_TRANSFORMATION)) != null) {
			if (p.equals("Substitution")) {
				transformClass = Substitution.class;
			} else if (p.equals("NullTransform")) {
				transformClass = NullTransform.class;
			} else {
				log.info(S_TRANSFORMATION + " not valid: " + p);
			}
		}
		if ((p = props.getProperty(S_MINLEN)) != null) {
			try {
				substMinLen = Integer.parseInt(p);
			} catch (NumberFormatException e) {
				log.info(S_MINLEN + " is not a valid integer: " + p);
			}
		}
		if ((p = props.getProperty(S_EXCLUDECHARS)) != null) {
			// Any present value is accepted without checks, unlike the numeric keys.
			substExclude = p.toCharArray();
		}

		if ((p = props.getProperty(S_ALIGNMENT)) != null) {
			// Unlike the other class keys, an unrecognised alignment name is not logged; the
			// current class is kept silently.
			if (p.equals("NWAlignment")) {
				substAlignmentClass = NWAlignment.class;
			} else if (p.equals("FixedAlignment")) {
				substAlignmentClass = FixedAlignment.class;
			} 
		}
		if ((p=props.getProperty(S_ALIGNIDENTICAL))!=null) {
			try {
				nwalignIdentical = Integer.parseInt(p);
			} catch (NumberFormatException e) {
				log.info(S_ALIGNIDENTICAL + " not a valid integer: " + p);
			}
		}
		if ((p=props.getProperty(S_ALIGNDIFFERENT))!=null) {
			try {
				nwalignDifferent = Integer.parseInt(p);
			} catch (NumberFormatException e) {
				log.info(S_ALIGNDIFFERENT + " not a valid integer: " + p);
			}
		}
		if ((p=props.getProperty(S_ALIGNGAP))!=null) {
			try {
				nwalignGap = Integer.parseInt(p);
			} catch (NumberFormatException e) {
				log.info(S_ALIGNGAP + " not a valid integer: " + p);
			}
		}
	}
}
