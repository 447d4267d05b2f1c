/*
 * Stores one transport protocol configuration as a LisaJSON reference; null, the default, means
 * not configured. The setter keeps the given object itself and returns it, so the caller and this
 * holder share the same instance.
 */
package com.ca.sv.bundle;

import com.ca.lisa.core.json.LisaJSON;

import java.io.Serializable;

/**
 * A simple {@link com.ca.sv.bundle.BundleTransportProtocol} implementation using a JSON object type of {@link LisaJSON}.
 */
public class BundleTransportProtocolImpl implements BundleTransportProtocol, Serializable {
    private static final long serialVersionUID = 1L;

    private LisaJSON json;

    public BundleTransportProtocolImpl() {
        this(null);
    }

    public BundleTransportProtocolImpl(LisaJSON json) {
        this.json = json;
    }

    @Override
    public LisaJSON getConfigurationJson() {
        return json;
    }

    @Override
    public LisaJSON setConfigurationJson(LisaJSON config) {
        this.json = config;
        return this.json;
    }
}
