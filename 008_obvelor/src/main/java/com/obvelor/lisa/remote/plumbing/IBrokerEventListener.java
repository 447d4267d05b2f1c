package com.obvelor.lisa.remote.plumbing;

/**
 * Hears the broker disconnecting this console.
 */
public interface IBrokerEventListener {

    void onBrokerForceDisconnect(String reason);
}
