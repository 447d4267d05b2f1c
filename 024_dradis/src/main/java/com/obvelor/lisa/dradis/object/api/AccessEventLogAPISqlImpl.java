/*
 * Uses the default access event log behaviour unchanged on SQL Server.
 */
package com.obvelor.lisa.dradis.object.api;

public class AccessEventLogAPISqlImpl extends AccessEventLogAPIDefaultImpl
{
	
}
