/*
 * Swing editor for a SOAP web-service step. It builds tabs of configuration sub-editors, a pair of
 * request editors (a tree XML editor and a raw text editor) and result views, and copies state
 * between those views and the NxWSStep held by the current controller. display() builds the UI
 * once through protectedInitialize() and then loads the step's values into each sub-editor, and
 * save() writes them back in the same order. execute0 calls save() and then runs the step on a
 * worker thread. processNewWSDL fills wsdlResults and schemaResults, which later feed
 * sample-message generation and the XML editor's schema support. The two request editors share one
 * request text, which is copied between them when the request tab selection changes and read back
 * by getRequestText.
 */
package com.obvelor.lisa.ws.nx.ui;

import com.ca.l2w.BundleUtils;
import com.ca.l2w.ExplorerEditor;
import com.ca.l2w.HttpRequestResponse;
import com.ca.sv.bundle.BundleRequest;
import com.ca.sv.bundle.BundleTransaction;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.axis.CallWrapper;
import com.obvelor.lisa.dynexec.axis.CustomHTTPHeaderInfo;
import com.obvelor.lisa.dynexec.axis.WSAddressingEditor;
import com.obvelor.lisa.dynexec.axis.WSS4JInfoEditor;
import com.obvelor.lisa.dynexec.axis.WSUtilities;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.HTTPHeadersPanel;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ProcessingIcon;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.gui.ViewXMLResults;
import com.obvelor.lisa.gui.XMLResultsCache;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.web.BrowserUtilFactory;
import com.obvelor.lisa.web.BrowserUtils;
import com.obvelor.lisa.web.BrowserWrapper;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.lisa.ws.nx.NxWSStep;
import com.obvelor.lisa.ws.nx.NxWSStepController;
import com.obvelor.lisa.ws.nx.WSDLCache;
import com.obvelor.lisa.ws.nx.WSDLSchemaUtils;
import com.obvelor.lisa.xml.xmldiff.XMLDiffEngine;
import com.obvelor.lisa.xml.xmldiff.XMLDiffOptions;
import com.obvelor.lisa.xml.xmldiff.XMLDiffResult;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.components.AnimatedJTabbedPane;
import com.obvelor.util.swing.components.LisaProTabbedPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.wsdl.BindingOperation;
import javax.wsdl.Port;
import javax.wsdl.WSDLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ws.commons.schema.XmlSchema;
import org.xml.sax.SAXException;

/**
 * Step editor that also acts as a WSDLProcessor: it passes itself to ConnectionInfoEditor at
 * construction, and its public WSDL methods (processNewWSDL, processOperationChange,
 * buildSampleSoapMessage) let other components load WSDL data, change the selected operation and
 * generate sample messages.
 */
@SuppressWarnings("serial")
public class NxWSStepEditor extends ExplorerEditor implements WSDLProcessor {
    @NonNls public static final String copyrightNotice = "Copyright 2013 Sample Vendor Ltd.  All rights reserved"; //$NON-NLS-1$
    @NonNls public static final String CLASS = "com.obvelor.lisa.ws.nx.ui.NxWSStepEditor"; //$NON-NLS-1$
    private static final Log log = LogFactory.getLog(CLASS);

    /**
     * Set once protectedInitialize has built the widgets. The requestTabs change listener returns
     * early until this is true, so the selection events fired while the first tabs are being added
     * do not copy text between the request editors.
     */
    private boolean initialized = false;

    /**
     * Holds the request tabs (outside explorer mode only), the sent request, the received response
     * and the WS-I report; these tabs run along the bottom.
     */
    private LisaProTabbedPane dataTabs;
    /**
     * Holds the connection editor, plus transport, SSL, UDDI, WS-I and advanced settings as pro
     * tabs that setPro adds and removes.
     */
    private LisaProTabbedPane configTabs;
    /**
     * Holds the tree editor, raw editor, HTTP headers and attachments, plus the addressing and
     * WS-Security pro tabs. In explorer mode it sits directly in the split pane instead of inside
     * dataTabs.
     */
    private LisaProTabbedPane requestTabs;
    /**
     * Raw text view of the request; it is the fallback source in getRequestText and always
     * receives the text in setEditorText.
     */
    private NetBeansEditorPanel requestEditor;
    private JButton executeButton;
    /**
     * Animated ProcessingIcon in the L2w environment, otherwise a resource icon. setEditIcons
     * compares icons by identity against progressIcon and errorIcon, so callers must pass these
     * exact instances.
     */
    public static Icon progressIcon = Environment.isL2w() ? (Icon)new ProcessingIcon(ProcessingIcon.DEFAULT_16_DATA) : ModuleWS.resources.getIcon("autogen.ws.nx.ui.NxWSStepEditor.str.0");
    public static ImageIcon emptyIcon = ModuleWS.resources.getIcon("autogen.ws.nx.ui.NxWSStepEditor.str.1"); //$NON-NLS-1$
    public static ImageIcon errorIcon = ModuleWS.resources.getIcon("autogen.ws.nx.ui.NxWSStepEditor.str.2"); //$NON-NLS-1$
    public static ImageIcon sentIcon = ModuleWS.resources.getIcon("autogen.ws.nx.ui.NxWSStepEditor.str.3"); //$NON-NLS-1$
    public static ImageIcon receiveIcon = ModuleWS.resources.getIcon("autogen.ws.nx.ui.NxWSStepEditor.str.4"); //$NON-NLS-1$
    public static ImageIcon wsiIcon = ModuleWS.resources.getIcon("autogen.ws.nx.ui.NxWSStepEditor.str.5"); //$NON-NLS-1$
    public static ImageIcon editorIcon = ModuleWS.resources.getIcon("autogen.ws.nx.ui.NxWSStepEditor.str.6"); //$NON-NLS-1$
    public static ImageIcon attachIcon = ModuleWS.resources.getIcon("autogen.ws.nx.ui.NxWSStepEditor.str.7"); //$NON-NLS-1$
    public static ImageIcon rawIcon = ModuleWS.resources.getIcon("autogen.ws.nx.ui.NxWSStepEditor.str.8"); //$NON-NLS-1$
    public static ImageIcon treeIcon = ModuleWS.resources.getIcon("autogen.ws.nx.ui.NxWSStepEditor.str.9"); //$NON-NLS-1$
    public static ImageIcon headerIcon = ModuleWS.resources.getIcon("autogen.ws.nx.ui.NxWSStepEditor.str.10"); //$NON-NLS-1$
    public static ImageIcon warnIcon = ModuleWS.resources.getIcon("autogen.ws.nx.ui.ConnectionInfoEditor.str.8");
    /**
     * Toggle for advanced mode. Its selected state is what isPro returns, and it is stored as the
     * nxws.showadvanced preference.
     */
    private AbstractButton pro;

    private ViewXMLResults sentRequest;
    private ViewResultMasterPanel receivedResponse;

    private JSplitPane splitPane;

    private ConnectionInfoEditor connectionEditor;
    private UDDIInfoEditor uddiEditor;
    private SSLInfoEditor sslInfoEditor;
    private WSIInfoEditor wsiInfoEditor;
    private TransportInfoEditor transportInfoEditor;
    private AdvancedWSInfoEditor advancedInfoEditor;
    private WSAddressingEditor wsaEditor;
    private WSS4JInfoEditor wss4jEditor;
    private HTTPHeadersPanel transportHeaders;
    private BrowserUtils bu = BrowserUtilFactory.getInstance();
    private BrowserWrapper wsiReportBrowser;
    private JPanel noBrowserSupport;

    private WSUtilities.WSDLResults wsdlResults;
    private WebServiceXMLEditor xmlEditor;
    private NxAttachmentsEditor attachments;
    private JScrollPane wsaScroll;
    /**
     * Schemas derived from the current WSDL by processNewWSDL; they are passed to the XML editor
     * in updateXmlEditor and to sample generation in buildSampleSoapMessage.
     */
    private List<XmlSchema> schemaResults;
    /**
     * Last sample message written into the editors. It starts as EMPTY_XML and is replaced only by
     * a non-empty generated sample; equalsLastSample compares against it.
     */
    private String lastSample;

    /**
     * Placeholder request shown until a step's request or a generated sample is loaded.
     */
    @NonNls private static final String EMPTY_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- SOAP Request Goes Here -->\n<emptyxml/>";

    /**
     * Builds the whole UI on the first call only. Every call, including the first, then hides the
     * pro tabs when advanced mode is off. This matters because the build adds the pro tabs
     * unconditionally, so this trailing setPro(false) is what hides them when the preference is
     * off.
     */
    private void protectedInitialize() {
        if (initialized == false) {
            setLayout(new BorderLayout(0, 0));

            executeButton = ButtonManager.makeIconButton(ModuleWS.resources.get("autogen.ws.nx.ui.NxWSStepEditor.str.12"), ModuleWS.resources.getIcon("autogen.ws.nx.ui.NxWSStepEditor.str.13"), "execute");

            // A single action instance serves both the toolbar button and the Ctrl+Enter binding,
            // so both start execute0 with no callbacks.
            ExecuteRequestAction executeRequestAction = new ExecuteRequestAction();
            executeButton.addActionListener(executeRequestAction);

            executeButton.setMargin(new Insets(1, 1, 2, 2));
            // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Ctrl+Enter work while focus is in any child
            // of this editor, such as the raw text editor.
            InputMap inputMap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_MASK), "NxWSStepAction");
            ActionMap actionMap = getActionMap();
            actionMap.put("NxWSStepAction", executeRequestAction);

            JPanel titlePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
            // In explorer mode the execute button is left out of the title bar, and runs go
            // through execute(endpoint, ...) instead.
            if (!isExplorer()) {
                titlePanel.add(executeButton);
            }
            pro = ButtonManager.makeIconToggleButton(ModuleWS.resources.get("autogen.ws.nx.ui.NxWSStepEditor.str.16"), ModuleWS.resources.getIcon("autogen.ws.nx.ui.NxWSStepEditor.str.17"), ModuleWS.resources.getIcon("autogen.ws.nx.ui.NxWSStepEditor.str.18"), "toggleadvancedoptions");
            titlePanel.add(pro);

            // Restores the stored advanced-mode choice, false when no preference exists, before
            // the listener is attached, so this does not write the preference back.
            pro.setSelected(LisaPrefs.getBool("nxws.showadvanced", false));
            pro.addActionListener(new ActionListener() {

                // Saves the new state first and then adds or removes the pro tabs to match it.
                public void actionPerformed(ActionEvent e) {
                    LisaPrefs.setPersistentPref("nxws.showadvanced", isPro());
                    setPro(isPro());
                }
            });

            add(titlePanel, BorderLayout.NORTH);

            dataTabs = new AnimatedJTabbedPane(SwingConstants.BOTTOM);
            configTabs = new LisaProTabbedPane(SwingConstants.TOP);
            requestTabs = new AnimatedJTabbedPane(SwingConstants.TOP);
            // The bottom half of the split shows requestTabs directly in explorer mode; otherwise
            // it shows dataTabs, which nests requestTabs as its first tab further down.
            splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, configTabs, isExplorer() ? requestTabs : dataTabs);
            splitPane.setOneTouchExpandable(true);
            splitPane.setBorder(null);

            add(splitPane, BorderLayout.CENTER);

            // Must run after requestTabs exists, because it registers a change listener on it, and
            // before advancedInfoEditor is created, because that editor adds xmlEditor as a
            // property change listener.
            initializeXMLEditor();

            requestEditor = new NetBeansEditorPanel(EditorType.XML);
            requestEditor.setEditable(true);

            noBrowserSupport = BrowserUtilFactory.getNotSupportedPanel();

            // When the embedded browser fails with an Error, browser support is switched off, and
            // every later bu.isOn() check then falls back to the noBrowserSupport panel instead of
            // wsiReportBrowser.
            if (bu.isOn()) {
                try {
                    wsiReportBrowser = bu.getViewerBrowserWrapper(false);
                    bu.setBrowserOptionsForViewOnly(wsiReportBrowser);
                } catch (Error e) {
                    log.error("Unable to initialize Browser - turning off internal browser support", e);
                    bu.setOn(false);
                }
            }

            connectionEditor = new ConnectionInfoEditor(getTestCaseInfo(), this, false, isExplorer(), getUpdater());
            uddiEditor = new UDDIInfoEditor();
            connectionEditor.setUddiInfoEditor(uddiEditor);
            uddiEditor.setConnectionInfoEditor(connectionEditor);
            sslInfoEditor = new SSLInfoEditor(getTestCaseInfo());
            wsiInfoEditor = new WSIInfoEditor(getTestCaseInfo());
            transportInfoEditor = new TransportInfoEditor(getTestCaseInfo());
            advancedInfoEditor = new AdvancedWSInfoEditor(getTestCaseInfo());
            // Property changes from the advanced settings editor are delivered to the tree XML
            // editor.
            advancedInfoEditor.addPropertyChangeListener(xmlEditor);
            wss4jEditor = new WSS4JInfoEditor(getTestCaseInfo());
            wsaEditor = new WSAddressingEditor();
            transportHeaders = new HTTPHeadersPanel(ModuleLegacy.resources.get("editor.urltransed.custtranshdr"));
            attachments = new NxAttachmentsEditor(getTestCaseInfo());
            receivedResponse = new ViewResultMasterPanel(false, true);
            receivedResponse.setNodeInfo(getTestCaseInfo(), getTestNodeInfo());
            sentRequest = new ViewXMLResults(true, true);

            wsaScroll = new JScrollPane(wsaEditor);
            wsaScroll.setBorder(null);
            wsaScroll.setPreferredSize(new Dimension(500, 100));

            // In explorer mode the first tab is titled with the literal "WSDL" instead of the
            // resource text.
            configTabs.addTab(isExplorer() ? "WSDL" : ModuleWS.resources.get("autogen.ws.nx.ui.NxWSStepEditor.str.21"), connectionEditor);
            configTabs.addProTab(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.EncryptionPanel.str.2"), transportInfoEditor);
            configTabs.addProTab(ModuleWS.resources.get("autogen.ws.nx.ui.NxWSStepEditor.str.22"), sslInfoEditor);
            // The UDDI and WS-I settings tabs exist only outside the L2w environment. setPro
            // repeats this condition when it adds or removes them.
            if (!Environment.isL2w()) {
                configTabs.addProTab(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.19"), uddiEditor);
                configTabs.addProTab(ModuleWS.resources.get("autogen.ws.nx.ui.NxWSStepEditor.str.23"), wsiInfoEditor);
            }
            configTabs.addProTab(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.30"), advancedInfoEditor);

            requestTabs.addTab(ModuleWS.resources.get("autogen.ws.nx.ui.NxWSStepEditor.str.24"), treeIcon, xmlEditor);
            requestTabs.addTab(ModuleWS.resources.get("autogen.ws.nx.ui.NxWSStepEditor.str.25"), rawIcon, requestEditor);
            requestTabs.addTab(ModuleWS.resources.get("autogen.ws.nx.ui.NxWSStepEditor.str.26"), headerIcon, transportHeaders);
            requestTabs.addTab(ModuleWS.resources.get("autogen.ws.nx.ui.NxWSStepEditor.str.27"), attachIcon, attachments);
            requestTabs.addProTab(ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.18"), wsaScroll);
            requestTabs.addProTab(ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.17"), wss4jEditor);

            // Outside explorer mode the request tabs become the first data tab. In explorer mode
            // they are already in the split pane, so only the result tabs go here.
            if (!isExplorer()) {
                dataTabs.addTab(ModuleWS.resources.get("autogen.ws.nx.ui.NxWSStepEditor.str.28"), editorIcon, requestTabs);
            }
            dataTabs.addTab(ModuleWS.resources.get("autogen.ws.nx.ui.NxWSStepEditor.str.29"), sentIcon, sentRequest);
            dataTabs.addTab(ModuleWS.resources.get("autogen.ws.nx.ui.NxWSStepEditor.str.30"), receiveIcon, receivedResponse);
            // The WS-I report tab shows either the browser panel or the fallback panel, matching
            // the bu.isOn() check that execute0 and setPro also use.
            if (!Environment.isL2w()) {
                if (bu.isOn()) {
                    dataTabs.addProTab(ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.21"), wsiReportBrowser.getBrowserPanel()).getLabel().setIcon(wsiIcon);
                } else {
                    dataTabs.addProTab(ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.21"), noBrowserSupport).getLabel().setIcon(wsiIcon);
                }
            }

            // Starting from EMPTY_XML in both editors means equalsLastSample reports true until
            // the user types something else.
            lastSample = EMPTY_XML;
            setEditorText(lastSample);

            initialized = true;
        }
        // setPro(false) removes tabs by component, so calling it again when they are already gone
        // is harmless.
        if (!isPro()) {
            setPro(isPro());
        }
    }

    @Override
    public boolean isPro() {
        return pro.isSelected();
    }

    /**
     * Creates the tree editor and keeps it in step with the raw editor through requestTabs
     * selection changes; it also routes attachment requests from the tree editor to the
     * attachments tab.
     */
    private void initializeXMLEditor() {
        xmlEditor = new WebServiceXMLEditor();

        requestTabs.addChangeListener(new ChangeListener() {

            // Records whether the tree tab was the last one selected. The raw text is overwritten
            // only when leaving the tree tab; for example, moving from headers to attachments
            // leaves raw edits untouched.
            private boolean xmlEditorTabLastSelected = true;

            public void stateChanged(ChangeEvent ce) {
                if (!initialized) {
                    return;
                }
                // Entering the tree tab loads the raw text into it and refreshes its schemas and
                // test execution context.
                if (xmlEditor == requestTabs.getSelectedComponent()) {
                    xmlEditorTabLastSelected = true;
                    xmlEditor.setXML(requestEditor.getText());
                    updateXmlEditor();
                } else {
                    if (xmlEditorTabLastSelected) {
                        String xml = xmlEditor.getXML();
                        // A null result from the tree editor leaves the raw text as it was.
                        if (xml != null) {
                            requestEditor.setText(xml);
                        }
                        xmlEditorTabLastSelected = false;
                    }
                }
            }
        });

        xmlEditor.addAttachmentListener(new WebServiceXMLEditor.AttachmentListener() {

            // The attachment is added to the attachments editor, and that tab is brought to the
            // front so the user sees it.
            public void addAttachment(String cid, String data, WebServiceXMLEditor.AttachmentListener.Type type) {
                attachments.addAttachment(cid, data, type);
                requestTabs.setSelectedComponent(attachments);
            }
        });
    }

    /**
     * Gives the tree editor the current schemaResults and the test execution. It runs inline on
     * the event dispatch thread, otherwise it is queued with invokeLater. A schema failure is
     * logged and the test execution is still set.
     */
    private void updateXmlEditor() {
        Runnable runnable = new Runnable() {

            public void run() {
                try {
                    xmlEditor.setXMLSchemas(schemaResults);
                } catch (Exception ex) {
                    log.error("Unable to set xml editor schemas", ex);
                }
                xmlEditor.setTestExec(getTestCaseInfo().getTestExec());
            }
        };

        if (SwingUtilities.isEventDispatchThread())
            runnable.run();
        else
            SwingUtilities.invokeLater(runnable);
    }

    /**
     * true adds all pro tabs and false removes them by component. The list mirrors the pro tabs in
     * protectedInitialize, so a new pro tab has to be added in both places. The WS-I report
     * removal chooses the browser panel or the fallback using the same bu.isOn() check as when it
     * was added.
     */
    private void setPro(boolean test) {
        if (test) {
            configTabs.addProTab(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.EncryptionPanel.str.2"), transportInfoEditor);
            configTabs.addProTab(ModuleWS.resources.get("autogen.ws.nx.ui.NxWSStepEditor.str.22"), sslInfoEditor);
            if (!Environment.isL2w()) {
                configTabs.addProTab(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.19"), uddiEditor);
                configTabs.addProTab(ModuleWS.resources.get("autogen.ws.nx.ui.NxWSStepEditor.str.23"), wsiInfoEditor);
            }
            configTabs.addProTab(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.30"), advancedInfoEditor);
            requestTabs.addProTab(ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.18"), wsaScroll);
            requestTabs.addProTab(ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.17"), wss4jEditor);
            if (!Environment.isL2w()) {
                if (bu.isOn()) {
                    dataTabs.addProTab(ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.21"), wsiReportBrowser.getBrowserPanel()).getLabel().setIcon(wsiIcon);
                } else {
                    dataTabs.addProTab(ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.21"), noBrowserSupport).getLabel().setIcon(wsiIcon);
                }
            }
        } else {
            configTabs.remove(transportInfoEditor);
            configTabs.remove(sslInfoEditor);
            if (!Environment.isL2w()) {
                configTabs.remove(uddiEditor);
                configTabs.remove(wsiInfoEditor);
            }
            configTabs.remove(advancedInfoEditor);
            requestTabs.remove(wsaScroll);
            requestTabs.remove(wss4jEditor);
            if (!Environment.isL2w()) {
                if (bu.isOn()) {
                    dataTabs.remove(wsiReportBrowser.getBrowserPanel());
                } else {
                    dataTabs.remove(noBrowserSupport);
                }
            }
        }
    }

    public WSUtilities.WSDLResults getWsdlResults() {
        return wsdlResults;
    }

    /**
     * Passes the newly selected port and binding operation to the advanced, transport and tree
     * editors, so style, SOAP version and the tree structure follow the selected operation.
     */
    public void processOperationChange(Port selectedPort, BindingOperation selectedBindingOperation) {
        advancedInfoEditor.update(selectedPort, selectedBindingOperation); // send update event to advanced info editor
        transportInfoEditor.update(selectedBindingOperation); // send update event to transport info editor
        xmlEditor.setSelectedOperation(selectedBindingOperation);
    }

    /**
     * Reports whether the given XML still matches the last generated sample. If the sample is the
     * placeholder, only an exact EMPTY_XML match counts. Otherwise exact string equality is tried
     * first, then a structural diff with whitespace trimmed and collapsed. For example, the same
     * sample re-indented with two spaces instead of four still counts as equal. IO or parse errors
     * are logged and give false.
     */
    public boolean equalsLastSample(String currentXML) {
        if (EMPTY_XML.equals(lastSample)) {
            return EMPTY_XML.equals(currentXML);
        }
        // not default value, must be set by sample
        if (lastSample == null) {
            return currentXML != null;
        }
        if (lastSample.equals(currentXML)) {
            return true;
        }

        // compare difference
        try {
            XMLDiffOptions xmlDiffOptions = new XMLDiffOptions();
            xmlDiffOptions.setTrimWhitespace(true);
            xmlDiffOptions.setCollapseWhitespace(true);

            List<XMLDiffResult> differences = new ArrayList<XMLDiffResult>();
            boolean result = XMLDiffEngine.equals(currentXML, lastSample, xmlDiffOptions, differences);

            return result;
        } catch (IOException ex) {
            log.error("Unable to compare xml content against lastSample", ex);
        } catch (SAXException ex) {
            log.error("Unable to compare xml content against lastSample", ex);
        }
        return false;
    }

    /**
     * Prefers the tree editor's XML while its tab is selected and non-empty, because the raw
     * editor receives tree edits only when the user leaves the tree tab. In every other case it
     * returns the raw text.
     */
    public String getRequestText() {
        if (requestTabs.getSelectedComponent() == xmlEditor) {
            String xml = xmlEditor.getXML();
            if (!StrUtil.isEmpty(xml)) {
                return xml;
            }
        }

        return requestEditor.getText();
    }

    /**
     * Same as the three-argument form, with no callback after generation.
     */
    public void buildSampleSoapMessage(final boolean request, final WSDLSchemaUtils.BuildSampleOptions buildSampleOptions) {
        buildSampleSoapMessage(request, buildSampleOptions, null);
    }

    /**
     * Shows progress icons, then generates a sample on a worker thread using wsdlResults,
     * schemaResults, the selected operation, the style, use and encoding from the advanced editor
     * and the SOAP version from the transport editor. With no operation selected nothing is
     * generated, but runAfter still runs. An empty sample leaves the editors unchanged.
     * invokeAndWait makes sure the editors are filled before runAfter runs.
     */
    public void buildSampleSoapMessage(final boolean request, final WSDLSchemaUtils.BuildSampleOptions buildSampleOptions, final Runnable runAfter) {
        setEditIcons(progressIcon);
        new Thread() {

            public void run() {
                ImageIcon resultsIcon = emptyIcon;
                try {
                    if (connectionEditor.getSelectedOperation() != null) {
                        final String soapSample = WSDLSchemaUtils.createSampleSoapMessage(wsdlResults, schemaResults, request, connectionEditor.getSelectedOperation(), advancedInfoEditor.isDocument(), advancedInfoEditor.isLiteral(), advancedInfoEditor.getEncoding(), transportInfoEditor.getSoapVersion(), buildSampleOptions);
                        if (!StrUtil.isEmpty(soapSample)) {
                            lastSample = soapSample;

                            if (EventQueue.isDispatchThread()) {
                                setEditorText(soapSample);
                                if (!isExplorer()) {
                                    dataTabs.setSelectedComponent(requestTabs);
                                }
                                requestTabs.setSelectedComponent(xmlEditor);
                            } else {
                                try {
                                    EventQueue.invokeAndWait(new Runnable() {

                                        public void run() {
                                            setEditorText(soapSample);
                                            if (!isExplorer()) {
                                                dataTabs.setSelectedComponent(requestTabs);
                                            }
                                            requestTabs.setSelectedComponent(xmlEditor);
                                        }
                                    });
                                } catch (InterruptedException ex) {
                                    log.error("Unable to set the request sample soap request", ex);
                                } catch (InvocationTargetException ex) {
                                    log.error("Unable to set the request sample soap request", ex);
                                }
                            }
                        }
                    }
                    if (runAfter != null) {
                        runAfter.run();
                    }
                } catch (RuntimeException ex) {
                    // A RuntimeException from generation or from runAfter turns the edit tab icons
                    // to the error icon. On success the finally block restores the normal icons.
                    resultsIcon = errorIcon;
                    log.error("Unable to set the request sample soap request", ex);
                } finally {
                    setEditIcons(resultsIcon);
                }
            }
        }.start();

        // Runs on the calling thread right after the worker starts, not after the sample is ready.
        xmlEditor.setRequest(request);
    }

    /**
     * Identity checks decide the icons: progressIcon or errorIcon is shown on both the raw and
     * tree tabs, and any other icon restores their own rawIcon and treeIcon. The request tab
     * inside dataTabs shows only the progress icon and otherwise returns to editorIcon. It is
     * skipped in explorer mode, where requestTabs is not in dataTabs.
     */
    private void setEditIcons(Icon imageIcon) {

        // common icons
        if (imageIcon == progressIcon || imageIcon == errorIcon) {
            requestTabs.setIconAt(requestTabs.indexOfComponent(requestEditor), imageIcon);
            requestTabs.setIconAt(requestTabs.indexOfComponent(xmlEditor), imageIcon);
        } else {
            requestTabs.setIconAt(requestTabs.indexOfComponent(requestEditor), rawIcon);
            requestTabs.setIconAt(requestTabs.indexOfComponent(xmlEditor), treeIcon);
        }

        if (imageIcon == progressIcon) {
            if (!isExplorer()) {
                dataTabs.setIconAt(dataTabs.indexOfComponent(requestTabs), imageIcon);
            }
        } else {
            if (!isExplorer()) {
                dataTabs.setIconAt(dataTabs.indexOfComponent(requestTabs), editorIcon);
            }
        }
    }

    /**
     * Caches the given WSDL, then loads it and its schemas for the XML editor.
     */
    public void processNewWSDL(String fullWsdlUrl, boolean resetCache) throws IOException, WSDLException {
        // The cache returns the URL to load, which may differ from fullWsdlUrl. Schemas are
        // derived from the parsed results, so this order is required, and the tree editor is
        // refreshed last so it sees both.
        String wsdlURL = WSDLCache.cacheWSDL(getTestCaseInfo(), fullWsdlUrl, resetCache);
        wsdlResults = WSUtilities.processExternalWSDL(wsdlURL, false);
        this.schemaResults = WSDLSchemaUtils.processWsdlSchema(getTestCaseInfo().getTestExec(), wsdlResults);
        updateXmlEditor();
    }

    /**
     * Delegates to the connection editor. A null result means valid; execute0 shows any non-null
     * text as an error message.
     */
    public String isEditorValid() {
        return connectionEditor.isEditorValid();
    }

    /**
     * Initializes first because all sub-editors are created lazily. Then the raw editor gets the
     * test execution's state parser, and each sub-editor loads its part of the current step.
     * save() writes the same parts back.
     */
    public void display() {
        protectedInitialize();
        requestEditor.setStateParser(getTestCaseInfo().getTestExec().getStateParser());

        NxWSStep node = getNxWSStep();
        setEditorText(node.getRequest());
        connectionEditor.display(node, getController());
        uddiEditor.display(node, getTestNodeInfo());
        transportInfoEditor.display(node);
        advancedInfoEditor.display(node);
        sslInfoEditor.display(node);
        wsiInfoEditor.display(node);
        wss4jEditor.display(node.getSecurityInfo());

        wsaEditor.display(node.getAddressingInfo());
        transportHeaders.display(node.getHeaderInfo());
        attachments.display(node.getAttachments());

        // Update the expanded results views
        receivedResponse.setNodeInfo(getTestCaseInfo(), getTestNodeInfo());
        receivedResponse.display();
    }

    /**
     * The raw editor always gets the text. A failure in the tree editor, such as unparsable XML,
     * is only logged, so the raw text survives.
     */
    private void setEditorText(String xml) {
        requestEditor.setText(xml);
        try {
            xmlEditor.setXML(xml);
        } catch (Exception e) {
            log.error("Unable to set xml on xml editor", e);
        }
    }

    /**
     * Writes the editors back into the current step. The request comes from whichever editor
     * getRequestText prefers.
     */
    public void save() {

        NxWSStep node = getNxWSStep();
        //XML or Raw Request
        node.setRequest(getRequestText());
        connectionEditor.save(node);
        uddiEditor.save(node);
        transportInfoEditor.save(node);
        advancedInfoEditor.save(node);
        sslInfoEditor.save(node);
        wsiInfoEditor.save(node);
        wss4jEditor.save(node.getSecurityInfo());
        wsaEditor.save(node.getAddressingInfo());
        transportHeaders.save(node.getHeaderInfo());
        attachments.save(node.getAttachments());

        // For MTOM types, the tree editor is reloaded from the raw text when its tab is not
        // showing, so the base64 binary paths match the latest request. Other attachment types
        // store an empty path list.
        if (node.getAttachments().getType() == NxWSStep.AttachmentsType.MTOM || node.getAttachments().getType() == NxWSStep.AttachmentsType.MTOM_FORCED) {
            if (requestTabs.getSelectedComponent() != xmlEditor) {
                xmlEditor.setXML(requestEditor.getText());
            }
            node.getAttachments().setMtomPaths(xmlEditor.getBase64BinaryPaths());
        } else {
            node.getAttachments().setMtomPaths(new ArrayList<>());
        }

    }

    private TestNodeInfo getTestNodeInfo() {
        return getController().getTestNode();
    }

    private TestCaseInfo getTestCaseInfo() {
        return getTestNodeInfo().getTestCaseInfo();
    }

    /**
     * Assumes the controller's test node is an NxWSStepController, as set by update and accept;
     * any other type makes this cast throw ClassCastException.
     */
    private NxWSStep getNxWSStep() {
        return ((NxWSStepController)getTestNodeInfo()).getStep();
    }

    /**
     * Stores the endpoint in the connection editor before the run, so save() inside execute0
     * writes it into the step. Returns null at once because the run continues on a worker thread.
     */
    public TestNodeInfo execute(String endpoint, Runnable onComplete, Runnable runFinally) {
        connectionEditor.setEndpoint(endpoint);
        execute0(onComplete, runFinally);
        return null;
    }

    // methods and update for change view
    public void update(TestNodeInfo info) {
        // Any other kind of node is ignored and the editor keeps its current step.
        if (info instanceof NxWSStepController) {
            NxWSStepController controller = (NxWSStepController)info;

            setController(controller);
            display();
        }
    }

    /**
     * SOAP is the only method offered, which is why setMethod can ignore its argument.
     */
    public List<? extends String> getMethods() {
        LinkedList<String> strings = new LinkedList<String>();
        strings.add("SOAP");
        return strings;
    }

    public void setMethod(String method) {
        // don't care, just one
    }

    /**
     * Takes over the controller and redisplays only for NxWSStepController, and reports through
     * the return value whether it did.
     */
    public boolean accept(Controller nodeInfo) {
        if (nodeInfo instanceof NxWSStepController) {
            NxWSStepController info = (NxWSStepController)nodeInfo;
            setController(info);
            display();
            return true;
        }
        return false;
    }

    /**
     * Copies a recorded transaction's request headers, body and charset into the current step,
     * replacing its headers. display() then reloads every sub-editor from the step. Returns false
     * when the body cannot be decoded with the charset.
     */
    public boolean accept(BundleTransaction bundleTransaction) {
        try {
            NxWSStep step = getNxWSStep();
            BundleRequest bundleRequest = bundleTransaction.getRequest();
            HttpRequestResponse reqWrapper = BundleUtils.convertRequestToHttpRequestResponse(bundleRequest);
            ParameterList reqHeaders = new ParameterList();
            reqHeaders.addAll(BundleUtils.getHeadersOnly(reqWrapper.getHeaders()));
            CustomHTTPHeaderInfo headerInfo = step.getHeaderInfo();
            headerInfo.setHeaders(reqHeaders);
            step.setRequest(reqWrapper.getBody());
            step.setEncoding(bundleRequest.getCharset());
            display();
            return true;
        } catch (UnsupportedEncodingException e) {
            log.error("Problem converting bundle transaction request content to a string.", e);
        }
        return false;
    }

    /**
     * Clones the step into a new NxWSStepController using a fresh TestCaseInfo, and copies the
     * current request and response into it. A clone or migrate failure is logged and gives null.
     */
    public TestNodeInfo cloneTestNodeInfo() {
        TestNodeInfo tni = null;
        try {
            Object clon = getNxWSStep().clone();
            tni = new NxWSStepController();
            NxWSStepController nodeInfo = (NxWSStepController)tni;
            nodeInfo.migrate((NxWSStep)clon, new TestCaseInfo());
            nodeInfo.setReq(getTestNodeInfo().getReq());
            nodeInfo.setRet(getTestNodeInfo().getRet());
            return tni;
        } catch (CloneNotSupportedException e) {
            log.error("", e);
        } catch (TestDefException e) {
            log.error("", e);
        }
        return null;
    }

    /**
     * An invalid editor shows an error dialog and starts nothing, so neither callback runs.
     * Otherwise a worker thread sets progress icons, calls save() to push the UI into the step,
     * and executes the step. onFinally always runs at the end on the worker thread, while
     * onCompletedExecution runs on the event dispatch thread only when the step produced a call.
     */
    private void execute0(@Nullable final Runnable onCompletedExecution, @Nullable final Runnable onFinally) {
        String errorMessage = isEditorValid();
        if (errorMessage != null) {
            LisaGuiPanel.errorMsg(this, getTestNodeInfo().getName(), errorMessage);
        } else {
            new Thread() {

                public void run() {
                    ImageIcon sentResultsIcon = sentIcon;
                    ImageIcon receivedResultsIcon = receiveIcon;
                    Icon wsiResultsIcon = wsiIcon;
                    try {
                        dataTabs.setIconAt(dataTabs.indexOfComponent(sentRequest), progressIcon);
                        dataTabs.setIconAt(dataTabs.indexOfComponent(receivedResponse), progressIcon);
                        save();

                        try {
                            NxWSStep step = getNxWSStep();

                            // The WS-I tab shows progress only when message or WSDL checks are
                            // enabled, and only if that tab is currently present.
                            if (step.getWSIInfo().isCheckMessage() || step.getWSIInfo().isCheckWSDL()) {
                                int index = -1;
                                if (bu.isOn()) {
                                    index = dataTabs.indexOfComponent(wsiReportBrowser.getBrowserPanel());
                                } else {
                                    index = dataTabs.indexOfComponent(noBrowserSupport);
                                }

                                if (index != -1) {
                                    dataTabs.setIconAt(index, progressIcon);
                                }
                            }

                            // The step gets its node info before running.
                            step.setTestNodeInfo(getTestNodeInfo());
                            step.execute(getTestCaseInfo().getTestExec());

                            // A null call means the run produced no SOAP exchange; the else branch
                            // then looks at the last response for an exception.
                            CallWrapper call = step.getCall();
                            if (call != null) {
                                // Wraps the formatted SOAP text, HTTP headers and attachments for
                                // each direction so the result views can show them.
                                final XMLResultsCache reqXMLC = new XMLResultsCache(call.getSoapRequestFormated(), call.getRequestHttpHeaders(), call.getAttachmentRequests());
                                final XMLResultsCache respXMLC = new XMLResultsCache(call.getSoapResponseFormated(), call.getResponseHttpHeaders(), call.getAttachmentResponses());
                                // Update results views
                                if (isExplorer()) {
                                    getTestNodeInfo().setReq(reqXMLC);
                                }
                                // The response is stored both as the test execution's last
                                // response and as the node's return value, so that
                                // receivedResponse.setNodeInfo below reads it from the node.
                                getTestCaseInfo().getTestExec().setLastResponse(respXMLC);
                                getTestNodeInfo().setRet(respXMLC);
                                Runnable update = new Runnable() {

                                    public void run() {
                                        sentRequest.setResult(reqXMLC);
                                        sentRequest.display();
                                        receivedResponse.clearOldResult();
                                        receivedResponse.setNodeInfo(getTestCaseInfo(), getTestNodeInfo());
                                        dataTabs.setSelectedComponent(receivedResponse);

                                        if (onCompletedExecution != null) {
                                            onCompletedExecution.run();
                                        }
                                    }
                                };
                                // invokeAndWait makes the views update before the WS-I report is
                                // written and before the finally block resets the icons.
                                if (EventQueue.isDispatchThread()) {
                                    update.run();
                                } else {
                                    try {
                                        EventQueue.invokeAndWait(update);
                                    } catch (InterruptedException e) {
                                        // ignore
                                    } catch (InvocationTargetException e) {
                                        // A failure inside the view update marks only the
                                        // received-response tab as an error and logs the
                                        // underlying cause.
                                        receivedResultsIcon = errorIcon;
                                        log.error("Unable to display step results", e.getCause());
                                    }
                                }

                                // A failed WS-I report turns the WS-I icon to the error icon. With
                                // checks disabled, an empty HTML page replaces any report from an
                                // earlier run.
                                if (step.getWSIInfo().isCheckMessage() || step.getWSIInfo().isCheckWSDL()) {
                                    if (step.getWSIInfo().getReport() != null) {
                                        if (!step.getWSIInfo().getReport().isPassed()) {
                                            wsiResultsIcon = errorIcon;
                                        }
                                    }
                                    updateWSIReport(step, step.getWSIInfo().getHtmlResults());
                                } else {

                                    updateWSIReport(step, "<html><body></body></html>"); //$NON-NLS-1$
                                }
                            } else {
                                // With no call, an Exception stored as the last response produces
                                // an error dialog, with extra text for a malformed URL, and error
                                // icons on both result tabs. Any other response leaves the normal
                                // icons.
                                Object response = getTestCaseInfo().getTestExec().getLastResponse();
                                if (response instanceof java.lang.Exception) {
                                    java.lang.Exception exception = (java.lang.Exception)response;
                                    String msg = ModuleWS.resources.get("autogen.ws.nx.ui.NxWSStepEditor.str.32");
                                    if (exception instanceof java.net.MalformedURLException) {
                                        msg = msg + ModuleWS.resources.get("autogen.ws.nx.ui.NxWSStepEditor.str.33");
                                    }
                                    sentResultsIcon = errorIcon;
                                    receivedResultsIcon = errorIcon;
                                    LisaGuiPanel.errorMsg(NxWSStepEditor.this, ModuleWS.resources.get("autogen.ws.nx.ui.NxWSStepEditor.str.34"), msg, exception);
                                }
                            }

                        } catch (TestRunException e) {
                            // Error icons for a run failure or for a malformed WS-I report file
                            // URL raised by updateWSIReport.
                            sentResultsIcon = errorIcon;
                            receivedResultsIcon = errorIcon;
                            log.error("Unable to excute step", e);
                        } catch (MalformedURLException e) {
                            sentResultsIcon = errorIcon;
                            receivedResultsIcon = errorIcon;
                            log.error("Unable to excute step", e);
                        }
                    } finally {
                        // Always replaces the progress icons with the computed ones. The WS-I icon
                        // is set only if that tab exists, because the tab is removed when advanced
                        // mode is off.
                        dataTabs.setIconAt(dataTabs.indexOfComponent(sentRequest), sentResultsIcon);
                        dataTabs.setIconAt(dataTabs.indexOfComponent(receivedResponse), receivedResultsIcon);
                        int index = -1;
                        if (bu.isOn()) {
                            index = dataTabs.indexOfComponent(wsiReportBrowser.getBrowserPanel());
                        } else {
                            index = dataTabs.indexOfComponent(noBrowserSupport);
                        }

                        if (index != -1) {
                            dataTabs.setIconAt(index, wsiResultsIcon);
                        }
                        if (onFinally != null) {
                            onFinally.run();
                        }
                    }
                }
            }.start();
        }
    }

    private void updateWSIReport(final NxWSStep step, final String htmlResults) throws MalformedURLException {
        final String pathname = step.getWSIInfo().getHtmlFile();
        URL baseURL;
        if (pathname == null || pathname.length() == 0) {
            baseURL = new URL("http://wsi-report");
        } else {
            baseURL = new File(pathname).toURI().toURL();
        }
        final URL url = baseURL;

        Runnable update = new Runnable() {

            public void run() {
                if (bu.isOn()) {
                    wsiReportBrowser.setContent(htmlResults, url);
                } else {
                    if (pathname != null && pathname.length() > 0) {
                        ClientUtils.launchBrowser(null, pathname);
                    }
                }
            }
        };

        if (EventQueue.isDispatchThread()) {
            update.run();
        } else {
            try {
                // Interruption and failures of the display update are both dropped here, so the
                // run's icons do not reflect them.
                EventQueue.invokeAndWait(update);
            } catch (InterruptedException e) {
                // ignore
            } catch (InvocationTargetException e) {
                // ignore
            }
        }
    }

    /**
     * Bound to both the execute button and Ctrl+Enter; runs execute0 with no callbacks.
     */
    @SuppressWarnings("serial")
    private class ExecuteRequestAction extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent evt) {
            execute0(null, null);
        }
    }

}
