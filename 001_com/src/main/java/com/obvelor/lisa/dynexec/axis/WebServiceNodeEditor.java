/*
 * Edits a web-service test step in Swing. While the step has no object stream it shows a two-step
 * wizard; the wizard's finish handler writes the WSDL, package, client jar, endpoint and namespace
 * attributes into the node info and installs the generated stream. Once a stream exists, display
 * shows an info panel and a complex-object editor for the port object, cached on the node info so
 * repeated displays reuse it. Endpoint edits flow through onURLFocusLost and
 * processPotentialURLChange, which rewrite URLs inside the stream and rebuild the editor when the
 * state-parsed URL changes. A background thread builds a WSDL navigator tab, and
 * handleCallExecuted copies the last SOAP call into the request/response tabs, test-exec state and
 * an optional WS-I report.
 */
package com.obvelor.lisa.dynexec.axis;

import com.ca.lisa.core.config.util.ConfigUtils;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.dynexec.ComplexObjEditor;
import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.HTTPHeadersPanel;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.gui.ViewXMLResults;
import com.obvelor.lisa.gui.WizardPanel;
import com.obvelor.lisa.gui.XMLResultsCache;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.LisaURL;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.uddi.ui.UDDIBrowser;
import com.obvelor.lisa.uddi.ui.UDDIBrowserDialog;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.lisa.web.BrowserUtilFactory;
import com.obvelor.lisa.web.BrowserUtils;
import com.obvelor.lisa.web.BrowserWrapper;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.lisa.ws.wsi.WSIValidator;
import com.obvelor.util.ParameterList;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.DividerSetter;
import com.obvelor.util.swing.InputDialog;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.Style;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.TextMessage;
import com.obvelor.util.swing.controls.ComboUtils;
import com.obvelor.util.swing.controls.ITKOTextField;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.namespace.QName;

import org.apache.axis.client.Stub;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * editor for webservice node
 */
public class WebServiceNodeEditor extends CustomEditor {

    /**
     * Fully qualified class name, used as the logger category below.
     */
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.dynexec.axis.WebServiceNodeEditor";

    // LOGGER
    protected static Log cat = LogFactory.getLog(WebServiceNodeEditor.CLASS);

    /**
     * Test-case info taken from the node info in setup; null until setup runs, and used as the
     * state context for URL parsing.
     */
    private TestCaseInfo tc;
    /**
     * Node info whose attributes hold the step's settings and caches; null before setup, which
     * onURLFocusLost checks.
     */
    private TestNodeInfo ni;
    private NodeListDropdown onError;
    /**
     * Read-only endpoint field holding the raw, unparsed address; it changes only through the edit
     * dialog, display and warnAboutMismatches.
     */
    private JTextField urlCB;

    /**
     * Shows the node's last response, fed from ni.setRet via setNodeInfo.
     */
    private ViewResultMasterPanel rv;
    /**
     * Shows the last SOAP request; rebuildCOE blanks it so it cannot describe an object that was
     * replaced.
     */
    private ViewXMLResults reqXML;
    /**
     * Navigator tab content: a placeholder label until placeTheNavigatorIfPossible swaps in the
     * built navigator.
     */
    private JPanel navHolder;
    /**
     * Built at most once per setup; a non-null value makes later navigator attempts return at
     * once.
     */
    private WebServiceNavigator nav;
    /**
     * Held by PlaceInNavThread, so threads started by back-to-back display calls build the
     * navigator one at a time, and later ones see nav already set.
     */
    private final Object navLock = new Object();
    private JPanel editorTab;
    /**
     * Component currently in editorTab's center; display swaps it and restores the old one when no
     * new one is chosen.
     */
    private Component centerEditor;
    /**
     * Created lazily by getWSInfoPanel and hidden while the wizard is showing.
     */
    private JPanel wsInfoPanel;
    private JTextField wsdlLabel;
    private JTextField packageLabel;
    private JLabel jarNameLabel;
    private JTabbedPane tabs;
    /**
     * Decides whether WS-I reports appear in an embedded browser or are opened externally; setup
     * can switch it off.
     */
    private BrowserUtils bu = BrowserUtilFactory.getInstance();
    private BrowserWrapper wsiReportBrowser;
    /**
     * Complex-object editor from the latest display of a loaded stream; it is cached on the node
     * info under "WebSerivceNodeEditorCacheKey".
     */
    private ComplexObjEditor coe;

    /**
     * Returns null until setup has run.
     */
    public TestCaseInfo getTestCaseInfo() {
        return tc;
    }

    /**
     * Built once and reused; setup creates onError before calling this, so the combo exists when
     * it is added to the layout.
     */
    private JPanel getWSInfoPanel() {
        if (wsInfoPanel != null) {
            return wsInfoPanel;
        }
        wsInfoPanel = new JPanel(new ExpressionLayout());
        wsInfoPanel.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("axis.wsnodeed.execinfoT", new String[0])));

        // Editable field whose text save() writes back as the step's WSDL location.
        wsdlLabel = new ITKOTextField(20);

        // The refresh handler receives the whole event so refreshJar can read the Shift modifier.
        JButton refreshButton = ButtonManager.makeIconButton(ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.0", new String[0]), ModuleLegacy.resources.getIcon("icon.web20.reload", new Object[0]), "wsdldiff");
        refreshButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refreshJar(e);
            }
        });
        jarNameLabel = new JLabel(" ");
        packageLabel = new ITKOTextField(20);
        // The package field is read-only and painted in the panel's background, so it reads like a
        // label but can still be selected and scrolled.
        packageLabel.setEditable(false);
        packageLabel.setBackground(wsInfoPanel.getBackground());
        urlCB = new JTextField(20);
        urlCB.setEditable(false);
        urlCB.setBackground(wsInfoPanel.getBackground());
        JButton webServiceEdit = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.2", new String[0]));
        webServiceEdit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The dialog is prefilled with the current endpoint; an empty or null answer (no
                // input or a cancelled dialog) leaves everything unchanged.
                String newWSDL = InputDialog.showInputDialog(urlCB,
                        ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.3", new String[0]), ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.4", new String[0]),
                        JOptionPane.INFORMATION_MESSAGE, new WebServiceUrlInputComponent(urlCB.getText()));
                if (newWSDL != null && newWSDL.length() > 0) {
                    try {
                        // Tries to turn the address into a state-aware LISA URL; on
                        // TestDefException the text is kept exactly as typed.
                        newWSDL = ConfigUtils.autoPropURL(newWSDL, getTestCaseInfo());
                    } catch (TestDefException e1) {
                        // we tried, but is isn't a valid lisa URL. Oh well, move on.
                    }
                    // Setting the text alone stores nothing; onURLFocusLost writes it to
                    // "SOAPBindAddr" and refreshes the stream if the parsed address changed.
                    urlCB.setText(newWSDL);
                    onURLFocusLost();
                }
            }
        });

        JButton adv = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.5", new String[0]));
        adv.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doAdvancedDlg();
            }
        });

        // Three rows follow: WSDL/refresh/jar, package/on-error, endpoint/edit/advanced. Each
        // constraint names its component so later ones can refer to its edges, and label widths
        // and row heights take the max over the referenced members, so the columns line up.
        wsInfoPanel.add(new JLabel(ModuleLegacy.resources.get("axis.wsnodeed.urlL", new String[0]), JLabel.RIGHT),
                "name = 'wsdlL'; w = max(w, pkgL.w, epL.w); h = max(h, wsdl.h, rb.h, jarL.h, jar.h)");

        wsInfoPanel.add(wsdlLabel, "name = 'wsdl'; x = wsdlL.rx + 4; h = wsdlL.h; place: rx = rb.x - 4");
        wsInfoPanel.add(refreshButton, "name = 'rb'; h = wsdlL.h; size: x = wsdl.rx + 4; place: x = jarL.x - w - 4");
        wsInfoPanel
                .add(new JLabel(ModuleLegacy.resources.get("axis.wsnodeed.jarname", new String[0]), JLabel.RIGHT),
                        "name = 'jarL'; w = exL.w - rb.w - 4; h = wsdlL.h; size: x = rb.rx + 4; place: x = jar.x - w - 4");
        // The jar label and the on-error combo share one width (jar.w and ex.w refer to each
        // other), keeping the right column aligned on both rows.
        wsInfoPanel.add(jarNameLabel, "name = 'jar'; w = max(w, ex.w); h = wsdlL.h; size: x = jarL.rx + 4; place: x = parent.rx - w");

        wsInfoPanel.add(new JLabel(ModuleLegacy.resources.get("axis.wsnodeed.packageL", new String[0]), JLabel.RIGHT),
                "name = 'pkgL'; y = wsdlL.by + 4; w = wsdlL.w; h = max(h, pkg.h, exL.h, ex.h)");
        wsInfoPanel.add(packageLabel, "name = 'pkg'; x = pkgL.rx + 4; y = pkgL.y; h = pkgL.h; rx = wsdl.rx");
        wsInfoPanel.add(new JLabel(ModuleLegacy.resources.get("axis.wsnodeed.onex", new String[0]), JLabel.RIGHT),
                "name = 'exL'; y = pkgL.y; h = pkgL.h; size: x = pkg.rx + 4; place: x = ex.x - w - 4");
        wsInfoPanel.add(onError, "name = 'ex'; y = pkgL.y; w = jar.w; h = pkgL.h; size: x = exL.rx + 4; place: x = parent.rx - w");

        wsInfoPanel.add(new JLabel(ModuleLegacy.resources.get("axis.wsnodeed.accesspt", new String[0]), JLabel.RIGHT),
                "name = 'epL'; y = pkgL.by + 4; w = wsdlL.w; h = max(h, ep.h, edit.h, adv.h)");
        // The endpoint field ends an edit-button width short of the package field, so the edit
        // button's right edge lines up with the package field above.
        wsInfoPanel.add(urlCB, "name = 'ep'; x = epL.rx + 4; y = epL.y; h = epL.h; rx = pkg.rx - edit.w - 4");
        wsInfoPanel.add(webServiceEdit, "name = 'edit'; x = ep.rx + 4; y = epL.y; h = epL.h");
        wsInfoPanel.add(adv, "name = 'adv'; y = epL.y; h = epL.h; size: x = edit.rx + 4; place: x = parent.rx - w");

        return wsInfoPanel;

    }

    /**
     * Regenerates the client jar after a confirmation. A plain click regenerates only if
     * WebServiceNode.diffWSDLCheck reports a change; Shift-click sets the SHIFT_MASK bit, makes
     * force true and skips the diff, and the confirm text then includes the extra str.6 argument.
     */
    private void refreshJar(final ActionEvent event) {
        int mod = event.getModifiers();
        final boolean force = (mod & ActionEvent.SHIFT_MASK) != 0;
        // Answering anything but Yes, including closing the dialog, returns before save or
        // regeneration.
        if (JOptionPane.showConfirmDialog(this, ModuleWS.resources.get(
                "autogen.dynexec.axis.WebServiceNodeEditor.str.7", new String[]{
                        force ? ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.6", new String[0]) : ""
                }), ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.8", new String[0]), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }

        // save up to date data
        save();

        // now get and process jar
        try {
            // save() runs first so the node holds the panel's current WSDL and endpoint, which the
            // callback reads back through getNode().getWsdl() and the node attributes.
            LisaGuiPanel.doProcessingDialog(ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.9", new String[0]), this, ModuleWS.resources.get(
                    "autogen.dynexec.axis.WebServiceNodeEditor.str.10", new String[0]), new ProcessingCallback() {
                public void doCallback(Object o) throws Throwable {
                    // The jar name must contain a dot: "Svc.jar" gives jarFile "Svc", while a name
                    // without a dot makes substring throw, which reaches the Throwable handler
                    // below.
                    String clientJar = (String) getTestNodeInfo().getAttribute("ClientJar");

                    String jarFile = clientJar.substring(0, clientJar.indexOf("."));
                    TestCase test = getTestCaseInfo().getTestExec().getTestCase();
                    // State values are parsed into the WSDL location before it is compared or
                    // downloaded.
                    String wsdlUrl = getTestCaseInfo().getTestExec().parseInState(getNode().getWsdl());

                    boolean updated;
                    if (force) {
                        updated = true;
                        cat.debug("Result of WSDL diff jar deletion = forced");
                    } else {
                        // When not forced, the diff check result alone decides whether
                        // regeneration happens and which message is shown.
                        updated = WebServiceNode.diffWSDLCheck(test, clientJar, wsdlUrl, jarFile, false,
                                getTestNodeInfo().getName(), true);
                        cat.debug("Result of WSDL diff jar deletion = " + updated);
                    }

                    if (updated) {
                        // Regenerates the jar from the node's stored attributes; the final
                        // argument is always true on this branch, since it sits inside if
                        // (updated).
                        WebServiceNode.makeSureJarIsHere(getNode(), wsdlUrl, (String) getTestNodeInfo()
                                .getAttribute("Package"), (String) getTestNodeInfo().getAttribute("className"), clientJar, test
                                .getLaunchState(), (ParameterList) getTestNodeInfo().getAttribute("wsNameSpaceMapping"),
                                Boolean.parseBoolean((String) getTestNodeInfo().getAttribute("useDefaultNamespace")),
                                Boolean.parseBoolean((String) getTestNodeInfo().getAttribute("forceNoWrap")),
                                (UDDIBrowser.UDDIResult) getTestNodeInfo().getAttribute("WebSerivceNodeEditor.uddiResult"), updated);

                        // reload the object stream
                        getNode().setObjectStream(null);
                        // After the stream is cleared above, it is fetched again; a DynExecEx is
                        // logged and leaves d null, which ends the callback without any message.
                        ComplexObj d = null;
                        try {
                            d = (ComplexObj) getNode().getObjectStream();
                        } catch (DynExecEx dynExecEx) {
                            cat.error("Unable to load object stream", dynExecEx);
                        }
                        if (d == null) {
                            return;
                        }

                        // rebuildCOE installs a clone, drops the cached editor and redisplays; the
                        // success message is then queued for the event thread.
                        rebuildCOE(d);
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(WebServiceNodeEditor.this,
                                        ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.11", new String[0]));
                            }
                        });
                    } else {
                        // No regeneration was needed, so only an informational message is queued.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(WebServiceNodeEditor.this, ModuleWS.resources
                                        .get("autogen.dynexec.axis.WebServiceNodeEditor.str.12", new String[0]));
                            }
                        });
                    }
                }
            }, true);
        } catch (ProcessingDialogCancelledException pdce) {
            // ignore
        } catch (Throwable t) {
            // Any other failure from the dialog or callback, such as the missing dot in the jar
            // name, is shown with its throwable; a user cancel is ignored above.
            LisaGuiPanel.errorMsg(this, ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.13", new String[0]),
                    ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.14", new String[0]), t);
        }
    }

    /**
     * Builds five tabs, each loaded from a node-info attribute object. Only on OK is each edited
     * object saved back in place into that same instance, so Cancel leaves all attributes
     * untouched. urlCB is handed to the global editor, and onURLFocusLost afterwards stores
     * whatever the field holds and refreshes the stream if the parsed URL differs.
     */
    private void doAdvancedDlg() {
        // the content panel
        WSGlobalInfoEditor wsglobalEditor = new WSGlobalInfoEditor(getTestCaseInfo());
        WSGlobalInfo wsglobal = (WSGlobalInfo) ni.getAttribute("WebSerivceNodeEditor.global");
        wsglobalEditor.display(wsglobal, urlCB, getNode(), ni);

        WSS4JInfoEditor wss4jEditor = new WSS4JInfoEditor(getTestCaseInfo());
        WSS4JInfo wss4j = (WSS4JInfo) ni.getAttribute("WebSerivceNodeEditor.wss4j");
        wss4jEditor.display(wss4j);

        WSAddressingEditor wsaEditor = new WSAddressingEditor();
        WSAddressing wsa = (WSAddressing) ni.getAttribute("WebSerivceNodeEditor.wsa");
        wsaEditor.display(wsa);

        HTTPHeadersPanel headersPanel = new HTTPHeadersPanel(ModuleLegacy.resources.get("editor.urltransed.custtranshdr", new String[0]));
        // The custom header attribute may be absent; the panel then starts empty and its edits are
        // dropped on OK because there is no object to save them into.
        CustomHTTPHeaderInfo cHTTPHInfo = (CustomHTTPHeaderInfo) ni.getAttribute("WebSerivceNodeEditor.chttph");

        if (cHTTPHInfo != null && cHTTPHInfo.getHeaders() != null) {
            headersPanel.setHeaders(cHTTPHInfo.getHeaders());
        }

        GenericHeaderEditor ghe = new GenericHeaderEditor();
        // Fixed preferred size of 700 by 450 pixels for the generic header tab.
        ghe.setPreferredSize(new Dimension(700, 450));
        GenericHeader gh = (GenericHeader) ni.getAttribute("WebSerivceNodeEditor.gh");
        ghe.display(gh);

        JTabbedPane jt = new JTabbedPane();
        jt.add(ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.15", new String[0]), wsglobalEditor);
        jt.add(ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.16", new String[0]), headersPanel);
        jt.add(ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.17", new String[0]), wss4jEditor);
        jt.add(ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.18", new String[0]), wsaEditor);
        jt.add(ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.19", new String[0]), ghe);
        // make dialog
        boolean ok = LisaGuiPanel.makeSimpleDialog(this, ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.20", new String[0]), null, jt, null,
                false, null);
        // ok is true only when the user accepts the dialog.
        if (ok) {
            // save params
            wsglobalEditor.save(wsglobal);
            if (cHTTPHInfo != null) {
                cHTTPHInfo.setHeaders(headersPanel.getTableModel().getParameters());
            }
            wss4jEditor.save(wss4j);
            wsaEditor.save(wsa);
            ghe.save(gh);
            onURLFocusLost();
        }
    }

    /**
     * Builds every component once; display calls this while onError is still null. ni and tc are
     * read first because getWSInfoPanel and the result view use them, and onError is created
     * before getWSInfoPanel adds it.
     */
    private void setup() {
        ni = getController().getTestNode();
        tc = ni.getTestCaseInfo();

        onError = new NodeListDropdown(false, true);
        ComboUtils.setupCombo(onError.getComboBox());

        // Clears anything added earlier, such as an error label display may have placed in this
        // panel's center.
        removeAll();
        this.setLayout(new BorderLayout());

        tabs = new JTabbedPane(JTabbedPane.BOTTOM);
        this.add(tabs, BorderLayout.CENTER);

        editorTab = new JPanel(new BorderLayout());
        editorTab.add(getWSInfoPanel(), BorderLayout.NORTH);

        centerEditor = new JPanel();
        editorTab.add(centerEditor, BorderLayout.CENTER);

        navHolder = new JPanel(new BorderLayout());
        navHolder.add(new JLabel(ModuleLegacy.resources.get("axis.wsnodeed.untilwehaveurlL", new String[0])), BorderLayout.CENTER);
        // Resetting nav lets the next navigator thread build a fresh navigator into the new
        // navHolder.
        nav = null;

        reqXML = new ViewXMLResults(true, true);
        reqXML.setForceReadOnlyFormat(true);

        rv = new ViewResultMasterPanel(false, true);
        rv.setForceReadOnlyFormat(true);
        rv.setNodeInfo(tc, ni);

        // Any Error while creating the embedded browser turns browser support off on the shared
        // utility, so the WS-I tab gets the not-supported panel and reports open externally.
        if (bu.isOn()) {
            try {
                wsiReportBrowser = bu.getViewerBrowserWrapper(false);
                // make it view-only
                bu.setBrowserOptionsForViewOnly(wsiReportBrowser);
            } catch (Error e) {
                cat.error("Unable to initialize Browser - turning off internal browser support", e);
                bu.setOn(false);
            }
        }

        JPanel requestPanel = new JPanel(new BorderLayout());
        JPanel responsePanel = new JPanel(new BorderLayout());

        requestPanel.add(ClientUtils.makeTitleLabel(ModuleLegacy.resources.get("axis.wsnodeed.lastreq", new String[0])), BorderLayout.NORTH);
        requestPanel.add(reqXML, BorderLayout.CENTER);

        responsePanel.add(ClientUtils.makeTitleLabel(ModuleLegacy.resources.get("axis.wsnodeed.lastresp", new String[0])), BorderLayout.NORTH);
        responsePanel.add(rv, BorderLayout.CENTER);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, requestPanel, responsePanel);
        split.addComponentListener(new DividerSetter(0.5));
        // Tab order matters: the WS-I tab is added last, and handleCallExecuted finds it as
        // tabCount - 1.
        tabs.add(ModuleLegacy.resources.get("axis.wsnodeed.editor", new String[0]), editorTab);
        tabs.add(ModuleLegacy.resources.get("axis.wsnodeed.navigator", new String[0]), navHolder);
        tabs.add(ModuleLegacy.resources.get("axis.wsnodeed.lastreqresp", new String[0]), split);

        // add the WSI validation report tab
        if (bu.isOn()) {
            tabs.add(ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.21", new String[0]), wsiReportBrowser.getBrowserPanel());
        } else {
            tabs.add(ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.21", new String[0]), BrowserUtilFactory.getNotSupportedPanel());
        }

    }

    // the url changed
    private void onURLFocusLost() {
        // Called from dialogs and invokeLater callbacks; before setup there is no node info to
        // update.
        if (ni == null) {
            return;
        }
        // The raw text is stored, not the state-parsed form, so state keys stay in the saved
        // endpoint.
        ni.putAttribute("SOAPBindAddr", urlCB.getText());
        cat.debug("Just put " + urlCB.getText() + " into state.");

        ComplexObj d = null;
        try {
            d = (ComplexObj) getNode().getObjectStream();
        } catch (DynExecEx e) {
            cat.error("Unable to load object stream", e);
        }

        if (d == null) {//if there is no stream, we can't swap anything!
            return;
        }
        try {
            // Only a changed parsed URL triggers a rebuild; a failure shows the message and queues
            // focus back to the endpoint field for correction.
            if (processPotentialURLChange(d)) {
                rebuildCOE(d);
            }
        } catch (Exception e1) {
            LisaGuiPanel.errorMsg(this, WebServiceNodeController.NAME, ModuleLegacy.resources.get("axis.wsnodeed.badurlchangeMsg", new String[0])
                    + " " + e1.getMessage(), e1);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    urlCB.requestFocus();
                }
            });
        }
    }

    /**
     * Stores a clone of d as the step's stream rather than d itself, then removes the cached
     * editor so display must build a new one. It also blanks the last request and response so
     * those tabs cannot show data from the old object, and finally redisplays. Clone failures
     * reach the caller.
     */
    private void rebuildCOE(ComplexObj d) throws CloneNotSupportedException {
        ComplexObj nd = (ComplexObj) d.clone();
        getNode().setObjectStream(nd);
        // make sure the next redraw will have to rebuild the coe
        ni.removeAttribute("WebSerivceNodeEditorCacheKey");
        // we also need to clear the request/response or they may become inconsistent.
        reqXML.setResult("");
        ni.setRet("");
        rv.setNodeInfo(ni.getTestCaseInfo(), ni);

        display();
    }

    /**
     * Refreshes all fields from the node info, then picks the center: the wizard when there is no
     * stream, the cached or new object editor when the bind address resolves, or a message panel
     * with a Load button when it does not. It also starts a navigator thread and swaps the center
     * on the event thread.
     */
    public void display() {
        if (onError == null) {
            setup();
        }

        // A center left null by the branches below means keep the old one, restored near the end.
        Component oldCenter = centerEditor;
        centerEditor = null;

        // The node list is reloaded each time, so steps added to the test case since the last
        // display appear in the on-error choices.
        onError.setList(tc.getNodes());
        onError.setCurrentNodeName((String) ni.getAttribute("onExNode"));
        urlCB.setText((String) ni.getAttribute("SOAPBindAddr"));
        wsdlLabel.setText(getNode().getWsdl());

        // package logic is so as to handle many name spaces
        ParameterList pl = (ParameterList) ni.getAttribute("wsNameSpaceMapping");
        // With namespace mapping values "com.a" and "com.b", the package field shows
        // "com.a,com.b"; the full string also becomes its tooltip.
        if (pl != null) {// there are namespaces, display them all in the packageLabel
            String[] list = pl.getValueArray();
            StringBuffer sb = new StringBuffer(62);
            for (int i = 0; i < list.length; i++) {
                sb.append(list[i]);
                // A comma goes between values only, never after the last one.
                if (i + 1 != list.length) {
                    sb.append(",");
                }
            }
            packageLabel.setText(sb.toString());
            packageLabel.setToolTipText(sb.toString());
        } else {
            // no namespace mapping, so we display the single package
            packageLabel.setText((String) ni.getAttribute("Package"));
            packageLabel.setToolTipText((String) ni.getAttribute("Package"));
        }
        jarNameLabel.setText((String) ni.getAttribute("ClientJar"));
        jarNameLabel.setToolTipText((String) ni.getAttribute("ClientJar"));

        ComplexObj d = null;
        try {
            d = (ComplexObj) getNode().getObjectStream();
        } catch (DynExecEx ex1) {
            // no object stream yet, the wizard is shown instead
        }

        // wizard() returns null on build failure, which leaves the old center in place.
        if (d == null) {
            wsInfoPanel.setVisible(false);
            centerEditor = wizard();
        } else {
            // The bind address must be registered with the test exec first; otherwise state keys
            // inside it cannot be resolved.
            if (defineBindAddr()) {
                try {
                    wsInfoPanel.setVisible(true);

                    coe = null;
                    // Reuses the editor cached on the node info; rebuildCOE and the wizard finish
                    // remove it to force a rebuild.
                    coe = (ComplexObjEditor) ni.getAttribute("WebSerivceNodeEditorCacheKey");
                    if (coe == null) {
                        // forcePrep is null until the wizard finishes, and is then set to FALSE.
                        Boolean force = (Boolean) ni.getAttribute("WebSerivceNodeEditor.forcePrep");
                        ComplexObj whatWeEdit = WSUtilities.getPortObjectFromFullObj(d, tc.getTestExec());

                        // Building the editor can be slow, so a busy cursor is shown; the catch
                        // below also clears it if construction throws.
                        LisaFrame.getMe().setBusyCursor(true);
                        coe = new WSComplexObjEditor(this, whatWeEdit, ni, force);
                        LisaFrame.getMe().setBusyCursor(false);

                        // simplest node - cut out extra selection
                        coe.getExecutionTreePanel().getTree().setSelectionRow(1);
                        ni.putTransientAttribute("WebSerivceNodeEditorCacheKey", coe);
                        centerEditor = coe;
                    }
                    // On a repeat display with the same cached editor, oldCenter equals coe and
                    // centerEditor stays null, so the component is not removed and re-added.
                    if (!coe.equals(oldCenter)) {
                        centerEditor = coe;
                    }
                    // Updates the object's URLs and the stored parsed URL if the endpoint changed;
                    // the editor is reused here, not rebuilt.
                    processPotentialURLChange(d);

                } catch (Throwable ex1) {
                    LisaFrame.getMe().setBusyCursor(false);
                    cat.error(ModuleLegacy.resources.get("axis.wsnodeed.errorindisplay", new String[0]) + " " + ex1.getMessage(), ex1);
                    // The error label goes into this panel's own BorderLayout center, the slot the
                    // tabs occupy.
                    this.add(new JLabel(ModuleLegacy.resources.get("axis.wsnodeed.errorloadingL", new String[0])), BorderLayout.CENTER);
                }
            } else {
                wsInfoPanel.setVisible(true);
                // The message lists every key TestExec.getKeysFromString finds in the bind
                // address, each followed by a comma, before the closing text.
                String bindAddr = (String) ni.getAttribute("SOAPBindAddr");
                StringBuffer sb = new StringBuffer();
                sb.append(ModuleLegacy.resources.get("axis.wsnodeed.badurl", new String[0]));
                LinkedList keys = new LinkedList();
                TestExec.getKeysFromString(keys, bindAddr);
                for (Object key : keys) {
                    String s = (String) key;
                    sb.append(s);
                    sb.append(",");
                }
                sb.append(ModuleLegacy.resources.get("axis.wsnodeed.thenclick", new String[0]));

                TextMessage tm = new TextMessage(sb.toString(), true);

                JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER));
                Style.stylePanel(p, true);
                JButton load = new JButton(ModuleLegacy.resources.get("axis.wsnodeed.loadwsB", new String[0]));
                load.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Load re-runs display; if the address still cannot be resolved no editor
                        // is cached, and the error below is shown.
                        WebServiceNodeEditor.this.display();
                        ComplexObjEditor coe = (ComplexObjEditor) ni.getAttribute("WebSerivceNodeEditorCacheKey");
                        if (coe == null) {
                            LisaGuiPanel.errorMsg(WebServiceNodeEditor.this, WebServiceNodeController.NAME,
                                    ModuleLegacy.resources.get("axis.wsnodeed.addrnotvalidMsg", new String[0]));
                        }
                    }
                });
                p.add(load);
                JPanel msgPanel = new JPanel(new BorderLayout());
                msgPanel.add(tm.getComponent(), BorderLayout.CENTER);
                msgPanel.add(p, BorderLayout.SOUTH);
                centerEditor = msgPanel;
            }
        }

        // coe may come from an earlier display, since it is reset only on the editor branch; its
        // property combos are refreshed either way.
        if (coe != null) {
            // we call it here to refresh the COE property combos
            coe.refreshPropCombos();
        }
        // A new thread starts on each display; once nav exists, its work returns at once.
        new PlaceInNavThread(this).start();

        if (centerEditor == null) {
            centerEditor = oldCenter;
            return;
        }

        // The swap must run on the event thread; callers such as the refreshJar callback may run
        // elsewhere, hence invokeAndWait.
        Runnable runnable = new Runnable() {
            public void run() {

                editorTab.remove(oldCenter);
                editorTab.add(centerEditor, BorderLayout.CENTER);
            }
        };

        if (EventQueue.isDispatchThread()) {
            runnable.run();
        } else {
            try {
                EventQueue.invokeAndWait(runnable);
            } catch (Exception e) {
                cat.error("Unexpected error refreshing COE component.", e);
            }
        }
        SwingMisc.repaintContainer(editorTab);
    }

    private boolean processPotentialURLChange(ComplexObj targetObj) throws LisaException {
        String oldparsedurl = (String) ni.getAttribute("WebSerivceNodeEditor.oldurl");
        String newparsedurl = tc.getTestExec().parseInState(urlCB.getText());

        if (oldparsedurl != null && oldparsedurl.equals(newparsedurl)) {
            return false;
        }

        cat.info("The Web Service Endpoint URL has changed, refreshing...");
        WSUtilities.handleChangeOfUrls(targetObj, urlCB.getText(), tc.getTestExec());
        ni.putAttribute("WebSerivceNodeEditor.oldurl", newparsedurl);
        return true;
    }

    /**
     * Runs on PlaceInNavThread while holding navLock. It returns early when a navigator already
     * exists or there is no WSDL yet. A null result or any throwable leaves nav null, so the next
     * display tries again.
     */
    private void placeTheNavigatorIfPossible() {
        if (nav != null) {
            return;
        }

        String wsdl = getNode().getWsdl();
        if (wsdl == null || wsdl.length() == 0) {
            return;
        }

        // process the WSDL with state values parsed in, using the
        // test exec set up for the duration of the import
        wsdl = ni.getTestCaseInfo().getTestExec().parseInState(wsdl);
        try {
            // The test exec is registered only for the duration of WSDL processing and is cleared
            // in finally even when processing throws.
            WebServiceNode.setupJustTestExec(tc.getTestExec());
            // Uses the jar name up to its first dot: "Svc.jar" gives "Svc". Without a dot,
            // substring throws and the navigator is skipped with an info log.
            String name = jarNameLabel.getText().substring(0, jarNameLabel.getText().indexOf("."));
            WSUtilities.WSDLResults results = WSUtilities.processWSDL(wsdl, name, true);

            // nothing to show if the WSDL could not be processed
            if (results == null) {
                return;
            }
            nav = new WebServiceNavigator(wsdl, results.getDefinition(), results.getWsdlContents().getAsString());
        } catch (Throwable tw) {
            cat.info(ModuleLegacy.resources.get("axis.wsnodeed.badbuild", new String[0]) + " " + tw.getMessage(), tw);
            return;// failed, don't add the navigator
        } finally {
            WebServiceNode.setupJustTestExec(null);
        }

        // The finished navigator is captured in a final local for the event-thread task that
        // installs it, since this method runs off the event thread.
        final WebServiceNavigator built = nav;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                navHolder.removeAll();
                navHolder.add(built, BorderLayout.CENTER);
                SwingMisc.repaintContainer(navHolder);
            }
        });
    }

    /**
     * Called after the step executes. It pulls the last Axis call from the object stream, shows
     * its request and response, and stores response headers and cookies in state under names such
     * as "lisa.GetQuote.cookies.rsp" for a node named GetQuote. When WSDL or message checks are
     * on, it also runs WS-I validation. Any throwable is logged at debug level, since the response
     * may be empty.
     */
    public void handleCallExecuted() {
        try {
            cat.debug("Handling the call execution for the web service node - preparing request/response for display");
            // load the latest coe tree
            ComplexObj d = null;
            try {
                d = (ComplexObj) getNode().getObjectStream();
            } catch (DynExecEx e) {
                cat.error("Unable to load object stream", e);
                return;
            }

            WSGlobalInfo wsglobal = (WSGlobalInfo) ni.getAttribute("WebSerivceNodeEditor.global");
            // The dontSend flag is passed to WSUtilities.getLastCall; a null call or a call
            // reporting wasCallNull ends handling with nothing displayed.
            CallWrapper call = WSUtilities.getLastCall(d, wsglobal.isDontSend(), ni.getTestCaseInfo().getTestExec());
            if (call == null || call.wasCallNull()) {
                cat.debug("Unable to get last call object");
                return;
            }

            XMLResultsCache reqXMLC = new XMLResultsCache(call.getSoapRequestFormated(), call.getRequestHttpHeaders(), call
                    .getAttachmentRequests());
            XMLResultsCache respXMLC = new XMLResultsCache(call.getSoapResponseFormated(), call.getResponseHttpHeaders(), call
                    .getAttachmentResponses());
            reqXML.setResult(reqXMLC);
            // The response becomes the node's return value and the test exec's last response, so
            // later steps that read the last response see it.
            ni.setRet(respXMLC);
            // we need to bring this out in the ret as well so the last response gets the right value
            ni.getTestCaseInfo().getTestExec().setLastResponse(respXMLC);
            // store response http headers & cookies in state
            ni.getTestCaseInfo().getTestExec().setStateValue(
                    "lisa." + ni.getName() + ".httpheaders.rsp",
                    WebServiceNode.parseMap2ParameterList(call.getResponseHeadersMap()), false);
            ni.getTestCaseInfo().getTestExec().setStateValue(
                    "lisa." + ni.getName() + ".cookies.rsp",
                    WebServiceNode.parseMap2ParameterList(call.getCookies()), false);
            ni.getTestCaseInfo().getTestExec().setStateValue(
                    "lisa." + ni.getName() + ".cookies2.rsp",
                    WebServiceNode.parseMap2ParameterList(call.getCookies2()), false);

            WebServiceNode.setLisaPropertyForHttpResponseCode(ni.getTestCaseInfo().getTestExec(), call, ni.getName());
            WebServiceNode.setLisaPropertyForHttpHeaders(ni.getTestCaseInfo().getTestExec(), call, ni.getName());

            rv.clearOldResult();
            rv.setNodeInfo(ni.getTestCaseInfo(), ni);

            // index of the ws-i report tab
            int wsiIndex = tabs.getTabCount() - 1;
            // The WS-I tab is last; its color is reset to tab 0's and the embedded page is blanked
            // before any new report.
            tabs.setBackgroundAt(wsiIndex, tabs.getBackgroundAt(0)); // reset it first
            if (bu.isOn()) {
                wsiReportBrowser.setLocation("about:blank");
            }

            // only perform validation and creation of log if either is requested
            if (wsglobal.isCheckWSDL() || wsglobal.isCheckMesage()) {
                String serviceURL = tc.getTestExec().parseInState((String) ni.getAttribute("SOAPBindAddr"));
                String logStr = null;
                // The request/response log is built only for message checking; logStr otherwise
                // stays null.
                if (wsglobal.isCheckMesage()) {
                    logStr = WSIValidator.createXMLLog(serviceURL, call.getRequestHttpHeaders(), call.getSoapRequestFormated(),
                            call.getResponseHttpHeaders(), call.getSoapResponseFormated());
                }
                ComplexObj portObjectFromFullObj = WSUtilities.getPortObjectFromFullObj(d, tc.getTestExec());
                Object value = portObjectFromFullObj.getValue();
                // Validation needs the port object to be an Axis Stub, for its service name and
                // port name; otherwise handling stops quietly.
                if (!(value instanceof Stub)) {
                    return;
                }
                Stub stub = (Stub) value;
                QName serviceName = stub._getService().getServiceName();
                String portName = stub.getPortName().getLocalPart();
                try {
                    String wsdl = null;
                    // wsdl stays null unless WSDL checking is on, so the validator receives a WSDL
                    // only when asked to check it.
                    if (wsglobal.isCheckWSDL()) { // if the flag is set we'll get wsdl so validator picks it up
                        wsdl = tc.getTestExec().parseInState(getNode().getWsdl());
                    }
                    WSIValidator.WSIResults report = WSIValidator.analyzeWSDL(
                            tc.getTestExec(),
                            wsglobal.getWsiType().name(),
                            wsdl,
                            portName,
                            serviceName,
                            logStr);
                    // store ws-i results even if we don't put this in GUI
                    tc.getTestExec().setStateValue(
                            "lisa." + getTestNodeInfo().getName() + ".wsiassert.rsp",
                            report.getString(),
                            false);

                    String html = WSIValidator.processReport(report);
                    // Fixed base URL handed to the embedded browser along with the generated HTML.
                    URL baseURL = new URL("http://wsi-report");

                    if (bu.isOn()) {
                        wsiReportBrowser.setContent(html, baseURL);
                    }

                    // A failed report marks the tab red only when the on-fail setting equals
                    // "fail"; the report is still stored, shown and written regardless.
                    if (!report.isPassed()) {
                        if (wsglobal.getOnWSIFailNode().equals("fail")) {
                            tabs.setBackgroundAt(wsiIndex, Color.RED.brighter());
                        }

                    }

                    // and write it to disk
                    String testCaseName = StreamHelp.stripNameAway(getController().getTestNode().getTestCaseInfo()
                            .getTestCaseFileName(), ".tst");

                    // The file name comes from the test case file name with ".tst" stripped and
                    // the node's display name; the HTML is written as UTF-8.
                    String reportFile = WebServiceNode.generateReportFilename(testCaseName, getController().getTestNode()
                            .getDisplayName());

                    StreamHelp.writeFileOfString(reportFile, html, "UTF-8");

                    // without the internal browser, launch an external one
                    if (!bu.isOn()) {
                        // Without the embedded browser, the written file is opened in an external
                        // browser instead.
                        ClientUtils.launchBrowser(null, reportFile);
                    }

                } catch (Exception e) {
                    cat.error("Unable to generate WS-I Validation report: " + e.getMessage(), e);
                    LisaGuiPanel.errorMsg(this, ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.27", new String[0]), e.getMessage(), e);
                }
            }
        } catch (Throwable tw) {
            // the response may be empty
            cat.debug("Error trying to get last call's response, might be empty. " + tw.getMessage(), tw);
        }
    }

    /**
     * Returns false when WebServiceNode.setupBindAddress throws TestRunException for the current
     * "SOAPBindAddr" value; display then shows the bad-URL message instead of the editor.
     */
    private boolean defineBindAddr() {
        // go through process of storing it in appropriate place. If we don't do this, it can't parse the variable
        try {
            cat.debug("Going to try: " + ni.getAttribute("SOAPBindAddr"));
            WebServiceNode.setupBindAddress(tc.getTestExec(), (String) ni.getAttribute("SOAPBindAddr"), ni.getName());
        } catch (TestRunException tre) {
            cat.debug("Exception: " + tre.getMessage(), tre);
            return false;
        }
        return true;
    }

    /**
     * Returns the wizard cached under WP_KEY, or builds a two-step wizard and caches it as a
     * transient attribute, so wizard progress survives redisplays. The finish listener copies the
     * wizard state into the node attributes, installs the generated stream, drops both caches and
     * redisplays, so display now takes the editor branch. It returns null if building fails.
     */
    private Component wizard() {
        WizardPanel wp = (WizardPanel) ni.getAttribute(WebServiceNodeEditor.WP_KEY);
        if (wp != null) {
            return wp;
        }
        // build the two-step wizard
        try {
            wp = new WizardPanel();
            wp.getCancel().setVisible(false);
            ni.putTransientAttribute(WebServiceNodeEditor.WP_KEY, wp);

            TwoStepWebService1 s1 = new TwoStepWebService1(tc, wp);
            wp.addPanel(s1);

            TwoStepWebService2 s2 = new TwoStepWebService2(ni, wp, null);
            wp.addPanel(s2);

            wp.showWizard();
            wp.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    WizardPanel zp = (WizardPanel) ni.getAttribute(WebServiceNodeEditor.WP_KEY);

                    // save data back into node
                    try {
                        // A failure here is logged, and the remaining attributes are still saved.
                        ni.putAttribute("className", s2.getObject().getClassName());
                    } catch (Exception ex) {
                        cat.error(DynObject.explainException(ex), ex);
                    }
                    getNode().setWsdl(TwoStepWebService1.getWSDL(zp.getState()));
                    ni.putAttribute("Package", TwoStepWebService1.getPackageName(zp.getState()));
                    ni.putAttribute("ClientJar", TwoStepWebService1.getJarName(zp.getState()));
                    ni.putAttribute("SOAPBindAddr", s2.getSOAPAddrName());
                    ParameterList nspl = TwoStepWebService1.getNamespaces(zp.getState());
                    // Namespaces and the UDDI result are stored only when present; otherwise any
                    // earlier value stays.
                    if (nspl != null) {
                        ni.putAttribute("wsNameSpaceMapping", nspl);
                    }
                    ni.putAttribute("useDefaultNamespace", Boolean.toString(TwoStepWebService1.isUseDefaultNamespace(zp.getState())));
                    ni.putAttribute("forceNoWrap", Boolean.toString(TwoStepWebService1.isForceNoWrap(zp.getState())));
                    if (s1.getUddiResult() != null) {
                        ni.putAttribute("WebSerivceNodeEditor.uddiResult", s1.getUddiResult());
                    }

                    // The stream is installed before display runs, and WP_KEY is removed so a
                    // later wizard starts fresh.
                    getNode().setObjectStream(s2.getObject());
                    ni.removeAttribute(WebServiceNodeEditor.WP_KEY);

                    // make sure the next redraw will have to rebuild the coe
                    ni.removeAttribute("WebSerivceNodeEditorCacheKey");
                    ni.putTransientAttribute("WebSerivceNodeEditor.forcePrep", Boolean.FALSE);

                    display();
                    // Both checks run after display, comparing the WSDL address with the chosen
                    // endpoint.
                    warnAboutMissingBasicAuth();
                    warnAboutMismatches();
                }
            });
        } catch (Exception ex) {
            LisaGuiPanel.errorMsg(this, WebServiceNodeController.NAME,
                    ModuleLegacy.resources.get("axis.wsnodeed.wizerrorMsg", new String[0]) + " " + ex.toString(), ex);
            return null;
        }

        return wp;
    }

    /**
     * Node-info key for the cached wizard panel.
     */
    private static final String WP_KEY = "WebServiceNodeEditor.WP_KEY";

    private void warnAboutMismatches() {
        // see if the WSDL url has port information, which we aren't using
        String url = getNode().getWsdl();
        String endpt = (String) ni.getAttribute("SOAPBindAddr");

        LisaURL urlURL = new LisaURL(url);
        LisaURL endURL = new LisaURL(endpt);

        if (endURL.getProtocol().startsWith("http") && !StrUtil.isEmpty(urlURL.getPort())
                && StrUtil.isEmpty(endURL.getPort())) {

            boolean yep = LisaGuiPanel.askYesNo(this, WebServiceNodeController.NAME, ModuleLegacy.resources
                    .get("axis.wsnodeed.wanturlportQ", new String[0]));
            if (yep) {
                endURL.setPort(urlURL.getPort());
                String updated = endURL.toString();

                ni.putAttribute("SOAPBindAddr", updated);
                urlCB.setText(updated);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        onURLFocusLost();
                    }
                });
            }
        }
    }

    /**
     * Warns when the WSDL URL carries user info (credentials before "@") but the endpoint does
     * not. Any failure to build either URL is logged at info level and shows nothing.
     */
    private void warnAboutMissingBasicAuth() {
        try {
            // does wsdl have basic auth?
            URL wsdl = WSUtilities.makeURL(tc.getTestExec(), getNode().getWsdl());
            if (StrUtil.isEmpty(wsdl.getUserInfo())) {
                return;
            }
            URL wsurl = WSUtilities.makeURL(tc.getTestExec(), (String) ni.getAttribute("SOAPBindAddr"));
            if (StrUtil.isEmpty(wsurl.getUserInfo())) {
                // nope, warn
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        LisaGuiPanel.infoMsg(WebServiceNodeEditor.this, WebServiceNodeController.NAME, ModuleLegacy.resources
                                .get("axis.wsnodeed.nobasicwarn", new String[0]));
                    }
                });
            }
        } catch (Exception ex) {
            cat.info("Error checking basic auth discrepency", ex);
        }
    }

    /**
     * Returns null when valid, otherwise the first failing message in this order: no WSDL yet (the
     * wizard has not finished), no valid on-error node, then empty endpoint.
     */
    public String isEditorValid() {
        if (coe != null) {
            coe.isEditorValid();
        }
        // no wizard?
        String wsdl = getNode().getWsdl();
        if (wsdl.length() < 1) {
            return " " + ModuleLegacy.resources.get("axis.wsnodeed.runwizfirstMsg", new String[0]);
        }
        if (!onError.isNodeValid()) {
            return ModuleLegacy.resources.get("axis.wsnodeed.neednodeMsg", new String[0]);
        }
        String s = urlCB.getText();
        if (s == null || s.length() == 0) {
            return ModuleLegacy.resources.get("axis.wsnodeed.needurlMsg", new String[0]);
        }
        return null;
    }

    /**
     * Writes the three editable values back to the step and node info; refreshJar calls this
     * before regenerating.
     */
    public void save() {
        getNode().setWsdl(wsdlLabel.getText());
        ni.putAttribute("onExNode", onError.getCurrentNodeName());
        ni.putAttribute("SOAPBindAddr", urlCB.getText());
    }

    @Override
    public String toString() {
        return ("DynExecNode: " + ni.getAttribute("className") + "");
    }

    /**
     * Reads the node info from the controller on each call rather than the ni field, so it also
     * works before setup has run.
     */
    private TestNodeInfo getTestNodeInfo() {
        return getController().getTestNode();
    }

    /**
     * The node info must be a WebServiceNodeController; its step is the WebServiceNode being
     * edited.
     */
    private WebServiceNode getNode() {
        return ((WebServiceNodeController) getTestNodeInfo()).getStep();
    }

    /**
     * Input component for the endpoint dialog: a combo backed by LISA preferences under
     * WS_URL_KEY, with actions to pick a local xml, wsdl, xsd or zip file, or to choose a WSDL
     * from a UDDI browser.
     */
    public static class WebServiceUrlInputComponent extends JPanel implements InputDialog.InputComponent {

        /**
         * WS_URL_KEY is a compile-time constant, so this initializer can use it even though the
         * constant is declared later.
         */
        private PrefillCombo wsURL = new PrefillCombo(WS_URL_KEY, null, LisaPrefs.getLisaPrefsObj(), true, null);
        public static final String WS_URL_KEY = "ws.url.key";
        private UDDIBrowserDialog uddiBrowser;

        public WebServiceUrlInputComponent(String loc) {
            super(new GridBagLayout());
            wsURL.setText(loc);
            ComboUtils.setupCombo(wsURL.getCombo(), 700);
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridy = 0;
            gbc.insets = new Insets(0, 0, 0, 0);
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1.0;

            add(wsURL.getComponent(), gbc);
            wsURL.addAction(ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService1.str.15", new String[0]), ModuleLegacy.resources
                    .getIcon("icon.browse", new Object[0]), new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String url = LisaBrowseForStreamButton.browseFilesystem(true, ModuleWS.resources
                            .get("autogen.dynexec.axis.TwoStepWebService1.str.16", new String[0]), null, new SimpleFileFilter(new String[]{
                            "xml", "wsdl", "xsd", "zip"
                    }, ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService1.str.21", new String[0])), WebServiceUrlInputComponent.this, null, true);
                    // An empty or cancelled file choice leaves the current text.
                    if (url != null && url.length() > 0) {
                        wsURL.setText(url);
                    }
                }
            });
            wsURL.addAction(ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService1.str.22", new String[0]), ModuleLegacy.resources
                    .getIcon("icon.magnifier", new Object[0]), new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The UDDI dialog is created on first use and reused afterwards; a null result
                    // leaves the text unchanged.
                    if (uddiBrowser == null) {
                        uddiBrowser = UDDIBrowserDialog.createDialog(wsURL.getComponent(), UDDIBrowser.Type.WSDL);
                    }
                    UDDIBrowser.UDDIResult result = uddiBrowser.getResult();
                    if (result != null) {
                        wsURL.setText(result.getWsdlURL());
                    }
                }
            });
        }

        public String getInput() {
            return wsURL.getText();
        }

        public JComponent getComponent() {
            return this;
        }

    }

    /**
     * Static so it holds no hidden reference to the editor; its only reference is the explicit
     * field, which run clears when done.
     */
    private static class PlaceInNavThread extends Thread {

        private WebServiceNodeEditor webServiceNodeEditor;

        public PlaceInNavThread(WebServiceNodeEditor webServiceNodeEditor) {
            this.webServiceNodeEditor = webServiceNodeEditor;
        }

        public void run() {
            // Locking on the editor's navLock serializes navigator builds across threads started
            // by successive display calls.
            synchronized (webServiceNodeEditor.navLock) {
                webServiceNodeEditor.placeTheNavigatorIfPossible();
            }
            //enable GC of this potentially large object
            webServiceNodeEditor = null;
        }
    }

}
