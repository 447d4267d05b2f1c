/*
 * Joins the SAX entity resolver and DOM LS resource resolver interfaces, so one object can serve
 * both parser APIs.
 */
package com.obvelor.lisa.xml;

import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.EntityResolver;

public interface EntityLSResolver extends EntityResolver, LSResourceResolver {

}
