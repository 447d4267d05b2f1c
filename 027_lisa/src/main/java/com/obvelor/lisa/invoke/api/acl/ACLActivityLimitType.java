package com.obvelor.lisa.invoke.api.acl;

import com.obvelor.lisa.invoke.api.common.BaseOperation;
import com.obvelor.lisa.invoke.api.coordinator.CommonAttributes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>ACLActivityLimitType complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ACLActivityLimitType", propOrder = { "name", "limit" })
@XmlRootElement(name = "ACLActivityLimitType")
public class ACLActivityLimitType extends CommonAttributes implements BaseOperation
{

    // Marked required, so the schema expects a Name element, but nothing here rejects a null name
    // on set or copy.
    @XmlElement(name = "Name", required = true)
    protected ActivityLimitName name;
    // A primitive int, so an absent Limit element leaves it at zero; zero cannot be told apart
    // from an explicit zero.
    @XmlElement(name = "Limit")
    protected int limit;

    /**
     * Gets the value of the name property.
     * 
     * @return possible object is {@link ActivityLimitName }
     *
     */
    public ActivityLimitName getName()
    {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value allowed object is {@link ActivityLimitName }
     *
     */
    public void setName(ActivityLimitName value)
    {
        this.name = value;
    }

    /**
     * Gets the value of the limit property.
     * 
     */
    public int getLimit()
    {
        return limit;
    }

    /**
     * Sets the value of the limit property.
     * 
     */
    public void setLimit(int value)
    {
        this.limit = value;
    }

    // Copies only when given an ACLActivityLimitType; any other object, including null, is ignored
    // and leaves this instance unchanged.
    public void copy(Object object)
    {
        if (object instanceof ACLActivityLimitType) {
            // The cast to CommonAttributes is safe because the instanceof test above already
            // holds.
            super.copy((CommonAttributes) object);
            ACLActivityLimitType aclActiLimitType = (ACLActivityLimitType) object;
            this.limit = aclActiLimitType.getLimit();
            this.name = aclActiLimitType.getName();
        }

    }
}
