package com.obvelor.lisa.coordinator;

import java.io.Serializable;

/**
 * Key of a lab: <code>providerPrefix + LabUtils.LAB_KEY_SEP + fully qualified name</code>
 * (just the name for labs of no provider).
 */
public interface LabKey extends Serializable {

    String getId();

    /** Prefix of the provider (cloud) the lab comes from, "" for none. */
    String getProviderPrefix();
}
