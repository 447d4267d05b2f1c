package com.obvelor.lisa.test.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.obvelor.lisa.ViewPropertyModel;
import com.obvelor.lisa.test.Environment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * In the light workstation the built-in string patterns take their values from the bundled
 * TestData_en_US.csv, read row by row; a user's plain ASCII TestData.csv in LISA_HOME takes its place. The bundled
 * file is read first: a reader that once found the user's file keeps its date pattern.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TestDataGeneratorTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void lightWorkstation() {
        System.setProperty("LISA_HOME", home.toString());
        new Environment("L2W", 18);
    }

    @Test
    @Order(1)
    void thePatternsWindowShowsTheBundledRows() {
        assertEquals("Ann", ViewPropertyModel.getBuiltInPatternExample("First Name", ""));
        assertEquals("987-65-4321", ViewPropertyModel.getBuiltInPatternExample("SSN", ""));
    }

    @Test
    @Order(2)
    void aPlainAsciiTestDataCsvInLisaHomeIsRead() throws Exception {
        Files.writeString(Path.of(Environment.getLisaHomeFile("TestData.csv")),
            "7,male,Zed,Q,Local,1 Test Way,Testville,OR,97000,US,zed@example.com,503-555-0199,Any,1979-12-31,Visa,"
                + "4111111111111111,999,01/2030,987-65-4329,1Z9999990000000009\n");
        System.setProperty("lisa.testdata.import.datePattern", "yyyy-MM-dd");
        TestDataGenerator.TestDataReader reader = new TestDataGenerator.TestDataReader();
        reader.init();
        try {
            TestData td = reader.readNext();
            assertEquals("Zed", td.getGivenName());
            assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("1979-12-31"), td.getBirthday());
        } finally {
            reader.close();
        }
    }

    @Test
    @Order(3)
    void aRowWithNoIntegerIdAfterDataRowsIsSkippedNotTakenAsHeader() throws Exception {
        String row = ",male,Zed,Q,Local,1 Test Way,Testville,OR,97000,US,zed@example.com,503-555-0199,Any,1979-12-31,Visa,"
            + "4111111111111111,999,01/2030,987-65-4329,1Z9999990000000009\n";
        Files.writeString(Path.of(Environment.getLisaHomeFile("TestData.csv")), "7" + row + "x" + row);
        System.setProperty("lisa.testdata.import.datePattern", "yyyy-MM-dd");
        TestDataGenerator.TestDataReader reader = new TestDataGenerator.TestDataReader();
        reader.init();
        try {
            assertEquals(7, reader.readNext().getId());
            assertNull(reader.readNext());
        } finally {
            reader.close();
        }
    }
}
