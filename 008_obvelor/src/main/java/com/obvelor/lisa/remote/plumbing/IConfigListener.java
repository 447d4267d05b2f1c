package com.obvelor.lisa.remote.plumbing;

/**
 * Hears configuration changes of agents.
 */
public interface IConfigListener {

    void onConfigChange(Notification notification);
}
