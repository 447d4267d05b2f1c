/*
 * Provides the application's main Swing window, kept as a single shared static instance. The
 * constructor registers this frame as that shared instance, runs a fixed start-up sequence in
 * init(), then hands the requested project to a subclass through openProject. Start-up does these
 * things in order: registers the frame for security-user changes, lets subclass hooks build and
 * show the UI, enables buttons and menu items by edition and feature flags, checks the license,
 * and starts a background update check. Toolbar icon size and labels are decided once at class
 * load from a saved preference. The static master panel from getLisaMainPanel() is shared by the
 * panel-closing helpers and the security title refresh.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.internal.api.ACLHelper;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.web.BrowserUtils;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.license.ILicense;
import com.obvelor.util.module.ModuleITKOUtils;
import com.obvelor.util.swing.LisaFrameBase;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.panels.ToolsJarDialog;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Date;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class LisaFrame extends LisaFrameBase implements LisaUIManager, ActionListener, PropertyChangeListener {

    /**
     * Fetched once at class load from the module registry; updateSecurityUI uses it to tell the
     * default user apart from a real logged-in user.
     */
    private static final ACLHelper ACL_HELPER = (ACLHelper) ModuleUtils.getModuleHelper(ACLHelper.class);

    /**
     * Base window title; updateSecurityUI resets the frame to this text before appending any user
     * suffix, so repeated refreshes don't stack suffixes.
     */
    public static String title = ModuleCore.resources.get("splash.title", new String[0]);

    /**
     * Suffix for icon names; the first static block sets it to ".small" only when the saved
     * toolbar setting matches the small-icon menu label, otherwise it stays empty.
     */
    public static String iconNameAppender = "";

    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.gui.LisaFrame");

    /**
     * Set by the constructor together with the base class's me field, so the most recently
     * constructed frame wins.
     */
    protected static LisaFrame manager = null;

    /**
     * Returned by getLisaMainPanel(); the close helpers and updateSecurityUI dereference it
     * without a null check, so it must be assigned before they run.
     */
    protected static LisaMainPanel master = null;

    /**
     * Set part-way through init(), after the main panel is shown but before the license check.
     */
    private static boolean loaded;

    protected static BrowserUtils browserUtils = null;

    private static final long serialVersionUID = 428490654436951040L;

    private Component lastFocusedComponent = null;

    private Component focusedComponent = null;

    public static boolean addToolbarLabels = true; // turned off for
    // small/icon-only toolbar icons

    @NonNls public static final String TB_SETTING = "toolbar.setting";

    /**
     * Read once at class load and compared with localized menu label text, so only an exact text
     * match changes the toolbar style; null keeps labelled, full-size icons.
     */
    public static String tbSetting = (String) LisaPrefs.getPersistentPref(TB_SETTING);

    static {
        // Static initializers run in source order, so tbSetting is already loaded here.
        if (tbSetting != null) {
            if (tbSetting.equals(ModuleLegacy.resources.get("menu.view.tb-icon-small", new String[0])))
                iconNameAppender = ".small";
        }
    }

    static {
        // Icon-only and small icons both drop labels, so the small setting gives both the ".small"
        // suffix and no labels.
        if (tbSetting != null
                && (tbSetting.equals(ModuleLegacy.resources.get("menu.view.tb-icon-only", new String[0]))
                || tbSetting.equals(ModuleLegacy.resources.get("menu.view.tb-icon-small", new String[0]))))
            addToolbarLabels = false;
    }

    protected LisaFrame() {
        // No project is opened: openProject receives null.
        this(null);
    }

    protected LisaFrame(String project) {
        super();
        // me and manager are set before init() so getMe() already returns this frame during
        // start-up; openProject runs last, once the UI and checks are done.
        me = this;
        manager = this;
        init();
        openProject(project);
    }

    /**
     * Delegates to the same LisaPrefs store that supplies the toolbar setting at class load.
     */
    public Object getPersistentPref(String key) {
        return LisaPrefs.getPersistentPref(key);
    }

    /**
     * Accessor
     */
    public static LisaFrame getMe() {
        // Casts the shared instance held by the base class, which the constructor sets to this
        // frame.
        return (LisaFrame) me;
    }

    public void dispose() {
    }

    public static boolean isLoaded() {
        return loaded;
    }

    protected void doLicenseCheck() {
        ILicense lic = Environment.getLicense();
        // Expiry checks apply only in legacy licensing mode; the duplicate-serial check below runs
        // in either mode.
        if (LicenseHelper.isLegacyMode()) {
            Date now = new Date();
            int days = lic.getDaysUntilExpires(now);
            // a negative value means the license does not expire
            if (days < 0)
                return;
            // An expired-today or invalid license shows an error and exits with status 1, except
            // inside the plugin, where execution falls through to the short-expiry notice.
            if (days == 0 || !lic.isLicenseValid(now, Environment.getVersionString())) {
                LisaGuiPanel.errorMsg(this,
                		ModuleLegacy.resources.get("lisaframe.shortTitle", new String[0]),
                		ModuleLegacy.resources.get("lisaframe.badlic.error", new String[0]));
                if (!isEclipsePlugin())
                    System.exit(1);
            }
            // Example: days = 10 on a valid license passes the check above and shows the notice
            // with 10 in the message; days of 15 or more show nothing.
            if (days < 15) {
                String msg = ModuleLegacy.resources.get("lisaframe.licevalshort.arg1", new Object[]{Integer.valueOf(days)});
                LisaGuiPanel.infoMsg(this, ModuleLegacy.resources.get("lisaframe.shortTitle", new String[0]), msg);
            }
        }

        // make sure this isn't another LISA running with the same serial
        if (!FeatureMatrix.canSkipDupeCheck() && !(new Boolean(System.getProperty("lisa.allow.multiple.tm", "false")).booleanValue())) {
            // Skipped when the feature matrix allows it or the system property
            // lisa.allow.multiple.tm parses as true; the Runnable is the shutdown action handed to
            // ensureUniqueSerial.
            lic.ensureUniqueSerial(new Runnable() {
                public void run() {
                    String msg = ModuleLegacy.resources.get("lisaframe.dupelicshutdown.arg1", new Object[]{Integer.valueOf(30)});
                    LisaGuiPanel.errorMsg(LisaFrame.getMe(),
                    		ModuleLegacy.resources.get("lisaframe.shortTitle", new String[0]), msg);
                    try {
                        // The pre-decrement makes the first logged value 29 and the last 0: 30
                        // fatal lines one second apart plus one more second, about 31 seconds
                        // before the exit check; an interrupt skips the rest of the wait.
                        int togo = 30;
                        while (--togo >= 0) {
                            Object[] args = {Integer.valueOf(togo)};
                            cat.fatal(ModuleLegacy.resources.get("lisaframe.dupelicshutdown.fatal.arg1", args));
                            Thread.sleep(1000L);
                        }
                        Thread.sleep(1000L);
                    } catch (Exception ex) {
                        cat.error(ModuleLegacy.resources.get("gui.lisaframe.ex", new String[0]), ex);
                    }
                    if (!isEclipsePlugin())
                        System.exit(1);
                }
            });
        }
    }

    public static LisaMainPanel getLisaMainPanel() {
        return master;
    }

    public void setBusyCursor(boolean on) {
        if (on)
            setCursor(Cursor.WAIT_CURSOR);
        else
            setCursor(Cursor.DEFAULT_CURSOR);
    }

    public Component getLastFocusedComponent() {
        return focusedComponent;
    }

    public void setFocusedComponent(Component currentComponent) {
        // Keeps one step of history: the previous current component moves to lastFocusedComponent
        // before the new one is stored.
        lastFocusedComponent = focusedComponent;
        focusedComponent = currentComponent;
    }

    /**
     * closes all GUI panels and cleans up before the application closes
     */
    public boolean closeApplication() {
        // only if these are all closed will we close the rest of the execution

        boolean continueWithClose = closeGuiPanels(true);

        // If any panel declines to close, no clean-up happens and false tells the caller to keep
        // the application open.
        if (continueWithClose) {
            if (browserUtils != null)
                browserUtils.cleanUpOnApplicationClose();
            // License check-in and saving preferences happen only after every asked panel has
            // agreed to close.
            doLicenseCheckin();
            LisaPrefs.savePersistentPrefs(true);
            // force a gc of swing
            SwingMisc.forceSwingGC(this);
        }

        return continueWithClose;
    }

    protected boolean closeGuiPanels(boolean all) {

        IControlPanel controlPanel = getLisaMainPanel().getControlPanel();
        Component[] components = controlPanel.getComponents();

        // Walks the control panel's components from the last index down, stopping before index 0;
        // the first panel whose closePanel(false) declines ends the walk with false, and panels
        // already closed stay closed.
        for (int loop = components.length - 1; loop > 0; loop--) {
            if (components[loop] instanceof LisaGuiPanel) {
                LisaGuiPanel lisaGuiPanel = (LisaGuiPanel) components[loop];
                // With all false only project-dependent panels are asked; closeApplication passes
                // true.
                if (all || lisaGuiPanel.isProjectDependent()) {
                    if (!lisaGuiPanel.closePanel(false))
                        return false;
                }
            }
        }

        return true;
    }

    protected boolean closeGuiPanels(Project project) {

        IControlPanel controlPanel = getLisaMainPanel().getControlPanel();
        Component[] components = controlPanel.getComponents();

        for (int loop = components.length - 1; loop > 0; loop--) {
            if (components[loop] instanceof LisaGuiPanel) {
                LisaGuiPanel lisaGuiPanel = (LisaGuiPanel) components[loop];
                // Only project-dependent panels whose file is a valid file of the given project's
                // directory are closed; a null project closes nothing and returns true.
                if (project != null
                        && lisaGuiPanel.isProjectDependent()
                        && ProjectManager.isValidProjectFile(new File(lisaGuiPanel.getFileName()), project
                        .getProjectDir())) {
                    if (!lisaGuiPanel.closePanel(false))
                        return false;
                }
            }
        }

        return true;
    }

    protected boolean closeUnmodifiedGuiPanels() {

        IControlPanel controlPanel = getLisaMainPanel().getControlPanel();
        Component[] components = controlPanel.getComponents();

        for (int loop = components.length - 1; loop > 0; loop--) {
            if (components[loop] instanceof LisaGuiPanel) {
                LisaGuiPanel lisaGuiPanel = (LisaGuiPanel) components[loop];
                // Dirty panels are left open; a clean panel that declines to close stops the walk
                // with false.
                if (!lisaGuiPanel.isDirty() && !lisaGuiPanel.closePanel(false))
                    return false;
            }
        }

        return true;
    }

    protected boolean closeInactiveGuiPanels() {

        IControlPanel controlPanel = getLisaMainPanel().getControlPanel();
        Component[] components = controlPanel.getComponents();
        Component selcomp = controlPanel.getSelectedComponent();

        for (int loop = components.length - 1; loop > 0; loop--) {
            // The selected tab is kept; each other LisaGuiPanel reached by the walk is asked to
            // close.
            if (components[loop] != selcomp && components[loop] instanceof LisaGuiPanel) {
                LisaGuiPanel lisaGuiPanel = (LisaGuiPanel) components[loop];
                if (!lisaGuiPanel.closePanel(false))
                    return false;
            }
        }

        return true;
    }

    protected void doLicenseCheckin() {
        LicenseHelper.checkIn();
    }

    public String getStackTraceAsString(Throwable t) {
        // 512 is the writer's starting buffer size; close() returns the collected trace text.
        StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(512, null);
        t.printStackTrace(bw.getPW());
        return bw.close();
    }

    public Object getAdapter(Class<?> clazz) {
        return null;
    }

    protected void init() {
        LisaSecurityManager.addPropertyChangeListener(this);
        OpenDocumentDialog.setupLastPath();
        // configureUI and showMainPanel are subclass hooks; the steps after them call
        // getLisaMainPanel(), so master must be set by the time they finish.
        configureUI();

        // the Java version check is skipped when launched as a plugin
        if (!isEclipsePlugin())
            Environment.confirmJavaSupportedVersion();

        showMainPanel();

        doCVSPathfinderPortalButtons();

        // isLoaded() already reports true while the init messages are flushed and the license
        // check runs.
        loaded = true;

        // flushing the messages will send them to this logger as well as
        // anything else
        // listening for the system channel. and will appear on console.
        SystemMessL4JAppender.flushInitMessages();

        // The license check can exit the process, so the security UI, tools, browser and update
        // checks run only once it returns.
        doLicenseCheck();

        updateSecurityUI();

        doToolsBarCheck();

        doExternalBrowserCheck();

        UpdateHandler.updateHandler();

        checkForLisaUpdate();
    }

    protected void doCVSPathfinderPortalButtons() {

        // edition 6 skips the CVS and Pathfinder buttons
        if (Environment.getEdition() != 6) {
            // Each feature flag sets both the toolbar button and the menu item to the same state.
            if (FeatureMatrix.canDoCVS()) {
                getLisaMainPanel().enableCVSbutton(true);
                GuiMenuBar.enableCVSmenuItem(true);
            } else {
                getLisaMainPanel().enableCVSbutton(false);
                GuiMenuBar.enableCVSmenuItem(false);
            }
            if (FeatureMatrix.canPathfinder()) {
                getLisaMainPanel().enablePFCbutton(true);
                GuiMenuBar.enableCVSmenuItem(true);
            } else {
                getLisaMainPanel().enablePFCbutton(false);
                GuiMenuBar.enableCVSmenuItem(false);
            }
        }
        //**Can Always do portal
        GuiMenuBar.enablePortalbutton(true);
    }

    protected abstract void disposeSplashScreen();

    protected abstract void openProject(String project);

    protected void setMainPanelVisible(boolean visible) {
    }

    public void checkForLisaUpdate() {
        // The update check runs on its own thread so init() is not held up; each call starts a new
        // thread.
        Thread t = new Thread("CheckForUpadteThread") {
            @Override
            public void run() {
                CheckForUpdate.checkForUpdate(LisaFrame.this);
            }
        };
        t.start();
    }

    public void doExternalBrowserCheck() {
        GuiMenuBar.checkExternalBrowser();
    }

    public void doToolsBarCheck() {
        // Skipped for edition 6, like the CVS and Pathfinder buttons.
        if (Environment.getEdition() != 6)
            ToolsJarDialog.check(this, ModuleITKOUtils.resources.get("toolsjar.needitmsg", new String[0]), Environment.getHotDeployPath());
    }

    protected void updateSecurityUI() {
        // Resetting to the base title first makes the method safe to repeat on every user change.
        setTitle(LisaFrame.title);
        User user = LisaSecurityManager.getCurrentUser();
        String title = getTitle();
        if (user != null) {
            // The default user gets no suffix; any other user gets a localized suffix built from
            // their unique id.
            title += ((ACL_HELPER.isDefaultUser(user)) ? "" : ModuleCore.resources.get("autogen.gui.LisaFrame.str.2", new String[]{user.getUniqueId()}));
            setTitle(title);
        }
        // A null user is treated like the default user: the permissions menu and the security icon
        // are both disabled.
        if (user != null && !ACL_HELPER.isDefaultUser(user)) {
            GuiMenuBar.setEnableViewSecurityPermissions(true);
            getLisaMainPanel().setSecurityIconInVerticalPanel(true);
        } else {
            GuiMenuBar.setEnableViewSecurityPermissions(false);
            getLisaMainPanel().setSecurityIconInVerticalPanel(false);
        }
    }

    public Dimension getInitWindowSize() {
        return getSize();
    }

    public Point getMainWindowLocation() {
        return getLocation();
    }

    public Dimension getMainWindowSize() {
        return getSize();
    }

    /**
     * abstract methods
     */

    protected abstract void createLisaMainPanel();

    protected abstract void configureUI();

    protected abstract void showMainPanel();

    public abstract void showSplashScreen();

    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        // Reacts only to "user" changes fired with the LisaSecurityManager class object as the
        // source, matching the static listener registration done in init().
        if (propertyChangeEvent != null && LisaSecurityManager.class == propertyChangeEvent.getSource() && "user".equals(propertyChangeEvent.getPropertyName())) {
            // invoke later because this is an observer
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Runs on the event dispatch thread, where the title, menu and icon updates in
                    // updateSecurityUI are made.
                    updateSecurityUI();
                }
            });
        }
    }

}
