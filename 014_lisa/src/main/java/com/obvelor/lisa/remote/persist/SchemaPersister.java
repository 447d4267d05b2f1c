/*
 * Builds the database schema for the agent's persisted data (agents, statistics, transaction
 * frames and their payloads, VSE frames, tickets, UI streams and UI frames) for several SQL
 * dialects. getDDL renders the statements as script text. createOrUpgradeSchemaIfNeeded runs the
 * same statements as one JDBC batch on a connection from PersistManager, then inserts the version
 * row and commits. Column types are chosen by dialect name and substituted into the MessageFormat
 * placeholders {0} and {1}. The static fields s_schemaChecked and s_actualSchemaVersion keep the
 * outcome of the first successful check, so later calls return at once, and getSchemaVersion
 * reports the cached version.
 */
package com.obvelor.lisa.remote.persist;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.utils.Log;

import java.awt.Frame;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;

import javax.swing.JOptionPane;

/**
 * Schema creation and update class
 */
public class SchemaPersister {

	// Dialect-specific column types
	private static final String TEXT = "text";
	/**
	 * CLOB is the text type for derby, oracle and db2; TEXT is kept for every other dialect name,
	 * postgres included.
	 */
	private static final String CLOB = "CLOB";
	/**
	 * BINARY is the fallback binary type for any dialect string not tested for, null included.
	 */
	private static final String BINARY = "varbinary(max)";
	private static final String BLOB = "BLOB";
	private static final String LONGBLOB = "LONGBLOB";
	private static final String BYTEA = "bytea";
	private static final String LONGTEXT = "longtext";
	private static final String BIGINT = "bigint";
	/**
	 * NUMBER replaces BIGINT only for oracle; every other dialect gets bigint wherever an id, time
	 * or counter column uses {0}.
	 */
	private static final String NUMBER = "number(19)";
	
	/**
	 * Read once when the class loads, with a default of true; when false,
	 * createOrUpgradeSchemaIfNeeded returns true without opening a connection.
	 */
	private static final boolean AUTO_MIGRATE_SCHEMA = Rules.getBoolean("AUTO_MIGRATE_SCHEMA", true);
	/**
	 * Only the first row is read; if this query throws, the schema is treated as absent.
	 */
	private static final String CHECK_SCHEMA = "select SCHEMA_VERSION from LISA_AGENT_VERSION";
	/**
	 * The ? is bound with setInt during creation, but getDDL replaces it as text, giving "values
	 * (1)".
	 */
	private static final String CREATE_VERSION = "insert into LISA_AGENT_VERSION (SCHEMA_VERSION) values (?)";
	/**
	 * Has no placeholders, yet it passes through MessageFormat like the others; with no braces or
	 * apostrophes in it, the text comes out unchanged.
	 */
	private static final String CREATE_VERSION_TABLE = "create table LISA_AGENT_VERSION (SCHEMA_VERSION int)";
	/**
	 * {0} is the dialect's 64-bit integer type; AGENT_ID is referenced by the frame, statistics,
	 * VSE frame and UI frame tables, so this table must be created before them.
	 */
	private static final String CREATE_AGENTS_TABLE = "create table LISA_AGENT (AGENT_ID {0} not null, AGENT_NAME varchar(128), MACHINE varchar(256), IP varchar(32), WORKINGDIR varchar(256), CLASSPATH varchar(1024), LIBPATH varchar(1024), MAINCLASS varchar(128), VERSION varchar(32), FLAGS int, primary key (AGENT_ID))";
	/**
	 * Every {0} here (ids, modifiers, times, ordinals, durations, flags, complexity) gets the
	 * bigint type; the foreign key to LISA_AGENT fixes its place after the agents table.
	 */
	private static final String CREATE_FRAMES_TABLE = "create table LISA_TRANSACTION_FRAME (FRAME_ID varchar(64) not null, PARENT_ID varchar(64), TRANSACTION_ID varchar(64) not null, AGENT_ID {0} not null, THREAD_NAME varchar(256), CLASSNAME varchar(256), METHOD varchar(128), SIGNATURE varchar(256), MODIFIERS {0}, SOURCE varchar(256), ARGS varchar(1024), RESULT varchar(256), SESSION_ID varchar(128), TIME {0} not null, ORDINAL {0} not null, CLOCK_DURATION {0}, CPU_DURATION {0}, LEK_INFO varchar(256), CATEGORY int, LOCAL_IP varchar(16), LOCAL_PORT int, REMOTE_IP varchar(16), REMOTE_PORT int, FLAGS {0}, COMPLEXITY {0}, primary key (FRAME_ID), foreign key (AGENT_ID) references LISA_AGENT(AGENT_ID))";
	/**
	 * Here {0} gets the text type, not bigint, e.g. CLOB for oracle; there is no primary key, and
	 * rows go with their frame through the cascade.
	 */
	private static final String CREATE_FRAMES_DATA_TABLE = "create table LISA_FRAME_DATA (FRAME_ID varchar(64) not null, STATE {0}, REQUEST {0}, RESPONSE {0}, CDATA {0}, foreign key (FRAME_ID) references LISA_TRANSACTION_FRAME(FRAME_ID) on delete cascade)";
	private static final String CREATE_STATS_TABLE = "create table LISA_STATISTICS (AGENT_ID {0} not null, TIME {0} not null, CPU int, HEAP {0}, NON_HEAP {0}, IO_IN {0}, IO_OUT {0}, GC_COUNT {0}, GC_TIME {0}, foreign key (AGENT_ID) references LISA_AGENT(AGENT_ID))";
	/**
	 * {0} for CAPTURE_TIME gets bigint and {1} for DESCRIPTION and SCREENSHOT gets the text type;
	 * the table references no other table.
	 */
	private static final String CREATE_TICKETS_TABLE = "create table LISA_TICKET(TICKET_ID varchar(64) not null, SESSION_ID varchar(128), FRAME_ID varchar(64), CAPTURE_TIME {0} not null, DEFECT_ID varchar(64), CUSTOMER_ID varchar(64), REPORTER_ID varchar(64), REPORTER_EMAIL varchar(128), STATUS int, SEVERITY int, TITLE varchar(256), COMPONENT varchar(128), DESCRIPTION {1}, SCREENSHOT {1})";
	private static final String CREATE_VSE_FRAMES_TABLE = "create table LISA_VSE_FRAME (FRAME_ID varchar(64) not null, AGENT_ID {0} not null, SRC_ID varchar(64), SESSION_ID varchar(128), THREAD_NAME varchar(256), CLASSNAME varchar(128), METHOD varchar(128), TIME {0} not null, CLOCK_DURATION {0}, FLAGS int, primary key (FRAME_ID), foreign key (AGENT_ID) references LISA_AGENT(AGENT_ID))";
	/**
	 * DATA takes the text type; the cascade removes rows when their VSE frame is deleted.
	 */
	private static final String CREATE_VSE_FRAMES_DATA_TABLE = "create table VSE_FRAME_DATA (FRAME_ID varchar(64), TYPE int, ORDINAL int, DATA {0}, foreign key (FRAME_ID) references LISA_VSE_FRAME(FRAME_ID) on delete cascade)";
	/**
	 * {0} is the binary type for DATA0 and DATA1, e.g. bytea for postgres; it must exist before
	 * LISA_UI_FRAME, which references STREAM_ID.
	 */
	private static final String CREATE_UI_STREAM_TABLE = "create table LISA_UI_STREAM (STREAM_ID varchar(64), DATA0 {0}, DATA1 {0}, primary key (STREAM_ID))";
	/**
	 * Deleting an agent cascades to its UI frames, unlike the transaction frame, VSE frame and
	 * statistics tables, whose agent keys have no cascade.
	 */
	private static final String CREATE_UI_FRAMES_TABLE = "create table LISA_UI_FRAME (FRAME_ID varchar(64), AGENT_ID {0} not null, SESSION_ID varchar(128), ANCHOR_FRAME_ID varchar(64), STREAM_ID varchar(64), CLIENT_TIME {0} not null, SERVER_TIME {0} not null, URL varchar(256), EVENT_TYPE varchar(32), FRAME_PATH varchar(128), XPATH varchar(1024), VALUE varchar(1024), WIDTH int, HEIGHT int, primary key (FRAME_ID), foreign key (AGENT_ID) references LISA_AGENT(AGENT_ID) on delete cascade, foreign key (STREAM_ID) references LISA_UI_STREAM(STREAM_ID))";
	/**
	 * Index statements have no placeholders and are used verbatim by both getDDL and the batch.
	 */
	private static final String CREATE_TIDX_AGENT = "create index IDX_AGENT on LISA_TRANSACTION_FRAME (AGENT_ID)";
	private static final String CREATE_TIDX_TRANSACTION = "create index IDX_TRANSACTION on LISA_TRANSACTION_FRAME (TRANSACTION_ID)";
	private static final String CREATE_TIDX_DATA = "create index IDX_TDATA on LISA_FRAME_DATA (FRAME_ID)";
	private static final String CREATE_TIDX_PARENT = "create index IDX_PARENT on LISA_TRANSACTION_FRAME (PARENT_ID)";
	/**
	 * Composite index ordered by TIME, then ORDINAL.
	 */
	private static final String CREATE_TIDX_TIME = "create index IDX_TIME on LISA_TRANSACTION_FRAME (TIME, ORDINAL)";
	private static final String CREATE_TIDX_FLAGS = "create index IDX_FLAGS on LISA_TRANSACTION_FRAME (FLAGS)";
	private static final String CREATE_TIDX_SESSION = "create index IDX_SESSION on LISA_TRANSACTION_FRAME (SESSION_ID)";
	private static final String CREATE_TIDX_ADDRESSES = "create index IDX_ADDRESSES on LISA_TRANSACTION_FRAME(LOCAL_IP, LOCAL_PORT, REMOTE_IP, REMOTE_PORT)";
	private static final String CREATE_TIDX_CATEGORY = "create index IDX_CATEGORY on LISA_TRANSACTION_FRAME (CATEGORY)";
	private static final String CREATE_SIDX_AGENT = "create index IDX_SAGENT on LISA_STATISTICS (AGENT_ID)";
	private static final String CREATE_SIDX_TIME = "create index IDX_STIME on LISA_STATISTICS (TIME)";
	private static final String CREATE_VIDX_TIME = "create index IDX_VTIME on LISA_VSE_FRAME (TIME)";
	private static final String CREATE_VIDX_AGENT = "create index IDX_VAGENT on LISA_VSE_FRAME (AGENT_ID)";
	private static final String CREATE_VIDX_METHOD = "create index IDX_VMETHOD on LISA_VSE_FRAME (CLASSNAME, METHOD)";
	private static final String CREATE_VIDX_DATA = "create index IDX_VDATA on VSE_FRAME_DATA (FRAME_ID)";
	private static final String CREATE_UIDX_FRAMES = "create index IDX_UIFRAME on LISA_UI_FRAME(AGENT_ID, SESSION_ID)";
	
	/**
	 * Set only after a positive version is read or after creation commits; while false, each call
	 * queries the database again.
	 */
	private static boolean s_schemaChecked = false;
	/**
	 * Written into the version row on creation and compared with the version read back.
	 */
	private static int s_expectedSchemaVersion = 1;
	/**
	 * Stays -1 until CHECK_SCHEMA returns a row; a read value of zero or below is stored too, and
	 * creation is then attempted.
	 */
	private static int s_actualSchemaVersion = -1;

	/**
	 * Whether the database holds the v2 schema (flags and tags in their own tables); the schema
	 * created here is v1.
	 */
	public static boolean v2 = false;
	
	/**
	 * Returns the column type that holds binary data in the named dialect
	 */
	public static String getBinaryDDL(String dialect) {
		// Comparisons are exact and case sensitive, so "Oracle" or null falls through to BINARY;
		// the mapping matches the binary choice in getDDL and createOrUpgradeSchemaIfNeeded.
		if("derby".equals(dialect) || "oracle".equals(dialect) || "db2".equals(dialect)) {
			return BLOB;
		}
		if("mysql".equals(dialect)) {
			return LONGBLOB;
		}
		if("postgres".equals(dialect)) {
			return BYTEA;
		}
		return BINARY;
	}

	/**
	 * Returns schema creation DDL string
	 * 
	 * @return schema creation DDL string
	 */
	public static String getDDL(String dialect) {
		// Statements are joined by ";\r\n" in dependency order: the version table, agents before
		// the tables that reference them, frame tables before their data tables, the UI stream
		// before UI frames, then the indexes, and the version insert last.
		StringBuffer ddl = new StringBuffer();
		// Example: for "oracle" all three types change to number(19), CLOB and BLOB; for "db2"
		// text and binary become CLOB and BLOB while bigint stays; mysql gets longtext and
		// LONGBLOB; postgres keeps text but gets bytea.
		String bigint = "oracle".equals(dialect) ? NUMBER : BIGINT;
		String text = TEXT;
		String binary = BINARY;
		if("derby".equals(dialect) || "oracle".equals(dialect) || "db2".equals(dialect)) {
			text = CLOB;
		}
		if("mysql".equals(dialect)) {
			text = LONGTEXT;
		}
		if("derby".equals(dialect) || "oracle".equals(dialect) || "db2".equals(dialect)) {
			binary = BLOB;
		}
		if("mysql".equals(dialect)) {
			binary = LONGBLOB;
		}
		if("postgres".equals(dialect)) {
			binary = BYTEA;
		}
		
		// Pathfinder Schema:
		ddl.append(MessageFormat.format(CREATE_VERSION_TABLE, new Object[0])).append(";\r\n");
		ddl.append(MessageFormat.format(CREATE_AGENTS_TABLE, bigint)).append(";\r\n");
		ddl.append(MessageFormat.format(CREATE_STATS_TABLE, bigint)).append(";\r\n");
		ddl.append(MessageFormat.format(CREATE_FRAMES_TABLE, bigint)).append(";\r\n");
		ddl.append(MessageFormat.format(CREATE_VSE_FRAMES_TABLE, bigint)).append(";\r\n");
		ddl.append(MessageFormat.format(CREATE_FRAMES_DATA_TABLE, text)).append(";\r\n");
		ddl.append(MessageFormat.format(CREATE_VSE_FRAMES_DATA_TABLE, text)).append(";\r\n");
		ddl.append(MessageFormat.format(CREATE_TICKETS_TABLE, bigint, text)).append(";\r\n");
		ddl.append(MessageFormat.format(CREATE_UI_STREAM_TABLE, binary)).append(";\r\n");
		ddl.append(MessageFormat.format(CREATE_UI_FRAMES_TABLE, bigint)).append(";\r\n");
		ddl.append(CREATE_TIDX_AGENT).append(";\r\n");
		ddl.append(CREATE_TIDX_TRANSACTION).append(";\r\n");
		ddl.append(CREATE_TIDX_PARENT).append(";\r\n");
		ddl.append(CREATE_TIDX_TIME).append(";\r\n");
		ddl.append(CREATE_TIDX_FLAGS).append(";\r\n");
		ddl.append(CREATE_TIDX_SESSION).append(";\r\n");
		ddl.append(CREATE_TIDX_ADDRESSES).append(";\r\n");
		ddl.append(CREATE_TIDX_CATEGORY).append(";\r\n");
		ddl.append(CREATE_TIDX_DATA).append(";\r\n");
		ddl.append(CREATE_SIDX_AGENT).append(";\r\n");
		ddl.append(CREATE_SIDX_TIME).append(";\r\n");
		ddl.append(CREATE_VIDX_TIME).append(";\r\n");
		ddl.append(CREATE_VIDX_AGENT).append(";\r\n");
		ddl.append(CREATE_VIDX_METHOD).append(";\r\n");
		ddl.append(CREATE_VIDX_DATA).append(";\r\n");
		ddl.append(CREATE_UIDX_FRAMES).append(";\r\n");
		// replaceAll with the regex "\\?" swaps the placeholder for the expected version; unlike
		// the other statements, this one ends with only a line break and no semicolon.
		ddl.append(CREATE_VERSION.replaceAll("\\?", String.valueOf(s_expectedSchemaVersion))).append("\r\n");
	
		return ddl.toString();
	}
	
	/**
	 * Returns the version read by the last check, or -1 if none was read, as happens when this
	 * process created the schema or auto migration is off.
	 */
	public static int getSchemaVersion() {
		return s_actualSchemaVersion;
	}
	
	/**
	 * Checks to see if the LISA Agent schema needs to be created and creates it if so.
	 * Exits the process if an existing schema has an unexpected version.
	 * 
	 * @return true if the schema is present, was created or automatic migration is off, false if creation failed
	 */
	static synchronized boolean createOrUpgradeSchemaIfNeeded() {
		// The method is synchronized on the class, so concurrent callers wait for a single check.
		if(!AUTO_MIGRATE_SCHEMA) return true;
		if(!s_schemaChecked) {
			Log.getLogger().info("Checking LISA Agent schema");
			Connection c = null;
			try {
				c = PersistManager.getConnection();
				// With auto-commit off, the failed probe can be rolled back before creation, and
				// the version row is committed only after the batch succeeds.
				c.setAutoCommit(false);
				try {
					// A missing table makes this throw, and the catch below handles it; an empty
					// table yields no row and also leads to creation.
					ResultSet rs = c.createStatement().executeQuery(CHECK_SCHEMA);
					// The assignment inside the condition caches the read version whatever its
					// value; only a positive version counts as an existing schema.
					if(rs.next() && (s_actualSchemaVersion = rs.getInt(1)) > 0) {
						s_schemaChecked = true;
						if(s_actualSchemaVersion != s_expectedSchemaVersion) {
							Log.getLogger().warn("!!!!!!!! Schema Version Mismatch: !!!!!!!!");
							Log.getLogger().warn("Expected Schema Version: " + s_expectedSchemaVersion);
							Log.getLogger().warn("Actual Schema Version: " + s_actualSchemaVersion);
							Log.getLogger().warn("Please run \"java -jar LisaAgent.jar -ddl [dialect]\" to see the expected schema's ddl");
							// Any mismatch ends the JVM here with status 1; the connection is not
							// closed and the method never returns.
							System.exit(1);
						}
						s_schemaChecked = true;
						Log.getLogger().info("Schema matches expected version");
						return true;
					}
				} catch(Exception e) {
					// schema doesn't exist yet...
					c.rollback();
				}
				// Reached when the probe threw, found no row or read a version not above zero.
				Log.getLogger().info("Creating LISA Agent schema");
				String dialect = PersistManager.getDialect();
				// This mapping repeats getDDL's; the two must agree for the printed script to
				// match what is created.
				String bigint = "oracle".equals(dialect) ? NUMBER : BIGINT;
				String text = TEXT;
				String binary = BINARY;
				if("derby".equals(dialect) || "oracle".equals(dialect) || "db2".equals(dialect)) {
					text = CLOB;
				}
				if("mysql".equals(dialect)) {
					text = LONGTEXT;
				}
				if("derby".equals(dialect) || "oracle".equals(dialect) || "db2".equals(dialect)) {
					binary = BLOB;
				}
				if("mysql".equals(dialect)) {
					binary = LONGBLOB;
				}
				if("postgres".equals(dialect)) {
					binary = BYTEA;
				}
				// All statements run in one executeBatch in the order added; table order matters
				// because each foreign key needs its referenced table to exist first.
				Statement s = c.createStatement();
				// Pathfinder Schema:
				s.addBatch(MessageFormat.format(CREATE_VERSION_TABLE, new Object[0]));
				s.addBatch(MessageFormat.format(CREATE_AGENTS_TABLE, bigint));
				s.addBatch(MessageFormat.format(CREATE_STATS_TABLE, bigint));
				s.addBatch(MessageFormat.format(CREATE_FRAMES_TABLE, bigint));
				s.addBatch(MessageFormat.format(CREATE_VSE_FRAMES_TABLE, bigint));
				s.addBatch(MessageFormat.format(CREATE_FRAMES_DATA_TABLE, text));
				s.addBatch(MessageFormat.format(CREATE_VSE_FRAMES_DATA_TABLE, text));
				s.addBatch(MessageFormat.format(CREATE_TICKETS_TABLE, bigint, text));
				s.addBatch(MessageFormat.format(CREATE_UI_STREAM_TABLE, binary));
				s.addBatch(MessageFormat.format(CREATE_UI_FRAMES_TABLE, bigint));
				s.addBatch(CREATE_TIDX_AGENT);
				s.addBatch(CREATE_TIDX_TRANSACTION);
				s.addBatch(CREATE_TIDX_PARENT);
				s.addBatch(CREATE_TIDX_TIME);
				s.addBatch(CREATE_TIDX_FLAGS);
				s.addBatch(CREATE_TIDX_SESSION);
				s.addBatch(CREATE_TIDX_ADDRESSES);
				s.addBatch(CREATE_TIDX_CATEGORY);
				s.addBatch(CREATE_TIDX_DATA);
				s.addBatch(CREATE_SIDX_AGENT);
				s.addBatch(CREATE_SIDX_TIME);
				s.addBatch(CREATE_VIDX_TIME);
				s.addBatch(CREATE_VIDX_AGENT);
				s.addBatch(CREATE_VIDX_METHOD);
				s.addBatch(CREATE_VIDX_DATA);
				s.addBatch(CREATE_UIDX_FRAMES);
				s.executeBatch();
				s.close();
				// The version row is inserted with a bound parameter only after the batch has run,
				// so a failing batch never reaches this insert.
				PreparedStatement ps = c.prepareStatement(CREATE_VERSION);
				ps.setInt(1, s_expectedSchemaVersion);
				ps.executeUpdate();
				ps.close();
				c.commit();
				// The check is marked done only after the commit, so later calls return true
				// without querying.
				s_schemaChecked = true;
				Log.getLogger().info("LISA Agent schema created");
				return true;
			} catch(SQLException e) {
				// The first chained exception is appended, since batch failures may carry the
				// statement's own error there.
				String msg = e.getMessage();
				if(e.getNextException() != null) {
					msg = msg + ": " + e.getNextException().getMessage();
				}
				// After logging, the method returns false rather than ending the process, unlike
				// the version mismatch path.
				Log.getLogger().error("Schema creation failed: " + msg + " Exiting...");
				// The dialog appears only when the process has created AWT frames; otherwise the
				// failure is only logged.
				if(Frame.getFrames().length > 0) {
					JOptionPane.showMessageDialog(null, "Pathfinder schema creation failed. Please delete your Pathfinder database and restart LISA...", "Database Error", JOptionPane.ERROR_MESSAGE);
				}
				if(c != null) {
					try {
						// Rollback errors are ignored so that the original failure is the one
						// reported.
						c.rollback();
					} catch(SQLException se) {
						// okay
					}
				}
				// s_schemaChecked stays false, so a later call tries the whole check again.
				return false;
			} finally {
				// Runs on both the success and failure returns, closing the connection.
				if(c != null) {
					try {
						c.close();
					} catch(SQLException se) {
						// okay
					}
				}
			}
		}
		// Reached when an earlier call already completed the check.
		return true;
	}

}
