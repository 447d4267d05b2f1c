/*
 * Callback handed one new EventLog per row found by a select.
 */
package com.obvelor.lisa.dradis.object;

public interface EventLogObjectReceiver {

	public boolean receive(EventLog inst);
	
}
