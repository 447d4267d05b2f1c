package com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters;

/**
 * Kelas untuk memberikan informasi tambahan dan memberikan inputan
 */
public interface SupportsCustomField {

	/**
	 * The returned text is what configure accepts, so the value round-trips through persistence.
	 */
	public String getCustomFieldAsString();
}
