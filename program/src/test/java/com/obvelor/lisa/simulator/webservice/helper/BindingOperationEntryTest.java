package com.obvelor.lisa.simulator.webservice.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

import com.obvelor.util.XMLUtils;

/**
 * A simulator operation entry that is written and read back keeps its names and its "void" return type.
 */
class BindingOperationEntryTest {

    private static BindingOperationEntry roundTrip(BindingOperationEntry e) throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.write(pw);
        pw.flush();
        return BindingOperationEntry.createInstance(XMLUtils.openXMLDocFromStrBuffer(sw.toString(), false)
                .getDocumentElement());
    }

    @Test
    void entryReadsBackAsWritten() throws Exception {
        BindingOperationEntry read = roundTrip(new BindingOperationEntry(new QName("urn:shop", "Shop"), "ShopPort",
                "order", "Orders & Returns", true, "reply", null));
        assertEquals("ShopPort", read.getPortName());
        assertEquals("order", read.getBindingOperationName());
        assertEquals("Orders & Returns", read.getStepName());
        assertEquals("reply", read.getPropertyName());
        assertEquals("void", read.getReturnType());
    }
}
