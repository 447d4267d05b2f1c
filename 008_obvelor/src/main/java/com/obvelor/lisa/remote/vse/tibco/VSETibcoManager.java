package com.obvelor.lisa.remote.vse.tibco;

import com.obvelor.lisa.remote.vse.VSEProtocolInfo;
import com.obvelor.lisa.remote.vse.VSEProtocolManager;

/**
 * TIBCO BusinessWorks virtualization: the process activities and the Rendezvous transport are
 * recorded and played back as plain Java calls.
 */
public class VSETibcoManager extends VSEProtocolManager {
    public static final String NAME = "TIBCO";

    public String getName() {
        return NAME;
    }

    protected void fillInInfo(VSEProtocolInfo info) {
        info.addClassOrInterfaceName("com.tibco.pe.plugin.Activity");
        info.addClassOrInterfaceName("com.tibco.tibrv.TibrvTransport");
    }
}
