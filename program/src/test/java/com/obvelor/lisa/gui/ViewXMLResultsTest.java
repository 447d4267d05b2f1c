package com.obvelor.lisa.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ViewXMLResultsTest {

    /** A viewer shown before it had a result shows the first result set afterwards. */
    @Test
    void firstResultReplacesTheEmptyViewShownBeforeIt() {
        ViewXMLResults v = new ViewXMLResults((ViewResultMasterPanel) null);
        v.display();

        v.setResult(new XMLResultsCache("<first/>"));
        v.display();

        assertTrue(v.getCurrentText().contains("first"), v.getCurrentText());
    }
}
