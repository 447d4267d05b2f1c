/*
 * Stores an ordered list of CICS request actions, applies it to each request, and exposes it
 * through a wizard step, a lazily built editor panel and XML. Once the editor is created, it holds
 * the working copy: display reloads it from the list, isEditorValid checks it and save replaces
 * the list with its contents.
 */
package com.obvelor.lisa.vse.stateful.protocol.cics;

import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.w3c.dom.Element;

/**
 * Data protocol that applies a list of {@link CICSRDPHAction}s to each VSE
 * request to set its body from parts of the recorded CICS request.
 */
public final class CICSRequestDPH extends DataProtocol {
	private static final String ACTIONS_TAG = "actions";
	private static final String ACTION_TAG = "action";

	/**
	 * Replaced rather than copied by setActionList and save; initialize appends to it.
	 */
	private List<CICSRDPHAction> actions;

	public CICSRequestDPH() {
		actions = new ArrayList<>();
	}

	List<CICSRDPHAction> getActionList() {
		return actions;
	}

	/**
	 * @param actions The list of actions
	 */
	void setActionList(List<CICSRDPHAction> actions) {
		this.actions = actions;
	}
	@Override
	public WizardStep[] getWizardSteps(RecordingWizard wizard,
			WizardPhase phase) {
		// Offers the wizard panel only in the session-ID phase; every other phase gets null.
		return phase == WizardPhase.SESSION_ID ?
			new WizardStep[] { new CICSRDPHWizardPanel(wizard, this) } : null;
	}
	@Override
	public void updateRequest(Request request) {
		if (actions != null) {
			// Actions run in list order and each one may set the body, so when two actions match,
			// the body set by the later one is the one left on the request.
			for (CICSRDPHAction action : actions) action.applyUpdate(request);
		}
	}

	//
	// ---------------------------------------------------------------------
	// custom editor
	// ---------------------------------------------------------------------
	//
	private CICSRDPHEditor editor;
	@Override
	public JPanel getCustomEditor(Controller controller) {
		// Built once and then reused; later calls return the same panel, and display keeps it in
		// step with the list.
		if (editor == null) editor = new CICSRDPHEditor(actions);
		return editor;
	}
	@Override
	public void display() {
		if (editor != null) editor.setActions(actions);
	}
	@Override
	public String isEditorValid() {
		// Null, meaning no problem, when the editor was never opened.
		return editor == null ? null : editor.isEditorValid();
	}
	@Override
	public void save() {
		if (editor != null) actions = editor.getActions();
	}

	//
	// ---------------------------------------------------------------------
	// from XML
	// ---------------------------------------------------------------------
	//
	@Override
	public void initialize(Element source) {
		Element actionsElement = XMLUtils.findChildElement(source,
			ACTIONS_TAG);
		if (actionsElement != null) {
			Element[] elements = XMLUtils.findChildElements(
				actionsElement, ACTION_TAG);
			for (Element child : elements) {
				// Each child's text is the action's toString form; for example, "COMMAREA||" is a
				// default action with no match operation.
				actions.add(new CICSRDPHAction(XMLUtils.getChildText(child)));
			}
		}
	}
	//
	// ---------------------------------------------------------------------
	// to XML
	// ---------------------------------------------------------------------
	//
	@Override
	public void writeSubXML(PrintWriter out) {
		super.writeSubXML(out);
		// An empty list writes no actions element, and initialize reads that back as no actions.
		if (actions != null && actions.size() > 0) {
			XMLUtils.streamOpenTag(out, ACTIONS_TAG);
			for (CICSRDPHAction action : actions) {
				XMLUtils.streamTagAndChild(out, ACTION_TAG, action.toString());
			}
			XMLUtils.streamCloseTag(out, ACTIONS_TAG);
		}
	}
}
