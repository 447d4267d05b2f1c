/*
 * Manages the JPA persistence setup for the access-control tables and seeds them with the built-in
 * numeric limits, activities, roles and default users. Each thread gets its own instance through a
 * ThreadLocal, and each instance caches one EntityManager, but every instance shares a single
 * static EntityManagerFactory and cache timeout. Startup runs through
 * startSecurityPersistenceFramework. That method opens an EntityManager, and initializeACLData
 * then checks that every mapped table exists, adds two audit-log columns if a probe query fails,
 * and seeds data once per class loader. Seeding runs in a fixed order: numeric limits, activities,
 * roles, users, then role grants, because each later step looks up rows that earlier steps wrote.
 */
package com.obvelor.lisa.acl.utils;

import com.obvelor.lisa.acl.ACLManager;
import com.obvelor.lisa.acl.AclDbUtility;
import com.obvelor.lisa.acl.model.DbActivity;
import com.obvelor.lisa.acl.model.DbActivityListItem;
import com.obvelor.lisa.acl.model.DbNumericLimit;
import com.obvelor.lisa.acl.model.DbRole;
import com.obvelor.lisa.acl.model.DbRoleNumericLimit;
import com.obvelor.lisa.acl.model.DbUser;
import com.obvelor.lisa.acl.standards.ITKORole;
import com.obvelor.lisa.acl.standards.permissions.shared.ActivityListItem;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivityNumericLimit;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivityNumericLimit;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.utils.db.ConnectionPoolManager;
import com.obvelor.lisa.utils.db.DatabaseDialectProvider;
import com.obvelor.util.StrUtil;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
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

import org.apache.log4j.Logger;
import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.descriptors.invalidation.TimeToLiveCacheInvalidationPolicy;
import org.eclipse.persistence.internal.databaseaccess.Platform;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.jpa.JpaEntityManager;
import org.eclipse.persistence.sessions.server.ServerSession;

/**
 * This class manages access to the ACL JPA classes as well as initialization of default ACL data (if
 * necessary).  The static components of the class allow for the use of a construct similar to a singleton
 * in that the factory only needs to be created once.
 * 
 * The unit and the property prefixes are externalized via public static final variables.
 *
 */
public class AclJpaUtil
{
	/**
	 * Shared by every instance, and also used by bangTheUserOverTheHead for its banner lines.
	 */
	private static Logger LOGGER = Logger.getLogger(AclJpaUtil.class.getName());
    /**
     * Name of the persistence unit passed to Persistence.createEntityManagerFactory when the
     * shared factory is first built.
     */
    public static final String PERSIST_UNIT = "itko-acl";
    /**
     * Example: the property "acl.eclipselink.logging.level" is selected by this prefix, and
     * cutting STRIP_PREFIX's four characters hands it to JPA as "eclipselink.logging.level".
     */
    public static final String PROP_PREFIX = "acl.eclipselink";
    public static final String STRIP_PREFIX = "acl.";

    /**
     * 10000 ms, that is 10 seconds, passed as the fallback when lisa.eclipselink.cache.timeout.ms
     * is read in the constructor.
     */
    private static final long DEFAULT_CACHE_TIMEOUT_MILLIS = 10000;
    /**
     * Static, so a change made through any thread's instance applies to the shared factory's
     * descriptors for all threads.
     */
    private static long cacheTimeoutMillis = DEFAULT_CACHE_TIMEOUT_MILLIS;
    
    /**
     * One factory for the whole class loader, created lazily by getFactory(String, Map). Whichever
     * instance creates it first fixes the unit and properties; later instances reuse it and their
     * initProps are ignored.
     */
    private static EntityManagerFactory factory = null;
    /**
     * Per instance, and so per thread. Methods here close it in their finally blocks, so the next
     * getEm call builds a fresh one.
     */
    private EntityManager em = null;
    /**
     * JPA properties built in the constructor. They only take effect if this instance is the one
     * that creates the shared factory.
     */
    private Map<String, String> initProps = new HashMap<String, String>();
    private String unit;
    /**
     * Static flag set after initializePermissionsAndRoles succeeds. Later calls to
     * initializeACLData still check tables and schema but skip seeding.
     */
    private static boolean dbInitialized = false;
    /**
     * Returns the calling thread's instance. The first call on a thread runs initialValue, which
     * constructs the instance and may create the shared factory; a constructor failure surfaces
     * here as RuntimeException.
     */
    public static AclJpaUtil getJpaUtil()
    {
        return aclRef.get();
    }

    /*
     * Clean up any residual factory just to keep it from hanging around longer than needed
     */
    static {
    	// Runs once at class initialisation, after the static field initialisers above. It closes
    	// whatever factory the field holds, then nulls it; any Throwable is only logged, so class
    	// loading continues.
    	try {
    		if(factory != null){
    			factory.close();
    		}
    	} catch(Throwable t) {
    		LOGGER.warn("Error cleaning up JPA EntityManagerFactory: " + t.getMessage(), t);
    	}
    	factory = null;
    }
    
    /**
     * Does nothing unless ACLManager.isAclEnabled() returns true. Any Throwable from setup is
     * logged and swallowed so the caller's startup goes on, and the elapsed milliseconds are
     * logged at debug level.
     */
    public static void startSecurityPersistenceFramework() {
    	
		if (ACLManager.isAclEnabled())	{
			long startTime = System.currentTimeMillis();
			try {
				AclJpaUtil aclJpaUtil = getJpaUtil();
				// Create an EntityManager instance this will create all required
				// connections and basically initialize the framework
				aclJpaUtil.getEm();
				// Must follow getEm: verifySchema reads the database platform from this instance's
				// em field, which getEm has just opened.
				aclJpaUtil.initializeACLData();
			} catch (Throwable t) {
				// Catch any and every problem here and continue on
				LOGGER.error("Error creating EntityManager", t);
			}
			long endTime = System.currentTimeMillis();
			if (LOGGER.isDebugEnabled()) LOGGER.debug("ACL EclipseLink JPA Load Time (ms): " + (endTime - startTime));
		}
    	
    }
    /**
     * A single instance for each thread that will manage JPA connections for that thread.
     */
    private static ThreadLocal<AclJpaUtil> aclRef = new ThreadLocal<AclJpaUtil>() {
        // initialValue runs once per thread, on that thread's first aclRef.get(), and builds the
        // instance with the three public constants.
        @Override
        protected synchronized AclJpaUtil initialValue() {
            return new AclJpaUtil(PERSIST_UNIT, PROP_PREFIX, STRIP_PREFIX);
        }
    };

    /**
     * Creates a AclJpaUtil specific to the provided unit and configuration properties.
     * 
     * @param unit name of the persistence unit
     * @param propPrefix prefix to look for in property file
     * @param stripPrefix prefix to strip from the keys when passing properties to JPA factory
     */
    protected AclJpaUtil(String unit, String propPrefix, String stripPrefix) {
        // Copies the prefixed properties into initProps, supplies a target database if none was
        // configured, creates or reuses the shared factory, then applies the cache timeout. Any
        // Exception, including the IllegalArgumentException from a negative timeout, is logged and
        // rethrown as RuntimeException.
        try {
        	Map<String, String> props = Environment.propsStartingWith(propPrefix);
            String overrideKey = null;
            for (String key : props.keySet()) {
                // The value is re-read from Environment under the full, unstripped key rather than
                // taken from the returned map.
                String value = Environment.getProperty(key);
                overrideKey = key;
                // The cut is by length alone and does not check that the key starts with
                // stripPrefix. With the defaults every key starts with "acl.eclipselink", so
                // removing "acl." leaves an "eclipselink." key.
                if (stripPrefix != null && stripPrefix.length() > 0) {
                    overrideKey = key.substring(stripPrefix.length());
                }
                initProps.put(overrideKey, value);
                
                LOGGER.debug("jpautil init/unit="+ unit + " key: " + overrideKey + " value: " + value);
                
            }
            
            // If the target database property is not defined, derive it
            if (!initProps.containsKey("eclipselink.target-database")) {
            	// Only used when no acl.eclipselink.target-database property was supplied; an
            	// explicit setting always wins.
            	String derivedDialectClassname = DatabaseDialectProvider.getAclEclipselinkPlatform();
            	
            	initProps.put("eclipselink.target-database", derivedDialectClassname);
            }
            
            this.unit = unit;
            // Must run before the next line, because updateCacheExpirationPolicy opens an
            // EntityManager from this factory to reach the class descriptors.
            getFactory(unit, initProps);
            // The property value is parsed with DEFAULT_CACHE_TIMEOUT_MILLIS given as the
            // fallback, then applied to every descriptor of the shared factory.
            setCacheTimeoutMillis(StrUtil.safeLongValue(Environment.getProperty("lisa.eclipselink.cache.timeout.ms"), DEFAULT_CACHE_TIMEOUT_MILLIS));
        } catch (Exception e) {
        	LOGGER.error("Could not configure database persistence for unit: " + unit, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Requires getEm to have been called first on this thread, because verifySchema uses the em
     * field. A missing table aborts with RuntimeException before any schema change or seeding
     * happens; a seeding failure is also rethrown as RuntimeException and leaves dbInitialized
     * false.
     */
    void initializeACLData() {
        // ensure we are 'live'; if lisa db cannot make JDBC connection, this will blow up
        if (!allTablesExist()) {
        	String message = "The database has not been initialized correctly. There is at least one missing table.";
        	// allTablesExist also returns false when it caught an exception, so this same message
        	// and exception also cover connection or metadata failures.
        	bangTheUserOverTheHead(message);
            throw new RuntimeException(message);
        }
        verifySchema();

        if (!dbInitialized) {
            try
            {
                initializePermissionsAndRoles();
                dbInitialized = true;
            }
            catch (Exception e) {
            	LOGGER.error("Could not initialize ACL database with standard Activities and Roles ", e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Compares the table names of every JPA-mapped class with the tables reported by the JDBC
     * metadata of a pooled ACL connection. It returns true when all mapped tables exist, and false
     * when any is missing or an exception occurs. Each missing table is reported through
     * bangTheUserOverTheHead.
     */
    private synchronized boolean allTablesExist()
    {
        EntityManager localEm = null;
        Connection conn = null;
        try {
        	
            // This connection is taken from the pool and closed in the finally block.
            conn = ConnectionPoolManager.getInstance().getAclDataSource().getConnection();
            // A separate EntityManager is used so the cached em is left alone. Its transaction is
            // always rolled back in the finally block, since nothing is written here.
            localEm = getFactory(unit, initProps).createEntityManager();
            localEm.getTransaction().begin();

            // A null or closed pooled connection counts as success, so the table check is skipped
            // rather than failed.
            if ( (conn == null) || (conn.isClosed()) ) {
            	LOGGER.debug("Can't get a connection from eclipselink so we are not validating tables");
            	return true;
            }
            
            Platform platform = ((JpaEntityManager) localEm).getActiveSession().getDatasourcePlatform();

            // get all tables that JPA knows about
            Set<String> ourTables = new HashSet<String>();
            // The descriptors cover every mapped class in the shared server session. Names are
            // gathered into a Set, so a table mapped by several classes is checked once.
            EntityManagerImpl emi = (EntityManagerImpl)localEm.getDelegate();
            ServerSession session = emi.getServerSession();
            Map<Class, ClassDescriptor> descriptors = session.getDescriptors();
            for (ClassDescriptor cd : descriptors.values()) {
                ourTables.addAll(cd.getTableNames());
            }
            
            // On MySQL both sides are upper-cased, so "acl_role" from the metadata matches
            // "ACL_ROLE" from a descriptor. On other platforms names are compared exactly as
            // returned.
            if (platform.isMySQL()) {
	            Set<String> tmpTable = new HashSet<String>(ourTables);
	            
	            ourTables.clear();
	            for (String s : tmpTable) {
	            	ourTables.add(s.toUpperCase());
	            }
	        }
            
            // get all tables that are defined in the db
            DatabaseMetaData dmd = conn.getMetaData();

            Set<String> allTables = new HashSet<String>();
            // Null catalog, schema and name pattern apply no filter, so a table in any schema
            // visible to the connection counts as present.
            ResultSet rs = dmd.getTables(null, null, null, new String[] {
                    "TABLE" });
            while (rs.next()) {
            	String tableName = rs.getString("TABLE_NAME");
            	
            	if (platform.isMySQL()) {
            		tableName = tableName.toUpperCase();
            	}
                allTables.add(tableName);
            }
            rs.close();
            
            // if all JPA tables exist, we have a good start...
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Our tables: " + ourTables);
                LOGGER.debug("All tables: " + allTables);
            }

            boolean haveAlltables = true;
            // The loop does not stop at the first gap, so every missing table gets its own message
            // before the result is returned.
            for (String ourTable : ourTables) {
                if (!allTables.contains(ourTable)) {
                	bangTheUserOverTheHead("Database does not contain a table " + ourTable);
                    haveAlltables = false;
                }
            }
            
            if(!haveAlltables) {
            	// These platform hints are shown only after at least one table was found missing,
            	// and in addition to the per-table messages.
            	if (platform.isDB2()) {
                	bangTheUserOverTheHead("When using DB2, you must ensure the tablespace has a page size of at least 8k (8192 bytes). Contact your DBA for more details.");
                } 
                if (platform.isOracle()) {
                	bangTheUserOverTheHead("When using Oracle, you must ensure the user has CONNECT and RESOURCE roles in order to create tables."
                			+ " Contact your DBA for more details.");
                } 
            }
            
            return haveAlltables;
        } catch (Exception e) {
            LOGGER.error("Exception raised checking table existence: " + e.getMessage(), e);
            // Any exception is logged and turned into false, and the finally block still rolls
            // back and closes both resources.
            return false;
        } finally {
            if (localEm != null) {
                if (localEm.getTransaction().isActive()) {
                    localEm.getTransaction().rollback();
                }
                localEm.close();
            }
            if (conn != null) {
                try { conn.close(); } catch (SQLException sqle) {}
            }
        }
    }
    

    /**
     * Probes ACL_AUDIT_LOG for the ACTED_ON column. If the probe fails, it adds ACTED_ON and
     * OTHER_DETAILS with ALTER TABLE, and then returns the pooled connection. Errors from the
     * ALTER statements are logged, not thrown.
     */
    private void verifySchema() {
    	
    	Connection c = null;
        try {
            c = ConnectionPoolManager.getInstance().getAclDataSource().getConnection();
        } catch (SQLException e) {
        	LOGGER.error(e.getMessage(), e);
        }
        
        String sql = null;
        Statement st = null;
        ResultSet rs = null;
        
        boolean actedOnCol = false;
        try {
        	// Any SQLException from this query is taken to mean that the column is absent; the
        	// count itself is never read.
        	sql = "SELECT COUNT(*) FROM ACL_AUDIT_LOG WHERE ACTED_ON IS NULL";
        	
        	// The statement is kept in st so the finally block below closes it.
        	st = c.createStatement();
        	rs = st.executeQuery(sql);
        	// Reached only when the query ran, so both ALTER statements are skipped on a schema
        	// that already has the column.
        	actedOnCol = true;
        } catch(SQLException sqle) {
        	// column is missing; it is added below
        } finally {
        	if(rs != null) {
        		try { rs.close(); } catch(SQLException sqle2){}
        	}
        	
        	if(st != null) {
        		try { st.close(); } catch(SQLException sqle2){}
        	}
        }
        
        // Each ALTER runs in its own try block, so a failure on ACTED_ON, such as the column
        // already existing, does not stop the OTHER_DETAILS attempt.
        if(!actedOnCol) {
        	try {
            	// The platform comes from the em field opened by getEm before initializeACLData,
            	// not from the JDBC connection.
            	Platform platform = ((JpaEntityManager) em).getActiveSession().getDatasourcePlatform();
            	
    			sql = "ALTER TABLE ACL_AUDIT_LOG ADD ACTED_ON " + getStringDDL(platform, 200);
            	st = c.createStatement();
            	st.execute(sql);
            	st.close();
            } catch(SQLException sqle) {
            	LOGGER.error("Error updating Audit Log table with new column for ActedOn", sqle);
            } finally {
            	if(st != null) {
            		try { st.close(); } catch(SQLException sqle2){}
            	}
            }
            
            
            try {
            	Platform platform = ((JpaEntityManager) em).getActiveSession().getDatasourcePlatform();
            	
    			sql = "ALTER TABLE ACL_AUDIT_LOG ADD OTHER_DETAILS " + getStringDDL(platform, 300);
            	st = c.createStatement();
            	st.execute(sql);
            	st.close();
            } catch(SQLException sqle) {
            	LOGGER.error("Error updating Audit Log table with new column for OtherDetails", sqle);
            } finally {
            	if(st != null) {
            		try { st.close(); } catch(SQLException sqle2){}
            	}
            }
        }
        // Closes the pooled connection whether or not the columns were added; a failure to close
        // is ignored.
        if(c != null) {
        	try { c.close(); } catch(SQLException sqle2){}
        }
    } 
    
    /**
     * Example: with an Oracle platform and size 200 the result is "VARCHAR2(200)"; on any other
     * platform it is "VARCHAR(200)".
     */
    private final String getStringDDL(Platform platform, int size) {
        String type = (platform.isOracle()) ? "VARCHAR2" : "VARCHAR";

        return type +"(" + size +")";
    }
    

    /**
     * This will initialize all permission/activities defined in ITKOActivity and also setup default roles.
     * Roles will only be established if they don't previously exist.  If no users exist yet, only the
     * admin and guest users will be created.
     */
    private void initializePermissionsAndRoles() {
        // we are going to be really lazy and check to make sure there are some entries in the numeric limit table before moving along...

        // if we haven't initialized numeric limits, lets do so
        List<DbNumericLimit> numericLimits = AclDbUtility.getAllNumericLimits();
        // Numeric limits come first because activities below link to them by name through
        // findNumericLimitForName. When the table is empty all defaults are inserted; otherwise
        // only missing names are added.
        if (numericLimits == null || numericLimits.isEmpty())
        {
            addDefaultNumericLimits();
        }
        else
        {
            // if we find there are permission numeric limits to be defined and they aren't in the database...
            addMissingNumericLimits(numericLimits);
        }

        // get arrays of limits and permission list items so we can construct permissions correctly below
        numericLimits = AclDbUtility.getAllNumericLimits();
        // Both lists are re-read after the inserts above, so newly written limits are present with
        // their generated ids when activities are built.
        List<DbActivityListItem> permissionListItems = AclDbUtility.getAllPermissionListItems();

        // if we haven't initialized permissions, lets do so
        List<DbActivity> permissions = AclDbUtility.getAllPermissions();
        // An empty activity table gets the whole tree in one transaction. Otherwise
        // addMissingPermissions inserts only the activities whose names are absent.
        if (permissions == null || permissions.isEmpty())
        {
            addDefaultPermissions(numericLimits, permissionListItems);
        }
        else
        {
            // if we find there are permissions to be defined and they aren't in the database...
            addMissingPermissions(permissions, numericLimits, permissionListItems);
        }

        // if we haven't initialized roles, lets do so
        List<DbRole> roles = AclDbUtility.getAllRoles();
        // Roles are inserted only when none exist. Existing role sets are never topped up here,
        // and the list is re-read so the users below get persisted roles with ids.
        if (roles == null || roles.isEmpty())
        {
            addDefaultRoles();

            // get updated list of roles with newly established ids so we can persist users correctly below
            roles = AclDbUtility.getAllRoles();
        }

        // if we don't have any users established, we will setup a default user/password for the super user and guest roles
        List<DbUser> users = AclDbUtility.getAllUsers();
        
        // Default users are added only when the user table is empty: admin goes with the
        // SUPER_USER role and guest with the GUEST role. A failure for one role is logged so the
        // other user can still be added.
        if (users == null || users.isEmpty())
        {
            for (DbRole role : roles) {
            	try {
            		if (role.getName().equals(ITKORole.SUPER_USER.getName())) {
            			addUser("admin", Utils.hashPassword("admin"), role);
            		}
            		else if (role.getName().equals(ITKORole.GUEST.getName())) {
            			addUser("guest", Utils.hashPassword("guest"), role);
            		}
            	} catch (Exception e) {
            		LOGGER.error("Add user failed.", e);
            	}
            }
            
        }
        
        // **************************************************
        // this is where we actually make sure that the roles
        // are assigned all the permissions they should have
        // **************************************************
        addPermissionsForRoles(roles);
    }
    
    /**
     * Runs on every seeding pass. It grants each role named like an ITKORole constant the
     * activities that constant lists, using one transaction that commits once. It returns early
     * with no transaction when roles or stored activities are null or empty.
     */
    public void addPermissionsForRoles(List<DbRole> roles) {
    	List<DbActivity> allPermissions = AclDbUtility.getAllPermissions();
    	if (roles == null || roles.isEmpty() || allPermissions == null || allPermissions.isEmpty()) {
    		return;
    	}
    	
    	EntityManager entityManager = getEm();
        try {
            EntityTransaction entityTransaction = entityManager.getTransaction();
            try {
                entityTransaction.begin();
                
                for (DbRole role : roles) {
                	for (ITKORole enumRole : ITKORole.values()) {
                		// Roles whose name matches no ITKORole constant are left untouched.
                		if (role.getName().equals(enumRole.getName())) {
                			List<IActivity> enumPermissions = enumRole.getActivities();
                			if (enumPermissions != null) {
                				for (IActivity enumPermission : enumPermissions) {
                					// Activities the role can already perform are skipped, so
                					// repeated startups add nothing for them.
                					if (!role.canPerformActivity(enumPermission.getName())) {
                						for (DbActivity permission : allPermissions) {
                							// A stored activity is added when its name equals the
                							// enum activity or when the role already passes
                							// canPerformActivity for it. Each addition is merged
                							// at once.
                							if (enumPermission.getName().equals(permission.getName()) || role.canPerformActivity(permission.getName())) {
                								role.addActivity(permission);
                								entityManager.merge(role);
                							}
                							
                							// For the guest role, a zero-limit row is persisted
                							// for every numeric limit of the permission that
                							// matches the activity being granted.
                							if (role.getName().equals(ITKORole.GUEST.getName()) && enumPermission.getName().equals(permission.getName())) {
                								zeroNumericLimitPermission(role, permission, entityManager);
                							}
                						}
                					}
                				}
                			}
                		}
                	}
                }
                
                
                // Commits once, after all roles. An exception anywhere above skips this commit,
                // and the finally block rolls back every grant made in this call.
                entityTransaction.commit();
            }
            finally {
                if (entityTransaction.isActive()) {
                    entityTransaction.rollback();
                }
            }
        }
        finally {
            entityManager.close();
        }
    }
    
    /**
     * Persists one DbRoleNumericLimit with limit 0 for each numeric limit on the activity. For
     * example, an activity with two limits yields two rows. It is reached only while
     * canPerformActivity was false for the activity, and it uses the caller's transaction.
     */
    private void zeroNumericLimitPermission(DbRole role, DbActivity permission, EntityManager entityManager) {
        if (permission.getNumericLimits() != null && !permission.getNumericLimits().isEmpty()) {
        	for (DbNumericLimit numericLimit : permission.getNumericLimits()) {
        		DbRoleNumericLimit roleNumericLimit = new DbRoleNumericLimit();
        		roleNumericLimit.setRoleId(role.getId());
        		roleNumericLimit.setActivityId(permission.getId());
        		roleNumericLimit.setNumericId(numericLimit.getId());
        		roleNumericLimit.setLimit(0);
        		entityManager.persist(roleNumericLimit);
        	}
        }
        
    }

    /**
     * Initialize all defined permissions during startup, we do so in a manner that retains parent/child relationships.
     * 
     * @param numericLimits
     * @param permissionListItems
     */
    private void addDefaultPermissions(List<DbNumericLimit> numericLimits, List<DbActivityListItem> permissionListItems)
    {
        // create persistent permission entries from interfaces while retaining parent/child relationships
        EntityManager entityManager = getEm();
        // Writes every root ITKOActivity and, recursively, its children in a single transaction. A
        // failure anywhere rolls back the whole tree.
        try {
            EntityTransaction entityTransaction = entityManager.getTransaction();
            try {
                entityTransaction.begin();
                for (ITKOActivity enumPermission : ITKOActivity.values()) {
                	// Only root activities start here; children are written by addChildPermissions
                	// so each one is linked to its parent.
                	if (enumPermission.getParentActivity() == null) {
	                    DbActivity permission = new DbActivity();
	                    permission.setName(enumPermission.getName());
	                    permission.setDescription(enumPermission.getDescription());
	                    
	                    if (enumPermission.getNumericLimits() != null) {
		                    for (IActivityNumericLimit enumNumericLimit : enumPermission.getNumericLimits()) {
		                    	// Returns null when the name is not among the stored limits; the
		                    	// result is added as it is.
		                    	DbNumericLimit numericLimit = findNumericLimitForName(enumNumericLimit.getName(), numericLimits, entityManager);
		                    	permission.addNumericLimit(numericLimit);
		                    }
	                    }
	                    
	                    if (enumPermission.getActivityItems() != null) {
		                    for (ActivityListItem enumPermissionListItem : enumPermission.getActivityItems()) {
		                    	DbActivityListItem permissionListItem = findPermissionListItemForName(enumPermissionListItem.getName(), permissionListItems, entityManager);
		                    	// When no stored list item has this name, a new unsaved
		                    	// DbActivityListItem is built from the enum's name and
		                    	// description.
		                    	if (permissionListItem == null) {
		                    		permissionListItem = new DbActivityListItem();
		                    		permissionListItem.setName(enumPermissionListItem.getName());
		                    		permissionListItem.setDescription(enumPermissionListItem.getDescription());
		                    	}
		                    	permission.addActivityItem(permissionListItem);
		                    }
	                    }
	                    
	                    entityManager.persist(permission);
	                    // Flushing sends the insert now, inside the open transaction, before the
	                    // children are built and linked to this activity.
	                    entityManager.flush();
	                    
	                    addChildPermissions(permission, enumPermission.getChildActivities(), numericLimits, permissionListItems, entityManager);
                	}
                }

                entityTransaction.commit();
            }
            finally {
                if (entityTransaction.isActive()) {
                    entityTransaction.rollback();
                }
            }
        }
        finally {
            entityManager.close();
        }
    }
    
    /**
     * Depth-first walk over the enum child activities. Each child is built like a root, persisted
     * and flushed, linked to its parent, and then has its own children processed. It stops when a
     * child list is null and runs entirely in the caller's transaction.
     */
    private void addChildPermissions(DbActivity permission, List<IActivity> childPermissions, List<DbNumericLimit> numericLimits, List<DbActivityListItem> permissionListItems, EntityManager entityManager) {
        if (childPermissions != null) {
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
                
                entityManager.persist(childPermission);
                entityManager.flush();
                // The child is linked only after its own insert has been flushed.
                permission.addChildActivity(childPermission);
                addChildPermissions(childPermission, enumChildPermission.getChildActivities(), numericLimits, permissionListItems, entityManager);
            }
        }
    }

    /**
     * Check to see if there are any missing permissions and add them to the system if so.
     * @param allPermissions
     * @param numericLimits
     * @param permissionListItems
     */
    private void addMissingPermissions(List<DbActivity> allPermissions, List<DbNumericLimit> numericLimits, List<DbActivityListItem> permissionListItems)
    {
        // Unlike addDefaultPermissions, there is no enclosing transaction: each missing activity
        // is committed on its own. Inserts committed before a failure therefore remain.
        EntityManager entityManager = getEm();
        try {
        	for (ITKOActivity enumPermission : ITKOActivity.values()) {
        		if (enumPermission.getParentActivity() == null) {
        			// Root activities are walked here; a missing root is inserted, and missing
        			// children are attached to their parent by addMissingChildPermissions.
        			int permissionID = findPermissionID(enumPermission, allPermissions);
        			DbActivity permission;
        			// Example: if the enum root's name is not among the stored activities,
        			// findPermissionID returns -1 and the root is built and inserted here.
        			if (permissionID == -1) {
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
                        
                        EntityTransaction entityTransaction = entityManager.getTransaction();
                        try {
                            entityTransaction.begin();
                            entityManager.persist(permission);
                            entityTransaction.commit();
                        }
                        finally {
                            if (entityTransaction.isActive()) {
                                entityTransaction.rollback();
                            }
                        }
                        
                        // The activity list is re-read so later lookups see the inserted root, and
                        // refresh reloads the committed row into this EntityManager.
                        allPermissions = AclDbUtility.getAllPermissions();
                        entityManager.refresh(permission);
        			} else {
        				// An existing root is loaded as a managed entity so that missing children
        				// can be attached to it.
        				permission = entityManager.find(DbActivity.class, permissionID);
        			}
        			addMissingChildPermissions(permission, enumPermission.getChildActivities(), allPermissions, numericLimits, permissionListItems, entityManager);
        		}
        	}
        }
        finally {
            entityManager.close();
        }
    }
    
    /**
     * Linear scan by exact name that returns the id of the first match. It returns -1 when the
     * list is null or no name matches, for example an enum activity that was added after the
     * database was seeded.
     */
    private int findPermissionID(IActivity enumPermission, List<DbActivity> allPermissions) {
    	if (allPermissions != null) {
	    	for (DbActivity permission : allPermissions) {
	    		if (enumPermission.getName().equals(permission.getName())) {
	    			return permission.getId();
	    		}
	    	}
    	}
    	return -1;
    }
    
    /**
     * Recursively ensures every enum child exists under its parent. A missing child is built,
     * attached to the parent, and the parent is passed to persist in a transaction committed for
     * that child alone. Existing children are loaded by id.
     */
    private void addMissingChildPermissions(DbActivity permission, List<IActivity> enumChildPermissions, List<DbActivity> allPermissions, List<DbNumericLimit> allNumericLimits, List<DbActivityListItem> permissionListItems, EntityManager entityManager) {
    	if (enumChildPermissions != null) {
            for (IActivity enumChildPermission : enumChildPermissions) {
            	int permissionID = findPermissionID(enumChildPermission, allPermissions);
            	DbActivity childPermission;
            	if (permissionID == -1) {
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
	                
	                // The child is attached before the transaction starts, so the commit includes
	                // the new parent-child link.
	                permission.addChildActivity(childPermission);
	                EntityTransaction entityTransaction = entityManager.getTransaction();
                    try {
                        entityTransaction.begin();
                        entityManager.persist(permission);
                        entityTransaction.commit();
                    }
                    finally {
                        if (entityTransaction.isActive()) {
                            entityTransaction.rollback();
                        }
                    }
            	} else {
            		childPermission = entityManager.find(DbActivity.class, permissionID);
            	}
            	// The recursion also descends into children that already existed, so a missing
            	// grandchild under an existing child is still added.
            	addMissingChildPermissions(childPermission, enumChildPermission.getChildActivities(), allPermissions, allNumericLimits, permissionListItems, entityManager);
            }
        }
    }

    /**
     * Initialize all defined numeric limits during startup.
     */
    private void addDefaultNumericLimits()
    {
        // Inserts one DbNumericLimit per ITKOActivityNumericLimit constant, with that constant's
        // default limit, in one transaction.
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
            }
            finally {
                if (entityTransaction.isActive()) {
                    entityTransaction.rollback();
                }
            }
        }
        finally {
            entityManager.close();
        }
    }

    /**
     * Check to see if there are any missing numericLimits and add them to the system if so.
     * @param numericLimits
     */
    private void addMissingNumericLimits(List<DbNumericLimit> numericLimits)
    {
        // Inserts, in one transaction, only the constants whose name is not already stored.
        // Existing rows keep their stored limit even if the enum default differs.
        EntityManager entityManager = getEm();

        try {
            EntityTransaction entityTransaction = entityManager.getTransaction();
            try {
                entityTransaction.begin();
                for (ITKOActivityNumericLimit enumNumericLimit : ITKOActivityNumericLimit.values()) {
                	// -1 means that no stored limit has this constant's name.
                	int numericLimitId = getNumericLimitId(enumNumericLimit, numericLimits);
                	if (numericLimitId == -1) {
	                    DbNumericLimit numericLimit = new DbNumericLimit();
	                    numericLimit.setName(enumNumericLimit.getName());
	                    numericLimit.setLimit(enumNumericLimit.getLimit());
	                    entityManager.persist(numericLimit);
                	}
                }
                entityTransaction.commit();
            }
            finally {
                if (entityTransaction.isActive()) {
                    entityTransaction.rollback();
                }
            }
        }
        finally {
            entityManager.close();
        }
    }
    
    /**
     * Returns the stored limit with this name as a managed instance from the given EntityManager,
     * so it can be linked to entities persisted there. It returns null for a null name or a name
     * that is not stored.
     */
    private DbNumericLimit findNumericLimitForName(String name, List<DbNumericLimit> numericLimits, EntityManager entityManager) {
    	for (DbNumericLimit numericLimit : numericLimits){
    		if (name != null && name.equals(numericLimit.getName())) {
    			// found it, let's get a managed version of the numeric limit
	            return (DbNumericLimit) entityManager.find(DbNumericLimit.class, numericLimit.getId());
    		}
    	}
    		
    	return null;
    }
    
    /**
     * Exact name match that returns the first matching id. It returns -1 when the list is null or
     * nothing matches.
     */
    private int getNumericLimitId(IActivityNumericLimit iLimit, List<DbNumericLimit> allLimits) {
    	if (allLimits != null) {
	    	for (DbNumericLimit dbLimit : allLimits) {
	    		if (iLimit.getName().equals(dbLimit.getName())) {
	    			return dbLimit.getId();
	    		}
	    	}
    	}
    	return -1;
    }
    
    /**
     * Same lookup as findNumericLimitForName, for activity list items. It returns a managed
     * instance, or null when the name is null or not stored.
     */
    private DbActivityListItem findPermissionListItemForName(String name, List<DbActivityListItem> permissionListItems, EntityManager entityManager) {
    	for(DbActivityListItem permissionListItem : permissionListItems){
    		if (name != null && name.equals(permissionListItem.getName())) {
    			// found it, let's get a managed version of the permission list item
	            return (DbActivityListItem) entityManager.find(DbActivityListItem.class, permissionListItem.getId());
    		}
    	}
    		
    	return null;
    }
    

    /**
     * Initialize all defined roles during startup, doesn't check to see if there are any
     * missing roles.
     */
    public void addDefaultRoles()
    {
        // Inserts one DbRole per ITKORole constant in one transaction, without checking for roles
        // that already exist. initializePermissionsAndRoles calls it only when no roles are
        // stored.
        EntityManager entityManager = getEm();

        try {
            EntityTransaction entityTransaction = entityManager.getTransaction();
            try {
                entityTransaction.begin();
                
                // the ordinal determines which role takes precedence
                int ordinalBase = new Random().nextInt();
                
                // Ordinals count down from a random start. Example: nextInt returns 42 and there
                // are three constants, so they get 42, 41 and 40 in values() order. Earlier
                // constants therefore rank higher in findAdminRole's descending sort.
                for (ITKORole enumRole : ITKORole.values()) {
                    DbRole role = new DbRole();
                    role.setName(enumRole.getName());
                    role.setDescription(enumRole.getDescription());
                    role.setOrdinal(ordinalBase--);
                    entityManager.persist(role);
                }

                entityTransaction.commit();
            }
            finally {
                if (entityTransaction.isActive()) {
                    entityTransaction.rollback();
                }
            }
        }
        finally {
            entityManager.close();
        }
    }

    /**
     * Creates a user with the given id and already-hashed password, linked to each non-null role,
     * and commits in its own transaction. It then returns the user re-read through AclDbUtility.
     */
    public DbUser addUser(String userName, String hashedPassword, DbRole... roles)
    {
        EntityManager entityManager = getEm();
        try {
            EntityTransaction entityTransaction = entityManager.getTransaction();
            try {
                entityTransaction.begin();
                DbUser user = new DbUser();
                
                user.setUniqueId(userName);
                user.setSecurePassword(hashedPassword);
                // A null or empty roles array stores a user with no roles; null entries in the
                // array are skipped.
                if (roles != null && roles.length > 0) {
                	for (DbRole dbRole : roles) {
                		if (dbRole != null) {
                			user.addRole(dbRole);
                		}
                	}
                }
                
                // merge is used instead of persist, and its returned managed copy is discarded,
                // which is why the result is re-read below.
                entityManager.merge(user);

                entityTransaction.commit();
            }
            finally {
                if (entityTransaction.isActive()) {
                    entityTransaction.rollback();
                }
            }
        }
        finally {
            entityManager.close();
        }
        // Read after the EntityManager is closed and the transaction committed, so the returned
        // user reflects the stored row.
        return AclDbUtility.getUser(userName);
    }
    
    /**
     * Logs the message between banner lines, then shows it in a LisaGuiPanel dialog when
     * Environment.getAppId() returns 0, and writes it to standard error otherwise.
     */
    private void bangTheUserOverTheHead(String message) {
    	LOGGER.error("==== #################################### ====");
    	LOGGER.error(message);
    	LOGGER.error("==== #################################### ====");
    	
    	if (Environment.getAppId() == 0) {
			LisaGuiPanel.errorMsg(null, "Warning", message);
		} else {
			System.err.println(message);
		}
    }

    /**
     * Switches to a caching mode with a TTL in milliseconds specified by the 
     * lisa.eclipselink.cache.timeout.ms property.  All classes use the same policy.
     * When this timeout threshold is exceeded, entity cache will be refreshed, so this could
     * impact performance.  The default is 10 seconds.
     * 
     * @param cacheTimeoutMillis
     */
    public void setCacheTimeoutMillis(long cacheTimeoutMillis) {
        // Zero is accepted; only negative values are rejected.
        if (cacheTimeoutMillis < 0) {
            throw new IllegalArgumentException("expiration cannot be negative!");
        }

        // A static write, so the new timeout applies to every thread's instance through the shared
        // factory.
        AclJpaUtil.cacheTimeoutMillis  = cacheTimeoutMillis;
        updateCacheExpirationPolicy();
    }
    
    /**
     * Gives every class descriptor of the shared factory's session a new time-to-live invalidation
     * policy. Cached entities then become invalid once they are older than cacheTimeoutMillis, for
     * example 10000 ms with the default. A throwaway EntityManager is opened only to reach the
     * session.
     */
    private void updateCacheExpirationPolicy() {
        EntityManager em = getFactory().createEntityManager();
        EntityManagerImpl emi = (EntityManagerImpl)em.getDelegate();
        Map<Class, ClassDescriptor> descriptors = emi.getSession().getDescriptors();
        for (ClassDescriptor cd : descriptors.values()) {
            cd.setCacheInvalidationPolicy(new TimeToLiveCacheInvalidationPolicy(cacheTimeoutMillis));
        }
        em.close();
        LOGGER.debug("Eclipselink cache invalidation millis set to " + cacheTimeoutMillis);
    }

    /**
     * Lazily opens, or reopens after a close, this thread's cached EntityManager. Several callers
     * close it when done, so each of them effectively works with a fresh one.
     */
    public synchronized EntityManager getEm() {
        if ((em == null) || (!em.isOpen())) {
            em = getFactory().createEntityManager();
        }
        return em;
    }

    /**
     * Returns UnitOfWork EntityManager that must manage its own transaction
     * and close itself.
     * @return isolated EntityManager
     */
    public synchronized EntityManager getIsolatedEm() {
        // Not stored in the em field, so closing it has no effect on what getEm returns.
        return getFactory().createEntityManager();
    }

    /**
     * Creates the shared factory on first use, synchronized on the class so that concurrent first
     * calls from different threads build only one. Later calls return it and ignore their
     * arguments.
     */
    private static synchronized EntityManagerFactory getFactory(String unit, Map<String, String> initProps) {
        if (factory == null) {
            factory = Persistence.createEntityManagerFactory(unit, initProps);
        }
        return factory;
    }

    /**
     * Delegates with this instance's unit and properties. These only matter if the shared factory
     * does not exist yet.
     */
    public synchronized  EntityManagerFactory getFactory() {
        return getFactory(unit, initProps);
    }

    /**
     * Removes all roles in one transaction, along with all rows of the three role-linked tables,
     * which are cleared before DbRole. No filter is applied, so every row in those four tables is
     * deleted.
     */
    public void deleteRoles() {
        EntityManager entityManager = getEm();
        try {
            EntityTransaction entityTransaction = entityManager.getTransaction();
            try {
                entityTransaction.begin();
                // The role-linked tables are emptied before DbRole so that no row is left
                // referring to a deleted role.
                Query query = entityManager.createQuery("delete from DbRoleActivityItem");
                query.executeUpdate();
                query = entityManager.createQuery("delete from DbRoleCustomActivityInfo");
                query.executeUpdate();
                query = entityManager.createQuery("delete from DbRoleNumericLimit");
                query.executeUpdate();
                query = entityManager.createQuery("delete from DbRole");
                query.executeUpdate();

                entityTransaction.commit();
            }
            finally {
                if (entityTransaction.isActive()) {
                    entityTransaction.rollback();
                }
            }
        }
        finally {
            entityManager.close();
        }
    }

    /**
     * Finds the admin role, gets or creates the admin user, resets its password hash to that of
     * "admin", adds the role and merges the result. It throws RuntimeException when no role holds
     * either admin activity.
     */
    public void resetAdminUser() throws NoSuchAlgorithmException, UnsupportedEncodingException {
        DbRole adminRole = findAdminRole();
        if (adminRole == null) {
            throw new RuntimeException("Couldn't find admin role in database.  Please run ResetRoles.");
        }

        // An existing admin user is reused; otherwise addUser creates one already linked to the
        // role.
        DbUser adminUser = addAdminUser(adminRole);
        adminUser.setSecurePassword(Utils.hashPassword("admin"));
        adminUser.addRole(adminRole);

        EntityManager entityManager = getEm();
        try {
            EntityTransaction entityTransaction = entityManager.getTransaction();
            try {
                entityTransaction.begin();

                // The user loaded earlier has been changed outside this EntityManager, so merge
                // copies those changes into a managed instance before the commit.
                entityManager.merge(adminUser);

                entityTransaction.commit();
            }
            finally {
                if (entityTransaction.isActive()) {
                    entityTransaction.rollback();
                }
            }
        } finally {
            entityManager.close();
        }
    }

    /**
     * Looks up the user with id "admin" and creates it with the given role and the hash of "admin"
     * only if it is absent. Its password is not changed here.
     */
    private DbUser addAdminUser(DbRole dbRole) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // look for existing admin user
    	DbUser adminUser = AclDbUtility.getUser("admin");
    	if (adminUser == null) {
    		adminUser = addUser("admin", Utils.hashPassword("admin"), dbRole);
    	}
    	return adminUser;
	}
    
	/**
	 * Exact-name JPQL lookup that returns the first matching role, or null when there is none. It
	 * closes the cached EntityManager before returning.
	 */
	public DbRole findRole(String roleName) {
        EntityManager entityManager = getEm();

        try {
            Query query = entityManager.createQuery("select r from DbRole as r where r.name = :roleName");
            query.setParameter("roleName", roleName);
            List<DbRole> roles = query.getResultList();
            
            if (roles.isEmpty()) {
                return null;
            }

            return roles.get(0);
        }
        finally {
            entityManager.close();
        }
    }

    /**
     * Picks, among roles holding either the console-access activity or the
     * user-role-administration activity, the one with the highest ordinal. It returns null when no
     * role holds either activity.
     */
    private DbRole findAdminRole() {
        // try to find admin role by looking for a role that can access lisa server console and has user role admin
        DbActivity accessServerConsolePermission = AclDbUtility.getPermission(ITKOActivity.ACCESS_LISA_CONSOLE.getName());
        DbActivity userRoleAdminPermission = AclDbUtility.getPermission(ITKOActivity.USER_ROLE_ADMINISTRATION.getName());

        EntityManager entityManager = getEm();

        try {
            Query query = entityManager.createQuery(
                            "select r from DbRole as r join r.activities a "
                            + "where a.id in (:accessServerConsolePermissionID, :userRoleAdminPermissionID) "
                            + "order by r.ordinal desc");
            // When an activity is not stored, -1 is bound in place of its id, so the query can
            // still match roles holding the other activity.
            query.setParameter("accessServerConsolePermissionID", accessServerConsolePermission != null ? accessServerConsolePermission.getId() : -1);
            query.setParameter("userRoleAdminPermissionID", userRoleAdminPermission != null ? userRoleAdminPermission.getId() : -1);
            List<DbRole> roles = query.getResultList();
            

            if (roles.isEmpty()) {
                return null;
            }

            // just in case we have the admin role in here more than once, we'll take the 'highest' ordinal
            return roles.get(0);
        }
        finally {
            entityManager.close();
        }
    }
}
