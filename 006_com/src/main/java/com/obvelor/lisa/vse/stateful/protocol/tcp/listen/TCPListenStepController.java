package com.obvelor.lisa.vse.stateful.protocol.tcp.listen;

import com.obvelor.lisa.annotations.NonNls;

/**
 * Builds plain TCPListenStep instances for the editor, setting zero think time and this controller
 * as the next node.
 */
public class TCPListenStepController extends
		AbstractTCPListenStepController<TCPListenStep> {
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.tcp.listen.TCPListenStepController";

	@Override
	protected TCPListenStep createImpl() {
		TCPListenStep step = new TCPListenStep();
		setThinkTime(0l, 0l);
		setNextNode(this);
		return step;
	}
}
