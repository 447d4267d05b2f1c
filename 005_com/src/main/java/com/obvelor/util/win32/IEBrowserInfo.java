package com.obvelor.util.win32;

import com.obvelor.util.Utilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * IE Browser Info Utility (Windows host Only)
 *
 */
public class IEBrowserInfo {

	/**
	 * Logs the failure to load the native library.
	 */
	private static Log cat = LogFactory.getLog("com.obvelor.util.win32.oldIEBrowserInfo");

	public static String BROWSERDLL_NAME = "IEBrowserInfo";
	private static boolean available = false;
	private static int PROXY_TYPE_DIRECT = 0x00000001;
	private static int PROXY_TYPE_PROXY = 0x00000002;
	private static int PROXY_TYPE_AUTO_PROXY_URL = 0x00000004;
	private static int PROXY_TYPE_AUTO_DETECT = 0x00000008;


	/**
	 * Load native library
	 */
	static {
		try {

			// no check for WINNT at the moment
			if (Utilities.isWindows()) {
				System.loadLibrary(BROWSERDLL_NAME);
				available = true;
			} else {
				available = false;
			}

		} catch (Throwable tw) {
			cat.info("ERROR loading IEBrowser dll, service will not be available.", tw);
			available = false;
		}
	}

	/**
	 * False off Windows or when the library did not load. The native methods should not be called
	 * then.
	 */
	public static boolean isIEBrowserInfoServiceAvailable() {
		return available;
	}


	/**
	 * Creates info object for proxy
	 *
	 * @param proxy
	 * 		Proxy setting, e.g. "proxy.example:8080"
	 * @param active
	 * 		True for active
	 */
	public IEBrowserInfo(String proxy, boolean active) {
		setProxy(proxy);
		setActive(active);
	}


	/* * * * * *  Getters & Setters * * * * * * * * * * * * * * * */

	public void setAutoConfigUrl(String url) {
		m_autoconfig_url = url;
	}


	public String getAutoConfigUrl() {
		return safeString(m_autoconfig_url);
	}


	public void setAutoConfigFlags(int flags) {
		m_autoconfig_flags = flags;
	}


	public int getAutoConfigFlags() {
		return m_autoconfig_flags;
	}


	public void setBypass(String bypass) {
		m_bypass = bypass;
	}


	public String getBypass() {
		return safeString(m_bypass);
	}


	public void setProxy(String proxy) {
		m_proxy = proxy;
	}


	public String getProxy() {
		return safeString(m_proxy);
	}


	public void setFlags(int flags) {
		m_flags = flags;
	}


	public int getFlags() {
		return m_flags;
	}


	/**
	 * Sets the proxy bit when active; otherwise clears the proxy bit and sets the direct bit.
	 */
	public void setActive(boolean active) {
		if (active) {
			m_flags |= PROXY_TYPE_PROXY;
		} else {
			m_flags = (m_flags & ~PROXY_TYPE_PROXY) | PROXY_TYPE_DIRECT;
		}
	}


	/**
	 * True when any bit other than DIRECT is set. For example, flags 1 give false, and flags 3 or
	 * 4 give true.
	 */
	public boolean getActive() {
		return ((m_flags & PROXY_TYPE_DIRECT) != m_flags);
	}


	public String toString()
	{
		StringBuffer sb = new StringBuffer(1024);
		sb.append("Proxy:             ").append(getProxy()).append("\n");
		sb.append("Active:            ").append(getActive()).append("\n");
		sb.append("Flags:             ").append(getFlags()).append("\n");
		sb.append("Bypass:            ").append(getBypass()).append("\n");
		sb.append("Auto Config URL:   ").append(getAutoConfigUrl()).append("\n");
		sb.append("Auto Config Flags: ").append(getAutoConfigFlags()).append("\n");
		return sb.toString();
	}



	/* * * * * *  Native Methods (windows only) * * * * * * * * * * * * * * * */

	public static native void setProxyInfo(IEBrowserInfo proxyInfo);

	public static native IEBrowserInfo getProxyInfo();



	/**
	 * Make sure string is safe for windows calls
	 *
	 * @param input
	 * 		String to make safe
	 * @return if input sent is null, then empty string, else original string
	 */
	private String safeString(String input) {
		return (input != null ? input : "");
	}



	/**
	 * little test engine
	 *
	 * @param args
	 * 		ignored
	 */
	public static void main(String[] args) {

		IEBrowserInfo proxy = IEBrowserInfo.getProxyInfo();
		System.err.println(proxy);
		IEBrowserInfo.setProxyInfo(new IEBrowserInfo("www.hey.com:8765", true));
		System.err.println(IEBrowserInfo.getProxyInfo());
		IEBrowserInfo.setProxyInfo(new IEBrowserInfo("", false));
		System.err.println(IEBrowserInfo.getProxyInfo());
		IEBrowserInfo.setProxyInfo(proxy);
		System.err.println(IEBrowserInfo.getProxyInfo());
	}


	// Members

	private String m_proxy = "";
	private String m_autoconfig_url = "";
	/**
	 * Both flag fields default to the direct-connection bit.
	 */
	private int m_autoconfig_flags = PROXY_TYPE_DIRECT;
	private int m_flags = PROXY_TYPE_DIRECT;
	private String m_bypass = "";
}
