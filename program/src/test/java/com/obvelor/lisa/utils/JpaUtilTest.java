package com.obvelor.lisa.utils;

import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.obvelor.lisa.test.Environment;

import java.lang.reflect.Proxy;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.junit.jupiter.api.Test;

/**
 * One thread asks the VSE unit and then the reporting unit for its thread entity manager.
 */
class JpaUtilTest {

    /** A unit whose factory makes a new entity manager on each call, without a database. */
    private static class Unit extends JpaUtil {
        private final EntityManagerFactory factory = (EntityManagerFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { EntityManagerFactory.class },
                (f, m, a) -> m.getName().equals("createEntityManager") ? Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] { EntityManager.class }, (e, m2, a2) -> null) : null);

        Unit(String unit, String prefix, String strip, String passwd, String encrypted) {
            super(unit, prefix, strip, passwd, encrypted);
        }

        @Override
        public synchronized EntityManagerFactory getFactory() {
            return factory;
        }
    }

    @Test
    void eachUnitGivesTheThreadItsOwnEntityManager() {
        // named, so that the units need no database pool to find their platform
        Environment.lisaProps.setProperty("eclipselink.target-database", "Derby");
        Environment.lisaProps.setProperty("rpt.eclipselink.target-database", "Derby");
        JpaUtil vse = new Unit(JpaUtil.VSE_PERSIST_UNIT, JpaUtil.VSE_PROP_PREFIX, null, JpaUtil.VSE_JDBC_PASSWWORD_PROP,
                JpaUtil.VSE_JDBC_PASSWWORD_PROP_ENCRYPT);
        JpaUtil rpt = new Unit(JpaUtil.RPT_PERSIST_UNIT, JpaUtil.RPT_PROP_PREFIX, "rpt.", JpaUtil.RPT_JDBC_PASSWWORD_PROP,
                JpaUtil.RPT_JDBC_PASSWWORD_PROP_ENCRYPT);

        Environment.lisaProps.remove("eclipselink.target-database");
        Environment.lisaProps.remove("rpt.eclipselink.target-database");
        EntityManager vseEm = vse.getThreadEm();

        assertNotSame(vseEm, rpt.getThreadEm());
    }
}
