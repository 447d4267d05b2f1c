package com.obvelor.lisa.stats.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.util.ParameterList;

import org.junit.jupiter.api.Test;

class JBossConnectionTest {

    @Test
    void makeConnectionKeepsFactoryAndLogin() throws Exception {
        ParameterList pl = JBossConnection.makeConnection("jnp://localhost:1099", "jmx/rmi/RMIAdaptor",
                "org.jboss.security.jndi.JndiLoginInitialContextFactory", "admin", "secret", "other").getProps();
        assertEquals("org.jboss.security.jndi.JndiLoginInitialContextFactory", pl.getParameterValue("contextFactory"));
        assertEquals("admin", pl.getParameterValue("principal"));
        assertEquals("secret", pl.getParameterValue("credentials"));
        assertEquals("other", pl.getParameterValue("securityProtocol"));
    }
}
