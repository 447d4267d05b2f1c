/*
 * A ContainedAttribute subtype that adds no state or behavior; its constructor passes straight
 * through.
 */
package org.apache.axis.wsdl.symbolTable;

import javax.xml.namespace.QName;

public class LisaContainedAttribute extends ContainedAttribute {

    public LisaContainedAttribute(TypeEntry type, QName qname) {
        super(type,qname);
    }
    
}
