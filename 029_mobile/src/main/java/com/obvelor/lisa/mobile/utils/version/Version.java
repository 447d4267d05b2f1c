/*
 * Describes a version as an integer code and a name string.
 */
package com.obvelor.lisa.mobile.utils.version;

public interface Version {
	public int getCode();

	public String getName();
}
