/*
 * Provides a panel for editing four client SSL settings: keystore file, keystore password, key
 * alias and key password. display fills the fields from an SslCertInfo, or clears them when it is
 * null; getSSLInfo and save read the fields back into a new SSLInfo, and save also stores it on an
 * NxWSStep. Both verify buttons get their own KeystoreVerifyActionListener, which is handed the
 * same four fields, the shared ksLog and the test execution. The keystore file and alias are
 * PrefillCombo controls that are bound to LisaPrefs under their own keys.
 */
package com.obvelor.lisa.ws.nx.ui;

import com.obvelor.lisa.dynexec.axis.WSS4JInfoEditor;
import com.obvelor.lisa.editor.SSLInfoEditorBase;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.http.SSLInfo;
import com.obvelor.lisa.http.SslCertInfo;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.lisa.ws.nx.NxWSStep;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.controls.ComboUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SSLInfoEditor extends SSLInfoEditorBase {

	private static final long serialVersionUID = 1L;
	private static final Log log = LogFactory.getLog("com.obvelor.lisa.ws.nx.ui.SSLInfoEditor");

	private PrefillCombo keystoreFile;
	private JButton keystoreFileBrowse;
	private JPasswordField keystorePassword;
    private JPasswordField keyPassword;
	private PrefillCombo alias;
    /**
     * Path of the last file picked through Browse, used as the chooser's starting point on the
     * next use; null until the first pick.
     */
    private String lastPath;
	/**
	 * A single log instance that both verify listeners receive.
	 */
	private WSS4JInfoEditor.KeystoreLog ksLog = new WSS4JInfoEditor.KeystoreLog();

    private JButton sslVerify;
	private TestExec testexec;
	private JButton aliasVerify;

	
    /**
     * testexec must be set before setup runs, because setup passes it to the verify listeners at
     * construction time.
     */
    public SSLInfoEditor(TestCaseInfo testCaseInfo) {
	    testexec = testCaseInfo.getTestExec();
		setup();
	}

    public SSLInfoEditor(TestExec testexec) {
            this.testexec = testexec;
		    setup();
	}

	private void setup() {
        keystoreFile = new PrefillCombo("WSS4JInfoEditor.keystoreFile", null, LisaPrefs.getLisaPrefsObj(), false, this);
		Component comp = keystoreFile.getComponent();
		if (comp instanceof JComponent) {
			((JComponent)comp).setOpaque(false);
		}
		keystoreFileBrowse = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.14"));
		keystoreFileBrowse.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
	            JFileChooser fc = new JFileChooser();
	            fc.setDialogTitle(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.15"));
	    		fc.setDialogType(JFileChooser.OPEN_DIALOG);
	            // The filter accepts every file, so the chooser does not restrict keystores by
	            // extension.
	            fc.setFileFilter(new FileFilter() {
	                @Override
					public boolean accept(File f) {
	                    // always take it
	                    return true;
	                }

	                @Override
					public String getDescription() {
	                    return ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.16");
	                }
	            });
	            if (lastPath != null) {
	                // lastPath names a file, and JFileChooser uses the parent directory of a path
	                // that is not a directory, so the chooser reopens in the folder of the last
	                // keystore.
	                fc.setCurrentDirectory(new File(lastPath));
	            }
	            fc.setMultiSelectionEnabled(false);
	            int result = fc.showDialog(SSLInfoEditor.this, ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.17"));
	            if (result == JFileChooser.APPROVE_OPTION) {
	                File f = fc.getSelectedFile();
	                // Only an approved choice that exists as a regular file fills the keystore
	                // field; a directory or cancelling leaves the field and lastPath unchanged.
	                if (f != null && f.isFile()) {
	                    String path = f.getPath();
	                    lastPath = path;
	                    keystoreFile.setText(path);
	                }
	            }
			}
		});
		keystorePassword = new JPasswordField();
		keyPassword = new JPasswordField();
		alias = new PrefillCombo("WSS4JInfoEditor.keystoreAlias", null, LisaPrefs.getLisaPrefsObj(), false, this);
		
        ComboUtils.setupPrefillCombo(keystoreFile, 200);
        
        sslVerify =  new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.18"));
        // The listener receives the controls themselves, so it checks the values they hold when
        // clicked, not the values held at setup.
        sslVerify.addActionListener(new WSS4JInfoEditor.KeystoreVerifyActionListener(ksLog, testexec, keystoreFile, keystorePassword, keyPassword, alias));

        aliasVerify = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.18"));
        aliasVerify.addActionListener(new WSS4JInfoEditor.KeystoreVerifyActionListener(ksLog, testexec, keystoreFile, keystorePassword, keyPassword, alias));

        // Each row is a label, its control and an optional button; the alias row has no button.
        GridPanel gp = new GridPanel();
        gp.add(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.24"), keystoreFile.getComponent(), keystoreFileBrowse);
        gp.add(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.25"), keystorePassword, sslVerify);
        gp.add(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.33"), alias.getComponent());
        gp.add(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.34"), keyPassword, aliasVerify);
		
        JPanel editor = gp.getPanel();
        editor.setOpaque(false);
        setLayout(new BorderLayout());
        add(editor, BorderLayout.CENTER);
        
	}


	public void display(NxWSStep node) {
		// Delegates to display(SslCertInfo), passing along whatever SSL data the step holds, null
		// included.
		display(node.getSSLInfo());
	}

	@Override
	public String isEditorValid() {
		// Always returns null, whatever the fields contain.
		return null;
	}

	public void save(NxWSStep node) {
        // The step gets a new SSLInfo built in the same argument order as getSSLInfo: path,
        // keystore password, key password, alias.
        SSLInfo si = new SSLInfo(keystoreFile.getText(),
                                 new String(keystorePassword.getPassword()),
                                 new String(keyPassword.getPassword()),
                                 alias.getText());

        node.setSSLInfo(si);
		keystoreFile.saveCurrentEntry();
	}

	public void display(SslCertInfo sslInfo) {
		// A null argument clears all four fields, so values from an earlier display do not carry
		// over.
		if (sslInfo != null) {
			keystoreFile.setText(sslInfo.getKeystorePath());
			keystorePassword.setText(sslInfo.getKeystorePassword());
			alias.setText(sslInfo.getAlias());
			keyPassword.setText(sslInfo.getKeyPassword());
		} else {
			keystoreFile.setText("");
			keystorePassword.setText("");
			alias.setText("");
			keyPassword.setText("");
			
		}
		// The same tooltip text is set on every control each time display runs.
		keystoreFile.setTooltipText(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.31"));
		keystoreFile.setTooltipText(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.31"));
		keystorePassword.setToolTipText(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.31"));
		keystoreFileBrowse.setToolTipText(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.31"));
		sslVerify.setToolTipText(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.31"));
		alias.setTooltipText(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.31"));
		keyPassword.setToolTipText(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.31"));
	}


	@Override
    public SSLInfo getSSLInfo() {
        // An empty password field yields an empty string, not null, because new String(char[0]) is
        // "".
        SSLInfo si = new SSLInfo(keystoreFile.getText(),
                                 new String(keystorePassword.getPassword()),
                                 new String(keyPassword.getPassword()),
                                 alias.getText());
        return si;
    }


}
