package com.ca.sv.remote;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.lisa.core.json.LisaJSON;
import org.junit.jupiter.api.Test;

/** A list filter query matched against entries, as the paged JSON lists do. */
class TermTest {

    private static LisaJSON entry(String name) {
        LisaJSON json = LisaJSON.builder().build();
        json.put("name", name);
        return json;
    }

    @Test
    void escapedWildcardMatchesItselfAndUnknownComparatorDoesNotCrash() {
        Term escaped = new Term("(name=\"a\\*b\")");
        assertTrue(escaped.matches(entry("a*b")));
        assertFalse(escaped.matches(entry("axxb")));

        assertTrue(new Term("(name>>a)").matches(entry("b")));
    }
}
