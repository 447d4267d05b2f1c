package com.obvelor.lisa.dcm.integration;

import com.obvelor.lisa.coordinator.LabException;

/**
 * Gives the cloud support of one provider, known by the prefix of its lab keys.
 */
public interface ILisaCloudSupportFactory {

	/** The cloud support for the current user. */
	ILisaCloudSupport getCloudSupportInstance() throws LabException;

	/** The provider prefix of the lab keys, e.g. "VCD". */
	String getPrefixKey();
}
