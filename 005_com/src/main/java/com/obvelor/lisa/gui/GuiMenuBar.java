/*
 * Builds the application's Swing menu bar once and keeps every menu and item in static fields. It
 * then rebuilds parts of the bar when the selected tab, the logged-in user or the registry state
 * changes. getMenuBar runs init, which adds File, Edit, View, History (only when
 * Environment.isL2w()), System, Actions and Help in that order and stores the action listener that
 * later rebuilds reuse. The reset methods queue their work on the Swing event thread, and items
 * put in zoomDisableable are switched off and back on around zoom mode. The static load helpers
 * open files in editors chosen by extension, several of them through the current project's
 * NavigationManager.
 */
package com.obvelor.lisa.gui;

import com.ca.l2w.Explorer;
import com.ca.l2w.L2WRegistryHeartBeat;
import com.ca.l2w.L2Workstation;
import com.ca.l2w.ModuleL2W;
import com.ca.l2w.RecordingEditor;
import com.ca.l2w.TestCaseSuiteEditor;
import com.ca.l2w.TransactionBundleEditor;
import com.ca.l2w.VirtualServiceEditor;
import com.ca.l2w.gui.NavigationManager;
import com.ca.l2w.gui.TransactionShelf;
import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.UIUtils;
import com.obvelor.lisa.core.helpers.MobileHelper;
import com.obvelor.lisa.dynexec.docviewer.DocPathHelp;
import com.obvelor.lisa.editor.RunDocEditor;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseTypeData;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.editor.model.ModelEditor;
import com.obvelor.lisa.gui.menu.MenuUtil;
import com.obvelor.lisa.gui.quickstart.QuickStartPanel;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.model.mar.ModelArchiveUtils;
import com.obvelor.lisa.model.mar.ui.MARInfoEditor;
import com.obvelor.lisa.repo.NewProjectPanel;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.testing.AuditEditor;
import com.obvelor.lisa.testing.SuiteEditor;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.lisa.utils.ExecSubProcessController;
import com.obvelor.lisa.utils.ExecSubProcessEditor;
import com.obvelor.lisa.utils.LocaleUtil;
import com.obvelor.util.FileHelper;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.Utilities;
import com.obvelor.util.cpdlg.ClasspathDlg;
import com.obvelor.util.cpdlg.ClasspathFilter;
import com.obvelor.util.module.ModuleITKOUtils;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.CutCopyPasteHelper;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.TextMessage;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.panels.ToolsJarDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the menu bar for the LISA application.
 * <br>&nbsp;
 */
public class GuiMenuBar {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";

    /**
     * Logger shared by the static and instance code; the queued menu-rebuild tasks catch their
     * exceptions and report them here instead of letting them reach the event thread.
     */
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.gui.GuiMenuBar");

    /**
     * Shared nil bar, menu and item that the menu fields point at until init or a reset method
     * assigns real components, so setEnabled or similar calls made before the bar is built land on
     * components this class never adds to the bar.
     */
    private static JMenuBar nilMenuBar = new JMenuBar();
    private static JMenu nilMenu = new JMenu();
    private static JMenuItem nilMenuItem = new JMenuItem();
    /**
     * Set by getMenuBar after the first build; setLoaded(false) makes the next getMenuBar call run
     * the constructor again, which reassigns the static menu fields to new components.
     */
    private static boolean loaded = false;

    /**
     * Replaced by a new JMenuBar in init; getMenuBar returns whatever this field holds at the time
     * of the call.
     */
    private static JMenuBar menuBar = nilMenuBar;
    private static JMenu menuFile = nilMenu;
    private static JMenu menuEdit = nilMenu;
    private static JMenu vmenu = nilMenu;
    private static JMenu historyMenu = nilMenu;
    private static JMenu menuSys = nilMenu;
    private static JMenu actionsMenu = nilMenu;

    private static JMenu menuHelp = nilMenu;
    private static JMenu fileNewMenu = nilMenu;
    /**
     * Created by resetFileMenu only in L2w mode, as the New Project item; vseNew is created only
     * in the VSE edition branch of that method.
     */
    private static JMenuItem fileNew;
    private static JMenuItem vseNew;
    private static JMenu fileOpenMenu = nilMenu;
    private static JMenuItem fileOpen;
    private static JMenu fileOpenRecentMenu = nilMenu;
    private static JMenu menuToolbarSettings = nilMenu;
    private static JMenu menuModelToolbarSettings = nilMenu;
    private static JMenu menuToolbarThemeSettings = nilMenu;

    private static JMenu menuSysRegistry = nilMenu;
    private static JMenu menuSysMessages = nilMenu;
    private static JMenu sysMessOpt = nilMenu;
    private static JMenu menuActionsMobile = nilMenu;
    /**
     * Stays null in the VSE edition; resetActionsMenu checks for null before removing or re-adding
     * it.
     */
    private static JMenuItem wsdlBundler;
    private static JMenuItem stackTraceItem = nilMenuItem;
    private static JMenuItem debugLevelItem = nilMenuItem;
    private static JMenuItem infoLevelItem = nilMenuItem;
    private static JMenuItem save = nilMenuItem;
    private static JMenuItem saveAs = nilMenuItem;
    private static JMenuItem close = nilMenuItem;
    private static JMenuItem closeAll = nilMenuItem;
    private static JMenuItem closeProject = nilMenuItem;
    private static JMenuItem toggleRegistryMonitorMenuItem = nilMenuItem;
    private static JMenuItem changeRegistryMenuItem = nilMenuItem;
    private static JMenuItem viewRegistryStatusMenuItem = nilMenuItem;
    private static JMenuItem resetRegistryMenuItem = nilMenuItem;
    private static JMenuItem stopRegistryMenuItem = nilMenuItem;
    private static JMenuItem zoomToggle = nilMenuItem;
    private static JMenuItem CVSmi = nilMenuItem;
    private static JMenuItem PFCmi = nilMenuItem;
    private static JMenuItem PORTALmi = nilMenuItem;
    private static JMenuItem DevTestPORTALmi = nilMenuItem;
    private static JMenuItem connectRegistryMenuItem = nilMenuItem;
    private static JMenuItem disConRegistryMenuItem = nilMenuItem;
    private static JMenuItem propWindowItem = nilMenuItem;
    private static JMenuItem regexWindowItem = nilMenuItem;
    private static JMenuItem patchesItem = nilMenuItem;

    // Menu items that are disabled while in zoom mode.
    // See enableZoomEnableable(), disableZoomDisableable()
    public static List<JMenuItem> zoomDisableable = new ArrayList();

    /**
     * Set from init's argument; the static reset methods take no listener and wire their rebuilt
     * items to this stored value, so it must be set before their queued tasks run.
     */
    private static ActionListener listener = null;

    /**
     * States accepted by setTestRegistryStatus; any value other than TrMI_CONNECTED or
     * TrMI_FAILEDCONNECT is handled as disconnected.
     */
    public static int TrMI_DISCONNECTED = 1;
    public static int TrMI_CONNECTED = 2;
    public static int TrMI_FAILEDCONNECT = 3;

    public static final String browserExePrefKey = "lisa.ext.browser.selected";

    /**
     * Filled from the lisa.ui.admin.tr.control system property when the registry items are
     * created, and read at that moment to decide whether Stop and Reset start enabled.
     */
    private static boolean allowTRAdmin;
    
    // edition 6 is VSE
    private static final boolean IS_VSE_EDITION = (Environment.getEdition() == 6);

    private static JMenuItem securityMenuItem = nilMenuItem;
    /**
     * Built on the first View Permissions click by ViewSecurityPermissionsAction and reused for
     * every later click.
     */
    private static JDialog permissionsDialog;

    /**
     * Created in init only in L2w mode; outside it they stay null, and only the L2w-guarded
     * history code touches them.
     */
    private static JMenuItem forward;
    private static JMenuItem back;

    
    /**
     * Action commands carried by the L2w Connect and Disconnect items, so the listener passed to
     * init can tell the two clicks apart.
     */
    public static String EVENT_REGISTRY_CONNECT = "connectregistry";
    public static String EVENT_REGISTRY_DISCONNECT = "disconnectregistry";
    /**
     * Set by initToolbarSettingsMenu from the l2w.theme system property or saved preference, and
     * read later by the theme radio listeners to choose which message to show.
     */
    private String currentTheme;

    /**
     * Only getMenuBar calls this; init does all the work and writes the static fields, and the
     * instance is kept alive by its listeners because resetViewMenu, initToolbarSettingsMenu and
     * updateMenus are instance methods.
     */
    private GuiMenuBar(ActionListener al) {
        init(al);
    }
    
    public static boolean isAllowTRAdmin() {
        return allowTRAdmin;
    }

    /**
     * Calls after the bar is built do not change the Stop and Reset items, whose enabled state was
     * fixed when initializeSystemRegistryMenuItems ran; that method also overwrites this value on
     * each build.
     */
    public static void setAllowTRAdmin(boolean allowTRAdmin) {
        GuiMenuBar.allowTRAdmin = allowTRAdmin;
    }

    /**
     * set the state of the test registry.
     * @param state one of TrMI_DISCONNECTED, TrMI_CONNECTED, TrMI_FAILEDCONNECT
     * @param trName name to append to the tool tip if its a connected state
     * @param toolBarIcon toolbar button to update as well, may be null
     */
    public static void setTestRegistryStatus(int state, String trName, JButton toolBarIcon) {
        // The tooltip text is the base status label and a space, followed by the registry name
        // when connected or the "none" text otherwise. Example: TrMI_CONNECTED with name "reg1"
        // gives the base label, a space and "reg1", plus the connected icons.
        String status = ModuleLegacy.resources.get("statusbar.base.text") + " ";
        // The field starts as nilMenuItem and gets the real Select Registry item only outside the
        // VSE edition and L2w mode, so in those cases the icon and tooltip land on an item that is
        // not shown; the toolbar button is updated only inside this check.
        if (changeRegistryMenuItem != null) {
            if (state == TrMI_CONNECTED) {
                status += StrUtil.safeString(trName);
                changeRegistryMenuItem.setIcon(ModuleLegacy.resources.getIcon("icon.screen.connected"));

                if (toolBarIcon != null) {
                    // The icon key gets LisaFrame.iconNameAppender appended before the lookup, and
                    // the description records that same full key.
                    ImageIcon icon = ModuleLegacy.resources.getIcon("icon.toolbar.tr-connected" + LisaFrame.iconNameAppender);
                    icon.setDescription("icon.toolbar.tr-connected" + LisaFrame.iconNameAppender + "");
                    toolBarIcon.setIcon(icon);
                }
            } else if (state == TrMI_FAILEDCONNECT) {
                status += ModuleLegacy.resources.get("gui.lmp.none");
                changeRegistryMenuItem.setIcon(ModuleLegacy.resources.getIcon("icon.screen.failedconnect"));
                if (toolBarIcon != null) {
                    ImageIcon icon = ModuleLegacy.resources.getIcon("icon.toolbar.tr-failed-connect" + LisaFrame.iconNameAppender);
                    icon.setDescription("icon.toolbar.tr-failed-connect" + LisaFrame.iconNameAppender + "");
                    toolBarIcon.setIcon(icon);
                }
            } else { //state == TrMI_DISCONNECTED
                status += ModuleLegacy.resources.get("gui.lmp.none");
                changeRegistryMenuItem.setIcon(ModuleLegacy.resources.getIcon("icon.screen"));
                if (toolBarIcon != null) {
                    ImageIcon icon = ModuleLegacy.resources.getIcon("icon.toolbar.current-tr" + LisaFrame.iconNameAppender);
                    icon.setDescription("icon.toolbar.current-tr" + LisaFrame.iconNameAppender + "");
                    toolBarIcon.setIcon(icon);
                }
            }
            // Menu item and toolbar button receive the same tooltip text built above.
            changeRegistryMenuItem.setToolTipText(status);
            if (toolBarIcon != null) {
                toolBarIcon.setToolTipText(status);
            }
        }
    }

    public static JMenuBar getMenuBar() {
        // The flag is set only after the constructor returns, so if init throws, the next call
        // builds the bar again from the start.
        if (!loaded) {
            new GuiMenuBar(LisaFrame.getMe());
            loaded = true;
        }

        return (menuBar);
    }

    public static void setLoaded(boolean loaded) {
        GuiMenuBar.loaded = loaded;
    }

    /**
     * Checks the stack-trace box and the debug radio together; on false it selects the info radio,
     * which shares the debug radio's ButtonGroup and so clears it. setSelected fires no
     * ActionEvent, so no level command reaches the listener from here.
     */
    public static void setDebugOptionsEnabled(boolean b) {
        if (stackTraceItem == null || debugLevelItem == null)
            return;

        stackTraceItem.setSelected(b);
        debugLevelItem.setSelected(b);
        if (!b)
            infoLevelItem.setSelected(true);
    }

    /**
     * Builds the whole bar. Menus appear in the order they are added: File, Edit, View, History in
     * L2w mode only, System, Actions, Help. File gets no items here; its contents come from
     * resetFileMenu, while View, History and Actions are filled by tasks queued during this
     * method.
     */
    private void init(ActionListener al) {

        // Rebuilds the permission-dependent menus when LisaSecurityManager reports a new "user";
        // events from another source or for another property are ignored, and the rebuild is
        // posted with invokeLater so the Swing components change on the event thread.
        LisaSecurityManager.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent propertyChangeEvent) {
                if (propertyChangeEvent != null && LisaSecurityManager.class == propertyChangeEvent.getSource() && "user".equals(propertyChangeEvent.getPropertyName())) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            updateMenus();
                        }
                    });
                }
            }
        });

        listener = al;

        // A fresh bar per build; menus from an earlier build are not carried over.
        menuBar = new JMenuBar();
        // FILE MENU
        menuFile = new JMenu(ModuleLegacy.resources.get("menu.file"));
        // The visible text is localized, so a fixed MENU_ID tag identifies the menu whatever the
        // language.
        menuFile.putClientProperty("MENU_ID", "File");
        // The mnemonic is the first character of a resource string, so an empty resource value
        // would throw StringIndexOutOfBoundsException during the build.
        menuFile.setMnemonic(ModuleLegacy.resources.get("menu.file.mnemonic").charAt(0));
        menuBar.add(menuFile);
        // The whole File menu is switched off in zoom mode; the Edit menu is not registered and
        // stays usable.
        zoomDisableable.add(menuFile);
        // EDIT MENU
        menuEdit = new JMenu(ModuleCore.resources.get("autogen.gui.GuiMenuBar.str.3"));
        menuEdit.putClientProperty("MENU_ID", "Edit");
        menuEdit.setMnemonic('E');
        Action a;
        JMenuItem mi;
        // Each Edit item is built from a shared CutCopyPasteHelper action, so its text and enabled
        // state come from that action rather than from this class.
        a = CutCopyPasteHelper.getCutAction();
        mi = new JMenuItem(a);
        menuEdit.add(mi);
        a = CutCopyPasteHelper.getCopyAction();
        mi = new JMenuItem(a);
        menuEdit.add(mi);
        a = CutCopyPasteHelper.getPasteAction();
        mi = new JMenuItem(a);
        menuEdit.add(mi);
        a = CutCopyPasteHelper.getShiftPasteAction();
        mi = new JMenuItem(a);
        menuEdit.add(mi);

        menuBar.add(menuEdit);

        // VIEW MENU
        vmenu = new JMenu(ModuleLegacy.resources.get("menu.view"));
        vmenu.setMnemonic(ModuleLegacy.resources.get("menu.view.mnemonic").charAt(0));
        vmenu.putClientProperty("MENU_ID", "View");
        menuBar.add(vmenu);
        // Only queues the View menu fill; its items appear after init returns, once the queued
        // task runs.
        resetViewMenu();

        // The History menu exists only in L2w mode; elsewhere historyMenu stays nilMenu and
        // resetHistoryMenu does nothing.
        if (Environment.isL2w()) {
            // HISTORY MENU
            historyMenu = new JMenu("History");
            historyMenu.setMnemonic('H');
            historyMenu.putClientProperty("MENU_ID", "History");
            menuBar.add(historyMenu);

            // Back and Forward start disabled; updateHistoryButtons wires them to the current
            // project's navigation actions and copies those actions' enabled state.
            back = new JMenuItem("Back");
            back.setEnabled(false);
            // On OS X the shortcuts are Meta plus [ and ], elsewhere Meta plus the left and right
            // arrow keys.
            back.setAccelerator(KeyStroke.getKeyStroke((OSUtils.isOSX() ? KeyEvent.VK_OPEN_BRACKET : KeyEvent.VK_LEFT), InputEvent.META_MASK));
            forward = new JMenuItem("Forward");
            forward.setEnabled(false);
            forward.setAccelerator(KeyStroke.getKeyStroke((OSUtils.isOSX() ? KeyEvent.VK_CLOSE_BRACKET : KeyEvent.VK_RIGHT), InputEvent.META_MASK));
            // Queued like resetViewMenu, so Back and Forward are placed in the menu after init
            // finishes.
            resetHistoryMenu();
        }
        // SYSTEM MENU
        buildSystemMenu(al);
        // ACTIONS MENU, rebuilt in resetActionsMenu()
        actionsMenu = new JMenu(ModuleLegacy.resources.get("menu.actions.title"));
        actionsMenu.setMnemonic(ModuleLegacy.resources.get("menu.actions.mnemonic").charAt(0));
        // The listener is attached to the Actions JMenu itself, not to the items resetActionsMenu
        // adds later.
        actionsMenu.addActionListener(al);
        actionsMenu.putClientProperty("MENU_ID", "Actions");
        menuBar.add(actionsMenu);

        // WSDL Bundler menu item for LISA not VSE
        if (!IS_VSE_EDITION) {
            // Not added to a menu here: resetActionsMenu places it after the selected panel's
            // commands. Its clicks go to MenuUtil's global command listener instead of the init
            // listener.
            wsdlBundler = new JMenuItem(ModuleLegacy.resources.get("menu.actions.wsdlBundler"));
            wsdlBundler.setActionCommand("WSDL-BUNDLER");
            wsdlBundler.addActionListener(MenuUtil.INSTANCE.getGlobalCommandListener());
            wsdlBundler.setEnabled(true);
        }
        if (!Environment.isL2w()) {
            // Outside L2w mode the mobile submenu comes from the MobileHelper module helper and,
            // like the WSDL item, is positioned by resetActionsMenu.
            MobileHelper mobileHelper = ModuleUtils.getModuleHelper(MobileHelper.class);
            menuActionsMobile = mobileHelper.createToplevelMobileMenu();
            menuActionsMobile.setEnabled(true);
        }

        // Called after wsdlBundler and menuActionsMobile are assigned, so its queued task finds
        // them.
        resetActionsMenu();

        // HELP MENU
        menuHelp = new JMenu(ModuleLegacy.resources.get("menu.help.title"));
        menuHelp.setMnemonic('h');
        menuBar.add(menuHelp);
        if (!Environment.isL2w()) {
            // These items set no action command; Swing then reports the item text as the command,
            // so the listener sees the localized label.
            mi = new JMenuItem(ModuleLegacy.resources.get("menu.help.docs"));
            mi.addActionListener(al);
            mi.setEnabled(true);
            menuHelp.add(mi);
            mi = new JMenuItem(ModuleLegacy.resources.get("menu.help.support"));
            mi.addActionListener(al);
            mi.setEnabled(true);
            menuHelp.add(mi);
            mi = new JMenuItem(ModuleLegacy.resources.get("menu.help.community"));
            mi.addActionListener(al);
            mi.setEnabled(true);
            menuHelp.add(mi);
            menuHelp.addSeparator();
        }
        else {
            mi = new JMenuItem("Getting Started Guide");
            // In L2w mode this single item calls L2Workstation directly instead of going through
            // the init listener.
            mi.addActionListener(e -> L2Workstation.launchGettingStarted(LisaFrame.getMe()));
            mi.setEnabled(true);
            menuHelp.add(mi);
            menuHelp.addSeparator();
        }
        mi = new JMenuItem(ModuleLegacy.resources.get("menu.help.about"));
        mi.addActionListener(al);
        mi.setEnabled(true);
        // The About item is created, wired and registered for zoom on every platform, but added to
        // the Help menu only when not on OS X.
        if (!Utilities.isOSX())
            menuHelp.add(mi);
        zoomDisableable.add(mi);
        mi = new JMenuItem(ModuleLegacy.resources.get("menu.help.runtimeinfo"));
        mi.addActionListener(al);
        mi.setEnabled(true);
        menuHelp.add(mi);
        zoomDisableable.add(mi);

        // The properties window item exists only outside L2w mode and starts disabled until
        // setEnablePropWindowItem turns it on; in L2w mode propWindowItem stays nilMenuItem.
        if (!Environment.isL2w()) {
            propWindowItem = new JMenuItem(ModuleLegacy.resources.get("menu.help.propertywindow"));
            propWindowItem.addActionListener(al);
            propWindowItem.setEnabled(false);
            // Shortcut is Shift plus the platform menu shortcut key plus P.
            propWindowItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.SHIFT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
            menuHelp.add(propWindowItem);
            zoomDisableable.add(propWindowItem);
        }

        regexWindowItem = new JMenuItem(ModuleLegacy.resources.get("menu.help.regex.window"));
        // An explicit command lets the listener match this item without depending on its localized
        // label.
        regexWindowItem.setActionCommand("ShowRegexWindow");
        regexWindowItem.addActionListener(al);
        menuHelp.add(regexWindowItem);
        zoomDisableable.add(regexWindowItem);

        menuHelp.addSeparator();

        // A separate enable-debug checkbox, distinct from the debug capture radio in
        // buildMessagesSystemMenu; setDebugOptionsEnabled does not touch it.
        JCheckBoxMenuItem cbmi = new JCheckBoxMenuItem(ModuleLegacy.resources.get("menu.help.enableDebug"));
        cbmi.addActionListener(al);
        cbmi.setEnabled(true);
        menuHelp.add(cbmi);

        mi = new JMenuItem(ModuleCore.resources.get("autogen.http.debug.HttpClientWireLogViewer.str.0"));
        mi.addActionListener(al);
        menuHelp.add(mi);

        // A second listener that stores the frame's most recent focus owner as its focused
        // component when the item fires, if that owner is a JComponent. In L2w mode this attaches
        // to nilMenuItem, which is never shown.
        propWindowItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Component comp = LisaFrame.getMe().getMostRecentFocusOwner();
                if(comp != null && comp instanceof JComponent){
                    LisaFrame.getMe().setFocusedComponent(comp);
                }
            }
        });

        // Menu item that shows the installed patches.
        patchesItem = new JMenuItem(ModuleLegacy.resources.get("menu.help.installed.patches"));
        // Command string the init listener matches to show the installed patches; the item is
        // registered for zoom disabling like the other Help entries.
        patchesItem.setActionCommand("ShowInstalledPatches");
        patchesItem.addActionListener(al);
        menuHelp.addSeparator();
        menuHelp.add(patchesItem);
        zoomDisableable.add(patchesItem);
    }

    /**
     * Adds the System menu. Outside L2w mode it holds Registry, Messages, Language, properties,
     * permissions and hot-deploy entries; in L2w mode it holds the service virtualization submenu
     * and Messages only.
     */
    private void buildSystemMenu(ActionListener al) {
        menuSys = new JMenu(ModuleLegacy.resources.get("menu.system"));
        menuSys.setMnemonic(ModuleLegacy.resources.get("menu.system.mnemonic").charAt(0));
        menuBar.add(menuSys);

        // The registry items are created once, then arranged by the current user's permissions;
        // updateMenus calls buildSystemRegistryMenu again on user change to redo that arrangement.
        if (!Environment.isL2w()) {
            // Registry Sub-Menu
            menuSysRegistry = new JMenu(ModuleLegacy.resources.get("menu.system.registry"));
            menuSys.add(menuSysRegistry);
            initializeSystemRegistryMenuItems(al);
            buildSystemRegistryMenu();
            menuSys.addSeparator();
        }
        else {
            // Service Registry Sub-Menu
            buildSystemRegistryMenuL2w(al);
        }


        buildMessagesSystemMenu(al);

        if(!Environment.isL2w()) {
            buildLanguageSystemMenu();

            menuSys.addSeparator();

            // The "editprops" command routes to the init listener.
            JMenuItem mi = new JMenuItem(ModuleLegacy.resources.get("menu.system.editlisaprops"));
            mi.setActionCommand("editprops");
            mi.addActionListener(al);
            menuSys.add(mi);
            zoomDisableable.add(mi);

            menuSys.addSeparator();

            // Starts disabled with an empty tooltip; setEnableViewSecurityPermissions enables it
            // and supplies the tooltip text.
            securityMenuItem = new JMenuItem(ModuleLegacy.resources.get("menu.system.viewpermissions"));
            securityMenuItem.setIcon(ModuleLegacy.resources.getIcon("icon.security"));
            securityMenuItem.setToolTipText("");
            securityMenuItem.setActionCommand("viewpermissions");
            securityMenuItem.setEnabled(false);
            securityMenuItem.addActionListener(new ViewSecurityPermissionsAction());
            menuSys.add(securityMenuItem);
            zoomDisableable.add(securityMenuItem);

            menuSys.addSeparator();
            mi = new JMenuItem(ModuleLegacy.resources.get("menu.system.add.to.hd"));
            mi.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Shows NeedJarPanel's dialog over the frame with the frame title and a
                    // resource message.
                    NeedJarPanel.doDialog(LisaFrame.getMe(), LisaFrame.getMe().getTitle(), ModuleCore.resources.get("autogen.gui.GuiMenuBar.str.16"), "");
                }
            });
            menuSys.add(mi);
            mi = new JMenuItem(ModuleLegacy.resources.get("menu.system.resetHot"));
            mi.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Browsing starts at the current hot deploy directory; a null result means the
                    // user cancelled and nothing changes.
                    String hd = Environment.getHotDeployPath();
                    File newhd = BrowseForStreamButton.browseForDirectory(LisaFrame.title, hd, null);
                    if (newhd == null)
                        return;
                    // A choice that is not an existing directory shows an error and leaves the hot
                    // deploy path unchanged.
                    if (!newhd.isDirectory() || !newhd.exists()) {
                        LisaGuiPanel.errorMsg(LisaFrame.getMe(), LisaFrame.title, ModuleCore.resources.get("autogen.gui.GuiMenuBar.str.17"));
                        return;
                    }
                    String hdpath = newhd.toString();
                    // The path change must come before the two refresh calls below, which read the
                    // new location.
                    Environment.changeHotDeployPath(hdpath);
                    cat.info(ModuleLegacy.resources.get("gui.menubar.hotreset"));

                    // since we've changed the lisa hotdeploy dir, this value is now probably wrong
                    DocPathHelp.setupDocViewer();
                    // refresh the classpath for the new hot deploy directory
                    ClasspathDlg.forceClasspathRefresh();
                }
            });
            menuSys.add(mi);
            // reset tools.jar, not in VSE
            if (!IS_VSE_EDITION) {
                // The reset tools.jar entry is added only outside the VSE edition.
                menuSys.addSeparator();
                mi = new JMenuItem(ModuleLegacy.resources.get("menu.system.resettoolsjar"));
                mi.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Opens ToolsJarDialog with the resource message and the current hot
                        // deploy path.
                        ToolsJarDialog.doDialog(LisaFrame.getMe(), ModuleITKOUtils.resources.get("toolsjar.needitmsg"), Environment.getHotDeployPath(), true);
                    }
                });
                menuSys.add(mi);
            }
        }
    }
    
    /**
     * L2W builds a service virtualization menu here, with connect and disconnect registry items.
     * @param al
     */
    private void buildSystemRegistryMenuL2w(ActionListener al) {

        // The submenu title comes from the ModuleL2W resources, unlike the Registry submenu built
        // outside L2w mode.
        menuSysRegistry = new JMenu(ModuleL2W.resources.get("menu.system.sv"));
        menuSys.add(menuSysRegistry);


        // Keeps Connect and Disconnect opposite each other: "REGISTRY_IS_ALIVE" disables Connect,
        // enables Disconnect and rebuilds Actions; the two not-alive values reverse the pair; any
        // other value leaves both alone. Registered before the items below exist, it reads the
        // fields only when an event arrives.
        L2WRegistryHeartBeat.retrieveInstance().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt != null) {
                    if (evt.getNewValue().equals("REGISTRY_IS_ALIVE")) {
                        connectRegistryMenuItem.setEnabled(false);
                        disConRegistryMenuItem.setEnabled(true);
                        // The light workstation's login tells no user change (setUser), so the
                        // Actions menu is rebuilt for its user here.
                        resetActionsMenu();
                    }
                    else if (evt.getNewValue().equals("REGISTRY_IS_NOT_ALIVE") || evt.getNewValue().equals("REGISTRY_IS_DISCONECTED")) {
                        connectRegistryMenuItem.setEnabled(true);
                        disConRegistryMenuItem.setEnabled(false);
                    }
                }
            }
        });

        // Connect starts enabled and Disconnect disabled; the heartbeat listener and
        // disableConnectRegistry and enableConnectRegistry switch the pair afterwards.
        connectRegistryMenuItem = new JMenuItem(ModuleL2W.resources.get("menu.system.registry.connect"));
        connectRegistryMenuItem.setActionCommand(EVENT_REGISTRY_CONNECT);
        connectRegistryMenuItem.addActionListener(al);
        connectRegistryMenuItem.setEnabled(true);
        menuSysRegistry.add(connectRegistryMenuItem);

        disConRegistryMenuItem = new JMenuItem(ModuleL2W.resources.get("menu.system.registry.disconnect"));
        disConRegistryMenuItem.setActionCommand(EVENT_REGISTRY_DISCONNECT);
        disConRegistryMenuItem.addActionListener(al);
        disConRegistryMenuItem.setEnabled(false);
        menuSysRegistry.add(disConRegistryMenuItem);
    }

    /**
     * One radio per language code from LocaleUtil, all in one ButtonGroup. The label is the
     * language name in the current default locale, so code "de" in an English session reads
     * "German".
     */
    private void buildLanguageSystemMenu() {
        // set language
        menuSys.addSeparator();

        JMenu menu = new JMenu(ModuleCore.resources.get("menu.system.language"));
        menuSys.add(menu);

        ButtonGroup buttonGroup = new ButtonGroup();
        String[] languages = LocaleUtil.getLanguages();
        for (final String s : languages) {
            // A language-only Locale, with country and variant left empty.
            final Locale l = new Locale(s);
            JRadioButtonMenuItem rbmi = new JRadioButtonMenuItem(l.getDisplayLanguage());
            rbmi.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The choice is saved first, then handleLanguageChanged decides whether to
                    // tell the user.
                    LocaleUtil.saveLocale(l);
                    handleLanguageChanged(l);
                }
            });
            // With a single language, its one radio is shown but disabled.
            rbmi.setEnabled(languages.length > 1);
            buttonGroup.add(rbmi);

            // The radio whose display name equals the default locale's starts selected; if none
            // matches, no radio is selected.
            if (Locale.getDefault().getDisplayLanguage().equals(l.getDisplayLanguage())) {
                buttonGroup.setSelected(rbmi.getModel(), true);
            }

            menu.add(rbmi);
        }
    }
    
    protected void handleLanguageChanged(Locale newLocale) {
        // Compares language codes only, so picking the language already in effect shows nothing.
        // Otherwise an information dialog appears; the running UI is not switched by this method.
        if (newLocale.getLanguage().equals(Locale.getDefault().getLanguage())) {
            return;
        }
        
        String title = ModuleCore.resources.get("menu.system.language.changed.title");
        String msg = ModuleCore.resources.get("menu.system.language.changed");
        JOptionPane.showMessageDialog(LisaFrame.getMe(), msg, title, JOptionPane.INFORMATION_MESSAGE);      
    }

    /**
     * Messages submenu: save and clear commands, then a capture-level submenu whose four radios
     * share one ButtonGroup with info selected first, plus a stack-trace checkbox. The info, debug
     * and stack-trace items are kept in fields for setDebugOptionsEnabled.
     */
    private void buildMessagesSystemMenu(ActionListener al) {
        menuSysMessages = new JMenu(ModuleLegacy.resources.get("menu.system.messages"));
        menuSys.add(menuSysMessages);
        JMenuItem mi = new JMenuItem(ModuleLegacy.resources.get("menu.system.messages.save"));
        mi.setActionCommand("saveSM");
        mi.addActionListener(al);
        mi.setEnabled(true);
        menuSysMessages.add(mi);
        mi = new JMenuItem(ModuleLegacy.resources.get("menu.system.messages.clear"));
        mi.setActionCommand("clearmessages");
        mi.addActionListener(al);
        mi.setEnabled(true);
        menuSysMessages.add(mi);

        ButtonGroup dbfb = new ButtonGroup();
        sysMessOpt = new JMenu(ModuleLegacy.resources.get("menu.system.messages.capture"));

        JRadioButtonMenuItem rmi = new JRadioButtonMenuItem(ModuleLegacy.resources.get("menu.system.messages.capture.ll-error"));
        rmi.setActionCommand("loglevelerror");
        rmi.addActionListener(al);
        rmi.setEnabled(true);
        sysMessOpt.add(rmi);
        dbfb.add(rmi);

        rmi = new JRadioButtonMenuItem(ModuleLegacy.resources.get("menu.system.messages.capture.ll-warn"));
        rmi.setActionCommand("loglevelwarn");
        rmi.addActionListener(al);
        rmi.setEnabled(true);
        sysMessOpt.add(rmi);
        dbfb.add(rmi);

        rmi = new JRadioButtonMenuItem(ModuleLegacy.resources.get("menu.system.messages.capture.ll-info"));
        rmi.setActionCommand("loglevelinfo");
        rmi.addActionListener(al);
        rmi.setEnabled(true);
        sysMessOpt.add(rmi);
        dbfb.add(rmi);
        // Kept so setDebugOptionsEnabled(false) can fall back to info, which is also the starting
        // selection.
        infoLevelItem = rmi;
        infoLevelItem.setSelected(true);

        rmi = new JRadioButtonMenuItem(ModuleLegacy.resources.get("menu.system.messages.capture.ll-debug"));
        rmi.setActionCommand("logleveldebug");
        rmi.addActionListener(al);
        rmi.setEnabled(true);
        // Debug capture is reachable with Shift plus the menu shortcut key plus D; the stack-trace
        // checkbox below uses E.
        rmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.SHIFT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
        sysMessOpt.add(rmi);
        dbfb.add(rmi);
        debugLevelItem = rmi;

        sysMessOpt.addSeparator();
        JCheckBoxMenuItem cbmi = new JCheckBoxMenuItem(ModuleLegacy.resources.get("menu.system.messages.capture.showstack"));
        cbmi.setActionCommand("loglevelshowstack");
        cbmi.addActionListener(al);
        cbmi.setEnabled(true);
        cbmi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.SHIFT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
        sysMessOpt.add(cbmi);
        // Not in the level ButtonGroup, so it can be checked together with any level.
        stackTraceItem = cbmi;

        menuSysMessages.addSeparator();
        menuSysMessages.add(sysMessOpt);
    }
    
    /**
     * Adds the toolbar style submenu to View, then the theme submenu in L2w mode or the model
     * toolbar submenu otherwise. It runs inside resetViewMenu's queued task on every View rebuild,
     * so new radios and groups are made on each call.
     */
    private void initToolbarSettingsMenu(ActionListener al) {
        JRadioButtonMenuItem rmi1;
        JRadioButtonMenuItem rmi2;
        JRadioButtonMenuItem rmi3;
        JRadioButtonMenuItem rmi4 = null;

        ButtonGroup lfb = new ButtonGroup();
        menuToolbarSettings = new JMenu(ModuleLegacy.resources.get("menu.view.tb-settings"));

        rmi1 = new JRadioButtonMenuItem(ModuleLegacy.resources.get("menu.view.tb-icon-text"));
        rmi1.setActionCommand("menu.view.tb-icon-text");
        rmi1.addActionListener(al);
        rmi1.setEnabled(true);
        // The saved setting is compared with each radio's localized label. Example: if
        // LisaFrame.tbSetting equals the tb-icon-only label, only rmi2 starts selected.
        rmi1.setSelected(LisaFrame.tbSetting != null && LisaFrame.tbSetting.equals(ModuleLegacy.resources.get("menu.view.tb-icon-text")));
        menuToolbarSettings.add(rmi1);
        lfb.add(rmi1);
        zoomDisableable.add(rmi1);

        rmi2 = new JRadioButtonMenuItem(ModuleLegacy.resources.get("menu.view.tb-icon-only"));
        rmi2.setActionCommand("menu.view.tb-icon-only");
        rmi2.addActionListener(al);
        rmi2.setEnabled(true);
        rmi2.setSelected(LisaFrame.tbSetting != null && LisaFrame.tbSetting.equals(ModuleLegacy.resources.get("menu.view.tb-icon-only")));
        menuToolbarSettings.add(rmi2);
        lfb.add(rmi2);
        zoomDisableable.add(rmi2);

        rmi3 = new JRadioButtonMenuItem(ModuleLegacy.resources.get("menu.view.tb-icon-small"));
        rmi3.setActionCommand("menu.view.tb-icon-small");
        rmi3.addActionListener(al);
        rmi3.setEnabled(true);
        rmi3.setSelected(LisaFrame.tbSetting != null && LisaFrame.tbSetting.equals(ModuleLegacy.resources.get("menu.view.tb-icon-small")));
        menuToolbarSettings.add(rmi3);
        lfb.add(rmi3);
        zoomDisableable.add(rmi3);
        
        rmi4 = new JRadioButtonMenuItem(ModuleLegacy.resources.get("menu.view.tb-no-tb"));
        rmi4.setActionCommand("menu.view.tb-no-tb");
        rmi4.addActionListener(al);
        rmi4.setEnabled(true);
        rmi4.setSelected(LisaFrame.tbSetting != null && LisaFrame.tbSetting.equals(ModuleLegacy.resources.get("menu.view.tb-no-tb")));
        menuToolbarSettings.add(rmi4);
        lfb.add(rmi4);
        zoomDisableable.add(rmi4);


        //no toolbar setting saved, default to the first option.
        if (LisaFrame.tbSetting == null || LisaFrame.tbSetting.trim().length() == 0) {
            // A null or blank setting selects the first radio; a non-blank setting that matches
            // none of the four labels leaves all four unselected.
            rmi1.setSelected(true);
        }

        // Appended after the items resetViewMenu added before calling this method.
        vmenu.add(menuToolbarSettings);

        if(Environment.isL2w()) {
            // L2W Theme
            // read system property for theme if present keep light theme as default
            currentTheme = System.getProperty("l2w.theme","light");
            // check for a persistence preference
            if (LisaPrefs.getPersistentPref("l2w.theme")!=null && LisaPrefs.getPersistentPref("l2w.theme") instanceof String) {
                //use persistence preference it is not null and it is instance of String
                currentTheme = (String) LisaPrefs.getPersistentPref("l2w.theme");
            }

            cat.debug("Current Theme at Menu is:["+currentTheme+"]");

            JRadioButtonMenuItem lightThemeJRadio = null;

            ButtonGroup lfb2 = new ButtonGroup();
            menuToolbarThemeSettings = new JMenu(ModuleL2W.resources.get("menu.view.theme.change"));

            JRadioButtonMenuItem darkThemeJRadio = new JRadioButtonMenuItem(ModuleL2W.resources.get("menu.view.theme.dark"));
            darkThemeJRadio.setActionCommand("menu.view.theme.dark");
            darkThemeJRadio.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Dark click with a saved preference: if "dark" is already saved only the
                    // same-theme message shows; otherwise "dark" is saved and the changed message
                    // shows. The listener only saves the preference and shows a message.
                    if(LisaPrefs.getPersistentPref("l2w.theme") != null){

                        if(LisaPrefs.getPersistentPref("l2w.theme").equals("dark")){

                            LisaGuiPanel.plainMsg(LisaFrame.getInstance(),ModuleL2W.resources.get("menu.view.theme.changed.dialog.title"),ModuleL2W.resources.get("menu.view.same.theme.changed.msg"));
                        }
                        else{
                            LisaPrefs.setPersistentPref("l2w.theme", "dark");
                            cat.debug("Setting Dark at Menu: TB_Theme_SETTING: "+LisaPrefs.getPersistentPref("l2w.theme")+"]");
                            LisaGuiPanel.plainMsg(LisaFrame.getInstance(),ModuleL2W.resources.get("menu.view.theme.changed.dialog.title"),ModuleL2W.resources.get("menu.view.theme.changed.msg"));
                        }
                    }
                    else {
                        // With no saved preference, dark is saved only when currentTheme is
                        // "light"; if the system property set anything else, the click saves
                        // nothing and shows nothing.
                        if(currentTheme.equals("light")){
                            LisaPrefs.setPersistentPref("l2w.theme", "dark");
                            cat.debug("Setting Dark at Menu: TB_Theme_SETTING: "+LisaPrefs.getPersistentPref("l2w.theme")+"]" );
                            LisaGuiPanel.plainMsg(LisaFrame.getInstance(),ModuleL2W.resources.get("menu.view.theme.changed.dialog.title"),ModuleL2W.resources.get("menu.view.theme.changed.msg"));
                        }
                    }
                }
            });
            darkThemeJRadio.setEnabled(true);
            // The starting selection follows currentTheme; a value other than "dark" or "light"
            // selects neither radio.
            darkThemeJRadio.setSelected("dark".equals(currentTheme));
            menuToolbarThemeSettings.add(darkThemeJRadio);
            lfb2.add(darkThemeJRadio);
            zoomDisableable.add(darkThemeJRadio);

            //Add Actions for Light theme
            lightThemeJRadio = new JRadioButtonMenuItem(ModuleL2W.resources.get("menu.view.theme.light"));
            lightThemeJRadio.setActionCommand("menu.view.theme.light");
            lightThemeJRadio.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Light click with a saved preference mirrors the dark case: the same-theme
                    // message if "light" is already saved, otherwise "light" is saved and the
                    // changed message shows.
                    if(LisaPrefs.getPersistentPref("l2w.theme") != null){

                        if(LisaPrefs.getPersistentPref("l2w.theme").equals("light")){
                            LisaGuiPanel.plainMsg(LisaFrame.getInstance(),ModuleL2W.resources.get("menu.view.theme.changed.dialog.title"),ModuleL2W.resources.get("menu.view.same.theme.changed.msg"));
                        }
                        else {
                            LisaPrefs.setPersistentPref("l2w.theme", "light");
                            cat.debug("Setting Light at Menu: TB_Theme_SETTING:["+LisaPrefs.getPersistentPref("l2w.theme")+"]" );
                            LisaGuiPanel.plainMsg(LisaFrame.getInstance(),ModuleL2W.resources.get("menu.view.theme.changed.dialog.title"),ModuleL2W.resources.get("menu.view.theme.changed.msg"));
                        }
                    }
                    else {
                        // With no saved preference light is saved; with a light current theme the
                        // "same theme" message is shown, because light is already in effect.
                        LisaPrefs.setPersistentPref("l2w.theme", "light");
                        LisaGuiPanel.plainMsg(LisaFrame.getInstance(),ModuleL2W.resources.get("menu.view.theme.changed.dialog.title"),ModuleL2W.resources.get(currentTheme.equals("light") ? "menu.view.same.theme.changed.msg" : "menu.view.theme.changed.msg"));
                    }
                }
            });
            lightThemeJRadio.setEnabled(true);
            lightThemeJRadio.setSelected("light".equals(currentTheme));
            menuToolbarThemeSettings.add(lightThemeJRadio);
            lfb2.add(lightThemeJRadio);
            zoomDisableable.add(lightThemeJRadio);

            // The theme submenu follows the toolbar submenu in the View menu.
            vmenu.add(menuToolbarThemeSettings);


        }
        if (!Environment.isL2w()) {
            // model editor toolbar icon size
            lfb = new ButtonGroup();
            // A new ButtonGroup, so the two model-toolbar radios are exclusive only with each
            // other and not with the four toolbar-style radios.
            menuModelToolbarSettings = new JMenu(ModuleLegacy.resources.get("menu.view.model.tb-settings"));
            
            rmi1 = new JRadioButtonMenuItem(ModuleLegacy.resources.get("menu.view.model.tb-icon-med"));
            rmi1.setActionCommand("menu.view.model.tb-icon-med");
            rmi1.addActionListener(al);
            rmi1.setEnabled(true);
            // Medium is selected when the model editor uses large icons, small otherwise.
            rmi1.setSelected(ModelEditor.isUseLargeIcons());
            menuModelToolbarSettings.add(rmi1);
            lfb.add(rmi1);
            zoomDisableable.add(rmi1);
            
            rmi2 = new JRadioButtonMenuItem(ModuleLegacy.resources.get("menu.view.model.tb-icon-small"));
            rmi2.setActionCommand("menu.view.model.tb-icon-small");
            rmi2.addActionListener(al);
            rmi2.setEnabled(true);
            rmi2.setSelected(!ModelEditor.isUseLargeIcons());
            menuModelToolbarSettings.add(rmi2);
            lfb.add(rmi2);
            zoomDisableable.add(rmi2);
            
            vmenu.add(menuModelToolbarSettings);
        }
    }

    /**
     * Has no body; the tab-change listener still calls it along with the other resets.
     */
    public static void resetHelpMenu() {
    }

    /**
     * This method resets the items on the actions menu when the current panel changes.
     */
    public static void resetActionsMenu() {
        // Work is queued with invokeLater, so the caller returns at once and the menu changes
        // later on the event thread, after events already queued.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    // The shared WSDL and mobile items are detached before clearOldMenu runs and
                    // are added back at the end of this task.
                    if (wsdlBundler != null) {
                        actionsMenu.remove(wsdlBundler);
                    }
                    if (!Environment.isL2w() && menuActionsMobile != null) {
                        actionsMenu.remove(menuActionsMobile);
                    }

                    LisaGuiPanel.clearOldMenu(actionsMenu);
                    if (!Environment.isL2w()) {
                        JMenuItem appActionsMenuItem = ProjectTreePanel.getAppActionsMenuItem();
                        if (appActionsMenuItem != null) {
                            actionsMenu.add(appActionsMenuItem);
                            actionsMenu.addSeparator();
                        }
                    }
    
                    LisaMainPanel lmps = LisaFrame.getLisaMainPanel();
                    // Without a main panel the task stops here, leaving only the app actions entry
                    // when there is one, and neither the WSDL nor the mobile item.
                    if (lmps == null) {
                        return;
                     }
                    IControlPanel controlPanel = lmps.getControlPanel();

                    // Only a selected LisaGuiPanel can contribute commands; any other selected
                    // component is treated like no selection.
                    LisaGuiPanel lmp = controlPanel.getSelectedComponent() instanceof LisaGuiPanel ? (LisaGuiPanel) controlPanel.getSelectedComponent() : null;

                    // With no LisaGuiPanel selected, the WSDL item is the only panel-related
                    // entry.
                    if (lmp == null) {
                        if (wsdlBundler != null) {
                            actionsMenu.add(wsdlBundler);
                        }
                    } else {
                        lmp.add2CommandsMenu(actionsMenu);
                        if (wsdlBundler != null) {
                            // Separates the panel commands from the WSDL item when the menu
                            // already has more than two entries. Example outside L2w mode: app
                            // actions item plus separator is 2, so a panel adding nothing gets no
                            // extra separator, while one panel command makes 3 and adds one.
                            if (actionsMenu.getItemCount() > 2) {
                                actionsMenu.addSeparator();
                            }
                            actionsMenu.add(wsdlBundler);
                        }
                    }

                    if (!Environment.isL2w()) {
                        // The mobile submenu goes last, and only outside L2w mode.
                        actionsMenu.add(menuActionsMobile);
                    }
                } catch (Exception ex) {
                    // A failure partway leaves the menu as far as it had been built; the error is
                    // logged with the bad-menu message.
                    cat.error(ModuleLegacy.resources.get("gui.menubar.badmenu"), ex);
                }
            }
        });
    }

    /***
     *This method resets the items on the view menu.
     */
    public void resetViewMenu() {
        // An instance method because it calls initToolbarSettingsMenu, which stores the theme in
        // this instance; it is reached from init and from updateMenus on user change.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    // get rid of any menu items dynamically added.
                    Component cRm[] = vmenu.getMenuComponents();
                    // Top-level View items leave zoomDisableable before the clear, so the list
                    // does not keep references to discarded items.
                    if (cRm != null) {
                        for (Component aCRm : cRm) {
                            zoomDisableable.remove(aCRm);
                        }
                    }
                    LisaGuiPanel.clearOldMenu(vmenu);


                    if (!Environment.isL2w()) {
                        if (!IS_VSE_EDITION) {
                            // The reporting entry appears only with the VIEW_REPORTS permission,
                            // and is shown disabled with a license tooltip when reporting is not
                            // licensed.
                            boolean hasReportingPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_REPORTS, false);
                            if (hasReportingPermission) {
                                JMenuItem rep = new JMenuItem(ModuleLegacy.resources.get("menu.view.reporting"));
                                rep.setIcon(ModuleLegacy.resources.getIcon("icon.viewreport"));
                                // The action command comes from a resource string, so the listener
                                // has to match on that resource value.
                                rep.setActionCommand(ModuleCore.resources.get("autogen.gui.GuiMenuBar.str.4"));

                                if (!FeatureMatrix.canDoReporting()) {
                                    rep.setEnabled(false);
                                    rep.setToolTipText(ModuleLegacy.resources.get("menu.system.repnolicTT"));
                                }

                                vmenu.add(rep);
                                zoomDisableable.add(rep);

                                rep.addActionListener(listener);
                            }
                        }

                        // CVS
                        JMenuItem mi;

                        // CVSmi is reassigned on every rebuild, even in the VSE edition where the
                        // item is never added; enableCVSmenuItem then changes an item that is not
                        // in the menu.
                        CVSmi = mi = new JMenuItem(ModuleLegacy.resources.get("menu.view.cvs"));
                        if (!IS_VSE_EDITION) { // CVS Launch not in VSE
                            mi.setIcon(ModuleLegacy.resources.getIcon("icon.scheduler"));
                            mi.addActionListener(new ActionListener() {
                                public void actionPerformed(ActionEvent e) {
                                    LisaFrame.getLisaMainPanel().doCVSDashboardPanel();
                                }
                            });
                            // Shown only with the CVS_DEPLOY_MONITOR permission, then disabled
                            // when CVS is not licensed.
                            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CVS_DEPLOY_MONITOR, false)) {
                                vmenu.add(mi);
                                zoomDisableable.add(mi);
                                if (!FeatureMatrix.canDoCVS()) {
                                    CVSmi.setEnabled(false);
                                    CVSmi.setToolTipText(ModuleLegacy.resources.get("menu.system.cvsnolic"));
                                }
                            }
                        }

                        // PF

                        PFCmi = mi = new JMenuItem(ModuleLegacy.resources.get("menu.view.pf"));
                        // PFCmi is also reassigned on every rebuild, but only added to the menu
                        // outside the VSE edition.
                        if (!IS_VSE_EDITION) { // Pathfinder Launch not in VSE
                            mi.setIcon(ModuleLegacy.resources.getIcon("icon.pathfinder.console.small"));
                            mi.addActionListener(new ActionListener() {
                                public void actionPerformed(ActionEvent e) {
                                    LisaFrame.getLisaMainPanel().doPathfinderConsolePanel();
                                }
                            });
                            vmenu.add(mi);
                            zoomDisableable.add(mi);
                            // The license check comes first, so without a license the license
                            // tooltip wins even if the permission is also missing.
                            if (!FeatureMatrix.canPathfinder()) {
                                PFCmi.setEnabled(false);
                                PFCmi.setToolTipText(ModuleLegacy.resources.get("menu.system.pfnolic"));
                            }else if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_PATHS, false)) {
                                PFCmi.setEnabled(false);
                                PFCmi.setToolTipText(ModuleCore.resources.get("autogen.gui.LisaGuiPanel.str.4"));
                            }
                        }
                        // Portal


                      DevTestPORTALmi = mi = new JMenuItem(ModuleLegacy.resources.get("menu.view.devtest.portal"));
                            // The portal entry is added outside L2w mode in every edition, with no
                            // permission or license check here.
                            mi.setIcon(ModuleLegacy.resources.getIcon("icon.devtest.portal.small"));
                            vmenu.add(mi);
                            mi.addActionListener(new ActionListener() {
                                public void actionPerformed(ActionEvent e) {
                                    LisaFrame.getLisaMainPanel().doDevTestPortalExternalLaunch();
                                }
                            });
                            zoomDisableable.add(mi);

                        vmenu.addSeparator();

                        // zoom mode
                        zoomToggle = mi = new JMenuItem(ModuleLegacy.resources.get("menu.view.toggleZoom"));
                        mi.setIcon(ModuleLegacy.resources.getIcon("icon.size-down"));
                        mi.setActionCommand("toggleZoom");
                        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.SHIFT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
                        mi.putClientProperty("MENU_ID", "toggleZoom");
                        mi.addActionListener(listener);
                        // The zoom toggle starts disabled until setZoomToggleEnabled; it is not
                        // put in zoomDisableable, so it stays usable while zoom mode switches off
                        // the rest. A click reaches both the init listener with "toggleZoom" and
                        // the direct zoomPanel call below.
                        mi.setEnabled(false);
                        mi.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
                                lmp.zoomPanel();
                            }
                        });
                        vmenu.add(mi);
                        vmenu.addSeparator();
                    }
                    // Here we add the tool bar menu
                    GuiMenuBar.this.initToolbarSettingsMenu(listener);

                    // The classpath viewer and external browser picker exist only outside L2w
                    // mode, and the browser item only on Unix systems other than OS X.
                    if (!Environment.isL2w()) {
                        // Classpath
                        vmenu.addSeparator();
                        JMenuItem mi = new JMenuItem(ModuleLegacy.resources.get("menu.view.classpath"));
                        mi.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                // Opens the classpath dialog with no filter applied.
                                ClasspathDlg dlg = ClasspathDlg.makeClasspathDlg(LisaFrame.getMe(), ClasspathFilter.getNoFilter());
                                SwingMisc.showDialogBox(LisaFrame.getMe(), dlg, true);
                            }
                        });
                        vmenu.add(mi);

                        if (Utilities.isUnix() && !Utilities.isOSX()) {
                            mi = new JMenuItem(ModuleLegacy.resources.get("menu.view.setExtBrowser"));
                            mi.setActionCommand("setextbrowser");
                            mi.addActionListener(listener);
                            mi.setEnabled(true);
                            vmenu.addSeparator();
                            vmenu.add(mi);
                            zoomDisableable.add(mi);
                        }
                    }

                } catch (Exception ex) {
                    // Items added before a failure stay in the View menu; the error is logged.
                    cat.error(ModuleLegacy.resources.get("gui.menubar.badmenu"), ex);
                }
            }
        });
    }

    /***
     *This method resets the items on the history menu.
     */
    public static void resetHistoryMenu() {
        // Runs only in L2w mode; elsewhere the call does nothing.
        if (Environment.isL2w()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    try {
                        // get rid of any menu items dynamically added.
                        Component cRm[] = historyMenu.getMenuComponents();
                        // Items leave zoomDisableable before the clear, as in the other reset
                        // methods.
                        if (cRm != null) {
                            for (Component aCRm : cRm) {
                                zoomDisableable.remove(aCRm);
                            }
                        }
                        LisaGuiPanel.clearOldMenu(historyMenu);

                        // The same Back and Forward objects are re-added on each rebuild, so their
                        // accelerators and listeners carry over.
                        historyMenu.add(back);
                        historyMenu.add(forward);
                        // Called inside the queued task, after the items are back in the menu.
                        updateHistoryButtons();
                    } catch (Exception ex) {
                        cat.error(ModuleLegacy.resources.get("gui.menubar.badmenu"), ex);
                    }
                }
            });
        }
    }

    /**
     * The enabled-state listeners last attached to a project's navigation actions, kept so the
     * next updateHistoryButtons call can remove them.
     */
    protected static PropertyChangeListener forwardPropChangeListener;
    protected static PropertyChangeListener backPropChangeListener;
    /**
     * The project whose navigation actions Back and Forward currently forward to; null when none
     * is attached.
     */
    private static Project historyProject;

    /**
     * Every call first detaches the navigation actions and enable listeners of the project used
     * last, then attaches those of the current project. Only the latest property listener is kept
     * in the static fields.
     */
    public static void updateHistoryButtons() {
        // Does nothing outside L2w mode or before the main panel exists.
        if (Environment.isL2w() && LisaFrame.getLisaMainPanel() != null) {
            Project currentProject = LisaFrame.getLisaMainPanel().getCurrentProject();
            // Detaching first means a repeat call for the same project leaves one listener of each
            // kind, not two.
            if (historyProject != null) {
                back.removeActionListener(historyProject.getNavigationManager().getBackAction());
                forward.removeActionListener(historyProject.getNavigationManager().getForwardAction());
                if (backPropChangeListener != null) {
                    historyProject.getNavigationManager().getBackAction().removePropertyChangeListener(backPropChangeListener);
                }
                if (forwardPropChangeListener != null) {
                    historyProject.getNavigationManager().getForwardAction().removePropertyChangeListener(forwardPropChangeListener);
                }
            }
            if (currentProject != null) {
                historyProject = currentProject;
                back.addActionListener(currentProject.getNavigationManager().getBackAction());
                back.setEnabled(currentProject.getNavigationManager().getBackAction().isEnabled());
                // The lambda captures currentProject, so it keeps mirroring that project's Back
                // action until a later call removes it.
                currentProject.getNavigationManager().getBackAction().addPropertyChangeListener(backPropChangeListener = evt -> {
                    if ("enabled".equals(evt.getPropertyName())) {
                        back.setEnabled(currentProject.getNavigationManager().getBackAction().isEnabled());
                    }
                });
                forward.addActionListener(currentProject.getNavigationManager().getForwardAction());
                forward.setEnabled(currentProject.getNavigationManager().getForwardAction().isEnabled());
                currentProject.getNavigationManager().getForwardAction().addPropertyChangeListener(forwardPropChangeListener = evt -> {
                    if ("enabled".equals(evt.getPropertyName())) {
                        forward.setEnabled(currentProject.getNavigationManager().getForwardAction().isEnabled());
                    }
                });
            } else {
                // No current project: the listeners were detached above, so only disable the items.
                backPropChangeListener = null;
                if (back != null) {
                    back.setEnabled(false);
                }
                forwardPropChangeListener = null;
                if (forward != null) {
                    forward.setEnabled(false);
                }
                historyProject = null;
            }
        }
    }

    /**
     * Tooltip delays captured when the class loads; resetFileMenu restores them on every File
     * rebuild, undoing any later change to the shared ToolTipManager delays.
     */
    private static int tbReshowdelay = javax.swing.ToolTipManager.sharedInstance().getReshowDelay();
    private static int tbInitialdelay = javax.swing.ToolTipManager.sharedInstance().getInitialDelay();

    /***
     *This method resets the items on the file menu when the selected application tab changes.
     */
    public static void resetFileMenu() {
        // Rebuilds File on the event thread. Order: strip the old items, add the New and Open part
        // for the edition or mode, then Save and Close items, then Exit, then let the selected
        // panel set up its file items.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    // restore the tool tip delays
                    javax.swing.ToolTipManager.sharedInstance().setReshowDelay(tbReshowdelay);
                    javax.swing.ToolTipManager.sharedInstance().setInitialDelay(tbInitialdelay);

                    // get rid of any menu items dynamically added.
                    Component cRm[] = menuFile.getMenuComponents();
                    // Each old top-level item leaves the zoom list before the menu is cleared.
                    if (cRm != null) {
                        for (Component aCRm : cRm) {
                            zoomDisableable.remove(aCRm);
                            if (aCRm instanceof JMenuItem) // remove the old listeners to avoid duplicate handler registration
                            {
                                JMenuItem mi = (JMenuItem) aCRm;
                                ActionListener[] all = mi.getListeners(ActionListener.class);
                                for (ActionListener actionListener : all) {
                                    mi.removeActionListener(actionListener);
                                }
                            }
                        }
                    }
                    LisaGuiPanel.clearOldMenu(menuFile);

                    // VSE edition: a New item with command "VSE_REC" and an empty Open submenu.
                    if (IS_VSE_EDITION) {
                        vseNew = new JMenuItem(ModuleLegacy.resources.get("menu.new.title"));
                        vseNew.setActionCommand("VSE_REC");
                        vseNew.addActionListener(listener);
                        menuFile.add(vseNew);

                        // Items of the old Open submenu leave the zoom list before the field gets
                        // a new menu.
                        cleanUpMenuItems(fileOpenMenu);
                        fileOpenMenu = new JMenu(ModuleLegacy.resources.get("gui.menubar.open"));
                        fileOpenMenu.putClientProperty("MENU_ID", "Open");
                        fileOpenMenu.setMnemonic('o');
                        menuFile.add(fileOpenMenu);
                    }
                    else if (!Environment.isL2w()) {
                        // NEW MENU
                        menuFile.add(getFileNew(listener));
                        // getFileNew replaced fileNewMenu, so this enables the new submenu, not
                        // the old one.
                        fileNewMenu.setEnabled(true);

                        // OPEN MENU
                        menuFile.add(getFileOpen());
                    }
                    else if (Environment.isL2w()) {
                        // New Project in L2w mode: once closeApplication returns true, it picks
                        // the first free UntitledProjectN folder under the app data Projects
                        // directory, creates and opens it with the frame hidden, then opens a
                        // transaction bundle editor.
                        fileNew = new JMenuItem("New Project");
                        fileNew.addActionListener(e -> {
                            if (LisaFrame.getMe().closeApplication()) {
                                LisaFrame.getMe().setVisible(false);
                                String dirLocation = Environment.getAppDataDir() + File.separator + "Projects";
                                // Backslashes in the base directory string become forward slashes.
                                dirLocation = StringUtils.replace(dirLocation, "\\", "/");
                                String name = "UntitledProject";
                                int i = 1;
                                // Counting starts at 1: if UntitledProject1 and UntitledProject2
                                // exist, the loop stops at 3 and the project is named
                                // UntitledProject3.
                                File dir = new File(dirLocation, name + i);
                                while (dir.exists()) {
                                    cat.info("project directory already existed for " + name + i);
                                    i++;
                                    dir = new File(dirLocation, name + i);
                                }
                                name += i;
                                LisaFrame.getMe().openProject(ProjectManager.createNewProject(name, dirLocation).getAbsoluteProjectPath());
                                LisaFrame.getMe().setVisible(true);
                                // A null file goes through to setTransactionBundleEditorTTPanel,
                                // and the editor's id then replaces it; the call uses the
                                // NavigationManager of the project just opened, as the current
                                // project.
                                loadTransactionBundleIntoEditor(null);
                            }
                        });

                        // Open in L2w mode starts browsing at the saved last project path, falling
                        // back to BrowseForStreamButton's stored path; a cancelled browse returns
                        // without change.
                        fileOpen = new JMenuItem("Open...");
                        fileOpen.addActionListener(e -> {
                            String lastProjectPath = (String) LisaPrefs.getPersistentPref("lisa.project.lastPath");
                            if (lastProjectPath == null) {
                                lastProjectPath = BrowseForStreamButton.getLastPath(1);
                            }
                            File folder = BrowseForStreamButton.browseForFileOrDirectory(ModuleCore.resources.get("autogen.gui.GuiMenuBar.str.26"), lastProjectPath, LisaFrame.getMe());
                            if (folder == null) {
                                return;
                            }
                            // isAProject returns the project file for the chosen folder or file,
                            // or null when none is found.
                            File file = ProjectManager.isAProject(folder);
                            // The message box is shown when no project was found; a refused close
                            // does nothing.
                            if (file == null) {
                                JOptionPane.showMessageDialog(LisaFrame.getMe(), "File was not in a project", "Open Project", JOptionPane.ERROR_MESSAGE);
                            } else if (LisaFrame.getMe().closeApplication()) {
                                // The frame is hidden while the project is swapped and shown again
                                // afterwards.
                                LisaFrame.getMe().setVisible(false);
                                LisaFrame.getMe().openProject(file.getAbsolutePath());
                                LisaFrame.getMe().setVisible(true);
                            }
                        });

                        // Open Recent lists the remembered "Projects" paths except the first,
                        // keeping only those still recognised as projects. subList from min(size,
                        // 1): a list of 3 yields entries 2 and 3; an empty list yields nothing.
                        fileOpenRecentMenu = new JMenu("Open Recent");
                        List<String> recentsList = PrefillCombo.makePefillList("Projects", null, null, LisaPrefs.getLisaPrefsObj(), true);
                        recentsList.subList(StrictMath.min(recentsList.size(), 1), recentsList.size())
                                .stream()
                                .filter(s -> null != ProjectManager.isAProject(new File(s)))
                                .forEach(projectPath -> {
                                    // The label is the text after the last separator, e.g.
                                    // "/data/Projects/Demo" gives "Demo"; a path with no separator
                                    // is used whole.
                                    fileOpenRecentMenu.add(new AbstractAction(projectPath.substring(projectPath.lastIndexOf(File.separator) + 1)) {
                                        {
                                            String shortDescription = projectPath;
                                            int endIndex = projectPath.lastIndexOf(File.separator);
                                            // The tooltip is the parent part of the path, so
                                            // "/data/Projects/Demo" gives "/data/Projects"; a
                                            // separator at index 0 leaves the full path.
                                            if (endIndex > 0) {
                                                shortDescription = projectPath.substring(0, endIndex);
                                            }
                                            putValue(SHORT_DESCRIPTION, shortDescription);
                                        }

                                        @Override
                                        public void actionPerformed(ActionEvent e) {
                                            // Opening a recent project follows the same close,
                                            // hide, open, show sequence as the Open item.
                                            if (LisaFrame.getMe().closeApplication()) {
                                                LisaFrame.getMe().setVisible(false);
                                                LisaFrame.getMe().openProject(projectPath);
                                                LisaFrame.getMe().setVisible(true);
                                            }
                                        }
                                    });
                                });
                        // L2w File menu order: New Project, Open, Open Recent.
                        menuFile.add(fileNew);
                        menuFile.add(fileOpen);
                        menuFile.add(fileOpenRecentMenu);
                    }

                    // SAVE, CLOSE, EXIT MENUS
                    if (!Environment.isL2w()) {
                        menuFile.addSeparator();
                        // Save and Save As start disabled; the selected panel's setupFileMenu may
                        // enable them.
                        save = new JMenuItem(ModuleLegacy.resources.get("menu.save"));
                        save.setMnemonic(ModuleLegacy.resources.get("menu.save.mnemonic").charAt(0));
                        // Save uses the menu shortcut key plus S; Save As adds Shift.
                        save.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
                        save.setEnabled(false);
                        menuFile.add(save);
                        zoomDisableable.add(save);

                        saveAs = new JMenuItem(ModuleLegacy.resources.get("menu.saveas"));
                        saveAs.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.SHIFT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
                        saveAs.setEnabled(false);
                        menuFile.add(saveAs);
                        zoomDisableable.add(saveAs);

                        menuFile.addSeparator();
                        close = new JMenuItem(ModuleLegacy.resources.get("menu.close"));
                        // Close uses the menu shortcut key plus F4, and Close All the menu
                        // shortcut key plus F5.
                        close.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
                        close.setEnabled(false);
                        if (Environment.isL2w()) {
                            new Exception("TODO close action handles as a navigation event").printStackTrace();
                        }

                        menuFile.add(close);
                        zoomDisableable.add(close);

                        closeAll = new JMenuItem(ModuleLegacy.resources.get("menu.closeall"));
                        closeAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
                        // Close All fires the init listener; its enabled state is decided further
                        // down from the tab count.
                        closeAll.addActionListener(listener);
                        menuFile.add(closeAll);
                        zoomDisableable.add(closeAll);
                    }

                    if (Environment.isL2w()) {
                        menuFile.addSeparator();
                        // L2w mode gets Close Project instead of the Save and Close items.
                        closeProject = new JMenuItem(ModuleL2W.resources.get("menu.closeproject"));
                        closeProject.addActionListener(listener);
                        menuFile.add(closeProject);
                        zoomDisableable.add(closeProject);
                    }

                    // Exit is not added on OS X
                    if (!Utilities.isOSX()) {
                        menuFile.addSeparator();
                    }
                    // The Exit item is created and wired on every platform but added only off OS
                    // X, after the separator above.
                    JMenuItem mi = new JMenuItem(ModuleLegacy.resources.get("menu.exit"));
                    mi.addActionListener(listener);
                    if (!Utilities.isOSX()) {
                        menuFile.add(mi);
                    }

                    // There is no null check here: a missing main panel throws, the catch below
                    // logs it, and File keeps only the items already added.
                    LisaMainPanel lmps = LisaFrame.getLisaMainPanel();

                    IControlPanel controlPanel = lmps.getControlPanel();
                    // Example: a single open tab gives a count of 1 and disables Close All; two or
                    // more enable it.
                    if (controlPanel.getTabCount() < 2) {
                        // Disable close all if there is only one instance of editor running.
                        closeAll.setEnabled(false);
                    } else
                        closeAll.setEnabled(true);

                    // The save button is turned off first and then mirrors the Save item once the
                    // panel has set it up, so with no LisaGuiPanel selected it stays off.
                    lmps.enableSaveButton(false);
                    LisaGuiPanel lmp = controlPanel.getSelectedComponent() instanceof LisaGuiPanel ? (LisaGuiPanel) controlPanel.getSelectedComponent() : null;

                    if (lmp != null) {
                        // refresh the parameters of the sub test case steps
                        if (lmp instanceof TestCaseEditor && ((TestCaseEditor) lmp).getTestCaseInfo() != null) {
                            // For a selected test case, each node whose type string is the
                            // ExecSubProcessNode class name is cast to ExecSubProcessController,
                            // and its editor refreshes parameters when a sub test case is set.
                            List<TestNodeInfo> list = ((TestCaseEditor) lmp).getTestCaseInfo().getNodes();
                            for (TestNodeInfo info1 : list) {
                                String type = info1.getType();
                                if (type.equals("com.obvelor.lisa.utils.ExecSubProcessNode")) {
                                    ExecSubProcessController controller = (ExecSubProcessController) info1;
                                    if (controller.getSubTestCase() != null) {
                                        ExecSubProcessEditor each = (ExecSubProcessEditor) controller.getEditor();
                                        each.refreshParams(true);
                                    }
                                }
                            }
                        }

                        // The panel gets a new Open item plus the shared Save, Save As, Close and
                        // Close All items and sets their state and actions.
                        lmp.setupFileMenu(new JMenuItem(ModuleLegacy.resources.get("menu.open")), save, saveAs, close, closeAll);
                        lmps.enableSaveButton(save.isEnabled());
                    }
                } catch (Exception ex) {
                    cat.error(ModuleLegacy.resources.get("gui.menubar.badmenu"), ex);
                }
                // Runs after the try, so the menu metadata pass happens even when the rebuild
                // failed; it is skipped in L2w mode.
                if (!Environment.isL2w()) {
                    MenuUtil.INSTANCE.processMenuMeta(menuBar);
                }
            }
        });
    }

    //--------------------------------------------------------------------------
    // PREFILL MENU

    private static final ActionListener pfTCListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            try {
                JMenuItem mi = (JMenuItem) e.getSource();
                String tc = mi.getText();
                // The file spec is the menu item's own text. Any failure, including a bad cast, is
                // logged and reported to the user.
                handleWriteWarning(StreamHelp.figureOutTypeOfFileSpec(tc), tc);
                loadTestCaseIntoEditor(tc);
            } catch (Throwable tw) {
                cat.error("Error trying to open prefill tc file.", tw);
                LisaGuiPanel.errorMsg(LisaFrame.getMe(), ModuleCore.resources.get("autogen.gui.GuiMenuBar.str.28"), ModuleCore.resources.get("autogen.gui.GuiMenuBar.str.29"));
            }
        }
    };


    /**
     * Browse variant for test cases: the action command names a stream type that StreamHelp
     * converts, and fileOpen asks for a file of that type; a null result stops here.
     */
    private static final ActionListener oTCListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            int streamType = StreamHelp.convertStringToType(e.getActionCommand());
            String tcFile = TestCaseEditor.fileOpen(streamType, TestCaseTypeData.Type.TEST_CASE);
            if (tcFile == null) {
                return; // cancelled or error
            }
            handleWriteWarning(streamType, tcFile);
            loadTestCaseIntoEditor(tcFile);
        }
    };

    /**
     * Remembered project entry: the item text is the project directory; a path no longer
     * recognised as a project is ignored without a message, and any thrown error is logged and
     * reported.
     */
    private static final ActionListener pfProjectListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            try {
                JMenuItem mi = (JMenuItem) e.getSource();
                String project = mi.getText();
                File projDir = new File(project);
                if (ProjectManager.isAProject(projDir) != null) {
                    LisaFrame.getLisaMainPanel().openProject(ProjectManager.loadProject(projDir));
                }
            } catch (Throwable tw) {
                cat.error("Error trying to open prefill tc file.", tw);
                LisaGuiPanel.errorMsg(LisaFrame.getMe(), ModuleCore.resources.get("autogen.gui.GuiMenuBar.str.28"), ModuleCore.resources.get("autogen.gui.GuiMenuBar.str.29"));
            }
        }
    };

    /**
     * Browse variant for projects: an unrecognised choice shows an error; otherwise the parent of
     * what isAProject returned is saved as the next starting path, so a returned
     * /data/Projects/Demo saves /data/Projects.
     */
    private static final ActionListener oProjectListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            String lastProjectPath = (String) LisaPrefs.getPersistentPref("lisa.project.lastPath");
            if (lastProjectPath == null) {
                lastProjectPath = BrowseForStreamButton.getLastPath(1);
            }
            File folder = BrowseForStreamButton.browseForFileOrDirectory(ModuleCore.resources.get("autogen.gui.GuiMenuBar.str.26"), lastProjectPath, LisaFrame.getMe());
            if(folder == null){
                return;
            }

            File projectDir = ProjectManager.isAProject(folder);
            if (projectDir == null) {
                // issue error msg and return.
                LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleLegacy.resources.get("gui.lmp.openproject.error.title"), ModuleLegacy.resources.get("gui.lmp.openproject.error"));
                return;
            }
            LisaPrefs.setPersistentPref("lisa.project.lastPath", projectDir.getParentFile().getAbsolutePath());
            LisaFrame.getLisaMainPanel().openProject(ProjectManager.loadProject(projectDir));
        }
    };

    /**
     * Opens the MAR info editor in the main panel. On failure it logs and returns null; otherwise
     * it asks the quick start panel, when present, to reset and returns the editor.
     */
    public static MARInfoEditor loadMARInfoIntoEditor(String file) {
        LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
        MARInfoEditor marInfoEditor = lmp.setMARInfoEditorPanel(file);
        if (marInfoEditor == null) {
            cat.error(ModuleLegacy.resources.get("gui.menubar.mariednotstarted"));
            return null;
        }

        QuickStartPanel qsp = lmp.getControlPanel().getQuickStartPanel();
        if (qsp != null)
            qsp.resetNeeded();

        return marInfoEditor;
    }

    /**
     * Same steps for a test case; null means setTestCaseEditorTTPanel did not start an editor.
     */
    public static TestCaseEditor loadTestCaseIntoEditor(String file) {
        LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
        TestCaseEditor tce = lmp.setTestCaseEditorTTPanel(file);
        if (tce == null) {
            cat.error(ModuleLegacy.resources.get("gui.menubar.ednotstarted"));
            return null;
        }

        QuickStartPanel qsp = lmp.getControlPanel().getQuickStartPanel();
        if (qsp != null)
            qsp.resetNeeded();

        return tce;
    }

    /**
     * Does not open the editor itself: it gives a Navigator to the current project's
     * NavigationManager, whose go() opens it and returns the editor title or "Error". A current
     * project is required, or the call chain throws NullPointerException.
     */
    public static void loadTransactionBundleIntoEditor(final String file) {
        LisaFrame.getLisaMainPanel().getCurrentProject().getNavigationManager().go(new NavigationManager.Navigator() {
            // Starts as the given file, which may be null, and is replaced by the editor's id once
            // go() succeeds.
            private String id = file;

            @Override
            public String go() {
                LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
                TransactionBundleEditor tce = lmp.setTransactionBundleEditorTTPanel(id);
                if (tce == null) {
                    cat.error(ModuleLegacy.resources.get("gui.menubar.ednotstarted"));
                    return "Error";
                }
                id = tce.getId();

                QuickStartPanel qsp = lmp.getControlPanel().getQuickStartPanel();
                if (qsp != null)
                    qsp.resetNeeded();

                return tce.getTitle();
            }

            @Override
            public String getId() {
                return id;
            }

            @Override
            public void idChanged(String oldId, String newId) {
                // A rename is followed only when the old id is the one this navigator holds.
                if (id.equals(oldId))
                    id = newId;
            }
        });
    }

    /**
     * Same pattern for recordings: bundleId is fixed, while id follows the editor's id and
     * renames.
     */
    public static void loadRecordingIntoEditor(final String file, final String bundleId) {
        LisaFrame.getLisaMainPanel().getCurrentProject().getNavigationManager().go(new NavigationManager.Navigator() {
            private String id = file;

            @Override
            public String go() {
                LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
                RecordingEditor tce = lmp.setRecordingEditorTTPanel(id, bundleId);
                if (tce == null) {
                    cat.error(ModuleLegacy.resources.get("gui.menubar.ednotstarted"));
                    return "Error";
                }
                id = tce.getId();

                QuickStartPanel qsp = lmp.getControlPanel().getQuickStartPanel();
                if (qsp != null)
                    qsp.resetNeeded();

                return tce.getTitle();
            }

            @Override
            public String getId() {
                return id;
            }

            @Override
            public void idChanged(String oldId, String newId) {
                if (id.equals(oldId))
                    id = newId;
            }
        });
    }

    public static void loadExplorer() {
        // The cast selects the String overload; a bare null would be ambiguous between the String
        // and HistoricalTransaction versions.
        loadExplorer((String) null);
    }

    /**
     * Every Explorer navigator reports the Explorer class name as its id, whatever it opens, and
     * does not follow renames.
     */
    public static void loadExplorer(final String file) {
        LisaFrame.getLisaMainPanel().getCurrentProject().getNavigationManager().go(new NavigationManager.Navigator() {
            @Override
            public String go() {
                LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
                Explorer tce = lmp.setExplorerTTPanel(file);
                if (tce == null) {
                    cat.error(ModuleLegacy.resources.get("gui.menubar.ednotstarted"));
                    return "Error";
                }
                return tce.getTitle();
            }

            @Override
            public String getId() {
                return Explorer.class.getName();
            }
        });
    }

    /**
     * Same as the String version but opens a historical transaction; the id is again the Explorer
     * class name.
     */
    public static void loadExplorer(final TransactionShelf.HistoricalTransaction file) {
        LisaFrame.getLisaMainPanel().getCurrentProject().getNavigationManager().go(new NavigationManager.Navigator() {
            @Override
            public String go() {
                LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
                Explorer tce = lmp.setExplorerTTPanel(file);
                if (tce == null) {
                    cat.error(ModuleLegacy.resources.get("gui.menubar.ednotstarted"));
                    return "Error";
                }
                return tce.getTitle();
            }

            @Override
            public String getId() {
                return Explorer.class.getName();
            }
        });
    }

    /**
     * Virtual service navigator: the id is the file path, which projectMoved rebases onto the new
     * project directory and idChanged updates on rename.
     */
    public static void loadVirtualServiceIntoEditor(final String file) {
        LisaFrame.getLisaMainPanel().getCurrentProject().getNavigationManager().go(new NavigationManager.Navigator() {
            private String navFile = file;

            @Override
            public String go() {
                LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
                VirtualServiceEditor tce = lmp.setVirtualServiceEditorTTPanel(navFile);
                if (tce == null) {
                    cat.error(ModuleLegacy.resources.get("gui.menubar.ednotstarted"));
                    return "Error";
                }
                QuickStartPanel qsp = lmp.getControlPanel().getQuickStartPanel();
                if (qsp != null)
                    qsp.resetNeeded();
                return tce.getTitle();
            }

            @Override
            public String getId() {
                return navFile;
            }

            @Override
            public void projectMoved(Path oldProjectBasePath, Path newProjectBasePath) {
                // The stored path becomes a Path, is rebased from the old to the new project base
                // by FileHelper.changePathBase, and is stored back as a string.
                Path navFilePath = FileSystems.getDefault().getPath(navFile);
                navFilePath = FileHelper.changePathBase(navFilePath, oldProjectBasePath, newProjectBasePath);
                navFile = navFilePath.toString();
            }

            @Override
            public void idChanged(String oldId, String newId) {
                if (navFile.equals(oldId))
                    navFile = newId;
            }
        });
    }

    /**
     * Same navigator as the virtual service one, used for test case suite archives.
     */
    public static void loadTestCaseSuiteIntoEditor(final String file) {
        LisaFrame.getLisaMainPanel().getCurrentProject().getNavigationManager().go(new NavigationManager.Navigator() {
            private String navFile = file;

            @Override
            public String go() {
                LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
                TestCaseSuiteEditor tce = lmp.setTestCaseSuiteEditorTTPanel(navFile);
                if (tce == null) {
                    cat.error(ModuleLegacy.resources.get("gui.menubar.ednotstarted"));
                    return "Error";
                }
                QuickStartPanel qsp = lmp.getControlPanel().getQuickStartPanel();
                if (qsp != null)
                    qsp.resetNeeded();
                return tce.getTitle();
            }

            @Override
            public String getId() {
                return navFile;
            }

            @Override
            public void projectMoved(Path oldProjectBasePath, Path newProjectBasePath) {
                Path navFilePath = FileSystems.getDefault().getPath(navFile);
                navFilePath = FileHelper.changePathBase(navFilePath, oldProjectBasePath, newProjectBasePath);
                navFile = navFilePath.toString();
            }

            @Override
            public void idChanged(String oldId, String newId) {
                if (navFile.equals(oldId))
                    navFile = newId;
            }
        });
    }

    /**
     * Remembered run document entry: the item text is the file spec; the write warning comes
     * first, then the editor opens. Exceptions are not caught here, unlike the test case entry.
     */
    private static final ActionListener pfRunListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            JMenuItem mi = (JMenuItem) e.getSource();
            String run = mi.getText();
            handleWriteWarning(StreamHelp.figureOutTypeOfFileSpec(run), run);
            loadRunDocIntoEditor(run);
        }
    };

    /**
     * Browse variant: stream type from the action command, file chosen by RunDocEditor.fileOpen;
     * null stops.
     */
    private static final ActionListener oRunListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            int type = StreamHelp.convertStringToType(e.getActionCommand());
            String file = RunDocEditor.fileOpen(type);
            if (file == null) {
                return; // cancelled or error
            }
            handleWriteWarning(type, file);
            loadRunDocIntoEditor(file);
        }
    };

    /**
     * Opens the run document editor; a failed quick start reset is logged and the editor is still
     * returned.
     */
    public static RunDocEditor loadRunDocIntoEditor(String file) {
        LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
        RunDocEditor rde = lmp.setRunEditorPanel(file);
        if (rde == null) {
            cat.error(ModuleLegacy.resources.get("gui.menubar.runednotstarted"));
            return null;
        }
        try {
            QuickStartPanel qsp = lmp.getControlPanel().getQuickStartPanel();
            if (qsp != null)
                qsp.resetNeeded();
        } catch (Exception e1) {
            cat.error(ModuleLegacy.resources.get("gui.menubar.rundocprob") + " " + e1.getMessage(), e1);
        }
        return rde;
    }

    /**
     * Remembered suite entry, handled like the run document entry.
     */
    private static final ActionListener pfSuiteListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            JMenuItem mi = (JMenuItem) e.getSource();
            String suite = mi.getText();
            handleWriteWarning(StreamHelp.figureOutTypeOfFileSpec(suite), suite);
            loadSuiteDocIntoEditor(suite);
        }
    };

    private static final ActionListener oSuiteListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            int type = StreamHelp.convertStringToType(e.getActionCommand());
            String file = SuiteEditor.fileOpen(type);
            if (file == null) {
                return; // cancelled or error
            }
            handleWriteWarning(type, file);
            loadSuiteDocIntoEditor(file);
        }
    };

    /**
     * Reuses an editor already open for this file by selecting its tab. Otherwise it creates one,
     * returns null if that editor was closed during creation, and calls load(file) itself; a load
     * failure is logged and the editor is still returned.
     */
    public static SuiteEditor loadSuiteDocIntoEditor(String file) {
        LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
        SuiteEditor se = SuiteEditor.findExistingSuiteEditor(file);

        // bring an already open editor for this file to the front
        if (se != null) {
            lmp.setSelectedAppTab(se);
            return se;
        }

        se = lmp.setSuiteEditorPanel(file);
        if (se == null) {
            cat.error(ModuleLegacy.resources.get("gui.menubar.suiteprob"));
            return null;
        }
        if (se.isClosed()) {
            // editor was closed while opening
            return null;
        }
        try {
            se.load(file);
            QuickStartPanel qsp = lmp.getControlPanel().getQuickStartPanel();
            if (qsp != null)
                qsp.resetNeeded();
        } catch (Exception e1) {
            cat.error(ModuleLegacy.resources.get("gui.menubar.suiteloadprob") + " " + e1.getMessage(), e1);
        }
        return se;
    }

    private static final ActionListener pfAuditListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            JMenuItem mi = (JMenuItem) e.getSource();
            String audit = mi.getText();
            handleWriteWarning(StreamHelp.figureOutTypeOfFileSpec(audit), audit);
            loadAuditDocIntoEditor(audit);
        }
    };

    private static final ActionListener oAuditListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            int type = StreamHelp.convertStringToType(e.getActionCommand());
            String file = AuditEditor.fileOpen(type);
            if (file == null) {
                return; // cancelled or error
            }
            handleWriteWarning(type, file);
            loadAuditDocIntoEditor(file);
        }
    };

    /**
     * Opens the audit editor; as with run documents, a failed quick start reset is only logged.
     */
    public static AuditEditor loadAuditDocIntoEditor(String file) {
        LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
        AuditEditor ae = lmp.setAuditEditorPanel(file);
        if (ae == null) {
            cat.error(ModuleLegacy.resources.get("gui.menubar.auditprob"));
            return null;
        }
        try {
            QuickStartPanel qsp = lmp.getControlPanel().getQuickStartPanel();
            if (qsp != null)
                qsp.resetNeeded();
        } catch (Exception e1) {
            cat.error(ModuleLegacy.resources.get("gui.menubar.auditloadprob") + " " + e1.getMessage(), e1);
        }
        return ae;
    }

    public static void handleWriteWarning(int type, String fileName) {
        // warn only when a file stream points at an existing read-only file
        if (type == 1) {
            // Names that are not existing regular files, such as missing paths, produce no
            // warning; the first-time dialog appears only for an existing file that cannot be
            // written.
            File file = new File(fileName);
            if (file.isFile() && !file.canWrite()) {
                // only shown the first time
                LisaGuiPanel.doFirstTimeHelpMsgDlg(LisaFrame.getInstance()
                        , "lisa.file.out.writeable.warning"
                        , ModuleCore.resources.get("splash.title")
                        , ModuleLegacy.resources.get("lisa.file.not.writeable.warning")
                );
            }
        }
    }

    public static void loadDocIntoEditorByType(String fileName) {
        // Same as the two-argument version with no project.
        loadDocIntoEditorByType(fileName, null);
    }
    
    /**
     * Loads at once when the main panel exists; otherwise registers a pulse callback that checks
     * on each pulse and, once the panel exists and the frame is active, removes itself and loads
     * the file.
     */
    public static void loadDocIntoEditorByType(final String fileName, final Project project) {
        LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
        if (lmp == null) {
            // wait until the main panel exists and the frame is active
            Pulse.addSwingObject(new PulseCallback() {
                 @Override
                public void pulse() {
                    LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
                    if (lmp != null && LisaFrame.getMe().isActive()) {
                        Pulse.removePulseCallback(this);
                        useCorrectLoadMethod(fileName, project);
                    }
                }
            }, 2);
        } else {
            useCorrectLoadMethod(fileName, project);
        }
    }

    /**
     * Picks the editor by extension, ignoring case: "Demo.TST" matches ".tst". A name with no
     * extension gives ".", matches nothing and throws, which the catch reports as a load error.
     */
    private static void useCorrectLoadMethod(String fileName, Project project) {
        try {
            String extension = "." + FilenameUtils.getExtension(fileName);
            // .vsm and .vsi go to UIUtils.loadEditor. .mar files are opened by archive type:
            // virtual service archives in the virtual service editor, suite and test archives in
            // the test case suite editor, and any other type falls through to the error.
            if (".mari".equalsIgnoreCase(extension))
                loadMARInfoIntoEditor(fileName);
            else if (".tst".equalsIgnoreCase(extension))
                loadTestCaseIntoEditor(fileName);
            else if (".vsm".equalsIgnoreCase(extension))
                UIUtils.loadEditor(fileName);
            else if (".vsi".equalsIgnoreCase(extension))
                UIUtils.loadEditor(fileName);
            else if (".ste".equalsIgnoreCase(extension))
                loadSuiteDocIntoEditor(fileName);
            else if (".stg".equalsIgnoreCase(extension))
                loadRunDocIntoEditor(fileName);
            else if (".aud".equalsIgnoreCase(extension))
                loadAuditDocIntoEditor(fileName);
            else if (".bundle".equalsIgnoreCase(extension))
                loadTransactionBundleIntoEditor(fileName);
            else if (".mar".equalsIgnoreCase(extension) && ModelArchiveUtils.getMarType(new File(fileName)) == ModelArchiveInfoType.VIRTUAL_SERVICE)
                loadVirtualServiceIntoEditor(fileName);
            else if (".mar".equalsIgnoreCase(extension) && ModelArchiveUtils.getMarType(new File(fileName)) == ModelArchiveInfoType.SUITE)
                loadTestCaseSuiteIntoEditor(fileName);
            else if (".mar".equalsIgnoreCase(extension) && ModelArchiveUtils.getMarType(new File(fileName)) == ModelArchiveInfoType.TEST)
                loadTestCaseSuiteIntoEditor(fileName);
            else
                throw new Exception(ModuleCore.resources.get("autogen.gui.GuiMenuBar.str.27"));
        } catch (Exception e) {
            cat.error("Failed to Load file. ", e);
            // The user sees an error dialog with the exception attached; nothing is opened.
            LisaGuiPanel.errorMsg(LisaFrame.getMe(), ModuleCore.resources.get("autogen.gui.GuiMenuBar.str.28"), ModuleCore.resources.get("autogen.gui.GuiMenuBar.str.29"), e);
        }
    }

    /**
     * Rebuilds the Open submenu: the project entry first, a separator at index 1, then test case,
     * run document, suite and audit entries according to permissions and licensed features.
     */
    private static JMenu getFileOpen() {

        cleanUpMenuItems(fileOpenMenu);
        fileOpenMenu = new JMenu(ModuleLegacy.resources.get("gui.menubar.open"));
        fileOpenMenu.setMnemonic('o');
        fileOpenMenu.putClientProperty("MENU_ID", "Open");

        // PROJECT
        MenuUtil.doPrefillMenuForProject(fileOpenMenu, ModuleLegacy.resources.getIcon("project.icon"), ModuleLegacy.resources.get("menu.fileopen.project"), "Projects", pfProjectListener, oProjectListener);

        // TC
        fileOpenMenu.insertSeparator(1);
        // Each remembered-file submenu is added only when the user may view that document type;
        // run documents also need FeatureMatrix.canRunDoc.
        if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_TEST_CASE, false))
            MenuUtil.doPrefillMenu(fileOpenMenu, ModuleLegacy.resources.getIcon("icon.tc-editor"), ModuleLegacy.resources.get("menu.fileopen.tc"), "Test Case", pfTCListener, oTCListener, "menu.fileopen.tc");

        // RUN
        if (FeatureMatrix.canRunDoc())
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_STAGING_DOCUMENT, false))
                MenuUtil.doPrefillMenu(fileOpenMenu, ModuleLegacy.resources.getIcon("icon.rundoc-editor"), ModuleLegacy.resources.get("menu.fileopen.run"), "Run Document", pfRunListener, oRunListener);

        // SUITE/AUDIT
        if (FeatureMatrix.canTestSuites()) {
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_SUITE, false))
                MenuUtil.doPrefillMenu(fileOpenMenu, ModuleLegacy.resources.getIcon("icon.suite-editor"), ModuleLegacy.resources.get("menu.fileopen.suite"), "Suite", pfSuiteListener, oSuiteListener);
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_AUDIT_DOCUMENT, false))
                MenuUtil.doPrefillMenu(fileOpenMenu, ModuleLegacy.resources.getIcon("icon.audit-editor"), ModuleLegacy.resources.get("menu.fileopen.audit"), "Test Audit", pfAuditListener, oAuditListener);
        }

        return fileOpenMenu;
    }

    /**
     * Icons loaded once when the class initializes.
     */
    public static ImageIcon urlIcon = ModuleLegacy.resources.getIcon("icon.earth");
    public static ImageIcon fileSysIcon = ModuleLegacy.resources.getIcon("icon.blank");
    public static ImageIcon classPathIcon = ModuleLegacy.resources.getIcon("icon.call-root");
    public static ImageIcon dirIcon = ModuleLegacy.resources.getIcon("icon.folder-empty");

    /**
     * Rebuilds the New submenu with fixed insert positions: project 0, separator 1, test case 2,
     * run document 3, suite 4, audit 5, example project 6. When an item is skipped for
     * permissions, later positions point past the end and those items are appended in order.
     */
    private static JMenu getFileNew(ActionListener al) {
        cleanUpMenuItems(fileNewMenu);
        fileNewMenu = new JMenu(ModuleLegacy.resources.get("menu.new.title"));
        fileNewMenu.putClientProperty("MENU_ID", "New");
        fileNewMenu.setMnemonic('n');

        JMenuItem mi = new JMenuItem(ModuleLegacy.resources.get("menu.filenew.project"));
        mi.setIcon(ModuleLegacy.resources.getIcon("project.icon"));
        mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A null result means the dialog was cancelled, and nothing is opened.
                Project project = NewProjectPanel.showDialog();
                if (project != null) {
                    LisaFrame.getLisaMainPanel().openProject(project);
                }
            }
        });
        fileNewMenu.insert(mi, 0);
        zoomDisableable.add(mi);

        fileNewMenu.insertSeparator(1);

        if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_TEST_CASE, false)) {
            mi = new JMenuItem(ModuleLegacy.resources.get("menu.filenew.tc"));
            mi.setIcon(ModuleLegacy.resources.getIcon("icon.tc-editor"));
            mi.setActionCommand("REC");
            mi.addActionListener(al);
            fileNewMenu.insert(mi, 2);
            zoomDisableable.add(mi);
        }

        if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_STAGING_DOCUMENT, false)) {
            mi = new JMenuItem(ModuleLegacy.resources.get("menu.filenew.run"));
            mi.setIcon(ModuleLegacy.resources.getIcon("icon.rundoc-editor"));
            mi.putClientProperty("MENU_ID", "menu.filenew.stagingdoc");
            mi.setActionCommand("RUNDOC");
            mi.addActionListener(al);
            fileNewMenu.insert(mi, 3);
            zoomDisableable.add(mi);

            // For a permitted user the run document item stays visible but is disabled with a
            // license tooltip when run documents are not licensed.
            if (!FeatureMatrix.canRunDoc()) {
                mi.setEnabled(false);
                mi.setToolTipText(ModuleLegacy.resources.get("menu.filenew.runnolicTT"));
            }
        }

        if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_SUITE, false)) {
            mi = new JMenuItem(ModuleLegacy.resources.get("menu.filenew.suite"));
            mi.setIcon(ModuleLegacy.resources.getIcon("icon.suite-editor"));
            // A new suite editor with no file is shown with display(); a null editor is only
            // logged.
            mi.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
                    SuiteEditor rde = lmp.setSuiteEditorPanel();
                    if (rde == null)
                        cat.error(ModuleLegacy.resources.get("gui.menubar.suiteprob"));
                    else
                        rde.display();
                }
            });
            fileNewMenu.insert(mi, 4);
            zoomDisableable.add(mi);

            if (!FeatureMatrix.canTestSuites()) {
                mi.setEnabled(false);
                mi.setToolTipText(ModuleLegacy.resources.get("menu.filenew.suitenolicTT"));
            }
        }

        // Unlike the suite item, the audit item is left out entirely rather than disabled when
        // suites are not licensed.
        if (FeatureMatrix.canTestSuites()) {
            if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_AUDIT_DOCUMENT, false)) {
                mi = new JMenuItem(ModuleLegacy.resources.get("menu.filenew.audit"));
                mi.setIcon(ModuleLegacy.resources.getIcon("icon.audit-editor"));
                mi.setActionCommand("AUDIT");
                mi.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
                        // Without a current project the audit editor opens with no directory; with
                        // one it gets the project's audit documents folder.
                        if (lmp.getCurrentProject() == null) {
                            lmp.setAuditEditorPanel(null);
                        } else {
                            lmp.setAuditEditorPanel(null, new File(ProjectManager.getAuditDocsPath(lmp.getCurrentProject())));
                        }
                    }
                });
                // This uses insert like the other items in this menu, so a missing earlier item
                // makes it append.
                fileNewMenu.insert(mi, 5);
                zoomDisableable.add(mi);
            }
        }

        mi = new JMenuItem(ModuleLegacy.resources.get("menu.filenew.exampleproject"));
        mi.setIcon(ModuleLegacy.resources.getIcon("project.icon"));
        mi.setActionCommand("EXAMPLE");
        mi.addActionListener(new ActionListener() {
            // Starting folder for the example copy: the working directory at first, then the last
            // successful choice, kept across clicks.
            private String path = StrUtil.safeString(System.getProperty("user.dir")); // default

            public void actionPerformed(ActionEvent e) {
                cat.debug("actionPerformed() - enter");
                // Copies the directory Environment.getLisaHomeFile returns for "examples" into an
                // "examples" folder under the chosen path and reports the destination;
                // FileUtils.copyDirectory overwrites files already there.
                if (pickNewFolder()) {
                    String lisaHomeExamples = Environment.getLisaHomeFile("examples");
                    File srcDir = new File(lisaHomeExamples);
                    File destDir = new File("" + path + "" + File.separator + "examples");
                    try {
                        FileUtils.copyDirectory(srcDir, destDir);
                        JOptionPane.showMessageDialog(fileNewMenu, ModuleLegacy.resources.get("exampleproject.copy.finished.message", new String[]{destDir.getAbsolutePath()}), ModuleLegacy.resources.get("exampelproject.copy.finished.title"), JOptionPane.PLAIN_MESSAGE);
                    } catch (IOException ioe) {
                        // A copy failure is only logged; no dialog tells the user.
                        cat.error(ModuleLegacy.resources.get("exampleproject.copy.error", new String[]{ioe.toString()}));
                        return;
                    }
                }
            }

            // Returns false when the dialog is cancelled, the first location is blank, or the user
            // answers No to overwriting; on true the trimmed location becomes path.
            private boolean pickNewFolder() {
                String title = ModuleLegacy.resources.get("exampleproject.copy.start.title");
                String help = ModuleLegacy.resources.get("exampleproject.copy.start.help");

                OpenFolderDialog dlg = new OpenFolderDialog(LisaFrame.getMe(), title, new String[]{ModuleLegacy.resources.get("exampleproject.copy.folderprompt")}, new String[]{path}, true, help, true);
                SwingMisc.showDialogBox(dlg);
                if (!dlg.isOkToContinue())
                    return false;

                String[] files = dlg.getFileLocations();
                String tmpFile = files[0];
                if (tmpFile != null)
                    tmpFile = tmpFile.trim();

                if (tmpFile == null || tmpFile.length() == 0)
                    return false;

                // If folder exists, then warn about overwriting the examples folder
                // under that folder.
                File fMyProjectDir = new File(tmpFile);
                // The overwrite question comes up only when the chosen folder exists and already
                // has an examples subfolder; a folder that does not exist yet is accepted without
                // a prompt.
                if (fMyProjectDir.exists()) {
                    // A trailing separator is added for the check, so "/data/work" becomes
                    // "/data/work/" before "examples" is appended; the separator stays in path.
                    if (!(tmpFile.endsWith("\\") || tmpFile.endsWith("/")))
                        tmpFile += File.separator;
                    String examplesDir = "" + tmpFile + "examples";
                    File fExamplesDir = new File(examplesDir);
                    if (fExamplesDir.exists()) {
                        String warningTitle = ModuleLegacy.resources.get("exampleproject.copy.overwrite.title");
                        String warningMsg = ModuleLegacy.resources.get("exampleproject.copy.overwrite.message", new String[]{fExamplesDir.getAbsolutePath()});
                        int choice = JOptionPane.showConfirmDialog(dlg, warningMsg, warningTitle, JOptionPane.YES_NO_OPTION);
                        if (choice == JOptionPane.NO_OPTION) {
                            return false;
                        }
                    }
                }
                path = tmpFile;

                return true;
            }
        });
        // Added last, at index 6, or appended when earlier items were skipped.
        fileNewMenu.insert(mi, 6);
        zoomDisableable.add(mi);

        return fileNewMenu;
    }

    /***
     * sets the zoom toggle button enabled if there is a acceptable tab component in the lisa control panel.
     */
    public static void setZoomToggleEnabled(boolean b) {
        // Acts on the toggle from the latest resetViewMenu build; in L2w mode zoomToggle is
        // nilMenuItem.
        if (zoomToggle != null) zoomToggle.setEnabled(b);
    }

    public static void setZoomToggleActionListener(ActionListener al) {
        // Each call adds one more listener to the current toggle item; listeners added earlier
        // stay on items that resetViewMenu has discarded.
        if (zoomToggle != null) zoomToggle.addActionListener(al);
    }


    /***
     * sets the toggle registry monitor menu item enabled.
     */
    public static void setTrToggleEnabled(boolean b) {
        // Outside a non-VSE, non-L2w build this is nilMenuItem, so the call has no visible effect
        // there.
        if (toggleRegistryMonitorMenuItem != null)
            toggleRegistryMonitorMenuItem.setEnabled(b);
    }

    /**
     * Items that were already disabled when zoom mode started; enableZoomEnableable leaves them
     * disabled.
     */
    private static List<JMenuItem> holdZoomDisabled;

    /**
     * Records which listed items were already off, then turns all of them off along with the whole
     * Actions menu. Example: with A enabled and B disabled, B is recorded, both end up disabled,
     * and enabling later restores only A.
     */
    public static void disableZoomDisableable() {
        if (zoomDisableable == null || zoomDisableable.size() < 1)
            return;

        holdZoomDisabled = new ArrayList();

        for (JMenuItem mi : zoomDisableable) {
            if (!mi.isEnabled())
                holdZoomDisabled.add(mi);
            mi.setEnabled(false);
        }

        actionsMenu.setEnabled(false);
    }

    public static void setEnablePropWindowItem(boolean enable) {
        // In L2w mode propWindowItem is nilMenuItem, so this changes nothing visible.
        propWindowItem.setEnabled(enable);
    }

    public static void setEnableViewSecurityPermissions(boolean enable) {
        securityMenuItem.setEnabled(enable);
        // The tooltip shows only while the item is enabled; disabling sets it to an empty string.
        securityMenuItem.setToolTipText(enable ? ModuleLegacy.resources.get("lisa.gui.security.permissions.tooltip") : "");
    }

    /**
     * Turns the listed items back on except those recorded as already disabled. If
     * disableZoomDisableable has not run, holdZoomDisabled is null and every listed item is
     * enabled.
     */
    public static void enableZoomEnableable() {
        if (zoomDisableable == null || zoomDisableable.size() < 1)
            return;
        for (JMenuItem mi : zoomDisableable) {
            if (holdZoomDisabled != null && holdZoomDisabled.contains(mi))
                continue;
            mi.setEnabled(true);
        }

        // The Actions menu is re-enabled as a whole.
        actionsMenu.setEnabled(true);

    }

    /**
     * Calls every action listener on Save directly with a null command, whatever the item's
     * enabled state; with no listeners nothing happens.
     */
    public static void executeCurrentSaveAction() {
        if (save != null) {
            ActionListener[] actions = save.getListeners(ActionListener.class);
            for (ActionListener action : actions) {
                action.actionPerformed(new ActionEvent(save, ActionEvent.ACTION_PERFORMED, null));
            }
        }
    }

    /**
     * Launch a documentation page in the external browser.
     */
    public static void launchDoco(Component owner, String page) {
        // The page is resolved by Environment.getLisaHomeFile under "doc", so "index.html" becomes
        // doc/index.html there, and that path is passed to the browser launcher.
        page = Environment.getLisaHomeFile("doc" + File.separator + page + "");
        ClientUtils.launchBrowser(owner, page);
    }

    /**
     * Errors from the dialog are logged, not shown to the user.
     */
    public static void setExternalBrowser() {
        try {
            GetExtBrowserDialog dlg = new GetExtBrowserDialog(LisaFrame.getMe());
            SwingMisc.showDialogBox(dlg);
        } catch (Exception ex) {
            cat.error(ModuleLegacy.resources.get("gui.menubar.browserprob") + " ", ex);
        }
    }


    /**
     * Must be called after the main panel exists, and each call adds another change listener. On
     * each tab change it disables test run start and stop, queues the File, Actions and History
     * rebuilds, calls the empty help reset and calls holdCurrentZoomable(false).
     */
    public static void setUpApplicationChangeListener() {
        final LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
        IControlPanel controlPanel = lmp.getControlPanel();
        controlPanel.addChangeListener(new ChangeListener() {
            // This method is called whenever the selected tab changes
            public void stateChanged(ChangeEvent e) {
                try {
                    lmp.setTestRunStartStopEnabled(false);
                    resetFileMenu();
                    resetActionsMenu();
                    resetHistoryMenu();
                    resetHelpMenu();
                    LisaFrame.getLisaMainPanel().holdCurrentZoomable(false);
                } catch (Exception exx) {
                    // Failures are logged only at debug level, so a menu that failed to reset
                    // leaves no visible trace.
                    cat.debug("There was an exception attemting to reset menus.  If you see this just once during LISA usage there is no serious problem.");
                }
            }
        });
    }

    /**
     * Has no body; calls have no effect.
     */
    public static void checkExternalBrowser() {
    }

    /**
     * Has no body; calls have no effect.
     */
    public static void enableDefaultTestReg(boolean enable) {
    }

    public static void enableCVSmenuItem(boolean enable) {
        // Enabling clears the tooltip; disabling shows the CVS license message.
        CVSmi.setEnabled(enable);
        CVSmi.setToolTipText(enable ? "" : ModuleLegacy.resources.get("menu.system.cvsnolic"));
    }

    public static void enablePFCmenuItem(boolean enable) {
        // Same rule for the Pathfinder item, with its own license message.
        PFCmi.setEnabled(enable);
        PFCmi.setToolTipText(enable ? "" : ModuleLegacy.resources.get("menu.system.pfnolic"));
    }

    public static void enablePortalbutton(boolean enable) {
        PORTALmi.setEnabled(enable);
        DevTestPORTALmi.setEnabled(enable);
    }

    /**
     * Recursively removes every item in the menu and its submenus from zoomDisableable, leaving
     * the menu's contents in place; a null menu is ignored.
     */
    private static void cleanUpMenuItems(JMenu menu) {
        if (menu == null)
            return;

        for (Component component : menu.getMenuComponents()) {
            if (component instanceof JMenuItem)
                zoomDisableable.remove(component);
            if (component instanceof JMenu)
                cleanUpMenuItems((JMenu) component);
        }
    }

    /**
     * Shows the current user's permissions in a modal dialog. With no logged-in user it warns and
     * stops; otherwise the shared dialog is built on first use and its text is replaced with
     * user.toString() on every click.
     */
    static class ViewSecurityPermissionsAction implements ActionListener {
        /**
         * Set when the dialog panel is built and reused with the shared dialog from then on.
         */
        private static TextMessage textMessage;

        public void actionPerformed(ActionEvent actionEvent) {
            User user = LisaSecurityManager.getCurrentUser();
            if (user == null) {
                LisaGuiPanel.warningMsg(LisaFrame.getMe(),
                        ModuleCore.resources.get("autogen.gui.GuiMenuBar.ViewSecurityPermissionsAction.str.0"),
                        ModuleCore.resources.get("autogen.gui.GuiMenuBar.ViewSecurityPermissionsAction.str.1"));
                return;
            }


            // make dialog if needed
            if (GuiMenuBar.permissionsDialog == null) {
                GuiMenuBar.permissionsDialog = ITKODialog.makeDialog(LisaFrame.getMe());
                GuiMenuBar.permissionsDialog.setLayout(new BorderLayout());
                GuiMenuBar.permissionsDialog.setModal(true);
                GuiMenuBar.permissionsDialog.setTitle(ModuleCore.resources.get("autogen.gui.GuiMenuBar.ViewSecurityPermissionsAction.str.2"));
                GuiMenuBar.permissionsDialog.getContentPane().add(getScrollableMsgPanel(), BorderLayout.CENTER);
            }

            textMessage.setText(user.toString());
            // The dialog was made modal above, so this call returns only after it is closed.
            permissionsDialog.setVisible(true);
        }

        private JPanel getScrollableMsgPanel() {
            JPanel topPanel = new JPanel();
            topPanel.setLayout(new BorderLayout());
            try {
                JPanel nestedPanel = new JPanel(new BorderLayout());
                nestedPanel.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("um.message.g"), 2, 2, 2, 2));
                textMessage = new TextMessage("", -1, 20, true);
                textMessage.applyColors(null, UIManager.getColor("control"));
                nestedPanel.add(textMessage.getComponent(), BorderLayout.CENTER);
                topPanel.add(nestedPanel, BorderLayout.CENTER);
            } catch (Exception ex) {
                // unlikely to occur.
                topPanel.add(new JLabel(ModuleLegacy.resources.get("common.veryblanderror.error")));
            }
            return topPanel;
        }
    }

    /**
     * In the VSE edition the registry fields stay nilMenuItem. Otherwise it creates the select,
     * toggle monitor, stop, reset and status items, each disabled with a license tooltip when
     * server connections are not licensed; stop and reset also need the admin property. The toggle
     * item is not registered for zoom disabling.
     */
    private void initializeSystemRegistryMenuItems(ActionListener al) {
        if (IS_VSE_EDITION)
            return;

        JMenuItem menuItem; // just an alias (reference)

        // change registry
        changeRegistryMenuItem = menuItem = new JMenuItem(ModuleLegacy.resources.get("menu.system.registry.select"));
        menuItem.setIcon(ModuleLegacy.resources.getIcon("icon.screen"));
        menuItem.setActionCommand("TR");
        menuItem.addActionListener(al);
        zoomDisableable.add(menuItem);

        if (!FeatureMatrix.canConnectToServer()) {
            menuItem.setEnabled(false);
            menuItem.setToolTipText(ModuleLegacy.resources.get("menu.system.trnolicTT"));
        }

        // toggle registry monitor
        toggleRegistryMonitorMenuItem = menuItem = new JMenuItem(ModuleLegacy.resources.get("menu.system.registry.toggle"));
        menuItem.setIcon(ModuleLegacy.resources.getIcon("icon.toggletr"));
        menuItem.setActionCommand("toggleTV");
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.SHIFT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
        menuItem.addActionListener(al);

        if (!FeatureMatrix.canConnectToServer()) {
            menuItem.setEnabled(false);
            menuItem.setToolTipText(ModuleLegacy.resources.get("menu.system.trnolicTT"));
        }

        // for controlling registy
        String pref = System.getProperty("lisa.ui.admin.tr.control");
        // Read from the system property, with false as the fallback.
        allowTRAdmin = StrUtil.safeBooleanValue(pref, false);

        // stop registry
        menuItem = new JMenuItem(ModuleLegacy.resources.get("menu.system.downTR"));
        stopRegistryMenuItem = menuItem;

        menuItem.setIcon(ModuleLegacy.resources.getIcon("icon.circle-slash"));
        menuItem.setActionCommand("TRStop");
        menuItem.addActionListener(al);
        zoomDisableable.add(menuItem);

        // Tooltip choice: licensed but without the admin flag shows the no-admin message;
        // unlicensed shows the license message whatever the flag.
        if (!FeatureMatrix.canConnectToServer() || !allowTRAdmin) {
            menuItem.setEnabled(false);
            if (!allowTRAdmin && FeatureMatrix.canConnectToServer())
                menuItem.setToolTipText(ModuleLegacy.resources.get("menu.system.trnoadmin"));
            else
                menuItem.setToolTipText(ModuleLegacy.resources.get("menu.system.trnolicTT"));
        }

        // reset registry
        menuItem = new JMenuItem(ModuleLegacy.resources.get("menu.system.resetTR"));
        resetRegistryMenuItem = menuItem;
        menuItem.setIcon(ModuleLegacy.resources.getIcon("icon.red-stop"));
        menuItem.setActionCommand("TRReset");
        menuItem.addActionListener(al);
        zoomDisableable.add(menuItem);

        if (!FeatureMatrix.canConnectToServer() || !allowTRAdmin) {
            menuItem.setEnabled(false);
            if (!allowTRAdmin && FeatureMatrix.canConnectToServer())
                menuItem.setToolTipText(ModuleLegacy.resources.get("menu.system.trnoadmin"));
            else
                menuItem.setToolTipText(ModuleLegacy.resources.get("menu.system.trnolicTT"));
        }

        // view registry situation
        menuItem = new JMenuItem(ModuleLegacy.resources.get("menu.system.statusTR"));
        viewRegistryStatusMenuItem = menuItem;
        menuItem.setIcon(ModuleLegacy.resources.getIcon("icon.magnifier"));
        menuItem.setActionCommand("TRStatus");
        menuItem.addActionListener(al);
        zoomDisableable.add(menuItem);

        if (!FeatureMatrix.canConnectToServer()) {
            menuItem.setEnabled(false);
            menuItem.setToolTipText(ModuleLegacy.resources.get("menu.system.trnolicTT"));
        }
    }

    /**
     * Clears the submenu and re-adds the registry items by permission. Example: a user with
     * monitor and reset but not stop permission gets select, toggle, separator, reset, separator,
     * status.
     */
    private void buildSystemRegistryMenu() {
        if (IS_VSE_EDITION)
            return;

        menuSysRegistry.removeAll();
        // change registry
        menuSysRegistry.add(changeRegistryMenuItem);

        // toggle registry monitor
        boolean hasMonitorRegistryPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_REGISTRY, false);
        if (hasMonitorRegistryPermission) {
            menuSysRegistry.add(toggleRegistryMonitorMenuItem);
        }
        // Keeps Stop and Reset under a single separator when both are allowed.
        boolean separatorAdded = false;
        boolean hasStopRegistryPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.STOP_REGISTRY, false);
        if (hasStopRegistryPermission) {
            menuSysRegistry.addSeparator();
            separatorAdded = true;
            // stop registry
            menuSysRegistry.add(stopRegistryMenuItem);
        }

        boolean hasResetRegistryPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.RESET_REGISTRY, false);
        if (hasResetRegistryPermission) {
            if (!separatorAdded) {
                menuSysRegistry.addSeparator();
            }
            // reset registry
            menuSysRegistry.add(resetRegistryMenuItem);
        }
        
        if (hasMonitorRegistryPermission) {
            // view registry situation
            menuSysRegistry.addSeparator();
            menuSysRegistry.add(viewRegistryStatusMenuItem);
        }
    }

    /**
     * Runs on the event thread from the user-change listener: the registry submenu is rebuilt at
     * once, while Actions and View are only queued, so the revalidate and repaint here come before
     * those two rebuilds.
     */
    private void updateMenus() {
        buildSystemRegistryMenu();
        resetActionsMenu();
        resetViewMenu();
        //Send events to the whole AWT hierarchy to update.
        menuBar.revalidate();
        menuBar.repaint();
    }

    public static void disableConnectRegistry(){
        // Same pair state as a live registry heartbeat; outside L2w mode these fields are
        // nilMenuItem.
        connectRegistryMenuItem.setEnabled(false);
        disConRegistryMenuItem.setEnabled(true);
    }

    public static void enableConnectRegistry(){
        // The opposite pair state, for a registry that is not alive; the same nilMenuItem note
        // applies outside L2w mode.
        connectRegistryMenuItem.setEnabled(true);
        disConRegistryMenuItem.setEnabled(false);
    }

}
