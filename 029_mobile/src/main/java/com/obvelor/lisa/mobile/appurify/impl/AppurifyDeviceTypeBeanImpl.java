/*
 * Holds one device type's fields as a plain JavaBean, so JSONObject.toBean can fill it from a
 * device list entry and the factory can copy into it. The getters satisfy the interface, while
 * equality, hashing and text forms come from AppurifyDeviceTypeImpl. The setter names mirror the
 * JSON keys, underscores included, which is what lets the JSON library match keys such as
 * available_devices_count to properties.
 */
package com.obvelor.lisa.mobile.appurify.impl;

public class AppurifyDeviceTypeBeanImpl extends AppurifyDeviceTypeImpl {
    /**
     * The three counts stay 0 when a JSON entry lacks them; all three take part in equals and
     * hashCode.
     */
    private int all_devices_count;

    private int available_devices_count;

    private boolean battery;

    private String brand;

    private int busy_devices_count;

    /**
     * Absent from the device list replies in AppurifyClientVirtualization, so beans built from
     * those stay null here, yet equality, hashing and distance still compare it.
     */
    private String carrier;

    private String device_family;

    /**
     * Stored as a String, while the canned device list replies carry it as a JSON number;
     * equality, hashing and distance compare it as text.
     */
    private String device_type_id;

    private boolean has_available_device;

    private boolean is_api;

    private boolean is_manual;

    private boolean is_rooted;

    private String name;

    private String os_name;

    private String os_version;

    @Override
    public int getAll_devices_count() {
        return all_devices_count;
    }

    @Override
    public int getAvailable_devices_count() {
        return available_devices_count;
    }

    @Override
    public String getBrand() {
        return brand;
    }

    @Override
    public int getBusy_devices_count() {
        return busy_devices_count;
    }

    @Override
    @Deprecated
    public String getCarrier() {
        return carrier;
    }

    @Override
    public String getDevice_family() {
        return device_family;
    }

    @Override
    public String getDevice_type_id() {
        return device_type_id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getOs_name() {
        return os_name;
    }

    @Override
    public String getOs_version() {
        return os_version;
    }

    @Override
    public boolean isBattery() {
        return battery;
    }

    @Override
    public boolean isHas_available_device() {
        return has_available_device;
    }

    @Override
    public boolean isIs_api() {
        return is_api;
    }

    @Override
    public boolean isIs_manual() {
        return is_manual;
    }

    @Override
    public boolean isIs_rooted() {
        return is_rooted;
    }

    public void setAll_devices_count(int all_devices_count) {
        this.all_devices_count = all_devices_count;
    }

    public void setAvailable_devices_count(int available_devices_count) {
        this.available_devices_count = available_devices_count;
    }

    public void setBattery(boolean battery) {
        this.battery = battery;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setBusy_devices_count(int busy_devices_count) {
        this.busy_devices_count = busy_devices_count;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setDevice_family(String device_family) {
        this.device_family = device_family;
    }

    /**
     * The bean property name comes from the method name, not the parameter, so this setter still
     * maps to the device_type_id key.
     */
    public void setDevice_type_id(String id) {
        device_type_id = id;
    }

    public void setHas_available_device(boolean has_available_device) {
        this.has_available_device = has_available_device;
    }

    public void setIs_api(boolean is_api) {
        this.is_api = is_api;
    }

    public void setIs_manual(boolean is_manual) {
        this.is_manual = is_manual;
    }

    public void setIs_rooted(boolean is_rooted) {
        this.is_rooted = is_rooted;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOs_name(String osName) {
        os_name = osName;
    }

    public void setOs_version(String osVersion) {
        os_version = osVersion;
    }
}
