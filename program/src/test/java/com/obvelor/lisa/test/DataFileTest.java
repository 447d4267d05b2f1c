package com.obvelor.lisa.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A delimited data set with no at-end action starts over at the end of the file; reading
 * all rows or querying for a row that is not there must still come back.
 */
class DataFileTest {

    private static DataFile dataSet(File dir) throws Exception {
        return dataSet(dir, "name,city\nann,Oslo\nbob,Rome\n");
    }

    private static DataFile dataSet(File dir, String text) throws Exception {
        File csv = new File(dir, "people.csv");
        Files.write(csv.toPath(), text.getBytes("UTF-8"));
        DataFile df = new DataFile();
        df.setName("people");
        df.setDelim(",");
        df.setLocation(csv.getPath());
        return df;
    }

    @Test
    void getAllRecordReturnsEachRowOnce(@TempDir File dir) throws Exception {
        DataFile df = dataSet(dir);
        List<List<String>> rows = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> df.getAllRecord());
        assertEquals(Arrays.asList(Arrays.asList("ann", "Oslo", "1"), Arrays.asList("bob", "Rome", "2")), rows);
    }

    @Test
    void aQueryMatchingNoRowReturnsAnEmptyResult(@TempDir File dir) throws Exception {
        DataFile df = dataSet(dir);
        assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> df.executeQuery(null, "name=carl")).isEmpty());
    }

    @Test
    void validatingADataSetWithoutLocationReportsIt() throws Exception {
        DataFile df = new DataFile();
        df.setDelim(",");
        assertThrows(TestRunException.class, () -> df.validateData(null));
    }

    @Test
    void columnNumbersNameTheColumnsOfTheFileNowSet(@TempDir File dir) throws Exception {
        DataFile df = dataSet(dir);
        df.getRecords(null, 0, 2, "columnNumber");
        File other = new File(dir, "places.csv");
        Files.write(other.toPath(), "country,capital\nNorway,Oslo\n".getBytes("UTF-8"));
        df.setLocation(other.getPath());

        Map<?, ?> titles = df.getRecords(null, 0, 1, "columnNumber").iterator().next();
        assertEquals("country", titles.get(0));
        assertEquals("capital", titles.get(1));
    }

    @Test
    void aFileWithoutHeaderLineGivesNoRecords(@TempDir File dir) throws Exception {
        DataFile df = dataSet(dir, "\nann,Oslo\n");
        assertThrows(TestRunException.class, () -> df.getRecord(null));
        assertThrows(TestRunException.class, () -> df.getRecord(null));
    }
}
