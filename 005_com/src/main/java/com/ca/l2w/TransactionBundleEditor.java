/*
 * Swing editor for a transaction bundle: it shows the bundle's transactions either in stored
 * sequence (a list) or grouped by creation date (a tree), and offers ways to add transactions by
 * exploring an API, importing files or a spec URL, pulling from the shelf, or recording live
 * traffic. buildEditorUI wires everything and chooses between an empty-bundle landing panel and
 * the transaction panel; the import, spec and recorder panels are built lazily and shown one at a
 * time in a tray beside the transaction views. transactionModel mirrors the bundle's transactions
 * and the tree is rebuilt from it, so bundle changes must be followed by a model update and
 * refreshTree. Recording state is shared with a 1.5 s timer-driven refresh under recordingLock,
 * and protocol-editor edits are written back under saveLock. From the transactions the editor can
 * also generate a virtual service or test archive in the project.
 */
package com.ca.l2w;

import com.ca.l2w.gui.JFlowSeparator;
import com.ca.l2w.gui.L2WBalloonTip;
import com.ca.l2w.gui.TransactionProtocolEditor;
import com.ca.l2w.gui.explorer.TransactionBundleUpdater;
import com.ca.lisa.core.json.LisaJSON;
import com.ca.sv.bundle.Bundle;
import com.ca.sv.bundle.BundleResponse;
import com.ca.sv.bundle.BundleTransaction;
import com.ca.sv.bundle.BundleTransactionImpl;
import com.ca.sv.bundle.BundleTransportProtocol;
import com.ca.sv.bundle.BundleTransportProtocolImpl;
import com.ca.sv.recorder.RecordingError;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.BaselineHelper;
import com.obvelor.lisa.editor.JSONEditor;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.IControlPanel;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.Project;
import com.obvelor.util.GUID;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.ListListModel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SoftRefActionListener;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.controls.ButtonManagerBase;
import com.obvelor.util.swing.controls.ButtonManagerL2W;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.controls.LisaTextArea;
import com.obvelor.util.swing.controls.MaxPreferredWidthLabel;
import com.obvelor.util.swing.controls.SplitTrayPanel;
import com.obvelor.util.swing.controls.TrayOrientation;
import com.obvelor.util.swing.controls.TrayPanel;
import com.obvelor.util.swing.panels.BaselinePanel;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TooManyListenersException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import net.java.balloontip.BalloonTip;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Editor for a Bundle
 */
public class TransactionBundleEditor extends BundleEditor {

    /**
     * Panel background from the look-and-feel; it is the base from which ACTIVE_BACKGROUND is
     * derived and the background of the list, tree, toolbar and its buttons.
     */
    public final static Color BACKGROUND = LAFUtil.getColor("PANEL_BACKGROUND");

    /**
     * Color of the separator line that the tree renderer draws above each date group.
     */
    private static final Color FOREGROUND = LAFUtil.getColor("BUNDLE_LIST_FOREGROUND");

    /**
     * Hover highlight for unselected rows: in a dark theme the panel background is brightened,
     * otherwise darkened, both with factor 0.8 through BrighterColor. A light background of
     * (200,200,200) gives (160,160,160); a dark one of (40,40,40) gives (50,50,50).
     */
    public static final Color ACTIVE_BACKGROUND = LAFUtil.isDarkTheme() ? new
            BrighterColor(BACKGROUND, 0.8).brighter() : new
            BrighterColor(BACKGROUND, 0.8).darker();

    /**
     * Read once at class load from the system property l2w.default.editor.type, defaulting to
     * json; the value is lower-cased, so XML or xml both select EditorType.XML and any other value
     * selects JSON.
     */
    public static final EditorType DEFAULT_EDITOR_TYPE = "xml".equals(System.getProperty("l2w.default.editor.type", "json").toLowerCase()) ? EditorType.XML : EditorType.JSON;

    private static final String VIEW_RECORDINGS = ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.0");
    
    private static final String API_EXPLORE = ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.1");

    private static final String TRANSFER_SAVED = ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.2");

    private static final String IMPORT_URL = ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.3");

    private static final String IMPORT_FILE = ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.4");

    private static final String RECORD = ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.5");

    private static final String CREATE_TRANSACTIONS = ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.6");

    /**
     * These two labels double as the CardLayout card names of the transaction views and as the
     * only values stored in transactionView, so renaming a resource changes both.
     */
    private static final String VIEW_TRANSACTIONS_BY_SEQUENCE = ModuleL2W.resources.get("autogen.ca.l2w.gui.TransactionBundleEditor.transactions.view.by.sequence");

    private static final String VIEW_TRANSACTIONS_BY_CREATION_DATE = ModuleL2W.resources.get("autogen.ca.l2w.gui.TransactionBundleEditor.transactions.view.by.creationDate");

    /**
     * Icons are loaded once per class and shared by all editor instances; the Inline, ToolBar and
     * Large suffixes match the tiny, small and mid resources used in the spec panel, the title bar
     * and the landing panel.
     */
    private static ImageIcon importFileIconInline = ModuleL2W.resources.getIcon("import.file.icon.tiny");

    private static ImageIcon importSpecIconToolBar = ModuleL2W.resources.getIcon("import.spec.icon.small");

    private static ImageIcon importFileIconToolBar = ModuleL2W.resources.getIcon("import.file.icon.small");

    private static ImageIcon recordIconToolBar = ModuleL2W.resources.getIcon("record.icon.small");

    private static ImageIcon activeRecordingIconToolBar = ModuleL2W.resources.getIcon("record.active.icon.small");

    private static ImageIcon newRecordIconToolBar = ModuleL2W.resources.getIcon("new.record.icon.small");

    private static ImageIcon instructionSplash = ModuleL2W.resources.getIcon("l2w.instruction.splash");

    private static ImageIcon bundleIconToolBar = ModuleL2W.resources.getIcon("bundle.icon.small");

    private static ImageIcon importSavedIconToolBar = ModuleL2W.resources.getIcon("import.from.saved.small");

    private static ImageIcon importSpecIconLarge = ModuleL2W.resources.getIcon("import.spec.icon.mid");

    private static ImageIcon importFileIconLarge = ModuleL2W.resources.getIcon("import.file.icon.mid");

    private static ImageIcon importFromSavedIconLarge = ModuleL2W.resources.getIcon("import.from.saved.mid");

    private static ImageIcon recordIconLarge = ModuleL2W.resources.getIcon("record.icon.mid");

    private static ImageIcon newRecordIconLarge = ModuleL2W.resources.getIcon("new.record.icon.mid");

    private static ImageIcon exploreIconLarge = ModuleL2W.resources.getIcon("explore.icon.mid");

    private static final Logger log = LoggerFactory.getLogger(TransactionBundleEditor.class);

    /**
     * File chooser filter for the tb extension; PREFILL_KEY is passed to the spec URL combo as its
     * prefill key.
     */
    public static final SimpleFileFilter fileFilter = new SimpleFileFilter(new String[]{"tb"}, "Transaction Bundles");

    public static final String PREFILL_KEY = "Transaction Bundles";

    /**
     * Swing model mirroring the bundle's transactions in stored order; it backs the sequence list
     * and is the source from which the date tree is rebuilt. Reorder, delete and duplicate update
     * both the bundle and this model.
     */
    private ListListModel<BundleTransaction> transactionModel;

    private JList<BundleTransaction> transactionList;

    /**
     * Date-grouped view rebuilt by refreshTree; its leaves are BundleTransactionTreeWrapper nodes
     * and its inner nodes are date labels.
     */
    private JTree transactionTree;

    /**
     * Landing panel shown in the center while the bundle has no transactions; updateMainPanel and
     * forceShowTransactionPanel swap it with transactionPanel.
     */
    private JPanel emptyPanel;

    private JPanel transactionPanel;

    /**
     * Last transaction handed to the explorer; it is kept when the selection becomes empty and
     * reset to null by delete and duplicate.
     */
    private BundleTransaction currentlySelectedTransaction;

    /**
     * Static, so the directory of the last browsed file is shared by every editor in the session.
     */
    private static String lastFileDialogLocation;

    /**
     * Title-bar buttons hidden while the bundle is empty; whether any of them is visible is also
     * read as the record of which center panel is showing.
     */
    private List<Component> actionButtons;

    private JPanel actionButtonPanel;

    private JPanel editorAndRecordingPanel;

    private JButton moveUpButton;

    private JButton moveDownButton;

    private JButton deleteButton;

    private JButton duplicateButton;

    private JButton importSavedButton;

    private JButton importFromSavedButton;

    private ListDataListener shelfDataListener;

    private Explorer explorer;

    private TransactionBundleUpdater transactionBundleUpdater;

    /**
     * Name of the card currently shown, one of the two VIEW_TRANSACTIONS_ labels; selection,
     * delete, duplicate and button enabling all branch on it.
     */
    private String transactionView;

    private JPanel nextStepPanel;

    /**
     * Tray whose base content is the explorer; the file import, spec import and recorder panels
     * open in it at the top, one at a time.
     */
    private TrayPanel actionTrayPanel;

    /**
     * Protocol editors created when the recorder panel is first built; null until then, which
     * saveViewChanges and the stop action check for.
     */
    private List<TransactionProtocolEditor> tpEditors;

    /**
     * Guards recording so the start action, stopRecordings and the timer-driven refresh see a
     * consistent value.
     */
    private final Object recordingLock = new Object();

    /**
     * Live recording session, non-null from a successful start until stopRecordings removes it;
     * refresh replaces it with a fresh status copy from the service.
     */
    private LocalBundleServiceWrapper.LocalBundleRecordingWrapper recording;

    private JButton stopButton;

    private JButton startButton;

    /**
     * Polls every 1500 ms while recording so captured and error counts update; started after a
     * start request and stopped when the recording is removed.
     */
    private final Timer timer = new Timer(1500, (e) -> refresh());

    private List<BundleTransportProtocol> currentRecordingSessionTPHs;

    /**
     * Built once by getRecorderPanel and reused; its components hold the shared start and stop
     * buttons.
     */
    private JPanel recorderPanel;

    private JComponent fileImportDropPanel;

    private JComponent urlSpecImportPanel;

    /**
     * Built on first request by getImportSpecPanel and getFileImportPanel and then reused, so a
     * queued file list or typed URL survives closing and reopening the tray.
     */
    private JComponent importSpecPanel;

    private JComponent fileImportPanel;
    
    /**
     * Both create buttons are enabled through updateCreateButtonState; createTestButton exists
     * only when L2Workstation.isTestEnabled() was true when the panel was built.
     */
    private JButton createTestButton;
    
    private JButton crateVSButton;

    /**
     * Its only effect is constructing and discarding an XML editor panel; any exception is
     * ignored, so it never fails the caller.
     */
    public static void preflight() {
        try {new NetBeansEditorPanel(EditorType.XML);} catch (Exception ignored) {}
    }

    /**
     * Editor with no file path; passes null through to the main constructor.
     */
    public TransactionBundleEditor() {
        this(null);
    }

    /**
     * Passes the file path and four localized strings to BundleEditor; the UI itself is built in
     * buildEditorUI, which this constructor does not call directly.
     */
    public TransactionBundleEditor(String filePath) {
        super(filePath, ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.7"), ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.8"), ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.9"), ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.10"));
    }

    /**
     * Builds the whole editor in a fixed order: title bar and its actions, the error panel used by
     * the recorder, the title-bar buttons, then the empty and transaction panels, and finally the
     * shelf listener and the initial choice of center panel. updateMainPanel(true) must come after
     * createTransactionPanel because it reads transactionModel, transactionTree and the create
     * buttons. The bundle field must be set before this runs, since the updater and both panels
     * read it.
     */
    @Override
    protected void buildEditorUI() {
        // Shares the bundle with the explorer, which receives this updater in createExplorerPanel.
        transactionBundleUpdater = new TransactionBundleUpdater(bundle);
        setLayout(new BorderLayout());
        actionButtons = new LinkedList<>();
        actionButtonPanel = new BaselinePanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        // The wrapper reports the inner panel's baseline and takes its height from
        // importSavedButton so the title bar aligns the buttons; importSavedButton is assigned
        // further down and must exist before the first layout.
        BaselinePanel actionButtonPanelWrapper = new BaselinePanel(new BorderLayout()){

            @Override
            public int getBaseline(int width, int height) {
                return actionButtonPanel.getBaseline(width, height);
            }

            @Override
            public Dimension getPreferredSize() {
                return new Dimension(actionButtonPanel.getPreferredSize().width, importSavedButton.getPreferredSize().height);
            }

        };
        actionButtonPanelWrapper.add(actionButtonPanel, BorderLayout.CENTER);

        // Icon button that opens the rename balloon; pressing the title text triggers the same
        // action.
        JButton projectInfoButton = setupFont(ButtonManager.makeIconButton(ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.4"), ModuleL2W.resources.getIcon("project.downmenu")));
        editorAndRecordingPanel = new BaselinePanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        editorAndRecordingPanel.add(projectInfoButton);

        titlePanel = new ClientUtils.LisaPlainTitleEditorPanel(ModuleL2W.resources.get("autogen.ca.l2w.BundleEditor.str.0"), null, editorAndRecordingPanel, actionButtonPanelWrapper);

        titlePanel.setTitleIcon(bundleIconToolBar);
        setupFont(titlePanel);
        titlePanel.setTitleColor(LAFUtil.getColor("TITLE_PANEL_TITLE"));
        updateTitle();

        // Opens a balloon anchored on the project button with a single name field prefilled from
        // the bundle's display name. The balloon's callbacks rename on accept and restore the
        // current name on cancel; pressing Enter renames and hides the balloon only when rename
        // reports success.
        ActionListener propertiesAction = e -> {
            // show a mini dialog here where we can rename the bundle
            JPanel content = new JPanel(new GridBagLayout());
            content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            content.setLayout(new GridBagLayout());
            content.setOpaque(false);
            GridBagConstraints gbc =
                    new GridBagConstraints(0, 0, 1, 1, 0d, 0d, GridBagConstraints.BASELINE_LEADING,
                                           GridBagConstraints.HORIZONTAL, new Insets(0, 0,
                                                                                   0, 0), 0, 0);
            gbc.insets = new Insets(0, 0, 0, 0);
            content.add(new LisaLabel(ModuleL2W.resources.get("autogen.ca.l2w.L2Workstation.ProjectsListCellRenderer.str.0")), gbc);

            gbc.gridx++;
            gbc.weightx = 1d;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(0, 5, 0, 0);
            final JTextField nameTF = new JTextField(bundle.getBundle().getDisplayName(), 20);
            content.add(nameTF, gbc);

            final BalloonTip propertiesDialog
                    = new L2WBalloonTip(projectInfoButton, content, () -> rename(nameTF),() -> nameTF.setText(bundle.getBundle().getDisplayName()), BalloonTip.Orientation.RIGHT_BELOW);

            nameTF.addActionListener(l -> {if (rename(nameTF)) propertiesDialog.setVisible(false);});
            nameTF.requestFocusInWindow();
            nameTF.selectAll();
            propertiesDialog.setVisible(true);
        };
        projectInfoButton.addActionListener(propertiesAction);

        // Explore shows the transaction panel even for an empty bundle and clears the explorer for
        // a fresh request.
        ActionListener explorerAL = e -> {
            forceShowTransactionPanel();
            if (explorer != null) explorer.clearContents();

        };

        // File import: when the tray holds other content it gets a new title, any retraction gate
        // is removed, and it reopens with the file panel; when the file panel is already the
        // content but the tray is closed, it is just reopened. Calling getFileImportPanel in the
        // comparison builds the panel on first use.
        ActionListener importAL = e -> {
            forceShowTransactionPanel();
            if (actionTrayPanel != null && actionTrayPanel.getTrayContent() != getFileImportPanel(actionTrayPanel)) {
                ClientUtils.LisaPlainTitlePanel titleComponent =
                        new ClientUtils.LisaPlainTitlePanel(ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.4"));
                titleComponent.setFont(FontUtil.deriveTitleBold(18f));
                titleComponent.setBorder(BorderFactory.createEmptyBorder(4, 5, 5, 5));
                titleComponent.setTitleColor(LAFUtil.getColor("TITLE_PANEL_TITLE"));

                actionTrayPanel.setTitleComponent(titleComponent);
                if (titleComponent != null) {
                    actionTrayPanel.setBackground(titleComponent.getBackground());
                } else {
                    actionTrayPanel.resetBackground();
                }
                actionTrayPanel.closeTray();
                actionTrayPanel.setRetractionGate(null);
                actionTrayPanel.openTray(getFileImportPanel(actionTrayPanel), TrayOrientation.TOP, true);
            } else if (actionTrayPanel != null && !actionTrayPanel.isTrayOpen()) {
                // force an open
                actionTrayPanel.openTray(getFileImportPanel(actionTrayPanel), TrayOrientation.TOP, true);
            }
        };

        // Spec URL import, switching the tray the same way as file import; importAL is handed to
        // the spec panel so its inline file button can jump to file import.
        ActionListener specAL = e -> {
            forceShowTransactionPanel();
            if (actionTrayPanel != null && actionTrayPanel.getTrayContent() != getImportSpecPanel(actionTrayPanel, importAL)) {
                ClientUtils.LisaPlainTitlePanel titleComponent =
                        new ClientUtils.LisaPlainTitlePanel(ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.3"));
                titleComponent.setFont(FontUtil.deriveTitleBold(18f));
                titleComponent.setBorder(BorderFactory.createEmptyBorder(4, 5, 5, 5));
                titleComponent.setTitleColor(LAFUtil.getColor("TITLE_PANEL_TITLE"));

                actionTrayPanel.setTitleComponent(titleComponent);
                if (titleComponent != null) {
                    actionTrayPanel.setBackground(titleComponent.getBackground());
                } else {
                    actionTrayPanel.resetBackground();
                }
                actionTrayPanel.closeTray();
                actionTrayPanel.setRetractionGate(null);
                actionTrayPanel.openTray(getImportSpecPanel(actionTrayPanel, importAL), TrayOrientation.TOP, true);
            } else if (actionTrayPanel != null && !actionTrayPanel.isTrayOpen()) {
                // force an open
                actionTrayPanel.openTray(getImportSpecPanel(actionTrayPanel, importAL), TrayOrientation.TOP, true);
            }
        };

        // Start recording runs in a processing dialog and does nothing when a recording already
        // exists. Protocol edits are saved first, the error list and both counters reset to 0, and
        // the session starts with the first protocol editor's JSON, so the recorder panel, which
        // creates tpEditors, must have been built first. The timer starts after the dialog
        // returns; any failure shows an error dialog instead.
        ActionListener startAL = e -> {
            try {
                LisaGuiPanel.doProcessingDialog(title, lisaFrame, ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.7"),o -> {
                    synchronized (recordingLock) {
                        if (recording == null) {
                            saveViewChanges();
                            // Snapshot of every protocol editor's settings taken at the moment of
                            // starting.
                            currentRecordingSessionTPHs = tpEditors.stream().map(TransactionProtocolEditor::getJson).map(BundleTransportProtocolImpl::new).collect(Collectors.toList());
                            LisaJSON currentRecordingSession =  tpEditors.get(0).getJson();

                            errorModel.clear();
                            errorStatus.setTitle(ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.21", 0));
                            capturedStatus.setTitle(ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.22", 0));
                            errorPanel.revalidate();

                            recording = service.startRecording(bundle.getBundleId(), currentRecordingSession);
                            refresh();
                            startButton.setVisible(false);
                            stopButton.setVisible(true);
                            tpEditors.forEach(TransactionProtocolEditor::startProgress);
                        }
                    }
                });
                timer.start();
            } catch (Throwable ex) {
                LisaGuiPanel.errorMsg(LisaFrame.getMe(), ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.2"), ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.8"), ex);
            }
        };

        // The start and stop buttons are shared: getRecorderPanel passes both into each protocol
        // editor's recorder component, and the start and stop actions swap which one is visible.
        startButton = ButtonManagerL2W.makeBiggerBlueButton(ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.48"), null,
                startAL);

        // Progress indicators are stopped only if the recorder was built; stopRecordings does
        // nothing when no recording exists, and the final refresh updates the counts.
        ActionListener stopAL = e -> {
            if (tpEditors != null) tpEditors.forEach(TransactionProtocolEditor::stopProgress);
            stopRecordings();
            refresh();
        };
        stopButton = ButtonManagerL2W.makeBiggerBlueButton(ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.49"),
                                                     null,
                                                 stopAL);
        stopButton.setBackground(LAFUtil.getColor("ORANGE_BUTTON_BACKGROUND"));
        stopButton.setForeground(LAFUtil.getColor("ORANGE_BUTTON_FOREGROUND"));

        // Built before the recorder action runs because it creates errorStatus and capturedStatus,
        // which that action places in the tray title.
        errorPanel = createErrorPanel();

        // Recorder: puts the captured and error counters on the right of the tray title and
        // installs a retraction gate that stops any recording whenever the tray closes, returning
        // true so closing proceeds.
        ActionListener recorderAL = e -> {
            forceShowTransactionPanel();
            if (actionTrayPanel != null && actionTrayPanel.getTrayContent() != getRecorderPanel()) {
                ClientUtils.LisaPlainTitlePanel titleComponent =
                        new ClientUtils.LisaPlainTitlePanel(ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.0"));
                titleComponent.setFont(FontUtil.deriveTitleBold(18f));
                titleComponent.setBorder(BorderFactory.createEmptyBorder(4, 5, 5, 5));
                titleComponent.setTitleColor(LAFUtil.getColor("TITLE_PANEL_TITLE"));

                JPanel buttonPanel = new BaselinePanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
                buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 5, 0));
                buttonPanel.add(capturedStatus);
                buttonPanel.add(errorStatus);
                buttonPanel.setOpaque(false);
                titleComponent.setRightComponent(buttonPanel);

                actionTrayPanel.setTitleComponent(titleComponent);
                if (titleComponent != null) {
                    actionTrayPanel.setBackground(titleComponent.getBackground());
                } else {
                    actionTrayPanel.resetBackground();
                }
                actionTrayPanel.closeTray();
                actionTrayPanel.setRetractionGate(trayPanel -> {
                    // we want the recording to stop when we close down.
                    stopAL.actionPerformed(null);
                    return true;
                });
                actionTrayPanel.openTray(getRecorderPanel(), TrayOrientation.TOP, true);
            } else if (actionTrayPanel != null && !actionTrayPanel.isTrayOpen()) {
                // force an open
                actionTrayPanel.openTray(getRecorderPanel(), TrayOrientation.TOP, true);
            }
        };

        // Copies the shelf's saved items into this bundle; refresh then merges the new
        // transactions into the model.
        ActionListener importSavedAL = e -> {
            LisaFrame.getLisaMainPanel().getShelf().exportTo(bundle);
            refresh();
        };

        // Title-bar buttons in display order; those added through addActionButton hide together
        // while the bundle is empty, whereas the delete-bundle button added directly to the panel
        // stays visible.
        importSavedButton = ButtonManagerL2W.getButton(null, TRANSFER_SAVED, importSavedIconToolBar, null, importSavedAL,
                                                 null, null, new Insets(0, 1, 0, 1), null, null, false);
        addActionButton(setupFont(importSavedButton));
        addActionButton(setupFont(ButtonManagerL2W.getButton(null, IMPORT_URL, importSpecIconToolBar, null, specAL,
                                                 null, null, new Insets(0, 1, 0, 1), null, null, false)));
        addActionButton(setupFont(ButtonManagerL2W.getButton(null, IMPORT_FILE, importFileIconToolBar, null, importAL,
                                                 null, null, new Insets(0, 1, 0, 1), null, null, false)));
        JButton newRecorderButton = ButtonManagerL2W.getButton(null, RECORD, newRecordIconToolBar, null, recorderAL,
                                                               null, null, new Insets(0, 1, 0, 1), null, null, false);
        addActionButton(setupFont(newRecorderButton));
        // Separator tied to the record button; being an action button it hides and shows with the
        // others.
        addActionButton(new JFlowSeparator(newRecorderButton));
        actionButtonPanel.add(setupFont(ButtonManagerL2W.createDeleteButton(e2 -> delete(), ButtonManagerBase.Size.SMALL, ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.50"))));

        actionButtonPanel.setOpaque(false);
        titlePanel.setOpaque(true);
        titlePanel.getTitle().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Clicking the title opens the same rename balloon as the project button.
        titlePanel.getTitle().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                propertiesAction.actionPerformed(new ActionEvent(e.getSource(), 0, ""));
            }
        });

        // The landing panel reuses the listeners above, so its links behave like the title-bar
        // buttons.
        emptyPanel = createEmptyBundlePanel(explorerAL, specAL, recorderAL, importAL, importSavedAL);
        transactionPanel = createTransactionPanel();

        titlePanel.setBorder(new CompoundBorder(new MatteBorder(0, 0, 1, 0, LAFUtil.getSeparatorColor()), new EmptyBorder(10, 10, 10, 10)));
        add(titlePanel, BorderLayout.NORTH);
        // Keeps the transfer-from-saved buttons in step with whether the shelf has items; destroy
        // removes this listener.
        shelfDataListener = new ListDataListener() {
            @Override
            public void intervalAdded(ListDataEvent e) {
                updateSavedButtons();
            }
            @Override
            public void intervalRemoved(ListDataEvent e) {
                updateSavedButtons();
            }
            @Override
            public void contentsChanged(ListDataEvent e) {
                updateSavedButtons();
            }
        };
        LisaFrame.getLisaMainPanel().getShelf().addListener(shelfDataListener);
        // firstTime=true forces the center panel to be set even if button visibility already
        // matches the transaction count.
        updateMainPanel(true);

        // Files dropped anywhere on the editor go straight into the bundle. A drop whose action is
        // not ACTION_COPY, and a paste (passed as -1), set the second argument to true; only a
        // copy drop sets it to false. Returning false on failure tells the transfer handler the
        // import did not happen.
        setupFileDropHandler(this, (files, dropAction) -> {
            try {
                LisaGuiPanel.doProcessingDialog(ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.13"), this, ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.13"), o -> addFilesToBundle(processDroppedFilesIntoPaths(files), dropAction != DnDConstants.ACTION_COPY));
            } catch (Throwable throwable) {
                log.error("Error processing file drop", throwable);
                return false;
            }
            return true;
        });

        SwingMisc.repaintContainer(this);
    }

    /**
     * Switches to the transaction panel even when the bundle is empty, so explore, import and
     * record trays have somewhere to open. The action buttons become visible, which
     * updateMainPanel later reads as the transaction panel being shown.
     */
    private void forceShowTransactionPanel() {
        add(transactionPanel, BorderLayout.CENTER);
        remove(emptyPanel);
        if (!actionButtonsVisible()) {
            actionButtons.forEach(b -> b.setVisible(true));
        }
    }

    /**
     * Builds the recorder panel once inside a processing dialog and caches it. If the bundle has
     * no current protocols, an HTTP protocol for localhost is set first; then one editor per
     * protocol is fetched, switched to recording mode and stacked vertically, each given the
     * shared start and stop buttons, with a trailing strut. A LisaException is logged and leaves
     * the panel with whatever was added; the result is null only if the dialog fails before the
     * panel is created.
     */
    private JComponent getRecorderPanel() {
        if (recorderPanel != null) return recorderPanel;
        try {
            LisaGuiPanel.doProcessingDialog("Creating Recorder", this, "Setting up Recorder", o -> {
                recorderPanel = new JPanel(new GridBagLayout());

                try {
                    List<BundleTransportProtocol> currentTransactionProtocols = bundle.getBundle().getCurrentTransactionProtocols();
                    if (currentTransactionProtocols == null || currentTransactionProtocols.size() == 0) {
                        service.setCurrentTPHtoHttp(bundle.getBundleId(), "localhost");
                    }
                    tpEditors = service.getCurrentTransactionProtocolEditors(bundle.getBundleId());

                    GridBagConstraints gbc2 = new GridBagConstraints();
                    // gridx fixed at 0 with the default relative gridy places each editor below
                    // the previous one.
                    gbc2.gridx = 0;
                    gbc2.weightx = 1;
                    gbc2.weighty = 0;
                    gbc2.fill = GridBagConstraints.BOTH;
                    gbc2.anchor = GridBagConstraints.NORTHWEST;

                    tpEditors.forEach(TransactionProtocolEditor::setRecording);
                    tpEditors.stream().map(e -> e.getRecorderEditorComponent(startButton, stopButton))
                             .forEach(comp -> {
                                 recorderPanel.add(comp, gbc2);
                             });

                    gbc2.insets = new Insets(5, 0, 0, 0);
                    JPanel strut = new JPanel(null);
                    strut.setOpaque(false);
                    recorderPanel.add(strut, gbc2);
                } catch (LisaException e) {
                    log.error("", e);
                }
            });

        } catch (Throwable throwable) {
            log.error("Error processing file drop", throwable);
        }
        return recorderPanel;
    }

    /**
     * Deletes the bundle together with every recording bundle linked to it. The ids, recordings
     * sorted by name and then this bundle's id, go first to the project's navigation manager; open
     * recording editors are then closed with mustClose=true, and any that refuse block the rest.
     * Only if all closed and this panel closes are the recordings removed from the service and
     * project tree, and any recording failure leaves the bundle itself undeleted. A failure to
     * list recordings shows an error and deletes nothing.
     */
    private void delete() {
        try {

            // read bundle
            String bundleId = bundle.getBundleId();
            List<Bundle> recordingBundles = recordingsService.listBundles().stream()
                                                             .map(LocalBundleServiceWrapper.LocalBundleWrapper::getBundle)
                                                             .filter(r -> Objects.equals(bundle.getBundleId(),
                                                                                         r.getLinkedBundle()))
                                                             .sorted(Comparator.comparing(Bundle::getDisplayName))
                                                             .collect(Collectors.toList());

            List<String> ids = recordingBundles.stream().map(Bundle::getId).collect(Collectors.toList());
            ids.add(bundleId);
            LisaFrame.getLisaMainPanel().getCurrentProject().getNavigationManager().delete(ids);

            // AtomicBoolean because the flag is set from lambdas, which cannot assign a local
            // variable.
            AtomicBoolean ok = new AtomicBoolean(true);

            recordingBundles.forEach(r -> {
                RecordingEditor tce = RecordingEditor.findExistingEditor(null, r.getId());
                if (tce != null && !tce.closePanel(true)) {
                    ok.set(false);
                    LisaGuiPanel.errorMsg(this, ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.15"), ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.14", r.getDisplayName()));
                }
            });

            if (ok.get() && closePanel(true)) {
                recordingBundles.forEach(r -> {
                    try {
                        recordingsService.deleteBundle(r.getId());
                        LisaFrame.getLisaMainPanel().getProjectPanel().removeEntry(r.getId());
                    } catch (LisaException e) {
                        LisaGuiPanel.errorMsg(this, ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.15"), ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.16", r.getDisplayName()));
                        log.error("Unable to delete recording " + r.getDisplayName() + " " + r.getId() + " for linked " + r.getLinkedBundle(), e);
                        ok.set(false);
                    }
                });

                if (ok.get()) {
                    try {
                        service.deleteBundle(bundleId);
                        LisaFrame.getLisaMainPanel().getProjectPanel().removeEntry(bundleId);
                    } catch (LisaException e) {
                        log.error("Unable to delete bundle " + bundleId, e);
                        LisaGuiPanel.errorMsg(LisaFrame.getMe(), ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.15"), "Unable to delete bundle " + bundle.getBundle().getDisplayName(), e);
                    }
                }
            }

        } catch (LisaException e) {
            log.error("Unable to retrieve recording to remove", e);
            LisaGuiPanel.errorMsg(this, ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.15"), ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.17"));
        }
    }

    /**
     * Registers a component both as a hideable action button and as a child of the title-bar
     * panel.
     */
    private void addActionButton(Component explore) {
        actionButtons.add(explore);
        actionButtonPanel.add(explore);
    }

    void refreshRecordingButtons() {
    }

    /**
     * Builds the file import panel once: a browse button and a drop area feed a queue of paths
     * shown in a list, and the add button imports the queue into the bundle. The actionTrayPanel
     * argument is captured on the first call only, since later calls return the cached panel.
     */
    private JComponent getFileImportPanel(TrayPanel actionTrayPanel) {
        if (fileImportPanel != null) return fileImportPanel;

        fileImportPanel = new JPanel();
        fileImportPanel.setLayout(new BorderLayout(5, 5));

        JPanel dropPanel = new JPanel(new GridBagLayout());
        dropPanel.setBorder(new EmptyBorder(15, 15, 15, 15));

        GridBagConstraints gbc = new GridBagConstraints();

        ListListModel<Path> fileListModel = new ListListModel<>(new LinkedList<>());

        gbc.anchor = GridBagConstraints.BASELINE_LEADING;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 0d;
        gbc.weighty = 0d;

        gbc.gridy = 0;
        gbc.gridx = 0;

        // Multi-select browse filtered to the listed extensions; the parent of the first chosen
        // file becomes the start directory next time. A cancelled dialog returns null and adds
        // nothing.
        JButton browseFS = ButtonManagerL2W.makeBiggerGrayButton(ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.20"), null, l -> {

            String[] files = BrowseForStreamButton.browseFilesystem(true,
                    ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.21"), lastFileDialogLocation,
                    new SimpleFileFilter(new String[]{"json", "yaml", "yml", "xml", "wsdl", "xsd", "zip", "txt", "properties", ""}, "Transaction Files"), fileImportPanel, null, false, true);
            if (files != null) {
                List<Path> collect = Arrays.stream(files).map(File::new).map(File::toPath).collect(Collectors.toList());
                if (collect.size() > 0) {
                    lastFileDialogLocation = collect.get(0).getParent().toString(); // hold onto the parent directory for later
                }
                fileListModel.addAll(collect);
            }
        });

        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = new Insets(0, 0, 0, 0);
        JLabel comp = new JLabel(ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.22"));
        comp.setFont(comp.getFont().deriveFont(20f));
        dropPanel.add(comp, gbc);

        gbc.gridx++;
        gbc.weightx = 1d;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = 2; // span both rows
        dropPanel.add(browseFS, gbc);

        gbc.anchor = GridBagConstraints.BASELINE_LEADING;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridheight = 1;
        gbc.weightx = 0d;

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.insets = new Insets(5, 0, 0, 0);
        dropPanel.add(new JLabel(ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.23")), gbc);

        gbc.weightx = 0d;
        gbc.weighty = 0d;
        gbc.gridy++;
        gbc.gridx = 0;

        JLabel dropHintLabel = new JLabel(ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.24"), ModuleL2W.resources.getIcon("drop.icon.mid"), SwingConstants.CENTER);
        setupLargerText(dropHintLabel);
        JList<Path> fileListList = new JList<>(fileListModel);

        // The drop area flips between a hint card and the file list card whenever the queue
        // changes; each listener method applies the same empty test.
        CardLayout cardLayout = new CardLayout();
        JPanel dropLocation = new JPanel(cardLayout);
        dropLocation.setBorder(BorderFactory.createLineBorder(LAFUtil.getLightSeparatorColor(), 1, true));
        dropLocation.add(dropHintLabel, "hint");
        fileListModel.addListDataListener(new ListDataListener() {
            @Override
            public void intervalAdded(ListDataEvent e) {
                if (fileListModel.isEmpty()) {
                    cardLayout.show(dropLocation, "hint");
                } else {
                    cardLayout.show(dropLocation, "files");
                }
            }

            @Override
            public void intervalRemoved(ListDataEvent e) {
                if (fileListModel.isEmpty()) {
                    cardLayout.show(dropLocation, "hint");
                } else {
                    cardLayout.show(dropLocation, "files");
                }
            }

            @Override
            public void contentsChanged(ListDataEvent e) {
                if (fileListModel.isEmpty()) {
                    cardLayout.show(dropLocation, "hint");
                } else {
                    cardLayout.show(dropLocation, "files");
                }
            }
        });

        gbc.weightx = 1d;
        gbc.weighty = 1d;
        gbc.fill = GridBagConstraints.BOTH;

        JScrollPane fileListListScroll = new JScrollPane(fileListList);
        fileListListScroll.setBorder(null);
        fileListListScroll.setPreferredSize(new Dimension(500, 100));

        fileListList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        fileListList.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                // Delete or Backspace removes the selected queued files, then selects the row
                // before the first removed one, clamped to 0. Example: with six files and rows 2
                // and 4 selected, row 4 then row 2 go, leaving four files with row 1 selected.
                if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                    int[] selectedIndices = fileListList.getSelectedIndices();
                    // remove from bottom up so indicies are valid
                    for (int i = selectedIndices.length-1; i >= 0 ; i -- ) {
                        fileListModel.remove(selectedIndices[i]);
                    }
                    if (selectedIndices.length > 0) {
                        int newSelectedIndex = selectedIndices[0] - 1;
                        if (newSelectedIndex < 0) newSelectedIndex = 0;
                        if (fileListModel.size() > 0) {
                            fileListList.setSelectedIndex(newSelectedIndex);
                        } else {
                            fileListList.clearSelection();
                        }
                    }
                }
            }
        });

        // Dropping on this area only queues the files, with directories expanded one level,
        // instead of importing them.
        setupFileDropHandler(dropLocation, (files, dropAction) -> {
            try {
                fileListModel.addAll(processDroppedFilesIntoPaths(files));
            } catch (Throwable throwable) {
                log.error("Error processing file drop", throwable);
                return false;
            }
            return true;
        });

        dropLocation.add(fileListListScroll, ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.25"));

        gbc.insets = new Insets(10, 10, 0, 10);
        gbc.gridwidth = GridBagConstraints.REMAINDER; // end the row
        dropPanel.add(dropLocation, gbc);

        fileImportPanel.add(dropPanel, BorderLayout.CENTER);

        // Closes the tray, imports the queued files with the second argument true unless Alt was
        // held, and empties the queue afterwards even when the import failed.
        JButton addToBundle = ButtonManagerL2W.makeSimpleBlueButton(ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.17"), null, l -> {
            actionTrayPanel.closeTray();
            try {
                LisaGuiPanel.doProcessingDialog(ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.26"), this, ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.26"), o -> {
                    addFilesToBundle(
                            fileListModel,
                            (l.getModifiers() & ActionEvent.ALT_MASK) == 0);
                });
            } catch (Throwable throwable) {
                log.error("Error processing file drop", throwable);
            }
            fileListModel.clear();
        });
        JPanel addButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        addButtonPanel.setBorder(new EmptyBorder(0, 15, 15, 15));
        addButtonPanel.add(addToBundle);

        fileImportPanel.add(addButtonPanel, BorderLayout.SOUTH);

        return fileImportPanel;
    }

    /**
     * Builds the URL import panel once: a URL combo, an inline button that jumps to file import,
     * and an add button. Like the file panel, it keeps the tray and importAL from its first call.
     */
    private JComponent getImportSpecPanel(TrayPanel actionTrayPanel, ActionListener importAL) {
        if (importSpecPanel != null) return importSpecPanel;

        importSpecPanel = new JPanel();
        importSpecPanel.setLayout(new BorderLayout(5, 5));

        JPanel dropPanel = new JPanel(new GridBagLayout());
        dropPanel.setBorder(new EmptyBorder(15, 15, 15, 15));

        GridBagConstraints gbc = new GridBagConstraints();


        // 40-column combo given the preferences object and PREFILL_KEY; the last string is its
        // example URL text.
        PrefillCombo wsdl = new PrefillCombo(40, PREFILL_KEY, null, null,
                LisaPrefs.getLisaPrefsObj(), false, null,
                "e.g. http://yourservice/swagger.json");
        // Closes this tray and clears the URL before calling importAL, which then opens the file
        // import panel in the same tray; 15-point text with a 3-pixel icon gap keeps it inline
        // with the instruction label.
        JButton importFileButton = setupEmptyPanelButton(
                ButtonManager.getButton(IMPORT_FILE, null, importFileIconInline,
                                        null,
                                        e -> {actionTrayPanel.closeTray();
                                            wsdl.setText("");
                                            importAL.actionPerformed(e);
                                        }, null, null, new Insets(0, 1, 0, 1), null, null, false), 15f, 3);

        gbc.anchor = GridBagConstraints.BASELINE_LEADING;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 0d;
        gbc.weighty = 0d;

        gbc.gridy = 0;
        gbc.gridx = 0;

        JPanel instructions = new BaselinePanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
        instructions.add(
                new JLabel(ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.28")));
        instructions.add(importFileButton);

        gbc.weightx = 0d;
        gbc.weighty = 0d;
        gbc.gridy++;

        JLabel comp = new JLabel(ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.29"));
        comp.setFont(comp.getFont().deriveFont(20f));
        gbc.insets = new Insets(0, 0, 0, 0);
        dropPanel.add(comp, gbc);

        gbc.gridy++;
        gbc.insets = new Insets(5, 0, 0, 0);
        dropPanel.add(instructions, gbc);

        gbc.gridx = 0;
        gbc.weightx = 1d;
        gbc.weighty = 1d;

        gbc.gridx++;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 0d;
        gbc.weighty = 0d;

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.weightx = 1d;
        gbc.insets = new Insets(20, 10, 0, 10);
        dropPanel.add(wsdl.getComponent(), gbc);

        gbc.weightx = 0d;
        gbc.weighty = 0d;
        gbc.gridy++;

        gbc.gridx = 0;
        gbc.weightx = 1d;
        gbc.weighty = 1d;

        gbc.gridx++;
        gbc.fill = GridBagConstraints.BOTH;


        JButton addToBundle = ButtonManagerL2W.makeSimpleBlueButton(ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.17"), null, l -> {
            // Ignored while the URL field is empty. Otherwise the entry is kept via
            // saveCurrentEntry, the text is captured and cleared, and the URL is parsed inside the
            // processing dialog, so a malformed URL is caught and logged rather than reaching the
            // caller; Alt again passes false as the second argument.
            if (!StrUtil.isEmpty(wsdl.getText())) {
                wsdl.saveCurrentEntry();
                actionTrayPanel.closeTray();
                String text = wsdl.getText();
                wsdl.setText("");
                try {
                    LisaGuiPanel.doProcessingDialog(ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.26"), this, ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.26"), o -> {
                        addURLToBundle(
                                new URL(text),
                                (l.getModifiers() & ActionEvent.ALT_MASK) == 0);
                    });
                } catch (Throwable throwable) {
                    log.error("Error processing file drop", throwable);
                }
            }

        });

        importSpecPanel.add(dropPanel, BorderLayout.CENTER);

        JPanel addButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        addButtonPanel.setBorder(new EmptyBorder(0, 15, 15, 15));
        addButtonPanel.add(addToBundle);

        importSpecPanel.add(addButtonPanel, BorderLayout.SOUTH);

        return importSpecPanel;
    }

    /**
     * Flattens a dropped selection to regular files: plain files first, in dropped order, then the
     * direct children of each dropped directory. Expansion is one level, so nested folders are
     * skipped. Example: dropping a.json and folder d holding b.yaml and sub/c.xml yields [a.json,
     * d/b.yaml].
     */
    private static List<Path> processDroppedFilesIntoPaths(List<File> files) {
        List<Path> results = new LinkedList<>();
        results.addAll(files.stream().filter(File::isFile).map(File::toPath).collect(Collectors.toList()));
        files.stream().filter(File::isDirectory)
             .map(File::listFiles)
             .forEach(arrayOfFiles -> results.addAll(Stream.of(arrayOfFiles)
                                                      .filter(File::isFile)
                                                      .map(File::toPath)
                                                      .collect(Collectors.toList())));
        return results;
    }

    /**
     * Installs a FileTransferHandler on the component and adds a drop-target listener that shows
     * the copy-drop cursor while a drag is over it and resets it on exit or drop.
     * setTransferHandler gives the component the drop target the listener is added to; a
     * TooManyListenersException is only logged, leaving the handler working without the cursor
     * change.
     */
    private static void setupFileDropHandler(JComponent component, FileDropHandler fileDropHandler) {
        FileTransferHandler newHandler = new FileTransferHandler(fileDropHandler);
        component.setTransferHandler(newHandler);
        try {
            component.getDropTarget().addDropTargetListener(new DropTargetListener() {
                @Override
                public void dragEnter(DropTargetDragEvent dtde) {
                    component.setCursor(DragSource.DefaultCopyDrop);
                }

                @Override
                public void dragOver(DropTargetDragEvent dtde) {
                    // do nothing
                }

                @Override
                public void dropActionChanged(DropTargetDragEvent dtde) {
                    // do nothing
                }

                @Override
                public void dragExit(DropTargetEvent dte) {
                    component.setCursor(null);
                }

                @Override
                public void drop(DropTargetDropEvent dtde) {
                    component.setCursor(null);
                }
            });
        } catch (TooManyListenersException e) {
            log.error("", e);
        }
    }

    /**
     * Re-evaluates the center panel without forcing a swap.
     */
    private void updateMainPanel() {
        updateMainPanel(false);
    }

    /**
     * True when any action button is visible; used as the flag that the transaction panel is
     * showing.
     */
    private boolean actionButtonsVisible() {
        return actionButtons.stream().anyMatch(Component::isVisible);
    }

    /**
     * Refreshes the shelf buttons and tree, then picks the center panel from the bundle's
     * transaction count. The panel is swapped only when firstTime is set or the action buttons
     * disagree with the count, so repeated calls cause no relayout. When switching to the
     * transaction panel, the first list row and first tree leaf are selected if nothing was.
     */
    private void updateMainPanel(boolean firstTime) {
        updateSavedButtons();
        refreshTree();
        if (bundle.getBundle().getTransactions().size() == 0) {
            updateCreateButtonState(false);
            if (firstTime || actionButtonsVisible()) {
                actionButtons.forEach(b -> b.setVisible(false));
                add(emptyPanel, BorderLayout.CENTER);
                remove(transactionPanel);
                SwingMisc.repaintContainer(this);
            }
        } else if (bundle.getBundle().getTransactions().size() > 0) {
            updateCreateButtonState(true);
            if (firstTime || !actionButtonsVisible()) {
                actionButtons.forEach(b -> b.setVisible(true));
                add(transactionPanel, BorderLayout.CENTER);
                if (transactionList != null && transactionList.getSelectedValue() == null && transactionModel.getSize() > 0) {
                    // have to default to the first transaction in the list
                    transactionList.setSelectedIndex(0);
                }
                selectFirstNodeInTransactionTree();
                remove(emptyPanel);
                SwingMisc.repaintContainer(this);
            }
        }
    }

    /**
     * Selects the first leaf, which is the first transaction in the newest date group, only when
     * nothing is selected and the model is non-empty so a leaf exists.
     */
    private void selectFirstNodeInTransactionTree() {
        if(transactionTree != null && transactionTree.getSelectionPath() == null && transactionModel.getSize() > 0) {
            DefaultMutableTreeNode firstLeaf = ((DefaultMutableTreeNode) transactionTree.getModel().getRoot()).getFirstLeaf();
            transactionTree.setSelectionPath(new TreePath(firstLeaf.getPath()));
        }
    }

    /**
     * While the shelf is empty, the landing panel's transfer button is hidden and the title-bar
     * one disabled.
     */
    private void updateSavedButtons() {
        importFromSavedButton.setVisible(LisaFrame.getLisaMainPanel().getShelf().hasItems());
        importSavedButton.setEnabled(LisaFrame.getLisaMainPanel().getShelf().hasItems());
    }

    /**
     * Accepts only Java file lists and hands them to a FileDropHandler together with the drop
     * action.
     */
    private static class FileTransferHandler extends TransferHandler {
        private static final long serialVersionUID = 1L;

        private final FileDropHandler handler;

        public FileTransferHandler(FileDropHandler handler) {
            this.handler = handler;
        }

        /**
         * Shows the drop location only for file-list transfers; anything else is refused.
         */
        @Override
        public boolean canImport(TransferSupport support) {
            for (DataFlavor flavor : support.getDataFlavors()) {
                if (flavor.equals(DataFlavor.javaFileListFlavor)) {
                    support.setShowDropLocation(true);
                    return true;
                }
            }
            support.setShowDropLocation(false);
            return false;
        }

        /**
         * Returns false for an empty list or a non-list payload without calling the handler. For a
         * paste rather than a drop the action is passed as -1. Transfer errors are logged at debug
         * level and reported as false.
         */
        @Override
        public boolean importData(TransferSupport support) {
            try {
                List<File> files = null;
                if (support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor) instanceof List<?>) {
                    files = (List<File>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                }
                return (files != null && files.size() != 0) && handleDrop(files, support.isDrop() ? support.getDropAction() : -1);
            } catch (UnsupportedFlavorException | IOException e) {
                log.debug("Error pasting file", e);
                return false;
            }
        }

        private boolean handleDrop(List<File> files, int dropAction) throws IOException {
            return handler.handleDrop(files, dropAction);
        }

        /**
         * NONE: the component can receive files but cannot be a drag source.
         */
        @Override
        public int getSourceActions(JComponent c) {
            return NONE;
        }
    }

    /**
     * Callback for a completed drop or paste; returns whether the files were accepted.
     */
    private interface FileDropHandler {
        boolean handleDrop(List<File> fileList, int dropAction) throws IOException;
    }

    /**
     * Shows a modal JSON editor titled with type and returns its text if the user pressed OK, or
     * the original jsonConfig otherwise.
     */
    private String editContentInfo(String type, String jsonConfig) {
        ContentInfoEditor dialog = new ContentInfoEditor(type, jsonConfig);
        SwingMisc.showDialogBox(dialog);
        return dialog.getJsonConfig();
    }

    /**
     * Application-modal dialog; jsonConfig keeps the initial JSON unless the OK button copies the
     * editor text into it before disposing.
     */
    private class ContentInfoEditor extends JDialog {
        private String jsonConfig;

        public ContentInfoEditor(String type, String json) {
            super(SwingMisc.getOwnerWindow(TransactionBundleEditor.this), type, Dialog.ModalityType.APPLICATION_MODAL);
            this.jsonConfig = json;

            Container content = getContentPane();
            content.setLayout(new BorderLayout());

            JSONEditor jsonEditor = new JSONEditor();
            jsonEditor.setText(jsonConfig);

            content.add(jsonEditor, BorderLayout.CENTER);

            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
            JButton okayButton = new JButton(ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.ContentInfoEditor.str.0"));
            okayButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    jsonConfig = jsonEditor.getText();
                    dispose();
                }
            });
            buttonPanel.add(okayButton);

            content.add(buttonPanel, BorderLayout.SOUTH);
            ITKODialog.assignEnterEscButtons(content, okayButton, null);
        }

        public String getJsonConfig() {
            return jsonConfig;
        }
    }

    /**
     * Adds the URL as an input to the bundle, processes it with useDefault passed through, and
     * refreshes so new transactions appear; a LisaException is logged and leaves the view as it
     * was.
     */
    private void addURLToBundle(URL url, boolean useDefault) {
        try {
            LocalBundleServiceWrapper.InputContainerWrapper icw = bundle.addUrl(url);
            processInput(icw, useDefault);
            refresh();
        } catch (LisaException e) {
            log.error("", e);
        }
    }

    /**
     * List row under the mouse, or -1; written by the list's mouse listeners and read by
     * BundleTransactionCellRenderer to paint the hover background.
     */
    private int mouseOverIndex = -1;

    /**
     * Renders a list row as a fixed-width method column followed by the operation text.
     */
    private class BundleTransactionCellRenderer extends JPanel implements ListCellRenderer<BundleTransaction> {

        private final int LEFT = 5;
        private final int RIGHT = 5;

        private final JLabel operation;

        private final JLabel type;

        private final Color origFG;

        public BundleTransactionCellRenderer() {

            super(new GridBagLayout());

            setBorder(BorderFactory.createEmptyBorder(0, LEFT, 0, RIGHT));

            // Fixed 32-pixel width keeps operation text aligned across rows whatever the length of
            // the method abbreviation.
            type = new JLabel("") {
                @Override
                public Dimension getSize() {
                    return getPreferredSize();
                }

                @Override
                public Dimension getPreferredSize() {
                    return new Dimension(32, super.getPreferredSize().height);
                }

                @Override
                public Dimension getMinimumSize() {
                    // Width From preferred because we want consistency between service and http type lables
                    return getPreferredSize();
                }
            };

            // Method abbreviation is drawn 3 points smaller than the label's default font.
            type.setFont(FontUtil.deriveTitleMedium(type.getFont().getSize()-3));

            origFG = type.getForeground();

            operation = new JLabel("");

            add(type, new GridBagConstraints(0, 0, 1, 1, 0d, 0d, GridBagConstraints.BASELINE_LEADING, GridBagConstraints.NONE, new Insets(1, 1, 1, 0), 0, 0));

            add(operation, new GridBagConstraints(1, 0, 1, 1, 1d, 0d, GridBagConstraints.BASELINE_LEADING, GridBagConstraints.NONE, new Insets(1, 1, 1, 2), 0, 0));
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends BundleTransaction> cblist, BundleTransaction value, int index, boolean isSelected, boolean cellHasFocus) {
            // populate this using the value
            String op = StrUtil.safeString(value.getRequest().getOperation(), ModuleL2W.resources.get("autogen.ca.l2w.BundleEditor.str.0"));

            // The method is derived from the untrimmed operation, then the operation is trimmed
            // for display; a missing operation falls back to a localized default. When no method
            // is found, the type column stays blank.
            HTTPClientUtils.Method method = HTTPClientUtils.getMethodFromOperation(op);
            op = HTTPClientUtils.trimOp(op);

            operation.setText(op);

            // Hover highlight applies only to an unselected row under the mouse; selection colors
            // take precedence.
            boolean active = !isSelected && mouseOverIndex > -1 && mouseOverIndex == index;
            type.setText("");
            if (method != null) {
                type.setText(method.getAbreviation());
                type.setForeground(method.getColor());
            }
            if (isSelected) {
                setOpaque(true);
                setBackground(SELECTION_BACKGROUND);
                operation.setForeground(SELECTION_FOREGROUND);
            } else {
                setOpaque(active);
                setBackground(active ? ACTIVE_BACKGROUND : cblist.getBackground());
                operation.setForeground(cblist.getForeground());
            }
            return this;
        }
    }

    /**
     * Creates the date-grouped tree from the current model: hidden root, leaf-only selection,
     * Delete/Backspace deletion, and collapse vetoed so every date group stays expanded.
     */
    private void buildTree() {
        DefaultMutableTreeNode transactions = getDataForTransactionTree();

        transactionTree = new JTree(transactions);
        transactionTree.setRootVisible(false);
        transactionTree.setShowsRootHandles(false);
        transactionTree.setBackground(BACKGROUND);
        transactionTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                // Date-group nodes are removed from the selection so every selected path ends in a
                // BundleTransactionTreeWrapper, which getSelectedTransactions and
                // getSelectedTransaction cast to. The explorer is updated later on the event
                // queue.
                TreePath[] paths = transactionTree.getSelectionPaths();
                if(paths != null) {
                    for (TreePath path : paths) {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
                        if (!node.isLeaf()) {
                            transactionTree.removeSelectionPath(path);
                        }
                    }
                }
                setReorderButtonVisibility();
                SwingUtilities.invokeLater(() -> updateEditorFromSelection(currentlySelectedTransaction != null));
            }
        });

        transactionTree.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                    deleteSelectedTransactions();
                }
            }
        });

        transactionTree.addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {

            }

            // Throwing the veto keeps groups expanded; users cannot collapse them.
            @Override
            public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
                throw new ExpandVetoException(event);
            }
        });

        // Row height 0 lets each row take the renderer's preferred height, 40 for group rows and
        // 20 for leaves.
        transactionTree.setRowHeight(0);
        transactionTree.setCellRenderer(new TransactionBundleTreeCellRenderer());
        // getRowCount grows as rows expand, so the loop also reaches rows added by earlier
        // expansions.
        for(int i = 0; i < transactionTree.getRowCount(); i++) {
            transactionTree.expandRow(i);
        }
    }

    /**
     * Reuses one panel for two shapes: group rows show the date label under a separator line at
     * 200x40, leaf rows show the method abbreviation and trimmed operation at 200x20. Labels are
     * removed and re-added on each call because the same panel serves both shapes.
     */
    class TransactionBundleTreeCellRenderer extends JPanel implements TreeCellRenderer {
        private static final int LEFT = 5;
        private static final int RIGHT = 5;
        private static final int LEAF_TYPE_FONT_SIZE_ADJUSTMENT = -3;
        private static final int PARENT_FONT_SIZE_ADJUSTMENT = 5;

        private static final int PARENT_WIDTH = 200;
        private static final int PARENT_HEIGHT = 40;
        private static final int LEAF_WIDTH = 200;
        private static final int LEAF_HEIGHT = 20;

        private final JLabel operationLabel;
        private final JLabel typeLabel;
        private final JLabel parentLabel;

        private final Color origFG;

        public TransactionBundleTreeCellRenderer() {
            super(new BorderLayout());

            setBorder(BorderFactory.createEmptyBorder(0, LEFT, 0, RIGHT));

            typeLabel = new JLabel("") {
                @Override
                public Dimension getSize() {
                    return getPreferredSize();
                }

                @Override
                public Dimension getPreferredSize() {
                    return new Dimension(32, super.getPreferredSize().height);
                }

                @Override
                public Dimension getMinimumSize() {
                    // width from preferred because we want consistency between operation, service and http type.
                    return getPreferredSize();
                }
            };

            typeLabel.setFont(FontUtil.deriveTitleMedium(typeLabel.getFont().getSize() + LEAF_TYPE_FONT_SIZE_ADJUSTMENT));
            origFG = typeLabel.getForeground();

            operationLabel = new JLabel("");

            parentLabel = new JLabel("");
            // Group font is 5 points larger than the type label's already reduced size: with a
            // 12-point base the type label is 9 and the group label 14.
            parentLabel.setFont(FontUtil.deriveTitleMedium(typeLabel.getFont().getSize() + PARENT_FONT_SIZE_ADJUSTMENT));
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            setOpaque(selected);
            if (selected) {
                setBackground(SELECTION_BACKGROUND);
                operationLabel.setForeground(SELECTION_FOREGROUND);
            } else {
                setBackground(BACKGROUND);
                operationLabel.setForeground(tree.getForeground());
            }

            remove(parentLabel);
            remove(operationLabel);
            remove(typeLabel);
            if (!leaf) {
                setMinimumSize(new Dimension(PARENT_WIDTH, PARENT_HEIGHT));
                setPreferredSize(new Dimension(PARENT_WIDTH, PARENT_HEIGHT));
                setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0),
                                                             BorderFactory.createMatteBorder(1, 0, 0, 0, FOREGROUND)));

                parentLabel.setText(value.toString());
                add(parentLabel, BorderLayout.WEST);
            } else {
                setMinimumSize(new Dimension(LEAF_WIDTH, LEAF_HEIGHT));
                setPreferredSize(new Dimension(LEAF_WIDTH, LEAF_HEIGHT));
                setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

                HTTPClientUtils.Method method = HTTPClientUtils.getMethodFromOperation(value.toString());
                String op = HTTPClientUtils.trimOp(value.toString());

                operationLabel.setText(op);
                typeLabel.setText("");
                if (method != null) {
                    typeLabel.setText(method.getAbreviation());
                    typeLabel.setForeground(method.getColor());
                }
                add(typeLabel, BorderLayout.WEST);
                add(operationLabel, BorderLayout.CENTER);
            }
            return this;
        }
    }

    /**
     * Builds tree data from the model: transactions are sorted newest first, then grouped by
     * creation date formatted with the localized pattern in the system zone. The LinkedHashMap
     * keeps groups in first-seen order, so newer groups come first and each lists newest first.
     * The group whose label equals today's formatted date is relabeled with the localized today
     * text. Example: three transactions from today and one from earlier give two group nodes,
     * today's first with three leaves.
     */
    DefaultMutableTreeNode getDataForTransactionTree() {
        BundleTransaction[] transactionsArray = new BundleTransaction[transactionModel.size()];
        transactionsArray = this.transactionModel.toArray(transactionsArray);
        List<BundleTransaction> transactions = Arrays.stream(transactionsArray).collect(Collectors.toList());

        // sort in descending order - the reversed comparison is intentional
        Collections.sort(transactions, (bundle1, bundle2) -> bundle2.getCreationDate().compareTo(bundle1.getCreationDate()));

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(
                ModuleL2W.resources.get("autogen.ca.l2w.gui.TransactionBundleEditor.transactions.tree.group.date.format"))
                .withZone(ZoneId.systemDefault());
        Map<String, List<BundleTransaction>> groupMap = new LinkedHashMap<>();

        for (BundleTransaction transaction : transactions) {
            String date = formatter.format(transaction.getCreationDate());
            if(!groupMap.containsKey(date)) {
                groupMap.put(date, new ArrayList<>());
            }
            groupMap.get(date).add(transaction);
        }

        String today = formatter.format(Instant.now());

        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Root");
        Set<String> keys = groupMap.keySet();
        for (String key : keys) {
            DefaultMutableTreeNode dateNode = new DefaultMutableTreeNode(key);
            if (today.equals(key)) {
                dateNode.setUserObject(ModuleL2W.resources.get("autogen.ca.l2w.gui.TransactionBundleEditor.transactions.tree.group.date.today"));
            }
            List<BundleTransaction> groupTrans = groupMap.get(key);
            for (BundleTransaction trans : groupTrans) {
                dateNode.add(new BundleTransactionTreeWrapper(trans));
            }
            root.add(dateNode);
        }
        return root;
    }

    /**
     * Configures the sequence view: custom renderer, multi-selection, hover tracking,
     * Delete/Backspace deletion, and selection-driven explorer updates.
     */
    private void buildList() {
        transactionList = new JList<>(transactionModel);
        transactionList.setBackground(BACKGROUND);
        transactionList.setCellRenderer(new BundleTransactionCellRenderer());

        transactionList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        transactionList.addMouseMotionListener(new MouseMotionAdapter() {

            @Override
            public void mouseMoved(MouseEvent e) {

                // locationToIndex returns the nearest row even below the last one, so the bounds
                // check decides whether the mouse is really over a row. Only the entered and left
                // rows are repainted, and nothing happens while the mouse stays on the same row.
                int index = transactionList.locationToIndex(e.getPoint());
                Rectangle r = transactionList.getCellBounds(index, index);
                if (r != null && r.contains(e.getPoint())) {
                    int oldIndex = mouseOverIndex;
                    mouseOverIndex = index;
                    if (mouseOverIndex == oldIndex) {
                        return;
                    }
                    transactionList.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    transactionList.repaint(r);
                    if (oldIndex > -1) {
                        Rectangle cellBounds = transactionList.getCellBounds(oldIndex, oldIndex);
                        if (cellBounds != null) {
                            transactionList.repaint(cellBounds);
                        }
                    }
                } else {
                    // pop out
                    int oldIndex = mouseOverIndex;
                    mouseOverIndex = -1;
                    if (oldIndex > -1) {
                        Rectangle cellBounds = transactionList.getCellBounds(oldIndex, oldIndex);
                        if (cellBounds != null) {
                            transactionList.repaint(cellBounds);
                        }
                    }
                    transactionList.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
        });

        transactionList.addMouseListener(new MouseAdapter() {
            public void mouseExited(MouseEvent e) {
                int oldIndex = mouseOverIndex;
                mouseOverIndex = -1;
                if (oldIndex > -1) {
                    Rectangle cellBounds = transactionList.getCellBounds(oldIndex, oldIndex);
                    if (cellBounds != null) {
                        transactionList.repaint(cellBounds);
                    }
                }
                transactionList.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        });

        transactionList.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                    deleteSelectedTransactions();
                }
            }
        });

        // The explorer update waits until the selection stops adjusting and runs after pending
        // events.
        transactionList.addListSelectionListener(e -> {
            setReorderButtonVisibility();
            if (!e.getValueIsAdjusting()) SwingUtilities.invokeLater(() -> {updateEditorFromSelection(true);});
        });

        // Button states follow model size because move-down depends on the last index.
        transactionModel.addListDataListener(new ListDataListener() {
            @Override
            public void intervalAdded(ListDataEvent e) {
                setReorderButtonVisibility();
            }
            @Override
            public void intervalRemoved(ListDataEvent e) {
                setReorderButtonVisibility();
            }
            @Override
            public void contentsChanged(ListDataEvent e) {}
        });
    }

    /**
     * Enables the toolbar from the current view and selection. Move up and down need the sequence
     * view, exactly one selected row and room to move: not first for up, not last for down. Delete
     * and duplicate need one list selection in the sequence view, or any tree selection in the
     * date view, since && binds before ||. Example: in sequence view with row 0 of 3 selected,
     * only move down, delete and duplicate are enabled.
     */
    private void setReorderButtonVisibility() {
        if (transactionList == null || moveUpButton == null || moveDownButton == null) {
            moveUpButton.setEnabled(false);
            moveDownButton.setEnabled(false);
            deleteButton.setEnabled(false);
            duplicateButton.setEnabled(false);
        } else {
            moveUpButton.setEnabled(VIEW_TRANSACTIONS_BY_SEQUENCE.equals(transactionView) &&
                                    transactionList.getSelectedIndices().length == 1 &&
                                    transactionList.getSelectedIndex() > 0);
            moveDownButton.setEnabled(VIEW_TRANSACTIONS_BY_SEQUENCE.equals(transactionView) &&
                                      transactionList.getSelectedIndices().length == 1 &&
                                      transactionList.getSelectedIndex() < transactionList.getModel().getSize() - 1);
            deleteButton.setEnabled(VIEW_TRANSACTIONS_BY_SEQUENCE.equals(transactionView) &&
                                    transactionList.getSelectedIndices().length == 1 ||
                                    VIEW_TRANSACTIONS_BY_CREATION_DATE.equals(transactionView) &&
                                    transactionTree.getSelectionPath() != null);
            duplicateButton.setEnabled(VIEW_TRANSACTIONS_BY_SEQUENCE.equals(transactionView) &&
                                       transactionList.getSelectedIndices().length == 1 ||
                                       VIEW_TRANSACTIONS_BY_CREATION_DATE.equals(transactionView) &&
                                       transactionTree.getSelectionPath() != null);
        }
    }

    // Rebuild the tree model from the transaction list and expand all rows.
    void refreshTree() {
        DefaultMutableTreeNode newRoot = getDataForTransactionTree();
        transactionTree.setModel(new DefaultTreeModel(newRoot, false));
        for(int i = 0; i < transactionTree.getRowCount(); i++) {
            transactionTree.expandRow(i);
        }
    }

    /**
     * Fills transactionModel from the bundle and builds both views, then stacks the view selector
     * and toolbar above a scroll pane of the card views, set in a split beside the action tray
     * whose base content is the explorer, with the create buttons along the bottom. The sequence
     * view is shown first.
     */
    private JPanel createTransactionPanel() {
        JPanel transactionPanel = new JPanel(new BorderLayout(0, 0));

        transactionModel = new ListListModel<>(new ArrayList<>());
        for (BundleTransaction bundleTransaction : bundle.getBundle().getTransactions()) {
            transactionModel.add(bundleTransaction);
        }

        buildList();
        buildTree();

        // card layout with tree and list
        JPanel transactionViews = new JPanel(new CardLayout());
        transactionViews.setBackground(BACKGROUND);
        transactionViews.add(transactionList, VIEW_TRANSACTIONS_BY_SEQUENCE);
        transactionViews.add(transactionTree, VIEW_TRANSACTIONS_BY_CREATION_DATE);
        transactionView = VIEW_TRANSACTIONS_BY_SEQUENCE;

        JPanel transactionViewSelectorPanel = new JPanel();
        String[] transactionViewSelectorItems = { VIEW_TRANSACTIONS_BY_SEQUENCE, VIEW_TRANSACTIONS_BY_CREATION_DATE };
        JComboBox transactionViewSelector = new JComboBox<>(transactionViewSelectorItems);
        transactionViewSelector.setEditable(false);
        // Switching view changes the card and transactionView, then re-evaluates the buttons and
        // re-sends the new view's selection to the explorer. The listener fires for the deselected
        // item and then the selected one, so transactionView ends on the new choice.
        transactionViewSelector.addItemListener(e -> {
            CardLayout cl = (CardLayout)(transactionViews.getLayout());
            transactionView = (String)e.getItem();
            cl.show(transactionViews, transactionView);
            setReorderButtonVisibility();
            SwingUtilities.invokeLater(() -> {updateEditorFromSelection(currentlySelectedTransaction != null);});
        });
        transactionViewSelectorPanel.add(transactionViewSelector);

        // toolbar with move up, move down, delete and duplicate buttons
        JToolBar transactionListOptionsToolbar = new JToolBar();
        transactionListOptionsToolbar.setFloatable(false);
        transactionListOptionsToolbar.setBackground(BACKGROUND);
        moveUpButton = setupFont(ButtonManager.makeIconButton(ModuleL2W.resources.get("autogen.ca.l2w.gui.TransactionBundleEditor.transactions.move.up.tooltip"), ModuleL2W.resources.getIcon("move.up.icon")));
        moveUpButton.setBackground(BACKGROUND);
        moveDownButton = setupFont(ButtonManager.makeIconButton(ModuleL2W.resources.get("autogen.ca.l2w.gui.TransactionBundleEditor.transactions.move.down.tooltip"), ModuleL2W.resources.getIcon("move.down.icon")));
        moveDownButton.setBackground(BACKGROUND);
        deleteButton = setupFont(ButtonManager.createDeleteButton(e -> deleteSelectedTransactions(), ButtonManagerBase.Size.SMALL, null, ModuleL2W.resources.get("autogen.ca.l2w.gui.TransactionBundleEditor.transactions.delete.tooltip"), ModuleL2W.resources.getIcon("delete.icon")));
        deleteButton.setBackground(BACKGROUND);
        duplicateButton = setupFont(ButtonManager.makeIconButton(ModuleL2W.resources.get("autogen.ca.l2w.gui.TransactionBundleEditor.transactions.duplicate.tooltip"), ModuleL2W.resources.getIcon("duplicate.icon")));
        duplicateButton.setBackground(BACKGROUND);
        transactionListOptionsToolbar.add(moveUpButton);
        transactionListOptionsToolbar.add(moveDownButton);
        transactionListOptionsToolbar.add(deleteButton);
        transactionListOptionsToolbar.add(duplicateButton);

        // Move up and move down act on the single list selection, shifting it one place; an
        // IOException from reordering is logged.
        moveUpButton.addActionListener(event -> {
            int selectedIdx = transactionList.getSelectedIndex();
            if(selectedIdx > 0) {
                int newIdx = selectedIdx - 1;
                try { reorderTransactions(selectedIdx, newIdx); } catch (IOException e) { log.error(e.getMessage(), e); }
            }
        });

        moveDownButton.addActionListener(event -> {
            int selectedIdx = transactionList.getSelectedIndex();
            if(selectedIdx + 1 < transactionModel.size()) {
                int newIdx = selectedIdx + 1;
                try { reorderTransactions(selectedIdx, newIdx); } catch (IOException e) { log.error(e.getMessage(), e); }
            }
        });

        duplicateButton.addActionListener(event -> duplicateSelectedTransactions());

        // panel to house both of these
        JPanel transactionViewsMasterOptionsPanel = new JPanel(new BorderLayout());
        transactionViewsMasterOptionsPanel.add(transactionViewSelector, BorderLayout.NORTH);
        transactionViewsMasterOptionsPanel.add(transactionListOptionsToolbar, BorderLayout.SOUTH);

        // and for divider via tray panel
        JPanel explorerPanel = createExplorerPanel();
        // The tray is pinned and docked with user pinning and docking disabled, so only the
        // editor's own actions open and close it.
        actionTrayPanel = new TrayPanel(null, explorerPanel, true, false);
        actionTrayPanel.setTrayPinned(true);
        actionTrayPanel.setTrayUserPinable(false);
        actionTrayPanel.setTrayDocked(true);
        actionTrayPanel.setTrayUserDockable(false);

        JScrollPane scrollPane = new JScrollPane(transactionViews,
                                                 JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                                                 JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setBorder(null);

        JPanel transactionViewsMasterPanel = new JPanel(new BorderLayout());
        transactionViewsMasterPanel.add(transactionViewsMasterOptionsPanel, BorderLayout.NORTH);
        transactionViewsMasterPanel.add(scrollPane, BorderLayout.CENTER);

        SplitTrayPanel transactionListEditor = new SplitTrayPanel(actionTrayPanel, transactionViewsMasterPanel, TrayOrientation.LEFT);

        transactionPanel.add(transactionListEditor, BorderLayout.CENTER);

        nextStepPanel = createNextStepPanel();
        transactionPanel.add(nextStepPanel, BorderLayout.SOUTH);

        // complete set up
        setReorderButtonVisibility();

        return transactionPanel;
    }

    /**
     * Adds the create-test button only when testing is enabled, and the create-VS button in every
     * case; their enabled state is set later by updateCreateButtonState.
     */
    private JPanel createNextStepPanel() {
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 15, 0));
        buttonPanel.setBorder(new EmptyBorder(5, 0, 10, 0));

        if (L2Workstation.isTestEnabled()) {
            createTestButton = ButtonManagerL2W.makeBiggerBlueButton(ModuleL2W.resources.get(
                    "autogen.ca.l2w.TransactionBundleEditor.str.36"),
                    null,
                    l -> buildTest());
            buttonPanel.add(createTestButton);
        }
        crateVSButton = ButtonManagerL2W.makeBiggerBlueButton(ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.37"),
                null,
                l -> buildVs());
        buttonPanel.add(crateVSButton);

        buttonPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, LAFUtil.getSeparatorColor()));
        return buttonPanel;
    }

    /**
     * createTestButton is touched only when test support is enabled, matching the condition under
     * which it was created.
     */
    private void updateCreateButtonState(boolean enabled) {
        if (L2Workstation.isTestEnabled()) createTestButton.setEnabled(enabled);
        crateVSButton.setEnabled(enabled);
    }

    /**
     * Applies the move to the bundle first, then mirrors it in the model and selects the moved
     * row. Example: model [A,B,C] moving 2 to 1 removes C giving [A,B] and inserts it at 1 giving
     * [A,C,B]. If the bundle call throws, the model is left unchanged.
     */
    void reorderTransactions(int selectedIdx, int newIdx) throws IOException {
        // update bundle model
        BundleTransaction[] transactionsArray = new BundleTransaction[transactionModel.size()];
        transactionsArray = this.transactionModel.toArray(transactionsArray);
        List<BundleTransaction> transactions = Arrays.stream(transactionsArray).collect(Collectors.toList());
        BundleTransaction itemToMove = transactions.remove(selectedIdx);
        transactions.add(newIdx, itemToMove);
        bundle.getBundle().reorderTransactions(transactions);

        // update UI - move item from selected index to new index
        itemToMove = transactionModel.remove(selectedIdx);
        transactionModel.add(newIdx, itemToMove);
        setListSelection(newIdx);
    }

    /**
     * Selecting a row fires the list's selection listener, which updates the buttons and the
     * explorer.
     */
    void setListSelection(int idx) {
        transactionList.setSelectedIndex(idx);
    }

    /**
     * Deletes the current view's selection from the bundle by id, then clears selections before
     * removing the rows, so no selection refers to rows that are about to go, and clears the
     * explorer. An emptied model switches back to the landing panel; otherwise only the tree is
     * rebuilt.
     */
    void deleteSelectedTransactions() {
        List<BundleTransaction> transactionsToRemove = getSelectedTransactions();
        if (!transactionsToRemove.isEmpty()) {
            for(BundleTransaction transactionToRemove : transactionsToRemove) {
                bundle.getBundle().deleteTransaction(transactionToRemove.getId());
            }
            currentlySelectedTransaction = null;
            clearSelections();
            transactionModel.removeAll(transactionsToRemove);

            if(explorer != null) {
                explorer.clearContents();
            }

            if (transactionModel.isEmpty()) {
                updateMainPanel();
                SwingMisc.repaintContainer(this);
            } else {
                refreshTree();
            }
        }
    }

    /**
     * Copies each selected transaction with a new GUID and the current time as creation date,
     * sharing the original's request and responses. Only copies the bundle accepts (non-null
     * return) are appended to the model, so they land at the end of the sequence view and in
     * today's group of the date view.
     */
    void duplicateSelectedTransactions() {
        List<BundleTransaction> transactionsToDuplicate = getSelectedTransactions();
        List<BundleTransaction> transactionsDuplicated = new ArrayList<>();
        if (!transactionsToDuplicate.isEmpty()) {
            for(BundleTransaction transactionToDuplicate : transactionsToDuplicate) {
                // create new transaction from old one with new id and date
                BundleTransaction dupe = new BundleTransactionImpl(GUID.newGUID(), transactionToDuplicate.getRequest(),
                                                                     transactionToDuplicate.getResponses(true), Instant.now(), null);
                // add duped transaction to model, recreating it there if successful
                BundleTransaction duped = bundle.getBundle().addTransaction(dupe);
                if(duped != null) {
                    transactionsDuplicated.add(duped);
                }
            }
            currentlySelectedTransaction = null;
            clearSelections();
            transactionModel.addAll(transactionsDuplicated);
            refreshTree();
        }
       }

    /**
     * Clears both views; either may still be null while the panel is being built.
     */
    void clearSelections() {
        if (transactionList != null) {
            transactionList.clearSelection();
        }
        if (transactionTree != null) {
            transactionTree.clearSelection();
        }
    }

    /**
     * Reads the selection of the view transactionView names: selected list indices mapped through
     * the model, or the transactions of selected tree leaves. Returns an empty list when nothing
     * is selected.
     */
    List<BundleTransaction> getSelectedTransactions() {
        List<BundleTransaction> selectedTransactions = new ArrayList<>();

        if (VIEW_TRANSACTIONS_BY_SEQUENCE.equals(transactionView)) {
            if (transactionList != null && transactionList.getSelectedIndices().length > 0) {
                int[] selectedIndicies = transactionList.getSelectedIndices();
                for(int i = 0; i < selectedIndicies.length; i++) {
                    selectedTransactions.add(transactionModel.get(selectedIndicies[i]));
                }
            }
        } else if (VIEW_TRANSACTIONS_BY_CREATION_DATE.equals(transactionView)) {
            if (transactionTree != null) {
                TreePath[] paths = transactionTree.getSelectionPaths();
                if(paths != null && paths.length > 0) {
                    for(TreePath path : paths) {
                        BundleTransactionTreeWrapper node = (BundleTransactionTreeWrapper)path.getLastPathComponent();
                        selectedTransactions.add(node.getTransaction());
                    }
                }
            }
        }
        return selectedTransactions;
    }

    /**
     * Single-selection counterpart: the lowest selected list row or the first selected tree path,
     * or null.
     */
    private BundleTransaction getSelectedTransaction() {
        BundleTransaction selectedTransaction = null;

        if (VIEW_TRANSACTIONS_BY_SEQUENCE.equals(transactionView)) {
            if (transactionList != null && transactionList.getSelectedIndex() > -1) {
                selectedTransaction = transactionModel.get(transactionList.getSelectedIndex());
            }
        } else if (VIEW_TRANSACTIONS_BY_CREATION_DATE.equals(transactionView)) {
            if (transactionTree != null) {
                TreePath path = transactionTree.getSelectionPath();
                if (path != null) {
                    BundleTransactionTreeWrapper node = (BundleTransactionTreeWrapper)path.getLastPathComponent();
                    selectedTransaction = node.getTransaction();
                }
            }
        }
        return selectedTransaction;
    }

    /**
     * Hosts the explorer and reacts to its property events: an added transaction reloads the model
     * and selects the last row, starting a live transaction clears selections, and an updated
     * transaction rebuilds the tree and restores the previously selected row numbers. A failure to
     * create the explorer is logged and leaves the panel empty with explorer null.
     */
    private JPanel createExplorerPanel() {
        JPanel explorerPanel = new JPanel(new BorderLayout());
        explorerPanel.setBorder(BorderFactory.createCompoundBorder(new MatteBorder(0, 0, 0, 0, getBackground().darker()), BorderFactory.createEmptyBorder(4, 0, 0, 0)));

        try {
            explorer = new Explorer(Explorer.Context.BUNDLE_EDITOR);
            explorer.setTransactionBundleUpdater(transactionBundleUpdater);

            explorer.addPropertyChangeListener(evt -> {
                if (evt.getPropertyName().equals("ADDED_TRANSACTION_TO_BUNDLE")) {
                    refreshTransactionsView();
                } else if (evt.getPropertyName().equals("CREATING_LIVE_TRANSACTION")) {
                    clearSelections();
                } else if (evt.getPropertyName().equals("BUNDLE_TRANSACTION_UPDATED")) {
                    // Selection is restored by row index, not by transaction, since the rebuilt
                    // tree has new nodes.
                    int[] selectedTreeRows = transactionTree.getSelectionRows();
                    refreshTree();
                    transactionTree.setSelectionRows(selectedTreeRows);
                    SwingMisc.repaintContainer(transactionPanel);
                }
            });
            explorerPanel.add(explorer);

        } catch (LisaException e) {
            log.error("Error creating Explorer inside TransactionBundleEditor", e);
        }

        return explorerPanel;
    }

    /**
     * Sends the current view's selected transaction to the explorer and remembers it; an empty
     * selection returns early, leaving the explorer and currentlySelectedTransaction as they were.
     */
    private void updateEditorFromSelection(boolean saveFirst) {
        BundleTransaction selectedValue = getSelectedTransaction();
        if (selectedValue == null) {
            return;
        }
        currentlySelectedTransaction = selectedValue;
        if (explorer != null) explorer.setTransaction(selectedValue);
    }

    /**
     * First of the transaction's responses as fetched with true, or null when it has none.
     */
    public static BundleResponse getFirstResponse(BundleTransaction selectedValue) {
        List<BundleResponse> responses = selectedValue.getResponses(true);
        if(responses.size() > 0) {
            return responses.get(0);
        }
        return null;
    }

    /**
     * Generates a virtual service archive from the bundle and opens it. The name is the bundle
     * name plus VS plus the first counter from 1 whose .mar file is absent from the project's VS
     * models folder, or the project folder when that path is empty: for a bundle named Orders with
     * OrdersVS1.mar present, OrdersVS2.mar is written. The bundle's current protocols are used, or
     * HTTP when none are set. Any error, wrapped as LisaException if needed, is only logged.
     */
    private void buildVs() {
        try {
            try {
                LisaGuiPanel.doProcessingDialog(ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.38"),
                                          this, ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.38"), o -> {
                    // Protocol edits are saved first so the archive reflects them.
                    saveViewChanges();
                    String name = bundle.getBundle().getDisplayName() + "VS";

                    Project currentProject = LisaFrame.getLisaMainPanel().getCurrentProject();

                    int i = 1;
                    String vsDir = ProjectManager.getVSModelsPath(currentProject);
                    if (StrUtil.isEmpty(vsDir)) vsDir = currentProject.getProjectDirPath().toString();

                    while (new File(vsDir, name + i + ".mar").exists()) {
                        i++;
                    }
                    String vsName = name + i;
                    // A previous builder is disposed before a new one replaces it; destroy
                    // disposes the last one.
                    if (builder != null) builder.dispose();
                    builder = service.createBuilder(vsName);

                    List<BundleTransportProtocol> currentTransactionProtocols = bundle.getBundle()
                                                                                      .getCurrentTransactionProtocols();
                    if (currentTransactionProtocols == null || currentTransactionProtocols.size() == 0) {
                        builder.setHttpTph();
                    } else {
                        builder.setTph(currentTransactionProtocols);
                    }
                    builder.processBundle(bundle);
                    byte[] mar = builder.getMar(false);

                    Path path =
                            FileSystems.getDefault().getPath(vsDir, vsName + ".mar");
                    log.info("writing mar to path = " + path);
                    new ModelArchive(mar).writeModelArchive(path.toFile());
                    master.getProjectPanel().refreshProjectTree();
                    GuiMenuBar.loadVirtualServiceIntoEditor(path.toString());
                });
            } catch (LisaException e) {
                throw e;
            } catch (Throwable throwable) {
                throw new LisaException(throwable.getMessage(), throwable);
            }
        } catch (LisaException e) {
            log.error("", e);
        }
    }

    /**
     * Same naming and writing as buildVs but with Test, the project's tests folder and an HTTP
     * protocol in every case; the generated virtual service archive is converted to a baseline
     * archive before it is written and opened as a test suite.
     */
    private void buildTest() {
        try {
            try {
                LisaGuiPanel.doProcessingDialog(ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.38"),
                                                this, ModuleL2W.resources.get("autogen.ca.l2w.TransactionBundleEditor.str.38"), new ProcessingCallback() {
                    @Override
                    public void doCallback(Object o) throws Throwable {
                        saveViewChanges();
                        String name = bundle.getBundle().getDisplayName() + "Test";

                        Project currentProject = LisaFrame.getLisaMainPanel().getCurrentProject();

                        int i = 1;
                        String vsDir = ProjectManager.getTestsPath(currentProject);
                        if (StrUtil.isEmpty(vsDir)) vsDir = currentProject.getProjectDirPath().toString();
                        while (new File(vsDir, name + i + ".mar").exists()) {
                            i++;
                        }
                        String baselineName = name + i;
                        if (builder != null) builder.dispose();
                        builder = service.createBuilder(baselineName);

                        builder.setHttpTph();
                        builder.processBundle(bundle);
                        byte[] vseMarBytes = builder.getMar(false);
                        ModelArchive vseMar = new ModelArchive(vseMarBytes);

                        ModelArchive baselineMar = ModuleUtils.getModuleHelper(BaselineHelper.class).convertVsMarToBaselineMar(vseMar);

                        Path path =
                                FileSystems.getDefault().getPath(vsDir, baselineName + ".mar");
                        log.info("writing mar to path = " + path);
                        baselineMar.writeModelArchive(path.toFile());
                        master.getProjectPanel().refreshProjectTree();
                        GuiMenuBar.loadTestCaseSuiteIntoEditor(path.toString());

                    }
                });
            } catch (LisaException e) {
                throw e;
            } catch (Throwable throwable) {
                throw new LisaException(throwable.getMessage(), throwable);
            }
        } catch (LisaException e) {
            log.error("", e);
        }
    }

    /**
     * Landing panel grid: row 0 has a weighted strut, the title spanning columns 1-2 and another
     * strut; rows 1-4 pair a large icon in column 1 with a link button in column 2 for explore,
     * spec, file and record; a last full-width strut with weight 1 absorbs the remaining space so
     * the content sits at the top. importFromSavedButton is created here for updateSavedButtons to
     * toggle.
     */
    private JPanel createEmptyBundlePanel(ActionListener explorerAL, ActionListener specAL, ActionListener recorderAL, ActionListener importAL, ActionListener importSavedAL) {
        JPanel emptyPanel = new JPanel(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1,
                                                        0d, 0d, GridBagConstraints.NORTH,
                                                        GridBagConstraints.NONE, new Insets(25, 5, 20, 5), 0, 0);

        JButton exploreButton = setupEmptyPanelButton(createBigButton(API_EXPLORE, explorerAL));
        importFromSavedButton = setupEmptyPanelButton(createBigButton(TRANSFER_SAVED, importSavedAL));
        JButton importSpecButton = setupEmptyPanelButton(createBigButton(IMPORT_URL, specAL));
        JButton importFileButton = setupEmptyPanelButton(createBigButton(IMPORT_FILE, importAL));
        JButton recordButton = setupEmptyPanelButton(createBigButton(RECORD, recorderAL));

        exploreButton.setHorizontalAlignment(SwingConstants.CENTER);
        importFromSavedButton.setHorizontalAlignment(SwingConstants.CENTER);
        importSpecButton.setHorizontalAlignment(SwingConstants.CENTER);
        importFileButton.setHorizontalAlignment(SwingConstants.CENTER);
        recordButton.setHorizontalAlignment(SwingConstants.CENTER);

        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0,0,0,0);
        gbc.weightx = 0.33;
        gbc.weighty = 0.33;
        JPanel strut1 = new JPanel(null);
        strut1.setOpaque(false);
        emptyPanel.add(strut1, gbc);

        gbc.gridx++;
        gbc.weightx = 0d;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(25, 0, 0, 0);
        JLabel mainTitle = new JLabel(CREATE_TRANSACTIONS);
        final Font font1 = mainTitle.getFont().deriveFont(28f);
        mainTitle.setFont(font1);
        emptyPanel.add(mainTitle, gbc);

        gbc.gridwidth = 1;
        gbc.gridx = 3;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0,0,0,0);
        gbc.weightx = 0.33;
        final JPanel strut2 = new JPanel(null);
        strut2.setOpaque(false);
        emptyPanel.add(strut2, gbc);

        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(25, 10, 0, 25);
        gbc.weightx = 0d;
        gbc.anchor = GridBagConstraints.CENTER;

        // labels with big icons
        gbc.gridx = 1;
        gbc.gridy++;
        final JLabel exploreIcon = new JLabel("", exploreIconLarge, SwingConstants.RIGHT);
        emptyPanel.add(exploreIcon, gbc);
        gbc.gridy++;
        final JLabel specIcon = new JLabel("", importSpecIconLarge, SwingConstants.RIGHT);
        emptyPanel.add(specIcon, gbc);
        gbc.gridy++;
        final JLabel fileIcon = new JLabel("", importFileIconLarge, SwingConstants.RIGHT);
        emptyPanel.add(fileIcon, gbc);
        gbc.gridy++;
        final JLabel recordIcon = new JLabel("", newRecordIconLarge, SwingConstants.RIGHT);
        emptyPanel.add(recordIcon, gbc);

        // large Links
        gbc.gridx++;
        gbc.weightx = 0d;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;

        gbc.gridy = 1;
        final Font font2 = mainTitle.getFont().deriveFont(24f);
        exploreButton.setFont(font2);
        emptyPanel.add(exploreButton, gbc);
        gbc.gridy++;
        importSpecButton.setFont(font2);
        emptyPanel.add(importSpecButton, gbc);
        gbc.gridy++;
        importFileButton.setFont(font2);
        emptyPanel.add(importFileButton, gbc);
        gbc.gridy++;
        recordButton.setFont(font2);
        emptyPanel.add(recordButton, gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0,0,0,0);
        gbc.weightx = 1d;
        gbc.weighty = 1d;
        gbc.gridwidth = 4;
        final JPanel strut3 = new JPanel(null);
        strut3.setOpaque(false);
        emptyPanel.add(strut3, gbc);

        return emptyPanel;
    }

    /**
     * Landing-panel defaults: 28-point font and a 20-pixel icon gap.
     */
    private JButton setupEmptyPanelButton(JButton btn) {
        return setupEmptyPanelButton(btn, 28f, 20);
    }

    /**
     * Icon leading and text trailing, both vertically centered, with the font derived by FontUtil
     * at the given size.
     */
    private JButton setupEmptyPanelButton(JButton btn, float size, int iconTextGap) {
        btn.setFont(FontUtil.deriveTitleRegular(size));
        btn.setHorizontalTextPosition(SwingConstants.TRAILING);
        btn.setHorizontalAlignment(SwingConstants.LEADING);
        btn.setVerticalTextPosition(SwingConstants.CENTER);
        btn.setVerticalAlignment(SwingConstants.CENTER);
        btn.setIconTextGap(iconTextGap);
        return btn;
    }

    /**
     * Stops and removes the recording in a processing dialog under recordingLock, stops the
     * polling timer and swaps back to the start button. Returns true when the dialog completes,
     * including when nothing was recording, and false after showing an error; closePanel relies on
     * this to refuse closing when stopping failed.
     */
    private boolean stopRecordings() {
        try {
            LisaGuiPanel.doProcessingDialog(title, lisaFrame, ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.18"),o -> {
                synchronized (recordingLock) {
                    if (recording != null) {
                        service.stopAndRemoveRecording(recording.getBundleRecordingId());
                        timer.stop();
                        refresh();
                        recording = null;
                        startButton.setVisible(true);
                        stopButton.setVisible(false);
                    }
                }
            });
            return true;
        } catch (Throwable ex) {
            LisaGuiPanel.errorMsg(LisaFrame.getMe(), ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.2"), ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.19"), ex);
        }
        return false;
    }

    @Override
    public String getContextHelpPage() {
        return ModuleLegacy.resources.get("gui.help.editor.page");
    }

    @Override
    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.editor.welcome");
    }

    /**
     * Updates title, transactions and recording status through runOnEventQueue. Transactions are
     * merged into the model under saveLock, and the panel is re-evaluated only if something
     * changed. The recording is re-fetched under recordingLock and copied to a local, so the
     * counter and error updates that follow run outside the lock.
     */
    @Override
    public void refresh() {
        runOnEventQueue(() -> {
            updateTitle();

            try {

                // handle transactions update, incrementally
                boolean changed;
                synchronized (saveLock) {
                    changed = updateTransactionModelIncrementally(bundle.getBundle().getTransactions(), transactionModel);
                }

                if (changed) {
                    updateMainPanel();
                    transactionPanel.revalidate();
                }

                LocalBundleServiceWrapper.LocalBundleRecordingWrapper recordingCopy;
                synchronized (recordingLock) {
                    if (recording != null && recording.getBundleRecording() != null) {
                        recording = service.getRecording(recording.getBundleRecordingId());
                    }
                    recordingCopy = recording;
                }

                if (recordingCopy != null && recordingCopy.getBundleRecording() != null) {
                    // The captured count is the recording's transaction count; the error count is
                    // rewritten only when new errors were appended.
                    capturedStatus.setTitle(ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.22", recordingCopy.getBundleRecording().getTransactionCount()));

                    List<RecordingError> errors = recordingCopy.getBundleRecording().getErrors();
                    if (updateErrorsModelIncrementally(errors, errorModel)) {
                        errorStatus.setTitle(ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.21", errors.size()));
                        errorPanel.revalidate();
                    }
                }
            } catch (LisaException e) {
                log.error("Unable to get recording status", e);
            }
        });
    }

    /**
     * Labels the Close item with the bundle name and makes it close this editor, passing mustClose
     * true when the editor is not showing.
     */
    @Override
    public void setupFileMenu(JMenuItem open, JMenuItem save, JMenuItem saveAs, JMenuItem close, JMenuItem closeAll) {
        String nm = "";
        if (bundle != null && bundle.getBundle().getDisplayName() != null) {
            nm = bundle.getBundle().getDisplayName();
        }

        close.setText(ModuleLegacy.resources.get("editor.tced.clsoe") + " " + nm);
        close.setEnabled(true);

        SoftRefActionListener sref = new SoftRefActionListener() {
            public void actionPerformed(Object target, ActionEvent e) {
                TransactionBundleEditor tce = (TransactionBundleEditor)target;
                tce.closePanel(!tce.isShowing());
            }
        };
        sref.setTarget(this);
        close.addActionListener(sref);
        closeAll.setEnabled(true);
    }

    public void noteNameChange() {
        // do nothing
    }

    public boolean isEditorChangeAllowed() {
        return true;
    }

    public boolean isAnyEditorInvalid() {
        return false;
    }

    /**
     * Under saveLock, saves each protocol editor and stores their JSON as the bundle's current
     * protocols. Before the recorder is built there is nothing to save and it returns true; any
     * exception is logged and reported as false.
     */
    @Override
    public boolean saveViewChanges() {
        synchronized (saveLock) {
            try {
                if (tpEditors != null) {
                    for(TransactionProtocolEditor transactionProtocolEditor : tpEditors) {
                        transactionProtocolEditor.save();
                    }
                    bundle.getBundle().setCurrentTransactionProtocols(tpEditors.stream().map(TransactionProtocolEditor::getJson).map(BundleTransportProtocolImpl::new).collect(Collectors.toList()));
                }
                return true;
            } catch (Exception e) {
                log.error("", e);
                return false;
            }
        }
    }

    /**
     * Reports the base class dirty flag; setDirtyBit below does not set it.
     */
    @Override
    public boolean hasChanged() {
        return getDirtyBit();
    }

    @Override
    public void setDirtyBit() {
        // we ignore it
    }

    /**
     * Looks up an open bundle editor for tcDoc through BundleEditor, returning it only when it is
     * a TransactionBundleEditor and null otherwise.
     */
    public static TransactionBundleEditor findExistingEditor(@Nullable TransactionBundleEditor ignoreEditor, String tcDoc) {
        BundleEditor be = BundleEditor.findExistingEditor(ignoreEditor, tcDoc);
        if (be instanceof TransactionBundleEditor) {
            return (TransactionBundleEditor) be;
        }
        return null;
    }

    public static void showEditor(String name) {
        if (master == null) {
            return;
        }
        IControlPanel controlPanel = master.getControlPanel();
        for (Component c : controlPanel.getComponents()) {
            if (c instanceof TransactionBundleEditor) {

            }
        }
    }

    /**
     * Unregisters the shelf listener added in buildEditorUI before base cleanup, then disposes the
     * last archive builder.
     */
    @Override
    protected void destroy() {
        LisaFrame.getLisaMainPanel().getShelf().removeListener(shelfDataListener);
        super.destroy();
        if (builder != null) builder.dispose();
    }

    /**
     * Color whose brighter and darker use a configurable factor; the constructor copies the source
     * color's RGBA.
     */
    public static class BrighterColor extends Color {

        private final double factor;

        public BrighterColor(Color color, double factor) {
            super(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
            this.factor = factor;
        }

        /**
         * Divides each channel by factor, capping at 255. Pure black becomes a gray of i =
         * (int)(1/(1-factor)), and nonzero channels below i are first raised to i so they can
         * grow. With factor 0.8, i is 5: black gives (5,5,5), and (3,40,0) becomes (5,40,0) and
         * then (6,50,0).
         */
        public Color brighter() {
            int r = getRed();
            int g = getGreen();
            int b = getBlue();
            int alpha = getAlpha();

            int i = (int) (1.0 / (1.0 - factor));
            if ( r == 0 && g == 0 && b == 0) {
                return new Color(i, i, i, alpha);
            }
            if ( r > 0 && r < i ) r = i;
            if ( g > 0 && g < i ) g = i;
            if ( b > 0 && b < i ) b = i;

            return new Color(Math.min((int)(r/factor), 255),
                             Math.min((int)(g/factor), 255),
                             Math.min((int)(b/factor), 255),
                             alpha);
        }

        /**
         * Multiplies each channel by factor and truncates, keeping alpha; with 0.8, (200,100,50)
         * becomes (160,80,40).
         */
        public Color darker() {
            return new Color(Math.max((int)(getRed()  * factor), 0),
                             Math.max((int)(getGreen()* factor), 0),
                             Math.max((int)(getBlue() * factor), 0),
                             getAlpha());
        }
    }

    /**
     * Replaces the model contents with the bundle's transactions in stored order.
     */
    private void reloadTransactions() {
        if (transactionModel != null && !transactionModel.isEmpty()) transactionModel.clear();
        for (BundleTransaction bundleTransaction : bundle.getBundle().getTransactions()) {
            transactionModel.add(bundleTransaction);
        }
    }

    /**
     * After an explorer add: reload, clear, select the last list row, where appended transactions
     * end up, select the first tree leaf, and re-evaluate the center panel.
     */
    private void refreshTransactionsView() {
        reloadTransactions();
        clearSelections();
        transactionList.setSelectedIndex(transactionList.getModel().getSize() - 1);
        selectFirstNodeInTransactionTree();
        updateMainPanel();
    }

    /**
     * Tree leaf carrying a transaction; its toString is what the tree renderer parses, computed
     * once from the operation or a localized default, so a changed operation shows only after the
     * tree is rebuilt.
     */
    class BundleTransactionTreeWrapper extends DefaultMutableTreeNode {
        private BundleTransaction transaction;
        private String displayString;

        public BundleTransactionTreeWrapper(BundleTransaction transaction) {
            this.transaction = transaction;
            this.displayString = StrUtil.safeString(transaction.getRequest().getOperation(), ModuleL2W.resources.get("autogen.ca.l2w.BundleEditor.str.0"));
        }

        public BundleTransaction getTransaction() {
            return this.transaction;
        }

        @Override
        public String toString() {
            return displayString;
        }
    }

    /**
     * Stops any recording first; when stopping fails the base close is skipped and false is
     * returned.
     */
    @Override
    public boolean closePanel(boolean mustClose) {
        return stopRecordings() && super.closePanel(mustClose);
    }

    /**
     * State of the recording error view built by createErrorPanel: the error list and its model,
     * the selected error's title and details, and the counters shown in the recorder tray title.
     */
    private ListListModel<RecordingError> errorModel;
    private JList<RecordingError> errorList;
    private ClientUtils.LisaPlainTitlePanel errorTitle;
    private ClientUtils.LisaPlainTitlePanel errorStatus;
    private ClientUtils.LisaPlainTitlePanel capturedStatus;
    private LisaTextArea errorDetails;

    /**
     * Error row under the mouse, or -1, for BundleErrorCellRenderer's hover paint.
     */
    private int errorMouseOverIndex = -1;
    private JPanel errorPanel;

    /**
     * Builds the error view once: a single-selection error list on the left and the selected
     * error's title and details on the right. It also creates the two counters, and clicking the
     * error counter shows this whole panel in a balloon anchored on the counter.
     */
    private JPanel createErrorPanel() {
        JPanel errorPanel = new JPanel(new BorderLayout(0, 0));

        errorModel =  new ListListModel<>(new ArrayList<>());

        errorList = new JList<>(errorModel);
        errorList.setMinimumSize(new Dimension(150, 150));
        errorList.setBackground(BACKGROUND);
        errorList.setCellRenderer(new BundleErrorCellRenderer());

        errorList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Hover tracking works like the transaction list's, using errorMouseOverIndex.
        errorList.addMouseMotionListener(new MouseMotionAdapter() {

            @Override
            public void mouseMoved(MouseEvent e) {

                int index = errorList.locationToIndex(e.getPoint());
                Rectangle r = errorList.getCellBounds(index, index);
                if (r != null && r.contains(e.getPoint())) {
                    int oldIndex = errorMouseOverIndex;
                    errorMouseOverIndex = index;
                    if (errorMouseOverIndex == oldIndex) {
                        return;
                    }
                    errorList.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    errorList.repaint(r);
                    if (oldIndex > -1) {
                        Rectangle cellBounds = errorList.getCellBounds(oldIndex, oldIndex);
                        if (cellBounds != null) {
                            errorList.repaint(cellBounds);
                        }
                    }
                } else {
                    int oldIndex = errorMouseOverIndex;
                    errorMouseOverIndex = -1;
                    if (oldIndex > -1) {
                        Rectangle cellBounds = errorList.getCellBounds(oldIndex, oldIndex);
                        if (cellBounds != null) {
                            errorList.repaint(cellBounds);
                        }
                    }
                    errorList.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
        });

        errorList.addMouseListener(new MouseAdapter() {
            public void mouseExited(MouseEvent e) {
                int oldIndex = errorMouseOverIndex;
                errorMouseOverIndex = -1;
                if (oldIndex > -1) {
                    Rectangle cellBounds = errorList.getCellBounds(oldIndex, oldIndex);
                    if (cellBounds != null) {
                        errorList.repaint(cellBounds);
                    }
                }
                errorList.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        });

        errorDetails = new LisaTextArea(20, 40);
        errorDetails.setEditable(false);
        errorDetails.setLineWrap(false);

        errorTitle = new ClientUtils.LisaPlainTitlePanel(" ");
        errorTitle.setFont(FontUtil.deriveTitleBold(18f));
        if (LAFUtil.isDarkTheme()) errorTitle.setTitleColor(Color.white);

        errorStatus = new ClientUtils.LisaPlainTitlePanel(ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.21", 0));
        errorStatus.setFont(FontUtil.deriveTitleBold(14f));
        if (LAFUtil.isDarkTheme()) errorStatus.setTitleColor(Color.white);

        capturedStatus = new ClientUtils.LisaPlainTitlePanel(ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.22", 0));
        capturedStatus.setFont(FontUtil.deriveTitleBold(14f));
        if (LAFUtil.isDarkTheme()) capturedStatus.setTitleColor(Color.white);

        errorList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                updateErrorDetailsFromSelection();
            }
        });

        if (errorModel.getSize() > 0) {
            errorList.setSelectedIndex(0);
        }

        JScrollPane scrollPane = new JScrollPane(errorList,
                                                 JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                                                 JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setBorder(null);
        errorPanel.add(scrollPane, BorderLayout.WEST);

        JPanel rrPanel = new JPanel(new BorderLayout());
        errorTitle.setOpaque(false);
        errorStatus.setOpaque(false);
        capturedStatus.setOpaque(false);
        rrPanel.setBorder(BorderFactory.createCompoundBorder(new MatteBorder(0, 0, 0, 0, getBackground().darker()), BorderFactory.createEmptyBorder(4, 0, 0, 0)));

        rrPanel.add(errorTitle, BorderLayout.NORTH);
        rrPanel.add(errorDetails.getScrollPane(), BorderLayout.CENTER);

        errorPanel.add(rrPanel, BorderLayout.CENTER);

        errorStatus.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        errorStatus.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // show the recording errors in a balloon popup
                L2WBalloonTip errorsDialog =
                        new L2WBalloonTip(errorStatus, errorPanel,
                                          () -> true,() -> {}, BalloonTip.Orientation.RIGHT_BELOW);
                errorsDialog.setVisible(true);
            }
        });

        return errorPanel;
    }

    /**
     * Shows the selected error's message as the title and the message plus details, separated by a
     * blank line, below; with no selection the title becomes a single space, as at creation, and
     * the details are emptied.
     */
    private void updateErrorDetailsFromSelection() {
        RecordingError selectedValue = errorList.getSelectedValue();
        if (selectedValue != null) {
            if (errorTitle != null) {
                errorTitle.setTitle(selectedValue.getMessage());
            }
            if (errorDetails != null) {
                errorDetails.setText(selectedValue.getMessage() + "\n\n" +selectedValue.getDetails());
            }
        } else {
            if (errorTitle != null) {
                errorTitle.setTitle(" ");
            }
            if (errorDetails != null) {
                errorDetails.setText("");
            }
        }
    }

    /**
     * Appends only errors beyond the model's current size, so earlier entries are assumed
     * unchanged. Example: the model holds 3 and the recording reports 5, so errors 3 and 4 are
     * added and true is returned; with 5 and 5 nothing is added and false is returned.
     */
    private boolean updateErrorsModelIncrementally(List<RecordingError> errors, ListListModel<RecordingError> model) {
        boolean changed = false;
        for (RecordingError error : errors.subList(model.size(), errors.size())) {
            model.add(error);
            changed = true;
        }
        return changed;
    }

    /**
     * Renders an error row as its message in a label created with a 200-pixel width limit, using a
     * localized text when the message is missing, with the same selection and hover colors as the
     * transaction list.
     */
    private class BundleErrorCellRenderer extends JPanel implements ListCellRenderer<RecordingError> {

        private final int LEFT = 5;
        private final int RIGHT = 5;

        private final JLabel operation;

        private final Color origFG;

        public BundleErrorCellRenderer() {

            super(new BorderLayout());

            setBorder(BorderFactory.createEmptyBorder(0, LEFT, 0, RIGHT));

            operation = new MaxPreferredWidthLabel("", 200);
            origFG = operation.getForeground();

            add(operation, BorderLayout.CENTER);
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends RecordingError> cblist, RecordingError value, int index, boolean isSelected, boolean cellHasFocus) {

            operation.setText(StrUtil.safeString(value.getMessage(), ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.StepRunDisplay.str.5")));

            boolean active = !isSelected && errorMouseOverIndex > -1 && errorMouseOverIndex == index;

            if (isSelected) {
                setOpaque(true);
                setBackground(SELECTION_BACKGROUND);
                operation.setForeground(SELECTION_FOREGROUND);
            } else {
                setOpaque(active);
                setBackground(active ? ACTIVE_BACKGROUND : cblist.getBackground());
                operation.setForeground(cblist.getForeground());
            }
            return this;
        }
    }

    /**
     * Fillable button whose gray background is painted through opacity rather than the content
     * area; setupEmptyPanelButton then sets its font and alignment for the landing panel.
     */
    private JButton createBigButton(@Nullable String text, @Nullable ActionListener al) {
        JButton jb = ButtonManager.getFillableButton(text, null, null, null, al, null, null, new Insets(0, 1, 0, 1), Color.WHITE, null, false, false);
        jb.setBackground(Color.GRAY);
        jb.setContentAreaFilled(false);
        jb.setOpaque(true);
        return jb;
    }
}
