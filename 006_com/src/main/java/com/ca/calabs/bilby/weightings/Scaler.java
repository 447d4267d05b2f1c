/*
 * Maps one raw number to a weighting through a fixed curve, each implementation keeping only final
 * constants set at construction, so scale gives the same output for the same input. Two classes
 * step between A and 0 around a threshold, three reject negative input and build decaying or power
 * curves, and one multiplies. The shorter constructors supply A as 1.0.
 */
package com.ca.calabs.bilby.weightings;

public interface Scaler {

	public double scale(double x);

	/**
	 * Sigmoid step falling from A towards 0 around the threshold.
	 * 
	 *         1
	 *         
	 *         ^
	 *         |
	 *         .
	 *         |
	 *         |   *
	 *         |        *
	 *         |                  *
	 *         |                              *
	 *         |                                          *
	 *         |                                                      *
	 *   0 <--- +----------------|--------------------------------------->
	 *                          0.5                                       1
	 * 
	 * Takes:
	 *   thresholdX = 0.5;
	 *   steepness = 20;
	 *   
	 *   A = 1;
	 *   
	 *   result = A / (1 + exp(steepness * (x - threshold)));
	 * 
	 */
	public static class Sigmoid implements Scaler {
		
		static final int DEFAULT_STEEPNESS = 20; 
		
		final double A;
		final double threshold;
		final int steepness;
		
		public Sigmoid(double A, double threshold, int steepness) {
			this.A = A;
			this.threshold = threshold;
			this.steepness = steepness;
		}
		
		public Sigmoid(double threshold, int steepness) {
			this(1.0, threshold, steepness);
		}
		
		public Sigmoid(double threshold) {
			this(1.0, threshold, DEFAULT_STEEPNESS);
		}

		public double scale(double x) {
			// With threshold 0.5 and steepness 20, x=0.5 gives A/2 and x=0.6 gives A/(1+e^2),
			// about 0.12A; large positive exponents make exp infinite and the result 0.
			double result = A / (1.0 + Math.exp(steepness * (x - threshold)));
			return result;
		}

	}

	public static class Thresholder implements Scaler {
		
		final double A;
		final double threshold; 
		final boolean below;
		
		public Thresholder(double A, double threshold, boolean below) {
			this.A = A;
			this.threshold = threshold;
			this.below = below;
		}
		
		public Thresholder(double threshold) {
			this(1.0, threshold, true);
		}
		
		public double scale(double x) {
			double result;
			// Equality with the threshold returns A in either direction.
			if (below) {
				result = (x<=threshold ? A : 0.0);
			}
			else {
				result = (x>=threshold ? A : 0.0);
			}
			return result;
		}
	}

	/**
	 * Scales by the constant exponent
	 */
	public static class ExpScaler implements Scaler {
		
		final double A;
		final double k;
		
		public ExpScaler(double A, double k) {
			this.A = A;
			// The sign of k is discarded and made negative, so k=2 and k=-2 both give A*e^(-2x),
			// which starts at A for x=0 and decays toward 0.
			this.k = -Math.abs(k);
		}
		
		public ExpScaler(double k) {
			this(1.0, k);
		}

		public double scale(double x) {
			if (x < 0.0) {
				throw new IllegalArgumentException("x must be >= 0.");
			}
			double result = A * Math.exp(k * x);
			return result;
		}
	}

	/**
	 * Raise to integer power
	 * 
	 * If c < 0 then result is fractional.
	 */
	public static class PowerScaler implements Scaler {
		
		final double A;
		final int c;
				
		public PowerScaler(double A, int c) {
			this.A = A;
			this.c = c;
		}
		
		public PowerScaler(double c) {
			// The double is rounded to the nearest int, so 2.6 gives the exponent 3.
			this(1.0, (int)Math.round(c));
		}
		
		/**
		 * scale = 0.5 : x^-2 => 1/0.5^2 = 4
		 */
		public double scale(double x) {
			if (x < 0.0) {
				throw new IllegalArgumentException("x must be >= 0.");
			}
			double base = x;
			int n = Math.abs(c);
			double result = A;
			// Multiplies |c| times from A, so c=0 returns A; for negative c the reciprocal covers
			// A too, so A=2, c=-2, x=2 gives 1/(2*4)=0.125.
			while (n-- > 0) {
				result = result * base;
			}
			if (c < 0) {
				result = 1.0 / result;
			}
			return result;
		}
	}

	public static class HyperScaler implements Scaler {
		
		final double A;
		final double B;
		final int c;
		
		public HyperScaler(double A, double B, int c) {
			this.A = A;
			this.B = B;
			// Positive c is negated, so scale always divides unless c is 0.
			this.c = (c<=0 ? c : -c);
		}
		
		public HyperScaler(double B, int c) {
			this(1.0, B, c);
		}
		
		/**
		 * Returns A*(1+B*x)^c
		 */
		public double scale(double x) {
			if (x < 0.0) {
				throw new IllegalArgumentException("x must be >= 0.");
			}
			double base = (1.0 + B * x);
			int n = Math.abs(c);
			double result = 1.0;
			// A is applied after the reciprocal; with A=1, B=2, c=-1, x=0 gives 1 and x=1 gives
			// 1/3.
			while (n-- > 0) {
				result = result * base;
			}
			if (c < 0) {
				result = 1.0 / result;
			}
			result = result * A;
			return result;
		}
	}

	/**
	 * Multiplies the input by a constant
	 */
	public static class LinearScaler implements Scaler {
		
		final double a;
		
		public LinearScaler(double a) {
			this.a = a;
		}

		public double scale(double x) {
			// No range check here, so negative input is allowed.
			return a * x;
		}
	}
}
