/*
 * Adds nothing of its own; every query comes from ComponentAttributeAPIDefaultImpl.
 */
package com.obvelor.lisa.dradis.object.api;

public class ComponentAttributeAPIDB2Impl extends ComponentAttributeAPIDefaultImpl {
}
