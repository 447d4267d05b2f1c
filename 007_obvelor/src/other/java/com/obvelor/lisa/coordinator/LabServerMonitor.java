/*
 * Handles failure events for monitored lab servers. For events 0 and 1, it first builds a
 * component record with the current time as the end time and sends it to the registry. It then
 * removes the failed object from every lab's server map, and removes matching lab members by
 * service name. The lab map and lab list are held by reference, so removals change the caller's
 * structures.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dradis.client.ComponentBeanEx;
import com.obvelor.lisa.dradis.client.ComponentTypeEnum;
import com.obvelor.lisa.net.CoordinatorServerClient;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.util.MonitorInfo;
import com.obvelor.util.MonitorManager;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Monitors the servers of the labs for a registry and removes the ones that fail.
 */
class LabServerMonitor implements MonitorManager {
    
    private static final Log logger = LogFactory.getLog(LabServerMonitor.class.getName());

    /**
     * Pattern used to stamp the component's last end time when it is reported to the registry.
     */
    private static String DRADIS_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss,SSS z";
    
	Map<String, Map<ServiceName, LisaServerObject>> labsToServers;

	List<Lab> labs;
	
	TestRegistryImpl tr;  
	
	/**
	 * Creates a new LabServerMonitor
	 * @param manageThis the map of lab names to their servers, as an Object
	 */
	public LabServerMonitor(Object manageThis, List<Lab> labs, Object registryObj) {
		// Unchecked cast: a map of the wrong shape is not caught here and only fails later, when
		// its values are read.
		this.labsToServers = (Map<String, Map<ServiceName, LisaServerObject>>) manageThis;
		this.labs = labs;
		// Fails at once with ClassCastException if the registry object is not a TestRegistryImpl.
		this.tr = (TestRegistryImpl) registryObj;
	}

	/**
	 * What happens when a monitored server fails or has no pulse
	 */
	public void monitorEvent(int event, MonitorInfo mi) {

		String key = "";
		Object o = mi.getObject();
		if (! (o instanceof LisaServerObject))
			throw new IllegalStateException(ModuleCore.resources.get("autogen.coordinator.LabServerMonitor.str.0",o.getClass().getName()));
		// Any other event value is ignored after the type check.
		if ((event == 1) || (event == 0)) {
				
			logger.warn("Monitored object - alert failed or no pulse " + mi.getObject());
			
			ComponentBeanEx cb = new ComponentBeanEx();

			try {
				Object obj = mi.getObject();

				// If the object is none of the three types, the record is still sent, with only
				// its end time set.
				if (obj instanceof CoordinatorServerClient) {
					CoordinatorServerClient csClient = (CoordinatorServerClient) mi.getObject();

					cb.setComponentType("" + ComponentTypeEnum.COORDINATOR.getDatabaseValue());
					cb.setComponentName(csClient.getName());
					cb.setComponentUrl(csClient.getServiceName().getFullURL());

				} else if (obj instanceof SimulatorServer) {
					SimulatorServer simClient = (SimulatorServer) mi.getObject();

					cb.setComponentType("" + ComponentTypeEnum.SIMULATOR.getDatabaseValue());
					cb.setComponentName(simClient.getName());
					cb.setComponentUrl(simClient.getServiceName().getFullURL());

				} else if (obj instanceof VirtualServiceEnvironment) {
					VirtualServiceEnvironment vseClient = (VirtualServiceEnvironment) mi.getObject();

					cb.setComponentType("" + ComponentTypeEnum.VSE.getDatabaseValue());
					cb.setComponentName(vseClient.getName());
					cb.setComponentUrl(vseClient.getServiceName().getFullURL());
				}

				SimpleDateFormat sdf = new SimpleDateFormat(DRADIS_DATE_FORMAT);

				cb.setLastEndTime(sdf.format(new Date()));

				// A RemoteException from reporting is swallowed, so removal from the lab maps
				// still runs.
				tr.sendComponentToDradis(cb);
			} 
			catch (RemoteException re) {
				// do nothing
			}

			try {

				// okay - loop through all labs and remove this server if we find it.
				boolean found = false;
				
				for(String lab: labsToServers.keySet()) {
					Map<ServiceName, LisaServerObject> servers = labsToServers.get(lab);
					// Removing through the iterator lets entries be dropped while the map's values
					// are being walked.
					for(Iterator<LisaServerObject> i = servers.values().iterator(); i.hasNext();) {
						LisaServerObject lso = i.next();
						if (lso.equals(o)) {
							found = true;
							
							i.remove();
							Lab labToSearch = LabUtils.getLab(lab, labs);
							if (labToSearch!=null) {
								for (LabMember member : labToSearch.getLabMembers()) {
									// Members are matched by service name, not by object identity.
									if (member.getName().equals(lso.getServiceName().getName())) {
										LabUtils.getLab(lab, labs).removeLabMember(member);
									}
								}
								logger.warn("Removed object from server list of lab " + lab + " : " + mi.getObject());
							}
							// Stops scanning this lab only; the outer loop keeps going, so the
							// object is removed from every lab that lists it.
							break;
						}
					
					}
				}
				// might not be in the list
				if (!found) {
					// key names the server that could not be removed.
					key = String.valueOf(o);
					TestRegistryImpl.cat.warn(ModuleLegacy.resources.get("hashmon.badTRRemove") + " "+ key);
				}
			}
			catch (Exception e) {
				// Any failure during removal is logged and swallowed, so the caller of
				// monitorEvent never sees it.
				logger.error("Unexpected failure trying to remove dead server. Ignoring. ", e);
			}
		}
	}

	/**
	 * Not used
	 */
	public void managerFailed() {
	}
}
