/*
 * Callback handed one new Component per row found by a select.
 */
package com.obvelor.lisa.dradis.object;

public interface ComponentObjectReceiver {

	public boolean receive(Component inst);
	
}
