/*
 * Inherits the default component lookups unchanged for DB2.
 */
package com.obvelor.lisa.dradis.object.api;

public class ComponentAPIDB2Impl extends ComponentAPIDefaultImpl {
	
}
