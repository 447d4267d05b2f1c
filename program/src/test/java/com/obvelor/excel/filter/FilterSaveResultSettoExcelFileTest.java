package com.obvelor.excel.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestRuns;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Excel filter of a JDBC step writes the step's result set to a workbook that reads back. */
class FilterSaveResultSettoExcelFileTest {

    @Test
    void writesTheResultSetToASheet(@TempDir File dir) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:derby:memory:excelfilter;create=true");
                Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE PEOPLE (ID INT, NAME VARCHAR(20))");
            s.executeUpdate("INSERT INTO PEOPLE VALUES (1, 'Ann'), (2, 'Bob')");
        }
        TestCase tc = TestRuns.load(getClass(), "excel-filter.tst");
        File xls = new File(dir, "out.xls");
        ((FilterSaveResultSettoExcelFile) tc.getNode("query").getFilters().get(0)).setFile(xls.getPath());
        TestRuns.run(tc, null, null);

        try (FileInputStream in = new FileInputStream(xls)) {
            HSSFSheet sheet = new HSSFWorkbook(in).getSheet("rows");
            assertEquals(2, sheet.getLastRowNum());
            assertEquals("NAME", sheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals("Bob", sheet.getRow(2).getCell(1).getStringCellValue());
            assertEquals("2", sheet.getRow(2).getCell(0).getStringCellValue());
        }
    }

    /** A second run with fewer rows leaves no rows of the first run in the sheet. */
    @Test
    void aShorterRunRemovesTheRowsOfALongerOne(@TempDir File dir) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:derby:memory:excelfilter;create=true");
                Statement s = c.createStatement()) {
            try {
                s.executeUpdate("DROP TABLE PEOPLE");
            } catch (SQLException e) {
                // not there yet
            }
            s.executeUpdate("CREATE TABLE PEOPLE (ID INT, NAME VARCHAR(20))");
            s.executeUpdate("INSERT INTO PEOPLE VALUES (1, 'Ann'), (2, 'Bob')");
            TestCase tc = TestRuns.load(getClass(), "excel-filter.tst");
            File xls = new File(dir, "out.xls");
            ((FilterSaveResultSettoExcelFile) tc.getNode("query").getFilters().get(0)).setFile(xls.getPath());
            TestRuns.run(tc, null, null);
            s.executeUpdate("DELETE FROM PEOPLE WHERE ID = 2");
            TestRuns.run(tc, null, null);
            s.executeUpdate("DROP TABLE PEOPLE");

            try (FileInputStream in = new FileInputStream(xls)) {
                HSSFSheet sheet = new HSSFWorkbook(in).getSheet("rows");
                assertEquals(1, sheet.getLastRowNum());
                assertNull(sheet.getRow(2));
            }
        }
    }
}
