/*
 * Copies the nrow by ncol block starting at row strow, column stcol, into a new array.
 */
package com.ca.calabs.bilby.util;

public class MatrixUtil {
	
	public static double[][] subMatrix(double[][] mat, int strow, int nrow, int stcol, int ncol) {
		double[][] sub = new double[nrow][ncol];
		for (int i=0; i<nrow; i++) {
			System.arraycopy(mat[i+strow], stcol, sub[i], 0, ncol);
		}
		return sub;
	}

}
