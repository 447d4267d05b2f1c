package com.obvelor.lisa.utils.db.safeguard.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.junit.jupiter.api.Test;

/** Telling from its table names whether a module's schema is still empty. */
class TablePrefixModuleCheckerTest {

    @Test
    void tableThatOnlyLooksLikeThePrefixLeavesTheModuleEmpty() throws Exception {
        EmbeddedDataSource ds = new EmbeddedDataSource();
        ds.setDatabaseName("memory:prefixChecker");
        ds.setCreateDatabase("create");
        try (Connection c = ds.getConnection()) {
            c.createStatement().execute("CREATE TABLE ACLX (ID INT)");
        }
        assertTrue(new AclModuleDatabaseChecker(ds).isModuleDatabaseEmpty());
    }
}
