package com.obvelor.lisa.resultset;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;

/**
 * A find-value filter naming a column the result set does not have sets an empty value.
 */
class ResultSetFindValueGetValueFilterTest {

    @Test
    void aResultColumnNotInTheResultSetGivesAnEmptyValue() throws Exception {
        Element e = XMLUtils.openXMLDocFromStrBuffer(
                "<f><col>name</col><getCol>price</getCol><expression>tea</expression><prop>PRICE</prop></f>", false)
                .getDocumentElement();
        ResultSetFindValueGetValueFilter f = new ResultSetFindValueGetValueFilter();
        f.initialize(e);
        ResultSetCache rsc = new ResultSetCache();
        rsc.addColumn("name", String.class.getName());
        rsc.addRow(new String[] { "tea" });
        TestExec ts = TestExec.makeSimpleTestExec();
        ts.setLastResponse(rsc);

        f.subPostFilter(ts);

        assertEquals("", ts.getStateValue("PRICE"));
    }
}
