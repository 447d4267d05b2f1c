package com.obvelor.lisa.editor.converter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obvelor.lisa.editor.DataSheetController;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.exception.ConversionException;

/**
 * Converting a data set that no step owns fails as a conversion error and leaves no file.
 */
class ConversionServiceImplTest {

    @Test
    void aDataSetOfNoStepFailsAndLeavesNoFile(@TempDir File dir) {
        DataSheetController ds = new DataSheetController();
        ds.setEditorTarget(new TestCaseInfo("t"), null);
        File csv = new File(dir, "sheet.csv");

        ConversionService service = new DataSheetToCSVConversionService(ds);
        assertThrows(ConversionException.class, () -> service.doConversion(csv.getPath()));
        assertFalse(csv.exists());
    }
}
