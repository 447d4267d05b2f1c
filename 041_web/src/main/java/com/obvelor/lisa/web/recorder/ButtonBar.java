/*
 * Builds the recorder's bottom bar: a proxy status icon on the left, and proxy settings, next step
 * and cancel buttons in the centre, whose visibility and labels follow the recorder's integer
 * mode. The constructor builds the components and then applies the current mode, and the buttons
 * delegate to the recorder's doNextStep and cancelRecording or open the proxy dialog. Callers
 * re-run refreshState after the mode changes, and it also updates the icon through deferred Swing
 * events.
 */
package com.obvelor.lisa.web.recorder;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.WebProxyCompEditor;
import com.obvelor.lisa.editor.WebProxyCompEditor.WebProxyPanel;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.ITKODialog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

class ButtonBar extends JPanel {
	private WebRecorder wr;
	private JButton nextStep = new JButton();
	private JButton showProxySettings;
	private JButton cancel;
	/**
	 * Supplied by the caller or, when null, created in setup; getProxySettings returns whichever
	 * is used.
	 */
	private WebProxyPanel proxyPanel;

	public final static ImageIcon proxUpIC = com.obvelor.lisa.core.ModuleLegacy.resources.getIcon("icon.recorder.proxup", new Object[0]);
	public final static ImageIcon proxInitIC = com.obvelor.lisa.core.ModuleLegacy.resources.getIcon("icon.recorder.proxinit", new Object[0]);
	public final static ImageIcon proxErrorIC = com.obvelor.lisa.core.ModuleLegacy.resources.getIcon("icon.recorder.proxerror", new Object[0]);
	/**
	 * The proxyStatus shows the user the status of the proxy.
	 */
	public JLabel proxyStatus = null;

	public ButtonBar(WebRecorder wr, WebProxyPanel proxyPanel) {
		this.wr = wr;
		this.proxyPanel = proxyPanel;
		setup();
		// setup must run first, because refreshState touches the buttons and the status label it
		// creates.
		refreshState();
	}

	public JButton getNextButton() {
		return nextStep;
	}

	private void setup() {
		if (proxyPanel == null) {
			proxyPanel = new WebProxyPanel(true);
		}

		JPanel buttons = new JPanel();
		setLayout(new BorderLayout(0, 0));
		setBorder(Borders.createGroupBox(null));
		// hook up our proxy status label
		proxyStatus = new JLabel();
		// Starts on the initial icon until refreshState queues the icon for the current mode.
		proxyStatus.setIcon(proxInitIC);
		proxyStatus.setOpaque(false);
		proxyStatus.setBorder(null);
		add(proxyStatus, BorderLayout.WEST);
		// params
		showProxySettings = new JButton(com.obvelor.lisa.core.ModuleLegacy.resources.get("editor.webrecorder.proxysettingsB", new String[0]));
		showProxySettings.setToolTipText(com.obvelor.lisa.core.ModuleLegacy.resources.get("editor.webrecorder.proxysettingshelp", new String[0]));
		showProxySettings.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				proxyPanel.doWeProxyDialog();
			}
		});
		buttons.add(showProxySettings);
		// next
		nextStep.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				wr.doNextStep();
			}
		});
		buttons.add(nextStep);
		// cancel
		cancel = new JButton(com.obvelor.lisa.core.ModuleLegacy.resources.get("editor.webrecorder.cancelB", new String[0]));
		cancel.setToolTipText(com.obvelor.lisa.core.ModuleLegacy.resources.get("editor.webrecorder.cancel", new String[0]));
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				wr.cancelRecording();
			}
		});
		ITKODialog.addEscToButton(cancel);
		buttons.add(cancel);
		add(buttons, BorderLayout.CENTER);
	}

	/**
	 * Mode trace: 0 shows proxy settings, cancel and the start-recording button; 1 and 4 hide
	 * settings but keep cancel and next step with their own labels; 2 hides settings and cancel,
	 * leaving the save-and-close button; 3 hides settings and next step, leaving only cancel. Any
	 * other value hides settings, shows cancel, and leaves next step and the icon as they were.
	 */
	public void refreshState() {
		int mode = wr.getMode();
		showProxySettings.setVisible(mode == 0);
		cancel.setVisible(mode != 2);
		switch (mode) {
		case 0:
			nextStep.setText(com.obvelor.lisa.core.ModuleLegacy.resources.get("editor.webrecorder.startrecording", new String[0]));
			nextStep.setToolTipText(com.obvelor.lisa.core.ModuleLegacy.resources.get("editor.webrecorder.startrecordinghelp", new String[0]));
			nextStep.setVisible(true);
			break;
		case 1:
			nextStep.setText(com.obvelor.lisa.core.ModuleLegacy.resources.get("editor.webrecorder.stopcounting", new String[0]));
			nextStep.setToolTipText(com.obvelor.lisa.core.ModuleLegacy.resources.get("editor.webrecorder.stopcountinghelp", new String[0]));
			nextStep.setVisible(true);
			break;
		case 2:
			nextStep.setText(com.obvelor.lisa.core.ModuleLegacy.resources.get("editor.webrecorder.saveclose", new String[0]));
			nextStep.setToolTipText(com.obvelor.lisa.core.ModuleLegacy.resources.get("editor.webrecorder.saveclosehelp", new String[0]));
			nextStep.setVisible(true);
			break;
		case 3:
			nextStep.setVisible(false);
			break;
		case 4:
			nextStep.setText(com.obvelor.lisa.core.ModuleLegacy.resources.get("editor.webrecorder.stop2edit", new String[0]));
			nextStep.setToolTipText(com.obvelor.lisa.core.ModuleLegacy.resources.get("editor.webrecorder.stop2edithelp", new String[0]));
			nextStep.setVisible(true);
			break;
		}
		setProxyStatusIconState(mode);
	}

	public WebProxyPanel getProxySettings() {
		return proxyPanel;
	}

	/**
	 * pretty simple. Let the user know the status of the proxy server with an
	 * icon.
	 */
	public void setProxyStatusIconState(int mode) {
		// Each case queues its update with invokeLater, so the icon changes after the current
		// event finishes even when called on the event thread. Modes 0, 2 and 4 show the initial
		// icon, 1 the up icon and 3 the error icon, and every case clears the tooltip.
		switch (mode) {
		case 0:
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					proxyStatus.setToolTipText(null);
					proxyStatus.setIcon(proxInitIC);
				}
			});
			break;
		case 1:
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					proxyStatus.setToolTipText(null);
					proxyStatus.setIcon(proxUpIC);
				}
			});
			break;
		case 2:
		case 4:
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					proxyStatus.setToolTipText(null);
					proxyStatus.setIcon(proxInitIC);
				}
			});
			break;
		case 3:
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					proxyStatus.setToolTipText(null);
					proxyStatus.setIcon(proxErrorIC);
				}
			});
			break;
		}
	}
}
