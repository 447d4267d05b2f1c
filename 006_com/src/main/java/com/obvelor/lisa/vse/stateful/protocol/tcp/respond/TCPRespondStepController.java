/*
 * Binds the generic TCP respond controller to TCPRespondStep. createImpl builds a fresh step, sets
 * zero think time and makes this controller its own next node.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp.respond;

import com.obvelor.lisa.annotations.NonNls;

public class TCPRespondStepController extends AbstractTCPRespondStepController<TCPRespondStep> {

	@NonNls 
	public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.tcp.respond.TCPRespondStepController";
	
    @Override
    protected TCPRespondStep createImpl() {
        TCPRespondStep tdsn = new TCPRespondStep();
        setThinkTime(0, 0);
        setNextNode(this);
        return tdsn;
    }
}
