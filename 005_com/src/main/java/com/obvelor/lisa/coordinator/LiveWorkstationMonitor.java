/*
 * Reacts to monitor events for live workstations held in a map it shares with its creator, keyed
 * by component name. On event 0 or 1 it stamps the component's end time, sends it to Dradis
 * through the TestRegistryImpl, and removes the workstation from the map. Other events are
 * ignored.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dradis.client.ComponentBeanEx;
import com.obvelor.lisa.utils.DradisDateUtils;
import com.obvelor.util.MonitorInfo;
import com.obvelor.util.MonitorManager;

import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class LiveWorkstationMonitor implements MonitorManager {
    private static final Log logger = LogFactory.getLog(LiveWorkstationMonitor.class);
    Map<String, LiveWorkstationMonitoredObject> monitoredObjects;
    TestRegistryImpl tr;

    /**
     * Both arguments are cast unchecked. A wrong outer type fails here with ClassCastException,
     * while the map's value types are checked only when entries are read.
     */
    public LiveWorkstationMonitor(Object monitorThis, Object tr) {
        monitoredObjects = (Map<String, LiveWorkstationMonitoredObject>) monitorThis;
        this.tr = (TestRegistryImpl) tr;
    }

    @Override
    public void monitorEvent(int event, MonitorInfo mi) {
        Object o = mi.getObject();

        // Any other object type is rejected. A null object throws NullPointerException from
        // getClass while the message is being built.
        if (!(o instanceof LiveWorkstationMonitoredObject))
            throw new IllegalStateException(ModuleCore.resources.get("autogen.coordinator.LabServerMonitor.str.0", o.getClass().getName()));

        String key = ((LiveWorkstationMonitoredObject) o).getComponentBean().getComponentName();

        switch (event) {
        case 1:
        case 0:
            logger.warn("Monitored object - alert failed or no pulse " + mi.getObject());
            ComponentBeanEx cb = ((LiveWorkstationMonitoredObject) o).getComponentBean();
            cb.setLastEndTime(DradisDateUtils.format(new Date()));
            tr.sendComponentToDradis(cb);
            // Removal failures are logged and swallowed, after the Dradis update has already been
            // sent.
            try {
                boolean found = false;
                for (Map.Entry<String, LiveWorkstationMonitoredObject> entry : monitoredObjects.entrySet()) {
                    LiveWorkstationMonitoredObject lwmo = entry.getValue();
                    if (lwmo.equals(o)) {
                        found = true;
                        monitoredObjects.remove(cb.getComponentName());
                    }
                }
                // An object that is not found is only logged, together with its component name.
                if (!found) {
                    TestRegistryImpl.log.warn(ModuleLegacy.resources.get("hashmon.badTRRemove") + " " + key);
                }
            } catch (Exception e) {
                logger.error("Unexpected failure trying to remove dead workstation. Ignoring. ", e);
            }
            break;
        }
    }

    @Override
    public void managerFailed() {
    }
}
