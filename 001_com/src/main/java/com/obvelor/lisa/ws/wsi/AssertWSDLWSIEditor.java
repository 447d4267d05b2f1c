/*
 * Swing editor for a WS-I assertion that holds a report type, an auto-select mode and a service
 * name, namespace and port. setup() builds the components once. display() fills them from the
 * controller's custom parameters, and save() writes them back under the same parameter names. The
 * lookup button and the auto-populate path both get the parsed WSDL through
 * getWSDLResultsFromController. The test button runs WSIValidator on that WSDL, stores the raw
 * report in test state and, when browser support is on, shows the HTML report in an embedded
 * view-only browser.
 */
package com.obvelor.lisa.ws.wsi;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.dynexec.axis.WSGlobalInfo;
import com.obvelor.lisa.dynexec.axis.WSGlobalInfo.WSIAssertionResultType;
import com.obvelor.lisa.dynexec.axis.WebServiceNodeController;
import com.obvelor.lisa.editor.BaseAssertionEditor;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.web.BrowserUtilFactory;
import com.obvelor.lisa.web.BrowserUtils;
import com.obvelor.lisa.web.BrowserWrapper;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.lisa.ws.WSDLNode;
import com.obvelor.lisa.ws.WSDLNode.Results;
import com.obvelor.lisa.ws.WSDLNodeController;
import com.obvelor.lisa.ws.WSDLServicePortBrowserDialog;
import com.obvelor.lisa.ws.wsi.AssertWSDLWSI.AutoSelectType;
import com.obvelor.lisa.ws.wsi.WSIValidator.WSIResults;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Editor for the assertion that checks a WSDL for WS-I compliance and shows the resulting report.
 */
public class AssertWSDLWSIEditor extends BaseAssertionEditor {
    /** Fully qualified name of this class */
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.ws.wsi.AssertWSDLWSIEditor";

    /**
     * Shared by the instance code and the static getWSDLResultsFromController, which logs load
     * failures through it.
     */
    private static Log log = LogFactory.getLog(CLASS);

    /**
     * Guards setup() so the components and listeners are built only once, even though display()
     * calls setup() every time.
     */
    private boolean initialized = false;
    private JComboBox reportType;
    private JTextField serviceNamespace;
    private JTextField serviceName;
    private JTextField portName;
    private JComboBox auto;
    private JButton lookup;
    private JButton test;
    
    /**
     * Fetched when the editor is constructed. Its isOn() result decides whether wsiReportBrowser
     * or noBrowserSupport is created, and only one of the two is ever non-null.
     */
    private BrowserUtils bu = BrowserUtilFactory.getInstance();
    private JPanel noBrowserSupport;
    private BrowserWrapper wsiReportBrowser;

    private void setup() {
        if (initialized)
            return;
        initialized = true;

        setLayout(new BorderLayout(0, 0));

        reportType = new JComboBox(WSGlobalInfo.WSI_ASSERTION_RESULT_TYPES);
        auto = new JComboBox(AssertWSDLWSI.AUTO_SELECT_TYPES);

        serviceNamespace = new JTextField(25);
        serviceName = new JTextField(25);
        portName = new JTextField(25);

        // The text fields take the panel's background colour.
        serviceNamespace.setBackground(getBackground());
        serviceName.setBackground(getBackground());
        portName.setBackground(getBackground());

        lookup = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.14"));
        lookup.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // figure out the wsdl
                Controller ctrlr = getController();
                // A null result means getWSDLResultsFromController has already shown an error on
                // this editor, so the lookup quietly does nothing.
                Results results = getWSDLResultsFromController(ctrlr, AssertWSDLWSIEditor.this);
                if (results != null) {
                    WSDLServicePortBrowserDialog dlg =
                        new WSDLServicePortBrowserDialog(SwingMisc.getOwnerWindow(AssertWSDLWSIEditor.this),
                            results.getDefinitions());
                    WSDLServicePortBrowserDialog.ServiceAndPort serviceAndPort = dlg.selectPort();

                    // Service and port are checked separately, and each field is overwritten only
                    // when the dialog returned that part; anything not returned keeps its old
                    // text.
                    Service service = serviceAndPort.getService();
                    if (service != null) {
                        serviceName.setText(service.getQName().getLocalPart());
                        serviceNamespace.setText(service.getQName().getNamespaceURI());
                    }
                    Port port = serviceAndPort.getPort();
                    if (port != null) {
                        portName.setText(port.getName());
                    }
                }
            }
        });

        test = new JButton(ModuleWS.resources.get("autogen.ws.wsi.AssertWSDLWSIEditor.str.0"));
        test.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // The WSDL load and validation run inside a processing dialog. Failures inside
                    // the callback are logged and shown there; cancellation and any other
                    // throwable reaching this level are swallowed, so the button simply returns.
                    LisaGuiPanel.doProcessingDialog(
                        ModuleWS.resources.get("autogen.ws.wsi.AssertWSDLWSIEditor.str.1"), AssertWSDLWSIEditor.this,
                        ModuleWS.resources.get("autogen.ws.wsi.AssertWSDLWSIEditor.str.2"), new ProcessingCallback() {
                            public void doCallback(Object o) throws Throwable {

                                try {
                                    TestNodeInfo testNode = getAssertWSDLWSIController().getTestNode();
                                    TestExec ts = testNode.getTestCaseInfo().getTestExec();

                                    // wsdl file
                                    String wsdlURL = null;
                                    // see if the node is a WSDL node
                                    if (testNode instanceof WSDLNodeController) {
                                        WSDLNodeController controller = (WSDLNodeController) testNode;
                                        wsdlURL = controller.getStep().getWsdlURL();
                                    }
                                    // parseInState resolves state references in the URL. wsdlURL
                                    // stays null when the test node is not a WSDL node.
                                    String wsdlValue = ts.parseInState(wsdlURL);

                                    // With any auto mode other than NONE, the service and port
                                    // fields are refreshed from the WSDL before they are read, so
                                    // the test uses the auto-picked port rather than stale text.
                                    if (auto.getSelectedItem() != AutoSelectType.NONE) {
                                        autoPopulatePort((AutoSelectType)auto.getSelectedItem());
                                    }

                                    // port name
                                    String portNameValue = ts.parseInState(portName.getText());

                                    // namespace
                                    String serviceNamespaceValue = ts.parseInState(serviceNamespace.getText());
                                    // Each field is resolved through test state before use. The
                                    // namespace and local name are combined below into the service
                                    // QName.
                                    String serviceNameValue = ts.parseInState(serviceName.getText());

                                    // The selected report type is passed by its enum name, which
                                    // is the same form save() stores.
                                    WSIResults report =
                                        WSIValidator.analyzeWSDL(ts, ((WSIAssertionResultType) reportType
                                            .getSelectedItem()).name(), wsdlValue, portNameValue, new QName(
                                            serviceNamespaceValue, serviceNameValue), null);

                                    // The raw report string is stored under "lisa.<node
                                    // name>.<assertion name>.rsp"; for a node "Login" and an
                                    // assertion "WSI" the key is "lisa.Login.WSI.rsp".
                                    ts.setStateValue("lisa." + getTestNodeInfo().getName() + "."
                                        + getAssertWSDLWSIController().getName() + ".rsp", report.getString(), false);

                                    String html = WSIValidator.processReport(report);
                                    // Only a base URL handed to the browser together with the HTML
                                    // content. Constructing it cannot fail, since the string is a
                                    // fixed, well-formed http URL.
                                    URL baseURL = new URL("http://wsi-report");
                                    // Without browser support the report is still stored in state,
                                    // but nothing is displayed.
                                    if (bu.isOn()) wsiReportBrowser.setContent(html, baseURL);
                                } catch (Exception e) {
                                    log.error("Unable to test wsi assertion", e);
                                    LisaGuiPanel.errorMsg(AssertWSDLWSIEditor.this, ModuleWS.resources
                                        .get("autogen.ws.wsi.AssertWSDLWSIEditor.str.3"), e.getMessage(), e);
                                }
                            }
                        }, false);
                } catch (ProcessingDialogCancelledException e1) {
                    // skip it
                } catch (Throwable t) {
                    // ignored
                }
            }
        });

        // The browser is made view-only so the report pane cannot be navigated or edited.
        if (bu.isOn()){
            wsiReportBrowser = bu.getViewerBrowserWrapper(false);
            // Do not let the user interact with the browser
            bu.setBrowserOptionsForViewOnly(wsiReportBrowser);
        } else {
            noBrowserSupport = BrowserUtilFactory.getNotSupportedPanel();
        }

        GridPanel gp = new GridPanel();
        gp.add(ModuleWS.resources.get("autogen.ws.wsi.AssertWSDLWSIEditor.str.4"), reportType);

        gp.add(ModuleWS.resources.get("autogen.ws.wsi.AssertWSDLWSIEditor.str.5"), auto);
        gp.add(ModuleWS.resources.get("autogen.ws.wsi.AssertWSDLWSIEditor.str.6"), serviceName, lookup);
        gp.add(ModuleWS.resources.get("autogen.ws.wsi.AssertWSDLWSIEditor.str.7"), serviceNamespace);
        gp.add(ModuleWS.resources.get("autogen.ws.wsi.AssertWSDLWSIEditor.str.8"), portName, test);

        // Manual entry is allowed only when the auto mode is NONE. Any other mode disables the
        // name, namespace and port fields and the lookup button, because the test will overwrite
        // them anyway.
        auto.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean enabled = (auto.getSelectedItem() == AutoSelectType.NONE);
                serviceName.setEnabled(enabled);
                lookup.setEnabled(enabled);
                serviceNamespace.setEnabled(enabled);
                portName.setEnabled(enabled);
            }
        });

        // The base assertion editor goes on top and the grid panel fills the centre, with the
        // report browser or the no-support panel placed in the grid panel's centre.
        add(getBaseInfoEditor(getAssertWSDLWSIController()), BorderLayout.NORTH);
        JPanel panel = gp.getPanel();
        if (bu.isOn())
            panel.add(wsiReportBrowser.getBrowserPanel(), BorderLayout.CENTER);
        else
            panel.add(noBrowserSupport, BorderLayout.CENTER);     
        add(panel, BorderLayout.CENTER);
        getBaseInfoEditor(null).setBorder(BorderFactory.createEmptyBorder(4, 6, 0, 6));

        initialized = true;
    }

    /**
     * Loads the WSDL results for the test node of the given controller.
     * 
     * @param ctrlr the controller whose test node supplies the WSDL
     * @param showErrors component to show error dialogs on, or null to only log errors
     * @return the results
     */
    public static Results getWSDLResultsFromController(Controller ctrlr, Component showErrors) {
        // Resolution order: a Results object left as the node's response is reused. Otherwise a
        // URL is taken from a string response or from the WSDL node's configured URL, and the WSDL
        // is loaded from it. Every failure path returns null.
        Results results = null;

        TestNodeInfo testNode = ctrlr.getTestNode();

        // if this was set by a node, use the node.
        Object nodeResponse = testNode.getTestCaseInfo().getTestExec()
            .getNodeResponse(testNode.getName());

        // A Results response means the node already parsed the WSDL, so nothing is reloaded.
        if (nodeResponse instanceof Results) {
            results = (Results) nodeResponse;
        } else {
            // else, use a URL from the response or the WSDL node's URL
            String wsdlURL = null;
            // With no response yet, only a WSDL node can supply a URL, taken from its step.
            if (nodeResponse == null) {
                if (testNode instanceof WSDLNodeController) {
                    WSDLNodeController controller = (WSDLNodeController) testNode;
                    wsdlURL = controller.getStep().getWsdlURL();
                }
            } else if (nodeResponse instanceof String) {
                // A string response counts as a URL only if it starts with "http" or "file". For
                // example, "file:/tmp/a.wsdl" is kept, while "<definitions ...>" is dropped and
                // the node URL fallback below is tried.
                wsdlURL = (String) nodeResponse;
                if (!wsdlURL.startsWith("http") && !wsdlURL.startsWith("file"))
                    wsdlURL = null;
            }

            // This catches rejected strings and responses of any other type, falling back to the
            // WSDL node's URL when the node is one.
            if (wsdlURL == null) {
                // see if the node is a WSDL node
                if (testNode instanceof WSDLNodeController) {
                    WSDLNodeController controller = (WSDLNodeController) testNode;
                    wsdlURL = controller.getStep().getWsdlURL();
                }
            }

            // A load failure is shown only when showErrors is non-null, but it is always logged
            // together with the original node response.
            if (wsdlURL != null) {
                try {
                    results = WSDLNode.getWSDLResults(testNode.getTestCaseInfo()
                        .getTestExec(), wsdlURL);
                } catch (Exception e) {
                    if (showErrors != null) {
                        LisaGuiPanel.errorMsg(showErrors, ModuleWS.resources
                            .get("autogen.ws.wsi.AssertWSDLWSIEditor.str.9"), e.getMessage(), e);
                    }
                    log.error("Unable to load wsdl from string results: " + nodeResponse, e);
                }
            } else {
                // When no URL was found, the message chosen depends on whether the node is a web
                // service node, and nothing is logged. A null showErrors makes this branch silent.
                if (showErrors != null) {
                    if (testNode instanceof WebServiceNodeController)
                        LisaGuiPanel.errorMsg(showErrors, ModuleWS.resources
                            .get("autogen.ws.wsi.AssertWSDLWSIEditor.str.9"), ModuleWS.resources
                            .get("autogen.ws.wsi.AssertWSDLWSIEditor.str.10"));
                    else
                        LisaGuiPanel.errorMsg(showErrors, ModuleWS.resources
                            .get("autogen.ws.wsi.AssertWSDLWSIEditor.str.9"), ModuleWS.resources
                            .get("autogen.ws.wsi.AssertWSDLWSIEditor.str.11"));
                }
            }
        }

        // Null whenever no URL could be found or loading threw.
        return results;
    }

    /**
     * Used to display the editor with the current object.
     */
    public void display() {
        // setup() must run first because the fields below are created there.
        setup();

        AssertWSDLWSIController assertWSDLWSIController = getAssertWSDLWSIController();
        ParameterList parameters = assertWSDLWSIController.getCustomParameters();

        // A missing or empty parameter leaves the field blank, so text from a previous display
        // never carries over.
        Parameter param = parameters.getParameter("wsdlServiceName");
        if (param != null && !StrUtil.isEmpty(param.getValue()))
            serviceName.setText(param.getValue());
        else
            serviceName.setText("");

        param = parameters.getParameter("wsdlServiceNamespace");
        if (param != null && !StrUtil.isEmpty(param.getValue()))
            serviceNamespace.setText(param.getValue());
        else
            serviceNamespace.setText("");

        param = parameters.getParameter("wsdlPortName");
        if (param != null && !StrUtil.isEmpty(param.getValue()))
            portName.setText(param.getValue());
        else
            portName.setText("");

        // The stored value is an enum name written by save(). Enum valueOf throws
        // IllegalArgumentException for any name that is not a constant. An unset value defaults to
        // NOT_PASSED.
        param = parameters.getParameter("wsiReportType");
        if (param != null && !StrUtil.isEmpty(param.getValue()))
            reportType.setSelectedItem(WSIAssertionResultType.valueOf(param.getValue()));
        else
            reportType.setSelectedItem(WSIAssertionResultType.NOT_PASSED);

        // Same name-based round trip as the report type, defaulting to NONE, which enables manual
        // entry.
        param = parameters.getParameter("wsdlPortAutoSelect");
        if (param != null && !StrUtil.isEmpty(param.getValue()))
            auto.setSelectedItem(AutoSelectType.valueOf(param.getValue()));
        else
            auto.setSelectedItem(AutoSelectType.NONE);

        // An empty service name triggers auto-population with FIRST. This loads the WSDL and may
        // show error dialogs on this editor while it is being displayed.
        if (serviceName.getText().equals("")) {
            autoPopulatePort();
        }

        getBaseInfoEditor(null).display();
        
        // Clears the report browser so a report from an earlier test is not shown for the current
        // assertion.
        if (bu.isOn())
            wsiReportBrowser.setLocation("about:blank");
    }

    /**
     * Shorthand used by display(), which always picks FIRST.
     */
    private void autoPopulatePort() {
        autoPopulatePort(AutoSelectType.FIRST);
    }

    private void autoPopulatePort(AutoSelectType selectType) {
        // figure out the wsdl
        Controller ctrlr = getController();
        Results results = getWSDLResultsFromController(ctrlr, this);
        if (results != null) {
            Definition definitions = results.getDefinitions();
            // The services map is flattened into an array, so the walk follows the map's iteration
            // order.
            Service[] services = (Service[]) definitions.getServices().values().toArray(new Service[0]);

            Service service = null;
            Port port = null;
            boolean foundOne = false;
            int count = 0;
            // count is a running index over every port of every service. For two services with two
            // ports each, it runs 0 and 1 over the first service's ports, then 2 and 3 over the
            // second's. The first port whose index maps to selectType in AUTO_SELECT_TYPES_ORDERED
            // wins, and the outer break stops the walk. If none matches, service and port hold the
            // last pair visited.
            for (int i = 0; i < services.length; i++) {
                service = services[i];
                Port[] ports = (Port[]) service.getPorts().values().toArray(new Port[0]);
                for (int j = 0; j < ports.length; j++) {
                    port = ports[j];
                    if (selectType == AssertWSDLWSI.AUTO_SELECT_TYPES_ORDERED[count]) {
                        foundOne = true;
                        break;
                    }
                    count++;
                }
                if (foundOne)
                    break;
            }

            // Fields change only if at least one port was visited. A WSDL with no services or no
            // ports leaves them as they were.
            if (service != null && port != null) {
                serviceName.setText(service.getQName().getLocalPart());
                serviceNamespace.setText(service.getQName().getNamespaceURI());
                portName.setText(port.getName());
            }
        }
    }

    /**
     * @return the AssertWSDLWSIController associated with this editor.
     */
    public AssertWSDLWSIController getAssertWSDLWSIController() {
        // Unchecked cast: the base controller must be an AssertWSDLWSIController.
        return (AssertWSDLWSIController) getController();
    }

    /**
     * Return the TestNodeInfo associated with this AssertionEditor
     * 
     * @return the TestNodeInfo associated with this AssertionEditor
     */
    public TestNodeInfo getTestNodeInfo() {
        return getAssertWSDLWSIController().getTestNode();
    }

    /**
     * Calls the isEditorValid method of the BaseInfoEditor, and if there is no error returned by that, returns an error
     * if no service namespace, service name, or port name is selected.
     * 
     * @see com.obvelor.lisa.editor.AssertionEditor#isEditorValid()
     */
    public String isEditorValid() {
        // The base editor's message takes priority. After that, the first empty field among
        // namespace, service name and port yields the same message key, and null means valid.
        String msg = getBaseInfoEditor(null).isEditorValid();
        if (msg == null && StrUtil.isEmpty(serviceNamespace.getText())) {
            msg = ModuleWS.resources.get("autogen.ws.wsi.AssertWSDLWSIEditor.str.12");
        }
        if (msg == null && StrUtil.isEmpty(serviceName.getText())) {
            msg = ModuleWS.resources.get("autogen.ws.wsi.AssertWSDLWSIEditor.str.12");
        }
        if (msg == null && StrUtil.isEmpty(portName.getText())) {
            msg = ModuleWS.resources.get("autogen.ws.wsi.AssertWSDLWSIEditor.str.12");
        }

        if (msg != null) {
            return msg;
        }

        return null;
    }

    /**
     * Used to save the data of the editor into the current object.
     */
    public void save() {
        // The base editor saves first. Each custom parameter is then updated in place if it
        // exists, or created with its description otherwise.
        getBaseInfoEditor(null).save();

        AssertWSDLWSIController assertWSDLWSIController = getAssertWSDLWSIController();
        ParameterList parameters = assertWSDLWSIController.getCustomParameters();

        Parameter param = parameters.getParameter("wsdlServiceName");
        if (param == null)
            parameters.addParameter(new Parameter(AssertWSDLWSI.DESC_WSDL_SERVICE_NAME,
                "wsdlServiceName", serviceName.getText(), String.class));
        else
            param.setValue(serviceName.getText());

        param = parameters.getParameter("wsdlServiceNamespace");
        if (param == null)
            parameters.addParameter(new Parameter(AssertWSDLWSI.DESC_WSDL_SERVICE_NAMESPACE,
                "wsdlServiceNamespace", serviceNamespace.getText(), String.class));
        else
            param.setValue(serviceNamespace.getText());

        param = parameters.getParameter("wsdlPortName");
        if (param == null)
            parameters.addParameter(new Parameter(AssertWSDLWSI.DESC_WSDL_PORT_NAME,
                "wsdlPortName", portName.getText(), String.class));
        else
            param.setValue(portName.getText());

        // Enums are saved by name() so that display() can restore them with valueOf.
        param = parameters.getParameter("wsiReportType");
        if (param == null)
            parameters.addParameter(new Parameter(AssertWSDLWSI.DESC_WSI_REPORT_TYPE,
                "wsiReportType", ((WSIAssertionResultType) reportType.getSelectedItem())
                    .name(), String.class));
        else
            param.setValue(((WSIAssertionResultType) reportType.getSelectedItem()).name());

        param = parameters.getParameter("wsdlPortAutoSelect");
        if (param == null)
            parameters.addParameter(new Parameter(AssertWSDLWSI.DESC_WSDL_AUTO_SELECT,
                "wsdlPortAutoSelect", ((AutoSelectType) auto.getSelectedItem()).name(), String.class));
        else
            param.setValue(((AutoSelectType) auto.getSelectedItem()).name());
    }
}
