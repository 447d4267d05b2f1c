package com.ca.sv.opaque;

import com.ca.calabs.bilby.Alignment;
import com.ca.calabs.bilby.BasicSelector;
import com.ca.calabs.bilby.DistanceF;
import com.ca.calabs.bilby.Selector;
import com.ca.calabs.bilby.Transformation;
import com.ca.calabs.bilby.nw.FixedAlignment;
import com.ca.calabs.bilby.nw.NWAlignment;
import com.ca.calabs.bilby.nw.SimpleDistance;
import com.ca.calabs.bilby.nw.WeightedNWDist;
import com.ca.calabs.bilby.substitution.NullTransform;
import com.ca.calabs.bilby.substitution.Substitution;
import com.ca.calabs.bilby.weightings.WeightingsCalc;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

 /** The parameters used in the opaque library
 */
public class OpaqueParams {

	//--------------------------------------------
	
	/** the class to use as the Selector instance */
	public static final String S_SELECTOR = 
			"com.ca.sv.opaque.selector.class";
	
	// ---------------------------------
	//  BasicSelector params
	
	/** the distance threshold used by the BasicSelector */
	public static final String S_DISTTHRESHOLD = 
			"com.ca.sv.opaque.basicselector.threshold";
	
	/** the expected distance function to use. Only used by the BasicSelector */
	public static final String S_DISTANCEF = 
			"com.ca.sv.opaque.basicselector.distancef";
	
	
	// ----------------------------------
	//  WeightedNWDist params
	
	/** the NW distance for matching characters. */
	public static final String S_NWDIST_IDENTICAL = 
			"com.ca.sv.opaque.weightednwdistance.identical";
	
	/** the NW distance for differing characters */
	public static final String S_NWDIST_DIFFERENT = 
			"com.ca.sv.opaque.weightednwdistance.different";
	
	/** the NW distance for characters paired up with
	 * the gap character, '@' */
	public static final String S_NWDIST_GAP = 
			"com.ca.sv.opaque.weightednwdistance.gap";

	// ---------------------------------
	//  Weightings params
	
	/** the weightings measure: {Shannon, Diversity } */
	public static final String S_WEIGHTINGS_MEASURE = 
			"com.ca.sv.opaque.weightingscalc.measure";
	
	/** the minimum weight */
	public static final String S_WEIGHTINGS_MINVAL = 
			"com.ca.sv.opaque.weightingscalc.minval";

	/** the weightings scale factor - depends on the scaling function */
	public static final String S_WEIGHTINGS_SCALEFACTOR = 
			"com.ca.sv.opaque.weightingscalc.scalefactor";

	/** the weightings scaling exponent - depends on the scaling function */
	public static final String S_WEIGHTINGS_SCALEEXP = 
			"com.ca.sv.opaque.weightingscalc.scaleexp";

	/** in the Substitution, do we invert the weightings. */ 
	public static final String S_WEIGHTINGS_INVERT = 
			"com.ca.sv.opaque.weightingscalc.invert";

	// ---------------------------------
	//  Substitution params
	
	/** the class to use as the Transformation instance */
	public static final String S_TRANSFORMATION = 
			"com.ca.sv.opaque.transformation.class";
	
	
	/** the minimum length for subst */
	public static final String S_MINLEN = 
			"com.ca.sv.opaque.substitution.minlen";
	
	/** the characters to exclude - default ' ','@','\0' */
	public static final String S_EXCLUDECHARS = 
			"com.ca.sv.opaque.substitution.excludechars";
	
	/** the class used for the alignment in Substitution */
	public static final String S_ALIGNMENT = 
			"com.ca.sv.opaque.substitution.alignment.class";	
	
	/** the "smart adjust" feature of substitution. Puts the substitution at the matching 
	 * position and returns it pre-aligned */
	public static final String S_ALIGNSMART = 
			"com.ca.sv.opaque.smartadjust.smartadjust";
	
	// ---------------------------------
	//  NWAlignment params
	
	/** this values is used for identical (to allow 
	 * a broken alignment) - NORMALLY 1 */
	public static final String S_ALIGNIDENTICAL = 
			"com.ca.sv.opaque.nwalign.identical";	
	
	/** this values is used for different - NORMALLY -1 */
	public static final String S_ALIGNDIFFERENT = 
			"com.ca.sv.opaque.nwalign.different";	
	
	/** gap value - NORMALLY -1 */
	public static final String S_ALIGNGAP = 
			"com.ca.sv.opaque.nwalign.gap";	
	/** the weight given to the delimiter characters. */
	public static final String S_ALIGNDELIMWEIGHT = 
			"com.ca.sv.opaque.nwalign.delimweight";

	/** nwalignment delimiters - expressed as a String (list of chars) */
	public static final String S_ALIGNDELIM = 
			"com.ca.sv.opaque.nwalign.delims";
	
	//--------------------------------------------

	private final static Logger log = LoggerFactory.getLogger(OpaqueParams.class);

	/**
	 * Fields are package-private so other classes in this package can read the parsed values
	 * directly.
	 */
	Class<? extends Selector> selectorClass;
	double threshold;
	Class<? extends DistanceF> distancef;
	
	int nwDistIdentical;
	int nwDistDifferent;
	int nwDistGap;
	
	int weightingsMethod;
	int weightingsMinVal;
	double weightingsScaleFactor;
	int weightingsScaleExp;
	boolean weightingsInvert;
	
	Class<? extends Transformation> transformClass;
	int substMinLen;
	boolean substSmartAdjust;
	
	// exclude the space, gap and null chars as default
	char[] substExclude = new char[] { ' ', '@', '\0' };
	Class<? extends Alignment> substAlignmentClass;
	
	int nwalignIdentical;
	int nwalignDifferent;
	int nwalignGap;
	char[] nwalignDelims;
	/**
	 * A byte holds values up to 255 in the setter's clamp, but values 128..255 are stored as
	 * negative numbers, so readers must mask with 0xFF to recover them.
	 */
	byte nwalignDelimW;
	
	/** create the OpaqueParams using the default Property Map
	 * as provided with Lisa.
	 */
	public static OpaqueParams fromLisaEnvironment() {
		return new OpaqueParams(new LisaBasedPropertyGetter());
	}
	
	/** create the OpaqueParams using the default values. */
	public OpaqueParams()
	{
		selectorClass = BasicSelector.class;
		threshold = 1;
		distancef = WeightedNWDist.class;
		
		nwDistIdentical = 1;
		nwDistDifferent = -1;
		nwDistGap = -1;
		
		weightingsMethod = WeightingsCalc.SHANNON_INDEX;
		weightingsMinVal = 1;
		weightingsScaleFactor = 1;
		weightingsScaleExp = 10;
		weightingsInvert = true;
		
		transformClass = Substitution.class;
		substMinLen = 4;
		substSmartAdjust = true;
		// Repeats the field initialiser, so the default holds whichever constructor path runs.
		substExclude = new char[] { ' ', '@', '\0' };
		substAlignmentClass = FixedAlignment.class;
		
		nwalignIdentical = 1;
		nwalignDifferent = -1;
		nwalignGap = -1;
		// null means no delimiters are set; the PropertyGetter constructor may overwrite these
		// two values through setAlignDelims and setAlignDelimWeight.
		nwalignDelims = null;
		nwalignDelimW = (byte) 100;
	}

	/** create the OpaqueParams using values from the properties */ 
	public OpaqueParams(final Properties props) {
		this(new PropertyBasedPropertyGetter(props));
	}
	
	/** create the OpaqueParams using the values from the property getter.
	 * we go to the values we are interested in using the p.getProperty() method. */
	public OpaqueParams(final PropertyGetter props)
	{
		// Defaults are set first, so every property that is absent, or that fails to parse, keeps
		// its default value. Each setter only overwrites its own field.
		this();
		
		setSelectorClass(props);
		
		setDistanceThreshold(props);
		
		setDistanceFunction(props);
		
		setNwDistIdentical(props);
		setNwDistDifferent(props);
		setNwDistGap(props);
		
		// Only "Diversity" and "Shannon" are accepted by setWeightingsMethod; GINI_INDEX cannot be
		// chosen through properties.
		setWeightingsMethod(props);
		setWeightingsMinVal(props);
		setWeightingsScaleFactor(props);
		setWeightingsScaleExp(props);
		setWeightingsInvert(props);

		setTransformationClass(props);
		setSubstitutionMinLength(props);
		setExcludeCharacters(props);
		setSubstitionAlignmentClass(props);
		setSubstitutionSmartAdjust(props);

		setNwAlignIdentical(props);
		setNwAlignDifferent(props);
		setNwAlignGap(props);
		setAlignDelims(props);
		setAlignDelimWeight(props);
	}
	
	private void setNwAlignGap(PropertyGetter props) {
		String p;
		if ((p = props.getProperty(S_ALIGNGAP)) != null)
		{
			try {
				nwalignGap = Integer.parseInt(p);
			} catch (NumberFormatException e) {
				log.error("{} not a valid integer: {}", S_ALIGNGAP, p);
			}
		}
	}
	private void setNwAlignDifferent(PropertyGetter props) {
		String p;
		if ((p = props.getProperty(S_ALIGNDIFFERENT)) != null)
		{
			try {
				nwalignDifferent = Integer.parseInt(p);
			} catch (NumberFormatException e) {
				log.error("{} not a valid integer: {}", S_ALIGNDIFFERENT, p);
			}
		}
	}
	private void setNwAlignIdentical(PropertyGetter props) {
		String p;
		if ((p = props.getProperty(S_ALIGNIDENTICAL)) != null)
		{
			try {
				nwalignIdentical = Integer.parseInt(p);
			} catch (NumberFormatException e) {
				log.error("{} not a valid integer: {}", S_ALIGNIDENTICAL, p);
			}
		}
	}
	private void setSubstitionAlignmentClass(PropertyGetter props) {
		String p;
		if ((p = props.getProperty(S_ALIGNMENT)) != null)
		{
			if (p.equals("NWAlignment"))
				substAlignmentClass = NWAlignment.class;
			else if (p.equals("FixedAlignment"))
				substAlignmentClass = FixedAlignment.class;
			else
				log.error("{} not valid: {}", S_ALIGNMENT, p);
		}
	}
	/**
	 * Accepted as given, with no validation. An empty property value gives an empty exclude list
	 * and replaces the default ' ', '@', '\0'.
	 */
	private void setExcludeCharacters(PropertyGetter props) {
		String p;
		if ((p = props.getProperty(S_EXCLUDECHARS)) != null)
		{
			substExclude = p.toCharArray();
		}
	}
	private void setSubstitutionMinLength(PropertyGetter props) {
		String p;
		if ((p = props.getProperty(S_MINLEN)) != null)
		{
			try {
				substMinLen = Integer.parseInt(p);
			} catch (NumberFormatException e) {
				log.error("{} is not a valid integer: {}", S_MINLEN, p);
			}
		}
	}
	/**
	 * Boolean.valueOf treats anything other than a case-insensitive "true" as false, so a mistyped
	 * value turns smart adjust off without logging.
	 */
	private void setSubstitutionSmartAdjust(PropertyGetter props) {
		String p = props.getProperty(S_ALIGNSMART);
		if (p != null)
			substSmartAdjust = Boolean.valueOf(p);
	}

	private void setAlignDelims(PropertyGetter props) {
		String p;
		if ((p = props.getProperty(S_ALIGNDELIM)) != null)
		{
			nwalignDelims = p.toCharArray();
		}
	}
	private void setAlignDelimWeight(PropertyGetter props) {
		String p;
		if ((p = props.getProperty(S_ALIGNDELIMWEIGHT)) != null)
		{
			try {
				int dw = Integer.parseInt(p);
				// Clamped to 0..255 before the cast, so 300 becomes 255 and -5 becomes 0.
				nwalignDelimW = (byte) Math.max(0, Math.min(dw,255));
			} catch (NumberFormatException e) {
				log.error("{} is not a valid integer: {}", S_ALIGNDELIMWEIGHT, p);
			}
		}
	}

	
	private void setTransformationClass(PropertyGetter props) {
		String p;
		if ((p = props.getProperty(S_TRANSFORMATION)) != null)
		{
			if (p.equals("Substitution"))
				transformClass = Substitution.class;
			else if (p.equals("NullTransform"))
				transformClass = NullTransform.class;
			else 
				log.error("{} not valid: {}", S_TRANSFORMATION, p);
		}
	}

	private void setWeightingsInvert(PropertyGetter props) {
		String p;
		if ((p = props.getProperty(S_WEIGHTINGS_INVERT)) != null)
		{
			// parseBoolean never throws, so this catch never runs; any text other than "true"
			// (case-insensitive) sets invert to false.
			try {
				weightingsInvert = Boolean.parseBoolean(p);
			} catch (NumberFormatException e) {
				log.error("{} is not a boolean value: {}", S_WEIGHTINGS_INVERT, p);
			}
		}
	}

	private void setWeightingsScaleFactor(PropertyGetter props) {
		String p;
		if ((p = props.getProperty(S_WEIGHTINGS_SCALEFACTOR)) != null)
		{
			try {
				weightingsScaleFactor = Double.parseDouble(p);
			} catch (NumberFormatException e) {
				log.error("{} is not a valid double: {}", S_WEIGHTINGS_SCALEFACTOR, p);
			}
		}
	}

	private void setWeightingsScaleExp(PropertyGetter props) {
		String p;
		if ((p = props.getProperty(S_WEIGHTINGS_SCALEEXP)) != null)
		{
			try {
				weightingsScaleExp = Integer.parseInt(p);
			} catch (NumberFormatException e) {
				log.error("{} is not a valid integer: {}", S_WEIGHTINGS_SCALEEXP, p);
			}
		}
	}

	private void setWeightingsMinVal(PropertyGetter props) {
		String p;
		if ((p = props.getProperty(S_WEIGHTINGS_MINVAL)) != null)
		{
			try {
				weightingsMinVal = Integer.parseInt(p);
			} catch (NumberFormatException e) {
				log.error("{} is not a valid integer: {}", S_WEIGHTINGS_MINVAL, p);
			}
		}
	}
	
	/**
	 * Matching is case-sensitive and exact; any other value is logged and the previous method is
	 * kept.
	 */
	private void setWeightingsMethod(PropertyGetter props) {
		String p;
		if ((p = props.getProperty(S_WEIGHTINGS_MEASURE)) != null)
		{
			if (p.equals("Diversity"))
				weightingsMethod = WeightingsCalc.DIVERSITY_COUNT;
			else if (p.equals("Shannon"))
				weightingsMethod = WeightingsCalc.SHANNON_INDEX;
			else
				log.error("{} is an invalid weighting method: {}", S_WEIGHTINGS_MEASURE, p);
		}
	}

	private void setNwDistGap(PropertyGetter props) {
		String p;
		if ((p = props.getProperty(S_NWDIST_GAP)) != null)
		{
			try {
				nwDistGap = Integer.parseInt(p);
			} catch (NumberFormatException e) {
				log.error("{} not a valid integer: {}", S_NWDIST_GAP, p);
			}
		}
	}
	private void setNwDistDifferent(PropertyGetter props) {
		String p;
		if ((p = props.getProperty(S_NWDIST_DIFFERENT)) != null)
		{
			try {
				nwDistDifferent = Integer.parseInt(p);
			} catch (NumberFormatException e) {
				log.error("{} not a valid integer: {}", S_NWDIST_DIFFERENT, p);
			}
		}
	}
	private void setNwDistIdentical(PropertyGetter props) {
		String p;
		if ((p = props.getProperty(S_NWDIST_IDENTICAL)) != null)
		{
			try {
				nwDistIdentical = Integer.parseInt(p);
			} catch (NumberFormatException e) {
				log.error("{} not a valid integer: {}", S_NWDIST_IDENTICAL, p);
			}
		}
	}

	private void setDistanceFunction(PropertyGetter props) {
		String p;
		if ((p = props.getProperty(S_DISTANCEF)) != null)
		{
			if (p.equals("WeightedNWDist"))
				distancef = WeightedNWDist.class;
			else if (p.equals("SimpleDistance"))
				distancef = SimpleDistance.class;
			else	
				log.error("{} invalid distance function: {}", S_DISTANCEF, p);
		}
	}

	private void setDistanceThreshold(PropertyGetter props) {
		String p;
		if ((p = props.getProperty(S_DISTTHRESHOLD)) != null)
		{
			try {
				threshold = Double.parseDouble(p);
			} catch (NumberFormatException e) {
				log.error("{} is not a valid double: {} ", S_DISTTHRESHOLD, p);
			}
		}
	}

	/**
	 * Only BasicSelector is recognised, so any other value is logged and the default is kept.
	 */
	private void setSelectorClass(PropertyGetter props) {
		String p;
		if ((p = props.getProperty(S_SELECTOR)) != null)
		{
			// must be a selectorClass to be usable
			if (p.equals("BasicSelector"))
				selectorClass = BasicSelector.class;
			else 
				log.error("{} - not a valid Selector: {}", S_SELECTOR, p);
		}
	}
	
}
