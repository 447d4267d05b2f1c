/*
 * Starts the workstation GUI and runs the startup flow that picks the project to open. main
 * chooses a light or dark look from a system property, which a stored String preference overrides,
 * then sets up locale and native file dialogs and hands control to the inherited TestManager
 * through setArgs and runMain. During startup, setupTryOrBuy either exits when the beta check
 * fails, shows an activation window, reopens the stored current project, or shows the open/new
 * window built by setupOpenNewProject. The recent list, New and Open in that window all end in
 * setProjectAndCloseDialog. The static newProject field carries a freshly created project from the
 * New button to postOpen, which opens one empty transaction bundle for it.
 */
package com.ca.l2w;

import com.ca.l2w.gui.AppUtils;
import com.ca.l2w.gui.ProjectListPanel;
import com.obvelor.lisa.LisaProductInfo;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.Splash;
import com.obvelor.lisa.gui.TestManager;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.lisa.utils.LocaleUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.PrefillEntry;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.controls.WindowDragListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.netbeans.modules.editor.settings.storage.EditorSettingsImpl;
import org.netbeans.modules.editor.settings.storage.api.EditorSettings;

/**
 * Supplies TestManager's hooks: logger, local name, background preloading, the startup project
 * choice and the work done after a project opens.
 */
public class L2Workstation extends TestManager {
    private static final Log log = LogFactory.getLog(L2Workstation.class);

    /**
     * Key read by isTestEnabled from Environment. Boolean.valueOf gives true only for "true" in
     * any case, so a missing key (default "false") or any other text means test mode is off.
     */
    public static final String PROP_ENABLE_TEST = "l2w.test.enabled";

    /**
     * if in test mode
     */
    public static boolean isTestEnabled() {
        return Boolean.valueOf(Environment.getProperty(PROP_ENABLE_TEST, "false")).booleanValue();
    }

    @NonNls
    private final static String APP_NAME_L2W = "L2W";

    /**
     * Read only through isActivated, which chooses between the activation window and the project
     * branch in setupTryOrBuy.
     */
    private boolean activated = true;

    /**
     * Shared across threads and handlers. Each click handler in the open/new window clears it. The
     * New button's creation callback sets it. createNewTransactionBundleIfNewProject reads it once
     * and clears it.
     */
    private static Project newProject;

    /**
     * Read first as a system property and then as a persisted preference. The preference wins when
     * it is present and is a String.
     */
    public static final String TB_Theme_SETTING = "l2w.theme";

    public static final String L2W_DARK_THEME = "dark";
    public static final String L2W_LIGHT_THEME = "light";

    public L2Workstation() throws RemoteException {
        super();
    }

    public static void main(String args[]) {
        AppUtils.setIsGui(true, false);
        // The Environment is built before the theme, preference and locale steps that follow it.
        new Environment(APP_NAME_L2W, 18, true);

        // Defaults to light. With the property unset and the preference "dark", the result is
        // dark. With the property "dark" and the preference "light", the result is light. If the
        // preference holds a non-String value, the property value stays.
        String currentTheme= System.getProperty(L2Workstation.TB_Theme_SETTING,L2W_LIGHT_THEME);
        log.debug("currentTheme from environment variable '" + L2Workstation.TB_Theme_SETTING +"' is:["+currentTheme+"]");
        if (LisaPrefs.getPersistentPref(L2Workstation.TB_Theme_SETTING)!=null
        		&& LisaPrefs.getPersistentPref(L2Workstation.TB_Theme_SETTING) instanceof String){
        	currentTheme=(String)LisaPrefs.getPersistentPref(L2Workstation.TB_Theme_SETTING);
        	log.debug("currentTheme from Preferences is:["+currentTheme+"]");
        }else{
        	log.debug("Initial theme from Preferences is either NULL or no Valid:["+LisaPrefs.getPersistentPref(L2Workstation.TB_Theme_SETTING)+"]");
        }  
        log.debug("Initial theme is:["+currentTheme+"]");  
		// The match ignores case, so "DARK" selects dark. Any other text, including an unknown
		// theme name, falls through to light.
		if(L2W_DARK_THEME.equalsIgnoreCase(currentTheme)){
			log.debug("Set theme to Dark Theme");
			LAFUtil.setDark();
		}else{
			log.debug("Set theme to Light Theme");
			LAFUtil.setLight();
		}
		// Applied after the dark or light base in both branches.
		LAFUtil.setL2W();
        // The flag is stored as a string. It is "false" on Windows and "true" on every other OS.
        BrowseForStreamButton.DEFAULT_USE_NATIVE_FILE_DIALOG = OSUtils.isWindows() ? "false" : "true";
        LocaleUtil.setupLocale();

        // The banner and welcome text are printed before the version-flag check, so a version
        // request still prints them before exiting with status 0.
        Environment.banner(String.format("%s %s", ModuleL2W.resources.get("autogen.gui.Splash.str.0"), ModuleL2W.resources.get("autogen.gui.Splash.str.1")));
        // print welcome message
        LisaProductInfo.welcome();
        System.out.println();

        // Process program arguments
        if (hasVersionFlag(args))
            System.exit(0);

        // A failure in the constructor or in runMain prints a localized message and the stack
        // trace. main then returns without calling System.exit.
        try {
            TestManager tm = new L2Workstation();
            tm.setArgs(args); // store cmd line args
            tm.runMain();
        } catch (Exception ex) {
            System.out.println(ModuleCore.resources.get("autogen.gui.TestManager.str.0"));
            ex.printStackTrace();
        }
    }

    @Override
    protected void backgroundLoadExpensiveClasses() {
        super.backgroundLoadExpensiveClasses();

        launchBackgroundThread("Preflight TransactionBundleEditor", () -> {

            //apply the current font/color profile to the NetBeans Editor
            EditorSettings aDefault = EditorSettings.getDefault();
            // The profile is set only when the default settings object is an EditorSettingsImpl.
            // With any other implementation this step is skipped, but the three preflights still
            // run.
            if (aDefault instanceof EditorSettingsImpl) {
                EditorSettingsImpl editorSettings = (EditorSettingsImpl) aDefault;
                editorSettings.setCurrentFontColorProfile(LAFUtil.getNetBeanEditorCurrentFontColorProfile());
            }

            //preflight the editors and the explorer in the background
            TransactionBundleEditor.preflight();
            VirtualServiceEditor.preflight();
            Explorer.preflight();
        });
    }

    @Override
    protected Log getLogger() {
        return log;
    }

    @Override
    protected String getLocal() {
        return APP_NAME_L2W;
    }

    @Override
    protected void setupTryOrBuy(Splash.SplashThing theSplash, Runnable whenDone ) {

        if (!BetaUtils.isValidBeta()) {
            JOptionPane.showMessageDialog(theSplash.getWindow(),
                    ModuleL2W.resources.get("autogen.ca.l2w.L2Workstation.str.2"),
                    ModuleL2W.resources.get("autogen.ca.l2w.L2Workstation.str.3"),
                    JOptionPane.INFORMATION_MESSAGE);
            // showMessageDialog blocks until the user dismisses it, so the exit comes after the
            // message has been read.
            System.exit(0);
        } else if (!isActivated()) {
            JFrame activationDialog = new JFrame("Welcome to Acme SV Community Edition");
            if (OSUtils.isOSX()) {
                WindowDragListener.setupDragAndLook(activationDialog, false);
            } else {
                WindowDragListener.setupDrag(activationDialog, false);
            }
            // Closing is handled by the window listener added below, which disposes the window and
            // exits the process. Closing this window therefore never continues startup.
            activationDialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            activationDialog.getContentPane().setLayout(new BorderLayout(15, 15));
            JPanel activationFrame = new JPanel(new GridBagLayout());

            // Grid rows used below: row 0 is the title across all columns, row 1 holds Try and
            // Buy, row 2 holds their labels, row 3 holds Activate across all columns, and row 4
            // holds its label.
            final GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.NORTH, GridBagConstraints.NONE,
                    new Insets(25, 5, 20, 5), 0, 0);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            JLabel startedLabel = new JLabel("Get Started with Acme SV Community Edition");
            startedLabel.setFont(FontUtil.deriveTitleRegular(32));
            activationFrame.add(startedLabel, gbc);

            // Try disposes this window and continues to the open/new window with the same splash
            // and whenDone.
            JButton aTry = ButtonManager.getButton("Try", null, ModuleL2W.resources.getIcon("try.icon"), null, (e) -> {
                activationDialog.dispose();
                setupOpenNewProject(theSplash, whenDone);
            }, null, null, new Insets(0, 1, 0, 1), null, null, false);
            aTry.setFont(FontUtil.deriveTitleRegular(28));

            JButton buy = ButtonManager.getButton("Buy", null, ModuleL2W.resources.getIcon("buy.icon"), null, (e) -> {
                NotYetImplemented.dialog(activationDialog);
            }, null, null, new Insets(0, 1, 0, 1), null, null, false);
            buy.setFont(FontUtil.deriveTitleRegular(28));

            JButton activate = ButtonManager.getButton("Activate", null, ModuleL2W.resources.getIcon("activate.icon"), null, (e) -> {
                NotYetImplemented.dialog(activationDialog);
            }, null, null, new Insets(0, 1, 0, 1), null, null, false);
            activate.setFont(FontUtil.deriveTitleRegular(28));

            JLabel aTryLabel = new JLabel("Try Acme SV Community Edition for 30 days");
            JLabel buyLabel = new JLabel("Contact Acme to Buy DevTest");
            JLabel activateLabel = new JLabel("Enter Express Activation Code");

            gbc.gridwidth = 1;
            gbc.gridy++;
            gbc.insets = new Insets(5, 25, 0, 10);
            gbc.anchor = GridBagConstraints.CENTER;
            activationFrame.add(aTry, gbc);
            gbc.gridx++;
            gbc.insets = new Insets(5, 10, 0, 25);
            gbc.anchor = GridBagConstraints.CENTER;
            activationFrame.add(buy, gbc);
            gbc.gridy++;
            gbc.gridx = 0;
            gbc.insets = new Insets(5, 25, 10, 20);
            gbc.anchor = GridBagConstraints.NORTH;
            activationFrame.add(aTryLabel, gbc);
            gbc.gridx++;
            gbc.insets = new Insets(5, 10, 20, 25);
            gbc.anchor = GridBagConstraints.NORTH;
            activationFrame.add(buyLabel, gbc);
            gbc.gridx = 0;
            gbc.gridy++;
            gbc.insets = new Insets(5, 25, 0, 25);
            gbc.anchor = GridBagConstraints.SOUTH;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            activationFrame.add(activate, gbc);
            gbc.gridx = 0;
            gbc.gridy++;
            gbc.insets = new Insets(5, 25, 25, 25);
            gbc.anchor = GridBagConstraints.NORTH;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            activationFrame.add(activateLabel, gbc);
            activationDialog.getContentPane().add(activationFrame, BorderLayout.CENTER);

            activationDialog.pack();
            activationDialog.setLocationRelativeTo(null);
            // The splash is disposed later on the event dispatch thread, while this window is
            // packed and shown right away.
            SwingUtilities.invokeLater(theSplash::disposeSplash);
            activationDialog.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    activationDialog.dispose();
                    System.exit(0);
                }
            });
            activationDialog.setVisible(true);
            activationDialog.toFront();
        } else {

            //
            //  If a current project path is stored in LisaPrefs, open it,
            //  else offer to open or create a project
            //
            Object persistentPref = LisaPrefs.getPersistentPref("lisa.project.current");

            // The stored path is used only if isAProject returns a project directory for it. A
            // missing preference or a stale path falls through to the open/new window.
            if (persistentPref != null) {
                File projectDir = ProjectManager.isAProject(new File(persistentPref.toString()));
                if (projectDir != null) {
                    Project project = ProjectManager.loadProject(projectDir);
                    // Records the folder that contains the project. The Open button reads this to
                    // start its file browser there.
                    LisaPrefs.setPersistentPref("lisa.project.lastPath", projectDir.getParentFile().getAbsolutePath());
                    PrefillCombo.addPrefillEntry("Projects", LisaPrefs.getLisaPrefsObj(),
                            project.getProjectDir().getPath());
                    // whenDone runs directly on this path. The open/new window, which also
                    // disposes the splash, is not shown.
                    whenDone.run();
                    return;
                }
            }

            setupOpenNewProject(theSplash, whenDone);
        }
    }

    /**
     * Builds and shows the window for choosing a recent project, creating a new one, or browsing
     * for one. The window has no close path other than exiting. Picking a project closes it and
     * runs whenDone.
     */
    public static void setupOpenNewProject(Splash.SplashThing theSplash, Runnable whenDone) {

        // Removed first, so setupTryOrBuy will not reopen the old project until
        // setProjectAndCloseDialog stores a project again.
        LisaPrefs.removePersistentPref("lisa.project.current");
        JFrame openNewDialog = new JFrame(ModuleL2W.resources.get("autogen.ca.l2w.L2Workstation.str.4"));
        // On macOS the drag-and-look setup is used and window decoration is turned back on
        // afterwards. Elsewhere only dragging is set up.
        if (OSUtils.isOSX()) {
            WindowDragListener.setupDragAndLook(openNewDialog);
            openNewDialog.setUndecorated(false);
        } else {
            WindowDragListener.setupDrag(openNewDialog, false);
        }
        openNewDialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        openNewDialog.getContentPane().setLayout(new BorderLayout());
        JPanel openNewFrame = new JPanel(new BorderLayout());

        JPanel recent = new JPanel(new BorderLayout(0, 0));

        JPanel openNew = new JPanel(new GridBagLayout());

        // Starts at row 1, spanning three columns. Row 0 is kept for the help button, which is
        // added only when recent projects exist.
        final GridBagConstraints gbc = new GridBagConstraints(0, 1, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(35, 50, 0, 50), 0, 0);

        // Raw recent-project paths. The filtered list's size, not this one's, decides the layout
        // below. So when every recent entry is stale, the layout without recents is shown.
        List<String> recentsList = PrefillCombo.makePefillList("Projects", null, null, LisaPrefs.getLisaPrefsObj(), true);
        // Each remaining element is the stored path string itself. The click handler turns it back
        // into a File.
        JList<String> recents = new JList<>(
                recentsList.stream()
                        .filter(s -> null != ProjectManager.isAProject(new File(s)))
                        .toArray(String[]::new)
        );
        recents.setCellRenderer(new ProjectsListCellRenderer());
        // JList runs the renderer once on this value to fix every cell's width and height, instead
        // of measuring each row.
        String prototypeValue = "123/45/6789";
        recents.setPrototypeCellValue(prototypeValue);

        // Hovering acts as selection. locationToIndex returns the nearest cell, so a point in the
        // empty space below the last row still maps to the last index. The bounds check keeps such
        // points from selecting it.
        recents.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                int index = recents.locationToIndex(e.getPoint());
                if (index >= 0 && recents.getCellBounds(index, index).contains(e.getPoint())) {
                    recents.setSelectedIndex(index);
                    recents.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                } else {
                    recents.clearSelection();
                    recents.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
        });
        recents.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                recents.clearSelection();
                recents.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // Cleared so that opening a recent project does not make postOpen create a new
                // transaction bundle.
                newProject = null;
                int i = recents.locationToIndex(e.getPoint());
                if (i < 0 || !recents.getCellBounds(i, i).contains(e.getPoint())) {
                    return;
                }
                String path = recents.getModel().getElementAt(i);

                // If the path is no longer a project, setProjectAndCloseDialog shows an error and
                // the window stays open.
                setProjectAndCloseDialog(new File(path), openNewDialog, whenDone);
            }
        });


        recents.setBackground(ProjectListPanel.BACKGROUND);

        JScrollPane scroll = new JScrollPane(recents, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(null);
        scroll.setFocusable(false);
        scroll.setPreferredSize(new Dimension(300, 150));

        recent.add(scroll, BorderLayout.CENTER);

        // Wheel scrolling moves rows under a pointer that has not moved, and no mouseMoved event
        // fires. The hover selection is therefore recomputed from the current screen pointer
        // position, converted into list coordinates.
        scroll.addMouseWheelListener(e -> {
            Point point = new Point(MouseInfo.getPointerInfo().getLocation());
            SwingUtilities.convertPointFromScreen(point, recents);
            int index = recents.locationToIndex(point);
            if (index >= 0 && recents.getCellBounds(index, index).contains(point)) {
                recents.setSelectedIndex(index);
                recents.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            } else {
                recents.clearSelection();
                recents.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        });


        ClientUtils.LisaPlainTitlePanel titlePanel = ProjectListPanel.setupTitle(ModuleL2W.resources.get("autogen.ca.l2w.L2Workstation.str.5"));

        titlePanel.setBorder(BorderFactory.createEmptyBorder(4, 5, 4, 5));
        recent.add(titlePanel, BorderLayout.NORTH);

        JLabel appNameLabel = new JLabel(ModuleL2W.resources.get("autogen.ca.l2w.L2Workstation.str.0"), SwingConstants.CENTER);
        appNameLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
        appNameLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        appNameLabel.setFont(FontUtil.deriveCASansRegular(46));
        // Horizontal fill lets the centered label text span the full three-column width.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        openNew.add(appNameLabel, gbc);

        JLabel appNameSubLabel = new JLabel(ModuleL2W.resources.get("autogen.ca.l2w.L2Workstation.str.1"), SwingConstants.CENTER);
        appNameSubLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        appNameSubLabel.setFont(FontUtil.deriveCASansRegular(46));
        gbc.gridy++;
        gbc.insets = new Insets(10, 50, 0, 50);
        openNew.add(appNameSubLabel, gbc);

        gbc.gridy++;
        gbc.insets = new Insets(10, 50, 0, 50);
        JLabel versionLabel = new JLabel("Version " + Environment.getL2wVersionNumber(), SwingConstants.CENTER);
        versionLabel.setFont(FontUtil.deriveTitleRegular(16));
        versionLabel.setForeground(LAFUtil.getColor("LABEL_FOREGROUND"));
        gbc.fill = GridBagConstraints.HORIZONTAL;
        openNew.add(versionLabel, gbc);
        gbc.fill = GridBagConstraints.NONE;

        gbc.gridy++;
        gbc.insets = new Insets(40, 50, 0, 50);
        // The large getting-started button is placed only when the filtered recent list is empty.
        // Otherwise the smaller help icon at row 0 opens the same page.
        JButton gettingStarted = setupOpenNewButtons(
                ButtonManager.getButton(ModuleL2W.resources.get("autogen.ca.l2w.L2Workstation.str.6"), null, ModuleL2W.resources.getIcon("getting.started.med"),
                        null, new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                launchGettingStarted(openNew);
                            }
                        }, null, null, new Insets(0, 1, 0, 1), null, null, false));
        gettingStarted.setFont(FontUtil.deriveTitleRegular(22));

        if (recents.getModel().getSize() == 0) {
            openNew.add(gettingStarted, gbc);
        }

        gbc.gridy++;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.gridwidth = 1;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(40, 50, 70, 50);
        // New picks the first free UntitledProjectN under the app data Projects folder, starting
        // at 1. For example, if UntitledProject1 and UntitledProject2 exist, it creates
        // UntitledProject3. Backslashes in the folder path are turned into forward slashes.
        JButton aNew = setupOpenNewButtons(ButtonManager.getButton(ModuleL2W.resources.get("autogen.ca.l2w.L2Workstation.str.7"), null,
                ModuleL2W.resources.getIcon("new.project.med"), null, new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {

                        newProject = null;
                        String dirLocation = Environment.getAppDataDir() + File.separator + "Projects";
                        String dir = StringUtils.replace(dirLocation, "\\", "/");
                        String name = "UntitledProject";
                        int i = 1;
                        while (new File(dir, name + i).exists()) {
                            log.info("project directory already existed for " + name + i);
                            i++;
                        }
                        final String finalName = name + i;
                        try {
                            // Creation runs inside a processing dialog. The callback sets
                            // newProject before opening it, so postOpen later creates a bundle for
                            // it. Any Throwable that reaches this catch is shown with the
                            // NotYetImplemented dialog and logged.
                            LisaGuiPanel.doProcessingDialog(ModuleLegacy.resources.get("toolbar.open.tt"), openNew,
                                    ModuleLegacy.resources.get("project.open.processing.msg") + " " + dir, (o) -> {
                                        newProject = ProjectManager.createNewProject(finalName, dir);

                                        setProjectAndCloseDialog(newProject.getProjectDir(), openNewDialog, whenDone);
                                    });
                        } catch (Throwable throwable) {
                            NotYetImplemented.dialog(openNew);
                            log.error("", throwable);
                        }
                    }
                }, null, null, new Insets(0, 0, 0, 0), null, null, false));
        aNew.setFont(FontUtil.deriveTitleRegular(22));
        openNew.add(aNew, gbc);

        gbc.gridx = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(40, 50, 70, 50);
        JButton open = setupOpenNewButtons(ButtonManager.getButton(ModuleL2W.resources.get("autogen.ca.l2w.L2Workstation.str.8"), null,
                ModuleL2W.resources.getIcon("open.project.med"), null, new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        newProject = null;
                        // The browser starts at the stored lastPath, or at
                        // BrowseForStreamButton.getLastPath(1) when none is stored. If the browse
                        // yields null, setProjectAndCloseDialog returns false at once and the
                        // window stays open.
                        String lastProjectPath = (String) LisaPrefs.getPersistentPref("lisa.project.lastPath");
                        if (lastProjectPath == null) {
                            lastProjectPath = BrowseForStreamButton.getLastPath(1);
                        }
                        File file = BrowseForStreamButton.browseForFileOrDirectory(ModuleCore.resources.get("autogen.gui.GuiMenuBar.str.26"), lastProjectPath,
                                openNewDialog);

                        setProjectAndCloseDialog(file, openNewDialog, whenDone);
                    }
                }, null, null, new Insets(0, 0, 0, 0), null, null, false));
        open.setFont(FontUtil.deriveTitleRegular(22));
        openNew.add(open, gbc);

        // Row 6 is a filler panel with weighty 1 that takes the spare height, pushing row 7 to the
        // bottom. The constraints are then reset to row 0, column 2 for the help icon.
        gbc.gridy++;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.weighty = 1.0;
        openNew.add(new JPanel(null), gbc);
        gbc.weighty = 0.0;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridy = 0;
        gbc.gridx = 2;
        gbc.insets = new Insets(15, 0, 0, 15);
        gbc.anchor = GridBagConstraints.EAST;
        JButton help = ButtonManager.getButton(null, null, ModuleL2W.resources.getIcon("help.project.med"), null, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                launchGettingStarted(openNew);
            }
        }, null, null, new Insets(0, 1, 0, 1), null, null, false);
        if (recents.getModel().getSize() > 0) {
            openNew.add(help, gbc);
        }

        JLabel appCaIcon = new JLabel(ModuleL2W.resources.getIcon("ca.icon"), SwingConstants.RIGHT);
        // Rows 1 to 6 hold the name, sub-name, version, getting started, New/Open and the filler,
        // so row 7 is the bottom row. The icon sits at its south-east corner in column 2.
        gbc.gridy = 7;
        gbc.anchor = GridBagConstraints.SOUTHEAST;
        gbc.insets = new Insets(0, 0, 15, 15);
        openNew.add(appCaIcon, gbc);
        // The year passed to the message is the current year, with a lower bound applied by
        // Math.max.
        String copyrightMsg = ModuleCore.resources.get("gui.Splash.copyright.watermark.svx", Math.max(2002, Calendar.getInstance().get(Calendar.YEAR)));
        JLabel appCopyright = new JLabel(copyrightMsg, SwingConstants.CENTER);
        gbc.gridy = 7;
        gbc.gridx = 0;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(0, 5, 0, 5);
        openNew.add(appCopyright, gbc);

        gbc.gridx = 0;
        JPanel strut = new JPanel(null);
        strut.setPreferredSize(new Dimension(40, 1));
        strut.setOpaque(false);
        openNew.add(strut, gbc);

        aNew.setHorizontalTextPosition(SwingConstants.TRAILING);
        aNew.setVerticalTextPosition(SwingConstants.CENTER);
        aNew.setVerticalAlignment(SwingConstants.CENTER);

        open.setHorizontalTextPosition(SwingConstants.TRAILING);
        open.setVerticalTextPosition(SwingConstants.CENTER);
        open.setVerticalAlignment(SwingConstants.CENTER);

        gettingStarted.setHorizontalTextPosition(SwingConstants.TRAILING);
        gettingStarted.setVerticalTextPosition(SwingConstants.CENTER);
        gettingStarted.setVerticalAlignment(SwingConstants.CENTER);

        // With recent projects, the list fills the center and the buttons sit on the east side.
        // With none, the buttons panel alone fills the center.
        if (recents.getModel().getSize() > 0) {
            openNewFrame.add(recent, BorderLayout.CENTER);
            openNewFrame.add(openNew, BorderLayout.EAST);
        } else {
            openNewFrame.add(openNew, BorderLayout.CENTER);
        }

        openNewDialog.getContentPane().add(openNewFrame, BorderLayout.CENTER);
        openNewDialog.pack();
        openNewDialog.setLocationRelativeTo(null);

        // Closing the window exits the process, because no project has been chosen to continue
        // with.
        openNewDialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                openNewDialog.dispose();
                System.exit(0);
            }
        });
        // A null splash is accepted, and then no splash disposal is queued.
        if (theSplash != null) {
            SwingUtilities.invokeLater(theSplash::disposeSplash);
        }
        openNewDialog.setVisible(true);
        openNewDialog.toFront();

    }

    /**
     * Opens a fixed getting-started page in the system browser, with openNew as the parent
     * component.
     */
    public static void launchGettingStarted(Component openNew) {
        ClientUtils.launchBrowser(openNew, "http://docs.example/getting-started");
    }

    private static JButton setupOpenNewButtons(JButton btn) {
        return setupOpenNewButtons(true, btn);
    }

    /**
     * left=true puts the text after the icon, centered. left=false puts the text before the icon,
     * aligned to the trailing edge. The button then gets the common L2W button setup.
     */
    private static JButton setupOpenNewButtons(boolean left, JButton btn) {
        btn.setHorizontalTextPosition(left ? SwingConstants.TRAILING : SwingConstants.LEADING);
        btn.setHorizontalAlignment(left ? SwingConstants.CENTER : SwingConstants.TRAILING);

        btn.setVerticalTextPosition(SwingConstants.CENTER);
        btn.setVerticalAlignment(SwingConstants.CENTER);

        btn.setIconTextGap(8);

        return ButtonManager.setupL2WButton(btn);
    }

    /**
     * Returns false for a null file, as from a cancelled browse. It also returns false when
     * isAProject finds no project, after showing an error, and the window stays open in both
     * cases. On success it loads the project and records lastPath and a recent entry. It stores
     * the current path only when running as L2W. It then disposes the window before running
     * whenDone and returns true.
     */
    static boolean setProjectAndCloseDialog(File file, Window openNewDialog, Runnable whenDone) {
        if (file == null) {
            return false;
        }
        File projectDir = ProjectManager.isAProject(file);
        if (projectDir == null) {
            LisaGuiPanel.errorMsg(openNewDialog, ModuleLegacy.resources.get("gui.lmp.openproject.error.title"),
                    ModuleLegacy.resources.get("gui.lmp.openproject.error"));
            return false;
        } else {
            Project project = ProjectManager.loadProject(projectDir);
            if (Environment.isL2w()) {
                LisaPrefs.setPersistentPref("lisa.project.current", project.getProjectDir().getPath());
            }
            LisaPrefs.setPersistentPref("lisa.project.lastPath", projectDir.getParentFile().getAbsolutePath());
            PrefillCombo.addPrefillEntry("Projects", LisaPrefs.getLisaPrefsObj(), project.getProjectDir().getPath());
            openNewDialog.dispose();
            whenDone.run();
            return true;
        }
    }

    @Override
    protected void postOpen() {
        createNewTransactionBundleIfNewProject();
    }

    /**
     * Acts once per created project: the field is cleared after the bundle is loaded, so later
     * opens do not create another bundle.
     */
    public static void createNewTransactionBundleIfNewProject() {
        if (newProject != null) {
            log.info("New Project created - creating new Transaction Bundle as well");
            GuiMenuBar.loadTransactionBundleIntoEditor(null);
            newProject = null;
        }
    }

    public boolean isActivated() {
        return this.activated;
    }

    /**
     * A single panel instance renders every row, so each call must reset colors, border and text.
     * Layout: name and timestamp share row 0, and the path spans both columns in row 1.
     */
    private static class ProjectsListCellRenderer extends JPanel implements ListCellRenderer<String> {
        private final static int LEFT = 5;
        private final static int RIGHT = 5;
        private final static int LEFT1 = 15;
        private final static int RIGHT1 = 2;

        private final JLabel path;
        private final JLabel name;
        private final JLabel timeStamp;

        /**
         * Captured after the theme color is applied. Unselected rows restore it after selected
         * rows turn the labels white.
         */
        final private Color origFG;

        /**
         * Chosen by age in getListCellRendererComponent: short for today, medium for the last
         * seven days, long for anything older.
         */
        private final SimpleDateFormat lastOpenedAtLongFormat;
        private final SimpleDateFormat lastOpenedAtMedFormat;
        private final SimpleDateFormat lastOpenedAtShortFormat;

        public ProjectsListCellRenderer() {
            super(new GridBagLayout());
            setBorder(BorderFactory.createEmptyBorder(0, LEFT, 0, RIGHT));

            name = new JLabel(ModuleL2W.resources.get("autogen.ca.l2w.L2Workstation.ProjectsListCellRenderer.str.0"));
            name.setForeground(LAFUtil.getColor("PROJECT_LIST_FOREGROUND"));
            origFG = name.getForeground();

            path = new JLabel(ModuleL2W.resources.get("autogen.ca.l2w.L2Workstation.ProjectsListCellRenderer.str.1"));
            path.setForeground(LAFUtil.getColor("PROJECT_LIST_FOREGROUND"));
            path.setFont(path.getFont().deriveFont(Font.ITALIC));

            timeStamp = new JLabel(ModuleL2W.resources.get("autogen.ca.l2w.L2Workstation.ProjectsListCellRenderer.str.2"));
            timeStamp.setForeground(LAFUtil.getColor("PROJECT_LIST_FOREGROUND"));

            add(name,
                    new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.BASELINE_LEADING, GridBagConstraints.HORIZONTAL, new Insets(1, LEFT1, 1, RIGHT), 0,
                            0));

            add(timeStamp,
                    new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.BASELINE_TRAILING, GridBagConstraints.HORIZONTAL, new Insets(1, 0, 1, RIGHT1), 0, 0));

            add(path,
                    new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.BASELINE_LEADING, GridBagConstraints.HORIZONTAL, new Insets(1, LEFT1, 10, RIGHT1),
                            0, 0));

            lastOpenedAtShortFormat =
                    new SimpleDateFormat(ModuleL2W.resources.get("autogen.ca.l2w.L2Workstation.ProjectsList.lastopened.shortFormat"));
            lastOpenedAtMedFormat = new SimpleDateFormat(ModuleL2W.resources.get("autogen.ca.l2w.L2Workstation.ProjectsList.lastopened.medFormat"));
            lastOpenedAtLongFormat = new SimpleDateFormat(ModuleL2W.resources.get("autogen.ca.l2w.L2Workstation.ProjectsList.lastopened.longFormat"));
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends String> list, String projectPath, int index, boolean isSelected, boolean cellHasFocus) {
            // Opaque only when selected, so the highlight background shows only on the selected
            // row. Unselected rows let the list background through.
            setOpaque(isSelected);
            setBackground(ProjectListPanel.BACKGROUND_HIGHLIGHT);
            if (isSelected) {
                setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 2, 0, Color.green),
                        BorderFactory.createEmptyBorder(0, 0, 0, 0)));
                name.setForeground(Color.white);
                path.setForeground(Color.white);
                timeStamp.setForeground(Color.white);
            } else {
                setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
                name.setForeground(origFG);
                path.setForeground(origFG);
                timeStamp.setForeground(origFG);
            }

            // Shows the last path segment. With separator "/", "a/b/Demo" gives "Demo". With no
            // separator, lastIndexOf returns -1, so the whole string is shown.
            name.setText(projectPath.substring(projectPath.lastIndexOf(File.separator) + 1));

            // The timestamps are read again on every render. The list model drops entries that
            // are not projects, so the timestamp is that of the recent entry with this path, as
            // long as the path still exists, rather than the one at the row index.
            PrefillEntry recent = PrefillEntry.find(
                    new PrefillCombo("Projects", null, null, LisaPrefs.getLisaPrefsObj(), false, null).getItemList(), projectPath);
            // No timestamp leaves the text from the previous rendered row, or the initial
            // resource text, in timeStamp, because this renderer instance is shared by every row.
            if (recent != null && (new File(projectPath).isDirectory() || StreamHelp.checkFileStreamExists(projectPath))) {
                // For example, a timestamp from this morning uses the short format, one from three
                // days ago the medium format, and one from last month the long format.
                Date lastOpenedAt = new Date(recent.timestamp);
                if (isToday(lastOpenedAt)) {
                    timeStamp.setText(lastOpenedAtShortFormat.format(lastOpenedAt));
                } else if (isThisWeek(lastOpenedAt)) {
                    timeStamp.setText(lastOpenedAtMedFormat.format(lastOpenedAt));
                } else {
                    timeStamp.setText(lastOpenedAtLongFormat.format(lastOpenedAt));
                }
            }

            // The list width minus 5+5+15+2 = 27 pixels of border and insets. The metrics come
            // from the panel's font.
            int availableWidth = list.getWidth() - LEFT - RIGHT - LEFT1 - RIGHT1;
            FontMetrics fm = getFontMetrics(getFont());

            // The path label shows the parent folder. "a/b/Demo" becomes "a/b". When the separator
            // is at index 0 or absent, the path is left whole.
            int endIndex = projectPath.lastIndexOf(File.separator);

            if (endIndex > 0) {
                projectPath = projectPath.substring(0, endIndex);
            }

            String resultsPath = projectPath;

            // Truncates in the middle. It alternately adds one character from the end and one from
            // the start while the total width, with "...", still fits, and stops at the first
            // overflow or when the indices meet. Assuming equal widths and room for "..." plus
            // four characters, "abcdefgh" becomes "ab...gh".
            if (fm.stringWidth(projectPath) > availableWidth) {
                String dots = "...";
                String prefix = "";
                String postfix = "";

                int textWidth = fm.stringWidth(dots);
                for (int i = 0, j = projectPath.length() - 1; i < j; i++, j--) {
                    textWidth += fm.charWidth(projectPath.charAt(j));
                    if (textWidth > availableWidth) {
                        break;
                    }
                    postfix = projectPath.charAt(j) + postfix;
                    textWidth += fm.charWidth(projectPath.charAt(i));
                    if (textWidth > availableWidth) {
                        break;
                    }
                    prefix = prefix + projectPath.charAt(i);
                }
                resultsPath = prefix + dots + postfix;

            }
            path.setText(resultsPath);

            return this;
        }

    }

    /**
     * True when the year and the day-of-year both match today in the default time zone.
     */
    private static boolean isToday(Date lastOpenedAt) {
        Calendar today = Calendar.getInstance();
        Calendar lastOpened = Calendar.getInstance();

        today.setTime(new Date());
        lastOpened.setTime(lastOpenedAt);

        return today.get(Calendar.YEAR) == lastOpened.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == lastOpened.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * True when the date falls after the day seven days before today, in the system zone. On day
     * 10, dates from day 4 onward count, and the isBefore test is strict, so day 3 does not.
     * Future dates also count.
     */
    private static boolean isThisWeek(Date lastOpenedAt) {
        return LocalDate.now().minusDays(7).isBefore(LocalDateTime.ofInstant(Instant.ofEpochMilli(lastOpenedAt.getTime()),
                ZoneId.systemDefault()).toLocalDate());
    }

}
