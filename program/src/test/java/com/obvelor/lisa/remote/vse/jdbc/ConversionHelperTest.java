package com.obvelor.lisa.remote.vse.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Time;

import org.junit.jupiter.api.Test;

class ConversionHelperTest {

    /** A recorded timestamp with fractional seconds read with getTime gives its time of day. */
    @Test
    void timeFromTimestampText() {
        assertEquals(Time.valueOf("10:11:12"),
                ConversionHelper.convert(null, "2020-01-02 10:11:12.5", Time.class, "getTime"));
    }
}
