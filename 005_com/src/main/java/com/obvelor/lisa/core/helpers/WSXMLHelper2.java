/*
 * Declares web service and XML support for the editor and the runtime: recognising web-service
 * objects and test nodes, reading Axis field descriptors, building and serializing message
 * elements, XML diff options and assertions, WSDL and UDDI dialogs, and step editors. Many
 * parameters and results are typed Object or Class, so callers can work with message elements
 * without naming their concrete classes. The interface holds no state and prescribes no order of
 * calls.
 */
package com.obvelor.lisa.core.helpers;

import com.ca.l2w.Explorer;
import com.ca.l2w.ExplorerEditor;
import com.obvelor.lisa.app.helpers.ModuleHelper;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.dynexec.ComplexObjEditor;
import com.obvelor.lisa.editor.SSLInfoEditorBase;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.ExecutionResultDiffPanel;
import com.obvelor.lisa.gui.nx.ui.AttachmentsViewerBase;
import com.obvelor.lisa.net.DataSetClient;
import com.obvelor.lisa.test.Assertion;
import com.obvelor.lisa.test.CompanionInterface;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.testing.suitemon.ExecutionResult;
import com.obvelor.lisa.xml.XMLDiffOptions;
import com.obvelor.lisa.xml.ui.DiffViewerPanelBase;
import com.obvelor.util.ParameterList;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.undo.UndoableEditSupport;

import org.apache.axis.description.FieldDesc;
import org.apache.axis.message.Text;
import org.slf4j.Logger;
import org.w3c.dom.Element;

/** Web service and XML support used by the editor and the runtime.
 *
 */
public interface WSXMLHelper2 extends ModuleHelper {

    public boolean isWSComplexObjEditor(final ComplexObjEditor coe);

    public boolean isApacheClientStub(final Object clientStub);

    /**
     * Differs from getWSDLTestAutoGeneratorDialog below in taking a WSDL location and a service
     * name as well as the editor.
     */
    public JDialog getWSDLTestAutoGeneratorInstance(final TestCaseEditor tce, final String wsdlLoc, final String serviceName);

    public boolean isGraphicalXMLDiffAssertion(final Assertion assertion,  final ExecutionResult res);

    /**
     * The old and new values are passed together with an UndoableEditSupport, which lets the
     * change be posted as an undoable Swing edit.
     */
    public void executeXmlDiffOptionsChangeCommand(final ExecutionResultDiffPanel executionResultDiffPanel, final String propertyName, final Object oldVal, final Object newVal , final UndoableEditSupport undoSupport);

    public Object convertJavaEnumType(final String enumClassType, final boolean forNewObject);

    public Object handleMessageElement(final Object element, final Logger logger);

    /**
     * The three attribute methods and the three element methods below all read an Axis FieldDesc,
     * and any default value comes back as a string.
     */
    public boolean isAttributeDesc(final FieldDesc fd);
    public boolean isAttributeDescOptional(final FieldDesc fd);
    public String getAttributeDescDefaultValue(final FieldDesc fd);

    public boolean isElementDesc(final FieldDesc fd);
    public String getElementDescDefaultValue(final FieldDesc fd);
    public boolean isElementDescNotNillableAndMinOccoursNotZero(final FieldDesc fd);

    /**
     * Accepts the companion as Object, so any check of its type falls to the implementation.
     */
    public DataSetClient getDataSetClient(final Object companion);

    public boolean isWSXMLTestNode(final TestNode clientStub);

    public ParameterList getStaticHeaders(final TestExec testExec, final boolean addReqId, final String soapActionParamName);

    public void configureUtilitiesAdapter();
    public void loadDefaultWSSConfig();

    public Action createEditProjectXMLDiffOptionsAction(final JTable varsTbl, final int tableType, final String varName);

    public boolean isIgnoredNodesCompanion(final CompanionInterface clientCompanion);

    public ParameterList createFilterXMLXPathParameterList(final String varName, final String xmlAttrName);

    public JDialog createUDDIBrowserBrowserDialog(final Component parentComp, final boolean setVisible);

    public JDialog getWSDLTestAutoGeneratorDialog(final TestCaseEditor tce);

    public Action createShowDiffViewerPanelAction();

    public AttachmentsViewerBase createAttachmentsViewer();

    public Assertion createGraphicalXMLDiffAssertion(final TestNode nd, final String groundStr, final String testInput);

    public TestNode createSOAPCallStep(final Project prj,final String descr, final String messageDir, final String endpoint);

    /**
     * Message elements are handled as Object; the two Class getters let callers test for or load
     * the concrete types, and the creators accept either a DOM Element or an Axis Text.
     */
    public boolean isMessageElement(final Object o);
    public boolean isMessageElementArray(final Object o);
    public Class<?> getMessageElementClass();
    public Class<?> getMessageElementArrayClass();
    public Object createMessageElement(final Element elem);
    public Object createMessageElementArray(final Element elem);
    public Object createMessageElement(final Text elem);
    public Object createMessageElementArray(final Text elem);
    /**
     * Unlike the creators, both string conversions declare a broad checked Exception, so every
     * caller must catch it or rethrow it.
     */
    public String getMessageElementAsString(final Object msgElement) throws Exception;
    public String getMessageElementArrayAsString(final Object msgElementArray) throws Exception;

    public SSLInfoEditorBase createSSLInfoEditor(final TestCaseInfo tci);

    public XMLDiffOptions createXMLDiffOptions();
    /**
     * Pairs with createXMLDiffOptions: the options object built there can be rendered to an XML
     * string here.
     */
    public String convertXMLDiffOptionsToXML(final XMLDiffOptions xmlDiffOptions);

    public DiffViewerPanelBase createDiffViewerPanel();

    /**
     * The bound Class<? extends Payload<?>> keeps the result usable wherever a payload class is
     * expected, with no unchecked cast.
     */
    public Class<? extends Payload<?>> getXMLPayloadClass();

	public ExplorerEditor buildNxWSStepEditor(Explorer.EndPointUpdater updater);

	public ExplorerEditor buildRestNodeEditor(Explorer.EndPointUpdater updater);
}
