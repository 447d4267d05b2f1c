/*
 * Contract for types that keep input and output ISField entries separately.
 */
package com.obvelor.lisa.esb.webmethods.iserver;

public interface HoldsFields {

	public void addInField(ISField isf);
	
	public void addOutField(ISField isf);
}
