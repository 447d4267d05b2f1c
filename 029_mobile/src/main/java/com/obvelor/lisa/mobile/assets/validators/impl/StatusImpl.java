package com.obvelor.lisa.mobile.assets.validators.impl;

import com.obvelor.lisa.mobile.assets.validators.Status;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.math.PrimeNumberGenerator;

/**
 * Represents the status for a particular field: a type, a category, and a
 * text.
 */
public class StatusImpl implements Status {

	/**
	 * Any of the three fields may hold null. The getters map null to Type.ERROR or "", and equals,
	 * hashCode, clone and toString use only the getters, so a null field behaves exactly like its
	 * default.
	 */
	private Type type;

	private String category;

	private String text;

	/**
	 * Initializes this status with an empty category and the specified text.
	 */
	public StatusImpl(String text) {
		// A status built from text alone is always an error.
		this(Type.ERROR, "", text);
	}

	/**
	 * Initializes this status with the specified category and text.
	 */
	public StatusImpl(String category, String text) {
		this(Type.ERROR, category, text);
	}

	/**
	 * Initializes this status with the specified type, an empty category, and
	 * an empty text.
	 */
	public StatusImpl(Type type) {
		this(type, "", "");
	}

	/**
	 * Initializes this status with the specified type, an empty category, and
	 * the specified text.
	 */
	public StatusImpl(Type type, String text) {
		this(type, "", text);
	}

	/**
	 * Initializes this status with the specified type, category, and text.
	 */
	public StatusImpl(Type type, String category, String text) {
		this.type = type;
		this.category = category;
		this.text = text;
	}

	/**
	 * Creates a copy of this status with a copy of the type, category, and
	 * text.
	 */
	@Override
	public StatusImpl clone() {
		// Built from the getters, so the copy holds "" and Type.ERROR where this instance held
		// null. The two still compare equal.
		return new StatusImpl(getType(), getCategory(), getText());
	}

	/**
	 * Returns true if the specified object is a Status with the same type,
	 * category, and text; returns false otherwise.
	 */
	@Override
	public boolean equals(Object obj) {
		// Any Status implementation is accepted, not just StatusImpl. Equality with another
		// implementation therefore also depends on that class's getters and its own equals.
		if (!(obj instanceof Status)) {
			return false;
		}
		Status that = (Status) obj;
		// Types are compared by identity, not by equals.
		if (getType() != that.getType()) {
			return false;
		}
		// Comparing the normalised getter values makes a null category equal to "".
		if (!StringUtils.equal(getCategory(), that.getCategory())) {
			return false;
		}
		if (!StringUtils.equal(getText(), that.getText())) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the category of this field's status.
	 */
	@Override
	public String getCategory() {
		return category == null ? "" : category;
	}

	/**
	 * Returns the text of this field's status.
	 */
	@Override
	public String getText() {
		return text == null ? "" : text;
	}

	/**
	 * Returns the type of this field's status.
	 */
	@Override
	public Type getType() {
		return type == null ? Type.ERROR : type;
	}

	/**
	 * Returns a hash code value for this object, calculated from the type,
	 * category, and text using successive primes from a PrimeNumberGenerator.
	 */
	@Override
	public int hashCode() {
		// Every value is taken from the getters, so objects that are equal under equals get the
		// same hash even when one holds null and the other "".
		int hash = 1;
		// A new generator per call gives the same sequence of multipliers each time, so the hash
		// is stable for unchanged values.
		PrimeNumberGenerator pg = new PrimeNumberGenerator(4);
		hash = hash * pg.next().value() + getType().hashCode();
		hash = hash * pg.next().value() + getCategory().hashCode();
		hash = hash * pg.next().value() + getText().hashCode();
		return hash;
	}

	/**
	 * Returns the string representation of this object.
	 */
	@Override
	public String toString() {
		// The hex part is this class's value-based hashCode, not an identity hash, so equal
		// statuses print the same prefix.
		return getClass().getName() + "@" + Integer.toHexString(hashCode()) + " [type=" + getType()
				+ ", category=" + getCategory() + ", text=" + getText() + "]";
	}
}
