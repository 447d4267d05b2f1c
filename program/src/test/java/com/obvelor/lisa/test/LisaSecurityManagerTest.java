package com.obvelor.lisa.test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.TestRegistry;

import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Whether a registry has security on is remembered per registry, and only once the
 * registry has answered; with security on, a missing token is not valid.
 */
class LisaSecurityManagerTest {

    /** A registry at name whose security answers come from answers in turn; null stands for a failed call. */
    private static TestRegistry registry(String name, Boolean... answers) {
        ServiceName sn = new ServiceName("127.0.0.1", 1, name);
        Iterator<Boolean> it = Arrays.asList(answers).iterator();
        return (TestRegistry) Proxy.newProxyInstance(TestRegistry.class.getClassLoader(), new Class<?>[] { TestRegistry.class },
                (p, m, a) -> {
                    switch (m.getName()) {
                    case "getServiceName":
                        return sn;
                    case "isSecurityEnabled":
                        Boolean b = it.next();
                        if (b == null)
                            throw new RemoteException("registry not reachable");
                        return b;
                    case "hashCode":
                        return System.identityHashCode(p);
                    case "equals":
                        return p == a[0];
                    case "toString":
                        return name;
                    default:
                        throw new UnsupportedOperationException(m.getName());
                    }
                });
    }

    @AfterEach
    void disconnect() {
        Environment.disconnectTestRegistry();
    }

    @Test
    void aFailedFirstAskIsAskedAgain() {
        Environment.setTestRegistry(registry("secured-after-a-failure", null, true));
        assertFalse(LisaSecurityManager.isSecurityEnabled());
        assertTrue(LisaSecurityManager.isSecurityEnabled());
    }

    @Test
    void eachRegistryKeepsItsOwnAnswer() {
        TestRegistry secured = registry("secured", true);
        TestRegistry open = registry("open", false);
        Environment.setTestRegistry(secured);
        assertTrue(LisaSecurityManager.isSecurityEnabled());
        Environment.setTestRegistry(open);
        assertFalse(LisaSecurityManager.isSecurityEnabled());
        Environment.setTestRegistry(secured);
        assertTrue(LisaSecurityManager.isSecurityEnabled());
    }

    @Test
    void aMissingTokenIsNotValidWithSecurityOn() {
        LisaSecurityManager.initializeUserCache(60000);
        Environment.setTestRegistry(registry("secured-token-check", true));
        assertFalse(LisaSecurityManager.isSecurityTokenValid(null));
    }
}
