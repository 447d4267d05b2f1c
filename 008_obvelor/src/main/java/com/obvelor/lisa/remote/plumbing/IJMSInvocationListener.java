package com.obvelor.lisa.remote.plumbing;

import com.obvelor.lisa.remote.IAgentInfo;

/**
 * Hears the console's connection to the broker coming and going, and its remote invocations.
 */
public interface IJMSInvocationListener {

    void onBrokerConnectionEstablished();

    void onBrokerConnectionDropped();

    void onBeginInvoke(IAgentInfo info, JMSMethodInvocation jmi);

    void onEndInvoke(IAgentInfo info, JMSMethodInvocation jmi);
}
