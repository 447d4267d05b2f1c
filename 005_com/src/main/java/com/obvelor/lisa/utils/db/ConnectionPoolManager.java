package com.obvelor.lisa.utils.db;

import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.AESCrypto;
import com.mchange.v2.c3p0.DataSources;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Singleton that manages the actual database pools.
 * 
 * Reads the pool properties (lisadb.pool.xxxxx.yyyyy) from the Environment and
 * lazily creates c3p0 connection pools, keeping them in memory by pool name.
 * 
 * Typical usage: invoke ConnectionPoolManager.getInstance().getWhateverDataSource() as required.
 */
public class ConnectionPoolManager {
	
	// pool name read from lisadb.broker.poolName
	private static String BROKER_POOL_NAME;
	
	// pool name read from lisadb.reporting.poolName
	private static String REPORTING_POOL_NAME;
	
	// pool name read from lisadb.acl.poolName
	private static String ACL_POOL_NAME;
	
	// pool name read from lisadb.reporting.poolName
	private static String VSE_POOL_NAME;
	
	// pool name read from lisadb.scheduler.poolName
	private static String SCHED_POOL_NAME;
	
	// pool name read from lisadb.dradis.poolName
	private static String DRADIS_POOL_NAME;
	
	// pool name read from lisadb.dradiscache.poolName
	private static String DRADISCACHE_POOL_NAME;
	
	// pool name read from lisadb.cic.poolName
	private static String CIC_POOL_NAME;	
	
	/**
	 * True when the CIC pool name differs from the broker, reporting, ACL, VSE and scheduler
	 * names; dradis names are not part of that comparison.
	 */
	private static boolean IS_CIC_POOL_NAME_UNIQUE = false;
	
	// how we log messages to the console, log file, whatever.
	private static Log logger = LogFactory.getLog("com.obvelor.lisa.utils.db.ConnectionPoolManager");   
		
	// instance to the singleton
	private static ConnectionPoolManager INSTANCE;
		
	// holds the different properties for different connections based on pool name
	private Map<String, Properties> poolProps;
	
	// hold the data sources by pool name
	private Map<String, DataSource> poolsByName;
		
	
	
	/**
	 * Private constructor to prevent instantiating.
	 * It really doesn't do much other than initialize members, and certainly doesn't
	 * allocate any connections.
	 */
	private ConnectionPoolManager() {
		
		poolProps = new HashMap<String, Properties>();
		poolsByName = new ConcurrentHashMap<String, DataSource>();
		
		// These statics are reassigned by every new instance, so after refreshInstance all getters
		// see the names from the current Environment.
		BROKER_POOL_NAME = Environment.getProperty("lisadb.broker.poolName");
		REPORTING_POOL_NAME = Environment.getProperty("lisadb.reporting.poolName");
		ACL_POOL_NAME = Environment.getProperty("lisadb.acl.poolName");
		VSE_POOL_NAME = Environment.getProperty("lisadb.reporting.poolName");
		SCHED_POOL_NAME = Environment.getProperty("lisadb.scheduler.poolName");
		DRADIS_POOL_NAME = Environment.getProperty("lisadb.dradis.poolName");
		DRADISCACHE_POOL_NAME = Environment.getProperty("lisadb.dradiscache.poolName");
		CIC_POOL_NAME = Environment.getProperty("lisadb.cic.poolName");
		// Must run after the other pool names are read, since it compares CIC against them.
		IS_CIC_POOL_NAME_UNIQUE = isCicNameUnique();
		
		// find all the properties for pooling
		// tricky - keys spec is lisadb.pool.xxxxx.yyyyy
		// where xxxxx is a pool name, and yyyyy is a property	
		Map<String, String> envPoolProps = Environment.propsStartingWith("lisadb.pool");		
		for (Map.Entry<String, String> e : envPoolProps.entrySet()) {
			// Example: "lisadb.pool.reporting.url" gives key "reporting.url", pool "reporting",
			// property "url". A key with no dot after the prefix makes indexOf return -1 and
			// substring throw.
			String key = e.getKey().substring("lisadb.pool.".length());
			String poolName = key.substring(0, key.indexOf("."));
			String actualPoolProp = key.substring(poolName.length() + 1);
			String value = e.getValue().trim();
			// Only the URL is rewritten; it is resolved once here, so later registry changes need
			// a new instance.
			if (actualPoolProp.equals("url")) {
				try {
					value = resolveDbUrl(value);
				} catch (RemoteException re) {
					logger.error("Something is wrong with our connection", re);
					// A registry lookup failure aborts construction, so getInstance throws and
					// INSTANCE stays null.
					throw new RuntimeException(re);
				}
			}
			if (! poolProps.containsKey(poolName)) {
				poolProps.put(poolName, new Properties());
			}
			poolProps.get(poolName).put(actualPoolProp, value);
		}
		
		// creation of connections is lazy, see ensurePool
		
		logger.debug("Preflight pools " + poolProps.keySet());
		
	}
	
	/**
	 *  A Derby URL pointing at localhost is rewritten to point at the host of
	 *  the test registry when that registry is remote.
	 *  
	 *  @param url the configured JDBC URL
	 *  @return the URL to use
	 *  @throws RemoteException 
	 */
	private static String resolveDbUrl(String url) 
		throws java.rmi.RemoteException {
		
		// Only Derby network URLs on localhost are rewritten; everything else passes through
		// unchanged.
		if (!url.startsWith("jdbc:derby://localhost")) {
			return url;
		}
		
		TestRegistry tr = Environment.getTestRegistry();
		if (tr == null) {
			return url;
		}
		// A local or absent registry keeps localhost as configured.
		if (tr.isLocal()) {
			return url;
		}

		String regHost = tr.getServiceName().getHost();
		
		// get the port/databse name spec and make our URL!
		return "jdbc:derby://" + regHost + "" + url.substring("jdbc:derby://localhost".length()) + "";
		
	}

	
	/**
	 * Synchronized so two threads asking for the same pool cannot both create a c3p0 pool; the
	 * ConcurrentHashMap lets readers skip the lock.
	 */
	private synchronized void ensurePool(String poolName) {
		
		if (poolsByName.containsKey(poolName)) {
			return;	// already exists.
		}
		
		// An unknown pool name gives null props and a NullPointerException below.
		Properties props = poolProps.get(poolName);
		DataSource ds_pooled;
		try {
			String user = props.getProperty("user");
			String pass = props.getProperty("password");
			
			// fall back to the encrypted password if no plaintext one is set
			if (pass == null && props.containsKey("password_enc")) {
				try {
					pass = AESCrypto.decrypt(props.getProperty("password_enc"));
				} catch (Exception e) {
					logger.error("Could not decrypt password for pool " + poolName, e);
				}
			}
			
			String url = props.getProperty("url");
			if (user == null || pass == null || url == null) {
				throw new IllegalStateException(ModuleCore.resources.get("autogen.utils.db.ConnectionPoolManager.str.4", new Object[] { poolName, props.keySet() }));
			}
			
			DataSource ds_unpooled = DataSources.unpooledDataSource(url, user, pass);
			
			// so by now, we have everything we need out of the properties, but if there are any other c3p0 properties
			// in there, that is fine, just leave them there
			Properties customProps = new Properties();
			// Remaining entries such as driverClass or password_enc are passed on to c3p0 as pool
			// settings.
			customProps.putAll(props);
			customProps.remove("user");
			customProps.remove("password");
			customProps.remove("url");
			
			// Naming the c3p0 pool after our key keeps it identifiable in c3p0's own registry.
			customProps.put("name", poolName);	// c3p0 pool name
			
			// load the driver if we need to.
			String driverClass = props.getProperty("driverClass");
			if (driverClass != null) {
				Class.forName(driverClass);
			}
			
			ds_pooled = DataSources.pooledDataSource(ds_unpooled, customProps);
			logger.info("Created pool named " + poolName);
			// Stored only after full success, so a failed creation is retried on the next call.
			poolsByName.put(poolName, ds_pooled);
		} catch (java.sql.SQLException sqle) {
			logger.error("Could not create pooled data source " + poolName, sqle);
			throw new RuntimeException(sqle);
		} catch (java.lang.ClassNotFoundException cnfe) {
			logger.error("Could not create pooled data source " + poolName, cnfe);
			throw new RuntimeException(cnfe);
		}
		
	}
	
	/**
	 * Get a LisaWrappedDataSource based on the poolName, creating the pool if needed.
	 * @param poolName
	 * @return the wrapped data source
	 */
	public DataSource getDataSource(String poolName) {	
		ensurePool(poolName);
		DataSource ds = poolsByName.get(poolName);
		if (logger.isDebugEnabled()) {
			logger.debug("getDataSource for pool name " + poolName + " returning " + ds);
		}
		// A new wrapper is made on every call around the shared pooled source.
		return new LisaWrappedDataSource(ds);		
	}
	
	/**
	 * Return the one instance of this class.
	 * @return
	 */
	public static synchronized ConnectionPoolManager getInstance() {
		
		if (INSTANCE == null) {
			INSTANCE = new ConnectionPoolManager();
		}
		return INSTANCE;
	}
	
	
	/**
	 * Throws away the current ConnectionPoolManager so that the next
	 * getInstance() call creates a new one from the current Environment props.
	 */
	public static synchronized void refreshInstance() {
		// Existing pools of the old instance are destroyed before it stops being returned.
		if (INSTANCE != null) {
			for (DataSource ds : INSTANCE.poolsByName.values()) {
				try {
					DataSources.destroy(ds);
				} catch (SQLException e) {
					logger.warn("Could not destroy pooled data source", e);
				}
			}
		}
		INSTANCE = null;
	}
	
	/* =============================== specific methods ===============================
	 * 
	 * getXXXDataSource - one for each subsystem as needed.
	 */
	
	public DataSource getAclDataSource() {
		return getDataSource(ACL_POOL_NAME);
	}
	
	public DataSource getSchedulerDataSource() {
		return getDataSource(SCHED_POOL_NAME);
	}

	public DataSource getVseDataSource() {
		return getDataSource(VSE_POOL_NAME);
	}
	
	public DataSource getReportingDataSource() {
		return getDataSource(REPORTING_POOL_NAME);
	}
	
	public DataSource getBrokerDataSource() {
		return getDataSource(BROKER_POOL_NAME);
	}
	
	public DataSource getDradisDataSource() {
		return getDataSource(DRADIS_POOL_NAME);
	}

	public DataSource getDradisCacheDataSource() {
		return getDataSource(DRADISCACHE_POOL_NAME);
	}

	/**
	 * Get a datasource that has an underlying pool connecting to the dradiscic database.
	 * <p>
	 * If the property {@code lisadb.cic.poolName} has a value that matches that of 
	 * any of the other pools names in the {@code ConnectionPoolManager}, then the CIC 
	 * datasource may not be unique; i.e. it may be the Dradis Cache datasource.
	 *
	 * @return a DataSource for the CIC database.
	 */
	public DataSource getCicDataSource() {
		return getDataSource(CIC_POOL_NAME);
	}
	
	/**
	 * Returns the configured JDBC URL of the given pool.
	 * 
	 * @param poolName
	 * @return the URL
	 */
	private String getUrl(String poolName) {
		// Returns the URL as rewritten by resolveDbUrl; an unknown pool name throws
		// NullPointerException.
		String url = poolProps.get(poolName).getProperty("url");
		if (logger.isDebugEnabled()) {
			logger.debug("getUrl for pool name " + poolName + " returning " + url);
		}
		return url;
	}

	// =============================================================================================
	/**
	 * @return the JDBC URL of the ACL pool
	 */
	public String getAclUrl() {
		return getUrl(ACL_POOL_NAME);
	}	
	
	// =============================================================================================
	/**
	 * @return the JDBC URL of the scheduler pool
	 */
	public String getSchedulerUrl() {
		return getUrl(SCHED_POOL_NAME);
	}	
	
	// =============================================================================================
	/**
	 * @return the JDBC URL of the reporting pool
	 */
	public String getReportingUrl() {
		return getUrl(REPORTING_POOL_NAME);
	}	
	
	// =============================================================================================
	/**
	 * @return the JDBC URL of the VSE pool
	 */
	public String getVseUrl() {
		return getUrl(VSE_POOL_NAME);
	}	

	// =============================================================================================
	/**
	 * @return the JDBC URL of the dradis pool
	 */
	public String getDradisUrl() {
		return getUrl(DRADIS_POOL_NAME);
	}	

	/**
	 * @return the JDBC URL of the dradis cache pool
	 */
	public String getDradisCacheUrl() {
		return getUrl(DRADISCACHE_POOL_NAME);
	}
	
	/**
	 * Get the JDBC URL for CIC.
	 * @return the URL (as defined in {@code lisadb.pool.<cic pool name>.url})
	 */
	public String getCicUrl() {
		return getUrl(CIC_POOL_NAME);
	}
	
	/**
	 * Get the db connection-related items: driver, url, user, pass in that order
	 * in a String array.
	 * @return
	 */
	public String[] getDbConnectInfo(String subsystem) {
		String[] val = new String[4];
		// The subsystem is looked up by its poolName property, e.g. "reporting" reads
		// lisadb.reporting.poolName.
		String poolname = Environment.getProperty("lisadb." + subsystem + ".poolName");
		Properties props = poolProps.get(poolname);
		val[0] = props.getProperty("driverClass");
		val[1] = props.getProperty("url");
		val[2] = props.getProperty("user");
		String pass = props.getProperty("password");
		if (pass == null && props.containsKey("password_enc")) {
			try {
				pass = AESCrypto.decrypt(props.getProperty("password_enc"));
			} catch (Exception e) {
				logger.error("Could not decrypt password for reporting pool", e);
			}
		}
		// May be null when neither password nor a decryptable password_enc is set.
		val[3] = pass;
		return val;
	}
	
	/**
	 * Returns the names of all configured pools. The CIC pool is left out
	 * when its name differs from the other pool names.
	 * @return
	 */
	public List<String> getDbPoolNames() {
		List<String> dbNames = new ArrayList<String>();
		for (String dbName : poolProps.keySet()) {
			// Case-insensitive match, unlike the exact-match HashSet check in isCicNameUnique.
			if (dbName.equalsIgnoreCase(CIC_POOL_NAME)) {
				if (!IS_CIC_POOL_NAME_UNIQUE) {
					dbNames.add(dbName);
				}
			} else {
				dbNames.add(dbName);
			}
		}
		return dbNames; 
	}

	/**
	 * Looks if CIC db has a different name
	 * than any of the other database names.
	 * 
	 * @return true if CIC db has unique name
	 */
	private boolean isCicNameUnique() {
		Set<String> dbNames = new HashSet<String>();
		dbNames.add(BROKER_POOL_NAME);
		dbNames.add(REPORTING_POOL_NAME);
		dbNames.add(ACL_POOL_NAME);
		dbNames.add(VSE_POOL_NAME);
		dbNames.add(SCHED_POOL_NAME);
		// Set.add returns false when the name is already present, which is the "not unique" case.
		return dbNames.add(CIC_POOL_NAME);
	}

	/**
	 * Resets the instance to null.
	 */
	public static void resetInstance() {
		// Unlike refreshInstance this is not synchronized.
		INSTANCE = null;
	}

}
