package com.obvelor.lisa.invoke.api.coordinator;

/**
 * A virtual service in a virtual service list response.
 */
public class VseVirtualServiceResponse extends VseVirtualService {
}
