package com.obvelor.lisa.dcm.integration;

import com.obvelor.lisa.coordinator.CoordinatorServer;
import com.obvelor.lisa.coordinator.Lab;
import com.obvelor.lisa.coordinator.LabException;
import com.obvelor.lisa.coordinator.LabKey;
import com.obvelor.lisa.coordinator.LabKeyImpl;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StrUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The registry's way to the dynamic cloud lab providers: the factories named, by class and comma
 * separated, in the lisa.dcm.providers property, each known by the prefix of its lab keys.
 */
public class LisaCloudBroker {

	public static final String PROVIDERS_PROPERTY = "lisa.dcm.providers";

	private static Log log = LogFactory.getLog(LisaCloudBroker.class);

	private static Map<String, ILisaCloudSupportFactory> factories;

	private LisaCloudBroker() {
	}

	private static synchronized Map<String, ILisaCloudSupportFactory> getFactories() {
		if (factories == null) {
			factories = new LinkedHashMap<String, ILisaCloudSupportFactory>();
			for (String cls : StrUtil.safeString(Environment.getProperty(PROVIDERS_PROPERTY), "").split(",")) {
				if (cls.trim().length() == 0) {
					continue;
				}
				try {
					ILisaCloudSupportFactory f = (ILisaCloudSupportFactory) Class.forName(cls.trim()).getDeclaredConstructor().newInstance();
					factories.put(f.getPrefixKey(), f);
				} catch (Exception e) {
					log.error("Could not load the cloud lab provider " + cls, e);
				}
			}
		}
		return factories;
	}

	private static ILisaCloudSupport getSupport(String prefix) throws LabException {
		ILisaCloudSupportFactory f = getFactories().get(prefix);
		if (f == null) {
			throw new LabException("No cloud lab provider for " + prefix);
		}
		return f.getCloudSupportInstance();
	}

	public static boolean isCloudEnabled() {
		return !getFactories().isEmpty();
	}

	/** The lab templates of every provider, only those with a member of roleFilterName when it is given. */
	public static Collection<Lab> getLabs(String roleFilterName) throws LabException {
		List<Lab> labs = new ArrayList<Lab>();
		for (ILisaCloudSupportFactory f : getFactories().values()) {
			labs.addAll(f.getCloudSupportInstance().getLabs(roleFilterName));
		}
		return labs;
	}

	public static Lab getLabTemplate(LabKey labKey) throws LabException {
		return getSupport(labKey.getProviderPrefix()).getLabTemplate(labKey);
	}

	public static Lab startRunnableLab(LabKey labKey, String newLabName, Semaphore sem) throws LabException {
		ILisaCloudSupport support = getSupport(labKey.getProviderPrefix());
		return support.launchLab(support.getLabTemplate(labKey), newLabName, sem);
	}

	public static void killLab(LabKey labKey) throws LabException, RemoteException {
		getSupport(labKey.getProviderPrefix()).killLab(labKey);
	}

	/** True when the server name is a lab of a provider, as the lab lists name them (prefix, separator, lab). */
	public static boolean isServerInALab(String csName) {
		return getFactories().containsKey(new LabKeyImpl(csName).getProviderPrefix());
	}

	public static List<CoordinatorServer> launchFullTestStagingLab(String csName, String newLabName) throws LabException {
		return getSupport(new LabKeyImpl(csName).getProviderPrefix()).launchFullTestStagingLab(csName, newLabName);
	}

	/** Expands the lab of the provider of parentLab, else of the provider of labNameTemplate. */
	public static LabKey expandLab(String stgUniqueId, String labNameTemplate, int appId, int serversToMake,
			int capacityPerServer, Lab parentLab, String csName) throws LabException {
		String prefix = getFactories().containsKey(parentLab.getProviderPrefix()) ? parentLab.getProviderPrefix()
				: new LabKeyImpl(labNameTemplate).getProviderPrefix();
		return getSupport(prefix).expandLab(stgUniqueId, labNameTemplate, appId, serversToMake, capacityPerServer, parentLab, csName);
	}

	public static void bringDownMyLabs(String fqLabName, String stgUniqueId) throws LabException {
		for (ILisaCloudSupportFactory f : getFactories().values()) {
			f.getCloudSupportInstance().bringDownMyLabs(fqLabName, stgUniqueId);
		}
	}
}
