package com.obvelor.lisa.invoke.api.vse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for OperatorType complex type.
 * <p>
 * <pre>
 * &lt;complexType name="OperatorType">
 *   &lt;simpleContent>
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *       &lt;attribute name="isNumeric" type="&lt;http://www.w3.org/2001/XMLSchema>anySimpleType" />
 *       &lt;attribute name="type" type="&lt;http://www.w3.org/2001/XMLSchema>string" />
 *       &lt;attribute name="isCaseSensitive" type="&lt;http://www.w3.org/2001/XMLSchema>boolean" />
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OperatorType", propOrder = {
    "value"
})
public class OperatorType {

    // The operator text, such as a regular expression or search string, is carried as element
    // content. Because of @XmlValue, the other fields may only be attributes.
    @XmlValue
    protected String value;
    // Kept as a String because the schema types it anySimpleType. No boolean parsing happens, so
    // any text round-trips unchanged.
    @XmlAttribute(name = "isNumeric")
    @XmlSchemaType(name = "anySimpleType")
    protected String isNumeric;
    @XmlAttribute(name = "type")
    protected String type;
    // Null means the attribute was absent. isIsCaseSensitive returns that null rather than a
    // default.
    @XmlAttribute(name = "isCaseSensitive")
    protected Boolean isCaseSensitive;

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
     * Gets the value of the isNumeric property.
     *
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getIsNumeric() {
        return isNumeric;
    }

    /**
     * Sets the value of the isNumeric property.
     *
     * @param value
	            allowed object is
	            {@link String }
     */
    public void setIsNumeric(String value) {
        this.isNumeric = value;
    }

    /**
     * Gets the value of the type property.
     *
     * @return
	       *     possible object is
	       *     {@link String }
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the isCaseSensitive property.
     *
     * @return
     *     possible object is
     *     {@link Boolean }
     */
    public Boolean isIsCaseSensitive() {
        return isCaseSensitive;
    }

    /**
     * Sets the value of the isCaseSensitive property.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     */
    public void setIsCaseSensitive(Boolean value) {
        this.isCaseSensitive = value;
    }

}
