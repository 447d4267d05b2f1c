/*
 * Starts the desktop application. main sets up the Environment, locale and banner, and exits early
 * when the version flag is given. It then builds a TestManager and calls setArgs before runMain,
 * because the argument parsing that runMain triggers later reads the stored array. runMain
 * installs the shutdown hook, splash, look and feel and test registry, starts background preloads,
 * and passes control through setupTryOrBuy to parseAndProcessCommandLineArgs. That method creates
 * the main frame via startLISAUI and then opens any documents named on the command line. The
 * static frame field holds the main window used by startLISAUI, getLisaFrame and the frame-size
 * step.
 */
package com.obvelor.lisa.gui;

import com.ca.l2w.gui.AppUtils;
import com.obvelor.lisa.LisaProductInfo;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.UIUtils;
import com.obvelor.lisa.dynexec.docviewer.DocPathHelp;
import com.obvelor.lisa.editor.RunDocEditor;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.EclipseServerSocket;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.SiteProperties;
import com.obvelor.lisa.testing.SuiteEditor;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.lisa.utils.LocaleUtil;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.Utilities;
import com.obvelor.util.cpdlg.ClasspathDlg;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.WindowConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

/**
 * Entry point that launches the GUI.
 */
public class TestManager implements ITMRemote {
    /**
     * a copyright notice
     */
    @NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Vendor Corp.  All rights reserved"; //$NON-NLS-1$

    private static final Log log = LogFactory.getLog(TestManager.class); //$NON-NLS-1$

    /**
     * the main LISA frame to which all other windows are relative
     */
    private static LisaFrame frame = null;

    /**
     * Command-line arguments stored by setArgs; parseAndProcessCommandLineArgs loops over this
     * array without a null check, so setArgs must run before runMain reaches that step.
     */
    private String[] args;

    @NonNls
	private static final String VERSION_FLAG = "--version";
    
    /**
     * Timeout in milliseconds passed to InetAddress.isReachable when logRegPingRate probes the
     * registry host.
     */
    private static int PING_TIMEOUT = 5000;
    
    @NonNls
	private static final String APP_NAME_LISAWORKSTATION = "Workstation";
	
    /**
     * Starts a daemon EclipseServerSocket thread only when the lisa.eclipse.connector.port
     * property yields a non-zero int, with 0 as the fallback passed to safeIntValue. An
     * IOException while creating the socket is logged and construction continues, and the
     * ExpressionLayout resource prefix is set either way.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SC", justification = "Yes we are sometimes starting a thread in the ctor")
    public TestManager() throws RemoteException {
		super();

        // This is to start the eclipse socket 
        int ECLIPSE_SOCKET_PORT = StrUtil.safeIntValue(Environment.lisaProps.getProperty("lisa.eclipse.connector.port"), 0);
        if (ECLIPSE_SOCKET_PORT != 0) {
            Thread t;
            try {
                t = new Thread(new EclipseServerSocket(ECLIPSE_SOCKET_PORT));
                // As a daemon, this listener thread does not keep the JVM running once the other
                // threads end.
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                getLogger().error("Couldn't start the eclipse socket: ",e);
            }
        }
        
        ExpressionLayout.setResourcePrefix("com/obvelor/lisa/resources/layouts");
    }

    /**
     * Protected so subclasses can log under another category; the constructor and logRegPingRate
     * both log through this method.
     */
    protected Log getLogger() {
        return log;
    }

    protected String getLocal() {
        return LOCAL_NAME;
    }

    @NonNls
	private static final String LOCAL_NAME = "LISA-TESTMANAGER";

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
    	
        // The Environment is created before the locale setup and before the resource lookups that
        // build the banner text.
        AppUtils.setIsGui(true, false);

        new Environment(APP_NAME_LISAWORKSTATION, 0, true);
        
        LocaleUtil.setupLocale();

        //send to logger and system.out (Environment.banner)
        Environment.banner(ModuleLegacy.resources.get("lisaframe.testmanager.title")); //$NON-NLS-1$

        LisaProductInfo.welcome();
        System.out.println();

        // Checked only after the banner and welcome text, so --version still prints both before
        // exiting with status 0.
        if (hasVersionFlag (args) ) //$NON-NLS-1$
        {
            System.exit( 0 );
        }
   
        // An exception thrown while constructing or running startup on this thread is printed to
        // stdout rather than rethrown.
        try {
            TestManager tm = new TestManager();
            tm.setArgs(args);
            tm.runMain();
        } catch (Exception ex) {
            System.out.println(ModuleCore.resources.get("autogen.gui.TestManager.str.0")); //$NON-NLS-1$
            ex.printStackTrace();
        }
    }
    
    /**
     * Case-sensitive exact match of any argument against --version; an empty array gives false,
     * and a null array would throw in the for-each loop.
     */
    protected static boolean hasVersionFlag (String[] args) {
        for (String arg : args) { 
            if (VERSION_FLAG.equals(arg)) { 
                return true;
            }
        }
        return false;
    }

    public void setArgs(String[] args) {
        this.args = args;
    }

    /**
     * Runs from the shutdown hook installed in runMain. It disconnects the registry, stores the
     * app data directory as a persistent pref and prints a stop message that depends on L2w mode.
     * Prefs are saved last, so the directory just recorded is included.
     */
    private void shutdown() {
        TestAdmin.disconnectTestRegistry();
        LisaPrefs.setPersistentPref("LAST_KNOWN_APP_DATA_DIR", Environment.getAppDataDir()); //$NON-NLS-1$

        System.out.println(Environment.isL2w() ? ModuleLegacy.resources.get("gui.testman.l2w.serviceStopCalled") : ModuleLegacy.resources.get("gui.testman.serviceStopCalled"));
        
        LisaPrefs.savePersistentPrefs(true);
    }

    public void runMain() {
        // Only the context class loader setup is queued onto the event thread; the rest of runMain
        // continues on the calling thread.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                Environment.setCurrentThreadContextClassLoader();
            }
        });
        DocPathHelp.setupDocViewer();
        Environment.setupShutdownHook(new Runnable() {
            public void run() {
                shutdown();
            }
        });
        
        ClientUtils.setupITKOLook();
        Splash.SplashThing theSplash = Splash.showSplash(false);
        theSplash.bringToFront();
        LisaFrameSwing.initLookAndFeel();
    
        // In L2w mode a bare registry is initialized and the locks folder is not created.
        // Otherwise, failing to create the locks folder shows an error naming the locks path under
        // the app data dir and exits with status 0 before any registry connection. The message key
        // depends on whether a data dir was configured.
        if (Environment.isL2w()) {
            TestAdmin.initializeBareTestRegistry();
        }
        else {
            try {
                SiteProperties.createLocksFolder();
            }
            catch (Exception e) {
                LisaGuiPanel.errorMsg(LisaFrame.getMe(), ModuleLegacy.resources.get("lisaframe.copy.error"), ModuleLegacy.resources
                        .get(Environment.getConfiguredDataDir() == null ? "lisaframe.locks.directory.access.problem" : "lisaframe.data.directory.access.problem", new String[] { new File(Environment
                                .getAppDataDir(), "locks").getAbsolutePath() }));
                System.exit(0);
            }
            TestAdmin.initializeTestRegistry(theSplash.getWindow());
        }
        backgroundLoadExpensiveClasses();
        // Turns off lightweight rendering for every JPopupMenu and tooltip in the application, so
        // both are shown as heavyweight components.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);
        ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
        // Adding the appender to the log4j root logger sends every log4j message to
        // SystemMessL4JAppender as well.
        Logger.getRootLogger().addAppender(new SystemMessL4JAppender());
        // The Mac handler is wrapped in a Throwable catch, so any failure there, linkage errors
        // included, is printed and startup continues; the Windows handler has no such guard.
        if (Utilities.isOSX()) {
            try {
                new MacOSXAppEventHandler();
            } catch (Throwable t) {
                System.out.println(ModuleLegacy.resources.get("lisa.start.osxapp.handler.failed")); // $NON-NLS-1$
                t.printStackTrace();
            }
        } else if (Utilities.isWindows()) {
            new WindowsAppEventHandler();
        }
        
        if (Environment.isL2w()) {
            CheckForUpdate.checkForUpdate(theSplash.getWindow());
        }
        
        // The default setupTryOrBuy runs this callback at once; an override can delay argument
        // processing and the ping logging until it calls whenDone.
        setupTryOrBuy(theSplash, new Runnable() {
            @Override
            public void run() {
        parseAndProcessCommandLineArgs(theSplash);
        logRegPingRate();
            }
        });
    }
    
    /**
     * Overrides must eventually call whenDone, because startLISAUI is reached only through that
     * callback and the main frame is never created otherwise.
     */
    protected void setupTryOrBuy(Splash.SplashThing theSplash, Runnable whenDone) {
        whenDone.run();
    }
    
    /**
     * Empty hook, called on the event thread after the frame is created and the splash is handled.
     */
    protected void postOpen() {
    }
    
    /**
     * Times one isReachable probe of the registry host and logs the elapsed milliseconds, or a
     * no-connection message if the probe fails within PING_TIMEOUT. A null host logs nothing. Any
     * exception, including one from a null registry or an unresolvable host, is logged as a
     * warning and goes no further.
     */
    private void logRegPingRate() {
        
        try {
            String regHost = Environment.getTestRegistry().getServiceName().getHost();
            if(regHost != null) {
                InetAddress address = InetAddress.getByName(regHost);
                long startTime = System.currentTimeMillis();
                if (address.isReachable(PING_TIMEOUT)) {
                    long pingTime = System.currentTimeMillis() - startTime;
                    getLogger().info(ModuleCore.resources.get("autogen.gui.TestManager.regPingTime", new Object[] {pingTime}));
                } else {
                    getLogger().info(ModuleCore.resources.get("autogen.gui.TestManager.regPingTime.NoConnection"));
                }
            }
        }
        catch(Exception e) {
            getLogger().warn("Exception raised pinging the registry server: " + e.getMessage(), e);
        }
        
    }

    /**
     * Makes a single pass over args. The localized open and run keywords take the next argument
     * and are ignored when none follows. -800, -1024 and -1280 choose a frame size, file suffixes
     * choose a document kind, -D entries collect properties, and anything else is tried as a
     * project directory. Later values overwrite earlier ones: {"-1024", "a.tst", "-Dx=1", "b.tst"}
     * gives a size of 1024x768, tt=b.tst and attrs {x=1}.
     */
    private void parseAndProcessCommandLineArgs(final Splash.SplashThing theSplash) {
        String run = null;
        String tt = null;
        String vsm = null; // VSM "s"ervice model
        String vsi = null;
        String suite = null;
        Dimension d = null;
        String projectDir = null;
        Map<String, String> attrs = new HashMap<String, String>();
        for (int i = 0; i < args.length; i++) {
            String cmd = args[i];
            if (cmd.equals(ModuleLegacy.resources.get("gui.testman.open"))) {
                if (i + 1 < args.length) {
                    tt = args[++i];
                }
            } else if (cmd.equals(ModuleLegacy.resources.get("gui.testman.run"))) {
                if (i + 1 < args.length) {
                    run = args[++i];
                }
            } else if (cmd.equals("-800")) {
                d = new Dimension(800, 600);
            } else if (cmd.equals("-1024")) {
                d = new Dimension(1024, 768);
            } else if (cmd.equals("-1280")) {
                d = new Dimension(1280, 1024);
            } else if (cmd.endsWith(".tst")) {
                tt = cmd;
            } else if (cmd.endsWith(".vsm")) {
                vsm = cmd;
            } else if (cmd.endsWith(".vsi")) {
                vsi = cmd;
            } else if (cmd.endsWith(".stg")) {
                run = cmd;
            } else if (cmd.endsWith(".ste")) {
                suite = cmd;
            } else if (cmd.startsWith("-D") ) {
                String key;
                String val;
                // Only the first '=' splits the entry: "-Dk=a=b" gives key k and value "a=b",
                // "-Dk" gives k with an empty value, and "-D=v" gives an empty key.
                int eqIdx = cmd.indexOf('=');
                if (eqIdx != -1) {
                    key = cmd.substring(2, eqIdx);
                    val = cmd.substring(eqIdx + 1);
                } else {
                    key = cmd.substring(2);
                    val = "";
                }
                attrs.put(key, val);
            } else { 
                // isAProject gives the project directory or null; if several arguments are
                // projects the last one wins, and unmatched arguments are dropped without any
                // message.
                File dir = ProjectManager.isAProject(new File(cmd));
                if(dir != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Directory of Project to open at startup = " + dir.getAbsolutePath());
                    }
                    projectDir = dir.getAbsolutePath();
                }
            }
        }
        // The frame is built here, on the calling thread. The splash is disposed later on the
        // event thread, except in L2w mode, where it stays up.
        startLISAUI(projectDir, theSplash);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
            	if(!Environment.isL2w()) {
            		theSplash.disposeSplash(); // else splash stays
            	}            	
                postOpen();
            }
        });
        ClasspathDlg.prepareForUse();
        
        // frame was assigned by startLISAUI just above, so only the size chosen by the last size
        // flag is applied.
        if (d != null) {
            frame.setSize(d);
        }
        
        // Do any editor actions?
        if ( !Environment.isL2w()) {
	       // Documents are opened only outside L2w mode, always in the order run, tt, vsm, vsi,
	       // suite, whatever order they had on the command line.
	       if (run != null) {
	            openRunDoc(run);
	        }
	        if (tt != null) {
	            openTT(tt);
	        }
	        if (vsm != null) {
	            openVSM(vsm);
	        }
	        if (vsi != null) {
                openVSI(vsi);
	        }
	        if (suite != null) {
	            openSuiteDoc(suite);
	        }
        }
        // -D properties are added to the current project's active configuration; if there is no
        // project or no active config they are dropped without notice.
        if (attrs.size() > 0) {
            Project project = LisaFrame.getLisaMainPanel().getCurrentProject();
            if (project != null) {
                Configuration config = project.getActiveConfig();
                if (config != null) {
                    ParameterList pm = new ParameterList();
                    pm.addAll(attrs);
                    config.addProps(pm);
                }
            }
        }
    }

    /**
     * Both preflights run on daemon threads at minimum priority, so they neither hold up this
     * method nor keep the JVM alive.
     */
    protected void backgroundLoadExpensiveClasses() {
        launchBackgroundThread(ModuleCore.resources.get("autogen.gui.TestManager.str.3"), new Runnable() { //$NON-NLS-1$
            public void run() {
                RunDocEditor.preflight();
            }
        });
        launchBackgroundThread(ModuleCore.resources.get("autogen.gui.TestManager.str.4"), new Runnable() { //$NON-NLS-1$
            public void run() {
                SuiteEditor.preflight();
            }
        });
        // L2W does not use the reporting persistence framework
        if (!Environment.isL2w()) {
	        // The handler asks the user at most once, and answering no exits with status 255.
	        // After the first call onlyOnce is true, so later exceptions are only debug-logged
	        // whatever the first answer was.
	        JpaUtil.startReportingPersistenceFramework(new Thread.UncaughtExceptionHandler() {
	            boolean onlyOnce = false;
	            public void uncaughtException(Thread t, Throwable e) {
	                if (log.isDebugEnabled()) {
	                    log.debug("****handling uncaught exception to see if we should exit workstation due to database issue****"); //$NON-NLS-1$
	                    log.debug(e.getMessage(), e);
	                }
	                if (!onlyOnce && !LisaGuiPanel.askYesNo(LisaFrame.getMe(), ModuleCore.resources.get("jpautil.database.error"), e.getMessage() + "\n" + ModuleCore.resources.get("jpautil.workstation.data.loss.if.continue"))) { //$NON-NLS-1$ //$NON-NLS-2$
	                    System.exit(255);
	                }
	                onlyOnce = true;
	            }
	        }, false);
        }
    }

    /**
     * Starts the task right away and keeps no reference to the thread, so callers cannot join or
     * interrupt it.
     */
    protected void launchBackgroundThread(String threadName, Runnable task) {
        Thread thread = new Thread(task);
        thread.setName(threadName); // $NON-NLS-1$
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Returns null until startLISAUI has created the frame.
     */
    public static LisaFrame getLisaFrame() {
        return frame;
    }

    /**
     * Needs the main panel. If it is absent, or no editor is returned, a message is printed to
     * stdout and nothing else happens. openVSM follows the same pattern.
     */
    private static void openTT(String openTC) {
        LisaMainPanel lmp = LisaFrame.getLisaMainPanel();

        if (lmp == null) {
            System.out.println(ModuleLegacy.resources.get("gui.testman.initprob"));
            return;
        }

        TestCaseEditor tce = lmp.setTestCaseEditorTTPanel(openTC);

        if (tce == null) {
            System.out.println(ModuleLegacy.resources.get("gui.testman.notstart"));
        }
    }

    private static void openVSM(String openVSM) {
        LisaMainPanel lmp = LisaFrame.getLisaMainPanel();

        if (lmp == null) {
            System.out.println(ModuleLegacy.resources.get("gui.testman.initprob"));
            return;
        }

        TestCaseEditor tce = lmp.setVSEModelEditorTTPanel(openVSM);

        if (tce == null) {
            System.out.println(ModuleLegacy.resources.get("gui.testman.notstart"));
        }
    }

    /**
     * Checks only for the main panel, then hands the file to UIUtils.loadEditor without reporting
     * any failure.
     */
    private static void openVSI(String openVSI) {
        LisaMainPanel lmp = LisaFrame.getLisaMainPanel();

        if (lmp == null) {
            System.out.println(ModuleLegacy.resources.get("gui.testman.initprob"));
            return;
        }

        UIUtils.loadEditor(openVSI);
    }

    /**
     * Open the RunDocEditor and load the given document into it.
     */
    public static void openRunDoc(String run) {
        // Runs in two steps: create the editor panel, then load the file into it. A load exception
        // is printed with its message and not rethrown. openSuiteDoc does the same with a
        // SuiteEditor.
        LisaMainPanel lmp = LisaFrame.getLisaMainPanel();

        if (lmp == null) {
            System.out.println(ModuleLegacy.resources.get("gui.testman.initprob"));
            return;
        }

        RunDocEditor rde = lmp.setRunEditorPanel(run);
        if (rde == null) {
        	System.out.println(ModuleLegacy.resources.get("gui.testman.rundocprob"));
        	return;
        }

        try {
        	rde.load(run);
        } catch (Exception e) {
            System.out.println(ModuleLegacy.resources.get("gui.testman.noloadrun") + " " + e.getMessage());
        }
    }

    public static void openSuiteDoc(String suite) {
        LisaMainPanel lmp = LisaFrame.getLisaMainPanel();

        if (lmp == null) {
            System.out.println(ModuleLegacy.resources.get("gui.testman.initprob"));
            return;
        }

        SuiteEditor se = lmp.setSuiteEditorPanel(suite);
        if (se == null) {
            System.out.println(ModuleLegacy.resources.get("gui.testman.suitedocprob"));
            return;
        }

        try {
            se.load(suite);
        } catch (Exception e) {
            System.out.println(ModuleLegacy.resources.get("gui.testman.noloadsuite") + " " + e.getMessage());
        }
    }

    /**
     * Must not be called on the event thread, where invokeAndWait throws an Error that this catch
     * does not handle. If bringing the window forward fails, the error is printed and the files
     * are still loaded, one by one, on the calling thread.
     */
    public void openSomething(final String[] files) {

        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    JFrame lisa = LisaFrame.getMe();
                    if (lisa != null) {
                        lisa.setVisible(true);
                        lisa.toFront();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (String file : files) {
            GuiMenuBar.loadDocIntoEditorByType(file);
        }
    }

    /**
     * open an XML file for execution as a TST case (via eclipse socket)
     */
    public static void openTTfromEclipse(String fileName) {
        openTT(fileName);
    }

    public static void openVSMfromEclipse(String fileName) {
        openVSM(fileName);
    }

    /**
     * open an XML file for execution as a staging doc (via eclipse socket)
     */
    public static void openRunDocfromEclipse(String fileName) {
        openRunDoc(fileName);
    }

    public static void openSuiteDocfromEclipse(String fileName) {
        openSuiteDoc(fileName);
    }
    
    /**
     * An existing frame is replaced only if closeGuiPanels(true) agrees; the old frame is then
     * hidden, disposed and cleared. Otherwise the method returns and the old frame stays. With
     * DISPOSE_ON_CLOSE, closing the new window disposes it instead of exiting.
     */
    public static void startLISAUI(String projectDir, Splash.SplashThing theSplash) {
        if (frame != null) {
            if (frame.closeGuiPanels(true)) {
                frame.setVisible(false);
                frame.dispose();
                frame = null;
            } else {
                // Startup canceled
                return;
            }
        }
        
        frame = new LisaFrameSwing(projectDir, theSplash);
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    }
}
