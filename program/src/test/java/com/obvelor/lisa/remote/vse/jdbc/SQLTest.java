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

    @Test
    void tableAndColumnAliasesAreRemoved() {
        SQL sql = new SQL("select c.name n from customers c");
        assertEquals("SELECT FROM CUSTOMERS", sql.getVSEOperation());
        assertEquals("CUSTOMERS.NAME", sql.getVSEArguments().get(0));
        assertEquals("NAME, AGE", new SQL("select name, age from customers").getVSEArguments().get(0));
    }
}
