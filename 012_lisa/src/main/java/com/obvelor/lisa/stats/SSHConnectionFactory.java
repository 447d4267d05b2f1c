package com.obvelor.lisa.stats;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.InteractiveCallback;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.PoolableObjectFactory;

/**
 * Creates the connection to the monitored LISA.
 */
public class SSHConnectionFactory implements PoolableObjectFactory,
		InteractiveCallback {

	private static Log log = LogFactory.getLog(SSHConnectionFactory.class);
	private String hostname;
	private String username;
	private String password;

	/**
	 * Craft a factory object to hold all the information necessary to connect.
	 * 
	 * @param hostname
	 *            String containing the server name or IP address
	 * @param username
	 *            String containing the server username
	 * @param password
	 *            String containing the server password
	 */
	public SSHConnectionFactory(String hostname, String username, String password) {
		this.hostname = hostname;
		this.username = username;
		this.password = password;
	}

	/**
	 * Create a connection based on the items passed into or already in this
	 * object.
	 */
	private Connection createNewConnection() throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("Creating new() Connection for " + this.username + "@"
					+ this.hostname);
		}
		// A new connection is opened for every pooled object; nothing here reuses one.
		Connection conn = new Connection(this.hostname);
		conn.connect();

		/*
		 * Now we try to authenticate with the password, then keyboard-interactive. On
		 * failure the remaining authentication methods are reported in the exception.
		 */
		if (!checkAuth(conn)) {
			// Only reached after password and keyboard-interactive were refused or not offered,
			// so the list names the methods the server still accepts for this user.
			String[] remainingAuths = conn.getRemainingAuthMethods(username);
			StringBuffer sbAuths = new StringBuffer();
			for (int i = 0; i < remainingAuths.length; i++) {
				sbAuths.append(remainingAuths[i] + "  ");
			}
			conn.close();
			throw new IOException("Authentication failed for user: "
					+ username
					+ " but the other authentication schemes remain: "
					+ sbAuths.toString());
		}

		return conn; // hooray, connection created and authenticated :-)
	}

	private boolean checkAuth(Connection conn) throws IOException {
		if (conn.isAuthMethodAvailable(username, "password")
				&& conn.authenticateWithPassword(username, password)) {
			return true;
		}
		if (conn.isAuthMethodAvailable(username, "keyboard-interactive")) {
			return conn.authenticateWithKeyboardInteractive(username, this);
		}
		return false;
	}

	/**
	 * Keyboard-interactive callback: every prompt containing "password" (case-insensitive,
	 * trimmed) gets the password, every other prompt an empty string, so the reply array always
	 * has numPrompts entries.
	 */
	public String[] replyToChallenge(String name, String instruction,
			int numPrompts, String[] prompt, boolean[] echo) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("replyToChallenge: start");	
		}
		
	
		// The password is only ever logged as asterisks of equal length; 8 characters log as
		// "********".
		StringBuffer asteriskPW = new StringBuffer();
		for (int j=0;j<password.length();j++) {
			asteriskPW.append("*");
		}
		
		String reply[] = new String[numPrompts];
		for (int i = 0; i < numPrompts; i++) {		
			
			if (log.isDebugEnabled()) {
				log.debug("replyToChallenge: prompt[" + i + "]=" + prompt[i]);
			}
			
			String sPrompt = prompt[i].toLowerCase().trim();
			if (sPrompt.contains("password")) {
				if (log.isDebugEnabled()) {
					log.debug("This prompt matches the password request: "
							+ sPrompt);
				}
				reply[i] = new String(this.password);
				if (log.isDebugEnabled()) {
					log.debug("We put the following in the password field: "+ asteriskPW + " len= " + this.password.length());
				}				
			} else {
				reply[i] = new String("");
			}
		}
		
		if (log.isDebugEnabled()) {
			log.debug("replyToChallenge: instruction = " + instruction);	
		}
		
		if (log.isDebugEnabled()) {
			log.debug("replyToChallenge: numPrompts = " + numPrompts);
		}
		
		// Prompts and echo flags are logged from their own array lengths, which may differ from
		// numPrompts.
		for (int i = 0; i < prompt.length; i++) {
			if (log.isDebugEnabled()) {
				log.debug("replyToChallenge: prompt[" + i + "] = " + prompt[i]);
			}
		}
		
		for (int i = 0; i < reply.length; i++) {
			StringBuffer asteriskReply = new StringBuffer("");
			for (int j=0; j< reply[i].length();j++) {
				asteriskReply.append("*");
			}
			if (log.isDebugEnabled()) {
				log.debug("replyToChallenge: reply[" + i + "] = " + asteriskReply + " len=" + reply[i].length());
			}
		}
		
		for (int i = 0; i< echo.length; i++) {
			if (log.isDebugEnabled()) {
				log.debug("replyToChallenge: echo[" + i + "] = " + echo[i]);
			}
		}
		
		return reply;
	
	}
	public void activateObject(Object obj) throws Exception {
	}

	public void destroyObject(Object obj) throws Exception {
		((Connection) obj).close();

	}

	public Object makeObject() throws Exception {
		Connection conn = createNewConnection();
		return (conn);
	}

	public void passivateObject(Object obj) throws Exception {
	}

	/**
	 * A connection is valid only if it is non-null and a ping completes without IOException; any
	 * failure reports false rather than throwing.
	 */
	public boolean validateObject(Object obj) {
		return testConnection((Connection) obj);
	}

	public static boolean testConnection(Connection conn) {
		try {

			if (conn == null) {
				log.warn("The connection object could not be tested because it was null");
				return false;
			}

			conn.ping();
			return true;

		} catch (IOException ioe) {			
			log.warn("We failed to validate the SSH Connection!");
			return false;
		}
	}

}
