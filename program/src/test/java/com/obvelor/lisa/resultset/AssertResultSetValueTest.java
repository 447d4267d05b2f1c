package com.obvelor.lisa.resultset;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;

/**
 * An assertion on a column the result set does not have does not fire instead of throwing.
 */
class AssertResultSetValueTest {

    @Test
    void aColumnNotInTheResultSetDoesNotMatch() throws Exception {
        Element e = XMLUtils.openXMLDocFromStrBuffer("<a><column>price</column><regEx>.*</regEx></a>", false)
                .getDocumentElement();
        AssertResultSetValue a = new AssertResultSetValue();
        a.initialize(e);
        ResultSetCache rsc = new ResultSetCache();
        rsc.addColumn("name", String.class.getName());
        rsc.addRow(new String[] { "tea" });

        assertFalse(a.evaluate(TestExec.makeSimpleTestExec(), rsc));
    }
}
