package com.obvelor.lisa.cloud;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * HTTPS sockets for commons-httpclient that accept what the default trust store trusts and, besides, a server
 * certificate that is self-signed (a chain of one certificate signed by its own key), as cloud servers in a lab
 * often have.
 */
public class IgnoreSelfSignedSSLProtocolSocketFactory implements SecureProtocolSocketFactory {

	private SSLSocketFactory factory;

	private synchronized SSLSocketFactory getFactory() throws IOException {
		if (factory == null) {
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore) null);
				final X509TrustManager standard = (X509TrustManager) tmf.getTrustManagers()[0];
				X509TrustManager selfSigned = new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
						standard.checkClientTrusted(chain, authType);
					}

					public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
						try {
							standard.checkServerTrusted(chain, authType);
						} catch (CertificateException e) {
							if (chain == null || chain.length != 1
									|| !chain[0].getSubjectX500Principal().equals(chain[0].getIssuerX500Principal())) {
								throw e;
							}
							try {
								chain[0].checkValidity();
								chain[0].verify(chain[0].getPublicKey());
							} catch (GeneralSecurityException notSelfSigned) {
								throw e;
							}
						}
					}

					public X509Certificate[] getAcceptedIssuers() {
						return standard.getAcceptedIssuers();
					}
				};
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { selfSigned }, null);
				factory = context.getSocketFactory();
			} catch (GeneralSecurityException e) {
				throw new IOException("Could not set up SSL: " + e.getMessage(), e);
			}
		}
		return factory;
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return getFactory().createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException {
		int timeout = params == null ? 0 : params.getConnectionTimeout();
		if (timeout == 0) {
			return createSocket(host, port, localAddress, localPort);
		}
		Socket socket = getFactory().createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}

	public Socket createSocket(String host, int port) throws IOException {
		return getFactory().createSocket(host, port);
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return getFactory().createSocket(socket, host, port, autoClose);
	}
}
