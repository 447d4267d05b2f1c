/*
 * Uses every default query and quote escaping unchanged, with no backslash doubling.
 */
package com.obvelor.lisa.dradis.object.api;

public class AccessEventLogExAPIOracleImpl extends AccessEventLogExAPIDefaultImpl {

}
