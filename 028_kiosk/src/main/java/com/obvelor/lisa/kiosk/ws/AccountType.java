package com.obvelor.lisa.kiosk.ws;

public class AccountType implements java.io.Serializable {
    private java.lang.String _value_;
    private static java.util.HashMap _table_ = new java.util.HashMap();

    // Constructor
    protected AccountType(java.lang.String value) {
        _value_ = value;
        _table_.put(_value_,this);
    }

    public static final java.lang.String _CHECKING = "CHECKING";
    public static final java.lang.String _SAVINGS = "SAVINGS";
    public static final java.lang.String _CREDIT = "CREDIT";
    public static final java.lang.String _MORTGAGE = "MORTGAGE";
    public static final java.lang.String _AUTO_LOAN = "AUTO_LOAN";
    public static final java.lang.String _STUDENT_LOAN = "STUDENT_LOAN";
    public static final AccountType CHECKING = new AccountType(_CHECKING);
    public static final AccountType SAVINGS = new AccountType(_SAVINGS);
    public static final AccountType CREDIT = new AccountType(_CREDIT);
    public static final AccountType MORTGAGE = new AccountType(_MORTGAGE);
    public static final AccountType AUTO_LOAN = new AccountType(_AUTO_LOAN);
    public static final AccountType STUDENT_LOAN = new AccountType(_STUDENT_LOAN);
    public java.lang.String getValue() { return _value_;}
    public static AccountType fromValue(java.lang.String value)
          throws java.lang.IllegalArgumentException {
        AccountType enumeration = (AccountType)
            _table_.get(value);
        if (enumeration==null) throw new java.lang.IllegalArgumentException();
        return enumeration;
    }
    public static AccountType fromString(java.lang.String value)
          throws java.lang.IllegalArgumentException {
        return fromValue(value);
    }
    public boolean equals(java.lang.Object obj) {return (obj == this);}
    public int hashCode() { return toString().hashCode();}
    public java.lang.String toString() { return _value_;}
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
        new org.apache.axis.description.TypeDesc(AccountType.class);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://ejb3.examples.obvelor.com/", "accountType"));
    }
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }
}
