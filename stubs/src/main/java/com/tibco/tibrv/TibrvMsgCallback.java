// Stand-in for TIBCO Rendezvous (tibrvj), which no package registry serves: only the members the code calls.
package com.tibco.tibrv;

public interface TibrvMsgCallback {

    void onMsg(TibrvListener listener, TibrvMsg msg);
}
