/**
 * Sets this package's default JAXB XML namespace and requires namespace-qualified local elements.
 */
@XmlSchema(namespace = "http://www.ca.com/lisa/invoke/v2.0", elementFormDefault = XmlNsForm.QUALIFIED)
package com.obvelor.lisa.invoke.api.vse;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
