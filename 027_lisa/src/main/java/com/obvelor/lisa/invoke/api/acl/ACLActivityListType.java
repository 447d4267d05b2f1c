package com.obvelor.lisa.invoke.api.acl;

import com.obvelor.lisa.invoke.api.coordinator.CommonAttributes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>ACLActivityListType complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ACLActivityListType", propOrder = { "aclActivity" })
@XmlRootElement(name = "ACLActivityListType")
public class ACLActivityListType extends CommonAttributes
{

    // Stays null until first read through the getter or filled by unmarshalling.
    @XmlElement(name = "ACLActivity")
    protected List<ACLActivityType> aclActivity;

    /**
     * Gets the value of the aclActivity property.
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present
     * inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the aclActivity property.
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getACLActivity().add(newItem);
     * </pre>
     * <p>
     * Objects of the following type(s) are allowed in the list {@link ACLActivityType }
     * 
     * 
     */
    public List<ACLActivityType> getACLActivity()
    {
        // Lazily creates the list so callers never receive null and can add to it directly; an
        // empty list is created on first read.
        if (aclActivity == null) {
            aclActivity = new ArrayList<ACLActivityType>();
        }
        // Returns the live list itself, not a copy.
        return this.aclActivity;
    }
}
