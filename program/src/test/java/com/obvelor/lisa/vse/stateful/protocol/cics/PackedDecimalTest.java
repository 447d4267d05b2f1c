package com.obvelor.lisa.vse.stateful.protocol.cics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PackedDecimalTest {

	@Test
	void decodesValueWithTopDigitAboveSeven() {
		// 9876543 packed with sign F fills the int and sets its top bit.
		assertEquals(9876543, Utils.fromPackedDecimal(0x9876543F));
	}
}
