/*
 * Parses command-line options into an ordered queue of commands and their values, then runs them
 * against a virtual service environment reached through a test registry. The constructor consumes
 * the argument list, checks each option and converts its value up front (loading model archives,
 * building option maps for update and set-exec-mode), so bad input fails before any command runs.
 * processCommands then replays the two parallel lists in order. Registry and vse commands change
 * the target of later commands, and each command that acts on services first calls
 * ensureTheEnvironment, which reselects the registry, authenticates when it changed and caches the
 * environment. main turns any failure into a message on standard error and a process exit code.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.LisaProductInfo;
import com.obvelor.lisa.acl.AuthenticationException;
import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.vse.ExecutionMode;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.VirtualServiceStatus;
import com.obvelor.util.StrUtil;
import com.obvelor.util.module.ModuleITKOUtils;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Manage VSE deployments.
 */
public final class VSEManager {

    /**
     * Printed line by line, in array order, by showHelpText; the empty strings give blank
     * separator lines between blocks, and one line is built from a different resource bundle with
     * an eight-space indent so it lines up with the text above it.
     */
    @NonNls
    private static final String[] HELP_TEXT = new String[] {
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.0"),
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.1"),
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.2"),
        "",
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.3"),
        "",
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.4"),
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.5"),
        "",
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.6"),
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.7"),
        "",
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.8"),
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.9"),
        "",
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.10"),
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.11"),
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.12"),
        "",
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.13"),
        "",
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.14"),
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.15"),
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.16"),
        "",
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.17"),
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.18"),
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.19"),
        "",
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.20"),
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.21"),
        "",
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.22"),
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.23"),
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.24"),
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.25"),
        "",
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.26"),
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.27"),
        "",
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.28"),
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.29"),
        "",
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.30"),
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.31"),
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.32"),
        "",
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.33"),
        "",
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.34"),
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.35"),
        "",
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.40"),
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.41"),
        "",
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.36"),
        "        "+ModuleITKOUtils.resources.get("args.version.description"),
        "",
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.38"),
        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.39"),
    };

    /**
     * Option names as they appear after the leading "--" is stripped and the text lowercased, so
     * every name here must be lowercase or it can never match in the switch statements.
     */
    @NonNls private static final String REGISTRY = "registry";
    @NonNls private static final String VSE_NAME = "vse";
    @NonNls private static final String STATUS = "status";
    @NonNls private static final String DEPLOY = "deploy";
    @NonNls private static final String REDEPLOY = "redeploy";
    @NonNls private static final String REMOVE = "remove";
    @NonNls private static final String START = "start";
    @NonNls private static final String SET_EXEC_MODE = "set-exec-mode";
    @NonNls private static final String STOP = "stop";
    @NonNls private static final String HELP = "help";
    @NonNls private static final String VERSION = "version";
    @NonNls private static final String UPDATE = "update";
    @NonNls private static final String CAPACITY = "capacity";
    @NonNls private static final String THINK_SCALE = "thinkscale";
    @NonNls private static final String AUTO_RESTART = "auto-restart";
    @NonNls private static final String MODE = "mode";
    @NonNls private static final String GROUPTAG = "grouptag";
    @NonNls private static final String PERFORMANCE = "performance";

    /**
     * NAME is the map key for the target service in update and set-exec-mode maps; ALL is the
     * service-name value that makes status and stop act on every service.
     */
    @NonNls private static final String NAME = "name";
    @NonNls private static final String ALL = "all";

    /**
     * Accepted values for auto-restart and performance; auto-restart values are lowercased before
     * comparison, performance values are compared ignoring case.
     */
    @NonNls private static final String ON = "on";
    @NonNls private static final String OFF = "off";

    /**
     * Application name handed to the Environment constructor at startup.
     */
    @NonNls private static final String APP_NAME_VSE_MANAGER = "VSE Manager";

    // Commands that take a String as a parameter
    private static final List<String> STRING_PARAMETERS = Arrays.asList(
                REGISTRY,
                VSE_NAME,
                STATUS,
                REMOVE,
                START,
                STOP,
                PERFORMANCE
                );

    // Supplied main args
    private String[] commandLineArgs;

    // Cmds to process
    private List<String> commands;

    // Arguments for cmds...
    private List<Object> arguments;

    // Current test registry
    private String registryName;
    // Current VSE
    private String environmentName;
    // Current VSE instance
    private VirtualServiceEnvironment environment;

    /**
     * Entry point.
     *
     * @param args
     *            command line arguments
     */
    public static void main(final String[] args) {

        // Starts at 0xFF so that any failure path which does not pick a more specific code exits
        // with 0xFF; it is set to 0 only after every command has run.
        int returnCode = 0xFF;

        // The Environment must be built before the manager is created, because parsing loads model
        // archives and reads resource strings that depend on it.
        try {
            // Get the LISA environment properties set up
            new Environment(APP_NAME_VSE_MANAGER, 9);

            // Banner and welcome text are printed before parsing, so they appear even when the
            // arguments turn out to be invalid or only help is requested.
            Environment.banner(ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.53")); //$NON-NLS-1$
            LisaProductInfo.welcome();
            System.out.println();

            // The args are copied into a LinkedList because the constructor consumes them with
            // removeFirst and addFirst, which the fixed-size list from Arrays.asList does not
            // support.
            final VSEManager manager = new VSEManager(new LinkedList<String>(Arrays.asList(args)));
            manager.processCommands();
            returnCode = 0;

        } catch (final Throwable t) {

            // Failures are classified by their innermost cause, so an IllegalArgumentException
            // wrapped by loadModelArchive in a RuntimeException is still reported through the
            // short message branch.
            Throwable enclosed = t;

            // A RemoteException is unwrapped one level first, and then the chain is followed to
            // its end with getCause, which also looks inside LisaException.
            if (enclosed instanceof RemoteException) {
                enclosed = (enclosed.getCause()!=null ? enclosed.getCause() : enclosed);
            }

            if (enclosed != null) {
                while (getCause(enclosed) != null) {
                    enclosed = getCause(enclosed);
                }
            }

            // Argument, state, security and authentication failures print only their message and a
            // short hint, with no stack trace. Of these, only AuthenticationException (0xFC) and
            // SecurityException (0xFB) change the exit code; the other two keep 0xFF.
            if (enclosed instanceof IllegalArgumentException || enclosed instanceof IllegalStateException || enclosed instanceof SecurityException || enclosed instanceof AuthenticationException) {
                System.err.println(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.Transaction.str.7",enclosed.getMessage())); //$NON-NLS-1$
                System.err.println();
                System.err.println(ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.54")); //$NON-NLS-1$
                // AuthenticationException is tested before SecurityException so each gets its own
                // code even if one type were to extend the other.
                if (enclosed instanceof AuthenticationException) {
                    returnCode = 0xFC;
                } else if (enclosed instanceof SecurityException) {
                    returnCode = 0xFB;
                }
            } else if (enclosed instanceof ClassNotFoundException) {
                // A ClassNotFoundException gets its own explanation with the missing class name
                // indented by a tab; the exit code stays 0xFF.
                System.err.println(ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.55")); //$NON-NLS-1$
                System.err.println(ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.56")); //$NON-NLS-1$
                System.err.println();
                System.err.println("\t" + enclosed.getMessage() + ""); //$NON-NLS-1$ //$NON-NLS-2$
                System.err.println();
                System.err.println(ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.58")); //$NON-NLS-1$
                System.err.println(ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.59")); //$NON-NLS-1$
            } else {
                // Any other failure is unexpected, so the full stack trace of the innermost cause
                // is printed.
                System.err.println(ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.60")); //$NON-NLS-1$
                System.err.println();
                System.err.println(ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.54")); //$NON-NLS-1$
                // Only the innermost cause is printed, so the outer wrapper frames do not appear
                // in this output.
                enclosed.printStackTrace();
            }
        } finally {
            // Runs on both success and failure, so a session opened by ensureTheRegistry is closed
            // before the process exits.
            LisaSecurityManager.logout();
        }

        // Exit status: 0 on success, 0xFC or 0xFB for authentication or security failures, 0xFF
        // otherwise.
        System.exit(returnCode);
    }

    /**
     * Follows LisaException through getCaught instead of getCause, so the loop in main can reach
     * causes that LisaException keeps in its own field.
     */
    private static Throwable getCause(final Throwable t) {
        return(t instanceof LisaException) ? ((LisaException) t).getCaught() : t.getCause();
    }

    /**
     * Constructor.
     *
     * @param args
     *            command line args
     */
    public VSEManager(final LinkedList<String> args) {

        // The raw arguments are saved before the loop below consumes the list, because
        // ensureTheRegistry later reads the credentials from this untouched copy.
        this.commandLineArgs = args.toArray(new String[args.size()]);
        this.commands = new ArrayList<String>();
        this.arguments = new ArrayList<Object>();

        // Each pass takes one option off the front; the option handlers also consume their values
        // from the same list, so one pass can remove several entries.
        while (!args.isEmpty()) {

            // Only the option name is lowercased later; values taken after it keep their case,
            // which matters for names, file paths and execution modes.
            String arg = args.removeFirst();
            // Set only by help and version, which end parsing at once so that no argument after
            // them is checked.
            boolean stopParsing = false;

            // Swallow and ignore username/password for authentication
            if ("-u".equalsIgnoreCase(arg) || "-p".equalsIgnoreCase(arg)) {
                // Ignore the next argument
                if (args.isEmpty()) {
                    // -u and -p must be followed by a value; the value is dropped here and read
                    // again later from commandLineArgs by LisaSecurityManager.getCredentials.
                    throw new IllegalArgumentException(
                            ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.66", new String[] {arg})); //$NON-NLS-1$
                }
                // Removing the value keeps a password that starts with "--" from being parsed as
                // an option.
                args.removeFirst();
            } else if (!arg.startsWith("--")) { //$NON-NLS-1$

                // Every accepted option, apart from -u and -p, must begin with "--"; a bare word
                // reaching this point is a stray value.
                throw new IllegalArgumentException(
                        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.63", new String[] {arg})); //$NON-NLS-1$

            } else {
                // For example "--Deploy" becomes "deploy", so option names match regardless of
                // case.
                arg = arg.substring(2).toLowerCase();

                // Swallow and ignore --username/--password for authentication
                if (arg.startsWith("username=") || arg.startsWith("password=")) {
                    // The inline username= and password= forms carry their value in the same
                    // argument, so nothing more is consumed; credentials are read from
                    // commandLineArgs later.
                    continue;
                }

                // Every branch either adds one command and exactly one argument, adds a lone help
                // or version command, or throws; processCommands relies on this pairing when it
                // pulls from its two iterators.
                switch (arg) {
                // Help deliberately falls through to version: either one discards every command
                // parsed so far and becomes the only command to run.
                case HELP:
                    // No other action is permitted if either of these is present.
                case VERSION:
                    // No other action is permitted if either of these is present.
                    this.commands.clear();
                    // Clearing arguments along with commands keeps the two lists paired; help and
                    // version themselves add no argument.
                    this.arguments.clear();
                    this.commands.add(arg);
                    stopParsing = true;
                    break;

                // Deploy and redeploy load and check the archive now, so a missing file or a wrong
                // archive type fails before any earlier command has touched the environment.
                case DEPLOY:
                    parseDeployTypeParms(arg, args);
                    break;

                case REDEPLOY:
                    parseDeployTypeParms(arg, args);
                    break;

                // Update consumes the service name and any update options that follow it, then
                // hands any unknown option back to this loop.
                case UPDATE:
                    parseUpdateParms(arg, args);
                    break;

                case SET_EXEC_MODE:
                    parseSetExecModeParms(arg, args);
                    break;

                // Remaining options each take exactly one following value, whatever its text; for
                // example "--status all" queues status with "all".
                default:
                    // Process single String param cmds
                    if (STRING_PARAMETERS.contains(arg)) {

                        // A one-value option at the end of the argument list has no value and is
                        // rejected.
                        if (args.isEmpty()) {
                            throw new IllegalArgumentException(
                                    ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.66", new String[] {arg})); //$NON-NLS-1$
                        }

                        // Command and value are appended together so both lists keep the same
                        // order.
                        this.commands.add(arg);
                        this.arguments.add(args.removeFirst());
                    } else {

                        throw new IllegalArgumentException(
                                ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.63", new String[] {arg})); //$NON-NLS-1$
                    }
                }
            }

            // Checked after the switch so that help or version can end the loop from inside it.
            if (stopParsing) {
                break;
            }
        }

        // No actual commands supplied so default to help
        if (this.commands.isEmpty()) {
            // An empty or credentials-only command line runs help; any argument after help or
            // version is never checked.
            this.commands.add(HELP);
        }
    }

    /**
     * Used by deploy and redeploy. The value must be an existing regular file; getNormalizedFile
     * consumes it and loadModelArchive turns it into the ModelArchive that processCommands later
     * casts back.
     */
    private void parseDeployTypeParms(final String parameter, final LinkedList<String> args) {

        if (args.isEmpty()) {
            // There should be a value here
            throw new IllegalArgumentException(
                    ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.66", new String[] {parameter})); //$NON-NLS-1$
        }

        // Get the model archive
        this.arguments.add(loadModelArchive(getNormalizedFile(args, false)));
        this.commands.add(parameter);
    }

    /**
     * Any failure in opening or checking the archive, including the type check below, is rethrown
     * as a RuntimeException naming the file, with the original failure kept as its cause.
     */
    private ModelArchive loadModelArchive(final File file) {

        try {
            final ModelArchive mar = new ModelArchive(file);
            final ModelArchiveInfo marInfo = mar.getMARInfo();

            // Only virtual service archives may be deployed; any other archive type is rejected
            // here while arguments are still being parsed.
            if (marInfo.getType() != ModelArchiveInfoType.VIRTUAL_SERVICE) {
                throw new IllegalArgumentException(
                        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.67")); //$NON-NLS-1$
            }
            return mar;
        } catch (final Throwable t) {
            throw new RuntimeException(ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.68", new String[] { file.getName() }), t); //$NON-NLS-1$
        }
    }

    /**
     * Consumes the first argument and turns it into a canonical path, falling back to the absolute
     * path when canonicalization fails with an IOException. It then requires a directory or a
     * regular file, depending on mustBeADir.
     */
    private File getNormalizedFile(final LinkedList<String> args, final boolean mustBeADir) {

        File file = new File(args.removeFirst());
        try {
            file = file.getCanonicalFile();
        } catch (final IOException ioe) {
            file = file.getAbsoluteFile();
        }
        if (mustBeADir) {
            if (!file.isDirectory()) {
                throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.coordinator.VirtualServiceCatalog.str.4", new Object[]{file})); //$NON-NLS-1$
            }
        } else {
            if (!file.isFile()) {
                throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.69", new Object[] { file })); //$NON-NLS-1$
            }
        }
        return file;
    }

    /**
     * Builds the update map: the service name under NAME plus any of capacity, thinkscale,
     * grouptag and auto-restart, each parsed and range-checked here so that updateService only
     * applies values. Later options of the same kind overwrite earlier ones in the map.
     */
    private void parseUpdateParms(final String parameter, final LinkedList<String> args) {

        final Map<String, Object> map = new HashMap<String, Object>();

        if (args.isEmpty()) {
            // There should be a value here
            throw new IllegalArgumentException(
                    ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.66", new String[] {parameter})); //$NON-NLS-1$
        }

        // The next parameter is the name of the service to update
        map.put(NAME, args.removeFirst());

        // The value check comes before the option is recognised, so any option read here, even one
        // that belongs to the outer loop, must be followed by at least one more argument.
        while (!args.isEmpty()) {
            String arg = args.removeFirst();

            if (!arg.startsWith("--")) {
                throw new IllegalArgumentException(
                        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.63", new String[] {arg})); //$NON-NLS-1$
            }
            arg = arg.substring(2).toLowerCase();

            if (args.isEmpty()) {
                // There should be a value here
                throw new IllegalArgumentException(
                        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.66", new String[] {arg})); //$NON-NLS-1$
            }

            // For example "--update svc --capacity 5 --start svc2" stores capacity 5, then meets
            // "start", pushes "--start" back and returns, leaving "--start svc2" for the
            // constructor.
            switch (arg) {
                case CAPACITY:

                    try {
                        // Capacity must parse as an integer of at least 1; "0" and "abc" both end
                        // in the same capacity error message through the NumberFormatException
                        // path.
                        final Integer value = new Integer(args.removeFirst());
                        if (value.intValue() < 1) {
                            throw new NumberFormatException();
                        }
                        map.put(arg, value);
                    } catch (final NumberFormatException iae) {
                        // Not a valid number
                        throw new IllegalArgumentException(
                                ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.70")); //$NON-NLS-1$
                    }
                    break;

                case THINK_SCALE:

                    try {
                        // Think scale accepts 0 to 500 inclusive, so "500" is kept and "501" or
                        // "-1" are rejected with the think-scale message.
                        final Integer value = new Integer(args.removeFirst());
                        if (value.intValue() < 0 || value.intValue() > 500) {
                            throw new NumberFormatException();
                        }
                        map.put(arg, value);
                    } catch (final NumberFormatException iae) {
                        // Not a valid number
                        throw new IllegalArgumentException(
                                ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.71")); //$NON-NLS-1$
                    }
                    break;
                case GROUPTAG:
                    // The group tag is stored as given, with its case kept.
                    if (args.size()>0) {
                        map.put(arg, args.removeFirst());
                    } else {
                        throw new IllegalArgumentException(ModuleVSE.resources.get("VSEManager.grouptag.parameters.missing"));
                    }
                    break;

                case AUTO_RESTART:

                    // The flag is lowercased before the check, so "ON" is accepted and stored as
                    // "on", which is what updateService compares with.
                    final String flag = args.removeFirst().toLowerCase();

                    if (!ON.equals(flag) && !OFF.equals(flag)) {
                        throw new IllegalArgumentException(
                                ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.72")); //$NON-NLS-1$
                    }
                    map.put(arg, flag);
                    break;

                default:

                    // An option this parser does not know is put back in front of the list for the
                    // constructor loop; clearing arg signals the loop below to stop.
                    args.addFirst("--" + arg); //$NON-NLS-1$
                    arg = null;
                    break;
            }

            if (arg == null) {
                break;
            }
        }

        // A bare service name with no update option is rejected, so update always changes at least
        // one setting.
        if (!(map.containsKey(CAPACITY) || map.containsKey(THINK_SCALE) || map.containsKey(GROUPTAG) || map.containsKey(AUTO_RESTART)) ) {
            throw new IllegalArgumentException(
                    ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.73", new String[] {parameter})); //$NON-NLS-1$
        }

        this.commands.add(parameter);
        this.arguments.add(map);
    }

    /**
     * Builds the set-exec-mode map from a service name and a --mode value. Unlike update, only
     * mode is recognised; any other option is handed back to the constructor loop.
     */
    private void parseSetExecModeParms(final String parameter, final LinkedList<String> args) {

        final Map<String, Object> map = new HashMap<String, Object>();

        if (args.isEmpty()) {
            // There should be a value here
            throw new IllegalArgumentException(
                    ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.66", new String[] {parameter})); //$NON-NLS-1$
        }

        // The next parameter is the name of the service to update
        map.put(NAME, args.removeFirst());

        while (!args.isEmpty()) {
            String arg = args.removeFirst();

            if (!arg.startsWith("--")) {
                throw new IllegalArgumentException(
                        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.63", new String[] {arg})); //$NON-NLS-1$
            }
            arg = arg.substring(2).toLowerCase();

            if (args.isEmpty()) {
                throw new IllegalArgumentException(
                        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.66", new String[] {arg})); //$NON-NLS-1$
            }

            if (MODE.equals(arg)) {
                try {
                    // ExecutionMode.valueOf needs the exact enum constant name, and the value is
                    // not lowercased, so the case typed must match; an unknown name is rethrown
                    // with the tool's own message.
                    map.put(arg, ExecutionMode.valueOf(args.removeFirst()));
                } catch (final IllegalArgumentException iae) {
                    // Not a valid Execution mode
                    throw new IllegalArgumentException(
                            ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.74")); //$NON-NLS-1$
                }

            } else {

                // The unknown option goes back to the constructor loop, as in parseUpdateParms.
                args.addFirst("--" + arg); //$NON-NLS-1$
                arg = null;
            }

            if (arg == null) {
                break;
            }
        }

        // At least one valid --mode must have been given; the last one given wins.
        if (!map.containsKey(MODE)) {
            throw new IllegalArgumentException(
                    ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.75", new String[] {parameter})); //$NON-NLS-1$
        }

        this.commands.add(parameter);
        this.arguments.add(map);
    }

    /**
     * Execute the accumulated cmds and args.
     *
     * @throws Exception
     *             on error
     */
    public void processCommands() throws Exception {

        // The two iterators move separately; only commands that were queued with a value call
        // argIterator.next, which matches how the constructor filled the lists.
        final Iterator<String> cmdIterator = this.commands.iterator();
        final Iterator<Object> argIterator = this.arguments.iterator();

        // Defaults are set before any command runs, so registry and vse options change the target
        // only for the commands after them, e.g. "--status all --vse X" reports on the default
        // environment.
        setDefaults();

        while (cmdIterator.hasNext()) {

            final String command = cmdIterator.next();

            switch (command) {
            case REGISTRY:
                // Changing the registry name takes effect at the next ensureTheRegistry call,
                // which switches registry and authenticates again if the registry differs.
                this.registryName = (String) argIterator.next();
                break;
            case VSE_NAME:
                this.environmentName = (String) argIterator.next();
                // Clearing the cached environment makes the next ensureTheEnvironment look up the
                // newly named one.
                this.environment = null;
                break;
            case STATUS:
                showStatus((String) argIterator.next());
                break;
            case DEPLOY:
                handleModelDeployment((ModelArchive) argIterator.next(), false);
                break;
            case REDEPLOY:
                handleModelDeployment((ModelArchive) argIterator.next(), true);
                break;
            case UPDATE:
                // The unchecked cast matches the map type built by parseUpdateParms.
                updateService((Map<String, Object>) argIterator.next());
                break;
            case PERFORMANCE:
                setVSEPerformance((String) argIterator.next());
                break;
            case SET_EXEC_MODE:
                setExecutionMode((Map<String, Object>) argIterator.next());
                break;
            case REMOVE:
                removeService((String) argIterator.next());
                break;
            case START:
                startService((String) argIterator.next());
                break;
            case STOP:
                stopService((String) argIterator.next());
                break;
            case HELP:
                showHelpText();
                break;
            case VERSION:
                // Exits at once with status 0. System.exit does not return, so main's finally
                // block and its logout are not reached on this path.
                System.exit(0);
            default:
                // Reached only if the constructor queues a command that this switch does not
                // handle.
                throw new InternalError(
                        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.76", new String[] {command})); //$NON-NLS-1$
            }
        }
    }

    private void setDefaults() {
        this.registryName = Environment.getDefaultTestRegistryUrl();
        // The default environment name comes from the LISA properties, with "VSE" used when the
        // property is absent.
        this.environmentName = Environment.lisaProps.getProperty(VirtualServiceEnvironment.DEF_VSE_NAME, "VSE");
    }

    /**
     * "all" lists every service the environment reports; any other name must exist or an
     * IllegalArgumentException is thrown. With no rows, a single message is printed instead of a
     * table.
     */
    private void showStatus(final String name) throws Exception {

        ensureTheEnvironment();

        final List<List<String>> data = new ArrayList<List<String>>();

        if (ALL.equals(name)) {
            // Loop through and get them all
            for (final VirtualServiceStatus status : this.environment.getServiceInfo().values()) {
                describe(status, data);
            }

        } else {
            final VirtualService service = this.environment.getService(name);

            if (service == null) {
                throw new IllegalArgumentException(
                        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.77", new String[] {name})); //$NON-NLS-1$
            }
            describe(service.getServiceInfo(), data);
        }

        if (data.isEmpty()) {
            System.out.println(ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.78")); //$NON-NLS-1$

        } else {

            // The header array must keep the same order and count as the eleven values that
            // describe adds to each row.
            StrUtil.display(
                    data,
                   new String[] {
                            ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.GXPPMapDialog.str.3"), //$NON-NLS-1$
                            ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.79"), //$NON-NLS-1$
                            ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.80"), //$NON-NLS-1$
                            ModuleVSE.resources.get("VSEManager.status.auto"),
                            ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.81"), //$NON-NLS-1$
                            ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.82"), //$NON-NLS-1$
                            ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.83"), //$NON-NLS-1$
                            ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.84"), //$NON-NLS-1$
                            ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.85"), //$NON-NLS-1$
                            ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.86"), //$NON-NLS-1$
                            ModuleVSE.resources.get("VSEManager.status.tag"),
                    });
        }
    }

    /**
     * Appends one table row; the order of the additions below fixes the column order shown by
     * showStatus.
     */
    private void describe(final VirtualServiceStatus serviceInfo, final List<List<String>> data) throws Exception {

        final List<String> row = new ArrayList<String>();
        final int statusCode = serviceInfo.getStatusCode();

        row.add(serviceInfo.getName());
        row.add(serviceInfo.getResource());

        // Each known status code from 0 to 5 has its own resource text; any other code falls back
        // to a shared text.
        switch (statusCode) {

        case 0:
            row.add(ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.87")); //$NON-NLS-1$
            break;

        case 1:
            row.add(ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.88")); //$NON-NLS-1$
            break;

        case 2:
            row.add(ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.89")); //$NON-NLS-1$
            break;

        case 3:
            row.add(ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.90")); //$NON-NLS-1$
            break;

        case 4:
            row.add(ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.91")); //$NON-NLS-1$
            break;

        case 5:
            row.add(ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.92")); //$NON-NLS-1$
            break;

        default:
            row.add(ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.OEMDriverInfo.str.5")); //$NON-NLS-1$
            break;
        }

        // The auto-restart column holds a text only when auto-restart is enabled; otherwise the
        // cell is null.
        row.add(serviceInfo.isAutoRestartEnabled() ? ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.93") : null);
        row.add(String.valueOf(serviceInfo.getConcurrentCapacity()));
        row.add(String.valueOf(serviceInfo.getThinkTimeScale()));
        row.add(String.valueOf(serviceInfo.getTransactionCount()));
        row.add(String.valueOf(serviceInfo.getErrorCount()));
        row.add(serviceInfo.getExecutionMode().toString());
        row.add(serviceInfo.getUpTime());
        // A missing group tag is shown as an empty string.
        row.add(StringUtils.trimToEmpty(serviceInfo.getGroupTag()));

        data.add(row);
    }

    /**
     * Checks that the current user may deploy this archive's resources on this environment before
     * it is added or, for redeploy, updated.
     */
    private void handleModelDeployment(final ModelArchive archive, final boolean redeploy) throws Exception {

        ensureTheEnvironment();

        // Is this user allowed to deploy this archive?
        List<IResource> resources = null;

        try {
            // Failures in collecting the archive's resources are wrapped in a LisaException, which
            // main unwraps through getCaught.
            resources = TestRunner.getAvailableResources(archive, null, IResource.ResourceTypes.RESOURCE_TYPE_VSE, null);
        } catch (final Exception e) {
            throw new LisaException(ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.100"), e);
        }

        // Authorization is checked against the environment's service name and the lab name that
        // LabUtils derives from environmentName.
        if (!LisaSecurityManager.isResourceAuthorized(this.environment.getServiceName().getName(), LabUtils.getOrMakeLabName(this.environmentName), resources)) {
            throw new IllegalArgumentException(
                    ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.101", new String[] {this.environment.getServiceName().getName()})); //$NON-NLS-1$
        }

        if (redeploy) {
            this.environment.updateService(archive);
        } else {
            this.environment.addService(archive);
        }
    }

    /**
     * Applies only the settings present in the map; an absent key leaves that setting unchanged.
     * The service must exist in the current environment.
     */
    private void updateService(final Map<String, Object> map) throws Exception {

        ensureTheEnvironment();

        final String name = (String) map.get(NAME);
        final Integer capacity = (Integer) map.get(CAPACITY);
        final Integer thinkScale = (Integer) map.get(THINK_SCALE);
        final String groupTag = (String) map.get(GROUPTAG);
        final String autoRestart = (String) map.get(AUTO_RESTART);
        final VirtualService service = this.environment.getService(name);

        if (service == null) {
            throw new IllegalArgumentException(
                    ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.94", new String[] {name})); //$NON-NLS-1$
        }

        if (capacity != null) {
            service.setConcurrentCapacity(capacity.intValue());
        }

        if (thinkScale != null) {
            service.setThinkTimeScaleFactor(thinkScale.intValue());
        }

        if (groupTag != null) {
            service.setGroupTag(groupTag);
        }

        if (autoRestart != null) {
            // The stored flag is already lowercase, so only "on" enables auto-restart and "off"
            // disables it.
            service.setAutoRestartEnabled(ON.equals(autoRestart));
        }
    }

    private void setVSEPerformance(final String performance) throws Exception {

        ensureTheEnvironment();

        // The value is compared ignoring case, so "On", "ON" and "on" all enable performance mode.
        if (!performance.equalsIgnoreCase(ON) && !performance.equalsIgnoreCase(OFF)) {
            throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.102")); //$NON-NLS-1$
        }

        this.environment.setPerformanceVSE(ON.equalsIgnoreCase(performance));
    }

    /**
     * The mode was already parsed and checked at parse time; only the service lookup can fail
     * here.
     */
    private void setExecutionMode(final Map<String, Object> map) throws Exception {

        ensureTheEnvironment();

        final String name = (String) map.get(NAME);
        final ExecutionMode mode = (ExecutionMode) map.get(MODE);
        final VirtualService service = this.environment.getService(name);

        if (service == null) {
            throw new IllegalArgumentException(
                    ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.94", new String[] {name})); //$NON-NLS-1$
        }
        service.setExecutionMode(mode);
    }

    /**
     * Each of these single-service operations passes the name straight to the environment and
     * relies on it to report an unknown service.
     */
    private void removeService(final String name) throws Exception {
        ensureTheEnvironment();
        this.environment.removeService(name);
    }

    private void startService(final String name) throws Exception {
        ensureTheEnvironment();
        this.environment.startService(name);
    }

    private void stopService(final String name) throws Exception {
        ensureTheEnvironment();
        // For "all", each service is stopped in turn and a failure is reported but does not stop
        // the rest; a single named service lets its failure propagate to main.
        if (ALL.equals(name)) {
            for (final String service : this.environment.getServiceNames()) {
                try {
                    this.environment.stopService(service);
                } catch (final Exception ex) {
                    System.out.println(ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.95", new String[] { service })); //$NON-NLS-1$
                }
            }
        } else {
            this.environment.stopService(name);
        }
    }

    private void showHelpText() {
        for (final String line : HELP_TEXT) {
            System.out.println(line);
        }
    }

    /**
     * Called by every command that acts on services. The registry is rechecked every time, while
     * the environment is looked up once and cached until a vse option clears it.
     */
    private void ensureTheEnvironment() throws Exception {

        ensureTheRegistry();

        if (this.environment == null) {

            // Checked so a missing name fails with a clear message before the registry lookup.
            if (this.environmentName == null) {

                throw new IllegalArgumentException(
                        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.96")); //$NON-NLS-1$

            }

            // A name the registry does not know returns null and is reported below with the name.
            this.environment = Environment.getTestRegistry().getVirtualServiceEnvironment(this.environmentName);

            if (this.environment == null) {
                throw new IllegalArgumentException(
                        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.97", new String[] {this.environmentName})); //$NON-NLS-1$
            }
        }
    }

    /**
     * Selects the registry named by registryName and authenticates only when it differs from the
     * current one, so a run that stays on one registry logs in once.
     */
    private void ensureTheRegistry() throws Exception {
        final TestRegistry oldTr = Environment.getTestRegistry();
        final TestRegistry newTr = Environment.setTestRegistry(this.registryName);

        if (newTr == null) {
            throw new IllegalArgumentException(
                    ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.98", new String[] {this.registryName})); //$NON-NLS-1$
        }

        if (oldTr == null || !oldTr.equals(newTr)) {
            // The session for the previous registry is closed before authenticating against the
            // new one.
            if (oldTr != null) {
                LisaSecurityManager.logout();
            }
            // Credentials come from the saved original arguments, which still hold the -u, -p,
            // --username and --password values that parsing skipped.
            final Map<String, String> credentials = LisaSecurityManager.getCredentials(this.commandLineArgs);

            // If security is enabled but no user name was supplied, fall back to the default runtime user
            if (newTr.isSecurityEnabled() && (credentials.get("username") == null || credentials.get("username").isEmpty())) {
                System.out.println("Warning:: Security is enabled but no user credentials were supplied.");
                System.out.println("Warning:: Using default runtime user credentials");
                LisaSecurityManager.authenticateDefaultRuntimeUser();
            } else {
                LisaSecurityManager.authenticateUser(credentials);
            }

            // A null current user after authentication becomes a SecurityException, which main
            // reports with exit code 0xFB.
            if (LisaSecurityManager.getCurrentUser() == null) {
                throw new SecurityException(
                        ModuleVSE.resources.get("autogen.coordinator.VSEManager.str.99")); //$NON-NLS-1$
            }
        }
    }
}
