package com.obvelor.lisa.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * A config filled by copyUnparsedValuesFrom keeps its values when the config it was copied from changes.
 */
class LisaComponentConfigTest {

    private static final class Config extends LisaComponentConfig {
        Config(String value) {
            super(Collections.singletonMap("port", value));
        }
    }

    @Test
    void copiedValuesStayWhenTheSourceChanges() {
        Config target = new Config("8080");
        Config source = new Config("9090");
        target.copyUnparsedValuesFrom(source, true);

        source.putUnparsed("port", "7070");
        target.putUnparsed("port", "6060");

        assertEquals("6060", target.getUnparsed("port"));
        assertEquals("7070", source.getUnparsed("port"));
    }
}
