package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.dradis.client.ComponentBeanEx;
import com.obvelor.lisa.utils.DradisDateUtils;
import com.obvelor.util.MonitoredObject;

import java.text.ParseException;

/**
 * A workstation known to the registry, watched by the registry's monitor: it is alive while it
 * keeps reporting (each report sets the last update time of its component bean).
 */
class LiveWorkstationMonitoredObject implements MonitoredObject {

    /** A workstation silent for longer than this counts as gone. */
    static final long SILENCE_LIMIT_MS = 3 * 60 * 1000L;

    private ComponentBeanEx componentBean;
    private final long created = System.currentTimeMillis();

    ComponentBeanEx getComponentBean() {
        return componentBean;
    }

    void setComponentBean(ComponentBeanEx componentBean) {
        this.componentBean = componentBean;
    }

    @Override
    public boolean monitorAlert() {
        long last = created;
        String lastUpdate = componentBean == null ? null : componentBean.getLastUpdateTime();
        if (lastUpdate != null) {
            try {
                last = Math.max(last, DradisDateUtils.parse(lastUpdate).getTime());
            } catch (ParseException e) {
                // keep the time the workstation was first seen
            }
        }
        return System.currentTimeMillis() - last <= SILENCE_LIMIT_MS;
    }

    @Override
    public String toString() {
        return "LiveWorkstation " + (componentBean == null ? "?" : componentBean.getComponentName());
    }
}
