package com.obvelor.lisa.cloud.serviceMesh;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.servicemesh.agility.api.v1_0.Instance;
import com.servicemesh.agility.api.v1_0.Link;
import com.servicemesh.agility.api.v1_0.Template;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import sun.misc.Unsafe;

class ServiceMeshTemplateTest {

    /** Answers from memory: a template of three instances, none started, so none has a public address. */
    static class Manager extends ServiceMeshLabManager {
        Manager() {
            super(null);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getObjectFromLink(Link link, Class<T> type) {
            if (type != Template.class)
                return (T) new Instance();
            Template t = new Template();
            for (int i = 1; i <= 3; i++) {
                Link l = new Link();
                l.setHref("/instance/" + i);
                t.getInstances().add(l);
            }
            return (T) t;
        }
    }

    /** Instances that have no public address yet are all kept. */
    @Test
    void instancesWithoutAnAddressAreAllKept() throws Exception {
        Field f = Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        // past the constructor, which would connect to a server
        Manager m = (Manager) ((Unsafe) f.get(null)).allocateInstance(Manager.class);
        assertEquals(3, new ServiceMeshTemplate(m, new Link()).getInstances().size());
    }
}
