package com.obvelor.lisa.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ViewJSONResultsTest {

    /** A viewer shown before it had a result shows the first result set afterwards. */
    @Test
    void firstResultReplacesTheEmptyViewShownBeforeIt() {
        ViewJSONResults v = new ViewJSONResults(null);
        v.display();

        v.setResult(new JSONResultsCache("{\"first\":1}"));
        v.display();

        assertTrue(v.source.getText().contains("first"), v.source.getText());
    }
}
