package com.obvelor.lisa.mobile.ios.devices.impl;

import com.obvelor.lisa.mobile.assets.IosDeviceFamily;
import com.obvelor.lisa.mobile.ios.devices.IosDevice;
import com.obvelor.lisa.mobile.ios.devices.IosDeviceFactory;
import com.obvelor.lisa.mobile.utils.ObjectUtils;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.math.PrimeNumberGenerator;
import com.obvelor.lisa.mobile.utils.model.impl.DeviceImpl;

import java.util.Objects;

public class IosDeviceImpl extends DeviceImpl implements IosDevice {

    private boolean simulator = false;
    /**
     * Defaults to ANY so a bean built from JSON without a family still reads as the wildcard.
     */
    private IosDeviceFamily family = IosDeviceFamily.ANY;

    public IosDeviceImpl() {
        super();
    }

    @Override
    public boolean equals(Object obj) {
        // Accepts any IosDevice, not just this class, but the rules below are this class's own.
        if (!(obj instanceof IosDevice)) {
            return false;
        }

        // cast
        IosDevice that = (IosDevice) obj;

        // simulator flag must match
        if (this.isSimulator() != that.isSimulator()) {
            return false;
        }

        // device type must be equal
        if (this.getFamily() != that.getFamily()) {
            return false;
        }

        // Simulators are identified by name and version; their uuid is ignored.
        if (this.isSimulator()) {
            // simulator: ignore uuid

            // device name must match
            if (!(StringUtils.equal(this.getName(), that.getName()))) {
                return false;
            }

            // device version must match
            if (!(ObjectUtils.equal(this.getVersion(), that.getVersion()))) {
                return false;
            }

        } else { // !simulator

            // uuid must be equal - if they are set
            if (StringUtils.isEmpty(this.getUuid())
                    && StringUtils.isEmpty(that.getUuid())) {
                // names must be equal - if no uuid is set
                if (!(StringUtils.equal(this.getName(), that.getName()))) {
                    return false;
                }
            } else {
                // uuid must be equal
                if (!StringUtils.equal(this.getUuid(), that.getUuid())) {
                    return false;
                }
            }

            // device version must match
            if (!(ObjectUtils.equal(this.getVersion(), that.getVersion()))) {
                return false;
            }

            // the name is ignored when a uuid is set

        }

        // no difference!
        return true;

    }

    @Override
    public IosDeviceFamily getFamily() {
        // A null family, as from setFamily(null), reads as ANY so equals and hashCode never see
        // null.
        return (this.family == null) ? IosDeviceFamily.ANY : this.family;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        PrimeNumberGenerator pg = new PrimeNumberGenerator(5);
        // Hashes the name only for simulators and the uuid only for devices, so devices that
        // compare equal always hash the same.
        hash = hash * pg.next().value() + this.getFamily().hashCode();
        hash = hash * pg.next().value() + (isSimulator() ? Objects.hashCode(this.getName()) : 0);
        hash = hash * pg.next().value() + Objects.hashCode(this.getVersion());
        // Each step multiplies by the next prime from the generator; int overflow simply wraps.
        hash = hash * pg.next().value() + (isSimulator() ? 1 : 0);
        hash = hash * pg.next().value() + (isSimulator() ? 0 : Objects.hashCode(this.getUuid()));
        return hash;
    }

    @Override
    public boolean isSimulator() {
        return simulator;
    }

    public void setSimulator(boolean simulator) {
        this.simulator = simulator;
    }

    public void setFamily(IosDeviceFamily family) {
        this.family = family;
    }

    @Override
    public String toExternalForm() {
        return IosDeviceFactory.INSTANCE.toExternalForm(this);
    }

    // to make it readable, override...
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Includes the hash code, so the text changes along with name or uuid.
        sb.append(getClass().getName() + "@"
                + Integer.toHexString(hashCode()));
        sb.append(" [");
        sb.append(StringUtils
                .toCommaSeparatedList(new String[] {
                        String.format("family: %s", this.getFamily()),
                        String.format("name: %s", this.getName()),
                        String.format("version: %s", this.getVersion()),
                        String.format("simulator: %b", this.isSimulator()),
                        String.format("uuid: %s", this.getUuid()) }));
        sb.append("]");
        return sb.toString();
    }

}
