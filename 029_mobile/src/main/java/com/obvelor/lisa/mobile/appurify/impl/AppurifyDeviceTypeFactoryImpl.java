/*
 * Creates AppurifyDeviceType instances, and every non-null result is an
 * AppurifyDeviceTypeBeanImpl: empty, named, parsed from a JSON object string, or copied property
 * by property from any implementation. AppurifyDeviceTypeImpl reaches this factory through
 * AppurifyDeviceTypeFactory.INSTANCE for its external form.
 */
package com.obvelor.lisa.mobile.appurify.impl;

import com.obvelor.lisa.mobile.appurify.AppurifyDeviceType;
import com.obvelor.lisa.mobile.appurify.AppurifyDeviceTypeException;
import com.obvelor.lisa.mobile.appurify.AppurifyDeviceTypeFactory;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.model.impl.FactoryImpl;

import net.sf.json.JSONObject;

public class AppurifyDeviceTypeFactoryImpl extends FactoryImpl<AppurifyDeviceType>  implements AppurifyDeviceTypeFactory {
    @Override
    public AppurifyDeviceType create() {
        return new AppurifyDeviceTypeBeanImpl();
    }

    @Override
    public AppurifyDeviceType create(String name) {
        AppurifyDeviceTypeBeanImpl instance = new AppurifyDeviceTypeBeanImpl();
        instance.setName(name);
        return instance;
    }

    @Override
    public AppurifyDeviceType fromExternalForm(String externalForm)
            throws AppurifyDeviceTypeException {
        // Empty input yields null instead of an exception, so callers of fromExternalForm must
        // check the result.
        if (StringUtils.isEmpty(externalForm)) {
            return null;
        }

        AppurifyDeviceType type = null;
        try {
            // Malformed JSON or a value the bean cannot take surfaces as a RuntimeException from
            // json-lib and is rethrown as AppurifyDeviceTypeException.
            JSONObject obj = JSONObject.fromObject(externalForm);
            type = (AppurifyDeviceType) JSONObject
                    .toBean(obj, AppurifyDeviceTypeBeanImpl.class);
        } catch (RuntimeException ex) {
            throw new AppurifyDeviceTypeException(ex);
        }

        return type;
    }

    /**
     * Null in, null out. Reads the source only through interface getters, so any implementation
     * can be copied. All fifteen properties compared by equals are set, so a copy equals its
     * source.
     */
    @Override
    public AppurifyDeviceType makeCopy(AppurifyDeviceType source) {
        if (source == null) {
            return null;
        }
        AppurifyDeviceTypeBeanImpl destination = new AppurifyDeviceTypeBeanImpl();

        destination.setHas_available_device(source.isHas_available_device());
        destination.setBattery(source.isBattery());
        destination.setBrand(source.getBrand());
        destination.setCarrier(source.getCarrier());
        destination.setDevice_type_id(source.getDevice_type_id());
        destination.setName(source.getName());
        destination.setOs_name(source.getOs_name());
        destination.setOs_version(source.getOs_version());
        destination.setAll_devices_count(source.getAll_devices_count());
        destination.setAvailable_devices_count(source
                .getAvailable_devices_count());
        destination.setBusy_devices_count(source.getBusy_devices_count());
        destination.setDevice_family(source.getDevice_family());
        destination.setIs_api(source.isIs_api());
        destination.setIs_manual(source.isIs_manual());
        destination.setIs_rooted(source.isIs_rooted());

        return destination;
    }
}
