package com.obvelor.lisa.remote.transactions.wrappers.tcp;

import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;

import java.net.InetAddress;

/**
 * Wraps the TCP connection link of the WebSphere channel framework (TCPConnLink), giving the
 * local and remote ends of its socket.
 */
public class TCPConnLink extends Wrapper {
	public TCPConnLink(Object src) {
		super(src);
	}

	private Object socket() {
		Object channel = invoke("getSocketIOChannel");
		return channel != null ? new Wrapper(channel).invoke("getSocket") : null;
	}

	private static String ip(Object address) {
		return address instanceof InetAddress ? ((InetAddress) address).getHostAddress() : null;
	}

	public String getLocalAddress() {
		Object s = socket();
		return s != null ? ip(new Wrapper(s).invoke("getLocalAddress")) : null;
	}

	public int getLocalPort() {
		Object s = socket();
		Object p = s != null ? new Wrapper(s).invoke("getLocalPort") : null;
		return p instanceof Integer ? ((Integer) p).intValue() : 0;
	}

	public String getRemoteAddress() {
		Object s = socket();
		return s != null ? ip(new Wrapper(s).invoke("getInetAddress")) : null;
	}

	public int getRemotePort() {
		Object s = socket();
		Object p = s != null ? new Wrapper(s).invoke("getPort") : null;
		return p instanceof Integer ? ((Integer) p).intValue() : 0;
	}
}
