package com.obvelor.lisa.ws.axis;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.apache.axis.Constants;
import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.encoding.ser.BaseSerializerFactory;
import org.apache.axis.message.MessageElement;
import org.apache.axis.wsdl.fromJava.Types;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Serializer factory for values declared as xsd:anyType (java.lang.Object): XML values (DOM or
 * Axis message elements) are written as they are, any other value with the serializer of its own
 * class, typed with xsi:type.
 */
public class ObjectSerializerFactory extends BaseSerializerFactory {

    private static final long serialVersionUID = 1L;

    public ObjectSerializerFactory(Class javaType, QName xmlType) {
        super(ObjectSerializer.class, xmlType, javaType);
    }

    /**
     * Writes one xsd:anyType value.
     */
    public static class ObjectSerializer implements Serializer {

        private static final long serialVersionUID = 1L;

        public void serialize(QName name, Attributes attributes, Object value, SerializationContext context) throws IOException {
            if (value instanceof Element) {
                context.startElement(name, attributes);
                context.writeDOMElement((Element) value);
                context.endElement();
            } else if (value instanceof MessageElement[]) {
                context.startElement(name, attributes);
                for (MessageElement element : (MessageElement[]) value) {
                    try {
                        element.output(context);
                    } catch (IOException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new IOException(e.getMessage(), e);
                    }
                }
                context.endElement();
            } else if (value == null || value.getClass() == Object.class) {
                context.startElement(name, attributes);
                context.endElement();
            } else {
                // the serializer of the value's own class, with its type written out
                context.serialize(name, attributes, value, context.getQNameForClass(value.getClass()), value.getClass(), Boolean.TRUE, null);
            }
        }

        public Element writeSchema(Class javaType, Types types) throws Exception {
            return null;
        }

        public String getMechanismType() {
            return Constants.AXIS_SAX;
        }
    }
}
