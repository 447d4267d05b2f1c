/*
 * Mutable bean for one USB device, adding vendor ID, product ID and serial number to the name and
 * version held by DeviceImpl. The three getters turn null into "", and equals, hashCode and
 * toString all read through them, so a null ID and an empty ID behave the same. The external form
 * is produced by the shared UsbDeviceFactory instance.
 */
package com.obvelor.lisa.mobile.usb.impl;

import com.obvelor.lisa.mobile.usb.UsbDevice;
import com.obvelor.lisa.mobile.usb.UsbDeviceFactory;
import com.obvelor.lisa.mobile.utils.ObjectUtils;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.model.impl.DeviceImpl;

public class UsbDeviceImpl extends DeviceImpl implements UsbDevice {

    private String productId;

    private String serialNumber;

    private String vendorId;

    /**
     * Equality accepts any UsbDevice implementation, not only this class. It requires all five
     * fields to match: vendor, product, serial, name and version.
     */
    @Override
    public boolean equals(final Object other) {
        if(!(other instanceof UsbDevice)) {
            return false;
        }
        final UsbDevice that = (UsbDevice) other;
        if(!StringUtils.equal(this.getVendorId(), that.getVendorId())) {
            return false;
        }
        if(!StringUtils.equal(this.getProductId(), that.getProductId())) {
            return false;
        }
        if(!StringUtils.equal(this.getSerialNumber(), that.getSerialNumber())) {
            return false;
        }
        if(!StringUtils.equal(this.getName(), that.getName())) {
            return false;
        }
        if(!ObjectUtils.equal(this.getVersion(), that.getVersion())) {
            return false;
        }
        return true;
    }

    @Override
    public String getProductId() {
        return (productId == null) ? "" : productId;
    }

    @Override
    public String getSerialNumber() {
        return (this.serialNumber == null) ? "" : this.serialNumber;
    }

    @Override
    public String getVendorId() {
        return (vendorId == null) ? "" : vendorId;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 13 + this.getVendorId().hashCode();
        hash = hash * 17 + this.getProductId().hashCode();
        // Each field is folded in with its own multiplier. Two devices that differ only in serial
        // already differ after this step, and that difference is then scaled by 23 and by 29 in
        // the last two steps.
        hash = hash * 19 + this.getSerialNumber().hashCode();
        hash = hash * 23 + this.getName().hashCode();
        hash = hash * 29 + this.getVersion().hashCode();
        return hash;
    }

    public void setProductId(final String productId) {
        this.productId = productId;
    }

    public void setSerialNumber(final String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setVendorId(final String vendorId) {
        this.vendorId = vendorId;
    }

    @Override
    public String toExternalForm() {
        // Serialization is left to the shared UsbDeviceFactory instance rather than done in this
        // class.
        return UsbDeviceFactory.INSTANCE.toExternalForm(this);
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        // The prefix mirrors Object.toString, class name plus hex hashCode, and the five fields
        // follow in brackets.
        sb.append(this.getClass().getName() + "@" + Integer.toHexString(hashCode()));
        sb.append(" [");
        sb.append(StringUtils.toCommaSeparatedList(new String[] { //
                String.format("name=%s", this.getName()), //
                String.format("vendorId=%s", this.getVendorId()), //
                String.format("productId=%s", this.getProductId()), //
                String.format("serialNumber=%s", this.getSerialNumber()), //
                String.format("version=%s", this.getVersion()) //
        }));
        sb.append("]");
        return sb.toString();
    }

}
