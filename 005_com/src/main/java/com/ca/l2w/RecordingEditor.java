/*
 * A Swing editor for a recording-session bundle: it starts and stops a recording through the
 * bundle service, polls it while it runs, and shows what it captured. buildEditorUI assembles a
 * title bar, the transport-protocol editors, and two tabs (captured transactions and recording
 * errors). Starting saves the protocol editors into the bundle, starts the recording, keeps the
 * returned handle in recording and starts a timer that calls refresh. Each refresh reloads the
 * bundle, appends new non-binary transactions and new errors, and detects the end of the
 * recording. Apply moves captured transactions into the linked bundle, and closing or deleting the
 * editor stops any active recording first.
 */
package com.ca.l2w;

import com.ca.l2w.gui.BreadcrumbSeparator;
import com.ca.l2w.gui.JFlowSeparator;
import com.ca.l2w.gui.L2WBalloonTip;
import com.ca.l2w.gui.TransactionProtocolEditor;
import com.ca.lisa.core.json.LisaJSON;
import com.ca.sv.bundle.BundleResponse;
import com.ca.sv.bundle.BundleTransaction;
import com.ca.sv.bundle.BundleTransportProtocol;
import com.ca.sv.bundle.BundleTransportProtocolImpl;
import com.ca.sv.recorder.RecordingError;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.IControlPanel;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.ListListModel;
import com.obvelor.util.swing.SoftRefActionListener;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ButtonManagerBase;
import com.obvelor.util.swing.controls.ButtonManagerL2W;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.controls.LisaTextArea;
import com.obvelor.util.swing.controls.MaxPreferredWidthLabel;
import com.obvelor.util.swing.controls.SplitTrayPanel;
import com.obvelor.util.swing.controls.TrayOrientation;
import com.obvelor.util.swing.panels.BaselinePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.utils.ToolTipUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The field recording is the single switch between idle and recording. It is null when idle and
 * non-null from a successful start until stopRecordings clears it or refresh gets null back from
 * the service. Start, stop, the timer and closePanel all key off this field.
 */
public class RecordingEditor extends BundleEditor {
    private final static Logger log = LoggerFactory.getLogger(RecordingEditor.class);

    /**
     * Both icons are loaded once when the class loads and are shared by every editor instance.
     */
    private static ImageIcon bundleIconToolBar = ModuleL2W.resources.getIcon("bundle.icon.small");
    private static ImageIcon recordIconToolBar = ModuleL2W.resources.getIcon("record.icon.small");
    /**
     * Accepts files with the single extension vr2, labelled as recording sessions.
     */
    public final static SimpleFileFilter fileFilter = new SimpleFileFilter(new String[]{"vr2"}, "Recording Session");
    public static final String PREFILL_KEY = "Recording Session";
    /**
     * Set in buildEditorUI from the service and null until then; saveViewChanges checks for null.
     * Start, stop and refresh walk this list in order, so each protocol editor gets the same save,
     * progress and recording calls.
     */
    private List<TransactionProtocolEditor> tpEditors;
    /**
     * This handle is replaced on every poll by a fresh copy from service.getRecording, so its
     * contents are only as current as the last refresh.
     */
    private LocalBundleServiceWrapper.LocalBundleRecordingWrapper recording;
    private JButton stopButton;
    private JButton startButton;
    /**
     * These two panels are kept as fields so refresh can find their tab index with
     * indexOfComponent and retitle the tabs with counts.
     */
    private JPanel transactionPanel;
    private JPanel errorPanel;
    /**
     * Polls every 2000 ms while recording. It is started after a successful start and stopped
     * inside stopRecordings or when refresh finds the recording ended, so it runs only while a
     * recording is active.
     */
    private final Timer timer = new Timer(2000, e -> {
        refresh();
    });

    /**
     * A snapshot of every protocol editor's settings, taken when a recording starts. Apply copies
     * it into the linked bundle. It stays null if no recording was started from this editor
     * instance.
     */
    private List<BundleTransportProtocol> currentRecordingSessionTPHs;
    /**
     * Stays null until buildEditorUI creates it, which is why refresh tests it before retitling
     * tabs.
     */
    private JTabbedPane tabs;

    /**
     * Creates an editor with no file path and no bundle id, leaving both choices to the
     * superclass.
     */
    public RecordingEditor() {
        this(null, null);
    }

    /**
     * Passes the path, four localized strings and the bundle id straight through to BundleEditor.
     */
    public RecordingEditor(String filePath, String bundleId) {
        super(filePath,
            ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.0"),
            ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.1"),
            ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.2"),
            ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.3"),
            bundleId);
    }

    /**
     * Creates the bundle through the superclass, then sets its current transport protocol to HTTP
     * on localhost. A failure there is only logged, and the superclass result is returned
     * unchanged either way.
     */
    @Override
    protected boolean createNewTB(@Nullable String linkedBundle) {
        boolean newTB = super.createNewTB(linkedBundle);
        try {
            service.setCurrentTPHtoHttp(bundle.getBundleId(), "localhost");
        } catch (LisaException e) {
            log.error("", e);
        }
        return newTB;
    }

    /**
     * The title bar is built and added before the protocol editors are fetched, so the header
     * still appears if that fetch throws. In that case the error is logged and no centre area is
     * added. refresh is called only after the transaction panel, error panel and tabs all exist,
     * because it reads all three.
     */
    @Override
    protected void buildEditorUI() {
        setLayout(new BorderLayout());

        JPanel buttonPanel = new BaselinePanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        JButton projectInfoButton = setupFont(ButtonManager.makeIconButton(ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.4"), ModuleL2W.resources.getIcon("project.downmenu")));
        JPanel leftButtonPanel = new BaselinePanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        // If looking up the linked bundle fails, displayName stays null and the breadcrumb label
        // shows only its icon.
        String displayName = null;
        try {
            LocalBundleServiceWrapper.LocalBundleWrapper linked = bundleService.getBundle(bundle.getBundle().getLinkedBundle());
            displayName = linked.getBundle().getDisplayName();
        } catch (LisaException e) {
            log.error("Unable to load linked bundle to obtain display name", e);
        }
        JLabel bundleButton = new JLabel(displayName, bundleIconToolBar, JLabel.TRAILING);
        // The click handler is attached only when a linked bundle id exists. It reads the id again
        // at click time because refresh replaces the bundle field with a newly fetched copy.
        if(!StrUtil.isEmpty(bundle.getBundle().getLinkedBundle())) {
            bundleButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            bundleButton.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    if(!StrUtil.isEmpty(bundle.getBundle().getLinkedBundle())) {
                        GuiMenuBar.loadTransactionBundleIntoEditor(bundle.getBundle().getLinkedBundle());
                    }
                }
            });
        }
        bundleButton.putClientProperty("ToolTipText", ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.5"));
        // The same localized text is shown as a balloon tip. It is converted to tooltip behaviour
        // with a 500 ms initial delay and a 5000 ms display time, and the tip content is loaded
        // when shown.
        L2WBalloonTip bT = new L2WBalloonTip(bundleButton, ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.5"), BalloonTip.Orientation.RIGHT_BELOW, BalloonTip.AttachLocation.SOUTH);
        bT.setLoadTipDynamically(true);
        ToolTipUtils.balloonToToolTip(bT, 500, 5000);

        leftButtonPanel.add(setupFont(bundleButton));
        leftButtonPanel.add(new BreadcrumbSeparator());

        titlePanel = new ClientUtils.LisaPlainTitleEditorPanel(ModuleL2W.resources.get("autogen.ca.l2w.BundleEditor.str.0"), null, projectInfoButton, buttonPanel, leftButtonPanel);
        titlePanel.setTitleIcon(recordIconToolBar);
        setupFont(titlePanel);
        titlePanel.setTitleColor(LAFUtil.getColor("TITLE_PANEL_TITLE"));
        updateTitle();

        // Builds a fresh rename form on every invocation: a label and a 20-column text field
        // prefilled with the current display name. The balloon gets two callbacks: one returns the
        // result of rename, the other resets the field to the stored name. Pressing Enter in the
        // field also renames, and hides the balloon only when rename returns true.
        ActionListener propertiesAction = e1 -> {
            JPanel content = new JPanel(new GridBagLayout());
            content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            content.setLayout(new GridBagLayout());
            content.setOpaque(false);
            // The label sits in column 0 with no horizontal weight. The constraints are then moved
            // to column 1 with weightx 1 and a 5 px left inset, so only the text field stretches.
            GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0, 0.0, GridBagConstraints.BASELINE_LEADING, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
            gbc.insets = new Insets(0, 0, 0, 0);
            content.add(new LisaLabel(ModuleL2W.resources.get("autogen.ca.l2w.L2Workstation.ProjectsListCellRenderer.str.0")), gbc);
            gbc.gridx++;
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(0, 5, 0, 0);
            JTextField nameTF = new JTextField(bundle.getBundle().getDisplayName(), 20);
            content.add(nameTF, gbc);

            BalloonTip propertiesDialog = new L2WBalloonTip(projectInfoButton, content, () -> {
                return rename(nameTF);
            }, () -> {
                nameTF.setText(bundle.getBundle().getDisplayName());
            }, BalloonTip.Orientation.RIGHT_BELOW);

            nameTF.addActionListener((l) -> {
                if (rename(nameTF)) {
                    propertiesDialog.setVisible(false);
                }
            });
            // All text is selected before the balloon appears, so typing replaces the whole name
            // rather than appending to it.
            nameTF.requestFocusInWindow();
            nameTF.selectAll();

            propertiesDialog.setVisible(true);
        };
        projectInfoButton.addActionListener(propertiesAction);
        // Opens the explorer for this recording bundle's id.
        ActionListener explorerAL = e1 -> GuiMenuBar.loadExplorer(bundle.getBundleId());
        buttonPanel.add(setupFont(ButtonManagerL2W.getButton(null, ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.6"),
                exploreIconToolBar, null, explorerAL, null, null, new Insets(0, 1, 0, 1), null, null, false)));
        // Does nothing while recording is non-null, so pressing start again during a recording has
        // no effect. The steps inside the processing dialog run in order: save the protocol
        // editors into the bundle, snapshot them, start the recording, reset the error list,
        // refresh both editors, swap the button states and start progress. Any Throwable, such as
        // an empty tpEditors list failing at get(0), is reported in an error dialog. In that case
        // the timer start after the dialog is skipped.
        ActionListener startAL = e1 -> {
            if (recording == null) {
                try {
                    LisaGuiPanel.doProcessingDialog(title, lisaFrame, ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.7"), o -> {
                        // This must run before the snapshot below so that each protocol editor's
                        // on-screen values have been saved first.
                        saveViewChanges();

                        // Each editor's JSON is wrapped in a BundleTransportProtocolImpl, which
                        // gives one protocol entry per editor, in list order.
                        currentRecordingSessionTPHs = tpEditors.stream()
                            .map(TransactionProtocolEditor::getJson)
                            .map(BundleTransportProtocolImpl::new).collect(Collectors.toList());

                        // The recording is started with the settings of the first protocol editor only
                        LisaJSON currentRecordingSession = tpEditors.get(0).getJson();
                        // The returned handle carries the recording id that refresh and
                        // stopRecordings use with the service.
                        recording = service.startRecording(bundle.getBundleId(), currentRecordingSession);
                        // updateErrorsModelIncrementally appends from index model.size(), so old
                        // entries must go. For example, if three errors were left from the
                        // previous run and the new recording reports one, subList(3, 1) would be
                        // rejected.
                        errorModel.clear();
                        refreshLinkedBundleEditor();
                        refresh();
                        startButton.setEnabled(false);
                        stopButton.setEnabled(true);
                        tpEditors.forEach(TransactionProtocolEditor::startProgress);
                    });
                    // Polling starts only after the dialog body has completed without throwing.
                    timer.start();
                } catch (Throwable ex) {
                    LisaGuiPanel.errorMsg(LisaFrame.getMe(),
                        ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.2"),
                        ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.8"), ex);
                }
            }
        };
        startButton = ButtonManager.getButton(null, ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.9"),
                goRecordIconSmall, null, startAL, null, null, new Insets(0, 1, 0, 1), null, null, false);
        // Progress is stopped before the recording itself. stopRecordings does nothing and returns
        // true when no recording is active, so this path is also harmless when idle.
        ActionListener stopAL = e1 -> {
            tpEditors.forEach(TransactionProtocolEditor::stopProgress);
            stopRecordings();
            refreshLinkedBundleEditor();
            refresh();
        };
        stopButton =
                ButtonManager.getButton(null, ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.10"),
                stopIconSmall, null, stopAL, null, null, new Insets(0, 1, 0, 1), null, null, false);
        buttonPanel.add(new JFlowSeparator(stopButton));
        // The delete button routes through delete(), which closes the editor (stopping any
        // recording) before removing the bundle.
        buttonPanel.add(setupFont(ButtonManagerL2W.createDeleteButton((e2) -> delete(), ButtonManagerBase.Size.SMALL)));

        // Matches the idle state: recording is null when the UI is first built.
        startButton.setEnabled(true);
        stopButton.setEnabled(false);

        buttonPanel.setOpaque(false);
        titlePanel.setOpaque(false);
        titlePanel.getTitle().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Clicking the title opens the same rename balloon. The synthetic ActionEvent (id 0, empty
        // command) is only a carrier, since propertiesAction never reads its event.
        titlePanel.getTitle().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                propertiesAction.actionPerformed(new ActionEvent(e.getSource(), 0, ""));
            }
        });
        titlePanel.setBorder(new CompoundBorder(
                new MatteBorder(0, 0, 1, 0, LAFUtil.getSeparatorColor()),
                new EmptyBorder(10, 10, 10, 10)));
        add(titlePanel, BorderLayout.NORTH);

        try {

            // Asks the service for the protocol editors for this bundle. A LisaException here
            // skips the whole centre area.
            tpEditors = service.getCurrentTransactionProtocolEditors(bundle.getBundleId());

            JPanel main = new JPanel(new GridBagLayout());
            GridBagConstraints gbc2 = new GridBagConstraints();
            gbc2.gridx = 0;
            gbc2.weightx = 1;
            gbc2.weighty = 0;
            gbc2.fill = GridBagConstraints.BOTH;
            gbc2.anchor = GridBagConstraints.NORTHWEST;

            // Each editor is switched into recording mode and then supplies a component wired to
            // the shared start and stop buttons. gridx is fixed at 0 and gridy is left relative,
            // so each component is placed below the previous one.
            tpEditors.forEach(TransactionProtocolEditor::setRecording);
            tpEditors.stream().map(e -> e.getRecorderEditorComponent(startButton, stopButton)).forEach(
                    comp -> {
                        main.add(comp, gbc2);
                    });

            // Only the tabs get vertical weight 1, so they take all extra height while the
            // protocol editors keep their preferred height. The tabs also sit 15 px below the
            // editors.
            gbc2.weighty = 1.0;
            gbc2.insets = new Insets(15, 0, 0, 0);
            transactionPanel = createTransactionPanel();
            errorPanel = createErrorPanel();
            tabs = new JTabbedPane(SwingConstants.TOP);
            tabs.addTab(ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.11"), transactionPanel);
            tabs.addTab(ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.12"), errorPanel);

            main.add(tabs, gbc2);

            // Fills both lists from the bundle's current state, so a reopened recording shows what
            // was already captured.
            refresh();

            add(main, BorderLayout.CENTER);
        } catch (LisaException e) {
            log.error("", e);
        }

        SwingMisc.repaintContainer(this);
    }

    /**
     * Proceeds only if closePanel(true) succeeds, which requires any active recording to stop
     * first. The bundle is then deleted through the service, the linked bundle's editor and
     * project entry are refreshed, and the navigation entry for this id is removed. A
     * LisaException is logged, and the remaining steps after the failing call are skipped.
     */
    private void delete() {
        if(closePanel(true)) {
            String bundleId = bundle.getBundleId();
            try {
                String linkedBundle = bundle.getBundle().getLinkedBundle();
                service.deleteBundle(bundleId);
                refreshLinkedBundleEditor();
                LisaFrame.getLisaMainPanel().getCurrentProject().getNavigationManager().delete(bundleId);
            } catch (LisaException e) {
                log.error("Unable to delete bundle (recording) " + bundleId, e);
            }
        }
    }

    /**
     * Builds the transactions tab: the list on the west, a title and request/response viewer in
     * the centre, and an apply bar at the bottom. It assigns the fields transactionModel,
     * transactionList, requestEditor, responseEditor and transactionTitle, which refresh and
     * updateEditorFromSelection depend on.
     */
    private JPanel createTransactionPanel() {
        JPanel transactionPanel = new JPanel(new BorderLayout(0, 0));
        transactionModel = new ListListModel<>(new ArrayList<>());
        transactionList = new JList<>(transactionModel);
        transactionList.setMinimumSize(new Dimension(150, 150));
        transactionList.setBackground(TransactionBundleEditor.BACKGROUND);
        transactionList.setCellRenderer(new RecordingEditor.BundleTransactionCellRenderer());
        transactionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Tracks which row the pointer is over so the renderer can highlight it. locationToIndex
        // returns the nearest row even below the last one, so the bounds check confirms the
        // pointer is really inside a cell. Only the new and old rows are repainted. For example,
        // moving from row 2 to row 3 repaints both, and further movement within row 3 returns
        // early.
        transactionList.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                // On an empty list the index is -1 and getCellBounds returns null, so the hover
                // state is cleared in the else branch.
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
                        if(cellBounds != null) {
                            transactionList.repaint(cellBounds);
                        }
                    }
                } else {
                    int oldIndex = mouseOverIndex;
                    mouseOverIndex = -1;
                    if (oldIndex > -1) {
                        Rectangle cellBounds = transactionList.getCellBounds(oldIndex, oldIndex);
                        if(cellBounds != null) {
                            transactionList.repaint(cellBounds);
                        }
                    }
                    transactionList.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
        });
        // mouseMoved stops firing once the pointer leaves the list, so the hover row and hand
        // cursor are cleared here instead.
        transactionList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                int oldIndex = mouseOverIndex;
                mouseOverIndex = -1;
                if (oldIndex > -1) {
                    Rectangle cellBounds = transactionList.getCellBounds(oldIndex, oldIndex);
                    if(cellBounds != null) {
                        transactionList.repaint(cellBounds);
                    }
                }
                transactionList.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        });

        // Both viewers are read-only; the bodies are shown for inspection only.
        requestEditor = new NetBeansEditorPanel(TransactionBundleEditor.DEFAULT_EDITOR_TYPE);
        responseEditor = new NetBeansEditorPanel(TransactionBundleEditor.DEFAULT_EDITOR_TYPE);
        requestEditor.setEditable(false);
        responseEditor.setEditable(false);

        transactionTitle = new ClientUtils.LisaPlainTitlePanel("");
        transactionTitle.setFont(FontUtil.deriveTitleBold(18));
        transactionTitle.setTitleColor(LAFUtil.getColor("TITLE_PANEL_TITLE"));
        ClientUtils.LisaPlainTitlePanel requestTitle = new ClientUtils.LisaPlainTitlePanel(ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.StepRunDisplay.str.9"));
        requestTitle.setFont(requestTitle.getFont().deriveFont(Font.PLAIN, 14));
        ClientUtils.LisaPlainTitlePanel responseTitle = new ClientUtils.LisaPlainTitlePanel(ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.StepRunDisplay.str.10"));
        responseTitle.setFont(responseTitle.getFont().deriveFont(Font.PLAIN, 14));
        JPanel requestPanel = new JPanel(new BorderLayout());
        JPanel responsePanel = new JPanel(new BorderLayout());
        requestTitle.setOpaque(false);
        responseTitle.setOpaque(false);
        requestPanel.add(requestTitle, BorderLayout.NORTH);
        requestPanel.add(requestEditor, BorderLayout.CENTER);
        responsePanel.add(responseTitle, BorderLayout.NORTH);
        responsePanel.add(responseEditor, BorderLayout.CENTER);
        SplitTrayPanel split = new SplitTrayPanel(requestPanel, responsePanel, TrayOrientation.BOTTOM);
        split.setBorder(null);

        // Adjusting events are ignored, so the viewers are updated once per settled selection
        // rather than on every intermediate change.
        transactionList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                updateEditorFromSelection(true);
            }
        });

        // Delete or Backspace removes the selected transaction from the bundle object and from the
        // list model. Selection then moves to the row above, clamped to 0. For example, removing
        // row 0 of three selects what was row 1, and removing row 2 of three selects row 1. When
        // the list becomes empty nothing is selected and the editor is repainted.
        transactionList.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                    int selectedIndex = transactionList.getSelectedIndex();
                    if (selectedIndex > -1) {
                        bundle.getBundle().deleteTransaction(transactionList.getSelectedValue().getId());
                        // The reference is cleared before the model removal, because the removal
                        // can fire selection events while the entry is being dropped.
                        currentlySelectedTransaction = null;
                        transactionModel.remove(selectedIndex);
                        int newSelectedIndex = selectedIndex - 1;
                        if (newSelectedIndex < 0) newSelectedIndex = 0;
                        if (transactionModel.size() > 0) {
                            transactionList.setSelectedIndex(newSelectedIndex);
                        } else {
                            SwingMisc.repaintContainer(RecordingEditor.this);
                        }
                    }
                }
            }
        });

        if (transactionModel.getSize() > 0) {
            transactionList.setSelectedIndex(0);
        }
        JScrollPane scrollPane = new JScrollPane(transactionList, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setBorder(null);
        transactionPanel.add(scrollPane, BorderLayout.WEST);
        split.setResizeWeight(.5);
        // The divider is centred once, on the first resize with a non-zero height. The listener
        // then removes itself, so later resizes keep wherever the user moved the divider.
        split.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                Dimension size = e.getComponent().getSize();
                if (size.height == 0) return; // nothing we can do if the size is 0 - will do it on "real" resize
                split.setDividerLocation(.5);
                split.removeComponentListener(this);
            }
        });

        split.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, LAFUtil.getSeparatorColor()));

        JPanel rrPanel = new JPanel(new BorderLayout());
        transactionTitle.setOpaque(false);
        transactionTitle.setBorder(BorderFactory.createEmptyBorder(0, 5, 4, 5));
        rrPanel.setBorder(BorderFactory.createCompoundBorder(
                new MatteBorder(0, 0, 0, 0, getBackground().darker()),
                BorderFactory.createEmptyBorder(4, 0, 0, 0)));
        rrPanel.add(transactionTitle, BorderLayout.NORTH);
        rrPanel.add(split, BorderLayout.CENTER);
        transactionPanel.add(rrPanel, BorderLayout.CENTER);

        JPanel layoutButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        // The button group makes the four layout toggles mutually exclusive. Two of them move the
        // divider to one end (1.0 or 0.0). The other two switch the tray orientation and re-centre
        // the divider. Whichever orientation toggle matches the split's current orientation starts
        // out selected.
        ButtonGroup bg = new ButtonGroup();

        AbstractButton comp1 = ButtonManager.getToggleButton(null,
                ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.13"),
                ModuleL2W.resources.getIcon("split.request.on.icon"),
                ModuleL2W.resources.getIcon("split.request.icon"), null, null, null, null, new Insets(0, 1, 0, 1), null, null, false);
        // A divider location of 1.0 pushes the divider to the far end, past the request panel.
        ActionListener al1 = l -> split.setDividerLocation(1.0);
        comp1.addActionListener(al1);
        bg.add(comp1);
        layoutButtonPanel.add(comp1);

        AbstractButton comp2 = ButtonManager.getToggleButton(null,
                ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.14"),
                ModuleL2W.resources.getIcon("split.horizontal.on.icon"),
                ModuleL2W.resources.getIcon("split.horizontal.icon"), null, null, null, null, new Insets(0, 1, 0, 1), null, null, false);
        ActionListener al2 = l -> {
            split.setOrientation(TrayOrientation.RIGHT);
            split.setDividerLocation(.5);
        };
        comp2.addActionListener(al2);
        comp2.setSelected(split.getOrientation() == TrayOrientation.RIGHT);
        bg.add(comp2);
        layoutButtonPanel.add(comp2);

        AbstractButton comp3 = ButtonManager.getToggleButton(null,
                ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.15"),
                ModuleL2W.resources.getIcon("split.vertical.on.icon"),
                ModuleL2W.resources.getIcon("split.vertical.icon"), null, null, null, null, new Insets(0, 1, 0, 1), null, null, false);
        ActionListener al3 = l -> {
            split.setOrientation(TrayOrientation.BOTTOM);
            split.setDividerLocation(.5);
        };
        comp3.addActionListener(al3);
        comp3.setSelected(split.getOrientation() == TrayOrientation.BOTTOM);
        bg.add(comp3);
        layoutButtonPanel.add(comp3);
        AbstractButton comp4 = ButtonManager.getToggleButton(null,
                ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.16"),
                ModuleL2W.resources.getIcon("split.response.on.icon"),
                ModuleL2W.resources.getIcon("split.response.icon"), null, null, null, null, new Insets(0, 1, 0, 1), null, null, false);
        // A divider location of 0.0 pushes the divider to the near end, leaving the space to the
        // response panel.
        ActionListener al4 = l -> split.setDividerLocation(0.0);
        comp4.addActionListener(al4);
        bg.add(comp4);
        layoutButtonPanel.add(comp4);
        transactionTitle.setRightComponent(layoutButtonPanel);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 20, 0));
        buttonPanel.setBorder(new EmptyBorder(5, 0, 10, 0));
        // Apply acts only when a linked bundle id exists and bundleService is set. Non-binary
        // transactions are added to the linked bundle, then every transaction, binary ones
        // included, is deleted from the recording. For example, with five captured transactions of
        // which one is binary, four are added and all five are removed. The protocol snapshot is
        // copied only if a recording was started here, and the linked bundle is then opened in its
        // editor.
        AbstractButton applyButton = setupTransactionActionButton(ButtonManager.getButton(ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.17"), null,
                goIconSmall, null, l -> {
                    if(!StrUtil.isEmpty(bundle.getBundle().getLinkedBundle()) && bundleService != null) {
                        List<BundleTransaction> transactions = bundle.getBundle().getTransactions();
                        try {
                            LocalBundleServiceWrapper.LocalBundleWrapper txnBundle = bundleService.getBundle(bundle.getBundle().getLinkedBundle());
                            transactions.stream().filter(t -> !isBinary(t)).forEach(t -> txnBundle.getBundle().addTransaction(t));
                            transactionModel.clear();
                            transactions.forEach(t -> bundle.getBundle().deleteTransaction(t.getId()));
                            // When no recording was started in this editor instance, the linked
                            // bundle keeps its own protocol settings.
                            if(currentRecordingSessionTPHs != null) {
                                txnBundle.getBundle().setCurrentTransactionProtocols(currentRecordingSessionTPHs);
                            }
                            GuiMenuBar.loadTransactionBundleIntoEditor(bundle.getBundle().getLinkedBundle());
                        } catch(LisaException e) {
                            log.error("", e);
                        }
                        // Runs even when the lookup threw, so the linked bundle's editor and this
                        // list are redrawn either way.
                        refreshLinkedBundleEditor();
                        refresh();
                    }
                },
                null, null, new Insets(0, 1, 0, 1), null, null, false));
        buttonPanel.add(applyButton);
        buttonPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, LAFUtil.getSeparatorColor()));
        transactionPanel.add(buttonPanel, BorderLayout.SOUTH);

        return transactionPanel;
    }

    /**
     * Shows the selected transaction: its operation as the title and its request and first
     * response bodies as text. Each body is decoded with the charset the message itself declares.
     * With no selection, a binary body, a missing response or an unknown charset, that viewer gets
     * an empty string. The null checks allow calls before the viewers exist.
     */
    private void updateEditorFromSelection(boolean saveFirst) {
        BundleTransaction selectedValue = transactionList.getSelectedValue();

        currentlySelectedTransaction = selectedValue;

        if (selectedValue != null) {
            if (transactionTitle != null) {
                transactionTitle.setTitle(selectedValue.getRequest().getOperation());
            }
        } else if (transactionTitle != null) {
            // The placeholder title is the same localized string the cell renderer uses for a
            // missing operation.
            transactionTitle.setTitle(ModuleL2W.resources.get("autogen.ca.l2w.BundleEditor.str.0"));
        }

        String request = "";
        String response = "";

        if (selectedValue != null) {
            if (!selectedValue.getRequest().getBinary()) {
                try {
                    request = new String(selectedValue.getRequest().getBody(), selectedValue.getRequest().getCharset());
                } catch (UnsupportedEncodingException e1) {
                    log.error("Unable to read request body", e1);
                }
            } else {
                log.warn("Binary request data not displayed");
            }
        }
        if (requestEditor != null) {
            requestEditor.setText(request);
        }

        if (selectedValue != null) {
            // Only the first response is shown, even when a transaction holds several.
            BundleResponse bundleResponse = TransactionBundleEditor.getFirstResponse(selectedValue);
            if (bundleResponse != null && !bundleResponse.getBinary()) {
                try {
                    response = new String(bundleResponse.getBody(), bundleResponse.getCharset());
                } catch (UnsupportedEncodingException e1) {
                    log.error("Unable to read response body", e1);
                }
            } else {
                log.warn("Binary display data not displayed");
            }
        }

        if (responseEditor != null) {
            responseEditor.setText(response);
        }
    }

    /**
     * -1 means no transaction row is hovered. The mouse listeners write this value and
     * BundleTransactionCellRenderer reads it.
     */
    private int mouseOverIndex = -1;
    private ListListModel<BundleTransaction> transactionModel;
    private JList<BundleTransaction> transactionList;
    private JPanel emptyPanel;
    private NetBeansEditorPanel requestEditor;
    private NetBeansEditorPanel responseEditor;
    /**
     * Mirrors the list selection. It is set on every selection update and cleared when a row is
     * deleted from the keyboard.
     */
    private BundleTransaction currentlySelectedTransaction;
    private static String lastFileDialogLocation;
    private ClientUtils.LisaPlainTitlePanel transactionTitle;

    /**
     * A single renderer instance is reused for every row and returns itself after being
     * reconfigured. The type label has a fixed 32 px width so that operation texts line up in a
     * column. The HTTP method is derived from the operation text; the label shows its abbreviation
     * in the method's colour, or stays empty when no method is found.
     */
    private class BundleTransactionCellRenderer extends JPanel implements ListCellRenderer<BundleTransaction> {
        private static final int LEFT = 5;
        private static final int RIGHT = 5;
        private final JLabel operation;
        private final JLabel type;
        private final Color origFG;

        public BundleTransactionCellRenderer() {
            super(new GridBagLayout());
            setBorder(BorderFactory.createEmptyBorder(0, LEFT, 0, RIGHT));
            // Size, preferred size and minimum size all report 32 px wide at the normal label
            // height, so the layout cannot stretch or shrink the column.
            this.type = new JLabel("") {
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
                    return getPreferredSize();
                }
            };
            // The method abbreviation is drawn 3 points smaller than the default label font.
            type.setFont(FontUtil.deriveTitleMedium(type.getFont().getSize() - 3));
            origFG = type.getForeground();
            operation = new JLabel("");
            add(type, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.BASELINE_LEADING, GridBagConstraints.NONE, new Insets(1, 1, 1, 0), 0, 0));
            add(operation, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.BASELINE_LEADING, GridBagConstraints.NONE, new Insets(1, 1, 1, 2), 0, 0));
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends BundleTransaction> list, BundleTransaction transaction, int index,
                                                      boolean isSelected, boolean cellHasFocus) {
            // If the operation is missing or reading it throws, the row falls back to the
            // localized placeholder and the exception is logged.
            String operation = ModuleL2W.resources.get("autogen.ca.l2w.BundleEditor.str.0");
            try {
                operation = StrUtil.safeString(transaction.getRequest().getOperation(), ModuleL2W.resources.get("autogen.ca.l2w.BundleEditor.str.0"));
            } catch (Exception e) {
                log.error("", e);
            }
            HTTPClientUtils.Method method = HTTPClientUtils.getMethodFromOperation(operation);
            String op = HTTPClientUtils.trimOp(operation);
            this.operation.setText(op);
            // The hover colour applies only to unselected rows, so the selection background is
            // never combined with the hover colour.
            boolean active = !isSelected && mouseOverIndex > -1 && mouseOverIndex == index;
            this.operation.setForeground(active ? LAFUtil.getActiveTextFg() : origFG);

            // Cleared first because the instance is reused; otherwise a row without a method would
            // show the previous row's abbreviation.
            type.setText("");
            if(method != null) {
                type.setText(method.getAbreviation());
                type.setForeground(method.getColor());
            }
            // Unselected rows are transparent so the list background shows through.
            if (isSelected) {
                setOpaque(true);
                setBackground(TransactionBundleEditor.ACTIVE_BACKGROUND);
            } else {
                setOpaque(false);
            }
            return this;
        }
    }

    /**
     * -1 means no error row is hovered; this is the error list's counterpart of mouseOverIndex.
     */
    private int errorMouseOverIndex = -1;
    private ListListModel<RecordingError> errorModel;
    private JList<RecordingError> errorList;
    private ClientUtils.LisaPlainTitlePanel errorTitle;
    private LisaTextArea errorDetails;

    /**
     * Builds the errors tab: the error list on the west and, in the centre, a title plus a
     * read-only, non-wrapping text area with its own scroll pane. It assigns errorModel,
     * errorList, errorTitle and errorDetails. The hover tracking repeats the transaction list's
     * logic, using errorMouseOverIndex.
     */
    private JPanel createErrorPanel() {
        JPanel errorPanel = new JPanel(new BorderLayout(0, 0));
        errorModel = new ListListModel<>(new ArrayList<>());
        errorList = new JList<>(errorModel);
        errorList.setMinimumSize(new Dimension(150, 150));
        errorList.setBackground(TransactionBundleEditor.BACKGROUND);
        errorList.setCellRenderer(new RecordingEditor.BundleErrorCellRenderer());
        errorList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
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
                        if(cellBounds != null) {
                            errorList.repaint(cellBounds);
                        }
                    }
                } else {
                    int oldIndex = errorMouseOverIndex;
                    errorMouseOverIndex = -1;
                    if (oldIndex > -1) {
                        Rectangle cellBounds = errorList.getCellBounds(oldIndex, oldIndex);
                        if(cellBounds != null) {
                            errorList.repaint(cellBounds);
                        }
                    }
                    errorList.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
        });
        errorList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                int oldIndex = errorMouseOverIndex;
                errorMouseOverIndex = -1;
                if (oldIndex > -1) {
                    Rectangle cellBounds = errorList.getCellBounds(oldIndex, oldIndex);
                    if(cellBounds != null) {
                        errorList.repaint(cellBounds);
                    }
                }
                errorList.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        });

        errorDetails = new LisaTextArea(10, 20);
        errorDetails.setEditable(false);
        errorDetails.setLineWrap(false);

        errorTitle = new ClientUtils.LisaPlainTitlePanel("");
        errorTitle.setFont(FontUtil.deriveTitleBold(18));
        errorTitle.setTitleColor(LAFUtil.getColor("TITLE_PANEL_TITLE"));

        // Adjusting events are skipped so the details are rewritten once per settled selection.
        errorList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                updateErrorDetailsFromSelection();
            }
        });

        if (errorModel.getSize() > 0) {
            errorList.setSelectedIndex(0);
        }
        JScrollPane scrollPane = new JScrollPane(errorList, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setBorder(null);
        errorPanel.add(scrollPane, BorderLayout.WEST);

        JPanel rrPanel = new JPanel(new BorderLayout());
        errorTitle.setOpaque(false);
        rrPanel.setBorder(BorderFactory.createCompoundBorder(
                new MatteBorder(0, 0, 0, 0, getBackground().darker()),
                BorderFactory.createEmptyBorder(4, 0, 0, 0)));
        rrPanel.add(errorTitle, BorderLayout.NORTH);
        rrPanel.add(errorDetails.getScrollPane(), BorderLayout.CENTER);
        errorPanel.add(rrPanel, BorderLayout.CENTER);

        return errorPanel;
    }

    /**
     * Shows the selected error's message as the title, and the message, a blank line and the
     * details in the text area. Both are blanked when nothing is selected.
     */
    private void updateErrorDetailsFromSelection() {
        RecordingError selectedValue = errorList.getSelectedValue();
        if (selectedValue != null) {
            if (errorTitle != null) {
                errorTitle.setTitle(selectedValue.getMessage());
            }
            if (errorDetails != null) {
                errorDetails.setText(selectedValue.getMessage() + "\n\n" + selectedValue.getDetails());
            }
        } else {
            if (errorTitle != null) {
                errorTitle.setTitle("");
            }
            if (errorDetails != null) {
                errorDetails.setText("");
            }
        }
    }

    /**
     * A reused single-label renderer. The error message is shown, or a localized placeholder when
     * it is null. A selected row uses the selection colours; a hovered row becomes opaque with the
     * active background; any other row is transparent.
     */
    private class BundleErrorCellRenderer extends JPanel implements ListCellRenderer<RecordingError> {
        private static final int LEFT = 5;
        private static final int RIGHT = 5;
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
        public Component getListCellRendererComponent(JList<? extends RecordingError> list, RecordingError error, int index, boolean isSelected, boolean cellHasFocus) {
            operation.setText(StrUtil.safeString(error.getMessage(), ModuleL2W.resources.get("autogen.ca.l2w.gui.ModelRunPanel.StepRunDisplay.str.5")));
            boolean active = !isSelected && errorMouseOverIndex > -1 && errorMouseOverIndex == index;
            if (isSelected) {
                setOpaque(true);
                setBackground(SELECTION_BACKGROUND);
                operation.setForeground(SELECTION_FOREGROUND);
            } else {
                setOpaque(active);
                setBackground(active ? TransactionBundleEditor.ACTIVE_BACKGROUND : list.getBackground());
                operation.setForeground(list.getForeground());
            }
            return this;
        }
    }

    /**
     * Returns true when no recording is active or the stop succeeded, and false after showing an
     * error dialog when it failed. closePanel relies on this result. The timer is stopped before
     * the last refresh so no further poll is queued. On failure recording stays set and the
     * buttons keep their recording state.
     */
    private boolean stopRecordings() {
        if (recording != null) {
            try {
                LisaGuiPanel.doProcessingDialog(title, lisaFrame, ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.18"), o -> {
                    service.stopAndRemoveRecording(recording.getBundleRecordingId());
                    timer.stop();
                    refresh();
                    recording = null;
                    startButton.setEnabled(true);
                    stopButton.setEnabled(false);
                });
            } catch (Throwable ex) {
                LisaGuiPanel.errorMsg(LisaFrame.getMe(),
                        ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.2"),
                        ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.19"), ex);
                return false;
            }
        }
        return true;
    }

    /**
     * The help page and welcome text both come from the legacy module's resources rather than this
     * module's.
     */
    @Override
    public String getContextHelpPage() {
        return ModuleLegacy.resources.get("gui.help.editor.page");
    }

    @Override
    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.editor.welcome");
    }

    /**
     * All work runs through runOnEventQueue, so both the timer and the buttons update Swing state
     * on the event thread. The bundle field is replaced with a fresh copy. Under saveLock, binary
     * transactions are filtered out and the list model is updated incrementally; the tab title
     * shows the visible and total counts, for example 4 and 5 when one transaction is binary. New
     * transactions advance each protocol editor's progress.
     */
    @Override
    public void refresh() {
        runOnEventQueue(() -> {
            try {
                boolean changed = false;
                bundle = service.getBundle(bundle.getBundleId());
                // The same lock that saveViewChanges holds, so the model update and a save of the
                // protocol editors never interleave.
                synchronized(saveLock) {
                    List<BundleTransaction> transactions = bundle.getBundle().getTransactions();
                    List<BundleTransaction> collect = transactions.stream().filter(l -> !isBinary(l)).collect(Collectors.toList());
                    changed = updateTransactionModelIncrementally(collect, transactionModel);

                    if (tabs != null) {
                        int index = tabs.indexOfComponent(transactionPanel);
                        if (index != -1) {
                            tabs.setTitleAt(index, ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.20", collect.size(), transactions.size()));
                        }
                    }
                }
                if(changed) {
                    tpEditors.forEach(TransactionProtocolEditor::incrementProgress);
                    transactionPanel.revalidate();
                }
                // Only a live recording is polled. A null result from getRecording is taken as the
                // end of the recording, which returns the editor to idle: timer stopped, progress
                // stopped, and the buttons swapped back.
                if (recording != null && recording.getBundleRecording() != null) {
                    recording = service.getRecording(recording.getBundleRecordingId());
                    if (recording != null && recording.getBundleRecording() != null) {
                        List<RecordingError> errors = recording.getBundleRecording().getErrors();
                        // The error tab title and layout are updated only when at least one new
                        // error arrived.
                        if (updateErrorsModelIncrementally(errors, errorModel)) {
                            if (tabs != null) {
                                int index = tabs.indexOfComponent(errorPanel);
                                if (index != -1) {
                                    tabs.setTitleAt(index, ModuleL2W.resources.get("autogen.ca.l2w.RecordingEditor.str.21", errors.size()));
                                }
                            }
                            errorPanel.revalidate();
                        }
                    } else if (recording == null) {
                        timer.stop();
                        tpEditors.forEach(TransactionProtocolEditor::stopProgress);
                        startButton.setEnabled(true);
                        stopButton.setEnabled(false);
                    }
                }
            } catch (LisaException e) {
                log.error("Unable to get recording status", e);
            }
        });
    }

    /**
     * Keeps the linked bundle's views in step with this recording. Its project entry is refreshed
     * and, if an editor for it is open, that editor's content and recording buttons are refreshed
     * too.
     */
    public void refreshLinkedBundleEditor() {
        String linkedBundle = bundle.getBundle().getLinkedBundle();
        LisaFrame.getLisaMainPanel().getProjectPanel().refreshEntry(linkedBundle);
        TransactionBundleEditor existingEditor = TransactionBundleEditor.findExistingEditor(null, linkedBundle);
        if(existingEditor != null) {
            existingEditor.refresh();
            existingEditor.refreshRecordingButtons();
        }
    }

    /**
     * Treats the error list as append-only and in a stable order, appending only the entries past
     * the model's current size. For example, with two errors in the model and five reported,
     * entries at indexes 2 to 4 are added and true is returned. Equal sizes give an empty tail and
     * false. A list shorter than the model is rejected by subList.
     */
    private boolean updateErrorsModelIncrementally(List<RecordingError> errors, ListListModel<RecordingError> model) {
        boolean changed = false;
        for(RecordingError error : errors.subList(model.size(), errors.size())) {
            model.add(error);
            changed = true;
        }
        return changed;
    }

    /**
     * The close menu item text is the localized label followed by a space and an empty name. The
     * close action receives this editor as its target and calls closePanel with mustClose set to
     * true only when the editor is not showing. The close-all item is simply enabled.
     */
    @Override
    public void setupFileMenu(JMenuItem open, JMenuItem save, JMenuItem saveAs, JMenuItem close, JMenuItem closeAll) {
        String nm = "";
        close.setText(ModuleLegacy.resources.get("editor.tced.clsoe") + " " + nm);
        close.setEnabled(true);
        SoftRefActionListener sref = new SoftRefActionListener() {
            public void actionPerformed(Object target, ActionEvent e) {
                RecordingEditor tce = (RecordingEditor) target;
                tce.closePanel(!tce.isShowing());
            }
        };
        sref.setTarget(this);
        close.addActionListener(sref);
        closeAll.setEnabled(true);
    }

    public void noteNameChange() {
    }

    /**
     * This editor never blocks switching to another editor and never reports itself invalid.
     */
    public boolean isEditorChangeAllowed() {
        return true;
    }

    public boolean isAnyEditorInvalid() {
        return false;
    }

    /**
     * Under saveLock, each protocol editor saves itself. The bundle's current protocols are then
     * replaced by one entry built from each editor's JSON. Returns true when there are no editors
     * yet, and false with a log entry if any step throws. startAL calls this before snapshotting
     * the protocols.
     */
    @Override
    public boolean saveViewChanges() {
        boolean aok = true;
        synchronized(saveLock) {
            try {
                if (tpEditors != null) {
                    for (TransactionProtocolEditor transactionProtocolEditor : tpEditors) {
                        transactionProtocolEditor.save();
                    }
                    bundle.getBundle().setCurrentTransactionProtocols(
                            tpEditors.stream()
                                    .map(TransactionProtocolEditor::getJson)
                                    .map(BundleTransportProtocolImpl::new).collect(Collectors.toList()));
                }
                return aok;
            } catch (Exception e) {
                // note failure
                log.error("", e);
                return false;
            }
        }
    }

    /**
     * Reports the inherited dirty bit. setDirtyBit below is overridden to do nothing, so calls
     * through it do not mark this editor changed.
     */
    @Override
    public boolean hasChanged() {
        return getDirtyBit();
    }

    @Override
    public void setDirtyBit() {
    }

    /**
     * Narrows the base lookup: returns null both when no editor is found and when the editor found
     * for that document is not a RecordingEditor.
     */
    public static RecordingEditor findExistingEditor(@Nullable RecordingEditor ignoreEditor, String tcDoc) {
        BundleEditor existingEditor = BundleEditor.findExistingEditor(ignoreEditor, tcDoc);
        if(existingEditor instanceof RecordingEditor) {
            return (RecordingEditor) existingEditor;
        }
        return null;
    }

    /**
     * Returns immediately when no master frame exists.
     */
    public static void showEditor(String name) {
        if (master == null) {
            return;
        }
        IControlPanel controlPanel = master.getControlPanel();
        Component[] kids = controlPanel.getComponents();
        for(Component c : kids) {
            if(c instanceof RecordingEditor) {
            }
        }
    }

    public static void preflight() {
    }

    /**
     * The && short-circuits: if stopping the recording fails, the superclass close is never
     * attempted and the panel stays open with its recording still active.
     */
    @Override
    public boolean closePanel(boolean mustClose) {
        return stopRecordings() && super.closePanel(mustClose);
    }
}
