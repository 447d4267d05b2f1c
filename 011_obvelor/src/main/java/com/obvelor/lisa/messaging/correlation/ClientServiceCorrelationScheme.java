/*
 * Joins the client and service correlation hooks into one type.
 */
package com.obvelor.lisa.messaging.correlation;

public interface ClientServiceCorrelationScheme<P> extends ClientCorrelationScheme<P>, ServiceCorrelationScheme<P> {
}
