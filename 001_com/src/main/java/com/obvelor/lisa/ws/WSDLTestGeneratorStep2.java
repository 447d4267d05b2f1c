/*
 * Builds a wizard step that gathers web service settings in five tabs: global service info, custom
 * HTTP headers, WSS4J security, WS-Addressing and generic headers. Each tab's editor displays a
 * model object owned by this step. save() copies the edited values back into those objects, and
 * the getters hand them to the rest of the wizard. activate() passes any UDDI result found in the
 * wizard state to the shared controller before redisplaying the global tab, and that controller's
 * attributes later answer the UDDI questions. reset() swaps in fresh model objects and a fresh
 * controller so the step starts over.
 */
package com.obvelor.lisa.ws;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.axis.CustomHTTPHeaderInfo;
import com.obvelor.lisa.dynexec.axis.GenericHeader;
import com.obvelor.lisa.dynexec.axis.GenericHeaderEditor;
import com.obvelor.lisa.dynexec.axis.WSAddressing;
import com.obvelor.lisa.dynexec.axis.WSAddressingEditor;
import com.obvelor.lisa.dynexec.axis.WSGlobalInfo;
import com.obvelor.lisa.dynexec.axis.WSGlobalInfoEditor;
import com.obvelor.lisa.dynexec.axis.WSS4JInfo;
import com.obvelor.lisa.dynexec.axis.WSS4JInfoEditor;
import com.obvelor.lisa.dynexec.axis.WebServiceNode;
import com.obvelor.lisa.dynexec.axis.WebServiceNodeController;
import com.obvelor.lisa.editor.HTTPHeadersPanel;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.WizardPanel;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.uddi.ui.UDDIBrowser;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.TextMessage;
import com.obvelor.util.swing.controls.ITKOTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JTabbedPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WSDLTestGeneratorStep2 extends WizardStep {
	private static final Log log=LogFactory.getLog(WSDLTestGeneratorStep2.class.getName());
	private static final String title = ModuleLegacy.resources.get("axis.twostep1.title");

	/**
	 * Replaced by setTestCaseInfo(); reset() hands the current value to the new controller it
	 * creates.
	 */
	private TestCaseInfo tci;
	private WizardPanel wp;

	private WSGlobalInfoEditor wsglobalEditor;
	/**
	 * The model objects below are replaced by reset(), so a caller holding an earlier reference
	 * keeps the old object; fetch them again through the getters.
	 */
	private WSGlobalInfo wsglobal = new WSGlobalInfo();

	private GenericHeaderEditor ghe;
	private GenericHeader gh=new GenericHeader();

	private WSS4JInfoEditor wss4jEditor;
	private WSAddressingEditor wsaEditor;
	private HTTPHeadersPanel headersPanel;

	private WSS4JInfo wss4j = new WSS4JInfo();
	private WSAddressing wsa = new WSAddressing();
	private CustomHTTPHeaderInfo cHTTPHInfo = new CustomHTTPHeaderInfo();

	private JTabbedPane tabbedPane;

	private ITKOTextField accessPointField;
	private WebServiceNode webServiceNode;
	/**
	 * Holds the UDDI result and lookup-flag attributes read by getUddiResult() and
	 * isPerformUDDIAccessPointLookup().
	 */
	private WebServiceNodeController controller;

	public WSDLTestGeneratorStep2(TestCaseInfo tci, WizardPanel wp) {
		this.tci=tci;
		this.wp=wp;
		setup();
	}

	public void setTestCaseInfo(TestCaseInfo tci) {
		this.tci=tci;
		wsglobalEditor.setTestCaseInfo(tci);
	}

	private void setup() {
		setLayout(new BorderLayout(0,0));
		setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

		wsglobalEditor = new WSGlobalInfoEditor(tci);
		accessPointField = new ITKOTextField();
		webServiceNode = new WebServiceNode();
		controller = new WebServiceNodeController();
		controller.setTestCaseInfo(tci);
		// The access point field, node and controller passed here are recreated together in
		// reset() and passed the same way.
		wsglobalEditor.display(wsglobal, accessPointField, webServiceNode, controller);

		wss4jEditor = new WSS4JInfoEditor(tci);
		wss4jEditor.display(wss4j);

		wsaEditor = new WSAddressingEditor();
		wsaEditor.display(wsa);

		headersPanel = new HTTPHeadersPanel(ModuleLegacy.resources.get("editor.urltransed.custhttphdr"));
		// A new CustomHTTPHeaderInfo is used here, and its headers are copied into the panel only
		// when they are non-null.
		if (cHTTPHInfo.getHeaders()!=null) {
			headersPanel.setHeaders(cHTTPHInfo.getHeaders());
		}

		ghe=new GenericHeaderEditor();
		ghe.setPreferredSize(new Dimension(600,450));
		ghe.display(gh);

		tabbedPane=new JTabbedPane();
		// Tab order matters: reset() replaces the headers panel at index 1, so it must stay the
		// second tab added.
		tabbedPane.add(ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.15"), wsglobalEditor);
		tabbedPane.add(ModuleWS.resources.get("autogen.ws.WSDLTestGeneratorStep2.str.0"), headersPanel);
		tabbedPane.add(ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.17"), wss4jEditor);
		tabbedPane.add(ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.18"), wsaEditor);
		tabbedPane.add(ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.19"), ghe);

		add(tabbedPane, BorderLayout.CENTER);
	}

	/**
	 * Static, so every instance of this step shares one header message component.
	 */
	private static TextMessage hdr = new TextMessage(ModuleWS.resources.get("autogen.ws.WSDLTestGeneratorStep2.str.1"), true);
	/**
	 * @see com.obvelor.lisa.gui.WizardStep#getHeaderComponent()
	 */
	@Override
	public Component getHeaderComponent() {
		return hdr.getComponent();
	}
	/**
	 * @see com.obvelor.lisa.gui.WizardStep#getTitleComponent()
	 */
	@Override
	public Component getTitleComponent() {
		return ClientUtils.getTitlePanel(title);
	}
	/**
	 * @see com.obvelor.lisa.gui.WizardStep#activate()
	 */
	@Override
	public void activate()
	{
		// The UDDI result is read from the wizard's shared state and stored on the controller only
		// when present; the global editor is then redisplayed so it sees the new attribute.
		UDDIBrowser.UDDIResult results = (UDDIBrowser.UDDIResult) wp.getState().get("uddi.results");
		if (results != null) {
			controller.putAttribute("WebSerivceNodeEditor.uddiResult", results);
		}
		wsglobalEditor.display(wsglobal, accessPointField, webServiceNode, controller);
	}
	/**
	 * @see com.obvelor.lisa.gui.WizardStep#save()
	 */
	@Override
	public boolean save() {
		// Always returns true, so this step never stops the wizard from moving on.
		wsglobalEditor.save(wsglobal);

		wss4jEditor.save(wss4j);
		wsaEditor.save(wsa);
		if (cHTTPHInfo != null) {
			// Headers come from the panel's table model, not from the panel's initial values.
			cHTTPHInfo.setHeaders(headersPanel.getTableModel().getParameters());
		}
		ghe.save(gh);
		return true;
	}

	/**
	 * Returns the same object as getWsglobal().
	 */
	public WSGlobalInfo getGlobalInfo() {
		return wsglobal;
	}

	public CustomHTTPHeaderInfo getcHTTPHInfo() {
		return cHTTPHInfo;
	}

	public WSAddressing getWsa() {
		return wsa;
	}

	public WSS4JInfo getWss4j() {
		return wss4j;
	}

	public GenericHeader getGenericHeaders() {
		return gh;
	}

	public WSGlobalInfo getWsglobal() {
		return wsglobal;
	}

	/**
	 * Clears the wizard step back to fresh settings.
	 */
	public void reset() {
		if (wsglobalEditor!=null) {
			// Selects the first tab so the reset step opens on the global settings.
			tabbedPane.getModel().setSelectedIndex(0);
			wsglobal = new WSGlobalInfo();
			gh = new GenericHeader();
			wss4j = new WSS4JInfo();
			wsa = new WSAddressing();
			cHTTPHInfo = new CustomHTTPHeaderInfo();

			accessPointField = new ITKOTextField();
			webServiceNode = new WebServiceNode();
			// The fresh controller drops any UDDI result and lookup flag, and it is given the
			// test case the way setup() gives it one.
			controller = new WebServiceNodeController();
			controller.setTestCaseInfo(tci);
			wsglobalEditor.display(wsglobal, accessPointField, webServiceNode, controller);

			wsaEditor.display(wsa);
			wss4jEditor.display(wss4j);

			headersPanel = new HTTPHeadersPanel(ModuleLegacy.resources.get("editor.urltransed.custhttphdr"));
			// The new headers panel replaces the old one at tab index 1, the headers tab.
			tabbedPane.setComponentAt(1, headersPanel);
			if (cHTTPHInfo.getHeaders()!=null) { headersPanel.setHeaders(cHTTPHInfo.getHeaders());}

			ghe.display(gh);
		}
	}

	/**
	 * @return if the lookup was checked
	 */
	public boolean isPerformUDDIAccessPointLookup() {
		// The attribute is stored as a String; false is passed as the default.
		return StrUtil.safeBooleanValue((String)controller.getAttribute("WebSerivceNodeEditor.uddiLookupAccessPoint"), false);
	}

	/**
	 * @return the uddi result
	 */
	public UDDIBrowser.UDDIResult getUddiResult() {
		// Stays null until activate() finds a UDDI result in the wizard state, and again after
		// reset().
		return (UDDIBrowser.UDDIResult)controller.getAttribute("WebSerivceNodeEditor.uddiResult");
	}

}
