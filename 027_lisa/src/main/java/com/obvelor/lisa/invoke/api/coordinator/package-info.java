/**
 * Makes JAXB qualify every element from this package's classes with one namespace, bound as the
 * unprefixed default.
 */
@XmlSchema(elementFormDefault = XmlNsForm.QUALIFIED, namespace = "http://www.ca.com/lisa/invoke/v2.0", xmlns = @XmlNs(prefix = "", namespaceURI = "http://www.ca.com/lisa/invoke/v2.0"))
package com.obvelor.lisa.invoke.api.coordinator;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
