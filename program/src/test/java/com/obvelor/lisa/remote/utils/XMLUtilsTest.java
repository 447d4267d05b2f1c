package com.obvelor.lisa.remote.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class XMLUtilsTest {

    /** A comment left open at the end of the arguments ends the scan instead of restarting it. */
    @Test
    void splitArgumentsStopsAtUnclosedComment() {
        String[] args = assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> XMLUtils.splitArguments("<a>1</a><!-- note", false));
        assertArrayEquals(new String[] { "<a>1</a>" }, args);
    }
}
