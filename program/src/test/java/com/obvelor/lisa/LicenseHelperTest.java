package com.obvelor.lisa;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.ca.l2w.BareTestRegistryImpl;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.license.LicenseException;

/**
 * The licence server refuses, so the check a server start makes fails (the coordinator server then ends
 * with its licence message) and a registry has no licence to lease to its servers.
 */
class LicenseHelperTest {

    @Test
    void theLicenceServerRefusesAndTheStartCheckFails() {
        assertNull(LicenseHelper.getLicenseSettings(true));
        assertFalse(Environment.isLicenseValid());
        assertFalse(FeatureMatrix.canDoCoordinator());
    }

    @Test
    void aRegistryWithoutALicenceRefusesToLeaseOne() {
        assertThrows(LicenseException.class,
                () -> new BareTestRegistryImpl().checkoutLicense(1, "simulator", "localhost", "user"));
    }
}
