/*
 * Uses the default queries unchanged, but its instances also get backslash doubling in escaped
 * text.
 */
package com.obvelor.lisa.dradis.object.api;

public class  AccessEventLogExAPIMySqlImpl extends AccessEventLogExAPIDefaultImpl {

}
