/*
 * Builds and caches JPA entity manager factories for several named persistence units and offers
 * entity managers, cache control, reporting-schema upgrades and ParameterList XML storage on top
 * of them. Each JpaUtil instance is bound to one unit. Its constructor gathers that unit's
 * properties from the environment, creates or reuses the factory for the unit and, when validation
 * is on, checks the tables and then runs the reporting migrations. Factories live in a static map
 * keyed by unit name, so instances for the same unit share one factory until
 * reinitializeConfiguration closes them all. Static helpers cover the dradis activation and cache
 * rows and convert ParameterList to and from compact XML through custom XStream converters.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.dradis.DbActivation;
import com.obvelor.lisa.dradis.DbDradisCache;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.remote.persist.SchemaPersister;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.db.ConnectionPoolManager;
import com.obvelor.lisa.utils.db.DatabaseDialectProvider;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;
import com.mchange.v2.resourcepool.CannotAcquireResourceException;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.Persistence;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.log4j.Logger;
import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.descriptors.invalidation.TimeToLiveCacheInvalidationPolicy;
import org.eclipse.persistence.exceptions.DatabaseException;
import org.eclipse.persistence.exceptions.EntityManagerSetupException;
import org.eclipse.persistence.internal.databaseaccess.Platform;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.sessions.UnitOfWorkImpl;
import org.eclipse.persistence.jpa.JpaEntityManager;
import org.eclipse.persistence.sessions.IdentityMapAccessor;
import org.eclipse.persistence.sessions.server.ServerSession;

public class JpaUtil {
	/**
	 * Resolved before the static block below runs, because that block uses it to alias and convert
	 * the argument type class; moving this field below the block would leave it null there.
	 */
	private static final VSEHelper VSE_HELPER = ModuleUtils.getModuleHelper(VSEHelper.class);

	private static Logger logger = Logger.getLogger("com.obvelor.lisa.utils.JpaUtil"); //$NON-NLS-1$

	/**
	 * This option allows you to change the default behavior of this class to not 
	 * verify tables exist when calling {@link #allTablesExist()}.
	 */
	@NonNls
	public static final String PROP_VALIDATE_SCHEMA = "eclipselink.validateschema"; //$NON-NLS-1$
	
	/** The version of the persistence framework code, not the version of the database contents. */
	public static final int REPORTING_SCHEMA_VERSION = 12;

	/**
	 * Key of the HST_SCHEMA_METADATA row whose value holds the reporting schema version as a
	 * decimal string.
	 */
	@NonNls
	public static final String REPORT_SCHEMA_VERSION_KEY = "VERSION"; //$NON-NLS-1$
	
	/** Persitance factories by unit name. */
	private static Map<String, EntityManagerFactory> factories = new HashMap<String, EntityManagerFactory>();
	
	/**
	 * Compact writer and reader. Every paramListToDB call uses it, and paramListFromDB uses it
	 * only for XML that starts with the compact list tag.
	 */
	private static XStream xstream = new XStream();
	/**
	 * Reader for the older attribute-based list format. paramListFromDB uses it for any stored XML
	 * that does not start with the compact list tag.
	 */
	private static XStream xstreamBackwardCompat = new XStream();
	
	static {
		//@ compact XStream format with converters
		xstream.alias("pl2", ParameterList.class); //$NON-NLS-1$
		xstream.alias("p", Parameter.class); //$NON-NLS-1$
		// Both aliases "p" and "arg" must match the node names that ParameterListConverter and
		// ParameterConverter write and read.
		xstream.alias("arg", VSE_HELPER.getArgumentTypeClass()); //$NON-NLS-1$
		// With these converters registered, lists, parameters and argument types are written by
		// the nested classes at the end of this class and not by XStream's reflection.
		xstream.registerConverter(new ParameterListConverter());
		xstream.registerConverter(new ParameterConverter());
		xstream.registerConverter(new ArgumentTypeConverter());
		
		//@ Backwards compatible XStream
		xstreamBackwardCompat.alias("pl", ParameterList.class); //$NON-NLS-1$
		// Writes the list's terms straight under the list element, with no wrapper element for the
		// collection.
		xstreamBackwardCompat.addImplicitCollection(ParameterList.class, "terms"); //$NON-NLS-1$
		xstreamBackwardCompat.alias("p", Parameter.class); //$NON-NLS-1$
		// In the old format these fields are XML attributes rather than child elements, so the
		// reader has to be told the same.
		xstreamBackwardCompat.useAttributeFor(ParameterList.class, "dupesAllowed"); //$NON-NLS-1$
		xstreamBackwardCompat.useAttributeFor(Parameter.class, "single"); //$NON-NLS-1$
		xstreamBackwardCompat.useAttributeFor(Parameter.class, "key"); //$NON-NLS-1$
		xstreamBackwardCompat.useAttributeFor(Parameter.class, "value"); //$NON-NLS-1$
		xstreamBackwardCompat.useAttributeFor(Parameter.class, "name"); //$NON-NLS-1$
		xstreamBackwardCompat.useAttributeFor(Parameter.class, "type"); //$NON-NLS-1$
		xstreamBackwardCompat.useAttributeFor(Parameter.class, "value"); //$NON-NLS-1$
		xstreamBackwardCompat.useAttributeFor(Parameter.class, "encrypted"); //$NON-NLS-1$
		xstreamBackwardCompat.useAttributeFor(Parameter.class, "enableValidation"); //$NON-NLS-1$
	}
	
	/** The paramter jdbc password property in the vse persistence.xml file. */
	@NonNls
	public static final String VSE_JDBC_PASSWWORD_PROP = "eclipselink.jdbc.password"; //$NON-NLS-1$
	/** The encrypted form of the vse jdbc password property. */
	@NonNls
	public static final String VSE_JDBC_PASSWWORD_PROP_ENCRYPT = "eclipselink.jdbc.password_enc"; //$NON-NLS-1$

	/** The parameter jdbc password property in the report persistence.xml file. */
	@NonNls
	public static final String RPT_JDBC_PASSWWORD_PROP = "rpt.eclipselink.jdbc.password"; //$NON-NLS-1$
	/**
	 * Encrypted form of the reporting JDBC password, read together with the plain property by the
	 * constructor.
	 */
	@NonNls
	public static final String RPT_JDBC_PASSWWORD_PROP_ENCRYPT = "rpt.eclipselink.jdbc.password_enc"; //$NON-NLS-1$

	@NonNls
	public static final String DRADISCACHE_JDBC_PASSWWORD_PROP = "eclipselink.jdbc.password"; //$NON-NLS-1$
	@NonNls
	public static final String DRADISCACHE_JDBC_PASSWWORD_PROP_ENCRYPT = "eclipselink.jdbc.password_enc"; //$NON-NLS-1$

	/** The xml tag for a compressed ParameterList for the {@link XStream} tag. */
	@NonNls
	private static final String PARAM_LIST_ALIAS_2 = "pl2"; //$NON-NLS-1$
	/** The opening xml tag for a compressed ParameterList. */
	@NonNls
	private static final String PARAM_LIST_ALIAS_2_TAG = "<pl2>"; //$NON-NLS-1$
	/** The xml alias for a Parameter. */
	@NonNls
	private static final String PARAMETER_ALIAS = "p"; //$NON-NLS-1$
	/** The xml alias for an argument type. */
	@NonNls
	private static final String ARGUMENT_TYPE_ALIAS = "arg"; //$NON-NLS-1$
	
	/** The cache timeout, default is 10 seconds. */
	private static final long DEFAULT_CACHE_TIMEOUT_MILLIS = 10000;	
	/**
	 * Read once at class load from lisa.eclipselink.cache.timeout.ms, with the 10 second default
	 * as fallback. It is also the interval source for the cache flush pulse in getReadOnlyEm.
	 */
	private static long cacheTimeoutMillis = StrUtil.safeLongValue(Environment.getProperty("lisa.eclipselink.cache.timeout.ms"), DEFAULT_CACHE_TIMEOUT_MILLIS);
	/**
	 * Raised by the first setCacheTimeoutMillis call. Until then updateCacheExpirationPolicy
	 * leaves the descriptors' invalidation policies alone.
	 */
	private static volatile boolean cacheExpirationChanged = false;
	
	/**
	 * Makes sure the cache flush pulse is registered only once per JVM, whichever instance first
	 * calls getReadOnlyEm.
	 */
	private static boolean isCacheFlushPulseStarted = false;
	
	/**
	 * Set when the stored reporting schema version reads as 0. The version 7 and 9 steps then skip
	 * the column additions and index drops.
	 */
	private static boolean newDatabase = false;
	
	/** Default varchar for strings that are probably identifiers like loadcycle identifiers or persistent map keys. */
	public static final int DEFAULT_ID_STRING_LEN = 50;
	/** Default varchar for strings. */
	public static final int DEFAULT_STRING_LEN = 255;
	/** Default varchar for custom messages and data that we don't know how big it could be. */
	public static final int MAX_STR_LEN = 2048;
	/** Default varchar for default-sized clobs, 2 gb. */
	public static final int DEFAULT_CLOB_LEN = Integer.MAX_VALUE;
	/** Default varchar for default-sized blobs, 2 gb. */
	public static final int DEFAULT_BLOB_LEN = Integer.MAX_VALUE;

	/**
	 * Unit names double as keys in the static factory map, and the constructor and allTablesExist
	 * compare against them to pick a platform and a data source.
	 */
	@NonNls
	public static final String VSE_PERSIST_UNIT = "itko"; //$NON-NLS-1$
	/** Separate persistence unit and properties for metrics DB. */
	@NonNls
	public static final String VSE_METRICS_PERSIST_UNIT = "itko-vse-metrics"; //$NON-NLS-1$
	@NonNls
	public static final String RPT_PERSIST_UNIT = "itko-reporting"; //$NON-NLS-1$
	@NonNls
	public static final String VSE_PROP_PREFIX = "eclipselink"; //$NON-NLS-1$
	@NonNls
	public static final String RPT_PROP_PREFIX = "rpt.eclipselink"; //$NON-NLS-1$

	/** The 'itko-dradis' persistence unit name in persistence.xml. */
	@NonNls
	public static final String DRADISCACHE_PERSIST_UNIT = "itko-dradis"; //$NON-NLS-1$

	/** The prefix of the dradis persistence unit properties. */
	@NonNls
	public static final String DRADISCACHE_PROP_PREFIX = "eclipselink"; //$NON-NLS-1$

	/** Connecting to reporting CIC persistence unit. */
	@NonNls
	public static final String DRADISCICCACHE_PERSIST_UNIT = "itko-cic"; //$NON-NLS-1$
	@NonNls
	public static final String DRADISCICCACHE_PROP_PREFIX = "eclipselink"; //$NON-NLS-1$

	@NonNls
	public static final String DRADISCICCACHE_JDBC_PASSWWORD_PROP = "eclipselink.jdbc.password"; //$NON-NLS-1$
	@NonNls
	public static final String DRADISCICCACHE_JDBC_PASSWWORD_PROP_ENCRYPT = "eclipselink.jdbc.password_enc"; //$NON-NLS-1$

	/**
	 * Lazily created singletons, one per unit family. reinitializeConfiguration replaces all
	 * three.
	 */
	private static JpaUtil vseRef;
	private static JpaUtil rptRef;
	/** This also tracks the CIC dradis persistence unit when the app id calls for it. */
	private static JpaUtil dradisRef;

	@NonNls
	private static final String TABLE = "TABLE"; //$NON-NLS-1$
	@NonNls
	private static final String TABLE_NAME = "TABLE_NAME"; //$NON-NLS-1$

	/**
	 * Shared manager handed out by getEm. It is recreated whenever it is found missing or closed,
	 * so a caller that closes it causes a fresh one on the next call.
	 */
	private EntityManager em = null;
	/**
	 * Manager whose entity descriptors are marked read only. It is recreated the same way as the
	 * shared one.
	 */
	private EntityManager readOnlyEm = null;
	/**
	 * Properties passed to Persistence.createEntityManagerFactory. They only take effect if this
	 * instance is the first to create the factory for its unit.
	 */
	private Map<String, String> initProps = new HashMap<String, String>();
	private String unit;
	
	private static volatile boolean loadedTestData = false;
	
	/**
	 * Per-unit flag set at the end of allTablesExist, even when the check throws. It keeps later
	 * instances for the same unit from validating and migrating again until
	 * reinitializeConfiguration clears it.
	 */
	private static Map<String, Boolean> schemaChecked = new HashMap<String, Boolean>();

	/** Entities that are not read only, for read-only check outs. */
	private static final List<Class<? extends Serializable>> READ_WRITE_ENTITIES = Arrays.asList(new Class[] { });

	/** Entity managers held per thread. */
	private ThreadLocal<EntityManager> emRef = new ThreadLocal<EntityManager>();
	
	/**
	 * Concatenates the plain SQL scripts for steps 0, 3, 4, 6, 8, 9, 10 and 11 in that order. The
	 * index drops and the steps done in code (1, 2, 5 and 7) are not included.
	 */
	public static List<String> getAllRptSchemas() {
		List<String> rptSchemaSqls = new ArrayList<String>();
		for (int i = 0; i < rptSchema0Sqls.length; i++) {
			rptSchemaSqls.add(rptSchema0Sqls[i]);
		}
		for (int i = 0; i < rptSchema3Sqls.length; i++) {
			rptSchemaSqls.add(rptSchema3Sqls[i]);
		}
		for (int i = 0; i < rptSchema4Sqls.length; i++) {
			rptSchemaSqls.add(rptSchema4Sqls[i]);
		}
		for (int i = 0; i < rptSchema6Sqls.length; i++) {
			rptSchemaSqls.add(rptSchema6Sqls[i]);
		}
		for (int i = 0; i < rptSchema8Sqls.length; i++) {
			rptSchemaSqls.add(rptSchema8Sqls[i]);
		}
		for (int i = 0; i < rptSchema9Sqls.length; i++) {
			rptSchemaSqls.add(rptSchema9Sqls[i]);
		}
		for (int i = 0; i < rptSchema10Sqls.length; i++) {
			rptSchemaSqls.add(rptSchema10Sqls[i]);
		}
		for (int i = 0; i < rptSchema11Sqls.length; i++) {
			rptSchemaSqls.add(rptSchema11Sqls[i]);
		}
		return rptSchemaSqls;
	}

    /**
     * Step 0 of migrateReportingSchema: the base set of reporting indexes, run with errors logged
     * but not stopping the rest.
     */
    private static String[] rptSchema0Sqls = new String[] {
         "CREATE INDEX HST_STP_TRGT_IX on HST_STEP_RUN(TARGET)", //$NON-NLS-1$
         "CREATE INDEX HST_STP_TYPE_IX on HST_STEP_RUN(TYPE_NAME)", //$NON-NLS-1$
         "CREATE INDEX HST_STP_CYC_IX on HST_STEP_RUN(CYCLE_RUN_ID)", //$NON-NLS-1$
         "CREATE INDEX HST_STP_CYC_STP_ID_IX on HST_STEP_RUN(STEP_RUN_ID, CYCLE_RUN_ID)", //$NON-NLS-1$
         "CREATE INDEX HST_STP_NAME_IX on HST_STEP_RUN(STEP_NAME)", //$NON-NLS-1$
         "CREATE INDEX HST_STE_HOST_IX on HST_SUITE_RUN(HOST)", //$NON-NLS-1$
         "CREATE INDEX HST_STE_END_IX on HST_SUITE_RUN(END_TIME)", //$NON-NLS-1$
         "CREATE INDEX HST_TST_STRT_IX on HST_TEST_RUN(START_TIME)", //$NON-NLS-1$
         "CREATE INDEX HST_TST_END_IX on HST_TEST_RUN(END_TIME)", //$NON-NLS-1$
         "CREATE INDEX HST_TST_HOST_IX on HST_TEST_RUN(HOST)", //$NON-NLS-1$
         "CREATE INDEX HST_CYC_STRT_IX on HST_CYCLE_RUN(START_TIME)", //$NON-NLS-1$
         "CREATE INDEX HST_CYC_END_IX on HST_CYCLE_RUN(END_TIME)", //$NON-NLS-1$
         "CREATE INDEX HST_CYC_STG_UNIQ_IX on HST_CYCLE_RUN(STAGING_UNIQUE)", //$NON-NLS-1$
         "CREATE INDEX HST_CYC_MDL_UNIQ_IX on HST_CYCLE_RUN(MODEL_UNIQUE)", //$NON-NLS-1$
         "CREATE INDEX HST_EVT_STEP_IX on HST_EVENT_INFO(STEP_RUN_ID)", //$NON-NLS-1$
         "CREATE INDEX HST_MTRC_ALRT_STG_IX on HST_METRIC_ALERT(STAGING_ID)", //$NON-NLS-1$
         "CREATE INDEX HST_MTRC_INFO_STG_IX on HST_METRIC_INFO(STAGING_ID)", //$NON-NLS-1$
         "CREATE INDEX HST_MTRC_INFO_SHRT_IX on HST_METRIC_INFO(SHORT_DESC)", //$NON-NLS-1$
         "CREATE INDEX HST_MTRC_VAL_STG_IX on HST_METRIC_VALUE(STAGING_ID)", //$NON-NLS-1$
         "CREATE INDEX HST_MTRC_VAL_TIME_IX on HST_METRIC_VALUE(TIME_STAMP)", //$NON-NLS-1$
         "CREATE INDEX HST_STPMSG_TYPE_IX on HST_STEP_MESSAGE(TYPE)", //$NON-NLS-1$
         "CREATE INDEX HST_CYCMSG_TYPE_IX on HST_CYCLE_MESSAGE(TYPE)", //$NON-NLS-1$
         "CREATE INDEX HST_STEMSG_TYPE_IX on HST_SUITE_MESSAGE(TYPE)", //$NON-NLS-1$
         "CREATE INDEX HST_PROP_TESTRUNID_IX on HST_PROPERTY_INFO(TEST_TEST_RUN_ID)", //$NON-NLS-1$
         "CREATE INDEX HST_PROP_NAME_IX on HST_PROPERTY_INFO(PROP_NAME)", //$NON-NLS-1$
         "CREATE INDEX HST_PROP_TYPE_IX on HST_PROPERTY_INFO(PTYPE)", //$NON-NLS-1$
         "CREATE INDEX HST_PROP_STEP_IX on HST_PROPERTY_INFO(STEP_STEP_RUN_ID, PTYPE)", //$NON-NLS-1$
         "CREATE INDEX HST_FLTR_HOST_IX on HST_FILTER(HOST)", //$NON-NLS-1$
         "CREATE INDEX HST_FLTR_CRTD_IX on HST_FILTER(CREATED_BY)", //$NON-NLS-1$
         "CREATE INDEX HST_FLTR_ACTV_IX on HST_FILTER(IS_ACTIVE)", //$NON-NLS-1$
         "CREATE INDEX HST_PERF_STG_UNIQ_IX on HST_PERF_SUMMARY(STAGING_UNIQUE)" //$NON-NLS-1$
    };
	
    /**
     * Step 3: indexes on the foreign key columns of message, cycle and HTTP performance rows.
     */
    private static String[] rptSchema3Sqls = new String[] {
    	"CREATE INDEX HST_CYCLE_MESSAGE_IX on HST_CYCLE_MESSAGE(CYCLE_CYCLE_RUN_ID)", //$NON-NLS-1$
    	"CREATE INDEX HST_CYCLE_RUN_IX ON HST_CYCLE_RUN(STAGING_UNIQUE, CYCLE_RUN_ID)",  //$NON-NLS-1$
    	"CREATE INDEX HST_HTTP_PERF_STP_RUN_IX ON HST_HTTP_PERF(STEP_STEP_RUN_ID)", //$NON-NLS-1$
    	"CREATE INDEX HST_STEP_MSG_STP_RUN_IX ON HST_STEP_MESSAGE(STEP_STEP_RUN_ID)", //$NON-NLS-1$
    	"CREATE INDEX HST_STE_MSG_STE_ID_IX ON HST_SUITE_MESSAGE(SUITE_SUITE_RUN_ID)", //$NON-NLS-1$
    };    	
    
    /**
     * Step 4: indexes on the TEST_RUN_ID columns of the child history tables.
     */
    private static String[] rptSchema4Sqls = new String[] {
    	"CREATE INDEX HST_HTTP_PERF_TST_RUN_IX ON HST_HTTP_PERF(TEST_RUN_ID)", //$NON-NLS-1$
    	"CREATE INDEX HST_CYC_MSG_TST_RUN_IX ON HST_CYCLE_MESSAGE(TEST_RUN_ID)", //$NON-NLS-1$
    	"CREATE INDEX HST_EVT_TST_RUN_IX ON HST_EVENT_INFO(TEST_RUN_ID)", //$NON-NLS-1$
    	"CREATE INDEX HST_STEP_MSG_TST_RUN_IX ON HST_STEP_MESSAGE(TEST_RUN_ID)" //$NON-NLS-1$
    };
    
    private static String[] rptSchema6Sqls = new String[] {
    	"CREATE INDEX PM_TIMESTAMP on LISA_PERSISTENT_MAP(TIME_STAMP)" //$NON-NLS-1$
    };
    
    private static String[] rptSchema8Sqls = new String[] {
        "CREATE INDEX HST_STP_TR_ID_IX on HST_STEP_RUN(TEST_RUN_ID)" //$NON-NLS-1$
    };
    
    /**
     * Step 9 creates: covering indexes for test and suite run listings and the first set of V_HST
     * views. It runs after the dialect-specific drops of the older indexes.
     */
    private static String[] rptSchema9Sqls = new String[] {
        "CREATE INDEX HST_TST_NAM_END_IX ON HST_TEST_RUN(MODEL_NAME, END_TIME DESC)", //$NON-NLS-1$
        "CREATE INDEX HST_TST_ID_NAM_TIME_CNT_IX ON HST_TEST_RUN(SUITE_UNIQUE_ID, MODEL_NAME, START_TIME, END_TIME, ABORT_CNT, FAIL_CNT, PASS_CNT)", //$NON-NLS-1$
        "CREATE INDEX HST_TST_ID_TIME_NAM_CNT_IX ON HST_TEST_RUN(SUITE_UNIQUE_ID, START_TIME, MODEL_NAME, END_TIME, ABORT_CNT, FAIL_CNT, PASS_CNT)", //$NON-NLS-1$
        "CREATE INDEX HST_TST_ID_STRT_IX ON HST_TEST_RUN(MODEL_ID, SUITE_UNIQUE_ID, START_TIME)", //$NON-NLS-1$
        "CREATE INDEX HST_TST_USER_STRT_IX ON HST_TEST_RUN(USER_NAME, SUITE_UNIQUE_ID, START_TIME)", //$NON-NLS-1$
        "CREATE INDEX HST_STE_NAM_END_IX ON HST_SUITE_RUN(NAME, END_TIME DESC)", //$NON-NLS-1$
        "CREATE INDEX HST_STE_TIME_NAM_CNT_IX ON HST_SUITE_RUN(START_TIME, NAME, END_TIME, ABORT_CNT, FAIL_CNT, PASS_CNT)", //$NON-NLS-1$
        "CREATE INDEX HST_STE_NAM_STRT_CNT_IX ON HST_SUITE_RUN(NAME, START_TIME, END_TIME, ABORT_CNT, FAIL_CNT, PASS_CNT)", //$NON-NLS-1$
        "CREATE INDEX HST_STE_DOC_STRT_IX ON HST_SUITE_RUN(SUITE_DOC_ID, START_TIME)", //$NON-NLS-1$
        "CREATE INDEX HST_STE_USER_STRT_IX ON HST_SUITE_RUN(USER_NAME, START_TIME)", //$NON-NLS-1$
        "CREATE VIEW V_HST_TEST_RUN AS SELECT TEST_RUN_ID, ABORT_CNT, FAIL_CNT, PASS_CNT, END_TIME, END_TIME_TS, MODEL_ID, MODEL_NAME, RUN_NAME, START_TIME, START_TIME_TS, STAGING_DOC_ID, SUITE_UNIQUE_ID, TEST_CASE_XML, USER_NAME, ERROR_MSG_CNT, WARN_MSG_CNT FROM HST_TEST_RUN", //$NON-NLS-1$
        "CREATE VIEW V_HST_SUITE_RUN AS SELECT SUITE_RUN_ID, ABORT_CNT, FAIL_CNT, PASS_CNT, END_TIME, END_TIME_TS, HOST, NAME, START_TIME, START_TIME_TS, SUITE_DOC_ID, USER_NAME, ERROR_MSG_CNT, WARN_MSG_CNT FROM HST_SUITE_RUN", //$NON-NLS-1$
        "CREATE VIEW V_HST_STEP_RUN AS SELECT STEP_RUN_ID, ERROR_MSG_CNT, REQUEST, RESPONSE, EXEC_MILLIS, START_TIME, START_TIME_TS, STEP_NAME, STEP_UID, TARGET, TEST_RUN_ID, TYPE_NAME, WARN_MSG_CNT FROM HST_STEP_RUN", //$NON-NLS-1$
        "CREATE VIEW V_HST_STEP_MESSAGE AS SELECT TEST_RUN_ID, MESSAGE_TXT FROM HST_STEP_MESSAGE" //$NON-NLS-1$
    };
    
    /**
     * Step 9 drops for SQL Server and MySQL, whose DROP INDEX syntax names the table. They run
     * with errors ignored, so an index that does not exist only logs a warning.
     */
    private static String[] rptSchema9DropSqlsSQLServerMySQL = new String[] {
        "DROP INDEX HST_TST_MDL_IX on HST_TEST_RUN", //$NON-NLS-1$
        "DROP INDEX HST_TST_USER_IX on HST_TEST_RUN", //$NON-NLS-1$
        "DROP INDEX HST_TST_STE_IX on HST_TEST_RUN", //$NON-NLS-1$
        "DROP INDEX HST_STE_USR_IX on HST_SUITE_RUN", //$NON-NLS-1$
        "DROP INDEX HST_STE_STRT_IX on HST_SUITE_RUN" //$NON-NLS-1$
    };    	

    /**
     * Step 9 drops for every other platform, using the DROP INDEX form without a table name.
     */
    private static String[] rptSchema9DropSqlsOracleDB2Derby = new String[] {
        "DROP INDEX HST_TST_MDL_IX", //$NON-NLS-1$
        "DROP INDEX HST_TST_USER_IX", //$NON-NLS-1$
        "DROP INDEX HST_TST_STE_IX", //$NON-NLS-1$
        "DROP INDEX HST_STE_USR_IX", //$NON-NLS-1$
        "DROP INDEX HST_STE_STRT_IX" //$NON-NLS-1$
    };    	
    
	/**
	 * Step 10 fills HST_REPORT_SEQUENCE with the integers 1 to 1000. It inserts 1 to 5, then the
	 * SELECT ID + 5 copy adds 6 to 10. The three-way cross join of 1 to 10 computes (A-1)*100 +
	 * (B-1)*10 + C, which spans 1 to 1000, and WHERE ID > 10 keeps 11 to 1000. For example, A=3,
	 * B=4, C=7 gives 237. The statements must run in this order, and the table must hold nothing
	 * else before step 10.
	 */
	private static String[] rptSchema10Sqls = new String[] {
        "INSERT INTO HST_REPORT_SEQUENCE(ID) VALUES (1)", //$NON-NLS-1$
        "INSERT INTO HST_REPORT_SEQUENCE(ID) VALUES (2)", //$NON-NLS-1$
        "INSERT INTO HST_REPORT_SEQUENCE(ID) VALUES (3)", //$NON-NLS-1$
        "INSERT INTO HST_REPORT_SEQUENCE(ID) VALUES (4)", //$NON-NLS-1$
        "INSERT INTO HST_REPORT_SEQUENCE(ID) VALUES (5)", //$NON-NLS-1$
        "INSERT INTO HST_REPORT_SEQUENCE(ID) SELECT ID + 5 FROM HST_REPORT_SEQUENCE", //$NON-NLS-1$
        "INSERT INTO HST_REPORT_SEQUENCE(ID) SELECT ID FROM (SELECT (A.ID - 1) * 100 + (B.ID - 1) * 10 + C.ID ID FROM HST_REPORT_SEQUENCE A, HST_REPORT_SEQUENCE B, HST_REPORT_SEQUENCE C) D WHERE ID > 10" //$NON-NLS-1$
	};

	/**
	 * Step 11: more V_HST views over property, HTTP performance and cycle run rows.
	 */
	private static String[] rptSchema11Sqls = new String[] {
        "CREATE VIEW V_HST_PROPERTY_INFO AS SELECT PROP_ID, PTYPE, PROP_NAME, TIME_STAMP, TIME_STAMP_TS, PROP_VALUE, STEP_STEP_RUN_ID, TEST_TEST_RUN_ID FROM HST_PROPERTY_INFO", //$NON-NLS-1$
        "CREATE VIEW V_HST_HTTP_PERF AS SELECT HTTP_PERF_ID, BYTES_READ, BYTES_SENT, URL_FILE, URL_HOST, HTTP_METHOD, NETWORK_MILLIS, URL_PORT, RESULT_CODE, SERVER_MILLIS, TEST_RUN_ID, THROUGHPUT, TOTAL_MILLIS, STEP_STEP_RUN_ID FROM HST_HTTP_PERF", //$NON-NLS-1$
        "CREATE VIEW V_HST_CYCLE_RUN AS SELECT CYCLE_RUN_ID, CONFIG, CYCLE_NUM, DONE, END_STATE, END_TIME, END_TIME_TS, ERROR_MSG_CNT, INSTANCE, MODEL_UNIQUE, RUN, SIM_NAME, STAGING_UNIQUE, START_TIME, START_TIME_TS, WARN_MSG_CNT FROM HST_CYCLE_RUN", //$NON-NLS-1$
	};

	/** Closes all factories and recreates the vse, reporting and dradis utilities. */
	public static synchronized void reinitializeConfiguration() {
		// Cleared first so that the newly built instances validate and migrate again.
		schemaChecked.clear();
		// A failure closing one factory is logged and does not stop the others from being closed.
		for (EntityManagerFactory factory : factories.values()) {
			try {
				factory.close();
			} catch (Throwable t) {
				logger.warn("Error cleaning up JPA EntityManagerFactory: " + t.getMessage(), t); //$NON-NLS-1$
			}
		}
		// Emptying the map makes the constructors below build new factories from the current
		// properties instead of reusing the closed ones.
		factories.clear();
		// Keys for the reporting unit begin with "rpt.", which the strip prefix removes. The other
		// units pass null and keep their keys unchanged.
		vseRef = new JpaUtil(VSE_PERSIST_UNIT, VSE_PROP_PREFIX, null, VSE_JDBC_PASSWWORD_PROP, VSE_JDBC_PASSWWORD_PROP_ENCRYPT);
		rptRef = new JpaUtil(RPT_PERSIST_UNIT, RPT_PROP_PREFIX, "rpt.", RPT_JDBC_PASSWWORD_PROP, //$NON-NLS-1$
				RPT_JDBC_PASSWWORD_PROP_ENCRYPT);
		// The unit chosen for dradisRef depends on the app id. The same choice is repeated in
		// getDradisUtil and must be kept in step with it.
		if (Environment.getAppId() == 17) {
			dradisRef = new JpaUtil(DRADISCICCACHE_PERSIST_UNIT, DRADISCICCACHE_PROP_PREFIX, null, 
					DRADISCICCACHE_JDBC_PASSWWORD_PROP, DRADISCICCACHE_JDBC_PASSWWORD_PROP_ENCRYPT);
		} else {
			dradisRef = new JpaUtil(DRADISCACHE_PERSIST_UNIT, DRADISCACHE_PROP_PREFIX, null, 
					DRADISCACHE_JDBC_PASSWWORD_PROP, DRADISCACHE_JDBC_PASSWWORD_PROP_ENCRYPT);
		}
	}

	/**
	 * Builds the VSE instance on first use. Construction can validate and migrate, so the first
	 * call may take long and may throw RuntimeException.
	 */
	public static synchronized JpaUtil getVSEUtil() {
		if (vseRef == null) {
			vseRef = new JpaUtil(VSE_PERSIST_UNIT, VSE_PROP_PREFIX, null, VSE_JDBC_PASSWWORD_PROP, 
					VSE_JDBC_PASSWWORD_PROP_ENCRYPT);
		}
		return vseRef;
	}

	/**
	 * Building the reporting instance also runs the reporting schema migration when validation is
	 * enabled for it.
	 */
	public static synchronized JpaUtil getReportUtil() {
		if (rptRef == null) {
			rptRef = new JpaUtil(RPT_PERSIST_UNIT, RPT_PROP_PREFIX, "rpt.", RPT_JDBC_PASSWWORD_PROP, //$NON-NLS-1$
					RPT_JDBC_PASSWWORD_PROP_ENCRYPT);
		}
		return rptRef;
	}

	/**
	 * Picks the CIC dradis unit or the plain dradis unit by app id, in the same way as
	 * reinitializeConfiguration.
	 */
	public static synchronized JpaUtil getDradisUtil() {
		if (dradisRef == null) {
			if (Environment.getAppId() == 17) {
				dradisRef = new JpaUtil(DRADISCICCACHE_PERSIST_UNIT, DRADISCICCACHE_PROP_PREFIX, null, 
						DRADISCICCACHE_JDBC_PASSWWORD_PROP, DRADISCICCACHE_JDBC_PASSWWORD_PROP_ENCRYPT);
			} else {
				dradisRef = new JpaUtil(DRADISCACHE_PERSIST_UNIT, DRADISCACHE_PROP_PREFIX, null, 
						DRADISCACHE_JDBC_PASSWWORD_PROP, DRADISCACHE_JDBC_PASSWWORD_PROP_ENCRYPT);
			}
		}
		return dradisRef;
	}

	/**
	 * The result is the 10-character prefix plus 2098 random alphanumerics, 2108 characters in
	 * all.
	 */
	public static String MakeDefaultString() {
		return MakeRandomString("default - ", 2098); //$NON-NLS-1$
	}

	/**
	 * The result is the 6-character prefix plus 2098 random alphanumerics, 2104 characters in all.
	 */
	public static String MakeMessageString() {
		return MakeRandomString("msg - ", 2098); //$NON-NLS-1$
	}

	public static String MakeClobString() {
		return MakeRandomString("clob - ", Integer.MAX_VALUE); //$NON-NLS-1$
	}

	/**
	 * Characters are drawn from ASCII letters and digits by commons-lang RandomStringUtils.
	 */
	public static String MakeRandomString(int length) {
		return RandomStringUtils.randomAlphanumeric(length);
	}

	public static String MakeRandomString(String prefix, int length) {
		return prefix + MakeRandomString(length);
	}

	/** Truncates the string to at most <code>maxLength</code> characters. */
	public static String MakeSafeLength(String s, int maxLength) {
		// Null is returned unchanged. For example, "abcdef" with maxLength 3 gives "abc", and any
		// string of at most maxLength characters is returned as the same object.
		if (s != null && s.length() > maxLength) {
			return new String(s.substring(0, maxLength));
		}
		return s;
	}

	/** the factory manager factory. */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(
		value="SC",
		justification="Yeah we start a thread the first time the ctor is called. Sue me.")
	protected JpaUtil(String unit, String propPrefix, String stripPrefix, String passwdProp, String encryptPasswdProp) {
		
		// The constructor fills initProps, makes sure the factory for the unit exists and, when
		// validation is on for the unit, checks the tables and migrates the schema under the class
		// lock. Any configuration failure is logged and rethrown as RuntimeException, so no
		// half-built instance is handed out.
		logger.debug("lisa.net.externalIP=" + Environment.getProperty("lisa.net.externalIP")); //$NON-NLS-1$ //$NON-NLS-2$

		// collect all properties to pass to the factory
		try {
			// Only the key set of this map is used. Each value is fetched again through
			// Environment.getProperty.
			Map<String, String> props2 = Environment.propsStartingWith(propPrefix);
			
			String value;
			String overrideKey = null;
			
			for (String key : props2.keySet()) {
				value = Environment.getProperty(key);
				overrideKey = key;
				// This assumes each key begins with the strip prefix. For example,
				// "rpt.eclipselink.jdbc.url" with strip prefix "rpt." becomes
				// "eclipselink.jdbc.url".
				if ((null != stripPrefix) && (stripPrefix.length() > 0)) {
					overrideKey = key.substring(stripPrefix.length());
				}
				// The debug line below masks any value whose key contains "password" in any case.
				initProps.put(overrideKey, value);
				// never log password values
				logger.debug("jpautil init/unit=" + unit + " key: " + overrideKey + " value: " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ (overrideKey.toLowerCase().contains("password") ? "****" : value)); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// get the password seperately
			String passwd = Environment.loadEncryptedProp(passwdProp, encryptPasswdProp, ""); //$NON-NLS-1$
			// Stored under the standard JPA password key, with an empty string when neither the
			// plain nor the encrypted property gives one.
			initProps.put("javax.persistence.jdbc.password", passwd); //$NON-NLS-1$
			
			// make sure a target database property is prsent for each unit 
			if (!initProps.containsKey("eclipselink.target-database")) { //$NON-NLS-1$
				// Only fills in the platform when no target database property was configured. The
				// VSE and metrics units use the VSE platform, only "itko-dradis" uses the dradis
				// cache platform, and every other unit, including "itko-cic" and reporting, gets
				// the reporting platform.
				String derivedDialectClassname = null;
				if (VSE_PERSIST_UNIT.equals(unit) || VSE_METRICS_PERSIST_UNIT.equals(unit)) {
					derivedDialectClassname = DatabaseDialectProvider.getVseEclipselinkPlatform();
				} else if (DRADISCACHE_PERSIST_UNIT.equals(unit)) {
					derivedDialectClassname = DatabaseDialectProvider.getDradisCacheEclipselinkPlatform();
				} else {
					derivedDialectClassname = DatabaseDialectProvider.getReportingEclipselinkPlatform();
				}
				initProps.put("eclipselink.target-database", derivedDialectClassname); //$NON-NLS-1$
			}
			
			// Must be set before getFactory and the validation steps, which key everything on
			// unit.
			this.unit = unit;

			// get the factory
			getFactory(unit, initProps);
			// Applies the timeout only if setCacheTimeoutMillis has already raised its flag.
			updateCacheExpirationPolicy();

		} catch (Exception ex) {
			logger.error("Could not configure database persistence for unit: " + unit, ex); //$NON-NLS-1$
			// Wrapping keeps the constructor free of checked exceptions, so the static getters can
			// build instances lazily.
			throw new RuntimeException(ex);
		}

		// Returns false once this unit has been checked, so only the first instance per unit since
		// the last reinitialization pays for validation and migration.
		if (isValidateSchema()) {
			try {
				// The RuntimeException thrown here for missing tables is caught just below like
				// any other exception. Because it is not a PersistenceException it gets wrapped
				// again without a message.
				if (!allTablesExist()) {
					String message = ModuleCore.resources.get("autogen.utils.JpaUtil.str.59");
					bangTheUserOverTheHead(message);
					throw new RuntimeException(message);
				}
			} catch (Exception ex) {
				String message = null;
				// A known cause chain is turned into a user hint, shown, and then thrown as the
				// message. Other failures are wrapped unchanged.
				if (ex instanceof PersistenceException) {
					message = getCustomizedMsgForPersistenceException((PersistenceException) ex);
				}
				if (message != null) {
					bangTheUserOverTheHead(message);
					throw new RuntimeException(message, ex);
				}
				throw new RuntimeException(ex);
			}
			
			// The class lock keeps migrations of different instances from running at the same
			// time.
			synchronized(JpaUtil.class) {
				migrateSchema();
			}
		}
	}

	/** 
	 * Try to discover which exception or error has occured and give the user some hint as 
	 * to how they could resolve this problem.
	 * @param ex a persistencde exception. 
	 * @return a hint on how the user could resolve the exception, or <code>null</code> hint 
	 * could be made.
	 */
	private static String getCustomizedMsgForPersistenceException(PersistenceException ex) {
		String message = null;
		// Only two cause chains are recognized. A setup failure caused by ClassNotFoundException
		// means the JDBC driver is missing, and a database failure caused by the pool's
		// CannotAcquireResourceException means no connection could be made. Anything else yields
		// null.
		Throwable cause = ex.getCause();
		if (cause instanceof  EntityManagerSetupException) {
			Throwable cause2 = ((EntityManagerSetupException)cause).getInternalException().getCause();
			if (cause2 instanceof ClassNotFoundException) {
				message = ModuleCore.resources.get("jpautil.jdbc.jar.unavailable");
			}
		}
		else if (cause instanceof DatabaseException) {
			Throwable cause2 = ((DatabaseException)cause).getInternalException().getCause();
			if (cause2 instanceof CannotAcquireResourceException) {
				message = ModuleCore.resources.get("jpautil.connect.to.db.failed");
			}
		}
		return message;
	}
	
	/**
	 * Frames the message in the log, then shows a GUI error dialog when the app id is 0 and prints
	 * to standard error otherwise.
	 */
	private void bangTheUserOverTheHead(String message) {
		logger.error("==== #################################### ===="); //$NON-NLS-1$
		logger.error(message);
		logger.error("==== #################################### ===="); //$NON-NLS-1$
		if (Environment.getAppId() == 0) {
			LisaGuiPanel.errorMsg(null, ModuleCore.resources.get("autogen.utils.JpaUtil.str.60"), message);
		} else {
			System.err.println(message);
		}
	}
	
	/**
	 * Returns the live map, so changes made by a caller affect later getFactory calls only while
	 * the factory for the unit does not exist yet.
	 */
	public Map<String, String> getInitProps() {
		return initProps;
	}

	public boolean isValidateSchema() {
		// The unit's own validateschema property decides, with false when it is absent.
		boolean validateSchema = TestExec.convertStateBoolean(initProps.get(PROP_VALIDATE_SCHEMA), false);
		
		// always validate the schema for app id 3
		if (Environment.getAppId() == 3) {
			// App id 3 validates regardless of the property.
			validateSchema = true;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Validate schema for " + unit + ": " + validateSchema); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// A unit missing from the map counts as not yet checked.
		Boolean alreadyChecked = schemaChecked.get(unit);
		if (alreadyChecked == null) {
			alreadyChecked = false;
		}
		
		return validateSchema && !alreadyChecked;
	}

	/**
	 * Always asks the pool for the reporting connection info, whatever unit this instance is bound
	 * to.
	 */
	public String[] getDBConnectInfo() {
		return ConnectionPoolManager.getInstance().getDbConnectInfo("reporting"); //$NON-NLS-1$
	}
	
	/** 
	 * Check that all tables registered with our ORM exist in the database of this unit.
	 * @return <code>true</code> if all tables are present, <code>false</code> if not.
	 * @throws Exception if a bad happened.
	 */
	@SuppressWarnings("by2")
	private synchronized boolean allTablesExist() throws Exception {
		// Compares the tables mapped by the ORM descriptors with the tables the JDBC metadata
		// reports. Every missing table is reported to the user, and the result is false if any is
		// missing.
		EntityManager localEm = null;
		Connection conn = null;

		try {

			// A throwaway manager whose open transaction is rolled back and closed in the outer
			// finally.
			localEm = getFactory(unit, initProps).createEntityManager();
			localEm.getTransaction().begin();

			// grab the datasource for this particular persistence unit
			ConnectionPoolManager cpm = ConnectionPoolManager.getInstance();
			// VSE and "itko-dradis" use their own pool data sources, and every other unit uses the
			// reporting data source.
			conn = (VSE_PERSIST_UNIT.equals(unit)) ? cpm.getVseDataSource().getConnection() : 
				(DRADISCACHE_PERSIST_UNIT.equals(unit)) ? cpm.getDradisCacheDataSource().getConnection() : 
				cpm.getReportingDataSource().getConnection();

			try {

				// without a usable connection, don't validate tables
				if (conn == null || conn.isClosed()) {
					// Returning true here means validation passes without any check when no usable
					// connection is available.
					logger.debug("Can't get a connection from eclipselink so we are not validating tables"); //$NON-NLS-1$
					return true;
				}
				
				// grab the platform for compatibility work
				final Platform platform = ((JpaEntityManager) localEm).getActiveSession().getDatasourcePlatform(); 

				// MSSQL Server: disable the SVSE_TRANSACTIONS0 index
				if (platform.isSQLServer()) {
					// A failure here is logged at debug level and the index stays as it was.
					try {
						Statement s = conn.createStatement();
						s.execute("ALTER INDEX [SVSE_TRANSACTIONS0] ON [SVSE_TRANSACTIONS] DISABLE"); //$NON-NLS-1$
						s.close();
					} catch (SQLException ex) {
						// leave it enabled if this fails
						logger.debug("Could not disable index??", ex); //$NON-NLS-1$
					}
				}

				// Descriptor table names are uppercased by filterOutOldVseTables, and the fixed
				// SVSE table list is left out of the required set.
				Set<String> ourTables = new HashSet<String>();
				EntityManagerImpl emi = (EntityManagerImpl)localEm.getDelegate();
				final ServerSession session = emi.getServerSession(); 
				final Map<Class, ClassDescriptor> descriptors = session.getDescriptors(); 
				for (ClassDescriptor cd : descriptors.values()) {
					ourTables.addAll(filterOutOldVseTables(cd.getTableNames()));
				}
				 
				if (platform.isMySQL()) {
					Set<String> tmpTable = new HashSet<String>(ourTables);
					ourTables.clear();
					for (String s : tmpTable) {
						ourTables.add(s.toUpperCase());
					}
				}
				
				// The metadata query is unfiltered, so every visible table of type TABLE in any
				// schema counts as present.
				DatabaseMetaData dmd = conn.getMetaData();
				
				Set<String> allTables = new HashSet<String>();
				ResultSet rs = dmd.getTables(null, null, null, new String[] { TABLE });
				while (rs.next()) {
					String tableName = rs.getString(TABLE_NAME);
					// On MySQL, the database names are uppercased to match the uppercased
					// descriptor names. On other platforms the reported names are compared as they
					// come.
					if (platform.isMySQL()) {
						tableName = tableName.toUpperCase();
					}
					allTables.add(tableName);
				}
				 
				if (logger.isDebugEnabled()) {
					logger.debug("Our tables: " + ourTables); //$NON-NLS-1$
					logger.debug("All tables: " + allTables); //$NON-NLS-1$
				}
				
				boolean haveAlltables = true;
				
				// Reports each missing table separately rather than stopping at the first, so the
				// user sees the full list.
				for (String ourTable : ourTables) {
					if (!allTables.contains(ourTable)) {
						bangTheUserOverTheHead(ModuleCore.resources.get("autogen.utils.JpaUtil.str.64", ourTable));
						haveAlltables = false;
					}
				}
				
				// DB2 and Oracle get one extra platform-specific hint after the per-table
				// messages.
				if ((! haveAlltables) && platform.isDB2()) {
					bangTheUserOverTheHead(ModuleCore.resources.get("autogen.utils.JpaUtil.str.65")); //$NON-NLS-1$
				}

				if ((! haveAlltables) && platform.isOracle()) {
					bangTheUserOverTheHead(ModuleCore.resources.get("autogen.utils.JpaUtil.str.66")); //$NON-NLS-1$
				}
				 
				return haveAlltables;
				
			} finally {
				// Closes the pool connection before the outer finally marks the unit checked and
				// rolls back the manager's transaction.
				if (conn != null) {
					conn.close();
				}
			}
			
		} catch (Exception e) {
			// The exception is logged here, and the caller, the constructor, wraps it into
			// RuntimeException.
			logger.error("Exception raised checking table existence: " + e.getMessage(), e); //$NON-NLS-1$
			throw e;

		} finally {

			// we went through the whole thing, no need to do it again
			schemaChecked.put(unit, true);

			// Rolls back only if the transaction is still active, then closes the manager on both
			// the success and the failure path.
			if (localEm != null) {
				if (localEm.getTransaction().isActive()) {
					localEm.getTransaction().rollback();
				}
				localEm.close();
			}
		}
	}

	
	/**
	 * Returns the uppercased names of the given tables minus the fixed SVSE list. For example,
	 * "svse_requests" is dropped and "hst_step_run" becomes "HST_STEP_RUN". Duplicates collapse
	 * because the result is a set.
	 */
	private Collection<? extends String> filterOutOldVseTables(Vector<String> tableNames) {
		final String tables[] = new String[]{
				"SVSE_CHILD_TXNS", //$NON-NLS-1$
				"SVSE_CONVERSATIONS", //$NON-NLS-1$
				"SVSE_CONV_TXN_QUITTERS", //$NON-NLS-1$
				"SVSE_CONV_TXN_RESETTERS", //$NON-NLS-1$
				"SVSE_REQUESTS", //$NON-NLS-1$
				"SVSE_RESPONSES", //$NON-NLS-1$
				"SVSE_SNAPSHOTS", //$NON-NLS-1$
				"SVSE_SPECIFIC_TXNS", //$NON-NLS-1$
				"SVSE_STATELESS_TXNS", //$NON-NLS-1$
				"SVSE_TRAFFIC", //$NON-NLS-1$
				"SVSE_TRAFFIC_SVSE_TRANSACTIONS", //$NON-NLS-1$
				"SVSE_TRANSACTIONS"};		 //$NON-NLS-1$
		// Entries are compared after uppercasing, so the list must stay in uppercase.
		List<String> filteredTables = Arrays.asList(tables);
		Set<String> ret = new HashSet<String>();
		for (String s : tableNames) {
			s = s.toUpperCase();
			if (! filteredTables.contains(s)) {
				ret.add(s);
			}
		}
		return ret;
	}

	/**
	 * Only the reporting unit runs migrations from here. Other units pass through without changes.
	 */
	private void migrateSchema() {
		if (VSE_PERSIST_UNIT.equals(unit)) {
			//@ VSE schema migration is disabled.
		}
		if (RPT_PERSIST_UNIT.equals(unit)) {
			migrateReportingSchema();
		}
	}
	/**
	 * Reads every key and value pair from HST_SCHEMA_METADATA into a map. A missing table makes
	 * the query throw SQLException, which migrateReportingSchema handles by rolling back. Close
	 * failures are only logged.
	 */
	private Map<String, String> getReportingSchemaProps(Connection c) throws SQLException {
		Map<String, String> props = new HashMap<String, String>();
		Statement st = null;
		ResultSet rs = null;
		try {
			st = c.createStatement();
			rs = st.executeQuery("SELECT METADATA_KEY, METADATA_VALUE FROM HST_SCHEMA_METADATA"); //$NON-NLS-1$
			while(rs.next()) {
				String key = rs.getString(1);
				String value = rs.getString(2);
				props.put(key, value);
			}
		} finally {
			if(rs != null) {
				try {
					rs.close();
				} catch(SQLException e) {
					logger.error(e.getMessage(), e);
				}
			}
			if(st != null) {
				try {
					st.close();
				} catch(SQLException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
		logger.info("Reports schema version " + props); //$NON-NLS-1$
		return props;
	}
	
	/**
	 * Updates the value of an existing key. A missing key matches no row, so
	 * setReportingSchemaVersion checks first and inserts instead.
	 */
	private void updateReportingSchemaProp(Connection c, String key, String value) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = c.prepareStatement("update HST_SCHEMA_METADATA set METADATA_VALUE = ? where METADATA_KEY = ?"); //$NON-NLS-1$
			ps.setString(1, value);
			ps.setString(2, key);
			ps.executeUpdate();
		} finally {
			if(ps != null) {
				try {
					ps.close();
				} catch(SQLException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}		
	}
	
	/**
	 * Adds a new key and value row. It is used only when the key is not yet present.
	 */
	private void insertReportingSchemaProp(Connection c, String key, String value) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = c.prepareStatement("insert into HST_SCHEMA_METADATA (METADATA_KEY, METADATA_VALUE) values (?, ?)"); //$NON-NLS-1$
			ps.setString(1, key);
			ps.setString(2, value);
			ps.executeUpdate();
		} finally {
			if(ps != null) {
				try {
					ps.close();
				} catch(SQLException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}				
	}

	/**
	 * Reads the table again and either inserts or updates the version row, so the table keeps one
	 * version row.
	 */
	private void setReportingSchemaVersion(Connection c, int v) throws SQLException {
		Map<String, String> schemaProps = getReportingSchemaProps(c);
		String versionInDb = schemaProps.get(REPORT_SCHEMA_VERSION_KEY);
		if(versionInDb == null) {
			insertReportingSchemaProp(c, REPORT_SCHEMA_VERSION_KEY, Integer.toString(v));
		} else {
			updateReportingSchemaProp(c, REPORT_SCHEMA_VERSION_KEY, Integer.toString(v));
		}
	}

	/**
	 * Reads the stored version as an integer.
	 */
	private int getReportingSchemaVersion(Connection c) throws SQLException {
		Map<String, String> schemaProps = getReportingSchemaProps(c);
		String v = schemaProps.get(REPORT_SCHEMA_VERSION_KEY);
		// A missing value or one that cannot be parsed counts as 0, which the caller treats as a
		// new database and upgrades from the first step.
		int version = 0;
		if (v != null) {
			try {
				version = Integer.parseInt(v);
			} catch(NumberFormatException nfe) {
				logger.warn("unable to parse reporting schema version: " + v); //$NON-NLS-1$
			}
		}
		return version;
	}
	
	/** Upgrades the reporting schema step by step up to {@link #REPORTING_SCHEMA_VERSION}. */
	private synchronized void migrateReportingSchema() {

		// Runs every step from the stored version up to REPORTING_SCHEMA_VERSION on a single
		// connection inside one transaction, then records the new version. For example, a stored
		// version of 9 runs steps 9, 10 and 11 and then stores 12. A stored version of 12 runs
		// nothing and stores nothing.
		EntityManager em = null;
		Connection c = null;
		
		boolean updateSchemaVersion = false;
		
		try {
			// Uses the shared factory of this unit. The manager and the connection are both closed
			// in the finally block.
			em = getFactory().createEntityManager();
			em.getTransaction().begin();

			// The unit of work gives access to the physical connection, so raw DDL runs inside the
			// same transaction.
			final UnitOfWorkImpl unitOfWork = (UnitOfWorkImpl)((JpaEntityManager)em.getDelegate()).getActiveSession();
			final Platform platform = ((JpaEntityManager) em).getActiveSession().getDatasourcePlatform(); 
			
			// Starting the transaction early binds a database connection to the unit of work
			// before any query, so the accessor below has one to return.
			unitOfWork.beginEarlyTransaction();
			c = unitOfWork.getAccessor().getConnection();

			// Version 0 covers both a missing version row and a value that could not be parsed.
			int currentVer = getReportingSchemaVersion(c);
	
			// The flag is static, so the version 7 and 9 steps of this run read it as well.
			if(currentVer == 0) {
				newDatabase = true;
			}
			
			// Each step is applied in turn, so no version is skipped. A failed SQL statement
			// inside a step is logged but does not stop the loop, and the final version is still
			// written.
			for(; currentVer < REPORTING_SCHEMA_VERSION; ++currentVer) {
				updateSchemaVersion = true;
				doMigrateReportingSchema(c, platform, currentVer);
			}

			// Runs only if at least one step ran, so an up-to-date database is not written to.
			if (updateSchemaVersion) {
				setReportingSchemaVersion(c, currentVer);
			}
			// Only SQLException is caught below. Other failures propagate after the finally block
			// closes the connection and the manager.
			em.getTransaction().commit();
		} catch (SQLException sqle) {
			// Rolls back the version update and any DDL the platform keeps transactional, then
			// returns quietly so the constructor carries on.
			if((em != null) && (em.getTransaction() != null)) {
				em.getTransaction().rollback();
			}
			logger.error("Error upgrading reporting schema", sqle); //$NON-NLS-1$
			return;
		} finally {
			try {
				if (c != null) {
					c.close();
				}
			} catch (SQLException ex) {
				logger.error(ex.getMessage(), ex);
			}
			if (em != null && em.isOpen()) {
				em.close();
			}
		}
	}
	
	/**
	 * Applies one numbered upgrade step. Each case brings the schema from that version to the
	 * next, so the cases must stay in sync with the loop bound REPORTING_SCHEMA_VERSION. A number
	 * with no case does nothing.
	 */
	private void doMigrateReportingSchema(Connection c, Platform platform, int schemaVersion) {
		switch(schemaVersion) {
		case 0:
			executeSqlStatements(c, rptSchema0Sqls);
			break;
		// Step 1 is done in code because it must copy data between columns and quote the column
		// name on Derby.
		case 1:
			migrateCycleColumn(c, platform, schemaVersion);
			break;
		// Step 2 adds PAR_SUB_NAME only when a probe query shows the column is missing.
		case 2:
			migrateParSubNameColumn(c, platform, schemaVersion);
			break;
		case 3:
			executeSqlStatements(c, rptSchema3Sqls);
			break;
		case 4:
			executeSqlStatements(c, rptSchema4Sqls);
			break;
		// Step 5 drops two percentile columns and adds the newer percentile and margin columns
		// with types for each platform.
		case 5:
			migratePerfSummaryColumnChanges(c, platform);
			break;
		case 6:
			executeSqlStatements(c, rptSchema6Sqls);
			break;
		case 7:
			// Skipped when the run started from version 0, so only databases that already had a
			// version get the screenshot columns here. The column types come from getStringDDL and
			// the binary DDL for the dialect.
			if (!newDatabase) {
				String[] statements = {
					"ALTER TABLE HST_STEP_RUN ADD SCREENSHOT_FORMAT " + getStringDDL(platform, DEFAULT_STRING_LEN), //$NON-NLS-1$
					"ALTER TABLE HST_STEP_RUN ADD SCREENSHOT " + SchemaPersister.getBinaryDDL(getDialect(platform))}; //$NON-NLS-1$
				executeSqlStatements(c, statements);
			}
			break;
		case 8:
			executeSqlStatements(c, rptSchema8Sqls);
			break;
		case 9:
			if (!newDatabase) {
				// Old indexes are dropped only on databases that already had a version, with
				// errors ignored, before the replacement indexes and views below are created.
				executeSqlStatements(c, (platform.isSQLServer() || platform.isMySQL()) ? rptSchema9DropSqlsSQLServerMySQL : rptSchema9DropSqlsOracleDB2Derby, true);
			}
			executeSqlStatements(c, rptSchema9Sqls);
			break;
		case 10:
			executeSqlStatements(c, rptSchema10Sqls);
			break;
		case 11:
			executeSqlStatements(c, rptSchema11Sqls);
			break;
		default:
		}
	}
	
	/**
	 * Runs the statements in array order on one connection. Failures are logged per statement and
	 * never stop the remaining ones.
	 */
	private void executeSqlStatements(Connection c, String[] sqlStatements, boolean ignoreError) {
		for (int i = 0; i < sqlStatements.length; i++) {
			executeSqlStatement(c, sqlStatements[i], ignoreError);
		}
	}
	
	private void executeSqlStatements(Connection c, String[] sqlStatements) {
		executeSqlStatements(c, sqlStatements, false);
	}
	
	/**
	 * Errors are never rethrown. With ignoreError they are logged as warnings without a stack
	 * trace, otherwise as errors with one.
	 */
	private void executeSqlStatement(Connection c, String sqlStatement, boolean ignoreError) {
		try {
			// The statement is not closed here. It stays open until the caller closes the
			// connection.
			c.createStatement().execute(sqlStatement);
			logger.debug(sqlStatement);
		} catch(SQLException sqle) {
			if (!ignoreError) {
				logger.error("Error updating reporting schema: " + sqlStatement, sqle); //$NON-NLS-1$
			} else {
				logger.warn("reporting schema update: " + sqlStatement + ": " + sqle.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
	private void executeSqlStatement(Connection c, String sqlStatement) {
		executeSqlStatement(c, sqlStatement, false);
	}

	/**
	 * Probes for the PAR_SUB_NAME column with a query that fails if the column is missing. The
	 * column is added only when the probe throws, and an error while adding it is logged.
	 */
	private void migrateParSubNameColumn(Connection c, Platform platform, int version) {
		Statement st = null;
		ResultSet rs = null;
		boolean parSubName = false;
		try {
			// The row count itself is not used. Only whether the query succeeds matters.
			String sql = "SELECT COUNT(*) FROM HST_STEP_RUN WHERE PAR_SUB_NAME IS NULL"; //$NON-NLS-1$
			rs = c.createStatement().executeQuery(sql);
			parSubName = true;
			logger.info("Database schema version " + version + " is correct"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (SQLException sqle) {
		} finally {
			if(rs != null) {
				try {
					rs.close();
				} catch(SQLException sqle) {
				}
			}
			if(st != null) {
				try {
					st.close();
				} catch(SQLException sqle) {
				}
			}
		}
		// Reached only when the probe threw, which this code takes to mean the column is missing.
		if(!parSubName) {
			try {
				String sql = "ALTER TABLE HST_STEP_RUN ADD PAR_SUB_NAME " + getStringDDL(platform, DEFAULT_STRING_LEN); //$NON-NLS-1$
				st = c.createStatement();
				st.execute(sql);
				st.close();
				logger.info("Database schema version " + version + " adding HST_STEP_RUN.PAR_SUB_NAME column"); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (SQLException sqle) {
				logger.error("Error updating to schema version " + version, sqle); //$NON-NLS-1$
			}
			finally {
				if(st != null) {
					try {
						st.close();
					} catch(SQLException sqle) {
					}
				}
			}
		}
	}
	
	/**
	 * Replaces the CYCLE column of HST_CYCLE_RUN with CYCLE_NUM. Once a probe shows CYCLE_NUM is
	 * missing, it adds the column, copies the values from CYCLE, commits and drops CYCLE. If the
	 * probe succeeds, nothing is changed.
	 */
	private void migrateCycleColumn(Connection c, Platform platform, int version) {
		Statement st = null;
		ResultSet rs = null;
		boolean cycleNum = false;
		try {
			// Success of this query means CYCLE_NUM already exists and the whole step is skipped.
			String sql = "SELECT COUNT(*) FROM HST_CYCLE_RUN WHERE CYCLE_NUM = 0"; //$NON-NLS-1$
			rs = c.createStatement().executeQuery(sql);
			cycleNum = true;
			logger.info("Database schema version " + version + " is correct"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (SQLException sqle) {
		} finally {
			if(rs != null) {
				try {
					rs.close();
				} catch(SQLException sqle) {
				}
			}
			if(st != null) {
				try {
					st.close();
				} catch(SQLException sqle) {
				}
			}
		}
		if(!cycleNum) {
			try {
				String sql = "ALTER TABLE HST_CYCLE_RUN ADD CYCLE_NUM " + getNumberDDL(platform); //$NON-NLS-1$
				st = c.createStatement();
				st.execute(sql);
				st.close();
				logger.info("Database schema version " + version + " adding CYCLE_NUM column"); //$NON-NLS-1$ //$NON-NLS-2$
				// On Derby the old column name is written quoted, which is why this step is done
				// in code.
				if (!platform.isDerby()) {
					sql = "UPDATE HST_CYCLE_RUN SET CYCLE_NUM = CYCLE"; //$NON-NLS-1$
				} else {
					sql = "UPDATE HST_CYCLE_RUN SET CYCLE_NUM = \"CYCLE\""; //$NON-NLS-1$
				}
				st = c.createStatement();
				st.execute(sql);
				// The copy is committed before the drop, so the CYCLE_NUM values are kept even if
				// the drop fails.
				c.commit();
				st.close();
				logger.info("Database schema version " + version + " copy from CYCLE column to CYCLE_NUM column"); //$NON-NLS-1$ //$NON-NLS-2$
				if (!platform.isDerby()) {
					sql = "ALTER TABLE HST_CYCLE_RUN DROP COLUMN CYCLE"; //$NON-NLS-1$
				} else {
					sql = "ALTER TABLE HST_CYCLE_RUN DROP COLUMN \"CYCLE\""; //$NON-NLS-1$
				}
				st = c.createStatement();
				st.execute(sql);
				st.close();
				logger.info("Database schema version " + version + " dropping CYCLE column"); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (SQLException sqle) {
				logger.error("Error updating to schema version " + version, sqle); //$NON-NLS-1$
			}
			finally {
				if(st != null) {
					try {
						st.close();
					} catch(SQLException sqle) {
					}
				}
			}
		}
	}
	
	/**
	 * Drops PERCENTILE_10 and PERCENTILE_25 where their probe succeeds, then adds each of six
	 * newer columns whose probe fails, using the statement for the detected platform.
	 */
	private void migratePerfSummaryColumnChanges(Connection c, Platform platform) {
		try {
			// If either statement throws, the warning below is logged and the next column is
			// tried.
			String sql = "SELECT PERCENTILE_10 FROM HST_PERF_SUMMARY"; //$NON-NLS-1$
			c.createStatement().executeUpdate(sql);
			sql = "ALTER TABLE HST_PERF_SUMMARY DROP COLUMN PERCENTILE_10"; //$NON-NLS-1$
			c.createStatement().executeUpdate(sql);
		}
		catch(SQLException sqle) {
			logger.warn("The \"PERCENTILE_10\" column may have already been dropped."); //$NON-NLS-1$
		}
		try {
			String sql = "SELECT PERCENTILE_25 FROM HST_PERF_SUMMARY"; //$NON-NLS-1$
			c.createStatement().executeUpdate(sql);
			sql = "ALTER TABLE HST_PERF_SUMMARY DROP COLUMN PERCENTILE_25"; //$NON-NLS-1$
			c.createStatement().executeUpdate(sql);
		}
		catch(SQLException sqle) {
			logger.warn("The \"PERCENTILE_25\" column may have already been dropped."); //$NON-NLS-1$
		}
		// The WHERE 1=2 probes return no rows but fail when the column does not exist.
		List<String> testStatements = new ArrayList<String>();
		testStatements.add("SELECT PERCENTILE_92 FROM HST_PERF_SUMMARY WHERE 1=2"); //$NON-NLS-1$
		testStatements.add("SELECT PERCENTILE_95 FROM HST_PERF_SUMMARY WHERE 1=2"); //$NON-NLS-1$
		testStatements.add("SELECT PERCENTILE_97 FROM HST_PERF_SUMMARY WHERE 1=2"); //$NON-NLS-1$
		testStatements.add("SELECT PERCENTILE_99 FROM HST_PERF_SUMMARY WHERE 1=2"); //$NON-NLS-1$
		testStatements.add("SELECT MARGIN_ERR_92 FROM HST_PERF_SUMMARY WHERE 1=2"); //$NON-NLS-1$
		testStatements.add("SELECT MARGIN_ERR_97 FROM HST_PERF_SUMMARY WHERE 1=2"); //$NON-NLS-1$

		// These five lists run parallel to testStatements. Index i in each list must add the
		// column that probe i checks, so entries must be added or removed at the same position in
		// all of them.
		List<String> rawAddDerbyStatements = new ArrayList<String>();
		rawAddDerbyStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD COLUMN PERCENTILE_92 FLOAT"); //$NON-NLS-1$
		rawAddDerbyStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD COLUMN PERCENTILE_95 FLOAT"); //$NON-NLS-1$
		rawAddDerbyStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD COLUMN PERCENTILE_97 FLOAT"); //$NON-NLS-1$
		rawAddDerbyStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD COLUMN PERCENTILE_99 FLOAT"); //$NON-NLS-1$
		rawAddDerbyStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD COLUMN MARGIN_ERR_92 FLOAT"); //$NON-NLS-1$
		rawAddDerbyStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD COLUMN MARGIN_ERR_97 FLOAT"); //$NON-NLS-1$
		
		List<String> rawAddOracleStatements = new ArrayList<String>();
		rawAddOracleStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD (PERCENTILE_92 NUMBER(19,4))"); //$NON-NLS-1$
		rawAddOracleStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD (PERCENTILE_95 NUMBER(19,4))"); //$NON-NLS-1$
		rawAddOracleStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD (PERCENTILE_97 NUMBER(19,4))"); //$NON-NLS-1$
		rawAddOracleStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD (PERCENTILE_99 NUMBER(19,4))"); //$NON-NLS-1$
		rawAddOracleStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD (MARGIN_ERR_92 NUMBER(19,4))"); //$NON-NLS-1$
		rawAddOracleStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD (MARGIN_ERR_97 NUMBER(19,4))"); //$NON-NLS-1$

		List<String> rawAddMySqlStatements = new ArrayList<String>();
		rawAddMySqlStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD COLUMN PERCENTILE_92 DOUBLE"); //$NON-NLS-1$
		rawAddMySqlStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD COLUMN PERCENTILE_95 DOUBLE"); //$NON-NLS-1$
		rawAddMySqlStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD COLUMN PERCENTILE_97 DOUBLE"); //$NON-NLS-1$
		rawAddMySqlStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD COLUMN PERCENTILE_99 DOUBLE"); //$NON-NLS-1$
		rawAddMySqlStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD COLUMN MARGIN_ERR_92 DOUBLE"); //$NON-NLS-1$
		rawAddMySqlStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD COLUMN MARGIN_ERR_97 DOUBLE"); //$NON-NLS-1$

		List<String> rawAddSqlServerStatements = new ArrayList<String>();
		rawAddSqlServerStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD PERCENTILE_92 FLOAT(32)"); //$NON-NLS-1$
		rawAddSqlServerStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD PERCENTILE_95 FLOAT(32)"); //$NON-NLS-1$
		rawAddSqlServerStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD PERCENTILE_97 FLOAT(32)"); //$NON-NLS-1$
		rawAddSqlServerStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD PERCENTILE_99 FLOAT(32)"); //$NON-NLS-1$
		rawAddSqlServerStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD MARGIN_ERR_92 FLOAT(32)"); //$NON-NLS-1$
		rawAddSqlServerStatements.add("ALTER TABLE HST_PERF_SUMMARY ADD MARGIN_ERR_97 FLOAT(32)"); //$NON-NLS-1$
	
		List<String> rawAddDb2Statements = new ArrayList<String>();
		rawAddDb2Statements.add("ALTER TABLE HST_PERF_SUMMARY ADD PERCENTILE_92 FLOAT"); //$NON-NLS-1$
		rawAddDb2Statements.add("ALTER TABLE HST_PERF_SUMMARY ADD PERCENTILE_95 FLOAT"); //$NON-NLS-1$
		rawAddDb2Statements.add("ALTER TABLE HST_PERF_SUMMARY ADD PERCENTILE_97 FLOAT"); //$NON-NLS-1$
		rawAddDb2Statements.add("ALTER TABLE HST_PERF_SUMMARY ADD PERCENTILE_99 FLOAT"); //$NON-NLS-1$
		rawAddDb2Statements.add("ALTER TABLE HST_PERF_SUMMARY ADD MARGIN_ERR_92 FLOAT"); //$NON-NLS-1$
		rawAddDb2Statements.add("ALTER TABLE HST_PERF_SUMMARY ADD MARGIN_ERR_97 FLOAT"); //$NON-NLS-1$

		// Each column is checked on its own, so a database with only some of the columns gets just
		// the missing ones.
		for (int i = 0; i < testStatements.size(); i++) {
			try {
				c.createStatement().execute(testStatements.get(i));
			} catch (SQLException sqle) {
				// The checks are separate ifs rather than else-ifs, so a platform matching more
				// than one check would run more than one statement. A platform matching none gets
				// no column.
				if (platform.isDB2()) {
					executeSqlStatement(c, rawAddDb2Statements.get(i));
				}
				if (platform.isDerby()) {
					executeSqlStatement(c, rawAddDerbyStatements.get(i));
				}
				if (platform.isMySQL()) {
					executeSqlStatement(c, rawAddMySqlStatements.get(i));
				}
				// Oracle and Oracle 9 share the NUMBER(19,4) statements.
				if (platform.isOracle() || platform.isOracle9()) {
					executeSqlStatement(c, rawAddOracleStatements.get(i));
				}
				if (platform.isSQLServer()) {
					executeSqlStatement(c, rawAddSqlServerStatements.get(i));
				}
				
			}	
		}
	}
	
	/** Perform any necessary fixup jobs on the VSE schema. */
	@SuppressWarnings("unused")
	private void migrateVSESchema() {
		int schemaVersion = LisaPrefs.getInt("VSE_SCHEMA_VERSION", 0); //$NON-NLS-1$
		int originalVersion = schemaVersion;

		EntityManager em = null;
		Connection c = null;
		try {
			if (schemaVersion < 1) {
				try {
					if (em == null) {
						em = getFactory().createEntityManager();
					}
					c = ConnectionPoolManager.getInstance().getVseDataSource().getConnection();
					final Platform platform = ((JpaEntityManager)em).getActiveSession().getDatasourcePlatform(); 

					verifyColumn(c, "SVSE_TRANSACTIONS", "ENABLED",  //$NON-NLS-1$ //$NON-NLS-2$
							getBooleanDDL(platform),
							"update SVSE_TRANSACTIONS set ENABLED=1"); //$NON-NLS-1$
					schemaVersion = 1;
					c.close();

				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					//@todo: should we throw an exception here?
				}
			}
			
			if (schemaVersion == 1) {
				try {
					if (em == null) {
						em = getFactory().createEntityManager();
					}
					final Platform platform = ((JpaEntityManager)em).getActiveSession().getDatasourcePlatform(); 
					c = ConnectionPoolManager.getInstance().getVseDataSource().getConnection();

					verifyColumn(c, "SVSE_REQUESTS", "MATCH_SCRIPT", //$NON-NLS-1$ //$NON-NLS-2$
							getCLOBDDL(platform, 4096), null);
					verifyColumn(c, "SVSE_TRANSACTIONS", "ALLOW_DUP_SPECIFICS", //$NON-NLS-1$ //$NON-NLS-2$
							getBooleanDDL(platform), null);
					verifyColumn(c, "SVSE_TRAFFIC", "SERVICE_IMAGE_VERSION", //$NON-NLS-1$ //$NON-NLS-2$
							getStringDDL(platform, 8), null);
					verifyColumn(c, "SVSE_SNAPSHOTS", "SIZE_IN_BYTES", //$NON-NLS-1$ //$NON-NLS-2$
							getNumberDDL(platform), null);
					verifyColumn(c, "SVSE_TRANSACTIONS", "DECLINES_BEING_CURRENT", //$NON-NLS-1$ //$NON-NLS-2$
							getBooleanDDL(platform), null);
					schemaVersion = 2;
					c.close();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
			if (schemaVersion == 2) {
				try {
					if (em == null) {
						em = getFactory().createEntityManager();
					}
					c = ConnectionPoolManager.getInstance().getVseDataSource().getConnection();
					final Platform platform = ((JpaEntityManager)em).getActiveSession().getDatasourcePlatform(); 

					verifyColumn(c, "SVSE_CONVERSATIONS", 
							"CONVERSATION_NAME", getStringDDL(platform, DEFAULT_STRING_LEN), null); //$NON-NLS-1$
					verifyColumn(c, "SVSE_REQUESTS", "DISABLE_MATCH_SCRIPT",  //$NON-NLS-1$ //$NON-NLS-2$
							getBooleanDDL(platform), null);
					schemaVersion = 3;
					c.close();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
			
			// ADD THESE NEW SCHEMA CHECKS AND UPGRADES HERE, THINK AHEAD

			if (originalVersion != schemaVersion) {
				LisaPrefs.setPersistentPref("VSE_SCHEMA_VERSION", new Integer(schemaVersion)); //$NON-NLS-1$
				LisaPrefs.savePersistentPrefs(true);
			}
		} finally {
			try {
				if (c != null) {
					c.close();
				}
			} catch (SQLException ex) {
				logger.error(ex.getMessage(), ex);
			}
			if (em != null && em.isOpen()) {
				em.close();
			}
		}
	}
	
	/**
	 * Maps the platform to the dialect name passed to SchemaPersister.getBinaryDDL. The first
	 * check that matches wins, and an unmatched platform gives "unknown".
	 */
	private final String getDialect(Platform platform) {
		if (platform.isDerby()) { return "derby"; } //$NON-NLS-1$
		if (platform.isOracle()) { return "oracle"; } //$NON-NLS-1$
		if (platform.isSQLServer()) { return "sqlserver"; } //$NON-NLS-1$
		if (platform.isPostgreSQL()) { return "postgres"; } //$NON-NLS-1$
		if (platform.isMySQL()) { return "mysql"; } //$NON-NLS-1$
		if (platform.isDB2()) { return "db2"; } //$NON-NLS-1$
		return "unknown"; //$NON-NLS-1$
	}
	
	/**
	 * For example, size 255 gives "VARCHAR2(255)" on Oracle and "VARCHAR(255)" on every other
	 * platform.
	 */
	private final String getStringDDL(Platform platform, int size) {
		String type = (platform.isOracle() ? "VARCHAR2" : "VARCHAR"); //$NON-NLS-1$ //$NON-NLS-2$
		return type + "(" + size + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Gives NUMBER on Oracle, NUMERIC on Derby and INTEGER on DB2 and every other platform.
	 */
	private final String getNumberDDL(Platform platform) {
		String type = (platform.isOracle() ? "NUMBER" : //$NON-NLS-1$
			platform.isDB2() ? "INTEGER" : platform.isDerby() ? "NUMERIC" : "INTEGER"); //$NON-NLS-1$ //$NON-NLS-2$
		return type;
	}
	
	@NonNls
	private final String getCLOBDDL(Platform platform, int size) {
		// For example, size 4096 gives "TEXT(4096)" on SQL Server and MySQL, "CLOB" on Oracle and
		// "CLOB(4096)" elsewhere. A size of 0 or less gives the bare type name on every platform.
		String type = "CLOB"; //$NON-NLS-1$
		
		if (platform.isSQLServer()) {
			type = "TEXT"; //$NON-NLS-1$
		} else if (platform.isMySQL()) {
			type = "TEXT"; //$NON-NLS-1$
		}
		
		if ((size > 0) && (! platform.isOracle())) {
			type = type + "(" + size + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return type;
	}
	
	@NonNls
	private final String getBooleanDDL(Platform platform) {
		// Gives number on Oracle, int on SQL Server and MySQL, and smallint on every other
		// platform.
		String type = "smallint"; //$NON-NLS-1$
		if (platform.isOracle()) {
			type = "number"; //$NON-NLS-1$
		} else if (platform.isSQLServer() || platform.isMySQL()) {
			type = "int"; //$NON-NLS-1$
		}
		return type;
	}
	
	/**
	 * Adds the column only when the JDBC metadata lists no column with that table and column name,
	 * then runs the optional update on the same statement. Failures propagate to the caller after
	 * the result set and the statement are closed.
	 */
	private final void verifyColumn(Connection cnxn, String table, String column, 
			String type, String update) throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			
			DatabaseMetaData metaData = cnxn.getMetaData();
			// The metadata match uses the names exactly as given, so their case must match how the
			// database stores identifiers.
			rs = metaData.getColumns(null, null, table, column);
			if (!rs.next()) {

				logger.info("Upgrading VSE schema for " + table + "." + column + "..."); //$NON-NLS-1$ //$NON-NLS-2$
				stmt = cnxn.createStatement();
				String sql = "ALTER TABLE " + table + " add " + column + " " + type; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				logger.info("About to exec sql: '" + sql + "'"); //$NON-NLS-1$ //$NON-NLS-2$
				stmt.executeUpdate(sql);
				if(update != null) {
					logger.info("About to exec sql: '" + update + "'"); //$NON-NLS-1$ //$NON-NLS-2$
					stmt.executeUpdate(update);
				}
			}
			
			
		} 
		finally {
			
			if (rs != null) {
				try { rs.close();	} catch (SQLException sqle) { logger.error("Error closing a result set.", sqle); }
			}

			if (stmt != null) {
				try { stmt.close(); } catch (SQLException sqle) { logger.error("Error closing a statement.", sqle); }
			}
		}
	}

	/**
	 * Get the global cache timeout, in milliseconds.
	 */
	public static long getCacheTimeoutMillis() {
		return cacheTimeoutMillis;
	}

	/**
	 * This will immediately update this property for both the reports 
	 * and vse persistence, but the lifespan of this modification is 
	 * limited to lifespan of the jvm, it is not saved in lisa.properties.
	 * @param cacheTimeoutMillis the new timeout.
	 */
	public static void setCacheTimeoutMillis(long cacheTimeoutMillis) {
		// Negative values are rejected before anything changes. A timeout of 0 is accepted.
		if (cacheTimeoutMillis < 0) {
			throw new IllegalArgumentException(ModuleCore.resources.get("autogen.utils.JpaUtil.str.93"));
		}
		// The value lasts until the JVM ends. It is not written back to any properties.
		JpaUtil.cacheTimeoutMillis = cacheTimeoutMillis;
		
		// in order for this to work immediately, need to have desired entities 
		// created so we can flick their TimeToLiveCacheInvalidationPolicy
		if (cacheExpirationChanged) {
			// Only the report and VSE units are updated here. The dradis unit picks up the timeout
			// only when an instance of it is constructed after the flag is raised.
			getReportUtil().updateCacheExpirationPolicy();
			getVSEUtil().updateCacheExpirationPolicy();
		} else {
			// The first call only records the value and raises the flag, so existing descriptors
			// keep their old policy until a later call or a newly constructed instance applies it.
			cacheExpirationChanged = true;
		}
	}
	
	/**
	 * Applies the cache timeout to all entity descriptors once it has been changed.
	 * @see {@link #cacheTimeoutMillis}
	 * @see {@link #getCacheTimeoutMillis()}
	 */
	private void updateCacheExpirationPolicy() {
		// Until the flag is raised, descriptors keep whatever invalidation policy the persistence
		// configuration gave them.
		if (cacheExpirationChanged) {
			EntityManager em = this.getFactory().createEntityManager();
			EntityManagerImpl emi = (EntityManagerImpl)em.getDelegate();
			Map<Class, ClassDescriptor> descriptors = emi.getSession().getDescriptors();
			
			for (ClassDescriptor cd : descriptors.values()) {
				// Every descriptor of the unit's session gets a time-to-live policy with the
				// current timeout in milliseconds.
				cd.setCacheInvalidationPolicy(new TimeToLiveCacheInvalidationPolicy(cacheTimeoutMillis));
			}
		}
		logger.debug("Eclipselink cache invalidation millis set to "+ cacheTimeoutMillis);
	}
	
	/**
	 * Get the default entity manager.
	 */
	public synchronized EntityManager getEm() {
		// Synchronized, so concurrent callers get the same instance. A manager closed by a caller,
		// as the dradis helpers do, is replaced on the next call.
		if (em == null || !em.isOpen()) {
			em = getFactory().createEntityManager();
		}
		return em;
	}
	
	/**
	 * Get a thread local version of an entity manager.
	 */
	public synchronized EntityManager getThreadEm() {
		// Each thread gets its own manager, created on first use and reused after that. Unlike
		// getEm, a closed manager is not replaced.
		EntityManager em = emRef.get();
		if (em == null) {
			em = getFactory().createEntityManager();
			emRef.set(em);
		}
		return em;
	}
	
	/**
	 * Create an isolated newEntityManager.
	 */
	public synchronized EntityManager getIsolatedEm() {
		// Each call returns a new manager that the caller must close.
		return getFactory().createEntityManager();
	}
	
	/**
     * Starts a transaction without having to execute a SQL Query.
     */
	public void beginEarlyTransaction(EntityManager em) {
		// The caller owns the transaction started here and must commit or roll it back.
		em.getTransaction().begin();
        // must start early transaction so that in-memory edited objects don't
        // conflict with DB object
        final EntityManagerImpl emi = (EntityManagerImpl)em.getDelegate();
        emi.getUnitOfWork().beginEarlyTransaction(); 
	}
	
	/**
	 * Get the read-only EntityManager. All entities not listed as read-write are 
	 * marked read only. The first call also starts a pulse that flushes all caches.
	 */
	public synchronized EntityManager getReadOnlyEm() {
		// Descriptors are marked read only only when the manager is created or replaced.
		if (readOnlyEm == null || !readOnlyEm.isOpen()) {
			readOnlyEm = getFactory().createEntityManager();

			// The descriptor access below casts to EclipseLink internals, so any other JPA
			// provider is refused here.
			if (! readOnlyEm.getClass().getName().equals("org.eclipse.persistence.internal.jpa.EntityManagerImpl")) { //$NON-NLS-1$
				throw new IllegalStateException(ModuleCore.resources.get("autogen.utils.JpaUtil.str.94"));
			}
			EntityManagerImpl emi = (EntityManagerImpl)readOnlyEm.getDelegate();
			Map<Class, ClassDescriptor> descriptors = emi.getSession().getDescriptors();
			for (ClassDescriptor cd : descriptors.values()) {
				// With the read-write list empty, every descriptor is marked read only.
				if (! READ_WRITE_ENTITIES.contains(cd.getJavaClass())) {
					cd.setReadOnly();
				}
			}
		}
		if (! isCacheFlushPulseStarted) {
			// Registers one callback per JVM that calls flushAllCaches on the instance that first
			// got here. The interval argument is the timeout in whole seconds, with the int cast
			// done before the division. For example, the default 10000 ms gives 10.
			Pulse.addObject(new PulseCallback() {
				public void pulse() {
					logger.debug("Pulse cache flush");
					flushAllCaches();
				}}, (int)cacheTimeoutMillis / 1000);
			isCacheFlushPulseStarted = true;
		}
		return readOnlyEm;
	}

	/** 
	 * This will clear the query caches 
	 * @see {@link #flushAllCaches()}
	 */
	public synchronized void flushQueryCaches() {
		// Uses the shared manager, so this may create one if it is missing or closed. Only the
		// query cache is cleared, and identity maps are kept.
		EntityManager em = getEm();
		EntityManagerImpl emi = (EntityManagerImpl)em.getDelegate(); 
		IdentityMapAccessor ima = emi.getSession().getIdentityMapAccessor();
		ima.clearQueryCache();
		logger.debug("Flushed the query caches");
	}


	public synchronized void flushAllCaches() {
		// A fresh manager reaches the session's identity maps without touching the shared one, and
		// it is closed once the flush is done.
		EntityManager em = getIsolatedEm();
		EntityManagerImpl emi = (EntityManagerImpl)em.getDelegate(); 
		IdentityMapAccessor ima = emi.getSession().getIdentityMapAccessor();
		// Resets every identity map of the session, then clears the query cache, so the next reads
		// go back to the database.
		ima.initializeAllIdentityMaps();
		ima.clearQueryCache();
		em.clear();
		em.close();
		logger.debug("Flushed all caches");
	}

	/** 
	 * This guy will create the factory for you if it hasen't been created before, otherwise will return 
	 * the associated factory.
	 * These factories need to be shared in case there are multiple JpaUtil sharing the same persistence unit.
	 */
	private static synchronized EntityManagerFactory getFactory(String unit, Map<String, String> initProps) {
		// The first caller for a unit decides its properties. Later callers with the same unit get
		// the existing factory, and their properties are ignored.
		EntityManagerFactory factory = factories.get(unit);
		if (factory == null) {
			// Connection and setup failures surface here and reach the constructor's catch block.
			factory = Persistence.createEntityManagerFactory(unit, initProps);
			factories.put(unit, factory);
		}
		return factory;
	}
	
	/** Get a default factory instance. */
	public synchronized EntityManagerFactory getFactory() {
		// Delegates to the static factory map, keyed by this instance's unit and properties.
		return getFactory(unit, initProps);
	}

	public String paramListToDB(ParameterList pl) {
		// Null and empty lists are both stored as null, and paramListFromDB reads that back as an
		// empty list.
		if (pl == null || pl.size() == 0) {
			return null;
		}
		
		// Output starts with the pl2 element, which tells paramListFromDB which reader to use.
		return xstream.toXML(pl);
	}
	
	/**
	 * Parse paramlist from db.
	 * Note that this method parses it even if there is no alias 
	 * @param xml the xml blob to check.
	 * @return a freshly formed {@link ParameterList}, empty if the xml is empty.
	 */
	public ParameterList paramListFromDB(String xml) {
		// Empty input gives a new empty list, never null.
		if (StrUtil.isEmpty(xml)) {
			return new ParameterList();
		}
			
		// Compact XML is recognized by this exact opening tag. Anything else goes to the
		// backward-compatible reader.
		if (xml.startsWith(PARAM_LIST_ALIAS_2_TAG)) {
			return (ParameterList)xstream.fromXML(xml);
		}
		else {
			return (ParameterList)xstreamBackwardCompat.fromXML(xml);
		}
	}
	
	/** Get the xstream for argument type fun */
	public XStream getXStream() {
		return xstream;
	}
	
	/**
	 * Checks to see if there are any un-committed changes in the unit of work of the 
	 * given entity manager. Useful for listener cleanup and when a listener knows it 
	 * is in the firing chain.
	 */
	public boolean hasChanges(EntityManager em) {
		// Casts to the EclipseLink implementation, so only EclipseLink managers are accepted.
		final EntityManagerImpl emi = (EntityManagerImpl)em.getDelegate();
		return emi.getUnitOfWork().hasChanges();
	}
	
	/** Dump the registered objects. */
	public void dumpRegisteredObjects(EntityManager em) {
		final EntityManagerImpl emi = (EntityManagerImpl)em.getDelegate();
		emi.getUnitOfWork().printRegisteredObjects();		
	}
	
	/**
	 * This will start reporting persistence at application start time 
	 * if it seems to make sense. Otherwise it will be invoked the first 
	 * time the user tries to do something with reporting. This method 
	 * creates a thread so you don't have to. Thread is daemon and started.
	 */
	public static Thread startReportingPersistenceFramework() {
		return startReportingPersistenceFramework(null, false);
	}
	
	/**
	 * This will start reporting persistence at application start time 
	 * if it seems to make sense. Otherwise it will be invoked the first 
	 * time the user tries to do something with reporting. This method 
	 * creates a thread so you don't have to. Thread is daemon and started.
	 * @param handler if passed the handler uncaughtexceptionhandler to set, 
	 * @param forTesting <code>true</code> if invoked for test, in which case 
	 * reporting will always get initialized.
	 */
	public static Thread startReportingPersistenceFramework(Thread.UncaughtExceptionHandler handler, boolean forTesting) {
		
		// Starts the reporting unit on a background thread only for tests or when reporting is
		// allowed and the app id is 0, 3, 2 or 8. In every other case nothing is started and null
		// is returned.
		final int appId = Environment.getAppId();
		Thread jpaInit = null;
		
		if (forTesting || (FeatureMatrix.canDoReporting() 
				&& (appId == 0 || appId == 3 || appId == 2 || appId == 8)) ) {
			// The worker only forces creation of the reporting instance. Any failure ends the
			// thread and goes to the uncaught exception handler when one was given.
			jpaInit = new Thread(new Runnable() {
				@Override
				public void run() {
					long t1 = System.currentTimeMillis();
					try {

						// getting the default entity manager initializes the reporting unit, 
						// including schema validation and migration
						JpaUtil.getReportUtil().getEm();
					} 
					catch (Exception ex) {	
						String message = null;
						// A recognized persistence failure is rethrown with the user hint as its
						// message, and the original exception is kept as the cause.
						if (ex instanceof PersistenceException) {
							message = getCustomizedMsgForPersistenceException((PersistenceException) ex);
						}
						if (message != null) {
							throw new RuntimeException(message, ex);
						}
						// throw original Exception
						throw ex;
					}
					long t2 = System.currentTimeMillis();
					logger.debug("EclipseLink reporting JPA Load Time (ms): " + (t2 - t1)); //$NON-NLS-1$
				}
			});
			jpaInit.setName("JPA reporting init reporting thread"); //$NON-NLS-1$
			// Daemon status keeps this thread from holding the JVM open at exit, and minimum
			// priority keeps it behind other work.
			jpaInit.setDaemon(true);
			jpaInit.setPriority(Thread.MIN_PRIORITY);
			if (handler != null) {
				jpaInit.setUncaughtExceptionHandler(handler);
			}
			jpaInit.start();

		}
		
		// Null when the conditions above did not start a thread.
		return jpaInit;
	}
	
	public List<DbActivation> getAllActivations() {

		// Stays null if the query throws NoResultException. Callers must handle a null list as
		// well as an empty one.
		List<DbActivation> activations = null;
		Query query;		
		// Always reads from the dradis unit, whatever unit this instance is bound to.
		EntityManager em = JpaUtil.getDradisUtil().getIsolatedEm();

		// return all of the activations
		query = em.createQuery("SELECT OBJECT(a) FROM DbActivation a");  //$NON-NLS-1$

		try {
			// Copies the result into a new list.
			activations = new ArrayList<DbActivation>(query.getResultList());
			logger.debug("Get all activations query executed successfully"); //$NON-NLS-1$
		} catch (NoResultException nre) {
			logger.debug("Error executing get all activations query", nre);
		} finally {
			// The comparison calls getEm, which creates the shared manager if it is missing or
			// closed. An isolated manager is never the shared one, so it is closed.
			if (em != JpaUtil.getDradisUtil().getEm()) {
				em.close();
			}
		}
		
		return activations;
	}
	
	public void addActivation(Date expireTime, String signature) {
		
		// Uses the shared dradis manager and closes it at the end, so the next getEm call on the
		// dradis instance creates a new one.
		EntityManager entityManager = JpaUtil.getDradisUtil().getEm();
		
		try {
		    EntityTransaction entityTransaction = entityManager.getTransaction();
		    
		    try {
	    		// The finally block rolls back if commit was not reached, so a failure leaves
	    		// nothing half written.
	    		entityTransaction.begin();
				DbActivation activation = new DbActivation();
				activation.setExpireTime(expireTime);
				activation.setSignature(signature);
				// merge stores a new row built from the expiry time and signature.
				entityManager.merge(activation);	
		    	entityTransaction.commit();
		    } finally {
		        if (entityTransaction.isActive())
		            entityTransaction.rollback();
		    }
		} finally {
			entityManager.close();
		}		
	}

	/**
	 * Serializes every read, insert and delete of dradis cache rows within this JVM.
	 */
	private final static Object dradiscacheLock = new Object();
	
	public static List<com.obvelor.lisa.dradis.DbDradisCache> getDradisCacheRows(int rowcount) {
		
		List<DbDradisCache> rows = null;
		
		// Reads up to rowcount cache rows under the shared lock. The result stays null if the
		// query throws NoResultException.
		synchronized(dradiscacheLock) {
			Query query;		
			// The isolated manager is closed in the finally block below.
			EntityManager em = JpaUtil.getDradisUtil().getIsolatedEm();
			
			// return up to rowcount cache rows
			query = em.createQuery("SELECT OBJECT(a) FROM DbDradisCache a");  //$NON-NLS-1$
		
			// Always starts at the first row, so repeated calls return the same leading rows until
			// they are deleted.
			query.setFirstResult(0);
			query.setMaxResults(rowcount);
			
			try {
				rows = new ArrayList<DbDradisCache>(query.getResultList());
				logger.debug("Get all dradis cache objects query executed successfully"); //$NON-NLS-1$
			} catch (NoResultException nre) {
				logger.debug("Error executing get all activations query", nre);
			} finally {
				if (em != JpaUtil.getDradisUtil().getEm()) {
					em.close();
				}
			}
		}
		
		return rows;
	}	

	public static void addObjectToDradisCache(String data) {
		
		synchronized(dradiscacheLock) {
			// The shared dradis manager is closed after the write, and getEm replaces it on its
			// next call.
			EntityManager entityManager = JpaUtil.getDradisUtil().getEm();
			
			try {
			    EntityTransaction entityTransaction = entityManager.getTransaction();
			    
			    try {
		    		entityTransaction.begin();
		    		
					DbDradisCache dbdc = new DbDradisCache();
					dbdc.setData(data);
					
					// Each call adds a new row holding the given data.
					entityManager.merge(dbdc);	
			    	entityTransaction.commit();
			    } finally {
			        if (entityTransaction.isActive())
			            entityTransaction.rollback();
			    }
			} finally {
				entityManager.close();
			}		
		}
	}
	
	public static void deleteRowFromDradisCache(int rowid) {
		synchronized(dradiscacheLock) {
			// Errors are logged and swallowed, including a missing row: find then returns null and
			// remove rejects it.
			EntityManager em = JpaUtil.getDradisUtil().getEm();
			try {
				em.getTransaction().begin();
				// The row is looked up by its integer primary key.
				DbDradisCache dbdc = em.find(DbDradisCache.class, new Integer(rowid));
				em.remove(dbdc);
				em.getTransaction().commit();
				
			} catch (Throwable th) {
				logger.error("There was an error in deleting the dradis cache object",th); //$NON-NLS-1$
			} finally {
				if (em != null && em.isOpen()) {
					// Rolls back a transaction left open by a failure, then closes the shared
					// manager.
					if (em.getTransaction() != null && em.getTransaction().isActive()) {
						em.getTransaction().rollback();
					}
					em.close();
				}
			}
		}		
	}
	
	/**
	 * Writes a ParameterList as attributes plus one p child per term and reads it back.
	 * Non-default settings only are written: for example, a list that does not allow duplicates
	 * gets dupesAllowed="false", and one that allows them gets no attribute.
	 */
	static class ParameterListConverter implements Converter {

		private static final String DUPES_ALLOWED = "dupesAllowed";  //$NON-NLS-1$
		private static final String MERGE_DUPES_DELIMITER = "mergeDupesDelimiter"; //$NON-NLS-1$
		private static final String P = "p"; //$NON-NLS-1$
		private static final String FALSE = "false"; //$NON-NLS-1$

        /**
         * Only the exact ParameterList class matches, and subclasses fall back to XStream's
         * default handling.
         */
        public boolean canConvert(Class aClass) {
            return ParameterList.class == aClass; 
        }

        public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
        	ParameterList pl = (ParameterList)value;
        	
        	if (!pl.isDupesAllowed()) {
        		writer.addAttribute(DUPES_ALLOWED, FALSE);
        	}
        	
        	if (pl.getMergeDupesDelimiter() != null) {
        		writer.addAttribute(MERGE_DUPES_DELIMITER, pl.getMergeDupesDelimiter());
        	}
        	
        	// Each term goes inside its own p element and is written by the registered
        	// ParameterConverter.
        	for (final Enumeration e = pl.terms(); e.hasMoreElements(); ) {
                writer.startNode(P);
                context.convertAnother(e.nextElement());
                writer.endNode();
            }

        	
        }

        @SuppressWarnings("deprecation")
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {

        	// NOTE: AllowDupes will be set to TRUE ON LOAD REGARDLESS OF WHAT THE ATTRIBUTE WAS PREVIOUSLY SET TO!
            ParameterList pl = new ParameterList();
            pl.setAllowDupes(true);
            
        	// The delimiter attribute is applied only when it is present. The dupesAllowed
        	// attribute is not read at all.
        	String mergeDupesDelimiter = reader.getAttribute(MERGE_DUPES_DELIMITER);
        	if (mergeDupesDelimiter != null) {
        		pl.setMergeDupesDelimiter(mergeDupesDelimiter);
        	}
        	
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                // Children with any other node name are skipped.
                if (P.equals(reader.getNodeName())) {
                    Parameter param = (Parameter)context.convertAnother(pl, Parameter.class);
                    pl.addParameter(param);
                }
                reader.moveUp();
            }
            return pl;
        }
    }

	/**
	 * Hands argument type values to the module helper, which owns their XML form.
	 */
	static class ArgumentTypeConverter implements Converter, AugumentTypeConverterConstants {
		
        public boolean canConvert(Class aClass) {
            return VSE_HELPER.getArgumentTypeClass() == aClass; 
        }

		public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
			// The helper writes inside whatever element the caller opened, such as argtype in
			// ParameterConverter.
			VSE_HELPER.marshal(value, writer, context);
		}

		public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			return VSE_HELPER.unmarshal(reader, context);
		}
	}

	/**
	 * Writes a Parameter as attributes, plus one child element for its type. For example, a single
	 * parameter with key "a", value "b" and no type becomes a p element with single="true",
	 * key="a" and value="b". Flags are written only when true, so a missing attribute reads back
	 * as false.
	 */
	static class ParameterConverter implements Converter {
		private static final String SINGLE = "single"; //$NON-NLS-1$
		private static final String ENCRYPTED = "encrypted"; //$NON-NLS-1$
		private static final String ENABLE_VALIDATION = "enableValidation"; //$NON-NLS-1$
		private static final String KEY = "key"; //$NON-NLS-1$
		private static final String VALUE = "value"; //$NON-NLS-1$
		private static final String ARGTYPE = "argtype"; //$NON-NLS-1$
		private static final String TYPE = "type"; //$NON-NLS-1$
		private static final String TRUE = "true"; //$NON-NLS-1$
		/**
		 * Separate plain XStream for types that are not argument types. It writes them as a nested
		 * XML string that is stored as the text of the type element.
		 */
		private static final XStream subx = new XStream();
        public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
            Parameter parameter = (Parameter)value;
            // Unlike the other flags, single must be restored before key and value are set. The
            // reader below sets the flags first as well.
            if (parameter.isSingle()) {
            	writer.addAttribute(SINGLE, TRUE); 
            }
            if (parameter.isEncrypted()) {
            	writer.addAttribute(ENCRYPTED, TRUE); 
            }
            if (parameter.isEnableValidation()) {
            	writer.addAttribute(ENABLE_VALIDATION, TRUE); 
            }
            if (parameter.getKey() != null) {
            	writer.addAttribute(KEY, parameter.getKey()); 
            }
            if (parameter.getValue() != null) {
            	writer.addAttribute(VALUE, parameter.getValue()); 
            }
            if (parameter.getType() != null) {
            	// Only the exact argument type class goes through the registered converter into an
            	// argtype element. Subclasses and other types take the nested XML string path.
            	if (parameter.getType().getClass().equals(VSE_HELPER.getArgumentTypeClass())) {
            		writer.startNode(ARGTYPE); 
            		context.convertAnother(parameter.getType());
            	}
            	else {
            		writer.startNode(TYPE);
            		// The type's XML is stored as escaped text and parsed back with the same
            		// separate XStream in unmarshal.
            		writer.setValue(subx.toXML(parameter.getType()));
            	}
                writer.endNode();
            }
        }

        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            Parameter p = new Parameter(null, null);
            
            String bool = reader.getAttribute(SINGLE);
            // Only a value that parses as true sets the flag, so "false", any other text or a
            // missing attribute leave it off.
            if (bool != null && Boolean.parseBoolean(bool)) {
            	p.setSingle(true);
            }
            
            bool = reader.getAttribute(ENCRYPTED);
            if (bool != null && Boolean.parseBoolean(bool)) {
            	p.setEncrypted(true);
            }
            
            bool = reader.getAttribute(ENABLE_VALIDATION);
            if (bool != null && Boolean.parseBoolean(bool)) {
            	p.setEnableValidation(true);
            }
            
            // Missing key or value attributes leave them null.
            p.setKey(reader.getAttribute(KEY));
            p.setValue(reader.getAttribute(VALUE));
            
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                // Argument types are read back through the registered converter, and the value is
                // set as the parameter's type.
                if (ARGTYPE.equals(reader.getNodeName())) {
                    Object type = context.convertAnother(p, VSE_HELPER.getArgumentTypeClass());
                    p.setType(type);
                }
                else if (TYPE.equals(reader.getNodeName())) {
                    // The text of a type element is parsed with the separate XStream, the reverse
                    // of marshal.
                    Object type = subx.fromXML(reader.getValue());
                    p.setType(type);
                }
                reader.moveUp();
            }
            
            return p;
        }

        public boolean canConvert(Class aClass) {
            return Parameter.class == aClass; 
        }
        
	}
}
