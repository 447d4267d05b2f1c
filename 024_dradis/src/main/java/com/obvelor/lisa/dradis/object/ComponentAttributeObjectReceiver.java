/*
 * Callback handed one new ComponentAttribute per row found by a select.
 */
package com.obvelor.lisa.dradis.object;

public interface ComponentAttributeObjectReceiver {

	public boolean receive(ComponentAttribute inst);
	
}
