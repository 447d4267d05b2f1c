package com.obvelor.lisa.desensitize;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.util.XMLUtils;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** The rules of a de-identify.xml replace what they match and leave the rest. */
class VolatileDesensitizersTest {

    @Test
    void theRulesReplaceWhatTheyMatch() throws Exception {
        String dir = new File(getClass().getResource("de-identify.xml").toURI()).getParent();
        DesensitizationProvider p = new DesensitizationProvider(VolatileDesensitizers.getRegisteredVolatileDesensitizers(dir));

        assertEquals("card 4111-XXXX paid\n4111-XXXX ok", p.volatileSubstitution("card 1234-5678 paid\n8765-4321 ok"));
        assertEquals("no card", p.volatileSubstitution("no card"));
    }

    @Test
    void anAlternationInsideTheTextIsReplaced() throws Exception {
        Element e = XMLUtils.openXMLDocFromStrBuffer(
                "<filter><replacement>X</replacement><regex>cat|dog</regex></filter>", false).getDocumentElement();
        LisaPropReplacer r = new LisaPropReplacer();
        r.initialize(e);
        assertEquals("a X here", r.volatileSubstitution("a cat here"));
    }
}
