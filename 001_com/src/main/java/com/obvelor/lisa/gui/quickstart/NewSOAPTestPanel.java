/*
 * Builds a quick-start panel that turns a SOAP endpoint URL, an optional SOAP action, a raw
 * request envelope and optional expected XML into a test case holding one raw SOAP step.
 * createContentPanel creates the widgets held in the four fields, so it must run before activate,
 * isEditorValid, createProjectDocument or reset use them. activate may prefill the request from
 * the clipboard, isEditorValid gates creation, createProjectDocument assembles the test case from
 * the field values, and reset clears the form for the next use.
 */
package com.obvelor.lisa.gui.quickstart;

import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.repo.ConfigEditSession;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.ws.RawSOAPNode;
import com.obvelor.lisa.xml.xmldiff.assertion.GraphicalXMLDiffAssertion;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.DividerSetter;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.obvelor.util.text.RegexUtil;

import java.awt.BorderLayout;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final class NewSOAPTestPanel extends NewProjectFilePanel {
	
	protected static Log log = LogFactory.getLog(NewSOAPTestPanel.class.getName());

	/**
	 * (?s) lets . cross newlines, and the leading and trailing .* let a prefixed tag such as
	 * <soapenv:Envelope> sit anywhere in multi-line clipboard text.
	 */
	private static final Pattern ENVELOPE_PATTERN = Pattern.compile("(?s).*<.*:Envelop.*>.*");
	private PrefillCombo soapServerURL;
	private PrefillCombo soapAction;
	private JTextArea request;
	private JTextArea match;
	
	NewSOAPTestPanel() {
		super("Tests", ".tst");
	}

	 @Override
	protected final JPanel createContentPanel() {
		JPanel content = this.createPanel(new ExpressionLayout("NewSOAPTestPanel"), false);
		JPanel requestPanel = this.createPanel(new BorderLayout(), false);
		JPanel matchPanel = this.createPanel(new BorderLayout(), false);

		soapServerURL = new PrefillCombo("ws.url.key", null, null, LisaPrefs.getLisaPrefsObj(), false, null);
		soapAction = new PrefillCombo("wsa.action", null, null, LisaPrefs.getLisaPrefsObj(), false, null);
		request = new JTextArea();
		match = new JTextArea();

		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, requestPanel, matchPanel);

		// tweak components and fill panels
		soapAction.setWidth(10);
		clearOpacity(soapServerURL.getComponent());
		clearOpacity(soapAction.getComponent());
		requestPanel.add(ClientUtils.makeTitleLabel(ModuleLegacy.resources.get("qsp.raw.soap.envelop")), BorderLayout.NORTH);
		requestPanel.add(request, BorderLayout.CENTER);
		matchPanel.add(ClientUtils.makeTitleLabel(ModuleLegacy.resources.get("qsp.raw.soap.match")), BorderLayout.NORTH);
		matchPanel.add(match, BorderLayout.CENTER);
		split.setContinuousLayout(true);
		split.setOneTouchExpandable(true);
		
		// add it all
		content.add("urlLabel", new JLabel(ModuleLegacy.resources.get("qsp.raw.soap.url"), SwingConstants.RIGHT));
		content.add("url", soapServerURL.getComponent());
		content.add("actionLabel", new JLabel(ModuleLegacy.resources.get("qsp.raw.soap.action"), SwingConstants.RIGHT));
		content.add("action", soapAction.getComponent());
		content.add("split", split);
		split.addComponentListener(new DividerSetter(0.6));
		return content;
	}

	 @Override
	public void activate() {
		// Any clipboard failure, such as no string flavor or an unavailable clipboard, is caught
		// below and simply leaves the request area as it was.
		Clipboard clipboard = getToolkit().getSystemClipboard();
		String text = null;
		try {
			Object object = clipboard.getData(DataFlavor.stringFlavor);
			if (object instanceof String) {
				text = (String) object;
				// Text that does not look like a SOAP envelope is dropped, so unrelated clipboard
				// content never overwrites the request.
				if (!RegexUtil.isMatch(ENVELOPE_PATTERN, text)) {
					text = null;
				}
			}
		} catch (Throwable th) {
			text = null;
		}
		if (text != null) {
			request.setText(text);
		}
		// Focus goes to the URL because it is the first field isEditorValid checks.
		soapServerURL.requestFocus();
	}

	 @Override
	protected final String isEditorValid() {
		// Checks run in order and return the first message: URL, then request, then target file;
		// SOAP action and match text may be empty.
		if (StrUtil.isEmpty(soapServerURL.getText())) {
			return ModuleLegacy.resources.get("qsp.raw.soap.missing.url");
		} else if (StrUtil.isEmpty(request.getText())) {
			return ModuleLegacy.resources.get("qsp.raw.soap.missing.request");
		} else if (getSpecifiedFile() == null) {
			return ModuleLegacy.resources.get("qsp.raw.soap.missing.file");
		}
		return null;
	}

	 @Override
	protected final IWriteXML createProjectDocument(Project project, String testCaseName) {
		TestCase testCase = new TestCase(testCaseName);

		// create the node to put into the test case
		RawSOAPNode step = createSOAPCallStep(project);
		// Empty match text means the step gets no assertion.
		String matchXML = match.getText();
		testCase.setProjectRoot(project.getAbsoluteProjectPath());

		// if match XML was specified then add an assertion
		if (!StrUtil.isEmpty(matchXML)) {
			// The user's match text is the control XML; the test side is the literal string
			// {{LASTRESPONSE}}, passed through unchanged.
			createXmlDiffAssert(step, matchXML, "{{LASTRESPONSE}}");
		}
		try {
			// Index -1 is passed as the position; if adding fails, the trace is printed and the
			// test case is still returned, just without the step.
			testCase.addNode(-1, step);
		} catch (Throwable th) {
			th.printStackTrace();
		}
		return testCase;
	}
	
	/**
	 * Create a step that will be executed to invoke the SOAP web service.
	 * @param project project to get URL from
	 * @return the node to place in the final test case
	 */
	@NonNls
	private RawSOAPNode createSOAPCallStep(Project project) {
		RawSOAPNode step = new RawSOAPNode();
		String url;
		// try-with-resources closes the edit session once the URL has been converted, even if
		// conversion throws.
		try (ConfigEditSession session = new ConfigEditSession(project)) {
			// The typed URL is trimmed first, so leading or trailing spaces never reach the step's
			// base URL.
			url = session.toUrlWithProperties(soapServerURL.getText().trim(), "WSSERVER", "WSPORT");
		}
		
		step.setName(ModuleCore.resources.get("autogen.gui.quickstart.NewSOAPTestPanel.str.10"));
		step.setBaseURL(url);
		step.setSoapAction(soapAction.getText());
		step.setContentType("text/xml; charset=UTF-8");
		step.setSoapRequest(request.getText());
		// The else path points at the node named "end".
		step.setElseNode("end");
		return step;
	}

	/**
	 * Create an XML diff assert to try and verify our SOAP call.
	 * @param step the soap call step
	 * @param controlXML the control XML
	 * @param testXML the test XML
	 */
	private void createXmlDiffAssert(RawSOAPNode step, String controlXML, String testXML) {
		GraphicalXMLDiffAssertion assertion = GraphicalXMLDiffAssertion.graphicalXMLDiffAssertFactory(
				controlXML, testXML, null, 
				GraphicalXMLDiffAssertion.AssertType.SAME, 
					ModuleCore.resources.get("autogen.gui.quickstart.NewSOAPTestPanel.str.11"), 
					ModuleCore.resources.get("autogen.gui.quickstart.NewSOAPTestPanel.str.12"), 
				"fail");
		// The assertion is built with type SAME and the node name "fail", then has assertTrue set
		// to false before it is attached to the step.
		assertion.setAssertTrue(false);
		step.getAssertions().add(assertion);
	}

	@Override
    protected void reset() {
        // Current entries are saved before the fields are nulled; in the reverse order the typed
        // values would be cleared before they could be saved.
        soapServerURL.saveCurrentEntry();
        soapAction.saveCurrentEntry();
        soapServerURL.setText(null);
        soapAction.setText(null);
        request.setText(null);
        match.setText(null);
        // Subclass fields are cleared first and the parent's reset runs last.
        super.reset();
    }

	 @Override
	boolean shouldBeIncluded() {
		// The panel is offered only when the current user may perform the new-test-case activity.
		return LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_TEST_CASE, false);
	}

}
