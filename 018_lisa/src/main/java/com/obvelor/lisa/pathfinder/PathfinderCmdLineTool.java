/*
 * Parses command-line options into one shared static argument set and runs at most one action,
 * chosen in a fixed order: importing a transaction file, setting protocol weights on an agent,
 * checking whether an agent is dispatching, or working on root frames found by a transaction
 * search. The frame actions count, list, print as indented trees, export, search by name or
 * properties, or build a PfiFile through a build session; the file is then saved to a directory,
 * also turned into a model archive for virtual services, or imported into a project. main runs the
 * tool as a process and turns the outcome into an exit code. execute lets an embedding caller pass
 * preselected roots and a reference frame, and setFrames installs a static frame list that
 * replaces the search on every later run. cancel sets a flag that checkForCancel tests between
 * slow steps, unwinding the run through a private exception.
 */
package com.obvelor.lisa.pathfinder;

import com.obvelor.lisa.LisaProductInfo;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.PathfinderFileImporter;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.pathfinder.builders.BuildSession;
import com.obvelor.lisa.pathfinder.builders.BuildSessionManager;
import com.obvelor.lisa.pathfinder.builders.BuilderType;
import com.obvelor.lisa.pathfinder.builders.EjbInfo;
import com.obvelor.lisa.pathfinder.builders.ExtractDataEntry;
import com.obvelor.lisa.pathfinder.builders.HttpRequest;
import com.obvelor.lisa.pathfinder.builders.PfiFile;
import com.obvelor.lisa.pathfinder.cmdline.CategoryArgument;
import com.obvelor.lisa.pathfinder.cmdline.TagArgument;
import com.obvelor.lisa.pathfinder.deployers.PfiToMar;
import com.obvelor.lisa.remote.AgentSM;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.AgentHelper;
import com.obvelor.lisa.remote.client.TransactionsClient;
import com.obvelor.lisa.remote.client.utils.ServiceBoundaryTransactionFrameFilter;
import com.obvelor.lisa.remote.client.utils.TransactionFrameUtils;
import com.obvelor.lisa.remote.persist.TransactionRetrieval;
import com.obvelor.lisa.remote.persist.TransactionSearch;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.CmdLineArgument;
import com.obvelor.util.CmdLineArgumentHandler;
import com.obvelor.util.CmdLineArgumentSet;
import com.obvelor.util.DateTimeArgument;
import com.obvelor.util.EnumArgument;
import com.obvelor.util.FileArgument;
import com.obvelor.util.FileHelper;
import com.obvelor.util.FlagArgument;
import com.obvelor.util.IntegerArgument;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StringArgument;
import com.obvelor.util.csv.CSVReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.IOUtils;

/**
 * LISA Pathfinder command line tool.
 */
public final class PathfinderCmdLineTool {

	/**
	 * Protocol names accepted by --protocols. The PROTOCOLS help text shows this list, setWeights
	 * checks each given name against it case-sensitively, and an ALL weight is copied to every
	 * entry, with JAVA stored under the key POJO.
	 */
	private static final List<String> PROTOCOL_LIST = Arrays.asList(new String[] {
			"ALL",
			"HTTP Client",
			"HTTP Server",
			"Logging",
			"Category",
			"Exception",
			"GUI",
			"EJB",
			"JMS",
			"MQ",
			"JCA",
			"RCP",
			"RMI",
			"SAP",
			"Tibco",
			"WPS",
			"WebMethods",
			"JDBC",
			"JAVA"
	});

	/**
	 * Conditions accepted by --condition, matched ignoring case in validateCondition; check only
	 * acts on Dispatching.
	 */
	private static final List<String> CONDITION_LIST = Arrays.asList(new String[] {
			"Dispatching",
	});

    /**
     * The count, roots and paths flags choose how the retrieved root frames are reported; doWork
     * tests them in that order, so count wins when several are given.
     */
    @NonNls
	private static final FlagArgument COUNT = new FlagArgument('c', "count", ModulePathfinder.resources.get("pathfinder.command.line.count"));
    
    @NonNls
	private static final FlagArgument ROOTS = new FlagArgument('r', "roots", ModulePathfinder.resources.get("pathfinder.command.line.roots"));
    
    @NonNls
	private static final FlagArgument PATHS = new FlagArgument('p', "paths", ModulePathfinder.resources.get("pathfinder.command.line.paths"));

    /**
     * Its value names the baseline build session and the stateful builder output; its presence
     * selects an expanded or consolidated baseline builder type.
     */
    @NonNls
	private static final StringArgument BASELINE = new StringArgument('b',
																	  "baseline", 
																	  ModulePathfinder.resources.get("pathfinder.command.line.baseline.word"),
																	  ModulePathfinder.resources.get("pathfinder.command.line.baseline"));

    /**
     * Its value names the virtual service asset session; its presence selects the VS_ASSETS
     * builder type, which also makes dispenseWith write a model archive.
     */
    @NonNls
	private static final StringArgument VIRTUALIZE = new StringArgument('v',
																		"virtualize", 
																		ModulePathfinder.resources.get("pathfinder.command.line.virtualize.word"),
																		ModulePathfinder.resources.get("pathfinder.command.line.virtualize"));

    /**
     * File read by doImport; when this option is present it beats every other action in doWork.
     */
    @NonNls
	private static final FileArgument IMPORT = new FileArgument('i',
															   "import",
															   10,
															   ModulePathfinder.resources.get("pathfinder.command.line.import.word"),
															   ModulePathfinder.resources.get("pathfinder.command.line.import"));

    /**
     * Target file for doExport, which truncates and overwrites any existing file.
     */
    @NonNls
	private static final FileArgument EXPORT = new FileArgument('e',
															   "export",
															   9,
															   ModulePathfinder.resources.get("pathfinder.command.line.export.word"),
															   ModulePathfinder.resources.get("pathfinder.command.line.export"));

    /**
     * Output file whose name, minus its last extension, names the extract-data session; doWork
     * leaves it out of the printed help.
     */
    @NonNls
	private static final FileArgument EXTRACT_DATA = new FileArgument('x',
														   "extract-data",
														   9,
														   ModulePathfinder.resources.get("pathfinder.command.line.extract.word"),
														   ModulePathfinder.resources.get("pathfinder.command.line.extract"));

    /**
     * Start of the search window; both this and --to accept a date with time or a date alone, and
     * --lds requires both.
     */
    @NonNls
	private static final DateTimeArgument FROM = new DateTimeArgument(' ', 
																	  "from",
																	  ModulePathfinder.resources.get("pathfinder.command.line.from.word"),
																	  ModulePathfinder.resources.get("pathfinder.command.line.from"),
																	  new DateTimeArgument.Format[] { DateTimeArgument.Format.DATE_TIME, DateTimeArgument.Format.DATE_ONLY});

    @NonNls
	private static final DateTimeArgument TO = new DateTimeArgument(' ', 
																	"to",
																	ModulePathfinder.resources.get("pathfinder.command.line.to.word"),
																	ModulePathfinder.resources.get("pathfinder.command.line.to"),
																	new DateTimeArgument.Format[] { DateTimeArgument.Format.DATE_TIME, DateTimeArgument.Format.DATE_ONLY});

    /**
     * Frame id copied into the root-frame search.
     */
    @NonNls
	private static final StringArgument FRAME = new StringArgument(' ',
																   "frame",
																   ModulePathfinder.resources.get("pathfinder.command.line.frame.word"),
																   ModulePathfinder.resources.get("pathfinder.command.line.frame"));

	/**
	 * Its integer value filters the search and also narrows tree matching in findFrameByName,
	 * findFrameByProperties and determineReferenceFrame.
	 */
	private static final CategoryArgument CATEGORY = new CategoryArgument();

    /**
     * Used three ways: as a search filter, as the agent whose weights are set, and as the agent
     * polled by --check.
     */
    @NonNls
	private static final StringArgument AGENT = new StringArgument(' ',
																   "agent",
																   ModulePathfinder.resources.get("pathfinder.command.line.agent.word"),
																   ModulePathfinder.resources.get("pathfinder.command.line.agent"));

    @NonNls
	private static final StringArgument TRANSACTION = new StringArgument(' ',
																   "transaction",
																   ModulePathfinder.resources.get("pathfinder.command.line.transaction.word"),
																   ModulePathfinder.resources.get("pathfinder.command.line.transaction"));

    @NonNls
	private static final StringArgument SESSION = new StringArgument(' ',
																   "session",
																   ModulePathfinder.resources.get("pathfinder.command.line.session.word"),
																   ModulePathfinder.resources.get("pathfinder.command.line.session"));

    @NonNls
	private static final StringArgument CLASS = new StringArgument(' ',
																   "class",
																   ModulePathfinder.resources.get("pathfinder.command.line.class.word"),
																   ModulePathfinder.resources.get("pathfinder.command.line.class"));

    @NonNls
	private static final StringArgument METHOD = new StringArgument(' ',
																   "method",
																   ModulePathfinder.resources.get("pathfinder.command.line.method.word"),
																   ModulePathfinder.resources.get("pathfinder.command.line.method"));

    @NonNls
	private static final StringArgument LOCAL_IP = new StringArgument(' ',
																   "localIP",
																   ModulePathfinder.resources.get("pathfinder.command.line.local.ip.word"),
																   ModulePathfinder.resources.get("pathfinder.command.line.local.ip"));

    @NonNls
	private static final StringArgument REMOTE_IP = new StringArgument(' ',
																   "remoteIP",
																   ModulePathfinder.resources.get("pathfinder.command.line.remote.ip.word"),
																   ModulePathfinder.resources.get("pathfinder.command.line.remote.ip"));

    /**
     * Minimum duration for the search, bounded from 0 to Integer.MAX_VALUE by the argument itself.
     */
    @NonNls
	private static final IntegerArgument MIN_TIME = new IntegerArgument(' ',
																		"min-time",
																		ModulePathfinder.resources.get("pathfinder.command.line.min.time.word"),
																		0,
																		Integer.MAX_VALUE,
																		ModulePathfinder.resources.get("pathfinder.command.line.min.time"));

	/**
	 * Each occurrence gives a name and value pair; buildSearch collects them and a repeated name
	 * keeps its last value.
	 */
	private static final TagArgument TAG = new TagArgument();
    
    /**
     * Accepts 1 to Integer.MAX_VALUE.
     */
    @NonNls
	private static final IntegerArgument MAX_FRAMES = new IntegerArgument(' ',
																		"max-frames",
																		ModulePathfinder.resources.get("pathfinder.command.line.max.frames.word"),
																		1,
																		Integer.MAX_VALUE,
																		ModulePathfinder.resources.get("pathfinder.command.line.max.frames"));
	
    /**
     * When present, doImport is told not to persist the imported transactions.
     */
    @NonNls
	private static final FlagArgument NO_PERSIST = new FlagArgument(' ',
																	"no-persist",
																	ModulePathfinder.resources.get("pathfinder.command.line.no.persist"));
	
    /**
     * Switches buildPfiFile to the stateful asset builder; validateCmdLine refuses it together
     * with --baseline-template and checks the HTTP user and password pairing.
     */
    @NonNls
	private static final FlagArgument STATEFUL = new FlagArgument(' ',
																  "stateful",
																  ModulePathfinder.resources.get("pathfinder.command.line.stateful"));
	
    @NonNls
	private static final FlagArgument CONSOLIDATED = new FlagArgument(' ',
																  "consolidated",
																  ModulePathfinder.resources.get("pathfinder.command.line.consolidated"));
	
    /**
     * Passed negated as the last argument of createPfiFile and createLDSFile; buildPfiFile refuses
     * it when any frame carries an attachment.
     */
    @NonNls
	private static final FlagArgument FORCE_TF_STEPS = new FlagArgument(' ',
																		"force-tf-steps",
																		ModulePathfinder.resources.get("pathfinder.command.line.frame.steps.only"));

    /**
     * Passed straight through to the baseline build session.
     */
    @NonNls
	private static final FlagArgument MAGIC_DATES = new FlagArgument(' ',
																	 "magic-dates",
																	 ModulePathfinder.resources.get("pathfinder.command.line.magic.dates"));
    
    /**
     * Path of a file whose whole contents become the baseline template XML; with --baseline it
     * cannot be combined with --cai-template or --stateful.
     */
    @NonNls
	private static final StringArgument BASELINE_TEMPLATE = new StringArgument(' ',
																   "baseline-template",
																   ModulePathfinder.resources.get("pathfinder.command.line.baseline.template.word"),
																   ModulePathfinder.resources.get("pathfinder.command.line.baseline.template"));

    /**
     * Same as the baseline template, but also marks the session's request source as the command
     * line.
     */
    @NonNls
	private static final StringArgument CAI_TEMPLATE = new StringArgument(' ',
																   "cai-template",
																   ModulePathfinder.resources.get("pathfinder.command.line.baseline.testtemplate.word"),
																   ModulePathfinder.resources.get("pathfinder.command.line.baseline.testtemplate"));

    /**
     * Copied into the build session property tf_agent_property by createBuildSession.
     */
    @NonNls
	private static final StringArgument BASELINE_TF_AGENT_PROPERTY = new StringArgument(' ',
																	  "baseline-tf-agent-property",
																	  ModulePathfinder.resources.get("pathfinder.command.line.baseline.tf.agent.property.word"),
																	  ModulePathfinder.resources.get("pathfinder.command.line.baseline.tf.agent.property"));

    /**
     * Copied into the build session property append_timestamp by createBuildSession.
     */
    @NonNls
	private static final StringArgument APPEND_TIMESTAMP = new StringArgument(' ',
																	  "append-timestamp",
																	  ModulePathfinder.resources.get("pathfinder.command.line.append.timestamp.word"),
																	  ModulePathfinder.resources.get("pathfinder.command.line.append.timestamp"));
    
    /**
     * Kept as a string; validateCmdLine allows only 1 or 2, and getBaselineOperationFlag turns
     * them into bit 2 or bit 4.
     */
    @NonNls
	private static final StringArgument BASELINE_PARAMETERIZED_LEVEL = new StringArgument(' ',
																   "param-level",
																   ModulePathfinder.resources.get("pathfinder.command.line.param.level.word"),
																   ModulePathfinder.resources.get("pathfinder.command.line.param.level"));
    /**
     * Must be given together with --http-passwd, both non-empty, for a stateful baseline; the pair
     * becomes a Basic authorization header value.
     */
    @NonNls
	private static final StringArgument BASELINE_HTTP_USER = new StringArgument(' ',
																   "http-user",
																   ModulePathfinder.resources.get("pathfinder.command.line.http.user.word"),
																   ModulePathfinder.resources.get("pathfinder.command.line.http.user"));
    @NonNls
	private static final StringArgument BASELINE_HTTP_PASSWD = new StringArgument(' ',
																   "http-passwd",
																   ModulePathfinder.resources.get("pathfinder.command.line.http.passwd.word"),
																   ModulePathfinder.resources.get("pathfinder.command.line.http.passwd"));

    /**
     * Kept as a string; validateCmdLine allows 1 to 3 with --baseline, mapped to bits 8, 0x10 and
     * 0x20.
     */
    @NonNls
	private static final StringArgument BASELINE_ASSERTION = new StringArgument(' ',
																   "assertion",
																   ModulePathfinder.resources.get("pathfinder.command.line.assertion.word"),
																   ModulePathfinder.resources.get("pathfinder.command.line.assertion"));
    
    /**
     * The JNDI options override the values that createBaselineBuildSession would otherwise read
     * from the EJB frame; an empty value falls back to the frame.
     */
    @NonNls
	private static final StringArgument JNDI_FACTORY = new StringArgument(' ',
																   "jndi-factory",
																   ModulePathfinder.resources.get("pathfinder.command.line.jndi.factory.word"),
																   ModulePathfinder.resources.get("pathfinder.command.line.jndi.factory"));

    @NonNls
	private static final StringArgument JNDI_URL = new StringArgument(' ',
																   "jndi-url",
																   ModulePathfinder.resources.get("pathfinder.command.line.jndi.url.word"),
																   ModulePathfinder.resources.get("pathfinder.command.line.jndi.url"));
    @NonNls
	private static final StringArgument JNDI_PKG_PREFIXES = new StringArgument(' ',
																   "jndi-pkg-prefixes",
																   ModulePathfinder.resources.get("pathfinder.command.line.jndi.pkg.prefixes.word"),
																   ModulePathfinder.resources.get("pathfinder.command.line.jndi.pkg.prefixes"));

    @NonNls
	private static final StringArgument JNDI_USER = new StringArgument(' ',
																   "jndi-user",
																   ModulePathfinder.resources.get("pathfinder.command.line.jndi.user.word"),
																   ModulePathfinder.resources.get("pathfinder.command.line.jndi.user"));

    @NonNls
	private static final StringArgument JNDI_USER_CRED = new StringArgument(' ',
																   "jndi-user-cred",
																   ModulePathfinder.resources.get("pathfinder.command.line.jndi.cred.word"),
																   ModulePathfinder.resources.get("pathfinder.command.line.jndi.cred"));

    /**
     * Passed as the stateless flag to the virtual service session.
     */
    @NonNls
	private static final FlagArgument FORCE_STATELESS = new FlagArgument(' ',
																		 "force-stateless",
																		 ModulePathfinder.resources.get("pathfinder.command.line.force.stateless"));

    /**
     * Restricted to the two listed values and passed to the virtual service session as its unknown
     * request action.
     */
    @NonNls
	private static final EnumArgument UNKNOWN_REQUEST_ACTION = new EnumArgument(' ',
																				"unknown-request-action",
																				ModulePathfinder.resources.get("pathfinder.command.line.unknown.request.action"),
																				ModulePathfinder.resources.get("pathfinder.command.line.bad.ura.value"),
																				new String[] {"no_match", "no_hijack"});

    /**
     * CSV file whose first line is a header and whose other lines must each have four non-empty
     * fields.
     */
    @NonNls
	private static final FileArgument COLUMN_DEF = new FileArgument(' ',
																   "column-def", 
																   10,
																   ModulePathfinder.resources.get("pathfinder.command.line.column.def.word"),
																   ModulePathfinder.resources.get("pathfinder.command.line.column.def"));

    /**
     * The same CSV content given inline; a literal backslash-n separates rows. --column-def wins
     * when both are given.
     */
    @NonNls
	private static final StringArgument COLUMN_DATA = new StringArgument(' ',
																   "column-data", 
																   ModulePathfinder.resources.get("pathfinder.command.line.column.data.word"),
																   ModulePathfinder.resources.get("pathfinder.command.line.column.data"));

    /**
     * Frame id fetched from the store and used as the reference frame, ahead of --frame-name and
     * property matching.
     */
    @NonNls
	private static final StringArgument REFER = new StringArgument(' ', "refer",
																   ModulePathfinder.resources.get("pathfinder.command.line.refer.word"),
																   ModulePathfinder.resources.get("pathfinder.command.line.refer"));

    /**
     * For baseline, virtualize and extract-data at least one of --to-dir and --to-project is
     * required; --lds requires --to-dir.
     */
    @NonNls
	private static final FileArgument TO_DIR = new FileArgument(' ',
																"to-dir", 
																6,
																ModulePathfinder.resources.get("pathfinder.command.line.to.dir.word"),
																ModulePathfinder.resources.get("pathfinder.command.line.to.dir"));

    /**
     * Must be a directory that ProjectManager recognises as a project, or validateCmdLine rejects
     * the run.
     */
    @NonNls
	private static final FileArgument TO_PROJECT = new FileArgument(' ',
																	"to-project", 
																	6,
																	ModulePathfinder.resources.get("pathfinder.command.line.to.project.word"),
																	ModulePathfinder.resources.get("pathfinder.command.line.to.project"));

    /**
     * Broker URL applied only on direct command-line runs; a malformed URL becomes an
     * IllegalArgumentException.
     */
    @NonNls
	private static final StringArgument BROKER = new StringArgument(' ',
																   "broker", 
																   ModulePathfinder.resources.get("pathfinder.command.line.broker.word"),
																   ModulePathfinder.resources.get("pathfinder.command.line.broker"));

    /**
     * The last frame action tested in doWork, so any earlier action flag takes its place.
     */
    @NonNls
	private static final FlagArgument SEARCH_FRAME = new FlagArgument(' ',
																   "search-frame",
																   ModulePathfinder.resources.get("pathfinder.command.line.search.frame"));

    /**
     * Matched against a frame's computed name or its display text; also chooses the reference
     * frame and is required by --lds.
     */
    @NonNls
	private static final StringArgument FRAME_NAME = new StringArgument(' ',
																   "frame-name",
																   ModulePathfinder.resources.get("pathfinder.command.line.frame.name.word"),
																   ModulePathfinder.resources.get("pathfinder.command.line.frame.name"));

    /**
     * Both the parent and child names are compared with getFrameName of the immediate parent or of
     * a direct child; an empty value is ignored by findFrameByName.
     */
    @NonNls
	private static final StringArgument PARENT_FRAME_NAME = new StringArgument(' ',
																   "parent-frame-name",
																   ModulePathfinder.resources.get("pathfinder.command.line.parent.frame.name.word"),
																   ModulePathfinder.resources.get("pathfinder.command.line.parent.frame.name"));

    @NonNls
	private static final StringArgument CHILD_FRAME_NAME = new StringArgument(' ',
																   "child-frame-name",
																   ModulePathfinder.resources.get("pathfinder.command.line.child.frame.name.word"),
																   ModulePathfinder.resources.get("pathfinder.command.line.child.frame.name"));

    /**
     * Requires --agent, --protocols and --weights, as checked in validateCmdLine.
     */
    @NonNls
	private static final FlagArgument SET_WEIGHTS = new FlagArgument(' ',
																   "set-weights",
																   ModulePathfinder.resources.get("pathfinder.command.line.set.weights"));

    /**
     * Comma-separated names from PROTOCOL_LIST, each trimmed before the case-sensitive check.
     */
    @NonNls
	private static final StringArgument PROTOCOLS = new StringArgument(' ',
																	"protocols",
																	ModulePathfinder.resources.get("pathfinder.command.line.protocols.word"),
																	ModulePathfinder.resources.get("pathfinder.command.line.protocols", new String[] {
																		PROTOCOL_LIST.toString()
																	 }));

    /**
     * Comma-separated integers from 0 to 8, one per protocol in the same order; the help text is
     * formatted with 0, 4 and 8.
     */
    @NonNls
	private static final StringArgument WEIGHTS = new StringArgument(' ',
																	"weights",
																	ModulePathfinder.resources.get("pathfinder.command.line.weights.word"),
																	ModulePathfinder.resources.get("pathfinder.command.line.weights", new Object[] {
																		  Integer.valueOf(0),
																		  Integer.valueOf(4),
																		  Integer.valueOf(8)
																	 }));

    /**
     * Sends weights only to a live agent and does not persist them; the agent must answer within
     * the wait.
     */
    @NonNls
	private static final FlagArgument NO_PERSIST_WEIGHTS = new FlagArgument(' ',
																	"no-persist-weights",
																	ModulePathfinder.resources.get("pathfinder.command.line.set.weights.no.persist"));

    /**
     * Requires --agent and --condition; a failed check exits through IllegalArgumentException, so
     * a script sees exit code 1.
     */
    @NonNls
	private static final FlagArgument CHECK = new FlagArgument(' ',
																	"check",
																	ModulePathfinder.resources.get("pathfinder.command.line.check"));

    @NonNls
	private static final StringArgument CONDITION = new StringArgument(' ',
																	 "condition",
																	 ModulePathfinder.resources.get("pathfinder.command.line.condition.word"),
																	 ModulePathfinder.resources.get("pathfinder.command.line.condition", new String[] {
																		  CONDITION_LIST.toString()
																	 }));


    /**
     * Seconds to keep polling; check multiplies it by 1000, and 0 or absence means a single look.
     */
    @NonNls
	private static final IntegerArgument CHECK_TIMEOUT = new IntegerArgument(' ',
																			 "check-timeout",
																			 ModulePathfinder.resources.get("pathfinder.command.line.check.timeout.word"),
																			 0,
																			 Integer.MAX_VALUE,
																			 ModulePathfinder.resources.get("pathfinder.command.line.check.timeout"));

    /**
     * Sets consolidate-by-name on the build session in the non-stateful path only.
     */
    @NonNls
	private static final FlagArgument CONSOLIDATE_BY_NAME = new FlagArgument(' ',
																		  "consolidate-by-name",
																		  ModulePathfinder.resources.get("pathfinder.command.line.consolidate.by.name"));


    /**
     * Name for a baseline session built as a consolidated baseline by createLDSFile; needs
     * --to-dir, --frame-name, --from and --to.
     */
    @NonNls
	private static final StringArgument LDS = new StringArgument(' ',
																	"lds",
																	ModulePathfinder.resources.get("pathfinder.command.line.lds.word"),
																	ModulePathfinder.resources.get("pathfinder.command.line.lds"));

    /**
     * Service file whose text is passed to the virtual service session; it must exist.
     */
    @NonNls
	private static final FileArgument VRS = new FileArgument(' ',
															   "vrs", 
															   10,
															   ModulePathfinder.resources.get("pathfinder.command.line.vrs.location.word"),
															   ModulePathfinder.resources.get("pathfinder.command.line.vrs.location"));

	/**
	 * A single static set shared by every run and instance; doWork briefly removes EXTRACT_DATA
	 * from its argument list while printing help, so concurrent runs would see that change.
	 */
	private static final CmdLineArgumentSet CMD_LINE_ARGS = new CmdLineArgumentSet(0, false, new CmdLineArgument[] {
			new CmdLineArgument.Help(),
			COUNT,
			ROOTS,
			PATHS,
			BASELINE,
			VIRTUALIZE,
			IMPORT,
			EXPORT,
			EXTRACT_DATA,
			FROM,
			TO,
			FRAME,
			CATEGORY,
			AGENT,
			TRANSACTION,
			SESSION,
			CLASS,
			METHOD,			
		    LOCAL_IP, 
		    REMOTE_IP, 
		    MIN_TIME, 
		    TAG,
		    MAX_FRAMES,
		    NO_PERSIST,
		    STATEFUL,
		    CONSOLIDATED,
		    FORCE_TF_STEPS,
		    MAGIC_DATES,
		    BASELINE_TEMPLATE,
		    CAI_TEMPLATE,
		    BASELINE_TF_AGENT_PROPERTY,
		    APPEND_TIMESTAMP,
		    BASELINE_HTTP_USER,
		    BASELINE_HTTP_PASSWD,
		    BASELINE_PARAMETERIZED_LEVEL,
		    BASELINE_ASSERTION,
		    JNDI_FACTORY,
		    JNDI_URL,
		    JNDI_USER,
		    JNDI_USER_CRED,
		    JNDI_PKG_PREFIXES,
		    FORCE_STATELESS,
		    UNKNOWN_REQUEST_ACTION,
		    COLUMN_DEF,
		    COLUMN_DATA,
		    REFER,
		    TO_DIR,
		    TO_PROJECT,
		    SEARCH_FRAME,
		    FRAME_NAME,
		    PARENT_FRAME_NAME,
		    CHILD_FRAME_NAME,
		    SET_WEIGHTS,
		    PROTOCOLS,
		    WEIGHTS,
		    NO_PERSIST_WEIGHTS,
		    CHECK,
		    CONDITION,
		    CHECK_TIMEOUT,
		    BROKER,
		    CONSOLIDATE_BY_NAME,
		    LDS,
		    VRS
	});

	/**
	 * When set through setFrames, replaces the root-frame search and also stops buildPfiFile from
	 * expanding the frames into full trees.
	 */
	private static List<TransactionFrame> s_frames = null;


	static {
		// Help is built as sections, each a block of resource lines followed by its options; the
		// sections are added in the order help.1, 2, 3, 4, 5, 8, 9, 7, and some options appear in
		// more than one section.
		CMD_LINE_ARGS.addUsage(ModulePathfinder.resources.getAll("pathfinder.command.line.help.1."));
		CMD_LINE_ARGS.addUsage(new CmdLineArgument[] {
			FROM,
			TO,
			CATEGORY,
			AGENT,
			TRANSACTION,
			SESSION,
			CLASS,
			METHOD,
		    LOCAL_IP,
		    REMOTE_IP,
		    MIN_TIME,
		    TAG,
		    MAX_FRAMES,
		    FRAME
		});

		CMD_LINE_ARGS.addUsage(ModulePathfinder.resources.getAll("pathfinder.command.line.help.2."));
		CMD_LINE_ARGS.addUsage(new CmdLineArgument[] {COUNT, ROOTS, PATHS});

		CMD_LINE_ARGS.addUsage(ModulePathfinder.resources.getAll("pathfinder.command.line.help.3."));
		CMD_LINE_ARGS.addUsage(new CmdLineArgument[] {IMPORT, NO_PERSIST, EXPORT});
		
		CMD_LINE_ARGS.addUsage(ModulePathfinder.resources.getAll("pathfinder.command.line.help.4."));
		CMD_LINE_ARGS.addUsage(new CmdLineArgument[] {
			BASELINE, 
			REFER, 
			STATEFUL, 
			CONSOLIDATED, 
			FORCE_TF_STEPS, 
			MAGIC_DATES, 
			BASELINE_TEMPLATE,
			CAI_TEMPLATE,
			BASELINE_TF_AGENT_PROPERTY,
			APPEND_TIMESTAMP,
			BASELINE_HTTP_USER,
			BASELINE_HTTP_PASSWD,
			BASELINE_PARAMETERIZED_LEVEL,
			BASELINE_ASSERTION,
			JNDI_FACTORY,
		    JNDI_URL,
		    JNDI_USER,
		    JNDI_USER_CRED,
		    TO_DIR, 
		    TO_PROJECT
		});

		CMD_LINE_ARGS.addUsage(ModulePathfinder.resources.getAll("pathfinder.command.line.help.5."));
		CMD_LINE_ARGS.addUsage(new CmdLineArgument[] {
			VIRTUALIZE, 
			REFER, 
			FORCE_STATELESS, 
			UNKNOWN_REQUEST_ACTION,
			TO_DIR,
		    TO_PROJECT,
			CONSOLIDATE_BY_NAME,
			VRS
		});

		CMD_LINE_ARGS.addUsage(ModulePathfinder.resources.getAll("pathfinder.command.line.help.8."));
		CMD_LINE_ARGS.addUsage(new CmdLineArgument[] {
				SET_WEIGHTS, 
				AGENT, 
				PROTOCOLS,
				WEIGHTS,
				NO_PERSIST_WEIGHTS
		});

		CMD_LINE_ARGS.addUsage(ModulePathfinder.resources.getAll("pathfinder.command.line.help.9."));
		CMD_LINE_ARGS.addUsage(new CmdLineArgument[] {
				CHECK, 
				AGENT, 
				CONDITION,
				CHECK_TIMEOUT
		});

		CMD_LINE_ARGS.addUsage(ModulePathfinder.resources.getAll("pathfinder.command.line.help.7."));
		CMD_LINE_ARGS.addUsage(new CmdLineArgument[] {
				BROKER, 
				SEARCH_FRAME,
				FRAME_NAME,
				PARENT_FRAME_NAME,
				CHILD_FRAME_NAME
		});
	}


    /**
     * Ends the JVM with main2's return code, so main2 is the entry point for callers that must not
     * exit.
     */
    public static void main(String[] args) {
    	int rc = main2(args);
    	System.exit(rc);
    }


    /**
     * Exit codes: 0 for success or cancellation, 1 for IllegalArgumentException (bad usage, no
     * matches, failed checks), 2 for anything else, which is printed with its stack trace.
     */
    public static int main2(String[] args) {
		// Runs before parsing so the banner and welcome text come before any usage or error
		// output.
		handleEnvironmentalChores();

		int rc = 0;
		try {
			PathfinderCmdLineTool tool = new PathfinderCmdLineTool();
			tool.doWork(args, null, null, true);
			// Only the non-stateful build path sets messages; they are printed after the action,
			// each preceded by a blank line.
			if (tool.messages != null) {
				for (String text : tool.messages) {
					System.out.println();
					System.out.println(text);
				}
			}
		} catch (IllegalArgumentException iae) {
			System.err.println(iae.getMessage());
			rc = 1;
		} catch (CancelledException ignore) {
		} catch (Throwable th) {
			System.err.println(ModulePathfinder.resources.get("pathfinder.command.line.error"));
			th.printStackTrace();
			rc = 2;
		}

		return rc;
	}


    /**
     * Creates the environment with a resource-bundle tool name before printing the banner and
     * product welcome text.
     */
    private static void handleEnvironmentalChores() {
    	new Environment(ModulePathfinder.resources.get("pathfinder.command.line.tool"), 14);
    	
        Environment.banner(ModulePathfinder.resources.get("pathfinder.command.line.banner"));
    	LisaProductInfo.welcome();
		System.out.println();
    }


	/**
	 * Runs before validation and the action, so the broker connection is set before any agent or
	 * transaction call.
	 */
	private static void handleBrokerOption(CmdLineArgumentHandler cmdLine) {
		if (cmdLine.hasArgument(BROKER)) {
			String url = BROKER.getValue(cmdLine);
			try {
        		JMSConnectionConstants.setBrokerConnection(url);
			} catch (URISyntaxException use) {
				throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.bad.broker.url", new String[] {
						url
					 }));
			}
		}
	}


	/**
	 * Messages from the last non-stateful build session, or null when no such build ran.
	 */
	private List<String> messages = null;

	/**
	 * Set by cancel and tested by checkForCancel; once set it stays set for this instance.
	 */
	private boolean cancelled = false;


	public List<String> getMessages() {
		return messages;
	}


	/**
	 * Takes effect only at the next checkForCancel call, so a blocking store or agent call
	 * finishes first.
	 */
	public void cancel() {
		cancelled = true;
	}


	/**
	 * Embedded entry point: roots and reference may be null to use the search and the default
	 * reference choice; cancellation ends quietly, other exceptions reach the caller, and messages
	 * are read through getMessages.
	 */
	public void execute(String[] args, List<TransactionFrame> roots, TransactionFrame reference) {
		try {
			doWork(args, roots, reference, false);
		} catch (CancelledException ignore) {
		}
	}


	/**
	 * Help output hides the extract-data option by removing it from the shared argument list.
	 * Because that list is static, the option is put back once the help is printed. The broker option is
	 * applied only for direct command line runs. Decryption is switched on for the whole operation
	 * and always switched off in finally.
	 */
	private void doWork(String[] args, 
						List<TransactionFrame> roots,
						TransactionFrame reference,
						boolean direct) {
        // Parsing and help printing come before the isAllOk test, so help output does not depend
        // on the rest of the line being valid.
        CmdLineArgumentHandler cmdLine = new CmdLineArgumentHandler(CMD_LINE_ARGS, args, true, false);
        if (cmdLine.isShowHelp()) {
            List<CmdLineArgument> cmdArgs = CMD_LINE_ARGS.getArguments();
            // The index is kept so the option goes back to the same position, keeping the static
            // list in its first order for later runs.
            int extractIndex = cmdArgs.indexOf(EXTRACT_DATA);
            if (extractIndex >= 0) {
                cmdArgs.remove(extractIndex);
            }
            cmdLine.printUsage(CMD_LINE_ARGS);
            if (extractIndex >= 0) {
                cmdArgs.add(extractIndex, EXTRACT_DATA);
            }
        }
        if (cmdLine.isAllOk()) {
			try {
	            if (direct) {
	            	handleBrokerOption(cmdLine);
	            }
				// Switched on before validation so every step of the action runs with decryption,
				// and cleared in finally even when a step throws.
				AgentSM.setDecryptionActive(true);

	            // Rejects missing or conflicting options before any import, agent call or search
	            // is made.
	            validateCmdLine(cmdLine);
	            
	            // The action order is import, set weights, check, then the frame actions; only the
	            // first present one runs.
	            if (cmdLine.hasArgument(IMPORT)) {
					doImport(IMPORT.getValue(cmdLine), 
							 !cmdLine.hasArgument(NO_PERSIST), 
							 direct);
	            } else if (cmdLine.hasArgument(SET_WEIGHTS)) {
	            	setWeights(cmdLine);
	            } else if (cmdLine.hasArgument(CHECK)) {
	            	check(cmdLine);
	            } else {
	            	// Roots passed by execute skip the search; otherwise buildSearch and
	            	// retrieveRootFrames supply them, or s_frames when set.
	            	if(null == roots) {
	            		roots = retrieveRootFrames(buildSearch(cmdLine));
	            	}
	                if (cmdLine.hasArgument(COUNT)) {
	                    showFrameCount(roots);
	                } else if (cmdLine.hasArgument(ROOTS)) {
	                    showRoots(roots);
	                } else if (cmdLine.hasArgument(PATHS)) {
		                showPaths(roots);
	                } else if (cmdLine.hasArgument(EXPORT)) {
						doExport(roots, EXPORT.getValue(cmdLine), direct);
	                } else if (cmdLine.hasArgument(BASELINE) ||
	                		cmdLine.hasArgument(VIRTUALIZE) ||
	                		cmdLine.hasArgument(EXTRACT_DATA) ||
	                		cmdLine.hasArgument(LDS)) {
			            // The PfiFile is built first and only then written out, so a failed build
			            // leaves nothing on disk.
			            PfiFile pfiFile = buildPfiFile(cmdLine, roots,reference);
						dispenseWith(cmdLine, pfiFile);
	                } else if (cmdLine.hasArgument(SEARCH_FRAME)) { 
						search(cmdLine, roots);
					}
	            }
			} finally {
				AgentSM.setDecryptionActive(false);
			}
        }
    }


	/**
	 * Reads the whole file into the agent import call; the result list is filled with two numbers
	 * that are reported only on direct runs.
	 */
	private void doImport(File file, boolean persist, boolean direct) {
    	Path path = file.toPath();
    	List<Integer> result = new ArrayList<>();
		try (InputStream in = new BufferedInputStream(Files.newInputStream(path))) {
            AgentHelper.importTransactionsV2(result, in);
		} catch (IOException | RuntimeException ioe) {
			throw new RuntimeException(ModulePathfinder.resources.get("pathfinder.command.line.import.error"), ioe);
		}
		
		// The first number is printed with the file name as the success message; the second is
		// printed as a note only when positive.
		if (direct && (result.size() == 2)) {
			System.out.println(ModulePathfinder.resources.get("pathfinder.command.line.import.success", new Object[] {
					result.get(0), file.getName()
				 }));
			if (result.get(1) > 0) {
				System.out.println(ModulePathfinder.resources.get("pathfinder.command.line.import.note", new Object[] {
						result.get(1)
					 }));
			}
		}
	}


	/**
	 * Builds a protocol-to-weight map and applies it to one agent. Example: --protocols "HTTP
	 * Client,JAVA" --weights 3,5 gives {HTTP Client=3, POJO=5}; adding ALL with weight 1 replaces
	 * the map with every PROTOCOL_LIST name except ALL set to 1.
	 */
	private static void setWeights(CmdLineArgumentHandler cmdLine) {
		String[] protocolArray = PROTOCOLS.getValue(cmdLine).split(",");
		String[] weightArray = WEIGHTS.getValue(cmdLine).split(",");
		if (protocolArray.length != weightArray.length) {
			throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.bad.protocols.weights"));
		}

		Map<String, Integer> pwMap = new HashMap<String, Integer>();
		// -1 marks that ALL was not given; any accepted weight is 0 to 8, so the check after the
		// loop can tell them apart.
		Integer all_weight = Integer.valueOf(-1);
		for (int i = 0; i < protocolArray.length; i++) {
			String protocol = protocolArray[i].trim();
			if (!PROTOCOL_LIST.contains(protocol)) {
				throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.bad.protocols"));
			}

			Integer weight = Integer.valueOf(-1);
			try {
				weight = Integer.valueOf(weightArray[i].trim());
			} catch (NumberFormatException nfe) {
				throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.bad.weights"));
			}
			// Weights outside 0 to 8 are refused with the same message as non-numeric ones.
			if ((weight.intValue() < 0) || (weight.intValue() > 8)) {
				throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.bad.weights"));
			}

			if (protocol.equals("ALL")) {
				all_weight = weight;
			} else if (protocol.equals("JAVA")) {
				pwMap.put("POJO", weight);
			} else {
				pwMap.put(protocol, weight);
			}
		}
		// Runs after every pair was validated, so a bad pair fails even when ALL would have
		// overridden it.
		if ((all_weight.intValue() >= 0) && (all_weight.intValue() <= 8)) {
			// ALL overrides the individual weights
			pwMap.clear();
			for (String protocol : PROTOCOL_LIST) {
				if (protocol.equals("JAVA")) {
					pwMap.put("POJO", all_weight);	
				} else {
					pwMap.put(protocol, all_weight);					
				}
			}
			pwMap.remove("ALL");
		}

		String agentName = AGENT.getValue(cmdLine);
		// Waits up to 5000 ms for the agent to report; a null result means it is not live.
		IAgentInfo agent = AgentClient.getInstance().waitForRemoteAgentInfo(agentName, 5000L);

		// The no-persist path only changes the live agent, so an agent that is not live is a usage
		// error.
		if (cmdLine.hasArgument(NO_PERSIST_WEIGHTS)) {
			if (agent == null) {
				throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.bad.agent", new String[] {
					agentName
				 }));
			}
			
			try {
				AgentClient.getInstance().getTransactionClient().setXWeights(agent, pwMap);				
			} catch (JMSInvocationException jmsie) {
				throw new RuntimeException(ModulePathfinder.resources.get("pathfinder.command.line.set.weights.failure"), jmsie);
			}
		} else {
			// Falls back to the stored agent record so weights can be persisted for an agent that
			// is not live.
			if (agent == null) {
				try {
					agent = AgentClient.getInstance().getPersistedAgentInfo(agentName);
				} catch (SQLException se) {
					throw new RuntimeException(ModulePathfinder.resources.get("pathfinder.command.line.set.weights.failure"), se);
				}
			}
			if (agent == null) {
				throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.unknown.agent", new String[] {
					agentName
				 }));				
			}
			try {
				// A running agent gets the weights at once; the stored feature change is written
				// in either case.
				if (agent.isRunning()) {
					AgentClient.getInstance().getTransactionClient().setXWeights(agent, pwMap);
				}
				AgentClient.getInstance().getTransactionClient().persistFeatureChange(agent.getGuid(), pwMap);
			} catch (JMSInvocationException jmsie) {
				throw new RuntimeException(ModulePathfinder.resources.get("pathfinder.command.line.set.weights.failure"), jmsie);
			}
		}
	}


	/**
	 * Static, so the list applies to every instance until replaced; passing null restores the
	 * search.
	 */
	public static void setFrames(List<TransactionFrame> frames) {
		s_frames = frames;
	}


	/**
	 * Unknown conditions are refused; a valid one with no handler does nothing.
	 */
	private static void check(CmdLineArgumentHandler cmdLine) {
		String condition = CONDITION.getValue(cmdLine);
		
		if (validateCondition(condition)) {
			// Converts the seconds value to milliseconds, so --check-timeout 30 gives 30000 ms.
			long timeout = (cmdLine.hasArgument(CHECK_TIMEOUT))?
								(CHECK_TIMEOUT.getValue(cmdLine).longValue() * 1000):0;
			if (condition.equalsIgnoreCase("Dispatching")) {
				checkForAgentInDispatching(AGENT.getValue(cmdLine), timeout);
			}
		} else {
			 throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.bad.condition", new String[] {
					 condition
			 }));
		}
	}


	private static boolean validateCondition(String condition) {
		for (String cond : CONDITION_LIST) {
			if (cond.equalsIgnoreCase(condition)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Polls every 100 ms until the agent reports dispatching or the timeout passes. With a 2000 ms
	 * timeout, after the first wait of up to 5000 ms there are about 20 polls, each fetching the
	 * agent again without waiting.
	 */
	private static void checkForAgentInDispatching(String agentName, long timeout) {
		boolean dispatching = false;
		IAgentInfo agent = AgentClient.getInstance().waitForRemoteAgentInfo(agentName, 5000L);
		long start = System.currentTimeMillis();
		while (true) {
			if (agent != null) {
				dispatching = agent.isDispatching();
			}
			// The condition is tested before any sleep, so a 0 timeout gives exactly one look at
			// the agent.
			if (dispatching || ((System.currentTimeMillis() - start) >= timeout)) {
				break;
			}
			
			try {
				Thread.sleep(100L);
			} catch (InterruptedException ie) {
				// An interrupted sleep ends the check with a RuntimeException, which main2 reports
				// with exit code 2.
				throw new RuntimeException(ModulePathfinder.resources.get("pathfinder.command.line.check.error"), ie);
			}
			agent = AgentClient.getInstance().getRemoteAgentInfo(agentName);
		}


		// Tested after the loop, so an agent that is never found still waits for the full timeout
		// before being reported as unknown.
		if (agent == null) {
			throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.bad.agent", new String[] {
					 agentName
			 }));				
		}
		if (dispatching) {
			System.out.println(ModulePathfinder.resources.get("pathfinder.command.line.check.dispatching.success", new String[] {
				 }));							
		} else {
			// Failure is raised as IllegalArgumentException so main2 returns 1, which lets scripts
			// branch on the check.
			throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.check.dispatching.failure", new String[] {
			}));							
		}
	}


	/**
	 * Reports how many root frames were found, not how many frames they contain.
	 */
	private void showFrameCount(List<TransactionFrame> roots) {
		System.out.println(ModulePathfinder.resources.get("pathfinder.command.line.frame.count", new Object[] {
			Integer.valueOf(roots.size())
		 }));		
	}


	/**
	 * One row per root: id, time with millisecond precision, category text, local and remote
	 * addresses, name and duration, shown as a table with resource column headings.
	 */
	private void showRoots(List<TransactionFrame> frames) {
		DateFormat ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");

		List<List<String>> data = new ArrayList<List<String>>();
		for (TransactionFrame frame : frames) {
			List<String> row = new ArrayList<String>();
			row.add(frame.getFrameId());
			row.add(ts.format(new Date(frame.getTime())));
			row.add(PathfinderHelper.toCategoryString(frame.getCategory()));
			row.add(frame.getLocalIP());
			row.add(frame.getRemoteIP());
			row.add(TransactionFrameUtils.getName(frame));
			// The clock duration is divided by 1,000,000 with integer division, so 2,750,000
			// prints as 2.
			row.add(ModulePathfinder.resources.get("pathfinder.command.line.exec.time", new Object[] {
					Long.valueOf(frame.getClockDuration() / 1000000L)
			 }));
			data.add(row);
		}

		StrUtil.display(data, ModulePathfinder.resources.getAll("pathfinder.command.line.col."));		
	}


	/**
	 * Each root is expanded into its full filtered tree before printing, which costs one store
	 * query per root.
	 */
	private void showPaths(List<TransactionFrame> frames) {
		for (TransactionFrame frame : frames) {
			showPath(getFrameTree(frame), "");
		}
	}


	/**
	 * Replaces each list element in place with its full tree, so the caller's list is changed.
	 */
	private void getFrameTrees(List<TransactionFrame> frames) {
		ListIterator<TransactionFrame> iterator = frames.listIterator();
		while (iterator.hasNext()) {
			iterator.set(getFrameTree(iterator.next()));
		}
	}


	/**
	 * Fetches the whole transaction by the frame's transaction id, filters it, and keeps the given
	 * frame when nothing comes back.
	 */
	private TransactionFrame getFrameTree(TransactionFrame frame) {
		TransactionsClient client = AgentClient.getInstance().getTransactionClient();
		TransactionSearch search = new TransactionSearch();
		TransactionRetrieval retrieval = new TransactionRetrieval(TransactionRetrieval.Scope.TRANSACTIONS, true);
		
		search.setTransactionId(frame.getTransactionId());

		try {
			// The fetched tree is cut at service boundaries by applyFilter before it replaces the
			// frame.
			TransactionFrame newFrame = applyFilter(client.getFrame(search, retrieval));
			if (newFrame != null) {
				frame = newFrame;
			}
		} catch (SQLException sqlE) {
			throw new RuntimeException(ModulePathfinder.resources.get("pathfinder.command.line.error"), sqlE);
		}

		// Checked after each fetch so a cancel stops between roots.
		checkForCancel();

		return frame;
	}


	/**
	 * Prints the frame as duration, name and id, then recurses into its children, so output is
	 * depth-first in child order.
	 */
	private void showPath(TransactionFrame frame, String prefix) {
		StringBuilder builder = new StringBuilder();

        String frameId = frame.getFrameId();
        
        String frameName = TransactionFrameUtils.getName(frame);
        // A frame whose id ends in -SQL and that has a parent is shown by the parent's SQL total
        // instead of its own name.
        if (frameId.endsWith("-SQL")) {
    		TransactionFrame parent = frame.getParent();
    		if(null != parent) {
	        	frameName = ModulePathfinder.resources.get("pathfinder.server.console.converter.sql.activity", new Object[] {
	        		Integer.valueOf(parent.getComplexity2().getSqlTotal())
	    	 	 });
    		}
		}

		builder.append(prefix);
		builder.append(ModulePathfinder.resources.get("pathfinder.command.line.exec.time", new Object[] {
				Long.valueOf(frame.getClockDuration() / 1000000L)
		 }));
		builder.append(' ').append(frameName).append(" (");
		builder.append(frameId).append(")");

		System.out.println(builder);
		checkForCancel();

		// Each level adds three spaces, so a grandchild line starts with six.
		prefix = prefix + "   ";
		for (TransactionFrame child : TransactionFrameUtils.getChildren(frame)) {
			showPath(child, prefix);
		}		
	}


	/**
	 * Only the root frame ids are handed to the agent export, which writes them to the file.
	 */
	private void doExport(List<TransactionFrame> frames, File file, boolean direct) {
		List<String> ids = getFrameIDs(frames);

		Path path = file.toPath();
		// CREATE with TRUNCATE_EXISTING overwrites an older file rather than appending to it.
		try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE))) {
            AgentHelper.exportTransactions(ids, out);
		} catch (IOException ioe) {
			throw new RuntimeException(ModulePathfinder.resources.get("pathfinder.command.line.export.error"), ioe);
		}
		
		if (direct) {
			System.out.println(ModulePathfinder.resources.get("pathfinder.command.line.export.success", new Object[] {
				Integer.valueOf(ids.size()), file.getName()
			 }));
		}
	}


	/**
	 * Thrown by checkForCancel and caught by execute and main2, so a cancelled run ends without an
	 * error report.
	 */
	private static final class CancelledException extends RuntimeException {
		private CancelledException() {
			super();
		}
	}


	/**
	 * Builds the output file from the roots: expands them to full trees unless s_frames is set,
	 * picks the reference frame when none was passed, then uses either the stateful builder or
	 * PathfinderHelper.
	 */
	private PfiFile buildPfiFile(CmdLineArgumentHandler cmdLine, List<TransactionFrame> frames, TransactionFrame reference) {
		
		if (s_frames == null) {
			getFrameTrees(frames);			
		}
		if (reference == null) {
			reference = determineReferenceFrame(cmdLine, frames);
		}

		// The stateful branch opens its build session the same way but hands it to
		// PathfinderAssetBuilder.
		if (cmdLine.hasArgument(STATEFUL)) {
			try {
				String sessionId = createBuildSession(cmdLine, reference);
				BuildSession session = BuildSessionManager.getBuildSession(sessionId);
				String name = BASELINE.getValue(cmdLine.getArgument(BASELINE));
				PfiFile pfiFile = new PathfinderAssetBuilder(session).setName(name).buildStatefulBaseline(reference, frames);
				checkForCancel();
				if (pfiFile == null) {
					throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.no.acceptable.frames"));
				}
				return pfiFile;
			} catch (IOException ioe) {
				throw new RuntimeException(ModulePathfinder.resources.get("pathfinder.command.line.pfi.create.error"), ioe);
			} catch (CancelledException | IllegalArgumentException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		} else {
		
			// The non-stateful session is closed on every path: in finally, or before the
			// attachment error is thrown.
			String sessionId = createBuildSession(cmdLine, reference);
			BuildSession session = BuildSessionManager.getBuildSession(sessionId);
			
			//set consolidate
			boolean consolidateByName = cmdLine.hasArgument(CONSOLIDATE_BY_NAME);
			if (consolidateByName) session.setConsolidateByName(true);
					
			if(cmdLine.hasArgument(FORCE_TF_STEPS)) {
				// An attachment anywhere in the HTTP frames makes the transaction-frame-only mode
				// unusable, so the run stops with an error that names the option.
				if(isFramesHaveAttachments(frames)) { 
					BuildSessionManager.closeBuildSession(sessionId);
					throw new RuntimeException(ModulePathfinder.resources.get("pathfinder.command.line.force.tf.steps.attachment.unsupported", new String[] { FORCE_TF_STEPS.getLongForm() }));
				}
			}
			// Chosen after the session exists; the same type decides between the LDS and the
			// PfiFile helpers only by whether --lds is present.
			BuilderType type = determineBuilderType(cmdLine);
			PfiFile pfiFile = null;
			try {
				if (cmdLine.hasArgument(LDS)) {
					pfiFile = PathfinderHelper.createLDSFile(session, reference, frames, type,
								!cmdLine.hasArgument(FORCE_TF_STEPS));
				} else {
					pfiFile = PathfinderHelper.createPfiFile(session, reference, frames, type,
								!cmdLine.hasArgument(FORCE_TF_STEPS));
				}
				checkForCancel();
				if (pfiFile == null) {
					throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.no.acceptable.frames"));
				}
		
				// The session's messages are kept before finally closes the session, so main2 can
				// print them afterwards.
				this.messages = session.getMessages();
				return pfiFile;
		
			} catch (IllegalStateException ise) {
				// An IllegalStateException keeps its message but becomes a usage error, so the run
				// exits with code 1.
				throw new IllegalArgumentException( ise.getMessage());
			} catch (LisaException | IOException lE) {
				// LisaException and IOException lose their detail and are reported with the
				// general build-error text.
				throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.pfi.create.error"));
			} finally {
				if(null != session) {
					BuildSessionManager.closeBuildSession(sessionId);
				}
			}
		}
	}


	/**
	 * Writes the built file to the directory, the project, or both when both options are given.
	 */
	private void dispenseWith(CmdLineArgumentHandler cmdLine, PfiFile pfiFile) {
		try {
			if (cmdLine.hasArgument(TO_DIR)) {
				pfiFile.save(TO_DIR.getValue(cmdLine.getArgument(TO_DIR)));

				// For virtual service builds the same PfiFile is also turned into a model archive
				// next to it.
				if (determineBuilderType(cmdLine) == BuilderType.VS_ASSETS) {
					String marFileName = pfiFile.getName();
					// The .pfi suffix is matched ignoring case: "orders.PFI" becomes "orders.mar",
					// while "orders" becomes "orders.mar".
					if (marFileName.toLowerCase().endsWith(".pfi")) {
						marFileName = marFileName.substring(0, marFileName.length()-4);
					}
					marFileName = marFileName + ".mar";

					ModelArchive mArchive = PfiToMar.convertPfiToMar(pfiFile);
					ModelArchiveInfo marInfo = mArchive.getMARInfo();

					// Only an archive whose info type is VIRTUAL_SERVICE is written; other types
					// are converted and dropped.
					if (marInfo.getType() == ModelArchiveInfoType.VIRTUAL_SERVICE) {
						File marFile = new File(TO_DIR.getValue(cmdLine.getArgument(TO_DIR)), marFileName);
						mArchive.writeModelArchive(marFile);
					}
				}
			}
			if (cmdLine.hasArgument(TO_PROJECT)) {
				File projectDir = TO_PROJECT.getValue(cmdLine.getArgument(TO_PROJECT));
				// The project import gets the file as bytes, so it does not depend on --to-dir
				// having written it.
				new PathfinderFileImporter(projectDir, pfiFile.toByteArray()).doImport();
			}
		} catch (IOException ioE) {
			throw new RuntimeException(ModulePathfinder.resources.get("pathfinder.command.line.error"), ioE);
		}
	}


	/**
	 * The only place CancelledException is thrown, so cancel works only where this is called.
	 */
	private void checkForCancel() {
		if (cancelled) {
			throw new CancelledException();
		}
	}


	/**
	 * Checks option combinations only; values that need the store, such as frame ids, are checked
	 * later.
	 */
	private static void validateCmdLine(CmdLineArgumentHandler cmdLine) {
		boolean hasCount = cmdLine.hasArgument(COUNT);
		boolean hasRoots = cmdLine.hasArgument(ROOTS);
		boolean hasPaths = cmdLine.hasArgument(PATHS);
		boolean hasImport = cmdLine.hasArgument(IMPORT);
		boolean hasExport = cmdLine.hasArgument(EXPORT);
		boolean hasBaseline = cmdLine.hasArgument(BASELINE);
		boolean hasVirtualize = cmdLine.hasArgument(VIRTUALIZE);
		boolean hasExtractData = cmdLine.hasArgument(EXTRACT_DATA);
		boolean hasSearchFrame = cmdLine.hasArgument(SEARCH_FRAME);
		boolean hasSetWeights = cmdLine.hasArgument(SET_WEIGHTS);
		boolean hasCheck = cmdLine.hasArgument(CHECK);
		boolean hasParamLevel = cmdLine.hasArgument(BASELINE_PARAMETERIZED_LEVEL);
		boolean hasSateful = cmdLine.hasArgument(STATEFUL);
		boolean hasAssertionType = cmdLine.hasArgument(BASELINE_ASSERTION);
		boolean hasLDS = cmdLine.hasArgument(LDS);

		boolean hasBaselineTemplate = cmdLine.hasArgument(BASELINE_TEMPLATE);
		boolean hasCaiTemplate = cmdLine.hasArgument(CAI_TEMPLATE);
		
		// Make sure there's something to do
		if (!(hasCount || hasRoots || hasPaths || hasImport || hasExport || 
			   hasBaseline || hasVirtualize || hasExtractData || hasSearchFrame || 
			   hasSetWeights || hasCheck || hasLDS)) {
			throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.no.action"));
		}
		
		// Can't have both --baseline-template and --cai-template
		if(hasBaseline && hasBaselineTemplate && hasCaiTemplate){
			// This conflict and the stateful one below are checked only when --baseline is
			// present.
			throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.baseline.bothtemplates.error"));
		}
		
		if(hasBaseline && hasBaselineTemplate && hasSateful){
			throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.testtemplate.notsupported.error"));
		}
		
		if (hasBaseline || hasVirtualize || hasExtractData) {
			// Make sure an output target was given
			if (!cmdLine.hasArgument(TO_DIR) && !cmdLine.hasArgument(TO_PROJECT)) {
				throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.no.to.dir"));
			}
			
			if (cmdLine.hasArgument(TO_PROJECT)) {
				File projectDir = TO_PROJECT.getValue(cmdLine.getArgument(TO_PROJECT));
				// A null result from ProjectManager.isAProject means the directory is not a
				// project.
				if (ProjectManager.isAProject(projectDir) == null) {
					throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.bad.project", new Object[] { 
						projectDir
					}));
				}
			}
		}
	
		// --lds has its own requirements, separate from the output check above: --to-dir,
		// --frame-name, --from and --to must all be present.
		if ((hasLDS) && (!cmdLine.hasArgument(TO_DIR) || !cmdLine.hasArgument(FRAME_NAME) ||
						 !cmdLine.hasArgument(FROM)   || !cmdLine.hasArgument(TO))) {
			throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.lds.checkargs"));
		}
		// Verify the column definition information
		if (hasExtractData) {
			// Either the file or the inline data is enough; createBuildSession uses the file when
			// both are given.
			if (!cmdLine.hasArgument(COLUMN_DEF) && !cmdLine.hasArgument(COLUMN_DATA)) {
				throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.no.column.def"));
			}
		}
		
		if (hasSetWeights) {
			if (!cmdLine.hasArgument(AGENT) || !cmdLine.hasArgument(PROTOCOLS) || !cmdLine.hasArgument(WEIGHTS)) {
				throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.set.weights.arguments.missing"));
			}
		}

		if (hasCheck) {
			if (!cmdLine.hasArgument(AGENT) || !cmdLine.hasArgument(CONDITION)) {
				throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.check.arguments.missing"));
			}
		}
		
		// verify parameterized level
		if (hasParamLevel) {
			// The value must parse as an integer and be 1 or 2; "3" and "x" both get the same
			// message.
			try {
				long paramLevel = Integer.parseInt(BASELINE_PARAMETERIZED_LEVEL.getValue(cmdLine));
				if (paramLevel != 1 && paramLevel != 2) {
					throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.check.param.level"));
				}
			} catch(NumberFormatException nfe) {
				throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.check.param.level"));
			}
		}

        // verify assertion type
        if (hasBaseline && hasAssertionType) {
            // Checked only with --baseline; other actions accept any value and
            // getBaselineOperationFlag ignores unknown ones.
            try {
                int assertionType = Integer.parseInt(BASELINE_ASSERTION.getValue(cmdLine));
                if (assertionType < 1 || assertionType > 3) {
                    throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.check.assertion"));
                }
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.check.assertion"));
            }
        }
		
	    // Example: --http-user alone fails, and --http-user a --http-passwd "" fails because the
	    // password is empty; neither given passes.
	    if (hasBaseline && hasSateful) {
            boolean hasHttpUser = cmdLine.hasArgument(BASELINE_HTTP_USER);
            boolean hasHttpPassWd = cmdLine.hasArgument(BASELINE_HTTP_PASSWD);
            String httpUser = BASELINE_HTTP_USER.getValue(cmdLine);
            String httpPassWd = BASELINE_HTTP_PASSWD.getValue(cmdLine);
            
            if ((hasHttpUser || hasHttpPassWd) && (!hasHttpUser || !hasHttpPassWd || httpUser == null || httpUser.isEmpty() || httpPassWd == null || httpPassWd.isEmpty())) {
                throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.check.http.user.passwd"));
            }
        }
		
	}


	/**
	 * Walks every parsed argument in command-line order and copies the search filters into one
	 * TransactionSearch; options that are not filters are ignored.
	 */
	private static TransactionSearch buildSearch(CmdLineArgumentHandler cmdLine) {
		TransactionSearch search = new TransactionSearch();
		Map<String, String> tags = new LinkedHashMap<String, String>();

		for (CmdLineArgumentHandler.Argument arg = cmdLine.getNextArgument(); arg != null; 
			 arg = cmdLine.getNextArgument()) {
			CmdLineArgument spec = arg.getArgument();

			if (FROM.equals(spec)) {
				search.setFrom(FROM.getValue(arg));
			} else if (TO.equals(spec)) {
				search.setTo(TO.getValue(arg));
			} else if (FRAME.equals(spec)) {
				search.setFrameId(FRAME.getValue(arg));
			} else if (CATEGORY.equals(spec)) {
				// Each --category occurrence adds another category rather than replacing one.
				search.addCategory(CATEGORY.getValue(arg));
			} else if (AGENT.equals(spec)) {
				search.setAgentName(AGENT.getValue(arg));
			} else if (TRANSACTION.equals(spec)) {
				search.setTransactionId(TRANSACTION.getValue(arg));
			} else if (SESSION.equals(spec)) {
				search.setSessionId(SESSION.getValue(arg));
			} else if (CLASS.equals(spec)) {
				search.setClassName(CLASS.getValue(arg));
			} else if (METHOD.equals(spec)) {
				search.setMethodName(METHOD.getValue(arg));
			} else if (LOCAL_IP.equals(spec)) {
    			search.setLocalIP(LOCAL_IP.getValue(arg));
    		} else if (REMOTE_IP.equals(spec)) {
    			search.setRemoteIP(REMOTE_IP.getValue(arg));
    		} else if (MIN_TIME.equals(spec)) {
    			search.setMinimumDuration(MIN_TIME.getValue(arg).intValue());
    		} else if (TAG.equals(spec)) {
    			TagArgument.Pair pair = TAG.getValue(arg);
    			// A LinkedHashMap keeps first-insertion order; a repeated tag name replaces the
    			// earlier value.
    			tags.put(pair.getName(), pair.getValue());
    		}
		}

		// Tags are set only when given, so a search without --tag leaves the tag filter untouched.
		if (!tags.isEmpty()) {
			search.setTags(tags);
		}

		return search;
	}


	/**
	 * Returns s_frames unchanged when set, so the search built by the caller is then not used.
	 */
	private static List<TransactionFrame> retrieveRootFrames(TransactionSearch search) {
		if (s_frames != null) {
			return s_frames;
		}

		// Asks only for root frames, without the full trees; later steps fetch trees per root when
		// needed.
		TransactionRetrieval retrieval = new TransactionRetrieval(TransactionRetrieval.Scope.ROOT_FRAMES, false);
		List<TransactionFrame> roots;
		
		try {
			roots = AgentClient.getInstance().getTransactionClient().getFrames(search, retrieval);
		} catch (SQLException sqlE) {
			throw new RuntimeException(ModulePathfinder.resources.get("pathfinder.command.line.error"), sqlE);
		}

		// No match is a usage error, so the run exits with code 1 before any action.
		if ((roots == null) || (roots.size() == 0)) {
			throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.no.matches"));
		}

		return roots;
	}


	/**
	 * Detaches the frame from its parent before filtering, then returns the filter's root, which
	 * may differ from the frame passed in.
	 */
	private static TransactionFrame applyFilter(TransactionFrame frame) {
		if (frame != null) {
			ServiceBoundaryTransactionFrameFilter filter = new ServiceBoundaryTransactionFrameFilter();
			AgentHelper.detachFromParent(frame);
			filter.filterInPlace(frame);
			frame = filter.getRoot();
		}

		return frame;
	}
	

	/**
	 * Depth-first search from the given frame, checking the frame before its children; returns the
	 * first frame with the exact category or null.
	 */
	private static TransactionFrame findFrameByCategory(TransactionFrame frame, int category) {
		if (frame.getCategory() == category) {
			return frame;
		}
		
		for (TransactionFrame child : TransactionFrameUtils.getChildren(frame)) {
			child = findFrameByCategory(child, category);
			if (child != null) {
				return child;
			}
		}		
		return null;
	}


	/**
	 * --baseline is tested first, then --lds, --virtualize and --extract-data, so --baseline with
	 * --virtualize builds a baseline.
	 */
	private static BuilderType determineBuilderType(CmdLineArgumentHandler cmdLine) {
		if (cmdLine.hasArgument(BASELINE)) {
			return cmdLine.hasArgument(CONSOLIDATED)?
									BuilderType.CONSOLIDATED_BASELINE:
									BuilderType.EXPANDED_BASELINE;
		} else if (cmdLine.hasArgument(LDS)) {
			return BuilderType.CONSOLIDATED_BASELINE;
		} else if(cmdLine.hasArgument(VIRTUALIZE)) {
			return BuilderType.VS_ASSETS;
		} else if(cmdLine.hasArgument(EXTRACT_DATA)) {
			return BuilderType.EXTRACTED_DATA;
		} else {
			// doWork builds only when one of these four options is present, so this branch is
			// reached only if that guard is changed.
			throw new InternalError("Programming error.  We should never get here.");
		}
	}


	/**
	 * Prints the first matching frame's name, duration and id; no match is a usage error.
	 */
	private void search(CmdLineArgumentHandler cmdLine, List<TransactionFrame> frames) {
		TransactionFrame frame = null;
		StringBuilder builder = new StringBuilder();
		if (cmdLine.hasArgument(FRAME_NAME)) {
			String frameName = FRAME_NAME.getValue(cmdLine);
			frame = findFrameFromListByName(cmdLine, frames, frameName,
				 PARENT_FRAME_NAME.getValue(cmdLine), CHILD_FRAME_NAME.getValue(cmdLine), true);
			builder.append(frameName);
		} else {
			// Without --frame-name the roots are scanned from the last to the first, fetching each
			// full tree, and the first property match wins.
			for (int i = frames.size()-1; i >= 0; i--) {
				frame = findFrameByProperties(cmdLine, getFrameTree(frames.get(i)));
				if (frame != null) {
					break;
				}
			}
			builder.append(TransactionFrameUtils.getName(frame));
		}

		if (frame == null) {
			throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.search.frame.failure"));
		}

		builder.append(", ").append(ModulePathfinder.resources.get("pathfinder.command.line.exec.time", new Object[] {
				Long.valueOf(frame.getClockDuration() / 1000000L)
		 }));
		builder.append(", ").append(frame.getFrameId());
		System.out.println(builder);
	}


	/**
	 * Scans the roots from last to first and returns the first match; doGetTree fetches each
	 * root's full tree first, while false searches the frames as given.
	 */
	private TransactionFrame findFrameFromListByName(CmdLineArgumentHandler cmdLine, List<TransactionFrame> frames,
													 String name, String parentName, String childName, boolean doGetTree) {
		TransactionFrame frame = null;
		for (int i = frames.size()-1; i >= 0; i--) {
			TransactionFrame root = frames.get(i);
			frame = findFrameByName(cmdLine, doGetTree ? getFrameTree(root) : root, name, parentName, childName);
			if (frame != null) {
				break;
			}
		}
		return frame;
	}


	/**
	 * Depth-first search where a frame matches when its category (if given), its name or display
	 * text, its parent name and a child name all agree.
	 */
	private TransactionFrame findFrameByName(CmdLineArgumentHandler cmdLine, TransactionFrame frame, String name,
											 String parentName, String childName) {
		if (frame == null) {
			return null;
		}

		String frameName = getFrameName(frame);
		boolean matched = true;
		if (cmdLine.hasArgument(CATEGORY)) {
			int category = CATEGORY.getValue(cmdLine).intValue();
			if (frame.getCategory() != category) {
				matched = false;
			}
		}
		// The name matches either the computed frame name or the raw display text, so SQL frames
		// can be found by either form.
		if (matched && !frameName.equals(name) && !name.equals(frame.getDisplay())) {
			matched = false;
		}
		if (matched && parentName != null && !parentName.isEmpty() && !isParentFrame(frame, parentName)) {
			matched = false;
		}
		// A child name is required only when non-empty, and then a direct child with that computed
		// name must exist.
		if (matched && childName != null && !childName.isEmpty()) {
			matched = false;
			if (isChildFrame(frame, childName)) {
				matched = true;
			}
		}
		if (matched) {
			return frame;
		}

		// Children are searched only when this frame did not match, so a parent match hides
		// matches below it.
		for (TransactionFrame child : TransactionFrameUtils.getChildren(frame)) {
			child = findFrameByName(cmdLine, child, name, parentName, childName);
			if (child != null) {
				return child;
			}
		}
		return null;
	}


	/**
	 * Returns "" for null so a root frame's missing parent compares as an empty name.
	 */
	private String getFrameName(TransactionFrame frame) {
		if (frame == null) {
			return "";
		}

		String frameName = TransactionFrameUtils.getName(frame);
		if (frame.getFrameId().endsWith("-SQL")) {
			TransactionFrame parent = frame.getParent();
			if (null != parent) {
				// Unlike showPath, the SQL count here comes from
				// TransactionFrameUtils.getJDBCSQLCount on the frame itself.
				int sqlTotal = TransactionFrameUtils.getJDBCSQLCount(frame);
				frameName = ModulePathfinder.resources.get("pathfinder.server.console.converter.sql.activity", new Object[] {
						Integer.valueOf(sqlTotal)
				 });
			}
		}
		return frameName;
	}


	/**
	 * Every property given on the command line must equal the frame's value; at least one must be
	 * given, or no frame ever matches and the caller falls back.
	 */
	private TransactionFrame findFrameByProperties(CmdLineArgumentHandler cmdLine, TransactionFrame root) {
		boolean matched = true;
		// only report a match if at least one search property was given
		boolean validSearch = false;

		if (cmdLine.hasArgument(METHOD)) {
			validSearch = true;
			if (!METHOD.getValue(cmdLine).equals(root.getMethod())) {
				matched = false;
			}
		}
		if (cmdLine.hasArgument(CHILD_FRAME_NAME)) {
			validSearch = true;
			if (!isChildFrame(root, CHILD_FRAME_NAME.getValue(cmdLine))) {
				matched = false;
			}
		}
		if (cmdLine.hasArgument(PARENT_FRAME_NAME)) {
			validSearch = true;
			if (!isParentFrame(root, PARENT_FRAME_NAME.getValue(cmdLine))) {
				matched = false;
			}
		}
		if (cmdLine.hasArgument(CATEGORY)) {
			validSearch = true;
			if (root.getCategory() != CATEGORY.getValue(cmdLine).intValue()) {
				matched = false;
			}
		}
		if (cmdLine.hasArgument(LOCAL_IP)) {
			validSearch = true;
			if (!root.getLocalIP().equals(LOCAL_IP.getValue(cmdLine))) {
				matched = false;
			}
		}
		if (cmdLine.hasArgument(REMOTE_IP)) {
			validSearch = true;
			if (!root.getRemoteIP().equals(REMOTE_IP.getValue(cmdLine))) {
				matched = false;
			}
		}
		if (cmdLine.hasArgument(CLASS)) {
			validSearch = true;
			if (!root.getClassName().equals(CLASS.getValue(cmdLine))) {
				matched = false;
			}
		}

		// Matching frames are returned before their children, so the highest match in the tree
		// wins.
		if (matched && validSearch) {
			return root;
		}

		for (TransactionFrame child : TransactionFrameUtils.getChildren(root)) {
			child = findFrameByProperties(cmdLine, child);
			if (child != null) {
				return child;
			}
		}
		return null;
	}


	/**
	 * Checks direct children only, comparing their computed names exactly.
	 */
	private boolean isChildFrame(TransactionFrame frame, String childName) {
		for (TransactionFrame child : TransactionFrameUtils.getChildren(frame)) {
			String childFrameName = getFrameName(child);
			if (childFrameName.equals(childName)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Compares only the immediate parent's computed name.
	 */
	private boolean isParentFrame(TransactionFrame frame, String parentName) {
		String parentFrameName = getFrameName(frame.getParent());
		if (parentFrameName.equals(parentName)) {
			return true;
		}
		return false;
	}


	/**
	 * Chooses the reference frame in order: the frame fetched by --refer, the frame found by
	 * --frame-name, the first property match from the last root backwards, then the first root,
	 * narrowed by --category when given.
	 */
	private TransactionFrame determineReferenceFrame(CmdLineArgumentHandler cmdLine, List<TransactionFrame> frames) {
		if (cmdLine.hasArgument(REFER)) {
			TransactionsClient client = AgentClient.getInstance().getTransactionClient();
			TransactionSearch search = new TransactionSearch();
			// Fetches a single frame by id and then loads its parent chain, so the reference frame
			// keeps its ancestors.
			TransactionRetrieval retrieval = new TransactionRetrieval(TransactionRetrieval.Scope.FRAMES, true);
			String frameId = REFER.getValue(cmdLine);
			search.setFrameId(frameId);
			try {
				TransactionFrame frame = client.getFrame(search, retrieval);
				if (frame == null) {
					throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.bad.frame.id", new String[] {
							frameId
					 }));
				}
				
				getParentTree(frame);
				return frame;
			} catch (SQLException sqlE) {
				throw new RuntimeException(ModulePathfinder.resources.get("pathfinder.command.line.error"), sqlE);
			}
		} else if (cmdLine.hasArgument(FRAME_NAME)) {
			String frameName = FRAME_NAME.getValue(cmdLine);
			// Searches the frames without fetching trees, since buildPfiFile has already expanded
			// them unless s_frames is set.
			TransactionFrame frame = findFrameFromListByName(cmdLine, frames, frameName,
				 PARENT_FRAME_NAME.getValue(cmdLine), CHILD_FRAME_NAME.getValue(cmdLine), false);
			if (frame == null) {
				throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.bad.frame.name", new String[] {
						frameName
				 }));
			}
			return frame;
		}

		for (int i = frames.size()-1; i >= 0; i--) {
			TransactionFrame frame = findFrameByProperties(cmdLine, getFrameTree(frames.get(i)));
			if (frame != null) {
				return frame;
			}
		}

		// Fallback when nothing else chose a frame; a category with no match in the first root
		// leaves the root itself.
		TransactionFrame frame = frames.get(0);
		if (cmdLine.hasArgument(CATEGORY)) {
			int category = CATEGORY.getValue(cmdLine).intValue();
			frame = findFrameByCategory(frame, category);
			if (frame == null) {
				frame = frames.get(0);
			}
		}

		checkForCancel();
		return frame;
	}


	/**
	 * Walks up from the frame, fetching each missing parent by id and linking it, until a frame
	 * has no parent id or names itself as parent.
	 */
	private void getParentTree(TransactionFrame frame) {
		if (frame.getParentId() == null) return;
		// A frame whose parent id equals its own id is treated as a root, which stops the
		// recursion.
		if (frame.getFrameId().equals(frame.getParentId())) return;
		if (frame.getParent() == null) {
			TransactionsClient client = AgentClient.getInstance().getTransactionClient();
			TransactionSearch search = new TransactionSearch();
			TransactionRetrieval retrieval = new TransactionRetrieval(TransactionRetrieval.Scope.FRAMES, true);
			String frameId = frame.getParentId();
			search.setFrameId(frameId);
			try {
				TransactionFrame parent = client.getFrame(search, retrieval);
				if (parent == null) {
					// A parent id that the store cannot find stops the run with the parent error
					// text.
					throw new RuntimeException(ModulePathfinder.resources.get("pathfinder.command.line.parent.error", new String[] {
							frame.getParentId() }));
				}
				frame.setParent(parent);
				getParentTree(parent);
			} catch (SQLException sqlE) {
				throw new RuntimeException(ModulePathfinder.resources.get("pathfinder.command.line.error"), sqlE);
			}
		} else {
			TransactionFrame haveParent = frame.getParent();
			getParentTree(haveParent);
		}
	}


	/**
	 * Keeps the order of the frames and allows duplicate ids.
	 */
	private static List<String> getFrameIDs(List<TransactionFrame> frames) {
		List<String> ids = new ArrayList<String>(frames.size());
		for (TransactionFrame frame : frames) {
			ids.add(frame.getFrameId());
		}

		return ids;
	}


	/**
	 * Creates the build session for whichever of baseline, LDS, virtualize or extract-data is
	 * present, then copies the optional agent property and timestamp values into it; returns the
	 * session id.
	 */
	private String createBuildSession(CmdLineArgumentHandler cmdLine, TransactionFrame frame) {
		String sessionId;
		
		if (cmdLine.hasArgument(BASELINE)) {
			String name = BASELINE.getValue(cmdLine.getArgument(BASELINE));
			String templateXML = null;
			
			// 1. Template file as input
			if(cmdLine.hasArgument(BASELINE_TEMPLATE)) {
				// The template file's contents, not its path, are passed on to the session.
				try {
					templateXML = FileHelper.getFileAsString(BASELINE_TEMPLATE.getValue(cmdLine.getArgument(BASELINE_TEMPLATE)));
				} catch (IOException ioe) {
		            throw new RuntimeException(ModulePathfinder.resources.get("pathfinder.command.line.error"), ioe);
		        }
			} else if(cmdLine.hasArgument(CAI_TEMPLATE)) { // 2. CAI TEMPLATE file as input
				try {
					templateXML = FileHelper.getFileAsString(CAI_TEMPLATE.getValue(cmdLine.getArgument(CAI_TEMPLATE)));
				} catch (IOException ioe) {
					throw new RuntimeException(ModulePathfinder.resources.get("pathfinder.command.line.error"), ioe);
				}
			}
			
			// Both values are derived from the command line, so a baseline and an LDS run with the
			// same options get the same flags.
			long operationFlag = getBaselineOperationFlag(cmdLine);
			String httpAuthorizationEnc = getBaselineHTTPAuthorization(cmdLine);
			
			sessionId =
				createBaselineBuildSession(name,
										   frame,
										   cmdLine.hasArgument(MAGIC_DATES),
										   templateXML,
										   httpAuthorizationEnc,
										   operationFlag,
										   JNDI_FACTORY.getValue(cmdLine.getArgument(JNDI_FACTORY)),
										   JNDI_URL.getValue(cmdLine.getArgument(JNDI_URL)),
										   JNDI_PKG_PREFIXES.getValue(cmdLine.getArgument(JNDI_PKG_PREFIXES)),
										   JNDI_USER.getValue(cmdLine.getArgument(JNDI_USER)),
										   JNDI_USER_CRED.getValue(cmdLine.getArgument(JNDI_USER_CRED)));
			
			BuildSession session = BuildSessionManager.getBuildSession(sessionId);
			// The CAI template is marked after the session exists by setting its request source.
			if(cmdLine.hasArgument(CAI_TEMPLATE)) {
				session.setRequestSource(BuildSession.ENUM_REQUEST_SOURCE.PF_CMD_LINE);
			}
			
		} else if (cmdLine.hasArgument(LDS)) {
			// LDS uses the baseline session factory without any template.
			String name = LDS.getValue(cmdLine.getArgument(LDS));
			long operationFlag = getBaselineOperationFlag(cmdLine);
			String httpAuthorizationEnc = getBaselineHTTPAuthorization(cmdLine);
			sessionId = createBaselineBuildSession(name, frame, cmdLine.hasArgument(MAGIC_DATES), null, 
				  httpAuthorizationEnc, operationFlag, JNDI_FACTORY.getValue(cmdLine.getArgument(JNDI_FACTORY)),
				  JNDI_URL.getValue(cmdLine.getArgument(JNDI_URL)),
				  JNDI_PKG_PREFIXES.getValue(cmdLine.getArgument(JNDI_PKG_PREFIXES)),
				  JNDI_USER.getValue(cmdLine.getArgument(JNDI_USER)),
				  JNDI_USER_CRED.getValue(cmdLine.getArgument(JNDI_USER_CRED)));
		} else if (cmdLine.hasArgument(VIRTUALIZE)) {
			String name = VIRTUALIZE.getValue(cmdLine.getArgument(VIRTUALIZE));
			if(cmdLine.hasArgument(VRS)) {
				File vrsFile = VRS.getValue(cmdLine.getArgument(VRS));
				// A missing file is refused before the session is created.
				if(vrsFile == null || !vrsFile.exists()) {
					throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.vrs.file.not.exist"));
				}
				
				sessionId = createVirtualizeBuildSession(name,
														 frame,
														 cmdLine.hasArgument(FORCE_STATELESS),
														 UNKNOWN_REQUEST_ACTION.getValue(cmdLine.getArgument(UNKNOWN_REQUEST_ACTION)),
														 getFileContent(vrsFile));
			} else {
				sessionId = createVirtualizeBuildSession(name,
													 frame,
													 cmdLine.hasArgument(FORCE_STATELESS),
													 UNKNOWN_REQUEST_ACTION.getValue(cmdLine.getArgument(UNKNOWN_REQUEST_ACTION)));
			}
		} else if (cmdLine.hasArgument(EXTRACT_DATA)) {
			File outputFile = EXTRACT_DATA.getValue(cmdLine.getArgument(EXTRACT_DATA));
			String name = outputFile.getName();
			// The last dot is removed only when it is not the first character: "orders.csv" gives
			// "orders", "a.b.csv" gives "a.b", ".hidden" stays as it is.
			int dotIndex = name.lastIndexOf('.');
			if (dotIndex > 0) {
				name = name.substring(0, dotIndex);
			}
			
			if (cmdLine.hasArgument(COLUMN_DEF)) {
				File inputFile = COLUMN_DEF.getValue(cmdLine);
				sessionId = createExtractDataBuildSession(name, frame, inputFile);
			} else if (cmdLine.hasArgument(COLUMN_DATA)) {
				String data = COLUMN_DATA.getValue(cmdLine);
				sessionId = createExtractDataBuildSession(name, frame, data);
			} else {
				throw new InternalError("We should not have gotten here.");
			}
		} else {
			throw new InternalError("We should not have gotten here.");
		}

		// Checked once after the session is created so a cancel stops before any property is set.
		checkForCancel();
		BuildSession session = BuildSessionManager.getBuildSession(sessionId);

		// Both properties are set only when a value was given, so the session keeps its defaults
		// otherwise.
		String tfAgentProperty = BASELINE_TF_AGENT_PROPERTY.getValue(cmdLine.getArgument(BASELINE_TF_AGENT_PROPERTY));
		if(tfAgentProperty != null) {
			session.setProperty("tf_agent_property", tfAgentProperty);
		}

		String appendTimeStamp = APPEND_TIMESTAMP.getValue(cmdLine.getArgument(APPEND_TIMESTAMP));
		if(appendTimeStamp != null) {
			session.setProperty("append_timestamp", appendTimeStamp);
		}

		return sessionId;
	}


	/**
	 * Reads the whole file as text with FileReader, which uses the platform default charset; any
	 * failure is wrapped with the file path and cause message.
	 */
	private static String getFileContent(File file) {
		if(file == null) {
			throw new RuntimeException(ModulePathfinder.resources.get("pathfinder.command.line.file.null"));
		}
		try (FileReader reader = new FileReader(file)) {
			return IOUtils.toString(reader);
		} catch(Exception e) {
			throw new RuntimeException(ModulePathfinder.resources.get("pathfinder.command.line.file.read.error", 
					new String[] {file.getAbsolutePath()+ " : "+e.getMessage()}), e);
		}
	}

	/**
	 * Shared by every recursive call, so a hit in a nested child also ends the loops of the
	 * callers.
	 */
	private boolean isAttachmentExists = false;

	/**
	 * Depth-first scan of frames whose generalized category is 22, returning true once an HTTP
	 * request built from one of them has an attachment id.
	 */
	private boolean isFramesHaveAttachments(List<TransactionFrame> frames) {
		//Check if request has any attachment from frame 
		for(int i = 0;i < frames.size() && !isAttachmentExists ;i++) {
			TransactionFrame frame = frames.get(i);
			// Only frames in this category are inspected or descended into; children of other
			// frames are not searched.
			if(TransactionFrameUtils.generalizeCategory(frame.getCategory()) == 22) {
				HttpRequest req = new HttpRequest(frame,true);
				if( null!= req.getAttachmentID()) {
					isAttachmentExists = true;
				}
				if(frame.getChildren().size() > 0 && !isAttachmentExists) {
					isAttachmentExists = isFramesHaveAttachments(frame.getChildren());
				}
			}
		}
		return isAttachmentExists;
	}


	/**
	 * Creates either an EJB baseline session or a general baseline session depending on the
	 * frame's category, and returns its id.
	 */
	public static String createBaselineBuildSession(String name,
													 TransactionFrame frame,
													 boolean magicDates,
													 String templatePath,
													 String httpAuthorizationEnc,
													 long baselineOperationFlag,
													 String jndiFactory,
													 String jndiUrl,
													 String jndiPkgPrefixes,
													 String jndiUser,
													 String jndiCred) {
		// For EJB frames each empty JNDI value is filled from the frame's EjbInfo, so a
		// command-line value always wins over the recorded one.
		if (frame.getCategory() == TransactionFrame.CATEGORY_EJB) {
			EjbInfo info = new EjbInfo(frame);
			if (StrUtil.isEmpty(jndiFactory)) {
				jndiFactory = info.getJndiFactory();
			}
			if (StrUtil.isEmpty(jndiUrl)) {
				jndiUrl = info.getJndiUrl();
			}
			if (StrUtil.isEmpty(jndiPkgPrefixes)) {
				jndiPkgPrefixes = info.getJndiPkgPrefixes();
			}
			if (StrUtil.isEmpty(jndiUser)) {
				jndiUser = info.getPrincipal();
			}
			if (StrUtil.isEmpty(jndiCred)) {
				jndiCred = info.getCredentials();
			}

			return BuildSessionManager.createEJBBaselineSession(name,
					frame, 
					null,
					null, 
					templatePath, 
					magicDates, 
					jndiFactory,
					jndiUrl,
					jndiPkgPrefixes,
					jndiUser,
					jndiCred, 
					info.isEjb3());
		} else {
			// The general path passes the HTTP authorization and the operation flag, which the EJB
			// path does not use.
			return BuildSessionManager.createBaselineSession(name, 
					frame, 
					null, 
					null, 
					templatePath, 
					magicDates, 
					httpAuthorizationEnc,
					baselineOperationFlag);
		}
	}

	

	private static String createVirtualizeBuildSession(String name,
													   TransactionFrame frame,
													   boolean stateless,
													   String unknownRequestAction) {
		return BuildSessionManager.createVSAssetSession(name, frame, stateless, unknownRequestAction); 
	}		

	
	private static String createVirtualizeBuildSession(String name,
	   											       TransactionFrame frame,
													   boolean stateless,
													   String unknownRequestAction,
													   String vrsFile) {
		return BuildSessionManager.createVSAssetSession(name, frame, stateless, unknownRequestAction, vrsFile); 		
	}		


	/**
	 * Opens the column definition file and hands the stream to the CSV variant, wrapping I/O
	 * errors with the column-definition error text.
	 */
	private static String createExtractDataBuildSession(String name, TransactionFrame frame, File columnDefFile) {
		try (InputStream in = new BufferedInputStream(Files.newInputStream(columnDefFile.toPath()))) {
			return createExtractDataBuildSession(name, frame, in);
		} catch (IOException ioe) {
			throw new RuntimeException(ModulePathfinder.resources.get("pathfinder.command.line.column.def.error"), ioe);
		}
	}


	private static String createExtractDataBuildSession(String name, TransactionFrame frame, String columnDef) {
		// A literal backslash-n in the text is turned into a real newline, so rows may be given on
		// one line.
		columnDef = columnDef.replace("\\n", "\n");
		// getBytes() uses the platform default charset to encode the text.
		try (InputStream in = new BufferedInputStream(new ByteArrayInputStream(columnDef.getBytes()))) {
			return createExtractDataBuildSession(name, frame, in);
		} catch (IOException ioe) {
			throw new RuntimeException(ModulePathfinder.resources.get("pathfinder.command.line.column.def.error"), ioe);
		}
	}


	/**
	 * Skips the first CSV line as a header and turns each later row into one entry: columns 0 and
	 * 1, a type from column 2, and column 3.
	 */
	private static String createExtractDataBuildSession(String name, TransactionFrame frame, InputStream columnDefFile) throws IOException {
		List<ExtractDataEntry> entries = new ArrayList<ExtractDataEntry>();
		CSVReader reader = new CSVReader(columnDefFile);
		String[] columns;
		// Counts from 1 including the header, so error messages name the line as seen in the file.
		int line = 1;
		while ((columns = reader.getLine()) != null) {
			if (line > 1) {
				validateColumns(columns, line);
				// "Request" in any case gives REQUEST; validateColumns has already limited the
				// rest to "response", so it gives RESPONSE.
				ExtractDataEntry.Type type = ("Request".equalsIgnoreCase(columns[2]))?
										  ExtractDataEntry.Type.REQUEST:ExtractDataEntry.Type.RESPONSE;
				entries.add(new ExtractDataEntry(columns[0], columns[1], type, columns[3]));
			}
			++line;
		}

		return BuildSessionManager.createExtractDataSession(name, frame, entries);
	}


	/**
	 * Each row must have exactly four non-empty fields, and the third must be request or response
	 * ignoring case.
	 */
	private static void validateColumns(String[] columns, int line) {
		if (columns.length != 4) {
			throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.bad.column.def.line", new Object[] {
					Integer.valueOf(line), Integer.valueOf(columns.length)
			 }));
		}
		for (int loop = 0; loop < columns.length; loop++) {
			if (StrUtil.isEmpty(columns[loop])) {
				throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.bad.column.def.col", new Object[] {
						Integer.valueOf(loop),
						Integer.valueOf(line)
				 }));
			}
			if ((loop == 2) && (!"request".equalsIgnoreCase(columns[2]) && !"response".equalsIgnoreCase(columns[2]))) {
				throw new IllegalArgumentException(ModulePathfinder.resources.get("pathfinder.command.line.bad.column.def.type", new Object[] {
						Integer.valueOf(line), columns[2]
				 }));
			}
		}
	}

	/**
	 * Starts at 1 and ORs in one bit per option; an absent or non-numeric value throws
	 * NumberFormatException and adds nothing. Example: --param-level 2 --assertion 3 gives 1 | 4 |
	 * 0x20 = 37.
	 */
	public long getBaselineOperationFlag(CmdLineArgumentHandler cmdLine) {
		long operationFlag = 1L;
		try {
			int paramLevel = Integer.parseInt(BASELINE_PARAMETERIZED_LEVEL.getValue(cmdLine));
			if (paramLevel == 1) {
				operationFlag |= 2L;
			} else if (paramLevel == 2) {
				operationFlag |= 4L;
			}
		} catch (NumberFormatException nfe) {
            // do nothing here
		}

		try {
            int assertionType = Integer.parseInt(BASELINE_ASSERTION.getValue(cmdLine));
            if (assertionType == 1) {
                operationFlag |= 8L;
            } else if (assertionType == 2) {
                operationFlag |= 0x10L;
            } else if (assertionType == 3) {
                operationFlag |= 0x20L;
            }
        } catch (NumberFormatException nfe) {
            // do nothing here
        }

		return operationFlag;		
	} 
    
    /**
     * Returns "Basic " followed by the Base64 of user:password encoded as UTF-8, or null when
     * either value is missing or empty.
     */
    public String getBaselineHTTPAuthorization(CmdLineArgumentHandler cmdLine) {
        String authorization = null;
        
        String httpUser = BASELINE_HTTP_USER.getValue(cmdLine);
        String httpPassWd = BASELINE_HTTP_PASSWD.getValue(cmdLine);

        if (httpUser != null && !httpUser.isEmpty() && httpPassWd != null && !httpPassWd.isEmpty()) {
            try {
                // UTF-8 is a charset every Java platform must support, so the catch below is not
                // expected to run.
                String value = DatatypeConverter.printBase64Binary((httpUser + ":" + httpPassWd).getBytes("UTF-8"));
                authorization = "Basic " + value;
            } catch (UnsupportedEncodingException e) {
                // give up
                e.printStackTrace();
            }
        }
        return authorization;
    }

}
