/*
 * Builds Apache HttpClient SSL socket factories whose TLS protocols and certificate checks come
 * from flags and system properties. The protocol default and an optional cipher list are read once
 * when the class loads. The keystore variant wraps the first key manager in a dynamic proxy so
 * that chooseClientAlias returns a fixed alias, and pairs it with a trust manager that delegates
 * to the same expiry/CRL trust strategy the keystore-less variant uses. Both factories override
 * prepareSocket to call setupSocket, which sets the enabled protocols and then enables every
 * supported cipher suite.
 */
package com.obvelor.lisa.http;

import com.obvelor.util.SecurityUtils;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;

import javax.annotation.Nonnull;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.ssl.Certificates;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public class SSLSocketFactoryHelper {
	private static Log LOGGER = LogFactory.getLog(SSLSocketFactoryHelper.class.getName());

	/**
	 * Defaults for KNOWN_PROTOCOLS when https.protocols is unset; the two lists differ only in
	 * SSLv2Hello.
	 */
	private static final String TLS_SSLv3_SSLv2 = "TLSv1.3,TLSv1.2,TLSv1.1,TLSv1,SSLv3,SSLv2Hello";
	private static final String TLS_SSLv3 = "TLSv1.3,TLSv1.2,TLSv1.1,TLSv1,SSLv3";
	/**
	 * Public and non-final, assigned only in the static block; setupSocket falls back to it.
	 */
	public static String[] KNOWN_PROTOCOLS;
	/**
	 * Null when lisa.server.https.cipher.suites is blank or unset; getCiphersToEnable treats null
	 * as "no user restriction".
	 */
	public static String[] SSL_SERVER_USER_CONFIGURED_CIPHERS;

	static {
                Class<?> sunJVMClass = null;
		// If this JVM class can be loaded, the default list includes SSLv2Hello, otherwise not; a
		// set https.protocols property replaces either default and is split on commas without
		// trimming.
		try {
			sunJVMClass = Class.forName("sun.security.ssl.ProtocolVersion");
		} catch (ClassNotFoundException e) {
		}
                if (null != sunJVMClass) {
			KNOWN_PROTOCOLS = System.getProperty("https.protocols", TLS_SSLv3_SSLv2).split(",");
		} else {
                    KNOWN_PROTOCOLS = System.getProperty("https.protocols", TLS_SSLv3).split(",");
		}

                if (StringUtils.isNotBlank(System.getProperty("lisa.server.https.cipher.suites"))) {
        	    SSL_SERVER_USER_CONFIGURED_CIPHERS = System.getProperty("lisa.server.https.cipher.suites").split(",");
        	} else {
        		SSL_SERVER_USER_CONFIGURED_CIPHERS = null;
        	}
	}

    /**
     * Returns the supported ciphers unchanged when no user list is configured; otherwise returns
     * the supported ones that the user also listed, in supported order, and warns about each
     * listed name that is not supported. For example, supported [A,B,C] and configured [C,X] give
     * [C] plus a warning for X; configured [X] alone leaves nothing in common, so the full [A,B,C]
     * is returned and X is warned about.
     */
    public static String[] getCiphersToEnable(String[] supportedCiphers){
        String[] ciphersToEnable = supportedCiphers;
    	//Configure user cipher suites (if set and supported)
    	if (SSL_SERVER_USER_CONFIGURED_CIPHERS != null) {
    		// Copied into LinkedLists because the fixed-size lists from Arrays.asList reject
    		// retainAll and removeAll removals, and so the caller's array is not altered.
    		LinkedList<String> lstSupportedCiphers = new LinkedList<String>(Arrays.asList(supportedCiphers));
    		LinkedList<String> lstUserConfiguredCiphers = new LinkedList<String>(Arrays.asList(SSL_SERVER_USER_CONFIGURED_CIPHERS));
    		
    		//Keep only the user configured ciphers that are supported by the JVM
    		lstSupportedCiphers.retainAll(lstUserConfiguredCiphers);
    		// An empty intersection keeps the full supported list rather than enabling no ciphers.
    		if(lstSupportedCiphers.size() > 0){
    		    ciphersToEnable = lstSupportedCiphers.toArray(new String[lstSupportedCiphers.size()]);
    		}
    		//Show warning for user configured ciphers that are not supported 
    		lstUserConfiguredCiphers.removeAll(lstSupportedCiphers);
    		for(String cipher : lstUserConfiguredCiphers){
    		    LOGGER.warn("Ignoring unsupported cipher " + cipher);
    		}
    	}
    	return ciphersToEnable;
    }
	
	public static SSLSocketFactory createSslSocketFactory(KeyStore keystore, String keystorePassword,
			boolean checkHostName, boolean checkExpiry, boolean checkCrl, String clientAlias)
			throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
		// Get key manager
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// keystorePassword must not be null, because toCharArray is called on it directly.
		kmf.init(keystore, keystorePassword.toCharArray());
		// Only the first key manager from the factory is wrapped and used.
		KeyManager keyManager = setClientAlias(kmf.getKeyManagers()[0], SecurityUtils.determineAlias(keystore, clientAlias));
		
        // The concrete protocol versions are chosen per socket by setupSocket, not by this context
        // name.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(new KeyManager[]{keyManager}, new TrustManager[]{new LisaTrustManager(checkExpiry, checkCrl)}, new SecureRandom());
        
        final javax.net.ssl.SSLSocketFactory socketFactory = sslContext.getSocketFactory();
		
        // Return new socket factory
		return new SSLSocketFactory(socketFactory, getHostNameVerifier(checkHostName)) {
			// Runs for each socket the Apache factory prepares; super runs first so setupSocket's
			// protocol and cipher settings are the ones that remain.
			protected void prepareSocket(SSLSocket s) throws IOException {
				super.prepareSocket(s);
				setupSocket(s);
			}
		};
	}
	
	/**
	 * Re-reads https.protocols on every call, unlike KNOWN_PROTOCOLS, which was fixed at class
	 * load. A name the socket does not recognise makes setEnabledProtocols throw
	 * IllegalArgumentException, which is logged and leaves the socket's protocols as they were.
	 */
	public static void setupSocket(@Nonnull SSLSocket s) {
		try {
			String https_protocols = System.getProperty("https.protocols");
			String[] protocols = null;
			if (https_protocols != null){
				protocols = https_protocols.split(",");
			}
			if (protocols != null && protocols.length > 0) {
				if(LOGGER.isDebugEnabled()){
					LOGGER.debug("(setupSocket) https.protocols (and enabled protocols): " + Arrays.asList(protocols));
				}
				s.setEnabledProtocols(protocols);
			} else {
				if(LOGGER.isDebugEnabled()){
					LOGGER.debug("(setupSocket) enabling the default protocols: " + Arrays.asList(SSLSocketFactoryHelper.KNOWN_PROTOCOLS));
				}
				s.setEnabledProtocols(SSLSocketFactoryHelper.KNOWN_PROTOCOLS);
			}
		} catch (IllegalArgumentException e) {
			LOGGER.error("Unable to set default SSL Protocols to "+Arrays.toString(SSLSocketFactoryHelper.KNOWN_PROTOCOLS)+ " typically because of an invalid protocol", e);
		}
		// Outside the try, so it runs whether or not setting the protocols failed, and it enables
		// every supported suite regardless of SSL_SERVER_USER_CONFIGURED_CIPHERS.
		s.setEnabledCipherSuites(s.getSupportedCipherSuites());
		
	}
	
	/**
	 * Variant without client certificates: the trust strategy alone decides server trust, and
	 * hostname checking follows checkHostName.
	 */
	public static SSLSocketFactory createSslSocketFactory(boolean checkHostName, boolean checkExpiry, boolean checkCrl)
			throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
		return new SSLSocketFactory(getTrustAllTrustStrategy(checkExpiry, checkCrl), getHostNameVerifier(checkHostName)) {
			protected void prepareSocket(SSLSocket s) throws IOException {
				super.prepareSocket(s);
				setupSocket(s);
			}
		};
	}
	
	private static KeyStore getEmptyTrustStore() throws KeyStoreException {
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try {
			// Loading from a null stream initialises an empty keystore of the default type.
			trustStore.load(null, null);
		} catch (NoSuchAlgorithmException noalg) {
			throw new RuntimeException("Error loading empty certs into trust store");
		} catch (CertificateException e) {
			throw new RuntimeException("Error loading empty certs into trust store");
		} catch (IOException e) {
			throw new RuntimeException("Error loading empty certs into trust store");
		}
		return trustStore;
	}

	/**
	 * Walks every certificate in the chain, running checkValidity only if checkExpiry is set and
	 * the CRL check only if checkCrl is set. The first failure is logged and rethrown. Otherwise
	 * the result is true, so with both flags false any chain, including an empty one, is accepted.
	 */
	private static TrustStrategy getTrustAllTrustStrategy(final boolean checkExpiry, final boolean checkCrl) {
		return new TrustStrategy() {
			private boolean lCheckCrl = checkCrl;
			private boolean lCheckExpiry = checkExpiry;

			public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				for (int i = 0; i < chain.length; i++) {
					try {
						X509Certificate c = chain[i];
						if (lCheckExpiry)
							c.checkValidity();
						if (lCheckCrl)
							Certificates.checkCRL(c);
					} catch (CertificateException e) {
						LOGGER.info("Invalid Certificate", e);
						throw e;
					}
				}
				return true;
			}
		};
	}
	
	/**
	 * checkHostName picks strict matching; false accepts any host name.
	 */
	private static X509HostnameVerifier getHostNameVerifier(boolean checkHostName) {
		if (checkHostName)
			return new StrictHostnameVerifier();
		else
			return new AllowAllHostnameVerifier();
	}
	
	/**
	 * Every client and server check, with or without a Socket or SSLEngine, delegates to the trust
	 * strategy and ignores its boolean result, so a rejection can only arrive as the thrown
	 * CertificateException.
	 */
	private static class LisaTrustManager extends X509ExtendedTrustManager {
		private TrustStrategy trustStrategy;

		LisaTrustManager(boolean checkExpiry, boolean checkCrl) {
			trustStrategy = getTrustAllTrustStrategy(checkExpiry, checkCrl);
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			trustStrategy.isTrusted(chain, authType);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			trustStrategy.isTrusted(chain, authType);
		}

		public X509Certificate[] getAcceptedIssuers() {
			// No issuers are advertised.
			return new X509Certificate[0];
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
				throws CertificateException {
			trustStrategy.isTrusted(chain, authType);
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine sslEngine)
				throws CertificateException {
			trustStrategy.isTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
				throws CertificateException {
			trustStrategy.isTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine sslEngine)
				throws CertificateException {
			trustStrategy.isTrusted(chain, authType);
		}
	}
	
	/**
	 * method to take the key manger and modify it to pick the correct alias
	 * 
	 * @param keyManager the KeyManager object to modify
	 * @param clientAlias the alias to pick for client authorization
	 * @return the modified key manager with the alias set
	 */
	private static KeyManager setClientAlias(final KeyManager keyManager, final String clientAlias) {

		String cA = clientAlias;
		// An empty alias is treated like null, so the proxy's chooseClientAlias returns null in
		// both cases.
		if (cA != null && cA.length() == 0)
			cA = null;

		// Only the three-argument socket form of chooseClientAlias is replaced; every other
		// KeyManager method reaches the real manager.
		return interceptMethod(keyManager, "chooseClientAlias", new Class[] { String[].class, Principal[].class, Socket.class }, cA);
	}
	
	/**
	 * Looks up the public method on the target's runtime class and returns a proxy implementing
	 * every interface in its class hierarchy, so the result can be cast to an interface type such
	 * as KeyManager but is not an instance of the concrete class. A missing method is logged and
	 * rethrown unchecked.
	 */
	private static <T> T interceptMethod(T target, String name, Class<?>[] params, Object retval) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends T> clazz = (Class<? extends T>) target.getClass();
			Method method = clazz.getMethod(name, params);
			Interceptor interceptor = new Interceptor(target, method, retval);

			Class<?>[] ifaces = getInterfaces(clazz);
			@SuppressWarnings("unchecked")
			T proxy = (T) Proxy.newProxyInstance(clazz.getClassLoader(), ifaces, interceptor);

			return proxy;
		} catch (NoSuchMethodException wrongMethod) {
			LOGGER.error(name + "() method could not be found on " + target, wrongMethod);
			throw new RuntimeException(name + "() method could not be found on " + target, wrongMethod);
		}
	}
	
	private static Class<?>[] getInterfaces(Class<?> clazz) {
		LinkedHashSet<Class<?>> ifaces = new LinkedHashSet<Class<?>>();
		// Walks up the superclasses, collecting interfaces each one declares directly; the
		// LinkedHashSet drops duplicates while keeping declaration order.
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass())
			ifaces.addAll(Arrays.asList(c.getInterfaces()));
		return ifaces.toArray(new Class[ifaces.size()]);
	}

	private static class Interceptor implements InvocationHandler {
		private Object target;
		private Method method;
		private Object retval;

		Interceptor(Object target, Method method, Object retval) {
			this.target = target;
			this.method = method;
			this.retval = retval;
		}

		/**
		 * Calls matching the intercepted method return the stored value without touching the
		 * target; all other calls are forwarded to the target by reflection.
		 */
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			Object retval = this.retval;
			if (!isCompatible(this.method, method))
				retval = method.invoke(target, args);

			return retval;
		}

		/**
		 * Compares name, ordered parameter types and return type, not Method.equals, because the
		 * proxy passes the interface's Method while the stored one came from the concrete class,
		 * and Method.equals also compares the declaring class.
		 */
		private boolean isCompatible(Method m1, Method m2) {
			boolean compatible = m1.getName().equals(m2.getName());
			if (compatible) {
				compatible = Arrays.asList(m1.getParameterTypes()).equals(Arrays.asList(m2.getParameterTypes()));
				if (compatible)
					compatible = m1.getReturnType().equals(m2.getReturnType());
			}
			return compatible;
		}
	}
}
