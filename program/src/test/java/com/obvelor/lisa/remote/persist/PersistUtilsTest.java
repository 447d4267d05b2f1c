package com.obvelor.lisa.remote.persist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PersistUtilsTest {

    @Test
    void passwordBeforeTheLastOptionIsScrubbed() {
        assertEquals("jdbc:sqlserver://host;user=rpt;password=*****",
                PersistUtils.scrub("jdbc:sqlserver://host;user=rpt;password=secret;ssl=true"));
    }
}
