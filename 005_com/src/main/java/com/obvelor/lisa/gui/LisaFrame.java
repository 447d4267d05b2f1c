package com.obvelor.lisa.gui;

import com.ca.l2w.L2WProjectAssetPanel;
import com.ca.l2w.ModuleL2W;
import com.ca.lisa.core.userdataupgrade.UpgradeDataFolderContent;
import com.obvelor.lisa.FeatureMatrix;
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
import com.obvelor.util.module.ModuleITKOUtils;
import com.obvelor.util.swing.LisaFrameBase;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.panels.ToolsJarDialog;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * LisaFrame contains the GUI we use for initializing the app.
 * 
 * <code>LisaFrameBase</code> should act as the Abstract parent class for
 * <code>LisaFrame</code>
 *
 */
public abstract class LisaFrame extends LisaFrameBase implements com.obvelor.lisa.gui.LisaUIManager, ActionListener, PropertyChangeListener {

    private static final ACLHelper ACL_HELPER = ModuleUtils.getModuleHelper(ACLHelper.class);

    /** for the Window Title Bar **/
    public static String title = Environment.isL2w()
    	? (ModuleL2W.resources.get("ca.l2w.L2Workstation.shortName") +" "+Environment.getVersionString())
        : (ModuleCore.resources.get("splash.title"));
    
    /** Do we want to show 24px icons or 16 px **/
    public static String iconNameAppender = ".small";

    /** logger **/
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.gui.LisaFrame");
    
    /** the current frame */
    protected static LisaFrame manager = null;
    
    /** reference to the special panel **/
    protected static LisaMainPanel master = null;
    
    /** set once init has finished */
    private static boolean loaded;
    
    protected static BrowserUtils browserUtils = null;

    private static final long serialVersionUID = 428490654436951040L;

    private Component lastFocusedComponent = null;
    private Component focusedComponent = null;

    /** whether toolbar buttons show text labels **/
    public static boolean addToolbarLabels = !Environment.isL2w();

    /** preference key for the toolbar setting **/
    @NonNls
    public static final String TB_SETTING = Environment.isL2w() ? "l2w.toolbar.setting" : "toolbar.setting";

    public static String tbSetting = (String) LisaPrefs.getPersistentPref(TB_SETTING);

    // apply the persisted toolbar setting to icon size and labels
    static {
        // The static fields keep their defaults unless the saved setting matches one of these
        // resource strings. A null or unrecognised setting changes nothing. In L2W, the
        // icon-with-text and icon-only settings drop the ".small" suffix so the larger icons are
        // used.
        if (Environment.isL2w() && tbSetting != null
                && (tbSetting.equals(ModuleLegacy.resources.get("menu.view.tb-icon-text"))
                || tbSetting.equals(ModuleLegacy.resources.get("menu.view.tb-icon-only")))) {
            iconNameAppender = "";
        } else if (tbSetting != null
                && tbSetting.equals(ModuleLegacy.resources.get("menu.view.tb-icon-small"))) {
            iconNameAppender = ".small";
        }
        // Labels are switched on only for icon-with-text in L2W. Icon-only or small icons switch
        // them off in any mode.
        if (Environment.isL2w() && tbSetting != null
                && tbSetting.equals(ModuleLegacy.resources.get("menu.view.tb-icon-text"))) {
            addToolbarLabels = true;
        } else if (tbSetting != null && (tbSetting.equals(ModuleLegacy.resources.get("menu.view.tb-icon-only"))
                || tbSetting.equals(ModuleLegacy.resources.get("menu.view.tb-icon-small")))) {
            addToolbarLabels = false;
        }
    }

    protected LisaFrame() {
        this(null, null);
    }

    protected LisaFrame(String project, Splash.SplashThing theSplash) {
        // Both static references are set before init runs, so getMe() and manager already point at
        // this frame while init and the subclass hooks execute.
        me = this;
        manager = this;
        init(theSplash);

        // Migrate user data (includes projects) from older data folders
        if( Environment.isWorkstation()) {
        	UpgradeDataFolderContent upgradeDataFolderContent = new UpgradeDataFolderContent();
        	upgradeDataFolderContent.process();
        }
        openProject(project);
    }

	public Object getPersistentPref(String name) {
		return LisaPrefs.getPersistentPref(name);
	}

    /****************** GETTERS/SETTERS SECTION ***/
    /** in case someone does not know the return type */
    public static LisaFrame getMe() { return (LisaFrame) LisaFrameBase.me; }
    
    /**
     * Intentionally does nothing.
     */
    public void dispose() {}
    
    /** is this thing loaded yet? */
    public static boolean isLoaded() { return loaded; }

    /** return the main panel */
    public static LisaMainPanel getLisaMainPanel() { return master; }

    /** switch between the wait and the default cursor */
    public void setBusyCursor(boolean on_off) {
        // true shows the wait cursor, false restores the default cursor.
        if (on_off) {
            setCursor(Frame.WAIT_CURSOR);
        }else {
            setCursor(Frame.DEFAULT_CURSOR);
        }
    }
    
    public Component getLastFocusedComponent() {
    	return focusedComponent;
    }
    
    public void setFocusedComponent(Component theComp) {
    	// The previous focus is kept in lastFocusedComponent before the new one is recorded.
    	lastFocusedComponent = focusedComponent;
    	focusedComponent = theComp;
    }
    
    /****************** DOING THINGS SECTION ***/
    /**
     * Close the application due to the user wanting to quit.
     * return whether we really close
     */
    public boolean closeApplication() {
        // The lambda may only capture effectively final locals, so this AtomicBoolean holds the
        // result. Each later step runs only if every earlier step returned true.
        final AtomicBoolean continueWithClose = new AtomicBoolean(true);
        if (continueWithClose.get()) {
            try {
                // The close work runs inside a processing dialog. Whatever the lambda last set in
                // continueWithClose is what this method returns.
                LisaGuiPanel.doProcessingDialog(ModuleCore.resources.get("closing.project.title"), this,
                        ModuleCore.resources.get("closing.project.message"), (dialog) -> {
                            continueWithClose.set(this.closeGuiPanels(true));
                            if (continueWithClose.get()) {
                                LisaMainPanel lisaMainPanel = this.getLisaMainPanel();
                                continueWithClose.set(lisaMainPanel.closeProjectGUI());
                                if (continueWithClose.get()) {
                                    try {
                                        if (browserUtils != null) {
                                            browserUtils.cleanUpOnApplicationClose();
                                        }
                                        // Preferences are saved, memory is released and the dirty
                                        // checker is stopped only after every panel and the
                                        // project GUI agreed to close.
                                        LisaPrefs.savePersistentPrefs(true);
                                        SwingMisc.forceSwingGC(this);
                                        LisaGuiPanel.stopDirtyCheckerThread();
                                    } finally {
                                        lisaMainPanel.closeProject();
                                    }
                                }
                            }
                        });
            } catch(Throwable ex) {
                LisaGuiPanel.errorMsg(LisaFrame.getMe(), ModuleCore.resources.get("closing.project.title"),
                        ModuleCore.resources.get("closing.project.error.message"), ex);
            }
        }
        return continueWithClose.get();
    }

    // ============================================================================
    // This class invokes the closePanel on the event dispatch thread.
    // ============================================================================
    private class CloseGuiPanel implements Runnable {
        private LisaGuiPanel panelToClose;
        private boolean panelClosed = false;

        CloseGuiPanel(LisaGuiPanel guiPanel) {
            panelToClose = guiPanel;
        }

        public boolean isPanelClosed() {
            return panelClosed;
        }

        public void run() {
            panelClosed = panelToClose.closePanel(false);
        }
    }


    /**
     * close all currently open gui panels.
     * @param all if true always close, else only close project dependent stuff
     * @return false if the user canceled
     */
    protected boolean closeGuiPanels(boolean all) {
    	return closeGuiPanels(all,false);
    }

    /**
     * close all currently open gui panels.
     * @param all if true always close, else only close project dependent stuff
     * @param noop if true add a no-op to the current project's navigation manager
     * @return false if the user canceled
     */
    protected boolean closeGuiPanels(boolean all, boolean noop) {
        IControlPanel control = getLisaMainPanel().getControlPanel();
        Component[] comps = control.getComponents();
        
        //for L2W, disallow the DesktopPanel (in position 0) to be closed
        int last = Environment.isL2w()?-1:0;
        // Walks from the last tab down to, but not including, index "last". Outside L2W that skips
        // index 0; in L2W "last" is -1, so index 0 is visited too. The first panel that refuses to
        // close stops the walk and leaves lower-indexed panels open.
        for (int loop = (comps.length - 1); loop > last; --loop) {
            if (comps[loop] instanceof LisaGuiPanel) {
                LisaGuiPanel lgp = (LisaGuiPanel) comps[loop];
                if (all || lgp.isProjectDependent()) {
                    
                    boolean panelClosed = false;
                    
                    // SwingUtilities.invokeAndWait throws an Error when called on the event
                    // dispatch thread, so the panel is closed directly here.
                    if (EventQueue.isDispatchThread()) {
                        // no need to be in another thread...just do it
                        panelClosed = lgp.closePanel(false);
                    }
                    else {
                        // Off the dispatch thread, closePanel is run on the EDT and this thread
                        // blocks until it returns; the result comes back through the Runnable's
                        // field.
                        CloseGuiPanel closePanel = new CloseGuiPanel(lgp);
                        try {
                            SwingUtilities.invokeAndWait(closePanel);
                            panelClosed = closePanel.isPanelClosed();
                        }
                        catch (InterruptedException ie) {
                            cat.error("Error closing the panel ", ie);
                        }
                        catch (InvocationTargetException ite) {
                            cat.error("Error closing the panel ", ite);
                        }
                        
                    }
                    
                    if (!panelClosed) {
                    	return false;
                    }
                    
                }
            }
        }
        // It doesn't really matter which project this noop relates to.
        // We're just closing GUI panels so the entire design is about to be thrown away.
        if(noop && getLisaMainPanel().getCurrentProject()!=null) getLisaMainPanel().getCurrentProject().getNavigationManager().addNoOp();
        return true;
    }

    /**
     * close GUI panels for a particular project.
     * @param proj the project
     * @return false if the user canceled
     */
    protected boolean closeGuiPanels(Project proj) {
    	IControlPanel control = getLisaMainPanel().getControlPanel();
        Component[] comps = control.getComponents();
        
        // DO NOT close the desktop panel, leave it where it is
        for (int loop = (comps.length - 1); loop > 0; --loop) {
            if (comps[loop] instanceof LisaGuiPanel) {
                LisaGuiPanel lgp = (LisaGuiPanel) comps[loop];
                // With a null project nothing is closed and the method returns true.
                if(proj!=null && lgp.isProjectDependent()) {
                	// A project-dependent panel with no file is always closed. A panel with a file
                	// is closed only if that file is a valid file of the given project.
                	if(lgp.getFileName()==null
                			|| ProjectManager.isValidProjectFile(new File(lgp.getFileName()),proj.getProjectDir())) {
                		if(!lgp.closePanel(false)) return false;
                	}
                }
            }
        }
	    return true;
    }


	/**
     * close all unmodified gui panels.
	 * @return false if the user cancels
     */
    protected boolean closeUnmodifiedGuiPanels() {
        IControlPanel control = getLisaMainPanel().getControlPanel();
        Component[] comps = control.getComponents();

        // Index 0 is never visited. Only panels without unsaved changes are closed; dirty ones are
        // left open.
        for (int loop = (comps.length - 1); loop > 0; --loop) {
            if (comps[loop] instanceof LisaGuiPanel) {
                LisaGuiPanel lgp = (LisaGuiPanel) comps[loop];
                if (!lgp.isDirty()) {
                	if(!lgp.closePanel(false)) return false;
                }
            }
        }
        return true;
    }
    
    /**
     * close all inactive gui panels.
	 * @return false if the user cancels
     */
    protected boolean closeInactiveGuiPanels() {
        IControlPanel control = getLisaMainPanel().getControlPanel();
        Component[] comps = control.getComponents();
        // The selected tab is kept and every other panel above index 0 is closed.
        Component selcomp = control.getSelectedComponent();

        for (int loop = (comps.length - 1); loop > 0; --loop) {
            if (comps[loop] != selcomp) {
                if (comps[loop] instanceof LisaGuiPanel) {
                    LisaGuiPanel lgp = (LisaGuiPanel) comps[loop];
                    if (!lgp.closePanel(false)) return false;
                }
            }
        }
        return true;
    }

    /**
     * close all active file editors.
	 * @return false if the user cancels
     */
    public boolean closeAndRemoveFileEditors() {
        IControlPanel control = getLisaMainPanel().getControlPanel();
        Component[] comps = control.getComponents();

        // This walks a snapshot array of the tabs, so removing a tab from the control does not
        // skip or shift the remaining entries. Editors without a file name are left open.
        for (int loop = 0; loop < comps.length; loop++) {
            if (comps[loop] instanceof L2WProjectAssetPanel) {
                L2WProjectAssetPanel lgp = (L2WProjectAssetPanel) comps[loop];
            	if(lgp.getFileName()!=null) {
            		if(!lgp.closePanel(false)) return false;
            		control.remove(lgp);
            	}
            }
        }
        return true;
    }
    
    /** turn throwable stack trace to a string */
    @Override
    public String getStackTraceAsString(Throwable ex) {
        // 512 is only the initial buffer size; longer traces still fit in full.
        StreamHelp.BufferWriter ret = new StreamHelp.BufferWriter(512, null);
        ex.printStackTrace(ret.getPW());
        return ret.close();
    }
    
    /** no adapters are provided */
    public Object getAdapter(Class<?> propty) { return null; }

    /**
     * wrapper around init actions.
     * 
     * <b>Expectation is that derived classes will _NOT_ be calling this
     * explicitly. Doing the setup in this order is required</b>
     * 
     */
    protected void init(Splash.SplashThing theSplash) {
        // The listener is registered first, so a user change that happens during the rest of init
        // still refreshes the title and security controls.
        LisaSecurityManager.addPropertyChangeListener(this);
    	OpenDocumentDialog.setupLastPath();
    	configureUI();
        // The Java version check is not run when hosted as the Eclipse plugin.
        if(!isEclipsePlugin()) { // skipped when running as the Eclipse plugin
            Environment.confirmJavaSupportedVersion();
        }
        showMainPanel();
        // In L2W the splash is removed only once the main panel has been shown.
        if(theSplash!=null && Environment.isL2w()) {
            theSplash.disposeSplash();
        }
        doCVSPathfinderPortalButtons();
        // isLoaded() becomes true only after the main panel is up and its buttons are set, but
        // before the security UI, update and tool checks run.
        loaded = true;
        SystemMessL4JAppender.flushInitMessages();
        updateSecurityUI();
        doToolsBarCheck();
        doExternalBrowserCheck();
        UpdateHandler.updateHandler();
        // The update check is not started in L2W.
        if(!Environment.isL2w()) {
        	checkForLisaUpdate();
        }
    }

    /**
      * do checks on cvs and pfc availbility
      */
	protected void doCVSPathfinderPortalButtons() {
        // Button and menu states follow the feature checks only outside VSE and L2W. The portal
        // button is enabled in every mode.
        if (!Environment.isVseEdition() && !Environment.isL2w()) {
            if (FeatureMatrix.canDoCVS()) {
                getLisaMainPanel().enableCVSbutton(true);
                GuiMenuBar.enableCVSmenuItem(true);
            }else {
                getLisaMainPanel().enableCVSbutton(false);
                GuiMenuBar.enableCVSmenuItem(false);
            }
            if (FeatureMatrix.canPathfinder()) {
                getLisaMainPanel().enablePFCbutton(true);
                GuiMenuBar.enableCVSmenuItem(true);
            }else {
                getLisaMainPanel().enablePFCbutton(false);
                GuiMenuBar.enableCVSmenuItem(false);
            }
        }
		GuiMenuBar.enablePortalbutton(true);
	}


    /**
     * get rid of the Splash Screen
     */
    protected abstract void disposeSplashScreen();

    /**
     * open up the project.
     */
    protected abstract void openProject(String nameOrAddr);

    /**
     * show or hide the main panel
     * 
     * @param mode - make the main lisa panel visible, or not
     */
    protected void setMainPanelVisible(boolean mode) {};


   /**
    * Check for updates on a background thread so the app can come up
    * before the checker kicks in.
    */
    public void checkForLisaUpdate() {
	// The check runs on its own thread, so startup does not wait on it.
	Thread t = new Thread("CheckForUpadteThread") {
	    public void run() {		
		    CheckForUpdate.checkForUpdate(LisaFrame.this);
	    }
	};
	t.start();
    }

    /**
     * check the external browser settings
     */
    public void doExternalBrowserCheck() {
    	GuiMenuBar.checkExternalBrowser();
    }
    
    /** popup check in hot deploy directory for tools.jar and alert user if its not there */
    public void doToolsBarCheck() {
        // The tools.jar check is skipped in VSE and L2W.
        if (!Environment.isVseEdition() && !Environment.isL2w() ) {
            ToolsJarDialog.check(this, ModuleITKOUtils.resources.get("toolsjar.needitmsg"), Environment.getHotDeployPath());
        }

    }

    /**
     * when the security model changes
     */
    protected void updateSecurityUI() {
        // The title is reset to the base title first, so repeated calls never append the user id
        // twice.
        setTitle(LisaFrame.title);
        User currentUser = LisaSecurityManager.getCurrentUser();
        String newTitle = getTitle();
        if(currentUser != null){
        	// The default user adds nothing to the title. Any other user gets the resource text
        	// filled in with their unique id.
        	newTitle += (ACL_HELPER.isDefaultUser(currentUser)) ? "" : ModuleCore.resources.get("autogen.gui.LisaFrame.str.2", new String[] {currentUser.getUniqueId()});
        	
            setTitle(newTitle);
        }
        
        // Security permission controls stay disabled when nobody is logged in or only the default
        // user is.
        if (currentUser == null || ACL_HELPER.isDefaultUser(currentUser)) {
        	GuiMenuBar.setEnableViewSecurityPermissions(false);
        	getLisaMainPanel().setSecurityIconInVerticalPanel(false);
        }else{
        	GuiMenuBar.setEnableViewSecurityPermissions(true);
        	getLisaMainPanel().setSecurityIconInVerticalPanel(true);
        }
    }

    /** @return the main window's size */
    public Dimension getInitWindowSize() { return getSize(); }
    
    /** @return the main window's location */
    public Point getMainWindowLocation() { return getLocation(); }

    /** @return the main window's size */
    public Dimension getMainWindowSize() { return getSize(); }
    
    /**
     * Method to allow for creation of our MainPanel from different sources (ie Plugin, Application, Test Fixture)
     * This panel is, well, where the guts will be....
     */
    protected abstract void createLisaMainPanel();

    /**
     * Method to initialize applicable resources for Application Launch
     */
    protected abstract void configureUI();
    
    /** show the main panel */
    protected abstract void showMainPanel();
    /**
     * show the splash screen
     */
    public abstract void showSplashScreen();

    @Override
    public void propertyChange(final PropertyChangeEvent evt){
        // A null event is ignored.
        if(evt==null)
            return;
        // Only the "user" property fired with the LisaSecurityManager class object itself as the
        // source is handled. Other sources or property names are ignored.
        if(LisaSecurityManager.class==evt.getSource() && "user".equals(evt.getPropertyName())){
            // The event may arrive on any thread, so the Swing update is queued onto the event
            // dispatch thread.
            SwingUtilities.invokeLater(new Runnable(){
                public void run(){
                    updateSecurityUI();
                }
            });
        }
    }
}
