package com.obvelor.lisa.vse.stateful.protocol.tcp;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.DelimiterInfo;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.SupportsCustomField;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.TCPDelimiter;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.VSERecorderAction;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.util.swing.TextMessage;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Step in the Wizard that lets the user choose the request and response
 * delimiters.
 */
public class TCPConnectionPanel2 extends WizardStep implements ActionListener {

	// Constants. ----------------------------

	private static final TextMessage header = new TextMessage(ModuleLegacy.resources.get("vse.recorder.tcp.delimiter.header"), true);

	/**
	 * Shared sentinel entry offered first in both combo boxes during configuration; save
	 * recognizes it by reference and turns it into a null delimiter rather than calling
	 * createDelimiter.
	 */
	private static final DelimiterInfo TCP_AUTO_DETECT_DELIMITER = new DelimiterInfo(null, ModuleVSE.resources.get("AutoDetectDelimiter.description"), true, true, false, null);

	// Internal State. --------------------------

	/** Logger instance for logging. */
	private static Logger log = LoggerFactory.getLogger(TCPConnectionPanel2.class);

	private RecordingWizard wizard;
	private TCPProtocolHandler protocolHandler;
	// Components. ---------------------------------

	private JComboBox requestDelimiterBox;
	private JComboBox responseDelimiterBox;
	private JLabel requestCustomFieldLabel;
	private JTextField requestCustomField;
	private JLabel responseCustomFieldLabel;
	private JTextField responseCustomField;
	private WizardPhase wizardPhase;
	// Constructors. ----------------------------

	/**
	 * Create a TCPConnectionPanel2.
	 * 
	 * @param wizard
	 * @param protocolHandler
	 * @param wizardPhase - Holds a value indicating which type of wizard is
	 *            being used. This panel will be skipped in FINALIZE mode if
	 *            pre-recording delimiters were configured.
	 */
	public TCPConnectionPanel2(RecordingWizard wizard, TCPProtocolHandler protocolHandler, WizardPhase wizardPhase) {
		this.wizard = wizard;
		this.protocolHandler = protocolHandler;
		this.wizardPhase = wizardPhase;
		setup();
	}

	// WizardStep overrides. -------------------------------

	/**
	 * Setup this panel.
	 */
	@NonNls
	// code contains display strings that should not be reformatted/extracted.
	private void setup() {
		setLayout(new ExpressionLayout("TCPConnectionPanel2"));

		requestCustomFieldLabel = new JLabel("", SwingConstants.RIGHT);
		requestCustomField = new JTextField();

		responseCustomFieldLabel = new JLabel("", SwingConstants.RIGHT);
		responseCustomField = new JTextField();

		DelimiterInfo[] requestDelimiters = DelimiterInfo.getRequestDelimiters();
		DelimiterInfo[] responseDelimiters = DelimiterInfo.getResponseDelimiters();

		// Auto-detect is only offered when a recording step follows the configuration phase.
		if (wizardPhase == WizardPhase.CONFIGURATION && wizard.willDoRecordingStep()) {
			// Add an "AutoDetectDelimiter" delimiter
			List<DelimiterInfo> reqDelimsAsList = new LinkedList<DelimiterInfo>(Arrays.asList(requestDelimiters));
			// Inserted at index 0 so it becomes the initial combo selection, which also decides
			// whether the custom fields start visible.
			reqDelimsAsList.add(0, TCP_AUTO_DETECT_DELIMITER);
			requestDelimiters = reqDelimsAsList.toArray(new DelimiterInfo[reqDelimsAsList.size()]);

			List<DelimiterInfo> rspDelimsAsList = new LinkedList<DelimiterInfo>(Arrays.asList(responseDelimiters));
			rspDelimsAsList.add(0, TCP_AUTO_DETECT_DELIMITER);
			responseDelimiters = rspDelimsAsList.toArray(new DelimiterInfo[rspDelimsAsList.size()]);
		}

		requestDelimiterBox = new JComboBox(requestDelimiters);
		requestDelimiterBox.addActionListener(this);

		responseDelimiterBox = new JComboBox(responseDelimiters);
		responseDelimiterBox.addActionListener(this);

		add("reqdelimiterlabel", new JLabel(ModuleLegacy.resources.get("vse.recorder.tcp.connection.request.delimiter"), SwingConstants.RIGHT));
		add("reqdelimiters", requestDelimiterBox);
		add("reqcustfieldlbl", requestCustomFieldLabel);
		add("reqcustfield", requestCustomField);
		add("separator2", new JSeparator(SwingConstants.HORIZONTAL));

		add("rspdelimiterlabel", new JLabel(ModuleLegacy.resources.get("vse.recorder.tcp.connection.response.delimiter"), SwingConstants.RIGHT));
		add("rspdelimiters", responseDelimiterBox);
		add("rspcustfieldlbl", responseCustomFieldLabel);
		add("rspcustfield", responseCustomField);

		// Sets the initial field visibility from the default selections before the panel is first
		// displayed.
		toggleRequestDelimiterFields();
		toggleResponseDelimiterFields();

		setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
	}

	/**
	 * {@inheritDoc} <br>
	 * Update the fields on this panel as necessary.
	 */
	@Override
	public void activate() {
		// In FINALIZE the step is skipped only when both pre-recording delimiters are set; if
		// either is null the panel is shown and refilled from the current delimiters.
		if (wizardPhase == WizardPhase.FINALIZE) {
			if (protocolHandler.getPreRecordingRequestDelimiter() != null && protocolHandler.getPreRecordingResponseDelimiter() != null) {
				// Pre-recording delimiters are defined - do not show this step in the Wizard.
				wizard.skipMe();
				return;
			}
		}

		TCPDelimiter reqDelim = protocolHandler.getRequestDelimiter();

		if (reqDelim != null) {
			DelimiterInfo reqDelimInfo = DelimiterInfo.getDelimiterInfo(reqDelim);

			if (reqDelimInfo != null) {
				requestDelimiterBox.setSelectedItem(reqDelimInfo);
				mapDelimiterFieldsToUIFields(reqDelim, requestDelimiterBox, requestCustomField);
			} else {
				// A delimiter with no matching DelimiterInfo leaves the previous combo selection
				// and custom text unchanged.
				log.warn("Could not find DelimiterInfo for " + protocolHandler.getRequestDelimiter().getClass().getName());
			}
		}

		TCPDelimiter resDelim = protocolHandler.getResponseDelimiter();

		if (resDelim != null) {
			DelimiterInfo resDelimInfo = DelimiterInfo.getDelimiterInfo(resDelim);

			if (resDelimInfo != null) {
				responseDelimiterBox.setSelectedItem(resDelimInfo);
				mapDelimiterFieldsToUIFields(resDelim, responseDelimiterBox, responseCustomField);
			} else {
				log.warn("Could not find DelimiterInfo for " + protocolHandler.getResponseDelimiter().getClass().getName());
			}
		}
	}

	/**
	 * Gets the wizard header component.
	 */
	public Component getHeaderComponent() {
		return header.getComponent();
	}

	/**
	 * {@inheritDoc}<br>
	 * Push the delimiter value from the UI into the protocol handler.
	 */
	@Override
	public boolean save() {
		TestExec testExec = wizard.getTestExec();

		DelimiterInfo selectedReqDelim = (DelimiterInfo) requestDelimiterBox.getSelectedItem();
		TCPDelimiter reqDelim = null;

		// The auto-detect entry is compared by identity, so it only matches the shared constant
		// inserted in setup; choosing it leaves the delimiter null, which validateDelimiter
		// accepts and the handler receives as null.
		if (selectedReqDelim != TCP_AUTO_DETECT_DELIMITER) {
			reqDelim = selectedReqDelim.createDelimiter();

			// Visibility stands for whether the selected delimiter has an additional field, so
			// hidden text left over from an earlier selection is never applied.
			if (requestCustomField.isVisible()) {
				String s = requestCustomField.getText();
				// The typed text goes through the test state before configuring, so it may contain
				// property references.
				reqDelim.configure(testExec.parseInState(s));
			}
		}

		DelimiterInfo selectedRspDelim = (DelimiterInfo) responseDelimiterBox.getSelectedItem();
		TCPDelimiter rspDelim = null;

		if (selectedRspDelim != TCP_AUTO_DETECT_DELIMITER) {
			rspDelim = selectedRspDelim.createDelimiter();

			if (responseCustomField.isVisible()) {
				String s = responseCustomField.getText();
				rspDelim.configure(testExec.parseInState(s));
			}
		}

		// Both delimiters are validated before either is stored, so a failure leaves the handler
		// unchanged and keeps the wizard on this step; the request error is reported first and the
		// response is then not checked.
		if (validateDelimiter(reqDelim) && validateDelimiter(rspDelim)) {
			protocolHandler.setRequestDelimiter(reqDelim);
			protocolHandler.setResponseDelimiter(rspDelim);

			// Update the pre-recording delimiters, in case the user arrives at the
			// Finalize step and chooses not to record.
			protocolHandler.setPreRecordingRequestDelimiter(reqDelim);
			protocolHandler.setPreRecordingResponseDelimiter(rspDelim);

			return true;
		}

		return false;
	}

	/**
	 * Validate the given delimiter.
	 *
	 * @param delim TCPDelimiter to validate.
	 * @return boolean for if the callers can continue with the Delimiter
	 */
	private boolean validateDelimiter(TCPDelimiter delim) {
		// Null, the auto-detect choice, counts as valid; any non-null message from validate is
		// shown to the user and fails the check.
		boolean validated = true;

		if (delim != null) {
			final String message = delim.validate();
			if (message != null) {
				LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, message);
				validated = false;
			}
		}

		return validated;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == requestDelimiterBox) {
			toggleRequestDelimiterFields();
			// Focus moves to the custom field even when the new selection hides it.
			requestCustomField.grabFocus();
		} else if (event.getSource() == responseDelimiterBox) {
			toggleResponseDelimiterFields();
			responseCustomField.grabFocus();
		}
	}

	/**
	 * Show the selected response delimiter's custom field, if it has one.
	 */
	private void toggleResponseDelimiterFields() {
		DelimiterInfo di = (DelimiterInfo) responseDelimiterBox.getSelectedItem();

		// Only the first additional field is shown; any later entries in the list have no UI.
		if (di.getAdditionalFields() != null && !di.getAdditionalFields().isEmpty()) {
			responseCustomFieldLabel.setText(di.getAdditionalFields().get(0));
			responseCustomFieldLabel.setVisible(true);
			responseCustomField.setVisible(true);
		} else {
			responseCustomFieldLabel.setVisible(false);
			responseCustomField.setVisible(false);
		}
	}

	/**
	 * Show the selected request delimiter's custom field, if it has one.
	 */
	private void toggleRequestDelimiterFields() {
		DelimiterInfo di = (DelimiterInfo) requestDelimiterBox.getSelectedItem();

		if (di.getAdditionalFields() != null && !di.getAdditionalFields().isEmpty()) {
			requestCustomFieldLabel.setText(di.getAdditionalFields().get(0));
			requestCustomFieldLabel.setVisible(true);
			requestCustomField.setVisible(true);
		} else {
			requestCustomFieldLabel.setVisible(false);
			requestCustomField.setVisible(false);
		}
	}

	/**
	 * Pull the custom field from the delimiter and store it in the given JTextField.
	 *
	 * @param delimiter TCPDelimiter to pull from.
	 * @param comboBox JComboBox to store the delimiter in.
	 * @param textField JTextField to store custom value in.
	 */
	private void mapDelimiterFieldsToUIFields(TCPDelimiter delimiter, JComboBox comboBox, JTextField textField) {
		if (delimiter == null) {
			return;
		}

		DelimiterInfo di = DelimiterInfo.getDelimiterInfo(delimiter);

		// Selects the item again even though activate already did, so callers need not select it
		// themselves.
		comboBox.setSelectedItem(di);

		// Delimiters without a custom field leave the text field as it was.
		if (delimiter instanceof SupportsCustomField) {
			textField.setText(((SupportsCustomField) delimiter).getCustomFieldAsString());
		}
	}

}
