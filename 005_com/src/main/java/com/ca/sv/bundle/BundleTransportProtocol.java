package com.ca.sv.bundle;

import com.ca.lisa.core.json.LisaJSON;

/**
 * A transport protocol configuration of a bundle.
 */
public interface BundleTransportProtocol {
    /**
     * Get the current configuration.
     *
     * @return  the configuration, or {@code null} if it is not currently configured.
     */
    LisaJSON getConfigurationJson();

    /**
     * Sets the configuration of the transport protocol.
     *
     * @param config  the configuration to set.
     * @return  the configuration just set.
     */
    LisaJSON setConfigurationJson(LisaJSON config);
}
