package com.obvelor.lisa.web.tcpproxy;

import com.obvelor.lisa.http.SSLSocketFactoryHelper;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.common.SSLClientAuthType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SSLFactoryImpl implements TCPProxySSLSocketFactory {
    private static final Logger log = LoggerFactory.getLogger(SSLFactoryImpl.class);

    private final ServerSocketFactory m_serverSocketFactory;
    private final SSLSocketFactory m_clientSocketFactory;

    private  SSLClientAuthType sslClientAuthType = SSLClientAuthType.NONE;

    /**
     * Simple factory that features decorated SSLContexts.
     * 
     * @param keyStoreFile  The key store file to use.
     * @param keyStorePassword  the password of the key store parameter.
     * @param keyStoreType (PKCS12, JKS, etc); if null, the default key store type is used.
     * @param sslClientAuthType  whether client certificates are requested or required.
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public SSLFactoryImpl(final File keyStoreFile, final char[] keyStorePassword, final String keyStoreType, final SSLClientAuthType sslClientAuthType)
            throws IOException, GeneralSecurityException, InsecureSSLContextFactory.CreateException {
        KeyManager[] keyStore = this.getKeyStore(keyStoreFile, keyStorePassword, keyStoreType);

        InsecureSSLContextFactory sslContextFactory = new InsecureSSLContextFactory(keyStore);
        // we default to false, if the property "ssl.checkexpiry" has not been set
        boolean checkExpiry = TestExec.convertStateBoolean(TestExec.parseInState(Environment.lisaProps.getProperty("ssl.checkexpiry", "false"), Environment.lisaProps), false);
        // we default to false, if the property "ssl.checkcrl" has not been set
        boolean checkCrl = TestExec.convertStateBoolean(TestExec.parseInState(Environment.lisaProps.getProperty("ssl.checkcrl", "false"), Environment.lisaProps), false);
        final SSLContext sslContext = sslContextFactory.create(checkExpiry, checkCrl);
        m_serverSocketFactory = sslContext.getServerSocketFactory();
        m_clientSocketFactory = sslContext.getSocketFactory();
        this.sslClientAuthType = sslClientAuthType;
    }

    /** Form called by vse.sio.TCPProxy (by reflection); the chained proxy is not used for SSL here. */
    public SSLFactoryImpl(final File keyStoreFile, final char[] keyStorePassword, final String keyStoreType, final SSLClientAuthType sslClientAuthType, final HttpProxyInfo httpProxyInfo)
            throws IOException, GeneralSecurityException, InsecureSSLContextFactory.CreateException {
        this(keyStoreFile, keyStorePassword, keyStoreType, sslClientAuthType);
    }

    /**
     * Load the desired store and return the key managers.  If keyStoreType is null the default key store type is used.
     */
    private KeyManager[] getKeyStore(File keyStoreFile, char[] keyStorePassword, String keyStoreType) throws NoSuchAlgorithmException, KeyStoreException, FileNotFoundException, IOException, CertificateException, UnrecoverableKeyException {
    	
        final String defaultAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(defaultAlgorithm);



        keyStoreType = keyStoreType != null ? keyStoreType : KeyStore.getDefaultType();

        final KeyStore ks = KeyStore.getInstance(keyStoreType);

        log.debug("using keystore {}:{}:{}", new Object[] {keyStoreType, defaultAlgorithm, keyStoreFile.getPath() });
        final FileInputStream fis = new FileInputStream(keyStoreFile);

        try {
            ks.load(fis, keyStorePassword);
        } finally {
            fis.close();
        }

        kmf.init(ks, keyStorePassword);
        return kmf.getKeyManagers();
    }

    /**
     * @throws IOException 
     * @see TCPProxySSLSocketFactory#createServerSocket(EndPoint, int)
     */
    @Override
    public ServerSocket createServerSocket(final EndPoint localEndPoint, final int timeoutMs)
            throws IOException {
        InetAddress endPointIaddr = null;
        if (localEndPoint.getHost() != null && !localEndPoint.getHost().equals("*") && !"localhost".equalsIgnoreCase(localEndPoint.getHost())) {
            endPointIaddr = InetAddress.getByName(localEndPoint.getHost());
        }
        SSLServerSocket ss = (SSLServerSocket) m_serverSocketFactory.createServerSocket(localEndPoint
                .getPort(), 50, endPointIaddr); // create the socket with "50" backlog
        // client certificates
        switch (sslClientAuthType) {
        case NONE:
            break;
        case REQUEST:
            ss.setWantClientAuth(true);
            break;
        case REQUIRE:
            ss.setNeedClientAuth(true);
            break;
        }

        ss.setSoTimeout(timeoutMs);
        ss.setEnabledCipherSuites(ss.getSupportedCipherSuites());
        return ss;
    }

    /* (non-Javadoc)
     * @see TCPProxySSLSocketFactory#createClientSocket(EndPoint)
     */
    @Override
    public Socket createClientSocket(final EndPoint remoteEndPoint)
            throws IOException {
        SSLSocket ss = (SSLSocket) m_clientSocketFactory.createSocket(remoteEndPoint.getHost(), remoteEndPoint.getPort());
        SSLSocketFactoryHelper.setupSocket(ss);
        return ss;
    }

    /**
     * Create an SSL socket layered on top of an existing (maybe plain-text) socket.
     * @see TCPProxySSLSocketFactory#createClientSocket(java.net.Socket, EndPoint)
     */
    @Override
    public Socket createClientSocket(final Socket sock, final EndPoint remoteEndPoint)
            throws IOException {
        SSLSocket ss = (SSLSocket) m_clientSocketFactory.createSocket(sock, remoteEndPoint.getHost(),
                remoteEndPoint.getPort(), true);
        SSLSocketFactoryHelper.setupSocket(ss);

        return ss;
    }
}
