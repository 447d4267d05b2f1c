package com.obvelor.lisa.invoke.api.vse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for RequestType complex type.
 * <p>
 * <pre>
 * &lt;complexType name="RequestType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}operation"/>
 *         &lt;element ref="{}attributes"/>
 *         &lt;element ref="{}metadata" minOccurs="0"/>
 *         &lt;element ref="{}thinkTime" minOccurs="0"/>
 *         &lt;element ref="{}arguments"/>
 *         &lt;element ref="{}body"/>
 *       &lt;/sequence>
 *       &lt;attribute name="id" type="{http://www.w3.org/2001/XMLSchema}long" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestType", propOrder = {
        "operation",
        "attributes",
        "metadata",
        "thinkTime",
        "arguments",
        "body"
})
public class RequestType {

    // These unannotated fields bind as elements named after the field and are written in propOrder
    // order. Renaming a field without updating propOrder makes JAXBContext creation fail.
    protected String operation;
    protected ParameterListType attributes;
    // Optional in the schema; left null, no metadata element is written.
    protected ParameterListType metadata;
    // Stored as text. Nothing here parses it as a number, so any format passes through.
    protected String thinkTime;
    // Unlike the list getters, these accessors return null when unset, so callers must check
    // before reading arguments or body.
    protected ArgumentListType arguments;
    protected BodyType body;
    // A Long wrapper, so an absent id stays null and is not written instead of appearing as 0.
    @XmlAttribute(name = "id")
    protected Long id;

    /**
     * Gets the value of the operation property.
     *
     * @return
    *     possible object is
    *     {@link String }
     */
    public String getOperation() {
        return operation;
    }

    /**
     * Sets the value of the operation property.
     *
     * @param value
            allowed object is
            {@link String }
     */
    public void setOperation(String value) {
        this.operation = value;
    }

    /**
     * Gets the value of the attributes property.
     *
     * @return
    *     possible object is
    *     {@link ParameterListType }
     */
    public ParameterListType getAttributes() {
        return attributes;
    }

    /**
     * Sets the value of the attributes property.
     *
     * @param value
            allowed object is
            {@link ParameterListType }
     */
    public void setAttributes(ParameterListType value) {
        this.attributes = value;
    }

    /**
     * Gets the value of the metadata property.
     *
     * @return
     *     possible object is
     *     {@link ParameterListType }
     */
    public ParameterListType getMetadata() {
        return metadata;
    }

    /**
     * Sets the value of the metadata property.
     *
     * @param value
	            allowed object is
	            {@link ParameterListType }
     */
    public void setMetadata(ParameterListType value) {
        this.metadata = value;
    }

    /**
     * Gets the value of the thinkTime property.
     *
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getThinkTime() {
        return thinkTime;
    }

    /**
     * Sets the value of the thinkTime property.
     *
     * @param value
	            allowed object is
	            {@link String }
     */
    public void setThinkTime(String value) {
        this.thinkTime = value;
    }

    /**
     * Gets the value of the arguments property.
     *
     * @return
     *     possible object is
     *     {@link ArgumentListType }
     */
    public ArgumentListType getArguments() {
        return arguments;
    }

    /**
     * Sets the value of the arguments property.
     *
     * @param value
	            allowed object is
	            {@link ArgumentListType }
     */
    public void setArguments(ArgumentListType value) {
        this.arguments = value;
    }

    /**
     * Gets the value of the body property.
     *
     * @return
     *     possible object is
     *     {@link BodyType }
     */
    public BodyType getBody() {
        return body;
    }

    /**
     * Sets the value of the body property.
     *
     * @param value
	            allowed object is
	            {@link BodyType }
     */
    public void setBody(BodyType value) {
        this.body = value;
    }

    /**
     * Gets the value of the id property.
     *
     * @return
     *     possible object is
     *     {@link Long }
     */
    public Long getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     *
     * @param value
	            allowed object is
	            {@link Long }
     */
    public void setId(Long value) {
        this.id = value;
    }

}
