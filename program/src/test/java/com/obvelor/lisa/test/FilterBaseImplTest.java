package com.obvelor.lisa.test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelor.lisa.dynexec.FilterConvertObjToLastResponse;

import org.junit.jupiter.api.Test;

/**
 * A filter without a type name of its own can still say whether a name is a generated one.
 */
class FilterBaseImplTest {

    @Test
    void aFilterWithoutTypeNameAnswersWhetherANameIsGenerated() throws Exception {
        FilterConvertObjToLastResponse filter = new FilterConvertObjToLastResponse();
        assertTrue(filter.isGeneratedName("Filter"));
        assertFalse(filter.isGeneratedName("my filter"));
    }
}
