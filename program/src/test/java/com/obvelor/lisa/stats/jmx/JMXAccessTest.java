package com.obvelor.lisa.stats.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.obvelor.util.ParameterList;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.List;

import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.Test;

/**
 * JMXAccess over this JVM's platform MBean server.
 */
class JMXAccessTest {

    private static JMXAccess platformAccess() {
        JMXAccess jmx = new JMXAccess() {
            protected Object delegatedConnect() {
                return ManagementFactory.getPlatformMBeanServer();
            }

            protected ParameterList getDefaultProps() {
                return new ParameterList();
            }

            public String getTypeName() {
                return "platform";
            }
        };
        jmx.setClassLoader(JMXAccessTest.class.getClassLoader());
        return jmx;
    }

    @Test
    void domainMatchKeepsOnlyThatDomain() throws Exception {
        TreeNode root = (TreeNode) platformAccess().hashTreeOfDomainsAndObjects("java.lang").getRoot();
        assertEquals(1, root.getChildCount());
        assertEquals("java.lang", root.getChildAt(0).toString());
    }

    @Test
    void nullCompositeAttributeDoesNotStopTheListing() throws Exception {
        String poolName = null;
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getCollectionUsage() == null) {
                poolName = pool.getObjectName().toString();
            }
        }
        assumeTrue(poolName != null);
        List<ObjectAttributeInfo> l = platformAccess().getObjectAttributeInfoList(poolName);
        assertTrue(l.stream().anyMatch(oai -> "Name".equals(oai.getAttribName())), l.toString());
    }
}
