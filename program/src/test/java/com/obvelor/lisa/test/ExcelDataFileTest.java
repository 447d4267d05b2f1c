package com.obvelor.lisa.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An Excel data set returns the data rows asked for, also when only one row is in range
 * or a row has a cell right of the last column title.
 */
class ExcelDataFileTest {

    private static ExcelDataFile dataSet(File dir, String[]... rows) throws Exception {
        File xlsx = new File(dir, "people.xlsx");
        try (Workbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx)) {
            Sheet sheet = wb.createSheet("people");
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
        }
        ExcelDataFile ds = new ExcelDataFile();
        ds.setName("people");
        ds.setLocation(xlsx.getPath());
        ds.setSheetName("people");
        ds.initialize();
        return ds;
    }

    private static Map<Object, Object> row(String name, String city) {
        Map<Object, Object> m = new LinkedHashMap<>();
        m.put("name", name);
        m.put("city", city);
        return m;
    }

    @Test
    void theOnlyRowInRangeIsReturned(@TempDir File dir) throws Exception {
        ExcelDataFile ds = dataSet(dir, new String[] { "name", "city" }, new String[] { "ann", "Oslo" });
        List<Map<?, ?>> got = new ArrayList<>();
        ds.getRecords(null, 0, 10, "columnName").forEach(got::add);
        assertEquals(List.of(row("ann", "Oslo")), got);
    }

    @Test
    void aCellRightOfTheLastTitleIsLeftOut(@TempDir File dir) throws Exception {
        ExcelDataFile ds = dataSet(dir, new String[] { "name", "city" }, new String[] { "ann", "Oslo" },
                new String[] { "bob", "Rome", "note" });
        List<Map<String, ?>> got = new ArrayList<>();
        ds.getRecords(null, 0, 10).forEach(got::add);
        assertEquals(List.of(row("ann", "Oslo"), row("bob", "Rome")), got);
    }
}
