/*
 * Base device model whose identity is the triple of uuid, name and version: equals, hashCode and
 * toString all read the three fields through getters that turn null into an empty string, so an
 * unset field and an empty one behave alike. Subclasses supply the rest of the device behaviour.
 */
package com.obvelor.lisa.mobile.utils.model.impl;

import com.obvelor.lisa.mobile.utils.ObjectUtils;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.math.PrimeNumberGenerator;
import com.obvelor.lisa.mobile.utils.model.Device;

public abstract class DeviceImpl extends ElementImpl implements Device {

    private String name;
    private String uuid;
    private String version;

    public DeviceImpl() {
        // Nothing to do here at the moment.
    }
    
    /**
     * Any Device implementation can be equal to this one, not only subclasses of this class; the
     * fields are compared in the order uuid, name, version.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Device)) {
            return false;
        }
        
        Device that = (Device) obj;
        if (!StringUtils.equal(this.getUuid(), that.getUuid())) {
            return false;
        }
        
        if (!StringUtils.equal(this.getName(), that.getName())) {
            return false;
        }
        
        if (!ObjectUtils.equal(this.getVersion(), that.getVersion())) {
            return false;
        }
        
        return true;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public String getUuid() {
        return uuid == null ? "" : uuid;
    }

    public String getVersion() {
        return version == null ? "" : version;
    }

    /**
     * Mixes the same three getter values that equals compares, multiplying the running hash by
     * successive values from the generator before adding each field's hash.
     */
    public int hashCode() {
        int hash = 1;
        
        PrimeNumberGenerator pg = new PrimeNumberGenerator(5);
        hash = hash * pg.next().value() + getUuid().hashCode();
        hash = hash * pg.next().value() + getName().hashCode();
        hash = hash * pg.next().value() + getVersion().hashCode();
        
        return hash;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Produces the class name, an @ and the hex hash, then the three labeled fields inside
     * brackets.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(getClass().getName() + "@" + Integer.toHexString(hashCode()));
        sb.append(" [");
        sb.append(StringUtils.toCommaSeparatedList(
            new String[] {
                String.format("uuid: %s", getUuid()),
                String.format("name: %s", getName()),
                String.format("version: %s", getVersion()),
            }
        ));
        sb.append("]");
        return sb.toString();
    }
}
