package com.obvelor.lisa.mobile.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * A real iOS device UDID with a dash (iPhone XS and later) is not a simulator id.
 */
class DeviceUtilsTest {

    @Test
    void realDeviceUdidWithDashIsNotSimulator() {
        assertFalse(DeviceUtils.isSimulatorId("00008030-001A2C3E0C38802E"));
        assertTrue(DeviceUtils.isSimulatorId("iPhone 6 - 9.3"));
    }
}
