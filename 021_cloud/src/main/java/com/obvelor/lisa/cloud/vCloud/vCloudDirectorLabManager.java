/*
 * Connects to a vCloud Director host, lists vApp templates from every organization's catalogs as
 * Lab objects, and turns running vApps into Labs with one member per VM. The constructor logs in
 * first, and every later lookup goes through that shared client. A background task keeps the
 * session alive. Launching instantiates a template into a VDC and renames the result. Expanding
 * recomposes a running vApp with extra copies of one child template. Killing undeploys and deletes
 * the vApp on a separate thread.
 */
package com.obvelor.lisa.cloud.vCloud;

import com.obvelor.lisa.cloud.IgnoreSelfSignedSSLProtocolSocketFactory;
import com.obvelor.lisa.coordinator.Lab;
import com.obvelor.lisa.coordinator.LabException;
import com.obvelor.lisa.coordinator.LabImpl;
import com.obvelor.lisa.coordinator.LabKey;
import com.obvelor.lisa.coordinator.LabMemberImpl;
import com.obvelor.lisa.coordinator.LabUtils;
import com.obvelor.lisa.dcm.integration.CloudUtils;
import com.obvelor.util.StrUtil;
import com.vmware.vcloud.api.rest.schema.CompositionItemParamType;
import com.vmware.vcloud.api.rest.schema.InstantiateVAppTemplateParamsType;
import com.vmware.vcloud.api.rest.schema.InstantiationParamsType;
import com.vmware.vcloud.api.rest.schema.IpAddressAllocationModeType;
import com.vmware.vcloud.api.rest.schema.NetworkConnectionSectionType;
import com.vmware.vcloud.api.rest.schema.NetworkConnectionType;
import com.vmware.vcloud.api.rest.schema.ObjectFactory;
import com.vmware.vcloud.api.rest.schema.RecomposeVAppParamsType;
import com.vmware.vcloud.api.rest.schema.ReferenceType;
import com.vmware.vcloud.api.rest.schema.ResourceReferenceType;
import com.vmware.vcloud.api.rest.schema.TaskStatusType;
import com.vmware.vcloud.api.rest.schema.ovf.MsgType;
import com.vmware.vcloud.api.rest.schema.ovf.SectionType;
import com.vmware.vcloud.sdk.Catalog;
import com.vmware.vcloud.sdk.CatalogItem;
import com.vmware.vcloud.sdk.Organization;
import com.vmware.vcloud.sdk.Task;
import com.vmware.vcloud.sdk.VCloudException;
import com.vmware.vcloud.sdk.Vapp;
import com.vmware.vcloud.sdk.VappTemplate;
import com.vmware.vcloud.sdk.VcloudClient;
import com.vmware.vcloud.sdk.Vdc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.bind.JAXBElement;

import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class interacts with the vCloud API and provides the implementation for
 * spinning up and tearing down Lab Templates as well as expanding simulators
 * from them.
 */
public class vCloudDirectorLabManager {

	private String host;
	private String userId;
	private String password;
	private String apiVersion;
	/**
	 * Shared by all instances; every log call in the class goes through it.
	 */
	protected static Log log = LogFactory.getLog(vCloudDirectorLabManager.class);
	private VcloudClient client;
	/**
	 * Holds what client.login returned, keyed by name; nothing else in this class reads it.
	 */
	protected HashMap<String, ReferenceType> map;
	/**
	 * Runs only the session-refresh task for this instance's client.
	 */
	private ScheduledExecutorService clientKeepAliveTaskPool;
	/**
	 * Shared across instances so each refresher thread gets a distinct number in its name.
	 */
	private final static AtomicInteger count = new AtomicInteger();

	static {
		// Runs once per class load and replaces the https handler for all of commons-httpclient in
		// this JVM, not just this client, using the given socket factory on port 443.
		Protocol https = new Protocol("https", new IgnoreSelfSignedSSLProtocolSocketFactory(), 443);
		Protocol.registerProtocol("https", https);
	}

	public vCloudDirectorLabManager(String host, String userId, String password, String apiVersion) throws LabException {
		if (StrUtil.isEmpty(host) || StrUtil.isEmpty(userId) || StrUtil.isEmpty(password)
				|| StrUtil.isEmpty(apiVersion)) {
			// the password itself is never written out, only whether it was given
			String maskedPassword = StrUtil.isEmpty(password) ? StrUtil.safeString(password) : "****";
			log.error(String.format(
					"Attempting to create lab manager without the necessary parameters. Host: %s, User: %s, Password: %s",
					StrUtil.safeString(host), StrUtil.safeString(userId), maskedPassword));
			throw new LabException(String.format(
					"Attempting to create lab manager without the necessary parameters. Host: %s, User: %s, Password: %s",
					StrUtil.safeString(host), StrUtil.safeString(userId), maskedPassword));
		} else {
			this.host = host;
			this.userId = userId;
			this.password = password;
			this.apiVersion = apiVersion;
			client = new VcloudClient(host);
			try {
				// apiVersion is used as a key into the client's supported-versions map, so it must
				// match one of the names that map holds.
				map = client.login(userId, password, client.getSupportedVersions().get(apiVersion));
			} catch (VCloudException e) {
				throw new LabException("There was an error logging in. The Error message was: " + e.getMessage(), e);
			}

			clientKeepAliveTaskPool = Executors.newScheduledThreadPool(1, new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = Executors.defaultThreadFactory().newThread(r);
					// Daemon threads do not keep the JVM running after everything else has
					// stopped.
					t.setDaemon(true);
					t.setName("vCloud Director Lab Manager Client Refresher" + count.incrementAndGet());
					return t;
				}
			});
			// keeps the logged-in client session alive
			clientKeepAliveTaskPool.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					// First run is 120 s after construction, then every 60 s.
					refreshClient();
				}
			}, 120, 60, TimeUnit.SECONDS);
		}
	}

	/**
	 * Any cheap authenticated call serves to keep the session in use.
	 */
	private void refreshClient() {
		try {
			client.getUpdatedOrgList();
		} catch (VCloudException e) {
			// The exception is caught rather than rethrown because a scheduled task that throws is
			// never run again, which would end the refreshing.
			log.error("There was an error refreshing the client. ", e);
		}
	}

	public String getHost() {
		return host;
	}

	public String getUserId() {
		return userId;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Walks every organization, then each of its catalogs, then each catalog item. Only items
	 * whose entity href contains "vAppTemplate" become Labs, each with parent "org" +
	 * Lab.NAMESPACE_DELIMITER + "catalog". Every call makes fresh API requests, so the cost grows
	 * with the number of catalog items.
	 */
	public Collection<Lab> getRunnableLabs() throws LabException {
		ArrayList<Lab> labs = new ArrayList<Lab>();
		try {
			Collection<Organization> orgs = getOrganizations();
			for (Organization org : orgs) {
				for (ReferenceType catalogRef : org.getCatalogRefs()) {
					// The name is rebuilt for each catalog so that one catalog's name is not
					// appended after another's.
					String qualifiedName = org.getReference().getName() + Lab.NAMESPACE_DELIMITER;
					Catalog cat = Catalog.getCatalogByReference(client, catalogRef);
					qualifiedName += cat.getReference().getName();
					for (ReferenceType appref : cat.getCatalogItemReferences()) {
						CatalogItem catItem = CatalogItem.getCatalogItemByReference(client, appref);
						ReferenceType ref = catItem.getEntityReference();
						if (ref.getHref().contains("vAppTemplate")) {
							VappTemplate appTemplate = VappTemplate.getVappTemplateByReference(client, ref);
							labs.add(buildLab(appTemplate, qualifiedName));
						}
					}
				}
			}
		} catch (VCloudException e) {
			throw new LabException("There was an error trying to get the list of labs. Error: " + e.getMessage(), e);
		}
		return labs;
	}

	/**
	 * Each org reference is resolved with a separate API call. An account with no orgs gives an
	 * empty collection.
	 */
	private Collection<Organization> getOrganizations() throws VCloudException, LabException {
		Collection<Organization> orgs = new ArrayList<Organization>();
		for (ReferenceType ref : client.getOrgRefs()) {
			Organization org = Organization.getOrganizationByReference(client, ref);
			orgs.add(org);
		}
		return orgs;
	}

	/**
	 * Template Labs name themselves as their template, so the template is set from their own fully
	 * qualified name once the parent is set.
	 */
	Lab buildLab(VappTemplate appTemplate, String qualifiedParentPath) throws VCloudException {
		LabImpl lab = new LabImpl();
		lab.setProviderPrefix("VCD");
		lab.setId(getTemplateIdFromRef(appTemplate.getReference().getHref()));
		lab.setName(appTemplate.getReference().getName());
		lab.setParent(qualifiedParentPath);
		lab.setLabTemplate(lab.getFullyQualifiedName());
		lab.setDesc(appTemplate.getResource().getDescription());
		lab.setInCloud(true);
		addLabMembersToLab(appTemplate, lab);
		return lab;
	}

	/**
	 * Keeps the text after the last "/" and then after the first "-" in that segment. For example,
	 * ".../vapp-abc-1" gives "abc-1". With no "-", indexOf returns -1, so the whole last segment
	 * is kept.
	 */
	private String getTemplateIdFromRef(String href) {
		if (StrUtil.isEmpty(href)) {
			throw new IllegalArgumentException("Reference to get id from cannot be empty");
		}
		String templateId = href.substring(href.lastIndexOf("/") + 1);
		templateId = templateId.substring(templateId.indexOf("-") + 1);
		return templateId;
	}

	/**
	 * Builds a running Lab that takes its parent and template from the given Lab. The start time
	 * is the moment of this call, not when the vApp was started.
	 */
	Lab buildLab(Vapp app, Lab theLabTemplate) throws VCloudException {
		LabImpl lab = new LabImpl();
		lab.setProviderPrefix("VCD");
		lab.setId(getTemplateIdFromRef(app.getReference().getHref()));
		lab.setName(app.getReference().getName());
		lab.setParent(theLabTemplate.getParent());
		lab.setDesc(app.getResource().getDescription());
		lab.setInCloud(true);
		lab.setStartTime(new Date());
		lab.setLabTemplate(theLabTemplate.getLabTemplate());
		addLabMembersToLab(app, lab);
		return lab;
	}

	/**
	 * Each member's name combines the VM name with its first IP through LabUtils, and the same IP
	 * is stored separately.
	 */
	private void addLabMembersToLab(Vapp app, LabImpl lab) throws VCloudException {
		// the child Vapps here are the VMs of the vApp
		for (Vapp vmApp : app.getChildrenVms()) {
			LabMemberImpl lmi = new LabMemberImpl();
			lmi.setAppId(getAppIdFromSSI(vmApp.getReference().getName()));
			lmi.setName(LabUtils.makeLabMemberName(vmApp.getReference().getName(), getIPFromVappVm(vmApp)));
			lmi.setIp(getIPFromVappVm(vmApp));
			lmi.setLabTemplate(lab.getLabTemplate());
			lab.addLabMember(lmi);
		}
	}

	/**
	 * Returns the first address the collection's iterator yields, or "" for a VM with no
	 * addresses.
	 */
	private String getIPFromVappVm(Vapp app) throws VCloudException {
		Collection<String> ips = app.getIpAddresses();
		if (ips.size() > 0) {
			return ips.iterator().next();
		}
		return "";
	}

	/**
	 * Template children carry no IP because they are not deployed, so the member name is just the
	 * child's name.
	 */
	private void addLabMembersToLab(VappTemplate appTemplate, LabImpl lab) throws VCloudException {
		for (VappTemplate ssi : appTemplate.getChildren()) {
			LabMemberImpl lmi = new LabMemberImpl();
			lmi.setAppId(getAppIdFromSSI(ssi.getReference().getName()));
			lmi.setName(ssi.getReference().getName());
			lmi.setLabTemplate(lab.getLabTemplate());
			lab.addLabMember(lmi);
		}
	}

	// Maps the SSI name to an app id.
	private int getAppIdFromSSI(String id) {
		if (StrUtil.isEmpty(id)) {
			return 6;
		}
		if (id.contains("Coordinator")) {
			return 2;
		} else if (id.contains("Simulator")) {
			return 1;
		} else if (id.contains("VSE")) {
			return 8;
		} else {
			return 6;
		}
	}

	// Lab to launch, name to give running lab, role to launch, number of each
	// to launch.
	public Lab launchNewLab(Lab labTemplate, String newLabName, String roleNameToKeep, int totalServers)
			throws LabException {
		// The template's VDC and vApp template are looked up by its id inside its organization,
		// which is the first segment of the full name.
		if (labTemplate == null || StrUtil.isEmpty(newLabName)) {
			throw new IllegalArgumentException("Must supply both a lab and a new labname to launch a new VDC Lab.");
		}
		try {
			VappTemplate templateToRun = getVappTemplateFromLab(labTemplate);
			Vdc vdcToLaunchTo = getVdcFromLabTemplate(labTemplate);
			if (templateToRun == null || vdcToLaunchTo == null) {
				throw new LabException("Could not find the VappTemplate or VDC for lab " + labTemplate.getFullyQualifiedName());
			}
			// The returned vApp is already re-fetched and renamed, so the Lab built from it
			// carries the final name.
			Vapp deployedApp = launchVappTemplate(vdcToLaunchTo, templateToRun, newLabName);
			Lab theLab = buildLab(deployedApp, labTemplate);
			return theLab;
		} catch (VCloudException e) {
			throw new LabException("There was an error locating the labTemplate while communicating with the VLM. ", e);
		}

	}

	/**
	 * Re-reads the running vApp, finds the template Lab by its full name, and picks the first
	 * child template whose name contains memberToExpand. It then recomposes with expandBy copies
	 * and fetches the vApp again so the returned Lab lists the new VMs.
	 */
	public Lab expandLab(Lab labToExpandInto, String memberToExpand, int expandBy) throws LabException {
		log.info("About to expandlab for lab " + labToExpandInto + " with " + expandBy + " member(s) " + memberToExpand);
		Vapp runningApp;
		try {
			runningApp = getVappForKey(labToExpandInto.getLabKey());
			Lab templateLab = getTemplateLab(labToExpandInto.getLabTemplate());
			if (templateLab == null)
				throw new LabException(
						"There was an error finding the VappTemplate for " + labToExpandInto.getLabTemplate());
			VappTemplate appTemplate = getVappTemplateFromLab(templateLab);
			VappTemplate templateToExpand = getTemplateToExpand(memberToExpand, appTemplate);
			if (templateToExpand == null)
				throw new LabException("There was an error finding " + memberToExpand
						+ " to expand into in the VappTemplate" + appTemplate.getReference().getName());
			expandRunningApp(runningApp, templateToExpand, expandBy);
			// Without this re-fetch, buildLab would see the VM list from before the recompose.
			runningApp = Vapp.getVappByReference(client, runningApp.getReference());
			Lab labToReturn = buildLab(runningApp, labToExpandInto);
			labToReturn.setLabTemplate(labToExpandInto.getLabTemplate());
			return labToReturn;
		} catch (VCloudException e) {
			throw new LabException(
					"An error occurred while trying to expand the lab " + labToExpandInto.getFullyQualifiedName(), e);
		}
	}

	/**
	 * Puts all new VMs into a single recompose request, with power-on set. Each VM comes from the
	 * same child template, joins the vApp's first network, and gets its IP from the pool.
	 */
	private void expandRunningApp(Vapp runningApp, VappTemplate templateToExpand, int expandBy)
			throws VCloudException, LabException {
		// The count is a case-insensitive match on child VM names. It seeds the suffix, so with 2
		// existing "Simulator" VMs and expandBy 2, the new names are "Simulator-2" and
		// "Simulator-3".
		int templateCount = getCurrentTemplateCount(templateToExpand.getReference().getName(), runningApp);
		String appNetworkName = getAppNetworkName(runningApp);
		RecomposeVAppParamsType rvpt = new RecomposeVAppParamsType();
		rvpt.setName(runningApp.getReference().getName());
		rvpt.setPowerOn(true);

		for (int count = 0; count < expandBy; count++) {

			CompositionItemParamType vmItem = new CompositionItemParamType();

			ReferenceType vmRef = new ReferenceType();
			vmRef.setHref(templateToExpand.getReference().getHref());
			vmRef.setName(templateToExpand.getReference().getName() + "-" + (templateCount++));

			vmItem.setSource(vmRef);

			NetworkConnectionSectionType networkConnectionSectionType = new NetworkConnectionSectionType();
			MsgType networkInfo = new MsgType();
			networkConnectionSectionType.setInfo(networkInfo);

			NetworkConnectionType networkConnectionType = new NetworkConnectionType();
			networkConnectionType.setNetwork(appNetworkName);
			networkConnectionType.setIsConnected(true);
			// A null MAC leaves the address for the server to assign.
			networkConnectionType.setMACAddress(null);
			networkConnectionType.setIpAddressAllocationMode(IpAddressAllocationModeType.POOL);

			networkConnectionSectionType.getNetworkConnection().add(networkConnectionType);

			InstantiationParamsType vmInstantiationParamsType = new InstantiationParamsType();

			List<JAXBElement<? extends SectionType>> vmSections = vmInstantiationParamsType.getSection();
			vmSections.add(new ObjectFactory().createNetworkConnectionSection(networkConnectionSectionType));
			vmItem.setInstantiationParams(vmInstantiationParamsType);
			rvpt.getItem().add(vmItem);
		}
		runningApp.recomposeVapp(rvpt);
	}

	/**
	 * Only the first network config is used. With none, "" is returned and sent as the network
	 * name.
	 */
	private String getAppNetworkName(Vapp runningApp) throws VCloudException {
		if (runningApp.getNetworkConfigSection().getNetworkConfig().size() > 0)
			return runningApp.getNetworkConfigSection().getNetworkConfig().get(0).getNetworkName();
		return "";
	}

	/**
	 * This is a substring match, so a template named "Sim" also counts VMs named "Simulator".
	 */
	private int getCurrentTemplateCount(String templateName, Vapp runningApp) throws VCloudException {
		int simCount = 0;
		for (Vapp vmRef : runningApp.getChildrenVms()) {
			if (vmRef.getResource().getName().toLowerCase().contains(templateName.toLowerCase()))
				simCount++;
		}
		return simCount;
	}

	/**
	 * memberToExpand must not be null. The order of appTemplate's children decides which one wins
	 * when several names contain it.
	 */
	private VappTemplate getTemplateToExpand(String memberToExpand, VappTemplate appTemplate) {
		for (VappTemplate potentialTemplate : appTemplate.getChildren()) {
			if (potentialTemplate.getReference().getName().toLowerCase().contains(memberToExpand.toLowerCase())) {
				return potentialTemplate;
			}
		}
		return null;
	}

	/**
	 * Rescans every catalog through getRunnableLabs and compares full names exactly. Null means no
	 * match.
	 */
	private Lab getTemplateLab(String labTemplate) throws LabException {
		for (Lab lab : getRunnableLabs()) {
			if (lab.getFullyQualifiedName().equals(labTemplate)) {
				return lab;
			}
		}
		return null;
	}

	private Vdc getVdcFromLabTemplate(Lab lab) throws VCloudException, LabException {
		Vdc vdcToLaunchTo = null;
		// split treats the delimiter as a regular expression. Element 0 is the organization name.
		String[] hierarchy = lab.getFullyQualifiedName().split(Lab.NAMESPACE_DELIMITER);
		for (Organization org : getOrganizations()) {
			if (!org.getReference().getName().equals(hierarchy[0])) {
				continue;
			}
			// Stops at the first matching organization that yields a VDC.
			vdcToLaunchTo = getVdcToDeployTo(lab.getId(), org);
			if (vdcToLaunchTo != null) {
				break;
			}
		}
		return vdcToLaunchTo;
	}

	/**
	 * First instantiates the template under newLabName plus the current time in milliseconds, then
	 * recomposes only to rename it to newLabName + "-" + the vApp's id from its href. A failed
	 * rename is retried after 1.5 s.
	 */
	Vapp launchVappTemplate(Vdc vdc, VappTemplate templateToRun, String newLabName) throws VCloudException, LabException {
		int updateCounter = 0;
		int numTries = 3;
		Vapp app = null;
		Date date = new Date();
		InstantiateVAppTemplateParamsType ivapt = new InstantiateVAppTemplateParamsType();
		ivapt.setSource(templateToRun.getReference());
		ivapt.setAllEULAsAccepted(true);
		ivapt.setPowerOn(true);
		ivapt.setName(newLabName + "-" + String.valueOf(date.getTime()));
		app = vdc.instantiateVappTemplate(ivapt);
		RecomposeVAppParamsType rpt = new RecomposeVAppParamsType();
		rpt.setName(newLabName + "-" + getTemplateIdFromRef(app.getReference().getHref()));
		app = Vapp.getVappByReference(client, app.getReference());
		updateCounter = 0;
		// Each failure adds 2 to updateCounter, so with numTries 3 the loop stops after three
		// failed attempts. It then returns the vApp under its timestamped name instead of
		// throwing.
		while (updateCounter < (numTries * 2)) {
			try {
				app.recomposeVapp(rpt);
			} catch (VCloudException e) {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e1) {
					log.error("Error trying to launch vAppTemplate");
				}
				updateCounter++;
				updateCounter++;
				continue;
			}
			break;
		}
		// Fetched again so the caller sees the new name and current state.
		app = Vapp.getVappByReference(client, app.getReference());
		return app;
	}

	/**
	 * Returns the VDC whose vApp template refs include one ending with the id. Otherwise it
	 * returns the organization's first VDC, or null if it has none.
	 */
	private Vdc getVdcToDeployTo(String labTemplateId, Organization org) throws VCloudException, LabException {
		Vdc firstVdc = null;
		for (ReferenceType vdcRef : org.getVdcRefs()) {
			Vdc vdc = Vdc.getVdcByReference(client, vdcRef);
			if (firstVdc == null) {
				firstVdc = vdc;
			}
			for (ReferenceType vat : vdc.getVappTemplateRefs()) {
				if (vat.getHref().endsWith(labTemplateId)) {
					return vdc; // this vdc holds the template to roll up
				}
			}
		}
		return firstVdc;
	}

	/**
	 * Searches the vApp refs of every VDC in every organization, not template refs, and returns
	 * the first VDC holding an href that ends with the id.
	 */
	private Vdc getVdcForRunningLab(String labTemplateId) throws VCloudException, LabException {
		for (Organization org : getOrganizations()) {
			for (ReferenceType vdcRef : org.getVdcRefs()) {
				Vdc vdc = Vdc.getVdcByReference(client, vdcRef);
				for (ReferenceType vat : vdc.getVappRefs()) {
					if (vat.getHref().endsWith(labTemplateId))
						return vdc; // this vdc holds the running lab
				}
			}
		}

		return null;
	}

	/**
	 * An item must both be a vApp template and have an href ending with the id. The first such
	 * item across the organization's catalogs is returned, otherwise null.
	 */
	private VappTemplate getTemplateFromId(String labTemplateId, Organization org) throws VCloudException, LabException {
		VappTemplate appTemplate = null;
		for (ReferenceType catRef : org.getCatalogRefs()) {
			Catalog cat = Catalog.getCatalogByReference(client, catRef);
			for (ReferenceType cir : cat.getCatalogItemReferences()) {
				CatalogItem ci = CatalogItem.getCatalogItemByReference(client, cir);
				if ((ci.getEntityReference().getHref().contains("vAppTemplate"))
						&& (ci.getEntityReference().getHref().endsWith(labTemplateId))) {
					appTemplate = VappTemplate.getVappTemplateByReference(client, ci.getEntityReference());
					return appTemplate;
				}
			}
		}
		return appTemplate;
	}

	/**
	 * Null when no organization matches the first name segment or none of them holds the template.
	 */
	VappTemplate getVappTemplateFromLab(Lab lab) throws VCloudException, LabException {
		VappTemplate templateToLaunch = null;
		String[] hierarchy = lab.getFullyQualifiedName().split(Lab.NAMESPACE_DELIMITER);
		for (Organization org : getOrganizations()) {
			if (!org.getReference().getName().equals(hierarchy[0])) {
				continue;
			}
			templateToLaunch = getTemplateFromId(lab.getId(), org);
			if (templateToLaunch != null) {
				break;
			}
		}
		return templateToLaunch;
	}

	public Lab getRunningLab(Lab labToUpdate) throws LabException {
		Vapp app;
		// Only Labs with the "VCD" provider prefix are handled here. Any other prefix is rejected
		// before any API call.
		if (!labToUpdate.getProviderPrefix().equals("VCD")) {
			throw new IllegalArgumentException(
					"The labkey supplied is not for vCloud.  Supplied LabKey prefix was: "
							+ labToUpdate.getProviderPrefix());
		}
		try {
			app = getVappForKey(labToUpdate.getLabKey());
			return buildLab(app, labToUpdate);
		} catch (VCloudException e) {
			throw new LabException("Error getting runnable lab while interacting with vCloud API. " + e.getMessage(), e);
		}
	}

	/**
	 * Throws when no VDC holds the key's id. Within that VDC the loop does not stop early, so the
	 * last href containing the id wins, and null is returned if none does.
	 */
	Vapp getVappForKey(LabKey labKey) throws VCloudException, LabException {
		Vdc vdc = getVdcForRunningLab(labKey.getId());
		if (vdc == null) {
			throw new LabException("Unable to find the lab with lab key " + labKey.toString());
		}
		Collection<ResourceReferenceType> refs = vdc.getVappRefs();
		Vapp app = null;
		for (ResourceReferenceType ref : refs) {
			if (ref.getHref().contains(labKey.getId())) {
				app = Vapp.getVappByReference(client, ref);
			}
		}
		return app;
	}

	/**
	 * Polls up to 100 times and sleeps before each check. Each pause is CloudUtils.SECS_TO_WAIT /
	 * 100 seconds in integer division, so a value of 600 gives 6 s pauses, while a value below 100
	 * gives no pause at all.
	 */
	public boolean waitForLabReady(Lab aLab) throws LabException {
		Vapp app = null;
		try {
			app = getVappForKey(aLab.getLabKey());
			List<Task> tasks = app.getTasks();
			int pause = CloudUtils.SECS_TO_WAIT / 100;
			for (int i = 0; i < 100; i++) {
				try {
					Thread.sleep(pause * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// status 4 means the vApp is powered on
				if ((app.getVappStatus().intValue() == 4) && (isRecomposeComplete(tasks))) {
					return true;
				}
				// Tasks are read from the vApp object of the previous round, before that object is
				// replaced.
				tasks = app.getTasks();
				app = getVappForKey(aLab.getLabKey());
			}
			return false;

		} catch (VCloudException e) {
			throw new LabException("There was an error checking the lab's initialization status. " + e.getMessage(), e);
		}
	}

	/**
	 * The first task whose operation mentions "recomposing" decides the result. If no such task
	 * exists, the result is true.
	 */
	private boolean isRecomposeComplete(List<Task> tasks) {
		for (Task t : tasks) {
			if (t.getResource().getOperation().toLowerCase().contains("recomposing")) {
				if (t.getResource().getStatus().equals(TaskStatusType.SUCCESS)) {
					return true;
				} else {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns once the lookup succeeds. The undeploy and delete run on a new thread, so their
	 * failures are only logged and never reach the caller.
	 */
	public void killLab(LabKey labKey) throws LabException {
		try {
			final Vapp app = getVappForKey(labKey);
			if (app == null) {
				log.error("Could not find app for the lab key: " + labKey.toString() + " could" + "not kill lab.");
				throw new LabException("Could not find app for the lab key: " + labKey.toString() + " could"
						+ "not kill lab.");
			}
			Thread runner = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (app.isDeployed()) {
							// undeploy(false) is only sent to a deployed vApp, and it must finish
							// before the delete is sent.
							waitForTaskCompletion(app.undeploy(false));
						}
						waitForTaskCompletion(app.delete());
					} catch (Exception e) {
						log.error("Error getting updated Lab while trying to start runnable Lab", e);
					}
				}
			});
			runner.setName("vCD Kill Lab labKey:" + labKey.toString());
			runner.start();
		} catch (VCloudException e) {
			throw new LabException("There was an error killing the lab. Message: " + e.getMessage(), e);
		}
	}

	/**
	 * Polls the task every 8 s with no time limit. The loop ends on SUCCESS and throws on ERROR or
	 * CANCELED, while an interrupt during the sleep is ignored and polling goes on.
	 */
	public boolean waitForTaskCompletion(Task task) throws VCloudException, LabException {
		TaskStatusType taskStatus = Task.getTaskByReference(client, task.getReference()).getResource().getStatus();
		while (!taskStatus.equals(TaskStatusType.SUCCESS)) {
			taskStatus = Task.getTaskByReference(client, task.getReference()).getResource().getStatus();
			if (taskStatus.equals(TaskStatusType.ERROR) || (taskStatus.equals(TaskStatusType.CANCELED))) {
				throw new LabException(
						"There was an error while waiting for the task to complete or the task was cancelled.");
			}
			try {
				Thread.sleep(8000);
			} catch (InterruptedException e) {
			}
		}
		return true;
	}

	/**
	 * Full names must match exactly. Every call lists all catalogs again, and no match throws
	 * rather than returning null.
	 */
	public Lab getRunnableLab(String labToLaunch) throws LabException {
		for (Lab lab : getRunnableLabs()) {
			if (labToLaunch.equals(lab.getFullyQualifiedName())) {
				return lab;
			}
		}
		throw new LabException("Could not find the supplied lab name: " + labToLaunch);
	}
}
