package com.obvelor.lisa.dcm.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelor.lisa.coordinator.Lab;
import com.obvelor.lisa.test.Environment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The cloud broker lists the labs of the test provider it is configured with.
 */
class LisaCloudBrokerTest {

    @Test
    void listsTheLabsOfTheTestProvider() throws Exception {
        Environment.lisaProps.setProperty(LisaCloudBroker.PROVIDERS_PROPERTY,
            "com.obvelor.lisa.cloud.support.TestProviderDCMSupport");
        assertTrue(LisaCloudBroker.isCloudEnabled());

        List<String> names = new ArrayList<>();
        for (Lab lab : LisaCloudBroker.getLabs(null)) {
            names.add(lab.getProviderPrefix() + ":" + lab.getName() + ":" + lab.getLabMembers().size());
            assertTrue(LisaCloudBroker.isServerInALab(lab.getLabKey().getId()));
        }
        assertEquals(Arrays.asList("TST:TestProviderLab-1:1", "TST:TestProviderLab-2:1"), names);
    }
}
