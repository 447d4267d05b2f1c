/*
 * Integration test that builds a Trilead SSH connection through TrileadConnectionFactory before
 * each test, opens two SFTP sessions one after the other on that single connection to list the
 * root directory, and closes the connection after each test. The host comes from the
 * conntest.hostname system property and falls back to localhost, so running the test needs a
 * reachable SSH server that accepts these credentials.
 */
package com.obvelor.ext.trilead;

import com.obvelor.lisa.ext.trilead.TrileadConnectionFactory;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.ConnectionInfo;
import com.trilead.ssh2.SFTPv3Client;

import java.io.IOException;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConnTest {
	/**
	 * Set -Dconntest.hostname=... to point the test at another server without editing the code.
	 */
	String hostname = System.getProperty("conntest.hostname", "localhost");
	int port = 22;
	String username = "notroot";
	String password = "PASSWORD_PLACEHOLDER";
	String auth = "Authenticate with Password";
	String privateKey = null;
	String privateKeyPass = null;
	
	TrileadConnectionFactory fact = null;
	Connection conn;
	
	@Before
	public void setupConn() throws Exception {
		System.out.println("Creating connection to: " + hostname);
		fact = new TrileadConnectionFactory(
				hostname, port, username, password, auth, privateKey, privateKeyPass);
		System.out.println("Connection factory created");
		conn = (Connection) fact.makeObject();
		System.out.println("Connection made to: " + conn.getHostname());
	}
	
	@Test
	public void testAuthPasword() throws IOException {
		boolean authComplete = conn.isAuthenticationComplete();
		System.out.println("Authentication complete: " + authComplete);
		ConnectionInfo ci = conn.getConnectionInfo();
		System.out.println("Connection info: " + ci);
		SFTPv3Client sftp = new SFTPv3Client(conn);
		Vector v = sftp.ls("/");
		System.out.println("Files: " + v);
		sftp.close();
		// A second client on the same connection checks that closing the first SFTP session leaves
		// the connection usable.
		SFTPv3Client sftp2 = new SFTPv3Client(conn);
		Vector v2 = sftp2.ls("/");
		System.out.println("Files2: " + v2);
		sftp2.close();
	}
	
	@After
	public void destroy() {
		conn.close();
		System.out.println("Connection torn down");
	}
	
}
