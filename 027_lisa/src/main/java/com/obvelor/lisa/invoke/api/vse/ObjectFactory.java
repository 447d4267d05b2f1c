package com.obvelor.lisa.invoke.api.vse;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * generated in the invoke package.
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups. Factory methods for each of these are
 * provided in this class.
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _Link_QNAME = new QName("http://www.ca.com/lisa/invoke/v2.0", "Link");
    private final static QName _TransactionNode_QNAME = new QName("http://www.ca.com/lisa/invoke/v2.0", "transactionNode");
    private final static QName _ServiceImageList_QNAME = new QName("http://www.ca.com/lisa/invoke/v2.0", "serviceImageList");
    private final static QName _ServiceImage_QNAME = new QName("http://www.ca.com/lisa/invoke/v2.0", "serviceImage");
    private final static QName _TransactionNodeList_QNAME = new QName("http://www.ca.com/lisa/invoke/v2.0", "transactionNodeList");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.obvelor.lisa.invoke.api.vse
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link TransactionNodeType }
     */
    public TransactionNodeType createTransactionNodeType() {
        // Plain constructor calls like this let a JAXBContext built from this package find every
        // bound class through the registry.
        return new TransactionNodeType();
    }

    /**
     * Create an instance of {@link ServiceImageType }
     */
    public ServiceImageType createServiceImageType() {
        return new ServiceImageType();
    }

    /**
     * Create an instance of {@link TransactionNodeListType }
     */
    public TransactionNodeListType createTransactionNodeListType() {
        return new TransactionNodeListType();
    }

    /**
     * Create an instance of {@link ServiceImageListType }
     */
    public ServiceImageListType createServiceImageListType() {
        return new ServiceImageListType();
    }

    /**
     * Create an instance of {@link BodyType }
     */
    public BodyType createBodyType() {
        return new BodyType();
    }

    /**
     * Create an instance of {@link ResponseType }
     */
    public ResponseType createResponseType() {
        return new ResponseType();
    }

    /**
     * Create an instance of {@link ParameterType }
     */
    public ParameterType createParameterType() {
        return new ParameterType();
    }

    /**
     * Create an instance of {@link ResponseListType }
     */
    public ResponseListType createResponseListType() {
        return new ResponseListType();
    }

    /**
     * Create an instance of {@link TransactionListType }
     */
    public TransactionListType createTransactionListType() {
        return new TransactionListType();
    }

    /**
     * Create an instance of {@link TransactionType }
     */
    public TransactionType createTransactionType() {
        return new TransactionType();
    }

    /**
     * Create an instance of {@link ArgumentType }
     */
    public ArgumentType createArgumentType() {
        return new ArgumentType();
    }

    /**
     * Create an instance of {@link SignatureType }
     */
    public SignatureType createSignatureType() {
        return new SignatureType();
    }

    /**
     * Create an instance of {@link ChangeType }
     */
    public ChangeType createChangeType() {
        return new ChangeType();
    }

    /**
     * Create an instance of {@link ArgumentListType }
     */
    public ArgumentListType createArgumentListType() {
        return new ArgumentListType();
    }

    /**
     * Create an instance of {@link ConversationType }
     */
    public ConversationType createConversationType() {
        return new ConversationType();
    }

    /**
     * Create an instance of {@link ChangeListType }
     */
    public ChangeListType createChangeListType() {
        return new ChangeListType();
    }

    /**
     * Create an instance of {@link ConversationListType }
     */
    public ConversationListType createConversationListType() {
        return new ConversationListType();
    }

    /**
     * Create an instance of {@link ParameterListType }
     */
    public ParameterListType createParameterListType() {
        return new ParameterListType();
    }

    /**
     * Create an instance of {@link RequestType }
     */
    public RequestType createRequestType() {
        return new RequestType();
    }

    /**
     * Create an instance of {@link OperatorType }
     */
    public OperatorType createOperatorType() {
        return new OperatorType();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link TransactionNodeType }{@code >}
     */
    @XmlElementDecl(namespace = "http://www.ca.com/lisa/invoke/v2.0", name = "transactionNode")
    public JAXBElement<TransactionNodeType> createTransactionNode(TransactionNodeType value) {
        // The null scope makes this a global element. createTransactionNode(t) marshals t as an
        // element named transactionNode in the factory's namespace.
        return new JAXBElement<TransactionNodeType>(_TransactionNode_QNAME, TransactionNodeType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ServiceImageListType }{@code >}
     */
    @XmlElementDecl(namespace = "http://www.ca.com/lisa/invoke/v2.0", name = "serviceImageList")
    public JAXBElement<ServiceImageListType> createServiceImageList(ServiceImageListType value) {
        return new JAXBElement<ServiceImageListType>(_ServiceImageList_QNAME, ServiceImageListType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ServiceImageType }{@code >}
     */
    @XmlElementDecl(namespace = "http://www.ca.com/lisa/invoke/v2.0", name = "serviceImage")
    public JAXBElement<ServiceImageType> createServiceImage(ServiceImageType value) {
        return new JAXBElement<ServiceImageType>(_ServiceImage_QNAME, ServiceImageType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link TransactionNodeListType }{@code >}
     */
    @XmlElementDecl(namespace = "http://www.ca.com/lisa/invoke/v2.0", name = "transactionNodeList")
    public JAXBElement<TransactionNodeListType> createTransactionNodeList(TransactionNodeListType value) {
        // The class passed here must match the type parameter so the declared type agrees with the
        // wrapped value.
        return new JAXBElement<TransactionNodeListType>(_TransactionNodeList_QNAME, TransactionNodeListType.class, null, value);
    }

}
