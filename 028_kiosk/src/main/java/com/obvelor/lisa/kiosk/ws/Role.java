/*
 * Typesafe enumeration of user roles for the Axis SOAP binding. Each of the three fixed instances
 * registers itself in a static table keyed by its string value. fromValue, fromString and
 * readResolve look instances up in that table, so each role exists once and identity comparison
 * holds.
 */
package com.obvelor.lisa.kiosk.ws;

public class Role implements java.io.Serializable {
    private java.lang.String _value_;
    /**
     * This must be initialized before GUEST, REGULAR and ADMIN below, because their constructors
     * insert into it and static initializers run in textual order.
     */
    private static java.util.HashMap _table_ = new java.util.HashMap();

    // Constructor
    protected Role(java.lang.String value) {
        _value_ = value;
        _table_.put(_value_,this);
    }

    public static final java.lang.String _GUEST = "GUEST";
    public static final java.lang.String _REGULAR = "REGULAR";
    public static final java.lang.String _ADMIN = "ADMIN";
    public static final Role GUEST = new Role(_GUEST);
    public static final Role REGULAR = new Role(_REGULAR);
    public static final Role ADMIN = new Role(_ADMIN);
    public java.lang.String getValue() { return _value_;}
    public static Role fromValue(java.lang.String value)
          throws java.lang.IllegalArgumentException {
        Role enumeration = (Role)
            _table_.get(value);
        // An unknown or null value, such as "guest" in lower case, raises an
        // IllegalArgumentException with no message.
        if (enumeration==null) throw new java.lang.IllegalArgumentException();
        return enumeration;
    }
    public static Role fromString(java.lang.String value)
          throws java.lang.IllegalArgumentException {
        return fromValue(value);
    }
    /**
     * Identity equality is sufficient because the instances in use come from the table, and
     * hashCode is derived from the string value.
     */
    public boolean equals(java.lang.Object obj) {return (obj == this);}
    public int hashCode() { return toString().hashCode();}
    public java.lang.String toString() { return _value_;}
    /**
     * Deserialization maps the fresh copy back to the registered instance, so identity equality
     * still holds after a round trip.
     */
    public java.lang.Object readResolve() throws java.io.ObjectStreamException { return fromValue(_value_);}
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        return 
          new org.apache.axis.encoding.ser.EnumSerializer(
            _javaType, _xmlType);
    }
    public static org.apache.axis.encoding.Deserializer getDeserializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        return 
          new org.apache.axis.encoding.ser.EnumDeserializer(
            _javaType, _xmlType);
    }
    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(Role.class);

    static {
        // Ties this class to the XML role type in its namespace for the Axis type mapping.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://ejb3.examples.obvelor.com/", "role"));
    }
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }
}
