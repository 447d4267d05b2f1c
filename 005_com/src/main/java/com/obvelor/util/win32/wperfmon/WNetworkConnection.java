package com.obvelor.util.win32.wperfmon;

import com.obvelor.lisa.jdbridge.JDInvoker;
import com.obvelor.lisa.jdbridge.JDProxy;
import com.obvelor.util.SingleThreadedExec;
import com.obvelor.util.Utilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * AD/Win auth via .NET CLR
 *
 */
public class WNetworkConnection {

	private static Log log = LogFactory.getLog("com.obvelor.util.win32.wperfmon.WNetworkConnection");

	// when true, the connection is reported as unavailable
	private static final boolean STUB_MODE = false;

	private static final String SAMPLE_XML = "com.obvelor.util.win32.wperfmon.PerfCounters.xml";

	/**
	 * false in stub mode or when not on Windows
	 */
	private static final boolean isOn = (!STUB_MODE) && Utilities.isWindows();

	/**
	 * The assembly path is relative to the working directory.
	 */
	private static final String assemblyName = ".\\bin\\itko.wperfmon.dll";
	private static final String componentName = "itko.wperfmon.NetworkConnection";

	private static boolean initProperly = true;

	static {
		JDInvoker.startCLR();
	}

	/**
	 * Returns true if client is available to use
	 *
	 * @return true if available
	 */
	public static boolean isAvailable() {
		return isOn && initProperly;
	}

	private static SingleThreadedExec ste = new SingleThreadedExec("wnetworkconnection");

	/**
	 * Opens the network connection
	 *
	 * @param userName
	 * 		Domain user name
	 * @param password
	 * 		Domain password
	 * @param domain
	 * 		Domain name
	 * @param networkName
	 * 		Network name
	 */
	public void Connect(String userName, String password, String domain, String networkName) {
		_userName = userName;
		_password = password;
		_domain = domain;
		_networkName = networkName;
		_connProxy = JDProxy.newInstance(assemblyName, componentName,
				new Object[]{networkName, userName, password, domain});
	}

	/**
	 * Closes the network connection
	 */
	public void Disconnect() {
		_connProxy.invoke("Disconnect", new Object[0]);
	}

	/**
	 * Accessor
	 *
	 * @return user name used
	 */
	public String getUserName() {
		return _userName;
	}

	/**
	 * Accessor
	 *
	 * @return pw used
	 */
	public String getPassword() {
		return _password;
	}

	/**
	 * Accessor
	 *
	 * @return domain
	 */
	public String getDomain() {
		return _domain;
	}

	/**
	 * Accessor
	 *
	 * @return network name
	 */
	public String getNetworkName() {
		return _networkName;
	}

	/**
	 * Captures properties
	 */
	private String _userName;
	private String _password;
	private String _domain;
	private String _networkName;

	/**
	 * Component proxy
	 */
	private JDProxy _connProxy;
}
