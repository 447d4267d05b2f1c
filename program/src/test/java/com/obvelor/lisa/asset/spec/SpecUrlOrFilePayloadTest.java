package com.obvelor.lisa.asset.spec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A URL-or-file field written to an asset's JSON form. */
class SpecUrlOrFilePayloadTest {

    @Test
    void fieldWithoutValueWritesJsonNull() throws Exception {
        SpecUrlOrFilePayload spec = new SpecUrlOrFilePayload("url", "URL", "the URL", "General");
        assertEquals(JSONObject.NULL, spec.writeToJsonObject());
    }
}
