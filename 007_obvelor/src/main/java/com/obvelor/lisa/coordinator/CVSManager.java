package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.LisaProductInfo;
import com.obvelor.lisa.acl.AuthenticationException;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.util.CmdLineArgument;
import com.obvelor.util.CmdLineArgumentHandler;
import com.obvelor.util.CmdLineArgumentSet;
import com.obvelor.util.FileArgument;
import com.obvelor.util.FlagArgument;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StringArgument;
import com.obvelor.util.license.LicenseException;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages the CVS (Continuous Validation Service).
 * <p/>
 * Allows adding and removing of monitors.
 */
public class CVSManager {
    /**
     * Log for this class
     */
    private static Log cat = LogFactory.getLog("com.obvelor.lisa.coordinator.CVSManager");

    /**
     * date format
     */
    private static DateFormat fmt = new SimpleDateFormat(ResourceLoader.undoPseudoL10N(
        ModuleCore.resources.get("autogen.coordinator.CVSManager.str.0"))); //$NON-NLS-1$

    /**
     * Command line argument for the registry so we can watch remote environments.
     */
    private static final CmdLineArgument REGISTRY = new RegistryArgument();

    /**
     * Command line arg for deploying a new monitor - archive file provided.
     */
    @NonNls
    private static final FileArgument DEPLOY =
        new FileArgument('d', "deploy", 10, "archive-file", ModuleLegacy.resources.get("cvsman.deploy")); //$NON-NLS-1$

    /**
     * Command line arg for redeploying an existing monitor - archive file provided.
     */
    @NonNls
    private static final FileArgument REDEPLOY =
        new FileArgument('r', "redeploy", 10, "archive-file", ModuleLegacy.resources.get("cvsman.redeploy")); //$NON-NLS-1$

    /**
     * list
     */
    @NonNls
    private static final CmdLineArgument LIST =
        new FlagArgument('l', "list", ModuleLegacy.resources.get("cvsman.list")); //$NON-NLS-1$

    /**
     * pause
     */
    @NonNls
    private static final CmdLineArgument PAUSE =
        new FlagArgument('D', "pause", ModuleLegacy.resources.get("cvsman.pause")); //$NON-NLS-1$

    /**
     * resume
     */
    @NonNls
    private static final CmdLineArgument RESUME =
        new FlagArgument('A', "resume", ModuleLegacy.resources.get("cvsman.resume")); //$NON-NLS-1$

    /**
     * Execute Now cmd line arg
     */
    @NonNls
    private static final CmdLineArgument EXEC_NOW =
        new FlagArgument('e', "execute-now", ModuleLegacy.resources.get("cvsman.exec.now")); //$NON-NLS-1$

    /**
     * remove
     */
    @NonNls
    private static final CmdLineArgument DELETE =
        new FlagArgument('x', "remove", ModuleLegacy.resources.get("cvsman.remove")); //$NON-NLS-1$

    /**
     * delete all (or all for a given ServiceName)
     */
    @NonNls
    private static final CmdLineArgument DELETE_ALL =
        new FlagArgument('X', "remove-all", ModuleLegacy.resources.get("cvsman.remove.all")); //$NON-NLS-1$

    /**
     * service name
     */
    @NonNls
    private static final CmdLineArgument SERVICE_NAME =
        new StringArgument('s', "service-name", "name", ModuleLegacy.resources.get("cvsman.service.name")); //$NON-NLS-1$

    /**
     * monitor name
     */
    @NonNls
    private static final CmdLineArgument MONITOR_NAME =
        new StringArgument('n', "monitor-name", "name", ModuleLegacy.resources.get("cvsman.monitor.name")); //$NON-NLS-1$

    /**
     * The CmdLineArgumentSet object for this tool
     */
    private static final CmdLineArgumentSet CMD_LINE_ARGS =
        new CmdLineArgumentSet(Integer.MAX_VALUE, new CmdLineArgument[]{
            new CmdLineArgument.Help(),
            REGISTRY,
            DEPLOY,
            REDEPLOY,
            LIST,
            PAUSE,
            RESUME,
            EXEC_NOW,
            DELETE,
            DELETE_ALL,
            SERVICE_NAME,
            MONITOR_NAME
        });

    // init the cmd line args
    static {
        // Usage text is assembled in order: header lines, then every registered argument, then
        // trailer lines.
        CMD_LINE_ARGS.addUsage(ModuleLegacy.resources.getAll("cvsman.header."));
        CMD_LINE_ARGS.addUsage(CmdLineArgumentSet.ALL_ARGUMENTS);
        CMD_LINE_ARGS.addUsage(ModuleLegacy.resources.getAll("cvsman.trailer."));
    }

    /**
     * registry
     */
    private static String registryName;

    /**
     * private ctor
     */
    private CVSManager() {
    }

    /**
     * @param args command line args
     */
    public static void main(String[] args) {
        // The Environment must exist before banner, resource lookups or registry access below.
        new Environment(ModuleLegacy.resources.get("cvsman.envName"), 6);
        Environment.banner(ModuleLegacy.resources.get("cvsman.banner")); //$NON-NLS-1$

        int returnCode = 0;

        LisaProductInfo.welcome();
        System.out.println();

        //use this toll to handle command line args
        CmdLineArgumentHandler cmdLine = new CmdLineArgumentHandler(CMD_LINE_ARGS, args, true);

        //whoa - cmd line problems?
        if (!cmdLine.isAllOk()) {
            // 255 is the exit code for any command line or argument failure; 252 is kept for login
            // failures.
            returnCode = 255;
        } else {
            try {
                //the running registry - default means this also runs on localhost
                registryName = Environment.getDefaultTestRegistryUrl();

                //user says check under the hood!
                for (CmdLineArgumentHandler.Argument arg = cmdLine.getNextArgument();
                     arg != null;
                     arg = cmdLine.getNextArgument()) {
                    // Arguments are processed in the order given, so a registry option only
                    // affects the actions that follow it on the command line.
                    CmdLineArgument spec = arg.getArgument();

                    //set registry
                    if (REGISTRY.equals(spec)) {
                        // Later actions reconnect to this registry, because
                        // ensureTheRegistryAndAuthenticate reads registryName on every call.
                        registryName = arg.getValueAsString();
                    } else if (DEPLOY.equals(spec)) {
                        //deploy a monitor
                        deployMonitor(args, DEPLOY.getValue(arg), false);

                    } else if (REDEPLOY.equals(spec)) {
                        //re-deploy a monitor
                        deployMonitor(args, REDEPLOY.getValue(arg), true);

                    } else if (LIST.equals(spec)) {
                        //show current monitors
                        showMonitorInfo(args);

                    } else if (PAUSE.equals(spec)) {
                        //make sure we have all params...
                        final String[] names = getSNAndMN(cmdLine);

                        // A false result only prints a message; the exit code stays 0 and later
                        // arguments are still processed.
                        if (!pauseMonitor(args, names[0], names[1])) {
                            System.out.println(ModuleLegacy.resources.get("cvsman.bad.pause"));
                        }
                    } else if (RESUME.equals(spec)) {
                        //make sure we have all params...
                        final String[] names = getSNAndMN(cmdLine);

                        if (!resumeMonitor(args, names[0], names[1])) {
                            System.out.println(ModuleLegacy.resources.get("cvsman.bad.resume"));
                        }
                    } else if (EXEC_NOW.equals(spec)) {
                        //make sure we have all params...
                        final String[] names = getSNAndMN(cmdLine);

                        if (!executeNow(args, names[0], names[1])) {
                            System.out.println(ModuleLegacy.resources.get("cvsman.bad.exec.now"));
                        }
                    } else if (DELETE.equals(spec)) {
                        //make sure we have all params...
                        final String[] names = getSNAndMN(cmdLine);

                        if (!removeMonitor(args, names[0], names[1])) {
                            System.out.println(ModuleLegacy.resources.get("cvsman.bad.remove"));
                        }
                    } else if (DELETE_ALL.equals(spec)) {
                        //snag the one and only optional param
                        CmdLineArgumentHandler.Argument a = cmdLine.getOptionalArgument(SERVICE_NAME);
                        // An empty service name means every monitor on every service is removed.
                        String sName = (a == null) ? "" : a.getValueAsString();
                        if (!removeAllMonitors(args, sName)) {
                            System.out.println(ModuleLegacy.resources.get("cvsman.bad.remove"));
                        }
                    } else if (CmdLineArgumentSet.VERSION_ARGUMENT.equals(spec)) {
                        // Exits at once with the current code, so arguments after the version flag
                        // are never processed.
                        System.exit(returnCode);
                    }
                }
            } catch (IllegalArgumentException iae) {
                // IllegalArgumentException also comes from an unreachable registry, so the generic
                // command line hint is printed after the message.
                System.err.println(ModuleCore.resources.get("autogen.coordinator.CVSManager.str.14", iae.getMessage())); //$NON-NLS-1$
                System.err.println(ModuleCore.resources.get("autogen.util.CmdLineArgumentHandler.str.0")); //$NON-NLS-1$
                returnCode = 255;
            } catch (IllegalStateException iae) {
                System.err.println(ModuleCore.resources.get("autogen.coordinator.CVSManager.str.14", iae.getMessage())); //$NON-NLS-1$
                returnCode = 255;
            } catch (SecurityException se) {
                System.err.println(ModuleCore.resources.get("autogen.coordinator.CVSManager.str.14", se.getMessage())); //$NON-NLS-1$
                returnCode = 255;
            } catch (AuthenticationException re) {
                // login error
                System.err.println(ModuleCore.resources.get("autogen.coordinator.CVSManager.str.14", re.getMessage())); //$NON-NLS-1$
                // 252 marks an authentication failure so scripts can tell it apart from bad
                // arguments.
                returnCode = 252;
            } catch (RuntimeException re) {
                // Login failures may arrive wrapped in a RuntimeException; only those map to 252.
                Throwable cause = re.getCause();
                if (cause instanceof AuthenticationException) {
                    // login error
                    System.err.println(ModuleCore.resources.get("autogen.coordinator.CVSManager.str.14", cause.getMessage())); //$NON-NLS-1$
                    returnCode = 252;
                } else {
                    // unexpected
                    System.err.println(ModuleCore.resources.get("autogen.coordinator.CVSManager.str.15")); //$NON-NLS-1$
                    // Unexpected runtime failures leave the return code at 0.
                    re.printStackTrace();
                }
            } catch (Throwable th) {
                //if we get here, it was a really bad day...
                System.err.println(ModuleCore.resources.get("autogen.coordinator.CVSManager.str.15")); //$NON-NLS-1$
                th.printStackTrace();
            } finally {
                // Runs on every path, including exceptions, so any session opened by getCVS is
                // ended before exit.
                LisaSecurityManager.logout();
            }
        }

        System.exit(returnCode);
    }

    /**
     * @param cmdLine The command line handler
     * @return the String array containing the service name and monitor name
     */
    private static String[] getSNAndMN(final CmdLineArgumentHandler cmdLine) {
        // A missing name does not return; badParamExit ends the process with 255.
        final Map mp = cmdLine.getDependentArguments(SERVICE_NAME, MONITOR_NAME);
        final String sn = (String)mp.get(SERVICE_NAME);
        final String mn = (String)mp.get(MONITOR_NAME);

        if (sn == null) {
            badParamExit("cvsman.no.service.name");
        }

        if (mn == null) {
            badParamExit("cvsman.no.monitor.name");
        }

        return new String[]{sn, mn};
    }

    /**
     * Deploy a monitor.
     *
     * @param args    command line args
     * @param f       archive
     * @param redeploy redeploy instead of deploy
     * @throws IOException if thrown
     */
    private static void deployMonitor(String[] args, File f, boolean redeploy)
        throws IOException, SecurityException, LicenseException {

        // getCVS authenticates and checks the license before the permission check below can ask
        // about the current user.
        ContinuousValidationService cvs = getCVS(args);

        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CVS_DEPLOY_MONITOR,
            ModuleCore.resources.get("autogen.coordinator.CVSManager.str.18", f.toString()), null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.CVS_DEPLOY_MONITOR));
        }

        // The archive is opened only after the permission check, so an unauthorized user never
        // causes it to be read.
        ModelArchive ma = new ModelArchive(f);

        if (redeploy) {
            cvs.redeployMonitor(ma);
        } else {
            cvs.deployMonitor(ma);
        }
    }

    /**
     * Display the report.
     *
     * @param args command line args
     * @throws IOException if thrown
     */
    private static void showMonitorInfo(String[] args)
        throws IOException, SecurityException, LicenseException {
        ContinuousValidationService cvs = getCVS(args);

        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CVS_VIEW_DASHBOARD)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.CVS_VIEW_DASHBOARD));
        }

        Map<String, List<CVSMonitorInfo>> ls = cvs.getAllMonitors();
        List<List<String>>                ll = new LinkedList<List<String>>();

        for (String serviceName : ls.keySet()) {
            List<CVSMonitorInfo> mis = ls.get(serviceName);

            if (mis.size() > 0) {
                List<String> ll1 = new LinkedList<String>();

                for (CVSMonitorInfo mi : mis) {
                    // The first event's action message replaces the running status, when events
                    // exist.
                    List<ScheduleEvent> events = cvs.getMonitorEvents(serviceName, mi.getName());
                    Date                prev   = mi.getPreviousRun();
                    Date                next   = mi.getNextRun();
                    String              status = mi.isRunning() ? ModuleCore.resources.get("autogen.coordinator.CVSManager.str.19") : ""; //$NON-NLS-1$

                    if (events.size() > 0) {
                        status = events.get(0).getActionMsg();
                    }

                    // show the user
                    ll1.add(serviceName);             // service name
                    ll1.add(mi.getName());            // monitor name
                    ll1.add(mi.isActive() ? ModuleCore.resources.get("autogen.coordinator.CVSManager.str.20") : ""); //$NON-NLS-1$ // active
                    ll1.add(status);                  // status

                    // the shared DateFormat is not thread-safe
                    synchronized (CVSManager.fmt) {
                        ll1.add((prev == null) ? "" : CVSManager.fmt.format(prev)); //$NON-NLS-1$ // last
                        ll1.add((next == null) ? "" : CVSManager.fmt.format(next)); //$NON-NLS-1$ // next
                    }

                    ll1.add(mi.getCronInfo().toString()); // when
                }

                // Each service adds one flat row list holding seven columns per monitor, in the
                // order of the header strings below.
                ll.add(ll1);
            }
        }

        StrUtil.display(ll,
            ModuleCore.resources.get("autogen.coordinator.CVSManager.str.21"), //$NON-NLS-1$
            ModuleCore.resources.get("autogen.coordinator.CVSManager.str.22"), //$NON-NLS-1$
            ModuleCore.resources.get("autogen.coordinator.CVSManager.str.23"), //$NON-NLS-1$
            ModuleCore.resources.get("autogen.coordinator.CVSManager.str.24"), //$NON-NLS-1$
            ModuleCore.resources.get("autogen.coordinator.CVSManager.str.25"), //$NON-NLS-1$
            ModuleCore.resources.get("autogen.coordinator.CVSManager.str.26"), //$NON-NLS-1$
            ModuleCore.resources.get("autogen.coordinator.CVSManager.str.27")); //$NON-NLS-1$

        // The table is printed even when empty; the message follows only when no services exist at
        // all, not when services have zero monitors.
        if (ls.size() == 0) {
            System.out.println(ModuleCore.resources.get("autogen.coordinator.CVSManager.str.28")); //$NON-NLS-1$
        }
    }

    /**
     * Delete all monitors (or all monitors for a given service name).
     *
     * @param args        command line args
     * @param serviceName servicename
     * @return returns true if we deleted something
     * @throws IOException        if thrown
     * @throws ScheduleException  if thrown
     */
    private static boolean removeAllMonitors(String[] args, String serviceName)
        throws IOException, SecurityException, ScheduleException, LicenseException {
        ContinuousValidationService cvs = getCVS(args);

        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CVS_DELETE_MONITOR,
            ModuleCore.resources.get("autogen.coordinator.CVSManager.str.29", serviceName), null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.CVS_DELETE_MONITOR));
        }

        Map<String, List<CVSMonitorInfo>> monitors     = cvs.getAllMonitors();
        List<String>                      serviceNames = new LinkedList<String>();
        List<String>                      monitorNames = new LinkedList<String>();

        // Service and monitor names are gathered into parallel lists with matching indexes before
        // any delete, so the map is not changed while being read.
        if (StrUtil.isEmpty(serviceName)) {
            for (List<CVSMonitorInfo> cmis : monitors.values()) {
                for (CVSMonitorInfo cmi : cmis) {
                    serviceNames.add(cmi.getServiceName());
                    monitorNames.add(cmi.getName());
                }
            }
        } else {
            List<CVSMonitorInfo> cmis = monitors.get(serviceName);
            // An unknown service name yields no monitors and a false return, not an error.
            if (cmis != null) {
                for (CVSMonitorInfo cmi : cmis) {
                    serviceNames.add(cmi.getServiceName());
                    monitorNames.add(cmi.getName());
                }
            }
        }

        // Returning false here makes the caller print the remove failure message.
        if (monitorNames.size() == 0) {
            return false;
        }

        // The result of each deleteMonitor call is ignored; true means only that at least one
        // delete was tried.
        for (int loop = 0; loop < monitorNames.size(); loop++) {
            cvs.deleteMonitor(serviceNames.get(loop), monitorNames.get(loop));

            try {
                // short pause between deletes
                Thread.sleep(250);
            } catch (InterruptedException ie) {
            }
        }

        return true;
    }

    /**
     * Pause a monitor.
     *
     * @param args        command line args
     * @param serviceName servicename
     * @param monitorName monitorname
     * @return true if pause succeeded
     * @throws IOException       if thrown
     * @throws ScheduleException if thrown
     */
    private static boolean pauseMonitor(String[] args, String serviceName, String monitorName)
        throws IOException, SecurityException, ScheduleException, LicenseException {
        ContinuousValidationService cvs = getCVS(args);

        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CVS_ACTIVATE_DEACTIVATE_MONITOR,
            ModuleCore.resources.get("autogen.coordinator.CVSManager.str.30", serviceName, monitorName), null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.CVS_ACTIVATE_DEACTIVATE_MONITOR));
        }

        return cvs.pauseMonitor(serviceName, monitorName);
    }

    /**
     * Resume a monitor.
     *
     * @param args        command line args
     * @param serviceName servicename
     * @param monitorName monitorname
     * @return true if resume succeeded
     * @throws IOException       if thrown
     * @throws ScheduleException if thrown
     */
    private static boolean resumeMonitor(String[] args, String serviceName, String monitorName)
        throws IOException, SecurityException, ScheduleException, LicenseException {
        ContinuousValidationService cvs = getCVS(args);

        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CVS_ACTIVATE_DEACTIVATE_MONITOR,
            ModuleCore.resources.get("autogen.coordinator.CVSManager.str.30", serviceName, monitorName), null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.CVS_ACTIVATE_DEACTIVATE_MONITOR));
        }

        return cvs.resumeMonitor(serviceName, monitorName);
    }

    /**
     * Execute a monitor no matter what.
     *
     * @param args        command line args
     * @param serviceName servicename
     * @param monitorName monitorname
     * @return true if execute succeeded
     * @throws IOException       if thrown
     * @throws ScheduleException if thrown
     */
    private static boolean executeNow(String[] args, String serviceName, String monitorName)
        throws IOException, SecurityException, ScheduleException, LicenseException {
        ContinuousValidationService cvs = getCVS(args);

        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CVS_RUN_MONITOR_NOW,
            ModuleCore.resources.get("autogen.coordinator.CVSManager.str.30", serviceName, monitorName), null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.CVS_RUN_MONITOR_NOW));
        }

        return cvs.runMonitorNow(serviceName, monitorName);
    }

    /**
     * Delete a monitor.
     *
     * @param args        command line args
     * @param serviceName servicename
     * @param monitorName monitorname
     * @return true if delete succeeded
     * @throws IOException       if thrown
     * @throws ScheduleException if thrown
     */
    private static boolean removeMonitor(String[] args, String serviceName, String monitorName)
        throws IOException, SecurityException, ScheduleException, LicenseException {
        ContinuousValidationService cvs = getCVS(args);

        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CVS_DELETE_MONITOR,
            ModuleCore.resources.get("autogen.coordinator.CVSManager.str.30", serviceName, monitorName), null)) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.CVS_DELETE_MONITOR));
        }

        return cvs.deleteMonitor(serviceName, monitorName);
    }

    /**
     * Get the CVS toy using the registry named by registryName.
     * <p/>
     * The registry is set and the user authenticated first; the CVS object is then
     * taken from the currently set registry.
     *
     * @param args command line args
     * @throws IOException if thrown
     * @return cvs
     */
    private static ContinuousValidationService getCVS(String[] args) throws IOException, SecurityException, LicenseException {
        // make sure registry and current user is authenticated
        ensureTheRegistryAndAuthenticate(args);

        // get currently set registry
        TestRegistry onThisGuy = Environment.getTestRegistry();

        // huh? should definitely have one at present
        if (onThisGuy == null) {
            // RemoteException is an IOException, so it fits the declared throws clause.
            throw new RemoteException(ModuleCore.resources.get("autogen.coordinator.CVSManager.str.31")); //$NON-NLS-1$
        }

        // return it
        return onThisGuy.getContinuousValidationService();
    }

    /**
     * Make sure the running thread has the correct "TestRegistry" and
     * that a valid user is authenticated with the running thread's context
     * @param args command line args
     * @throws IOException
     * @throws SecurityException
     * @throws LicenseException
     */
    private static void ensureTheRegistryAndAuthenticate(final String[] args) throws IOException, SecurityException, LicenseException {
        // save off current registry (for dropping session later
        TestRegistry oldTr = Environment.getTestRegistry();
        // May be null if RMI registry cannot be contacted.
        TestRegistry newTr = Environment.setTestRegistry(registryName);

        // The registry URL comes from registryName, set by the default or by an earlier registry
        // argument.
        if (newTr == null) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.coordinator.CVSManager.str.32", registryName));
        }

        // different registries here?
        if (oldTr == null || !oldTr.equals(newTr)) {
            // logout form old registry
            if (oldTr != null) {
                LisaSecurityManager.logout();
            }

            // log into the current registry
            Map<String, String> creds = LisaSecurityManager.getCredentials(args);
            // Success is checked through getCurrentUser below, not through a return value.
            LisaSecurityManager.authenticateUser(creds);

            if (LisaSecurityManager.getCurrentUser() == null) {
                throw new SecurityException(ModuleCore.resources.get("autogen.coordinator.CVSManager.str.33"));
            }
        }

        // check license
        if (!FeatureMatrix.canDoCVS()) {
            // The license is checked on every call, even when the login is reused.
            throw new LicenseException(ModuleCore.resources.get("autogen.coordinator.CVSManager.str.34")); //$NON-NLS-1$
        }
    }

    /**
     * Common code to handle a missing or bad value from the command line (where
     * we must exit).
     *
     * @param messageKey resource key for message
     */
    private static void badParamExit(String messageKey) {
        // Printed to standard out, unlike the exception messages in main, which go to standard
        // error.
        System.out.println(ModuleLegacy.resources.get(messageKey));
        // System.exit skips main's finally block, so the license is checked in here first; logout
        // is not run on this path.
        LicenseHelper.checkIn();
        System.exit(255);
    } // badParamExit

} // class CVSManager
