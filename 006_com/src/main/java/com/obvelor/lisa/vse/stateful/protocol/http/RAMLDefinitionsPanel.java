package com.obvelor.lisa.vse.stateful.protocol.http;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.VSERecorderAction;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.TextMessage;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * Wizard step that gets the RAML selection and the listen port from the user.
 */

public class RAMLDefinitionsPanel extends WizardStep {

	private static final long serialVersionUID = 3083022635788912722L;

	// preferences key for receiving port setting
	public static final String LISTEN_PORT_KEY = "vse.http.recorder.HttpConnectionPanel.listen";

	// default receiver port
	public static final String[] DEF_LISTEN_PORTS = {"8001"};

	@NonNls
	private static final TextMessage header = new TextMessage(ModuleVSE.resources.get("RAMLDefinitionsPanel.Header"), true);

	private RecordingWizard wizard;

	// GUI Components
	private RAMLPanel ramlPanel;
	private JLabel portLabel;
	private PrefillCombo listenPort;

	// Protocol helper responsible for receiving/finishing model
	private FromRAMLProtocolHandler protocolHandler;

	public RAMLDefinitionsPanel(RecordingWizard wizard, FromRAMLProtocolHandler protocolHandler) {
		this.wizard = wizard;
		this.protocolHandler = protocolHandler;

		setLayout(new ExpressionLayout());

		ramlPanel = new RAMLPanel();
		portLabel = new JLabel(ModuleVSE.resources.get("RAMLDefinitionsPanel.Label.Listen.Port"), JLabel.RIGHT);
		listenPort = new PrefillCombo(LISTEN_PORT_KEY, null, DEF_LISTEN_PORTS, LisaPrefs.getLisaPrefsObj(), true, null);
		// This replaces whatever the combo prefilled. activate may replace it again with the
		// handler's port.
		listenPort.setText("8001");

		setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
		add(ramlPanel, "name ='ramlPanel'; place: rx = parent.rx; by = (listenPortLabel.y - 4) | parent.by");
		add(portLabel, "name ='listenPortLabel'; h = max(h, listenPort.h); size: y = ramlPanel.by + 4; place: y = parent.by - h");
		add(listenPort.getComponent(), "name = 'listenPort'; x = listenPortLabel.rx + 4; y = listenPortLabel.y; h = listenPortLabel.h; place: rx = parent.rx");
	}

	@Override
	public void activate() {
		// non-null model name/file means the user has opened existing model
		boolean haveModelName = !StrUtil.isEmpty(wizard.getRecordingSession().getModelFileName());

		// show/hide capture port
		portLabel.setVisible(haveModelName);
		// Visibility of the port field also decides whether isEditorValid checks the port and
		// whether save reads and stores it.
		listenPort.getComponent().setVisible(haveModelName);

		if (protocolHandler != null) {
			// A handler port of 0 is treated as unset, so the current text is kept.
			if (protocolHandler.getListenPort() != 0) {
				listenPort.setText(String.valueOf(protocolHandler.getListenPort()));
			}

			this.ramlPanel.display(this.protocolHandler);
		}
	}

	/**
	 * a header component
	 *
	 * @return the header component
	 */
	public Component getHeaderComponent() {
		return header.getComponent();
	}

	/**
	 * Checks the RAML selection and, when shown, the listen port.
	 *
	 * @return an error message, or null when the input is valid
	 */
	protected String isEditorValid() {

		String problem = ramlPanel.isEditorValid();
		if (problem == null) {
			// A hidden port field is never validated.
			if (listenPort.getComponent().isVisible()) {
				// Unparseable text maps to -1 and fails the range check, as do 0 and anything
				// above 65535. For example, "abc" gives -1 and "70000" is rejected.
				int capturePort = StrUtil.safeIntValue(listenPort.getText(), -1);
				if (capturePort < 1 || capturePort > 65535) {
					problem = ModuleVSE.resources.get("HttpTransportProtocolUiHelper.Error.Bad.Port");
				}
			}
		}
		return problem;
	}

	/**
	 * Save data for future recording sessions.
	 *
	 * @return true if the data was valid and saved
	 */
	@Override
	public boolean save() {

		String message = isEditorValid();

		if (message == null) {

			try {
				// receiver port can be changed only when a model is opened
				int capturePort = -1;
				if (listenPort.getComponent().isVisible()) {
					capturePort = StrUtil.safeIntValue(listenPort.getText(), -1);
					// The port is stored in preferences before configure runs, so it stays saved
					// even if configure then fails.
					listenPort.saveCurrentEntry();
				}
				protocolHandler.configure(this.ramlPanel, capturePort); // existing/newly loaded model

				return true;

			}
			catch (IllegalArgumentException iae) {
				// An IllegalArgumentException from configure is reported as the port being in use.
				// Any other exception is shown with its own message.
				LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, ModuleVSE.resources.get("RAMLDefinitionsPanel.Error.Port.In.Use"), iae);
				return false;
			}
			catch (Exception e) {
				LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, e.getMessage(), e);
				return false;
			}

		} else {
			// Validation errors are shown against the wizard rather than this panel.
			LisaGuiPanel.errorMsg(wizard, VSERecorderAction.TITLE, message);
			return false;
		}
	}

	public RAMLPanel getRamlPanel() {
		return ramlPanel;
	}

}
