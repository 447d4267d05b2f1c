/*
 * Command-line tool that sends management actions to remote test registries, coordinators,
 * simulators and virtual service environments. main rewrites old-style switches, then either
 * drives a remote init server directly (handleRemoteInit) or parses the arguments and dispatches
 * each parsed action, in command-line order, to its do* method. Most do* methods resolve the named
 * service to a ServiceManagerSupportClient through getService. They then authenticate the user,
 * which installs that service's registry as the static Environment test registry, before calling
 * the remote operation. Failures end the process with distinct exit codes: 1 for bad parameters,
 * 251 for denied access, 254 for failed actions and 255 for parse or remote-init errors.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.LisaProductInfo;
import com.obvelor.lisa.acl.AuditLog;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.net.RegistryClient;
import com.obvelor.lisa.net.RemoteInitServerClient;
import com.obvelor.lisa.net.ServiceManagerSupportClient;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.CmdLineArgument;
import com.obvelor.util.CmdLineArgumentHandler;
import com.obvelor.util.CmdLineArgumentSet;
import com.obvelor.util.ExceptionUtils;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StringArgument;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Global service manager, controls:
 * <ul>
 * <li>Test Registries</li>
 * <li>Coordinator Servers</li>
 * <li>Simulators</li>
 * <li>Virtual Service Environments</li>
 * </ul>
 */

//--------------------------------------------------------------------------------
public class ServiceManager {
    /**
     * Shared logger; every error path logs the exception here as well as printing a short message
     * to the console.
     */
    protected static Log cat = LogFactory.getLog(ServiceManager.class);

    /**
     * With the value "all" (any case), doStatus lists every service known to the registry instead
     * of a single one.
     */
    @NonNls
    private final static CmdLineArgument STATUS         =              new StringArgument( 's', "status",         "service-name",               ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.1"));
    @NonNls
    private final static CmdLineArgument RESET            =              new StringArgument( 'r', "reset",         "service-name", ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.3"));
    /**
     * Its short form 'o' is what the old "-stop" switch is rewritten to.
     */
    @NonNls
    private final static CmdLineArgument STOP               =              new StringArgument( 'o', "stop",           "service-name", ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.5"));  
    /**
     * setupRisForInit scans the raw arguments for the literal "-i" and drops it with its value, so
     * only the short form is removed from what is forwarded.
     */
    @NonNls
    private final static CmdLineArgument INITIALIZE             =              new StringArgument( 'i', "initialize",           "valid-remote-init-service-name", ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.8"));  
    @NonNls
    private final static CmdLineArgument THREAD_DUMP        =              new StringArgument( 't', "threaddump",        "service-name", ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.10"));  
    /**
     * Handled by doAttachedDevices, which prints the device list the remote service reports.
     */
    @NonNls
    private final static CmdLineArgument ATTACHED_MOBILE_DEVICES   =        new StringArgument( 'b', "attached",        "simulator-name", ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.22"));  
    @NonNls
    private final static CmdLineArgument HEAP_DUMP          =              new StringArgument( 'e', "heapdump",        "service-name", ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.12"));  
    @NonNls
    private final static CmdLineArgument GC                 =              new StringArgument( 'g', "gc",              "service-name", ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.14"));  
    /**
     * Besides the service name, doDiagnostic looks for a separate "loglevel" token among the raw
     * arguments.
     */
    @NonNls
    private final static CmdLineArgument DIAGNOSTIC         =              new StringArgument( 'd', "diagnostic",      "service-name", ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.15"));

    /**
     * getRegistryClientFromArgs scans the raw arguments for the literal "-m", so the long form
     * "-registry-name" is accepted by the parser but not found by that scan.
     */
    @NonNls
    private static final CmdLineArgument REGISTRY            =              new StringArgument( 'm', "registry-name"
                                                                                                , "registry-name"
                                                                                                , ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.16"));
    /**
     * getServiceNameOfServer matches only the literal "-n", not "-component-name".
     */
    @NonNls
    private static final CmdLineArgument SERVER_NAME         =              new StringArgument( 'n', "component-name"
                                                                                                , "component-name"
                                                                                                , ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.18"));

    /**
     * No branch in handleStartStop acts on this argument; the parser accepts it but nothing in the
     * dispatch loop reads it.
     */
    @NonNls
    private static final CmdLineArgument LAB_NAME            =              new StringArgument( 'l', "lab-name"
                                                                                                , "lab-name"
                                                                                                , ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.19"));

    /**
     * setupRisForInit reads the application from "-app" or "-a" and turns it into an app id;
     * without it that path exits with code 1.
     */
    @NonNls
    private static final CmdLineArgument APP_NAME            =              new StringArgument( 'a', "app"
                                                                                                , "app-name"
                                                                                                , ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.21"));

    //========================================
    // Command-line configuration
    //

    /**
     * Command-line arguments <br>
     * Besides the actions (e.g. {@link #DIAGNOSTIC}, {@link #STATUS}) the following
     * arguments are accepted:
     * <ul>
     * <li>-m, -registry-name  refers to the test registry to contact</li>
     * <li>-a, -app refers to the application</li>
     * <li>-n, -component-name refers to the name of the component you want to query</li>
     * <li>-l, -lab-name refers to the lab you want to perform this action on</li>
     * </ul>
     */
    private final static CmdLineArgumentSet CMD_LINE_ARGS = new CmdLineArgumentSet(Integer.MAX_VALUE,
                                                    new CmdLineArgument[] {
                                                                        (CmdLineArgument) new CmdLineArgument.Help(),
                                                                        STATUS,
                                                                        RESET,
                                                                        STOP,
                                                                        INITIALIZE,
                                                                        THREAD_DUMP,
                                                                        ATTACHED_MOBILE_DEVICES,
                                                                        HEAP_DUMP,
                                                                        GC,
                                                                        DIAGNOSTIC,
                                                                        REGISTRY,
                                                                        SERVER_NAME,
                                                                        LAB_NAME,
                                                                        APP_NAME});

    static {
        // Appends every resource line whose key starts with "svcmgr.usage." to the help output of
        // the argument set.
        CMD_LINE_ARGS.addUsage(ModuleLegacy.resources.getAll("svcmgr.usage."));
    }
    //--------------------------------------------------------------------------------
    public static void main(String[] args) {
        // The Environment instance is not kept; only its construction is needed before the banner
        // and product welcome are printed.
        new Environment(ModuleLegacy.resources.get("svcmgr.envTitle"), 11);
        Environment.banner(ModuleLegacy.resources.get("svcmgr.banner"));
        LisaProductInfo.welcome();
        System.out.println();

        // Accept the old-style command-line switches as well.
        args = upgradeOldCommandLineArgs(args);

        // A direct remote-init request bypasses the argument parser entirely, because
        // handleRemoteInit walks the raw tokens itself and forwards unknown ones to the remote
        // server.
        if(RemoteInitServerImpl.requestForRemoteInit(args)) {
            handleRemoteInit(args);
        } else {
            handleStartStop(args);
        }            

        // Reached only when no handler has already exited; every failure path calls System.exit
        // with a non-zero code before getting here.
        System.exit(0);
    }
    //--------------------------------------------------------------------------------

    /**
     * Replaces old-style command-line switches with the short forms
     * understood by the current command-line parser.
     *
     * @param args command-line arguments.
     * @return upgraded command-line arguments.
     */
    private static String[] upgradeOldCommandLineArgs(String[] args) {
        // Each token is compared whole and case-insensitively, so "-threadDump" or "-THREADDUMP"
        // becomes "-t" and "-gc" becomes "-g". Tokens that match nothing, including values such as
        // service names, are copied unchanged and keep their position.
        List<String> newCommandLineArgs = new ArrayList<String>();
        for (String oldArg : args) {
            if ("-status".equalsIgnoreCase(oldArg)) {
                newCommandLineArgs.add('-' + String.valueOf(STATUS.getShortForm()));
            } else if ("-reset".equalsIgnoreCase(oldArg)) {
                newCommandLineArgs.add('-' + String.valueOf(RESET.getShortForm()));
            } else if ("-stop".equalsIgnoreCase(oldArg)) {
                newCommandLineArgs.add('-' + String.valueOf(STOP.getShortForm()));
            } else if ("-threadDump".equalsIgnoreCase(oldArg)) {
                newCommandLineArgs.add('-' + String.valueOf(THREAD_DUMP.getShortForm()));
            } else if ("-heapDump".equalsIgnoreCase(oldArg)) {
                newCommandLineArgs.add('-' + String.valueOf(HEAP_DUMP.getShortForm()));
            } else if ("-gc".equalsIgnoreCase(oldArg)) {
                newCommandLineArgs.add('-' + String.valueOf(GC.getShortForm()));
            } else {
                newCommandLineArgs.add(oldArg);
            }
        }
        // The result has exactly as many tokens as the input, because each old switch is replaced
        // one-for-one.
        return newCommandLineArgs.toArray(new String[newCommandLineArgs.size()]);

    }

    /**
     * show status and version info about the given server 
     */
    private static void doStatus(String val, String[] commandLineArgs) {
        // Exit 251 is used only for the single-service case. In "all" mode, showKnownServices
        // catches access denials per service and keeps going, while any other exception from
        // either branch reaches the outer catch and exits with 254.
        try {
            if(val.equalsIgnoreCase("all")) {
                showKnownServices(commandLineArgs);
            } else {
                try {
                    printServiceStatus(val, commandLineArgs, null);
                } catch(SecurityException ex) {
                    System.out.println(ex.getMessage());
                    System.exit(251);
                }
            }
        } catch(Exception ex) {
            System.out.println(ModuleLegacy.resources.get("svcmgr.errorMsg") + " " + ex.toString());
            cat.error(ModuleLegacy.resources.get("svcmgr.errorMsg"), ex);
            System.exit(254);
        }
    }

    /**
     * Resolves and authenticates, then checks the monitor permission that matches the service's
     * type. The four instanceof checks are independent, so an object of several types must pass
     * each one. Denial is thrown as a SecurityException rather than exiting, which lets
     * showKnownServices report it and move on to the next service.
     */
    private static void printServiceStatus(String serviceName, String[] commandLineArgs, String label) throws Exception {
        ServiceManagerSupport sm = getService(serviceName);

        // Authenticate the user to issue the command.
        User currentUser = authenticateUser(sm, commandLineArgs);
        // The audit record built for each check carries the user, the activity and the service's
        // own name.
        if(sm instanceof TestRegistry) {
            if (!currentUser.canPerformActivity(ITKOActivity.MONITOR_REGISTRY, AuditLog
                    .getAuditLog(currentUser, ITKOActivity.MONITOR_REGISTRY, ((TestRegistry) sm).getName(), null))) {
                throw new SecurityException(LisaSecurityManager.getAccessDeniedMessage(currentUser, ITKOActivity.MONITOR_REGISTRY));
            }
        }
        if(sm instanceof CoordinatorServer) {
            if (!currentUser.canPerformActivity(ITKOActivity.MONITOR_COORDINATOR, AuditLog
                    .getAuditLog(currentUser, ITKOActivity.MONITOR_COORDINATOR, ((CoordinatorServer) sm).getName(), null))) {
                throw new SecurityException(LisaSecurityManager.getAccessDeniedMessage(currentUser, ITKOActivity.MONITOR_COORDINATOR));
            }
        }
        if(sm instanceof SimulatorServer) {
            if (!currentUser.canPerformActivity(ITKOActivity.MONITOR_SIMULATOR, AuditLog
                    .getAuditLog(currentUser, ITKOActivity.MONITOR_SIMULATOR, ((SimulatorServer) sm).getName(), null))) {
                throw new SecurityException(LisaSecurityManager.getAccessDeniedMessage(currentUser, ITKOActivity.MONITOR_SIMULATOR));
            }
        }
        if (sm instanceof VirtualServiceEnvironment) {
            if (!currentUser.canPerformActivity(ITKOActivity.MONITOR_VSE_SERVER, AuditLog
                    .getAuditLog(currentUser, ITKOActivity.MONITOR_VSE_SERVER, ((VirtualServiceEnvironment) sm).getName(), null))) {
                throw new SecurityException(LisaSecurityManager.getAccessDeniedMessage(currentUser, ITKOActivity.MONITOR_VSE_SERVER));
            }
        }
        // A label is passed only by showKnownServices, to head each service's block in the
        // combined listing; single-service status prints the bare status text.
        if(label != null) System.out.println(label);
        System.out.println(sm.serviceStatus());
    }

    //--------------------------------------------------------------------------------
    /**
     * tell the given server to reset its components
     */
    private static void doReset(String val, String[] commandLineArgs) {
        // Same resolve, authenticate and authorize sequence as status, but a denial prints the
        // message and exits 251 here instead of throwing. System.exit does not return, so
        // serviceReset is never reached for a denied user.
        try {            
            ServiceManagerSupport sm = getService(val);

            // Authenticate the user to issue the command.
            User currentUser = authenticateUser(sm, commandLineArgs);
            if(sm instanceof TestRegistry) {
                if (!currentUser.canPerformActivity(ITKOActivity.RESET_REGISTRY, AuditLog.getAuditLog(currentUser, ITKOActivity.RESET_REGISTRY, ((TestRegistry) sm).getName(), null))) {
                    System.out.println(LisaSecurityManager.getAccessDeniedMessage(currentUser, ITKOActivity.RESET_REGISTRY));
                    System.exit(251);
                }
            }
            if(sm instanceof CoordinatorServer) {
                if (!currentUser.canPerformActivity(ITKOActivity.RESET_COORDINATOR, AuditLog.getAuditLog(currentUser, ITKOActivity.RESET_COORDINATOR, ((CoordinatorServer) sm).getName(), null))) {
                    System.out.println(LisaSecurityManager.getAccessDeniedMessage(currentUser, ITKOActivity.RESET_COORDINATOR));
                    System.exit(251);
                }
            }
            if(sm instanceof SimulatorServer) {
                if (!currentUser.canPerformActivity(ITKOActivity.RESET_SIMULATOR, AuditLog.getAuditLog(currentUser, ITKOActivity.RESET_SIMULATOR, ((SimulatorServer) sm).getName(), null))) {
                    System.out.println(LisaSecurityManager.getAccessDeniedMessage(currentUser, ITKOActivity.RESET_SIMULATOR));
                    System.exit(251);
                }
            }            
            if (sm instanceof VirtualServiceEnvironment) {
                if (!currentUser.canPerformActivity(ITKOActivity.RESET_VSE_SERVER, AuditLog.getAuditLog(currentUser, ITKOActivity.RESET_VSE_SERVER, ((VirtualServiceEnvironment) sm).getName(), null))) {
                    System.out.println(LisaSecurityManager.getAccessDeniedMessage(currentUser, ITKOActivity.RESET_VSE_SERVER));
                    System.exit(251);
                }
            }
            
            // The message shows val exactly as typed; the property lookup in getService does not
            // change this local value, so a name resolved from properties is not what gets
            // printed.
            System.out.println(MessageFormat.format(ModuleLegacy.resources.get("svcmgr.sendingReset"), new Object[] { val }));
            // Printed before the call so the user sees what was attempted even if the remote reset
            // throws and the catch exits with 254.
            sm.serviceReset();
        } catch(Exception ex) {
            System.out.println(ModuleLegacy.resources.get("svcmgr.errorMsg") + " " + ex.toString());
            cat.error(ModuleLegacy.resources.get("svcmgr.errorMsg"), ex);
            System.exit(254);
        }
    }

    //--------------------------------------------------------------------------------
    /**
     * tell the given server to stop
     */
    private static void doStop(String val, String[] commandLineArgs) {
        // Mirrors doReset with the STOP_* activities; the announcement is printed before
        // serviceStop for the same reason.
        try {
            ServiceManagerSupport sm = getService(val);
            
            // Authenticate the user to issue the command.
            User currentUser = authenticateUser(sm, commandLineArgs);
            if(sm instanceof TestRegistry) {
                if (!currentUser.canPerformActivity(ITKOActivity.STOP_REGISTRY, AuditLog.getAuditLog(currentUser, ITKOActivity.STOP_REGISTRY, ((TestRegistry) sm).getName(), null))) {
                    System.out.println(LisaSecurityManager.getAccessDeniedMessage(currentUser, ITKOActivity.STOP_REGISTRY));
                    System.exit(251);
                }
            }
            if(sm instanceof CoordinatorServer) {
                if (!currentUser.canPerformActivity(ITKOActivity.STOP_COORDINATOR, AuditLog.getAuditLog(currentUser, ITKOActivity.STOP_COORDINATOR, ((CoordinatorServer) sm).getName(), null))) {
                    System.out.println(LisaSecurityManager.getAccessDeniedMessage(currentUser, ITKOActivity.STOP_COORDINATOR));
                    System.exit(251);
                }
            }
            if(sm instanceof SimulatorServer) {
                if (!currentUser.canPerformActivity(ITKOActivity.STOP_SIMULATOR, AuditLog.getAuditLog(currentUser, ITKOActivity.STOP_SIMULATOR, ((SimulatorServer) sm).getName(), null))) {
                    System.out.println(LisaSecurityManager.getAccessDeniedMessage(currentUser, ITKOActivity.STOP_SIMULATOR));
                    System.exit(251);
                }
            }
            if (sm instanceof VirtualServiceEnvironment) {
                if (!currentUser.canPerformActivity(ITKOActivity.STOP_VSE_SERVER, AuditLog.getAuditLog(currentUser, ITKOActivity.STOP_VSE_SERVER, ((VirtualServiceEnvironment) sm).getName(), null))) {
                    System.out.println(LisaSecurityManager.getAccessDeniedMessage(currentUser, ITKOActivity.STOP_VSE_SERVER));
                    System.exit(251);
                }
            }

            System.out.println(MessageFormat.format(ModuleLegacy.resources.get("svcmgr.sendingStop"), new Object[] { val }));
            sm.serviceStop();
        } catch(Exception ex) {
            System.out.println(ModuleLegacy.resources.get("svcmgr.errorMsg") + " " + ex.toString());
            cat.error(ModuleLegacy.resources.get("svcmgr.errorMsg"), ex);
            System.exit(254);
        }
    }

    //--------------------------------------------------------------------------------
    /**
     * ask the given server for a dump of its threads
     */
    private static void doThreadDump(String val, String[] commandLineArgs) {
        // authenticateUser is called for its effects only, which are installing the registry and
        // logging the user in; its returned user is not checked against any activity before the
        // dump is requested.
        try {
            ServiceManagerSupport sm = getService(val);
            
            // Authenticate the user to issue the command.
            authenticateUser(sm, commandLineArgs);
            // TODO: Need to perform authorization checks here.
            System.out.println(sm.dumpThreads(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.29")));
        } catch(Exception ex) {
            System.out.println(ModuleLegacy.resources.get("svcmgr.errorMsg") + " " + ex.toString());
            cat.error(ModuleLegacy.resources.get("svcmgr.errorMsg"), ex);
            System.exit(254);
        }
    }

    //--------------------------------------------------------------------------------
    /**
     * for "mobile" simulators, show attached mobile devices
     */
    private static void doAttachedDevices(String val, String[] commandLineArgs) {
        // Prints whatever the remote service returns for attached devices; the name's kind is not
        // checked here before the call.
        try {
            ServiceManagerSupport sm = getService(val);
            
            // Authenticate the user to issue the command.
            authenticateUser(sm, commandLineArgs);
            // TODO: Need to perform authorization checks here.
            System.out.println(sm.getAttachedMobileDevices());
        } catch(Exception ex) {
            System.out.println(ModuleLegacy.resources.get("svcmgr.errorMsg") + " " + ex.toString());
            cat.error(ModuleLegacy.resources.get("svcmgr.errorMsg"), ex);
            System.exit(254);            
        }
    }

    //--------------------------------------------------------------------------------
    private static void doHeapDump(String val, String[] commandLineArgs) {
        // The heap-dump result returned by the service is inserted as the parameter of the first
        // message, and a second fixed message follows. On failure this method prints the full
        // exception text before the usual short error line.
        try {
            ServiceManagerSupport sm = getService(val);
            
            // Authenticate the user to issue the command.
            authenticateUser(sm, commandLineArgs);
            // TODO: Need to perform authorization checks here.
            System.out.println(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.30", new String[] {sm.dumpHeap(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.29"))}));
            System.out.println(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.31"));
        } catch(Exception ex) {
            System.out.println(ExceptionUtils.exceptionToString(ex));
            System.out.println(ModuleLegacy.resources.get("svcmgr.errorMsg") + " " + ex.toString());
            cat.error(ModuleLegacy.resources.get("svcmgr.errorMsg"), ex);
            System.exit(254);            
        }
    }

    //--------------------------------------------------------------------------------
    private static void doGC(String val, String[] commandLineArgs) {
        // Prints the text returned by the remote gc call.
        try {
            ServiceManagerSupport sm = getService(val);
            
            // Authenticate the user to issue the command.
            authenticateUser(sm, commandLineArgs);
            // TODO: Need to perform authorization checks here.
            System.out.println(sm.gc());
        } catch(Exception ex) {
            System.out.println(ModuleLegacy.resources.get("svcmgr.errorMsg") + " " + ex.toString());
            cat.error(ModuleLegacy.resources.get("svcmgr.errorMsg"), ex);
            System.exit(254);            
        }
    }

    //--------------------------------------------------------------------------------
    private static void doDiagnostic(String val, String[] commandLineArgs) {
        // Can temporarily raise the remote log level, waits for the user, then collects a
        // diagnostic zip and saves it in the working directory.
        try {
            ServiceManagerSupport sm = getService(val);
            
            // Authenticate the user to issue the command.
            authenticateUser(sm, commandLineArgs);
            // TODO: Need to perform authorization checks here.
            String newLogLevel = null;
            // Matches any token containing "loglevel" in any case, so "-logLevel DEBUG" gives
            // newLogLevel "DEBUG". The first match wins, and a matching last token with no value
            // exits with code 1.
            for (int i = 0; i < commandLineArgs.length; i++) {
                if (commandLineArgs[i].toLowerCase().contains("loglevel")) {
                    if(i + 1 == commandLineArgs.length) badParamExit();
                    newLogLevel = commandLineArgs[i+1];
                    break;
                }
            }
            // The level is pushed, the tool blocks on a line from standard input while the remote
            // side logs at that level, and then it is popped. Without a loglevel token the zip is
            // fetched at once.
            if (newLogLevel != null) {
                System.out.println(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.53", new String[] {newLogLevel}));
                sm.pushLogging(newLogLevel);
                System.out.println(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.54", new String[] {newLogLevel}));
                Scanner keyIn = new Scanner(System.in);
                keyIn.nextLine();
                System.out.println(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.55"));
                sm.popLogging();
            }
            
            // Grab the data
            byte[] zipBytes = sm.getDiagnosticZip();

            // Save it somewhere
            String filename = val.replace(':','_');
            filename = filename.replace('/','_');
            filename = filename.replace("__","_");
            filename += ".zip";

            // The path is relative, so the file lands in the process's current directory.
            File f = new File(filename);
            // An existing file of the same name is announced and deleted, so each run replaces the
            // previous zip rather than failing.
            if (f.exists()) {
                System.out.println(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.47", new String[] {filename}));
                FileUtils.forceDelete(f);
            }
            FileUtils.writeByteArrayToFile(f, zipBytes);
            System.out.println(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.48", new String[] {filename}));
        } catch(Exception ex) {
            System.out.println(ModuleLegacy.resources.get("svcmgr.errorMsg") + " " + ex.toString());
            cat.error(ModuleLegacy.resources.get("svcmgr.errorMsg"), ex);
            System.exit(254);
        }
    }

    /**
     * Authenticate the user based on the command-line arguments supplied.
     * 
     * @param serviceManagerSupport Handle to the proper {@link ServiceManagerSupport} implementation.
     * @param commandLineArgs the command-line arguments holding the authentication details
     * @return the authenticated user
     * @throws Exception
     */
    private static User authenticateUser(ServiceManagerSupport serviceManagerSupport, String[] commandLineArgs) throws Exception {
        // Asks the target service which registry it belongs to, builds a client for it and
        // installs it as the Environment's test registry before credentials are read from the
        // command line. That registry stays set for the rest of the run.
        ServiceName registryServiceName = serviceManagerSupport.getRegistry();
        TestRegistry registry = new RegistryClient(registryServiceName);
        Environment.setTestRegistry(registry);
        
        // Obtain the authentication details from the supplied command-line arguments.
        return LisaSecurityManager.authenticateUserFromCommandLine(commandLineArgs);
    }

    //--------------------------------------------------------------------------------
    /**
     * handle requests to RemoteInit a server
     * 
     * usage: -remoteInit
     *          -host <hostname>
     *          -app <App>
     *          [-sendlicense]
     *          [-sysprop name=value]
     *          <args to pass to remote Server...
     */
    private static void handleRemoteInit(String[] args) {
        // Host defaults to "localhost"; appId starts at -1 as the marker for "no -app given",
        // which is checked after the loop.
        String host = "localhost";
        boolean sendLicense = false;
        int appId = -1;
        List<String> passThese = new ArrayList<String>();
        ParameterList sysprops = new ParameterList();

        try {
            // Switches are matched case-insensitively; -host values go through the props lookup
            // and -app names become ids. Each "-sysprop key=value" adds to the list. Any other
            // token is forwarded unchanged and in order to the remote server.
            for(int i = 0; i < args.length; i++) {
                String sw = args[i];
                if(sw.equalsIgnoreCase("-host")) { // -host <host>
                    // Every switch that takes a value first checks there is a next token, exiting
                    // with code 1 instead of indexing past the end.
                    if(i + 1 == args.length) badParamExit();
                    host = args[++i];
                    host = TestExec.lookupLisaPropsValue(host);
                } else if(sw.equalsIgnoreCase("-app")) { // -app <application>
                    if(i + 1 == args.length) badParamExit();
                    String appCode = args[++i];
                    appId = RemoteInitServerImpl.getAppIdFromName(appCode);
                } else if(sw.equalsIgnoreCase("-sendLicense")) { // -send my license...
                    sendLicense = true; 
                }else if(sw.equalsIgnoreCase("-sysprop")) {
                    if(i + 1 == args.length) badParamExit();
                    sysprops.addParameters(args[++i]);
                } else if(sw.equalsIgnoreCase("-h")) {
                    // "-h" prints the remote-init usage line and exits with code 1.
                    badParamExit();
                } else {
                    passThese.add(sw);
                }
            }

            // appId is required
            if(appId < 0) {
                System.out.println(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.37"));
                badParamExit();
            }

            // The license is sent first, then system properties, then the pass-through arguments;
            // startServer is called last, after all of them have been handed over.
            RemoteInitServer ris = RemoteInitServerImpl.getRemoteInitObj(appId, host);
            if(sendLicense) RemoteInitServerImpl.sendMyLicense(ris);
            
            for (int si = 0; si < sysprops.size(); si++) {
                Parameter p = sysprops.get(si);
                ris.setSystemProperty(p.getKey(), p.getValue());                
            }
            // have the remoteInit all the pass thru set
            String[] sendArgs = passThese.toArray(new String[passThese.size()]);
            ris.setCommandLineParameters(sendArgs);
            ris.startServer();

        } catch(Exception ex) {
            // Any failure, including one in the lookup or remote calls, is described through
            // NamingSupport, its stack trace is printed and the process exits with 255.
            String msg = NamingSupport.describeTheProblem(ex);
            System.out.println(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.38", new String[] {msg}));
            ex.printStackTrace();
            System.exit(255);
        }
    }

    /**
     * Builds a remote init client for the target server's host. It forwards to it every argument
     * except the -i action and the -a/-app switch, which is consumed to pick the app id.
     */
    private static RemoteInitServerClient setupRisForInit(ServiceName serviceName, String[] args) {
        int appId = -1;
        ArrayList<String> argList = new ArrayList<String>();
        // Strip out the arguments that we know about, but add any other arguments on to
        // the remote init server.
        try {
            // Unlike handleRemoteInit, every unrecognised token is treated as a switch with one
            // value and copied as a pair. For example "-i x -m r -n s -a VSE" leaves argList as
            // "-m r -n s". A lone flag would therefore carry the following token with it.
            for(int i = 0; i < args.length; i++) {
                String sw = args[i];

                if(sw.equalsIgnoreCase("-app") || sw.equalsIgnoreCase("-a")) { // -app <application>
                    if(i + 1 == args.length) badParamExit();
                    String appCode = args[++i];
                    appId = RemoteInitServerImpl.getAppIdFromName(appCode);
                } else if(sw.equalsIgnoreCase("-i")) {
                    i++;
                } else {
                    argList.add(sw);
                    if(i + 1 < args.length) argList.add(args[++i]);
                }
            }

            // appId is required
            if(appId < 0) {
                System.out.println(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.37"));
                badParamExit();
            }
            
            RemoteInitServerClient ris = new RemoteInitServerClient(serviceName.getHost(), appId);
            ris.setCommandLineParameters(argList.toArray(new String[argList.size()]));
            return ris;
        } catch(Exception ex) {
            String msg = NamingSupport.describeTheProblem(ex);
            System.out.println(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.38", new String[] {msg}));
            ex.printStackTrace();
            System.exit(255);
        }
        // Needed for compilation; the catch block ends in System.exit, which does not return.
        return null;
    }

    //--------------------------------------------------------------------------------
    private static void badParamExit() {
        // Shared by both the remote-init path and the normal path's argument helpers, so a missing
        // -m or -n value also shows this remote-init usage; exit code 1.
        System.out.println("Usage: -remoteInit -host hostname -app <Sim|CS|Reg|VSE> [-sendlicense] [-sysprop key=value] <args to send to Server>");
        System.exit(1);
    }

    /**
     * Process command-line args if any
     * 
     * @param args
     */
    private static void handleStartStop(String[] args) {
                
        // Exits with 255 if parsing fails. Otherwise each parsed argument is handled in
        // command-line order, so "-s reg -g reg" shows status and then runs gc. Every handler
        // receives the full raw array rather than just its own value, because several of them
        // rescan it for -m, -n, -a or loglevel.
        CmdLineArgumentHandler commandLineArgs = new CmdLineArgumentHandler(CMD_LINE_ARGS, args, true);

        if(commandLineArgs.isAllOk()) {
            try {
                CmdLineArgumentHandler.Argument arg = commandLineArgs.getNextArgument();
                // Arguments with no branch, such as registry, component, lab or app names, are
                // skipped here; because most handlers exit on failure, an error in one action
                // stops any later ones.
                while(arg != null) {
                    CmdLineArgument spec = arg.getArgument();
                    
                    if(STATUS.equals(spec)) {
                        doStatus(arg.getValueAsString(), args);
                    }
                    else if(RESET.equals(spec)) {                        
                        doReset(arg.getValueAsString(), args);    
                    }
                    else if(INITIALIZE.equals(spec)) {
                        doRemoteInit(arg.getValueAsString(), args);
                    }
                    else if(STOP.equals(spec)) {
                        doStop(arg.getValueAsString(), args);
                    }
                    else if(THREAD_DUMP.equals(spec)) {
                        doThreadDump(arg.getValueAsString(), args);
                    }
                    else if(ATTACHED_MOBILE_DEVICES.equals(spec)) {
                        doAttachedDevices(arg.getValueAsString(), args);
                    }
                    else if(HEAP_DUMP.equals(spec)) {
                        doHeapDump(arg.getValueAsString(), args);
                    }
                    else if(GC.equals(spec)) {
                        doGC(arg.getValueAsString(), args);
                    }
                    else if(DIAGNOSTIC.equals(spec)) {
                        doDiagnostic(arg.getValueAsString(), args);
                    }                    
                    else if(CmdLineArgumentSet.VERSION_ARGUMENT.equals(spec)) {
                        System.exit(0);
                    }
                    
                    // Jump to the next parameter.
                    arg = commandLineArgs.getNextArgument();
                }
            } catch (IllegalArgumentException iae) {
                // IllegalArgumentException prints only its message on standard error; any other
                // Throwable prints a fixed message plus a stack trace, and both exit with 255.
                System.err.println(iae.getMessage());
                System.exit(255);
            } catch(Throwable t) {
                System.err.println(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.42"));
                t.printStackTrace();
                System.exit(255);
            } finally {
                // Perform a logout before exiting.
                LisaSecurityManager.logout();
            }
        } else {
            // parsing failed
            System.exit(255);
        }
    }

    /**
     * tell the given RemoteInit to Initialize the given server
     * @param serviceName
     * @param commandLineArgs
     */
    public static void doRemoteInit(String serviceName, String[] commandLineArgs) {
        // Asks a registry named with -m to remote-initialize the server named with -n.
        // serviceName, the value of the initialize switch, is used only in messages. A missing -m
        // raises a LabException that the catch turns into exit 254; a missing -n exits with code
        // 1.
        try {
            TestRegistry reg = getRegistryClientFromArgs(commandLineArgs);
            
            if(reg == null) { // no registry was given on the command line
                throw new LabException(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.43", new String[] { serviceName } ));
            }
            ServiceName serverName = getServiceNameOfServer(commandLineArgs);
            if(serverName == null) badParamExit();
            RemoteInitServerClient ris = setupRisForInit(serverName, commandLineArgs);

            // The registry, not this tool, contacts the remote init server, using the client
            // prepared by setupRisForInit.
            reg.remoteInitThisServer(ris);
            
            System.out.println(MessageFormat.format(ModuleLegacy.resources.get("svcmgr.remoteInitServer"), new Object[] { serviceName }));
        } catch(Exception ex) {
            System.out.println(ModuleLegacy.resources.get("svcmgr.errorMsg") + " " + ex.toString());
            cat.error(ModuleLegacy.resources.get("svcmgr.errorMsg"), ex);
            System.exit(254);
        }
    }

    /**
     * Returns the first "-n" value, matched case-insensitively and resolved through the props
     * lookup, or null when there is none.
     */
    private static ServiceName getServiceNameOfServer(String[] args) {
        for(int i = 0; i < args.length; i++) {
            String sw = args[i];
            if(sw.equalsIgnoreCase("-n")) { // get the serviceName of the server we want to start...
                String serviceName = args[++i];
                serviceName = TestExec.lookupLisaPropsValue(serviceName);
                return new ServiceName(serviceName);
            }
        }

        return null;
    }

    /**
     * The first "-m", matched case-insensitively, wins. Its value is resolved through the props
     * lookup before being parsed as a service name; a trailing "-m" exits with code 1 and no "-m"
     * gives null.
     */
    private static TestRegistry getRegistryClientFromArgs(String[] args) {
        for(int i = 0; i < args.length; i++) {
            String sw = args[i];
            if(sw.equalsIgnoreCase("-m")) {
                if(i + 1 == args.length) {
                    badParamExit();
                }
                String registry = args[++i];
                registry = TestExec.lookupLisaPropsValue(registry);
                RegistryClient client = new RegistryClient(new ServiceName(registry));
                return client;
            }
        }
        return null;
    }

    //--------------------------------------------------------------------------------
    private static ServiceManagerSupport getService(String val) throws Exception {
        // The name is resolved through the props lookup before parsing, so a property key can be
        // given in place of a literal service name.
        val = TestExec.lookupLisaPropsValue(val);
        ServiceName sn = new ServiceName(val);

        // When NetConstants reports the name as local, the tool prints the not-found message with
        // both the raw and parsed name and exits with 254 instead of returning a client.
        if(NetConstants.isServerLocal(sn)) {
            System.out.println(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.46", new Object[]{
                               ModuleLegacy.resources.get("svcmgr.noFind"), val, sn}));
            System.exit(254);
        }

        // The returned client is what the do* methods call for status, reset, stop, dumps, gc and
        // diagnostics.
        return new ServiceManagerSupportClient(sn);
    }


    //--------------------------------------------------------------------------------
    private static void showKnownServices(String[] commandLineArgs) throws Exception {
        // Uses the -m registry if one was given, otherwise the Environment's default registry URL.
        // It installs it in the Environment and then lists virtual service environments,
        // coordinators and simulators in that order. A SecurityException for one service is
        // printed and the loop continues; any other exception propagates to doStatus and ends the
        // run with 254.
        TestRegistry registry = getRegistryClientFromArgs(commandLineArgs);
        if (registry == null) {
            registry = new RegistryClient(new ServiceName(Environment.getDefaultTestRegistryUrl()));
        }
        
        if(registry != null) {
            // The registry is installed and then read back from the Environment, so the listing
            // queries whatever registry the Environment now holds.
            Environment.setTestRegistry(registry);
            TestRegistry tr = Environment.getTestRegistry();
            Collection<VirtualServiceEnvironment> vses = tr.getVirtualServiceEnvironments(null).values();
            if(vses != null) {
                for(VirtualServiceEnvironment vse : vses) {
                    try {
                        printServiceStatus(vse.getName(), commandLineArgs, ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.49", new String[] { vse.getName() } ));
                    }
                    catch(SecurityException ex) {
                        System.out.println(ex.getMessage());
                    }
                }
            }

            Collection<CoordinatorServer> coordinatorServers = tr.getCoordinatorServers(null).values();
            if(coordinatorServers != null) {
                for(CoordinatorServer cs : coordinatorServers) {
                    try {
                        printServiceStatus(cs.getName(), commandLineArgs, ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.50", new String[] { cs.getName() } ));
                    }
                    catch(SecurityException ex) {
                        System.out.println(ex.getMessage());
                    }
                }
            }

            Collection<SimulatorServer> simulatorServers = tr.getSimulators(null).values();
            if(simulatorServers != null) {
                for(SimulatorServer ss : simulatorServers) {
                    try {
                        printServiceStatus(ss.getName(), commandLineArgs, ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.51", new String[] { ss.getName() }));
                    }
                    catch(SecurityException ex) {
                        System.out.println(ex.getMessage());
                    }
                }
            }
        } else {
            System.out.println(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.52"));
        }
    }
}
