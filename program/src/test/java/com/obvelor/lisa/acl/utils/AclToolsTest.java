package com.obvelor.lisa.acl.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.l2w.BareTestRegistryImpl;
import com.obvelor.lisa.acl.AclDbUtility;
import com.obvelor.lisa.acl.Activity;
import com.obvelor.lisa.acl.ActivityNumericLimit;
import com.obvelor.lisa.acl.AuthenticationException;
import com.obvelor.lisa.acl.Role;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.UserImpl;
import com.obvelor.lisa.acl.model.DbActivity;
import com.obvelor.lisa.acl.model.DbRole;
import com.obvelor.lisa.acl.internal.api.ACLHelper;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.acl.standards.shared.ITKORole;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.net.ServerRequestHandler;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.TestRuns;
import com.obvelor.lisa.utils.db.ConnectionPoolManager;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The ACL tools reset the ACL database (embedded Derby) of a registry served in this JVM, started past
 * its licence and activation checks as its main does after them; a user added by AddUser logs in through the
 * registry's ACL helper.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AclToolsTest {

    /** The registry of this process, served under a name the tools connect to. */
    public static class Registry extends BareTestRegistryImpl {
        static ServiceName sn;

        @Override
        public ServiceName getServiceName() {
            return sn;
        }
    }

    @BeforeAll
    static void serveRegistryAndDatabase() throws Exception {
        File dir = Files.createTempDirectory("acl").toFile();
        int port = TestRuns.freePort();
        new Environment("Registry", 3);
        String[][] props = { { "lisadb.acl.poolName", "acl" }, { "lisadb.pool.acl.url", "jdbc:derby:" + dir + "/acl;create=true" },
            { "lisadb.pool.acl.user", "app" }, { "lisadb.pool.acl.password", "app" },
            { "lisadb.pool.acl.driverClass", "org.apache.derby.jdbc.EmbeddedDriver" },
            { "lisaAutoConnect", "tcp://localhost:" + port + "/Registry" } };
        for (String[] p : props)
            Environment.lisaProps.setProperty(p[0], p[1]);
        ConnectionPoolManager.refreshInstance();
        System.setProperty("lisa.net.bindToAddress", "127.0.0.1");
        Registry.sn = new ServiceName("tcp://localhost:" + port + "/Registry");
        NetConstants.setOurPrimaryName(Registry.sn);
        Registry registry = new Registry();
        ServerRequestHandler.registerTarget(registry);
        Environment.setTestRegistry(registry, false);
        LisaSecurityManager.initializeUserCache(60000);
        ModuleUtils.getModuleHelper(ACLHelper.class).startSecurityPersistenceFramework();
    }

    @AfterAll
    static void disconnect() {
        Environment.disconnectTestRegistry();
    }

    @Test
    @Order(1)
    void resetRolesAndResetAdminUserSetUpTheDatabase() throws Exception {
        assertEquals(0, ExitTrap.status(() -> ResetRoles.main(new String[] { "--reset" })));
        assertEquals(0, ExitTrap.status(() -> ResetAdminUser.main(new String[] { "--reset" })));

        assertEquals(ITKORole.values().length, AclDbUtility.loadAllDbRoles().size());
        DbRole role = AclDbUtility.loadDbUser(AclDbUtility.ADMIN).getRoles().get(0);
        assertEquals(ITKORole.SUPER_USER.getName(), role.getName());
    }

    @Test
    @Order(2)
    void anAddedUserLogsInThroughTheRegistry() throws Exception {
        String[] args = { "-u", "admin", "-p", "admin", "-d", "bob", "-w", "secret", "-r", ITKORole.USER.getName() };
        assertEquals(0, ExitTrap.status(() -> AddUser.main(args)));

        assertEquals("bob", LisaSecurityManager.authenticate("bob", "secret").getUniqueId());
    }

    @Test
    @Order(3)
    void aWrongPasswordIsRefused() {
        AuthenticationException e = assertThrows(AuthenticationException.class,
            () -> LisaSecurityManager.authenticate("bob", "wrong"));
        assertInstanceOf(javax.naming.AuthenticationException.class, e.getCause());
    }

    /** The light workstation's login (user name, password, registry URL) is checked at the registry it names. */
    @Test
    @Order(4)
    void theLightWorkstationsLoginIsCheckedAtItsRegistry() throws Exception {
        new Environment("L2W", 18);
        Map<String, String> login = new HashMap<>(Map.of("username", "bob", "password", "secret", "registry_url", Registry.sn.getFullURL()));
        assertEquals("bob", LisaSecurityManager.authenticate(login).getUniqueId());

        login.put("password", "wrong");
        assertThrows(AuthenticationException.class, () -> LisaSecurityManager.authenticate(login));
    }

    /** After the light workstation's login, its user is the current user and may run the ITR by its role. */
    @Test
    @Order(5)
    void theLightWorkstationsLoggedInUserIsTheCurrentUser() throws Exception {
        String[] args = { "-u", "admin", "-p", "admin", "-d", "tess", "-w", "secret", "-r", ITKORole.TEST_POWER.getName() };
        assertEquals(0, ExitTrap.status(() -> AddUser.main(args)));
        new Environment("L2W", 18);

        LisaSecurityManager.authenticateUser(Map.of("username", "tess", "password", "secret", "registry_url", Registry.sn.getFullURL()));
        assertEquals("tess", LisaSecurityManager.getCurrentUser().getUniqueId());
        assertTrue(LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.EXECUTE_ITR));
    }

    /** A custom activity under an unknown parent is refused without blocking the next one. */
    @Test
    @Order(6)
    void aCustomActivityCanBeCreatedAfterAnUnknownParentWasRefused() {
        assertThrows(javax.persistence.NoResultException.class,
            () -> AclDbUtility.createCustomActivity("child58", "child", "1", false, "noSuchParent58"));

        AclDbUtility.createCustomActivity("top58", "top", "2", false, null);
        assertTrue(AclDbUtility.hasCustomActivityItem("top58"));
    }

    /** A user's XML, as archives store it, holding the given roles. */
    private static User userFromXml(Role... roles) throws Exception {
        StringWriter xml = new StringWriter();
        PrintWriter out = new PrintWriter(xml);
        out.print("<UserInfo><uniqueId>bob</uniqueId><roles>");
        for (Role role : roles)
            role.writeXML(out);
        out.print("</roles></UserInfo>");
        out.flush();
        return UserImpl.fromXML(XMLUtils.openXMLDocFromStrBuffer(xml.toString(), false).getDocumentElement());
    }

    private static Activity activity(String name, int limit) {
        Activity activity = new Activity(-1, name, name, null);
        activity.addNumericLimit(new ActivityNumericLimit("MAX", limit));
        return activity;
    }

    /** A user read from XML keeps each activity's place in the tree and its own limits. */
    @Test
    void aUserReadFromXmlKeepsItsActivityTree() throws Exception {
        Activity top = activity("top", 3), child = activity("child", 7);
        child.addChildActivity(activity("leaf", 9));
        top.addChildActivity(child);
        Role role = new Role(1, "role", "role", 1);
        role.addActivity(top);

        List<IActivity> read = userFromXml(role).getRoles().get(0).getActivities();
        assertEquals(1, read.size());
        assertEquals(3, read.get(0).getNumericLimits().get(0).getLimit());
        assertEquals(List.of("child"), read.get(0).getChildActivities().stream().map(IActivity::getName).toList());
        assertEquals("leaf", read.get(0).getChildActivities().get(0).getChildActivities().get(0).getName());
    }

    /** A limit of -1 (unlimited) in one role beats a positive limit in another. */
    @Test
    void anUnlimitedRoleLimitWins() throws Exception {
        Role limited = new Role(1, "limited", "limited", 1), unlimited = new Role(2, "unlimited", "unlimited", 2);
        limited.addActivity(activity("run", 5));
        unlimited.addActivity(activity("run", -1));

        assertEquals(-1, userFromXml(limited, unlimited).getNumericLimit(new ActivityNumericLimit("MAX", 0), null, false));
    }

    /** Removing one child activity from the database keeps its parent and its sibling. */
    @Test
    void removingAChildActivityKeepsItsParentAndSibling() {
        EntityManager em = ModuleUtils.getModuleHelper(ACLHelper.class).getIsolatedEm();
        try {
            DbActivity parent = new DbActivity(), kept = new DbActivity(), removed = new DbActivity();
            parent.setName("parent");
            kept.setName("kept");
            removed.setName("removed");
            parent.addChildActivity(kept);
            parent.addChildActivity(removed);
            em.getTransaction().begin();
            em.persist(parent);
            em.getTransaction().commit();

            em.getTransaction().begin();
            parent.getChildActivities().remove(removed);
            em.remove(removed);
            em.getTransaction().commit();
            em.clear();

            assertNotNull(em.find(DbActivity.class, parent.getId()));
            assertNotNull(em.find(DbActivity.class, kept.getId()));
        } finally {
            em.close();
        }
    }
}
