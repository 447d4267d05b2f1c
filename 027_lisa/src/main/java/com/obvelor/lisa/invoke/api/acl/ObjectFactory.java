package com.obvelor.lisa.invoke.api.acl;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java element interface generated in the com.obvelor.lisa.invoke.api.acl
 * package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory
{

    /**
     * These names must match the namespace in the package's XmlSchema annotation, or the elements
     * built here will not bind to the types in this package.
     */
    private final static QName _ACLActivityLimit_QNAME = new QName("http://www.ca.com/lisa/invoke/v2.0", "ACLActivityLimit");
    /**
     * Declared but no factory method in this class uses it.
     */
    private final static QName _Link_QNAME = new QName("http://www.ca.com/lisa/invoke/v2.0", "Link");
    private final static QName _ACLActivity_QNAME = new QName("http://www.ca.com/lisa/invoke/v2.0", "ACLActivity");
    private final static QName _ACLActivityList_QNAME = new QName("http://www.ca.com/lisa/invoke/v2.0", "ACLActivityList");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.obvelor.lisa.invoke.api.acl
     * 
     */
    public ObjectFactory()
    {
    }

    /**
     * Create an instance of {@link ACLActivityLimitType }
     * 
     */
    public ACLActivityLimitType createACLActivityLimitType()
    {
        return new ACLActivityLimitType();
    }

    /**
     * Create an instance of {@link ACLActivityListType }
     * 
     */
    public ACLActivityListType createACLActivityListType()
    {
        return new ACLActivityListType();
    }

    /**
     * Create an instance of {@link ACLActivityType }
     * 
     */
    public ACLActivityType createACLActivityType()
    {
        return new ACLActivityType();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ACLActivityLimitType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.ca.com/lisa/invoke/v2.0", name = "ACLActivityLimit")
    public JAXBElement<ACLActivityLimitType> createACLActivityLimit(ACLActivityLimitType value)
    {
        // The null scope makes this a global element declaration rather than one local to a
        // containing type.
        return new JAXBElement<ACLActivityLimitType>(_ACLActivityLimit_QNAME, ACLActivityLimitType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ACLActivityType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.ca.com/lisa/invoke/v2.0", name = "ACLActivity")
    public JAXBElement<ACLActivityType> createACLActivity(ACLActivityType value)
    {
        // Wraps an ACLActivityType as a root ACLActivity element; the value may be mutated
        // afterwards and the wrapper sees the change.
        return new JAXBElement<ACLActivityType>(_ACLActivity_QNAME, ACLActivityType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ACLActivityListType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.ca.com/lisa/invoke/v2.0", name = "ACLActivityList")
    public JAXBElement<ACLActivityListType> createACLActivityList(ACLActivityListType value)
    {
        // Same global scope as the other wrappers; element name ACLActivityList, whereas the
        // class's own root name is ACLActivityListType.
        return new JAXBElement<ACLActivityListType>(_ACLActivityList_QNAME, ACLActivityListType.class, null, value);
    }

}
