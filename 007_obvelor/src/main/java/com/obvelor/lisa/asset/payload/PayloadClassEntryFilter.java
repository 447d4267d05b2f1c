package com.obvelor.lisa.asset.payload;

/**
 * Chooses payload classes, e.g. the ones offered in an editor.
 */
public interface PayloadClassEntryFilter {

	/**
	 * @return true when the payload class of the entry is accepted.
	 */
	boolean accept(PayloadClassEntry entry);
}
