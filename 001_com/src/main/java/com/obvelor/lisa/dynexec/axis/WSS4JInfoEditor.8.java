package com.obvelor.lisa.dynexec.axis;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.util.Base64;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.PrefillCombo;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ws.security.WSSConfig;
import org.apache.ws.security.saml.AssertionWrapper;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Provides entry-points allowing users to verify KeyStore and SAML Assertion
 * information used for WSS encryption and signing. Results of both
 * verifications are written to a KeystoreLog.
 */
public class WSS4JInfoEditor extends JPanel 
{
    private static final Log log = LogFactory.getLog(WSS4JInfoEditor.class);

    private KeystoreLog ksLog = new KeystoreLog();

    /**
     * Runs SAML Assertion verification on a separate thread and shows the
     * log the results are written to.
     */
    public static class SAMLVerifyActionListener implements ActionListener
    {
        private TestExec ts;
        private KeystoreLog ksLog;
        private JRadioButton samlAssertionFromStep;
        private NodeListDropdown samlStep;
        private PrefillCombo samlProperty;

        /**
         * Creates the SAMLVerifyActionListener, which is used along with
         * verifySAMLInfo() to invoke SAML Assertion verification.
         * 
         * @param ksLog KeystoreLog to write verification results to
         * @param testExec TestExec to retrieve the SAML Assertion from (either
         *  from a named state property, or from the response property of a step)
         * @param samlAssertionFromStep JRadioButton selecting whether the Assertion is taken from a step
         * @param samlStep NodeListDropdown for the step to fetch the Assertion from
         * @param samlProperty PrefillCombo for the Assertion state property name
         */
        public SAMLVerifyActionListener(KeystoreLog ksLog, TestExec testExec, 
            JRadioButton samlAssertionFromStep, NodeListDropdown samlStep, 
            PrefillCombo samlProperty)
        {
            this.ksLog = ksLog;
            this.ts = testExec;
            this.samlAssertionFromStep = samlAssertionFromStep;
            this.samlStep = samlStep;
            this.samlProperty = samlProperty;
        }

        /**
         * Handles actionPerformed() by starting a thread to perform the 
         * SAML Assertion verification, writing results to the KeyStore log
         * (where both KeyStore and SAML Assertion results are written),
         * and then shows that log.
         * 
         * @param e the ActionEvent to handle
         */
        public void actionPerformed(ActionEvent e)
        {
            (new Thread()
            {
                // Verification runs off the event thread, so a slow parse or signature check does
                // not block the UI.
                public void run()
                {
                    String prop = null;
                    if(samlAssertionFromStep.isSelected())
                    {
                        // The property name is built from the selected step, so a step named Login
                        // gives "lisa.Login.rsp".
                        prop = "lisa."+samlStep.getCurrentNodeName()+".rsp";
                    }
                    else
                    {
                        prop = samlProperty.getText();
                    }
                    // Whichever source was chosen, the resolved property name goes through the
                    // same verification path.
                    if(!verifySAMLInfo(ksLog, ts, prop))
                    {
                        // This message is appended only when verification returns false. The next
                        // one is always appended afterwards.
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.KeystoreVerifyActionListener.str.0"));
                    }
                    ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.KeystoreVerifyActionListener.str.1"));
                }
            }).start();
			// showLog runs on the calling thread right after the worker starts. The log is
			// therefore shown while verification may still be appending to it, and the order of
			// display and output is not fixed.
			ksLog.showLog((Window)SwingUtilities.getAncestorOfClass(Window.class, samlProperty.getComponent()));
        }
    }

    /**
     * Verifies a SAML Assertion from a test state property, writing details
     * of the Assertion to the log. When the Assertion is signed, its
     * signature is verified as well.
     *
     * @param ksLog KeystoreLog to write verification results to
     * @param ts TestExec from which to fetch a potential SAML Assertion
     * @param assertionProp String containing state property to check for SAML Assertion data
     * @return true if the state property contained a valid SAML Assertion
     */
    private static boolean verifySAMLInfo(KeystoreLog ksLog, TestExec ts, 
        String assertionProp)
    {
        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.19"));
        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.20"));
        try
        {
            AssertionWrapper assertion = null;
            // The check depends on the type of the stored object. A String is parsed as XML, an
            // AssertionWrapper is used as is, and a SAMLAssertion is converted through its DOM.
            // Any other type, or no value at all, logs a message and returns false.
            Object obj = ts.getStateObject(assertionProp);
            if(obj instanceof String)
            {
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.21", assertionProp));
                String s = (String)obj;
                //Print the first 100 characters (if the string has that many) of the state property
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.22", StringEscapeUtils.escapeHtml(s.substring(0, Math.min(100, s.length())))));
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.23"));
                // State properties are substituted before parsing. The logged prefix therefore
                // shows the raw text, but the parsed document uses the substituted values.
                Document doc = XMLUtils.openXMLDocFromStrBuffer(ts.parseInState(s), false);
                Element e = doc.getDocumentElement();
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.24"));
                assertion = new AssertionWrapper(e);
            }
            else if(obj instanceof AssertionWrapper)
            {
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.25", assertionProp));
                assertion = (AssertionWrapper)obj;
            }
            else if(obj instanceof SAMLAssertion)
            {
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.26", assertionProp));
                SAMLAssertion samlAssertion = (SAMLAssertion)obj;
                assertion = new AssertionWrapper((Element)samlAssertion.toDOM());
            }
            else if(obj != null)
            {
                //Bad input
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.27",assertionProp,obj.getClass().getName()));
                return false;
            }
            else
            {
                //Nothing found
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.28",assertionProp));
                return false;
            }
            if(assertion != null)
            {
            	assertion.toString();
            	ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.29"));
            }
            // An unsigned assertion passes without a signature check. A signed one must verify, or
            // false is returned with the failure message.
            if(assertion != null && assertion.isSigned())
            {
                try
                {
                    assertion.verify();
                }
                catch(Exception ve)
                {
                    //Not a valid signature
                    ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.30",ve.getMessage()));
                    return false;
                }
            }
            // This point is reached only after an assertion was built and was either unsigned or
            // had its signature verified.
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.31"));
            return true;
        }
        catch (SAMLException e)
        {
            // SAML, IO and XML parse failures all write the same message with the exception text.
            // Only the generic catch below also records the stack trace.
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.32",e.getMessage()));
        }
        catch (IOException e)
        {
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.32",e.getMessage()));
        }
        catch (SAXException e)
        {
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.32",e.getMessage()));
        }
        catch (Exception e)
        {
            //Any other exception is unexpected
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.33",e.getMessage()));
            log.error("SAML Assertion Verification Failed with unexpected exception", e);
        }
        //We will only reach this point if an Exception is caught
        return false;
    }

    /**
     * Verifies the contents of a Java KeyStore, producing output to print
     * user-readable information about the KeyStore contents.
     *
     * @param ksLog KeystoreLog to write verification results to
     * @param ts TestExec used to resolve properties in the file name and password
     * @param keystoreFile String containing the path and filename of the keystore to verify (may contain properties)
     * @param keystorePassword char[] containing the password (may contain properties) for the keystore
     * @return true if the KeyStore and its entries could be read (even if it had no contents)
     */
    private static boolean verifyKeystoreInfo(KeystoreLog ksLog, TestExec ts, 
        String keystoreFile, char[] keystorePassword)
    {
        // caks holds the JVM's default CA certificates. It is passed to printCertInfo for each
        // printed certificate.
        KeyStore caks = null;
        String sep = File.separator;
        // The trusted CA store path is built from java.home and three separator arguments. If the
        // file is missing or cannot be loaded, caks stays null. The failure is logged only at
        // debug level and a notice is written to the log. Verification then continues, so caks may
        // be null when it is passed to printCertInfo.
        String filename = ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.34",System.getProperty("java.home"),sep,sep,sep);
        try
        {
            File file = new File(filename);
            if (file.exists())
            {
                FileInputStream fis = new FileInputStream(file);
                caks = KeyStore.getInstance("jks");
                // A null password lets the JKS store load without an integrity check, which is
                // enough to read the certificates it holds.
                caks.load(fis, null);
                fis.close();
            }
        }
        catch (Exception e)
        {
            log.debug("Unable to load trusted CA certificates", e);
        }
        if (caks == null)
        {
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.35",filename));
        }
        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.36"));
        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.20"));

        //Resolve properties to get actual values
        keystoreFile = ts.parseInState(keystoreFile);
        // The password is turned into a String so state properties inside it can be resolved, then
        // converted back to a char array. The resolved array is used for both the store load and
        // each getKey call.
        keystorePassword = ts.parseInState(new String(keystorePassword)).toCharArray();

        // The return value is ignored. The call is made before any keystore is opened.
        WSSConfig.getDefaultWSConfig();

        // Print out report
        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.37",keystoreFile));
        KeyStore store = null;
        KeyStore storeJKS = null;
        KeyStore storePKCS = null;
        try
        {
            // Both store types are created up front so the PKCS12 fallback needs no further setup.
            // If either type is unavailable, the method stops before reading the file.
            storeJKS = KeyStore.getInstance("jks");
            storePKCS = KeyStore.getInstance("pkcs12");
        }
        catch (KeyStoreException e)
        {
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.38"));
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39",e.getMessage()));
            log.debug("Unable to create keystore", e);
            return false;
        }
        // The file is first read as a JKS keystore. If that load throws IOException,
        // NoSuchAlgorithmException or CertificateException, the same file is reopened through a
        // fresh stream and read as PKCS12, because try-with-resources has already closed the first
        // stream. If either load succeeds, store is set. If the PKCS12 attempt also fails, the
        // method returns false. So store is never null once the size check below runs.
        try(InputStream inJKS = StreamHelp.fileOpener(keystoreFile)) 
        {
            storeJKS.load(inJKS, keystorePassword);
            store = storeJKS;
        }
        catch (IOException e)
        {
            try(InputStream inPKCS = StreamHelp.fileOpener(keystoreFile))
            {
                storePKCS.load(inPKCS, keystorePassword);
                store = storePKCS;
            }
            catch (IOException e2)
            {
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.40",keystoreFile));
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.41"));
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39",e.getMessage()));
                log.debug("Unable to load file: " + keystoreFile, e);
                return false;
            }
            catch (NoSuchAlgorithmException nsae)
            {
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.42"));
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39",e.getMessage()));
                log.debug("Unable to build keystore due to missing algorithm", e);
                return false;
            }
            catch (CertificateException ce)
            {
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.43"));
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39",e.getMessage()));
                log.debug("Unable to build keystore due to problem with certificate", e);
                return false;
            }
        }
        catch (NoSuchAlgorithmException nsae)
        {
            try(InputStream inPKCS = StreamHelp.fileOpener(keystoreFile))
            {
                storePKCS.load(inPKCS, keystorePassword);
                store = storePKCS;
            }
            catch (IOException e2)
            {
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.40",keystoreFile));
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.41"));
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39",nsae.getMessage()));
                log.debug("Unable to load file: " + keystoreFile, nsae);
                return false;
            }
            catch (NoSuchAlgorithmException nsae2)
            {
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.42"));
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39",nsae.getMessage()));
                log.debug("Unable to build keystore due to missing algorithm", nsae);
                return false;
            }
            catch (CertificateException ce)
            {
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.43"));
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39",nsae.getMessage()));
                log.debug("Unable to build keystore due to problem with certificate", nsae);
                return false;
            }
        }
        catch (CertificateException ce)
        {
            try(InputStream inPKCS = StreamHelp.fileOpener(keystoreFile))
            {
                storePKCS.load(inPKCS, keystorePassword);
                store = storePKCS;
            }
            catch (IOException e2)
            {
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.40",keystoreFile));
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.41"));
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39",ce.getMessage()));
                log.debug("Unable to load file: " + keystoreFile, ce);
                return false;
            }
            catch (NoSuchAlgorithmException nsae)
            {
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.42"));
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39",ce.getMessage()));
                log.debug("Unable to build keystore due to missing algorithm", ce);
                return false;
            }
            catch (CertificateException ce2)
            {
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.43"));
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39",ce.getMessage()));
                log.debug("Unable to build keystore due to problem with certificate", ce);
                return false;
            }
        }

        try
        {
            // An empty store prints a size of 0, the alias loop does nothing, and the method still
            // returns true.
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.44",store.size()));
        }
        catch (KeyStoreException e)
        {
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.45"));
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39",e.getMessage()));
            log.debug("Unable to determine keystore size", e);
            return false;
        }
        try
        {
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.46",store.getProvider().getName()));
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.47",store.getType()));
            // Each alias gets its own block in the log, starting with a separator line and
            // followed by its creation date, key details and certificates.
            Enumeration enumeration = store.aliases();
            while (enumeration.hasMoreElements())
            {
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.20"));
                String alias = (String) enumeration.nextElement();
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.48",alias));
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.49",store.getCreationDate(alias)));
                ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.50"));
                try
                {
                    // Each key is recovered with the keystore password. If one entry's key uses a
                    // different password, the UnrecoverableKeyException ends the whole
                    // verification with false, and the remaining aliases are not reported. A null
                    // key, as for a certificate-only entry, is logged and is not a failure.
                    Key key = store.getKey(alias, keystorePassword);
                    if (key != null)
                    {
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.51",alias));
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.52",key.getAlgorithm()));
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.53",key.getFormat()));
                        // The encoded key is written to the log as Base64 text.
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.54",Base64.encodeBytes(key.getEncoded(), 0)));
                    }
                    else
                    {
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.55",alias));
                    }
                }
                catch (NoSuchAlgorithmException e)
                {
                    ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.55",alias));
                    log.debug("Unable to load key for alias: " + alias + " using keystore password", e);
                    return false;
                }
                catch (UnrecoverableKeyException e)
                {
                    ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.55",alias));
                    log.debug("Unable to load key for alias: " + alias + " using keystore password", e);
                    return false;
                }
                // Each certificate is printed together with the next one in the chain as its
                // issuer candidate, and the last one gets null. For a chain of length 3 the pairs
                // are (0,1), (1,2) and (2,null).
                Certificate certificates[] = store.getCertificateChain(alias);
                if (certificates != null)
                {
                    for (int i = 0; i < certificates.length; i++)
                    {
                        Certificate certificate = certificates[i];
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.56", Integer.valueOf(i)));
                        printCertInfo(ksLog, certificate, i + 1 < certificates.length ? certificates[i + 1] : null, caks, i);
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.50"));
                    }
                }
                else
                {
                    // With no chain, the single certificate is printed at index 0 with no issuer.
                    Certificate certificate = store.getCertificate(alias);
                    if (certificate != null)
                    {
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.57"));
                        printCertInfo(ksLog, certificate, null, caks, 0);
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.50"));
                    }
                    else
                    {
                        ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.58",alias));
                    }
                }
            }
        }
        catch (KeyStoreException e)
        {
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.59"));
            ksLog.appendLog(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.str.39",e.getMessage()));
            log.debug("Unable to load keystore aliases", e);
            return false;
        }
        //If we reached this point, the KeyStore was verified
        return true;
    }
}
