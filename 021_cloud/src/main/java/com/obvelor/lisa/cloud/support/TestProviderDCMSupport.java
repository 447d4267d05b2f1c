/*
 * Test lab provider that serves as both the cloud support factory and the cloud support object,
 * since getCloudSupportInstance returns itself. Only getLabs yields data: two fixed in-cloud labs,
 * each with one member. Every launch, expand, template and kill method returns null or does
 * nothing, isMyLabUnderDCM and each supports flag return false, and getPropertyPrefix returns
 * null.
 */
package com.obvelor.lisa.cloud.support;

import com.obvelor.lisa.coordinator.CoordinatorServer;
import com.obvelor.lisa.coordinator.Lab;
import com.obvelor.lisa.coordinator.LabException;
import com.obvelor.lisa.coordinator.LabImpl;
import com.obvelor.lisa.coordinator.LabKey;
import com.obvelor.lisa.coordinator.LabMemberImpl;
import com.obvelor.lisa.dcm.integration.ILisaCloudSupport;
import com.obvelor.lisa.dcm.integration.ILisaCloudSupportFactory;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Semaphore;

public class TestProviderDCMSupport implements ILisaCloudSupport, ILisaCloudSupportFactory {

	public LabKey expandLab(String stgUniqueId, String labNameTemplate, int appId, int totalServersToMake,
			int capacityPerServer, Lab parentLab, String csName) throws LabException {
		return null;
	}

	public List<CoordinatorServer> launchFullTestStagingLab(String labNameTemplate, String newLabName)
			throws LabException {
		return null;
	}

	public String getPropertyPrefix() {
		return null;
	}

	public boolean isMyLabUnderDCM() {
		return false;
	}

	public void bringDownMyLabs(String fqLabName, String stgUniqueId) throws LabException {

	}

	public boolean supportsLaunchingLab() {
		return false;
	}

	public boolean supportsExpandingLab() {
		return false;
	}

	public boolean supportsKillingLab() {
		return false;
	}

	/**
	 * roleFilterName is ignored, and each call builds a new list of fresh labs with ids "1" and
	 * "2".
	 */
	public Collection<Lab> getLabs(String roleFilterName) throws LabException {
		Collection<Lab> list = new ArrayList<Lab>();

		LabImpl lab = makeLab("1");
		list.add(lab);
		// The member is added after the lab is stored in the list, which holds the same reference,
		// so the returned lab still contains it.
		lab.addLabMember(makeLabMember());
		lab = makeLab("2");
		list.add(lab);
		lab.addLabMember(makeLabMember());

		return list;
	}

	public Lab launchLab(Lab aLab, String newLabName, Semaphore sem) throws LabException {
		return null;
	}

	private LabImpl makeLab(String id) {
		LabImpl lab = new LabImpl();
		lab.setId(id);
		lab.setDesc("Test Provider");
		lab.setInCloud(true);
		// For id "1" this gives "TestProviderLab-1".
		lab.setName("TestProviderLab-" + id + "");
		lab.setParent("Test/Provider");
		// Uses the same "TST" as getPrefixKey, while getPropertyPrefix returns null.
		lab.setProviderPrefix("TST");
		return lab;
	}

	private LabMemberImpl makeLabMember() {
		LabMemberImpl member = new LabMemberImpl();
		member.setAppId(6);
		member.setName("Test Web Server");
		return member;
	}

	public Lab launchLab(String labTemplateId, String newLabName, Semaphore sem) throws LabException {
		return null;
	}

	public Lab getLabTemplate(LabKey labKey) throws LabException {
		return null;
	}

	public void killLab(LabKey labKey) throws LabException, RemoteException {

	}

	/**
	 * The factory hands out this object rather than a new one, so callers share a single instance.
	 */
	public ILisaCloudSupport getCloudSupportInstance() {
		return this;
	}

	public String getPrefixKey() {
		return "TST";
	}

}
