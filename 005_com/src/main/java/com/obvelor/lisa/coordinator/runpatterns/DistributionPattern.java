package com.obvelor.lisa.coordinator.runpatterns;

import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collections;

import org.w3c.dom.Element;

/**
 * Which simulator runs the users of a run (&lt;DistributionPattern&gt; of a run doc): "auto" lets the
 * registry choose, "local" runs them in the coordinator's process.
 */
public class DistributionPattern implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String TAG = "DistributionPattern";
    public static final String AUTO = "auto";
    private static final String SIMULATOR_ATTR = "simulator";

    private final String simulatorName;

    private DistributionPattern(String simulatorName) {
        this.simulatorName = StrUtil.isEmpty(simulatorName) ? AUTO : simulatorName;
    }

    public static DistributionPattern makeSimpleDistPattern(String simulatorName) {
        return new DistributionPattern(simulatorName);
    }

    public static DistributionPattern factory(Element runRoot) {
        Element e = XMLUtils.findChildElement(runRoot, TAG);
        return new DistributionPattern(e == null ? null : e.getAttribute(SIMULATOR_ATTR));
    }

    public String getSimulatorName() {
        return simulatorName;
    }

    public void writeXML(PrintWriter ps) {
        XMLUtils.streamOpenTag(ps, TAG, Collections.singletonMap(SIMULATOR_ATTR, simulatorName), false);
        ps.println();
    }

    @Override
    public String toString() {
        return simulatorName;
    }
}
