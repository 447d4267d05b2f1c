package com.obvelor.lisa.mobile.perfecto.impl;

import com.obvelor.lisa.mobile.perfecto.PerfectoException;
import com.obvelor.lisa.mobile.perfecto.PerfectoHandset;
import com.obvelor.lisa.mobile.perfecto.PerfectoHandsetFactory;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.model.impl.FactoryImpl;

import net.sf.json.JSONObject;

/**
 * Concrete implementation of a handset factory; the external form of a handset is its JSON.
 */
public class PerfectoHandsetFactoryImpl extends FactoryImpl<PerfectoHandset> implements PerfectoHandsetFactory {

    @Override
    public PerfectoHandset create() {
        return new PerfectoHandsetImpl();
    }

    @Override
    public PerfectoHandset create(String device) {
        PerfectoHandsetImpl instance = new PerfectoHandsetImpl();
        instance.setName(device);
        return instance;
    }

    /**
     * Null or empty input gives null.
     */
    @Override
    public PerfectoHandset fromExternalForm(String externalForm) throws PerfectoException {
        if (StringUtils.isEmpty(externalForm)) {
            return null;
        }
        try {
            JSONObject obj = JSONObject.fromObject(externalForm);
            return (PerfectoHandset) JSONObject.toBean(obj, PerfectoHandsetImpl.class);
        } catch (RuntimeException ex) {
            throw new PerfectoException(ex);
        }
    }

    @Override
    public PerfectoHandset makeCopy(PerfectoHandset that) {
        if (that == null) {
            return null;
        }
        PerfectoHandsetImpl result = new PerfectoHandsetImpl();
        result.setName(that.getName());
        result.setUuid(that.getUuid());
        result.setVersion(that.getVersion());
        result.setDeviceId(that.getDeviceId());
        result.setManufacturer(that.getManufacturer());
        result.setMode(that.getMode());
        result.setModel(that.getModel());
        result.setOs(that.getOs());
        result.setAvailable(that.isAvailable());
        result.setInUse(that.isInUse());
        return result;
    }
}
