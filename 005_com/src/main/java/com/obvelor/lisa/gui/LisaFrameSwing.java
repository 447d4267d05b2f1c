/*
 * Builds and runs the main Swing window. configureUI sets the look-and-feel, sizes and places the
 * frame from saved preferences, installs the menu bar and frame listeners, and creates the main
 * panel, which it stores in both the inherited master field and the static swingMaster. The
 * overridden hooks handle the splash screen, show the frame on the event thread and open a
 * project. actionPerformed routes menu and toolbar commands, matching either fixed strings or
 * localized menu labels, and every dispatch ends with a Swing menu cleanup. Closing the window
 * exits the JVM, or in L2W mode hides the frame and reopens a project.
 */
package com.obvelor.lisa.gui;

import com.ca.l2w.L2WRegistryHeartBeat;
import com.ca.l2w.L2Workstation;
import com.ca.l2w.LAFUtil;
import com.ca.l2w.ModuleL2W;
import com.obvelor.lisa.ViewLicenseDlg;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.ModuleStaticLocaleConstants;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.model.ModelEditor;
import com.obvelor.lisa.http.debug.HttpClientWireLogViewer;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.web.BrowserUtilFactory;
import com.obvelor.util.StrUtil;
import com.obvelor.util.Utilities;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.TransparentGlassPane;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This is the GUI splash and master class for Lisa. It is a factory for the
 * LisaMainPanel; currently the only major Lisa is via LisaMainPanelSwing.
 *
 */
public class LisaFrameSwing extends LisaFrame {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";

    /**
     * Used by showMainPanel and setDebugLevel; setDebugLevel logs each level change through it
     * after changing the root log4j level.
     */
    private static Log log = LogFactory.getLog(LisaFrameSwing.class);

    private static final long serialVersionUID = -2884473407379368231L;

    @NonNls
    private static final String UI_LF = "ui.look.feel";

    /**
     * Tracks the enableDebug menu toggle: false means the next click switches to DEBUG, true means
     * it switches back to INFO.
     */
    private boolean debugActive;

    /**
     * Makes sure the registry-connect heartbeat listener is registered at most once per frame
     * instance, however many times the connect command fires.
     */
    private boolean registryConnectListenerAdded;

    /**
     * Same guard as registryConnectListenerAdded, for the disconnect listener.
     */
    private boolean registryDisconnectListenerAdded;

    /**
     * Static, so it is shared by all instances; createLisaMainPanel sets it to the same object as
     * master, and the last frame configured wins.
     */
    private static LisaMainPanelBase swingMaster;

    /**
     * Set by showSplashScreen and cleared on the event thread by disposeSplashScreen once the
     * splash has been closed.
     */
    private Splash.SplashThing theSplash;

    /**
     * Looked up once when the class loads; used only by the property-window command to handle
     * service image editors.
     */
    private static final VSEHelper VSE_HELPER = ModuleUtils.getModuleHelper(VSEHelper.class);

    public LisaFrameSwing() {
        super();
    }

    public LisaFrameSwing(String projectDir, Splash.SplashThing theSplash) {
        super(projectDir, theSplash);
    }

    /**
     * Runs during configureUI, after the look-and-feel is set, so every component built here picks
     * up that look-and-feel.
     */
    private void configureSwingFrame() throws HeadlessException {
        getContentPane().setLayout(new BorderLayout());
        // The glass pane is registered as a global AWT listener for mouse clicks and motion, so it
        // sees mouse events from every window in the application, not only this frame.
        TransparentGlassPane glassPane = new TransparentGlassPane(this);
        setGlassPane(glassPane);
        getGlassPane().setVisible(true);
        Toolkit.getDefaultToolkit().addAWTEventListener(glassPane, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // The saved height and width are margins subtracted from the screen size, not absolute
        // sizes. For example, a 1920x1080 screen with the defaults (h=30, w=0) gives a 1920x1050
        // frame.
        int h = LisaPrefs.getInt("lisaframe.height", 30);
        int w = LisaPrefs.getInt("lisaframe.width", 0);
        Dimension initSize = new Dimension(screenSize.width - w, screenSize.height - h);
        // -1 means no saved position; both coordinates must be saved, otherwise the frame is
        // centered.
        int x = LisaPrefs.getInt("lisaframe.x", -1);
        int y = LisaPrefs.getInt("lisaframe.y", -1);

        // The size must be set before centerWindow runs, because centering reads the current size.
        setSize(initSize);
        if (x != -1 && y != -1) {
            this.setLocation(x, y);
        } else {
            centerWindow(this);
        }

        // Outside L2W mode the brand/version title is set here; setProjectNameTitle builds the
        // L2W-style title instead.
        if (!Environment.isL2w()) {
            setBasicTitle();
        }
        setIconImage(ModuleLegacy.resources.getIcon("lisaframe.icon").getImage());

        JMenuBar menuBar = setUpMenu();
        setJMenuBar(menuBar);
        // These listeners are added before createLisaMainPanel assigns master, which is why each
        // listener checks master for null.
        addFrameListeners();

        createLisaMainPanel();
        GuiMenuBar.resetFileMenu();
        GuiMenuBar.resetActionsMenu();
        GuiMenuBar.resetHelpMenu();
        GuiMenuBar.setUpApplicationChangeListener();
    }

    public void setBasicTitle() {
        // The brand and version fill the placeholders of the localized title pattern; the result
        // is also kept in the title field.
        Object[] fill = {Environment.getBrand(), Environment.getVersionString()};
        title = ModuleLegacy.resources.get("lisaframe.title", fill);
        setTitle(title);
    }

	public void setProjectNameTitle(final String projectName) {
        // The title takes the form "<shortName> <version>: <projectName>", using the L2W short
        // name from the L2W resources.
        setTitle(ModuleL2W.resources.get("ca.l2w.L2Workstation.shortName") + " " + Environment.getVersionString() + ": " + projectName);
    }

    @Override
	public void showSplashScreen() {
        // Stores the handle so disposeSplashScreen can close this splash later.
        theSplash = Splash.showSplash(this, false);
        theSplash.bringToFront();
    }

    @Override
    protected void disposeSplashScreen() {
        // A background thread waits about three seconds so the splash stays readable without
        // blocking the caller. An interrupt ends the wait early and the splash is closed at once.
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ie) {
                }
                // Disposal and clearing the field are posted to the event thread because Swing
                // components must be changed there.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        theSplash.disposeSplash();
                        theSplash = null;
                    }
                });
            }
        };
        t.start();
    }

    @Override
    protected void openProject(String project) {
        // A non-null path is loaded as a project directory; null falls back to the most recently
        // created project. Either way the control panel is then made visible.
        if (project != null) {
            master.openProject(ProjectManager.loadProject(new File(project)));
        } else {
            master.openMostRecentlyCreatedProject();
        }
        setMainPanelVisible(true);
    }

    @Override
    protected void showMainPanel() {
        // The panel is added even if configureUI already added it; a Swing component has only one
        // parent, so adding it again re-parents it and does not duplicate it.
        getContentPane().add(swingMaster, BorderLayout.CENTER);
        if (!isLoaded()) {
            // The control panel stays hidden until the frame reports it is loaded; openProject
            // turns it back on.
            setMainPanelVisible(false);
        }
        //method called from another thread
        Runnable mainPanelRunnable = new Runnable() {
            @Override
            public void run() {
                setVisible(true);
            }
        };
        // Off the event thread, invokeAndWait blocks the caller until the frame is visible. Any
        // failure is logged and rethrown unchecked, so callers cannot continue with a hidden
        // frame. On the event thread the task runs directly, because invokeAndWait cannot be
        // called from the event thread.
        if (!EventQueue.isDispatchThread()) {

            try {
                EventQueue.invokeAndWait(mainPanelRunnable);
            } catch (Exception e) {
                log.error("Error while setting visible the frame", e);
                throw new RuntimeException(e);
            }

        } else {
            mainPanelRunnable.run();
        }

    }

    @Override
    protected void setMainPanelVisible(boolean visible) {
        ((ControlPanel) swingMaster.getControlPanel()).setVisible(visible);
        swingMaster.refreshToolBarView();
    }

    /**
     * center the Component passed in on the screen
     *
     * @param c the object (frame, dialog etc) to center on the screen
     */
    public static void centerWindow(Component c) {
        // An oversized frame is clamped to the screen for the calculation only, so the origin
        // never goes negative; the frame itself is not resized. For example, a 1600x900 frame on a
        // 1920x1080 screen goes to (160, 90), and a 2500-wide frame gets x = 0.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = c.getSize();
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        c.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
    }

    private JMenuBar setUpMenu() {
        return GuiMenuBar.getMenuBar();
    }

    @Override
    protected void createLisaMainPanel() {
        // master and the static swingMaster point to the same panel; code that uses Swing-only
        // members such as the toolbar button reaches them through swingMaster.
        master = swingMaster = new LisaMainPanelSwing(this);
    }

    @Override
    protected void configureUI() {
        // The look-and-feel is set first so the frame and panel built next use it.
        initLookAndFeel();
        browserUtils = BrowserUtilFactory.getInstance();
        configureSwingFrame();
        // The saved toolbar setting is compared with the localized "no toolbar" label, so the
        // toolbar is hidden only when the stored text matches the current locale's label.
        if (tbSetting != null && tbSetting.equals(ModuleLegacy.resources.get("menu.view.tb-no-tb"))) {
            swingMaster.setToolbarVisible(false);
        }
        getContentPane().add(swingMaster, BorderLayout.CENTER);
        // Tooltips stay up for 120000 ms, two minutes, for every component in the application,
        // since the ToolTipManager is shared.
        ToolTipManager.sharedInstance().setDismissDelay(120000);

    }

    static void initLookAndFeel() {
        // Outside L2W, a saved look-and-feel class wins. Without one, Windows gets the Windows
        // look-and-feel, Linux gets the cross-platform one, and any other OS keeps the current
        // default. In L2W mode the look-and-feel is not changed here; only the theme colours come
        // from LAFUtil.
        if (!Environment.isL2w()) {
            try {
                String lf = (String) LisaPrefs.getPersistentPref(UI_LF);
                if (lf != null) {
                    UIManager.setLookAndFeel(lf);
                } else if (Utilities.isWindows()) {
                    UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
                } else if (Utilities.isLinux()) {
                    UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    UIManager.setLookAndFeel(new MetalLookAndFeel());
                } catch (Exception mfe) {
                    cat.debug("L&F change error");
                }
            }
            // Fixed start, end and stripe colours for the general theme, used whenever the
            // application is not in L2W mode.
            ClientUtils.setGeneralTheme(new Color(87, 118, 146),new Color(113,148,183),new Color(193,198,216));
        }else{
        	ClientUtils.setGeneralTheme(LAFUtil.getColor("generalThemeStart"), LAFUtil.getColor("generalThemeEnd"), LAFUtil.getColor("generalThemeStripe"));
        }
    }

    private void addFrameListeners() {
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                int evt = e.getID();
                // On each resize of the frame the split panes are recomputed and the new size is
                // saved; activation and deactivation save the size as well.
                if (evt == ComponentEvent.COMPONENT_RESIZED && e.getComponent() instanceof Frame) {
                    if (master != null) {
                        master.resetSmHelpSplit();
                        master.resetMainSplit();
                        master.saveCurrentWindowSize();
                    }
                }
            }
        });

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                if (master != null) {
                    master.saveCurrentWindowSize();
                }
            }

            @Override
            public void windowDeactivated(WindowEvent e) {
                if (master != null) {
                    master.saveCurrentWindowSize();
                }
            }
        });
    }

    @Override
    public boolean isEclipsePlugin() {
        boolean value = false;
        // The check is done on the class name of the loader that loaded this class, so it needs no
        // Eclipse classes at runtime.
        String name = getClass().getClassLoader().getClass().getName();
        if (name.startsWith("org.eclipse.osgi")) {
            value = true;    // this is the eclipse plugin class loader
        }
        return value;
    }

    private void setDebugLevel(String cmd) {
        // Each level message is logged after the level changes, at that same level, so it passes
        // the new threshold and is shown. Commands that match none of the branches are ignored.
        if (cmd.equals("loglevelerror")) {
            Logger.getRootLogger().setLevel(Level.ERROR);
            log.error(ModuleLegacy.resources.get("gui.lisaframe.settoerror"));
        } else if (cmd.equals("loglevelwarn")) {
            Logger.getRootLogger().setLevel(Level.WARN);
            log.warn(ModuleLegacy.resources.get("gui.lisaframe.settowarn"));
        } else if (cmd.equals("loglevelinfo")) {
            Logger.getRootLogger().setLevel(Level.INFO);
            log.info(ModuleLegacy.resources.get("gui.lisaframe.settoinfo"));
        } else if (cmd.equals("logleveldebug")) {
            Logger.getRootLogger().setLevel(Level.DEBUG);
            log.debug("MESSAGE: Set Message Level to Debug");
        } else if (cmd.equals("loglevelshowstack")) {
            // The stack-trace option toggles on each call and does not take a fixed value; its
            // message is logged as fatal so it appears at any level.
            if (SystemMessL4JAppender.isShowwingExceptions()) {
                SystemMessL4JAppender.setShowExceptions(false);
                log.fatal(ModuleLegacy.resources.get("gui.lisaframe.noshowstack"));
            } else {
                SystemMessL4JAppender.setShowExceptions(true);
                log.fatal(ModuleLegacy.resources.get("gui.lisaframe.showstack"));
            }
        }
    }


    @Override
    protected void processWindowEvent(final WindowEvent e) {
        // Only window-closing events are handled here; all other events go to the default
        // handling.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            if (Environment.isL2w()) {
                // In L2W mode a confirmed close hides the frame. setupOpenNewProject then receives
                // a callback that reopens the most recent project, creates a transaction bundle if
                // the project is new, and shows the frame again. Returning skips the default close
                // handling, so the window is never disposed.
                if (closeApplication()) {
                    me.setVisible(false);
                    L2Workstation.setupOpenNewProject(null, () -> {
                        openProject(null);
                        if (Environment.isL2w()) {
                            L2Workstation.createNewTransactionBundleIfNewProject();
                        }
                        me.setVisible(true);
                    });
                }
                return;
            }
            // Outside L2W, a refused close keeps the window; a confirmed close ends the JVM.
            if (!closeApplication()) {
                return;
            }
            System.exit(0);
        }
        super.processWindowEvent(e);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Commands are matched either by fixed strings or by localized menu labels from the
        // resource bundles, so the localized ones match only the label text of the current locale.
        // Most branches return early; the finally block runs on every path.
        String cmd = e.getActionCommand();
        if (cmd == null) {
            return;
        }
        try {
            // These two branches do not return; the later checks fail to match them and control
            // reaches the finally block.
            if (cmd.equals("Report")) {
                master.makeReportViewer();
            } else if (cmd.equals("toggleTV")) {
                master.toggleRunningTestView(false);
            }
            if (cmd.equals("ServerConsole")) {
                master.doDevTestPortalExternalLaunch();
                return;
            }
            if (cmd.equals("Stage/Deploy")) {
                JMenuItem actionsItem = ProjectTreePanel.getAppActionsMenuItem();
                if (actionsItem == null) {
                    // something went wrong, our assumption is false
                    return;
                }
                if (actionsItem.isEnabled()) {
                    // A submenu has no click action of its own, so its popup is shown just below
                    // the toolbar button; a plain item is clicked instead. A disabled item does
                    // nothing.
                    if (actionsItem instanceof JMenu) {
                        JMenu menu = (JMenu) actionsItem;
                        JPopupMenu popup = menu.getPopupMenu();
                        int x = swingMaster.stageDeployToolBarButton.getX();
                        int y = swingMaster.stageDeployToolBarButton.getY() + swingMaster.stageDeployToolBarButton.getHeight();
                        popup.show(swingMaster.stageDeployToolBarButton.getParent(), x, y);
                    } else {
                        actionsItem.doClick(0);
                    }
                }
                return;
            } else if (cmd.equals("TRStop")) {
                // With no registry set, the user is asked for one; if still none, the
                // default-registry menu item is re-enabled and nothing is stopped.
                if (TestAdmin.getTestRegistry() == null) { // an attempt can be made to set it
                    TestAdmin.showModalRegistryDialog(ModuleLegacy.resources.get("lisaframe.reg.set.title"));
                    if (TestAdmin.getTestRegistry() == null) { // we'll err on the side of GUI, so want true here
                        GuiMenuBar.enableDefaultTestReg(true);
                        return;
                    }
                }
                // After the stop request the default-registry menu item is re-enabled, so the
                // default registry can be started again.
                ServiceControlPanel.stopService(swingMaster, TestAdmin.getTestRegistryName(), 2);
                GuiMenuBar.enableDefaultTestReg(true);
                return;
            } else if (cmd.equals("TRReset")) {
                // Same prompt as TRStop, but when no registry is chosen it simply returns.
                if (TestAdmin.getTestRegistry() == null) { // an attempt can be made to set it
                    TestAdmin.showModalRegistryDialog(ModuleLegacy.resources.get("lisaframe.reg.set.title"));
                    if (TestAdmin.getTestRegistry() == null) {
                        return;
                    }
                }
                ServiceControlPanel.resetService(swingMaster, TestAdmin.getTestRegistryName(), 2);
                return;
            } else if (cmd.equals("TRStatus")) {
                // Same prompt-then-check pattern as TRReset, ending with a status display.
                if (TestAdmin.getTestRegistry() == null) { // an attempt can be made to set it
                    TestAdmin.showModalRegistryDialog(ModuleLegacy.resources.get("lisaframe.reg.set.title"));
                    if (TestAdmin.getTestRegistry() == null) {
                        return;
                    }
                }
                ServiceControlPanel.showServiceStatus(swingMaster, TestAdmin.getTestRegistryName(), 2);
                return;
            } else if (cmd.equals("toggleHH")) {
                master.toggleHelpHintsView();
            } else if (cmd.equals("Commands")) {
                cat.debug("Got Commands");
            } else if (cmd.equals("TR")) {
                TestAdmin.showModalRegistryDialog(ModuleLegacy.resources.get("lisaframe.reg.change.title"));
                // The running test view is shown only if a registry was chosen and the user has
                // the monitor-registry permission.
                if (TestAdmin.getTestRegistry() != null) {
                    boolean hasMonitorRegistryPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_REGISTRY, false);
                    if (hasMonitorRegistryPermission) {
                        master.toggleRunningTestView(true);
                    }
                }
                return;
            } else if (cmd.equals("SDTR")) {
                // The menu item is disabled before the default registry starts, so it cannot be
                // triggered twice; TRStop re-enables it.
                GuiMenuBar.enableDefaultTestReg(false);
                master.runDefaultTestRegistry();
                return;
            } else if (cmd.equals("saveSM")) {
                master.saveSystemMessagesToFile();
                return;
            } else if (cmd.equals("REC")) {
                // With an open project the editor starts in that project's tests directory;
                // without one it opens with no base directory. VSE_REC and RUNDOC follow the same
                // pattern with the models and staging-docs paths.
                if (getLisaMainPanel().getCurrentProject() != null) {
                    LisaFrame.getLisaMainPanel().setTestCaseEditorTTPanel(null, new File(ProjectManager.getTestsPath(getLisaMainPanel().getCurrentProject())));
                } else {
                    master.setTestCaseEditorTTPanel(null);
                }
                return;
            } else if (cmd.equals("VSE_REC")) {
                if (getLisaMainPanel().getCurrentProject() != null) {
                    LisaFrame.getLisaMainPanel().setVSEModelEditorTTPanel(null, new File(ProjectManager.getVSModelsPath(getLisaMainPanel().getCurrentProject())));
                } else {
                    master.setVSEModelEditorTTPanel(null);
                }
                return;
            } else if (cmd.equals("RUNDOC")) {
                if (master.getCurrentProject() == null) {
                    master.setRunEditorPanel();
                } else {
                    master.setRunEditorPanel(null, new File(ProjectManager.getStagingDocsPath(master.getCurrentProject())));
                }
                return;
            } else if (cmd.equals("editprops")) {
                master.setLisaPropsEditorPanel();
                return;
            } else if (cmd.equals(ModuleLegacy.resources.get("menu.closeall"))) {
                closeGuiPanels(true, true);
                return;
            } else if (cmd.equals(ModuleL2W.resources.get("menu.closeproject"))) {
                // Same hide, reopen and show sequence as closing the window in L2W mode, but it
                // runs in any mode.
                if (closeApplication()) {
                    me.setVisible(false);
                    L2Workstation.setupOpenNewProject(null, () -> {
                        openProject(null);
                        if (Environment.isL2w()) {
                            L2Workstation.createNewTransactionBundleIfNewProject();
                        }
                        me.setVisible(true);
                    });
                }
                return;
            } else if (cmd.equals(ModuleLegacy.resources.get("menu.exit"))) {
                if (closeApplication()) {
                    System.exit(0);
                }
                return;
            } else if (cmd.equals(ModuleLegacy.resources.get("menu.help.about"))) {
                // The about box reuses the splash display.
                Splash.showSplash(manager);
                return;
            } else if (cmd.equals(ModuleLegacy.resources.get("menu.help.runtimeinfo"))) {
                ViewLicenseDlg.showLicenseDlg();
                return;
            } else if (cmd.equals(ModuleLegacy.resources.get("menu.help.propertywindow"))) {
                Component activeComponent = LisaFrame.getLisaMainPanel().getControlPanel().getSelectedComponent();
                // A service image editor gets its properties through the VSE helper; otherwise the
                // properties of the showing test case editor's model editor are opened. If no
                // editor is showing, nothing happens.
                if (VSE_HELPER.isServiceImageEditor(activeComponent)) {
                    VSE_HELPER.viewProperties(activeComponent);
                } else {
                    TestCaseEditor tce = TestCaseEditor.getShowingInstance();
                    if (tce != null) {
                        // The local variable me hides the inherited field me within this block.
                        ModelEditor me = tce.getModelEditor();
                        if (me != null) {
                            me.openProperties();
                        }
                    }
                }
                return;
            } else if (cmd.equals("ShowRegexWindow")) {
                RegexHelperWindow.showWindow();
                return;
            } else if (cmd.equals("ShowInstalledPatches")) {
                InstalledPatchesDialog.showDialog();
                return;
            } else if (cmd.equals("clearmessages")) {
                master.clearMessageScreen();
                return;
            } else if (cmd.equals(GuiMenuBar.EVENT_REGISTRY_CONNECT)) {
                // The listener is added to the shared heartbeat instance only on the first connect
                // click. A null new value in the event would throw here.
                if (!registryConnectListenerAdded) {
                // The listener disables the connect menu when the registry is alive, and enables
                // it when the registry is not alive or has disconnected.
                registryConnectListenerAdded = true;
                L2WRegistryHeartBeat.retrieveInstance().addPropertyChangeListener((new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        if (evt != null) {
                            if (evt.getNewValue().equals("REGISTRY_IS_ALIVE")) {
                                GuiMenuBar.disableConnectRegistry();
                            } else if (evt.getNewValue().equals("REGISTRY_IS_NOT_ALIVE") || evt.getNewValue().equals("REGISTRY_IS_DISCONECTED")) {
                                GuiMenuBar.enableConnectRegistry();
                            }
                        }
                    }
                }));
                }
                // Authentication runs on every connect click. Exceptions and other Throwables are
                // reported with different error dialogs, and neither escapes this method.
                try {
                    LisaSecurityManager.authenticateUserFromGUI(false);
                } catch (Exception e1) {
                    cat.error("Error while connecting to registry and authentication User", e1);
                    LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleL2W.resources.get("autogen.ca.l2w.L2Workstation.error"), ModuleL2W.resources.get("autogen.ca.l2w.L2Workstation.connectRegistry.str0"));
                }
                catch (Throwable throwable) {
                    cat.error("Throwable block : Error while connecting to registry and authentication User");
                    LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleL2W.resources.get("gui.error.authorizing.user.title"), ModuleL2W.resources.get("gui.error.authorizing.user.msg"));
                }

                return;
            } else if (cmd.equals(GuiMenuBar.EVENT_REGISTRY_DISCONNECT)) {
                // Registered once; it re-enables the connect menu when the heartbeat reports a
                // disconnect. The login dialog is a shared instance shown on every click.
                if (!registryDisconnectListenerAdded) {
                registryDisconnectListenerAdded = true;
                L2WRegistryHeartBeat.retrieveInstance().addPropertyChangeListener((new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        if ((evt != null) && (evt.getNewValue().equals("REGISTRY_IS_DISCONECTED"))) {
                            GuiMenuBar.enableConnectRegistry();
                        }
                    }
                }));
                }
                L2WRegistryLoginDialog.getInstance().setVisible(true);
                return;
            } else if (cmd.equals("windows")) {
                try {
                    // The "windows" and "motif" commands both switch to the platform's system
                    // look-and-feel and store that class name. The stored value is restored by
                    // initLookAndFeel on the next start. updateComponentTreeUI refreshes only this
                    // frame's component tree.
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                    LisaPrefs.setPersistentPref(UI_LF, UIManager.getSystemLookAndFeelClassName());
                    SwingUtilities.updateComponentTreeUI(this);
                } catch (Exception wme) {
                    cat.error(ModuleLegacy.resources.get("gui.lisaframe.l-f-failed"), wme);
                }
                return;
            } else if (cmd.equals("metal")) {
                try {
                    // The Metal class name is stored as a literal so initLookAndFeel can load it
                    // by name on the next start.
                    UIManager.setLookAndFeel(new MetalLookAndFeel());
                    LisaPrefs.setPersistentPref(UI_LF, "javax.swing.plaf.metal.MetalLookAndFeel");
                    SwingUtilities.updateComponentTreeUI(this);
                } catch (Exception wme) {
                    cat.error(ModuleLegacy.resources.get("gui.lisaframe.l-f-failed"), wme);
                }
                return;
            } else if (cmd.equals("motif")) {
                try {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                    LisaPrefs.setPersistentPref(UI_LF, UIManager.getSystemLookAndFeelClassName());
                    SwingUtilities.updateComponentTreeUI(this);
                } catch (Exception wme) {
                    cat.error(ModuleLegacy.resources.get("gui.lisaframe.l-f-failed"), wme);
                }
                return;
            } else if (cmd.equals("apple")) {
                try {
                    if (Utilities.isOSX()) {
                        String v = System.getProperty("java.version");
                        // For a "1.x" "java.version" the character at index 2 is read, so "1.6.0_45"
                        // gives 6 and Aqua is chosen, while "1.3.1" gives 3 and the MacLookAndFeel
                        // class is used; later versions such as "11.0.2" use the leading number.
                        // Aqua is set by the system look-and-feel name, which differs by Java version.
                        int iv = v.startsWith("1.") ? Integer.parseInt(v.substring(2, 3)) : Integer.parseInt(v.split("[^0-9]")[0]);
                        // Versions above 3 use the system look-and-feel; older ones load the
                        // legacy Mac class by reflection.
                        if (iv > 3) {
                            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                        } else {
                            UIManager.setLookAndFeel((LookAndFeel) Class.forName("com.apple.mrj.swing.MacLookAndFeel").newInstance());
                        }
                    }
                    // The Aqua class name is stored even on a non-OS X system, where no
                    // look-and-feel change takes place.
                    LisaPrefs.setPersistentPref(UI_LF, "apple.laf.AquaLookAndFeel");
                    SwingUtilities.updateComponentTreeUI(this);
                } catch (Exception wme) {
                    cat.error(ModuleLegacy.resources.get("gui.lisaframe.l-f-faled"), wme);
                }
                return;
            } else if (cmd.indexOf("loglevel") > -1) {
                setDebugLevel(cmd);
            } else if (cmd.equals(ModuleLegacy.resources.get("menu.help.enableDebug"))) {
                // Switching on sets DEBUG and flips stack-trace display; switching off sets INFO
                // and flips it again. The paired flips restore the earlier stack setting unless it
                // was changed in between.
                if (!debugActive) {
                    setDebugLevel("logleveldebug");
                    setDebugLevel("loglevelshowstack");
                    GuiMenuBar.setDebugOptionsEnabled(true);
                    debugActive = true;
                } else {
                    setDebugLevel("loglevelinfo");
                    setDebugLevel("loglevelshowstack");
                    GuiMenuBar.setDebugOptionsEnabled(false);
                    debugActive = false;
                }
                return;
            } else if (cmd.equals(ModuleCore.resources.get("autogen.http.debug.HttpClientWireLogViewer.str.0"))) {
                HttpClientWireLogViewer.open(swingMaster);
                return;
            } else if (cmd.equals(ModuleLegacy.resources.get("menu.help.docs"))) {
                // The "__VERSION__" placeholder in the documentation URL is replaced with the
                // version string meant for the docs.
                String varUrl = ModuleStaticLocaleConstants.resources.get("quickstart.learnmore.documentation.alluserdoc.url");
                ClientUtils.launchBrowser(this, varUrl.replace("__VERSION__", Environment.getVersionNumberForDocs()));
                return;
            } else if (cmd.equals(ModuleLegacy.resources.get("menu.help.support"))) {
                ClientUtils.launchBrowser(this, ModuleLegacy.resources.get("lisa.support.home_url"));
                return;
            } else if (cmd.equals(ModuleLegacy.resources.get("menu.help.community"))) {
                ClientUtils.launchBrowser(this, ModuleLegacy.resources.get("lisa.community.home_url"));
                return;
            } else if (cmd.equals("setextbrowser")) {
                GuiMenuBar.setExternalBrowser();
                return;
            } else if (cmd.equals("menu.view.tb-icon-text")) {
                // The toolbar choice is stored as its localized label, which configureUI compares
                // against on the next start. An empty iconNameAppender selects normal icons, while
                // ".small" selects the small variants.
                LisaPrefs.setPersistentPref(TB_SETTING, ModuleLegacy.resources.get("menu.view.tb-icon-text"));
                iconNameAppender = "";
                addToolbarLabels = true;
                swingMaster.refreshToolBarView();
                return;
            } else if (cmd.equals("menu.view.tb-icon-only")) {
                LisaPrefs.setPersistentPref(TB_SETTING, ModuleLegacy.resources.get("menu.view.tb-icon-only"));
                iconNameAppender = "";
                addToolbarLabels = false;
                swingMaster.refreshToolBarView();
                return;
            } else if (cmd.equals("menu.view.tb-icon-small")) {
                LisaPrefs.setPersistentPref(TB_SETTING, ModuleLegacy.resources.get("menu.view.tb-icon-small"));
                iconNameAppender = ".small";
                addToolbarLabels = false;
                swingMaster.refreshToolBarView();
                return;
            } else if (cmd.equals("menu.view.tb-no-tb")) {
                // This only hides the toolbar; the icon suffix and label flag keep their previous
                // values.
                LisaPrefs.setPersistentPref(TB_SETTING, ModuleLegacy.resources.get("menu.view.tb-no-tb"));
                swingMaster.setToolbarVisible(false);
                return;
            } else if (cmd.equals("menu.view.model.tb-icon-med")) {
                // Sets the icon size in the model editor through a static switch, so it applies to
                // every model editor.
                ModelEditor.setUseLargeIcons(true);
                return;
            } else if (cmd.equals("menu.view.model.tb-icon-small")) {
                ModelEditor.setUseLargeIcons(false);
                return;
            }
        } finally {
            // unlock swing menus for garbage collection for all actionEvents
            SwingMisc.forceSwingGC(this);
        }
    }

    /**
     * @return the default name for a SI file
     */
    public static String getDefaultSIFileName() {
        // Appends a separator and "newimage.vsi" to the current project's image directory. On
        // systems whose separator is not "/", forward slashes are converted, so "C:/proj/img"
        // becomes "C:\proj\img\newimage.vsi". An empty path is returned unchanged. The path comes
        // from the static master panel.
        String fileName = ProjectManager.getVSImagesPath(master.getCurrentProject());
        if (!StrUtil.isEmpty(fileName)) {
            fileName = fileName + "" + File.separator + "newimage.vsi";
            if (!"/".equals(File.separator)) {
                fileName = fileName.replace('/', File.separatorChar);
            }
        }
        return fileName;
    }

}
