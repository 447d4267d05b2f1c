/*
 * Manages JPA persistence for two units, a VSE one and a reporting one, plus the XStream
 * serialization used to store parameter lists. The static initializer calls
 * reinitializeConfiguration, which builds one JpaUtil per unit. Each constructor collects prefixed
 * environment properties, creates or reuses a shared EntityManagerFactory, and sets cache expiry.
 * When schema validation is on, it then checks that the mapped tables exist and runs versioned
 * schema migrations. Instances hand out shared, isolated or read-only EntityManagers and flush
 * EclipseLink caches. The nested converters define the compact XML form behind paramListToDB and
 * paramListFromDB.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.db.ConnectionPoolManager;
import com.obvelor.lisa.utils.db.DatabaseDialectProvider;
import com.obvelor.lisa.vse.stateful.jpamodel.Response;
import com.obvelor.lisa.vse.stateful.model.ArgumentType;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;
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
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.log4j.Logger;
import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.descriptors.invalidation.TimeToLiveCacheInvalidationPolicy;
import org.eclipse.persistence.internal.databaseaccess.Platform;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.sessions.UnitOfWorkImpl;
import org.eclipse.persistence.jpa.JpaEntityManager;
import org.eclipse.persistence.sessions.IdentityMapAccessor;
import org.eclipse.persistence.sessions.server.ServerSession;

/**
 * This class wraps basic JPA functionality and is intended to be used for both
 * client and server side persistence. There are two instances of this class on
 * heap, {@link #vseRef} for the VSE, and {@link #rptRef} for reporting.
 */
public class JpaUtil {
  private static Logger LOGGER = Logger.getLogger(JpaUtil.class.getName());
  public static final String PROP_VALIDATE_SCHEMA = "eclipselink.validateschema";
  public static final int REPORTING_SCHEMA_VERSION = 3;
  public static final String REPORT_SCHEMA_VERSION_KEY = "VERSION";

  /**
   * One factory per persistence unit name, shared by every instance and cleared by
   * reinitializeConfiguration; getFactory(String, Map) fills it lazily.
   */
  private static Map<String, EntityManagerFactory> factories = new HashMap<String, EntityManagerFactory>();
  /**
   * Per-instance managers handed out by getEm and getReadOnlyEm; each is recreated when it is null
   * or has been closed.
   */
  private EntityManager em = null, readOnlyEm = null;
  /**
   * Properties passed to Persistence.createEntityManagerFactory, with the unit's prefix stripped
   * where one applies and the decrypted password added.
   */
  private Map<String, String> initProps = new HashMap<String, String>();
  private String unit;
  /**
   * Writes the current format with short aliases and the nested converters; the second instance
   * only reads the older "pl" layout.
   */
  private static XStream xstream = new XStream();
  private static XStream xstreamBackwardCompat = new XStream();

  public static final String VSE_JDBC_PASSWWORD_PROP = "eclipselink.jdbc.password";
  public static final String VSE_JDBC_PASSWWORD_PROP_ENCRYPT = "eclipselink.jdbc.password_enc";
  public static final String RPT_JDBC_PASSWWORD_PROP = "rpt.eclipselink.jdbc.password";
  public static final String RPT_JDBC_PASSWWORD_PROP_ENCRYPT = "rpt.eclipselink.jdbc.password_enc";

  private static final String PARAM_LIST_ALIAS_2 = "pl2";
  /**
   * The opening tag "<pl2>" lets paramListFromDB tell current-format XML from the older format by
   * prefix alone.
   */
  private static final String PARAM_LIST_ALIAS_2_TAG = "<" + PARAM_LIST_ALIAS_2 + ">";
  private static final String PARAMETER_ALIAS = "p";
  private static final String ARGUMENT_TYPE_ALIAS = "arg";

  private static final long DEFAULT_CACHE_TIMEOUT_MILLIS = 10000;
  /**
   * Static, so a value set through one instance is what every instance reads back from
   * getCacheTimeoutMillis.
   */
  private static long cacheTimeoutMillis = DEFAULT_CACHE_TIMEOUT_MILLIS;
  /**
   * Guards getReadOnlyEm so the cache flush pulse is registered once per class load, not once per
   * instance.
   */
  private static boolean isCacheFlushPulseStarted = false;

  public static final int DEFAULT_STRING_LEN = 255;
  public static final int MAX_STR_LEN = 2048;
  public static final int DEFAULT_CLOB_LEN = Integer.MAX_VALUE;

  public static final String VSE_PERSIST_UNIT = "itko";
  public static final String VSE_METRICS_PERSIST_UNIT = "itko-vse-metrics";
  public static final String RPT_PERSIST_UNIT = "itko-reporting";

  public static final String VSE_PROP_PREFIX = "eclipselink";
  public static final String RPT_PROP_PREFIX = "rpt." + VSE_PROP_PREFIX;

  /**
   * Replaced, not mutated, by reinitializeConfiguration; callers holding an older instance keep
   * one whose factory has been closed.
   */
  private static JpaUtil vseRef;
  private static JpaUtil rptRef;

  /**
   * Close failures are only logged so one bad factory cannot stop the rest from closing. Clearing
   * schemaChecked first makes the new instances validate their schema again.
   */
  public static synchronized void reinitializeConfiguration() {
    schemaChecked.clear();
    for (EntityManagerFactory em : factories.values()) {
      try {
        em.close();
      } catch (Throwable t) {
        // don't care -- just warn.
        LOGGER.warn("Error cleaning up JPA EntityManagerFactory: " + t.getMessage(), t);
      }
    }
    factories.clear();

    // The VSE unit keeps its keys as they are; the reporting unit strips "rpt.", so
    // "rpt.eclipselink.jdbc.url" becomes "eclipselink.jdbc.url".
    vseRef = new JpaUtil(VSE_PERSIST_UNIT, VSE_PROP_PREFIX, null, VSE_JDBC_PASSWWORD_PROP,
        VSE_JDBC_PASSWWORD_PROP_ENCRYPT);
    rptRef = new JpaUtil(RPT_PERSIST_UNIT, RPT_PROP_PREFIX, "rpt.", RPT_JDBC_PASSWWORD_PROP,
        RPT_JDBC_PASSWWORD_PROP_ENCRYPT);
  }

  public static JpaUtil getVSEUtil() {
    return vseRef;
  }

  public static JpaUtil getReportUtil() {
    return rptRef;
  }

  private static volatile boolean loadedTestData = false;

  public static String MakeDefaultString() {
    // Produces "default - " followed by 2098 random letters and digits.
    return MakeRandomString("default - ", 2098);
  }

  public static String MakeMessageString() {
    return MakeRandomString("msg - ", 2098);
  }

  public static String MakeClobString() {
    return MakeRandomString("clob - ", DEFAULT_CLOB_LEN);
  }

  public static String MakeRandomString(int length) {
    return RandomStringUtils.randomAlphanumeric(length);
  }

  public static String MakeRandomString(String prefix, int length) {
    return prefix + MakeRandomString(length);
  }

  /**
   * Truncates to at most maxLength characters: ("abcdef", 3) gives "abc". Null and shorter strings
   * are returned unchanged.
   */
  public static String MakeSafeLength(String s, int maxLength) {
    if (s != null && s.length() > maxLength)
      return s.substring(0, maxLength);
    return s;
  }

  /**
   * Any failure while building properties or the factory is logged and rethrown unchecked, so a
   * caller never gets an unconfigured instance. this.unit must be set before
   * setCacheTimeoutMillis, because that call reaches the factory through the instance
   * getFactory(). A missing table aborts construction after the user has been warned. Migration
   * holds the class lock so the two units never migrate at the same time.
   */
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SC", justification = "Yeah we start a thread the first time the ctor is called. Sue me.")
  protected JpaUtil(String unit, String propPrefix, String stripPrefix, String passwdProp, String encryptPasswdProp) {
    LOGGER.debug("lisa.net.externalIP=" + Environment.getProperty("lisa.net.externalIP"));
    try {
      // At this point i am going to make the big assumption
      // that there is only one type of persistence (DB2, ORACLE, etc..)
      // at any time
      Map<String, String> props = Environment.propsStartingWith(propPrefix);
      String overrideKey = null;
      for (String key : props.keySet()) {
        // The value is read from Environment again by the full key, not taken from the props map.
        String value = Environment.getProperty(key);
        overrideKey = key;
        if (stripPrefix != null && stripPrefix.length() > 0) {
          overrideKey = key.substring(stripPrefix.length());
        }
        initProps.put(overrideKey, value);
        LOGGER.debug("jpautil init/unit=" + unit + " key: " + overrideKey + " value: "
            + (overrideKey.toLowerCase().contains("password") ? "****" : value));
      }

      // Returns the plain or decrypted password, falling back to the empty default. It is stored
      // under the password key after the same prefix stripping as the other keys.
      String passwd = Environment.loadEncryptedProp(passwdProp, encryptPasswdProp, "");
      overrideKey = passwdProp;
      if (stripPrefix != null && stripPrefix.length() > 0) {
        overrideKey = passwdProp.substring(stripPrefix.length());
      }
      initProps.put(overrideKey, passwd);

      // An explicit target-database setting wins. Otherwise the VSE and metrics units take the VSE
      // platform from DatabaseDialectProvider, and every other unit takes the reporting platform.
      if (!initProps.containsKey("eclipselink.target-database")) {
        String derivedDialectClassname = VSE_PERSIST_UNIT.equals(unit) || VSE_METRICS_PERSIST_UNIT.equals(unit)
            ? DatabaseDialectProvider.getVseEclipselinkPlatform()
            : DatabaseDialectProvider.getReportingEclipselinkPlatform();
        initProps.put("eclipselink.target-database", derivedDialectClassname);
      }

      this.unit = unit;
      getFactory(unit, initProps);

      setCacheTimeoutMillis(StrUtil.safeLongValue(Environment.getProperty("lisa.eclipselink.cache.timeout.ms"),
          DEFAULT_CACHE_TIMEOUT_MILLIS));
    } catch (Exception e) {
      LOGGER.error("Could not configure database persistence for unit: " + unit, e);
      throw new RuntimeException(e);
    }
    if (isValidateSchema()) {
      if (allTablesExist() != true) {
        String message = "The database has not been initialized correctly. There is at least one missing table.";
        bangTheUserOverTheHead(message);
        throw new RuntimeException(message);
      }
      // migrate tables
      synchronized (JpaUtil.class) {
        migrateSchema();
      }
    }
  }

  private void bangTheUserOverTheHead(String message) {
    LOGGER.error("==== #################################### ====");
    LOGGER.error(message);
    LOGGER.error("==== #################################### ====");

    // App id 0 shows a GUI dialog; every other id writes to standard error. The message is logged
    // in both cases.
    if (Environment.getAppId() == 0) {
      LisaGuiPanel.errorMsg(null, "Warning", message);
    } else {
      System.err.println(message);
    }
  }

  public Map<String, String> getInitProps() {
    return initProps;
  }

  /**
   * The property is parsed with a default of false, and app id 3 forces it on. Once allTablesExist
   * has recorded this unit in schemaChecked, the method returns false until
   * reinitializeConfiguration clears the map.
   */
  public boolean isValidateSchema() {
    boolean validateSchema = TestExec.convertStateBoolean(initProps.get(PROP_VALIDATE_SCHEMA), false);
    if (Environment.getAppId() == 3) {
      validateSchema = true;
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Validate schema for " + unit + ": " + validateSchema);
    }

    Boolean alreadyChecked = schemaChecked.get(unit);
    if (alreadyChecked == null) {
      alreadyChecked = false;
    }
    return validateSchema && !alreadyChecked;
  }

  public String[] getDBConnectInfo() {
    // Always asks the pool for the "reporting" connection info, whichever unit this instance
    // serves.
    return ConnectionPoolManager.getInstance().getDbConnectInfo("reporting");
  }

  /**
   * Compares every table named by the unit's class descriptors with the TABLE entries in the JDBC
   * metadata. It reports each missing table and adds DB2 or Oracle advice when any are missing. A
   * null or closed connection skips the check and returns true, and any exception returns false.
   * The finally block marks the unit as checked whatever the outcome and rolls back the open
   * transaction.
   */
  private synchronized boolean allTablesExist() {
    EntityManager localEm = null;
    Connection conn = null;
    try {
      localEm = getFactory(unit, initProps).createEntityManager();
      localEm.getTransaction().begin();

      ConnectionPoolManager cpm = ConnectionPoolManager.getInstance();
      // Only the VSE unit uses the VSE data source; every other unit, metrics included, checks
      // against the reporting data source.
      conn = VSE_PERSIST_UNIT.equals(unit) ? cpm.getVseDataSource().getConnection()
          : cpm.getReportingDataSource().getConnection();
      try {

        if (conn == null || conn.isClosed()) {
          LOGGER.debug("Can't get a connection from eclipselink so we are not validating tables");
          return true;
        }

        Platform platform = ((JpaEntityManager) localEm).getActiveSession().getDatasourcePlatform();
        // On SQL Server, tries to disable index SVSE_TRANSACTIONS0 first; a failure is only logged
        // at debug level.
        if (platform.isSQLServer()) {
          try {
            Statement s = conn.createStatement();
            s.execute("ALTER INDEX [SVSE_TRANSACTIONS0] ON [SVSE_TRANSACTIONS] DISABLE");
            s.close();
          } catch (SQLException se) {
            LOGGER.debug("Could not disable index??", se);
          }
        }

        // Tables mapped by this persistence unit
        Set<String> ourTables = new HashSet<String>();

        EntityManagerImpl emi = (EntityManagerImpl) localEm.getDelegate();
        ServerSession session = emi.getServerSession();
        Map<Class, ClassDescriptor> descriptors = session.getDescriptors();
        for (ClassDescriptor cd : descriptors.values()) {
          ourTables.addAll(cd.getTableNames());
        }

        // For MySQL both sets are upper-cased before comparison, so "svse_requests" and
        // "SVSE_REQUESTS" count as the same table.
        if (platform.isMySQL()) {
          Set<String> tmpTable = new HashSet<String>(ourTables);
          ourTables.clear();
          // Work around mysql not needing quotes; find those tables TOUPPER
          for (String s : tmpTable) {
            ourTables.add(s.toUpperCase());
          }
        }

        // Tables that exist in the database
        DatabaseMetaData dmd = conn.getMetaData();
        Set<String> allTables = new HashSet<String>();
        ResultSet rs = dmd.getTables(null, null, null, new String[] { "TABLE" });
        while (rs.next()) {
          String tableName = rs.getString("TABLE_NAME");
          if (platform.isMySQL()) {
            tableName = tableName.toUpperCase();
          }
          allTables.add(tableName);
        }

        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Our tables: " + ourTables);
          LOGGER.debug("All tables: " + allTables);
        }

        // Check that all of our tables are in the all tables set
        boolean haveAlltables = true;
        // The loop keeps going after the first miss, so every missing table gets its own message.
        for (String ourTable : ourTables) {
          if (!allTables.contains(ourTable)) {
            bangTheUserOverTheHead("Database does not contain a table " + ourTable);
            haveAlltables = false;
          }
        }

        // DB2 specific (or bad user specific)
        if (!haveAlltables && platform.isDB2()) {
          bangTheUserOverTheHead(
              "When using DB2, you must ensure the tablespace has a page size of at least 8k (8192 bytes). Contact your DBA for more details.");
        }
        // Oracle specific
        if (!haveAlltables && platform.isOracle()) {
          bangTheUserOverTheHead(
              "When using Oracle, you must ensure the user has CONNECT and RESOURCE roles in order to create tables. Contact your DBA for more details.");
        }

        return haveAlltables;

      } finally {
        if (conn != null) {
          conn.close();
        }
      }

    } catch (Exception e) {
      LOGGER.error("Exception raised checking table existence: " + e.getMessage(), e);
      return false;
    } finally {
      schemaChecked.put(unit, true);
      if (localEm != null) {
        if (localEm.getTransaction().isActive())
          localEm.getTransaction().rollback();
        localEm.close();
      }
    }
  }

  /**
   * Keyed by unit name, set to true when allTablesExist finishes, and read by isValidateSchema to
   * skip repeat checks.
   */
  private static Map<String, Boolean> schemaChecked = new HashMap<String, Boolean>();

  /**
   * Only the VSE and reporting units have migrations; the metrics unit passes through with no
   * work.
   */
  private void migrateSchema() {
    if (VSE_PERSIST_UNIT.equals(unit)) {
      migrateVSESchema();
    }
    if (RPT_PERSIST_UNIT.equals(unit)) {
      migrateReportingSchema();
    }
  }

  /**
   * Loads every HST_SCHEMA_METADATA row into a map, where a repeated key keeps its last value.
   * Close failures are logged so they do not hide the result.
   */
  private Map<String, String> getReportingSchemaProps(Connection c) throws SQLException {
    Map<String, String> props = new HashMap<>();
    Statement st = null;
    ResultSet rs = null;

    try {
      st = c.createStatement();
      rs = st.executeQuery("select METADATA_KEY, METADATA_VALUE from HST_SCHEMA_METADATA");
      while (rs.next()) {
        String key = rs.getString(1);
        String value = rs.getString(2);
        props.put(key, value);
      }
    } finally {
      if (rs != null)
        try {
          rs.close();
        } catch (SQLException e) {
          LOGGER.error(e.getMessage(), e);
        }
      if (st != null)
        try {
          st.close();
        } catch (SQLException e) {
          LOGGER.error(e.getMessage(), e);
        }
    }
    return props;
  }

  /**
   * An UPDATE that matches no row changes nothing, which is why getReportingSchemaVersion inserts
   * the VERSION row when it is missing.
   */
  private void updateReportingSchemaProp(Connection c, String key, String value) throws SQLException {
    PreparedStatement ps = null;
    try {
      ps = c.prepareStatement("update HST_SCHEMA_METADATA set METADATA_VALUE = ? where METADATA_KEY = ?");
      ps.setString(1, value);
      ps.setString(2, key);
      ps.executeUpdate();
    } finally {
      if (ps != null)
        try {
          ps.close();
        } catch (SQLException e) {
          LOGGER.error(e.getMessage(), e);
        }
    }
  }

  private void insertReportingSchemaProp(Connection c, String key, String value) throws SQLException {
    PreparedStatement ps = null;
    try {
      ps = c.prepareStatement("insert into HST_SCHEMA_METADATA (METADATA_KEY, METADATA_VALUE) values (?, ?)");
      ps.setString(1, key);
      ps.setString(2, value);
      ps.executeUpdate();
    } finally {
      if (ps != null)
        try {
          ps.close();
        } catch (SQLException e) {
          LOGGER.error(e.getMessage(), e);
        }
    }
  }

  private void setReportingSchemaVersion(Connection c, int v) throws SQLException {
    updateReportingSchemaProp(c, REPORT_SCHEMA_VERSION_KEY, Integer.toString(v));
  }

  /**
   * A missing VERSION row is inserted as "0" and 0 is returned; a value that does not parse is
   * logged and also treated as 0.
   */
  private int getReportingSchemaVersion(Connection c) throws SQLException {
    Map<String, String> schemaProps = getReportingSchemaProps(c);
    String v = schemaProps.get(REPORT_SCHEMA_VERSION_KEY);
    int version = 0;
    if (v == null) {
      insertReportingSchemaProp(c, REPORT_SCHEMA_VERSION_KEY, Integer.toString(version));
    } else {
      try {
        version = Integer.parseInt(v);
      } catch (NumberFormatException nfe) {
        LOGGER.warn("unable to parse reporting schema version: " + v);
      }
    }
    return version;
  }

  /**
   * Migrates on the unit of work's own connection after beginEarlyTransaction, so the version
   * updates commit or roll back with the transaction. The version is re-read from the table on
   * every pass: stored 0 runs case 0 and writes 1, then case 1 writes 2, then case 2 writes 3, and
   * the loop stops at REPORTING_SCHEMA_VERSION. Steps log their own SQL errors, so the version
   * moves on even when a step's statements failed. Only SQLException triggers a rollback.
   */
  private synchronized void migrateReportingSchema() {

    EntityManager em = null;
    Connection c = null;

    try {
      em = getFactory().createEntityManager();
      em.getTransaction().begin();
      UnitOfWorkImpl unitOfWork = (UnitOfWorkImpl) ((JpaEntityManager) em.getDelegate()).getActiveSession();
      Platform platform = ((JpaEntityManager) em).getActiveSession().getDatasourcePlatform();
      unitOfWork.beginEarlyTransaction();
      c = unitOfWork.getAccessor().getConnection();
      for (int currentVer = getReportingSchemaVersion(c); currentVer < REPORTING_SCHEMA_VERSION; currentVer = getReportingSchemaVersion(
          c)) {
        doMigrateReportingSchema(c, platform, currentVer);
        currentVer++;
        setReportingSchemaVersion(c, currentVer);
      }
      em.getTransaction().commit();
    } catch (SQLException sqle) {
      em.getTransaction().rollback();
      LOGGER.error("Error upgrading reporting schema", sqle);
    } finally {
      try {
        if (c != null)
          c.close();
      } catch (SQLException e) {
        LOGGER.error(e.getMessage(), e);
      }
      if (em != null && em.isOpen())
        em.close();
    }
  }

  /**
   * Version 0 step: the initial indexes on the HST_ reporting tables, run in order by
   * doMigrateReportingSchema.
   */
  private static String rptSchema0Sqls[] = { "create index HST_STP_TRGT_IX on HST_STEP_RUN(TARGET)",
      "create index HST_STP_TYPE_IX on HST_STEP_RUN(TYPE_NAME)",
      "create index HST_STP_CYC_IX on HST_STEP_RUN(CYCLE_RUN_ID)",
      "create index HST_STP_STRT_IX on HST_STEP_RUN(START_TIME)",
      "create index HST_STP_NAME_IX on HST_STEP_RUN(STEP_NAME)",
      "create index HST_STP_STRT_TYPE_IX on HST_STEP_RUN(START_TIME,TYPE_NAME)",
      "create index HST_STP_STRT_TRGT_IX on HST_STEP_RUN(START_TIME,TARGET)",
      "create index HST_STE_USR_IX on HST_SUITE_RUN(USER_NAME)",
      "create index HST_STE_STRT_IX on HST_SUITE_RUN(START_TIME)",
      "create index HST_STE_HOST_IX on HST_SUITE_RUN(HOST)",
      "create index HST_STE_END_IX on HST_SUITE_RUN(END_TIME)",
      "create index HST_TST_MDL_IX on HST_TEST_RUN(MODEL_NAME)",
      "create index HST_TST_STRT_IX on HST_TEST_RUN(START_TIME)",
      "create index HST_TST_END_IX on HST_TEST_RUN(END_TIME)",
      "create index HST_TST_HOST_IX on HST_TEST_RUN(HOST)", "create index HST_TST_USER_IX on HST_TEST_RUN(USER_NAME)",
      "create index HST_TST_STE_IX on HST_TEST_RUN(SUITE_UNIQUE_ID)",
      "create index HST_CYC_STRT_IX on HST_CYCLE_RUN(START_TIME)",
      "create index HST_CYC_END_IX on HST_CYCLE_RUN(END_TIME)",
      "create index HST_CYC_STG_UNIQ_IX on HST_CYCLE_RUN(STAGING_UNIQUE)",
      "create index HST_CYC_MDL_UNIQ_IX on HST_CYCLE_RUN(MODEL_UNIQUE)",
      "create index HST_EVT_TIME_IX on HST_EVENT_INFO(TIME_STAMP)",
      "create index HST_EVT_STEP_IX on HST_EVENT_INFO(STEP_RUN_ID)",
      "create index HST_MTRC_ALRT_TIME_IX on HST_METRIC_ALERT(TIME_STAMP)",
      "create index HST_MTRC_ALRT_STG_IX on HST_METRIC_ALERT(STAGING_ID)",
      "create index HST_MTRC_INFO_STG_IX on HST_METRIC_INFO(STAGING_ID)",
      "create index HST_MTRC_INFO_SHRT_IX on HST_METRIC_INFO(SHORT_DESC)",
      "create index HST_MTRC_VAL_STG_IX on HST_METRIC_VALUE(STAGING_ID)",
      "create index HST_MTRC_VAL_TIME_IX on HST_METRIC_VALUE(TIME_STAMP)",
      "create index HST_STPMSG_TIME_IX on HST_STEP_MESSAGE(TIME_STAMP)",
      "create index HST_STPMSG_TYPE_IX on HST_STEP_MESSAGE(TYPE)",
      "create index HST_CYCMSG_TIME_IX on HST_CYCLE_MESSAGE(TIME_STAMP)",
      "create index HST_CYCMSG_TYPE_IX on HST_CYCLE_MESSAGE(TYPE)",
      "create index HST_STEMSG_TIME_IX on HST_SUITE_MESSAGE(TIME_STAMP)",
      "create index HST_STEMSG_TYPE_IX on HST_SUITE_MESSAGE(TYPE)",
      "create index HST_PROP_TESTRUNID_IX on HST_PROPERTY_INFO(TEST_TEST_RUN_ID)",
      "create index HST_PROP_NAME_IX on HST_PROPERTY_INFO(PROP_NAME)",
      "create index HST_PROP_TYPE_IX on HST_PROPERTY_INFO(PTYPE)",
      "create index HST_PROP_TIME_IX on HST_PROPERTY_INFO(TIME_STAMP)",
      "create index HST_PROP_STEP_IX on HST_PROPERTY_INFO(STEP_STEP_RUN_ID, PTYPE)",
      "create index HST_FLTR_HOST_IX on HST_FILTER(HOST)", "create index HST_FLTR_CRTD_IX on HST_FILTER(CREATED_BY)",
      "create index HST_FLTR_ACTV_IX on HST_FILTER(IS_ACTIVE)",
      "create index HST_PERF_STG_UNIQ_IX on HST_PERF_SUMMARY(STAGING_UNIQUE)" };

  private void doMigrateReportingSchema(Connection c, Platform platform, int schemaVersion) {

    // Each case moves the schema from that version to the next. Versions at or above 3 fall
    // through to the no-op default.
    switch (schemaVersion) {
    case 0:
      // create the initial indexes, running through the list.
      for (int i = 0; i < rptSchema0Sqls.length; i++) {
        try {
          // Each index statement runs on its own, so one failure, for example an index that
          // already exists, is logged and the rest still run.
          c.createStatement().execute(rptSchema0Sqls[i]);
          LOGGER.debug(rptSchema0Sqls[i]);
        } catch (SQLException sqle) {
          LOGGER.error("Error updating reporting schema: " + rptSchema0Sqls[i], sqle);
        }
      }
      break;
    case 1:
      migrateCycleColumn(c, platform, schemaVersion);
      break;
    case 2:
      migrateParSubNameColumn(c, platform, schemaVersion);
      break;
    default:
      // no-op
      break;
    }
  }

  /**
   * A successful probe query means PAR_SUB_NAME already exists and nothing is altered. Any SQL
   * error from the probe is taken to mean the column is missing, and it is then added as a string
   * column of DEFAULT_STRING_LEN.
   */
  private void migrateParSubNameColumn(Connection c, Platform platform, int version) {
    Statement st = null;
    ResultSet rs = null;
    boolean parSubName = false;
    String sql;
    try {
      sql = "SELECT COUNT(*) FROM HST_STEP_RUN WHERE PAR_SUB_NAME IS NULL";
      rs = c.createStatement().executeQuery(sql);
      parSubName = true;
      LOGGER.info("Database schema version " + version + " is correct");
    } catch (SQLException sqle) {
      // ignore
    } finally {
      if (rs != null)
        try {
          rs.close();
        } catch (SQLException sqle2) {
        }
      if (st != null)
        try {
          st.close();
        } catch (SQLException sqle2) {
        }
    }
    if (!parSubName) {
      try {
        sql = "ALTER TABLE HST_STEP_RUN ADD PAR_SUB_NAME " + getStringDDL(platform, JpaUtil.DEFAULT_STRING_LEN);
        st = c.createStatement();
        st.execute(sql);
        st.close();
        LOGGER.info("Database schema version " + version + " adding HST_STEP_RUN.PAR_SUB_NAME column");
      } catch (SQLException sqle) {
        LOGGER.error("Error updating to schema version " + version, sqle);
      } finally {
        if (st != null)
          try {
            st.close();
          } catch (SQLException sqle2) {
          }
      }
    }

  }

  /**
   * Uses the same probe idea for CYCLE_NUM. When the probe fails it adds CYCLE_NUM, copies the
   * values from CYCLE, commits, then drops CYCLE, in that order so the data is copied before the
   * old column goes. Derby gets the CYCLE column name in double quotes. Any error stops the
   * remaining steps and is logged.
   */
  private void migrateCycleColumn(Connection c, Platform platform, int version) {
    Statement st = null;
    ResultSet rs = null;
    boolean cycleNum = false;
    String sql;
    try {
      sql = "SELECT COUNT(*) FROM HST_CYCLE_RUN WHERE CYCLE_NUM = 0";
      rs = c.createStatement().executeQuery(sql);
      cycleNum = true;
      LOGGER.info("Database schema version " + version + " is correct");
    } catch (SQLException sqle) {
      // ignore
    } finally {
      if (rs != null)
        try {
          rs.close();
        } catch (SQLException sqle2) {
        }
      if (st != null)
        try {
          st.close();
        } catch (SQLException sqle2) {
        }
    }
    if (!cycleNum) {
      try {
        sql = "ALTER TABLE HST_CYCLE_RUN ADD CYCLE_NUM " + getNumberDDL(platform);
        st = c.createStatement();
        st.execute(sql);
        st.close();
        LOGGER.info("Database schema version " + version + " adding CYCLE_NUM column");
        if (!platform.isDerby()) {
          sql = "UPDATE HST_CYCLE_RUN SET CYCLE_NUM = CYCLE";
        } else {
          sql = "UPDATE HST_CYCLE_RUN SET CYCLE_NUM = \"CYCLE\"";
        }
        st = c.createStatement();
        st.execute(sql);
        c.commit();
        st.close();
        LOGGER.info("Database schema version " + version + " copy from CYCLE column to CYCLE_NUM column");
        if (!platform.isDerby()) {
          sql = "ALTER TABLE HST_CYCLE_RUN DROP COLUMN CYCLE";
        } else {
          sql = "ALTER TABLE HST_CYCLE_RUN DROP COLUMN \"CYCLE\"";
        }
        st = c.createStatement();
        st.execute(sql);
        st.close();
        LOGGER.info("Database schema version " + version + " dropping CYCLE column");
      } catch (SQLException sqle) {
        LOGGER.error("Error updating to schema version " + version, sqle);
      } finally {
        if (st != null)
          try {
            st.close();
          } catch (SQLException sqle2) {
          }
      }
    }
  }

  /**
   * The VSE schema version lives in LisaPrefs, not in the database. The steps are chained: each
   * later step runs only when the one before set the exact version it expects. So with a stored 0
   * and a failing first step, the version stays 0, steps two and three are skipped, and nothing is
   * saved. The preference is persisted only when the version changed.
   */
  private void migrateVSESchema() {
    int schemaVersion = LisaPrefs.getInt("VSE_SCHEMA_VERSION", 0);
    int originalVersion = schemaVersion;
    EntityManager em = null;
    Connection c = null;
    try {
      if (schemaVersion < 1) {
        try {
          if (em == null)
            em = getFactory().createEntityManager();
          c = ConnectionPoolManager.getInstance().getVseDataSource().getConnection();
          Platform platform = ((JpaEntityManager) em).getActiveSession().getDatasourcePlatform();
          // Rows that exist when ENABLED is added are set to 1; verifyColumn runs this update only
          // when it has just added the column.
          verifyColumn(c, "SVSE_TRANSACTIONS", "ENABLED", getBooleanDDL(platform), "update SVSE_TRANSACTIONS set ENABLED=1");
          schemaVersion = 1;
          c.close();
        } catch (Exception e) {
          LOGGER.error(e.getMessage(), e);
        }
      }
      if (schemaVersion == 1) {
        try {
          if (em == null)
            em = getFactory().createEntityManager();
          Platform platform = ((JpaEntityManager) em).getActiveSession().getDatasourcePlatform();
          c = ConnectionPoolManager.getInstance().getVseDataSource().getConnection();
          verifyColumn(c, "SVSE_REQUESTS", "MATCH_SCRIPT", getCLOBDDL(platform, 4096), null);
          verifyColumn(c, "SVSE_TRANSACTIONS", "ALLOW_DUP_SPECIFICS", getBooleanDDL(platform), null);
          verifyColumn(c, "SVSE_TRAFFIC", "SERVICE_IMAGE_VERSION", getStringDDL(platform, 8), null);
          verifyColumn(c, "SVSE_SNAPSHOTS", "SIZE_IN_BYTES", getNumberDDL(platform), null);
          verifyColumn(c, "SVSE_TRANSACTIONS", "DECLINES_BEING_CURRENT", getBooleanDDL(platform), null);
          schemaVersion = 2;
          c.close();
        } catch (Exception e) {
          LOGGER.error(e.getMessage(), e);
        }
      }
      if (schemaVersion == 2) {
        try {
          if (em == null)
            em = getFactory().createEntityManager();
          c = ConnectionPoolManager.getInstance().getVseDataSource().getConnection();
          Platform platform = ((JpaEntityManager) em).getActiveSession().getDatasourcePlatform();
          verifyColumn(c, "SVSE_CONVERSATIONS", "CONVERSATION_NAME", getStringDDL(platform, 255), null);
          verifyColumn(c, "SVSE_REQUESTS", "DISABLE_MATCH_SCRIPT", getBooleanDDL(platform), null);
          schemaVersion = 3;
          c.close();
        } catch (Exception e) {
          LOGGER.error(e.getMessage(), e);
        }
      }

      if (originalVersion != schemaVersion) {
        LisaPrefs.setPersistentPref("VSE_SCHEMA_VERSION", new Integer(schemaVersion));
        LisaPrefs.savePersistentPrefs(true);
      }
    } finally {
      try {
        if (c != null)
          c.close();
      } catch (SQLException e) {
        LOGGER.error(e.getMessage(), e);
      }
      if (em != null && em.isOpen())
        em.close();
    }
  }

  /**
   * Oracle gets VARCHAR2 and every other platform VARCHAR, so a size of 8 gives "VARCHAR2(8)" on
   * Oracle and "VARCHAR(8)" elsewhere.
   */
  private final String getStringDDL(Platform platform, int size) {
    String type;
    if (platform.isOracle())
      type = "VARCHAR2";
    else
      type = "VARCHAR";
    type = type + "(" + size + ")";
    return type;
  }

  /**
   * Oracle gives NUMBER, Derby NUMERIC, and DB2 and every other platform INTEGER.
   */
  private final String getNumberDDL(Platform platform) {
    String type;
    if (platform.isOracle())
      type = "NUMBER";
    else if (platform.isDB2())
      type = "INTEGER";
    else if (platform.isDerby())
      type = "NUMERIC";
    else
      type = "INTEGER";
    return type;
  }

  /**
   * A size of 4096 gives "TEXT(4096)" on SQL Server and MySQL, plain "CLOB" on Oracle, and
   * "CLOB(4096)" elsewhere; a size of 0 or less adds no length.
   */
  private final String getCLOBDDL(Platform platform, int size) {
    String type;
    type = "CLOB";
    if (platform.isSQLServer() || platform.isMySQL())
      type = "TEXT";
    if (size > 0 && !platform.isOracle()) {
      type = type + "(" + size + ")";
    }
    return type;
  }

  /**
   * Booleans are stored as numbers: "number" on Oracle, "int" on SQL Server and MySQL, and
   * "smallint" everywhere else.
   */
  private final String getBooleanDDL(Platform platform) {
    String type;
    type = "smallint";
    if (platform.isOracle())
      type = "number";
    else if (platform.isSQLServer() || platform.isMySQL())
      type = "int";
    return type;
  }

  /**
   * Looks the column up through JDBC metadata and does nothing when it is already present.
   * Otherwise it adds the column with the given type, then runs the optional update. Errors other
   * than close failures propagate to the caller.
   */
  private final void verifyColumn(Connection cnxn, String table, String column, String type, String update)
      throws Exception {
    Statement stmt = null;
    ResultSet rs = null;
    try {
      DatabaseMetaData metaData = cnxn.getMetaData();
      rs = metaData.getColumns(null, null, table, column);
      if (!rs.next()) {
        LOGGER.info("Upgrading VSE schema for " + table + "." + column + "...");
        stmt = cnxn.createStatement();
        String sql = "alter table " + table + " add " + column + " " + type;
        LOGGER.info("About to exec sql: '" + sql + "'");
        stmt.executeUpdate(sql);
        if (update != null) {
          LOGGER.info("About to exec sql: '" + update + "'");
          stmt.executeUpdate(update);
        }

      }

    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException sqle) {
          LOGGER.error("Error closing a result set.", sqle);
        }
      }
      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException sqle) {
          LOGGER.error("Error closing a statement.", sqle);
        }
      }
    }
  }

  /**
   * returns the time-to-live of cached entities.
   * 
   * @return cache timeout length in millis
   */
  public long getCacheTimeoutMillis() {
    return cacheTimeoutMillis;
  }

  /**
   * sets the time-to-live of cached entities.
   * 
   * @param cacheTimeoutMillis
   *          cache timeout length in millis
   */
  public void setCacheTimeoutMillis(long cacheTimeoutMillis) {
    // Zero is accepted; only negative values are rejected, before the shared value changes.
    if (cacheTimeoutMillis < 0) {
      throw new IllegalArgumentException("expiration cannot be negative!");
    }
    JpaUtil.cacheTimeoutMillis = cacheTimeoutMillis;
    updateCacheExpirationPolicy();
  }

  /**
   * Installs a fresh time-to-live invalidation policy on each descriptor reached through this
   * instance's factory, using the shared cacheTimeoutMillis.
   */
  private void updateCacheExpirationPolicy() {
    EntityManager em = getFactory().createEntityManager();
    EntityManagerImpl emi = (EntityManagerImpl) em.getDelegate();
    Map<Class, ClassDescriptor> descriptors = emi.getSession().getDescriptors();
    for (ClassDescriptor cd : descriptors.values()) {
      cd.setCacheInvalidationPolicy(new TimeToLiveCacheInvalidationPolicy(cacheTimeoutMillis));
    }
    LOGGER.debug("Eclipselink cache invalidation millis set to " + cacheTimeoutMillis);
  }

  /**
   * Returns one manager shared by all callers of this instance. It is replaced only after it has
   * been closed, so callers should not close it casually.
   */
  public synchronized EntityManager getEm() {
    if (em == null || !em.isOpen()) {
      em = getFactory().createEntityManager();
    }
    return em;
  }

  /**
   * Each call creates a new manager that nothing here tracks or closes, so closing it is up to the
   * caller.
   */
  public synchronized EntityManager getIsolatedEm() {
    return getFactory().createEntityManager();
  }

  /**
   * EclipseLink specific!
   */
  public void beginEarlyTransaction(EntityManager em) {
    // Starts the JPA transaction first, then asks the EclipseLink unit of work to begin the
    // database transaction at once, not at commit time.
    em.getTransaction().begin();
    EntityManagerImpl emi = (EntityManagerImpl) em.getDelegate();
    emi.getUnitOfWork().beginEarlyTransaction();
  }

  /**
   * Returns a read-only EntityManager, created on first use. All entities
   * except those in READ_WRITE_ENTITIES are marked read-only. The first call
   * also starts a pulse that periodically flushes all caches.
   * 
   * This is EclipseLink specific.
   */
  public synchronized EntityManager getReadOnlyEm() {
    // The manager is created and its descriptors are marked once, and again after it is closed.
    // READ_WRITE_ENTITIES is empty, so every descriptor is set read-only.
    if (readOnlyEm == null || !readOnlyEm.isOpen()) {

      // create the read-only session
      readOnlyEm = getFactory().createEntityManager();

      // this is EclipseLink only by applying readonly
      if (!readOnlyEm.getClass().getName()
          .equals(org.eclipse.persistence.internal.jpa.EntityManagerImpl.class.getName())) {
        throw new IllegalStateException("read-only entity manager sessions are only supported on EclipseLink");
      }

      // make ALL entities read-only (except those in READ_WRITE_ENTITIES)
      EntityManagerImpl emi = (EntityManagerImpl) readOnlyEm.getDelegate();
      Map<Class, ClassDescriptor> descriptors = emi.getSession().getDescriptors();
      for (ClassDescriptor cd : descriptors.values()) {
        if (!READ_WRITE_ENTITIES.contains(cd.getJavaClass())) {
          cd.setReadOnly();
        }
      }
    }

    // just once, kick off a pulse for flushing all the caches so we're polling
    // the db each N seconds
    if (!isCacheFlushPulseStarted) {
      // The pulse interval in seconds comes from the timeout at first call: 10000 ms gives 10. The
      // callback flushes the caches of the instance that first registered it.
      Pulse.addObject(new PulseCallback() {
        @Override
        public void pulse() {
          LOGGER.debug("Pulse cache flush");
          flushAllCaches();
        }
      }, (int) cacheTimeoutMillis / 1000);

      isCacheFlushPulseStarted = true;
    }

    return readOnlyEm;
  }

  /**
   * Clears only the query cache, through the shared manager from getEm; identity maps keep their
   * cached entities.
   */
  public synchronized void flushQueryCaches() {
    EntityManager em = getEm();
    EntityManagerImpl emi = (EntityManagerImpl) em.getDelegate();
    IdentityMapAccessor ima = emi.getSession().getIdentityMapAccessor();
    ima.clearQueryCache();
    LOGGER.debug("Flushed the query caches");
  }

  /**
   * Uses a throwaway manager so the shared one stays open, resets every identity map and the query
   * cache, then closes the throwaway.
   */
  public synchronized void flushAllCaches() {

    EntityManager em = getIsolatedEm();
    EntityManagerImpl emi = (EntityManagerImpl) em.getDelegate();
    IdentityMapAccessor ima = emi.getSession().getIdentityMapAccessor();
    ima.initializeAllIdentityMaps();
    ima.clearQueryCache();
    em.clear();
    em.close();
    LOGGER.debug("Flushed all caches");
  }

  /**
   * Builds the factory on the first request for a unit and reuses it after that, so initProps
   * given on later calls are ignored until reinitializeConfiguration clears the map. The class
   * lock keeps two threads from creating factories for the same unit.
   */
  private synchronized static EntityManagerFactory getFactory(String unit, Map<String, String> initProps) {
    EntityManagerFactory factory = factories.get(unit);
    if (factory == null) {
      factory = Persistence.createEntityManagerFactory(unit, initProps);
      factories.put(unit, factory);
    }
    return factory;
  }

  public synchronized EntityManagerFactory getFactory() {
    return getFactory(unit, initProps);
  }

  /**
   * Null and empty lists are stored as null, which paramListFromDB reads back as a new empty list.
   */
  public String paramListToDB(ParameterList pl) {
    if (pl == null || pl.size() == 0) {
      return null;
    }
    return xstream.toXML(pl);
  }

  /**
   * deserializes a ParameterList from the database. supports handling for
   * both the current and the older xstream marshaling format.
   * 
   * @param xml
   *          the marshaled state
   * @return the deserialized ParameterList object
   */
  public ParameterList paramListFromDB(String xml) {
    if (StrUtil.isEmpty(xml)) {
      return new ParameterList();
    }
    // Only text that starts with "<pl2>" uses the current converters; any other non-empty text is
    // read with the older layout.
    if (xml.startsWith(PARAM_LIST_ALIAS_2_TAG)) {
      return (ParameterList) xstream.fromXML(xml);
    }
    return (ParameterList) xstreamBackwardCompat.fromXML(xml);
  }

  protected String responseToXML(Response r) {
    // A null response is written as an empty string, not as null.
    if (r == null)
      return "";
    return xstream.toXML(r);
  }

  public XStream getXStream() {
    return xstream;
  }

  public boolean hasChanges(EntityManager em) {
    EntityManagerImpl emi = (EntityManagerImpl) em.getDelegate();
    return emi.getUnitOfWork().hasChanges();
  }

  public void dumpRegisteredObjects(EntityManager em) {
    EntityManagerImpl emi = (EntityManagerImpl) em.getDelegate();
    emi.getUnitOfWork().printRegisteredObjects();
  }

  /**
   * Static method used by the GUI upon start-up to start the reporting JPA
   * engine if needed; to give it the FIRST test start performance hit.
   */
  public static void startReportingPersistenceFramework() {
    // Runs only when reporting is enabled and the app id is 0, 2 or 3. A daemon thread at minimum
    // priority creates the reporting EntityManager, so startup cost is paid ahead of the first
    // test, and any error is only logged.
    if (FeatureMatrix.canDoReporting()) {
      int appId = Environment.getAppId();
      if (appId == 0 || appId == 3 || appId == 2) {
        // just fire up a reporting util to get us open and ready for
        // processing
        Thread jpaInit = new Thread(new Runnable() {
          public void run() {
            long t1 = System.currentTimeMillis();

            try {
              JpaUtil.getReportUtil().getEm();
            } catch (Throwable t) {
              LOGGER.error("Error creating EntityManager", t);
            }

            long t2 = System.currentTimeMillis();
            LOGGER.debug("EclipseLink reporting JPA Load Time (ms): " + (t2 - t1));
          }
        });
        jpaInit.setName("JPA reporting init reporting thread");
        jpaInit.setDaemon(true);
        jpaInit.setPriority(Thread.MIN_PRIORITY);
        jpaInit.start();
      }
    }
  }

  /**
   * Writes a ParameterList as optional attributes plus one "p" child per term, with each term
   * handed to the registered Parameter converter. dupesAllowed is written only when duplicates are
   * not allowed. On reading, the list always starts with duplicates allowed, only the delimiter
   * attribute is restored, and children not named "p" are skipped.
   */
  static class ParameterListConverter implements Converter {
    private static final String DUPES_ALLOWED = "dupesAllowed";
    private static final String MERGE_DUPES_DELIMITER = "mergeDupesDelimiter";
    private static final String P = "p";
    private static final String FALSE = "false";

    @Override
    public boolean canConvert(@SuppressWarnings("rawtypes") Class aClass) {
      return ParameterList.class == aClass;
    }

    @Override
    public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
      ParameterList pl = (ParameterList) value;
      if (!pl.isDupesAllowed()) {
        writer.addAttribute(DUPES_ALLOWED, FALSE);
      }
      if (pl.getMergeDupesDelimiter() != null) {
        writer.addAttribute(MERGE_DUPES_DELIMITER, pl.getMergeDupesDelimiter());
      }
      for (Enumeration e = pl.terms(); e.hasMoreElements();) {
        writer.startNode(P);
        context.convertAnother(e.nextElement());
        writer.endNode();
      }
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
      ParameterList pl = new ParameterList();
      pl.setAllowDupes(true);
      String mergeDupesDelimiter = reader.getAttribute(MERGE_DUPES_DELIMITER);
      if (mergeDupesDelimiter != null) {
        pl.setMergeDupesDelimiter(mergeDupesDelimiter);
      }
      while (reader.hasMoreChildren()) {
        reader.moveDown();
        if (P.equals(reader.getNodeName())) {
          Parameter param = (Parameter) context.convertAnother(pl, Parameter.class);
          pl.addParameter(param);
        }
        reader.moveUp();
      }
      return pl;
    }
  }

  /**
   * Writes ArgumentType settings as attributes, leaving out defaults: operator EQUALS, a null
   * session name or date pattern, and magicString false. On reading, an absent attribute leaves
   * the new object's default, and Enum.valueOf throws on an operator name it does not know.
   */
  static class ArgumentTypeConverter implements Converter {
    private static final String OP = "op";
    private static final String NAME_IN_SESSION = "nameInSession";
    private static final String MAGIC_STRING = "magicString";
    private static final String DATE_PATTERN = "datePattern";
    private static final String TRUE = "true";

    @Override
    public boolean canConvert(@SuppressWarnings("rawtypes") Class aClass) {
      return ArgumentType.class == aClass;
    }

    @Override
    public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
      ArgumentType type = (ArgumentType) value;
      if (type.getOperator() != ArgumentType.Operator.EQUALS) {
        writer.addAttribute(OP, type.getOperator().name());
      }
      if (type.getNameInSession() != null) {
        writer.addAttribute(NAME_IN_SESSION, type.getNameInSession());
      }
      if (type.isMagicString()) {
        writer.addAttribute(MAGIC_STRING, "true");
      }
      if (type.getDatePattern() != null) {
        writer.addAttribute(DATE_PATTERN, type.getDatePattern());
      }
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
      ArgumentType argumentType = new ArgumentType();
      String op = reader.getAttribute(OP);
      if (op != null) {
        argumentType.setOperator(ArgumentType.Operator.valueOf(op));
      }
      String nameInSession = reader.getAttribute(NAME_IN_SESSION);
      if (nameInSession != null) {
        argumentType.setNameInSession(nameInSession);
      }
      String bool = reader.getAttribute(MAGIC_STRING);
      if (bool != null && Boolean.parseBoolean(bool)) {
        argumentType.setMagicString(true);
      }
      String datePattern = reader.getAttribute(DATE_PATTERN);
      if (datePattern != null) {
        argumentType.setDatePattern(datePattern);
      }
      return argumentType;
    }

  }

  /**
   * Flags are written only when true, and key and value only when non-null. A type that is exactly
   * ArgumentType nests under "argtype" through the context. Any other type is serialized by the
   * separate default-configured subx into the text of a "type" element and parsed back from that
   * text.
   */
  static class ParameterConverter implements Converter {
    private static final String SINGLE = "single";
    private static final String ENCRYPTED = "encrypted";
    private static final String ENABLE_VALIDATION = "enableValidation";
    private static final String KEY = "key";
    private static final String VALUE = "value";
    private static final String ARGTYPE = "argtype";
    private static final String TYPE = "type";
    private static final String TRUE = "true";
    private static final XStream subx = new XStream();

    @Override
    public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
      Parameter parameter = (Parameter) value;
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
        if (parameter.getType().getClass().equals(ArgumentType.class)) {
          writer.startNode(ARGTYPE);
          context.convertAnother(parameter.getType());
        } else {
          writer.startNode(TYPE);
          writer.setValue(subx.toXML(parameter.getType()));
        }
        writer.endNode();
      }
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {

      // Starts with null key and value and all flags off, then applies only the attributes and
      // child elements that are present.
      Parameter p = new Parameter(null, null);
      String bool = reader.getAttribute(SINGLE);
      if (bool != null && Boolean.parseBoolean(bool)) {
        p.setSingle(true);
      }
      bool = reader.getAttribute(ENCRYPTED);
      if (bool != null && Boolean.parseBoolean(bool)) {
        p.setEncrypted(true);
      }
      bool = reader.getAttribute(ENABLE_VALIDATION);
      if (bool != null && Boolean.parseBoolean(bool)) {
        p.setEncrypted(true);
      }
      p.setKey(reader.getAttribute(KEY));
      p.setValue(reader.getAttribute(VALUE));
      while (reader.hasMoreChildren()) {
        reader.moveDown();
        if (ARGTYPE.equals(reader.getNodeName())) {
          Object type = context.convertAnother(p, ArgumentType.class);
          p.setType(type);
        } else if (TYPE.equals(reader.getNodeName())) {
          Object type = subx.fromXML(reader.getValue());
          p.setType(type);
        }
        reader.moveUp();
      }
      return p;
    }

    @Override
    public boolean canConvert(Class aClass) {
      return Parameter.class == aClass;
    }
  }

  static {
    // Builds both instances when the class loads. schemaChecked and factories are declared earlier
    // in the class, so they exist by then.
    reinitializeConfiguration();
  }

  // xstream uses the current converters; xstreamBackwardCompat reads the
  // older ParameterList format
  static {
    xstream.alias(PARAM_LIST_ALIAS_2, ParameterList.class);
    xstream.alias(PARAMETER_ALIAS, Parameter.class);
    xstream.alias(ARGUMENT_TYPE_ALIAS, ArgumentType.class);

    xstream.registerConverter(new ParameterListConverter());
    xstream.registerConverter(new ParameterConverter());
    xstream.registerConverter(new ArgumentTypeConverter());

    // Reads the older format: root "pl", terms as an implicit "p" collection, and Parameter fields
    // as attributes, without the custom converters.
    xstreamBackwardCompat.alias("pl", ParameterList.class);
    xstreamBackwardCompat.addImplicitCollection(ParameterList.class, "terms");
    xstreamBackwardCompat.alias("p", Parameter.class);
    xstreamBackwardCompat.useAttributeFor(ParameterList.class, "dupesAllowed");
    xstreamBackwardCompat.useAttributeFor(Parameter.class, "single");
    xstreamBackwardCompat.useAttributeFor(Parameter.class, "key");
    xstreamBackwardCompat.useAttributeFor(Parameter.class, "value");
    xstreamBackwardCompat.useAttributeFor(Parameter.class, "name");
    xstreamBackwardCompat.useAttributeFor(Parameter.class, "type");
    xstreamBackwardCompat.useAttributeFor(Parameter.class, "value");
    xstreamBackwardCompat.useAttributeFor(Parameter.class, "encrypted");
    xstreamBackwardCompat.useAttributeFor(Parameter.class, "enableValidation");
  }

  /**
   * Empty, so getReadOnlyEm makes every entity read-only; classes added here stay writable.
   */
  private static final List<Class<? extends Serializable>> READ_WRITE_ENTITIES = Arrays
      .<Class<? extends Serializable>>asList();
}
