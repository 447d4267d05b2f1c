/*
 * Implements the WSXMLHelper2 interface on top of the concrete Axis, web-service step, XML diff
 * and Swing classes. Most methods are instanceof checks, one-line factories or delegations to
 * static helpers. The rest do small jobs: wrapping text into Axis MessageElements, building SOAP
 * steps and diff assertions, and setting up editors for explorer mode.
 */
package com.obvelor.lisa.xml.xmldiff.ui.internal.helpers;

import com.ca.l2w.Explorer;
import com.ca.l2w.ExplorerEditor;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.helpers.WSXMLHelper2;
import com.obvelor.lisa.dynexec.ComplexObjEditor;
import com.obvelor.lisa.dynexec.axis.CustomHTTPHeaderInfo;
import com.obvelor.lisa.dynexec.axis.WSComplexObjEditor;
import com.obvelor.lisa.dynexec.axis.WebServiceNode;
import com.obvelor.lisa.editor.SSLInfoEditorBase;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ExecutionResultDiffPanel;
import com.obvelor.lisa.gui.nx.ui.AttachmentsViewerBase;
import com.obvelor.lisa.net.DataSetClient;
import com.obvelor.lisa.net.XMLDataSetClient;
import com.obvelor.lisa.platform.internal.wsdl.WSUtilitiesAdapter;
import com.obvelor.lisa.repo.ConfigEditSession;
import com.obvelor.lisa.test.Assertion;
import com.obvelor.lisa.test.CompanionInterface;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.testing.suitemon.ExecutionResult;
import com.obvelor.lisa.testing.suitemon.XmlDiffOptionsChangeCommand;
import com.obvelor.lisa.uddi.ui.UDDIBrowser;
import com.obvelor.lisa.uddi.ui.UDDIBrowserDialog;
import com.obvelor.lisa.util.wsdl.IWSUtilitiesAdapter;
import com.obvelor.lisa.util.wsdl.internal.AxisUtilities;
import com.obvelor.lisa.ws.axis.AxisEnumTypes;
import com.obvelor.lisa.ws.RawSOAPNode;
import com.obvelor.lisa.ws.WSDLTestAutoGeneratorDialog;
import com.obvelor.lisa.ws.nx.NxWSStep;
import com.obvelor.lisa.ws.nx.NxWSStepController;
import com.obvelor.lisa.ws.nx.ui.AttachmentsViewer;
import com.obvelor.lisa.ws.nx.ui.NxWSStepEditor;
import com.obvelor.lisa.ws.nx.ui.SSLInfoEditor;
import com.obvelor.lisa.ws.rest.RESTNode;
import com.obvelor.lisa.ws.rest.RESTNodeController;
import com.obvelor.lisa.ws.rest.RESTNodeEditor;
import com.obvelor.lisa.xml.FilterXMLXPath;
import com.obvelor.lisa.xml.dataset.XMLDataSet;
import com.obvelor.lisa.xml.payload.XmlPayload;
import com.obvelor.lisa.xml.ui.DiffViewerPanelBase;
import com.obvelor.lisa.xml.xmldiff.XMLDiffOptions;
import com.obvelor.lisa.xml.xmldiff.assertion.GraphicalXMLDiffAssertion;
import com.obvelor.lisa.xml.xmldiff.companion.IgnoredNodesCompanion;
import com.obvelor.lisa.xml.xmldiff.ui.DiffViewerPanel;
import com.obvelor.lisa.xml.xmldiff.ui.EditProjectXMLDiffOptionsAction;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.undo.UndoableEditSupport;

import org.apache.axis.description.AttributeDesc;
import org.apache.axis.description.ElementDesc;
import org.apache.axis.description.FieldDesc;
import org.apache.axis.message.MessageElement;
import org.apache.axis.message.Text;
import org.apache.ws.security.WSSConfig;
import org.slf4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Refer to WSXMLHelper2 for javadoc describing each of these methods.
 */
public class WSXMLHelper2Impl implements WSXMLHelper2 {

	@Override
	public boolean isWSComplexObjEditor(ComplexObjEditor coEditor) {
		return coEditor instanceof WSComplexObjEditor;
	}

	@Override
	public JDialog getWSDLTestAutoGeneratorInstance(TestCaseEditor tcEditor,
			String wsdlURL, String wsMethod) {
		return WSDLTestAutoGeneratorDialog.getInstance(tcEditor,
				wsdlURL, wsMethod);
	}

	/**
	 * Returns true only for a GraphicalXMLDiffAssertion. As a side effect it stores expOut's
	 * expected value as the control XML in that assertion's custom parameters. expOut is read only
	 * in that branch, so for other assertion types it may be null.
	 */
	@Override
	public boolean isGraphicalXMLDiffAssertion(Assertion assrt, ExecutionResult expOut) {
		boolean isDefined = false;
		if( assrt instanceof GraphicalXMLDiffAssertion) {
			GraphicalXMLDiffAssertion asst = (GraphicalXMLDiffAssertion)assrt;
			ParameterList parms = asst.getCustomParameters();
			GraphicalXMLDiffAssertion.setControlXML(expOut.getExpected(), parms);
			isDefined = true;
		}
		return isDefined;
	}

	@Override
	public void executeXmlDiffOptionsChangeCommand(ExecutionResultDiffPanel diffPanel, String name, 
			Object oldValue, Object newValue, UndoableEditSupport undoSupport) {
    	// The panel's options must be this module's XMLDiffOptions, or the cast throws
    	// ClassCastException. The command is executed before it is posted, so the undo support
    	// records an edit that has already been applied.
    	XmlDiffOptionsChangeCommand cmd = new XmlDiffOptionsChangeCommand((XMLDiffOptions) diffPanel.getXmlDiffOptions(), name, oldValue,newValue);
	    cmd.execute();
	    undoSupport.postEdit(cmd);
	}

	@Override
	public boolean isApacheClientStub(Object stub) {
		return stub instanceof org.apache.axis.client.Stub;
	}
	
	@Override
	public Object convertJavaEnumType(String className, boolean verbose) {
		return AxisEnumTypes.convertToJava(className, verbose);
	}

	/*
	 * Wraps the value's text in a root element and turns each child element
	 * into a MessageElement without a prefix.
	 */
	@Override
	public Object handleMessageElement(Object result, Logger lg) {
		Object ret = null;
		
		try {
			String objAsStr = result.toString();
			
			// Empty text gives an empty array rather than null. That is the same result as the
			// failure path below.
			if (objAsStr == null || objAsStr.length() == 0) {
				return new MessageElement[0];
			}
			
			List<MessageElement> tempList = new ArrayList<>();
			MessageElement[] messageElementArray;
			// The text may hold several sibling elements, which alone would not be a well-formed
			// document. For example, "<a/><b/>" becomes one root with two children, and the method
			// returns two MessageElements.
			StringBuilder sb = new StringBuilder("<messageelement>");
			sb.append(objAsStr).append("</messageelement>");
			
			Element elem = XMLUtils.openXMLDocFromStrBuffer(sb.toString(), false).getDocumentElement();
			
			NodeList nl = elem.getChildNodes();
			Node curr;
			MessageElement me;
			
			for (int i = 0; i < nl.getLength(); i++) {
				curr = nl.item(i);
				// Only element children are kept; text, whitespace and comment nodes between them
				// are dropped.
				if (curr instanceof Element) {
					me = new MessageElement((Element) curr);
					me.setPrefix("");
					tempList.add(me);
				}
			}
			
			messageElementArray = tempList.toArray(new MessageElement[tempList.size()]);
			ret = messageElementArray;
		} catch (Exception e) {
			lg.error("Unable to create object simply", e);
			return new MessageElement[0];
		}
		return ret;
	}
	
	@Override
	public boolean isAttributeDescOptional(FieldDesc fd) {
		// Gives false for anything that is not an AttributeDesc, and true only when the
		// attribute's minOccurs is zero.
		boolean ret=false;
		if(fd instanceof AttributeDesc)
		{
			AttributeDesc sfd=(AttributeDesc)fd;
			ret=sfd.isMinOccursZero();
		}	
		return ret;
	}

	@Override
	public boolean isAttributeDesc(FieldDesc fd) {
		return fd instanceof AttributeDesc;
	}

	@Override
	public String getAttributeDescDefaultValue(FieldDesc fd) {
		String ret=null;
		if(fd instanceof AttributeDesc)
		{
			// the field descriptions of the stock Axis runtime hold no default values
			ret=null;
		}	
		return ret;
	}

	@Override
	public boolean isElementDesc(FieldDesc fd) {
		return fd instanceof ElementDesc;
	}

	@Override
	public String getElementDescDefaultValue(FieldDesc fd) {
		String ret=null;
		if(fd instanceof ElementDesc)
		{
			// the field descriptions of the stock Axis runtime hold no default values
			ret=null;
		}	
		return ret;
	}

	@Override
	public boolean isElementDescNotNillableAndMinOccoursNotZero(FieldDesc fd) {
		// True only for an element description that is not nillable and has nonzero minOccurs. For
		// example, minOccurs 1 with nillable false gives true, while minOccurs 0 gives false.
		boolean ret=false;
		if(fd instanceof ElementDesc)
		{
			ElementDesc sfd=(ElementDesc)fd;
			ret=!sfd.isNillable()&&sfd.getMinOccurs()!=0;
		}	
		return ret;
	}

	@Override
	public DataSetClient getDataSetClient(Object obj) {
		// Only an XMLDataSet gets the XML-specific client. Any other object, null included, gets a
		// plain DataSetClient, since instanceof is false for null.
		return (obj instanceof XMLDataSet) ? new XMLDataSetClient() : new DataSetClient();
	}

	@Override
	public boolean isWSXMLTestNode(TestNode tn) {
		// Covers both web-service step types, WebServiceNode and NxWSStep.
		return tn instanceof WebServiceNode || tn instanceof NxWSStep;
	}

	@Override
	public ParameterList getStaticHeaders(TestExec ts, boolean parseInState, String forWS) {
		return CustomHTTPHeaderInfo.getStaticHeaders(ts, parseInState, forWS);
	}

	@Override
	public void configureUtilitiesAdapter() {
    // An adapter that is already installed is kept. After the first call, later calls change
    // nothing.
    if (AxisUtilities.getUtilitiesAdapter() == null) {
      IWSUtilitiesAdapter adapter = new WSUtilitiesAdapter();
      AxisUtilities.setUtilitiesAdapter(adapter);
    }
	}
	
	@Override
	public void loadDefaultWSSConfig() {
	  // Loads the default WSS configuration.
	  WSSConfig.getDefaultWSConfig();
	}
	
	@Override
	public Action createEditProjectXMLDiffOptionsAction(JTable table, int rowIndex, String
			xmlDiffOpPValue) {
	  // Both branches build the same action for the same table row. Only the resource label
	  // differs, depending on whether the value is already in XMLDiffOptions' serialized form.
	  if (XMLDiffOptions.isSerializedForm(xmlDiffOpPValue)) {
	    return new EditProjectXMLDiffOptionsAction(ModuleCore.resources.get("autogen.editor.PropertiesEditor.CustomActionManager.str.0"), table, rowIndex); 
	  } else {
	    return new EditProjectXMLDiffOptionsAction(ModuleCore.resources.get("autogen.editor.PropertiesEditor.CustomActionManager.str.1"), table, rowIndex);
	  }
	}
	
	@Override
	public boolean isIgnoredNodesCompanion(CompanionInterface ci) {
		return ci instanceof IgnoredNodesCompanion;
	}

	@Override
	public ParameterList createFilterXMLXPathParameterList(String prop, String xquery) {
		// Builds two parameters named "prop" and "xpathq", keyed by FilterXMLXPath's description
		// constants. Both are typed as property parameters.
		ParameterList plst = new ParameterList();
		plst.addParameter(new Parameter(FilterXMLXPath.PROPKEY_DESC, "prop", prop, TestExec.PROPERTY_PARAM_TYPE));
		plst.addParameter(new Parameter(FilterXMLXPath.XPATH_Q_DESC, "xpathq", xquery, TestExec.PROPERTY_PARAM_TYPE));
		return plst;
	}

	@Override
	public JDialog createUDDIBrowserBrowserDialog(Component owner, boolean isModal) {
	  // Opens the UDDI browser in BROWSE mode; the caller controls only the owner and modality.
	  return UDDIBrowserDialog.createDialog(owner, UDDIBrowser.Type.BROWSE, isModal);
	}

	@Override
	public JDialog getWSDLTestAutoGeneratorDialog(TestCaseEditor tcEditor) {
		return WSDLTestAutoGeneratorDialog.getInstance(tcEditor);
	}

	@Override
	public Action createShowDiffViewerPanelAction() {
		return new DiffViewerPanel.ShowDiffViewerPanelAction();
	}

	@Override
	public AttachmentsViewerBase createAttachmentsViewer() {
		return new AttachmentsViewer();
	}

	@Override
	public Assertion createGraphicalXMLDiffAssertion(TestNode node, String leftSide, String rightSide) {
	    // Builds a SAME-type graphical diff assertion comparing leftSide with rightSide, labelled
	    // from resource strings. The node argument is not used.
	    final Assertion x = GraphicalXMLDiffAssertion.graphicalXMLDiffAssertFactory(leftSide, rightSide, null, 
	    		GraphicalXMLDiffAssertion.AssertType.SAME, 
	    		ModuleCore.resources.get("autogen.gui.quickstart.NewSOAPTestPanel.str.11"),
	    		ModuleCore.resources.get("autogen.gui.quickstart.NewSOAPTestPanel.str.12"), 
	    		"fail");
	    return x;
	}

	@Override
	public TestNode createSOAPCallStep(Project currProject, String wsdlUrl, String methodName, String soapRequest) {
		String newBaseURL;
		
    RawSOAPNode stepNode = new RawSOAPNode();
    
    // The session is used only to rewrite wsdlUrl into a URL carrying the WSSERVER and WSPORT
    // properties. It is closed before the step is filled in. If the rewrite throws, the exception
    // propagates and no step is returned.
    try (ConfigEditSession cfgEditSession = new ConfigEditSession(currProject)) {
      newBaseURL = cfgEditSession.toUrlWithProperties(wsdlUrl, "WSSERVER", "WSPORT"); //$NON-NLS-1$ //$NON-NLS-2$
    } 
    
    stepNode.setName(ModuleCore.resources.get("autogen.gui.quickstart.NewSOAPTestPanel.str.10")); //$NON-NLS-1$
    stepNode.setBaseURL(newBaseURL);
    stepNode.setSoapAction(methodName);
    // The request body is sent as UTF-8 XML, and the step's else branch goes to the "end" step.
    stepNode.setContentType("text/xml; charset=UTF-8"); //$NON-NLS-1$ 
    stepNode.setSoapRequest(soapRequest);
    stepNode.setElseNode("end");
    return stepNode;
	}
	
	@Override
	public Class<?> getMessageElementClass() {
		return MessageElement.class;
	}
	
	@Override
	public Class<?> getMessageElementArrayClass() {
		return MessageElement[].class;
	}
	
	@Override
	public Object createMessageElement(Element element) {
		return new MessageElement(element);
	}
	
	@Override
	public Object createMessageElementArray(Element element) {
		// Wraps the single element in a one-item array, for callers that expect the array type.
		return new MessageElement[] { new MessageElement(element) };
	}

	@Override
	public Object createMessageElement(Text text) {
		return new MessageElement(text);
	}

	@Override
	public Object createMessageElementArray(Text text) {
		return new MessageElement[] { new MessageElement(text) };
	}

	@Override
	public boolean isMessageElement(Object result) {
		return result instanceof MessageElement;
	}

	@Override
	public boolean isMessageElementArray(Object result) {
		return result instanceof MessageElement[];
	}

	@Override
	public String getMessageElementAsString(Object result) throws Exception {
		// Anything other than a MessageElement, null included, yields an empty string.
		if (result instanceof MessageElement) {
			return ((MessageElement)result).getAsString();
		}
		return ""; //$NON-NLS-1$
	}
	
	@Override
	public String getMessageElementArrayAsString(Object result) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Joins each element's string form with no separator. A value that is not a MessageElement
		// array yields an empty string.
		if (result instanceof MessageElement[]) {
			MessageElement[] elems = (MessageElement[])result;
			for (MessageElement elem : elems) {
				sb.append(elem.getAsString());
			}
		}
		return sb.toString();
	}

	@Override
	public SSLInfoEditorBase createSSLInfoEditor(TestCaseInfo tcInfo) {
		return new SSLInfoEditor(tcInfo);
	}
	
	@Override
	public com.obvelor.lisa.xml.XMLDiffOptions createXMLDiffOptions() {
		// The object created is this module's XMLDiffOptions, returned through the core
		// XMLDiffOptions type it is assignable to.
		return new XMLDiffOptions();
	}
	
	@Override
	public String convertXMLDiffOptionsToXML(com.obvelor.lisa.xml.XMLDiffOptions xmlDiffOptions) {
		return XMLDiffOptions.toXML(xmlDiffOptions);
	}

	@Override
	public DiffViewerPanelBase createDiffViewerPanel() {
		return new DiffViewerPanel();
	}

	@Override
	public Class<? extends Payload<?>> getXMLPayloadClass() {
		return XmlPayload.class;
	}

	@Override
	public ExplorerEditor buildNxWSStepEditor(Explorer.EndPointUpdater epu) {

		// The controller gets a fresh TestCaseInfo and is migrated from a new NxWSStep named
		// "explorer". It is then initialised as new and named. The editor is put into explorer
		// mode with epu before the controller is attached and the editor is displayed.
		TestNodeInfo ind = new NxWSStepController();
		TestNode b1 = new NxWSStep();
		ind.setTestCaseInfo(new TestCaseInfo());
		b1.setName("explorer");
		ind.migrate(b1);
		ind.initNewOne();
		ind.setName("explorer");
		ExplorerEditor nxwse = new NxWSStepEditor();
		nxwse.setExplorerMode(epu);
		nxwse.setController(ind);
		nxwse.display();
		return nxwse;
	}

	@Override
	public ExplorerEditor buildRestNodeEditor(Explorer.EndPointUpdater epu) {
		// Follows the same setup as buildNxWSStepEditor, with a RESTNode instead. It also stores a
		// default REST_NODE.URL attribute on the controller before the editor is built.
		TestNodeInfo ind2 = new RESTNodeController();
		TestNode r1 = new RESTNode();
		ind2.setTestCaseInfo(new TestCaseInfo());
		r1.setName("explorer");
		ind2.migrate(r1);
		ind2.initNewOne();
		ind2.setName("explorer");
        ind2.putAttribute("REST_NODE.URL", "http://localhost/");
        
		ExplorerEditor rnEd = new RESTNodeEditor();
		rnEd.setExplorerMode(epu);
		rnEd.setController(ind2);
		rnEd.display();
		return rnEd;
	}
}
