package com.obvelor.lisa.remote.transactions.trackers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MultiDataSetTest {

    /** Each result set of a legacy multi-set message is kept, not only the last one. */
    @Test
    void legacyMessageKeepsEveryResultSet() {
        String xml = "<MultiSet>"
                + "<ResultSet><Column name='A'/><R><C>1</C></R></ResultSet>"
                + "<ResultSet><Column name='B'/><R><C>2</C></R></ResultSet>"
                + "</MultiSet>";
        assertEquals(2, new MultiDataSet().fromXML(xml).getDataSets().size());
    }
}
