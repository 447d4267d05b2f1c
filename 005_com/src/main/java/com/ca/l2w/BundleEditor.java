/*
 * Provides the shared base for a Swing editor panel that works on one transaction bundle. The
 * constructor runs inside a processing dialog: it picks a bundle service, then either creates a
 * new untitled bundle or opens an existing one by an id derived from the file path. On failure it
 * closes the panel; on success it hands off to the subclass's buildEditorUI. Files are added
 * through addFilesToBundle, which calls processInput: swagger and wsdl sources with more than one
 * choice get option rows in a modal dialog, the choices are written back as JSON, and the input
 * container is processed. After that, an untitled bundle may be renamed from the added file names.
 * The bundle field is the shared state, and most methods dereference it on the assumption that
 * create or open succeeded.
 */
package com.ca.l2w;

import com.ca.sv.bundle.BundleResponse;
import com.ca.sv.bundle.BundleTransaction;
import com.ca.sv.bundle.config.SwaggerConfig;
import com.ca.sv.bundle.config.WsdlConfig;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.IControlPanel;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaMainPanel;
import com.obvelor.lisa.swing.common.Utils;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.ListListModel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ButtonManagerL2W;
import com.obvelor.util.swing.controls.ComboUtils;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.controls.WindowDragListener;
import com.obvelor.util.swing.panels.BaselinePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BundleEditor extends L2WProjectAssetPanel {

    private static final Logger log = LoggerFactory.getLogger(BundleEditor.class);

    public static final Color SELECTION_BACKGROUND = UIManager.getColor("List.selectionBackground");
    public static final Color SELECTION_FOREGROUND = UIManager.getColor("List.selectionForeground");
    /**
     * Display name given to new or nameless bundles; updateUntitled also treats it as a marker
     * that the name may still be replaced by one derived from added files.
     */
    protected final static String UNTITLED = ModuleL2W.resources.get("autogen.ca.l2w.BundleEditor.str.0");

    protected static ImageIcon exploreIconToolBar = ModuleL2W.resources.getIcon("explore.icon.small");
    protected static ImageIcon goIconSmall = ModuleL2W.resources.getIcon("go.icon.small");
    protected static ImageIcon stopIconSmall = ModuleL2W.resources.getIcon("stop.icon.small");
    protected static ImageIcon goRecordIconSmall = ModuleL2W.resources.getIcon("go.record.icon.small");

    protected final Object saveLock = new Object();

    /**
     * Field initializers run after the superclass constructor and before the constructor body, so
     * the inherited manager is already cast here when the constructor passes lisaFrame to the
     * processing dialog.
     */
    protected JFrame lisaFrame = (JFrame) manager;

    protected String title;

    /**
     * Stays null until createNewTB or openTB assigns it; getId, getTitle and updateDisplayName
     * check for null, while rename, addFilesToBundle and updateUntitled assume it is set.
     */
    protected LocalBundleServiceWrapper.LocalBundleWrapper bundle;
    protected LocalBundleServiceWrapper.LocalBuilderSessionWrapper builder;

    /**
     * The service actually used for creating and opening; the constructor points it at one of the
     * two wrappers below.
     */
    protected LocalBundleServiceWrapper service;
    protected LocalBundleServiceWrapper recordingsService;
    protected LocalBundleServiceWrapper bundleService;

    protected ClientUtils.LisaPlainTitleEditorPanel titlePanel;

    /**
     * Passes no linked bundle, so the editor always works against the bundle service rather than
     * the recordings service.
     */
    public BundleEditor(String filePath, String title, String message, String errtitle, String msg) {
        this(filePath, title, message, errtitle, msg, null);
    }

    /**
     * Constructor
     *
     * @param filePath final String, either 1) the filename to be opened, or
     *                 2) null, if a new file is to be created
     * @param title    final String, the tab name
     * @param message  final String, message to display in progress dialog
     * @param errtitle final String, title for failure msg
     * @param msg      final String, error message if we fail
     */
    public BundleEditor(String filePath, String title, String message, String errtitle, String msg,
                        @Nullable String linkedBundle) {
        // Set before any work so error dialogs, getAppName and getTitle have a name even when no
        // bundle gets loaded.
        this.title = title;
        try {
            // All loading happens inside this callback; a Throwable that escapes it is caught
            // below, reported with errtitle and msg, and the panel is closed.
            LisaGuiPanel.doProcessingDialog(title, lisaFrame, message, o -> {
                boolean worked = false;

                recordingsService = ModuleUtils.getModuleHelper(VSEHelper.class)
                        .getLocalRecordingServiceWrapper(LisaFrame.getLisaMainPanel().getCurrentProject());
                bundleService = ModuleUtils.getModuleHelper(VSEHelper.class)
                        .getLocalBundleServiceWrapper(LisaFrame.getLisaMainPanel().getCurrentProject());

                // A linked bundle id selects the recordings service, for example a new bundle tied
                // to a recording; a null id selects the plain bundle service.
                service = linkedBundle != null ? recordingsService : bundleService;

                if (filePath == null) {
                    // brand new: create an empty bundle
                    worked = createNewTB(linkedBundle);
                } else {
                    // otherwise open the existing bundle
                    if (!ensureProperProject(filePath)) {
                        // Returning here skips openTB entirely, so bundle stays null and
                        // buildEditorUI is never called.
                        closePanel(true);
                        return;
                    }
                    worked = openTB(filePath);
                }
                // closePanel first calls the subclass's saveViewChanges and then destroy, even
                // though buildEditorUI has not run on this path.
                if (!worked)
                    closePanel(true);
                else buildEditorUI();
            });
        } catch (Throwable ex) {
            LisaGuiPanel.errorMsg(LisaFrame.getMe(), errtitle, msg, ex);
            closePanel(true);
        }
    }

    protected abstract void buildEditorUI();

    /**
     * Derives a bundle id from either a bare id or a path. A string with no slash or backslash is
     * returned unchanged. Otherwise the last path element loses only its final extension, so
     * "/b/orders.v2.json" gives "orders.v2". A path whose last element has no dot gives null, and
     * a null argument throws at the contains call.
     */
    public static String getId(String filename) {
        if (!filename.contains("/") &&
                !filename.contains("\\")) {
            return filename;
        }
        File file = new File(filename);
        String name = StrUtil.safeString(file.getName());
        if (!StrUtil.isEmpty(name) && name.contains(".")) {
            return name.substring(0, name.lastIndexOf("."));
        }
        return null;
    }


    /**
     * Finds an open editor tab already showing the same bundle by comparing getId(tcDoc) with each
     * editor's bundle id, skipping ignoreEditor by identity. It returns null when there is no main
     * panel, tcDoc is null, the id cannot be derived, or nothing matches.
     */
    public static BundleEditor findExistingEditor(@Nullable BundleEditor ignoreEditor, String tcDoc) {
        if (master != null && tcDoc != null) {
            IControlPanel controlPanel = master.getControlPanel();
            for (Component c : controlPanel.getComponents())
                if (c != ignoreEditor && c instanceof BundleEditor) {
                    BundleEditor editor = (BundleEditor) c;
                    String id = getId(tcDoc);
                    if (id != null && id.equals(editor.getId())) {
                        return editor;
                    }
                }
            return null;
        }
        return null;
    }

    /**
     * Null until a bundle has been created or opened.
     */
    @Nullable
    public String getId() {
        if (bundle == null) {
            return null;
        } else {
            return bundle.getBundleId();
        }
    }

    @Override
    public String getFileName() {
        return getId();
    }

    /**
     * Shows the bundle's display name in the title panel. An empty name is first replaced with
     * UNTITLED on the bundle itself, and the project tree is refreshed so it shows the same name.
     * This requires titlePanel to be set.
     */
    protected void updateTitle() {
        if (bundle != null) {
            String displayName = bundle.getBundle().getDisplayName();
            if (bundle != null) {
                if (StrUtil.isEmpty(displayName)) {
                    displayName = UNTITLED;
                    bundle.getBundle().setDisplayName(displayName);
                    master.getProjectPanel().refreshProjectTree(true);
                }
                titlePanel.setTitle(displayName);
            }
        }
    }

    public LisaMainPanel getLisaMainPanel() {
        return master;
    }

    /**
     * Before a bundle is loaded, this falls back to the tab title given to the constructor.
     */
    public String getTitle() {
        return bundle != null ? bundle.getBundle().getDisplayName() : title;
    }

    /**
     * Creates an empty bundle, records the linked bundle only when the id is non-empty, and names
     * it UNTITLED. Any Throwable is shown to the user and yields false; if the failure comes after
     * createBundle, bundle remains assigned.
     */
    protected boolean createNewTB(@Nullable String linkedBundle) {
        boolean valueReturn = false;
        try {
            bundle = service.createBundle();
            if (!StrUtil.isEmpty(linkedBundle)) {
                bundle.getBundle().setLinkedBundle(linkedBundle);
            }
            bundle.getBundle().setDisplayName(UNTITLED);
            master.getProjectPanel().refreshProjectTree(true);
            valueReturn = true;
        } catch (Throwable ex) {
            LisaGuiPanel.errorMsgFile(this, title,
                    ModuleL2W.resources.get("autogen.ca.l2w.BundleEditor.str.1", ex.getMessage()), ex);
        }
        return valueReturn;
    }

    protected boolean openTB(String tcFile) {
        return openTB(tcFile, true);
    }

    /**
     * open the bundle.
     *
     * @param filename the bundle file path or id
     * @param checkDup not used
     * @return boolean true if the bundle was loaded
     */
    private boolean openTB(String filename, boolean checkDup) {
        try {
            // A null id here means a path whose file name has no extension, as getId shows.
            String id = getId(filename);
            if (id == null) {
                log.error("Unable to open transaction bundle - id not found: " + id + " file: " + filename);
                return false;
            }
            try {
                try {
                    // A failed lookup is only logged, so bundle keeps its previous value, which is
                    // null for a fresh editor, and the check below then returns false.
                    bundle = service.getBundle(id);
                } catch (Exception e1) {
                    log.error("Unable to open transaction bundle - id: " + id + " file: " + filename, e1);
                }
            } catch (Throwable ex) {
                LisaGuiPanel.errorMsgFile(this, title,
                        ModuleL2W.resources.get("autogen.ca.l2w.BundleEditor.str.2", ex.getMessage()), ex);
            }
            if (bundle != null) {
                return true;
            } else {
                return false;
            }

        } catch (Throwable ex) {
            String msg = ModuleLegacy.resources.get("editor.tced.badload");
            msg = msg + " ";
            LisaGuiPanel.errorMsgFile(this, title, msg + ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Rename this TB
     */
    protected boolean rename(JTextField nameTF) {
        // An empty name, or one equal to the current name, changes nothing and resets the field to
        // the stored name; either way the method returns true.
        String name = nameTF.getText();
        if (!StrUtil.isEmpty(name) && !name.equals(bundle.getBundle().getDisplayName())) {
            bundle.getBundle().setDisplayName(name);
            updateTitle();
            master.getProjectPanel().refreshProjectTree(true);
        } else {
            nameTF.setText(bundle.getBundle().getDisplayName());
        }
        return true;
    }

    @Override
    public String getAppName() {
        return title;
    }

    /**
     * Builds the modal options dialog for processInput. The process flag reports the outcome: the
     * add button saves every panel and sets it to true, and Escape sets it to false. Hiding the
     * dialog any other way leaves the flag as the caller set it, which is false.
     */
    private JDialog buildSpecOptionsDialog(List<ConfigPanel> panels, AtomicBoolean process) {
        final JDialog fileDropDialog = new JDialog(lisaFrame, ModuleL2W.resources.get("autogen.ca.l2w.BundleEditor.str.3"), true);
        WindowDragListener.setupDragAndLook(fileDropDialog, true);
        fileDropDialog.setUndecorated(false);
        fileDropDialog.getRootPane().putClientProperty("Window.style", "small");
        final Container contentPane = fileDropDialog.getContentPane();
        contentPane.setLayout(new BorderLayout(5, 5));

        final JPanel dropPanel = new JPanel(new GridBagLayout());
        dropPanel.setBorder(new EmptyBorder(15, 15, 15, 15));
        // The constraint edits below place the heading label in row 1 and the instructions in row
        // 2. By the last edit, innerPanel sits at row 3, column 0, with fill BOTH, horizontal
        // weight 1 and vertical weight 0; several of the intermediate assignments are overwritten
        // before any component uses them.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.BASELINE_LEADING;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 0.0D;
        gbc.weighty = 0.0D;
        gbc.gridy = 0;
        gbc.gridx = 0;

        JPanel instructions = new BaselinePanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
        instructions.add(new JLabel(ModuleL2W.resources.get("autogen.ca.l2w.BundleEditor.str.4")));

        gbc.weightx = 0.0D;
        gbc.weighty = 0.0D;
        gbc.gridy++;
        JLabel comp = new JLabel((ModuleL2W.resources.get("autogen.ca.l2w.BundleEditor.str.5")));
        comp.setFont(comp.getFont().deriveFont(20f));
        gbc.insets = new Insets(0, 0, 0, 0);
        dropPanel.add(comp, gbc);

        gbc.gridy++;
        gbc.insets = new Insets(5, 0, 0, 0);
        dropPanel.add(instructions, gbc);
        gbc.gridx = 0;
        gbc.weightx = 1.0D;
        gbc.weighty = 1.0D;
        gbc.gridx++;
        gbc.fill = GridBagConstraints.BOTH;

        gbc.weightx = 0.0D;
        gbc.weighty = 0.0D;
        gbc.gridy++;

        gbc.gridx = 0;
        gbc.weightx = 1.0D;
        gbc.insets = new Insets(20, 10, 0, 10);

        JPanel innerPanel = new JPanel(new GridBagLayout());
        dropPanel.add(innerPanel, gbc);
        GridBagConstraints innerGbc = new GridBagConstraints();
        innerGbc.gridy = 0;
        // Every panel writes into innerPanel through the same innerGbc. A panel advances gridy
        // once itself (source row, then combo row), and the increment here moves the next panel to
        // a fresh row: the first panel uses rows 0 and 1, the second rows 2 and 3. A LisaException
        // from one panel is logged and the remaining panels are still added.
        panels.forEach(p -> {
            try {
                p.addComponent(innerPanel, innerGbc);
                innerGbc.gridy++; // Increment y position for stacking
                innerGbc.gridx = 0;
            } catch (LisaException e) {
                log.error("", e);
            }
        });
        // Saves every panel first, so each source's JSON holds the chosen values before the caller
        // processes the input. A panel whose save fails is logged and skipped, and the flag is
        // still set to true.
        JButton addToBundle = ButtonManagerL2W.makeSimpleBlueButton(ModuleL2W.resources.get("autogen.ca.l2w.BundleEditor.str.6"), null, l -> {
            panels.forEach(p -> {
                try {
                    p.save();
                } catch (LisaException e) {
                    log.error("", e);
                }
            });
            process.set(true);
            fileDropDialog.setVisible(false);
        });
        contentPane.add(dropPanel, BorderLayout.CENTER);

        JPanel addButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        addButtonPanel.setBorder(new EmptyBorder(0, 15, 15, 15));
        addButtonPanel.add(addToBundle);
        contentPane.add(addButtonPanel, BorderLayout.SOUTH);

        Utils.registerEscapeKeyAction(fileDropDialog, ModuleL2W.resources.get("autogen.ca.l2w.BundleEditor.str.7"), new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                process.set(false);
                fileDropDialog.setVisible(false);
            }
        });
        return fileDropDialog;
    }

    /**
     * One option row group per input source: addComponent lays out its controls using the shared
     * constraints, and save writes the current selections back into that source's content JSON.
     */
    private interface ConfigPanel {

        void save() throws LisaException;

        void addComponent(JPanel panel, GridBagConstraints gbc) throws LisaException;
    }

    /**
     * Unlike updateTitle, this always updates titlePanel, even when no bundle is loaded; an empty
     * name becomes UNTITLED.
     */
    private void updateDisplayName(String displayName) {
        if (StrUtil.isEmpty(displayName)) {
            displayName = UNTITLED;
        }
        if (bundle != null) {
            bundle.getBundle().setDisplayName(displayName);
            master.getProjectPanel().refreshProjectTree(true);
        }
        titlePanel.setTitle(displayName);
    }

    /**
     * Adds files to the bundle and processes them. The name update is skipped when every source
     * failed, for example 3 sources with 3 failures, or when processInput restored an interrupt.
     * refresh runs after processing either way, but not when a LisaException is thrown.
     */
    protected void addFilesToBundle(List<Path> results, boolean useDefault) {
        try {
            final LocalBundleServiceWrapper.InputContainerWrapper icw = bundle.addFiles(results);
            final BundleEditorProcessInputResponse response = processInput(icw, useDefault);
            if (!Thread.currentThread().isInterrupted()
                    && response.getFailedFiles().size() != icw.getTransSources().size()) {
                updateUntitled(results, response.getFailedFiles());
                log.info("Successfully processed " + StringUtils.join(response.getProcessedFiles(), ","));
            }
            refresh();
        } catch (LisaException e) {
            log.error("", e);
        }
    }

    /**
     * Decides, for each source, whether it needs an options row and whether it counts as processed
     * or failed. It then reports failures once, shows the options dialog if any rows exist, and
     * processes the container only if the user confirmed or no choice was needed.
     */
    protected BundleEditorProcessInputResponse processInput(
            final LocalBundleServiceWrapper.InputContainerWrapper icw,
            boolean useDefault) throws LisaException {
        final List<ConfigPanel> panels = new LinkedList<>();
        final BundleEditorProcessInputResponse response = new BundleEditorProcessInputResponse();
        // Sources with config JSON of type swagger or wsdl are recorded as processed, whether or
        // not they get a panel. Sources without JSON whose type is "default" are recorded as
        // failed. All other sources appear in neither list.
        for (LocalBundleServiceWrapper.ContentWrapper cw : icw.getTransSources()) {
            String type = cw.getSourceInfo().getType();
            String jsonConfig = cw.getContentInfoJson();
            if (jsonConfig != null) {
                if ("swagger".equals(type)) {
                    final SwaggerConfig config = new SwaggerConfig(jsonConfig);
                    // A panel is offered only when there is a real choice. For example, request
                    // types json and xml with a single response type gives size 2 on the request
                    // side, so a panel is added.
                    if (config.getRequestMimeTypes().getAll().size() > 1
                            || config.getResponseMimeTypes().getAll().size() > 1) {
                        panels.add(new ConfigPanel() {
                            final JComboBox<String> requestMimeType = new JComboBox<>(
                                    config.getRequestMimeTypes().getAll().toArray(new String[0]));
                            final JComboBox<String> responseMimeType = new JComboBox<>(
                                    config.getResponseMimeTypes().getAll().toArray(new String[0]));

                            {
                                ComboUtils.setupCombo(requestMimeType, 200);
                                ComboUtils.setupCombo(responseMimeType, 200);
                                // Preselects the types currently enabled in the config, so
                                // confirming without changes keeps them.
                                requestMimeType.setSelectedItem(config.getRequestMimeTypes().getEnabled());
                                responseMimeType.setSelectedItem(config.getResponseMimeTypes().getEnabled());
                            }

                            @Override
                            public void save() throws LisaException {
                                config.getRequestMimeTypes().setEnabled((String) requestMimeType.getSelectedItem());
                                config.getResponseMimeTypes().setEnabled((String) responseMimeType.getSelectedItem());
                                // Serializing back into the content wrapper is what lets
                                // icw.process see the chosen MIME types.
                                cw.setContentInfoJson(config.toJson());
                            }

                            @Override
                            public void addComponent(JPanel panel, GridBagConstraints gbc) throws LisaException {
                                // Mutates the caller's constraints. Row gridy holds the full-width
                                // source name; the next row holds label, request combo, label and
                                // response combo in columns 0 to 3. gridy is left on the combo
                                // row.
                                gbc.gridx = 0;
                                gbc.anchor = GridBagConstraints.WEST;
                                gbc.gridwidth = GridBagConstraints.REMAINDER;
                                gbc.fill = GridBagConstraints.HORIZONTAL;
                                gbc.insets = new Insets(5, 0, 0, 0);
                                gbc.weightx = 1.0;
                                ClientUtils.LisaPlainTitlePanel source = new ClientUtils.LisaPlainTitlePanel(
                                        cw.getSourceInfo().getSource());
                                source.setBorder(null);
                                panel.add(source, gbc);

                                gbc.insets = new Insets(5, 4, 5, 0);
                                gbc.gridy++;
                                gbc.gridwidth = 1;
                                gbc.weightx = 0.0;
                                panel.add(
                                        new LisaLabel(ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.StepRunDisplay.str.13")),
                                        gbc);

                                gbc.gridx++;
                                gbc.weightx = 1.0;
                                panel.add(requestMimeType, gbc);

                                gbc.insets = new Insets(5, 14, 5, 0);
                                gbc.gridx++;
                                gbc.weightx = 0.0;
                                panel.add(new LisaLabel(ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.StepRunDisplay.str.10")), gbc);

                                gbc.insets = new Insets(5, 4, 5, 0);
                                gbc.gridx++;
                                gbc.weightx = 1.0;
                                panel.add(responseMimeType, gbc);
                            }
                        });
                    }
                    response.getProcessedFiles().add(cw.getSourceInfo().getSource());
                    continue;
                } else if ("wsdl".equals(type)) {
                    final WsdlConfig config = new WsdlConfig(jsonConfig);
                    Collection<WsdlConfig.Service> services = config.getServices();
                    // Two services, or one service with two ports, gives a panel; a single service
                    // with a single port has nothing to choose and is skipped.
                    if (services.size() > 1 || (services.size() == 1 && services.iterator().next().getPorts().size() > 1)) {
                        panels.add(new ConfigPanel() {
                            final JComboBox<WsdlConfig.Service> service = new JComboBox<>(
                                    config.getServices().toArray(new WsdlConfig.Service[0]));
                            final DefaultComboBoxModel<String> portModel = new DefaultComboBoxModel<>();
                            final JComboBox<String> port = new JComboBox<>(portModel);

                            {
                                ComboUtils.setupCombo(service, 200);
                                ComboUtils.setupCombo(port, 200);
                                // Fills the port list from the enabled service and selects its
                                // enabled port. The listener rebuilds the list whenever the
                                // service changes and selects that service's enabled port only
                                // when it has one.
                                service.setSelectedItem(config.getService(config.getEnabledService()));
                                portModel.removeAllElements();
                                config.getService(config.getEnabledService()).getPorts().forEach(p -> portModel
                                        .addElement(p.getName()));
                                port.setSelectedItem(config.getService(config.getEnabledService()).getEnabledPort());
                                service.addItemListener(e -> {
                                    portModel.removeAllElements();
                                    ((WsdlConfig.Service) service.getSelectedItem()).getPorts().forEach(p -> portModel.addElement(p.getName()));
                                    String enabledPort = ((WsdlConfig.Service) service.getSelectedItem()).getEnabledPort();
                                    if (!StrUtil.isEmpty(enabledPort)) {
                                        port.setSelectedItem(enabledPort);
                                    }
                                });
                            }

                            @Override
                            public void save() throws LisaException {
                                // The enabled service name is set first, then the chosen port is
                                // stored on that same service object, and only then is the config
                                // serialized, so the JSON carries both choices.
                                config.setEnabledService(((WsdlConfig.Service) service.getSelectedItem()).getName());
                                ((WsdlConfig.Service) service.getSelectedItem()).setEnabledPort((String) port.getSelectedItem());
                                cw.setContentInfoJson(config.toJson());
                            }

                            @Override
                            public void addComponent(JPanel panel, GridBagConstraints gbc) throws LisaException {
                                gbc.gridx = 0;
                                gbc.anchor = GridBagConstraints.WEST;
                                gbc.gridwidth = GridBagConstraints.REMAINDER;
                                gbc.fill = GridBagConstraints.HORIZONTAL;
                                gbc.insets = new Insets(5, 0, 0, 0);
                                gbc.weightx = 1.0;
                                ClientUtils.LisaPlainTitlePanel source = new ClientUtils.LisaPlainTitlePanel(
                                        cw.getSourceInfo().getSource());
                                source.setBorder(null);
                                panel.add(source, gbc);

                                gbc.insets = new Insets(5, 4, 5, 0);
                                gbc.gridy++;
                                gbc.gridwidth = 1;
                                gbc.weightx = 0.0;
                                panel.add(
                                        new LisaLabel(ModuleL2W.resources.get("autogen.ca.l2w.BundleEditor.str.8")),
                                        gbc);

                                gbc.gridx++;
                                gbc.weightx = 1.0;
                                panel.add(service, gbc);

                                gbc.insets = new Insets(5, 14, 5, 0);
                                gbc.gridx++;
                                gbc.weightx = 0.0;
                                panel.add(new LisaLabel(ModuleL2W.resources.get("autogen.ca.l2w.BundleEditor.str.9")), gbc);

                                gbc.insets = new Insets(5, 4, 5, 0);
                                gbc.gridx++;
                                gbc.weightx = 1.0;
                                panel.add(port, gbc);
                            }
                        });
                    }
                    response.getProcessedFiles().add(cw.getSourceInfo().getSource());
                    continue;
                }
            } else {
                // Reached when the source has no config JSON; only the "default" type is counted
                // as a failure here.
                if (type.equals("default")) {
                    response.getFailedFiles().add(cw.getSourceInfo().getSource());
                }
            }
        }
        // A single message covers all failed sources, and it appears before any options dialog.
        if (response.getFailedFiles().size() > 0) {
            LisaGuiPanel.errorMsg(this, ModuleL2W.resources.get("autogen.ca.l2w.BundleEditor.str.10"),
                    ModuleL2W.resources.get("autogen.ca.l2w.BundleEditor.str.11"));
        }

        // Defaults to true so input with no choices is processed immediately. With panels the flag
        // starts false and only the add button sets it true, so Escape skips icw.process while the
        // collected response is still returned.
        AtomicBoolean process = new AtomicBoolean(true);
        if (panels.size() > 0) {
            process.set(false);
            SwingMisc.showDialogBox(buildSpecOptionsDialog(panels, process));
        }
        if (process.get()) {
            try {
                icw.process();
            } catch (InterruptedException interrupted) {
                // interrupted: keep the interrupt status and return the response collected so far
                Thread.currentThread().interrupt();
            }
        }
        return response;
    }

    /**
     * Renames only a bundle whose name is empty or still UNTITLED. The first pass uses the first
     * directory's name, or the first non-failed file ending in .zip or .yml (4 characters removed)
     * or .wsdl, .yaml or .json (5 removed); other files are passed over. For example, "api.yml"
     * gives "api" and "petstore.yaml" gives "petstore".
     */
    private void updateUntitled(List<Path> results, List<String> failedInputs) {
        if (StrUtil.isEmpty(bundle.getBundle().getDisplayName())
                || UNTITLED.equals(bundle.getBundle().getDisplayName())) {
            if (results != null) {
                for (Path result : results) {
                    File file = result.toFile();
                    if (file.isDirectory()) {
                        updateDisplayName(file.getName());
                        return;
                    }
                    String s = file.getName().toLowerCase();
                    // Failed entries are matched case-insensitively against the whole file name,
                    // so a file whose name equals a failed source is passed over for naming.
                    if (failedInputs.stream().anyMatch(s::equalsIgnoreCase)) {
                        continue;
                    } else if (s.endsWith(".zip") || s.endsWith(".yml")) {
                        updateDisplayName(file.getName().substring(0, file.getName().length() - 4));
                        return;
                    } else if (s.endsWith(".wsdl") || s.endsWith(".yaml") || s.endsWith(".wsdl") || s.endsWith(".json")) {
                        updateDisplayName(file.getName().substring(0, file.getName().length() - 5));
                        return;
                    }
                }
                // Fallback pass: the first .txt or .xml file with a parent directory names the
                // bundle after that directory, so "/recs/orders/req1.xml" gives "orders".
                for (Path result : results) {
                    File file = result.toFile();
                    String s = file.getName().toLowerCase();
                    if (s.endsWith(".txt") || s.endsWith(".xml")) {
                        File parentFile = file.getParentFile();
                        if (parentFile != null) {
                            updateDisplayName(parentFile.getName());
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the 21-point title font and then the shared transaction button layout.
     */
    public static JButton setupTransactionActionButton(JButton btn) {
        setupLargerText(btn);
        return setupTransactionActionButtonNoFont(btn);
    }

    /**
     * Places the text before the icon with a 5-pixel gap and aligns the content to the trailing
     * edge, then applies the L2W button styling.
     */
    public static JButton setupTransactionActionButtonNoFont(JButton btn) {
        btn.setHorizontalTextPosition(SwingConstants.LEADING);
        btn.setHorizontalAlignment(SwingConstants.TRAILING);
        btn.setVerticalTextPosition(SwingConstants.CENTER);
        btn.setVerticalAlignment(SwingConstants.CENTER);
        btn.setIconTextGap(5);
        return ButtonManager.setupL2WButton(btn);
    }

    public static JComponent setupLargerText(JComponent btn) {
        btn.setFont(FontUtil.deriveTitleRegular(21f));
        return btn;
    }

    /**
     * True when the request or any response in the list is flagged binary; the request is checked
     * first, and the loop stops at the first binary response.
     */
    protected static boolean isBinary(BundleTransaction bundleTransaction) {
        if (bundleTransaction.getRequest().getBinary()) {
            return true;
        } else {
            List<BundleResponse> responses = bundleTransaction.getResponses(true);
            for (BundleResponse response : responses) {
                if (response.getBinary()) return true;
            }
        }
        return false;
    }


    public abstract void refresh();

    /**
     * Brings the list model in line with transactions without rebuilding it. Missing entries are
     * appended in order and entries no longer present are removed, matched by equality. For
     * example, model [A,B] with transactions [B,C] becomes [A,B,C] and then [B,C], and the method
     * returns true; it returns false only when nothing was added or removed.
     */
    protected boolean updateTransactionModelIncrementally(List<BundleTransaction> transactions,
                                                          ListListModel<BundleTransaction> model) {
        boolean changed = false;
        for (BundleTransaction bundleTransaction : transactions) {
            if (!model.contains(bundleTransaction)) {
                changed = true;
                model.add(bundleTransaction);
            }
        }
        int size = model.getSize();
        model.removeIf(candidate -> !transactions.contains(candidate));
        changed |= model.getSize() != size;
        return changed;
    }

    /**
     * On the event dispatch thread r runs before this returns; from any other thread it is queued,
     * so the caller may continue before r has run.
     */
    protected void runOnEventQueue(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    public abstract boolean saveViewChanges();

    @Override
    public boolean closePanel(boolean mustClose) {
        try {
            if (!saveViewChanges()) {
                return false;
            }
            destroy();
            setLayout(null);
            return true;
        } catch (Exception ex) {
            String msg = ModuleLegacy.resources.get("editor.tced.badclose");
            msg = msg + " ";
            LisaGuiPanel.errorMsg(this, title, msg + ex.toString(), ex);
            return false;
        }
    }
}
