package com.obvelor.lisa.mobile.perfecto.impl;

import com.obvelor.lisa.mobile.perfecto.PerfectoHandset;
import com.obvelor.lisa.mobile.perfecto.PerfectoHandsetFactory;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.math.PrimeNumberGenerator;
import com.obvelor.lisa.mobile.utils.model.impl.DeviceImpl;

/**
 * Perfecto handset bean. The name and version (the os version) are kept by DeviceImpl.
 */
public class PerfectoHandsetImpl extends DeviceImpl implements PerfectoHandset {

    private String deviceId;
    private String manufacturer;
    private String mode;
    private String model;
    private String os;
    private boolean available;
    private boolean inUse;

    /**
     * Handsets are equal when all their fields (and those of DeviceImpl) are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PerfectoHandset) || !super.equals(obj)) {
            return false;
        }
        PerfectoHandset that = (PerfectoHandset) obj;
        return StringUtils.equal(getDeviceId(), that.getDeviceId()) //
                && StringUtils.equal(getManufacturer(), that.getManufacturer()) //
                && StringUtils.equal(getMode(), that.getMode()) //
                && StringUtils.equal(getModel(), that.getModel()) //
                && StringUtils.equal(getOs(), that.getOs()) //
                && isAvailable() == that.isAvailable() //
                && isInUse() == that.isInUse();
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        PrimeNumberGenerator g = new PrimeNumberGenerator(7);
        hash = hash * g.next().value() + getDeviceId().hashCode();
        hash = hash * g.next().value() + getManufacturer().hashCode();
        hash = hash * g.next().value() + getMode().hashCode();
        hash = hash * g.next().value() + getModel().hashCode();
        hash = hash * g.next().value() + getOs().hashCode();
        hash = hash * g.next().value() + (isAvailable() ? 1 : 0);
        hash = hash * g.next().value() + (isInUse() ? 1 : 0);
        return hash;
    }

    @Override
    public String getDeviceId() {
        return deviceId == null ? "" : deviceId;
    }

    @Override
    public String getManufacturer() {
        return manufacturer == null ? "" : manufacturer;
    }

    @Override
    public String getMode() {
        return mode == null ? "" : mode;
    }

    @Override
    public String getModel() {
        return model == null ? "" : model;
    }

    @Override
    public String getOs() {
        return os == null ? "" : os;
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public boolean isInUse() {
        return inUse;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }

    @Override
    public String toExternalForm() {
        return PerfectoHandsetFactory.INSTANCE.toExternalForm(this);
    }

    @Override
    public String toString() {
        return super.toString() + " [" + StringUtils.toCommaSeparatedList(new String[] { //
                String.format("deviceId: \"%s\"", getDeviceId()), //
                String.format("available: \"%s\"", isAvailable()), //
                String.format("inUse: \"%s\"", isInUse()), //
                String.format("manufacturer: \"%s\"", getManufacturer()), //
                String.format("mode: \"%s\"", getMode()), //
                String.format("model: \"%s\"", getModel()), //
                String.format("os: \"%s\"", getOs()) }) + "]";
    }
}
