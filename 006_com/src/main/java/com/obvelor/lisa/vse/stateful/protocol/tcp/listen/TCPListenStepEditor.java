/*
 * Provides the Swing editor panel for a TCP listen step, moving values between its components and
 * the step held by the controller. Components are built lazily by setup on the first display call,
 * display then copies the step's values into them, and save writes them back. In between,
 * actionPerformed keeps the panel consistent: SSL fields are enabled and cleared with the SSL
 * checkbox, and the request charset is locked to the default charset unless the request is treated
 * as text. The chosen request delimiter decides whether one extra labelled text field is shown,
 * and that field's text configures the delimiter when saving.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp.listen;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.axis.WSS4JInfoEditor;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.DelimiterInfo;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.SupportsCustomField;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.TCPDelimiter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class TCPListenStepEditor extends CustomEditor implements ActionListener {

	@NonNls
	public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.tcp.listen.TCPListenStepEditor";

	private static final long serialVersionUID = -7216110666026027784L;

	private PrefillCombo listenPort, bindAddress;
	private JCheckBox useSSL;
	private PrefillCombo sslKeystoreFile;
	private JButton selectKeystoreFile;
	private JPasswordField sslKeystorePW;
	private JButton verifySSLInfo;
	private JCheckBox outputAsXML;
	private NodeListDropdown onExceptionStep;

	private JCheckBox treatRequestAsText;
	private JComboBox<Charset> requestCharset;
	private JComboBox requestDelimiterBox;
	private JLabel requestCustomFieldLabel;
	private JTextField requestCustomField;


	/**
	 * Returns null when the panel is valid, otherwise a localized message; an empty listen port is
	 * reported before an invalid on-exception step.
	 */
	@Override
	public String isEditorValid() {
		if (StrUtil.isEmpty(listenPort.getText())) {
			return ModuleLegacy.resources.get("vse.tcp.listen.editor.bad.listen.port");
		}

		if (!onExceptionStep.isNodeValid()) {
			return ModuleLegacy.resources.get("vse.tcp.listen.editor.bad.on.exception");
		}

		return null;
	}


	@Override
	public void display() {
		// A null listenPort means setup has not yet run; setup calls getController() to wire the
		// verify button, so a controller must already be set on the first display.
		if (listenPort == null) {
			setup();
		}

		TCPListenStepController controller = (TCPListenStepController) getController();
		TCPListenStep step = controller.getStep();

		listenPort.setText(step.getListenPort());
		bindAddress.setText(step.getBindAddress());

		useSSL.setSelected(step.isUseSSL());
		// Called before the keystore values are loaded, so its clearing of disabled fields does
		// not wipe them; the fields stay disabled but still show the step's stored file and
		// password.
		updateSSLFieldAvailability();
		sslKeystoreFile.setText(step.getSSLKeystoreFile());
		sslKeystorePW.setText(step.getSSLKeystorePW());
		// The checkbox is the inverse of the step's output-as-object flag, and save applies the
		// same inversion.
		outputAsXML.setSelected(!step.isOutputAsObject());
		// The node list is filled first so that the stored on-error name can be matched to an
		// entry.
		onExceptionStep.setList(controller.getTestCaseInfo().getNodes());
		onExceptionStep.setCurrElement(StrUtil.safeString(step.getOnError()));

		treatRequestAsText.setSelected(step.isTreatRequestAsText());
		// When the request is not treated as text, the combo shows the default charset whatever
		// the step holds, and save then writes that default back to the step.
		if(treatRequestAsText.isSelected()) {
			requestCharset.setEnabled(true);
			requestCharset.setSelectedItem(step.getRequestCharset());
		} else {
			requestCharset.setEnabled(false);
			requestCharset.setSelectedItem(Rules.getDefaultCharset());
		}

		// With no stored delimiter the combo keeps whatever it already shows; the custom field's
		// visibility is updated through the combo's action listener, not here.
		TCPDelimiter reqDelimiter = step.getRequestDelimiter();
		if(reqDelimiter != null) {
			requestDelimiterBox.setSelectedItem(reqDelimiter);
			mapDelimiterFieldsToUIFields(reqDelimiter, requestDelimiterBox, requestCustomField);
		}
	}


	@Override
	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();

		// Focus is requested on the custom field even when the new delimiter hides it.
		if (source == requestDelimiterBox) {
			toggleRequestDelimiterFields();
			requestCustomField.grabFocus();
		} else if (source == useSSL) {
			updateSSLFieldAvailability();
		} else if (source == selectKeystoreFile) {
			promptForKeystoreFile(this, sslKeystoreFile);
		} else if (source == treatRequestAsText){
			boolean treatAsText = treatRequestAsText.isSelected();
			requestCharset.setEnabled(treatAsText);

			// Turning text mode off resets the charset to the default, while turning it on keeps
			// the current selection.
			if(!treatAsText){
				requestCharset.setSelectedItem(Rules.getDefaultCharset());
			}
		}
	}


	private void toggleRequestDelimiterFields() {
		DelimiterInfo di = (DelimiterInfo) requestDelimiterBox.getSelectedItem();
		// Only the first additional field name is used, as the label text; a null or empty list
		// hides both the label and the field.
		if (di.getAdditionalFields() == null || di.getAdditionalFields().isEmpty()) {
			requestCustomFieldLabel.setVisible(false);
			requestCustomField.setVisible(false);
		} else {
			requestCustomFieldLabel.setText(di.getAdditionalFields().get(0));
			requestCustomFieldLabel.setVisible(true);
			requestCustomField.setVisible(true);
		}
	}


	/**
	 * Allows the user to select a keystore file.
	 * @param sslKeystoreFile The component to get/set the selection on.
	 */
	static void promptForKeystoreFile(Component owner, PrefillCombo sslKeystoreFile) {
		// Preselects the current text so the chooser opens at the file already entered.
		String fileName = sslKeystoreFile.getText();
		if (!StrUtil.isEmpty(fileName)) {
			keystoreFileChooser.setSelectedFile(new File(fileName));
		}
		if (keystoreFileChooser.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION) {
			File file = keystoreFileChooser.getSelectedFile();
			// Only an existing regular file is accepted; cancelling or picking anything else
			// leaves the combo text unchanged.
			if (file != null && file.isFile()) {
				try {
					fileName = file.getCanonicalPath();
					// The canonical path is rewritten relative to the current project's directory,
					// so a keystore inside the project is stored as a project-relative property
					// string.
					fileName = ProjectManager.convertPathToPropertyString(fileName,
							LisaFrame.getLisaMainPanel().getCurrentProject().getProjectDir().getCanonicalPath());
				}
				catch (IOException ioe) {
					// If either canonical path lookup fails, the plain absolute path is stored
					// instead.
					fileName = file.getAbsolutePath();
				}
				sslKeystoreFile.setText(fileName);
			}
		}
	}


	private void updateSSLFieldAvailability() {
		boolean ssl = useSSL.isSelected();
		sslKeystoreFile.setEnabled(ssl);
		selectKeystoreFile.setEnabled(ssl);
		sslKeystorePW.setEnabled(ssl);
		verifySSLInfo.setEnabled(ssl);

		// Unchecking SSL discards the keystore file and password; save also stores null for both
		// whenever SSL is off.
		if (!ssl) {
			sslKeystoreFile.setSelectedItem(null);
			sslKeystorePW.setText(null);
		}
	}


	private void setup() {
		JLabel keystoreFileLabel = new JLabel(ModuleLegacy.resources.get("vse.http.listen.editor.keystoreFile"), JLabel.RIGHT);
		JLabel keystorePWLabel = new JLabel(ModuleLegacy.resources.get("vse.http.listen.editor.keystorePW"), JLabel.RIGHT);


		// Each later add call passes a string key that this ExpressionLayout uses to position the
		// component.
		setLayout(new ExpressionLayout("TCPListenStepEditor"));

		listenPort = new PrefillCombo("lisa.vse.tcp.listen.port", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
		bindAddress = new PrefillCombo("lisa.vse.tcp.bind.address", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);

		useSSL = new JCheckBox(ModuleLegacy.resources.get("vse.http.listen.editor.useSSL"));
		sslKeystoreFile = new PrefillCombo("WSS4JInfoEditor.keystoreFile", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), false, null);
		sslKeystoreFile.setWidth(16);
		selectKeystoreFile = new JButton(ModuleLegacy.resources.get("vse.http.listen.editor.selectKeystore"));
		sslKeystorePW = new JPasswordField();
		verifySSLInfo = new JButton(ModuleLegacy.resources.get("vse.http.listen.editor.verifySSLInfo"));

		useSSL.addActionListener(this);
		selectKeystoreFile.addActionListener(this);
		// The verify listener is given the keystore combo and password field themselves, so it
		// checks whatever they hold when the button is clicked.
		verifySSLInfo.addActionListener(
			new WSS4JInfoEditor.KeystoreVerifyActionListener(
								new WSS4JInfoEditor.KeystoreLog(),
								((TCPListenStepController) getController()).getTestCaseInfo().getTestExec(),
								sslKeystoreFile,
								sslKeystorePW)
		);

		outputAsXML = new JCheckBox(ModuleLegacy.resources.get("vse.tcp.listen.editor.asXML"));
		onExceptionStep = new NodeListDropdown(false, true);

		// Only this checkbox, useSSL, selectKeystoreFile and requestDelimiterBox are routed to
		// actionPerformed; outputAsXML has no listener.
		treatRequestAsText = new JCheckBox("Treat request as text");
		treatRequestAsText.addActionListener(this);
		requestCharset = new JComboBox<Charset>();
		// Lists every charset the JVM supports, so display can select a stored Charset by
		// equality.
		for (Charset c : Charset.availableCharsets().values()) {
			requestCharset.addItem(c);
		}

		DelimiterInfo[] requestDelimiters = DelimiterInfo.getRequestDelimiters();
		requestDelimiterBox = new JComboBox<DelimiterInfo>(requestDelimiters);
		requestDelimiterBox.addActionListener(this);
		requestCustomFieldLabel = new JLabel("", JLabel.RIGHT);
		requestCustomField = new JTextField("");
		// Hidden until a delimiter with additional fields is selected.
		requestCustomFieldLabel.setVisible(false);
		requestCustomField.setVisible(false);

		listenPort.setWidth(8);
		bindAddress.setWidth(12);

		add("lpl", new JLabel(ModuleLegacy.resources.get("vse.tcp.listen.editor.listen.port"), JLabel.RIGHT));
		add("lp", listenPort.getComponent());
		add("bal", new JLabel(ModuleLegacy.resources.get("vse.tcp.listen.editor.bind.address"), JLabel.RIGHT));
		add("ba", bindAddress.getComponent());
		add("usc", useSSL);
		add("kfl", keystoreFileLabel);
		add("kf", sslKeystoreFile.getComponent());
		add("skf", selectKeystoreFile);
		add("kpwl", keystorePWLabel);
		add("kpw", sslKeystorePW);
		add("vks", verifySSLInfo);

		add("rcl", new JLabel("Request encoding:", JLabel.RIGHT));
		add("rc", requestCharset);
		add("delimLabel", new JLabel("Request Delimiter:", JLabel.RIGHT));
		add("delimField", requestDelimiterBox);
		add("custLabel", requestCustomFieldLabel);
		add("custField", requestCustomField);


		add("asXML", outputAsXML);
		add("asTxt", treatRequestAsText);
		add("oel", new JLabel(ModuleLegacy.resources.get("vse.tcp.listen.editor.on.exception"), JLabel.RIGHT));
		add("oe", onExceptionStep);
	}


	// ***************************************************************************
	// ******************************* SAVE **************************************
	// ***************************************************************************

	@Override
	public void save() {
		TCPListenStepController controller = (TCPListenStepController)getController();
		TCPListenStep step = controller.getStep();

		step.setListenPort(listenPort.getText());
		step.setBindAddress(bindAddress.getText());
		step.setOutputAsObject(!outputAsXML.isSelected());
		step.setOnError(onExceptionStep.getCurrentNodeName());

		boolean ssl = useSSL.isSelected();
		// With SSL off, the keystore file and password are both saved as null rather than their
		// previous values.
		String file = ssl ? sslKeystoreFile.getText() : null;
		step.setUseSSL(ssl);
		step.setSSLKeystoreFile(file);
		step.setSSLKeystorePW(ssl ? new String(sslKeystorePW.getPassword()) : null);

		// Conditional updating of request as text/binary
		step.setTreatRequestAsText(treatRequestAsText.isSelected());
		// The charset is saved even in binary mode, and in that case it is the default charset
		// forced by display or actionPerformed.
		step.setRequestCharset((Charset) requestCharset.getSelectedItem());

		// Request delimiter
		DelimiterInfo delimiterInfo = (DelimiterInfo) requestDelimiterBox.getSelectedItem();
		// A new delimiter is created on every save; the custom text is applied after it is stored
		// on the step, and only when the field is visible, otherwise the delimiter keeps its
		// creation defaults.
		TCPDelimiter reqDelim = delimiterInfo.createDelimiter();
		step.setRequestDelimiter(reqDelim);
		if(requestCustomField.isVisible()){
			String s = requestCustomField.getText();
			reqDelim.configure(s);
		}
	}

	/**
	 * File open dialog, for prompting for key stores.
	 */
	private static final JFileChooser keystoreFileChooser = new JFileChooser();

	/**
	 * Assigns to the comboBox a Delimiter based on the TCPDelimiter passed, attempting to get input from the selected Delimiter that was used to construct it
	 * @param delimiter
	 * @param comboBox
	 * @param textField
	 */
	private void mapDelimiterFieldsToUIFields(TCPDelimiter delimiter, JComboBox comboBox, JTextField textField) {
		if(delimiter == null){
			return;
		}

		// Maps the stored delimiter back to its DelimiterInfo for the combo, and restores the
		// custom text only for delimiters that implement SupportsCustomField.
		DelimiterInfo di = DelimiterInfo.getDelimiterInfo(delimiter);
		comboBox.setSelectedItem(di);
		if(delimiter instanceof SupportsCustomField)
			textField.setText(((SupportsCustomField) delimiter).getCustomFieldAsString());
	}

}
