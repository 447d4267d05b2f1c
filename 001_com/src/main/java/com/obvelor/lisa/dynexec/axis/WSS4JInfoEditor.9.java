package com.obvelor.lisa.dynexec.axis;

import com.ca.l2w.LAFUtil;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.util.Base64;
import com.obvelor.util.SecurityUtils;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ComboUtils;
import com.obvelor.util.text.RegexUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ws.security.WSSConfig;
import org.w3c.dom.Document;

public class WSS4JInfoEditor extends JPanel {
    /** Logger */
    private static final Log log = LogFactory.getLog("com.obvelor.lisa.dynexec.axis.WSS4JInfoEditor");

    /**
     * Writes a readable report of the keystore to ksLog and returns true only if the store loads,
     * every alias can be listed, the key for keystoreAlias (when given) can be recovered, and that
     * alias exists. Any failure is reported to ksLog and ends the check with false, so later
     * aliases are not listed.
     */
    private static boolean verifyKeystoreInfo(KeystoreLog ksLog, TestExec ts, String keystoreFile,
            char[] keystorePassword, char[] keyPassword, String keystoreAlias) {
        // we use the cacerts keystore for validation later
        KeyStore caks = null;
        String sep = File.separator;
        // Builds a path under the running JRE's java.home; the three separators fill the resource
        // pattern's placeholders.
        String filename = ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.34", new String[] {
                System.getProperty("java.home"), sep, sep, sep });
        try {
            File file = new File(filename);
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                caks = KeyStore.getInstance("jks");
                // A null password loads the trusted certificates without checking the store's
                // integrity, so no password is needed for this read-only use.
                caks.load(fis, null);
                fis.close();
            }
        } catch (Exception ex) {
            log.debug("Unable to load trusted CA certificates", ex);
        }
        // A missing or unreadable CA store is not fatal; it only means chains that are not
        // self-signed cannot be matched against trusted roots later.
        if (caks == null) {
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.35", new String[] { filename }));
        }
        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.36", new String[0]));
        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.20", new String[0]));

        // Property references in every input are resolved against the test state before use. The
        // password arrays go through String for that, so they are no longer only held as char
        // arrays.
        keystoreFile = ts.parseInState(keystoreFile);
        keystorePassword = ts.parseInState(new String(keystorePassword)).toCharArray();
        keyPassword = ts.parseInState(new String(keyPassword)).toCharArray();
        if (keystoreAlias != null) {
            keystoreAlias = ts.parseInState(keystoreAlias);
        }

        // The return value is unused; the call matters only for whatever default setup it
        // performs.
        WSSConfig.getDefaultWSConfig();
        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.37", new String[] { keystoreFile }));
        KeyStore store = SecurityUtils.loadKeyStore(keystoreFile, keystorePassword);
        // No further detail is logged here when the keystore cannot be loaded.
        if (store == null) {
            return false;
        }
        try {
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.44", new Object[] { Integer.valueOf(
                    store.size()) }));
        } catch (KeyStoreException ex) {
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.45", new String[0]));
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39", new String[] { ex.getMessage() }));
            log.debug("Unable to determine keystore size", ex);
            return false;
        }
        try {
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.46",
                    new String[] { store.getProvider().getName() }));
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.47",
                    new String[] { store.getType() }));
            // Every alias is listed, not only keystoreAlias, so the report shows the whole store.
            for (Enumeration enumeration = store.aliases(); enumeration.hasMoreElements();) {
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.20", new String[0]));
                String alias = (String) enumeration.nextElement();
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.48", new String[] { alias }));
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.49",
                        new Object[] { store.getCreationDate(alias) }));
                Key key;
                // The private key is read only for the selected alias, because keyPassword applies
                // only to it. A wrong password or an unsupported algorithm aborts the whole check.
                if (alias.equals(keystoreAlias)) {
                    try {
                        key = store.getKey(alias, keyPassword);
                        if (key != null) {
                            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.52",
                                    new String[] { key.getAlgorithm() }));
                            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.53",
                                    new String[] { key.getFormat() }));
                            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.54",
                                    new String[] { Base64.encodeBytes(key.getEncoded(), 0) }));
                        } else {
                            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.61", new String[0]));
                        }
                    } catch (NoSuchAlgorithmException ex) {
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.62", new String[] { alias }));
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39",
                                new String[] { ex.getMessage() }));
                        log.debug("Unable to load key for alias: " + alias + " - unable to use algorithm", ex);
                        return false;
                    } catch (UnrecoverableKeyException ex) {
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.63", new String[] { alias }));
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39",
                                new String[] { ex.getMessage() }));
                        log.debug("Unable to load key for alias: "
                                + alias + " - unrecoverable key - may be an incorrect password", ex);
                        return false;
                    }
                }
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.50", new String[0]));
                // A chain is only present for key entries. Trusted-certificate entries fall
                // through to getCertificate below.
                Certificate certificates[] = store.getCertificateChain(alias);
                if (certificates != null) {
                    for (int i = 0; i < certificates.length; i++) {
                        Certificate certificate = certificates[i];
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.56", new Object[] { Integer.valueOf(
                                i) }));
                        // Each certificate is verified against the next one in the chain, its
                        // issuer. The last one gets a null parent, which sends it to the
                        // self-signed or trusted-CA check in printCertInfo. For example, with a
                        // 3-element chain, index 0 is checked against 1, 1 against 2, and 2
                        // against the CA store.
                        printCertInfo(ksLog, certificate, (i + 1) < certificates.length ? certificates[i + 1] : null, caks, i);
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.50", new String[0]));
                    }
                    // This skips the single-certificate lookup, which would report the leaf a
                    // second time.
                    continue;
                }
                Certificate certificate = store.getCertificate(alias);
                if (certificate != null) {
                    ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.57", new String[0]));
                    printCertInfo(ksLog, certificate, null, caks, 0);
                    ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.50", new String[0]));
                    continue;
                }
                // Reached only when the alias has neither a chain nor a certificate, for example a
                // secret-key entry.
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.58", new String[] { alias }));
            }

        } catch (KeyStoreException ex) {
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.59", new String[0]));
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39", new String[] { ex.getMessage() }));
            log.debug("Unable to load keystore aliases", ex);
            return false;
        }
        // The alias is checked after the listing so that the user still sees the full contents of
        // the store when the alias is missing.
        if (keystoreAlias != null) {
            try {
                boolean foundAlias = store.containsAlias(keystoreAlias);
                if (foundAlias) {
                    ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.64", new String[0]));
                } else {
                    ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.65",
                            new String[] { keystoreAlias }));
                    log.debug("Unable to find alias: " + keystoreAlias);
                    return false;
                }
            } catch (KeyStoreException kse) {
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.65",
                        new String[] { keystoreAlias }));
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39", new String[] { kse.getMessage() }));
                log.debug("Unable to find alias: " + keystoreAlias, kse);
                return false;
            }
        }
        return true;
    }

    /**
     * Logs one certificate. parent is its issuer from the same chain, or null at the end of the
     * chain. caks may be null, and num is its index in the chain. Failures are only logged and
     * never stop the caller.
     */
    private static void printCertInfo(KeystoreLog ksLog, Certificate certificate, Certificate parent, KeyStore caks, int num) {
        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.47", new String[] { certificate.getType() }));
        String s = certificate.toString();
        // The certificate's multi-line text is joined with a separator from the resources so it
        // renders correctly in the HTML log.
        s = RegexUtil.replaceAll("\n", ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.67", new String[0]), s);
        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.68", new String[] { s }));
        try {
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.69",
                    new String[] { Base64.encodeBytes(certificate.getEncoded(), 0) }));
        } catch (CertificateEncodingException cee) {
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.70", new String[0]));
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39", new String[] { cee.getMessage() }));
            log.debug("Cert Data: Unable to get cert data", cee);
        }
        PublicKey publicKey = certificate.getPublicKey();
        if (publicKey != null) {
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.71",
                    new String[] { publicKey.getAlgorithm() }));
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.72",
                    new String[] { publicKey.getFormat() }));
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.73",
                    new String[] { Base64.encodeBytes(publicKey.getEncoded(), 0) }));
        } else {
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.74", new String[0]));
        }
        // A verification failure against the issuer is reported but does not fail the overall
        // keystore check.
        if (parent != null) {
            try {
                certificate.verify(parent.getPublicKey());
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.75",
                        new Object[] { Integer.valueOf(num + 1) }));
            } catch (Exception ex) {
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.76", new String[] { ex.getMessage() }));
            }
        }
        if (certificate instanceof X509Certificate) {
            // note: this not validating "date valid" part yet
            X509Certificate x509 = (X509Certificate) certificate;
            // Equal subject and issuer marks a self-signed certificate, which must verify with its
            // own public key.
            if (x509.getSubjectDN().equals(x509.getIssuerDN())) {
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.77", new String[0]));
                try {
                    certificate.verify(certificate.getPublicKey());
                    ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.78", new String[0]));
                } catch (Exception ex) {
                    ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.79",
                            new String[] { ex.getMessage() }));
                }

            } else if (parent == null) {
                //try _all_ p keys in this store
                boolean verified = false;
                if (caks != null) {
                    try {
                        for (Enumeration anEnum = caks.aliases(); anEnum.hasMoreElements();) {
                            String alias = (String) anEnum.nextElement();
                            Certificate tc = caks.getCertificate(alias);
                            if (tc == null) {
                                // Chains are only present for key entries in the CA store, so
                                // every certificate in such a chain is tried as a possible signer.
                                Certificate certificates[] = caks.getCertificateChain(alias);
                                for (int i = 0; i < certificates.length; i++) {
                                    Certificate tc1 = certificates[i];
                                    try {
                                        certificate.verify(tc1.getPublicKey());
                                        verified = true;
                                        break;

                                    } catch (Exception e) {
                                        //not this one
                                    }
                                }
                            } else {
                                try {
                                    certificate.verify(tc.getPublicKey());
                                    verified = true;
                                    break;
                                } catch (Exception ex) {
                                    //not this one
                                }
                            }
                        }
                    } catch (KeyStoreException kse) {
                        log.debug("Unable to get aliases from caks", kse);
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.80",
                                new String[] { kse.getMessage() }));
                    }
                    if (verified) {
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.81", new String[0]));
                    } else {
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.82", new String[0]));
                    }
                }
            }
        }
    }

    /**
     * The combo is made non-opaque so that it blends with the panel background.
     */
    private static void setupPrefillCombo(PrefillCombo cmbo) {
        ComboUtils.setupPrefillCombo(cmbo);
        Component comp = cmbo.getComponent();
        if (comp instanceof JComponent) {
            ((JComponent) comp).setOpaque(false);
        }
    }

    /**
     * Collects HTML lines in a scrollable pane and shows them in a modal dialog with a Close
     * button.
     */
    public static class KeystoreLog {
        /**
         * Chosen once, when the class loads, so a theme change after that is not picked up.
         */
        private static final String BACKGROUND = LAFUtil.isDarkTheme() ? "#1B1B1B" : "#FFFFFF";

        private final LogEditorPane log = new LogEditorPane();
        private JPanel main;
        private JDialog dlg;

        public KeystoreLog() {
            setup();
        }

        private void setup() {
            main = new JPanel(new BorderLayout(5, 5));
            javax.swing.text.Document document = log.getDocument();
            if (document instanceof HTMLDocument) {
                HTMLDocument doc = (HTMLDocument) document;
                StyleSheet s = doc.getStyleSheet();
                s.addRule("body {" + "       background-color: " + BACKGROUND + ";" + "  margin-left: 8px;"
                        + "       margin-right: 8px;" + " font-size: 11pt;"
                        + "     font-family : Verdana, Arial, Helvetica, sans-serif;" + "}");
            }
            JScrollPane callLogScrollPane = new JScrollPane(log);
            callLogScrollPane.setPreferredSize(new Dimension(200, 150));
            JPanel buttons = new JPanel(new GridBagLayout());
            JButton close = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService1.str.26", // close
                    new String[0]));
            close.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (dlg != null) {
                        dlg.setVisible(false);
                    }
                }
            });

            // The strut takes all extra width (weightx 1), which pushes the Close button to the
            // right edge.
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.weightx = 1.0;
            JPanel strut = new JPanel(null);
            strut.setOpaque(false);
            buttons.add(strut, gbc);
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0.0;
            gbc.insets = new Insets(0, 0, 5, 15);
            buttons.add(close, gbc);

            main.add(callLogScrollPane, BorderLayout.CENTER);
            main.add(buttons, BorderLayout.SOUTH);
            // Clearing is deferred to the event thread so that it runs after the pane is fully
            // constructed.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    initLog();
                }
            });

        }

        public void showLog(Component component) {
            // This clears the text immediately. Appends still waiting on the event queue land
            // after the clear.
            initLog();
            Window parent = SwingUtilities.getWindowAncestor(component);
            // The dialog is owned by the component's window so that it stays modal over it.
            if (parent instanceof Dialog) {
                dlg = new JDialog((Dialog) parent, true);
            } else {
                dlg = new JDialog((Frame) parent, true);
            }
            dlg.getContentPane().setLayout(new BorderLayout());
            dlg.getContentPane().add(main, BorderLayout.CENTER);
            SwingMisc.centerIn(parent, dlg, new Dimension(600, 450));
            dlg.setVisible(true);
            // setVisible blocks until a modal dialog is closed, so dispose runs only after the
            // user dismisses it.
            dlg.dispose();
        }


        public synchronized void initLog() {
            synchronized (log) {
                log.setText("");
            }
        }

        /**
         * May be called from any thread. Each line is queued on the event thread, so lines appear
         * in the order the calls were made, but only after the current event finishes.
         */
        public synchronized void appendLog(final String log2Append) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (log != null) {
                        synchronized (log) {
                            log.appendHTML(log2Append);
                        }
                    }
                }
            });
        }

    }

}
