package com.obvelor.lisa.utils.ssl;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.common.SSLClientAuthType;
import com.obvelor.util.SecurityUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocket;

import org.w3c.dom.Element;

/**
 * SSL helpers for VSE clients and servers listening on secure ports.
 * <br/>
 * SSLContexts are cached by key store path. The default client and server SSLContexts
 * are built from the Environment key store settings when the class is loaded.
 * <br/><br/>
 * 
 * USEFUL STATIC METHODS:
 * getKeyStoreFileOrDefault & getKeyStorePasswordOrDefault<br/>
 * getKeyStoreType<br/>
 * getSSLContext<br/>
 * getSSLServerContext
 * 
 * @see ModuleVSE
 */
public final class VSESSLContext {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

    @NonNls
    private static final String DEFAULT_SSL_CLIENT_CONTEXT = "\\u0001(DefaultSSLClientContext)\\u0001";
    @NonNls
    private static final String DEFAULT_SSL_SERVER_CONTEXT = "\\u0001(DefaultSSLServerContext)\\u0001";

    /*
     * A key is either the name of cert on disk or an internal index used for a
     * default cert.
     */
    private static final Map<String, SSLContext> LOADED_SSL_CONTEXTS = new HashMap<String, SSLContext>();

    private static final String USE_SSL_TAG = "useSSL";
    private static final String SSL_KEY_STORE_FILE_TAG = "sslKeystoreFile";
    private static final String SSL_KEY_STORE_PASSWORD_TAG = "sslKeystorePW";
    private static final String SSL_KEY_STORE_PASSWORD_ENC_TAG = "sslKeystorePWEnc";

    static {
        SSLContext sslContext;
        sslContext = createSSLContext(Environment.getClientKeyStorePath(), Environment.getClientKeyStorePassword());
        if (sslContext != null)
            LOADED_SSL_CONTEXTS.put(DEFAULT_SSL_CLIENT_CONTEXT, sslContext);
        else
            throw new RuntimeException(ModuleVSE.resources.get("HttpListenStep.Error.Default.Client.SSLContext", "ssl.client.cert.path", "ssl.client.cert.pass"));

        sslContext = createSSLContext(Environment.getServerKeyStorePath(), Environment.getServerKeyStorePassword());
        if (sslContext != null)
            LOADED_SSL_CONTEXTS.put(DEFAULT_SSL_SERVER_CONTEXT, sslContext);
        else
            throw new RuntimeException(ModuleVSE.resources.get("HttpListenStep.Error.Default.Server.SSLContext", "ssl.server.cert.path", "ssl.server.cert.pass"));
    }

    /**
     * Get or create a client-facing SSLContext.
     * 
     * @param testExec
     *            a pseudo interface to pass property values
     * @param sslKeyStoreFile
     *            a key store file (if not specified, the Environment defaults will be returned)
     * @param sslKeyStorePW
     *            the password for the key store
     * @return a client-facing SSLContext
     */
    public static synchronized SSLContext getSSLContext(TestExec testExec, String sslKeyStoreFile, String sslKeyStorePW) {
        return getSSLContext(testExec, sslKeyStoreFile, sslKeyStorePW, false);
    }

    /**
     * Get or create a server-facing SSLContext.
     * 
     * @param testExec
     *            a pseudo interface to pass property values
     * @param sslKeyStoreFile
     *            a key store file (if not specified, the Environment defaults will be returned)
     * @param sslKeyStorePW
     *            the password for the key store
     * @param sslClientAuthType
     *            defines rules for client authorization
     * @return a server-facing SSLServerContext
     */
    public static synchronized SSLServerContext getSSLServerContext(TestExec testExec, String sslKeyStoreFile, String sslKeyStorePW, SSLClientAuthType sslClientAuthType) {
        SSLContext sslContext = getSSLContext(testExec, sslKeyStoreFile, sslKeyStorePW, true);

        return new SSLServerContext(sslContext, sslClientAuthType);
    }

    /**
     * Internal method for getting an SSLContext that does the work of actually loading files and creating the context.
     * 
     * @param testExec
     *            a pseudo interface to pass property values
     * @param sslKeyStoreFile
     *            a key store file (if not specified, the Environment defaults will be returned)
     * @param sslKeyStorePW
     *            the password for the key store
     * @param clientFacing
     *            true if this context is required for a server-facing SSLContext
     * @return the client or server facing SSL Context
     */
    private static synchronized SSLContext getSSLContext(TestExec testExec, String sslKeyStoreFile, String sslKeyStorePW, boolean clientFacing) {
        sslKeyStoreFile = testExec.parseInState(sslKeyStoreFile);
        sslKeyStorePW = testExec.parseInState(sslKeyStorePW);
        if (StrUtil.isEmpty(sslKeyStoreFile))
            return LOADED_SSL_CONTEXTS.get(clientFacing ? DEFAULT_SSL_SERVER_CONTEXT : DEFAULT_SSL_CLIENT_CONTEXT);

        SSLContext sslContext = LOADED_SSL_CONTEXTS.get(sslKeyStoreFile);
        if (sslContext == null) {
            sslContext = createSSLContext(sslKeyStoreFile, sslKeyStorePW);
            if (sslContext != null)
                LOADED_SSL_CONTEXTS.put(sslKeyStoreFile, sslContext);
            else
                throw new RuntimeException(ModuleVSE.resources.get("HttpListenStep.Error.Keystore", sslKeyStoreFile));
        }

        return sslContext;
    }

    private static SSLContext createSSLContext(String sslKeyStoreFile, String sslKeyStorePW) {
        SSLContext sslContext = null;
        if (StrUtil.isNotEmpty(sslKeyStoreFile) && StrUtil.isNotEmpty(sslKeyStorePW)) {
            char[] keyPassArray = sslKeyStorePW.toCharArray();

            KeyStore keyStore = SecurityUtils.loadKeyStore(sslKeyStoreFile, keyPassArray);
            if (keyStore != null) {
                KeyManager[] keyManagers = SecurityUtils.getKeyManagers(keyStore, keyPassArray);
                sslContext = SecurityUtils.getSSLContext(keyManagers, SecurityUtils.TRUST_EVERYONE_MANAGERS);
            }
        }
        return sslContext;
    }

    /**
     * @param keyStoreFile
     *            a key store file (if not specified, the Environment defaults will be returned)
     * @param clientFacing
     *            selects the server defaults when true, otherwise the client defaults
     * @return a defaulted String for a key store file
     */
    public static String getKeyStoreFileOrDefault(String keyStoreFile, boolean clientFacing) {
        return StrUtil.isEmpty(keyStoreFile) ? (clientFacing ? Environment.getServerKeyStorePath() : Environment.getClientKeyStorePath()) : keyStoreFile;
    }

    /**
     * @param keyStorePassword
     *            a key store password (if not specified, the Environment defaults will be returned)
     * @param clientFacing
     *            selects the server defaults when true, otherwise the client defaults
     * @return a defaulted String for a key store password
     */
    public static String getKeyStorePasswordOrDefault(String keyStorePassword, boolean clientFacing) {
        return StrUtil.isEmpty(keyStorePassword) ? (clientFacing ? Environment.getServerKeyStorePassword() : Environment.getClientKeyStorePassword()) : keyStorePassword;
    }

    /**
     * @return "JKS" if the file loads as a JKS key store, otherwise "PKCS12"; null if no file is given
     */
    public static String getKeyStoreType(String keyStoreFile, String keyStorePassword) {
        if (StrUtil.isEmpty(keyStoreFile))
            return null;

        char[] keyPassArray = StrUtil.safeString(keyStorePassword).toCharArray();

        KeyStore ks = SecurityUtils.loadKeyStore("JKS", keyStoreFile, keyPassArray);
        if (ks != null)
            return "JKS";
        else
            return "PKCS12";
    }

    private boolean useSSL = false;
    private boolean clientFacing = false;
    private String sslKeyStoreFile = null;
    private String sslKeyStorePW = null;

    public VSESSLContext() {
    }

    public VSESSLContext(Element parent) {
        setUseSSL(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(parent, USE_SSL_TAG), false));
        setSSLKeyStoreFile(XMLUtils.findChildGetItsText(parent, SSL_KEY_STORE_FILE_TAG));
        setSSLKeyStorePW(XMLUtils.findEncryptedChildGetItsText(parent, SSL_KEY_STORE_PASSWORD_ENC_TAG, SSL_KEY_STORE_PASSWORD_TAG));
    }

    public boolean isClientFacing() {
        return clientFacing;
    }

    public void setClientFacing(boolean clientFacing) {
        this.clientFacing = clientFacing;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public String getSSLKeyStoreFile() {
        return sslKeyStoreFile;
    }

    public void setSSLKeyStoreFile(String sslKeyStoreFile) {
        this.sslKeyStoreFile = StrUtil.isEmpty(sslKeyStoreFile) ? null : sslKeyStoreFile;
    }

    public String getSSLKeyStorePW() {
        return sslKeyStorePW;
    }

    public void setSSLKeyStorePW(String sslKeyStorePW) {
        this.sslKeyStorePW = StrUtil.isEmpty(sslKeyStorePW) ? null : sslKeyStorePW;
    }

    public SSLContext getSSLContext(TestExec testExec) {
        if (useSSL) {
            String keyStoreFile = getKeyStoreFileOrDefault(getSSLKeyStoreFile(), clientFacing);
            String keyStorePassword = getKeyStorePasswordOrDefault(getSSLKeyStorePW(), clientFacing);

            return getSSLContext(testExec, keyStoreFile, keyStorePassword, clientFacing);
        }

        return null;
    }

    public void clearSSLContext(TestExec testExec) {
        if (useSSL) {
            String keyStoreFile = getKeyStoreFileOrDefault(getSSLKeyStoreFile(), clientFacing);
            keyStoreFile = testExec.parseInState(keyStoreFile);
            synchronized (VSESSLContext.class) {
                LOADED_SSL_CONTEXTS.remove(keyStoreFile);
            }
        }
    }

    public void writeXML(PrintWriter pw) {
        XMLUtils.streamTagAndChild(pw, USE_SSL_TAG, String.valueOf(isUseSSL()));
        XMLUtils.streamTagAndChild(pw, SSL_KEY_STORE_FILE_TAG, sslKeyStoreFile);
        XMLUtils.streamTagAndEncryptedChild(pw, SSL_KEY_STORE_PASSWORD_ENC_TAG, SSL_KEY_STORE_PASSWORD_TAG, sslKeyStorePW);
        pw.flush();
    }

    public static final class SSLServerContext {

        private final SSLContext sslContext;
        private SSLClientAuthType sslClientAuthType = SSLClientAuthType.NONE;

        SSLServerContext(SSLContext sslContext, SSLClientAuthType sslClientAuthType) {
            this.sslContext = sslContext;
            this.sslClientAuthType = sslClientAuthType;
        }

        public SSLServerSocket createServerSocket() throws IOException {
            SSLServerSocket sslServerSocket = (SSLServerSocket) sslContext.getServerSocketFactory().createServerSocket();
            switch (sslClientAuthType) {
                case REQUEST:
                    sslServerSocket.setWantClientAuth(true);
                    break;
                case REQUIRE:
                    sslServerSocket.setNeedClientAuth(true);
                    break;
            }
            return sslServerSocket;
        }

        public SSLEngine createSSLEngine() {
            SSLEngine sslEngine = sslContext.createSSLEngine();
            switch (sslClientAuthType) {
                case REQUEST:
                    sslEngine.setWantClientAuth(true);
                    break;
                case REQUIRE:
                    sslEngine.setNeedClientAuth(true);
                    break;
            }
            return sslEngine;
        }
    }
}
