/*
 * Contract for aligning two character arrays into an AlignmentResult mapping.
 */
package com.ca.calabs.bilby;

public interface Alignment {

	public AlignmentResult align(char[] a1, char[] a2);
}
