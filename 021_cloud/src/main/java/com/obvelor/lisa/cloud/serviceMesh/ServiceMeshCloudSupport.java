/*
 * Connects the platform's lab model to a service-mesh lab manager for launching, expanding,
 * listing and killing cloud labs, each gated by a security-manager activity check. Almost every
 * path goes through getDCM, which builds one ServiceMeshLabManager per instance from the baseUri
 * system property and stored credentials, then fills the inherited _labsCache from it. Launches
 * put labs in the test registry, poll until they are ready, and then pass them to
 * initializeLisaServers. A static map holds one instance per cloud user id, handed out by
 * getCloudSupportInstance, and labs started for a staging run are recorded so _bringDownMyLabs can
 * kill them.
 */
package com.obvelor.lisa.cloud.serviceMesh;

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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceMeshCloudSupport extends LisaCloudSupport implements ILisaCloudSupportFactory {

	/**
	 * Prefix for every property key this class reads, such as "lisa.dcm.SERVICEMESH.userId" and,
	 * in getDCM, "lisa.dcm.SERVICEMESH.baseUri".
	 */
	protected static String propertyPrefix = "lisa.dcm.SERVICEMESH.";
	protected static Log log = LogFactory.getLog(ServiceMeshCloudSupport.class);

	private static final String PROP_USER = "userId";
	private static final String PROP_PASSWORD = "password";
	private static final String KEY_USER = propertyPrefix + PROP_USER;
	private static final String KEY_PASSWORD = propertyPrefix + PROP_PASSWORD;
	
	/**
	 * Provider prefix stamped on every lab this class launches; launchFullTestStagingLab also
	 * strips it from template names.
	 */
	public static final String VLM_KEY = "AGL";

	static {
		if (ACLManager.isAclEnabled()) {
			if (!LisaSecurityManager.hasCustomActivityItem(KEY_USER)) {
				String defaultUserId = Environment.getProperty(KEY_USER, "");
				LisaSecurityManager.createCustomActivityItem(KEY_USER,
                                   ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshCloudSupport.str.0", new String[0]), defaultUserId, false, null);
			}
			if (!LisaSecurityManager.hasCustomActivityItem(KEY_PASSWORD)) {
			    String defaultPassword = Environment.getProperty(KEY_PASSWORD, "");
                // A plain password property wins; only when it is empty is the "_enc" variant read
                // and decrypted.
                if (StrUtil.isEmpty(defaultPassword)) {
                    defaultPassword = Environment.getProperty(KEY_PASSWORD + "_enc", "");
                    if (!StrUtil.isEmpty(defaultPassword)) {
                        try {
                            defaultPassword = AESCrypto.decrypt(defaultPassword);
                        } catch (Exception e) {
                            // On a decrypt failure no default password is stored.
                            defaultPassword = "";
                            log.error("Could not decrypt password for SERVICE MESH user. ", e);
                        }
                    }
                }
				// Unlike the user item, this item is created with its boolean flag set to true.
				LisaSecurityManager.createCustomActivityItem(KEY_PASSWORD,
                                   ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshCloudSupport.str.1", new String[0]), defaultPassword, true, null);
			}
		}
	}

	/**
	 * Created lazily by getDCM and reused by every later call on this instance.
	 */
	private ServiceMeshLabManager _labManager;
	/**
	 * Shared across all instances and keyed by cloud user id, so users with the same service-mesh
	 * account share one instance.
	 */
	private static HashMap<String, ILisaCloudSupport> map = new HashMap<String, ILisaCloudSupport>();
	

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("SC_START_IN_CTOR")
	public ServiceMeshCloudSupport() {
	}

	@Override
	public Lab launchLab(Lab lab, String newLabName, Semaphore sem) throws LabException {
		// The permission check comes before the semaphore is touched, so a denied caller never
		// holds it.
		if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CLOUD_START_STOP_LABS)) {
			throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.CLOUD_START_STOP_LABS));
		}
		try {
            // The semaphore is released by the background thread when readiness handling ends, or
            // by the catch below if setup fails. This lets launchFullTestStagingLab wait for the
            // whole launch.
            if (sem != null) {
                sem.acquire();
            }
			final TestRegistry registry = Environment.getTestRegistry();
			final Lab aLab = getDCM().launchNewLabById(lab.getId(), newLabName);
			aLab.setOwner(ServerRequestHandler.getCurrentRequestUser());
			aLab.setStartTime(new Date());
			aLab.setInCloud(true);
			aLab.setProviderPrefix(VLM_KEY);
			aLab.setLabTemplate(lab.getFullyQualifiedName());
			// Members are cleared so the registry entry holds none until the ready lab is fetched
			// and put again by the runner.
			LabUtils.clearMembers(aLab);
			registry.putLab(aLab);
			
			// Readiness polling can take up to CloudUtils.SECS_TO_WAIT, so it runs on its own
			// thread, and the caller gets the not-yet-ready lab back at once.
			Thread runner = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// On timeout the exception is only logged by the catch below; the finally
						// still releases the semaphore.
						if (!waitForLabReady(Integer.valueOf(aLab.getId()))) {
							throw new LabException(ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshCloudSupport.str.2", CloudUtils.SECS_TO_WAIT));
						}
						Lab theLab = getDCM().getLab(Integer.valueOf(aLab.getId()));
						_labsCache.add(theLab);
						registry.putLab(theLab);
						// The refreshed lab replaces the earlier registry entry, which now
						// includes its members, before the servers are initialized.
						initializeLisaServers(theLab, -1);
					} catch (Exception e) {
						log.error("Error getting updated Lab while trying to start runnable Lab", e);
					} finally {
						if (sem != null) {
							sem.release();							
						}
					}
				}
			});
			runner.setName(ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshCloudSupport.str.3", new String[]{lab.getId()} ));
			runner.start();
			
			return aLab;
		} catch (Exception e) {
			ServiceMeshCloudSupport.log.error("An error occurred trying to 'launchLab'.  Error was: " + e.getMessage(), e);
			if (sem != null) {
				sem.release();
			}
		}
		return null;
	}
	

	@Override
	public List<CoordinatorServer> launchFullTestStagingLab(String labNameTemplate, String newLabName)
                 throws LabException {
		if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CLOUD_START_STOP_LABS)) {
			throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.CLOUD_START_STOP_LABS));
		}

		// Drops the prefix plus one separator character, so "AGL#MyLab" gives "MyLab".
		String labToLaunch = labNameTemplate.substring(VLM_KEY.length()+1);
		final Lab lab = getDCM().getLab(labToLaunch);

		// A single fair permit. launchLab takes it, and the loop below can only take it again once
		// the background runner, or launchLab's error path, has released it.
		Semaphore sem = new Semaphore(1, true);
		final Lab launchedLab = launchLab(lab, newLabName, sem);
		
		// Polls every 5 seconds until the launch thread finishes, whether it succeeded or failed.
		while (!sem.tryAcquire()) {
			try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
		}
	    	
		List<CoordinatorServer> cses = null;
		// launchLab returns null on failure, and then the method returns null instead of a list.
		if (launchedLab != null) {
			cses = findCoordinatorServers(Integer.valueOf(launchedLab.getId()));
		}
		return cses;
	}

	public String getPropertyPrefix() {
		return ServiceMeshCloudSupport.propertyPrefix;
	}

	@SuppressWarnings("boxing")
	private List<CoordinatorServer> findCoordinatorServers(Integer labId) throws LabException {
		Lab lab = getDCM().getLab(labId);
        List<CoordinatorServer> found = new ArrayList<CoordinatorServer>();
		List<LabMember> roles = lab.getLabMembers();
		for (LabMember role : roles) {
            // safeString lets members with no name go through the contains check.
            String rn = StrUtil.safeString(role.getName());
			if (rn.contains("Coordinator")) {
                CoordinatorServer cs = findCSObjectOn(role);
                if (cs != null) {
                    found.add(cs);
                }
			}
		}
		if (found.size() == 0) {
			throw new LabException(ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshCloudSupport.str.4", new String[0]));
		}
		return found;
	}

	private boolean waitForLabReady(Integer jobId) throws LabException {
		try {
			Lab lab = getDCM().getLab(jobId);
			ServiceMeshCloudSupport.log.info("Waiting for lab to be ready.");
			// Integer division spreads the wait over 100 polls; for example, a SECS_TO_WAIT of 600
			// gives 6-second pauses. A value under 100 gives a pause of 0, so all polls run back
			// to back.
			int pause = CloudUtils.SECS_TO_WAIT / 100;
			for (int i = 0; i < 100; i++) {
				try {
                    Thread.sleep(pause * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
				// The first check happens only after the first pause, and the lab is fetched again
				// after each failed check.
				if (lab.isReady()) {
					return true;
				}
				lab = getDCM().getLab(jobId);
			}
			// not ready before time runs out.. return false
			return false;
		} catch (LabException le) {
			throw le;
		} catch (Exception e) {
			throw new LabException(ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshCloudSupport.str.5", new String[]{e.getMessage()}), e);
		}
	}

	/**
	 * Uses Lab equality to tell whether the lab is already cached. For a cached lab, it changes
	 * the cached object in place: members gone from the fresh lab are removed and every current
	 * member is added again.
	 */
	private void addOrUpdateCache(Lab lab) throws LabException {
		// DCM labs support dynamic scaling.
		// This method should remove any members from a found DCM lab
		// that are no longer part of the lab
		// and then add or update the rest
		
		if (!_labsCache.contains(lab)) {
			_labsCache.add(lab);
		} else {
			Lab labToUpdate = getLabFromCache(Integer.valueOf(lab.getId()));
			for (LabMember member : labToUpdate.getLabMembers()) {
				if (!lab.containsMember(member.getName())) {
					log.info("Removing role from lab during cache update. LabMember " + member.getName()
							+ " is no longer part of lab " + labToUpdate.getName());
					labToUpdate.removeLabMember(member);
				}
			}	
			for (LabMember member : lab.getLabMembers()) {
				log.info("Putting LabMemeber " + member.getName() + " into lab " + labToUpdate.getName());
				labToUpdate.addLabMember(member);
			}	
		}
	}

	/**
	 * Matches on the string form of the id, since lab ids are stored as strings; it throws instead
	 * of returning null when nothing matches.
	 */
	private Lab getLabFromCache(Integer jobId) throws LabException {
		for (Lab lab : _labsCache) {
			if (lab.getId().equals(String.valueOf(jobId))) {
				return lab;
			}
		}
		throw new LabException(ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshCloudSupport.str.6", new String[]{String.valueOf(jobId)}));
	}

	@Override
    public boolean supportsLaunchingLab() { return true; }
	@Override
    public boolean supportsExpandingLab() { return true; }
	@Override
    public boolean supportsKillingLab() { return true; }

	@Override
	public Collection<Lab> getLabs(String roleFilterName) throws LabException {
		if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CLOUD_LIST_LABS)) {
			throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.CLOUD_LIST_LABS));
		}
		return _getLabsList(roleFilterName);
	}

	@Override
	public void killLab(LabKey labKey) throws LabException, RemoteException {
		if (labKey == null) {
			throw new IllegalArgumentException(ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshCloudSupport.str.7", new String[0]));
		}
		//could throw here if user is not the owner of the lab
		User owner = null;
		TestRegistry reg = Environment.getTestRegistry();
		Lab lab = LabUtils.getLab(labKey, reg.getLabs());
		// A key missing from the registry leaves the owner unset.
		if (lab != null && lab.getLabKey().equals(labKey)) {
			owner = lab.getOwner();
		}
		if (owner == null) {
			throw new LabException(ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshCloudSupport.str.8", new String[0]));
		}
		if (!owner.getUniqueId().equals(LisaSecurityManager.getCurrentUser().getUniqueId())) {
			if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CLOUD_KILL_OTHER_LABS)) {
				throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.CLOUD_KILL_OTHER_LABS));
			}
		}
		getDCM().killLab(labKey);
	}

	/**
	 * Synchronized so that concurrent first calls build only one manager. Any one of the four
	 * cloud activities is enough; act is kept only to tell whether at least one passed.
	 */
	private synchronized ServiceMeshLabManager getDCM() throws LabException {
		ITKOActivity act = null;
		if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CLOUD_LIST_LABS)) {
			act = ITKOActivity.CLOUD_LIST_LABS;
		}
		if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CLOUD_EXPAND_LABS)) {
			act = ITKOActivity.CLOUD_EXPAND_LABS;
		}
		if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CLOUD_KILL_OTHER_LABS)) {
			act = ITKOActivity.CLOUD_KILL_OTHER_LABS;
		}
		if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CLOUD_START_STOP_LABS)) {
			act = ITKOActivity.CLOUD_START_STOP_LABS;
		}

		if (act == null) {
			throw new SecurityException(ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshCloudSupport.str.9", new String[0]));
		}
			
		if(_labManager!=null) {
			return _labManager;
		}
		
        // The host comes from JVM system properties, while the credentials come through
        // getPassword and getUserId.
        String host = System.getProperty(getPropertyPrefix()+"baseUri","");
        String password = getPassword(KEY_PASSWORD);
        String userId = getUserId(KEY_USER);

        // All three values must be non-empty, or no manager is created and the next call tries
        // again.
        if(StrUtil.isEmpty(host)|| StrUtil.isEmpty(userId) || StrUtil.isEmpty(password)) {
        	throw new LabException(ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshCloudSupport.str.10", new String[0]));
        }
        
        ServiceMeshEndpoint dcs = new ServiceMeshEndpoint(host,userId,password);
        this._labManager=new ServiceMeshLabManager(dcs);
        // The cache is replaced by the manager's labs right after creation; the guard below
        // requires this order.
        populateLabCache();
        return this._labManager;
	}

	private void populateLabCache() {
		if(_labManager==null) {
			throw new IllegalStateException(ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshCloudSupport.str.11", new String[0]));
		}
		_labsCache = _labManager.getCachedLabs();
	}

	/**
	 * Returns an unmodifiable copy, so changes to _labsCache later do not show in lists already
	 * returned.
	 */
	private List<Lab> _getLabsList(String roleName) {
		ArrayList<Lab> list = new ArrayList<Lab>();
		if (StrUtil.isEmpty(roleName)) {
			list.addAll(_labsCache);
			return Collections.unmodifiableList(list);
		}
		for (Lab lab : _labsCache) {
			if (lab.containsMember(roleName)) {
				list.add(lab);
			}
		}
		return Collections.unmodifiableList(list);
	}

	@SuppressWarnings("boxing")
	@Override
	public LabKey expandLab(String stgUniqueId, String labNameTemplate, int appId, int numToMake, int capacity, Lab parentLab, String expandingCSName) throws LabException {
		if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CLOUD_EXPAND_LABS)) {
			throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.CLOUD_EXPAND_LABS));
		}
		// Every count must be at least 1. parentLab and expandingCSName are required even when a
		// new lab is launched.
		if (StrUtil.isEmpty(stgUniqueId)
		 || appId < 1
		 || numToMake < 1
		 || capacity < 1
		 || parentLab == null
		 || StrUtil.isEmpty(expandingCSName)
		) {
			LabException e = new LabException(ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshCloudSupport.str.12", new String[0]));
			log.error("Attempt to expand lab with bad arguments.", e);
			throw e;
		}
		String newOrExpandedLabId;
		// is this expand being called from within an existing lab?

		LabKey labKey = getMyLabKey();
		Lab labToPut = null;
		Lab origLab = null;

		if (labKey != null) {
			//there is an existing Lab for this agent.. expand it
			log.info("Expanding more servers in labkey: " + labKey);
			newOrExpandedLabId = getDCM().expandLab(labKey.getId(), getRoleNameFromAppId(appId), numToMake);
		} else {
			//no lab is running for this Lisa agent.. start some new servers
			if (StrUtil.isEmpty(labNameTemplate)) {
				throw new LabException(ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshCloudSupport.str.13", new String[0]));
			}
			log.info("We are not running in a lab so we will start a new one.");
			// The lab name is built from the expanding coordinator's name and the user's id, with
			// "@" replaced by "-".
			String newLabName = ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshCloudSupport.str.15", new String[] {expandingCSName, ServerRequestHandler.getCurrentRequestUser().getUniqueId().replace("@", "-")});
			labToPut = getDCM().launchNewLab(labNameTemplate, getRoleNameFromAppId(appId), numToMake, newLabName);
			newOrExpandedLabId = labToPut.getId();
			labToPut.setStartTime(new Date());
			labToPut.setOwner(LisaSecurityManager.getCurrentUser());
			labToPut.setInCloud(true);
			labToPut.setProviderPrefix(VLM_KEY);
			LabUtils.clearMembers(labToPut);
			// Recording the lab under the staging run is what lets _bringDownMyLabs find and kill
			// it later.
			addLaunchedLabToStagingRun(stgUniqueId, labToPut.getLabKey().toString());
			if (parentLab != null && !parentLab.getId().equals(labToPut.getId())) {
				//link this to the parent Lab if it is a different lab
				labToPut.setParent(parentLab.getFullyQualifiedName());
			}
			//put the lab in the registry
			try {
				TestRegistry tr = Environment.getTestRegistry();
				tr.putLab(labToPut);
			} catch (RemoteException e) {
				ServiceMeshCloudSupport.log.error("An error occurred trying to 'putLab' in registry.  Error was: " + e.getMessage(), e);
			}
		}
		// Both paths give a numeric lab id; a non-numeric id would throw NumberFormatException
		// here.
		if (!waitForLabReady(Integer.parseInt(newOrExpandedLabId))) {
			throw new LabException(ModuleCloud.resources.get("autogen.cloud.serviceMesh.ServiceMeshCloudSupport.str.2", CloudUtils.SECS_TO_WAIT));
		}

		// Fetches the lab again after it is ready so its member list shows the servers that were
		// added.
		labToPut = getDCM().getLab(Integer.valueOf(newOrExpandedLabId));
		//set the parent on the lab
		if (parentLab != null && !parentLab.getId().equals(labToPut.getId())) {
			labToPut.setParent(parentLab.getFullyQualifiedName());
		}
		labToPut.setProviderPrefix(VLM_KEY);

		try {
			TestRegistry tr = Environment.getTestRegistry();
			if (labKey == null) {
				labKey = labToPut.getLabKey();
			}
			// origLab is the registry's copy from before this put, so its members are the servers
			// that already existed.
			origLab = LabUtils.getLab(labKey, tr.getLabs());
			tr.putLab(labToPut);
			// After adding the new lab to the registry, we will re-get what the registry based off it 
			labToPut = LabUtils.getLab(labKey, tr.getLabs());
		} catch (RemoteException e) {
			ServiceMeshCloudSupport.log.error("An error occurred trying to 'putLab' in registry.  Error was: " + e.getMessage(), e);
		}
		_labsCache.add(labToPut);
		// Removes every member that was already in the registry copy from labToPut, so the call
		// below initializes only the new servers.
		stripServersToInit(origLab, labToPut); // Any that were already present should not be inited.
		
		initializeLisaServers(labToPut, -1); // Init all new servers
		
		return labToPut.getLabKey();
	}

	private void stripServersToInit(Lab origLab, Lab labToPut) {
		for (LabMember member : origLab.getLabMembers()) {
			labToPut.removeLabMember(member);
		}
	}
	

	@Override
	public Lab getLabTemplate(LabKey labKey) throws LabException {
		if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CLOUD_LIST_LABS)) {
			throw new SecurityException(LisaSecurityManager.getAccessDeniedMessageForCurrentUser(ITKOActivity.CLOUD_LIST_LABS));
		}
		// The key's id must be numeric. The lookup also adds the lab to the cache or refreshes its
		// entry there.
		Lab aLab = getLabById(Integer.parseInt(labKey.getId()));

		return aLab;
	}
	

	private Lab getLabById(int id) throws LabException {
		Lab lab = getDCM().getLab(id);
		if (lab != null) {
			addOrUpdateCache(lab);
		}
		return lab;
	}
	

	/**
	 * Fetches a fresh copy first, which updates the cache, then removes the lab by Lab equality.
	 */
	private void removeFromCache(LabKey key) throws LabException {
		Lab lab = getLabById(Integer.parseInt(key.getId()));
		_labsCache.remove(lab);
	}



	@SuppressWarnings("boxing")
	@Override
	protected void _bringDownMyLabs(String fqLabName, String stgUniqueId) {
		// Without a staging id there is nothing to look up, and even the named lab is left
		// running.
		if (StrUtil.isEmpty(stgUniqueId)) {
			return;
		}
		try {
			LabKey key = null;
			ServiceMeshLabManager dcm = this.getDCM();
			TestRegistry reg = Environment.getTestRegistry();
			ServiceMeshCloudSupport.log.debug("About to bring down labs started by coordinator " + stgUniqueId);
			// allNewJobs holds the lab keys recorded for this staging run by
			// addLaunchedLabToStagingRun.
			List<String> myDLabs = allNewJobs.get(stgUniqueId);
			Lab myLab;
			if (myDLabs != null) {
				ServiceMeshCloudSupport.log.debug("Found " + myDLabs.size() + " labs to shutdown.  About to kill those labs.");
				for (String job : myDLabs) {
					cleanUpTheLab(dcm, reg, new LabKeyImpl(job));
				}
				// The entry is dropped once all its labs are killed, so a second call will not
				// kill them again.
				allNewJobs.remove(stgUniqueId);
				ServiceMeshCloudSupport.log.debug("Labs removed for coordinator " + stgUniqueId);
			} else {
				ServiceMeshCloudSupport.log.debug("No labs were found to be started by coordinator " + stgUniqueId);
			}
			// we fall through to bringing down our own lab
			myLab = reg.getLab(fqLabName);
			if(myLab != null) {
				key = myLab.getLabKey();
			}
			// key is null when fqLabName is not found, so nothing more is cleaned up.
			if (key == null) {
				return;
			}
            cleanUpTheLab(dcm, reg, key);
		} catch (Exception ex) {
			ServiceMeshCloudSupport.log.error("Could not bring down labs: " + ex.getMessage(), ex);
		}
	}
	
	private void cleanUpTheLab(ServiceMeshLabManager dcm, TestRegistry reg, LabKey key) throws RemoteException, LabException {
		// The lab is removed from the registry before the kill, so it leaves the registry even if
		// the kill fails.
		reg.removeLab(key);
		dcm.killLab(key);
	}

	@Override
	public synchronized ILisaCloudSupport getCloudSupportInstance()
			throws LabException {
		// The request user is used only for logging; the map key is the configured cloud user id.
		User user = ServerRequestHandler.getCurrentRequestUser();
		String userId = user == null ? "" : user.getUniqueId();
		ServiceMeshCloudSupport.log.debug("About to load cloud support instance for user " + userId);
		String cloudUserId = getUserId(KEY_USER);
		if (!map.containsKey(cloudUserId)) {
			// When ACL is on but the user item is missing, no instance is made and the map lookup
			// below returns null.
			if (!ACLManager.isAclEnabled() || LisaSecurityManager.hasCustomActivityItem(KEY_USER)) {
				try {
					ServiceMeshCloudSupport dcm = new ServiceMeshCloudSupport();
					// Builds the manager at once, so a misconfigured account fails here and is
					// never put in the map.
					dcm.getDCM();
					map.put(cloudUserId, dcm);
					ServiceMeshCloudSupport.log.debug("Loaded cloud support instance ServiceMesh user " + cloudUserId);
				} catch (LabException e) {
					ServiceMeshCloudSupport.log.error("An error occurred attempting to get labManager for user " + userId + " " + e.getMessage(), e);
					throw e;
				}
			}
		}
		return map.get(cloudUserId);
	}
	
    @Override
	public String getPrefixKey() {
		return VLM_KEY;
	}

}
