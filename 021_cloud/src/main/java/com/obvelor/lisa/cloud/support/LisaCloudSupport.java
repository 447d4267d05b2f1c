package com.obvelor.lisa.cloud.support;

import com.obvelor.lisa.acl.ACLManager;
import com.obvelor.lisa.cloud.ModuleCloud;
import com.obvelor.lisa.coordinator.CoordinatorServer;
import com.obvelor.lisa.coordinator.Lab;
import com.obvelor.lisa.coordinator.LabException;
import com.obvelor.lisa.coordinator.LabKey;
import com.obvelor.lisa.coordinator.LabKeyImpl;
import com.obvelor.lisa.coordinator.LabMember;
import com.obvelor.lisa.coordinator.LabMemberStatus;
import com.obvelor.lisa.coordinator.RemoteInitServer;
import com.obvelor.lisa.coordinator.RemoteInitServerImpl;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.dcm.integration.CloudUtils;
import com.obvelor.lisa.dcm.integration.ILisaCloudSupport;
import com.obvelor.lisa.net.BrokerServicesClient;
import com.obvelor.lisa.net.CoordinatorServerClient;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.net.ServerRequestHandler;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base implementation for LISA cloud (dynamic lab) support for cloud providers.
 *
 */
public abstract class LisaCloudSupport implements ILisaCloudSupport {

	private static Log log = LogFactory.getLog(LisaCloudSupport.class);

	/** Labs cache */
	protected Collection<Lab> _labsCache = null;

	/** Use to cache the cloud support instances for this service. */
	protected HashMap<String, ILisaCloudSupport> cloudSupportMap = new HashMap<String, ILisaCloudSupport>();

	/** Holds the newly dynamically created lab keys based on the staging run */
	protected Map<String, List<String>> allNewJobs = new HashMap<String, List<String>>();

	/**
	 * Expands a lab by creating a new lab with additional servers of the given role.
	 *
	 * @param stgUniqueId
	 *            the unique id of the staging run
	 * @param labNameTemplate
	 *            the name of the new lab
	 * @param appId
	 *            the ID representing the role, i.e. NetConstants.LISA_SIM_ID or anything in NetConstants.LISA_APP_IDS
	 * @param totalServersToMake
	 *            the total number of servers of that role to make
	 * @param capacityPerServer
	 *            the number of simulated agents per server
	 * @param parentLab
	 *            the parent
	 * @return The key of a new lab created to expand the parent lab.
	 */
	public abstract LabKey expandLab(String stgUniqueId, String labNameTemplate, int appId, int totalServersToMake,
			int capacityPerServer, Lab parentLab, String csName) throws LabException;

	/**
	 * When a service is not yet running on a roleName, wait for it and send the license, bind address and command
	 * line parameters to the remoteInitServer so that a new server can be started
	 *
	 * @param labName
	 *            the full name of the lab
	 * @param member
	 *            the role on which where the Lisa server will be started
	 * @param appId
	 *            the ID for this service (Simulator, Coordinator, etc.)
	 * @param capacity
	 *            the number of agents to start for this service
	 * @param labKey
	 *            the LabKey instance
	 * @param latch
	 *            the latch so we know when all servers are all up and running
	 * @throws LabException
	 *             if errors occur
	 */
	protected void initLisaServer(final String labName, final LabMember member, final int appId, final int capacity,
			final LabKey labKey, final CountDownLatch latch) throws LabException {
		// startup the DevTest Server asynchronously
		Thread initServerThread = LisaSecurityManager.createThread(new Runnable() {

			// The finally block counts the latch down whether initialization succeeded, failed or
			// found no server, so initializeLisaServers never waits forever on one member.
			public void run() {
				try {
					log.info("About to initialize DevTest server on lab member after DevTest starts on: "
							+ member.getName());
					try {

						RemoteInitServer ris = waitForLisaToStart(appId, member);

						log.info("DevTest server " + member.getName() + " has started.  Beginning initialization.");

						List<String> argList = new ArrayList<String>();
						if (ris != null) {
							RemoteInitServerImpl.sendMyLicense(ris);
							ris.setSystemProperty("lisa.net.bindToAddress", member.getIp());
							String[] sendArgs = null;

							// Only app id 2 is sent the staging lab key.
							if (appId == 2) {
								// The coordinator needs to know the staging lab key
								ris.setSystemProperty(CloudUtils.DCM_STAGING_LAB_KEY, labKey.toString());
							}

							// Only app id 1 with a positive capacity gets "-i"; callers pass -1 to
							// skip it.
							if (appId == 1 && capacity > 0) {
								argList.add("-i");
								argList.add(String.valueOf(capacity));
							}

							argList.add("-m");
							argList.add(Environment.getTestRegistryFullName());

							argList.add("-n");
							argList.add(member.getName());

							argList.add("-l");
							argList.add(labName);

							sendArgs = new String[argList.size()];
							sendArgs = argList.toArray(sendArgs);

							ris.setCommandLineParameters(sendArgs);
							ris.startServer();
							// The member is marked ready only after startServer returns without
							// throwing.
							member.setLisaServerReady(true);
							log.info("Finished initializing server on lab member " + member.getName());
						}
					} catch (Exception ie) {
						log.error("Could not initialize DevTest Server at " + member.getName() + " due to: "
								+ ie.getMessage(), ie);
					}
				} finally {
					// The countDown happens once per thread started, matching one latch count per
					// member being initialized.
					synchronized (latch) {
						latch.countDown();
						log.info("Latch counted for member: " + member.getName() + " Latch count left: "
								+ latch.getCount());
					}
				}
			}
		});
		initServerThread.setName(String.format("Init Server Thread: %s", member.getName()));
		initServerThread.start();

	}

	/**
	 * Blocks until a Lisa Server has started on a role or a set number of seconds have elapsed
	 *
	 * @param appId
	 *            the service Id (Simulator: 1, Coordinator: 2, etc.)
	 * @param role
	 *            the <code>LabMember</code> that represents this system, service, role, or host.
	 * @return a reference to the {@link RemoteInitServer} on the spun-up system.
	 * @throws LabException
	 *             if the system doesn't come up after a specific wait time
	 */
	public RemoteInitServer waitForLisaToStart(int appId, LabMember role) throws LabException {
		BrokerServicesClient client = new BrokerServicesClient(role.getIp(), NetConstants
				.getDefaultPort(appId));
		// Fails with a LabException if the broker does not answer within
		// CloudUtils.SECS_TO_WAIT_FOR_LISA seconds.
		if (!client.pingServerWithTimeout(CloudUtils.SECS_TO_WAIT_FOR_LISA)) {
			throw new LabException(ModuleCloud.resources.get("autogen.cloud.support.LisaCloudSupport.str.5",
					role.getName()));
		}
		RemoteInitServer ris = RemoteInitServerImpl.getRemoteInitObj(appId, role.getIp());
		return ris;
	}

	/**
	 * Finds the Coordinator Server (CS) object running on a system if it exists.
	 *
	 * @param hasCS
	 *            The LabMember that hosts the CS
	 * @return a CoordinatorServer if one is found otherwise null
	 * @throws LabException
	 *             if any errors occur.
	 */
	protected CoordinatorServer findCSObjectOn(LabMember hasCS) throws LabException {
		try {
			String host = hasCS.getIp();
			BrokerServicesClient client = new BrokerServicesClient(host, NetConstants
					.getDefaultPort(2));
			List<ServiceName> list = client.findObjectsThatSupport(CoordinatorServerClient.class.getName());
			// Null or an empty list means no Coordinator Server is found; only the first match is
			// used.
			if ((list == null) || (list.size() == 0)) {
				return null;
			}
			return new CoordinatorServerClient(list.get(0));
		} catch (Exception ex) {
			throw new LabException(
					ModuleCloud.resources.get("autogen.cloud.support.LisaCloudSupport.str.6", ex.getMessage()), ex);
		}
	}

	/**
	 * Gets the role name from the application Id
	 *
	 * @param appId
	 *            the application ID
	 * @return the role name
	 * @throws LabException
	 *             if the ID is invalid
	 */
	protected String getRoleNameFromAppId(int appId) throws LabException {
		String roleToFind;
		// Only app ids 1 and 2 map to a role name; any other id throws.
		if (appId == 1) {
			roleToFind = "Simulator";
		} else if (appId == 2) {
			roleToFind = "Coordinator";
		} else {
			throw new LabException(
					ModuleCloud.resources.get("autogen.cloud.support.LisaCloudSupport.str.7"));
		}
		return roleToFind;
	}

	/**
	 * Returns a lab template given the lab key
	 *
	 * @param labKey
	 *            the lab key
	 * @return the lab template
	 * @throws LabException
	 */
	public abstract Lab getLabTemplate(LabKey labKey) throws LabException;

	protected String getUserId(String userIdACLKey) {
		String userId;
		if (ACLManager.isAclEnabled()) {
			userId = ServerRequestHandler.getCurrentRequestUser().getCustomActivityValue(userIdACLKey, false);
		} else {
			userId = System.getProperty(userIdACLKey, "");
		}

		return userId;
	}

	protected String getAPIVersion(String apiKey) {
		String userId;
		if (ACLManager.isAclEnabled()) {
			userId = ServerRequestHandler.getCurrentRequestUser().getCustomActivityValue(apiKey, false);
		} else {
			userId = System.getProperty(apiKey, "");
		}

		return userId;
	}

	/**
	 * With ACL off, a plain property is tried first, then the same key with "_enc" decrypted; a
	 * decrypt failure is logged and an empty password is returned.
	 */
	protected String getPassword(String userPasswordACLKey) {

		String password = "";

		if (ACLManager.isAclEnabled()) {
			password = ServerRequestHandler.getCurrentRequestUser().getCustomActivityValue(userPasswordACLKey, true);
		} else {
			password = Environment.getProperty(userPasswordACLKey, "");
			if (StrUtil.isEmpty(password)) {
				// try to get encrypted password
				password = Environment.getProperty(userPasswordACLKey + "_enc", "");
				if (!StrUtil.isEmpty(password)) {
					try {
						password = AESCrypto.decrypt(password);
					} catch (Exception e) {
						password = "";
						log.error("Could not decrypt password for VLM Provider. ", e);
					}
				}
			}
		}
		return password;
	}

	/**
	 * Any exception while checking is treated as nothing dynamic.
	 */
	private boolean isStuffDynamic(String stgUniqueId) {
		try {
			List<String> myDLabs = allNewJobs.get(stgUniqueId);
			LabKey myKey = getMyLabKey();
			if (myDLabs == null && myKey == null) {
				// nothing is dynamic so just return
				return false;
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Brings down the labs launched for the given lab after waiting SECS_TO_WAIT_FOR_SHUTDOWN seconds.
	 *
	 * @throws LabException
	 *             if errors occur.
	 */
	public void bringDownMyLabs(final String fqLabName, final String stgUniqueId) throws LabException {
		// The early return needs both an empty name and nothing dynamic; the dynamic check is
		// given the staging id.
		if (StrUtil.isEmpty(fqLabName) && !isStuffDynamic(stgUniqueId)) {
			return;
		}

		// we wait a set amount of time as defined by SECS_TO_WAIT_FOR_SHUTDOWN then we bring down the extension labs
		Pulse.addOneTimer(CloudUtils.SECS_TO_WAIT_FOR_SHUTDOWN, new PulseCallback() {

			public void pulse() {
				log.debug("About to bring down auxiliary labs for lab name " + fqLabName);
				_bringDownMyLabs(fqLabName, stgUniqueId);
			}
		});

	}

	/**
	 * Brings down the labs launched for the given lab and staging run.
	 */
	protected abstract void _bringDownMyLabs(String fqLabName, String stgUniqueId);

	public boolean isMyLabUnderDCM() {
		return getMyLabKey() != null;
	}

	/**
	 * An unset or empty staging lab key system property means this lab is not under DCM.
	 */
	protected LabKey getMyLabKey() {
		String cfId = StrUtil.safeString(System.getProperty(CloudUtils.DCM_STAGING_LAB_KEY), "");
		if (StrUtil.isEmpty(cfId)) {
			return null;
		}
		return new LabKeyImpl(cfId);
	}

	/**
	 * Records a lab key launched for the given staging run.
	 *
	 * @param stgUniqueId
	 *            the unique for this staging run
	 * @param labKey
	 *            the lab key
	 */
	protected void addLaunchedLabToStagingRun(String stgUniqueId, String labKey) {
		List<String> jobs = allNewJobs.get(stgUniqueId);
		if (jobs == null) {
			// Creates the list on first use for a staging run; duplicate keys are kept.
			allNewJobs.put(stgUniqueId, jobs = new ArrayList<String>());
		}
		jobs.add(labKey);
	}

	/**
	 * Returns a count of the service roles that we are starting
	 *
	 * @param roles
	 *            the lab members
	 * @return the count
	 */
	protected int getRoleCountToInit(List<LabMember> roles) {
		// Must count exactly the members initializeLisaServers starts, or the latch await hangs or
		// ends early.
		int counter = 0;
		for (LabMember role : roles) {
			if (role.getStatus() == LabMemberStatus.Running) {
				continue;
			}

			String rn = role.getName();
			if (rn.contains("Coordinator")) {
				counter++;
			} else if (rn.contains("Simulator")) {
				counter++;
			} else if (rn.contains("VSE")) {
				counter++;
			}
		}

		return counter;

	}

	protected void initializeLisaServers(Lab lab, int capa) throws LabException {

		List<LabMember> members = lab.getLabMembers();

		// Members without "Coordinator", "Simulator" or "VSE" in their name are not counted and
		// get no server init.
		int latchCount = getRoleCountToInit(members);
		CountDownLatch latch = new CountDownLatch(latchCount);

		// Initialize all references to Lisa servers in the LabMember instances.
		for (LabMember member : members) {

			// A member with an empty IP throws at once, after earlier members may already have
			// started init threads.
			if (!StrUtil.isEmpty(member.getIp())) {
				String rn = StrUtil.safeString(member.getName());
				if (rn.contains("Coordinator")) {
					if (member.getStatus() != LabMemberStatus.Running) {
						initLisaServer(lab.getFullyQualifiedName(), member, 2, -1,
								lab.getLabKey(), latch);
					}
				} else if (rn.contains("VSE")) {
					if (member.getStatus() != LabMemberStatus.Running) {
						initLisaServer(lab.getFullyQualifiedName(), member, 8, -1,
								lab.getLabKey(), latch);
					}
				} else if (rn.contains("Simulator")) {
					if (member.getStatus() != LabMemberStatus.Running) {
						initLisaServer(lab.getFullyQualifiedName(), member, 1, capa,
								lab.getLabKey(), latch);
					}
				}
			} else {
				throw new LabException(ModuleCloud.resources.get("autogen.cloud.support.LisaCloudSupport.str.8"));
			}

		}
		try {
			// An interrupt is logged, the interrupt flag is restored and a LabException is thrown.
			latch.await();
		} catch (InterruptedException ie) {
			log.error("Interrupt exception was thrown waiting to initialize server.", ie);
			Thread.currentThread().interrupt();
			throw new LabException(ModuleCloud.resources.get("autogen.cloud.support.LisaCloudSupport.str.9"), ie);
		}

	}

}
