/*
 * Gives the lab coordinator a vCloud Director provider: each public operation checks ACL
 * permissions, then hands launching, expanding, listing and killing labs to a
 * vCloudDirectorLabManager and records the resulting Lab objects in the test registry. That
 * manager is built lazily by getDCM from system properties and per-user credentials, then cached
 * in the instance field _labManager. getCloudSupportInstance keeps one instance per cloud user id
 * in cloudSupportMap. expandLab and launchLab both launch or grow a lab, register it, wait until
 * it is ready, refresh its members from the running lab and initialize the LISA servers in it.
 * launchLab does the waiting on a background thread and signals a caller-supplied semaphore when
 * it finishes.
 */
package com.obvelor.lisa.cloud.vCloud;

import com.obvelor.lisa.acl.ACLManager;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.cloud.ModuleCloud;
import com.obvelor.lisa.cloud.support.LisaCloudSupport;
import com.obvelor.lisa.coordinator.CoordinatorServer;
import com.obvelor.lisa.coordinator.Lab;
import com.obvelor.lisa.coordinator.LabException;
import com.obvelor.lisa.coordinator.LabKey;
import com.obvelor.lisa.coordinator.LabKeyImpl;
import com.obvelor.lisa.coordinator.LabMember;
import com.obvelor.lisa.coordinator.LabUtils;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.dcm.integration.CloudUtils;
import com.obvelor.lisa.dcm.integration.ILisaCloudSupport;
import com.obvelor.lisa.dcm.integration.ILisaCloudSupportFactory;
import com.obvelor.lisa.net.ServerRequestHandler;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.StrUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class vCloudDirectorCloudSupport extends LisaCloudSupport implements
		ILisaCloudSupportFactory {

	/**
	 * Concatenates to "lisa.dcm.vCLOUD.", the prefix for every property key below and for the
	 * baseUri read in getDCM.
	 */
	protected static String propertyPrefix = "lisa.dcm." + "v"+"CLOUD" + ".";
	protected static Log log = LogFactory
			.getLog(vCloudDirectorCloudSupport.class);
	// properties from the properties files or environment variables
	private final static String PROP_USER = "userId";
	private final static String PROP_PASSWORD = "password";
	private final static String PROP_API = "api.version";

	// the properties eventually come from the activity manager, so the keys
	// are different
	private final static String KEY_USER = propertyPrefix + PROP_USER;
	private final static String KEY_PASSWORD = propertyPrefix + PROP_PASSWORD;
	private final static String KEY_API_VER = propertyPrefix + PROP_API;
	/**
	 * Provider prefix of labs managed here: getPrefixKey returns it, launchLab stamps it on new
	 * labs and getLabTemplate rejects keys carrying any other prefix.
	 */
	protected static final String VLM_KEY = "VCD";
	/**
	 * Capacity passed to initializeLisaServers for labs started through launchLab; the default is
	 * 256, and a non-numeric property value makes Integer.parseInt fail during class
	 * initialization.
	 */
	private static final int minvUsers = Integer.parseInt(Environment.getProperty("lisa.dcm.min.vUsers", "256"));
	static {
		// Registers the user id and password items once per activity key, and only when ACL is on;
		// their defaults come from Environment properties.
		if (ACLManager.isAclEnabled()) {
			if (!LisaSecurityManager.hasCustomActivityItem(KEY_USER)) {
				String defaultUserId = Environment.getProperty(KEY_USER, "");
				LisaSecurityManager.createCustomActivityItem(KEY_USER,
						ModuleCloud.resources.get(
								"autogen.cloud.serviceMesh.ServiceMeshCloudSupport.str.0",
								new String[] {}), defaultUserId, false, null);
			}

			if (!LisaSecurityManager.hasCustomActivityItem(KEY_PASSWORD)) {
				String defaultPassword = Environment
						.getProperty(KEY_PASSWORD, "");
				// A plain password property takes precedence over the "_enc" encrypted one; if
				// decryption fails no default password is stored.
				if (StrUtil.isEmpty(defaultPassword)) {
					defaultPassword = Environment.getProperty(
							KEY_PASSWORD + "_enc", "");
					if (!StrUtil.isEmpty(defaultPassword)) {
						try {
							defaultPassword = AESCrypto.decrypt(defaultPassword);
						} catch (Exception e) {
							defaultPassword = "";
							log.error(
									"Could not decrypt password for vCloudDir user. ",
									e);
						}
					}
				}
				LisaSecurityManager.createCustomActivityItem(KEY_PASSWORD,
						ModuleCloud.resources.get(
								"autogen.cloud.serviceMesh.ServiceMeshCloudSupport.str.1",
								new String[] {}), defaultPassword, true, null);
			}
		}
	}

	/**
	 * Expand the lab indicated by <code>parentLab</code> and add the Lisa
	 * servers into that Lab.
	 * 
	 * @param stgUniqueId
	 *            the unique ID of the staging run
	 * @param labNameTemplate
	 *            the lab template to launch when there is no lab to expand
	 * @param appId
	 *            the application ID to handle
	 * @param simsToMake
	 *            the number of simulators to start
	 * @param simCapacity
	 *            the capacity of each simulator
	 * @param parentLab
	 *            the Lab to add the Lisa Servers into
	 * @param expandingCoordinatorServerName
	 *            the name of the Coordinator, used to name a newly launched lab
	 * @return the LabKey of the expanded or newly launched lab
	 * @throws LabException
	 */
	@Override
	public LabKey expandLab(final String stgUniqueId, String labNameTemplate,
			int appId, final int simsToMake, int simCapacity, Lab parentLab,
			String expandingCoordinatorServerName) throws LabException {
		// The denial message names parentLab and stgUniqueId, and the check runs before the
		// arguments are validated.
		if (ACLManager.isAclEnabled()) {
			if (!LisaSecurityManager
					.canCurrentUserPerformActivity(
							ITKOActivity.CLOUD_EXPAND_LABS,
							ModuleCloud.resources
									.get("autogen.cloud.vCloud.vCloudDirectorCloudSupport.str.0",
											new String[] { parentLab.getName() }),
							ModuleCloud.resources
									.get("autogen.cloud.vCloud.vCloudDirectorCloudSupport.str.1",
											new String[] { stgUniqueId }))) {
				throw new SecurityException(
						LisaSecurityManager
								.getAccessDeniedMessageForCurrentUser(ITKOActivity.CLOUD_EXPAND_LABS));
			}
		}

		// Every count must be at least 1, so a call with simsToMake 0 or simCapacity 0 is rejected
		// here before anything is launched.
		if (StrUtil.isEmpty(stgUniqueId) || appId < 1 || simsToMake < 1
				|| simCapacity < 1 || parentLab == null
				|| StrUtil.isEmpty(expandingCoordinatorServerName)) {
			LabException le = new LabException(
					ModuleCloud.resources
							.get("autogen.cloud.serviceMesh.ServiceMeshCloudSupport.str.12"));
			log.error("Attempt to expand lab with bad arguments.", le);
			throw le;
		}
		Lab expandedLab;
		Lab labToPut=null;
		TestRegistry testRegistry = Environment.getTestRegistry();
		LabKey labKey = parentLab.getLabKey();
		// if we are using parentLab, and it is a VCD lab...
		if (labKey != null && labKey.getProviderPrefix().equals(getPrefixKey())) {
			log.info("Expanding more servers in labkey: " + labKey);
			// The manager returns a lab holding the members it produced, and updateLab merges them
			// into parentLab, so the object registered afterwards is parentLab itself.
			expandedLab = getDCM().expandLab(parentLab, getRoleNameFromAppId(appId), simsToMake);
			labToPut = updateLab(parentLab, expandedLab);
		} else if (parentLab.getChildLabs().size() > 0) {
			// if there is a VCD lab underneath this one, we will
			//   assume that's the one to expand
			for(Lab l : parentLab.getChildLabs()){
				// Only the first child whose prefix matches is expanded; the break skips any later
				// vCloud children, and if none matches labToPut stays null and the check below
				// throws.
				if (l.getProviderPrefix().equals(getPrefixKey())) {
					expandedLab = getDCM().expandLab(l, getRoleNameFromAppId(appId), simsToMake);
					labToPut = updateLab(l, expandedLab);
					break;
				}
			}
			if (labToPut == null) {
				throw new LabException(
						ModuleCloud.resources
								.get("autogen.cloud.serviceMesh.ServiceMeshCloudSupport.str.13"));
			}
			
		} else if (!StrUtil.isEmpty(labNameTemplate)) {
			log.info("We are not running in a lab so we will start a new one.");
			// The new lab name combines the coordinator name with the current request user's
			// unique id, with "@" changed to "-", so "a@b" becomes "a-b".
			String newLabName = ModuleCloud.resources.get(
					"autogen.cloud.serviceMesh.ServiceMeshCloudSupport.str.15",
					new String[] {
							expandingCoordinatorServerName,
							ServerRequestHandler.getCurrentRequestUser()
									.getUniqueId().replace("@", "-") });
			Lab labTemplateToLaunch = getDCM().getRunnableLab(labNameTemplate);
			expandedLab = getDCM().launchNewLab(labTemplateToLaunch, newLabName,
					getRoleNameFromAppId(appId), simsToMake);
			labToPut = expandedLab;
			labToPut.setOwner(LisaSecurityManager.getCurrentUser());
			labToPut.setInCloud(true);
			labToPut.setLabTemplate(labNameTemplate);
			// Members are emptied here and filled again after waitForLabReady from getRunningLab.
			LabUtils.clearMembers(labToPut);
			// Records the new lab key under stgUniqueId; _bringDownMyLabs reads allNewJobs by that
			// same id to kill the labs a staging run started.
			addLaunchedLabToStagingRun(stgUniqueId,
					expandedLab.getLabKey().toString());
			// A parent is set only when the ids differ, so a lab never names itself as its parent.
			if (parentLab != null && !parentLab.getId().equals(labToPut.getId())) {
				labToPut.setParent(parentLab.getFullyQualifiedName());
			}
			
		} else {
			throw new LabException(
					ModuleCloud.resources
							.get("autogen.cloud.serviceMesh.ServiceMeshCloudSupport.str.13"));
		}
		try{
			// A registry failure is only logged; expansion carries on and tries the registry again
			// after the lab is ready.
			testRegistry.putLab(labToPut);
		} catch (RemoteException e){
			log.error("An error occurred trying to 'putLab' in registry.  Error was: " + e.getMessage(),e);
		}
		
		// wait for the lab and then refresh its members from the running lab
		if (!waitForLabReady(labToPut)) {
			throw new LabException(
					ModuleCloud.resources
							.get(
									"autogen.cloud.serviceMesh.ServiceMeshCloudSupport.str.2",
									new Object[] { CloudUtils.SECS_TO_WAIT }));
		}
		// The running lab supplies current member state, merged through updateLab so the ready
		// flags of existing members are kept.
		labToPut = updateLab(labToPut, getDCM().getRunningLab(labToPut));
		if (parentLab != null && !parentLab.getId().equals(labToPut.getId())) {
			labToPut.setParent(parentLab.getFullyQualifiedName());
		}
		try{
			testRegistry.putLab(labToPut);
		} catch (RemoteException e){
			log.error("An error occurred trying to 'putLab' in registry.  Error was: " + e.getMessage(),e);
		}
		// the last step is to initialize the LISA servers in the lab
		initializeLisaServers(labToPut, simCapacity);
		return labToPut.getLabKey();
	}

	/**
	 * Mutates and returns the first argument: members present by equals get their ready flag
	 * updated and the rest are appended, so a parent holding A plus an expanded lab holding A
	 * (ready) and B ends with A marked ready and B added.
	 */
	private Lab updateLab(Lab parentLab, Lab expandedLab) {
		for (LabMember lm : expandedLab.getLabMembers()) {
			if (parentLab.getLabMembers().contains(lm)) {
				updateLabMember(parentLab, lm);
			} else {
				parentLab.addLabMember(lm);
			}
		}
		return parentLab;
	}

	private void updateLabMember(Lab parentLab, LabMember newMember) {
		LabMember memberToUpdate = null;
		// The loop keeps the last member equal to newMember; the caller checked contains first, so
		// a match exists.
		for (LabMember lm : parentLab.getLabMembers()) {
			if (lm.equals(newMember)){
				memberToUpdate = lm;
			}
		}
		// the ready flag is only ever set, never cleared
		if (newMember.isLisaServerReady()){
			memberToUpdate.setLisaServerReady(true);
		}
	}

	/**
	 * Launch a brand new, fresh lab from scratch using <code>labNameTemplate</code>
	 * 
	 * @param labNameTemplate
	 *            the lab template name, prefixed with the provider key
	 * @param newLabName
	 *            the name of the new lab
	 * @return the Coordinator servers found in the launched lab
	 * @throws LabException
	 */
	public List<CoordinatorServer> launchFullTestStagingLab(String labNameTemplate,
			String newLabName) throws LabException{
		if (ACLManager.isAclEnabled()) {
			if (!LisaSecurityManager
					.canCurrentUserPerformActivity(
							ITKOActivity.CLOUD_START_STOP_LABS,
							ModuleCloud.resources
									.get("autogen.cloud.vCloud.vCloudDirectorCloudSupport.str.0",
											new String[] { labNameTemplate }),
							null)) {
				throw new SecurityException(
						LisaSecurityManager
								.getAccessDeniedMessageForCurrentUser(ITKOActivity.CLOUD_START_STOP_LABS));
			}
		}
		// Drops the provider prefix and one separator character (VLM_KEY length 3, plus 1), so
		// "VCD/Lab1" becomes "Lab1".
		String labToLaunch = labNameTemplate.substring(VLM_KEY.length()+1);
		Lab lab = this.getDCM().getRunnableLab(labToLaunch);
		// There is one permit: launchLab takes it, and the background thread or launchLab's
		// failure path gives it back, so tryAcquire below succeeds only after the launch work
		// ends.
		Semaphore sem = new Semaphore(1, true);
		Lab launchedLab = this.launchLab(lab, newLabName, sem);
		int counter = 0;
		// Polls every 5 seconds and logs on counter 0, 5, 10 and so on, about every 25 seconds; an
		// interrupt is printed and skips that iteration's increment, and the loop keeps polling.
		while (!sem.tryAcquire()){
			try {
				if (counter % 5 == 0){
					log.info("Still waiting to launch full test staging lab " + newLabName);
				}
				Thread.sleep(5000);
				counter++;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return findCoordinatorServers(launchedLab);
	}

	/**
	 * Find all Coordinator servers running on a launched lab.
	 * 
	 * @param launchedLab
	 *            the lab to search
	 * @return the Coordinator servers found
	 * @throws LabException 
	 *             if no Coordinator server is found
	 */
	private List<CoordinatorServer> findCoordinatorServers(Lab launchedLab) throws LabException {
		List<CoordinatorServer> found = new ArrayList<CoordinatorServer>();
		// Reloads the lab from the manager so members added after launch are searched.
		launchedLab = this.getDCM().getRunningLab(launchedLab);
		List<LabMember> roles = launchedLab.getLabMembers();
		for(LabMember role : roles){
			String roleName = StrUtil.safeString(role.getName());
			// The match is case-sensitive, so only role names containing "Coordinator" are
			// searched, and roles where findCSObjectOn returns null are skipped.
			if (roleName.contains("Coordinator")){
				CoordinatorServer cs = findCSObjectOn(role);
				if (cs != null){
					found.add(cs);
				}
			}
		}
		// An empty result is an error, not an empty list.
		if (found.size() == 0){
			throw new LabException(ModuleCloud.resources
					.get("autogen.cloud.serviceMesh.ServiceMeshCloudSupport.str.4"));
		}
		return found;
	}
	
	/**
	 * 
	 * @return true
	 */
	public boolean supportsLaunchingLab() {
		return true;
	}

	public boolean supportsExpandingLab() {
		return true;
	}

	public boolean supportsKillingLab() {
		return true;
	}

	public Collection<Lab> getLabs(String roleFilterName) throws LabException {
		if (ACLManager.isAclEnabled()) {
			if (!LisaSecurityManager
					.canCurrentUserPerformActivity(ITKOActivity.CLOUD_LIST_LABS)) {
				throw new SecurityException(
						LisaSecurityManager
								.getAccessDeniedMessageForCurrentUser(ITKOActivity.CLOUD_LIST_LABS));
			}
		}

		Collection<Lab> labs = getDCM().getRunnableLabs();

		// An empty or null filter returns every runnable lab; otherwise only labs containing a
		// member of that name are kept, and both results are read-only views.
		if (StrUtil.isEmpty(roleFilterName)) {
			return Collections.unmodifiableCollection(labs);
		}

		ArrayList<Lab> filteredLabs = new ArrayList<Lab>();
		for (Lab lab : labs) {
			if (lab.containsMember(roleFilterName)) {
				filteredLabs.add(lab);
			}
		}
		return Collections.unmodifiableList(filteredLabs);
	}

	public Lab launchLab(final Lab lab, final String newLabName, final Semaphore sem)
			throws LabException {
		if (ACLManager.isAclEnabled()) {
			if (!LisaSecurityManager
					.canCurrentUserPerformActivity(
							ITKOActivity.CLOUD_START_STOP_LABS,
							ModuleCloud.resources
									.get("autogen.cloud.vCloud.vCloudDirectorCloudSupport.str.0",
											new String[] { lab.getName() }),
							null)) {
				throw new SecurityException(
						LisaSecurityManager
								.getAccessDeniedMessageForCurrentUser(ITKOActivity.CLOUD_START_STOP_LABS));
			}
		}
		 try {
			// The permit is taken before launching and released by the runner thread's finally or
			// by the catch below, so a waiting caller never waits on a failed launch; a null
			// semaphore skips this handshake.
			if (sem != null){
				sem.acquire();
			}
			final TestRegistry registry = Environment.getTestRegistry();
			// The lab is launched with a null role and -1 count, unlike expandLab, which passes a
			// role and a server count.
			final Lab aLab = getDCM().launchNewLab(lab,
					newLabName, null, -1);
			aLab.setOwner(ServerRequestHandler.getCurrentRequestUser());
			aLab.setInCloud(true);
			// The prefix stamp is what lets expandLab and _bringDownMyLabs recognize this lab as a
			// vCloud lab.
			aLab.setProviderPrefix(VLM_KEY);
			aLab.setLabTemplate(lab.getFullyQualifiedName());
			LabUtils.clearMembers(aLab);
			registry.putLab(aLab);
			// launchLab returns aLab at once while this thread waits for readiness, replaces the
			// registry entry with the running lab and initializes servers; its exceptions are only
			// logged.
			Thread runner = LisaSecurityManager.createThread(new Runnable() {
				public void run() {
					try {
						if (!waitForLabReady(aLab)) {
							throw new LabException(
									ModuleCloud.resources
											.get(
													"autogen.cloud.serviceMesh.ServiceMeshCloudSupport.str.2",
													new Object[] { CloudUtils.SECS_TO_WAIT }));
						}
						final Lab theLab = getDCM().getRunningLab(aLab);
						registry.putLab(theLab);

						initializeLisaServers(theLab, minvUsers);
					} catch (Exception e) {
						log.error(
								"Error getting updated Lab while trying to start runnable Lab",
								e);
					} finally {
						if (sem != null){
							sem.release();
						}
					}
				}
			});
			runner.setName(ModuleCloud.resources
					.get(
							"autogen.cloud.vCloud.vCloudDirectorCloudSupport.str.2",
							new String[] { lab.getId() }));
			runner.start();
			return aLab;
		} catch (Exception e) {
			log.error(
					"An error occurred trying to 'launchLab'.  Error was: "
							+ e.getMessage(), e);
			if (sem != null){
				sem.release();
			}
			return null;
		}
	}

	/**
	 * Package-private wrapper that logs and delegates to the manager's blocking wait, whose false
	 * result callers turn into a LabException.
	 */
	boolean waitForLabReady(Lab aLab) throws LabException {
		log.info("Waiting for lab to be ready.");
		return getDCM().waitForLabReady(aLab);
	}

	@Override
	public Lab getLabTemplate(LabKey labKey) throws LabException {
		// Both argument checks run before the ACL check: a null key raises
		// IllegalArgumentException and a key from another provider raises LabException.
		if (labKey == null) {
			throw new IllegalArgumentException(
					ModuleCloud.resources
							.get("autogen.cloud.vCloud.vCloudDirectorCloudSupport.str.3"));
		} else if (!labKey.getProviderPrefix().equals(VLM_KEY)) {
			throw new LabException(
					ModuleCloud.resources
							.get(
									"autogen.cloud.vCloud.vCloudDirectorCloudSupport.str.4",
									new String[] { labKey.getProviderPrefix(),
											VLM_KEY }));
		}

		if (ACLManager.isAclEnabled()) {
			if (!LisaSecurityManager
					.canCurrentUserPerformActivity(
							ITKOActivity.CLOUD_LIST_LABS,
							ModuleCloud.resources
									.get("autogen.cloud.vCloud.vCloudDirectorCloudSupport.str.5",
											new String[] { labKey.toString() }),
							null)) {
				throw new SecurityException(
						LisaSecurityManager
								.getAccessDeniedMessageForCurrentUser(ITKOActivity.CLOUD_LIST_LABS));
			}
		}
		// Linear search of the runnable labs by key equality; null is returned when no lab
		// matches.
		Collection<Lab> labs = getDCM().getRunnableLabs();
		for (Lab lab : labs) {
			if (lab.getLabKey().equals(labKey)) {
				return lab;
			}
		}
		return null;
	}

	@Override
	protected void _bringDownMyLabs(String fqLabName,String stgUniqueId) {
		// Without a staging id nothing is torn down, including the lab named fqLabName.
		if (StrUtil.isEmpty(stgUniqueId)) {
			return;
		}
		try {
			com.obvelor.lisa.coordinator.LabKey key = null;

			TestRegistry reg = Environment.getTestRegistry();
			vCloudDirectorLabManager dcm = this.getDCM();
			log.debug("About to bring down labs started by coordinator " + stgUniqueId);

			// First phase: each lab key recorded for this staging id is removed from the registry
			// and killed, and then the whole entry is dropped.
			List<String> myDLabs = allNewJobs.get(stgUniqueId);
			if (myDLabs != null) {
				log.debug("Found " + myDLabs.size()
						+ " labs to shutdown.  About to kill those labs.");
				for (String job : myDLabs) {
					log.debug("Cleaning up lab: " + job);
					key = new LabKeyImpl(job);
					cleanUpTheLab(dcm, reg, key);
				}
				allNewJobs.remove(stgUniqueId);
				log.debug("Labs removed for coordinator " + stgUniqueId);
			} else {
				log.debug("No labs were found to be started by coordinator "
						+ stgUniqueId);
			}
			// Second phase: the lab named fqLabName is cleaned up only if the registry knows it
			// and it carries this provider's prefix.
			Lab myLab = reg.getLab(fqLabName);
			if (myLab == null) {
				return;
			}

			key = myLab.getLabKey();
			if (!myLab.getProviderPrefix().equals(getPrefixKey())) {
				return;
			}
			if (key != null) {
				cleanUpTheLab(dcm, reg, key);
			}
		} catch (Exception ex) {
			log.error("Could not bring down labs: " + ex.getMessage(), ex);
		}
	}

	private void cleanUpTheLab(vCloudDirectorLabManager dcm, TestRegistry reg,
			LabKey key) throws RemoteException, LabException {
		// Registry removal comes first, so if it throws the kill is not attempted.
		reg.removeLab(key);
		dcm.killLab(key);
	}

	public void killLab(LabKey labKey) throws LabException, RemoteException {
		if (labKey == null) {
			throw new IllegalArgumentException(
					ModuleCloud.resources
							.get("autogen.cloud.serviceMesh.ServiceMeshCloudSupport.str.7"));
		}

		User owner = null;
		TestRegistry reg = Environment.getTestRegistry();
		// The owner is read from the registry's copy of the lab; an unknown key leaves owner null
		// and the kill is refused below.
		Lab lab = LabUtils.getLab(labKey, reg.getLabs());
		// A key missing from the registry leaves the owner unset.
		if (lab != null && lab.getLabKey().equals(labKey)) {
			owner = lab.getOwner();
		}

		if (owner == null) {
			throw new LabException(
					ModuleCloud.resources
							.get("autogen.cloud.serviceMesh.ServiceMeshCloudSupport.str.8"));
		}

		// Owners are compared by unique id; killing a lab owned by someone else requires
		// CLOUD_KILL_OTHER_LABS.
		if (!owner.getUniqueId().equals(
				LisaSecurityManager.getCurrentUser().getUniqueId())) {
			if (!LisaSecurityManager
					.canCurrentUserPerformActivity(
							ITKOActivity.CLOUD_KILL_OTHER_LABS,
							ModuleCloud.resources
									.get("autogen.cloud.vCloud.vCloudDirectorCloudSupport.str.5",
											new String[] { labKey.toString() }),
							null)) {
				throw new SecurityException(
						LisaSecurityManager
								.getAccessDeniedMessageForCurrentUser(ITKOActivity.CLOUD_KILL_OTHER_LABS));
			}
		}

		getDCM().killLab(labKey);
	}

	public ILisaCloudSupport getCloudSupportInstance() throws LabException {
		User user = ServerRequestHandler.getCurrentRequestUser();
		String userId = user == null ? "" : user.getUniqueId();
		log.debug("About to load cloud support instance for user " + userId);
		String cloudUserId = this.getUserId(KEY_USER);
		log.debug("User " + userId + " is going to use vCloudId " + cloudUserId);

		// A new instance is created only for an uncached cloud user id, and only when ACL is off
		// or the user item has been registered.
		if (!cloudSupportMap.containsKey(cloudUserId)
				&& (!ACLManager.isAclEnabled() || LisaSecurityManager
						.hasCustomActivityItem(KEY_USER))) {

			try {
				vCloudDirectorCloudSupport cloudSupport = new vCloudDirectorCloudSupport();
				// getDCM is called eagerly so missing configuration fails here, and the broken
				// instance is not cached.
				cloudSupport.getDCM();
				cloudSupportMap.put(cloudUserId, cloudSupport);
				log.debug("Loaded cloud support instance ServiceMesh user "
						+ cloudUserId);
			} catch (LabException e) {
				log.error(
						"An error occurred attempting to get labManager for user "
								+ userId + " " + e.getMessage(), e);
				throw e;
			}
		}
		return cloudSupportMap.get(cloudUserId);
	}

	/**
	 * Built on the first successful getDCM call and reused afterwards; each cached support
	 * instance holds its own manager.
	 */
	vCloudDirectorLabManager _labManager;

	private vCloudDirectorLabManager getDCM() throws LabException {
		// Access needs at least one of the four cloud activities, and the chosen value is used
		// only to test for null; this check repeats on every call, even when the manager is
		// already cached.
		if (ACLManager.isAclEnabled()) {
			ITKOActivity act = null;
			if (LisaSecurityManager
					.canCurrentUserPerformActivity(ITKOActivity.CLOUD_LIST_LABS)) {
				act = ITKOActivity.CLOUD_LIST_LABS;
			}
			if (LisaSecurityManager
					.canCurrentUserPerformActivity(ITKOActivity.CLOUD_EXPAND_LABS)) {
				act = ITKOActivity.CLOUD_EXPAND_LABS;
			}
			if (LisaSecurityManager
					.canCurrentUserPerformActivity(ITKOActivity.CLOUD_KILL_OTHER_LABS)) {
				act = ITKOActivity.CLOUD_KILL_OTHER_LABS;
			}
			if (LisaSecurityManager
					.canCurrentUserPerformActivity(ITKOActivity.CLOUD_START_STOP_LABS)) {
				act = ITKOActivity.CLOUD_START_STOP_LABS;
			}

			if (act == null) {
				throw new SecurityException(
						ModuleCloud.resources
								.get("autogen.cloud.serviceMesh.ServiceMeshCloudSupport.str.9"));
			}
		}
		if (_labManager != null) {
			return _labManager;
		}
		// Host and API version come from system properties, and the credentials come from the
		// inherited getters using the activity keys.
		String host = System.getProperty(propertyPrefix+"baseUri","");
		String apiVersion = System.getProperty(KEY_API_VER,"");
		String password = getPassword(KEY_PASSWORD);
		String userId = getUserId(KEY_USER);
		// If any value is empty nothing is cached, so a later call tries the configuration again.
		if (StrUtil.isEmpty(host) || StrUtil.isEmpty(userId)
				|| StrUtil.isEmpty(password) || StrUtil.isEmpty(apiVersion)) {
			throw new LabException(
					ModuleCloud.resources
							.get("autogen.cloud.vCloud.vCloudDirectorCloudSupport.str.6"));
		}
		_labManager = new vCloudDirectorLabManager(host, userId,
				password,apiVersion);
		return _labManager;

	}


	/**
	 * Compared against lab provider prefixes in expandLab and _bringDownMyLabs to pick labs this
	 * provider manages.
	 */
	public String getPrefixKey() {
		return VLM_KEY;
	}
}
