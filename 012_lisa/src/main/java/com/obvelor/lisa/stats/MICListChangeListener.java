package com.obvelor.lisa.stats;

/**
 * Told by MetricsInfoCache when its list of metrics changed.
 */
public interface MICListChangeListener {

    void listChanged(MetricsInfoCache mic);
}
