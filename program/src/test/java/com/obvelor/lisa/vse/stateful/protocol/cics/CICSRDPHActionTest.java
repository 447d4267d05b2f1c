package com.obvelor.lisa.vse.stateful.protocol.cics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CICSRDPHActionTest {

	@Test
	void keepsAlternativesOfMatchOperation() {
		CICSRDPHAction action = new CICSRDPHAction("COMMAREA||GETACCT|PUTACCT");
		assertEquals("GETACCT|PUTACCT", action.getMatchOperation());
		assertEquals("COMMAREA||GETACCT|PUTACCT", action.toString());
	}
}
