/*
 * Uses the default access event log behaviour unchanged on Oracle.
 */
package com.obvelor.lisa.dradis.object.api;

public class AccessEventLogAPIOracleImpl extends AccessEventLogAPIDefaultImpl
{
	
}
