package com.obvelor.lisa.dcm.integration;

import com.obvelor.lisa.coordinator.CoordinatorServer;
import com.obvelor.lisa.coordinator.Lab;
import com.obvelor.lisa.coordinator.LabException;
import com.obvelor.lisa.coordinator.LabKey;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Dynamic lab support of one cloud provider: lists its lab templates, launches, expands and kills
 * labs, and brings down the labs launched for a staging run.
 */
public interface ILisaCloudSupport {

	/**
	 * Adds totalServersToMake servers of the role of appId to parentLab (or launches labNameTemplate when there is
	 * no lab of this provider to expand) and returns the key of the lab that holds them.
	 */
	LabKey expandLab(String stgUniqueId, String labNameTemplate, int appId, int totalServersToMake,
			int capacityPerServer, Lab parentLab, String csName) throws LabException;

	/** Launches a whole lab from labNameTemplate and returns the Coordinator servers running in it. */
	List<CoordinatorServer> launchFullTestStagingLab(String labNameTemplate, String newLabName) throws LabException;

	boolean isMyLabUnderDCM();

	void bringDownMyLabs(String fqLabName, String stgUniqueId) throws LabException;

	boolean supportsLaunchingLab();

	boolean supportsExpandingLab();

	boolean supportsKillingLab();

	/** The lab templates, only those with a member of roleFilterName when it is given. */
	Collection<Lab> getLabs(String roleFilterName) throws LabException;

	/** Launches aLab as newLabName; sem, when given, is released once the lab is up or has failed. */
	Lab launchLab(Lab aLab, String newLabName, Semaphore sem) throws LabException;

	Lab getLabTemplate(LabKey labKey) throws LabException;

	void killLab(LabKey labKey) throws LabException, RemoteException;
}
