package com.obvelor.lisa.customAssert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRuns;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The assertion compares a JDBC step's rows (embedded Derby) with a workbook's sheet. */
class AssertJDBCWithExcelTest {

    @TempDir
    File dir;

    private TestExec run(String lastName, List<String> steps) throws Exception {
        return run(lastName, steps, false);
    }

    private TestExec run(String lastName, List<String> steps, boolean numericIds) throws Exception {
        return run(lastName, steps, numericIds, false);
    }

    private TestExec run(String lastName, List<String> steps, boolean numericIds, boolean formulaName) throws Exception {
        File xls = new File(dir, lastName + ".xls");
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet("Expected");
        String[][] cells = { { "ID", "NAME" }, { "1", "Ann" }, { "2", lastName } };
        for (int r = 0; r < cells.length; r++)
            for (int c = 0; c < 2; c++)
                if (numericIds && r > 0 && c == 0)
                    sheet.createRow(r).createCell(c).setCellValue(Double.parseDouble(cells[r][c]));
                else
                    (c == 0 ? sheet.createRow(r) : sheet.getRow(r)).createCell(c).setCellValue(cells[r][c]);
        if (formulaName)
            sheet.getRow(2).getCell(1).setCellFormula("\"" + lastName + "\"&\"\"");
        try (FileOutputStream out = new FileOutputStream(xls)) {
            wb.write(out);
        }
        TestCase tc = TestRuns.load(getClass(), "excel-assert.tst");
        ((AssertJDBCWithExcel) tc.getNode("query").getAssertions().get(0)).setFile(xls.getPath());
        return TestRuns.run(tc, null, steps);
    }

    @Test
    void passesOnTheSheetsRowsAndFiresOnAMismatch() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:derby:memory:excelassert;create=true");
                Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE PEOPLE (ID INT, NAME VARCHAR(20))");
            s.executeUpdate("INSERT INTO PEOPLE VALUES (1, 'Ann'), (2, 'Bob')");
        }
        List<String> steps = new ArrayList<>();
        TestExec ts = run("bob", steps);
        assertEquals(Arrays.asList("query", "end"), steps);
        assertNull(ts.getStateValue("assertion.error.log"));

        steps.clear();
        ts = run("Bill", steps);
        assertEquals(Arrays.asList("query", "fail"), steps);
        assertTrue(((String) ts.getStateValue("assertion.error.log")).contains("Actual Valuse is: Bob and Expected Value is: Bill"));
    }

    /**
     * Numeric cells are compared as shown, so a mismatch beside them still fails the step, and a formula
     * cell is compared by its value.
     */
    @Test
    void numericAndFormulaCellsAreComparedAsShown() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:derby:memory:excelassert;create=true");
                Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE PEOPLE (ID INT, NAME VARCHAR(20))");
            s.executeUpdate("INSERT INTO PEOPLE VALUES (1, 'Ann'), (2, 'Bob')");
        } catch (java.sql.SQLException alreadyThere) {
        }
        try {
            List<String> steps = new ArrayList<>();
            assertNull(run("Bob", steps, true).getStateValue("assertion.error.log"));
            assertEquals(Arrays.asList("query", "end"), steps);

            steps.clear();
            TestExec ts = run("Bill", steps, true);
            assertEquals(Arrays.asList("query", "fail"), steps);
            assertTrue(((String) ts.getStateValue("assertion.error.log")).contains("Expected Value is: Bill"));

            steps.clear();
            assertNull(run("Bob", steps, false, true).getStateValue("assertion.error.log"));
            assertEquals(Arrays.asList("query", "end"), steps);
        } finally {
            try (Connection c = DriverManager.getConnection("jdbc:derby:memory:excelassert");
                    Statement s = c.createStatement()) {
                s.executeUpdate("DROP TABLE PEOPLE");
            }
        }
    }
}
