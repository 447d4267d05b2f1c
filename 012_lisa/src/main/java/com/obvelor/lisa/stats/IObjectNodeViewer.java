package com.obvelor.lisa.stats;

/**
 * Shows the object node the user picked in an SNMPObjectTreeView.
 */
public interface IObjectNodeViewer {

    void showObjectNode(StatsNodeItem ni);
}
