package com.obvelor.lisa.http;

import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * The client certificate settings (keystore, passwords, alias) a step uses for SSL, with their
 * form in the test case XML: the tags sit directly in the step element, passwords encrypted.
 */
public class SSLInfo extends SslCertInfo {

    private static final long serialVersionUID = 1L;

    public static final String TAG_KEYSTORE_FILE = "ssl-keystore-file";
    public static final String TAG_KEYSTORE_PASSWORD_ENC = "ssl-keystore-password-enc";
    public static final String TAG_KEYSTORE_PASSWORD = "ssl-keystore-password";
    public static final String TAG_ALIAS = "ssl-alias";
    public static final String TAG_KEY_PASSWORD_ENC = "ssl-key-password-enc";
    public static final String TAG_KEY_PASSWORD = "ssl-key-password";

    public SSLInfo() {
        super();
    }

    public SSLInfo(String keystorePath, String keystorePassword, String keyPassword, String alias) {
        super(keystorePath, keystorePassword, keyPassword, alias);
    }

    /**
     * Reads the settings from the children of the step element; missing ones stay empty.
     */
    public SSLInfo(Element node) {
        super(XMLUtils.findChildGetItsText(node, TAG_KEYSTORE_FILE, ""),
              XMLUtils.findEncryptedChildGetItsText(node, TAG_KEYSTORE_PASSWORD_ENC, TAG_KEYSTORE_PASSWORD, ""),
              XMLUtils.findEncryptedChildGetItsText(node, TAG_KEY_PASSWORD_ENC, TAG_KEY_PASSWORD, ""),
              XMLUtils.findChildGetItsText(node, TAG_ALIAS, ""));
    }

    /**
     * Takes over all the settings of the other one.
     */
    public void set(SSLInfo other) {
        setKeystorePath(other.getKeystorePath());
        setKeystorePassword(other.getKeystorePassword());
        setKeyPassword(other.getKeyPassword());
        setAlias(other.getAlias());
    }

    /**
     * Writes the settings as children of the element being written.
     */
    public void writeXML(PrintWriter pw) {
        XMLUtils.streamTagAndChild(pw, TAG_KEYSTORE_FILE, getKeystorePath());
        XMLUtils.streamTagAndEncryptedChild(pw, TAG_KEYSTORE_PASSWORD_ENC, TAG_KEYSTORE_PASSWORD, getKeystorePassword());
        XMLUtils.streamTagAndChild(pw, TAG_ALIAS, getAlias());
        XMLUtils.streamTagAndEncryptedChild(pw, TAG_KEY_PASSWORD_ENC, TAG_KEY_PASSWORD, getKeyPassword());
    }
}
