package com.obvelor.lisa.mobile.utils.geom;

import com.obvelor.lisa.mobile.utils.AssertUtils;
import com.obvelor.lisa.mobile.utils.NotSupportedException;
import com.obvelor.lisa.mobile.utils.math.PrimeNumberGenerator;

import java.math.BigDecimal;

/**
 * Represents a point in a two dimensions coordinate system.
 * A Coordinates can be represented in Cartesian and Polar coordinates. Both Cartesian and Polar extend Coordinates.
 * Base concepts:
 * Double values are handled with the configured precision.
 * <p>
 * For example in the default decimal coordinate system with a precision of 10, you can write and compare coordinates with up to 10 decimals:
 * <pre>
 *   x1,y1  represents {0.00000001, 0.00000001}
 *   x2,y2  represents {0.00000002, 0.00000002}
 *   
 *   x1 == x2	// NO ! x1 and x2 are different
 * </pre>
 * However if you create coordinates with higher precision decimals they are rounded
 * <pre>
 *   x1,y1  represents {0.00000000001, 0.00000000001}
 *   x2,y2  represents {0.00000000002, 0.00000000002}
 *   
 *   x1 == x2	// YES ! x1 and x2 are equal
 * </pre>
 */
public class Coordinates {
	/**
	 * Number of decimals kept when rounding; two values that differ only beyond the tenth decimal
	 * compare equal in Cartesian.
	 */
	public static final int PRECISION = 10;

	/**
	 * Represents a cartesian coordinate (x, y) 
	 */
	public static class Cartesian extends Coordinates implements Cloneable {
		public double x;
		public double y;

		/**
		 * Empty ctor
		 */
		public Cartesian() {
			super();
		}
		
		/**
		 * Copy ctor
		 * @param coords
		 */
		public Cartesian(Coordinates coords) {
			super();
			
			// Polar input is converted and rounded to PRECISION decimals; Cartesian input is
			// copied unrounded.
			Cartesian c = toCartesian(coords);
			this.x = c.getX();
			this.y = c.getY();
		}
		
		/**
		 * Explicit ctor.
		 *
		 * @param x
		 * @param y
		 */
		public Cartesian(double x, double y) {
			this.x = x;
			this.y = y;
		}
		
		/**
		 * Clones this element
		 */
		@Override
		public Object clone() {
			return new Cartesian(this);
		}

		@Override
		public boolean equals(Object obj) {
			if (! (obj instanceof Cartesian)) return false;
			
			Cartesian that = (Cartesian) obj;
			// Rounding both sides before comparing lets 0.00000000001 and 0.00000000002 compare
			// equal, since both round to 0.
			if (withPrecision(getX(), PRECISION) != withPrecision(that.getX(), PRECISION)) return false;
			if (withPrecision(getY(), PRECISION) != withPrecision(that.getY(), PRECISION)) return false;
			return true;
		}

		/**
		 * Returns the x value.
		 *
		 * @return The x value
		 */
		public double getX() {
			return x;
		}
		
		/**
		 * Returns the y value.
		 *
		 * @return The y value
		 */
		public double getY() {
			return y;
		}

		/**
		 * Hashes the values rounded to PRECISION, so two Cartesians equal under rounding hash
		 * the same.
		 */
		@Override
		public int hashCode() {
			PrimeNumberGenerator pg = new PrimeNumberGenerator(4);
			int hash = 1;
			hash = hash * pg.next().value() + new Double(roundedForHash(x)).hashCode();
			hash = hash * pg.next().value() + new Double(roundedForHash(y)).hashCode();
			return hash;
		}

		private static double roundedForHash(double value) {
			if (Double.isNaN(value) || Double.isInfinite(value)) return value;
			return withPrecision(value, PRECISION);
		}
		
		/**
		 * Sets the x value.
		 *
		 * @param x
		 */
		public void setX(double x) {
			this.x = x;
		}
		
		/**
		 * Sets the y value.
		 *
		 * @param y
		 */
		public void setY(double y) {
			this.y = y;
		}
		
		@Override
		public String toString() {
			return getClass().getName() + "@" + Integer.toHexString(hashCode()) + " [x=" + x + ", y=" + y + "]";
		}
	}
	
	/**
	 * Represents a polar coordinate (r angle)
	 */
	public static class Polar extends Coordinates implements Cloneable {
		public double r;
		public double t;

		public Polar() {
			super();
		}
		
		public Polar(Coordinates coords) {
			super();
			
			Polar p = toPolar(coords);
			this.r = p.getR();
			this.t = p.getT();
		}
		
		public Polar(double r, double t) {
			super();
			
			this.r = r;
			this.t = t;
		}
		
		/**
		 * Clones this element
		 */
		@Override
		public Object clone() {
			return new Polar(this);
		}

		@Override
		public boolean equals(Object obj) {
			if (! (obj instanceof Polar)) return false;
			
			Polar that = (Polar) obj;
			// Polar compares r and t exactly, without the rounding Cartesian applies, so converted
			// values may not match.
			if (getR() != that.getR()) return false;
			if (getT() != that.getT()) return false;
			return true;
		}
		
		public double getR() {
			return r;
		}
		
		public double getT() {
			return t;
		}
		
		@Override
		public int hashCode() {
			PrimeNumberGenerator pg = new PrimeNumberGenerator(4);
			int hash = 1;
			hash = hash * pg.next().value() + new Double(r).hashCode();
			hash = hash * pg.next().value() + new Double(t).hashCode();
			return hash;
		}
		
		public void setR(double r) {
			this.r = r;
		}
		
		public void setT(double t) {
			this.t = t;
		}
		
		@Override
		public String toString() {
			return getClass().getName() + "@" + Integer.toHexString(hashCode()) + " [r=" + r + ", t=" + t + "]";
		}
	}

	/**
	 * Performs a coordinates cartesian conversion and return the corresponding cartesian object
	 *
	 * @param coords
	 * @return The cartesian object
	 */
	public static Cartesian toCartesian(Coordinates coords) {
		AssertUtils.assertArgument(coords != null, "The coordinates cannot be null");
		
		if (coords instanceof Cartesian) {
			Cartesian c = (Cartesian) coords;
			return new Cartesian(c.getX(), c.getY());
		}

		if (coords instanceof Polar) {
			Polar p = (Polar) coords;
			// Conversion results are rounded to PRECISION, so a Polar of r 1 and t pi/2 gives x
			// 0.0 rather than a tiny residue.
			double x = p.r * Math.cos(p.t);
			double y = p.r * Math.sin(p.t);

			x = withPrecision(x, PRECISION);
			y = withPrecision(y, PRECISION);
			return new Cartesian(x, y);
		}
		
		throw new NotSupportedException();
	}
	
	/**
	 * Performs a coordinates polar conversion and return the corresponding polar object
	 *
	 * @param coords
	 * @return The polar object
	 */
	public static Polar toPolar(Coordinates coords) {
		AssertUtils.assertArgument(coords != null, "The coordinates cannot be null");
		
		if (coords instanceof Polar) {
			Polar p = (Polar) coords;
			return new Polar(p.getR(), p.getT());
		}

		if (coords instanceof Cartesian) {
			Cartesian c = (Cartesian) coords;
			// The angle comes from atan2, so it lies between -pi and pi, and the point at the
			// origin gives r 0 and t 0.
			double r = Math.sqrt(Math.pow(c.x, 2) + Math.pow(c.y, 2));
			double t = Math.atan2(c.y, c.x);
			return new Polar(r, t);
		}
		
		throw new NotSupportedException();
	}

	protected static double withPrecision(double value, int precision) {
		// Zero or negative precision returns the value unchanged.
		if (precision <= 0) {
			return value;
		}
		
		// BigDecimal of the double keeps its exact binary value before rounding half up; NaN or
		// infinite values make the constructor throw NumberFormatException.
		Double truncatedDouble = new BigDecimal(value).setScale(precision, BigDecimal.ROUND_HALF_UP).doubleValue();
		return truncatedDouble;
	}

	/**
	 * Returns a cartesian representation of this coordinates
	 *
	 * @return A Cartesian coordinates
	 */
	public Cartesian toCartesian() {
		return toCartesian(this);
	}
	
	/**
	 * Returns a polar representation of this coordinates
	 *
	 * @return A Polar coordinates
	 */
	public Polar toPolar() {
		return toPolar(this);
	}
	
	public Coordinates translateWith(Cartesian coords) {
		AssertUtils.assertArgument(coords != null, "The coordinates cannot be null");

		// The parameter is already typed Cartesian, so the first branch is always taken.
		Cartesian c = (coords instanceof Cartesian) ? coords : coords.toCartesian();
		return translateWith(c.getX(), c.getY());
	}
	
	/**
	 * Translate this coordinates and returns the new value
	 *
	 * @param x
	 * @param y
	 * @return The new coordinates
	 */
	public Coordinates translateWith(double x, double y) {
		// The result keeps the receiver's kind: a Polar receiver is translated in Cartesian form
		// and converted back.
		boolean isCartesian = this instanceof Cartesian;
		Cartesian c = isCartesian ? (Cartesian) this : toCartesian();
		
		Cartesian translated = new Cartesian(c.getX() + x, c.getY() + y);
		return isCartesian ? translated : translated.toPolar(); 
	}
}
