package com.obvelor.lisa.utils.ui;

import com.obvelor.lisa.asset.ui.PasswordAndPropertyEditor;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;

/**
 * UI helpers for SSL key store settings.
 * <br/><br/>
 * 
 * USEFUL STATIC METHODS:<br/>
 * buildClientKeystoreFilePrefillCombo<br/>
 * buildServerKeystoreFilePrefillCombo<br/>
 * buildClientKeystorePasswordEditor<br/>
 * buildServerKeystorePasswordEditor<br/>
 */
public final class SslUiUtils {
    public static final String DEFAULT_SSL_CLIENT_KEYSTORE_PATH_PROP_EXPR = "{{ssl.client.cert.path}}";
    public static final String DEFAULT_SSL_CLIENT_KEYSTORE_PASSWORD_PROP_EXPR = "{{ssl.client.cert.pass}}";

    public static final String DEFAULT_SSL_SERVER_KEYSTORE_PATH_PROP_EXPR = "{{ssl.server.cert.path}}";
    public static final String DEFAULT_SSL_SERVER_KEYSTORE_PASSWORD_PROP_EXPR = "{{ssl.server.cert.pass}}";

    /** Private constructor to prevent instantiation. */
    private SslUiUtils() {
    }

    /** Prefill combo key for the client keystore file combo in various GUI components. */
    public static final String SSL_CLIENT_KEYSTORE_FILE_PFKEY = "SSL_CLIENT_KEYSTORE_FILE_PFKEY";
    /** Prefill combo defaults for the Client keystore file. */
    public static final String[] SSL_CLIENT_KEYSTORE_FILE_PF_DEFAULTS = new String[] { DEFAULT_SSL_CLIENT_KEYSTORE_PATH_PROP_EXPR };

    /**
     * @return a new PrefillCombo object for the Client keystore file using the global SSL preferences
     * @see #SSL_CLIENT_KEYSTORE_FILE_PF_DEFAULTS
     * @see #SSL_CLIENT_KEYSTORE_FILE_PFKEY
     */
    public static PrefillCombo buildClientKeystoreFilePrefillCombo() {
        return new PrefillCombo(SSL_CLIENT_KEYSTORE_FILE_PFKEY, System.getProperties(), SSL_CLIENT_KEYSTORE_FILE_PF_DEFAULTS, LisaPrefs.getLisaPrefsObj(), false, null);
    }

    /** Prefill combo key for the server keystore file combo in various GUI components. */
    public static final String SSL_SERVER_KEYSTORE_FILE_PFKEY = "SSL_SERVER_KEYSTORE_FILE_PFKEY";
    /** Prefill combo defaults for the server keystore file. */
    public static final String[] SSL_SERVER_KEYSTORE_FILE_PF_DEFAULTS = new String[] { DEFAULT_SSL_SERVER_KEYSTORE_PATH_PROP_EXPR };

    /**
     * @return a new PrefillCombo object for the Server keystore file using the global SSL preferences
     * @see #SSL_SERVER_KEYSTORE_FILE_PF_DEFAULTS
     * @see #SSL_SERVER_KEYSTORE_FILE_PFKEY
     */
    public static PrefillCombo buildServerKeystoreFilePrefillCombo() {
        return new PrefillCombo(SSL_SERVER_KEYSTORE_FILE_PFKEY, System.getProperties(), SSL_SERVER_KEYSTORE_FILE_PF_DEFAULTS, LisaPrefs.getLisaPrefsObj(), false,
                null);
    }

    /** Prefill combo defaults for the Client keystore password. */
    public static final String[] SSL_CLIENT_KEYSTORE_PASSWORD_PF_DEFAULTS = new String[] { "ssl.client.cert.pass" };
    /** Prefill combo defaults for the Server keystore password. */
    public static final String[] SSL_SERVER_KEYSTORE_PASSWORD_PF_DEFAULTS = new String[] { "ssl.server.cert.pass" };

    /**
     * @param password
     *            is the current password that will be passed to create the GUI object
     * @param testExec
     *            is a pseudo interface for passing values
     * @return a new PasswordAndPropertyEditor for a Client keystore password using sensible defaults
     * @see #SSL_CLIENT_KEYSTORE_PASSWORD_PF_DEFAULTS
     */
    public static PasswordAndPropertyEditor buildClientKeystorePasswordEditor(String password, TestExec testExec) {
        password = StrUtil.isEmpty(password) ? DEFAULT_SSL_CLIENT_KEYSTORE_PASSWORD_PROP_EXPR : password;
        return new PasswordAndPropertyEditor(password, testExec, SSL_CLIENT_KEYSTORE_PASSWORD_PF_DEFAULTS);
    }

    /**
     * @param password
     *            is the current password that will be passed to create the GUI object
     * @param testExec
     *            is a pseudo interface for passing values
     * @return a new PasswordAndPropertyEditor for a Server keystore password using sensible defaults
     * @see #SSL_SERVER_KEYSTORE_PASSWORD_PF_DEFAULTS
     */
    public static PasswordAndPropertyEditor buildServerKeystorePasswordEditor(String password, TestExec testExec) {
        password = StrUtil.isEmpty(password) ? DEFAULT_SSL_SERVER_KEYSTORE_PASSWORD_PROP_EXPR : password;
        return new PasswordAndPropertyEditor(password, testExec, SSL_SERVER_KEYSTORE_PASSWORD_PF_DEFAULTS);
    }
}
