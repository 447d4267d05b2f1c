package com.obvelor.lisa.dynexec.axis;

import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.controls.ComboUtils;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class WSS4JInfoEditor extends JPanel {
	private String lastPath;

	private TestCaseInfo testCaseInfo;

	private KeystoreLog ksLog = new KeystoreLog();
	private interface SecurityHeaderItemPanel {
		WSS4JInfo.SecurityHeaderItem save();
	}

	private class SignatureTokenPanel extends SecurityPanel implements SecurityHeaderItemPanel {
		
		private PrefillCombo sigKeystoreFile = new PrefillCombo("WSS4JInfoEditor.keystoreFile", null, LisaPrefs.getLisaPrefsObj(), false, gmain.getPanel());
		private JButton sigKeystoreFileBrowse = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.14"));
		private JPasswordField sigKeystorePassword;
		private JPasswordField sigKeyPassword;
		private PrefillCombo sigAlias;
		private JComboBox sigKeyIdType;
		private JComboBox sigAlgorithm;
		private JComboBox digAlgorithm;
		private JCheckBox sigOnlyParts;
		private JButton sigWhichPartsBtn;
		private String[] sigSelectedParts;
		private JButton sigVerify;

		protected JCheckBox buildEnableComponent() {
			return new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenPanel.str.3"));
		}

		public SignatureTokenPanel() {
			// The 9 is passed to SecurityPanel unchanged.
			super(9);

			sigKeystoreFileBrowse.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JFileChooser fileChooser = new JFileChooser();
					fileChooser.setDialogTitle(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.15"));
					fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
					fileChooser.setFileFilter(new FileFilter() {
						@Override
						public boolean accept(File f) {
							return true;
						}

						@Override
						public String getDescription() {
							return ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.16");
						}
					});
					if (lastPath != null) {
						fileChooser.setCurrentDirectory(new File(lastPath));
					}
					fileChooser.setMultiSelectionEnabled(false);
					int returnValue = fileChooser.showDialog(WSS4JInfoEditor.this, ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.17"));
					if (returnValue == JFileChooser.APPROVE_OPTION) {
						File selectedFile = fileChooser.getSelectedFile();
						// A chosen path that is not an existing regular file is ignored, leaving
						// both the field and lastPath unchanged.
						if (selectedFile == null || !selectedFile.isFile()) {
							return;
						}
						String path = selectedFile.getPath();
						// lastPath holds the file's own path, not its directory; the next chooser
						// opens on it through setCurrentDirectory.
						lastPath = path;
						sigKeystoreFile.setText(path);
					}
				}
			});
			sigKeystorePassword = new JPasswordField();
			sigKeyPassword = new JPasswordField();

			sigAlias = new PrefillCombo("WSS4JInfoEditor.keystoreAlias", null, LisaPrefs.getLisaPrefsObj(), false, gmain.getPanel());

			sigKeyIdType = new JComboBox(WSS4JInfo.SIG_KEY_IDs);
			sigAlgorithm = new JComboBox(WSS4JInfo.SIG_ALGOS);
			digAlgorithm = new JComboBox(WSS4JInfo.DIG_ALGOS);

			sigOnlyParts = new JCheckBox(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.UsernameTokenPanel.str.6"));
			sigOnlyParts.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setSigWhichPartsBtnEnabledState();
				}
			});
			sigWhichPartsBtn = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.14"));
			sigWhichPartsBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Window ancestorOfClass = (Window) SwingUtilities.getAncestorOfClass(Window.class, sigWhichPartsBtn);
					if (ancestorOfClass != null) {
						// the selector dialog might already have a part set selected
						PartsDialog dlg = null;
						// The parts dialog needs a Dialog or Frame owner; any other kind of window
						// leaves dlg null and the button does nothing.
						if (ancestorOfClass instanceof Dialog) {
							dlg = new PartsDialog((Dialog) ancestorOfClass, sigSelectedParts);
						} else if (ancestorOfClass instanceof Frame) {
							dlg = new PartsDialog((Frame) ancestorOfClass, sigSelectedParts);
						}
						if (dlg != null) {
							// show() blocks for a modal dialog, so the selection is read only
							// after the user closes it; dispose() releases the window but the
							// dialog object still returns its parts.
							dlg.show();
							dlg.dispose();
							String[] selectedParts = dlg.getSelectedParts();
							// A null result leaves the previous selection in place, so cancelling
							// the dialog does not clear parts already chosen.
							if (selectedParts != null) {
								sigSelectedParts = selectedParts;
							}
						}
					}
				}
			});

			sigVerify = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.18"));
			// testCaseInfo is read here, during construction, so it must be set on the enclosing
			// editor before any SignatureTokenPanel is created, or this line throws a
			// NullPointerException.
			sigVerify.addActionListener(new KeystoreVerifyActionListener(ksLog, testCaseInfo.getTestExec(), sigKeystoreFile, sigKeystorePassword, sigKeyPassword, sigAlias));

			gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.1"), sigKeystoreFile.getComponent(), sigKeystoreFileBrowse);
			gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.3"), sigKeystorePassword);
			gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.4"), sigAlias.getComponent());
			gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.5"), sigKeyPassword, sigVerify);
			gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.6"), sigKeyIdType);
			gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.7"), sigAlgorithm);
			gmain.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.8"), digAlgorithm);
			gmain.add((Component) null, sigOnlyParts, sigWhichPartsBtn);

			setupPrefillCombo(sigAlias);

			setupPrefillCombo(sigKeystoreFile);

			ComboUtils.setupCombo(sigKeyIdType);
			ComboUtils.setupCombo(sigAlgorithm);
			ComboUtils.setupCombo(digAlgorithm);
		}

		protected void setUIEnabledState() {
			sigKeystoreFile.setEnabled(enabled.isSelected());
			sigKeystoreFileBrowse.setEnabled(enabled.isSelected());
			sigKeystorePassword.setEnabled(enabled.isSelected());
			sigKeyPassword.setEnabled(enabled.isSelected());
			sigAlias.setEnabled(enabled.isSelected());
			sigKeyIdType.setEnabled(enabled.isSelected());
			sigAlgorithm.setEnabled(enabled.isSelected());
			digAlgorithm.setEnabled(enabled.isSelected());
			sigOnlyParts.setEnabled(enabled.isSelected());
			sigVerify.setEnabled(enabled.isSelected());
			setSigWhichPartsBtnEnabledState();

		}

		/**
		 * The parts button is active only while the panel is enabled and only-parts is checked;
		 * this is rechecked on each toggle of either box.
		 */
		private void setSigWhichPartsBtnEnabledState() {
			sigWhichPartsBtn.setEnabled(enabled.isSelected() && sigOnlyParts.isSelected());
		}

		public void display(WSS4JInfo.Signature w) {
			sigKeystoreFile.setText(w.getKeystoreData().getFile());
			sigKeystorePassword.setText(w.getKeystoreData().getPassword());
			sigAlias.setText(w.getKeystoreData().getDefaultAlias());
			sigKeyPassword.setText(w.getKeystoreData().getKeyPassword());
			// valueOf throws IllegalArgumentException if the stored name matches no constant, so
			// stored ids and algorithms must be enum constant names, as save writes them with
			// name().
			sigKeyIdType.setSelectedItem(WSS4JInfo.SignatureKeyId.valueOf(w.getKeyId()));
			sigAlgorithm.setSelectedItem(WSS4JInfo.SignatureAlgorithms.valueOf(w.getAlgorithm()));
			digAlgorithm.setSelectedItem(WSS4JInfo.MDAlgorithm.valueOf(w.getDigestAlgorithm()));
			sigSelectedParts = w.getParts();
			// The only-parts box is derived from the stored list: a null or empty parts array
			// shows as unchecked, so a saved empty selection and an unchecked box look the same on
			// reload.
			sigOnlyParts.setSelected(sigSelectedParts != null && sigSelectedParts.length > 0);
			// enabled is set before setUIEnabledState so every control, including the parts
			// button, follows the loaded state.
			enabled.setSelected(w.isEnabled());
			setUIEnabledState();
		}

		public WSS4JInfo.SecurityHeaderItem save() {
			WSS4JInfo.Signature sig = new WSS4JInfo.Signature();
			sig.setEnabled(enabled.isSelected());
			// Empty text leaves the keystore file and alias at whatever a new Signature holds by
			// default instead of storing an empty string.
			if (!sigKeystoreFile.getText().isEmpty()) {
				sig.getKeystoreData().setFile(sigKeystoreFile.getText());
			}
			sig.getKeystoreData().setPassword(sigKeystorePassword.getPassword());
			if (!sigAlias.getText().isEmpty()) {
				sig.getKeystoreData().setDefaultAlias(sigAlias.getText());
			}
			sig.getKeystoreData().setKeyPassword(sigKeyPassword.getPassword());
			sig.setKeyId(((WSS4JInfo.SignatureKeyId) sigKeyIdType.getSelectedItem()).name());
			sig.setAlgorithm(((WSS4JInfo.SignatureAlgorithms) sigAlgorithm.getSelectedItem()).name());
			sig.setDigestAlgorithm(((WSS4JInfo.MDAlgorithm) digAlgorithm.getSelectedItem()).name());
			// When only-parts is checked, the current selection is saved as it stands, which may
			// still be null if no parts were ever chosen; when unchecked, an empty array is always
			// written rather than null.
			if (sigOnlyParts.isSelected()) {
				sig.setParts(sigSelectedParts);
			} else {
				sig.setParts(new String[0]);
			}
			
			// Entries are recorded in the prefill history only on save, so values typed and then
			// abandoned are not remembered.
			sigKeystoreFile.saveCurrentEntry();
			sigAlias.saveCurrentEntry();

			return sig;
		}

		public String toString() {
			return ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.SignatureTokenPanel.str.9");
		}
	}
}
