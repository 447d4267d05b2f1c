/*
 * Publishes the HTTP header-injection filter under the REST package, adding no behavior of its
 * own.
 */
package com.obvelor.lisa.ws.rest;

import com.obvelor.lisa.ws.HTTPInjectHeaderFilter;

public class RESTInjectHeaderFilter extends HTTPInjectHeaderFilter {
}
