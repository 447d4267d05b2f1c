package com.obvelor.lisa.gui.quickstart;

import com.ca.lisa.core.config.util.ConfigUtils;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.axis.WSUtilities;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.util.wsdl.internal.AxisUtilities;
import com.obvelor.lisa.ws.WSDLNode;
import com.obvelor.lisa.ws.WSDLNodeController;
import com.obvelor.lisa.ws.WSDLTestAutoGeneratorDialog;
import com.obvelor.lisa.ws.nx.NxWSStep;
import com.obvelor.lisa.ws.nx.NxWSStepController;
import com.obvelor.lisa.ws.nx.WSDLSchemaUtils;
import com.obvelor.lisa.ws.nx.ui.WSDLPanel;
import com.obvelor.lisa.xml.AssertXMLDiff;
import com.obvelor.lisa.xml.Validator;
import com.obvelor.util.StrUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.wsdl.BindingOperation;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;

import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Panel for creating a test case from a WSDL.
 */
final class NewNxWSTestPanel extends NewProjectFilePanel {

	private static Log log = LogFactory.getLog(NewNxWSTestPanel.class.getName());
	
	@NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

	private WSDLPanel wsdlPanel;
	
	/**
	 * Constructor.
	 */
	NewNxWSTestPanel() {
		super("Tests", ".tst");
	}

	/**
	 * @see com.obvelor.lisa.gui.quickstart.NewProjectFilePanel#createContentPanel()
	 */
	 @Override
	protected final JPanel createContentPanel() {
		// The anonymous subclass keeps the file name field in step with the chosen service, so
		// picking a service also renames the test file to that service's name.
		wsdlPanel = new WSDLPanel(true) {
			@Override
			protected void serviceNameChanged(String serviceName) {
				setSpecifiedFileName(serviceName);
			}
		};

		return wsdlPanel;
	}

	@Override
	protected JComponent getBottomLeftComponent() {
		return wsdlPanel.getOptionsToggleButton();
	}
	
	 @Override
	void activate() {
	}
	
	/**
	 * Verifies the editor is valid before saving.
	 * 
	 * @return an error message, or null if the editor is valid.
	 */
	 @Override
	protected String isEditorValid() {
		String message = wsdlPanel.isEditorValid();
		// The file check runs only once the WSDL panel itself is valid, so the panel's own message
		// takes precedence over the missing-file message.
		if (message == null && getSpecifiedFile() == null) {
			message = ModuleLegacy.resources.get("qsp.new.nxws.missing.file");
		}
		return message;
	}
	
	 @Override
	protected boolean createProjectFile(final Project project, String testCaseName, File testCaseFile) {
		
		// The test file is written to disk and loaded before any node is built. A null editor
		// means the write or load failed, and that is the only path that returns false.
		final TestCaseEditor editor = createTestCaseEditor(project, testCaseName, testCaseFile);
		if (editor == null) {
			return false;
		}
		TestCaseInfo info = editor.getTestCaseInfo();
		// The init state is pushed into the test exec first, because autoPropURL and the later
		// sample and endpoint building read from info.
		info.refreshInitStateIntoTestExec();
		String wsdlText = wsdlPanel.getWsdl();
		try {
			Service service = wsdlPanel.getSelectedService();
			Port port = wsdlPanel.getSelectedPort();
			String wsdlURL = ConfigUtils.autoPropURL(wsdlText, info);
			TestNodeInfo endNodeInfo = TestNodeInfo.makeFinalNode(info);
			// The WSDL node starts out pointing at the final node. Each build call then splices
			// one step in just after the previous one, giving the chain WSDL -> op1 -> op2 -> ...
			// -> end in the order of ops.
			TestNodeInfo lastNode = buildWSDLNode(info, wsdlURL, endNodeInfo, service);
			List<String> stepNames = new ArrayList<>();

			// add a step for each operation to test
			List<BindingOperation> ops = wsdlPanel.getOperationsToTest();
			for (BindingOperation op : ops) {
				lastNode = build(port, op, info, lastNode, stepNames);
			}
			// reload the panel
			wsdlPanel.reset();
		} catch (Exception e) {
        	// A failure here is only reported. The method still returns true, and the test file
        	// already on disk keeps whatever nodes were added before the exception.
        	LisaGuiPanel.errorMsg(
        			LisaFrame.getInstance(),
        			ModuleLegacy.resources.get("qsp.tab.title"),
        			ModuleLegacy.resources.get("qsp.new.nxws.test.create.error"), e);
		}

		// notify the model builder that we've changed our node count so it
		// can update the status of our nodes.
		editor.getModelEditor().stepCountChanged();
		return true;
	}
	
	/**
	 * Create the test case editor for this file. This will create a test case
	 * of the desired name but will not add any nodes.
	 * @param project project to create project file in
	 * @param testCaseName name of the test case
	 * @param testCaseFile file to save the test case to
	 * @return the TestCaseEditor
	 */
	private TestCaseEditor createTestCaseEditor(Project project, String testCaseName, File testCaseFile) {
		TestCase testCase = new TestCase(testCaseName);
		testCase.setProjectRoot(project.getAbsoluteProjectPath());
		return (!writeFile(testCase, testCaseFile)) ? null : GuiMenuBar.loadTestCaseIntoEditor(testCaseFile.getAbsolutePath());
	}
	
	/**
	 * Builds the WSDL node of the test case.
	 * @param info the test case info
	 * @param endNodeInfo the final node info
	 * @param service the service
	 * @return the WSDL node info
	 * @throws TestDefException
	 */
	private TestNodeInfo buildWSDLNode(TestCaseInfo info, String wsdlURL, TestNodeInfo endNodeInfo, Service service) throws TestDefException {
		WSDLNode wsdlNode = new WSDLNode();
		// With no selected service, the inner service-name part is an empty string rather than a
		// formatted name.
		wsdlNode.setName(ModuleCore.resources.get("autogen.gui.quickstart.NewNxWSTestPanel.str.1", new String[] {service != null
		                                                                                        ? ModuleCore.resources.get("autogen.gui.quickstart.NewNxWSTestPanel.str.0", new String[] {service.getQName().getLocalPart()})
		                                                                                        : ""}));
		wsdlNode.setWsdlURL(wsdlURL);
		WSDLNodeController wsdlNodeInfo = new WSDLNodeController();
		wsdlNodeInfo.migrate(wsdlNode, info);
		wsdlNodeInfo.setNextNode(endNodeInfo);
		// The else branch points at the final node by name, so a failed WSDL step ends the test.
		wsdlNodeInfo.setElseNode(endNodeInfo.getName());
		
		// fetch the WSDL content
		try {
			// A failed fetch is only logged. The node is still added, just without fetched content
			// stored through setRet.
			WSDLNode.Results wsdlResults = WSDLNode.getWSDLResults(info.getTestExec(), wsdlURL);
			wsdlNodeInfo.setRet(wsdlResults.getWsdlContent());
			if (log.isTraceEnabled()) {
				log.trace("WSDL content: " + wsdlResults.getWsdlContent());
			}
			
			// or if we "failed" we'll just log about it
		} catch (IOException | TestRunException | WSDLException ex) {
			log.warn(ModuleCore.resources.get("autogen.gui.quickstart.NewNxWSTestPanel.str.8", new String[] {ex.getLocalizedMessage() != null
			                                                                                     ? ex.getLocalizedMessage()
			                                                                                     : ex.getMessage() != null
			                                                                                     ? ex.getMessage()
			                                                                                     : ex.toString()}));
			log.warn(ModuleCore.resources.get("autogen.gui.quickstart.NewNxWSTestPanel.str.9"));
		}
		
		// verify the newly acquired WSDL is similar to the WSDL we used in the GUI to get the methods
		WSDLTestAutoGeneratorDialog.addXMLDiffAssert(wsdlNodeInfo, false, "fail", wsdlPanel.getWsdlResults().getWsdlContents()
				.getAsString(), AssertXMLDiff.AssertType.Similar);
		Port port = wsdlPanel.getSelectedPort();
		Collection services = wsdlPanel.getWsdlResults().getDefinition().getServices().values();
		// if our verification step specified that we should do WSI testing
		if (wsdlPanel.isCheckWSDL()) {
			Iterator serviceIterator = services.iterator();
			while (serviceIterator.hasNext()) {
				Service s = (Service) serviceIterator.next();
				// A null service matches every service in the definition, and a null port likewise
				// matches every port. One WS-I assertion is added per matching service and port
				// pair.
				if (service == null || service.getQName().equals(s.getQName())) {
					Collection ports = s.getPorts().values();
					Iterator portIterator = ports.iterator();
					while (portIterator.hasNext()) {
						Port p = (Port) portIterator.next();
						if (port == null || port.getName().equals(p.getName())) {
							WSDLTestAutoGeneratorDialog.addWSDLWSIAssert(wsdlNodeInfo, false, wsdlPanel.getOnWSIFailNode(), s.getQName()
									.getLocalPart(), s.getQName().getNamespaceURI(), p.getName(), wsdlPanel.getWsiType());
						}
					}
				}
			}
		}
		
		// validate the WSDL against its schemas
		Validator validator = new Validator();
		validator.setHasDTD(false);
		// The WSDL namespace is the default schema, and XML Schema plus the WSDL SOAP binding
		// namespaces are mapped so their elements validate too. Warnings are not treated as
		// errors.
		validator.setDefaultSchema("http://schemas.xmlsoap.org/wsdl/");
		validator.addSchemaDef("http://www.w3.org/2001/XMLSchema", "http://www.w3.org/2001/XMLSchema.xsd");
		validator.addSchemaDef("http://schemas.xmlsoap.org/wsdl/", "http://schemas.xmlsoap.org/wsdl/");
		validator.addSchemaDef("http://schemas.xmlsoap.org/wsdl/soap/", "http://schemas.xmlsoap.org/wsdl/soap/");
		validator.setHasSchema(true);
		validator.setWarnAsError(false);
		WSDLTestAutoGeneratorDialog.addXMLValidateAssert(wsdlNodeInfo, false, "fail", validator);
		// Index -1 appends the node after those already in the test case.
		info.addNode(wsdlNodeInfo, -1);
		return wsdlNodeInfo;
	}

	/**
	 * Creates a new NX WS Step.
	 * @param info test case info
	 * @param lastNodeInfo last node created
	 * @return the newly created test node
	 * @throws TestDefException
	 */
	private TestNodeInfo build(Port selectedPort, BindingOperation selectedBindingOperation,
			TestCaseInfo info, 
			TestNodeInfo lastNodeInfo,
			List<String> stepNames) throws TestDefException {
		
		NxWSStepController nodeInfo = new NxWSStepController();
		NxWSStep node = new NxWSStep();
		// this is a lil' bit of extra code to compensate for overloaded methods,
		// otherwise, we'd have duplicate step names
		String tmpName = ModuleCore.resources.get("autogen.gui.quickstart.NewNxWSTestPanel.str.6", new String[] {selectedBindingOperation.getName()});
		// Numbering starts at 2, so the first overload keeps the plain name and later ones get
		// suffixes 2, 3 and so on. For example, three operations named "op" give the base name,
		// then the str.7 form with 2, then with 3.
		int i = 2;
		boolean unique = false;
		
		// verify uniqueness
		while (!unique) {
			unique = true;
			for (String stepName : stepNames) {
				if (tmpName.equals(stepName)) {
					tmpName = ModuleCore.resources.get("autogen.gui.quickstart.NewNxWSTestPanel.str.7", new Object[] {selectedBindingOperation.getName(), Integer.valueOf(i++)});
					unique = false;
					break;
				}
			}
		}
		// The accepted name is recorded so later operations in the same run are checked against
		// it.
		stepNames.add(tmpName);
		
		node.setName(tmpName);
		nodeInfo.migrate(node, info);

		// Without a selected port the endpoint starts out empty before property substitution.
		String endpoint = selectedPort != null ? WSUtilities.getSOAPBindingAddr(selectedPort) : "";
		// The property defaults to "true" when unset, so the full autoPropString substitution is
		// the default and autoPropURL is used only when it is explicitly set to something else.
		if (Boolean.valueOf(AxisUtilities.getUtilitiesAdapter().getProperty("lisa.ws.endpoint.fullautoprop", "true"))) {
			endpoint = ConfigUtils.autoPropString(endpoint, info);
		} else {
			endpoint = ConfigUtils.autoPropURL(endpoint, info);
		}
		node.setEndpoint(endpoint);
		node.setOperation(selectedBindingOperation.getName());
		
		// build the sample request
		WSDLSchemaUtils.BuildSampleOptions buildSampleOptions = new WSDLSchemaUtils.BuildSampleOptions();
		buildSampleOptions.setFull(true);
		String soapSample = WSDLSchemaUtils.createSampleSoapMessage(
				info.getTestExec(), 
				wsdlPanel.getWsdlResults(), 
				true, 
				selectedPort != null 
					? selectedPort.getBinding() 
					: null, 
				selectedBindingOperation, 
				buildSampleOptions);
		node.setRequest(soapSample);
		
		// get WS Transport data
		wsdlPanel.save(node);
		
		// now extract some of the info from the WSDL
		String soapVersion = WSDLSchemaUtils.getSoapVersion(selectedBindingOperation);
		node.getTransportInfo().setSoapVersion(soapVersion);
		node.setSoapActionURI(StrUtil.safeString(WSDLSchemaUtils.getSoapActionFromBindingOperation(selectedBindingOperation)));
		// Any use other than exactly "encoded", including null, becomes literal. Likewise, any
		// style other than RPC becomes document.
		node.setUse("encoded".equals(WSDLSchemaUtils.getUse(selectedBindingOperation)) ? Use.ENCODED : Use.LITERAL);
		node.setEncoding(StrUtil.safeString(WSDLSchemaUtils.getBodyEncodingFromBindingOperation(selectedBindingOperation)));
		node.setStyle(Style.RPC.equals(Style.getStyle(WSDLSchemaUtils.getStyle(selectedPort != null ? selectedPort.getBinding() : null, selectedBindingOperation))) 
				? Style.RPC 
				: Style.DOCUMENT);

		// attach the nodes in a linear fashion, for our purposes
		nodeInfo.setNextNode(lastNodeInfo.getNextNode());
		nodeInfo.setElseNode(lastNodeInfo.getElseNode());
		lastNodeInfo.setNextNode(nodeInfo);
		lastNodeInfo.setElseNode(node.getName());
		info.addNode(nodeInfo, -1);
		return nodeInfo;
	}

	 @Override
	boolean shouldBeIncluded() {
		// The panel is offered only to users allowed to create test cases.
		return LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_TEST_CASE, false);
	}
}
