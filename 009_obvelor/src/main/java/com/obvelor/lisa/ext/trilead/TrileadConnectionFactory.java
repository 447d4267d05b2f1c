package com.obvelor.lisa.ext.trilead;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.Session;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Makes authenticated Trilead SSH-2 connections. Connections are pooled per everything they are
 * made with (host, port, user, password, authentication scheme, key and its pass phrase):
 * getConnection borrows one, cleanupConnection gives it back to its pool, or drops it when it is to
 * be invalidated.
 */
public class TrileadConnectionFactory extends BasePoolableObjectFactory {
	private static Log log = LogFactory.getLog("com.obvelor.lisa.ext.ssh");

	public static final String AUTH_PASSWORD = "Authenticate with Password";
	public static final String AUTH_PUBLIC_KEY = "Authenticate with Public Key";
	public static final String[] AUTH_TYPES = { AUTH_PASSWORD, AUTH_PUBLIC_KEY };

	private static final Map<String, ObjectPool> pools = new HashMap<String, ObjectPool>();
	/** the pool each borrowed connection goes back to */
	private static final Map<Connection, ObjectPool> lenders = new IdentityHashMap<Connection, ObjectPool>();

	private final String hostname;
	private final int port;
	private final String username;
	private final String password;
	private final String auth;
	private final String privateKey;
	private final String privateKeyPass;

	public TrileadConnectionFactory(String hostname, int port, String username, String password, String auth, String privateKey, String privateKeyPass) {
		this.hostname = hostname;
		this.port = port;
		this.username = username;
		this.password = password;
		this.auth = auth;
		this.privateKey = privateKey;
		this.privateKeyPass = privateKeyPass;
	}

	/** Connects and authenticates; the private key is a key file path or the key text itself. */
	public Object makeObject() throws Exception {
		Connection conn = new Connection(hostname, port);
		try {
			conn.connect();
			boolean ok;
			if (AUTH_PUBLIC_KEY.equals(auth)) {
				File keyFile = new File(privateKey);
				String pass = privateKeyPass == null || privateKeyPass.length() == 0 ? null : privateKeyPass;
				ok = keyFile.isFile() ? conn.authenticateWithPublicKey(username, keyFile, pass)
						: conn.authenticateWithPublicKey(username, privateKey.toCharArray(), pass);
			} else {
				ok = conn.authenticateWithPassword(username, password);
			}
			if (!ok)
				throw new IOException("Authentication failed for " + username + "@" + hostname + ":" + port);
			return conn;
		} catch (Exception e) {
			conn.close();
			throw e;
		}
	}

	public void destroyObject(Object obj) throws Exception {
		((Connection) obj).close();
	}

	public boolean validateObject(Object obj) {
		return testConnection((Connection) obj);
	}

	private static String key(String hostname, int port, String username, String password, String auth, String privateKey, String privateKeyPass) {
		return hostname + '\n' + port + '\n' + username + '\n' + password + '\n' + auth + '\n' + privateKey + '\n' + privateKeyPass;
	}

	public static Connection getConnection(String hostname, int port, String username, String password, String auth, String privateKey, String privateKeyPass) throws Exception {
		ObjectPool pool;
		synchronized (pools) {
			String k = key(hostname, port, username, password, auth, privateKey, privateKeyPass);
			pool = pools.get(k);
			if (pool == null) {
				GenericObjectPool p = new GenericObjectPool(new TrileadConnectionFactory(hostname, port, username, password, auth, privateKey, privateKeyPass));
				p.setTestOnBorrow(true);
				p.setMaxActive(-1);
				pool = p;
				pools.put(k, pool);
			}
		}
		Connection conn = (Connection) pool.borrowObject();
		synchronized (pools) {
			lenders.put(conn, pool);
		}
		return conn;
	}

	/** Whether the connection is authenticated and can open a session. */
	public static boolean testConnection(Connection conn) {
		if (conn == null || !conn.isAuthenticationComplete())
			return false;
		try {
			Session sess = conn.openSession();
			sess.close();
			return true;
		} catch (IOException e) {
			log.debug("SSH connection test failed", e);
			return false;
		}
	}

	public static void cleanupConnection(Connection conn, String hostname, String username, String auth, boolean invalidate) {
		if (conn == null)
			return;
		ObjectPool pool;
		synchronized (pools) {
			pool = lenders.remove(conn);
		}
		try {
			if (pool == null)
				conn.close();
			else if (invalidate)
				pool.invalidateObject(conn);
			else
				pool.returnObject(conn);
		} catch (Exception e) {
			log.warn("Could not release SSH connection to " + hostname, e);
			conn.close();
		}
	}
}
