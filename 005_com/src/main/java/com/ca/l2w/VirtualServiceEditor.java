/*
 * Provides the Swing editor for a virtual service stored as a MAR file. The constructor opens a
 * builder on the file inside a processing dialog, then buildEditorUI lays out the title bar, the
 * transaction protocol editor components and a bottom gutter holding the service image and
 * tracking panels. The run button starts or stops a local or a server model run, chosen by the
 * "vsDeploymentType" entry in the shared arguments map, and run events switch the UI between
 * editing and tracking. Edits from the properties balloon or the protocol editors are saved by
 * regenerating the MAR from the builder, writing it to disk and restaging it on the current run.
 * closePanel saves before it disposes the builder and closes the run.
 */
package com.ca.l2w;

import com.ca.l2w.gui.IGatherModelRunArguments;
import com.ca.l2w.gui.IGatherModelRunArgumentsImpl;
import com.ca.l2w.gui.L2WBalloonTip;
import com.ca.l2w.gui.ModelRun;
import com.ca.l2w.gui.ModelRunEvent;
import com.ca.l2w.gui.ModelRunEventListener;
import com.ca.l2w.gui.ModelRunEventType;
import com.ca.l2w.gui.ModelRunHelper;
import com.ca.l2w.gui.ModelRunOnServer;
import com.ca.l2w.gui.TransactionProtocolEditor;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.IControlPanel;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaMainPanel;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.SoftRefActionListener;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ButtonManagerBase;
import com.obvelor.util.swing.controls.ButtonManagerL2W;
import com.obvelor.util.swing.controls.Gutter;
import com.obvelor.util.swing.controls.GutterButton;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.controls.LisaTextArea;
import com.obvelor.util.swing.controls.TrayOrientation;
import com.obvelor.util.swing.controls.TrayPanel;
import com.obvelor.util.swing.panels.BaselinePanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.java.balloontip.BalloonTip;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VirtualServiceEditor extends L2WProjectAssetPanel {

    /**
     * Property name the service image panel fires when its transactions are saved;
     * createServiceImagePanel listens for it and restages the MAR in response.
     */
    public static final String SERVICE_IMAGE_SAVED = "SERVICE_IMAGE_SAVED";
    /**
     * Placeholder server name; a remote run is refused while "vseServerName" in the arguments map
     * still equals this value.
     */
    private static final String SELECT_VSE = "Select VSE";
    private static ImageIcon exploreIconToolBar = ModuleL2W.resources.getIcon("explore.icon.small");
    private static ImageIcon fakeEditIcon = ModuleL2W.resources.getIcon("fake.edit.vs.icon");
    private static ImageIcon bundleIconToolBar = ModuleL2W.resources.getIcon("bundle.icon.small");
    private static ImageIcon vsIconToolBar = ModuleL2W.resources.getIcon("virtual.service.icon.small");
    private static ImageIcon goIconSmall = ModuleL2W.resources.getIcon("go.icon.small");
    private static ImageIcon stopIconSmall = ModuleL2W.resources.getIcon("stop.icon.small");

    private static final com.obvelor.lisa.core.helpers.VSEHelper VSE_HELPER = ModuleUtils.getModuleHelper(VSEHelper.class);
    private static final Logger log = LoggerFactory.getLogger(VirtualServiceEditor.class);

    /**
     * Field initializers run before the constructor body, so this cast of the inherited manager is
     * ready as the parent frame of the processing dialogs the constructor and run button open.
     */
    private JFrame lisaFrame = (JFrame) manager;
    /**
     * Guards saveViewChanges, which is reached from the run button's processing dialog as well as
     * from closePanel and delete.
     */
    private final Object saveLock = new Object();
    private String title = ModuleL2W.resources.get("autogen.ca.l2w.VirtualServiceEditor.str.0");
    public static final SimpleFileFilter fileFilter = new SimpleFileFilter(new String[]{"mar"}, "Virtual Service MARs");
    public static final String PREFILL_KEY = "Virtual Services";
    /**
     * Editing session for the loaded MAR: source of the display name, description, bundle id,
     * protocol editors and regenerated MAR bytes. It is disposed in destroy.
     */
    private LocalBundleServiceWrapper.LocalBuilderSessionWrapper builder;
    private LocalBundleServiceWrapper service;
    /**
     * Current location of the archive; saveChangedToMar replaces it when a rename writes to a new
     * file.
     */
    private File marFile;
    private JComponent trackingPanel;
    private JComponent serviceImagePanel;
    private javax.swing.JPanel trackingPanelParent;
    private ClientUtils.LisaPlainTitleEditorPanel titlePanel;
    private List<TransactionProtocolEditor> tpEditors;
    /**
     * Passed to builder.getMar. saveViewChanges ANDs it with each protocol editor's save result,
     * so one false result makes the next MAR generation receive false, after which it is reset to
     * true.
     */
    private boolean suppressRegen = true;
    private JButton runButton;
    /**
     * The run the button currently drives: modelRunHelper for local deployment or modelRunOnServer
     * for remote, switched on each click.
     */
    private ModelRun modelRun;
    private ModelRunHelper modelRunHelper;
    private ModelRunOnServer modelRunOnServer;
    /**
     * Message of the processing dialog shown on a run button click; changeLabelOfRunButton swaps
     * it between the start and stop texts.
     */
    private String messageRunningStopping = ModuleL2W.resources.get("autogen.ca.l2w.VirtualServiceEditor.str.5");
    private PropertyChangeListener siSavedListener;
    private GutterButton serviceImageButton;
    private GutterButton trackingButton;
    /**
     * Shared map handed to ModelRunOnServer and to each protocol editor component. Keys used here
     * are "vsDeploymentType", "modelrun_instance", "startStopVSButton" and "vseServerName".
     */
    private IGatherModelRunArguments arguments = new IGatherModelRunArgumentsImpl();

    public static void preflight() {
    }

    /**
     * Create a new editor, optionally load as well
     */
    public VirtualServiceEditor() throws LisaException {
        this(null);
    }

    /**
     * Create a new editor, optionally load as well
     * @param filePath MAR file to load
     */
    public VirtualServiceEditor(String filePath) throws LisaException {
        // Set before the processing dialog because the dialog body opens the builder on this file.
        marFile = new File(filePath);
        
        try {
            // The dialog body gets the local bundle service wrapper for the current project and
            // opens a builder on marFile. If a path was given and ensureProperProject rejects it,
            // the editor closes; otherwise the UI is built, which needs the builder just created.
            LisaGuiPanel.doProcessingDialog(title, lisaFrame, ModuleL2W.resources.get("autogen.ca.l2w.VirtualServiceEditor.str.1"), (dialog) -> {
                boolean worked = false;
                service = ModuleUtils.getModuleHelper(VSEHelper.class).getLocalBundleServiceWrapper(LisaFrame.getLisaMainPanel().getCurrentProject());
                builder = service.createBuilder(marFile);
                worked = true;
                if (filePath != null && !ensureProperProject(filePath)) {
                    closePanel(true);
                } else {
                    if (!worked) {
                        closePanel(true);
                    } else {
                        buildEditorUI();
                    }
                }
            });
        } catch (Throwable ex) {
            // Any throwable from the dialog, including a failure to open the builder, is reported
            // and the editor is closed.
            LisaGuiPanel.errorMsg(LisaFrame.getMe(), ModuleL2W.resources.get("autogen.ca.l2w.VirtualServiceEditor.str.2"), ModuleL2W.resources.get("autogen.ca.l2w.VirtualServiceEditor.str.3"), ex);
            closePanel(true);
        }
    }

    /**
     * Builds the title bar first, because updateTitle and updateDescription write into titlePanel.
     * The run objects come next, since the run button and the protocol editor components read them
     * through the arguments map, and the gutter panels come last.
     */
    private void buildEditorUI() {
        JPanel buttonPanel;

        setLayout(new BorderLayout());
        buttonPanel = new BaselinePanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));

        // The project info button opens the properties balloon defined below.
        JButton projectInfoButton = setupFont(ButtonManager.makeIconButton(ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.4"), ModuleL2W.resources.getIcon("project.downmenu")));
        titlePanel = new ClientUtils.LisaPlainTitleEditorPanel(
                ModuleL2W.resources.get("autogen.ca.l2w.BundleEditor.str.0"),
                null,
                projectInfoButton,
                buttonPanel);
        titlePanel.setTitleIcon(vsIconToolBar);
        setupFont(titlePanel);
        titlePanel.setTitleColor(LAFUtil.getColor("TITLE_PANEL_TITLE"));
        // When the builder has no display name this also writes a default name into the MAR.
        updateTitle();
        updateDescription();
        // Builds a fresh balloon on every call, with the name field and description area prefilled
        // from the builder. Accepting calls rename; cancelling puts the builder's current values
        // back into the fields.
        ActionListener propertiesAction = event -> {
            JPanel content = new JPanel(new GridBagLayout());

            content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            content.setLayout(new GridBagLayout());
            content.setOpaque(false);

            // Row 0 holds the name label and field; row 1 holds the description label and a
            // scrolled area that takes the remaining height, since only it gets weighty 1 and BOTH
            // fill.
            GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0d, 0d, GridBagConstraints.BASELINE_LEADING, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

            gbc.insets = new Insets(0, 0, 0, 0);
            content.add(new LisaLabel(ModuleL2W.resources.get("autogen.ca.l2w.L2Workstation.ProjectsListCellRenderer.str.0")), gbc);
            gbc.gridx++;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(0, 5, 0, 0);
            final JTextField nameTF = new JTextField(builder.getDisplayName(), 20);

            content.add(nameTF, gbc);

            gbc.gridy++;
            gbc.gridx = 0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(5, 0, 0, 0);
            content.add(new LisaLabel(ModuleL2W.resources.get("autogen.ca.l2w.VirtualServiceEditor.str.4")), gbc);
            gbc.gridx++;
            gbc.weightx = 1;
            gbc.weighty = 1;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.insets = new Insets(5, 5, 0, 0);
            final LisaTextArea descriptionTF = new LisaTextArea(3, 20);
            descriptionTF.setText(builder.getDescription());
            content.add(descriptionTF.getScrollPane(), gbc);
            final BalloonTip propertiesDialog = new L2WBalloonTip(projectInfoButton, content, () -> rename(nameTF, descriptionTF), () -> {
                nameTF.setText(builder.getDisplayName());
                descriptionTF.setText(builder.getDescription());
            }, BalloonTip.Orientation.RIGHT_BELOW);

            // Enter in the name field renames; the balloon hides only when rename returns true,
            // which fails only if a file with the new name already exists.
            nameTF.addActionListener(l -> {
                if (rename(nameTF, descriptionTF)) {
                    propertiesDialog.setVisible(false);
                }
            });

            // Focus and select the current name so typing replaces it.
            nameTF.requestFocusInWindow();
            nameTF.selectAll();

            propertiesDialog.setVisible(true);
        };
        projectInfoButton.addActionListener(propertiesAction);

        // add buttons
        try {
            // Both runs are built on the same MAR and the same arguments map; the local helper is
            // the default run.
            modelRunHelper = new ModelRunHelper(marFile);
            modelRunOnServer = new ModelRunOnServer(marFile, arguments);
            modelRun = modelRunHelper;
        } catch (Exception ex) {
            LisaGuiPanel.errorMsg(LisaFrame.getMe(), ModuleL2W.resources.get("autogen.ca.l2w.VirtualServiceEditor.str.2"), ModuleL2W.resources.get("autogen.ca.l2w.VirtualServiceEditor.str.6"), ex);
            closePanel(true);
            return;
        }
        // If either constructor above threw, the editor was closed and the UI is not built.
        modelRunHelper.addEventListener(new ModelRunEventListener() {
            @Override
            public void runEvent(ModelRunEvent e) throws Exception {
                cat.debug("Even from ModelRunEventListener is:[" + e.getModelRunEventType() + "]");
                if (ModelRunEventType.START_RUN_EVENT.equals(e.getModelRunEventType())) {
                    startRunWasExecuted();
                } else if (ModelRunEventType.STOP_RUN_EVENT.equals(e.getModelRunEventType())) {
                    stopRunWasExecuted();
                }
            }
        });

        // The run button reads this key on each click, so the value in the shared map at that
        // moment decides between the local and remote branches.
        arguments.getArguments().put("vsDeploymentType", "local");
        arguments.getArguments().put("modelrun_instance", modelRun);

        // Local deployment toggles: it saves and starts when the run is not running and stops it
        // otherwise. Remote deployment needs a real server name, then switches modelRun to the
        // server run, records it in the map, saves and starts. Any other deployment value does
        // nothing.
        runButton = ButtonManagerL2W.makeBiggerBlueButton(ModuleL2W.resources.get("autogen.ca.l2w.VirtualServiceEditor.str.7"), null, event -> {
            try {
                LisaGuiPanel.doProcessingDialog(title, lisaFrame, messageRunningStopping, dialog -> {
                    if (arguments.getArguments().get("vsDeploymentType").toString().equals("local")) {
                        modelRun = modelRunHelper;
                        arguments.getArguments().put("modelrun_instance", modelRun);
                        if (!modelRun.isRunning()) {
                            // Saving first writes current edits to the MAR and restages it, so the
                            // run starts from the latest state.
                            saveViewChanges();
                            modelRun.startRun();
                        } else {
                            modelRun.stopRun();
                        }
                    } else if (arguments.getArguments().get("vsDeploymentType").toString().equals("remote")) {
                        if (arguments.getArguments().get("vseServerName").toString().equals(SELECT_VSE)) {
                            LisaGuiPanel.warningMsg(LisaFrame.getMe(), ModuleL2W.resources.get("autogen.ca.l2w.L2Workstation.warning"), ModuleL2W.resources.get("autogen.ca.l2w.L2Workstation.connectRegistry.str.0"));
                        } else {
                            modelRun = modelRunOnServer;
                            arguments.getArguments().put("modelrun_instance", modelRun);
                            saveViewChanges();
                            modelRun.startRun();
                        }
                    }
                });
            } catch (Throwable ex) {
                // Run failures are reported but, unlike construction failures, leave the editor
                // open.
                LisaGuiPanel.errorMsg(LisaFrame.getMe(), ModuleL2W.resources.get("autogen.ca.l2w.VirtualServiceEditor.str.2"), ModuleL2W.resources.get("autogen.ca.l2w.VirtualServiceEditor.str.6"), ex);
            }
        });
        runButton.setHorizontalTextPosition(SwingConstants.TRAILING);
        runButton.setVerticalTextPosition(SwingConstants.CENTER);
        // Opens the explorer on the current MAR path, read at click time so a rename is followed.
        buttonPanel.add(setupFont(ButtonManagerL2W.getButton(null, ModuleL2W.resources.get("autogen.ca.l2w.Explorer.str.0"), exploreIconToolBar, null, event -> GuiMenuBar.loadExplorer(getFileName()), null, null, new Insets(0, 1, 0, 1), null, null, false)));

        // Opens the linked transaction bundle; the empty check is repeated at click time.
        JButton bundleButton = ButtonManagerL2W.getButton(null, ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.5"), bundleIconToolBar, null, event -> {
            if (!StrUtil.isEmpty(builder.getBundleId())) {
                GuiMenuBar.loadTransactionBundleIntoEditor(builder.getBundleId());
            }
        }, null, null, new Insets(0, 1, 0, 1), null, null, false);

        buttonPanel.add(setupFont(bundleButton));
        // Enablement is decided once here from the bundle id the builder has at build time.
        bundleButton.setEnabled(!StrUtil.isEmpty(builder.getBundleId()));

        buttonPanel.add(setupFont(ButtonManagerL2W.createDeleteButton(event -> delete(), ButtonManagerBase.Size.SMALL, ModuleL2W.resources.get("autogen.ca.l2w.VirtualServiceEditor.str.10"))));

        buttonPanel.setOpaque(false);
        titlePanel.setOpaque(false);
        titlePanel.getTitle().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Clicking the title opens the same properties balloon as the info button by passing a
        // synthetic ActionEvent to the shared action.
        titlePanel.getTitle().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                propertiesAction.actionPerformed(new ActionEvent(e.getSource(), 0, ""));
            }
        });
        // Draws a one-pixel separator under the title with 10 pixels of padding inside it.
        titlePanel.setBorder(new CompoundBorder(new MatteBorder(0, 0, 1, 0, LAFUtil.getSeparatorColor()), new EmptyBorder(10, 10, 10, 10)));
        add(titlePanel, BorderLayout.NORTH);

        // gridx 0 with the default relative gridy stacks each protocol editor component in its own
        // row; equal weights make them share the space.
        JPanel main = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = 0;
        gbc.weightx = 1d;
        gbc.weighty = 1d;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTH;

        try {
            // The run button is placed in the map before the protocol editor components are
            // created from that same map.
            arguments.getArguments().put("startStopVSButton", runButton);
            tpEditors = builder.getTransactionProtocolEditors();
            tpEditors.stream().map(editor -> editor.getEditorComponent(arguments)).forEach(comp -> main.add(comp, gbc));
        } catch (LisaException e) {
            log.error("", e);
        }

        trackingPanelParent = new JPanel(new BorderLayout());
        // The first tracking panel has no coordinator; createTransactionInspectorPanel replaces it
        // with one bound to the run when a run starts.
        trackingPanel = ModuleUtils.getModuleHelper(VSEHelper.class).getVseTrackingPanel(null);
        trackingPanelParent.add(trackingPanel, BorderLayout.CENTER);
        createServiceImagePanel();
        // The tray is fixed open: pinned and docked, with user pinning, docking and retracting all
        // disabled.
        TrayPanel trayPanel = new TrayPanel(null, main, true, false);
        trayPanel.setTrayPinned(true);
        trayPanel.setTrayUserPinable(false);
        trayPanel.setTrayDocked(true);
        trayPanel.setTrayUserDockable(false);
        trayPanel.setTrayUserRetractible(false);
        Gutter southGutter = new Gutter(trayPanel, TrayOrientation.BOTTOM);
        serviceImageButton = ButtonManager.makeGutterButton(ModuleL2W.resources.get("autogen.ca.l2w.gui.ServiceImageEditorPanel.title"), "", null, serviceImagePanel, null);
        southGutter.add(serviceImageButton);
        trackingButton = ButtonManager.makeGutterButton(ModuleL2W.resources.get("autogen.ca.l2w.gui.StubTrackingPanel.title"), "", null, trackingPanelParent, null);
        southGutter.add(trackingButton);
        // Data protocol editor buttons are added only when the protocol editors loaded and the
        // "l2w.dph.enabled" property is true, which defaults to false.
        if (tpEditors != null && Boolean.valueOf(Environment.getProperty("l2w.dph.enabled", "false"))) {
            tpEditors.stream().map(editor -> editor.getDataProtocolEditorComponent()).forEach(comp -> southGutter.add(ButtonManager.makeGutterButton(ModuleL2W.resources.get("autogen.ca.l2w.gui.DataProtocolEditor.str.0"), "", null, comp, null)));
        }
        add(trayPanel, BorderLayout.CENTER);
        add(southGutter, BorderLayout.SOUTH);
        // The service image panel is the one shown when the editor opens.
        serviceImageButton.open();
        SwingMisc.repaintContainer(this);
    }

    /**
     * Swaps the tracking panel for one built from the current run's coordinator; the start event
     * handler calls it before opening the tracking button.
     */
    private void createTransactionInspectorPanel() {
        if (trackingPanelParent != null && trackingPanel != null) {
            trackingPanelParent.remove(trackingPanel);
        }

        trackingPanel = ModuleUtils.getModuleHelper(VSEHelper.class).getVseTrackingPanel(modelRun.getCoordinator());
        trackingPanelParent.add(trackingPanel);
    }

    /**
     * The listener is created once and kept in a field so destroy can remove that exact instance.
     */
    private void createServiceImagePanel() {
        serviceImagePanel = ModuleUtils.getModuleHelper(VSEHelper.class).getServiceImagePanel(marFile, builder);
        if (siSavedListener == null) {
            siSavedListener = event -> {
                try {
                    // Restaging lets the current run pick up transactions saved from the service
                    // image panel.
                    restageMarFile();
                } catch (LisaException ex) {
                    cat.error("Error re-staging MAR file after transactions were saved", ex);
                }
            };
        }
        serviceImagePanel.addPropertyChangeListener(SERVICE_IMAGE_SAVED, siSavedListener);
    }

    /**
     * Deletes only after closePanel succeeds, which saves first. If the file cannot be deleted now
     * it is scheduled for deletion on exit and its project panel entry stays; the navigation entry
     * is removed either way.
     */
    private void delete() {
        if (closePanel(true)) {
            // Get the path first.
            String fileName = getFileName();
            // Use this path to delete VS from navigation tree.
            if (!marFile.delete()) {
                marFile.deleteOnExit();
            } else {
                LisaFrame.getLisaMainPanel().getProjectPanel().removeEntry(fileName);
            }
            LisaFrame.getLisaMainPanel().getCurrentProject().getNavigationManager().delete(fileName);
        }
    }

    /**
     * An empty display name is replaced with the default name and written to the MAR at once, so
     * the title never shows blank.
     */
    private void updateTitle() {
        if (builder != null) {
            try {
                String name = builder.getDisplayName();
                if (StrUtil.isEmpty(name)) {
                    name = ModuleL2W.resources.get("autogen.ca.l2w.BundleEditor.str.0");
                    builder.setDisplayName(name);
                    saveChangedToMar(marFile);
                }
                titlePanel.setTitle(name);
            } catch (LisaException e) {
                log.error("", e);
            }
        }
    }

    private void updateDescription() {
        if (builder != null) {
            titlePanel.setDesc(StrUtil.safeString(builder.getDescription()));
        }
    }

    /**
     * Returns false only when the new name maps to a file that already exists, and in that case
     * nothing is saved, description included. An empty or unchanged name just resets the field.
     * The description is compared through safeString, so a null description and an empty text area
     * count as equal.
     */
    private boolean rename(JTextField nameTF, JTextArea descriptionTF) {
        String name = nameTF.getText();
        String desc = descriptionTF.getText();
        boolean needsSave = false;
        boolean nameChanged = false;
        File newFile = null;

        if (!StrUtil.isEmpty(name) && !name.equals(builder.getDisplayName())) {
            try {
                newFile = changeFileName(marFile, name);
                if (newFile.exists()) {
                    return false;
                }
                builder.setDisplayName(name);
                nameChanged = true;
                needsSave = true;
            } catch (LisaException e) {
                log.error("", e);
                nameTF.setText(builder.getDisplayName());
            }
        } else {
            nameTF.setText(builder.getDisplayName());
        }
        if (!desc.equals(StrUtil.safeString(builder.getDescription()))) {
            try {
                builder.setDescription(desc);
                needsSave = true;
            } catch (LisaException e) {
                log.error("", e);
            }
        }

        if (needsSave) {
            // The run is closed before the MAR is rewritten, and the button label is refreshed
            // because the run state changed.
            if (modelRun != null) {
                try {
                    modelRun.close();
                    changeLabelOfRunButton();
                } catch (Exception e) {
                    log.error("", e);
                }
            }
            try {
                File oldFile = marFile;
                // For a rename the new file is written; saveChangedToMar then deletes the old file
                // and points marFile at the new one.
                saveChangedToMar((nameChanged) ? newFile : marFile);
                updateDescription();
                if (nameChanged) {
                    updateTitle();
                    master.getProjectPanel().refreshProjectTree();
                    // oldFile was captured before the save because saveChangedToMar reassigns
                    // marFile.
                    LisaFrame.getLisaMainPanel().getCurrentProject().getNavigationManager().fileMoved(oldFile.toPath(), marFile.toPath());

                    if (serviceImagePanel != null) {
                        // Listeners on the service image panel get a ChangeEvent whose source is
                        // the new file.
                        ChangeEvent marFileChanged = new ChangeEvent(newFile);
                        Arrays.stream(serviceImagePanel.getListeners(ChangeListener.class)).forEach(listener -> listener.stateChanged(marFileChanged));
                    }
                }
            } catch (LisaException e) {
                log.error("", e);
            }
        }
        return true;
    }

    /**
     * Keeps the extension after the last dot when that dot is not the first character. Example:
     * "svc.v1.mar" renamed to "New" gives "New.mar" in the same folder, while ".mar" gives "New"
     * with no extension. A file with no parent is made absolute so getParentFile is not null.
     */
    private static File changeFileName(File file, String newName) {
        if (file.getParent() == null) {
            file = file.getAbsoluteFile();
        }
        String oldName = file.getName();
        int extensionIndex = oldName.lastIndexOf(".");

        if (extensionIndex > 0) {
            return new File(file.getParentFile(), newName + oldName.substring(extensionIndex));
        } else {
            return new File(file.getParentFile(), newName);
        }
    }

    /**
     * Regenerates the archive bytes from the builder and writes them. When the target differs from
     * the current file, the old file is deleted (or deleted on exit) and the tree refreshed;
     * marFile is then updated and restaged.
     */
    private void saveChangedToMar(File marFile) throws LisaException {
        byte[] mar = builder.getMar(suppressRegen);
        log.info("writing mar to file = " + marFile);
        (new ModelArchive(mar)).writeModelArchive(marFile);
        if (!marFile.equals(this.marFile)) {
            if (!this.marFile.delete()) {
                log.warn("Unable to delete renamed MAR file " + this.marFile);
                this.marFile.deleteOnExit();
            }
            getLisaMainPanel().getProjectPanel().refreshProjectTree();
        }
        this.marFile = marFile;
        restageMarFile();
    }

    /**
     * Does nothing when there is no run; run errors are wrapped in a LisaException.
     */
    private void restageMarFile() throws LisaException {
        if (modelRun != null) {
            try {
                modelRun.restageMarFile(marFile);
            } catch (Exception e) {
                throw new LisaException("Error re-staging MAR file: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public String getAppName() {
        return title;
    }

    @Override
    public String getContextHelpPage() {
        return ModuleLegacy.resources.get("gui.help.editor.page");
    }

    @Override
    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.editor.welcome");
    }

    public void refresh() {
        SwingMisc.repaintContainer(this);
    }

    /**
     * The close item uses a SoftRefActionListener targeting this editor and closes with mustClose
     * set to whether the editor is not showing.
     */
    @Override
    public void setupFileMenu(JMenuItem open, JMenuItem save, JMenuItem saveAs, JMenuItem close, JMenuItem closeAll) {
        String nm = "";
        close.setText(ModuleLegacy.resources.get("editor.tced.clsoe") + " " + nm);
        close.setEnabled(true);
        SoftRefActionListener sref = new SoftRefActionListener() {
            public void actionPerformed(Object target, ActionEvent e) {
                VirtualServiceEditor tce = (VirtualServiceEditor) target;
                tce.closePanel(!tce.isShowing());
            }
        };
        sref.setTarget(this);
        close.addActionListener(sref);
        closeAll.setEnabled(true);
    }

    public void noteNameChange() {
    }

    public boolean isEditorChangeAllowed() {
        return true;
    }

    public boolean isAnyEditorInvalid() {
        return false;
    }

    /**
     * Every protocol editor's save runs, because &= does not short-circuit, and then the MAR is
     * written. It returns false on any exception, including one from writing the MAR. With no
     * protocol editors nothing is written and it returns true.
     */
    public boolean saveViewChanges() {
        boolean aok = true;
        synchronized (saveLock) {
            try {
                if (tpEditors != null) {
                    for (TransactionProtocolEditor transactionProtocolEditor : tpEditors) {
                        suppressRegen &= transactionProtocolEditor.save();
                    }
                    saveChangedToMar(marFile);
                    // Reset so the next save suppresses regeneration unless an editor reports
                    // false again.
                    suppressRegen = true;
                }
            } catch (Exception e) {
                log.error("", e);
                return false;
            }
            return aok;
        }
    }

    @Override
    public boolean hasChanged() {
        return getDirtyBit();
    }

    @Override
    public void setDirtyBit() {
    }

    @Override
    public String getFileName() {
        // This path string identifies the editor in findExistingEditor and in navigation updates.
        return marFile.toPath().toString();
    }

    /**
     * Finds an open editor, other than ignoreEditor, whose path string equals tcDoc exactly; a
     * differently spelled path to the same file won't match. Returns null when there is no main
     * panel or tcDoc is null.
     */
    public static VirtualServiceEditor findExistingEditor(@Nullable VirtualServiceEditor ignoreEditor, String tcDoc) {
        if (master == null || tcDoc == null) {
            return null;
        }

        IControlPanel controlPanel = master.getControlPanel();

        for (Component c : controlPanel.getComponents()) {
            if (c != ignoreEditor) {
                if (c instanceof VirtualServiceEditor) {
                    VirtualServiceEditor editor = (VirtualServiceEditor) c;
                    if (editor.getFileName().equals(tcDoc)) {
                        return editor;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public boolean closePanel(boolean mustClose) {
        try {

            if (!saveViewChanges()) {
                return false;
            }

            destroy();
            setLayout(null);
            if (modelRun != null) {
                modelRun.close();
            }
        } catch (Exception ex) {
            String msg = ModuleLegacy.resources.get("editor.tced.badclose") + " ";
            LisaGuiPanel.errorMsg(this, title, msg + ex.toString(), ex);
            return false;
        }
        return true;
    }

    public static void showEditor(String name) {
        if (master == null) {
            return;
        }
        IControlPanel controlPanel = master.getControlPanel();

        for (Component c : controlPanel.getComponents()) {
            if (c instanceof VirtualServiceEditor) {
            }
        }
    }

    public LisaMainPanel getLisaMainPanel() {
        return master;
    }

    public static String getDefaultTitle() {
        return ModuleLegacy.resources.get("editor.tced.title");
    }

    public String getTitle() {
        return (builder != null) ? builder.getDisplayName() : title;
    }

    @Override
    protected void destroy() {
        super.destroy();
        if (builder != null) {
            builder.dispose();
        }
        if (serviceImagePanel != null && siSavedListener != null) {
            serviceImagePanel.removePropertyChangeListener(SERVICE_IMAGE_SAVED, siSavedListener);
        }
    }

    /**
     * A running run shows the stop text in orange and a stopped one the start text in blue; the
     * next processing dialog message is swapped to match.
     */
    private void changeLabelOfRunButton() {
        if (modelRun.isRunning()) {
            runButton.setText(ModuleL2W.resources.get("autogen.ca.l2w.VirtualServiceEditor.str.8"));
            runButton.setBackground(LAFUtil.getColor("ORANGE_BUTTON_BACKGROUND"));
            runButton.setForeground(LAFUtil.getColor("ORANGE_BUTTON_FOREGROUND"));
            messageRunningStopping = ModuleL2W.resources.get("autogen.ca.l2w.VirtualServiceEditor.str.9");
        } else {
            runButton.setText(ModuleL2W.resources.get("autogen.ca.l2w.VirtualServiceEditor.str.7"));
            runButton.setBackground(LAFUtil.getColor("BLUE_BUTTON_BACKGROUND"));
            runButton.setForeground(LAFUtil.getColor("BLUE_BUTTON_FOREGROUND"));
            messageRunningStopping = ModuleL2W.resources.get("autogen.ca.l2w.VirtualServiceEditor.str.5");
        }
    }

    /**
     * These delegate to whichever run the button selected last.
     */
    public boolean isRunning() {
        return modelRun.isRunning();
    }

    public boolean isStopped() {
        return modelRun.isStopped();
    }

    public boolean isReady() {
        return modelRun.isReady();
    }

    /**
     * Protocol editors show progress, the tracking panel is rebuilt for this run and shown, and
     * the image panel is told to become read-only through a "READ_ONLY" change from 'N' to 'Y'.
     */
    private void startRunWasExecuted() {
        cat.debug("Executing startRunWasExecuted");
        if (tpEditors != null) {
            tpEditors.forEach(TransactionProtocolEditor::startProgress);
        }
        createTransactionInspectorPanel();
        trackingButton.open();
        serviceImagePanel.firePropertyChange("READ_ONLY", 'N', 'Y');
        changeVisualQuesAfterStartStop();
    }

    /**
     * Reverses the start handling: progress stops, the service image panel is shown again and
     * "READ_ONLY" changes from 'Y' back to 'N'.
     */
    private void stopRunWasExecuted() {
        cat.debug("Executing stopRunWasExecuted");
        if (tpEditors != null) {
            tpEditors.forEach(TransactionProtocolEditor::stopProgress);
        }
        serviceImageButton.open();
        serviceImagePanel.firePropertyChange("READ_ONLY", 'Y', 'N');
        changeVisualQuesAfterStartStop();
    }

    /**
     * Refreshes the button label and the project tree after each start or stop event.
     */
    private void changeVisualQuesAfterStartStop() {
        changeLabelOfRunButton();
        master.getProjectPanel().refreshProjectTree(true);
    }
}
