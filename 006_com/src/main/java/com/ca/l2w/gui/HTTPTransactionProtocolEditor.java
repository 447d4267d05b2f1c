/*
 * Builds the Swing editor for an HTTP transport protocol configuration in one of two layouts: a
 * recorder view (client, recorder, target server) or a virtual service view (client, virtual
 * service, and an optional chooser between localhost and a remote VSE). The constructor loads an
 * HttpProtocolHandler from JSON and keeps its configuration. The layout methods read the
 * configuration's unparsed strings into labels, port fields and check boxes. save() writes the
 * widget state back into that configuration, reserializes the JSON and passes it to the TphWrapper
 * when one is present. A layout method must run before save, setEditable, startProgress or copying
 * the URL, because it creates the widgets those read. A registry heartbeat listener attaches or
 * detaches the VSE chooser and writes the deployment type and server name into the run-argument
 * map.
 */
package com.ca.l2w.gui;

import com.ca.l2w.L2WRegistryHeartBeat;
import com.ca.l2w.LAFUtil;
import com.ca.l2w.LocalBundleServiceWrapper;
import com.ca.l2w.ModuleL2W;
import com.ca.lisa.core.json.LisaJSON;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.ProcessingIcon;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.lisa.vse.stateful.protocol.http.HttpProtocolHandler;
import com.obvelor.lisa.vse.stateful.protocol.http.HttpTransportProtocolConfiguration;
import com.obvelor.util.ShowFileUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.ButtonManagerL2W;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.NumberFormatter;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.BalloonTip.AttachLocation;
import net.java.balloontip.BalloonTip.Orientation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTTPTransactionProtocolEditor implements TransactionProtocolEditor {

    private static final Logger log = LoggerFactory.getLogger(HTTPTransactionProtocolEditor.class);
    private static final String HTTPS = "https";
    private static final String HTTP = "http";
    private static final String LOCALHOST = "://localhost:";
    private static final String PREHOST = "://";
    private static final String POSTHOST = ":";
    private static final String NOT_SECURE = "";
    private static final String SECURE = "Secure";
    private static final String ONLY_LOCALHOST = "localhost";
    /**
     * Host text shown while the remote VSE radio is selected; the copied URL then replaces it with
     * "://", the chosen VSE's IP address and ":".
     */
    private static final String DESTINATIONSERVER = "://Destination Server:";
    /**
     * Placeholder kept at combo index 0; when it is still selected, the copy action substitutes
     * DEFAULT_IPADDRESS for the host.
     */
    private static final String SELECTVSE = "Select VSE";
    /**
     * Action command set on the virtual-service copy button; CopyUrl ignores any event whose
     * command differs from it, compared without regard to case.
     */
    private final static String COPYURL = "copyurl";
    private final static String DEFAULT_IPADDRESS = "0.0.0.0";

    /**
     * Chosen once when the class loads, from the theme active at that moment, and used for the
     * https protocol text and the lock label.
     */
    private static final Color SECURE_COLOR = LAFUtil.isDarkTheme() ? new Color(46, 178, 69) : new Color(7, 88, 27);
    /**
     * Disabled-text colour for the protocol text field and the port field while the
     * virtual-service layout is locked by setEditable(false).
     */
    private static final Color EDITABLE_DISABLED_COLOR = new Color(46, 178, 69);
    private static final Color NOT_SECURE_COLOR = LAFUtil.getActiveTextFg();
    /**
     * Localized captions are resolved once when the class loads. The recorder caption is picked
     * from the gateway flag and the target caption from the same flag; the NOT_EDITABLE texts
     * replace the editing hints while a run is in progress.
     */
    private static final String GATEWAY_RECORDER = ModuleL2W.resources.get("autogen.ca.l2w.gui.HTTPTransactionProtocolEditor.str.0");
    private static final String PROXY_RECORDER = ModuleL2W.resources.get("autogen.ca.l2w.gui.HTTPTransactionProtocolEditor.str.1");
    private static final String VIRTUAL_SERVER = ModuleL2W.resources.get("autogen.ca.l2w.gui.HTTPTransactionProtocolEditor.str.2");
    private static final String TARGET_SERVER = ModuleL2W.resources.get("autogen.ca.l2w.gui.HTTPTransactionProtocolEditor.str.3");
    private static final String ANY_SERVER = ModuleL2W.resources.get("autogen.ca.l2w.gui.HTTPTransactionProtocolEditor.str.4");
    private static final String TOGGLE_PROTOCOL = ModuleL2W.resources.get("autogen.ca.l2w.gui.HTTPTransactionProtocolEditor.str.5");
    private static final String MODIFY_PORT = ModuleL2W.resources.get("autogen.ca.l2w.gui.HTTPTransactionProtocolEditor.str.6");
    private static final String MODIFY_TARGET_HOST = ModuleL2W.resources.get("autogen.ca.l2w.gui.HTTPTransactionProtocolEditor.str.7");
    private static final String NOT_EDITABLE = ModuleL2W.resources.get("autogen.ca.l2w.gui.HTTPTransactionProtocolEditor.str.8");
    private static final String NOT_EDITABLE_FOR_NON_RECORDING = ModuleL2W.resources
        .get("autogen.ca.l2w.gui.HTTPTransactionProtocolEditor.str.19");

    /**
     * Icons are shared by all instances. The server label's icon is compared by identity with
     * worldIconLarge to tell proxy mode from gateway mode, so that comparison depends on these
     * exact instances.
     */
    private static ImageIcon clientIconLarge = ModuleL2W.resources.getIcon("client.icon");
    private static ImageIcon serverIconLarge = ModuleL2W.resources.getIcon("server.icon");
    private static ImageIcon worldIconLarge = ModuleL2W.resources.getIcon("world.icon");
    private static ImageIcon secureServerIconLarge = ModuleL2W.resources.getIcon("server.locked.icon");
    private static ImageIcon dotIconLarge = ModuleL2W.resources.getIcon("dot.icon");
    private static ImageIcon vsIconLarge = ModuleL2W.resources.getIcon("virtual.service.icon");
    private static ImageIcon vsSecureIconLarge = ModuleL2W.resources.getIcon("virtual.service.locked.icon");
    private static ImageIcon recorderIconLarge = ModuleL2W.resources.getIcon("recorder.icon");
    private static ImageIcon recorderSecureIconLarge = ModuleL2W.resources.getIcon("recorder.locked.icon");
    private static ImageIcon copyUrlIcon = ModuleL2W.resources.getIcon("copy.url.icon");
    private static ImageIcon secureUrlIcon = ModuleL2W.resources.getIcon("secure.url.icon");
    private static ImageIcon insecureUrlIcon = ModuleL2W.resources.getIcon("insecure.url.icon");

    /**
     * Set only by the wrapper constructor. Otherwise it stays null, and then no data protocol
     * editor is built and save() does not forward the JSON.
     */
    private LocalBundleServiceWrapper.TphWrapper tphWrapper;

    /**
     * Listen-port field used by both layouts. Its formatter keeps the value an Integer from 1 to
     * 65535, and safeGetPort reads that value rather than the text.
     */
    private JFormattedTextField vsPortTF;
    private BalloonTip vsPortTFTip;
    private JCheckBox allowDupsCheckBox;
    /**
     * The Orig flags hold the configuration values as of the last build or save, and save()
     * compares against them. The Current flags hold the check-box state captured when the
     * properties content is prepared, so it can be restored later.
     */
    private boolean allowDupsOrig;
    private boolean allowDupsCurrent;
    private JCheckBox allAreStatelessCheckBox;
    private boolean allAreStatelessOrig;
    private boolean allAreStatelessCurrent;

    /**
     * Taken from the handler, so setters called on it in save() change the state that
     * getIdentifiableJSON later serializes.
     */
    private HttpTransportProtocolConfiguration config;
    private final HttpProtocolHandler httpProtocolHandler;
    private JLabel vsProtocol;
    /**
     * Text copy of the protocol shown instead of the combo box while the virtual-service layout is
     * not editable.
     */
    private JTextField vsProtocolText;
    private BalloonTip vsProtocolTip;
    private LisaJSON json;
    /**
     * Chooses the recorder layout over the virtual-service one. It is read while the components
     * are built, so setRecording must be called before a layout method to affect it.
     */
    private boolean recording;
    private JComboBox vsProtocolComboBox;
    private BalloonTip vsProtocolTipComboBox;

    private JFormattedTextField serverPortTF;
    private BalloonTip serverPortTFTip;
    private JTextField serverHostTF;
    private BalloonTip serverHostTFTip;
    private JLabel serverProtocol;
    private BalloonTip serverProtocolTip;
    /**
     * Its icon marks the mode: worldIconLarge means proxy recording to any server, and any other
     * icon means gateway recording to a fixed target. save() and the Alt-click toggle both read
     * the mode this way.
     */
    private JLabel server;
    /**
     * Created in the recorder layout and filled with the target URL row only when recording.
     */
    private CrazySizePanel serverUrlPanel;
    private JPanel vsUrlPanel;
    /**
     * Holds the URL row in the centre, the copy button on the east and, when the registry session
     * is valid, the VSE chooser on the south.
     */
    private CrazySizePanel withCopyPanel;
    /**
     * The two progress labels exist only in the recording layout, where they sit on either side of
     * the recorder icon.
     */
    private JLabel progress0;
    private JLabel progress1;
    private JLabel recorderLabel;
    private JLabel targetLabel;

    /**
     * Border the virtual-service port field had when built; setEditable(true) puts it back after
     * locking removed it.
     */
    private Border orgVsPortTFborder;
    /**
     * In the recorder layout each field's own border is moved to the panel around its whole URL
     * row. The empty borders have the same insets, so swapping them in while locked keeps the
     * content from shifting.
     */
    private Border serverBorder;
    private Border emptyServerBorder;
    private Border vsBorder;
    private Border emptyVSBorder;
    private JComboBox comboBox;

    /**
     * Assigned only by the virtual-service layout. Its text switches between LOCALHOST and
     * DESTINATIONSERVER as the radios change, and CopyUrl reads it.
     */
    JLabel vsHostLabel;
    CopyUrl copyUrl = new CopyUrl();
    JLabel vsBasePathLabel;

    private JRadioButton localhostRadio;
    private JRadioButton vseRadio;
    private JComboBox<String> vseCombo;
    private JButton copy;
    private JPanel vseRadioPanel;
    /**
     * Maps each VSE name to its IP address. It is filled when the chooser is built and refreshed
     * on REFRESH_VSES, and the copy action looks up the selected name in it.
     */
    private Map<String, String> vseNamesWithIPs;
    /**
     * True while the VSE chooser is attached to the view; CopyUrl takes the radio-based branches
     * only when it is set.
     */
    private boolean isRadioPanelEnabled = false;

    /**
     * Parses the JSON into a fresh handler. An IOException is only logged, and the handler's
     * configuration is still taken, so the editor opens with whatever the handler holds after the
     * failed read.
     */
    public HTTPTransactionProtocolEditor(LisaJSON json, boolean recording) {
        this.json = json;
        this.recording = recording;
        httpProtocolHandler = new HttpProtocolHandler();
        try {
            httpProtocolHandler.getJSONSerializer().initFromJSON(json);
        } catch (IOException e) {
            log.error("", e);
        }
        config = httpProtocolHandler.getConfig();
    }

    /**
     * Builds the editor in non-recording mode from the wrapper's protocol JSON, then keeps the
     * wrapper so that save() and the data protocol editor can use it.
     */
    public HTTPTransactionProtocolEditor(LocalBundleServiceWrapper.TphWrapper tphWrapper) {
        this(tphWrapper.getVsProtocolJson().getJSON(), false);
        this.tphWrapper = tphWrapper;
    }

    /**
     * Registers a listener for registry state events.
     * @param arguments
     */
    private void registerEvent(final IGatherModelRunArguments arguments) {

        // Adds a listener to the shared heartbeat instance on every call. It compares the event's
        // new value with registry state strings, so that value must be non-null.
        L2WRegistryHeartBeat.retrieveInstance().addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                if (propertyChangeEvent != null) {
                    if (propertyChangeEvent.getNewValue().equals("REGISTRY_IS_ALIVE")
                        || propertyChangeEvent.getNewValue().equals(GuiMenuBar.EVENT_REGISTRY_CONNECT)) {
                        // On connect, the chooser panel is built again: new radios and a new combo
                        // replace the fields. The server name and deployment type are then
                        // recorded, and the panel is attached to the south of the copy panel.
                        isRadioPanelEnabled = true;
                        vseRadioPanel = getVSEPanel(arguments);
                        setIGatherArguments(arguments);
                        ModelRun modelRun = arguments.getModelRun();
                        // Only a ModelRunHelper that is already running forces localhost
                        // deployment, and then the VSE choice is disabled.
                        if (modelRun instanceof ModelRunHelper) {
                            if (modelRun.isRunning()) {
                                vseRadio.setEnabled(false);
                                vseCombo.setEnabled(false);
                                localhostRadio.setSelected(true);
                            }
                        }
                        setDeploymentMode(arguments);
                        withCopyPanel.add(vseRadioPanel, BorderLayout.SOUTH);
                    } else if (propertyChangeEvent.getNewValue().equals("REGISTRY_IS_NOT_ALIVE")
                        || propertyChangeEvent.getNewValue().equals("REGISTRY_IS_DISCONECTED")) {
                        // On loss of the registry, the host reverts to localhost, the chooser is
                        // detached if it was built, and deployment is forced to local in the
                        // argument map.
                        isRadioPanelEnabled = false;
                        vsHostLabel.setText(LOCALHOST);
                        // The chooser is removed only if it was ever built.
                        if (vseRadioPanel != null) {
                            withCopyPanel.remove(vseRadioPanel);
                        }
                        Map<String, Object> args = arguments.getArguments();
                        args.put("vsDeploymentType", "local");

                    } else if (propertyChangeEvent.getNewValue().equals("REFRESH_VSES")) {
                        // The combo is refilled from the current VSE names before the name-to-IP
                        // map is refreshed. A null combo means the chooser was never built, so the
                        // map is left as it was.
                        Set<String> vseSet = L2WRegistryHeartBeat.retrieveInstance().getCurrentVseNames();
                        if (vseCombo != null) {
                            initVSECombo(vseSet, arguments);
                            vseNamesWithIPs = L2WRegistryHeartBeat.retrieveInstance().getVses();
                        }
                        if (vseRadioPanel != null) {
                            vseRadioPanel.revalidate();
                            vseRadioPanel.repaint();
                        }
                    }
                }
            }
        });
    }

    /**
     * Puts the SELECTVSE placeholder first and selects it, then adds the names in the set's
     * iteration order; a null or empty set leaves only the placeholder. Each call adds a listener
     * that copies the combo's selection into the run arguments whenever it fires.
     */
    private void initVSECombo(Set<String> vseSet, IGatherModelRunArguments arguments) {
        vseCombo.removeAllItems();
        vseCombo.addItem(SELECTVSE);
        vseCombo.setSelectedIndex(0);
        if ((vseSet != null) && (vseSet.size() > 0)) {
            for (String vse : vseSet) {
                vseCombo.addItem(vse);
            }
        }
        vseCombo.addActionListener(e -> setIGatherArguments(arguments));
    }

    /**
     * Lays out a two-row grid: the localhost radio and caption, then the VSE radio and combo. The
     * VSE radio starts selected, so it sets the host label to DESTINATIONSERVER; the vsHostLabel
     * field must already be assigned by the virtual-service layout.
     */
    public JPanel getVSEPanel(final IGatherModelRunArguments arguments) {

        JPanel mainPanel = new JPanel(new GridBagLayout());
        mainPanel.setBorder(new EmptyBorder(5, 0, 10, 15));
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;

        // Selecting localhost disables the combo, shows the localhost host part and records local
        // deployment.
        localhostRadio = new JRadioButton(new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                vseCombo.setEnabled(false);
                vsHostLabel.setText(LOCALHOST);
                setDeploymentMode(arguments);
            }
        });

        c.gridx = 0;
        c.gridy = 0;
        mainPanel.add(localhostRadio, c);
        JLabel localhost = new JLabel(ONLY_LOCALHOST);
        c.gridx = 1;
        c.gridy = 0;
        mainPanel.add(localhost, c);

        // Selecting a VSE enables the combo, shows the destination host part and records remote
        // deployment.
        vseRadio = new JRadioButton(new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                vseCombo.setEnabled(true);
                vsHostLabel.setText(DESTINATIONSERVER);
                setDeploymentMode(arguments);
            }
        });
        vseRadio.setSelected(true);
        c.gridx = 0;
        c.gridy = 1;
        mainPanel.add(vseRadio, c);

        vseCombo = new JComboBox<String>();
        // One map from the heartbeat serves both as the combo's name list and as the name-to-IP
        // lookup the copy action uses.
        vseNamesWithIPs = L2WRegistryHeartBeat.retrieveInstance().retrieveVSEList();
        initVSECombo(vseNamesWithIPs.keySet(), arguments);
        vseCombo.setEnabled(true);
        vsHostLabel.setText(DESTINATIONSERVER);
        c.gridx = 1;
        c.gridy = 1;
        mainPanel.add(vseCombo, c);

        // The group makes the two radios mutually exclusive, so setDeploymentMode sees at most one
        // selected.
        ButtonGroup bG = new ButtonGroup();
        bG.add(localhostRadio);
        bG.add(vseRadio);

        return mainPanel;
    }

    private class CopyUrl implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            final String actionCommand = actionEvent.getActionCommand();
            String selectString = null;
            if ((actionCommand != null) && COPYURL.equalsIgnoreCase(actionCommand)) {

                if (isRadioPanelEnabled && localhostRadio.isSelected()) {
                    selectString = vsProtocol.getText() + vsHostLabel.getText() + safeGetPort()
                        + StrUtil.safeString(vsBasePathLabel.getText());
                    // Copying in localhost mode also resets the combo to the placeholder.
                    vseCombo.setSelectedIndex(0);
                } else if (isRadioPanelEnabled && vseRadio.isSelected()) {
                    String selectedVse = (String) vseCombo.getSelectedItem();
                    String ipAddress = null;
                    if (selectedVse.equals(SELECTVSE)) {
                        ipAddress = DEFAULT_IPADDRESS;
                    } else {
                        // The IP comes from the map as of the last chooser build or REFRESH_VSES
                        // event.
                        ipAddress = vseNamesWithIPs.get(selectedVse);
                    }
                    selectString = vsProtocol.getText() + PREHOST + ipAddress + POSTHOST + safeGetPort()
                        + StrUtil.safeString(vsBasePathLabel.getText());

                } else {
                    selectString = vsProtocol.getText() + vsHostLabel.getText() + safeGetPort()
                        + StrUtil.safeString(vsBasePathLabel.getText());
                }

                StringSelection selection = new StringSelection(selectString);
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                // The selection object is passed as its own clipboard owner.
                clipboard.setContents(selection, selection);
            }
        }
    }

    public void setRecording() {
        recording = true;
    }

    /**
     * Recorder layout with no start or stop buttons, followed by the data protocol editor when a
     * wrapper is present.
     */
    public JComponent getEditorComponent() {

        JPanel main = new JPanel(new BorderLayout());

        main.add(getRecorderEditorComponent(null, null), BorderLayout.NORTH);

        if (tphWrapper != null) {
            main.add(new DataProtocolEditor(tphWrapper).getEditor(), BorderLayout.CENTER);
        }

        return main;
    }

    /**
     * Returns null when the editor was built from plain JSON without a wrapper.
     */
    public JComponent getDataProtocolEditorComponent() {
        if (tphWrapper != null) {
            return (new DataProtocolEditor(tphWrapper).getEditor());
        }
        return null;
    }

    /**
     * The arguments are recorded only when the registry session is valid. That is the same
     * condition under which the chooser radios exist, and setDeploymentMode needs them.
     */
    public JComponent getEditorComponent(final IGatherModelRunArguments arguments) {
        JPanel main = new JPanel(new BorderLayout());
        main.add(getVirtualServiceEditorComponent(arguments), BorderLayout.NORTH);

        if (L2WRegistryHeartBeat.retrieveInstance().isRegistryUserSessionValid()) {
            setIGatherArguments(arguments);
            setDeploymentMode(arguments);
        }

        return main;
    }

    /**
     * Defaults to "local" and becomes "remote" only when the VSE radio is selected. It
     * dereferences localhostRadio, so the chooser must have been built first.
     */
    private void setDeploymentMode(IGatherModelRunArguments arguments) {
        final String LOCAL = "local";
        final String REMOTE = "remote";
        String deployMode = LOCAL;
        if (localhostRadio.isSelected()) {
            deployMode = LOCAL;
        } else if (vseRadio.isSelected()) {
            deployMode = REMOTE;
        }
        Map<String, Object> args = arguments.getArguments();
        args.put("vsDeploymentType", deployMode);
    }

    /**
     * Stores the combo's current item as vseServerName, which may be the SELECTVSE placeholder.
     * Nothing is stored when the combo is missing or has no selection.
     */
    private void setIGatherArguments(IGatherModelRunArguments arguments) {
        Map<String, Object> args = arguments.getArguments();
        if (vseCombo != null && vseCombo.getSelectedItem() != null) {
            args.put("vseServerName", vseCombo.getSelectedItem().toString());
            arguments.setArguments(args);
        }

    }

    public JComponent getRecorderEditorComponent(@Nullable JButton startButton, @Nullable JButton stopButton) {

        // Boolean.valueOf yields true only for "true" in any case, so a null or other value reads
        // as false.
        String listenPortUnparsed = StrUtil.safeString(config.getListenPortUnparsed());
        allowDupsOrig = Boolean.valueOf(config.getAllowingDupTxnsUnparsed());
        allAreStatelessOrig = Boolean.valueOf(config.getAllAreStatelessUnparsed());
        Boolean expectSSLFromClient = Boolean.valueOf(config.getExpectSSLFromClientsUnparsed());

        String basePathUnparsed = config.getBasePathUnparsed();

        // When recording, the target host is used with length(), so the configuration must supply
        // a non-null value in that mode.
        String targetHostUnparsed = config.getTargetHostUnparsed();
        String targetPortUnparsed = config.getTargetPortUnparsed();
        Boolean initiateSSLToServer = Boolean.valueOf(config.getInitiateSSLToServerUnparsed());

        String useGatewayUnparsed = config.getUseGatewayUnparsed();
        Boolean useGateway = Boolean.valueOf(useGatewayUnparsed);

        JPanel main = new JPanel(new BorderLayout());

        // Reporting the preferred size as the minimum keeps GridBagLayout from shrinking this
        // panel when space runs short.
        JPanel visualPanel = new JPanel(new GridBagLayout()) {

            public Dimension getMinimumSize() {
                return super.getPreferredSize();
            }
        };

        visualPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, LAFUtil.getSeparatorColor()));
        GridBagConstraints vgbc = new GridBagConstraints();

        // Row 0 holds the bold captions. Each caption spans several grid columns so it sits
        // centred over its icon in row 1.
        vgbc.gridy = 0;
        vgbc.anchor = GridBagConstraints.CENTER;
        vgbc.weightx = 0.0;
        vgbc.gridwidth = 5;
        vgbc.gridx = 2;
        vgbc.insets = new Insets(10, 0, 0, 0);

        JLabel clientLabel = new JLabel(ModuleL2W.resources.get("autogen.ca.l2w.gui.HTTPTransactionProtocolEditor.str.12"));
        visualPanel.add(setupLabels(clientLabel), vgbc);
        vgbc.gridwidth = 8;
        vgbc.gridx = 7;
        // While recording, the caption follows the gateway flag; otherwise the view is captioned
        // as a virtual server.
        recorderLabel = new JLabel(recording ? (useGateway ? GATEWAY_RECORDER : PROXY_RECORDER) : VIRTUAL_SERVER);
        visualPanel.add(setupLabels(recorderLabel), vgbc);
        if (recording) {
            vgbc.gridwidth = 5;
            vgbc.gridx = 15;
            targetLabel = new JLabel(useGateway ? TARGET_SERVER : ANY_SERVER);
            visualPanel.add(setupLabels(targetLabel), vgbc);
        }
        vgbc.insets = new Insets(5, 1, 0, 0);
        vgbc.gridy++;
        // A gridx of -1 is GridBagConstraints.RELATIVE, so each later add in row 1 takes the next
        // column. A weighted filler opens the row and another closes it, which keeps the icon
        // chain centred.
        vgbc.gridx = -1;
        vgbc.gridwidth = 1;
        vgbc.weightx = 1.0;
        vgbc.insets = new Insets(0, 0, 0, 0);
        visualPanel.add(new JPanel(null), vgbc);
        vgbc.insets = new Insets(0, 5, 5, 5);
        // This dot is both a chain element and the size reference for the empty spacer panels,
        // whose preferred size copies its own.
        final JLabel dot = new MinSizeJLabel(dotIconLarge);
        vgbc.weightx = 0.0;
        visualPanel.add(new JPanel(null) {

            @Override
            public Dimension getPreferredSize() {
                return (dot.getPreferredSize());
            }

            public Dimension getMinimumSize() {
                return super.getPreferredSize();
            }
        }, vgbc);
        visualPanel.add(new JPanel(null) {

            @Override
            public Dimension getPreferredSize() {
                return (dot.getPreferredSize());
            }

            public Dimension getMinimumSize() {
                return super.getPreferredSize();
            }
        }, vgbc);
        visualPanel.add(new JPanel(null) {

            @Override
            public Dimension getPreferredSize() {
                return (dot.getPreferredSize());
            }

            public Dimension getMinimumSize() {
                return super.getPreferredSize();
            }
        }, vgbc);
        visualPanel.add(new MinSizeJLabel(clientIconLarge), vgbc);
        visualPanel.add(dot, vgbc);
        visualPanel.add(new MinSizeJLabel(dotIconLarge), vgbc);
        visualPanel.add(new MinSizeJLabel(dotIconLarge), vgbc);
        visualPanel.add(new MinSizeJLabel(dotIconLarge), vgbc);
        visualPanel.add(new MinSizeJLabel(dotIconLarge), vgbc);
        vgbc.weightx = 0.0;
        // The recorder icon is used while recording; otherwise the virtual service icon.
        final JLabel vs = new MinSizeJLabel(isRecording() ? recorderIconLarge : vsIconLarge);
        // ExpressionLayout centres the icon in its panel; the progress labels are later placed
        // relative to it by name.
        JPanel vsRecorderPanel = new JPanel(new ExpressionLayout());
        vsRecorderPanel.add(vs, "name = 'vs'; place: x = (parent.w - w)/2; y = (parent.h - h)/2");
        vgbc.gridwidth = 2;
        visualPanel.add(vsRecorderPanel, vgbc);
        vgbc.gridwidth = 1;
        // Gateway with SSL to the server gives the locked server icon, gateway without SSL the
        // plain server icon, and no gateway the world icon. This choice sets the mode that save()
        // reads back.
        server = new MinSizeJLabel(useGateway ? (initiateSSLToServer ? secureServerIconLarge : serverIconLarge) : worldIconLarge);
        if (recording) {
            visualPanel.add(new MinSizeJLabel(dotIconLarge), vgbc);
            visualPanel.add(new MinSizeJLabel(dotIconLarge), vgbc);
            visualPanel.add(new MinSizeJLabel(dotIconLarge), vgbc);
            visualPanel.add(new MinSizeJLabel(dotIconLarge), vgbc);
            visualPanel.add(new MinSizeJLabel(dotIconLarge), vgbc);
            visualPanel.add(server, vgbc);
        }
        visualPanel.add(new JPanel(null) {

            @Override
            public Dimension getPreferredSize() {
                return (dot.getPreferredSize());
            }

            public Dimension getMinimumSize() {
                return super.getPreferredSize();
            }
        }, vgbc);
        visualPanel.add(new JPanel(null) {

            @Override
            public Dimension getPreferredSize() {
                return (dot.getPreferredSize());
            }

            public Dimension getMinimumSize() {
                return super.getPreferredSize();
            }
        }, vgbc);
        visualPanel.add(new JPanel(null) {

            @Override
            public Dimension getPreferredSize() {
                return (dot.getPreferredSize());
            }

            public Dimension getMinimumSize() {
                return super.getPreferredSize();
            }
        }, vgbc);

        vgbc.insets = new Insets(0, 0, 0, 0);
        vgbc.weightx = 1.0;
        visualPanel.add(new JPanel(null), vgbc);
        vgbc.insets = new Insets(5, 5, 5, 5);
        vgbc.weightx = 0.0;

        // The listen URL row, left to right: lock label, separator, protocol, host, port field and
        // base path, each in the next grid column.
        vsUrlPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 0.0;
        gbc.gridy = 0;
        gbc.gridx = 0;
        final JLabel vsSecureLabel = new MinSizeJLabel("", insecureUrlIcon, SwingConstants.TRAILING);
        vsUrlPanel.add(vsSecureLabel, gbc);
        gbc.insets = new Insets(0, 0, 0, 0);

        gbc.gridx++;
        vsUrlPanel.add(new JFlowSeparator(vsSecureLabel), gbc);
        gbc.insets = new Insets(0, 5, 0, 0);

        gbc.gridx++;
        vsProtocol = new MinSizeJLabel(expectSSLFromClient ? HTTPS : HTTP, SwingUtilities.RIGHT);
        vsProtocolTip = new L2WBalloonTip(vsProtocol, TOGGLE_PROTOCOL, Orientation.RIGHT_ABOVE, AttachLocation.NORTH);
        ToolTipUtils.balloonToToolTip(vsProtocolTip, 500, 5000);
        vsProtocol.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        vsProtocol.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                if (vsProtocol.isEnabled()) {
                    // The label's current protocol is passed negated, so a click toggles it. For
                    // example, "http" gives true, negated to false, and the label becomes https
                    // with the locked icons.
                    updateURLIconsAndColors(!vsProtocol.getText().equals("http"), vsSecureLabel, vs);
                }
            }
        });
        // The first call passes the current protocol unchanged, only so the icons and colours
        // match it.
        updateURLIconsAndColors(vsProtocol.getText().equals("http"), vsSecureLabel, vs);
        vsUrlPanel.add(vsProtocol, gbc);

        gbc.gridx++;
        // This local label, not the vsHostLabel field, is what this row shows and what the copy
        // button below reads.
        JLabel vsHostLabel = new MinSizeJLabel(LOCALHOST);
        ToolTipUtils.balloonToToolTip(new L2WBalloonTip(vsHostLabel,
            ModuleL2W.resources.get("autogen.ca.l2w.gui.HTTPTransactionProtocolEditor.str.9"), Orientation.RIGHT_ABOVE,
            AttachLocation.NORTH), 500, 5000);
        gbc.insets = new Insets(0, 1, 0, 0);
        vsUrlPanel.add(vsHostLabel, gbc);

        gbc.gridx++;
        // Grouping is off so 8001 is not shown as "8,001". Invalid keystrokes are rejected, and
        // each valid edit commits at once, so getValue follows what is typed within 1 to 65535.
        NumberFormat format = NumberFormat.getIntegerInstance();
        format.setGroupingUsed(false);
        NumberFormatter formatter = new NumberFormatter(format);
        formatter.setValueClass(Integer.class);
        formatter.setMinimum(1);
        formatter.setMaximum(65535);
        formatter.setAllowsInvalid(false);
        formatter.setCommitsOnValidEdit(true);
        vsPortTF = new JFormattedTextField(formatter);
        vsPortTF.setForeground(LAFUtil.getActiveTextFg());
        // 8001 is set first as the fallback. If the configured text does not commit, the
        // ParseException is ignored and the value stays 8001, which is also what safeGetPort falls
        // back to.
        vsPortTF.setValue(8001);
        vsPortTF.setText(listenPortUnparsed);
        try {
            vsPortTF.commitEdit();
        } catch (ParseException e1) {
        }
        // An empty field gets one column so it keeps a visible width; otherwise zero columns lets
        // its preferred width follow the text.
        vsPortTF.setColumns(listenPortUnparsed.length() == 0 ? 1 : 0);
        // The field's own border is moved to vsUrlPanel below, so one border surrounds the whole
        // URL. An empty border with the same insets replaces it while locked.
        vsBorder = vsPortTF.getBorder();
        Insets vsBorderInsets = vsBorder.getBorderInsets(vsPortTF);
        emptyVSBorder = BorderFactory.createEmptyBorder(vsBorderInsets.top,vsBorderInsets.left,vsBorderInsets.bottom,vsBorderInsets.right);
        vsPortTF.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        vsPortTFTip = new L2WBalloonTip(vsPortTF, MODIFY_PORT, Orientation.RIGHT_ABOVE, AttachLocation.NORTH);
        ToolTipUtils.balloonToToolTip(vsPortTFTip, 500, 5000);
        // Resizes the port field to fit its text on every change. The field tracks its last length
        // and last preferred size.
        vsPortTF.getDocument().addDocumentListener(new DocumentListener() {

            private int length = vsPortTF.getText().length();
            private Dimension preferredSize = vsPortTF.getPreferredSize();

            @Override
            public void insertUpdate(DocumentEvent e) {
                resize();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                resize();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                resize();
            }

            private void resize() {
                int oldLength = length;
                boolean lengthZero = vsPortTF.getText().length() == 0;
                // Staying empty changes nothing, so no relayout is done.
                if (oldLength == 0 && lengthZero) {
                    return;
                }
                vsPortTF.setColumns(lengthZero ? 1 : 0);
                length = vsPortTF.getText().length();
                // Going from one character to none keeps the size computed for that one character,
                // so the field does not snap narrower than a single character.
                if (!lengthZero || oldLength != 1) {
                    preferredSize = vsPortTF.getPreferredSize();
                }
                // Setting size and minimum size, then revalidating the row, makes the grid lay out
                // with the new width at once instead of waiting for another layout pass.
                vsPortTF.setSize(preferredSize);
                vsPortTF.setMinimumSize(preferredSize);
                vsUrlPanel.revalidate();
                vsUrlPanel.repaint();
            }
        });
        vsUrlPanel.add(vsPortTF, gbc);
        gbc.gridx++;
        JLabel vsBasePathLabel = new MinSizeJLabel(basePathUnparsed);
        ToolTipUtils.balloonToToolTip(new L2WBalloonTip(vsBasePathLabel,
            ModuleL2W.resources.get("autogen.ca.l2w.gui.HTTPTransactionProtocolEditor.str.10"), Orientation.RIGHT_ABOVE,
            AttachLocation.NORTH), 500, 5000);
        vsUrlPanel.add(vsBasePathLabel, gbc);
        // Host and base path are fixed labels, so clicking them moves the focus to the port field.
        vsHostLabel.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                vsPortTF.requestFocus();
            }
        });
        vsBasePathLabel.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                vsPortTF.requestFocus();
            }
        });

        // Created even when not recording, so later references to it find a panel; only recording
        // fills it.
        serverUrlPanel = new CrazySizePanel(new GridBagLayout()) {
        };

        JButton copy = ButtonManagerL2W.makeSmallGrayButton(
            ModuleL2W.resources.get("autogen.ca.l2w.gui.HTTPTransactionProtocolEditor.str.18"), null, e -> {
                StringSelection selection = new StringSelection(vsProtocol.getText() + vsHostLabel.getText() + safeGetPort()
                    + StrUtil.safeString(vsBasePathLabel.getText()));
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                clipboard.setContents(selection, selection);
            });
        ToolTipUtils.balloonToToolTip(new L2WBalloonTip(copy,
            ModuleL2W.resources.get("autogen.ca.l2w.gui.HTTPTransactionProtocolEditor.str.11"), Orientation.RIGHT_ABOVE,
            AttachLocation.NORTH), 500, 5000);
        copy.setBorder(BorderFactory.createEmptyBorder());

        withCopyPanel = new CrazySizePanel(new BorderLayout(5, 0)) {
        };
        withCopyPanel.add(vsUrlPanel, BorderLayout.CENTER);
        withCopyPanel.add(copy, BorderLayout.EAST);
        vgbc.gridy++;
        vgbc.gridwidth = 8;
        vgbc.gridx = 7;
        visualPanel.add(withCopyPanel, vgbc);
        // The row takes the port field's original border and background, so the row of labels and
        // field looks like one text field.
        vsUrlPanel.setBorder(vsBorder);
        vsUrlPanel.setBackground(vsPortTF.getBackground());

        // Recording adds the target URL row: lock label, separator, protocol, "://", host field,
        // ":" and port field.
        if (recording) {
            gbc = new GridBagConstraints();
            gbc.insets = new Insets(0, 0, 0, 0);
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 0.0;
            gbc.gridy = 0;
            gbc.gridx = 0;
            final JLabel serverSecureLabel = new MinSizeJLabel("", insecureUrlIcon, SwingConstants.TRAILING);
            serverUrlPanel.add(serverSecureLabel, gbc);
            gbc.insets = new Insets(0, 0, 0, 0);

            gbc.gridx++;
            serverUrlPanel.add(new JFlowSeparator(serverSecureLabel), gbc);
            gbc.insets = new Insets(0, 5, 0, 0);

            gbc.gridx++;
            serverProtocol = new MinSizeJLabel(initiateSSLToServer ? HTTPS : HTTP, SwingUtilities.RIGHT);
            serverProtocolTip = new L2WBalloonTip(serverProtocol, TOGGLE_PROTOCOL, Orientation.RIGHT_ABOVE,
                AttachLocation.NORTH);
            ToolTipUtils.balloonToToolTip(serverProtocolTip, 500, 5000);
            serverProtocol.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            serverProtocol.addMouseListener(new MouseAdapter() {

                @Override
                public void mousePressed(MouseEvent e) {
                    if (serverProtocol.isEnabled()) {
                        // The same negation trick as the listen protocol toggles the target
                        // between http and https.
                        updateURLIconsAndColors2(!serverProtocol.getText().equals("http"), serverSecureLabel, server);
                    }
                }
            });
            updateURLIconsAndColors2(serverProtocol.getText().equals("http"), serverSecureLabel, server);
            serverUrlPanel.add(serverProtocol, gbc);

            gbc.gridx++;
            JLabel serverHostLabel = new MinSizeJLabel(PREHOST);
            gbc.insets = new Insets(0, 1, 0, 0);
            serverUrlPanel.add(serverHostLabel, gbc);

            gbc.gridx++;
            serverHostTF = new JTextField(targetHostUnparsed);
            serverHostTF.setForeground(LAFUtil.getActiveTextFg());
            // Zero columns lets the width follow the host text; an empty host keeps one column.
            serverHostTF.setColumns(targetHostUnparsed.length() == 0 ? 1 : 0);
            serverHostTF.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            serverHostTFTip = new L2WBalloonTip(serverHostTF, MODIFY_TARGET_HOST, Orientation.RIGHT_ABOVE, AttachLocation.NORTH);
            ToolTipUtils.balloonToToolTip(serverHostTFTip, 500, 5000);
            serverHostTF.getDocument().addDocumentListener(new DocumentListener() {

                private int length = serverHostTF.getText().length();
                private Dimension preferredSize = serverHostTF.getPreferredSize();

                @Override
                public void insertUpdate(DocumentEvent e) {
                    resize();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    resize();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    resize();
                }

                private void resize() {
                    int oldLength = length;
                    boolean lengthZero = serverHostTF.getText().length() == 0;
                    if (oldLength == 0 && lengthZero) {
                        return;
                    }
                    serverHostTF.setColumns(lengthZero ? 1 : 0);
                    length = serverHostTF.getText().length();
                    if (!lengthZero || oldLength != 1) {
                        preferredSize = serverHostTF.getPreferredSize();
                    }
                    serverHostTF.setSize(preferredSize);
                    serverHostTF.setMinimumSize(preferredSize);
                    serverUrlPanel.revalidate();
                    serverUrlPanel.repaint();
                }
            });
            serverUrlPanel.add(serverHostTF, gbc);

            gbc.gridx++;
            JLabel serverPostHostLabel = new MinSizeJLabel(POSTHOST);
            serverUrlPanel.add(serverPostHostLabel, gbc);

            gbc.gridx++;
            NumberFormat serverFormat = NumberFormat.getIntegerInstance();
            serverFormat.setGroupingUsed(false);
            NumberFormatter serverFormatter = new NumberFormatter(serverFormat);
            serverFormatter.setValueClass(Integer.class);
            serverFormatter.setMinimum(1);
            serverFormatter.setMaximum(65535);
            serverFormatter.setAllowsInvalid(false);
            serverFormatter.setCommitsOnValidEdit(true);
            serverPortTF = new JFormattedTextField(serverFormatter);
            serverPortTF.setForeground(LAFUtil.getActiveTextFg());
            // The default follows the protocol, 80 for http and 443 for https. It stays in place
            // when the configured port text does not commit.
            serverPortTF.setValue(serverProtocol.getText().equals("http") ? 80 : 443);
            serverPortTF.setText(targetPortUnparsed);
            try {
                serverPortTF.commitEdit();
            } catch (ParseException e1) {
            }
            serverPortTF.setColumns(targetPortUnparsed.length() == 0 ? 1 : 0);
            serverBorder = serverPortTF.getBorder();
            Insets borderInsets = serverBorder.getBorderInsets(serverPortTF);
            emptyServerBorder = BorderFactory.createEmptyBorder(borderInsets.top, borderInsets.left, borderInsets.bottom,
                borderInsets.right);
            serverPortTF.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            serverPortTFTip = new L2WBalloonTip(serverPortTF, MODIFY_PORT, Orientation.RIGHT_ABOVE, AttachLocation.NORTH);
            ToolTipUtils.balloonToToolTip(serverPortTFTip, 500, 5000);
            serverPortTF.getDocument().addDocumentListener(new DocumentListener() {

                private int length = serverPortTF.getText().length();
                private Dimension preferredSize = serverPortTF.getPreferredSize();

                @Override
                public void insertUpdate(DocumentEvent e) {
                    resize();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    resize();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    resize();
                }

                private void resize() {
                    int oldLength = length;
                    boolean lengthZero = serverPortTF.getText().length() == 0;
                    if (oldLength == 0 && lengthZero) {
                        return;
                    }
                    serverPortTF.setColumns(lengthZero ? 1 : 0);
                    length = serverPortTF.getText().length();
                    if (!lengthZero || oldLength != 1) {
                        preferredSize = serverPortTF.getPreferredSize();
                    }
                    serverPortTF.setSize(preferredSize);
                    serverPortTF.setMinimumSize(preferredSize);
                    serverUrlPanel.revalidate();
                    serverUrlPanel.repaint();
                }
            });
            serverUrlPanel.add(serverPortTF, gbc);

            // Clicking the "://" label focuses the host field.
            serverHostLabel.addMouseListener(new MouseAdapter() {

                @Override
                public void mousePressed(MouseEvent e) {
                    serverHostTF.requestFocus();
                }
            });

            // The bindings use both serverHostTF and serverPortTF, so they are installed only
            // after both fields exist.
            setupKeyBindings();
            vgbc.gridwidth = 7;
            vgbc.gridx = 14;
            visualPanel.add(serverUrlPanel, vgbc);

            progress0 = new JLabel();
            // Progress labels sit 18 pixels either side of the recorder icon's centre and stay
            // blank until startProgress.
            vsRecorderPanel.add(progress0, "name = 'p0'; x = vs.x + vs.w/2 - w - 18; y = vs.y + (vs.h - h)/2");
            progress1 = new JLabel();
            vsRecorderPanel.add(progress1, "name = 'p1'; x = vs.x + vs.w/2 + 18; y = vs.y + (vs.h - h)/2");
            if (recording) {
                vgbc.gridy++;
                vgbc.gridx = 0;
                // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the buttons take the rest
                // of their row below the URLs.
                vgbc.gridwidth = 0;
                vgbc.anchor = GridBagConstraints.CENTER;
                vgbc.insets = new Insets(5, 0, 0, 0);
                if (startButton != null) {
                    visualPanel.add(startButton, vgbc);
                }
                if (stopButton != null) {
                    visualPanel.add(stopButton, vgbc);
                }
            }
            // The target row shows only in gateway mode; the Alt-click handler flips this
            // visibility.
            serverUrlPanel.setVisible(useGateway);
            serverUrlPanel.setBorder(serverBorder);
            serverUrlPanel.setBackground(serverPortTF.getBackground());
        }

        JPanel propertiesContent = new JPanel(new GridBagLayout());
        propertiesContent.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        propertiesContent.setLayout(new GridBagLayout());
        propertiesContent.setOpaque(false);

        GridBagConstraints gbc2 = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.BASELINE_LEADING,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
        gbc2.insets = new Insets(0, 0, 0, 0);
        propertiesContent.add(new LisaLabel(ModuleL2W.resources.get("autogen.ca.l2w.gui.HTTPTransactionProtocolEditor.str.13")),
            gbc2);
        gbc2.gridx++;
        gbc2.weightx = 1.0;
        gbc2.fill = GridBagConstraints.HORIZONTAL;
        gbc2.insets = new Insets(0, 5, 0, 0);
        // Both check boxes start from the configuration. They are disabled when
        // Environment.isL2w() is true, and in that case save() does not write them back.
        allowDupsCheckBox = new JCheckBox((String) null, allowDupsOrig);
        allowDupsCheckBox.setEnabled(!Environment.isL2w());
        propertiesContent.add(allowDupsCheckBox, gbc2);
        gbc2.gridy++;
        gbc2.gridx = 0;
        gbc2.fill = GridBagConstraints.HORIZONTAL;
        gbc2.insets = new Insets(5, 0, 0, 0);
        propertiesContent.add(new LisaLabel(ModuleL2W.resources.get("autogen.ca.l2w.gui.HTTPTransactionProtocolEditor.str.14")),
            gbc2);
        gbc2.gridx++;
        gbc2.weightx = 1.0;
        gbc2.weighty = 1.0;
        gbc2.fill = GridBagConstraints.BOTH;
        gbc2.insets = new Insets(5, 5, 0, 0);
        allAreStatelessCheckBox = new JCheckBox((String) null, allAreStatelessOrig);
        allAreStatelessCheckBox.setEnabled(!Environment.isL2w());
        propertiesContent.add(allAreStatelessCheckBox, gbc2);
        // The Current flags capture the state right after building.
        allowDupsCurrent = allowDupsCheckBox.isSelected();
        allAreStatelessCurrent = allAreStatelessCheckBox.isSelected();

        ActionListener propertiesAction = e -> {

            BalloonTip propertiesDialog = new L2WBalloonTip(vsRecorderPanel, propertiesContent, () -> {
                allowDupsCurrent = allowDupsCheckBox.isSelected();
                allAreStatelessCurrent = allAreStatelessCheckBox.isSelected();
                return (true);
            }, () -> {
                allowDupsCheckBox.setSelected(allowDupsCurrent);
                allAreStatelessCheckBox.setSelected(allAreStatelessCurrent);
            }, Orientation.RIGHT_BELOW);
            allowDupsCurrent = allowDupsCheckBox.isSelected();
            allAreStatelessCurrent = allAreStatelessCheckBox.isSelected();
            propertiesDialog.setVisible(true);
        };
        // Alt-click toggles between gateway and proxy recording.
        vsRecorderPanel.addMouseListener(new MouseAdapter() {

            public void mousePressed(MouseEvent e) {
                if (isRecording() && (e.getModifiers() & MouseEvent.ALT_MASK) != 0) {
                    // The mode is read from the server icon's identity, and every mode-dependent
                    // widget is flipped together. For example, from the world icon: gateway is
                    // false, so the server icon follows the target protocol, the captions become
                    // the gateway recorder and target server, and the target row appears.
                    boolean gateway = server.getIcon() != worldIconLarge;
                    server.setIcon(gateway ? worldIconLarge
                        : (serverProtocol.getText().equals("http") ? serverIconLarge : secureServerIconLarge));
                    recorderLabel.setText(recording ? (gateway ? PROXY_RECORDER : GATEWAY_RECORDER) : VIRTUAL_SERVER);
                    targetLabel.setText(gateway ? ANY_SERVER : TARGET_SERVER);
                    serverUrlPanel.setVisible(!gateway);
                }
            }
        });
        // The lock label of the listen URL opens the certificate balloon when pressed.
        buildCertBrowser(vsSecureLabel);

        ClientUtils.LisaPlainTitlePanel comp = ProjectListPanel
            .setupTitle(ModuleL2W.resources.get("autogen.ca.l2w.gui.HTTPTransactionProtocolEditor.str.15"), false);
        comp.setBackground(LAFUtil.getSeparatorColor());
        main.add(comp, BorderLayout.NORTH);
        main.add(visualPanel, BorderLayout.CENTER);

        return main;
    }

    /**
     * Returns the same label in bold so it can be added in one expression.
     */
    private Component setupLabels(JLabel clientLabel) {
        clientLabel.setFont(clientLabel.getFont().deriveFont(Font.BOLD));
        return clientLabel;
    }

    /**
     * Builds the virtual-service view. It registers the heartbeat listener, reads the listen
     * settings, builds the protocol combo, host, port and base path row, and adds the copy button.
     * The VSE chooser is attached only if the registry session is valid now; later changes arrive
     * through the listener. The start or stop button from the arguments is placed below.
     */
    public JComponent getVirtualServiceEditorComponent(final IGatherModelRunArguments arguments) {

        registerEvent(arguments);

        String listenPortUnparsed = StrUtil.safeString(config.getListenPortUnparsed());
        allowDupsOrig = Boolean.valueOf(config.getAllowingDupTxnsUnparsed());
        allAreStatelessOrig = Boolean.valueOf(config.getAllAreStatelessUnparsed());
        Boolean expectSSLFromClient = Boolean.valueOf(config.getExpectSSLFromClientsUnparsed());

        JPanel main = new JPanel(new BorderLayout());

        JPanel visualPanel = new JPanel(new GridBagLayout()) {

            public Dimension getMinimumSize() {
                return super.getPreferredSize();
            }
        };
        // The five dots share one sub-panel with weight 1, so they are spaced across it as a
        // single cell between the client and virtual service icons.
        JPanel dotsPanel = new JPanel(new GridBagLayout()) {

            public Dimension getMinimumSize() {
                return super.getPreferredSize();
            }
        };
        GridBagConstraints dotsVgbc = new GridBagConstraints();
        dotsVgbc.gridy = 0;
        dotsVgbc.anchor = GridBagConstraints.CENTER;
        dotsVgbc.weightx = 1.0;
        dotsVgbc.insets = new Insets(10, 5, 5, 5);
        dotsPanel.add(new MinSizeJLabel(dotIconLarge), dotsVgbc);
        dotsPanel.add(new MinSizeJLabel(dotIconLarge), dotsVgbc);
        dotsPanel.add(new MinSizeJLabel(dotIconLarge), dotsVgbc);
        dotsPanel.add(new MinSizeJLabel(dotIconLarge), dotsVgbc);
        dotsPanel.add(new MinSizeJLabel(dotIconLarge), dotsVgbc);

        visualPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, LAFUtil.getSeparatorColor()));
        GridBagConstraints vgbc = new GridBagConstraints();

        // Captions go in columns 1 and 3, above the client icon and the virtual service icon.
        vgbc.gridy = 0;
        vgbc.anchor = GridBagConstraints.CENTER;
        vgbc.gridwidth = 1;
        vgbc.gridx = 1;
        vgbc.insets = new Insets(10, 0, 0, 0);

        JLabel clientLabel = new JLabel(ModuleL2W.resources.get("autogen.ca.l2w.gui.HTTPTransactionProtocolEditor.str.12"));
        visualPanel.add(setupLabels(clientLabel), vgbc);
        vgbc.insets = new Insets(10, 0, 0, 0);
        vgbc.gridwidth = 1;
        vgbc.gridx = 3;
        recorderLabel = new JLabel(VIRTUAL_SERVER);
        visualPanel.add(setupLabels(recorderLabel), vgbc);

        vgbc.gridy++;
        vgbc.gridx = -1;
        vgbc.insets = new Insets(0, 0, 0, 0);
        vgbc.weightx = 1.0;
        visualPanel.add(new JPanel(null), vgbc);
        vgbc.insets = new Insets(10, 5, 5, 5);
        new MinSizeJLabel(dotIconLarge);
        vgbc.weightx = 0.0;
        visualPanel.add(new MinSizeJLabel(clientIconLarge), vgbc);
        visualPanel.add(dotsPanel, vgbc);
        vgbc.weightx = 0.0;
        JLabel vs = new MinSizeJLabel(vsIconLarge);
        visualPanel.add(vs, vgbc);
        vgbc.weightx = 1.0;
        visualPanel.add(new JPanel(null), vgbc);

        vgbc.weightx = 0.0;
        vsUrlPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 0.0;
        gbc.gridy = 0;
        gbc.gridx = 0;
        final JLabel vsSecureLabel = new MinSizeJLabel("", insecureUrlIcon, SwingConstants.TRAILING);
        vsUrlPanel.add(vsSecureLabel, gbc);
        gbc.insets = new Insets(0, 5, 0, 0);
        gbc.gridx++;
        // In this layout the protocol label is never added to the panel. It only holds the current
        // protocol text that save() and the copy action read, kept in step by the combo listener.
        vsProtocol = new MinSizeJLabel(expectSSLFromClient ? HTTPS : HTTP, SwingUtilities.RIGHT);
        vsProtocolText = new JTextField(expectSSLFromClient ? HTTPS : HTTP);
        vsProtocolText.setBorder(BorderFactory.createEmptyBorder());

        String items[] = { "http", "https" };
        vsProtocolComboBox = new JComboBox(items);
        vsProtocolComboBox.setForeground(LAFUtil.getActiveTextFg());
        // Index 1 is "https" and index 0 is "http", matching the order of the items array.
        vsProtocolComboBox.setSelectedIndex(expectSSLFromClient ? 1 : 0);
        vsProtocol.setText((String) vsProtocolComboBox.getSelectedItem());
        vsProtocolText.setText((String) vsProtocolComboBox.getSelectedItem());
        // A selection change copies the protocol into the hidden label and the text field, then
        // updates the lock label and the service icon to match.
        vsProtocolComboBox.addActionListener(e -> {
            Object selectedItem = vsProtocolComboBox.getSelectedItem();
            if (selectedItem instanceof String) {
                vsProtocol.setText((String) vsProtocolComboBox.getSelectedItem());
                vsProtocolText.setText((String) vsProtocolComboBox.getSelectedItem());
                updateURLIconsAndColors(vsProtocol.getText().equals("http"), vsSecureLabel, vs);
            }
        });

        vsProtocolTip = new L2WBalloonTip(vsProtocolText, TOGGLE_PROTOCOL, Orientation.RIGHT_ABOVE, AttachLocation.NORTH);
        ToolTipUtils.balloonToToolTip(vsProtocolTip, 500, 5000);

        vsProtocolTipComboBox = new L2WBalloonTip(vsProtocolComboBox, TOGGLE_PROTOCOL, Orientation.RIGHT_ABOVE,
            AttachLocation.NORTH);
        ToolTipUtils.balloonToToolTip(vsProtocolTipComboBox, 500, 5000);

        updateURLIconsAndColors(vsProtocol.getText().equals("http"), vsSecureLabel, vs);
        // The combo shows while editable. setEditable(false) swaps in the text field with a
        // disabled colour.
        vsProtocolComboBox.setVisible(true);
        vsProtocolText.setVisible(false);

        // Both go in the same grid cell; only one is visible at a time.
        vsUrlPanel.add(vsProtocolComboBox, gbc);
        vsUrlPanel.add(vsProtocolText, gbc);

        gbc.gridx++;
        // Assigned to the field, so CopyUrl, the chooser radios and the registry listener change
        // and read this label.
        vsHostLabel = new JLabel(LOCALHOST);
        ToolTipUtils.balloonToToolTip(new L2WBalloonTip(vsHostLabel,
            ModuleL2W.resources.get("autogen.ca.l2w.gui.HTTPTransactionProtocolEditor.str.9"), Orientation.RIGHT_ABOVE,
            AttachLocation.NORTH), 500, 5000);

        gbc.insets = new Insets(0, 1, 0, 0);
        vsUrlPanel.add(vsHostLabel, gbc);

        gbc.gridx++;

        NumberFormat format = NumberFormat.getIntegerInstance();
        format.setGroupingUsed(false);
        NumberFormatter formatter = new NumberFormatter(format);
        formatter.setValueClass(Integer.class);
        formatter.setMinimum(1);
        formatter.setMaximum(65535);
        formatter.setAllowsInvalid(false);
        formatter.setCommitsOnValidEdit(true);

        vsPortTF = new JFormattedTextField(formatter);
        vsPortTF.setForeground(LAFUtil.getActiveTextFg());

        vsPortTF.setValue(8001);
        vsPortTF.setText(listenPortUnparsed);
        try {
            vsPortTF.commitEdit();
        } catch (ParseException e1) {
        }
        vsPortTF.setColumns(listenPortUnparsed.length() == 0 ? 1 : 0);
        // Unlike the recorder layout, the field keeps its own border here; it is saved so
        // setEditable(true) can restore it after locking.
        orgVsPortTFborder = vsPortTF.getBorder();

        vsPortTFTip = new L2WBalloonTip(vsPortTF, MODIFY_PORT, Orientation.RIGHT_ABOVE, AttachLocation.NORTH);

        ToolTipUtils.balloonToToolTip(vsPortTFTip, 500, 5000);

        vsPortTF.getDocument().addDocumentListener(new DocumentListener() {

            private int length = vsPortTF.getText().length();
            private Dimension preferredSize = vsPortTF.getPreferredSize();

            @Override
            public void insertUpdate(DocumentEvent e) {
                resize();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                resize();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                resize();
            }

            private void resize() {
                int oldLength = length;
                boolean lengthZero = vsPortTF.getText().length() == 0;
                if (oldLength == 0 && lengthZero) {
                    return;
                }
                vsPortTF.setColumns(lengthZero ? 1 : 0);
                length = vsPortTF.getText().length();
                if (!lengthZero || oldLength != 1) {
                    preferredSize = vsPortTF.getPreferredSize();
                }
                vsPortTF.setSize(preferredSize);
                vsPortTF.setMinimumSize(preferredSize);
                vsUrlPanel.revalidate();
                vsUrlPanel.repaint();
            }
        });
        vsUrlPanel.add(vsPortTF, gbc);
        gbc.gridx++;
        vsBasePathLabel = new JLabel(config.getBasePathUnparsed());
        ToolTipUtils.balloonToToolTip(new L2WBalloonTip(vsBasePathLabel,
            ModuleL2W.resources.get("autogen.ca.l2w.gui.HTTPTransactionProtocolEditor.str.10"),
            Orientation.RIGHT_ABOVE, AttachLocation.NORTH), 500, 5000);
        vsUrlPanel.add(vsBasePathLabel, gbc);
        vsHostLabel.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                vsPortTF.requestFocus();
            }
        });
        vsBasePathLabel.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                vsPortTF.requestFocus();
            }
        });

        // Copying goes through the shared CopyUrl listener. That listener acts only on the COPYURL
        // command and respects the chooser's current choice.
        copy = ButtonManagerL2W.makeSmallGrayButton(
            ModuleL2W.resources.get("autogen.ca.l2w.gui.HTTPTransactionProtocolEditor.str.18"), null, null);
        copy.setActionCommand(COPYURL);
        copy.addActionListener(copyUrl);
        copy.setHorizontalTextPosition(SwingConstants.TRAILING);
        copy.setVerticalTextPosition(SwingConstants.CENTER);
        copy.setBorder(BorderFactory.createEmptyBorder());
        ToolTipUtils.balloonToToolTip(new L2WBalloonTip(copy,
            ModuleL2W.resources.get("autogen.ca.l2w.gui.HTTPTransactionProtocolEditor.str.11"), Orientation.RIGHT_ABOVE,
            AttachLocation.NORTH), 500, 5000);

        withCopyPanel = new CrazySizePanel(new BorderLayout(5, 0)) {
        };
        withCopyPanel.add(vsUrlPanel, BorderLayout.CENTER);
        withCopyPanel.add(copy, BorderLayout.EAST);

        vgbc.gridy++;
        // The chooser is attached only if the session is valid at build time; connect and
        // disconnect events attach or detach it later.
        if (L2WRegistryHeartBeat.retrieveInstance().isRegistryUserSessionValid()) {
            isRadioPanelEnabled = true;
            vseRadioPanel = getVSEPanel(arguments);
            withCopyPanel.add(vseRadioPanel, BorderLayout.SOUTH);
        }
        vgbc.insets = new Insets(0, 0, 0, 0);
        vgbc.gridwidth = 3;
        vgbc.gridx = 1;

        visualPanel.add(withCopyPanel, vgbc);
        vgbc.gridy++;
        // The start or stop button from the arguments goes in column 2 two rows below the URL row,
        // followed by a strut with a preferred size of 10 by 15 pixels for spacing.
        if (arguments.getStartStopButton() != null) {
            vgbc.insets = new Insets(0, 0, 5, 0);
            vgbc.gridx = 2;
            vgbc.gridy++;
            vgbc.gridwidth = 1;
            visualPanel.setComponentZOrder(arguments.getStartStopButton(), 0);
            visualPanel.add(arguments.getStartStopButton(), vgbc);

            JPanel strut = new JPanel(null);
            strut.setOpaque(false);
            strut.setSize(new Dimension(10,10));
            strut.setPreferredSize(new Dimension(10,15));
            visualPanel.add(strut, vgbc);
        }

        JPanel propertiesContent = new JPanel(new GridBagLayout());
        propertiesContent.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        propertiesContent.setLayout(new GridBagLayout());
        propertiesContent.setOpaque(false);

        GridBagConstraints gbc2 = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.BASELINE_LEADING,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
        gbc2.insets = new Insets(0, 0, 0, 0);
        propertiesContent.add(new LisaLabel(ModuleL2W.resources.get("autogen.ca.l2w.gui.HTTPTransactionProtocolEditor.str.13")),
            gbc2);
        gbc2.gridx++;
        gbc2.weightx = 1.0;
        gbc2.fill = GridBagConstraints.HORIZONTAL;
        gbc2.insets = new Insets(0, 5, 0, 0);
        // save() reads both check boxes, so they are created here from the configuration values
        // even in this layout.
        allowDupsCheckBox = new JCheckBox((String) null, allowDupsOrig);
        allowDupsCheckBox.setEnabled(!Environment.isL2w());
        propertiesContent.add(allowDupsCheckBox, gbc2);
        gbc2.gridy++;
        gbc2.gridx = 0;
        gbc2.fill = GridBagConstraints.HORIZONTAL;
        gbc2.insets = new Insets(5, 0, 0, 0);
        propertiesContent.add(new LisaLabel(ModuleL2W.resources.get("autogen.ca.l2w.gui.HTTPTransactionProtocolEditor.str.14")),
            gbc2);
        gbc2.gridx++;
        gbc2.weightx = 1.0;
        gbc2.weighty = 1.0;
        gbc2.fill = GridBagConstraints.BOTH;
        gbc2.insets = new Insets(5, 5, 0, 0);
        allAreStatelessCheckBox = new JCheckBox((String) null, allAreStatelessOrig);
        allAreStatelessCheckBox.setEnabled(!Environment.isL2w());
        propertiesContent.add(allAreStatelessCheckBox, gbc2);
        allowDupsCurrent = allowDupsCheckBox.isSelected();
        allAreStatelessCurrent = allAreStatelessCheckBox.isSelected();
        // The lock label in this view also opens the certificate balloon.
        buildCertBrowser(vsSecureLabel);

        ClientUtils.LisaPlainTitlePanel comp = ProjectListPanel
            .setupTitle(ModuleL2W.resources.get("autogen.ca.l2w.gui.HTTPTransactionProtocolEditor.str.15"), false);
        comp.setBackground(LAFUtil.getSeparatorColor());
        main.add(comp, BorderLayout.NORTH);

        main.add(visualPanel, BorderLayout.CENTER);

        return main;
    }

    /**
     * Lets the arrow keys move between the target host and port fields. Right arrow at the end of
     * the host text jumps to the start of the port field, and left arrow at the start of the port
     * field jumps to the end of the host text. Elsewhere the key runs the action it was bound to
     * before these bindings were installed.
     */
    public void setupKeyBindings() {

        String keyStrokeAndKey = "jump-port-tf";
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0);
        // The previous binding for the key is fetched before it is replaced, so the new action can
        // delegate to it when the caret is not at the edge.
        final Object existingKey = serverHostTF.getInputMap(JComponent.WHEN_FOCUSED).get(keyStroke);
        serverHostTF.getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke, keyStrokeAndKey);
        serverHostTF.getActionMap().put(keyStrokeAndKey, new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                int caretPosition = serverHostTF.getCaretPosition();
                int length = serverHostTF.getText().length();
                // Only a caret at the very end jumps. For example, with host "abc" the caret must
                // be at 3; at 1 the usual caret move runs instead.
                if (caretPosition == length) {
                    serverPortTF.setCaretPosition(0);
                    serverPortTF.requestFocus();
                } else {
                    serverHostTF.getActionMap().get(existingKey).actionPerformed(e);
                }
            }
        });
        // Same jump for the keypad right arrow.
        String keyStrokeAndKey1 = "jump-port-tf1";
        KeyStroke keyStroke1 = KeyStroke.getKeyStroke(KeyEvent.VK_KP_RIGHT, 0);
        final Object existingKey1 = serverHostTF.getInputMap(JComponent.WHEN_FOCUSED).get(keyStroke1);
        serverHostTF.getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke1, keyStrokeAndKey1);
        serverHostTF.getActionMap().put(keyStrokeAndKey1, new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                int caretPosition = serverHostTF.getCaretPosition();
                int length = serverHostTF.getText().length();
                if (caretPosition == length) {
                    serverPortTF.setCaretPosition(0);
                    serverPortTF.requestFocus();
                } else {
                    serverHostTF.getActionMap().get(existingKey1).actionPerformed(e);
                }
            }
        });

        // Left arrow on the port field jumps back to the host field when the caret is at position
        // 0.
        String keyStrokeAndKey2 = "jump-host-tf";
        KeyStroke keyStroke2 = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0);
        Object existingKey2 = serverPortTF.getInputMap(JComponent.WHEN_FOCUSED).get(keyStroke2);
        serverPortTF.getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke2, keyStrokeAndKey2);
        serverPortTF.getActionMap().put(keyStrokeAndKey2, new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                int caretPosition = serverPortTF.getCaretPosition();
                final int length = serverPortTF.getText().length();
                if (caretPosition == 0) {
                    serverHostTF.setCaretPosition(serverHostTF.getText().length());
                    serverHostTF.requestFocus();
                } else {
                    serverPortTF.getActionMap().get(existingKey2).actionPerformed(e);
                }
            }
        });

        // Keypad left arrow does the same.
        String keyStrokeAndKey3 = "jump-host-tf1";
        KeyStroke keyStroke3 = KeyStroke.getKeyStroke(KeyEvent.VK_KP_LEFT, 0);
        Object existingKey3 = serverPortTF.getInputMap(JComponent.WHEN_FOCUSED).get(keyStroke3);
        serverPortTF.getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke3, keyStrokeAndKey3);
        serverPortTF.getActionMap().put(keyStrokeAndKey3, new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                int caretPosition = serverPortTF.getCaretPosition();
                final int length = serverPortTF.getText().length();
                if (caretPosition == 0) {
                    serverHostTF.setCaretPosition(serverHostTF.getText().length());
                    serverHostTF.requestFocus();
                } else {
                    serverPortTF.getActionMap().get(existingKey3).actionPerformed(e);
                }
            }
        });

    }

    /**
     * A true argument means http. The protocol label, lock icon, lock text and colours switch
     * together, and the service icon becomes its locked form for https, as the recorder or the
     * virtual service variant depending on recording.
     */
    private void updateURLIconsAndColors(final boolean newProtocolHttp, final JLabel secureLabel, final JLabel vs) {
        vsProtocol.setText(newProtocolHttp ? HTTP : HTTPS);
        vsProtocol.setForeground(newProtocolHttp ? NOT_SECURE_COLOR : SECURE_COLOR);
        secureLabel.setIcon(newProtocolHttp ? insecureUrlIcon : secureUrlIcon);
        secureLabel.setText(newProtocolHttp ? NOT_SECURE : SECURE);
        secureLabel.setForeground(newProtocolHttp ? NOT_SECURE_COLOR : SECURE_COLOR);
        vs.setIcon(newProtocolHttp ? (isRecording() ? recorderIconLarge : vsIconLarge)
            : (isRecording() ? recorderSecureIconLarge : vsSecureIconLarge));
    }

    /**
     * Target-server counterpart of updateURLIconsAndColors. It updates the server protocol and its
     * lock label, and changes the server icon only in gateway mode.
     */
    private void updateURLIconsAndColors2(final boolean newProtocolHttp, final JLabel secureLabel, final JLabel server) {
        serverProtocol.setText(newProtocolHttp ? HTTP : HTTPS);
        serverProtocol.setForeground(newProtocolHttp ? NOT_SECURE_COLOR : SECURE_COLOR);
        secureLabel.setIcon(newProtocolHttp ? insecureUrlIcon : secureUrlIcon);
        secureLabel.setText(newProtocolHttp ? NOT_SECURE : SECURE);
        secureLabel.setForeground(newProtocolHttp ? NOT_SECURE_COLOR : SECURE_COLOR);
        if (server.getIcon() != worldIconLarge) { // Don't update when in any mode.
            server.setIcon(newProtocolHttp ? serverIconLarge : secureServerIconLarge);
        }
    }

    /**
     * Gives the lock label a hand cursor and a tooltip. Pressing it opens a balloon with a caption
     * and, on Windows and macOS only, a button that shows root.crt under the home directory in the
     * system file browser.
     */
    private void buildCertBrowser(final JLabel secureLabel) {
        secureLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        ToolTipUtils.balloonToToolTip(new L2WBalloonTip(secureLabel,
            ModuleL2W.resources.get("autogen.ca.l2w.gui.HTTPTransactionProtocolEditor.str.16"), Orientation.RIGHT_ABOVE,
            AttachLocation.NORTH), 500, 5000);

        JPanel sslContent = new JPanel(new GridBagLayout());
        sslContent.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        sslContent.setLayout(new GridBagLayout());
        sslContent.setOpaque(false);

        GridBagConstraints gbc3 = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.BASELINE_LEADING,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
        gbc3.insets = new Insets(0, 0, 0, 0);
        sslContent.add(new LisaLabel(ModuleL2W.resources.get("autogen.ca.l2w.gui.HTTPTransactionProtocolEditor.str.17")), gbc3);
        gbc3.gridx++;
        gbc3.weightx = 1.0;
        gbc3.fill = GridBagConstraints.HORIZONTAL;
        gbc3.insets = new Insets(0, 5, 0, 0);
        // Inside this branch the default caption is always replaced, by the Windows or the macOS
        // variant.
        if (OSUtils.isOSX() || OSUtils.isWindows()) {
            String name = ModuleCore.resources.get("autogen.gui.ProjectTreePanel.ProjectTreeMouseListener.str.2");
            if (OSUtils.isWindows()) {
                name = ModuleCore.resources.get("autogen.gui.ProjectTreePanel.ProjectTreeMouseListener.str.0");
            } else if (OSUtils.isOSX()) {
                name = ModuleCore.resources.get("autogen.gui.ProjectTreePanel.ProjectTreeMouseListener.str.1");
            }

            JButton reveal = new JButton(name);
            reveal.addActionListener(e -> ShowFileUtils.showFile(new File(Environment.getLisaHomeFile("root.crt"))));
            sslContent.add(reveal, gbc3);
        }
        // The balloon's accept callback always returns true and its cancel callback does nothing,
        // since the content has no state to keep.
        final ActionListener secureAction = e -> {
            BalloonTip propertiesDialog = new L2WBalloonTip(secureLabel, sslContent, () -> true, () -> {
            }, Orientation.LEFT_BELOW);
            propertiesDialog.setVisible(true);
        };
        // Each press builds and shows a new balloon.
        secureLabel.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                secureAction.actionPerformed(new ActionEvent(e.getSource(), 0, ""));
            }
        });
    }

    /**
     * Returns the committed Integer as text. A null value falls back to "8001", the same default
     * the field is seeded with.
     */
    private String safeGetPort() {
        Integer value = (Integer) vsPortTF.getValue();
        if (value != null) {
            return (value.toString());
        } else {
            return "8001";
        }
    }

    /**
     * Writes the widgets into the configuration and reserializes it. It returns true when the
     * allow-duplicates and all-stateless flags both equal their originals, and always true under
     * Environment.isL2w(). The originals are then set to the current boxes, so an unchanged second
     * save returns true again; for example, turning duplicates on returns false once, then true.
     */
    public boolean save() throws LisaException {

        config.setListenPortUnparsed(safeGetPort());
        if (!Environment.isL2w()) {
            config.setAllowingDupTxnsUnparsed(Boolean.toString(allowDupsCheckBox.isSelected()));
            config.setAllAreStatelessUnparsed(Boolean.toString(allAreStatelessCheckBox.isSelected()));
        }
        // The protocol is taken from the label text. In the virtual-service layout that text
        // follows the combo.
        config.setExpectSSLFromClientsUnparsed(Boolean.toString(vsProtocol.getText().equals("https")));
        if (recording) {
            // Target host and port are saved as raw field text. An empty port field therefore
            // saves an empty string, unlike the listen port, which falls back to its value or
            // "8001".
            config.setTargetHostUnparsed(serverHostTF.getText());
            config.setTargetPortUnparsed(serverPortTF.getText());
            config.setInitiateSSLToServerUnparsed(Boolean.toString(serverProtocol.getText().equals("https")));

            // Gateway mode is saved from the server icon, so the Alt-click toggle is what changes
            // it.
            boolean useGateway = server.getIcon() != worldIconLarge;
            config.setUseGatewayUnparsed(Boolean.toString(useGateway));
        }

        // The JSON is rebuilt from the handler after the configuration edits and replaces the held
        // copy, which getJson then returns.
        json = httpProtocolHandler.getIdentifiableJSON();
        if (tphWrapper != null) {
            tphWrapper.saveTph(json.toString());
        }

        boolean suppressRegen = true;

        if (!Environment.isL2w()) {
            suppressRegen &= allowDupsOrig == allowDupsCheckBox.isSelected();
            suppressRegen &= allAreStatelessOrig == allAreStatelessCheckBox.isSelected();
        }

        allowDupsOrig = allowDupsCheckBox.isSelected();
        allAreStatelessOrig = allAreStatelessCheckBox.isSelected();

        return suppressRegen;
    }

    public LisaJSON getJson() {
        return (json);
    }

    private boolean isRecording() {
        return (recording);
    }

    /**
     * Locks the fields for the length of a run and, when recording, starts the two processing
     * icons next to the recorder.
     */
    public void startProgress() {
        setEditable(false);
        if (isRecording()) {
            progress0.setIcon(new ProcessingIcon(500));
            progress1.setIcon(new ProcessingIcon(400));
        }
    }

    public void incrementProgress() {
    }

    /**
     * Unlocks the fields and, when recording, clears both progress icons.
     */
    public void stopProgress() {
        setEditable(true);
        if (isRecording()) {
            progress0.setIcon(null);
            progress1.setIcon(null);
        }
    }

    /**
     * Enables or disables the editable widgets of whichever layout was built. The non-recording
     * branch needs the protocol text and combo; the recording branch needs the target fields and
     * tips. The chooser widgets are checked for null because they exist only with a registry
     * session.
     */
    private void setEditable(boolean editable) {
        vsProtocol.setEnabled(editable);
        vsPortTF.setEnabled(editable);
        if (!isRecording()) {
            vsProtocolText.setEnabled(editable);
            vsProtocolText.setBorder(BorderFactory.createEmptyBorder());
            vsProtocolComboBox.setEnabled(editable);
            if (null != localhostRadio) {
                localhostRadio.setEnabled(editable);
            }
            if (null != vseRadio) {
                vseRadio.setEnabled(editable);
            }
            if (null != vseCombo) {
                vseCombo.setEnabled(editable);
            }
            // Editable restores the combo and the port field's border. Locked hides the combo,
            // shows the text field, drops the port border and colours disabled text with
            // EDITABLE_DISABLED_COLOR.
            if (editable) {
                vsPortTF.setBorder(orgVsPortTFborder);
                vsPortTF.setForeground(LAFUtil.getActiveTextFg());
                vsProtocolComboBox.setVisible(true);
                vsProtocolComboBox.setForeground(LAFUtil.getActiveTextFg());
                vsProtocolText.setVisible(false);
                vsProtocolText.setForeground(LAFUtil.getActiveTextFg());
            } else {
                vsProtocolComboBox.setVisible(false);
                vsProtocolText.setVisible(true);
                vsProtocolText.setDisabledTextColor(EDITABLE_DISABLED_COLOR);
                vsPortTF.setBorder(BorderFactory.createEmptyBorder());
                vsPortTF.setDisabledTextColor(EDITABLE_DISABLED_COLOR);
            }
        }
        // In the recorder layout, locking swaps in the empty borders with matching insets and
        // makes the row and its fields non-opaque, so the row reads as plain text without
        // shifting.
        if (isRecording()) {
            vsUrlPanel.setBorder(editable ? vsBorder : emptyVSBorder);
            vsPortTF.setOpaque(editable);
            vsUrlPanel.setOpaque(editable);
            serverProtocol.setEnabled(editable);
            serverHostTF.setEnabled(editable);
            serverPortTF.setEnabled(editable);
            if (editable) {
                serverProtocolTip.setTextContents(TOGGLE_PROTOCOL);
                serverHostTFTip.setTextContents(MODIFY_TARGET_HOST);
                serverPortTFTip.setTextContents(MODIFY_PORT);
            } else {
                serverProtocolTip.setTextContents(NOT_EDITABLE);
                serverHostTFTip.setTextContents(NOT_EDITABLE);
                serverPortTFTip.setTextContents(NOT_EDITABLE);
            }
            serverUrlPanel.setBorder(editable ? serverBorder : emptyServerBorder);
            serverHostTF.setOpaque(editable);
            serverPortTF.setOpaque(editable);
            serverUrlPanel.setOpaque(editable);
        }
        if (editable) {
            vsProtocolTip.setTextContents(TOGGLE_PROTOCOL);
            vsPortTFTip.setTextContents(MODIFY_PORT);
        } else {
            // Locked hints differ by layout: recording uses NOT_EDITABLE and the virtual-service
            // view uses NOT_EDITABLE_FOR_NON_RECORDING.
            vsProtocolTip.setTextContents(isRecording() ? NOT_EDITABLE : NOT_EDITABLE_FOR_NON_RECORDING);
            vsPortTFTip.setTextContents(isRecording() ? NOT_EDITABLE : NOT_EDITABLE_FOR_NON_RECORDING);
        }
    }

    /**
     * Panel whose minimum size is its preferred size, so GridBagLayout, which falls back to
     * minimum sizes when space runs short, never squeezes it. getSuperPreferredSize exposes the
     * unmodified preferred size.
     */
    private static class CrazySizePanel extends JPanel {

        public CrazySizePanel(LayoutManager layout, boolean isDoubleBuffered) {
            super(layout, isDoubleBuffered);
        }

        public CrazySizePanel(LayoutManager layout) {
            super(layout);
        }

        public CrazySizePanel(boolean isDoubleBuffered) {
            super(isDoubleBuffered);
        }

        public CrazySizePanel() {
        }

        public Dimension getSuperPreferredSize() {
            return super.getPreferredSize();
        }

        @Override
        public Dimension getMinimumSize() {
            return super.getPreferredSize();
        }
    }

    /**
     * Label with the same minimum-equals-preferred rule, so icons and URL parts keep their full
     * size in the grid rows.
     */
    private static class MinSizeJLabel extends JLabel {

        public MinSizeJLabel(String text, Icon icon, int horizontalAlignment) {
            super(text, icon, horizontalAlignment);
        }

        public MinSizeJLabel(String text, int horizontalAlignment) {
            super(text, horizontalAlignment);
        }

        public MinSizeJLabel(String text) {
            super(text);
        }

        public MinSizeJLabel(Icon image, int horizontalAlignment) {
            super(image, horizontalAlignment);
        }

        public MinSizeJLabel(Icon image) {
            super(image);
        }

        public MinSizeJLabel() {
        }

        public Dimension getMinimumSize() {
            return super.getPreferredSize();
        }
    }
}
