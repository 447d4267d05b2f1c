package com.ca.calabs.bilby.util;

import java.util.Arrays;

public class Statistics {
	
	private static final double EPS = 1.0E-10;

	public static double mean(long[] xs) {
		double sum = 0.0;
		int n = xs.length;
		for (int i=0; i<n; i++) {
			sum = sum + xs[i];
		}
		// An empty array gives 0/0, so NaN.
		double mean = sum/n;
		return mean;
	}
	
    /**
     * Number of character frequencies at which to stop doing a naive
     * product and switch to a sum of the logs
     */
	private static int CALL_LOG_GEOMEAN = 20;

	/**
	 * Up to 20 elements the plain product is used; beyond that the sum of logs avoids overflow of
	 * the product.
	 */
	public static double geomean(long[] xs) {
		
		int n = xs.length; 
		if (n > CALL_LOG_GEOMEAN) {
			return calcLogGeoMean(xs, n);
		}
		else {
			double product = 1.0;
			for (int i=0; i<n; i++) {
				product = product * xs[i];
			}
			// With n = 0 the exponent is infinite and the result follows Math.pow's rules, not a
			// mean.
			double exp = 1.0/n;
			double geomean = Math.pow(product, exp);
			return geomean;
		}
	}

	/**
	 * Geometric mean computed as the exponential of the mean of the logs.
	 * 
	 * @param xs array over which to calculate
	 * @param n number of elements to use
	 * @return geometric mean calculation
	 */
	private static double calcLogGeoMean(long[] xs, int n) {
		double logsum = 0.0;
		for (int i=0; i<n; i++) {
			// A zero count gives log 0 = -infinity, so the result becomes 0.0, matching the
			// product path.
			double logx = Math.log(xs[i]);
			logsum = logsum + logx;
		}
		double logmean = logsum / n;
		double geomean = Math.exp(logmean);
		return geomean;
	}

	/**
	 * 
	 * Calculates the Gini index. Sorts the supplied array in place.
	 * 
	 * @param xs a vector of the frequency counts
	 * @return the Gini index
	 */
	public static double gini(long[] xs) {

		// Sorting ascending is required so the cumulative sums trace the Lorenz curve; the
		// caller's array is reordered.
		Arrays.sort(xs);
		
		int n = xs.length;
		
		double cum = 0.0;
		double integral = 0.0;
		for (int i=0; i<n; i++) {
			cum =  cum + xs[i];
			integral = integral + cum;
		}
		// Example: counts {1, 1} give cum 2, integral 1+2 = 3, normalise 4, gini 0.25; all-zero
		// counts give 0/0 = NaN.
		double normalise = cum * n;
		double gini = 1.0 - integral/normalise;
		return gini;
	}
	
	/**
	 * Calculates the Shannon index.
	 * 
	 * @param xs an array of frequency counts
	 * @return shannon index
	 * 
	 */
	public static double shannonIndex(long[] xs) {
		
		int n = xs.length;

		// count all
		double sum = 0.0;
		for (int i=0; i<n; i++) {
			sum += xs[i];
		}
		
		// calculate
		double shannon = 0.0;
		for (int i=0; i<n; i++) {
			// Zero counts are skipped below, since 0 * log 0 would otherwise give NaN.
			double p = xs[i]/sum;
			if (p != 0.0) {
				double h = -p * Math.log(p);
				shannon += h;
			}
		}
		return shannon;
	}
	
	/**
	 * Simple measure of diversity: the number of non-zero counts.
	 * 
	 * @param xs an array of frequency counts
	 * @return measure of diversity
	 */
	public static int diversity(long[] xs) {
		int diversity = 0;
		for (int i=0; i<xs.length; i++) {
			if (xs[i] > 0) {
				diversity++;
			}
		}
		return diversity;
	}

	/**
	 * Convert input to a normalised output with a range of 0.0 -> 1.0.
	 * This takes the minimum and maximum elements as the 0.0 and 1.0 points respectively.
	 * 
	 * Supply the input, 'x'. A new result array is returned.
	 * 
	 * @param x an array of frequency counts
	 * @return a normalised version of the orignial counts, range<0.0, 1.0>
	 */
	public static double[] normalise(double[] x) {
		
		if (x == null)
			return null;
		
		// An empty input leaves min and max at these sentinels and returns an empty array.
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		
		for (int i=0; i<x.length; i++) {
			if (x[i] < min) {
				min = x[i];
			}
			if (x[i] > max) {
				max = x[i];
			}
		}
		
		double range = max - min;
		
		double[] result = new double[x.length];
		
		// A range below EPS, including a single element or all equal values, maps every entry to
		// 0.0 rather than dividing by almost zero.
		if (range > EPS) {
			// calculate
			double mult = 1.0/range;
			for (int i=0; i<x.length; i++) {
				result[i] = (x[i]-min) * mult;
			}
		}
		else {
			// doesn't make sense
			for (int i=0; i<x.length; i++) {
				result[i] = 0.0;
			}
		}
		
		return result;
	}
}
