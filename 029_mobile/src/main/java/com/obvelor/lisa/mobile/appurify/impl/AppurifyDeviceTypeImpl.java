/*
 * Gives device type implementations value semantics and text forms built only on the interface
 * getters, so subclasses such as AppurifyDeviceTypeBeanImpl just store fields. equals and hashCode
 * cover the same fifteen properties, which keeps equal objects on equal hashes. toExternalForm
 * delegates to the factory singleton, and toString lists every property for log and debug output.
 */
package com.obvelor.lisa.mobile.appurify.impl;

import com.obvelor.lisa.mobile.appurify.AppurifyDeviceType;
import com.obvelor.lisa.mobile.appurify.AppurifyDeviceTypeFactory;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.math.PrimeNumberGenerator;
import com.obvelor.lisa.mobile.utils.model.impl.ElementImpl;

/**
 * Simplifies the implementation of {@link AppurifyDeviceType} by providing
 * default implementations.
 */
public abstract class AppurifyDeviceTypeImpl extends ElementImpl implements AppurifyDeviceType {
    /**
     * Any AppurifyDeviceType may equal this one, whatever its class, because comparison goes
     * through getters only; null fails the instanceof test and returns false. Checking stops at
     * the first differing property.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AppurifyDeviceType)) {
            return false;
        }

        final AppurifyDeviceType that = (AppurifyDeviceType)obj;

        if (this.isHas_available_device() != that.isHas_available_device()) {
            return false;
        }

        if (this.isBattery() != that.isBattery()) {
            return false;
        }

        // Strings go through StringUtils.equal, the same helper the distance and filter code uses,
        // so equality and those checks agree on what matching text is.
        if (!StringUtils.equal(this.getBrand(), that.getBrand())) {
            return false;
        }

        // all_devices_count and available_devices_count are compared too, as hashCode mixes them
        // in.
        if (this.getAll_devices_count() != that.getAll_devices_count()) {
            return false;
        }

        if (this.getAvailable_devices_count() != that.getAvailable_devices_count()) {
            return false;
        }

        if (this.getBusy_devices_count() != that.getBusy_devices_count()) {
            return false;
        }

        if (!StringUtils.equal(this.getCarrier(), that.getCarrier())) {
            return false;
        }

        if (!StringUtils.equal(this.getDevice_family(), that.getDevice_family())) {
            return false;
        }

        if (!StringUtils.equal(this.getDevice_type_id(), that.getDevice_type_id())) {
            return false;
        }

        if (this.isHas_available_device() != that.isHas_available_device()) {
            return false;
        }

        if (this.isIs_api() != that.isIs_api()) {
            return false;
        }

        if (this.isIs_manual() != that.isIs_manual()) {
            return false;
        }

        if (this.isIs_rooted() != that.isIs_rooted()) {
            return false;
        }

        if (!StringUtils.equal(this.getName(), that.getName())) {
            return false;
        }

        if (!StringUtils.equal(this.getOs_name(), that.getOs_name())) {
            return false;
        }

        if (!StringUtils.equal(this.getOs_version(), that.getOs_version())) {
            return false;
        }

        return true;
    }

    /**
     * Reads each property once, then folds them in a fixed order. The hash starts at 1 and, for
     * each property, is multiplied by the next value of a generator made for this call, then gets
     * that property's share added. Null strings add 0 and booleans add 1 or 0. Overflow wraps, as
     * int arithmetic does in Java.
     */
    @Override
    public int hashCode() {
        final boolean has_available_device = isHas_available_device();
        final boolean battery = isBattery();
        final String brand = getBrand();
        final String carrier = getCarrier();
        final String device_type_id = getDevice_type_id();
        final String name = getName();
        final String os_name = getOs_name();
        final String os_version = getOs_version();
        final int all_devices_count = getAll_devices_count();
        final int available_devices_count = getAvailable_devices_count();
        final int busy_devices_count = getBusy_devices_count();
        final String device_family = getDevice_family();
        final boolean is_api = isIs_api();
        final boolean is_manual = isIs_manual();
        final boolean is_rooted = isIs_rooted();

        int hash = 1;
        // The generator is a local, not shared, so concurrent calls never step the same one;
        // reordering the lines below changes every hash value.
        PrimeNumberGenerator g = new PrimeNumberGenerator(4);

        // A property hashed here must also be compared in equals, or equal objects could get
        // different hashes.
        hash = (hash * g.next().value()) + (has_available_device ? 1 : 0);
        hash = (hash * g.next().value()) + (battery ? 1 : 0);
        hash = (hash * g.next().value()) + (brand == null ? 0 : brand.hashCode());
        hash = (hash * g.next().value()) + (carrier == null ? 0 : carrier.hashCode());
        hash = (hash * g.next().value()) + (device_type_id == null ? 0 : device_type_id.hashCode());
        hash = (hash * g.next().value()) + (name == null ? 0 : name.hashCode());
        hash = (hash * g.next().value()) + (os_name == null ? 0 : os_name.hashCode());
        hash = (hash * g.next().value()) + (os_version == null ? 0 : os_version.hashCode());
        hash = (hash * g.next().value()) + all_devices_count;
        hash = (hash * g.next().value()) + available_devices_count;
        hash = (hash * g.next().value()) + busy_devices_count;
        hash = (hash * g.next().value()) + (device_family == null ? 0 : device_family.hashCode());
        hash = (hash * g.next().value()) + (is_api ? 1 : 0);
        hash = (hash * g.next().value()) + (is_manual ? 1 : 0);
        hash = (hash * g.next().value()) + (is_rooted ? 1 : 0);

        return hash;
    }

    /**
     * Delegates to the shared factory rather than building JSON here, so all implementations get
     * their text format from one place.
     */
    @Override
    public String toExternalForm() {
        return AppurifyDeviceTypeFactory.INSTANCE.toExternalForm(this);
    }

    @Override
    public String toString() {
        // ElementImpl's toString comes first, then the properties in brackets, each as name:
        // "value", with quotes around booleans and counts too.
        final StringBuffer sb = new StringBuffer();
        sb.append(super.toString());

        sb.append(" [");
        // Null string properties print as the word null, since String.format renders null
        // arguments that way for %s.
        final String[] params = {
                String.format("device_type_id: \"%s\"", getDevice_type_id()),
                String.format("name: \"%s\"", getName()),
                String.format("battery: \"%s\"", isBattery()),
                String.format("brand: \"%s\"", getBrand()),
                String.format("os_name: \"%s\"", getOs_name()),
                String.format("os_version: \"%s\"", getOs_version()),
                String.format("has_available_device: \"%s\"",
                        isHas_available_device()),
                String.format("carrier: \"%s\"", getCarrier()),
                String.format("available_devices_count: \"%d\"",
                        getAvailable_devices_count()),
                String.format("busy_devices_count: \"%d\"",
                        getBusy_devices_count()),
                String.format("all_devices_count: \"%d\"",
                        getAll_devices_count()),
                String.format("is_rooted: \"%b\"", isIs_rooted()),
                String.format("is_api: \"%b\"", isIs_api()),
                String.format("is_manual: \"%b\"", isIs_manual()),
                String.format("device_family: \"%s\"", getDevice_family())};
        sb.append(StringUtils.toCommaSeparatedList(params));
        sb.append("]");

        return sb.toString();
    }
}
