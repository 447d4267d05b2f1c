package com.obvelor.lisa.vse.stateful.protocol.json;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A field whose value is JSON null is kept as a leaf with a null value. */
public class JsonPathGeneratorTest {

    @Test
    public void nullLeafIsKept() {
        LinkedHashMap<List<String>, Object> leaves =
                JsonPathGenerator.generateJsonPathElementsForAllLeafNodes("{\"a\":null,\"b\":1}");
        assertTrue(leaves.containsKey(Arrays.asList("a")));
        assertNull(leaves.get(Arrays.asList("a")));
    }
}
