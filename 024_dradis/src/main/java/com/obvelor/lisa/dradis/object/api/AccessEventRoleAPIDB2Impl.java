/*
 * Inherits the default access event role query unchanged for DB2.
 */
package com.obvelor.lisa.dradis.object.api;

public class AccessEventRoleAPIDB2Impl extends AccessEventRoleAPIDefaultImpl {

}
