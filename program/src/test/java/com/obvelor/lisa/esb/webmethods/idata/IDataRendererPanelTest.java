package com.obvelor.lisa.esb.webmethods.idata;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * A two-dimensional array whose rows differ in length comes back from the array editor whole.
 */
class IDataRendererPanelTest {

    @Test
    void rowsOfDifferentLengthsAreKept() {
        Object out = IDataRendererPanel.getArrayFromArEditorList(
                Arrays.asList(Arrays.asList("a", "b"), Arrays.asList("c")), 2, IDataArrayValueTreeNode.STRING_TYPE);
        assertArrayEquals(new String[][] {{"a", "b"}, {"c", null}}, (Object[]) out);
    }
}
