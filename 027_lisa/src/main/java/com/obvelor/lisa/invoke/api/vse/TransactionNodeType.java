package com.obvelor.lisa.invoke.api.vse;

import com.obvelor.lisa.invoke.api.common.BaseOperation;
import com.obvelor.lisa.invoke.api.coordinator.CommonAttributes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TransactionNodeType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TransactionNodeType">
 *   &lt;complexContent>
 *     &lt;extension base="CommonAttributes">
 *       &lt;sequence>
 *         &lt;element ref="Signature"/>
 *         &lt;element name="defaultResponses" type="ResponseListType"/>
 *         &lt;element name="specifics" type="TransactionListType" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="children" type="TransactionNodeListType" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="id" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="allowDuplicateSpecifics" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="declineBeingCurrent" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransactionNodeType", propOrder = {
    "signature",
    "defaultResponses",
    "specifics",
    "children"
})
public class TransactionNodeType extends CommonAttributes implements BaseOperation {

    // Signature and defaultResponses are both required elements, but neither setter rejects null.
    @XmlElement(required = true)
    protected SignatureType signature;
    @XmlElement(required = true)
    protected ResponseListType defaultResponses;
    // Zero or more TransactionListType groups; left null until getSpecifics is first called.
    protected List<TransactionListType> specifics;
    // This field nests another node list, so the nodes form a tree of any depth.
    protected TransactionNodeListType children;
    // The boxed attributes let an absent value stay null rather than defaulting to zero or false.
    @XmlAttribute(name = "id")
    protected Long id;
    // Callers of isAllowDuplicateSpecifics get null when the attribute is missing, and unboxing
    // that null throws a NullPointerException.
    @XmlAttribute(name = "allowDuplicateSpecifics")
    protected Boolean allowDuplicateSpecifics;
    // Same null rule as allowDuplicateSpecifics; test the value for null before unboxing it.
    @XmlAttribute(name = "declineBeingCurrent")
    protected Boolean declineBeingCurrent;

    /**
     * Gets the value of the signature property.
     * 
     * @return
     *     possible object is
     *     {@link SignatureType }
     *     
     */
    public SignatureType getSignature() {
        return signature;
    }

    /**
     * Sets the value of the signature property.
     * 
     * @param value
     *     allowed object is
     *     {@link SignatureType }
     *     
     */
    public void setSignature(SignatureType value) {
        this.signature = value;
    }

    /**
     * Gets the value of the defaultResponses property.
     * 
     * @return
     *     possible object is
     *     {@link ResponseListType }
     *     
     */
    public ResponseListType getDefaultResponses() {
        return defaultResponses;
    }

    /**
     * Sets the value of the defaultResponses property.
     * 
     * @param value
     *     allowed object is
     *     {@link ResponseListType }
     *     
     */
    public void setDefaultResponses(ResponseListType value) {
        this.defaultResponses = value;
    }

    /**
     * Gets the value of the specifics property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the specifics property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSpecifics().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TransactionListType }
     * 
     * 
     */
    public List<TransactionListType> getSpecifics() {
        // Lazy creation means callers always get a live, non-null list.
        if (specifics == null) {
            specifics = new ArrayList<TransactionListType>();
        }
        return this.specifics;
    }

    /**
     * Gets the value of the children property.
     * 
     * @return
     *     possible object is
     *     {@link TransactionNodeListType }
     *     
     */
    public TransactionNodeListType getChildren() {
        return children;
    }

    /**
     * Sets the value of the children property.
     * 
     * @param value
     *     allowed object is
     *     {@link TransactionNodeListType }
     *     
     */
    public void setChildren(TransactionNodeListType value) {
        this.children = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setId(Long value) {
        this.id = value;
    }

    /**
     * Gets the value of the allowDuplicateSpecifics property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isAllowDuplicateSpecifics() {
        return allowDuplicateSpecifics;
    }

    /**
     * Sets the value of the allowDuplicateSpecifics property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setAllowDuplicateSpecifics(Boolean value) {
        this.allowDuplicateSpecifics = value;
    }

    /**
     * Gets the value of the declineBeingCurrent property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isDeclineBeingCurrent() {
        return declineBeingCurrent;
    }

    /**
     * Sets the value of the declineBeingCurrent property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setDeclineBeingCurrent(Boolean value) {
        this.declineBeingCurrent = value;
    }

    // This method does nothing: no field of this node, its children or the CommonAttributes part
    // is copied.
    @Override
    public void copy(Object object) {
        
    }

}
