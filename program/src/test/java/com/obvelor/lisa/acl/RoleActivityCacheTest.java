package com.obvelor.lisa.acl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ca.l2w.BareTestRegistryImpl;
import com.obvelor.lisa.acl.internal.api.ACLHelper;
import com.obvelor.lisa.acl.model.DbActivity;
import com.obvelor.lisa.acl.model.DbRole;
import com.obvelor.lisa.acl.model.DbRoleNumericLimit;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivityNumericLimit;
import com.obvelor.lisa.acl.standards.shared.ITKORole;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.utils.db.ConnectionPoolManager;

import java.io.File;
import java.nio.file.Files;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Roles are read from the ACL database (embedded Derby), filled with the standard roles and activities as a
 * registry does at its start.
 */
class RoleActivityCacheTest {

    @BeforeAll
    static void database() throws Exception {
        File dir = Files.createTempDirectory("acl").toFile();
        new Environment("Registry", 3);
        String[][] props = { { "lisadb.acl.poolName", "acl" }, { "lisadb.pool.acl.url", "jdbc:derby:" + dir + "/acl;create=true" },
            { "lisadb.pool.acl.user", "app" }, { "lisadb.pool.acl.password", "app" },
            { "lisadb.pool.acl.driverClass", "org.apache.derby.jdbc.EmbeddedDriver" } };
        for (String[] p : props)
            Environment.lisaProps.setProperty(p[0], p[1]);
        ConnectionPoolManager.refreshInstance();
        Environment.setTestRegistry(new BareTestRegistryImpl(), false);
        ModuleUtils.getModuleHelper(ACLHelper.class).startSecurityPersistenceFramework();
    }

    private static DbRole role(ITKORole role) {
        return AclDbUtility.loadAllDbRoles().stream().filter(r -> r.getName().equals(role.getName())).findFirst().get();
    }

    private static int stageTestLimit(Role role) {
        return role.getActivities().stream().filter(a -> a.getName().equals(ITKOActivity.STAGE_TEST.getName()))
            .findFirst().get().getNumericLimits().get(0).getLimit();
    }

    /** A limit of its own for one role leaves another role granting the same activity at the activity's default. */
    @Test
    void eachRoleKeepsItsOwnNumericLimit() {
        DbActivity stageTest = AclDbUtility.getPermission(ITKOActivity.STAGE_TEST.getName());
        DbRoleNumericLimit limit = new DbRoleNumericLimit();
        limit.setRoleId(role(ITKORole.USER).getId());
        limit.setActivityId(stageTest.getId());
        limit.setNumericId(stageTest.getNumericLimits().get(0).getId());
        limit.setLimit(5);
        EntityManager em = ModuleUtils.getModuleHelper(ACLHelper.class).getIsolatedEm();
        try {
            em.getTransaction().begin();
            em.persist(limit);
            em.getTransaction().commit();
        } finally {
            em.close();
        }

        RoleActivityCache cache = RoleActivityCache.getInstance();
        assertEquals(5, stageTestLimit(cache.get(role(ITKORole.USER).getId())));
        assertEquals(ITKOActivityNumericLimit.MAX_TESTS_STAGED.getLimit(), stageTestLimit(cache.get(role(ITKORole.SUPER_USER).getId())));
    }
}
