/*
 * Builds UsbDeviceImpl beans in four ways: empty, from five field values, from a JSON external
 * form, or as a field-by-field copy of another UsbDevice. JSON reading goes through json-lib's
 * JSONObject, which maps object keys onto the bean's properties.
 */
package com.obvelor.lisa.mobile.usb.impl;

import com.obvelor.lisa.mobile.usb.UsbDevice;
import com.obvelor.lisa.mobile.usb.UsbDeviceException;
import com.obvelor.lisa.mobile.usb.UsbDeviceFactory;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.model.impl.FactoryImpl;

import net.sf.json.JSONObject;

public class UsbDeviceFactoryImpl extends FactoryImpl<UsbDevice> implements UsbDeviceFactory {

    @Override
    public UsbDevice create() {
        return new UsbDeviceImpl();
    }

    @Override
    public UsbDevice create(final String name, final String vendorId, final String productId, final String serialNumber, final String version) {
        final UsbDeviceImpl bean = new UsbDeviceImpl();
        bean.setName(name);
        bean.setVendorId(vendorId);
        bean.setProductId(productId);
        bean.setSerialNumber(serialNumber);
        bean.setVersion(version);
        return bean;
    }

    @Override
    public UsbDevice fromExternalForm(final String externalForm) throws UsbDeviceException {
        // Null or empty input yields null rather than an exception, so callers must check the
        // result.
        if(StringUtils.isEmpty(externalForm)) {
            return null;
        }
        UsbDevice value = null;
        try {
            final JSONObject obj = JSONObject.fromObject(externalForm);
            value = (UsbDevice) JSONObject.toBean(obj, UsbDeviceImpl.class);
        }
        catch(final RuntimeException ex) {
            // Any runtime failure from json-lib, such as malformed JSON, is rethrown as the
            // checked UsbDeviceException.
            throw new UsbDeviceException(ex);
        }
        return value;
    }
    
    @Override
    public UsbDevice makeCopy(final UsbDevice source) {
        if(source == null) {
            return null;
        }
        // The copy is always a UsbDeviceImpl, whatever the source type. When the source is a
        // UsbDeviceImpl, its getters turn null IDs and serial into "", so the copy holds "" in
        // those fields.
        final UsbDeviceImpl destination = new UsbDeviceImpl();
        destination.setName(source.getName());
        destination.setProductId(source.getProductId());
        destination.setSerialNumber(source.getSerialNumber());
        destination.setVendorId(source.getVendorId());
        destination.setVersion(source.getVersion());
        return destination;
    }

}
