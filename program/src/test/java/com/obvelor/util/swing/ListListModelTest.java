package com.obvelor.util.swing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

/** A list model emptied while walking it, as the editors' lists are. */
class ListListModelTest {

    @Test
    void removingThroughTheIteratorRemovesEveryElement() {
        ListListModel<String> model = new ListListModel<String>(new ArrayList<String>(Arrays.asList("a", "b", "c")));
        for (Iterator<String> it = model.iterator(); it.hasNext();) {
            it.next();
            it.remove();
        }
        assertTrue(model.isEmpty());
    }
}
