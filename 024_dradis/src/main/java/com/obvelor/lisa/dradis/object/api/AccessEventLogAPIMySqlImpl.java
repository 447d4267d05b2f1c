/*
 * Uses the default access event log behaviour unchanged on MySQL.
 */
package com.obvelor.lisa.dradis.object.api;

public class AccessEventLogAPIMySqlImpl extends AccessEventLogAPIDefaultImpl
{

}
