package com.ca.calabs.bilby.weightings;

/**
 * 
 * Data wrapper for weightings to be applied to results of a character frequency calculation.
 * 
 */
public class Weightings {

	/**
	 * The array is held by reference, so changes by the caller show through.
	 */
	final int[] weights;
	
	public Weightings(int[] ws) {
		weights = ws;
	}
	
	public int[] getWeightings() {
		return weights;
	}
}
