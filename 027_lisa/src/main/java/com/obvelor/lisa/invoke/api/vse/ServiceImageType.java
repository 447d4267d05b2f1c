package com.obvelor.lisa.invoke.api.vse;

import com.obvelor.lisa.invoke.api.common.BaseOperation;
import com.obvelor.lisa.invoke.api.coordinator.CommonAttributes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * 
 *                 <p>
 *                     A service image is a contract.  That is, it is information that exists
 *                     partially in the service and partially in the consumers such that they can
 *                     both reach the same successful conclusion.  In this case, there are two types
 *                     of calls that a consumer can make: stateless and stateful.  They can reach successful
 *                     conclusion in either scenario but each must be put into the image.
 *                 </p>
 *             
 * 
 * <p>Java class for ServiceImageType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ServiceImageType">
 *   &lt;complexContent>
 *     &lt;extension base="CommonAttributes">
 *       &lt;sequence>
 *         &lt;element name="changes" type="ChangeListType" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="statelessTransactions" type="TransactionNodeListType" minOccurs="0"/>
 *         &lt;element ref="Conversations" minOccurs="0"/>
 *         &lt;element name="unknownStatelessResponse" type="ResponseType" minOccurs="0"/>
 *         &lt;element name="unknownConversationalResponse" type="ResponseType" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="description" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="created" type="{http://www.w3.org/2001/XMLSchema}dateTime" />
 *       &lt;attribute name="version" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceImageType", propOrder = {
    "changes",
    "statelessTransactions",
    "conversations",
    "unknownStatelessResponse",
    "unknownConversationalResponse"
})
@XmlRootElement(name = "ServiceImage")
public class ServiceImageType
    extends CommonAttributes implements BaseOperation
{

    // Left null until getChanges is called; an empty list marshals the same as a missing one,
    // since the element is optional.
    protected List<ChangeListType> changes;
    // Optional in the schema; null leaves the element out of the output.
    protected TransactionNodeListType statelessTransactions;
    // Marshals under the element name Conversations, taken from the referenced global element
    // rather than the field name.
    protected ConversationListType conversations;
    // The response used when a stateless request matches no recorded transaction.
    protected ResponseType unknownStatelessResponse;
    // The conversational counterpart of unknownStatelessResponse; both are optional and may be
    // null on their own.
    protected ResponseType unknownConversationalResponse;
    // All three attributes are optional, and a null value is left out of the output.
    @XmlAttribute(name = "description")
    protected String description;
    // The dateTime schema type gives xs:dateTime lexical form when written out.
    @XmlAttribute(name = "created")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar created;
    @XmlAttribute(name = "version")
    protected String version;

    /**
     * Gets the value of the changes property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the changes property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getChanges().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ChangeListType }
     * 
     * 
     */
    public List<ChangeListType> getChanges() {
        // Lazy creation means callers always get a live list they can modify, never null.
        if (changes == null) {
            changes = new ArrayList<ChangeListType>();
        }
        return this.changes;
    }

    /**
     * Gets the value of the statelessTransactions property.
     * 
     * @return
     *     possible object is
     *     {@link TransactionNodeListType }
     *     
     */
    public TransactionNodeListType getStatelessTransactions() {
        return statelessTransactions;
    }

    /**
     * Sets the value of the statelessTransactions property.
     * 
     * @param value
     *     allowed object is
     *     {@link TransactionNodeListType }
     *     
     */
    public void setStatelessTransactions(TransactionNodeListType value) {
        this.statelessTransactions = value;
    }

    /**
     * Gets the value of the conversations property.
     * 
     * @return
     *     possible object is
     *     {@link ConversationListType }
     *     
     */
    public ConversationListType getConversations() {
        return conversations;
    }

    /**
     * Sets the value of the conversations property.
     * 
     * @param value
     *     allowed object is
     *     {@link ConversationListType }
     *     
     */
    public void setConversations(ConversationListType value) {
        this.conversations = value;
    }

    /**
     * Gets the value of the unknownStatelessResponse property.
     * 
     * @return
     *     possible object is
     *     {@link ResponseType }
     *     
     */
    public ResponseType getUnknownStatelessResponse() {
        return unknownStatelessResponse;
    }

    /**
     * Sets the value of the unknownStatelessResponse property.
     * 
     * @param value
     *     allowed object is
     *     {@link ResponseType }
     *     
     */
    public void setUnknownStatelessResponse(ResponseType value) {
        this.unknownStatelessResponse = value;
    }

    /**
     * Gets the value of the unknownConversationalResponse property.
     * 
     * @return
     *     possible object is
     *     {@link ResponseType }
     *     
     */
    public ResponseType getUnknownConversationalResponse() {
        return unknownConversationalResponse;
    }

    /**
     * Sets the value of the unknownConversationalResponse property.
     * 
     * @param value
     *     allowed object is
     *     {@link ResponseType }
     *     
     */
    public void setUnknownConversationalResponse(ResponseType value) {
        this.unknownConversationalResponse = value;
    }

    /**
     * Gets the value of the description property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the created property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getCreated() {
        return created;
    }

    /**
     * Sets the value of the created property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setCreated(XMLGregorianCalendar value) {
        this.created = value;
    }

    /**
     * Gets the value of the version property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVersion(String value) {
        this.version = value;
    }

    // The CommonAttributes part is copied, followed by changes, transactions, conversations, the
    // unknown responses, description, created and version.
    @Override
    public void copy(Object object) {
        // A non-matching type or null is ignored without any error.
        if (object instanceof ServiceImageType) {
            ServiceImageType other = (ServiceImageType) object;
            super.copy((CommonAttributes)object);
            this.changes = (other.changes == null) ? null : new ArrayList<ChangeListType>(other.changes);
            this.statelessTransactions = other.statelessTransactions;
            this.conversations = other.conversations;
            this.unknownStatelessResponse = other.unknownStatelessResponse;
            this.unknownConversationalResponse = other.unknownConversationalResponse;
            this.description = other.description;
            this.created = other.created;
            this.version = other.version;
        }
    }

}
