package com.obvelor.lisa.vse.stateful.model.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.util.DocumentParser;

import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class DataSetContextTest {

    private static final String DATA_SET =
            "<DataSet type=\"com.obvelor.lisa.test.DataSetIDGenerator\" name=\"orderId\"><Prefix>id-</Prefix>";

    private static Request parse(String xml) throws Exception {
        Request request = new Request();
        new DocumentParser().parse(new StringReader(xml), new DocumentParser.Context() {
            protected DocumentParser.Context getNextContext(String tag, Attributes attrs) {
                return new RequestContext(request, attrs, tag.length());
            }
        });
        return request;
    }

    @Test
    void aDocumentCutOffInADataSetLeavesTheNextRequestItsBody() throws Exception {
        assertThrows(SAXException.class, () -> parse("<rq op=\"getOrder\">" + DATA_SET));

        assertEquals("hello", parse("<rq op=\"getOrder\"><bd>hello</bd></rq>").getBodyAsString());
    }

    @Test
    void aRequestKeepsItsDataSet() throws Exception {
        Request request = parse("<rq op=\"getOrder\">" + DATA_SET + "</DataSet></rq>");

        assertEquals("orderId", request.getDataSet().getName());
    }
}
