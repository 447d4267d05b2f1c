/*
 * Provides helper commands for the developer console, meant to be called from a BeanShell
 * interpreter. getStats asks the discovery client for an agent's statistics. doGet and doPost both
 * go through send, which installs the tracking socket factory for the length of one HTTP request
 * and then records the request as a client transaction. listRMI reads an RMI registry by
 * reflection, while getRMIServer does its lookup inside the interpreter, so the interpreter must
 * be set before getRMIServer is used.
 */
package com.obvelor.lisa.remote.client.dev;

import bsh.EvalError;
import bsh.Interpreter;

import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.DiscoveryClient;
import com.obvelor.lisa.remote.client.socket.TrackingSocketImplFactory;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper commands for the developer console: statistics, HTTP requests and RMI registry access.
 */
public class AgentCommands {
	/**
	 * BeanShell interpreter used only by getRMIServer; main passes null here because doGet never
	 * touches it.
	 */
	private Interpreter m_interpreter;

	public AgentCommands(Interpreter interpreter) {
		m_interpreter = interpreter;
	}

	/**
	 * Builds a descriptor that holds only the agent GUID and asks the discovery client for
	 * statistics from the epoch (new Date(0)) up to now, passing the interval and the value 100
	 * through unchanged.
	 */
	public List getStats(long agentId, int interval) {
		IAgentInfo info = new AgentInfo2();
		info.setGuid(agentId);
		DiscoveryClient dclient = AgentClient.getInstance().getDiscoveryClient();
		return dclient.getStatistics(info, new Date(0), new Date(), interval, 100);
	}

	public String doGet(String szurl) throws JMSInvocationException {
		return send("GET", szurl, null);
	}

	public String doPost(String szurl, String postData) throws JMSInvocationException {
		return send("POST", szurl, postData);
	}

	public Map listRMI() {
		return listRMI("127.0.0.1", 1099);
	}

	/**
	 * Maps each bound registry name to a set of Method.toString() signatures taken from the stub
	 * class; a RemoteException or NotBoundException is printed and the map built so far is
	 * returned.
	 */
	public Map listRMI(String host, int port) {
		Map operations = new HashMap();

		try {
			Registry registry = LocateRegistry.getRegistry(host, port);
			String[] servers = registry.list();

			// A failing lookup leaves the loop at once, so names after it are missing from the
			// result.
			for (int i = 0; i < servers.length; i++) {
				Remote server = registry.lookup(servers[i]);
				Method[] methods = server.getClass().getMethods();
				Set methodSet = new HashSet(methods.length);
				for (int j = 0; j < methods.length; j++) {
					String name = methods[j].getName();
					// Drops the methods inherited from Object and java.lang.reflect.Proxy so that
					// mostly the stub's remote methods remain.
					if (!name.equals("hashCode") && !name.equals("equals") && !name.equals("toString") &&
							!name.equals("isProxyClass") && !name.equals("newProxyInstance") &&
							!name.equals("getInvocationHandler") && !name.equals("getProxyClass") &&
							!name.equals("getClass") && !name.equals("wait") && !name.equals("notify") &&
							!name.equals("notifyAll")) {
						methodSet.add(methods[j].toString());
					}
				}
				operations.put(servers[i], methodSet);
			}

		} catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (NotBoundException e) {
			e.printStackTrace();
		}
		return operations;
	}

	public Remote getRMIServer(String server) {
		return getRMIServer("127.0.0.1", 1099, server);
	}

	/**
	 * Runs the lookup as interpreter script, which leaves _registry defined in the interpreter for
	 * later console commands; host and server are pasted into the script text, and null is
	 * returned on EvalError.
	 */
	public Remote getRMIServer(String host, int port, String server) {
		try {
			m_interpreter.eval("_registry = java.rmi.registry.LocateRegistry.getRegistry(\"" + host + "\"," + port + ");");
			return (Remote) m_interpreter.eval("_registry.lookup(\"" + server + "\");");
		}
		catch (EvalError evalError) {
			evalError.printStackTrace();
		}
		return null;
	}

	private String send(String method, String szurl, String postData) throws JMSInvocationException {
		StringBuffer sb = new StringBuffer();

		long duration = System.currentTimeMillis();
		try {
			// The factory is installed before the connection opens and removed in the finally
			// block, so it is uninstalled even when the request fails.
			TrackingSocketImplFactory.install(false);
			URL url = new URL(szurl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			try {
				con.setRequestMethod(method);
				con.setDoOutput(true);
				con.setUseCaches(false);
				// A request body is written only when postData is non-null, and doGet always
				// passes null.
				if (postData != null) {
					con.setDoInput(true);
					BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(con.getOutputStream()));
					bw.write(postData);
					bw.close();
				}

				BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
				String line = br.readLine();
				// readLine strips line terminators, so a reply "a\nb" comes back as "ab".
				while (line != null) {
					sb.append(line);
					line = br.readLine();
				}
				br.close();
			} finally {
				con.disconnect();
			}
		} catch (IOException e) {
			// On an IOException the text read so far, possibly empty, is still returned and still
			// recorded as a transaction.
			e.printStackTrace();
		} finally {
			// Elapsed milliseconds; the recording call multiplies by 1,000,000, so 25 ms is stored
			// as 25,000,000.
			duration = System.currentTimeMillis() - duration;
			TrackingSocketImplFactory.uninstall(false);
		}
		// duration is recorded in nanoseconds
		AgentClient.getInstance().getTransactionClient().addClientTransaction("", "http", new Object[] { szurl },
				sb.toString(), duration * 1000000);
		return sb.toString();
	}

	/**
	 * Fetches a local page with a null interpreter, which is enough because doGet needs none.
	 */
	public static void main(String[] args) throws JMSInvocationException {
		System.out.println(new AgentCommands(null).doGet("http://localhost:8080"));
	}
}
