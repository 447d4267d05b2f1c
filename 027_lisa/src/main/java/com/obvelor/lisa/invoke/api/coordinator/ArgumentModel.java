package com.obvelor.lisa.invoke.api.coordinator;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * An argument of a virtual service request.
 */
@XmlRootElement(name = "argument")
public class ArgumentModel extends CommonAttributes {
}
