/*
 * Holds one WS-Security configuration, a WSS4JInfo taken from an internal NxWSStep, that
 * subclasses apply to message bodies, and lets users edit and persist it. The configuration is
 * read from and written to a wssInfo1 child element. It is edited either through a lazily built
 * editor panel or through a wizard page shown in the configuration phase. processWSS runs a body
 * through the step's executeCall with a given configuration. Subclass constructors set the default
 * headers, and subclasses decide when processWSS is called and whether security is stripped.
 */
package com.obvelor.lisa.ws.vs;

import com.obvelor.lisa.dynexec.axis.CallWrapper;
import com.obvelor.lisa.dynexec.axis.WSS4JInfo;
import com.obvelor.lisa.dynexec.axis.WSS4JInfoEditor;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.lisa.ws.nx.NxWSStep;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.TextMessage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.PrintWriter;

import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public abstract class WSS4JDataProtocolHandler extends DataProtocol {
	protected static final Log log = LogFactory.getLog("com.obvelor.lisa.ws.vs.WSS4JRequestDataProtocolHandler");
	
	private static final String WSS_INFO1 = "wssInfo1";
	/**
	 * Must stay declared before wssInfo, since field initializers run in order and wssInfo is read
	 * from this step.
	 */
	NxWSStep nxWSStep = new NxWSStep();
	WSS4JInfo wssInfo = nxWSStep.getSecurityInfo();
	private WSS4JInfoEditor editor;
	private String wizardInstructions;
	
	protected WSS4JDataProtocolHandler(String wizardInstructions) {
		// Flags the step's transport as dont-send before any processWSS call uses the step.
		nxWSStep.getTransportInfo().setDontSend(true);
		this.wizardInstructions = wizardInstructions;
	}
	
	public void initialize(Element e) {
		Element child = XMLUtils.findChildElement(e, WSS_INFO1);
		// Without a wssInfo1 child, the defaults set by the subclass constructor remain in place.
		if (child != null) {
			wssInfo.set(child);
		}
	}

	public void writeSubXML(PrintWriter pw) {
		XMLUtils.streamOpenTag(pw, WSS_INFO1);
		wssInfo.writeXML(pw);
		XMLUtils.streamCloseTag(pw, WSS_INFO1);
	}

		
	public JPanel getCustomEditor(Controller controller) {
		// The editor is built once and reused; until then display and save do nothing and
		// isEditorValid returns null.
		if (editor == null) {
			editor = new WSS4JInfoEditor(controller.getTestNode().getTestCaseInfo());
		}
		return editor;
	}
	
	public void display() {
		if (editor != null) {
			editor.display(wssInfo);
		}
	}
	
	public void save() {
		if (editor != null) {
			editor.save(wssInfo);
		}
	}
	
	public String isEditorValid() {
		if (editor != null) {
			return editor.isEditorValid();
		}
		return null;
	}

	public WizardStep[] getWizardSteps(RecordingWizard wizard, WizardPhase phase) {
		switch (phase) {
		case CONFIGURATION:
			return new WizardStep[] {new WSSDataPanel(wizard, wssInfo, wizardInstructions)};
		default:
			return super.getWizardSteps(wizard, phase);
		}
	}
	
	/**
	 * Returns the formatted SOAP response of the call, or null when executeCall returns null or
	 * throws, so callers can keep the original body. The stripSecurity flag is written into the
	 * WSS4JInfo passed in and stays set after the call.
	 */
	protected static String processWSS(String bodyText, NxWSStep nxWSStep, WSS4JInfo wssInfo, TestExec testExec, boolean stripSecurity) {
		try {
			wssInfo.setStripSecurity(stripSecurity);
			
			CallWrapper call = nxWSStep.executeCall(
					testExec,
					"WSS DataProtocolHandler Filter", 
					"http://localhost", 
					bodyText, 
					wssInfo, false);
	
			if (call != null) {
				return call.getSoapResponseFormated();
			}
			log.debug("An error occurred processing operation from a soap request.  Assuming it's not soap.");
		} catch (Exception e) {
			log.error("Unable to process soap message", e);
		}
		return null;
	}
	
	/**
	 * Wizard page that edits the WSS4JInfo it is given in place; getWizardSteps passes the
	 * handler's own object, so saving here changes the configuration that processing later uses.
	 */
	protected class WSSDataPanel extends WizardStep {
		private WSS4JInfoEditor wss4jEditor;
		private WSS4JInfo editableWssInfo;
		private String wizardInstructions;

		public WSSDataPanel(RecordingWizard wizard, WSS4JInfo editableWssInfo, String wizardInstructions) {
			// Uses a fresh TestCaseInfo that carries only the wizard's TestExec, unlike
			// getCustomEditor, which takes the Controller's test case info.
			TestCaseInfo dummyInfo = new TestCaseInfo();
			dummyInfo.setTestExec(wizard.getTestExec());
			wss4jEditor = new WSS4JInfoEditor(dummyInfo);
			wss4jEditor.setPreferredSize(new Dimension(500,400));
			add(wss4jEditor,BorderLayout.CENTER);
			this.editableWssInfo = editableWssInfo;
			this.wizardInstructions = wizardInstructions;
		}
		
		public Component getHeaderComponent() {
			return new TextMessage(wizardInstructions, true).getComponent();
		}
		
		public void activate() {
			wss4jEditor.display(editableWssInfo);
		}
		
		/**
		 * Always reports success; nothing is checked before saving.
		 */
		public boolean save() {
			wss4jEditor.save(editableWssInfo);
			return true;
		}					
	};
}
