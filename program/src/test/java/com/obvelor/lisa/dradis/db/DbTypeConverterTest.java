package com.obvelor.lisa.dradis.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.lisa.utils.DradisDateUtils;

import java.sql.Timestamp;
import java.util.Date;

import oracle.sql.TIMESTAMP;
import org.junit.jupiter.api.Test;

class DbTypeConverterTest {

    /** An Oracle timestamp of half a second past keeps its 500 ms, not 5 ms. */
    @Test
    void oracleTimestampKeepsItsMilliseconds() throws Exception {
        boolean set = System.getProperty("db.context") == null;
        if (set)
            System.setProperty("db.context", DbUtility.DERBY_CONTEXT);
        try {
            Timestamp ts = Timestamp.valueOf("2011-05-09 12:36:50.5");
            assertEquals(DradisDateUtils.format(new Date(ts.getTime())),
                    DbTypeConverter.fromDatabaseTimestamp(new TIMESTAMP(ts)));
        } finally {
            if (set)
                System.clearProperty("db.context");
        }
    }
}
