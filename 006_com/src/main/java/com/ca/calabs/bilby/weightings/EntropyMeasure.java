package com.ca.calabs.bilby.weightings;

import com.ca.calabs.bilby.util.Statistics;

/**
 * Apply one of a number of calculation measures to a vector of character frequencies.
 * 
 *
 */
public abstract class EntropyMeasure {
	
	/**
	 * This default rescales these function such that it reports a 1 for the
	 * baseline and a 0 where the maximum possible of a frequency vector is
	 * identified.
	 */
	public final static Scaler DEFAULT_SCALER = new Scaler.HyperScaler(1.0, 2.0, -1);
	
	/** used to scale the results of the calculation to convey meaning */
	protected final Scaler scaler;
	
	public EntropyMeasure(Scaler s) {
		this.scaler = s;
	}
	
	/**
	 * Return an non-rescaled result
	 */
	public abstract double calc(long[] xs);
	
	/**
	 * Return an result so as typically 0 = noise, 1 = uniform vector
	 */
	public abstract double standardCalc(long[] xs);
	
	/**
	 * Return an result reflecting the level of entropy as defined by the implementing class.
	 */
	public double scaledCalc(long[] frequencyArray) {
		// Subclasses supply calc; the scaler maps the raw value so the result is comparable across
		// measures.
		double e = calc(frequencyArray);
		double scaled = scaler.scale(e);
		return scaled;
	}
	
	public Scaler getScaler() {
		return this.scaler;
	}

	/**
	 * Gini index.
	 * 
	 */
	public static class GiniIndex extends EntropyMeasure {
		
		public GiniIndex() {
			// A power of 1 leaves the Gini value unchanged.
			super(new Scaler.PowerScaler(1.0));
		}
		
		public GiniIndex(double s) {
			this(new Scaler.PowerScaler(s));
		}
		
		public GiniIndex(Scaler s) {
			super(s);
		}
		
		@Override
		public double calc(long[] frequencyArray) {
			return Statistics.gini(frequencyArray);
		}
		
		@Override
		public double standardCalc(long[] frequencyArray) {
			// Gini is 0 for a uniform vector, so this returns 1 for uniform.
			return 1.0 - Statistics.gini(frequencyArray);
		}
	}

	/**
	 * Simple measure of diversity: the number of non-zero counts.
	 * 
	 * 0 for a single element vector, higher for greater diversity.
	 * 
	 */
	public static class DiversityCount extends EntropyMeasure {
		
		public DiversityCount() {
			super(DEFAULT_SCALER);
		}
		
		public DiversityCount(double scalefactor) {
			super(new Scaler.HyperScaler(1.0, scalefactor, -1));
		}
		
		public DiversityCount(Scaler s) {
			super(s);
		}
		
		@Override
		public double calc(long[] frequencyArray) {
			return Statistics.diversity(frequencyArray);
		}
		
		@Override
		public double standardCalc(long[] frequencyArray) {
			return Statistics.diversity(frequencyArray) - 1;
		}
		
		@Override
		public double scaledCalc(long[] frequencyArray) {
			double e = calc(frequencyArray);
			// Shifts by one so a single non-zero count scales from 0 and gives A; an all-zero
			// vector gives -1 and the scaler throws.
			double scaled = scaler.scale(e-1);
			return scaled;
		}
	}

	/**
	 * 
	 * The Shannon index, also known as the Shannon diversity index.
	 * calc returns an absolute result (i.e. an non-scaled result).
	 * 
	 */
	public static class ShannonIndex extends EntropyMeasure {
		
		public ShannonIndex() {
			super(DEFAULT_SCALER);
		}
		
		public ShannonIndex(double scalefactor) {
			super(new Scaler.HyperScaler(1.0, scalefactor, -1));
		}
		
		public ShannonIndex(Scaler s) {
			super(s);
		}
		
		@Override
		public double calc(long[] frequencyArray) {
			return Statistics.shannonIndex(frequencyArray);
		}
		
		@Override
		public double standardCalc(long[] frequencyArray) {
			// Unlike the other measures this is not rescaled: uniform over k entries gives ln k.
			return Statistics.shannonIndex(frequencyArray);
		}
	}
}
