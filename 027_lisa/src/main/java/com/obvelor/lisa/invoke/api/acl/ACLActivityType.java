package com.obvelor.lisa.invoke.api.acl;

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
 * <p>ACLActivityType complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ACLActivityType", propOrder = { "name", "description", "aclActivityLimit" })
@XmlRootElement(name = "ACLActivityType")
public class ACLActivityType extends CommonAttributes implements BaseOperation
{

    // Name and Description are both required by the schema, yet the setters accept null.
    @XmlElement(name = "Name", required = true)
    protected ActivityTypeName name;
    @XmlElement(name = "Description", required = true)
    protected String description;
    // Null until first accessed; the getter creates it on demand.
    @XmlElement(name = "ACLActivityLimit")
    protected List<ACLActivityLimitType> aclActivityLimit;

    /**
     * Gets the value of the name property.
     * 
     * @return possible object is {@link ActivityTypeName }
     *
     */
    public ActivityTypeName getName()
    {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value allowed object is {@link ActivityTypeName }
     *
     */
    public void setName(ActivityTypeName value)
    {
        this.name = value;
    }

    /**
     * Gets the value of the description property.
     * 
     * @return possible object is {@link String }
     *
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value allowed object is {@link String }
     *
     */
    public void setDescription(String value)
    {
        this.description = value;
    }

    /**
     * Gets the value of the aclActivityLimit property.
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present
     * inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the aclActivityLimit property.
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getACLActivityLimit().add(newItem);
     * </pre>
     * <p>
     * Objects of the following type(s) are allowed in the list {@link ACLActivityLimitType }
     * 
     * 
     */
    public List<ACLActivityLimitType> getACLActivityLimit()
    {
        // Lazy creation means the getter never returns null.
        if (aclActivityLimit == null) {
            aclActivityLimit = new ArrayList<ACLActivityLimitType>();
        }
        return this.aclActivityLimit;
    }

    // Ignores null and objects of other types, leaving this instance as it was.
    public void copy(Object object)
    {
        if (object instanceof ACLActivityType) {
            super.copy((CommonAttributes) object);
            ACLActivityType aclActivityType = (ACLActivityType) object;
            this.description = aclActivityType.getDescription();
            this.name = aclActivityType.getName();
            // A fresh list replaces any existing one, so earlier limits are dropped rather than
            // merged.
            aclActivityLimit = new ArrayList<ACLActivityLimitType>();

            ACLActivityLimitType temp;
            // Reading through the getter gives an empty list when the source has none, so the loop
            // never meets a null list. Note the getter also sets the source's field to an empty
            // list as a side effect.
            for (ACLActivityLimitType alt : aclActivityType.getACLActivityLimit()) {
                // Each limit is copied into a new object so later edits to the source's limits do
                // not show up here.
                temp = new ACLActivityLimitType();
                temp.copy(alt);
                aclActivityLimit.add(temp);
            }
        }

    }
}
