package com.obvelor.lisa.mobile.appium.testdroid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A device whose display name is one word still yields a model.
 */
class TestdroidHelperTest {

    @Test
    void oneWordDisplayNameGivesModel() {
        assertEquals("Nexus", TestdroidHelper.getModelFromName("Nexus"));
        assertEquals("Galaxy", TestdroidHelper.getModelFromName("Samsung Galaxy S5"));
    }
}
