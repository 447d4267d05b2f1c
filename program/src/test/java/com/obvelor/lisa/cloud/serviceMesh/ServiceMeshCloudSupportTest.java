package com.obvelor.lisa.cloud.serviceMesh;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ca.l2w.BareTestRegistryImpl;
import com.obvelor.lisa.coordinator.LabException;
import com.obvelor.lisa.coordinator.LabKeyImpl;
import com.obvelor.lisa.test.Environment;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServiceMeshCloudSupportTest {

    @BeforeAll
    static void registryWithoutLabs() throws Exception {
        System.setProperty("devtest.acl.auth.disabled", "true");
        new Environment("Registry", 3);
        Environment.setTestRegistry(new BareTestRegistryImpl(), false);
    }

    @AfterAll
    static void disconnect() {
        Environment.disconnectTestRegistry();
        System.clearProperty("devtest.acl.auth.disabled");
    }

    /** Killing a lab the registry does not hold, e.g. one already removed, is a lab error. */
    @Test
    void killingALabMissingFromTheRegistryIsALabError() {
        assertThrows(LabException.class, () -> new ServiceMeshCloudSupport().killLab(new LabKeyImpl("AGL:1")));
    }
}
