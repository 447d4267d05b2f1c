package com.obvelor.lisa.utils.emu;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.axis.WSS4JInfoEditor;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SocketEmuNodeEditor extends CustomEditor implements ActionListener {
    public static final @NonNls String CLASS = "com.obvelor.lisa.utils.emu.SocketEmuNodeEditor";
    private static final Log log = LogFactory.getLog(CLASS);

    /**
     * Each list names the layout components shown in one processing mode. Names must match the
     * 'name = ...' entries in arrangeComponents. The respond-only list leaves out the port, bind
     * address, SSL, base path and test controls.
     */
    private static final @NonNls List<String> ASYNC_SETUP_COMPONENTS =
        Arrays.asList("title", "pml", "pm", "lpl", "lp", "bal", "ba", "ci", "us", "kfl", "kf", "skf", "kpwl", "kpw", "vks", "bpl", "bp", "iel", "ie", "rtl", "rt", "lsl", "ls", "test", "clear", "tabs");
    private static final @NonNls List<String> LISTEN_COMPONENTS =
        Arrays.asList("title", "pml", "pm", "lpl", "lp", "bal", "ba", "ci", "us", "kfl", "kf", "skf", "kpwl", "kpw", "vks", "bpl", "bp", "iel", "ie", "rtl", "rt", "lsl", "ls", "test", "clear", "tabs");
    private static final @NonNls List<String> RESPOND_COMPONENTS =
        Arrays.asList("title", "pml", "pm", "iel", "ie", "epr", "tabs");
    private static final @NonNls List<String> PROCESS_COMPONENTS =
        Arrays.asList("title", "pml", "pm", "lpl", "lp", "bal", "ba", "ci", "us", "kfl", "kf", "skf", "kpwl", "kpw", "vks", "bpl", "bp", "iel", "ie", "rtl", "rt", "epr", "lsl", "ls", "test", "clear", "tabs");

    /**
     * Maps a processing-mode label to the component names shown for it. It is filled once in the
     * static block below and only read after that.
     */
    private static final Map<String, List<String>> NAME_LISTS = new HashMap<String, List<String>>();

    /**
     * One chooser is shared by every editor, so it opens in the directory of the last keystore
     * picked in any editor.
     */
    private static final JFileChooser keystoreFileChooser = new JFileChooser();

    static {
        NAME_LISTS.put(SocketEmuNode.MODE_ASYNC_SETUP_L, ASYNC_SETUP_COMPONENTS);
        NAME_LISTS.put(SocketEmuNode.MODE_LISTEN_ONLY_L, LISTEN_COMPONENTS);
        NAME_LISTS.put(SocketEmuNode.MODE_RESPOND_ONLY_L, RESPOND_COMPONENTS);
        NAME_LISTS.put(SocketEmuNode.MODE_PROCESS_L, PROCESS_COMPONENTS);

        keystoreFileChooser.setDialogTitle(ModuleVSE.resources.get("HttpConnectionPanel.Label.Select.Keystore"));
        keystoreFileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
        keystoreFileChooser.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                // Directories are accepted so the user can browse into them; otherwise only names
                // ending in .jks are listed, whatever their case.
                return f.isDirectory() || f.getName().toLowerCase().endsWith(".jks");
            }

            @Override
            public String getDescription() {
                return ModuleVSE.resources.get("HttpConnectionPanel.Label.Keystore.Files");
            }
        });
        keystoreFileChooser.setMultiSelectionEnabled(false);
    }

    // the controller
    public static final String NAME = "SocketEmuNodeEditor";
    private SocketEmuNodeController nodeInfo;

    // components
    private JComboBox processMode;
    private PrefillCombo listenPort;
    private PrefillCombo bindAddress;
    private JCheckBox closeImmediately;
    private JCheckBox useSSL;
    private PrefillCombo sslKeystoreFile;
    private JButton selectKeystoreFile;
    private JPasswordField sslKeystorePW;
    private JButton verifySSLInfo;
    private PrefillCombo basePath;
    private NodeListDropdown onError;
    private JTextField recordTerminator;
    private JTextField tfDelaySpec;
    private JCheckBox ensureProperHTTPResponse;
    private JLabel status;
    private JButton test;
    private JButton clear;
    private JTabbedPane tabs;
    private NetBeansEditorPanel request;
    private NetBeansEditorPanel response;
    private JButton loadFromFile;

    public SocketEmuNodeEditor() {
    }

    /**
     * This is called by the testcase operator thing to display the editor
     */
    public void display() {
        // processMode is the first component setup() creates, so null means this editor has not
        // been built yet.
        if (processMode == null) {
            setup();
        }
        // The node is read after setup() because setup() is where nodeInfo gets assigned.
        SocketEmuNode node = nodeInfo.getStep();
        Object requestData = nodeInfo.getRet();
        char rt = node.getRecordTerminator();

        // init the components with info from the node
        // set the current processing mode
        processMode.setSelectedItem(node.getCurrentProcessModeLabel());

        // set the listen port
        listenPort.setText(node.getListenPort());

        // set the bind address
        bindAddress.setText(node.getBindAddress());

        // close it immediately
        closeImmediately.setSelected(node.isCloseImmediately());

        // use SSL or not
        useSSL.setSelected(node.isUseSSL());

        sslKeystoreFile.setText(node.getSSLKeystoreFile());

        // key store password
        sslKeystorePW.setText(node.getSSLKeystorePW());

        // set the base path
        basePath.setText(node.getBasePath());

        // populate and set the on error combo box
        onError.setList(nodeInfo.getTestCaseInfo().getNodes());
        onError.setCurrElement(StrUtil.safeString(node.getOnError()));

        // set the check box indicating if the response should be "HTTP" compliant
        ensureProperHTTPResponse.setSelected(node.isEnsureProperHTTPResponse());

        // A terminator of 0 means none is set, so the field is left blank; save() turns blank text
        // back into 0.
        recordTerminator.setText(rt == 0 ? null : String.valueOf(rt));

        // set the initial text for the request and response
        request.setText(requestData == null ? "" : requestData.toString());
        response.setText(node.getResponseText());

        tfDelaySpec.setText(node.getDelaySpec());

        // if there is no base path, then set it
        if (StrUtil.isEmpty(basePath.getText())) {
            basePath.setText("/");
        }

        // Index 1 is the response tab, the second one added in setup().
        tabs.setSelectedIndex(1);

        // Disabling SSL here also blanks the keystore file and password fields.
        updateSSLFieldAvailability();
    }

    /**
     * Defines all of the components and puts them on the panel. This is only
     * called the first time the user goes into the editor. It caches the
     * components.
     */
    private void setup() {
        setLayout(new ExpressionLayout());
        setBorder(BorderFactory.createEmptyBorder(4, 4, 0, 4));

        // capture the parent node
        nodeInfo = (SocketEmuNodeController) getController().getTestNode();

        // create the components
        processMode = new JComboBox(SocketEmuNode.MODE_LIST);

        // notice the prefs are auto updating a little too dangerous
        listenPort = new PrefillCombo("sock.emu.listenports.001", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
        bindAddress = new PrefillCombo("sock.emu.bindaddresses.001", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);

        closeImmediately = new JCheckBox(ModuleLegacy.resources.get("socketemu.editor.closeImmediatelyL"));
        useSSL = new JCheckBox(ModuleLegacy.resources.get("socketemu.editor.useSSL"));

        sslKeystoreFile = new PrefillCombo("WSS4JInfoEditor.keystoreFile", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), false, null);
        selectKeystoreFile = new JButton(ModuleLegacy.resources.get("socketemu.editor.selectKeystore"));

        sslKeystorePW = new JPasswordField();
        verifySSLInfo = new JButton(ModuleLegacy.resources.get("socketemu.editor.verifySSLInfo"));

        // notice the prefs are auto updating a little too dangerous
        basePath = new PrefillCombo("sock.emu.base.paths.001", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);

        onError = new NodeListDropdown(false, true);

        ensureProperHTTPResponse = new JCheckBox(ModuleLegacy.resources.get("socketemu.editor.ensureHTTP"));

        tfDelaySpec = new JTextField(10);

        recordTerminator = new JTextField(1);

        status = new JLabel(ModuleLegacy.resources.get("socketemu.editor.status.not.running"));
        test = new JButton(ModuleLegacy.resources.get("socketemu.editor.test.buttonL"));
        clear = new JButton(ModuleLegacy.resources.get("socketemu.editor.clear.buttonL"));

        tabs = new JTabbedPane(JTabbedPane.BOTTOM);
        request = new NetBeansEditorPanel(EditorType.XML);
        response = new NetBeansEditorPanel(EditorType.XML);
        loadFromFile = new JButton(ModuleLegacy.resources.get("socketemu.editor.load.buttonL"));

        // create components during setup specific to this panel
        listenPort.setWidth(8);
        bindAddress.setWidth(12);
        sslKeystoreFile.setWidth(16);
        closeImmediately.setToolTipText(
            ModuleLegacy.resources.get("socketemu.editor.ciToolTip"));
        clear.setEnabled(false);
        request.setEditable(true);
        response.setEditable(true);

        // Each tab panel gets the editor's layout object, so a layout name such as 'title' is read
        // within each panel, apart from the editor's own 'title'.
        final JPanel requestPanel = new JPanel(getLayout());
        final JPanel responsePanel = new JPanel(getLayout());
        requestPanel.add(ClientUtils.getTitlePanel(ModuleLegacy.resources.get("socketemu.editor.requesttitleL")),
            "name = 'title'; place: rx = parent.rx");
        requestPanel.add(request, "name = 'request'; y = title.by + 1; place: rx = parent.rx; by = parent.by");
        responsePanel.add(ClientUtils.getTitlePanel(ModuleLegacy.resources.get("socketemu.editor.responsetitleL")),
            "name = 'title'; place: rx = parent.rx");
        // The response editor ends 4 pixels above the load button, and the button sits against the
        // bottom-right corner of the panel.
        responsePanel.add(response, "name = 'response'; y = title.by + 1; place: rx = parent.rx; by = lff.y - 4");
        responsePanel.add(loadFromFile,
            "name = 'lff'; size: y = response.by + 4; place: x = parent.rx - w; y = parent.by - h - 4");
        tabs.add(ModuleLegacy.resources.get("socketemu.editor.requesttabL"),
            requestPanel);
        tabs.add(ModuleLegacy.resources.get("socketemu.editor.responsetabL"),
            responsePanel);

        // make the layout for the editor. notice this is not
        // one to be shared since it contains instance specific
        // data..
        arrangeComponents();

        // Setup any listeners
        processMode.addActionListener(this);
        useSSL.addActionListener(this);
        selectKeystoreFile.addActionListener(this);
        verifySSLInfo.addActionListener(
            new WSS4JInfoEditor.KeystoreVerifyActionListener(
                new WSS4JInfoEditor.KeystoreLog(),
                nodeInfo.getTestCaseInfo().getTestExec(),
                sslKeystoreFile,
                sslKeystorePW));
        test.addActionListener(this);
        clear.addActionListener(this);
        loadFromFile.addActionListener(this);

        // full repaint
        SwingMisc.repaintContainer(this);
    }

    private void arrangeComponents() {
        JLabel keystoreFileLabel = new JLabel(ModuleLegacy.resources.get("socketemu.editor.keystoreFile"), SwingConstants.RIGHT);
        JLabel keystorePWLabel = new JLabel(ModuleLegacy.resources.get("socketemu.editor.keystorePW"), SwingConstants.RIGHT);
        keystoreFileLabel.setLabelFor(sslKeystoreFile.getComponent());
        keystorePWLabel.setLabelFor(sslKeystorePW);

        add(ClientUtils.getTitlePanel(ModuleLegacy.resources.get("socketemu.editor.title")),
            "name = 'title'; place: rx = parent.rx");

        add(new JLabel(ModuleLegacy.resources.get("socketemu.editor.modeL"), SwingConstants.RIGHT),
            "name = 'pml'; y = title.by + 3; w = max(w, lpl.w, bpl.w, iel.w, lsl.w); h = max(h, pm.h)");
        add(processMode, "name = 'pm'; x = pml.rx + 4; y = pml.y; h = pml.h; place: rx = parent.rx");

        add(new JLabel(ModuleLegacy.resources.get("socketemu.editor.listenportL"), SwingConstants.RIGHT),
            "name = 'lpl'; y = pml.by + 4; w = pml.w; h = max(h, lp.h, bal.h, ba.h, ci.h)");
        add(listenPort.getComponent(),
            "name = 'lp'; x = lpl.rx + 4; y = lpl.y; h = lpl.h; place: w = (parent.w - ci.w - lpl.w - bal.w - 16) / 3");

        add(new JLabel(ModuleLegacy.resources.get("socketemu.editor.bindaddressL"), SwingConstants.RIGHT),
            "name = 'bal'; x = lp.rx + 4; y = lpl.y; h = lpl.h");
        add(bindAddress.getComponent(),
            "name = 'ba'; x = bal.rx + 4; y = lpl.y; h = lpl.h; place: rx = ci.x - 4");

        add(closeImmediately,
            "name = 'ci'; y = lpl.y; h = lpl.h; size: x = ba.rx + 4; place: x = parent.rx - w");

        add(useSSL,
            "name = 'us'; x = lp.x; y = lp.by + 4; h = max(h, kfl.h, kf.h, skf.h)");
        add(keystoreFileLabel,
            "name = 'kfl'; x = us.rx + 16; y = us.y; w = max(w, kpwl.w); h = us.h");
        add(sslKeystoreFile.getComponent(),
            "name = 'kf'; x = kfl.rx + 4; y = us.y; h = us.h; place: rx = skf.x - 4");
        add(selectKeystoreFile,
            "name = 'skf'; y = us.y; w = max(w, vks.w); h = us.h; size: x = kf.rx + 4; place: x = pm.rx - w");

        add(keystorePWLabel,
            "name = 'kpwl'; x = kfl.x; y = kfl.by + 4; w = kfl.w; h = max(h, kpw.h, vks.h)");
        add(sslKeystorePW,
            "name = 'kpw'; x = kpwl.rx + 4; y = kpwl.y; h = kpwl.h; place: rx = vks.x - 8");
        add(verifySSLInfo,
            "name = 'vks'; y = kpwl.y; w = skf.w; h = kpwl.h; size: x = kpw.rx + 8; place: x = pm.rx - w");

        JLabel label = new JLabel(ModuleLegacy.resources.get("socketemu.editor.basePathL"), SwingConstants.RIGHT);
        add(label,
            "name = 'bpl'; y = kpwl.by + 4; w = pml.w; h = max(h, bp.h)");
        add(basePath.getComponent(),
            "name = 'bp'; x = bpl.rx + 4; y = bpl.y; place: rx = pm.rx");

        add(new JLabel(ModuleLegacy.resources.get("socketemu.editor.onexnode"), SwingConstants.RIGHT),
            "name = 'iel'; y = (bpl.by | pml.by) + 4; w = pml.w; h = max(h, ie.h, rtl.h, rt.h, epr.h)");
        add(onError, "name = 'ie'; x = iel.rx + 4; y = iel.y; h = iel.h; place: rx = (rtl.x - 4) | (epr.x - 4) | pm.rx");

        add(new JLabel(ModuleLegacy.resources.get("socketemu.editor.recterm"), SwingConstants.RIGHT),
            "name = 'rtl'; y = iel.y; h = iel.h; size: x = ie.rx + 4; place: x = rt.x - w - 4");
        add(recordTerminator,
            "name = 'rt'; y = iel.y; h = iel.h; size: x = rtl.rx + 4; place: x = ((epr.x - 4) | pm.rx) - w");

        add(ensureProperHTTPResponse,
            "name = 'epr'; y = iel.y; h = iel.h; size: x = ie.rx + 4; place: x = pm.rx - w");

        add(new JLabel(ModuleLegacy.resources.get("socketemu.editor.statusL"), SwingConstants.RIGHT),
            "name = 'lsl'; y = iel.by + 4; w = pml.w; h = max(h, ls.h, test.h, clear.h)");
        add(status,
            "name = 'ls'; x = lsl.rx + 4; y = lsl.y; h = lsl.h; place: rx = pm.rx");

        add(test,
            "name = 'test'; y = lsl.y; size: x = ls.rx + 4; place: x = clear.x - w - 4");
        add(clear,
            "name = 'clear'; y = lsl.y; size: x = test.rx + 4; place: x = parent.rx - w");

        // The tabs start below the status row, or below the on-error row when the status row is
        // hidden, as in respond-only mode.
        add(tabs, "name = 'tabs'; y = (lsl.by | iel.by) + 1; place: rx = parent.rx; by = parent.by");
    }

    // our action listeners
    public void actionPerformed(ActionEvent ae) {
        Object source = ae.getSource();
        if (source == processMode) {
            updateComponentVisibility();
        } else if (source == useSSL) {
            updateSSLFieldAvailability();
        } else if (source == selectKeystoreFile) {
            promptForKeystoreFile();
        } else if (source == test) {
            startTest();
        } else if (source == clear) {
            stopTest();
        } else if (source == loadFromFile) {
            readFileIntoResponse();
        }
    }

    /**
     * This sets which ever components should be visible for the processing mode
     * the user has selected
     */
    private void updateComponentVisibility() {
        String selected = processMode.getSelectedItem().toString();
        // The key is the label shown in the combo box, so every label in SocketEmuNode.MODE_LIST
        // needs an entry in NAME_LISTS, or the loop below throws NullPointerException.
        List<String> visible = NAME_LISTS.get(selected);
        // loop through all the components and set the visible flag
        // based on the name of the component and if its visible
        // based on the list
        for (Component component : getComponents()) {
            // Visibility depends on each component's layout name, so a component added in
            // arrangeComponents stays hidden unless its name is in the list for the selected mode.
            // Unnamed components are always hidden.
            component.setVisible(visible.contains(component.getName()));
        }
    }

    /**
     * This sets which ever components should be visible for the SSL key
     * store
     */
    private void updateSSLFieldAvailability() {
        boolean ssl = useSSL.isSelected();
        sslKeystoreFile.setEnabled(ssl);
        selectKeystoreFile.setEnabled(ssl);
        sslKeystorePW.setEnabled(ssl);
        verifySSLInfo.setEnabled(ssl);
        // set to blank if not enabled
        if (!ssl) {
            sslKeystoreFile.setSelectedItem(null);
            sslKeystorePW.setText(null);
        }
    }

    /**
     * Prompts the user for a keystore JKS file
     */
    private void promptForKeystoreFile() {
        String fileName = sslKeystoreFile.getText();
        // Starts the chooser at the current keystore path when there is one.
        if (!StrUtil.isEmpty(fileName)) {
            keystoreFileChooser.setSelectedFile(new File(fileName));
        }
        if (keystoreFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = keystoreFileChooser.getSelectedFile();
            // A non-file choice, such as a directory or a missing path, leaves the current value
            // as it is.
            if (file != null && file.isFile()) { // sanity check
                try {
                    fileName = file.getCanonicalPath();
                } catch (IOException ioe) {
                    // If the canonical path cannot be resolved, the absolute path is used.
                    fileName = file.getAbsolutePath();
                }

                // check if some part of this is in a common property
                // and if so, save it as the property
                sslKeystoreFile.setText(ProjectManager.convertPathToPropertyString(fileName, nodeInfo.getTestCaseInfo().getProjectRoot()));
            }
        }
    }

    /**
     * Reads a file into the response pane.
     */
    private void readFileIntoResponse() {
        try {
            // load the file into a buffer
            String fileName = LisaBrowseForStreamButton.browseFilesystem(true, "SocketEmuNodeEditor", null, response);
            if (fileName != null) {
                String file = StreamHelp.readFileIntoString(fileName);
                response.setText(file);
                // The caret moves to the top only when there is text to show.
                if (!StrUtil.isEmpty(file)) {
                    response.setCaretPosition(0);
                }
            }
        } catch (IOException ioe) {
            // A read failure is only logged at debug level, and the response pane keeps its text.
            log.debug("Error reading file into response: " + ioe.getMessage(), ioe);
        }
    }

    /**
     * Executes the actual test process. This waits until the socket is
     * accessed or marked to stop.
     */
    private void startTest() {
        // Validation runs before save() so invalid input never reaches the node.
        String message = isEditorValid();
        if (message != null) {
            LisaGuiPanel.errorMsg(this, "SocketEmuNodeEditor", message);
            return;
        }
        // Saving first means the run uses what is shown in the editor.
        save();
        final SocketEmuNode node = nodeInfo.getStep();
        int mode = node.getProcessMode();
        // we ask if the user wants to run in this mode
        if (mode == SocketEmuNode.MODE_ASYNC_SETUP || mode == SocketEmuNode.MODE_LISTEN_ONLY) {
            if (!LisaGuiPanel.askYesNo(this, "SocketEmuNodeEditor", ModuleLegacy.resources.get("socketemu.editor.listenmodeQ"))) {
                return;
            }
        }
        try {
            status.setText(ModuleLegacy.resources.get("socketemu.editor.status.running"));
            // Test and clear are toggled so only one of them is usable at a time.
            test.setEnabled(false);
            clear.setEnabled(true);

            // execute the actual test.
            LisaGuiPanel.doProcessingDialog("SocketEmuNodeEditor", this,
                ModuleLegacy.resources.get("socketemu.editor.executing"),
                new ProcessingCallback() {
                    public void doCallback(Object object) throws Throwable {
                        try {
                            // The error is logged here because the processing dialog rethrows it,
                            // and the outer catch only shows the message.
                            node.execute(nodeInfo.getTestCaseInfo().getTestExec());
                        } catch (Throwable th) {
                            log.error(ModuleLegacy.resources.get("socketemu.editor.node.exec.failed.header"), th);
                            throw th;
                        }
                    }
                }, true);

        } catch (Throwable ex) {
            // A failed run stops the socket and shows the error, then the finally block still
            // runs, so a non-listen mode calls stopTest a second time.
            stopTest();
            LisaGuiPanel.errorMsg(this, "SocketEmuNodeEditor",
                ModuleLegacy.resources.get("socketemu.editor.testexe.error") + " " + ex.getMessage(), ex);
            return;
        } finally {

            // we only stop the socket automatically if it is not one of
            // the listen modes
            if ((mode != SocketEmuNode.MODE_LISTEN_ONLY) &&
                (mode != SocketEmuNode.MODE_ASYNC_SETUP)) {
                stopTest();
            } else {
                LisaGuiPanel.infoMsg(this, "SocketEmuNodeEditor",
                    ModuleLegacy.resources.get("socketemu.editor.stop.manually"));
            }

        }
        // Set the node in here to reflect the current settings
        // That do not require saving.
        nodeInfo.setStep(node);

        // put the new response in the response field
        display();
    }

    /**
     * Called to stop a running socket test
     */
    private void stopTest() {
        stopListener();
        display();
    }

    /**
     * Stops a running socket test without reloading the fields from the node
     */
    private void stopListener() {
        SocketEmuNode node = nodeInfo.getStep();
        if (node != null) {
            // The listener is found by the current base-path text, so changing that field during a
            // run can stop the wrong path.
            node.stopCurrentSocketListener(getController().getTestNode().getTestCaseInfo().getTestExec(), basePath.getText());
        }
        status.setText(ModuleLegacy.resources.get("socketemu.editor.status.not.running"));
        test.setEnabled(true);
        clear.setEnabled(false);
    }

    // methods the node calls to get info from the panel
    public String isEditorValid() {
        // A port is needed only when its field is shown, because respond-only mode hides it.
        if (listenPort.getComponent().isVisible() &&
            StrUtil.isEmpty(listenPort.getText())) {
            return ModuleLegacy.resources.get("socketemu.editor.badlistenportMsg");
        }
        if (!onError.isNodeValid()) {
            return ModuleLegacy.resources.get("socketemu.editor.badonerrorMsg");
        }
        return null;
    }

    /**
     * Saves the state of the editor back to the node
     */
    public void save() {
        // A running test is stopped first so the node is not changed while its listener is open.
        // The fields are not reloaded from the node here, so edits not yet saved are read below.
        if (clear.isEnabled()) {
            stopListener();
        }
        SocketEmuNode node = nodeInfo.getStep();
        boolean ssl = useSSL.isSelected();
        // The file value is kept only so it can be saved to the prefill history after the node is
        // updated.
        String file = ssl ? sslKeystoreFile.getText() : null;
        String rt = recordTerminator.getText().trim();

        // we need to capture this guy here in case it has not been
        // persisted since live execution is a modal ting and context
        // is completely lost
        nodeInfo.getTestCaseInfo().getTestExec().saveNodeResponse(nodeInfo.getName(), nodeInfo.getRet());

        node.setProcessModeByLabel(processMode.getSelectedItem().toString());
        node.setListenPort(listenPort.getText());
        node.setBindAddress(bindAddress.getText());
        node.setCloseImmediately(closeImmediately.isSelected());
        node.setBasePath(basePath.getText());
        node.setOnError(onError.getCurrentNodeName());
        node.setUseSSL(ssl);
        node.setSSLKeystoreFile(ssl ? sslKeystoreFile.getText() : null);
        // getPassword is copied into a String because the node stores the password as a String.
        node.setSSLKeystorePW(ssl ? new String(sslKeystorePW.getPassword()) : null);
        node.setEnsureProperHTTPResponse(ensureProperHTTPResponse.isSelected());
        // Only the first character of the trimmed text is kept, and empty text is stored as 0. For
        // " ;x" the terminator becomes ';'. Text of spaces only is trimmed to empty and stored as 0.
        node.setRecordTerminator(StrUtil.isEmpty(rt) ? 0 : rt.charAt(0));
        node.setResponseText(response.getText());
        // add this to the properties
        if (!StrUtil.isEmpty(file)) {
            sslKeystoreFile.saveThisEntry(file);
        }
        // set the editor (live data)
        nodeInfo.setRet(request.getText());
    }

    public String toString() {
        return NAME + nodeInfo.getStep();
    }
}
