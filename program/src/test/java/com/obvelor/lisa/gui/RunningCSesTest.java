package com.obvelor.lisa.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.obvelor.lisa.coordinator.CoordinatorServer;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;

/**
 * The table of running coordinator servers shows placeholders for a server that can't be asked for its coordinators.
 */
class RunningCSesTest {

    @AfterEach
    void disconnect() {
        Environment.disconnectTestRegistry();
    }

    @Test
    void aServerWhoseCoordinatorsCantBeReadGetsPlaceholders() throws Exception {
        CoordinatorServer cs = (CoordinatorServer) Proxy.newProxyInstance(CoordinatorServer.class.getClassLoader(),
                new Class<?>[] { CoordinatorServer.class }, (p, m, a) -> {
                    switch (m.getName()) {
                    case "getName":
                        return "cs1";
                    case "getServiceName":
                        return new ServiceName("127.0.0.1", 1, "cs1");
                    case "getLabName":
                        return null;
                    default:
                        throw new RemoteException("server not reachable");
                    }
                });
        Map<String, CoordinatorServer> servers = new HashMap<>();
        servers.put("cs1", cs);
        ServiceName sn = new ServiceName("127.0.0.1", 1, "registry");
        Environment.setTestRegistry((TestRegistry) Proxy.newProxyInstance(TestRegistry.class.getClassLoader(),
                new Class<?>[] { TestRegistry.class }, (p, m, a) -> {
                    switch (m.getName()) {
                    case "getServiceName":
                        return sn;
                    case "isSecurityEnabled":
                        return false;
                    case "getCoordinatorServers":
                        return servers;
                    case "getLiveWorkstation":
                    case "putLiveWorkstation":
                        return null;
                    case "hashCode":
                        return System.identityHashCode(p);
                    case "equals":
                        return p == a[0];
                    default:
                        throw new UnsupportedOperationException(m.getName());
                    }
                }));

        RunningCSes panel = new RunningCSes(null);
        JTable table = (JTable) ((JScrollPane) panel.getComponent(0)).getViewport().getView();
        Object[] row = new Object[2];
        for (int i = 0; i < 100 && row[1] == null; i++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> {
                row[0] = table.getValueAt(0, 0);
                row[1] = table.getValueAt(0, 1);
            });
        }
        assertEquals(ModuleLegacy.resources.get("rcs.miacs", new String[0]), row[0]);
        assertEquals(ModuleLegacy.resources.get("common.na", new String[0]), row[1]);
    }
}
