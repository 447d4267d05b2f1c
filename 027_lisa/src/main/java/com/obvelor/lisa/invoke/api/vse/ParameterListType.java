package com.obvelor.lisa.invoke.api.vse;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ParameterListType complex type.
 * <p>
 * <pre>
 * &lt;complexType name="ParameterListType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}parameter" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ParameterListType", propOrder = {
    "parameter"
})
public class ParameterListType {

    // Bound by field, so a null list writes no parameter elements. A request's attributes and its
    // metadata both use this type.
    @XmlElement(required = true)
    protected List<ParameterType> parameter;

    /**
     * Gets the value of the parameter property.
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the parameter property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getParameter().add(newItem);
     * </pre>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ParameterType }
     *
     * @return
    *     {@link ParameterType }
     */
    public List<ParameterType> getParameter() {
        // Code that reads the field directly instead of through this getter must handle null.
        if (parameter == null) {
            parameter = new ArrayList<ParameterType>();
        }
        return this.parameter;
    }

}
