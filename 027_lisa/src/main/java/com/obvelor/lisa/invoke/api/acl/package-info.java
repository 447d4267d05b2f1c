/**
 * Maps all classes in this package to one qualified XML namespace.
 */
@XmlSchema(namespace = "http://www.ca.com/lisa/invoke/v2.0", elementFormDefault = XmlNsForm.QUALIFIED)
package com.obvelor.lisa.invoke.api.acl;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
