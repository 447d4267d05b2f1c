package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.MonitorInfo;
import com.obvelor.util.MonitorManager;

import java.util.Iterator;
import java.util.Map;

/**
 * Listens for monitor events and removes the entry whose value matches the
 * monitored object from the managed map.
 * 
 * Right now there is no way to compensate for two entries where both values are 
 * .equal(); only the first match is removed.
 */
public class HashMonitor implements MonitorManager {	

	/**
	 * Values are compared with equals; keys are assumed to be Strings.
	 */
	Map<?,?> managed;
	
	public HashMonitor (Map manageThis) {
		managed = manageThis;
	}
	 
	public void managerFailed () {
		/* don't care */
	}
	
	/**
	 * Only events 0 and 1 remove an entry. Any exception, such as a null value or a non-String
	 * key, is swallowed.
	 */
	public void monitorEvent (int event,MonitorInfo mi) {
		String key = "";
		if (event == 1 || event == 0) {
			try {
				Iterator keys = managed.keySet().iterator();
				Object o = mi.getObject();
				/* yes, this could assume the one-to-one relationship, but it doesnt right now */
				boolean found = false;
	
				while(keys.hasNext()) {
					key = (String)keys.next();
					// The first value equal to the monitored object is removed; later duplicates
					// stay.
					if (managed.get(key).equals(o)) {
						managed.remove(key);
						found = true;
						break;
					}
				}
				
				// key holds the last key examined, or "" if the map was empty.
				if (!found) TestRegistryImpl.log.warn(ModuleLegacy.resources.get("hashmon.badTRRemove", new String[0]) + " " + key);
			} catch (Exception e) { /* errors are ignored */ }
		}
	}
}
