package com.obvelor.lisa.mobile.testdroid;

import com.obvelor.lisa.mobile.utils.model.Device;

/**
 * Represents a handset using Testdroid; we normalize a set of properties from Testdroid specific responses, as well as
 * add some more convenience methods
 *
 */
public interface TestdroidHandset extends Device {

    /**
     * Built by the factory on first use of this interface with no name set, so its getters return
     * empty strings rather than null.
     */
    static final TestdroidHandset ANY = TestdroidHandsetFactory.INSTANCE.create();

    /**
     * Numeric id assigned by Testdroid; it takes part in equality and hashing.
     */
    long getDeviceId();

    /**
     * Never null in the shown implementation; an unset name comes back as "".
     */
    String getDisplayName();

    /**
     * Gets the handset's manufacturer
     *
     * @return String
     */
    String getManufacturer();

    /**
     * Gets the handset mode
     *
     * @return String
     */
    String getMode();

    /**
     * Gets the handset model
     *
     * @return String
     */
    String getModel();

    /**
     * Gets the handset os (ios/android)
     *
     * @return String
     */
    String getOs();

    /**
     * Gets the device online status
     *
     * @return True if handset is online
     */
    boolean isOnline();

    /**
     * Determines if we can use this handset
     *
     * @return True => can use this handset
     */
    boolean isAvailable();

    /**
     * Gets a value indicating if this handset is in use
     *
     * @return true => in use
     */
    boolean isInUse();

}
