package com.obvelor.lisa.remote.plumbing;

import com.obvelor.lisa.remote.IAgentInfo;

/**
 * Hears agents coming online, going offline and changing their runtime state.
 */
public interface IAgentEventListener {

    void onAgentOnline(IAgentInfo info);

    void onAgentOffline(IAgentInfo info);

    /** The runtime flags (IAgentInfo.FLAG_RUNTIME_*) of the agent changed. */
    void onAgentStatusChanged(IAgentInfo info, long oldFlags, long newFlags);
}
