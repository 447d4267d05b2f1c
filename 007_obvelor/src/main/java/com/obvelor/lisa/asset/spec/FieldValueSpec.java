package com.obvelor.lisa.asset.spec;

/**
 * A {@link Spec} for one fixed value of a field, e.g. one choice of an enumeration or a default.
 *
 * @param <T> the type of the value.
 */
public interface FieldValueSpec<T> extends Spec {

	/**
	 * @return the value this spec stands for.
	 */
	T getValue();
}
