/*
 * Base Swing main window panel: it builds the master toolbar, hosts the control panel of
 * application tabs, opens or re-selects editors for files, launches browser consoles from URLs
 * built out of environment properties, and tracks which Zoomable panel can be zoomed.
 * getMasterToolBar must run before any method that touches toolBar, and setUpTestRunToolBarButtons
 * appends to that same toolbar; the button fields it creates are later added, removed, enabled or
 * relabelled by updateToolBar, refreshToolBarView and the enable methods. Subclasses supply the
 * window layout through the abstract methods (registry toggling, message screen, gutters, main
 * menu, console content). A security-manager "user" change re-runs updateToolBar, updateGutter and
 * resetMainMenu on the event thread, and setUpZoom registers the panel with Pulse so pulse() keeps
 * the zoom target in step with keyboard focus.
 */
package com.obvelor.lisa.gui;

import com.ca.l2w.Explorer;
import com.ca.l2w.L2WRegistryHeartBeat;
import com.ca.l2w.LAFUtil;
import com.ca.l2w.ModuleL2W;
import com.ca.l2w.RecordingEditor;
import com.ca.l2w.TestCaseSuiteEditor;
import com.ca.l2w.TransactionBundleEditor;
import com.ca.l2w.VirtualServiceEditor;
import com.ca.l2w.gui.ModelRunPanel;
import com.ca.l2w.gui.NavigationManager;
import com.ca.l2w.gui.TransactionShelf;
import com.ca.lisa.gui.StageHandler;
import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.LisaDocument;
import com.obvelor.lisa.acl.ACLManager;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivityNumericLimit;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.CoordinatorServer;
import com.obvelor.lisa.coordinator.TestCoordinator;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.MobileCapacityValidatorHelper;
import com.obvelor.lisa.core.helpers.MobileHelper;
import com.obvelor.lisa.editor.PropertiesEditor;
import com.obvelor.lisa.editor.RunDocEditor;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestCaseTypeData;
import com.obvelor.lisa.editor.tree.DocoPanel;
import com.obvelor.lisa.gui.menu.MenuUtil;
import com.obvelor.lisa.gui.persona.DefaultPersonaRegistry;
import com.obvelor.lisa.gui.persona.PersonaDefinition;
import com.obvelor.lisa.gui.quickstart.QuickStartPanel;
import com.obvelor.lisa.mobile.MobileDeviceInfo;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ui.MARInfoEditor;
import com.obvelor.lisa.repo.NewProjectPanel;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.testing.AuditEditor;
import com.obvelor.lisa.testing.SetupPanel;
import com.obvelor.lisa.testing.StageRegressionRun;
import com.obvelor.lisa.testing.SuiteEditor;
import com.obvelor.lisa.testing.SuiteInfo;
import com.obvelor.lisa.web.BrowserUtilFactory;
import com.obvelor.lisa.web.BrowserUtils;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.Utilities;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.controls.GutterButton;
import com.obvelor.util.swing.controls.LisaToolBar;
import com.obvelor.util.swing.controls.TrayPanel;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.WrappedPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements PulseCallback so periodic pulses call prepareZoom, and PropertyChangeListener so user
 * changes reported by LisaSecurityManager can refresh permission-dependent controls.
 */
public abstract class LisaMainPanelBase extends JPanel implements LisaMainPanel, PulseCallback, PropertyChangeListener {
    /**
     * Shared logger for every instance; it is assigned in the first static block, which runs
     * before the one at the end of the class that sets the feature flags.
     */
    protected static Log cat;
    protected LisaFrame lisaFrame;
    static {
        cat = LogFactory.getLog(LisaMainPanelBase.class);
    }

    private static final long serialVersionUID = 1764624701467053587L;


    /**
     * Read once per class load from lisaProps in the trailing static block and default to false;
     * toggleHelpHintsView and resetSmHelpSplit do nothing while it is false.
     */
    public static final boolean ENABLE_HELPFULHINTS;
    /**
     * Also set in the trailing static block, default false; when false, setupPersonaOptions adds
     * no persona controls to the toolbar.
     */
    public static final boolean ENABLE_PERSONAS;
    /**
     * Property key for the reporting console path; getWebAppURL gives it a default path when the
     * property is unset.
     */
    public static final String LISA_REPORT_CONSOLE_BASE_URL = "lisa.portal.reporting.console.base.url";
    /**
     * Static, so one status pulse is shared by all instances; non-null means a registry status
     * pulse is registered with Pulse, and it is set and cleared only inside setTestRegistryLabel
     * while trLock is held.
     */
    private static TRStatusPulse TRSPulse;
    protected ContextHelpMgr helpManager;
    protected IControlPanel controlPanel;
    protected boolean toggleMainView;
    protected JPanel appPanelOnlyView;
    protected JPanel mainPanel;
    protected JButton changeRegistryToolBarButton;
    protected JSplitPane runningTestsViewPane;
    /**
     * True while a Zoomable is shown in place of appPanelOnlyView; while set, prepareZoom and
     * setCurrentZoomable leave currJPanelForZoom alone so zooming out restores the same panel.
     */
    protected boolean zoomed;
    /**
     * Set through holdCurrentZoomable; while true, setCurrentZoomable ignores changes and
     * prepareZoom does not disable the zoom toggle.
     */
    protected boolean holdCurrentZoomableChange;
    protected LisaToolBar toolBar;
    protected JButton startStopTestRunButton;
    protected JButton closeTestRunButton;
    @SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
    protected JButton cloudButton;
    /**
     * Buttons that updateMasterToolBarButtons enables or disables together; it also holds buttons
     * that are not on the toolbar at the moment, and the L2w back and forward buttons are never
     * put in it.
     */
    protected ArrayList<Component> tBButtons;
    private String[] tbLabels;
    protected JSplitPane messFullView;
    protected Component helpHintsView;
    protected JPanel messMainPanel;
    /**
     * Divider position of messFullView saved when the help view is hidden; toggleHelpHintsView
     * restores it only if it is greater than zero.
     */
    private int lastSMSplitLoc;
    protected Component messOnlyView;
    private boolean toggleHelpView;
    protected int smHelpSplitDivLoc;
    /**
     * Window size recorded by resetMainSplit; resetSmHelpSplit uses it as the old size to keep the
     * help pane's width fixed.
     */
    protected Dimension lastMainWinSize;
    private RunningTests runningTestsPanel;
    protected JTabbedPane optimizerPanel;
    protected JButton stageDeployToolBarButton;
    private JButton newTBB;
    private JButton openTBB;
    protected JButton saveTBB;
    private JButton viewRepTBB;
    private JButton toggleRegistryToolBarButton;
    private JButton vseRecorderToolBarButton;
    protected JButton cvsDashboardToolBarButton;
    protected JButton pathfinderConsoleToolBarButton;
    /**
     * Weak handle to the listener last registered by registerTestRunStartStop, so it can be
     * removed later without keeping it alive.
     */
    private Reference<ActionListener> lastTestRunListenerRef;
    protected Zoomable currJPanelForZoom;
    protected JTextPane messages;
    /**
     * Serialises setTestRegistryLabel so the check and update of TRSPulse and the status push to
     * the menu bar happen as one step per instance.
     */
    private Object trLock;
    protected TrayPanel trayPanel;
    protected TrayPanel bottomTrayPanel;
    protected TrayPanel eastTrayPanel;
    protected JPanel westGutter;
    protected JPanel eastGutter;
    protected JPanel southGutter;
    protected GutterButton projectButton;
    protected Project currentProject;
    protected JButton back;
    protected PropertyChangeListener backPropChangeListener;
    protected JButton forward;
    protected PropertyChangeListener forwardPropChangeListener;
    protected JLabel connectLabel;
    protected JButton connButton;
    /**
     * Swapped with checkImage on connButton by the L2w registry heartbeat listener: plug means not
     * connected, check means connected.
     */
    ImageIcon plugImage;
    ImageIcon checkImage = null;

    /**
     * Resolves the icon from iconNamePropKey plus LisaFrame.iconNameAppender, then stores the bare
     * key (without the appender) as the icon description. refreshToolBarView reads that
     * description to pick the right icon variant when the appender changes. For example, with an
     * appender of ".small" and key "icon.toolbar.save", the icon comes from
     * "icon.toolbar.save.small" but the description stays "icon.toolbar.save", so a later refresh
     * appends the suffix again and reloads the icon.
     */
    @Deprecated
    public static JButton makeMasterToolBarButton(@Nullable @NonNls String cmd, @NonNls String iconNamePropKey, @Nullable String tip, @Nullable ActionListener al, @Nullable String label) {
        JButton b = makeMasterToolBarButton(cmd, ModuleLegacy.resources.getIcon(iconNamePropKey + LisaFrame.iconNameAppender, new Object[0]), tip, al, label);
        if (b.getIcon() != null) {
            ((ImageIcon)b.getIcon()).setDescription(iconNamePropKey);
        }
        return b;
    }

    /**
     * A null listener falls back to LisaFrame.getMe(), so the frame receives the button's command
     * string; every master button gets the same insets of 0,1,0,1.
     */
    public static JButton makeMasterToolBarButton(@Nullable @NonNls String cmd, @NonNls Icon icon, @Nullable String tip, @Nullable ActionListener al, @Nullable String label) {
        return ButtonManager.getButton(label, tip, icon, cmd, al==null ? LisaFrame.getMe() : al, null, null, new Insets(0, 1, 0, 1), null, null, false);
    }

    public LisaFrame getLisaFrame() {
        return lisaFrame;
    }

    /**
     * Only stores the frame and creates the lock; the toolbar, control panel, help manager and
     * zoom setup are built later by the subclass calling the create and setUp methods.
     */
    public LisaMainPanelBase(LisaFrame lisaFrame) {
        this.trLock = new Object();
        this.lisaFrame = lisaFrame;
    }

    @Override
    public void pulse() {
        // Runs on each pulse registered by setUpZoom, so the zoom target follows the focus without
        // a focus listener.
        prepareZoom();
    }

    protected void configureHelpManager() {
        helpManager = new ContextHelpMgr(lisaFrame, ModuleLegacy.resources.get("gui.help.general"));
    }

    /**
     * Can be called again to rebuild the tabs: an existing control panel is emptied and then
     * replaced by a new one. In that case the application change listener is installed again,
     * because the menu bar would otherwise still be wired to the old panel. The quick start tab,
     * with its selected-state icon and change listener, is added only when Environment.isL2w() is
     * false.
     */
    protected void createControlPanel() {
        QuickStartPanel quickStart = new QuickStartPanel();
        boolean lisaIsAlive = false;
        if (controlPanel != null) {
            ((ControlPanel)controlPanel).removeAll();
            lisaIsAlive = true;
        }
        controlPanel = new ControlPanel();

        if (!Environment.isL2w()) {
            controlPanel.addTab(ModuleLegacy.resources.get("qsp.tab.title"), ModuleLegacy.resources.getIcon("icon.quick-start"), quickStart, ModuleLegacy.resources.get("qsp.tab.tip"));
            controlPanel.setIconFor(quickStart, ModuleLegacy.resources.getIcon("icon.quick-start-selected2"));
            controlPanel.addChangeListener(quickStart);
        }

        if (lisaIsAlive) {
            GuiMenuBar.setUpApplicationChangeListener();
        }

    }

    protected void setUpZoom() {
        // The zoom toggle starts disabled and is enabled only after prepareZoom finds a focused
        // Zoomable; the Pulse registration is what makes pulse() run.
        GuiMenuBar.setZoomToggleEnabled(false);
        Pulse.addSwingObject(this, 1);
    }

    @Override
    public void toggleRunningTestView(boolean forceOn) {
        // VSE edition builds have no running-tests view, so the call does nothing; forceOn opens
        // the registry view, otherwise its visibility is flipped.
        if (Environment.isVseEdition()) {
            return;
        }
        if (forceOn) {
            openRegistry();
        } else {
            toggleRegistry();
        }
    }

    protected abstract void toggleRegistry();
    protected abstract void openRegistry();

    @Override
    public void setTestRegistryLabel() {
        setTestRegistryLabel(null);
    }

    @Override
    public void setTestRegistryLabel(String name) {
        // A null name is looked up from TestAdmin. An empty result marks the registry as failed to
        // connect. If a status pulse was running, it is removed, the error is logged, the registry
        // is disconnected, and the running-test view is toggled unless toggleMainView is set. A
        // non-empty name marks it connected and starts the shared status pulse if none exists.
        // Both branches end by pushing the status, name and change-registry button to GuiMenuBar.
        // Any exception is logged and leaves the label unchanged.
        synchronized(this.trLock) {
            try {
                int s = 1;
                if (name == null)
                    name = TestAdmin.getTestRegistryName();
                if (StrUtil.isEmpty(name)) {
                    s = GuiMenuBar.TrMI_FAILEDCONNECT;
                    // The teardown runs only on the change from connected (pulse present) to
                    // failed, so repeated empty names do not disconnect or toggle the view again.
                    if (TRSPulse != null) {
                        Pulse.removeObject(TRSPulse);
                        TRSPulse = null;
                        cat.error(ModuleLegacy.resources.get("rtest.trconnectfailed.error"));
                        TestAdmin.disconnectTestRegistry();
                        if (!this.toggleMainView) {
                            this.toggleRunningTestView(false);
                        }
                    }
                } else {
                    s = GuiMenuBar.TrMI_CONNECTED;
                    // Creates the pulse only once, so successive connected updates do not stack
                    // several status pulses.
                    if (TRSPulse == null) {
                        TRSPulse = new TRStatusPulse();
                        Pulse.addObject(TRSPulse, 5);
                    }
                }
                GuiMenuBar.setTestRegistryStatus(s, name, this.changeRegistryToolBarButton);
            } catch (Exception e) {
                cat.error((Object)ModuleLegacy.resources.get("gui.error.msg.trtalkerror"), e);
            }
        }
    }

    protected void prepareZoom() {
        // While zoomed, focus moving within the zoomed panel must not replace the panel that
        // zoom-out will restore.
        if (this.zoomed) {
            return;
        }
        try {
            // walk up from the focus owner to the nearest zoomable container
            Component c = SwingUtilities.findFocusOwner(this);
            while (c != null && !c.equals(this)) {
                if (c instanceof Zoomable) {
                    this.setCurrentZoomable((Zoomable) c);
                    return;
                }
                c = c.getParent();
            }
            // No Zoomable ancestor of the focus owner was found, so zooming is turned off unless a
            // hold is in place; a null focus owner also ends up here.
            if (!this.zoomed && !this.holdCurrentZoomableChange) {
                GuiMenuBar.setZoomToggleEnabled(false);
            }
        } catch (Exception ex) {
            // Logged only at debug level because this runs on every pulse and a failure only means
            // the toggle is not updated this time.
            cat.debug(ex);
        }
    }

    protected void setUpTestRunToolBarButtons() {
        // Both buttons are built with a null listener, so the frame handles their commands until
        // registerTestRunStartStop adds the run's own listener. They are created in every edition,
        // so setTestRunStartStopEnabled and registerTestRunStartStop always find them, but they
        // are placed on toolBar only when not L2w. toolBar must already exist, which
        // getMasterToolBar ensures. The pair starts disabled.
        this.closeTestRunButton = LisaMainPanelBase.makeMasterToolBarButton				("Close",
                "icon.toolbar.close-test",
                Environment.isVseEdition()? ModuleLegacy.resources.get("trp.vseclose.t") :
        ModuleLegacy.resources.get("trp.close.t"),
                null,
                ModuleCore.resources.get("autogen.util.swing.controls.BrowseForStreamButton.str.9"));
        this.startStopTestRunButton = LisaMainPanelBase.makeMasterToolBarButton ("StartStop",
                "icon.toolbar.stage-test",
                Environment.isVseEdition()? ModuleLegacy.resources.get("trp.vsestartTest.tt") : ModuleLegacy.resources.get("trp.startTest.tt"),
                null,
                ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.3"));
        if (!Environment.isL2w()) {
            this.addSeparator();
            toolBar.add(this.startStopTestRunButton);
            toolBar.add(this.closeTestRunButton);
        }
        setTestRunStartStopEnabled(false);
    }

    private void addSeparator() {
        toolBar.addSeparator();
    }

    @Override
    public void setTestRunStartStopEnabled(boolean b) {
        // Closing and starting or stopping share one enabled state; the null checks allow calling
        // this before setUpTestRunToolBarButtons.
        if (this.closeTestRunButton != null) {
            this.closeTestRunButton.setEnabled(b);
        }
        // Disabling also resets the start/stop button to the stage-test icon and, when labels are
        // shown, the "stop" text, so the next run starts from a known face.
        if (!b) {
            ImageIcon stopIcon = ModuleLegacy.resources.getIcon("icon.toolbar.stage-test" + LisaFrame.iconNameAppender);
            // The description already includes the appender, so refreshToolBarView sees the suffix
            // and does not append it a second time.
            stopIcon.setDescription("icon.toolbar.stage-test" + LisaFrame.iconNameAppender + "");
            if (this.startStopTestRunButton != null) {
                this.startStopTestRunButton.setIcon(stopIcon);

                if (LisaFrame.addToolbarLabels) {
                    this.startStopTestRunButton.setText(ModuleLegacy.resources.get("common.stop.b"));
                }
            }
        }
        if (this.startStopTestRunButton != null) {
            this.startStopTestRunButton.setEnabled(b);
        }
    }

    public void setToolbarVisible(boolean visible) {
        toolBar.setVisible(visible);
    }

    /**
     * tbLabels caches each button's text by toolbar index. This lets labels be cleared when
     * addToolbarLabels is off and restored later. The cache is sized on first use and grows
     * when components are added later.
     */
    public void refreshToolBarView() {
        // The toolbar is made visible first, then each JButton's icon variant and label are
        // brought in line with the current LisaFrame settings.
        setToolbarVisible(true);

        //update the toolBar's icons and labels
        Component[] tbButtons = toolBar.getComponents();
        if ((this.tbLabels == null) || (this.tbLabels.length == 0)) {
            this.tbLabels = new String[tbButtons.length];
        } else if (this.tbLabels.length < tbButtons.length) {
            this.tbLabels = Arrays.copyOf(this.tbLabels, tbButtons.length);
        }

        for (int i = 0; i < tbButtons.length; ++i) {
            if (tbButtons[i] instanceof JButton) {
                JButton tbButton = (JButton)tbButtons[i];
                // Every JButton on the toolbar is expected to carry an ImageIcon whose description
                // is a resource key, as the makeMasterToolBarButton overloads and the L2w setup
                // provide.
                String iconNamePropKey = ((ImageIcon)tbButton.getIcon()).getDescription();
                ImageIcon icon;
                // Switching to small icons: with appender ".small", description "icon.toolbar.new"
                // becomes key "icon.toolbar.new.small", which is loaded and stored back as the new
                // description.
                if ((LisaFrame.iconNameAppender.length() > 0) && (!(iconNamePropKey.endsWith(LisaFrame.iconNameAppender)))) {
                    iconNamePropKey = iconNamePropKey + LisaFrame.iconNameAppender;
                    icon = ModuleLegacy.resources.getIcon(iconNamePropKey);
                    icon.setDescription(iconNamePropKey);
                    tbButton.setIcon(icon);
                } else if ((LisaFrame.iconNameAppender.length() == 0) && (iconNamePropKey.endsWith(".small"))) {
                    iconNamePropKey = iconNamePropKey.substring(0, iconNamePropKey.indexOf(".small"));
                    icon = ModuleLegacy.resources.getIcon(iconNamePropKey);
                    icon.setDescription(iconNamePropKey);
                    tbButton.setIcon(icon);
                }

                // Non-empty text is saved by component index, so a label survives being cleared
                // below and can be restored on a later refresh; the cache is keyed by position,
                // not by button.
                if ((tbButton.getText() != null) && (tbButton.getText().length() != 0)) {
                    this.tbLabels[i] = tbButton.getText();
                }

                if (!(LisaFrame.addToolbarLabels))
                    tbButton.setText("");
                else if ((tbButton.getText() == null) || (tbButton.getText().length() == 0)) {
                    tbButton.setText(this.tbLabels[i]);
                }
            }
        }
    }


  /**
   *  Checks with the ACL manager to see if the current user has permission
   */
    private void updateToolBar() {

        // Runs again whenever the current user changes, through propertyChange. Each permission
        // decides whether its button is on the toolbar, and each add or remove is made only when
        // the current state differs, so repeated calls leave the toolbar as it is.
        boolean hasStageSuitePermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.STAGE_SUITE,ITKOActivityNumericLimit.MAX_SUITES_STAGED ,false);
        boolean hasMonitorRegistryPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_REGISTRY,false);
        boolean hasCVSDashboardPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CVS_VIEW_DASHBOARD,false);
        boolean hasNewVsiPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_VSI,false);
        boolean hasViewReportsPermisson = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_REPORTS,false);

        // Collects whether anything changed so the parent is revalidated and repainted once at the
        // end, not after each insert or remove.
        boolean componentAddedOrRemoved = false;

        if (!Environment.isL2w()) {
            if (hasStageSuitePermission) {
                if (!toolBar.isAncestorOf(stageDeployToolBarButton)) {
                    // Inserted at the fixed index 3 rather than appended, so it goes back into its
                    // original slot near the front of the toolbar.
                    toolBar.add(stageDeployToolBarButton,3);
                    componentAddedOrRemoved = true;
                }
            } else if(toolBar.isAncestorOf(stageDeployToolBarButton)) {
                toolBar.remove(stageDeployToolBarButton);
                componentAddedOrRemoved = true;
            }

            if (hasViewReportsPermisson && viewRepTBB != null) {
                if (!toolBar.isAncestorOf(viewRepTBB)) {
                    // getMasterToolBar adds a separator right after the recorder button, so index
                    // plus 2 places this button after that separator. Buttons inserted at the same
                    // index in this method end up in reverse order of insertion.
                    toolBar.add(viewRepTBB, SwingMisc.getComponentIndex(vseRecorderToolBarButton)+2);
                    componentAddedOrRemoved = true;
                }
            } else if(toolBar.isAncestorOf(viewRepTBB)){
                toolBar.remove(viewRepTBB);
                componentAddedOrRemoved=true;
            }

            // The pathfinder console button is put back whenever it is missing, with no permission
            // check here; its enabled state is handled through enablePFCbutton and
            // getMasterToolBar.
            if (!toolBar.isAncestorOf(pathfinderConsoleToolBarButton)) {
                toolBar.add(pathfinderConsoleToolBarButton, SwingMisc.getComponentIndex(vseRecorderToolBarButton)+2);
                componentAddedOrRemoved = true;
            }

            if (hasCVSDashboardPermission) {
                if (!toolBar.isAncestorOf(cvsDashboardToolBarButton)) {
                    toolBar.add(cvsDashboardToolBarButton, SwingMisc.getComponentIndex(vseRecorderToolBarButton)+2);
                    componentAddedOrRemoved = true;
                }
            } else if(toolBar.isAncestorOf(cvsDashboardToolBarButton)) {
                toolBar.remove(cvsDashboardToolBarButton);
                componentAddedOrRemoved = true;
            }


            if (hasMonitorRegistryPermission) {
                if (!toolBar.isAncestorOf(toggleRegistryToolBarButton)) {
                    // Kept directly after the change-registry button, matching the order in
                    // getMasterToolBar.
                    toolBar.add(toggleRegistryToolBarButton, SwingMisc.getComponentIndex(changeRegistryToolBarButton)+1);
                    componentAddedOrRemoved = true;
                }
            }else if (toolBar.isAncestorOf(toggleRegistryToolBarButton)) {
                toolBar.remove(toggleRegistryToolBarButton);
                componentAddedOrRemoved = true;
            }


            // The recorder stays on the toolbar in all cases; only its enabled state and tooltip
            // follow the NEW_VSI permission.
            if (!hasNewVsiPermission) {
                if (vseRecorderToolBarButton.isEnabled()) {
                    vseRecorderToolBarButton.setEnabled(false);
                    vseRecorderToolBarButton.setToolTipText(ModuleLegacy.resources.get("menu.system.vsenoPermission"));
                    componentAddedOrRemoved = true;
                }
            } else if (!vseRecorderToolBarButton.isEnabled()){
                vseRecorderToolBarButton.setEnabled(true);
                vseRecorderToolBarButton.setToolTipText(ModuleLegacy.resources.get("toolbar.vse.recorder"));
            }

        }

        if (componentAddedOrRemoved) {
            // The toolbar's parent is revalidated, since the toolbar itself may sit inside a
            // wrapper returned by toolBar.getToolBar(); a null parent means it is not in a window
            // yet.
            JComponent parent = (JComponent) toolBar.getParent();
            if (parent != null) {
                parent.revalidate();
                parent.repaint();
            }
        }
    }

    @Override
    public void closeSelectedTab() {
        // A LisaGuiPanel closes itself through closePanel(false), which can refuse or prompt. Any
        // other JPanel is simply removed, and the zoom target is cleared so zoom cannot point at a
        // removed tab. Other types are only logged.
        Component component = controlPanel.getSelectedComponent();

        if (component instanceof LisaGuiPanel) {
            LisaGuiPanel lisaGuiPanel = (LisaGuiPanel) component;
            lisaGuiPanel.closePanel(false);
        } else if (component instanceof JPanel) {
            JPanel panel = (JPanel) component;
            LisaFrame.getLisaMainPanel().removeAppPaneTab(panel);
            LisaFrame.getLisaMainPanel().setCurrentZoomable(null);
        } else {
             cat.error("Unexpected tab component type: " + component );
        }
    }

    @Override
    public String getHelpString() {
        // A selected tab that does not implement ContextHelpSupport throws ClassCastException
        // here; that, a null selection, or any other failure falls back to the general help text.
        String value = null;
        try {
            ContextHelpSupport helper = (ContextHelpSupport)this.controlPanel.getSelectedComponent();
            if (helper != null)
                value = helper.getHelpString();
            else
                value = ModuleLegacy.resources.get("gui.help.general");
        } catch (Throwable t) {
            value = ModuleLegacy.resources.get("gui.help.general");
        }
        return value;
    }

    @Override
    public void toggleHelpHintsView() {
        // Swing lets a component have only one parent, so messOnlyView moves between the split
        // pane and messMainPanel instead of being shared.
        if (ENABLE_HELPFULHINTS) {
            if (!this.toggleHelpView) {
                this.toggleHelpView = true;
                // The divider position is saved before the split pane is removed, so showing the
                // help again can restore the user's split.
                this.lastSMSplitLoc = this.messFullView.getDividerLocation();
                this.messMainPanel.remove(this.messFullView);
                this.messMainPanel.add(this.messOnlyView, "Center");
            }
            else {
                this.toggleHelpView = false;
                this.messMainPanel.remove(this.messOnlyView);
                // helpHintsView is taken out and both children are added again in order, so in the
                // split pane the messages come first and the help view second.
                this.messFullView.remove(this.helpHintsView);
                this.messFullView.add(this.messOnlyView);
                this.messFullView.add(this.helpHintsView);
                this.messMainPanel.add(this.messFullView, "Center");

                if (this.lastSMSplitLoc > 0)
                    this.messFullView.setDividerLocation(this.lastSMSplitLoc);
            }

            SwingMisc.repaintContainer(this);
        }
    }

    @Override
    public void resetSmHelpSplit() {
        // Keeps the help pane's pixel width while the window is resized. For example, an old width
        // of 1200 with the divider at 900 gives a 300-pixel help pane; at a new width of 1500 the
        // divider moves to 1200. lastMainWinSize must have been set by resetMainSplit first.
        if (ENABLE_HELPFULHINTS) {
            Dimension mWinSize = this.lisaFrame.getMainWindowSize();
            int size = this.lastMainWinSize.width - this.smHelpSplitDivLoc;
            this.messFullView.setDividerLocation(mWinSize.width - size);
        }
    }

    @Override
    public void resetMainSplit() {
        // Records the current window size as the baseline that resetSmHelpSplit measures against.
        Dimension mWinSize = this.lisaFrame.getMainWindowSize();
        this.lastMainWinSize = mWinSize;
    }

    @Override
    public void saveCurrentWindowSize() {
        // Width and height are stored as the screen size minus the window size, not as the
        // window's own size. For example, a 1600x900 window on a 1920x1080 screen stores width 320
        // and height 180.
        try {
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension mWinSize = this.lisaFrame.getMainWindowSize();
            Point loc = this.lisaFrame.getMainWindowLocation();
            int x = loc.x;
            int y = loc.y;
            // A window as wide as the screen has its saved position forced to the left edge: y is
            // 0, or 22 on OSX.
            if (screenSize.width - mWinSize.width == 0) {
                x = 0;
                if (Utilities.isOSX()) {
                    y = 22;
                } else
                    y = 0;
            }
            LisaPrefs.setPersistentPref("lisaframe.x", x+"");
            LisaPrefs.setPersistentPref("lisaframe.y", y+"");
            LisaPrefs.setPersistentPref("lisaframe.height", (screenSize.height - mWinSize.height)+"");
            LisaPrefs.setPersistentPref("lisaframe.width", (screenSize.width - mWinSize.width)+"");
        }
        catch (Exception e) {
            // The failure is logged at debug level only; the window simply reopens without the
            // saved geometry.
            cat.debug("Failed to save the last window size to persistent prefs.  This is a non-fatal error", e);
        }
    }

    @Override
    public ContextHelpMgr getContextHelpMgr() {
        return this.helpManager;
    }

    @Override
    public IControlPanel getControlPanel() {
        return this.controlPanel;
    }

    @Override
    public void setTabTitle(String newTitle, String newToolTip, Component component) {
        // Any failure, for example a component that is not a tab, is logged and not propagated to
        // the caller.
        try {
            this.controlPanel.setTitleFor(component, newTitle);
            this.controlPanel.setToolTipTextFor(component, newToolTip);
           //This should not be needed i.e. it all happens automatically. See the LisaGuiPanel.setTitle(...) method.
            //However if the tab is not a LisaGuiPanel this will be necessary.

            // Only enable updating of file menu for standalone Lisa
            if (!LisaFrame.getInstance().isEclipsePlugin())
                GuiMenuBar.resetFileMenu();
        }
        catch (Throwable tw) {
            cat.error((Object)ModuleLegacy.resources.get("gui.lguip.probsettab"), tw);
        }
    }

    /**
     * Factory that subclasses can override to put a different component in the help area.
     */
    protected Component createHelpHintsScreen() {
        return new HelpfulHintsPanel();
    }

    @Override
    public abstract void writeToMessageScreen(String text);

    protected Component getRunningTestsPanel() {
        // Side effect: a new RunningTests is stored in runningTestsPanel each time this is called,
        // replacing the previous one.
        JPanel tp = (JPanel)ClientUtils.makeTitleLabel(ModuleLegacy.resources.get("runningtest.screen.label"));
        JPanel jp = new JPanel(new BorderLayout());
        jp.add(tp, "North");
        this.runningTestsPanel = new RunningTests();
        jp.add(this.runningTestsPanel, "Center");
        return jp;
    }

    protected Component getOptimizerPanel() {
        // The tabbed pane is always created and stored, with tabs at the top, so
        // addOptimizerPanelTab can add tabs even when the pane is not shown. Without a server
        // licence a documentation panel is shown in its place.
        this.optimizerPanel = new JTabbedPane(1);
        JPanel tp = ClientUtils.getTitlePanel(ModuleLegacy.resources.get("optimizer.screen.label"));
        JPanel jp = new JPanel(new BorderLayout());

        if (FeatureMatrix.canConnectToServer()) {
            jp.add(this.optimizerPanel, "Center");
        }
        else {
            jp.add((Component)new DocoPanel(null, ModuleLegacy.resources.get("lisa.gui.nolic")));
        }

        jp.add(tp, "North");
        return jp;
    }

    @Override
    public void addOptimizerPanelTab(String title, Icon icon, Component c, String tip) {
        // The new tab is also selected so it is visible at once; getOptimizerPanel must have run
        // first, because it creates optimizerPanel.
        this.optimizerPanel.addTab(title, icon, c, tip);
        this.optimizerPanel.setSelectedComponent(c);
    }

    @Override
    public void removeOptimizerPanelTab(Component c) {
        this.optimizerPanel.remove(c);
    }

    @Override
    public void createTestMonitor(TestRegistry tr, ModelArchive mar, StageHandler stageHandler) throws Exception {
        createTestMonitorImp(tr, mar, false, stageHandler);
    }

    @Override
    public Project getCurrentProject() {
        return currentProject;
    }

    @Override
    public TransactionBundleEditor setTransactionBundleEditorTTPanel(String fileName) {
        //need to check if the transaction editor already exists; then don't create one
        TransactionBundleEditor editor = TransactionBundleEditor.findExistingEditor(null, fileName);
        if(editor!=null) {
            LisaFrame.getLisaMainPanel().setSelectedAppTab(editor);
        } else {
            editor = new TransactionBundleEditor(fileName);
            addAppPanelTab(editor.getTitle(), editor);
        }
        return editor;
    }

    /**
     * Sets the recording editor tab panel and returns the editor.
     *
     * @param fileName The tt file name.
     * @param bundleId The bundle id.
     * @return The recording editor.
     */
    @Override
    public RecordingEditor setRecordingEditorTTPanel(String fileName, String bundleId) {
        //need to check if the Recording editor already exists; then don't create one
        RecordingEditor editor = RecordingEditor.findExistingEditor(null, fileName);
        if(editor!=null) {
            LisaFrame.getLisaMainPanel().setSelectedAppTab(editor);
        } else {
            editor = new RecordingEditor(fileName, bundleId);
            addAppPanelTab(editor.getTitle(), editor);
        }
        return editor;
    }

    @Override
    public VirtualServiceEditor setVirtualServiceEditorTTPanel(String fileName) {
        //need to check if the VirtualService editor already exists; then don't create one
        VirtualServiceEditor editor = VirtualServiceEditor.findExistingEditor(null, fileName);
        if(editor!=null) {
            LisaFrame.getLisaMainPanel().setSelectedAppTab(editor);
        } else {
            try {
                editor = new VirtualServiceEditor(fileName);
                addAppPanelTab(editor.getTitle(), editor);
            } catch (LisaException e) {
                cat.error("",e);
            }
        }
        return editor;
    }

    @Override
    public TestCaseSuiteEditor setTestCaseSuiteEditorTTPanel(String fileName) {
        //need to check if the TestCaseSuite editor already exists; then don't create one
        TestCaseSuiteEditor editor = TestCaseSuiteEditor.findExistingEditor(null, fileName);
        if(editor!=null) {
            LisaFrame.getLisaMainPanel().setSelectedAppTab(editor);
        } else {
            try {
                editor = new TestCaseSuiteEditor(fileName);
                addAppPanelTab(editor.getTitle(), editor);
            } catch (LisaException e) {
                cat.error("",e);
            }
        }
        return editor;
    }

    @Override
    public Explorer setExplorerTTPanel(String fileName) {
        //need to check if the Explorer already exists; then don't create one
        Explorer editor = Explorer.findExistingEditor(null, fileName);
        if(editor!=null) {
            LisaFrame.getLisaMainPanel().setSelectedAppTab(editor);
        } else {
            try {
                editor = new Explorer(fileName);
                addAppPanelTab(editor.getTitle(), editor);
            } catch (LisaException e) {
                cat.error("",e);
            }
        }
        return editor;
    }

    @Override
    public Explorer setExplorerTTPanel(TransactionShelf.HistoricalTransaction fileName) {
        //need to check if the Explorer already exists; then don't create one
        Explorer editor = Explorer.findExistingEditor(null, null);
        if(editor!=null) {
            editor.setTransaction(fileName);
            LisaFrame.getLisaMainPanel().setSelectedAppTab(editor);
        } else {
            try {
                editor = new Explorer(fileName);
                addAppPanelTab(editor.getTitle(), editor);
            } catch (LisaException e) {
                cat.error("",e);
            }
        }
        return editor;
    }

    @Override
    public Explorer getExplorer() {
        // Uses the same null lookup as the transaction overload, returning whichever Explorer is
        // open, or null.
        return Explorer.findExistingEditor(null, null);
    }

    @Override
    public TestCaseEditor setTestCaseEditorTTPanel(String tcFile, File dir) {
        // Each test case and virtual service overload below opens through openModelTab with
        // createAnyway set to false; they differ only in the active configuration, the directory
        // and the model type.
        return openModelTab(TestCaseTypeData.Type.TEST_CASE, tcFile, false, null, dir);
    }

    @Override
    public TestCaseEditor setTestCaseEditorTTPanel(String tcFile) {
        return openModelTab(TestCaseTypeData.Type.TEST_CASE, tcFile, false, null,null);
    }

    @Override
    public TestCaseEditor setTestCaseEditorTTPanel(String tcFile, String activeConfiguration) {
        return openModelTab(TestCaseTypeData.Type.TEST_CASE, tcFile, false, activeConfiguration,null);
    }

    @Override
    public TestCaseEditor setVSEModelEditorTTPanel(String vseFile, File dir) {
        return openModelTab(TestCaseTypeData.Type.VS_MODEL, vseFile, false, null,dir);
    }

    @Override
    public TestCaseEditor setVSEModelEditorTTPanel(String vseFile) {
        return openModelTab(TestCaseTypeData.Type.VS_MODEL, vseFile, false, null,null);
    }

    @Override
    public TestCaseEditor openModelTab(TestCaseTypeData.Type type, String fileName, boolean createAnyway, String activeConfiguration, File dir) {
        try {
            TestCaseEditor testCaseEditor = new TestCaseEditor(type, fileName, createAnyway, activeConfiguration, dir);
            if(testCaseEditor.isClosed()){
                TestCaseEditor tce = testCaseEditor.findExistingEditor(fileName);
                if(tce!=null)
                    return tce;
                return null;
            }
            TestCaseInfo tci = testCaseEditor.getTestCaseInfo();
            TestCaseTypeData tctd = TestCaseTypeData.getTestCaseTypeData(type);

            if(tci==null) // not model file
                return null;

            // Only open tab when not running as the Eclipse plugin
            if (!LisaFrame.getInstance().isEclipsePlugin())
                addAppPanelTab(tci.name, ModuleLegacy.resources.getIcon(tctd.getIconProp()), testCaseEditor, tci.getTestCaseFileName());

            refreshProjectPanel();
            return testCaseEditor;
        } catch (Exception e) {
            switch (type) {
                case TEST_CASE:
                    cat.error((Object)ModuleLegacy.resources.get("gui.lmp.teprob"), e);
                    break;
                case VS_MODEL:
                    cat.error((Object)ModuleLegacy.resources.get("gui.lmp.vseprob"), e);
                    break;
                default:
                    throw new InternalError(ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.8", type));
            }
        }
        return null;
    }

    @Override
    public void openMostRecentlyCreatedProject() {
        //1. load the most recent recently created Project folder within Projects
        List<String> list = PrefillCombo.makePefillList("Projects", null, null, LisaPrefs.getLisaPrefsObj(),true);

        // With no history, the default project is opened. A remembered path that is no longer a
        // project shows an error and opens nothing.
        if( (list==null) || (list.size()<=0) || (list.get(0)==null) ) {
            //no project folders found; load DefaultProject
            openProject(ProjectManager.getDefaultProject(true));
            return;
        }

        File projectDir = new File(list.get(0).toString());
        if (ProjectManager.isAProject(projectDir) != null) {
            openProject(ProjectManager.loadProject(projectDir));
        } else {
            LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("gui.lmp.openproject.error.title"), ModuleLegacy.resources.get("gui.lmp.open.recentproject.error", projectDir.getPath()));
        }
    }

    /**
     * Returns the URL for either the DevTest portal or the registry web server,
     * built from the given URL path property.
     */
    public static String getWebAppURL(String property) throws Exception {
        String preFix = Environment.getProperty("lisa.portal.url.prefix", "http://");
        String port = null;

        // determine the host name
        String baseUrl = Environment.getProperty(property);

        String host;
        if ( (baseUrl == null && property.equals("devtest.portal.homepage.url.path")) ||
                (baseUrl != null && baseUrl.startsWith(Environment.getProperty ("devtest.portal.base.url.path",
                        "/devtest/#/main")))) {
            if (baseUrl == null) {
                baseUrl = "/devtest/#/main/dashboard";
            }
            host = Environment.getPortalHostname();
            port = Environment.getProperty ("devtest.port", "1507");
        }
        else {
            if (baseUrl == null && property.equals(LISA_REPORT_CONSOLE_BASE_URL)) {
                baseUrl = "/index.html?lisaPortal=reporting";
            }
            host = Environment.getTestRegistry().getServiceName().getHost();
            port = Environment.getProperty ("lisa.webserver.port", "1505");
        }

        StringBuilder buffer = new StringBuilder(80);
        buffer.append(preFix);
        buffer.append(host);
        if (!StrUtil.isEmpty(port)) {
            buffer.append (":");
            buffer.append (port);
        }

        if (baseUrl != null)
            buffer.append (baseUrl);

        return buffer.toString();
    }

    @Override
    public void doPortalExternalLaunch() {
        // Opened through openWebApp, so an SSO token (when ACL is on) and the locale are appended
        // and the URL is copied to the clipboard; failures show an error dialog with the exception
        // message.
        try {
            openWebApp(ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.9"), "dev.console.tab.name", "icon.dev.console.small", "lisa.portal.root.base.url", null);
        } catch (Exception e) {
            LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("dev.console.tab.name"), ModuleLegacy.resources.get("dev.console.load.errorex") + " " + e.getMessage(), e);
        }
    }

    @Override
    public void doDevTestPortalExternalLaunch() {
        try {
            String url = getWebAppURL ("devtest.portal.homepage.url.path");

            if (cat.isDebugEnabled())
                cat.debug("Root Portal URL requested: " + url);

            ClientUtils.launchBrowser(this, url);
        } catch (Exception e) {
            LisaGuiPanel.errorMsg(this, ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.9"), ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.10"), e);
        }
    }

    private void openWebApp (String name, String tabKey, String iconKey, String property, String args) throws Exception {
        // Builds the URL, appends args, then adds an SSO session token for the current user when
        // ACL is enabled and always adds the locale. The URL is copied to the clipboard and opened
        // in the browser. Exceptions from building the URL or creating the session propagate to
        // the do... caller, which shows the error.
        StringBuffer url = new StringBuffer (getWebAppURL(property));

        if (args != null) {
            url.append (args);
        }

        if (ACLManager.isAclEnabled()) {
            String token = TestAdmin.getTestRegistry().createUserSession(LisaSecurityManager.getCurrentUser(), null, null, null);
            appendParameter ("sso", token, url);
        }

        appendParameter ("locale", Locale.getDefault().toString(), url);

        // the session token is masked before logging
        if (cat.isDebugEnabled())
            cat.debug(name + " URL requested: " + url.toString().replaceAll("sso=[^&]*", "sso=***"));

        String urlStr = url.toString();

        // Copy the URL to the clipboard as well
        try {
            Clipboard system = Toolkit.getDefaultToolkit().getSystemClipboard();
            system.setContents(new StringSelection(urlStr), null);
            cat.info("Copied URL to clipboard " + urlStr.replaceAll("sso=[^&]*", "sso=***"));
        } catch (HeadlessException | IllegalStateException  ignore) {
            //cannot copy to clipboard if the server is in headless mode or clipboard is locked by another JVM process
        }

        ClientUtils.launchBrowser(this, urlStr);
    }

    private void openPathfinderUI (String name, String tabKey, String iconKey, String property, String args) throws Exception {
        // Same steps as openWebApp without the SSO token and locale, so the URL can be logged and
        // copied as is.
        StringBuffer url = new StringBuffer (getWebAppURL(property));

        if (args != null) {
            url.append (args);
        }

        if (cat.isDebugEnabled())
            cat.debug(name + " URL requested: " + url);

        String urlStr = url.toString();

        // Copy the URL to the clipboard as well
        try {
            Clipboard system = Toolkit.getDefaultToolkit().getSystemClipboard();
            system.setContents(new StringSelection(urlStr), null);
            cat.info("Copied URL to clipboard " + urlStr);
        } catch (HeadlessException | IllegalStateException  ignore) {
            //cannot copy to clipboard if the server is in headless mode or clipboard is locked by another JVM process
        }

        ClientUtils.launchBrowser(this, urlStr);
    }

    private void appendParameter (String key, String value, StringBuffer sb) {
        // Chooses "?" or "&" by whether the buffer already holds a "?". For example, the default
        // reporting path "/index.html?lisaPortal=reporting" receives "&locale=...", while a URL
        // without a query receives "?sso=..." first and then "&locale=...". The value is appended
        // without encoding.
        if (sb.indexOf("?") != -1) {
            sb.append ("&");
        }
        else {
            sb.append ("?");
        }

        sb.append (key + "=" + value);
    }

    protected void setupL2WRunPanel(String name, final ModelRunPanel modelRunPanel) {
        // L2w runs are shown as a gutter button rather than a tab. Its title bar carries start,
        // stop and close icon buttons wired to the run panel's actions, and the button is added to
        // the south gutter and opened at once.
        final ClientUtils.LisaPlainTitlePanel titleComponent = new ClientUtils.LisaPlainTitlePanel(name);
        final GutterButton gb = ButtonManager.makeGutterButton(name, "", ModuleL2W.resources.getIcon("run.panel.icon"), modelRunPanel, titleComponent);
        gb.setScrollDisabled(true);
        JPanel buttons = new JPanel(new GridBagLayout()) {
            @Override
            public void add(Component comp, Object constraints) {
                if (comp instanceof JComponent) {
                    JComponent jComponent = (JComponent) comp;
                    if (null == jComponent.getClientProperty("JComponent.sizeVariant"))
                        jComponent.putClientProperty("JComponent.sizeVariant", "small");
                }
                super.add(comp, constraints);
            }
        };
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.BASELINE_LEADING;
        gbc.weightx = 0;

        Action startAction = modelRunPanel.getStartAction();
        Action stopAction = modelRunPanel.getStopAction();
        Action closeAction = new AbstractAction("close", ModuleL2W.resources.getIcon("run.panel.close.icon")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Holding ALT while closing passes true to closePanel. The gutter button is
                // removed only when the panel agrees to close, so a refused close leaves the run
                // visible.
                if (modelRunPanel.closePanel((e.getModifiers() & ActionEvent.ALT_MASK) != 0))
                    removeFromSouthGutter(gb);
            }
        };

        JButton start = ButtonManager.makeIconButton(ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.str.3"), ModuleL2W.resources.getIcon("run.panel.start.icon"));
        JButton stop = ButtonManager.makeIconButton(ModuleL2W.resources.get("autogen.gui.LisaMainPanelBase.str.0"), ModuleL2W.resources.getIcon("run.panel.stop.icon"));
        JButton close = ButtonManager.makeIconButton(ModuleL2W.resources.get("autogen.gui.LisaMainPanelBase.str.1"), ModuleL2W.resources.getIcon("run.panel.close.icon"));

        setupActionIconButton(startAction, start);
        setupActionIconButton(stopAction, stop);
        setupActionIconButton(closeAction, close);

        gbc.insets = new Insets(0, 5, 0, 5);
        buttons.add(start, gbc);
        gbc.insets = new Insets(0, 0, 0, 5);
        buttons.add(stop, gbc);
        buttons.add(close, gbc);
        // The transparent strut takes all extra width (weightx 1, horizontal fill), keeping start,
        // stop and close packed at the leading edge.
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        JPanel strut = new JPanel(null);
        strut.setOpaque(false);
        buttons.add(strut, gbc);
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;

        titleComponent.setRightComponent(buttons);
        addToSouthGutter(gb);
        gb.open();
    }

    private void setupActionIconButton(Action startAction, JButton start) {
        // setAction replaces a button's icon and tooltip with the action's own values, so the
        // values made by ButtonManager are copied into the action first to keep them. Hiding the
        // action text keeps the button icon-only.
        startAction.putValue(Action.SMALL_ICON, start.getIcon());
        startAction.putValue(Action.SHORT_DESCRIPTION, start.getToolTipText());
        start.setAction(startAction);
        start.setHideActionText(true);
    }

    @Override
    public void showCoordinator(Coordinator coordinator, boolean quickStage) {
        // L2w shows the run in the south gutter; other editions open a tab whose icon shows
        // whether it was a quick stage. The registry label is refreshed afterwards in both cases.
        if (Environment.isL2w()) {
            ModelRunPanel modelRunPanel = new ModelRunPanel(coordinator);
            setupL2WRunPanel(modelRunPanel.getRunName(), modelRunPanel);
        } else {
            TestRunPanel testRunPanel = new TestRunPanel(coordinator);

            addAppPanelTab(testRunPanel.getRunName(), ModuleLegacy.resources.getIcon(quickStage ? "icon.quicktest" : "icon.start-test"), testRunPanel, null);
        }
        setTestRegistryLabel();
    }

    public void doReportingConsolePanel() {
        // Without the reporting licence only an info message appears; otherwise the console opens
        // through openWebApp, so the SSO and locale parameters apply.
        if (!FeatureMatrix.canDoReporting()) {
            LisaGuiPanel.infoMsg(this, LisaFrame.title, ModuleLegacy.resources.get("lisa.gui.nolic"));
        }
        else {
            try {
                openWebApp(ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.15"), "lmp.rep.viewer.tab", "icon.viewreport", LISA_REPORT_CONSOLE_BASE_URL, null);
            } catch (Exception e) {
                LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("lmp.rep.viewer.tab"), ModuleLegacy.resources.get("gui.lmp.repviewprob") + " " + e.getMessage(), e);
            }
        }
    }

    @Override
    public void doPathfinderConsolePanel() {
        try {
            String urlProp = "lisa.portal.pathfinder.explorer.base.url";
            // The explorer URL is the default; the console URL is used only when the workstation
            // browser UI property is "false" (case-insensitive) and a console URL is configured.
            if (Environment.getProperty("lisa.enable.workstation.pathfinder.browser.ui", "true").equalsIgnoreCase("false")
                    && Environment.getProperty("lisa.portal.pathfinder.console.base.url")!= null)
                urlProp = "lisa.portal.pathfinder.console.base.url";
            openPathfinderUI(ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.19"), "pathfinder.console.tab.name", "icon.pathfinder.console.small",urlProp, null);
        } catch (Exception e) {
            LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("pathfinder.console.tab.name"), ModuleLegacy.resources.get("pathfinder.console.load.errorex") + " " + e.getMessage(), e);
        }
    }

    @Override
    public void doServerConsolePanel() {
        try {
            // Opens the server console through openWebApp with SSO and locale; errors show a
            // dialog with the exception message.
            openWebApp(ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.23"), "server.console.tab.name", "icon.server.console.small", "lisa.portal.server.console.base.url", null);
        } catch (Exception e) {
            LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("server.console.tab.name"), ModuleLegacy.resources.get("server.console.load.errorex") + " " + e.getMessage(), e);
        }
    }

    @Override
    public void doCVSDashboardPanel() {
        try {
            // Opens the dashboard through openWebApp; the toolbar's dashboard button also leads
            // here through the main panel.
            openWebApp(ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.27"), "registry.jobs.tab.name", "icon.scheduler", "lisa.portal.cvsdashboard.base.url", null);
        } catch (Exception e) {
            LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("registry.jobs.tab.name"), ModuleLegacy.resources.get("registry.jobs.load.errorex") + " " + e.getMessage(), e);
        }
    }

    @Override
    public void doPathfinderExplorerPanel() {
        try {
            String urlProp = "lisa.portal.pathfinder.explorer.base.url";
            // Falls back to the portal base path property when no explorer URL is set. A set value
            // starts with itself, so getWebAppURL then takes the portal host branch.
            if (Environment.getProperty(urlProp) == null)
                urlProp="devtest.portal.base.url.path";
            openPathfinderUI(ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.ui.menu.explorer"),
                    "pathfinder.explorer.tab.name", null, urlProp, null);
        } catch (Exception e) {
            LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("pathfinder.explorer.tab.name"), ModuleLegacy.resources.get("pathfinder.explorer.load.errorex") + " " + e.getMessage(), e);
        }
    }

    @Override
    public void doPathfinderManagementPanel() {
        try {
            String urlProp = "lisa.portal.pathfinder.management.base.url";
            // Same fallback as the explorer: the portal base path is used when no management URL
            // is configured.
            if (Environment.getProperty(urlProp) == null)
                urlProp="devtest.portal.base.url.path";
            openPathfinderUI(ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.ui.menu.calibrate"),
                    "pathfinder.management.tab.name", null, urlProp, null);
        } catch (Exception e) {
            LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("pathfinder.management.tab.name"), ModuleLegacy.resources.get("pathfinder.management.load.errorex") + " " + e.getMessage(), e);
        }
    }

    @Override
    public PropertiesEditor setPropertiesEditorPanel(File propsFile, boolean isProjectConfig) {
        // A null file is rejected at once. An editor already open for the file is selected and
        // returned. Otherwise the tab is titled with the file name minus ".config" (for example
        // "dev.config" becomes "dev"), uses the project's config icon and has the absolute path as
        // its tooltip. A failed open is logged and returns null.
        if (propsFile == null)
            throw new NullPointerException(ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.32"));
        PropertiesEditor pe = PropertiesEditor.findExistingEditor(propsFile);
        if (pe != null) {
            LisaFrame.getLisaMainPanel().setSelectedAppTab(pe);
            return pe;
        } else {
            PropertiesEditor propsEditor = null;
            try {
                propsEditor = new PropertiesEditor(propsFile.getPath(), isProjectConfig);
                String name = propsFile.getName();
                if (name.endsWith(".config"))
                   name = name.substring(0, name.length()-".config".length());
                addAppPanelTab(name, ProjectTreePanel.getConfigIcon(getCurrentProject(), propsFile), propsEditor, propsFile.getAbsolutePath());
            } catch (Exception e) {
                cat.error((Object)ModuleLegacy.resources.get("gui.lmp.propertiesprob"), e);
            }
            return propsEditor;
        }
    }

    @Override
    public LisaPropertiesEditor setLisaPropsEditorPanel() {
        // At most one editor of this kind exists: an open one is selected, otherwise one is
        // created, and it gets a tab only when not isEclipsePlugin(). Failures are logged and
        // return null.
        LisaPropertiesEditor lpe = null;
        try {
            lpe = LisaPropertiesEditor.getCurrentLisaPropertiesEditor();
            if (lpe == null) {
                lpe = new LisaPropertiesEditor();

                if (!LisaFrame.getInstance().isEclipsePlugin()) {
                    addAppPanelTab(ModuleLegacy.resources.get("lmp.propseditor.tab"), ModuleLegacy.resources.getIcon("icon.blank"), lpe, null);
                }
            }
            else {
                setSelectedAppTab(lpe);
            }
        } catch (Exception e) {
            cat.error((Object)ModuleLegacy.resources.get("gui.lmp.propprob"), e);
        }
        return lpe;
    }

    @Override
    public MARInfoEditor setMARInfoEditorPanel(String mariFileName) {
        // Reuses an editor already open for the file; otherwise a tab titled with the archive info
        // name is added. Any failure is logged and null is returned.
        MARInfoEditor editor = null;
        try {
            editor = MARInfoEditor.findExistingEditor(mariFileName);

            if (editor != null) {
                LisaFrame.getLisaMainPanel().setSelectedAppTab(editor);
                return editor;
            }

            editor = new MARInfoEditor(mariFileName);
            addAppPanelTab(editor.getMARInfoName(), ModuleLegacy.resources.getIcon("icon.mari-editor"), editor, mariFileName);
        } catch (Exception e) {
            cat.error((Object)ModuleLegacy.resources.get("gui.marieditor.loadprob"), e);
            editor = null;
        }
        return editor;
    }

    @Override
    public RunDocEditor setRunEditorPanel() {
    	// Both short overloads pass null for the missing file and directory.
    	return setRunEditorPanel(null);
    }

    @Override
    public RunDocEditor setRunEditorPanel(String rdFile) {
    	return setRunEditorPanel(rdFile, null);
    }

    @Override
    public RunDocEditor setRunEditorPanel(String rdFile, File dir) {
        RunDocEditor rde = null;
        if (!FeatureMatrix.canRunDoc()) {
            LisaGuiPanel.infoMsg(this, LisaFrame.title, ModuleLegacy.resources.get("lisa.gui.nolic"));
        }
        else {
            RunDocEditor re = RunDocEditor.findExistingRunDocEditor(rdFile);

            if (re != null) {
                LisaFrame.getLisaMainPanel().setSelectedAppTab(re);
                return re;
            }

            try {
                rde =  new RunDocEditor(rdFile, dir);

                // Only open tab for standalone Lisa
                if (!rde.isClosed() && !LisaFrame.getInstance().isEclipsePlugin()) {
                    String name = rde.getRunInfo().getRunName();
                    addAppPanelTab(name, ModuleLegacy.resources.getIcon("icon.rundoc-editor"), rde, rde.getFileName());
                }
            } catch (Exception e) {
                cat.error((Object)ModuleLegacy.resources.get("gui.lmp.runedprob"), e);
            }
        }
        return rde;
    }

    @Override
    public SuiteEditor setSuiteEditorPanel() {
    	// The short overloads pass null for the missing suite file and directory.
    	return setSuiteEditorPanel(null);
    }

    @Override
    public SuiteEditor setSuiteEditorPanel(String stFile) {
    	return setSuiteEditorPanel(stFile, null);
    }

    @Override
    public SuiteEditor setSuiteEditorPanel(String stFile, File dir) {
        SuiteEditor suiteEditor = null;
        if (!FeatureMatrix.canTestSuites()) {
            LisaGuiPanel.infoMsg(this, LisaFrame.title, ModuleLegacy.resources.get("lisa.gui.nolic"));
        }
        else {
            SuiteEditor se = SuiteEditor.findExistingSuiteEditor(stFile);
            if (se != null) {
                LisaFrame.getLisaMainPanel().setSelectedAppTab(se);
                return se;
            }
            try {
                suiteEditor =  new SuiteEditor(stFile, dir);
                // Only open tab for standalone Lisa
                if (!suiteEditor.isClosed() && !LisaFrame.getInstance().isEclipsePlugin()) {
                    addAppPanelTab(ModuleLegacy.resources.get("lmp.suite.doc.editor.tab"), ModuleLegacy.resources.getIcon("icon.suite-editor"), suiteEditor, null);
                }
            } catch (Exception e) {
                cat.error((Object)ModuleLegacy.resources.get("gui.lmp.suiteprob"), e);
            }
        }
        return suiteEditor;
    }

    @Override
    public AuditEditor setAuditEditorPanel(String filename) {
        // Delegates with a null directory.
        return setAuditEditorPanel(filename, null);
    }

    @Override
    public AuditEditor setAuditEditorPanel(String filename, File dir) {
        AuditEditor auditEditor = null;

        if (!FeatureMatrix.canTestSuites()) {
            LisaGuiPanel.infoMsg(this, LisaFrame.title, ModuleLegacy.resources.get("lisa.gui.nolic"));
        }
        else {
            auditEditor = AuditEditor.findExistingEditor(filename);

            if (auditEditor != null) {
                setSelectedAppTab(auditEditor);
                return auditEditor;
            }

            try {
                auditEditor =  new AuditEditor(filename, dir);
                // Only open tab for standalone Lisa
                if (!auditEditor.isClosed() && !LisaFrame.getInstance().isEclipsePlugin()) {
                    addAppPanelTab(auditEditor.getAuditInfo().getName(), ModuleLegacy.resources.getIcon("icon.audit-editor"), auditEditor, null);
                }
            } catch (Exception e) {
                cat.error((Object)ModuleLegacy.resources.get("gui.lmp.auditprob"), e);
            }
        }

        return auditEditor;
    }

    @Override
    public void setSuiteRunner() {
        if (!FeatureMatrix.canTestSuites()) {
            LisaGuiPanel.infoMsg(this, LisaFrame.title, ModuleLegacy.resources.get("lisa.gui.nolic"));
        }
        SetupPanel sp = null;
        StageRegressionRun srr = null;
        try {
            // The setup dialog returns null when nothing is chosen, and then no run is created.
            sp = StageRegressionRun.doStagedRegressionSetup();
            if (sp != null) {
                srr = new StageRegressionRun(sp);
                // Only open tab when not running as the Eclipse plugin
                if (!LisaFrame.getInstance().isEclipsePlugin())
                    addAppPanelTab(ModuleLegacy.resources.get("gui.lmp.suiteapptab"), ModuleLegacy.resources.getIcon("icon.start-suite"), srr, null);
            }
        } catch (Exception e) {
            cat.error((Object)ModuleLegacy.resources.get("gui.lmp.suiteprob"), e);
            // A run that was created before the failure is destroyed so it does not stay behind
            // without a tab.
            if (srr != null) {
                srr.destroy();
            }
            sp = null;
        }
    }

    // Staging Process - Create the Stage Regression Screen - Entry point
    boolean mobile_capacity_validated = true;
    @Override
    public void setSuiteRunner(ModelArchive mar, boolean useRegistry) {
        mobile_capacity_validated = true;

        if (!FeatureMatrix.canTestSuites()) {
            LisaGuiPanel.infoMsg(this, LisaFrame.title, ModuleLegacy.resources.get("lisa.gui.nolic"));
            return;
        }

        try {
            if (useRegistry) {

                // Check mobile capacity before staging
                if (Environment.isWorkstation()) {
                    try {
                        LisaGuiPanel.doProcessingDialog(null, this, null, new ValidateCapacityCallback(this, mar), true);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
                else {
                    mobile_capacity_validated = validateCSCapacity(mar);
                }
            }

            if (mobile_capacity_validated) {
                StageRegressionRun srr = new StageRegressionRun(mar, useRegistry);
                // Only open tab when not running as the Eclipse plugin
                if (!LisaFrame.getInstance().isEclipsePlugin()) {
                    if (srr.isRunnable() == true)
                        addAppPanelTab(ModuleLegacy.resources.get("gui.lmp.suiteapptab"), ModuleLegacy.resources.getIcon("icon.start-suite"), srr, null);
                }
            }
        } catch (Exception e) {
            cat.error((Object)ModuleLegacy.resources.get("gui.lmp.suiteprob"), e);
        }
    }

    @Override
    public void makeReportViewer() {
        // Same as the reporting console entry point, including its licence check.
        doReportingConsolePanel();
    }

    protected Component getMasterToolBar() {
        // Creates toolBar and tBButtons, which the rest of the class depends on. Outside L2w, each
        // feature button is built even when the user lacks permission, so updateToolBar can insert
        // it later. Permission decides whether a button is added, and licences decide whether it
        // is disabled with an explanatory tooltip. In L2w only back, forward and a registry
        // connection indicator are built. The component returned is the wrapper from
        // toolBar.getToolBar().
        toolBar = new LisaToolBar();
        tBButtons = new ArrayList<>();
        toolBar.setFloatable(false);

        if (!Environment.isL2w()) {
            toolBar.add(newTBB = makeMasterToolBarButton("NewPopup", "icon.toolbar.new", ModuleLegacy.resources.get("toolbar.new.tt"), null, ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.35")));
            boolean hasNewProjectPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_CONFIGURATION, false);
            if (!hasNewProjectPermission) {
                newTBB.setEnabled(false);
            }
            tBButtons.add(newTBB);
            newTBB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The new-project dialog returns null when cancelled, and then nothing is
                    // opened.
                    Project project = NewProjectPanel.showDialog();
                    if (project != null)
                        openProject(project);
                }
            });
            toolBar.add(openTBB = makeMasterToolBarButton("OpenPopup", "icon.toolbar.open", ModuleLegacy.resources.get("toolbar.open.tt"), null, ModuleCore.resources.get("autogen.util.swing.controls.BrowseForStreamButton.str.1")));
            tBButtons.add(openTBB);
            openTBB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Starts browsing from the parent folder of the last opened project, or the
                    // stream browser's last path when none is stored. A choice that is not a
                    // project shows an error and nothing is opened or stored.
                    String lastProjectPath = (String)LisaPrefs.getPersistentPref("lisa.project.lastPath");
                    if (lastProjectPath == null)
                        lastProjectPath = BrowseForStreamButton.getLastPath(1);
                    File file = BrowseForStreamButton.browseForFileOrDirectory(ModuleCore.resources.get("autogen.gui.GuiMenuBar.str.26"), lastProjectPath, LisaMainPanelBase.this.getLisaFrame());
                    if (file == null) return;

                    File projectDir = ProjectManager.isAProject(file);
                    if (projectDir == null) {
                        LisaGuiPanel.errorMsg(LisaMainPanelBase.this, ModuleLegacy.resources.get("gui.lmp.openproject.error.title"), ModuleLegacy.resources.get("gui.lmp.openproject.error"));
                        return;
                    }

                    LisaPrefs.setPersistentPref("lisa.project.lastPath", projectDir.getParentFile().getAbsolutePath());
                    Project project = ProjectManager.loadProject(projectDir);
                    openProject(project);
                }
            });
            this.saveTBB = makeMasterToolBarButton("Save", "icon.toolbar.save", ModuleLegacy.resources.get("toolbar.save.tt"), null, ModuleCore.resources.get("autogen.util.swing.controls.BrowseForStreamButton.str.2"));
            if (!Environment.isL2w()) {
                toolBar.add(this.saveTBB);
                tBButtons.add(this.saveTBB);
            }
            // Built here, before it is placed, so the field exists for enableCVSbutton and
            // updateToolBar; it is added to the toolbar further down only when permitted.
            this.cvsDashboardToolBarButton=makeMasterToolBarButton("MANAGEJOBS", "icon.toolbar.cts-db", ModuleLegacy.resources.get("menu.view.cvs"), null, ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.41"));
            saveTBB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    GuiMenuBar.executeCurrentSaveAction();
                }
            });
            // Persona controls go to the right-hand area of the toolbar and only exist when
            // ENABLE_PERSONAS is set.
            setupPersonaOptions();
            this.stageDeployToolBarButton = makeMasterToolBarButton("Stage/Deploy", "icon.toolbar.stage-run-deploy", ModuleLegacy.resources.get("project.tree.run"), null, ModuleCore.resources.get("autogen.gui.LisaFrameSwing.str.3"));
            // Starts disabled; it is added only for users allowed to stage suites, and
            // updateToolBar re-checks this when the user changes.
            this.stageDeployToolBarButton.setEnabled(false);
            boolean hasStageSuitePermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.STAGE_SUITE, ITKOActivityNumericLimit.MAX_SUITES_STAGED, false);
            if (hasStageSuitePermission) {
                toolBar.add(this.stageDeployToolBarButton);
            }
            toolBar.add(changeRegistryToolBarButton = LisaMainPanelBase.makeMasterToolBarButton("TR", "icon.toolbar.current-tr", ModuleLegacy.resources.get("toolbar.attach2TR.tt"), null, ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.44")));
            if (!FeatureMatrix.canConnectToServer()) {
                changeRegistryToolBarButton.setEnabled(false);
                changeRegistryToolBarButton.setToolTipText(ModuleLegacy.resources.get("menu.system.trnolicTT"));
            }
            this.tBButtons.add(changeRegistryToolBarButton);

            if (!Environment.isVseEdition()) {
                this.toggleRegistryToolBarButton = LisaMainPanelBase.makeMasterToolBarButton("toggleTV", "icon.toolbar.toggle-tr", ModuleLegacy.resources.get("menu.system.registry.toggle"), null, ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.46"));
                boolean hasMonitorRegistryPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_REGISTRY, false);
                if (hasMonitorRegistryPermission) {
                    toolBar.add(this.toggleRegistryToolBarButton);
                }
                if (!FeatureMatrix.canConnectToServer()) {
                    this.toggleRegistryToolBarButton.setEnabled(false);
                    this.toggleRegistryToolBarButton.setToolTipText(ModuleLegacy.resources.get("menu.system.trnolicTT"));
                }
                tBButtons.add(toggleRegistryToolBarButton);
            }
            this.addSeparator();
            toolBar.add(vseRecorderToolBarButton = makeMasterToolBarButton("RECORD_VSI", "icon.toolbar.vse.recorder", ModuleLegacy.resources.get("toolbar.vse.recorder"), MenuUtil.INSTANCE.getGlobalCommandListener(), ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.48")));

            // disable the recorder without a VSE license
            if (! FeatureMatrix.hasVseBundle()) {
                vseRecorderToolBarButton.setEnabled(false);
                vseRecorderToolBarButton.setToolTipText(ModuleLegacy.resources.get("menu.system.vsenolicTT"));
            }

            // The permission check runs after the licence check, so without permission the
            // permission tooltip is the one shown even when the licence is also missing.
            boolean hasNewVsiPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_VSI, false);
            if (!hasNewVsiPermission) {
                vseRecorderToolBarButton.setEnabled(false);
                vseRecorderToolBarButton.setToolTipText(ModuleLegacy.resources.get("menu.system.vsenoPermission"));
            }

            this.addSeparator();
            this.tBButtons.add(vseRecorderToolBarButton);

            if (!Environment.isVseEdition()) {
                boolean hasCVSPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CVS_VIEW_DASHBOARD,false);
                if (hasCVSPermission) {
                    toolBar.add(this.cvsDashboardToolBarButton);
                }
                this.tBButtons.add(this.cvsDashboardToolBarButton);
                if (!FeatureMatrix.canDoCVS()) {
                   this.cvsDashboardToolBarButton.setEnabled(false);
                   this.cvsDashboardToolBarButton.setToolTipText(ModuleLegacy.resources.get("menu.system.cvsnolic"));
               }
               this.cvsDashboardToolBarButton.addActionListener(new ActionListener() {
                   public void actionPerformed(ActionEvent e) {
                       LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
                       lmp.doCVSDashboardPanel();
                   }
               });

                pathfinderConsoleToolBarButton=makeMasterToolBarButton("PFCONSOLE", "icon.pathfinder.console", ModuleLegacy.resources.get("pathfinder.console.tab.name"), null, ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.19"));
                toolBar.add(pathfinderConsoleToolBarButton);
                this.tBButtons.add(pathfinderConsoleToolBarButton);
                if (!FeatureMatrix.canPathfinder()) {
                    // A missing licence takes priority; the VIEW_PATHS permission is only checked
                    // when the licence is present, matching enablePFCbutton.
                    enablePFCbuttonWithNonEnableToolTipMessage(false, ModuleLegacy.resources.get("menu.system.pfnolic"));
                } else if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_PATHS, false)) {
                    enablePFCbuttonWithNonEnableToolTipMessage(false, ModuleCore.resources.get("autogen.gui.LisaGuiPanel.str.4"));
                }
                pathfinderConsoleToolBarButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
                        lmp.doPathfinderConsolePanel();
                    }
                });
            }

            if (Environment.getEdition() != 6) {
                // Built only when Environment.getEdition() is not 6; otherwise viewRepTBB stays
                // null, which updateToolBar checks before adding it.
                viewRepTBB = makeMasterToolBarButton("Report", "icon.toolbar.view-report", ModuleLegacy.resources.get("menu.viewreport"), null, ModuleCore.resources.get("autogen.gui.LisaMainPanelBase.str.53"));
                boolean hasReportingPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_REPORTS, false);
                if (hasReportingPermission)
                    toolBar.add(viewRepTBB);
                if (!FeatureMatrix.canDoReporting()) {
                    viewRepTBB.setEnabled(false);
                    viewRepTBB.setToolTipText(ModuleLegacy.resources.get("menu.system.repnolicTT"));
                }
                tBButtons.add(viewRepTBB);
            }
        } else if (Environment.isL2w()) {
            ImageIcon icon = ModuleLegacy.resources.getIcon("nav.arrow.l" + LisaFrame.iconNameAppender);
            icon.setDescription("nav.arrow.l" + LisaFrame.iconNameAppender);
            back = ButtonManager.getButton("Back", ModuleL2W.resources.get("autogen.gui.LisaMainPanelBase.str.2"), icon, null,
                    null, null, null, new Insets(0, 1, 0, 1), null, null, false);

            // holding the button down opens the history popup
            class HoldArmedButtonModel extends DefaultButtonModel {
                /**
                 * Pressing starts a 250 ms one-shot timer and releasing stops it. If the button is
                 * held longer, the model is disarmed so the release fires no click, and the
                 * history popup opens instead.
                 */
                private Timer t = new Timer(250, e -> {
                    setArmed(false);
                    popupHistoryBack();
                });
                {
                    t.setRepeats(false);
                }

                @Override
                public void setArmed(boolean b) {
                    super.setArmed(b);
                }

                @Override
                public void setPressed(boolean b) {
                    if (!b)
                        t.stop();
                    else
                        t.start();
                    super.setPressed(b);
                }
            }

            // Holding the button opens history through the model; a platform popup trigger on
            // mouse press opens the same popup.
            back.setModel(new HoldArmedButtonModel());
            back.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    if (e.isPopupTrigger())
                        popupHistoryBack();
                }
            });
            toolBar.add(back);

            ImageIcon icon2 = ModuleLegacy.resources.getIcon("nav.arrow.r"  + LisaFrame.iconNameAppender);
            icon2.setDescription("nav.arrow.r" + LisaFrame.iconNameAppender);
            forward = ButtonManager.getButton("Forward", ModuleL2W.resources.get("autogen.gui.LisaMainPanelBase.str.3"), icon2, null,
                    null, null, null, new Insets(0, 1, 0, 1), null, null, false);
            // Same press-and-hold behaviour as the back button, opening the forward history
            // instead.
            forward.setModel(new DefaultButtonModel() {
                private Timer t = new Timer(250, e -> {
                    setArmed(false);
                    popupHistoryForward();
                });
                {
                    t.setRepeats(false);
                }

                @Override
                public void setArmed(boolean b) {
                    super.setArmed(b);
                }

                @Override
                public void setPressed(boolean b) {
                    if (!b)
                        t.stop();
                    else
                        t.start();
                    super.setPressed(b);
                }
            });

            forward.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    if (e.isPopupTrigger())
                        popupHistoryForward();
                }
            });
            toolBar.add(forward);


            // Show the registry URL in the header and hyperlink it to the login panel.

            plugImage = ModuleLegacy.resources.getIcon("nav.plug" + LisaFrame.iconNameAppender);
            checkImage = ModuleLegacy.resources.getIcon("nav.check" + LisaFrame.iconNameAppender);
            connButton = new JButton();
            connButton.setIcon(plugImage);
            plugImage.setDescription("nav.plug" + LisaFrame.iconNameAppender);
            checkImage.setDescription("nav.check" +LisaFrame.iconNameAppender);
            // Follows the heartbeat state strings: alive shows a link to disconnect from the
            // stored registry URL and the check icon; not alive or disconnected shows the connect
            // link and the plug icon. Other values leave the indicator unchanged.
            L2WRegistryHeartBeat.retrieveInstance().addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt != null) {
                        if (evt.getNewValue().equals("REGISTRY_IS_ALIVE")) {
                            connectLabel.setForeground(LAFUtil.getColor("REGISTRY_CONNECTED_FOREGROUND"));
                            connectLabel.setText("<html><u>" + ModuleL2W.resources.get("mainpanel.registry.disconnect.from.link.label", (String) LisaPrefs.getPersistentPref("ITKOAuthenticationModule.registryUrl")) + "</u></html>");
                            connButton.setIcon(checkImage);
                        } else if (evt.getNewValue().equals("REGISTRY_IS_NOT_ALIVE") || evt.getNewValue().equals("REGISTRY_IS_DISCONECTED")) {
                            connectLabel.setForeground(LAFUtil.getColor("REGISTRY_DISCONNECTED_FOREGROUND"));
                            connectLabel.setText("<html><u>" + ModuleL2W.resources.get("mainpanel.registry.connect.link.label") + "</u></html>");
                            connButton.setIcon(plugImage);
                        }
                    }
                }
            });
            // Starts in the disconnected look until the heartbeat reports the registry as alive.
            connectLabel = new JLabel("<html><u>" + ModuleL2W.resources.get("mainpanel.registry.connect.link.label") + "</u></html>");
            connectLabel.setForeground(LAFUtil.getColor("REGISTRY_DISCONNECTED_FOREGROUND"));
            connButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    addMouseEventConnectRegistry(LisaMainPanelBase.this);
                }
            });
            connectLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    addMouseEventConnectRegistry(LisaMainPanelBase.this);
                }
            });
            toolBar.addSeparator();
            toolBar.add(connButton);
            toolBar.add(connectLabel);

        }
        return toolBar.getToolBar();
    }

    private void addMouseEventConnectRegistry(Component component) {
        // When the heartbeat last saw the registry alive, the label is refreshed and the login
        // dialog singleton is shown. Otherwise the user is authenticated through the GUI, and an
        // Exception and any other Throwable each show their own error dialog.
        if ("REGISTRY_IS_ALIVE".equalsIgnoreCase(L2WRegistryHeartBeat.retrieveInstance().getLastState())) {
            connectLabel.setText("<html><u>" + ModuleL2W.resources.get("mainpanel.registry.disconnect.from.link.label", (String) LisaPrefs.getPersistentPref("ITKOAuthenticationModule.registryUrl")) + "</u></html>");
            L2WRegistryLoginDialog.getInstance().setVisible(true);
        } else {
            try {
                LisaSecurityManager.authenticateUserFromGUI(false);
            } catch (Exception e) {
                cat.error("Error while connecting to registry and authentication User");
                LisaGuiPanel.errorMsg(LisaFrame.getInstance(),
                        ModuleL2W.resources.get("autogen.ca.l2w.L2Workstation.error"),
                        ModuleL2W.resources.get("autogen.ca.l2w.L2Workstation.connectRegistry.str0"));
            } catch (Throwable throwable) {
                cat.error("Throwable block : Error while connecting to registry and authentication User");
                LisaGuiPanel.errorMsg(LisaFrame.getInstance(),
                        ModuleL2W.resources.get("gui.error.authorizing.user.title"),
                        ModuleL2W.resources.get("gui.error.authorizing.user.msg"));
            }
        }
    }

    private void popupHistoryBack() {
        // One menu item per entry in the current project's back history, each moving there through
        // go(); the popup opens just below the back button.
        JPopupMenu p = new JPopupMenu();
        for (NavigationManager.Navigator navigator : LisaFrame.getLisaMainPanel().getCurrentProject().getNavigationManager().getBack()) {
            JMenuItem mi = new JMenuItem(navigator.toString());
            mi.addActionListener(l -> navigator.go());
            p.add(mi);
        }
        p.show(back, 0, back.getHeight());
    }

    private void popupHistoryForward() {
        // Mirror of popupHistoryBack, using the forward history and showing the popup below the
        // forward button.
        JPopupMenu p = new JPopupMenu();
        for (NavigationManager.Navigator navigator : LisaFrame.getLisaMainPanel().getCurrentProject().getNavigationManager().getForward()) {
            JMenuItem mi = new JMenuItem(navigator.toString());
            mi.addActionListener(l -> navigator.go());
            p.add(mi);
        }
        p.show(forward, 0, forward.getHeight());
    }

    // Staging check of the mobile capacity of the coordinator server
    private boolean validateCSCapacity(ModelArchive mar) throws Exception {

        MobileHelper helper = ModuleUtils.getModuleHelper(MobileHelper.class);

        if (! helper.isValidatingMobileCapacity())
            return true;

        if (helper.isMobileArchive(mar)) {
            // The coordinator server comes from the deployment parameters; if missing, the suite
            // named by the primary asset under the project path is loaded and its default
            // coordinator server is used.
            String csName = mar.getMARInfo().getDeploymentParameter("CoordinatorServerName");
            String err = "";
            if (csName == null) {

                // If the CS is null load suite and check its default CS
                String primaryDocument = mar.getMARInfo().getDeploymentParameter("PrimaryAsset");
                String docPath = FilenameUtils.concat(LisaFrame.getLisaMainPanel().getCurrentProject().getAbsoluteProjectPath(), primaryDocument);
                SuiteInfo info = new SuiteInfo(new LisaDocument(docPath, ".ste") );
                csName = info.getDefCS();
            }
            if (csName == null) {
                String message =  ModuleLegacy.resources.get("mar.staging.cs.default.confirm");
                if (1 == JOptionPane.showConfirmDialog(null, message, "Invalid Selection", JOptionPane.YES_NO_OPTION))
                    return false;
            }
            else {
                MobileCapacityValidatorHelper vh = helper.createCapacityValidator(currentProject.getAbsoluteProjectPath(), mar);

                CoordinatorServer cs = Environment.getTestRegistry().getCoordinatorServer(csName);
                // A test coordinator is started on the named server to list the attached devices.
                // No devices asks whether to go on; otherwise the validator's message, empty
                // meaning enough capacity, decides whether to ask.
                TestCoordinator tc = cs.startTestCoordinator();
                Map<String,MobileDeviceInfo> devices = tc.getAttachedMobileDevices();
                if ( devices == null || devices.keySet().size() == 0) {
                    err =  "No mobile capacity detected at "+csName+".\n ";
                    err +=  "\n Do you want to proceed with staging this suite?";
                    cat.info(err);
                    if(1==JOptionPane.showConfirmDialog(this, err, "Confirm suite", JOptionPane.YES_NO_OPTION))
                        return false ;
                }
                else {
                    err = vh.validateMobileCapacity(devices);
                    if(!err.isEmpty()) {
                        err = "Mobile resources check returned with an error: \n" + err;
                        err += "\n Do you want to proceed with staging this suite?";
                        cat.info(err);
                        if(1==JOptionPane.showConfirmDialog(this, err, "Confirm suite", JOptionPane.YES_NO_OPTION))
                            return false ;
                    }
                }
            }
        }
        return true;
    }

    //Initialize the personas into toolbar.
    private void setupPersonaOptions() {
        // The saved persona is selected before the listener is added. setSelectedItem fires an
        // action event, so adding the listener first would save the preference again during setup.
        if (ENABLE_PERSONAS) {
            WrappedPanel personaToolbar = new WrappedPanel(0, 0, 0);

            final JComboBox<String> personaDropdown = new JComboBox<>(fetchPersonaNames());
            selectPreviouslySelectedPersona(personaDropdown);
            addPersonaComboActionListener(personaDropdown);
            JButton personaIcon = createPersonaIcon(personaDropdown);

            personaToolbar.add(personaIcon);
            personaToolbar.add(personaDropdown);
            toolBar.addRight(personaToolbar);
        }
    }

    private JButton createPersonaIcon(JComboBox<String> personaDropdown) {
        // A non-focusable, borderless 24x18 icon with a tooltip and no action listener; it marks
        // the dropdown next to it.
        JButton personaButton = new JButton();
        personaButton.setIcon(ModuleLegacy.resources.getIcon("icon.toolbar.select.persona"));
        personaButton.setToolTipText(ModuleLegacy.resources.get("toolbar.select.persona.tt"));
        personaButton.setFocusPainted(false);
        personaButton.setFocusable(false);
        personaButton.setBorderPainted(false);
        personaButton.setPreferredSize(new Dimension(24, 18));
        return personaButton;
    }

    private void addPersonaComboActionListener(final JComboBox<String> personaDropdown) {
        personaDropdown.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each change of the dropdown is saved at once under SELECTED_PERSONA, so the next
                // start selects the same persona.
                JComboBox<String> personaCombo = (JComboBox<String>) e.getSource();
                String selectedPersona = (String) personaCombo.getSelectedItem();
                LisaPrefs.setPersistentPref("SELECTED_PERSONA", selectedPersona);
            }
        });
    }

    private void selectPreviouslySelectedPersona(JComboBox<String> personaDropdown) {
        Object obj = LisaPrefs.getPersistentPref("SELECTED_PERSONA");
        // The selection falls back to the built-in default name. A saved name that is no longer in
        // the list leaves the dropdown's selection unchanged, since a non-editable JComboBox
        // ignores items it does not contain.
        if (obj != null) {
            personaDropdown.setSelectedItem((String) obj);
        } else {
            personaDropdown.setSelectedItem("Lisa Default");
        }
    }

    private String[] fetchPersonaNames() {
        // Names appear in the order the registry returns its definitions.
        List<PersonaDefinition> personaDefinitions = DefaultPersonaRegistry.getInstance().getAllPersonaDefinitions();
        String[] personaNames = new String[personaDefinitions.size()];
        int i = 0;
        for (PersonaDefinition personaDefinition : personaDefinitions) {
            personaNames[i++] = personaDefinition.getName();
        }
        return personaNames;
    }

    public void updateMasterToolBarButtons(boolean state) {
        // Only buttons listed in tBButtons change state, including ones that are not on the
        // toolbar at the moment; zoomPanel uses this to lock the toolbar while zoomed.
        if (this.tBButtons != null) {
            for( Iterator<?> i = this.tBButtons.iterator(); i.hasNext(); ) {
                Object o = i.next();
                if (o instanceof JButton) {
                    ((JButton)o).setEnabled(state);
                }
            }
        }
    }

    @Override
    public void disableMasterToolBarButtons() {
        updateMasterToolBarButtons(false);
    }
    @Override
    public void enableMasterToolBarButtons() {
        updateMasterToolBarButtons(true);
    }

    @Override
    public void enableCVSbutton(boolean enable) {
        // The tooltip follows the state: the dashboard description when enabled, the licence
        // message when disabled.
        cvsDashboardToolBarButton.setEnabled(enable);
        cvsDashboardToolBarButton.setToolTipText(enable ? ModuleLegacy.resources.get("menu.view.cvs") : ModuleLegacy.resources.get("menu.system.cvsnolic"));
    }

    @Override
    public void enablePFCbutton(boolean enable) {
        // An enable request is turned into disable when the user lacks VIEW_PATHS, and then the
        // permission tooltip replaces the licence tooltip.
        String nonEnableToolTip = ModuleLegacy.resources.get("menu.system.pfnolic");
        if (enable && !LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_PATHS, false)) {
            enable = false;
            nonEnableToolTip = ModuleCore.resources.get("autogen.gui.LisaGuiPanel.str.4");
        }
        enablePFCbuttonWithNonEnableToolTipMessage(enable, nonEnableToolTip);
    }

    private void enablePFCbuttonWithNonEnableToolTipMessage(boolean enable, String nonEnableToolTip) {
        pathfinderConsoleToolBarButton.setEnabled(enable);
        pathfinderConsoleToolBarButton.setToolTipText(enable ? ModuleLegacy.resources.get("menu.system.launchpf") : nonEnableToolTip);
    }

    @Override
    public void enableSaveButton(boolean enable) {
        // saveTBB is only created outside L2w, hence the null check.
        if (this.saveTBB != null) {
            saveTBB.setEnabled(enable);
        }
    }

    protected abstract void resetMainMenu();

    @Override
    public void removeAppPaneTab(Component c) {
        // After removal, the properties window menu item is updated. When the quick start panel
        // exists and fewer than two tabs remain, all embedded browsers are closed to free memory.
        // The main menu is reset last.
        controlPanel.remove(c);

        if (this.mainPanel != null) {
            SwingMisc.repaintContainer(this.mainPanel);
        }

        ViewPropertyModelPanel.setPropWindowItemEnable();

        if((controlPanel.getQuickStartPanel() != null) && (controlPanel.getTabCount() < 2)) {
            cat.debug("Going to free up memory b/c we have no active panels.");
            BrowserUtils bw = BrowserUtilFactory.getInstance();
            bw.closeAllBrowsers();
        }
        resetMainMenu();
    }

    @Override
    public JButton registerTestRunStartStop(ActionListener listener) {
        // Remove existing Action listener so Test Runs don't pile up and cause agents to be pummeled

        if (lastTestRunListenerRef != null) {
            // A collected listener returns null and needs no removal. A null argument only
            // detaches the previous listener. The start/stop button is returned to the caller.
            ActionListener lastTestRunListener = lastTestRunListenerRef.get();
            if (lastTestRunListener != null) {
                closeTestRunButton.removeActionListener(lastTestRunListener);
                startStopTestRunButton.removeActionListener(lastTestRunListener);
            }
        }

        if (listener != null) {
            closeTestRunButton.addActionListener(listener);
            startStopTestRunButton.addActionListener(listener);

            // Track the existing listener but don't hold a reference to it
            // This will let the garbage collector do it's thing.
            lastTestRunListenerRef = new WeakReference<>(listener);
        }

        return startStopTestRunButton;
    }

    @Override
    public void zoomPanel() {
        if(this.zoomed) {
            this.currJPanelForZoom.finishedZoom();
            this.mainPanel.remove((Component)this.currJPanelForZoom);
            this.mainPanel.add(this.appPanelOnlyView, "Center");
            GuiMenuBar.setTrToggleEnabled(true);
            GuiMenuBar.enableZoomEnableable();
            enableMasterToolBarButtons();
        } else {
            if (!((Component)this.currJPanelForZoom).isVisible())
                return;
            // The panel is notified before it is moved, and on the way back finishedZoom runs
            // before removal, so it can adjust its state around the reparenting.
            this.currJPanelForZoom.aboutToZoom();
            this.mainPanel.remove(this.appPanelOnlyView);
            this.mainPanel.add((Component)this.currJPanelForZoom, "Center");
            GuiMenuBar.setTrToggleEnabled(false);
            GuiMenuBar.disableZoomDisableable();
            disableMasterToolBarButtons();
        }
        SwingMisc.repaintContainer(this.mainPanel);
        this.zoomed = !this.zoomed;
    }

    @Override
    public void setCurrentZoomable(Zoomable p) {
        // Changes are ignored while zoomed or held, so zoomPanel's zoom-out always works on the
        // panel that was zoomed in; a null panel disables the zoom toggle.
        if (this.zoomed || this.holdCurrentZoomableChange) {
            return;
        }
        currJPanelForZoom = p;
        GuiMenuBar.setZoomToggleEnabled(currJPanelForZoom != null);
    }

    @Override
    public void holdCurrentZoomable(boolean hold) {
        this.holdCurrentZoomableChange = hold;
    }

    protected abstract String getLisaConsoleContent();

    @Override
    public void runDefaultTestRegistry() {
        // Both script names are resolved under the home bin directory before launching; an
        // IOException from either step shows the launch error dialog.
        String wScript = "StartDefServers.bat";
        String uScript = "startdefservers.sh";
        String msg = ModuleLegacy.resources.get("lmp.runtrerror");
        try {
            wScript = Environment.getLisaHomeFile(""+File.separator+"bin"+File.separator+""+wScript+"");
            uScript = Environment.getLisaHomeFile(""+File.separator+"bin"+File.separator+""+uScript+"");
            ClientUtils.launchExternalProgram(uScript, uScript, wScript);
        } catch(IOException ioe) {
            LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("menu.system.launchTR"), msg);
        }
    }

    @Override
    public void saveSystemMessagesToFile() {
        // An open-style chooser with its button relabelled as save and a txt filter picks the
        // target file; cancelling returns without writing. The console content replaces any
        // existing file content. Write errors are logged and shown, and errors while closing are
        // ignored.
        try {
            File shownFile = null;
            String filename = null;
            JFileChooser chooser = new JFileChooser();
            chooser.setApproveButtonText(ModuleLegacy.resources.get("common.save.b"));
            chooser.addChoosableFileFilter(new SimpleFileFilter(new String[]{"txt"}, ModuleLegacy.resources.get("msg.screen.savefiletype")));
            int option = chooser.showOpenDialog(this);
            if (option == JFileChooser.APPROVE_OPTION) {
                shownFile = chooser.getSelectedFile();
                filename = shownFile.getCanonicalPath();
            } else {
                return;
            }
            cat.debug("writing file: " + filename);
            FileWriter fw = null;
            try {
                File f = new File(filename);
                fw = new FileWriter(f);
                String fileContent = this.getLisaConsoleContent();
                fw.write(fileContent);
            } catch (Exception e) {
                cat.error((Object)ModuleLegacy.resources.get("gui.lmp.fileprob"), e);
                String msg = ModuleLegacy.resources.get("msg.screen.savemessagefailed.errorex") + " " + e.getMessage();
                LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("lisaframe.shortTitle"), msg, e);
            }
            finally {
                try {
                    fw.close();
                } catch (Exception e) {
                }
            }
        } catch (Exception ex) {
            cat.error((Object)ModuleLegacy.resources.get("gui.lmp.fileprob"), ex);
        }
    }

    @Override
    public boolean isAppPanelStillAround(LisaGuiPanel p) {
        // Checks the control panel's direct children with equals; a null panel or one no longer in
        // the tabs gives false.
        boolean result = false;
        if (p != null) {
            for (Component c:controlPanel.getComponents()) {
                if (p.equals(c)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public LisaGuiPanel getExistingInstance(Class<?> appTabClass, String name) {
        LisaGuiPanel lisaGuiPanel = null;
        for (Component c:controlPanel.getComponents()) {
            if (c.getClass().equals(appTabClass)) {
                LisaGuiPanel lgp = (LisaGuiPanel)c;
                if (lgp.getAppName().equals(name)) {
                    lisaGuiPanel = lgp;
                    break;
                }
            }
        }
        return lisaGuiPanel;
    }

    @Override
    public Component getCurrentActiveAppPanel() {
        return controlPanel.getSelectedComponent();
    }

    @Override
    public void setSelectedAppTab(Component c) {
        controlPanel.setSelectedComponent(c);
    }

    @Override
    public void addAppPanelTab(String title, Component c) {
        // No icon or tooltip is given for the tab.
        addAppPanelTab(title, null, c, null);
    }

    @Override
    public void openEditor(JComponent component) {

    }

    /**
     * Will check if there are any LisaGuiPanels open that are registry dependent, popup a dialog to warn the user, and
     * get a response as to what to do.
     *
     * @return True if the steps are taken care of enough so that the new registry can be considered connected,
     * false if things cannot be completed drop to disconnection
     */
    @Override
    public boolean closeRegistryDependentTabComponents() {

        // Registry-dependent panels are collected in tab order, and their names are joined with ",
        // " for the prompt. With none open it returns true without asking.
        List<LisaGuiPanel> list = new LinkedList<>();
        for (Component c : this.getControlPanel().getComponents()) {
            if (c instanceof LisaGuiPanel) {
                LisaGuiPanel lisaGuiPanel = (LisaGuiPanel) c;
                if (lisaGuiPanel.isRegistryDependent()) {
                    list.add(lisaGuiPanel);
                }
            }
        }

        if (list.isEmpty())
            return true;

        StringBuilder buffer = new StringBuilder();
        for (LisaGuiPanel panel : list) {
            if (buffer.length() > 0)
                buffer.append(", ");

            buffer.append(panel.getAppName()); // might be tab title instead of name
        }

        boolean yes = LisaGuiPanel.askYesNo(this, ModuleLegacy.resources.get("trdlg.closetabs.title"), ModuleLegacy.resources.get("trdlg.closetabs.message", buffer.toString()));
        if (!yes)
            return false;
        else {
            // Panels are closed in reverse tab order; the first one that refuses makes this return
            // false, and the panels already closed stay closed.
            Collections.reverse(list);
            for (LisaGuiPanel lisaGuiPanel : list) {
                if (cat.isDebugEnabled())
                       cat.debug("Closing tab " + lisaGuiPanel.getAppName());
                if (!lisaGuiPanel.closePanel(false)) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        // Reacts only to "user" events whose source is the LisaSecurityManager class object. The
        // refresh is posted to the event thread because the event may arrive on another thread.
        if (propertyChangeEvent!=null)
           if (LisaSecurityManager.class == propertyChangeEvent.getSource() && "user".equals(propertyChangeEvent.getPropertyName()))
        	   SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    LisaMainPanelBase.this.updateToolBar();
                    LisaMainPanelBase.this.updateGutter();
                    LisaMainPanelBase.this.resetMainMenu();
                }
                });
    }

    protected  abstract void updateGutter();

    public abstract void addToSouthGutter(GutterButton gb);

    public abstract void removeFromSouthGutter(GutterButton gb);

    public abstract void closeRunPanels();


    /**
     * Runs the capacity check inside the processing dialog; a declined check sets the panel's flag
     * false for setSuiteRunner to read afterwards, and exceptions go back to the dialog.
     */
    class ValidateCapacityCallback implements ProcessingCallback {

        LisaMainPanelBase panel;
        ModelArchive mar;

        ValidateCapacityCallback(LisaMainPanelBase panel, ModelArchive mar) {
            this.panel = panel;
            this.mar = mar;
        }

        @Override
        public void doCallback(Object o) throws Throwable {
            if (! panel.validateCSCapacity(this.mar)) {
                panel.mobile_capacity_validated = false;
            }
        }
    }

    static {
        // Static blocks run in textual order, so the logger is ready before these flags are
        // parsed; a missing or unparsable property gives false.
        ENABLE_HELPFULHINTS = TestExec.convertStateBoolean(Environment.lisaProps.getProperty("lisa.tm.hh.on"), false);
        ENABLE_PERSONAS = TestExec.convertStateBoolean(Environment.lisaProps.getProperty("lisa.gui.enable.persona"), false);
    }

}
