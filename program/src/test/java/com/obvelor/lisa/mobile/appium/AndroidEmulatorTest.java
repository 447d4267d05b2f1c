package com.obvelor.lisa.mobile.appium;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class AndroidEmulatorTest {

    @Test
    void unnamedEmulatorBeforeMatchIsSkipped() {
        AndroidEmulator match = new AndroidEmulator("Nexus_5");
        List<AndroidEmulator> ems = Arrays.asList(new AndroidEmulator(), match);

        assertSame(match, AndroidEmulator.findEmulator(ems, "Nexus_5"));
        assertTrue(AndroidEmulator.hasAvd(ems, "Nexus_5"));
    }
}
