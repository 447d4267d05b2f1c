/*
 * Monitor callback that drops a lab server when its monitor reports event 0 or 1 and reports the
 * loss to the registry. monitorEvent builds a component record for the server (registry name,
 * component type, URL and end time) and removes the server from the shared lab-to-server map and
 * from the matching lab's member list. It then sends the record through the registry's
 * sendComponentToDradis, whether or not the removal found the server.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dradis.client.ComponentBeanEx;
import com.obvelor.lisa.dradis.client.ComponentTypeEnum;
import com.obvelor.lisa.net.CoordinatorServerClient;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.utils.DradisDateUtils;
import com.obvelor.util.MonitorInfo;
import com.obvelor.util.MonitorManager;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * we create a monitor to remove servers from lab monitored lists.
 */
class LabServerMonitor implements MonitorManager {
	private static final Log logger = LogFactory.getLog(LabServerMonitor.class);
	/**
	 * Unchecked cast of the object given to the constructor; removals made here change that same
	 * map.
	 */
	Map<String, Map<ServiceName, LisaServerObject>> labsToServers;
	List<Lab> labs;
	TestRegistryImpl tr;

	public LabServerMonitor(Object manageThis, List<Lab> labs, Object registryObj) {
		labsToServers = (Map) manageThis;
		this.labs = labs;
		tr = (TestRegistryImpl) registryObj;
	}

	/**
	 * notify of a pulse or lack of a pulse for a given client
	 * 
	 * @param event the monitor event
	 * @param mi the monitored object info
	 */
	@Override
	public void monitorEvent(int event, MonitorInfo mi) {
		String key = "";
		Object obj = mi.getObject();

		// Any monitored object that is not a LisaServerObject raises IllegalStateException,
		// whatever the event.
		if (!(obj instanceof LisaServerObject)) {
			throw new IllegalStateException(ModuleCore.resources.get("autogen.coordinator.LabServerMonitor.str.0", obj.getClass().getName()));
		}
		// alert failed or no pulse
		if (event == 1 || event == 0) {
			// The bean is built before removal so it captures the server's details. The warning
			// below is logged only when no lab held the server, yet the bean is sent in either
			// case.
			logger.warn("Monitored object - alert failed or no pulse " + obj);
			ComponentBeanEx cb = createComponentBean(obj);
			if (!removeObject(obj)) {
				// key names the server that could not be removed.
				key = String.valueOf(obj);
				TestRegistryImpl.log.warn(ModuleLegacy.resources.get("hashmon.badTRRemove") + " " + key);
			}
			tr.sendComponentToDradis(cb);
		}
	}

	/**
	 * Component type and URL are set only for coordinator, simulator and VSE objects; any other
	 * server gets just the registry name and end time. A RemoteException is logged, and the partly
	 * filled bean is still returned.
	 */
	private ComponentBeanEx createComponentBean(Object obj) {
		ComponentBeanEx cb = new ComponentBeanEx();

		try {

			cb.setRegistryName(tr.getKeyName());

			if (obj instanceof CoordinatorServerClient) {
				CoordinatorServerClient csClient = (CoordinatorServerClient)obj;
				cb.setComponentType("" + ComponentTypeEnum.COORDINATOR.getDatabaseValue());
				cb.setComponentUrl(csClient.getServiceName().getFullURL());
			} else if (obj instanceof SimulatorServer) {
				SimulatorServer simClient = (SimulatorServer)obj;
				cb.setComponentType("" + ComponentTypeEnum.SIMULATOR.getDatabaseValue());
				cb.setComponentUrl(simClient.getServiceName().getFullURL());
			} else if (obj instanceof VirtualServiceEnvironment) {
				VirtualServiceEnvironment vseClient = (VirtualServiceEnvironment)obj;
				cb.setComponentType("" + ComponentTypeEnum.VSE.getDatabaseValue());
				cb.setComponentUrl(vseClient.getServiceName().getFullURL());
			}

			cb.setLastEndTime(DradisDateUtils.format(new Date()));
		} catch (RemoteException re) {
			logger.error("Error creating ComponentBeanEx: " + cb.getComponentName(), re);
		}
		return cb;
	}

	/**
	 * @param obj
	 * @return true if removed, false if not found
	 */
	private boolean removeObject(Object obj) {
		// Scans every lab and removes matching entries through the iterator, so the map's values
		// can shrink during the scan.
		boolean found = false;
		try {
			for (String lab : labsToServers.keySet()) {
				Map<ServiceName, LisaServerObject> servers = labsToServers.get(lab);
				Iterator<LisaServerObject> i = servers.values().iterator();
				while (i.hasNext()) {
					LisaServerObject lso = i.next();
					if (lso.equals(obj)) {
						found = true;
						i.remove();

						// also remove from lab list, useful for dradis
						// reporting
						Lab labToSearch = LabUtils.getLab(lab, labs);
						if (labToSearch != null) {
							// Lab members are matched to the removed server by service name.
							for (LabMember member : labToSearch.getLabMembers()) {
								if (member.getName().equals(lso.getServiceName().getName()))
									LabUtils.getLab(lab, labs).removeLabMember(member);
							}
							logger.warn("Removed object from server list of lab " + lab + " : " + obj);
						}
						// Stops scanning this lab after its first match, but the outer loop still
						// checks the remaining labs.
						break;
					}
				}
			}
		} catch (Exception e) {
			// Any failure is logged and swallowed, and the method returns whether a match had been
			// found before the failure.
			logger.error("Unexpected failure trying to remove dead server. Ignoring. ", e);
		}
		return found;
	}

	/**
	 * Takes no action when the monitor manager itself fails.
	 */
	@Override
	public void managerFailed() {
	}
}
