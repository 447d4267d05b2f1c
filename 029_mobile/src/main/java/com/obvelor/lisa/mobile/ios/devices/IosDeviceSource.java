/*
 * Contract for listing iOS devices and picking among them: filter narrows a list by simulator
 * mode, family and minimum version, and find returns one device either by comparison with a
 * pattern device or by the same criteria as filter. The nested IsSimulator predicate treats null
 * as not a simulator.
 */
package com.obvelor.lisa.mobile.ios.devices;

import com.obvelor.lisa.mobile.assets.IosDeviceFamily;
import com.obvelor.lisa.mobile.ios.IosVersion;
import com.obvelor.lisa.mobile.utils.function.impl.PredicateImpl;
import com.obvelor.lisa.mobile.utils.model.Source;

import java.util.List;

public interface IosDeviceSource extends Source<IosDevice> {

    // Predicates...
    public static final class IsSimulator extends PredicateImpl<IosDevice> {

        @Override
        public boolean test(IosDevice d) {
            if (d == null) {
                return false;
            }
            return d.isSimulator();
        }

    }

    List<IosDevice> filter(List<IosDevice> listDevice,
            IosDeviceFamily deviceFamily, boolean simulator,
            IosVersion minDeviceVersion);

    IosDevice find(List<IosDevice> listDevice, IosDevice asset);

    /**
     * @param minDeviceVersion
     *            min version of the device
     * 
     * @see IosDeviceSource#filter for the parameter-ruling
     **/
    IosDevice find(List<IosDevice> listDevice, IosDeviceFamily deviceFamily,
            boolean simulator, IosVersion minDeviceVersion);

}
