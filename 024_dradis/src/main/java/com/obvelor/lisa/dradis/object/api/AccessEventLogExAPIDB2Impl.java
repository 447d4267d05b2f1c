/*
 * Inherits all extended access event log behaviour from the default implementation.
 */
package com.obvelor.lisa.dradis.object.api;

public class AccessEventLogExAPIDB2Impl extends AccessEventLogExAPIDefaultImpl
{
}
