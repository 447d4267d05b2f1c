package com.obvelor.util.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Token patterns of two recorded sessions merged, as the VSE traffic merger does. */
class StringGeneratorTest {

    @Test
    void mergesTokenPatterns() {
        // a lower-case letter and a digit widen to alphanumeric
        assertEquals("A", StringGenerator.mergePatterns(StringGenerator.createPatternFrom("z"), StringGenerator.createPatternFrom("5")));
        // an empty token leaves the other token's pattern
        assertEquals("DD", StringGenerator.mergePatterns(StringGenerator.createPatternFrom(""), StringGenerator.createPatternFrom("42")));
    }
}
