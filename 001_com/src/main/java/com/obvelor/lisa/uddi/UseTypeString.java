/*
 * Pairs a string with a UseType so it can be passed wherever a CharSequence is expected; every
 * CharSequence method works on the wrapped string.
 */
package com.obvelor.lisa.uddi;

import java.io.Serializable;

public class UseTypeString implements Serializable, Comparable, CharSequence {
	private UseType type;
	private String  value;

	private static final long serialVersionUID = -6144840223977015904L;


	public UseTypeString(String val) {
		// A null becomes "", so value is never null and length, charAt and compareTo can't hit a
		// null string.
		if (val == null) val = "";
		value = val;
		type = UseType.UNDEFINED;
	}

	public UseTypeString(String str, UseType t) {
		if ( str == null ) str = "";
		value = str;
		type = t;
	}


	public String getValue() {
		return value;
	}

	public UseType getType() {
		return type;
	}

	//----------------- CharSequence methods

	public int length() {
		return value.length();
	}

	public char charAt(int index) {
		return value.charAt(index);
	}

	public CharSequence subSequence(int start, int end) {
		return value.subSequence(start, end);
	}

	public String toString() {
		return getValue();
	}

	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "Eq", justification = "we don't need to implement equals()")
	public int compareTo(Object o) {
		// Ordering looks only at the text and ignores the type, so ("a", ENDPOINT) and ("a", TEXT)
		// compare as 0. Anything other than a String or UseTypeString throws ClassCastException
		// naming its class, or "null".
		if ( o instanceof String ) {
			return value.compareTo((String)o);
		} else if (o instanceof UseTypeString ) {
			return value.compareTo(((UseTypeString)o).getValue());
		}
		else {
			throw new java.lang.ClassCastException(o==null?"null":o.getClass().getName());
		}
	}
} // end class
