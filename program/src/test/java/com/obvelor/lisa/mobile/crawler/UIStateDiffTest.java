package com.obvelor.lisa.mobile.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Two pages with no differences are the same page.
 */
class UIStateDiffTest {

    @Test
    void identicalPagesAreSame() {
        String page = "<page><button name=\"ok\"/><text name=\"hello\"/></page>";
        assertEquals(UIStateDiff.UIDiff.SAME, UIStateDiff.compareUIPages(page, page));
    }
}
