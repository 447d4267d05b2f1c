/*
 * Constant interface mixed into the client and the device type source, holding a switch and two
 * canned JSON reply bodies shaped like the live service's answers.
 */
package com.obvelor.lisa.mobile.appurify.impl;

/**
 * A constant pool used to virtualize the HTTPS connection to Appurify.
 *
 */
public interface AppurifyClientVirtualization {
    /**
     * Enable virtualization
     */
    boolean VIRTUALIZE = false;

    /**
     * Same shape that generateAccessToken reads: an object whose response member carries
     * access_token, next to a meta status code.
     */
    String VIRTUALIZE_HTTP_RESPONSE_GENERATE_ACCESS_TOKEN = "{\"meta\": {\"code\": 200}, \"response\": {\"access_token\": \"ACCESS_TOKEN_PLACEHOLDER\", \"ttl\": 86400}}";

    /**
     * Shaped like the device list reply that query parses: response is an array of objects whose
     * keys match the bean properties of AppurifyDeviceTypeBeanImpl, and no entry carries a carrier
     * key.
     */
    String VIRTUALIZE_HTTP_RESPONSE_GET_DEVICE_TYPES = "{\"meta\": {\"code\": 200}, \"response\": [{\"device_type_id\": 161, \"name\": \"5s\", \"battery\": false, \"brand\": \"iPhone\", \"os_name\": \"iOS\", \"os_version\": \"7.0.3\", \"has_available_device\": true, \"available_devices_count\": 1, \"busy_devices_count\": 0, \"all_devices_count\": 1, \"is_rooted\": false, \"is_api\": true, \"is_manual\": false, \"device_family\": \"ios\"}, {\"device_type_id\": 279, \"name\": \"Galaxy S4 Mini\", \"battery\": false, \"brand\": \"Samsung\", \"os_name\": \"Android\", \"os_version\": \"4.2.2\", \"has_available_device\": false, \"available_devices_count\": 0, \"busy_devices_count\": 1, \"all_devices_count\": 1, \"is_rooted\": true, \"is_api\": true, \"is_manual\": false, \"device_family\": \"android\"}, {\"device_type_id\": 169, \"name\": \"Mini_Retina\", \"battery\": false, \"brand\": \"iPad\", \"os_name\": \"iOS\", \"os_version\": \"7.0.4\", \"has_available_device\": true, \"available_devices_count\": 1, \"busy_devices_count\": 0, \"all_devices_count\": 1, \"is_rooted\": false, \"is_api\": true, \"is_manual\": false, \"device_family\": \"ios\"}]}";
}
