package com.obvelor.lisa.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRuns;

/**
 * Steps writing properties to two files whose names differ only by a space and an underscore.
 */
class WritePropsNodeTest {

    @Test
    void eachFileGetsItsOwnRows(@TempDir File dir) throws Exception {
        TestCase tc = TestRuns.load(getClass(), "write-two-files.tst");
        TestExec ts = TestRuns.exec(tc, null, null);
        ts.setStateValue("dir", dir.getPath());
        tc.executeTest(ts);

        assertEquals(List.of("row", "1", "3"), Files.readAllLines(new File(dir, "a b.csv").toPath()));
        assertEquals(List.of("row", "2"), Files.readAllLines(new File(dir, "a_b.csv").toPath()));
    }
}
