package com.obvelor.lisa.remote.vse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.obvelor.lisa.remote.instrument.Rules;

class VSEFrameTest {

    /** With response caching on, two responses of equal length and string hash each play back as recorded. */
    @Test
    void cachedResponsesWithEqualHashStayApart() {
        boolean cache = Rules.virtualize_cache_responses.get();
        VSEFrame.setCacheResponses(true);
        try {
            assertEquals("Aa", frame("Aa").getResult());
            assertEquals("BB", frame("BB").getResult());
        } finally {
            VSEFrame.setCacheResponses(cache);
        }
    }

    private static VSEFrame frame(String result) {
        VSEFrame f = new VSEFrame();
        f.setSignature("()Ljava/lang/String;");
        f.setResultXML(result);
        return f;
    }
}
