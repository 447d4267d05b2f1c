package com.obvelor.lisa.vse.stateful.protocol.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * After a tag's body shrinks, the search for the next tag must start at its new end.
 */
class JDBCRespondStepTest {

    @Test
    void everyDateTagIsScrubbedWhenAnEarlierOneShrinks() {
        String in = "<sql-date>&quote;a&quote;</sql-date><sql-date>&quote;b&quote;</sql-date>";
        assertEquals("<sql-date>\"a\"</sql-date><sql-date>\"b\"</sql-date>",
                new JDBCRespondStep().scrubProblematicTags(in));
    }
}
