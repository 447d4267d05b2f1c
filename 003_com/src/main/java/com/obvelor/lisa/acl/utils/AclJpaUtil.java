/*
 * Builds the JPA persistence unit for access control data and brings its database up to the
 * content the enums define. Each thread gets its own instance through a ThreadLocal. Every
 * instance copies prefixed environment properties into EclipseLink settings, shares one static
 * EntityManagerFactory and applies a time-to-live cache policy to all entity descriptors.
 * startSecurityPersistenceFramework drives startup: when ACL is enabled, initializeACLData checks
 * that every mapped table exists, adds missing columns to older schemas over a pooled JDBC
 * connection, then seeds numeric limits, permissions, parent links, roles, predefined users and
 * role permissions. Seeding is skipped after its first success through the static dbInitialized
 * flag.
 */
package com.obvelor.lisa.acl.utils;

import com.obvelor.lisa.acl.ACLManager;
import com.obvelor.lisa.acl.AclDbUtility;
import com.obvelor.lisa.acl.ModuleACL;
import com.obvelor.lisa.acl.model.DbActivity;
import com.obvelor.lisa.acl.model.DbActivityListItem;
import com.obvelor.lisa.acl.model.DbNumericLimit;
import com.obvelor.lisa.acl.model.DbRole;
import com.obvelor.lisa.acl.model.DbRoleNumericLimit;
import com.obvelor.lisa.acl.model.DbUser;
import com.obvelor.lisa.acl.standards.permissions.shared.ActivityListItem;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivityNumericLimit;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivityNumericLimit;
import com.obvelor.lisa.acl.standards.shared.ITKORole;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.utils.db.ConnectionPoolManager;
import com.obvelor.lisa.utils.db.DatabaseDialectProvider;
import com.obvelor.util.StrUtil;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;
import javax.persistence.Query;

import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.descriptors.invalidation.TimeToLiveCacheInvalidationPolicy;
import org.eclipse.persistence.internal.databaseaccess.Platform;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.jpa.JpaEntityManager;
import org.eclipse.persistence.sessions.server.ServerSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets up the ACL persistence unit using separate properties for configuration.
 */
public class AclJpaUtil {

    private static Logger log = LoggerFactory.getLogger(AclJpaUtil.class);

    /**
     * Identifies the standard ACL persistence unit for JPA.
     */
    @NonNls public static final String PERSIST_UNIT = "itko-acl"; //$NON-NLS-1$

    /**
     * The ACL datasource/EclipseLink properties start with this prefix.
     */
    @NonNls public static final String PROP_PREFIX = "acl.eclipselink"; //$NON-NLS-1$

    /**
     * The ACL datasource/EclipseLink (ACL -> EclipseLink) Properties should be striped of this segment to work.
     */
    @NonNls public static final String STRIP_PREFIX = "acl."; //$NON-NLS-1$

    /** Default global cache timeout value in milliseconds */
    private static final long DEFAULT_CACHE_TIMEOUT_MILLIS = 10000L;

    /** Global cache timeout value in milliseconds */
    private static long cacheTimeoutMillis = DEFAULT_CACHE_TIMEOUT_MILLIS;

    /**
     * One factory serves every instance on every thread. The synchronized static getFactory
     * creates it on first use, and the static initializer resets it to null.
     */
    private static EntityManagerFactory factory = null;

    /**
     * Set to true only after initializePermissionsAndRoles returns without throwing, on any
     * thread. Later calls to initializeACLData then skip seeding, but they still run the table
     * check and the schema migration.
     */
    private static boolean dbInitialized = false;

    /**
     * The per-instance manager that getEm hands out; it is rebuilt whenever it has been closed.
     * Several seeding methods close the manager they got from getEm, so the next getEm call
     * creates a fresh one.
     */
    private EntityManager em = null;
    /**
     * EclipseLink settings with the strip prefix removed from each key; for example
     * "acl.eclipselink.jdbc.url" is stored as "eclipselink.jdbc.url". The factory is shared, so it
     * is built from whichever instance's map reaches getFactory first.
     */
    private Map<String, String> initProps = new HashMap<String, String>();
    private String unit;
    /**
     * EclipseLink's database platform setting. The constructor fills it from
     * DatabaseDialectProvider unless the environment already supplies it.
     */
    private static final String ECLIPSELINK_TARGET_DATABASE_KEY = "eclipselink.target-database"; //$NON-NLS-1$

    /**
     * Table type used when listing the database tables.
     */
    @NonNls private static final String TABLE = "TABLE"; //$NON-NLS-1$

    /**
     * Metadata column holding the name of a table.
     */
    @NonNls private static final String TABLE_NAME = "TABLE_NAME"; //$NON-NLS-1$

    /**
     * Each thread builds its own instance on its first getJpaUtil call. Instances share the static
     * factory, cacheTimeoutMillis and dbInitialized, but each keeps its own em. Every construction
     * re-reads the environment properties and reapplies the cache policy to the shared
     * descriptors.
     */
    private static ThreadLocal<AclJpaUtil> aclRef = new ThreadLocal<AclJpaUtil>() {
        protected synchronized AclJpaUtil initialValue() {
            return new AclJpaUtil(PERSIST_UNIT, PROP_PREFIX, STRIP_PREFIX);
        }
    };

    static {
        // Runs once when the class loads, after the static field initializers. A failure to close
        // is only logged, and the factory is left null so that the next getFactory call builds a
        // new one.
        try {
            if (factory != null) {
                factory.close();
            }
        } catch (Throwable t) {
            log.warn("Error cleaning up JPA EntityManagerFactory: {}", t.getMessage(), t); //$NON-NLS-1$
        }
        factory = null;
    }

    /**
     * Returns the calling thread's instance and constructs it on that thread's first call. If the
     * constructor fails, the RuntimeException it throws reaches the caller here.
     */
    public static AclJpaUtil getJpaUtil() {
        return aclRef.get();
    }

    /**
     * Startup entry point. Any failure while building the manager or seeding the database is
     * logged, not rethrown, so startup goes on. The load time is logged at debug, and an
     * AuditLogCleaner task is scheduled whatever the outcome of the steps before it.
     */
    public static void startSecurityPersistenceFramework() {
        long startTime=System.currentTimeMillis();
        try {
            AclJpaUtil aclJpaUtil = AclJpaUtil.getJpaUtil();
            // The result is unused; the call is made to force the factory and this thread's
            // manager into existence. Later schema migration reads the platform from this em
            // field.
            @SuppressWarnings("unused")
            EntityManager em = aclJpaUtil.getEm();

            // The table check, the schema migration and the seeding only happen when ACL is
            // enabled. Otherwise only the factory and manager are created.
            if (ACLManager.isAclEnabled()) {
                aclJpaUtil.initializeACLData();
            }
        } catch (Throwable t) {
            log.error("Error creating EntityManager", t); //$NON-NLS-1$
        }
        long endTime=System.currentTimeMillis();
        log.debug("ACL EclipseLink JPA Load Time (ms): {}", (endTime-startTime)); //$NON-NLS-1$
        try {
            // Scheduled even when the initialization above failed. A RemoteException from the
            // registry is logged at debug level only.
            Environment.getTestRegistry().scheduleTask(new AuditLogCleaner());
        } catch (RemoteException e) {
            log.debug("Error creating AuditLogCleaner scheduling thread.", e); //$NON-NLS-1$
        }
    }

    /**
     * Copies every environment property whose key starts with propPrefix into initProps. It
     * removes as many leading characters as stripPrefix has, without checking that the key starts
     * with it; with "acl.eclipselink" and "acl.", the key "acl.eclipselink.x" becomes
     * "eclipselink.x". It then makes sure the factory exists and applies the configured cache
     * timeout. Any exception is logged and rethrown wrapped in a RuntimeException.
     */
    protected AclJpaUtil(String unit, String propPrefix, String stripPrefix) {
        try {
            Map<String, String> props = Environment.propsStartingWith(propPrefix);

            String overrideKey = null;
            for (String key : props.keySet()) {
                // The value is read again through Environment.getProperty(key) rather than taken
                // from the props map.
                String value = Environment.getProperty(key);
                // The key is kept whole when stripPrefix is null or empty.
                overrideKey = key;
                if (stripPrefix != null && stripPrefix.length() > 0) {
                    overrideKey = key.substring(stripPrefix.length());
                }
                initProps.put(overrideKey, value);
                log.debug("jpautil init/unit= {} key: {} value: {}", new Object[] {unit, overrideKey, value}); //$NON-NLS-1$
            }

            String derivedDialectClassname;
            //Derive the target database platform unless one is configured explicitly.
            if (!initProps.containsKey(ECLIPSELINK_TARGET_DATABASE_KEY)) {
                // Runs only when no platform was configured, so an explicit
                // eclipselink.target-database setting always takes precedence over the derived
                // one.
                derivedDialectClassname = DatabaseDialectProvider.getAclEclipselinkPlatform();
                initProps.put(ECLIPSELINK_TARGET_DATABASE_KEY, derivedDialectClassname);
            }


            this.unit = unit;
            // Creates the factory only if none exists yet. If another instance already built it,
            // these initProps are stored but do not shape the factory that is actually used.
            getFactory(unit, initProps);

            // Reads the timeout from lisa.eclipselink.cache.timeout.ms and passes
            // DEFAULT_CACHE_TIMEOUT_MILLIS (10000) as the default. A negative value makes
            // setCacheTimeoutMillis throw IllegalArgumentException, which the catch below wraps
            // into a RuntimeException.
            setCacheTimeoutMillis(StrUtil.safeLongValue(Environment.getProperty("lisa.eclipselink.cache.timeout.ms"), DEFAULT_CACHE_TIMEOUT_MILLIS));
        } catch (Exception e) {
            log.error("Could not configure database persistence for unit: {} ", unit, e); //$NON-NLS-1$
            throw new RuntimeException(e);
        }
    }

    /**
     * The steps run in a fixed order: the table existence check, then the column migration on
     * every call, then one-time seeding. A missing table is reported to the user and aborts the
     * call with a RuntimeException before any DDL or seeding runs.
     */
    void initializeACLData(){
        if(!allTablesExist()){
            final String message = ModuleACL.resources.get("autogen.acl.utils.AclJpaUtil.str.0", new String[0]);
            // The message is reported before throwing so it reaches the log and the dialog or
            // stderr. startSecurityPersistenceFramework only logs the exception it catches.
            bangTheUserOverTheHead(message);
            throw new RuntimeException(message);
        }
        verifySchema();
        // If seeding throws, the flag stays false, so a later call to initializeACLData tries the
        // whole seeding again.
        if (!dbInitialized) {
            try {
                initializePermissionsAndRoles();
                dbInitialized = true;
            } catch (Exception e) {
                log.error("Could not initialize ACL database with standard Activities and Roles ", e); //$NON-NLS-1$
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Collects the table names of every EclipseLink class descriptor and compares them with the
     * TABLE entries listed in the JDBC metadata. It reports each missing table rather than
     * stopping at the first. It returns true when no usable connection is available and false on
     * any exception. It is synchronized on the instance only.
     */
    private synchronized boolean allTablesExist() {
        EntityManager localEm = null;
        Connection conn = null;
        try {
            conn = ConnectionPoolManager.getInstance().getAclDataSource().getConnection();
            localEm = getFactory(unit, initProps).createEntityManager();

            // run our code in a transaction
            localEm.getTransaction().begin();

            // Without an open connection, validation is skipped and reported as success. The
            // finally block still rolls back the transaction and closes the manager.
            if (conn == null || conn.isClosed()) {
                log.debug("Can't get a connection from eclipselink so we are not validating tables");
                return true;
            }

            // The platform decides whether names are upper-cased and which extra hint is shown
            // when tables are missing.
            Platform platform = ((JpaEntityManager)localEm).getActiveSession().getDatasourcePlatform();

            // get our tables
            Set<String> ourTables = new HashSet<String>();
            // The delegate is cast to EntityManagerImpl to reach the ServerSession, whose
            // descriptor map lists every mapped entity and its tables.
            EntityManagerImpl emi = (EntityManagerImpl)localEm.getDelegate();
            ServerSession session = emi.getServerSession();
            Map<Class, ClassDescriptor> descriptors = session.getDescriptors();
            for (ClassDescriptor cd: descriptors.values()) {
                ourTables.addAll(cd.getTableNames());
            }

            // On MySQL both sets are upper-cased, so the comparison ignores case; a mapped
            // "acl_roles" and a listed "ACL_ROLES" both become "ACL_ROLES". On other platforms the
            // names are compared exactly as returned.
            if (platform.isMySQL()) {
                Set<String> tmpTable = new HashSet<String>(ourTables);
                ourTables.clear();
                for (String s: tmpTable) {
                    ourTables.add(s.toUpperCase());
                }
            }

            // get all the tables in the DB
            DatabaseMetaData dmd = conn.getMetaData();
            Set<String> allTables = new HashSet<String>();
            // With a null catalog, a null schema pattern and a null name pattern, tables are
            // listed from every schema the connection can see. A table with the same name in
            // another schema therefore also counts as present.
            ResultSet rs = dmd.getTables(null, null, null, new String[] {TABLE});
            while (rs.next()) {
                String tableName = rs.getString(TABLE_NAME);
                if (platform.isMySQL()) {
                    tableName = tableName.toUpperCase();
                }
                allTables.add(tableName);
            }

            log.debug("Our tables: {}", ourTables); //$NON-NLS-1$
            log.debug("All tables: {}", allTables); //$NON-NLS-1$

            // Starts true and is cleared by any missing table, so the result is true only when
            // every mapped table was found.
            boolean haveAlltables = true;
            for (String ourTable: ourTables) {
                if (!allTables.contains(ourTable)) {
                    bangTheUserOverTheHead(ModuleACL.resources.get("autogen.acl.utils.AclJpaUtil.str.1",new String[] { ourTable }));
                    // keep checking for more even though we are already failing, to get a full picture of broken-ness:
                    haveAlltables = false;
                }
            }
            
            // Platform-specific hints are added after the per-table messages, and only when at
            // least one table is missing.
            if (!haveAlltables && platform.isDB2()) {
                bangTheUserOverTheHead(ModuleACL.resources.get("autogen.acl.utils.AclJpaUtil.str.2", new String[0]));
            }
            
            if (!haveAlltables && platform.isOracle()) {
                bangTheUserOverTheHead(ModuleACL.resources.get("autogen.acl.utils.AclJpaUtil.str.3", new String[0]));
            }
            return haveAlltables;
        } catch (Exception e) {
            log.error("Exception raised checking table existence: {}", e.getMessage(), e);
            return false;
        } finally {
            // Runs on every exit, including the early return. It rolls back the transaction that
            // only read data, closes the manager, and closes the connection, logging a close
            // failure instead of throwing.
            if (localEm != null) {
                if (localEm.getTransaction().isActive()) {
                    localEm.getTransaction().rollback();
                }
                localEm.close();
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Opens its own pooled connection and runs three column checks in a fixed order. A
     * SQLException while getting the connection is logged, and the migrations are skipped rather
     * than rethrown.
     */
    private void verifySchema() {
        Connection c = null;
        try {
            // The connection must be closed when done.
            c = ConnectionPoolManager.getInstance().getAclDataSource().getConnection();
            // migrate older schemas
            checkAuditLogChanges(c);
            // The migration helpers read the platform from this instance's em field, so getEm must
            // have been called on this instance first, as startSecurityPersistenceFramework does.
            checkNumericLimitChanges(c);
            checkActivityLicenseTypeColumn(c);
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (SQLException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Detects the ACTED_ON column by running a query that names it. Any SQLException counts as a
     * missing column, whether the cause is the column, the table or something else, and it
     * triggers the migration.
     */
    public void checkAuditLogChanges(Connection c) {
        //check ACL_AUDIT_LOG for actedOn column existence
        String sql = null;
        ResultSet rs = null;
        boolean actedOnCol = false;
        try {
            // The count itself is never read; only whether the query runs matters.
            sql = "SELECT COUNT(*) FROM ACL_AUDIT_LOG WHERE ACTED_ON IS NULL";
            rs = c.createStatement().executeQuery(sql);

            //if no exception then column exists
            actedOnCol = true;
        } catch (SQLException sqle) {
            //do nothing
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException sqle2) {
                    //do nothing
                }
            }
        }

        if (!actedOnCol) {
            migrateSchemaForAuditLogTable(c);
        }
    }

    /**
     * Runs two ALTER statements in separate try blocks, so a failure of the first, for example
     * because ACTED_ON already exists, does not stop OTHER_DETAILS from being added. The column
     * types come from getStringDDL, such as VARCHAR2(200) on Oracle and VARCHAR(200) elsewhere.
     * Errors are logged, not thrown.
     */
    public void migrateSchemaForAuditLogTable(Connection c) {
        Statement st = null;
        String sql = null;
        try {
            Platform platform = ((JpaEntityManager)em).getActiveSession().getDatasourcePlatform();
            sql = "ALTER TABLE ACL_AUDIT_LOG ADD ACTED_ON " + getStringDDL(platform, 200);
            st = c.createStatement();
            st.execute(sql);
            // The statement is closed here and again in the finally block. JDBC defines closing an
            // already closed Statement as having no effect.
            st.close();
        } catch (SQLException sqle) {
            log.error("Error updating Audit Log table with new column for ActedOn", sqle);
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqle2) {
                    //do nothing
                }
            }
        }

        // The platform is read again because the first block's variable is scoped to that try
        // block. OTHER_DETAILS gets size 300.
        try {
            Platform platform = ((JpaEntityManager)em).getActiveSession().getDatasourcePlatform();
            sql = "ALTER TABLE ACL_AUDIT_LOG ADD OTHER_DETAILS " + getStringDDL(platform, 300);
            st = c.createStatement();
            st.execute(sql);
            st.close();
        } catch (SQLException sqle) {
            log.error("Error updating Audit Log table with new column for OtherDetails", sqle);
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqle2) {
                    //do nothing
                }
            }
        }
    }

    /**
     * Skipped entirely on MySQL. Otherwise NUMERIC_LIMIT is detected by a query that names it, and
     * any SQLException is taken to mean the migration is needed.
     */
    public void checkNumericLimitChanges(Connection c) {
        Platform platform = ((JpaEntityManager)em).getActiveSession().getDatasourcePlatform();
        if (platform.isMySQL()) {
            //MySQL schemas don't need this migration.
            return;
        }

        //check new NUMERIC_LIMIT column existence
        ResultSet rs = null;
        String sql = null;
        boolean needMigration = true;
        try {
            sql = "SELECT COUNT(*) FROM ACL_NUMERIC_LIMITS WHERE NUMERIC_LIMIT IS NULL";
            rs = c.createStatement().executeQuery(sql);

            //if no exception then column exists and no need for migration
            needMigration = false;
        } catch (SQLException sqle) {
            //do nothing and we assume migration needed
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException sqle2) {
                    //do nothing
                }
            }
        }

        if (needMigration) {
            migrateNumericLimitColumn(c);
        }
    }

    /**
     * Runs six statements in order: add NUMERIC_LIMIT to both tables, copy LIMIT into it, then
     * drop LIMIT from both. The copy must come before the drop or the stored limits would be lost.
     * The first failing statement stops the rest and is logged, and any DDL that already ran stays
     * in place.
     */
    private void migrateNumericLimitColumn(Connection c) {
        Statement st = null;
        try {
            // The column type depends on the platform: NUMBER on Oracle, INTEGER on DB2, NUMERIC
            // on Derby and INTEGER on any other platform.
            Platform platform = ((JpaEntityManager)em).getActiveSession().getDatasourcePlatform();
            // add NUMERIC_LIMIT column to ACL_NUMERIC_LIMITS table
            String sql = "ALTER TABLE ACL_NUMERIC_LIMITS ADD NUMERIC_LIMIT " + getNumberDDL(platform);
            st = c.createStatement();
            st.execute(sql);
            st.close();
            log.info("ACL Database schema changes. Adding NUMERIC_LIMIT to ACL_NUMERIC_LIMITS");

            // add NUMERIC_LIMIT column to ACL_ROLE_NUMERIC_LIMITS table
            sql = "ALTER TABLE ACL_ROLE_NUMERIC_LIMITS ADD NUMERIC_LIMIT " + getNumberDDL(platform);
            st = c.createStatement();
            st.execute(sql);
            st.close();
            log.info("ACL Database schema changes. Adding NUMERIC_LIMIT to ACL_ROLE_NUMERIC_LIMITS");

            //copy LIMIT to NUMERIC_LIMIT in ACL_NUMERIC_LIMITS
            sql = "UPDATE ACL_NUMERIC_LIMITS SET NUMERIC_LIMIT = LIMIT";
            st = c.createStatement();
            st.execute(sql);
            // Commits the copied values before the LIMIT columns are dropped further down.
            c.commit();
            st.close();
            log.info("ACL Database schema version changes. Copy from LIMIT column to NUMERIC_LIMIT column in ACL_NUMERIC_LIMITS ");

            //copy LIMIT to NUMERIC_LIMIT in ACL_ROLE_NUMERIC_LIMITS
            sql = "UPDATE ACL_ROLE_NUMERIC_LIMITS SET NUMERIC_LIMIT = LIMIT";
            st = c.createStatement();
            st.execute(sql);
            c.commit();
            st.close();
            log.info("ACL Database schema version changes. Copy from LIMIT column to NUMERIC_LIMIT column in ACL_ROLE_NUMERIC_LIMITS");

            // add dropping of LIMIT field from ACL_NUMERIC_LIMITS table
            sql = "ALTER TABLE ACL_NUMERIC_LIMITS DROP COLUMN LIMIT";
            st = c.createStatement();
            st.execute(sql);
            st.close();
            log.info("ACL Database schema version changes dropping LIMIT column in ACL_NUMERIC_LIMITS");

            // add dropping of LIMIT field from ACL_ROLE_NUMERIC_LIMITS table
            sql = "ALTER TABLE ACL_ROLE_NUMERIC_LIMITS DROP COLUMN LIMIT";
            st = c.createStatement();
            st.execute(sql);
            st.close();
            log.info("ACL Database schema version changes dropping LIMIT column in ACL_ROLE_NUMERIC_LIMITS");
        } catch (SQLException sqle) {
            log.error("Error updating ACL_NUMERIC_LIMITS & ACL_ROLE_NUMERIC_LIMITS with new column for NUMERIC_LIMIT", sqle);
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqle2) {
                    //do nothing
                }
            }
        }
    }

    /**
     * Detects LICENSE_TYPE in ACL_ACTIVITIES the same way, by a query that names it. Any
     * SQLException leads to adding the column.
     */
    public void checkActivityLicenseTypeColumn(Connection c) {
        //check ACL_ACTIVITIES for LICENSE_TYPE column
        String sql = null;
        ResultSet rs = null;
        boolean licenseTypeCol = false;
        try {
            sql = "SELECT COUNT(*) FROM ACL_ACTIVITIES WHERE LICENSE_TYPE IS NULL";
            rs = c.createStatement().executeQuery(sql);

            //if no exception then column exists
            licenseTypeCol = true;
        } catch (SQLException sqle) {
            //do nothing
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException sqle2) {
                    //do nothing
                }
            }
        }

        if (!licenseTypeCol) {
            migrateSchemaForActivityLicenseTypeColumn(c);
        }
    }

    /**
     * Adds LICENSE_TYPE as a string column of size 50, for example VARCHAR2(50) on Oracle. An
     * error is logged, not thrown.
     */
    public void migrateSchemaForActivityLicenseTypeColumn(Connection c) {
        Statement st = null;
        String sql = null;
        try {
            Platform platform = ((JpaEntityManager)em).getActiveSession().getDatasourcePlatform();
            sql = "ALTER TABLE ACL_ACTIVITIES ADD LICENSE_TYPE " + getStringDDL(platform, 50);
            st = c.createStatement();
            st.execute(sql);
            st.close();
        } catch (SQLException sqle) {
            log.error("Error updating Activity table with new column for LICENSE_TYPE", sqle);
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqle2) {
                    //do nothing
                }
            }
        }
    }

    /**
     * Returns a bare type name with no precision. Only Oracle, DB2 and Derby get special handling,
     * and every other platform falls through to INTEGER.
     */
    private final String getNumberDDL(Platform platform) {
        String type = null;
        if(platform.isOracle()){
            type = "NUMBER";
        }else if(platform.isDB2()){
            type = "INTEGER";
        }else if(platform.isDerby()){
            type = "NUMERIC";
        } else{
            type  = "INTEGER";
        }
        return type;
    }

    /**
     * Appends the size in parentheses; a size of 200 gives "VARCHAR2(200)" on Oracle and
     * "VARCHAR(200)" on any other platform.
     */
    private final String getStringDDL(Platform platform, int size) {
        String type = null;
        if (platform.isOracle()) {
            type = "VARCHAR2";
        } else {
            //everything else can work with default of varchar
            type  = "VARCHAR";
        }
        return type + "(" + size + ")";
    }

    /**
     * Seeding order matters. Numeric limits come first and are reloaded, because permissions look
     * up limits by name in that list. Permissions come before parent linking, and roles are
     * reloaded before users and role permissions so that newly added roles are found. When the
     * configuration check fails, it only logs and returns normally, so the caller still sets
     * dbInitialized.
     */
    private void initializePermissionsAndRoles() {
        if (!isDatabaseConfiguredProperly()) {
            log.error("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"); //$NON-NLS-1$
            log.error(ModuleACL.resources.get("autogen.acl.utils.AclJpaUtil.str.10", new String[0])); //$NON-NLS-1$
            log.error("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"); //$NON-NLS-1$
            return;
        }

        //Handle any 8.0.1 role/activity name changes
        rollback801NameChanges();

        //numeric limits
        List<DbNumericLimit> numericLimits = AclDbUtility.getAllNumericLimits();
        // An empty or null table gets every default in one transaction; otherwise only the limits
        // whose names are absent are added.
        if (numericLimits == null || numericLimits.isEmpty()) {
            addDefaultNumericLimits(); 
        } else {
            addMissingNumericLimits(numericLimits);
        }

        //refresh in case of adds
        numericLimits = AclDbUtility.getAllNumericLimits();

        //get activity list items
        List<DbActivityListItem> permissionListItems = AclDbUtility.getAllPermissionListItems();

        //activities
        List<DbActivity> permissions = AclDbUtility.getAllPermissions();
        // The same pattern applies to permissions: a full insert when the table is empty,
        // otherwise an insert of the missing ones plus a sync of license types.
        if (permissions == null || permissions.isEmpty()) {
            addDefaultPermissions(numericLimits, permissionListItems);
        } else {
            addMissingPermissions(permissions, numericLimits, permissionListItems);
        }

        //link activities to their parents
        updateParentPermissions();

        //roles
        List<DbRole> roles = AclDbUtility.loadAllDbRoles();
        // Roles follow the same empty-versus-missing split. New roles get decreasing ordinals in
        // both branches.
        if (roles == null || roles.isEmpty()) {
            addDefaultRoles();
        } else {
            addMissingRoles(roles);
        }

        //refresh in case of adds
        roles = AclDbUtility.loadAllDbRoles();

        // Users come after roles have been reloaded, because each predefined user is linked to a
        // role found in that list.
        addMissingUsers(roles);

        addPermissionsForRoles(roles);
    }

    /**
     * Renames stored rows back to the names the enums use, in one transaction. The role with the
     * fixed name checked below is renamed to ITKORole.LISA_ADMINISTRATOR's name and description.
     * Activities named in newPrmsnNames get the ITKOActivity names. The manager from getEm is
     * closed at the end.
     */
    private void rollback801NameChanges() {
        String[] oldPrmsnNames = new String[] {
                ITKOActivity.DEBUG_SERVER.getName(),
                ITKOActivity.LISA_SERVER_ADMINISTRATION.getName(),
                ITKOActivity.LISA_CONSOLE_ADMINISTRATION.getName(),
                ITKOActivity.START_WORKSTATION.getName(),
                ITKOActivity.ACCESS_LISA_CONSOLE.getName(),
                ITKOActivity.WORKSTATION_ACTIVITIES.getName()
            };

        // Entries are paired by index with oldPrmsnNames, so both arrays must keep the same length
        // and order. For example, a stored activity whose name matches newPrmsnNames[0], ignoring
        // case, is renamed to ITKOActivity.DEBUG_SERVER's name.
        String[] newPrmsnNames = new String[] {
                "Debug DevTest Server",
                "DevTest Server Administration",
                "DevTest Console Administration",
                "Start DevTest Workstation",
                "Access DevTest Console",
                "DevTest Workstation"
            };

        EntityManager entityManager = getEm();
        try {
            EntityTransaction entityTransaction = entityManager.getTransaction();
            try {
                entityTransaction.begin();

                List<DbRole> roles = AclDbUtility.getAllRoles();
                for (DbRole role : roles) {
                    // The match is exact and case-sensitive, and only the first matching role is
                    // renamed because of the break below.
                    if (!role.getName().equals("DevTest Administrator")) {
                        continue;
                    }

                    role.setName(ITKORole.LISA_ADMINISTRATOR.getName());
                    role.setDescription(ITKORole.LISA_ADMINISTRATOR.getDescription());
                    entityManager.merge(role);
                    entityManager.flush();
                    break;
                }

                List<DbActivity> permissions = AclDbUtility.getAllPermissions();
                for (DbActivity prmsn : permissions) {
                    for (int i = 0; i < newPrmsnNames.length; i++) {
                        // The match ignores case. Each activity is renamed at most once because of
                        // the break.
                        if (prmsn.getName().equalsIgnoreCase(newPrmsnNames[i])) {
                            prmsn.setName(oldPrmsnNames[i]);
                            entityManager.merge(prmsn);
                            break;
                        }
                    }
                }

                entityTransaction.commit();
            } finally {
                // Reached with an active transaction only when something threw before the commit,
                // so a partial rename is undone.
                if (entityTransaction.isActive()) {
                    entityTransaction.rollback();
                }
            }
        }    finally {
            entityManager.close();
        }
    }

    /**
     * For each predefined user id that is not stored yet, a role is chosen through the fixed
     * mapping below. Ids without a mapping, or whose role is missing from the list, are skipped. A
     * failure is logged per user, so the remaining users are still added.
     */
    private void addMissingUsers(List<DbRole> roles) {
        List<DbUser> dbUsers = AclDbUtility.loadAllDbUsers();
        for (String user  : AclDbUtility.PRE_DEFINED_USERS) {
            DbUser dbUser = findDbUser(user, dbUsers);
            if (dbUser == null) {
                DbRole role = null;
                try {
                    if(user.equals("admin")){
                        role = findDbRole(ITKORole.SUPER_USER.getName(), roles);
                    } else if(user.equals("guest")){
                        role = findDbRole(ITKORole.GUEST.getName(), roles);
                    } else if(user.equals("devtest")){
                        role = findDbRole(ITKORole.RUNTIME.getName(), roles);
                    } else if(user.equals("tpower")){
                        role = findDbRole(ITKORole.TEST_POWER.getName(), roles);
                    }else if(user.equals("svpower")){
                        role =  findDbRole(ITKORole.SV_POWER.getName(), roles);
                    }else if(user.equals("pfpower")){
                        role =  findDbRole(ITKORole.PF_POWER.getName(), roles);
                    }else if(user.equals("sysadmin")){
                        role =  findDbRole(ITKORole.SYSTEM_ADMINISTRATION.getName(), roles);
                    }
                    if (role != null) {
                        // The password is the hash of the user id itself; for example, "guest"
                        // gets Utils.hashPassword("guest").
                        addUser(user, Utils.hashPassword(user), role);
                    }
                } catch (Exception e) {
                    log.error("Add user " + user + " failed.", e);
                }
            }
        }
    }

    /**
     * Matches the unique id exactly and returns null when no user has that id.
     */
    private DbUser findDbUser(String user, List<DbUser> dbUsers) {
        for (DbUser dbUser : dbUsers) {
            if (dbUser.getUniqueId().equals(user)) {
                return dbUser;
            }
        }
        return null;
    }

    /**
     * Add all missing permissions for the standard roles.
     *
     * @param roles All database roles, including the guest role.
     */
    public void addPermissionsForRoles(List<DbRole> roles) {
        // Refresh in case we added
        List<DbActivity> allPermissions = AclDbUtility.getAllPermissions();
        // Nothing changes when there are no roles or no stored permissions.
        if (roles == null || roles.isEmpty() || allPermissions == null || allPermissions.isEmpty()) {
            return;
        }

        // All roles are handled in one transaction, and the manager is closed afterwards.
        EntityManager entityManager = getEm();
        try {
            EntityTransaction entityTransaction = entityManager.getTransaction();
            try {
                entityTransaction.begin();
                for (DbRole role : roles) {
                    // Hook into the persistence context.
                    role = em.find(DbRole.class, role.getId());

                    // A stored role is matched to an enum role by exact name. Roles that ITKORole
                    // does not define gain no permissions here.
                    for (ITKORole enumRole : ITKORole.values()) {
                        if (!role.getName().equals(enumRole.getName())) {
                            continue;
                        }
    
                        List<IActivity> enumPermissions = enumRole.getActivities();
                        if (enumPermissions == null) {
                            continue;
                        }
    
                        for (IActivity enumPermission : enumPermissions) {
                            // The recursion in addPermissionToRole also adds each permission's
                            // child activities.
                            addPermissionToRole(role, enumPermission, allPermissions, entityManager);
                        }
                    }
                }

                entityTransaction.commit();
            } finally {
                if (entityTransaction.isActive()) {
                    entityTransaction.rollback();
                }
            }
        } finally {
            entityManager.close();
        }
    }

    /**
     * Add permission and its children to role, and apply zero-value numeric limits for the guest role.
     *
     * @param role The role to which the permission should be added.
     * @param enumPermission The permission to add to the role.
     * @param allPermissions All permissions currently present in the database.
     * @param entityManager An entity manager instance.
     */
    private void addPermissionToRole(DbRole role, IActivity enumPermission, List<DbActivity> allPermissions, EntityManager entityManager) {
        // The permission is looked up ignoring case. One that is not stored is skipped, but its
        // children are still visited. Guest limits are zeroed only when the permission is newly
        // added, so running this again does not create duplicate DbRoleNumericLimit rows.
        DbActivity permission = findDbActivity(enumPermission.getName(), allPermissions);
        if (permission != null && !role.hasActivity(permission)) {
            role.addActivity(permission);
            entityManager.merge(role);
    
            // If guest, reduce all numeric limits to 0
            if (role.getName().equals(ITKORole.GUEST.getName())) {
                zeroNumericLimitPermission(role, permission, entityManager);
            }
        }

        // Add children
        List<IActivity> childPrmsns = enumPermission.getChildActivities();
        // A null child list ends the recursion for this branch.
        if (childPrmsns == null) {
            return;
        }

        for (IActivity childPrmsn : childPrmsns) {
            addPermissionToRole(role, childPrmsn, allPermissions, entityManager);
        }
    }

    /**
     * Apply zero-value numeric limits to all limits on a permission.
     *
     * @param role The role to which the permission should be added.
     * @param permission The permissions to which the zero numeric limits should be applied.
     * @param entityManager An entity manager instance.
     */
    private void zeroNumericLimitPermission(DbRole role, DbActivity permission, EntityManager entityManager) {
        // Persists one DbRoleNumericLimit with limit 0 for each limit on the permission; a
        // permission with two limits yields two rows for the role. It does nothing when the
        // permission has no limits.
        if (permission.getNumericLimits() == null || permission.getNumericLimits().isEmpty()) {
            return;
        }

        for (DbNumericLimit numericLimit : permission.getNumericLimits()) {
            DbRoleNumericLimit roleNumericLimit = new DbRoleNumericLimit();
            roleNumericLimit.setRoleId(role.getId());
            roleNumericLimit.setActivityId(permission.getId());
            roleNumericLimit.setNumericId(numericLimit.getId());
            roleNumericLimit.setLimit(0);
            entityManager.persist(roleNumericLimit);
        }
    }

    /**
     * Creates every top-level enum activity in one transaction. Each is flushed right after it is
     * persisted so that it is written before addChildPermissions links its children. The manager
     * from getEm is closed at the end.
     */
    private void addDefaultPermissions(List<DbNumericLimit> numericLimits, List<DbActivityListItem> permissionListItems) {
        EntityManager entityManager = getEm();
        try {
            EntityTransaction entityTransaction = entityManager.getTransaction();
            try {
                entityTransaction.begin();            

                for (ITKOActivity enumPermission : ITKOActivity.values()) {

                    // The enum values include child activities, which are skipped here so they are
                    // not inserted twice.
                    if (enumPermission.getParentActivity() != null) {
                        // Children are added together with their parents.
                        continue;
                    }

                    DbActivity permission = new DbActivity();
                    permission.setName(enumPermission.getName());
                    permission.setDescription(enumPermission.getDescription());

                    if (enumPermission.getNumericLimits() != null) {
                        for (IActivityNumericLimit enumNumericLimit : enumPermission.getNumericLimits()) {
                            // Attaches a managed copy of the stored limit, found by exact name, so
                            // the association refers to an entity in this persistence context.
                            DbNumericLimit numericLimit = findNumericLimitForName(enumNumericLimit.getName(), numericLimits, entityManager);
                            permission.addNumericLimit(numericLimit);
                        }
                    }    

                    if (enumPermission.getActivityItems() != null) {
                        for (ActivityListItem enumPermissionListItem : enumPermission.getActivityItems()) {
                            // A stored list item with the same name is reused by id; otherwise a
                            // new item with the enum's name and description is built here.
                            DbActivityListItem permissionListItem = findPermissionListItemForName(enumPermissionListItem.getName(), permissionListItems, entityManager);
                            if (permissionListItem == null) {
                                permissionListItem = new DbActivityListItem();
                                permissionListItem.setName(enumPermissionListItem.getName());
                                permissionListItem.setDescription(enumPermissionListItem.getDescription());
                            }
                            permission.addActivityItem(permissionListItem);
                        }
                    }

                    //use the string value of license enum name
                    permission.setLicenseType((enumPermission.getLicenseType() == null) ? null :
                                               enumPermission.getLicenseType().name());

                    entityManager.persist(permission);

                    // Write the permission before adding its children
                    entityManager.flush();

                    // The children are created recursively with the same manager inside the same
                    // transaction.
                    addChildPermissions(permission, enumPermission.getChildActivities(), numericLimits, permissionListItems, entityManager);
                }

                entityTransaction.commit();
            } finally {
                if (entityTransaction.isActive()) {
                    entityTransaction.rollback();
                }
            }
        } finally {
            entityManager.close();
        }
    }

    /**
     * Walks the enum tree depth first. Each child is persisted and flushed before it is added to
     * its parent's child list, and then its own children are handled. A null list ends the
     * recursion.
     */
    private void addChildPermissions(DbActivity permission, List<IActivity> childPermissions, List<DbNumericLimit> numericLimits, List<DbActivityListItem> permissionListItems, EntityManager entityManager) {
        if (childPermissions == null) {
            return;
        }

        for (IActivity enumChildPermission : childPermissions) {
            DbActivity childPermission = new DbActivity();
            childPermission.setName(enumChildPermission.getName());
            childPermission.setDescription(enumChildPermission.getDescription());

            if (enumChildPermission.getNumericLimits() != null) {
                for (IActivityNumericLimit enumNumericLimit : enumChildPermission.getNumericLimits()) {
                    DbNumericLimit numericLimit = findNumericLimitForName(enumNumericLimit.getName(), numericLimits, entityManager);
                    childPermission.addNumericLimit(numericLimit);
                }
            }

            if (enumChildPermission.getActivityItems() != null) {
                for (ActivityListItem enumPermissionListItem : enumChildPermission.getActivityItems()) {
                    DbActivityListItem permissionListItem = findPermissionListItemForName(enumPermissionListItem.getName(), permissionListItems, entityManager);
                    if (permissionListItem == null) {
                        permissionListItem = new DbActivityListItem();
                        permissionListItem.setName(enumPermissionListItem.getName());
                        permissionListItem.setDescription(enumPermissionListItem.getDescription());
                    }
                    childPermission.addActivityItem(permissionListItem);
                }
            }
            childPermission.setLicenseType((enumChildPermission.getLicenseType() == null) ? null :
                                               enumChildPermission.getLicenseType().name());
           
            entityManager.persist(childPermission);

            // Write the child before linking it to the parent
            entityManager.flush();

            // Links the child to the parent only after the child has been written.
            permission.addChildActivity(childPermission);

            // Handle the child's children
            addChildPermissions(childPermission, enumChildPermission.getChildActivities(), numericLimits, permissionListItems, entityManager);
        }
    }

    /**
     * Walks every enum activity, children included. Each new activity is committed in its own
     * transaction. A missing child created here has no parent yet, and updateParentPermissions
     * links it later. Activities that are already stored only have their license type synced.
     */
    private void addMissingPermissions(List<DbActivity> allPermissions, List<DbNumericLimit> numericLimits, List<DbActivityListItem> permissionListItems) {
        DbActivity permission = null;
        EntityManager entityManager = getEm();
        try {
            for (ITKOActivity enumPermission : ITKOActivity.values()) {
                boolean isUpdate = false;
                boolean isNew = false;

                // The name match ignores case.
                permission = findPermission(enumPermission, allPermissions);
                if (permission == null) {
                    permission = new DbActivity();
                    permission.setName(enumPermission.getName());
                    permission.setDescription(enumPermission.getDescription());

                    if (enumPermission.getNumericLimits() != null) {
                        for (IActivityNumericLimit enumNumericLimit : enumPermission.getNumericLimits()) {
                            DbNumericLimit numericLimit = findNumericLimitForName(enumNumericLimit.getName(), numericLimits, entityManager);
                            permission.addNumericLimit(numericLimit);
                        }
                    }    

                    if (enumPermission.getActivityItems() != null) {
                        for (ActivityListItem enumPermissionListItem : enumPermission.getActivityItems()) {
                            DbActivityListItem permissionListItem = findPermissionListItemForName(enumPermissionListItem.getName(), permissionListItems, entityManager);
                            if (permissionListItem == null) {
                                permissionListItem = new DbActivityListItem();
                                permissionListItem.setName(enumPermissionListItem.getName());
                                permissionListItem.setDescription(enumPermissionListItem.getDescription());
                            }
                            permission.addActivityItem(permissionListItem);
                        }
                    }

                    //use the string value of license enum name
                    permission.setLicenseType((enumPermission.getLicenseType() == null) ? null :
                                               enumPermission.getLicenseType().name());

                    EntityTransaction entityTransaction = entityManager.getTransaction();
                    try {
                        entityTransaction.begin();
                        entityManager.persist(permission);                    
                        entityTransaction.commit();
                    } finally {
                        if (entityTransaction.isActive()) {
                            entityTransaction.rollback();
                        }
                    }

                    // Runs after the parent is committed. The permission list is then reloaded, so
                    // children added here are found later in the loop and are not created a second
                    // time.
                    addMissingChildPermissions(permission, enumPermission.getChildActivities(), allPermissions, numericLimits, permissionListItems, entityManager);

                    // Refresh in case we added
                    allPermissions = AclDbUtility.getAllPermissions();
               
                    // Hook into the persistence context
                    entityManager.refresh(permission);

                    //No need to process for licensing changes
                    continue;
                } //we have an activity
               
                //check if license_type has changed value
                //both null and "" stand for no license type, so both need to be handled
                if ((enumPermission.getLicenseType() == null &&
                            "".equals(permission.getLicenseType()))
                     || (enumPermission.getLicenseType() != null &&
                            !enumPermission.getLicenseType().name().equals(permission.getLicenseType()))) {

                    // Updates the license type when the enum has none and the stored value is "",
                    // or when the enum's name differs from the stored value. If the enum has none
                    // and the stored value is null or any other non-empty string, nothing changes,
                    // because the first test requires exactly "".
                    permission.setLicenseType((enumPermission.getLicenseType() == null) ? null :
                                               enumPermission.getLicenseType().name());

                    EntityTransaction entityTransaction = entityManager.getTransaction();
                    try {
                        entityTransaction.begin();
                        entityManager.merge(permission);
                        entityTransaction.commit();
                    } finally {
                        if (entityTransaction.isActive()) {
                            entityTransaction.rollback();
                        }
                    }
                }    
            }
        } finally {
            entityManager.close();
        }
    }

    /**
     * Returns the first stored activity whose name matches ignoring case, or null when there is
     * none or the list is null.
     */
    private DbActivity findPermission(IActivity enumPermission, List<DbActivity> allPermissions) {
        if (allPermissions != null) {
            for (DbActivity permission : allPermissions) {
                if (enumPermission.getName().equalsIgnoreCase(permission.getName())) {
                    return permission;
                }
            }
        }
        return null;
    }

    /**
     * Each child that is not stored is built, added to its parent, and committed by persisting the
     * parent in its own transaction, and then its own children are handled. Children that are
     * already stored are left alone, and their subtrees are not visited here.
     */
    private void addMissingChildPermissions(DbActivity permission, List<IActivity> enumChildPermissions, List<DbActivity> allPermissions, List<DbNumericLimit> allNumericLimits, List<DbActivityListItem> permissionListItems, EntityManager entityManager) {
        if (enumChildPermissions == null) {
            return;
        }

        for (IActivity enumChildPermission : enumChildPermissions) {
            DbActivity childPermission = findPermission(enumChildPermission, allPermissions);

            if (childPermission == null) {
                // We have a missing permission
                childPermission = new DbActivity();
                childPermission.setName(enumChildPermission.getName());
                childPermission.setDescription(enumChildPermission.getDescription());

                if (enumChildPermission.getNumericLimits() != null) {
                    for (IActivityNumericLimit enumPermissionNumericLimit : enumChildPermission.getNumericLimits()) {
                        DbNumericLimit numericLimit = findNumericLimitForName(enumPermissionNumericLimit.getName(), allNumericLimits, entityManager);
                        childPermission.addNumericLimit(numericLimit);
                    }
                }

                if (enumChildPermission.getActivityItems() != null) {
                    for (ActivityListItem enumPermissionListItem : enumChildPermission.getActivityItems()) {
                        DbActivityListItem permissionListItem = findPermissionListItemForName(enumPermissionListItem.getName(), permissionListItems, entityManager);
                        if (permissionListItem == null) {
                            permissionListItem = new DbActivityListItem();
                            permissionListItem.setName(enumPermissionListItem.getName());
                            permissionListItem.setDescription(enumPermissionListItem.getDescription());
                        }
                        childPermission.addActivityItem(permissionListItem);
                    }
                }

                //use the string value of license enum name
                childPermission.setLicenseType((enumChildPermission.getLicenseType() == null) ? null :
                                               enumChildPermission.getLicenseType().name());

                permission.addChildActivity(childPermission);

                EntityTransaction entityTransaction = entityManager.getTransaction();
                try {
                    entityTransaction.begin();
                    // The parent is persisted so that the new child and its link are written with
                    // it in this transaction.
                    entityManager.persist(permission); 
                    entityTransaction.commit();
                } finally {
                    if (entityTransaction.isActive()) {
                        entityTransaction.rollback();
                    }
                }

                // Handle the children for this new child
                addMissingChildPermissions(childPermission, enumChildPermission.getChildActivities(), allPermissions, allNumericLimits, permissionListItems, entityManager);
            }
        }
    }

    /**
     * For each stored activity that has no parent and whose enum has one, finds the parent's
     * stored row by name, ignoring case, and commits the link in its own transaction. Found
     * parents are cached by enum value. For example, two children of the same parent need only one
     * lookup.
     */
    private void updateParentPermissions() {
        EntityManager entityManager = getEm();
        try {
            EntityTransaction entityTransaction = entityManager.getTransaction();
            try {
    
                List<DbActivity> permissions = AclDbUtility.getAllPermissions();

                HashMap<ITKOActivity, DbActivity> mapActID = new HashMap<ITKOActivity, DbActivity>();
                for (DbActivity prmsn : permissions) {
                    //Only process if activity has no parent ID
                    if (prmsn.getParentActivity() == null) {
                        // Stored activities whose names match no enum value are left unchanged.
                        ITKOActivity act = findITKOActivity(prmsn.getName());
                        if (act != null) {
                            // The parent is cast to ITKOActivity so it can serve as a key in the
                            // cache map.
                            ITKOActivity parent = (ITKOActivity) act.getParentActivity();
                            if (parent != null) {
                                DbActivity parentAct = null;
                                //check map first
                                if (mapActID.containsKey(parent)) {
                                      parentAct = mapActID.get(parent);
                                } else {
                                    //if not in map try finding it in the perms array from db
                                    DbActivity dbAct = findDbActivity(parent.getName(), permissions);
                                    if (dbAct != null) {
                                        //found match in array, setup Permission and put in the map
                                        parentAct = dbAct;
                                        mapActID.put(parent, parentAct);
                                    }
                                }

                                if (parentAct != null) {
                                    //update parentAct setting in DbActivity
                                    prmsn.setParentActivity(parentAct);

                                    //update the activity
                                    entityTransaction.begin();
                                    // The merge and flush run inside a transaction opened just
                                    // above for this one activity.
                                    entityManager.merge(prmsn);
                                    entityManager.flush();
                                    entityTransaction.commit();
                                }
                            }
                        }
                    }
                }
            } finally {
                if (entityTransaction.isActive()) {
                    entityTransaction.rollback();
                }
            }
        } finally {
            entityManager.close();
        }
    }

    /**
     * Returns the first enum activity whose name matches ignoring case, or null.
     */
    private ITKOActivity findITKOActivity(String actName) {
        for (ITKOActivity act : ITKOActivity.values()) {
            if (act.getName().equalsIgnoreCase(actName)) {
                return act;
            }
        }

        return null;
    }

    /**
     * Returns the first match ignoring case, or null; the list must not be null.
     */
    private DbActivity findDbActivity(String actName, List<DbActivity> dbActivities) {
        for (DbActivity act : dbActivities) {
            if (act.getName().equalsIgnoreCase(actName)) {
                return act;
            }
        }

        return null;
    }

    /**
     * Adds each enum role missing from the list, matched by exact name. Ordinals start at
     * AclDbUtility.getNextUniqueOrdinalValue() and decrease by one per new role, so a start of 10
     * with two missing roles gives 10 and 9. Each role is flushed and committed in its own
     * transaction.
     */
    private void addMissingRoles(List<DbRole> dbRoles) {
        EntityManager entityManager = getEm();
        try {
            EntityTransaction entityTransaction = entityManager.getTransaction();
            try {
                int ordinal = AclDbUtility.getNextUniqueOrdinalValue();
                for (ITKORole role : ITKORole.values()) {
                    if (findDbRole(role.getName(), dbRoles) == null) {
                        DbRole dbRole = new DbRole();
                        dbRole.setName(role.getName());
                        dbRole.setDescription(role.getDescription());
                        dbRole.setOrdinal(ordinal--);

                        entityTransaction.begin();
                        entityManager.persist(dbRole);
                        
                        // Write the role immediately
                        entityManager.flush();
                        entityTransaction.commit();
                    }
                }
            } finally {
                if (entityTransaction.isActive()) {
                    entityTransaction.rollback();
                }
            }
        } finally {
            entityManager.close();
        }
    }

    /**
     * The match is exact and case-sensitive, and the first hit is returned. Returns null when no
     * role matches.
     */
    private DbRole findDbRole(String roleName, List<DbRole> dbRoles) {
        for (DbRole role : dbRoles) {
            if (role.getName().equals(roleName)) {
                return role;
            }
        }
        return null;
    }

    /**
     * Persists a DbNumericLimit for every enum limit with its default value, all in one
     * transaction. It is used only when the table is empty.
     */
    private void addDefaultNumericLimits() {
        EntityManager entityManager = getEm();
        try {
            EntityTransaction entityTransaction = entityManager.getTransaction();
            try {
                entityTransaction.begin();

                for (ITKOActivityNumericLimit enumNumericLimit : ITKOActivityNumericLimit.values()) {
                    DbNumericLimit numericLimit = new DbNumericLimit();
                    numericLimit.setName(enumNumericLimit.getName());
                    numericLimit.setLimit(enumNumericLimit.getLimit());

                    entityManager.persist(numericLimit);
                }

                entityTransaction.commit();
            } finally {
                if (entityTransaction.isActive()) {
                    entityTransaction.rollback();
                }
            }
        } finally {
            entityManager.close();
        }
    }

    /**
     * Adds each enum limit whose name is absent, where getNumericLimitId returns -1. All additions
     * share one transaction.
     */
    private void addMissingNumericLimits(List<DbNumericLimit> numericLimits) {
        EntityManager entityManager = getEm();
        try {
            EntityTransaction entityTransaction = entityManager.getTransaction();
            try {
                entityTransaction.begin();
                for (ITKOActivityNumericLimit enumNumericLimit : ITKOActivityNumericLimit.values()) {
                    int numericLimitId = getNumericLimitId(enumNumericLimit, numericLimits);
                    if (numericLimitId == -1) {
                        DbNumericLimit numericLimit = new DbNumericLimit();
                        numericLimit.setName(enumNumericLimit.getName());
                        numericLimit.setLimit(enumNumericLimit.getLimit());
                        entityManager.persist(numericLimit);
                    }
                }

                entityTransaction.commit();
            } finally {
                if (entityTransaction.isActive()) {
                    entityTransaction.rollback();
                }
            }
        } finally {
            entityManager.close();
        }
    }

    /**
     * A null name never matches. On a match, the entity is reloaded through entityManager.find so
     * the caller gets an instance managed by that manager.
     */
    private DbNumericLimit findNumericLimitForName(String name, List<DbNumericLimit> numericLimits, EntityManager entityManager) {
        for (DbNumericLimit numericLimit : numericLimits) {
            if (name != null && name.equals(numericLimit.getName())) {
                return entityManager.find(DbNumericLimit.class, numericLimit.getId());
            }
        }

        return null;
    }

    /**
     * Returns -1 when the list is null or no name matches exactly, so stored ids must never be -1
     * for this test to hold.
     */
    private int getNumericLimitId(IActivityNumericLimit iLimit, List<DbNumericLimit> allLimits) {
        if (allLimits != null) {
            for (DbNumericLimit dbLimit : allLimits) {
                if ((iLimit.getName()).equals(dbLimit.getName())) {
                    return dbLimit.getId();
                }
            }
        }

        return (-1);
    }

    /**
     * Works like findNumericLimitForName: the name must match exactly, and the result is managed
     * by the given manager or is null.
     */
    private DbActivityListItem findPermissionListItemForName(String name, List<DbActivityListItem> permissionListItems, EntityManager entityManager) {
        for (DbActivityListItem permissionListItem : permissionListItems) {
            if (name != null && name.equals(permissionListItem.getName())) {
                return entityManager.find(DbActivityListItem.class, permissionListItem.getId());
            }
        }

        return null;
    }

    /**
     * Persists every enum role in one transaction. Ordinals start from a random int and decrease
     * by one per role, so a base of 500 with three roles gives 500, 499 and 498. Under Java int
     * arithmetic, decrementing Integer.MIN_VALUE wraps to Integer.MAX_VALUE.
     */
    public void addDefaultRoles() {
        EntityManager entityManager = getEm();
        try {
            EntityTransaction entityTransaction = entityManager.getTransaction();
            try {
                entityTransaction.begin();

                int ordinalBase = new Random().nextInt();
                for (ITKORole enumRole : ITKORole.values()) {
                    DbRole role = new DbRole();
                    role.setName(enumRole.getName());
                    role.setDescription(enumRole.getDescription());
                    role.setOrdinal(ordinalBase--);
    
                    entityManager.persist(role);
                }
    
                entityTransaction.commit();
            } finally {
                if (entityTransaction.isActive()) {
                    entityTransaction.rollback();
                }
            }
        } finally {
            entityManager.close();
        }
    }

    /**
     * Delegates to AclDbUtility, which stores the password as an already hashed value.
     */
    public DbUser addUser(String userName, String hashedPassword, DbRole... roles) {
        return AclDbUtility.addUserWithHashPassword(userName, hashedPassword, roles);
    }

    /**
     * Stores a temporary user with a known hash, reads back the hash that was stored, and deletes
     * the user. It returns false when no user comes back, when the stored hash differs, or when
     * any step throws.
     */
    private boolean isDatabaseConfiguredProperly() {
        // Check if the database handles password hashing properly
        try {
            String userName = "temp";
            String hashedPassword = Utils.hashPassword("admin");
            DbUser user = AclDbUtility.addUserWithHashPassword(userName, hashedPassword);
            String securePassword = null;
            if (user != null) {
                securePassword = user.getSecurePassword();
                AclDbUtility.deleteUser(user.getUniqueId());
            }

            if (!hashedPassword.equals(securePassword)) {
                return false; // Something is wrong. We need to go no further than this!
            }
        } catch (Exception e) {
            log.error("Checking database configuration failed.", e); //$NON-NLS-1$
            return false;
        }
        return true;
    }

    /**
     * Writes the message between banner lines in the error log. It shows a GUI error dialog when
     * Environment.getAppId() is 0 and prints to stderr otherwise.
     */
    private void bangTheUserOverTheHead(String message) {
        log.error("==== #################################### ====");
        log.error(message);
        log.error("==== #################################### ====");
        if (Environment.getAppId() == 0) {
            LisaGuiPanel.errorMsg(null, ModuleACL.resources.get("autogen.acl.utils.AclJpaUtil.str.8", new String[0]), message);
        } else {
            System.err.println(message);
        }
    }

    /**
     * Sets cache timeout for JPA entities in milliseconds.  Cannot be negative.
     *
     * @param cacheTimeoutMillis New timeout value.
     *
     * @exception IllegalArgumentException Thrown if the passed in value is less than zero.
     */
    public void setCacheTimeoutMillis(long cacheTimeoutMillis) {
        if (cacheTimeoutMillis < 0) {
            throw new IllegalArgumentException(ModuleACL.resources.get("autogen.acl.utils.AclJpaUtil.str.9", new String[0]));
        }

        // The value is static, so it is shared by every instance and every thread.
        AclJpaUtil.cacheTimeoutMillis = cacheTimeoutMillis;

        // Applies the new timeout right away to the descriptors of the shared session.
        updateCacheExpirationPolicy();
    }

    /**
     * Replaces the cache invalidation policy on every descriptor of the shared factory's session
     * with a time-to-live policy using the current timeout. This affects all instances. The
     * temporary manager is closed afterwards.
     */
    private void updateCacheExpirationPolicy() {
        EntityManager em = this.getFactory().createEntityManager();

        // get the descriptors map, which contains all mapped class descriptors
        EntityManagerImpl emi = (EntityManagerImpl)em.getDelegate();

        // Update all the entity descriptors to have a ToL cache expiration policy.
        Map<Class, ClassDescriptor> descriptors = emi.getSession().getDescriptors();
        for (ClassDescriptor cd: descriptors.values()) {
            cd.setCacheInvalidationPolicy(new TimeToLiveCacheInvalidationPolicy(AclJpaUtil.cacheTimeoutMillis));
        }
        em.close();

        log.debug("Eclipselink cache invalidation millis set to {}", cacheTimeoutMillis);
    }

    /**
     * Returns the cached manager and replaces it when it is null or closed. It is synchronized per
     * instance only, and callers that close it force a new one on the next call.
     */
    public synchronized EntityManager getEm() {
        if (em == null || !(em.isOpen())) {
            em = getFactory().createEntityManager();
        }
        return em;
    }

    /**
     * Returns a new manager on each call, which the caller owns and must close.
     */
    public synchronized EntityManager getIsolatedEm() {
        return getFactory().createEntityManager();
    }

    /**
     * Synchronized on the class, so only one factory is created. The first caller's unit and
     * properties decide how it is built, and later arguments are ignored while it exists.
     */
    private synchronized static EntityManagerFactory getFactory(String unit, Map<String, String> initProps) {
        if (factory == null) {
            factory = Persistence.createEntityManagerFactory(unit, initProps);
        }
        return factory;
    }

    /**
     * Passes this instance's unit and properties to the static method, which ignores them once the
     * factory exists.
     */
    public synchronized EntityManagerFactory getFactory() {
        return getFactory(unit, initProps);
    }

    /**
     * Uses JPQL bulk deletes in one transaction, removing the rows that depend on roles before the
     * roles themselves. Bulk deletes bypass the persistence context, so managed DbRole objects
     * elsewhere are not updated by them.
     */
    public void deleteRoles() {
        EntityManager entityManager = getIsolatedEm();
        try {
            EntityTransaction entityTransaction = entityManager.getTransaction();
            try {
                entityTransaction.begin();

                // Clean up details
                Query query = entityManager.createQuery("delete from DbRoleActivityItem");
                query.executeUpdate();
                query = entityManager.createQuery("delete from DbRoleCustomActivityInfo");
                query.executeUpdate();
                query = entityManager.createQuery("delete from DbRoleNumericLimit");
                query.executeUpdate();
                query = entityManager.createQuery("delete from DbRole");
                query.executeUpdate();

                // All four deletes are committed together; if any of them throws, the finally
                // block rolls back the whole set.
                entityTransaction.commit();
            } finally {
                if (entityTransaction.isActive()) {
                    entityTransaction.rollback();
                }
            }
        } finally {
            entityManager.close();
        }
    }
}
