/*
 * Brings the preference database schema up to date with Flyway and clears two kinds of stored user
 * preferences whenever the product version recorded in that database differs from the running one.
 * migrateSchema opens one pooled connection, first to learn the database dialect and later to read
 * and write the version row in a single transaction. Flyway works separately through the data
 * source. getDialect picks the script folder, and the three other private helpers share the
 * caller's connection and leave commit or rollback to migrateSchema. Exceptions are logged rather
 * than thrown to the caller.
 */
package com.obvelor.lisa.acl.utils;

import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.utils.db.ConnectionPoolManager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.MigrationInfo;
import org.flywaydb.core.api.MigrationVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferenceSchema {

  private static Logger log = LoggerFactory.getLogger(PreferenceSchema.class);

  private static final String SCHEMA_VERSION_TABLE = "PREF_SCHEMA_VERSION";
  private static final String LISA_VERSION_NUMBER = "lisa.version.number";

  public static void migrateSchema() {
    Connection c = null;

    try {
      c = ConnectionPoolManager.getInstance().getAclDataSource().getConnection();
      String dialect = getDialect(c);

      // Set up Flyway
      Flyway flyway = new Flyway();
      List<String> locations = new ArrayList<String>();
      // Starts with the dialect's full-schema scripts, for example schema/derby on Derby; these
      // create a new schema and stay in place when nothing is pending.
      locations.add("com/obvelor/lisa/resources/pref_db/schema/" + dialect);

      flyway.setTable(SCHEMA_VERSION_TABLE);
      flyway.setDataSource(ConnectionPoolManager.getInstance().getAclDataSource());
      flyway.setLocations(locations.toArray(new String[locations.size()]));

      // Get current DB version
      MigrationVersion currentSchemaVersion = null;
      // A null current entry means Flyway finds no applied migration, so the schema is created
      // from scratch below.
      if (flyway.info().current() != null) {
        currentSchemaVersion = flyway.info().current().getVersion();
        log.info("Current preference DB version: " + currentSchemaVersion);
      } else {
        log.info("Creating preference schema...");
      }

      // Get expected DB version
      MigrationInfo[] pendingVersions = null;
      // The pending list is read against the schema folder, and its last entry is taken as the
      // target version.
      if (currentSchemaVersion != null) {
        pendingVersions = flyway.info().pending();
        if (pendingVersions.length > 0) {
          MigrationVersion pendingSchemaVersion =
              pendingVersions[pendingVersions.length - 1].getVersion();
          log.info("Expected preference version: " + pendingSchemaVersion);

          // See if the schema needs to be migrated
          if (currentSchemaVersion != null
              && pendingSchemaVersion.compareTo(currentSchemaVersion) != 0) {
            // need to migrate the schema to the new version
            locations.clear();
            // An existing schema that is behind the target is moved forward with the dialect's
            // migration scripts instead of the full creation scripts.
            locations.add("com/obvelor/lisa/resources/pref_db/migration/" + dialect);
            flyway.setLocations(locations.toArray(new String[locations.size()]));
          }
        }
      }

      // Baseline an existing schema if needed and migrate to latest
      flyway.setBaselineOnMigrate(true);
      // Baseline on migrate lets Flyway adopt a database that has tables but no history table, and
      // with validation off the applied migrations are not checked against the scripts in the
      // current location.
      flyway.setValidateOnMigrate(false);
      int appliedMigrations = flyway.migrate();
      if (appliedMigrations > 0) {
        log.info("Successfully created/migrated preference schema.");
      }

      // Check if DevTest version number has change. If yes, delete
      // any persisted sandbox and help hint user preferences
      String lisaVersion = Environment.getProperty(LISA_VERSION_NUMBER, "");
      // An unset or empty version property stops here, after the schema work but before any
      // preference rows change.
      if (lisaVersion.isEmpty()) {
        throw new Exception("Unable to get current DevTest version (" + LISA_VERSION_NUMBER + ")");
      }
      // Manual commit groups the preference delete and the version update so the SQLException
      // handler can roll both back together.
      c.setAutoCommit(false);
      String dbLisaVersion = getDBLisaVersion(c);
      boolean userSettingsDeleted = false;
      log.info("Current preference DB DevTest version: " + dbLisaVersion + ", expected: "
          + lisaVersion);
      // Any inequality triggers the reset, whether the running version is newer or older than the
      // stored one.
      if (!lisaVersion.equals(dbLisaVersion)) {
        deleteSandboxAndHelpHintsUserPreference(c);
        updateDBLisaVersion(c, lisaVersion);
        userSettingsDeleted = true;
      }
      c.commit();

      if (userSettingsDeleted) {
        log.info("Successfully cleared sandbox and help hint user settings");
      }
    } catch (SQLException e) {
      if (c != null) {
        try {
          c.rollback();
        } catch (SQLException e2) {
          // ignore
        }
      }
      String msg = e.getMessage();
      SQLException nexte = e;
      // Walks the SQLException chain and appends each linked message, so a failure with one next
      // exception logs as "first: second".
      while ((nexte = nexte.getNextException()) != null) {
        msg = msg + ": " + nexte.getMessage();
      }
      log.error("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
      log.error("Error creating/migrating preference schema or resetting user preferences:");
      log.error(msg, e);
    } catch (Exception ex) {
      log.error("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
      log.error("Error creating/migrating preference schema or resetting user preferences:", ex);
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
   * Matches substrings of the lower-cased product name in a fixed order and returns the first hit,
   * so "Microsoft SQL Server" yields sqlserver; a name that matches none throws SQLException,
   * which migrateSchema catches and logs.
   */
  private static String getDialect(Connection c) throws SQLException {
    DatabaseMetaData metaData = c.getMetaData();
    String dbname = metaData.getDatabaseProductName().toLowerCase();

    if (dbname.indexOf("derby") > -1) {
      return "derby";
    } else if (dbname.indexOf("oracle") > -1) {
      return "oracle";
    } else if (dbname.indexOf("microsoft") > -1) {
      return "sqlserver";
    } else if (dbname.indexOf("mysql") > -1) {
      return "mysql";
    } else if (dbname.indexOf("db2") > -1) {
      return "db2";
    }
    throw new SQLException("Database not supported: " + dbname);
  }

  /**
   * Reads only the first row of PREF_LISA_VERSION and treats an empty table as an error; the
   * statement and result set are closed and errors from closing them are ignored.
   */
  private static String getDBLisaVersion(Connection c) throws Exception {
    Statement stmt = null;
    ResultSet rs = null;
    try {
      stmt = c.createStatement();
      rs = stmt.executeQuery("select LISA_VERSION from PREF_LISA_VERSION");
      if (rs.next()) {
        return rs.getString(1);
      } else {
        throw new Exception("Unable to get DevTest version from the preference database.");
      }
    } finally {
      if (rs != null)
        try {
          rs.close();
        } catch (SQLException e) {
          // ignore
        }
      if (stmt != null)
        try {
          stmt.close();
        } catch (SQLException e) {
          // ignore
        }
    }
  }

  /**
   * Overwrites LISA_VERSION in every row of the table, since there is no WHERE clause, and inserts
   * nothing; migrateSchema calls it only after getDBLisaVersion found a row, inside the open
   * transaction.
   */
  private static void updateDBLisaVersion(Connection c, String lisaVersion) throws SQLException {
    PreparedStatement ps = null;
    log.info("updating DevTest version in preference schema...");
    try {
      ps = c.prepareStatement("update PREF_LISA_VERSION set LISA_VERSION = ?");
      ps.setString(1, lisaVersion);
      ps.executeUpdate();
    } finally {
      if (ps != null)
        try {
          ps.close();
        } catch (SQLException er) {
          // ignore
        }
    }
  }

  /**
   * Deletes the USER_PREFERENCE rows whose PREF_ID is 1 or 9 for every user; nothing is committed
   * here.
   */
  private static void deleteSandboxAndHelpHintsUserPreference(Connection c) throws SQLException {
    log.info("deleting sandbox and help hint user settings...");
    Statement stmt = null;
    try {
      stmt = c.createStatement();
      stmt.executeUpdate("delete from USER_PREFERENCE where PREF_ID in (1,9)");
    } finally {
      if (stmt != null)
        try {
          stmt.close();
        } catch (SQLException e) {
          // ignore
        }
    }
  }
}
