/*
 * Swing panel that edits the web recorder's outbound proxy settings: an enable checkbox, HTTP host
 * and port, SSL host and port, and an account and credential, each held in a history combo. The
 * constructor lays out the rows and restores the last state from a persistent preference.
 * doWeProxyDialog wraps the panel in a modal dialog whose OK button runs saveProxySettings.
 * rememberProxySettings and recallLastProxySettings share a seven-entry array stored under one
 * key, with the credential passed through AESCrypto. The getters report the current field text, or
 * null whenever the checkbox is cleared.
 */
package com.obvelor.lisa.web.recorder3;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.web.ModuleHTTPWeb;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxySettingsPanel extends JPanel {
	static Logger log = LoggerFactory.getLogger(ProxySettingsPanel.class);

	private static final String LAST_PROXY_STATE_KEY = "WebRecorder.proxySettings";
	
	private JCheckBox useWeProxyCB = new JCheckBox(ModuleLegacy.resources.get("editor.webrecorder.useproxy", new String[0])); 
	/**
	 * Each combo is sized from the length of its matching system property when that property is
	 * set, else from a default field width, and is tied to that property name and the LISA
	 * preferences for its history.
	 */
	private PrefillCombo weProxyToHost = new PrefillCombo((System.getProperty("lisa.recorder.weproxy2.host") == null ? ClientUtils.FW_MEDIUM : System.getProperty("lisa.recorder.weproxy2.host").length()), "lisa.recorder.weproxy2.host", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(),true,null);
	private PrefillCombo weProxyToPort = new PrefillCombo((System.getProperty("lisa.recorder.weproxy2.port") == null ? ClientUtils.FW_SMALL : System.getProperty("lisa.recorder.weproxy2.port").length()), "lisa.recorder.weproxy2.port", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(),true,null);
	private PrefillCombo weProxyToHostSSL = new PrefillCombo((System.getProperty("lisa.recorder.weproxy2.sslhost") == null ? ClientUtils.FW_MEDIUM : System.getProperty("lisa.recorder.weproxy2.sslhost").length()), "lisa.recorder.weproxy2.sslhost", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(),true,null);
	private PrefillCombo weProxyToPortSSL = new PrefillCombo((System.getProperty("lisa.recorder.weproxy2.sslport") == null ? ClientUtils.FW_SMALL : System.getProperty("lisa.recorder.weproxy2.sslport").length()), "lisa.recorder.weproxy2.sslport", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(),true,null);
	private PrefillCombo weProxyToHostAccount = new PrefillCombo((System.getProperty("lisa.recorder.weproxy2.account") == null ? ClientUtils.FW_MEDIUM : System.getProperty("lisa.recorder.weproxy2.account").length()), "lisa.recorder.weproxy2.account", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(),true,null);
	private PrefillCombo weProxyToHostCredential = new PrefillCombo((System.getProperty("lisa.recorder.weproxy2.credential") == null ? ClientUtils.FW_SMALL : System.getProperty("lisa.recorder.weproxy2.credential").length()), "lisa.recorder.weproxy2.credential", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), false, null);
	

	/**
	 * Dialog title for the validation errors in saveProxySettings, set in the static block at the
	 * end of the class.
	 */
	private static final String title;

	public ProxySettingsPanel(){
		super();
		setLayout(new GridBagLayout());
		
		JLabel php = new JLabel(ModuleLegacy.resources.get("editor.webrecorder.proxyhostportL", new String[0])); 
		JLabel sslphp = new JLabel(ModuleLegacy.resources.get("editor.webrecorder.sslproxyhostportL", new String[0])); 
		JLabel phac = new JLabel(ModuleLegacy.resources.get("editor.webrecorder.proxyhostacctcredL", new String[0])); 
		
		GridBagHelper.addRow2GB(ProxySettingsPanel.this, new JLabel(""), useWeProxyCB);
		GridBagHelper.addRow2GB(ProxySettingsPanel.this, php, weProxyToHost.getComponent(), weProxyToPort.getComponent());
		GridBagHelper.addRow2GB(ProxySettingsPanel.this, sslphp, weProxyToHostSSL.getComponent(), weProxyToPortSSL.getComponent());
		GridBagHelper.addRow2GB(ProxySettingsPanel.this, phac, weProxyToHostAccount.getComponent(), weProxyToHostCredential.getComponent());
		
		// Restores the last remembered state and then stores it again, so a new panel opens with
		// what was last remembered.
		recallLastProxySettings();
	}
	
	public void doWeProxyDialog(){
		
		final JDialog dlg = ITKODialog.makeDialog(TestCaseEditor.getCurrentRecorderFrame());
		dlg.setTitle(ModuleLegacy.resources.get("editor.webrecorder.proxysettingstitle", new String[0])); 
		
		final OkCancelPanel okp = new OkCancelPanel();
		// OK closes the dialog only when validation passes; on failure an error has already been
		// shown and the dialog stays open for correction.
		okp.getOk().addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				if (!saveProxySettings()) return;
				
				dlg.dispose();
			}
		});
		// Cancel closes without saving, but the combos keep whatever was typed, so the getters on
		// this panel report those edits.
		okp.getCancel().addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				dlg.dispose();
			}
		});
		
		JPanel whole = new JPanel(new BorderLayout());
		whole.add(ProxySettingsPanel.this, BorderLayout.CENTER);
		whole.add(okp, BorderLayout.SOUTH);
		dlg.setContentPane(whole);
		// The panel instance itself is placed in the dialog, so each call shows the same fields
		// with their current values.
		SwingMisc.showDialogBox(TestCaseEditor.getCurrentRecorderFrame(), dlg, true);
			
	}
	
	/**
	 * Stores the current state first, so the preference is updated even when a later check fails
	 * and false is returned. With the proxy off it returns true without checks; otherwise both
	 * host/port pairs must be non-empty and each port must not convert to -1, the fallback passed
	 * to convertStateInt. Example: host proxy, port 8080 and an empty SSL host pass the first
	 * checks, then fail at the SSL check with the SSL host/port message.
	 */
	public boolean saveProxySettings(){
		rememberProxySettings();
		
		boolean on = useWeProxyCB.isSelected();
		if (!on){
			rememberProxySettings();
			return true;
		}
		String h = weProxyToHost.getText();
		String p = weProxyToPort.getText();
		
		if (h.length() == 0 || p.length() == 0){
			// unspecified?
			LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("editor.webrecorder.needhostportMsg", new String[0])); 
			return false;
		}
		
		int port = TestExec.convertStateInt(p,-1);
		if (port == -1){
			// bad port
			LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("editor.webrecorder.badportMsg", new String[0])); 
			return false;
		}
		
		// ssl...
		String sslh = weProxyToHostSSL.getText();
		String sslport = weProxyToPortSSL.getText();
		if (sslh.length() == 0 || sslport.length() == 0){
			// unspecified?
			LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("editor.webrecorder.needhostportSSLMsg", new String[0])); 
			return false;
		}
		int isslport = TestExec.convertStateInt(sslport,-1);
		if (isslport == -1){
			// bad port
			LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("editor.webrecorder.badsslportMsg", new String[0])); 
			return false;
		}

		// History entries in the combos are saved only after every check passes; the credential's
		// history is cleared instead, so no password stays in the preferences in clear.
		weProxyToHost.saveCurrentEntry();
		weProxyToPort.saveCurrentEntry();
		
		weProxyToHostSSL.saveCurrentEntry();
		weProxyToPortSSL.saveCurrentEntry();
		
		weProxyToHostAccount.saveCurrentEntry();
		weProxyToHostCredential.removeAllUserState();
		return true;
	
	}
	
	
	private void recallLastProxySettings(){
		// Reads the array written by rememberProxySettings; if nothing is stored, the combos keep
		// the text they were built with. Entries 0 to 4 are read unconditionally, with entry 0
		// cast to Boolean.
		Object[] set = (Object[])LisaPrefs.getPersistentPref(LAST_PROXY_STATE_KEY);
		
		if (set == null) return;
			
		useWeProxyCB.setSelected(((Boolean)set[0]).booleanValue());
		weProxyToHost.setText(set[1].toString());
		weProxyToPort.setText(set[2].toString());
		
		weProxyToHostSSL.setText(set[3].toString());
		weProxyToPortSSL.setText(set[4].toString());
		
		// Account and credential are restored only from an array of exactly seven entries; any
		// other length leaves those two fields as constructed. The credential goes through
		// decryptOrEcho, the counterpart of the encryptOrEcho used when storing.
		if (set.length == 7){
			weProxyToHostAccount.setText(set[5].toString());
			weProxyToHostCredential.setText(AESCrypto.decryptOrEcho(set[6].toString()));
		}
		
		// The debug line prints the stored values, not the combos' text, and masks the credential
		// with asterisks.
		if(log.isDebugEnabled()){ 
			StringBuffer sb = new StringBuffer(128);
			sb.append(ModuleLegacy.resources.get("editor.webrecorder.settingsare", new String[0])+" "); 
			if (useWeProxyCB.isSelected()){
				sb.append(set[1].toString()).append(":").append(set[2].toString());
				sb.append(" "+ModuleLegacy.resources.get("editor.webrecorder.and", new String[0])+" ").append(set[3].toString()).append(":").append(set[4].toString()); 
				if (set.length == 7){
					sb.append(" ").append("editor.webrecorder.accountcred").append(": ").append(set[5]).append(":").append("******"); 
				}
				
			}else{
				sb.append(ModuleLegacy.resources.get("editor.webrecorder.noproxy", new String[0])); 
			}
			log.debug(sb.toString());
		}

		// Persists the recalled values again in the current seven-entry layout, without validation
		// and without touching the combo history.
		rememberProxySettings();
	}
	
	/**
	 * Builds the seven-entry array and stores it under LAST_PROXY_STATE_KEY without any
	 * validation. When the checkbox is clear, entries 1 to 6 are empty strings, so turning the
	 * proxy off and saving discards the stored hosts, ports, account and credential; a later
	 * recall then sets every combo to empty.
	 */
	private void rememberProxySettings(){
		Object[] set = new Object[7];
		// Index layout: 0 enabled flag, 1 host, 2 port, 3 SSL host, 4 SSL port, 5 account, 6
		// credential (encrypted); recallLastProxySettings depends on this order.
		set[0] = new Boolean(useWeProxyCB.isSelected());
		if (!useWeProxyCB.isSelected()){
			set[6] = "";
			set[5] = "";
			set[4] = "";
			set[3] = "";
			set[2] = "";
			set[1] = "";
		}else{
			set[1] = weProxyToHost.getText();
			set[2] = weProxyToPort.getText();
			set[3] = weProxyToHostSSL.getText();
			set[4] = weProxyToPortSSL.getText();
			set[5] = weProxyToHostAccount.getText();
			// Only the credential is encrypted before storing; recallLastProxySettings decrypts it
			// from the same slot.
			set[6] = AESCrypto.encryptOrEcho(weProxyToHostCredential.getText());
		}
		
		LisaPrefs.setPersistentPref(LAST_PROXY_STATE_KEY, set);
	}
	
	public boolean isWeProxyOn(){
		return useWeProxyCB.isSelected();
	}
	
	/**
	 * Each getter returns null when the checkbox is cleared, so callers can tell an off proxy from
	 * an empty field. With the checkbox selected they return the raw combo text, unvalidated,
	 * which may be empty if OK was never pressed.
	 */
	public String getWeProxyHost(){
		if (!useWeProxyCB.isSelected()) return null;
		return weProxyToHost.getText();
	}
	
	public String getWeProxyPort(){
		if (!useWeProxyCB.isSelected()) return null;
		return weProxyToPort.getText();
	}

	public String getWeProxySSLHost(){
		if (!useWeProxyCB.isSelected()) return null;
		return weProxyToHostSSL.getText();
	}
	
	public String getWeProxySSLPort(){
		if (!useWeProxyCB.isSelected()) return null;
		return weProxyToPortSSL.getText();
	}
	
	public String getWeProxyToHostAccount(){
		if (!useWeProxyCB.isSelected()) return null;
		return weProxyToHostAccount.getText();
	}
	
	/**
	 * The credential is returned as plain text, as typed or as decrypted on recall.
	 */
	public String getWeProxyToHostCredential(){
		if (!useWeProxyCB.isSelected()) return null;
		return weProxyToHostCredential.getText();
	}

	static {
		// Loaded from the web module's resources, unlike the other strings here, which come from
		// ModuleLegacy.
		title = ModuleHTTPWeb.resources.get("autogen.web.recorder3.ProxySettingsPanel.str.0", new String[0]);
	}
}
