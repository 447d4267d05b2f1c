package com.obvelor.lisa.asset;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintWriter;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** The names an asset makes for itself. */
class AssetTest {

    static class Plain implements Asset<String> {
        public void readFromXml(AssetContext context, Element element) {
        }

        public void writeToXml(AssetContext context, PrintWriter ps) {
        }
    }

    @Test
    void assetWithoutNamingMethodsIsNamedByItsClass() {
        assertEquals("Plain", new Plain().generateName(null));
        Plain queue = new Plain() {
            @Override
            public String generateName(AssetContext context) {
                return "Q1";
            }
        };
        assertEquals("Q1", queue.getNamePrefix(null));
    }
}
