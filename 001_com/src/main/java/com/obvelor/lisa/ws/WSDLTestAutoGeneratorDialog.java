package com.obvelor.lisa.ws;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.dynexec.axis.TwoStepWebService1;
import com.obvelor.lisa.dynexec.axis.TwoStepWebService2;
import com.obvelor.lisa.dynexec.axis.WSGlobalInfo;
import com.obvelor.lisa.dynexec.axis.WSUtilities;
import com.obvelor.lisa.dynexec.axis.WebServiceNavigator;
import com.obvelor.lisa.dynexec.axis.WebServiceNode;
import com.obvelor.lisa.dynexec.axis.WebServiceNodeController;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.WizardPanel;
import com.obvelor.lisa.swing.common.Utils;
import com.obvelor.lisa.swing.server.utils.AutoSizeJDialog;
import com.obvelor.lisa.ws.wsi.AssertWSDLWSI;
import com.obvelor.lisa.ws.wsi.AssertWSDLWSIController;
import com.obvelor.lisa.xml.AssertXMLDiff;
import com.obvelor.lisa.xml.AssertXMLDiffController;
import com.obvelor.lisa.xml.AssertXMLValidator;
import com.obvelor.lisa.xml.AssertXMLValidatorController;
import com.obvelor.lisa.xml.Validator;
import com.obvelor.util.ParameterList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.WindowConstants;
import javax.wsdl.Definition;
import javax.wsdl.Operation;
import javax.wsdl.Port;
import javax.wsdl.Service;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dialog to present the gathered info
 */

public class WSDLTestAutoGeneratorDialog extends AutoSizeJDialog {
    private static final Log log = LogFactory.getLog("com.obvelor.lisa.ws.WSDLTestAutoGeneratorDialog");
    private static final Dimension MINIMUM_SIZE = new Dimension(800, 630);
    private static volatile WSDLTestAutoGeneratorDialog instance;

    /**
     * shared image icon
     */
    public static final ImageIcon logoImageIcon = ModuleWS.resources.getIcon("autogen.ws.WSDLTestAutoGeneratorDialog.str.0", new Object[0]);
    @NonNls
    private static final String HTTP_SCHEMAS_XMLSOAP_ORG_WSDL_SOAP = "http://schemas.xmlsoap.org/wsdl/soap/";
    @NonNls
    private static final String DEFINITIONS_SERVICE_PORT_ADDRESS_LOCATION = "/(.*:)?definitions\\[.*\\]/(.*:)?service\\[.*\\]/(.*:)?port\\[.*\\]/(.*:)?address\\[.*\\]/@location";
    @NonNls
    private static final String ANNOTATION_DOCUMENTATION_TEXT = ".*/(.*:)?annotation\\[.*\\]/(.*:)?documentation\\[.*\\]/text\\(\\).*";


    /**
     * Creates the test steps (most of the work is done in the wizard.
     *
     * @param tcEd        the test case editor
     * @param wp          reference to the wizard dialog
     * @param step1       first step of the process
     * @param step2       second step of the process
     * @param service     the service to process
     * @param port        which port of the service
     * @param operations  the operations of the port
     * @throws Exception  if there is a problem generating the test case
     */
    public static void createTestSteps(TestCaseEditor tcEd,
                                       WizardPanel wp,
                                       TwoStepWebService1 step1,
                                       WSDLTestGeneratorStep2 step2,
                                       Service service,
                                       Port port,
                                       List<String> operations) throws Exception {
        // The static entry point builds a dialog from wizard steps that are already filled in;
        // that constructor never calls initialize(), so no window is shown and the steps are only
        // used to generate nodes.
        new WSDLTestAutoGeneratorDialog (tcEd, wp, step1, step2).createTestSteps (service, port, operations);
    }

    /**
     * Adds an XML differencing assertion to the node.
     *
     * @param n               node just created
     * @param assertTrue      true if we should only continue is assertion is true (a pass)
     * @param thenNodeName    next node to hit if pass path
     * @param control         control file to compare against
     * @param type            the assert type
     * @return the new assertion
     */
    public static AssertControllerBase addXMLDiffAssert(TestNodeInfo n, 
                                                        boolean assertTrue, 
                                                        String thenNodeName, 
                                                        String control, 
                                                        AssertXMLDiff.AssertType type) {
        AssertControllerBase ri = new AssertXMLDiffController();
        ri.setEditorTarget (n.getTestCaseInfo(), n);
        ri.setType(AssertXMLDiff.class.getName());
        ri.setAssertTrue(assertTrue);
        
        // Add paths to ignore
        ArrayList<String>ignores= new ArrayList<String>();
        // The service address location and documentation text are ignored so that a changed
        // endpoint or edited comments do not make the WSDL diff fail.
        ignores.add(DEFINITIONS_SERVICE_PORT_ADDRESS_LOCATION);
        ignores.add(ANNOTATION_DOCUMENTATION_TEXT);
        
        // The control buffer is the WSDL captured at generation time; later WSDL reads are
        // compared against it.
        ParameterList pl = AssertXMLDiff.getParams(control, type, ignores, true, true);
        ri.setCustomParameters(pl);
        ri.setThen(thenNodeName);
        ri.setName(ModuleWS.resources.get("autogen.ws.WSDLTestAutoGeneratorDialog.str.1"));
        n.results.add(ri);
        // The editor is refreshed only when one is showing; these helpers can run with no editor
        // on screen.
        if (TestCaseEditor.getShowingInstance() != null) {
            TestCaseEditor.getShowingInstance().getModelEditor().refresh();
        }
        return ri;
    }


    /**
     * Adds an XML validation assertion to the node.
     *
     * @param n               node just created
     * @param assertTrue      true if we should only continue is assertion is true (a pass)
     * @param thenNodeName    next node to hit if pass path
     * @param v               the XML validator to use
     */
    public static void addXMLValidateAssert(TestNodeInfo n, boolean assertTrue, String thenNodeName, Validator v) {
        AssertControllerBase ri = new AssertXMLValidatorController();
        ri.setEditorTarget (n.getTestCaseInfo(), n);
        ri.setType(AssertXMLValidator.class.getName());
        ri.setAssertTrue(assertTrue);
        ParameterList pl = AssertXMLValidator.getParams(v);
        ri.setCustomParameters(pl);
        ri.setThen(thenNodeName);
        ri.setName(ModuleWS.resources.get("autogen.ws.WSDLTestAutoGeneratorDialog.str.2"));
        n.results.add(ri);
        if (TestCaseEditor.getShowingInstance() != null) {
            TestCaseEditor.getShowingInstance().getModelEditor().refresh();
        }
    }


    /**
     * Adds a WSI assertion to the node.
     *
     * @param n               node just created
     * @param assertTrue      true if we should only continue is assertion is true (a pass)
     * @param thenNodeName    next node to hit if pass path
     * @param servicename     name of WS service
     * @param serviceNamespace namespace for WS service
     * @param portName        name of WS port
     * @param reportType      the WSI report type to perform
     */
    public static void addWSDLWSIAssert(TestNodeInfo n, boolean assertTrue, 
                                        String thenNodeName, String servicename, 
                                        String serviceNamespace, String portName, 
                                        WSGlobalInfo.WSIAssertionResultType reportType) {
        AssertControllerBase ri = new AssertWSDLWSIController();
        ri.setEditorTarget (n.getTestCaseInfo(), n);
        ri.setType(AssertWSDLWSI.class.getName());
        ri.setAssertTrue(assertTrue);
        ParameterList pl = AssertWSDLWSI.getParams(servicename, serviceNamespace, portName, reportType);
        ri.setCustomParameters(pl);
        ri.setThen(thenNodeName);
        ri.setName(ModuleWS.resources.get("autogen.ws.WSDLTestAutoGeneratorDialog.str.3", portName));
        n.results.add(ri);
        if (TestCaseEditor.getShowingInstance() != null) {
            TestCaseEditor.getShowingInstance().getModelEditor().refresh();
        }
    }


    /**
     * Grab the singelton instance of this dialog. Will create a new if need.
     *
     * @param tcEd  the test case editor for this diaolog (required)
     * @return ref to the singeleton isntance
     */
    public static synchronized WSDLTestAutoGeneratorDialog getInstance(TestCaseEditor tcEd) {
        // Only the first call creates the shared dialog; later calls reuse it and only swap the
        // test case editor.
        if (instance == null) {
            instance = new WSDLTestAutoGeneratorDialog(LisaFrame.getMe(), true, tcEd);
            instance.pack();
            instance.setSize(MINIMUM_SIZE);
            Utils.centerWindow(LisaFrame.getMe(), instance);
        }
        // Called on every request so both wizard steps point at the current editor's test case.
        instance.setTestCaseEditor(tcEd);
        return instance;
    }

     /**
     * Creates a new instance of this dialog for the given WSDL and method.
     *
     * @param tcEd  the test case editor for this diaolog (required)
     * @param wsdlUrl the WSDL url
     * @param wsMethod the method to test
     * @return the new dialog instance
     */
    public static WSDLTestAutoGeneratorDialog getInstance(TestCaseEditor tcEd, String wsdlUrl, String wsMethod) {
        // Unlike the shared instance, a new dialog is built on every call so it can carry its own
        // WSDL URL and method.
        WSDLTestAutoGeneratorDialog newInstance = new WSDLTestAutoGeneratorDialog(LisaFrame.getMe(), true, tcEd, wsdlUrl, wsMethod);
        newInstance.pack();
        newInstance.setSize(MINIMUM_SIZE);
        Utils.centerWindow(LisaFrame.getMe(), newInstance);
        newInstance.setTestCaseEditor(tcEd);
        return newInstance;
    }
    

    private TestCaseEditor testCaseEditor;

    private WizardPanel wp;

    private TwoStepWebService1 step1;
    private WSDLTestGeneratorStep2 step2;
    private String wsdlURL;
    private String wsMethod;


    /**
     * Constructor used to create the test case steps from already filled wizard steps.
     *
     * @param step1       first step
     * @param step2       second step
     * @param tcEd        test case editor
     * @param wp          reference to the wizard
     */
    private WSDLTestAutoGeneratorDialog(TestCaseEditor tcEd,
                                        WizardPanel wp,
                                        TwoStepWebService1 step1,
                                        WSDLTestGeneratorStep2 step2) {
        this.testCaseEditor = tcEd;
        this.wp = wp;
        this.step1 = step1;
        this.step2 = step2;
    }


    /**
     * Constructor: creates the wizard
     *
     * @param parent              the main frame
     * @param modal               modal dialog?
     * @param testCaseEditor      the test case editor
     */
    private WSDLTestAutoGeneratorDialog(Frame parent, 
                                        boolean modal, TestCaseEditor testCaseEditor) {
        super(parent, modal);
        this.testCaseEditor = testCaseEditor;
        initialize();
    }
    
    
    /**
     * Constructor: creates the wizard
     *
     * @param parent              the main frame
     * @param modal               modal dialog?
     * @param testCaseEditor      the test case editor
     * @param wsdlURL			  the WSDL url to if bringing up the wizard from the web services tree
     * @param wsMethod            the method of the web service to initialize if bringing up the wizard from the web services tree
     */
    private WSDLTestAutoGeneratorDialog(Frame parent, 
                                        boolean modal, 
                                        TestCaseEditor testCaseEditor,
                                        String wsdlURL,
                                        String wsMethod) {
        super(parent, modal);
        this.wsdlURL = wsdlURL;
        this.wsMethod = wsMethod;
        this.testCaseEditor = testCaseEditor;
        initialize();
    }

    /**
     * initialize the components
     */
    private void initialize() {
        // Build the dialog, steps
        this.setTitle(ModuleWS.resources.get("autogen.ws.WSDLTestAutoGeneratorDialog.str.4"));
        this.setMinimumSize(MINIMUM_SIZE);
        
        // Add the wizard panel;
        // Create and add the steps for the wizard
        if (wp == null) {
            try {
                wp = new WizardPanel();
                step1 = new TwoStepWebService1(testCaseEditor.getTestCaseInfo(),wp, this.wsdlURL, this.wsMethod);
                // A non-empty wsMethod means the dialog was opened for one operation, so the WSDL
                // URL is pushed into the first step's field up front.
                if ( (null != this.wsMethod) && (this.wsMethod.length() > 0)) {
                	step1.setWSDLURLText(this.wsdlURL);
                }

                wp.addPanel(step1);
                step2 = new WSDLTestGeneratorStep2(this.testCaseEditor.getTestCaseInfo(),wp);
                wp.addPanel(step2);
                wp.showWizard();
                // Add in the non-standard action listener for wizard

                wp.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        try {
                        	// The listener fires on both finish and cancel; nodes are generated
                        	// only when the wizard was not cancelled, and the dialog closes either
                        	// way.
                        	if (!wp.isCanceled()) {
                        		// Null service, port and operation list mean no filter: every
                        		// service, every writable port and every operation in the WSDL
                        		// gets a node.
                        		createTestSteps (null, null, null);
                        	}
                            setVisible(false);
                            dispose();
                        } catch (Exception ex) {
                            LisaGuiPanel.errorMsg(WSDLTestAutoGeneratorDialog.this, WebServiceNodeController.NAME,
                                ModuleLegacy.resources.get ("axis.wsnodeed.wizerrorMsg") + " " + ex.toString(), ex);
                        }
                    }
                });
            } catch (Exception ex) {
                LisaGuiPanel
                    .errorMsg(this, WebServiceNodeController.NAME,
                            ModuleLegacy.resources.get ("axis.wsnodeed.wizerrorMsg") + " "
                            + ex.toString(), ex);
            }
        }
        getContentPane().add(wp, BorderLayout.CENTER);

        // Closing is routed through the listener below so the window is hidden and disposed in one
        // place.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                setVisible(false);
                dispose();
            }
        });

        // Add key action for escape 
        Utils.registerEscapeKeyAction(this, "CloseWSDLTestAutoGeneratorDialogDialog", new AbstractAction() {
        	public void actionPerformed(ActionEvent e) {
        		// Escape on the first page closes at once; on later pages it asks first so entered
        		// data is not lost by accident.
        		if (null != wp && ! wp.isOnFirst()) {
        			showConfirmDialog();
        		}  else {
        			setVisible(false);
        			dispose();
        		}
        	}
        });
    }

	/**
     * generate test steps for LISA
     *
     * @param service 			the ws service client generated for
     * @param port 				the port on the web service
     * @param operationsToTest  list of operation names to test
     *
     * @throws Exception        if cannot create steps
     */
    @SuppressWarnings("unchecked")
    private void createTestSteps(Service service, Port port, List<String> operationsToTest) throws Exception {
        
        String wsdl = step1.getWSDL();
        Definition def = step1.getWSDLDefinition();
        String jarName = step1.getJarName();
        /* baseName starting with 0 to remove .jar */
        String baseName = jarName.substring(0, jarName.indexOf("."));
        /* boolean to check if need to make a service for given operationsToTest */
        boolean haveOpList = (operationsToTest!= null && operationsToTest.size()>0) ? true: false;
        
        // Find the last node and create the end node.
        TestNodeInfo lastNodeInfo = getLastTestNode(getTestCaseInfo());
        TestNodeInfo endNodeInfo = TestNodeInfo.makeFinalNode(getTestCaseInfo());

        // Create the wsdl node.
        WSDLNode wsdlNode = new WSDLNode();
        wsdlNode.setName(ModuleWS.resources.get("autogen.ws.WSDLTestAutoGeneratorDialog.str.5", (service != null) ? service.getQName().getLocalPart() : baseName));
        wsdlNode.setWsdlURL(wsdl);
        WSDLNodeController wsdlNodeInfo = new WSDLNodeController();
        wsdlNodeInfo.migrate(wsdlNode, getTestCaseInfo());
        wsdlNodeInfo.setNextNode(endNodeInfo);
        wsdlNodeInfo.setElseNode(endNodeInfo.getName());

        WSGlobalInfo globalInfo = step2.getGlobalInfo();

        // Add an assertion to verify no changes have happened in the WSDL
        addXMLDiffAssert(wsdlNodeInfo, false, "fail", step1.getWSDLBuffer(), AssertXMLDiff.AssertType.Similar);

        // Check the WSI info if needed.
        Collection services = def.getServices().values();
        if (step2.getGlobalInfo().isCheckWSDL()) {
            Iterator iterator = services.iterator();
            while (iterator.hasNext()) {
                Service s = (Service) iterator.next();
                // A null service means every service in the WSDL is checked; otherwise only the
                // one with the same qualified name.
                if (service != null && !service.getQName().equals(s.getQName())) continue;
                
                Collection ports = s.getPorts().values();
                Iterator portIterator = ports.iterator();
                while (portIterator.hasNext()) {
                    Port p = (Port) portIterator.next();
                    // A null port means every port of the matching service is checked; otherwise
                    // ports are matched by name.
                    if (port != null && !port.getName().equals(p.getName())) continue;
                    addWSDLWSIAssert(
                        wsdlNodeInfo,
                        false, 
                        step2.getGlobalInfo().getOnWSIFailNode(), 
                        s.getQName().getLocalPart(),
                        s.getQName().getNamespaceURI(),
                        p.getName(),
                        globalInfo.getWsiType());
                }
            }
        }

        // Check against the WSDL schema
        Validator validator = new Validator();
        validator.setHasDTD(false);
        validator.setDefaultSchema("http://schemas.xmlsoap.org/wsdl/");
        validator.addSchemaDef("http://www.w3.org/2001/XMLSchema", "http://www.w3.org/2001/XMLSchema.xsd");
        validator.addSchemaDef("http://schemas.xmlsoap.org/wsdl/", "http://schemas.xmlsoap.org/wsdl/");
        validator.addSchemaDef(HTTP_SCHEMAS_XMLSOAP_ORG_WSDL_SOAP, HTTP_SCHEMAS_XMLSOAP_ORG_WSDL_SOAP);
        validator.setHasSchema(true);
        validator.setWarnAsError(false);
        // Schema warnings are not treated as errors, so only real schema violations send the test
        // to "fail".
        addXMLValidateAssert(wsdlNodeInfo, false, "fail", validator);
        
        if (lastNodeInfo != null) {
            lastNodeInfo.setNextNode(wsdlNodeInfo);
            lastNodeInfo.setElseNode(wsdlNodeInfo.getName());
        }
        // The WSDL node is added to the test case only when no single method was chosen; when one
        // was, the node is still built and linked from the previous last node but never added, and
        // the chain continues from that previous last node.
        if ((wsMethod == null) || (wsMethod.length() <= 0)) {
        	getTestCaseInfo().addNode(wsdlNodeInfo, -1);
        	lastNodeInfo = wsdlNodeInfo;
        }

        // Process all services
        Iterator iterator = services.iterator();
        while (iterator.hasNext()) {
            Service s = (Service) iterator.next();
            if (service != null && !service.getQName().equals(s.getQName())) continue;

            Collection ports = s.getPorts().values();
            Iterator portIterator = ports.iterator();

            while (portIterator.hasNext()) {
                Port p = (Port) portIterator.next();
                if (port != null && !port.getName().equals(p.getName())) continue;
                // Ports that the navigator will not write are skipped, so only they get neither
                // WS-I checks nor service nodes in this loop; the WS-I loop above does not apply
                // this filter.
                if (!WebServiceNavigator.writePort(p)) continue;

                List operations = p.getBinding().getPortType().getOperations();
                for (int i = 0; i < operations.size(); i++) {
                    Operation o = (Operation) operations.get(i);
                    
                    // When wsMethod is set, every operation with another name is skipped.
                    if ( (wsMethod != null) && (wsMethod.length() > 0) && // this next line states: if wsmethod (the operation to test) is specified, then skip all but that operation
                         (!wsMethod.equals(o.getName())) ) 
                    	continue;
                    // An empty or null operation list is treated as "test all operations", not
                    // "test none".
                    if (haveOpList && !operationsToTest.contains(o.getName())) continue;

                    WebServiceNode wsNode = new WebServiceNode();
                    wsNode.setName(ModuleWS.resources.get("autogen.ws.WSDLTestAutoGeneratorDialog.str.6", o.getName()));
                    wsNode.setClientJar(jarName);
                    StringBuffer holdsURL = new StringBuffer();
                    ComplexObj d = WSUtilities.makeCallFromOperation(
                        step1.getPackageName(),
                        s,p,o,
                        holdsURL,
                        TwoStepWebService2.processParamListToMap(step1.getNamespaces()),
                        step1.getJarName());
                    // A null call object aborts the whole generation with an exception; nodes
                    // already added for earlier operations stay in the test case.
                    if (d == null) {
                        throw new Exception(ModuleWS.resources.get("autogen.ws.WSDLTestAutoGeneratorDialog.str.7", o.getName()));
                    }
                    wsNode.setObjectStream(d);
                    wsNode.setClassName(d.getClassName());
                    wsNode.setBindAddr(TwoStepWebService2.makePropVersionOf(holdsURL.toString(), wsdl, getTestCaseInfo().getTestExec()));

                    // A failed service invocation sends the test to the "fail" node.
                    wsNode.setOnError("fail");
                    wsNode.setPkgName(step1.getPackageName());
                    wsNode.setUseDefaultNamespace(step1.isUseDefaultNamespace());
                    wsNode.setNamespaces(step1.getNamespaces());
                    wsNode.setForceNoWrap(step1.isForceNoWrap());
                    wsNode.setWsdl(wsdl);
                    // The WSDL check flag is cleared on the shared global info before each web
                    // service node takes it, so generated service nodes do not repeat the WSDL
                    // check already done by the WSDL node's WS-I assertions.
                    globalInfo.setCheckWSDL(false);
                    wsNode.setWsglobal(globalInfo);
                    wsNode.setWsa(step2.getWsa());
                    wsNode.setWss4j(step2.getWss4j());
                    wsNode.setCustomHTTPHeaders(step2.getcHTTPHInfo());
                    wsNode.setGenericHeaders(step2.getGenericHeaders());
                    wsNode.setPerformUDDIAccessPointLookup (step2.isPerformUDDIAccessPointLookup());
                    wsNode.setUddiResult (step2.getUddiResult());
                    WebServiceNodeController wsNodeInfo = new WebServiceNodeController();
                    wsNodeInfo.migrate(wsNode, getTestCaseInfo());
                    // Every generated node ends at the same final node until a later node is
                    // chained after it.
                    wsNodeInfo.setNextNode(endNodeInfo);
                    wsNodeInfo.setElseNode(endNodeInfo.getName());

                    // Add assert
                    AssertControllerBase.addInvocationAssert(wsNodeInfo, true);

                    // Each new node is chained after the previous one on both the next and else
                    // paths, so the generated steps run in WSDL order.
                    if (lastNodeInfo != null) {
                        lastNodeInfo.setNextNode(wsNodeInfo);
                        lastNodeInfo.setElseNode(wsNode.getName());
                    }
                    getTestCaseInfo().addNode(wsNodeInfo, -1);
                    lastNodeInfo = wsNodeInfo;
                    // With a single chosen method, the loop stops at the first matching operation
                    // in this port, so at most one node is made per port.
                    if (null != wsMethod && wsMethod.equals(o.getName())) {
                    	break;
                    }
                }
            }
        }

        getTestCaseEditor().refresh();
    }


    public void dispose() {
        super.dispose();
    }
    
    public void setVisible(boolean vis) {
        // Steps and wizard are reset only when the dialog goes from hidden to shown, so a reused
        // instance starts fresh on the first page.
        if (vis && !isVisible()) {
            step1.reset();
            step2.reset();
            wp.first(true);
        }
        super.setVisible(vis);
    }

    /* find the last node in a test case 
     * @param tcInfo	test case where the last node will be found
     */
	@SuppressWarnings("unchecked")
	private static TestNodeInfo getLastTestNode(TestCaseInfo tcInfo) {
        if (tcInfo == null) return null;

        // The node list is copied before reversing so the test case's own list order is left
        // unchanged.
        List nodesList = new ArrayList(tcInfo.getNodes());
        Collections.reverse(nodesList);
        Iterator iter = nodesList.iterator();
        while (iter.hasNext()) {
            TestNodeInfo tni = (TestNodeInfo)iter.next();
            // End and failed nodes are skipped, so new steps are appended after the last real step
            // rather than after a terminal node.
            if (tni.isNodeEndType() || tni.isNodeFailedType()) continue;
            return tni;
        }
		// Returns null for an empty test case or one holding only end and failed nodes; callers
		// then start a new chain without linking.
		return null;
	}

	/**
	 * Get the TestCaseEditor.
	 *
	 * @return - The TestCaseEditor.
	 */
	public TestCaseEditor getTestCaseEditor() {
		return testCaseEditor;
	}
	/**
	 * Set the TestCaseEditor.
	 *
	 * @param testCaseEditor the TestCaseEditor to set.
	 */
	public void setTestCaseEditor(TestCaseEditor testCaseEditor) {
		this.testCaseEditor = testCaseEditor;
        // Requires both steps to exist; the step-only constructor sets them directly, and
        // initialize() creates them before this is called.
        this.step1.setTestCaseInfo(this.testCaseEditor.getTestCaseInfo());
        this.step2.setTestCaseInfo(this.testCaseEditor.getTestCaseInfo());
    }

	/**
	 * Get the TestCaseInfo.
	 *
	 * @return - The TestCaseInfo.
	 */
	private TestCaseInfo getTestCaseInfo() {
        // Returns null when no editor is set.
        if (null != this.testCaseEditor) {
            return this.testCaseEditor.getTestCaseInfo();
        }
        return null;
}

    /**
     * Shows the AskYesNo modal dialog and closes this dialog
     * if the user confirms.
     */
    public void showConfirmDialog() {
        String strMsg1Button = ModuleLegacy.resources.get("lisa.WSDLTestAutoGeneratorDialog.askYesNo.button1");
        String strMsg2Button = ModuleLegacy.resources.get("lisa.SwingTestRecorderDialog.askYesNo.button2");
        if (LisaGuiPanel.askYesNo(getOwner(), strMsg1Button, strMsg2Button)) {
            setVisible(false);
            dispose();
        }
    }
}
