package com.obvelor.lisa.ws.axis;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.ser.BaseDeserializerFactory;
import org.apache.axis.encoding.ser.ElementDeserializer;

/**
 * Deserializer factory for values declared as xsd:anyType without an xsi:type: the content is
 * kept as the DOM element it is.
 */
public class ObjectDeserializerFactory extends BaseDeserializerFactory {

    private static final long serialVersionUID = 1L;

    public ObjectDeserializerFactory(Class javaType, QName xmlType) {
        super(ElementDeserializer.class, xmlType, javaType);
    }
}
