package com.obvelor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A step's parameters read from their string form and written back. */
class ParameterListTest {

    @Test
    void readsKeyValuePairsAndWritesThemBack() {
        ParameterList params = new ParameterList("user=ann&city=New%20York&empty=");
        assertEquals(3, params.size());
        assertEquals("ann", params.getParameterValue("user"));
        assertEquals("", params.getParameterValue("empty"));
        assertNull(params.getParameterValue("none"));
        assertEquals("user=ann&city=New York&empty=", params.toString());
    }

    @Test
    void copyKeepsItsSeparator() {
        ParameterList pathParams = new ParameterList("jsessionid=A1;lang=en", null, ";");
        assertEquals("jsessionid=A1;lang=en", ((ParameterList) pathParams.clone()).toString());
    }

    @Test
    void encryptedEntryThatCannotBeDecryptedKeepsItsKey(@TempDir Path dir) throws IOException {
        Path file = Files.writeString(dir.resolve("project.config"), "pwd_enc=not-hex\n");
        ParameterList fromFile = new ParameterList();
        fromFile.readEncryptedPropertyFile(file.toString());
        ParameterList fromStream = new ParameterList();
        fromStream.readEncryptedPropertyStream(new ByteArrayInputStream(Files.readAllBytes(file)));
        for (ParameterList params : new ParameterList[] { fromFile, fromStream }) {
            assertEquals("not-hex", params.getParameterValue("pwd_enc"));
            assertNull(params.getParameterValue("pwd"));
        }
    }
}
