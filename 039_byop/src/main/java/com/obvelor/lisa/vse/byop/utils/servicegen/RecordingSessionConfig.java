package com.obvelor.lisa.vse.byop.utils.servicegen;

import com.obvelor.lisa.coordinator.VirtualServiceEnvironment;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;

import java.net.URI;
import java.nio.file.Path;

/**
 * Interface used for configuration details of a Recording Session import/replay procedure
 *
 */

public interface RecordingSessionConfig {
	/**
	 *  
	 * @return The service name
	 */
	String getName();
	/**
	 *  
	 * @return user defined group
	 */
	String getGroup();
	/**
	 *  
	 * @return URI of the root RR directory containing the recording data
	 */
	String getRRDirUri();
	/**
	 * Path form of the same RR directory returned as a URI string by getRRDirUri.
	 */
	Path getRRDir();
	/**
	 *  
	 * @return true if we will import binaries too
	 */
	boolean binaryTransactions();
	/**
	 *  
	 * @return any imported or created protocol info
	 */
	TransportProtocol getProtocol();
	/**
	 *  
	 * @return VSE to work with
	 */
	VirtualServiceEnvironment getVse();
	/**
	 *  
	 * @return the user defined resource URI or the default value
	 */
	URI getResourceURI();
	/**
	 *  
	 * @return any imported milestones, endpoints, NVs or txn recs that might be usable (e.g., for milestones)
	 */
	ModelArchive getGeneratedMAR();

}
