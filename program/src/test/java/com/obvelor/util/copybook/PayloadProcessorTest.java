package com.obvelor.util.copybook;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.obvelor.util.copybook.beans.mapping.PayloadMapping;

import org.junit.jupiter.api.Test;

/**
 * A payload shorter than the mapping's footer is still converted.
 */
class PayloadProcessorTest {

    @Test
    void payloadShorterThanFooterIsConverted() throws Exception {
        PayloadMapping mapping = new PayloadMapping();
        mapping.setFooterLength(4);
        mapping.setSaveHeaderFooter(true);

        assertNotNull(PayloadProcessor.getInstance("short-footer.mac", null).rawPayloadToXML("AB".getBytes("UTF-8"), mapping));
    }
}
