package com.obvelor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/** A list held in the collections data file. */
class DiskBasedListTest {

    @Test
    void removeAllRemovesEveryMatch() {
        DiskBasedList<String> list = new DiskBasedList<String>(Arrays.asList("b", "b", "c", "b"));
        list.removeAll(Collections.singleton("b"));
        assertEquals(Arrays.asList("c"), list);
    }
}
