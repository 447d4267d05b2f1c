package com.obvelor.lisa.ws.net;

import com.obvelor.lisa.http.SSLInfo;
import com.obvelor.lisa.dynexec.axis.WebServiceNode;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.Hashtable;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.apache.axis.components.net.BooleanHolder;
import org.apache.axis.components.net.JSSESocketFactory;
import org.apache.axis.components.net.SecureSocketFactory;
import org.apache.commons.ssl.KeyMaterial;
import org.apache.commons.ssl.SSLClient;
import org.apache.commons.ssl.SSLServer;
import org.apache.commons.ssl.TrustMaterial;

/**
 * Class: LisaSecureSocketFactory
 * ==============================
 * Specialization of the Axis "JSSESocketFactory", this class
 * allows LISA to send WebServices to HTTPS URLs. The SSL settings
 * (client certificates, expiry and CRL checks) are taken from the
 * LISA properties or from the SSL information of the current step.
 */
public class LisaSecureSocketFactory extends JSSESocketFactory implements SecureSocketFactory {

    /***
     * A SSL socket factory which supports encryption / descryption
     */
	public LisaSecureSocketFactory(Hashtable attributes) {
		super(attributes);
	}

	/** Initialize the object that we'll use to build SSL sockets
	 * @throws IOException if there was a problem building the socket */
	protected void initFactory() throws IOException {
        	try {
		SSLClient sslClient = new SSLClient();

		// initialize the SSL context; other threads see it only once it is set up
		setupDefaultSSLClient(sslClient, true);
		sslFactory = sslClient;
        	} catch (GeneralSecurityException e) {
			throw new IOException(e.getMessage());
		}
	}
	
	
	/**
	 * Builds up the default SSLClient, as defined in the LISA properties
	 * @param useWsProps whether to try to load "ws.ssl*" properties first
	 * @return The SSLClient built up according to the local properties
	 * @throws IOException If problem loading files
	 * @throws GeneralSecurityException if there was a cert problem
	 */
	public static SSLClient buildDefaultSSLClient(boolean useWsProps) 
		throws IOException, GeneralSecurityException {
		
		SSLClient sslClient = new SSLClient();
		setupDefaultSSLClient(sslClient, useWsProps);
		
		return sslClient;	
	}
	
	
	/**
	 * Builds up the default SSLServer, as defined in the LISA properties
	 * @param useWsProps whether to try to load "ws.ssl*" properties first
	 * @return The SSLServer built up according to the local properties
	 * @throws IOException If problem loading files
	 * @throws GeneralSecurityException if there was a cert problem
	 */
	public static SSLServer buildDefaultSSLServer(boolean useWsProps) 
		throws IOException, GeneralSecurityException {
		
		SSLServer sslServer = new SSLServer();		
		setupDefaultSSLServer(sslServer, useWsProps);

		return sslServer;	
	}
	
	
	/**
	 * Helper method for the "buildDefaultSSLClient" and "initFactory" methods
	 * This is where the LISA properties are loaded into the SSLClient
	 * @param sslClient The client to set up
	 * @param useWsProps whether to try to load "ws.ssl*" properties first
	 * @throws IOException If problem loading files
	 * @throws GeneralSecurityException if there was a cert problem
	 */
	private static void setupDefaultSSLClient(SSLClient sslClient, boolean useWsProps) 
		throws IOException, GeneralSecurityException {

		// by default, trust everybody
		sslClient.addTrustMaterial(TrustMaterial.TRUST_ALL);

		// Setup the client certificate authentication information
		String certPath = TestExec.parseInState(Environment.lisaProps.getProperty("ws.ssl.client.cert.path", ""), Environment.lisaProps);
		String pass = Environment.loadEncryptedProp("ws.ssl.client.cert.pass", "ws.ssl.client.cert.pass.encrypted", "");
		String keyPass = Environment.loadEncryptedProp("ws.ssl.client.key.pass", "ws.ssl.client.key.pass.encrypted", pass);
		
		// if we didn't get told to explicitly try to load the WS-style certs, close enough
		if (useWsProps == false)
			certPath = pass = keyPass = "";
			
		// if the WS props gave no data (or we didnt need to load them), use the regular SSL properties
		if (certPath.length() == 0) {
			certPath = TestExec.parseInState(Environment.lisaProps.getProperty("ssl.client.cert.path", ""), Environment.lisaProps);	
			pass = Environment.loadEncryptedProp("ssl.client.cert.pass", "ssl.client.cert.pass.encrypted", "");
			keyPass = Environment.loadEncryptedProp("ssl.client.key.pass", "ssl.client.key.pass.encrypted", pass);
		}

		// attach the client cert information we found to the client SSL context
		if (certPath.length() > 0) {
			KeyMaterial km = new KeyMaterial(certPath, pass.toCharArray(), keyPass.toCharArray());
			sslClient.setKeyMaterial(km);
		}

		// Setup the any additional WS security information relating to hostname/cert checks
		sslClient.setCheckHostname(false);
		sslClient.setCheckExpiry(TestExec.convertStateBoolean(TestExec.parseInState(Environment.lisaProps.getProperty("ssl.checkexpiry", "false"), Environment.lisaProps), false));
		sslClient.setCheckCRL(TestExec.convertStateBoolean(TestExec.parseInState(Environment.lisaProps.getProperty("ssl.checkcrl", "false"), Environment.lisaProps), false));
	}


	/**
	 * Helper method for the "buildDefaultSSLServer"
	 * This is where the LISA properties are loaded into the SSLServer
	 * @param sslServer The server to set up
	 * @param useWsProps whether to try to load "ws.ssl*" properties first
	 * @throws IOException If problem loading files
	 * @throws GeneralSecurityException if there was a cert problem
	 */
	private static void setupDefaultSSLServer(SSLServer sslServer, boolean useWsProps) 
		throws IOException, GeneralSecurityException {
		
		// by default, trust everybody
		sslServer.addTrustMaterial(TrustMaterial.TRUST_ALL);

		// Setup the client certificate authentication information
		String certPath = TestExec.parseInState(Environment.lisaProps.getProperty("ws.ssl.client.cert.path", ""), Environment.lisaProps);
		String pass = Environment.loadEncryptedProp("ws.ssl.client.cert.pass", "ws.ssl.client.cert.pass.encrypted", "");
		String keyPass = Environment.loadEncryptedProp("ws.ssl.client.key.pass", "ws.ssl.client.key.pass.encrypted", pass);
		
		// if we didn't get told to explicitly try to load the WS-style certs, close enough
		if (useWsProps == false)
			certPath = pass = keyPass = "";
			
		// if the WS props gave no data (or we didnt need to load them), use the regular SSL properties
		if (certPath.length() == 0) {
			certPath = TestExec.parseInState(Environment.lisaProps.getProperty("ssl.client.cert.path", ""), Environment.lisaProps);	
			pass = Environment.loadEncryptedProp("ssl.client.cert.pass", "ssl.client.cert.pass.encrypted", "");
			keyPass = Environment.loadEncryptedProp("ssl.client.key.pass", "ssl.client.key.pass.encrypted", pass);
		}

		// attach the client cert information we found to the client SSL context
		if (certPath.length() > 0) {
			KeyMaterial km = new KeyMaterial(certPath, pass.toCharArray(), keyPass.toCharArray());
			sslServer.setKeyMaterial(km);
		}

		// Setup the any additional WS security information relating to hostname/cert checks
		sslServer.setCheckHostname(false);
		sslServer.setCheckExpiry(true);
		sslServer.setCheckCRL(true);
	}
	
	
	/**
	 * Called just before the SOAP request is to be sent out 
	 * This overrides the JSSESocketFactory to see if there is a local thread
	 * specific SSL cert that we should use
	 * @param host The host to connect to
	 * @param port The port to attach to
	 * @param otherHeaders Headers extracted from SOAP (see Axis HttpSocketFactory source)
	 * @param useFullURL BooleanHolder passed on to the superclass
	 * @return The Socket to push the data into
	 * @throws Exception If there was a problem building the Socket
	 */
    @Override
	public Socket create(String host, int port, StringBuffer otherHeaders, BooleanHolder useFullURL) throws Exception {
	
    	// see if we can get a new factory from the current step's SSL info, 
    	// else use the default from the static code 
    	if (sslFactory == null)
    		initFactory();
    	
    	SSLInfo ssl = WebServiceNode.getSSLInfo0();
    	if (ssl != null && ssl.getKeystorePath().length() > 0) {
    		// The step's factory goes into a factory of this call alone, as this one is shared by all threads
    		final SSLSocketFactory stepFactory = buildSSLFactory(ssl);
    		return new JSSESocketFactory(attributes) {
    			protected void initFactory() { sslFactory = stepFactory; }
    		}.create(host, port, otherHeaders, useFullURL);
    	}
		
		// Call the super to finish up as usual
    	return super.create(host, port, otherHeaders, useFullURL);
	}
    
    
    /** 
     * Creates a client SSL factory using the specified SSL information
     * @param ssl The SSLInfo associated with this step
     * @return The SSLSocketFactory (really an SSLClient)
     */
    public static SSLSocketFactory buildSSLFactory(SSLInfo ssl) 
    	throws GeneralSecurityException, IOException {
    	
    	// by default, trust everybody
		SSLClient sslFactory = new SSLClient();
		sslFactory.addTrustMaterial(TrustMaterial.TRUST_ALL);    	
    	
		String path = ssl.getKeystorePath();
		String passwd = ssl.getKeystorePassword();
		
		if (path.length() > 0) {
			KeyMaterial km = new KeyMaterial(path, passwd.toCharArray(), passwd.toCharArray());
			sslFactory.setKeyMaterial(km);
		}
		
		// Setup the any additional WS security information relating to hostname/cert checks
		sslFactory.setCheckHostname(false);
		sslFactory.setCheckExpiry(TestExec.convertStateBoolean(TestExec.parseInState(Environment.lisaProps.getProperty("ssl.checkexpiry", "false"), Environment.lisaProps), false));
		sslFactory.setCheckCRL(TestExec.convertStateBoolean(TestExec.parseInState(Environment.lisaProps.getProperty("ssl.checkcrl", "false"), Environment.lisaProps), false));
  
		return sslFactory;
    }
    
    
    /**
     * Creates an SSL server factory
     * @param ssl The SSLInfo with which to configure the factory
     * @return The new server-side Java SSL server factory
     * @throws GeneralSecurityException If there was a problem with the security info
     * @throws IOException If there was some other problem
     */
    public static SSLServerSocketFactory buildSSLServerFactory(SSLInfo ssl) 
    	throws GeneralSecurityException, IOException {
  
    	// by default, trust everybody
		SSLServer sslFactory = new SSLServer();
		sslFactory.addTrustMaterial(TrustMaterial.TRUST_ALL);    
  
		String path = ssl.getKeystorePath();
		String passwd = ssl.getKeystorePassword();
		
		if (path.length() > 0) {
			KeyMaterial km = new KeyMaterial(path, passwd.toCharArray(), passwd.toCharArray());
			sslFactory.setKeyMaterial(km);
		}
		
		// Setup the any additional WS security information relating to hostname/cert checks
		sslFactory.setCheckHostname(false);
		sslFactory.setCheckExpiry(true);
		sslFactory.setCheckCRL(true);
		
		return sslFactory;		
    }
}
