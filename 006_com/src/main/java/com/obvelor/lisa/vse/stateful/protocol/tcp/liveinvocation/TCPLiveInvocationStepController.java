/*
 * Supplies new TCPLiveInvocationStep instances for this controller type: createImpl builds a
 * default-constructed step, sets the controller's think time to 0 and 0, and makes the controller
 * its own next node.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp.liveinvocation;

import com.obvelor.lisa.annotations.NonNls;

public class TCPLiveInvocationStepController extends AbstractTCPLiveInvocationStepController<TCPLiveInvocationStep> {

    @NonNls
    public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.tcp.liveinvocation.TCPLiveInvocationStepController";   //$NON-NLS-1$

    public TCPLiveInvocationStepController() {
    }

    @Override
    protected TCPLiveInvocationStep createImpl() {
        TCPLiveInvocationStep step = new TCPLiveInvocationStep();
        setThinkTime(0L, 0L);
        setNextNode(this);
        return step;
    }
}
