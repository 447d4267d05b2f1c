/*
 * Shows a chooser window where the user picks a recording scenario from categorized radio buttons,
 * then drives the same frame through configuration, recording and finalize screens by swapping its
 * center panel and bottom buttons. The left list picks a category, and changing it or pressing one
 * of four layout toggles rebuilds the right-hand panel with a layout-specific add override before
 * refilling it with the same shared button objects. The choose action finds the selected entry and
 * resolves its transport protocol lazily. With no protocol class it closes and hands off to the
 * older recorder; otherwise it builds a file-name form plus the protocol's configuration steps.
 * Start, Process Transactions and Cancel each replace the previous screen, and Cancel's action is
 * swapped at each stage, while one tooltip window and a mouse-event forwarder let labels beside a
 * button act like the button itself.
 */
package com.obvelor.lisa.vse.stateful.recorder;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaFrameSwing;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.TestRegistryDialog;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.swing.common.Utils;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.xml.ServiceImageContext;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.protocol.http.HttpConnectionPanel2;
import com.obvelor.lisa.vse.stateful.protocol.http.HttpTransportProtocolConfiguration;
import com.obvelor.lisa.ws.nx.ui.NxWSStepEditor;
import com.obvelor.util.swing.controls.ButtonManagerBase;
import com.obvelor.util.swing.controls.FixedColumnGridLayout;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.controls.LisaTextArea;
import com.obvelor.util.swing.controls.MaxPreferredWidthLabel;
import com.obvelor.util.swing.controls.WindowDragListener;
import com.obvelor.util.swing.panels.ScrollableJPanel;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.JWindow;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

public class RecorderSelector extends JFrame{
    @NonNls
    public static final String copyrightNotice = "Copyright 2014 Example Vendor Corp.  All rights reserved";

    /**
     * Description text shared by many entries; it appears in the hover tooltip, in the large-list
     * text area and in the small-list description label.
     */
    private final static String DESCRIPTION = "This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end.";
    private final static String DESCRIPTION2 = "This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end. This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end. This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end. This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end. This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end. This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end. This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end.";

    /**
     * Holds every SelectionButton, since each adds itself in its constructor, so at most one
     * scenario is selected across all categories and layouts at any time.
     */
    private final ButtonGroup bg;
    /**
     * The panel currently shown inside the selection scroll pane. Each layout toggle replaces it
     * with a new panel whose add override restyles buttons, so updateSelectionList and the tooltip
     * visibility checks read whichever panel was built last.
     */
    private JPanel selectionList;
    /**
     * Its action is replaced at each stage of the flow: close only, then stop recording and close,
     * then close only again.
     */
    private final JButton cancel;
    private final JButton choose;
    /**
     * Enabled when a scenario button fires its action, disabled when no shown button is selected,
     * and also invoked directly by a double click on a button.
     */
    private final AbstractAction chooseAction;

    /**
     * Category that starts empty and receives every button of the other categories after the array
     * is built; it is the category selected when the window opens.
     */
    private final SelectionList all;
    private final JScrollPane selectionScrollPane;

    /**
     * Hidden again on mouse exit, on wheel movement, on a double click and when the pointer enters
     * the tooltip window itself.
     */
    private final ToolTipWindow toolTip;
    /**
     * Created by buildBaseInfoPanel each time the choose action builds the form. Start reads the
     * model and export boxes to decide which file names reach the recording session.
     */
    private MouseEventForwarder.CheckBox modelCheckBox;
    private MouseEventForwarder.CheckBox exportCheckBox;
    private MouseEventForwarder.CheckBox vrsCheckBox;
    /**
     * Holds the toolbar, category list and selection scroll pane; it is removed from the content
     * pane once a protocol-backed scenario is chosen.
     */
    private final JPanel selectVRSPanel;

    /**
     * Builds every scenario entry, lays out the chooser and wires the choose action. Marking the
     * large-grid toggle selected does not run its action listener, so the first fill of the
     * selection panel happens when the All category is selected as the last step.
     */
    public RecorderSelector() {
        super("Recorder Chooser");
        bg = new ButtonGroup();
        WindowDragListener.setupDragAndLook(this);

        toolTip = new ToolTipWindow(this); // one tooltip window shared by all selection entries

        JComponent buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));

        // The first array element is the empty All category, assigned to the field inline. Each
        // entry names a protocol handler class that getTransportProtocol resolves later; the
        // classic recorder entry passes null, which makes the choose action close this window and
        // start the older recorder instead.
        final SelectionList[] selectionLists = new SelectionList[]{
                all = new SelectionList("All"),
                new SelectionList(
                        "Common Scenarios",
                        new SelectionButton[]{
                                new SelectionButton(
                                        "Web Site Man-in-the-Middle",
                                        "Record a Web Site by directing requests into LISA",
                                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample"),
                                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.selected"),
                                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small"),
                                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small.selected"),
                                        "com.obvelor.lisa.vse.stateful.protocol.http.HttpProtocolHandler"
                                ) {
                                    // Runs after the HTTP handler has produced its smart step, and
                                    // the cast relies on that step being the HTTP connection
                                    // panel. Setting the gateway-unparsed option to true is what
                                    // separates this man-in-the-middle entry from the proxy entry
                                    // below, which uses the same handler class with false.
                                    @Override
                                    protected void setDefaults(RecordingWizard wizard,
                                                               WizardPhase configuration,
                                                               SmartWizardStep smartWizardStep) {
                                        super.setDefaults(wizard, configuration, smartWizardStep);

                                        final HttpConnectionPanel2 httpConnectionPanel2 =
                                                (HttpConnectionPanel2)smartWizardStep;
                                        final HttpTransportProtocolConfiguration config =
                                                httpConnectionPanel2.getProtocolHandler()
                                                        .getConfig();

                                        // The option is stored in string form, here "true".
                                        config.setUseGatewayUnparsed(Boolean.TRUE.toString());
                                    }
                                },
                                new SelectionButton(
                                        "Web Site by Proxy",
                                        "Record a Web Site by using a Web Proxy",
                                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample"),
                                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.selected"),
                                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small"),
                                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small.selected"),
                                        "com.obvelor.lisa.vse.stateful.protocol.http.HttpProtocolHandler") {

                                    // Same handler class as the entry above; only the
                                    // gateway-unparsed value differs, set to false here.
                                    @Override
                                    protected void setDefaults(RecordingWizard wizard,
                                                               WizardPhase configuration,
                                                               SmartWizardStep smartWizardStep) {
                                        super.setDefaults(wizard, configuration, smartWizardStep);

                                        final HttpConnectionPanel2 httpConnectionPanel2 =
                                                (HttpConnectionPanel2)smartWizardStep;
                                        final HttpTransportProtocolConfiguration config =
                                                httpConnectionPanel2.getProtocolHandler()
                                                        .getConfig();

                                        config.setUseGatewayUnparsed(Boolean.FALSE.toString());
                                    }
                                },
                                new SelectionButton(
                                        "Web Service Man-in-the-Middle",
                                        "This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end. This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end. This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end. This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end. This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end. This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end.",
                                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample"),
                                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.selected"),
                                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small"),
                                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small.selected"),
                                        "com.obvelor.lisa.vse.stateful.protocol.http.HttpProtocolHandler"
                                ) {
                                    // Shares the handler and the true setting of the web site
                                    // man-in-the-middle entry.
                                    @Override
                                    protected void setDefaults(RecordingWizard wizard,
                                                               WizardPhase configuration,
                                                               SmartWizardStep smartWizardStep) {
                                        super.setDefaults(wizard, configuration, smartWizardStep);

                                        final HttpConnectionPanel2 httpConnectionPanel2 =
                                                (HttpConnectionPanel2)smartWizardStep;
                                        final HttpTransportProtocolConfiguration config =
                                                httpConnectionPanel2.getProtocolHandler()
                                                        .getConfig();

                                        config.setUseGatewayUnparsed(Boolean.TRUE.toString());
                                    }
                                },
                                new SelectionButton(
                                        "Web Servie by Proxy",
                                        "This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end.",
                                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample"),
                                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.selected"),
                                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small"),
                                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small.selected"),
                                        "com.obvelor.lisa.vse.stateful.protocol.http.HttpProtocolHandler") {

                                    // Proxy counterpart of the previous entry, setting the option
                                    // to false.
                                    @Override
                                    protected void setDefaults(RecordingWizard wizard,
                                                               WizardPhase configuration,
                                                               SmartWizardStep smartWizardStep) {
                                        super.setDefaults(wizard, configuration, smartWizardStep);

                                        final HttpConnectionPanel2 httpConnectionPanel2 =
                                                (HttpConnectionPanel2)smartWizardStep;
                                        final HttpTransportProtocolConfiguration config =
                                                httpConnectionPanel2.getProtocolHandler()
                                                        .getConfig();

                                        config.setUseGatewayUnparsed(Boolean.FALSE.toString());
                                    }
                                },
                                new SelectionButton(
                                        "Web Service from WSDL",
                                        "This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end. This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end. This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end. This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end. This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end. This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end.",
                                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample"),
                                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.selected"),
                                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small"),
                                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small.selected"),
                                        "com.obvelor.lisa.vse.stateful.protocol.http.FromWSDLProtocolHandler"
                                ),
                                new SelectionButton(
                                        "POST or GET of XML Man-in-the-Middle",
                                        DESCRIPTION,
                                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample"),
                                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.selected"),
                                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small"),
                                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small.selected"),
                                        "com.obvelor.lisa.vse.stateful.protocol.http.HttpProtocolHandler"
                                ) {
                                    // Uses the same true setting as the other man-in-the-middle
                                    // HTTP entries. Entries without an override, such as the WSDL,
                                    // JMS and TCP ones, get the empty base setDefaults.
                                    @Override
                                    protected void setDefaults(RecordingWizard wizard,
                                                               WizardPhase configuration,
                                                               SmartWizardStep smartWizardStep) {
                                        super.setDefaults(wizard, configuration, smartWizardStep);

                                        final HttpConnectionPanel2 httpConnectionPanel2 =
                                                (HttpConnectionPanel2)smartWizardStep;
                                        final HttpTransportProtocolConfiguration config =
                                                httpConnectionPanel2.getProtocolHandler()
                                                        .getConfig();

                                        config.setUseGatewayUnparsed(Boolean.TRUE.toString());
                                    }
                                },
                                new SelectionButton(
                                        "JMS Man-in-the-Middle",
                                        DESCRIPTION,
                                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample"),
                                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.selected"),
                                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small"),
                                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small.selected"),
                                        "com.obvelor.lisa.vse.stateful.protocol.messaging.jms.JmsProtocolHandler"
                                ),
                        }), new SelectionList("User Scenarios", new SelectionButton[]{
                        new SelectionButton(
                                "TCP Man-in-the-Middle Fixed Length",
                                DESCRIPTION,
                                ModuleVSE.resources.getIcon("vse.recorder.selection.sample"),
                                ModuleVSE.resources.getIcon("vse.recorder.selection.sample.selected"),
                                ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small"),
                                ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small.selected"),
                                "com.obvelor.lisa.vse.stateful.protocol.tcp.TCPProtocolHandler"
                        ),
                        new SelectionButton(
                                "TCP Man-in-the-Middle Delimited",
                                DESCRIPTION,
                                ModuleVSE.resources.getIcon("vse.recorder.selection.sample"),
                                ModuleVSE.resources.getIcon("vse.recorder.selection.sample.selected"),
                                ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small"),
                                ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small.selected"),
                                "com.obvelor.lisa.vse.stateful.protocol.tcp.TCPProtocolHandler"
                        ), new SelectionButton(
                        "TCP Man-in-the-Middle Name Value Pairs",
                        "This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end. This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end. This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end. This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end. This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end. This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end.",
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample"),
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.selected"),
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small"),
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small.selected"),
                        "com.obvelor.lisa.vse.stateful.protocol.tcp.TCPProtocolHandler"
                ), new SelectionButton(
                        "TCP CTG",
                        DESCRIPTION,
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample"),
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.selected"),
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small"),
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small.selected"),
                        "com.obvelor.lisa.vse.stateful.protocol.tcp.TCPProtocolHandler"
                ), new SelectionButton(
                        "TCP IMS Connect",
                        DESCRIPTION,
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample"),
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.selected"),
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small"),
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small.selected"),
                        "com.obvelor.lisa.vse.stateful.protocol.tcp.TCPProtocolHandler"
                ),
                        new SelectionButton(
                                "Request Response Pairs",
                                DESCRIPTION,
                                ModuleVSE.resources.getIcon("vse.recorder.selection.sample"),
                                ModuleVSE.resources.getIcon("vse.recorder.selection.sample.selected"),
                                ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small"),
                                ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small.selected"),
                                "com.obvelor.lisa.vse.stateful.protocol.rrpairs.VSFromRRPairsTransportProtocol"
                        ),
                }), new SelectionList("Protocols", new SelectionButton[]{
                        new SelectionButton(
                                "HTTP",
                                DESCRIPTION,
                                ModuleVSE.resources.getIcon("vse.recorder.selection.sample"),
                                ModuleVSE.resources.getIcon("vse.recorder.selection.sample.selected"),
                                ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small"),
                                ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small.selected"),
                                "com.obvelor.lisa.vse.stateful.protocol.http.HttpProtocolHandler"
                        ) {
                            // The plain HTTP protocol entry also uses the true setting.
                            @Override
                            protected void setDefaults(RecordingWizard wizard,
                                                       WizardPhase configuration,
                                                       SmartWizardStep smartWizardStep) {
                                super.setDefaults(wizard, configuration, smartWizardStep);

                                final HttpConnectionPanel2 httpConnectionPanel2 = (HttpConnectionPanel2)smartWizardStep;

                                final HttpTransportProtocolConfiguration config =
                                        httpConnectionPanel2.getProtocolHandler()
                                                .getConfig();

                                config.setUseGatewayUnparsed(Boolean.TRUE.toString());
                            }
                        },
                        new SelectionButton(
                                "Standard JMS",
                                "This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end. This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end. This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end. This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end. This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end. This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end.",
                                ModuleVSE.resources.getIcon("vse.recorder.selection.sample"),
                                ModuleVSE.resources.getIcon("vse.recorder.selection.sample.selected"),
                                ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small"),
                                ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small.selected"),
                                "com.obvelor.lisa.vse.stateful.protocol.messaging.jms.JmsProtocolHandler"
                        ),
                        new SelectionButton(
                                "IBM MQ Series",
                                DESCRIPTION,
                                ModuleVSE.resources.getIcon("vse.recorder.selection.sample"),
                                ModuleVSE.resources.getIcon("vse.recorder.selection.sample.selected"),
                                ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small"),
                                ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small.selected"),
                                "com.obvelor.lisa.vse.stateful.protocol.messaging.mq.MQProtocolHandler"
                        ), new SelectionButton(
                        "Java",
                        DESCRIPTION,
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample"),
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.selected"),
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small"),
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small.selected"),
                        "com.obvelor.lisa.vse.stateful.protocol.java.JavaProtocolHandler"
                ), new SelectionButton(
                        "JDBC Driver",
                        DESCRIPTION,
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample"),
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.selected"),
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small"),
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small.selected"),
                        "com.obvelor.lisa.vse.stateful.protocol.jdbc.JDBCProtocolHandler"
                ), new SelectionButton(
                        "JDBC Agent (6.2)",
                        DESCRIPTION,
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample"),
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.selected"),
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small"),
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small.selected"),
                        "com.obvelor.lisa.vse.stateful.protocol.javabased.jdbc.AgentBasedJDBCProtocolHandler"
                ), new SelectionButton(
                        "TCP",
                        DESCRIPTION,
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample"),
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.selected"),
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small"),
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small.selected"),
                        "com.obvelor.lisa.vse.stateful.protocol.tcp.TCPProtocolHandler"
                ), new SelectionButton(
                        "DRDA",
                        DESCRIPTION,
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample"),
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.selected"),
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small"),
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small.selected"),
                        "com.obvelor.lisa.vse.stateful.protocol.drda.DrdaTransportProtocol"
                ), new SelectionButton(
                        "CICS LINK",
                        "This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end. This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end. This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end. This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end. This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end. This is a really really really really really really long description with an even longer descritpion on the end of it. And there is some extra stuff here on the end.",
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample"),
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.selected"),
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small"),
                        ModuleVSE.resources.getIcon("vse.recorder.selection.sample.small.selected"),
                        "com.obvelor.lisa.vse.stateful.protocol.cics.CICSProtocolHandler"
                ), new SelectionButton(
                        "Classic VSE Recorder",
                        "Utilize the classic VSE Recorder to create a Virtual Service Image.",
                        ModuleVSE.resources.getIcon("vse.recorder.selection.classic"),
                        ModuleVSE.resources.getIcon("vse.recorder.selection.classic.selected"),
                        ModuleVSE.resources.getIcon("vse.recorder.selection.classic.small"),
                        ModuleVSE.resources.getIcon("vse.recorder.selection.classic.small.selected"),
                        null
                )
        })
        };
        // Copies each other category's buttons into All in array order. SelectionList.add skips a
        // button already present, and the identity check keeps All from iterating its own list
        // while adding to it.
        for (final SelectionList list : selectionLists) {
            if (list != all) {
                all.addAll(list.getSelections());
            }
        }
        // Categories are shown by SelectionList.toString, their names. Single selection matches
        // updateSelectionList, which reads only the first selected value.
        final JList<SelectionList> listView = new JList<SelectionList>(selectionLists);
        listView.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        listView.setBackground(new Color(231, 235, 240));
        listView.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JComponent list = new JScrollPane(listView);

        selectionList = new JPanel();
        selectionScrollPane = new JScrollPane(selectionList);
        // These preferred sizes, with the category list's below, set the initial window size when
        // pack runs.
        selectionScrollPane.setPreferredSize(new Dimension(700, 550));
        selectionScrollPane.setDoubleBuffered(true);

        list.setPreferredSize(new Dimension(150, 150));

        final JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
        toolbar.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        // Four mutually exclusive layout toggles: large icons in a grid, large icons with name and
        // description rows, small icons in a grid, and small icons with one-line name and
        // description.
        final ButtonManagerBase.ActionToggleButton largeGrid, largeList, smallGrid, smallList;

        largeGrid =
                createToolbarLayoutToggleButton(ModuleCore.resources.getIcon("autogen.vse.stateful.recorder.RecorderSelector.str.0"), ModuleCore.resources.getIcon("autogen.vse.stateful.recorder.RecorderSelector.str.1"));
        largeList =
                createToolbarLayoutToggleButton(ModuleCore.resources.getIcon("autogen.vse.stateful.recorder.RecorderSelector.str.2"), ModuleCore.resources.getIcon("autogen.vse.stateful.recorder.RecorderSelector.str.3"));
        smallGrid =
                createToolbarLayoutToggleButton(ModuleCore.resources.getIcon("autogen.vse.stateful.recorder.RecorderSelector.str.4"), ModuleCore.resources.getIcon("autogen.vse.stateful.recorder.RecorderSelector.str.5"));
        smallList =
                createToolbarLayoutToggleButton(ModuleCore.resources.getIcon("autogen.vse.stateful.recorder.RecorderSelector.str.6"), ModuleCore.resources.getIcon("autogen.vse.stateful.recorder.RecorderSelector.str.7"));

        final ButtonManagerBase.ActionToggleButton[] formats = new ButtonManagerBase.ActionToggleButton[]{largeGrid, largeList, smallGrid, smallList};

        // A finished category change re-runs the listeners of whichever layout toggle is selected,
        // so the panel is rebuilt in the current layout with the new category's buttons. Events
        // still adjusting are skipped, so one change causes one rebuild.
        listView.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    for (ButtonManagerBase.ActionToggleButton format : formats) {
                        if (format.isSelected()) {
                            // Re-runs the toggle's listeners with a synthetic action event rather
                            // than clicking it.
                            format.fireActionPerformed(new ActionEvent(format, ActionEvent.ACTION_PERFORMED, null, System.currentTimeMillis(), 0));
                        }
                    }
                }
            }
        });

        // Rebuilds the selection panel as a fixed-column grid of large icons. The new panel must
        // be assigned to the field before updateSelectionList, which adds buttons to whatever the
        // field holds. Adding a button also takes it out of the previous panel, since a Swing
        // component has only one parent.
        largeGrid.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                final FixedColumnGridLayout mgr = new FixedColumnGridLayout(10);
                selectionList = new ScrollableJPanel(mgr) {

                    // Every add is intercepted so a button arriving from another layout gets large
                    // icons, centered text under the icon, no width cap and the hover tooltip
                    // enabled again.
                    public Component add(Component comp) {
                        if (comp instanceof SelectionButton) {
                            SelectionButton selectionButton = (SelectionButton)comp;

                            selectionButton.setVerticalTextPosition(SwingConstants.BOTTOM);
                            selectionButton.setHorizontalTextPosition(SwingConstants.CENTER);
                            selectionButton.setAlignmentX(Component.CENTER_ALIGNMENT);
                            selectionButton.setAlignmentY(Component.TOP_ALIGNMENT);
                            selectionButton.setIcon(selectionButton.getIconLarge());
                            selectionButton.setSelectedIcon(selectionButton.getIconSelectedLarge());
                            selectionButton.setShowToolTip(true);
                            // -1 turns off the 64-pixel cap that the small grid sets.
                            selectionButton.setMaxWidth(-1);

                            // html wraps the name to the width of the icon
                            selectionButton.setText(
                                    "<html><CENTER><div WIDTH=" + selectionButton.getIcon()
                                            .getIconWidth() + ">" + selectionButton.getNameText() + "</div></CENTER><html>");
                        }
                        return super.add(comp);
                    }
                };

                WindowDragListener.setupDrag(selectionList);
                selectionList.setBackground(Color.WHITE);
                updateSelectionList(listView);

                selectionScrollPane.setViewportView(selectionList);
                // The column count is computed from the viewport width minus the vertical scroll
                // bar's preferred width, so the columns fit beside a scroll bar. It runs after the
                // panel is filled and placed in the viewport.
                mgr.determineIdealColumnNum(selectionList, selectionScrollPane.getViewport()
                        .getExtentSize().width - selectionScrollPane.getVerticalScrollBar()
                        .getPreferredSize().width);

                selectionScrollPane.revalidate();
                // Brings the top-left corner of the new panel into view.
                selectionList.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
                selectionScrollPane.repaint();
            }
        });
        // Rebuilds the panel as rows: a large icon spanning two grid rows in column 0, with the
        // name label above the read-only description in column 1. The three constraint objects are
        // captured by the add override and advanced two rows per entry.
        largeList.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                GridBagLayout layout = new GridBagLayout();
                final GridBagConstraints gbc = new GridBagConstraints();
                gbc.gridx = 0;
                gbc.gridy = 0;
                gbc.fill = GridBagConstraints.NONE;
                gbc.anchor = GridBagConstraints.WEST;
                gbc.gridheight = 2;
                gbc.insets = new Insets(5, 0, 0, 0);

                final GridBagConstraints gbc1 = new GridBagConstraints();

                gbc1.gridx = 1;
                gbc1.gridy = 0;
                gbc1.weightx = 1;
                gbc1.fill = GridBagConstraints.BOTH;
                gbc1.anchor = GridBagConstraints.SOUTHWEST;

                final GridBagConstraints gbc2 = new GridBagConstraints();

                gbc2.gridx = 1;
                gbc2.gridy = 1;
                gbc2.weightx = 1;
                gbc2.fill = GridBagConstraints.BOTH;
                gbc2.anchor = GridBagConstraints.NORTHWEST;
                // Example: the first entry puts its button on rows 0-1, its name on row 0 and its
                // description on row 1; the second uses rows 2-3, 2 and 3. Non-button components
                // still get a cell in the button column, and the method returns comp rather than
                // the superclass result.
                selectionList = new ScrollableJPanel(layout) {
                    public Component add(Component comp) {
                        super.add(comp, gbc);
                        gbc.gridy += 2;
                        if (comp instanceof SelectionButton) {
                            SelectionButton selectionButton = (SelectionButton)comp;

                            selectionButton.setVerticalTextPosition(SwingConstants.CENTER);
                            selectionButton.setHorizontalTextPosition(SwingConstants.RIGHT);
                            // The name moves to its own label, so the button shows only its icon.
                            // With the tooltip flag off, enter events forwarded from the label and
                            // text do not open the tooltip over the button.
                            selectionButton.setText("");
                            selectionButton.setMaxWidth(-1);
                            selectionButton.setAlignmentX(Component.LEFT_ALIGNMENT);
                            selectionButton.setAlignmentY(Component.CENTER_ALIGNMENT);
                            selectionButton.setIcon(selectionButton.getIconLarge());
                            selectionButton.setSelectedIcon(selectionButton.getIconSelectedLarge());
                            selectionButton.setShowToolTip(false);

                            final LisaLabel lisaLabel =
                                    new LisaLabel(selectionButton.getNameText());
                            final LisaTextArea comp1 =
                                    new LisaTextArea(5, 20);

                            comp1.setBackground(selectionList.getBackground());
                            comp1.setText(selectionButton.getDescription());
                            comp1.setEditable(false);

                            // Label and description forward enter, exit, press and release to the
                            // button, so pressing and releasing on either selects the scenario.
                            lisaLabel.addMouseListener(new MouseEventForwarder(lisaLabel,
                                    selectionButton));
                            comp1.addMouseListener(new MouseEventForwarder(comp1, selectionButton));
                            super.add(lisaLabel, gbc1);
                            gbc1.gridy += 2;
                            super.add(comp1, gbc2);
                            gbc2.gridy += 2;
                        }
                        return comp;
                    }
                };
                WindowDragListener.setupDrag(selectionList);
                selectionList.setBackground(Color.WHITE);
                updateSelectionList(listView);

                // The strut goes through the two-argument add, bypassing the override, into the
                // row after the last entry. Its weighty of 1 takes all leftover height, so the
                // entries stay at the top.
                final JPanel strut = new JPanel(null);
                strut.setOpaque(false);
                gbc2.weighty = 1;
                selectionList.add(strut, gbc2);

                selectionScrollPane.setViewportView(selectionList);
                selectionScrollPane.revalidate();
                selectionList.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
                selectionScrollPane.repaint();
            }
        });

        // Same grid arrangement as the large layout, but with small icons and plain, unwrapped
        // name text.
        smallGrid.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                final FixedColumnGridLayout mgr = new FixedColumnGridLayout(10);
                selectionList = new ScrollableJPanel(mgr) {

                    public Component add(Component comp) {
                        if (comp instanceof SelectionButton) {
                            SelectionButton selectionButton = (SelectionButton)comp;

                            selectionButton.setVerticalTextPosition(SwingConstants.BOTTOM);
                            selectionButton.setHorizontalTextPosition(SwingConstants.CENTER);
                            selectionButton.setAlignmentX(Component.CENTER_ALIGNMENT);
                            selectionButton.setAlignmentY(Component.TOP_ALIGNMENT);
                            selectionButton.setText(selectionButton.getNameText());
                            selectionButton.setIcon(selectionButton.getIconSmall());
                            selectionButton.setSelectedIcon(selectionButton.getIconSelectedSmall());
                            selectionButton.setShowToolTip(true);
                            // From here getPreferredSize and getMinimumSize report at most 64
                            // pixels of width, so buttons with wider text are narrowed.
                            selectionButton.setMaxWidth(64);
                            selectionButton.setText(selectionButton.getNameText());
                        }
                        return super.add(comp);
                    }
                };

                WindowDragListener.setupDrag(selectionList);
                selectionList.setBackground(Color.WHITE);
                updateSelectionList(listView);
                selectionScrollPane.setViewportView(selectionList);
                mgr.determineIdealColumnNum(selectionList, selectionScrollPane.getViewport()
                        .getExtentSize().width - selectionScrollPane.getVerticalScrollBar()
                        .getPreferredSize().width);

                selectionScrollPane.revalidate();
                selectionList.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
                selectionScrollPane.repaint();
            }
        });

        // Rebuilds the panel as one row per entry: small icon, name label, and a description label
        // that takes the remaining width with 10 pixels on the left and 5 on the right. All three
        // constraint objects advance one row per entry.
        smallList.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                GridBagLayout layout = new GridBagLayout();
                final GridBagConstraints gbc0 = new GridBagConstraints();
                gbc0.gridx = 0;
                gbc0.gridy = 0;
                gbc0.weighty = 0;
                gbc0.weightx = 0;
                gbc0.fill = GridBagConstraints.NONE;
                gbc0.anchor = GridBagConstraints.WEST;

                final GridBagConstraints gbc1 = new GridBagConstraints();

                gbc1.gridx = 1;
                gbc1.gridy = 0;
                gbc1.weighty = 0;
                gbc1.weightx = 0;
                gbc1.fill = GridBagConstraints.NONE;
                gbc1.anchor = GridBagConstraints.WEST;

                final GridBagConstraints gbc2 = new GridBagConstraints();

                gbc2.gridx = 2;
                gbc2.gridy = 0;

                gbc2.weighty = 0;
                gbc2.weightx = 1;
                gbc2.anchor = GridBagConstraints.WEST;
                gbc2.fill = GridBagConstraints.HORIZONTAL;
                gbc2.insets = new Insets(0, 10, 0, 5);
                selectionList = new ScrollableJPanel(layout) {
                    // Per-panel flag; each rebuild makes a new panel and so a new flag.
                    private boolean wheelListenerAdded;

                    public Component add(Component comp) {
                        // Every component first gets the icon column and the counter moves down
                        // one row. For a button, the row's name and description labels follow in
                        // columns 1 and 2.
                        super.add(comp, gbc0);
                        gbc0.gridy++;

                        if (comp instanceof SelectionButton) {
                            SelectionButton selectionButton = (SelectionButton)comp;

                            selectionButton.setVerticalTextPosition(SwingConstants.CENTER);
                            selectionButton.setHorizontalTextPosition(SwingConstants.RIGHT);

                            selectionButton.setAlignmentX(Component.LEFT_ALIGNMENT);
                            selectionButton.setAlignmentY(Component.CENTER_ALIGNMENT);

                            selectionButton.setText("");
                            selectionButton.setIcon(selectionButton.getIconSmall());
                            selectionButton.setSelectedIcon(selectionButton.getIconSelectedSmall());
                            selectionButton.setShowToolTip(false);
                            selectionButton.setMaxWidth(-1);

                            final JLabel comp1 = new JLabel(selectionButton.getNameText());

                            comp1.addMouseListener(new MouseEventForwarder(comp1, selectionButton));
                            super.add(comp1, gbc1);
                            gbc1.gridy++;

                            final JLabel comp2 =
                                    new JLabel(selectionButton.getDescription());

                            comp2.addMouseListener(new MouseEventForwarder(comp2, selectionButton));
                            comp2.addMouseListener(new MouseAdapter() {

                                @Override
                                public void mouseEntered(MouseEvent e) {
                                    if (comp2.getPreferredSize().width > comp2.getSize().width) {
                                        toolTip.show(selectionButton,
                                                comp2,
                                                selectionList);
                                    }
                                }

                                @Override
                                public void mouseExited(MouseEvent e) {
                                    toolTip.setVisible(false);
                                }

                                @Override
                                public void mouseClicked(MouseEvent e) {
                                    // A double click on the description hides the tooltip;
                                    // selection comes from the forwarded press and release.
                                    if (e.getClickCount() == 2) {
                                        toolTip.setVisible(false);
                                    }
                                }
                            });
                            // Registered on the panel itself, once for the first entry added. The
                            // listener hides the tooltip and re-dispatches the wheel event to the
                            // parent, so the enclosing scroll pane still scrolls.
                            if (!wheelListenerAdded) {
                                wheelListenerAdded = true;
                                addMouseWheelListener(new MouseWheelListener() {

                                    public void mouseWheelMoved(MouseWheelEvent e) {
                                        toolTip.setVisible(false);
                                        getParent().dispatchEvent(e);
                                    }
                                });
                            }
                            super.add(comp2, gbc2);
                            gbc2.gridy++;
                        }
                        return comp;
                    }
                };
                WindowDragListener.setupDrag(selectionList);
                selectionList.setBackground(Color.WHITE);
                updateSelectionList(listView);

                // Pushes the rows to the top as in the large-list layout. gbc2 here sits in column
                // 2, on the row after the last entry.
                final JPanel strut = new JPanel(null);
                strut.setOpaque(false);
                gbc2.weighty = 1;
                selectionList.add(strut, gbc2);

                selectionScrollPane.setViewportView(selectionList);
                selectionScrollPane.revalidate();
                selectionList.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
                selectionScrollPane.repaint();
            }
        });

        // Makes the layout toggles exclusive, so only one can be selected at a time.
        final ButtonGroup toolbarGroup = new ButtonGroup();

        toolbarGroup.add(largeGrid);
        toolbarGroup.add(largeList);
        toolbarGroup.add(smallGrid);
        toolbarGroup.add(smallList);

        toolbar.add(largeGrid);
        toolbar.add(largeList);
        toolbar.add(smallGrid);
        toolbar.add(smallList);
        // Selecting it does not run its listener; the first build happens when the All category is
        // selected at the end of the constructor.
        largeGrid.setSelected(true);

        selectVRSPanel = new JPanel(new BorderLayout());

        selectVRSPanel.add(toolbar, BorderLayout.NORTH);
        WindowDragListener.setupDrag(toolbar);

        selectVRSPanel.add(list, BorderLayout.WEST);
        WindowDragListener.setupDrag(list);

        selectVRSPanel.add(selectionScrollPane, BorderLayout.CENTER);
        WindowDragListener.setupDrag(selectionScrollPane);

        getContentPane().setLayout(new BorderLayout());

        // Title strip at the top. It stays in place through every stage while the center and
        // bottom areas change.
        ClientUtils.LisaTitlePanel comp = new ClientUtils.LisaTitlePanel("Virtualize Recorder", 150);

        comp.setTitleIcon(TestRegistryDialog.TITLEPANEL_ICON);
        getContentPane().add(comp, BorderLayout.NORTH);
        WindowDragListener.setupDrag(comp);

        getContentPane().add(selectVRSPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        WindowDragListener.setupDrag(buttonPanel);

        // First-stage cancel: hides and disposes the frame without touching any recording state.
        cancel = new JButton(new AbstractAction("Cancel") {

            public void actionPerformed(ActionEvent e) {
                RecorderSelector.this.setVisible(false);
                RecorderSelector.this.setVisible(false);
                RecorderSelector.this.dispose();
            }
        });

        // Escape runs the same action as Cancel. The Cancel button's action is replaced later in
        // the flow, and this binding always runs the button's current action.
        Utils.registerEscapeKeyAction(this, "CloseRecorderSelector", new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                RecorderSelector.this.cancel.getAction().actionPerformed(e);
            }
        });
        buttonPanel.add(cancel);

        // The fields of this action are created by buildBaseInfoPanel and read by the Start
        // handler. They are set only after a protocol-backed scenario has been chosen.
        chooseAction = new AbstractAction("Choose") {

            private JLabel exportFileLabel;
            private JLabel vrsFileLabel;
            private JLabel modelNameLabel;

            private JComboBox<String> imageFileField;
            private JRadioButton efficient;
            private JRadioButton flexible;

            private JRadioButton merge;
            private JRadioButton overwrite;

            private JButton modelConflict;
            private JButton exportConflict;
            private JButton vrsConflict;

            public void actionPerformed(ActionEvent e) {
                SelectionButton selected = null;

                // Searches All because it holds every button, whatever category is shown, and the
                // group allows at most one of them to be selected.
                for (final SelectionButton button : all.getSelections()) {
                    if (button.isSelected()) {
                        selected = button;
                        break;
                    }
                }

                // With no selected button the user is warned and Choose is disabled until a
                // scenario button fires its action again.
                if (selected == null) {
                    LisaGuiPanel.warningMsg(RecorderSelector.this,
                            "No Selection",
                            "Try and choose another selection.");
                    chooseAction.setEnabled(false);

                    return;
                }

                // The first call creates the protocol instance, and the same cached instance goes
                // into the wizard's session below.
                final TransportProtocol transportProtocol = selected.getTransportProtocol();

                // A null protocol comes only from an entry without a handler class name. The
                // window is closed before the older recorder action runs with the default service
                // image file name.
                if (transportProtocol == null) {
                    RecorderSelector.this.setVisible(false);
                    RecorderSelector.this.dispose();
                    new VSERecorderAction(LisaFrameSwing.getDefaultSIFileName())
                            .actionPerformed(VSERecorderAction.createDoOldRecorderActionEvent(e));
                } else {
                    // From here the frame is reused. The chooser and its two buttons are removed
                    // and replaced by the configuration form, with Cancel added back and a new
                    // Start button beside it.
                    RecorderSelector.this.getContentPane()
                            .remove(RecorderSelector.this.selectVRSPanel);
                    buttonPanel.remove(RecorderSelector.this.cancel);
                    buttonPanel.remove(RecorderSelector.this.choose);

                    final Object source = e.getSource();

                    // Only a double click passes the button itself as source. A press of Choose
                    // has the Choose button as source and leaves the title unchanged.
                    if (source instanceof SelectionButton) {
                        final SelectionButton button = (SelectionButton)source;

                        RecorderSelector.this.setTitle(button.getNameText());
                    }

                    // One wizard carries the recording session through configuration, recording
                    // and finalize, and the protocol is stored in its session before any step is
                    // requested.
                    final RecordingWizard wizard = new RecordingWizard();

                    wizard.getRecordingSession().setTransportProtocol(transportProtocol);

                    final List<SmartWizardStep> steps = new LinkedList<SmartWizardStep>();
                    final List<WizardStep> configSteps = new LinkedList<WizardStep>();

                    // getSmartWizardStep also applies the entry's setDefaults to the step it
                    // returns.
                    final SmartWizardStep smartWizardStep =
                            selected.getSmartWizardStep(wizard, WizardPhase.CONFIGURATION);

                    // When a protocol provides a SmartWizardStep, that single step is shown and
                    // saved later. Otherwise the protocol's configuration steps are activated,
                    // shown and saved in its place.
                    if (smartWizardStep != null) {
                        smartWizardStep.activate();
                        steps.add(smartWizardStep);
                    } else {
                        for (final WizardStep wizardStep : selected.getTransportProtocol()
                                .getWizardSteps(wizard, WizardPhase.CONFIGURATION)) {
                            wizardStep.activate();
                            configSteps.add(wizardStep);
                        }
                    }

                    // Single-column form: base file-name panel, then a title and body for each
                    // step, then a strut with weighty 1 that keeps everything at the top. gridy
                    // stays at its default, so each add goes below the previous component in
                    // column 0.
                    final JPanel panel = new JPanel(new GridBagLayout());
                    final GridBagConstraints gbc = new GridBagConstraints();

                    gbc.anchor = GridBagConstraints.NORTHWEST;
                    gbc.gridx = 0;
                    gbc.weightx = 1;
                    gbc.weighty = 0;
                    gbc.fill = GridBagConstraints.HORIZONTAL;
                    gbc.insets = new Insets(5, 5, 0, 5);
                    // Must run before Start can be pressed, since it creates the combo box,
                    // labels, radio buttons and check boxes that Start reads.
                    panel.add(buildBaseInfoPanel(), gbc);

                    for (final SmartWizardStep step : steps) {
                        gbc.insets = new Insets(5, 0, 0, 0);
                        panel.add(ClientUtils.getTitlePanel(step.getTitle()), gbc);
                        gbc.insets = new Insets(5, 5, 0, 5);
                        panel.add(step, gbc);
                    }

                    for (final WizardStep step : configSteps) {
                        gbc.insets = new Insets(5, 0, 0, 0);
                        panel.add(ClientUtils.getTitlePanel("Wizard Step"), gbc);
                        gbc.insets = new Insets(5, 5, 0, 5);
                        panel.add(step, gbc);
                    }

                    gbc.weighty = 1;
                    gbc.fill = GridBagConstraints.BOTH;
                    gbc.insets = new Insets(0, 0, 0, 0);

                    final JPanel strut = new JPanel(null);

                    strut.setOpaque(false);

                    panel.add(strut, gbc);

                    JScrollPane scrollPane = new JScrollPane(panel);

                    scrollPane.setBorder(null);
                    RecorderSelector.this.getContentPane().add(scrollPane, BorderLayout.CENTER);
                    WindowDragListener.setupDrag(scrollPane);
                    // Cancel still holds the first-stage action, which only closes the window.
                    buttonPanel.add(RecorderSelector.this.cancel);

                    final JButton startRecorder = new JButton("Start");

                    // Builds four target paths under the current project root, fills the recording
                    // session and saves every step; only when all saves succeed does it move to
                    // the recording screen. Example: an image name of orders gives
                    // root/imageDir/orders.vsi, and a model label of orders-1 gives
                    // root/modelDir/orders-1.vsm.
                    startRecorder.addActionListener(new ActionListener() {

                        public void actionPerformed(ActionEvent e) {
                            String prjRoot = LisaFrame.getLisaMainPanel().getCurrentProject()
                                    .getProjectDir().getAbsolutePath();
                            ProjectManager pm = ProjectManager.getInstance();
                            String imageFile = prjRoot + File.separator + pm.getVSImageDir()
                                    + File.separator + imageFileField.getSelectedItem()
                                    .toString() + ".vsi";
                            String model = prjRoot + File.separator + pm.getVSModelDir()
                                    + File.separator + modelNameLabel.getText() + ".vsm";
                            String export = prjRoot + File.separator + "Data" + File.separator
                                    + exportFileLabel.getText() + ".xml";
                            String vrs = prjRoot + File.separator + pm.getVSVRSDir()
                                    + File.separator + vrsFileLabel.getText() + ".vrs";

                            wizard.getRecordingSession().setServiceImageFileName(imageFile);

                            // The model and export names reach the session only when their check
                            // boxes are ticked.
                            if (RecorderSelector.this.modelCheckBox.isSelected()) {
                                wizard.getRecordingSession().setModelFileName(model);
                            }
                            if (RecorderSelector.this.exportCheckBox.isSelected()) {
                                wizard.getRecordingSession().getTransportProtocol()
                                        .setExportFileName(export);
                            }
                            // More Efficient maps to object output; More Flexible leaves it false.
                            wizard.getRecordingSession().setOutputAsObject(efficient.isSelected());

                            final ServiceImage serviceImage;

                            // Merge counts only when enabled, and updateLabels enables it only if
                            // the .vsi file exists. Otherwise a new image is built with the typed
                            // name, empty notes and the protocol's unknown conversational and
                            // stateless responses.
                            if (merge.isEnabled() && merge.isSelected()) {
                                serviceImage =
                                        ServiceImageContext.readServiceImage(wizard.getRecordingSession()
                                                .getServiceImageFileName());
                                serviceImage.setLastModified(new Date());
                            } else {
                                serviceImage = new ServiceImage();
                                serviceImage.setName(imageFileField.getSelectedItem().toString());
                                serviceImage.setNotes("");
                                serviceImage.setUnknownConversationalRequestResponse(transportProtocol.getUnknownConversationalResponse());
                                serviceImage.setUnknownStatelessRequestResponse(transportProtocol.getUnknownStatelessResponse());
                            }

                            wizard.getRecordingSession().setServiceImage(serviceImage);

                            // &= does not short-circuit, so every step's save runs even after an
                            // earlier one returns false; any false keeps the user on the form.
                            boolean saved = true;

                            for (final SmartWizardStep step : steps) {
                                saved &= step.save();
                            }

                            for (final WizardStep step : configSteps) {
                                saved &= step.save();
                            }

                            if (saved) {
                                // Recording screen: the form's scroll pane and its buttons are
                                // replaced by a RecordingPanel filling the center.
                                final RecordingPanel recordingPanel = new RecordingPanel(wizard);

                                RecorderSelector.this.getContentPane().remove(scrollPane);
                                buttonPanel.remove(RecorderSelector.this.cancel);
                                buttonPanel.remove(startRecorder);

                                final JPanel panel = new JPanel(new GridBagLayout());
                                final GridBagConstraints gbc = new GridBagConstraints();

                                gbc.anchor = GridBagConstraints.NORTHWEST;
                                gbc.gridx = 0;
                                gbc.weightx = 1;
                                gbc.weighty = 0;
                                gbc.fill = GridBagConstraints.HORIZONTAL;
                                gbc.insets = new Insets(5, 5, 0, 5);

                                // Replaces the fill and weighty set just above, so the recording
                                // panel stretches in both directions.
                                gbc.fill = GridBagConstraints.BOTH;
                                gbc.weighty = 1;
                                panel.add(recordingPanel, gbc);
                                recordingPanel.activate();

                                JScrollPane scrollPane = new JScrollPane(panel);

                                RecorderSelector.this.getContentPane()
                                        .add(scrollPane, BorderLayout.CENTER);
                                WindowDragListener.setupDrag(scrollPane);
                                buttonPanel.add(RecorderSelector.this.cancel);
                                // From now on Cancel stops the recording before hiding and
                                // disposing the frame.
                                RecorderSelector.this.cancel.setAction(new AbstractAction("Cancel") {

                                    public void actionPerformed(ActionEvent e) {
                                        recordingPanel.stopRecording();
                                        RecorderSelector.this.setVisible(false);
                                        RecorderSelector.this.dispose();
                                    }
                                });

                                final JButton process =
                                        new JButton("Process Transactions");

                                process.addActionListener(new ActionListener() {

                                    // Saves the recording, then replaces the screen with the
                                    // protocol's finalize steps and the data protocol selection
                                    // panel, each under a title panel. Step bodies fill both ways
                                    // with weight while titles stay one line high.
                                    public void actionPerformed(ActionEvent e) {
                                        recordingPanel.save();

                                        RecorderSelector.this.getContentPane().remove(scrollPane);
                                        buttonPanel.remove(RecorderSelector.this.cancel);
                                        buttonPanel.remove(process);

                                        final JPanel panel = new JPanel(new GridBagLayout());
                                        final GridBagConstraints gbc = new GridBagConstraints();

                                        gbc.anchor = GridBagConstraints.NORTHWEST;
                                        gbc.gridx = 0;
                                        gbc.weightx = 1;
                                        gbc.weighty = 0;
                                        gbc.fill = GridBagConstraints.HORIZONTAL;
                                        gbc.insets = new Insets(5, 5, 0, 5);

                                        for (final WizardStep wizardStep : wizard.getTransportProtocol()
                                                .getWizardSteps(wizard, WizardPhase.FINALIZE)) {
                                            gbc.fill = GridBagConstraints.HORIZONTAL;
                                            gbc.weighty = 0;
                                            panel.add(ClientUtils.getTitlePanel("Wizard Step"), gbc);
                                            gbc.fill = GridBagConstraints.BOTH;
                                            gbc.weighty = 1;
                                            panel.add(wizardStep, gbc);
                                            wizardStep.activate();
                                        }

                                        gbc.fill = GridBagConstraints.HORIZONTAL;
                                        gbc.weighty = 0;

                                        final SelectDataProtocolHandlersPanel selectDataProtocolHandlersPanel =
                                                new SelectDataProtocolHandlersPanel(wizard);

                                        panel.add(ClientUtils.getTitlePanel("Select Data Protocols"),
                                                gbc);
                                        gbc.fill = GridBagConstraints.BOTH;
                                        gbc.weighty = 1;
                                        panel.add(selectDataProtocolHandlersPanel, gbc);
                                        selectDataProtocolHandlersPanel.activate();

                                        JScrollPane scrollPane = new JScrollPane(panel);

                                        RecorderSelector.this.getContentPane()
                                                .add(scrollPane, BorderLayout.CENTER);
                                        WindowDragListener.setupDrag(scrollPane);
                                        // Finalize-stage Cancel only closes; the recording was
                                        // already saved when this stage began.
                                        RecorderSelector.this.cancel.setAction(new AbstractAction("Cancel") {

                                            public void actionPerformed(ActionEvent e) {
                                                RecorderSelector.this.setVisible(false);
                                                RecorderSelector.this.dispose();
                                            }
                                        });

                                        buttonPanel.add(RecorderSelector.this.cancel);

                                        final JButton buttonFinish = new JButton("Finish");

                                        buttonPanel.add(buttonFinish);
                                        // Grows and repositions the window to fit the new screen
                                        // before it is revalidated.
                                        updateJPanelSizeAndLocation();

                                        RecorderSelector.this.revalidate();
                                        RecorderSelector.this.repaint();
                                    }
                                });

                                buttonPanel.add(process);
                                updateJPanelSizeAndLocation();

                                RecorderSelector.this.revalidate();
                                RecorderSelector.this.repaint();
                            }
                        }
                    });

                    startRecorder.setEnabled(true);
                    buttonPanel.add(startRecorder);

                    updateJPanelSizeAndLocation();
                    // Puts keyboard focus in the image name field.
                    imageFileField.requestFocus();
                    imageFileField.getEditor().getEditorComponent();
                    RecorderSelector.this.revalidate();
                    RecorderSelector.this.repaint();
                }
            }

            // Builds a grid of check boxes in column 0, captions in column 1 and name rows in
            // column 2. Rows line up as 0 image, 1 merge or overwrite, 2 separator, 3 model, 4
            // efficiency choice, 5 separator, 6 export, 7 spacer, 8 scenario, and each column
            // walks gridy separately to reach them. It also assigns the frame's check box fields
            // and this action's combo box, labels and buttons.
            private JPanel buildBaseInfoPanel() {
                final GridBagConstraints gbc = new GridBagConstraints();

                gbc.anchor = GridBagConstraints.WEST;
                gbc.gridx = 0;
                gbc.gridy = 0;
                gbc.fill = GridBagConstraints.HORIZONTAL;

                final JPanel baseInfoPanel = new JPanel(new GridBagLayout());

                gbc.gridy++;
                gbc.gridy++;
                // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the separator spans to the
                // end of its row.
                gbc.gridwidth = 0;
                baseInfoPanel.add(new JSeparator(JSeparator.HORIZONTAL), gbc);
                gbc.gridy++;
                gbc.gridwidth = 1;
                // Ticked by default. Presses on its caption and on the row's path labels are
                // forwarded to it.
                modelCheckBox = new MouseEventForwarder.CheckBox("", true);
                modelCheckBox.putClientProperty("JComponent.sizeVariant", "small");
                baseInfoPanel.add(LisaLabel.updateFontAndColor(modelCheckBox), gbc);
                gbc.gridy++;
                gbc.gridy++;
                gbc.gridwidth = 0;
                baseInfoPanel.add(new JSeparator(JSeparator.HORIZONTAL), gbc);
                gbc.gridy++;
                gbc.gridwidth = 1;
                exportCheckBox = new MouseEventForwarder.CheckBox("", true);
                exportCheckBox.putClientProperty("JComponent.sizeVariant", "small");
                baseInfoPanel.add(LisaLabel.updateFontAndColor(exportCheckBox), gbc);
                gbc.gridy++;

                gbc.gridwidth = 0;
                final JPanel strut2 = new JPanel(null);
                strut2.setSize(5, 5);
                baseInfoPanel.add(strut2, gbc);
                gbc.gridy++;
                gbc.gridwidth = 1;

                vrsCheckBox = new MouseEventForwarder.CheckBox("", true);
                vrsCheckBox.putClientProperty("JComponent.sizeVariant", "small");
                baseInfoPanel.add(LisaLabel.updateFontAndColor(vrsCheckBox), gbc);

                // Caption column, starting again at the top row.
                gbc.gridx = 1;
                gbc.gridy = 0;

                final LisaLabel imageLabel = new LisaLabel("Image File");

                baseInfoPanel.add(imageLabel, gbc);
                gbc.gridy++;
                gbc.gridy++;
                gbc.gridy++;

                final LisaLabel modelLabel = new LisaLabel("Model File");

                fwdMouseEvents(modelCheckBox, modelLabel);
                baseInfoPanel.add(modelLabel, gbc);
                gbc.gridy++;
                gbc.gridy++;
                gbc.gridy++;

                final LisaLabel exportLabel = new LisaLabel("Export File");

                fwdMouseEvents(exportCheckBox, exportLabel);
                baseInfoPanel.add(exportLabel, gbc);
                gbc.gridy++;
                gbc.gridy++;

                final LisaLabel secenerio = new LisaLabel("Secenerio File");

                fwdMouseEvents(vrsCheckBox, secenerio);
                baseInfoPanel.add(secenerio, gbc);
                // Name-row column; weightx 1 gives it all the extra width.
                gbc.gridx = 2;
                gbc.gridy = 0;

                gbc.gridy = 0;
                gbc.weightx = 1;
                gbc.insets = new Insets(0, 5, 0, 0);

                // Offers the existing image names without extension. It is editable, so a new name
                // can be typed.
                imageFileField = new JComboBox<String>(getFileNames());
                imageFileField.setEditable(true);

                // The editor's text component is where typing happens, so its document drives the
                // derived names.
                final JTextComponent editorComponent = (JTextComponent)imageFileField.getEditor()
                        .getEditorComponent();

                // Every change to the typed name, including the one made by setSelectedItem,
                // recomputes the three derived file names and the merge state. The listener uses
                // fields assigned later in this method, so the editor text must not change before
                // they exist; the setSelectedItem call at the end is the first trigger.
                editorComponent.getDocument().addDocumentListener(new DocumentListener() {

                    public void insertUpdate(DocumentEvent e) {
                        updateLabels();
                    }

                    // Copies the typed name into the model, export and scenario labels, then
                    // checks for each whether its file exists. If it does, the conflict button is
                    // shown and the label gets the first free numbered suffix; with orders.vsm and
                    // orders-1.vsm present, the model label becomes orders-2.
                    private void updateLabels() {
                        final String itemAt = editorComponent.getText();

                        modelNameLabel.setText(itemAt);
                        exportFileLabel.setText(itemAt);
                        vrsFileLabel.setText(itemAt);

                        final ProjectManager pm = ProjectManager.getInstance();
                        File f = new File(LisaFrame.getLisaMainPanel().getCurrentProject()
                                .getProjectDir(), pm.getVSImageDir() + File.separator + itemAt
                                + ".vsi");
                        // Merge and overwrite apply only to an existing image, so they are enabled
                        // only while the .vsi file is there.
                        boolean exists = f.exists();

                        merge.setEnabled(exists);
                        overwrite.setEnabled(exists);

                        f = new File(LisaFrame.getLisaMainPanel().getCurrentProject().getProjectDir(),
                                pm.getVSModelDir() + File.separator + modelNameLabel.getText() + ".vsm");
                        exists = f.exists();
                        modelConflict.setVisible(exists);

                        int i = 0;

                        // find the first free numbered name
                        while (f.exists()) {
                            i++;
                            f = new File(LisaFrame.getLisaMainPanel().getCurrentProject().getProjectDir(),
                                    pm.getVSModelDir() + File.separator + modelNameLabel.getText()
                                            + "-" + i + ".vsm");
                        }
                        // i stays 0 when the name is free, and the label keeps the plain name.
                        if (exists) {
                            modelNameLabel.setText(itemAt + "-" + i);
                        }

                        f = new File(LisaFrame.getLisaMainPanel().getCurrentProject().getProjectDir(),
                                "Data" + File.separator + exportFileLabel.getText() + ".xml");
                        exists = f.exists();
                        exportConflict.setVisible(exists);
                        i = 0;
                        while (f.exists()) {
                            i++;
                            f = new File(LisaFrame.getLisaMainPanel().getCurrentProject().getProjectDir(),
                                    "Data" + File.separator + exportFileLabel.getText()
                                            + "-" + i + ".xml");
                        }
                        if (exists) {
                            exportFileLabel.setText(itemAt + "-" + i);
                        }

                        f = new File(LisaFrame.getLisaMainPanel().getCurrentProject().getProjectDir(),
                                pm.getVSVRSDir() + File.separator + vrsFileLabel.getText() + ".vrs");
                        exists = f.exists();
                        vrsConflict.setVisible(exists);
                        i = 0;
                        while (f.exists()) {
                            i++;
                            f = new File(LisaFrame.getLisaMainPanel().getCurrentProject().getProjectDir(),
                                    pm.getVSVRSDir() + File.separator + vrsFileLabel.getText()
                                            + "-" + i + ".vrs");
                        }
                        if (exists) {
                            vrsFileLabel.setText(itemAt + "-" + i);
                        }
                    }

                    public void removeUpdate(DocumentEvent e) {
                        updateLabels();
                    }

                    public void changedUpdate(DocumentEvent e) {
                        updateLabels();
                    }
                });
                final ProjectManager pm = ProjectManager.getInstance();

                // Merge starts selected, so an existing image is merged unless Overwrite is
                // picked. Both stay disabled until updateLabels finds the file.
                merge = new JRadioButton("Merge", true);
                merge.putClientProperty("JComponent.sizeVariant", "small");
                merge.setEnabled(false);
                merge.setMargin(new Insets(0, 0, 0, 5));

                overwrite = new JRadioButton("Overwrite");
                overwrite.putClientProperty("JComponent.sizeVariant", "small");
                overwrite.setMargin(new Insets(0, 0, 0, 5));
                overwrite.setEnabled(false);

                final ButtonGroup mergeGroup = new ButtonGroup();

                mergeGroup.add(merge);
                mergeGroup.add(overwrite);
                // Row shows the project-root placeholder and image directory, the editable name
                // and a fixed .vsi suffix, matching the path Start builds.
                baseInfoPanel.add(addFlowPanel(new JToolBar.Separator(new Dimension(5, 5)),
                        new JLabel("{{LISA_RELATIVE_PROJ_ROOT}}" + File.separator + pm.getVSImageDir() + File.separator),
                        imageFileField,
                        new JLabel(".vsi")), gbc);
                gbc.gridy++;
                baseInfoPanel.add(addFlowPanel(new JToolBar.Separator(new Dimension(5, 5)),
                        merge, overwrite), gbc);
                gbc.gridy++;
                gbc.gridy++;
                // Width-limited label whose text is set only by updateLabels and by the conflict
                // button.
                modelNameLabel = new MaxPreferredWidthLabel(250);
                efficient = new JRadioButton("More Efficient", true);
                efficient.putClientProperty("JComponent.sizeVariant", "small");
                efficient.setMargin(new Insets(0, 0, 0, 5));
                flexible = new JRadioButton("More Flexible");
                flexible.putClientProperty("JComponent.sizeVariant", "small");
                flexible.setMargin(new Insets(0, 0, 0, 5));

                final ButtonGroup modelGroup = new ButtonGroup();

                modelGroup.add(efficient);
                modelGroup.add(flexible);

                final JLabel modelPrefixLabel = new JLabel("{{LISA_RELATIVE_PROJ_ROOT}}" + File.separator + pm.getVSModelDir() + File.separator);
                final JLabel modelSuffixLabel = new JLabel(".vsm");

                // Visible only while the derived model name has been renumbered. Clicking it
                // restores the plain typed name, so Start targets the existing file, and hides
                // itself.
                modelConflict =
                        ButtonManager.makeIconButton("Original Model File already exists, click to overwrite",
                                NxWSStepEditor.warnIcon,
                                new ActionListener() {

                                    public void actionPerformed(ActionEvent e) {
                                        modelNameLabel.setText(editorComponent.getText());
                                        modelConflict.setVisible(false);
                                    }
                                });
                modelConflict.setVisible(false);
                baseInfoPanel.add(addFlowPanel(new JToolBar.Separator(new Dimension(5, 5)),
                        modelPrefixLabel,
                        modelNameLabel,
                        modelSuffixLabel,
                        new JToolBar.Separator(new Dimension(5, 5)),
                        modelConflict), gbc);
                // Presses on any part of the model path row are forwarded to the model check box.
                fwdMouseEvents(modelCheckBox, modelPrefixLabel, modelNameLabel, modelSuffixLabel);
                gbc.gridy++;

                baseInfoPanel.add(addFlowPanel(new JToolBar.Separator(new Dimension(5, 5)),
                        efficient, flexible), gbc);
                gbc.gridy++;
                gbc.gridy++;
                exportFileLabel = new MaxPreferredWidthLabel(250);

                final JLabel exportPrefixLabel = new JLabel("{{LISA_RELATIVE_PROJ_ROOT}}" + File.separator + "Data" + File.separator);
                final JLabel exportSuffixLabel = new JLabel(".xml");

                exportConflict =
                        ButtonManager.makeIconButton("Original Export File already exists, click to overwrite",
                                NxWSStepEditor.warnIcon,
                                new ActionListener() {

                                    public void actionPerformed(ActionEvent e) {
                                        exportFileLabel.setText(editorComponent.getText());
                                        exportConflict.setVisible(false);
                                    }
                                });
                exportConflict.setVisible(false);
                baseInfoPanel.add(addFlowPanel(new JToolBar.Separator(new Dimension(5, 5)),
                        exportPrefixLabel,
                        exportFileLabel,
                        exportSuffixLabel,
                        new JToolBar.Separator(new Dimension(5, 5)),
                        exportConflict), gbc);
                fwdMouseEvents(exportCheckBox, exportPrefixLabel, exportFileLabel, exportSuffixLabel);
                gbc.gridy++;

                gbc.gridy++;
                vrsFileLabel = new MaxPreferredWidthLabel(250);

                final JLabel vrsPrefixLabel = new JLabel("{{LISA_RELATIVE_PROJ_ROOT}}" + File.separator + pm.getVSVRSDir() + File.separator);
                final JLabel vrsSuffixLabel = new JLabel(".vrs");

                vrsConflict =
                        ButtonManager.makeIconButton("Original Virtual Recording Secenerio File already exists, click to overwrite",
                                NxWSStepEditor.warnIcon,
                                new ActionListener() {

                                    public void actionPerformed(ActionEvent e) {
                                        vrsFileLabel.setText(editorComponent.getText());
                                        vrsConflict.setVisible(false);
                                    }
                                });
                vrsConflict.setVisible(false);
                baseInfoPanel.add(addFlowPanel(new JToolBar.Separator(new Dimension(5, 5)),
                        vrsPrefixLabel,
                        vrsFileLabel,
                        vrsSuffixLabel,
                        new JToolBar.Separator(new Dimension(5, 5)),
                        vrsConflict), gbc);
                fwdMouseEvents(vrsCheckBox, vrsPrefixLabel, vrsFileLabel, vrsSuffixLabel);

                // Unticking the model box disables the efficiency choice and the model row, and
                // Start then leaves the model file name out of the session.
                modelCheckBox.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        efficient.setEnabled(modelCheckBox.isSelected());
                        flexible.setEnabled(modelCheckBox.isSelected());
                        modelPrefixLabel.setEnabled(modelCheckBox.isSelected());
                        modelNameLabel.setEnabled(modelCheckBox.isSelected());
                        modelSuffixLabel.setEnabled(modelCheckBox.isSelected());
                        modelConflict.setEnabled(modelCheckBox.isSelected());
                    }
                });

                // Enables or disables the export row with its box; Start uses the export name only
                // while it is ticked.
                exportCheckBox.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        exportPrefixLabel.setEnabled(exportCheckBox.isSelected());
                        exportFileLabel.setEnabled(exportCheckBox.isSelected());
                        exportSuffixLabel.setEnabled(exportCheckBox.isSelected());
                        exportConflict.setEnabled(exportCheckBox.isSelected());
                    }
                });
                // Enables or disables the scenario row with its box.
                vrsCheckBox.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        vrsPrefixLabel.setEnabled(vrsCheckBox.isSelected());
                        vrsFileLabel.setEnabled(vrsCheckBox.isSelected());
                        vrsSuffixLabel.setEnabled(vrsCheckBox.isSelected());
                        vrsConflict.setEnabled(vrsCheckBox.isSelected());
                    }
                });
                // Fills the editor, which triggers updateLabels now that every field is assigned;
                // an existing newservice.vsi enables merge.
                imageFileField.setSelectedItem("newservice");

                return baseInfoPanel;
            }

            // Each source gets its own forwarder, so coordinates are scaled from that source's own
            // size.
            private void fwdMouseEvents(MouseEventForwarder.CheckBox target, JComponent... sources) {
                for (final JComponent source : sources) {
                    source.addMouseListener(new MouseEventForwarder(source, target));
                }
            }

            // Left-aligned with no gaps; spacing comes from the separators passed in.
            private JComponent addFlowPanel(JComponent... components) {
                final JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

                for (final JComponent component : components) {
                    p.add(component);
                }
                return p;
            }

            // Only grows: each dimension becomes the larger of current and preferred, capped at
            // screen size, and nothing happens when the window is already big enough. If the
            // window then runs off the right or bottom edge, it moves left or up, but not below
            // zero. Example: 800x600 at (500,200) with preferred 900x700 on a 1280x800 screen
            // becomes 900x700 at (380,100).
            private void updateJPanelSizeAndLocation() {
                final Dimension size = RecorderSelector.this.getSize();
                final Dimension psize = RecorderSelector.this.getPreferredSize();

                if (psize.width > size.width || psize.height > size.height) {
                    final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

                    RecorderSelector.this.setSize(new Dimension(
                            StrictMath.min(StrictMath.max(size.width, psize.width), screenSize.width),
                            StrictMath.min(StrictMath.max(size.height, psize.height),
                                    screenSize.height)));

                    Point location = RecorderSelector.this.getLocation();
                    final Dimension csize = RecorderSelector.this.getSize();

                    if (location.x + csize.width > screenSize.width ||
                            location.y + csize.height > screenSize.height) {
                        int x = location.x;
                        int y = location.y;

                        if (location.x + csize.width > screenSize.width) {
                            x = screenSize.width - csize.width;
                            if (x < 0) {
                                x = 0;
                            }
                        }
                        if (location.y + csize.height > screenSize.height) {
                            y = screenSize.height - csize.height;
                            if (y < 0) {
                                y = 0;
                            }
                        }

                        RecorderSelector.this.setLocation(x, y);
                    }
                }
            }

            // Lists names ending in .vsi in the project's image directory and strips the
            // extension, so orders.vsi gives orders. File.list returns null when the directory is
            // missing or unreadable, and an empty array is returned then.
            public String[] getFileNames() {
                final File f = new File(
                        LisaFrame.getLisaMainPanel().getCurrentProject().getProjectDir(),
                        ProjectManager.getInstance().getVSImageDir()
                );
                String[] fileNames = f.list(new FilenameFilter() {

                    public boolean accept(File dir, String name) {
                        return name.endsWith(".vsi");
                    }
                });

                if (fileNames != null) {
                    for (int i = 0; i < fileNames.length; i++) {
                        fileNames[i] = fileNames[i].substring(0, fileNames[i].length() -
                                ".vsi".length());
                    }
                    return fileNames;
                }

                return new String[]{};
            }
        };

        // Choose stays disabled until a scenario button fires its action.
        chooseAction.setEnabled(false);
        choose = new JButton(chooseAction);
        buttonPanel.add(choose);
        // Packs with the still-empty selection panel; the first fill comes from the category
        // selection below, through the list listener.
        pack();
        // setSelectedValue also scrolls the category list to the All entry.
        listView.setSelectedValue(all, true);
    }

    /**
     * Refills the current selection panel with the first selected category's buttons through the
     * panel's add override. If none of those buttons is the selected one, the group is cleared and
     * Choose disabled, so a selection hidden in another category cannot be chosen. With no
     * category selected, the panel is left as it is.
     */
    private void updateSelectionList(JList<SelectionList> listView) {
        final List<SelectionList> selectedValuesList = listView.getSelectedValuesList();

        if (!selectedValuesList.isEmpty()) {
            selectionList.removeAll();
            boolean stillSelected = false;
            SelectionList selection = selectedValuesList.get(0);

            final List<SelectionButton> selections = selection.getSelections();

            for (final JRadioButton radioButton : selections) {
                selectionList.add(radioButton);
                stillSelected |= radioButton.isSelected();
            }
            if (!stillSelected) {
                bg.clearSelection();
                chooseAction.setEnabled(false);
            }
        }
    }

    /**
     * Passes the fixed 2-pixel inset and dark gray line border used by all four layout toggles;
     * the selected icon is passed ahead of the unselected one.
     */
    private ButtonManagerBase.ActionToggleButton createToolbarLayoutToggleButton(ImageIcon unselectedIcon,
                                                               ImageIcon selectedIcon) {
        return ButtonManager.getActionToggleButton(null,
                null,
                selectedIcon,
                unselectedIcon,
                null,
                null,
                null,
                null,
                new Insets(2, 2, 2, 2),
                null,
                BorderFactory.createLineBorder(Color.DARK_GRAY),
                true
        );
    }

    /**
     * Named, ordered group of buttons shown as one entry in the category list; toString supplies
     * the displayed text.
     */
    private static class SelectionList {
        List<SelectionButton> selections = new LinkedList<SelectionButton>();
        String name;

        /**
         * The array form copies entries without the duplicate check.
         */
        private SelectionList(String name, SelectionButton[] selections) {
            this(name);
            this.selections.addAll(Arrays.asList(selections));
        }

        /**
         * Stores the given list itself, so later changes to it show up in this category.
         */
        private SelectionList(String name, List<SelectionButton> selections) {
            this.name = name;
            this.selections = selections;
        }

        private SelectionList(String name) {
            this.name = name;
            selections = new LinkedList<SelectionButton>();
        }

        public List<SelectionButton> getSelections() {
            return selections;
        }

        /**
         * Skips a button the list already contains, so copying categories into All adds each
         * button only once.
         */
        public void add(SelectionButton button) {
            if (!selections.contains(button)) {
                selections.add(button);
            }
        }

        public void addAll(List<SelectionButton> buttons) {
            for (final SelectionButton button : buttons) {
                add(button);
            }
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * One scenario entry: a radio button in the shared group that keeps both icon sizes, its name
     * and description, and a handler class name resolved on first use. Layout panels restyle it
     * when they add it, and its size methods apply the width cap they set.
     */
    private class SelectionButton extends MouseEventForwarder.RadioButton {

        private final String name;
        private final String description;
        /**
         * Null for the entry that starts the older recorder.
         */
        private String protocolClassName;
        private TransportProtocol transportProtocol;
        private final ImageIcon iconSelectedLarge;
        private final ImageIcon iconLarge;
        private final ImageIcon iconSelectedSmall;
        private final ImageIcon iconSmall;
        private boolean showToolTip;
        /**
         * Width cap in pixels; zero or less means no cap.
         */
        private int max;

        public SelectionButton(String name,
                               String description,
                               ImageIcon iconLarge,
                               ImageIcon selectedIconLarge,
                               ImageIcon iconSmall,
                               ImageIcon selectedIconSmall,
                               String protocolClassName) {
            super(
                    "<html><CENTER><div WIDTH=" + iconLarge.getIconWidth() + ">" + name + "</div></CENTER><html>",
                    iconLarge,
                    false
            );// html wraps the name to the width of the icon
            max = -1;
            showToolTip = true;
            this.iconLarge = iconLarge;
            this.iconSmall = iconSmall;
            this.iconSelectedLarge = selectedIconLarge;
            this.iconSelectedSmall = selectedIconSmall;
            this.name = name;
            this.description = description;
            this.protocolClassName = protocolClassName;
            setSelectedIcon(selectedIconLarge);
            setHorizontalAlignment(SwingConstants.CENTER);
            setHorizontalTextPosition(SwingConstants.CENTER);
            setVerticalAlignment(SwingConstants.TOP);
            setVerticalTextPosition(SwingConstants.BOTTOM);
            setFocusPainted(false);
            setContentAreaFilled(false);
            setBorderPainted(false);
            // Any action, from a real click or a forwarded press and release, enables Choose.
            addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    chooseAction.setEnabled(true);
                }
            });
            addMouseListener(new MouseAdapter() {

                // Opens the shared tooltip under this button when the current layout allows it,
                // checking visibility against the current selection panel.
                @Override
                public void mouseEntered(MouseEvent e) {
                    if (showToolTip) {
                        toolTip.show(SelectionButton.this, SelectionButton.this, selectionList);
                    }
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    toolTip.setVisible(false);
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    // A double click runs the choose action with this button as source, so the
                    // chosen entry's name becomes the window title. The first click of the pair
                    // has already selected the button.
                    if (e.getClickCount() == 2) {
                        toolTip.setVisible(false);
                        chooseAction.actionPerformed(new ActionEvent(SelectionButton.this,
                                ActionEvent.ACTION_PERFORMED,
                                getActionCommand()));
                    }
                }
            });
            // Once a wheel listener is registered here, wheel events no longer reach the enclosing
            // scroll pane by themselves, so the event is re-dispatched to the parent after the
            // tooltip is hidden.
            addMouseWheelListener(new MouseWheelListener() {

                public void mouseWheelMoved(MouseWheelEvent e) {
                    toolTip.setVisible(false);
                    getParent().dispatchEvent(e);
                }
            });
            // Joins the frame's group; every entry is built in the constructor, so all of them are
            // in it.
            RecorderSelector.this.bg.add(this);
        }

        public void setShowToolTip(boolean showToolTip) {
            this.showToolTip = showToolTip;
        }

        public ImageIcon getIconSelectedLarge() {
            return iconSelectedLarge;
        }

        public ImageIcon getIconLarge() {
            return iconLarge;
        }

        public ImageIcon getIconSelectedSmall() {
            return iconSelectedSmall;
        }

        public ImageIcon getIconSmall() {
            return iconSmall;
        }

        public String getNameText() {
            return name;
        }

        /**
         * Resolves the handler class through ProtocolInfo on the first call and caches the created
         * protocol, so later calls and the wizard share one instance. Returns null, without
         * caching, when no class name was given.
         */
        public TransportProtocol getTransportProtocol() {
            if (transportProtocol != null) {
                return transportProtocol;
            }

            if (protocolClassName == null) {
                return null;
            }

            final ProtocolInfo protocolInfo = ProtocolInfo.getProtocolInfo(protocolClassName);

            return transportProtocol = protocolInfo.createTransportProtocol();
        }

        public String getDescription() {
            return description;
        }

        /**
         * Needs a non-null protocol, and the choose action calls it only after checking that. The
         * returned step, which may be null, is passed to setDefaults before it is returned.
         */
        public SmartWizardStep getSmartWizardStep(RecordingWizard wizard,
                                                  WizardPhase configuration) {
            SmartWizardStep smartWizardStep =
                    getTransportProtocol().getSmartWizardStep(wizard, configuration);

            setDefaults(wizard, configuration, smartWizardStep);
            return smartWizardStep;
        }

        /**
         * Empty hook; entries override it to preset protocol options through the step.
         */
        protected void setDefaults(RecordingWizard wizard,
                                   WizardPhase configuration,
                                   SmartWizardStep smartWizardStep) {}

        public void setMaxWidth(int max) {
            this.max = max;
        }

        /**
         * Example: with a cap of 64, a preferred size 90 pixels wide is reported as 64 wide at the
         * same height.
         */
        @Override
        public Dimension getPreferredSize() {
            Dimension ps = super.getPreferredSize();

            if (max > 0 && ps.width > max) {
                ps = new Dimension(max, ps.height);
            }
            return ps;
        }

        /**
         * The maximum is the uncapped preferred size.
         */
        @Override
        public Dimension getMaximumSize() {
            return super.getPreferredSize();
        }

        @Override
        public Dimension getMinimumSize() {
            Dimension ps = super.getMinimumSize();

            if (max > 0 && ps.width > max) {
                ps = new Dimension(max, ps.height);
            }
            return ps;
        }
    }

    /**
     * A wizard step that supplies its own title. The configuration form shows that title in a
     * panel above the step, while plain steps get a generic title.
     */
    public static abstract class SmartWizardStep extends WizardStep {
        public abstract String getTitle();
    }

    /**
     * Undecorated window with a bold title and a description, placed below the hovered component;
     * one instance is reused for every entry.
     */
    private class ToolTipWindow extends JWindow {

        private JLabel title;
        private JLabel label;

        public ToolTipWindow(Frame owner) {
            super(owner);
            init();
        }

        private void init() {
            // The window background is fully transparent, while the content pane is opaque with an
            // etched border, so only the content is drawn.
            setBackground(new Color(0, 0, 0, 0));
            setFocusable(false);
            // Not focusable, so showing it leaves keyboard focus in the frame.
            setFocusableWindowState(false);
            getRootPane().putClientProperty("Window.shadow", Boolean.TRUE);
            ((JComponent)getContentPane()).setDoubleBuffered(true);
            ((JComponent)getContentPane()).setBorder(BorderFactory.createEtchedBorder());
            ((JComponent)getContentPane()).setOpaque(true);

            getContentPane().setLayout(new BorderLayout(5, 5));

            title = new LisaLabel();
            label = new JLabel();

            getContentPane().add(title, BorderLayout.NORTH);
            getContentPane().add(label, BorderLayout.CENTER);
            // Entering the tooltip window hides it, so it never stays under the pointer.
            addMouseListener(new MouseAdapter() {

                @Override
                public void mouseEntered(MouseEvent e) {
                    setVisible(false);
                }

                @Override
                public void mouseMoved(MouseEvent e) {
                    setVisible(false);
                }
            });
        }

        /**
         * Does nothing for an entry without a description. It opens only when a 4-pixel strip just
         * inside c's bottom edge, inset 4 pixels on each side, lies in the panel's visible area,
         * which rules out entries scrolled partly out of view. Descriptions wider than 400 pixels
         * are rewrapped as HTML at that width.
         */
        public void show(SelectionButton item, JComponent c, JPanel panel) {
            if (item.getDescription() != null && item.getDescription().length() > 0) {
                final Rectangle bounds = c.getBounds();
                final Rectangle r = new Rectangle(bounds.x + 4,
                        bounds.y + bounds.height - 4,
                        bounds.width - 8,
                        4);

                if (panel.getVisibleRect().contains(r)) {
                    title.setText(item.getNameText());
                    label.setText(item.getDescription());

                    final int maxWidth = 400;

                    if (label.getPreferredSize().width > maxWidth) {
                        label.setText(
                                "<html><CENTER><div WIDTH=" + maxWidth + ">" + item.getDescription() + "</div></CENTER><html>");
                    }

                    // pack sizes the window to the new text before its width is used for
                    // placement.
                    pack();

                    final Point locationOnScreen = c.getLocationOnScreen();

                    // Places the window below c with its right edge at c's horizontal center: c at
                    // screen x 100 and 80 wide, with a 300-pixel window, gives x = 100 - (300 -
                    // 40) = -160, so the right edge is at 140.
                    setLocation(new Point(locationOnScreen.x - (getWidth() - bounds.width / 2),
                            locationOnScreen.y + bounds.height));
                    setVisible(true);
                }
            }
        }
    }

    /**
     * Re-sends enter, exit, press and release from a source component to a target button, so
     * labels beside a check box or scenario button act on it. Click events are not forwarded; the
     * press and release pair is what makes the target fire its action.
     */
    private static class MouseEventForwarder extends MouseAdapter {
        private final Eventable checkBox;
        private final JComponent source;

        public MouseEventForwarder(JComponent source, Eventable checkBox) {
            this.checkBox = checkBox;
            this.source = source;
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            checkBox.processEvent(genNewEvent(e));
        }

        @Override
        public void mouseExited(MouseEvent e) {
            checkBox.processEvent(genNewEvent(e));
        }

        @Override
        public void mousePressed(MouseEvent e) {
            checkBox.processEvent(genNewEvent(e));
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            checkBox.processEvent(genNewEvent(e));
        }

        private MouseEvent genNewEvent(MouseEvent e) {
            // Scales the position by the ratio of target size to source size, so it lands inside
            // the target. Example: a press at (150,10) on a 200x20 label forwarded to a 20x20
            // check box arrives at (15,10).
            float deltaY = (float)checkBox.getHeight() / source.getHeight();
            float deltaX = (float)checkBox.getWidth() / source.getWidth();

            // The new event names the target as its source and keeps the time, modifiers, click
            // count, popup flag and button of the original.
            return new MouseEvent(checkBox.getComponent(),
                    e.getID(),
                    e.getWhen(),
                    e.getModifiers(),
                    StrictMath.round(e.getX() * deltaX),
                    StrictMath.round(e.getY() * deltaY),
                    e.getClickCount(),
                    e.isPopupTrigger(),
                    e.getButton());
        }

        /**
         * Lets one forwarder drive either a check box or a radio button. processEvent is protected
         * on Component, and the implementing classes make it public.
         */
        private interface Eventable {
            public void processEvent(AWTEvent e);

            int getHeight();

            int getWidth();

            Component getComponent();
        }

        /**
         * Check box whose event processing is open to forwarding. Its constructors are private, so
         * only code inside the enclosing class can create one.
         */
        public static class CheckBox extends JCheckBox implements Eventable {

            private CheckBox() {
                super();
            }

            private CheckBox(Icon icon) {
                super(icon);
            }

            private CheckBox(Icon icon, boolean selected) {
                super(icon, selected);
            }

            private CheckBox(String text) {
                super(text);
            }

            private CheckBox(Action a) {
                super(a);
            }

            private CheckBox(String text, boolean selected) {
                super(text, selected);
            }

            private CheckBox(String text, Icon icon) {
                super(text, icon);
            }

            private CheckBox(String text, Icon icon, boolean selected) {
                super(text, icon, selected);
            }

            @Override
            public void processEvent(AWTEvent e) {
                super.processEvent(e);
            }

            @Override
            public Component getComponent() {
                return this;
            }
        }

        /**
         * Base class of SelectionButton, opening event processing in the same way.
         */
        public static class RadioButton extends JRadioButton implements Eventable {

            private RadioButton(String text, Icon icon, boolean selected) {
                super(text, icon, selected);
            }

            @Override
            public void processEvent(AWTEvent e) {
                super.processEvent(e);
            }

            @Override
            public Component getComponent() {
                return this;
            }
        }
    }
}
