package com.obvelor.lisa.invoke.api.vse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for BodyType complex type.
 * <p>
 * <pre>
 * &lt;complexType name="BodyType">
 *   &lt;simpleContent>
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *       &lt;attribute name="binary" type="&lt;http://www.w3.org/2001/XMLSchema>boolean" />
 *       &lt;attribute name="base64" type="&lt;http://www.w3.org/2001/XMLSchema>boolean" />
 *       &lt;attribute name="charset" type="&lt;http://www.w3.org/2001/XMLSchema>string" />
 *       &lt;attribute name="href" type="&lt;http://www.w3.org/2001/XMLSchema>anyURI" />
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BodyType", propOrder = {
    "value"
})
public class BodyType {

    // Holds the element's text content. With @XmlValue present, every other field must bind as an
    // attribute; adding an element field makes JAXBContext creation fail.
    @XmlValue
    protected String value;
    @XmlAttribute(name = "binary")
    protected Boolean binary;
    // Left null, the attribute is not written, and isBase64 and isBinary then return null rather
    // than false.
    @XmlAttribute(name = "base64")
    protected Boolean base64;
    @XmlAttribute(name = "charset")
    protected String charset;
    // Kept as a String, so setting it checks no URI syntax; anyURI only shapes the schema type.
    @XmlAttribute(name = "href")
    @XmlSchemaType(name = "anyURI")
    protected String href;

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
     * Gets the value of the binary property.
     *
     * @return
     *     possible object is
     *     {@link Boolean }
     */
    public Boolean isBinary() {
        return binary;
    }

    /**
     * Sets the value of the binary property.
     *
     * @param value
    *     allowed object is
    *     {@link Boolean }
     */
    public void setBinary(Boolean value) {
        this.binary = value;
    }

    /**
     * Gets the value of the base64 property.
     *
     * @return
     *     possible object is
     *     {@link Boolean }
     */
    public Boolean isBase64() {
        return base64;
    }

    /**
     * Sets the value of the base64 property.
     *
     * @param value
	            allowed object is
	            {@link Boolean }
     */
    public void setBase64(Boolean value) {
        this.base64 = value;
    }

    /**
     * Gets the value of the charset property.
     *
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getCharset() {
        return charset;
    }

    /**
     * Sets the value of the charset property.
     *
     * @param value
	            allowed object is
	            {@link String }
     */
    public void setCharset(String value) {
        this.charset = value;
    }

    /**
     * Gets the value of the href property.
     *
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getHref() {
        return href;
    }

    /**
     * Sets the value of the href property.
     *
     * @param value
	            allowed object is
	            {@link String }
     */
    public void setHref(String value) {
        this.href = value;
    }

}
