/*
 * Provides the Swing editor for an iDoc sender step, with a tab for the base settings (destination
 * asset, test button, on-error node) and a tab for the iDoc payload. Depending on the stored
 * message, the payload is shown in a plain-text editor (EDI text), a visual and a raw XML editor,
 * or only the raw editor for large XML. The field sendMsgEditorLastSelected records which editor
 * last held the payload, so that switching tabs or loading a file copies text in the right
 * direction. save() writes the selected editor's text back to the step, and execTest opens and
 * pings the step's JCo destination to test the connection.
 */
package com.obvelor.lisa.esb.sap;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.RuntimeAsset;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.xml.editor.XMLEditor;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.sap.conn.jco.JCoDestination;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.LogFactory;

/**
 * An editor panel for a {@link JCoIDocSenderStepController}
 * 
 */
public class JCoIDocSenderStepEditor extends JCoStepEditorBase {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
    @NonNls
    public static final String CLASS = JCoIDocSenderStepEditor.class.getName();
    /**
     * Payload length limit for the visual XML editor, compared against string lengths in
     * characters; 5*1024*1024 is 5,242,880 and is the second argument passed to
     * StrUtil.safeIntValue.
     */
    private static final long XML_SIZE_LIMIT_For_XMLEDITOR = StrUtil.safeIntValue(
            Environment
                .getProperty("gui.viewxml.maxResponseSize", "default value"),
            5*1024*1024);

    static {
        // Assigns the inherited static logger so messages from this editor are logged under this
        // class.
        cat = LogFactory.getLog(JCoIDocSenderStepEditor.class);
    }

    /**
     * Identifies the payload editor that last held the current text; NONE means no editor has yet,
     * so no copy between editors is due.
     */
    private enum iDocEditorType {
        NONE, TEXT, VISUAL, RAW;
    }

    private JCoIDocSenderStep senderStep;
    private JTabbedPane         xmlEditorTabs;
    private NetBeansEditorPanel txtSendMsgPanel;
    private XMLEditor        visualXmlSendMsgPanel;
    private NetBeansEditorPanel rawXMLSendMsgPanel;
    private JPanel              sendMsgPanel;
    /**
     * Shared by setupSendMsgPanel, updateXmlPanels and readFileIntoTA; it decides whether a tab
     * switch copies raw text into the visual editor or the reverse.
     */
    private iDocEditorType sendMsgEditorLastSelected = iDocEditorType.NONE;

    /**
     * Set up the panel and its subcomponents
     */
    @Override
    protected void setup()
    {
        // The controller is also the step's JCoIDocSenderStepController, and stepBase and
        // senderStep end up referring to the same step object.
        ni = (TestNodeInfo) getController();
        stepBase = senderStep = ((JCoIDocSenderStepController) ni).getStep();
        NAME = senderStep.getTypeName();
        // Both panels must be built before they are added as tabs below.
        setupBasePanel();
        setupSendMsgPanel();

        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEtchedBorder());
        tabs = new JTabbedPane(JTabbedPane.BOTTOM);
        tabs.add(ModuleESB.resources.get("sap.jco.base.base"), basePanel);
        tabs.add(ModuleESB.resources.get("sap.jco.idoc.sender.req.editor"), sendMsgPanel);
        add(tabs, BorderLayout.CENTER);
        // If the destination asset has no advanced connection settings, the default client
        // settings are filled in so the asset always has some.
        if (stepBase.getDestAsset().getAdvancedConnSettings(false) == null) {
            stepBase.getDestAsset().setAdvancedConnSettings(SAPUtils
                .getDefaultClientAdvancedConnectionProperties(), false);
        }
    }

    @Override
    protected void setupBasePanel() {
        super.setupBasePanel();
        GridPanel serverConn = new GridPanel(2);
        serverConn.add(ModuleESB.resources.get("sap.jco.dest.asset.destination.col"), selector);
        // Calls the overridden addOtherBaseComps, which puts the execute holder into the grid
        // under a blank label.
        addOtherBaseComps(serverConn);

        basePanel = new JPanel();
        basePanel.setLayout(new BoxLayout(basePanel, BoxLayout.Y_AXIS));
        basePanel.add(serverConn.getPanel());
    }

    /**
     * Setup the iDoc sender editor.
     */
    private void setupSendMsgPanel() {
        sendMsgPanel = new JPanel();
        sendMsgPanel.setLayout(new BorderLayout());
        sendMsgPanel.setBorder(Borders.createGroupBox(ModuleESB.resources.get("sap.jco.idoc.sender.idoc.data")));

        xmlEditorTabs = new JTabbedPane(JTabbedPane.TOP);
        txtSendMsgPanel = new NetBeansEditorPanel(EditorType.PLAIN);
        txtSendMsgPanel.setEditable(true);
        visualXmlSendMsgPanel = new XMLEditor();
        rawXMLSendMsgPanel = new NetBeansEditorPanel(EditorType.XML);
        rawXMLSendMsgPanel.setEditable(true);

        // A null message is treated as empty, and the stored message decides which editors appear.
        // For example, "EDI_DC40..." gets only the text tab, a 10,000-character XML gets the
        // visual and raw tabs, and an XML of 6,000,000 characters gets only the raw tab.
        final String sendMsg = (senderStep.getSendMessage() == null ? "" : senderStep.getSendMessage());
        if (sendMsg.length() == 0) {
            // Add them all
            xmlEditorTabs.add(ModuleESB.resources.get("sap.jco.idoc.sender.text"), txtSendMsgPanel);
            xmlEditorTabs.add(ModuleESB.resources.get("sap.jco.idoc.sender.visual.xml"), visualXmlSendMsgPanel);
            xmlEditorTabs.add(ModuleESB.resources.get("sap.jco.idoc.sender.raw.xml"), rawXMLSendMsgPanel);
            sendMsgEditorLastSelected = iDocEditorType.NONE;
        } else if (sendMsg.startsWith("EDI_")) {
            // An EDI document
            xmlEditorTabs.add(ModuleESB.resources.get("sap.jco.idoc.sender.text"), txtSendMsgPanel);
            txtSendMsgPanel.setText(sendMsg);
            sendMsgEditorLastSelected = iDocEditorType.TEXT;
        } else if (sendMsg.length() < XML_SIZE_LIMIT_For_XMLEDITOR) {
            // Add the visual and raw
            xmlEditorTabs.add(ModuleESB.resources.get("sap.jco.idoc.sender.visual.xml"), visualXmlSendMsgPanel);
            xmlEditorTabs.add(ModuleESB.resources.get("sap.jco.idoc.sender.raw.xml"), rawXMLSendMsgPanel);
            visualXmlSendMsgPanel.setXML(sendMsg);
            // The change listener is registered only after this, so selecting the tab here does
            // not trigger updateXmlPanels.
            xmlEditorTabs.setSelectedComponent(visualXmlSendMsgPanel);
            sendMsgEditorLastSelected = iDocEditorType.VISUAL;
        } else {
            // Otherwise only the raw
            xmlEditorTabs.add(ModuleESB.resources.get("sap.jco.idoc.sender.raw.xml"), rawXMLSendMsgPanel);
            rawXMLSendMsgPanel.setText(sendMsg);
            rawXMLSendMsgPanel.setCaretPosition(0);
            sendMsgEditorLastSelected = iDocEditorType.RAW;
        }
        sendMsgPanel.add(xmlEditorTabs, BorderLayout.CENTER);
        // The listener syncs the text between the visual and raw editors whenever the user
        // switches tabs.
        xmlEditorTabs.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updateXmlPanels(e);
            }
        });

        fillButton = new JButton(ModuleESB.resources.get("sap.jco.idoc.sender.read.idoc")); 
        fillButton.setEnabled(true);
        fillButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                readFileIntoTA();
            }
        });
        JPanel buttons2 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons2.add(fillButton);
        sendMsgPanel.add(buttons2, BorderLayout.SOUTH);
    }

    @Override
    protected String getTestButtonLabel() {
        return ModuleESB.resources.get("sap.jco.base.test.conn");
    }

    @Override
    protected void addOtherBaseComps(GridPanel serverConn) {
        // The blank string is the row label in the grid, so the execute holder sits alone in the
        // right column.
        serverConn.add("", execholderP);
    }

    /**
     * Show/Hide the correct JPanels when the tabbed panes change their values. The
     * XML text in both displays needs to be kept up to date between them
     * 
     * @param ce the change event
     */
    private void updateXmlPanels(ChangeEvent ce) {
        // Text is copied only between the visual and raw editors, and only from the one last used.
        // Selecting the text tab changes no state. For example, after editing in raw and switching
        // to visual, the visual editor is reloaded from the raw text.
        Component tabSelected = xmlEditorTabs.getSelectedComponent();
        if (tabSelected == visualXmlSendMsgPanel) {
            if (sendMsgEditorLastSelected == iDocEditorType.RAW) {
                // Update the panel from the raw one
                visualXmlSendMsgPanel.setXML(rawXMLSendMsgPanel.getText());
            }
            sendMsgEditorLastSelected = iDocEditorType.VISUAL;
        } else if (tabSelected == rawXMLSendMsgPanel) {
            // Update the raw One from the panel
            if (sendMsgEditorLastSelected == iDocEditorType.VISUAL) {
                String xml = visualXmlSendMsgPanel.getXML();
                // A null from the visual editor becomes an empty string, and the caret is reset
                // only when there is text.
                if (xml == null) {
                    xml = "";
                }
                rawXMLSendMsgPanel.setText(xml);
                if (xml.length() > 0) {
                    rawXMLSendMsgPanel.setCaretPosition(0);
                }
            }
            sendMsgEditorLastSelected = iDocEditorType.RAW;
        }
    } // updateXmlPanels

    /**
     * Called when the "Fill from file" button is clicked. Prompts the user for a file and
     * fills the XML editors with that file
     */
    private void readFileIntoTA() {
        try {
            // Display the browse file dialog
            String path = BrowseForStreamButton.browseFilesystem(true,
                    NAME, null, rawXMLSendMsgPanel);
            if (path != null) {
                String file = StreamHelp.readFileIntoString(path);
                // Use the file if there is data and it looks like EDI text or XML
                if (file != null) {
                    long fileLen = file.length();
                    int idx=0;
                    // A file is accepted when it is non-empty and starts with "EDI_", contains
                    // "<?xml", or has only whitespace before its first '<'. For example, "
                    // <IDOC>" passes (idx is 2 and "  " trims to empty), but "abc<IDOC>" fails.
                    // The assignment to idx happens inside the condition.
                    if (fileLen > 0 && (file.startsWith("EDI_") || file.indexOf("<?xml") != -1
                            || ((idx=file.indexOf('<')) != -1 && file.substring(0,idx).trim().equals("")))) {
                        // The data is usable, take it
                        if (file.startsWith("EDI_")) { // The text panel
                            // When the tab set doesn't match the content, it is rebuilt. The state
                            // is set to NONE first so that change events fired by removeAll and
                            // add do not copy stale text between editors.
                            if (xmlEditorTabs.getTabComponentAt(0) != txtSendMsgPanel) {
                                sendMsgEditorLastSelected = iDocEditorType.NONE;
                                xmlEditorTabs.removeAll();
                                xmlEditorTabs.add(ModuleESB.resources.get("sap.jco.idoc.sender.text"), txtSendMsgPanel);
                                sendMsgPanel.revalidate();
                                sendMsgPanel.repaint();
                            }
                            txtSendMsgPanel.setText(file);
                            sendMsgEditorLastSelected = iDocEditorType.TEXT;
                        } else if (fileLen < XML_SIZE_LIMIT_For_XMLEDITOR) {
                            if (xmlEditorTabs.getTabComponentAt(0) != visualXmlSendMsgPanel) {
                                sendMsgEditorLastSelected = iDocEditorType.NONE;
                                xmlEditorTabs.removeAll();
                                xmlEditorTabs.add(ModuleESB.resources.get("sap.jco.idoc.sender.visual.xml"),
                                        visualXmlSendMsgPanel);
                                xmlEditorTabs.add(ModuleESB.resources.get("sap.jco.idoc.sender.raw.xml"),
                                        rawXMLSendMsgPanel);
                                sendMsgPanel.revalidate();
                                sendMsgPanel.repaint();
                            }
                            visualXmlSendMsgPanel.setXML(file);
                            // Selecting the visual tab fires the change listener, but because the
                            // state is not RAW here, nothing is copied from the raw editor before
                            // the state becomes VISUAL.
                            xmlEditorTabs.setSelectedComponent(visualXmlSendMsgPanel);
                            sendMsgEditorLastSelected = iDocEditorType.VISUAL;
                        } else { // The raw editor
                            // XML too large for the visual editor ends up as a single raw tab. Any
                            // layout with two or more tabs is rebuilt.
                            if (xmlEditorTabs.getComponentCount() >= 2
                                    || xmlEditorTabs.getTabComponentAt(0) != rawXMLSendMsgPanel) {
                                sendMsgEditorLastSelected = iDocEditorType.NONE;
                                xmlEditorTabs.removeAll();
                                xmlEditorTabs.add(ModuleESB.resources.get("sap.jco.idoc.sender.raw.xml"), rawXMLSendMsgPanel);
                                sendMsgPanel.revalidate();
                                sendMsgPanel.repaint();
                            }
                            rawXMLSendMsgPanel.setText(file);
                            rawXMLSendMsgPanel.setCaretPosition(0);
                            sendMsgEditorLastSelected = iDocEditorType.RAW;
                        }
                    } else {
                        // Blank out the current editor if the file is not a usable iDoc
                        Component editor = xmlEditorTabs.getSelectedComponent();
                        if (editor instanceof NetBeansEditorPanel) {
                            ((NetBeansEditorPanel) editor).setText("");
                        } else {// it should be an XMLEditor
                            ((XMLEditor)editor).setXML("");
                        }
                        LisaGuiPanel.errorMsg(this, NAME, ModuleESB.resources.get("sap.jco.idoc.sender.invalid.idoc")); 
                    }
                } // if file
            }
        } catch (IOException iex) {
            // Read failures are logged at debug level and also reported to the user with the
            // exception attached.
            cat.debug("Error getting file: " + iex.getMessage(), iex);
            LisaGuiPanel.errorMsg(this, NAME, "Error getting file: " + iex.getMessage(), iex);
        } // try catch
    } // readFileIntoTA

    /**
     * Check for correct values and run the test
     */
    @Override
    protected void execute()
    {
        // Check for valid, filled in values
        String msg = isEditorValid(false);
        if (!StringUtils.isEmpty(msg)) {
            LisaGuiPanel.infoMsg(this, NAME, msg);
            return;
        }

        // Save what we have
        save();

        // Test the connection
        execTest(senderStep, this);
    }

    /**
     * Update the controls on this panel
     */
    public void display()
    {
        super.display();
    }

    /**
     * Verify that the entered values are valid.
     */
    public String isEditorValid()
    {
        // For a full check the iDoc payload must be present. A null return means the editor is
        // valid.
        return isEditorValid(true);
    }

    private String isEditorValid(boolean checkIDoc)
    {
        String msg = null;
        String core = ModuleESB.resources.get("sap.jco.base.missing.value");
        // An empty string means a destination asset is selected, and otherwise it holds the
        // resource text naming what is missing.
        String missing = (selector.getRefAsset() != null ? "" : ModuleESB.resources.get("sap.jco.dest.asset.destination.asset.missing"));
        if (!missing.isEmpty()) {
            // All values must be set if we use any of them
            msg = core + missing + ".";
            // Each failure also switches to the tab holding the offending control. The checks run
            // in order and only the first failure is reported.
            tabs.setSelectedComponent(basePanel);
        } else if (onError.getCurrentNode() == null) {
            msg = ModuleESB.resources.get("sap.jco.base.need.on.error.value");
            tabs.setSelectedComponent(basePanel);
        } else if (checkIDoc && getXmlSendMsg().length() == 0) {
            msg = ModuleESB.resources.get("sap.jco.idoc.sender.need.idoc");
            tabs.setSelectedComponent(sendMsgPanel);
        }
        return msg;
    } // isEditorValid

    @Override
    public void save() {
        super.save();
        // The stored message comes from whichever payload editor is selected, as resolved by
        // getXmlSendMsg.
        senderStep.setSendMessage(getXmlSendMsg());
    }

    /**
     * Retrieve the iDoc XML from the appropriate panel
     * 
     * @return the iDoc XML for sending
     */
    private String getXmlSendMsg() {
        String xmlSendMsg = "";
        // Reads the selected tab. If that is empty and there are two tabs, it falls back to the
        // raw editor. For example, with the visual tab selected and returning no XML, the raw
        // editor's text is used. The result is never null, and it is "" when no tab is selected.
        Component editor = xmlEditorTabs.getSelectedComponent();
        if (editor != null) {
            if (editor instanceof NetBeansEditorPanel) {
                xmlSendMsg = ((NetBeansEditorPanel) editor).getText();
            } else {
                xmlSendMsg = ((XMLEditor) editor).getXML();
            }
            // If this is empty and the raw panel exists (as a second tab
            // then grab that intead
            if ((xmlSendMsg == null || xmlSendMsg.length() == 0)
                    && xmlEditorTabs.getComponentCount() >= 2) {
                xmlSendMsg = rawXMLSendMsgPanel.getText();
            }
        } // if editor != null
        return (xmlSendMsg == null) ? "" : xmlSendMsg;
    } // getXmlSendMsg

    /**
     * Test the connection of the step's destination asset by opening and
     * pinging it, and report the result to the user
     * 
     * @param step the step to test
     * @param editor the editor holding the step
     */
    static public void execTest(JCoStepBase step, JCoStepEditorBase editor) {
        TestNodeInfo ni = (TestNodeInfo) editor.getController();
        TestCaseInfo tci = ni.getTestCaseInfo();

        TestExec ts = tci.getTestExec();
        // Points the test execution at this step's node, so the asset can be evaluated in the
        // step's context.
        ts.setStateValue("testCase", tci.name);
        ts.setCurrentNode(ts.getTestCase().getNode(step.getName()));
        String typeName = null;

        AssetContext context = DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(ts).getStepContext(ts);
        RuntimeAsset<? extends JCoDestination> clone = null;
        JCoDestination destination = null;
        try {
            typeName = step.getTypeName();
            // The destination reference is cloned and evaluated in this context, then opened as a
            // JCoDestination. ping() checks that the connection is live before success is
            // reported.
            clone = (RuntimeAsset) AssetUtils.cloneAndEvaluateAsset(context, ts, step.getDestRefAsset(), null);
            destination = (JCoDestination) context.getAssetRuntime().openAsset(context, clone, null);
            destination.ping();
            LisaGuiPanel.infoMsg(editor, typeName, ModuleESB.resources
                .get("sap.jco.base.connect.succeed"));
        } catch (Throwable t) {
            LisaGuiPanel.errorMsg(editor, typeName, ModuleESB.resources
                .get("sap.jco.base.connect.fail") + t.getMessage(), t);
        } finally {
            // The nested finally closes the step context even if closing the destination throws.
            // The asset is closed only if it was actually opened.
            try {
                if (destination != null) {
                    context.getAssetRuntime().closeAsset(context, clone, destination, null);
                }
            } finally {
                DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(ts).closeStepContext(ts);
            }
        }
    } // execTest

} // JCoIDocSenderStepEditor
