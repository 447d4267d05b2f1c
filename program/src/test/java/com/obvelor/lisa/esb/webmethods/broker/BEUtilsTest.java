package com.obvelor.lisa.esb.webmethods.broker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

/**
 * A sequence read from a live event holds a primitive array; converting it for resending keeps its
 * elements.
 */
class BEUtilsTest {

    @Test
    void primitiveSequenceKeepsItsElements() {
        Object out = BEUtils.getTypedArrayFromObjectArray(new int[] {1, 2, 3}, 0, 4, null);
        assertArrayEquals(new int[] {1, 2, 3}, (int[]) out);
    }
}
