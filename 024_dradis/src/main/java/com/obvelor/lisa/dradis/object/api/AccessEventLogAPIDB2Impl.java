/*
 * Uses the default access event log behaviour unchanged on DB2.
 */
package com.obvelor.lisa.dradis.object.api;

public class AccessEventLogAPIDB2Impl extends AccessEventLogAPIDefaultImpl
{

}
