package com.obvelor.lisa.remote.vse.ejb;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.vse.VSEProtocolManager;

import java.util.Map;

/**
 * Manages EJB protocol virtualization.
 */
public class VSEEJBManager extends VSEProtocolManager {
	/**
	 * Returns the name of this VSE protocol manager.
	 * 
	 * @return The name of this VSE protocol manager.
	 */
	public String getName() {
		return "EJB";
	}

	/**
	 * Sets the classes to virtualize.
	 * 
	 * @param properties
	 *            The VSE server properties.
	 */
	public synchronized void virtualize(Map properties) {
		// Rules receives three entries here: an annotation name prefixed with "@" and two EJB
		// interface names, so remote, remote-home and local-home views are all virtualized.
		Rules.addVirtualize("@javax.ejb.Remote");
		Rules.addVirtualize("javax.ejb.EJBObject");
		Rules.addVirtualize("javax.ejb.EJBLocalObject");
	}

}
