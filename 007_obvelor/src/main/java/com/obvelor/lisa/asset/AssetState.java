package com.obvelor.lisa.asset;

import java.util.Collection;

/**
 * A snapshot of the state of one open asset instance, as shown by runtime monitors.
 */
public interface AssetState {

    /**
     * @return the id of the instance, unique within its runtime.
     */
    int getId();

    AssetStatus getStatus();

    /**
     * @return the names of the further properties of this state (times, counts) that are set.
     */
    Collection<String> getExtraPropertyNames();

    /**
     * @return the shown value of the named property, or null if it is not set.
     */
    String getExtraPropertyValue(String name);

    /**
     * @return the tool tip of the named property, or null if it is not set.
     */
    String getExtraPropertyTooltip(String name);
}
