package com.obvelor.lisa.invoke.api.vse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArgumentType complex type.
 * <p>
 * <pre>
 * &lt;complexType name="ArgumentType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}operator"/>
 *         &lt;element ref="{}value"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="isMagicString" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="nameInSession" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="datePattern" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArgumentType", propOrder = {
    "operator",
    "value"
})
public class ArgumentType {

    // With field access, JAXB binds these fields rather than the accessors. The order operator
    // then value must stay in step with propOrder; a name listed there with no matching field
    // makes JAXBContext creation fail. This field can still be null after unmarshalling unless a
    // schema is set on the unmarshaller.
    @XmlElement(required = true)
    protected OperatorType operator;
    // Has no annotation, so it binds as an element named value.
    protected String value;
    @XmlAttribute(name = "name")
    protected String name;
    // Boolean wrappers and strings left null are not written, so a missing attribute can be told
    // apart from false.
    @XmlAttribute(name = "isMagicString")
    protected Boolean isMagicString;
    @XmlAttribute(name = "nameInSession")
    protected String nameInSession;
    @XmlAttribute(name = "datePattern")
    protected String datePattern;

    /**
     * Gets the value of the operator property.
     *
     * @return
    *     possible object is
    *     {@link OperatorType }
     */
    public OperatorType getOperator() {
        return operator;
    }

    /**
     * Sets the value of the operator property.
     *
     * @param value
    *     allowed object is
    *     {@link OperatorType }
     */
    public void setOperator(OperatorType value) {
        this.operator = value;
    }

    /**
     * Gets the value of the value property.
     *
     * @return
    *     possible object is
    *     {@link String }
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     *
     * @param value
            allowed object is
            {@link String }
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value
	            allowed object is
	            {@link String }
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the isMagicString property.
     *
     * @return
     *     possible object is
     *     {@link Boolean }
     */
    public Boolean isIsMagicString() {
        return isMagicString;
    }

    /**
     * Sets the value of the isMagicString property.
     *
     * @param value
	            allowed object is
	            {@link Boolean }
     */
    public void setIsMagicString(Boolean value) {
        this.isMagicString = value;
    }

    /**
     * Gets the value of the nameInSession property.
     *
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getNameInSession() {
        return nameInSession;
    }

    /**
     * Sets the value of the nameInSession property.
     *
     * @param value
	            allowed object is
	            {@link String }
     */
    public void setNameInSession(String value) {
        this.nameInSession = value;
    }

    /**
     * Gets the value of the datePattern property.
     *
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getDatePattern() {
        return datePattern;
    }

    /**
     * Sets the value of the datePattern property.
     *
     * @param value
	            allowed object is
	            {@link String }
     */
    public void setDatePattern(String value) {
        this.datePattern = value;
    }

}
