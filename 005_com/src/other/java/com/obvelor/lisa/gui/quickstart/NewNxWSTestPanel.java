/*
 * Builds a quick-start panel that wraps a WSDL chooser. On creation it writes a new empty test
 * case, opens it in the editor and fills it with generated nodes. The chain begins with a WSDL
 * validation node that leads to the final node. Then comes one web-service call step per selected
 * binding operation, each spliced in after the previous one, so the steps keep the operation order
 * and the last one still leads to the end. The service name picked in the WSDL panel becomes the
 * suggested file name. Errors while generating steps are shown in a dialog, yet the test file
 * still counts as created.
 */
package com.obvelor.lisa.gui.quickstart;

import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.dynexec.axis.WSUtilities;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.wsdl.BindingOperation;
import javax.wsdl.Port;
import javax.wsdl.Service;

import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Panel that lets users create new Nx/WS tests
 */
final class NewNxWSTestPanel extends NewProjectFilePanel {
	
	private static Log log = LogFactory.getLog(NewNxWSTestPanel.class.getName());

    /**
     * Created in createContentPanel; every other method reads it, so that method must run first.
     */
    private WSDLPanel wsdlPanel;
    
    /**
     * Makes the panel
     */
    NewNxWSTestPanel() {
        super("Tests", ".tst");
    }
    
    protected final JPanel createContentPanel() {
        wsdlPanel = new WSDLPanel(true) {
            protected void serviceNameChanged(String serviceName) {
                // Each service selection change overwrites the suggested file name with the
                // service name.
                NewNxWSTestPanel.this.setSpecifiedFileName(serviceName);
            }
        };
        return wsdlPanel;
    }
    
    // puts the option toggle button inside the lower left area
    protected JComponent getBottomLeftComponent() {
        return wsdlPanel.getOptionsToggleButton();
    }
    
    void activate() {
        // nothing to do
    }
    
    protected String isEditorValid() {
        // The WSDL panel's own message takes precedence; the missing-file check applies only once
        // the WSDL input passes.
        String message = wsdlPanel.isEditorValid();
        if (message == null && getSpecifiedFile() == null) {
            message = Strings.get("qsp.new.nxws.missing.file");
        }
        return message;
    }
    
    protected boolean createProjectFile(Project project, String name, File file) {
        // Null means the file could not be written, and creation then reports failure.
        TestCaseEditor editor = createTestCaseEditor(project, name, file);
        if (editor == null) {
            return false;
        }
        
        TestCaseInfo info = editor.getTestCaseInfo();
        info.refreshInitStateIntoTestExec();
        String wsdlText = wsdlPanel.getWsdl();
        
        try {
            Service service = wsdlPanel.getSelectedService();
            Port selectedPort = wsdlPanel.getSelectedPort();
            // The WSDL location is run through property substitution against the test info before
            // being stored on the validation node.
            String wsdlURL = WSDLPanel.autoPropURL(wsdlText, info);
            TestNodeInfo endNodeInfo = TestNodeInfo.makeFinalNode(info);
            TestNodeInfo lastNode = buildWSDLNode(info, wsdlURL, endNodeInfo, service);
            List<String> stepNames = new ArrayList<String>();
            
            List<BindingOperation> ops = wsdlPanel.getOperationsToTest();
            for (Iterator<BindingOperation> iterator = ops.iterator(); iterator.hasNext();) {
                BindingOperation op = (BindingOperation) iterator.next();
                // Each call returns the step it added, which becomes the anchor for the next
                // operation.
                lastNode = build(selectedPort, op, info, lastNode, stepNames);
            }
            
            wsdlPanel.reset();
        } catch (Exception e) {
            // A failure part way through leaves the nodes built so far in the editor, and the
            // method still returns true.
            LisaGuiPanel.errorMsg(LisaFrame.getInstance(), Strings.get("qsp.tab.title"), Strings.get("qsp.new.nxws.test.create.error"), e);
        }
        // Runs whether or not step generation succeeded, so the editor reflects whatever nodes
        // were added.
        editor.getModelEditor().stepCountChanged();
        
        return true;
    }
    
    private TestCaseEditor createTestCaseEditor(Project project, String name, File file) {
        TestCase testCase = new TestCase(name);
        testCase.setProjectRoot(project.getProjectDir().getAbsolutePath());
        // Writes the empty test first and loads it from disk; if the write fails, null is returned
        // and nothing is loaded.
        return writeFile(testCase, file) ? GuiMenuBar.loadTestCaseIntoEditor(file.getAbsolutePath()) : null;
    }
    
    private TestNodeInfo buildWSDLNode(TestCaseInfo info, String wsdlURL, TestNodeInfo endNodeInfo, Service service) throws TestDefException {
        WSDLNode wsdlNode = new WSDLNode();
        // For example, a service named "Orders" gives "WSDL Validation for Orders", and no
        // selected service gives just "WSDL Validation".
        wsdlNode.setName("WSDL Validation" + (service != null ? " for " + service.getQName().getLocalPart() : ""));
        wsdlNode.setWsdlURL(wsdlURL);
        
        WSDLNodeController wsdlNodeInfo = new WSDLNodeController();
        wsdlNodeInfo.migrate(wsdlNode, info);
        // Both the next and the else paths go to the final node; build later re-links the next
        // path through the call steps.
        wsdlNodeInfo.setNextNode(endNodeInfo);
        wsdlNodeInfo.setElseNode(endNodeInfo.getName());
        
        WSDLTestAutoGeneratorDialog.addXMLDiffAssert(wsdlNodeInfo, false, TestCase.FAIL_NODE, wsdlPanel.getWsdlResults().getWsdlContents().getAsString(), AssertXMLDiff.SIMILAR_TYPE);
        
        Port selectedPort = wsdlPanel.getSelectedPort();
        Collection services = wsdlPanel.getWsdlResults().getDefinition().getServices().values();
        
        // A null selected service or port matches all of them. So with one service chosen and no
        // port, one WS-I assertion is added per port of that service.
        if (wsdlPanel.isCheckWSDL()) {
            for (Iterator iterator = services.iterator(); iterator.hasNext();) {
                Service service2 = (Service) iterator.next();
                if (service != null && !service.getQName().equals(service2.getQName())) {
                    continue;
                }
                Collection ports = service2.getPorts().values();
                for (Iterator iterator1 = ports.iterator(); iterator1.hasNext();) {
                    Port port = (Port) iterator1.next();
                    if (selectedPort != null && !selectedPort.getName().equals(port.getName())) {
                        continue;
                    }
                    
                    WSDLTestAutoGeneratorDialog.addWSDLWSIAssert(wsdlNodeInfo, false, wsdlPanel.getOnWSIFailNode(), service2.getQName().getLocalPart(), service2.getQName().getNamespaceURI(), port.getName(), wsdlPanel
                            .getWsiType());
                }
            }
            
        }
        
        // Validates against the WSDL, XML Schema and SOAP binding schemas, without a DTD, and does
        // not treat warnings as errors.
        Validator validator = new Validator();
        validator.setHasDTD(false);
        validator.setDefaultSchema("http://schemas.xmlsoap.org/wsdl/");
        validator.addSchemaDef("http://www.w3.org/2001/XMLSchema", "http://www.w3.org/2001/XMLSchema.xsd");
        validator.addSchemaDef("http://schemas.xmlsoap.org/wsdl/", "http://schemas.xmlsoap.org/wsdl/");
        validator.addSchemaDef("http://schemas.xmlsoap.org/wsdl/soap/", "http://schemas.xmlsoap.org/wsdl/soap/");
        validator.setHasSchema(true);
        validator.setWarnAsError(false);
        
        WSDLTestAutoGeneratorDialog.addXMLValidateAssert(wsdlNodeInfo, false, TestCase.FAIL_NODE, validator);
        info.addNode(wsdlNodeInfo, -1);
        return wsdlNodeInfo;
    }
    
    /**
     * Appends one call step for an operation after lastNodeInfo and records its name in stepNames,
     * which the caller shares across all operations.
     */
    private TestNodeInfo build(Port selectedPort, BindingOperation selectedBindingOperation, TestCaseInfo info, TestNodeInfo lastNodeInfo, List<String> stepNames) throws TestDefException {
        NxWSStepController nodeInfo = new NxWSStepController();
        NxWSStep node = new NxWSStep();
        
        // there can be duplicate operation names
        String tmpName = "Call " + selectedBindingOperation.getName();
        // For example, if "Call get" and "Call get (2)" already exist, a third get first becomes
        // "(2)", is found again, then becomes "(3)" and passes the rescan.
        int i = 2;
        boolean unique = false;
        while (!unique) {
            unique = true;
            for (Iterator<String> itr = stepNames.iterator(); itr.hasNext();) {
            	String stepName = (String) itr.next();
                if (tmpName.equals(stepName)) {
                    tmpName = "Call " + selectedBindingOperation.getName() + " (" + i++ + ")";
                    unique = false;
                    break;
                }
            }
        }
        stepNames.add(tmpName);
        node.setName(tmpName);
        nodeInfo.migrate(node, info);
        
        // Without a selected port, the endpoint is empty.
        String endpoint = (selectedPort != null) ? WSUtilities.getSOAPBindingAddr(selectedPort) : "";
        // full autoprop of the endpoint unless the property turns it off
        if (Boolean.valueOf(AxisUtilities.getUtilitiesAdapter().getProperty("lisa.ws.endpoint.fullautoprop", "true")).booleanValue()) {
            endpoint = WSDLPanel.autoPropString(endpoint, info);
        } else {
            endpoint = WSDLPanel.autoPropURL(endpoint, info);
        }
        node.setEndpoint(endpoint);
        node.setOperation(selectedBindingOperation.getName());
        
        WSDLSchemaUtils.BuildSampleOptions buildSampleOptions = new WSDLSchemaUtils.BuildSampleOptions();
        buildSampleOptions.setFull(true);
        // A full sample request is built from the selected port's binding, or with a null binding
        // when no port is selected.
        String soapSample = WSDLSchemaUtils.createSampleSoapMessage(info.getTestExec(), wsdlPanel.getWsdlResults(), true, selectedPort != null ? selectedPort.getBinding() : null, selectedBindingOperation, buildSampleOptions);
        node.setRequest(soapSample);
        wsdlPanel.save(node);
        
        String soapVersion = WSDLSchemaUtils.getSoapVersion(selectedBindingOperation);
        node.getTransportInfo().setSoapVersion(soapVersion);
        node.setSoapActionURI(StrUtil.safeString(WSDLSchemaUtils.getSoapActionFromBindingOperation(selectedBindingOperation)));
        // Only the exact value "encoded" gives encoded use; anything else, including null, becomes
        // literal.
        node.setUse("encoded".equals(WSDLSchemaUtils.getUse(selectedBindingOperation)) ? Use.ENCODED : Use.LITERAL);
        node.setEncoding(StrUtil.safeString(WSDLSchemaUtils.getBodyEncodingFromBindingOperation(selectedBindingOperation)));
        // Style is RPC only when the resolved binding style equals RPC; every other result becomes
        // DOCUMENT.
        node.setStyle(Style.RPC.equals(Style.getStyle(WSDLSchemaUtils.getStyle(selectedPort != null ? selectedPort.getBinding() : null, selectedBindingOperation)))
                ? Style.RPC
                : Style.DOCUMENT);
        
        // Splice: the new step takes over the previous node's targets, then the previous node
        // points to it. For example, WSDL→end becomes WSDL→Call a→end, then WSDL→Call a→Call
        // b→end.
        nodeInfo.setNextNode(lastNodeInfo.getNextNode());
        nodeInfo.setElseNode(lastNodeInfo.getElseNode());
        lastNodeInfo.setNextNode(nodeInfo);
        // The previous node's else path now names this step, matching its next path.
        lastNodeInfo.setElseNode(node.getName());
        
        info.addNode(nodeInfo, -1);
        return nodeInfo;
    }
    
    boolean shouldBeIncluded() {
        // Requires the current user's permission for the NEW_TEST_CASE activity.
        return LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_TEST_CASE, false);
    }
}
