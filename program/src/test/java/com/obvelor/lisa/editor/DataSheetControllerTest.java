package com.obvelor.lisa.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

/**
 * A stored table that cannot be decoded is not overwritten with an empty table on save.
 */
class DataSheetControllerTest {

    @Test
    void aTableThatCannotBeDecodedIsKeptWhenWritten() {
        DataSheetController ds = new DataSheetController();
        ParameterList pl = new ParameterList();
        pl.addParameter(new Parameter(DataSheetController.TABLE_PARAM, "not a table"));
        ds.setParameters(pl);

        assertThrows(IllegalStateException.class, ds::getTable);
        ds.writeSubXML(new PrintWriter(new StringWriter()));

        assertEquals("not a table", pl.getParameterValue(DataSheetController.TABLE_PARAM));
    }
}
