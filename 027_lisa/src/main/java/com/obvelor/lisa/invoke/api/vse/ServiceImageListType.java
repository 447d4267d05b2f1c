package com.obvelor.lisa.invoke.api.vse;

import com.obvelor.lisa.invoke.api.common.BaseOperation;
import com.obvelor.lisa.invoke.api.coordinator.CommonAttributes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *                 A list of service images for an application.
 *             
 * 
 * <p>Java class for ServiceImageListType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ServiceImageListType">
 *   &lt;complexContent>
 *     &lt;extension base="CommonAttributes">
 *       &lt;sequence>
 *         &lt;element ref="ServiceImage" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceImageListType", propOrder = {
    "serviceImage"
})
@XmlRootElement(name = "ServiceImageList")
public class ServiceImageListType
    extends CommonAttributes
    implements BaseOperation
{

    // The schema requires at least one ServiceImage, but an empty list still marshals without
    // error here.
    @XmlElement(required = true)
    protected List<ServiceImageType> serviceImage;

    /**
     * Gets the value of the serviceImage property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the serviceImage property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getServiceImage().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ServiceImageType }
     * 
     * 
     */
    public List<ServiceImageType> getServiceImage() {
        // Created lazily, so a list that was never touched stays null and callers never get null
        // back from this getter.
        if (serviceImage == null) {
            serviceImage = new ArrayList<ServiceImageType>();
        }
        return this.serviceImage;
    }

    // Copies into this instance by appending; images that are already here are kept, so copying
    // twice yields duplicates.
    @Override
    public void copy(Object object) {
        // Any argument of another type, including null, is ignored without raising an error.
        if (object instanceof ServiceImageListType) {
            super.copy((CommonAttributes) object);
            ServiceImageListType serviceImageListType = (ServiceImageListType) object;
            // Each source image becomes a fresh ServiceImageType, so the two lists never share
            // elements.
            for (ServiceImageType sit : serviceImageListType.getServiceImage()) {
                ServiceImageType temp = new ServiceImageType();
                // Only what ServiceImageType.copy carries over ends up in the copy.
                temp.copy(sit);
                getServiceImage().add(temp);
            }
        }
    }
    
    
}
