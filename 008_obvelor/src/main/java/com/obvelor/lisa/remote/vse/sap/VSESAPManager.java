package com.obvelor.lisa.remote.vse.sap;

import com.obvelor.lisa.remote.vse.VSEProtocolInfo;
import com.obvelor.lisa.remote.vse.VSEProtocolManager;

/**
 * SAP JCo virtualization: remote function calls are recorded and played back as plain Java calls.
 */
public class VSESAPManager extends VSEProtocolManager {
    public static final String NAME = "SAP";

    public String getName() {
        return NAME;
    }

    protected void fillInInfo(VSEProtocolInfo info) {
        info.addClassOrInterfaceName("com.sap.conn.jco.JCoFunction");
    }
}
