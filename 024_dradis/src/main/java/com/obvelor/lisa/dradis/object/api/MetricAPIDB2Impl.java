/*
 * Adds nothing to MetricAPIDefaultImpl, so it inherits all behaviour unchanged.
 */
package com.obvelor.lisa.dradis.object.api;

public class MetricAPIDB2Impl extends MetricAPIDefaultImpl
{

}
