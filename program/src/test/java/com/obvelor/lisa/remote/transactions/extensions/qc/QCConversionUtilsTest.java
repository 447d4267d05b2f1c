package com.obvelor.lisa.remote.transactions.extensions.qc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class QCConversionUtilsTest {

    /** A field label with a dollar sign is put into the form as it is. */
    @Test
    void labelWithDollarSignIsKept() {
        String xml = "<Fields><Field Label=\"Price ($)\" Name=\"price\"><Size>10</Size>"
                + "<Type>Number</Type><Required>false</Required></Field></Fields>";
        assertTrue(QCConversionUtils.convertXmlToHtmlForm(xml, null).contains("Price ($) (price):"));
    }
}
