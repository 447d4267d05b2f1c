package com.ca.sv.protocol;

import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;

/**
 * Defines methods to be implemented by a protocol info provider to plug into a VSE protocol.
 */
public interface ProtocolInfoProvider<T extends TransportProtocol> {

	/**
	 * Configures the protocol class for the info provider implementation.
	 *  
	 * @param protocol The protocol for which the info provider is implemented.
	 */
	public void configureProtocol(T protocol);
	
	/**
	 * @return The protocol class for which the info provider is implemented.
	 */
	public Class<T> getProtocolClass();
	
}
