package com.obvelor.lisa.remote.vse.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Statements parsed as the JDBC virtualization parses them before asking the model. */
class SQLTest {

    @Test
    void oneWordStatementIsItsOwnOperation() {
        SQL sql = new SQL("commit");
        assertEquals("COMMIT", sql.getVSEOperation());
        assertEquals("COMMIT", sql.getSQL());
    }
}
