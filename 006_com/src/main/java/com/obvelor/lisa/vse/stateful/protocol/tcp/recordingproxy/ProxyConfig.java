/*
 * Supplies a Proxy's target, its listen port and a per-connection Coordinator factory.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp.recordingproxy;

public interface ProxyConfig {
	String getTargetHost();

	int getTargetPort();

	int getListenPort();

	Coordinator createCoordinator(String endpoint);

}
