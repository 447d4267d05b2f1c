package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.WebProxyCompanion;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Editor of a {@link WebProxyCompanion}: the proxy's hosts and ports for HTTP and HTTPS, the
 * hosts reached without it, and its account.
 */
public class WebProxyCompEditor extends CustomCompanionEditor {

	private static final long serialVersionUID = 1L;

	private CompanionController ctr;
	private WebProxyPanel panel;

	@Override
	protected void setCompanionInfo(TestCaseInfo tc, CompanionController comp) {
		ctr = comp;
	}

	private WebProxyCompanion getCompanion() {
		return (WebProxyCompanion) ctr.getCustomParameters();
	}

	public void display() {
		if (panel == null) {
			panel = new WebProxyPanel(false);
			setLayout(new BorderLayout());
			add(panel, BorderLayout.NORTH);
		}
		panel.display(getCompanion());
	}

	public String isEditorValid() {
		return panel.isEditorValid();
	}

	public void save() {
		panel.save(getCompanion());
	}

	/**
	 * Puts the proxy of the panel in the test case's web proxy companion, adding the companion
	 * when the test case has none.
	 */
	public static void generateWebProxyCompanion(TestCaseInfo tc, WebProxyPanel panel) {
		for (Object o : tc.companions) {
			if (o instanceof CompanionController && ((CompanionController) o).getCustomParameters() instanceof WebProxyCompanion) {
				panel.save((WebProxyCompanion) ((CompanionController) o).getCustomParameters());
				tc.setChanged(true);
				return;
			}
		}
		WebProxyCompanion wpc = new WebProxyCompanion();
		panel.save(wpc);
		CompanionController cc = new CompanionController();
		cc.migrate(tc, wpc);
		tc.companions.add(cc);
		tc.setChanged(true);
	}

	/**
	 * The settings of a web proxy. The recorder's panel remembers them between sessions.
	 */
	public static class WebProxyPanel extends JPanel {

		private static final long serialVersionUID = 1L;

		private static final String LAST_PROXY_STATE_KEY = "WebRecorder.webProxyPanel";

		private final boolean remember;
		private final JCheckBox useProxy = new JCheckBox(ModuleLegacy.resources.get("editor.webrecorder.useproxy"));
		private final JTextField host = new JTextField(ClientUtils.FW_MEDIUM);
		private final JTextField port = new JTextField(ClientUtils.FW_SMALL);
		private final JTextField nonHosts = new JTextField(ClientUtils.FW_LARGE);
		private final JTextField sslHost = new JTextField(ClientUtils.FW_MEDIUM);
		private final JTextField sslPort = new JTextField(ClientUtils.FW_SMALL);
		private final JTextField sslNonHosts = new JTextField(ClientUtils.FW_LARGE);
		private final JCheckBox simpleExcluded = new JCheckBox(ModuleLegacy.resources.get("editor.webproxy.excludesimple"));
		private final JTextField account = new JTextField(ClientUtils.FW_MEDIUM);
		private final JPasswordField credential = new JPasswordField(ClientUtils.FW_SMALL);

		/**
		 * @param remember recall the settings last used, and keep them when the dialog is closed
		 */
		public WebProxyPanel(boolean remember) {
			super(new GridBagLayout());
			this.remember = remember;
			GridBagHelper.addRow2GB(this, useProxy);
			GridBagHelper.addRow2GB(this, ModuleLegacy.resources.get("editor.webrecorder.proxyhostportL"), host, port);
			GridBagHelper.addRow2GB(this, ModuleLegacy.resources.get("editor.webproxy.nonhostsL"), nonHosts);
			GridBagHelper.addRow2GB(this, ModuleLegacy.resources.get("editor.webrecorder.sslproxyhostportL"), sslHost, sslPort);
			GridBagHelper.addRow2GB(this, ModuleLegacy.resources.get("editor.webproxy.sslnonhostsL"), sslNonHosts);
			GridBagHelper.addRow2GB(this, simpleExcluded);
			GridBagHelper.addRow2GB(this, ModuleLegacy.resources.get("editor.webrecorder.proxyhostacctcredL"), account, credential);
			if (remember)
				recall();
		}

		/**
		 * Shows the settings in a dialog; OK keeps them once they are valid.
		 */
		public void doWeProxyDialog() {
			final JDialog dlg = ITKODialog.makeDialog(TestCaseEditor.getCurrentRecorderFrame());
			final String title = ModuleLegacy.resources.get("editor.webrecorder.proxysettingstitle");
			dlg.setTitle(title);
			final OkCancelPanel okp = new OkCancelPanel();
			okp.getOk().addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String msg = isEditorValid();
					if (msg != null) {
						LisaGuiPanel.errorMsg(WebProxyPanel.this, title, msg);
						return;
					}
					if (remember)
						keep();
					dlg.dispose();
				}
			});
			okp.getCancel().addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dlg.dispose();
				}
			});
			JPanel whole = new JPanel(new BorderLayout());
			whole.add(this, BorderLayout.CENTER);
			whole.add(okp, BorderLayout.SOUTH);
			dlg.setContentPane(whole);
			SwingMisc.showDialogBox(TestCaseEditor.getCurrentRecorderFrame(), dlg, true);
		}

		/**
		 * @return null when the settings are valid, else the problem
		 */
		public String isEditorValid() {
			if (!useProxy.isSelected())
				return null;
			if (StrUtil.isEmpty(getHttpHost()) || StrUtil.isEmpty(getHttpPort()))
				return ModuleLegacy.resources.get("editor.webrecorder.needhostportMsg");
			if (TestExec.convertStateInt(getHttpPort(), -1) == -1)
				return ModuleLegacy.resources.get("editor.webrecorder.badportMsg");
			if (StrUtil.isEmpty(getHttpsHost()) || StrUtil.isEmpty(getHttpsPort()))
				return ModuleLegacy.resources.get("editor.webrecorder.needhostportSSLMsg");
			if (TestExec.convertStateInt(getHttpsPort(), -1) == -1)
				return ModuleLegacy.resources.get("editor.webrecorder.badsslportMsg");
			return null;
		}

		public boolean isProxyOn() {
			return useProxy.isSelected();
		}

		public String getHttpHost() {
			return host.getText().trim();
		}

		public String getHttpPort() {
			return port.getText().trim();
		}

		public String getHttpNonHosts() {
			return nonHosts.getText().trim();
		}

		public String getHttpsHost() {
			return sslHost.getText().trim();
		}

		public String getHttpsPort() {
			return sslPort.getText().trim();
		}

		public String getHttpsNonHosts() {
			return sslNonHosts.getText().trim();
		}

		/**
		 * @return whether simple host names (without a dot) are reached without the proxy
		 */
		public boolean isSimpleExcluded() {
			return simpleExcluded.isSelected();
		}

		void display(WebProxyCompanion wpc) {
			useProxy.setSelected(true);
			host.setText(StrUtil.safeString(wpc.getHost()));
			port.setText(StrUtil.safeString(wpc.getPort()));
			nonHosts.setText(StrUtil.safeString(wpc.getNonProxyHosts()));
			sslHost.setText(StrUtil.safeString(wpc.getSSLHost()));
			sslPort.setText(StrUtil.safeString(wpc.getSSLPort()));
			sslNonHosts.setText(StrUtil.safeString(wpc.getSSLNonProxyHosts()));
			account.setText(StrUtil.safeString(wpc.getAccount()));
			credential.setText(StrUtil.safeString(wpc.getCredential()));
		}

		void save(WebProxyCompanion wpc) {
			wpc.setHost(getHttpHost());
			wpc.setPort(getHttpPort());
			wpc.setNonProxyHosts(getHttpNonHosts());
			wpc.setSSLHost(getHttpsHost());
			wpc.setSSLPort(getHttpsPort());
			wpc.setSSLNonProxyHosts(getHttpsNonHosts());
			wpc.setAccount(account.getText().trim());
			wpc.setCredential(new String(credential.getPassword()));
		}

		private void recall() {
			Object o = LisaPrefs.getPersistentPref(LAST_PROXY_STATE_KEY);
			if (!(o instanceof Object[]) || ((Object[]) o).length != 9)
				return;
			Object[] set = (Object[]) o;
			useProxy.setSelected(Boolean.TRUE.equals(set[0]));
			host.setText(String.valueOf(set[1]));
			port.setText(String.valueOf(set[2]));
			nonHosts.setText(String.valueOf(set[3]));
			sslHost.setText(String.valueOf(set[4]));
			sslPort.setText(String.valueOf(set[5]));
			sslNonHosts.setText(String.valueOf(set[6]));
			simpleExcluded.setSelected(Boolean.TRUE.equals(set[7]));
			account.setText(String.valueOf(set[8]));
		}

		private void keep() {
			Object[] set = new Object[] { Boolean.valueOf(useProxy.isSelected()), getHttpHost(), getHttpPort(), getHttpNonHosts(),
					getHttpsHost(), getHttpsPort(), getHttpsNonHosts(), Boolean.valueOf(isSimpleExcluded()), account.getText().trim() };
			LisaPrefs.setPersistentPref(LAST_PROXY_STATE_KEY, set);
		}
	}
}
